/*
 * Keeps a persisted table of bounded primitive experiment outcomes, one row per local candidate,
 * and uses its armed rows to steer probes run under the currently active strategy. configure
 * resets all static state, points at a TSV file under the data directory, loads it, then
 * reconciles. reconcile turns each terminal experiment outcome into an ARMED, NEGATIVE,
 * INCONCLUSIVE or BLOCKED row, authorizing or revoking the experiment with the opportunity
 * registry, then trims and saves the table. strideMultiplier and recordExecution act only when a
 * matching armed, local, still-eligible row exists. Every non-private method synchronizes on the
 * class because all state is static and shared.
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
import java.util.Map;

/**
 * Family-agnostic bridge from bounded local experiment receipts to normal
 * strategy administration. Positive evidence makes only the existing strategy
 * runtime consider the strategy; every lifecycle and execution guard remains on
 * that existing path.
 */
final class AdaptivePrimitiveGovernanceBridge {
    /**
     * Written as the header line and as the first column of every row; on load, any row whose
     * first column differs is skipped.
     */
    private static final String SCHEMA = "renrelio-primitive-governance-evidence-v1";

    enum Disposition { ARMED, NEGATIVE, INCONCLUSIVE, BLOCKED }

    /**
     * Component order matches TSV columns 1 to 11. updatedEpochMs orders rows on write, decides
     * which row is newest in activeEntry, and ranks rows for trimming.
     */
    private record Entry(String candidate, String opportunity,
                         String strategy, String family, Disposition disposition,
                         String receipt, String pack, String transform,
                         String side, String reason, long updatedEpochMs) {
    }

    /**
     * Keyed by candidate identity, so each candidate has at most one row and a later outcome
     * replaces the earlier one.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();
    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * These counters count outcomes consumed since the last configure and are never persisted. A
     * replayed receipt still increments its disposition counter here.
     */
    private static long armed;
    private static long negative;
    private static long inconclusive;
    private static long blocked;
    private static long replayed;
    private static long executionCalls;
    /**
     * Set when a new receipt is consumed or trim drops rows. A replay refreshes the in-memory
     * timestamp without setting it, so a replay alone does not rewrite the file.
     */
    private static boolean dirty;

    private AdaptivePrimitiveGovernanceBridge() {
    }

    /**
     * Counters and the map are cleared before read, so loaded rows start from an empty table.
     * reconcile runs after read so that outcomes already on disk are recognised as replays. A null
     * dataDir leaves file null, and the table then lives only in memory.
     */
    static synchronized void configure(Path dataDir,
                                       AdaptiveLoadLearning.Identity id,
                                       SessionDiagnostics diag) {
        identity = id;
        diagnostics = diag;
        ENTRIES.clear();
        armed = negative = inconclusive = blocked = replayed =
                executionCalls = 0L;
        dirty = false;
        file = dataDir == null ? null : dataDir
                .resolve("adaptive-intelligence-v1")
                .resolve("primitive-governance-evidence-v1.tsv");
        read();
        reconcile();
    }

