/*
 * Keeps background maintenance and repair work inside a per-session nanosecond budget. It learns
 * each kind of work's cost and defers, slices or cools down work so the owner thread stays
 * responsive. configure must run first: it resets the session, loads the persisted cost models and
 * policy from a tab-separated file, and rewrites that file in the newest schema. run and runSlice
 * then admit or skip work, charging measured cost to per-work CostModel entries and to a shared
 * debt that shrinks the effective budget. Research-classified work spends credit earned while a
 * window is open and eligibility is reported, and overruns and owner stalls raise pressure that
 * shortens slices and raises a skip stride. finishClean moves the cross-session policy scale,
 * persists it and logs a summary.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Locale;

/**
 * Cannot be instantiated; every field is static and shared by all callers in the process, and the
 * public entry points synchronize on the class.
 */
final class AdaptiveSelfLagGovernor {

    /**
     * Tags for the persisted row. read accepts any of the seven, but persist writes only V7, so
     * configure upgrades an older file by rewriting it.
     */
    private static final String SCHEMA_V1 = "renrelio-self-lag-v1";
    private static final String SCHEMA_V2 = "renrelio-self-lag-v2";
    private static final String SCHEMA_V3 = "renrelio-self-lag-v3";
    private static final String SCHEMA_V4 = "renrelio-self-lag-v4";
    private static final String SCHEMA_V5 = "renrelio-self-lag-v5";
    private static final String SCHEMA_V6 = "renrelio-self-lag-v6";
    private static final String SCHEMA_V7 = "renrelio-self-lag-v7";

    /**
     * Each constant has its own CostModel. isSafeResearchWork puts SEMANTIC_RECONCILE,
     * STORE_MAINTENANCE and every SURGICAL_REPAIR constant in the credit-funded research lane; the
     * other four draw on the session budget. Declaration order breaks ties in preferFairWork.
     * Constant names are written to the persisted file, so a renamed constant makes Work.valueOf
     * throw on load and that row's learned model is skipped.
     */
    enum Work {
        SEMANTIC_RECONCILE,
        WORKING_SET_COMPACT,
        COLD_ARCHIVE,
        PEER_MAINTENANCE,
        DERIVED_CACHE_MAINTENANCE,
        STORE_MAINTENANCE,
        SURGICAL_REPAIR_OPEN,
        SURGICAL_REPAIR_STRATEGY,
        SURGICAL_REPAIR_TOOL,
        SURGICAL_REPAIR_MINI,
        SURGICAL_REPAIR_RESEARCH,
        SURGICAL_REPAIR_PRIMITIVE,
        SURGICAL_REPAIR_PLAN,
        SURGICAL_REPAIR_CAPABILITY,
        SURGICAL_REPAIR_BIND
    }

    /**
     * runSlice calls it at most once per admission, passing the hard deadline in System.nanoTime
     * units.
     */
    @FunctionalInterface
    interface SliceTask {
        /**
         * Returning false means the work stopped at the deadline and is still pending; runSlice
         * then leaves the model's deferredSinceRun at one so reservation and fairness see it as
         * waiting.
         */
        boolean run(long hardDeadlineNanos);
    }

    /**
     * executed is false whenever admission was refused and the task was never called; complete is
     * only meaningful when executed is true.
     */
    record SliceResult(boolean executed, boolean complete) {}

    /**
     * The static initializer fills one model per Work, so MODELS.get never returns null for a
     * non-null Work. Learned fields survive configure; resetSession clears only the per-session
     * counters.
     */
    private static final EnumMap<Work, CostModel> MODELS = new EnumMap<>(Work.class);
    /**
     * Null when configure gets no data directory; read and persist then do nothing.
     */
    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * Stays at 3 ms only until configure replaces it with the maintenance budget for the identity.
     */
    private static long sessionBudgetNanos = 3_000_000L;
    private static long sessionSpentNanos;
    private static long externalOwnedMaintenanceNanos;
    private static long contextualOwnedWorkNanos;
    /**
     * Overrun debt. effectiveBudgetNanos subtracts a quarter of it, at most half the budget. It is
     * persisted, and configure halves it after loading.
     */
    private static long debtNanos;
    /**
     * Filled from the file's third column, then zeroed in configure; persist writes the literal 0
     * in its place.
     */
    private static long legacyGlobalCooldownUntilEpochMs;
    private static long runs;
    private static long skipped;
    private static long budgetOverrunNanos;
    /**
     * Credit that research slices spend. noteSafeResearchEligibility adds to it up to the credit
     * cap, and closeSafeResearchWindow trims it to the carry cap.
     */
    private static long safeResearchCreditNanos;
    private static long safeResearchGrantedNanos;
    private static long safeResearchSpentNanos;
    private static long safeResearchOverrunNanos;
    private static long safeResearchLastEligibleNs;
    private static boolean safeResearchWindowOpen;
    private static long safeResearchCarryEvents;
    private static long safeResearchExpiredNanos;
    private static long safeResearchCreditReservations;
    /**
     * Amount held back for safeResearchReservedWork. Any other research work sees its usable
     * credit reduced by this amount. There is only one reservation slot.
     */
    private static long safeResearchReservedNanos;
    private static Work safeResearchReservedWork;
    /**
     * Raised by research slices that overran their allowance. combinedPressureNanos merges it with
     * responsiveness pressure by taking the larger of the two.
     */
    private static long safeResearchPressureNanos;
    private static long safeResearchLaneCooldownUntilEpochMs;
    private static long safeResearchLaneCooldownEvents;
    /**
     * Raised when owner-thread stalls are reported through observeOwnedResponsiveness. Clean
     * reports, clean research runs and verified idle time drain it.
     */
    private static long responsivenessPressureNanos;
    private static long responsivenessOwnedStallSignals;
    private static long responsivenessOwnedCleanSignals;
    private static long responsivenessRecoveryEvents;
    private static long responsivenessMicroSliceRecoveries;
    private static long responsivenessLastStallEpochMs;
    private static long autonomousFairSelections;
    private static long autonomousFairRescues;
    /**
     * Cross-session multiplier, at most 1 and no lower than floor/reference. It shortens
     * deadline-native slices and the envelope scale. Only evaluateAutonomousPolicy changes it
     * during a session, and it is persisted in the V7 row.
     */
    private static double autonomousPolicyScale = 1.0d;
    /**
     * Scale before the latest adjustment. It lets evaluateAutonomousPolicy detect that the last
     * step reopened the envelope, so the step can be undone.
     */
    private static double autonomousPreviousPolicyScale = 1.0d;
    private static double autonomousPainEwma;
    private static double autonomousStarvationEwma;
    private static double autonomousLastSessionPain;
    private static long autonomousPolicyGeneration;
    private static long autonomousPolicyAdjustments;
    private static long autonomousPolicyRollbacks;
    private static String autonomousPolicyDecision = "BOOTSTRAP";
    private static double autonomousPolicyPainSample;
    private static double autonomousPolicyStarvationSample;
    private static long autonomousPolicyOutlierDiscounts;
    /**
     * Tag accepted by read, or "none" when no valid file was found. Any value other than V7 makes
     * configure rewrite the file.
     */
    private static String loadedSchema = "none";
    private static long implementationResets;
    private static long oversizedResearchDeferrals;

    static {
        // Pre-populates every Work so that lookups below need no null handling for a valid Work.
        for (Work work : Work.values()) MODELS.put(work, new CostModel());
    }

    private AdaptiveSelfLagGovernor() {}

    private static AdaptiveWorkingSetBudget.ResearchBudget researchBudget() {
        return AdaptiveWorkingSetBudget.research(identity);
    }

