/*
 * Picks one of three loading profiles for each launch and learns which one to keep from launches
 * measured on this installation. open captures an environment identity, loads the history, policy
 * and in-flight TSV files from the data directory, charges unfinished earlier launches against
 * their profile, and runs choose, which may start an experiment, compare a candidate against the
 * promoted profile, promote it or roll it back; the updated policy is written back at once. During
 * the launch, markLaunchStart records starting values and an in-flight row, sampleRuntimeCost and
 * addWarmedBytes accumulate costs, and completeAtMenu turns them into an observation, saves
 * history and policy, and clears the in-flight row. Each file is rewritten in full through a
 * temporary file and a move, and each reader skips rows it cannot parse.
 */
package org.renrelio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Chooses a loading profile per installation and learns from recorded launches via experiments, promotion and rollback. */
final class AdaptiveLoadLearning {
    private static final Logger LOGGER = LogManager.getLogger("RenreLio/Adaptive");
    /**
     * Tags written as the first column of each row and in the header line; readers pick a parser
     * from the tag together with the exact field count, so a row whose tag and length disagree is
     * skipped.
     */
    private static final String SCHEMA_V1 = "renrelio-adaptive-v1";
    private static final String SCHEMA_V2 = "renrelio-adaptive-v2";
    private static final String SCHEMA_V3 = "renrelio-adaptive-v3";
    private static final String POLICY_SCHEMA_V1 = "renrelio-policy-v1";
    private static final String INFLIGHT_SCHEMA_V1 = "renrelio-inflight-v1";

    /** Only observations, policies and in-flight rows of this generation count as exact local evidence. */
    private static final String STRATEGY_GENERATION = "fl5-persistent-jar-index-v1";

    /**
     * Caps applied when the files are read and written: history keeps the newest 512 rows by
     * epochMs, policies the 64 most recently updated, and in-flight rows the newest 32.
     */
    private static final int MAX_HISTORY_ROWS = 512;
    private static final int MAX_POLICY_ROWS = 64;
    private static final int MAX_INFLIGHT_ROWS = 32;
    /**
     * A candidate is judged only once the promoted profile has at least 3 exact observations and
     * the candidate has at least 3 since its experiment began; medians use at most the 7 newest
     * rows of each.
     */
    private static final int MIN_BASELINE_SAMPLES = 3;
    private static final int MIN_EXPERIMENT_SAMPLES = 3;
    private static final int MAX_RECENT_SAMPLES = 7;
    /**
     * Two unfinished launches of the same profile trigger a rollback in recoverIncompleteLaunch.
     */
    private static final int MAX_INCOMPLETE_FAILURES = 2;

    /**
     * Three profiles, each carrying four multipliers, with BALANCED as the neutral 1.0 row. This
     * class never reads the multipliers; it only picks a profile and compares recorded costs. The
     * ordinal fixes the testedMask bit (CONSERVATIVE 1, BALANCED 2, AGGRESSIVE 4) and the order in
     * which untried profiles are offered as candidates.
     */
    enum Profile {
        CONSERVATIVE(0.72, 0.60, 0.70, 0.55),
        BALANCED(1.00, 1.00, 1.00, 1.00),
        AGGRESSIVE(1.25, 1.35, 1.25, 1.45);

        final double budgetScale;
        final double byteCapScale;
        final double jarScale;
        final double hotEntryScale;

        Profile(double budgetScale, double byteCapScale, double jarScale, double hotEntryScale) {
            this.budgetScale = budgetScale;
            this.byteCapScale = byteCapScale;
            this.jarScale = jarScale;
            this.hotEntryScale = hotEntryScale;
        }
    }

    /**
     * Key fields of the current environment. installationId, packExactId, hardwareJvmId and
     * runtimeSide together scope policies, in-flight rows and exact evidence, while packFamilyId,
     * minecraftVersion and loaderId widen the match for transferred evidence. A blank
     * installationId disables recording.
     */
    record Identity(String installationId, String packExactId, String packFamilyId,
                    String sessionId, String runtimeSide, String minecraftVersion,
                    String loaderId, String loaderVersion, String hardwareJvmId,
                    int modCount, String environmentIdentity) {
        static Identity from(RenreLioEnvironmentIdentity.Snapshot snapshot) {
            return new Identity(snapshot.installationId(), snapshot.packExactId(), snapshot.packFamilyId(),
                    snapshot.sessionId(), snapshot.runtimeSide(), snapshot.minecraftVersion(),
                    snapshot.loaderId(), snapshot.loaderVersion(), snapshot.hardwareJvmId(),
                    snapshot.modArtifactCount(), snapshot.identity());
        }
    }

    /**
     * Result of choose for this launch: the profile to run, a source tag that
     * recoverIncompleteLaunch later reads back, evidence counts for logging, and the promoted and
     * candidate profiles as they stood after choose.
     */
    record Decision(Profile profile, String source, int exactEvidence, int transferredEvidence,
                    Profile promotedProfile, Profile candidateProfile) {}

    /**
     * One completed launch. Costs are deltas between markLaunchStart and completeAtMenu.
     * processCpuNs is -1 when no reading was available, strategyGeneration is blank for rows read
     * from older layouts, and the legacy flag is set only for first-layout rows, which lack
     * installation, session and side fields.
     */
    private record Observation(long epochMs,
                               String sourceInstallationId, String sourcePackExactId, String sourcePackFamilyId,
                               String sourceSessionId, String sourceHardwareJvmId, String sourceEnvironmentIdentity,
                               String runtimeSide, String minecraftVersion, String loaderId, String loaderVersion,
                               Profile profile, String strategyGeneration, double startupMs,
                               long peakHeapDeltaBytes, long warmedBytes, long gcCollections,
                               long processCpuNs, int modCount, boolean legacyWithoutInstallationProvenance) {}

    /**
     * Mutable learning state for one scope (installation, exact pack, hardware/JVM, side,
     * generation). promotedProfile runs by default; candidateProfile, when set, is being tested
     * against it; previousPromotedProfile is only the target of a rollback after repeated
     * unfinished launches. testedMask holds one bit per profile tried and is only ever OR-ed, so
     * chooseNextCandidate offers each profile at most once per scope.
     */
    private static final class PolicyState {
        String installationId;
        String packExactId;
        String hardwareJvmId;
        String runtimeSide;
        String strategyGeneration;
        Profile promotedProfile;
        Profile previousPromotedProfile;
        Profile candidateProfile;
        long candidateStartedMs;
        int candidateFailures;
        int promotedFailures;
        int testedMask;
        int promotionCount;
        int rollbackCount;
        long updatedMs;
        String reason;

        /**
         * A fresh scope starts on BALANCED with its bit already marked as tested, so the first
         * experiment can only pick CONSERVATIVE or AGGRESSIVE.
         */
        static PolicyState bootstrap(Identity id) {
            PolicyState state = new PolicyState();
            state.installationId = id.installationId();
            state.packExactId = id.packExactId();
            state.hardwareJvmId = id.hardwareJvmId();
            state.runtimeSide = id.runtimeSide();
            state.strategyGeneration = STRATEGY_GENERATION;
            state.promotedProfile = Profile.BALANCED;
            state.previousPromotedProfile = null;
            state.candidateProfile = null;
            state.candidateStartedMs = 0L;
            state.candidateFailures = 0;
            state.promotedFailures = 0;
            state.testedMask = mask(Profile.BALANCED);
            state.promotionCount = 0;
            state.rollbackCount = 0;
            state.updatedMs = System.currentTimeMillis();
            state.reason = "bootstrap-balanced";
            return state;
        }
    }

