/*
 * Derives size caps and time budgets for learned caches, append-only history, online inference
 * windows, background research and state-store compaction. Inputs are the identity's mod count
 * (clamped to 0..50,000), the CPU count, the JVM max heap, the current loading regime and, for
 * Budget, the authority side. Every accessor recomputes from live runtime values on each call and
 * keeps no cache. The no-argument overloads read the identity stored by configureRuntimeIdentity,
 * so a null identity counts as zero mods. research builds on current, operational and retention
 * for the same identity, and each summary method renders one budget as comma-separated key=value
 * text.
 */
package org.renrelio;

/**
 * One hardware/pack/regime-scaled source for every learned working-set size. This keeps
 * retention bounded without hard-coding a small fixed number for large packs or small hosts.
 */
final class AdaptiveWorkingSetBudget {
  /**
   * Volatile so a write from configureRuntimeIdentity is seen by threads calling the no-argument
   * accessors; until then it is null and those accessors size everything for zero mods.
   */
  private static volatile AdaptiveLoadLearning.Identity runtimeIdentity;

  /**
   * Produced only by current. maintenanceNanos is a whole number of milliseconds times 1,000,000,
   * and research derives its time slices from it.
   */
  record Budget(int strategies, int tools, int minis, int plans, int peerIntents,
                int evidenceHot, int discoverySurfaces, long maintenanceNanos) {
  }

  /**
   * Retention ceilings for learned recency/hot caches. These are caps, not preallocations. The
   * numbers grow with mod count, CPU count, and heap, while memory pressure lowers them.
   */
  record RetentionBudget(int classHotsetRecords, int classEntriesPerJar,
                         int worldHints, int regionEntries, int transitionRoutes,
                         int jarIndexRecords, int jarHotEntries, int jarIdentityRecords,
                         int discoveryGraphNodes,
                         int assetRecords, int assetHotRanges,
                         int transitionPredictionFanout,
                         int worldRegionDirs, int worldRegionsPerDir) {
  }

  /**
   * Retention ceilings for append-only diagnostic or comparison history, scaled with mod count,
   * CPU count, and heap.
   */
  record HistoryRetentionBudget(int adaptiveLearningRows, int benchmarkRows,
                                int phaseRows, int forgeLifecycleRows, int reloadRows,
                                int criticalPathRows, int worldExitRows,
                                int executionWitnessRows, int peerEvidenceRows,
                                int adaptiveRecentSamples, int benchmarkComparisonSamples) {
  }

  /**
   * Hot bounds for online objective inference and server-resource proof, proportional to
   * pack size and host capacity.
   */
  record OperationalBudget(int objectiveEvidenceWindow, int assetCandidateBreadth,
                           int serverResourcePackFiles, int diagnosticSessions) {
  }

  /**
   * One hardware/pack/regime-scaled source for bounded background research: slice size, duty
   * cycle, debt, sampling, and proof/experiment retention are derived together.
   */
  record ResearchBudget(long minSliceNanos, long minPredictionNanos, long maxDebtNanos,
                        int safeResearchDutyDivisor, long localCooldownBaseMs,
                        long safeResearchCreditCapNanos, long safeResearchCarryCapNanos,
                        long stageAdmissionNanos, long probeSliceCeilingNanos,
                        double probeBaseFraction, long toolSampleIntervalMs,
                        int decisiveToolSamples, int maxToolSamples, int proofStateRows,
                        int experimentStateRows, int experimentCandidateOpens,
                        int semanticProbeHotUnits) {
  }

  /**
   * Sizing/cadence for the learned-state store: compaction thresholds, archive rows per slice,
   * and maintenance tick stride. Memory pressure compacts more eagerly.
   */
  record StorageBudget(long compactTriggerBytes, long singlePassCompactBytes,
                       int semanticArchiveRowsPerSlice, int maintenanceTickStride) {
  }

  /**
   * Static-only holder; never instantiated.
   */
  private AdaptiveWorkingSetBudget() {
  }

