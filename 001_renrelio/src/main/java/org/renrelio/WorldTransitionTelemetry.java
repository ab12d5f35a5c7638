/*
 * Times client world transitions on the wall clock and keeps statistics for each route in a static
 * map, which is loaded from a tab-separated file and rewritten to it after each change. A client
 * unload opens a pending transition. A later client load closes it as a dimension change or world
 * reload. A title screen closes it as a world exit, split into two stages when a server stop came
 * in between. Every entry point synchronizes on the class, so one lock guards the pending fields
 * and the route map. Until configure runs there is no file and no diagnostics sink, so nothing is
 * saved or logged.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Persistent wall-clock route model for world exit, dimension change and world reload transitions.
 *
 * <p>World exits are additionally split into the stages client unload to server stopping and server
 * stopping to title menu.  A newer client unload that arrives before the server stops replaces the
 * pending transition start and source.</p>
 */
final class WorldTransitionTelemetry {
    /**
     * Header line of the file; read discards the whole file when its first line differs.
     */
    private static final String SCHEMA = "renrelio-transition-v1";
    private static Path file;
    private static SessionDiagnostics diagnostics;
    private static AdaptiveLoadLearning.Identity identity;
    /**
     * Keyed by type, cleaned source and cleaned destination joined with the unit separator; only
     * the key carries the type.
     */
    private static final Map<String, Route> routes = new HashMap<>();
    /**
     * -1 means no transition is pending; otherwise it holds the System.nanoTime() reading taken at
     * the opening client unload.
     */
    private static long pendingStartNs = -1L;
    /**
     * Stays -1 until a server stop is seen for the current pending transition.
     */
    private static long pendingServerStopNs = -1L;
    private static String pendingSource = "";

    record Route(String source, String destination, long count, double totalMs, double bestMs, double lastMs,
                 long lastEpochMs) {}

