/*
 * Tracks whether each synthesized primitive candidate may be treated as experiment ready, and
 * persists that state as tab-separated rows. configure must run first: it resets the in-memory
 * map, loads the file, re-registers every local candidate, and rewrites the file compactly. After
 * that, register creates or refreshes entries. recordExecutorSemanticProof and
 * recordOpportunityProof advance proof status, and every change is appended to the file at once.
 * qualification, experimentReady and snapshot only report entries whose pack id, runtime side and
 * transform fingerprint match the current environment. flush rewrites the whole file if anything
 * changed.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Separates a synthesized surgical primitive from an executable one.
 *
 * <p>A primitive becomes EXPERIMENT_READY only when it is PROVEN with at least
 * two semantic proofs, carries a non-blank proof ticket, is local to the
 * current environment, and an executor kind exists for it.
 *
 * <p>This class records eligibility only; its diagnostics always report
 * executionAllowed=false.
 */
final class AdaptivePrimitiveQualification {
    /**
     * Written as the first column of every row and as the header comment; read skips any row whose
     * first column differs from it.
     */
    private static final String SCHEMA = "renrelio-primitive-qualification-v1";

    enum ProofStatus { CONTRACT_VALIDATED, PROOF_REQUIRED, PROBING, PROVEN, MISMATCH, BLOCKED, REJECTED }
    enum ExecutorKind { NONE, SELF_OWNED_PROBE_SCHEDULER, SELF_OWNED_RESUMABLE_PROBE }

    record Qualification(
            String candidateIdentity,
            String opportunityIdentity,
            String surface,
            AdaptiveSurgicalOpportunityRegistry.Family proposedFamily,
            ProofStatus proofStatus,
            int repeatedProofs,
            String proofTicket,
            ExecutorKind executorKind,
            boolean experimentReady,
            String sourcePackExactId,
            String sourceTransform,
            String sourceSide,
            String reason,
            long updatedEpochMs
    ) {
    }

    /**
     * Latest qualification per candidate identity, in insertion order, holding local and non-local
     * rows alike; all access goes through synchronized static methods.
     */
    private static final Map<String, Qualification> QUALIFICATIONS = new LinkedHashMap<>();
    /**
     * Null when configure received no data directory, which turns every read, append and write
     * into a no-op.
     */
    private static Path file;
    /**
     * Environment that local compares rows against; while it is null, no row counts as local and
     * both proof-recording methods return early.
     */
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * validated counts first-time registrations, proofUpdates counts proof changes, and rejected
     * counts register calls that failed the contract or environment check; configure resets all
     * three to zero.
     */
    private static int validated;
    private static int proofUpdates;
    private static int rejected;
    /**
     * Set on any map change and cleared only after a successful full rewrite, so write skips the
     * disk when nothing changed.
     */
    private static boolean dirty;

    private AdaptivePrimitiveQualification() {
    }

