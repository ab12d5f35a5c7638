/*
 * Keeps a bounded in-memory table of load "surfaces", each a scope plus a normalized semantic id
 * with timing statistics, and persists it to a per-pack, per-side TSV file. configure must run
 * first: it resets all shared static state, derives the file path, reloads saved rows and trims
 * them to the budget. discover adds unmeasured placeholders, observe folds timings into an EWMA
 * and worst case, and observeOpportunity and observeCritical derive an id and then delegate to
 * observe. bestSurgicalSurface and priorityBoost score the table for planning. Inserts and flush
 * cut the table back to the budget by retention score, and flush writes it through a temp file.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Bounded, persisted memory of discovery surfaces.
 *
 * <p>Every load/discovery opportunity that RenreLio observed can become a candidate surface,
 * prioritized by measurement, recency and observation count.</p>
 */
final class AdaptiveDiscoverySurfaceRegistry {
    /**
     * Written both as the header comment and as the first column of every row; read() skips any
     * row whose first column differs.
     */
    private static final String SCHEMA = "renrelio-discovery-surface-v1";

    /**
     * A surface with 0 observations and -1.0 for ewmaMs and worstMs is a discovered but unmeasured
     * placeholder; key is the scope name, '|' and the normalized id.
     */
    record Surface(
            String key,
            GeneratedLoadingArtifacts.Scope parent,
            String semanticId,
            long observations,
            double ewmaMs,
            double worstMs,
            long firstEpochMs,
            long lastEpochMs,
            String source
    ) {}

    /**
     * Insertion order is kept, so flush writes rows in map order, and bestSurgicalSurface breaks
     * score ties in favour of the earlier entry.
     */
    private static final Map<String, Surface> SURFACES = new LinkedHashMap<>();
    /**
     * Stays null without a data directory or identity; read and flush then do nothing and the
     * table lives only in memory.
     */
    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * Set by every change, including trims; flush writes only while it is set.
     */
    private static boolean dirty;
    /**
     * Surfaces dropped by trimming since the last configure; reported only through summary.
     */
    private static long evicted;

    private AdaptiveDiscoverySurfaceRegistry() {}

    static synchronized void configure(
            Path dataDir,
            AdaptiveLoadLearning.Identity id,
            SessionDiagnostics diag
    ) {
        identity = id;
        diagnostics = diag;
        SURFACES.clear();
        dirty = false;
        evicted = 0L;
        if (dataDir == null || id == null) {
            file = null;
        } else {
            // The first 24 characters of the sha256 of "packExactId|runtimeSide" give each pack
            // and side its own file.
            String env = GeneratedLoadingArtifacts
                    .sha256(id.packExactId() + '|' + id.runtimeSide())
                    .substring(0, 24);
            file = dataDir
                    .resolve("adaptive-intelligence-v1")
                    .resolve("coverage")
                    .resolve(env + "-surfaces.tsv");
        }
        // Trimming right after the read cuts a file saved under a larger budget down to the
        // current one.
        read();
        trimToBudget();
    }

    static synchronized void discover(
            GeneratedLoadingArtifacts.Scope parent,
            String semanticId,
            String source
    ) {
        if (parent == null) return;
        String id = normalize(semanticId);
        if (id.isEmpty()) return;
        String key = key(parent, id);
        // An existing entry is left untouched, so discovering never resets measured data or its
        // last-seen time.
        if (SURFACES.containsKey(key)) return;
        long now = System.currentTimeMillis();
        // first and last are both set to now, so a new placeholder counts as recent in
        // retentionScore and priorityBoost.
        SURFACES.put(key, new Surface(key, parent, id, 0L, -1.0, -1.0, now, now, clean(source)));
        dirty = true;
        trimIfOversized();
    }

    static synchronized void observe(
            GeneratedLoadingArtifacts.Scope parent,
            String semanticId,
            double ms,
            String source
    ) {
        // A null parent or a NaN, infinite, zero or negative timing records at most a placeholder
        // through discover, which itself ignores a null parent.
        if (parent == null || !Double.isFinite(ms) || ms <= 0.0) {
            discover(parent, semanticId, source);
            return;
        }
        String id = normalize(semanticId);
        if (id.isEmpty()) return;
        String key = key(parent, id);
        long now = System.currentTimeMillis();
        Surface old = SURFACES.get(key);
        long observations = old == null ? 1L : old.observations() + 1L;
        // The new sample gets weight 0.25: an old EWMA of 100 and a 200 ms sample give 125. A
        // placeholder's -1.0 (or any non-positive value) is replaced by the sample itself.
        double ewma = old == null || old.ewmaMs() <= 0.0 ? ms : old.ewmaMs() * .75 + ms * .25;
        // For a placeholder, max(-1.0, ms) is simply ms.
        double worst = old == null ? ms : Math.max(old.worstMs(), ms);
        long first = old == null ? now : old.firstEpochMs();
        String resolvedSource = clean(source);
        // A blank source keeps the one already stored instead of erasing it.
        if (resolvedSource.isEmpty() && old != null) resolvedSource = old.source();
        SURFACES.put(
                key,
                new Surface(key, parent, id, observations, ewma, worst, first, now, resolvedSource)
        );
        dirty = true;
        trimIfOversized();
    }

