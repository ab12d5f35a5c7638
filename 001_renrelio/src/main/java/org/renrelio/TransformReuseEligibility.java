/*
 * Classifies four transformation-related reuse surfaces as eligible, conditional or blocked, then
 * logs and writes the result to a tab-separated file. configure sets the output path and
 * diagnostics sink, then runs reassess, which rebuilds every Assessment from a fresh environment
 * fingerprint snapshot and persists it. All state is static and guarded by the class lock, so the
 * fields are only updated together. snapshot and transformedByteReuseAllowed read those stored
 * assessments without reassessing.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Records the reuse eligibility of each transformation-related surface and
 * persists it for diagnostics. Reuse of transformed class bytes is always
 * reported as blocked.
 */
final class TransformReuseEligibility {
    enum Status {
        ELIGIBLE,
        CONDITIONAL,
        BLOCKED
    }

    record Assessment(String surface, Status status, String reason, String fingerprint) {}

    private static Path file;
    private static SessionDiagnostics diagnostics;
    private static Assessment classPrefetch;
    private static Assessment transformationInputs;
    private static Assessment scanData;
    private static Assessment transformedBytes;

    private TransformReuseEligibility() {}

    static synchronized void configure(Path dataDir, SessionDiagnostics diag) {
        diagnostics = diag;
        // A null dataDir leaves file null, which makes persist return without writing, so only
        // in-memory state and diagnostics remain.
        file = dataDir == null ? null
                : dataDir.resolve("adaptive-intelligence-v1").resolve("transform-reuse-eligibility-v1.tsv");
        reassess();
        persist();
    }

    /**
     * Re-evaluates every surface against the current transformation environment
     * fingerprint. Transformed-byte reuse stays blocked regardless of the result.
     */
    static synchronized void reassess() {
        TransformationEnvironmentFingerprint.Snapshot env = TransformationEnvironmentFingerprint.snapshot();
        // A missing snapshot yields an empty chain and complete=false, so inputs become
        // CONDITIONAL and every fingerprint is built from an empty chain.
        String chain = env == null ? "" : env.fingerprint();
        boolean complete = env != null && env.complete();
        classPrefetch = assessment("CLASSLOAD_PREFETCH", Status.ELIGIBLE,
                "read-only-original-byte-prefetch-does-not-bypass-transformers", "prefetch:v2:" + chain);
        transformationInputs = assessment("TRANSFORMATION_INPUT_HOTSET",
                complete ? Status.ELIGIBLE : Status.CONDITIONAL,
                complete ? "transformation-metadata-context-hash-complete;prefetch-only"
                         : "transformation-metadata-context-incomplete",
                "transform-inputs:v1:" + chain + ":" + complete);
        // Scan-data status follows this static flag rather than the fingerprint, although the
        // chain still feeds its fingerprint material.
        boolean scanHook = RenreLioMod.Controller.ASM_APPLIED_SCAN_CACHE;
        scanData = assessment("FORGE_SCAN_DATA", scanHook ? Status.ELIGIBLE : Status.CONDITIONAL,
                scanHook ? "content-addressed-scan-output;language-visitors-rerun"
                         : "early-scan-hook-unavailable-in-current-route",
                "forge-scan:v2:" + scanHook + ":" + chain);
        transformedBytes = assessment("TRANSFORMED_CLASS_BYTES", Status.BLOCKED,
                complete
                        ? "transform-context-fingerprinted-but-transformer-votes-plugin-side-effects-and-mixin-execution-equivalence-not-proven"
                        : "missing-complete-transform-context-and-side-effect-equivalence-proof",
                "transform-bytes:blocked:v2:" + chain + ":" + complete);
        // The event is skipped when configure was never called or was given a null sink, but the
        // assessments are still stored and persisted.
        if (diagnostics != null) {
            diagnostics.event("TRANSFORM_REUSE_ELIGIBILITY",
                    "classPrefetch=" + classPrefetch.status()
                            + " inputs=" + transformationInputs.status()
                            + " scanData=" + scanData.status()
                            + " transformedBytes=" + transformedBytes.status()
                            + " chain=" + shortId(chain)
                            + " chainChanged=" + (env != null && env.changed())
                            + " reason=" + transformedBytes.reason());
        }
        persist();
    }

    static synchronized boolean transformedByteReuseAllowed() {
        // Before the first reassess the field is null, so this returns false.
        return transformedBytes != null && transformedBytes.status() == Status.ELIGIBLE;
    }

    static synchronized String snapshot() {
        // The environment flags are read live, while the four statuses are those stored by the
        // last reassess, so the two can disagree until reassess runs again.
        TransformationEnvironmentFingerprint.Snapshot env = TransformationEnvironmentFingerprint.snapshot();
        return "classPrefetch=" + status(classPrefetch)
                + " inputs=" + status(transformationInputs)
                + " scanData=" + status(scanData)
                + " transformedBytes=" + status(transformedBytes)
                + " transformComplete=" + (env != null && env.complete())
                + " transformChanged=" + (env != null && env.changed());
    }

    private static Assessment assessment(String surface, Status status, String reason, String material) {
        // Surface, status, reason and material are joined with pipes before hashing, so a change
        // in any one of them gives a different fingerprint.
        String fp = GeneratedLoadingArtifacts.sha256(surface + "|" + status + "|" + reason + "|" + material);
        return new Assessment(surface, status, reason, "flte:" + fp);
    }

    private static void persist() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            // Each row after this header has five tab-separated fields: a fixed tag, surface,
            // status, cleaned reason and fingerprint.
            StringBuilder b = new StringBuilder("#renrelio-transform-reuse-eligibility-v2\n");
            append(b, classPrefetch);
            append(b, transformationInputs);
            append(b, scanData);
            append(b, transformedBytes);
            // Writing to a sibling temp file and then moving it means the target holds either the
            // old content or the complete new content.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable t) {
                // If the atomic move throws, a plain replacing move is tried; any failure from
                // that is swallowed by the outer catch.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void append(StringBuilder b, Assessment a) {
        // Assessments still unset are skipped, so the file may hold fewer than four rows.
        if (a == null) return;
        b.append("renrelio-transform-reuse-eligibility-v2").append('\t').append(a.surface())
                .append('\t').append(a.status()).append('\t').append(clean(a.reason()))
                .append('\t').append(a.fingerprint()).append('\n');
    }

    private static String status(Assessment a) {
        return a == null ? "UNKNOWN" : a.status().name();
    }

    private static String shortId(String s) {
        // Blank or null gives "none"; a 40-character chain is cut to its first 18 characters, and
        // 18 or fewer pass through unchanged.
        return s == null || s.isBlank() ? "none" : s.length() <= 18 ? s : s.substring(0, 18);
    }

    private static String clean(String s) {
        // Tabs and line breaks are replaced so a reason can never add extra fields or rows to the
        // file.
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }
}
