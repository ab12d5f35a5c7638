/*
 * Checks which jar changes move the transformation fingerprint. Each run puts a one-mod jar
 * holding a class entry into its own game directory and takes the fingerprint. The jar is then
 * replaced by a renamed version with different class bytes, the fingerprint is reconfigured and
 * the two are compared. For the mod id renrelio the fingerprint holds and changed() stays false;
 * for othermod it changes.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransformationEnvironmentFingerprintTest {
    /**
     * The class entry holds the given text, so two builds of the same mod differ only in those
     * bytes and the version in the jar name.
     */
    private static void jar(Path file, String modId, String classBytes) throws Exception {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            out.putNextEntry(new ZipEntry("META-INF/mods.toml")); out.write(("modLoader=\"javafml\"\n[[mods]]\nmodId=\"" + modId + "\"\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("org/example/A.class")); out.write(classBytes.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String fingerprintAfterRebuild(Path game, String modId) throws Exception {
        Path data = game.resolve("config/renrelio");
        jar(game.resolve("mods/" + modId + "-1.0.jar"), modId, "x");
        // Null identity and diagnostics: only the data directory and the jars under the game
        // directory feed the fingerprint here.
        TransformationEnvironmentFingerprint.configure(data, null, null);
        String first = TransformationEnvironmentFingerprint.fingerprint();
        Files.delete(game.resolve("mods/" + modId + "-1.0.jar"));
        jar(game.resolve("mods/" + modId + "-1.1.jar"), modId, "rebuilt");
        TransformationEnvironmentFingerprint.configure(data, null, null);
        // The result is reduced to a label so the assertion failure names the outcome directly.
        return first.equals(TransformationEnvironmentFingerprint.fingerprint()) ? "same" : "changed";
    }

    @Test
    void rebuildingTheModsOwnJarKeepsTheFingerprintWhileAnotherModsRebuildChangesIt(@TempDir Path dir) throws Exception {
        assertEquals("same", fingerprintAfterRebuild(dir.resolve("self"), "renrelio"));
        // At this point the last configure was the rebuild of renrelio's own jar, and changed()
        // must not flag it.
        assertFalse(TransformationEnvironmentFingerprint.changed());
        assertEquals("changed", fingerprintAfterRebuild(dir.resolve("other"), "othermod"));
    }
}
