/*
 * Runs registered background probe work in small time-boxed slices, only on client ticks that the
 * caller marks as a safe menu. A tick opens a window if none is open; an unsafe tick closes it and
 * hands per-probe evidence to the experiment, governance, proof and self-repair collaborators.
 * Within a window, each tick first offers a turn to pending repair work, then to periodic semantic
 * or store maintenance, and otherwise to one pending probe chosen round-robin. Probe cost history
 * sets both the slice budget and how often the probe may run. Overruns that are too large pause
 * the window until the next one opens. `configure` must come before `register`, because it clears
 * every probe.
 */
package org.renrelio;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Time-bounded scheduler that runs registered probe slices during safe menu windows.
 *
 * <p>Each probe runs on a tick stride derived from its recorded cost, and the window pauses once
 * slice overruns exceed the allowed excess.</p>
 */
final class AdaptiveSurgicalProbeRuntime {
    /**
     * Readiness callback for a probe; `isPending` turns a throw from it into "not pending".
     */
    @FunctionalInterface
    interface Pending { boolean get(); }

    /**
     * One bounded unit of probe work; it receives an absolute `System.nanoTime` deadline and
     * returns whether this run completed.
     */
    @FunctionalInterface
    interface Slice { boolean run(long deadlineNs); }

    /**
     * Per-probe registration plus cost statistics, which `strideFor` and `sliceBudgetNanos` read
     * to pace and size later slices.
     */
    private static final class Probe {
        final String id;
        final GeneratedLoadingArtifacts.Scope parent;
        final Pending pending;
        final Slice slice;
        long runs;
        long completedRuns;
        long skipped;
        long totalNanos;
        long ewmaNanos;
        long highWaterNanos;
        long overruns;
        long failures;

        Probe(String id, GeneratedLoadingArtifacts.Scope parent, Pending pending, Slice slice) {
            this.id = clean(id);
            // A null scope falls back to SELF_OVERHEAD, so `sliceBudgetNanos` always has a scope
            // to scale by.
            this.parent = parent == null ? GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD : parent;
            this.pending = pending;
            this.slice = slice;
        }

        boolean isPending() {
            try { return pending != null && pending.get(); } catch (Throwable ignored) { return false; }
        }

        /**
         * Folds one slice's measured cost into the running statistics; a cost above the budget the
         * slice was given counts as an overrun.
         */
        void observe(long cost, boolean complete, long budget) {
            runs++;
            if (complete) completedRuns++;
            totalNanos += Math.max(0, cost);
            // Smoothed cost with weight 0.25 on the newest sample, seeded by the first sample;
            // e.g. an average of 1000 and a cost of 2000 gives 1250.
            ewmaNanos = ewmaNanos <= 0 ? cost : Math.round(ewmaNanos * 0.75 + cost * 0.25);
            // Peak decays by 8% per run unless a new cost exceeds it; e.g. a peak of 2000 and a
            // cost of 500 gives 1840.
            highWaterNanos = Math.max(cost, Math.round(highWaterNanos * 0.92));
            if (cost > budget) overruns++;
        }
    }

    /**
     * Immutable snapshot of one probe's counters, passed to collaborators when a window opens or
     * closes.
     */
    record ProbeEvidence(String id, long runs, long completedRuns, long failures, long totalNanos, long overruns, boolean pending) {}

    /**
     * Insertion-ordered, so round-robin selection follows registration order; re-registering an id
     * replaces the probe but keeps its position.
     */
    private static final Map<String, Probe> PROBES = new LinkedHashMap<>();
    private static SessionDiagnostics diagnostics;
    private static AdaptiveLoadLearning.Identity runtimeIdentity;
    private static boolean client;
    private static boolean safeWindow;
    private static boolean pausedForWindow;
    private static long ticks;
    private static long windowStartedNs;
    private static long windowSlices;
    private static long windowNanos;
    private static long windowExcessNanos;
    private static long sessionSlices;
    private static long sessionNanos;
    private static long sessionOverruns;
    /**
     * Round-robin position shared across ticks; it only ever increments, and `floorMod` keeps the
     * index valid after int overflow.
     */
    private static int cursor;

