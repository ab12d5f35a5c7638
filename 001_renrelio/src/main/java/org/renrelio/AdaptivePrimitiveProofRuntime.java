/*
 * Turns live probe counters from each observed window into self-owned executor proof tickets for
 * primitive candidates, keeping one baseline row per candidate, probe, pack, transform and side in
 * memory and in a tab-separated file. configure must run first: it resets the counters, loads the
 * saved rows and trims them to the budget. observeWindow then filters candidates, compares each
 * probe's absolute run and failure counts with the stored baseline, and records a proof through
 * AdaptivePrimitiveQualification only for a clean, independent window with enough new runs. The
 * map, counters and dirty flag are shared static state, guarded by the synchronized entry points.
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
import java.util.List;
import java.util.Map;

final class AdaptivePrimitiveProofRuntime {
    /**
     * Written as the first column of every row and in the header; read skips rows whose first
     * column differs.
     */
    private static final String SCHEMA = "renrelio-primitive-proof-runtime-v1";

    /**
     * Stores the absolute probe counters last seen, so the next window can work out how many runs
     * and failures are new.
     */
    private static final class State {
        final String candidate;
        final String probe;
        final String pack;
        final String transform;
        final String side;
        long lastRuns;
        long lastFailures;
        long lastWindowOrdinal;
        long proofWindows;
        String lastSession = "";
        String lastTicket = "";
        long updatedEpochMs;

        State(String candidate, String probe, String pack, String transform, String side) {
            this.candidate = clean(candidate);
            this.probe = clean(probe);
            this.pack = clean(pack);
            this.transform = clean(transform);
            this.side = clean(side);
        }
    }

    /**
     * Insertion-ordered, but write sorts rows by update time and trim rebuilds the map, so file
     * order does not follow insertion order.
     */
    private static final Map<String, State> STATES = new LinkedHashMap<>();
    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * Counts observed windows since configure and restarts at zero there, while lastWindowOrdinal
     * values read back from the file keep their old numbers.
     */
    private static long windowOrdinal;
    private static int proofTickets;
    private static int baselines;
    private static int deferred;
    private static int rejected;
    /**
     * Set by any state change or trim and cleared only after a successful write, so a failed write
     * is retried on the next window.
     */
    private static boolean dirty;

    private AdaptivePrimitiveProofRuntime() { }

    /**
     * A null dataDir leaves file null, which turns both read and write into no-ops and keeps all
     * state in memory only.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) {
        identity = id;
        diagnostics = diag;
        windowOrdinal = 0L;
        rejected = deferred = baselines = proofTickets = 0;
        dirty = false;
        STATES.clear();
        file = dataDir == null
                ? null
                : dataDir.resolve("adaptive-intelligence-v1")
                .resolve("primitive-proof-runtime-v1.tsv");
        // read must come before trim, because trim ranks the loaded rows using the new identity
        // and its budget.
        read();
        trim();
    }

    static synchronized void observeWindow(
            List<AdaptiveSurgicalProbeRuntime.ProbeEvidence> probes,
            String closeReason,
            boolean failedWindow
    ) {
        // A null identity means configure has not supplied one, so nothing can be tied to a
        // session.
        if (identity == null || probes == null || probes.isEmpty()) {
            return;
        }
        // The ordinal advances before id filtering, so a window whose probes all lack ids still
        // uses up an ordinal.
        windowOrdinal++;
        Map<String, AdaptiveSurgicalProbeRuntime.ProbeEvidence> byId = new LinkedHashMap<>();
        for (AdaptiveSurgicalProbeRuntime.ProbeEvidence p : probes) {
            if (p != null && p.id() != null && !p.id().isBlank()) {
                // When two probes share a cleaned id, the later one in the list wins.
                byId.put(clean(p.id()), p);
            }
        }
        if (byId.isEmpty()) {
            return;
        }
        String session = clean(identity.sessionId());
        for (AdaptiveSafePrimitiveSynthesis.Candidate candidate
                : AdaptiveSafePrimitiveSynthesis.localCandidates()) {
            if (candidate == null
                    || candidate.proposedFamily()
                    == AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED) {
                continue;
            }
            AdaptivePrimitiveQualification.Qualification q =
                    AdaptivePrimitiveQualification.qualification(candidate.identity());
            // Only candidates that are not yet experiment-ready, are not in a terminal proof
            // status, and use one of the two self-owned probe executors can earn proof here.
            if (q == null
                    || q.experimentReady()
                    || q.proofStatus()
                    == AdaptivePrimitiveQualification.ProofStatus.MISMATCH
                    || q.proofStatus()
                    == AdaptivePrimitiveQualification.ProofStatus.BLOCKED
                    || q.proofStatus()
                    == AdaptivePrimitiveQualification.ProofStatus.REJECTED
                    || (q.executorKind()
                    != AdaptivePrimitiveQualification.ExecutorKind.SELF_OWNED_RESUMABLE_PROBE
                    && q.executorKind()
                    != AdaptivePrimitiveQualification.ExecutorKind.SELF_OWNED_PROBE_SCHEDULER)) {
                continue;
            }
            String probeId = sourceProbe(candidate.surface());
            AdaptiveSurgicalProbeRuntime.ProbeEvidence live = byId.get(probeId);
            // A candidate whose probe did not report in this window is deferred without emitting
            // an event.
            if (live == null) {
                deferred++;
                continue;
            }
            AdaptiveSafeToolSynthesis.Toolkit toolkit =
                    AdaptiveSafeToolSynthesis.toolkitForOpportunity(candidate.opportunityIdentity());
            AdaptiveResearchToolRuntime.Assessment research =
                    AdaptiveResearchToolRuntime.assess(toolkit);
            // Research must be ready, not exhausted and agree on the family; otherwise the
            // candidate waits, and the reason tells a missing assessment apart from an undecided
            // one.
            if (research == null
                    || !research.ready()
                    || research.exhausted()
                    || research.family() != candidate.proposedFamily()) {
                deferred++;
                emit("WAITING",
                        candidate,
                        live,
                        0L,
                        research == null ? "research-missing" : "research-not-decisive");
                continue;
            }

            String key = key(candidate.identity(),
                    probeId,
                    candidate.sourcePackExactId(),
                    candidate.sourceTransform(),
                    candidate.sourceSide());
            State state = STATES.get(key);
            // The first sighting only records a baseline and never issues proof, because absolute
            // counters alone do not show what ran in this window.
            if (state == null) {
                state = new State(candidate.identity(),
                        probeId,
                        candidate.sourcePackExactId(),
                        candidate.sourceTransform(),
                        candidate.sourceSide());
                state.lastRuns = live.runs();
                state.lastFailures = live.failures();
                state.lastWindowOrdinal = windowOrdinal;
                state.lastSession = session;
                state.updatedEpochMs = System.currentTimeMillis();
                STATES.put(key, state);
                baselines++;
                dirty = true;
                emit("BASELINE", candidate, live, 0L, "first-live-window");
                continue;
            }

            // A new session restarts prior counts at zero. Example: stored lastRuns=5 in the same
            // session and live runs=8 gives runDelta=3; after a session change the delta is 8.
            // Math.max clamps counters that went backwards to zero.
            boolean newSession = !session.equals(state.lastSession);
            long priorRuns = newSession ? 0L : state.lastRuns;
            long priorFailures = newSession ? 0L : state.lastFailures;
            long runDelta = Math.max(0L, live.runs() - priorRuns);
            long failureDelta = Math.max(0L, live.failures() - priorFailures);
            // Fails only when this state was already updated under the current ordinal in the same
            // session, for example the same key seen twice in one call.
            boolean independentWindow =
                    newSession || state.lastWindowOrdinal != windowOrdinal;
            // Resumable probes need at least two new runs and scheduler probes at least one, so
            // runDelta=1 qualifies only the scheduler kind.
            boolean enoughExecution = q.executorKind()
                    == AdaptivePrimitiveQualification.ExecutorKind.SELF_OWNED_RESUMABLE_PROBE
                    ? runDelta >= 2L
                    : runDelta >= 1L;

            // The baseline advances before the verdict, so failed or thin windows still move it
            // forward and the next window counts only runs that came after them.
            state.lastRuns = live.runs();
            state.lastFailures = live.failures();
            state.lastWindowOrdinal = windowOrdinal;
            state.lastSession = session;
            state.updatedEpochMs = System.currentTimeMillis();
            dirty = true;

            // Counted as rejected, although the event status is WAITING.
            if (failedWindow || failureDelta > 0L) {
                rejected++;
                emit("WAITING", candidate, live, runDelta, "probe-window-failure");
                continue;
            }
            if (!independentWindow || !enoughExecution) {
                deferred++;
                emit("WAITING", candidate, live, runDelta, "insufficient-live-execution");
                continue;
            }

            // The hash covers the window ordinal, session and live counters, so each qualifying
            // window yields a distinct ticket; matching lastTicket only blocks an exact repeat.
            String ticket = "flproof:selfowned:" + GeneratedLoadingArtifacts.sha256(String.join("|",
                    candidate.identity(),
                    probeId,
                    session,
                    Long.toString(windowOrdinal),
                    Long.toString(runDelta),
                    Long.toString(live.runs()),
                    Long.toString(live.totalNanos()),
                    Long.toString(live.overruns()),
                    candidate.sourcePackExactId(),
                    candidate.sourceTransform(),
                    candidate.sourceSide(),
                    clean(research.summary()),
                    clean(closeReason)));
            if (ticket.equals(state.lastTicket)) {
                continue;
            }
            state.lastTicket = ticket;
            state.proofWindows++;
            proofTickets++;
            AdaptivePrimitiveQualification.recordExecutorSemanticProof(
                    candidate.identity(),
                    ticket,
                    true,
                    "live-read-only-window:runs=" + runDelta + ":family=" + research.family());
            emit("PROOF",
                    candidate,
                    live,
                    runDelta,
                    "proofWindows=" + state.proofWindows);
        }
        // Trimming before writing keeps the file within the budget; write does nothing unless
        // something changed.
        trim();
        write();
    }

    /**
     * local and proofWindows cover only rows for the current pack, side and transform fingerprint,
     * while tickets, baselines, deferred and rejected count events since the last configure.
     */
    static synchronized String snapshot() {
        int local = 0;
        long proofs = 0L;
        for (State s : STATES.values()) {
            if (local(s)) {
                local++;
                proofs += s.proofWindows;
            }
        }
        return "states=" + STATES.size()
                + " local=" + local
                + " proofWindows=" + proofs
                + " tickets=" + proofTickets
                + " baselines=" + baselines
                + " deferred=" + deferred
                + " rejected=" + rejected;
    }

    /**
     * Example: "self-repair/surgical-probe/abc/step" gives "abc", and
     * "self-repair/surgical-probe/abc" gives "abc". A slash at index 0 keeps the whole tail, and
     * any other prefix gives "", which normally matches no probe.
     */
    private static String sourceProbe(String surface) {
        String value = clean(surface);
        String prefix = "self-repair/surgical-probe/";
        if (!value.startsWith(prefix)) {
            return "";
        }
        String tail = value.substring(prefix.length());
        int slash = tail.lastIndexOf('/');
        return slash > 0 ? clean(tail.substring(0, slash)) : clean(tail);
    }

    private static int stateBudget() {
        return AdaptiveWorkingSetBudget.research(identity).proofStateRows();
    }

    /**
     * A row is local only when pack, runtime side and the current transformation fingerprint all
     * match its stored, cleaned values.
     */
    private static boolean local(State s) {
        return s != null
                && identity != null
                && clean(identity.packExactId()).equals(s.pack)
                && clean(identity.runtimeSide()).equals(s.side)
                && clean(TransformationEnvironmentFingerprint.fingerprint()).equals(s.transform);
    }

    /**
     * Does nothing without diagnostics. Events always carry executionAllowed=false and
     * authority=NONE, whatever the status.
     */
    private static void emit(
            String status,
            AdaptiveSafePrimitiveSynthesis.Candidate candidate,
            AdaptiveSurgicalProbeRuntime.ProbeEvidence live,
            long runDelta,
            String reason
    ) {
        if (diagnostics == null || candidate == null) {
            return;
        }
        diagnostics.event("SURGICAL_PRIMITIVE_PROOF",
                "status=" + clean(status)
                        + " candidate=" + shortId(candidate.identity())
                        + " opportunity=" + shortId(candidate.opportunityIdentity())
                        + " family=" + candidate.proposedFamily()
                        + " probe=" + clean(live == null ? "" : live.id())
                        + " runDelta=" + runDelta
                        + " failures=" + (live == null ? 0L : live.failures())
                        + " reason=" + clean(reason)
                        + " executionAllowed=false"
                        + " authority=NONE");
    }

    /**
     * All five fields are cleaned first, so read and observeWindow build the same key from raw or
     * stored values.
     */
    private static String key(
            String candidate,
            String probe,
            String pack,
            String transform,
            String side
    ) {
        return clean(candidate) + "|" + clean(probe) + "|" + clean(pack)
                + "|" + clean(transform) + "|" + clean(side);
    }

    /**
     * Blank lines, comment lines including the header, short rows and rows with another schema are
     * skipped. A later row with the same key replaces an earlier one. Malformed numbers become 0,
     * and any thrown error discards every row loaded so far rather than keeping a partial set.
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
                String[] a = line.split("\\t", -1);
                if (a.length < 14 || !SCHEMA.equals(a[0])) {
                    continue;
                }
                State s = new State(a[1], a[2], a[3], a[4], a[5]);
                s.lastRuns = parseLong(a[6]);
                s.lastFailures = parseLong(a[7]);
                s.lastWindowOrdinal = parseLong(a[8]);
                s.proofWindows = parseLong(a[9]);
                s.lastSession = clean(a[10]);
                s.lastTicket = clean(a[11]);
                s.updatedEpochMs = parseLong(a[12]);
                STATES.put(key(s.candidate, s.probe, s.pack, s.transform, s.side), s);
            }
        } catch (Throwable ignored) {
            STATES.clear();
        }
    }

    /**
     * Rows are written oldest update first, with 14 columns ending in "-" so that read's length
     * check passes. The temp file is moved over the target atomically where the file system allows
     * it, otherwise by a plain replace; any failure leaves dirty set.
     */
    private static void write() {
        if (!dirty || file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            ArrayList<State> rows = new ArrayList<>(STATES.values());
            rows.sort(Comparator.comparingLong(s -> s.updatedEpochMs));
            StringBuilder b = new StringBuilder("#").append(SCHEMA).append('\n');
            for (State s : rows) {
                b.append(String.join("\t",
                        SCHEMA,
                        s.candidate,
                        s.probe,
                        s.pack,
                        s.transform,
                        s.side,
                        Long.toString(s.lastRuns),
                        Long.toString(s.lastFailures),
                        Long.toString(s.lastWindowOrdinal),
                        Long.toString(s.proofWindows),
                        clean(s.lastSession),
                        clean(s.lastTicket),
                        Long.toString(s.updatedEpochMs),
                        "-")).append('\n');
            }
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp,
                    b.toString(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            try {
                Files.move(tmp,
                        file,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable t) {
                Files.move(tmp,
                        file,
                        StandardCopyOption.REPLACE_EXISTING);
            }
            dirty = false;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps local rows first and then the most recently updated. Example with budget 2 and rows
     * local-old, foreign-new and local-new: it keeps local-new, then local-old. A budget of zero
     * or less clears every row.
     */
    private static void trim() {
        int budget = stateBudget();
        if (STATES.size() <= budget) {
            return;
        }
        ArrayList<Map.Entry<String, State>> rows = new ArrayList<>(STATES.entrySet());
        rows.sort(Comparator
                .comparingInt((Map.Entry<String, State> e) ->
                        local(e.getValue()) ? 0 : 1)
                .thenComparingLong(e -> -e.getValue().updatedEpochMs));
        STATES.clear();
        for (int i = 0; i < rows.size() && i < budget; i++) {
            STATES.put(rows.get(i).getKey(), rows.get(i).getValue());
        }
        // Marks the trimmed map for saving even during configure, so the pruned set is written on
        // the next window that observes something.
        dirty = true;
    }

    /**
     * A null or malformed field reads as 0.
     */
    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Tabs and line breaks become spaces, so a value can never split a row or a column in the
     * tab-separated file.
     */
    private static String clean(String s) {
        return s == null
                ? ""
                : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Truncates to the first 18 characters, to keep event lines short.
     */
    private static String shortId(String s) {
        String v = clean(s);
        return v.length() <= 18 ? v : v.substring(0, 18);
    }
}
