/*
 * Chooses how many worker threads parallel mod loading may use, once per launch, and supplies an
 * executor of that size. configure sets the profile, safe mode and file paths, and reads the
 * recovery state stored on disk. choose works out the thread count, and parallelExecutor turns
 * that count into either Forge's own executor or a smaller ForkJoinPool. If the count was lowered,
 * a marker file is written and markSuccessful removes it later. A marker still present at the next
 * configure marks the earlier launch as unfinished, so the next launches keep Forge's thread
 * count.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.fml.ModWorkManager;
import net.minecraftforge.fml.loading.FMLConfig;

public final class AdaptiveModLoadingParallelism {
    /**
     * Written as the first column of every marker and state row; readRecoveryLaunches skips rows
     * whose first column differs.
     */
    private static final String SCHEMA = "renrelio-modloading-parallelism-v1";
    private static final int RECOVERY_SUCCESS_LAUNCHES = 3;
    /**
     * Set by the first choose call; from then on configure returns early and choose returns the
     * cached count.
     */
    private static final AtomicBoolean CHOSEN = new AtomicBoolean(false);

    /**
     * Both stay null without a data directory, which makes every file read and write do nothing.
     */
    private static volatile Path marker;
    private static volatile Path stateFile;
    private static volatile String profile = "BALANCED";
    private static volatile boolean safeMode;
    private static volatile boolean previousIncomplete;
    private static volatile boolean startupBoundaryConfirmed;
    /**
     * While above zero, choose keeps Forge's thread count; a successful unadjusted launch lowers
     * it by one.
     */
    private static volatile int recoveryLaunchesRemaining;
    private static volatile int forgeThreads = 1;
    private static volatile int selectedThreads = 1;
    private static volatile boolean adjusted;

    /**
     * Built on demand by parallelExecutor and reused for the rest of the launch, together with the
     * class loader taken from the thread that built it.
     */
    private static volatile Executor adaptiveExecutor;
    private static volatile ClassLoader adaptiveContextClassLoader;

    public record Stats(String profile,
                        int forgeThreads,
                        int selectedThreads,
                        boolean adjusted,
                        boolean previousIncomplete,
                        int recoveryLaunchesRemaining,
                        boolean startupBoundaryConfirmed) {
    }

    private AdaptiveModLoadingParallelism() {
    }

    /**
     * Does nothing once a count was chosen, so a late call cannot change it. It reads the stored
     * counter first and then checks for the marker; a stored 1 plus a leftover marker gives max(3,
     * 1) = 3 recovery launches.
     */
    static synchronized void configure(Path dataDir, String selectedProfile, boolean safe) {
        // The thread count is chosen once per launch; once chosen, the configuration is kept.
        if (CHOSEN.get()) {
            return;
        }

        // Upper-casing lets "aggressive" match the switch in choose; unknown names fall to its
        // default and keep Forge's count.
        profile = selectedProfile == null || selectedProfile.isBlank() ? "BALANCED" : selectedProfile.toUpperCase(Locale.ROOT);
        safeMode = safe;
        CHOSEN.set(false);
        adjusted = false;
        startupBoundaryConfirmed = false;
        recoveryLaunchesRemaining = 0;
        forgeThreads = 1;
        selectedThreads = 1;
        adaptiveExecutor = null;
        adaptiveContextClassLoader = null;
        if (dataDir == null) {
            marker = null;
            stateFile = null;
            previousIncomplete = false;
            return;
        }
        Path base = dataDir.resolve("modloading-parallelism-v1");
        marker = base.resolve("adjusted-modloading-inflight.marker");
        stateFile = base.resolve("state.tsv");
        recoveryLaunchesRemaining = readRecoveryLaunches();
        previousIncomplete = Files.isRegularFile(marker);
        if (previousIncomplete) {
            recoveryLaunchesRemaining = Math.max(RECOVERY_SUCCESS_LAUNCHES, recoveryLaunchesRemaining);
        }
    }

    /**
     * Only the first call computes. Example with 8 cores and Forge asking for 8: BALANCED gives
     * min(8, max(2, 27 / 4 = 6)) = 6 and CONSERVATIVE gives min(8, max(1, 9 / 2 = 4)) = 4. A
     * generated scale of 0.5 then turns 6 into round(3.0) = 3.
     */
    public static synchronized int choose(int originalForgeThreads) {
        RenreLioMod.Controller.ASM_APPLIED_MOD_LOADING_PARALLELISM = true;
        ensureBootstrapConfigured();
        int original = Math.max(1, originalForgeThreads);
        if (CHOSEN.getAndSet(true)) {
            return selectedThreads > 0 ? selectedThreads : original;
        }
        forgeThreads = original;

        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        int candidate = original;
        // Recovery covers both an unfinished previous launch and launches still owed from an
        // earlier one; in that case the candidate stays at Forge's count and no scale is applied.
        boolean recovery = previousIncomplete || recoveryLaunchesRemaining > 0;
        if (!safeMode && !recovery) {
            candidate = switch (profile) {
                case "CONSERVATIVE" -> Math.min(original, Math.max(1, (cores + 1) / 2));
                case "BALANCED" -> Math.min(original, Math.max(2, (cores * 3 + 3) / 4));
                case "AGGRESSIVE" -> original;
                default -> original;
            };
        }
        // Generated scaling applies only outside crash recovery.
        double generatedScale = AdaptiveLoadingIntelligence.parallelismScale();
        if (!recovery) {
            candidate = Math.max(1, (int) Math.round(candidate * generatedScale));
        }
        // No path, the scale included, can go above Forge's count or below 1.
        selectedThreads = Math.max(1, Math.min(original, candidate));
        adjusted = selectedThreads != original;
        // The marker is written before loading runs; if the launch dies before markSuccessful
        // deletes it, the next configure treats the launch as incomplete.
        if (adjusted) {
            writeMarker();
        }
        writeState();
        return selectedThreads;
    }

    /**
     * Falls back to the core count when Forge's MAX_THREADS setting cannot be read. When choose
     * did not lower the count, Forge's own executor is returned unchanged. Otherwise a
     * ForkJoinPool with the lower count is built on the first call and returned on every later
     * call.
     */
    public static synchronized Executor parallelExecutor() {
        RenreLioMod.Controller.ASM_APPLIED_MOD_LOADING_PARALLELISM = true;
        ensureBootstrapConfigured();
        int original = 1;
        try {
            original = FMLConfig.getIntConfigValue(FMLConfig.ConfigValue.MAX_THREADS);
        } catch (Throwable ignored) {
            original = Math.max(1, Runtime.getRuntime().availableProcessors());
        }
        int selected = choose(original);
        if (selected >= Math.max(1, original)) {
            return ModWorkManager.parallelExecutor();
        }
        if (adaptiveExecutor == null) {
            // Pool workers do not take the caller's context class loader by themselves, so it is
            // captured here and set on each new worker.
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            adaptiveContextClassLoader = context;
            adaptiveExecutor = new ForkJoinPool(
                    selected,
                    pool -> {
                        ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                        thread.setName("renrelio-modloading-worker-" + thread.getPoolIndex());
                        if (context != null) {
                            thread.setContextClassLoader(context);
                        }
                        return thread;
                    },
                    null,
                    false);
        }
        return adaptiveExecutor;
    }

    /**
     * Handles choose or parallelExecutor running before configure: it configures from the early
     * bootstrap data directory with the BALANCED profile. It is skipped once paths are set or a
     * count is chosen.
     */
    private static void ensureBootstrapConfigured() {
        if (marker != null || CHOSEN.get()) return;
        Path dataDir = EarlyBootstrapSupport.dataDir();
        if (dataDir != null) {
            configure(dataDir, "BALANCED", EarlyBootstrapSupport.safeMode());
        }
    }

    /**
     * Deleting the marker lets the next launch see a finished start. A recovery launch is spent
     * only when this launch ran unadjusted, which is always the case during recovery. Three
     * successful launches therefore take the counter from 3 to 0.
     */
    public static synchronized void markSuccessful() {
        if (!CHOSEN.get()) return;
        startupBoundaryConfirmed = true;
        try {
            if (marker != null) {
                Files.deleteIfExists(marker);
            }
        } catch (Throwable ignored) {
        }
        previousIncomplete = false;
        if (!adjusted && recoveryLaunchesRemaining > 0) {
            recoveryLaunchesRemaining -= 1;
        }
        writeState();
    }

    static boolean launchSelectionMade() {
        return CHOSEN.get();
    }

    static boolean startupBoundaryConfirmed() {
        return startupBoundaryConfirmed;
    }

    static Stats stats() {
        return new Stats(profile, forgeThreads, selectedThreads, adjusted, previousIncomplete, recoveryLaunchesRemaining, startupBoundaryConfirmed);
    }

    /**
     * Returns column 7 of the first row that carries the current schema, floored at 0; a missing
     * file, a short row or a bad number gives 0.
     */
    private static int readRecoveryLaunches() {
        try {
            if (stateFile == null || !Files.isRegularFile(stateFile)) return 0;
            for (String line : Files.readAllLines(stateFile, StandardCharsets.UTF_8)) {
                if (line == null || line.isBlank() || line.startsWith("#")) continue;
                String[] a = line.split("\t", -1);
                if (a.length >= 8 && SCHEMA.equals(a[0])) {
                    return Math.max(0, Integer.parseInt(a[7]));
                }
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * The next launch checks only that the marker exists; its content is informational, and write
     * errors are ignored so loading goes on.
     */
    private static void writeMarker() {
        try {
            if (marker == null) return;
            Files.createDirectories(marker.getParent());
            Files.writeString(marker,
                    SCHEMA + "\t" + System.currentTimeMillis() + "\t" + profile + "\t" + forgeThreads + "\t" + selectedThreads + "\n",
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Replaces the file with a header and one row; the column order must stay in step with
     * readRecoveryLaunches, which reads the counter from index 7.
     */
    private static void writeState() {
        try {
            if (stateFile == null) return;
            Files.createDirectories(stateFile.getParent());
            String row = "#" + SCHEMA + "\n"
                    + SCHEMA + "\t" + System.currentTimeMillis() + "\t" + profile + "\t"
                    + forgeThreads + "\t" + selectedThreads + "\t" + adjusted + "\t"
                    + previousIncomplete + "\t" + recoveryLaunchesRemaining + "\t"
                    + startupBoundaryConfirmed + "\n";
            Files.writeString(stateFile, row, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        } catch (Throwable ignored) {
        }
    }
}
