/*
 * Measures wall time, process CPU time, heap growth and garbage-collection counts across named
 * load phases, and appends them as tab-separated rows to a history file in the data directory.
 * Call markLaunchStart first to set the startup baseline. After that, start and end bracket a
 * phase in the active map, while recordWorkSlice and addWarmedBytes fold in work measured
 * elsewhere, and sample raises the heap peak of the startup baseline and of every open phase.
 * completeStartupAtMenu and completeWorldEntry turn their phases' aggregates into rows, and
 * flushBackgroundPhase writes one phase. Each row goes to the session diagnostics when present,
 * the benchmark summary and the critical-path graph, then to the file, which is trimmed to a row
 * limit. Instance methods lock the instance, and only the static entry flag is read without that
 * lock.
 */
package org.renrelio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances come only from open, which returns null instead of throwing, so callers must cope with
 * having no telemetry object.
 */
final class PhaseLoadTelemetry {
    private static final Logger LOGGER = LogManager.getLogger("RenreLio/Phases");
    private static final String SCHEMA = "renrelio-phase-v1";
    /**
     * The history keeps the newest 2048 data rows; header and blank lines do not count toward this
     * limit.
     */
    private static final int MAX_ROWS = 2048;

    enum Phase {
        STARTUP_TOTAL,
        EARLY_WARMUP,
        MAIN_TO_MOD_RUNTIME,
        MOD_RUNTIME_TO_MENU,
        MENU_BACKGROUND_WARM,
        RESOURCE_RELOAD_BACKGROUND_WARM,
        WORLD_ENTRY,
        SERVER_JOIN,
        WORLD_OR_SERVER_ENTRY,
        JOIN_BACKGROUND_WARM
    }

    private final Path historyFile;
    private final AdaptiveLoadLearning.Identity identity;
    private final AdaptiveLoadLearning.Profile profile;
    private final SessionDiagnostics diagnostics;
    // Whether an entry is open, for the shutdown check, which must not take the instance lock.
    private static volatile boolean entryInFlight;
    /**
     * Holds the phases between start and end; Active is immutable, so every change replaces the
     * map entry.
     */
    private final EnumMap<Phase, Active> active = new EnumMap<>(Phase.class);
    /**
     * Running totals per phase until a completion or flush method writes them and removes the
     * entry.
     */
    private final EnumMap<Phase, Aggregate> aggregates = new EnumMap<>(Phase.class);

    /**
     * Set once by completeStartupAtMenu; afterwards the startup heap peak stops moving and
     * MENU_BACKGROUND_WARM may be flushed on its own.
     */
    private boolean startupWritten;
    /**
     * -1 means markLaunchStart has not run; the CPU baseline also stays -1 when CPU time is
     * unavailable, which makes cpuDelta report -1.
     */
    private long startupStartNs = -1L;
    private long startupCpuStartNs = -1L;
    private long startupHeapStart;
    private long startupHeapPeak;
    private long startupGcStart;

    private PhaseLoadTelemetry(Path dataDir, AdaptiveLoadLearning.Identity identity, AdaptiveLoadLearning.Profile profile, SessionDiagnostics diagnostics) {
        this.historyFile = dataDir.resolve("phase-history-v1.tsv");
        this.identity = identity;
        this.profile = profile;
        this.diagnostics = diagnostics;
    }

    /**
     * Returns null when either argument is null or when creating the directory or reading identity
     * and profile fails. It compacts once, so a history left oversized from earlier runs is
     * trimmed before the first append.
     */
    static PhaseLoadTelemetry open(Path dataDir, AdaptiveLoadLearning learning, SessionDiagnostics diagnostics) {
        try {
            if (dataDir == null || learning == null) return null;
            Files.createDirectories(dataDir);
            PhaseLoadTelemetry telemetry = new PhaseLoadTelemetry(dataDir, learning.identity(), learning.decision().profile(), diagnostics);
            telemetry.compactIfNeeded();
            return telemetry;
        } catch (Throwable t) {
            LOGGER.warn("[RenreLio] Phase telemetry unavailable", t);
            return null;
        }
    }

    /**
     * Only the first call sets the baseline; repeated calls leave it unchanged.
     */
    synchronized void markLaunchStart() {
        if (startupStartNs >= 0L) return;
        startupStartNs = System.nanoTime();
        startupCpuStartNs = processCpuNs();
        startupHeapStart = usedHeap();
        startupHeapPeak = startupHeapStart;
        startupGcStart = gcCollections();
    }

