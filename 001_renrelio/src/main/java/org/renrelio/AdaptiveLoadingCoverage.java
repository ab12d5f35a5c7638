/*
 * Keeps one Cell per loading scope, holding observation count, smoothed and worst duration, how
 * often it was selected as an opportunity and when it was last observed, and saves them to one TSV
 * file per identity. configure resets every cell, picks the file from a hash of pack id and
 * runtime side and loads saved rows. observe folds one metrics sample into the cells, counts the
 * selected opportunity, flushes the discovery-surface registry and rewrites the file. nextScopes
 * ranks scopes by a score that favors unobserved, slow and stale ones and penalizes frequently
 * selected ones. All cell state is guarded by the class lock through the synchronized methods.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

/**
 * Knowledge-coverage planner. It chooses which lifecycle scope to sample next,
 * preferring unobserved, costly and stale scopes over an already familiar one.
 */
final class AdaptiveLoadingCoverage {
    private static final String SCHEMA = "renrelio-adaptive-coverage-v1";

    /**
     * An ewmaMs or worstMs of -1.0 means no sample yet, and a lastEpochMs of 0 means never
     * observed.
     */
    record Cell(GeneratedLoadingArtifacts.Scope scope, long observations, double ewmaMs,
                double worstMs, long opportunities, long lastEpochMs) {
    }

    private static final EnumMap<GeneratedLoadingArtifacts.Scope, Cell> CELLS =
            new EnumMap<>(GeneratedLoadingArtifacts.Scope.class);
    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;

