/*
 * Computes a SHA-256 fingerprint of the Java runtime, the pack identity and the metadata-bearing
 * entries of every jar in the game's mods folder, and compares it with the value saved by the
 * previous run. configure must run first: it sets the shared static identity, diagnostics and file
 * path, reads the stored fingerprint, computes a new Snapshot, writes it back as a one-row TSV and
 * logs a summary event. The accessors read that snapshot under the same class lock. Oversized
 * entries, exhausted byte budgets and unreadable jars mark the snapshot incomplete instead of
 * aborting.
 */
package org.renrelio;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Compact, complete-when-possible fingerprint of execution-relevant jar metadata/resources.
 * It hashes jar identities plus mod metadata, mixin/refmap, access transformer, coremod and services entries.
 * It does not execute mods and treats any oversized/unreadable entry as "partial" rather than certain.
 */
final class TransformationEnvironmentFingerprint {
    /**
     * Tags both the hashed stream and the persisted row, and readPreviousFingerprint only accepts
     * rows whose first column equals it, so changing it discards the stored previous value.
     */
    private static final String SCHEMA = "renrelio-transform-environment-v1";
    /**
     * Per-entry content cap of 4 MiB, with a 64 MiB cap shared across all jars; beyond either cap
     * an entry is hashed only by name, size and CRC, and complete becomes false.
     */
    private static final long MAX_ENTRY_BYTES = 4L * 1024L * 1024L;
    private static final long MAX_TOTAL_BYTES = 64L * 1024L * 1024L;
    private static final long MAX_SELF_MODS_TOML_BYTES = 256L * 1024L;
    private static final String FINGERPRINT_SCHEMA = "renrelio-transform-context-v2-self-canonical";
    /**
     * Matches a modId line of "renrelio" in single or double quotes, any case, with an optional
     * trailing comment.
     */
    private static final Pattern SELF_MOD_ID = Pattern.compile("(?im)^\\s*modId\\s*=\\s*[\\\"']renrelio[\\\"']\\s*(?:#.*)?$");
    /**
     * Null when configure got no data directory; nothing is then read or persisted.
     */
    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;

    record Snapshot(String fingerprint, String previousFingerprint, boolean changed, boolean complete,
                    int jars, int relevantEntries, long bytesHashed, String runtimeSide) {}

    /**
     * Placeholder until configure runs: the fingerprint is empty and complete is false.
     */
    private static Snapshot current = new Snapshot("", "", false, false, 0, 0, 0L, "UNKNOWN");

    private TransformationEnvironmentFingerprint() {}

    /**
     * identity must be assigned before compute, which reads it, and the previous value must be
     * read before persist overwrites the file.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) {
        identity = id;
        diagnostics = diag;
        file = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("transform-environment-v1.tsv");
        String previous = readPreviousFingerprint();
        current = compute(dataDir, previous);
        persist();
        if (diagnostics != null) {
            diagnostics.event("TRANSFORM_ENVIRONMENT", "fingerprint=" + shortId(current.fingerprint()) +
                " previous=" + shortId(previous) + " changed=" + current.changed() +
                " complete=" + current.complete() + " jars=" + current.jars() +
                " entries=" + current.relevantEntries() + " bytesHashed=" + current.bytesHashed() +
                " side=" + current.runtimeSide());
        }
    }

    static synchronized Snapshot snapshot() { return current; }
    static synchronized String fingerprint() { return current == null ? "" : current.fingerprint(); }
    static synchronized boolean complete() { return current != null && current.complete(); }
    static synchronized boolean changed() { return current != null && current.changed(); }

    /**
     * Every field goes through update, which appends a newline, so adjacent values cannot run
     * together into the same byte stream.
     */
    private static Snapshot compute(Path dataDir, String previous) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String side = identity == null ? "UNKNOWN" : clean(identity.runtimeSide());
            update(md, "schema=" + SCHEMA);
            update(md, "fingerprintSchema=" + FINGERPRINT_SCHEMA);
            update(md, "pack=" + (identity == null ? "" : identity.packExactId()));
            update(md, "mc=" + (identity == null ? "" : identity.minecraftVersion()));
            update(md, "loader=" + (identity == null ? "" : identity.loaderId() + "@" + identity.loaderVersion()));
            update(md, "side=" + side);
            update(md, "java=" + System.getProperty("java.runtime.version", System.getProperty("java.version", "")));
            update(md, "vm=" + System.getProperty("java.vm.name", "") + "@" + System.getProperty("java.vm.version", ""));