    /**
     * Marker written at launch start and removed at completion. One still present at the next open
     * means that launch never reached completeAtMenu, and decisionSource decides whether it counts
     * against the candidate or the promoted profile.
     */
    private record Inflight(long epochMs, String installationId, String packExactId,
                            String hardwareJvmId, String runtimeSide, String strategyGeneration,
                            String sessionId, Profile profile, String decisionSource) {}

    /**
     * Medians over the newest samples of one profile. An empty set yields infinities with samples
     * 0, and processCpuNs is NaN when no row had a CPU reading.
     */
    private record Aggregate(double startupMs, double heapBytes, double warmedBytes,
                             double gcCollections, double processCpuNs, int samples) {}

    /**
     * Outcome of compare: whether to promote, a reason tag stored in the policy, and the two
     * ratios logged with it. Ratios are experiment over baseline, so values below 1 are better.
     */
    private record Comparison(boolean promote, String reason, double weightedRatio, double startupRatio) {}

    private final Path historyFile;
    private final Path policyFile;
    private final Path inflightFile;
    private final Identity identity;
    /**
     * history and policies are the full in-memory lists, rewritten entirely on each save; policy
     * is the element of policies for this scope and is mutated in place.
     */
    private final ArrayList<Observation> history;
    private final ArrayList<PolicyState> policies;
    private final PolicyState policy;
    private final Decision decision;

    /**
     * Launch measurement state. launchStartNs stays -1 until markLaunchStart, which gates both
     * sampling and completion. launchCpuStartNs is -1 when the JVM exposes no process CPU time.
     */
    private long launchStartNs = -1L;
    private long launchHeapStart = 0L;
    private long launchHeapPeak = 0L;
    private long launchGcStart = 0L;
    private long launchCpuStartNs = -1L;
    private long warmedBytes = 0L;
    /**
     * Set once by completeAtMenu, so a launch is recorded at most once per instance.
     */
    private boolean completed;

    private AdaptiveLoadLearning(Path dataDir, Identity identity,
                                 ArrayList<Observation> history,
                                 ArrayList<PolicyState> policies,
                                 PolicyState policy, Decision decision) {
        this.historyFile = dataDir.resolve("adaptive-history-v1.tsv");
        this.policyFile = dataDir.resolve("adaptive-policy-v1.tsv");
        this.inflightFile = dataDir.resolve("adaptive-inflight-v1.tsv");
        this.identity = identity;
        this.history = history;
        this.policies = policies;
        this.policy = policy;
        this.decision = decision;
    }

    /**
     * Any failure during identity capture, file loading or the first policy write lands in the
     * catch. It yields a BALANCED fallback whose blank installationId makes markLaunchStart skip
     * the in-flight row and makes completeAtMenu return early, so nothing is recorded. On success,
     * policy changes made by recovery and choose are saved before returning.
     */
    static AdaptiveLoadLearning open(Path gameDir, Path dataDir, boolean safeMode, String runtimeSide) {
        try {
            Files.createDirectories(dataDir);
            RenreLioEnvironmentIdentity.Snapshot snapshot =
                    RenreLioEnvironmentIdentity.capture(gameDir, dataDir, runtimeSide);
            Identity identity = Identity.from(snapshot);
            Path historyFile = dataDir.resolve("adaptive-history-v1.tsv");
            Path policyFile = dataDir.resolve("adaptive-policy-v1.tsv");
            Path inflightFile = dataDir.resolve("adaptive-inflight-v1.tsv");

            ArrayList<Observation> history = readHistory(historyFile);
            ArrayList<PolicyState> policies = readPolicies(policyFile);
            // An unknown scope gets a new bootstrap row appended. This includes a scope whose
            // stored policy carries another strategy generation; such old rows stay in the file
            // until trimmed.
            PolicyState policy = findPolicy(identity, policies);
            if (policy == null) {
                policy = PolicyState.bootstrap(identity);
                policies.add(policy);
            }

            // Recovery must run before choose. It may clear the candidate or restore the previous
            // promoted profile, and it sets the rollback reasons that choose checks for.
            recoverIncompleteLaunch(identity, policy, inflightFile);
            Decision decision = choose(identity, history, policy, safeMode);
            // Stamping updatedMs now also keeps this row out of trimPolicies' cut, which drops the
            // least recently updated rows first.
            policy.updatedMs = System.currentTimeMillis();
            writePolicies(policyFile, policies);

            AdaptiveLoadLearning learning = new AdaptiveLoadLearning(dataDir, identity, history, policies, policy, decision);
            LOGGER.info(
                    "[RenreLio] Environment identity installation={} family={} exact={} side={} mc={} loader={} {} mods={}",
                    shortId(identity.installationId()), shortId(identity.packFamilyId()),
                    shortId(identity.packExactId()), identity.runtimeSide(), identity.minecraftVersion(),
                    identity.loaderId(), identity.loaderVersion(), identity.modCount());
            LOGGER.info(
                    "[RenreLio] Adaptive profile={} source={} promoted={} candidate={} exactEvidence={} transferredEvidence={}",
                    decision.profile(), decision.source(), decision.promotedProfile(), decision.candidateProfile(),
                    decision.exactEvidence(), decision.transferredEvidence());
            return learning;
        } catch (Throwable t) {
            LOGGER.warn("[RenreLio] Adaptive governance unavailable; using BALANCED", t);
            // Fallback identity: blank ids match no stored policy, in-flight row or exact
            // observation.
            Identity fallback = new Identity("", "", "", "", runtimeSide == null ? "CLIENT" : runtimeSide,
                    "unknown", "forge", "unknown", "", 0, "");
            PolicyState policy = PolicyState.bootstrap(fallback);
            return new AdaptiveLoadLearning(dataDir, fallback, new ArrayList<>(), new ArrayList<>(), policy,
                    new Decision(Profile.BALANCED, "fallback", 0, 0, Profile.BALANCED, null));
        }
    }

    /**
     * Both accessors return values fixed by open; the Decision does not change for the life of the
     * instance.
     */
    Decision decision() { return decision; }
    Identity identity() { return identity; }

    /**
     * Only the first call takes effect. The in-flight marker is written only when
     * supportsCompletionBoundary holds (CLIENT side) and the installation is known;
     * recoverIncompleteLaunch likewise looks only at CLIENT rows.
     */
    synchronized void markLaunchStart() {
        if (launchStartNs >= 0L) return;
        launchStartNs = System.nanoTime();
        launchHeapStart = usedHeap();
        launchHeapPeak = launchHeapStart;
        launchGcStart = gcCollections();
        launchCpuStartNs = processCpuTimeNs();
        if (supportsCompletionBoundary() && !identity.installationId().isBlank()) {
            rememberInflight(new Inflight(System.currentTimeMillis(), identity.installationId(),
                    identity.packExactId(), identity.hardwareJvmId(), identity.runtimeSide(),
                    STRATEGY_GENERATION, identity.sessionId(), decision.profile(), decision.source()));
        }
    }

