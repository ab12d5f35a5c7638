/*
 * Records how long RenreLio's own probe slices, atomic steps and owned work take, in State rows
 * keyed by probe, step, pack, transformation fingerprint and runtime side, and turns overruns into
 * strikes and soft pressure. Those levels answer canRun, strideMultiplier and budgetScale, and
 * severe, heavy or escalating observations queue PendingRepair entries. advanceOnePendingRepair
 * then moves the oldest entry through opening a registry opportunity, starting a surgical chain
 * cursor and advancing it before a deadline, and removes the entry when it finishes or fails.
 * configure must run first to set identity and the file and to enable recording; flush writes the
 * rows back as tab-separated text.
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
import java.util.Locale;
import java.util.Map;

/**
 * Bounded autonomous self-repair for RenreLio's own synchronous work.
 *
 * <p>Slice and owned-work costs are tracked per probe, step, pack, transform and side.
 * Overruns raise strikes and soft pressure, which throttle or quarantine the probe and
 * queue repair opportunities that are advanced step by step within a deadline.</p>
 */
final class AdaptiveSurgicalSelfRepair {
	/**
	 * Written both as the header line and as the first field of every row; read skips any row
	 * whose first field differs.
	 */
	private static final String SCHEMA = "renrelio-surgical-self-repair-v1";

	/**
	 * Picked by chooseRepair; in the code shown it is only reported in diagnostics and in the
	 * pending repair's source text.
	 */
	private enum RepairPrimitive { COOPERATIVE_DEFER, FAIL_CLOSED_QUARANTINE, INCREMENTAL_REBUILD_CANDIDATE, SELECTIVE_RECOMPUTE_CANDIDATE, DURABLE_CHECKPOINT_DEFER, UNRESOLVED }

	/**
	 * directlyApplied is true for the defer and quarantine primitives and false for the rebuild,
	 * recompute and unresolved candidates.
	 */
	private record RepairDecision(RepairPrimitive primitive,
	                              AdaptiveSurgicalOpportunityRegistry.Family family,
	                              boolean directlyApplied) {}

	/**
	 * One learned row per key. All text fields pass through clean so they cannot break a TSV row;
	 * strikes stay within 0 to 12, softDebt within 0 to 32 and softPressure within 0 to 2.
	 */
	private static final class State {
		final String probe; final String step; final String pack; final String transform; final String side;
		long samples; long overruns; int strikes; int goodStreak; int softDebt; int softPressure; long ewmaNanos; long highWaterNanos; long lastEpochMs;
		State(String p, String s, String pack, String transform, String side) { probe = clean(p); step = clean(s); this.pack = clean(pack); this.transform = clean(transform); this.side = clean(side); }
	}

	/**
	 * Per-thread slice state. Until beginSlice sets probe, markStep and observeAtomic calls that
	 * name a non-blank probe are ignored.
	 */
	private static final class SliceContext {
		String probe = ""; String step = "slice-total"; long budgetNanos; boolean severeAttributed;
	}

	/**
	 * key is probe|step|family|transform for queued observations, or "resume|" plus the registry
	 * identity for a restored deferred opportunity.
	 */
	private record PendingRepair(String key, String probe, String step,
	                             AdaptiveSurgicalOpportunityRegistry.Family family,
	                             String risk, double observedMs, String source) {}

	private static final Map<String, State> STATES = new LinkedHashMap<>();
	/**
	 * These three maps share keys. The first key in PENDING_REPAIRS decides which repair advances,
	 * and eviction removes a key from all three together.
	 */
	private static final Map<String, PendingRepair> PENDING_REPAIRS = new LinkedHashMap<>();
	private static final Map<String, AdaptiveSurgicalOpportunityRegistry.Opportunity> PENDING_OPPORTUNITIES = new LinkedHashMap<>();
	private static final Map<String, AdaptiveLoadingIntelligence.SurgicalChainCursor> PENDING_CURSORS = new LinkedHashMap<>();
	/**
	 * Holds the open slice for each thread; observeSlice removes it so the next slice starts from
	 * defaults.
	 */
	private static final ThreadLocal<SliceContext> CURRENT = ThreadLocal.withInitial(SliceContext::new);
	private static Path file; private static AdaptiveLoadLearning.Identity identity; private static SessionDiagnostics diagnostics;
	/**
	 * enabled is true only for a client. dirty is set by observe and trim and cleared only by a
	 * successful flush.
	 */
	private static boolean enabled; private static boolean dirty;

	private AdaptiveSurgicalSelfRepair() {}

