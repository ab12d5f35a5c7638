/*
 * Keeps per-tool research state for local hypothesis tools, feeds it with timing and fingerprint
 * signals, and turns the accumulated positive and negative counts into a candidate opportunity
 * family. configure resets all static state, picks the observation file under the data directory
 * and replays earlier rows into memory. observeAndAssess then samples at most one eligible tool
 * per call, updates its State and queues an encoded row, while flushPendingPersistenceSlice
 * appends queued rows one per call under a deadline. All state is static and shared through
 * synchronized entry points, and until configure supplies an identity every locality check fails,
 * so nothing is sampled.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import org.renrelio.AdaptiveSurgicalOpportunityRegistry.Family;

/**
 * Durable append-only observations for derived local hypothesis tools.
 *
 * <p>The runtime feeds existing bounded timing/fingerprint facts into local
 * hypothesis probes and derives a candidate family from the accumulated
 * observations.</p>
 */
final class AdaptiveResearchToolRuntime {
    /**
     * Written as the first column of every row and as the header line; read skips any row whose
     * first column differs.
     */
    private static final String SCHEMA = "renrelio-research-tool-observation-v1";

    /**
     * ready is true once a family is resolved or every local tool has reached the sample cap;
     * exhausted is true only when all are capped and the family is still UNRESOLVED.
     */
    record Assessment(boolean ready, boolean exhausted, AdaptiveSurgicalOpportunityRegistry.Family family,
                      int localTools, int sampledTools, int decisiveTools, int totalSamples,
                      int totalSessions, String summary) {}

    /**
     * Mutable accumulator for one tool, kept in STATES under the tool identity; text fields are
     * cleaned on construction so they cannot break the tab-separated row layout.
     */
    private static final class State {
        final String tool;
        final String opportunity;
        final AdaptiveSafeToolSynthesis.Question question;
        final String pack;
        final String transform;
        final String side;
        long samples;
        int sessions;
        String lastSession = "";
        long firstEpochMs;
        long lastEpochMs;
        /**
         * Smoothed timing in nanoseconds (three quarters old value, one quarter new sample);
         * highWaterNanos decays by 5% on each timed sample unless a larger value replaces it.
         */
        long ewmaNanos;
        long highWaterNanos;
        int positive;
        int negative;
        String conclusion = "PENDING";

        State(String tool, String opportunity, AdaptiveSafeToolSynthesis.Question question,
              String pack, String transform, String side) {
            this.tool = clean(tool);
            this.opportunity = clean(opportunity);
            this.question = question;
            this.pack = clean(pack);
            this.transform = clean(transform);
            this.side = clean(side);
        }
    }

    /**
     * Both maps keep insertion order, and re-putting an existing key keeps its original position,
     * so flushes write tools in the order they were first queued.
     */
    private static final Map<String, State> STATES = new LinkedHashMap<>();
    private static final Map<String, String> PENDING_ROWS = new LinkedHashMap<>();
    /**
     * A null file turns persistence off; rows can still be queued but flushing reports them as not
     * drained.
     */
    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * This and the following counters feed only snapshot and diagnostics; configure zeroes them.
     */
    private static int appended;
    private static int reconstructed;
    private static int rejected;
    private static long pendingCoalesced;
    private static long persistenceSlices;
    private static long persistenceOverruns;
    private static long persistenceCostNanos;
    private static long persistenceMaxNanos;

    private AdaptiveResearchToolRuntime() {}

    /**
     * Clears all counters, states and queued rows before reading, so reconfiguring never mixes
     * observations from an earlier data directory or identity.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id,
                                       SessionDiagnostics diag) {
        identity = id;
        diagnostics = diag;
        appended = reconstructed = rejected = 0;
        persistenceMaxNanos = persistenceCostNanos = 0L;
        persistenceOverruns = persistenceSlices = 0L;
        pendingCoalesced = 0L;
        STATES.clear();
        PENDING_ROWS.clear();
        file = dataDir == null
                ? null
                : dataDir.resolve("adaptive-intelligence-v1")
                .resolve("research-tool-observations-v1.tsv");
        // Later rows for the same tool replace earlier ones, so the last appended row is the
        // tool's current state after replay.
        read();
    }

    /** Samples at most one eligible tool and returns the current derived-family verdict. */
    static synchronized Assessment observeAndAssess(
            AdaptiveSurgicalOpportunityRegistry.Opportunity op,
            AdaptiveSafeToolSynthesis.Toolkit toolkit) {
        // A deadline of Long.MAX_VALUE never expires, so this form always tries to sample.
        return observeAndAssess(op, toolkit, Long.MAX_VALUE);
    }