    /**
     * Folds the current used heap into a running peak. It has no effect before markLaunchStart or
     * after completion, so the peak is only as fine as the callers' sampling rate.
     */
    synchronized void sampleRuntimeCost() {
        if (launchStartNs < 0L || completed) return;
        launchHeapPeak = Math.max(launchHeapPeak, usedHeap());
    }

    /**
     * Non-positive values are ignored. Bytes accumulate for the whole instance, including calls
     * made before markLaunchStart.
     */
    synchronized void addWarmedBytes(long bytes) {
        if (bytes > 0L) this.warmedBytes += bytes;
    }

    /**
     * Returns without effect if already completed, never started, or running on the fallback
     * identity. Non-client launches still record an observation here, although they never wrote an
     * in-flight row.
     */
    synchronized void completeAtMenu() {
        if (completed || launchStartNs < 0L || identity.installationId().isBlank()) return;
        // Take a last heap sample before setting completed, because sampleRuntimeCost ignores
        // calls once completed is true.
        sampleRuntimeCost();
        completed = true;

        double startupMs = (System.nanoTime() - launchStartNs) / 1_000_000.0;
        // Heap and GC deltas are clamped at 0. CPU becomes -1 when either reading is missing or
        // the counter went backwards, which medianCpu and compare treat as no CPU data.
        long heapDelta = Math.max(0L, launchHeapPeak - launchHeapStart);
        long gcDelta = Math.max(0L, gcCollections() - launchGcStart);
        long cpuNow = processCpuTimeNs();
        long cpuDelta = launchCpuStartNs >= 0L && cpuNow >= launchCpuStartNs ? cpuNow - launchCpuStartNs : -1L;

        Observation observation = new Observation(System.currentTimeMillis(),
                identity.installationId(), identity.packExactId(), identity.packFamilyId(),
                identity.sessionId(), identity.hardwareJvmId(), identity.environmentIdentity(),
                identity.runtimeSide(), identity.minecraftVersion(), identity.loaderId(), identity.loaderVersion(),
                decision.profile(), STRATEGY_GENERATION, startupMs, heapDelta, warmedBytes, gcDelta,
                cpuDelta, identity.modCount(), false);
        // The observation is saved before the policy; trimHistory may reorder the list by time.
        history.add(observation);
        trimHistory(history);
        writeHistory(historyFile, history);

        // A finished launch resets the unfinished-launch counter of whichever role the run profile
        // holds. Only unfinished launches with no completed launch of the same profile in between
        // can reach the rollback limit.
        if (policy.candidateProfile == decision.profile()) policy.candidateFailures = 0;
        if (policy.promotedProfile == decision.profile()) policy.promotedFailures = 0;
        policy.updatedMs = System.currentTimeMillis();
        policy.reason = "successful-observation:" + decision.source();
        writePolicies(policyFile, policies);
        // Removes this session's marker so the next open does not count this launch as unfinished.
        clearInflight(identity.sessionId());

        LOGGER.info(
                "[RenreLio] Adaptive observation profile={} startupMs={} peakHeapDeltaMiB={} warmedMiB={} gcCollections={} processCpuMs={} generation={} provenance={}",
                decision.profile(), String.format(Locale.ROOT, "%.2f", startupMs),
                String.format(Locale.ROOT, "%.2f", heapDelta / 1_048_576.0),
                String.format(Locale.ROOT, "%.2f", warmedBytes / 1_048_576.0), gcDelta,
                cpuDelta < 0L ? "n/a" : String.format(Locale.ROOT, "%.2f", cpuDelta / 1_000_000.0),
                STRATEGY_GENERATION, shortId(identity.environmentIdentity()));
    }

    /**
     * Decides the profile for this launch and mutates policy in place; open writes it afterwards.
     * The checks run in this order: safe mode forces CONSERVATIVE without touching policy; one
     * stabilization launch follows a recovery rollback; with a candidate, refresh the baseline,
     * gather candidate samples, or judge; without one, build a baseline, start the next
     * experiment, or stay on the promoted profile.
     */
    private static Decision choose(Identity id, List<Observation> history, PolicyState policy, boolean safeMode) {
        int exactCount = countAuthorityExact(id, history);
        int transferredCount = countTransferred(id, history);
        if (safeMode) {
            return new Decision(Profile.CONSERVATIVE, "safe-mode", exactCount, transferredCount,
                    policy.promotedProfile, policy.candidateProfile);
        }

        // A policy row read with '-' in the promoted column would otherwise break the lookups
        // below.
        if (policy.promotedProfile == null) policy.promotedProfile = Profile.BALANCED;
        // A recovery rollback earns exactly one launch on the restored promoted profile. The
        // reason is overwritten here, so the next open proceeds normally.
        if (policy.reason != null && (policy.reason.startsWith("rollback-incomplete-experiment:") ||
                policy.reason.startsWith("rollback-promoted-incomplete:"))) {
            policy.reason = "rollback-stabilization";
            policy.updatedMs = System.currentTimeMillis();
            return new Decision(policy.promotedProfile, "rollback-stabilization", exactCount, transferredCount,
                    policy.promotedProfile, policy.candidateProfile);
        }

        // Only exact local observations of the current generation decide here; transferred
        // evidence is used only when choosing the next candidate.
        EnumMap<Profile, List<Observation>> authority = groupedAuthority(id, history);
        if (policy.candidateProfile != null) {
            Profile candidate = policy.candidateProfile;
            // Candidate samples count only from the experiment start, so rows from any earlier run
            // of the same profile are ignored. Baseline rows are not time-filtered.
            List<Observation> candidateRows = observationsSince(authority.get(candidate), policy.candidateStartedMs);
            List<Observation> baselineRows = authority.get(policy.promotedProfile);
            // Example: the baseline has 2 rows and the candidate 5. The promoted profile runs
            // until the baseline reaches 3 again, and the candidate stays pending.
            if (baselineRows.size() < MIN_BASELINE_SAMPLES) {
                return new Decision(policy.promotedProfile, "baseline-refresh", exactCount, transferredCount,
                        policy.promotedProfile, candidate);
            }
            // With a full baseline, the candidate keeps running until it has 3 samples of its own.
            if (candidateRows.size() < MIN_EXPERIMENT_SAMPLES) {
                return new Decision(candidate, "local-experiment", exactCount, transferredCount,
                        policy.promotedProfile, candidate);
            }

            // Both sides use medians of their 7 newest rows. The candidate slot is cleared
            // whatever the outcome, so each experiment is judged exactly once.
            Aggregate baseline = aggregateRecent(baselineRows);
            Aggregate experiment = aggregateRecent(candidateRows);
            Comparison comparison = compare(baseline, experiment);
            Profile oldPromoted = policy.promotedProfile;
            policy.candidateProfile = null;
            policy.candidateStartedMs = 0L;
            policy.candidateFailures = 0;
            policy.updatedMs = System.currentTimeMillis();

            if (comparison.promote()) {
                policy.previousPromotedProfile = oldPromoted;
                policy.promotedProfile = candidate;
                policy.promotedFailures = 0;
                policy.promotionCount++;
                // Both bits are set on either outcome, so neither profile is offered as a
                // candidate again in this scope.
                policy.testedMask |= mask(oldPromoted) | mask(candidate);
                policy.reason = "promoted:" + candidate + ":" + comparison.reason();
                LOGGER.info("[RenreLio] PROMOTE {} -> {} weightedRatio={} startupRatio={} reason={}",
                        oldPromoted, candidate, fmt(comparison.weightedRatio()), fmt(comparison.startupRatio()), comparison.reason());
                return new Decision(candidate, "promoted-after-experiment", exactCount, transferredCount, candidate, null);
            }

            // On rollback the promoted profile and previousPromotedProfile are left unchanged;
            // only the counter, mask and reason move.
            policy.rollbackCount++;
            policy.testedMask |= mask(candidate) | mask(oldPromoted);
            policy.reason = "rollback:" + candidate + ":" + comparison.reason();
            LOGGER.info("[RenreLio] ROLLBACK candidate={} keep={} weightedRatio={} startupRatio={} reason={}",
                    candidate, oldPromoted, fmt(comparison.weightedRatio()), fmt(comparison.startupRatio()), comparison.reason());
            return new Decision(oldPromoted, "rollback-after-experiment", exactCount, transferredCount, oldPromoted, null);
        }

        // No candidate: a promoted profile with fewer than 3 exact rows is run until it has them.
        // A new bootstrap scope does this for its first 3 completed launches.
        List<Observation> promotedRows = authority.get(policy.promotedProfile);
        if (promotedRows.size() < MIN_BASELINE_SAMPLES) {
            return new Decision(policy.promotedProfile, "baseline-establishment", exactCount, transferredCount,
                    policy.promotedProfile, null);
        }

        // An experiment starts by running the candidate itself. Once completed, this launch has an
        // epochMs after candidateStartedMs and so already counts as one candidate sample.
        Profile next = chooseNextCandidate(id, history, policy);
        if (next != null) {
            policy.candidateProfile = next;
            policy.candidateStartedMs = System.currentTimeMillis();
            policy.candidateFailures = 0;
            policy.testedMask |= mask(next);
            policy.updatedMs = System.currentTimeMillis();
            policy.reason = "experiment-start:" + next;
            return new Decision(next, "local-experiment-start", exactCount, transferredCount,
                    policy.promotedProfile, next);
        }
        // No untried profile remains, so the promoted profile is kept with no further experiments.
        return new Decision(policy.promotedProfile, "promoted-stable", exactCount, transferredCount,
                policy.promotedProfile, null);
    }