  /**
   * Stores the identity used by the budget accessors that take no identity argument.
   */
  static void configureRuntimeIdentity(AdaptiveLoadLearning.Identity id) {
    // No validation: passing null is allowed and makes the no-argument accessors treat the pack as
    // empty.
    runtimeIdentity = id;
  }

  static RetentionBudget retention() { return retention(runtimeIdentity); }

  static RetentionBudget retention(AdaptiveLoadLearning.Identity id) {
    // A null identity or a negative count gives 0. The 50,000 cap bounds every linear mods term,
    // e.g. mods * 8.0 in discoveryGraphNodes adds at most 400,000.
    int mods = id == null ? 0 : Math.max(0, Math.min(50_000, id.modCount()));
    int cpu = Math.max(1, Runtime.getRuntime().availableProcessors());
    // Heap is floored at 256 MiB, matching the 0.25 GiB floor on heapGiB below, so tiny or odd
    // heap reports still yield the floor values.
    long heap = Math.max(256L * 1024 * 1024, Runtime.getRuntime().maxMemory());
    double heapGiB = Math.max(0.25, heap / (1024.0 * 1024.0 * 1024.0));
    // Square roots damp growth: 400 mods give cardinality 20, a 16 GiB heap gives memory 4, 16
    // CPUs give scheduler 4.
    double cardinality = Math.sqrt(Math.max(1, mods));
    double memory = Math.sqrt(heapGiB);
    double scheduler = Math.sqrt(cpu);

    // Lean factor by heap: below 4 GiB 0.78, 4 GiB up to 8 GiB 0.90, 8 GiB and above 1.0. It
    // scales the large record counts, while regime scales the small hot sets.
    double lean = heap < 4L * 1024 * 1024 * 1024 ? 0.78 : heap < 8L * 1024 * 1024 * 1024 ? 0.90 : 1.0;
    double regime = switch (AdaptiveLoadingRegime.current()) {
      case RESOURCE_HEAVY, WORLD_HEAVY, TRANSITION_HEAVY -> 1.08;
      case MEMORY_PRESSURE -> 0.72;
      case COLD_START, PACK_CHANGED -> 1.05;
      default -> 1.0;
    };

    // Example with 1000 mods and a 16 GiB heap (lean 1.0): 2048 + 3000 + 1024 = 6072. With 200
    // mods and 8 GiB: 2048 + 600 + 512 = 3160, lifted to the 4096 floor.
    int classHotset = atLeast((int) Math.round((2048 + mods * 3.0 + heapGiB * 64) * lean), 4096);
    // Example with 400 mods, 16 CPUs, 16 GiB, neutral regime: 16 + 40 + 8 + 10 = 74 entries per
    // jar.
    int classHot = atLeast((int) Math.round((16 + cardinality * 2 + scheduler * 2 + memory * 2.5) * regime), 24);
    int worldHints = atLeast((int) Math.round((32 + cardinality * 1.5 + memory * 5) * lean), 48);
    int regionEntries = atLeast((int) Math.round((384 + mods * 0.90 + heapGiB * 24 + cpu * 6) * lean * regime), 768);
    int routes = atLeast((int) Math.round((128 + mods * 0.60 + heapGiB * 6) * lean), 256);
    int jarIndex = atLeast((int) Math.round((2048 + mods * 4.0 + heapGiB * 64) * lean), 4096);
    int jarHot = atLeast((int) Math.round((32 + cardinality * 3 + memory * 8) * regime), 64);
    // The jar identity map retains twice the jar index population.
    int jarIdentity = atLeast(jarIndex * 2, 8192);
    int discoveryGraphNodes = atLeast((int) Math.round((4096 + mods * 8.0 + heapGiB * 96) * lean), 8192);
    int assetRecords = atLeast((int) Math.round((512 + mods * 2.5 + heapGiB * 32) * lean), 1024);
    int assetHot = atLeast((int) Math.round((64 + cardinality * 3 + memory * 8) * regime), 128);
    // log1p keeps fanout small: 1000 mods give 6.91 / 2.5 = 2.76 and 16 CPUs give 4 / 3 = 1.33, so
    // 2 + 2.76 + 1.33 = 6.09, rounded to 6.
    int prediction = atLeast((int) Math.round((2 + Math.log1p(mods) / 2.5 + scheduler / 3.0) * regime), 3);
    int regionDirs = atLeast((int) Math.round((6 + Math.log1p(mods) * 1.5 + memory * 1.5) * regime), 8);
    int regionFiles = atLeast((int) Math.round((3 + Math.log1p(mods) / 2.0 + scheduler / 2.5) * regime), 5);
    // Positional arguments must follow the record's component order; classHot fills
    // classEntriesPerJar.
    return new RetentionBudget(classHotset, classHot, worldHints, regionEntries, routes,
        jarIndex, jarHot, jarIdentity, discoveryGraphNodes,
        assetRecords, assetHot, prediction, regionDirs, regionFiles);
  }

