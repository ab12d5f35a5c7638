/*
 * Counts how often each loading scope, capability and authority side is exercised during the
 * current session, and keeps a bounded history of those counts on disk, so callers can check
 * whether a strategy's focus really ran. configure clears every counter, then loads the history
 * file. bind sets the strategy and plan labels. record, recordSide and markSideParticipation
 * increment counters and forward each call to AdaptiveExecutionReceipt. exposed, proofMask and
 * historicalExposure answer queries from the live counters and the history. finishClean snapshots
 * one row per scope and rewrites the file. All state is static and every public entry point is
 * synchronized on the class, so private read and write run only under that lock.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

final class AdaptiveExecutionWitness {
    /**
     * Tag for the header line and for each row written by write(); read() accepts rows tagged with
     * this or with SCHEMA_V1 and skips any others.
     */
    private static final String SCHEMA = "renrelio-execution-witness-v2";

    private static final String SCHEMA_V1 = "renrelio-execution-witness-v1";
    /**
     * Cap on stored rows. finishClean adds one row per scope, so with the seven scopes handled in
     * metricPresent the history holds about 73 sessions (73 × 7 = 511).
     */
    private static final int MAX_HISTORY = 512;
    /**
     * Per-scope call count and summed non-negative units since the last configure; exposed(),
     * calls() and units() read these.
     */
    private static final EnumMap<GeneratedLoadingArtifacts.Scope, Long> CALLS =
            new EnumMap<>(GeneratedLoadingArtifacts.Scope.class);
    private static final EnumMap<GeneratedLoadingArtifacts.Scope, Long> UNITS =
            new EnumMap<>(GeneratedLoadingArtifacts.Scope.class);
    /**
     * Per-capability call count, incremented by recordSide whenever a capability is given.
     */
    private static final EnumMap<LoadingSafetyFirewall.Capability, Long> CAP_CALLS =
            new EnumMap<>(LoadingSafetyFirewall.Capability.class);
    /**
     * Call counts per authority side and per scope, from which proofMask builds a side bit mask.
     * The inner maps are created only by configure, so before configure recordSide finds no map
     * and skips side counting.
     */
    private static final EnumMap<AdaptiveAuthoritySide.Side,
            EnumMap<GeneratedLoadingArtifacts.Scope, Long>> SIDE_CALLS =
            new EnumMap<>(AdaptiveAuthoritySide.Side.class);
    /**
     * Rows loaded from disk plus one row per scope for each finishClean, oldest first, trimmed
     * from the front to MAX_HISTORY.
     */
    private static final List<Row> HISTORY = new ArrayList<>();

    /**
     * Target TSV path, or null when configure received no data directory, in which case read and
     * write do nothing.
     */
    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * Labels stamped into history rows and compared by historicalExposure; bind and finishClean
     * set them, and configure resets them to empty.
     */
    private static String activeStrategy = "";
    private static String activePlan = "";

    private AdaptiveExecutionWitness() {
    }

    /**
     * HISTORY is cleared before read() because read appends to it. identity is assigned first
     * because read resolves sides through it. Every scope, capability and side is seeded with zero
     * so later lookups always find a value.
     */
    static synchronized void configure(Path dataDir,
                                       AdaptiveLoadLearning.Identity id,
                                       SessionDiagnostics diag) {
        identity = id;
        diagnostics = diag;
        file = dataDir == null
                ? null
                : dataDir.resolve("adaptive-intelligence-v1")
                .resolve("execution-witness-history-v1.tsv");
        CALLS.clear();
        UNITS.clear();
        CAP_CALLS.clear();
        SIDE_CALLS.clear();
        HISTORY.clear();
        for (GeneratedLoadingArtifacts.Scope s : GeneratedLoadingArtifacts.Scope.values()) {
            CALLS.put(s, 0L);
            UNITS.put(s, 0L);
        }
        for (LoadingSafetyFirewall.Capability c : LoadingSafetyFirewall.Capability.values())
            CAP_CALLS.put(c, 0L);
        for (AdaptiveAuthoritySide.Side side : AdaptiveAuthoritySide.Side.values()) {
            EnumMap<GeneratedLoadingArtifacts.Scope, Long> map = new EnumMap<>(
                    GeneratedLoadingArtifacts.Scope.class);
            for (GeneratedLoadingArtifacts.Scope s : GeneratedLoadingArtifacts.Scope.values())
                map.put(s, 0L);
            SIDE_CALLS.put(side, map);
        }
        activeStrategy = "";
        activePlan = "";
        read();
    }

    /**
     * A null argument leaves that label unchanged, so a caller can update the plan alone.
     */
    static synchronized void bind(String strategyIdentity, String planIdentity) {
        if (strategyIdentity != null) activeStrategy = strategyIdentity;
        if (planIdentity != null) activePlan = planIdentity;
    }

    /**
     * Attributes the call to the runtime side derived from the configured identity.
     */
    static synchronized void record(GeneratedLoadingArtifacts.Scope scope,
                                    LoadingSafetyFirewall.Capability capability,
                                    long units,
                                    String source) {
        recordSide(AdaptiveAuthoritySide.runtime(identity), scope, capability, units, source);
    }

    /**
     * A null side falls back to the runtime side, and a null scope counts only the capability.
     * Negative units count as zero, so units = -3 adds 0 to UNITS. The receipt receives every
     * call, even one with a null scope.
     */
    static synchronized void recordSide(AdaptiveAuthoritySide.Side side,
                                        GeneratedLoadingArtifacts.Scope scope,
                                        LoadingSafetyFirewall.Capability capability,
                                        long units,
                                        String source) {
        AdaptiveAuthoritySide.Side actual = side == null
                ? AdaptiveAuthoritySide.runtime(identity)
                : side;
        if (scope != null) {
            CALLS.put(scope, CALLS.getOrDefault(scope, 0L) + 1L);
            UNITS.put(scope, UNITS.getOrDefault(scope, 0L)
                    + Math.max(0L, units));
            EnumMap<GeneratedLoadingArtifacts.Scope, Long> sideMap = SIDE_CALLS.get(actual);
            if (sideMap != null)
                sideMap.put(scope, sideMap.getOrDefault(scope, 0L) + 1L);
        }
        if (capability != null)
            CAP_CALLS.put(capability,
                    CAP_CALLS.getOrDefault(capability, 0L) + 1L);

        AdaptiveExecutionReceipt.record(actual, scope, capability, units);
        // CALLS already includes this call, so the check logs calls one to four per scope since
        // configure and keeps the log bounded.
        if (diagnostics != null && scope != null && CALLS.get(scope) <= 4L)
            diagnostics.event("ADAPTIVE_EXECUTION_WITNESS",
                    "side=" + actual
                            + " scope=" + scope
                            + " capability="
                            + (capability == null ? "NONE" : capability)
                            + " units=" + Math.max(0L, units)
                            + " source=" + clean(source));
    }

    /**
     * Records that a side took part in a scope as one unit with no capability, prefixing the
     * source so the diagnostic line shows where it came from.
     */
    static synchronized void markSideParticipation(
            AdaptiveAuthoritySide.Side side,
            GeneratedLoadingArtifacts.Scope scope,
            String source) {
        recordSide(side, scope, null, 1L,
                "participation:" + clean(source));
    }
    /**
     * True only if three checks pass: the focus scope ran at least once, the sides that ran it
     * satisfy the strategy's authority side as judged by proofSatisfied, and the benchmark has a
     * positive finite metric for that scope.
     */
    static synchronized boolean exposed(GeneratedLoadingArtifacts.Strategy strategy,
                                        SessionBenchmarkSummary.Metrics m) {
        if (strategy == null || m == null) return false;
        GeneratedLoadingArtifacts.Scope scope = strategy.focus();
        if (CALLS.getOrDefault(scope, 0L) <= 0L) return false;
        if (!AdaptiveAuthoritySide.proofSatisfied(
                strategy.authoritySide(), proofMask(scope), scope))
            return false;
        return metricPresent(scope, m);
    }

    /**
     * Same as the strategy form, but without the side proof check.
     */
    static synchronized boolean exposed(GeneratedLoadingArtifacts.Scope scope,
                                        SessionBenchmarkSummary.Metrics m) {
        if (scope == null || m == null || CALLS.getOrDefault(scope, 0L) <= 0L)
            return false;
        return metricPresent(scope, m);
    }

    /**
     * Maps each scope to the benchmark timing that measures it; RESOURCES accepts either reload
     * time or startup resource time. The switch has no default, so every new Scope constant must
     * be added here to compile.
     */
    private static boolean metricPresent(GeneratedLoadingArtifacts.Scope scope,
                                         SessionBenchmarkSummary.Metrics m) {
        return switch (scope) {
            case DISCOVERY, SELF_OVERHEAD -> positive(m.startupMs());
            case RESOURCES -> positive(m.reloadMs())
                    || positive(m.startupResourceMs());
            case WORLD_ENTRY -> positive(m.worldEntryMs());
            case SERVER_JOIN -> positive(m.serverJoinMs());
            case DIMENSION -> positive(m.transitionMs());
            case WORLD_EXIT -> positive(m.exitMs());
        };
    }

    /**
     * ORs bit(side) for each side with at least one call in the scope. If two sides both ran it,
     * the mask is the OR of both bits; if none did, it is 0.
     */
    static synchronized int proofMask(
            GeneratedLoadingArtifacts.Scope scope) {
        if (scope == null) return 0;
        int mask = 0;
        for (AdaptiveAuthoritySide.Side side :
                AdaptiveAuthoritySide.Side.values()) {
            EnumMap<GeneratedLoadingArtifacts.Scope, Long> m =
                    SIDE_CALLS.get(side);
            if (m != null && m.getOrDefault(scope, 0L) > 0L)
                mask |= AdaptiveAuthoritySide.bit(side);
        }
        return mask;
    }

    /**
     * Merges every scope's mask into one long through packProof, which decides where each scope's
     * bits go.
     */
    static synchronized long packedProofs() {
        long packed = 0L;
        for (GeneratedLoadingArtifacts.Scope scope :
                GeneratedLoadingArtifacts.Scope.values())
            packed |= AdaptiveAuthoritySide.packProof(
                    scope, proofMask(scope));
        return packed;
    }

    /**
     * Scans the history newest first and returns the mask of the latest row for the scope with at
     * least one call. Without an identity, or with an empty pack id, rows from any pack match.
     * Returns 0 when no row qualifies.
     */
    static synchronized int recentProofMask(
            GeneratedLoadingArtifacts.Scope scope) {
        if (scope == null) return 0;
        String pack = identity == null ? "" : identity.packExactId();
        for (int i = HISTORY.size() - 1; i >= 0; i--) {
            Row r = HISTORY.get(i);
            if (r.scope() == scope
                    && (pack.isEmpty()
                    || pack.equals(r.packExact()))
                    && r.calls() > 0L)
                return r.sideProofMask();
        }
        return 0;
    }

    /**
     * Returns true at once unless the scope is SERVER_JOIN or the side is CROSS_SIDE. Otherwise
     * the live counters count when the strategy is the active one; if not, a history row must
     * match strategy, scope, pack, side and proof. Both paths require the evidence time to be
     * within 15 seconds, of the current clock for live counters and of the row's epoch for
     * history: a gap of 10,000 ms passes and 20,000 ms fails.
     */
    static synchronized boolean historicalExposure(
            String strategyIdentity,
            GeneratedLoadingArtifacts.Scope scope,
            AdaptiveAuthoritySide.Side authoritySide,
            long evidenceEpochMs) {
        if (scope != GeneratedLoadingArtifacts.Scope.SERVER_JOIN
                && authoritySide != AdaptiveAuthoritySide.Side.CROSS_SIDE)
            return true;
        if (strategyIdentity != null
                && strategyIdentity.equals(activeStrategy)
                && AdaptiveAuthoritySide.proofSatisfied(
                authoritySide, proofMask(scope), scope)
                && Math.abs(System.currentTimeMillis()
                - evidenceEpochMs) <= 15_000L)
            return true;
        for (int i = HISTORY.size() - 1; i >= 0; i--) {
            Row r = HISTORY.get(i);
            if (r.strategy().equals(strategyIdentity)
                    && r.scope() == scope
                    && r.calls() > 0L
                    && (identity == null
                    || identity.packExactId()
                    .equals(r.packExact()))
                    && r.authoritySide() == authoritySide
                    && AdaptiveAuthoritySide.proofSatisfied(
                    authoritySide, r.sideProofMask(), scope)
                    && Math.abs(r.epochMs() - evidenceEpochMs)
                    <= 15_000L)
                return true;
        }
        return false;
    }

    /**
     * Uses the strategy's own authority side, or the preferred side for the scope when the id
     * resolves to no strategy.
     */
    static synchronized boolean historicalExposure(String strategyIdentity,
                                                   GeneratedLoadingArtifacts.Scope scope,
                                                   long evidenceEpochMs) {
        GeneratedLoadingArtifacts.Strategy s =
                AdaptiveLoadingIntelligence.strategyById(strategyIdentity);
        AdaptiveAuthoritySide.Side side = s == null
                ? AdaptiveAuthoritySide.preferredFor(scope, identity)
                : s.authoritySide();
        return historicalExposure(strategyIdentity, scope, side,
                evidenceEpochMs);
    }

    /**
     * A null scope reads as zero.
     */
    static synchronized long calls(GeneratedLoadingArtifacts.Scope scope) {
        return scope == null ? 0L : CALLS.getOrDefault(scope, 0L);
    }

    static synchronized long units(GeneratedLoadingArtifacts.Scope scope) {
        return scope == null ? 0L : UNITS.getOrDefault(scope, 0L);
    }

    /**
     * Appends one row per scope, all sharing one timestamp, pack id and label pair, then trims the
     * oldest rows and persists them. Counters are not reset here, so a second call before
     * configure stores the same cumulative counts again.
     */
    static synchronized void finishClean(GeneratedLoadingArtifacts.Strategy strategy,
                                         SessionBenchmarkSummary.Metrics metrics) {
        if (strategy != null) activeStrategy = strategy.identity();
        long now = System.currentTimeMillis();
        String pack = identity == null ? "" : identity.packExactId();
        AdaptiveAuthoritySide.Side authority =
                strategy == null
                        ? AdaptiveAuthoritySide.runtime(identity)
                        : strategy.authoritySide();
        for (GeneratedLoadingArtifacts.Scope s : GeneratedLoadingArtifacts.Scope.values()) {
            HISTORY.add(new Row(now, pack, activeStrategy, activePlan,
                    s, authority, proofMask(s), calls(s), units(s)));
        }
        while (HISTORY.size() > MAX_HISTORY) HISTORY.remove(0);
        write();
        // The exposure event is logged only when a strategy was given.
        if (diagnostics != null && strategy != null) {
            diagnostics.event("ADAPTIVE_EXPOSURE", "strategy=" + shortId(strategy.identity())
                    + " focus=" + strategy.focus()
                    + " side=" + strategy.authoritySide()
                    + " sideProof="
                    + AdaptiveAuthoritySide.proofText(
                    proofMask(strategy.focus()))
                    + " exposed=" + exposed(strategy, metrics)
                    + " calls=" + calls(strategy.focus())
                    + " units=" + units(strategy.focus())
                    + " plan=" + shortId(activePlan));
        }
    }

    /**
     * v2 rows need ten fields and v1 rows need eight. Any parse failure, such as an unknown scope
     * name or a non-numeric count, discards the whole history instead of keeping part of it.
     */
    private static void read() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                // The -1 limit keeps trailing empty fields, so a row whose last text column is
                // empty still has its full field count.
                String[] f = line.split("\\t", -1);
                if (f.length >= 10 && SCHEMA.equals(f[0]))
                    HISTORY.add(new Row(Long.parseLong(f[1]), f[2], f[3], f[4],
                            GeneratedLoadingArtifacts.Scope.valueOf(f[5]),
                            AdaptiveAuthoritySide.parse(
                                    f[6],
                                    AdaptiveAuthoritySide.runtime(
                                            identity)),
                            Integer.parseInt(f[7]),
                            Long.parseLong(f[8]),
                            Long.parseLong(f[9])));
                else if (f.length >= 8 && SCHEMA_V1.equals(f[0])) {
                    // v1 rows carry no side, so the preferred side for the scope stands in as its proof
                    GeneratedLoadingArtifacts.Scope scope =
                            GeneratedLoadingArtifacts.Scope.valueOf(f[5]);
                    AdaptiveAuthoritySide.Side side =
                            AdaptiveAuthoritySide.preferredFor(
                                    scope, identity);
                    HISTORY.add(new Row(Long.parseLong(f[1]), f[2],
                            f[3], f[4], scope, side,
                            AdaptiveAuthoritySide.bit(side),
                            Long.parseLong(f[6]),
                            Long.parseLong(f[7])));
                }
            }
            while (HISTORY.size() > MAX_HISTORY) HISTORY.remove(0);
        } catch (Throwable ignored) {
            HISTORY.clear();
        }
    }

    /**
     * Rewrites the whole file into a sibling .tmp file, then moves it over the target, atomically
     * where the file system allows and as a plain replace otherwise. Every failure is swallowed,
     * so persistence never interrupts the caller.
     */
    private static void write() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            StringBuilder b = new StringBuilder("#").append(SCHEMA)
                    .append('\n');
            // Text columns go through clean() so embedded tabs or line breaks cannot shift columns
            // or split a row.
            for (Row r : HISTORY)
                b.append(SCHEMA)
                        .append('\t').append(r.epochMs())
                        .append('\t').append(clean(r.packExact()))
                        .append('\t').append(clean(r.strategy()))
                        .append('\t').append(clean(r.plan()))
                        .append('\t').append(r.scope())
                        .append('\t').append(r.authoritySide())
                        .append('\t').append(r.sideProofMask())
                        .append('\t').append(r.calls())
                        .append('\t').append(r.units())
                        .append('\n');
            Path tmp =
                    file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, b.toString(),
                    StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable t) {
                Files.move(tmp, file,
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * NaN, infinities, zero and negative values all count as no measurement.
     */
    private static boolean positive(double v) {
        return Double.isFinite(v) && v > 0.0D;
    }

    /**
     * Null becomes empty; tabs and line breaks become spaces, then the result is trimmed.
     */
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t',' ').replace('\n',' ')
                .replace('\r',' ').trim();
    }

    /**
     * Keeps at most the first 18 characters for log lines.
     */
    private static String shortId(String id) {
        if (id == null) return "";
        return id.length() <= 18 ? id : id.substring(0, 18);
    }

    /**
     * One persisted snapshot of a scope at finishClean time: sideProofMask is proofMask(scope) at
     * that moment, and authoritySide is the strategy's side or the runtime side.
     */
    private record Row(long epochMs,
                       String packExact,
                       String strategy,
                       String plan,
                       GeneratedLoadingArtifacts.Scope scope,
                       AdaptiveAuthoritySide.Side authoritySide,
                       int sideProofMask,
                       long calls,
                       long units) {
    }
}
