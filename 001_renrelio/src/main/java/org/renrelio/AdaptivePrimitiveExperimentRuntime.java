/*
 * Runs a two-phase A/B experiment for each qualified primitive candidate around one live surgical
 * probe. A caller opens a window with openWindow, reads strideMultiplier or candidateActive while
 * it is open, then calls closeWindow with fresh probe evidence so the counter deltas are added to
 * the baseline or candidate totals. After two counted baseline windows and two counted candidate
 * windows, compareAndFinish grades duty, per-run cost and overrun rate into a terminal phase and
 * appends a receipt line whose hash links to the previous one. All mutable state is static and
 * guarded by the class monitor. configure must run first: it resets the counters, reloads the TSV
 * snapshot, replays the receipt chain and trims to the budget, and while the chain is invalid no
 * window opens and no receipt is written.
 */
package org.renrelio;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Local executor-backed surgical primitive experiment runtime.
 *
 * <p>Generated primitive candidates are only run through code-owned, bounded executors.  The
 * candidate supplies cadence around an existing surgical probe, while the probe itself remains
 * the sole execution owner.</p>
 *
 * <p>Each experiment measures baseline windows and then candidate windows, and records its
 * terminal outcome in a separate append-only, hash-chained receipt journal in addition to the
 * compact experiment snapshot.</p>
 */
final class AdaptivePrimitiveExperimentRuntime {
    /**
     * Tag written as the first column of every snapshot row and in the header; read skips any row
     * whose first field differs.
     */
    private static final String SCHEMA = "renrelio-primitive-experiment-v1";
    /**
     * First field of every receipt line; readReceiptChain invalidates the whole chain on the first
     * line that carries another value.
     */
    private static final String RECEIPT_SCHEMA = "renrelio-primitive-experiment-receipt-v1";
    /**
     * Counted baseline windows needed before a state moves to CANDIDATE; failed or too-thin
     * windows are not counted.
     */
    private static final int REQUIRED_BASELINE_WINDOWS = 2;
    /**
     * Counted candidate windows needed before compareAndFinish grades the experiment; openWindow
     * also checks it against the retry limit.
     */
    private static final int REQUIRED_CANDIDATE_WINDOWS = 2;

    /**
     * BASELINE and CANDIDATE are live; the other three are terminal, and openWindow skips a
     * terminal state unless it replaces it because pack, side, fingerprint or executor no longer
     * match.
     */
    enum Phase { BASELINE, CANDIDATE, EVIDENCE_READY, ROLLED_BACK, INCONCLUSIVE }

    /** Terminal, receipt-backed outcome of one local experiment. */
    record Outcome(
            String candidateIdentity,
            String opportunityIdentity,
            Phase phase,
            String receipt,
            String reason,
            AdaptivePrimitiveQualification.ExecutorKind executorKind,
            String sourcePackExactId,
            String sourceTransform,
            String sourceSide,
            long updatedEpochMs) {}

    /**
     * Per-candidate experiment record. Identity fields are cleaned on construction so they
     * round-trip through the tab-separated snapshot, and the counters accumulate across windows
     * and across configure calls through that snapshot.
     */
    private static final class State {
        final String candidate;
        final String opportunity;
        final String probe;
        final String pack;
        final String transform;
        final String side;
        final AdaptivePrimitiveQualification.ExecutorKind executor;
        Phase phase = Phase.BASELINE;
        int baselineWindows;
        int candidateWindows;
        /**
         * Counts every candidate-mode open, including windows that later fail or only wait, so a
         * probe that never yields usable candidate windows hits maxCandidateOpens and is rolled
         * back.
         */
        int candidateOpens;
        /**
         * The baseline and candidate totals below are sums of per-window deltas, added with
         * saturation so they stop at Long.MAX_VALUE instead of wrapping.
         */
        long baselineRuns;
        long baselineNanos;
        long baselineOverruns;
        long baselineWallNanos;
        long candidateRuns;
        long candidateNanos;
        long candidateOverruns;
        long candidateWallNanos;
        /**
         * Stays empty until the state turns terminal, and also stays empty if appendReceipt fails,
         * which keeps evidenceReady false.
         */
        String receipt = "";
        String reason = "";
        long updatedEpochMs;

        State(String candidate, String opportunity, String probe, String pack,
              String transform, String side,
              AdaptivePrimitiveQualification.ExecutorKind executor) {
            // clean removes tabs and line breaks so an identity value cannot split a TSV column or
            // row.
            this.candidate = clean(candidate);
            this.opportunity = clean(opportunity);
            this.probe = clean(probe);
            this.pack = clean(pack);
            this.transform = clean(transform);
            this.side = clean(side);
            // A null executor becomes NONE, so executor.name() in write and appendReceipt never
            // sees null; NONE is not accepted by supported.
            this.executor = executor == null
                    ? AdaptivePrimitiveQualification.ExecutorKind.NONE : executor;
        }

        /**
         * A terminal state takes no more windows and is the first kind of row trim evicts.
         */
        boolean terminal() {
            return phase == Phase.EVIDENCE_READY || phase == Phase.ROLLED_BACK
                    || phase == Phase.INCONCLUSIVE;
        }
    }