    /**
     * Reads before reconciling so that register finds the stored entry as old and keeps its proof
     * status, count and ticket. A candidate first seen here starts at PROOF_REQUIRED. The final
     * write persists only if reconciliation changed something.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) {
        identity = id;
        diagnostics = diag;
        QUALIFICATIONS.clear();
        rejected = proofUpdates = validated = 0;
        dirty = false;
        file = dataDir == null
                ? null
                : dataDir.resolve("adaptive-intelligence-v1").resolve("primitive-qualification-v1.tsv");
        read();
        reconcileCandidates();
        write();
    }

    static synchronized Qualification register(
            AdaptiveSafePrimitiveSynthesis.Candidate candidate,
            AdaptiveSurgicalOpportunityRegistry.Opportunity opportunity
    ) {
        // A rejected candidate is not stored, and the diagnostic carries no qualification.
        if (candidate == null || !AdaptiveSafePrimitiveSynthesis.contractValid(candidate)
                || !AdaptiveSafePrimitiveSynthesis.localCandidate(candidate)) {
            ++rejected;
            emit("REJECTED", candidate, null, "candidate-contract-or-environment");
            return null;
        }
        String id = clean(candidate.identity());
        Qualification old = QUALIFICATIONS.get(id);
        ExecutorKind executor = executorFor(candidate);
        // A new entry starts at PROOF_REQUIRED with zero proofs and an empty ticket. A known entry
        // keeps its recorded proof progress and only gets its executor and readiness recomputed.
        ProofStatus proof = old == null ? ProofStatus.PROOF_REQUIRED : old.proofStatus();
        int proofs = old == null ? 0 : old.repeatedProofs();
        String ticket = old == null ? "" : clean(old.proofTicket());
        if (proof == ProofStatus.CONTRACT_VALIDATED) {
            proof = ProofStatus.PROOF_REQUIRED;
        }
        // Terminal states are returned unchanged, with no append and no event, so re-registering
        // cannot revive a failed candidate.
        if (proof == ProofStatus.MISMATCH || proof == ProofStatus.BLOCKED || proof == ProofStatus.REJECTED) {
            return old;
        }
        // For a stored PROVEN entry with 2 proofs and a ticket, readiness here depends only on
        // executorFor returning something other than NONE.
        boolean ready = proof == ProofStatus.PROVEN
                && proofs >= 2
                && !ticket.isBlank()
                && executor != ExecutorKind.NONE;
        String reason = ready
                ? "proof+executor-ready"
                : executor == ExecutorKind.NONE ? "executor-required" : "semantic-proof-required";
        Qualification q = new Qualification(
                id,
                clean(candidate.opportunityIdentity()),
                clean(candidate.surface()),
                candidate.proposedFamily(),
                proof,
                proofs,
                ticket,
                executor,
                ready,
                clean(candidate.sourcePackExactId()),
                clean(candidate.sourceTransform()),
                clean(candidate.sourceSide()),
                reason,
                System.currentTimeMillis()
        );
        QUALIFICATIONS.put(id, q);
        if (old == null) {
            ++validated;
        }
        dirty = true;
        appendQualification(q);
        emit(ready ? "EXPERIMENT_READY" : executor == ExecutorKind.NONE ? "EXECUTOR_REQUIRED" : "PROOF_REQUIRED", candidate, q, reason);
        return q;
    }

    /**
     * Records an executor-side semantic proof for a local candidate. A repeated
     * ticket is ignored; a non-equivalent result marks the candidate MISMATCH.
     */
    static synchronized void recordExecutorSemanticProof(
            String candidateIdentity, String proofTicket, boolean equivalent, String reason
    ) {
        // The lookup goes through the synthesis registry, so the candidate must still exist there.
        // A blank ticket is ignored without any event.
        AdaptiveSafePrimitiveSynthesis.Candidate candidate = AdaptiveSafePrimitiveSynthesis.candidateById(candidateIdentity);
        if (candidate == null || identity == null || clean(proofTicket).isBlank()) {
            return;
        }
        Qualification q = QUALIFICATIONS.get(candidate.identity());
        if (q == null) {
            // The first proof can arrive before registration; registering here yields
            // PROOF_REQUIRED with zero proofs, which the steps below then advance.
            q = register(candidate, null);
        }
        if (q == null || !local(q)) {
            return;
        }
        if (q.proofStatus() == ProofStatus.MISMATCH
                || q.proofStatus() == ProofStatus.BLOCKED
                || q.proofStatus() == ProofStatus.REJECTED) {
            return;
        }
        String ticket = clean(proofTicket);
        // Only the most recent ticket is compared. For example, ticket a gives 1 proof (PROBING),
        // repeating a is ignored, then ticket b gives 2 proofs (PROVEN). A later a would count
        // again.
        if (ticket.equals(clean(q.proofTicket())) && q.repeatedProofs() > 0) {
            return;
        }
        ProofStatus status;
        int proofs;
        // A non-equivalent result resets the count to zero. The entry then becomes terminal, and
        // register and later proofs leave it alone.
        if (!equivalent) {
            status = ProofStatus.MISMATCH;
            proofs = 0;
        } else {
            // Math.max guards against a negative count loaded from the file.
            proofs = Math.max(0, q.repeatedProofs()) + 1;
            status = proofs >= 2 ? ProofStatus.PROVEN : ProofStatus.PROBING;
        }
        boolean ready = status == ProofStatus.PROVEN
                && q.executorKind() != ExecutorKind.NONE
                && proofs >= 2
                && !ticket.isBlank();
        String why = !equivalent
                ? "executor-transparency-mismatch"
                : ready ? "executor-transparency-proof+executor-ready" : "executor-transparency-proof-required";
        // The caller's reason is cleaned before it is appended, so it cannot add tab or line-break
        // characters to the stored row.
        if (reason != null && !reason.isBlank()) {
            why = why + ":" + clean(reason);
        }
        Qualification next = new Qualification(q.candidateIdentity(), q.opportunityIdentity(), q.surface(),
                q.proposedFamily(), status, proofs, ticket, q.executorKind(), ready, q.sourcePackExactId(),
                q.sourceTransform(), q.sourceSide(), why, System.currentTimeMillis());
        QUALIFICATIONS.put(next.candidateIdentity(), next);
        ++proofUpdates;
        dirty = true;
        appendQualification(next);
        emit(ready ? "EXPERIMENT_READY" : status.name(), candidate, next, why);
    }

