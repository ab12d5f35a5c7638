/*
 * Picks how many threads the scan executor gets and creates it, using a recovery marker file so
 * that a start after an unfinished parallel scan runs with one worker. configure, called directly
 * or lazily from create, reads the profile, safe mode and whether the marker is still present,
 * then computes configuredWorkers. create writes the marker before building a pool of more than
 * one thread. markScanPhaseSuccessful deletes the marker once the scan phase ends. Each step
 * rewrites a small state file, and all settings live in volatile statics shared by these calls.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Factory for scan worker executors, sized from the configured profile and available resources. */
public final class AdaptiveScanExecutor {
    private static final String SCHEMA = "renrelio-scan-parallelism-v1";
    /**
     * Set only after a successful create; from then on configure returns immediately, so settings
     * cannot change under a live executor.
     */
    private static final AtomicBoolean CREATED = new AtomicBoolean(false);
    /**
     * Counts successful creates only; the single-thread fallback in create does not increment it.
     */
    private static final AtomicLong EXECUTORS = new AtomicLong();
    private static volatile Path marker;
    private static volatile Path stateFile;
    private static volatile String profile = "BALANCED";
    private static volatile boolean safeMode;
    /**
     * True when the marker existed at configure time or the directory could not be created or
     * checked.
     */
    private static volatile boolean previousIncomplete;
    private static volatile int configuredWorkers = 1;
    private static volatile int actualWorkers = 1;
    private static volatile boolean parallelActivated;

    record Stats(int configuredWorkers, int actualWorkers, boolean previousIncomplete,
                 boolean parallelActivated, long executorsCreated, String profile) {}

    private AdaptiveScanExecutor() {}

    /**
     * Ignored once an executor has been created. Calling it earlier resets the flags and
     * recomputes the worker count.
     */
    static synchronized void configure(Path dataDir, String profileName, boolean safe) {
        if (CREATED.get()) {
            return;
        }
        profile = cleanProfile(profileName);
        safeMode = safe;
        previousIncomplete = false;
        parallelActivated = false;
        actualWorkers = 1;
        CREATED.set(false);
        // Without a data directory there is no marker or state file and only one worker. marker
        // stays null, so ensureBootstrapConfigured will try to configure again on the next create.
        if (dataDir == null) {
            marker = null;
            stateFile = null;
            configuredWorkers = 1;
            return;
        }
        Path dir = dataDir.resolve("scan-parallelism-v1");
        marker = dir.resolve("parallel-scan-inflight.marker");
        stateFile = dir.resolve("latest-selection.tsv");
        try {
            Files.createDirectories(dir);
            previousIncomplete = Files.isRegularFile(marker);
        } catch (Throwable ignored) {
            previousIncomplete = true;
        }
        configuredWorkers = chooseWorkers(profile, safeMode, previousIncomplete);
        writeState("CONFIGURED");
    }

    /**
     * A null factory falls back to the default thread factory.
     */
    public static ExecutorService create(ThreadFactory factory) {
        RenreLioMod.Controller.ASM_APPLIED_BACKGROUND_SCAN = true;
        ensureBootstrapConfigured();
        ThreadFactory effective = factory == null ? Executors.defaultThreadFactory() : factory;
        int workers = Math.max(1, configuredWorkers);
        try {
            // The marker is written before the pool exists, so a process that dies mid-scan leaves
            // it behind for the next start.
            if (workers > 1) {
                markParallelInflight(workers);
            }
            ExecutorService executor = workers <= 1
                    ? Executors.newSingleThreadExecutor(effective)
                    : Executors.newFixedThreadPool(workers, effective);
            actualWorkers = workers;
            parallelActivated = workers > 1;
            CREATED.set(true);
            EXECUTORS.incrementAndGet();
            writeState("EXECUTOR_CREATED");
            return executor;
        } catch (Throwable failure) {
            // Any failure while setting up parallel scanning falls back to a single worker.
            actualWorkers = 1;
            // Fallback leaves CREATED false and EXECUTORS unchanged, so configure can still be
            // applied afterwards.
            parallelActivated = false;
            clearMarkerQuietly();
            writeState("FALLBACK_SINGLE");
            return Executors.newSingleThreadExecutor(effective);
        }
    }

