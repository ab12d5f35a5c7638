/*
 * Keeps a process-wide registry of optimization opportunities, each keyed by a hash of scope,
 * surface, family, pack and runtime side, and saves it as a tab-separated file. configure must run
 * first: it resets all state, loads the file and trims to budget. observe creates or merges rows,
 * recordEquivalenceProof sets proof state, bind attaches chain identities, and the
 * governed-experiment methods switch executionReady on and off. Most changes set dirty and rewrite
 * the whole file, while deferred self-repair rows are queued and appended one at a time. Rows from
 * another pack, side or transform fingerprint stay stored but are never materialized or
 * authorized.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;

final class AdaptiveSurgicalOpportunityRegistry {
    /**
     * Used both as the header marker and as the first column of every row, and read skips any row
     * whose first field differs.
     */
    static final String SCHEMA = "renrelio-surgical-opportunity-v1";

    enum Family { UNRESOLVED, DERIVED_RESULT_REUSE, DETERMINISTIC_PARSE_REUSE, READ_ONLY_PREFETCH, INCREMENTAL_REBUILD, SELECTIVE_RECOMPUTE, INDEPENDENT_WORK_PARALLELISM, BATCH_EQUIVALENT_IO, OWNED_WORK_DEFER }
    /**
     * recordEquivalenceProof chooses among these states, and rank orders them PROVEN, PROBING,
     * OBSERVED, MISMATCH, BLOCKED when trimming.
     */
    enum ProofState { OBSERVED, PROBING, PROVEN, MISMATCH, BLOCKED }

    /**
     * Immutable, so every change builds a full new instance and replaces the map entry. The
     * components after identity follow the column order of encodeOpportunity and read.
     */
    record Opportunity(String identity, GeneratedLoadingArtifacts.Scope parent, String surface, Family family, String risk, double observedMs,
                       ProofState proofState, int proofCount, String proofTicket, boolean externalOwner, boolean executionReady,
                       String strategyIdentity, String toolIdentity, String miniIdentity, String planIdentity, String capabilityIdentity,
                       String source, String sourcePackExactId, String sourceTransform, String sourceSide, long firstEpochMs, long lastEpochMs) {}

    record Binding(String strategyIdentity, String toolIdentity, String miniIdentity, String planIdentity, String capabilityIdentity) {}

    /**
     * Insertion-ordered, so firstDeferredSelfRepairOpportunity and schedulerEligible see the
     * oldest surviving entry first, and trim rebuilds it in rank order.
     */
    private static final java.util.Map<String, Opportunity> OPPORTUNITIES = new java.util.LinkedHashMap<>();
    /**
     * Holds identities waiting for a single-row append. Removing and then re-adding an id moves a
     * re-observed row to the back of the queue.
     */
    private static final java.util.LinkedHashSet<String> PENDING_DERIVED_PERSISTENCE = new java.util.LinkedHashSet<>();
    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    private static boolean configured;
    /**
     * write returns without touching disk unless this is set, and it is cleared only after the
     * file has been replaced.
     */
    private static boolean dirty;

    private AdaptiveSurgicalOpportunityRegistry() {}

    /**
     * A null dataDir leaves file null, so read, write and persistDerivedSnapshot do nothing and
     * the registry lives only in memory.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) {
        identity = id;
        diagnostics = diag;
        configured = true;
        dirty = false;
        OPPORTUNITIES.clear();
        PENDING_DERIVED_PERSISTENCE.clear();
        file = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("surgical-opportunities-v1.tsv");
        read();
        // Passing true marks dirty if the loaded file held more rows than the budget, so the next
        // write saves the smaller set.
        trim(true);
    }

    /**
     * Observes and, for surfaces outside the self-repair prefixes, materializes the surgical chain
     * right away.
     */
    static synchronized Opportunity observe(GeneratedLoadingArtifacts.Scope parent, String surface, Family family,
                                            String risk, double observedMs, String source) {
        return observeInternal(parent, surface, family, risk, observedMs, source, true);
    }

    /**
     * Skips materialization, and for self-repair surfaces queues an append instead of rewriting
     * the file.
     */
    static synchronized Opportunity observeDeferred(GeneratedLoadingArtifacts.Scope parent, String surface, Family family,
                                                     String risk, double observedMs, String source) {
        return observeInternal(parent, surface, family, risk, observedMs, source, false);
    }

    private static Opportunity observeInternal(GeneratedLoadingArtifacts.Scope parent, String surface, Family family,
                                               String risk, double observedMs, String source,
                                               boolean materializeNow) {
        // Returns null for an unconfigured registry, a null scope or family, or a surface that is
        // blank after cleaning.
        if (!configured || parent == null || family == null) return null;
        String semantic = clean(surface);
        if (semantic.isBlank()) return null;
        AdaptiveDiscoverySurfaceRegistry.discover(parent, semantic, "surgical-opportunity:" + clean(source));
        String pack = identity == null ? "" : clean(identity.packExactId());
        String side = identity == null ? "UNKNOWN" : clean(identity.runtimeSide());
        String transform = clean(TransformationEnvironmentFingerprint.fingerprint());
        // The transform fingerprint and the risk are not part of the key. The same surface seen
        // after a transform change therefore updates the existing row instead of creating a second
        // one.
        String id = "flo:" + GeneratedLoadingArtifacts.sha256(String.join("|",
                parent.name(), semantic, family.name(), pack, side));
        long now = System.currentTimeMillis();
        Opportunity old = OPPORTUNITIES.get(id);
        // Counts as a change only when both fingerprints are non-blank and differ. A blank on
        // either side keeps the earlier proof.
        boolean transformChanged = old != null
                && !old.sourceTransform().isBlank()
                && !transform.isBlank()
                && !old.sourceTransform().equals(transform);
        // A new row stores a non-finite or non-positive cost as -1. A transform change resets
        // state to OBSERVED, count to 0, clears the ticket and both flags, but keeps any bound
        // chain identities.
        Opportunity next = old == null
                ? new Opportunity(id, parent, semantic, family, clean(risk), finitePositive(observedMs),
                ProofState.OBSERVED, 0, "", false, false, "", "", "", "", "",
                clean(source), pack, transform, side, now, now)
                : new Opportunity(old.identity(), old.parent(), old.surface(), old.family(), choose(old.risk(), risk),
                mergeCost(old.observedMs(), observedMs), transformChanged ? ProofState.OBSERVED : old.proofState(),
                transformChanged ? 0 : old.proofCount(), transformChanged ? "" : old.proofTicket(),
                transformChanged ? false : old.externalOwner(), transformChanged ? false : old.executionReady(),
                old.strategyIdentity(), old.toolIdentity(), old.miniIdentity(), old.planIdentity(), old.capabilityIdentity(),
                choose(old.source(), source), pack, transform.isBlank() ? old.sourceTransform() : transform,
                side, old.firstEpochMs(), now);
        OPPORTUNITIES.put(id, next);
        // Deferred self-repair proposals are queued for incremental append instead of a full rewrite.
        boolean deferredProposal = !materializeNow && deferredMaterialization(next);
        if (deferredProposal) {
            PENDING_DERIVED_PERSISTENCE.remove(id);
            PENDING_DERIVED_PERSISTENCE.add(id);
        } else dirty = true;
        if (materializeNow && !deferredMaterialization(next)) materialize(next);
        // On the queued path trimming does not mark dirty, so eviction alone does not force a
        // rewrite. If the queued row is evicted, persistOnePendingDerivedSnapshot later drops its
        // id.
        trim(!deferredProposal);
        if (!deferredProposal) write();
        // Looks the row up again because materialize may have replaced it through bind, and trim
        // may have evicted it, giving null.
        return OPPORTUNITIES.get(id);
    }

    static synchronized Opportunity recordEquivalenceProof(GeneratedLoadingArtifacts.Scope parent, String surface, Family family,
                                                           boolean equivalent, int repeatedProofs,
                                                           String proofTicket, boolean externalOwner, String source) {
        // A cost of -1 leaves the stored cost unchanged through mergeCost, while HIGH overrides
        // the earlier risk.
        Opportunity op = observe(parent, surface, family, "HIGH", -1.0, source);
        if (op == null) return null;
        ProofState state; int count;
        // An external owner wins even over an equivalent result. Otherwise, for example,
        // equivalent with repeatedProofs 0 or 1 gives count 1 and PROBING, 2 or more gives PROVEN,
        // and a mismatch resets count to 0.
        if (externalOwner) { state = ProofState.BLOCKED; count = Math.max(0, repeatedProofs); }
        else if (!equivalent) { state = ProofState.MISMATCH; count = 0; }
        else { count = Math.max(1, repeatedProofs); state = count >= 2 ? ProofState.PROVEN : ProofState.PROBING; }
        long now = System.currentTimeMillis();
        // executionReady is forced false, so any earlier authorization is dropped, and the
        // fingerprint is refreshed to the current transform.
        Opportunity next = new Opportunity(op.identity(), op.parent(), op.surface(), op.family(), op.risk(), op.observedMs(), state, count,
                clean(proofTicket), externalOwner, false, op.strategyIdentity(), op.toolIdentity(), op.miniIdentity(), op.planIdentity(), op.capabilityIdentity(),
                choose(op.source(), source), op.sourcePackExactId(), clean(TransformationEnvironmentFingerprint.fingerprint()), op.sourceSide(),
                op.firstEpochMs(), now);
        OPPORTUNITIES.put(next.identity(), next);
        dirty = true;
        // Runs after the put so that bind replaces this new row rather than the stale one.
        // materialize itself ignores non-local rows.
        materialize(next);
        AdaptivePrimitiveQualification.recordOpportunityProof(next);
        write();
        if (diagnostics != null) diagnostics.event("SURGICAL_OPPORTUNITY_PROOF", "opportunity=" + shortId(next.identity())
                + " surface=" + clean(next.surface()) + " family=" + next.family()
                + " state=" + next.proofState() + " proofs=" + next.proofCount()
                + " executionReady=false authority=NONE");
        return OPPORTUNITIES.get(next.identity());
    }

    /**
     * Only marks dirty without writing, so the new identities reach disk on the next write. Null
     * binding fields become blank.
     */
    static synchronized void bind(String opportunityIdentity, Binding binding) {
        Opportunity op = OPPORTUNITIES.get(clean(opportunityIdentity));
        if (op == null || binding == null) return;
        Opportunity next = new Opportunity(op.identity(), op.parent(), op.surface(), op.family(), op.risk(), op.observedMs(),
                op.proofState(), op.proofCount(), op.proofTicket(), op.externalOwner(), op.executionReady(),
                clean(binding.strategyIdentity()), clean(binding.toolIdentity()), clean(binding.miniIdentity()),
                clean(binding.planIdentity()), clean(binding.capabilityIdentity()),
                op.source(), op.sourcePackExactId(), op.sourceTransform(), op.sourceSide(), op.firstEpochMs(), System.currentTimeMillis());
        OPPORTUNITIES.put(next.identity(), next); dirty = true;
    }

    static synchronized boolean authorizeGovernedExperiment(String opportunityIdentity, String strategyIdentity,
                                                            String candidateIdentity, String receiptId) {
        Opportunity op = OPPORTUNITIES.get(clean(opportunityIdentity));
        // Every gate must pass in order: a local row without an external owner, a matching
        // strategy, non-blank plan and capability, a candidate tied to this opportunity and
        // strategy, qualification and evidence ready, and a receipt that matches.
        if (op == null || !local(op) || op.externalOwner()
                || !clean(strategyIdentity).equals(clean(op.strategyIdentity()))
                || clean(op.planIdentity()).isBlank() || clean(op.capabilityIdentity()).isBlank()) return false;
        AdaptiveSafePrimitiveSynthesis.Candidate candidate = AdaptiveSafePrimitiveSynthesis
                .candidateById(candidateIdentity);
        if (candidate == null || !clean(candidate.opportunityIdentity()).equals(op.identity())
                || !clean(candidate.sourceStrategyIdentity()).equals(clean(strategyIdentity))) return false;
        if (!AdaptivePrimitiveQualification.experimentReady(candidate.identity())) return false;
        if (!AdaptivePrimitiveExperimentRuntime.evidenceReady(candidate.identity())) return false;
        if (!clean(receiptId).equals(AdaptivePrimitiveExperimentRuntime.receipt(candidate.identity()))) return false;
        // Clears externalOwner and sets executionReady, the only place in this class that turns
        // execution on.
        Opportunity next = new Opportunity(op.identity(), op.parent(), op.surface(), op.family(), op.risk(), op.observedMs(),
                op.proofState(), op.proofCount(), op.proofTicket(), false, true,
                op.strategyIdentity(), op.toolIdentity(), op.miniIdentity(), op.planIdentity(), op.capabilityIdentity(),
                op.source(), op.sourcePackExactId(), op.sourceTransform(), op.sourceSide(), op.firstEpochMs(), System.currentTimeMillis());
        OPPORTUNITIES.put(next.identity(), next);
        dirty = true;
        write();
        if (diagnostics != null) diagnostics.event("SURGICAL_GOVERNANCE_GATE",
                "status=EXPERIMENT_ELIGIBLE opportunity=" + shortId(next.identity())
                        + " strategy=" + shortId(next.strategyIdentity())
                        + " candidate=" + shortId(candidate.identity())
                        + " receipt=" + shortId(receiptId)
                        + " executionReady=true autoTrusted=false authority=NORMAL_STRATEGY_LIFECYCLE");
        return true;
    }

    static synchronized void revokeGovernedExperiment(String opportunityIdentity, String strategyIdentity, String reason) {
        Opportunity op = OPPORTUNITIES.get(clean(opportunityIdentity));
        // Does nothing unless the row is local, currently ready and bound to the same strategy.
        if (op == null || !local(op) || !clean(strategyIdentity).equals(clean(op.strategyIdentity()))
                || !op.executionReady()) return;
        Opportunity next = new Opportunity(op.identity(), op.parent(), op.surface(), op.family(), op.risk(), op.observedMs(),
                op.proofState(), op.proofCount(), op.proofTicket(), op.externalOwner(), false,
                op.strategyIdentity(), op.toolIdentity(), op.miniIdentity(), op.planIdentity(), op.capabilityIdentity(),
                op.source(), op.sourcePackExactId(), op.sourceTransform(), op.sourceSide(), op.firstEpochMs(), System.currentTimeMillis());
        OPPORTUNITIES.put(next.identity(), next); dirty = true; write();
        if (diagnostics != null) diagnostics.event("SURGICAL_GOVERNANCE_GATE", "status=REVOKED opportunity=" + shortId(next.identity())
                + " strategy=" + shortId(next.strategyIdentity()) + " reason=" + clean(reason) + " executionReady=false authority=NONE");
    }

    /**
     * A blank or unknown strategy counts as eligible. Otherwise the first row bound to it, in map
     * order, decides by its executionReady flag.
     */
    static synchronized boolean schedulerEligible(String strategyIdentity) {
        if (strategyIdentity == null || strategyIdentity.isBlank()) return true;
        for (Opportunity op : OPPORTUNITIES.values()) if (strategyIdentity.equals(op.strategyIdentity())) return op.executionReady();
        return true;
    }

    /**
     * Retries materialization for every local, non-deferred row. The file is rewritten only if
     * some bind marked it dirty.
     */
    static synchronized void reconcile() {
        if (!configured || OPPORTUNITIES.isEmpty()) return;
        // Walks a copy so that bind's puts during materialization do not change the collection
        // being iterated.
        java.util.ArrayList<Opportunity> rows = new java.util.ArrayList<>(OPPORTUNITIES.values());
        for (Opportunity op : rows) if (local(op) && !deferredMaterialization(op)) materialize(op);
        write();
    }

    static synchronized Opportunity firstDeferredSelfRepairOpportunity() {
        for (Opportunity op : OPPORTUNITIES.values()) {
            if (local(op) && deferredMaterialization(op)
                    && (op.capabilityIdentity() == null || op.capabilityIdentity().isBlank())) {
                return op;
            }
        }
        return null;
    }

    static synchronized boolean hasDeferredSelfRepairOpportunity() {
        return firstDeferredSelfRepairOpportunity() != null;
    }

    static synchronized String summary() {
        // MISMATCH and BLOCKED are counted together as blocked.
        int observed = 0, probing = 0, proven = 0, blocked = 0, chains = 0, ready = 0;
        for (Opportunity op : OPPORTUNITIES.values()) {
            switch (op.proofState()) {
                case OBSERVED -> observed++;
                case PROBING -> probing++;
                case PROVEN -> proven++;
                case MISMATCH, BLOCKED -> blocked++;
            }
            if (!op.capabilityIdentity().isBlank()) chains++;
            if (op.executionReady()) ready++;
        }
        return "open=" + OPPORTUNITIES.size() + " observed=" + observed + " probing=" + probing
                + " proven=" + proven + " blocked=" + blocked + " chains=" + chains + " executionReady=" + ready;
    }

    static synchronized boolean hasPendingDerivedPersistence() {
        return !PENDING_DERIVED_PERSISTENCE.isEmpty();
    }

    static synchronized int pendingDerivedPersistenceCount() {
        return PENDING_DERIVED_PERSISTENCE.size();
    }

    /**
     * Persists at most one queued id per call. It returns true once the queue is empty, and false
     * on a passed deadline or a failed append, leaving the id queued for retry.
     */
    static synchronized boolean persistOnePendingDerivedSnapshot(long deadlineNs) {
        if (PENDING_DERIVED_PERSISTENCE.isEmpty()) return true;
        if (System.nanoTime() >= deadlineNs) return false;
        String id = PENDING_DERIVED_PERSISTENCE.iterator().next();
        Opportunity op = OPPORTUNITIES.get(id);
        // The row was trimmed away after being queued, so its id is dropped without writing.
        if (op == null) {
            PENDING_DERIVED_PERSISTENCE.remove(id);
            return PENDING_DERIVED_PERSISTENCE.isEmpty();
        }
        if (!persistDerivedSnapshot(id)) return false;
        PENDING_DERIVED_PERSISTENCE.remove(id);
        return PENDING_DERIVED_PERSISTENCE.isEmpty();
    }

    static synchronized void flush() { write(); }

    // Appends a single row; later rows for the same identity override earlier ones on read.
    static synchronized boolean persistDerivedSnapshot(String opportunityIdentity) {
        Opportunity op = OPPORTUNITIES.get(clean(opportunityIdentity));
        if (op == null || file == null) return false;
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            // A missing or empty file gets the header first. Otherwise the leading newline keeps
            // the row on its own line even if the file lacks a trailing newline, and read skips
            // the resulting blank lines.
            boolean empty = !java.nio.file.Files.isRegularFile(file)
                    || java.nio.file.Files.size(file) == 0L;
            String prefix = empty ? "#" + SCHEMA + '\n' : "\n";
            String row = encodeOpportunity(op);
            java.nio.file.Files.writeString(file, prefix + row + '\n', StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The chain builder may return null, and then no binding is recorded.
     */
    private static void materialize(Opportunity op) {
        if (op == null || !local(op)) return;
        Binding binding = AdaptiveLoadingIntelligence.materializeSurgicalChain(op);
        if (binding != null) bind(op.identity(), binding);
    }

    /**
     * The prefix check ignores case and surrounding whitespace.
     */
    private static boolean deferredMaterialization(Opportunity op) {
        if (op == null) return false;
        String surface = clean(op.surface()).toLowerCase(java.util.Locale.ROOT);
        return surface.startsWith("self-repair/surgical-probe/") || surface.startsWith("self-repair/owned-work/");
    }

    /**
     * A null identity makes every row non-local. The pack id must match exactly, the side is
     * compared after cleaning, and a blank fingerprint on either side counts as a match.
     */
    private static boolean local(Opportunity op) {
        if (identity == null || op == null
                || !identity.packExactId().equals(op.sourcePackExactId())
                || !clean(identity.runtimeSide()).equals(op.sourceSide())) return false;
        String currentTransform = clean(TransformationEnvironmentFingerprint.fingerprint());
        String sourceTransform = clean(op.sourceTransform());
        return sourceTransform.isBlank() || currentTransform.isBlank()
                || sourceTransform.equals(currentTransform);
    }

    private static void read() {
        if (file == null || !java.nio.file.Files.isRegularFile(file)) return;
        try {
            for (String line : java.nio.file.Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line == null || line.isBlank() || line.startsWith("#")) continue;
                String[] a = line.split("\t", -1);
                // A row needs at least 23 fields and any extra ones are ignored. A row with a bad
                // enum or number is skipped alone, and a later row with the same identity replaces
                // an earlier one.
                if (a.length < 23 || !SCHEMA.equals(a[0])) continue;
                try {
                Opportunity op = new Opportunity(a[1], GeneratedLoadingArtifacts.Scope.valueOf(a[2]), a[3],
                        Family.valueOf(a[4]), a[5], Double.parseDouble(a[6]), ProofState.valueOf(a[7]),
                        Integer.parseInt(a[8]), a[9], Boolean.parseBoolean(a[10]), Boolean.parseBoolean(a[11]),
                        a[12], a[13], a[14], a[15], a[16], a[17], a[18],
                        a[19], a[20], Long.parseLong(a[21]), Long.parseLong(a[22]));
                OPPORTUNITIES.put(op.identity(), op);
                } catch (RuntimeException badRow) { continue; }
            }
        } catch (Throwable ignored) { OPPORTUNITIES.clear(); }
    }

    private static void write() {
        if (!dirty || file == null) return;
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            StringBuilder b = new StringBuilder("#").append(SCHEMA).append('\n');
            java.util.ArrayList<Opportunity> rows = new java.util.ArrayList<>(OPPORTUNITIES.values());
            // Sorted newest first. Because the whole file is rewritten, duplicate rows left by
            // earlier appends collapse into one per identity.
            rows.sort(Comparator.comparingLong(Opportunity::lastEpochMs).reversed());
            for (Opportunity op : rows) {
                b.append(encodeOpportunity(op)).append('\n');
            }
            // Writes to a sibling temp file and then moves it into place, trying an atomic move
            // first and falling back to a plain replacing move.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            java.nio.file.Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            try {
                java.nio.file.Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable noAtomic) {
                java.nio.file.Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // On any failure dirty stays set, so the next write tries again.
            dirty = false;
        } catch (Throwable ignored) {}
    }

    /**
     * clean replaces tabs and line breaks in every text field, keeping one column per field and
     * one line per row in the order read expects.
     */
    private static String encodeOpportunity(Opportunity op) {
        return String.join("\t", SCHEMA, clean(op.identity()), op.parent().name(), clean(op.surface()),
                op.family().name(), clean(op.risk()), fmt(op.observedMs()), op.proofState().name(),
                Integer.toString(op.proofCount()), clean(op.proofTicket()), Boolean.toString(op.externalOwner()),
                Boolean.toString(op.executionReady()), clean(op.strategyIdentity()), clean(op.toolIdentity()),
                clean(op.miniIdentity()), clean(op.planIdentity()), clean(op.capabilityIdentity()),
                clean(op.source()), clean(op.sourcePackExactId()), clean(op.sourceTransform()),
                clean(op.sourceSide()), Long.toString(op.firstEpochMs()), Long.toString(op.lastEpochMs()));
    }

    private static void trim(boolean markDirty) {
        // The budget is never below 16 rows.
        int budget = Math.max(16, AdaptiveWorkingSetBudget.current(identity).discoverySurfaces());
        if (OPPORTUNITIES.size() <= budget) return;
        java.util.ArrayList<Opportunity> rows = new java.util.ArrayList<>(OPPORTUNITIES.values());
        // Higher rank wins and ties go to the more recent row. For example, a PROVEN row with a
        // capability ranks 58 and beats a plain PROVEN row at 50.
        rows.sort(Comparator.comparingInt(AdaptiveSurgicalOpportunityRegistry::rank).reversed()
                .thenComparing(Comparator.comparingLong(Opportunity::lastEpochMs).reversed()));
        OPPORTUNITIES.clear();
        // Rows past the budget are dropped from memory, though the pending queue may still hold
        // their ids.
        for (int i = 0; i < rows.size() && i < budget; i++) OPPORTUNITIES.put(rows.get(i).identity(), rows.get(i));
        if (markDirty) dirty = true;
    }

    private static int rank(Opportunity op) {
        if (op == null) return 0;
        int base = switch (op.proofState()) { case PROVEN -> 50; case PROBING -> 40; case OBSERVED -> 30; case MISMATCH -> 20; case BLOCKED -> 10; };
        if (!op.capabilityIdentity().isBlank()) base += 8;
        return base;
    }

    private static double finitePositive(double v) { return Double.isFinite(v) && v > 0.0 ? v : -1.0; }
    /**
     * Weights the old cost by three quarters. For example, old 100 and new 20 give 80. An invalid
     * new value keeps the old cost, and a missing old cost takes the new value.
     */
    private static double mergeCost(double old, double value) {
        double v = finitePositive(value); if (v <= 0.0) return old; if (old <= 0.0) return v; return old * 0.75 + v * 0.25;
    }
    /**
     * A blank new value keeps the old, cleaned.
     */
    private static String choose(String old, String value) { String v = clean(value); return v.isBlank() ? clean(old) : v; }
    private static String clean(String s) { return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim(); }
    private static String fmt(double v) { return String.format(java.util.Locale.ROOT, "%.4f", v); }
    /**
     * Cuts identities to 18 characters for diagnostic messages.
     */
    private static String shortId(String s) { return s == null ? "" : (s.length() <= 18 ? s : s.substring(0, 18)); }
}