    /**
     * Must run before any admission call. It resets every session counter and policy field to
     * defaults, lets read overwrite debt, models and policy from disk, and only then softens the
     * carried state. The softening must follow read, or the loaded values would replace it.
     * Example: a stored debt of 8 ms starts the session at 4 ms.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id,
                                       SessionDiagnostics diag) {
        identity = id;
        diagnostics = diag;
        // Resolves to dataDir/adaptive-intelligence-v1/self-lag-v1.tsv.
        file = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("self-lag-v1.tsv");
        sessionBudgetNanos = AdaptiveWorkingSetBudget.current(id).maintenanceNanos();
        sessionSpentNanos = 0L;
        externalOwnedMaintenanceNanos = 0L;
        contextualOwnedWorkNanos = 0L;
        skipped = 0L;
        runs = 0L;
        budgetOverrunNanos = 0L;
        safeResearchCreditNanos = 0L;
        safeResearchGrantedNanos = 0L;
        safeResearchSpentNanos = 0L;
        safeResearchOverrunNanos = 0L;
        safeResearchLastEligibleNs = 0L;
        safeResearchWindowOpen = false;
        safeResearchCarryEvents = 0L;
        safeResearchExpiredNanos = 0L;
        safeResearchCreditReservations = 0L;
        safeResearchReservedNanos = 0L;
        safeResearchReservedWork = null;
        safeResearchPressureNanos = 0L;
        safeResearchLaneCooldownUntilEpochMs = 0L;
        safeResearchLaneCooldownEvents = 0L;
        responsivenessPressureNanos = 0L;
        responsivenessOwnedStallSignals = 0L;
        responsivenessOwnedCleanSignals = 0L;
        responsivenessRecoveryEvents = 0L;
        responsivenessMicroSliceRecoveries = 0L;
        responsivenessLastStallEpochMs = 0L;
        autonomousFairSelections = 0L;
        autonomousFairRescues = 0L;
        autonomousPolicyScale = 1.0d;
        autonomousPreviousPolicyScale = 1.0d;
        autonomousPainEwma = 0.0d;
        autonomousStarvationEwma = 0.0d;
        autonomousLastSessionPain = 0.0d;
        autonomousPolicyGeneration = 0L;
        autonomousPolicyAdjustments = 0L;
        autonomousPolicyRollbacks = 0L;
        autonomousPolicyDecision = "BOOTSTRAP";
        autonomousPolicyPainSample = 0.0d;
        autonomousPolicyStarvationSample = 0.0d;
        autonomousPolicyOutlierDiscounts = 0L;
        loadedSchema = "none";
        implementationResets = 0L;
        oversizedResearchDeferrals = 0L;
        // Only session counters and report flags are cleared here. Samples, EWMA, high water,
        // deferral counts and cooldowns remain unless read replaces them from a stored row.
        for (CostModel model : MODELS.values()) model.resetSession();
        debtNanos = 0L;
        legacyGlobalCooldownUntilEpochMs = 0L;
        read();
        // The rewrite happens before debt is halved, so an upgraded file keeps the loaded debt
        // rather than the softened value.
        if (!SCHEMA_V7.equals(loadedSchema)) persist();
        // The event carries the policy scale and generation as loaded, before this session's
        // evaluation.
        if (diagnostics != null) diagnostics.event("AUTONOMOUS_SELF_LAG_POLICY", "status=RUNTIME_ACTIVE schema=" + SCHEMA_V7 + " loadedSchema=" + loadedSchema + " scale=" + String.format(Locale.ROOT, "%.3f", autonomousPolicyScale) + " generation=" + autonomousPolicyGeneration + " authority=NONE");
        // Each startup keeps half of the carried debt.
        debtNanos = Math.max(0L, debtNanos / 2L);
        legacyGlobalCooldownUntilEpochMs = 0L;
        long now = System.currentTimeMillis();
        for (CostModel model : MODELS.values()) {
            // Cooldowns that have already expired are zeroed; a cooldown still in the future is
            // kept, so work cooled down just before a restart stays blocked.
            if (model.cooldownUntilEpochMs <= now) model.cooldownUntilEpochMs = 0L;
        }
    }

    /**
     * Admits a whole task against the session budget. The stride check comes first and consumes an
     * admission attempt. Then the task is refused if its model is cooling down, the budget is
     * spent, or the predicted cost exceeds what remains. Every refusal counts as a skip. Example:
     * effective budget 3 ms, spent 2 ms, predicted 1.5 ms gives remaining 1 ms, which is below 1.5
     * ms, so the task is skipped.
     */
    static synchronized boolean run(Work work, Runnable task) {
        if (work == null || task == null) return false;
        long now = System.currentTimeMillis();
        long effectiveBudget = effectiveBudgetNanos();
        long remaining = Math.max(0L, effectiveBudget - sessionSpentNanos);
        CostModel model = MODELS.get(work);
        long predicted = predictedCostNanos(work, model, effectiveBudget);
        // sliceable=false tells the self-repair stride source that this is whole-task admission.
        if (deferForOwnedWorkStride(work, model, false)) return false;
        if (now < model.cooldownUntilEpochMs || sessionSpentNanos >= effectiveBudget || predicted > remaining) {
            markSkipped(model);
            return false;
        }
        long start = System.nanoTime();
        try {
            task.run();
            // The finally block still charges the elapsed time if the task throws, and the
            // exception then propagates to the caller.
            return true;
        } finally {
            // A backwards nanoTime difference is clamped to zero so it cannot refund budget.
            long cost = Math.max(0L, System.nanoTime() - start);
            // The wall-clock time from admission, not the finish time, is the base for any
            // cooldown that recordRun sets.
            recordRun(work, model, cost, effectiveBudget, now, false);
        }
    }

    /**
     * Admits one bounded slice. The task gets a hard deadline equal to the earlier of the caller's
     * outer deadline and now plus the lane allowance. Research work draws on window credit, and
     * other work draws on the remaining session budget. Refusals return executed=false without
     * calling the task. The cost is recorded in finally, so a throwing task is still charged.
     */
    static synchronized SliceResult runSlice(Work work, long outerDeadlineNs, SliceTask task) {
        if (work == null || task == null) return new SliceResult(false, false);
        long nowMs = System.currentTimeMillis();
        long nowNs = System.nanoTime();
        long effectiveBudget = effectiveBudgetNanos();
        CostModel model = MODELS.get(work);
        boolean safeResearch = isSafeResearchWork(work);
        // sliceable=true lets the self-repair stride differ from the stride used for whole-task
        // admission.
        if (deferForOwnedWorkStride(work, model, true)) {
            return new SliceResult(false, false);
        }
        final long laneAllowance;
        long remaining;
        if (safeResearch) {
            // Safe research runs only inside an open window and spends only
            // earned credit; credit reserved for another stage is excluded.
            if (!safeResearchWindowOpen) { markSkipped(model); return new SliceResult(false, false); }
            // This lane-wide cooldown is set by research overruns in recordSafeResearchRun and is
            // cleared when the window closes.
            if (nowMs < safeResearchLaneCooldownUntilEpochMs) { markSkipped(model); return new SliceResult(false, false); }
            remaining = safeResearchCreditNanos;
            if (safeResearchReservedWork != null && work != safeResearchReservedWork) {
                // Example: credit 400 µs with 300 µs reserved for a different work leaves this
                // work 100 µs.
                remaining = Math.max(0L, remaining - Math.min(remaining, safeResearchReservedNanos));
            }
            long predicted = predictedCostNanos(work, model, effectiveBudget);
            long admissionCap = safeResearchStageAdmissionNanos();
            boolean deadlineNative = isDeadlineNativeResumable(work);
            // Deadline-native work may run a slice shorter than its prediction and resume later.
            // Other research work must fit its whole prediction under the stage admission cap.
            long nativeSliceCap = deadlineNative ? deadlineNativeSliceAllowanceNanos(admissionCap) : admissionCap;
            long reservation = deadlineNative ? Math.min(predicted, nativeSliceCap) : predicted;
            // A non-resumable research task larger than the cap cannot be admitted at all. It is
            // refused every time, but it is reported only once per session per model.
            if (!deadlineNative && reservation > admissionCap) {
                oversizedResearchDeferrals += 1L;
                if (!model.oversizedReported) {
                    model.oversizedReported = true;
                    // The predicted size is handed to the self-repair observer as an observed
                    // cost, so that component learns of the oversize even though the work never
                    // ran.
                    observeOwnedWork(work, reservation,
                            ownedWorkTargetBudgetNanos(work, effectiveBudget), true);
                    if (diagnostics != null) {
                        diagnostics.event("AUTONOMOUS_RESEARCH_ADMISSION",
                                "status=OVERSIZED work=" + work.name()
                                        + " predictedUs=" + (reservation / 1_000L)
                                        + " admissionCapUs=" + (admissionCap / 1_000L)
                                        + " action=self-repair executionAllowed=false authority=NONE");
                    }
                }
                markSkipped(model);
                return new SliceResult(false, false);
            }
            // Informational only: the slice is still admitted if the checks below pass, and the
            // event fires once per session per model.
            if (deadlineNative && predicted > admissionCap && !model.resumableAdmissionReported) {
                model.resumableAdmissionReported = true;
                if (diagnostics != null) {
                    diagnostics.event("AUTONOMOUS_RESEARCH_ADMISSION",
                            "status=RESUMABLE_SLICE_ADMITTED work=" + work.name()
                                    + " predictedUs=" + (predicted / 1_000L)
                                    + " sliceCapUs=" + (nativeSliceCap / 1_000L)
                                    + " admissionCapUs=" + (admissionCap / 1_000L)
                                    + " deadlineNative=true executionAllowed=bounded-slice authority=NONE");
                }
            }
            long minSlice = researchBudget().minSliceNanos();
            // The larger of the minimum slice and the minimum prediction is the least credit a
            // normal admission needs.
            long minCredit = Math.max(minSlice, researchBudget().minPredictionNanos());
            // A starved deadline-native lane may run a micro slice sized to
            // its remaining credit, without receiving any extra credit.
            boolean microRecovery = deadlineNative
                    && model.deferredSinceRun >= adaptiveStarvationAttempts()
                    && combinedPressureNanos() <= recoveryPressureCeilingNanos()
                    && responsivenessQuietForRecovery()
                    && remaining >= minSlice
                    && nowMs >= model.cooldownUntilEpochMs
                    && outerDeadlineNs > nowNs;
            // A micro slice needs all of: at least adaptiveStarvationAttempts deferrals, pressure
            // no higher than the recovery ceiling, a quiet period since the last stall, credit for
            // a minimum slice, no model cooldown, and a future outer deadline. Example: minSlice
            // 50 µs, minCredit 100 µs, reservation 300 µs, credit 120 µs gives a reservation of
            // 120 µs and a minCredit of 50 µs, so the gate below passes without any new credit.
            if (microRecovery && remaining < Math.max(minCredit, reservation)) {
                reservation = Math.max(minSlice, Math.min(remaining, nativeSliceCap));
                minCredit = minSlice;
                responsivenessMicroSliceRecoveries += 1L;
                if (!model.microRecoveryReported && diagnostics != null) {
                    model.microRecoveryReported = true;
                    // The diagnostic is limited to once per model until that model next records a
                    // run, but the recovery counter increments every time.
                    diagnostics.event("AUTONOMOUS_SELF_LAG_RECOVERY",
                            "status=MICRO_SLICE work=" + work.name()
                                    + " deferred=" + model.deferredSinceRun
                                    + " creditUs=" + (remaining / 1_000L)
                                    + " sliceUs=" + (reservation / 1_000L)
                                    + " pressureUs=" + (combinedPressureNanos() / 1_000L)
                                    + " extraCreditGranted=false authority=NONE");
                }
            }
            // This is the final research gate. Usable credit must cover both a minimum slice and
            // the reservation, and the model must not be cooling down.
            if (nowMs < model.cooldownUntilEpochMs
                    || remaining < minSlice
                    || remaining < Math.max(minCredit, reservation)
                    || outerDeadlineNs <= nowNs) {
                // A refusal here also raises deferredSinceRun, which moves the work toward micro
                // recovery and reservation.
                markSkipped(model);
                return new SliceResult(false, false);
            }
            // For deadline-native work the cap equals the pressure-shortened slice allowance, and
            // for other work it equals the stage admission cap. The allowance bounds the deadline;
            // the credit debit comes later and is based on the measured cost.
            long laneCap = isDeadlineNativeResumable(work)
                    ? deadlineNativeSliceAllowanceNanos(safeResearchStageAdmissionNanos())
                    : safeResearchStageAdmissionNanos();
            laneAllowance = Math.min(remaining, laneCap);
        } else {
            // Unlike run, there is no prediction check here, because the deadline handed to the
            // task bounds its time.
            remaining = Math.max(0L, effectiveBudget - sessionSpentNanos);
            long minSlice = researchBudget().minSliceNanos();
            // Other work is admitted against the remaining session budget.
            if (nowMs < model.cooldownUntilEpochMs || remaining < minSlice || outerDeadlineNs <= nowNs) {
                markSkipped(model);
                return new SliceResult(false, false);
            }
            laneAllowance = remaining;
        }
        // Saturating addition keeps a very large allowance from wrapping the deadline into the
        // past.
        long budgetDeadline = saturatingAdd(nowNs, laneAllowance);
        long hardDeadline = Math.min(outerDeadlineNs, budgetDeadline);
        // If the outer deadline leaves less than one minimum slice, the slice is refused rather
        // than run too short to be useful.
        if (hardDeadline - nowNs < researchBudget().minSliceNanos()) {
            markSkipped(model);
            return new SliceResult(false, false);
        }
        long start = System.nanoTime();
        boolean complete = false;
        try {
            // If the task throws, complete stays false and the finally block records cost and a
            // pending deferral before the exception propagates.
            complete = task.run(hardDeadline);
            return new SliceResult(true, complete);
        } finally {
            long cost = Math.max(0L, System.nanoTime() - start);
            // Overrun is measured against the slice allowance for deadline-native work and against
            // the full usable credit at admission for other research work.
            if (safeResearch) recordSafeResearchRun(
                    work, model, cost,
                    isDeadlineNativeResumable(work) ? laneAllowance : remaining,
                    effectiveBudget, nowMs);
            else recordRun(work, model, cost, effectiveBudget, nowMs, true);
            // Recording has just reset deferredSinceRun to zero, so an unfinished slice leaves it
            // at one and the work still counts as pending.
            if (!complete) {
                model.deferredSinceRun = Math.min(1_000_000, model.deferredSinceRun + 1);
            }
        }
    }

