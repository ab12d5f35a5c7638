/*
 * Writes an evidence file holding two rows that differ only in their time field, the first of them
 * unparseable. It then configures AdaptiveLoadingIntelligence over that data directory and checks
 * that the well-formed row is still in the file.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdaptiveLoadingIntelligenceTest {
    @Test
    void oneCorruptEvidenceRowLeavesTheRestOfTheHistory(@TempDir Path game) throws Exception {
        Path data = game.resolve("config/renrelio"), evidence = data.resolve("adaptive-intelligence-v1/evidence-v1.tsv");
        AdaptiveLoadLearning.Identity id = AdaptiveLoadLearning.open(game, data, false, "CLIENT").identity();
        String row = String.join("\t", "renrelio-generated-evidence-v5", "%s", "fls:earlier", "CLIENT", "1", id.installationId(), id.packExactId(), id.packFamilyId(),
                id.environmentIdentity(), "5000.000", "-1.000", "0", "0", "-1.000", "-1.000", "-1.000", "-1.000", "-1.000", "-1.000", "true", "-1.000");
        Files.createDirectories(evidence.getParent());
        // Each row's %s slot is its time field, so only the first row carries a value that is not
        // a number.
        Files.writeString(evidence, "#renrelio-generated-evidence-v5\n" + row.formatted("not-a-time") + "\n" + row.formatted("1700000000000") + "\n");
        AdaptiveLoadingIntelligence.configure(data, id, null, "BALANCED", false);
        assertTrue(Files.readString(evidence).contains("\t1700000000000\tfls:earlier\t"));
    }
}