    static synchronized void reconcile() {
        // Without an identity or a valid receipt chain, the method returns before trimming or
        // writing, leaving the table untouched.
        if (identity == null || !AdaptivePrimitiveExperimentRuntime.receiptChainValid()) return;
        for (AdaptivePrimitiveExperimentRuntime.Outcome outcome
             : AdaptivePrimitiveExperimentRuntime.localTerminalOutcomes()) {
            if (outcome == null || outcome.receipt().isBlank()) continue;
            AdaptiveSafePrimitiveSynthesis.Candidate candidate =
                    AdaptiveSafePrimitiveSynthesis.candidateById(
                            outcome.candidateIdentity());
            // Outcomes for candidates that can no longer be resolved or are not local are ignored
            // entirely.
            if (candidate == null || !AdaptiveSafePrimitiveSynthesis.localCandidate(candidate)) {
                continue;
            }
            Entry old = ENTRIES.get(candidate.identity());
            // A replay is detected only by comparing receipts with the row already stored for this
            // candidate.
            boolean sameReceipt = old != null
                    && outcome.receipt().equals(old.receipt());
            Disposition disposition;
            String reason;
            switch (outcome.phase()) {
                case EVIDENCE_READY -> {
                    AdaptivePrimitiveQualification.Qualification q =
                            AdaptivePrimitiveQualification.qualification(
                                    candidate.identity());
                    // The outcome must carry the runtime's current receipt for the candidate. A
                    // positive outcome whose receipt has since been superseded therefore becomes
                    // BLOCKED rather than ARMED.
                    boolean exactReady = q != null
                            && AdaptivePrimitiveQualification.experimentReady(
                                    candidate.identity())
                            && outcome.receipt().equals(
                                    AdaptivePrimitiveExperimentRuntime.receipt(
                                            candidate.identity()));
                    // The && short-circuits, so the registry is asked to authorize only after
                    // exactReady holds.
                    boolean allowed = exactReady
                            && AdaptiveSurgicalOpportunityRegistry
                                    .authorizeGovernedExperiment(
                                            candidate.opportunityIdentity(),
                                            candidate.sourceStrategyIdentity(),
                                            candidate.identity(),
                                            outcome.receipt());
                    disposition = allowed ? Disposition.ARMED : Disposition.BLOCKED;
                    reason = allowed
                            ? "positive-bounded-receipt->normal-lifecycle"
                            : "positive-receipt-failed-governance-guards";
                    if (allowed) armed++; else blocked++;
                }
                case ROLLED_BACK -> {
                    // Negative evidence withdraws any earlier authorization for this opportunity
                    // and strategy. The receipt is embedded in the revocation reason.
                    AdaptiveSurgicalOpportunityRegistry.revokeGovernedExperiment(
                            candidate.opportunityIdentity(),
                            candidate.sourceStrategyIdentity(),
                            "primitive-experiment-negative:"
                                    + outcome.receipt());
                    disposition = Disposition.NEGATIVE;
                    // A blank or missing outcome reason falls back to a fixed label, so the stored
                    // reason column is never empty.
                    reason = clean(outcome.reason()).isBlank()
                            ? "bounded-experiment-negative"
                            : clean(outcome.reason());
                    negative++;
                }
                case INCONCLUSIVE -> {
                    AdaptiveSurgicalOpportunityRegistry.revokeGovernedExperiment(
                            candidate.opportunityIdentity(),
                            candidate.sourceStrategyIdentity(),
                            "primitive-experiment-inconclusive:"
                                    + outcome.receipt());
                    disposition = Disposition.INCONCLUSIVE;
                    reason = clean(outcome.reason()).isBlank()
                            ? "bounded-experiment-inconclusive"
                            : clean(outcome.reason());
                    inconclusive++;
                }
                // Any other phase records nothing and bumps no counter; continue moves on to the
                // next outcome.
                default -> {
                    continue;
                }
            }
            // The family is stored by enum name, and strideMultiplier later matches that name as a
            // plain string.
            Entry next = new Entry(candidate.identity(),
                    candidate.opportunityIdentity(),
                    candidate.sourceStrategyIdentity(),
                    candidate.proposedFamily().name(), disposition,
                    outcome.receipt(), candidate.sourcePackExactId(),
                    candidate.sourceTransform(), candidate.sourceSide(),
                    reason, System.currentTimeMillis());
            ENTRIES.put(candidate.identity(), next);
            // Only a new receipt marks the table dirty; a replay is counted instead.
            if (sameReceipt) replayed++; else dirty = true;
            emit(next, sameReceipt ? "REPLAY" : "CONSUMED");
        }
        // Trim and write run even when no outcome changed anything; write then returns early
        // unless trim or a new receipt set dirty.
        trim();
        write();
    }

    /**
     * Returns 1 when no armed entry matches the probe. For example, an active INCREMENTAL_REBUILD
     * entry yields 2, and an entry of any family not listed yields 1.
     */
    static synchronized int strideMultiplier(String probeId) {
        Entry e = activeEntry(probeId);
        if (e == null) return 1;
        // Certain governed families run their probe at a doubled stride.
        return switch (e.family()) {
            case "INCREMENTAL_REBUILD", "OWNED_WORK_DEFER" -> 2;
            default -> 1;
        };
    }

