/*
 * Starts the client twice on one fresh game directory and collects every failed check into one
 * list, so the single assertion at the end reports all of them at once. The first run must leave
 * the listed files under config/renrelio and a CLEAN session log with bootstrap, probe and phase
 * lines. The second run must log hits from the jar index, the metadata cache and the scan cache.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client start (./start.sh client) on a fresh game directory, then once more on the same one. */
class ClientStartIT {
    @Test
    void clientRunLeavesItsFilesAndASecondRunHitsTheCaches(@TempDir Path tmp) throws Exception {
        Path game = StartSupport.gameDir(tmp), cr = game.resolve("config/renrelio");
        StartSupport.start("client", game);
        // The paths are relative to config/renrelio; later checks append their own messages to the
        // list that StartSupport.missing returns.
        List<String> failed = StartSupport.missing(cr, "logs/latest-session.log", "logs/latest-changelog.txt", "jar-index-v1.tsv", "scan-cache-v1/*.bin",
                "metadata-cache-v1", "discovery-graph-v1", "phase-history-v1.tsv", "transition-routes-v1.tsv", "world-region-hotset-v1.tsv",
                "diagnostics/benchmark-latest.txt", "benchmark-history-v1.tsv", "asset-archive-index-v2.tsv", "world-hotset-v1.tsv", "io-budget-v1.tsv",
                "world-exit-breakdown-v1.tsv", "adaptive-intelligence-v1/client-responsiveness-v1.tsv",
                "generated/strategies/generated-strategies-v1.tsv", "forge-lifecycle-v1.tsv", "critical-load-path-v1.tsv");
        String session = Files.readString(cr.resolve("logs/latest-session.log"));
        if (!session.contains("\nSTATUS\tCLEAN\t")) failed.add("session not CLEAN");
        if (!session.contains("clientHook=true")) failed.add("no BOOTSTRAP event with clientHook=true");
        if (!session.contains("\tFORGE_BLOCKSTATE_REBAKE_PROBE\t")) failed.add("no block-state probe events");
        if (!Pattern.compile("(?m)^PHASE\t").matcher(session).find()) failed.add("no PHASE lines in the session log");
        // The ninth column holds CPU time, and a value starting with '-' counts as absent, so at
        // least one data row must have a real one.
        if (Files.readAllLines(cr.resolve("forge-lifecycle-v1.tsv")).stream().noneMatch(l -> !l.startsWith("#") && !l.split("\t")[8].startsWith("-"))) failed.add("no CPU time in forge-lifecycle-v1.tsv");
        if (!Pattern.compile("(?m)^startupMs=\\d").matcher(Files.readString(cr.resolve("diagnostics/benchmark-latest.txt"))).find()) failed.add("no startup time in benchmark-latest.txt");
        String second = StartSupport.start("client", game);
        // Each pattern needs a count whose first digit is 1-9, so zero hits fails; the metadata
        // cache line must also say asmApplied=true.
        for (String hit : List.of("Persistent JAR index hits=[1-9]", "Forge metadata cache asmApplied=true hits=[1-9]", "Forge scan cache hits=[1-9]"))
            if (!Pattern.compile(hit).matcher(second).find()) failed.add("second run logs no " + hit);
        // The mod is constructed from the restored scan (its @Mod annotation), so its handlers see the screens again.
        if (!Files.readString(cr.resolve("logs/latest-session.log")).contains("\tSCREEN\tnet.minecraft.client.gui.screens.TitleScreen")) failed.add("second run's mod saw no screens");
        assertEquals(List.of(), failed);
    }
}