    /**
     * Double-checked: a lock-free test first, then the same test under the class lock. It
     * configures with the BALANCED profile and the bootstrap safe mode. If the bootstrap has no
     * data directory, the current worker count (initially 1) is kept.
     */
    private static void ensureBootstrapConfigured() {
        if (marker != null || CREATED.get()) {
            return;
        }
        synchronized (AdaptiveScanExecutor.class) {
            if (marker != null || CREATED.get()) {
                return;
            }
            Path dataDir = EarlyBootstrapSupport.dataDir();
            if (dataDir != null) {
                configure(dataDir,
                        "BALANCED",
                        EarlyBootstrapSupport.safeMode());
            }
        }
    }

    /**
     * Does nothing until an executor exists; clearing the marker tells the next start that the
     * scan finished.
     */
    static synchronized void markScanPhaseSuccessful() {
        if (!CREATED.get()) {
            return;
        }
        clearMarkerQuietly();
        writeState("SCAN_PHASE_COMPLETED");
    }

    /**
     * Reads each volatile field separately without the lock, so a snapshot taken during configure
     * or create may mix old and new values.
     */
    static Stats stats() {
        return new Stats(configuredWorkers, actualWorkers, previousIncomplete,
                parallelActivated, EXECUTORS.get(), profile);
    }

    /**
     * Safe mode or an unfinished previous run always gives 1. Otherwise the base count comes from
     * the profile and is scaled, rounded and clamped to 1..4. Example: AGGRESSIVE with 12 CPUs and
     * 6 GiB heap gives base 3; with scale 1.5, round(4.5) = 5 is clamped to 4. BALANCED with 8
     * CPUs and 4 GiB gives 2.
     */
    private static int chooseWorkers(String profile, boolean safe, boolean stabilize) {
        if (safe || stabilize) {
            return 1;
        }
        int cpus = Math.max(1, Runtime.getRuntime().availableProcessors());
        long maxMemory = Runtime.getRuntime().maxMemory();
        long gib = 1024L * 1024L * 1024L;
        int base = switch (profile) {
            case "CONSERVATIVE" -> 1;
            case "AGGRESSIVE" -> cpus >= 16 && maxMemory >= 8 * gib ? 4
                    : cpus >= 8 && maxMemory >= 5 * gib ? 3
                    : cpus >= 6 && maxMemory >= 3 * gib ? 2 : 1;
            default -> cpus >= 8 && maxMemory >= 4 * gib ? 2 : 1;
        };
        double scale = AdaptiveLoadingIntelligence.parallelismScale();
        return Math.max(1, Math.min(4, (int) Math.round(base * scale)));
    }

    /**
     * If the marker cannot be written, the worker count drops to 1 and the exception sends create
     * into its single-thread fallback.
     */
    private static void markParallelInflight(int workers) {
        Path p = marker;
        if (p == null) {
            return;
        }
        try {
            Files.createDirectories(p.getParent());
            String body = "#" + SCHEMA + "\nworkers\t" + workers
                    + "\nprofile\t" + profile + "\n";
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            Files.writeString(tmp, body, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            try {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable alternative) {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
            configuredWorkers = 1;
            throw new IllegalStateException("RenreLio scan safety marker unavailable");
        }
    }

    /**
     * Deletion errors are ignored; a leftover marker only makes the next start use one worker.
     */
    private static void clearMarkerQuietly() {
        Path p = marker;
        if (p == null) {
            return;
        }
        try {
            Files.deleteIfExists(p);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rewrites the whole state file with the current values on every status change, using a temp
     * file and move like the marker.
     */
    private static void writeState(String status) {
        Path p = stateFile;
        if (p == null) {
            return;
        }
        try {
            String body = "#" + SCHEMA + "\nstatus\t" + status
                    + "\nprofile\t" + profile
                    + "\nconfiguredWorkers\t" + configuredWorkers
                    + "\nactualWorkers\t" + actualWorkers
                    + "\npreviousIncomplete\t" + previousIncomplete
                    + "\nparallelActivated\t" + parallelActivated + "\n";
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            Files.writeString(tmp, body, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            try {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable alternative) {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Case-insensitive after trimming; null or unknown names map to BALANCED.
     */
    private static String cleanProfile(String value) {
        if (value == null) return "BALANCED";
        String v = value.trim().toUpperCase(Locale.ROOT);
        return switch (v) {
            case "CONSERVATIVE", "BALANCED", "AGGRESSIVE" -> v;
            default -> "BALANCED";
        };
    }
}
