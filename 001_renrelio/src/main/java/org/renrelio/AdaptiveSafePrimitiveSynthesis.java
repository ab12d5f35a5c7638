/*
 * Proposes safety-wrapped, never-executable primitive candidates for unresolved loading
 * opportunities that belong to the current environment (pack id, runtime side and transform
 * fingerprint). synthesize picks a family and atom set from a toolkit hint or keywords in the
 * opportunity text, may take the atoms of a matching candidate from another environment, checks
 * them against fixed co-occurrence rules, hashes a stable id, then stores, appends to a TSV file
 * and registers the candidate. All state is static and shared, and every entry point that touches
 * it is synchronized on the class. configure must run first: until then synthesize returns null,
 * and the query methods see only what configure loaded.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class AdaptiveSafePrimitiveSynthesis {
    /**
     * Written as the first column of every row and as the header comment line; read drops any row
     * whose first column differs.
     */
    private static final String SCHEMA = "renrelio-safe-primitive-v1";
    /**
     * Building blocks of a recipe; safe(Recipe) decides which of them must appear together.
     */
    enum Atom {
        EXACT_ENVIRONMENT_GUARD, RUNTIME_SIDE_GUARD, CONTENT_IDENTITY_GUARD,
        DETERMINISTIC_INPUT_GUARD, READ_ONLY_INPUT_CONTRACT, COOPERATIVE_CURSOR,
        CRASH_SAFE_PROGRESS_CURSOR, DURABLE_CHECKPOINT_BARRIER, COMPONENT_IDENTITY_GUARD,
        INDEPENDENCE_PROOF, ORDER_PRESERVING_JOIN, ORDER_PRESERVING_BATCH,
        BOUNDED_PREFETCH, SELECTIVE_RECOMPUTE_PROPOSAL, DERIVED_RESULT_REUSE_PROPOSAL,
        COOPERATIVE_DEFER, SEMANTIC_EQUIVALENCE_PROBE, FAIL_CLOSED_FALLBACK
    }
    /**
     * Fields are persisted as TSV columns 1 to 14 in declaration order; executable() is hard-coded
     * false, so no candidate is ever marked runnable here.
     */
    record Candidate(String identity, String opportunityIdentity, String surface,
                     AdaptiveSurgicalOpportunityRegistry.Family proposedFamily,
                     List<Atom> atoms, String proofContract,
                     String sourceStrategyIdentity, String sourceToolIdentity, String sourceMiniIdentity,
                     String sourcePackExactId, String sourceTransform, String sourceSide,
                     String rationale, long createdEpochMs) { boolean executable() { return false; } }
    private record Recipe(AdaptiveSurgicalOpportunityRegistry.Family family, List<Atom> atoms, String rationale) {}
    /**
     * Keyed by candidate identity; insertion order decides which of two candidates with equal
     * timestamps is kept by the strict comparisons in the lookups below.
     */
    private static final Map<String, Candidate> CANDIDATES = new LinkedHashMap<>();
    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    private static boolean configured;
    /**
     * Diagnostic counters, reset by configure and reported only through snapshot.
     */
    private static int synthesized, reconstructed, transferPriors, priorScans, priorMatches, rejected;

    private AdaptiveSafePrimitiveSynthesis() {}

    /**
     * A null dataDir leaves file null, so nothing is loaded and appendCandidate returns false,
     * which makes every new synthesize end as candidate-persist-failed.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) {
        identity = id; diagnostics = diag; configured = true;
        // Clearing before read keeps a reconfigure from mixing candidates of the previous
        // configuration with freshly loaded rows.
        synthesized = reconstructed = transferPriors = priorScans = priorMatches = rejected = 0; CANDIDATES.clear();
        file = dataDir == null ? null : dataDir.resolve("generated").resolve("primitives").resolve("synthesized-safe-primitives-v1.tsv");
        read();
        // Trimming after load only shrinks the map; the file keeps every row it had.
        trim();
    }

    static synchronized Candidate synthesize(AdaptiveSurgicalOpportunityRegistry.Opportunity op,
                                            GeneratedLoadingArtifacts.Strategy strategy,
                                            GeneratedLoadingArtifacts.Tool tool,
                                            GeneratedLoadingArtifacts.MiniOptimizer mini) {
        // Same as the full overload with no toolkit, so the family comes from whatever
        // hypothesisFamily returns for null, or else from keywords.
        return synthesize(op, strategy, tool, mini, null);
    }

    static synchronized Candidate synthesize(AdaptiveSurgicalOpportunityRegistry.Opportunity op,
                                            GeneratedLoadingArtifacts.Strategy strategy,
                                            GeneratedLoadingArtifacts.Tool tool,
                                            GeneratedLoadingArtifacts.MiniOptimizer mini,
                                            AdaptiveSafeToolSynthesis.Toolkit toolkit) {
        // Unconfigured or incomplete input returns null without counting a rejection or emitting
        // an event.
        if (!configured || op == null || strategy == null || tool == null || mini == null) return null;
        // Only opportunities of the current environment that are still UNRESOLVED get a candidate.
        if (!local(op) || op.family() != AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED) return null;
        Recipe liveRecipe = recipe(op, toolkit);
        Candidate prior = priorCandidate(op, liveRecipe);
        // A prior keeps the live family (priorCandidate only accepts equal families) but supplies
        // its own atoms, and the rationale records both sources.
        Recipe recipe = prior == null
                ? liveRecipe
                : new Recipe(liveRecipe.family(), List.copyOf(prior.atoms()),
                "derived-prior=" + shortId(prior.identity()) + ";live=" + clean(liveRecipe.rationale()));
        // Rejections are counted and reported with a reason, and nothing is stored.
        if (recipe == null || !safe(recipe)) {
            rejected++; emit("REJECTED", op, null, recipe == null ? "no-safe-recipe" : "recipe-contract"); return null;
        }
        String pack = clean(op.sourcePackExactId()), transform = clean(op.sourceTransform()), side = clean(op.sourceSide());
        String atomText = atomText(recipe.atoms());
        // The id depends only on opportunity, family, atoms and environment, so repeating the same
        // call yields the same id and takes the existing branch below.
        String candidateId = "flprim:" + GeneratedLoadingArtifacts.sha256(String.join("|", op.identity(), recipe.family().name(),
                atomText, pack, transform, side));
        Candidate existing = CANDIDATES.get(candidateId);
        if (existing != null) {
            // A repeat does not write a row or refresh the timestamp; it only counts as
            // reconstructed and is registered again for this opportunity.
            reconstructed++; AdaptivePrimitiveQualification.register(existing, op); return existing;
        }
        String proofContract = "exact-pack+transform+side;semantic-equivalence-required;repeated-evidence;no-authority-inheritance;rollback-before-promotion";
        Candidate candidate = new Candidate(candidateId, clean(op.identity()), clean(op.surface()), recipe.family(), List.copyOf(recipe.atoms()),
                proofContract, clean(strategy.identity()), clean(tool.identity()), clean(mini.identity()), pack, transform, side,
                clean(recipe.rationale()), System.currentTimeMillis());
        // Because clean maps null to an empty string, a null strategy, tool or mini identity fails
        // the non-blank checks here.
        if (!safe(candidate)) { rejected++; emit("REJECTED", op, candidate, "candidate-contract"); return null; }
        CANDIDATES.put(candidate.identity(), candidate); synthesized++;
        // priorCandidate already skips same-environment candidates, so any non-null prior counts
        // as transferred.
        boolean transferred = prior != null && !sameEnvironment(prior, op);
        if (transferred) transferPriors++;
        // The scope is exact-pack when the prior shares the pack and so differs in transform or
        // side, and cross-pack-derived otherwise.
        LoadingProvenanceLedger.record(candidate.identity(), "safe-primitive-candidate", strategy.identity(), op.identity(), strategy.authoritySide(),
                "family=" + candidate.proposedFamily() + ":atoms=" + atomText + ":execution-ready=false"
                        + (transferred
                        ? ":priorCandidate=" + clean(prior.identity())
                        + ":priorTransform=" + clean(prior.sourceTransform())
                        + ":priorPack=" + clean(prior.sourcePackExactId())
                        + ":priorScope=" + (clean(op.sourcePackExactId()).equals(clean(prior.sourcePackExactId()))
                        ? "exact-pack" : "cross-pack-derived")
                        : ""));
        // Trim drops non-local and then oldest entries first, so the newest local candidate just
        // added survives.
        trim();
        if (!appendCandidate(candidate)) {
            // On persist failure the map insert is undone, but the synthesized and transferPriors
            // counts stay raised.
            CANDIDATES.remove(candidate.identity()); rejected++;
            emit("REJECTED", op, candidate, "candidate-persist-failed");
            return null;
        }
        // Registration happens only after the row has been written.
        AdaptivePrimitiveQualification.register(candidate, op);
        emit(transferred ? "PRIOR_REHYDRATED" : "CANDIDATE", op, candidate,
                transferred
                        ? "derived-prior;scope=" + (clean(op.sourcePackExactId()).equals(clean(prior.sourcePackExactId()))
                        ? "exact-pack" : "cross-pack-derived")
                        + ";priorPack=" + shortId(prior.sourcePackExactId())
                        + ";priorTransform=" + shortId(prior.sourceTransform())
                        + ";live-tools-revalidated;proof-required;evidenceTransferred=false;authorityTransferred=false"
                        : "proof-required");
        return candidate;
    }

    /**
     * Oldest first, returned as an unmodifiable copy.
     */
    static synchronized List<Candidate> localCandidates() {
        ArrayList<Candidate> out = new ArrayList<>();
        for (Candidate c : CANDIDATES.values()) if (local(c)) out.add(c);
        out.sort(Comparator.comparingLong(Candidate::createdEpochMs));
        return List.copyOf(out);
    }

    static synchronized Candidate candidateById(String candidateIdentity) {
        Candidate c = CANDIDATES.get(clean(candidateIdentity));
        // A known id from another environment still yields null.
        return local(c) ? c : null;
    }

    static boolean contractValid(Candidate c) { return safe(c); }
    static boolean localCandidate(Candidate c) { return local(c); }

    /**
     * Picks the newest local candidate for the opportunity; on equal timestamps the first in map
     * order wins, and a null or blank id matches nothing, since stored candidates need a non-blank
     * opportunity id.
     */
    static synchronized Candidate candidateForOpportunity(String opportunityIdentity) {
        String op = clean(opportunityIdentity);
        Candidate newest = null;
        for (Candidate c : CANDIDATES.values()) {
            if (!op.equals(c.opportunityIdentity()) || !local(c)) continue;
            if (newest == null || c.createdEpochMs() > newest.createdEpochMs()) newest = c;
        }
        return newest;
    }

    static synchronized String snapshot() {
        int local=0, unresolved=0;
        for (Candidate c : CANDIDATES.values()) {
            if (!local(c)) continue;
            local++;
            if (c.proposedFamily() == AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED) unresolved++;
        }
        // definitions counts every stored candidate, local or not, while local and unresolved
        // count only those of the current environment.
        return "definitions=" + CANDIDATES.size() + " local=" + local + " synthesized=" + synthesized
                + " reconstructed=" + reconstructed + " transferPriors=" + transferPriors
                + " priorScans=" + priorScans + " priorMatches=" + priorMatches
                + " unresolved=" + unresolved + " rejected=" + rejected;
    }

    /**
     * Scans every stored candidate and keeps those from another environment with the same
     * canonical surface, the same side ignoring case, the same family and a valid recipe. A
     * same-pack match beats any other-pack match, and ties go to the newest: with A from another
     * pack at 200 ms and B from the same pack at 100 ms, B wins.
     */
    private static Candidate priorCandidate(AdaptiveSurgicalOpportunityRegistry.Opportunity op, Recipe liveRecipe) {
        if (op == null || liveRecipe == null || identity == null) return null;
        String surface = canonicalSurface(op.surface()), pack = clean(op.sourcePackExactId());
        String side = clean(op.sourceSide()).toUpperCase(Locale.ROOT); Candidate best = null; boolean bestSamePack=false;
        for (Candidate c : CANDIDATES.values()) {
            // Counts each candidate visited, not each call.
            priorScans++;
            if (c == null || sameEnvironment(c, op) || !safe(c)) continue;
            if (!surface.equals(canonicalSurface(c.surface())) || !side.equals(clean(c.sourceSide()).toUpperCase(Locale.ROOT))) continue;
            if (c.proposedFamily() != liveRecipe.family()) continue;
            Recipe priorRecipe = new Recipe(c.proposedFamily(), c.atoms(), c.rationale());
            if (!safe(priorRecipe)) continue;
            priorMatches++;
            boolean samePack = pack.equals(clean(c.sourcePackExactId()));
            if (best == null || (samePack && !bestSamePack)
                    || (samePack == bestSamePack && c.createdEpochMs() > best.createdEpochMs())) {
                best = c; bestSamePack = samePack;
            }
        }
        return best;
    }

    /**
     * Single-argument form, equal to passing no toolkit.
     */
    private static Recipe recipe(AdaptiveSurgicalOpportunityRegistry.Opportunity op) {
        return recipe(op, null);
    }

    private static Recipe recipe(AdaptiveSurgicalOpportunityRegistry.Opportunity op,
                                 AdaptiveSafeToolSynthesis.Toolkit toolkit) {
        // Keywords are plain substring tests on lowercase surface plus source, checked in the
        // order below with the first match winning; "json cache" hits the cache group and becomes
        // INCREMENTAL_REBUILD, not DETERMINISTIC_PARSE_REUSE.
        String text = (clean(op.surface()) + " " + clean(op.source())).toLowerCase(Locale.ROOT);
        AdaptiveSurgicalOpportunityRegistry.Family toolHint = AdaptiveSafeToolSynthesis.hypothesisFamily(toolkit);
        LinkedHashSet<Atom> atoms = baseAtoms();
        AdaptiveSurgicalOpportunityRegistry.Family family = AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED;
        String rationale = "generic-safe-research-cursor";
        // Only these five hint families are taken from the toolkit; any other hint falls through
        // to the keyword rules.
        if (toolHint==AdaptiveSurgicalOpportunityRegistry.Family.OWNED_WORK_DEFER) {
            family=toolHint; atoms.add(Atom.DURABLE_CHECKPOINT_BARRIER); atoms.add(Atom.COOPERATIVE_DEFER);
            rationale="generated-tool-hypothesis:durability-preserving-defer";
        } else if (toolHint==AdaptiveSurgicalOpportunityRegistry.Family.BATCH_EQUIVALENT_IO) {
            family=toolHint; atoms.add(Atom.CONTENT_IDENTITY_GUARD); atoms.add(Atom.ORDER_PRESERVING_BATCH);
            rationale="generated-tool-hypothesis:content-guarded-batch";
        } else if (toolHint==AdaptiveSurgicalOpportunityRegistry.Family.DETERMINISTIC_PARSE_REUSE) {
            family=toolHint; atoms.add(Atom.CONTENT_IDENTITY_GUARD); atoms.add(Atom.DETERMINISTIC_INPUT_GUARD); atoms.add(Atom.DERIVED_RESULT_REUSE_PROPOSAL);
            rationale="generated-tool-hypothesis:deterministic-reuse";
        } else if (toolHint==AdaptiveSurgicalOpportunityRegistry.Family.INDEPENDENT_WORK_PARALLELISM) {
            family=toolHint; atoms.add(Atom.INDEPENDENCE_PROOF); atoms.add(Atom.ORDER_PRESERVING_JOIN);
            rationale="generated-tool-hypothesis:independence-proof-required";
        } else if (toolHint==AdaptiveSurgicalOpportunityRegistry.Family.INCREMENTAL_REBUILD) {
            family=toolHint; atoms.add(Atom.COOPERATIVE_CURSOR); atoms.add(Atom.CRASH_SAFE_PROGRESS_CURSOR);
            rationale="generated-tool-hypothesis:resumable-incremental-work";
        } else if (containsAny(text,"checkpoint","ledger","durable","commit","journal")) {
            family = AdaptiveSurgicalOpportunityRegistry.Family.OWNED_WORK_DEFER;
            atoms.add(Atom.DURABLE_CHECKPOINT_BARRIER); atoms.add(Atom.COOPERATIVE_DEFER);
            rationale = "durability-preserving-owned-work-defer";
        } else if (containsAny(text,"cache","snapshot","rebuild","shape","state","bitset","array","list","scan","traversal","walk","sort","copy","index")) {
            family = AdaptiveSurgicalOpportunityRegistry.Family.INCREMENTAL_REBUILD;
            atoms.add(Atom.COOPERATIVE_CURSOR); atoms.add(Atom.CRASH_SAFE_PROGRESS_CURSOR);
            rationale = "resumable-incremental-derived-work";
        } else if (containsAny(text,"parse","metadata","toml","json","codec","decode","deserialize")) {
            family = AdaptiveSurgicalOpportunityRegistry.Family.DETERMINISTIC_PARSE_REUSE;
            atoms.add(Atom.CONTENT_IDENTITY_GUARD); atoms.add(Atom.DETERMINISTIC_INPUT_GUARD); atoms.add(Atom.DERIVED_RESULT_REUSE_PROPOSAL);
            rationale = "content-identity-deterministic-reuse";
        } else if (containsAny(text,"prefetch","warmup","warm-up","read-only","readonly")) {
            family = AdaptiveSurgicalOpportunityRegistry.Family.READ_ONLY_PREFETCH;
            atoms.add(Atom.READ_ONLY_INPUT_CONTRACT); atoms.add(Atom.BOUNDED_PREFETCH);
            rationale = "bounded-read-only-prefetch";
        } else if (containsAny(text,"parallel","independent","executor","worker")) {
            family = AdaptiveSurgicalOpportunityRegistry.Family.INDEPENDENT_WORK_PARALLELISM;
            atoms.add(Atom.INDEPENDENCE_PROOF); atoms.add(Atom.ORDER_PRESERVING_JOIN);
            rationale = "independence-proof-before-parallelism";
        } else if (containsAny(text,"component","selective","recompute","partial")) {
            family = AdaptiveSurgicalOpportunityRegistry.Family.SELECTIVE_RECOMPUTE;
            atoms.add(Atom.COMPONENT_IDENTITY_GUARD); atoms.add(Atom.SELECTIVE_RECOMPUTE_PROPOSAL);
            rationale = "component-identity-selective-recompute";
        } else if (containsAny(text,"file","archive","jar","storage","batch","io-wait","io_wait")) {
            family = AdaptiveSurgicalOpportunityRegistry.Family.BATCH_EQUIVALENT_IO;
            atoms.add(Atom.CONTENT_IDENTITY_GUARD); atoms.add(Atom.ORDER_PRESERVING_BATCH);
            rationale = "content-guarded-order-preserving-batch";
        } else {
            // With no match the family stays UNRESOLVED and the four base atoms plus a cursor make
            // five, which still passes safe.
            atoms.add(Atom.COOPERATIVE_CURSOR);
        }
        return new Recipe(family, List.copyOf(atoms), rationale);
    }

    /**
     * The four atoms that safe(Recipe) requires in every recipe; insertion order sets the atom
     * order in ids and rows.
     */
    private static LinkedHashSet<Atom> baseAtoms() {
        LinkedHashSet<Atom> atoms = new LinkedHashSet<>();
        atoms.add(Atom.EXACT_ENVIRONMENT_GUARD); atoms.add(Atom.RUNTIME_SIDE_GUARD);
        atoms.add(Atom.SEMANTIC_EQUIVALENCE_PROBE); atoms.add(Atom.FAIL_CLOSED_FALLBACK);
        return atoms;
    }

    private static boolean safe(Recipe recipe) {
        if (recipe == null || recipe.family() == null || recipe.atoms() == null) return false;
        // Recipes built here have 5 to 7 atoms; the 4 to 10 bounds also cap atom lists taken from
        // priors or loaded rows.
        if (recipe.atoms().size() < 4 || recipe.atoms().size() > 10) return false;
        Set<Atom> a = Set.copyOf(recipe.atoms());
        if (!a.contains(Atom.EXACT_ENVIRONMENT_GUARD) || !a.contains(Atom.RUNTIME_SIDE_GUARD)
                || !a.contains(Atom.SEMANTIC_EQUIVALENCE_PROBE) || !a.contains(Atom.FAIL_CLOSED_FALLBACK)) return false;
        if (a.contains(Atom.DERIVED_RESULT_REUSE_PROPOSAL)
                && (!a.contains(Atom.CONTENT_IDENTITY_GUARD) || !a.contains(Atom.DETERMINISTIC_INPUT_GUARD))) return false;
        if (a.contains(Atom.CRASH_SAFE_PROGRESS_CURSOR) && !a.contains(Atom.COOPERATIVE_CURSOR)) return false;
        // Independence proof and order-preserving join must appear together or not at all.
        if (a.contains(Atom.INDEPENDENCE_PROOF) != a.contains(Atom.ORDER_PRESERVING_JOIN)) return false;
        if (a.contains(Atom.ORDER_PRESERVING_BATCH) && !a.contains(Atom.CONTENT_IDENTITY_GUARD)) return false;
        return true;
    }

    /**
     * Besides the recipe rules, every identity and environment field must be non-blank; rationale
     * and proof contract may be empty.
     */
    private static boolean safe(Candidate c) {
        if (c == null || c.identity().isBlank() || c.opportunityIdentity().isBlank() || c.surface().isBlank()
                || c.proposedFamily() == null || c.sourcePackExactId().isBlank() || c.sourceTransform().isBlank()
                || c.sourceSide().isBlank() || c.sourceStrategyIdentity().isBlank()
                || c.sourceToolIdentity().isBlank() || c.sourceMiniIdentity().isBlank()) return false;
        return safe(new Recipe(c.proposedFamily(), c.atoms(), c.rationale()));
    }

    /**
     * Pack and transform must match exactly after cleaning, while side ignores case, matching how
     * priorCandidate compares sides.
     */
    private static boolean sameEnvironment(Candidate c, AdaptiveSurgicalOpportunityRegistry.Opportunity op) {
        return c != null && op != null
                && clean(c.sourcePackExactId()).equals(clean(op.sourcePackExactId()))
                && clean(c.sourceTransform()).equals(clean(op.sourceTransform()))
                && clean(c.sourceSide()).equalsIgnoreCase(clean(op.sourceSide()));
    }

    /**
     * " \Foo//Bar/ " trims to "\Foo//Bar/", lowercases and swaps the backslash to "/foo//bar/",
     * collapses to "/foo/bar/" and loses both edge slashes, giving "foo/bar".
     */
    private static String canonicalSurface(String value) {
        String s = clean(value).toLowerCase(Locale.ROOT).replace('\\', '/');
        while (s.contains("//")) s = s.replace("//", "/");
        while (s.startsWith("/")) s = s.substring(1);
        while (s.endsWith("/") && !s.isEmpty()) s = s.substring(0, s.length()-1);
        return s;
    }

    /**
     * Side is compared case-sensitively here, and the transform must equal the fingerprint of the
     * running environment.
     */
    private static boolean local(AdaptiveSurgicalOpportunityRegistry.Opportunity op) {
        return identity != null && op != null && clean(identity.packExactId()).equals(clean(op.sourcePackExactId()))
                && clean(identity.runtimeSide()).equals(clean(op.sourceSide()))
                && clean(TransformationEnvironmentFingerprint.fingerprint()).equals(clean(op.sourceTransform()));
    }

    /**
     * Stored fields are compared as they stand; synthesize stores cleaned values and rows come
     * from cleaned output.
     */
    private static boolean local(Candidate c) {
        return identity != null && c != null && clean(identity.packExactId()).equals(c.sourcePackExactId())
                && clean(identity.runtimeSide()).equals(c.sourceSide())
                && clean(TransformationEnvironmentFingerprint.fingerprint()).equals(c.sourceTransform());
    }

    /**
     * Silent without diagnostics or an opportunity; every event states that execution is not
     * allowed.
     */
    private static void emit(String status, AdaptiveSurgicalOpportunityRegistry.Opportunity op, Candidate c, String reason) {
        if (diagnostics == null || op == null) return;
        diagnostics.event("SURGICAL_PRIMITIVE_SYNTHESIS", "status=" + clean(status)
                + " opportunity=" + shortId(op.identity()) + " surface=" + clean(op.surface())
                + " candidate=" + shortId(c == null ? "" : c.identity())
                + " proposedFamily=" + (c == null ? "UNRESOLVED" : c.proposedFamily()) + " atoms=" + (c == null ? 0 : c.atoms().size())
                + " reason=" + clean(reason) + " executionAllowed=false authority=NONE");
    }

    /**
     * Any exception during loading, such as an unknown enum name or a bad timestamp, empties the
     * whole map, including rows already loaded.
     */
    private static void read() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line == null || line.isBlank() || line.startsWith("#")) continue;
                // The -1 limit keeps trailing empty columns, so an empty rationale does not drop
                // the row below 15 columns.
                String[] a = line.split("\t", -1); if (a.length < 15 || !SCHEMA.equals(a[0])) continue;
                // Atoms are comma-separated enum names; an empty column yields no atoms, which
                // safe then rejects.
                ArrayList<Atom> atoms = new ArrayList<>(); if (!a[5].isBlank()) for (String t : a[5].split(",")) atoms.add(Atom.valueOf(t));
                Candidate c = new Candidate(a[1], a[2], a[3], AdaptiveSurgicalOpportunityRegistry.Family.valueOf(a[4]), List.copyOf(atoms),
                        a[6], a[7], a[8], a[9], a[10], a[11], a[12], a[13], Long.parseLong(a[14]));
                if (safe(c)) CANDIDATES.put(c.identity(), c);
            }
        } catch (Throwable ignored) { CANDIDATES.clear(); }
    }

    private static boolean appendCandidate(Candidate c) {
        if (file == null || c == null) return false;
        try {
            Files.createDirectories(file.getParent());
            boolean empty = !Files.isRegularFile(file) || Files.size(file) == 0L;
            // A new or empty file gets the header first; otherwise the row starts with a newline,
            // leaving blank lines between rows that read skips.
            String prefix = empty ? "#" + SCHEMA + "\n" : "\n";
            String row = String.join("\t", SCHEMA, clean(c.identity()), clean(c.opportunityIdentity()),
                    clean(c.surface()), c.proposedFamily().name(), atomText(c.atoms()), clean(c.proofContract()),
                    clean(c.sourceStrategyIdentity()), clean(c.sourceToolIdentity()), clean(c.sourceMiniIdentity()),
                    clean(c.sourcePackExactId()), clean(c.sourceTransform()), clean(c.sourceSide()),
                    clean(c.rationale()), Long.toString(c.createdEpochMs()));
            Files.writeString(file, prefix + row + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Rewrites all stored candidates oldest first into a temp file and moves it over the target,
     * falling back to a non-atomic replace if the atomic move fails.
     */
    private static void write() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent()); StringBuilder b = new StringBuilder("#").append(SCHEMA).append('\n');
            ArrayList<Candidate> rows = new ArrayList<>(CANDIDATES.values()); rows.sort(Comparator.comparingLong(Candidate::createdEpochMs));
            for (Candidate c : rows) b.append(String.join("\t", SCHEMA, clean(c.identity()), clean(c.opportunityIdentity()),
                    clean(c.surface()), c.proposedFamily().name(), atomText(c.atoms()), clean(c.proofContract()),
                    clean(c.sourceStrategyIdentity()), clean(c.sourceToolIdentity()), clean(c.sourceMiniIdentity()),
                    clean(c.sourcePackExactId()), clean(c.sourceTransform()), clean(c.sourceSide()), clean(c.rationale()),
                    Long.toString(c.createdEpochMs()))).append('\n');
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp"); Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            try { Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE); }
            catch (Throwable ignored) { Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING); }
        } catch (Throwable ignored) {}
    }

    /**
     * Budget is twice the discovery surfaces, at least 64, or 64 if the lookup fails. false sorts
     * before true, so non-local entries go first, then oldest: with budget 64, 70 entries and 3
     * non-local, all 3 non-local and the 3 oldest local entries are dropped.
     */
    private static void trim() {
        int budget=64;
        try { budget=Math.max(64, AdaptiveWorkingSetBudget.current(identity).discoverySurfaces()*2); } catch (Throwable ignored) {}
        if (CANDIDATES.size()<=budget) return;
        ArrayList<Candidate> rows=new ArrayList<>(CANDIDATES.values());
        rows.sort(Comparator.comparing((Candidate c)->local(c)).thenComparingLong(Candidate::createdEpochMs));
        int remove=CANDIDATES.size()-budget;
        for (Candidate c:rows) { if (remove-- <=0) break; CANDIDATES.remove(c.identity()); }
    }
    /**
     * Substring matching, so "index" also matches "reindexing"; blank text never matches.
     */
    private static boolean containsAny(String text,String...tokens){ if(text==null||text.isBlank())return false; for(String token:tokens) if(text.contains(token)) return true; return false; }
    private static String atomText(List<Atom> atoms){ if(atoms==null || atoms.isEmpty()) return ""; StringBuilder out=new StringBuilder(); for(Atom atom:atoms){ if(out.length()>0) out.append(','); out.append(atom.name()); } return out.toString(); }
    /**
     * Keeps at most the first 18 characters for compact event and ledger text.
     */
    private static String shortId(String s){ String v=clean(s); return v.length()<=18?v:v.substring(0,18); }
    /**
     * Null becomes empty and tabs or line breaks become spaces, so every value fits in one TSV
     * column of one line.
     */
    private static String clean(String s){ return s==null?"":s.replace('\t',' ').replace('\n',' ').replace('\r',' ').trim(); }
}