    /**
     * Copies the proof state of an opportunity onto every local candidate that
     * is linked to it directly or shares its surface and family.
     */
    static synchronized void recordOpportunityProof(AdaptiveSurgicalOpportunityRegistry.Opportunity proofOpportunity) {
        if (proofOpportunity == null || identity == null) {
            return;
        }
        // A candidate matches either by opportunity identity or by the same surface and family
        // together, so one opportunity proof can update several candidates.
        for (AdaptiveSafePrimitiveSynthesis.Candidate candidate : AdaptiveSafePrimitiveSynthesis.localCandidates()) {
            boolean direct = clean(candidate.opportunityIdentity()).equals(clean(proofOpportunity.identity()));
            boolean derived = clean(candidate.surface()).equals(clean(proofOpportunity.surface()))
                    && candidate.proposedFamily() == proofOpportunity.family();
            if (!direct && !derived) {
                continue;
            }
            Qualification q = QUALIFICATIONS.get(candidate.identity());
            if (q == null) {
                q = register(candidate, null);
            }
            if (q == null
                    || q.proofStatus() == ProofStatus.MISMATCH
                    || q.proofStatus() == ProofStatus.BLOCKED
                    || q.proofStatus() == ProofStatus.REJECTED) {
                // Terminal entries are skipped, so an opportunity reporting PROVEN cannot override
                // an earlier MISMATCH.
                continue;
            }
            // The count and ticket are copied from the opportunity, replacing rather than adding
            // to the candidate's own. An earlier 3-proof record can drop to 1.
            int proofs = Math.max(0, proofOpportunity.proofCount());
            String ticket = clean(proofOpportunity.proofTicket());
            ProofStatus status;
            switch (proofOpportunity.proofState()) {
                // PROVEN is only kept with at least 2 proofs and a non-blank ticket. An
                // opportunity that is PROVEN with 1 proof maps to PROBING.
                case PROVEN -> status = proofs >= 2 && !ticket.isBlank() ? ProofStatus.PROVEN : ProofStatus.PROBING;
                case MISMATCH -> status = ProofStatus.MISMATCH;
                case BLOCKED -> status = ProofStatus.BLOCKED;
                case PROBING -> status = ProofStatus.PROBING;
                case OBSERVED -> status = ProofStatus.PROOF_REQUIRED;
                default -> status = ProofStatus.PROOF_REQUIRED;
            }
            // Unlike the executor path, readiness here also requires that the entry be local.
            boolean ready = status == ProofStatus.PROVEN
                    && q.executorKind() != ExecutorKind.NONE
                    && proofs >= 2
                    && !ticket.isBlank()
                    && local(q);
            String reason = status == ProofStatus.MISMATCH
                    ? "semantic-mismatch"
                    : status == ProofStatus.BLOCKED
                    ? "proof-blocked"
                    : ready
                    ? "proof+executor-ready"
                    : q.executorKind() == ExecutorKind.NONE
                    ? "executor-required"
                    : "semantic-proof-required";
            // The candidate's own identity, surface, family and source fields are kept; only proof
            // fields, readiness, reason and timestamp come from the opportunity.
            Qualification next = new Qualification(q.candidateIdentity(), q.opportunityIdentity(), q.surface(),
                    q.proposedFamily(), status, proofs, ticket, q.executorKind(), ready, q.sourcePackExactId(),
                    q.sourceTransform(), q.sourceSide(), reason, System.currentTimeMillis());
            QUALIFICATIONS.put(next.candidateIdentity(), next);
            ++proofUpdates;
            dirty = true;
            appendQualification(next);
            emit(ready ? "EXPERIMENT_READY" : status.name(), candidate, next, reason);
        }
    }