    synchronized void sample() {
        long heap = usedHeap();
        // The startup peak is only raised between markLaunchStart and completeStartupAtMenu; for
        // example, samples of 300 then 450 MiB leave the peak at 450.
        if (startupStartNs >= 0L && !startupWritten) startupHeapPeak = Math.max(startupHeapPeak, heap);
        if (active.isEmpty()) return;
        for (Map.Entry<Phase, Active> entry : new ArrayList<>(active.entrySet())) {
            Active a = entry.getValue();
            if (heap > a.heapPeak) {
                // The copied entries are detached from the map, so the update must go through put.
                active.put(entry.getKey(), new Active(a.startNs, a.cpuStartNs, a.heapStart, heap, a.gcStart, a.warmedBytes, a.workSteps));
            }
        }
    }

    synchronized boolean isStartupComplete() {
        return startupWritten;
    }

    synchronized boolean isWorldEntryActive() {
        return active.containsKey(Phase.WORLD_ENTRY) || active.containsKey(Phase.SERVER_JOIN);
    }

    /**
     * Reads the volatile flag without locking; it is true from startEntry until
     * completeWorldEntry.
     */
    static boolean worldEntryInFlight() {
        return entryInFlight;
    }

    synchronized void startEntry(boolean remote) {
        // The loading screen and the client level load both report one entry, so the second call
        // is ignored while the entry is open.
        if (isWorldEntryActive()) return;
        // A remote entry is timed as SERVER_JOIN, a local one as WORLD_ENTRY.
        start(remote ? Phase.SERVER_JOIN : Phase.WORLD_ENTRY);
        entryInFlight = true;
    }

    /**
     * A second start of an open phase is ignored, so the earliest start time is kept; the heap
     * peak begins at the current reading.
     */
    synchronized void start(Phase phase) {
        if (phase == null || active.containsKey(phase)) return;
        long heap = usedHeap();
        active.put(phase, new Active(System.nanoTime(), processCpuNs(), heap, heap, gcCollections(), 0L, 0L));
    }

    /**
     * When the phase is not open, bytes go straight into its aggregate without adding a slice. The
     * flush methods write only aggregates with at least one slice, so such bytes appear only if an
     * end or recordWorkSlice lands for that phase before the flush.
     */
    synchronized void addWarmedBytes(Phase phase, long bytes) {
        if (phase == null || bytes <= 0L) return;
        Active a = active.get(phase);
        if (a == null) {
            Aggregate aggregate = aggregates.computeIfAbsent(phase, ignored -> new Aggregate());
            aggregate.warmedBytes += bytes;
            return;
        }
        // Adding bytes to an open phase also refreshes its heap peak.
        active.put(phase, new Active(a.startNs, a.cpuStartNs, a.heapStart, Math.max(a.heapPeak, usedHeap()), a.gcStart, a.warmedBytes + bytes, a.workSteps));
    }

    /**
     * Closing a phase adds to its aggregate: wall time, CPU time and GC counts sum across repeats,
     * and the heap delta keeps the largest. For example, runs of 40 ms and 60 ms give 100 ms over
     * 2 slices. Ending a phase that is not open does nothing.
     */
    synchronized void end(Phase phase) {
        if (phase == null) return;
        Active a = active.remove(phase);
        if (a == null) return;
        long endNs = System.nanoTime();
        long cpuEnd = processCpuNs();
        long heapPeak = Math.max(a.heapPeak, usedHeap());
        Aggregate out = aggregates.computeIfAbsent(phase, ignored -> new Aggregate());
        out.wallNs += Math.max(0L, endNs - a.startNs);
        // A missing CPU reading adds -1, and any negative total is written as -1 and logged as
        // n/a.
        out.cpuNs += cpuDelta(a.cpuStartNs, cpuEnd);
        out.heapPeakDeltaBytes = Math.max(out.heapPeakDeltaBytes, Math.max(0L, heapPeak - a.heapStart));
        out.gcCollections += Math.max(0L, gcCollections() - a.gcStart);
        out.warmedBytes += a.warmedBytes;
        out.workSteps += a.workSteps;
        out.slices++;
    }