  static String retentionSummary() {
    RetentionBudget r = retention();
    // Paired values print as AxB, e.g. class=hotsetRecords x entriesPerJar.
    return "class=" + r.classHotsetRecords() + "x" + r.classEntriesPerJar()
        + ",worldHints=" + r.worldHints() + ",regions=" + r.regionEntries()
        + ",routes=" + r.transitionRoutes() + ",jarIndex=" + r.jarIndexRecords()
        + "x" + r.jarHotEntries() + ",jarIdentity=" + r.jarIdentityRecords() + ",graph=" + r.discoveryGraphNodes()
        + ",assets=" + r.assetRecords() + "x" + r.assetHotRanges()
        + ",prediction=" + r.transitionPredictionFanout()
        + ",regionDirs=" + r.worldRegionDirs() + ",regionsPerDir=" + r.worldRegionsPerDir();
  }

  static HistoryRetentionBudget historyRetention() { return historyRetention(runtimeIdentity); }

  static HistoryRetentionBudget historyRetention(AdaptiveLoadLearning.Identity id) {
    int mods = id == null ? 0 : Math.max(0, Math.min(50_000, id.modCount()));
    int cpu = Math.max(1, Runtime.getRuntime().availableProcessors());
    long heap = Math.max(256L * 1024 * 1024, Runtime.getRuntime().maxMemory());
    double heapGiB = Math.max(0.25, heap / (1024.0 * 1024.0 * 1024.0));

    // Unlike retention, the heavy regimes get no boost here; only memory pressure and cold or
    // changed packs move the factor.
    double regime = switch (AdaptiveLoadingRegime.current()) {
      case MEMORY_PRESSURE -> 0.74;
      case COLD_START, PACK_CHANGED -> 1.04;
      default -> 1.0;
    };
    // Compounds with the regime: memory pressure on a heap under 4 GiB gives 0.74 * 0.88, about
    // 0.65.
    if (heap < 4L * 1024 * 1024 * 1024) regime *= 0.88;

    // Example with 1000 mods, 16 GiB and 16 CPUs in a neutral regime: 384 + 450 + 192 + 32 = 1058
    // rows.
    int learning = atLeast((int) Math.round((384 + mods * 0.45 + heapGiB * 12 + cpu * 2) * regime), 512);
    int benchmark = atLeast((int) Math.round((192 + mods * 0.12 + heapGiB * 4 + cpu) * regime), 256);
    int phase = atLeast((int) Math.round((1536 + mods * 1.5 + heapGiB * 32 + cpu * 8) * regime), 2048);
    int forge = atLeast((int) Math.round((3072 + mods * 2.0 + heapGiB * 64 + cpu * 12) * regime), 4096);
    int reload = atLeast((int) Math.round((144 + mods * 0.15 + heapGiB * 4 + cpu) * regime), 192);
    int critical = atLeast((int) Math.round((192 + mods * 0.15 + heapGiB * 6 + cpu * 1.5) * regime), 256);
    int worldExit = atLeast((int) Math.round((96 + mods * 0.10 + heapGiB * 3 + cpu) * regime), 128);
    int witnesses = atLeast((int) Math.round((384 + mods * 0.50 + heapGiB * 12 + cpu * 2) * regime), 512);
    int peerEvidence = atLeast((int) Math.round((192 + mods * 0.25 + heapGiB * 4 + cpu) * regime), 256);

    // Sample windows grow only logarithmically with pack size.
    int adaptiveSamples = atLeast((int) Math.round(7 + Math.log1p(mods) / 3.0 + Math.sqrt(cpu) / 3.0), 7);
    // These windows ignore the regime factor. Example with 1000 mods and 16 CPUs: 8 + 2.30 + 1.6 =
    // 11.9, giving 12.
    int benchmarkSamples = atLeast((int) Math.round(8 + Math.log1p(mods) / 3.0 + Math.sqrt(cpu) / 2.5), 8);
    return new HistoryRetentionBudget(learning, benchmark, phase, forge, reload, critical,
        worldExit, witnesses, peerEvidence, adaptiveSamples, benchmarkSamples);
  }