    /**
     * Opening grants nothing. Credit accrues only through later eligible calls, and clearing the
     * anchor keeps time before the opening from counting.
     */
    static synchronized void openSafeResearchWindow() {
        safeResearchWindowOpen = true;
        safeResearchLastEligibleNs = 0L;
    }

    /**
     * Grants credit for time spent continuously eligible. The first eligible call only sets an
     * anchor, and each later eligible call grants the elapsed time divided by the duty divisor. A
     * closed window or an ineligible call clears the anchor, so gaps earn nothing. Example: with
     * divisor 10, two eligible calls 5 ms apart grant 500 µs, clipped at the credit cap.
     */
    static synchronized void noteSafeResearchEligibility(boolean eligible) {
        long now = System.nanoTime();
        if (!safeResearchWindowOpen || !eligible) {
            safeResearchLastEligibleNs = 0L;
            return;
        }
        if (safeResearchLastEligibleNs <= 0L) {
            safeResearchLastEligibleNs = now;
            return;
        }
        // A clock that did not advance re-anchors without granting anything.
        if (now <= safeResearchLastEligibleNs) {
            safeResearchLastEligibleNs = now;
            return;
        }
        long elapsed = now - safeResearchLastEligibleNs;
        safeResearchLastEligibleNs = now;
        long grant = elapsed / Math.max(1, researchBudget().safeResearchDutyDivisor());
        if (grant <= 0L) return;
        long cap = safeResearchCreditCapNanos();
        long before = safeResearchCreditNanos;
        safeResearchCreditNanos = Math.min(cap, saturatingAdd(safeResearchCreditNanos, grant));
        // Records only what was actually added after clipping, so grants lost to the cap are not
        // counted.
        safeResearchGrantedNanos = saturatingAdd(safeResearchGrantedNanos, safeResearchCreditNanos - before);
        // The full grant, even the clipped part, also drains both pressure signals, because idle
        // eligible time shows the thread had room.
        recoverEnvelopeFromVerifiedIdle(Math.max(1L, grant));
    }

    /**
     * Closes the window, stops accrual and trims credit. Credit beyond the carry cap is counted as
     * expired, and the rest stays available for the next window.
     */
    static synchronized void closeSafeResearchWindow() {
        boolean wasOpen = safeResearchWindowOpen;
        safeResearchWindowOpen = false;
        safeResearchLastEligibleNs = 0L;
        // Unspent credit is carried up to the carry cap; the rest expires.
        long carryCap = safeResearchCarryCapNanos();
        // Example: credit 900 µs with carry cap 500 µs keeps 500 µs and adds 400 µs to the expired
        // total.
        long before = safeResearchCreditNanos;
        if (before > carryCap) {
            safeResearchCreditNanos = carryCap;
            safeResearchExpiredNanos = saturatingAdd(
                    safeResearchExpiredNanos, before - carryCap);
        }
        // A carry counts only when an open window ended with credit left over.
        if (wasOpen && safeResearchCreditNanos > 0L) safeResearchCarryEvents += 1L;
        // Reservations do not outlive the window; a deferred stage must reserve again in the next
        // window.
        clearSafeResearchReservation();
        // The lane cooldown does not carry over into the next window.
        safeResearchLaneCooldownUntilEpochMs = 0L;
    }

    /**
     * Ends the session in a fixed order. Policy evaluation comes first, so the persisted row and
     * the summary both carry the new scale and generation. Then the file is written, then the
     * summary event is logged. It does not reset counters; the next configure does that.
     */
    static synchronized void finishClean() {
        evaluateAutonomousPolicy();
        persist();
        if (diagnostics != null) diagnostics.event("ADAPTIVE_SELF_LAG",
                "spentUs=" + sessionSpentNanos / 1_000L
                + " budgetUs=" + sessionBudgetNanos / 1_000L
                + " effectiveBudgetUs=" + effectiveBudgetNanos() / 1_000L
                + " overrunUs=" + budgetOverrunNanos / 1_000L
                + " safeResearchSpentUs=" + safeResearchSpentNanos / 1_000L
                + " safeResearchGrantedUs=" + safeResearchGrantedNanos / 1_000L
                + " safeResearchCreditUs=" + safeResearchCreditNanos / 1_000L
                + " safeResearchOverrunUs=" + safeResearchOverrunNanos / 1_000L
                + " safeResearchCarryEvents=" + safeResearchCarryEvents
                + " safeResearchCreditReservations=" + safeResearchCreditReservations
                + " safeResearchReservedUs=" + safeResearchReservedNanos / 1_000L
                + " safeResearchReservedWork=" + (safeResearchReservedWork == null ? "NONE" : safeResearchReservedWork.name())
                + " safeResearchPressureUs=" + safeResearchPressureNanos / 1_000L
                + " safeResearchLaneCooldownEvents=" + safeResearchLaneCooldownEvents
                + " responsivenessPressureUs=" + responsivenessPressureNanos / 1_000L
                + " responsivenessOwnedStallSignals=" + responsivenessOwnedStallSignals
                + " responsivenessOwnedCleanSignals=" + responsivenessOwnedCleanSignals
                + " autonomousEnvelopeScale=" + String.format(Locale.ROOT, "%.3f", autonomousEnvelopeScale())
                + " autonomousStride=" + autonomousStrideMultiplier()
                + " autonomousRecoveryEvents=" + responsivenessRecoveryEvents
                + " autonomousMicroSliceRecoveries=" + responsivenessMicroSliceRecoveries
                + " autonomousFairSelections=" + autonomousFairSelections
                + " autonomousFairRescues=" + autonomousFairRescues
                + " autonomousPolicyScale=" + String.format(Locale.ROOT, "%.3f", autonomousPolicyScale)
                + " autonomousPolicyPain=" + String.format(Locale.ROOT, "%.3f", autonomousPainEwma)
                + " autonomousPolicyStarvation=" + String.format(Locale.ROOT, "%.3f", autonomousStarvationEwma)
                + " autonomousPolicyGeneration=" + autonomousPolicyGeneration
                + " autonomousPolicyAdjustments=" + autonomousPolicyAdjustments
                + " autonomousPolicyRollbacks=" + autonomousPolicyRollbacks
                + " autonomousPolicyDecision=" + autonomousPolicyDecision
                + " autonomousPolicyPainSample=" + String.format(Locale.ROOT, "%.3f", autonomousPolicyPainSample)
                + " autonomousPolicyStarvationSample=" + String.format(Locale.ROOT, "%.3f", autonomousPolicyStarvationSample)
                + " autonomousPolicyOutlierDiscounts=" + autonomousPolicyOutlierDiscounts
                + " safeResearchExpiredUs=" + safeResearchExpiredNanos / 1_000L
                + " safeResearchWindowOpen=" + safeResearchWindowOpen
                + " implementationResets=" + implementationResets
                + " oversizedResearchDeferrals=" + oversizedResearchDeferrals
                + " researchPolicy={" + AdaptiveWorkingSetBudget.researchSummary() + "}"
                + " externalOwnedUs=" + externalOwnedMaintenanceNanos / 1_000L
                + " contextualOwnedUs=" + contextualOwnedWorkNanos / 1_000L
                + " measuredOverheadUs=" + measuredOverheadNanos() / 1_000L
                + " debtUs=" + debtNanos / 1_000L + " runs=" + runs + " skipped=" + skipped + " work={" + workSummary() + "}");
    }

