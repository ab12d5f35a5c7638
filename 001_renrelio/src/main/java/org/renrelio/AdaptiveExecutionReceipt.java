/*
 * Counts generated executions per scope and appends one hash-chained receipt row per clean finish
 * to a shared TSV file. configure resets the counters and chain state, then readChain walks the
 * existing file and checks the sequence numbers, back-links and digests, clearing the valid flag
 * at the first bad row. bind sets the strategy, plan and capability identities, and record adds
 * calls, units and side bits for a scope. satisfied checks that the bound strategy actually ran in
 * its focus scope with the required side proof and a positive metric. finishClean writes a row
 * linked to the previous digest and then advances the chain.
 */
package org.renrelio;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.EnumMap;
import java.util.HexFormat;

/**
 * Append-only, hash-chained receipts of generated executions, with per-scope call, unit and side counters.
 */
final class AdaptiveExecutionReceipt {
    /**
     * First column of every row; readChain treats any other value as a broken chain.
     */
    private static final String SCHEMA = "renrelio-execution-receipt-v1";

    /**
     * Per-scope call counts. configure seeds every scope with zero, so scopeDigest always covers
     * the same keys.
     */
    private static final EnumMap<GeneratedLoadingArtifacts.Scope, Long> CALLS =
            new EnumMap<>(GeneratedLoadingArtifacts.Scope.class);
    private static final EnumMap<GeneratedLoadingArtifacts.Scope, Long> UNITS =
            new EnumMap<>(GeneratedLoadingArtifacts.Scope.class);
    /**
     * OR of AdaptiveAuthoritySide.bit values for every side recorded in a scope.
     */
    private static final EnumMap<GeneratedLoadingArtifacts.Scope, Integer> SIDE_MASK =
            new EnumMap<>(GeneratedLoadingArtifacts.Scope.class);

    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * Bound identities; they stay empty until bind, and satisfied needs a non-blank plan and
     * capability.
     */
    private static String strategy = "";
    private static String plan = "";
    private static String capability = "";
    /**
     * Sequence number of the last verified or appended row; the next row uses sequence + 1, so the
     * first row is 1.
     */
    private static long sequence;
    /**
     * Digest of the last good row, or "GENESIS" for an empty chain; each new row embeds it as its
     * back-link.
     */
    private static String lastHash = "GENESIS";
    /**
     * Cleared by readChain on the first bad row. finishClean still appends afterwards and reports
     * the flag in its diagnostics event.
     */
    private static boolean valid = true;

    private AdaptiveExecutionReceipt() {}

    static synchronized void configure(
            Path dataDir,
            AdaptiveLoadLearning.Identity id,
            SessionDiagnostics diag
    ) {
        identity = id;
        diagnostics = diag;
        // The file path has no identity component; installation and pack ids are stored as columns
        // in each row.
        file = dataDir == null
                ? null
                : dataDir
                .resolve("adaptive-intelligence-v1")
                .resolve("execution-receipts-v1.tsv");
        CALLS.clear();
        UNITS.clear();
        SIDE_MASK.clear();
        for (GeneratedLoadingArtifacts.Scope s : GeneratedLoadingArtifacts.Scope.values()) {
            CALLS.put(s, 0L);
            UNITS.put(s, 0L);
            SIDE_MASK.put(s, 0);
        }
        capability = "";
        plan = "";
        strategy = "";
        sequence = 0L;
        lastHash = "GENESIS";
        valid = true;
        // Reading after the reset lets sequence and lastHash continue from the rows already on
        // disk.
        readChain();
    }

    static synchronized void bind(String strategyIdentity, String planIdentity, String capabilityIdentity) {
        // A null argument keeps the previously bound value, so callers can update one identity
        // alone; an empty string does replace it.
        if (strategyIdentity != null) strategy = strategyIdentity;
        if (planIdentity != null) plan = planIdentity;
        if (capabilityIdentity != null) capability = capabilityIdentity;
    }

    static synchronized void record(
            AdaptiveAuthoritySide.Side side,
            GeneratedLoadingArtifacts.Scope scope,
            LoadingSafetyFirewall.Capability cap,
            long units
    ) {
        if (scope == null) return;
        // Each call adds one, negative units count as zero, and the side bit is OR-ed in, so the
        // mask gathers every side seen for the scope.
        CALLS.put(scope, CALLS.getOrDefault(scope, 0L) + 1L);
        UNITS.put(scope, UNITS.getOrDefault(scope, 0L) + Math.max(0L, units));
        SIDE_MASK.put(scope, SIDE_MASK.getOrDefault(scope, 0) | AdaptiveAuthoritySide.bit(side));
    }

    static synchronized boolean satisfied(
            GeneratedLoadingArtifacts.Strategy s,
            SessionBenchmarkSummary.Metrics metrics
    ) {
        // Every check must pass: the bound strategy matches, plan and capability are bound, the
        // focus scope has at least one call, the side proof holds, and that scope's metric is
        // positive.
        if (s == null || metrics == null || !s.identity().equals(strategy)) return false;
        if (plan.isBlank() || capability.isBlank()) return false;
        GeneratedLoadingArtifacts.Scope scope = s.focus();
        if (CALLS.getOrDefault(scope, 0L) <= 0L) return false;
        if (!AdaptiveAuthoritySide.proofSatisfied(
                s.authoritySide(),
                SIDE_MASK.getOrDefault(scope, 0),
                scope
        )) return false;
        // RESOURCES is the only case with two sources: it passes if either the reload time or the
        // startup resource time is positive.
        return switch (scope) {
            case DISCOVERY -> metrics.startupMs() > 0.0;
            case SELF_OVERHEAD -> metrics.selfOverheadMs() > 0.0;
            case RESOURCES -> metrics.reloadMs() > 0.0 || metrics.startupResourceMs() > 0.0;
            case WORLD_ENTRY -> metrics.worldEntryMs() > 0.0;
            case SERVER_JOIN -> metrics.serverJoinMs() > 0.0;
            case DIMENSION -> metrics.transitionMs() > 0.0;
            case WORLD_EXIT -> metrics.exitMs() > 0.0;
        };
    }