    /**
     * Prefers the best profile by transferred evidence from similar environments, if it is untried
     * and not promoted; otherwise picks the first untried profile in enum order. Example:
     * bootstrap mask 2 with no transfer evidence gives CONSERVATIVE; after that experiment the
     * mask is 3 and gives AGGRESSIVE; mask 7 gives null.
     */
    private static Profile chooseNextCandidate(Identity id, List<Observation> history, PolicyState policy) {
        EnumMap<Profile, List<Observation>> transfer = groupedTransferred(id, history);
        Profile transferPrior = bestAvailableProfile(transfer);
        if (transferPrior != null && transferPrior != policy.promotedProfile
                && (policy.testedMask & mask(transferPrior)) == 0) return transferPrior;
        for (Profile profile : Profile.values()) {
            if (profile != policy.promotedProfile && (policy.testedMask & mask(profile)) == 0) return profile;
        }
        return null;
    }

    /**
     * Every ratio is experiment over baseline through safeRatio. Hard regressions reject first, in
     * the order startup, heap, I/O, GC, CPU; heap, I/O and GC need both a relative and an absolute
     * excess. Example: baseline 10000 ms and candidate 12500 ms give (12500+100)/(10000+100) ≈
     * 1.248 > 1.20, a startup rejection whatever the other costs.
     */
    private static Comparison compare(Aggregate baseline, Aggregate experiment) {
        double startupRatio = safeRatio(experiment.startupMs(), baseline.startupMs(), 100.0);
        double heapRatio = safeRatio(experiment.heapBytes(), baseline.heapBytes(), 32.0 * 1024.0 * 1024.0);
        double ioRatio = safeRatio(experiment.warmedBytes(), baseline.warmedBytes(), 16.0 * 1024.0 * 1024.0);
        double gcRatio = safeRatio(experiment.gcCollections(), baseline.gcCollections(), 1.0);
        // CPU is compared only when both medians are finite and non-negative; otherwise cpuRatio
        // is NaN and the CPU check below is skipped.
        double cpuRatio = bothFinitePositive(experiment.processCpuNs(), baseline.processCpuNs())
                ? safeRatio(experiment.processCpuNs(), baseline.processCpuNs(), 100_000_000.0)
                : Double.NaN;

        if (startupRatio > 1.20) return new Comparison(false, "startup-hard-regression", weightedRatio(baseline, experiment), startupRatio);
        // Example: a heap delta going from 200 MiB to 320 MiB gives (320+32)/(200+32) ≈ 1.52 but
        // only a 120 MiB rise, under 128 MiB, so it is not a hard regression.
        if (heapRatio > 1.45 && experiment.heapBytes() - baseline.heapBytes() > 128.0 * 1024.0 * 1024.0) {
            return new Comparison(false, "heap-hard-regression", weightedRatio(baseline, experiment), startupRatio);
        }
        if (ioRatio > 1.75 && experiment.warmedBytes() - baseline.warmedBytes() > 64.0 * 1024.0 * 1024.0) {
            return new Comparison(false, "io-hard-regression", weightedRatio(baseline, experiment), startupRatio);
        }
        if (gcRatio > 1.80 && experiment.gcCollections() - baseline.gcCollections() > 2.0) {
            return new Comparison(false, "gc-hard-regression", weightedRatio(baseline, experiment), startupRatio);
        }
        if (Double.isFinite(cpuRatio) && cpuRatio > 1.35) return new Comparison(false, "cpu-hard-regression", weightedRatio(baseline, experiment), startupRatio);

        double weighted = weightedRatio(baseline, experiment);
        // There are two ways to promote: a weighted gain of at least 2.5% with startup no more
        // than 3% slower, or startup at least 5% faster with the weighted ratio no more than 3%
        // worse. Example: startup 0.96 with weighted 0.99 meets neither and is rejected.
        if (weighted <= 0.975 && startupRatio <= 1.03) return new Comparison(true, "multidimensional-improvement", weighted, startupRatio);
        if (startupRatio <= 0.95 && weighted <= 1.03) return new Comparison(true, "strong-startup-improvement", weighted, startupRatio);
        return new Comparison(false, "insufficient-net-improvement", weighted, startupRatio);
    }

