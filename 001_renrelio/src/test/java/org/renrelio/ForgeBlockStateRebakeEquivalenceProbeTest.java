/*
 * Drives the block-state rebake probe through one full cycle in a temporary game directory. The
 * learning identity, session diagnostics and transformation fingerprint are set up first, so the
 * probe has an identity to key its rows by and a log to write to. A baseline is then taken and
 * scanned, the server stop and id-mapping events follow, and a second scan runs. Finally the
 * session log must show a ready baseline with a nonzero state count, and the TSV must hold at
 * least one row that is not a comment.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForgeBlockStateRebakeEquivalenceProbeTest {
    /**
     * scanSlice returns true once the scan is finished, so this loops slice by slice and lets each
     * slice run with an unbounded budget.
     */
    private static void scanToEnd() { while (!ForgeBlockStateRebakeEquivalenceProbe.scanSlice(Long.MAX_VALUE)) { } }

    @Test
    void baselineAtTheMenuAndPostScanAfterTheRegistryRevertWriteAnEquivalenceRow(@TempDir Path game) throws Exception {
        Path data = game.resolve("config/renrelio");
        AdaptiveLoadLearning learning = AdaptiveLoadLearning.open(game, data, false, "CLIENT");
        SessionDiagnostics diagnostics = SessionDiagnostics.open(data, learning);
        TransformationEnvironmentFingerprint.configure(data, learning.identity(), diagnostics);
        ForgeBlockStateRebakeEquivalenceProbe.configure(data, learning.identity(), diagnostics, true);
        ForgeBlockStateRebakeEquivalenceProbe.ensureBaseline();
        scanToEnd();
        // A server stop followed by an id mapping models the registry revert after which the
        // second scan compares against the baseline.
        ForgeBlockStateRebakeEquivalenceProbe.onServerStopping();
        ForgeBlockStateRebakeEquivalenceProbe.onIdMapping(true);
        scanToEnd();
        String log = Files.readString(data.resolve("logs/current-session.log"));
        // The character class [1-9] rejects a count starting with zero, so a baseline that
        // captured no cached states fails here.
        assertTrue(Pattern.compile("status=BASELINE_READY .* cacheSnapshotStates=[1-9]").matcher(log).find(), log);
        assertTrue(log.contains("FORGE_BLOCKSTATE_REBAKE_"), log);
        assertTrue(Files.readAllLines(data.resolve("adaptive-intelligence-v1/forge-blockstate-rebake-equivalence-v1.tsv")).stream().anyMatch(l -> !l.startsWith("#")));
    }
}