    /**
     * The identity is cleaned before lookup. Non-local entries are hidden and return null just
     * like unknown ones.
     */
    static synchronized Qualification qualification(String candidateIdentity) {
        Qualification q = QUALIFICATIONS.get(clean(candidateIdentity));
        return local(q) ? q : null;
    }

    static synchronized boolean experimentReady(String candidateIdentity) {
        Qualification q = qualification(candidateIdentity);
        // Every condition is re-checked instead of trusting the stored flag, so a row loaded from
        // disk with experimentReady=true but, say, one proof is still not ready.
        return q != null
                && q.experimentReady()
                && q.proofStatus() == ProofStatus.PROVEN
                && q.repeatedProofs() >= 2
                && !q.proofTicket().isBlank()
                && q.executorKind() != ExecutorKind.NONE;
    }

    /**
     * definitions counts every stored row, while the other tallies cover local rows only.
     * proofRequired counts PROOF_REQUIRED and PROBING together. One row can count under several
     * tallies, for example both proven and executorRequired.
     */
    static synchronized String snapshot() {
        int local = 0;
        int proofRequired = 0;
        int proven = 0;
        int executorRequired = 0;
        int ready = 0;
        int failed = 0;
        for (Qualification q : QUALIFICATIONS.values()) {
            if (!local(q)) {
                continue;
            }
            ++local;
            if (q.proofStatus() == ProofStatus.PROOF_REQUIRED || q.proofStatus() == ProofStatus.PROBING) {
                ++proofRequired;
            }
            if (q.proofStatus() == ProofStatus.PROVEN) {
                ++proven;
            }
            if (q.executorKind() == ExecutorKind.NONE) {
                ++executorRequired;
            }
            if (q.experimentReady()) {
                ++ready;
            }
            if (q.proofStatus() == ProofStatus.MISMATCH
                    || q.proofStatus() == ProofStatus.BLOCKED
                    || q.proofStatus() == ProofStatus.REJECTED) {
                ++failed;
            }
        }
        return "definitions=" + QUALIFICATIONS.size()
                + " local=" + local
                + " proofRequired=" + proofRequired
                + " proven=" + proven
                + " executorRequired=" + executorRequired
                + " ready=" + ready
                + " failed=" + failed
                + " validated=" + validated
                + " proofUpdates=" + proofUpdates
                + " rejected=" + rejected;
    }

    static synchronized void flush() {
        write();
    }