    /**
     * Samples at most one eligible tool using a monotonic runtime deadline and
     * returns the current verdict. An already expired deadline only assesses
     * the existing observations.
     */
    static synchronized Assessment observeAndAssess(
            AdaptiveSurgicalOpportunityRegistry.Opportunity op,
            AdaptiveSafeToolSynthesis.Toolkit toolkit, long deadlineNs) {
        // A missing or empty toolkit, or an opportunity from another pack, side or transform, is
        // reported ready and exhausted so callers stop waiting on it.
        if (op == null || toolkit == null || toolkit.tools() == null
                || toolkit.tools().isEmpty() || !local(op)) {
            return new Assessment(true, true, Family.UNRESOLVED, 0, 0, 0, 0, 0, "no-local-tools");
        }
        // An expired deadline returns the assessment without sampling and without a diagnostics
        // event.
        if (deadlineNs <= System.nanoTime()) return assess(toolkit);
        long now = System.currentTimeMillis();
        String session = identity != null ? clean(identity.sessionId()) : "";
        // The signal is looked up once for the opportunity's surface and used by whichever tool
        // gets sampled.
        AdaptiveSurgicalSelfRepair.ResearchSignal signal =
                AdaptiveSurgicalSelfRepair.researchSignal(op.surface());
        int sampled = 0;
        boolean deadlineYielded = false;
        // Tools are tried in toolkit order and the loop stops after the first one sampled, so one
        // call adds at most one sample.
        for (AdaptiveSafeToolSynthesis.Definition tool : toolkit.tools()) {
            if (tool == null || !local(tool)) continue;
            if (System.nanoTime() >= deadlineNs) {
                deadlineYielded = true;
                break;
            }
            // A State is created even when the tool is skipped just below; assess then counts it
            // as present with zero samples.
            State state = STATES.computeIfAbsent(tool.identity(), ignored -> new State(
                    tool.identity(), tool.opportunityIdentity(), tool.question(),
                    tool.sourcePackExactId(), tool.sourceTransform(), tool.sourceSide()));
            // Skips a tool that reached the cap, or one sampled within the interval in the same
            // session; a new session may sample at once. Example with an interval of 60000 ms,
            // last sample at 1000 and now 30000: same session skips, another session samples.
            if (state.samples >= maxSamples()
                    || (state.lastEpochMs > 0L && now - state.lastEpochMs < sampleIntervalMs()
                    && session.equals(state.lastSession))) continue;
            sample(state, op, tool, signal, session, now);
            queuePersistence(state);
            sampled++;
            break;
        }
        // Checked again after sampling so a sample that ran past the deadline is reported as a
        // yield.
        if (System.nanoTime() >= deadlineNs) deadlineYielded = true;
        Assessment assessment = assess(toolkit);
        if (diagnostics != null) {
            // Status maps ready and exhausted to INCONCLUSIVE, ready alone to HYPOTHESIS_READY,
            // and not ready to PENDING.
            diagnostics.event("SURGICAL_TOOL_RESEARCH", "status="
                    + (assessment.ready() ? (assessment.exhausted() ? "INCONCLUSIVE"
                    : "HYPOTHESIS_READY") : "PENDING")
                    + " opportunity=" + shortId(op.identity())
                    + " family=" + assessment.family()
                    + " tools=" + assessment.localTools() + " sampled=" + sampled
                    + " samples=" + assessment.totalSamples()
                    + " sessions=" + assessment.totalSessions()
                    + " decisive=" + assessment.decisiveTools()
                    + " deadlineYielded=" + deadlineYielded
                    + " executionAllowed=read-only-research authority=NONE");
        }
        return assessment;
    }