    /**
     * Weighted mean of per-cost ratios. The weights depend on the current JVM rather than on
     * recorded values: memory weighs more when max heap is at most 8 GiB, I/O weighs more on 4 or
     * fewer CPUs, and startup takes the remainder. Example: a 16 GiB heap and 8 CPUs give memory
     * 0.18, I/O 0.12, GC 0.08, CPU 0.10 and startup 0.52.
     */
    private static double weightedRatio(Aggregate baseline, Aggregate experiment) {
        double maxHeap = Math.max(1.0, Runtime.getRuntime().maxMemory());
        int cpus = Math.max(1, Runtime.getRuntime().availableProcessors());
        double memoryWeight = maxHeap <= 8.0 * 1024.0 * 1024.0 * 1024.0 ? 0.28 : 0.18;
        double ioWeight = cpus <= 4 ? 0.16 : 0.12;
        double gcWeight = 0.08;
        double cpuWeight = 0.10;
        double speedWeight = 1.0 - memoryWeight - ioWeight - gcWeight - cpuWeight;
        double sum = 0.0;
        double weights = 0.0;
        sum += speedWeight * safeRatio(experiment.startupMs(), baseline.startupMs(), 100.0); weights += speedWeight;
        sum += memoryWeight * safeRatio(experiment.heapBytes(), baseline.heapBytes(), 32.0 * 1024.0 * 1024.0); weights += memoryWeight;
        sum += ioWeight * safeRatio(experiment.warmedBytes(), baseline.warmedBytes(), 16.0 * 1024.0 * 1024.0); weights += ioWeight;
        sum += gcWeight * safeRatio(experiment.gcCollections(), baseline.gcCollections(), 1.0); weights += gcWeight;
        // Without CPU data the CPU weight is left out of both sums, so the division below
        // renormalises over the remaining weights, e.g. 0.90 instead of 1.0.
        if (bothFinitePositive(experiment.processCpuNs(), baseline.processCpuNs())) {
            sum += cpuWeight * safeRatio(experiment.processCpuNs(), baseline.processCpuNs(), 100_000_000.0);
            weights += cpuWeight;
        }
        return weights <= 0.0 ? Double.POSITIVE_INFINITY : sum / weights;
    }

    /**
     * Adds the same floor to both values so small absolute costs do not produce large ratios: 0
     * against 0 gives 1.0, and 2 against 1 GC collections with floor 1 gives 1.5 rather than 2.
     * Negative, NaN or infinite inputs, such as an empty aggregate, count as the worst ratio 10,
     * and every ratio is capped at 10.
     */
    private static double safeRatio(double candidate, double baseline, double floor) {
        if (!Double.isFinite(candidate) || !Double.isFinite(baseline) || candidate < 0.0 || baseline < 0.0) return 10.0;
        return Math.min(10.0, (candidate + floor) / (baseline + floor));
    }

    /**
     * Zero passes; NaN and infinities fail, which is how missing CPU medians are kept out of the
     * comparison.
     */
    private static boolean bothFinitePositive(double a, double b) {
        return Double.isFinite(a) && Double.isFinite(b) && a >= 0.0 && b >= 0.0;
    }

    /**
     * Copies before sorting so the caller's list keeps its order, sorts newest first, then keeps
     * 7. Example: 10 rows give medians of the 7 newest; an even count averages the two middle
     * values.
     */
    private static Aggregate aggregateRecent(List<Observation> rows) {
        if (rows == null || rows.isEmpty()) {
            return new Aggregate(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NaN, 0);
        }
        ArrayList<Observation> recent = new ArrayList<>(rows);
        recent.sort(Comparator.comparingLong(Observation::epochMs).reversed());
        if (recent.size() > MAX_RECENT_SAMPLES) recent.subList(MAX_RECENT_SAMPLES, recent.size()).clear();
        return new Aggregate(
                medianDouble(recent.stream().mapToDouble(Observation::startupMs).toArray()),
                medianLong(recent.stream().mapToLong(Observation::peakHeapDeltaBytes).toArray()),
                medianLong(recent.stream().mapToLong(Observation::warmedBytes).toArray()),
                medianLong(recent.stream().mapToLong(Observation::gcCollections).toArray()),
                medianCpu(recent), recent.size());
    }

    /**
     * Ignores -1 entries, so CPU is the median only of launches that had a reading, and NaN if
     * none did.
     */
    private static double medianCpu(List<Observation> rows) {
        long[] values = rows.stream().mapToLong(Observation::processCpuNs).filter(x -> x >= 0L).toArray();
        return values.length == 0 ? Double.NaN : medianLong(values);
    }

    /**
     * Sorts the given array in place; every caller passes a freshly built array.
     */
    private static double medianDouble(double[] values) {
        if (values.length == 0) return Double.POSITIVE_INFINITY;
        Arrays.sort(values);
        int mid = values.length / 2;
        return (values.length & 1) == 1 ? values[mid] : (values[mid - 1] + values[mid]) / 2.0;
    }

    /**
     * Averages the two middle values in double, so their sum cannot overflow long.
     */
    private static double medianLong(long[] values) {
        if (values.length == 0) return Double.POSITIVE_INFINITY;
        Arrays.sort(values);
        int mid = values.length / 2;
        return (values.length & 1) == 1 ? values[mid] : ((double) values[mid - 1] + values[mid]) / 2.0;
    }

    /**
     * Keeps rows at or after the given time; a start of 0 keeps every row, and a null list gives
     * an empty one.
     */
    private static List<Observation> observationsSince(List<Observation> rows, long epochMs) {
        ArrayList<Observation> out = new ArrayList<>();
        if (rows == null) return out;
        for (Observation observation : rows) if (observation.epochMs() >= epochMs) out.add(observation);
        return out;
    }

    /**
     * Scores each profile that has samples against the lowest median of each cost across those
     * profiles. The weights sum to 1.0, so a profile best on every cost scores exactly 1.0. The
     * lowest score wins and ties go to the earlier profile in enum order; CPU is not scored.
     * Returns null when no profile has samples.
     */
    private static Profile bestAvailableProfile(EnumMap<Profile, List<Observation>> grouped) {
        Profile best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        ArrayList<Aggregate> aggregates = new ArrayList<>();
        EnumMap<Profile, Aggregate> byProfile = new EnumMap<>(Profile.class);
        for (Profile profile : Profile.values()) {
            Aggregate aggregate = aggregateRecent(grouped.get(profile));
            byProfile.put(profile, aggregate);
            if (aggregate.samples() > 0) aggregates.add(aggregate);
        }
        if (aggregates.isEmpty()) return null;
        double minStartup = aggregates.stream().mapToDouble(Aggregate::startupMs).min().orElse(1.0);
        double minHeap = aggregates.stream().mapToDouble(Aggregate::heapBytes).min().orElse(1.0);
        double minIo = aggregates.stream().mapToDouble(Aggregate::warmedBytes).min().orElse(1.0);
        double minGc = aggregates.stream().mapToDouble(Aggregate::gcCollections).min().orElse(0.0);
        for (Profile profile : Profile.values()) {
            Aggregate x = byProfile.get(profile);
            if (x.samples() == 0) continue;
            double score = 0.56 * safeRatio(x.startupMs(), minStartup, 100.0)
                    + 0.20 * safeRatio(x.heapBytes(), minHeap, 32.0 * 1024.0 * 1024.0)
                    + 0.16 * safeRatio(x.warmedBytes(), minIo, 16.0 * 1024.0 * 1024.0)
                    + 0.08 * safeRatio(x.gcCollections(), minGc, 1.0);
            if (score < bestScore) { bestScore = score; best = profile; }
        }
        return best;
    }

    private static EnumMap<Profile, List<Observation>> groupedAuthority(Identity id, List<Observation> history) {
        EnumMap<Profile, List<Observation>> out = emptyGroups();
        for (Observation observation : history) if (isAuthorityExact(id, observation)) out.get(observation.profile()).add(observation);
        return out;
    }