    private WorldTransitionTelemetry() {}

    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id,
                                       SessionDiagnostics diag) {
        // A null dataDir turns off persistence. Reconfiguring drops earlier routes and any pending
        // transition, so a transition that spans a reconfigure is never recorded.
        file = dataDir == null ? null : dataDir.resolve("transition-routes-v1.tsv");
        diagnostics = diag;
        identity = id;
        routes.clear();
        if (file != null) routes.putAll(read(file));
        pendingStartNs = -1L;
        pendingServerStopNs = -1L;
        pendingSource = "";
    }

    static synchronized void onClientLevelUnload(String sourceDimension) {
        long now = System.nanoTime();
        String source = clean(sourceDimension);
        // Reached only while a transition is pending and the server has not stopped.
        if (pendingStartNs >= 0L && pendingServerStopNs < 0L) {
            // A newer unload before the server has stopped restarts the pending transition.
            if (diagnostics != null) diagnostics.event("TRANSITION_REPLACED",
                    "reason=newer-client-unload oldSource=" + pendingSource + " newSource=" + source);
            pendingStartNs = now;
            pendingSource = source;
            return;
        }
        // Once the server has stopped, later unloads are ignored, so exit timing still runs from
        // the first unload.
        if (pendingStartNs >= 0L) return;
        pendingStartNs = now;
        pendingSource = source;
        if (diagnostics != null) diagnostics.event("TRANSITION_BEGIN", "source=" + pendingSource);
    }

    static synchronized void onClientLevelLoad(String destinationDimension) {
        if (pendingStartNs < 0L) return;
        String dest = clean(destinationDimension);
        // Example: a start of 1_000_000_000 ns and a current reading of 1_250_500_000 ns give
        // 250.5 ms.
        double ms = (System.nanoTime() - pendingStartNs) / 1_000_000.0D;
        String source = pendingSource;
        pendingStartNs = -1L;
        pendingServerStopNs = -1L;
        pendingSource = "";
        // Two different non-blank names count as a dimension change. The same name on both sides,
        // or a blank name on either side (null cleans to ""), is recorded as a world reload.
        if (!source.isBlank() && !dest.isBlank() && !source.equals(dest)) {
            record("DIMENSION", source, dest, ms);
        } else {
            record("WORLD_RELOAD", source, dest, ms);
        }
    }

    static synchronized void onServerStopping() {
        // Only the first stop of a pending transition is marked; a stop with no prior unload is
        // ignored.
        if (pendingStartNs < 0L || pendingServerStopNs >= 0L) return;
        pendingServerStopNs = System.nanoTime();
        if (diagnostics != null) {
            double unloadToStopMs = (pendingServerStopNs - pendingStartNs) / 1_000_000.0D;
            diagnostics.event("WORLD_EXIT_STAGE", "stage=CLIENT_UNLOAD_TO_SERVER_STOPPING wallMs="
                    + fmt(unloadToStopMs));
        }
    }

    static synchronized void onTitleScreen() {
        if (pendingStartNs < 0L) return;
        long now = System.nanoTime();
        double ms = (now - pendingStartNs) / 1_000_000.0D;
        // The second stage is logged only when a stop was marked, but the recorded time always
        // covers the full span from unload to menu.
        if (pendingServerStopNs >= 0L && diagnostics != null) {
            diagnostics.event("WORLD_EXIT_STAGE", "stage=SERVER_STOPPING_TO_MENU wallMs="
                    + fmt((now - pendingServerStopNs) / 1_000_000.0D));
        }
        String source = pendingSource;
        pendingStartNs = -1L;
        pendingServerStopNs = -1L;
        pendingSource = "";
        record("WORLD_EXIT", source, "MENU", ms);
    }

    static synchronized int routeConfidence(String source, String dest) {
        Route r = routes.get(key("DIMENSION", source, dest));
        if (r == null) return 0;
        // Confidence grows by 12 for each sample and is capped at 100: 8 samples give 96, and 9
        // give 108, capped to 100. Only DIMENSION routes count.
        return (int) Math.min(100L, r.count() * 12L);
    }

    /**
     * Returns destinations that have been observed after this source, ordered by sample count and then
     * by most recent use, at most {@code limit} entries.
     */
    static synchronized List<String> predictedDestinations(String source, int limit) {
        String src = clean(source);
        ArrayList<Route> rows = new ArrayList<>();
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            // Reload and exit entries are skipped, so predictions come from dimension changes
            // alone.
            if (!e.getKey().startsWith("DIMENSION\u001f")) continue;
            Route r = e.getValue();
            if (src.equals(r.source()) && !r.destination().isBlank()) rows.add(r);
        }
        rows.sort(Comparator.comparingLong(Route::count).reversed()
                .thenComparing(Comparator.comparingLong(Route::lastEpochMs).reversed()));
        ArrayList<String> out = new ArrayList<>();
        for (Route r : rows) {
            // A negative limit acts as 0 and yields an empty list.
            if (out.size() >= Math.max(0, limit)) break;
            if (!out.contains(r.destination())) out.add(r.destination());
        }
        return List.copyOf(out);
    }

    private static void record(String type, String source, String dest, double ms) {
        String key = key(type, source, dest);
        Route old = routes.get(key);
        long count = old == null ? 1L : old.count() + 1L;
        // Negative durations add nothing to the total, but best and last keep the raw value.
        // Example: count 2 and total 300, plus a 150 ms sample, give count 3, total 450 and
        // average 150.
        double total = (old == null ? 0.0D : old.totalMs()) + Math.max(0.0D, ms);
        double best = old == null ? ms : Math.min(old.bestMs(), ms);
        // The new timestamp sets this route's rank in prune and its tie-break in
        // predictedDestinations.
        Route updated = new Route(clean(source), clean(dest), count, total, best, ms, System.currentTimeMillis());
        routes.put(key, updated);
        // Pruning runs before writing, so the file never holds more routes than the retention
        // limit.
        prune();
        write();
        SessionBenchmarkSummary.observeTransition(type, ms);
        if (diagnostics != null) {
            diagnostics.event("TRANSITION", "type=" + type + " source=" + clean(source) + " dest=" + clean(dest)
                    + " wallMs=" + fmt(ms) + " samples=" + count + " bestMs=" + fmt(best)
                    + " avgMs=" + fmt(total / count));
        }
    }

    private static String key(String type, String s, String d) { return type + "\u001f" + clean(s) + "\u001f" + clean(d); }

    private static void prune() {
        // Keeps only the most recently used routes. Among equal timestamps, which one survives
        // depends on map iteration order.
        int limit = AdaptiveWorkingSetBudget.retention().transitionRoutes();
        if (routes.size() <= limit) return;
        ArrayList<Map.Entry<String, Route>> rows = new ArrayList<>(routes.entrySet());
        // Negating the timestamp sorts the newest entries first.
        rows.sort(java.util.Comparator.comparingLong(e -> -e.getValue().lastEpochMs()));
        routes.clear();
        for (int i = 0; i < Math.min(limit, rows.size()); i++) routes.put(rows.get(i).getKey(), rows.get(i).getValue());
    }

    private static void write() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            // One line per route holds the Base64url key, source and destination, followed by
            // count, total, best, last and epoch as plain numbers, all separated by tabs. Encoding
            // keeps the separator inside the key from clashing with the file layout.
            StringBuilder b = new StringBuilder("#").append(SCHEMA).append('\n');
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                Route r = e.getValue();
                b.append(enc(e.getKey())).append('\t').append(enc(r.source())).append('\t').append(enc(r.destination()))
                        .append('\t').append(r.count()).append('\t').append(r.totalMs()).append('\t')
                        .append(r.bestMs()).append('\t').append(r.lastMs()).append('\t').append(r.lastEpochMs()).append('\n');
            }
            // Writing to a sibling temp file and moving it over the target replaces the file
            // whole. Where an atomic move fails, a plain replace is used. Any failure is
            // swallowed, and the in-memory map stays updated.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (Throwable noAtomic) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); }
        } catch (Throwable ignored) {}
    }

    private static Map<String, Route> read(Path p) {
        HashMap<String, Route> out = new HashMap<>();
        if (p == null || !Files.isRegularFile(p)) return out;
        try {
            // A read failure or a bad number clears everything collected, so one malformed line
            // loses every stored route.
            List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).equals("#" + SCHEMA)) return out;
            int limit = AdaptiveWorkingSetBudget.retention().transitionRoutes();
            // Reading stops at the retention limit, and lines with fewer than 8 fields are
            // skipped.
            for (int i = 1; i < lines.size() && out.size() < limit; i++) {
                String[] a = lines.get(i).split("\\t", -1);
                if (a.length >= 8) out.put(dec(a[0]), new Route(dec(a[1]), dec(a[2]), Long.parseLong(a[3]),
                        Double.parseDouble(a[4]), Double.parseDouble(a[5]), Double.parseDouble(a[6]),
                        Long.parseLong(a[7])));
            }
        } catch (Throwable ignored) { out.clear(); }
        return out;
    }

    /**
     * Turns null into "" and replaces tabs and line breaks with spaces, so names cannot break file
     * lines or keys.
     */
    private static String clean(String s) { return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' '); }
    /**
     * Locale.ROOT keeps a dot as the decimal mark; for example, 12.3456 formats as "12.346".
     */
    private static String fmt(double v) { return String.format(Locale.ROOT, "%.3f", v); }
    private static String enc(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(clean(s).getBytes(StandardCharsets.UTF_8)); }
    /**
     * A field that cannot be decoded becomes "" instead of failing the whole load.
     */
    private static String dec(String s) { try { return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8); } catch (Throwable e) { return ""; } }
}
