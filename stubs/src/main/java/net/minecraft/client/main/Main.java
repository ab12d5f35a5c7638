// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.client.main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.loading.ClientModLoader;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.IdMappingEvent;

/**
 * The client entry point: takes the game directory from --gameDir (else the working directory), loads the mods,
 * then takes one fixed tour through the menus, a single-player world (with a trip to the nether) and a server,
 * posting the events a mod sees and client ticks (START and END, 20 a second) in each step, and exits.
 */
public class Main {
    /** Title screen time: the mod's menu warm-up phase (1.6 s by default), then its block-state scan slices, which run once that phase is over. */
    private static final long TITLE_MS = 3000;
    private static final Minecraft MC = new Minecraft();

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = Dist.CLIENT;
        ClientModLoader.begin();
        ClientModLoader.startModLoading();
        ClientModLoader.finishModLoading();
        ensureWorld(gameDir.resolve("saves"));
        post(new IdMappingEvent(false));
        screen(new TitleScreen(), TITLE_MS);
        screen(new JoinMultiplayerScreen(), 250);
        screen(new PackSelectionScreen(), 250);
        screen(new SelectWorldScreen(), 250);
        // Single player: the integrated server loads its levels behind the loading screen, then the client enters.
        MC.setSingleplayerServer(new Object());
        ServerLevel overworld = new ServerLevel(dimension("overworld")), nether = new ServerLevel(dimension("the_nether"));
        screen(new LevelLoadingScreen(), 0);
        post(new LevelEvent.Load(overworld));
        post(new LevelEvent.Load(nether));
        ticks(500);
        enter(dimension("overworld"), 8.5, 8.5, 2000);
        screen(new ReceivingLevelScreen(), 0);
        leave();
        enter(dimension("the_nether"), 1.5, 1.5, 1000);
        screen(new PauseScreen(), 250);
        // Save and quit: the client leaves, the integrated server stops, and the registries return to their frozen ids.
        screen(new GenericDirtMessageScreen(), 0);
        leave();
        post(new ServerStoppingEvent());
        post(new LevelEvent.Unload(overworld));
        post(new LevelEvent.Unload(nether));
        MC.setSingleplayerServer(null);
        post(new IdMappingEvent(true));
        screen(new TitleScreen(), TITLE_MS);
        // A server: no integrated server behind the client level.
        screen(new ConnectScreen(), 250);
        screen(new ReceivingLevelScreen(), 250);
        enter(dimension("overworld"), -20.5, 40.5, 2000);
        leave();
        screen(new TitleScreen(), 2000);
        System.exit(0);
    }

    /** Makes an empty world under saves/ when there is none. */
    private static void ensureWorld(Path saves) throws IOException {
        try (Stream<Path> worlds = Files.isDirectory(saves) ? Files.list(saves) : Stream.empty()) { if (worlds.anyMatch(w -> Files.isRegularFile(w.resolve("level.dat")))) return; }
        Files.createDirectories(saves.resolve("New World"));
        Files.write(saves.resolve("New World").resolve("level.dat"), new byte[0]);
    }

    private static ResourceKey<Level> dimension(String path) { return new ResourceKey<>(new ResourceLocation("minecraft", path)); }
    private static void post(Event event) { MinecraftForge.EVENT_BUS.post(event); }

    private static void screen(Screen screen, long ms) {
        MC.f_91080_ = screen;
        post(new ScreenEvent.Init.Post(screen));
        ticks(ms);
    }

    /** The client level and the player at (x, z) appear, the chunks around the player load, the screen closes, and play goes on for ms. */
    private static void enter(ResourceKey<Level> dimension, double x, double z, long ms) {
        MC.f_91073_ = new ClientLevel(dimension);
        MC.f_91074_ = new LocalPlayer(x, z);
        post(new LevelEvent.Load(MC.f_91073_));
        int cx = Math.floorDiv((int) Math.floor(x), 16), cz = Math.floorDiv((int) Math.floor(z), 16);
        for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) post(new ChunkEvent.Load(MC.f_91073_, new ChunkAccess(new ChunkPos(cx + i, cz + j))));
        MC.f_91080_ = null;
        ticks(ms);
    }

    private static void leave() {
        post(new LevelEvent.Unload(MC.f_91073_));
        MC.f_91073_ = null;
        MC.f_91074_ = null;
    }

    /** Client ticks, START and END, 20 a second for ms (at least one). */
    private static void ticks(long ms) {
        long next = System.nanoTime(), end = next + ms * 1_000_000L;
        do {
            post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            LockSupport.parkNanos((next += 50_000_000L) - System.nanoTime());
        } while (System.nanoTime() < end);
    }
}