    /**
     * Closes a slice whose start values the caller captured, usually through the current*
     * accessors below; only the end time, CPU time and heap are read here. A startNs of zero or
     * less means no start was captured, and the slice is dropped.
     */
    synchronized void recordWorkSlice(Phase phase, long startNs, long cpuStartNs, long warmedBytes,
                                      long workSteps, long heapStart, long heapPeak, long gcStart, long gcEnd) {
        if (phase == null || startNs <= 0L) return;
        long endNs = System.nanoTime();
        long cpuEnd = processCpuNs();
        Aggregate out = aggregates.computeIfAbsent(phase, ignored -> new Aggregate());
        out.wallNs += Math.max(0L, endNs - startNs);
        out.cpuNs += cpuDelta(cpuStartNs, cpuEnd);
        // The heap delta uses the larger of the caller's peak and the heap now; for example, a
        // start of 200 MiB and a peak of 260 MiB give 60 MiB.
        out.heapPeakDeltaBytes = Math.max(out.heapPeakDeltaBytes, Math.max(0L, Math.max(heapPeak, usedHeap()) - heapStart));
        out.gcCollections += Math.max(0L, gcEnd - gcStart);
        out.warmedBytes += Math.max(0L, warmedBytes);
        out.workSteps += Math.max(0L, workSteps);
        out.slices++;
    }

    /**
     * Runs once, and only after markLaunchStart and with a non-blank installation id.
     * STARTUP_TOTAL is built from the launch baseline rather than from start and end calls.
     */
    synchronized void completeStartupAtMenu() {
        if (startupWritten || startupStartNs < 0L || identity.installationId().isBlank()) return;
        sample();
        end(Phase.MOD_RUNTIME_TO_MENU);
        // Must follow the sample call, because sample stops raising the startup peak once this
        // flag is set.
        startupWritten = true;
        long nowNs = System.nanoTime();
        Aggregate total = new Aggregate();
        total.wallNs = Math.max(0L, nowNs - startupStartNs);
        total.cpuNs = cpuDelta(startupCpuStartNs, processCpuNs());
        total.heapPeakDeltaBytes = Math.max(0L, startupHeapPeak - startupHeapStart);
        total.gcCollections = Math.max(0L, gcCollections() - startupGcStart);
        total.slices = 1;
        aggregates.put(Phase.STARTUP_TOTAL, total);
        ArrayList<Row> rows = new ArrayList<>();
        // This list fixes the order in which startup rows are written and logged.
        for (Phase phase : List.of(Phase.STARTUP_TOTAL, Phase.EARLY_WARMUP, Phase.MAIN_TO_MOD_RUNTIME,
                Phase.MOD_RUNTIME_TO_MENU, Phase.MENU_BACKGROUND_WARM)) {
            Aggregate aggregate = aggregates.get(phase);
            if (aggregate != null && aggregate.slices > 0) rows.add(row(phase, aggregate));
        }
        append(rows);
        logStartup(rows);
        // Removing these aggregates means later data for these phases starts a fresh total.
        aggregates.remove(Phase.STARTUP_TOTAL);
        aggregates.remove(Phase.EARLY_WARMUP);
        aggregates.remove(Phase.MAIN_TO_MOD_RUNTIME);
        aggregates.remove(Phase.MOD_RUNTIME_TO_MENU);
        aggregates.remove(Phase.MENU_BACKGROUND_WARM);
    }

    synchronized void flushBackgroundPhase(Phase phase) {
        if (phase == null) return;
        // MENU_BACKGROUND_WARM is held back before startup completes, so that its totals go out
        // with the startup rows.
        if (!startupWritten && phase == Phase.MENU_BACKGROUND_WARM) return;
        Aggregate aggregate = aggregates.remove(phase);
        if (aggregate == null || aggregate.slices <= 0) return;
        append(List.of(row(phase, aggregate)));
    }