    /** Records work already executed by a component that owns its own transaction lifecycle. */
    static synchronized void recordExternalOwnedMaintenance(long nanos) {
        // Zero and negative durations are ignored. In this class the total is only reported and
        // added into measuredOverheadNanos.
        if (nanos > 0L) externalOwnedMaintenanceNanos += nanos;
    }

    /**
     * Records complete owner-timed work. This is accounting, not admission
     * control: it only counts toward the measured overhead.
     */
    static synchronized void recordContextualOwnedWork(long nanos) {
        // Zero and negative durations are dropped, just as in recordExternalOwnedMaintenance.
        if (nanos > 0L) contextualOwnedWorkNanos += nanos;
    }

    /**
     * Excludes research spending, which is tracked separately in safeResearchSpentNanos.
     */
    static synchronized long spentNanos() { return sessionSpentNanos; }

    static synchronized long externalOwnedMaintenanceNanos() { return externalOwnedMaintenanceNanos; }

    static synchronized long contextualOwnedWorkNanos() { return contextualOwnedWorkNanos; }

    /**
     * Sums session, research, external and contextual time. A negative total means the long sum
     * wrapped, and it is reported as Long.MAX_VALUE.
     */
    static synchronized long measuredOverheadNanos() {
        long total = sessionSpentNanos + safeResearchSpentNanos
                + externalOwnedMaintenanceNanos + contextualOwnedWorkNanos;
        return total < 0L ? Long.MAX_VALUE : total;
    }

    /**
     * Returns the configured budget before debt reduction; effectiveBudgetNanos gives the
     * admission limit.
     */
    static synchronized long budgetNanos() { return sessionBudgetNanos; }

    static synchronized long skipped() { return skipped; }

    static synchronized long budgetOverrunNanos() { return budgetOverrunNanos; }

    /**
     * Counts a refusal globally and per model, and advances deferredSinceRun up to one million.
     * That count drives starvation recovery, credit reservation, fairness scores and policy
     * starvation.
     */
    private static void markSkipped(CostModel model) {
        skipped++;
        model.sessionSkipped++;
        model.deferredSinceRun = Math.min(1_000_000, model.deferredSinceRun + 1);
    }

    /**
     * These five get slices capped by deadlineNativeSliceAllowanceNanos even when their prediction
     * exceeds the admission cap; all of them are also research work.
     */
    private static boolean isDeadlineNativeResumable(Work work) {
        // Work that honours the supplied deadline and resumes across slices.
        return work == Work.SEMANTIC_RECONCILE
                || work == Work.STORE_MAINTENANCE
                || work == Work.SURGICAL_REPAIR_STRATEGY
                || work == Work.SURGICAL_REPAIR_TOOL
                || work == Work.SURGICAL_REPAIR_RESEARCH;
    }

    /**
     * Sizes a resumable slice. The admission cap is bounded by the probe ceiling and scaled down
     * by the policy scale, then pressure shortens it by the factor base/(base+pressure), with
     * floors at 10% of base and at one minimum slice. Example: base 400 µs and pressure 400 µs
     * give 200 µs; pressure 10 ms gives a factor near 0.04, raised to 0.10, so 40 µs unless the
     * minimum slice is larger.
     */
    private static long deadlineNativeSliceAllowanceNanos(long admissionCap) {
        AdaptiveWorkingSetBudget.ResearchBudget research = researchBudget();
        long minSlice = Math.max(1L, research.minSliceNanos());
        long adaptiveCeiling = Math.max(minSlice, research.probeSliceCeilingNanos());
        long base = Math.max(minSlice, Math.min(admissionCap, adaptiveCeiling));
        // min(base, ...) keeps the policy scale from lengthening the slice even if the scale were
        // above 1.
        base = Math.max(minSlice, Math.min(base, Math.round(base * autonomousPolicyScale)));
        // Pressure shortens the bounded slice; it never lengthens it.
        long pressure = combinedPressureNanos();
        // With no pressure the policy-scaled base is used as is.
        if (pressure <= 0L) return base;
        double factor = (double) base / Math.max(base, saturatingAdd(base, pressure));
        long pressured = Math.round(base * Math.max(0.10d, Math.min(1.0d, factor)));
        return Math.max(minSlice, Math.min(base, pressured));
    }

    private static boolean isSafeResearchWork(Work work) {
        // Research work spends window credit in runSlice. Everything in the default branch is
        // checked against the remaining session budget instead.
        return switch (work) {
            // Every SURGICAL_REPAIR constant is listed, so a new repair stage must be added here
            // to use window credit.
            case SEMANTIC_RECONCILE,
                    STORE_MAINTENANCE,
                    SURGICAL_REPAIR_OPEN,
                    SURGICAL_REPAIR_STRATEGY,
                    SURGICAL_REPAIR_TOOL,
                    SURGICAL_REPAIR_MINI,
                    SURGICAL_REPAIR_RESEARCH,
                    SURGICAL_REPAIR_PRIMITIVE,
                    SURGICAL_REPAIR_PLAN,
                    SURGICAL_REPAIR_CAPABILITY,
                    SURGICAL_REPAIR_BIND -> true;
            default -> false;
        };
    }

    /**
     * The credit cap is at least one minimum slice, so the cap itself never prevents a minimum
     * slice.
     */
    private static long safeResearchCreditCapNanos() {
        return Math.max(researchBudget().minSliceNanos(),
                researchBudget().safeResearchCreditCapNanos());
    }

    /**
     * The carry cap never exceeds the credit cap, so carried credit always fits inside the next
     * window's cap.
     */
    private static long safeResearchCarryCapNanos() {
        return Math.min(safeResearchCreditCapNanos(),
                researchBudget().safeResearchCarryCapNanos());
    }

    /**
     * Bounds the per-stage admission between one minimum slice and the credit cap. Example: stage
     * admission 2 ms with a 1 ms credit cap gives 1 ms.
     */
    private static long safeResearchStageAdmissionNanos() {
        return Math.min(safeResearchCreditCapNanos(),
                Math.max(researchBudget().minSliceNanos(),
                        researchBudget().stageAdmissionNanos()));
    }

    /**
     * Reserves safe-research credit for a stage that has been deferred, so
     * other stages cannot spend the credit it needs first. No extra credit
     * is granted.
     */
    static synchronized boolean shouldReserveSafeResearchCreditFor(Work work) {
        // A positive target takes over the single reservation slot, replacing any reservation held
        // by another work. A zero target clears the slot and returns false.
        long target = safeResearchReservationTargetNanos(work);
        if (target <= 0L) {
            clearSafeResearchReservation();
            return false;
        }
        safeResearchReservedWork = work;
        safeResearchReservedNanos = target;
        CostModel model = MODELS.get(work);
        // The diagnostic and counter fire once per model until that model next records a run,
        // which resets the flag.
        if (!model.creditReservationReported) {
            model.creditReservationReported = true;
            safeResearchCreditReservations += 1L;
            if (diagnostics != null) diagnostics.event("AUTONOMOUS_RESEARCH_FAIRNESS",
                    "status=CREDIT_RESERVED work=" + work.name()
                            + " deferred=" + model.deferredSinceRun
                            + " creditUs=" + (safeResearchCreditNanos / 1_000L)
                            + " targetUs=" + (target / 1_000L)
                            + " maintenanceMayBorrowSurplus=true extraCreditGranted=false authority=NONE");
        }
        return true;
    }

    /**
     * Returns zero when no reservation applies: closed window, non-research or store maintenance,
     * never deferred, cooling down, a non-resumable prediction over the admission cap, or a target
     * over the credit cap. Otherwise the target is the prediction, capped at the slice allowance
     * for deadline-native work and raised to one minimum slice.
     */
    private static long safeResearchReservationTargetNanos(Work work) {
        if (work == null || !safeResearchWindowOpen
                || !isSafeResearchWork(work)
                // Store maintenance never reserves credit.
                || work == Work.STORE_MAINTENANCE) return 0L;
        CostModel model = MODELS.get(work);
        if (model == null || model.deferredSinceRun <= 0) return 0L;
        long nowMs = System.currentTimeMillis();
        if (nowMs < model.cooldownUntilEpochMs) return 0L;
        long effectiveBudget = effectiveBudgetNanos();
        long admissionCap = safeResearchStageAdmissionNanos();
        long predicted = predictedCostNanos(work, model, effectiveBudget);
        boolean deadlineNative = isDeadlineNativeResumable(work);
        if (!deadlineNative && predicted > admissionCap) return 0L;
        long target = deadlineNative
                ? Math.min(predicted, deadlineNativeSliceAllowanceNanos(admissionCap))
                : predicted;
        target = Math.max(researchBudget().minSliceNanos(), target);
        return target > safeResearchCreditCapNanos() ? 0L : target;
    }

    private static void clearSafeResearchReservation() {
        safeResearchReservedNanos = 0L;
        safeResearchReservedWork = null;
    }

