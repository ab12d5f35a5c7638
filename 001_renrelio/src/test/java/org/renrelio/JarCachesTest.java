/*
 * Tests two disk-backed caches keyed on jar contents. The identity cache hashes a jar once and
 * answers repeats in the same session without reading any bytes. After reconfiguring from the same
 * directory, it still recognises an unchanged jar whose mtime has moved, and it rehashes a jar in
 * full once its content changes. The metadata cache parses mods.toml on a miss and stores the
 * result under the jar's SHA-256, so the next call is served from there. It returns null for a jar
 * without mods.toml, and the discovery graph picks up what was parsed.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.forgespi.language.IModFileInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarCachesTest {
    /**
     * The mtime is set only after the try block has closed the stream, because writing and closing
     * the zip would otherwise leave the current time on the file.
     */
    private static Path jar(Path file, String entry, String text, long mtime) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) { out.putNextEntry(new ZipEntry(entry)); out.write(text.getBytes(StandardCharsets.UTF_8)); }
        Files.setLastModifiedTime(file, FileTime.fromMillis(mtime));
        return file;
    }

    @Test
    void identityHitsInSessionThenStructurallyAfterReloadAndRehashesAChangedJar(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("data"), jar = jar(dir.resolve("a.jar"), "a.txt", "alpha", 1_000_000L);
        JarContentIdentityCache.configure(data);
        JarContentIdentityCache.Result first = JarContentIdentityCache.identify(jar);
        // The first identify reads the whole file, so its hash must equal a plain JDK SHA-256 of
        // the jar's bytes.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar))), first.sha256());
        assertEquals(Files.size(jar), first.fullBytesRead());
        long sessionHits = JarContentIdentityCache.stats().sessionHits();
        // A result with 0 full bytes read means the session cache answered the call without
        // opening the jar.
        assertEquals(new JarContentIdentityCache.Result(first.sha256(), 0L), JarContentIdentityCache.identify(jar));
        assertEquals(sessionHits + 1, JarContentIdentityCache.stats().sessionHits());
        // Records come back from disk; a new mtime on the same bytes misses the session cache.
        JarContentIdentityCache.configure(data);
        Files.setLastModifiedTime(jar, FileTime.fromMillis(2_000_000L));
        long structuralHits = JarContentIdentityCache.stats().structuralHits();
        assertEquals(new JarContentIdentityCache.Result(first.sha256(), 0L), JarContentIdentityCache.identify(jar));
        assertEquals(structuralHits + 1, JarContentIdentityCache.stats().structuralHits());
        // The same path is rewritten with "beta" and a later mtime; the content differs, so the
        // jar is read and hashed again in full.
        JarContentIdentityCache.Result changed = JarContentIdentityCache.identify(jar(jar, "a.txt", "beta", 3_000_000L));
        assertNotEquals(first.sha256(), changed.sha256());
        assertEquals(Files.size(jar), changed.fullBytesRead());
    }

    @Test
    void metadataIsParsedOnceThenReadBackAndFeedsTheDiscoveryGraph(@TempDir Path dir) throws Exception {
        // The mods.toml declares two mods, alpha and beta, and alpha depends on beta.
        Path data = dir.resolve("data"), jar = jar(dir.resolve("m.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"\n[[mods]]\nmodId=\"alpha\"\n[[mods]]\nmodId=\"beta\"\n[[dependencies.alpha]]\nmodId=\"beta\"\n", 1_000_000L);
        ForgeMetadataCache.configure(data);
        JarContentIdentityCache.configure(data);
        DiscoveryInvalidationGraph.configure(data, new AdaptiveLoadLearning.Identity("i", "p", "f", "s", "CLIENT", "unknown", "forge", "unknown", "h", 1, "e"));
        ForgeMetadataCache.Stats before = ForgeMetadataCache.stats();
        IModFileInfo parsed = ForgeMetadataCache.modsTomlParser(new ModFile(jar));
        assertEquals(List.of("alpha", "beta"), parsed.getModIds());
        // The parsed metadata is stored under the jar's content hash with a .bin suffix.
        assertTrue(Files.isRegularFile(data.resolve("metadata-cache-v1").resolve(JarContentIdentityCache.identify(jar).sha256() + ".bin")));
        IModFileInfo cached = ForgeMetadataCache.modsTomlParser(new ModFile(jar));
        assertEquals(parsed.getModIds(), cached.getModIds());
        assertNull(ForgeMetadataCache.modsTomlParser(new ModFile(jar(dir.resolve("plain.jar"), "x.txt", "x", 1_000_000L))));
        ForgeMetadataCache.Stats after = ForgeMetadataCache.stats();
        // The tally is 1 hit for the second parse of m.jar and 2 misses, one for the first parse
        // and one for plain.jar. There is 1 rebuild, because only m.jar had metadata to write, and
        // 0 fallbacks.
        assertEquals(List.of(1L, 2L, 1L, 0L), List.of(after.hits() - before.hits(), after.misses() - before.misses(), after.rebuilt() - before.rebuilt(), after.fallbacks() - before.fallbacks()));
        DiscoveryInvalidationGraph.Stats graph = DiscoveryInvalidationGraph.complete();
        // The graph ends with two nodes, and both were added during this run.
        assertEquals(List.of(2, 2), List.of(graph.nodes(), graph.added()));
    }
}
