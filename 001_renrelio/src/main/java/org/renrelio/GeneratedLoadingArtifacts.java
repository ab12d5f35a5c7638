package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * The adaptive engine's artifact types and their factories. Factory identities are a short prefix
 * plus a SHA-256 of the semantic inputs, so they are stable across sessions and hold no tab, comma
 * or semicolon. Enum names and ordinals are persisted: append constants only at the end.
 */
final class GeneratedLoadingArtifacts {
    enum Scope { DISCOVERY, RESOURCES, WORLD_ENTRY, SERVER_JOIN, DIMENSION, WORLD_EXIT, SELF_OVERHEAD }

    enum Lifecycle { AVAILABLE, EXPERIMENTAL, TRUSTED, QUARANTINED, SUPERSEDED }

    record Strategy(String identity, String family, String origin, Scope focus, AdaptiveAuthoritySide.Side authoritySide, Lifecycle lifecycle,
                    int generation, String parentIdentity, String reason, double discoveryScale, double resourceScale, double worldScale,
                    double serverScale, double dimensionScale, double exitScale, double ioScale, double cacheScale, double parallelismScale,
                    boolean playerSettingsPreserved, boolean modSemanticsPreserved, boolean visualEquivalenceRequired, boolean reversible,
                    String sourceInstallationId, String sourcePackExactId, String sourcePackFamilyId, String sourceEnvironmentIdentity,
                    long createdEpochMs, int failures, String supersededBy) {
        Strategy withLifecycle(Lifecycle next, int failureCount, String superseded) { return new Strategy(identity, family, origin, focus, authoritySide, next, generation, parentIdentity, reason, discoveryScale, resourceScale, worldScale, serverScale, dimensionScale, exitScale, ioScale, cacheScale, parallelismScale, playerSettingsPreserved, modSemanticsPreserved, visualEquivalenceRequired, reversible, sourceInstallationId, sourcePackExactId, sourcePackFamilyId, sourceEnvironmentIdentity, createdEpochMs, failureCount, superseded); }

        /** Family, focus, scales and preservation flags: no reason, ids, time, lifecycle or side. */
        String semanticFingerprint() { return join(family, focus, discoveryScale, resourceScale, worldScale, serverScale, dimensionScale, exitScale, ioScale, cacheScale, parallelismScale, playerSettingsPreserved, modSemanticsPreserved, visualEquivalenceRequired, reversible); }
    }

    record Tool(String identity, Scope scope, AdaptiveAuthoritySide.Side authoritySide, LoadingSafetyFirewall.Capability capability, String parameter,
                double scale, String reason, String sourceStrategyIdentity, String sourcePackExactId, String sourcePackFamilyId, long createdEpochMs) {
    }

    record MiniOptimizer(String identity, Scope scope, AdaptiveAuthoritySide.Side authoritySide, String toolIdentity, String currentStrategyIdentity,
                         String reason, long observations, double ewmaMs, String sourcePackExactId, String sourcePackFamilyId, long createdEpochMs) {
    }

    record Evidence(long epochMs, String strategyIdentity, AdaptiveAuthoritySide.Side authoritySide, long sideProofBits, String installationId,
                    String packExactId, String packFamilyId, String environmentIdentity, double startupMs, double startupCpuMs, long startupHeapBytes,
                    long startupGc, double startupResourceMs, double worldEntryMs, double serverJoinMs, double reloadMs, double dimensionMs,
                    double exitMs, boolean cleanCompletion, double selfOverheadMs) {
    }

    record PlanStep(Scope scope, AdaptiveAuthoritySide.Side authoritySide, LoadingSafetyFirewall.Capability capability, String parameter,
                    double scale, double weight, String sourceToolIdentity) {
        /** This step's part of a plan's semantic identity: no tool id. */
        String semantic() { return join(scope, authoritySide, capability, clean(parameter), scale, weight); }
    }

    record Plan(String identity, String semanticIdentity, String sourceStrategyIdentity, Scope focus, AdaptiveAuthoritySide.Side authoritySide,
                int generation, List<PlanStep> steps, String reason, String sourceInstallationId, String sourcePackExactId, String sourcePackFamilyId,
                String sourceEnvironmentIdentity, String transferPriorPlanIdentity, long createdEpochMs) {
    }

    private GeneratedLoadingArtifacts() {
    }

