// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.server.loading;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModWorkManager;
import net.minecraftforge.fml.loading.FMLPaths;

/** Forge's part of the dedicated server start: finds, reads, scans, constructs, loads and finishes the mods. */
public final class ServerModLoader {
    private ServerModLoader() {}

    public static void load() {
        ModList.discover(FMLPaths.GAMEDIR.get().resolve("mods"));
        ModLoader.gatherAndInitializeMods(ModWorkManager.syncExecutor(), ModWorkManager.parallelExecutor(), () -> {});
        ModLoader.loadMods(ModWorkManager.syncExecutor(), ModWorkManager.parallelExecutor(), () -> {});
        ModLoader.finishMods(ModWorkManager.syncExecutor(), ModWorkManager.parallelExecutor(), () -> {});
    }
}