            Path gameDir = gameDir(dataDir);
            Path mods = gameDir == null ? null : gameDir.resolve("mods");
            ArrayList<Path> jars = new ArrayList<>();
            if (mods != null && Files.isDirectory(mods)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(mods, "*.jar")) {
                    for (Path p : ds) if (Files.isRegularFile(p)) jars.add(p.toAbsolutePath().normalize());
                }
            }
            // Sorting by lower-cased file name makes the hash independent of directory iteration
            // order; the sort is stable, so names equal after lower-casing keep stream order.
            jars.sort(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)));
            int entries = 0; long totalBytes = 0; boolean complete = true;
            byte[] buffer = new byte[32768];
            for (Path jar : jars) {
                try (ZipFile zf = new ZipFile(jar.toFile())) {
                    boolean self = isRenreLioJar(zf);
                    // The jar of this mod is hashed under a fixed token instead of name and size,
                    // so renaming or rebuilding it changes the fingerprint only through its
                    // relevant entries and nested renrelio jars.
                    update(md, self ? "jar=renrelio:self-transform-context" : ("jar=" + jar.getFileName() + ":" + Files.size(jar)));
                    // Entries are sorted by name so the digest does not depend on the zip's
                    // internal order.
                    List<? extends ZipEntry> relevant = zf.stream()
                        .filter(e -> !e.isDirectory() && (relevant(e.getName()) || (self && selfNestedTransformEntry(e.getName()))))
                        .sorted(Comparator.comparing(ZipEntry::getName)).toList();
                    for (ZipEntry ze : relevant) {
                        entries++;
                        // Name, declared size and CRC are hashed before any content, so even a
                        // skipped entry still contributes; ZipEntry reports -1 for an unknown size
                        // or CRC.
                        update(md, "entry=" + ze.getName() + ":" + ze.getSize() + ":" + ze.getCrc());
                        if (ze.getSize() > MAX_ENTRY_BYTES || totalBytes >= MAX_TOTAL_BYTES) { complete = false; update(md, "entry-unhashed=" + ze.getName()); continue; }
                        try (InputStream in = new BufferedInputStream(zf.getInputStream(ze), 32768)) {
                            long entryBytes = 0; int n;
                            while ((n = in.read(buffer)) >= 0) {
                                if (n == 0) continue;
                                // A read that would cross either cap stops the entry partway; the
                                // bytes already fed stay in the digest and entry-bytes records the
                                // truncated count. Example: with totalBytes at 64 MiB minus 10
                                // 000, a 32 768-byte read stops here.
                                if (entryBytes + n > MAX_ENTRY_BYTES || totalBytes + n > MAX_TOTAL_BYTES) { complete = false; break; }
                                md.update(buffer, 0, n); entryBytes += n; totalBytes += n;
                            }
                            update(md, "entry-bytes=" + entryBytes);
                        }
                    }
                } catch (Throwable t) { complete = false; update(md, "jar-error=" + jar.getFileName() + ":" + t.getClass().getSimpleName()); }
            }
            String fp = "fltf:" + HexFormat.of().formatHex(md.digest());
            // changed is true only when a non-blank previous value exists and differs, so the
            // first run reports false.
            return new Snapshot(fp, previous == null ? "" : previous,
                previous == null || previous.isBlank() ? false : !previous.equals(fp), complete,
                jars.size(), entries, totalBytes, side);
        } catch (Throwable t) {
            // The fallback depends only on pack id and exception class, so the same failure on the
            // next run yields the same value and does not report a change.
            String fallback = "fltf:" + GeneratedLoadingArtifacts.sha256("fallback|" + (identity == null ? "" : identity.packExactId()) + "|" + t.getClass().getName());
            return new Snapshot(fallback, previous == null ? "" : previous, previous != null && !previous.isBlank() && !previous.equals(fallback), false, 0, 0, 0L, identity == null ? "UNKNOWN" : clean(identity.runtimeSide()));
        }
    }

    /**
     * Only the first [[mods]] section of META-INF/mods.toml is searched for modId "renrelio"; any
     * failure counts as not this mod.
     */
    private static boolean isRenreLioJar(ZipFile zf) {
        if (zf == null) return false;
        try {
            ZipEntry toml = zf.getEntry("META-INF/mods.toml");
            if (toml == null || toml.isDirectory() || toml.getSize() > MAX_SELF_MODS_TOML_BYTES) return false;
            byte[] bytes;
            // The declared entry size is not trusted, so the stream is read with a hard cap.
            try (InputStream in = zf.getInputStream(toml)) {
                // Reading one byte past the cap lets the length check below catch a stream longer
                // than the declared size.
                bytes = in.readNBytes((int) MAX_SELF_MODS_TOML_BYTES + 1);
            }
            if (bytes.length > MAX_SELF_MODS_TOML_BYTES) return false;
            String text = new String(bytes, StandardCharsets.UTF_8);
            String lower = text.toLowerCase(Locale.ROOT);
            int start = lower.indexOf("[[mods]]");
            if (start < 0) return false;
            // The section ends at the next "[[" anywhere in the text, which is taken as the next
            // array-of-tables header.
            int next = lower.indexOf("[[", start + "[[mods]]".length());
            String section = next < 0 ? text.substring(start) : text.substring(start, next);
            return SELF_MOD_ID.matcher(section).find();
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Only consulted for this mod's own jar: nested jars under META-INF/jarjar/ whose lower-cased
     * name contains "renrelio".
     */
    private static boolean selfNestedTransformEntry(String name) {
        if (name == null) return false;
        String n = name.replace('\\', '/').toLowerCase(Locale.ROOT);
        return n.startsWith("meta-inf/jarjar/") && n.endsWith(".jar") && n.contains("renrelio");
    }

    /**
     * Matching is case-insensitive with backslashes turned into slashes; for example
     * "META-INF/Foo.Mixins.json" becomes "meta-inf/foo.mixins.json" and is accepted by the mixin
     * rule.
     */
    private static boolean relevant(String name) {
        if (name == null) return false;
        String n = name.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (n.equals("meta-inf/manifest.mf") || n.equals("meta-inf/mods.toml") || n.equals("meta-inf/coremods.json")) return true;
        if (n.startsWith("meta-inf/services/")) return true;
        if (n.contains("accesstransformer") && (n.endsWith(".cfg") || n.endsWith(".txt"))) return true;
        if (n.endsWith("accesstransformer.cfg")) return true;
        if (n.endsWith(".mixins.json") || (n.endsWith(".json") && n.contains("mixin"))) return true;
        if (n.endsWith(".refmap.json") || (n.endsWith(".json") && n.contains("refmap"))) return true;
        return n.startsWith("coremods/") && n.endsWith(".js");
    }

    /**
     * The game directory is two levels above the data directory, e.g. /game/config/renrelio
     * gives /game, so mods are read from /game/mods.
     */
    private static Path gameDir(Path dataDir) {
        // Returns null when the normalized path has fewer than two ancestors, which leaves the jar
        // list empty.
        try { if (dataDir == null) return null; Path config = dataDir.toAbsolutePath().normalize().getParent(); return config == null ? null : config.getParent(); }
        catch (Throwable ignored) { return null; }
    }
    private static void update(MessageDigest md, String s) { md.update((s == null ? "" : s).getBytes(StandardCharsets.UTF_8)); md.update((byte)'\n'); }

    /**
     * Returns the second column of the first non-comment row tagged with SCHEMA, or an empty
     * string when the file is missing, has no such row or cannot be read.
     */
    private static String readPreviousFingerprint() {
        if (file == null || !Files.isRegularFile(file)) return "";
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] c = line.split("\t", -1);
                if (c.length >= 2 && SCHEMA.equals(c[0])) return c[1];
            }
        } catch (Throwable ignored) {}
        return "";
    }

    private static void persist() {
        if (file == null || current == null) return;
        try {
            Files.createDirectories(file.getParent());
            // clean strips tabs and line breaks so the row stays one line of nine tab-separated
            // columns.
            String row = String.join("\t", SCHEMA, clean(current.fingerprint()), clean(current.previousFingerprint()),
                Boolean.toString(current.changed()), Boolean.toString(current.complete()),
                Integer.toString(current.jars()), Integer.toString(current.relevantEntries()),
                Long.toString(current.bytesHashed()), clean(current.runtimeSide())) + "\n";
            // The row is written to a sibling temp file and then moved over the target; if an
            // atomic move is refused, a plain replacing move is used, and any other error is
            // swallowed, leaving the old file in place.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, "#" + SCHEMA + "\n" + row, StandardCharsets.UTF_8);
            try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (Throwable noAtomic) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); }
        } catch (Throwable ignored) {}
    }

    /**
     * Keeps the first 20 characters for logging, i.e. "fltf:" plus 15 hex digits; blank or null
     * gives "none".
     */
    private static String shortId(String s) { return s == null || s.isBlank() ? "none" : (s.length() <= 20 ? s : s.substring(0,20)); }
    private static String clean(String s) { return s == null ? "" : s.replace('\t',' ').replace('\n',' ').replace('\r',' ').trim(); }
}
