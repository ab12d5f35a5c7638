/*
 * Builds small read-only research tool definitions for an opportunity that matches the configured
 * pack, runtime side and current transform fingerprint. Keywords in the opportunity's surface and
 * source text pick questions, and each question maps to a fixed atom list. beginToolkitBuild
 * orders the questions, then advanceToolkitBuild synthesizes one per call until four tools exist
 * or the questions run out, so a caller can spread the work across deadlines; synthesizeToolkit
 * loops it with no deadline. Shared static state (definition map, TSV path, identity, counters) is
 * changed through synchronized entry points, and configure must run first or nothing counts as
 * local.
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

/**
 * Synthesizes small read-only research tools from safe observation atoms and closed questions.
 *
 * <p>Definitions are generated at runtime, bounded in number, and persisted for reuse. Tool existence
 * validates only an observation protocol for one exact pack/transform/side. Prior tools from other
 * environments on the same surface and side are reused only as design hints.</p>
 */
final class AdaptiveSafeToolSynthesis {
    /**
     * Written as the first column of every row and as the header comment; read skips any row whose
     * first column differs, so changing it makes existing files unreadable.
     */
    private static final String SCHEMA = "renrelio-safe-research-tool-v1";
    /**
     * Declaration order matters: toolkitForOpportunity sorts by this enum's ordinal.
     */
    enum Question { TIMING_PROFILE, REPEATABILITY, INPUT_IDENTITY, DIVISIBILITY, ORDER_DEPENDENCY, DURABILITY_BOUNDARY, STORAGE_PRESSURE, IMPLEMENTATION_STABILITY }
    /**
     * safe(List) accepts only lists that contain EXACT_ENVIRONMENT_GUARD, RUNTIME_SIDE_GUARD,
     * READ_ONLY_OBSERVATION and FAIL_CLOSED_NO_MUTATION.
     */
    enum Atom { EXACT_ENVIRONMENT_GUARD, RUNTIME_SIDE_GUARD, READ_ONLY_OBSERVATION, TIMING_SAMPLE, REPEATABILITY_COMPARE, IDENTITY_FINGERPRINT, COMPONENT_COUNT, CURSOR_PROGRESS_SAMPLE, ORDER_TRACE, DURABILITY_EVENT_SAMPLE, STORAGE_ACTIVITY_SAMPLE, IMPLEMENTATION_FINGERPRINT, CORRELATE_SAMPLES, FAIL_CLOSED_NO_MUTATION }
    /**
     * Components follow the TSV column order after the schema tag; createdEpochMs drives eviction
     * in trim, prior ranking and write order.
     */
    record Definition(String identity, String opportunityIdentity, String surface, Question question, List<Atom> atoms, String hypothesis, String resultContract, String sourceStrategyIdentity, String sourcePackExactId, String sourceTransform, String sourceSide, long createdEpochMs) {}
    /**
     * A null tool list also counts as empty.
     */
    record Toolkit(List<Definition> tools, String summary) { boolean empty() { return tools == null || tools.isEmpty(); } }
    /**
     * Holds a resumable build: index is the next question to try, tools collects results,
     * usedPriors counts tools seeded from another environment's prior, and announced keeps the
     * TOOLKIT_READY event to one per cursor. Inputs are copied, so later caller changes do not
     * alter the build.
     */
    static final class ToolkitBuildCursor { final List<Question> questions; final Map<Question, Definition> priors; final ArrayList<Definition> tools = new ArrayList<>(); int index; int usedPriors; boolean complete; boolean announced; ToolkitBuildCursor(List<Question> questions, Map<Question, Definition> priors, boolean complete) { this.questions = questions == null ? List.of() : List.copyOf(questions); this.priors = priors == null ? Map.of() : new LinkedHashMap<>(priors); this.complete = complete; } }
    /**
     * Counters reset in configure: reconstructed counts identities already in the map, priorScans
     * every row examined, priorMatches only rows that won a question slot.
     */
    private static final Map<String, Definition> DEFINITIONS = new LinkedHashMap<>(); private static Path file; private static AdaptiveLoadLearning.Identity identity; private static SessionDiagnostics diagnostics; private static int synthesized, reconstructed, transferPriors, priorScans, priorMatches, rejected;
    private AdaptiveSafeToolSynthesis() {}
    /**
     * Clears the map before reading, so a second call reloads from disk. A null dataDir leaves
     * file null: nothing is read, and appendDefinition fails, so synthesize rejects every new
     * definition.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) { identity = id; diagnostics = diag; rejected = priorMatches = priorScans = transferPriors = reconstructed = synthesized = 0; DEFINITIONS.clear(); file = dataDir == null ? null : dataDir.resolve("generated").resolve("tools").resolve("synthesized-research-tools-v1.tsv"); read(); trim(); }
    /**
     * The deadline Long.MAX_VALUE keeps the nanoTime check from stopping the loop; it ends when
     * advanceToolkitBuild returns a finished toolkit or the "not-local" one.
     */
    static synchronized Toolkit synthesizeToolkit(AdaptiveSurgicalOpportunityRegistry.Opportunity op, GeneratedLoadingArtifacts.Strategy strategy) { ToolkitBuildCursor cursor = beginToolkitBuild(op); if (cursor == null) return new Toolkit(List.of(), "not-local"); Toolkit ready; for (ready = null; ready == null; ready = advanceToolkitBuild(op, strategy, cursor, Long.MAX_VALUE)) { } return ready; }
    static synchronized ToolkitBuildCursor beginToolkitBuild(AdaptiveSurgicalOpportunityRegistry.Opportunity op) {
        // A non-local opportunity gets a cursor already complete, with no questions.
        if (op == null || !local(op)) return new ToolkitBuildCursor(List.of(), Map.of(), true);
        Map<Question, Definition> priors = priorDefinitions(op);
        // Prior questions come first, then keyword questions, with duplicates dropped. Example:
        // priors {STORAGE_PRESSURE} and keywords {TIMING_PROFILE, REPEATABILITY, DIVISIBILITY}
        // give STORAGE_PRESSURE, TIMING_PROFILE, REPEATABILITY, DIVISIBILITY.
        LinkedHashSet<Question> ordered = new LinkedHashSet<>(priors.keySet()); ordered.addAll(questions(op));
        // questions() always adds TIMING_PROFILE, so a local cursor starts incomplete.
        return new ToolkitBuildCursor(new ArrayList<>(ordered), priors, ordered.isEmpty());
    }
    static synchronized Toolkit advanceToolkitBuild(AdaptiveSurgicalOpportunityRegistry.Opportunity op, GeneratedLoadingArtifacts.Strategy strategy, ToolkitBuildCursor cursor, long deadlineNanos) {
        // Locality is checked again on each call because configure may change the identity between
        // calls.
        if (cursor == null || op == null || strategy == null || !local(op)) return new Toolkit(List.of(), "not-local");
        // The deadline is checked only before starting a step, so one synthesis can overrun it; a
        // finished cursor skips the check and still returns its toolkit.
        if (!cursor.complete && System.nanoTime() >= deadlineNanos) return null;
        // Four is the per-toolkit tool cap.
        if (cursor.complete || cursor.tools.size() >= 4 || cursor.index >= cursor.questions.size()) cursor.complete = true;
        else {
            // The index advances before synthesis, so a question that yields no tool is still used
            // up and is not retried.
            Question q = cursor.questions.get(cursor.index++); Definition prior = cursor.priors.get(q);
            // A null result (rejected or not persisted) adds nothing to the toolkit.
            Definition d = synthesize(op, strategy, q, prior); if (d != null) { if (prior != null && !sameEnvironment(prior, op)) cursor.usedPriors++; cursor.tools.add(d); }
            // Checking again here lets the call that handles the last question return the toolkit,
            // without one more call.
            if (cursor.tools.size() >= 4 || cursor.index >= cursor.questions.size()) cursor.complete = true;
        }
        // Null means "call again with the same cursor"; each call after completion rebuilds the
        // same toolkit from cursor.tools.
        if (!cursor.complete) return null; Toolkit toolkit = toolkit(cursor.tools);
        // Fires once per cursor and only for a non-empty toolkit; an empty result is returned
        // without an event.
        if (!cursor.announced && diagnostics != null && !toolkit.empty()) { cursor.announced = true; diagnostics.event("SURGICAL_TOOL_SYNTHESIS", "status=TOOLKIT_READY opportunity=" + shortId(op.identity()) + " surface=" + clean(op.surface()) + " tools=" + toolkit.tools().size() + " priorTools=" + cursor.usedPriors + " toolkit=" + toolkit.summary() + " resumable=true executionAllowed=read-only-research authority=NONE"); }
        return toolkit;
    }
    /**
     * The summary joins entries as shortId:QUESTION in build order, for example "flrt:" plus 11
     * hash characters, a colon and TIMING_PROFILE.
     */
    private static Toolkit toolkit(List<Definition> definitions) { ArrayList<Definition> out = new ArrayList<>(); if (definitions != null) out.addAll(definitions); StringBuilder summary = new StringBuilder(); for (Definition d : out) { if (!summary.isEmpty()) summary.append(','); summary.append(shortId(d.identity())).append(':').append(d.question()); } return new Toolkit(List.copyOf(out), summary.toString()); }
    /**
     * Two parallel lists in tool order; with two tools:
     * ";researchTools=a,b;questions=TIMING_PROFILE,REPEATABILITY". Null or empty gives "".
     */
    static String parameterSuffix(Toolkit toolkit) { if (toolkit == null || toolkit.empty()) return ""; StringBuilder ids = new StringBuilder(), qs = new StringBuilder(); for (Definition d : toolkit.tools()) { if (!ids.isEmpty()) { ids.append(','); qs.append(','); } ids.append(shortId(d.identity())); qs.append(d.question().name()); } return ";researchTools=" + ids + ";questions=" + qs; }
    /**
     * When resolved, the text is fixed and ignores the toolkit; when unresolved, a null toolkit or
     * tool list counts as zero tools.
     */
    static String miniReason(Toolkit toolkit, boolean unresolved) { if (!unresolved) return "surface-specialist-observe-propose-only;governance-retains-authority"; int n = toolkit == null || toolkit.tools() == null ? 0 : toolkit.tools().size(); return "surface-specialist-autonomous-tool-research;generated-tools=" + n + ";safe-primitive-synthesis-only;governance-retains-authority"; }
    static AdaptiveSurgicalOpportunityRegistry.Family hypothesisFamily(Toolkit toolkit) { return AdaptiveResearchToolRuntime.hypothesisFamily(toolkit); }
    /**
     * Scans every stored definition, keeps those for this opportunity that match the local
     * environment, and sorts them by question ordinal then identity, so the summary does not
     * depend on map insertion order.
     */
    static synchronized Toolkit toolkitForOpportunity(String opportunityIdentity) { String op = clean(opportunityIdentity); ArrayList<Definition> out = new ArrayList<>(); for (Definition d : DEFINITIONS.values()) if (op.equals(clean(d.opportunityIdentity())) && local(d)) out.add(d); out.sort(Comparator.comparing(Definition::question).thenComparing(Definition::identity)); StringBuilder s = new StringBuilder(); for (Definition d : out) { if (!s.isEmpty()) s.append(','); s.append(shortId(d.identity())).append(':').append(d.question()); } return new Toolkit(List.copyOf(out), s.toString()); }
    /**
     * local counts only definitions that match the current pack, side and transform.
     */
    static synchronized String snapshot() { int local=0; for(Definition d:DEFINITIONS.values()) if(local(d)) local++; return "definitions="+DEFINITIONS.size()+" local="+local+" synthesized="+synthesized+" reconstructed="+reconstructed+" transferPriors="+transferPriors+" priorScans="+priorScans+" priorMatches="+priorMatches+" rejected="+rejected; }
    private static Definition synthesize(AdaptiveSurgicalOpportunityRegistry.Opportunity op, GeneratedLoadingArtifacts.Strategy strategy, Question q) { return synthesize(op, strategy, q, null); }
    /**
     * Takes the hypothesis from a safe prior, else builds it. The identity hashes opportunity,
     * question, atoms, pack, transform and side but not strategy or hypothesis, so a repeat
     * returns the stored definition with no log or file write. A new one must pass safe (a blank
     * pack, transform or side rejects it), then is stored, logged to provenance and diagnostics,
     * trimmed, and appended. If the append fails it is removed again so memory and file agree.
     * priorScope is exact-pack when only transform differs from the prior.
     */
    private static Definition synthesize(AdaptiveSurgicalOpportunityRegistry.Opportunity op, GeneratedLoadingArtifacts.Strategy strategy, Question q, Definition prior) { List<Atom> atoms=atoms(q); if(!safe(atoms)){rejected++;return null;} String hypothesis=prior!=null&&safe(prior)?clean(prior.hypothesis()):hypothesis(op,q); String id="flrt:"+GeneratedLoadingArtifacts.sha256(String.join("|",op.identity(),q.name(),atomText(atoms),clean(op.sourcePackExactId()),clean(op.sourceTransform()),clean(op.sourceSide()))); Definition existing=DEFINITIONS.get(id); if(existing!=null){reconstructed++;return existing;} Definition d=new Definition(id,clean(op.identity()),clean(op.surface()),q,atoms,hypothesis,"read-only-observation;hypothesis-not-proof;exact-pack+transform+side;no-authority",clean(strategy.identity()),clean(op.sourcePackExactId()),clean(op.sourceTransform()),clean(op.sourceSide()),System.currentTimeMillis()); if(!safe(d)){rejected++;return null;} DEFINITIONS.put(id,d);synthesized++;boolean transferred=prior!=null&&safe(prior)&&!sameEnvironment(prior,op);if(transferred)transferPriors++;LoadingProvenanceLedger.record(d.identity(),"safe-research-tool",strategy.identity(),op.identity(),strategy.authoritySide(),"question="+q+":atoms="+atomText(atoms)+":authority=none"+(transferred?":priorTool="+clean(prior.identity())+":priorTransform="+clean(prior.sourceTransform())+":priorPack="+clean(prior.sourcePackExactId())+":priorScope="+(clean(op.sourcePackExactId()).equals(clean(prior.sourcePackExactId()))?"exact-pack":"cross-pack-derived"):""));if(diagnostics!=null)diagnostics.event("SURGICAL_TOOL_SYNTHESIS","status="+(transferred?"PRIOR_REHYDRATED":"CANDIDATE")+" opportunity="+shortId(op.identity())+" tool="+shortId(d.identity())+" question="+q+" atoms="+atoms.size()+" designHint="+clean(hypothesis)+(transferred?" priorTool="+shortId(prior.identity())+" priorTransform="+shortId(prior.sourceTransform())+" priorPack="+shortId(prior.sourcePackExactId())+" priorScope="+(clean(op.sourcePackExactId()).equals(clean(prior.sourcePackExactId()))?"EXACT_PACK":"CROSS_PACK_DERIVED"):"")+" evidenceTransferred=false authorityTransferred=false executionAllowed=read-only-research authority=NONE"); trim(); if(!appendDefinition(d)){DEFINITIONS.remove(d.identity());rejected++;if(diagnostics!=null)diagnostics.event("SURGICAL_TOOL_SYNTHESIS","status=PERSIST_FAILED opportunity="+shortId(op.identity())+" tool="+shortId(d.identity())+" executionAllowed=false authority=NONE");return null;} return d; }
    /**
     * Ranks same-pack rows first, then newest first. Each question takes the first safe row from
     * another environment with the same canonical surface and side; putIfAbsent keeps that winner.
     * An unconfigured identity yields no priors.
     */
    private static Map<Question, Definition> priorDefinitions(AdaptiveSurgicalOpportunityRegistry.Opportunity op){LinkedHashMap<Question,Definition>out=new LinkedHashMap<>();if(identity==null||op==null)return out;String surface=canonicalSurface(op.surface()),pack=clean(op.sourcePackExactId()),side=clean(op.sourceSide()).toUpperCase(Locale.ROOT);ArrayList<Definition>rows=new ArrayList<>(DEFINITIONS.values());rows.sort((a,b)->{boolean as=pack.equals(clean(a.sourcePackExactId())),bs=pack.equals(clean(b.sourcePackExactId()));if(as!=bs)return as?-1:1;return Long.compare(b.createdEpochMs(),a.createdEpochMs());});for(Definition d:rows){priorScans++;if(safe(d)&&!sameEnvironment(d,op)&&surface.equals(canonicalSurface(d.surface()))&&side.equals(clean(d.sourceSide()).toUpperCase(Locale.ROOT))&&out.putIfAbsent(d.question(),d)==null)priorMatches++;}return out;}
    /**
     * Plain substring tests on lower-cased surface plus source, so "list" also matches "playlist".
     * A "metadata/json" surface gives TIMING_PROFILE, INPUT_IDENTITY, REPEATABILITY. Fewer than
     * three questions adds REPEATABILITY and DIVISIBILITY, so TIMING_PROFILE alone becomes three.
     */
    private static LinkedHashSet<Question> questions(AdaptiveSurgicalOpportunityRegistry.Opportunity op){String t=text(op);LinkedHashSet<Question>q=new LinkedHashSet<>();q.add(Question.TIMING_PROFILE);if(containsAny(t,"cache","snapshot","scan","traversal","walk","list","array","bitset","cursor","slice","rebuild")){q.add(Question.DIVISIBILITY);q.add(Question.REPEATABILITY);}if(containsAny(t,"parse","metadata","toml","json","codec","decode","deserialize","identity")){q.add(Question.INPUT_IDENTITY);q.add(Question.REPEATABILITY);}if(containsAny(t,"parallel","worker","executor","order","independent"))q.add(Question.ORDER_DEPENDENCY);if(containsAny(t,"checkpoint","ledger","journal","commit","durable"))q.add(Question.DURABILITY_BOUNDARY);if(containsAny(t,"file","storage","archive","jar","io","persist","write"))q.add(Question.STORAGE_PRESSURE);if(t.contains("self-repair/owned-work/"))q.add(Question.IMPLEMENTATION_STABILITY);if(q.size()<3){q.add(Question.REPEATABILITY);q.add(Question.DIVISIBILITY);}return q;}
    /**
     * Three guards, one or two question atoms, then FAIL_CLOSED_NO_MUTATION: always 5 or 6 atoms,
     * within the 5 to 8 that safe allows. Arrow cases do not fall through.
     */
    private static List<Atom> atoms(Question q){LinkedHashSet<Atom>a=new LinkedHashSet<>();a.add(Atom.EXACT_ENVIRONMENT_GUARD);a.add(Atom.RUNTIME_SIDE_GUARD);a.add(Atom.READ_ONLY_OBSERVATION);switch(q){case TIMING_PROFILE->a.add(Atom.TIMING_SAMPLE);case REPEATABILITY->{a.add(Atom.REPEATABILITY_COMPARE);a.add(Atom.CORRELATE_SAMPLES);}case INPUT_IDENTITY->a.add(Atom.IDENTITY_FINGERPRINT);case DIVISIBILITY->{a.add(Atom.COMPONENT_COUNT);a.add(Atom.CURSOR_PROGRESS_SAMPLE);}case ORDER_DEPENDENCY->a.add(Atom.ORDER_TRACE);case DURABILITY_BOUNDARY->a.add(Atom.DURABILITY_EVENT_SAMPLE);case STORAGE_PRESSURE->a.add(Atom.STORAGE_ACTIVITY_SAMPLE);case IMPLEMENTATION_STABILITY->a.add(Atom.IMPLEMENTATION_FINGERPRINT);}a.add(Atom.FAIL_CLOSED_NO_MUTATION);return List.copyOf(a);}
    /**
     * TIMING_PROFILE clamps negatives and prints four decimals: 12.5 gives "observed-ms=12.5000",
     * -1 gives "observed-ms=0.0000". The keyword lists here differ from those in questions();
     * REPEATABILITY, for example, also accepts "derived".
     */
    private static String hypothesis(AdaptiveSurgicalOpportunityRegistry.Opportunity op,Question q){String t=text(op);return switch(q){case TIMING_PROFILE->"observed-ms="+String.format(Locale.ROOT,"%.4f",Math.max(0.0,op.observedMs()));case REPEATABILITY->containsAny(t,"parse","metadata","cache","snapshot","derived")?"candidate-deterministic;requires-repeated-observation":"unknown-repeatability";case INPUT_IDENTITY->containsAny(t,"parse","metadata","jar","file","cache")?"candidate-deterministic;identity-observation-required":"unknown-input-identity";case DIVISIBILITY->containsAny(t,"slice","cursor","scan","traversal","walk","list","array","bitset","rebuild")?"candidate-divisible;component-observation-required":"unknown-divisibility";case ORDER_DEPENDENCY->containsAny(t,"parallel","independent")?"candidate-independent;order-proof-required":"unknown-order-dependency";case DURABILITY_BOUNDARY->containsAny(t,"checkpoint","ledger","journal","commit","durable")?"candidate-durability;must-preserve-checkpoint":"unknown-durability";case STORAGE_PRESSURE->containsAny(t,"file","storage","archive","jar","io","persist","write")?"candidate-storage;batch-equivalence-proof-required":"unknown-storage-pressure";case IMPLEMENTATION_STABILITY->"implementation-fingerprint-observation-required";};}
    /**
     * hypothesis and resultContract are not checked; every identity and environment field must be
     * non-blank and the atoms must pass safe(List).
     */
    private static boolean safe(Definition d){return d!=null&&!d.identity().isBlank()&&!d.opportunityIdentity().isBlank()&&!d.surface().isBlank()&&!d.sourceStrategyIdentity().isBlank()&&!d.sourcePackExactId().isBlank()&&!d.sourceTransform().isBlank()&&!d.sourceSide().isBlank()&&safe(d.atoms());}
    /**
     * Size is checked on the list, so duplicate atoms still count toward the 5 to 8 bound.
     */
    private static boolean safe(List<Atom>atoms){if(atoms==null||atoms.size()<5||atoms.size()>8)return false;Set<Atom>a=Set.copyOf(atoms);return a.contains(Atom.EXACT_ENVIRONMENT_GUARD)&&a.contains(Atom.RUNTIME_SIDE_GUARD)&&a.contains(Atom.READ_ONLY_OBSERVATION)&&a.contains(Atom.FAIL_CLOSED_NO_MUTATION);}
    /**
     * Side compares case-insensitively, pack and transform exactly. canonicalSurface lower-cases,
     * turns backslashes into slashes, collapses repeats and strips edge slashes: "/Foo//Bar/"
     * becomes "foo/bar".
     */
    private static boolean sameEnvironment(Definition d,AdaptiveSurgicalOpportunityRegistry.Opportunity op){return d!=null&&op!=null&&clean(d.sourcePackExactId()).equals(clean(op.sourcePackExactId()))&&clean(d.sourceTransform()).equals(clean(op.sourceTransform()))&&clean(d.sourceSide()).equalsIgnoreCase(clean(op.sourceSide()));}private static String canonicalSurface(String value){String s=clean(value).toLowerCase(Locale.ROOT).replace('\\','/');while(s.contains("//"))s=s.replace("//","/");while(s.startsWith("/"))s=s.substring(1);while(s.endsWith("/")&&!s.isEmpty())s=s.substring(0,s.length()-1);return s;}
    /**
     * Unlike sameEnvironment, side is case-sensitive here, and transform must equal the
     * fingerprint of the running process.
     */
    private static boolean local(AdaptiveSurgicalOpportunityRegistry.Opportunity op){return identity!=null&&op!=null&&clean(identity.packExactId()).equals(clean(op.sourcePackExactId()))&&clean(identity.runtimeSide()).equals(clean(op.sourceSide()))&&clean(TransformationEnvironmentFingerprint.fingerprint()).equals(clean(op.sourceTransform()));}
    /**
     * The stored fields are compared as they are, without cleaning, against the cleaned configured
     * values.
     */
    private static boolean local(Definition d){return identity!=null&&d!=null&&clean(identity.packExactId()).equals(d.sourcePackExactId())&&clean(identity.runtimeSide()).equals(d.sourceSide())&&clean(TransformationEnvironmentFingerprint.fingerprint()).equals(d.sourceTransform());}
    /**
     * atomText joins enum names with commas, the same form read splits back into atoms.
     */
    private static String text(AdaptiveSurgicalOpportunityRegistry.Opportunity op){return(clean(op.surface())+" "+clean(op.source())).toLowerCase(Locale.ROOT);}private static boolean containsAny(String text,String...tokens){for(String t:tokens)if(text.contains(t))return true;return false;}private static String atomText(List<Atom>atoms){StringBuilder b=new StringBuilder();for(Atom a:atoms){if(!b.isEmpty())b.append(',');b.append(a.name());}return b.toString();}
    /**
     * A row with an unknown Question or Atom name or a bad timestamp is skipped; any other
     * exception clears every definition loaded so far. Rows need the schema tag and at
     * least 13 columns. The -1 limit keeps trailing empty fields. A later row with the same
     * identity replaces an earlier one, and rows that fail safe are dropped.
     */
    private static void read(){if(file==null||!Files.isRegularFile(file))return;try{for(String line:Files.readAllLines(file,StandardCharsets.UTF_8)){if(line==null||line.isBlank()||line.startsWith("#"))continue;String[]a=line.split("\t",-1);if(a.length<13||!SCHEMA.equals(a[0]))continue;try{ArrayList<Atom>atoms=new ArrayList<>();if(!a[5].isBlank())for(String token:a[5].split(","))atoms.add(Atom.valueOf(token));Definition d=new Definition(a[1],a[2],a[3],Question.valueOf(a[4]),List.copyOf(atoms),a[6],a[7],a[8],a[9],a[10],a[11],Long.parseLong(a[12]));if(safe(d))DEFINITIONS.put(d.identity(),d);}catch(IllegalArgumentException badRow){}}}catch(Throwable e){DEFINITIONS.clear();}}
    /**
     * Writes the header when the file is missing or empty, else a leading newline so a new row
     * never joins an unterminated last line. clean removes tabs and newlines, so no field can add
     * columns or rows. Any failure returns false, which synthesize treats as rejection.
     */
    private static boolean appendDefinition(Definition d){if(file==null||d==null)return false;try{Files.createDirectories(file.getParent());boolean empty=!Files.isRegularFile(file)||Files.size(file)==0;String prefix=empty?"#"+SCHEMA+"\n":"\n";String row=String.join("\t",SCHEMA,clean(d.identity()),clean(d.opportunityIdentity()),clean(d.surface()),d.question().name(),atomText(d.atoms()),clean(d.hypothesis()),clean(d.resultContract()),clean(d.sourceStrategyIdentity()),clean(d.sourcePackExactId()),clean(d.sourceTransform()),clean(d.sourceSide()),Long.toString(d.createdEpochMs()));Files.writeString(file,prefix+row+"\n",StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.WRITE,StandardOpenOption.APPEND);return true;}catch(Throwable ignored){return false;}}
    /**
     * write rebuilds the whole file oldest-first into a sibling ".tmp" and moves it over the file,
     * atomically if possible, else with a plain replace; errors are swallowed. trim keeps at least
     * 96 entries, or twice the working-set tool budget if larger, and evicts oldest first: 100
     * entries with budget 96 drops the four oldest, in memory only.
     */
    private static void write(){if(file==null)return;try{Files.createDirectories(file.getParent());StringBuilder b=new StringBuilder("#").append(SCHEMA).append('\n');ArrayList<Definition>rows=new ArrayList<>(DEFINITIONS.values());rows.sort(Comparator.comparingLong(Definition::createdEpochMs));for(Definition d:rows)b.append(String.join("\t",SCHEMA,clean(d.identity()),clean(d.opportunityIdentity()),clean(d.surface()),d.question().name(),atomText(d.atoms()),clean(d.hypothesis()),clean(d.resultContract()),clean(d.sourceStrategyIdentity()),clean(d.sourcePackExactId()),clean(d.sourceTransform()),clean(d.sourceSide()),Long.toString(d.createdEpochMs()))).append('\n');Path tmp=file.resolveSibling(file.getFileName()+".tmp");Files.writeString(tmp,b.toString(),StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING,StandardOpenOption.WRITE);try{Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(Throwable t){Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING);}}catch(Throwable ignored){}}private static void trim(){int budget=96;try{budget=Math.max(96,AdaptiveWorkingSetBudget.current(identity).tools()*2);}catch(Throwable ignored){}if(DEFINITIONS.size()<=budget)return;ArrayList<Definition>rows=new ArrayList<>(DEFINITIONS.values());rows.sort(Comparator.comparingLong(Definition::createdEpochMs));int remove=DEFINITIONS.size()-budget;for(Definition d:rows){if(remove-->0)DEFINITIONS.remove(d.identity());else break;}}
    /**
     * Null becomes ""; tabs, CR and LF become spaces before trimming. shortId keeps at most the
     * first 16 cleaned characters.
     */
    private static String clean(String s){return s==null?"":s.replace('\t',' ').replace('\n',' ').replace('\r',' ').trim();}private static String shortId(String s){String c=clean(s);return c.length()<=16?c:c.substring(0,16);}
}
