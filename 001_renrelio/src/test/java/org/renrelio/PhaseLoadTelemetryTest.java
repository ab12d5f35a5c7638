/*
 * Starts a world entry twice, once with true and once with false, before completing it. The entry
 * shows as active both on the instance and in the static in-flight flag, and completion clears
 * both. The phase history must then hold exactly one row after its header, and that row's phase is
 * SERVER_JOIN.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhaseLoadTelemetryTest {
    @Test
    void aServerJoinIsOpenedOnceAndWrittenAsOneServerJoinRow(@TempDir Path game) throws Exception {
        Path data = game.resolve("config/renrelio");
        PhaseLoadTelemetry telemetry = PhaseLoadTelemetry.open(data, AdaptiveLoadLearning.open(game, data, false, "CLIENT"), null);
        telemetry.startEntry(true);
        telemetry.startEntry(false);
        assertTrue(telemetry.isWorldEntryActive() && PhaseLoadTelemetry.worldEntryInFlight());
        telemetry.completeWorldEntry();
        assertFalse(telemetry.isWorldEntryActive() || PhaseLoadTelemetry.worldEntryInFlight());
        // skip(1) drops the header row, and column 13 of each tab-separated row is the phase.
        List<String> phases = Files.readAllLines(data.resolve("phase-history-v1.tsv")).stream().skip(1).map(row -> row.split("\t")[13]).toList();
        assertEquals(List.of("SERVER_JOIN"), phases);
    }
}