    /** One open measurement window around a single existing surgical probe. */
    private static final class ActiveWindow {
        /**
         * Holds the probe's cumulative counters at open time; closeWindow subtracts these from the
         * counters it receives to get the window's deltas.
         */
        final State state;
        final boolean candidateMode;
        final long openedEpochMs;
        final long runs;
        final long failures;
        final long nanos;
        final long overruns;

        ActiveWindow(State state, boolean candidateMode,
                     AdaptiveSurgicalProbeRuntime.ProbeEvidence evidence) {
            this.state = state;
            this.candidateMode = candidateMode;
            this.openedEpochMs = System.currentTimeMillis();
            // Null evidence counts as all-zero counters, so the first close sees the whole
            // cumulative count as its delta.
            this.runs = evidence == null ? 0L : evidence.runs();
            this.failures = evidence == null ? 0L : evidence.failures();
            this.nanos = evidence == null ? 0L : evidence.totalNanos();
            this.overruns = evidence == null ? 0L : evidence.overruns();
        }
    }

    /** Experiment state keyed by candidate identity. */
    private static final Map<String, State> STATES = new LinkedHashMap<>();
    /**
     * Snapshot path; null when no data directory was given, which turns read and write into
     * no-ops.
     */
    private static Path file;
    /**
     * Append-only receipt journal; null disables receipts, so appendReceipt returns an empty id.
     */
    private static Path receiptFile;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * At most one window is open at a time across all candidates.
     */
    private static ActiveWindow active;
    /**
     * Number of receipt lines accepted so far; the next receipt gets this value plus one.
     */
    private static long receiptSequence;
    /**
     * Hash of the last accepted receipt line, written into the next line as its link; the literal
     * seeds the first line.
     */
    private static String receiptHash = "GENESIS";
    /**
     * Once false, new windows are refused and evidenceReady reports false until configure replays
     * a good chain.
     */
    private static boolean receiptChainValid = true;
    /**
     * These process counters are reset by configure, are not persisted, and are only reported
     * through snapshot.
     */
    private static long baselineSamples;
    private static long candidateSamples;
    private static long evidenceReady;
    private static long rollbacks;
    private static long inconclusive;
    private static long deferred;
    /**
     * write does nothing unless a mutation has set this flag; a successful write clears it.
     */
    private static boolean dirty;

    private AdaptivePrimitiveExperimentRuntime() {
    }

    /**
     * Resets all static state for a new data directory and identity. identity must be set before
     * trim runs, because local and stateBudget read it.
     */
    static synchronized void configure(Path dataDir,
                                       AdaptiveLoadLearning.Identity id,
                                       SessionDiagnostics diag) {
        identity = id;
        diagnostics = diag;
        // Any window left open from before is dropped without counting.
        active = null;
        receiptSequence = 0L;
        receiptHash = "GENESIS";
        receiptChainValid = true;
        deferred = baselineSamples = candidateSamples = evidenceReady
                = rollbacks = inconclusive = 0L;
        dirty = false;
        STATES.clear();
        file = dataDir == null
                ? null
                : dataDir.resolve("adaptive-intelligence-v1")
                .resolve("primitive-experiments-v1.tsv");
        receiptFile = dataDir == null
                ? null
                : dataDir.resolve("adaptive-intelligence-v1")
                .resolve("primitive-experiment-receipts-v1.tsv");
        // The snapshot is loaded before the chain is replayed; states keep their stored receipt
        // ids even if the chain turns out invalid, but evidenceReady still rejects them.
        read();
        readReceiptChain();
        // Trims right after loading so an oversized snapshot is cut back to the current budget.
        trim();
    }

