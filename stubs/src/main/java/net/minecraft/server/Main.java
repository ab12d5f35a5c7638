// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.server.loading.ServerModLoader;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/** The server entry point: takes the game directory from --gameDir (else the working directory) and loads the mods. */
public class Main {
    public static void main(String[] args) {
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        ServerModLoader.load();
    }
}
