/*
 * Walks one companion intent through the peer API. It is submitted and answered OWNED, and it then
 * shows in the snapshot's intent count and in the intents TSV. A heartbeat keeps it alive and
 * evidence is published for it. After release the count drops to zero and the row leaves the file.
 * A second release and an intent with an unknown scope are both refused.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PeerApiTest {
    @Test
    void companionIntentShowsInSnapshotAndPeerFilesUntilReleasedAndUnknownScopeIsRefused(@TempDir Path dataDir) throws Exception {
        AdaptivePeerCoordination.configure(dataDir, null, null);
        Path intents = dataDir.resolve("adaptive-intelligence-v1/peer/peer-intents-v1.tsv");
        assertEquals("OWNED", RenreLioPeerApi.submitIntent("companion", "warm", "RESOURCES", "CLIENT", 10, "PRIMARY", 60_000L));
        assertTrue(RenreLioPeerApi.snapshot().contains(";intents=1;"));
        assertTrue(Files.readString(intents).contains("companion"));
        assertTrue(RenreLioPeerApi.heartbeat("companion", "warm", 60_000L));
        assertTrue(RenreLioPeerApi.publishEvidence("companion", "RESOURCES", "CLIENT", 0.8, 1.0, "pack"));
        assertTrue(Files.readString(dataDir.resolve("adaptive-intelligence-v1/peer/peer-evidence-v1.tsv")).contains("companion"));
        assertTrue(RenreLioPeerApi.release("companion", "warm"));
        assertTrue(RenreLioPeerApi.snapshot().contains(";intents=0;"));
        assertFalse(Files.readString(intents).contains("companion"));
        // The intent is already released, so there is nothing left to release and false comes
        // back.
        assertFalse(RenreLioPeerApi.release("companion", "warm"));
        // The scope name is checked: one outside the known set is refused as "REJECTED:invalid"
        // rather than owned.
        assertEquals("REJECTED:invalid", RenreLioPeerApi.submitIntent("companion", "x", "NO_SUCH_SCOPE", "CLIENT", 1, "PRIMARY", 60_000L));
    }
}
