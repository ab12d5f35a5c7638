/*
 * Runs the dedicated server start script on a prepared game directory. Every problem goes into one
 * list before the single assertion, so a failure reports all missing files and failed log checks
 * at once. Besides the expected files, the session log must show a clean dedicated-server status,
 * and the console output must report that the server's main method was patched.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dedicated server start (./start.sh server) on a fresh game directory. */
class ServerStartIT {
    @Test
    void serverRunLeavesTheServerSideFiles(@TempDir Path tmp) throws Exception {
        Path game = StartSupport.gameDir(tmp), cr = game.resolve("config/renrelio");
        String out = StartSupport.start("server", game);
        List<String> failed = StartSupport.missing(cr, "logs/latest-session.log", "logs/latest-changelog.txt", "jar-index-v1.tsv", "scan-cache-v1/*.bin",
                "metadata-cache-v1", "discovery-graph-v1", "scan-parallelism-v1", "modloading-parallelism-v1/state.tsv", "forge-lifecycle-v1.tsv",
                "benchmark-history-v1.tsv", "diagnostics/benchmark-latest.txt", "generated/strategies/generated-strategies-v1.tsv");
        String session = Files.readString(cr.resolve("logs/latest-session.log"));
        // The leading newline ties STATUS to the start of a line, so a match elsewhere inside a
        // line does not count.
        if (!session.contains("\nSTATUS\tCLEAN\t") || !session.contains("RUNTIME_SIDE\tDEDICATED_SERVER")) failed.add("session not a CLEAN dedicated server one");
        if (!out.contains("ASM applied: server Main#main patched")) failed.add("server Main not patched");
        assertEquals(List.of(), failed);
    }
}