    /**
     * Debits credit by the actual cost but never below zero, while the spent total records the
     * full cost. It resets the model's deferral and report state and releases this work's
     * reservation, then adjusts pressure, debt and cooldowns according to whether the slice
     * exceeded its admitted credit.
     */
    private static void recordSafeResearchRun(Work work, CostModel model, long cost,
                                              long admittedCredit, long effectiveBudget,
                                              long nowMs) {
        long debit = Math.min(safeResearchCreditNanos, cost);
        safeResearchCreditNanos -= debit;
        safeResearchSpentNanos = saturatingAdd(safeResearchSpentNanos, cost);
        runs++;
        model.sessionRuns++;
        model.sessionCostNanos = saturatingAdd(model.sessionCostNanos, cost);
        model.observe(cost);
        model.deferredSinceRun = 0;
        model.creditReservationReported = false;
        model.microRecoveryReported = false;
        if (safeResearchReservedWork == work) clearSafeResearchReservation();

        // The overrun is measured against the admitted credit; the session keeps only the largest
        // single overrun.
        long overrun = Math.max(0L, cost - admittedCredit);
        safeResearchOverrunNanos = Math.max(safeResearchOverrunNanos, overrun);
        if (overrun > 0L) {
            // An overrun raises research pressure and cools down the research lane.
            long pressureAdd = Math.max(overrun, cost / 4L);
            // Example: cost 800 µs against 500 µs admitted is a 300 µs overrun, larger than cost/4
            // of 200 µs, so pressure becomes the larger of half the old value and 300 µs, capped
            // at maxDebt. The lane cooldown only ever moves later.
            safeResearchPressureNanos = Math.min(
                    researchBudget().maxDebtNanos(),
                    Math.max(safeResearchPressureNanos / 2L, pressureAdd));
            long cooldownMs = adaptiveCooldownMs(
                    cost, Math.max(researchBudget().minSliceNanos(), admittedCredit));
            long until = nowMs + cooldownMs;
            if (until > safeResearchLaneCooldownUntilEpochMs) {
                safeResearchLaneCooldownUntilEpochMs = until;
                safeResearchLaneCooldownEvents += 1L;
            }
        } else {
            // A run within its credit drains research and responsiveness pressure by at least one
            // minimum slice, or by half the cost if that is larger.
            long decay = Math.max(
                    researchBudget().minSliceNanos(), Math.max(1L, cost / 2L));
            safeResearchPressureNanos = Math.max(0L, safeResearchPressureNanos - decay);

            // A clean research run that brings responsiveness pressure to zero counts as a
            // recovery, just as a clean owner signal does.
            long beforeResponse = responsivenessPressureNanos;
            responsivenessPressureNanos = Math.max(
                    0L, responsivenessPressureNanos - decay);
            if (beforeResponse > 0L && responsivenessPressureNanos == 0L) {
                responsivenessRecoveryEvents += 1L;
            }
        }
        // A run costing no more than the larger of 1 ms and half the effective budget, with no
        // overrun, repays a quarter of its cost. Anything else adds debt and cools this model
        // down. Example: budget 3 ms, a clean 1.2 ms run repays 300 µs; a 2 ms run adds 1 ms of
        // debt.
        if (cost <= Math.max(1_000_000L, effectiveBudget / 2L) && overrun <= 0L) {
            debtNanos = Math.max(0L, debtNanos - (cost / 4L));
        } else {
            long debtAdd = Math.max(cost / 2L, overrun);
            debtNanos = Math.min(researchBudget().maxDebtNanos(), debtNanos + debtAdd);
            model.cooldownUntilEpochMs = Math.max(
                    model.cooldownUntilEpochMs,
                    nowMs + adaptiveCooldownMs(
                            cost, Math.max(admittedCredit, effectiveBudget)));
        }
        // sliceable=true because research costs come from bounded slices.
        observeOwnedWork(work, cost, effectiveBudget, true);
    }

    /**
     * Charges the session budget. Here the overrun is total session spending beyond the effective
     * budget, not a per-run excess, so every run after the budget is exceeded adds debt and a
     * cooldown. Pressure is not touched on this path.
     */
    private static void recordRun(Work work, CostModel model, long cost,
                                  long effectiveBudget, long nowMs, boolean sliceable) {
        sessionSpentNanos += cost;
        runs++;
        model.sessionRuns++;
        model.sessionCostNanos += cost;
        model.observe(cost);
        model.deferredSinceRun = 0;
        model.creditReservationReported = false;
        model.microRecoveryReported = false;
        long overrun = Math.max(0L, sessionSpentNanos - effectiveBudget);
        budgetOverrunNanos = Math.max(budgetOverrunNanos, overrun);
        // Uses the same repay-or-penalize rule as the research path, but the cooldown severity is
        // measured against the effective budget.
        if (cost <= Math.max(1_000_000L, effectiveBudget / 2L) && overrun <= 0L) {
            debtNanos = Math.max(0L, debtNanos - (cost / 4L));
        } else {
            long debtAdd = Math.max(cost / 2L, overrun);
            debtNanos = Math.min(researchBudget().maxDebtNanos(), debtNanos + debtAdd);
            model.cooldownUntilEpochMs = Math.max(
                    model.cooldownUntilEpochMs,
                    nowMs + adaptiveCooldownMs(cost, effectiveBudget));
        }
        observeOwnedWork(work, cost, effectiveBudget, sliceable);
    }

    /**
     * The severity is cost divided by target, clamped to [0.5, 2.5], and scales the base cooldown;
     * the result is clamped to [1.5 s, 45 s]. Example: base 4000 ms with cost twice the target
     * gives 8000 ms; cost a tenth of the target still gives 2000 ms.
     */
    private static long adaptiveCooldownMs(long cost, long targetBudget) {
        AdaptiveWorkingSetBudget.ResearchBudget r = researchBudget();
        long target = Math.max(r.minSliceNanos(), targetBudget);
        double severity = Math.max(0.5d, Math.min(2.5d,
                (double) cost / (double) target));
        long cooldown = Math.round(r.localCooldownBaseMs() * severity);
        return Math.max(1_500L, Math.min(45_000L, cooldown));
    }

    private static void observeOwnedWork(
            Work work, long cost, long effectiveBudget, boolean sliceable) {
        // Any Throwable, including Errors, is swallowed, so the observer cannot interrupt the
        // accounting that follows it.
        try {
            AdaptiveSurgicalSelfRepair.observeOwnedWork(
                    work.name(), cost,
                    ownedWorkTargetBudgetNanos(work, effectiveBudget), sliceable);
        } catch (Throwable ignored) {
            // The self-repair primitive is only an observer; its failures are ignored.
        }
    }

    /**
     * Target handed to the self-repair observer. Research work gets the larger of the probe
     * ceiling and half the effective budget, capped at the stage admission and at least one
     * minimum slice. Other work gets half the effective budget, clamped between two minimum slices
     * and twice the stage admission.
     */
    private static long ownedWorkTargetBudgetNanos(Work work, long effectiveBudget) {
        long effective = Math.max(researchBudget().minSliceNanos() * 4L, effectiveBudget);
        if (isSafeResearchWork(work)) {
            AdaptiveWorkingSetBudget.ResearchBudget research = researchBudget();
            long laneTarget = Math.max(
                    research.probeSliceCeilingNanos(), effective / 2L);
            return Math.max(
                    research.minSliceNanos(),
                    Math.min(research.stageAdmissionNanos(), laneTarget));
        }
        return Math.max(
                researchBudget().minSliceNanos() * 2L,
                Math.min(researchBudget().stageAdmissionNanos() * 2L, effective / 2L));
    }

    /**
     * Lets only every stride-th admission attempt through. The stride is the self-repair local
     * stride (1 if that call fails) times the envelope stride, capped at 128. A starved model in a
     * quiet state uses the local stride only. Example: local 2 and envelope 3 give stride 6;
     * attempts 1 to 5 are skipped and attempt 6 passes.
     */
    private static boolean deferForOwnedWorkStride(Work work, CostModel model, boolean sliceable) {
        if (work == null || model == null) return false;
        int localStride;
        try {
            localStride = AdaptiveSurgicalSelfRepair.ownedWorkStrideMultiplier(
                    work.name(), sliceable);
        } catch (Throwable ignored) {
            localStride = 1;
        }
        // Higher pressure or a lower policy scale shrinks the envelope and raises this stride.
        int envelopeStride = autonomousStrideMultiplier();
        // A starved model in a quiet, low-pressure state is exempt from the
        // envelope stride; the local stride still applies.
        boolean starvationRecovery = model.deferredSinceRun >= adaptiveStarvationAttempts()
                && combinedPressureNanos() <= recoveryPressureCeilingNanos()
                && responsivenessQuietForRecovery();
        long stride = Math.max(1L, localStride);
        if (!starvationRecovery) {
            stride = Math.min(128L, stride * Math.max(1L, envelopeStride));
        }
        // With a stride of one the attempt counter is not advanced, so the phase starts fresh when
        // throttling begins.
        if (stride <= 1L) return false;
        long attempt = ++model.admissionAttempts;
        // Skipped attempts still count as deferrals, which can eventually qualify the model for
        // starvation recovery.
        if (Math.floorMod(attempt, stride) == 0L) return false;
        markSkipped(model);
        return true;
    }

    /**
     * Chooses between two works by fairnessScore, with ties going to the lower ordinal. It counts
     * each selection, and counts a rescue when the chosen work is starved. It does not reserve
     * credit or admit anything; the caller still goes through runSlice or run.
     */
    static synchronized Work preferFairWork(Work first, Work second) {
        if (first == null) return second;
        if (second == null) return first;
        long firstScore = fairnessScore(first);
        long secondScore = fairnessScore(second);
        Work chosen = firstScore == secondScore
                ? (first.ordinal() <= second.ordinal() ? first : second)
                : (firstScore > secondScore ? first : second);
        autonomousFairSelections += 1L;
        CostModel chosenModel = MODELS.get(chosen);
        if (chosenModel != null && chosenModel.deferredSinceRun >= adaptiveStarvationAttempts()) {
            autonomousFairRescues += 1L;
        }
        return chosen;
    }

