// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.loading.ServerModLoader;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/** The server entry point: takes the game directory from --gameDir (else the working directory), loads the mods, loads the overworld and its spawn chunks, stops and exits. */
public class Main {
    public static void main(String[] args) {
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        ServerModLoader.load();
        ServerLevel overworld = new ServerLevel(new ResourceKey<>(new ResourceLocation("minecraft", "overworld")));
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(overworld, new ChunkAccess(new ChunkPos(x, z))));
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(overworld));
        System.exit(0);
    }
}