    static synchronized void recordExecution(String probeId, long nanos,
                                             boolean complete) {
        // Executions with no active armed entry are neither counted nor witnessed.
        Entry e = activeEntry(probeId);
        if (e == null) return;
        executionCalls++;
        // Nanoseconds are converted to whole microseconds with a floor of 1. For example, 500 ns
        // gives 0, which is recorded as 1, and 2,500 ns gives 2.
        AdaptiveExecutionWitness.recordSide(
                AdaptiveAuthoritySide.runtime(identity),
                GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD,
                LoadingSafetyFirewall.Capability.SEMANTIC_EQUIVALENCE_PROBE,
                Math.max(1L, nanos / 1_000L),
                "governed-surgical-primitive:" + shortId(e.candidate())
                        + ":complete=" + complete);
        // executionCalls is incremented before this check, so only the first four governed
        // executions after configure emit a diagnostic event.
        if (diagnostics != null && executionCalls <= 4) diagnostics.event(
                "SURGICAL_PRIMITIVE_GOVERNED_EXECUTION",
                "candidate=" + shortId(e.candidate())
                        + " strategy=" + shortId(e.strategy())
                        + " probe=" + clean(probeId)
                        + " family=" + e.family()
                        + " lifecycle=" + activeLifecycle()
                        + " receipt=" + shortId(e.receipt())
                        + " executionAllowed=normal-strategy-governance"
                        + " authority=NORMAL_LIFECYCLE");
    }

    /**
     * The live per-disposition counts include only rows local to the current pack, side and
     * transform fingerprint. definitions counts every row, and the consumed counters cover this
     * session only.
     */
    static synchronized String snapshot() {
        int local = 0;
        int active = 0;
        int neg = 0;
        int inc = 0;
        int blk = 0;
        for (Entry e : ENTRIES.values()) {
            if (!local(e)) continue;
            local++;
            switch (e.disposition()) {
                case ARMED -> active++;
                case NEGATIVE -> neg++;
                case INCONCLUSIVE -> inc++;
                case BLOCKED -> blk++;
            }
        }
        return "definitions=" + ENTRIES.size()
                + " local=" + local
                + " armed=" + active
                + " negative=" + neg
                + " inconclusive=" + inc
                + " blocked=" + blk
                + " consumedArmed=" + armed
                + " consumedNegative=" + negative
                + " consumedInconclusive=" + inconclusive
                + " consumedBlocked=" + blocked
                + " replayed=" + replayed
                + " executions=" + executionCalls;
    }

    /**
     * Persists pending changes; it does nothing unless dirty is set.
     */
    static synchronized void flush() {
        write();
    }

    /**
     * A row qualifies only if every check passes: the active strategy is EXPERIMENTAL or TRUSTED,
     * the row is ARMED, local and for that strategy, its candidate's surface maps to this probe,
     * and the strategy is scheduler eligible with evidence still ready. Among qualifying rows the
     * latest timestamp wins, and the strict comparison keeps the earlier row in map order on a
     * tie.
     */
    private static Entry activeEntry(String probeId) {
        String probe = clean(probeId);
        if (probe.isBlank() || identity == null) return null;
        GeneratedLoadingArtifacts.Strategy active =
                AdaptiveLoadingIntelligence.activeStrategy();
        if (active == null || (active.lifecycle()
                != GeneratedLoadingArtifacts.Lifecycle.EXPERIMENTAL
                && active.lifecycle()
                != GeneratedLoadingArtifacts.Lifecycle.TRUSTED)) return null;
        Entry newest = null;
        for (Entry e : ENTRIES.values()) {
            if (e.disposition() != Disposition.ARMED || !local(e)
                    || !active.identity().equals(e.strategy())) continue;
            AdaptiveSafePrimitiveSynthesis.Candidate c =
                    AdaptiveSafePrimitiveSynthesis.candidateById(e.candidate());
            if (c == null || !probe.equals(sourceProbe(c.surface()))) continue;
            if (!AdaptiveSurgicalOpportunityRegistry.schedulerEligible(
                    e.strategy()) || !AdaptivePrimitiveExperimentRuntime
                    .evidenceReady(e.candidate())) continue;
            if (newest == null || e.updatedEpochMs() > newest.updatedEpochMs()) {
                newest = e;
            }
        }
        return newest;
    }

    private static String activeLifecycle() {
        GeneratedLoadingArtifacts.Strategy active =
                AdaptiveLoadingIntelligence.activeStrategy();
        return active == null ? "NONE" : active.lifecycle().name();
    }

    /**
     * Example: "self-repair/surgical-probe/a/b/c" has tail "a/b/c", and the last slash gives
     * "a/b". A tail with no slash, such as "x", is returned whole. Surfaces without the prefix map
     * to "", which never equals a non-blank probe.
     */
    private static String sourceProbe(String surface) {
        String s = clean(surface);
        String prefix = "self-repair/surgical-probe/";
        if (!s.startsWith(prefix)) return "";
        String tail = s.substring(prefix.length());
        int slash = tail.lastIndexOf('/');
        return slash > 0 ? clean(tail.substring(0, slash)) : clean(tail);
    }

