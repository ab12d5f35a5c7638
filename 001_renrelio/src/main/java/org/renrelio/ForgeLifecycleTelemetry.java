/*
 * Times Forge mod-loading phases and states per thread, and folds each matched begin/end pair into
 * shared per-name totals of wall time, process CPU time, heap growth and GC count. Callers must
 * pair begin and end for the same name on the same thread, because open starts live in a
 * thread-local stack per key; the callsite wrappers do this around ModLoader calls and count a
 * failure when the call throws. finalizeStartup then snapshots the totals once, appends them as
 * tab-separated rows to a history file, feeds them to the critical path graph and diagnostics, and
 * returns a Summary. configure must run first for anything to be persisted.
 */
package org.renrelio;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModWorkManager;

/** Forge lifecycle observer shared by the ASM-injected callsites and normal compatibility hooks. */
public final class ForgeLifecycleTelemetry {
    private static final String SCHEMA = "renrelio-forge-lifecycle-v1";
    /**
     * Cap on data rows kept in the history file; compaction keeps only the newest rows up to this
     * count.
     */
    private static final int MAX_ROWS = 4096;
    private static final Object LOCK = new Object();
    /**
     * Per-thread open measurements: key to a stack of starts, so nested begins of one name pair
     * with the most recent begin (LIFO). An end on a thread other than its begin's finds nothing
     * and is ignored.
     */
    private static final ThreadLocal<Map<String, Deque<Start>>> ACTIVE = ThreadLocal.withInitial(LinkedHashMap::new);
    /**
     * Shared totals across threads; an entry is created on the first completed end, mutated only
     * under its own monitor, and never removed.
     */
    private static final Map<String, Aggregate> AGGREGATES = new ConcurrentHashMap<>();

    /**
     * Snapshot taken at begin; cpuNs is -1 when process CPU time could not be read.
     */
    private record Start(long wallNs, long cpuNs, long heapBytes, long gc) {}
    /**
     * Running totals per key; maxHeapDelta holds the largest single-sample heap growth, not a sum.
     */
    private static final class Aggregate { long wallNs, cpuNs, maxHeapDelta, gc, samples, failures; }
    public record Item(String name, double wallMs, double cpuMs, long heapDeltaBytes, long gcCollections, long samples, long failures) {}
    public record Summary(double gatherMs, double loadMs, double completeMs, double resourceReloadMs,
        double clientBeginMs, String largestState, double largestStateMs, String largestWait, double largestWaitMs,
        int observedNodes, long stateSamples) {}

    /**
     * These volatile fields are written under LOCK in configure but read without the lock by
     * persist and compaction.
     */
    private static volatile Path historyFile;
    private static volatile AdaptiveLoadLearning.Identity identity;
    private static volatile SessionDiagnostics diagnostics;
    private static volatile boolean finalized;

    private ForgeLifecycleTelemetry() {}

