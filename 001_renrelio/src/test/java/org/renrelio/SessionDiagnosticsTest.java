/*
 * Opens a session and logs an event without ever finishing it, then opens a second session on the
 * same directory as the next launch would. The unfinished log must come back as exactly one
 * incomplete-session file. That file must hold the logged event and the INCOMPLETE_RECOVERED
 * status.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionDiagnosticsTest {
    @Test
    void aSessionThatNeverFinishedIsRecoveredAsIncompleteOnTheNextLaunch(@TempDir Path game) throws Exception {
        Path data = game.resolve("config/renrelio");
        SessionDiagnostics.open(data, AdaptiveLoadLearning.open(game, data, false, "CLIENT")).event("TEST", "killed before the end");
        // Opening a second session is what recovers the first one; the new session object itself
        // is not needed.
        SessionDiagnostics.open(data, AdaptiveLoadLearning.open(game, data, false, "CLIENT"));
        List<Path> recovered;
        try (Stream<Path> logs = Files.list(data.resolve("logs"))) { recovered = logs.filter(p -> p.getFileName().toString().startsWith("incomplete-session-")).toList(); }
        assertEquals(1, recovered.size());
        String log = Files.readString(recovered.get(0));
        assertTrue(log.contains("killed before the end") && log.contains("\nSTATUS\tINCOMPLETE_RECOVERED\t"));
    }
}
