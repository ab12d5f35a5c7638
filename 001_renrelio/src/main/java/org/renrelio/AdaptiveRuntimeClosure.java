/*
 * Classifies the current loading setup as READY, DEGRADED or BLOCKED with one reason string. It
 * checks the active strategy, plan, physical capability, lifecycle journal, execution receipt and
 * transform context. The verdict is kept in memory, written as a header plus one tab-separated
 * row, and reported as a diagnostic event. configure supplies the identity, diagnostics sink and
 * output path; until it is called, no file or event is produced. All shared static state is read
 * and written under the class lock.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class AdaptiveRuntimeClosure {
    enum Status { READY, DEGRADED, BLOCKED }
    record Health(
            Status status,
            String reason,
            String strategy,
            String plan,
            String capability,
            boolean journalValid,
            boolean receiptValid,
            boolean transformComplete
    ) {}

    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * Placeholder returned by latest() before any evaluate call: DEGRADED with reason
     * "not-evaluated".
     */
    private static Health latest = new Health(Status.DEGRADED, "not-evaluated", "", "", "", true, true, false);

    private AdaptiveRuntimeClosure() {
    }

    /**
     * A null dataDir turns persistence off. A later call replaces the identity, diagnostics and
     * path.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) {
        identity = id;
        diagnostics = diag;
        file = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("runtime-closure-v1.tsv");
    }

    /**
     * Checks run in a fixed order and the first failing one decides, so status is not the worst of
     * all results. For example, a missing plan together with an invalid journal gives DEGRADED
     * "no-active-plan", not BLOCKED.
     */
    static synchronized Health evaluate(GeneratedLoadingArtifacts.Strategy strategy) {
        // All inputs are read before the checks so the returned Health records every flag, even
        // when an earlier check already decided the status.
        String plan = AdaptiveLoadingPlanRuntime.activePlanId();
        String cap = AdaptivePhysicalCapabilitySynthesis.activeIdentity();
        boolean journal = LoadingLifecycleJournal.valid();
        boolean receipt = AdaptiveExecutionReceipt.valid();
        boolean transform = TransformationEnvironmentFingerprint.complete();
        Status status = Status.READY;
        String reason = "single-authority-chain-valid";

        if (strategy == null) {
            status = Status.BLOCKED;
            reason = "missing-active-strategy";
        } else if (!LoadingSafetyFirewall.validate(strategy).allowed()) {
            status = Status.BLOCKED;
            reason = "strategy-firewall";
        } else if (!AdaptiveAuthoritySide.canBeLocalAuthority(strategy.authoritySide(), identity, strategy.focus())) {
            status = Status.BLOCKED;
            reason = "side-authority-mismatch";
        } else if (plan == null || plan.isBlank()) {
            status = Status.DEGRADED;
            reason = "no-active-plan";
        } else if (cap == null || cap.isBlank()) {
            status = Status.DEGRADED;
            reason = "no-active-physical-capability";
        } else if (!journal) {
            status = Status.BLOCKED;
            reason = "invalid-lifecycle-journal";
        } else if (!receipt) {
            status = Status.BLOCKED;
            reason = "invalid-execution-receipt-chain";
        } else if (!transform) {
            status = Status.DEGRADED;
            reason = "transform-context-incomplete";
        }

        // Null strategy, plan or capability become empty strings, so persist and shortId always
        // receive non-null values.
        latest = new Health(status, reason, strategy == null ? "" : strategy.identity(), plan == null ? "" : plan,
                cap == null ? "" : cap, journal, receipt, transform);
        // persist swallows every error, so a failed write never stops the event or the return.
        persist();
        if (diagnostics != null) {
            diagnostics.event("ADAPTIVE_RUNTIME_CLOSURE", "status=" + status
                    + " reason=" + reason
                    + " strategy=" + shortId(latest.strategy())
                    + " plan=" + shortId(latest.plan())
                    + " capability=" + shortId(latest.capability())
                    + " journalValid=" + journal
                    + " receiptValid=" + receipt
                    + " transformComplete=" + transform);
        }
        return latest;
    }

    static synchronized Health latest() {
        return latest;
    }

    /**
     * Writes to a sibling ".tmp" file, then moves it over the target, replacing earlier content.
     * If the filesystem rejects an atomic move, a plain replacing move is used instead.
     */
    private static void persist() {
        if (file == null || latest == null) return;
        try {
            Files.createDirectories(file.getParent());
            // Eleven tab-separated columns: schema tag, status, reason, strategy, plan,
            // capability, the three flags, pack id and runtime side.
            String row = String.join("\t",
                    "renrelio-runtime-closure-v1",
                    latest.status().name(),
                    clean(latest.reason()),
                    clean(latest.strategy()),
                    clean(latest.plan()),
                    clean(latest.capability()),
                    Boolean.toString(latest.journalValid()),
                    Boolean.toString(latest.receiptValid()),
                    Boolean.toString(latest.transformComplete()),
                    clean(identity == null ? "" : identity.packExactId()),
                    clean(identity == null ? "" : identity.runtimeSide()))
                    + "\n";
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, "#renrelio-runtime-closure-v1\n" + row, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable alternative) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null or blank gives "none"; longer ids keep only their first 18 characters.
     */
    private static String shortId(String id) {
        return id == null || id.isBlank() ? "none" : id.length() <= 18 ? id : id.substring(0, 18);
    }

    /**
     * Turning tabs and line breaks into spaces keeps each value in its own column and the row on
     * one line.
     */
    private static String clean(String value) {
        return value == null ? "" : value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }
}
