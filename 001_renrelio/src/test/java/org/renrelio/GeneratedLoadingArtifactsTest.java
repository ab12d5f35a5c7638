/*
 * Checks that the artifact factories hash deterministically and only over what shapes behaviour.
 * Free-text inputs are left out of identities: the tool's text argument, the mini-optimizer's
 * mode, and the plan's stage label and prior id. The strategy reason is left out of the semantic
 * fingerprint. Numeric scales change both identities. Strategy, tool, mini-optimizer and plan are
 * chained, each built from the previous identity. Every artifact must pass the safety firewall,
 * and a strategy promoted to TRUSTED must survive an encode and decode through the TSV codec
 * unchanged.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class GeneratedLoadingArtifactsTest {
    /**
     * One fixed identity is shared by every artifact, so compared calls differ only in the factory
     * arguments under test.
     */
    private static final AdaptiveLoadLearning.Identity ID = new AdaptiveLoadLearning.Identity("inst", "pack", "family", "session", "CLIENT", "1.20.1", "forge", "47.0", "hw", 3, "env");

    /**
     * Only the reason and the discovery value vary between calls; every other scale and the
     * remaining arguments stay fixed.
     */
    private static GeneratedLoadingArtifacts.Strategy strategy(String reason, double discovery) {
        return GeneratedLoadingArtifacts.strategy("renrelio:adaptive-loading", "autonomous-loading-synthesis", GeneratedLoadingArtifacts.Scope.DISCOVERY, AdaptiveAuthoritySide.Side.CLIENT, 0, "", reason, discovery, 0.92, 1.0, 1.0, 1.0, 1.0, 1.08, 1.0, 0.95, ID);
    }

    @Test
    void factoriesGiveStableValidArtifactsThatRoundTrip() {
        GeneratedLoadingArtifacts.Strategy s = strategy("slow-discovery", 1.16);
        assertEquals(s.identity(), strategy("slow-discovery", 1.16).identity());
        assertNotEquals(s.identity(), strategy("slow-discovery", 1.08).identity());
        // The reason differs but the discovery value of 1.16 matches, so the semantic fingerprints
        // are equal; changing 1.16 to 1.08 changes it.
        assertEquals(s.semanticFingerprint(), strategy("other-reason", 1.16).semanticFingerprint());
        assertNotEquals(s.semanticFingerprint(), strategy("slow-discovery", 1.08).semanticFingerprint());
        var cap = LoadingSafetyFirewall.Capability.OWN_DISCOVERY_WARMUP;
        GeneratedLoadingArtifacts.Tool t = GeneratedLoadingArtifacts.tool(GeneratedLoadingArtifacts.Scope.DISCOVERY, s.authoritySide(), cap, "owned-budget-scale", 1.16, "a", s.identity(), ID);
        assertEquals(t.identity(), GeneratedLoadingArtifacts.tool(GeneratedLoadingArtifacts.Scope.DISCOVERY, s.authoritySide(), cap, "owned-budget-scale", 1.16, "b", s.identity(), ID).identity());
        assertNotEquals(t.identity(), GeneratedLoadingArtifacts.tool(GeneratedLoadingArtifacts.Scope.DISCOVERY, s.authoritySide(), cap, "owned-budget-scale", 1.10, "a", s.identity(), ID).identity());
        GeneratedLoadingArtifacts.MiniOptimizer m = GeneratedLoadingArtifacts.mini(GeneratedLoadingArtifacts.Scope.DISCOVERY, t, s.identity(), "observe", ID);
        assertEquals(m.identity(), GeneratedLoadingArtifacts.mini(GeneratedLoadingArtifacts.Scope.DISCOVERY, t, s.identity(), "other", ID).identity());
        var step = new GeneratedLoadingArtifacts.PlanStep(t.scope(), t.authoritySide(), cap, t.parameter(), t.scale(), 1.0, t.identity());
        GeneratedLoadingArtifacts.Plan p = GeneratedLoadingArtifacts.plan(s, List.of(step), "probe", "", ID);
        // Stage "probe" becomes "final" and an empty prior becomes "flp:prior", yet both plan
        // identities stay the same.
        GeneratedLoadingArtifacts.Plan again = GeneratedLoadingArtifacts.plan(s, List.of(step), "final", "flp:prior", ID);
        assertEquals(p.identity(), again.identity());
        assertEquals(p.semanticIdentity(), again.semanticIdentity());
        // The same plan with its single step's scale lowered from 1.16 to 1.10 must get a
        // different semantic identity.
        assertNotEquals(p.semanticIdentity(), GeneratedLoadingArtifacts.plan(s, List.of(new GeneratedLoadingArtifacts.PlanStep(t.scope(), t.authoritySide(), cap, t.parameter(), 1.10, 1.0, t.identity())), "probe", "", ID).semanticIdentity());
        assertTrue(LoadingSafetyFirewall.validate(s).allowed() && LoadingSafetyFirewall.validate(t).allowed() && LoadingSafetyFirewall.validate(m).allowed() && LoadingSafetyFirewall.validate(p).allowed());
        // Every id is "fl" plus lowercase letters, a colon and 64 hex digits, which is the length
        // of a hex SHA-256 digest.
        for (String id : List.of(s.identity(), t.identity(), m.identity(), p.identity(), p.semanticIdentity())) assertTrue(id.matches("fl[a-z]+:[0-9a-f]{64}"), id);
        GeneratedLoadingArtifacts.Strategy trusted = s.withLifecycle(GeneratedLoadingArtifacts.Lifecycle.TRUSTED, 1, "fls:next");
        // The -1 limit keeps trailing empty fields, so the decoder receives every column even when
        // the last ones are blank.
        assertEquals(trusted, AdaptiveLoadingIntelligence.decodeStrategy(AdaptiveLoadingIntelligence.encodeStrategy(trusted).split("\t", -1)));
    }
}