    private static EnumMap<Profile, List<Observation>> groupedTransferred(Identity id, List<Observation> history) {
        EnumMap<Profile, List<Observation>> out = emptyGroups();
        for (Observation observation : history) if (isTransferable(id, observation)) out.get(observation.profile()).add(observation);
        return out;
    }

    /**
     * Pre-fills a list for every profile so grouping and the get calls in choose never meet null.
     */
    private static EnumMap<Profile, List<Observation>> emptyGroups() {
        EnumMap<Profile, List<Observation>> out = new EnumMap<>(Profile.class);
        for (Profile profile : Profile.values()) out.put(profile, new ArrayList<>());
        return out;
    }

    /**
     * Legacy rows never qualify, since they carry no installation id.
     */
    private static boolean isExactLocal(Identity id, Observation observation) {
        return !observation.legacyWithoutInstallationProvenance()
                && observation.sourceInstallationId().equals(id.installationId())
                && observation.sourcePackExactId().equals(id.packExactId())
                && observation.sourceHardwareJvmId().equals(id.hardwareJvmId())
                && observation.runtimeSide().equals(id.runtimeSide());
    }

    /**
     * An exact local row of another generation satisfies neither this check nor isTransferable,
     * which rejects exact local rows first, so such rows count nowhere.
     */
    private static boolean isAuthorityExact(Identity id, Observation observation) {
        return isExactLocal(id, observation) && STRATEGY_GENERATION.equals(observation.strategyGeneration());
    }

    /**
     * Accepts evidence from another installation or pack, or a legacy row, on matching hardware.
     * Hardware must match, or for legacy rows it must equal the legacy hash recomputed from the
     * current JVM. A recorded side must match, while blank legacy sides pass. Then a shared family
     * or exact pack, the same game version and loader with 'unknown' as a wildcard, or the legacy
     * flag is enough. Generation is not checked.
     */
    private static boolean isTransferable(Identity id, Observation observation) {
        if (isExactLocal(id, observation)) return false;
        boolean sameHardware = observation.sourceHardwareJvmId().equals(id.hardwareJvmId())
                || (observation.legacyWithoutInstallationProvenance()
                && observation.sourceHardwareJvmId().equals(legacyHardwareJvmId()));
        if (!sameHardware) return false;
        if (!observation.runtimeSide().isBlank() && !observation.runtimeSide().equals(id.runtimeSide())) return false;
        boolean sameFamilyOrExact = observation.sourcePackFamilyId().equals(id.packFamilyId())
                || observation.sourcePackExactId().equals(id.packExactId());
        boolean sameRuntimeFamily = (observation.minecraftVersion().equals(id.minecraftVersion())
                || "unknown".equals(observation.minecraftVersion()))
                && (observation.loaderId().equals(id.loaderId()) || "unknown".equals(observation.loaderId()));
        return sameFamilyOrExact || sameRuntimeFamily || observation.legacyWithoutInstallationProvenance();
    }

    /**
     * Counts only feed the Decision and the log line; choose decides from the grouped lists.
     */
    private static int countAuthorityExact(Identity id, List<Observation> history) {
        int n = 0;
        for (Observation observation : history) if (isAuthorityExact(id, observation)) n++;
        return n;
    }

    private static int countTransferred(Identity id, List<Observation> history) {
        int n = 0;
        for (Observation observation : history) if (isTransferable(id, observation)) n++;
        return n;
    }

    /**
     * Returns the first matching row. open appends a bootstrap row when none matches, so later
     * opens find that row.
     */
    private static PolicyState findPolicy(Identity id, List<PolicyState> policies) {
        for (PolicyState state : policies) if (samePolicyScope(id, state)) return state;
        return null;
    }

    private static boolean samePolicyScope(Identity id, PolicyState state) {
        return state != null
                && STRATEGY_GENERATION.equals(state.strategyGeneration)
                && state.installationId.equals(id.installationId())
                && state.packExactId.equals(id.packExactId())
                && state.hardwareJvmId.equals(id.hardwareJvmId())
                && state.runtimeSide.equals(id.runtimeSide());
    }

    /**
     * Each in-flight row of this scope still present belongs to a launch that never reached
     * completeAtMenu. Each is removed and charged once: to the candidate if it ran as the
     * candidate under an experiment source, otherwise to the promoted profile if it ran that.
     * Example: two unfinished candidate launches reach the limit of 2, clear the candidate and
     * count a rollback; its tested bit stays set, so it is not retried.
     */
    private static void recoverIncompleteLaunch(Identity id, PolicyState policy, Path inflightFile) {
        if (!"CLIENT".equals(id.runtimeSide())) return;
        ArrayList<Inflight> rows = readInflight(inflightFile);
        boolean changed = false;
        // Walks backwards so removing by index leaves the unvisited rows in place.
        for (int i = rows.size() - 1; i >= 0; i--) {
            Inflight row = rows.get(i);
            if (!sameInflightScope(id, row)) continue;
            rows.remove(i);
            changed = true;
            // Rows whose profile fits neither branch, such as a profile that is neither the
            // candidate nor the promoted one now, are removed without being counted.
            if (policy.candidateProfile == row.profile()
                    && (row.decisionSource().contains("experiment") || row.decisionSource().contains("revalidation"))) {
                policy.candidateFailures++;
                policy.reason = "incomplete-experiment:" + row.profile();
                if (policy.candidateFailures >= MAX_INCOMPLETE_FAILURES) {
                    Profile failed = policy.candidateProfile;
                    policy.candidateProfile = null;
                    policy.candidateStartedMs = 0L;
                    policy.rollbackCount++;
                    policy.reason = "rollback-incomplete-experiment:" + failed;
                    LOGGER.warn("[RenreLio] ROLLBACK incomplete experimental profile={} after {} incomplete launches",
                            failed, policy.candidateFailures);
                    policy.candidateFailures = 0;
                }
            } else if (policy.promotedProfile == row.profile()) {
                policy.promotedFailures++;
                policy.reason = "incomplete-promoted:" + row.profile();
                // A scope that was never promoted has no previous profile, so its failures only
                // accumulate and no rollback happens.
                if (policy.promotedFailures >= MAX_INCOMPLETE_FAILURES && policy.previousPromotedProfile != null) {
                    Profile failed = policy.promotedProfile;
                    policy.promotedProfile = policy.previousPromotedProfile;
                    policy.previousPromotedProfile = null;
                    policy.promotedFailures = 0;
                    policy.rollbackCount++;
                    policy.reason = "rollback-promoted-incomplete:" + failed;
                    LOGGER.warn("[RenreLio] ROLLBACK promoted profile={} to={} after repeated incomplete launches",
                            failed, policy.promotedProfile);
                }
            }
        }
        // The file is rewritten only if a row was consumed; rows of other scopes are kept.
        if (changed) writeInflight(inflightFile, rows);
    }

    /**
     * Uses the same five fields as samePolicyScope.
     */
    private static boolean sameInflightScope(Identity id, Inflight row) {
        return STRATEGY_GENERATION.equals(row.strategyGeneration())
                && row.installationId().equals(id.installationId())
                && row.packExactId().equals(id.packExactId())
                && row.hardwareJvmId().equals(id.hardwareJvmId())
                && row.runtimeSide().equals(id.runtimeSide());
    }