	/**
	 * Clears all rows and queues before read, and sets dirty false first, so rows loaded from disk
	 * are not rewritten unless trim had to drop some.
	 */
	static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag, boolean isClient) {
		identity = id; diagnostics = diag; enabled = isClient; dirty = false; STATES.clear(); PENDING_REPAIRS.clear(); PENDING_OPPORTUNITIES.clear(); PENDING_CURSORS.clear(); CURRENT.remove();
		// With no data directory the path stays null, and both read and flush return at once.
		file = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("surgical-self-repair-v1.tsv");
		read(); trim();
	}

	static void beginSlice(String probe, long budgetNanos) {
		if (!enabled) return;
		SliceContext ctx = CURRENT.get();
		// The budget has a 50 µs floor, so a requested 10 µs becomes 50,000 ns. severeAttributed
		// is reset so an earlier slice's flag cannot suppress this slice's strikes.
		ctx.probe = clean(probe); ctx.step = "slice-total"; ctx.budgetNanos = Math.max(50_000L, budgetNanos); ctx.severeAttributed = false;
	}

	/** Close the current phase and become the owner of the next continuous interval. */
	static void markStep(String probe, String step) {
		if (!enabled) return;
		SliceContext ctx = CURRENT.get();
		String p = clean(probe);
		// Only the probe whose slice is open may move the step; a blank step falls back to
		// "slice-total".
		if (!p.equals(ctx.probe)) return;
		String s = clean(step);
		ctx.step = s.isBlank() ? "slice-total" : s;
	}

	/** Observe one isolated operation inside the slice currently open for the probe. */
	static void observeAtomic(String probe, String step, long costNanos) {
		if (!enabled || costNanos <= 0L) return;
		SliceContext ctx = CURRENT.get();
		String p = clean(probe);
		if (!p.equals(ctx.probe)) return; // only attributed to the slice open for this probe
		String s = clean(step); if (s.isBlank()) s = "atomic";
		// Severity is judged against the slice budget, not against the step's own cost. With a 1
		// ms budget, a step counts as severe from 8 ms.
		boolean severe = severe(costNanos, ctx.budgetNanos);
		observe(p, s, costNanos, ctx.budgetNanos, true, true);
		// Remembering a severe step lets observeSlice skip a second strike for the same slice.
		if (severe) ctx.severeAttributed = true;
		ctx.step = s; // later continuous time belongs to this operation until the next mark
	}

	/** Close the current slice and record its total cost. */
	static void observeSlice(String probe, long costNanos, long budgetNanos, boolean complete) {
		if (!enabled) return;
		SliceContext ctx = CURRENT.get();
		String p = clean(probe);
		// When an atomic step of this slice was already severe and the slice total is severe too,
		// the total is still recorded but not policy-eligible, so one stall gives three strikes,
		// not six, and adds no soft debt.
		boolean severeAlreadyAttributed = p.equals(ctx.probe) && ctx.severeAttributed && severe(costNanos, budgetNanos);
		// Unlike the other observe entry points, this does not reject a cost of zero; observe
		// refuses only negative costs.
		observe(p, "slice-total", costNanos, budgetNanos, false, !severeAlreadyAttributed);
		CURRENT.remove();
	}

	/** Observe a continuous long-running task or bounded slice owned by RenreLio. */
	static void observeOwnedWork(String workName, long costNanos, long targetBudgetNanos, boolean sliceable) {
		if (!enabled || costNanos <= 0L) return;
		long target = Math.max(100_000L, targetBudgetNanos);
		// Work at or under 75% of the target is not recorded while the work has no state yet, so
		// cheap work never creates rows. Once a state exists, cheap runs are recorded and lengthen
		// the good streak and pay down soft debt. The target has a 100 µs floor, so with a 1 ms
		// target anything up to 750 µs counts as cheap.
		String work = normalizeStep(workName);
		// Sliceable and one-shot work get separate probes, such as "owned-work/slice/<name>" and
		// "owned-work/task/<name>", so their levels never mix.
		String probe = "owned-work/" + (sliceable ? "slice/" : "task/") + work;
		if (costNanos <= Math.round(target * 0.75) && !hasSliceState(probe)) return;
		observe(probe, "slice-total", costNanos, target, false, true);
	}

	/**
	 * Looks only at the current pack, transform and side, so a row learned under another
	 * transformation fingerprint does not count.
	 */
	private static synchronized boolean hasSliceState(String probe) {
		return STATES.containsKey(key(probe, "slice-total", pack(), transform(), side()));
	}

	/** Stride multiplier learned for a RenreLio-owned work item. */
	static synchronized int ownedWorkStrideMultiplier(String workName, boolean sliceable) {
		String work = normalizeStep(workName);
		return strideMultiplier("owned-work/" + (sliceable ? "slice/" : "task/") + work);
	}

	/** A probe whose policy level reached quarantine (level 3) may not run. */
	static synchronized boolean canRun(String probe) {
		if (!enabled) return true;
		return maxLevel(clean(probe)) < 3;
	}

	/**
	 * Takes the highest level over every step of the probe, soft pressure included; a soft
	 * pressure of 2 with no strikes gives a multiplier of 4.
	 */
	static synchronized int strideMultiplier(String probe) {
		return switch (maxLevel(clean(probe))) { case 1 -> 2; case 2 -> 4; case 3 -> 8; default -> 1; };
	}

	/**
	 * Only strikes shrink the budget, never soft pressure. For example, 6 strikes give level 2 and
	 * a scale of 0.65.
	 */
	static synchronized double budgetScale(String probe) {
		return switch (maxHardLevel(clean(probe))) { case 1 -> 0.85; case 2 -> 0.65; case 3 -> 0.50; default -> 1.0; };
	}


	record ResearchSignal(boolean found, boolean sliceable, boolean durabilitySensitive, long samples, long overruns, long ewmaNanos, long highWaterNanos, int softPressure, int hardLevel, int strideMultiplier, String implementationFingerprint) {}

	/** Local, pack-isolated runtime-health evidence for a self-repair surface. */
	static synchronized ResearchSignal researchSignal(String surface) {
		String value = clean(surface); String probe = ""; String step = "slice-total"; boolean sliceable = false;
		if (value.startsWith("self-repair/owned-work/")) {
			String tail = value.substring("self-repair/".length()); int slash = tail.lastIndexOf('/');
			probe = slash > 0 ? tail.substring(0, slash) : tail; if (slash > 0 && slash + 1 < tail.length()) step = tail.substring(slash + 1); sliceable = probe.startsWith("owned-work/slice/");
		} else if (value.startsWith("self-repair/surgical-probe/")) {
			String tail = value.substring("self-repair/surgical-probe/".length()); int slash = tail.lastIndexOf('/');
			probe = slash > 0 ? tail.substring(0, slash) : tail; if (slash > 0 && slash + 1 < tail.length()) step = tail.substring(slash + 1); sliceable = true;
		} else return new ResearchSignal(false, false, false, 0, 0, 0, 0, 0, 0, 1, "");
		String normalizedStep = normalizeStep(step);
		State state = STATES.get(key(probe, normalizedStep, pack(), transform(), side()));
		if (state == null) return new ResearchSignal(false, sliceable, durabilitySensitive(normalizedStep), 0, 0, 0, 0, 0, 0, 1, implementationFingerprint(probe));
		return new ResearchSignal(true, sliceable, durabilitySensitive(normalizedStep), state.samples, state.overruns, state.ewmaNanos, state.highWaterNanos, state.softPressure, hardLevel(state.strikes), strideMultiplier(probe), implementationFingerprint(probe));
	}

	/**
	 * A case-insensitive substring test, so any step name containing one of these words counts as
	 * durability-sensitive.
	 */
	private static boolean durabilitySensitive(String step) {
		String s = clean(step).toLowerCase(Locale.ROOT);
		return s.contains("durable") || s.contains("ledger") || s.contains("checkpoint") || s.contains("journal") || s.contains("commit");
	}

	/**
	 * Maps the upper-cased owned-work name to an AdaptiveSelfLagGovernor.Work constant. A name
	 * that matches no constant, including any name holding a hyphen, which no Java enum constant
	 * can contain, yields an empty string.
	 */
	private static String implementationFingerprint(String probe) {
		String p = clean(probe);
		final String prefix;
		if (p.startsWith("owned-work/slice/")) prefix = "owned-work/slice/";
		else if (p.startsWith("owned-work/task/")) prefix = "owned-work/task/";
		else return "";
		String name = p.substring(prefix.length()).toUpperCase(Locale.ROOT);
		try { return AdaptiveImplementationFingerprint.forWork(AdaptiveSelfLagGovernor.Work.valueOf(name)); } catch (Throwable ignored) { return ""; }
	}

	/**
	 * Counts only rows for the current pack, transform and side. The repair queue shows 1 when
	 * nothing is queued in memory but the registry still holds a deferred self-repair opportunity.
	 */
	static synchronized String summary() {
		String pack = pack(); String transform = transform(); String side = side();
		int current = 0, hot = 0, softPressured = 0, quarantined = 0, max = 0;
		for (State s : STATES.values()) {
			if (!pack.equals(s.pack) || !transform.equals(s.transform) || !side.equals(s.side)) continue;
			current++; int level = policyLevel(s); max = Math.max(max, level); if (level > 0) hot++;
			if (s.softPressure > 0) softPressured++; if (hardLevel(s.strikes) >= 3) quarantined++;
		}
		int repairQueue = PENDING_REPAIRS.size();
		if (repairQueue == 0 && AdaptiveSurgicalOpportunityRegistry.hasDeferredSelfRepairOpportunity()) repairQueue = 1;
		return "states=" + current + " hot=" + hot + " softPressured=" + softPressured + " maxLevel=" + max + " quarantined=" + quarantined + " repairQueue=" + repairQueue;
	}

	static synchronized void flush() {
		if (!dirty || file == null) return;
		trim();
		try {
			Files.createDirectories(file.getParent());
			// Oldest rows come first in the file. read keeps the last row for a duplicate key, so
			// the most recent row wins.
			ArrayList<State> rows = new ArrayList<>(STATES.values()); rows.sort(Comparator.comparingLong(row -> row.lastEpochMs));
			StringBuilder text = new StringBuilder("#").append(SCHEMA).append('\n');
			for (State s : rows) text.append(String.join("\t", SCHEMA, clean(s.probe), clean(s.step), clean(s.pack), clean(s.transform), clean(s.side), Long.toString(s.samples), Long.toString(s.overruns), Integer.toString(s.strikes), Integer.toString(s.goodStreak), Long.toString(s.ewmaNanos), Long.toString(s.highWaterNanos), Long.toString(s.lastEpochMs), Integer.toString(s.softDebt), Integer.toString(s.softPressure))).append('\n');
			// Writes a sibling temp file and then moves it over the target, so a crash mid-write
			// leaves the previous file in place; a plain replace is used when the file system
			// refuses an atomic move.
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.writeString(tmp, text.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
			try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (Throwable noAtomic) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); }
			// Any failure skips this line and leaves dirty set, so the next flush tries again.
			dirty = false;
		} catch (Throwable ignored) { /* persistence failures are ignored */ }
	}

	private static synchronized void observe(String probe, String step, long costNanos, long budgetNanos, boolean atomic, boolean policyEligible) {
		if (!enabled || probe == null || probe.isBlank() || costNanos < 0L) return;
		// With no transformation fingerprint nothing is recorded, since every row is scoped to
		// one.
		String transform = transform(); if (transform.isBlank()) return;
		// A blank step becomes "atomic" or "slice-total", not the "unknown-step" that
		// normalizeStep would give.
		long budget = Math.max(50_000L, budgetNanos); String rawStep = clean(step); String normalizedStep = rawStep.isBlank() ? (atomic ? "atomic" : "slice-total") : normalizeStep(rawStep);
		String key = key(probe, normalizedStep, pack(), transform, side());
		State s = STATES.computeIfAbsent(key, k -> new State(probe, normalizedStep, pack(), transform, side()));
		int oldPolicyLevel = policyLevel(s);
		int oldSoftPressure = s.softPressure; int oldHardLevel = hardLevel(s.strikes);
		s.samples++; s.lastEpochMs = System.currentTimeMillis();
		// EWMA with weight 0.2 on the new cost: an average of 1,000,000 ns and a cost of 2,000,000
		// ns give 1,200,000 ns. The first sample seeds it directly.
		s.ewmaNanos = s.ewmaNanos <= 0L ? costNanos : Math.round(s.ewmaNanos * 0.80 + costNanos * 0.20);
		// The peak decays by 3% per sample unless a new cost beats it: a 10 ms peak followed by a
		// 1 ms sample becomes 9.7 ms.
		s.highWaterNanos = Math.max(costNanos, Math.round(s.highWaterNanos * 0.97));
		// With a 500 µs budget, severe starts at max(4 ms, 4 ms) = 4 ms and heavy covers max(2 ms,
		// 1.5 ms) = 2 ms up to just under 4 ms.
		boolean over = costNanos > budget; boolean severe = severe(costNanos, budget); boolean heavy = !severe && costNanos >= Math.max(2_000_000L, budget * 3L);
		if (over) s.overruns++;
		if (policyEligible) {
			// Severe adds 3 strikes and heavy adds 1, both capped at 12. A cost within 110% of
			// budget extends the good streak, and 32 good samples in a row remove one strike.
			// Anything between 110% and heavy resets the streak without adding a strike.
			if (severe) { s.strikes = Math.min(12, s.strikes + 3); s.goodStreak = 0; }
			else if (heavy) { s.strikes = Math.min(12, s.strikes + 1); s.goodStreak = 0; }
			else if (costNanos <= Math.max(budget, Math.round(budget * 1.10))) { s.goodStreak++; if (s.goodStreak >= 32 && s.strikes > 0) { s.strikes--; s.goodStreak = 0; } }
			else s.goodStreak = 0;
			// Soft debt is kept only for whole non-atomic slices. With a 1 ms budget, 1.3 ms adds
			// 2, 1.1 ms adds 1, 0.7 ms pays back 2 and 0.9 ms pays back 1.
			if (!atomic && "slice-total".equals(normalizedStep)) {
				if (over) { int add = costNanos >= Math.round(budget * 1.25) ? 2 : 1; s.softDebt = Math.min(32, s.softDebt + add); }
				else if (costNanos <= Math.round(budget * 0.75)) s.softDebt = Math.max(0, s.softDebt - 2);
				else s.softDebt = Math.max(0, s.softDebt - 1);
				// Hysteresis: pressure rises to 1 at debt 8 and to 2 at 20, and falls back from 1
				// at 3 or less and from 2 at 10 or less, moving at most one level per sample.
				if (s.softPressure == 0 && s.softDebt >= 8) s.softPressure = 1;
				else if (s.softPressure == 1 && s.softDebt >= 20) s.softPressure = 2;
				else if (s.softPressure == 1 && s.softDebt <= 3) s.softPressure = 0;
				else if (s.softPressure == 2 && s.softDebt <= 10) s.softPressure = 1;
			}
		}
		int newPolicyLevel = policyLevel(s);
		int newHardLevel = hardLevel(s.strikes);
		boolean softChanged = s.softPressure != oldSoftPressure;
		// Besides any real change, every 64th sample marks the table dirty, so EWMA and peak
		// values reach disk even when levels stay the same.
		if (severe || heavy || softChanged || newHardLevel != oldHardLevel || (s.samples & 0x3FL) == 0L) dirty = true;
		RepairDecision repair = chooseRepair(probe, normalizedStep, atomic, severe, heavy, s);
		// && binds tighter than ||: a policy-eligible severe or heavy cost, a rise in soft
		// pressure, or a rise in hard level queues a repair. Drops never do.
		boolean publishRepair = (severe || heavy) && policyEligible || (softChanged && s.softPressure > oldSoftPressure)
				|| (newHardLevel != oldHardLevel && newHardLevel > oldHardLevel);
		if (publishRepair) enqueueRepairOpportunity(probe, normalizedStep, costNanos, severe, heavy, repair);
		if (newPolicyLevel != oldPolicyLevel && diagnostics != null) {
			// Owned work is throttled, never reported as hard-quarantined.
			boolean hardQuarantine = newHardLevel >= 3 && !probe.startsWith("owned-work/");
			String status;
			if (hardQuarantine && oldHardLevel < 3) status = "QUARANTINED";
			else if (softChanged && s.softPressure > oldSoftPressure) status = "COOPERATIVE_THROTTLE";
			else if (newPolicyLevel > oldPolicyLevel) status = "POLICY_ESCALATED";
			else status = "POLICY_RELAXED";
			diagnostics.event("SURGICAL_SELF_REPAIR",
					"status=" + status + " probe=" + clean(probe) + " step=" + normalizedStep
							+ " atomic=" + atomic + " level=" + newPolicyLevel + " strikes=" + s.strikes
							+ " softDebt=" + s.softDebt + " softPressure=" + s.softPressure
							+ " costUs=" + costNanos / 1_000L + " budgetUs=" + budget / 1_000L
							+ " strideMultiplier=" + strideMultiplier(probe)
							+ " budgetScale=" + fmt(budgetScale(probe))
							+ " primitive=" + repair.primitive()
							+ " family=" + repair.family()
							+ " primitiveApplied=" + repair.directlyApplied()
							+ " action=" + (hardQuarantine ? "fail-closed-until-transform-change" : "self-owned-cooperative-remediation")
							+ " executionAllowed=self-owned-scheduler-only authority=NONE");
		}
	}

	/**
	 * The first matching rule wins. Quarantine-level strikes outrank soft pressure, which outranks
	 * the step-specific rules for a single severe or heavy cost. A probe that is not owned work
	 * and has 9 or more strikes always fails closed.
	 */
	private static RepairDecision chooseRepair(String probe, String step, boolean atomic, boolean severe,
	                                           boolean heavy, State s) {
		int hard = hardLevel(s == null ? 0 : s.strikes);
		boolean ownedWork = probe != null && probe.startsWith("owned-work/");
		if (hard >= 3 && !ownedWork) return new RepairDecision(RepairPrimitive.FAIL_CLOSED_QUARANTINE,
				AdaptiveSurgicalOpportunityRegistry.Family.OWNED_WORK_DEFER, true);
		if (hard >= 3 && probe.startsWith("owned-work/slice/")) return new RepairDecision(RepairPrimitive.INCREMENTAL_REBUILD_CANDIDATE,
				AdaptiveSurgicalOpportunityRegistry.Family.INCREMENTAL_REBUILD, false);
		if (hard >= 3 && probe.startsWith("owned-work/task/")) return new RepairDecision(RepairPrimitive.COOPERATIVE_DEFER,
				AdaptiveSurgicalOpportunityRegistry.Family.OWNED_WORK_DEFER, true);
		if (!atomic && "slice-total".equals(step) && s != null && s.softPressure > 0) return new RepairDecision(RepairPrimitive.COOPERATIVE_DEFER,
				AdaptiveSurgicalOpportunityRegistry.Family.OWNED_WORK_DEFER, true);
		if ((severe || heavy) && probe != null && probe.startsWith("owned-work/slice/")) return new RepairDecision(RepairPrimitive.INCREMENTAL_REBUILD_CANDIDATE,
				AdaptiveSurgicalOpportunityRegistry.Family.INCREMENTAL_REBUILD, false);
		if ((severe || heavy) && probe != null && probe.startsWith("owned-work/task/")) return new RepairDecision(RepairPrimitive.COOPERATIVE_DEFER,
				AdaptiveSurgicalOpportunityRegistry.Family.OWNED_WORK_DEFER, true);
		if ((severe || heavy) && "cache-structural-snapshot".equals(step)) return new RepairDecision(RepairPrimitive.INCREMENTAL_REBUILD_CANDIDATE,
				AdaptiveSurgicalOpportunityRegistry.Family.INCREMENTAL_REBUILD, false);
		if ((severe || heavy) && step != null && step.startsWith("semantic-component:")) return new RepairDecision(RepairPrimitive.SELECTIVE_RECOMPUTE_CANDIDATE,
				AdaptiveSurgicalOpportunityRegistry.Family.SELECTIVE_RECOMPUTE, false);
		if ((severe || heavy) && "durable-ledger-commit".equals(step)) return new RepairDecision(RepairPrimitive.DURABLE_CHECKPOINT_DEFER,
				AdaptiveSurgicalOpportunityRegistry.Family.OWNED_WORK_DEFER, true);
		return new RepairDecision(RepairPrimitive.UNRESOLVED,
				AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED, false);
	}

	private static synchronized void enqueueRepairOpportunity(String probe, String step, long costNanos,
	                                                          boolean severe, boolean heavy,
	                                                          RepairDecision repair) {
		String normalized = normalizeStep(step);
		// Family and transform are part of the key, so one probe and step can hold separate
		// entries per family or per transformation fingerprint.
		String key = clean(probe) + "|" + normalized + "|" + repair.family().name() + "|" + transform();
		String risk = severe ? "HIGH" : (heavy ? "MEDIUM" : "LOW");
		String source = "autonomous-self-repair:primitive=" + repair.primitive()
				+ ":applied=" + repair.directlyApplied();
		PendingRepair old = PENDING_REPAIRS.get(key);
		double observedMs = Math.max(0.0D, costNanos / 1_000_000.0D);
		if (old == null) {
			PENDING_REPAIRS.put(key, new PendingRepair(key, clean(probe), normalized, repair.family(), risk, observedMs, source));
		} else {
			// Merging keeps the worse risk and the larger cost but the original probe, step and
			// family, with the newest source: MEDIUM at 3.0 ms plus LOW at 5.0 ms gives MEDIUM at
			// 5.0 ms.
			String mergedRisk = "HIGH".equals(old.risk()) || "HIGH".equals(risk)
					? "HIGH" : ("MEDIUM".equals(old.risk()) || "MEDIUM".equals(risk) ? "MEDIUM" : "LOW");
			PENDING_REPAIRS.put(key, new PendingRepair(key, old.probe(), old.step(), old.family(),
					mergedRisk, Math.max(old.observedMs(), observedMs), source));
		}
		// Re-putting an existing key keeps its LinkedHashMap position, so eviction drops the
		// earliest-queued repair and its opportunity and cursor once more than 32 are queued.
		while (PENDING_REPAIRS.size() > 32) {
			String first = PENDING_REPAIRS.keySet().iterator().next();
			PENDING_REPAIRS.remove(first);
			PENDING_OPPORTUNITIES.remove(first);
			PENDING_CURSORS.remove(first);
		}
	}

	static synchronized boolean hasPendingRepairOpportunity() {
		return !PENDING_REPAIRS.isEmpty() || AdaptiveSurgicalOpportunityRegistry.hasDeferredSelfRepairOpportunity();
	}

	/**
	 * Maps the head repair's progress to the work kind to schedule next: not yet opened gives
	 * OPEN, opened without a cursor gives STRATEGY, and otherwise the cursor stage 0 to 7 picks
	 * the step. An empty queue also gives OPEN.
	 */
	static synchronized AdaptiveSelfLagGovernor.Work nextPendingRepairWork() {
		if (PENDING_REPAIRS.isEmpty()) return AdaptiveSelfLagGovernor.Work.SURGICAL_REPAIR_OPEN;
		PendingRepair pending = PENDING_REPAIRS.values().iterator().next();
		AdaptiveSurgicalOpportunityRegistry.Opportunity op = PENDING_OPPORTUNITIES.get(pending.key());
		if (op == null) return AdaptiveSelfLagGovernor.Work.SURGICAL_REPAIR_OPEN;
		AdaptiveLoadingIntelligence.SurgicalChainCursor cursor = PENDING_CURSORS.get(pending.key());
		if (cursor == null) return AdaptiveSelfLagGovernor.Work.SURGICAL_REPAIR_STRATEGY;
		return switch (cursor.stage) {
			case 0 -> AdaptiveSelfLagGovernor.Work.SURGICAL_REPAIR_STRATEGY;
			case 1 -> AdaptiveSelfLagGovernor.Work.SURGICAL_REPAIR_TOOL;
			case 2 -> AdaptiveSelfLagGovernor.Work.SURGICAL_REPAIR_MINI;
			case 3 -> AdaptiveSelfLagGovernor.Work.SURGICAL_REPAIR_RESEARCH;
			case 4 -> AdaptiveSelfLagGovernor.Work.SURGICAL_REPAIR_PRIMITIVE;
			case 5 -> AdaptiveSelfLagGovernor.Work.SURGICAL_REPAIR_PLAN;
			case 6 -> AdaptiveSelfLagGovernor.Work.SURGICAL_REPAIR_CAPABILITY;
			case 7 -> AdaptiveSelfLagGovernor.Work.SURGICAL_REPAIR_BIND;
			default -> AdaptiveSelfLagGovernor.Work.SURGICAL_REPAIR_OPEN;
		};
	}

	/**
	 * Advance the first pending repair by one step before the deadline.
	 * Returns {@code true} when nothing is pending or the repair finished or failed,
	 * and {@code false} when more work remains.
	 */
	static boolean advanceOnePendingRepair(long deadlineNs) {
		boolean restoredDeferredOpportunity = false;
		final PendingRepair pending;
		final AdaptiveSurgicalOpportunityRegistry.Opportunity op;
		final AdaptiveLoadingIntelligence.SurgicalChainCursor cursor;
		// Takes the head entry under the class lock. The registry and chain calls below run
		// without holding it, and each later map update takes the lock again.
		synchronized (AdaptiveSurgicalSelfRepair.class) {
			if (PENDING_REPAIRS.isEmpty()) {
				// Nothing is queued in memory: resume a deferred self-repair
				// opportunity still known to the registry.
				AdaptiveSurgicalOpportunityRegistry.Opportunity resumable =
						AdaptiveSurgicalOpportunityRegistry.firstDeferredSelfRepairOpportunity();
				if (resumable == null) return true;
				// A surface not under "self-repair/owned-work/" has the surgical-probe prefix
				// stripped when present. The last path segment becomes the step, or "unresolved"
				// when none follows the last slash.
				String surface = clean(resumable.surface());
				String tail; String probe;
				if (surface.startsWith("self-repair/owned-work/")) {
					tail = surface.substring("self-repair/".length());
					int slash = tail.lastIndexOf('/');
					probe = slash > 0 ? tail.substring(0, slash) : tail;
				} else {
					String prefix = "self-repair/surgical-probe/";
					tail = surface.startsWith(prefix) ? surface.substring(prefix.length()) : surface;
					int slash = tail.lastIndexOf('/');
					probe = slash > 0 ? tail.substring(0, slash) : tail;
				}
				int slash = tail.lastIndexOf('/');
				String step = slash > 0 && slash + 1 < tail.length() ? tail.substring(slash + 1) : "unresolved";
				// The "resume|" prefix keeps restored keys apart from probe|step|family|transform
				// keys. Storing the opportunity at once means the next call goes straight to
				// building the chain.
				String key = "resume|" + resumable.identity();
				PendingRepair restored = new PendingRepair(key, probe, step, resumable.family(),
						resumable.risk(), resumable.observedMs(), resumable.source());
				PENDING_REPAIRS.put(key, restored);
				PENDING_OPPORTUNITIES.put(key, resumable);
				restoredDeferredOpportunity = true;
			}
			pending = PENDING_REPAIRS.values().iterator().next();
			op = PENDING_OPPORTUNITIES.get(pending.key());
			cursor = PENDING_CURSORS.get(pending.key());
		}
		// Restoring uses up this call; false tells the caller more work remains.
		if (restoredDeferredOpportunity) return false;
		try {
			if (op == null) {
				// Past the deadline the entry stays queued and is opened on a later call.
				if (System.nanoTime() >= deadlineNs) return false;
				String surface = repairSurface(pending.probe(), pending.step());
				final AdaptiveSurgicalOpportunityRegistry.Opportunity opened =
						AdaptiveSurgicalOpportunityRegistry.observeDeferred(
								GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD,
								surface, pending.family(), pending.risk(), pending.observedMs(), pending.source());
				if (opened == null) return false;
				// The registry already has a capability for this surface, so the entry is dropped
				// and counted as finished.
				if (opened.capabilityIdentity() != null && !opened.capabilityIdentity().isBlank()) {
					synchronized (AdaptiveSurgicalSelfRepair.class) {
						PENDING_REPAIRS.remove(pending.key());
						PENDING_OPPORTUNITIES.remove(pending.key());
						PENDING_CURSORS.remove(pending.key());
					}
					if (diagnostics != null) {
						diagnostics.event("SURGICAL_SELF_REPAIR",
								"status=CHAIN_ALREADY_MATERIALIZED probe=" + pending.probe()
										+ " step=" + pending.step()
										+ " opportunity=" + opened.identity()
										+ " capability=" + opened.capabilityIdentity()
										+ " executionAllowed=false authority=NONE");
					}
					return true;
				}
				synchronized (AdaptiveSurgicalSelfRepair.class) {
					PENDING_OPPORTUNITIES.put(pending.key(), opened);
				}
				if (diagnostics != null) {
					diagnostics.event("SURGICAL_SELF_REPAIR", "status=PRIMITIVE_ROUTED probe=" + pending.probe()
							+ " step=" + pending.step() + " family=" + pending.family()
							+ " source=" + pending.source() + " opportunity=" + opened.identity()
							+ " researchMode=" + (pending.family()
							== AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED)
							+ " executionAllowed=self-owned-runtime-or-governed-proposal authority=BOUNDED");
				}
				// Opening uses up this call; the chain starts on the next one.
				return false;
			}
			AdaptiveLoadingIntelligence.SurgicalChainCursor cur = cursor;
			if (cur == null) {
				cur = AdaptiveLoadingIntelligence.beginSurgicalChain(op);
				// The entry stays queued without a cursor, so the next call tries to begin the
				// chain again.
				if (cur == null) return false;
				synchronized (AdaptiveSurgicalSelfRepair.class) { PENDING_CURSORS.put(pending.key(), cur); }
			}
			boolean done = AdaptiveLoadingIntelligence.advanceSurgicalChain(op, cur, deadlineNs);
			if (!done) return false;
			synchronized (AdaptiveSurgicalSelfRepair.class) {
				PENDING_REPAIRS.remove(pending.key());
				PENDING_OPPORTUNITIES.remove(pending.key());
				PENDING_CURSORS.remove(pending.key());
			}
			if (diagnostics != null) {
				diagnostics.event("SURGICAL_SELF_REPAIR",
						"status=" + (cur.failed() ? "RESEARCH_CHAIN_FAILED" : "RESEARCH_CHAIN_READY")
								+ " probe=" + pending.probe() + " step=" + pending.step()
								+ " family=" + pending.family() + " researchMode=" + (pending.family()
								== AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED)
								+ " executionAllowed=false authority=NONE");
			}
			return true;
		} catch (Throwable t) {
			if (diagnostics != null) {
				diagnostics.event("SURGICAL_SELF_REPAIR",
						"status=RESEARCH_CHAIN_FAILED probe=" + pending.probe()
								+ " step=" + pending.step() + " error=" + t.getClass().getSimpleName()
								+ " executionAllowed=false authority=NONE");
			}
			synchronized (AdaptiveSurgicalSelfRepair.class) {
				PENDING_REPAIRS.remove(pending.key());
				PENDING_OPPORTUNITIES.remove(pending.key());
				PENDING_CURSORS.remove(pending.key());
			}
			return true;
		}
	}

	/**
	 * The threshold is 8× the budget (floored at 50 µs) but never below 4 ms: a 2 ms budget needs
	 * 16 ms, and a 100 µs budget needs 4 ms.
	 */
	private static boolean severe(long cost, long budget) { return cost >= Math.max(4_000_000L, Math.max(50_000L, budget) * 8L); }
	/**
	 * Scans every row for the probe's steps in the current pack, transform and side; there is no
	 * per-probe index.
	 */
	private static int maxLevel(String probe) {
		String pack = pack(); String transform = transform(); String side = side(); int max = 0;
		for (State s : STATES.values()) if (probe.equals(s.probe) && pack.equals(s.pack) && transform.equals(s.transform) && side.equals(s.side)) max = Math.max(max, policyLevel(s));
		return max;
	}
	private static int maxHardLevel(String probe) {
		String pack = pack(); String transform = transform(); String side = side(); int max = 0;
		for (State s : STATES.values()) if (probe.equals(s.probe) && pack.equals(s.pack) && transform.equals(s.transform) && side.equals(s.side)) max = Math.max(max, hardLevel(s.strikes));
		return max;
	}
	private static int policyLevel(State s) { return s == null ? 0 : Math.max(hardLevel(s.strikes), Math.max(0, Math.min(2, s.softPressure))); }
	/**
	 * 0–1 strikes give level 0, 2–5 give 1, 6–8 give 2 and 9–12 give 3. Three severe costs (3
	 * strikes each) reach quarantine.
	 */
	private static int hardLevel(int strikes) { return strikes >= 9 ? 3 : strikes >= 6 ? 2 : strikes >= 2 ? 1 : 0; }

	private static void read() {
		if (file == null || !Files.isRegularFile(file)) return;
		try {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				if (line == null || line.isBlank() || line.startsWith("#")) continue;
				// At least 13 fields are required. Soft debt and soft pressure in fields 13 and 14
				// are optional and default to 0.
				String[] f = line.split("\t", -1); if (f.length < 13 || !SCHEMA.equals(f[0])) continue;
				State s = new State(f[1], f[2], f[3], f[4], f[5]);
				// Unparsable numbers fall back to 0, and values are clamped to the ranges observe
				// keeps.
				s.samples = parseLong(f[6], 0L); s.overruns = parseLong(f[7], 0L); s.strikes = Math.max(0, Math.min(12, parseInt(f[8], 0))); s.goodStreak = Math.max(0, parseInt(f[9], 0)); s.ewmaNanos = Math.max(0L, parseLong(f[10], 0L)); s.highWaterNanos = Math.max(0L, parseLong(f[11], 0L)); s.lastEpochMs = Math.max(0L, parseLong(f[12], 0L));
				s.softDebt = f.length > 13 ? Math.max(0, Math.min(32, parseInt(f[13], 0))) : 0; s.softPressure = f.length > 14 ? Math.max(0, Math.min(2, parseInt(f[14], 0))) : 0;
				STATES.put(key(s.probe, s.step, s.pack, s.transform, s.side), s);
			}
		} catch (Throwable ignored) { STATES.clear(); }
	}

	private static void trim() {
		// The cap is twice the working-set discovery-surface count but at least 128, and exactly
		// 128 when that lookup throws.
		int budget = 128; try { budget = Math.max(128, AdaptiveWorkingSetBudget.current(identity).discoverySurfaces() * 2); } catch (Throwable ignored) {}
		if (STATES.size() <= budget) return;
		String pack = pack(); String transform = transform(); String side = side();
		ArrayList<java.util.Map.Entry<String, State>> rows = new ArrayList<>(STATES.entrySet());
		// Rows for the current pack, transform and side sort first, and within each group the most
		// recent come first, so stale environments are dropped before current ones.
		rows.sort(Comparator.comparingInt((java.util.Map.Entry<String, State> entry) -> pack.equals(entry.getValue().pack) && transform.equals(entry.getValue().transform) && side.equals(entry.getValue().side) ? 0 : 1)
				.thenComparingLong(entry -> -entry.getValue().lastEpochMs));
		STATES.clear(); for (int i = 0; i < rows.size() && i < budget; i++) STATES.put(rows.get(i).getKey(), rows.get(i).getValue()); dirty = true;
	}

	private static String key(String probe, String step, String pack, String transform, String side) { return clean(probe) + "|" + clean(step) + "|" + clean(pack) + "|" + clean(transform) + "|" + clean(side); }
	private static String pack() { return identity == null ? "" : clean(identity.packExactId()); }
	private static String side() { return identity == null ? "UNKNOWN" : clean(identity.runtimeSide()); }
	/**
	 * Recomputed on every call, so keys follow the live fingerprint; a change starts fresh rows
	 * rather than reusing quarantined ones.
	 */
	private static String transform() { return clean(TransformationEnvironmentFingerprint.fingerprint()); }
	private static String repairSurface(String probe, String step) {
		String p = clean(probe);
		// Owned-work probes already carry their prefix; other probes go under surgical-probe/.
		if (p.startsWith("owned-work/")) return "self-repair/" + p + "/" + normalizeStep(step);
		return "self-repair/surgical-probe/" + p + "/" + normalizeStep(step);
	}
	/**
	 * "Cache Snapshot" becomes "cache-snapshot"; only spaces are replaced, and a blank step
	 * becomes "unknown-step".
	 */
	private static String normalizeStep(String step) { String s = clean(step).toLowerCase(Locale.ROOT).replace(' ', '-'); return s.isBlank() ? "unknown-step" : s; }
	/**
	 * Tabs and line breaks become spaces so no value can split a TSV field or row; null becomes an
	 * empty string.
	 */
	private static String clean(String s) { return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim(); }
	private static String fmt(double d) { return String.format(Locale.ROOT, "%.2f", d); }
	private static long parseLong(String s, long d) { try { return Long.parseLong(s); } catch (Throwable ignored) { return d; } }
	private static int parseInt(String s, int d) { try { return Integer.parseInt(s); } catch (Throwable ignored) { return d; } }
}