    synchronized void completeWorldEntry() {
        // Both entry phases are ended; end ignores whichever one is not open.
        end(Phase.WORLD_ENTRY);
        end(Phase.SERVER_JOIN);
        entryInFlight = false;
        ArrayList<Row> rows = new ArrayList<>();
        for (Phase phase : List.of(Phase.WORLD_ENTRY, Phase.SERVER_JOIN, Phase.JOIN_BACKGROUND_WARM)) {
            Aggregate aggregate = aggregates.remove(phase);
            if (aggregate != null && aggregate.slices > 0) rows.add(row(phase, aggregate));
        }
        append(rows);
        for (Row row : rows) {
            // Byte counts are divided by 1048576 to log MiB; for example, 3145728 bytes is logged
            // as 3.00.
            LOGGER.info("[RenreLio] phase={} wallMs={} cpuMs={} heapPeakDeltaMiB={} gc={} warmedMiB={} workSteps={}",
                    row.phase(), fmt(row.wallMs()), fmt(row.cpuMs()), fmt(row.heapPeakDeltaBytes() / 1048576.0D),
                    row.gcCollections(), fmt(row.warmedBytes() / 1048576.0D), row.workSteps());
        }
    }

    /**
     * Nanoseconds become milliseconds by dividing by one million; for example, 1,500,000,000 ns
     * gives 1500.0. A negative CPU total becomes -1.
     */
    private Row row(Phase phase, Aggregate a) {
        return new Row(System.currentTimeMillis(), identity.installationId(), identity.packExactId(),
                identity.packFamilyId(),
                identity.sessionId(), identity.hardwareJvmId(), identity.environmentIdentity(), identity.runtimeSide(),
                identity.minecraftVersion(), identity.loaderId(),
                identity.loaderVersion(), profile.name(), phase, a.wallNs / 1_000_000.0D,
                a.cpuNs < 0L ? -1.0D : a.cpuNs / 1_000_000.0D, a.heapPeakDeltaBytes, a.gcCollections,
                a.warmedBytes, a.workSteps, a.slices);
    }

    /**
     * File failures are only logged at debug level, so telemetry never interrupts loading; the
     * observers still receive rows even when the write fails.
     */
    private void append(List<Row> rows) {
        if (rows == null || rows.isEmpty()) return;
        // Every row written here also goes to the session log, the benchmark summary and the
        // critical-path graph.
        for (Row r : rows) {
            String p = r.phase().name();
            if (diagnostics != null) diagnostics.phase(p, r.wallMs(), r.cpuMs(), r.heapPeakDeltaBytes(), r.gcCollections(), r.warmedBytes(), r.workSteps(), r.slices());
            SessionBenchmarkSummary.observePhase(p, r.wallMs(), r.cpuMs(), r.heapPeakDeltaBytes(), r.gcCollections());
            CriticalLoadPathGraph.observePhase(p, r.wallMs(), r.cpuMs(), r.heapPeakDeltaBytes(), r.gcCollections(), r.warmedBytes(), r.workSteps());
        }
        try {
            Files.createDirectories(historyFile.getParent());
            // The header line is written only when the file is new or empty.
            boolean newFile = !Files.exists(historyFile) || Files.size(historyFile) == 0L;
            try (BufferedWriter writer = Files.newBufferedWriter(historyFile, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE)) {
                if (newFile) writer.write("#renrelio-phase-v1\n");
                for (Row row : rows) {
                    writer.write(encode(row));
                    writer.write('\n');
                }
            }
            // Compaction rereads the whole file after every append to keep it bounded.
            compactIfNeeded();
        } catch (Throwable t) {
            LOGGER.debug("[RenreLio] Could not persist phase telemetry", t);
        }
    }

    private void logStartup(List<Row> rows) {
        StringBuilder summary = new StringBuilder(160);
        for (Row row : rows) {
            if (summary.length() > 0) summary.append(" | ");
            summary.append(row.phase()).append('=').append(fmt(row.wallMs())).append("ms");
        }
        LOGGER.info("[RenreLio] Phase telemetry {}", summary);
    }