    private AdaptiveSurgicalProbeRuntime() {}

    /**
     * Resets all window and session counters and drops every registered probe, so registrations
     * must follow this call.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity identity, SessionDiagnostics diag, boolean isClient) {
        diagnostics = diag;
        runtimeIdentity = identity;
        client = isClient;
        AdaptiveSurgicalSelfRepair.configure(dataDir, identity, diag, isClient);
        AdaptivePrimitiveProofRuntime.configure(dataDir, identity, diag);
        AdaptivePrimitiveExperimentRuntime.configure(dataDir, identity, diag);
        AdaptivePrimitiveGovernanceBridge.configure(dataDir, identity, diag);
        AdaptiveStoreMaintenance.configure(dataDir, identity, diag);
        safeWindow = false;
        pausedForWindow = false;
        ticks = 0L;
        windowStartedNs = 0L;
        windowExcessNanos = 0L;
        windowNanos = 0L;
        windowSlices = 0L;
        sessionOverruns = 0L;
        sessionNanos = 0L;
        sessionSlices = 0L;
        cursor = 0;
        PROBES.clear();
    }

    /** Configures without a data directory or identity. */
    static synchronized void configure(SessionDiagnostics diag, boolean isClient) {
        configure(null, null, diag, isClient);
    }

    /**
     * Ignored on a non-client runtime or with a blank id or missing callback; a duplicate id
     * replaces the old probe and discards its statistics.
     */
    static synchronized void register(String id, GeneratedLoadingArtifacts.Scope parent, Pending pending, Slice slice) {
        String key = clean(id);
        if (!client || key.isBlank() || pending == null || slice == null) return;
        PROBES.put(key, new Probe(key, parent, pending, slice));
    }

