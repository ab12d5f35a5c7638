/*
 * Checks generated loading artifacts (strategies, tools, mini optimizers, plan steps and plans)
 * and returns a Verdict whose reason names the first rule that failed. Each validate overload runs
 * a fixed sequence: null checks, authority side against scope, capability against scope, the
 * parameter format for the probe and reuse capabilities, inclusive numeric ranges, and finally a
 * scan of free text for forbidden tokens. Checking stops at the first failure. Plan validation
 * runs the step validation on every step and then adds rules that span steps. The class holds no
 * mutable state; its only shared data is the constant token set.
 */
package org.renrelio;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class LoadingSafetyFirewall {
    static final String POLICY_VERSION =
            "renrelio-safety-firewall-v5-surgical-proposal-boundary";

    /**
     * Each capability is tied to the scopes it may appear in by capabilityMatchesScope.
     */
    enum Capability {
        OWN_DISCOVERY_WARMUP,
        OWN_CLASSLOAD_PREFETCH,
        OWN_RESOURCE_PREFETCH,
        OWN_WORLD_PREFETCH,
        OWN_SERVER_PREFETCH,
        OWN_DIMENSION_PREFETCH,
        OWN_EXIT_MAINTENANCE,
        SEMANTIC_EQUIVALENCE_PROBE,
        PROVEN_DERIVED_RESULT_REUSE,
        OWN_IO_BUDGET,
        OWN_DERIVED_CACHE_BUDGET,
        OWN_PARALLELISM_BIAS
    }

    /**
     * When allowed is false, reason is a fixed string that identifies the check which failed.
     */
    record Verdict(boolean allowed, String reason) {
    }

    /**
     * Both the tokens and the text are lowercased and stripped of non-alphanumerics before
     * comparison, so "skip_event" and "skipevent" match the same text. Tokens of four characters
     * or fewer, such as "fov", use prefix, suffix or whole-word matching; longer tokens match
     * anywhere as a substring.
     */
    private static final Set<String> FORBIDDEN_TOKENS = Set.of(
            "renderdistance",
            "simulationdistance",
            "vsync",
            "fov",
            "graphicsmode",
            "graphics",
            "particles",
            "mipmap",
            "guiskale",
            "guiscale",
            "fpslimit",
            "frameratelimit",
            "shaderenabled",
            "disableshader",
            "shaderoff",
            "resourcepackselection",
            "resourcepacks",
            "resolution",
            "fullscreen",
            "entitydistance",
            "biomeblend",
            "clouds",
            "soundvolume",
            "skipmod",
            "skip_event",
            "skipevent",
            "skipcallback",
            "skipregistry",
            "skiprecipe",
            "disablemod",
            "removeentity",
            "reduceentity",
            "changeai",
            "recipe",
            "probability",
            "cooldown",
            "gameplay",
            "semanticmutation",
            "contentomission",
            "visualfidelity",
            "eventcancel",
            "cancelcallback",
            "registryskip",
            "sideeffectskip",
            "functionalchange"
    );

    private LoadingSafetyFirewall() {
    }

    /**
     * The scale ranges are inclusive. For example, 1.35 passes and 1.36 is blocked, and NaN or
     * infinite values always fail. Exit, I/O and cache scales have lower upper bounds, and
     * parallelism is held to 0.50 through 1.10.
     */
    static Verdict validate(GeneratedLoadingArtifacts.Strategy strategy) {
        if (strategy == null) {
            return blocked("missing-strategy");
        }
        if (strategy.authoritySide() == null) {
            return blocked("missing-authority-side");
        }
        // The side check comes before the preservation flags, so a strategy with a mismatched side
        // reports the scope contract even if other checks would also fail.
        if (!sideMatchesScope(strategy.focus(), strategy.authoritySide())) {
            return blocked("strategy-side-scope-contract");
        }
        if (!strategy.playerSettingsPreserved()) {
            return blocked("player-settings-not-preserved");
        }
        if (!strategy.modSemanticsPreserved()) {
            return blocked("mod-semantics-not-preserved");
        }
        if (!strategy.visualEquivalenceRequired()) {
            return blocked("visual-equivalence-not-required");
        }
        if (!strategy.reversible()) {
            return blocked("rollback-not-proven");
        }
        if (!bounded(strategy.discoveryScale(), 0.65D, 1.35D)) {
            return blocked("discovery-scale-out-of-bounds");
        }
        if (!bounded(strategy.resourceScale(), 0.65D, 1.35D)) {
            return blocked("resource-scale-out-of-bounds");
        }
        if (!bounded(strategy.worldScale(), 0.65D, 1.35D)) {
            return blocked("world-scale-out-of-bounds");
        }
        if (!bounded(strategy.serverScale(), 0.65D, 1.35D)) {
            return blocked("server-scale-out-of-bounds");
        }
        if (!bounded(strategy.dimensionScale(), 0.65D, 1.35D)) {
            return blocked("dimension-scale-out-of-bounds");
        }
        if (!bounded(strategy.exitScale(), 0.65D, 1.25D)) {
            return blocked("exit-scale-out-of-bounds");
        }
        if (!bounded(strategy.ioScale(), 0.65D, 1.30D)) {
            return blocked("io-scale-out-of-bounds");
        }
        if (!bounded(strategy.cacheScale(), 0.65D, 1.30D)) {
            return blocked("cache-scale-out-of-bounds");
        }
        if (!bounded(strategy.parallelismScale(), 0.50D, 1.10D)) {
            return blocked("parallelism-scale-out-of-bounds");
        }
        // The family, origin and reason text are all scanned, and a hit in any one of them blocks
        // the strategy.
        if (containsForbidden(strategy.family())
                || containsForbidden(strategy.origin())
                || containsForbidden(strategy.reason())) {
            return blocked("protected-intent-token");
        }
        return allowed("safe-owned-knobs-only");
    }

    static Verdict validate(GeneratedLoadingArtifacts.Tool tool) {
        if (tool == null) {
            return blocked("missing-tool");
        }
        if (tool.authoritySide() == null) {
            return blocked("missing-tool-side");
        }
        // sideMatchesScope returns false for a null scope, so a null scope is reported here. The
        // missing-capability-or-scope check below is therefore reached only for a null capability.
        if (!sideMatchesScope(tool.scope(), tool.authoritySide())) {
            return blocked("tool-side-scope-contract");
        }
        if (tool.capability() == null || tool.scope() == null) {
            return blocked("missing-capability-or-scope");
        }
        if (!capabilityMatchesScope(tool.scope(), tool.capability())) {
            return blocked("capability-scope-contract");
        }
        if (!surgicalParameterValid(tool.capability(), tool.parameter())) {
            return blocked("surgical-capability-contract");
        }
        if (!bounded(tool.scale(), 0.50D, 1.35D)) {
            return blocked("tool-scale-out-of-bounds");
        }
        if (containsForbidden(tool.parameter()) || containsForbidden(tool.reason())) {
            return blocked("protected-tool-token");
        }
        return allowed("allowlisted-renrelio-capability");
    }

    static Verdict validate(GeneratedLoadingArtifacts.MiniOptimizer mini) {
        if (mini == null) {
            return blocked("missing-mini-optimizer");
        }
        if (mini.authoritySide() == null) {
            return blocked("missing-mini-side");
        }
        // As with tools, a null scope is already rejected by this side check, before the
        // invalid-mini-optimizer check runs.
        if (!sideMatchesScope(mini.scope(), mini.authoritySide())) {
            return blocked("mini-side-scope-contract");
        }
        if (mini.scope() == null || mini.toolIdentity().isBlank()) {
            return blocked("invalid-mini-optimizer");
        }
        if (containsForbidden(mini.reason())) {
            return blocked("protected-mini-token");
        }
        return allowed("mini-proposes-only");
    }

    static Verdict validate(GeneratedLoadingArtifacts.PlanStep step) {
        // All four required fields are checked together, so a step missing any of them gets the
        // same reason.
        if (step == null
                || step.scope() == null
                || step.capability() == null
                || step.authoritySide() == null) {
            return blocked("invalid-plan-step");
        }
        if (!sideMatchesScope(step.scope(), step.authoritySide())) {
            return blocked("plan-step-side-scope-contract");
        }
        if (!capabilityMatchesScope(step.scope(), step.capability())) {
            return blocked("plan-capability-scope-contract");
        }
        if (!surgicalParameterValid(step.capability(), step.parameter())) {
            return blocked("surgical-plan-contract");
        }
        if (!bounded(step.scale(), 0.50D, 1.35D)) {
            return blocked("plan-step-scale-out-of-bounds");
        }
        // Weights must lie between 0.05 and 1.00 inclusive, so a weight of zero is rejected.
        if (!bounded(step.weight(), 0.05D, 1.00D)) {
            return blocked("plan-step-weight-out-of-bounds");
        }
        if (containsForbidden(step.parameter())) {
            return blocked("protected-plan-parameter");
        }
        return allowed("safe-plan-step");
    }

    /**
     * A plan needs a strategy identity, a side valid for its focus, a semantic id beginning with
     * "flps:", between 1 and 16 steps, and a clean reason.
     */
    static Verdict validate(GeneratedLoadingArtifacts.Plan plan) {
        if (plan == null) {
            return blocked("missing-plan");
        }
        if (plan.sourceStrategyIdentity() == null || plan.sourceStrategyIdentity().isBlank()) {
            return blocked("plan-missing-strategy");
        }
        if (plan.authoritySide() == null || !sideMatchesScope(plan.focus(), plan.authoritySide())) {
            return blocked("plan-side-scope-contract");
        }
        if (plan.semanticIdentity() == null || !plan.semanticIdentity().startsWith("flps:")) {
            return blocked("plan-missing-semantic-id");
        }
        if (plan.steps() == null || plan.steps().isEmpty() || plan.steps().size() > 16) {
            return blocked("plan-step-count");
        }
        if (containsForbidden(plan.reason())) {
            return blocked("protected-plan-reason");
        }
        // Each step's own verdict is returned unchanged if it fails. After that, every step must
        // share the plan's side, and no two steps may pair the same scope and capability, even
        // when their parameters differ.
        Set<String> seen = new HashSet<>();
        for (GeneratedLoadingArtifacts.PlanStep step : plan.steps()) {
            Verdict verdict = validate(step);
            if (!verdict.allowed()) {
                return verdict;
            }
            if (step.authoritySide() != plan.authoritySide()) {
                return blocked("plan-mixed-authority-side");
            }
            String key = step.scope().name() + "|" + step.capability().name();
            if (!seen.add(key)) {
                return blocked("duplicate-plan-step");
            }
        }
        return allowed("plan-safe-and-composable");
    }

    static boolean looksProtected(String text) {
        return containsForbidden(text);
    }


    /**
     * BOOTSTRAP allows only DISCOVERY, CROSS_SIDE defers to crossSideCapable, the server sides
     * exclude RESOURCES and SERVER_JOIN, and CLIENT and COMMON allow every scope. Any other side
     * value is rejected.
     */
    private static boolean sideMatchesScope(
            GeneratedLoadingArtifacts.Scope scope,
            AdaptiveAuthoritySide.Side side
    ) {
        if (scope == null || side == null) {
            return false;
        }
        if (side == AdaptiveAuthoritySide.Side.BOOTSTRAP) {
            return scope == GeneratedLoadingArtifacts.Scope.DISCOVERY;
        }
        if (side == AdaptiveAuthoritySide.Side.CROSS_SIDE) {
            return AdaptiveAuthoritySide.crossSideCapable(scope);
        }
        if (side == AdaptiveAuthoritySide.Side.INTEGRATED_SERVER
                || side == AdaptiveAuthoritySide.Side.DEDICATED_SERVER) {
            return scope != GeneratedLoadingArtifacts.Scope.RESOURCES
                    && scope != GeneratedLoadingArtifacts.Scope.SERVER_JOIN;
        }
        if (side == AdaptiveAuthoritySide.Side.CLIENT) {
            return true;
        }
        return side == AdaptiveAuthoritySide.Side.COMMON;
    }

    private static boolean capabilityMatchesScope(
            GeneratedLoadingArtifacts.Scope scope,
            Capability capability
    ) {
        // Budget, probe and proven-reuse capabilities are valid in every scope;
        // the rest are tied to the scope they prefetch or maintain.
        if (capability == Capability.OWN_IO_BUDGET
                || capability == Capability.OWN_DERIVED_CACHE_BUDGET
                || capability == Capability.OWN_PARALLELISM_BIAS
                || capability == Capability.SEMANTIC_EQUIVALENCE_PROBE
                || capability == Capability.PROVEN_DERIVED_RESULT_REUSE) {
            return true;
        }
        // The switch has no default case and relies on covering every scope; callers have already
        // rejected a null scope before reaching it.
        return switch (scope) {
            case DISCOVERY -> capability == Capability.OWN_DISCOVERY_WARMUP
                    || capability == Capability.OWN_CLASSLOAD_PREFETCH;
            case RESOURCES -> capability == Capability.OWN_RESOURCE_PREFETCH;
            case WORLD_ENTRY -> capability == Capability.OWN_WORLD_PREFETCH;
            case SERVER_JOIN -> capability == Capability.OWN_SERVER_PREFETCH;
            case DIMENSION -> capability == Capability.OWN_DIMENSION_PREFETCH;
            case WORLD_EXIT -> capability == Capability.OWN_EXIT_MAINTENANCE;
            case SELF_OVERHEAD -> capability == Capability.OWN_DERIVED_CACHE_BUDGET;
        };
    }

    /**
     * Only the probe and reuse capabilities are checked. The keys are found by contains, so their
     * order after "surface=" does not matter. For example,
     * "surface=x;family=y;opportunity=z;mode=probe-only" passes for a probe. Reuse also needs a
     * ";proof=" entry other than ";proof=none", and because that test is a substring match,
     * ";proof=nonexistent" is rejected too.
     */
    private static boolean surgicalParameterValid(Capability capability, String parameter) {
        if (capability != Capability.SEMANTIC_EQUIVALENCE_PROBE
                && capability != Capability.PROVEN_DERIVED_RESULT_REUSE) {
            return true;
        }
        String trimmed = parameter == null ? "" : parameter.trim();
        if (!trimmed.startsWith("surface=")
                || !trimmed.contains(";family=")
                || !trimmed.contains(";opportunity=")) {
            return false;
        }
        if (capability == Capability.SEMANTIC_EQUIVALENCE_PROBE) {
            return trimmed.contains(";mode=probe-only");
        }
        return trimmed.contains(";proof=")
                && !trimmed.contains(";proof=none")
                && trimmed.contains(";mode=proposal-only");
    }

    private static boolean containsForbidden(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }
        String raw = text.toLowerCase(java.util.Locale.ROOT);
        // compact drops every character outside a-z and 0-9, so "Graphics_Mode" becomes
        // "graphicsmode".
        String compact = raw.replaceAll("[^a-z0-9]", "");
        for (String token : FORBIDDEN_TOKENS) {
            String normalizedToken = token.toLowerCase(java.util.Locale.ROOT)
                    .replaceAll("[^a-z0-9]", "");
            if (normalizedToken.isBlank()) {
                continue;
            }
            // Worked example: "FOV-90" compacts to "fov90", which starts with "fov", so it is
            // blocked. "info view" compacts to "infoview", which contains "fov" but neither starts
            // nor ends with it, and in the raw text the "f" follows "n", not a boundary, so it is
            // not blocked.
            if (normalizedToken.length() <= 4) {
                if (compact.equals(normalizedToken)
                        || compact.startsWith(normalizedToken)
                        || compact.endsWith(normalizedToken)
                        || raw.matches(".*(^|[^a-z0-9])"
                        + java.util.regex.Pattern.quote(normalizedToken)
                        + "([^a-z0-9]|$).*$")) {
                    return true;
                }
                continue;
            }
            // Long tokens match anywhere in the compact text, so "recipes" or "mygraphicsthing" is
            // blocked.
            if (compact.contains(normalizedToken)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The range is inclusive, and non-finite values always fail.
     */
    private static boolean bounded(double value, double lo, double hi) {
        return Double.isFinite(value) && value >= lo && value <= hi;
    }

    private static Verdict allowed(String reason) {
        return new Verdict(true, reason);
    }

    private static Verdict blocked(String reason) {
        return new Verdict(false, reason);
    }
}
