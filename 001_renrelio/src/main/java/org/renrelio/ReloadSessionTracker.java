/*
 * Times each resource reload from the moment a loading overlay appears until it clears, classifies
 * it by comparing the resource and shader selection snapshots taken at start and end, and
 * accumulates timing rows keyed by type and final selection. configure must run first: it loads
 * the history file, resets the counters and records the baseline selection. onTick drives the
 * state machine, starting a reload through onLoadingOverlayShown and finishing it on the first
 * tick without the overlay, while onPackOrShaderUi only supplies a hint used when no selection
 * change is seen. Each finished reload trims rows to the retention limit and rewrites the file,
 * and onCleanShutdown counts an unfinished reload as incomplete before a final write. Every
 * non-private method is synchronized on the class, so all static state is shared under one lock.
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
 * Durable evidence for actual resource reloads. Repeated resource-pack and shader reloads are measured locally and accumulated by selection
 * snapshot.
 */
final class ReloadSessionTracker {
    /**
     * Written as the file's first line; read discards the whole file unless its first line matches
     * exactly, so changing this string drops existing history.
     */
    private static final String SCHEMA = "renrelio-reload-history-v1";

    /**
     * count and totalMs give the average, bestMs is the minimum seen, and lastEpochMs decides
     * which rows survive trimming.
     */
    record Row(String type, String resourceKey, String shaderKey, long count, double totalMs, double bestMs, double lastMs, long lastEpochMs) {}
    record Stats(long reloads, long completed, long incomplete, int knownPatterns) {}

    private static final Map<String, Row> ROWS = new HashMap<>();
    private static Path file;
    private static SessionDiagnostics diagnostics;
    private static boolean active;
    private static long startNs;
    private static AdaptiveAssetPrefetch.SelectionSnapshot startSelection;
    /**
     * Baseline for classify when a reload has no start snapshot; updated to the end selection
     * after each finished reload.
     */
    private static AdaptiveAssetPrefetch.SelectionSnapshot lastStableSelection;
    private static String pendingUiHint = "";
    private static long reloads;
    private static long completed;
    private static long incomplete;

    private ReloadSessionTracker() {}

    static synchronized void configure(Path dataDir, SessionDiagnostics diag) {
        diagnostics = diag;
        // A null data directory turns persistence off: nothing is read here and flush returns at
        // once.
        file = dataDir == null ? null : dataDir.resolve("reload-history-v1.tsv");
        ROWS.clear();
        if (file != null) ROWS.putAll(read(file));
        active = false;
        startNs = -1L;
        startSelection = null;
        lastStableSelection = AdaptiveAssetPrefetch.selectionSnapshot();
        pendingUiHint = "";
        reloads = completed = incomplete = 0L;
    }

    static synchronized void onPackOrShaderUi(String screenClassName) {
        if (screenClassName == null) return;
        // The shader test runs first, so a name containing both words gives SHADER_UI; a name with
        // neither keeps the earlier hint.
        String low = screenClassName.toLowerCase(Locale.ROOT);
        if (low.contains("shader")) pendingUiHint = "SHADER_UI";
        else if (low.contains("pack")) pendingUiHint = "RESOURCE_UI";
    }

    static synchronized void onLoadingOverlayShown() {
        // Guards against counting one reload twice while the overlay stays up.
        if (active) return;
        active = true;
        reloads++;
        startNs = System.nanoTime();
        startSelection = AdaptiveAssetPrefetch.selectionSnapshot();
        SessionDiagnostics diag = diagnostics;
        if (diag != null) diag.event("RESOURCE_RELOAD_BEGIN", "hint=" + clean(pendingUiHint) + " resources=" + startSelection.resourceCount() + " shaders=" + startSelection.shaderCount());
    }

