/*
 * Collects one session's startup and in-game phase timings, then appends them to a bounded
 * tab-separated history and compares startup time against earlier runs. configure must run first:
 * it points at the data directory, reloads prior rows under any of four accepted schema headers
 * and resets every measurement. The observe methods each overwrite one slot, where a negative
 * value means "not measured" and is reported as "na". finish runs at most once per configure; it
 * computes the baseline before appending the current run, then rewrites the history file, writes a
 * readable latest report and emits one diagnostics event. All state is static, and every
 * non-private method synchronizes on the class.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class SessionBenchmarkSummary {
    /**
     * Only this header is ever written; the three older headers are accepted only by read, and
     * each older layout has fewer columns.
     */
    private static final String SCHEMA = "renrelio-benchmark-v4";
    private static final String SCHEMA_V3 = "renrelio-benchmark-v3";
    private static final String SCHEMA_V2 = "renrelio-benchmark-v2";
    private static final String LEGACY_SCHEMA = "renrelio-benchmark-v1";

    record Metrics(double startupMs, double startupCpuMs, long startupHeapBytes,
                   long startupGc, double startupResourceMs, double worldEntryMs,
                   double serverJoinMs, double reloadMs, double transitionMs, double exitMs,
                   double selfOverheadMs) {}

    /**
     * Field order here matches the column order produced by encode and the column indices used by
     * read for the current schema.
     */
    private record Row(long epochMs, String packExact, String hardware, String profile,
                       double startupMs, double cpuMs, long heapBytes, long gc,
                       double startupResourceMs, double worldEntryMs, double serverJoinMs,
                       double reloadMs, double transitionMs, double exitMs,
                       double selfOverheadMs) {}

    /**
     * exactMedian comes from rows with the same pack and hardware ids, and recentHardwareMedian
     * from rows with the same hardware id whatever the pack; each is -1.0 when no row qualified.
     */
    private record Baseline(double exactMedian, int exactSamples,
                            double recentHardwareMedian) {
        /**
         * For example, 4 exact samples give MEDIUM and 2 give LOW.
         */
        String confidence() { return exactSamples >= 5 ? "HIGH" : exactSamples >= 3 ? "MEDIUM" : "LOW"; }
    }

    /**
     * Stays null when configure gets no data directory, and finish then records nothing.
     */
    private static Path historyFile;
    private static Path latestFile;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * Kept oldest first, so trimming removes index 0.
     */
    private static final List<Row> HISTORY = new ArrayList<>();
    /**
     * -1.0 marks an unobserved timing, which fmt prints as "na"; startupHeap and startupGc default
     * to 0 instead.
     */
    private static double startupMs = -1.0;
    private static double startupCpuMs = -1.0;
    private static long startupHeap;
    private static long startupGc;
    private static double startupResourceMs = -1.0;
    private static double worldEntryMs = -1.0;
    private static double serverJoinMs = -1.0;
    private static double reloadMs = -1.0;
    private static double transitionMs = -1.0;
    private static double exitMs = -1.0;
    private static boolean finished;

    private SessionBenchmarkSummary() {}

    /**
     * identity is assigned before read runs because read asks for the retention limit with it.
     * Clearing finished lets a later finish record a new run.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id,
                                       SessionDiagnostics diag, String profile) {
        identity = id;
        diagnostics = diag;
        historyFile = dataDir == null ? null : dataDir.resolve(
                "benchmark-history-v1.tsv");
        latestFile = dataDir == null ? null : dataDir.resolve(
                "diagnostics").resolve("benchmark-latest.txt");
        HISTORY.clear();
        if (historyFile != null) read();
        exitMs = -1.0;
        transitionMs = -1.0;
        reloadMs = -1.0;
        serverJoinMs = -1.0;
        worldEntryMs = -1.0;
        startupResourceMs = -1.0;
        startupCpuMs = -1.0;
        startupMs = -1.0;
        startupGc = 0L;
        startupHeap = 0L;
        finished = false;
    }

    static synchronized void observePhase(String phase, double wallMs, double cpuMs,
                                          long heapBytes, long gc) {
        // Unrecognised phase names are ignored. Unlike the other observers, negative wall times
        // are stored here as given.
        if ("STARTUP_TOTAL".equals(phase)) {
            startupMs = wallMs;
            startupCpuMs = cpuMs;
            startupHeap = heapBytes;
            startupGc = gc;
        } else if ("WORLD_ENTRY".equals(phase) || "WORLD_OR_SERVER_ENTRY".equals(phase)) {
            worldEntryMs = wallMs;
        } else if ("SERVER_JOIN".equals(phase)) {
            serverJoinMs = wallMs;
        }
    }

    static synchronized void observeStartupResource(double wallMs) {
        // A negative time is dropped and the earlier value kept.
        if (wallMs >= 0.0) startupResourceMs = wallMs;
    }

    static synchronized void observeReload(double wallMs) {
        if (wallMs >= 0.0) reloadMs = wallMs;
    }


    static synchronized void observeTransition(String type, double wallMs) {
        // Only WORLD_EXIT and DIMENSION are stored, and a later call replaces an earlier one of
        // the same type.
        if (wallMs < 0.0) return;
        if ("WORLD_EXIT".equals(type)) exitMs = wallMs;
        else if ("DIMENSION".equals(type)) transitionMs = wallMs;
    }

    /**
     * Self overhead is read live at call time rather than stored in a field.
     */
    static synchronized Metrics metrics() {
        return new Metrics(startupMs, startupCpuMs, startupHeap, startupGc,
                startupResourceMs, worldEntryMs, serverJoinMs, reloadMs, transitionMs,
                exitMs, currentSelfOverheadMs());
    }

    static synchronized void finish(String profile) {
        // finished is set before any file is written, so a failed write is not retried by a second
        // call.
        if (finished || identity == null || historyFile == null) return;
        finished = true;
        Row current = new Row(System.currentTimeMillis(), identity.packExactId(),
                identity.hardwareJvmId(), clean(profile),
                startupMs, startupCpuMs, startupHeap, startupGc,
                startupResourceMs, worldEntryMs, serverJoinMs, reloadMs,
                transitionMs, exitMs, currentSelfOverheadMs());
        // The baseline must be taken before the current row is added, otherwise the run would
        // count toward its own median.
        Baseline baseline = baselinePriorStartup();
        HISTORY.add(current);
        int historyLimit = AdaptiveWorkingSetBudget.historyRetention(identity)
                .benchmarkRows();
        while (HISTORY.size() > historyLimit) HISTORY.remove(0);
        writeHistory();
        writeLatest(current, baseline);
        if (diagnostics != null) {
            // The pack-exact delta needs at least 3 samples; with startup 12000 ms and median
            // 10000 ms it gives (12000 - 10000) / 10000 * 100 = "20.000". The hardware delta below
            // has no minimum sample count.
            String delta = baseline.exactSamples() >= 3 && baseline.exactMedian() > 0.0
                    && startupMs > 0.0
                    ? fmt(((startupMs - baseline.exactMedian())
                    / baseline.exactMedian()) * 100.0) : "na";
            String recentDelta = baseline.recentHardwareMedian() > 0.0 && startupMs > 0.0
                    ? fmt(((startupMs - baseline.recentHardwareMedian())
                    / baseline.recentHardwareMedian()) * 100.0) : "na";
            diagnostics.event("BENCHMARK_SUMMARY", "startupMs=" + fmt(startupMs)
                    + " baselineMedianMs=" + fmt(baseline.exactMedian())
                    + " baselineSamples=" + baseline.exactSamples()
                    + " baselineConfidence=" + baseline.confidence()
                    + " deltaPct=" + delta
                    + " recentHardwareMedianMs=" + fmt(baseline.recentHardwareMedian())
                    + " recentHardwareDeltaPct=" + recentDelta
                    + " cpuMs=" + fmt(startupCpuMs)
                    + " heapPeakDeltaMiB=" + fmt(startupHeap / 1_048_576.0)
                    + " gc=" + startupGc
                    + " startupResourceMs=" + fmt(startupResourceMs)
                    + " worldEntryMs=" + fmt(worldEntryMs)
                    + " serverJoinMs=" + fmt(serverJoinMs)
                    + " reloadMs=" + fmt(reloadMs)
                    + " transitionMs=" + fmt(transitionMs)
                    + " exitMs=" + fmt(exitMs)
                    + " selfOverheadMs=" + fmt(current.selfOverheadMs()));
        }
    }

    // Called before the current run is appended, so it is not compared with itself.
    private static Baseline baselinePriorStartup() {
        if (identity == null) return new Baseline(-1.0, 0, -1.0);
        ArrayList<Double> exact = new ArrayList<>();
        ArrayList<Double> recentHardware = new ArrayList<>();
        int comparisonWindow = AdaptiveWorkingSetBudget.historyRetention(identity)
                .benchmarkComparisonSamples();
        // Walks newest to oldest and stops once both lists reach the comparison window or the
        // history runs out, so each median covers only the most recent qualifying runs.
        for (int i = HISTORY.size() - 1; i >= 0
                && (exact.size() < comparisonWindow || recentHardware.size() < comparisonWindow); i--) {
            Row r = HISTORY.get(i);
            // Rows without a positive startup time or from other hardware are skipped, so every
            // exact sample is also a hardware sample.
            if (r.startupMs() <= 0.0 || !identity.hardwareJvmId().equals(r.hardware())) continue;
            if (recentHardware.size() < comparisonWindow) recentHardware.add(r.startupMs());
            if (exact.size() < comparisonWindow && identity.packExactId().equals(r.packExact()))
                exact.add(r.startupMs());
        }
        return new Baseline(median(exact), exact.size(), median(recentHardware));
    }

    /**
     * Sorts a copy, leaving the caller's list unchanged; [3, 1, 2] gives 2, [4, 1, 3, 2] gives (2
     * + 3) / 2 = 2.5, and an empty or null list gives -1.0.
     */
    private static double median(List<Double> values) {
        if (values == null || values.isEmpty()) return -1.0;
        ArrayList<Double> vals = new ArrayList<>(values);
        vals.sort(Double::compareTo);
        int mid = vals.size() / 2;
        return vals.size() % 2 == 0
                ? (vals.get(mid - 1) + vals.get(mid)) / 2.0 : vals.get(mid);
    }

    /**
     * The whole file is rewritten from memory each time under the current header, so older-schema
     * files are upgraded on the first finish.
     */
    private static void writeHistory() {
        try {
            Files.createDirectories(historyFile.getParent());
            StringBuilder b = new StringBuilder("#").append(SCHEMA).append('\n');
            for (Row r : HISTORY) b.append(encode(r)).append('\n');
            // Writing to a sibling temp file and moving it over the target keeps a partly written
            // file from replacing the history.
            Path tmp = historyFile.resolveSibling(historyFile.getFileName() + ".tmp");
            Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            try {
                Files.move(tmp, historyFile, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable noAtomic) {
                Files.move(tmp, historyFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Written in place without a temp file, and uses the same delta rules as the diagnostics event
     * in finish.
     */
    private static void writeLatest(Row r, Baseline baseline) {
        if (latestFile == null) return;
        try {
            Files.createDirectories(latestFile.getParent());
            String delta = baseline.exactSamples() >= 3 && baseline.exactMedian() > 0.0 && r.startupMs() > 0.0
                    ? fmt(((r.startupMs() - baseline.exactMedian())
                    / baseline.exactMedian()) * 100.0) : "na";
            String hardwareDelta =
                    baseline.recentHardwareMedian() > 0.0 && r.startupMs() > 0.0
                            ? fmt(((r.startupMs() - baseline.recentHardwareMedian())
                            / baseline.recentHardwareMedian()) * 100.0) : "na";
            String text = "Fast Loading automatic benchmark\n"
                    + "startupMs=" + fmt(r.startupMs()) + "\n"
                    + "baselineMedianMs=" + fmt(baseline.exactMedian()) + "\n"
                    + "baselineSamples=" + baseline.exactSamples() + "\n"
                    + "baselineConfidence=" + baseline.confidence() + "\n"
                    + "startupDeltaPct=" + delta + "\n"
                    + "recentHardwareMedianMs=" + fmt(baseline.recentHardwareMedian()) + "\n"
                    + "startupDeltaVsRecentHardwarePct=" + hardwareDelta + "\n"
                    + "startupCpuMs=" + fmt(r.cpuMs()) + "\n"
                    + "startupHeapPeakDeltaMiB=" + fmt(r.heapBytes() / 1_048_576.0) + "\n"
                    + "startupGcCollections=" + r.gc() + "\n"
                    + "startupResourceMs=" + fmt(r.startupResourceMs()) + "\n"
                    + "worldEntryMs=" + fmt(r.worldEntryMs()) + "\n"
                    + "serverJoinMs=" + fmt(r.serverJoinMs()) + "\n"
                    + "resourceReloadMs=" + fmt(r.reloadMs()) + "\n"
                    + "dimensionTransitionMs=" + fmt(r.transitionMs()) + "\n"
                    + "worldExitMs=" + fmt(r.exitMs()) + "\n"
                    + "selfOverheadMs=" + fmt(r.selfOverheadMs()) + "\n";
            Files.writeString(latestFile, text, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Throwable ignored) {}
    }

    private static void read() {
        // A missing file or an unknown header leaves HISTORY empty.
        if (!Files.isRegularFile(historyFile)) return;
        try {
            List<String> lines = Files.readAllLines(historyFile, StandardCharsets.UTF_8);
            if (lines.isEmpty()) return;
            boolean current = lines.get(0).equals("#" + SCHEMA);
            boolean v3 = lines.get(0).equals("#" + SCHEMA_V3);
            boolean v2 = lines.get(0).equals("#" + SCHEMA_V2);
            boolean v1 = lines.get(0).equals("#" + LEGACY_SCHEMA);
            if (!current && !v3 && !v2 && !v1) return;
            // Short rows are skipped; an unparsable row discards the loaded history.
            int historyLimit = AdaptiveWorkingSetBudget.historyRetention(identity)
                    .benchmarkRows();
            // Index 1 skips the header, and only the last historyLimit lines are parsed; 301 lines
            // with a limit of 200 give from = 101, reading 200 rows, while 50 lines give from = 1.
            int from = Math.max(1, lines.size() - historyLimit);
            for (int i = from; i < lines.size(); i++) {
                // The -1 limit keeps trailing empty fields, so a row with empty last columns keeps
                // its column count.
                String[] a = lines.get(i).split("\t", -1);
                if (current && a.length >= 15)
                    HISTORY.add(new Row(Long.parseLong(a[0]), a[1], a[2], a[3],
                            Double.parseDouble(a[4]), Double.parseDouble(a[5]),
                            Long.parseLong(a[6]), Long.parseLong(a[7]),
                            Double.parseDouble(a[8]), Double.parseDouble(a[9]),
                            Double.parseDouble(a[10]), Double.parseDouble(a[11]),
                            Double.parseDouble(a[12]), Double.parseDouble(a[13]),
                            Double.parseDouble(a[14])));
                else if (v3 && a.length >= 14)
                    HISTORY.add(new Row(Long.parseLong(a[0]), a[1], a[2], a[3],
                            Double.parseDouble(a[4]), Double.parseDouble(a[5]),
                            Long.parseLong(a[6]), Long.parseLong(a[7]),
                            Double.parseDouble(a[8]), Double.parseDouble(a[9]),
                            Double.parseDouble(a[10]), Double.parseDouble(a[11]),
                            Double.parseDouble(a[12]), Double.parseDouble(a[13]), -1.0));
                else if (v2 && a.length >= 13)
                    HISTORY.add(new Row(Long.parseLong(a[0]), a[1], a[2], a[3],
                            Double.parseDouble(a[4]), Double.parseDouble(a[5]),
                            Long.parseLong(a[6]), Long.parseLong(a[7]), -1.0,
                            Double.parseDouble(a[8]), Double.parseDouble(a[9]),
                            Double.parseDouble(a[10]), Double.parseDouble(a[11]),
                            Double.parseDouble(a[12]), -1.0));
                else if (v1 && a.length >= 12)
                    HISTORY.add(new Row(Long.parseLong(a[0]), a[1], a[2], a[3],
                            Double.parseDouble(a[4]), Double.parseDouble(a[5]),
                            Long.parseLong(a[6]), Long.parseLong(a[7]), -1.0,
                            Double.parseDouble(a[8]), -1.0, Double.parseDouble(a[9]),
                            Double.parseDouble(a[10]), Double.parseDouble(a[11]), -1.0));
            }
        } catch (Throwable ignored) { HISTORY.clear(); }
    }

    /**
     * String fields pass through clean so a tab or line break cannot split a row; numbers use
     * Java's default text form, which read parses back.
     */
    private static String encode(Row r) {
        return r.epochMs() + "\t" + clean(r.packExact()) + "\t" + clean(r.hardware()) + "\t"
                + clean(r.profile()) + "\t" + r.startupMs() + "\t" + r.cpuMs() + "\t"
                + r.heapBytes() + "\t" + r.gc() + "\t" + r.startupResourceMs() + "\t"
                + r.worldEntryMs() + "\t" + r.serverJoinMs() + "\t" + r.reloadMs() + "\t"
                + r.transitionMs() + "\t" + r.exitMs() + "\t" + r.selfOverheadMs();
    }


    /**
     * Converts nanoseconds to milliseconds, so 2500000 gives 2.5; zero or negative gives -1.0,
     * shown as "na".
     */
    private static double currentSelfOverheadMs() {
        long nanos = AdaptiveSelfLagGovernor.measuredOverheadNanos();
        return nanos > 0L ? nanos / 1_000_000.0 : -1.0;
    }

    /**
     * Null becomes an empty string; tabs and line breaks become spaces before trimming.
     */
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ')
                .replace('\n', ' ').trim();
    }

    /**
     * Negatives, NaN and infinities print "na"; Locale.ROOT keeps a dot decimal separator, so
     * 1234.5 prints "1234.500".
     */
    private static String fmt(double d) {
        return d < 0.0 || !Double.isFinite(d) ? "na"
                : String.format(Locale.ROOT, "%.3f", d);
    }
}
