// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.forgespi.language;

import java.util.List;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
    List<String> getModIds();
}