    /**
     * Resets finalized so a new session can persist again; compaction runs outside the lock
     * against the existing file.
     */
    static void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) {
        synchronized (LOCK) {
            finalized = false;
            identity = id;
            diagnostics = diag;
            historyFile = dataDir == null ? null : dataDir.resolve("forge-lifecycle-v1.tsv");
        }
        compactIfNeeded();
    }

    public static void begin(String name) { RenreLioMod.Controller.ASM_APPLIED_FORGE_LIFECYCLE = true; beginKey(cleanName(name)); }
    /**
     * Ending either the resource-load-finish or server-load name also marks mod loading
     * successful.
     */
    public static void end(String name) { String key = cleanName(name); endKey(key, false); if ("FORGE_RESOURCE_LOAD_FINISH".equals(key) || "FORGE_SERVER_LOAD".equals(key)) markModLoadingSuccessful(); }
    /**
     * The key is "<kind>/<state name>"; for example kind "STATE" and an enum constant CONSTRUCT
     * give "STATE/CONSTRUCT", which buildSummary finds by prefix.
     */
    public static void beginState(Object state, String kind) { RenreLioMod.Controller.ASM_APPLIED_FORGE_LIFECYCLE = true; beginKey(stateKey(state, kind)); }
    public static void endState(Object state, String kind) { endKey(stateKey(state, kind), false); }
    /**
     * Closes the same pairing as end, but counts a failure and never marks success.
     */
    public static void fail(String name) { endKey(cleanName(name), true); }
    public static void markModLoadingSuccessful() { AdaptiveModLoadingParallelism.markSuccessful(); }

    /**
     * These overloads resolve the loader through ModLoader.get() on each call.
     */
    public static void gatherCallsite(ModWorkManager.DrivenExecutor syncExecutor, Executor parallelExecutor, Runnable periodicTask) {
        runCallsite("FORGE_GATHER_CALLSITE", () -> ModLoader.get().gatherAndInitializeMods(syncExecutor, parallelExecutor, periodicTask), false);
    }

    public static void loadCallsite(ModWorkManager.DrivenExecutor syncExecutor, Executor parallelExecutor, Runnable periodicTask) {
        runCallsite("FORGE_LOAD_CALLSITE", () -> ModLoader.get().loadMods(syncExecutor, parallelExecutor, periodicTask), false);
    }

    public static void finishCallsite(ModWorkManager.DrivenExecutor syncExecutor, Executor parallelExecutor, Runnable periodicTask) {
        runCallsite("FORGE_COMPLETE_CALLSITE", () -> ModLoader.get().finishMods(syncExecutor, parallelExecutor, periodicTask), true);
    }

    /**
     * The receiver overloads reject null before any timing starts, so no begin is left open.
     */
    public static void gatherCallsite(ModLoader loader, ModWorkManager.DrivenExecutor syncExecutor, Executor parallelExecutor, Runnable periodicTask) {
        if (loader == null) throw new IllegalStateException("Forge ModLoader receiver is null");
        runCallsite("FORGE_GATHER_CALLSITE", () -> loader.gatherAndInitializeMods(syncExecutor, parallelExecutor, periodicTask), false);
    }

    public static void loadCallsite(ModLoader loader, ModWorkManager.DrivenExecutor syncExecutor, Executor parallelExecutor, Runnable periodicTask) {
        if (loader == null) throw new IllegalStateException("Forge ModLoader receiver is null");
        runCallsite("FORGE_LOAD_CALLSITE", () -> loader.loadMods(syncExecutor, parallelExecutor, periodicTask), false);
    }

    public static void finishCallsite(ModLoader loader, ModWorkManager.DrivenExecutor syncExecutor, Executor parallelExecutor, Runnable periodicTask) {
        if (loader == null) throw new IllegalStateException("Forge ModLoader receiver is null");
        runCallsite("FORGE_COMPLETE_CALLSITE", () -> loader.finishMods(syncExecutor, parallelExecutor, periodicTask), true);
    }

    /**
     * ok turns true only after the action returns normally, so a throw ends the measurement as a
     * failure in finally and still propagates; success is marked only for a completed finish
     * callsite.
     */
    private static void runCallsite(String key, Runnable action, boolean markSuccessful) {
        RenreLioMod.Controller.ASM_APPLIED_FORGE_LIFECYCLE = true;
        beginKey(key);
        boolean ok = false;
        try { action.run(); ok = true; } finally {
            endKey(key, !ok);
            if (ok && markSuccessful) markModLoadingSuccessful();
        }
    }

    private static void beginKey(String key) {
        if (key.isBlank()) return;
        Map<String, Deque<Start>> map = ACTIVE.get();
        Deque<Start> stack = map.computeIfAbsent(key, ignored -> new ArrayDeque<>());
        stack.push(new Start(System.nanoTime(), processCpuNs(), usedHeap(), gcCollections()));
    }

    private static void endKey(String key, boolean failed) {
        if (key.isBlank()) return;
        Map<String, Deque<Start>> map = ACTIVE.get();
        Deque<Start> stack = map.get(key);
        // An end with no matching begin on this thread is dropped without recording anything.
        if (stack == null || stack.isEmpty()) return;
        Start start = stack.pop();
        // Removing emptied stacks stops the thread-local map from keeping stale keys.
        if (stack.isEmpty()) map.remove(key);
        // Deltas are clamped at zero; for example used heap of 500 MB at begin and 300 MB at end
        // after a collection records 0, not -200 MB.
        long wall = Math.max(0L, System.nanoTime() - start.wallNs());
        long cpuEnd = processCpuNs();
        // The CPU delta is -1 if either reading failed, and is then left out of the total.
        long cpu = start.cpuNs() >= 0L && cpuEnd >= 0L ? Math.max(0L, cpuEnd - start.cpuNs()) : -1L;
        long heap = Math.max(0L, usedHeap() - start.heapBytes());
        long gc = Math.max(0L, gcCollections() - start.gc());
        Aggregate a = AGGREGATES.computeIfAbsent(key, ignored -> new Aggregate());
        synchronized (a) {
            a.wallNs += wall;
            if (cpu >= 0L) a.cpuNs += cpu;
            a.maxHeapDelta = Math.max(a.maxHeapDelta, heap);
            a.gc += gc;
            a.samples++;
            if (failed) a.failures++;
        }
    }

    /**
     * Only the first call after configure persists and notifies; later calls just rebuild a
     * Summary from the current totals.
     */
    static Summary finalizeStartup() {
        synchronized (LOCK) {
            if (finalized) return buildSummary(snapshot());
            finalized = true;
            List<Item> items = snapshot();
            persist(items);
            for (Item item : items) CriticalLoadPathGraph.observeDetail("FORGE/" + item.name(), item.wallMs(), item.cpuMs(), item.heapDeltaBytes(), item.gcCollections());
            Summary summary = buildSummary(items);
            SessionDiagnostics diag = diagnostics;
            if (diag != null) diag.forgeLifecycle(summary, top(items, 8));
            return summary;
        }
    }

    static List<Item> snapshot() {
        ArrayList<Item> out = new ArrayList<>();
        for (Map.Entry<String, Aggregate> e : AGGREGATES.entrySet()) {
            Aggregate a = e.getValue();
            synchronized (a) {
                // Nanoseconds become milliseconds, e.g. 2_500_000 ns gives 2.5; cpuMs is -1.0 when
                // no CPU time was ever accumulated.
                out.add(new Item(e.getKey(), a.wallNs / 1_000_000.0, a.cpuNs <= 0L ? -1.0 : a.cpuNs / 1_000_000.0,
                    a.maxHeapDelta, a.gc, a.samples, a.failures));
            }
        }
        // Sorted by wall time descending, so top() returns the slowest entries.
        out.sort(Comparator.comparingDouble(Item::wallMs).reversed());
        return out;
    }

    private static Summary buildSummary(List<Item> items) {
        // Callsite timings win when positive; the plain lifecycle name is used only when the
        // callsite key is absent or recorded 0 ms.
        double gather = preferMs(items, "FORGE_GATHER_CALLSITE", "FORGE_GATHER");
        double load = preferMs(items, "FORGE_LOAD_CALLSITE", "FORGE_LOAD");
        double complete = preferMs(items, "FORGE_COMPLETE_CALLSITE", "FORGE_COMPLETE");
        // Resource reload time is the sum of the start and finish keys, each 0 when missing.
        double resource = ms(items, "FORGE_RESOURCE_LOAD_START") + ms(items, "FORGE_RESOURCE_LOAD_FINISH");
        double begin = ms(items, "FORGE_CLIENT_BEGIN");
        Item state = items.stream().filter(i -> i.name().startsWith("STATE/")).max(Comparator.comparingDouble(Item::wallMs)).orElse(null);
        Item wait = items.stream().filter(i -> i.name().startsWith("WAIT/")).max(Comparator.comparingDouble(Item::wallMs)).orElse(null);
        // Counts every STATE/ sample across all states, not the number of distinct states.
        long samples = items.stream().filter(i -> i.name().startsWith("STATE/")).mapToLong(Item::samples).sum();
        return new Summary(gather, load, complete, resource, begin,
            state == null ? "" : state.name(), state == null ? 0.0 : state.wallMs(),
            wait == null ? "" : wait.name(), wait == null ? 0.0 : wait.wallMs(), items.size(), samples);
    }

    private static List<Item> top(List<Item> items, int n) {
        // Copied so callers get an immutable list detached from the snapshot.
        return items.size() <= n ? List.copyOf(items) : List.copyOf(items.subList(0, n));
    }

    private static double ms(List<Item> items, String name) {
        for (Item i : items) if (name.equals(i.name())) return i.wallMs();
        return 0.0;
    }

    private static double preferMs(List<Item> items, String preferred, String fallback) {
        double value = ms(items, preferred);
        return value > 0.0 ? value : ms(items, fallback);
    }

    /**
     * Reflectively calls a public no-arg name(), which enums have; if the call throws, the simple
     * class name is used, and a null state or null result stays UNKNOWN.
     */
    private static String stateKey(Object state, String kind) {
        String stateName = "UNKNOWN";
        if (state != null) try {
            Object value = state.getClass().getMethod("name").invoke(state);
            if (value != null) stateName = String.valueOf(value);
        } catch (Throwable ignored) { stateName = state.getClass().getSimpleName(); }
        return cleanName(kind) + "/" + cleanName(stateName);
    }

    /**
     * Control characters become underscores so names cannot split TSV rows; output is capped at
     * 160 characters, and null gives "", which begin and end ignore as blank.
     */
    private static String cleanName(String value) {
        if (value == null) return "";
        String s = value.replace('\t', '_').replace('\r', '_').replace('\n', '_').trim();
        if (s.length() > 160) s = s.substring(0, 160);
        return s;
    }

    /**
     * Needs a configured file and identity and a non-empty list. Each row has 13 tab-separated
     * columns: schema, timestamp in ms, four identity fields, name, wall ms, CPU ms, heap delta,
     * GC count, samples, failures. Any I/O error is swallowed.
     */
    private static void persist(List<Item> items) {
        Path file = historyFile;
        AdaptiveLoadLearning.Identity id = identity;
        if (file == null || id == null || items == null || items.isEmpty()) return;
        try {
            Files.createDirectories(file.getParent());
            // The schema header is written only when the file is missing or empty.
            boolean fresh = !Files.isRegularFile(file) || Files.size(file) == 0L;
            StringBuilder b = new StringBuilder(items.size() * 180);
            if (fresh) b.append('#').append(SCHEMA).append('\n');
            long now = System.currentTimeMillis();
            for (Item item : items) {
                b.append(SCHEMA).append('\t').append(now).append('\t')
                    .append(clean(id.installationId())).append('\t').append(clean(id.packExactId())).append('\t')
                    .append(clean(id.packFamilyId())).append('\t').append(clean(id.sessionId())).append('\t')
                    .append(clean(item.name())).append('\t').append(fmt(item.wallMs())).append('\t')
                    .append(fmt(item.cpuMs())).append('\t').append(item.heapDeltaBytes()).append('\t')
                    .append(item.gcCollections()).append('\t').append(item.samples()).append('\t')
                    .append(item.failures()).append('\n');
            }
            // Rows are appended, then the file is trimmed if it grew past the cap.
            Files.writeString(file, b.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND, StandardOpenOption.WRITE);
            compactIfNeeded();
        } catch (Throwable ignored) {}
    }

    /**
     * Rewrites only when data rows exceed MAX_ROWS; for example 4100 rows keep indices 4 through
     * 4099, under a single fresh header, and blank or '#' lines are dropped.
     */
    private static void compactIfNeeded() {
        Path file = historyFile;
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            ArrayList<String> rows = new ArrayList<>();
            for (String line : lines) if (!line.isBlank() && !line.startsWith("#")) rows.add(line);
            if (rows.size() <= MAX_ROWS) return;
            StringBuilder b = new StringBuilder().append('#').append(SCHEMA).append('\n');
            for (int i = rows.size() - MAX_ROWS; i < rows.size(); i++) b.append(rows.get(i)).append('\n');
            Files.writeString(file, b.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        } catch (Throwable ignored) {}
    }

    private static long usedHeap() { Runtime r = Runtime.getRuntime(); return Math.max(0L, r.totalMemory() - r.freeMemory()); }
    /**
     * Sums counts across all collectors, skipping values that are not positive, such as -1 for an
     * undefined count.
     */
    private static long gcCollections() { long total = 0; try { for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) { long v = bean.getCollectionCount(); if (v > 0L) total += v; } } catch (Throwable ignored) {} return total; }
    private static long processCpuNs() {
        try {
            OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
            // Looked up through the com.sun.management interface; any failure, including that
            // interface being absent, yields -1.
            Method m = Class.forName("com.sun.management.OperatingSystemMXBean").getMethod("getProcessCpuTime");
            m.setAccessible(true);
            Object v = m.invoke(bean);
            return v instanceof Long l ? l : -1L;
        } catch (Throwable ignored) { return -1L; }
    }
    /**
     * Uses spaces rather than underscores; fmt uses Locale.ROOT so the decimal separator is always
     * '.', with three decimals.
     */
    private static String clean(String s) { return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim(); }
    private static String fmt(double v) { return String.format(Locale.ROOT, "%.3f", v); }
}