    /**
     * Called once per client tick; at most one slice runs per tick, and each early `return` below
     * ends the tick's work.
     */
    static synchronized void onClientTick(boolean safeMenu, boolean budgetAvailable, long basePerTickNs) {
        if (!client) return;
        ticks++;
        // Any unsafe tick ends the window before anything else can run.
        if (!safeMenu) { closeWindow("unsafe-boundary"); return; }
        if (!safeWindow) openWindow();
        // Reports eligibility even when no work follows, so the governor sees ticks where budget
        // is missing or the window is paused.
        AdaptiveSelfLagGovernor.noteSafeResearchEligibility(budgetAvailable && !pausedForWindow);
        if (!budgetAvailable || pausedForWindow) return;
        boolean repairPending = AdaptiveSurgicalSelfRepair.hasPendingRepairOpportunity();
        AdaptiveSelfLagGovernor.Work repairWork = repairPending ? AdaptiveSurgicalSelfRepair.nextPendingRepairWork() : null;
        // Repair work gets a dedicated turn on every eighth tick (ticks 8, 16, ...), with a
        // deadline of at least 250 microseconds; the tick ends only if the governor reports that
        // the slice executed.
        if (repairPending && (ticks & 7L) == 0L
                && AdaptiveSelfLagGovernor.runSlice(repairWork,
                saturatingAdd(System.nanoTime(), Math.max(250_000L, basePerTickNs)),
                AdaptiveSurgicalSelfRepair::advanceOnePendingRepair).executed()) return;
        // On other ticks, pending repair still asks the governor whether to reserve research
        // credit for it.
        if (repairPending && repairWork != null) {
            AdaptiveSelfLagGovernor.shouldReserveSafeResearchCreditFor(repairWork);
        }

        int maintenanceStride = AdaptiveWorkingSetBudget.storage().maintenanceTickStride();
        // Maintenance runs only on ticks that are multiples of the storage stride; a stride of
        // zero or less disables it.
        if (maintenanceStride > 0 && Math.floorMod(ticks, (long) maintenanceStride) == 0L) {
            AdaptiveWorkingSetBudget.ResearchBudget research = AdaptiveWorkingSetBudget.research();
            // The maintenance slice is the quarter stage admission, raised to the minimum slice,
            // capped at the probe ceiling, and never below the per-tick base.
            long maintenanceSlice = Math.max(basePerTickNs, Math.min(research.probeSliceCeilingNanos(), Math.max(research.minSliceNanos(),
                    research.stageAdmissionNanos() / 4L)));
            boolean semanticPending = AdaptiveSemanticEvolution.pending();
            boolean storePending = AdaptiveStoreMaintenance.pending();
            // The governor picks which of the two maintenance kinds goes first.
            AdaptiveSelfLagGovernor.Work first = AdaptiveSelfLagGovernor.preferFairWork(
                    semanticPending ? AdaptiveSelfLagGovernor.Work.SEMANTIC_RECONCILE : null,
                    storePending ? AdaptiveSelfLagGovernor.Work.STORE_MAINTENANCE : null);
            // The other kind, if it is pending, becomes the fallback, so both can be tried on the
            // same tick.
            AdaptiveSelfLagGovernor.Work second = first == AdaptiveSelfLagGovernor.Work.SEMANTIC_RECONCILE
                    ? (storePending ? AdaptiveSelfLagGovernor.Work.STORE_MAINTENANCE : null)
                    : (semanticPending ? AdaptiveSelfLagGovernor.Work.SEMANTIC_RECONCILE : null);
            // The work kind selects the matching `runSlice` target; an executed slice ends the
            // tick before any probe runs.
            if (first != null && (first == AdaptiveSelfLagGovernor.Work.SEMANTIC_RECONCILE
                    ? AdaptiveSelfLagGovernor.runSlice(first, saturatingAdd(System.nanoTime(), Math.max(research.minSliceNanos(), maintenanceSlice)), AdaptiveSemanticEvolution::runSlice)
                    : AdaptiveSelfLagGovernor.runSlice(first, saturatingAdd(System.nanoTime(), Math.max(research.minSliceNanos(), maintenanceSlice)), AdaptiveStoreMaintenance::runSlice)).executed()) return;
            if (second != null && (second == AdaptiveSelfLagGovernor.Work.SEMANTIC_RECONCILE
                    ? AdaptiveSelfLagGovernor.runSlice(second, saturatingAdd(System.nanoTime(), Math.max(research.minSliceNanos(), maintenanceSlice)), AdaptiveSemanticEvolution::runSlice)
                    : AdaptiveSelfLagGovernor.runSlice(second, saturatingAdd(System.nanoTime(), Math.max(research.minSliceNanos(), maintenanceSlice)), AdaptiveStoreMaintenance::runSlice)).executed()) return;
        }

        if (PROBES.isEmpty()) return;
        Probe probe = nextPending();
        if (probe == null) return;
        int stride = strideFor(probe);
        // Probes are paced by counting selections: with stride 4, counts 8 and 12 run while 9 to
        // 11 only increment `skipped`; the cursor has already moved, so the next tick considers
        // the following probe.
        if ((probe.runs + probe.skipped) % stride != 0L) { probe.skipped++; return; }

        long budget = sliceBudgetNanos(basePerTickNs, probe);
        long now = System.nanoTime();
        long deadline = saturatingAdd(now, budget);
        boolean complete = false;
        long start = now;
        AdaptiveSurgicalSelfRepair.beginSlice(probe.id, budget);
        try {
            complete = probe.slice.run(deadline);
        } catch (Throwable t) {
            probe.failures++;
            pausedForWindow = true;
            if (diagnostics != null) diagnostics.event("SURGICAL_PROBE_RUNTIME", "status=PROBE_FAILED probe=" + probe.id
                    + " error=" + t.getClass().getSimpleName() + " executionAllowed=false");
        } finally {
            // Cost is measured from just before the run, so it includes any time spent in a
            // throwing slice.
            long cost = Math.max(0L, System.nanoTime() - start);
            probe.observe(cost, complete, budget);
            AdaptiveSurgicalSelfRepair.observeSlice(probe.id, cost, budget, complete);
            AdaptivePrimitiveGovernanceBridge.recordExecution(probe.id, cost, complete);
            windowSlices++;
            sessionSlices++;
            windowNanos += cost;
            sessionNanos += cost;
            AdaptiveSelfLagGovernor.recordContextualOwnedWork(cost);
            // Only an overrun can trigger backoff; per-window excess accumulates across slices
            // until the window reopens.
            if (cost > budget) {
                sessionOverruns++;
                long excess = cost - budget;
                windowExcessNanos += excess;
                long elapsed = Math.max(0L, System.nanoTime() - windowStartedNs);
                AdaptiveWorkingSetBudget.ResearchBudget research = AdaptiveWorkingSetBudget.research();
                // Allowance grows with window age: stage admission plus elapsed nanoseconds
                // divided by at least 500, capped at three times the credit cap; e.g. 10 s elapsed
                // with divisor 1000 adds 10 ms.
                long excessAllowance = Math.min(research.safeResearchCreditCapNanos() * 3L,
                        research.stageAdmissionNanos() + Math.round((double) elapsed / Math.max(500, research.safeResearchDutyDivisor())));
                // A single slice this large pauses at once; e.g. a 0.5 ms budget with a 1 ms
                // ceiling gives max(2 ms, 4 ms) = 4 ms.
                long severeSingle = Math.max(research.probeSliceCeilingNanos() * 2L, budget * 8L);
                if (cost >= severeSingle || windowExcessNanos >= excessAllowance) {
                    pausedForWindow = true;
                    if (diagnostics != null) diagnostics.event("SURGICAL_PROBE_RUNTIME", "status=BACKOFF probe=" + probe.id
                            + " costUs=" + cost / 1_000 + " budgetUs=" + budget / 1_000
                            + " excessUs=" + windowExcessNanos / 1_000 + " allowanceUs=" + excessAllowance / 1_000
                            + " resume=next-safe-window executionAllowed=false");
                }
            }
        }
    }


