/*
 * Keeps a registry of generated loading plans for one installation and pack, builds new plans from
 * a strategy's tools, and selects one active plan that the scale lookups read from. configure must
 * run first: it sets the identity, file paths and budget, then loads plans from a tab-separated
 * file. Every non-private method is synchronized on the class and shares the static registry, the
 * active plan and the counters. ensureActive tries, in order, the current active plan, a signed
 * checkpoint row on disk, the newest local plan for the strategy, and a freshly materialized plan,
 * and then activates it. Plans and steps are checked by LoadingSafetyFirewall before they are
 * stored, activated or read for scales. compact retires semantic duplicates, and plans over the
 * budget, to an append-only cold file.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AdaptiveLoadingPlanRuntime {
    /**
     * Row tags in the first column. v2 plan rows carry an authority side column and a side per
     * step. v1 rows are still read but are never written.
     */
    private static final String PLAN_SCHEMA = "renrelio-generated-plan-v2";
    private static final String PLAN_SCHEMA_V1 = "renrelio-generated-plan-v1";
    private static final String ACTIVE_SCHEMA = "renrelio-active-plan-v2";
    private static final String ACTIVE_SCHEMA_V1 = "renrelio-active-plan-v1";
    /**
     * Plan registry keyed by plan identity. Insertion order is kept, so a rewrite writes rows in
     * the order they were loaded or added.
     */
    private static final Map<String, GeneratedLoadingArtifacts.Plan> PLANS = new LinkedHashMap<>();

    /**
     * All three paths are derived from the data directory in configure. coldFile receives retired
     * plans as appended rows.
     */
    private static Path planFile, activeFile, coldFile;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    private static GeneratedLoadingArtifacts.Plan active;
    /**
     * Default value only until configure replaces it with the working-set budget for the identity.
     */
    private static int planBudget = 24;
    /**
     * Counters are reset by configure and read through the getters or diagnostics. They are never
     * persisted.
     */
    private static long materialized, reconstructed, activations;
    private static long firewallBlocks, executionLookups, transferPriors;

    private AdaptiveLoadingPlanRuntime() {}

    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) {
        identity = id; diagnostics = diag; PLANS.clear(); active = null;
        transferPriors = executionLookups = firewallBlocks = activations = reconstructed = materialized = 0L;
        // A null dataDir leaves every path null, so plans live only in memory. rewritePlans then
        // reports success without writing, and no checkpoint is read or written.
        Path generated = dataDir == null ? null : dataDir.resolve("generated").resolve("plans");
        planFile = generated == null ? null : generated.resolve("generated-loading-plans-v1.tsv");
        activeFile = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("active-plan-v1.tsv");
        coldFile = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("cold").resolve("retired-plans-v1.tsv");
        // identity is assigned above before the budget is computed and the plans are read, since
        // both the budget and side parsing use it.
        computeBudget();
        readPlans(); readCheckpointCandidate();
    }

    static synchronized GeneratedLoadingArtifacts.Plan ensureActive(GeneratedLoadingArtifacts.Strategy strategy,
                                                                   Collection<GeneratedLoadingArtifacts.Tool> tools, String reason) {
        // A missing, firewall-rejected or non-local strategy also clears any active plan and
        // deletes the checkpoint file through deactivate.
        if (strategy == null || !LoadingSafetyFirewall.validate(strategy).allowed() || !sideLocal(strategy)) {
            deactivate("unsafe-or-missing-strategy"); return null;
        }
        // The active plan is reused only while it belongs to this strategy, this installation and
        // pack, and the same authority side, its side is executable here, and it still passes the
        // firewall. Each reuse counts as an execution lookup.
        if (active != null && strategy.identity().equals(active.sourceStrategyIdentity()) && local(active)
                && active.authoritySide() == strategy.authoritySide()
                && sideExecutable(active.authoritySide(), active.focus())
                && LoadingSafetyFirewall.validate(active).allowed()) {
            executionLookups++; return active;
        }
        // A checkpoint is accepted only if it names a plan already in the registry, so this step
        // depends on readPlans having run in configure.
        GeneratedLoadingArtifacts.Plan checkpoint = readCheckpointFor(strategy.identity());
        if (checkpoint != null) {
            // Reconstruction sets active directly, without rewriting the checkpoint or journaling
            // an activation.
            active = checkpoint; reconstructed++;
            if (diagnostics != null) diagnostics.event("ADAPTIVE_PLAN_RECONSTRUCTED", "plan=" + shortId(active.identity()) + " semantic=" + shortId(active.semanticIdentity()) + " strategy=" + shortId(strategy.identity()));
            return active;
        }
        // Falls back to the newest stored plan for the strategy and builds a new one only when
        // none qualifies.
        GeneratedLoadingArtifacts.Plan existing = newestLocalPlan(strategy.identity());
        if (existing == null) existing = materialize(strategy, tools, reason);
        if (existing == null) { deactivate("no-safe-plan"); return null; }
        // activate returns nothing and can refuse silently, so comparing active with existing is
        // how a refused activation becomes a null result.
        activate(strategy, existing, reason); return active == existing ? active : null;
    }

    static synchronized GeneratedLoadingArtifacts.Plan materialize(GeneratedLoadingArtifacts.Strategy strategy,
                                                                   Collection<GeneratedLoadingArtifacts.Tool> tools, String reason) {
        return materializeInternal(strategy, tools, reason, true, false);
    }

    /**
     * Surgical materialization for a freshly bound proposal.
     *
     * <p>Unlike {@link #materialize(GeneratedLoadingArtifacts.Strategy,
     * Collection, String)}, which rewrites and compacts the complete plan registry, this variant
     * appends exactly one plan to the plan file and defers the lifecycle journal entry to
     * governance.</p>
     */
    static synchronized GeneratedLoadingArtifacts.Plan materializeSurgicalProposal(
            GeneratedLoadingArtifacts.Strategy strategy,
            Collection<GeneratedLoadingArtifacts.Tool> tools,
            String reason) {
        return materializeInternal(strategy, tools, reason, false, true);
    }

    private static GeneratedLoadingArtifacts.Plan materializeInternal(
            GeneratedLoadingArtifacts.Strategy strategy,
            Collection<GeneratedLoadingArtifacts.Tool> tools,
            String reason,
            boolean compactAfter,
            boolean surgicalDerived) {
        if (strategy == null || tools == null || !LoadingSafetyFirewall.validate(strategy).allowed()) return null;
        Map<String, GeneratedLoadingArtifacts.Tool> selected = new LinkedHashMap<>();
        // Keeps one tool per scope|capability pair, preferring the larger createdEpochMs; on a tie
        // the tool seen first stays. Tools from another strategy or side, and tools the firewall
        // rejects, are skipped.
        for (GeneratedLoadingArtifacts.Tool tool : tools) {
            if (tool == null || !strategy.identity().equals(tool.sourceStrategyIdentity())
                    || tool.authoritySide() != strategy.authoritySide()
                    || !LoadingSafetyFirewall.validate(tool).allowed()) continue;
            String key = tool.scope().name() + "|" + tool.capability().name();
            GeneratedLoadingArtifacts.Tool old = selected.get(key);
            if (old == null || tool.createdEpochMs() > old.createdEpochMs()) selected.put(key, tool);
        }
        if (selected.isEmpty()) return null;
        ArrayList<GeneratedLoadingArtifacts.PlanStep> steps = new ArrayList<>();
        for (GeneratedLoadingArtifacts.Tool tool : selected.values()) {
            // The weight sets how far the step pulls a caller's fallback toward the tool's scale.
            // It is 1.0 on the strategy's focus scope, 0.90 for the three global budget
            // capabilities elsewhere, and 0.78 otherwise.
            double weight = tool.scope() == strategy.focus() ? 1.0
                    : switch (tool.capability()) {
                    case OWN_IO_BUDGET, OWN_DERIVED_CACHE_BUDGET, OWN_PARALLELISM_BIAS -> 0.90;
                    default -> 0.78;
                };
            GeneratedLoadingArtifacts.PlanStep step = new GeneratedLoadingArtifacts.PlanStep(tool.scope(), tool.authoritySide(),
                    tool.capability(), tool.parameter(), tool.scale(), weight, tool.identity());
            // Steps the firewall rejects are dropped one by one. If all of them are dropped, no
            // plan is built.
            if (LoadingSafetyFirewall.validate(step).allowed()) steps.add(step);
        }
        if (steps.isEmpty()) return null;
        // Sorting by scope, side and capability ordinals makes the step order independent of the
        // input order, and the scale lookups use the first matching step. Only the first 16 steps
        // after sorting are kept.
        steps.sort(Comparator.comparing((GeneratedLoadingArtifacts.PlanStep s) -> s.scope().ordinal())
                .thenComparing(s -> s.authoritySide().ordinal())
                .thenComparing(s -> s.capability().ordinal()));
        if (steps.size() > 16) steps.subList(16, steps.size()).clear();
        // The probe is built with an empty prior only to learn the semantic identity, which is
        // used to find an equivalent plan from another installation or pack. The real plan is then
        // built with that prior.
        GeneratedLoadingArtifacts.Plan probe = GeneratedLoadingArtifacts.plan(strategy, steps,
                "composed-safe-loading-plan:" + clean(reason), "", identity);
        String prior = equivalentForeignPrior(probe.semanticIdentity());
        GeneratedLoadingArtifacts.Plan plan = GeneratedLoadingArtifacts.plan(strategy, steps,
                "composed-safe-loading-plan:" + clean(reason), prior, identity);
        // The finished plan is checked again. This is the only rejection in the method that
        // increments firewallBlocks.
        LoadingSafetyFirewall.Verdict verdict = LoadingSafetyFirewall.validate(plan);
        if (!verdict.allowed()) {
            firewallBlocks++;
            if (diagnostics != null) diagnostics.event("ADAPTIVE_PLAN_BLOCKED", "reason=" + verdict.reason());
            return null;
        }
        // A plan whose identity is already registered is returned as stored, without persisting,
        // counting or journaling again.
        GeneratedLoadingArtifacts.Plan old = PLANS.get(plan.identity());
        if (old != null) return old;

        long persistStartNs = System.nanoTime();
        // Surgical mode appends one row. Otherwise the whole file is rewritten with the plan
        // included. The plan joins PLANS only after persistence succeeds.
        boolean persisted = surgicalDerived ? appendDerivedPlan(plan) : rewriteWith(plan);
        // Timings are clamped at zero and are reported, in microseconds, only in the surgical
        // success event.
        long persistCostNs = Math.max(0L, System.nanoTime() - persistStartNs);
        if (!persisted) {
            if (diagnostics != null) diagnostics.event("SURGICAL_PLAN_MATERIALIZATION",
                    "status=PERSIST_FAILED mode=" + (surgicalDerived ? "append-derived" : "rewrite") + " plan="
                            + shortId(plan.identity()) + " executionAllowed=false authority=NONE");
            return null;
        }
        PLANS.put(plan.identity(), plan);
        materialized++;
        // A non-blank prior means another pack's equivalent plan was recorded as a prior. The
        // ledger marks such a plan as prior-only.
        if (!prior.isBlank()) transferPriors++;
        long ledgerStartNs = System.nanoTime();
        LoadingProvenanceLedger.record(plan.identity(), "plan", strategy.identity(), prior, plan.authoritySide(),
                prior.isBlank() ? "local-plan-materialization" : "cross-pack-plan-prior-only");
        if (surgicalDerived) {
            if (diagnostics != null) diagnostics.event("SURGICAL_DERIVED_LIFECYCLE",
                    "artifact=plan id=" + shortId(plan.identity()) + " state=BOUND_PROPOSAL journal=deferred-to-governance"
                            + " executionAllowed=false authority=NONE");
        } else {
            LoadingLifecycleJournal.event("PLAN_MATERIALIZED", plan.identity(), strategy.identity(), "BOUND",
                    plan.authoritySide(), "semantic=" + plan.semanticIdentity() + (prior.isBlank() ? "" : ":transfer-prior=" + prior));
        }
        long ledgerCostNs = Math.max(0L, System.nanoTime() - ledgerStartNs);
        // compact(null) treats every strategy as unknown. When the registry is over budget, any
        // non-active plan can then be retired, oldest first, and the file is rewritten.
        if (compactAfter) compact(null);
        if (surgicalDerived && diagnostics != null) diagnostics.event("SURGICAL_PLAN_MATERIALIZATION",
                "status=MATERIALIZED mode=append-derived plan=" + shortId(plan.identity())
                        + " persistUs=" + (persistCostNs / 1_000L) + " ledgerUs=" + (ledgerCostNs / 1_000L)
                        + " compact=false executionAllowed=false authority=NONE");
        return plan;
    }

    /**
     * Returns fallback unless the strategy's active plan is executable. Otherwise it blends
     * fallback with the first step for the scope whose capability is not a global budget. For
     * example, fallback 1.0, scale 2.0 and weight 0.78 give 1.0*0.22 + 2.0*0.78 = 1.78. If no step
     * matches, a lookup is still counted and fallback is returned unchanged.
     */
    static synchronized double scaleForScope(String strategyIdentity, GeneratedLoadingArtifacts.Scope scope, double fallback) {
        GeneratedLoadingArtifacts.Plan p = executablePlan(strategyIdentity); if (p == null) return fallback;
        executionLookups++;
        double value = fallback;
        for (GeneratedLoadingArtifacts.PlanStep step : p.steps())
            if (step.scope() == scope && !isGlobal(step.capability())) { value = weighted(fallback, step.scale(), step.weight()); break; }
        return value;
    }

    /**
     * Works like scaleForScope but matches by capability across all scopes. This is how the global
     * budget capabilities that scaleForScope skips are read.
     */
    static synchronized double scaleForCapability(String strategyIdentity, LoadingSafetyFirewall.Capability capability, double fallback) {
        GeneratedLoadingArtifacts.Plan p = executablePlan(strategyIdentity); if (p == null) return fallback;
        executionLookups++;
        double value = fallback;
        for (GeneratedLoadingArtifacts.PlanStep step : p.steps())
            if (step.capability() == capability) { value = weighted(fallback, step.scale(), step.weight()); break; }
        return value;
    }

    /**
     * Unlike deactivate, this acts only when the active plan came from the given strategy. An
     * activation for any other strategy, and its checkpoint, are left alone.
     */
    static synchronized void invalidateStrategy(String strategyIdentity, String reason) {
        if (active != null && active.sourceStrategyIdentity().equals(strategyIdentity)) {
            LoadingLifecycleJournal.event("PLAN_DEACTIVATED", active.identity(), strategyIdentity, "INACTIVE", active.authoritySide(), clean(reason));
            active = null; try { if (activeFile != null) Files.deleteIfExists(activeFile); } catch (Throwable ignored) {}
        }
    }

    /**
     * Only reports a diagnostic event and changes no state.
     */
    static synchronized void finishClean(GeneratedLoadingArtifacts.Strategy strategy) {
        if (strategy == null) return;
        if (active != null && strategy.identity().equals(active.sourceStrategyIdentity()) && diagnostics != null)
            diagnostics.event("ADAPTIVE_PLAN_CLEAN_COMMIT", "plan=" + shortId(active.identity())
                    + " semantic=" + shortId(active.semanticIdentity()) + " executionLookups=" + executionLookups);
    }

    /**
     * The first pass picks, among local plans, the plan that betterPlan ranks highest for each
     * side|semantic key.
     */
    static synchronized void compact(Map<String, GeneratedLoadingArtifacts.Strategy> strategies) {
        Map<String, GeneratedLoadingArtifacts.Plan> semanticKeep = new LinkedHashMap<>();
        for (GeneratedLoadingArtifacts.Plan p : PLANS.values()) {
            if (!local(p)) continue;
            String key = p.authoritySide().name() + "|" + p.semanticIdentity();
            GeneratedLoadingArtifacts.Plan old = semanticKeep.get(key);
            if (old == null || betterPlan(p, old, strategies)) semanticKeep.put(key, p);
        }
        // The second pass retires every other local plan with the same key, except the active
        // plan, appending it to the cold file first. Iterating over a copy lets PLANS be modified
        // inside the loop.
        for (GeneratedLoadingArtifacts.Plan p : new ArrayList<>(PLANS.values())) {
            if (!local(p) || active != null && active.identity().equals(p.identity())) continue;
            GeneratedLoadingArtifacts.Plan keep = semanticKeep.get(p.authoritySide().name() + "|" + p.semanticIdentity());
            if (keep != null && !keep.identity().equals(p.identity())) {
                archive(p); PLANS.remove(p.identity());
                LoadingLifecycleJournal.event("PLAN_SEMANTIC_RETIREMENT", p.identity(), p.sourceStrategyIdentity(), "RETIRED", p.authoritySide(), "semantic-equivalent-to=" + keep.identity());
            }
        }
        // Budget pass. With a strategy map, only plans whose strategy is missing, quarantined or
        // superseded can be removed, and non-local plans count here too. The oldest go first until
        // the size reaches the budget or no removable plans are left. For example, 27 plans with a
        // budget of 24 retire the three oldest removable ones.
        if (PLANS.size() > planBudget) {
            ArrayList<GeneratedLoadingArtifacts.Plan> removable = new ArrayList<>();
            for (GeneratedLoadingArtifacts.Plan p : PLANS.values()) {
                if (active != null && active.identity().equals(p.identity())) continue;
                GeneratedLoadingArtifacts.Strategy s = strategies == null ? null : strategies.get(p.sourceStrategyIdentity());
                if (strategies == null || s == null || s.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.QUARANTINED || s.lifecycle() == GeneratedLoadingArtifacts.Lifecycle.SUPERSEDED) removable.add(p);
            }
            removable.sort(Comparator.comparingLong(GeneratedLoadingArtifacts.Plan::createdEpochMs));
            int need = PLANS.size() - planBudget;
            for (GeneratedLoadingArtifacts.Plan p : removable) {
                if (need-- <= 0) break; archive(p); PLANS.remove(p.identity());
            }
        }
        // The file is rewritten even when nothing was removed.
        rewritePlans();
    }

    /**
     * Orders two plans that share a key. The active plan wins outright, then the higher strategy
     * lifecycle rank, then the higher generation, then the later createdEpochMs. A full tie
     * returns false, so the plan already kept stays.
     */
    private static boolean betterPlan(GeneratedLoadingArtifacts.Plan a, GeneratedLoadingArtifacts.Plan b,
                                      Map<String, GeneratedLoadingArtifacts.Strategy> strategies) {
        if (active != null && a.identity().equals(active.identity()) != b.identity().equals(active.identity()))
            return a.identity().equals(active.identity());
        GeneratedLoadingArtifacts.Strategy as = strategies == null ? null : strategies.get(a.sourceStrategyIdentity());
        GeneratedLoadingArtifacts.Strategy bs = strategies == null ? null : strategies.get(b.sourceStrategyIdentity());
        int ar = lifecycleRank(as), br = lifecycleRank(bs);
        if (ar != br) return ar > br;
        if (a.generation() != b.generation()) return a.generation() > b.generation();
        return a.createdEpochMs() > b.createdEpochMs();
    }
    /**
     * An unknown or missing strategy ranks 0, below every known lifecycle.
     */
    private static int lifecycleRank(GeneratedLoadingArtifacts.Strategy s) {
        if (s == null) return 0;
        return switch (s.lifecycle()) { case TRUSTED -> 5; case EXPERIMENTAL -> 4; case AVAILABLE -> 3; case QUARANTINED -> 2; case SUPERSEDED -> 1; };
    }

    static synchronized int planCount() { return PLANS.size(); }
    static synchronized int planBudget() { return planBudget; }
    static synchronized String activePlanId() { return active == null ? "" : active.identity(); }
    static synchronized long executionLookups() { return executionLookups; }
    static synchronized long firewallBlocks() { return firewallBlocks; }
    static synchronized long transferPriors() { return transferPriors; }

    /**
     * A plan that now fails the firewall is deactivated here, which deletes the checkpoint. Later
     * lookups then return fallback until ensureActive runs again.
     */
    private static GeneratedLoadingArtifacts.Plan executablePlan(String strategyIdentity) {
        if (active == null || strategyIdentity == null || !strategyIdentity.equals(active.sourceStrategyIdentity())) return null;
        if (!local(active) || !sideExecutable(active.authoritySide(), active.focus())) return null;
        LoadingSafetyFirewall.Verdict v = LoadingSafetyFirewall.validate(active);
        if (!v.allowed()) { firewallBlocks++; deactivate("execution-firewall:" + v.reason()); return null; }
        return active;
    }

    private static void activate(GeneratedLoadingArtifacts.Strategy strategy, GeneratedLoadingArtifacts.Plan plan, String reason) {
        if (strategy == null || plan == null || !strategy.identity().equals(plan.sourceStrategyIdentity()) || !local(plan)) return;
        if (strategy.authoritySide() != plan.authoritySide() || !sideLocal(strategy)) return;
        if (!LoadingSafetyFirewall.validate(strategy).allowed() || !LoadingSafetyFirewall.validate(plan).allowed()) return;
        // The checkpoint row holds schema, installation, pack, strategy, plan, semantic identity
        // and side, tab-joined, followed by the SHA-256 of those seven fields. readCheckpointFor
        // recomputes this hash to reject edited rows.
        String rowWithoutHash = String.join("\t", ACTIVE_SCHEMA,
                clean(identity == null ? "" : identity.installationId()), clean(identity == null ? "" : identity.packExactId()),
                clean(strategy.identity()), clean(plan.identity()), clean(plan.semanticIdentity()),
                strategy.authoritySide().name());
        String row = rowWithoutHash + "\t" + GeneratedLoadingArtifacts.sha256(rowWithoutHash) + "\n";
        // Any failure, including a failed write, leaves active as it was, and ensureActive then
        // returns null.
        try {
            // If an identical row is already on disk, the plan is reinstated without rewriting the
            // file, counting an activation or journaling.
            if (activeFile != null && Files.isRegularFile(activeFile)) {
                String current = Files.readString(activeFile, StandardCharsets.UTF_8);
                if (current.equals(row)) { active = plan; return; }
            }
            if (activeFile != null) {
                Files.createDirectories(activeFile.getParent());
                // Writing to a sibling temp file and moving it over the target keeps readers from
                // seeing half a row. If an atomic move is not supported, a plain replace is used.
                Path tmp = activeFile.resolveSibling(activeFile.getFileName() + ".tmp");
                Files.writeString(tmp, row, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                try { Files.move(tmp, activeFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (Throwable noAtomic) { Files.move(tmp, activeFile, StandardCopyOption.REPLACE_EXISTING); }
            }
            // With no checkpoint path configured, the plan is still activated in memory.
            active = plan; activations++;
            LoadingLifecycleJournal.event("PLAN_ACTIVATED", plan.identity(), strategy.identity(), "ACTIVE", plan.authoritySide(), "exact-local-binding:" + clean(reason));
        } catch (Throwable ignored) {}
    }

    private static GeneratedLoadingArtifacts.Plan readCheckpointFor(String strategyIdentity) {
        if (activeFile == null || !Files.isRegularFile(activeFile) || identity == null) return null;
        try {
            // trim removes the trailing newline that activate writes. The -1 split limit keeps
            // empty fields, so the column count stays exactly eight.
            String row = Files.readString(activeFile, StandardCharsets.UTF_8).trim();
            String[] a = row.split("\t", -1);
            if (a.length != 8 || !ACTIVE_SCHEMA.equals(a[0])) return null;
            String unsigned = String.join("\t", a[0], a[1], a[2], a[3], a[4], a[5], a[6]);
            if (!GeneratedLoadingArtifacts.sha256(unsigned).equals(a[7])) return null;
            // A checkpoint from another installation or pack, or for another strategy, is ignored
            // rather than deleted.
            if (!identity.installationId().equals(a[1]) || !identity.packExactId().equals(a[2])) return null;
            if (!strategyIdentity.equals(a[3])) return null;
            AdaptiveAuthoritySide.Side checkpointSide = AdaptiveAuthoritySide.parse(
                    a[6], AdaptiveAuthoritySide.runtime(identity));
            // The plan must still be in the registry with the recorded semantic identity, be
            // local, and match the recorded side. Any exception, such as from a null strategy
            // identity, yields null.
            GeneratedLoadingArtifacts.Plan p = PLANS.get(a[4]);
            if (p == null || !a[5].equals(p.semanticIdentity()) || !local(p)) return null;
            if (p.authoritySide() != checkpointSide || !sideExecutable(checkpointSide, p.focus())) return null;
            return LoadingSafetyFirewall.validate(p).allowed() ? p : null;
        } catch (Throwable ignored) { return null; }
    }
    private static void readCheckpointCandidate() { if (activeFile == null || !Files.isRegularFile(activeFile)) return; }

    /**
     * Among the plans for the strategy that are local, executable on this side and allowed by the
     * firewall, picks the largest createdEpochMs. On a tie it keeps the plan that comes earlier in
     * registry order.
     */
    private static GeneratedLoadingArtifacts.Plan newestLocalPlan(String strategyIdentity) {
        GeneratedLoadingArtifacts.Plan best = null;
        for (GeneratedLoadingArtifacts.Plan p : PLANS.values())
            if (strategyIdentity.equals(p.sourceStrategyIdentity()) && local(p)
                    && sideExecutable(p.authoritySide(), p.focus())
                    && LoadingSafetyFirewall.validate(p).allowed()
                    && (best == null || p.createdEpochMs() > best.createdEpochMs())) best = p;
        return best;
    }
    /**
     * Looks for plans with the same semantic identity that did not come from this exact
     * installation and pack. A candidate replaces the current best when it is from this pack
     * family and the best is not, or when it is newer. Returns that plan's identity, or an empty
     * string if there is none.
     */
    private static String equivalentForeignPrior(String semanticIdentity) {
        if (identity == null) return "";
        GeneratedLoadingArtifacts.Plan best = null;
        for (GeneratedLoadingArtifacts.Plan p : PLANS.values()) {
            if (!semanticIdentity.equals(p.semanticIdentity()) || (identity.packExactId().equals(p.sourcePackExactId()) && identity.installationId().equals(p.sourceInstallationId())) || !LoadingSafetyFirewall.validate(p).allowed()) continue;
            boolean sameFamily = identity.packFamilyId().equals(p.sourcePackFamilyId());
            if (best == null || (sameFamily && !identity.packFamilyId().equals(best.sourcePackFamilyId())) || p.createdEpochMs() > best.createdEpochMs()) best = p;
        }
        return best == null ? "" : best.identity();
    }
    /**
     * A plan is local only when both the installation and the exact pack match. Without an
     * identity nothing is local, so nothing can be activated.
     */
    private static boolean local(GeneratedLoadingArtifacts.Plan p) {
        return identity != null && p != null && identity.installationId().equals(p.sourceInstallationId()) && identity.packExactId().equals(p.sourcePackExactId());
    }
    private static boolean sideLocal(GeneratedLoadingArtifacts.Strategy s) {
        return s != null && AdaptiveAuthoritySide.canBeLocalAuthority(s.authoritySide(), identity, s.focus());
    }

    private static boolean sideExecutable(AdaptiveAuthoritySide.Side side, GeneratedLoadingArtifacts.Scope scope) {
        AdaptiveAuthoritySide.Side execution = AdaptiveAuthoritySide.runtime(identity);
        return AdaptiveAuthoritySide.canExecute(side, execution, scope);
    }
    /**
     * These three capabilities are the ones scaleForScope skips. Outside the focus scope they also
     * get the 0.90 weight.
     */
    private static boolean isGlobal(LoadingSafetyFirewall.Capability c) {
        return c == LoadingSafetyFirewall.Capability.OWN_IO_BUDGET
                || c == LoadingSafetyFirewall.Capability.OWN_DERIVED_CACHE_BUDGET
                || c == LoadingSafetyFirewall.Capability.OWN_PARALLELISM_BIAS;
    }
    /**
     * Linear blend with the weight clamped to [0.05, 1.0]. A weight of 1.0 returns target, while a
     * weight of 0 still moves 5% toward it: fallback 1.0 and target 2.0 give 1.05.
     */
    private static double weighted(double fallback, double target, double weight) {
        double w = Math.max(0.05, Math.min(1.0, weight)); return fallback * (1.0 - w) + target * w;
    }
    private static void computeBudget() {
        planBudget = AdaptiveWorkingSetBudget.current(identity).plans();
    }
    /**
     * Journals only if a plan was active, but always deletes the checkpoint, so a restart cannot
     * reconstruct it.
     */
    private static void deactivate(String reason) {
        if (active != null) LoadingLifecycleJournal.event("PLAN_DEACTIVATED", active.identity(), active.sourceStrategyIdentity(), "INACTIVE", active.authoritySide(), clean(reason));
        active = null;
        try { if (activeFile != null) Files.deleteIfExists(activeFile); } catch (Throwable ignored) {}
    }

    private static void readPlans() {
        // A missing file leaves the registry empty. If reading the file itself fails, the outer
        // catch clears any rows already added.
        if (planFile == null || !Files.isRegularFile(planFile)) return;
        // A row that fails outside step decoding, such as an unknown scope name or a bad number,
        // is skipped and the other rows still load.
        try {
            for (String line : Files.readAllLines(planFile, StandardCharsets.UTF_8)) try {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] a = line.split("\t", -1);
                GeneratedLoadingArtifacts.Plan p = null;
                // v2 columns are schema, identity, semantic, strategy, focus, side, generation,
                // steps, Base64 reason, installation, pack, family, environment, transfer prior
                // and created time. The side is parsed with this runtime's side passed as the
                // default.
                if (a.length >= 15 && PLAN_SCHEMA.equals(a[0])) {
                    AdaptiveAuthoritySide.Side side = AdaptiveAuthoritySide.parse(
                            a[5], AdaptiveAuthoritySide.runtime(identity));
                    List<GeneratedLoadingArtifacts.PlanStep> steps = decodeSteps(a[7], side);
                    p = new GeneratedLoadingArtifacts.Plan(a[1], a[2], a[3],
                            GeneratedLoadingArtifacts.Scope.valueOf(a[4]), side,
                            Integer.parseInt(a[6]), steps,
                            decode(a[8]), a[9], a[10], a[11], a[12], a[13], Long.parseLong(a[14]));
                } else if (a.length >= 14 && PLAN_SCHEMA_V1.equals(a[0])) {
                    GeneratedLoadingArtifacts.Scope focus =
                            GeneratedLoadingArtifacts.Scope.valueOf(a[4]);
                    AdaptiveAuthoritySide.Side side =
                            AdaptiveAuthoritySide.preferredFor(focus, identity);
                    List<GeneratedLoadingArtifacts.PlanStep> steps = decodeLegacySteps(a[6], side);
                    p = new GeneratedLoadingArtifacts.Plan(a[1], a[2], a[3], focus, side,
                            Integer.parseInt(a[5]), steps, decode(a[7]),
                            a[8], a[9], a[10], a[11], a[12], Long.parseLong(a[13]));
                }
                // Rows that fail the firewall are dropped from memory, and the next rewrite leaves
                // them out of the file.
                if (p != null && LoadingSafetyFirewall.validate(p).allowed()) PLANS.put(p.identity(), p);
            } catch (Throwable badRow) {}
        } catch (Throwable ignored) { PLANS.clear(); }
    }

    /**
     * Appends without a temp file. An empty or missing file first gets the '#' header line, which
     * readPlans skips. Otherwise a leading newline keeps the row from joining an unterminated last
     * line, and any blank line this leaves is skipped on read.
     */
    private static boolean appendDerivedPlan(GeneratedLoadingArtifacts.Plan plan) {
        if (planFile == null || plan == null) return false;
        try {
            Files.createDirectories(planFile.getParent());
            boolean empty = !Files.isRegularFile(planFile) || Files.size(planFile) == 0L;
            String prefix = empty ? "#" + PLAN_SCHEMA + "\n" : "\n";
            String encoded = encodePlan(plan);
            Files.writeString(planFile, prefix + encoded + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The plan goes into PLANS only for the rewrite and is removed again, so the caller registers
     * it only after checking the result. Success is judged by the rewrite of the plan file
     * completing.
     * With no plan file configured this always reports true.
     */
    private static boolean rewriteWith(GeneratedLoadingArtifacts.Plan plan) {
        if (plan == null) return false; PLANS.put(plan.identity(), plan); boolean written = rewritePlans();
        PLANS.remove(plan.identity());
        return written;
    }
    /**
     * Writes a '#' header and then every registered plan in registry order, through a temp file
     * and a move, so the file holds the whole registry.
     */
    private static boolean rewritePlans() {
        if (planFile == null) return true;
        try {
            Files.createDirectories(planFile.getParent());
            StringBuilder b = new StringBuilder("#").append(PLAN_SCHEMA).append('\n');
            for (GeneratedLoadingArtifacts.Plan p : PLANS.values()) {
                b.append(encodePlan(p)).append('\n');
            }
            Path tmp = planFile.resolveSibling(planFile.getFileName() + ".tmp");
            Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            try { Files.move(tmp, planFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (Throwable noAtomic) { Files.move(tmp, planFile, StandardCopyOption.REPLACE_EXISTING); }
            return true;
        } catch (Throwable ignored) { return false; }
    }
    /**
     * Free text is encoded as Base64url without padding, whose alphabet has no tab, comma or
     * semicolon, so it cannot break the row or step separators. The column order here must match
     * the v2 branch of readPlans.
     */
    private static String encodePlan(GeneratedLoadingArtifacts.Plan p) {
        return String.join("\t", PLAN_SCHEMA, clean(p.identity()), clean(p.semanticIdentity()),
                clean(p.sourceStrategyIdentity()), p.focus().name(),
                p.authoritySide().name(), Integer.toString(p.generation()), encodeSteps(p.steps()),
                encode(p.reason()), clean(p.sourceInstallationId()), clean(p.sourcePackExactId()),
                clean(p.sourcePackFamilyId()), clean(p.sourceEnvironmentIdentity()),
                clean(p.transferPriorPlanIdentity()), Long.toString(p.createdEpochMs()));
    }
    /**
     * Steps are joined by ';' and their fields by ','. The Base64 parameter goes last so
     * decodeSteps can split with a limit of 7.
     */
    private static String encodeSteps(List<GeneratedLoadingArtifacts.PlanStep> steps) {
        ArrayList<String> out = new ArrayList<>();
        for (GeneratedLoadingArtifacts.PlanStep s : steps) out.add(String.join(",", s.scope().name(),
                s.authoritySide().name(), s.capability().name(), Double.toString(s.scale()),
                Double.toString(s.weight()), clean(s.sourceToolIdentity()), encode(s.parameter())));
        return String.join(";", out);
    }
    /**
     * A step without exactly seven fields, or with an unknown enum name or a bad number, is
     * dropped on its own, and the plan still loads with the remaining steps. Each step's side is
     * parsed with the plan's side as the default.
     */
    private static List<GeneratedLoadingArtifacts.PlanStep> decodeSteps(
            String value, AdaptiveAuthoritySide.Side planSide) {
        ArrayList<GeneratedLoadingArtifacts.PlanStep> out = new ArrayList<>();
        if (value == null || value.isBlank()) return out;
        for (String row : value.split(";")) {
            String[] a = row.split(",", 7);
            if (a.length == 7) try {
                AdaptiveAuthoritySide.Side side =
                        AdaptiveAuthoritySide.parse(a[1], planSide);
                out.add(new GeneratedLoadingArtifacts.PlanStep(
                        GeneratedLoadingArtifacts.Scope.valueOf(a[0]), side,
                        LoadingSafetyFirewall.Capability.valueOf(a[2]), decode(a[6]),
                        Double.parseDouble(a[3]), Double.parseDouble(a[4]), a[5]));
            } catch (Throwable ignored) {}
        }
        return out;
    }
    /**
     * The v1 step layout has no side field: scope, capability, scale, weight, tool identity,
     * parameter.
     */
    private static List<GeneratedLoadingArtifacts.PlanStep> decodeLegacySteps(
            String value, AdaptiveAuthoritySide.Side side) {
        ArrayList<GeneratedLoadingArtifacts.PlanStep> out = new ArrayList<>();
        if (value == null || value.isBlank()) return out;
        for (String row : value.split(";")) {
            String[] a = row.split(",", 6);
            if (a.length == 6) try { out.add(new GeneratedLoadingArtifacts.PlanStep(
                    GeneratedLoadingArtifacts.Scope.valueOf(a[0]), side,
                    LoadingSafetyFirewall.Capability.valueOf(a[1]), decode(a[5]), Double.parseDouble(a[2]),
                    Double.parseDouble(a[3]), a[4])); } catch (Throwable ignored) {}
        }
        return out;
    }
    /**
     * Appends the retired plan to the cold file. A failed write is ignored, and the caller still
     * removes the plan from the registry.
     */
    private static void archive(GeneratedLoadingArtifacts.Plan p) {
        try { if (coldFile != null && p != null) { Files.createDirectories(coldFile.getParent());
            Files.writeString(coldFile, encodePlan(p) + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND); } }
        catch (Throwable ignored) {}
    }

    /**
     * The text is cleaned before encoding, so decode returns the cleaned form.
     */
    private static String encode(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(clean(s).getBytes(StandardCharsets.UTF_8)); }
    /**
     * Malformed Base64 decodes to an empty string rather than failing the row.
     */
    private static String decode(String s) { try { return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8); } catch (Throwable t) { return ""; } }
    private static String clean(String s) { return GeneratedLoadingArtifacts.clean(s); }
    /**
     * Truncates identities to 16 characters for diagnostic messages.
     */
    private static String shortId(String s) { return s == null ? "" : s.length() <= 16 ? s : s.substring(0, 16); }
}