    /**
     * Stored pack, side and transform values were cleaned when written, so the current values are
     * cleaned before comparing.
     */
    private static boolean local(Entry e) {
        return e != null && identity != null
                && clean(identity.packExactId()).equals(e.pack())
                && clean(identity.runtimeSide()).equals(e.side())
                && clean(TransformationEnvironmentFingerprint.fingerprint())
                        .equals(e.transform());
    }

    private static void emit(Entry e, String status) {
        if (diagnostics == null || e == null) return;
        diagnostics.event("SURGICAL_PRIMITIVE_GOVERNANCE",
                "status=" + clean(status)
                        + " candidate=" + shortId(e.candidate())
                        + " opportunity=" + shortId(e.opportunity())
                        + " strategy=" + shortId(e.strategy())
                        + " disposition=" + e.disposition()
                        + " family=" + e.family()
                        + " receipt=" + shortId(e.receipt())
                        + " reason=" + clean(e.reason())
                        + " autoTrusted=false"
                        + " lifecycleAuthority=EXISTING_STRATEGY_GOVERNANCE");
    }

    /**
     * The limit of -1 keeps trailing empty fields, so a row with a blank last text column still
     * has 12 fields.
     */
    private static void read() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Lines starting with "#" are skipped; this includes the header that write emits.
                if (line == null || line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\t", -1);
                if (f.length < 12 || !SCHEMA.equals(f[0])) continue;
                Entry e = new Entry(f[1], f[2], f[3], f[4],
                        Disposition.valueOf(f[5]), f[6], f[7], f[8], f[9],
                        f[10], parseLong(f[11]));
                ENTRIES.put(e.candidate(), e);
            }
        } catch (Throwable ignored) {
            ENTRIES.clear();
        }
    }

    private static void write() {
        if (!dirty || file == null) return;
        try {
            Files.createDirectories(file.getParent());
            ArrayList<Entry> rows = new ArrayList<>(ENTRIES.values());
            // Rows are written oldest first by updatedEpochMs.
            rows.sort(Comparator.comparingLong(Entry::updatedEpochMs));
            StringBuilder b = new StringBuilder("#").append(SCHEMA).append('\n');
            for (Entry e : rows) {
                // Every text column is cleaned, so a tab or newline inside a value cannot shift
                // columns or split a row when read splits on tabs.
                b.append(String.join("\t", SCHEMA,
                        clean(e.candidate()), clean(e.opportunity()),
                        clean(e.strategy()), clean(e.family()),
                        e.disposition().name(), clean(e.receipt()),
                        clean(e.pack()), clean(e.transform()),
                        clean(e.side()), clean(e.reason()),
                        Long.toString(e.updatedEpochMs()))).append('\n');
            }
            // Content goes to a sibling temporary file first, so the real file is replaced whole
            // rather than rewritten in place.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable t) {
                // When an atomic move fails, a plain replacing move is tried instead.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // dirty is cleared only after a successful move. Any failure is swallowed and leaves
            // dirty set, so the next write retries.
            dirty = false;
        } catch (Throwable ignored) {
        }
    }

    private static void trim() {
        // The budget is never below 128. With 100 discovery surfaces it becomes 200, and if the
        // budget lookup throws it stays at 128.
        int budget = 128;
        try {
            budget = Math.max(128,
                    AdaptiveWorkingSetBudget.current(identity)
                            .discoverySurfaces() * 2);
        } catch (Throwable ignored) {
        }
        if (ENTRIES.size() <= budget) return;
        ArrayList<Entry> rows = new ArrayList<>(ENTRIES.values());
        // Local rows sort before non-local rows, and newer before older within each group. Keeping
        // the first budget rows therefore evicts the oldest non-local rows first.
        rows.sort(Comparator.comparingInt((Entry row) -> local(row) ? 0 : 1)
                .thenComparingLong(row -> -row.updatedEpochMs()));
        ENTRIES.clear();
        for (int i = 0; i < rows.size() && i < budget; i++) {
            ENTRIES.put(rows.get(i).candidate(), rows.get(i));
        }
        dirty = true;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Null becomes "", and tab, newline and carriage-return characters become spaces, which keeps
     * values safe for the TSV column layout.
     */
    private static String clean(String s) {
        return s == null ? ""
                : s.replace('\t', ' ').replace('\n', ' ')
                        .replace('\r', ' ').trim();
    }

    /**
     * Identifiers are cut to their first 18 characters to keep diagnostic lines short.
     */
    private static String shortId(String s) {
        String v = clean(s);
        return v.length() <= 18 ? v : v.substring(0, 18);
    }
}