    /**
     * Forwards step markers from inside a running slice to self-repair; it is unsynchronized and
     * adds no runtime state.
     */
    static void markStep(String probeId, String stepId) {
        AdaptiveSurgicalSelfRepair.markStep(probeId, stepId);
    }

    static void observeAtomicStep(String probeId, String stepId, long costNanos) {
        AdaptiveSurgicalSelfRepair.observeAtomic(probeId, stepId, costNanos);
    }

    /** Closes the current safe window at an explicit unsafe boundary. */
    static synchronized void forceUnsafeBoundary(String reason) { closeWindow(clean(reason).isBlank() ? "explicit-boundary" : clean(reason)); }

    /**
     * Counts pending probes the same way as `pendingCount`, which means it invokes every probe's
     * readiness callback.
     */
    static synchronized String summary() {
        int pending = 0;
        for (Probe p : PROBES.values()) if (p.isPending() && AdaptiveSurgicalSelfRepair.canRun(p.id)) pending++;
        return "registered=" + PROBES.size() + " pending=" + pending + " slices=" + sessionSlices
                + " spentUs=" + sessionNanos / 1_000 + " overruns=" + sessionOverruns + " safeWindow=" + safeWindow
                + " paused=" + pausedForWindow + " selfRepair={" + AdaptiveSurgicalSelfRepair.summary() + "}";
    }

    /**
     * Starts fresh window accounting and clears any pause from the previous window before
     * experiments receive the current evidence.
     */
    private static void openWindow() {
        safeWindow = true;
        AdaptiveSelfLagGovernor.openSafeResearchWindow();
        pausedForWindow = false;
        windowStartedNs = System.nanoTime();
        windowSlices = 0L;
        windowNanos = 0L;
        windowExcessNanos = 0L;
        AdaptivePrimitiveExperimentRuntime.openWindow(probeEvidence());
        boolean repairPending = AdaptiveSurgicalSelfRepair.hasPendingRepairOpportunity();
        if (diagnostics != null && (anyPending() || repairPending)) diagnostics.event("SURGICAL_PROBE_RUNTIME",
                "status=SAFE_WINDOW_OPEN pending=" + pendingCount() + " repairPending=" + repairPending + " executionAllowed=false authority=NONE");
    }