    static synchronized void observeOpportunity(
            GeneratedLoadingArtifacts.Scope parent,
            String reason,
            double ms
    ) {
        if (parent == null) return;
        String semantic = clean(reason);
        // Trailing timing suffixes are stripped so repeated samples of one opportunity land on one
        // surface: "chunk:ms=12.5" and "chunk:42" both become "chunk". marker > 0 requires some
        // text before the suffix.
        int marker = semantic.lastIndexOf(":ms=");
        if (marker > 0) {
            semantic = semantic.substring(0, marker);
        } else {
            int colon = semantic.lastIndexOf(':');
            if (colon > 0 && colon + 1 < semantic.length()) {
                try {
                    // Only a suffix that Double.parseDouble accepts is dropped; "a:b" fails to
                    // parse and stays whole.
                    Double.parseDouble(semantic.substring(colon + 1));
                    semantic = semantic.substring(0, colon);
                } catch (Throwable ignored) {
                    // The semantic identity did not contain a numeric suffix.
                }
            }
        }
        // The timing is passed on unchanged, so a non-positive ms here only discovers the surface.
        observe(parent, "opportunity/" + semantic, ms, "adaptive-opportunity");
    }

    static synchronized void observeCritical(
            String semanticId,
            double ms,
            String source
    ) {
        // The scope comes from keywords in the id; a null id maps to DISCOVERY with the id
        // "critical/".
        GeneratedLoadingArtifacts.Scope parent = inferParent(semanticId);
        observe(parent, "critical/" + normalize(semanticId), ms, source);
    }