    /** Opens exactly one local safe-executor window when ownership and qualification permit. */
    synchronized static void openWindow(List<AdaptiveSurgicalProbeRuntime.ProbeEvidence> probes) {
        // Cleared before any check, so an early return also means strideMultiplier falls back to 1
        // for every probe.
        active = null;
        if (identity == null || probes == null || probes.isEmpty() || !receiptChainValid) {
            return;
        }
        // Indexes live probes by cleaned id; when ids repeat, the later entry wins.
        Map<String, AdaptiveSurgicalProbeRuntime.ProbeEvidence> byId = new LinkedHashMap<>();
        for (AdaptiveSurgicalProbeRuntime.ProbeEvidence p : probes) {
            if (p != null && !clean(p.id()).isBlank()) {
                byId.put(clean(p.id()), p);
            }
        }
        if (byId.isEmpty()) {
            return;
        }
        // Only qualified candidates that request cadence orchestration around an existing
        // surgical probe are eligible; unrelated surfaces and unknown executors are skipped.
        for (AdaptiveSafePrimitiveSynthesis.Candidate candidate
                : AdaptiveSafePrimitiveSynthesis.localCandidates()) {
            // Candidates are visited in the order localCandidates returns them, and the first
            // eligible one with a live probe takes the window.
            if (candidate == null
                    || !AdaptivePrimitiveQualification.experimentReady(candidate.identity())) {
                continue;
            }
            AdaptivePrimitiveQualification.Qualification q
                    = AdaptivePrimitiveQualification.qualification(candidate.identity());
            // supported adds surface, family and atom checks on top of qualification; see
            // supported.
            if (q == null || !supported(candidate, q)) {
                continue;
            }
            // Maps the candidate surface to the probe id, e.g. self-repair/surgical-probe/p1/x
            // gives p1.
            String probe = sourceProbe(candidate.surface());
            AdaptiveSurgicalProbeRuntime.ProbeEvidence live = byId.get(probe);
            // The probe is not live in this pass; the candidate is deferred and the loop tries the
            // next one.
            if (live == null) {
                deferred++;
                continue;
            }
            State s = STATES.get(candidate.identity());
            // Starts over with fresh counters when no state exists, the stored one belongs to
            // another pack, side or fingerprint, or the qualified executor changed.
            if (s == null || !local(s) || s.executor != q.executorKind()) {
                s = new State(
                        candidate.identity(),
                        candidate.opportunityIdentity(),
                        probe,
                        candidate.sourcePackExactId(),
                        candidate.sourceTransform(),
                        candidate.sourceSide(),
                        q.executorKind());
                STATES.put(s.candidate, s);
                dirty = true;
            }
            if (s.terminal()) {
                continue;
            }
            // Promotes a state that already has enough baseline windows, for example one loaded
            // from a snapshot while still marked BASELINE.
            if (s.baselineWindows >= REQUIRED_BASELINE_WINDOWS) {
                s.phase = Phase.CANDIDATE;
            }
            boolean candidateMode = s.phase == Phase.CANDIDATE;
            if (candidateMode) {
                s.candidateOpens++;
                // With a budget of 3 and only one counted candidate window, the fourth candidate
                // open rolls back instead of measuring.
                if (s.candidateOpens > maxCandidateOpens()
                        && s.candidateWindows < REQUIRED_CANDIDATE_WINDOWS) {
                    rollback(s, "candidate-window-retry-limit");
                    // The rolled-back candidate does not take the window; the loop moves on, and
                    // the rollback reaches disk with the next write.
                    continue;
                }
            }
            s.updatedEpochMs = System.currentTimeMillis();
            active = new ActiveWindow(s, candidateMode, live);
            dirty = true;
            // Persisted before the start event so the snapshot already records the increased
            // candidateOpens.
            write();
            emit(candidateMode ? "CANDIDATE_START" : "BASELINE_START",
                    s, 0L, 0L, candidateMode
                            ? "bounded-cadence-override"
                            : "unmodified-probe-scheduler");
            // Only one window opens per call; later candidates wait for a later pass.
            return;
        }
        return;
    }

    /** Adds bounded cadence to only the specific probe being evaluated in this candidate state. */
    synchronized static int strideMultiplier(String probeId) {
        // Doubles the stride only for the probe under a candidate window; every other probe, and
        // the same probe in a baseline window, gets 1.
        return active != null && active.candidateMode
                && clean(probeId).equals(active.state.probe) ? 2 : 1;
    }

    /** Reports whether this probe is the exclusive candidate-window exception in this pass. */
    synchronized static boolean candidateActive(String probeId) {
        // True only for the probe of the open candidate window; always false during a baseline
        // window or when nothing is open.
        return active != null && active.candidateMode
                && clean(probeId).equals(active.state.probe);
    }