    /**
     * Scores waiting age per unit of cost. costUnits is the prediction divided by the slice
     * quantum, rounded up. The score is (1+deferred)*1024/costUnits capped at one million, plus
     * 128 if the work has not run this session, plus 64 for deferred store maintenance. Example:
     * prediction 900 µs, quantum 300 µs, 5 deferrals: 6*1024/3 = 2048, then 2176 if not yet run.
     */
    private static long fairnessScore(Work work) {
        if (work == null) return Long.MIN_VALUE;
        CostModel model = MODELS.get(work);
        if (model == null) return 0L;
        long budget = Math.max(researchBudget().minSliceNanos(), effectiveBudgetNanos());
        long predicted = Math.max(
                researchBudget().minPredictionNanos(), predictedCostNanos(work, model, budget));
        long quantum = isDeadlineNativeResumable(work)
                ? Math.max(researchBudget().minSliceNanos(),
                        deadlineNativeSliceAllowanceNanos(safeResearchStageAdmissionNanos()))
                : Math.max(researchBudget().minSliceNanos(),
                        Math.min(predicted, safeResearchStageAdmissionNanos()));
        long costUnits = Math.max(1L, (predicted + quantum - 1L) / quantum);
        long age = 1L + model.deferredSinceRun;
        long base = Math.min(1_000_000L, (age * 1_024L) / costUnits);
        if (model.sessionRuns == 0L) base += 128L;
        if (work == Work.STORE_MAINTENANCE && model.deferredSinceRun > 0) base += 64L;
        return base;
    }

    /**
     * Pressure must fall to a quarter of the smaller of probe ceiling and stage admission, but no
     * lower than one minimum slice, before starvation recovery applies.
     */
    private static long recoveryPressureCeilingNanos() {
        AdaptiveWorkingSetBudget.ResearchBudget r = researchBudget();
        long min = Math.max(1L, r.minSliceNanos());
        long adaptive = Math.max(min, Math.min(
                r.probeSliceCeilingNanos(), r.stageAdmissionNanos()) / 4L);
        return Math.max(min, adaptive);
    }

    /**
     * Converts measured owner-thread occupancy into a local pressure signal.
     *
     * <p>This signal can shrink or pause new work, but it never grants
     * additional budget.</p>
     */
    static synchronized void observeOwnedResponsiveness(long costNanos,
                                                        long adaptiveBudgetNanos) {
        // Non-positive inputs are ignored. A stall, meaning cost over budget, sets pressure to the
        // larger of half the old pressure and max(excess, minSlice, cost/8), capped, and
        // timestamps the stall. A clean report drains pressure by max(minSlice, headroom/2).
        // Example: budget 2 ms and cost 5 ms give an excess of 3 ms, so pressure is at least 3 ms.
        if (costNanos <= 0L || adaptiveBudgetNanos <= 0L) return;
        long minSlice;
        long maxPressure;
        try {
            minSlice = Math.max(1L, researchBudget().minSliceNanos());
            maxPressure = Math.max(minSlice, researchBudget().maxDebtNanos());
        } catch (Throwable ignored) {
            // Fixed fallbacks keep the signal working if the research budget lookup throws.
            minSlice = 50_000L;
            maxPressure = 50_000_000L;
        }
        if (costNanos > adaptiveBudgetNanos) {
            long excess = costNanos - adaptiveBudgetNanos;
            long add = Math.max(excess, Math.max(minSlice, costNanos / 8L));
            responsivenessPressureNanos = Math.min(
                    maxPressure,
                    Math.max(responsivenessPressureNanos / 2L, add));
            responsivenessOwnedStallSignals += 1L;
            // This timestamp starts the quiet period that responsivenessQuietForRecovery waits out
            // before starvation recovery may apply.
            responsivenessLastStallEpochMs = System.currentTimeMillis();
            return;
        }
        responsivenessOwnedCleanSignals += 1L;
        long headroom = Math.max(0L, adaptiveBudgetNanos - costNanos);
        long decay = Math.max(minSlice, Math.max(1L, headroom / 2L));
        long before = responsivenessPressureNanos;
        responsivenessPressureNanos = Math.max(0L, responsivenessPressureNanos - decay);
        if (before > 0L && responsivenessPressureNanos == 0L) {
            responsivenessRecoveryEvents += 1L;
        }
    }

    /**
     * @return a request trimmed by the current autonomous envelope scale.
     * The result is constrained to {@code [min(minimum, requested),
     * requested]}; non-positive requests are returned unchanged.
     */
    static synchronized long responsivenessAdjustedBudgetNanos(long requestedNanos) {
        // Example: a 4 ms request at envelope scale 0.25 becomes 1 ms. It never drops below the
        // smaller of the request and one minimum slice, and it falls back to the unscaled request
        // if the lookup fails.
        if (requestedNanos <= 0L) return requestedNanos;
        try {
            long floor = Math.min(
                    requestedNanos, Math.max(1L, researchBudget().minSliceNanos()));
            long adjusted = Math.round(requestedNanos * autonomousEnvelopeScale());
            return Math.max(floor, Math.min(requestedNanos, adjusted));
        } catch (Throwable ignored) {
            return requestedNanos;
        }
    }

    /**
     * pressureScale is reference/(reference+pressure), multiplied by the policy scale, capped at 1
     * and floored at floor/reference. Example: reference 400 µs, pressure 400 µs and policy 0.8
     * give 0.5*0.8 = 0.4. If the budget lookup throws, the result is 1.0, which disables
     * throttling.
     */
    static synchronized double autonomousEnvelopeScale() {
        try {
            AdaptiveWorkingSetBudget.ResearchBudget r = researchBudget();
            long floor = Math.max(1L, r.minSliceNanos());
            long reference = Math.max(floor, Math.min(
                    r.stageAdmissionNanos(), r.probeSliceCeilingNanos()));
            long pressure = combinedPressureNanos();
            double pressureScale = pressure <= 0L
                    ? 1.0d
                    : (double) reference / Math.max(reference, saturatingAdd(reference, pressure));
            double floorScale = Math.min(1.0d, (double) floor / (double) reference);
            // Combines the persisted policy scale with current runtime pressure.
            double combined = Math.min(1.0d, pressureScale * autonomousPolicyScale);
            return Math.max(floorScale, combined);
        } catch (Throwable ignored) {
            return 1.0d;
        }
    }

    /**
     * The stride is ceil(1/scale), clamped to [1, 128]; scales of 0.999 and above count as
     * unthrottled. Example: scale 0.4 gives ceil(2.5) = 3.
     */
    static synchronized int autonomousStrideMultiplier() {
        double scale = autonomousEnvelopeScale();
        if (scale >= 0.999d) return 1;
        long stride = (long) Math.ceil(1.0d / Math.max(1.0d / 1_000_000.0d, scale));
        return (int) Math.max(1L, Math.min(128L, stride));
    }

    /**
     * The larger pressure wins, so either source alone can shrink slices and raise the stride.
     */
    private static long combinedPressureNanos() {
        return Math.max(safeResearchPressureNanos, responsivenessPressureNanos);
    }

    /**
     * Starvation means twice the stride, clamped to [2, 256], so a heavily throttled work must
     * wait proportionally longer. Example: stride 3 gives 6 deferrals.
     */
    private static int adaptiveStarvationAttempts() {
        long stride = Math.max(1L, autonomousStrideMultiplier());
        return (int) Math.max(2L, Math.min(256L, stride * 2L));
    }

    /**
     * Quiet means no stall recorded since configure, or at least the base cooldown since the last
     * stall; the fallback quiet period is 1.5 s.
     */
    private static boolean responsivenessQuietForRecovery() {
        if (responsivenessLastStallEpochMs <= 0L) return true;
        long quietMs;
        try {
            quietMs = Math.max(1L,
                    researchBudget().localCooldownBaseMs());
        } catch (Throwable ignored) {
            quietMs = 1_500L;
        }
        return System.currentTimeMillis() - responsivenessLastStallEpochMs >= quietMs;
    }

    /**
     * Drains both pressures by the earned amount and counts a recovery when the combined pressure
     * reaches zero.
     */
    private static void recoverEnvelopeFromVerifiedIdle(long earnedNanos) {
        if (earnedNanos <= 0L) return;
        long before = combinedPressureNanos();
        safeResearchPressureNanos = Math.max(0L, safeResearchPressureNanos - earnedNanos);
        responsivenessPressureNanos = Math.max(0L, responsivenessPressureNanos - earnedNanos);
        if (before > 0L && combinedPressureNanos() == 0L) {
            responsivenessRecoveryEvents += 1L;
        }
    }