    /**
     * Registers every candidate that the synthesis registry reports as local. Each call may append
     * a row and emit an event.
     */
    private static void reconcileCandidates() {
        for (AdaptiveSafePrimitiveSynthesis.Candidate c : AdaptiveSafePrimitiveSynthesis.localCandidates()) {
            register(c, null);
        }
    }

    /**
     * Requires the surgical-probe surface prefix, compared in lower case, plus all three guard
     * atoms. Then INCREMENTAL_REBUILD with both cursor atoms gives the resumable probe, and
     * OWNED_WORK_DEFER with cooperative defer gives the scheduler. Any other combination yields
     * NONE.
     */
    private static ExecutorKind executorFor(AdaptiveSafePrimitiveSynthesis.Candidate candidate) {
        if (candidate == null) {
            return ExecutorKind.NONE;
        }
        String surface = clean(candidate.surface()).toLowerCase(Locale.ROOT);
        if (!surface.startsWith("self-repair/surgical-probe/")
                || !candidate.atoms().contains(AdaptiveSafePrimitiveSynthesis.Atom.FAIL_CLOSED_FALLBACK)
                || !candidate.atoms().contains(AdaptiveSafePrimitiveSynthesis.Atom.EXACT_ENVIRONMENT_GUARD)
                || !candidate.atoms().contains(AdaptiveSafePrimitiveSynthesis.Atom.RUNTIME_SIDE_GUARD)) {
            return ExecutorKind.NONE;
        }
        if (candidate.proposedFamily() == AdaptiveSurgicalOpportunityRegistry.Family.INCREMENTAL_REBUILD
                && candidate.atoms().contains(AdaptiveSafePrimitiveSynthesis.Atom.COOPERATIVE_CURSOR)
                && candidate.atoms().contains(AdaptiveSafePrimitiveSynthesis.Atom.CRASH_SAFE_PROGRESS_CURSOR)) {
            return ExecutorKind.SELF_OWNED_RESUMABLE_PROBE;
        }
        if (candidate.proposedFamily() == AdaptiveSurgicalOpportunityRegistry.Family.OWNED_WORK_DEFER
                && candidate.atoms().contains(AdaptiveSafePrimitiveSynthesis.Atom.COOPERATIVE_DEFER)) {
            return ExecutorKind.SELF_OWNED_PROBE_SCHEDULER;
        }
        return ExecutorKind.NONE;
    }

    /**
     * All three comparisons use cleaned strings. The transform side is recomputed from the current
     * fingerprint on each call, so if that fingerprint changes, rows recorded under it stop
     * counting as local.
     */
    private static boolean local(Qualification q) {
        return identity != null
                && q != null
                && clean(identity.packExactId()).equals(clean(q.sourcePackExactId()))
                && clean(identity.runtimeSide()).equals(clean(q.sourceSide()))
                && clean(TransformationEnvironmentFingerprint.fingerprint()).equals(clean(q.sourceTransform()));
    }

    /**
     * Candidate fields take precedence over the qualification for identity, opportunity and
     * family. When both are absent, the event shows empty ids and family UNRESOLVED.
     */
    private static void emit(
            String status,
            AdaptiveSafePrimitiveSynthesis.Candidate c,
            Qualification q,
            String reason
    ) {
        if (diagnostics == null) {
            return;
        }
        diagnostics.event("SURGICAL_PRIMITIVE_QUALIFICATION",
                "status=" + clean(status)
                        + " candidate=" + shortId(c == null ? q == null ? "" : q.candidateIdentity() : c.identity())
                        + " opportunity=" + shortId(c == null ? q == null ? "" : q.opportunityIdentity() : c.opportunityIdentity())
                        + " family=" + (c == null ? q == null ? "UNRESOLVED" : q.proposedFamily() : c.proposedFamily())
                        + " proofs=" + (q == null ? 0 : q.repeatedProofs())
                        + " executor=" + (q == null ? ExecutorKind.NONE : q.executorKind())
                        + " reason=" + clean(reason)
                        + " executionAllowed=false authority=NONE");
    }