    /** Closes the active window and either waits, rolls back, or advances the A/B state. */
    synchronized static void closeWindow(
            List<AdaptiveSurgicalProbeRuntime.ProbeEvidence> probes,
            long wallNanos,
            boolean failedWindow,
            String reason) {
        // The window is consumed before validation, so every call closes it even when the result
        // is discarded.
        ActiveWindow finished = active;
        active = null;
        // A window whose state no longer matches pack, side or fingerprint is dropped without
        // counting.
        if (finished == null || probes == null || !local(finished.state)) {
            return;
        }
        // Takes the first evidence entry whose cleaned id matches the window's probe.
        AdaptiveSurgicalProbeRuntime.ProbeEvidence end = null;
        for (AdaptiveSurgicalProbeRuntime.ProbeEvidence p : probes) {
            if (p != null && finished.state.probe.equals(clean(p.id()))) {
                end = p;
                break;
            }
        }
        // The probe vanished from the live list; the window is lost and nothing is counted.
        if (end == null) {
            deferred++;
            return;
        }
        // Deltas are clamped at zero, so end counters lower than the opening snapshot give zero
        // rather than a negative contribution.
        long runDelta = Math.max(0L, end.runs() - finished.runs);
        long failureDelta = Math.max(0L, end.failures() - finished.failures);
        long nanosDelta = Math.max(0L, end.totalNanos() - finished.nanos);
        long overrunDelta = Math.max(0L, end.overruns() - finished.overruns);
        // Wall time is at least 1 ns so later duty ratios have a positive denominator.
        long wall = Math.max(1L, wallNanos);
        // A resumable-probe window needs at least two runs to count; other executors need one.
        int requiredRuns = finished.state.executor
                == AdaptivePrimitiveQualification.ExecutorKind.SELF_OWNED_RESUMABLE_PROBE
                ? 2 : 1;

        // Any failure inside a candidate window is final: the state rolls back with a NEGATIVE
        // receipt, and write runs here because the return skips the common tail.
        if (finished.candidateMode && (failedWindow || failureDelta > 0L)) {
            rollback(finished.state, "candidate-window-failure:" + clean(reason));
            write();
            return;
        }
        if (failedWindow || failureDelta > 0L
                || runDelta < requiredRuns) {
            // A failed baseline window or too little live activity is missing, not
            // negative, evidence; the experiment waits for another window.
            deferred++;
            emit("WAITING", finished.state, runDelta, nanosDelta,
                    failedWindow || failureDelta > 0L
                            ? "baseline-window-failure"
                            : "insufficient-live-execution");
            return;
        }

        // Counted candidate window: the window count and the four totals grow by this window's
        // deltas.
        if (finished.candidateMode) {
            finished.state.candidateWindows++;
            finished.state.candidateRuns = saturatingAdd(finished.state.candidateRuns, runDelta);
            finished.state.candidateNanos = saturatingAdd(finished.state.candidateNanos, nanosDelta);
            finished.state.candidateOverruns
                    = saturatingAdd(finished.state.candidateOverruns, overrunDelta);
            finished.state.candidateWallNanos
                    = saturatingAdd(finished.state.candidateWallNanos, wall);
            candidateSamples++;
            emit("CANDIDATE_SAMPLE", finished.state, runDelta, nanosDelta,
                    "window=" + finished.state.candidateWindows + "/"
                            + REQUIRED_CANDIDATE_WINDOWS);
        } else {
            // Counted baseline window; the second one switches the phase so the next open runs in
            // candidate mode.
            finished.state.baselineWindows++;
            finished.state.baselineRuns = saturatingAdd(finished.state.baselineRuns, runDelta);
            finished.state.baselineNanos = saturatingAdd(finished.state.baselineNanos, nanosDelta);
            finished.state.baselineOverruns
                    = saturatingAdd(finished.state.baselineOverruns, overrunDelta);
            finished.state.baselineWallNanos
                    = saturatingAdd(finished.state.baselineWallNanos, wall);
            baselineSamples++;
            if (finished.state.baselineWindows >= REQUIRED_BASELINE_WINDOWS) {
                finished.state.phase = Phase.CANDIDATE;
            }
            emit("BASELINE_SAMPLE", finished.state, runDelta, nanosDelta,
                    "window=" + finished.state.baselineWindows + "/"
                            + REQUIRED_BASELINE_WINDOWS);
        }
        finished.state.updatedEpochMs = System.currentTimeMillis();
        dirty = true;
        // Candidate windows only count after the baseline is complete, so this fires on the second
        // counted candidate window.
        if (finished.state.baselineWindows >= REQUIRED_BASELINE_WINDOWS
                && finished.state.candidateWindows >= REQUIRED_CANDIDATE_WINDOWS) {
            compareAndFinish(finished.state);
        }
        // Trims before writing so evicted rows do not reach disk.
        trim();
        write();
    }

    /**
     * True only for a local EVIDENCE_READY state that holds a receipt id while the receipt chain
     * is still valid.
     */
    synchronized static boolean evidenceReady(String candidateIdentity) {
        State s = STATES.get(clean(candidateIdentity));
        return local(s) && s.phase == Phase.EVIDENCE_READY && !s.receipt.isBlank()
                && receiptChainValid;
    }

    /**
     * Empty for unknown or non-local candidates, and for local ones that have no receipt yet.
     */
    synchronized static String receipt(String candidateIdentity) {
        State s = STATES.get(clean(candidateIdentity));
        return local(s) ? clean(s.receipt) : "";
    }

    synchronized static boolean receiptChainValid() {
        return receiptChainValid;
    }

    /** Returns terminal local outcomes that carry a receipt, oldest first. */
    synchronized static List<Outcome> localTerminalOutcomes() {
        ArrayList<Outcome> out = new ArrayList<>();
        for (State s : STATES.values()) {
            if (local(s) && s.terminal() && !clean(s.receipt).isBlank()) {
                out.add(new Outcome(s.candidate, s.opportunity, s.phase,
                        clean(s.receipt), clean(s.reason), s.executor,
                        s.pack, s.transform, s.side, s.updatedEpochMs));
            }
        }
        // Sorted oldest first by last update time; the returned list is unmodifiable.
        out.sort(Comparator.comparingLong(Outcome::updatedEpochMs));
        return List.copyOf(out);
    }

