/*
 * Writes batches of encoded evidence rows as gzip segment files under a cold directory derived
 * from the data directory and appends one manifest line per segment. configure must run first: it
 * sets both paths and raises the shared sequence counter to the highest number found in the
 * existing manifest, so new segment names continue after old ones. archiveEvidence writes each
 * segment to a .tmp file, moves it into place and then appends sequence, name, row count,
 * uncompressed size and SHA-256 of the uncompressed bytes. All errors are swallowed, and without a
 * data directory nothing is written.
 */
package org.renrelio;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

/**
 * Cold durable evidence store. Segments are gzip-compressed, published with an
 * atomic move where supported, and recorded in an append-only manifest.
 */
final class AdaptiveKnowledgeStorage {
    /**
     * Null until configure receives a non-null data directory; archiveEvidence does nothing while
     * it is null.
     */
    private static Path coldDir;
    private static Path manifest;
    private static SessionDiagnostics diagnostics;
    /**
     * configure never resets this counter and only raises it, so configuring again keeps the
     * highest value seen so far.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    private AdaptiveKnowledgeStorage() {
    }

    static synchronized void configure(Path dataDir, SessionDiagnostics diag) {
        diagnostics = diag;
        coldDir = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1")
                .resolve("cold").resolve("evidence");
        manifest = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1")
                .resolve("cold").resolve("evidence-manifest-v1.tsv");
        if (manifest != null && Files.isRegularFile(manifest)) {
            try {
                for (String l : Files.readAllLines(manifest, StandardCharsets.UTF_8)) {
                    // Only lines carrying this tag are read, and field 1 holds the sequence
                    // number.
                    if (l.startsWith("renrelio-cold-evidence-v1\t")) {
                        String[] a = l.split("\\t", -1);
                        // A malformed line is skipped. SEQ keeps the maximum seen across all
                        // lines.
                        try {
                            SEQ.set(Math.max(SEQ.get(), Long.parseLong(a[1])));
                        } catch (RuntimeException skipped) {
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    static synchronized int hotEvidenceBudget(AdaptiveLoadLearning.Identity id) {
        return AdaptiveWorkingSetBudget.current(id).evidenceHot();
    }

    static synchronized void archiveEvidence(List<String> encodedRows) {
        if (encodedRows == null || encodedRows.isEmpty() || coldDir == null) {
            return;
        }
        try {
            Files.createDirectories(coldDir);
            // The number is taken before anything is written, so a failure later in this method
            // leaves that number unused.
            long seq = SEQ.incrementAndGet();
            // Zero-padded to eight digits, for example sequence 42 becomes
            // "evidence-00000042.tsv.gz"; larger numbers simply grow longer.
            String name = "evidence-" + String.format("%08d", seq) + ".tsv.gz";
            Path target = coldDir.resolve(name);
            Path tmp = coldDir.resolve(name + ".tmp");
            StringBuilder b = new StringBuilder("#renrelio-generated-evidence-v1-cold\n");
            for (String r : encodedRows) {
                b.append(r).append('\n');
            }
            byte[] raw = b.toString().getBytes(StandardCharsets.UTF_8);
            // Closing the stream at the end of this block writes the gzip trailer before the file
            // is moved.
            try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(tmp))) {
                out.write(raw);
            }
            try {
                // An atomic move is tried first; if the file system rejects it, a plain replacing
                // move is used.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable ignored) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // The hash covers the uncompressed bytes, header line included, not the gzip file on
            // disk.
            String hash = sha256(raw);
            // manifest is non-null here because it is set from the same data directory as coldDir.
            Files.createDirectories(manifest.getParent());
            // The manifest line is appended only after the segment has been moved into place.
            // Fields: tag, sequence, file name, row count, uncompressed byte count, hash.
            Files.writeString(manifest, String.join("\t", "renrelio-cold-evidence-v1", Long.toString(seq), name,
                    Integer.toString(encodedRows.size()), Long.toString(raw.length), hash) + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            if (diagnostics != null) {
                diagnostics.event("ADAPTIVE_KNOWLEDGE_ARCHIVE", "segment=" + name + " rows="
                        + encodedRows.size() + " rawBytes=" + raw.length);
            }
        } catch (Throwable ignored) {
        }
    }

    private static String sha256(byte[] b) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(b));
        } catch (Throwable t) {
            // If SHA-256 is unavailable, the hex of Arrays.hashCode is recorded in the manifest
            // instead.
            return Integer.toHexString(Arrays.hashCode(b));
        }
    }
}
