// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.forgespi.language;

import java.util.function.Consumer;

public interface IModLanguageProvider {
    /** Sees each scan of a mod file this provider loads. */
    Consumer<ModFileScanData> getFileVisitor();
}