    /**
     * Counts phases over local states only, while the states figure also includes non-local rows.
     */
    synchronized static String snapshot() {
        int local = 0;
        int baseline = 0;
        int candidate = 0;
        int ready = 0;
        int rolled = 0;
        int unclear = 0;
        for (State s : STATES.values()) {
            if (!local(s)) {
                continue;
            }
            local++;
            switch (s.phase) {
                case BASELINE -> baseline++;
                case CANDIDATE -> candidate++;
                case EVIDENCE_READY -> ready++;
                case ROLLED_BACK -> rolled++;
                case INCONCLUSIVE -> unclear++;
            }
        }
        return "states=" + STATES.size() + "/" + stateBudget()
                + " local=" + local
                + " baseline=" + baseline
                + " candidate=" + candidate
                + " ready=" + ready
                + " rolledBack=" + rolled
                + " inconclusive=" + unclear
                + " baselineSamples=" + baselineSamples
                + " candidateSamples=" + candidateSamples
                + " receipts=" + receiptSequence
                + " receiptValid=" + receiptChainValid
                + " deferred=" + deferred
                + " maxCandidateOpens=" + maxCandidateOpens()
                + " active=" + (active == null
                ? "none" : active.candidateMode ? "candidate" : "baseline");
    }

    /**
     * Writes only if something changed since the last successful write.
     */
    synchronized static void flush() {
        write();
    }

    /**
     * Grades the finished experiment from three ratios per side: duty is busy nanos over wall
     * nanos, per-run cost is nanos over runs, and overrun rate is overruns over runs. Example:
     * baseline 4 ms busy in 40 ms wall gives duty 0.1; candidate 3 ms in 40 ms gives 0.075, at
     * most 0.09, so duty counts as improved.
     */
    private static void compareAndFinish(State s) {
        double baseDuty = ratio(s.baselineNanos, s.baselineWallNanos);
        double candDuty = ratio(s.candidateNanos, s.candidateWallNanos);
        double baseRun = ratio(s.baselineNanos, s.baselineRuns);
        double candRun = ratio(s.candidateNanos, s.candidateRuns);
        double baseOver = ratio(s.baselineOverruns, s.baselineRuns);
        double candOver = ratio(s.candidateOverruns, s.candidateRuns);
        // At least two candidate runs are needed before any outcome other than a rollback.
        boolean progress = s.candidateRuns >= 2L;
        // Per-run cost may grow by at most 35% for the candidate to count as positive.
        boolean perRunSafe = baseRun <= 0.0 || candRun <= baseRun * 1.35;
        // Duty must fall by at least 10%; a zero baseline duty can never count as improved.
        boolean dutyImproved = baseDuty > 0.0 && candDuty <= baseDuty * 0.90;
        // The overrun rate must fall by at least 25%, e.g. 0.4 to 0.3 or lower.
        boolean overrunImproved = baseOver > 0.0 && candOver <= baseOver * 0.75;
        // Regression means duty up more than 25%, per-run cost up more than 50%, or an overrun
        // rate above the baseline rate plus 0.25, with that bound capped at 1.0.
        boolean hardRegression = (baseDuty > 0.0 && candDuty > baseDuty * 1.25)
                || (baseRun > 0.0 && candRun > baseRun * 1.50)
                || candOver > Math.min(1.0, baseOver + 0.25);
        // Positive needs progress, per-run cost within the 35% bound, and either improvement; the
        // reason names duty when both improved.
        if (progress && perRunSafe && (dutyImproved || overrunImproved)) {
            s.phase = Phase.EVIDENCE_READY;
            s.reason = dutyImproved ? "lower-safe-window-duty" : "lower-overrun-rate";
            s.receipt = appendReceipt(s, "POSITIVE", baseDuty, candDuty,
                    baseRun, candRun, baseOver, candOver);
            evidenceReady++;
            emit("EVIDENCE_READY", s, s.candidateRuns, s.candidateNanos,
                    s.reason + ":receipt=" + shortId(s.receipt));
        } else if (!hardRegression && progress) {
            s.phase = Phase.INCONCLUSIVE;
            s.reason = "bounded-experiment-inconclusive";
            s.receipt = appendReceipt(s, "INCONCLUSIVE", baseDuty, candDuty,
                    baseRun, candRun, baseOver, candOver);
            inconclusive++;
            emit("INCONCLUSIVE", s, s.candidateRuns, s.candidateNanos,
                    s.reason + ":receipt=" + shortId(s.receipt));
        } else {
            s.phase = Phase.ROLLED_BACK;
            // Regression takes precedence as the reason; otherwise the rollback is due to fewer
            // than two candidate runs.
            s.reason = hardRegression
                    ? "candidate-regression" : "candidate-no-progress";
            s.receipt = appendReceipt(s, "NEGATIVE", baseDuty, candDuty,
                    baseRun, candRun, baseOver, candOver);
            rollbacks++;
            emit("ROLLED_BACK", s, s.candidateRuns, s.candidateNanos,
                    s.reason + ":receipt=" + shortId(s.receipt));
        }
        s.updatedEpochMs = System.currentTimeMillis();
        dirty = true;
    }