    /**
     * With no open window, only the governor is told to close, so repeated unsafe ticks skip the
     * evidence hand-off.
     */
    private static void closeWindow(String reason) {
        if (!safeWindow) {
            AdaptiveSelfLagGovernor.closeSafeResearchWindow();
            return;
        }
        safeWindow = false;
        long elapsed = Math.max(0L, System.nanoTime() - windowStartedNs);
        List<ProbeEvidence> evidence = probeEvidence();
        // Each collaborator call is isolated, so one throwing does not stop the later hand-offs or
        // the final reset of the pause flag.
        try { AdaptivePrimitiveExperimentRuntime.closeWindow(evidence, elapsed, pausedForWindow, reason); } catch (Throwable ignored) {}
        try { AdaptivePrimitiveGovernanceBridge.reconcile(); } catch (Throwable ignored) {}
        AdaptiveSelfLagGovernor.closeSafeResearchWindow();
        if (diagnostics != null && DurableSemanticProbeLedger.pendingEventCount() > 0) diagnostics.event("ADAPTIVE_SEMANTIC_BOUNDARY",
                "status=DEFERRED_DERIVED_FLUSH pending=" + DurableSemanticProbeLedger.pendingEventCount()
                        + " reason=" + clean(reason) + " executionAllowed=false authority=NONE");
        try { AdaptiveSurgicalSelfRepair.flush(); } catch (Throwable ignored) {}
        try { AdaptivePrimitiveProofRuntime.observeWindow(evidence, reason, pausedForWindow); } catch (Throwable ignored) {}
        boolean repairPending = AdaptiveSurgicalSelfRepair.hasPendingRepairOpportunity();
        if (diagnostics != null && (windowSlices > 0L || anyPending() || repairPending)) {
            diagnostics.event("SURGICAL_PROBE_RUNTIME", "status=SAFE_WINDOW_CLOSE reason=" + clean(reason)
                    + " wallMs=" + elapsed / 1_000_000L
                    + " slices=" + windowSlices + " spentUs=" + windowNanos / 1_000
                    + " excessUs=" + windowExcessNanos / 1_000 + " pending=" + pendingCount() + " repairPending=" + repairPending + " executionAllowed=false authority=NONE");
        }
        // Cleared last, so the collaborators above still see whether this window had been paused.
        pausedForWindow = false;
    }

    /**
     * Scans at most one full lap from the cursor and returns the first probe that is both pending
     * and permitted by self-repair, or null.
     */
    private static Probe nextPending() {
        if (PROBES.isEmpty()) return null;
        List<Probe> list = new ArrayList<>(PROBES.values());
        for (int n = 0; n < list.size(); n++) {
            int i = Math.floorMod(cursor++, list.size());
            Probe p = list.get(i);
            if (p.isPending() && AdaptiveSurgicalSelfRepair.canRun(p.id)) return p;
        }
        return null;
    }

    /**
     * Returns how many selections separate runs, between 2 and the adaptive maximum; a probe that
     * has never run gets 2.
     */
    private static int strideFor(Probe p) {
        if (p == null || p.runs <= 0L) return 2;
        AdaptiveWorkingSetBudget.ResearchBudget research = AdaptiveWorkingSetBudget.research();
        long ceiling = Math.max(research.minSliceNanos(), research.probeSliceCeilingNanos());
        long reference = Math.max(research.minSliceNanos(), p.ewmaNanos);
        long high = Math.max(reference, p.highWaterNanos);
        int base;
        // E.g. a 1 ms ceiling and a peak of 0.8 ms reach the 0.7 ms threshold, giving base 4.
        if (high >= ceiling * 2L) base = 10;
        else if (high >= Math.round(ceiling * 1.25)) base = 6;
        else if (high >= Math.round(ceiling * 0.70)) base = 4;
        else base = 2;

        // Self-repair, experiment and governance multipliers compose with the cost-derived
        // stride; the result is clamped to an adaptive ceiling.
        long adjusted = (long) base
                * Math.max(1, AdaptiveSurgicalSelfRepair.strideMultiplier(p.id))
                * Math.max(1, AdaptivePrimitiveExperimentRuntime.strideMultiplier(p.id))
                * Math.max(1, AdaptivePrimitiveGovernanceBridge.strideMultiplier(p.id));
        // The cap is 16 plus half the discovery surfaces, bounded to 16 to 128; with 40 surfaces
        // it is 36, so base 4 with multipliers 2, 1 and 1 yields 8.
        long adaptiveMax = Math.max(16L, Math.min(128L,
                16L + AdaptiveWorkingSetBudget.current(runtimeIdentity).discoverySurfaces() / 2L));
        return (int) Math.min(adaptiveMax, Math.max(2L, adjusted));
    }