    static synchronized void onTick(String currentScreenClassName, String currentOverlayClassName) {
        // The overlay is matched by exact class name, whether it is shown as the overlay or as the
        // screen.
        boolean loadingOverlay = "net.minecraft.client.gui.screens.LoadingOverlay".equals(currentOverlayClassName)
                || "net.minecraft.client.gui.screens.LoadingOverlay".equals(currentScreenClassName);
        // Returning here keeps a reload open for as long as the overlay is visible; the first tick
        // without it calls finish.
        if (loadingOverlay) { if (!active) onLoadingOverlayShown(); return; }
        if (active) finish("OVERLAY_CLEARED");
    }

    static synchronized void onCleanShutdown() {
        // The elapsed time of an unfinished reload is not stored in any row.
        if (active) { incomplete++; SessionDiagnostics diag = diagnostics; if (diag != null) diag.event("RESOURCE_RELOAD_INCOMPLETE", "reason=shutdown"); }
        active = false;
        flush();
    }

    static synchronized Stats stats() { return new Stats(reloads, completed, incomplete, ROWS.size()); }

    private static void finish(String reason) {
        if (!active || startNs < 0L) return;
        // Negative elapsed time is clamped to zero; 1,250,000,000 ns gives 1250.0 ms.
        double ms = Math.max(0.0, (System.nanoTime() - startNs) / 1_000_000.0);
        AdaptiveAssetPrefetch.SelectionSnapshot end = AdaptiveAssetPrefetch.selectionSnapshot();
        String type = classify(startSelection, end, pendingUiHint);
        // Example: an existing row with count 2, total 3000 ms and best 1400 ms plus a 1200 ms
        // reload becomes count 3, total 4200 ms, best 1200 ms, average 1400 ms.
        Row old = ROWS.get(key(type, end));
        long count = old == null ? 1L : old.count + 1L;
        double total = (old == null ? 0.0 : old.totalMs) + ms;
        double best = old == null ? ms : Math.min(old.bestMs, ms);
        Row now = new Row(type, end.resourcesKey(), end.shadersKey(), count, total, best, ms, System.currentTimeMillis());
        ROWS.put(key(type, end), now);
        // Trimming before flush keeps the written file within the retention limit.
        prune(); flush(); completed++; SessionBenchmarkSummary.observeReload(ms);
        SessionDiagnostics diag = diagnostics;
        if (diag != null) diag.event("RESOURCE_RELOAD_ACTUAL", "type=" + type + " wallMs=" + fmt(ms) + " samples=" + count + " bestMs=" + fmt(best) + " avgMs=" + fmt(total / count) + " reason=" + clean(reason) + " resources=" + end.resourceCount() + " shaders=" + end.shaderCount());
        lastStableSelection = end;
        active = false; startNs = -1L; startSelection = null; pendingUiHint = "";
    }

    private static String classify(AdaptiveAssetPrefetch.SelectionSnapshot start, AdaptiveAssetPrefetch.SelectionSnapshot end, String hint) {
        if (start == null) start = lastStableSelection;
        if (start != null && end != null) {
            boolean resourceChanged = !start.resourcesKey().equals(end.resourcesKey());
            boolean shaderChanged = !start.shadersKey().equals(end.shadersKey());
            // A change on both sides is checked first so it is not reported as only one kind.
            if (shaderChanged && resourceChanged) return "RESOURCE_AND_SHADER_CHANGE";
            if (shaderChanged) return "SHADER_CHANGE";
            if (resourceChanged) return "RESOURCE_PACK_CHANGE";
        }
        // Hints are consulted only when both keys match or a snapshot is missing.
        if ("SHADER_UI".equals(hint)) return "SHADER_RELOAD";
        if ("RESOURCE_UI".equals(hint)) return "RESOURCE_RELOAD";
        return "GENERAL_RESOURCE_RELOAD";
    }