    /**
     * Keeps one marker per scope: an older marker of this scope is replaced rather than kept. The
     * list is then ordered by time and cut to the newest 32.
     */
    private void rememberInflight(Inflight current) {
        ArrayList<Inflight> rows = readInflight(inflightFile);
        rows.removeIf(row -> sameInflightScope(this.identity, row));
        rows.add(current);
        rows.sort(Comparator.comparingLong(Inflight::epochMs));
        if (rows.size() > MAX_INFLIGHT_ROWS) rows.subList(0, rows.size() - MAX_INFLIGHT_ROWS).clear();
        writeInflight(inflightFile, rows);
    }

    /**
     * Matches by session and installation, not by full scope. A missing file or no match leaves
     * the file untouched.
     */
    private void clearInflight(String sessionId) {
        ArrayList<Inflight> rows = readInflight(inflightFile);
        boolean removed = rows.removeIf(row -> row.sessionId().equals(sessionId)
                && row.installationId().equals(this.identity.installationId()));
        if (removed) writeInflight(inflightFile, rows);
    }

    private boolean supportsCompletionBoundary() { return "CLIENT".equals(identity.runtimeSide()); }

    /**
     * A missing file gives an empty list. Bad rows are skipped one by one, and an I/O error keeps
     * the rows read so far. Three layouts are accepted, chosen by tag and exact field count, and
     * the result is trimmed to the 512 newest rows.
     */
    private static ArrayList<Observation> readHistory(Path file) {
        ArrayList<Observation> out = new ArrayList<>();
        if (!Files.isRegularFile(file)) return out;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] p = line.split("\\t", -1);
                try {
                    if (p.length == 21 && SCHEMA_V3.equals(p[0])) {
                        // This layout stores family before exact pack, hence p[4] before p[3] to
                        // fit the record's exact-then-family order.
                        out.add(new Observation(Long.parseLong(p[1]), p[2], p[4], p[3], p[5], p[6], p[7],
                                p[8], p[9], p[10], p[11], Profile.valueOf(p[12]), p[13], Double.parseDouble(p[14]),
                                Long.parseLong(p[15]), Long.parseLong(p[16]), Long.parseLong(p[17]),
                                Long.parseLong(p[18]), Integer.parseInt(p[19]), Boolean.parseBoolean(p[20])));
                        continue;
                    }
                    if (p.length == 19 && SCHEMA_V2.equals(p[0])) {
                        // This layout has no generation column, so these rows never count as
                        // authority evidence, and CPU is -1.
                        out.add(new Observation(Long.parseLong(p[1]), p[2], p[4], p[3], p[5], p[6], p[7],
                                p[8], p[9], p[10], p[11], Profile.valueOf(p[12]), "", Double.parseDouble(p[13]),
                                Long.parseLong(p[14]), Long.parseLong(p[15]), Long.parseLong(p[16]), -1L,
                                Integer.parseInt(p[17]), Boolean.parseBoolean(p[18])));
                        continue;
                    }
                    if (p.length == 10 && SCHEMA_V1.equals(p[0])) {
                        // The last legacy column packs GC count and mod count as 'gc|mods'; a row
                        // without a separator, or starting with one, is dropped.
                        int split = p[9].indexOf('|');
                        if (split <= 0) continue;
                        // Legacy rows get blank installation, session, environment and side,
                        // placeholder game and loader fields, and the legacy flag, which leaves
                        // them usable only through transfer matching.
                        out.add(new Observation(Long.parseLong(p[1]), "", p[2], p[3], "", p[4], "",
                                "", "unknown", "forge", "unknown", Profile.valueOf(p[5]), "",
                                Double.parseDouble(p[6]), Long.parseLong(p[7]), Long.parseLong(p[8]),
                                Long.parseLong(p[9].substring(0, split)), -1L,
                                Integer.parseInt(p[9].substring(split + 1)), true));
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        trimHistory(out);
        return out;
    }

    /**
     * Always writes the 21-field layout, so rows read in older layouts are upgraded on the next
     * save, keeping their blank generation, CPU -1 and legacy flag. Data goes to a sibling .tmp
     * file first; on a write error the temp file is deleted and the existing file stays as it was.
     */
    private static void writeHistory(Path file, List<Observation> observations) {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            writer.write("# " + SCHEMA_V3 + "\n");
            for (Observation observation : observations) {
                // The column order here must match the indexes readHistory uses for the 21-field
                // layout.
                writer.write(SCHEMA_V3 + "\t" + observation.epochMs() + "\t" + observation.sourceInstallationId()
                        + "\t" + observation.sourcePackFamilyId() + "\t" + observation.sourcePackExactId()
                        + "\t" + observation.sourceSessionId() + "\t" + observation.sourceHardwareJvmId()
                        + "\t" + observation.sourceEnvironmentIdentity() + "\t" + observation.runtimeSide()
                        + "\t" + observation.minecraftVersion() + "\t" + observation.loaderId() + "\t" + observation.loaderVersion()
                        + "\t" + observation.profile().name() + "\t" + observation.strategyGeneration()
                        + "\t" + String.format(Locale.ROOT, "%.4f", observation.startupMs())
                        + "\t" + observation.peakHeapDeltaBytes() + "\t" + observation.warmedBytes()
                        + "\t" + observation.gcCollections() + "\t" + observation.processCpuNs()
                        + "\t" + observation.modCount() + "\t" + observation.legacyWithoutInstallationProvenance() + "\n");
            }
        } catch (Throwable t) {
            try { Files.deleteIfExists(tmp); } catch (Throwable ignored) {}
            return;
        }
        moveAtomic(tmp, file);
    }

    /**
     * Reads only 18-field rows with the policy tag; a bad number or unknown profile name drops
     * just that row.
     */
    private static ArrayList<PolicyState> readPolicies(Path file) {
        ArrayList<PolicyState> out = new ArrayList<>();
        if (!Files.isRegularFile(file)) return out;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] p = line.split("\\t", -1);
                if (p.length != 18 || !POLICY_SCHEMA_V1.equals(p[0])) continue;
                try {
                    PolicyState state = new PolicyState();
                    state.installationId = p[1]; state.packExactId = p[2]; state.hardwareJvmId = p[3];
                    state.runtimeSide = p[4]; state.strategyGeneration = p[5]; state.promotedProfile = profileOrNull(p[6]);
                    state.previousPromotedProfile = profileOrNull(p[7]); state.candidateProfile = profileOrNull(p[8]);
                    state.candidateStartedMs = Long.parseLong(p[9]); state.candidateFailures = Integer.parseInt(p[10]);
                    state.promotedFailures = Integer.parseInt(p[11]); state.testedMask = Integer.parseInt(p[12]);
                    state.promotionCount = Integer.parseInt(p[13]); state.rollbackCount = Integer.parseInt(p[14]);
                    // p[17] is the trailing placeholder column written as '-' and is not read.
                    state.updatedMs = Long.parseLong(p[15]); state.reason = p[16];
                    out.add(state);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        trimPolicies(out);
        return out;
    }

