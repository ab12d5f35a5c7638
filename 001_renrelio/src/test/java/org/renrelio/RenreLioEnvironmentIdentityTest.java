/*
 * Captures the environment identity twice over the same mods folder, then once more after a jar is
 * swapped for a newer version. The two repeated captures agree on every id except the session id.
 * After the update, the installation id and pack family stay the same, the exact pack id and the
 * composite identity change, and one mod artifact is still counted.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenreLioEnvironmentIdentityTest {
    @Test
    void installationIsKeptExactPackFollowsJarsAndFamilySurvivesAnUpdate(@TempDir Path game) throws Exception {
        Path data = game.resolve("config/renrelio"), mods = Files.createDirectories(game.resolve("mods"));
        Files.writeString(mods.resolve("jei-1.20.1-15.2.jar"), "a");
        RenreLioEnvironmentIdentity.Snapshot a = RenreLioEnvironmentIdentity.capture(game, data, "CLIENT"), b = RenreLioEnvironmentIdentity.capture(game, data, "CLIENT");
        assertFalse(a.installationId().isBlank());
        assertEquals(List.of(a.installationId(), a.packExactId(), a.packFamilyId(), a.identity()), List.of(b.installationId(), b.packExactId(), b.packFamilyId(), b.identity()));
        // Each capture gets its own session id, even when nothing on disk has changed.
        assertNotEquals(a.sessionId(), b.sessionId());
        Files.delete(mods.resolve("jei-1.20.1-15.2.jar"));
        // Both the version in the file name and the file's bytes differ, so the exact pack id has
        // two reasons to change.
        Files.writeString(mods.resolve("jei-1.20.1-15.3.jar"), "bb");
        RenreLioEnvironmentIdentity.Snapshot c = RenreLioEnvironmentIdentity.capture(game, data, "CLIENT");
        assertEquals(List.of(a.installationId(), a.packFamilyId(), 1), List.of(c.installationId(), c.packFamilyId(), c.modArtifactCount()));
        assertNotEquals(a.packExactId(), c.packExactId());
        assertNotEquals(a.identity(), c.identity());
    }
}