  static String historyRetentionSummary() {
    HistoryRetentionBudget h = historyRetention();
    return "learning=" + h.adaptiveLearningRows() + ",benchmark=" + h.benchmarkRows()
        + ",phase=" + h.phaseRows() + ",forge=" + h.forgeLifecycleRows()
        + ",reload=" + h.reloadRows() + ",critical=" + h.criticalPathRows()
        + ",worldExit=" + h.worldExitRows() + ",witness=" + h.executionWitnessRows()
        + ",peerEvidence=" + h.peerEvidenceRows()
        + ",recentSamples=" + h.adaptiveRecentSamples() + ",benchmarkWindow=" + h.benchmarkComparisonSamples();
  }

  static OperationalBudget operational() { return operational(runtimeIdentity); }

  static OperationalBudget operational(AdaptiveLoadLearning.Identity id) {
    int mods = id == null ? 0 : Math.max(0, Math.min(50_000, id.modCount()));
    int cpu = Math.max(1, Runtime.getRuntime().availableProcessors());
    long heap = Math.max(256L * 1024 * 1024, Runtime.getRuntime().maxMemory());
    double heapGiB = Math.max(0.25, heap / (1024.0 * 1024.0 * 1024.0));
    double cardinality = Math.sqrt(Math.max(1, mods));
    double scheduler = Math.sqrt(cpu);
    double memory = Math.sqrt(heapGiB);
    // Same regime multipliers as retention, applied to small windows where rounding can swallow
    // them, hence the explicit floors.
    double regime = switch (AdaptiveLoadingRegime.current()) {
      case RESOURCE_HEAVY, WORLD_HEAVY, TRANSITION_HEAVY -> 1.08;
      case MEMORY_PRESSURE -> 0.72;
      case COLD_START, PACK_CHANGED -> 1.05;
      default -> 1.0;
    };

    // Example with 1000 mods, 16 CPUs, 16 GiB: 8 + 3.45 + 1.0 + 0.8 = 13.25, giving 13.
    int objectiveWindow = atLeast((int) Math.round(
        (8 + Math.log1p(mods) / 2.0 + scheduler / 4.0 + memory / 5.0) * regime), 9);
    int assetBreadth = atLeast((int) Math.round(
        (8 + cardinality / 4.0 + scheduler / 3.0 + memory / 3.0) * regime), 10);
    // Pack files grow with the square root of mods over 10: 1000 mods give 3.16, and 4 + 3.16 +
    // 1.0 + 0.67 = 8.83, giving 9.
    int serverPackFiles = atLeast((int) Math.round(
        (4 + cardinality / 10.0 + scheduler / 4.0 + memory / 6.0) * regime), 5);
    int diagnosticSessions = atLeast((int) Math.round(
        (7 + Math.log1p(mods) / 1.8 + memory / 1.5) * regime), 8);
    return new OperationalBudget(objectiveWindow, assetBreadth, serverPackFiles, diagnosticSessions);
  }