    /**
     * Keeps the last MAX_ROWS data lines. For example, with 2100 rows, from is 52 and rows 52 to
     * 2099 are kept. The file is rewritten through a temporary sibling, moved atomically where the
     * file system allows and with a plain replace otherwise. All errors are swallowed.
     */
    private void compactIfNeeded() {
        try {
            if (!Files.isRegularFile(historyFile)) return;
            ArrayList<String> rows = new ArrayList<>();
            try (BufferedReader reader = Files.newBufferedReader(historyFile, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isBlank() && !line.startsWith("#")) rows.add(line);
                }
            }
            if (rows.size() <= MAX_ROWS) return;
            int from = Math.max(0, rows.size() - MAX_ROWS);
            // 220 characters per row is only a capacity estimate; longer rows just grow the
            // builder.
            StringBuilder out = new StringBuilder((rows.size() - from) * 220);
            out.append('#').append(SCHEMA).append('\n');
            for (int i = from; i < rows.size(); i++) out.append(rows.get(i)).append('\n');
            Path tmp = historyFile.resolveSibling(historyFile.getFileName() + ".tmp");
            Files.writeString(tmp, out.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            try {
                Files.move(tmp, historyFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable noAtomic) {
                Files.move(tmp, historyFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Produces 21 tab-separated columns in a fixed order, led by the schema tag. Each text field
     * passes through clean so it cannot add a tab or a line break that would split the row.
     */
    private static String encode(Row r) {
        return String.join("\t", SCHEMA, Long.toString(r.epochMs()), clean(r.sourceInstallationId()), clean(r.sourcePackExactId()),
                clean(r.sourcePackFamilyId()), clean(r.sourceSessionId()), clean(r.sourceHardwareJvmId()),
                clean(r.sourceEnvironmentIdentity()),
                clean(r.runtimeSide()), clean(r.minecraftVersion()), clean(r.loaderId()), clean(r.loaderVersion()),
                clean(r.profile()),
                r.phase().name(), Double.toString(r.wallMs()), Double.toString(r.cpuMs()),
                Long.toString(r.heapPeakDeltaBytes()), Long.toString(r.gcCollections()), Long.toString(r.warmedBytes()),
                Long.toString(r.workSteps()), Integer.toString(r.slices()));
    }

    /**
     * Null becomes an empty field; tabs and line breaks become spaces before trimming.
     */
    private static String clean(String text) {
        if (text == null) return "";
        return text.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }

    /**
     * Used heap is total minus free memory, clamped at zero.
     */
    private static long usedHeap() {
        Runtime rt = Runtime.getRuntime();
        return Math.max(0L, rt.totalMemory() - rt.freeMemory());
    }

    /**
     * Sums collection counts over all collectors; a collector reporting -1 for an undefined count
     * is skipped, and a failing bean lookup yields the sum reached so far.
     */
    private static long gcCollections() {
        long total = 0L;
        try {
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                long count = bean.getCollectionCount();
                if (count > 0L) total += count;
            }
        } catch (Throwable ignored) {
        }
        return total;
    }

    /**
     * Needs the com.sun.management extension of the bean and returns -1 when it is absent, reports
     * a negative value or throws.
     */
    private static long processCpuNs() {
        try {
            OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
            if (!(bean instanceof com.sun.management.OperatingSystemMXBean os)) return -1L;
            long value = os.getProcessCpuTime();
            return value >= 0L ? value : -1L;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Lets callers capture recordWorkSlice start values from the same sources used here.
     */
    static long currentProcessCpuNs() {
        return processCpuNs();
    }

    static long currentHeapBytes() {
        return usedHeap();
    }

    static long currentGcCollections() {
        return gcCollections();
    }

    /**
     * Returns -1 when either reading is missing or the end precedes the start; for example,
     * 500,000,000 to 800,000,000 gives 300,000,000.
     */
    private static long cpuDelta(long start, long end) {
        if (start < 0L || end < 0L || end < start) return -1L;
        return end - start;
    }

    /**
     * Negative values print as n/a; Locale.ROOT keeps a dot as the decimal separator.
     */
    private static String fmt(double value) {
        if (value < 0.0D) return "n/a";
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private record Active(long startNs, long cpuStartNs, long heapStart, long heapPeak, long gcStart,
                          long warmedBytes, long workSteps) {}

    /**
     * slices counts the completed end and recordWorkSlice calls folded into this total.
     */
    private static final class Aggregate {
        long wallNs;
        long cpuNs;
        long heapPeakDeltaBytes;
        long gcCollections;
        long warmedBytes;
        long workSteps;
        int slices;
    }

    /**
     * One history line, in the column order that encode writes.
     */
    private record Row(long epochMs, String sourceInstallationId, String sourcePackExactId, String sourcePackFamilyId,
                       String sourceSessionId,
                       String sourceHardwareJvmId, String sourceEnvironmentIdentity, String runtimeSide,
                       String minecraftVersion, String loaderId,
                       String loaderVersion, String profile, Phase phase, double wallMs, double cpuMs,
                       long heapPeakDeltaBytes, long gcCollections, long warmedBytes, long workSteps,
                       int slices) {}
}