    /**
     * Parts are joined with the unit separator character; a null snapshot contributes empty key
     * parts.
     */
    private static String key(String type, AdaptiveAssetPrefetch.SelectionSnapshot s) { return type + '\u001f' + (s == null ? "" : s.resourcesKey()) + '\u001f' + (s == null ? "" : s.shadersKey()); }
    private static void prune() {
        int historyLimit = AdaptiveWorkingSetBudget.historyRetention().reloadRows();
        if (ROWS.size() <= historyLimit) return;
        ArrayList<Map.Entry<String, Row>> rows = new ArrayList<>(ROWS.entrySet());
        // Negated timestamps sort newest first, so the loop below keeps the historyLimit most
        // recent rows.
        rows.sort(Comparator.comparingLong((Map.Entry<String, Row> e) -> -e.getValue().lastEpochMs()));
        ROWS.clear(); for (int i = 0; i < Math.min(historyLimit, rows.size()); i++) ROWS.put(rows.get(i).getKey(), rows.get(i).getValue());
    }
    private static void flush() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            // Layout: a header line, then nine tab-separated fields per row, four Base64-encoded
            // strings followed by the count and timings as plain numbers.
            StringBuilder b = new StringBuilder("#").append(SCHEMA).append('\n');
            for (Map.Entry<String, Row> e : ROWS.entrySet()) {
                Row r = e.getValue();
                b.append(enc(e.getKey())).append('\t').append(enc(r.type())).append('\t').append(enc(r.resourceKey())).append('\t').append(enc(r.shaderKey())).append('\t').append(r.count()).append('\t').append(r.totalMs()).append('\t').append(r.bestMs()).append('\t').append(r.lastMs()).append('\t').append(r.lastEpochMs()).append('\n');
            }
            // Writing to a sibling temp file and moving it over the target avoids leaving a
            // half-written file; an atomic move is tried first, then a plain replace, and any
            // failure leaves the in-memory rows untouched.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (Throwable noAtomic) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); }
        } catch (Throwable ignored) {}
    }
    private static Map<String, Row> read(Path p) {
        HashMap<String, Row> out = new HashMap<>();
        if (p == null || !Files.isRegularFile(p)) return out;
        try {
            List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).equals("#" + SCHEMA)) return out;
            for (int i = 1; i < lines.size(); i++) {
                String[] f = lines.get(i).split("\\t", -1);
                // Short lines are skipped, but a number that fails to parse throws and the catch
                // below empties the whole result.
                if (f.length < 9) continue;
                String key = dec(f[0]);
                Row r = new Row(dec(f[1]), dec(f[2]), dec(f[3]), Long.parseLong(f[4]), Double.parseDouble(f[5]), Double.parseDouble(f[6]), Double.parseDouble(f[7]), Long.parseLong(f[8]));
                out.put(key, r);
            }
            // Same newest-first trim as prune, so an oversized file loads within the current
            // limit.
            int historyLimit = AdaptiveWorkingSetBudget.historyRetention().reloadRows();
            if (out.size() > historyLimit) {
                ArrayList<Map.Entry<String, Row>> rows = new ArrayList<>(out.entrySet());
                rows.sort(Comparator.comparingLong((Map.Entry<String, Row> e) -> -e.getValue().lastEpochMs()));
                out.clear(); for (int i = 0; i < Math.min(historyLimit, rows.size()); i++) out.put(rows.get(i).getKey(), rows.get(i).getValue());
            }
        } catch (Throwable ignored) { out.clear(); }
        return out;
    }
    /**
     * Replaces tabs and line breaks with spaces so event text stays on one line.
     */
    private static String clean(String s) { return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' '); }
    private static String fmt(double v) { return String.format(Locale.ROOT, "%.3f", v); }
    /**
     * URL-safe Base64 without padding cannot contain a tab, so fields never break the row format;
     * text is cleaned before encoding.
     */
    private static String enc(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(clean(s).getBytes(StandardCharsets.UTF_8)); }
    /**
     * Malformed Base64 decodes to an empty string instead of failing the load.
     */
    private static String dec(String s) { try { return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8); } catch (Throwable e) { return ""; } }
}