  static String operationalSummary() {
    OperationalBudget o = operational();
    return "objectiveWindow=" + o.objectiveEvidenceWindow()
        + ",assetCandidates=" + o.assetCandidateBreadth()
        + ",serverPackFiles=" + o.serverResourcePackFiles()
        + ",diagnosticSessions=" + o.diagnosticSessions();
  }

  static ResearchBudget research() { return research(runtimeIdentity); }

  static ResearchBudget research(AdaptiveLoadLearning.Identity id) {
    int mods = id == null ? 0 : Math.max(0, Math.min(50_000, id.modCount()));
    int cpu = Math.max(1, Runtime.getRuntime().availableProcessors());
    long heap = Math.max(256L * 1024 * 1024, Runtime.getRuntime().maxMemory());
    double heapGiB = Math.max(0.25, heap / (1024.0 * 1024.0 * 1024.0));
    double cpuRoot = Math.sqrt(cpu);
    double memRoot = Math.sqrt(heapGiB);

    // Normalized to an 8-CPU host and clamped at both extremes.
    double resource = Math.max(0.55, Math.min(2.40, cpuRoot / Math.sqrt(8.0) * (0.75 + memRoot / 8.0)));
    // Cold start and pack change lower the research factor to 0.90, the opposite of retention,
    // where they raise it.
    double regime = switch (AdaptiveLoadingRegime.current()) {
      case MEMORY_PRESSURE -> 0.58;
      case RESOURCE_HEAVY, WORLD_HEAVY, TRANSITION_HEAVY -> 1.08;
      case COLD_START, PACK_CHANGED -> 0.90;
      default -> 1.0;
    };

    // The base allowance comes from current(id), so authority side and memory pressure flow into
    // every time slice below.
    long maintenanceNanos = current(id).maintenanceNanos();
    // Slices use a floor of 0.70 rather than the 0.55 resource floor, so weak hosts still get
    // slices at most about 1.4 times the neutral size.
    double cadence = Math.max(0.70, resource);
    // Example: a 2 ms allowance at cadence 1.0 gives 2,000,000 / 28 = 71,429 ns, inside the 50–300
    // µs clamp.
    long minSlice = clampLong(Math.round(maintenanceNanos / (28.0 * cadence)), 50_000L, 300_000L);
    long minPrediction = clampLong(Math.round(maintenanceNanos / (18.0 * cadence)), 75_000L, 500_000L);
    // Divisor shrinks as resources grow: resource 1.0 in a neutral regime gives 2400, clamped to
    // 700..6000.
    int duty = (int) clampLong(Math.round(2400.0 / Math.max(0.50, resource * regime)), 700L, 6000L);
    long cooldown = clampLong(Math.round(9000.0 / Math.max(0.55, resource * regime)), 2_500L, 22_000L);
    // Example with 2 ms, no mods, 8 CPUs: 1.10 + 0 + 0.354 = 1.454, so about 2.9 ms, inside 1–25
    // ms.
    long admission = clampLong(Math.round(maintenanceNanos * (1.10 + Math.log1p(mods) / 12.0 + cpuRoot / 8.0) * regime),
        1_000_000L, 25_000_000L);
    // Credit is at least admission plus one prediction slice, and its lower bound is never below
    // admission, so a full stage always fits; the top is 40 ms.
    long credit = clampLong(Math.max(admission + minPrediction,
            Math.round(maintenanceNanos * (2.0 + cpuRoot / 5.0) * regime)),
        Math.max(1_000_000L, admission), 40_000_000L);
    // Carry is 70% to 90% of credit, and its bounds keep it at or below credit.
    long carryCap = clampLong(Math.round(credit * (0.70 + Math.min(0.20, Math.log1p(mods) / 35.0))),
        Math.min(credit, 1_000_000L), credit);
    // Debt is the larger of six allowances and three credits, clamped to 8–160 ms.
    long debt = clampLong(Math.max(maintenanceNanos * 6L, credit * 3L), 8_000_000L, 160_000_000L);
    long probeCeiling = clampLong(Math.round(maintenanceNanos * (0.28 + Math.min(0.18, cpuRoot / 30.0)) * regime),
        500_000L, 3_000_000L);
    // Fraction stays within 0.14..0.32 whatever the resource and regime factors.
    double probeBase = Math.max(0.14, Math.min(0.32, 0.20 * Math.sqrt(Math.max(0.55, resource)) * regime));
    long sampleInterval = clampLong(Math.round(1250.0 / Math.max(0.65, resource * regime)), 350L, 2_500L);
    int maxSamples = atLeast((int) Math.round(4.0 + Math.log1p(mods) / 2.20 + cpuRoot / 2.20), 5);
    // With the cap at 24, the decisive count below ranges from 2 (max 5: round(1.5) = 2) to 7 (max
    // 24: round(7.2) = 7).
    maxSamples = Math.min(24, maxSamples);
    // About 30% of the sample set, at least 2 and always fewer than the maximum.
    int decisiveSamples = Math.max(2, Math.min(maxSamples - 1,
        (int) Math.round(maxSamples * 0.30)));

    // current is evaluated again here rather than reusing the earlier call's result.
    Budget b = current(id);
    // Proof rows track tools and discovery surfaces, with a floor of 96.
    int proof = atLeast(b.tools() * 4 + b.discoverySurfaces() * 2, 96);
    int experiments = atLeast(b.plans() * 4 + b.strategies() * 2, 96);
    // Example: an objective window of 13 gives 2 + 13 / 3 = 6 (integer division) candidate opens.
    int candidateOpens = atLeast(2 + operational(id).objectiveEvidenceWindow() / 3, 4);
    // Never below the retained discovery graph size.
    int semanticRows = atLeast((int) Math.round(
        (4096 + mods * 128.0 + heapGiB * 256.0 + cpu * 64.0) * Math.max(0.70, regime)),
        retention(id).discoveryGraphNodes());
    // Argument order must match ResearchBudget: debt fills maxDebtNanos and duty fills
    // safeResearchDutyDivisor.
    return new ResearchBudget(minSlice, minPrediction, debt, duty, cooldown, credit, carryCap, admission,
        probeCeiling, probeBase, sampleInterval, decisiveSamples, maxSamples,
        proof, experiments, candidateOpens, semanticRows);
  }