    /**
     * Reads only existing state and never samples; a local tool with no State keeps the toolkit
     * from counting as exhausted.
     */
    static synchronized Assessment assess(AdaptiveSafeToolSynthesis.Toolkit toolkit) {
        if (toolkit == null || toolkit.tools() == null || toolkit.tools().isEmpty()) {
            return new Assessment(true, true, Family.UNRESOLVED, 0, 0, 0, 0, 0, "empty-toolkit");
        }
        boolean divisible = false;
        boolean durability = false;
        boolean storage = false;
        boolean independent = false;
        boolean deterministic = false;
        int localTools = 0, sampled = 0, decisive = 0, samples = 0, sessions = 0;
        boolean allExhausted = true;
        StringBuilder summary = new StringBuilder();
        for (AdaptiveSafeToolSynthesis.Definition tool : toolkit.tools()) {
            if (tool == null || !local(tool)) continue;
            localTools++;
            State s = STATES.get(tool.identity());
            if (s == null) {
                allExhausted = false;
                continue;
            }
            if (s.samples > 0L) sampled++;
            // Each tool's count is capped at Integer.MAX_VALUE before it is added.
            samples += (int) Math.min(Integer.MAX_VALUE, s.samples);
            sessions += s.sessions;
            allExhausted &= s.samples >= maxSamples();
            // A tool counts as positive only with at least decisiveSamples positives and more
            // positives than negatives; with a threshold of 3, counts of 3 to 1 qualify and 3 to 3
            // do not.
            boolean positive = s.positive >= decisiveSamples() && s.positive > s.negative;
            if (positive) {
                // Assignment means a later tool with the same question replaces the earlier flag,
                // while the determinism flag is ORed across tools.
                switch (s.question) {
                    case DIVISIBILITY -> divisible = "SUPPORTS_DIVISIBILITY".equals(s.conclusion);
                    case DURABILITY_BOUNDARY -> durability =
                            "SUPPORTS_DURABILITY_BOUNDARY".equals(s.conclusion);
                    case STORAGE_PRESSURE -> storage = "SUPPORTS_STORAGE_PRESSURE".equals(s.conclusion);
                    case ORDER_DEPENDENCY -> independent = "SUPPORTS_INDEPENDENCE".equals(s.conclusion);
                    case INPUT_IDENTITY, REPEATABILITY ->
                            deterministic |= "SUPPORTS_DETERMINISM".equals(s.conclusion);
                    default -> {}
                }
                // Timing-only and pending conclusions do not count as decisive even for positive
                // tools.
                if (!"PENDING".equals(s.conclusion) && !"TIMING_OBSERVED".equals(s.conclusion))
                    decisive++;
            }
            if (summary.length() > 0) summary.append(',');
            // Entries take the form shortId:conclusion:samples, comma-separated; tools without
            // state are left out.
            summary.append(shortId(tool.identity())).append(':').append(s.conclusion)
                    .append(':').append(s.samples);
        }
        Family family = Family.UNRESOLVED;
        // Flags are ranked durability, storage, independence, divisibility, determinism; with both
        // durability and divisibility set the family is OWNED_WORK_DEFER.
        if (durability) family = Family.OWNED_WORK_DEFER;
        else if (storage) family = Family.BATCH_EQUIVALENT_IO;
        else if (independent) family = Family.INDEPENDENT_WORK_PARALLELISM;
        else if (divisible) family = Family.INCREMENTAL_REBUILD;
        else if (deterministic) family = Family.DETERMINISTIC_PARSE_REUSE;
        // Exhausted tools make the verdict ready even when unresolved, which assess reports as
        // exhausted.
        boolean ready = family != Family.UNRESOLVED || allExhausted;
        return new Assessment(ready,
                allExhausted && family == Family.UNRESOLVED, family,
                localTools, sampled, decisive, samples, sessions, summary.toString());
    }