    /**
     * Immediate rollback used for retry-limit and candidate-failure paths. Terminal states are
     * left untouched so each experiment gets only one terminal receipt here, and ratios come from
     * whatever has accumulated, with candidate ratios 0 when no candidate run was counted.
     */
    private static void rollback(State s, String reason) {
        if (s == null || s.terminal()) {
            return;
        }
        s.phase = Phase.ROLLED_BACK;
        s.reason = clean(reason);
        s.receipt = appendReceipt(s, "NEGATIVE",
                ratio(s.baselineNanos, s.baselineWallNanos),
                ratio(s.candidateNanos, s.candidateWallNanos),
                ratio(s.baselineNanos, s.baselineRuns),
                ratio(s.candidateNanos, s.candidateRuns),
                ratio(s.baselineOverruns, s.baselineRuns),
                ratio(s.candidateOverruns, s.candidateRuns));
        s.updatedEpochMs = System.currentTimeMillis();
        rollbacks++;
        dirty = true;
        emit("ROLLED_BACK", s, s.candidateRuns, s.candidateNanos,
                s.reason + ":receipt=" + shortId(s.receipt));
    }

    /**
     * Accepts only surgical-probe surfaces with an executor-specific family and atom set; every
     * other executor kind, including NONE, is rejected.
     */
    private static boolean supported(
            AdaptiveSafePrimitiveSynthesis.Candidate c,
            AdaptivePrimitiveQualification.Qualification q) {
        if (c == null || q == null || !q.experimentReady()) {
            return false;
        }
        // Only surgical-probe surfaces are eligible.
        if (!clean(c.surface()).startsWith("self-repair/surgical-probe/")) {
            return false;
        }
        if (q.executorKind()
                == AdaptivePrimitiveQualification.ExecutorKind
                .SELF_OWNED_RESUMABLE_PROBE) {
            // The resumable executor needs the incremental-rebuild family plus cooperative cursor,
            // crash-safe progress cursor and fail-closed fallback atoms.
            return c.proposedFamily() == AdaptiveSurgicalOpportunityRegistry.Family.INCREMENTAL_REBUILD
                    && c.atoms().contains(AdaptiveSafePrimitiveSynthesis.Atom.COOPERATIVE_CURSOR)
                    && c.atoms().contains(AdaptiveSafePrimitiveSynthesis.Atom.CRASH_SAFE_PROGRESS_CURSOR)
                    && c.atoms().contains(AdaptiveSafePrimitiveSynthesis.Atom.FAIL_CLOSED_FALLBACK);
        }
        if (q.executorKind()
                == AdaptivePrimitiveQualification.ExecutorKind
                .SELF_OWNED_PROBE_SCHEDULER) {
            // The scheduler executor needs the owned-work-defer family plus cooperative defer and
            // fail-closed fallback atoms.
            return c.proposedFamily() == AdaptiveSurgicalOpportunityRegistry.Family.OWNED_WORK_DEFER
                    && c.atoms().contains(AdaptiveSafePrimitiveSynthesis.Atom.COOPERATIVE_DEFER)
                    && c.atoms().contains(AdaptiveSafePrimitiveSynthesis.Atom.FAIL_CLOSED_FALLBACK);
        }
        return false;
    }

    /**
     * Strips the fixed prefix and drops the last path segment, e.g. p1/a/b gives p1/a and p1 alone
     * gives p1; a non-matching surface gives an empty id, which never matches a live probe.
     */
    private static String sourceProbe(String surface) {
        String value = clean(surface);
        String prefix = "self-repair/surgical-probe/";
        if (!value.startsWith(prefix)) {
            return "";
        }
        String tail = value.substring(prefix.length());
        int slash = tail.lastIndexOf('/');
        return slash > 0
                ? clean(tail.substring(0, slash)) : clean(tail);
    }

    /**
     * Row budget from the working-set budget for the current identity; trim and snapshot both read
     * it.
     */
    private static int stateBudget() {
        return AdaptiveWorkingSetBudget.research(identity).experimentStateRows();
    }

    /**
     * Limit on candidate-mode opens per experiment, checked in openWindow.
     */
    private static int maxCandidateOpens() {
        return AdaptiveWorkingSetBudget.research(identity).experimentCandidateOpens();
    }

    /**
     * A state is local only when pack id, runtime side and the current transformation fingerprint
     * all match; non-local rows stay in the map but are ignored by every query and are evictable
     * by trim.
     */
    private static boolean local(State s) {
        return identity != null && s != null
                && clean(identity.packExactId()).equals(s.pack)
                && clean(identity.runtimeSide()).equals(s.side)
                && clean(TransformationEnvironmentFingerprint.fingerprint())
                .equals(s.transform);
    }

