/*
 * Writes a hotset file with one row more than the retention limit and checks that loading keeps
 * the newest regions. Rows are listed newest first, with region x rising from 0 while the
 * timestamps fall. For a limit N, that gives x = 0..N with timestamps from 2,000,000,000,000 down
 * to 2,000,000,000,000 − N. Because only the oldest row, x = N, may be dropped, region 0 must
 * survive.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldRegionHotsetTest {
    @Test
    void aFileOverTheRetentionLimitKeepsItsNewestRegions(@TempDir Path data) throws Exception {
        int limit = AdaptiveWorkingSetBudget.retention().regionEntries();
        // The save and dimension names are stored as URL-safe Base64 without padding, matching the
        // file's encoded columns.
        String save = Base64.getUrlEncoder().withoutPadding().encodeToString("Test World".getBytes()), dim = Base64.getUrlEncoder().withoutPadding().encodeToString("minecraft:overworld".getBytes());
        StringBuilder file = new StringBuilder("#renrelio-region-hotset-v1\n");
        // flush writes the most recently seen region first.
        for (int i = 0; i <= limit; i++) file.append(save).append('\t').append(dim).append('\t').append(i).append("\t0\t1\t").append(2_000_000_000_000L - i).append('\n');
        Files.writeString(data.resolve("world-region-hotset-v1.tsv"), file);
        WorldRegionHotset.configure(data, null);
        // A minimum region x of 0 shows the newest row was kept; -1 would mean nothing was
        // returned at all.
        assertEquals(0, WorldRegionHotset.preferred("Test World", "minecraft:overworld", limit + 1).stream().mapToInt(WorldRegionHotset.RegionHint::regionX).min().orElse(-1));
    }
}
