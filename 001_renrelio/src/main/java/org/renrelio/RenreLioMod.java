/*
 * Reads and discards bytes of mod jars, settings files and world files before the game reads them,
 * within time and byte budgets, and reports the results to many telemetry and adaptive-tuning
 * helpers. Bootstrap resolves the game and data directories, loads clamped settings and configures
 * the helpers, and early warmup may run before the mod constructor. The constructor registers the
 * event handlers and starts the runtime once. Screen, world, chunk and server events update shared
 * volatile session flags, open a timed phase and queue tasks in a lock-guarded deque. At the end
 * of each client tick, queued tasks run for a bounded slice until the phase deadline passes.
 */
package org.renrelio;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.IdMappingEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Forge constructs this class as the mod entry point. Its handlers hold no state and forward each
 * event to Controller, and the client-only handlers first check IS_CLIENT.
 */
@Mod("renrelio")
public final class RenreLioMod {

    public static final String MOD_ID = "renrelio";

    /**
     * Computed once when the class initialises. On a dedicated server it turns the tick, screen
     * and id-mapping handlers into no-ops, and the Controller helpers that read client screens
     * return empty or false.
     */
    private static final boolean IS_CLIENT = FMLEnvironment.dist == Dist.CLIENT;

    /**
     * Guards the constructor, so a second instance neither registers on the event bus again nor
     * repeats initRuntime.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final Logger LOGGER = LogManager.getLogger("RenreLio");

    /**
     * compareAndSet makes registration and runtime start happen once even if construction is
     * attempted more than once.
     */
    public RenreLioMod() {
        if (REGISTERED.compareAndSet(false, true)) {
            MinecraftForge.EVENT_BUS.register(this);
            Controller.initRuntime();
        }
    }

    /**
     * A static entry point rather than an event handler. Setting ASM_APPLIED_CLIENT before the
     * sync means the flag is already true when bootstrap writes its diagnostics event and when
     * earlyWarmupClient decides whether to log.
     */
    public static void renrelioEarlyWarmupClient() {
        Controller.ASM_APPLIED_CLIENT = true;
        Controller.syncAsmFlagsFromBootstrap();
        Controller.earlyWarmupClient();
    }

    /**
     * Server counterpart of the client entry. It sets ASM_APPLIED_SERVER, syncs the property
     * flags, then runs the once-only server warmup, which skips the client-only small-file and
     * asset steps.
     */
    public static void renrelioEarlyWarmupServer() {
        Controller.ASM_APPLIED_SERVER = true;
        Controller.syncAsmFlagsFromBootstrap();
        Controller.earlyWarmupServer();
    }

    /**
     * Only the END phase is forwarded, so Controller sees one call per client tick, after the
     * game's own tick work.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent e) {
        if (!IS_CLIENT) return;
        if (e.phase != TickEvent.Phase.END) return;
        Controller.onClientTick();
    }

    /**
     * Uses the Post event so the screen object is fully initialised before its class name is read
     * and classified.
     */
    @SubscribeEvent
    public void onScreenInit(ScreenEvent.Init.Post e) {
        if (!IS_CLIENT) return;
        Controller.onScreenOpened(e.getScreen());
    }

    /**
     * Forwarded on both sides. Controller tells server-side and client-side levels apart itself
     * and catches every failure.
     */
    @SubscribeEvent
    public void onWorldLoad(LevelEvent.Load e) {
        Controller.onWorldLoad(e);
    }

    @SubscribeEvent
    public void onWorldUnload(LevelEvent.Unload e) {
        Controller.onWorldUnload(e);
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load e) {
        Controller.onChunkLoad(e);
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent e) {
        Controller.onServerStopping();
    }

    /**
     * Client-only, and a null event is ignored. Only the frozen flag is passed on.
     */
    @SubscribeEvent
    public void onIdMapping(IdMappingEvent e) {
        if (!IS_CLIENT || e == null) return;
        Controller.onIdMapping(e.isFrozen());
    }

    /**
     * Holds all runtime state in static fields, shared between the event thread, the client tick
     * and the JVM shutdown hook. Fields read across threads are volatile, and the task deque is
     * guarded by LOCK.
     */
    static final class Controller {

        /**
         * Makes the body of bootstrapPaths run once, whichever of early warmup or initRuntime
         * reaches it first.
         */
        private static final AtomicBoolean BOOTSTRAP = new AtomicBoolean(false);
        /**
         * The once-only log flags keep the "ASM applied" message from repeating if a warmup entry
         * is somehow reached again.
         */
        private static final AtomicBoolean LOG_ONCE_CLIENT = new AtomicBoolean(false);
        private static final AtomicBoolean LOG_ONCE_SERVER = new AtomicBoolean(false);

        /**
         * gameDir, dataDir and propsFile stay null until bootstrapPaths sets them. Early warmup
         * and the queued small-file tasks resolve paths against gameDir, so bootstrap must run
         * first.
         */
        private static volatile Path gameDir;
        private static volatile Path dataDir;
        private static volatile Path propsFile;

        /**
         * Each flag lets its warmup run at most once per JVM.
         */
        private static final AtomicBoolean EARLY_CLIENT_ONCE = new AtomicBoolean(false);
        private static final AtomicBoolean EARLY_SERVER_ONCE = new AtomicBoolean(false);

        /**
         * Set by the static entry points or by system properties through
         * syncAsmFlagsFromBootstrap, and never cleared. In this class they are read only for
         * logging and diagnostics.
         */
        static volatile boolean ASM_APPLIED_CLIENT = false;
        static volatile boolean ASM_APPLIED_SERVER = false;
        static volatile boolean ASM_APPLIED_MOD_METADATA = false;
        static volatile boolean ASM_APPLIED_BACKGROUND_SCAN = false;
        static volatile boolean ASM_APPLIED_SCAN_CACHE = false;
        static volatile boolean ASM_APPLIED_FORGE_LIFECYCLE = false;
        static volatile boolean ASM_APPLIED_MOD_LOADING_PARALLELISM = false;
        private static final String ASM_PROP_PREFIX = "renrelio.asm.";

        /**
         * Flags are only ever ORed in, never cleared, so a flag set by a direct call or by a
         * system property stays set. Boolean.getBoolean is true only for a property equal to
         * "true", ignoring case. Example: -Drenrelio.asm.scanCache=true sets
         * ASM_APPLIED_SCAN_CACHE.
         */
        static void syncAsmFlagsFromBootstrap() {
            ASM_APPLIED_CLIENT |= Boolean.getBoolean(ASM_PROP_PREFIX + "client");
            ASM_APPLIED_SERVER |= Boolean.getBoolean(ASM_PROP_PREFIX + "server");
            ASM_APPLIED_MOD_METADATA |= Boolean.getBoolean(ASM_PROP_PREFIX + "metadata");
            ASM_APPLIED_BACKGROUND_SCAN |= Boolean.getBoolean(ASM_PROP_PREFIX + "backgroundScan");
            ASM_APPLIED_SCAN_CACHE |= Boolean.getBoolean(ASM_PROP_PREFIX + "scanCache");
            ASM_APPLIED_FORGE_LIFECYCLE |= Boolean.getBoolean(ASM_PROP_PREFIX + "forgeLifecycle");
            ASM_APPLIED_MOD_LOADING_PARALLELISM |= Boolean.getBoolean(ASM_PROP_PREFIX + "modLoadingParallelism");
        }

        /**
         * The system property renrelio.bootstrap.gameDir is used only if it names an existing
         * directory. Otherwise, and on any error, the working directory is used.
         */
        private static Path bootstrapGameDirHint() {
            try {
                String raw = System.getProperty("renrelio.bootstrap.gameDir", "").trim();
                if (!raw.isEmpty()) {
                    Path hinted = Path.of(raw).toAbsolutePath().normalize();
                    if (Files.isDirectory(hinted)) return hinted;
                }
            } catch (Throwable ignored) {
            }
            return Path.of(".").toAbsolutePath().normalize();
        }

        /**
         * initRuntime sets this, and onClientTick and onScreenOpened check it. Until then no
         * screen handling, probe scheduling or queued task runs.
         */
        private static final AtomicBoolean RUNTIME_INIT = new AtomicBoolean(false);
        private static final AtomicBoolean METADATA_STATS_LOGGED = new AtomicBoolean(false);

        /**
         * LOCK guards every access to the deque. Tasks are added from event handlers and removed
         * on the client tick. The initial capacity matches the 1024-task cap enforced in offer.
         */
        private static final Object LOCK = new Object();
        private static final Deque<Task> Q = new ArrayDeque<>(1024);

        /**
         * beginPhase writes these three together. The client tick reads them to decide whether to
         * run queued tasks, how long a slice may take, and when the phase ends.
         */
        private static volatile boolean phaseActive;
        private static volatile long phaseDeadlineNs;
        private static volatile long perTickBudgetNs;

        /**
         * Set only by loadConfig. It selects the property keys ending in "Safe" with their smaller
         * defaults, limits transition prediction to one destination, and is passed to most
         * helpers.
         */
        private static volatile boolean safeMode;

        /**
         * The early-warmup limits come from loadConfig. applyAdaptiveProfile then rescales the
         * budget, byte cap, jar count and hot-entry count, while the EOCD scan size, CD warm size
         * and hot-entry byte limit stay as configured.
         */
        private static volatile long earlyBudgetMs;
        private static volatile long earlyHardCapBytes;
        private static volatile int earlyKeepTopJars;
        private static volatile int earlyEocdScanMax;
        private static volatile int earlyCdWarmMax;
        private static volatile int earlyHotEntriesPerJar;
        private static volatile int earlyHotEntryMaxBytes;

        /**
         * Phase lengths in milliseconds and per-tick slice budgets in nanoseconds, used for the
         * menu and join phases. Dimension transitions use half of the join values, with floors.
         */
        private static volatile long menuPhaseMs;
        private static volatile long joinPhaseMs;
        private static volatile long perTickNsMenu;
        private static volatile long perTickNsJoin;

        /**
         * maxWarmBytesSmall limits reads of options.txt, servers.dat and level.dat.
         * maxWarmBytesRegionHeader limits each .mca read. The two counts limit worlds and region
         * files per world.
         */
        private static volatile int maxWarmBytesSmall;
        private static volatile int maxWarmBytesRegionHeader;
        private static volatile int maxWorldsWarm;
        private static volatile int maxRegionFilesWarmPerWorld;

        /**
         * May each stay null if opening failed or bootstrap never ran. Every use copies the field
         * to a local and checks it for null.
         */
        private static volatile AdaptiveLoadLearning adaptiveLearning;
        private static volatile PhaseLoadTelemetry phaseTelemetry;
        private static volatile PersistentJarIndex persistentJarIndex;
        private static volatile SessionDiagnostics sessionDiagnostics;
        /**
         * The telemetry phase of the current budget window. beginPhase uses it to flush the
         * previous phase, runBudgeted to attribute work slices, and the responsiveness classifiers
         * as a fallback.
         */
        private static volatile PhaseLoadTelemetry.Phase activeBudgetTelemetryPhase;
        /**
         * These session flags drive classification. An intent is set by the world-selection,
         * multiplayer or connect screen and cleared on client level load. A session is set by a
         * client level load and cleared at the main menu. dimensionTransitionPending is set when a
         * loading screen appears inside a session and cleared once the new level loads.
         */
        private static volatile boolean localWorldEntryHintPending;
        private static volatile boolean localWorldIntent;
        private static volatile boolean remoteWorldIntent;
        private static volatile boolean localWorldSession;
        private static volatile boolean remoteWorldSession;
        private static volatile boolean clientWorldExitIntent;
        private static volatile boolean dimensionTransitionPending;
        private static volatile boolean dimensionResponsivenessActive;
        /**
         * Starting at the empty string rather than null lets the first comparison run without a
         * null check on the reading side.
         */
        private static volatile String lastObservedOverlayClass = "";
        private static volatile boolean clientWorldExitPending;
        private static volatile String lastObservedScreenClass = "";
        private static volatile boolean mainMenuArrivalHandled;
        /**
         * Incremented only on the client tick. It is used to sample the player region on every
         * 40th tick.
         */
        private static volatile long clientTickCounter;