    /**
     * Proposes the next bounded policy generation from session evidence.
     *
     * <p>Each session the scale moves a quarter of the way toward the desired
     * value; a reopening followed by worse pain is rolled back. The value is
     * persisted because it is a cross-session policy, not an instantaneous
     * measurement.</p>
     */
    private static void evaluateAutonomousPolicy() {
        // If the budget lookup throws, the method returns before changing anything, so neither the
        // scale nor the generation advances that session.
        final AdaptiveWorkingSetBudget.ResearchBudget r;
        try { r = researchBudget(); } catch (Throwable ignored) { return; }
        long effective = Math.max(1L, effectiveBudgetNanos());
        long laneRef = Math.max(1L, Math.max(r.minSliceNanos(),
                Math.min(r.stageAdmissionNanos(), r.probeSliceCeilingNanos())));
        // There are three pain ratios: session overrun against the effective budget, worst
        // research overrun against the lane reference, and current pressure against the lane
        // reference. Raw pain is the largest of the three.
        double budgetPain = (double) budgetOverrunNanos / (double) effective;
        double lanePain = (double) safeResearchOverrunNanos / (double) laneRef;
        double pressurePain = (double) combinedPressureNanos() / (double) laneRef;
        double rawPain = Math.max(budgetPain, Math.max(lanePain, pressurePain));

        // Finds the research model with the highest session cost, keeping its run count; on a tie
        // the strict comparison keeps the earlier constant.
        long totalSafeCost = 0L;
        long dominantCost = 0L;
        int dominantRuns = 0;
        for (Work work : Work.values()) {
            if (!isSafeResearchWork(work)) continue;
            CostModel m = MODELS.get(work);
            if (m == null) continue;
            totalSafeCost = saturatingAdd(totalSafeCost, Math.max(0L, m.sessionCostNanos));
            if (m.sessionCostNanos > dominantCost) {
                dominantCost = m.sessionCostNanos;
                dominantRuns = (int) Math.min(Integer.MAX_VALUE,
                        Math.max(0L, m.sessionRuns));
            }
        }
        // A single-run component that dominates safe-research cost is treated
        // as an isolated timing outlier, and its lane pain is discounted.
        boolean isolatedTimingOutlier = dominantRuns <= 1
                && dominantCost > 0L
                && totalSafeCost > 0L
                && dominantCost >= Math.round(totalSafeCost * 0.80d)
                && lanePain > Math.max(budgetPain, pressurePain);
        // When the outlier test holds, research lane pain is dropped and only budget and pressure
        // pain count.
        double painNow = isolatedTimingOutlier ? Math.max(budgetPain, pressurePain) : rawPain;
        if (isolatedTimingOutlier) autonomousPolicyOutlierDiscounts += 1L;

        // Only research works that never ran this session but were deferred contribute. Each is
        // normalized by the starvation threshold and capped at 1. Because the average cannot
        // exceed the maximum, starvationNow equals the largest individual value.
        int relevant = 0;
        double starvationSum = 0.0d;
        double starvationMax = 0.0d;
        int starvationTarget = Math.max(1, adaptiveStarvationAttempts());
        for (Work work : Work.values()) {
            if (!isSafeResearchWork(work)) continue;
            CostModel m = MODELS.get(work);
            if (m == null) continue;
            relevant++;
            if (m.sessionRuns == 0L && m.deferredSinceRun > 0) {
                double individual = Math.min(1.0d,
                        (double) m.deferredSinceRun / (double) starvationTarget);
                starvationSum += individual;
                starvationMax = Math.max(starvationMax, individual);
            }
        }
        double starvationAverage = relevant <= 0 ? 0.0d : starvationSum / (double) relevant;
        double starvationNow = Math.max(starvationAverage, starvationMax);
        autonomousPolicyPainSample = painNow;
        autonomousPolicyStarvationSample = starvationNow;
        autonomousPainEwma = ewma(autonomousPainEwma, painNow);
        autonomousStarvationEwma = ewma(autonomousStarvationEwma, starvationNow);

        long floor = Math.max(1L, r.minSliceNanos());
        long reference = Math.max(floor, Math.min(
                r.stageAdmissionNanos(), r.probeSliceCeilingNanos()));
        double floorScale = Math.min(1.0d, (double) floor / (double) reference);
        // The geometric mean of the smoothed and current pain is zero whenever this session's pain
        // is zero, so one clean session removes pain from the desired scale.
        double effectivePain = Math.sqrt(
                Math.max(0.0d, autonomousPainEwma) * Math.max(0.0d, painNow));
        double effectiveStarvation = Math.max(autonomousStarvationEwma, starvationNow);
        // desired = (1+s)/(1+s+p). Example: starvation 0 and pain 1 give 0.5; starvation 1 and
        // pain 1 give about 0.667. Starvation pulls the scale back toward 1.
        double desired = (1.0d + effectiveStarvation)
                / (1.0d + effectiveStarvation + Math.max(0.0d, effectivePain));
        desired = Math.max(floorScale, Math.min(1.0d, desired));

        double before = autonomousPolicyScale;
        // Moves a quarter of the way toward desired. Example: scale 1.0 with desired 0.5 proposes
        // 0.875.
        double proposed = Math.max(floorScale, Math.min(1.0d, (before * 0.75d) + (desired * 0.25d)));
        // A rollback needs both conditions: the last step raised the scale, and this session's
        // pain rose with a research overrun. The scale then returns to the previous value, never
        // above the current one.
        boolean hadReopened = before > autonomousPreviousPolicyScale + 0.000001d;
        boolean painWorsened = painNow > autonomousLastSessionPain && safeResearchOverrunNanos > 0L;
        if (hadReopened && painWorsened) {
            proposed = Math.max(floorScale, Math.min(before, autonomousPreviousPolicyScale));
            autonomousPolicyDecision = "ROLLBACK_REOPEN";
            autonomousPolicyRollbacks += 1L;
        } else if (proposed < before - 0.000001d) {
            autonomousPolicyDecision = isolatedTimingOutlier
                    ? "HOLD_EXTERNAL_TIMING_ANOMALY" : "CONTRACT_PAIN";
            autonomousPolicyAdjustments += 1L;
        } else if (proposed > before + 0.000001d) {
            autonomousPolicyDecision = effectiveStarvation > effectivePain
                    ? "REOPEN_STARVATION" : "RECOVER_CLEAN";
            autonomousPolicyAdjustments += 1L;
        } else {
            autonomousPolicyDecision = isolatedTimingOutlier
                    ? "HOLD_EXTERNAL_TIMING_ANOMALY" : "HOLD";
        }
        // Shifts the history so the next session can judge whether this step was a reopening.
        autonomousPreviousPolicyScale = before;
        autonomousPolicyScale = proposed;
        autonomousLastSessionPain = painNow;
        autonomousPolicyGeneration += 1L;
        if (diagnostics != null) diagnostics.event("AUTONOMOUS_SELF_LAG_POLICY",
                "decision=" + autonomousPolicyDecision
                        + " generation=" + autonomousPolicyGeneration
                        + " scale=" + String.format(Locale.ROOT, "%.3f", autonomousPolicyScale)
                        + " previous=" + String.format(Locale.ROOT, "%.3f", before)
                        + " pain=" + String.format(Locale.ROOT, "%.3f", painNow)
                        + " rawPain=" + String.format(Locale.ROOT, "%.3f", rawPain)
                        + " painEwma=" + String.format(Locale.ROOT, "%.3f", autonomousPainEwma)
                        + " starvation=" + String.format(Locale.ROOT, "%.3f", starvationNow)
                        + " starvationEwma=" + String.format(Locale.ROOT, "%.3f", autonomousStarvationEwma)
                        + " isolatedTimingOutlier=" + isolatedTimingOutlier
                        + " authority=NONE extraBudgetGranted=false");
    }

    /**
     * Samples are clamped to [0, 64]. A zero previous value takes the sample directly, so the
     * first evaluation, or one after a zero average, does not start from zero.
     */
    private static double ewma(double previous, double sample) {
        double bounded = Math.max(0.0d, Math.min(64.0d, sample));
        if (previous <= 0.0d) return bounded;
        return (previous * 0.75d) + (bounded * 0.25d);
    }

    /**
     * Reduces the budget by a quarter of the debt, at most half the budget, and never below the
     * larger of four minimum slices and a tenth of the budget. Example: budget 3 ms with debt 4 ms
     * subtracts min(1.5 ms, 1 ms), giving 2 ms.
     */
    private static long effectiveBudgetNanos() {
        long floor = Math.max(researchBudget().minSliceNanos() * 4L, sessionBudgetNanos / 10L);
        return Math.max(floor, sessionBudgetNanos - Math.min(sessionBudgetNanos / 2L, debtNanos / 4L));
    }

    /**
     * An unmeasured work predicts a fixed fraction of the effective budget. A measured work
     * predicts the larger of 1.25×EWMA and 0.85×high water. Both are floored at the minimum
     * prediction. Example: EWMA 400 µs and high water 1 ms give max(500, 850) = 850 µs.
     */
    private static long predictedCostNanos(Work work, CostModel model, long effectiveBudget) {
        if (model.samples <= 0L) {
            // The switch expression has no default, so adding a Work constant without a case here
            // fails to compile.
            double fraction = switch (work) {
                case SEMANTIC_RECONCILE -> 0.50d;
                case STORE_MAINTENANCE, SURGICAL_REPAIR_OPEN,
                        SURGICAL_REPAIR_STRATEGY, SURGICAL_REPAIR_TOOL,
                        SURGICAL_REPAIR_MINI, SURGICAL_REPAIR_RESEARCH,
                        SURGICAL_REPAIR_PRIMITIVE, SURGICAL_REPAIR_PLAN,
                        SURGICAL_REPAIR_CAPABILITY, SURGICAL_REPAIR_BIND,
                        DERIVED_CACHE_MAINTENANCE -> 0.25d;
                case PEER_MAINTENANCE -> 0.25d;
                case WORKING_SET_COMPACT -> 0.35d;
                case COLD_ARCHIVE -> 0.50d;
            };
            return Math.max(researchBudget().minPredictionNanos(),
                    Math.round(effectiveBudget * fraction));
        }
        long ewmaGuard = Math.round(model.ewmaNanos * 1.25d);
        long highGuard = Math.round(model.highWaterNanos * 0.85d);
        return Math.max(researchBudget().minPredictionNanos(),
                Math.max(ewmaGuard, highGuard));
    }

    /**
     * Predictions here use the undiscounted session budget rather than the debt-reduced one, so
     * unmeasured works may show a larger figure than admission uses.
     */
    private static String workSummary() {
        StringBuilder out = new StringBuilder();
        long now = System.currentTimeMillis();
        for (Work work : Work.values()) {
            if (out.length() > 0) out.append(',');
            CostModel m = MODELS.get(work);
            out.append(work.name().toLowerCase(Locale.ROOT))
                    .append('=')
                    .append("pred:").append(predictedCostNanos(work, m,
                            Math.max(researchBudget().minSliceNanos() * 4L, sessionBudgetNanos)) / 1_000L).append("us/run:")
                    .append(m.sessionRuns).append("/skip:").append(m.sessionSkipped).append("/avg:")
                    .append(m.sessionRuns == 0L ? 0L : (m.sessionCostNanos / m.sessionRuns / 1_000L)).append("us/defer:")
                    .append(m.deferredSinceRun).append("/cooldownMs:")
                    .append(Math.max(0L, m.cooldownUntilEpochMs - now));
        }
        return out.toString();
    }