    static synchronized AdaptiveSurgicalOpportunityRegistry.Family hypothesisFamily(
            AdaptiveSafeToolSynthesis.Toolkit toolkit) {
        return assess(toolkit).family();
    }
    /**
     * A state counts as ready when its conclusion is anything other than PENDING or
     * TIMING_OBSERVED, whatever its counts. The average cost is integer microseconds, e.g. 3
     * slices totalling 4_500_000 ns give 1500.
     */
    static synchronized String snapshot() {
        int local = 0, ready = 0, pending = 0, samples = 0;
        for (State s : STATES.values()) {
            if (!local(s)) continue;
            local++;
            samples += (int) Math.min(Integer.MAX_VALUE, s.samples);
            if (!"PENDING".equals(s.conclusion) && !"TIMING_OBSERVED".equals(s.conclusion))
                ready++;
            else pending++;
        }
        return "states=" + STATES.size() + " local=" + local + " samples=" + samples
                + " ready=" + ready + " pending=" + pending + " appended=" + appended
                + " reconstructed=" + reconstructed + " rejected=" + rejected
                + " pendingWrites=" + PENDING_ROWS.size()
                + " coalesced=" + pendingCoalesced
                + " persistenceSlices=" + persistenceSlices
                + " persistenceAvgUs=" + (persistenceSlices == 0L ? 0L
                : persistenceCostNanos / persistenceSlices / 1_000L)
                + " persistenceMaxUs=" + persistenceMaxNanos / 1_000L
                + " persistenceOverruns=" + persistenceOverruns
                + " policy=" + decisiveSamples() + '/' + maxSamples()
                + " intervalMs=" + sampleIntervalMs();
    }

    /**
     * Updates counters and timing for one tool, then sets the conclusion from its question; counts
     * are incremented only at the end.
     */
    private static void sample(State s, AdaptiveSurgicalOpportunityRegistry.Opportunity op,
                               AdaptiveSafeToolSynthesis.Definition tool,
                               AdaptiveSurgicalSelfRepair.ResearchSignal signal,
                               String session, long now) {
        // Prefers the signal's smoothed nanoseconds and otherwise converts the opportunity's
        // milliseconds, e.g. 2.5 ms becomes 2_500_000 ns; negative values become 0.
        long observed = signal != null && signal.found() && signal.ewmaNanos() > 0L
                ? signal.ewmaNanos()
                : Math.max(0L, Math.round(Math.max(0d, op.observedMs()) * 1_000_000d));
        s.samples++;
        // Sessions are counted on each change of session, so a run of sessions A, B, A counts
        // three.
        if (!session.equals(s.lastSession)) { s.sessions++; s.lastSession = session; }
        if (s.firstEpochMs <= 0L) s.firstEpochMs = now;
        s.lastEpochMs = now;
        // A zero observation leaves timing unchanged. Example: EWMA 1_000_000 with observed
        // 2_000_000 gives 1_250_000; high water 2_000_000 with observed 1_000_000 decays to
        // 1_900_000.
        if (observed > 0L) {
            s.ewmaNanos = s.ewmaNanos <= 0L ? observed
                    : Math.round(s.ewmaNanos * .75d + observed * .25d);
            s.highWaterNanos = Math.max(observed, Math.round(s.highWaterNanos * .95d));
        }
        boolean positive = false;
        boolean negative = false;
        switch (tool.question()) {
            case DIVISIBILITY -> {
                positive = signal != null && signal.found()
                        && signal.sliceable() && signal.samples() >= 3L;
                negative = signal != null && signal.found() && !signal.sliceable();
                // The current sample is added to the stored count here because s.positive is
                // incremented only after the switch; with a threshold of 2 and one stored
                // positive, a positive sample concludes SUPPORTS_DIVISIBILITY. Positive is tested
                // first, so it wins if both reach the threshold.
                if (s.positive + (positive ? 1 : 0) >= decisiveSamples())
                    s.conclusion = "SUPPORTS_DIVISIBILITY";
                else if (s.negative + (negative ? 1 : 0) >= decisiveSamples())
                    s.conclusion = "NO_DIVISIBILITY_EVIDENCE";
            }
            case DURABILITY_BOUNDARY -> {
                positive = signal != null && signal.found() && signal.durabilitySensitive();
                if (s.positive + (positive ? 1 : 0) >= decisiveSamples())
                    s.conclusion = "SUPPORTS_DURABILITY_BOUNDARY";
            }
            // These three questions set a fixed conclusion and never raise the positive or
            // negative counts.
            case STORAGE_PRESSURE -> s.conclusion = "STORAGE_PROVIDER_REQUIRED";
            case ORDER_DEPENDENCY -> s.conclusion = "ORDER_PROVIDER_REQUIRED";
            case INPUT_IDENTITY -> s.conclusion = "INPUT_PROVIDER_REQUIRED";
            case REPEATABILITY -> {
                positive = signal != null && signal.found() && signal.samples() >= 4L;
                if (s.positive + (positive ? 1 : 0) >= decisiveSamples())
                    s.conclusion = "TIMING_REPEATABLE_ONLY";
            }
            // Rewritten on every sample, so a later zero observation returns the tool to PENDING.
            case TIMING_PROFILE -> {
                positive = observed > 0L;
                s.conclusion = positive ? "TIMING_OBSERVED" : "PENDING";
            }
            case IMPLEMENTATION_STABILITY -> {
                positive = signal != null && signal.found()
                        && !signal.implementationFingerprint().isBlank();
                if (s.positive + (positive ? 1 : 0) >= decisiveSamples())
                    s.conclusion = "IMPLEMENTATION_OBSERVED";
            }
        }
        if (positive) s.positive++;
        if (negative) s.negative++;
    }