    /**
     * Returns the observed surface with the highest cost-based score.
     *
     * <p>Measured cost dominates the score; recency and observation count weight it.</p>
     */
    static synchronized Surface bestSurgicalSurface() {
        Surface best = null;
        double bestScore = -1.0;
        long now = System.currentTimeMillis();
        for (Surface s : SURFACES.values()) {
            if (s == null || s.observations() <= 0L) continue;
            // Cost is the larger of the EWMA and 35% of the worst case: ewma 40 and worst 200 give
            // max(40, 70) = 70. Placeholders are already skipped above.
            double cost = Math.max(Math.max(0.0, s.ewmaMs()), Math.max(0.0, s.worstMs()) * 0.35);
            if (cost <= 0.0) continue;
            // Freshness is 1/(1 + days since last seen): 1.0 now and 0.5 after one day. It scales
            // the cost by a factor between 0.75 and 1.0.
            double freshness = s.lastEpochMs() <= 0L
                    ? 0.5
                    : 1.0 / (1.0 + Math.max(0L, now - s.lastEpochMs()) / 86_400_000.0);
            // The count factor is 1 + min(4, ln(1+n)) * 0.08, capped at 1.32 from n = 54. Cost 70,
            // seen just now, n = 1 gives 70 * 1.0 * 1.055 ≈ 73.9.
            double score = cost
                    * (0.75 + freshness * 0.25)
                    * (1.0 + Math.min(4.0, Math.log1p(s.observations())) * 0.08);
            // Strict comparison keeps the earlier entry on equal scores.
            if (best == null || score > bestScore) {
                best = s;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Converts the remembered surfaces of a scope into a capped planner priority.
     */
    static synchronized double priorityBoost(GeneratedLoadingArtifacts.Scope parent) {
        if (parent == null || SURFACES.isEmpty()) return 0.0;
        long now = System.currentTimeMillis();
        double boost = 0.0;
        int seen = 0;
        for (Surface s : SURFACES.values()) {
            if (s.parent() != parent) continue;
            seen++;
            // Each placeholder of the scope adds a flat 45,000, so three of them already reach the
            // overall cap.
            if (s.observations() == 0L) {
                // A facet with candidates but no measurements is the open-universe uncertainty region.
                boost += 45_000.0;
            }
            // A placeholder's -1.0 EWMA counts as zero cost; its staleness runs from the time it
            // was discovered.
            double cost = Math.max(0.0, s.ewmaMs());
            double staleDays = s.lastEpochMs() <= 0L
                    ? 7.0
                    : Math.min(14.0, Math.max(0L, now - s.lastEpochMs()) / 86_400_000.0);
            // Cost adds sqrt(ewma) * 120, capped at 12,000, and staleness adds days * 450, at most
            // 6,300 because days are capped at 14. An EWMA of 100 seen 2 days ago adds 1,200 + 900
            // = 2,100.
            boost += Math.min(12_000.0, Math.sqrt(cost) * 120.0) + Math.min(8_000.0, staleDays * 450.0);
        }
        // Each surface of the scope adds 350, capped at 20,000, which is reached from 58 surfaces.
        boost += Math.min(20_000.0, seen * 350.0);
        return Math.min(120_000.0, boost);
    }

    static synchronized int totalSurfaces() {
        return SURFACES.size();
    }

    static synchronized int observedSurfaces() {
        int n = 0;
        for (Surface s : SURFACES.values()) {
            if (s.observations() > 0L) n++;
        }
        return n;
    }

    /**
     * Frontier surfaces are those discovered but never measured.
     */
    static synchronized int frontierSurfaces() {
        return Math.max(0, totalSurfaces() - observedSurfaces());
    }

    static synchronized int budget() {
        // Read again on every call, so each trim uses the budget for the current identity.
        return AdaptiveWorkingSetBudget.current(identity).discoverySurfaces();
    }

    static synchronized String summary() {
        return "universe=OPEN surfaces="
                + observedSurfaces()
                + '/'
                + totalSurfaces()
                + " frontier="
                + frontierSurfaces()
                + " hotBudget="
                + budget()
                + " evictedDerived="
                + evicted;
    }

    static synchronized void flush() {
        // Trimming first keeps the saved file within budget; a trim that drops rows also sets
        // dirty.
        trimToBudget();
        if (!dirty || file == null) return;
        try {
            Files.createDirectories(file.getParent());
            StringBuilder b = new StringBuilder();
            b.append('#').append(SCHEMA).append('\n');
            for (Surface s : SURFACES.values()) {
                // Columns are schema, scope name, semantic id, observations, ewma, worst, first,
                // last and source. The key is not saved; read() rebuilds it. clean strips tabs and
                // line breaks so no value can split a row.
                b.append(String.join(
                        "\t",
                        SCHEMA,
                        s.parent().name(),
                        clean(s.semanticId()),
                        Long.toString(s.observations()),
                        fmt(s.ewmaMs()),
                        fmt(s.worstMs()),
                        Long.toString(s.firstEpochMs()),
                        Long.toString(s.lastEpochMs()),
                        clean(s.source())
                )).append('\n');
            }
            // Writing a sibling temp file and then moving it over the target means the target
            // never holds a partly written table.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(
                    tmp,
                    b.toString(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
            // An atomic replace is tried first; if the file system rejects it, a plain replacing
            // move is used.
            try {
                Files.move(
                        tmp,
                        file,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (Throwable noAtomic) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // dirty is cleared only after the move succeeds, so a failed write is retried on the
            // next flush.
            dirty = false;
        } catch (Throwable ignored) {
            // Persisting discovery memory is best-effort.
        }
    }

    private static void read() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line == null || line.isBlank() || line.startsWith("#")) continue;
                String[] a = line.split("\t", -1);
                // Rows with fewer than 9 columns or another schema tag are skipped; extra columns
                // are ignored.
                if (a.length < 9 || !SCHEMA.equals(a[0])) continue;
                // valueOf throws on an unknown scope name, and the catch below then discards every
                // row loaded so far, not just this one.
                GeneratedLoadingArtifacts.Scope parent = GeneratedLoadingArtifacts.Scope.valueOf(a[1]);
                // Normalizing again makes the rebuilt key match those produced by discover and
                // observe.
                String id = normalize(a[2]);
                String key = key(parent, id);
                SURFACES.put(
                        key,
                        new Surface(
                                key,
                                parent,
                                id,
                                Long.parseLong(a[3]),
                                Double.parseDouble(a[4]),
                                Double.parseDouble(a[5]),
                                Long.parseLong(a[6]),
                                Long.parseLong(a[7]),
                                clean(a[8])
                        )
                );
            }
        } catch (Throwable ignored) {
            // A malformed advisory index is ignored; the session can still discover and rebuild it.
            SURFACES.clear();
        }
    }

    private static void trimIfOversized() {
        int b = budget();
        // A slack of max(8, b/4) avoids a full sort on every insert: with a budget of 100, a trim
        // happens at 126 entries and cuts back to 100.
        if (SURFACES.size() > b + Math.max(8, b / 4)) trimToBudget();
    }

    private static void trimToBudget() {
        int b = budget();
        if (SURFACES.size() <= b) return;
        ArrayList<Surface> rows = new ArrayList<>(SURFACES.values());
        // Rows are ranked by retention score, highest first; equal scores keep the most recently
        // seen first.
        rows.sort(
                Comparator.comparingDouble(AdaptiveDiscoverySurfaceRegistry::retentionScore)
                        .reversed()
                        .thenComparing(
                                Comparator.comparingLong(Surface::lastEpochMs).reversed()
                        )
        );
        // The map is refilled in rank order, so after a trim iteration order and file row order
        // follow retention rank.
        SURFACES.clear();
        for (int i = 0; i < rows.size() && i < b; i++) {
            SURFACES.put(rows.get(i).key(), rows.get(i));
        }
        evicted += Math.max(0, rows.size() - b);
        dirty = true;
    }

    private static double retentionScore(Surface s) {
        // Placeholders get 1,000,000, which ranks them above measured surfaces unless a measured
        // cost is very large.
        double unobserved = s.observations() == 0L ? 1_000_000.0 : 0.0;
        // The last-seen time adds 0.0864 per day of recency, so it mostly breaks ties. Cost and
        // count dominate: worst 80, ewma 50 and n = 1 give 800 + 200 + about 347.
        double recent = Math.max(0L, s.lastEpochMs()) / 1_000_000_000.0;
        double cost = Math.max(0.0, s.worstMs()) * 10.0 + Math.max(0.0, s.ewmaMs()) * 4.0;
        double frequency = Math.log1p(Math.max(0L, s.observations())) * 500.0;
        return unobserved + recent + cost + frequency;
    }

    private static GeneratedLoadingArtifacts.Scope inferParent(String text) {
        // Keyword groups are tested in a fixed order and the first match wins, so "resource-save"
        // maps to RESOURCES, not WORLD_EXIT. Null or unmatched text falls back to DISCOVERY.
        String low = text == null ? "" : text.toLowerCase(java.util.Locale.ROOT);
        if (low.contains("resource")
                || low.contains("shader")
                || low.contains("texture")
                || low.contains("atlas")
                || low.contains("model")
                || low.contains("blockstate")
                || low.contains("language")
                || low.contains("font")
                || low.contains("sound")
                || low.contains("client_begin")
                || low.contains("load_finish")) {
            return GeneratedLoadingArtifacts.Scope.RESOURCES;
        }
        if (low.contains("server_join") || low.contains("server-join") || low.contains("connect")) {
            return GeneratedLoadingArtifacts.Scope.SERVER_JOIN;
        }
        if (low.contains("dimension") || low.contains("transition")) {
            return GeneratedLoadingArtifacts.Scope.DIMENSION;
        }
        if (low.contains("world_exit")
                || low.contains("world-exit")
                || low.contains("shutdown")
                || low.contains("stopping")
                || low.contains("save")
                || low.contains("flush")) {
            return GeneratedLoadingArtifacts.Scope.WORLD_EXIT;
        }
        if (low.contains("world_entry")
                || low.contains("world-entry")
                || low.contains("level-load")) {
            return GeneratedLoadingArtifacts.Scope.WORLD_ENTRY;
        }
        if (low.contains("self") || low.contains("maintenance") || low.contains("cache-budget")) {
            return GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD;
        }
        return GeneratedLoadingArtifacts.Scope.DISCOVERY;
    }

    private static String key(
            GeneratedLoadingArtifacts.Scope parent,
            String semanticId
    ) {
        return parent.name() + '|' + semanticId;
    }

    private static String normalize(String value) {
        // Lowercase, spaces become hyphens and runs of hyphens collapse to one, so "Chunk  Load"
        // and "chunk-load" share a key.
        String v = clean(value).toLowerCase(java.util.Locale.ROOT).replace(' ', '-');
        while (v.contains("--")) v = v.replace("--", "-");
        // Ids longer than 180 characters become 120 characters, '#' and 24 characters of the
        // sha256 of the full value, 145 in all.
        return v.length() <= 180
                ? v
                : v.substring(0, 120)
                + '#'
                + GeneratedLoadingArtifacts.sha256(v).substring(0, 24);
    }

    private static String clean(String s) {
        // Null becomes empty, and tabs and line breaks become spaces so stored values cannot break
        // the TSV layout.
        return s == null
                ? ""
                : s.replace('\t', ' ')
                .replace('\r', ' ')
                .replace('\n', ' ')
                .trim();
    }

    private static String fmt(double v) {
        // The root locale keeps '.' as the decimal separator, so Double.parseDouble can read the
        // value back; non-finite values are written as -1.
        return Double.isFinite(v) ? String.format(java.util.Locale.ROOT, "%.4f", v) : "-1";
    }
}