    /**
     * Because append adds rows over time, the file can hold several rows per candidate. Each put
     * replaces the earlier one, so the row written last wins.
     */
    private static void read() {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line == null || line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty columns, so a row ending in empty fields still
                // has 15 parts.
                String[] a = line.split("\t", -1);
                if (a.length < 15 || !SCHEMA.equals(a[0])) {
                    continue;
                }
                try {
                Qualification q = new Qualification(
                        a[1],
                        a[2],
                        a[3],
                        AdaptiveSurgicalOpportunityRegistry.Family.valueOf(a[4]),
                        ProofStatus.valueOf(a[5]),
                        Integer.parseInt(a[6]),
                        a[7],
                        ExecutorKind.valueOf(a[8]),
                        Boolean.parseBoolean(a[9]),
                        a[10],
                        a[11],
                        a[12],
                        a[13],
                        Long.parseLong(a[14])
                );
                QUALIFICATIONS.put(q.candidateIdentity(), q);
                } catch (RuntimeException skipped) {
                    // A row with an unparsable value is skipped on its own.
                }
            }
        } catch (Throwable ignored) {
            // A failure while reading the file itself discards everything loaded so far, leaving
            // an empty map rather than a partial one.
            QUALIFICATIONS.clear();
        }
    }

    /**
     * Appending records each change at once, without waiting for a full rewrite. Write failures
     * are swallowed and reported only through the return value.
     */
    private static boolean appendQualification(Qualification qualification) {
        if (file == null || qualification == null) {
            return false;
        }
        try {
            Files.createDirectories(file.getParent());
            boolean empty = !Files.isRegularFile(file) || Files.size(file) == 0L;
            // A new or empty file gets the header first; otherwise a leading newline is added.
            // read skips the blank lines this produces.
            String prefix = empty ? "#" + SCHEMA + '\n' : "\n";
            Files.writeString(
                    file,
                    prefix + encodeQualification(qualification) + '\n',
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND
            );
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Column order here must match the indexes read parses, 0 through 14. Cleaning string fields
     * keeps each row on one line with exactly 15 tab-separated columns.
     */
    private static String encodeQualification(Qualification q) {
        return String.join("\t", SCHEMA,
                clean(q.candidateIdentity()),
                clean(q.opportunityIdentity()),
                clean(q.surface()),
                q.proposedFamily().name(),
                q.proofStatus().name(),
                Integer.toString(q.repeatedProofs()),
                clean(q.proofTicket()),
                q.executorKind().name(),
                Boolean.toString(q.experimentReady()),
                clean(q.sourcePackExactId()),
                clean(q.sourceTransform()),
                clean(q.sourceSide()),
                clean(q.reason()),
                Long.toString(q.updatedEpochMs()));
    }

    /**
     * Rewrites the file from the map, which drops duplicate appended rows; rows are ordered by
     * last update time.
     */
    private static void write() {
        if (!dirty || file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            ArrayList<Qualification> rows = new ArrayList<>(QUALIFICATIONS.values());
            rows.sort(Comparator.comparingLong(Qualification::updatedEpochMs));
            StringBuilder b = new StringBuilder("#").append(SCHEMA).append('\n');
            for (Qualification q : rows) {
                b.append(encodeQualification(q)).append('\n');
            }
            // Writes to a sibling temporary file and moves it over the target, so a failed write
            // leaves the previous file in place.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable t) {
                // Falls back to a plain replacing move where an atomic move is not supported.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // Reached only on success; after any failure dirty stays set, so a later flush
            // retries.
            dirty = false;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null becomes empty, and tabs, carriage returns and newlines become spaces before trimming,
     * so a value cannot split a column or a row.
     */
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Event ids are cut to their first 18 characters after cleaning; shorter values pass through
     * whole.
     */
    private static String shortId(String s) {
        String v = clean(s);
        return v.length() <= 18 ? v : v.substring(0, 18);
    }
}
