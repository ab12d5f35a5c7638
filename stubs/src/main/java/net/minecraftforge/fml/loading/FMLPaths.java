// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private volatile Path path = Path.of("").toAbsolutePath();

    public Path get() { return path; }
    public static void setGameDir(Path gameDir) { GAMEDIR.path = gameDir.toAbsolutePath().normalize(); }
}