    /**
     * Policy values are fetched from the budget for the current identity on every call rather than
     * cached.
     */
    private static long sampleIntervalMs() {
        return AdaptiveWorkingSetBudget.research(identity).toolSampleIntervalMs();
    }

    private static int decisiveSamples() {
        return AdaptiveWorkingSetBudget.research(identity).decisiveToolSamples();
    }

    private static int maxSamples() {
        return AdaptiveWorkingSetBudget.research(identity).maxToolSamples();
    }

    /**
     * Local means the same pack, runtime side and current transformation fingerprint; values are
     * compared after clean, so null equals blank and surrounding whitespace is ignored. No
     * identity means nothing is local.
     */
    private static boolean local(AdaptiveSurgicalOpportunityRegistry.Opportunity op) {
        return identity != null && op != null
                && clean(identity.packExactId()).equals(clean(op.sourcePackExactId()))
                && clean(identity.runtimeSide()).equals(clean(op.sourceSide()))
                && clean(TransformationEnvironmentFingerprint.fingerprint())
                .equals(clean(op.sourceTransform()));
    }

    private static boolean local(AdaptiveSafeToolSynthesis.Definition d) {
        return identity != null && d != null
                && clean(identity.packExactId()).equals(clean(d.sourcePackExactId()))
                && clean(identity.runtimeSide()).equals(clean(d.sourceSide()))
                && clean(TransformationEnvironmentFingerprint.fingerprint())
                .equals(clean(d.sourceTransform()));
    }

    /**
     * State fields were cleaned at construction, so they are compared without cleaning again.
     */
    private static boolean local(State s) {
        return identity != null && s != null
                && clean(identity.packExactId()).equals(s.pack)
                && clean(identity.runtimeSide()).equals(s.side)
                && clean(TransformationEnvironmentFingerprint.fingerprint())
                .equals(s.transform);
    }

    /**
     * The row is encoded now as a snapshot; queuing the same tool again replaces its row and
     * counts as coalesced.
     */
    private static void queuePersistence(State state) {
        if (state == null) return;
        String row = encodeState(state);
        if (PENDING_ROWS.put(state.tool, row) != null) pendingCoalesced++;
    }

    /** Appends at most one coalesced state row if the deadline has not yet passed. */
    static synchronized boolean flushPendingPersistenceSlice(long deadlineNs) {
        if (PENDING_ROWS.isEmpty()) return true;
        if (file == null || System.nanoTime() >= deadlineNs) return false;
        Map.Entry<String, String> entry = PENDING_ROWS.entrySet().iterator().next();
        long start = System.nanoTime();
        boolean ok = false;
        boolean overrun = false;
        try {
            // Directories are created on every slice, so a removed data directory is recreated
            // before the append.
            Files.createDirectories(file.getParent());
            boolean fresh = !Files.exists(file) || Files.size(file) == 0L;
            String payload = (fresh ? "#" + SCHEMA + '\n' : "")
                    + entry.getValue() + '\n';
            Files.writeString(file, payload, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND,
                    StandardOpenOption.WRITE);
            ok = true;
            appended++;
            PENDING_ROWS.remove(entry.getKey());
        } catch (Throwable ignored) {
        } finally {
            long finish = System.nanoTime();
            long cost = Math.max(0L, finish - start);
            // Overrun is judged by the finish time, so a write that started in time can still
            // count as an overrun.
            overrun = finish > deadlineNs;
            persistenceSlices++;
            persistenceCostNanos += cost;
            persistenceMaxNanos = Math.max(persistenceMaxNanos, cost);
            if (overrun) persistenceOverruns++;
            if (diagnostics != null) {
                diagnostics.event("SURGICAL_TOOL_RESEARCH_PERSISTENCE",
                        "status=" + (ok ? (PENDING_ROWS.isEmpty() ? "DRAINED" : "APPENDED")
                        : "RETRY") + " costUs=" + cost / 1_000L
                        + " pending=" + PENDING_ROWS.size()
                        + " deadlineOverrun=" + overrun
                        + " executionAllowed=derived-observation-only authority=NONE");
            }
        }
        return PENDING_ROWS.isEmpty();
    }