        /**
         * Syncs the ASM flags before the once-only gate, so every call picks up property flags
         * even after bootstrap has already run.
         */
        static void bootstrapPaths(Path gd) {
            syncAsmFlagsFromBootstrap();
            if (!BOOTSTRAP.compareAndSet(false, true)) return;
            // A null directory falls back to the working directory, so the paths below are never
            // resolved against null.
            if (gd == null) gd = Path.of(".").toAbsolutePath().normalize();

            gameDir = gd;
            Path legacyDir = gameDir.resolve(".renrelio");
            dataDir = gameDir.resolve("config").resolve("renrelio");
            // Migration runs before propsFile is read by loadConfig, so a properties file left in
            // the legacy directory is moved into the new data directory first and its settings
            // apply.
            migrateLegacyData(legacyDir, dataDir);
            propsFile = dataDir.resolve("renrelio.properties");

            // Repeats the directory creation because migrateLegacyData swallows its own failure.
            // This failure is swallowed too, and later writers cope on their own.
            try {
                Files.createDirectories(dataDir);
            } catch (Throwable ignored) {
            }

            // loadConfig must come before AdaptiveLoadLearning.open and the helper configuration,
            // because safeMode is passed to them.
            loadConfig();
            // Everything below depends on the learning result. A null result gives helpers a null
            // identity and the profile name "BALANCED". sessionDiagnostics is opened before the
            // helpers that record into it.
            adaptiveLearning = AdaptiveLoadLearning.open(gameDir, dataDir, safeMode,
                    IS_CLIENT ? "CLIENT" : "DEDICATED_SERVER");
            AdaptiveWorkingSetBudget.configureRuntimeIdentity(adaptiveLearning == null
                    ? null : adaptiveLearning.identity());
            sessionDiagnostics = SessionDiagnostics.open(dataDir, adaptiveLearning);
            TransformationEnvironmentFingerprint.configure(dataDir,
                    adaptiveLearning == null ? null : adaptiveLearning.identity(), sessionDiagnostics);
            ClassLoadingHotset.configure(dataDir, sessionDiagnostics);
            TransformReuseEligibility.configure(dataDir, sessionDiagnostics);
            CriticalLoadPathGraph.configure(dataDir,
                    adaptiveLearning == null ? null : adaptiveLearning.identity(), sessionDiagnostics);
            phaseTelemetry = PhaseLoadTelemetry.open(dataDir, adaptiveLearning, sessionDiagnostics);
            persistentJarIndex = PersistentJarIndex.open(dataDir);
            ForgeMetadataCache.configure(dataDir);
            ForgeScanCache.configure(dataDir);
            JarContentIdentityCache.configure(dataDir);
            DiscoveryInvalidationGraph.configure(dataDir,
                    adaptiveLearning == null ? null : adaptiveLearning.identity());
            ForgeLifecycleTelemetry.configure(dataDir,
                    adaptiveLearning == null ? null : adaptiveLearning.identity(), sessionDiagnostics);
            AdaptiveScanExecutor.configure(dataDir,
                    adaptiveLearning == null ? "BALANCED" : adaptiveLearning.decision().profile().name(),
                    safeMode);
            AdaptiveModLoadingParallelism.configure(dataDir,
                    adaptiveLearning == null ? "BALANCED" : adaptiveLearning.decision().profile().name(),
                    safeMode);
            String adaptiveProfileName = adaptiveLearning == null
                    ? "BALANCED" : adaptiveLearning.decision().profile().name();
            AdaptiveIoBudget.configure(dataDir, sessionDiagnostics, adaptiveProfileName, safeMode);
            DerivedCacheBudget.configure(dataDir, sessionDiagnostics, adaptiveProfileName, safeMode);
            SessionBenchmarkSummary.configure(dataDir,
                    adaptiveLearning == null ? null : adaptiveLearning.identity(), sessionDiagnostics,
                    adaptiveProfileName);
            ClientResponsivenessTelemetry.configure(dataDir,
                    adaptiveLearning == null ? null : adaptiveLearning.identity(), sessionDiagnostics);
            AdaptiveLoadingIntelligence.configure(dataDir,
                    adaptiveLearning == null ? null : adaptiveLearning.identity(), sessionDiagnostics,
                    adaptiveProfileName, safeMode);
            AdaptiveAssetPrefetch.configure(dataDir, gameDir, sessionDiagnostics, adaptiveProfileName, safeMode);
            AdaptiveWorldPrefetch.configure(dataDir, gameDir, sessionDiagnostics,
                    adaptiveLearning == null ? "BALANCED" : adaptiveLearning.decision().profile().name(), safeMode);
            ReloadSessionTracker.configure(dataDir, sessionDiagnostics);
            WorldTransitionTelemetry.configure(dataDir,
                    adaptiveLearning == null ? null : adaptiveLearning.identity(), sessionDiagnostics);
            WorldExitBreakdownTelemetry.configure(dataDir, sessionDiagnostics, IS_CLIENT);
            AdaptiveSurgicalProbeRuntime.configure(dataDir,
                    adaptiveLearning == null ? null : adaptiveLearning.identity(), sessionDiagnostics, IS_CLIENT);
            ForgeBlockStateRebakeEquivalenceProbe.configure(dataDir,
                    adaptiveLearning == null ? null : adaptiveLearning.identity(), sessionDiagnostics, IS_CLIENT);
            // Registers the blockstate probe with the surgical probe runtime under the WORLD_EXIT
            // scope. The runtime is configured on the previous call and must exist before
            // registration.
            AdaptiveSurgicalProbeRuntime.register("forge-blockstate-rebake-cache",
                    GeneratedLoadingArtifacts.Scope.WORLD_EXIT, ForgeBlockStateRebakeEquivalenceProbe::backgroundPending,
                    ForgeBlockStateRebakeEquivalenceProbe::scanSlice);
            PhaseAwareLoadPlanner.configure(dataDir, sessionDiagnostics);
            WorldRegionHotset.configure(dataDir, sessionDiagnostics);
            ServerJoinPrefetch.configure(gameDir, sessionDiagnostics, adaptiveProfileName, safeMode);
            SessionDiagnostics diag = sessionDiagnostics;
            if (diag != null) {
                // True if any ASM flag is set, whether by a static entry or by a system property
                // read in the sync above.
                boolean anyAsmHook = ASM_APPLIED_CLIENT || ASM_APPLIED_SERVER
                        || ASM_APPLIED_MOD_METADATA || ASM_APPLIED_BACKGROUND_SCAN
                        || ASM_APPLIED_SCAN_CACHE || ASM_APPLIED_FORGE_LIFECYCLE
                        || ASM_APPLIED_MOD_LOADING_PARALLELISM;
                // The route is LAUNCH_PLUGIN when the init property equals "1". Otherwise it is
                // COREMOD_FALLBACK if any hook flag is set, and NONE_YET if none is.
                boolean launchPluginSeen = "1".equals(System.getProperty("renrelio.launchplugin.init", "0"));
                String asmRoute = launchPluginSeen ? "LAUNCH_PLUGIN"
                        : anyAsmHook ? "COREMOD_FALLBACK" : "NONE_YET";
                // legacyMigrated reports whether the legacy directory exists at this point.
                // Migration moves files but leaves directories in place, so it stays true whenever
                // a legacy directory was present.
                diag.event("BOOTSTRAP",
                        "dataRoot=config/renrelio legacyMigrated=" + Files.exists(legacyDir)
                                + " launchPluginInit=" + System.getProperty("renrelio.launchplugin.init", "0")
                                + " launchPluginPatched=" + System.getProperty("renrelio.launchplugin.patched", "0")
                                + " asmRoute=" + asmRoute
                                + " clientHook=" + ASM_APPLIED_CLIENT
                                + " metadataHook=" + ASM_APPLIED_MOD_METADATA
                                + " scanParallelHook=" + ASM_APPLIED_BACKGROUND_SCAN
                                + " scanCacheHook=" + ASM_APPLIED_SCAN_CACHE
                                + " lifecycleHook=" + ASM_APPLIED_FORGE_LIFECYCLE
                                + " modParallelHook=" + ASM_APPLIED_MOD_LOADING_PARALLELISM);
                // Registered only when diagnostics opened. The hook flushes with finalShutdown
                // true, which also runs the end-of-session summaries, and then marks the
                // diagnostics session finished.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    flushOwnedState(true);
                    diag.finishClean("JVM_SHUTDOWN");
                }, "RenreLio-Diagnostics-Shutdown"));
            }
            // Runs last because it rescales the values loaded above, using scales from helpers
            // configured above. Since the bootstrap body runs once, the scaling is applied only
            // once and does not compound.
            applyAdaptiveProfile();
        }

        /**
         * Called from the mod constructor. If early warmup never bootstrapped, the game directory
         * comes from FMLPaths, or from the working directory if that lookup fails or returns null.
         */
        static void initRuntime() {
            syncAsmFlagsFromBootstrap();
            if (!RUNTIME_INIT.compareAndSet(false, true)) return;
            if (gameDir == null) {
                Path gd = null;
                try {
                    gd = FMLPaths.GAMEDIR.get();
                } catch (Throwable ignored) {
                }
                bootstrapPaths(gd != null ? gd : Path.of(".").toAbsolutePath().normalize());
            }
            PhaseLoadTelemetry telemetry = phaseTelemetry;
            if (telemetry != null) {
                // Closes the phase that earlyWarmup's finally block opened and opens the phase
                // that ends when the main menu is reached.
                telemetry.end(PhaseLoadTelemetry.Phase.MAIN_TO_MOD_RUNTIME);
                telemetry.start(PhaseLoadTelemetry.Phase.MOD_RUNTIME_TO_MENU);
            }
            AdaptiveScanExecutor.markScanPhaseSuccessful();
            logForgeMetadataStatsOnce();
            ClassLoadingHotset.harvestFromForge();
            TransformReuseEligibility.reassess();
            if (IS_CLIENT) {
                ClientResponsivenessTelemetry.lifecycleBoundary("startup-mod-runtime");
                ClientResponsivenessTelemetry.blockingWindow(
                        GeneratedLoadingArtifacts.Scope.DISCOVERY,
                        "startup-mod-runtime-to-menu", "mod-runtime-init");
            }
            // Opens the menu background phase and queues the menu tasks right away. They run in
            // slices on later client ticks until menuPhaseMs elapses.
            beginPhase(menuPhaseMs, perTickNsMenu, PhaseLoadTelemetry.Phase.MENU_BACKGROUND_WARM);
            enqueueMenuWarm();
        }

        static void earlyWarmupClient() {
            if (!EARLY_CLIENT_ONCE.compareAndSet(false, true)) return;
            // When nothing has bootstrapped yet, this uses the system-property hint rather than
            // FMLPaths for the game directory.
            if (gameDir == null) bootstrapPaths(bootstrapGameDirHint());
            if (ASM_APPLIED_CLIENT && LOG_ONCE_CLIENT.compareAndSet(false, true)) {
                LOGGER.info("[RenreLio] ASM applied: client Main#main patched");
            }
            // Passing true adds the client-only steps: the responsiveness anchors, options.txt,
            // servers.dat and the startup asset prefetch.
            earlyWarmup(true);
        }

        static void earlyWarmupServer() {
            if (!EARLY_SERVER_ONCE.compareAndSet(false, true)) return;
            // Same as the client path, but earlyWarmup(false) skips all client-only steps.
            if (gameDir == null) bootstrapPaths(bootstrapGameDirHint());
            if (ASM_APPLIED_SERVER && LOG_ONCE_SERVER.compareAndSet(false, true)) {
                LOGGER.info("[RenreLio] ASM applied: server Main#main patched");
            }
            earlyWarmup(false);
        }

        /**
         * Moves files from the legacy directory into the target, keeping relative paths. Sorting
         * by path depth creates parent directories before their children. An existing target file
         * is never overwritten, so its legacy copy stays in place. Errors on one entry are
         * swallowed so the rest still move, and legacy directories are left behind.
         */
        private static void migrateLegacyData(Path legacyDir, Path targetDir) {
            try {
                Files.createDirectories(targetDir);
                if (legacyDir == null || !Files.isDirectory(legacyDir)
                        || legacyDir.equals(targetDir)) return;
                try (Stream<Path> stream = Files.walk(legacyDir)) {
                    stream.sorted(Comparator.comparingInt(Path::getNameCount)).forEach(source -> {
                        try {
                            if (source.equals(legacyDir)) return;
                            var relative = legacyDir.relativize(source);
                            var target = targetDir.resolve(relative);
                            if (Files.isDirectory(source)) {
                                Files.createDirectories(target);
                            } else if (!Files.exists(target)) {
                                Files.createDirectories(target.getParent());
                                try {
                                    // Tries an atomic move first. If that throws, for example
                                    // because the option is unsupported, it retries with a plain
                                    // move.
                                    Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
                                } catch (Throwable noAtomic) {
                                    Files.move(source, target);
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    });
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Each setting follows the same pattern. The key has "Safe" appended when safeMode is on,
         * a missing or non-numeric value takes the default, and the result is clamped. Example:
         * earlyBudgetMs=5000 with safeMode off gives 4000, a missing key gives 700, and "abc"
         * gives 700.
         */
        private static void loadConfig() {
            Properties props = new Properties();
            loadProps(propsFile, props);

            // safeMode is on only for the value "true", ignoring case. Any other value, or no
            // file, leaves it off.
            safeMode = "true".equalsIgnoreCase(props.getProperty("safeMode", "false"));

            earlyBudgetMs = clampLong(parseLong(props.getProperty(
                            safeMode ? "earlyBudgetMsSafe" : "earlyBudgetMs"),
                    safeMode ? 260L : 700L), 120L, 4000L);
            // The defaults are 128 MiB in safe mode and 512 MiB otherwise, clamped to between 32
            // MiB and 2 GiB of total bytes read during early warmup.
            earlyHardCapBytes = clampLong(parseLong(props.getProperty(
                            safeMode ? "earlyHardCapBytesSafe" : "earlyHardCapBytes"),
                    safeMode ? 134_217_728L : 536_870_912L), 32L * 1024L * 1024L, 2048L * 1024L * 1024L);
            earlyKeepTopJars = clampInt((int) parseLong(props.getProperty(
                            safeMode ? "earlyKeepTopJarsSafe" : "earlyKeepTopJars"),
                    safeMode ? 32L : 72L), 8, 256);
            // The tail window searched for the ZIP end record defaults to 16 KiB in safe mode and
            // 96 KiB otherwise. warmCentralDirectory also caps it to the 256 KiB buffer.
            earlyEocdScanMax = clampInt((int) parseLong(props.getProperty(
                            safeMode ? "earlyEocdScanMaxSafe" : "earlyEocdScanMax"),
                    safeMode ? 16_384L : 98_304L), 4096, 512 * 1024);
            // The limit on central-directory bytes read per jar defaults to 128 KiB in safe mode
            // and 768 KiB otherwise.
            earlyCdWarmMax = clampInt((int) parseLong(props.getProperty(
                            safeMode ? "earlyCdWarmMaxSafe" : "earlyCdWarmMax"),
                    safeMode ? 131_072L : 786_432L), 16 * 1024, 8 * 1024 * 1024);
            // The safe-mode default of 0 turns hot-entry warming off entirely, because earlyWarmup
            // requires both this and earlyHotEntryMaxBytes to be positive.
            earlyHotEntriesPerJar = clampInt((int) parseLong(props.getProperty(
                            safeMode ? "earlyHotEntriesPerJarSafe" : "earlyHotEntriesPerJar"),
                    safeMode ? 0L : 10L), 0, 64);
            earlyHotEntryMaxBytes = clampInt((int) parseLong(props.getProperty(
                            safeMode ? "earlyHotEntryMaxBytesSafe" : "earlyHotEntryMaxBytes"),
                    safeMode ? 0L : 65_536L), 0, 1024 * 1024);

            // Menu phases default to 900 ms in safe mode and 1600 ms otherwise. Join phases
            // default to 900 ms and 1800 ms. beginPhase clamps the length again to between 250 ms
            // and 20 s.
            menuPhaseMs = clampLong(parseLong(props.getProperty(
                            safeMode ? "menuPhaseMsSafe" : "menuPhaseMs"),
                    safeMode ? 900L : 1600L), 300L, 8000L);
            joinPhaseMs = clampLong(parseLong(props.getProperty(
                            safeMode ? "joinPhaseMsSafe" : "joinPhaseMs"),
                    safeMode ? 900L : 1800L), 300L, 12000L);

            // The per-tick budget defaults to 0.3 ms in safe mode and to 0.7 ms for the menu or
            // 0.9 ms for joins otherwise. runBudgeted stops taking tasks once this much wall time
            // has passed in a tick.
            perTickNsMenu = clampLong(parseLong(props.getProperty(
                            safeMode ? "perTickNsMenuSafe" : "perTickNsMenu"),
                    safeMode ? 300_000L : 700_000L), 150_000L, 3_500_000L);
            perTickNsJoin = clampLong(parseLong(props.getProperty(
                            safeMode ? "perTickNsJoinSafe" : "perTickNsJoin"),
                    safeMode ? 300_000L : 900_000L), 150_000L, 4_500_000L);

            // The cap for small files defaults to 96 KiB in safe mode and 192 KiB otherwise. The
            // cap per region file defaults to 8 KiB and 16 KiB.
            maxWarmBytesSmall = clampInt((int) parseLong(props.getProperty(
                            safeMode ? "maxWarmBytesSmallSafe" : "maxWarmBytesSmall"),
                    safeMode ? 98_304L : 196_608L), 16 * 1024, 1024 * 1024);
            maxWarmBytesRegionHeader = clampInt((int) parseLong(props.getProperty(
                            safeMode ? "maxWarmBytesRegionHeaderSafe" : "maxWarmBytesRegionHeader"),
                    safeMode ? 8_192L : 16_384L), 4096, 64 * 1024);

            maxWorldsWarm = clampInt((int) parseLong(props.getProperty(
                            safeMode ? "maxWorldsWarmSafe" : "maxWorldsWarm"),
                    safeMode ? 2L : 3L), 1, 6);
            // A value of 0 is allowed here and makes the region-file loop in
            // warmRecentSavesHeaders skip every world's region directory.
            maxRegionFilesWarmPerWorld = clampInt((int) parseLong(props.getProperty(
                            safeMode ? "maxRegionFilesWarmPerWorldSafe" : "maxRegionFilesWarmPerWorld"),
                    safeMode ? 2L : 4L), 0, 12);
        }

        /**
         * Multiplies the configured limits by the profile's scales and by per-scope intelligence
         * scales, then clamps them again to the loadConfig bounds. Example: an earlyBudgetMs of
         * 700 with budgetScale 1.2 and discoveryScale 0.9 becomes round(756.0), which is 756 ms.
         * The budget, byte cap, jar count and hot-entry count also take discoveryScale, which
         * includes the planner's scale.
         */
        private static void applyAdaptiveProfile() {
            AdaptiveLoadLearning learning = adaptiveLearning;
            if (learning == null) return;
            AdaptiveLoadLearning.Profile profile = learning.decision().profile();
            double discoveryScale = PhaseAwareLoadPlanner.discoveryScale()
                    * AdaptiveLoadingIntelligence.scale(GeneratedLoadingArtifacts.Scope.DISCOVERY);
            double resourceScale = AdaptiveLoadingIntelligence.scale(GeneratedLoadingArtifacts.Scope.RESOURCES);
            double worldScale = AdaptiveLoadingIntelligence.scale(GeneratedLoadingArtifacts.Scope.WORLD_ENTRY);
            earlyBudgetMs = clampLong(Math.round(earlyBudgetMs * profile.budgetScale * discoveryScale), 120L, 4000L);
            earlyHardCapBytes = clampLong(Math.round(earlyHardCapBytes * profile.byteCapScale * discoveryScale),
                    32L * 1024L * 1024L, 2048L * 1024L * 1024L);
            earlyKeepTopJars = clampInt((int) Math.round(earlyKeepTopJars * profile.jarScale * discoveryScale), 8, 256);
            earlyHotEntriesPerJar = clampInt((int) Math.round(earlyHotEntriesPerJar * profile.hotEntryScale
                    * discoveryScale), 0, 64);
            // Menu timing and small-file caps follow the RESOURCES scale. Join timing and
            // region-header caps follow the WORLD_ENTRY scale.
            menuPhaseMs = clampLong(Math.round(menuPhaseMs * resourceScale), 300L, 8000L);
            perTickNsMenu = clampLong(Math.round(perTickNsMenu * resourceScale), 150_000L, 3_500_000L);
            joinPhaseMs = clampLong(Math.round(joinPhaseMs * worldScale), 300L, 12_000L);
            perTickNsJoin = clampLong(Math.round(perTickNsJoin * worldScale), 150_000L, 4_500_000L);
            maxWarmBytesSmall = clampInt((int) Math.round(maxWarmBytesSmall * resourceScale), 16 * 1024, 1024 * 1024);
            maxWarmBytesRegionHeader = clampInt((int) Math.round(maxWarmBytesRegionHeader * worldScale), 4096, 64 * 1024);
        }

        /**
         * Reads the largest mod jars' central directories, selected entries and optionally class
         * data until the time budget or byte cap runs out. The finally block always flushes the
         * jar index, reports statistics and moves telemetry to the next phase, even on an early
         * return or an exception.
         */
        private static void earlyWarmup(boolean client) {
            AdaptiveLoadLearning learning = adaptiveLearning;
            PhaseLoadTelemetry telemetry = phaseTelemetry;
            if (learning != null) {
                learning.markLaunchStart();
            }
            if (telemetry != null) {
                telemetry.markLaunchStart();
                telemetry.start(PhaseLoadTelemetry.Phase.EARLY_WARMUP);
            }
            if (client) {
                ClientResponsivenessTelemetry.provisionalClientThreadAnchor("asm-client-main");
                ClientResponsivenessTelemetry.lifecycleBoundary("startup-early-warmup");
                ClientResponsivenessTelemetry.blockingWindow(
                        GeneratedLoadingArtifacts.Scope.DISCOVERY,
                        "startup-early-main-thread", "early-warmup-client");
            }
            // Example: an earlyBudgetMs of 700 puts the deadline 700,000,000 ns after now. Every
            // loop and helper below stops once System.nanoTime() reaches it.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(earlyBudgetMs);
            long cap = earlyHardCapBytes;
            long bytesRead = 0L;

            try {
                Path modsDir = gameDir.resolve("mods");
                // A missing mods directory or an empty jar list returns at once. The finally block
                // still runs, so telemetry still switches phases.
                if (!Files.isDirectory(modsDir)) return;

                List<JarMeta> jars = collectJars(modsDir, deadline);
                if (jars.isEmpty()) return;

                // collectJars may return a partial list if the deadline hit mid-scan. planJars
                // keeps the largest earlyKeepTopJars of whatever was found.
                List<JarMeta> plan = planJars(jars, earlyKeepTopJars);

                // One 256 KiB direct buffer is reused for every jar's indexed ranges and
                // end-record scan. Its capacity is also the upper bound on the tail window read by
                // warmCentralDirectory.
                ByteBuffer buf = ByteBuffer.allocateDirect(256 * 1024);

                // Entries whose names equal one of the exact names, or whose lowercased names
                // contain one of the substrings, count as hot. The same lists go to the index
                // lookup and to the ZipFile fallback.
                List<String> exact = List.of("META-INF/mods.toml", "META-INF/MANIFEST.MF", "pack.mcmeta");
                List<String> contains = List.of("refmap", "mixin", "accesswidener");
                PersistentJarIndex index = persistentJarIndex;

                for (JarMeta jm : plan) {
                    if (System.nanoTime() >= deadline) break;
                    if (bytesRead >= cap) break;

                    // The lookup is keyed by directory, path, size and modification time. With no
                    // index the view is null and the code falls back to scanning the file
                    // directly.
                    final PersistentJarIndex.View view = index == null ? null
                            : index.resolve(modsDir, jm.path, jm.size, jm.mtime, exact, contains,
                            earlyCdWarmMax, deadline);

                    // If the index knows the central directory's offset and a positive size, that
                    // range is read directly, capped at earlyCdWarmMax. Otherwise the file tail is
                    // scanned for the end record. Each call gets only the bytes still left under
                    // the total cap.
                    long cd = view != null && view.centralDirectoryOffset() >= 0L && view.centralDirectorySize() > 0L
                            ? warmIndexedRange(jm.path, jm.size, view.centralDirectoryOffset(),
                            Math.min(view.centralDirectorySize(), earlyCdWarmMax), buf, deadline, cap - bytesRead)
                            : warmCentralDirectory(jm.path, jm.size, earlyEocdScanMax, earlyCdWarmMax, buf,
                            deadline, cap - bytesRead);
                    if (cd > 0L) bytesRead += cd;
                    if (bytesRead >= cap) break;

                    // Hot entries are read only when both limits are positive and budget remains.
                    // The safe-mode defaults set both limits to 0.
                    if (earlyHotEntriesPerJar > 0 && earlyHotEntryMaxBytes > 0 && System.nanoTime() < deadline && bytesRead < cap) {
                        // Without indexed hot ranges, the jar is opened as a ZipFile and matching
                        // entries are decompressed. With them, raw stored bytes are read at known
                        // offsets without parsing the archive.
                        long hot = view == null || view.hotRanges().isEmpty()
                                ? warmHotEntries(jm.path, exact, contains, earlyHotEntriesPerJar,
                                earlyHotEntryMaxBytes, deadline, cap - bytesRead)
                                : warmIndexedHotRanges(jm.path, jm.size, view.hotRanges(), earlyHotEntriesPerJar,
                                earlyHotEntryMaxBytes, buf, deadline, cap - bytesRead);
                        if (hot > 0L) bytesRead += hot;
                    }

                    // Class prefetch runs only when the capability scale exceeds 1.01. Example:
                    // scale 1.25 gives 2 + round(7.0) = 9 entries of round(30,720.0) bytes. Scale
                    // 1.5 gives 2 + 14 = 16 entries, clamped to 12, of 36,864 bytes.
                    double classloadScale = AdaptiveLoadingIntelligence.capabilityScale(
                            LoadingSafetyFirewall.Capability.OWN_CLASSLOAD_PREFETCH, 1.0);
                    if (classloadScale > 1.01 && System.nanoTime() < deadline && bytesRead < cap) {
                        int classEntries = clampInt(2 + (int) Math.round((classloadScale - 1.0) * 28.0), 2, 12);
                        int classBytesPerEntry = clampInt((int) Math.round(24_576.0 * classloadScale), 16_384, 65_536);
                        long warmedClasses = ClassLoadingHotset.warmJar(jm.path, classEntries,
                                classBytesPerEntry, deadline, cap - bytesRead);
                        if (warmedClasses > 0L) {
                            bytesRead += warmedClasses;
                        }
                    }
                }

                if (client) {
                    // These two client files are read in full up to maxWarmBytesSmall.
                    // warmSmallFile checks the deadline itself, and their bytes are not counted in
                    // bytesRead.
                    warmSmallFile(gameDir.resolve("options.txt"), maxWarmBytesSmall, deadline);
                    warmSmallFile(gameDir.resolve("servers.dat"), maxWarmBytesSmall, deadline);
                    if (System.nanoTime() < deadline) {
                        AdaptiveAssetPrefetch.resetPlan(AdaptiveAssetPrefetch.Mode.STARTUP);
                        AdaptiveAssetPrefetch.warmSlice(AdaptiveAssetPrefetch.Mode.STARTUP, deadline);
                    }
                }
            } finally {
                // Reports index hit and miss counts, plus class hotset and transform fingerprint
                // statistics, only when a jar index exists.
                PersistentJarIndex index = persistentJarIndex;
                if (index != null) {
                    index.flush();
                    PersistentJarIndex.Stats stats = index.stats();
                    LOGGER.info("[RenreLio] Persistent JAR index hits={} misses={} rebuilt={} records={}",
                            stats.hits(), stats.misses(), stats.rebuilt(), stats.records());
                    SessionDiagnostics diag = sessionDiagnostics;
                    if (diag != null) diag.jarIndex(stats);
                    ClassLoadingHotset.Stats ch = ClassLoadingHotset.stats();
                    if (diag != null) {
                        diag.event("CLASSLOAD_HOTSET",
                                "harvestedJars=" + ch.harvestedJars()
                                        + " harvestedClasses=" + ch.harvestedClasses()
                                        + " warmHits=" + ch.warmHits()
                                        + " warmMisses=" + ch.warmMisses()
                                        + " bytesWarmed=" + ch.bytesWarmed()
                                        + " records=" + ch.records()
                                        + " transformFingerprint="
                                        + TransformationEnvironmentFingerprint.fingerprint()
                                        + " transformChanged=" + TransformationEnvironmentFingerprint.changed());
                    }
                }
                // The learning model gets the total even when it is zero. The execution witness
                // below records only positive totals.
                if (learning != null) {
                    learning.addWarmedBytes(bytesRead);
                }
                if (bytesRead > 0L) {
                    AdaptiveExecutionWitness.record(GeneratedLoadingArtifacts.Scope.DISCOVERY,
                            LoadingSafetyFirewall.Capability.OWN_DISCOVERY_WARMUP,
                            bytesRead, "early-warmup");
                }
                // Ends EARLY_WARMUP and starts MAIN_TO_MOD_RUNTIME, which initRuntime ends when
                // the mod constructor runs.
                if (telemetry != null) {
                    telemetry.addWarmedBytes(PhaseLoadTelemetry.Phase.EARLY_WARMUP, bytesRead);
                    telemetry.end(PhaseLoadTelemetry.Phase.EARLY_WARMUP);
                    telemetry.start(PhaseLoadTelemetry.Phase.MAIN_TO_MOD_RUNTIME);
                }
            }
        }

        /**
         * Logs cache, scan and parallelism statistics once per JVM.
         * DiscoveryInvalidationGraph.complete() is called here, so the gate also keeps that
         * completion to a single call.
         */
        private static void logForgeMetadataStatsOnce() {
            if (!METADATA_STATS_LOGGED.compareAndSet(false, true)) return;
            ForgeMetadataCache.Stats stats = ForgeMetadataCache.stats();
            LOGGER.info("[RenreLio] Forge metadata cache asmApplied={} hits={} misses={} rebuilt={} fallbacks={}",
                    ASM_APPLIED_MOD_METADATA, stats.hits(), stats.misses(), stats.rebuilt(), stats.fallbacks());
            SessionDiagnostics diag = sessionDiagnostics;
            if (diag != null) diag.forgeMetadataCache(stats, ASM_APPLIED_MOD_METADATA);
            DiscoveryInvalidationGraph.Stats graph = DiscoveryInvalidationGraph.complete();
            LOGGER.info("[RenreLio] Discovery invalidation nodes={} unchanged={} changed={} added={} removed={} impacted={}",
                    graph.nodes(), graph.unchanged(), graph.changed(), graph.added(),
                    graph.removed(), graph.impacted());
            if (diag != null) diag.discoveryGraph(graph);
            ForgeScanCache.Stats scan = ForgeScanCache.stats();
            LOGGER.info("[RenreLio] Forge scan cache hits={} misses={} rebuilt={} fallbacks={} bytesHashed={} classesRestored={} annotationsRestored={}",
                    scan.hits(), scan.misses(), scan.rebuilt(), scan.fallbacks(), scan.bytesHashed(),
                    scan.classesRestored(), scan.annotationsRestored());
            if (diag != null) diag.forgeScanCache(scan);
            JarContentIdentityCache.Stats identities = JarContentIdentityCache.stats();
            LOGGER.info("[RenreLio] JAR content identity structuralHits={} sessionHits={} fullHashes={} fallbacks={} structuralBytes={} fullBytes={} records={}",
                    identities.structuralHits(), identities.sessionHits(), identities.fullHashes(),
                    identities.fallbacks(), identities.structuralBytesRead(), identities.fullBytesRead(),
                    identities.records());
            if (diag != null) diag.jarContentIdentity(identities);
            AdaptiveScanExecutor.Stats scanParallel = AdaptiveScanExecutor.stats();
            LOGGER.info("[RenreLio] Background scan parallelism asmApplied={} profile={} configuredWorkers={} actualWorkers={} parallelActivated={} previousIncomplete={} executors={}",
                    ASM_APPLIED_BACKGROUND_SCAN, scanParallel.profile(), scanParallel.configuredWorkers(),
                    scanParallel.actualWorkers(), scanParallel.parallelActivated(),
                    scanParallel.previousIncomplete(), scanParallel.executorsCreated());
            if (diag != null) diag.scanParallelism(scanParallel, ASM_APPLIED_BACKGROUND_SCAN);
            AdaptiveModLoadingParallelism.Stats modParallel = AdaptiveModLoadingParallelism.stats();
            LOGGER.info("[RenreLio] Main mod-loading parallelism asmApplied={} profile={} forgeThreads={} selectedThreads={} adjusted={} previousIncomplete={}",
                    ASM_APPLIED_MOD_LOADING_PARALLELISM, modParallel.profile(), modParallel.forgeThreads(),
                    modParallel.selectedThreads(), modParallel.adjusted(), modParallel.previousIncomplete());
            if (diag != null) diag.modLoadingParallelism(modParallel, ASM_APPLIED_MOD_LOADING_PARALLELISM);
            AdaptiveAssetPrefetch.Stats assets = AdaptiveAssetPrefetch.stats();
            if (diag != null) {
                diag.event("ASSET_PREFETCH",
                        "scans=" + assets.scans()
                                + " selectedHints=" + assets.selectedHints()
                                + " archiveHits=" + assets.archiveHits()
                                + " archiveMisses=" + assets.archiveMisses()
                                + " filesWarmed=" + assets.filesWarmed()
                                + " bytesWarmed=" + assets.bytesWarmed()
                                + " resourceBytes=" + assets.resourceBytes()
                                + " shaderBytes=" + assets.shaderBytes()
                                + " indexedArchives=" + assets.indexedArchives());
            }
            if (diag != null) {
                // A hook that is not applied is reported as LAUNCH_PLUGIN_AVAILABLE or
                // SELF_COREMOD_TOO_LATE, depending on the launch-plugin property. The lifecycle
                // and mod-parallel hooks just report NOT_APPLIED.
                boolean launchPluginSeen = "1".equals(System.getProperty("renrelio.launchplugin.init", "0"));
                String ultraEarly = launchPluginSeen ? "LAUNCH_PLUGIN_AVAILABLE" : "SELF_COREMOD_TOO_LATE";
                diag.event("EARLY_DISCOVERY_ASM_CAPABILITY",
                        "metadata=" + (ASM_APPLIED_MOD_METADATA ? "ACTIVE" : ultraEarly)
                                + " scanCache=" + (ASM_APPLIED_SCAN_CACHE ? "ACTIVE" : ultraEarly)
                                + " scanParallel=" + (ASM_APPLIED_BACKGROUND_SCAN ? "ACTIVE" : ultraEarly)
                                + " lifecycle=" + (ASM_APPLIED_FORGE_LIFECYCLE ? "ACTIVE" : "NOT_APPLIED")
                                + " modParallel=" + (ASM_APPLIED_MOD_LOADING_PARALLELISM ? "ACTIVE" : "NOT_APPLIED")
                                + " singleJar=true");
                diag.event("FORGE_LIFECYCLE_ASM",
                        "applied=" + ASM_APPLIED_FORGE_LIFECYCLE);
            }
        }

        /**
         * Walks the class and each superclass for the title-screen class name, so subclasses count
         * as the main menu. Failing that, it matches simple names. Example: a class named
         * CustomTitleScreen lowercases to "customtitlescreen", which ends with "titlescreen", so
         * it counts.
         */
        private static boolean isMainMenuScreen(Object screen) {
            if (screen == null) return false;
            try {
                Class<?> type = screen.getClass();
                for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                    if ("net.minecraft.client.gui.screens.TitleScreen".equals(c.getName())) return true;
                }
                String simple = type.getSimpleName().toLowerCase(Locale.ROOT);
                return simple.equals("mainmenu")
                        || simple.equals("mainmenuscreen")
                        || simple.endsWith("mainmenu")
                        || simple.endsWith("titlescreen");
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Samples cost, screen and overlay on every tick, even before initRuntime, so
         * responsiveness telemetry sees startup too. Queued work runs only after the runtime gate
         * and while a phase is active.
         */
        static void onClientTick() {
            AdaptiveLoadLearning learning = adaptiveLearning;
            if (learning != null) {
                learning.sampleRuntimeCost();
            }
            long tick = ++clientTickCounter;
            String observedScreen = currentScreenClassName();
            String observedOverlay = currentOverlayClassName();
            updateResponsivenessWatchdogForOverlay(observedOverlay);
            ClientResponsivenessTelemetry.heartbeat(responsivenessScope(), responsivenessContext(),
                    responsivenessRelevant());
            // Samples the player's chunk on every 40th tick. Only local singleplayer sessions
            // record anything.
            if (tick % 40L == 0L) {
                sampleCurrentPlayerRegion(false);
            }
            PhaseLoadTelemetry telemetry = phaseTelemetry;
            if (telemetry != null) {
                telemetry.sample();
                // World entry counts as complete on the first tick where the level and player
                // exist and no level-loading, connect or receiving screen is showing. This also
                // clears a pending exit and reports a local entry to world prefetch.
                if (telemetry.isWorldEntryActive() && clientGameplayReady()) {
                    telemetry.completeWorldEntry();
                    ClientResponsivenessTelemetry.endBlockingWindow("gameplay-ready");
                    clientWorldExitPending = false;
                    if (localWorldEntryHintPending) {
                        AdaptiveWorldPrefetch.noteWorldEntryCompleted();
                        localWorldEntryHintPending = false;
                    }
                }
            }
            ReloadSessionTracker.onTick(observedScreen, observedOverlay);
            if (!RUNTIME_INIT.get()) return;
            // The probe runtime is told whether the current screen is a safe menu-type window and
            // whether the budgeted queue is idle, and is given the menu per-tick budget.
            AdaptiveSurgicalProbeRuntime.onClientTick(surgicalProbeSafeWindow(), !phaseActive, perTickNsMenu);
            if (!phaseActive) return;
            runBudgeted(perTickBudgetNs);
            // The deadline is checked after the slice, so the last slice before expiry still runs.
            // Any task still queued at expiry is dropped, and new work needs a new beginPhase.
            if (System.nanoTime() >= phaseDeadlineNs) {
                phaseActive = false;
                PhaseLoadTelemetry.Phase finished = activeBudgetTelemetryPhase;
                ClientResponsivenessTelemetry.lifecycleBoundary("phase-complete:"
                        + (finished == null ? "unknown" : finished.name()));
                activeBudgetTelemetryPhase = null;
                synchronized (LOCK) {
                    Q.clear();
                }
                if (telemetry != null) {
                    // Flushes the finished phase's telemetry. beginPhase does the same when one
                    // phase replaces another.
                    telemetry.flushBackgroundPhase(finished);
                }
                dimensionResponsivenessActive = false;
            }
        }

        /**
         * Records the screen class before classifying it. The previous value is kept first, so the
         * watchdog can tell whether this screen followed a pause screen.
         */
        static void onScreenOpened(Object screen) {
            if (!RUNTIME_INIT.get()) return;
            if (screen == null) return;
            String cn = screen.getClass().getName();
            String previousScreen = lastObservedScreenClass;
            lastObservedScreenClass = cn;
            ClientResponsivenessTelemetry.lifecycleBoundary("screen-open:" + cn);
            updateResponsivenessWatchdogForScreen(cn, previousScreen);
            SessionDiagnostics diag = sessionDiagnostics;
            if (diag != null) {
                diag.event("SCREEN", cn);
            }
            ReloadSessionTracker.onPackOrShaderUi(cn);
            // Every main-menu open resets all session and intent flags. The startup-completion
            // calls run on each open, but the arrival work runs only when mainMenuArrivalHandled
            // is false, and world loads and loading screens reset it.
            final boolean mainMenu = isMainMenuScreen(screen);
            if (mainMenu) {
                ClientResponsivenessTelemetry.endBlockingWindow("main-menu");
                AdaptiveLoadLearning learning = adaptiveLearning;
                if (learning != null) {
                    learning.completeAtMenu();
                }
                PhaseLoadTelemetry telemetry = phaseTelemetry;
                if (telemetry != null) {
                    telemetry.completeStartupAtMenu();
                    // The critical path needs the FORGE details and STARTUP_TOTAL, so it is
                    // finalized last.
                    SessionBenchmarkSummary.observeStartupResource(ForgeLifecycleTelemetry.finalizeStartup().resourceReloadMs());
                    CriticalLoadPathGraph.finalizeStartup();
                }
                if (!mainMenuArrivalHandled) {
                    mainMenuArrivalHandled = true;
                    WorldTransitionTelemetry.onTitleScreen();
                    WorldExitBreakdownTelemetry.onTitleScreen();
                    ForgeBlockStateRebakeEquivalenceProbe.ensureBaseline();
                    // On arrival, saved state is flushed without the final-shutdown summaries
                    // before the menu phase restarts its warm tasks.
                    flushOwnedState(false);
                    beginPhase(menuPhaseMs, perTickNsMenu, PhaseLoadTelemetry.Phase.MENU_BACKGROUND_WARM);
                    enqueueMenuWarm();
                }
                localWorldSession = false;
                remoteWorldSession = false;
                localWorldIntent = false;
                remoteWorldIntent = false;
                clientWorldExitIntent = false;
                clientWorldExitPending = false;
                dimensionTransitionPending = false;
                dimensionResponsivenessActive = false;
                localWorldEntryHintPending = false;
                return;
            }

            // Opening world selection marks a local-entry intent and cancels any remote, exit or
            // dimension state, so the following loading screen is classified as a fresh local
            // world entry.
            if ("net.minecraft.client.gui.screens.worldselection.SelectWorldScreen".equals(cn)) {
                localWorldIntent = true;
                remoteWorldIntent = false;
                clientWorldExitIntent = false;
                clientWorldExitPending = false;
                dimensionTransitionPending = false;
                dimensionResponsivenessActive = false;
                AdaptiveWorldPrefetch.noteWorldSelectionScreen();
                beginPhase(menuPhaseMs, perTickNsMenu, PhaseLoadTelemetry.Phase.MENU_BACKGROUND_WARM);
                enqueueMenuWarm();
                return;
            }

            // The multiplayer list marks a remote intent and also queues the server-join prefetch,
            // which may run for up to 920 steps.
            if ("net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen".equals(cn)) {
                remoteWorldIntent = true;
                localWorldIntent = false;
                clientWorldExitIntent = false;
                clientWorldExitPending = false;
                dimensionTransitionPending = false;
                dimensionResponsivenessActive = false;
                beginPhase(menuPhaseMs, perTickNsMenu, PhaseLoadTelemetry.Phase.MENU_BACKGROUND_WARM);
                enqueueMenuWarm();
                offer(new Task(920, ServerJoinPrefetch::warmSlice));
                return;
            }

            // Matched on the lowercased full class name, so a package segment containing "shader"
            // or "resourcepack" also matches. There is no return, so the checks below still run
            // for this screen.
            String screenLow = cn.toLowerCase(Locale.ROOT);
            if ("net.minecraft.client.gui.screens.packs.PackSelectionScreen".equals(cn)
                    || screenLow.contains("shader") || screenLow.contains("resourcepack")) {
                ClientResponsivenessTelemetry.blockingWindow(
                        GeneratedLoadingArtifacts.Scope.RESOURCES,
                        "resource-shader-ui-standby", "resource-or-shader-ui");
                AdaptiveAssetPrefetch.resetPlan(AdaptiveAssetPrefetch.Mode.RESOURCE_RELOAD);
                beginPhase(joinPhaseMs, perTickNsJoin,
                        PhaseLoadTelemetry.Phase.RESOURCE_RELOAD_BACKGROUND_WARM);
                offer(new Task(900, deadline ->
                        AdaptiveAssetPrefetch.warmSlice(AdaptiveAssetPrefetch.Mode.RESOURCE_RELOAD, deadline)));
            }

            // Loading screens are handled only after startup has completed at the menu. Earlier
            // they are ignored here, though the watchdog above still classified them.
            PhaseLoadTelemetry telemetry = phaseTelemetry;
            if (telemetry != null && telemetry.isStartupComplete()
                    && ("net.minecraft.client.gui.screens.LevelLoadingScreen".equals(cn)
                    || "net.minecraft.client.gui.screens.ConnectScreen".equals(cn)
                    || "net.minecraft.client.gui.screens.ReceivingLevelScreen".equals(cn))) {
                // A connect screen always means a remote join, whatever intent the earlier screens
                // left behind.
                if ("net.minecraft.client.gui.screens.ConnectScreen".equals(cn)) {
                    remoteWorldIntent = true;
                    localWorldIntent = false;
                    clientWorldExitIntent = false;
                    dimensionTransitionPending = false;
                    localWorldEntryHintPending = false;
                }
                // Loading screens inside an established session are treated as dimension changes, not fresh world entry.
                boolean establishedSession = localWorldSession || remoteWorldSession;
                boolean dimensionScreen = dimensionTransitionPending
                        || (establishedSession
                        && !localWorldIntent && !remoteWorldIntent
                        && !localWorldEntryHintPending && !worldEntryTelemetryActive());
                // The local-entry hint is set only for a fresh, non-dimension level-loading screen
                // reached with a local intent and no remote intent.
                if ("net.minecraft.client.gui.screens.LevelLoadingScreen".equals(cn) && !dimensionScreen) {
                    localWorldEntryHintPending = localWorldIntent && !remoteWorldIntent;
                    if (localWorldEntryHintPending) {
                        AdaptiveWorldPrefetch.noteWorldEntryStarted();
                    }
                }
                // Clearing this makes the next main-menu open run the arrival work again.
                mainMenuArrivalHandled = false;
                if (dimensionScreen) {
                    dimensionTransitionPending = true;
                    dimensionResponsivenessActive = true;
                    // Dimension phases use half the join values, with floors. Example: a
                    // joinPhaseMs of 1800 and perTickNsJoin of 900,000 give a 900 ms phase at
                    // 450,000 ns per tick, and a joinPhaseMs of 600 gives the 500 ms floor.
                    beginPhase(Math.max(500L, joinPhaseMs / 2L), Math.max(150_000L, perTickNsJoin / 2L),
                            PhaseLoadTelemetry.Phase.JOIN_BACKGROUND_WARM);
                } else {
                    dimensionResponsivenessActive = false;
                    telemetry.startEntry(remoteWorldIntent);
                    beginPhase(joinPhaseMs, perTickNsJoin,
                            PhaseLoadTelemetry.Phase.JOIN_BACKGROUND_WARM);
                }
                // The server-join prefetch is queued for fresh network entries only, not for
                // dimension changes or local level loading.
                if (!dimensionScreen && ("net.minecraft.client.gui.screens.ConnectScreen".equals(cn)
                        || "net.minecraft.client.gui.screens.ReceivingLevelScreen".equals(cn))) {
                    offer(new Task(980, ServerJoinPrefetch::warmSlice));
                }
                enqueueJoinWarm(dimensionScreen
                        ? AdaptiveWorldPrefetch.Mode.DIMENSION_TRANSITION
                        : AdaptiveWorldPrefetch.Mode.WORLD_ENTRY);
                return;
            }

            // The loading overlay arriving as a screen event starts a resource-reload phase with
            // world-entry warm tasks.
            if ("net.minecraft.client.gui.screens.LoadingOverlay".equals(cn)) {
                ReloadSessionTracker.onLoadingOverlayShown();
                beginPhase(joinPhaseMs, perTickNsJoin,
                        PhaseLoadTelemetry.Phase.RESOURCE_RELOAD_BACKGROUND_WARM);
                enqueueJoinWarm();
            }
        }

        /**
         * Levels for which m_5776_() is false take the first branch. They only mark server-side
         * participation, with the side chosen by IS_CLIENT, and a local session flag on the
         * client. Every other level goes through client-side classification. The whole body is
         * guarded so no exception reaches the event bus.
         */
        static void onWorldLoad(LevelEvent.Load e) {
            try {
                if (e == null || e.getLevel() == null) return;
                if (!e.getLevel().m_5776_()) {
                    AdaptiveAuthoritySide.Side serverSide = IS_CLIENT
                            ? AdaptiveAuthoritySide.Side.INTEGRATED_SERVER
                            : AdaptiveAuthoritySide.Side.DEDICATED_SERVER;
                    if (IS_CLIENT) {
                        localWorldSession = true;
                        remoteWorldIntent = false;
                    } else {
                        // A dedicated server has no title screen; its first level ends Forge's
                        // startup, so the lifecycle timing is finalized here (once).
                        ForgeLifecycleTelemetry.finalizeStartup();
                    }
                    AdaptiveExecutionWitness.markSideParticipation(serverSide,
                            GeneratedLoadingArtifacts.Scope.WORLD_ENTRY,
                            "level-load:" + dimensionId(e.getLevel()));
                    AdaptiveExecutionWitness.markSideParticipation(serverSide,
                            GeneratedLoadingArtifacts.Scope.DIMENSION,
                            "level-load:" + dimensionId(e.getLevel()));
                    return;
                }
                // Uses the same dimension rule as onScreenOpened. Example: in a local session with
                // no intent, no hint and no world entry being timed, a new client level counts as
                // a dimension change.
                boolean dimensionEntry = dimensionTransitionPending
                        || ((localWorldSession || remoteWorldSession)
                        && !localWorldIntent && !remoteWorldIntent
                        && !localWorldEntryHintPending && !worldEntryTelemetryActive());
                GeneratedLoadingArtifacts.Scope loadScope = dimensionEntry
                        ? GeneratedLoadingArtifacts.Scope.DIMENSION
                        : remoteWorldIntent
                        ? GeneratedLoadingArtifacts.Scope.SERVER_JOIN
                        : GeneratedLoadingArtifacts.Scope.WORLD_ENTRY;
                ClientResponsivenessTelemetry.lifecycleBoundary("client-world-load");
                ClientResponsivenessTelemetry.blockingWindow(loadScope,
                        dimensionEntry ? "dimension-transition-client-level"
                                : remoteWorldIntent ? "server-join-client-level"
                                : "world-entry-client-level", "client-world-load");
                // Lets a level count as local when an integrated server is detected, even if no
                // intent or hint flag was set beforehand.
                boolean detectedLocal = detectIntegratedServer();
                // The remote intent is captured before the intents are cleared below, so the
                // session update and startEntry still see it.
                boolean remoteEntry = remoteWorldIntent;
                clientWorldExitPending = false;
                clientWorldExitIntent = false;
                if (!dimensionEntry) {
                    if (remoteEntry) {
                        localWorldSession = false;
                        remoteWorldSession = true;
                    } else if (localWorldSession || localWorldIntent
                            || localWorldEntryHintPending || detectedLocal) {
                        localWorldSession = true;
                        remoteWorldSession = false;
                    }
                }
                localWorldIntent = false;
                remoteWorldIntent = false;
                mainMenuArrivalHandled = false;
                PhaseLoadTelemetry telemetry = phaseTelemetry;
                // World-entry timing starts only for non-dimension loads after startup has
                // completed. Dimension loads keep any entry that is already running.
                if (!dimensionEntry && telemetry != null && telemetry.isStartupComplete()) {
                    telemetry.startEntry(remoteEntry);
                }
                String dimension = dimensionId(e.getLevel());
                WorldTransitionTelemetry.onClientLevelLoad(dimension);
                WorldExitBreakdownTelemetry.onClientLevelLoad(dimension);
                AdaptiveSurgicalProbeRuntime.forceUnsafeBoundary("client-world-load");
                ForgeBlockStateRebakeEquivalenceProbe.onClientWorldLoad();
                SessionDiagnostics diag = sessionDiagnostics;
                if (diag != null) {
                    diag.event("WORLD", "client level load dimension=" + dimension);
                }
                AdaptiveAssetPrefetch.Mode transitionMode = dimensionEntry
                        ? AdaptiveAssetPrefetch.Mode.DIMENSION_TRANSITION
                        : AdaptiveAssetPrefetch.Mode.WORLD_ENTRY;
                AdaptiveWorldPrefetch.Mode worldTransitionMode = dimensionEntry
                        ? AdaptiveWorldPrefetch.Mode.DIMENSION_TRANSITION
                        : AdaptiveWorldPrefetch.Mode.WORLD_ENTRY;
                // Plans are reset before the phase begins, so the queued slices start from a plan
                // for this transition mode rather than a stale one.
                AdaptiveAssetPrefetch.resetPlan(transitionMode);
                AdaptiveWorldPrefetch.resetPlan(worldTransitionMode);
                dimensionResponsivenessActive = dimensionEntry;
                beginPhase(dimensionEntry ? Math.max(500L, joinPhaseMs / 2L) : joinPhaseMs,
                        dimensionEntry ? Math.max(150_000L, perTickNsJoin / 2L) : perTickNsJoin,
                        PhaseLoadTelemetry.Phase.JOIN_BACKGROUND_WARM);
                enqueueJoinWarm(worldTransitionMode);
                // The transition's level has now loaded, so the pending mark is cleared. Later
                // loads are judged by the session flags again.
                if (dimensionEntry) {
                    dimensionTransitionPending = false;
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Server-side levels only record participation and exit breakdown. A client unload counts
         * as a dimension transition when one is pending, or when a session exists with no exit
         * intent and a level-loading screen is showing. Otherwise an exit intent makes it
         * WORLD_EXIT, and anything else is unclassified.
         */
        static void onWorldUnload(LevelEvent.Unload e) {
            try {
                if (e == null || e.getLevel() == null) return;
                if (!e.getLevel().m_5776_()) {
                    AdaptiveAuthoritySide.Side serverSide = IS_CLIENT
                            ? AdaptiveAuthoritySide.Side.INTEGRATED_SERVER
                            : AdaptiveAuthoritySide.Side.DEDICATED_SERVER;
                    AdaptiveExecutionWitness.markSideParticipation(serverSide,
                            GeneratedLoadingArtifacts.Scope.DIMENSION,
                            "level-unload:" + dimensionId(e.getLevel()));
                    String serverDimension = dimensionId(e.getLevel());
                    AdaptiveExecutionWitness.markSideParticipation(serverSide,
                            GeneratedLoadingArtifacts.Scope.WORLD_EXIT,
                            "level-unload:" + serverDimension);
                    WorldExitBreakdownTelemetry.onServerLevelUnload(serverDimension);
                    return;
                }
                boolean establishedSession = localWorldSession || remoteWorldSession;
                String transitionScreen = currentScreenClassName();
                boolean dimensionTransition = dimensionTransitionPending
                        || (establishedSession
                        && !clientWorldExitIntent
                        && isDimensionLoadingScreen(transitionScreen));
                boolean confirmedExit = clientWorldExitIntent;
                dimensionTransitionPending = dimensionTransition;
                dimensionResponsivenessActive = dimensionTransition;
                clientWorldExitPending = confirmedExit;
                GeneratedLoadingArtifacts.Scope unloadScope = dimensionTransition
                        ? GeneratedLoadingArtifacts.Scope.DIMENSION
                        : confirmedExit ? GeneratedLoadingArtifacts.Scope.WORLD_EXIT
                        : GeneratedLoadingArtifacts.Scope.DISCOVERY;
                ClientResponsivenessTelemetry.lifecycleBoundary("client-world-unload");
                ClientResponsivenessTelemetry.blockingWindow(unloadScope,
                        dimensionTransition ? "dimension-transition-client-unload"
                                : confirmedExit ? "world-exit-client-unload"
                                : "session-unload-unclassified", "client-world-unload");
                String dimension = dimensionId(e.getLevel());
                // The player's last chunk is recorded as strong and the region hotset is flushed
                // before the level's identity is passed to the transition telemetry.
                sampleCurrentPlayerRegion(true);
                WorldRegionHotset.flush();
                WorldTransitionTelemetry.onClientLevelUnload(dimension);
                WorldExitBreakdownTelemetry.onClientLevelUnload(dimension, isLocalSingleplayer());
                // Safe mode predicts a single destination. Otherwise the fan-out comes from the
                // working-set retention budget.
                int predictionLimit = safeMode
                        ? 1 : AdaptiveWorkingSetBudget.retention().transitionPredictionFanout();
                List<String> predicted =
                        WorldTransitionTelemetry.predictedDestinations(dimension, predictionLimit);
                AdaptiveWorldPrefetch.setPredictedTransition(dimension, predicted);
                SessionDiagnostics diag = sessionDiagnostics;
                if (diag != null) {
                    diag.event("WORLD", "client level unload dimension=" + dimension
                            + " predictedDestinations=" + String.join(",", predicted));
                }
                // Every client unload, exits included, opens a short dimension-transition phase
                // that queues world prefetch (260 steps) and asset prefetch (250 steps) for the
                // predicted destinations.
                AdaptiveAssetPrefetch.resetPlan(AdaptiveAssetPrefetch.Mode.DIMENSION_TRANSITION);
                AdaptiveWorldPrefetch.resetPlan(AdaptiveWorldPrefetch.Mode.DIMENSION_TRANSITION);
                beginPhase(Math.max(500L, joinPhaseMs / 2L), Math.max(150_000L, perTickNsJoin / 2L),
                        PhaseLoadTelemetry.Phase.JOIN_BACKGROUND_WARM);
                offer(new Task(260, deadline -> AdaptiveWorldPrefetch.warmSlice(
                        AdaptiveWorldPrefetch.Mode.DIMENSION_TRANSITION, deadline)));
                offer(new Task(250, deadline -> AdaptiveAssetPrefetch.warmSlice(
                        AdaptiveAssetPrefetch.Mode.DIMENSION_TRANSITION, deadline)));
            } catch (Throwable ignored) {
            }
        }

        /**
         * Records chunks only for levels where m_5776_() is true, and only in local singleplayer.
         * The chunk position is read by reflection through getPos and the coordinate helpers, and
         * any failure drops the sample.
         */
        static void onChunkLoad(ChunkEvent.Load e) {
            try {
                if (e == null || e.getLevel() == null || !e.getLevel().m_5776_()) return;
                if (!isLocalSingleplayer()) return;
                Object chunk = e.getChunk();
                if (chunk == null) return;
                Object pos = chunk.getClass().getMethod("getPos").invoke(chunk);
                int x = readIntCoordinate(pos, "x", "getX");
                int z = readIntCoordinate(pos, "z", "getZ");
                WorldRegionHotset.recordChunk(AdaptiveWorldPrefetch.likelyWorldHint(),
                        dimensionId(e.getLevel()), x, z, false);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Converts the player position to chunk coordinates with floor and floorDiv. Example: x =
         * -0.5 floors to -1 and divides to chunk -1, and x = 31.9 gives 31 and chunk 1. When
         * strong, the same chunk is recorded a second time.
         */
        private static void sampleCurrentPlayerRegion(boolean strong) {
            if (!IS_CLIENT || !isLocalSingleplayer()) return;
            try {
                Minecraft mc = Minecraft.m_91087_();
                if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return;
                double x = mc.f_91074_.m_20185_();
                double z = mc.f_91074_.m_20189_();
                int cx = Math.floorDiv((int) Math.floor(x), 16);
                int cz = Math.floorDiv((int) Math.floor(z), 16);
                WorldRegionHotset.recordChunk(AdaptiveWorldPrefetch.likelyWorldHint(),
                        dimensionId(mc.f_91073_), cx, cz, true);
                if (strong) {
                    WorldRegionHotset.recordChunk(AdaptiveWorldPrefetch.likelyWorldHint(),
                            dimensionId(mc.f_91073_), cx, cz, true);
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * A local session flag answers without reflection. Otherwise the integrated server is
         * probed.
         */
        private static boolean isLocalSingleplayer() {
            if (!IS_CLIENT) return false;
            if (localWorldSession) return true;
            return detectIntegratedServer();
        }

        /**
         * Looks methods up by name through reflection. If hasSingleplayerServer is absent, fails
         * or returns false, a non-null getSingleplayerServer result still counts. Every other
         * outcome returns false.
         */
        private static boolean detectIntegratedServer() {
            if (!IS_CLIENT) return false;
            try {
                Minecraft mc = Minecraft.m_91087_();
                if (mc == null) return false;
                try {
                    Object v = mc.getClass().getMethod("hasSingleplayerServer").invoke(mc);
                    if (v instanceof Boolean b && b) return true;
                } catch (Throwable ignored) {
                }
                try {
                    return mc.getClass().getMethod("getSingleplayerServer").invoke(mc) != null;
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
            }
            return false;
        }

        /**
         * Tries a public int field first, then the getter. A null position or a non-Number getter
         * result gives 0, and a missing getter throws to the caller.
         */
        private static int readIntCoordinate(Object pos, String field, String getter) throws Exception {
            if (pos == null) return 0;
            try {
                Field f = pos.getClass().getField(field);
                return f.getInt(pos);
            } catch (Throwable ignored) {
            }
            Object v = pos.getClass().getMethod(getter).invoke(pos);
            return v instanceof Number n ? n.intValue() : 0;
        }

        /**
         * Errors from the probe are swallowed, so a failure never interrupts Forge's id-mapping
         * event.
         */
        static void onIdMapping(boolean frozen) {
            try {
                ForgeBlockStateRebakeEquivalenceProbe.onIdMapping(frozen);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Sets the exit intent and the exit-pending flag, so the client level unload that follows
         * is classified as WORLD_EXIT rather than a dimension change. It then flushes state and
         * stops the background phase, discarding all queued tasks.
         */
        static void onServerStopping() {
            clientWorldExitIntent = true;
            clientWorldExitPending = true;
            dimensionTransitionPending = false;
            dimensionResponsivenessActive = false;
            ClientResponsivenessTelemetry.lifecycleBoundary("server-stopping");
            if (IS_CLIENT) {
                ClientResponsivenessTelemetry.blockingWindow(
                        GeneratedLoadingArtifacts.Scope.WORLD_EXIT,
                        "world-exit-server-stopping", "server-stopping");
            }
            AdaptiveAuthoritySide.Side serverSide = IS_CLIENT
                    ? AdaptiveAuthoritySide.Side.INTEGRATED_SERVER
                    : AdaptiveAuthoritySide.Side.DEDICATED_SERVER;
            AdaptiveExecutionWitness.markSideParticipation(serverSide,
                    GeneratedLoadingArtifacts.Scope.WORLD_EXIT, "server-stopping");
            WorldTransitionTelemetry.onServerStopping();
            WorldExitBreakdownTelemetry.onServerStopping();
            ForgeBlockStateRebakeEquivalenceProbe.onServerStopping();
            SessionDiagnostics diag = sessionDiagnostics;
            if (diag != null) diag.event("SERVER", "stopping side=" + serverSide);
            flushOwnedState(false);
            phaseActive = false;
            activeBudgetTelemetryPhase = null;
            synchronized (LOCK) {
                Q.clear();
            }
        }

        /**
         * Restarts the timer and replaces the slice budget but keeps queued tasks, so work from
         * the previous phase carries over. A phase change logs a boundary and flushes the previous
         * phase's telemetry. Example: beginPhase(1800, 900000, ...) sets a deadline 1.8 s from now
         * with a 0.9 ms slice budget.
         */
        private static void beginPhase(long phaseMs, long perTickNs,
                                       PhaseLoadTelemetry.Phase telemetryPhase) {
            PhaseLoadTelemetry.Phase previous = activeBudgetTelemetryPhase;
            if (previous != telemetryPhase) {
                ClientResponsivenessTelemetry.lifecycleBoundary("phase:"
                        + (previous == null ? "none" : previous.name())
                        + "->"
                        + (telemetryPhase == null ? "none" : telemetryPhase.name()));
            }
            if (previous != null && previous != telemetryPhase) {
                PhaseLoadTelemetry telemetry = phaseTelemetry;
                if (telemetry != null) {
                    telemetry.flushBackgroundPhase(previous);
                }
            }
            long now = System.nanoTime();
            // Clamps the length to between 250 ms and 20 s, and the slice to between 0.15 ms and 6
            // ms, whatever the caller passed.
            phaseDeadlineNs = now + TimeUnit.MILLISECONDS.toNanos(clampLong(phaseMs, 250L, 20000L));
            perTickBudgetNs = clampLong(perTickNs, 150_000L, 6_000_000L);
            activeBudgetTelemetryPhase = telemetryPhase;
            // Written after the deadline and budget. The tick thread reads phaseActive first, so
            // it sees the new deadline and budget once it sees the phase as active.
            phaseActive = true;
        }

        /**
         * Ready means the level and player fields are set and the current screen is either absent
         * or not one of the three world-loading screens.
         */
        private static boolean clientGameplayReady() {
            if (!IS_CLIENT) return false;
            try {
                Minecraft mc = Minecraft.m_91087_();
                if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null) return false;
                Object screen = mc.f_91080_;
                if (screen == null) return true;
                String cn = screen.getClass().getName();
                return !"net.minecraft.client.gui.screens.LevelLoadingScreen".equals(cn)
                        && !"net.minecraft.client.gui.screens.ConnectScreen".equals(cn)
                        && !"net.minecraft.client.gui.screens.ReceivingLevelScreen".equals(cn);
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * warmSmallFile always returns true, so each file task runs once and is done. The prefetch
         * slices may run up to 850 and 700 times, and maintenance up to 120 times. gameDir and the
         * byte limits are read when a task runs, not when it is queued.
         */
        private static void enqueueMenuWarm() {
            offer(new Task(300, deadline -> warmSmallFile(gameDir.resolve("options.txt"), maxWarmBytesSmall, deadline)));
            offer(new Task(300, deadline -> warmSmallFile(gameDir.resolve("servers.dat"), maxWarmBytesSmall, deadline)));
            AdaptiveWorldPrefetch.resetPlan(AdaptiveWorldPrefetch.Mode.MENU);
            offer(new Task(850, deadline -> AdaptiveWorldPrefetch.warmSlice(AdaptiveWorldPrefetch.Mode.MENU, deadline)));
            AdaptiveAssetPrefetch.resetPlan(AdaptiveAssetPrefetch.Mode.MENU);
            offer(new Task(700, deadline -> AdaptiveAssetPrefetch.warmSlice(AdaptiveAssetPrefetch.Mode.MENU, deadline)));
            // Derived cache maintenance in bounded slices.
            offer(new Task(120, Controller::runExitMaintenanceSlice));
        }

        /**
         * The local deadline is the remaining time scaled by the WORLD_EXIT scale clamped to
         * 0.65–1.25, never past the given deadline. Example: 400,000 ns remaining with scale 0.5
         * gives 260,000 ns. A task that did not execute, or that completed, reports done, and a
         * partial run stays queued.
         */
        private static boolean runExitMaintenanceSlice(long deadlineNs) {
            long now = System.nanoTime();
            if (deadlineNs <= now) {
                return false;
            }
            double scale = AdaptiveLoadingIntelligence.scale(
                    GeneratedLoadingArtifacts.Scope.WORLD_EXIT);
            long local = now + Math.max(1L, Math.round((deadlineNs - now)
                    * Math.max(0.65, Math.min(1.25, scale))));
            long boundedDeadline = Math.min(deadlineNs, local);
            AdaptiveSelfLagGovernor.SliceResult result = AdaptiveSelfLagGovernor.runSlice(
                    AdaptiveSelfLagGovernor.Work.DERIVED_CACHE_MAINTENANCE,
                    boundedDeadline, DerivedCacheBudget::maintainSlice);
            return !result.executed() || result.complete();
        }

        private static void enqueueJoinWarm() {
            enqueueJoinWarm(AdaptiveWorldPrefetch.Mode.WORLD_ENTRY);
        }

        /**
         * A null mode means world entry. Asset prefetch follows with the dimension mode only when
         * the world mode is a dimension transition. Both plans are reset before their tasks,
         * allowing 950 and 900 steps.
         */
        private static void enqueueJoinWarm(AdaptiveWorldPrefetch.Mode worldMode) {
            AdaptiveWorldPrefetch.Mode resolvedWorld = worldMode == null
                    ? AdaptiveWorldPrefetch.Mode.WORLD_ENTRY : worldMode;
            AdaptiveAssetPrefetch.Mode assetMode = resolvedWorld
                    == AdaptiveWorldPrefetch.Mode.DIMENSION_TRANSITION
                    ? AdaptiveAssetPrefetch.Mode.DIMENSION_TRANSITION
                    : AdaptiveAssetPrefetch.Mode.WORLD_ENTRY;
            AdaptiveWorldPrefetch.resetPlan(resolvedWorld);
            offer(new Task(950, deadline -> AdaptiveWorldPrefetch.warmSlice(resolvedWorld, deadline)));
            AdaptiveAssetPrefetch.resetPlan(assetMode);
            offer(new Task(900, deadline -> AdaptiveAssetPrefetch.warmSlice(assetMode, deadline)));
        }

        /**
         * Runs queued tasks until the adjusted budget runs out or 64 steps have run. A task that
         * is not done goes to the back of the queue, so several tasks take turns. A task that
         * throws is treated as done and dropped. Telemetry is recorded only when at least one step
         * ran.
         */
        private static void runBudgeted(long budgetNs) {
            long sliceStart = System.nanoTime();
            long cpuStart = PhaseLoadTelemetry.currentProcessCpuNs();
            long heapStart = PhaseLoadTelemetry.currentHeapBytes();
            long heapPeak = heapStart;
            long gcStart = PhaseLoadTelemetry.currentGcCollections();
            // The governor may shrink or grow the budget from the responsiveness it measures. A
            // floor of 1 ns keeps the deadline ahead of the slice start.
            long adjustedBudgetNs = Math.max(1L,
                    AdaptiveSelfLagGovernor.responsivenessAdjustedBudgetNanos(budgetNs));
            long deadline = sliceStart + adjustedBudgetNs;
            int steps = 0;
            while (System.nanoTime() < deadline && steps < 64) {
                Task t = poll();
                if (t == null) break;
                boolean done;
                try {
                    // Every task in the slice gets the same slice-wide deadline, so a long step
                    // leaves less time for the tasks after it.
                    done = t.step(deadline);
                } catch (Throwable ignored) {
                    done = true;
                }
                if (!done) offer(t);
                ++steps;
                heapPeak = Math.max(heapPeak, PhaseLoadTelemetry.currentHeapBytes());
            }
            if (steps > 0) {
                long ownedCost = Math.max(0L, System.nanoTime() - sliceStart);
                ClientResponsivenessTelemetry.ownedSlice(responsivenessScope(),
                        "budgeted-" + responsivenessContext(), ownedCost, adjustedBudgetNs, true);
                PhaseLoadTelemetry telemetry = phaseTelemetry;
                PhaseLoadTelemetry.Phase telemetryPhase = activeBudgetTelemetryPhase;
                if (telemetry != null && telemetryPhase != null) {
                    telemetry.recordWorkSlice(telemetryPhase, sliceStart, cpuStart, 0L, steps,
                            heapStart, heapPeak, gcStart, PhaseLoadTelemetry.currentGcCollections());
                }
            }
        }

        private static Task poll() {
            synchronized (LOCK) {
                return Q.pollFirst();
            }
        }

        /**
         * Null tasks are ignored. When 1024 tasks are queued, the newest queued task is removed
         * before the new one is appended, so the oldest tasks keep their turn.
         */
        private static void offer(Task t) {
            if (t == null) return;
            synchronized (LOCK) {
                if (Q.size() >= 1024) Q.pollLast();
                Q.offerLast(t);
            }
        }

        /**
         * Checks run in priority order: the resource overlay and pack or shader screens first,
         * then dimension and exit flags, then the connect, receiving and level-loading screens
         * judged against session state, and finally the active budget phase. DISCOVERY is the
         * default.
         */
        private static GeneratedLoadingArtifacts.Scope responsivenessScope() {
            String overlay = currentOverlayClassName();
            String screen = currentScreenClassName();
            if (overlay.contains("LoadingOverlay")) {
                return GeneratedLoadingArtifacts.Scope.RESOURCES;
            }
            String screenLow = screen.toLowerCase(Locale.ROOT);
            if ("net.minecraft.client.gui.screens.packs.PackSelectionScreen".equals(screen)
                    || screenLow.contains("shader") || screenLow.contains("resourcepack")) {
                return GeneratedLoadingArtifacts.Scope.RESOURCES;
            }
            if (dimensionTransitionPending || dimensionResponsivenessActive) {
                return GeneratedLoadingArtifacts.Scope.DIMENSION;
            }
            if (clientWorldExitPending) {
                return GeneratedLoadingArtifacts.Scope.WORLD_EXIT;
            }
            if (screen.endsWith("ConnectScreen")) {
                return GeneratedLoadingArtifacts.Scope.SERVER_JOIN;
            }
            if (screen.endsWith("ReceivingLevelScreen")) {
                if (remoteWorldIntent) {
                    return GeneratedLoadingArtifacts.Scope.SERVER_JOIN;
                }
                // A receiving screen inside a session, with no remote intent and no world entry
                // being timed, is read as a dimension change.
                if ((localWorldSession || remoteWorldSession) && !worldEntryTelemetryActive()) {
                    return GeneratedLoadingArtifacts.Scope.DIMENSION;
                }
                return localWorldSession || localWorldEntryHintPending
                        ? GeneratedLoadingArtifacts.Scope.WORLD_ENTRY
                        : GeneratedLoadingArtifacts.Scope.DISCOVERY;
            }
            if (screen.endsWith("LevelLoadingScreen")) {
                // A level-loading screen counts as fresh entry only with no pending dimension
                // change and either no session or world entry being timed. Remote intent then
                // selects SERVER_JOIN.
                if (!dimensionTransitionPending
                        && (!(localWorldSession || remoteWorldSession) || worldEntryTelemetryActive())) {
                    return remoteWorldIntent
                            ? GeneratedLoadingArtifacts.Scope.SERVER_JOIN
                            : GeneratedLoadingArtifacts.Scope.WORLD_ENTRY;
                }
                return GeneratedLoadingArtifacts.Scope.DIMENSION;
            }
            PhaseLoadTelemetry.Phase phase = activeBudgetTelemetryPhase;
            if (phase != null) switch (phase) {
                case RESOURCE_RELOAD_BACKGROUND_WARM:
                    return GeneratedLoadingArtifacts.Scope.RESOURCES;
                case WORLD_ENTRY:
                case WORLD_OR_SERVER_ENTRY:
                    return GeneratedLoadingArtifacts.Scope.WORLD_ENTRY;
                case SERVER_JOIN:
                case JOIN_BACKGROUND_WARM:
                    return GeneratedLoadingArtifacts.Scope.SERVER_JOIN;
                default:
                    return GeneratedLoadingArtifacts.Scope.DISCOVERY;
            }
            return GeneratedLoadingArtifacts.Scope.DISCOVERY;
        }

        /**
         * Opens or ends the responsiveness blocking window for the screen just opened. Dirt and
         * progress screens are classified from intent, exit and session flags. Level-loading and
         * receiving screens may also mark a pending dimension transition, and stable selection or
         * pause screens end the window.
         */
        private static void updateResponsivenessWatchdogForScreen(String className, String previousScreen) {
            String cn = className == null ? "" : className;
            String prev = previousScreen == null ? "" : previousScreen;
            boolean fromPause = prev.endsWith("PauseScreen");
            boolean localEntry = localWorldIntent || localWorldEntryHintPending;
            boolean establishedSession = localWorldSession || remoteWorldSession;
            // A dirt screen reached from the pause screen inside a session is taken as leaving the
            // world. It sets the exit intent, so the unload that follows is classified as an exit.
            if ("net.minecraft.client.gui.screens.GenericDirtMessageScreen".equals(cn)) {
                if (remoteWorldIntent) {
                    ClientResponsivenessTelemetry.blockingWindow(
                            GeneratedLoadingArtifacts.Scope.SERVER_JOIN,
                            "server-join-preprogress", "screen-generic-dirt");
                } else if (clientWorldExitPending || clientWorldExitIntent
                        || (establishedSession && fromPause)) {
                    clientWorldExitIntent = true;
                    dimensionTransitionPending = false;
                    ClientResponsivenessTelemetry.blockingWindow(
                            GeneratedLoadingArtifacts.Scope.WORLD_EXIT,
                            "world-exit-preprogress", "screen-generic-dirt-from-world");
                } else if (localEntry || prev.endsWith("SelectWorldScreen")) {
                    ClientResponsivenessTelemetry.blockingWindow(
                            GeneratedLoadingArtifacts.Scope.WORLD_ENTRY,
                            "world-entry-preprogress", "screen-generic-dirt-from-selection");
                } else {
                    ClientResponsivenessTelemetry.blockingWindow(
                            GeneratedLoadingArtifacts.Scope.DISCOVERY,
                            "unclassified-generic-dirt", "screen-generic-dirt-ambiguous");
                }
                return;
            }
            if ("net.minecraft.client.gui.screens.ProgressScreen".equals(cn)) {
                if (dimensionTransitionPending) {
                    ClientResponsivenessTelemetry.blockingWindow(
                            GeneratedLoadingArtifacts.Scope.DIMENSION,
                            "dimension-transition-progress", "screen-progress-dimension");
                } else if (clientWorldExitPending || clientWorldExitIntent) {
                    ClientResponsivenessTelemetry.blockingWindow(
                            GeneratedLoadingArtifacts.Scope.WORLD_EXIT,
                            "world-exit-progress", "screen-progress-exit");
                } else if (remoteWorldIntent) {
                    ClientResponsivenessTelemetry.blockingWindow(
                            GeneratedLoadingArtifacts.Scope.SERVER_JOIN,
                            "server-join-progress", "screen-progress-remote");
                } else if (localEntry || worldEntryTelemetryActive()) {
                    ClientResponsivenessTelemetry.blockingWindow(
                            GeneratedLoadingArtifacts.Scope.WORLD_ENTRY,
                            "world-entry-progress", "screen-progress-local");
                } else {
                    ClientResponsivenessTelemetry.blockingWindow(
                            GeneratedLoadingArtifacts.Scope.DISCOVERY,
                            "generic-progress-loading", "screen-progress-unclassified");
                }
                return;
            }
            // When the screen is judged a dimension change, both dimension flags are set here.
            // onWorldUnload and onWorldLoad then see the transition as pending.
            if ("net.minecraft.client.gui.screens.LevelLoadingScreen".equals(cn)) {
                boolean dimension = dimensionTransitionPending
                        || (establishedSession && !localEntry && !remoteWorldIntent && !worldEntryTelemetryActive());
                GeneratedLoadingArtifacts.Scope scope = dimension
                        ? GeneratedLoadingArtifacts.Scope.DIMENSION
                        : remoteWorldIntent
                        ? GeneratedLoadingArtifacts.Scope.SERVER_JOIN
                        : GeneratedLoadingArtifacts.Scope.WORLD_ENTRY;
                if (dimension) {
                    dimensionTransitionPending = true;
                    dimensionResponsivenessActive = true;
                }
                ClientResponsivenessTelemetry.blockingWindow(scope,
                        dimension ? "dimension-transition-level-loading"
                                : remoteWorldIntent ? "server-join-level-loading"
                                : "world-entry-level-loading", "screen-level-loading");
                return;
            }
            if ("net.minecraft.client.gui.screens.ConnectScreen".equals(cn)) {
                ClientResponsivenessTelemetry.blockingWindow(
                        GeneratedLoadingArtifacts.Scope.SERVER_JOIN,
                        "server-join-network-loading", "screen-connect");
                return;
            }
            if ("net.minecraft.client.gui.screens.ReceivingLevelScreen".equals(cn)) {
                boolean dimension = dimensionTransitionPending
                        || (establishedSession && !localEntry && !remoteWorldIntent
                        && !worldEntryTelemetryActive());
                if (dimension) {
                    dimensionTransitionPending = true;
                    dimensionResponsivenessActive = true;
                    ClientResponsivenessTelemetry.blockingWindow(
                            GeneratedLoadingArtifacts.Scope.DIMENSION,
                            "dimension-transition-receiving-level",
                            "screen-receiving-level-dimension");
                } else if (remoteWorldIntent) {
                    ClientResponsivenessTelemetry.blockingWindow(
                            GeneratedLoadingArtifacts.Scope.SERVER_JOIN,
                            "server-join-network-loading",
                            "screen-receiving-level-remote");
                } else if (localWorldSession || localWorldEntryHintPending
                        || worldEntryTelemetryActive()) {
                    ClientResponsivenessTelemetry.blockingWindow(
                            GeneratedLoadingArtifacts.Scope.WORLD_ENTRY,
                            "world-entry-receiving-level",
                            "screen-receiving-level-local");
                } else {
                    ClientResponsivenessTelemetry.blockingWindow(
                            GeneratedLoadingArtifacts.Scope.DISCOVERY,
                            "generic-receiving-level",
                            "screen-receiving-level-unclassified");
                }
                return;
            }
            if ("net.minecraft.client.gui.screens.LoadingOverlay".equals(cn)) {
                ClientResponsivenessTelemetry.blockingWindow(
                        GeneratedLoadingArtifacts.Scope.RESOURCES,
                        "resource-reload-loading", "screen-loading-overlay");
                return;
            }
            // These screens mean no loading is in progress, so any open blocking window is ended
            // with the screen name as the reason.
            if ("net.minecraft.client.gui.screens.worldselection.SelectWorldScreen".equals(cn)
                    || "net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen".equals(cn)
                    || "net.minecraft.client.gui.screens.PauseScreen".equals(cn)) {
                ClientResponsivenessTelemetry.endBlockingWindow("stable-screen:" + cn);
                return;
            }
            // Unknown screens are classified by name heuristics.
            if (isGenericLoadingSurface(cn)) {
                GeneratedLoadingArtifacts.Scope scope = genericLoadingScope(cn);
                ClientResponsivenessTelemetry.blockingWindow(scope,
                        "loading-screen/" + loadingSurfaceId(cn), "generic-loading-screen");
            }
        }

        /**
         * Acts only when the overlay class changes between ticks. Clearing the overlay logs a
         * boundary with "none" but opens no window.
         */
        private static void updateResponsivenessWatchdogForOverlay(String overlayClassName) {
            String overlay = overlayClassName == null ? "" : overlayClassName;
            String previous = lastObservedOverlayClass == null ? "" : lastObservedOverlayClass;
            if (overlay.equals(previous)) return;
            lastObservedOverlayClass = overlay;
            ClientResponsivenessTelemetry.lifecycleBoundary("overlay-change:"
                    + (overlay.isBlank() ? "none" : loadingSurfaceId(overlay)));
            if (overlay.isBlank()) return;
            if ("net.minecraft.client.gui.screens.LoadingOverlay".equals(overlay)) {
                ClientResponsivenessTelemetry.blockingWindow(
                        GeneratedLoadingArtifacts.Scope.RESOURCES,
                        "resource-reload-overlay", "overlay-loading");
            } else if (isGenericLoadingSurface(overlay)) {
                ClientResponsivenessTelemetry.blockingWindow(
                        genericLoadingScope(overlay),
                        "loading-overlay/" + loadingSurfaceId(overlay),
                        "generic-loading-overlay");
            }
        }

        /**
         * Suffix match on the class name, so both vanilla loading screens and any class whose name
         * ends the same way qualify.
         */
        private static boolean isDimensionLoadingScreen(String className) {
            if (className == null || className.isBlank()) return false;
            return className.endsWith("ReceivingLevelScreen")
                    || className.endsWith("LevelLoadingScreen");
        }

        /**
         * Exclusion words are checked first on the lowercased full class name. Example: a class
         * containing "selection" returns false even if it also contains "loading". Because package
         * names are part of the string, a package segment such as "config" excludes every class in
         * it.
         */
        private static boolean isGenericLoadingSurface(String className) {
            if (className == null || className.isBlank()) return false;
            String low = className.toLowerCase(Locale.ROOT);
            if (low.contains("selection") || low.contains("settings")
                    || low.contains("options") || low.contains("config")
                    || low.contains("list")) {
                return false;
            }
            return low.contains("loading") || low.contains("progress")
                    || low.contains("reload") || low.contains("receiving")
                    || low.contains("connect") || low.contains("download")
                    || low.contains("prepar") || low.contains("stitch")
                    || low.contains("bake") || low.contains("compile")
                    || low.contains("bootstrap");
        }

        /**
         * Resource words win over server words, and the dimension flags are checked last. Example:
         * a lowercased name containing both "shader" and "compile" maps to RESOURCES, and one
         * containing only "download" maps to SERVER_JOIN.
         */
        private static GeneratedLoadingArtifacts.Scope genericLoadingScope(String className) {
            String low = className == null ? "" : className.toLowerCase(Locale.ROOT);
            if (low.contains("resource") || low.contains("shader")
                    || low.contains("texture") || low.contains("atlas")
                    || low.contains("stitch") || low.contains("reload")) {
                return GeneratedLoadingArtifacts.Scope.RESOURCES;
            }
            if (low.contains("connect") || low.contains("server")
                    || low.contains("download")) {
                return GeneratedLoadingArtifacts.Scope.SERVER_JOIN;
            }
            if (dimensionTransitionPending || dimensionResponsivenessActive) {
                return GeneratedLoadingArtifacts.Scope.DIMENSION;
            }
            return GeneratedLoadingArtifacts.Scope.DISCOVERY;
        }

        /**
         * Example: "a.b.My_LoadingScreen$1" becomes the simple name "My_LoadingScreen$1", then
         * "my-loadingscreen-1" after lowercasing and collapsing each run of other characters into
         * one dash. Leading and trailing dashes are trimmed, and an empty result becomes
         * "unknown".
         */
        private static String loadingSurfaceId(String className) {
            String raw = className == null ? "unknown" : className;
            int dot = raw.lastIndexOf('.');
            String simple = dot >= 0 ? raw.substring(dot + 1) : raw;
            String normalized = simple.toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9]+", "-");
            while (normalized.startsWith("-")) {
                normalized = normalized.substring(1);
            }
            while (normalized.endsWith("-")) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }
            return normalized.isBlank() ? "unknown" : normalized;
        }

        /**
         * Swallows telemetry failures, so the classifiers that call this treat an error as "no
         * world entry is being timed".
         */
        private static boolean worldEntryTelemetryActive() {
            PhaseLoadTelemetry telemetry = phaseTelemetry;
            try {
                return telemetry != null && telemetry.isWorldEntryActive();
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Follows the same precedence as responsivenessScope but returns a text label. With no
         * loading surface and no phase, it reports "startup" only when the instance exists,
         * f_91073_ is null and the main menu has not yet been handled.
         */
        private static String responsivenessContext() {
            String overlay = currentOverlayClassName();
            String screen = currentScreenClassName();
            if (overlay.contains("LoadingOverlay")) return "resource-reload";
            String screenLow = screen.toLowerCase(Locale.ROOT);
            if ("net.minecraft.client.gui.screens.packs.PackSelectionScreen".equals(screen)
                    || screenLow.contains("shader") || screenLow.contains("resourcepack")) {
                return "resource-shader-ui-standby";
            }
            if (dimensionTransitionPending || dimensionResponsivenessActive) {
                return "dimension-transition";
            }
            if (clientWorldExitPending) return "world-exit";
            if (screen.endsWith("ConnectScreen")) return "server-join";
            if (screen.endsWith("ReceivingLevelScreen")) {
                if (remoteWorldIntent) return "server-join";
                if ((localWorldSession || remoteWorldSession) && !worldEntryTelemetryActive()) {
                    return "dimension-transition";
                }
                return localWorldSession || localWorldEntryHintPending || worldEntryTelemetryActive()
                        ? "world-entry" : "loading-unknown";
            }
            if (screen.endsWith("LevelLoadingScreen")) {
                return (localWorldSession || remoteWorldSession) && !worldEntryTelemetryActive()
                        ? "dimension-transition"
                        : remoteWorldIntent ? "server-join" : "world-entry";
            }
            PhaseLoadTelemetry.Phase phase = activeBudgetTelemetryPhase;
            if (phase != null) {
                return phase.name().toLowerCase(Locale.ROOT);
            }
            try {
                Minecraft mc = Minecraft.m_91087_();
                return mc == null || mc.f_91073_ != null || mainMenuArrivalHandled ? "menu-idle" : "startup";
            } catch (Throwable ignored) {
                return "menu-idle";
            }
        }

        /**
         * The menu-idle context counts only while a background phase is active, so idle menu time
         * is not sent to the heartbeat as relevant.
         */
        private static boolean responsivenessRelevant() {
            String context = responsivenessContext();
            return !"menu-idle".equals(context) || phaseActive;
        }

        /**
         * True only on the client when f_91073_ is null and the current screen is the main menu,
         * world selection or the multiplayer list. Any failure counts as unsafe.
         */
        private static boolean surgicalProbeSafeWindow() {
            if (!IS_CLIENT) return false;
            try {
                Minecraft mc = Minecraft.m_91087_();
                if (mc == null || mc.f_91073_ != null) return false;
                Object screen = mc.f_91080_;
                if (screen == null) return false;
                if (isMainMenuScreen(screen)) return true;
                String cn = screen.getClass().getName();
                return "net.minecraft.client.gui.screens.worldselection.SelectWorldScreen".equals(cn)
                        || "net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen".equals(cn);
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Returns the empty string on a dedicated server, when there is no screen, or on any
         * failure. Callers can then use string methods on the result without null checks.
         */
        private static String currentScreenClassName() {
            if (!IS_CLIENT) return "";
            try {
                Minecraft mc = Minecraft.m_91087_();
                Object screen = mc == null ? null : mc.f_91080_;
                return screen == null ? "" : screen.getClass().getName();
            } catch (Throwable ignored) {
                return "";
            }
        }

        /**
         * Tries a public getOverlay method first. Failing that, it reads the first declared field
         * whose lowercased name contains "overlay" and can be read, and a null value in that field
         * gives the empty string.
         */
        private static String currentOverlayClassName() {
            if (!IS_CLIENT) return "";
            try {
                Minecraft mc = Minecraft.m_91087_();
                if (mc == null) return "";
                try {
                    Method m = mc.getClass().getMethod("getOverlay");
                    Object overlay = m.invoke(mc);
                    return overlay == null ? "" : overlay.getClass().getName();
                } catch (Throwable ignored) {
                }
                for (Field f : mc.getClass().getDeclaredFields()) {
                    String n = f.getName().toLowerCase(Locale.ROOT);
                    if (n.contains("overlay")) {
                        try {
                            f.setAccessible(true);
                            Object overlay = f.get(mc);
                            return overlay == null ? "" : overlay.getClass().getName();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            return "";
        }

        /**
         * Each flush has its own try, so one failure does not skip the rest. finalShutdown adds
         * the end-of-session steps, and the benchmark summary is finished before its metrics are
         * passed to finishClean. Summary diagnostic events are written last.
         */
        private static void flushOwnedState(boolean finalShutdown) {
            try {
                AdaptiveAssetPrefetch.flush();
            } catch (Throwable ignored) {
            }
            try {
                AdaptiveWorldPrefetch.flush();
            } catch (Throwable ignored) {
            }
            try {
                WorldRegionHotset.flush();
            } catch (Throwable ignored) {
            }
            try {
                AdaptiveIoBudget.flush();
            } catch (Throwable ignored) {
            }
            try {
                if (persistentJarIndex != null) persistentJarIndex.flush();
            } catch (Throwable ignored) {
            }
            if (finalShutdown) {
                try {
                    ReloadSessionTracker.onCleanShutdown();
                } catch (Throwable ignored) {
                }
                try {
                    AdaptiveIoBudget.logSummary();
                } catch (Throwable ignored) {
                }
                try {
                    SessionBenchmarkSummary.finish(adaptiveLearning == null
                            ? "BALANCED" : adaptiveLearning.decision().profile().name());
                } catch (Throwable ignored) {
                }
                try {
                    AdaptiveLoadingIntelligence.finishClean(
                            SessionBenchmarkSummary.metrics());
                } catch (Throwable ignored) {
                }
            }
            try {
                AdaptiveLoadingIntelligence.flush();
            } catch (Throwable ignored) {
            }
            try {
                DurableSemanticProbeLedger.flush();
            } catch (Throwable ignored) {
            }
            try {
                ClientResponsivenessTelemetry.flush();
            } catch (Throwable ignored) {
            }
            SessionDiagnostics diag = sessionDiagnostics;
            if (diag != null) {
                try {
                    AdaptiveWorldPrefetch.Stats ws = AdaptiveWorldPrefetch.stats();
                    diag.event("WORLD_PREFETCH",
                            "plans=" + ws.plans()
                                    + " filesWarmed=" + ws.filesWarmed()
                                    + " bytesWarmed=" + ws.bytesWarmed()
                                    + " regionHeaders=" + ws.regionHeadersWarmed()
                                    + " metadataBytes=" + ws.metadataBytes()
                                    + " regionBytes=" + ws.regionBytes()
                                    + " knownHints=" + ws.knownWorldHints()
                                    + " likelyHint=" + ws.likelyWorldHint()
                                    + " hintOnly=true");
                    ReloadSessionTracker.Stats rs = ReloadSessionTracker.stats();
                    diag.event("RELOAD_TRACKER",
                            "reloads=" + rs.reloads()
                                    + " completed=" + rs.completed()
                                    + " incomplete=" + rs.incomplete()
                                    + " knownPatterns=" + rs.knownPatterns());
                    WorldRegionHotset.Stats rhs = WorldRegionHotset.stats();
                    diag.event("REGION_HOTSET_SUMMARY",
                            "observations=" + rhs.observations()
                                    + " playerSamples=" + rhs.playerSamples()
                                    + " entries=" + rhs.entries()
                                    + " flushes=" + rhs.flushes());
                    ServerJoinPrefetch.Stats sjs = ServerJoinPrefetch.stats();
                    diag.event("SERVER_JOIN_SUMMARY",
                            "plans=" + sjs.plans()
                                    + " filesWarmed=" + sjs.filesWarmed()
                                    + " bytesWarmed=" + sjs.bytesWarmed()
                                    + " serverPackBytes=" + sjs.serverPackBytes());
                    diag.event("PHASE_AWARE_SUMMARY",
                            "emphasis=" + PhaseAwareLoadPlanner.emphasis()
                                    + " priorBlocker=" + PhaseAwareLoadPlanner.blocker());
                    diag.event("CLIENT_RESPONSIVENESS_SUMMARY", ClientResponsivenessTelemetry.summary());
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Anything that is not a Level, or any failure in the lookup, gives "unknown". Telemetry
         * keys always get a string.
         */
        private static String dimensionId(Object levelObject) {
            try {
                if (!(levelObject instanceof Level level)) return "unknown";
                return level.m_46472_().m_135782_().toString();
            } catch (Throwable ignored) {
                return "unknown";
            }
        }

        /**
         * Warms up to maxWorldsWarm save folders, newest folder modification time first. For each
         * it reads the small world files, then the newest .mca region files up to the per-world
         * count and the region-header cap each. It always returns true.
         */
        private static boolean warmRecentSavesHeaders(long deadlineNs) {
            Path saves = gameDir.resolve("saves");
            if (!Files.isDirectory(saves)) return true;

            ArrayList<Path> worlds = new ArrayList<>(16);
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(saves)) {
                for (Path p : ds) {
                    if (System.nanoTime() >= deadlineNs) break;
                    if (p == null || !Files.isDirectory(p)) continue;
                    worlds.add(p);
                }
            } catch (Throwable ignored) {
            }

            if (worlds.isEmpty()) return true;

            // If reading a modification time fails, the comparator reports the pair as equal
            // instead of throwing.
            worlds.sort((first, second) -> {
                try {
                    long ta = Files.getLastModifiedTime(first).toMillis();
                    long tb = Files.getLastModifiedTime(second).toMillis();
                    return Long.compare(tb, ta);
                } catch (Throwable ignored) {
                    return 0;
                }
            });

            int maxW = clampInt(maxWorldsWarm, 1, 6);
            int doneW = 0;

            for (Path w : worlds) {
                if (doneW >= maxW) break;
                if (System.nanoTime() >= deadlineNs) break;

                warmSmallFile(w.resolve("level.dat"), maxWarmBytesSmall, deadlineNs);
                warmSmallFile(w.resolve("level.dat_old"), maxWarmBytesSmall, deadlineNs);
                warmSmallFile(w.resolve("session.lock"), 8192, deadlineNs);

                Path region = w.resolve("region");
                if (Files.isDirectory(region) && maxRegionFilesWarmPerWorld > 0) {
                    ArrayList<Path> mcas = new ArrayList<>(64);
                    try (DirectoryStream<Path> rs = Files.newDirectoryStream(region)) {
                        for (Path mca : rs) {
                            if (System.nanoTime() >= deadlineNs) break;
                            if (mca == null || !Files.isRegularFile(mca)) continue;
                            String n = mca.getFileName() != null ? mca.getFileName().toString().toLowerCase(Locale.ROOT) : "";
                            if (!n.endsWith(".mca")) continue;
                            mcas.add(mca);
                        }
                    } catch (Throwable ignored) {
                    }

                    // Negating the millisecond timestamp sorts newest first. An unreadable time
                    // counts as 0 and sorts among the oldest.
                    mcas.sort(Comparator.comparingLong(mcaFile -> {
                        try {
                            return -Files.getLastModifiedTime(mcaFile).toMillis();
                        } catch (Throwable ignored) {
                            return 0L;
                        }
                    }));

                    int r = 0;
                    for (Path mca : mcas) {
                        if (r >= maxRegionFilesWarmPerWorld) break;
                        if (System.nanoTime() >= deadlineNs) break;
                        warmSmallFile(mca, maxWarmBytesRegionHeader, deadlineNs);
                        r++;
                    }
                }
                doneW++;
            }
            return true;
        }

        /**
         * Reads and discards up to the clamped cap of 4 KiB to 2 MiB, through a fresh direct
         * buffer of at most 256 KiB. Example: a 192 KiB cap uses one 192 KiB buffer and needs one
         * read for a large file. It always returns true, so a task that wraps it finishes after
         * one run.
         */
        private static boolean warmSmallFile(Path file, int maxBytes, long deadlineNs) {
            if (file == null) return true;
            if (System.nanoTime() >= deadlineNs) return true;
            if (!Files.isRegularFile(file)) return true;

            int cap = clampInt(maxBytes, 4096, 2097152);
            ByteBuffer buf = ByteBuffer.allocateDirect(Math.min(262144, cap));

            try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
                int read = 0;
                while (read < cap && System.nanoTime() < deadlineNs) {
                    buf.clear();
                    int want = Math.min(buf.capacity(), cap - read);
                    buf.limit(want);
                    int rr = ch.read(buf);
                    if (rr <= 0) break;
                    read += rr;
                }
            } catch (Throwable ignored) {
            }
            return true;
        }

        /**
         * Lists regular files ending in ".jar", ignoring case, and records their size and
         * modification time. The scan stops at the deadline with whatever was found, and an
         * unreadable entry is skipped. The result is largest first.
         */
        private static List<JarMeta> collectJars(Path modsDir, long deadline) {
            ArrayList<JarMeta> out = new ArrayList<>(256);
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(modsDir)) {
                for (Path p : ds) {
                    if (System.nanoTime() >= deadline) break;
                    try {
                        if (p == null || !Files.isRegularFile(p)) continue;
                        String n = p.getFileName() != null ? p.getFileName().toString() : "";
                        if (!n.toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
                        long size = Files.size(p);
                        long mtime = Files.getLastModifiedTime(p).toMillis();
                        out.add(new JarMeta(p, size, mtime));
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
            out.sort(Comparator.comparingLong(j -> -j.size));
            return out;
        }

        /**
         * Copies and re-sorts by descending size, then drops everything past the clamped count.
         * Example: 100 jars with keep 72 give the 72 largest, and keep 3 is raised to 8.
         */
        private static List<JarMeta> planJars(List<JarMeta> jars, int keep) {
            int k = clampInt(keep, 8, 256);
            ArrayList<JarMeta> list = new ArrayList<>(jars);
            list.sort(Comparator.comparingLong(j -> -j.size));
            if (list.size() > k) list.subList(k, list.size()).clear();
            return list;
        }

        /**
         * Clamps the start to at least 0, returns 0 when it lies past the end of the file, and
         * limits the length to the bytes left in the file before delegating the read.
         */
        private static long warmIndexedRange(Path jar, long fileSize, long start,
                                             long bytesToRead, ByteBuffer buf,
                                             long deadline, long remainCap) {
            if (jar == null || fileSize <= 0L || bytesToRead <= 0L
                    || remainCap <= 0L || System.nanoTime() >= deadline) {
                return 0L;
            }
            long safeStart = Math.max(0L, start);
            if (safeStart >= fileSize) {
                return 0L;
            }
            long safeBytes = Math.min(bytesToRead, fileSize - safeStart);
            if (safeBytes <= 0L) {
                return 0L;
            }
            return readWindowFile(jar, safeStart, (int) Math.min(Integer.MAX_VALUE, safeBytes),
                    buf, deadline, remainCap);
        }

        /**
         * Reads each range's stored bytes at its data offset, limited by the per-entry cap and the
         * bytes left in the budget. Invalid ranges are skipped without using an entry slot, but
         * every attempted range counts toward maxEntries, even one that reads nothing.
         */
        private static long warmIndexedHotRanges(Path jar, long fileSize,
                                                 List<PersistentJarIndex.HotRange> ranges,
                                                 int maxEntries, int maxBytesPerEntry,
                                                 ByteBuffer buf, long deadline,
                                                 long remainCap) {
            if (jar == null || ranges == null || ranges.isEmpty()
                    || maxEntries <= 0 || maxBytesPerEntry <= 0
                    || fileSize <= 0L || remainCap <= 0L
                    || System.nanoTime() >= deadline) {
                return 0L;
            }
            long total = 0L;
            int used = 0;
            for (PersistentJarIndex.HotRange range : ranges) {
                if (used >= maxEntries || remainCap <= 0L
                        || System.nanoTime() >= deadline) {
                    break;
                }
                if (range == null || range.dataOffset() < 0L
                        || range.compressedSize() <= 0L) {
                    continue;
                }
                long bytes = Math.min(range.compressedSize(), maxBytesPerEntry);
                bytes = Math.min(bytes, remainCap);
                long read = warmIndexedRange(jar, fileSize, range.dataOffset(), bytes,
                        buf, deadline, remainCap);
                if (read > 0L) {
                    total += read;
                    remainCap -= read;
                }
                used++;
            }
            return total;
        }

        private static long warmCentralDirectory(Path jar, long fileSize, int eocdScanMax, int cdWarmMax,
                                                 ByteBuffer buf, long deadline, long remainCap) {
            if (jar == null || fileSize <= 0L) return 0L;
            if (System.nanoTime() >= deadline) return 0L;
            if (remainCap <= 0L) return 0L;

            // Reads only the tail of the file, where the end record lives. The window is at least
            // 1 KiB, at most eocdScanMax and the buffer capacity, and never larger than the file.
            // Example: a 10,000,000-byte jar with eocdScanMax 98,304 is read from offset 9,901,696.
            long maxRead = Math.min(Math.min(fileSize, buf.capacity()), Math.max(1024L, eocdScanMax));
            long pos = Math.max(0L, fileSize - maxRead);
            long bytes = 0L;

            try (FileChannel ch = FileChannel.open(jar, StandardOpenOption.READ)) {
                ch.position(pos);
                // The first read is also capped by the remaining budget, so a small remaining cap
                // can leave the end record outside the bytes searched.
                int want = (int) Math.min(Math.min(buf.capacity(), maxRead), remainCap);
                buf.clear();
                buf.limit(want);
                int rr = ch.read(buf);
                if (rr <= 0) return 0L;

                bytes += rr;
                remainCap -= rr;
                if (remainCap <= 0L) return bytes;

                // Searches only the bytes actually read. If the end record is not found, the tail
                // bytes still count toward the total.
                int eocdOff = findEocd(buf, rr);
                if (eocdOff < 0) return bytes;

                // In the ZIP end record, the central directory's size is at offset 12 and its
                // start offset at offset 16, both little-endian. The values are read as signed
                // ints, so a negative size or offset stops the warm.
                int cdSize = readLEInt(buf, eocdOff + 12);
                int cdOff = readLEInt(buf, eocdOff + 16);
                if (cdSize <= 0 || cdOff < 0) return bytes;

                int toWarm = Math.min(cdSize, cdWarmMax);
                if (toWarm <= 0) return bytes;
                if (System.nanoTime() >= deadline) return bytes;
                if (remainCap <= 0L) return bytes;

                // The second read uses its own buffer of at least 4 KiB and at most 256 KiB, sized
                // to the bytes still to read.
                int chunk = Math.min(toWarm, (int) Math.min(256 * 1024L, remainCap));
                ByteBuffer tmp = ByteBuffer.allocateDirect(Math.max(4096, chunk));
                bytes += readWindowFile(jar, cdOff, toWarm, tmp, deadline, remainCap);
            } catch (Throwable ignored) {
            }
            return bytes;
        }

        /**
         * Works in two passes. The first collects up to maxEntries matching entries in archive
         * order, and the second reads each entry's uncompressed bytes up to the per-entry and
         * remaining caps. Entries reporting size 0, or -1 for unknown, are skipped, and a failure
         * on one entry does not stop the others.
         */
        private static long warmHotEntries(Path jar, List<String> exact, List<String> contains,
                                           int maxEntries, int maxBytes, long deadline, long remainCap) {
            if (jar == null) return 0L;
            if (maxEntries <= 0 || maxBytes <= 0) return 0L;
            if (System.nanoTime() >= deadline) return 0L;
            if (remainCap <= 0L) return 0L;

            long bytes = 0L;

            try (ZipFile zf = new ZipFile(jar.toFile())) {
                Enumeration<? extends ZipEntry> en = zf.entries();
                ArrayList<ZipEntry> picked = new ArrayList<>(maxEntries);
                while (en.hasMoreElements() && picked.size() < maxEntries
                        && System.nanoTime() < deadline && remainCap > 0L) {
                    ZipEntry ze = en.nextElement();
                    if (ze == null || ze.isDirectory()) continue;
                    String n = ze.getName();
                    if (n == null) continue;
                    if (!matchEntry(n, exact, contains)) continue;
                    picked.add(ze);
                }
                for (ZipEntry ze : picked) {
                    if (System.nanoTime() >= deadline) break;
                    if (remainCap <= 0L) break;
                    long sz = ze.getSize();
                    if (sz <= 0L) continue;
                    int to = (int) Math.min(Math.min(sz, maxBytes), remainCap);
                    if (to <= 0) continue;
                    try (InputStream in = new BufferedInputStream(zf.getInputStream(ze), 16 * 1024)) {
                        byte[] b = new byte[Math.min(65536, to)];
                        int read = 0;
                        while (read < to && System.nanoTime() < deadline && remainCap > 0L) {
                            int want = Math.min(b.length, to - read);
                            int rr = in.read(b, 0, want);
                            if (rr <= 0) break;
                            read += rr;
                            bytes += rr;
                            remainCap -= rr;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }

            return bytes;
        }

        /**
         * Exact names are compared case-sensitively, substrings against the lowercased name.
         * Example: "assets/x/X.Mixins.json" lowercases to contain "mixin", so it matches.
         */
        private static boolean matchEntry(String name, List<String> exact, List<String> contains) {
            for (String e : exact) {
                if (name.equals(e)) return true;
            }
            String low = name.toLowerCase(Locale.ROOT);
            for (String c : contains) {
                if (low.contains(c)) return true;
            }
            return false;
        }

        /**
         * Reads from the clamped start for the smallest of the requested length, the bytes left in
         * the file and the remaining cap, until the deadline. The count is kept outside the try,
         * so bytes read before a failure are still returned.
         */
        private static long readWindowFile(Path file, long start, int bytesToRead, ByteBuffer buf,
                                           long deadline, long remainCap) {
            if (file == null || bytesToRead <= 0) return 0L;
            if (System.nanoTime() >= deadline) return 0L;
            if (remainCap <= 0L) return 0L;

            long bytes = 0L;
            try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
                long size = ch.size();
                long st = Math.max(0L, start);
                if (st >= size) return 0L;
                ch.position(st);

                int toRead = (int) Math.min(bytesToRead, Math.min(size - st, remainCap));
                int read = 0;
                while (read < toRead && System.nanoTime() < deadline && remainCap > 0L) {
                    buf.clear();
                    int want = Math.min(buf.capacity(), toRead - read);
                    buf.limit(want);
                    int rr = ch.read(buf);
                    if (rr <= 0) break;
                    read += rr;
                    bytes += rr;
                    remainCap -= rr;
                }
            } catch (Throwable ignored) {
            }
            return bytes;
        }

        /**
         * Scans backward from 22 bytes before the limit, the minimum size of a ZIP end record, so
         * the match nearest the end of the file wins. A limit under 22 gives -1 without reading.
         * Absolute reads leave the buffer position unchanged.
         */
        private static int findEocd(ByteBuffer buf, int limit) {
            int sig = 0x06054b50;
            for (int i = limit - 22; i >= 0; i--) {
                if (readLEInt(buf, i) == sig) return i;
            }
            return -1;
        }

        /**
         * Combines four bytes little-endian. Example: bytes 01 02 00 00 give 513. An offset that
         * would pass the buffer limit returns 0 rather than throwing.
         */
        private static int readLEInt(ByteBuffer buf, int off) {
            if (off < 0 || off + 4 > buf.limit()) return 0;
            return (buf.get(off) & 0xFF)
                    | ((buf.get(off + 1) & 0xFF) << 8)
                    | ((buf.get(off + 2) & 0xFF) << 16)
                    | ((buf.get(off + 3) & 0xFF) << 24);
        }

        /**
         * A missing, unreadable or malformed file leaves the properties empty or partly loaded,
         * and loadConfig then uses defaults for absent keys.
         */
        private static void loadProps(Path file, Properties props) {
            if (file == null || props == null) return;
            try {
                if (!Files.isRegularFile(file)) return;
                try (InputStream in = Files.newInputStream(file, StandardOpenOption.READ)) {
                    props.load(in);
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Trims before parsing. Example: " 700 " gives 700, while "7e2" or "" gives the default.
         */
        private static long parseLong(String s, long def) {
            if (s == null) return def;
            try {
                return Long.parseLong(s.trim());
            } catch (Throwable ignored) {
                return def;
            }
        }

        private static int clampInt(int v, int lo, int hi) {
            if (v < lo) return lo;
            if (v > hi) return hi;
            return v;
        }

        private static long clampLong(long v, long lo, long hi) {
            if (v < lo) return lo;
            if (v > hi) return hi;
            return v;
        }

        /**
         * Returns true when the work is finished. False asks runBudgeted to queue it again for a
         * later step.
         */
        private interface Step {
            boolean run(long deadlineNs);
        }

        /**
         * left is the most runs a task may still get. The constructor clamps it to between 1 and
         * 1,000,000, so even a step that never reports done leaves the queue eventually.
         */
        private static final class Task {
            int left;
            final Step step;

            Task(int left, Step step) {
                this.left = clampInt(left, 1, 1_000_000);
                this.step = step;
            }

            /**
             * Decrements before running, and reports done when the step finishes or the count
             * reaches zero. Example: left = 2 runs the step at most twice. The first call leaves 1
             * and returns the step's result, and the second leaves 0 and returns true.
             */
            boolean step(long dl) {
                if (step == null) return true;
                if (left-- <= 0) return true;
                return step.run(dl) || left <= 0;
            }
        }

        /**
         * Size drives the ordering in collectJars and planJars. The modification time is in
         * milliseconds, and together with size and path it keys the persistent index lookup.
         */
        private static final class JarMeta {
            final Path path;
            final long size;
            final long mtime;

            JarMeta(Path path, long size, long mtime) {
                this.path = path;
                this.size = size;
                this.mtime = mtime;
            }
        }
    }
}