    /**
     * Trims before writing, which sorts the shared list by updatedMs in place. Callers stamp their
     * policy's updatedMs first so it survives the cut to 64.
     */
    private static void writePolicies(Path file, List<PolicyState> policies) {
        trimPolicies(policies);
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            writer.write("# " + POLICY_SCHEMA_V1 + "\n");
            for (PolicyState state : policies) {
                // clean keeps free-text fields from adding tabs or line breaks that would change
                // the field count; the final '-' makes the 18th column.
                writer.write(POLICY_SCHEMA_V1 + "\t" + clean(state.installationId) + "\t" + clean(state.packExactId)
                        + "\t" + clean(state.hardwareJvmId) + "\t" + clean(state.runtimeSide)
                        + "\t" + clean(state.strategyGeneration) + "\t" + profileName(state.promotedProfile)
                        + "\t" + profileName(state.previousPromotedProfile) + "\t" + profileName(state.candidateProfile)
                        + "\t" + state.candidateStartedMs + "\t" + state.candidateFailures + "\t" + state.promotedFailures
                        + "\t" + state.testedMask + "\t" + state.promotionCount + "\t" + state.rollbackCount
                        + "\t" + state.updatedMs + "\t" + clean(state.reason) + "\t-\n");
            }
        } catch (Throwable t) {
            try { Files.deleteIfExists(tmp); } catch (Throwable ignored) {}
            return;
        }
        moveAtomic(tmp, file);
    }

    /**
     * Accepts only 10-field rows with the in-flight tag; unreadable rows are skipped and a missing
     * file gives an empty list.
     */
    private static ArrayList<Inflight> readInflight(Path file) {
        ArrayList<Inflight> out = new ArrayList<>();
        if (!Files.isRegularFile(file)) return out;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] p = line.split("\\t", -1);
                if (p.length == 10 && INFLIGHT_SCHEMA_V1.equals(p[0])) {
                    try { out.add(new Inflight(Long.parseLong(p[1]), p[2], p[3], p[4], p[5], p[6], p[7], Profile.valueOf(p[8]), p[9])); }
                    catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Uses the same temp-file-then-move scheme as writeHistory; an empty list still writes the
     * header line.
     */
    private static void writeInflight(Path file, List<Inflight> rows) {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            writer.write("# " + INFLIGHT_SCHEMA_V1 + "\n");
            for (Inflight row : rows) writer.write(INFLIGHT_SCHEMA_V1 + "\t" + row.epochMs() + "\t" + clean(row.installationId())
                    + "\t" + clean(row.packExactId()) + "\t" + clean(row.hardwareJvmId()) + "\t" + clean(row.runtimeSide())
                    + "\t" + clean(row.strategyGeneration()) + "\t" + clean(row.sessionId())
                    + "\t" + row.profile().name() + "\t" + clean(row.decisionSource()) + "\n");
        } catch (Throwable t) {
            try { Files.deleteIfExists(tmp); } catch (Throwable ignored) {}
            return;
        }
        moveAtomic(tmp, file);
    }

    /**
     * Sorts by epochMs only when over the limit, then drops the oldest rows.
     */
    private static void trimHistory(ArrayList<Observation> history) {
        if (history.size() <= MAX_HISTORY_ROWS) return;
        history.sort(Comparator.comparingLong(Observation::epochMs));
        history.subList(0, history.size() - MAX_HISTORY_ROWS).clear();
    }

    /**
     * Sorts by updatedMs only when over the limit, then drops the least recently updated rows.
     */
    private static void trimPolicies(List<PolicyState> policies) {
        if (policies.size() <= MAX_POLICY_ROWS) return;
        policies.sort(Comparator.comparingLong(state -> state.updatedMs));
        policies.subList(0, policies.size() - MAX_POLICY_ROWS).clear();
    }

    /**
     * Tries an atomic replace and falls back to a plain replace where atomic moves are
     * unsupported. If both fail the error is swallowed and the .tmp file may be left behind; the
     * next write truncates it.
     */
    private static void moveAtomic(Path tmp, Path file) {
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable atomicFailed) {
            try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); } catch (Throwable ignored) {}
        }
    }

    /**
     * One bit per profile ordinal; null maps to 0, so OR-ing a missing profile changes nothing.
     */
    private static int mask(Profile profile) { return profile == null ? 0 : 1 << profile.ordinal(); }
    /**
     * '-' and blank mean no profile. An unknown name throws IllegalArgumentException, which the
     * policy reader catches to drop the row.
     */
    private static Profile profileOrNull(String text) { return text == null || text.isBlank() || "-".equals(text) ? null : Profile.valueOf(text); }
    private static String profileName(Profile profile) { return profile == null ? "-" : profile.name(); }
    /**
     * Replaces tab and line-break characters with spaces so a value cannot split a TSV row; null
     * becomes empty.
     */
    private static String clean(String text) { return text == null ? "" : text.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '); }
    /**
     * Heap currently in use, clamped at 0.
     */
    private static long usedHeap() { Runtime runtime = Runtime.getRuntime(); return Math.max(0L, runtime.totalMemory() - runtime.freeMemory()); }

    /**
     * Sums the collection counts of all collectors, skipping the -1 a bean reports when its count
     * is undefined.
     */
    private static long gcCollections() {
        long total = 0L;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            long count = bean.getCollectionCount();
            if (count > 0L) total += count;
        }
        return total;
    }

    /**
     * Needs the com.sun.management extension of the bean. Returns -1 when it is absent, reports a
     * negative value, or throws.
     */
    private static long processCpuTimeNs() {
        try {
            OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
            if (!(bean instanceof com.sun.management.OperatingSystemMXBean os)) return -1L;
            long value = os.getProcessCpuTime();
            return value >= 0L ? value : -1L;
        } catch (Throwable ignored) { return -1L; }
    }

    /**
     * Rebuilds the hardware id format stored in legacy rows from the current JVM and machine
     * properties. Legacy evidence therefore transfers only when this recomputed hash equals the
     * stored one, i.e. when vendor, version, OS, architecture, CPU count and max heap are
     * unchanged.
     */
    private static String legacyHardwareJvmId() {
        String runtime = System.getProperty("java.vendor", "") + "|" + System.getProperty("java.version", "")
                + "|" + System.getProperty("os.name", "") + "|" + System.getProperty("os.arch", "")
                + "|cpu=" + Runtime.getRuntime().availableProcessors() + "|heap=" + Runtime.getRuntime().maxMemory();
        return "sha256:" + sha256(SCHEMA_V1 + "|hwjvm|" + runtime);
    }

    /**
     * Returns lowercase hex of the SHA-256 of the UTF-8 bytes; a missing algorithm becomes
     * IllegalStateException.
     */
    private static String sha256(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable t) { throw new IllegalStateException("SHA-256 unavailable", t); }
    }

    /**
     * Shortens values for logging only: values of 20 or more characters become their first 18 plus
     * an ellipsis, shorter ones pass through, and null becomes empty.
     */
    private static String shortId(String value) {
        if (value == null || value.length() < 20) return value == null ? "" : value;
        return value.substring(0, 18) + "…";
    }

    /**
     * Four decimals for logging; NaN or infinity prints n/a.
     */
    private static String fmt(double value) { return Double.isFinite(value) ? String.format(Locale.ROOT, "%.4f", value) : "n/a"; }
}
