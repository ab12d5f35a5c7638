/*
 * Accumulates wall time, CPU, heap and GC figures for named startup phases and detail spans into
 * one shared insertion-ordered map, then reduces them once, in finalizeStartup, into a Summary of
 * blocking time measured against the STARTUP_TOTAL phase. configure must run first: it resets all
 * state and sets the identity, diagnostics sink and history file. The observe methods and
 * finalizeStartup touch the map only while holding LOCK, so they can be called from different
 * threads. Finalizing caches the summary, appends one tab-separated row to the history file and
 * trims that file to a retention limit, ignoring any I/O failure.
 */
package org.renrelio;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CriticalLoadPathGraph {

    private static final String SCHEMA = "renrelio-critical-path-v1";

    /**
     * coverage is observedBlockingMs / totalToMenuMs and lies in [0, 1]; observedEdges is the
     * number of blocking phases minus one, a chain count rather than measured links.
     */
    record Summary(
            double totalToMenuMs,
            double observedBlockingMs,
            double unattributedMs,
            double coverage,
            String largestBlocker,
            double largestBlockerMs,
            double backgroundObservedMs,
            int observedNodes,
            int observedEdges) {}

    /**
     * Running aggregate for one map key; cpuMs below zero means no CPU figure was available, and
     * heapBytes holds the peak seen across merges.
     */
    private record Node(
            String name,
            double wallMs,
            double cpuMs,
            long heapBytes,
            long gc,
            long warmedBytes,
            long workSteps,
            boolean blocking) {}

    private static final Object LOCK = new Object();
    /**
     * Keys are raw phase names or "DETAIL:" plus the name, so a detail never merges into a phase
     * of the same name; insertion order also decides ties for the largest blocker, because
     * finalizeStartup only replaces on a strictly larger wall time.
     */
    private static final Map<String, Node> NODES = new LinkedHashMap<>();
    private static volatile Path historyFile;
    private static volatile AdaptiveLoadLearning.Identity identity;
    private static volatile SessionDiagnostics diagnostics;
    private static volatile boolean startupFinalized;
    private static volatile Summary latestSummary;

    private CriticalLoadPathGraph() {}

    /**
     * A null dataDir disables persistence and compaction but still clears all recorded nodes and
     * the cached summary.
     */
    static void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) {
        synchronized (LOCK) {
            NODES.clear();
            startupFinalized = false;
            latestSummary = null;
            identity = id;
            diagnostics = diag;
            historyFile = dataDir == null ? null : dataDir.resolve("critical-load-path-v1.tsv");
        }
        // Runs outside LOCK and trims history left by earlier runs as soon as the file path is
        // known.
        compactIfNeeded();
    }

    static void observePhase(
            String phase,
            double wallMs,
            double cpuMs,
            long heapBytes,
            long gc,
            long warmedBytes,
            long workSteps) {
        // Negative wall time is rejected, but a negative cpuMs is kept as the "unknown" marker
        // that mergeCpu understands.
        if (phase == null || phase.isBlank() || wallMs < 0.0D) return;
        boolean blocking = isProvenBlocking(phase);
        AdaptiveDiscoverySurfaceRegistry.observeCritical(phase, wallMs, "critical-phase");
        synchronized (LOCK) {
            Node old = NODES.get(phase);
            if (old == null) {
                NODES.put(phase, new Node(phase, wallMs, cpuMs, heapBytes, gc, warmedBytes, workSteps, blocking));
            } else {
                // Repeat observations merge: wall time adds (120 ms then 80 ms gives 200 ms), heap
                // keeps the maximum, counters add only non-negative deltas, and blocking stays
                // true once any observation set it.
                NODES.put(phase, new Node(
                        phase,
                        old.wallMs() + wallMs,
                        mergeCpu(old.cpuMs(), cpuMs),
                        Math.max(old.heapBytes(), heapBytes),
                        old.gc() + Math.max(0L, gc),
                        old.warmedBytes() + Math.max(0L, warmedBytes),
                        old.workSteps() + Math.max(0L, workSteps),
                        old.blocking() || blocking));
            }
        }
    }

    static void observeDetail(
            String name,
            double wallMs,
            double cpuMs,
            long heapBytes,
            long gc) {
        if (name == null || name.isBlank() || wallMs < 0.0D) return;
        AdaptiveDiscoverySurfaceRegistry.observeCritical(name, wallMs, "critical-detail");
        synchronized (LOCK) {
            String key = "DETAIL:" + name;
            Node old = NODES.get(key);
            if (old == null) {
                // Details are stored under their prefixed key but keep the bare name, are never
                // blocking, and always carry zero warmed bytes and work steps.
                NODES.put(key, new Node(name, wallMs, cpuMs, heapBytes, gc, 0L, 0L, false));
            } else {
                NODES.put(key, new Node(
                        name,
                        old.wallMs() + wallMs,
                        mergeCpu(old.cpuMs(), cpuMs),
                        Math.max(old.heapBytes(), heapBytes),
                        old.gc() + Math.max(0L, gc),
                        0L,
                        0L,
                        false));
            }
        }
    }

    /**
     * Idempotent once it succeeds: later calls return the cached summary even if more observations
     * arrive. Before STARTUP_TOTAL is observed it returns null and leaves startupFinalized false,
     * so a later call can retry.
     */
    static Summary finalizeStartup() {
        synchronized (LOCK) {
            if (startupFinalized) return latestSummary;
            Node total = NODES.get("STARTUP_TOTAL");
            if (total == null) return null;
            double blocking = 0.0D;
            double background = 0.0D;
            Node largest = null;
            Node largestDetail = null;
            int blockingNodes = 0;
            for (Map.Entry<String, Node> entry : NODES.entrySet()) {
                Node node = entry.getValue();
                // Compares the unprefixed node name, so a detail span named STARTUP_TOTAL is
                // skipped as well.
                if ("STARTUP_TOTAL".equals(node.name())) continue;
                if (entry.getKey().startsWith("DETAIL:")) {
                    if (largestDetail == null || node.wallMs() > largestDetail.wallMs()) largestDetail = node;
                    continue;
                }
                if (node.blocking()) {
                    blocking += Math.max(0.0D, node.wallMs());
                    blockingNodes++;
                    if (largest == null || node.wallMs() > largest.wallMs()) largest = node;
                } else if (isStartupBackground(node.name())) {
                    background += Math.max(0.0D, node.wallMs());
                }
            }
            // The reported largest blocker is the longest detail span whenever any detail exists,
            // otherwise the longest blocking phase.
            if (largestDetail != null) largest = largestDetail;
            double totalMs = Math.max(0.0D, total.wallMs());
            // Blocking time is capped at the total: with a 1000 ms total and blocking phases of
            // 700 and 500 ms, bounded is 1000, unattributed 0 and coverage 1.0; with one 600 ms
            // phase, unattributed is 400 and coverage 0.6.
            double boundedBlocking = Math.min(totalMs, Math.max(0.0D, blocking));
            double unattributed = Math.max(0.0D, totalMs - boundedBlocking);
            double coverage = totalMs <= 0.0D ? 0.0D : boundedBlocking / totalMs;
            // Three blocking phases give two edges; zero or one give none.
            int edges = Math.max(0, blockingNodes - 1);
            // observedNodes counts every map entry, including STARTUP_TOTAL, detail spans and
            // phases that are neither blocking nor background.
            Summary summary = new Summary(
                    totalMs,
                    boundedBlocking,
                    unattributed,
                    coverage,
                    largest == null ? "" : largest.name(),
                    largest == null ? 0.0D : largest.wallMs(),
                    background,
                    NODES.size(),
                    edges);
            latestSummary = summary;
            startupFinalized = true;
            // Persisting and the diagnostics callback run while LOCK is held, so concurrent
            // observers wait for the file write.
            persist(summary);
            SessionDiagnostics diag = diagnostics;
            if (diag != null) diag.criticalLoadPath(summary);
            return summary;
        }
    }

    static Summary latestSummary() {
        return latestSummary;
    }

    private static boolean isProvenBlocking(String phase) {
        return "EARLY_WARMUP".equals(phase)
                || "MAIN_TO_MOD_RUNTIME".equals(phase)
                || "MOD_RUNTIME_TO_MENU".equals(phase);
    }

    private static boolean isStartupBackground(String phase) {
        return "MENU_BACKGROUND_WARM".equals(phase);
    }

    /**
     * A negative value marks a missing CPU reading: (-1, 40) gives 40, (30, 40) gives 70, and when
     * both are negative the second is returned unchanged.
     */
    private static double mergeCpu(double a, double b) {
        if (a < 0.0D) return b;
        if (b < 0.0D) return a;
        return a + b;
    }

    /**
     * Needs both a history file and an identity; every text field goes through clean so embedded
     * tabs or newlines cannot shift the columns, and any failure drops the row silently.
     */
    private static void persist(Summary summary) {
        Path file = historyFile;
        AdaptiveLoadLearning.Identity id = identity;
        if (file == null || id == null || summary == null) return;
        try {
            Files.createDirectories(file.getParent());
            // Checked before the writer opens, because CREATE with APPEND would otherwise leave an
            // empty file in place and the header decision would be made too late.
            boolean fresh = !Files.isRegularFile(file) || Files.size(file) == 0L;
            String row = String.join(
                    "\t",
                    SCHEMA,
                    Long.toString(System.currentTimeMillis()),
                    clean(id.installationId()),
                    clean(id.packExactId()),
                    clean(id.packFamilyId()),
                    clean(id.sessionId()),
                    clean(id.hardwareJvmId()),
                    clean(id.environmentIdentity()),
                    clean(id.runtimeSide()),
                    clean(id.minecraftVersion()),
                    clean(id.loaderId()),
                    clean(id.loaderVersion()),
                    fmt(summary.totalToMenuMs()),
                    fmt(summary.observedBlockingMs()),
                    fmt(summary.unattributedMs()),
                    fmt(summary.coverage()),
                    clean(summary.largestBlocker()),
                    fmt(summary.largestBlockerMs()),
                    fmt(summary.backgroundObservedMs()),
                    Integer.toString(summary.observedNodes()),
                    Integer.toString(summary.observedEdges()));
            try (BufferedWriter w = Files.newBufferedWriter(
                    file,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND,
                    StandardOpenOption.WRITE)) {
                if (fresh) w.write('#' + SCHEMA + '\n');
                w.write(row);
                w.write('\n');
            }
            // Compacts after each append so the file never stays more than one row over the
            // retention limit for long.
            compactIfNeeded();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps only the newest data rows up to the limit from AdaptiveWorkingSetBudget; blank and '#'
     * lines are dropped and one header is rewritten. The result goes to a sibling .tmp file and is
     * then moved over the original, using a plain replace if an atomic move throws. For example,
     * 250 rows with a limit of 200 gives from = 50, keeping rows 50 through 249.
     */
    private static void compactIfNeeded() {
        Path file = historyFile;
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            List<String> rows = new ArrayList<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) rows.add(line);
            }
            int historyLimit = AdaptiveWorkingSetBudget.historyRetention(identity).criticalPathRows();
            // Leaves the file untouched when it is already within the limit.
            if (rows.size() <= historyLimit) return;
            int from = rows.size() - historyLimit;
            StringBuilder out = new StringBuilder();
            out.append('#').append(SCHEMA).append('\n');
            for (int i = from; i < rows.size(); i++) out.append(rows.get(i)).append('\n');
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(
                    tmp,
                    out.toString(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable noAtomic) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
    }

    private static String clean(String s) {
        // Null becomes an empty field so the column count stays fixed.
        if (s == null) return "";
        return s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale, so rows
        // parse the same everywhere.
        return String.format(Locale.ROOT, "%.3f", v);
    }
}
