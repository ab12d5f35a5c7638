/*
 * Opens a slice and records one atomic probe step whose name has upper-case letters. It then
 * checks that the research signal, looked up by the path self-repair/surgical-probe/<slice>/<step>
 * with the step's case as given, is found with one sample.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdaptiveSurgicalSelfRepairTest {
    @Test
    void anUpperCaseProbeStepIsFoundByItsResearchSignal(@TempDir Path dataDir) {
        TransformationEnvironmentFingerprint.configure(dataDir, null, null);
        AdaptiveSurgicalSelfRepair.configure(dataDir, null, null, true);
        AdaptiveSurgicalSelfRepair.beginSlice("blockstate-probe", 1_000_000L);
        AdaptiveSurgicalSelfRepair.observeAtomic("blockstate-probe", "FACE:NORTH", 5_000_000L);
        AdaptiveSurgicalSelfRepair.ResearchSignal signal = AdaptiveSurgicalSelfRepair.researchSignal("self-repair/surgical-probe/blockstate-probe/FACE:NORTH");
        assertTrue(signal.found());
        assertEquals(1L, signal.samples());
    }
}