    static synchronized boolean hasPendingPersistence() {
        return !PENDING_ROWS.isEmpty();
    }

    /**
     * Seventeen tab-separated columns, in the order read parses them by index.
     */
    private static String encodeState(State s) {
        return String.join("\t", SCHEMA, clean(s.tool), clean(s.opportunity),
                s.question.name(), clean(s.pack), clean(s.transform), clean(s.side),
                Long.toString(s.samples), Integer.toString(s.sessions),
                clean(s.lastSession), Long.toString(s.firstEpochMs),
                Long.toString(s.lastEpochMs), Long.toString(s.ewmaNanos),
                Long.toString(s.highWaterNanos), Integer.toString(s.positive),
                Integer.toString(s.negative), clean(s.conclusion));
    }

    private static void read() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Header and blank lines are skipped; rows with fewer than 17 columns or another
                // schema are dropped without counting as rejected. The -1 limit keeps trailing
                // empty columns, so an empty conclusion still yields 17.
                if (line == null || line.isBlank() || line.startsWith("#")) continue;
                String[] a = line.split("\t", -1);
                if (a.length < 17 || !SCHEMA.equals(a[0])) continue;
                try {
                    State s = new State(
                            a[1], a[2], AdaptiveSafeToolSynthesis.Question.valueOf(a[3]),
                            a[4], a[5], a[6]);
                    s.samples = Long.parseLong(a[7]);
                    s.sessions = Integer.parseInt(a[8]);
                    s.lastSession = a[9];
                    s.firstEpochMs = Long.parseLong(a[10]);
                    s.lastEpochMs = Long.parseLong(a[11]);
                    s.ewmaNanos = Long.parseLong(a[12]);
                    s.highWaterNanos = Long.parseLong(a[13]);
                    s.positive = Integer.parseInt(a[14]);
                    s.negative = Integer.parseInt(a[15]);
                    s.conclusion = a[16];
                    STATES.put(s.tool, s);
                    reconstructed++;
                } catch (Throwable malformed) {
                    rejected++;
                }
            }
        } catch (Throwable ignored) {
            STATES.clear();
        }
    }

    /**
     * Once the file reaches the budget's trigger size, it is rewritten as a header plus one row
     * per current state, in the same layout as encodeState. Queued rows stay queued and are
     * appended afterwards; any error leaves the file as it was or partly written.
     */
    private static void compactIfNeeded() {
        if (file == null) return;
        try {
            if (!Files.isRegularFile(file)
                    || Files.size(file)
                    < AdaptiveWorkingSetBudget.storage(identity).compactTriggerBytes())
                return;
            StringBuilder b = new StringBuilder();
            b.append('#').append(SCHEMA).append('\n');
            for (State s : STATES.values()) {
                b.append(String.join("\t", SCHEMA, clean(s.tool), clean(s.opportunity),
                        s.question.name(), clean(s.pack), clean(s.transform),
                        clean(s.side), Long.toString(s.samples),
                        Integer.toString(s.sessions), clean(s.lastSession),
                        Long.toString(s.firstEpochMs), Long.toString(s.lastEpochMs),
                        Long.toString(s.ewmaNanos), Long.toString(s.highWaterNanos),
                        Integer.toString(s.positive), Integer.toString(s.negative),
                        clean(s.conclusion))).append('\n');
            }
            Files.writeString(file, b.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps null to empty and replaces tabs and line breaks with spaces before trimming, so no
     * value can split a row or column.
     */
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ')
                .replace('\r', ' ').trim();
    }

    /**
     * Cuts cleaned identifiers to their first 16 characters for summaries and events.
     */
    private static String shortId(String s) {
        String c = clean(s);
        return c.length() <= 16 ? c : c.substring(0, 16);
    }
}