    /**
     * Nominal budget from the per-tick base, scope and regime, raised to 1.2 times the predicted
     * cost, then clamped between floor and ceiling before the repair and governor reductions.
     */
    private static long sliceBudgetNanos(long basePerTickNs, Probe probe) {
        AdaptiveWorkingSetBudget.ResearchBudget research = AdaptiveWorkingSetBudget.research();
        long base = Math.max(research.minSliceNanos(), basePerTickNs);
        GeneratedLoadingArtifacts.Scope parent = probe == null ? GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD : probe.parent;
        double scopeScale;
        try { scopeScale = AdaptiveLoadingRegime.scopeBudgetScale(parent); } catch (Throwable ignored) { scopeScale = 1.0; }
        double regimeScale;
        // Memory pressure cuts the nominal budget to 60%; a failing regime lookup leaves it
        // unscaled.
        try { regimeScale = AdaptiveLoadingRegime.current() == AdaptiveLoadingRegime.Regime.MEMORY_PRESSURE ? 0.60 : 1.0; }
        catch (Throwable ignored) { regimeScale = 1.0; }
        // Scope scale is clamped to 0.55 to 1.20; e.g. a base of 1 ms, fraction 0.5 and scope 2.0
        // give 0.6 ms.
        long nominal = Math.round(base * research.probeBaseFraction()
                * Math.max(0.55, Math.min(1.20, scopeScale)) * regimeScale);
        long learned = 0L;
        if (probe != null && probe.runs > 0L) {
            // Prediction takes the larger of the smoothed cost and 80% of the peak; e.g. 0.4 ms
            // and 0.7 ms give 0.56 ms, so learned is 0.672 ms.
            long predicted = Math.max(probe.ewmaNanos, Math.round(probe.highWaterNanos * 0.80));
            learned = Math.round(Math.max(0L, predicted) * 1.20);
        }
        long floor = Math.max(25_000L, research.minSliceNanos() / 2L);
        long ceiling = Math.max(floor, research.probeSliceCeilingNanos());
        long raw = Math.max(floor, Math.min(ceiling, Math.max(nominal, learned)));
        double repairScale = AdaptiveSurgicalSelfRepair.budgetScale(probe == null ? "" : probe.id);
        long locallyRepaired = Math.max(floor, Math.min(ceiling, Math.round(raw * repairScale)));
        // The governor's figure can only lower the budget, never below the floor.
        return Math.max(floor, Math.min(locallyRepaired,
                AdaptiveSelfLagGovernor.responsivenessAdjustedBudgetNanos(locallyRepaired)));
    }

    private static List<ProbeEvidence> probeEvidence() {
        ArrayList<ProbeEvidence> out = new ArrayList<>();
        for (Probe p : PROBES.values())
            out.add(new ProbeEvidence(p.id, p.runs, p.completedRuns, p.failures,
                    p.totalNanos, p.overruns, p.isPending()));
        // The snapshot is unmodifiable, so collaborators cannot alter the list that is handed on.
        return List.copyOf(out);
    }

    private static boolean anyPending() { return pendingCount() > 0; }

    private static int pendingCount() {
        int n = 0;
        for (Probe p : PROBES.values()) if (p.isPending() && AdaptiveSurgicalSelfRepair.canRun(p.id)) n++;
        return n;
    }

    /**
     * Caps at `Long.MAX_VALUE` so a huge budget cannot wrap a deadline negative; only positive `b`
     * is checked.
     */
    private static long saturatingAdd(long a, long b) {
        if (b > 0L && a > Long.MAX_VALUE - b) return Long.MAX_VALUE;
        return a + b;
    }

    /**
     * Null becomes empty, and tabs and line breaks become spaces, so ids and reasons stay on one
     * line in diagnostic events.
     */
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }
}
