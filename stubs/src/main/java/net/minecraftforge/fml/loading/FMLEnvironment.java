// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The side being launched; the host sets it before any mod class initialises. */
    public static Dist dist;

    private FMLEnvironment() {}
}