  static String researchSummary() {
    ResearchBudget r = research();
    // Nanosecond fields print as whole microseconds by integer division, and the duty divisor
    // prints as 1/N.
    return "sliceUs=" + r.minSliceNanos() / 1_000
        + ",predictionUs=" + r.minPredictionNanos() / 1_000
        + ",duty=1/" + r.safeResearchDutyDivisor()
        + ",cooldownMs=" + r.localCooldownBaseMs()
        + ",creditUs=" + r.safeResearchCreditCapNanos() / 1_000
        + ",carryUs=" + r.safeResearchCarryCapNanos() / 1_000
        + ",admissionUs=" + r.stageAdmissionNanos() / 1_000
        + ",probeCeilingUs=" + r.probeSliceCeilingNanos() / 1_000
        + ",toolSamples=" + r.decisiveToolSamples() + "/" + r.maxToolSamples()
        + ",proofRows=" + r.proofStateRows()
        + ",experimentRows=" + r.experimentStateRows()
        + ",semanticUnits=" + r.semanticProbeHotUnits();
  }

  static StorageBudget storage() { return storage(runtimeIdentity); }

  static StorageBudget storage(AdaptiveLoadLearning.Identity id) {
    int mods = id == null ? 0 : Math.max(0, Math.min(50_000, id.modCount()));
    int cpu = Math.max(1, Runtime.getRuntime().availableProcessors());
    long heap = Math.max(256L * 1024 * 1024, Runtime.getRuntime().maxMemory());
    double heapGiB = Math.max(0.25, heap / (1024.0 * 1024.0 * 1024.0));
    // Only memory pressure matters here, shrinking thresholds by 30% so compaction starts sooner.
    double pressure = AdaptiveLoadingRegime.current() ==
        AdaptiveLoadingRegime.Regime.MEMORY_PRESSURE ? 0.70 : 1.0;
    // Example with 200 mods and 8 GiB: 393,216 + 307,200 + 98,304 = 798,720 bytes (780 KiB),
    // inside 384 KiB..8 MiB.
    long compact = Math.round(((384.0 * 1024.0) + mods * 1_536.0 + heapGiB * 12.0 * 1024.0) * pressure);
    compact = clampLong(compact, 384L * 1024L, 8L * 1024L * 1024L);
    // Continuing the example with 8 CPUs: 1,597,440 + 131,072 = 1,728,512 bytes (1,688 KiB),
    // inside 768 KiB..16 MiB.
    long singlePass = clampLong(compact * 2L + cpu * 16L * 1024L, 768L * 1024L, 16L * 1024L * 1024L);
    int archiveRows = atLeast((int) Math.round((192 + Math.sqrt(Math.max(1, mods)) * 20.0 + cpu * 6) * pressure), 192);
    // Stride falls with CPUs: 8 CPUs give 48, 32 CPUs give 24, and 2 CPUs hit the 0.75 floor,
    // giving 64.
    int tickStride = (int) clampLong(Math.round(48.0 / Math.max(0.75, Math.sqrt(cpu / 8.0))), 8L, 64L);
    return new StorageBudget(compact, singlePass, archiveRows, tickStride);
  }