    static synchronized void finishClean(
            GeneratedLoadingArtifacts.Strategy s,
            SessionBenchmarkSummary.Metrics metrics
    ) {
        if (s == null || metrics == null || file == null) return;
        try {
            // The row is built for the next sequence, but sequence and lastHash advance only after
            // the write and force succeed.
            long seq = sequence + 1L;
            long now = System.currentTimeMillis();
            String scopeDigest = scopeDigest();
            String side = s.authoritySide().name();
            String pack = identity == null ? "" : identity.packExactId();
            String install = identity == null ? "" : identity.installationId();
            String transform = TransformationEnvironmentFingerprint.fingerprint();
            // Thirteen columns are hashed and the digest is appended as the fourteenth, which is
            // the layout readChain expects.
            String unsigned = String.join(
                    "\t",
                    SCHEMA,
                    Long.toString(seq),
                    Long.toString(now),
                    clean(s.identity()),
                    clean(plan),
                    clean(capability),
                    clean(s.focus().name()),
                    clean(side),
                    clean(install),
                    clean(pack),
                    clean(transform),
                    clean(scopeDigest),
                    lastHash
            );
            String digest = hash(unsigned);
            String row = unsigned + '\t' + digest + '\n';
            Files.createDirectories(file.getParent());
            // APPEND leaves earlier rows untouched, and force(true) pushes data and metadata to
            // storage before the chain state advances.
            try (FileChannel ch = FileChannel.open(
                    file,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND
            )) {
                ch.write(ByteBuffer.wrap(row.getBytes(StandardCharsets.UTF_8)));
                ch.force(true);
            }
            sequence = seq;
            lastHash = digest;
            if (diagnostics != null) {
                diagnostics.event(
                        "ADAPTIVE_EXECUTION_RECEIPT",
                        "seq=" + seq
                                + " strategy=" + shortId(s.identity())
                                + " plan=" + shortId(plan)
                                + " capability=" + shortId(capability)
                                + " scope=" + s.focus()
                                + " side=" + side
                                + " transform=" + shortId(transform)
                                + " valid=" + valid
                );
            }
        } catch (Throwable ignored) {
            // Writing a receipt is best-effort; on failure the in-memory chain state is left unchanged.
        }
    }

    static synchronized boolean valid() {
        return valid;
    }

    static synchronized long sequence() {
        return sequence;
    }

    static synchronized String boundPlan() {
        return plan;
    }

    static synchronized String boundCapability() {
        return capability;
    }

    private static String scopeDigest() {
        // Enum order is fixed, so the same counters always produce the same text, for example
        // "DISCOVERY:3:120:1;...", before hashing.
        StringBuilder b = new StringBuilder();
        for (GeneratedLoadingArtifacts.Scope s : GeneratedLoadingArtifacts.Scope.values()) {
            if (b.length() > 0) b.append(';');
            b.append(s.name())
                    .append(':')
                    .append(CALLS.getOrDefault(s, 0L))
                    .append(':')
                    .append(UNITS.getOrDefault(s, 0L))
                    .append(':')
                    .append(SIDE_MASK.getOrDefault(s, 0));
        }
        return "fler:" + GeneratedLoadingArtifacts.sha256(b.toString());
    }

    private static void readChain() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            // Verification starts from "GENESIS", just as an empty chain does.
            String prev = "GENESIS";
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] a = line.split("\t", -1);
                // Exactly 14 columns are required; anything else stops the walk and marks the
                // chain invalid.
                if (a.length != 14 || !SCHEMA.equals(a[0])) {
                    valid = false;
                    break;
                }
                long seq = Long.parseLong(a[1]);
                // Columns 0 to 12 are rejoined to recompute the digest; column 12 is the back-link
                // and column 13 the stored digest.
                String unsigned = String.join(
                        "\t",
                        a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12]
                );
                // The sequence must be contiguous from 1, the back-link must equal the previous
                // digest, and the digest must match; after the first failure, sequence keeps the
                // last good value.
                if (seq != sequence + 1L || !prev.equals(a[12]) || !hash(unsigned).equals(a[13])) {
                    valid = false;
                    break;
                }
                sequence = seq;
                prev = a[13];
            }
            // lastHash is taken over only if the whole file verified; otherwise it stays
            // "GENESIS".
            if (valid) lastHash = prev;
        } catch (Throwable t) {
            // A parse error, such as a non-numeric sequence, also marks the chain invalid.
            valid = false;
        }
    }

    private static String hash(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Produces 64 lowercase hex characters.
            return HexFormat.of().formatHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable t) {
            // Falls back to the hex String.hashCode when SHA-256 is not available; such digests
            // would not match SHA-256 ones on a later check.
            return Integer.toHexString(s.hashCode());
        }
    }

    private static String shortId(String s) {
        // Null or blank becomes "none", and anything longer than 18 characters is cut to its first
        // 18.
        return s == null || s.isBlank() ? "none" : s.length() <= 18 ? s : s.substring(0, 18);
    }

    private static String clean(String s) {
        // Tabs and line breaks become spaces so a value cannot add columns or rows to the receipt
        // file.
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }
}