    /**
     * Appends one receipt line and returns its content id, or an empty string when disabled or on
     * any failure. The id hashes the experiment content without sequence or time, so identical
     * content gives an identical id, while the line hash covers all 19 fields including the
     * previous hash.
     */
    private static String appendReceipt(
            State s,
            String outcome,
            double baseDuty,
            double candDuty,
            double baseRun,
            double candRun,
            double baseOver,
            double candOver) {
        if (s == null || receiptFile == null || !receiptChainValid) {
            return "";
        }
        try {
            // The sequence and chain head advance only after the line is written and forced, so a
            // failed append does not move them.
            long seq = receiptSequence + 1L;
            long now = System.currentTimeMillis();
            String receiptId = "flpx:" + GeneratedLoadingArtifacts.sha256(String.join("|",
                    s.candidate, s.opportunity, s.probe, outcome,
                    Long.toString(s.baselineRuns), Long.toString(s.baselineNanos),
                    Long.toString(s.baselineWallNanos), Long.toString(s.candidateRuns),
                    Long.toString(s.candidateNanos), Long.toString(s.candidateWallNanos),
                    s.pack, s.transform, s.side));
            // Field order must match readReceiptChain: index 18 is the previous hash, and the
            // appended hash covers indexes 0 to 18.
            String unsigned = String.join("\t",
                    RECEIPT_SCHEMA,
                    Long.toString(seq),
                    Long.toString(now),
                    receiptId,
                    clean(s.candidate),
                    clean(s.opportunity),
                    clean(s.probe),
                    s.executor.name(),
                    clean(outcome),
                    ppm(baseDuty),
                    ppm(candDuty),
                    nanos(baseRun),
                    nanos(candRun),
                    ppm(baseOver),
                    ppm(candOver),
                    clean(s.pack),
                    clean(s.transform),
                    clean(s.side),
                    receiptHash);
            String hash = hash(unsigned);
            Files.createDirectories(receiptFile.getParent());
            try (FileChannel ch = FileChannel.open(receiptFile,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND)) {
                ch.write(ByteBuffer.wrap(
                        (unsigned + "\t" + hash + "\n")
                                .getBytes(StandardCharsets.UTF_8)));
                // Forces content and metadata to the device before the new hash becomes the chain
                // head.
                ch.force(true);
            }
            receiptSequence = seq;
            receiptHash = hash;
            return receiptId;
        } catch (Throwable t) {
            receiptChainValid = false;
            return "";
        }
    }

