/*
 * Keeps an append-only, tab-separated journal of loading lifecycle events. Each row stores the
 * previous row's hash and a SHA-256 digest of its own content. configure must run first: it sets
 * the file and identity, then replays existing v1 and v2 rows, checking sequence continuity, the
 * previous-hash link and each digest. event appends a v2 row, forces it to disk, and then advances
 * the shared sequence and last hash. All state is static and guarded by the class lock.
 */
package org.renrelio;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

/** Append-only hash-chained lifecycle journal. */
final class LoadingLifecycleJournal {
    /**
     * A v2 row has 14 columns ending in previous hash, digest and reason; v1 rows have one column
     * fewer before the hash.
     */
    private static final String SCHEMA = "renrelio-lifecycle-journal-v2";
    private static final String SCHEMA_V1 = "renrelio-lifecycle-journal-v1";
    private static Path file; private static AdaptiveLoadLearning.Identity identity;
    /**
     * sequence is the last accepted row number, lastHash is the link the next row must carry
     * (GENESIS before any row), and valid drops to false at the first bad row.
     */
    private static long sequence; private static String lastHash = "GENESIS"; private static boolean valid = true;

    private LoadingLifecycleJournal() {}

    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id) {
        identity = id;
        file = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("lifecycle-journal-v1.tsv");
        sequence = 0L; lastHash = "GENESIS"; valid = true;
        // With no data directory or no existing file the chain starts empty; a null file also
        // makes event do nothing.
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            String previous = "GENESIS";
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.isBlank() || line.startsWith("#")) continue;
                // The limit of -1 keeps trailing empty fields, so an empty reason still counts
                // toward the column length check.
                String[] p = line.split("\\t", -1);
                boolean v2 = p.length >= 14 && SCHEMA.equals(p[0]);
                boolean v1 = p.length >= 13 && SCHEMA_V1.equals(p[0]);
                if (!v2 && !v1) { valid = false; break; }
                // A non-numeric sequence throws here, and the catch below marks the journal
                // invalid.
                long seq = Long.parseLong(p[1]);
                String oldPrev = v2 ? p[11] : p[10], digest = v2 ? p[12] : p[11];
                // The canonical text uses the running previous hash, not the row's own column, so
                // a broken link also changes the expected digest.
                String canonical = v2 ? canonicalV2(p, previous) : canonicalV1(p, previous);
                String expected = hash(canonical);
                // After rows 1 and 2 are accepted, the next row must carry sequence 3 and row 2's
                // digest.
                if (seq != sequence + 1L || !previous.equals(oldPrev) || !expected.equals(digest)) {
                    valid = false; break;
                }
                sequence = seq; previous = digest;
            }
            // On a break, lastHash stays GENESIS while sequence keeps the last accepted number.
            if (valid) lastHash = previous;
        } catch (Throwable ignored) { valid = false; }
    }

    static synchronized void event(String type, String artifactId, String parentId,
                                   String lifecycle, String reason) { event(type, artifactId, parentId, lifecycle, AdaptiveAuthoritySide.runtime(identity), reason); }

    static synchronized void event(String type, String artifactId, String parentId,
                                   String lifecycle, AdaptiveAuthoritySide.Side side, String reason) {
        if (file == null) return;
        long seq = sequence + 1L; long at = System.currentTimeMillis();
        String installation = identity == null ? "" : clean(identity.installationId());
        String exact = identity == null ? "" : clean(identity.packExactId());
        String family = identity == null ? "" : clean(identity.packFamilyId());
        // A null side falls back to the runtime side derived from the configured identity.
        AdaptiveAuthoritySide.Side actual = side == null ? AdaptiveAuthoritySide.runtime(identity) : side;
        String[] prefix = {
                SCHEMA, Long.toString(seq), Long.toString(at), clean(type), clean(artifactId), clean(parentId), clean(lifecycle),
                actual.name(), installation, exact, family, lastHash, clean(reason)
        };
        // The hashed text is the row without its digest column, the same order canonicalV2
        // rebuilds when reading.
        String canonical = String.join("\t", prefix);
        String digest = hash(canonical);
        String row = String.join("\t", SCHEMA, Long.toString(seq), Long.toString(at), clean(type),
                clean(artifactId), clean(parentId), clean(lifecycle), actual.name(), installation, exact, family, lastHash, digest, clean(reason)) + "\n";
        try {
            Files.createDirectories(file.getParent());
            try (FileChannel ch = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
                ch.write(ByteBuffer.wrap(row.getBytes(StandardCharsets.UTF_8)));
                ch.force(true);
            }
            // State advances only after the write and force succeed; a failed write leaves both
            // unchanged, so the next event reuses the same sequence.
            sequence = seq; lastHash = digest;
        } catch (Throwable ignored) {}
    }

    private static String canonicalV2(String[] p, String previous) {
        return String.join("\t", p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], previous,
                p.length > 13 ? p[13] : "");
    }

    private static String canonicalV1(String[] p, String previous) {
        return String.join("\t", p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], previous,
                p.length > 12 ? p[12] : "");
    }

    static synchronized boolean valid() { return valid; }
    static synchronized long sequence() { return sequence; }
    static synchronized String lastHash() { return lastHash; }

    private static String hash(String s) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(s.getBytes(StandardCharsets.UTF_8))); }
        catch (Throwable ignored) { return Integer.toHexString(s.hashCode()); }
    }

    /**
     * Tabs and line breaks become spaces so a value cannot split a column or a row; null becomes
     * empty.
     */
    private static String clean(String s) { return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim(); }
}
