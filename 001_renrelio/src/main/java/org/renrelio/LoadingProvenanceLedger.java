/*
 * Keeps an in-memory map from each artifact id to its ancestry chain and authority side, reloads
 * it from a tab-separated file, and appends a row to that file whenever a recorded artifact's
 * chain or side changes. configure must run first. It sets the identity and file path, clears both
 * maps and replays the stored rows, so later records can extend chains of parents that were saved
 * earlier. record builds a chain from the parent's stored chain plus the parent, source and
 * artifact ids joined by ">", and chain and side read the maps back. Every non-private method is
 * synchronized on the class, which guards the shared static maps and fields.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

final class LoadingProvenanceLedger {
    /**
     * Version 2 rows have at least ten columns, with the side at index 5 and the chain at index 9.
     * Version 1 rows have the chain at index 8 and no side column.
     */
    private static final String SCHEMA = "renrelio-provenance-v2";
    private static final String SCHEMA_V1 = "renrelio-provenance-v1";
    private static final Map<String, String> CHAINS = new LinkedHashMap<>();
    private static final Map<String, AdaptiveAuthoritySide.Side> SIDES = new LinkedHashMap<>();
    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;

    private LoadingProvenanceLedger() {
    }

    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id) {
        identity = id;
        CHAINS.clear();
        SIDES.clear();
        // A null dataDir leaves file null, so nothing is loaded and appendRow writes nothing; the
        // ledger then lives only in memory.
        file = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("provenance-v1.tsv");
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // The limit of -1 keeps trailing empty columns, so a row whose last fields are
                // blank still passes the length checks.
                String[] parts = line.split("\\t", -1);
                // The file is append-only and put overwrites, so when an id appears on several
                // rows the last row wins.
                if (parts.length >= 10 && SCHEMA.equals(parts[0])) {
                    CHAINS.put(parts[1], parts[9]);
                    SIDES.put(parts[1], AdaptiveAuthoritySide.parse(parts[5], AdaptiveAuthoritySide.runtime(identity)));
                } else if (parts.length >= 9 && SCHEMA_V1.equals(parts[0])) {
                    CHAINS.put(parts[1], parts[8]);
                    SIDES.put(parts[1], AdaptiveAuthoritySide.runtime(identity));
                }
            }
        } catch (Throwable ignored) {
            // Any failure while reading discards whatever was already loaded, leaving both maps
            // empty rather than half filled.
            CHAINS.clear();
            SIDES.clear();
        }
    }

    static synchronized void record(
            String artifactId,
            String kind,
            String parentId,
            String sourceArtifact,
            String reason
    ) {
        record(artifactId, kind, parentId, sourceArtifact,
                AdaptiveAuthoritySide.runtime(identity), reason);
    }

    static synchronized void record(
            String artifactId,
            String kind,
            String parentId,
            String sourceArtifact,
            AdaptiveAuthoritySide.Side side,
            String reason
    ) {
        if (artifactId == null || artifactId.isBlank()) {
            return;
        }
        // Worked example: parent "b" is stored with chain "a>b", the source is "s" and the
        // artifact is "c". Appending "b" is skipped because the chain already ends with ">b", then
        // "s" gives "a>b>s", then "c" gives "a>b>s>c".
        String parentChain = CHAINS.getOrDefault(parentId, "");
        String chain = clean(parentChain);
        if (!clean(parentId).isBlank()) {
            chain = append(chain, clean(parentId));
        }
        if (!clean(sourceArtifact).isBlank()) {
            chain = append(chain, clean(sourceArtifact));
        }
        chain = append(chain, clean(artifactId));
        AdaptiveAuthoritySide.Side actual = side == null
                ? AdaptiveAuthoritySide.runtime(identity) : side;
        // The old values are read before the puts so that recording the same chain and side again
        // writes no duplicate row.
        String oldChain = CHAINS.get(artifactId);
        AdaptiveAuthoritySide.Side oldSide = SIDES.get(artifactId);
        CHAINS.put(artifactId, chain);
        // SIDES must be updated before appendRow, because row reads the side from SIDES, not from
        // a parameter.
        SIDES.put(artifactId, actual);
        if (chain.equals(oldChain) && actual == oldSide) {
            return;
        }
        appendRow(artifactId, kind, parentId, sourceArtifact, reason, chain);
    }

    static synchronized String chain(String artifactId) {
        return CHAINS.getOrDefault(artifactId, "");
    }

    static synchronized AdaptiveAuthoritySide.Side side(String artifactId) {
        return SIDES.getOrDefault(artifactId,
                AdaptiveAuthoritySide.runtime(identity));
    }

    private static void appendRow(
            String artifactId,
            String kind,
            String parentId,
            String sourceArtifact,
            String reason,
            String chain
    ) {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            // A header is written only when the file is missing or empty. It starts with "#", so
            // configure skips it as a comment.
            boolean header = !Files.isRegularFile(file) || Files.size(file) == 0L;
            StringBuilder builder = new StringBuilder();
            if (header) {
	            builder.append("#").append(SCHEMA).append('\n');
            }
            builder.append(row(artifactId, kind, parentId, sourceArtifact, reason, chain));
            Files.writeString(file, builder.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        } catch (Throwable ignored) {
            // Write failures are ignored; the in-memory state stays intact.
        }
    }

    private static String row(
            String id,
            String kind,
            String parent,
            String source,
            String reason,
            String chain
    ) {
        // With no identity, the installation and exact-pack columns are written empty.
        String installation = identity == null ? "" : clean(identity.installationId());
        String exact = identity == null ? "" : clean(identity.packExactId());
        AdaptiveAuthoritySide.Side side = SIDES.getOrDefault(id, AdaptiveAuthoritySide.runtime(identity));
        return String.join("\t",
                SCHEMA,
                clean(id),
                clean(kind),
                clean(parent),
                clean(source),
                side.name(),
                installation,
                exact,
                clean(reason),
                clean(chain)
        ) + "\n";
    }

    /**
     * Only the tail of the chain is checked, so an id that appears earlier is still added again.
     * For example, chain "a>b" with id "a" gives "a>b>a".
     */
    private static String append(String chain, String id) {
        if (id.isBlank()) {
            return chain;
        }
        if (chain.isBlank()) {
            return id;
        }
        if (chain.endsWith(">" + id) || chain.equals(id)) {
            return chain;
        }
        return chain + ">" + id;
    }

    /**
     * Tabs and line breaks become spaces so that no value can split a column or a row of the file.
     */
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }
}