    /** Side from AdaptiveAuthoritySide.preferredFor, as for v1 rows. */
    static Strategy strategy(String family, String origin, Scope focus, int generation, String parentIdentity, String reason, double discovery, double resource, double world, double server, double dimension, double exit, double io, double cache, double parallelism, AdaptiveLoadLearning.Identity identity) {
        return strategy(family, origin, focus, AdaptiveAuthoritySide.preferredFor(focus, identity), generation, parentIdentity, reason, discovery, resource, world, server, dimension, exit, io, cache, parallelism, identity);
    }

    /** AVAILABLE, no failures, every preservation flag set; the identity covers all inputs but time. Values are not clamped. */
    static Strategy strategy(String family, String origin, Scope focus, AdaptiveAuthoritySide.Side side, int generation, String parentIdentity, String reason, double discovery, double resource, double world, double server, double dimension, double exit, double io, double cache, double parallelism, AdaptiveLoadLearning.Identity identity) {
        String[] src = source(identity);
        String id = "fls:" + sha256(join(family, origin, focus, side, generation, parentIdentity, reason, discovery, resource, world, server, dimension, exit, io, cache, parallelism, src[0], src[1]));
        return new Strategy(id, family, origin, focus, side, Lifecycle.AVAILABLE, generation, parentIdentity, reason, discovery, resource, world, server, dimension, exit, io, cache, parallelism, true, true, true, true, src[0], src[1], src[2], src[3], System.currentTimeMillis(), 0, "");
    }

    /** The identity leaves out the reason, so the same tool built for another reason keeps its identity. */
    static Tool tool(Scope scope, AdaptiveAuthoritySide.Side side, LoadingSafetyFirewall.Capability capability, String parameter, double scale, String reason, String sourceStrategyIdentity, AdaptiveLoadLearning.Identity identity) {
        String[] src = source(identity);
        return new Tool("flt:" + sha256(join(scope, side, capability, parameter, scale, sourceStrategyIdentity, src[1])), scope, side, capability, parameter, scale, reason, sourceStrategyIdentity, src[1], src[2], System.currentTimeMillis());
    }

    /** Side from the tool; no observations yet (a negative EWMA). The identity leaves out the reason. */
    static MiniOptimizer mini(Scope scope, Tool tool, String strategyIdentity, String reason, AdaptiveLoadLearning.Identity identity) {
        String[] src = source(identity);
        return new MiniOptimizer("flm:" + sha256(join(scope, tool.identity(), strategyIdentity, src[1])), scope, tool.authoritySide(), tool.identity(), strategyIdentity, reason, 0L, -1.0, src[1], src[2], System.currentTimeMillis());
    }

    /** The semantic identity depends only on focus, side and the steps' semantics, in their given order. */
    static Plan plan(Strategy strategy, List<PlanStep> steps, String reason, String transferPriorPlanIdentity, AdaptiveLoadLearning.Identity identity) {
        String[] src = source(identity); List<PlanStep> copy = List.copyOf(steps);
        StringBuilder b = new StringBuilder().append(strategy.focus()).append('|').append(strategy.authoritySide()); for (PlanStep s : copy) b.append("||").append(s.semantic());
        String semantic = "flps:" + sha256(b.toString());
        return new Plan("flp:" + sha256(join(strategy.identity(), semantic, src[0], src[1])), semantic, strategy.identity(), strategy.focus(), strategy.authoritySide(), strategy.generation(), copy, reason, src[0], src[1], src[2], src[3], transferPriorPlanIdentity, System.currentTimeMillis());
    }

    /** Lowercase hex SHA-256 of the UTF-8 bytes; null hashes as "". */
    static String sha256(String s) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8))); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String fmt(double v) { return Double.isFinite(v) ? String.format(Locale.ROOT, "%.4f", v) : "-1"; }

    static String clean(String s) { return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim(); }

    /** Installation, exact pack, pack family and environment ids; all "" without an identity. */
    private static String[] source(AdaptiveLoadLearning.Identity i) {
        return i == null ? new String[] {"", "", "", ""} : new String[] {Objects.toString(i.installationId(), ""), Objects.toString(i.packExactId(), ""), Objects.toString(i.packFamilyId(), ""), Objects.toString(i.environmentIdentity(), "")};
    }

    /** '|'-joined, doubles through fmt so the same persisted value gives the same text. */
    private static String join(Object... parts) {
        StringJoiner j = new StringJoiner("|"); for (Object p : parts) j.add(p instanceof Double d ? fmt(d) : String.valueOf(p)); return j.toString();
    }
}
