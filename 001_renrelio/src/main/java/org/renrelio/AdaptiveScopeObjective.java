/*
 * Decides whether a candidate loading strategy beats its baseline for the scope the strategy
 * focuses on. stats reduces the newest evidence rows to per-metric medians and picks the target
 * metric from the focus. compare then checks that there are enough samples, applies
 * hard-regression limits and computes a weighted ratio score with two promotion thresholds.
 * severeRuntimeRegression compares a single latest row against the prior medians. The class holds
 * no state; a null strategy means DISCOVERY focus.
 */
package org.renrelio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class AdaptiveScopeObjective {
    /**
     * ready is false only when target evidence is too thin. score and targetRatio are
     * candidate-to-baseline ratios, where below 1.0 means faster or lighter.
     */
    record Result(
            boolean ready,
            boolean promote,
            boolean hardRegression,
            double score,
            double targetRatio,
            int baselineTargetSamples,
            int candidateTargetSamples,
            String reason
    ) {}

    private AdaptiveScopeObjective() {
    }

    static Result compare(
            GeneratedLoadingArtifacts.Strategy strategy,
            List<GeneratedLoadingArtifacts.Evidence> baseline,
            List<GeneratedLoadingArtifacts.Evidence> candidate
    ) {
        GeneratedLoadingArtifacts.Scope focus =
                strategy == null ? GeneratedLoadingArtifacts.Scope.DISCOVERY : strategy.focus();
        boolean startupResource = startupResourceObjective(strategy);
        Stats baselineStats = stats(focus, baseline, startupResource);
        Stats candidateStats = stats(focus, candidate, startupResource);
        // Needs at least 2 baseline and 3 candidate target samples. stats reports -1 for an empty
        // set, so the "<= 0.0" tests also catch that case.
        if (baselineStats.targetSamples < 2 || candidateStats.targetSamples < 3
                || baselineStats.target <= 0.0 || candidateStats.target <= 0.0) {
            return new Result(false, false, false, 9.0, 9.0,
                    baselineStats.targetSamples, candidateStats.targetSamples,
                    "target-evidence-not-ready");
        }
        // The 25.0 floor damps small values: candidate 75 against baseline 100 gives 100/125 = 0.8
        // rather than 0.75.
        double target = ratio(candidateStats.target, baselineStats.target, 25.0);
        // metricRatio returns a neutral 1.0 when either median is missing.
        double startup = metricRatio(candidateStats.startup, baselineStats.startup);
        double cpu = metricRatio(candidateStats.cpu, baselineStats.cpu);
        double heap = metricRatio(candidateStats.heap, baselineStats.heap);
        double gc = metricRatio(candidateStats.gc, baselineStats.gc);
        // Hard regressions are tested in order (startup, CPU, heap, GC) and the first one wins,
        // with its ratio returned as the score. Heap and GC also need an absolute rise: baseline
        // 200 MiB against candidate 300 MiB has a ratio near 1.5 but grows only 100 MiB, which is
        // under 128 MiB, so it passes.
        if (startup > 1.20) {
            return result(false, true, startup, target, baselineStats, candidateStats,
                    "startup-hard-regression");
        }
        if (cpu > 1.35) {
            return result(false, true, cpu, target, baselineStats, candidateStats,
                    "cpu-hard-regression");
        }
        if (heap > 1.45 && candidateStats.heap - baselineStats.heap > 128D * 1024D * 1024D) {
            return result(false, true, heap, target, baselineStats, candidateStats,
                    "heap-hard-regression");
        }
        if (gc > 1.80 && candidateStats.gc - baselineStats.gc > 2.0) {
            return result(false, true, gc, target, baselineStats, candidateStats,
                    "gc-hard-regression");
        }
        // Each weight set sums to 1.0, so a candidate with every ratio at 1.0 scores 1.0. For
        // DISCOVERY and SELF_OVERHEAD the target is startup time too, which adds to startup's
        // weight.
        double score;
        if (focus == GeneratedLoadingArtifacts.Scope.DISCOVERY) {
            score = 0.58 * startup + 0.15 * cpu + 0.14 * heap + 0.08 * gc + 0.05 * target;
        } else if (focus == GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD) {
            score = 0.35 * startup + 0.25 * cpu + 0.22 * heap + 0.13 * gc + 0.05 * target;
        } else {
            score = 0.58 * target + 0.17 * startup + 0.10 * cpu + 0.08 * heap
                    + 0.04 * gc + 0.03 * collateral(focus, baselineStats, candidateStats);
        }
        // There are two ways to promote: a small target gain with a better overall score and
        // startup at most 5% worse, or a target gain of at least 6% that tolerates a score up to
        // 1.035 and startup up to 8% worse. Target 0.95, score 1.00, startup 1.02 meets neither.
        boolean promote = (target <= 0.975 && score <= 0.995 && startup <= 1.05)
                || (target <= 0.940 && score <= 1.035 && startup <= 1.08);
        return result(promote, false, score, target, baselineStats, candidateStats,
                promote ? "scope-specific-multidimensional-improvement"
                        : "scope-improvement-insufficient");
    }

    /**
     * Needs at least two prior rows. Uses raw values without the damping floor. It flags a latest
     * target more than 30% above the prior median, startup more than 25% above, or CPU more than
     * 40% above. A check whose values are missing or not positive is skipped.
     */
    static boolean severeRuntimeRegression(
            GeneratedLoadingArtifacts.Strategy strategy,
            List<GeneratedLoadingArtifacts.Evidence> prior,
            GeneratedLoadingArtifacts.Evidence latest
    ) {
        if (latest == null || prior == null || prior.size() < 2) {
            return false;
        }
        GeneratedLoadingArtifacts.Scope focus =
                strategy == null ? GeneratedLoadingArtifacts.Scope.DISCOVERY : strategy.focus();
        boolean startupResource = startupResourceObjective(strategy);
        Stats baselineStats = stats(focus, prior, startupResource);
        double latestTarget = targetMetric(focus, latest, startupResource);
        boolean targetBad = baselineStats.targetSamples >= 2 && baselineStats.target > 0.0
                && latestTarget > 0.0 && latestTarget > baselineStats.target * 1.30;
        boolean startupBad = baselineStats.startup > 0.0 && latest.startupMs() > 0.0
                && latest.startupMs() > baselineStats.startup * 1.25;
        boolean cpuBad = baselineStats.cpu > 0.0 && latest.startupCpuMs() > 0.0
                && latest.startupCpuMs() > baselineStats.cpu * 1.40;
        return targetBad || startupBad || cpuBad;
    }

    /**
     * The count is taken after stats drops invalid values, and for SERVER_JOIN after dropping
     * unexposed rows.
     */
    static int targetSamples(
            GeneratedLoadingArtifacts.Strategy strategy,
            List<GeneratedLoadingArtifacts.Evidence> rows
    ) {
        GeneratedLoadingArtifacts.Scope focus =
                strategy == null ? GeneratedLoadingArtifacts.Scope.DISCOVERY : strategy.focus();
        return stats(focus, rows, startupResourceObjective(strategy)).targetSamples;
    }

    /**
     * Maps each scope to the same phase as targetMetric, but reads from benchmark summary metrics;
     * null input gives -1.
     */
    static double observedMetric(
            GeneratedLoadingArtifacts.Strategy strategy,
            GeneratedLoadingArtifacts.Scope scope,
            SessionBenchmarkSummary.Metrics metrics
    ) {
        if (metrics == null || scope == null) {
            return -1.0D;
        }
        return switch (scope) {
            case DISCOVERY -> metrics.startupMs();
            case RESOURCES -> startupResourceObjective(strategy)
                    ? metrics.startupResourceMs() : metrics.reloadMs();
            case WORLD_ENTRY -> metrics.worldEntryMs();
            case SERVER_JOIN -> metrics.serverJoinMs();
            case DIMENSION -> metrics.transitionMs();
            case WORLD_EXIT -> metrics.exitMs();
            case SELF_OVERHEAD -> metrics.startupMs();
        };
    }

    private static Result result(
            boolean promote,
            boolean hard,
            double score,
            double target,
            Stats baselineStats,
            Stats candidateStats,
            String reason
    ) {
        return new Result(true, promote, hard, score, target,
                baselineStats.targetSamples, candidateStats.targetSamples, reason);
    }

    /**
     * Every field is a median, or -1 when no valid samples were found; targetSamples counts the
     * target values that were kept.
     */
    private record Stats(
            double target,
            double startup,
            double cpu,
            double heap,
            double gc,
            double startupResource,
            double world,
            double serverJoin,
            double reload,
            double dimension,
            double exit,
            int targetSamples
    ) {}

    private static Stats stats(
            GeneratedLoadingArtifacts.Scope focus,
            List<GeneratedLoadingArtifacts.Evidence> rows,
            boolean startupResourceObjective
    ) {
        if (rows == null || rows.isEmpty()) {
            return new Stats(-1.0, -1.0, -1.0, -1.0, -1.0,
                    -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, 0);
        }
        // Only the newest nine rows count: with 12 rows, indices 3 to 11 are used.
        int from = Math.max(0, rows.size() - 9);
        ArrayList<Double> startup = new ArrayList<>();
        ArrayList<Double> cpu = new ArrayList<>();
        ArrayList<Double> heap = new ArrayList<>();
        ArrayList<Double> gc = new ArrayList<>();
        ArrayList<Double> startupResource = new ArrayList<>();
        ArrayList<Double> world = new ArrayList<>();
        ArrayList<Double> server = new ArrayList<>();
        ArrayList<Double> reload = new ArrayList<>();
        ArrayList<Double> dim = new ArrayList<>();
        ArrayList<Double> exit = new ArrayList<>();
        ArrayList<Double> target = new ArrayList<>();
        for (int i = from; i < rows.size(); i++) {
            GeneratedLoadingArtifacts.Evidence e = rows.get(i);
            add(startup, e.startupMs());
            add(cpu, e.startupCpuMs());
            add(heap, e.startupHeapBytes());
            add(gc, e.startupGc());
            add(startupResource, e.startupResourceMs());
            add(world, e.worldEntryMs());
            add(server, e.serverJoinMs());
            add(reload, e.reloadMs());
            add(dim, e.dimensionMs());
            add(exit, e.exitMs());
            // For SERVER_JOIN, rows the witness marks as not exposed are left out of the target
            // list only; their other metrics still count.
            double tm = targetMetric(focus, e, startupResourceObjective);
            if (focus == GeneratedLoadingArtifacts.Scope.SERVER_JOIN
                    && !AdaptiveExecutionWitness.historicalExposure(
                            e.strategyIdentity(), focus, e.epochMs())) {
                continue;
            }
            add(target, tm);
        }
        return new Stats(median(target), median(startup), median(cpu), median(heap), median(gc),
                median(startupResource), median(world), median(server), median(reload),
                median(dim), median(exit), target.size());
    }

    private static double targetMetric(
            GeneratedLoadingArtifacts.Scope focus,
            GeneratedLoadingArtifacts.Evidence e,
            boolean startupResourceObjective
    ) {
        return switch (focus) {
            case DISCOVERY -> e.startupMs();
            case RESOURCES -> startupResourceObjective ? e.startupResourceMs() : e.reloadMs();
            case WORLD_ENTRY -> e.worldEntryMs();
            case SERVER_JOIN -> e.serverJoinMs();
            case DIMENSION -> e.dimensionMs();
            case WORLD_EXIT -> e.exitMs();
            case SELF_OVERHEAD -> e.startupMs();
        };
    }

    /**
     * RESOURCES focus measures startup resource time, unless the strategy reason mentions
     * "resource-reload" or "reload:" (case-insensitive), in which case reload time is used. A null
     * reason counts as empty.
     */
    private static boolean startupResourceObjective(GeneratedLoadingArtifacts.Strategy strategy) {
        if (strategy == null || strategy.focus() != GeneratedLoadingArtifacts.Scope.RESOURCES) {
            return false;
        }
        String reason = strategy.reason() == null ? "" : strategy.reason().toLowerCase(Locale.ROOT);
        return !reason.contains("resource-reload") && !reason.contains("reload:");
    }

    /**
     * Averages ratios for the phases other than the focus that have data on both sides; 1.0 is the
     * neutral result when there are none. Startup resource time is never included, and for
     * RESOURCES focus reload is excluded even when the objective is startup resource time.
     */
    private static double collateral(
            GeneratedLoadingArtifacts.Scope focus,
            Stats baselineStats,
            Stats candidateStats
    ) {
        double sum = 0.0;
        int n = 0;
        if (focus != GeneratedLoadingArtifacts.Scope.WORLD_ENTRY && baselineStats.world > 0 && candidateStats.world > 0) {
            sum += metricRatio(candidateStats.world, baselineStats.world);
            n++;
        }
        if (focus != GeneratedLoadingArtifacts.Scope.SERVER_JOIN && baselineStats.serverJoin > 0 && candidateStats.serverJoin > 0) {
            sum += metricRatio(candidateStats.serverJoin, baselineStats.serverJoin);
            n++;
        }
        if (focus != GeneratedLoadingArtifacts.Scope.RESOURCES && baselineStats.reload > 0 && candidateStats.reload > 0) {
            sum += metricRatio(candidateStats.reload, baselineStats.reload);
            n++;
        }
        if (focus != GeneratedLoadingArtifacts.Scope.DIMENSION && baselineStats.dimension > 0 && candidateStats.dimension > 0) {
            sum += metricRatio(candidateStats.dimension, baselineStats.dimension);
            n++;
        }
        if (focus != GeneratedLoadingArtifacts.Scope.WORLD_EXIT && baselineStats.exit > 0 && candidateStats.exit > 0) {
            sum += metricRatio(candidateStats.exit, baselineStats.exit);
            n++;
        }
        return n == 0 ? 1.0 : sum / n;
    }

    private static double metricRatio(double candidate, double baseline) {
        return candidate <= 0 || baseline <= 0 ? 1.0 : ratio(candidate, baseline, 25.0);
    }

    /**
     * Negative inputs are raised to 0 and the result is capped at 10. Two zeros give 25/25 = 1.0.
     */
    private static double ratio(double candidate, double baseline, double floor) {
        return Math.min(10.0, (Math.max(0.0, candidate) + floor) / (Math.max(0.0, baseline) + floor));
    }

    /**
     * NaN, infinite, zero and negative values count as missing.
     */
    private static void add(List<Double> l, double v) {
        if (Double.isFinite(v) && v > 0.0) {
            l.add(v);
        }
    }

    /**
     * Sorts the given list in place. An even count averages the middle pair: [10, 20, 30, 40]
     * gives 25.
     */
    private static double median(List<Double> l) {
        if (l.isEmpty()) return -1.0;
        l.sort(Comparator.naturalOrder());
        int m = l.size() / 2;
        return l.size() % 2 == 0
                ? (l.get(m - 1) + l.get(m)) / 2.0
                : l.get(m);
    }
}
