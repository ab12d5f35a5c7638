/*
 * Keeps one process-wide, synchronized registry of generated loading strategies, tools, mini
 * optimizers and evidence rows, loads it from tab-separated files under the data directory, and
 * picks one strategy as active for the session. configure must run first: it clears the maps,
 * configures its collaborators, reads the files, rebuilds the baseline, settles a launch that
 * never finished, ranks scopes from benchmark files, may synthesize and start an experimental
 * candidate, then compacts and rewrites the files. The scale accessors turn the active strategy
 * and its newest matching tool into clamped multipliers, passing each value through the plan and
 * capability runtimes on the way. finishClean records the session's evidence, settles an
 * experiment by promotion, quarantine or waiting, and persists everything. The surgical chain
 * methods derive a strategy, tool, mini optimizer, plan and capability for one opportunity, either
 * in one call or one step per call through a cursor.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All state is static and every public entry point is static synchronized, so the maps and the
 * active strategy are guarded by the class lock; the private constructor keeps the class from
 * being instantiated.
 */
final class AdaptiveLoadingIntelligence {
    /**
     * Each schema tag is the first column of a row; every encoder here writes the newest tag,
     * while the readers also accept the older tags and map each to its own column layout.
     */
    private static final String STRATEGY_SCHEMA = "renrelio-generated-strategy-v2";
    private static final String STRATEGY_SCHEMA_V1 = "renrelio-generated-strategy-v1";
    private static final String TOOL_SCHEMA = "renrelio-generated-tool-v2";
    private static final String TOOL_SCHEMA_V1 = "renrelio-generated-tool-v1";
    private static final String MINI_SCHEMA = "renrelio-generated-mini-v3";
    private static final String MINI_SCHEMA_V2 = "renrelio-generated-mini-v2";
    private static final String MINI_SCHEMA_V1 = "renrelio-generated-mini-v1";
    private static final String EVIDENCE_SCHEMA = "renrelio-generated-evidence-v5";
    private static final String EVIDENCE_SCHEMA_V4 = "renrelio-generated-evidence-v4";
    private static final String EVIDENCE_SCHEMA_V3 = "renrelio-generated-evidence-v3";
    private static final String EVIDENCE_SCHEMA_V2 = "renrelio-generated-evidence-v2";
    private static final String EVIDENCE_SCHEMA_V1 = "renrelio-generated-evidence-v1";
    private static final String INFLIGHT_SCHEMA = "renrelio-generated-inflight-v2";
    private static final String INFLIGHT_SCHEMA_V1 = "renrelio-generated-inflight-v1";
    private static final int MIN_BASELINE = 2;
    /**
     * MIN_EXPERIMENT is the count of exact evidence rows a trusted strategy needs before
     * selfHealTrusted judges it; MAX_FAILURES is the failure count at which launch recovery and
     * self-heal move a strategy to QUARANTINED.
     */
    private static final int MIN_EXPERIMENT = 3;
    private static final int MAX_FAILURES = 2;
    /**
     * Keyed by artifact identity; insertion order decides the row order written to disk and, in
     * loops that only replace on a strict improvement, which of two equal entries wins.
     */
    private static final Map<String, GeneratedLoadingArtifacts.Strategy> STRATEGIES = new LinkedHashMap<>();
    private static final Map<String, GeneratedLoadingArtifacts.Tool> TOOLS = new LinkedHashMap<>();
    private static final Map<String, GeneratedLoadingArtifacts.MiniOptimizer> MINIS = new LinkedHashMap<>();
    /**
     * Kept in append order; exactEvidenceFor sorts its own result by epoch, and
     * compactEvidenceWorkingSet re-sorts the survivors by epoch before storing them back.
     */
    private static final List<GeneratedLoadingArtifacts.Evidence> EVIDENCE = new ArrayList<>();
    /**
     * These paths are all null when configure received no data directory; every reader and writer
     * checks for null and then does nothing, so the class still works purely in memory.
     */
    private static Path root;
    private static Path strategyFile;
    private static Path toolFile;
    private static Path miniFile;
    private static Path evidenceFile;
    private static Path inflightFile;
    private static Path coldFile;
    private static Path nonlocalColdFile;
    /**
     * Holds the exact encoded lines already present in the nonlocal cold file, so archiveNonlocal
     * can skip appending a row it has written before.
     */
    private static final Set<String> NONLOCAL_COLD_ROWS = new HashSet<>();
    /**
     * Maps strategy identity to the most recent decoded or archived copy from the nonlocal cold
     * file; rehydrateCurrentEnvironmentFromCold reads it to bring back strategies that match the
     * current environment.
     */
    private static final Map<String, GeneratedLoadingArtifacts.Strategy> NONLOCAL_COLD_LATEST = new LinkedHashMap<>();
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    private static String baseProfile = "BALANCED";
    private static boolean safeMode;
    /**
     * Defaults used only until configure calls computeBudgets, which replaces all three from
     * AdaptiveWorkingSetBudget for the current identity.
     */
    private static int strategyBudget = 24;
    private static int toolBudget = 48;
    private static int miniBudget = 7;
    /**
     * baseline is the all-neutral TRUSTED strategy rebuilt on every configure; active is the
     * strategy the scale accessors read, and falls back to baseline whenever no trusted or
     * experimental choice applies.
     */
    private static GeneratedLoadingArtifacts.Strategy baseline;
    private static GeneratedLoadingArtifacts.Strategy active;
    /**
     * The scope with the largest recent measured cost, as found by discoverOpportunity; candidate
     * synthesis focuses on it and miniGuidance favours it.
     */
    private static GeneratedLoadingArtifacts.Scope opportunity = GeneratedLoadingArtifacts.Scope.DISCOVERY;
    private static String opportunityReason = "bootstrap";
    /**
     * Set by configure; finishClean, flush and the surgical methods return early while it is
     * false, and ensureConfiguredFallback builds a bare baseline instead.
     */
    private static boolean configured;
    private AdaptiveLoadingIntelligence() {
    }

    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag, String profile, boolean safe) {
        // A null data directory leaves root null, which later switches the whole method into
        // in-memory mode with only the baseline.
        root = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1");
        identity = id;
        diagnostics = diag;
        baseProfile = cleanProfile(profile);
        safeMode = safe;
        configured = true;
        // Clearing before reading means a second configure call in the same process starts from
        // the files alone rather than merging with entries from an earlier configuration.
        STRATEGIES.clear();
        TOOLS.clear();
        MINIS.clear();
        EVIDENCE.clear();
        NONLOCAL_COLD_ROWS.clear();
        NONLOCAL_COLD_LATEST.clear();
        // Collaborators are configured here, before any of them is called later in this method, so
        // the reads, recovery and selection below reach configured instances.
        AdaptiveLoadingRegime.configure(dataDir, id, diag);
        AdaptiveLoadingCoverage.configure(dataDir, id, diag);
        AdaptiveSurgicalOpportunityRegistry.configure(dataDir, id, diag);
        AdaptiveSafeToolSynthesis.configure(dataDir, id, diag);
        AdaptiveResearchToolRuntime.configure(dataDir, id, diag);
        AdaptiveSafePrimitiveSynthesis.configure(dataDir, id, diag);
        AdaptivePrimitiveQualification.configure(dataDir, id, diag);
        LoadingLifecycleJournal.configure(dataDir, id);
        LoadingProvenanceLedger.configure(dataDir, id);
        AdaptiveKnowledgeStorage.configure(dataDir, diag);
        AdaptiveSemanticEvolution.configure(dataDir, id, diag);
        AdaptiveSelfLagGovernor.configure(dataDir, id, diag);
        AdaptivePeerCoordination.configure(dataDir, id, diag);
        AdaptiveLoadingPlanRuntime.configure(dataDir, id, diag);
        AdaptivePhysicalCapabilitySynthesis.configure(dataDir, id, diag);
        AdaptiveExecutionReceipt.configure(dataDir, id, diag);
        AdaptiveRuntimeClosure.configure(dataDir, id, diag);
        AdaptiveExecutionWitness.configure(dataDir, id, diag);
        AdaptiveExperimentScheduler.configure(dataDir, id, diag);
        // Budgets depend on the identity just stored, so this must follow the identity assignment
        // and precede compactWorkingSet.
        computeBudgets();
        // With no root no file is read or written: the baseline becomes active and the rest of the
        // setup, including recovery and candidate selection, is skipped.
        if (root == null) {
            strategyFile = toolFile = miniFile = evidenceFile = inflightFile = coldFile = nonlocalColdFile = null;
            baseline = baselineStrategy();
            active = baseline;
            return;
        }
        // dataRoot is the given data directory, so the generated strategy, tool and mini files sit
        // beside the adaptive-intelligence-v1 folder, while evidence, the inflight marker and the
        // cold files sit inside it.
        Path dataRoot = root.getParent();
        strategyFile = dataRoot.resolve("generated").resolve("strategies").resolve("generated-strategies-v1.tsv");
        toolFile = dataRoot.resolve("generated").resolve("tools").resolve("synthesized-loading-tools-v1.tsv");
        miniFile = dataRoot.resolve("generated").resolve("mini-optimizers").resolve("generated-mini-optimizers-v1.tsv");
        evidenceFile = root.resolve("evidence-v1.tsv");
        inflightFile = root.resolve("experimental-inflight.marker");
        coldFile = root.resolve("cold").resolve("retired-strategies-v1.tsv");
        nonlocalColdFile = root.resolve("cold").resolve("nonlocal-strategies-v1.tsv");
        // A failure here is ignored; later writes then fail inside their own catch blocks and
        // leave the maps unsaved for this run.
        try {
            Files.createDirectories(root);
        } catch (Throwable ignored) {
        }
        // Order matters: the hot files fill the maps first, then the nonlocal cold file is read,
        // and rehydration only adds identities not already present, so rows from the hot files win
        // over cold copies.
        readAll();
        readNonlocalCold();
        rehydrateCurrentEnvironmentFromCold();
        // The baseline is rebuilt after reading, so any stored row under the baseline identity is
        // overwritten with a fresh TRUSTED copy carrying zero failures.
        baseline = baselineStrategy();
        STRATEGIES.put(baseline.identity(), baseline);
        LoadingProvenanceLedger.record(baseline.identity(), "strategy", "", "", baseline.authoritySide(), "governed-baseline");
        // Imported rows are tagged with the baseline identity, so this must run after the baseline
        // exists.
        importHistoricalBaselineEvidence();
        // Recovery runs before any candidate is chosen, so an experiment whose previous launch
        // never reached finishClean has its failure counted, and possibly gets quarantined, before
        // it could be selected again.
        recoverIncompleteExperiment();
        AdaptiveSurgicalOpportunityRegistry.reconcile();
        Opportunity found = discoverOpportunity();
        AdaptiveLoadingIntelligence.opportunity = found.scope();
        opportunityReason = found.reason();
        // The surface's EWMA is used when positive; otherwise its worst observed time stands in as
        // the cost passed to the registry.
        AdaptiveDiscoverySurfaceRegistry.Surface dynamicSurface = AdaptiveDiscoverySurfaceRegistry.bestSurgicalSurface();
        if (dynamicSurface != null) {
            AdaptiveSurgicalOpportunityRegistry.observe(dynamicSurface.parent(), dynamicSurface.semanticId(), AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED, "UNKNOWN", dynamicSurface.ewmaMs() > 0.0 ? dynamicSurface.ewmaMs() : dynamicSurface.worstMs(), "open-ended-surface-discovery");
        }
        // An experiment already in progress is preferred, but only if the scheduler still allows
        // it to run; otherwise the scheduler picks among available strategies for the opportunity
        // scope.
        GeneratedLoadingArtifacts.Strategy candidate = findExperimentalExact();
        if (candidate != null && !AdaptiveExperimentScheduler.canRun(candidate)) {
            candidate = null;
        }
        if (candidate == null) {
            candidate = AdaptiveExperimentScheduler.selectAvailable(STRATEGIES, opportunity, baseline.identity(), AdaptiveLoadingIntelligence::exactEvidence, safeMode);
        }
        // synthesizeCandidate's return value is not used directly; it adds AVAILABLE strategies to
        // STRATEGIES, and the scheduler is asked again so its own selection rules still decide
        // which one runs.
        if (candidate == null && !safeMode) {
            synthesizeCandidate(opportunity, opportunityReason);
            candidate = AdaptiveExperimentScheduler.selectAvailable(STRATEGIES, opportunity, baseline.identity(), AdaptiveLoadingIntelligence::exactEvidence, safeMode);
        }
        // An AVAILABLE pick is turned into EXPERIMENTAL with its failure count kept, so failures
        // from earlier incomplete launches carry over into this attempt.
        if (candidate != null && candidate.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.AVAILABLE && !safeMode) {
            candidate = candidate.withLifecycle(GeneratedLoadingArtifacts.Lifecycle.EXPERIMENTAL, candidate.failures(), "");
            STRATEGIES.put(candidate.identity(), candidate);
            AdaptiveExperimentScheduler.selected(candidate);
            LoadingLifecycleJournal.event("LIFECYCLE", candidate.identity(), candidate.parentIdentity(), "EXPERIMENTAL", candidate.authoritySide(), "scope-baseline-ready focus=" + candidate.focus() + " side=" + candidate.authoritySide());
        }
        // findTrustedExact returns the baseline when no local trusted strategy exists, so trusted
        // is null only if the baseline itself is null.
        GeneratedLoadingArtifacts.Strategy trusted = findTrustedExact();
        // writeInflight leaves a marker on disk for the experiment; finishClean deletes it, so if
        // the session ends without a clean finish, the next configure finds the marker and counts
        // a failure.
        if (candidate != null && candidate.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.EXPERIMENTAL && !safeMode) {
            active = candidate;
            writeInflight(candidate);
        } else {
            active = trusted != null ? trusted : baseline;
        }
        // Tools and mini optimizers for the active strategy are ensured before the plan runtime
        // builds its active plan from TOOLS.
        ensureArtifactsFor(active, opportunityReason);
        GeneratedLoadingArtifacts.Plan activePlan = AdaptiveLoadingPlanRuntime.ensureActive(active, TOOLS.values(), opportunityReason);
        AdaptivePhysicalCapabilitySynthesis.ensureActive(active, activePlan, opportunityReason);
        // Empty strings are passed when there is no active strategy or plan, so the witness and
        // receipt are bound to nothing rather than receiving null.
        AdaptiveExecutionWitness.bind(active == null ? "" : active.identity(), activePlan == null ? "" : activePlan.identity());
        AdaptiveExecutionReceipt.bind(active == null ? "" : active.identity(), activePlan == null ? "" : activePlan.identity(), AdaptivePhysicalCapabilitySynthesis.activeIdentity());
        AdaptiveRuntimeClosure.evaluate(active);
        AdaptivePeerCoordination.claimLocal(active);
        // Proactive candidates are seeded only after active has been chosen, so they are added as
        // AVAILABLE and never become active in this session.
        seedProactiveCoverageCandidates();
        compactWorkingSet(false);
        AdaptiveLoadingPlanRuntime.compact(STRATEGIES);
        // Everything configured above, including baseline evidence imported from history and
        // recovery changes, is written back in one pass before the configured event is emitted.
        writeAll();
        emitDiagnostics("CONFIGURED");
    }

    /**
     * Callers always receive a strategy: if configure never ran, ensureConfiguredFallback installs
     * a BALANCED baseline and returns it.
     */
    static synchronized GeneratedLoadingArtifacts.Strategy activeStrategy() {
        ensureConfiguredFallback();
        return active;
    }


    /**
     * Does not fall back to the baseline: a null id or an identity not in the hot map yields null.
     */
    static synchronized GeneratedLoadingArtifacts.Strategy strategyById(String id) {
        return id == null ? null : STRATEGIES.get(id);
    }

    /**
     * Builds the whole chain for one opportunity in a single call and returns null at the first
     * gate that fails; entries put into the maps before a later gate fails stay in memory and are
     * written by the next writeAll.
     */
    static synchronized AdaptiveSurgicalOpportunityRegistry.Binding materializeSurgicalChain(AdaptiveSurgicalOpportunityRegistry.Opportunity op) {
        if (!configured || op == null || identity == null) {
            return null;
        }
        // Only opportunities recorded under the current exact pack are accepted, so a chain is
        // never derived for another pack's surface.
        if (!identity.packExactId().equals(op.sourcePackExactId())) {
            return null;
        }
        GeneratedLoadingArtifacts.Scope scope = op.parent();
        AdaptiveAuthoritySide.Side side = candidateSideFor(scope);
        // The chain hangs off the baseline; if configure has not set one, a fresh baseline is
        // built just for its identity.
        GeneratedLoadingArtifacts.Strategy parent = baseline == null ? baselineStrategy() : baseline;
        String reason = "surgical-surface=" + clean(op.surface()) + ":family=" + op.family().name() + ":opportunity=" + clean(op.identity()) + ":execution=governed-proposal-only";
        // All nine scales are neutral 1.0 and the generation is 0, so the strategy changes no
        // budget by itself; it mainly anchors the tool, mini, plan and capability to a strategy
        // identity.
        GeneratedLoadingArtifacts.Strategy strategy = GeneratedLoadingArtifacts.strategy(
            "renrelio:surgical-opportunity",
            "dynamic-surface-synthesis",
            scope,
            side,
            0,
            parent == null ? "" : parent.identity(),
            reason,
            1.0,
            1.0,
            1.0,
            1.0,
            1.0,
            1.0,
            1.0,
            1.0,
            1.0,
            identity
        );
        if (!LoadingSafetyFirewall.validate(strategy).allowed()) {
            return null;
        }
        // If an entry with this identity already exists it is reused as stored, keeping its
        // lifecycle, and the provenance record and event are not repeated.
        GeneratedLoadingArtifacts.Strategy existing = STRATEGIES.get(strategy.identity());
        if (existing == null) {
            STRATEGIES.put(strategy.identity(), strategy);
            LoadingProvenanceLedger.record(strategy.identity(), "surgical-strategy", op.identity(), "", strategy.authoritySide(), "surface=" + clean(op.surface()) + ":family=" + op.family());
            if (diagnostics != null) {
                diagnostics.event("SURGICAL_DERIVED_LIFECYCLE", "artifact=strategy id=" + shortId(strategy.identity()) + " state=AVAILABLE journal=deferred-to-governance executionAllowed=false authority=NONE");
            }
        } else {
            strategy = existing;
        }
        // A proven opportunity needs PROVEN state, at least two proofs, no external owner and a
        // non-blank proof ticket; missing any one of these downgrades the tool to a probe
        // capability.
        boolean proven = op.proofState() == AdaptiveSurgicalOpportunityRegistry.ProofState.PROVEN
            && op.proofCount() >= 2
            && !op.externalOwner()
            && op.proofTicket() != null
            && !op.proofTicket().isBlank();
        LoadingSafetyFirewall.Capability cap = proven
            ? LoadingSafetyFirewall.Capability.PROVEN_DERIVED_RESULT_REUSE
            : LoadingSafetyFirewall.Capability.SEMANTIC_EQUIVALENCE_PROBE;
        // The parameter string carries the surface, family and opportunity, plus the proof ticket
        // and proposal mode when proven or probe mode otherwise.
        String parameter = "surface=" + clean(op.surface())
            + ";family=" + op.family().name()
            + ";opportunity=" + clean(op.identity())
            + (proven ? ";proof=" + clean(op.proofTicket()) + ";mode=proposal-only" : ";mode=probe-only");
        GeneratedLoadingArtifacts.Tool tool = GeneratedLoadingArtifacts.tool(
            scope,
            side,
            cap,
            parameter,
            1.0,
            "surface-specialized-surgical-tool",
            strategy.identity(),
            identity
        );
        if (!LoadingSafetyFirewall.validate(tool).allowed()) {
            return null;
        }
        // putIfAbsent keeps any tool already stored under this identity, but a provenance record
        // is still written for it.
        TOOLS.putIfAbsent(tool.identity(), tool);
        LoadingProvenanceLedger.record(tool.identity(), "surgical-tool", strategy.identity(), op.identity(), side, "surface=" + clean(op.surface()) + ":capability=" + cap + ":execution-ready=false");
        GeneratedLoadingArtifacts.MiniOptimizer mini = GeneratedLoadingArtifacts.mini(
            scope,
            tool,
            strategy.identity(),
            "surface-specialist-observe-propose-only;governance-retains-authority",
            identity
        );
        if (!LoadingSafetyFirewall.validate(mini).allowed()) {
            return null;
        }
        MINIS.putIfAbsent(mini.identity(), mini);
        LoadingProvenanceLedger.record(mini.identity(), "surgical-mini-optimizer", strategy.identity(), tool.identity(), mini.authoritySide(), "surface=" + clean(op.surface()) + ":proposal-only");
        // A null plan or one the firewall rejects ends the chain without a binding, though the
        // strategy, tool and mini remain in their maps.
        GeneratedLoadingArtifacts.Plan plan = AdaptiveLoadingPlanRuntime.materialize(strategy, List.of(tool), "surgical-opportunity=" + op.identity() + ":surface=" + clean(op.surface()));
        if (plan == null || !LoadingSafetyFirewall.validate(plan).allowed()) {
            return null;
        }
        AdaptivePhysicalCapabilitySynthesis.Definition capability = AdaptivePhysicalCapabilitySynthesis.materializeProposal(strategy, plan, "surface=" + clean(op.surface()) + ":family=" + op.family());
        if (capability == null) {
            return null;
        }
        // The full maps are rewritten here, unlike the stepwise path, which appends single rows as
        // it goes.
        writeAll();
        if (diagnostics != null) {
            diagnostics.event("SURGICAL_ARTIFACT_CHAIN", "opportunity=" + shortId(op.identity()) + " surface=" + clean(op.surface()) + " strategy=" + shortId(strategy.identity()) + " tool=" + shortId(tool.identity()) + " mini=" + shortId(mini.identity()) + " plan=" + shortId(plan.identity()) + " capability=" + shortId(capability.identity()) + " proofState=" + op.proofState() + " executionAllowed=false authority=STRATEGY_GOVERNANCE_ONLY");
        }
        return new AdaptiveSurgicalOpportunityRegistry.Binding(strategy.identity(), tool.identity(), mini.identity(), plan.identity(), capability.identity());
    }

    /**
     * A fresh cursor starts at stage 0 with every phase at 0; a null opportunity yields null,
     * which advanceSurgicalChain treats as not finished.
     */
    static SurgicalChainCursor beginSurgicalChain(AdaptiveSurgicalOpportunityRegistry.Opportunity op) {
        return op == null ? null : new SurgicalChainCursor();
    }

    // Moves the chain forward by at most one stage step per call, within the given deadline.
    static synchronized boolean advanceSurgicalChain(
        AdaptiveSurgicalOpportunityRegistry.Opportunity op,
        SurgicalChainCursor cursor,
        long deadlineNs
    ) {
        // Returns true when the chain is finished, either complete or failed, and false when the
        // caller should call again; an unconfigured class or a null identity with a fresh cursor
        // keeps answering false without changing it.
        if (!configured || op == null || cursor == null || cursor.failed() || cursor.complete() || identity == null) {
            return cursor != null && (cursor.complete() || cursor.failed());
        }
        // A pack mismatch is final: the cursor is marked failed and no further stages run.
        if (!identity.packExactId().equals(op.sourcePackExactId())) {
            cursor.failed = true;
            return true;
        }
        long before = System.nanoTime();
        // This early return sits before the try block, so a deadline already passed leaves the
        // cursor untouched and emits no stage event.
        if (deadlineNs <= before) {
            return false;
        }
        // The stage name and number are captured before any work so the final event can report
        // which stage ran and whether the stage number moved.
        String stageName = cursor.stageName();
        int startingStage = cursor.stage;
        try {
            GeneratedLoadingArtifacts.Scope scope = op.parent();
            AdaptiveAuthoritySide.Side side = candidateSideFor(scope);
            GeneratedLoadingArtifacts.Strategy parent = baseline == null ? baselineStrategy() : baseline;
            String reason = "surgical-surface=" + clean(op.surface()) + ":family=" + op.family().name() + ":opportunity=" + clean(op.identity()) + ":execution=governed-proposal-only";
            // Each stage reads fields that earlier stages set on the cursor and sets its own, then
            // raises the stage number; a break without raising it means the same stage runs again
            // on the next call.
            switch (cursor.stage) {
                case 0 -> {
                    // Stage 0 takes three calls when the strategy is new: phase 0 builds and
                    // validates it, phase 1 appends it to the strategy file and adds it to the
                    // map, and phase 2 records provenance and advances.
                    if (cursor.strategyPhase == 0) {
                        GeneratedLoadingArtifacts.Strategy candidate = GeneratedLoadingArtifacts.strategy(
                            "renrelio:surgical-opportunity",
                            "dynamic-surface-synthesis",
                            scope,
                            side,
                            0,
                            parent == null ? "" : parent.identity(),
                            reason,
                            1.0,
                            1.0,
                            1.0,
                            1.0,
                            1.0,
                            1.0,
                            1.0,
                            1.0,
                            1.0,
                            identity
                        );
                        if (!LoadingSafetyFirewall.validate(candidate).allowed()) {
                            cursor.failed = true;
                            break;
                        }
                        GeneratedLoadingArtifacts.Strategy existing = STRATEGIES.get(candidate.identity());
                        // An existing strategy needs no append or provenance record, so the stage
                        // advances at once in this same call.
                        cursor.strategy = existing == null ? candidate : existing;
                        if (existing != null) {
                            cursor.stage++;
                            break;
                        }
                        cursor.pendingStrategy = candidate;
                        cursor.strategyPhase = 1;
                    } else if (deadlineNs <= System.nanoTime()) {
                        break;
                    } else if (cursor.strategyPhase == 1) {
                        GeneratedLoadingArtifacts.Strategy candidate = cursor.pendingStrategy;
                        if (candidate == null) {
                            cursor.failed = true;
                            break;
                        }
                        // One row is appended instead of rewriting the whole file; if the append
                        // fails the cursor fails and the strategy is never added to STRATEGIES.
                        if (!appendDerivedLine(strategyFile, "#" + STRATEGY_SCHEMA, encodeStrategy(candidate))) {
                            cursor.failed = true;
                            break;
                        }
                        STRATEGIES.put(candidate.identity(), candidate);
                        cursor.strategyPhase = 2;
                    } else {
                        if (deadlineNs <= System.nanoTime()) {
                            break;
                        }
                        GeneratedLoadingArtifacts.Strategy candidate = cursor.pendingStrategy;
                        if (candidate == null) {
                            cursor.failed = true;
                            break;
                        }
                        LoadingProvenanceLedger.record(candidate.identity(), "surgical-strategy", op.identity(), "", candidate.authoritySide(), "surface=" + clean(op.surface()) + ":family=" + op.family());
                        if (diagnostics != null) {
                            diagnostics.event("SURGICAL_DERIVED_LIFECYCLE", "artifact=strategy id=" + shortId(candidate.identity()) + " state=AVAILABLE journal=deferred-to-governance executionAllowed=false authority=NONE");
                        }
                        cursor.pendingStrategy = null;
                        cursor.strategyPhase = 0;
                        cursor.stage++;
                    }
                }
                // Stage 1 first obtains a research toolkit, then builds the tool in one call and
                // records its provenance in the next.
                case 1 -> {
                    if (cursor.strategy == null) {
                        cursor.failed = true;
                        break;
                    }
                    boolean proven = op.proofState() == AdaptiveSurgicalOpportunityRegistry.ProofState.PROVEN
                        && op.proofCount() >= 2
                        && !op.externalOwner()
                        && op.proofTicket() != null
                        && !op.proofTicket().isBlank();
                    LoadingSafetyFirewall.Capability cap = proven
                        ? LoadingSafetyFirewall.Capability.PROVEN_DERIVED_RESULT_REUSE
                        : LoadingSafetyFirewall.Capability.SEMANTIC_EQUIVALENCE_PROBE;
                    if (cursor.researchToolkit == null) {
                        // For UNRESOLVED opportunities the toolkit is built over several calls
                        // through its own cursor; once it is ready this call only stores it and
                        // stops, so the tool is built on the next call.
                        if (op.family() == AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED) {
                            if (cursor.researchToolkitCursor == null) {
                                cursor.researchToolkitCursor = AdaptiveSafeToolSynthesis.beginToolkitBuild(op);
                            }
                            AdaptiveSafeToolSynthesis.Toolkit ready = AdaptiveSafeToolSynthesis.advanceToolkitBuild(op, cursor.strategy, cursor.researchToolkitCursor, deadlineNs);
                            if (ready == null) {
                                break;
                            }
                            cursor.researchToolkit = ready;
                            cursor.toolPhase = 1;
                            break;
                        } else {
                            // Other families get an empty placeholder toolkit and continue
                            // straight into building the tool in this call.
                            cursor.researchToolkit = new AdaptiveSafeToolSynthesis.Toolkit(List.of(), "not-required");
                            cursor.toolPhase = 1;
                        }
                    }
                    if (cursor.toolPhase <= 1) {
                        // The toolkit's suffix is appended to the parameter, so tools for the same
                        // opportunity built with different toolkits get different parameter text.
                        String parameter = "surface=" + clean(op.surface())
                            + ";family=" + op.family().name()
                            + ";opportunity=" + clean(op.identity())
                            + (proven ? ";proof=" + clean(op.proofTicket()) + ";mode=proposal-only" : ";mode=probe-only")
                            + AdaptiveSafeToolSynthesis.parameterSuffix(cursor.researchToolkit);
                        GeneratedLoadingArtifacts.Tool candidate = GeneratedLoadingArtifacts.tool(
                            scope,
                            side,
                            cap,
                            parameter,
                            1.0,
                            op.family() == AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED
                                ? "autonomous-generated-research-toolkit"
                                : "surface-specialized-surgical-tool",
                            cursor.strategy.identity(),
                            identity
                        );
                        if (!LoadingSafetyFirewall.validate(candidate).allowed()) {
                            cursor.failed = true;
                            break;
                        }
                        // An existing tool is reused without appending a row; only a new tool is
                        // appended to the tool file and put into TOOLS.
                        GeneratedLoadingArtifacts.Tool existing = TOOLS.get(candidate.identity());
                        cursor.pendingTool = existing == null ? candidate : existing;
                        if (existing == null) {
                            if (!appendDerivedLine(toolFile, "#" + TOOL_SCHEMA, encodeTool(candidate))) {
                                cursor.failed = true;
                                break;
                            }
                            TOOLS.put(candidate.identity(), candidate);
                        }
                        cursor.tool = cursor.pendingTool;
                        cursor.toolPhase = 2;
                    } else {
                        // This is the second call of the stage: provenance is recorded for the
                        // tool, whether it was new or reused, and the tool phase resets before the
                        // stage advances.
                        LoadingProvenanceLedger.record(cursor.tool.identity(), "surgical-tool", cursor.strategy.identity(), op.identity(), side, "surface=" + clean(op.surface()) + ":capability=" + cap + ":execution-ready=false");
                        cursor.pendingTool = null;
                        cursor.toolPhase = 0;
                        cursor.stage++;
                    }
                }
                // Stage 2 builds, validates and, if new, appends and records the mini optimizer,
                // then advances in the same call.
                case 2 -> {
                    if (cursor.strategy == null || cursor.tool == null) {
                        cursor.failed = true;
                        break;
                    }
                    // The mini's reason comes from the research toolkit, marked by whether the
                    // opportunity is UNRESOLVED.
                    String miniReason = AdaptiveSafeToolSynthesis.miniReason(cursor.researchToolkit, op.family() == AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED);
                    GeneratedLoadingArtifacts.MiniOptimizer candidate = GeneratedLoadingArtifacts.mini(
                        scope,
                        cursor.tool,
                        cursor.strategy.identity(),
                        miniReason,
                        identity
                    );
                    if (!LoadingSafetyFirewall.validate(candidate).allowed()) {
                        cursor.failed = true;
                        break;
                    }
                    GeneratedLoadingArtifacts.MiniOptimizer existing = MINIS.get(candidate.identity());
                    cursor.mini = existing == null ? candidate : existing;
                    if (existing == null) {
                        if (!appendDerivedLine(miniFile, "#" + MINI_SCHEMA, encodeMini(candidate))) {
                            cursor.failed = true;
                            break;
                        }
                        MINIS.put(candidate.identity(), candidate);
                        LoadingProvenanceLedger.record(candidate.identity(), "surgical-mini-optimizer", cursor.strategy.identity(), cursor.tool.identity(), candidate.authoritySide(), "surface=" + clean(op.surface()) + ":proposal-only:research=" + (op.family() == AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED));
                    }
                    cursor.stage++;
                }
                // Stage 3 waits for a ready research assessment for UNRESOLVED opportunities; a
                // null or unready assessment leaves the stage unchanged so the next call asks
                // again.
                case 3 -> {
                    if (cursor.strategy == null || cursor.tool == null || cursor.mini == null) {
                        cursor.failed = true;
                        break;
                    }
                    if (op.family() == AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED) {
                        cursor.researchAssessment = AdaptiveResearchToolRuntime.observeAndAssess(op, cursor.researchToolkit, deadlineNs);
                        if (cursor.researchAssessment == null || !cursor.researchAssessment.ready()) {
                            break;
                        }
                    } else {
                        // Other families get a fixed assessment that is ready with all counts
                        // zero, so they pass this stage in one call.
                        cursor.researchAssessment = new AdaptiveResearchToolRuntime.Assessment(true, false, op.family(), 0, 0, 0, 0, 0, "not-required");
                    }
                    cursor.stage++;
                }
                case 4 -> {
                    if (cursor.strategy == null || cursor.tool == null || cursor.mini == null) {
                        cursor.failed = true;
                        break;
                    }
                    // Only UNRESOLVED opportunities synthesize a primitive candidate, and a null
                    // result fails the chain; other families leave primitiveCandidate null and
                    // pass.
                    if (op.family() == AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED) {
                        cursor.primitiveCandidate = AdaptiveSafePrimitiveSynthesis.synthesize(op, cursor.strategy, cursor.tool, cursor.mini, cursor.researchToolkit);
                        if (cursor.primitiveCandidate == null) {
                            cursor.failed = true;
                            break;
                        }
                    }
                    cursor.stage++;
                }
                case 5 -> {
                    if (cursor.strategy == null || cursor.tool == null) {
                        cursor.failed = true;
                        break;
                    }
                    // When a primitive exists its identity and proposed family are appended to the
                    // plan reason; otherwise the reason has no primitive part.
                    String primitiveReason = cursor.primitiveCandidate == null
                        ? ""
                        : ":primitive=" + cursor.primitiveCandidate.identity() + ":proposedFamily=" + cursor.primitiveCandidate.proposedFamily();
                    cursor.plan = AdaptiveLoadingPlanRuntime.materializeSurgicalProposal(
                        cursor.strategy,
                        List.of(cursor.tool),
                        "surgical-opportunity=" + op.identity() + ":surface=" + clean(op.surface()) + primitiveReason
                    );
                    // A null plan or one the firewall rejects fails the chain here.
                    if (cursor.plan == null || !LoadingSafetyFirewall.validate(cursor.plan).allowed()) {
                        cursor.failed = true;
                        break;
                    }
                    cursor.stage++;
                }
                case 6 -> {
                    if (cursor.strategy == null || cursor.plan == null) {
                        cursor.failed = true;
                        break;
                    }
                    String primitiveReason = cursor.primitiveCandidate == null
                        ? ""
                        : ":primitive=" + cursor.primitiveCandidate.identity() + ":proposedFamily=" + cursor.primitiveCandidate.proposedFamily();
                    // The capability proposal receives the same primitive suffix used for the plan
                    // reason.
                    cursor.capability = AdaptivePhysicalCapabilitySynthesis.materializeSurgicalProposal(
                        cursor.strategy,
                        cursor.plan,
                        "surface=" + clean(op.surface()) + ":family=" + op.family() + primitiveReason
                    );
                    if (cursor.capability == null) {
                        cursor.failed = true;
                        break;
                    }
                    cursor.stage++;
                }
                case 7 -> {
                    if (cursor.strategy == null || cursor.tool == null || cursor.mini == null || cursor.plan == null || cursor.capability == null) {
                        cursor.failed = true;
                        break;
                    }
                    cursor.binding = new AdaptiveSurgicalOpportunityRegistry.Binding(
                        cursor.strategy.identity(),
                        cursor.tool.identity(),
                        cursor.mini.identity(),
                        cursor.plan.identity(),
                        cursor.capability.identity()
                    );
                    // The binding is registered before the snapshot is persisted; if persisting
                    // fails the stage does not advance, so the next call binds again and retries
                    // the snapshot.
                    AdaptiveSurgicalOpportunityRegistry.bind(op.identity(), cursor.binding);
                    if (!AdaptiveSurgicalOpportunityRegistry.persistDerivedSnapshot(op.identity())) {
                        break;
                    }
                    if (diagnostics != null) {
                        diagnostics.event("SURGICAL_ARTIFACT_CHAIN", "opportunity=" + shortId(op.identity()) + " surface=" + clean(op.surface()) + " strategy=" + shortId(cursor.strategy.identity()) + " tool=" + shortId(cursor.tool.identity()) + " mini=" + shortId(cursor.mini.identity()) + " primitive=" + shortId(cursor.primitiveCandidate == null ? "" : cursor.primitiveCandidate.identity()) + " proposedFamily=" + (cursor.primitiveCandidate == null ? op.family() : cursor.primitiveCandidate.proposedFamily()) + " plan=" + shortId(cursor.plan.identity()) + " capability=" + shortId(cursor.capability.identity()) + " proofState=" + op.proofState() + " researchMode=" + (op.family() == AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED) + " research=" + (cursor.researchAssessment == null ? "none" : clean(cursor.researchAssessment.summary())) + " executionAllowed=false authority=STRATEGY_GOVERNANCE_ONLY");
                    }
                    // Raising the stage to 8 makes complete() true, which ends the chain on the
                    // return below.
                    cursor.stage++;
                }
                default -> {
                }
            }
        } catch (Throwable t) {
            cursor.failed = true;
            if (diagnostics != null) {
                diagnostics.event("SURGICAL_REPAIR_STAGE", "status=FAILED stage=" + stageName + " error=" + t.getClass().getSimpleName() + " executionAllowed=false authority=NONE");
            }
        } finally {
            // Status is FAILED, COMPLETE, WAITING when the stage number did not move, or ADVANCED;
            // a phase change inside stage 0 or 1 reports WAITING because the number stays the
            // same. Cost is reported in microseconds, so 2,500,000 ns shows as costUs=2500.
            long after = System.nanoTime();
            if (diagnostics != null) {
                diagnostics.event("SURGICAL_REPAIR_STAGE", "status=" + (cursor.failed ? "FAILED" : cursor.complete() ? "COMPLETE" : cursor.stage == startingStage ? "WAITING" : "ADVANCED") + " stage=" + stageName + " costUs=" + Math.max(0L, after - before) / 1_000L + " deadlineOverrun=" + (after > deadlineNs) + " next=" + cursor.stageName() + " executionAllowed=false authority=NONE");
            }
        }
        return cursor.complete() || cursor.failed();
    }

    /**
     * Returns neutral 1.0 whenever the strategy fails the firewall, cannot run on this side for
     * the scope, or peer coordination withholds the scope.
     */
    static synchronized double scale(GeneratedLoadingArtifacts.Scope scope) {
        ensureConfiguredFallback();
        GeneratedLoadingArtifacts.Strategy s = active == null ? baseline : active;
        if (s == null || !LoadingSafetyFirewall.validate(s).allowed() || !sideExecutable(s, scope)) {
            return 1.0;
        }
        if (!AdaptivePeerCoordination.canExecute(scope, s.authoritySide())) {
            return 1.0;
        }
        // The strategy's own field for the scope is only the fallback: the newest matching tool
        // replaces it, then the plan and capability runtimes and the regime budget scale adjust
        // it.
        double fallback = scaleOf(s, scope);
        double governed = governedToolScale(scope, fallback);
        governed *= AdaptiveLoadingRegime.scopeBudgetScale(scope);
        // For example, a discovery scale of 1.16 with no tool, plan and capability runtimes that
        // keep it unchanged and a regime scale of 1.2 gives 1.392, clamped to 1.35; WORLD_EXIT is
        // capped at 1.25 instead.
        return clamp(
            governed,
            scope == GeneratedLoadingArtifacts.Scope.WORLD_EXIT ? 0.65 : 0.65,
            scope == GeneratedLoadingArtifacts.Scope.WORLD_EXIT ? 1.25 : 1.35
        );
    }

    /**
     * The scope arrives as free text and is mapped to a Scope by scopeFromText for the side and
     * peer checks, while the domain factor below is picked by its own substring order.
     */
    static synchronized double ioScale(String scope) {
        ensureConfiguredFallback();
        GeneratedLoadingArtifacts.Strategy s = active == null ? baseline : active;
        if (s == null || !LoadingSafetyFirewall.validate(s).allowed()) {
            return 1.0;
        }
        GeneratedLoadingArtifacts.Scope resolvedScope = scopeFromText(scope);
        if (!sideExecutable(s, resolvedScope)) {
            return 1.0;
        }
        if (!AdaptivePeerCoordination.canExecute(resolvedScope, s.authoritySide())) {
            return 1.0;
        }
        double domain = 1.0;
        String low = scope == null ? "" : scope.toLowerCase(Locale.ROOT);
        // Asset, resource and shader are checked before server, so "resource-server" uses the
        // resource scale here even though scopeFromText maps it to SERVER_JOIN.
        if (low.contains("asset") || low.contains("resource") || low.contains("shader")) {
            domain = s.resourceScale();
        } else if (low.contains("server")) {
            domain = s.serverScale();
        } else if (low.contains("dimension")) {
            domain = s.dimensionScale();
        } else if (low.contains("world")) {
            domain = s.worldScale();
        } else if (low.contains("jar") || low.contains("discover") || low.contains("scan")) {
            domain = s.discoveryScale();
        }
        // The square root halves the combined effect on a log scale; for example io 1.10 times
        // domain 1.18 gives 1.298, whose root is 1.1393, within the 0.65 to 1.30 range. The 0.01
        // floor keeps the root defined for non-positive products.
        double base = clamp(Math.sqrt(Math.max(0.01, s.ioScale() * domain)), 0.65, 1.30);
        // If the active strategy owns an OWN_IO_BUDGET tool, the newest such tool's scale replaces
        // this base value entirely.
        double tool = governedCapabilityScale(LoadingSafetyFirewall.Capability.OWN_IO_BUDGET, base);
        return clamp(tool * AdaptiveLoadingRegime.ioBudgetScale(), 0.65, 1.30);
    }

    /**
     * Checks the SELF_OVERHEAD scope, so whether the cache budget applies depends on the strategy
     * being executable for that scope on this side.
     */
    static synchronized double cacheScale() {
        ensureConfiguredFallback();
        if (active == null || !LoadingSafetyFirewall.validate(active).allowed() || !sideExecutable(active, GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD)) {
            return 1.0;
        }
        if (!AdaptivePeerCoordination.canExecute(GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD, active.authoritySide())) {
            return 1.0;
        }
        double v = governedCapabilityScale(LoadingSafetyFirewall.Capability.OWN_DERIVED_CACHE_BUDGET, active.cacheScale());
        return clamp(v * AdaptiveLoadingRegime.cacheBudgetScale(), 0.65, 1.30);
    }

    /**
     * Checked against DISCOVERY executability and clamped to 0.50 to 1.10, a narrower and lower
     * ceiling than the other scale accessors.
     */
    static synchronized double parallelismScale() {
        ensureConfiguredFallback();
        if (active == null || !LoadingSafetyFirewall.validate(active).allowed() || !sideExecutable(active, GeneratedLoadingArtifacts.Scope.DISCOVERY)) {
            return 1.0;
        }
        if (!AdaptivePeerCoordination.canExecute(GeneratedLoadingArtifacts.Scope.DISCOVERY, active.authoritySide())) {
            return 1.0;
        }
        double v = governedCapabilityScale(LoadingSafetyFirewall.Capability.OWN_PARALLELISM_BIAS, active.parallelismScale());
        return clamp(v * AdaptiveLoadingRegime.parallelismBudgetScale(), 0.50, 1.10);
    }


    /**
     * Unlike the other accessors there is no side or peer check; when the strategy or capability
     * is missing or blocked the caller's fallback comes back unclamped, otherwise the result is
     * clamped to 0.50 to 1.35.
     */
    static synchronized double capabilityScale(LoadingSafetyFirewall.Capability capability, double fallback) {
        ensureConfiguredFallback();
        GeneratedLoadingArtifacts.Strategy s = active == null ? baseline : active;
        if (s == null || capability == null || !LoadingSafetyFirewall.validate(s).allowed()) {
            return fallback;
        }
        double v = governedCapabilityScale(capability, fallback);
        return clamp(v, 0.50, 1.35);
    }

    static synchronized void finishClean(SessionBenchmarkSummary.Metrics metrics) {
        // Nothing is recorded until configure has run and a session metrics object exists.
        if (!configured || identity == null || active == null || metrics == null) {
            return;
        }
        GeneratedLoadingArtifacts.Strategy sessionStrategy = active;
        // Non-experimental strategies always count as exposed; an experimental one counts only
        // when both the execution witness and the receipt confirm that its target was exercised in
        // this session.
        long sideProofs = AdaptiveExecutionWitness.packedProofs();
        boolean witnessExposed = AdaptiveExecutionWitness.exposed(sessionStrategy, metrics);
        boolean receiptExposed = AdaptiveExecutionReceipt.satisfied(sessionStrategy, metrics);
        boolean exposed = sessionStrategy.lifecycle() != GeneratedLoadingArtifacts.Lifecycle.EXPERIMENTAL
            || (witnessExposed && receiptExposed);
        // cleanCompletion is always true here, since the row comes from a clean finish;
        // exactEvidenceFor later relies on that flag.
        GeneratedLoadingArtifacts.Evidence ev = new GeneratedLoadingArtifacts.Evidence(
                System.currentTimeMillis(),
                sessionStrategy.identity(),
                sessionStrategy.authoritySide(),
                sideProofs,
                identity.installationId(),
                identity.packExactId(),
                identity.packFamilyId(),
                identity.environmentIdentity(),
                metrics.startupMs(),
                metrics.startupCpuMs(),
                metrics.startupHeapBytes(),
                metrics.startupGc(),
                metrics.startupResourceMs(),
                metrics.worldEntryMs(),
                metrics.serverJoinMs(),
                metrics.reloadMs(),
                metrics.transitionMs(),
                metrics.exitMs(),
                true,
                metrics.selfOverheadMs()
        );
        // Rows from an experiment that never reached its target are dropped instead of stored, so
        // they cannot dilute its comparison.
        if (exposed) {
            EVIDENCE.add(ev);
        }
        // The session ended cleanly, so the inflight marker is removed before any outcome is
        // settled and the next configure will not count this launch as a failure.
        clearInflight();
        if (sessionStrategy.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.EXPERIMENTAL) {
            if (!exposed) {
                AdaptiveExperimentScheduler.finish(sessionStrategy, false, "clean-session-no-target-exposure");
                if (diagnostics != null) {
                    diagnostics.event("ADAPTIVE_EXPERIMENT_DEFERRED", "strategy=" + shortId(sessionStrategy.identity()) + " focus=" + sessionStrategy.focus() + " reason=no-target-exposure");
                }
            } else {
                // Baseline rows are filtered by the experiment's side and focus, and the
                // experiment's own rows now include this session's row.
                AdaptiveScopeObjective.Result scoped = AdaptiveScopeObjective.compare(
                    sessionStrategy,
                    exactEvidenceFor(baseline.identity(), sessionStrategy.authoritySide(), sessionStrategy.focus()),
                    exactEvidence(sessionStrategy.identity())
                );
                // A hard regression quarantines at once, whatever the sample count; a ready result
                // promotes or rejects; otherwise the experiment stays EXPERIMENTAL and collects
                // more evidence.
                if (scoped.hardRegression()) {
                    AdaptiveExperimentScheduler.finish(sessionStrategy, true, "hard-regression:" + scoped.reason());
                    quarantine(sessionStrategy, "hard-regression:" + scoped.reason());
                } else if (scoped.ready()) {
                    Comparison cmp = new Comparison(scoped.promote(), false, scoped.score(), scoped.targetRatio(), scoped.reason());
                    AdaptiveExperimentScheduler.finish(sessionStrategy, true, scoped.promote() ? "PROMOTED" : "REJECTED");
                    if (scoped.promote()) {
                        promote(sessionStrategy, cmp);
                    } else {
                        quarantine(sessionStrategy, "experiment-rejected:" + scoped.reason());
                    }
                } else {
                    AdaptiveExperimentScheduler.finish(sessionStrategy, true, "MORE_TARGET_EVIDENCE_NEEDED");
                }
            }
        } else {
            // The scheduler is told of a non-experimental session; only a non-baseline trusted
            // strategy is then checked for runtime regression against its own history.
            AdaptiveExperimentScheduler.cleanBaselineSession();
            if (sessionStrategy.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.TRUSTED && !sessionStrategy.identity().equals(baseline.identity())) {
                selfHealTrusted(sessionStrategy, ev);
            }
        }
        // Witness, receipt, mini optimizers, plans, coverage and regime all learn from the metrics
        // after the lifecycle decision, so they see the strategy that actually ran, not a newly
        // promoted one.
        AdaptiveExecutionWitness.finishClean(sessionStrategy, metrics);
        AdaptiveExecutionReceipt.finishClean(sessionStrategy, metrics);
        updateMiniOptimizer(sessionStrategy, metrics);
        AdaptiveLoadingPlanRuntime.finishClean(sessionStrategy);
        AdaptiveLoadingCoverage.observe(metrics, opportunity);
        AdaptiveLoadingRegime.finishClean(metrics);
        AdaptiveSelfLagGovernor.run(AdaptiveSelfLagGovernor.Work.PEER_MAINTENANCE, AdaptivePeerCoordination::finishClean);
        // Evidence is trimmed before the strategy working set so the minimum rows per strategy are
        // judged against lifecycles that include this session's outcome.
        compactEvidenceWorkingSet();
        compactWorkingSet(true);
        AdaptiveLoadingPlanRuntime.compact(STRATEGIES);
        AdaptiveSelfLagGovernor.run(AdaptiveSelfLagGovernor.Work.WORKING_SET_COMPACT, AdaptivePhysicalCapabilitySynthesis::compact);
        AdaptiveSelfLagGovernor.finishClean();
        // Everything changed by the finish is written in one pass; closure is then evaluated
        // against active, which promotion or quarantine may have changed.
        writeAll();
        AdaptiveRuntimeClosure.evaluate(active);
        emitDiagnostics("CLEAN_FINISH");
    }

    /**
     * Settles peer coordination and rewrites all files without recording evidence or changing any
     * lifecycle.
     */
    static synchronized void flush() {
        if (!configured) {
            return;
        }
        AdaptivePeerCoordination.finishClean();
        writeAll();
    }

    /**
     * Every metric starts at -1 meaning unknown, and the blocker starts empty; the scope with the
     * largest known time wins.
     */
    private static Opportunity discoverOpportunity() {
        double startup = -1.0;
        double world = -1.0;
        double serverJoin = -1.0;
        double reload = -1.0;
        double dimension = -1.0;
        double exit = -1.0;
        String blocker = "";
        try {
            // The latest benchmark file is read as key=value lines; lines without '=' or with it
            // in first position are skipped, and unparsable values become -1.
            Path latest = root.getParent().resolve("diagnostics").resolve("benchmark-latest.txt");
            if (Files.isRegularFile(latest)) {
                for (String line : Files.readAllLines(latest, StandardCharsets.UTF_8)) {
                    int eq = line.indexOf('=');
                    if (eq <= 0) {
                        continue;
                    }
                    String k = line.substring(0, eq).trim();
                    String v = line.substring(eq + 1).trim();
                    double d = parseDouble(v, -1.0);
                    switch (k) {
                        case "startupMs" -> startup = d;
                        case "worldEntryMs" -> world = d;
                        case "serverJoinMs" -> serverJoin = d;
                        case "resourceReloadMs" -> reload = d;
                        case "dimensionTransitionMs" -> dimension = d;
                        case "worldExitMs" -> exit = d;
                        default -> {
                        }
                    }
                }
            }
            Path critical = root.getParent().resolve("critical-load-path-v1.tsv");
            if (Files.isRegularFile(critical)) {
                List<String> lines = Files.readAllLines(critical, StandardCharsets.UTF_8);
                // The critical path file is scanned from the end, so the blocker comes from the
                // last non-comment row with more than 16 columns.
                for (int i = lines.size() - 1; i >= 0; i--) {
                    String line = lines.get(i);
                    if (!line.isBlank() && !line.startsWith("#")) {
                        String[] a = line.split("\\t", -1);
                        if (a.length > 16) {
                            blocker = a[16];
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Startup is the first candidate and its scope depends on the blocker text; a negative
        // startup counts as 0 so any positive later metric beats it.
        GeneratedLoadingArtifacts.Scope startupScope = classifyStartupBlocker(blocker);
        double best = Math.max(0.0, startup);
        GeneratedLoadingArtifacts.Scope scope = startupScope;
        String reason = "startup:blocker=" + blocker + ":ms=" + fmt(startup);
        // Only a strictly larger value replaces the current best, so ties keep the earlier metric;
        // with startup 40000, world 52000 and reload 52000 the result is WORLD_ENTRY.
        if (world > best) {
            best = world;
            scope = GeneratedLoadingArtifacts.Scope.WORLD_ENTRY;
            reason = "world-entry:" + fmt(world);
        }
        if (serverJoin > best) {
            best = serverJoin;
            scope = GeneratedLoadingArtifacts.Scope.SERVER_JOIN;
            reason = "server-join:" + fmt(serverJoin);
        }
        if (reload > best) {
            best = reload;
            scope = GeneratedLoadingArtifacts.Scope.RESOURCES;
            reason = "resource-reload:" + fmt(reload);
        }
        if (dimension > best) {
            best = dimension;
            scope = GeneratedLoadingArtifacts.Scope.DIMENSION;
            reason = "dimension:" + fmt(dimension);
        }
        if (exit > best) {
            best = exit;
            scope = GeneratedLoadingArtifacts.Scope.WORLD_EXIT;
            reason = "world-exit:" + fmt(exit);
        }
        AdaptiveDiscoverySurfaceRegistry.observeOpportunity(scope, reason, best);
        return new Opportunity(scope, reason);
    }

    /**
     * A blocker mentioning resources, client begin or load finish points at RESOURCES; anything
     * else, including an empty or null blocker, falls back to DISCOVERY.
     */
    private static GeneratedLoadingArtifacts.Scope classifyStartupBlocker(String blocker) {
        String low = blocker == null ? "" : blocker.toLowerCase(Locale.ROOT);
        if (low.contains("resource") || low.contains("client_begin") || low.contains("load_finish")) {
            return GeneratedLoadingArtifacts.Scope.RESOURCES;
        }
        return GeneratedLoadingArtifacts.Scope.DISCOVERY;
    }

    /**
     * A client runtime on a scope that can span sides looks at recent proofs: proof from both
     * client and integrated server gives CROSS_SIDE, client proof alone gives CLIENT, and
     * otherwise the side preferred for the scope is used.
     */
    private static AdaptiveAuthoritySide.Side candidateSideFor(GeneratedLoadingArtifacts.Scope scope) {
        AdaptiveAuthoritySide.Side runtime = AdaptiveAuthoritySide.runtime(identity);
        if (runtime == AdaptiveAuthoritySide.Side.CLIENT && AdaptiveAuthoritySide.crossSideCapable(scope)) {
            int recent = AdaptiveExecutionWitness.recentProofMask(scope);
            boolean client = (recent & AdaptiveAuthoritySide.bit(AdaptiveAuthoritySide.Side.CLIENT)) != 0;
            boolean integrated = (recent & AdaptiveAuthoritySide.bit(AdaptiveAuthoritySide.Side.INTEGRATED_SERVER)) != 0;
            if (client && integrated) {
                return AdaptiveAuthoritySide.Side.CROSS_SIDE;
            }
            if (client) {
                return AdaptiveAuthoritySide.Side.CLIENT;
            }
            return AdaptiveAuthoritySide.preferredFor(scope, identity);
        }
        return AdaptiveAuthoritySide.preferredFor(scope, identity);
    }

    /**
     * The candidate starts neutral at 1.0, receives focus presets, hardware caps, the regime, mini
     * guidance, a transfer prior and peer bias in that order, then is clamped, validated and
     * checked against existing fingerprints.
     */
    private static GeneratedLoadingArtifacts.Strategy synthesizeCandidate(GeneratedLoadingArtifacts.Scope focus, String reason) {
        GeneratedLoadingArtifacts.Strategy parent = findTrustedExact();
        if (parent == null) {
            parent = baseline;
        }
        // findTrustedExact falls back to the baseline, so a candidate built on the baseline gets
        // generation 0 and one built on a trusted strategy gets that strategy's generation plus 1.
        int generation = parent == null || parent.identity().equals(baseline.identity()) ? 0 : parent.generation() + 1;
        double d = 1.0;
        double r = 1.0;
        double w = 1.0;
        double s = 1.0;
        double dim = 1.0;
        double ex = 1.0;
        double io = 1.0;
        double cache = 1.0;
        double par = 1.0;
        // When the most recent quarantined strategy for this focus is at least as new as the
        // parent, a softened descendant of it is tried first and, if allowed, returned without
        // presets or siblings.
        GeneratedLoadingArtifacts.Strategy failedParent = deepestRecentQuarantined(focus);
        if (failedParent != null && (parent == null || failedParent.createdEpochMs() >= parent.createdEpochMs())) {
            GeneratedLoadingArtifacts.Strategy corrective = GeneratedLoadingArtifacts.strategy(
                "renrelio:adaptive-loading",
                "self-healing-corrective-descendant",
                focus,
                failedParent.authoritySide(),
                failedParent.generation() + 1,
                failedParent.identity(),
                reason + ":corrective-parent=" + failedParent.identity(),
                soften(failedParent.discoveryScale()),
                soften(failedParent.resourceScale()),
                soften(failedParent.worldScale()),
                soften(failedParent.serverScale()),
                soften(failedParent.dimensionScale()),
                soften(failedParent.exitScale()),
                soften(failedParent.ioScale()),
                soften(failedParent.cacheScale()),
                soften(failedParent.parallelismScale()),
                identity
            );
            // If the firewall rejects the corrective descendant, the method falls through to
            // ordinary synthesis instead of giving up.
            if (LoadingSafetyFirewall.validate(corrective).allowed()) {
                STRATEGIES.put(corrective.identity(), corrective);
                LoadingProvenanceLedger.record(corrective.identity(), "strategy", failedParent.identity(), "", corrective.authoritySide(), "multi-generation-self-heal");
                LoadingLifecycleJournal.event("SYNTHESIZED", corrective.identity(), failedParent.identity(), "AVAILABLE", corrective.authoritySide(), "multi-generation-self-heal");
                ensureArtifactsFor(corrective, reason);
                return corrective;
            }
        }
        // The processor count and maximum heap only shape presets: parallelism for DISCOVERY is
        // 0.82 at 4 or fewer processors, 0.95 at 8 and 1.05 at 12 or more.
        int cpus = Math.max(1, Runtime.getRuntime().availableProcessors());
        long heap = Runtime.getRuntime().maxMemory();
        switch (focus) {
            case DISCOVERY -> {
                d = 1.16;
                r = 0.92;
                io = 1.08;
                par = cpus <= 4 ? 0.82 : cpus >= 12 ? 1.05 : 0.95;
            }
            case RESOURCES -> {
                d = 0.92;
                r = 1.18;
                io = 1.10;
                cache = 1.08;
            }
            case WORLD_ENTRY -> {
                w = 1.20;
                r = 1.05;
                io = 1.10;
            }
            case SERVER_JOIN -> {
                s = 1.18;
                io = 1.08;
            }
            case DIMENSION -> {
                dim = 1.20;
                w = 1.08;
                r = 1.05;
                io = 1.10;
            }
            case WORLD_EXIT -> {
                ex = 0.80;
                cache = 0.90;
                io = 0.90;
            }
            case SELF_OVERHEAD -> {
                d = 0.90;
                r = 0.90;
                w = 0.90;
                io = 0.85;
                cache = 0.75;
                par = 0.90;
            }
            default -> {
            }
        }
        // A maximum heap of 4 GiB or less caps io at 0.90, cache at 0.85 and the discovery,
        // resource and world scales at 1.05, overriding presets above those limits.
        if (heap <= 4L * 1024L * 1024L * 1024L) {
            io = Math.min(io, 0.90);
            cache = Math.min(cache, 0.85);
            d = Math.min(d, 1.05);
            r = Math.min(r, 1.05);
            w = Math.min(w, 1.05);
        }
        // The regime factor multiplies only the focus scope's own scale, leaving the other fields
        // as the presets set them.
        double regimeBoost = AdaptiveLoadingRegime.scopeBudgetScale(focus);
        switch (focus) {
            case DISCOVERY -> d = clamp(d * regimeBoost, 0.65, 1.35);
            case RESOURCES -> r = clamp(r * regimeBoost, 0.65, 1.35);
            case WORLD_ENTRY -> w = clamp(w * regimeBoost, 0.65, 1.35);
            case SERVER_JOIN -> s = clamp(s * regimeBoost, 0.65, 1.35);
            case DIMENSION -> dim = clamp(dim * regimeBoost, 0.65, 1.35);
            case WORLD_EXIT -> ex = clamp(ex * regimeBoost, 0.65, 1.25);
            case SELF_OVERHEAD -> cache = clamp(cache * regimeBoost, 0.65, 1.30);
            default -> {
            }
        }
        // Mini guidance is a small nudge, 1.025 or 0.985, applied again only to the focus scale.
        double mini = miniGuidance(focus);
        switch (focus) {
            case DISCOVERY -> d = clamp(d * mini, 0.65, 1.35);
            case RESOURCES -> r = clamp(r * mini, 0.65, 1.35);
            case WORLD_ENTRY -> w = clamp(w * mini, 0.65, 1.35);
            case SERVER_JOIN -> s = clamp(s * mini, 0.65, 1.35);
            case DIMENSION -> dim = clamp(dim * mini, 0.65, 1.35);
            case WORLD_EXIT -> ex = clamp(ex * mini, 0.65, 1.25);
            case SELF_OVERHEAD -> cache = clamp(cache * mini, 0.65, 1.30);
            default -> {
            }
        }
        // A trusted strategy from another pack pulls each field a quarter of the way toward its
        // value; for example local 1.16 and prior 1.04 give 0.87 + 0.26 = 1.13.
        GeneratedLoadingArtifacts.Strategy transfer = bestTransferPrior(focus);
        String transferTag = "";
        if (transfer != null) {
            d = blend(d, transfer.discoveryScale());
            r = blend(r, transfer.resourceScale());
            w = blend(w, transfer.worldScale());
            s = blend(s, transfer.serverScale());
            dim = blend(dim, transfer.dimensionScale());
            ex = blend(ex, transfer.exitScale());
            io = blend(io, transfer.ioScale());
            cache = blend(cache, transfer.cacheScale());
            par = blend(par, transfer.parallelismScale());
            transferTag = ":transfer-prior=" + transfer.identity();
        }
        AdaptiveAuthoritySide.Side candidateSide = candidateSideFor(focus);
        // Peer bias scales only the focus field's distance from 1.0; for example 1.13 with bias
        // 0.5 becomes 1.065, and bias 1.0 leaves it unchanged and adds no tag.
        double peerBias = AdaptivePeerCoordination.priorBias(focus, candidateSide);
        switch (focus) {
            case DISCOVERY -> d = clamp(1.0 + (d - 1.0) * peerBias, 0.65, 1.35);
            case RESOURCES -> r = clamp(1.0 + (r - 1.0) * peerBias, 0.65, 1.35);
            case WORLD_ENTRY -> w = clamp(1.0 + (w - 1.0) * peerBias, 0.65, 1.35);
            case SERVER_JOIN -> s = clamp(1.0 + (s - 1.0) * peerBias, 0.65, 1.35);
            case DIMENSION -> dim = clamp(1.0 + (dim - 1.0) * peerBias, 0.65, 1.35);
            case WORLD_EXIT -> ex = clamp(1.0 + (ex - 1.0) * peerBias, 0.65, 1.25);
            case SELF_OVERHEAD -> cache = clamp(1.0 + (cache - 1.0) * peerBias, 0.65, 1.30);
            default -> {
            }
        }
        String peerTag = Math.abs(peerBias - 1.0) < 0.0001 ? "" : ":peer-prior-bias=" + fmt(peerBias);
        // Every field is clamped once more to its final range, so earlier steps that left
        // WORLD_EXIT or parallelism outside their tighter limits are pulled back here.
        GeneratedLoadingArtifacts.Strategy candidate = GeneratedLoadingArtifacts.strategy(
                "renrelio:adaptive-loading",
                "autonomous-loading-synthesis",
                focus,
                candidateSide,
                generation,
                parent == null ? "" : parent.identity(),
                reason + transferTag + peerTag,
                clamp(d, 0.65, 1.35),
                clamp(r, 0.65, 1.35),
                clamp(w, 0.65, 1.35),
                clamp(s, 0.65, 1.35),
                clamp(dim, 0.65, 1.35),
                clamp(ex, 0.65, 1.25),
                clamp(io, 0.65, 1.30),
                clamp(cache, 0.65, 1.30),
                clamp(par, 0.50, 1.10),
                identity
        );
        // A rejected candidate is reported and nothing is stored, so the caller's scheduler finds
        // no new AVAILABLE strategy.
        LoadingSafetyFirewall.Verdict verdict = LoadingSafetyFirewall.validate(candidate);
        if (!verdict.allowed()) {
            if (diagnostics != null) {
                diagnostics.event("ADAPTIVE_STRATEGY_BLOCKED", "reason=" + verdict.reason());
            }
            return null;
        }
        // Only strategies from the same installation and exact pack count as duplicates; a live
        // duplicate is returned as is with no sibling or artifact work, while a quarantined one is
        // replaced by a softened child that names it as parent.
        for (GeneratedLoadingArtifacts.Strategy existing : STRATEGIES.values()) {
            if (existing.semanticFingerprint().equals(candidate.semanticFingerprint())) {
                boolean sameLocalScope = identity != null
                    && identity.packExactId().equals(existing.sourcePackExactId())
                    && identity.installationId().equals(existing.sourceInstallationId());
                if (!sameLocalScope) {
                    continue;
                }
                if (existing.lifecycle() != GeneratedLoadingArtifacts.Lifecycle.QUARANTINED) {
                    return existing;
                }
                candidate = GeneratedLoadingArtifacts.strategy(
                    "renrelio:adaptive-loading",
                    "self-healing-corrective-child",
                    focus,
                    existing.authoritySide(),
                    existing.generation() + 1,
                    existing.identity(),
                    reason + ":corrective-child=" + existing.identity(),
                    soften(d),
                    soften(r),
                    soften(w),
                    soften(s),
                    soften(dim),
                    soften(ex),
                    soften(io),
                    soften(cache),
                    soften(par),
                    identity
                );
                break;
            }
        }
        // The stored candidate is journalled as AVAILABLE, gets two sibling variants, and gets its
        // tools and mini optimizers before it is returned.
        STRATEGIES.put(candidate.identity(), candidate);
        LoadingProvenanceLedger.record(candidate.identity(), "strategy", candidate.parentIdentity(), transfer == null ? "" : transfer.identity(), candidate.authoritySide(), reason);
        LoadingLifecycleJournal.event("SYNTHESIZED", candidate.identity(), candidate.parentIdentity(), "AVAILABLE", candidate.authoritySide(), reason);
        synthesizeSiblingVariants(candidate, reason);
        ensureArtifactsFor(candidate, reason);
        return candidate;
    }

    /**
     * Creates at most one scope tool and mini per Scope, skipping scopes whose scale stays within
     * 0.001 of 1.0 unless the scope is the strategy's focus, and then adds the io, cache,
     * parallelism and class-load tools.
     */
    private static void ensureArtifactsFor(GeneratedLoadingArtifacts.Strategy strategy, String reason) {
        if (strategy == null) {
            return;
        }
        for (GeneratedLoadingArtifacts.Scope scope : GeneratedLoadingArtifacts.Scope.values()) {
            // The switch has no default, so adding a Scope constant without a capability here
            // stops compilation.
            LoadingSafetyFirewall.Capability capability = switch (scope) {
                case DISCOVERY -> LoadingSafetyFirewall.Capability.OWN_DISCOVERY_WARMUP;
                case RESOURCES -> LoadingSafetyFirewall.Capability.OWN_RESOURCE_PREFETCH;
                case WORLD_ENTRY -> LoadingSafetyFirewall.Capability.OWN_WORLD_PREFETCH;
                case SERVER_JOIN -> LoadingSafetyFirewall.Capability.OWN_SERVER_PREFETCH;
                case DIMENSION -> LoadingSafetyFirewall.Capability.OWN_DIMENSION_PREFETCH;
                case WORLD_EXIT -> LoadingSafetyFirewall.Capability.OWN_EXIT_MAINTENANCE;
                case SELF_OVERHEAD -> LoadingSafetyFirewall.Capability.OWN_DERIVED_CACHE_BUDGET;
            };
            double value = scaleOf(strategy, scope);
            if (Math.abs(value - 1.0) < 0.001 && scope != strategy.focus()) {
                continue;
            }
            GeneratedLoadingArtifacts.Tool tool = GeneratedLoadingArtifacts.tool(
                    scope,
                    strategy.authoritySide(),
                    capability,
                    "owned-budget-scale",
                    value,
                    reason,
                    strategy.identity(),
                    identity
            );
            if (LoadingSafetyFirewall.validate(tool).allowed()) {
                // putIfAbsent keeps a tool already stored under this identity, though a provenance
                // record is still written; the mini is only created once the tool passes the
                // firewall.
                TOOLS.putIfAbsent(tool.identity(), tool);
                LoadingProvenanceLedger.record(tool.identity(), "tool", strategy.identity(), "", tool.authoritySide(), reason);
                GeneratedLoadingArtifacts.MiniOptimizer mini = GeneratedLoadingArtifacts.mini(
                        scope,
                        tool,
                        strategy.identity(),
                        "observe-local-scope-and-propose;governance-retains-authority",
                        identity
                );
                if (LoadingSafetyFirewall.validate(mini).allowed()) {
                    MINIS.putIfAbsent(mini.identity(), mini);
                    LoadingProvenanceLedger.record(mini.identity(), "mini-optimizer", strategy.identity(), tool.identity(), mini.authoritySide(), reason);
                }
            }
        }
        GeneratedLoadingArtifacts.Tool ioTool = GeneratedLoadingArtifacts.tool(strategy.focus(), strategy.authoritySide(), LoadingSafetyFirewall.Capability.OWN_IO_BUDGET, "owned-io-scale", strategy.ioScale(), reason, strategy.identity(), identity);
        if (LoadingSafetyFirewall.validate(ioTool).allowed()) {
            TOOLS.putIfAbsent(ioTool.identity(), ioTool);
            LoadingProvenanceLedger.record(ioTool.identity(), "tool", strategy.identity(), "", ioTool.authoritySide(), reason);
        }
        GeneratedLoadingArtifacts.Tool cacheTool = GeneratedLoadingArtifacts.tool(GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD, strategy.authoritySide(), LoadingSafetyFirewall.Capability.OWN_DERIVED_CACHE_BUDGET, "owned-cache-scale", strategy.cacheScale(), reason, strategy.identity(), identity);
        if (LoadingSafetyFirewall.validate(cacheTool).allowed()) {
            TOOLS.putIfAbsent(cacheTool.identity(), cacheTool);
            LoadingProvenanceLedger.record(cacheTool.identity(), "tool", strategy.identity(), "", cacheTool.authoritySide(), reason);
        }
        GeneratedLoadingArtifacts.Tool parTool = GeneratedLoadingArtifacts.tool(GeneratedLoadingArtifacts.Scope.DISCOVERY, strategy.authoritySide(), LoadingSafetyFirewall.Capability.OWN_PARALLELISM_BIAS, "owned-parallelism-scale", strategy.parallelismScale(), reason, strategy.identity(), identity);
        if (LoadingSafetyFirewall.validate(parTool).allowed()) {
            TOOLS.putIfAbsent(parTool.identity(), parTool);
            LoadingProvenanceLedger.record(parTool.identity(), "tool", strategy.identity(), "", parTool.authoritySide(), reason);
        }
        // The class-load scale is the geometric mean of discovery and io; for example 1.16 and
        // 1.08 give the root of 1.2528, which is 1.1193.
        double classloadScale = clamp(Math.sqrt(Math.max(0.01, strategy.discoveryScale() * strategy.ioScale())), 0.65, 1.30);
        GeneratedLoadingArtifacts.Tool classloadTool = GeneratedLoadingArtifacts.tool(GeneratedLoadingArtifacts.Scope.DISCOVERY, strategy.authoritySide(), LoadingSafetyFirewall.Capability.OWN_CLASSLOAD_PREFETCH, "read-only-class-entry-prefetch", classloadScale, reason + ":classload-hotset", strategy.identity(), identity);
        if (LoadingSafetyFirewall.validate(classloadTool).allowed()) {
            TOOLS.putIfAbsent(classloadTool.identity(), classloadTool);
            LoadingProvenanceLedger.record(classloadTool.identity(), "tool", strategy.identity(), "", classloadTool.authoritySide(), "read-only-class-prefetch");
        }
    }

    /**
     * SELF_OVERHEAD reads the cache scale, so that field serves both the cache budget and the
     * self-overhead scope.
     */
    private static double scaleOf(GeneratedLoadingArtifacts.Strategy s, GeneratedLoadingArtifacts.Scope scope) {
        return switch (scope) {
            case DISCOVERY -> s.discoveryScale();
            case RESOURCES -> s.resourceScale();
            case WORLD_ENTRY -> s.worldScale();
            case SERVER_JOIN -> s.serverScale();
            case DIMENSION -> s.dimensionScale();
            case WORLD_EXIT -> s.exitScale();
            case SELF_OVERHEAD -> s.cacheScale();
        };
    }

    /**
     * Promotion resets failures to 0; a different, non-baseline previous trusted strategy becomes
     * SUPERSEDED pointing at the new one, and active switches to the promoted copy at once.
     */
    private static void promote(GeneratedLoadingArtifacts.Strategy candidate, Comparison cmp) {
        GeneratedLoadingArtifacts.Strategy old = findTrustedExact();
        GeneratedLoadingArtifacts.Strategy trusted = candidate.withLifecycle(GeneratedLoadingArtifacts.Lifecycle.TRUSTED, 0, "");
        STRATEGIES.put(trusted.identity(), trusted);
        LoadingLifecycleJournal.event("LIFECYCLE", trusted.identity(), trusted.parentIdentity(), "TRUSTED", trusted.authoritySide(), cmp.reason());
        if (old != null && !old.identity().equals(baseline.identity()) && !old.identity().equals(trusted.identity())) {
            STRATEGIES.put(old.identity(), old.withLifecycle(GeneratedLoadingArtifacts.Lifecycle.SUPERSEDED, old.failures(), trusted.identity()));
            LoadingLifecycleJournal.event("LIFECYCLE", old.identity(), old.parentIdentity(), "SUPERSEDED", old.authoritySide(), "superseded-by=" + trusted.identity());
        }
        active = trusted;
        if (diagnostics != null) {
            diagnostics.event("ADAPTIVE_PROMOTION", "strategy=" + shortId(trusted.identity()) + " score=" + fmt(cmp.score()) + " objectiveRatio=" + fmt(cmp.startupRatio()) + " reason=" + cmp.reason());
        }
    }

    private static void quarantine(GeneratedLoadingArtifacts.Strategy strategy, String reason) {
        // A negative stored count is treated as 0 before adding one; plans and capabilities built
        // on the strategy are invalidated so they stop answering for it.
        int failures = Math.max(strategy.failures(), 0) + 1;
        GeneratedLoadingArtifacts.Strategy q = strategy.withLifecycle(GeneratedLoadingArtifacts.Lifecycle.QUARANTINED, failures, "");
        STRATEGIES.put(q.identity(), q);
        LoadingLifecycleJournal.event("LIFECYCLE", q.identity(), q.parentIdentity(), "QUARANTINED", q.authoritySide(), reason);
        AdaptiveLoadingPlanRuntime.invalidateStrategy(q.identity(), reason);
        AdaptivePhysicalCapabilitySynthesis.invalidateStrategy(q.identity(), reason);
        // Active drops to the local trusted strategy, or the baseline if none exists, and the
        // inflight marker is cleared.
        active = findTrustedExact();
        if (active == null) {
            active = baseline;
        }
        clearInflight();
        if (diagnostics != null) {
            diagnostics.event("ADAPTIVE_QUARANTINE", "strategy=" + shortId(strategy.identity()) + " reason=" + clean(reason));
        }
    }

    /**
     * Requires at least three exact rows and a positive latest startup; the last row by epoch is
     * dropped from the history it is compared against.
     */
    private static void selfHealTrusted(GeneratedLoadingArtifacts.Strategy trusted, GeneratedLoadingArtifacts.Evidence latest) {
        List<GeneratedLoadingArtifacts.Evidence> rows = exactEvidence(trusted.identity());
        if (rows.size() < MIN_EXPERIMENT || latest.startupMs() <= 0.0) {
            return;
        }
        List<GeneratedLoadingArtifacts.Evidence> prior = new ArrayList<>(rows);
        if (!prior.isEmpty()) {
            prior.remove(prior.size() - 1);
        }
        Aggregate base = aggregate(prior);
        if (base.samples() < 2) {
            return;
        }
        // A regression adds one failure and a clean run resets the count to 0; reaching two
        // failures quarantines, so two regressions in a row are needed, for example counts 1 then
        // 2.
        boolean regression = AdaptiveScopeObjective.severeRuntimeRegression(trusted, prior, latest);
        int failures = regression ? trusted.failures() + 1 : 0;
        if (regression && failures >= MAX_FAILURES) {
            GeneratedLoadingArtifacts.Strategy q = trusted.withLifecycle(GeneratedLoadingArtifacts.Lifecycle.QUARANTINED, failures, "");
            STRATEGIES.put(q.identity(), q);
            LoadingLifecycleJournal.event("LIFECYCLE", q.identity(), q.parentIdentity(), "QUARANTINED", q.authoritySide(), "trusted-runtime-regression");
            AdaptiveLoadingPlanRuntime.invalidateStrategy(q.identity(), "trusted-runtime-regression");
            AdaptivePhysicalCapabilitySynthesis.invalidateStrategy(q.identity(), "trusted-runtime-regression");
            // Unlike quarantine, self-heal drops straight to the baseline rather than looking for
            // another trusted strategy.
            active = baseline;
            if (diagnostics != null) {
                diagnostics.event("ADAPTIVE_SELF_HEAL", "quarantined=" + shortId(trusted.identity()) + " focus=" + trusted.focus() + " latestStartupMs=" + fmt(latest.startupMs()) + " trustedMedianMs=" + fmt(base.startup()));
            }
        } else if (failures != trusted.failures()) {
            STRATEGIES.put(trusted.identity(), trusted.withLifecycle(GeneratedLoadingArtifacts.Lifecycle.TRUSTED, failures, ""));
        }
    }

    /**
     * Needs at least two baseline samples, one candidate sample and positive startup medians on
     * both sides; otherwise it returns a neutral non-promotion with placeholder ratios of 9.0.
     */
    private static Comparison compare(Aggregate base, Aggregate cand) {
        if (base.samples() < 2 || cand.samples() < 1 || base.startup() <= 0.0 || cand.startup() <= 0.0) {
            return new Comparison(false, false, 9.0, 9.0, "insufficient-evidence");
        }
        // Floors stop small absolute values from producing large ratios; with a 100 ms floor,
        // candidate 1200 and baseline 1000 give 1300 / 1100 = 1.1818.
        double startup = ratio(cand.startup(), base.startup(), 100.0);
        double heap = ratio(cand.heap(), base.heap(), 32.0 * 1024.0 * 1024.0);
        double gc = ratio(cand.gc(), base.gc(), 1.0);
        double cpu = base.cpu() > 0.0 && cand.cpu() > 0.0 ? ratio(cand.cpu(), base.cpu(), 100.0) : 1.0;
        double world = metricRatio(cand.world(), base.world());
        double reload = metricRatio(cand.reload(), base.reload());
        double dimension = metricRatio(cand.dimension(), base.dimension());
        double exit = metricRatio(cand.exit(), base.exit());
        // Hard regressions are checked in order: startup above 1.20, then heap above 1.45 with
        // over 128 MiB growth, cpu above 1.35, and gc above 1.80 with more than two extra
        // collections.
        if (startup > 1.20) {
            return new Comparison(false, true, startup, startup, "startup-hard-regression");
        }
        if (heap > 1.45 && cand.heap() - base.heap() > 128.0 * 1024.0 * 1024.0) {
            return new Comparison(false, true, heap, startup, "heap-hard-regression");
        }
        if (cpu > 1.35) {
            return new Comparison(false, true, cpu, startup, "cpu-hard-regression");
        }
        if (gc > 1.80 && cand.gc() - base.gc() > 2.0) {
            return new Comparison(false, true, gc, startup, "gc-hard-regression");
        }
        // The weights sum to 1.00, so a candidate equal to the baseline on every metric scores
        // exactly 1.0.
        double score = 0.42 * startup + 0.14 * heap + 0.10 * cpu + 0.06 * gc + 0.12 * world + 0.07 * reload + 0.05 * dimension + 0.04 * exit;
        // Promotes when the net score improves by 2.5% without startup worsening past 3%, or when
        // startup improves by 5% with the score no worse than 1.03; startup 1.00 with score 0.97
        // passes, startup 0.96 with score 1.01 does not.
        boolean promote = (score <= 0.975 && startup <= 1.03) || (startup <= 0.95 && score <= 1.03);
        return new Comparison(promote, false, score, startup, promote ? "multidimensional-improvement" : "insufficient-net-improvement");
    }

    /**
     * A metric missing on either side, shown by a value of zero or below, counts as neutral 1.0;
     * otherwise a 50 ms floor applies.
     */
    private static double metricRatio(double c, double b) {
        return c <= 0.0 || b <= 0.0 ? 1.0 : ratio(c, b, 50.0);
    }

    /**
     * Negative inputs count as zero and the result is capped at 10.0, so one extreme sample cannot
     * dominate the weighted score.
     */
    private static double ratio(double c, double b, double floor) {
        return Math.min(10.0, (Math.max(0.0, c) + floor) / (Math.max(0.0, b) + floor));
    }

    /**
     * Only the latest seven rows are used; each metric is the median of its finite non-negative
     * values or -1 when none remain, and samples counts the rows looked at, not the values kept.
     */
    private static Aggregate aggregate(List<GeneratedLoadingArtifacts.Evidence> rows) {
        if (rows == null || rows.isEmpty()) {
            return new Aggregate(-1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, 0);
        }
        int from = Math.max(0, rows.size() - 7);
        ArrayList<Double> startup = new ArrayList<>();
        ArrayList<Double> cpu = new ArrayList<>();
        ArrayList<Double> heap = new ArrayList<>();
        ArrayList<Double> gc = new ArrayList<>();
        ArrayList<Double> world = new ArrayList<>();
        ArrayList<Double> reload = new ArrayList<>();
        ArrayList<Double> dim = new ArrayList<>();
        ArrayList<Double> exit = new ArrayList<>();
        for (int i = from; i < rows.size(); i++) {
            GeneratedLoadingArtifacts.Evidence e = rows.get(i);
            add(startup, e.startupMs());
            add(cpu, e.startupCpuMs());
            add(heap, e.startupHeapBytes());
            add(gc, e.startupGc());
            add(world, e.worldEntryMs());
            add(reload, e.reloadMs());
            add(dim, e.dimensionMs());
            add(exit, e.exitMs());
        }
        return new Aggregate(median(startup), median(cpu), median(heap), median(gc), median(world), median(reload), median(dim), median(exit), rows.size() - from);
    }

    private static void add(List<Double> l, double v) {
        if (Double.isFinite(v) && v >= 0.0) {
            l.add(v);
        }
    }

    /**
     * Sorts the list in place and averages the two middle values for even sizes; for example 3, 1,
     * 2, 4 gives 2.5.
     */
    private static double median(List<Double> l) {
        if (l.isEmpty()) {
            return -1.0;
        }
        l.sort(Double::compareTo);
        int m = l.size() / 2;
        return l.size() % 2 == 0 ? (l.get(m - 1) + l.get(m)) * 0.5 : l.get(m);
    }

    /**
     * For an identity not in the map the runtime side and DISCOVERY scope are used, so rows can
     * still be matched for strategies that were archived.
     */
    private static List<GeneratedLoadingArtifacts.Evidence> exactEvidence(String strategyId) {
        GeneratedLoadingArtifacts.Strategy s = STRATEGIES.get(strategyId);
        AdaptiveAuthoritySide.Side side = s == null ? AdaptiveAuthoritySide.runtime(identity) : s.authoritySide();
        GeneratedLoadingArtifacts.Scope scope = s == null ? GeneratedLoadingArtifacts.Scope.DISCOVERY : s.focus();
        return exactEvidenceFor(strategyId, side, scope);
    }

    /**
     * Rows must match the strategy, installation and exact pack and be clean completions;
     * non-baseline rows must also match the side and show witnessed exposure, while baseline rows
     * only need proof for the scope.
     */
    private static List<GeneratedLoadingArtifacts.Evidence> exactEvidenceFor(String strategyId, AdaptiveAuthoritySide.Side authoritySide, GeneratedLoadingArtifacts.Scope scope) {
        ArrayList<GeneratedLoadingArtifacts.Evidence> out = new ArrayList<>();
        if (identity == null) {
            return out;
        }
        for (GeneratedLoadingArtifacts.Evidence e : EVIDENCE) {
            if (!strategyId.equals(e.strategyIdentity()) || !e.cleanCompletion() || !identity.installationId().equals(e.installationId()) || !identity.packExactId().equals(e.packExactId())) {
                continue;
            }
            boolean baselineEvidence = baseline != null && strategyId.equals(baseline.identity());
            if ((baselineEvidence || e.authoritySide() == authoritySide)
                && AdaptiveAuthoritySide.proofSatisfied(authoritySide, AdaptiveAuthoritySide.proofFor(e.sideProofBits(), scope), scope)
                && (baselineEvidence || AdaptiveExecutionWitness.historicalExposure(strategyId, scope, authoritySide, e.epochMs()))) {
                out.add(e);
            }
        }
        // Sorted oldest first, so callers that drop or look at the last element work with the
        // newest row.
        out.sort(Comparator.comparingLong(GeneratedLoadingArtifacts.Evidence::epochMs));
        return out;
    }

    private static List<GeneratedLoadingArtifacts.Evidence> exactBaselineEvidence() {
        return exactEvidence(baseline.identity());
    }

    private static GeneratedLoadingArtifacts.Strategy findExperimentalExact() {
        return findExact(GeneratedLoadingArtifacts.Lifecycle.EXPERIMENTAL, null);
    }

    private static GeneratedLoadingArtifacts.Strategy findAvailableExact(GeneratedLoadingArtifacts.Scope scope) {
        return findExact(GeneratedLoadingArtifacts.Lifecycle.AVAILABLE, scope);
    }

    /**
     * Falls back to the baseline, so callers receive null only when the baseline itself is null.
     */
    private static GeneratedLoadingArtifacts.Strategy findTrustedExact() {
        GeneratedLoadingArtifacts.Strategy s = findExact(GeneratedLoadingArtifacts.Lifecycle.TRUSTED, null);
        return s == null ? baseline : s;
    }

    /**
     * The baseline is excluded; among the remaining local matches the highest generation wins, and
     * ties go to the oldest strategy.
     */
    private static GeneratedLoadingArtifacts.Strategy findExact(GeneratedLoadingArtifacts.Lifecycle lifecycle, GeneratedLoadingArtifacts.Scope scope) {
        if (identity == null) {
            return null;
        }
        GeneratedLoadingArtifacts.Strategy best = null;
        for (GeneratedLoadingArtifacts.Strategy s : STRATEGIES.values()) {
            if (s.identity().equals(baseline == null ? "" : baseline.identity())
                || s.lifecycle() != lifecycle
                || (scope != null && s.focus() != scope)
                || !identity.packExactId().equals(s.sourcePackExactId())
                || !identity.installationId().equals(s.sourceInstallationId())
                || !AdaptiveAuthoritySide.canBeLocalAuthority(s.authoritySide(), identity, s.focus())
                || !LoadingSafetyFirewall.validate(s).allowed()) {
                continue;
            }
            if (best == null || s.generation() > best.generation() || (s.generation() == best.generation() && s.createdEpochMs() < best.createdEpochMs())) {
                best = s;
            }
        }
        return best;
    }

    /**
     * Picks a trusted strategy for the same focus from a different exact pack whose side is
     * compatible; a same-family strategy replaces a non-family best, and otherwise a higher
     * generation replaces the current best.
     */
    private static GeneratedLoadingArtifacts.Strategy bestTransferPrior(GeneratedLoadingArtifacts.Scope scope) {
        if (identity == null) {
            return null;
        }
        GeneratedLoadingArtifacts.Strategy best = null;
        for (GeneratedLoadingArtifacts.Strategy s : STRATEGIES.values()) {
            if (s.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.TRUSTED
                && s.focus() == scope
                && !s.identity().equals(baseline.identity())
                && !identity.packExactId().equals(s.sourcePackExactId())
                && AdaptiveAuthoritySide.transferCompatible(s.authoritySide(), candidateSideFor(scope))
                && LoadingSafetyFirewall.validate(s).allowed()) {
                boolean family = identity.packFamilyId().equals(s.sourcePackFamilyId());
                if (best == null || (family && !identity.packFamilyId().equals(best.sourcePackFamilyId())) || s.generation() > best.generation()) {
                    best = s;
                }
            }
        }
        return best;
    }

    /**
     * The marker holds the schema, a timestamp, the strategy identity and, in the newer schema,
     * the side; only a matching EXPERIMENTAL strategy from this environment and side gets a
     * failure added.
     */
    private static void recoverIncompleteExperiment() {
        if (inflightFile == null || !Files.isRegularFile(inflightFile)) {
            return;
        }
        try {
            String[] a = Files.readString(inflightFile, StandardCharsets.UTF_8).trim().split("\\t", -1);
            boolean v2 = a.length >= 4 && INFLIGHT_SCHEMA.equals(a[0]);
            boolean v1 = a.length >= 3 && INFLIGHT_SCHEMA_V1.equals(a[0]);
            if (v2 || v1) {
            GeneratedLoadingArtifacts.Strategy s = STRATEGIES.get(a[2]);
            AdaptiveAuthoritySide.Side markerSide = v2
                ? AdaptiveAuthoritySide.parse(a[3], s == null ? AdaptiveAuthoritySide.runtime(identity) : s.authoritySide())
                : (s == null ? AdaptiveAuthoritySide.runtime(identity) : s.authoritySide());
            boolean exactEnvironment = s != null
                && identity != null
                && identity.installationId().equals(s.sourceInstallationId())
                && identity.packExactId().equals(s.sourcePackExactId());
            if (s != null && exactEnvironment && markerSide == s.authoritySide() && AdaptiveAuthoritySide.canBeLocalAuthority(s.authoritySide(), identity, s.focus()) && s.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.EXPERIMENTAL) {
                // The first incomplete launch leaves the strategy EXPERIMENTAL with one failure;
                // the second reaches MAX_FAILURES and quarantines it, invalidating its plans and
                // capabilities.
                int failures = s.failures() + 1;
                GeneratedLoadingArtifacts.Lifecycle next = failures >= MAX_FAILURES ? GeneratedLoadingArtifacts.Lifecycle.QUARANTINED : GeneratedLoadingArtifacts.Lifecycle.EXPERIMENTAL;
                STRATEGIES.put(s.identity(), s.withLifecycle(next, failures, ""));
                LoadingLifecycleJournal.event("RECOVERY", s.identity(), s.parentIdentity(), next.name(), s.authoritySide(), "incomplete-launch failures=" + failures);
                if (next == GeneratedLoadingArtifacts.Lifecycle.QUARANTINED) {
                    AdaptiveLoadingPlanRuntime.invalidateStrategy(s.identity(), "incomplete-launch");
                    AdaptivePhysicalCapabilitySynthesis.invalidateStrategy(s.identity(), "incomplete-launch");
                }
                if (diagnostics != null) {
                    diagnostics.event("ADAPTIVE_RECOVERY", "strategy=" + shortId(s.identity()) + " failures=" + failures + " next=" + next);
                }
            }
            }
        } catch (Throwable ignored) {
        }
        // The marker is removed in every case, including when it was unreadable or matched
        // nothing, so a bad marker is not processed again.
        clearInflight();
    }

    private static void writeInflight(GeneratedLoadingArtifacts.Strategy s) {
        try {
            if (inflightFile == null || s == null) {
                return;
            }
            // Overwrites any previous marker, so at most one experiment is marked at a time.
            Files.writeString(inflightFile, INFLIGHT_SCHEMA + '\t' + System.currentTimeMillis() + '\t' + s.identity() + '\t' + s.authoritySide() + '\n', StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Throwable ignored) {
        }
    }

    private static void clearInflight() {
        try {
            if (inflightFile != null) {
                Files.deleteIfExists(inflightFile);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Every scale is neutral 1.0 and the focus is SELF_OVERHEAD; the profile name is part of its
     * detail text, and the copy returned is TRUSTED with zero failures.
     */
    private static GeneratedLoadingArtifacts.Strategy baselineStrategy() {
        GeneratedLoadingArtifacts.Strategy b = GeneratedLoadingArtifacts.strategy(
                "renrelio:governed-baseline",
                "existing-static-foundation:" + baseProfile,
                GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD,
                0,
                "",
                "baseline-existing-renrelio-primitives",
                1.0,
                1.0,
                1.0,
                1.0,
                1.0,
                1.0,
                1.0,
                1.0,
                1.0,
                identity
        );
        return b.withLifecycle(GeneratedLoadingArtifacts.Lifecycle.TRUSTED, 0, "");
    }

    private static void importHistoricalBaselineEvidence() {
        if (identity == null || root == null) {
            return;
        }
        // History rows are imported as baseline evidence only if they match the exact pack and the
        // hardware and JVM id; rows already present under the same epoch are skipped.
        Path file = root.getParent().resolve("benchmark-history-v1.tsv");
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            // Only the last 16 lines are read, and index 0 is never read because it is taken as
            // the header.
            int from = Math.max(1, lines.size() - 16);
            for (int i = from; i < lines.size(); i++) {
                String[] a = lines.get(i).split("\\t", -1);
                if (a.length < 12) {
                    continue;
                }
                // A first column that is not a number throws out of the loop, and the outer catch
                // then ends the import for all remaining rows.
                long epoch = Long.parseLong(a[0]);
                if (!identity.packExactId().equals(a[1]) || !identity.hardwareJvmId().equals(a[2])) {
                    continue;
                }
                boolean exists = false;
                for (GeneratedLoadingArtifacts.Evidence e : EVIDENCE) {
                    if (e.epochMs() == epoch && e.strategyIdentity().equals(baseline.identity()) && identity.packExactId().equals(e.packExactId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // The column count tells the layout: 15 or more has self overhead, 14 adds
                    // startup resource, 13 adds server join, and 12 has neither. With 13 columns
                    // world is column 8, server join 9, reload 10, transition 11 and exit 12.
                    boolean benchmarkV4 = a.length >= 15;
                    boolean benchmarkV3 = !benchmarkV4 && a.length >= 14;
                    boolean benchmarkV2 = !benchmarkV4 && !benchmarkV3 && a.length >= 13;
                    boolean hasStartupResource = benchmarkV4 || benchmarkV3;
                    double startupResource = hasStartupResource ? parseDouble(a[8], -1.0) : -1.0;
                    int worldIndex = hasStartupResource ? 9 : 8;
                    double serverJoin = benchmarkV4 || benchmarkV3 || benchmarkV2 ? parseDouble(a[worldIndex + 1], -1.0) : -1.0;
                    int reloadIndex = worldIndex + (benchmarkV4 || benchmarkV3 || benchmarkV2 ? 2 : 1);
                    double selfOverhead = benchmarkV4 ? parseDouble(a[14], -1.0) : -1.0;
                    EVIDENCE.add(new GeneratedLoadingArtifacts.Evidence(
                            epoch,
                            baseline.identity(),
                            baseline.authoritySide(),
                            legacyPackedProofs(a),
                            identity.installationId(),
                            identity.packExactId(),
                            identity.packFamilyId(),
                            identity.environmentIdentity(),
                            parseDouble(a[4], -1.0),
                            parseDouble(a[5], -1.0),
                            parseLong(a[6], 0L),
                            parseLong(a[7], 0L),
                            startupResource,
                            parseDouble(a[worldIndex], -1.0),
                            serverJoin,
                            parseDouble(a[reloadIndex], -1.0),
                            parseDouble(a[reloadIndex + 1], -1.0),
                            parseDouble(a[reloadIndex + 2], -1.0),
                            true,
                            selfOverhead
                    ));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Updates only the mini optimizers attached to the strategy that ran, using a copy of the
     * entries so MINIS can be written during the loop.
     */
    private static void updateMiniOptimizer(GeneratedLoadingArtifacts.Strategy strategy, SessionBenchmarkSummary.Metrics metrics) {
        if (strategy == null || metrics == null) {
            return;
        }
        for (Map.Entry<String, GeneratedLoadingArtifacts.MiniOptimizer> e : new ArrayList<>(MINIS.entrySet())) {
            GeneratedLoadingArtifacts.MiniOptimizer m = e.getValue();
            if (!m.currentStrategyIdentity().equals(strategy.identity())) {
                continue;
            }
            double observed = AdaptiveScopeObjective.observedMetric(strategy, m.scope(), metrics);
            // Scopes with no positive finite measurement this session leave the mini's count and
            // average unchanged.
            if (!Double.isFinite(observed) || observed <= 0.0) {
                continue;
            }
            long n = m.observations() + 1L;
            // The first observation seeds the average; later ones weigh 25%, so an average of 1000
            // with a new 1400 becomes 1100.
            double ewma = m.ewmaMs() < 0.0 ? observed : m.ewmaMs() * 0.75 + observed * 0.25;
            MINIS.put(e.getKey(), new GeneratedLoadingArtifacts.MiniOptimizer(m.identity(), m.scope(), m.authoritySide(), m.toolIdentity(), m.currentStrategyIdentity(), m.reason(), n, ewma, m.sourcePackExactId(), m.sourcePackFamilyId(), m.createdEpochMs()));
        }
    }
    /**
     * Budgets come from AdaptiveWorkingSetBudget for the current identity and replace the
     * defaults.
     */
    private static void computeBudgets() {
        AdaptiveWorkingSetBudget.Budget b = AdaptiveWorkingSetBudget.current(identity);
        strategyBudget = b.strategies();
        toolBudget = b.tools();
        miniBudget = b.minis();
    }

    /**
     * Nonlocal strategies are moved to cold storage first so they do not count against the hot
     * strategy budget computed below.
     */
    private static void compactWorkingSet(boolean sessionFinish) {
        evictNonlocalColdStrategies();
        AdaptiveSemanticEvolution.requestReconcile(STRATEGIES, TOOLS, MINIS, active == null ? "" : active.identity());
        // Only at session finish on a dedicated server, and only while reconciliation is pending,
        // one slice of semantic reconciliation runs, bounded by the research budget's minimum and
        // ceiling.
        if (sessionFinish
            && AdaptiveAuthoritySide.runtime(identity) == AdaptiveAuthoritySide.Side.DEDICATED_SERVER
            && AdaptiveSemanticEvolution.pending()) {
            AdaptiveWorkingSetBudget.ResearchBudget research = AdaptiveWorkingSetBudget.research(identity);
            long slice = Math.max(
                research.minSliceNanos(),
                Math.min(research.probeSliceCeilingNanos(), research.stageAdmissionNanos())
            );
            AdaptiveSelfLagGovernor.runSlice(
                AdaptiveSelfLagGovernor.Work.SEMANTIC_RECONCILE,
                System.nanoTime() + Math.max(1L, slice),
                AdaptiveSemanticEvolution::runSlice
            );
        }
        // When over budget, the oldest local SUPERSEDED or QUARANTINED strategies are archived and
        // removed; for example 27 hot against a budget of 24 removes up to three, fewer if not
        // enough qualify.
        if (hotStrategyCountForBudget() > strategyBudget) {
            ArrayList<GeneratedLoadingArtifacts.Strategy> removable = new ArrayList<>();
            for (GeneratedLoadingArtifacts.Strategy s : STRATEGIES.values()) {
                if (localCurrent(s)
                    && !s.identity().equals(baseline == null ? "" : baseline.identity())
                    && (s.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.SUPERSEDED || s.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.QUARANTINED)) {
                    removable.add(s);
                }
            }
            removable.sort(Comparator.comparingLong(GeneratedLoadingArtifacts.Strategy::createdEpochMs));
            int need = hotStrategyCountForBudget() - strategyBudget;
            for (int i = 0; i < removable.size() && need > 0; i++, need--) {
                GeneratedLoadingArtifacts.Strategy s = removable.get(i);
                archive(s);
                STRATEGIES.remove(s.identity());
            }
        }
        // Tools and minis are trimmed after strategies so their ranking sees the lifecycles left
        // in STRATEGIES.
        trimTools(toolBudget);
        trimMinis(miniBudget);
        AdaptiveLoadingPlanRuntime.compact(STRATEGIES);
    }

    /**
     * Keeps the first max tools after sorting: tools of the active strategy first, then by the
     * lifecycle rank of their source strategy, then newest first; the rest are removed without
     * being archived.
     */
    private static void trimTools(int max) {
        if (TOOLS.size() <= max) {
            return;
        }
        String activeId = active == null ? "" : active.identity();
        ArrayList<GeneratedLoadingArtifacts.Tool> rows = new ArrayList<>(TOOLS.values());
        rows.sort((a, b) -> {
            boolean aa = a.sourceStrategyIdentity().equals(activeId);
            boolean bb = b.sourceStrategyIdentity().equals(activeId);
            if (aa != bb) {
                return aa ? -1 : 1;
            }
            GeneratedLoadingArtifacts.Strategy as = STRATEGIES.get(a.sourceStrategyIdentity());
            GeneratedLoadingArtifacts.Strategy bs = STRATEGIES.get(b.sourceStrategyIdentity());
            int ar = artifactRank(as);
            int br = artifactRank(bs);
            if (ar != br) {
                return Integer.compare(br, ar);
            }
            return Long.compare(b.createdEpochMs(), a.createdEpochMs());
        });
        for (int i = max; i < rows.size(); i++) {
            TOOLS.remove(rows.get(i).identity());
        }
    }

    /**
     * Same order as trimTools, with more observations breaking ties before age, so well-observed
     * minis survive longer.
     */
    private static void trimMinis(int max) {
        if (MINIS.size() <= max) {
            return;
        }
        String activeId = active == null ? "" : active.identity();
        ArrayList<GeneratedLoadingArtifacts.MiniOptimizer> rows = new ArrayList<>(MINIS.values());
        rows.sort((a, b) -> {
            boolean aa = a.currentStrategyIdentity().equals(activeId);
            boolean bb = b.currentStrategyIdentity().equals(activeId);
            if (aa != bb) {
                return aa ? -1 : 1;
            }
            int ar = artifactRank(STRATEGIES.get(a.currentStrategyIdentity()));
            int br = artifactRank(STRATEGIES.get(b.currentStrategyIdentity()));
            if (ar != br) {
                return Integer.compare(br, ar);
            }
            if (a.observations() != b.observations()) {
                return Long.compare(b.observations(), a.observations());
            }
            return Long.compare(b.createdEpochMs(), a.createdEpochMs());
        });
        for (int i = max; i < rows.size(); i++) {
            MINIS.remove(rows.get(i).identity());
        }
    }

    /**
     * A strategy missing from the map ranks 0, below SUPERSEDED, so artifacts of removed
     * strategies are trimmed first.
     */
    private static int artifactRank(GeneratedLoadingArtifacts.Strategy s) {
        if (s == null) return 0;
        return switch (s.lifecycle()) {
            case TRUSTED -> 5;
            case EXPERIMENTAL -> 4;
            case AVAILABLE -> 3;
            case QUARANTINED -> 2;
            case SUPERSEDED -> 1;
        };
    }

    /**
     * Appends one row to the cold file; a write failure is ignored, and the caller removes the
     * strategy from memory anyway.
     */
    private static void archive(GeneratedLoadingArtifacts.Strategy s) {
        try {
            if (coldFile == null) {
                return;
            }
            Files.createDirectories(coldFile.getParent());
            Files.writeString(coldFile, encodeStrategy(s) + '\n', StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Strategies from another installation or pack leave the hot map unless they are the baseline
     * or trusted transfer priors; their tools and minis go with them.
     */
    private static void evictNonlocalColdStrategies() {
        if (identity == null || nonlocalColdFile == null) {
            return;
        }
        Set<String> removed = new HashSet<>();
        int archived = 0;
        for (GeneratedLoadingArtifacts.Strategy s : new ArrayList<>(STRATEGIES.values())) {
            if (s == null
                || s.identity().equals(baseline == null ? "" : baseline.identity())
                || localCurrent(s)) {
                continue;
            }
            boolean transferPrior = s.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.TRUSTED
                && !"renrelio:governed-baseline".equals(s.family());
            if (transferPrior) {
                continue;
            }
            // A strategy is removed only when its cold row is known to be on disk, so a failed
            // write keeps it hot.
            if (archiveNonlocal(s)) {
                STRATEGIES.remove(s.identity());
                removed.add(s.identity());
                archived++;
            }
        }
        if (!removed.isEmpty()) {
            TOOLS.entrySet().removeIf(e -> removed.contains(e.getValue().sourceStrategyIdentity()));
            MINIS.entrySet().removeIf(e -> removed.contains(e.getValue().currentStrategyIdentity()));
        }
        if (archived > 0 && diagnostics != null) {
            diagnostics.event("ADAPTIVE_NONLOCAL_COLD",
                "archived=" + archived
                    + " hotStrategies=" + hotStrategyCountForBudget() + "/" + strategyBudget
                    + " exact=" + shortId(identity.packExactId()));
        }
    }

    /**
     * Deduplicates by the exact encoded row, so a strategy archived again with any changed field
     * produces a new line.
     */
    private static boolean archiveNonlocal(GeneratedLoadingArtifacts.Strategy s) {
        if (s == null || nonlocalColdFile == null) {
            return false;
        }
        String row = encodeStrategy(s);
        if (NONLOCAL_COLD_ROWS.contains(row)) {
            NONLOCAL_COLD_LATEST.put(s.identity(), s);
            return true;
        }
        try {
            Files.createDirectories(nonlocalColdFile.getParent());
            Files.writeString(nonlocalColdFile, row + '\n', StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            NONLOCAL_COLD_ROWS.add(row);
            NONLOCAL_COLD_LATEST.put(s.identity(), s);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any read error clears both sets, leaving no cold entries rather than a partial set.
     */
    private static void readNonlocalCold() {
        NONLOCAL_COLD_ROWS.clear();
        NONLOCAL_COLD_LATEST.clear();
        if (nonlocalColdFile == null || !Files.isRegularFile(nonlocalColdFile)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(nonlocalColdFile, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                NONLOCAL_COLD_ROWS.add(line);
                GeneratedLoadingArtifacts.Strategy s = decodeStrategy(line.split("\t", -1));
                if (s != null && LoadingSafetyFirewall.validate(s).allowed()) {
                    NONLOCAL_COLD_LATEST.put(s.identity(), s);
                }
            }
        } catch (Throwable ignored) {
            NONLOCAL_COLD_ROWS.clear();
            NONLOCAL_COLD_LATEST.clear();
        }
    }

    /**
     * Restores cold strategies that belong to the current installation and pack; putIfAbsent keeps
     * a hot copy already loaded.
     */
    private static void rehydrateCurrentEnvironmentFromCold() {
        if (identity == null || NONLOCAL_COLD_LATEST.isEmpty()) {
            return;
        }
        int restored = 0;
        for (GeneratedLoadingArtifacts.Strategy s : NONLOCAL_COLD_LATEST.values()) {
            if (localCurrent(s) && LoadingSafetyFirewall.validate(s).allowed()
                && STRATEGIES.putIfAbsent(s.identity(), s) == null) {
                restored++;
            }
        }
        if (restored > 0 && diagnostics != null) {
            diagnostics.event("ADAPTIVE_NONLOCAL_REHYDRATE",
                "restored=" + restored + " exact=" + shortId(identity.packExactId()));
        }
    }

    /**
     * True only when both the installation and the exact pack match the current identity; a null
     * identity or strategy gives false.
     */
    private static boolean localCurrent(GeneratedLoadingArtifacts.Strategy s) {
        return identity != null
            && s != null
            && identity.installationId().equals(s.sourceInstallationId())
            && identity.packExactId().equals(s.sourcePackExactId());
    }

    /**
     * Counts what the budget governs: the baseline, every local strategy, and foreign trusted
     * strategies outside the baseline family; other foreign entries are not counted.
     */
    private static int hotStrategyCountForBudget() {
        int count = 0;
        String baselineId = baseline == null ? "" : baseline.identity();
        for (GeneratedLoadingArtifacts.Strategy s : STRATEGIES.values()) {
            if (s == null) {
                continue;
            }
            if (s.identity().equals(baselineId) || localCurrent(s)) {
                count++;
            } else if (s.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.TRUSTED
                && !"renrelio:governed-baseline".equals(s.family())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The three budget capabilities are excluded because their own accessors handle them; among
     * the remaining tools for this scope and side the newest wins, and equal timestamps keep the
     * first in map order.
     */
    private static double governedToolScale(GeneratedLoadingArtifacts.Scope scope, double fallback) {
        GeneratedLoadingArtifacts.Strategy s = active == null ? baseline : active;
        if (s == null) {
            return 1.0;
        }
        double selected = fallback;
        long newest = -1L;
        for (GeneratedLoadingArtifacts.Tool t : TOOLS.values()) {
            if (!t.sourceStrategyIdentity().equals(s.identity())
                || t.scope() != scope
                || t.authoritySide() != s.authoritySide()
                || t.capability() == LoadingSafetyFirewall.Capability.OWN_IO_BUDGET
                || t.capability() == LoadingSafetyFirewall.Capability.OWN_DERIVED_CACHE_BUDGET
                || t.capability() == LoadingSafetyFirewall.Capability.OWN_PARALLELISM_BIAS
                || !LoadingSafetyFirewall.validate(t).allowed()) {
                continue;
            }
            if (t.createdEpochMs() > newest) {
                newest = t.createdEpochMs();
                selected = t.scale();
            }
        }
        // The plan runtime and then the capability synthesis may replace the tool's value, each
        // receiving the previous result as its fallback.
        double planned = AdaptiveLoadingPlanRuntime.scaleForScope(s.identity(), scope, selected);
        return AdaptivePhysicalCapabilitySynthesis.scaleForScope(s.identity(), scope, planned);
    }

    /**
     * Same newest-tool rule as governedToolScale, filtered by capability instead of scope.
     */
    private static double governedCapabilityScale(LoadingSafetyFirewall.Capability capability, double fallback) {
        GeneratedLoadingArtifacts.Strategy s = active == null ? baseline : active;
        if (s == null) {
            return 1.0;
        }
        double selected = fallback;
        long newest = -1L;
        for (GeneratedLoadingArtifacts.Tool t : TOOLS.values()) {
            if (!t.sourceStrategyIdentity().equals(s.identity())
                || t.capability() != capability
                || t.authoritySide() != s.authoritySide()
                || !LoadingSafetyFirewall.validate(t).allowed()) {
                continue;
            }
            if (t.createdEpochMs() > newest) {
                newest = t.createdEpochMs();
                selected = t.scale();
            }
        }
        double planned = AdaptiveLoadingPlanRuntime.scaleForCapability(s.identity(), capability, selected);
        return AdaptivePhysicalCapabilitySynthesis.scaleForCapability(s.identity(), capability, planned);
    }

    /**
     * Uses the mini with the most observations and a positive average for this scope and the
     * active side, and needs at least three observations before giving any nudge.
     */
    private static double miniGuidance(GeneratedLoadingArtifacts.Scope scope) {
        double ewma = -1.0;
        long observations = 0;
        for (GeneratedLoadingArtifacts.MiniOptimizer m : MINIS.values()) {
            if (m.scope() != scope || (active != null && m.authoritySide() != active.authoritySide())) {
                continue;
            }
            if (m.observations() > observations && m.ewmaMs() > 0.0) {
                observations = m.observations();
                ewma = m.ewmaMs();
            }
        }
        if (observations < 3 || ewma <= 0.0) {
            return 1.0;
        }
        // The size of the average is not used beyond being positive: the opportunity scope is
        // pushed up 2.5% and other scopes down 1.5%.
        return scope == opportunity ? 1.025 : 0.985;
    }

    /**
     * Highest generation wins, and ties go to the newest strategy, the opposite tie rule to
     * findExact.
     */
    private static GeneratedLoadingArtifacts.Strategy deepestRecentQuarantined(GeneratedLoadingArtifacts.Scope focus) {
        if (identity == null) {
            return null;
        }
        GeneratedLoadingArtifacts.Strategy best = null;
        for (GeneratedLoadingArtifacts.Strategy s : STRATEGIES.values()) {
            if (s.focus() == focus
                    && s.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.QUARANTINED
                    && identity.packExactId().equals(s.sourcePackExactId())
                    && identity.installationId().equals(s.sourceInstallationId())
                    && AdaptiveAuthoritySide.canBeLocalAuthority(s.authoritySide(), identity, s.focus())
                    && (best == null || s.generation() > best.generation() || (s.generation() == best.generation() && s.createdEpochMs() > best.createdEpochMs()))) {
                best = s;
            }
        }
        return best;
    }

    /**
     * Two siblings shrink every field's distance from 1.0 by factors 0.72 and 0.88; for example
     * 1.16 becomes 1.1152 and 1.1408. They share the primary's generation and parent.
     */
    private static void synthesizeSiblingVariants(GeneratedLoadingArtifacts.Strategy primary, String reason) {
        if (primary == null) {
            return;
        }
        double[] strength = {0.72, 0.88};
        String[] names = {"conservative-variant", "balanced-variant"};
        for (int i = 0; i < strength.length; i++) {
            double k = strength[i];
            GeneratedLoadingArtifacts.Strategy v = GeneratedLoadingArtifacts.strategy(
                    primary.family(),
                    names[i],
                    primary.focus(),
                    primary.authoritySide(),
                    primary.generation(),
                    primary.parentIdentity(),
                    reason + ":" + names[i],
                    1.0 + (primary.discoveryScale() - 1.0) * k,
                    1.0 + (primary.resourceScale() - 1.0) * k,
                    1.0 + (primary.worldScale() - 1.0) * k,
                    1.0 + (primary.serverScale() - 1.0) * k,
                    1.0 + (primary.dimensionScale() - 1.0) * k,
                    1.0 + (primary.exitScale() - 1.0) * k,
                    1.0 + (primary.ioScale() - 1.0) * k,
                    1.0 + (primary.cacheScale() - 1.0) * k,
                    1.0 + (primary.parallelismScale() - 1.0) * k,
                    identity
            );
            if (LoadingSafetyFirewall.validate(v).allowed()) {
                // A sibling whose fingerprint matches a strategy from this installation and pack
                // is not stored.
                boolean duplicate = false;
                for (GeneratedLoadingArtifacts.Strategy x : STRATEGIES.values()) {
                    if (x.semanticFingerprint().equals(v.semanticFingerprint())
                        && identity != null
                        && identity.packExactId().equals(x.sourcePackExactId())
                        && identity.installationId().equals(x.sourceInstallationId())) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    STRATEGIES.put(v.identity(), v);
                    LoadingProvenanceLedger.record(v.identity(), "strategy", v.parentIdentity(), primary.identity(), v.authoritySide(), "sibling-variant");
                    LoadingLifecycleJournal.event("SYNTHESIZED", v.identity(), v.parentIdentity(), "AVAILABLE", v.authoritySide(), "sibling-variant");
                }
            }
        }
    }

    private static void seedProactiveCoverageCandidates() {
        // Skipped in safe mode, without a data directory, or when the hot count is within two of
        // the budget; for example a budget of 24 stops seeding at 22.
        if (safeMode || identity == null || root == null || hotStrategyCountForBudget() >= Math.max(1, strategyBudget - 2)) {
            return;
        }
        // Looks at up to two scopes from the coverage tracker and seeds at most one candidate per
        // call, for the first scope with no live local strategy.
        for (GeneratedLoadingArtifacts.Scope scope : AdaptiveLoadingCoverage.nextScopes(opportunity, 2)) {
            if (hasLocalLiveStrategyForScope(scope)) {
                continue;
            }
            GeneratedLoadingArtifacts.Strategy parent = findTrustedExact();
            if (parent == null) {
                parent = baseline;
            }
            int generation = parent == null || parent.identity().equals(baseline.identity()) ? 0 : parent.generation() + 1;
            double d = 1.0;
            double r = 1.0;
            double w = 1.0;
            double srv = 1.0;
            double dim = 1.0;
            double ex = 1.0;
            double io = 1.03;
            double cache = 1.0;
            double par = 1.0;
            // Presets move one field by 8% with io slightly raised, while exit and self overhead
            // move the other way.
            switch (scope) {
                case DISCOVERY -> d = 1.08;
                case RESOURCES -> r = 1.08;
                case WORLD_ENTRY -> w = 1.08;
                case SERVER_JOIN -> srv = 1.08;
                case DIMENSION -> { dim = 1.08; w = 1.03; }
                case WORLD_EXIT -> { ex = 0.92; io = 0.96; }
                case SELF_OVERHEAD -> { cache = 0.90; io = 0.96; }
            }
            // The regime scales the preset's distance from 1.0; for example 1.08 with a regime of
            // 1.5 becomes 1.12.
            double regime = AdaptiveLoadingRegime.scopeBudgetScale(scope);
            switch (scope) {
                case DISCOVERY -> d = clamp(1.0 + (d - 1.0) * regime, 0.65, 1.35);
                case RESOURCES -> r = clamp(1.0 + (r - 1.0) * regime, 0.65, 1.35);
                case WORLD_ENTRY -> w = clamp(1.0 + (w - 1.0) * regime, 0.65, 1.35);
                case SERVER_JOIN -> srv = clamp(1.0 + (srv - 1.0) * regime, 0.65, 1.35);
                case DIMENSION -> dim = clamp(1.0 + (dim - 1.0) * regime, 0.65, 1.35);
                case WORLD_EXIT -> ex = clamp(1.0 + (ex - 1.0) * regime, 0.65, 1.25);
                case SELF_OVERHEAD -> cache = clamp(1.0 + (cache - 1.0) * regime, 0.65, 1.30);
            }
            String reason = "proactive-coverage:scope=" + scope + ":coverage=" + AdaptiveLoadingCoverage.summary();
            GeneratedLoadingArtifacts.Strategy candidate = GeneratedLoadingArtifacts.strategy(
                "renrelio:adaptive-loading",
                "proactive-coverage",
                scope,
                generation,
                parent == null ? "" : parent.identity(),
                reason,
                d,
                r,
                w,
                srv,
                dim,
                ex,
                io,
                cache,
                par,
                identity
            );
            if (!LoadingSafetyFirewall.validate(candidate).allowed()) {
                continue;
            }
            STRATEGIES.put(candidate.identity(), candidate);
            LoadingProvenanceLedger.record(candidate.identity(), "strategy", candidate.parentIdentity(), "", candidate.authoritySide(), "proactive-coverage-no-authority");
            LoadingLifecycleJournal.event("SYNTHESIZED", candidate.identity(), candidate.parentIdentity(), "AVAILABLE", candidate.authoritySide(), "proactive-coverage");
            if (diagnostics != null) {
                diagnostics.event("ADAPTIVE_PROACTIVE_CANDIDATE", "strategy=" + shortId(candidate.identity()) + " scope=" + scope + " executable=false");
            }
            // The break limits seeding to one new candidate per configure.
            break;
        }
    }

    /**
     * A strategy counts as live when it is local, for this focus, not QUARANTINED or SUPERSEDED,
     * and passes the firewall.
     */
    private static boolean hasLocalLiveStrategyForScope(GeneratedLoadingArtifacts.Scope scope) {
        if (identity == null) {
            return false;
        }
        for (GeneratedLoadingArtifacts.Strategy s : STRATEGIES.values()) {
            if (s.focus() != scope
                    || !identity.packExactId().equals(s.sourcePackExactId())
                    || !identity.installationId().equals(s.sourceInstallationId())) {
                continue;
            }
            if (s.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.QUARANTINED
                    || s.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.SUPERSEDED
                    || !LoadingSafetyFirewall.validate(s).allowed()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * The budget is the smaller of the storage and working-set limits; nothing happens while the
     * list fits.
     */
    private static void compactEvidenceWorkingSet() {
        int budget = Math.min(
            AdaptiveKnowledgeStorage.hotEvidenceBudget(identity),
            AdaptiveWorkingSetBudget.current(identity).evidenceHot()
        );
        if (EVIDENCE.size() <= budget) {
            return;
        }
        HashMap<String, Integer> keepCounts = new HashMap<>();
        ArrayList<GeneratedLoadingArtifacts.Evidence> keep = new ArrayList<>();
        ArrayList<GeneratedLoadingArtifacts.Evidence> archive = new ArrayList<>();
        // Walks newest first and keeps at least eight rows for baseline, experimental and trusted
        // strategies and two for others, then fills up to the budget; only rows beyond both limits
        // are archived, so the kept list can exceed the budget.
        for (int i = EVIDENCE.size() - 1; i >= 0; i--) {
            GeneratedLoadingArtifacts.Evidence e = EVIDENCE.get(i);
            GeneratedLoadingArtifacts.Strategy s = STRATEGIES.get(e.strategyIdentity());
            int min = e.strategyIdentity().equals(baseline == null ? "" : baseline.identity())
                || (s != null && (
                    s.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.EXPERIMENTAL
                        || s.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.TRUSTED)) ? 8 : 2;
            int c = keepCounts.getOrDefault(e.strategyIdentity(), 0);
            if (c >= min && keep.size() >= budget) {
                archive.add(e);
            } else {
                keep.add(e);
                keepCounts.put(e.strategyIdentity(), c + 1);
            }
        }
        if (archive.isEmpty()) {
            return;
        }
        archive.sort(Comparator.comparingLong(GeneratedLoadingArtifacts.Evidence::epochMs));
        // The list is replaced only when the archive work ran and reported success; otherwise all
        // rows stay hot for a later attempt.
        boolean archived = AdaptiveSelfLagGovernor.run(
            AdaptiveSelfLagGovernor.Work.COLD_ARCHIVE,
            () -> AdaptiveKnowledgeStorage.archiveEvidence(
                archive.stream().map(AdaptiveLoadingIntelligence::encodeEvidence).toList()
            )
        );
        if (!archived) {
            return;
        }
        keep.sort(Comparator.comparingLong(GeneratedLoadingArtifacts.Evidence::epochMs));
        EVIDENCE.clear();
        EVIDENCE.addAll(keep);
    }

    /**
     * Emits one event summarizing the active strategy, working-set sizes, budgets and collaborator
     * snapshots; nothing is emitted without diagnostics or an active strategy.
     */
    private static void emitDiagnostics(String status) {
        if (diagnostics == null || active == null) {
            return;
        }
        diagnostics.event(
            "ADAPTIVE_LOADING_INTELLIGENCE",
            "status=" + status
                + " active=" + shortId(active.identity())
                + " lifecycle=" + active.lifecycle()
                + " focus=" + active.focus()
                + " side=" + active.authoritySide()
                + " opportunity=" + opportunity
                + " strategies=" + STRATEGIES.size()
                + " tools=" + TOOLS.size()
                + " miniOptimizers=" + MINIS.size()
                + " plans=" + AdaptiveLoadingPlanRuntime.planCount() + "/" + AdaptiveLoadingPlanRuntime.planBudget()
                + " activePlan=" + shortId(AdaptiveLoadingPlanRuntime.activePlanId())
                + " planLookups=" + AdaptiveLoadingPlanRuntime.executionLookups()
                + " planBlocks=" + AdaptiveLoadingPlanRuntime.firewallBlocks()
                + " planTransferPriors=" + AdaptiveLoadingPlanRuntime.transferPriors()
                + " evidence=" + EVIDENCE.size()
                + " budgets=" + strategyBudget + "/" + toolBudget + "/" + miniBudget
                + " surfaces=" + AdaptiveWorkingSetBudget.current(identity).discoverySurfaces()
                + " evidenceHot=" + AdaptiveWorkingSetBudget.current(identity).evidenceHot()
                + " retention={" + AdaptiveWorkingSetBudget.retentionSummary() + "}"
                + " historyRetention={" + AdaptiveWorkingSetBudget.historyRetentionSummary() + "}"
                + " operational={" + AdaptiveWorkingSetBudget.operationalSummary() + "}"
                + " research={" + AdaptiveWorkingSetBudget.researchSummary() + "}"
                + " storage={" + AdaptiveWorkingSetBudget.storageSummary() + "}"
                + " storeMaintenance={" + AdaptiveStoreMaintenance.snapshot() + "}"
                + " coverage={" + AdaptiveLoadingCoverage.openUniverseSummary() + "}"
                + " regime=" + AdaptiveLoadingRegime.current()
                + " journalValid=" + LoadingLifecycleJournal.valid()
                + " journalSeq=" + LoadingLifecycleJournal.sequence()
                + " receiptValid=" + AdaptiveExecutionReceipt.valid()
                + " receiptSeq=" + AdaptiveExecutionReceipt.sequence()
                + " transform={" + TransformReuseEligibility.snapshot() + "}"
                + " closure=" + AdaptiveRuntimeClosure.latest().status()
                + " capabilities={" + AdaptivePhysicalCapabilitySynthesis.snapshot() + "}"
                + " toolResearch={" + AdaptiveSafeToolSynthesis.snapshot() + "}"
                + " toolRuntime={" + AdaptiveResearchToolRuntime.snapshot() + "}"
                + " primitiveResearch={" + AdaptiveSafePrimitiveSynthesis.snapshot() + "}"
                + " primitiveQualification={" + AdaptivePrimitiveQualification.snapshot() + "}"
                + " primitiveProof={" + AdaptivePrimitiveProofRuntime.snapshot() + "}"
                + " primitiveExperiment={" + AdaptivePrimitiveExperimentRuntime.snapshot() + "}"
                + " primitiveGovernance={" + AdaptivePrimitiveGovernanceBridge.snapshot() + "}"
                + " responsiveness={" + ClientResponsivenessTelemetry.summary() + "}"
                + " peer={" + AdaptivePeerCoordination.snapshot() + "}"
                + " selfLagUs=" + AdaptiveSelfLagGovernor.spentNanos() / 1_000L + "/" + AdaptiveSelfLagGovernor.budgetNanos() / 1_000L
                + " selfOverheadUs=" + AdaptiveSelfLagGovernor.measuredOverheadNanos() / 1_000L
                + " externalOwnedUs=" + AdaptiveSelfLagGovernor.externalOwnedMaintenanceNanos() / 1_000L
                + " contextualOwnedUs=" + AdaptiveSelfLagGovernor.contextualOwnedWorkNanos() / 1_000L
                + " surgical={" + AdaptiveSurgicalOpportunityRegistry.summary() + "}"
                + " probeRuntime={" + AdaptiveSurgicalProbeRuntime.summary() + "}"
                + " firewall=renrelio-safety-firewall-v5-surgical-proposal-boundary"
                + " reason=" + clean(opportunityReason)
        );
    }


    /**
     * Sets a proof bit for the runtime side for each scope whose legacy column holds a positive
     * value, using the same layout detection as the history import.
     */
    private static long legacyPackedProofs(String[] a) {
        AdaptiveAuthoritySide.Side runtime = AdaptiveAuthoritySide.runtime(identity);
        int bit = AdaptiveAuthoritySide.bit(runtime);
        long packed = 0L;
        try {
            if (a.length > 4 && parseDouble(a[4], -1.0) > 0.0) {
                packed |= AdaptiveAuthoritySide.packProof(GeneratedLoadingArtifacts.Scope.DISCOVERY, bit);
            }
            boolean benchmarkV4 = a.length >= 15;
            boolean benchmarkV3 = !benchmarkV4 && a.length >= 14;
            boolean benchmarkV2 = !benchmarkV4 && !benchmarkV3 && a.length >= 13;
            boolean hasStartupResource = benchmarkV4 || benchmarkV3;
            int worldIndex = hasStartupResource ? 9 : 8;
            int serverJoinIndex = benchmarkV4 || benchmarkV3 || benchmarkV2 ? worldIndex + 1 : -1;
            int reloadIndex = hasStartupResource ? 11 : benchmarkV2 ? 10 : 9;
            int dimensionIndex = hasStartupResource ? 12 : benchmarkV2 ? 11 : 10;
            int exitIndex = hasStartupResource ? 13 : benchmarkV2 ? 12 : 11;
            // RESOURCES is set by either the startup resource column or the reload column.
            if (hasStartupResource && parseDouble(a[8], -1.0) > 0.0) {
                packed |= AdaptiveAuthoritySide.packProof(GeneratedLoadingArtifacts.Scope.RESOURCES, bit);
            }
            if (a.length > worldIndex && parseDouble(a[worldIndex], -1.0) > 0.0) {
                packed |= AdaptiveAuthoritySide.packProof(GeneratedLoadingArtifacts.Scope.WORLD_ENTRY, bit);
            }
            if (serverJoinIndex >= 0
                && a.length > serverJoinIndex
                && parseDouble(a[serverJoinIndex], -1.0) > 0.0) {
                packed |= AdaptiveAuthoritySide.packProof(GeneratedLoadingArtifacts.Scope.SERVER_JOIN, bit);
            }
            if (a.length > reloadIndex && parseDouble(a[reloadIndex], -1.0) > 0.0) {
                packed |= AdaptiveAuthoritySide.packProof(GeneratedLoadingArtifacts.Scope.RESOURCES, bit);
            }
            if (a.length > dimensionIndex && parseDouble(a[dimensionIndex], -1.0) > 0.0) {
                packed |= AdaptiveAuthoritySide.packProof(GeneratedLoadingArtifacts.Scope.DIMENSION, bit);
            }
            if (a.length > exitIndex && parseDouble(a[exitIndex], -1.0) > 0.0) {
                packed |= AdaptiveAuthoritySide.packProof(GeneratedLoadingArtifacts.Scope.WORLD_EXIT, bit);
            }
            if (benchmarkV4 && a.length > 14 && parseDouble(a[14], -1.0) > 0.0) {
                packed |= AdaptiveAuthoritySide.packProof(GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD, bit);
            }
        } catch (Throwable ignored) {
        }
        return packed;
    }
    /**
     * A null scope falls back to the strategy's focus; both local authority and execution on this
     * side must hold.
     */
    private static boolean sideExecutable(GeneratedLoadingArtifacts.Strategy s, GeneratedLoadingArtifacts.Scope scope) {
        if (s == null) {
            return false;
        }
        return AdaptiveAuthoritySide.canBeLocalAuthority(s.authoritySide(), identity, s.focus())
                && AdaptiveAuthoritySide.canExecute(s.authoritySide(), AdaptiveAuthoritySide.runtime(identity), scope == null ? s.focus() : scope);
    }

    /**
     * Checks run in order, so "world-exit" maps to WORLD_ENTRY because world is tested before
     * exit; null or unmatched text gives DISCOVERY.
     */
    private static GeneratedLoadingArtifacts.Scope scopeFromText(String value) {
        String low = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (low.contains("server")) return GeneratedLoadingArtifacts.Scope.SERVER_JOIN;
        if (low.contains("dimension")) return GeneratedLoadingArtifacts.Scope.DIMENSION;
        if (low.contains("world")) return GeneratedLoadingArtifacts.Scope.WORLD_ENTRY;
        if (low.contains("asset") || low.contains("resource") || low.contains("shader")) return GeneratedLoadingArtifacts.Scope.RESOURCES;
        if (low.contains("exit")) return GeneratedLoadingArtifacts.Scope.WORLD_EXIT;
        if (low.contains("cache") || low.contains("self")) return GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD;
        return GeneratedLoadingArtifacts.Scope.DISCOVERY;
    }

    /**
     * Strategies are read before evidence because v1 evidence rows take their side from the
     * matching strategy.
     */
    private static void readAll() {
        readStrategies();
        readTools();
        readMinis();
        readEvidence();
    }

    /**
     * Each file is rewritten in full from its map, then the surgical registry and the primitive
     * runtimes flush their own state.
     */
    private static void writeAll() {
        writeStrategies();
        writeTools();
        writeMinis();
        writeEvidence();
        AdaptiveSurgicalOpportunityRegistry.flush();
        AdaptivePrimitiveQualification.flush();
        AdaptivePrimitiveExperimentRuntime.flush();
        AdaptivePrimitiveGovernanceBridge.flush();
    }

    /**
     * Rows the firewall rejects are dropped; any read error clears all strategies read so far, not
     * just the bad row.
     */
    private static void readStrategies() {
        if (strategyFile == null || !Files.isRegularFile(strategyFile)) {
            return;
        }
        try {
            for (String l : Files.readAllLines(strategyFile, StandardCharsets.UTF_8)) {
                if (l.isBlank() || l.startsWith("#")) {
                    continue;
                }
                String[] a = l.split("\t", -1);
                GeneratedLoadingArtifacts.Strategy st = decodeStrategy(a);
                if (st != null && LoadingSafetyFirewall.validate(st).allowed()) {
                    STRATEGIES.put(st.identity(), st);
                }
            }
        } catch (Throwable ignored) {
            STRATEGIES.clear();
        }
    }

    /**
     * The v2 layout has 30 columns with the side in column 5; v1 has 29 without a side, which is
     * taken from the scope's preferred side. Any parse error returns null.
     */
    static GeneratedLoadingArtifacts.Strategy decodeStrategy(String[] a) {
        try {
            if (a.length >= 30 && STRATEGY_SCHEMA.equals(a[0])) {
                return new GeneratedLoadingArtifacts.Strategy(
                    a[1], a[2], a[3],
                    GeneratedLoadingArtifacts.Scope.valueOf(a[4]),
                    AdaptiveAuthoritySide.parse(a[5], AdaptiveAuthoritySide.runtime(identity)),
                    GeneratedLoadingArtifacts.Lifecycle.valueOf(a[6]),
                    Integer.parseInt(a[7]),
                    a[8], a[9],
                    Double.parseDouble(a[10]),
                    Double.parseDouble(a[11]),
                    Double.parseDouble(a[12]),
                    Double.parseDouble(a[13]),
                    Double.parseDouble(a[14]),
                    Double.parseDouble(a[15]),
                    Double.parseDouble(a[16]),
                    Double.parseDouble(a[17]),
                    Double.parseDouble(a[18]),
                    Boolean.parseBoolean(a[19]),
                    Boolean.parseBoolean(a[20]),
                    Boolean.parseBoolean(a[21]),
                    Boolean.parseBoolean(a[22]),
                    a[23], a[24], a[25], a[26],
                    Long.parseLong(a[27]),
                    Integer.parseInt(a[28]),
                    a[29]
                );
            }
            if (a.length < 29 || !STRATEGY_SCHEMA_V1.equals(a[0])) {
                return null;
            }
            GeneratedLoadingArtifacts.Scope focus = GeneratedLoadingArtifacts.Scope.valueOf(a[4]);
            AdaptiveAuthoritySide.Side side = AdaptiveAuthoritySide.preferredFor(focus, identity);
            return new GeneratedLoadingArtifacts.Strategy(
                a[1], a[2], a[3], focus, side,
                GeneratedLoadingArtifacts.Lifecycle.valueOf(a[5]),
                Integer.parseInt(a[6]),
                a[7], a[8],
                Double.parseDouble(a[9]),
                Double.parseDouble(a[10]),
                Double.parseDouble(a[11]),
                Double.parseDouble(a[12]),
                Double.parseDouble(a[13]),
                Double.parseDouble(a[14]),
                Double.parseDouble(a[15]),
                Double.parseDouble(a[16]),
                Double.parseDouble(a[17]),
                Boolean.parseBoolean(a[18]),
                Boolean.parseBoolean(a[19]),
                Boolean.parseBoolean(a[20]),
                Boolean.parseBoolean(a[21]),
                a[22], a[23], a[24], a[25],
                Long.parseLong(a[26]),
                Integer.parseInt(a[27]),
                a[28]
            );
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Column order must match the v2 indices in decodeStrategy; text fields pass through clean,
     * and scales are written to four decimals.
     */
    static String encodeStrategy(GeneratedLoadingArtifacts.Strategy st) {
        return String.join("\t",
                STRATEGY_SCHEMA,
                clean(st.identity()), clean(st.family()), clean(st.origin()), st.focus().name(),
                st.authoritySide().name(),
                st.lifecycle().name(), Integer.toString(st.generation()), clean(st.parentIdentity()),
                clean(st.reason()),
                fmt(st.discoveryScale()), fmt(st.resourceScale()), fmt(st.worldScale()),
                fmt(st.serverScale()), fmt(st.dimensionScale()), fmt(st.exitScale()),
                fmt(st.ioScale()), fmt(st.cacheScale()), fmt(st.parallelismScale()),
                Boolean.toString(st.playerSettingsPreserved()), Boolean.toString(st.modSemanticsPreserved()),
                Boolean.toString(st.visualEquivalenceRequired()), Boolean.toString(st.reversible()),
                clean(st.sourceInstallationId()), clean(st.sourcePackExactId()), clean(st.sourcePackFamilyId()),
                clean(st.sourceEnvironmentIdentity()), Long.toString(st.createdEpochMs()),
                Integer.toString(st.failures()), clean(st.supersededBy())
        );
    }

    private static void writeStrategies() {
        writeLines(strategyFile, "#" + STRATEGY_SCHEMA,
                STRATEGIES.values().stream().map(AdaptiveLoadingIntelligence::encodeStrategy).toList());
    }

    /**
     * The v2 layout has 12 columns with the side in column 3; v1 has 11 and takes the scope's
     * preferred side. Any read error clears the tool map.
     */
    private static void readTools() {
        if (toolFile == null || !Files.isRegularFile(toolFile)) {
            return;
        }
        try {
            for (String l : Files.readAllLines(toolFile, StandardCharsets.UTF_8)) {
                if (l.isBlank() || l.startsWith("#")) {
                    continue;
                }
                String[] a = l.split("\t", -1);
                GeneratedLoadingArtifacts.Tool t = null;
                if (a.length >= 12 && TOOL_SCHEMA.equals(a[0])) {
                    t = new GeneratedLoadingArtifacts.Tool(a[1], GeneratedLoadingArtifacts.Scope.valueOf(a[2]),
                            AdaptiveAuthoritySide.parse(a[3], AdaptiveAuthoritySide.runtime(identity)),
                            LoadingSafetyFirewall.Capability.valueOf(a[4]), a[5], Double.parseDouble(a[6]),
                            a[7], a[8], a[9], a[10], Long.parseLong(a[11]));
                } else if (a.length >= 11 && TOOL_SCHEMA_V1.equals(a[0])) {
                    GeneratedLoadingArtifacts.Scope scope = GeneratedLoadingArtifacts.Scope.valueOf(a[2]);
                    t = new GeneratedLoadingArtifacts.Tool(a[1], scope,
                            AdaptiveAuthoritySide.preferredFor(scope, identity),
                            LoadingSafetyFirewall.Capability.valueOf(a[3]), a[4], Double.parseDouble(a[5]),
                            a[6], a[7], a[8], a[9], Long.parseLong(a[10]));
                }
                if (t != null && LoadingSafetyFirewall.validate(t).allowed()) {
                    TOOLS.put(t.identity(), t);
                }
            }
        } catch (Throwable ignored) {
            TOOLS.clear();
        }
    }

    /**
     * Column order must match the v2 indices read in readTools.
     */
    private static String encodeTool(GeneratedLoadingArtifacts.Tool t) {
        return String.join("\t", TOOL_SCHEMA, clean(t.identity()), t.scope().name(),
                t.authoritySide().name(), t.capability().name(), clean(t.parameter()), fmt(t.scale()),
                clean(t.reason()), clean(t.sourceStrategyIdentity()), clean(t.sourcePackExactId()),
                clean(t.sourcePackFamilyId()), Long.toString(t.createdEpochMs()));
    }

    private static void writeTools() {
        writeLines(toolFile, "#" + TOOL_SCHEMA,
                TOOLS.values().stream().map(AdaptiveLoadingIntelligence::encodeTool).toList());
    }

    /**
     * v3 keeps observations and average; v2 has the same column count but its count and average
     * are reset to 0 and -1; v1 has 11 columns and no side.
     */
    private static void readMinis() {
        if (miniFile == null || !Files.isRegularFile(miniFile)) {
            return;
        }
        try {
            for (String l : Files.readAllLines(miniFile, StandardCharsets.UTF_8)) {
                if (l.isBlank() || l.startsWith("#")) {
                    continue;
                }
                String[] a = l.split("\t", -1);
                GeneratedLoadingArtifacts.MiniOptimizer m = null;
                if (a.length >= 12 && MINI_SCHEMA.equals(a[0])) {
                    m = new GeneratedLoadingArtifacts.MiniOptimizer(a[1], GeneratedLoadingArtifacts.Scope.valueOf(a[2]),
                            AdaptiveAuthoritySide.parse(a[3], AdaptiveAuthoritySide.runtime(identity)), a[4], a[5],
                            a[6], Long.parseLong(a[7]), Double.parseDouble(a[8]), a[9], a[10],
                            Long.parseLong(a[11]));
                } else if (a.length >= 12 && MINI_SCHEMA_V2.equals(a[0])) {
                    m = new GeneratedLoadingArtifacts.MiniOptimizer(a[1], GeneratedLoadingArtifacts.Scope.valueOf(a[2]),
                            AdaptiveAuthoritySide.parse(a[3], AdaptiveAuthoritySide.runtime(identity)), a[4], a[5],
                            a[6], 0L, -1.0, a[9], a[10], Long.parseLong(a[11]));
                } else if (a.length >= 11 && MINI_SCHEMA_V1.equals(a[0])) {
                    GeneratedLoadingArtifacts.Scope scope = GeneratedLoadingArtifacts.Scope.valueOf(a[2]);
                    m = new GeneratedLoadingArtifacts.MiniOptimizer(a[1], scope,
                            AdaptiveAuthoritySide.preferredFor(scope, identity), a[3], a[4],
                            a[5], 0L, -1.0, a[8], a[9], Long.parseLong(a[10]));
                }
                if (m != null && LoadingSafetyFirewall.validate(m).allowed()) {
                    MINIS.put(m.identity(), m);
                }
            }
        } catch (Throwable ignored) {
            MINIS.clear();
        }
    }

    /**
     * Column order must match the v3 indices read in readMinis.
     */
    private static String encodeMini(GeneratedLoadingArtifacts.MiniOptimizer m) {
        return String.join("\t", MINI_SCHEMA, clean(m.identity()), m.scope().name(),
                m.authoritySide().name(), clean(m.toolIdentity()), clean(m.currentStrategyIdentity()),
                clean(m.reason()), Long.toString(m.observations()), fmt(m.ewmaMs()),
                clean(m.sourcePackExactId()), clean(m.sourcePackFamilyId()), Long.toString(m.createdEpochMs()));
    }

    private static void writeMinis() {
        writeLines(miniFile, "#" + MINI_SCHEMA,
                MINIS.values().stream().map(AdaptiveLoadingIntelligence::encodeMini).toList());
    }

    /**
     * Older schemas fill missing fields with -1. v4 lacks self overhead; v3 also lacks startup
     * resource; v2 also lacks server join; v1 has no side or proof bits. One malformed row is
     * skipped without ending the read.
     */
    private static void readEvidence() {
        if (evidenceFile == null || !Files.isRegularFile(evidenceFile)) {
            return;
        }
        try {
            for (String l : Files.readAllLines(evidenceFile, StandardCharsets.UTF_8)) {
                if (l.isBlank() || l.startsWith("#")) {
                    continue;
                }
                String[] a = l.split("\t", -1);
                // The inner catch skips one malformed row; the outer catch only handles a failure
                // of the read itself and clears the list.
                try {
                if (a.length >= 21 && EVIDENCE_SCHEMA.equals(a[0])) {
                    EVIDENCE.add(new GeneratedLoadingArtifacts.Evidence(
                            Long.parseLong(a[1]), a[2],
                            AdaptiveAuthoritySide.parse(a[3], AdaptiveAuthoritySide.runtime(identity)),
                            Long.parseLong(a[4]), a[5], a[6],
                            a[7], a[8], Double.parseDouble(a[9]),
                            Double.parseDouble(a[10]), Long.parseLong(a[11]),
                            Long.parseLong(a[12]), Double.parseDouble(a[13]),
                            Double.parseDouble(a[14]), Double.parseDouble(a[15]),
                            Double.parseDouble(a[16]), Double.parseDouble(a[17]),
                            Double.parseDouble(a[18]), Boolean.parseBoolean(a[19]),
                            Double.parseDouble(a[20])));
                } else if (a.length >= 20 && EVIDENCE_SCHEMA_V4.equals(a[0])) {
                    EVIDENCE.add(new GeneratedLoadingArtifacts.Evidence(
                            Long.parseLong(a[1]), a[2],
                            AdaptiveAuthoritySide.parse(a[3], AdaptiveAuthoritySide.runtime(identity)),
                            Long.parseLong(a[4]), a[5], a[6],
                            a[7], a[8], Double.parseDouble(a[9]),
                            Double.parseDouble(a[10]), Long.parseLong(a[11]),
                            Long.parseLong(a[12]), Double.parseDouble(a[13]),
                            Double.parseDouble(a[14]), Double.parseDouble(a[15]),
                            Double.parseDouble(a[16]), Double.parseDouble(a[17]),
                            Double.parseDouble(a[18]), Boolean.parseBoolean(a[19]),
                            -1.0));
                } else if (a.length >= 19 && EVIDENCE_SCHEMA_V3.equals(a[0])) {
                    EVIDENCE.add(new GeneratedLoadingArtifacts.Evidence(
                            Long.parseLong(a[1]), a[2],
                            AdaptiveAuthoritySide.parse(a[3], AdaptiveAuthoritySide.runtime(identity)),
                            Long.parseLong(a[4]), a[5], a[6],
                            a[7], a[8], Double.parseDouble(a[9]),
                            Double.parseDouble(a[10]), Long.parseLong(a[11]),
                            Long.parseLong(a[12]), -1.0, Double.parseDouble(a[13]),
                            Double.parseDouble(a[14]), Double.parseDouble(a[15]),
                            Double.parseDouble(a[16]), Double.parseDouble(a[17]),
                            Boolean.parseBoolean(a[18]), -1.0));
                } else if (a.length >= 18 && EVIDENCE_SCHEMA_V2.equals(a[0])) {
                    EVIDENCE.add(new GeneratedLoadingArtifacts.Evidence(
                            Long.parseLong(a[1]), a[2],
                            AdaptiveAuthoritySide.parse(a[3], AdaptiveAuthoritySide.runtime(identity)),
                            Long.parseLong(a[4]), a[5], a[6],
                            a[7], a[8], Double.parseDouble(a[9]),
                            Double.parseDouble(a[10]), Long.parseLong(a[11]),
                            Long.parseLong(a[12]), -1.0, Double.parseDouble(a[13]),
                            -1.0, Double.parseDouble(a[14]),
                            Double.parseDouble(a[15]), Double.parseDouble(a[16]),
                            Boolean.parseBoolean(a[17]), -1.0));
                } else if (a.length >= 16 && EVIDENCE_SCHEMA_V1.equals(a[0])) {
                    // A v1 row takes its side from the strategy if loaded, else the runtime side,
                    // and only gets a DISCOVERY proof bit for that side.
                    GeneratedLoadingArtifacts.Strategy st = STRATEGIES.get(a[2]);
                    AdaptiveAuthoritySide.Side side = st == null
                        ? AdaptiveAuthoritySide.runtime(identity)
                        : st.authoritySide();
                    EVIDENCE.add(new GeneratedLoadingArtifacts.Evidence(
                            Long.parseLong(a[1]), a[2], side,
                            AdaptiveAuthoritySide.packProof(GeneratedLoadingArtifacts.Scope.DISCOVERY,
                                AdaptiveAuthoritySide.bit(side)),
                            a[3], a[4],
                            a[5], a[6], Double.parseDouble(a[7]),
                            Double.parseDouble(a[8]), Long.parseLong(a[9]),
                            Long.parseLong(a[10]), -1.0, Double.parseDouble(a[11]),
                            -1.0, Double.parseDouble(a[12]),
                            Double.parseDouble(a[13]), Double.parseDouble(a[14]),
                            Boolean.parseBoolean(a[15]), -1.0));
                }
                } catch (Throwable skipped) {
                }
            }
        } catch (Throwable ignored) {
            EVIDENCE.clear();
        }
    }

    /**
     * Writes the 21-column v5 layout that the first branch of readEvidence expects.
     */
    private static String encodeEvidence(GeneratedLoadingArtifacts.Evidence e) {
        return String.join("\t",
                EVIDENCE_SCHEMA,
                Long.toString(e.epochMs()), clean(e.strategyIdentity()),
                e.authoritySide().name(), Long.toString(e.sideProofBits()),
                clean(e.installationId()), clean(e.packExactId()), clean(e.packFamilyId()),
                clean(e.environmentIdentity()), fmt(e.startupMs()), fmt(e.startupCpuMs()),
                Long.toString(e.startupHeapBytes()), Long.toString(e.startupGc()),
                fmt(e.startupResourceMs()), fmt(e.worldEntryMs()), fmt(e.serverJoinMs()),
                fmt(e.reloadMs()), fmt(e.dimensionMs()), fmt(e.exitMs()),
                Boolean.toString(e.cleanCompletion()), fmt(e.selfOverheadMs()));
    }

    private static void writeEvidence() {
        writeLines(evidenceFile, "#" + EVIDENCE_SCHEMA,
                EVIDENCE.stream().map(AdaptiveLoadingIntelligence::encodeEvidence).toList());
    }

    /**
     * Writes to a sibling .tmp file, then moves it over the target, trying an atomic move first;
     * on any error the old file stays as it was.
     */
    private static void writeLines(Path file, String header, List<String> rows) {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            StringBuilder b = new StringBuilder(header).append('\n');
            for (String r : rows) {
                b.append(r).append('\n');
            }
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable noAtomic) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Starts a missing or empty file with the header; otherwise it prefixes a newline so a last
     * line without one is not joined to the new row. The blank lines this can leave are skipped by
     * the readers.
     */
    private static boolean appendDerivedLine(Path file, String header, String row) {
        if (file == null || row == null || row.isBlank()) {
            return false;
        }
        try {
            Files.createDirectories(file.getParent());
            boolean empty = !Files.isRegularFile(file) || Files.size(file) == 0L;
            String prefix = empty ? header + "\n" : "\n";
            Files.writeString(
                file,
                prefix + row + "\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.APPEND
            );
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Leaves configured state alone; only an unconfigured class or a null active strategy gets a
     * BALANCED baseline made active.
     */
    private static void ensureConfiguredFallback() {
        if (configured && active != null) {
            return;
        }
        baseProfile = "BALANCED";
        baseline = baselineStrategy();
        active = baseline;
    }

    /**
     * Weighs the local value 75% and the prior 25%; 1.16 and 1.04 give 1.13, clamped to 0.65 to
     * 1.35.
     */
    private static double blend(double local, double transfer) {
        return clamp(local * 0.75 + transfer * 0.25, 0.65, 1.35);
    }

    /**
     * Keeps 55% of the distance from 1.0; for example 1.20 becomes 1.11 and 0.80 becomes 0.89.
     */
    private static double soften(double v) {
        return 1.0 + (v - 1.0) * 0.55;
    }

    private static int clampInt(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * A NaN input passes through as NaN, since Math.min and Math.max return NaN for it.
     */
    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Unknown or null profiles fall back to BALANCED; case and surrounding whitespace are ignored.
     */
    private static String cleanProfile(String p) {
        if (p == null) {
            return "BALANCED";
        }
        String x = p.trim().toUpperCase(Locale.ROOT);
        return switch (x) {
            case "CONSERVATIVE", "BALANCED", "AGGRESSIVE" -> x;
            default -> "BALANCED";
        };
    }

    private static String clean(String s) {
        return GeneratedLoadingArtifacts.clean(s);
    }

    /**
     * Four decimals in the root locale, so 1.16 is written as "1.1600"; NaN and infinities are
     * written as -1.
     */
    private static String fmt(double v) {
        return Double.isFinite(v) ? String.format(Locale.ROOT, "%.4f", v) : "-1";
    }

    /**
     * A null or unparsable value returns the default instead of throwing.
     */
    private static double parseDouble(String s, double d) {
        try {
            return Double.parseDouble(s);
        } catch (Throwable ignored) {
            return d;
        }
    }

    private static long parseLong(String s, long d) {
        try {
            return Long.parseLong(s);
        } catch (Throwable ignored) {
            return d;
        }
    }

    /**
     * Keeps the first 16 characters for log lines; null gives an empty string.
     */
    private static String shortId(String s) {
        if (s == null) {
            return "";
        }
        return s.length() <= 16 ? s : s.substring(0, 16);
    }

    /**
     * Each metric is a median or -1 when no usable values exist; samples counts rows looked at.
     */
    private record Aggregate(double startup, double cpu, double heap, double gc,
                             double world, double reload, double dimension, double exit,
                             int samples) {
    }

    /**
     * startupRatio is the startup ratio alone, while score is the weighted total or, for a hard
     * regression, the ratio that triggered it.
     */
    private record Comparison(boolean promote, boolean hardRegression, double score,
                              double startupRatio, String reason) {
    }


    /**
     * Mutable state for one stepwise surgical chain; advanceSurgicalChain reads and writes its
     * fields under the class lock, and each stage relies on fields set by earlier stages.
     */
    static final class SurgicalChainCursor {
        int stage;
        boolean failed;
        GeneratedLoadingArtifacts.Strategy strategy;
        GeneratedLoadingArtifacts.Strategy pendingStrategy;
        int strategyPhase;
        GeneratedLoadingArtifacts.Tool tool;
        GeneratedLoadingArtifacts.Tool pendingTool;
        int toolPhase;
        AdaptiveSafeToolSynthesis.Toolkit researchToolkit;
        AdaptiveSafeToolSynthesis.ToolkitBuildCursor researchToolkitCursor;
        AdaptiveResearchToolRuntime.Assessment researchAssessment;
        GeneratedLoadingArtifacts.MiniOptimizer mini;
        AdaptiveSafePrimitiveSynthesis.Candidate primitiveCandidate;
        GeneratedLoadingArtifacts.Plan plan;
        AdaptivePhysicalCapabilitySynthesis.Definition capability;
        AdaptiveSurgicalOpportunityRegistry.Binding binding;

        /**
         * Stage 8 follows BIND, so reaching it without a failure means the binding was made and
         * its snapshot persisted.
         */
        boolean complete() {
            return stage >= 8 && !failed;
        }

        boolean failed() {
            return failed;
        }

        /**
         * Names used in stage events; beyond stage 7 the name shows whether the chain failed or
         * completed.
         */
        String stageName() {
            return switch (stage) {
                case 0 -> "STRATEGY";
                case 1 -> "TOOL";
                case 2 -> "MINI";
                case 3 -> "RESEARCH";
                case 4 -> "PRIMITIVE";
                case 5 -> "PLAN";
                case 6 -> "CAPABILITY";
                case 7 -> "BIND";
                default -> failed ? "FAILED" : "COMPLETE";
            };
        }
    }
    /**
     * The scope picked by discoverOpportunity, with a reason string naming the metric and its
     * value.
     */
    private record Opportunity(GeneratedLoadingArtifacts.Scope scope, String reason) {
    }
}