    /**
     * Replays the journal from the start, checking for each line that the sequence runs on from
     * the previous one, that the link equals the previous line hash, and that the line hash
     * matches; the first failing line stops the replay and marks the chain invalid.
     */
    private static void readReceiptChain() {
        if (receiptFile == null || !Files.isRegularFile(receiptFile)) {
            return;
        }
        try {
            String previous = "GENESIS";
            for (String line
                    : Files.readAllLines(receiptFile, StandardCharsets.UTF_8)) {
                if (line == null || line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\t", -1);
                // A receipt line must have exactly 20 fields: 19 signed fields plus its own hash.
                if (f.length != 20 || !RECEIPT_SCHEMA.equals(f[0])) {
                    receiptChainValid = false;
                    break;
                }
                // A non-numeric sequence throws and is caught below, which also invalidates the
                // chain.
                long seq = Long.parseLong(f[1]);
                String unsigned = String.join("\t", Arrays.copyOfRange(f, 0, 19));
                if (seq != receiptSequence + 1L
                        || !previous.equals(f[18])
                        || !hash(unsigned).equals(f[19])) {
                    receiptChainValid = false;
                    break;
                }
                receiptSequence = seq;
                previous = f[19];
            }
            // The chain head is adopted only from a fully valid replay.
            if (receiptChainValid) {
                receiptHash = previous;
            }
        } catch (Throwable t) {
            receiptChainValid = false;
        }
    }

    /**
     * Loads snapshot rows into STATES. An unknown executor or phase name throws, and the catch
     * then discards every state loaded so far.
     */
    private static void read() {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line == null || line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\t", -1);
                // Short or foreign rows are skipped without affecting the rest.
                if (f.length < 25 || !SCHEMA.equals(f[0])) {
                    continue;
                }
                State s = new State(f[1], f[2], f[3], f[4], f[5], f[6],
                        AdaptivePrimitiveQualification.ExecutorKind.valueOf(f[7]));
                s.phase = Phase.valueOf(f[8]);
                s.baselineWindows = parseInt(f[9]);
                s.candidateWindows = parseInt(f[10]);
                s.candidateOpens = parseInt(f[11]);
                s.baselineRuns = parseLong(f[12]);
                s.baselineNanos = parseLong(f[13]);
                s.baselineOverruns = parseLong(f[14]);
                s.baselineWallNanos = parseLong(f[15]);
                s.candidateRuns = parseLong(f[16]);
                s.candidateNanos = parseLong(f[17]);
                s.candidateOverruns = parseLong(f[18]);
                s.candidateWallNanos = parseLong(f[19]);
                // Numeric columns go through parseInt and parseLong, which turn malformed or
                // negative values into 0.
                s.receipt = clean(f[20]);
                s.reason = clean(f[21]);
                s.updatedEpochMs = parseLong(f[22]);
                // Columns 23 and 24 are legacy fields and are ignored.
                STATES.put(s.candidate, s);
            }
        } catch (Throwable ignored) {
            STATES.clear();
        }
    }

    /**
     * Rewrites the whole snapshot oldest first into a sibling temp file, then moves it over the
     * target, trying an atomic move first and a plain replace second. On any failure dirty stays
     * true, so a later write retries.
     */
    private static void write() {
        if (!dirty || file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            ArrayList<State> rows = new ArrayList<>(STATES.values());
            rows.sort(Comparator.comparingLong(state -> state.updatedEpochMs));
            StringBuilder out = new StringBuilder("#").append(SCHEMA).append('\n');
            for (State s : rows) {
                out.append(String.join("\t", SCHEMA, s.candidate, s.opportunity,
                        s.probe, s.pack, s.transform, s.side, s.executor.name(),
                        s.phase.name(), Integer.toString(s.baselineWindows),
                        Integer.toString(s.candidateWindows), Integer.toString(s.candidateOpens),
                        Long.toString(s.baselineRuns), Long.toString(s.baselineNanos),
                        Long.toString(s.baselineOverruns), Long.toString(s.baselineWallNanos),
                        Long.toString(s.candidateRuns), Long.toString(s.candidateNanos),
                        Long.toString(s.candidateOverruns), Long.toString(s.candidateWallNanos),
                        clean(s.receipt), clean(s.reason), Long.toString(s.updatedEpochMs),
                        // Legacy columns are always written as zero.
                        "0", "0")).append('\n');
            }
            // The temp file sits next to the target, in the same directory, for the move.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, out.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable t) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            dirty = false;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Evicts the oldest non-local or terminal states until the map fits the budget; live local
     * states are never evicted, so the map can stay above budget.
     */
    private static void trim() {
        int budget = stateBudget();
        if (STATES.size() <= budget) {
            return;
        }
        ArrayList<State> rows = new ArrayList<>(STATES.values());
        rows.sort(Comparator.comparingLong(state -> state.updatedEpochMs));
        for (State s : rows) {
            if (STATES.size() <= budget) {
                break;
            }
            if (!local(s) || s.terminal()) {
                STATES.remove(s.candidate);
            }
        }
    }

    /**
     * Emits one diagnostics event; it does nothing when no diagnostics sink is configured.
     */
    private static void emit(String status, State s, long runs, long nanos, String reason) {
        if (diagnostics == null || s == null) {
            return;
        }
        diagnostics.event("SURGICAL_PRIMITIVE_EXPERIMENT",
                "status=" + clean(status)
                        + " candidate=" + shortId(s.candidate)
                        + " opportunity=" + shortId(s.opportunity)
                        + " executor=" + s.executor
                        + " probe=" + clean(s.probe)
                        + " phase=" + s.phase
                        + " runs=" + runs
                        + " costUs=" + Math.max(0L, nanos) / 1000L
                        + " reason=" + clean(reason)
                        + " executionAllowed=bounded-self-owned"
                        + " authority=NONE");
    }

    /**
     * A non-positive denominator gives 0.0, and a negative numerator counts as zero.
     */
    private static double ratio(long numerator, long denominator) {
        return denominator <= 0L ? 0.0 : Math.max(0L, numerator) / (double) denominator;
    }

    /**
     * Encodes a fraction as parts per million capped at 1,000,000, e.g. 0.075 gives 75000; NaN,
     * infinities and negatives give 0.
     */
    private static String ppm(double value) {
        if (Double.isFinite(value) && !(value < 0.0)) {
            return Long.toString(Math.round(Math.min(1_000_000.0, value * 1_000_000.0)));
        }
        return "0";
    }

    /**
     * Rounds a non-negative finite nanosecond value, capped at Long.MAX_VALUE; anything else gives
     * 0.
     */
    private static String nanos(double value) {
        if (Double.isFinite(value) && !(value < 0.0)) {
            return Long.toString(Math.round(Math.min(Long.MAX_VALUE, value)));
        }
        return "0";
    }

    /**
     * Hex SHA-256 of the UTF-8 text, with a hashCode-based fallback; readReceiptChain uses the
     * same function, so replay computes line hashes the same way as appendReceipt.
     */
    private static String hash(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(
                    (value == null ? "" : value).getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable ignored) {
            return Integer.toHexString((value == null ? "" : value).hashCode());
        }
    }

    /**
     * Malformed input gives 0 and negative values clamp to 0.
     */
    private static int parseInt(String value) {
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Same rules as parseInt, for long columns.
     */
    private static long parseLong(String value) {
        try {
            return Math.max(0L, Long.parseLong(value));
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Clamps at Long.MAX_VALUE when a positive b would overflow; all callers here pass
     * non-negative deltas.
     */
    private static long saturatingAdd(long a, long b) {
        return b > 0 && a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }

    /**
     * Null becomes empty, and tabs, carriage returns and newlines become spaces before trimming,
     * which keeps TSV fields and event text on one line.
     */
    private static String clean(String value) {
        return value == null ? "" : value.replace('\t', ' ').replace('\n', ' ')
                .replace('\r', ' ').trim();
    }

    /**
     * Keeps at most the first 18 characters for event text.
     */
    private static String shortId(String value) {
        String v = clean(value);
        return v.length() <= 18 ? v : v.substring(0, 18);
    }
}