    private AdaptiveLoadingCoverage() {
    }

    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) {
        identity = id;
        diagnostics = diag;
        AdaptiveDiscoverySurfaceRegistry.configure(dataDir, id, diag);
        // Every scope gets a default cell before loading, so write always finds a cell for each
        // scope even if the file lacks some.
        CELLS.clear();
        for (GeneratedLoadingArtifacts.Scope scope : GeneratedLoadingArtifacts.Scope.values()) {
            CELLS.put(scope, new Cell(scope, 0L, -1.0, -1.0, 0L, 0L));
        }
        if (dataDir == null || id == null) {
            file = null;
        } else {
            // The first 24 characters of the hash name the file, so each pack and runtime side
            // pair keeps separate coverage.
            String safe = GeneratedLoadingArtifacts.sha256(id.packExactId() + "|" + id.runtimeSide()).substring(0, 24);
            file = dataDir.resolve("adaptive-intelligence-v1").resolve("coverage").resolve(safe + ".tsv");
        }
        // Loading happens after the reset, so saved rows replace the defaults scope by scope.
        read();
    }

    static synchronized void observe(
            SessionBenchmarkSummary.Metrics m,
            GeneratedLoadingArtifacts.Scope selectedOpportunity
    ) {
        if (m == null) {
            return;
        }
        observe(GeneratedLoadingArtifacts.Scope.DISCOVERY, m.startupMs());
        // Resources are scored by whichever is larger, startup resource time or reload time.
        observe(GeneratedLoadingArtifacts.Scope.RESOURCES, Math.max(m.startupResourceMs(), m.reloadMs()));
        observe(GeneratedLoadingArtifacts.Scope.WORLD_ENTRY, m.worldEntryMs());
        observe(GeneratedLoadingArtifacts.Scope.SERVER_JOIN, m.serverJoinMs());
        observe(GeneratedLoadingArtifacts.Scope.DIMENSION, m.transitionMs());
        observe(GeneratedLoadingArtifacts.Scope.WORLD_EXIT, m.exitMs());
        observe(GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD, m.selfOverheadMs());
        // Selection raises only the opportunity count; observations, durations and timestamp are
        // carried over unchanged.
        if (selectedOpportunity != null) {
            Cell c = CELLS.get(selectedOpportunity);
            if (c != null) {
                CELLS.put(selectedOpportunity, new Cell(c.scope(), c.observations(), c.ewmaMs(), c.worstMs(),
                        c.opportunities() + 1L, c.lastEpochMs()));
            }
        }
        // The file is rewritten on every call, even when no metric was positive and no cell
        // changed.
        AdaptiveDiscoverySurfaceRegistry.flush();
        write();
        if (diagnostics != null) {
            diagnostics.event("ADAPTIVE_COVERAGE", "side=" + AdaptiveAuthoritySide.runtime(identity)
                    + " baseCovered=" + coveredScopes() + "/" + baseScopeCount()
                    + " dynamic={" + AdaptiveDiscoverySurfaceRegistry.summary() + "}"
                    + " next=" + nextScopes(selectedOpportunity, 1));
        }
    }

    static synchronized List<GeneratedLoadingArtifacts.Scope> nextScopes(
            GeneratedLoadingArtifacts.Scope current,
            int max
    ) {
        ArrayList<Cell> cells = new ArrayList<>(CELLS.values());
        long now = System.currentTimeMillis();
        // Highest priority comes first; ties go to fewer observations, then to enum declaration
        // order.
        cells.sort(Comparator.comparingDouble((Cell c) -> priority(c, current, now)).reversed()
                .thenComparingLong(Cell::observations)
                .thenComparingInt(c -> c.scope().ordinal()));
        ArrayList<GeneratedLoadingArtifacts.Scope> out = new ArrayList<>();
        for (Cell c : cells) {
            // The current scope is left out here as well as being pushed down by its penalty in
            // priority.
            if (c.scope() == current) {
                continue;
            }
            out.add(c.scope());
            if (out.size() >= Math.max(0, max)) {
                break;
            }
        }
        return out;
    }

    static synchronized int coveredScopes() {
        int n = 0;
        for (Cell c : CELLS.values()) {
            // A scope counts as covered once it has either been observed or been selected as an
            // opportunity.
            if (c.observations() > 0L || c.opportunities() > 0L) {
                n++;
            }
        }
        return n;
    }

    static int baseScopeCount() {
        return GeneratedLoadingArtifacts.Scope.values().length;
    }

    static String openUniverseSummary() {
        return "base=" + coveredScopes() + "/" + baseScopeCount()
                + " dynamic={" + AdaptiveDiscoverySurfaceRegistry.summary() + "}";
    }

    static synchronized String summary() {
        StringBuilder b = new StringBuilder();
        for (GeneratedLoadingArtifacts.Scope s : GeneratedLoadingArtifacts.Scope.values()) {
            Cell c = CELLS.get(s);
            if (b.length() > 0) {
                b.append(',');
            }
            // Lists observation counts in enum order, for example "DISCOVERY:3,RESOURCES:0,...".
            b.append(s.name()).append(':').append(c == null ? 0L : c.observations());
        }
        return b.toString();
    }

    private static void observe(GeneratedLoadingArtifacts.Scope scope, double ms) {
        // Non-finite and non-positive durations are ignored, so a zero metric is treated as not
        // measured.
        if (!Double.isFinite(ms) || ms <= 0.0) {
            return;
        }
        Cell c = CELLS.get(scope);
        if (c == null) {
            c = new Cell(scope, 0L, -1.0, -1.0, 0L, 0L);
        }
        // The first sample sets the average directly; after that, for example, a previous 100 ms
        // and a new 200 ms give 100*0.75 + 200*0.25 = 125 ms.
        double ewma = c.ewmaMs() <= 0.0 ? ms : c.ewmaMs() * 0.75 + ms * 0.25;
        // worstMs starts at -1.0, so the first positive sample always becomes the worst.
        double worst = Math.max(c.worstMs(), ms);
        CELLS.put(scope, new Cell(scope, c.observations() + 1L, ewma, worst, c.opportunities(), System.currentTimeMillis()));
    }

    private static double priority(Cell c, GeneratedLoadingArtifacts.Scope current, long now) {
        // Under-sampling bonus: 0 observations give 1,000,000, 1 gives 250,000, 2 gives 125,000,
        // and 3 or more give 0.
        double under = c.observations() == 0L ? 1_000_000.0 : (c.observations() < 3L ? 250_000.0 / c.observations() : 0.0);
        double cost = Math.max(0.0, c.ewmaMs());
        // Staleness is capped at 7 days, and a never-observed cell counts as the full 7.
        double staleDays = c.lastEpochMs() <= 0L ? 7.0 : Math.min(7.0, Math.max(0L, now - c.lastEpochMs()) / 86_400_000.0);
        // Each selection subtracts 2,500, up to 50,000 after 20 selections.
        double opportunityPenalty = Math.min(50_000.0, c.opportunities() * 2_500.0);
        double currentPenalty = c.scope() == current ? 1_000_000.0 : 0.0;
        double dynamicSurfaceBoost = AdaptiveDiscoverySurfaceRegistry.priorityBoost(c.scope());
        // Example: 2 observations, ewma 400 ms, last seen 3.5 days ago, 4 selections, no boost:
        // 125,000 + 400*(1 + 0.28) = 125,512, minus 10,000 gives 115,512.
        return under + cost * (1.0 + staleDays * 0.08) + dynamicSurfaceBoost - opportunityPenalty - currentPenalty;
    }

    private static void read() {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] a = line.split("\t", -1);
                // Rows with fewer than seven fields or a different schema tag are skipped; the #
                // header was skipped above.
                if (a.length < 7 || !SCHEMA.equals(a[0])) {
                    continue;
                }
                // An unknown scope name or a bad number throws, and the surrounding catch ends
                // reading there, so rows after it stay at their defaults.
                GeneratedLoadingArtifacts.Scope scope = GeneratedLoadingArtifacts.Scope.valueOf(a[1]);
                CELLS.put(scope, new Cell(scope, Long.parseLong(a[2]), Double.parseDouble(a[3]),
                        Double.parseDouble(a[4]), Long.parseLong(a[5]), Long.parseLong(a[6])));
            }
        } catch (Throwable ignored) {
        }
    }

    private static void write() {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            // The header starts with #, which read skips when loading.
            StringBuilder b = new StringBuilder("#").append(SCHEMA).append('\n');
            for (GeneratedLoadingArtifacts.Scope scope : GeneratedLoadingArtifacts.Scope.values()) {
                Cell c = CELLS.get(scope);
                b.append(String.join("\t", SCHEMA, scope.name(), Long.toString(c.observations()),
                        fmt(c.ewmaMs()), fmt(c.worstMs()), Long.toString(c.opportunities()),
                        Long.toString(c.lastEpochMs()))).append('\n');
            }
            // The content goes to a sibling .tmp file first and is then moved over the real file,
            // atomically where supported.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable ignored) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps a '.' decimal point that Double.parseDouble in read accepts;
        // non-finite values are written as -1.
        return Double.isFinite(v) ? String.format(Locale.ROOT, "%.4f", v) : "-1";
    }
}