    /**
     * The file holds one tab-separated line: schema, debt, the legacy cooldown, an identity column
     * written by persist, encoded models, and six V7 policy columns. A missing file, blank
     * content, an unknown tag or fewer than four columns leaves loadedSchema at "none". A failure
     * partway keeps whatever was assigned before it.
     */
    private static void read() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            String raw = Files.readString(file, StandardCharsets.UTF_8).trim();
            if (raw.isEmpty()) return;
            String[] parts = raw.split("\\t", -1);
            if (parts.length < 4 || (!SCHEMA_V1.equals(parts[0]) && !SCHEMA_V2.equals(parts[0])
                    && !SCHEMA_V3.equals(parts[0]) && !SCHEMA_V4.equals(parts[0])
                    && !SCHEMA_V5.equals(parts[0]) && !SCHEMA_V6.equals(parts[0])
                    && !SCHEMA_V7.equals(parts[0]))) return;
            loadedSchema = parts[0];
            debtNanos = parseLong(parts[1], 0L);
            legacyGlobalCooldownUntilEpochMs = parseLong(parts[2], 0L);
            // V1 rows carry no model column, so their models keep their current values.
            if (!SCHEMA_V1.equals(parts[0]) && parts.length >= 5) readModels(parts[4], parts[0]);
            // Policy columns are read only from a V7 row with all eleven columns; older schemas
            // keep the defaults configure set.
            if (SCHEMA_V7.equals(parts[0]) && parts.length >= 11) {
                autonomousPolicyScale = clampScale(parseDouble(parts[5], 1.0d));
                autonomousPreviousPolicyScale = clampScale(
                        parseDouble(parts[6], autonomousPolicyScale));
                autonomousLastSessionPain = Math.max(0.0d, parseDouble(parts[7], 0.0d));
                autonomousPainEwma = Math.max(0.0d, parseDouble(parts[8], 0.0d));
                autonomousStarvationEwma = Math.max(0.0d, parseDouble(parts[9], 0.0d));
                autonomousPolicyGeneration = Math.max(0L, parseLong(parts[10], 0L));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Rows are separated by semicolons and columns by commas: name, a version marker for V5 to V7,
     * then samples, EWMA, high water, deferrals and an optional cooldown. Each row fails on its
     * own, so unknown names or bad numbers drop only that row.
     */
    private static void readModels(String encoded, String schema) {
        if (encoded == null || encoded.isBlank()) return;
        // V7 uses the V6 model layout, with a fingerprint in the second column.
        boolean v6 = SCHEMA_V6.equals(schema) || SCHEMA_V7.equals(schema);
        for (String row : encoded.split(";")) {
            String[] cols = row.split(",", -1);
            if (cols.length < 5) continue;
            try {
                Work work = Work.valueOf(cols[0]);
                CostModel m = MODELS.get(work);
                final int o;
                if (v6) {
                    if (cols.length < 7) continue;
                    String storedFingerprint = clean(cols[1]);
                    String currentFingerprint =
                            AdaptiveImplementationFingerprint.forWork(work);
                    // A fingerprint that differs from the current
                    // AdaptiveImplementationFingerprint.forWork value discards the row's learning
                    // and counts an implementation reset.
                    if (!storedFingerprint.equals(currentFingerprint)) {
                        implementationResets += 1L;
                        continue;
                    }
                    o = 2;
                } else {
                    // A V5 row is kept only if its revision matches legacyWorkRevision. Rows from
                    // older schemas, and V5 rows with fewer than seven columns, have no marker, so
                    // their fields start at offset 1.
                    boolean v5 = SCHEMA_V5.equals(schema) && cols.length >= 7;
                    if (v5) {
                        int storedRevision = (int) Math.max(1L, parseLong(cols[1], 1L));
                        if (storedRevision != legacyWorkRevision(work)) continue;
                        o = 2;
                    } else {
                        o = 1;
                    }
                }
                // Negative stored values are raised to zero, so a corrupt row cannot create
                // negative predictions.
                m.samples = Math.max(0L, parseLong(cols[o], 0L));
                m.ewmaNanos = Math.max(0L, parseLong(cols[o + 1], 0L));
                m.highWaterNanos = Math.max(0L, parseLong(cols[o + 2], 0L));
                m.deferredSinceRun = Math.max(0, (int) Math.min(Integer.MAX_VALUE,
                        parseLong(cols[o + 3], 0L)));
                m.cooldownUntilEpochMs = cols.length > o + 4 ? Math.max(0L, parseLong(cols[o + 4], 0L)) : 0L;
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Writes the whole state to a .tmp sibling and then moves it over the target. An atomic move
     * is tried first, with a plain replacing move if that fails. Every failure is swallowed, so a
     * failed write leaves the session running on memory alone.
     */
    private static void persist() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            // The column order must match what read indexes: schema 0, debt 1, legacy cooldown 2,
            // identity 3, models 4, policy 5 to 10.
            String row = String.join("\t", SCHEMA_V7,
                    Long.toString(debtNanos),
                    "0",
                    identity == null ? "" : clean(identity.packExactId()),
                    encodeModels(),
                    Double.toString(autonomousPolicyScale),
                    Double.toString(autonomousPreviousPolicyScale),
                    Double.toString(autonomousLastSessionPain),
                    Double.toString(autonomousPainEwma),
                    Double.toString(autonomousStarvationEwma),
                    Long.toString(autonomousPolicyGeneration)) + "\n";
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, row, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable atomicFallback) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Emits the V6/V7 model layout for every Work in declaration order, including a fingerprint so
     * that readModels can discard rows when it changes.
     */
    private static String encodeModels() {
        StringBuilder out = new StringBuilder();
        for (Work work : Work.values()) {
            if (out.length() > 0) out.append(';');
            CostModel m = MODELS.get(work);
            out.append(work.name())
                    .append(',').append(AdaptiveImplementationFingerprint.forWork(work))
                    .append(',').append(m.samples)
                    .append(',').append(m.ewmaNanos)
                    .append(',').append(m.highWaterNanos)
                    .append(',').append(m.deferredSinceRun)
                    .append(',').append(m.cooldownUntilEpochMs);
        }
        return out.toString();
    }

    /**
     * Revisions checked only against V5 rows: SURGICAL_REPAIR_PLAN expects 2 and every other work
     * expects 1.
     */
    private static int legacyWorkRevision(Work work) {
        return work == Work.SURGICAL_REPAIR_PLAN ? 2 : 1;
    }

    /**
     * Clamps at Long.MAX_VALUE when a positive addend would overflow; negative addends are added
     * directly.
     */
    private static long saturatingAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return left + right;
    }

    /**
     * Any failure, including a null value, yields the fallback.
     */
    private static long parseLong(String value, long fallback) {
        try { return Long.parseLong(value); } catch (Throwable ignored) { return fallback; }
    }

    private static double parseDouble(String value, double fallback) {
        try { return Double.parseDouble(value); } catch (Throwable ignored) { return fallback; }
    }

    /**
     * A non-finite value becomes 1.0. Otherwise the value is clamped to [floor/reference, 1], the
     * same range evaluateAutonomousPolicy keeps. If the lookup throws, [0.01, 1] is used.
     */
    private static double clampScale(double value) {
        if (!Double.isFinite(value)) return 1.0d;
        try {
            AdaptiveWorkingSetBudget.ResearchBudget r = researchBudget();
            long floor = Math.max(1L, r.minSliceNanos());
            long reference = Math.max(floor, Math.min(
                    r.stageAdmissionNanos(), r.probeSliceCeilingNanos()));
            double floorScale = Math.min(1.0d, (double) floor / (double) reference);
            return Math.max(floorScale, Math.min(1.0d, value));
        } catch (Throwable ignored) {
            return Math.max(0.01d, Math.min(1.0d, value));
        }
    }

    /**
     * Replaces tabs and line breaks so a stored value cannot split the row or shift the persisted
     * columns.
     */
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * samples, ewmaNanos, highWaterNanos, deferredSinceRun and cooldownUntilEpochMs are persisted
     * across sessions; the session counters and report flags are cleared by resetSession.
     * deferredSinceRun is capped at one million wherever it is incremented.
     */
    private static final class CostModel {
        long samples;
        long ewmaNanos;
        long highWaterNanos;
        int deferredSinceRun;
        long sessionRuns;
        long sessionSkipped;
        long sessionCostNanos;
        long cooldownUntilEpochMs;
        long admissionAttempts;
        boolean oversizedReported;
        boolean resumableAdmissionReported;
        boolean creditReservationReported;
        boolean microRecoveryReported;

        /**
         * The report flags are cleared here so each diagnostic can fire again once per session.
         */
        void resetSession() {
            sessionRuns = 0L;
            sessionSkipped = 0L;
            sessionCostNanos = 0L;
            // The stride phase restarts with each session.
            admissionAttempts = 0L;
            oversizedReported = false;
            resumableAdmissionReported = false;
            creditReservationReported = false;
            microRecoveryReported = false;
        }

        /**
         * Blends a new cost into the EWMA with weight 0.25. The high water decays 10% per
         * observation unless the new cost exceeds it. Example: high water 1 ms and cost 500 µs
         * give max(500, 900) = 900 µs.
         */
        void observe(long cost) {
            if (cost < 0L) return;
            // The first sample seeds the EWMA directly instead of blending it with zero.
            if (samples <= 0L) ewmaNanos = cost;
            else ewmaNanos = Math.round((ewmaNanos * 0.75d) + (cost * 0.25d));
            highWaterNanos = Math.max(cost, Math.round(highWaterNanos * 0.90d));
            samples++;
        }
    }
}
