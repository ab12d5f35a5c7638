package org.renrelio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

/**
 * Takes the place of Forge's ModFileParser.modsTomlParser, whose body the launch plugin replaces
 * with a call here. The parsed META-INF/mods.toml tree is kept per jar content in
 * metadata-cache-v1/&lt;sha256&gt;.bin (ForgeScanCache's value format behind its own magic and
 * version), so a later launch reads it back and parses no TOML.
 */
public final class ForgeMetadataCache {
    private static final int MAGIC = 0x464C4D31; private static final int VERSION = 1;
    private static final AtomicLong HITS = new AtomicLong(), MISSES = new AtomicLong(), REBUILT = new AtomicLong(), FALLBACKS = new AtomicLong(); private static volatile Path root; public record Stats(long hits, long misses, long rebuilt, long fallbacks) {}
    private ForgeMetadataCache() {}
    static void configure(Path dataDir) { if (dataDir == null) return; root = dataDir.resolve("metadata-cache-v1"); try { Files.createDirectories(root); } catch (Throwable ignored) {} }
    /**
     * Gives what the replaced method gives: a ModFileInfo over the jar's mods.toml, null when the
     * jar has none, and the parser's exception for a broken one. Cache failures only count as
     * fallbacks. Every tree, cached or parsed, is handed to DiscoveryInvalidationGraph, keyed by a
     * hash of the tree itself so that a rebuilt jar with the same metadata stays unchanged.
     */
    public static IModFileInfo modsTomlParser(IModFile file) {
        // The flag is set on every call, even when no cache directory is available.
        RenreLioMod.Controller.ASM_APPLIED_MOD_METADATA = true;
        ensureBootstrapConfigured();
        Path jar = file.getFilePath(), cached = null; Map<String, Object> tree = null;
        try { if (root != null) { cached = root.resolve(JarContentIdentityCache.identify(jar).sha256() + ".bin"); tree = read(cached); } } catch (Throwable ignored) { cached = null; }
        (cached == null ? FALLBACKS : tree != null ? HITS : MISSES).incrementAndGet();
        if (tree == null) {
            tree = parse(jar); if (tree == null) return null;
            if (cached != null) try { write(cached, tree); REBUILT.incrementAndGet(); } catch (Throwable ignored) { FALLBACKS.incrementAndGet(); }
        }
        DiscoveryInvalidationGraph.observe(GeneratedLoadingArtifacts.sha256(String.valueOf(tree)), tree);
        return new ModFileInfo(file, tree);
    }
    public static Stats stats() { return new Stats(HITS.get(), MISSES.get(), REBUILT.get(), FALLBACKS.get()); }
    private static void ensureBootstrapConfigured() {
        if (root != null) return;
        synchronized (ForgeMetadataCache.class) {
            if (root != null) return;
            Path dataDir = EarlyBootstrapSupport.dataDir();
            if (dataDir != null) { configure(dataDir); JarContentIdentityCache.configureIfNeeded(dataDir); }
        }
    }
    /**
     * NightConfig tables become LinkedHashMaps and arrays ArrayLists, all the way down.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(Path jar) { try (JarFile zip = new JarFile(jar.toFile())) { JarEntry entry = zip.getJarEntry("META-INF/mods.toml"); if (entry == null) return null; try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) { return (Map<String, Object>) plain(new TomlParser().parse(reader)); } } catch (IOException e) { throw new UncheckedIOException(e); } }
    private static Object plain(Object value) { if (value instanceof UnmodifiableConfig config) { LinkedHashMap<String, Object> out = new LinkedHashMap<>(); config.valueMap().forEach((k, v) -> out.put(k, plain(v))); return out; } if (value instanceof List<?> list) { ArrayList<Object> out = new ArrayList<>(list.size()); for (Object v : list) out.add(plain(v)); return out; } return value; }
    /**
     * A file that fails to decode is deleted and reads as a miss; a magic or version mismatch also
     * reads as a miss, and the file is then rewritten.
     */
    private static Map<String, Object> read(Path source) { if (!Files.isRegularFile(source)) return null; try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(source)))) { return in.readInt() == MAGIC && in.readInt() == VERSION ? ForgeScanCache.readMap(in, 0) : null; } catch (Throwable corrupt) { try { Files.deleteIfExists(source); } catch (Throwable ignored) {} return null; } }
    /**
     * Written to a ".tmp" sibling and moved over the target, atomically where supported. A value
     * the serializer does not support (a TOML date) aborts the write and leaves no file.
     */
    private static void write(Path target, Map<String, Object> tree) throws Exception { Files.createDirectories(target.getParent()); Path tmp = target.resolveSibling(target.getFileName() + ".tmp"); try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) { out.writeInt(MAGIC); out.writeInt(VERSION); ForgeScanCache.writeMap(out, tree, 0); } catch (Throwable t) { try { Files.deleteIfExists(tmp); } catch (Throwable ignored) {} throw t; } try { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (Throwable noAtomic) { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING); } }
}
