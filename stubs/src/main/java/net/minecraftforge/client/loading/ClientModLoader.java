// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.client.loading;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModWorkManager;
import net.minecraftforge.fml.loading.FMLPaths;

/** Forge's part of the client start: begin finds, reads, scans and constructs the mods; the other two load and finish them. */
public final class ClientModLoader {
    private ClientModLoader() {}

    public static void begin() {
        ModList.discover(FMLPaths.GAMEDIR.get().resolve("mods"));
        ModLoader.gatherAndInitializeMods(ModWorkManager.syncExecutor(), ModWorkManager.parallelExecutor(), () -> {});
    }

    public static void startModLoading() { ModLoader.loadMods(ModWorkManager.syncExecutor(), ModWorkManager.parallelExecutor(), () -> {}); }
    public static void finishModLoading() { ModLoader.finishMods(ModWorkManager.syncExecutor(), ModWorkManager.parallelExecutor(), () -> {}); }
}