  static String storageSummary() {
    StorageBudget s = storage();
    return "compactKiB=" + s.compactTriggerBytes() / 1024
        + ",singlePassKiB=" + s.singlePassCompactBytes() / 1024
        + ",archiveRows=" + s.semanticArchiveRowsPerSlice()
        + ",tickStride=" + s.maintenanceTickStride();
  }

  static Budget current(AdaptiveLoadLearning.Identity id) {
    int mods = id == null ? 0 : Math.max(0, Math.min(50_000, id.modCount()));
    int cpu = Math.max(1, Runtime.getRuntime().availableProcessors());
    long heap = Math.max(256L * 1024 * 1024, Runtime.getRuntime().maxMemory());
    double heapGiB = Math.max(0.25, heap / (1024.0 * 1024.0 * 1024.0));

    // Side drives the side factor, the per-side floors and the post-floor adjustments below.
    AdaptiveAuthoritySide.Side side = AdaptiveAuthoritySide.runtime(id);
    AdaptiveLoadingRegime.Regime regime = AdaptiveLoadingRegime.current();

    // Exhaustive switch expression without default: adding a Side constant fails compilation until
    // each switch here covers it.
    double sideFactor = switch (side) {
      case INTEGRATED_SERVER -> 1.08;
      case CROSS_SIDE -> 1.12;
      case DEDICATED_SERVER -> 0.92;
      case CLIENT -> 1.0;
      case BOOTSTRAP, COMMON -> 0.88;
    };
    double regimeFactor = switch (regime) {
      case WORLD_HEAVY, RESOURCE_HEAVY, TRANSITION_HEAVY -> 1.04;
      case MEMORY_PRESSURE -> 0.58;
      case COLD_START, PACK_CHANGED -> 1.08;
      default -> 1.0;
    };
    // Both heap checks can apply: below 2 GiB the factor is multiplied by 0.72 twice, about 0.52.
    if (heap < 4L * 1024 * 1024 * 1024) regimeFactor *= 0.72;
    if (heap < 2L * 1024 * 1024 * 1024) regimeFactor *= 0.72;

    int floorStrategy = switch (side) {
      case INTEGRATED_SERVER -> 10;
      case CROSS_SIDE -> 12;
      case DEDICATED_SERVER, BOOTSTRAP, COMMON -> 8;
      case CLIENT -> 10;
    };
    int floorTool = switch (side) {
      case CROSS_SIDE -> 22;
      case DEDICATED_SERVER, BOOTSTRAP, COMMON -> 14;
      case INTEGRATED_SERVER, CLIENT -> 18;
    };
    int floorPlan = switch (side) {
      case INTEGRATED_SERVER -> 10;
      case CROSS_SIDE -> 12;
      case DEDICATED_SERVER, BOOTSTRAP, COMMON -> 8;
      case CLIENT -> 10;
    };
    // Stepped CPU bonus: 4–7 CPUs add 2, 8–11 add 4, up to 10 at 24 or more.
    int cpuContribution = cpu >= 24 ? 10 : cpu >= 16 ? 8 : cpu >= 12 ? 6 : cpu >= 8 ? 4 : cpu >= 4 ? 2 : 0;
    // Example with 700 mods, 8 CPUs, client side, neutral regime: 14 + 10 + 4 = 28 strategies.
    int baseStrategies = 14 + mods / 70 + cpuContribution;
    int strategies = atLeast((int) Math.round(baseStrategies * sideFactor * regimeFactor), floorStrategy);
    // Continuing: 28 * (1.85 + 0.058) = 53.4, giving 53 tools; the mods bonus caps at 0.35 from
    // 4200 mods.
    int tools = atLeast((int) Math.round(strategies * (1.85 + Math.min(0.35, mods / 12_000.0)) * regimeFactor), floorTool);
    int minis = atLeast((int) Math.round((5.0 + mods / 220.0 + Math.sqrt(cpu) * 0.55) * regimeFactor), 4);
    int heapContribution = (int) Math.round(Math.sqrt(heapGiB) * 5.0);
    // Continuing with 16 GiB (heap contribution 20): 14 + 8.24 + 20 = 42.24, giving 42 plans.
    int plans = atLeast((int) Math.round((14.0 + mods / 85.0 + heapContribution)
        * sideFactor * regimeFactor), floorPlan);
    // Side adjustments come after the floors: dedicated subtracts and re-floors, while integrated
    // and cross-side only add.
    if (side == AdaptiveAuthoritySide.Side.INTEGRATED_SERVER) { strategies += 1; plans += 1; }
    if (side == AdaptiveAuthoritySide.Side.DEDICATED_SERVER) {
      strategies = atLeast(strategies - 2, floorStrategy);
      tools = atLeast(tools - 4, floorTool);
      plans = atLeast(plans - 3, floorPlan);
    }
    if (side == AdaptiveAuthoritySide.Side.CROSS_SIDE) {
      strategies += 2;
      tools += 4;
      plans += 2;
    }
    int peers = atLeast((int) Math.round((12.0 + mods / 120.0 + Math.sqrt(cpu)) * regimeFactor), 12);
    // Uses strategies after the side adjustments, so cross-side hosts also get more evidence.
    int evidence = atLeast((int) Math.round((80.0 + mods / 3.5 + strategies * 1.5) * regimeFactor), 64);
    int discovery = atLeast((int) Math.round(
        (32.0 + mods / 14.0 + cpu * 1.5 + Math.sqrt(heapGiB) * 6.0) * regimeFactor), 32);

    // Maintenance allowance in milliseconds, growing with pack size and CPU count.
    long millis = 2L + Math.max(0L, Math.round(mods / 220.0)) + Math.max(0, (cpu - 4) / 8);
    // Dedicated first takes 90% with a 2 ms floor; memory pressure then halves the result with a 1
    // ms floor. Example: 12 CPUs and no mods give 2 + 1 = 3 ms.
    if (side == AdaptiveAuthoritySide.Side.DEDICATED_SERVER) millis = Math.max(2L, Math.round(millis * 0.9));
    if (regime == AdaptiveLoadingRegime.Regime.MEMORY_PRESSURE) millis = Math.max(1L, millis / 2L);
    // Always whole milliseconds, so downstream slices scale in 1 ms steps.
    long maintenanceNanos = millis * 1_000_000L;

    return new Budget(strategies, tools, minis, plans, peers, evidence, discovery, maintenanceNanos);
  }

  /**
   * Assumes min ≤ max; if min were larger the result would be min. The bounds used in this class
   * keep min ≤ max.
   */
  private static long clampLong(long value, long min, long max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Raises value to floor and never lowers it; used for every minimum size here.
   */
  private static int atLeast(int value, int floor) { return Math.max(floor, value); }
}
