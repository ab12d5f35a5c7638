/*
 * Keeps a static registry of capability definitions keyed by identity, loads it from a
 * tab-separated file in configure, and saves it again after changes. ensureActive and the proposal
 * methods filter a plan's steps through the firewall, hash them into a semantic identity and an
 * installation-bound identity, and reuse a matching local definition before registering a new one.
 * The scale methods move a fallback toward a step's scale, but only for the active definition and
 * the strategy cached with it. compact keeps one definition per side and semantic hash, then
 * retires the oldest entries beyond a working-set budget. Every non-private method is
 * synchronized, and until configure sets the identity, local() is false for every definition.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles selected generated plans into immutable capability definitions.  Definitions are bound to
 * the local installation and exact pack, every step must pass the safety firewall, and only the active
 * definition of a valid strategy can influence scales.
 */
final class AdaptivePhysicalCapabilitySynthesis {
    /**
     * Tag written as the header and as the first column of every row; read skips any row whose
     * first column differs.
     */
    private static final String SCHEMA = "renrelio-physical-capability-v1";
    enum ProbeKind { READ_ONLY_PREFETCH_EQUIVALENCE, OWNED_BUDGET_EQUIVALENCE, COMPOSITE_OWNED_COST_EQUIVALENCE, SURGICAL_SEMANTIC_EQUIVALENCE, SURGICAL_DERIVED_REUSE_PROPOSAL }
    /**
     * identity hashes strategy, plan, semantic hash, installation and exact pack, so the same plan
     * gives a different identity on another installation; transferPriorIdentity is empty unless a
     * foreign equivalent was found.
     */
    record Definition(String identity, String semanticIdentity, GeneratedLoadingArtifacts.Scope scope,
                      AdaptiveAuthoritySide.Side authoritySide, String sourceStrategyIdentity,
                      String sourcePlanIdentity, ProbeKind probeKind, List<GeneratedLoadingArtifacts.PlanStep> steps,
                      String sourceInstallationId, String sourcePackExactId, String sourcePackFamilyId,
                      String transferPriorIdentity, long createdEpochMs) {}

    /**
     * Insertion-ordered, so newest-wins searches keep the first entry on equal timestamps and the
     * budget sort retires ties in insertion order.
     */
    private static final Map<String, Definition> DEFINITIONS = new LinkedHashMap<>();
    /**
     * active and activeStrategy are set together; executable() needs both to name the same
     * strategy before any scale is changed.
     */
    private static Path file, coldFile; private static AdaptiveLoadLearning.Identity identity; private static SessionDiagnostics diagnostics; private static Definition active; private static GeneratedLoadingArtifacts.Strategy activeStrategy;
    /**
     * Counters are reported only by snapshot and reset by configure.
     */
    private static int materialized, reconstructed, blocked, retired, transferPriors;
    private AdaptivePhysicalCapabilitySynthesis() {}

    /**
     * Clears all state before reading, so a second call replaces the registry rather than merging
     * into it; with a null dataDir nothing is read or persisted.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) { identity=id; diagnostics=diag; active=null; activeStrategy=null; materialized=reconstructed=blocked=retired=transferPriors=0; DEFINITIONS.clear(); if(dataDir==null){file=null;coldFile=null;return;} file=dataDir.resolve("generated").resolve("capabilities").resolve("synthesized-loading-capabilities-v1.tsv"); coldFile=dataDir.resolve("adaptive-intelligence-v1").resolve("cold").resolve("retired-capabilities-v1.tsv"); read(); }

    /**
     * Tries cheapest first: the current active definition, then the newest stored local one for
     * this strategy and plan, then a freshly synthesized one; an ineligible pair or failed
     * synthesis leaves nothing active.
     */
    static synchronized Definition ensureActive(GeneratedLoadingArtifacts.Strategy strategy, GeneratedLoadingArtifacts.Plan plan, String reason) {
        if(!eligible(strategy,plan)){active=null;return null;}
        // Refreshes the cached strategy so executable() checks the lifecycle of the latest
        // strategy object.
        if(active!=null&&active.sourceStrategyIdentity().equals(strategy.identity())&&active.sourcePlanIdentity().equals(plan.identity())&&local(active)&&safe(active)){activeStrategy=strategy;return active;}
        Definition existing=newestLocal(strategy.identity(),plan.identity()); if(existing!=null){active=existing;activeStrategy=strategy;reconstructed++;return active;}
        Definition created=synthesize(strategy,plan,reason); if(created==null){active=null;return null;}
        // A local definition from the same strategy with the same semantic hash wins; the new one
        // is dropped without storing, counting or writing.
        Definition semantic=semanticLocalWinner(created.semanticIdentity(),strategy.identity()); if(semantic!=null){active=semantic;activeStrategy=strategy;return active;}
        DEFINITIONS.put(created.identity(),created); active=created; activeStrategy=strategy; materialized++; if(!created.transferPriorIdentity().isBlank())transferPriors++;
        LoadingProvenanceLedger.record(created.identity(),"physical-capability",strategy.identity(),created.transferPriorIdentity(),created.authoritySide(),"safe-primitive-composition");
        LoadingLifecycleJournal.event("CAPABILITY_MATERIALIZED",created.identity(),strategy.identity(),"BOUND",created.authoritySide(),"probe="+created.probeKind()+":plan="+plan.identity());
        // write() is followed by compact(), which writes again after any retirements.
        write(); compact(); return active;
    }

    /** Materializes a proposal-only definition, journaling it and persisting and compacting immediately. */
    static synchronized Definition materializeProposal(GeneratedLoadingArtifacts.Strategy strategy,
                                                       GeneratedLoadingArtifacts.Plan plan, String reason) {
        return materializeProposalInternal(strategy, plan, reason, true);
    }

    /** Materializes a proposal-only definition by appending it; journaling is deferred and no compaction runs. */
    static synchronized Definition materializeSurgicalProposal(GeneratedLoadingArtifacts.Strategy strategy,
                                                               GeneratedLoadingArtifacts.Plan plan, String reason) {
        return materializeProposalInternal(strategy, plan, reason, false);
    }

    /**
     * Unlike ensureActive this never changes the active definition. With compactAfter false only
     * one row is appended, and if that append fails the map entry and counters are rolled back so
     * memory matches the file.
     */
    private static Definition materializeProposalInternal(GeneratedLoadingArtifacts.Strategy strategy,
                                                          GeneratedLoadingArtifacts.Plan plan,
                                                          String reason, boolean compactAfter) {
        if(!eligible(strategy,plan))return null;
        Definition existing=newestLocal(strategy.identity(),plan.identity());
        if(existing!=null)return existing;
        Definition created=synthesize(strategy,plan,reason); if(created==null)return null;
        Definition semantic=semanticLocalWinner(created.semanticIdentity(),strategy.identity());
        if(semantic!=null)return semantic;
        DEFINITIONS.put(created.identity(),created); materialized++;
        if(!created.transferPriorIdentity().isBlank())transferPriors++;
        // With compactAfter true nothing is appended here; write() below rewrites the whole file
        // instead.
        if(!compactAfter&&!appendDerivedDefinition(created)){
            DEFINITIONS.remove(created.identity());
            materialized=Math.max(0,materialized-1);
            if(!created.transferPriorIdentity().isBlank())transferPriors=Math.max(0,transferPriors-1);
            return null;
        }
        LoadingProvenanceLedger.record(created.identity(),"physical-capability-proposal",
                strategy.identity(),created.transferPriorIdentity(),created.authoritySide(),
                "surgical-proposal-only:"+clean(reason));
        if(compactAfter){
            LoadingLifecycleJournal.event("CAPABILITY_PROPOSAL_MATERIALIZED",created.identity(),
                    strategy.identity(),"PROPOSAL_ONLY",created.authoritySide(),
                    "probe="+created.probeKind()+":plan="+plan.identity());
        }else if(diagnostics!=null){
            diagnostics.event("SURGICAL_DERIVED_LIFECYCLE","artifact=capability id="+
                    shortId(created.identity())+" state=PROPOSAL_ONLY journal=deferred-to-governance"+
                    " executionAllowed=false authority=NONE");
        }
        if(compactAfter){write();compact();}
        return created;
    }

    /**
     * Uses the first step with this capability (steps are sorted by scope, capability, parameter).
     * Example: fallback 1.0, scale 1.2, weight 0.5 gives 1.0+0.2*0.5=1.1; scale 1.3 with weight 2
     * gives 1.6, clamped to 1.35.
     */
    static synchronized double scaleForCapability(String strategyIdentity, LoadingSafetyFirewall.Capability capability, double fallback) {
        Definition d=executable(strategyIdentity); if(d==null||capability==null)return fallback;
        for(GeneratedLoadingArtifacts.PlanStep s:d.steps())if(s.capability()==capability)return clamp(fallback+(s.scale()-fallback)*s.weight(),.50,1.35);
        return fallback;
    }

    /**
     * Same blend as scaleForCapability, but steps whose capability global() marks (IO,
     * derived-cache and parallelism budgets) are skipped, so only scope-specific steps set a
     * scope's scale.
     */
    static synchronized double scaleForScope(String strategyIdentity, GeneratedLoadingArtifacts.Scope scope, double fallback) {
        Definition d=executable(strategyIdentity); if(d==null||scope==null)return fallback;
        for(GeneratedLoadingArtifacts.PlanStep s:d.steps())if(s.scope()==scope&&!global(s.capability()))return clamp(fallback+(s.scale()-fallback)*s.weight(),.50,1.35);
        return fallback;
    }

    /**
     * Only clears the active pointer when it came from this strategy; the definition stays in the
     * registry and the file is not rewritten.
     */
    static synchronized void invalidateStrategy(String strategyIdentity, String reason) {
        if(active!=null&&active.sourceStrategyIdentity().equals(strategyIdentity)){LoadingLifecycleJournal.event("CAPABILITY_DEACTIVATED",active.identity(),strategyIdentity,"INACTIVE",active.authoritySide(),clean(reason));active=null;activeStrategy=null;}
    }

    static synchronized void compact() {
        // The budget is never below 8, whatever the working-set budget reports.
        int budget=Math.max(8,AdaptiveWorkingSetBudget.current(identity).plans()); Map<String,Definition> keep=new LinkedHashMap<>();
        // Picks one winner per side and semantic hash among local definitions: the active one if
        // present, otherwise the newest.
        for(Definition d:DEFINITIONS.values()){if(!local(d))continue;String key=d.authoritySide().name()+"|"+d.semanticIdentity();Definition old=keep.get(key);if(old==null||better(d,old))keep.put(key,d);}
        // Iterates over a copy because retire removes entries; the active definition and foreign
        // definitions are never retired in this pass.
        for(Definition d:new ArrayList<>(DEFINITIONS.values()))if(local(d)&&(active==null||!active.identity().equals(d.identity()))){Definition k=keep.get(d.authoritySide().name()+"|"+d.semanticIdentity());if(k!=null&&!k.identity().equals(d.identity()))retire(d,k.identity(),"semantic-equivalent");}
        // Counts all definitions, foreign included, and retires exactly the excess, oldest first,
        // skipping the active one. Example: 11 entries and budget 8 give need 3, so the three
        // oldest non-active entries go.
        if(DEFINITIONS.size()>budget){ArrayList<Definition> r=new ArrayList<>();for(Definition d:DEFINITIONS.values())if(active==null||!active.identity().equals(d.identity()))r.add(d);r.sort(Comparator.comparingLong(Definition::createdEpochMs));int need=DEFINITIONS.size()-budget;for(Definition d:r){if(need--<=0)break;retire(d,"","working-set-budget");}}
        write();
    }
    static synchronized String activeIdentity(){return active==null?"":active.identity();}
    static synchronized Definition activeDefinition(){return active;}
    /**
     * Identities are shortened to 18 characters.
     */
    static synchronized String snapshot(){return "definitions="+DEFINITIONS.size()+" active="+shortId(active==null?"":active.identity())+" materialized="+materialized+" reconstructed="+reconstructed+" blocked="+blocked+" retired="+retired+" transferPriors="+transferPriors;}

    /**
     * Returns null, counting a block where relevant, if no step survives filtering or the finished
     * definition fails safe().
     */
    private static Definition synthesize(GeneratedLoadingArtifacts.Strategy strategy, GeneratedLoadingArtifacts.Plan plan, String reason) {
        ArrayList<GeneratedLoadingArtifacts.PlanStep> steps=new ArrayList<>();
        // Steps for the other authority side are dropped silently; only firewall rejections are
        // counted as blocked.
        for(GeneratedLoadingArtifacts.PlanStep s:plan.steps()){if(s.authoritySide()!=strategy.authoritySide())continue;if(!LoadingSafetyFirewall.validate(s).allowed()){blocked++;continue;}steps.add(s);}
        // Sorting makes the semantic hash independent of the plan's step order.
        if(steps.isEmpty())return null; steps.sort(Comparator.comparing((GeneratedLoadingArtifacts.PlanStep s)->s.scope().ordinal()).thenComparing(s->s.capability().ordinal()).thenComparing(GeneratedLoadingArtifacts.PlanStep::parameter));
        // The semantic hash covers focus, side, probe kind and each step's semantic() but not
        // strategy or plan identity, so different plans with equal steps share it.
        ProbeKind probe=probeKind(steps); StringBuilder semantic=new StringBuilder(strategy.focus().name()).append('|').append(strategy.authoritySide()).append('|').append(probe.name()); for(GeneratedLoadingArtifacts.PlanStep s:steps)semantic.append("||").append(s.semantic()); String semanticIdentity="flcs:"+GeneratedLoadingArtifacts.sha256(semantic.toString());
        // Without a configured identity the installation and pack fields are empty, so the
        // definition cannot be local.
        String foreign=equivalentForeign(semanticIdentity); String installation=identity==null?"":clean(identity.installationId()); String exact=identity==null?"":clean(identity.packExactId()); String family=identity==null?"":clean(identity.packFamilyId());
        String id="flc:"+GeneratedLoadingArtifacts.sha256(String.join("|",strategy.identity(),plan.identity(),semanticIdentity,installation,exact)); Definition d=new Definition(id,semanticIdentity,strategy.focus(),strategy.authoritySide(),strategy.identity(),plan.identity(),probe,List.copyOf(steps),installation,exact,family,foreign,System.currentTimeMillis());
        // Rechecks the assembled definition, e.g. more than 16 kept steps blocks it.
        if(!safe(d)){blocked++;return null;} return d;
    }
    /**
     * Precedence: any reuse step, then any probe step, then all prefetch, then all budget, else
     * composite. Example: OWN_IO_BUDGET plus OWN_PARALLELISM_BIAS gives OWNED_BUDGET_EQUIVALENCE;
     * adding OWN_WORLD_PREFETCH makes it composite.
     */
    private static ProbeKind probeKind(List<GeneratedLoadingArtifacts.PlanStep> steps){boolean allPrefetch=true,allBudget=true,surgicalProbe=false,surgicalReuse=false;for(GeneratedLoadingArtifacts.PlanStep s:steps){var c=s.capability();boolean prefetch=switch(c){case OWN_DISCOVERY_WARMUP,OWN_CLASSLOAD_PREFETCH,OWN_RESOURCE_PREFETCH,OWN_WORLD_PREFETCH,OWN_SERVER_PREFETCH,OWN_DIMENSION_PREFETCH,OWN_EXIT_MAINTENANCE->true;default->false;};boolean budget=switch(c){case OWN_IO_BUDGET,OWN_DERIVED_CACHE_BUDGET,OWN_PARALLELISM_BIAS->true;default->false;};surgicalProbe|=c==LoadingSafetyFirewall.Capability.SEMANTIC_EQUIVALENCE_PROBE;surgicalReuse|=c==LoadingSafetyFirewall.Capability.PROVEN_DERIVED_RESULT_REUSE;allPrefetch&=prefetch;allBudget&=budget;}if(surgicalReuse)return ProbeKind.SURGICAL_DERIVED_REUSE_PROPOSAL;if(surgicalProbe)return ProbeKind.SURGICAL_SEMANTIC_EQUIVALENCE;if(allPrefetch)return ProbeKind.READ_ONLY_PREFETCH_EQUIVALENCE;if(allBudget)return ProbeKind.OWNED_BUDGET_EQUIVALENCE;return ProbeKind.COMPOSITE_OWNED_COST_EQUIVALENCE;}
    /**
     * Requires 1 to 16 steps, non-null side, scope and probe, local authority for local
     * definitions, and every step on the definition's side and passing the firewall again.
     */
    private static boolean safe(Definition d){if(d==null||d.steps()==null||d.steps().isEmpty()||d.steps().size()>16||d.authoritySide()==null||d.scope()==null||d.probeKind()==null)return false;if(identity!=null&&local(d)&&!AdaptiveAuthoritySide.canBeLocalAuthority(d.authoritySide(),identity,d.scope()))return false;for(GeneratedLoadingArtifacts.PlanStep s:d.steps())if(s.authoritySide()!=d.authoritySide()||!LoadingSafetyFirewall.validate(s).allowed())return false;return true;}
    /**
     * The plan must come from this strategy and share its side; both must pass the firewall and
     * the side must be allowed local authority for the focus.
     */
    private static boolean eligible(GeneratedLoadingArtifacts.Strategy s,GeneratedLoadingArtifacts.Plan p){if(s==null||p==null||!s.identity().equals(p.sourceStrategyIdentity())||s.authoritySide()!=p.authoritySide())return false;if(!LoadingSafetyFirewall.validate(s).allowed()||!LoadingSafetyFirewall.validate(p).allowed())return false;return AdaptiveAuthoritySide.canBeLocalAuthority(s.authoritySide(),identity,s.focus());}
    /**
     * Re-validated on every scale query, so quarantining or superseding the cached strategy, or a
     * firewall change, stops its influence without clearing active.
     */
    private static Definition executable(String strategyIdentity){if(active==null||strategyIdentity==null||!strategyIdentity.equals(active.sourceStrategyIdentity()))return null;var s=activeStrategy;if(s==null||!strategyIdentity.equals(s.identity())||s.lifecycle()==GeneratedLoadingArtifacts.Lifecycle.QUARANTINED||s.lifecycle()==GeneratedLoadingArtifacts.Lifecycle.SUPERSEDED||!LoadingSafetyFirewall.validate(s).allowed())return null;if(!safe(active)||!local(active))return null;return active;}
    /**
     * Newest by creation time; only local, safe definitions for exactly this strategy and plan
     * qualify.
     */
    private static Definition newestLocal(String strategy,String plan){Definition best=null;for(Definition d:DEFINITIONS.values())if(local(d)&&strategy.equals(d.sourceStrategyIdentity())&&plan.equals(d.sourcePlanIdentity())&&safe(d)&&(best==null||d.createdEpochMs()>best.createdEpochMs()))best=d;return best;}
    private static Definition semanticLocalWinner(String semanticIdentity,String strategyIdentity){Definition best=null;for(Definition d:DEFINITIONS.values())if(local(d)&&semanticIdentity.equals(d.semanticIdentity())&&strategyIdentity.equals(d.sourceStrategyIdentity())&&safe(d)&&(best==null||d.createdEpochMs()>best.createdEpochMs()))best=d;return best;}
    /**
     * Active membership decides first; otherwise the strictly newer one wins, so a tie keeps the
     * existing winner.
     */
    private static boolean better(Definition a,Definition b){if(active!=null&&a.identity().equals(active.identity())!=b.identity().equals(active.identity()))return a.identity().equals(active.identity());return a.createdEpochMs()>b.createdEpochMs();}
    /**
     * Looks only at non-local definitions whose side can transfer to this runtime's side,
     * returning the newest identity or an empty string.
     */
    private static String equivalentForeign(String semanticIdentity){if(identity==null||semanticIdentity==null||semanticIdentity.isBlank())return"";Definition newest=null;for(Definition d:DEFINITIONS.values())if(semanticIdentity.equals(d.semanticIdentity())&&!local(d)&&safe(d)&&AdaptiveAuthoritySide.transferCompatible(d.authoritySide(),AdaptiveAuthoritySide.runtime(identity))&&(newest==null||d.createdEpochMs()>newest.createdEpochMs()))newest=d;return newest==null?"":newest.identity();}
    /**
     * Appends one record to the cold file but does not rewrite the main file; callers write
     * afterwards. Write failures are ignored, so retirement still happens in memory.
     */
    private static void retire(Definition d,String replacement,String reason){if(d==null)return;DEFINITIONS.remove(d.identity());retired++;if(active!=null&&active.identity().equals(d.identity()))active=null;if(coldFile!=null)try{Files.createDirectories(coldFile.getParent());Files.writeString(coldFile,String.join("\t","renrelio-retired-capability-v1",Long.toString(System.currentTimeMillis()),d.identity(),replacement==null?"":replacement,d.semanticIdentity(),d.authoritySide().name(),clean(reason))+"\n",StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.APPEND);}catch(Throwable ignored){}}
    /**
     * Locality needs both installation and exact pack to match; the pack family is stored but not
     * compared.
     */
    private static boolean local(Definition d){return identity!=null&&d!=null&&identity.installationId().equals(d.sourceInstallationId())&&identity.packExactId().equals(d.sourcePackExactId());}private static boolean global(LoadingSafetyFirewall.Capability c){return c==LoadingSafetyFirewall.Capability.OWN_IO_BUDGET||c==LoadingSafetyFirewall.Capability.OWN_DERIVED_CACHE_BUDGET||c==LoadingSafetyFirewall.Capability.OWN_PARALLELISM_BIAS;}
    /**
     * Needs at least 15 columns; the last column is not read. Any exception, such as an unknown
     * scope or probe name in one row, clears the whole registry. A side that does not parse falls
     * back to CLIENT.
     */
    private static void read(){if(file==null||!Files.isRegularFile(file))return;try{for(String line:Files.readAllLines(file,StandardCharsets.UTF_8)){if(line.isBlank()||line.startsWith("#"))continue;String[]p=line.split("\t",-1);if(p.length<15||!SCHEMA.equals(p[0]))continue;GeneratedLoadingArtifacts.Scope scope=GeneratedLoadingArtifacts.Scope.valueOf(p[3]);AdaptiveAuthoritySide.Side side=AdaptiveAuthoritySide.parse(p[4],AdaptiveAuthoritySide.Side.CLIENT);ProbeKind probe=ProbeKind.valueOf(p[7]);ArrayList<GeneratedLoadingArtifacts.PlanStep> steps=decodeSteps(p[8],side);Definition d=new Definition(p[1],p[2],scope,side,p[5],p[6],probe,List.copyOf(steps),p[9],p[10],p[11],p[12],Long.parseLong(p[13]));if(safe(d))DEFINITIONS.put(d.identity(),d);}}catch(Throwable ignored){DEFINITIONS.clear();}}
    private static boolean appendDerivedDefinition(Definition d){
        if(file==null||d==null)return false;
        try{Files.createDirectories(file.getParent());
            // A missing or empty file gets the header first; otherwise a leading newline is added,
            // and the blank line it can leave is skipped by read.
            boolean empty=!Files.isRegularFile(file)||Files.size(file)==0L;
            String prefix=empty?"#"+SCHEMA+"\n":"\n";
            // Column order must match write() and the indexes read() uses.
            String row=String.join("\t",SCHEMA,d.identity(),d.semanticIdentity(),d.scope().name(),
                    d.authoritySide().name(),clean(d.sourceStrategyIdentity()),clean(d.sourcePlanIdentity()),
                    d.probeKind().name(),encodeSteps(d.steps()),clean(d.sourceInstallationId()),
                    clean(d.sourcePackExactId()),clean(d.sourcePackFamilyId()),
                    clean(d.transferPriorIdentity()),Long.toString(d.createdEpochMs()),"1");
            Files.writeString(file,prefix+row+"\n",StandardCharsets.UTF_8,StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,StandardOpenOption.APPEND);
            return true;
        }catch(Throwable ignored){return false;}
    }
    /**
     * Rewrites every definition sorted by identity into a temporary sibling, then moves it over
     * the file, atomically where possible. Failures are swallowed, so the file can lag behind
     * memory.
     */
    private static void write(){if(file==null)return;try{Files.createDirectories(file.getParent());StringBuilder b=new StringBuilder("#").append(SCHEMA).append('\n');ArrayList<Definition> defs=new ArrayList<>(DEFINITIONS.values());defs.sort(Comparator.comparing(Definition::identity));for(Definition d:defs)b.append(String.join("\t",SCHEMA,d.identity(),d.semanticIdentity(),d.scope().name(),d.authoritySide().name(),clean(d.sourceStrategyIdentity()),clean(d.sourcePlanIdentity()),d.probeKind().name(),encodeSteps(d.steps()),clean(d.sourceInstallationId()),clean(d.sourcePackExactId()),clean(d.sourcePackFamilyId()),clean(d.transferPriorIdentity()),Long.toString(d.createdEpochMs()),"1")).append('\n');Path tmp=file.resolveSibling(file.getFileName()+".tmp");Files.writeString(tmp,b.toString(),StandardCharsets.UTF_8);try{Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(Throwable noAtomic){Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING);}}catch(Throwable ignored){}}
    /**
     * Each step's seven fields are joined with a unit separator and encoded as unpadded URL-safe
     * Base64, whose alphabet contains neither comma nor tab, so tokens split cleanly.
     */
    private static String encodeSteps(List<GeneratedLoadingArtifacts.PlanStep> steps){ArrayList<String>out=new ArrayList<>();for(GeneratedLoadingArtifacts.PlanStep s:steps){String raw=String.join("\u001f",s.scope().name(),s.authoritySide().name(),s.capability().name(),clean(s.parameter()),GeneratedLoadingArtifacts.fmt(s.scale()),GeneratedLoadingArtifacts.fmt(s.weight()),clean(s.sourceToolIdentity()));out.add(Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes(StandardCharsets.UTF_8)));}return String.join(",",out);}
    /**
     * Bad tokens, wrong field counts and firewall rejections drop only that step; if none remain,
     * safe() later rejects the definition.
     */
    private static ArrayList<GeneratedLoadingArtifacts.PlanStep> decodeSteps(String value,AdaptiveAuthoritySide.Side fallbackSide){ArrayList<GeneratedLoadingArtifacts.PlanStep>out=new ArrayList<>();if(value==null||value.isBlank())return out;for(String token:value.split(",")){try{String raw=new String(Base64.getUrlDecoder().decode(token),StandardCharsets.UTF_8);String[]p=raw.split("\u001f",-1);if(p.length!=7)continue;GeneratedLoadingArtifacts.PlanStep s=new GeneratedLoadingArtifacts.PlanStep(GeneratedLoadingArtifacts.Scope.valueOf(p[0]),AdaptiveAuthoritySide.parse(p[1],fallbackSide),LoadingSafetyFirewall.Capability.valueOf(p[2]),p[3],Double.parseDouble(p[4]),Double.parseDouble(p[5]),p[6]);if(LoadingSafetyFirewall.validate(s).allowed())out.add(s);}catch(Throwable ignored){}}return out;}
    /**
     * clean() turns tabs and line breaks into spaces so a field cannot split a row; shortId keeps
     * the first 18 characters.
     */
    private static double clamp(double v,double lo,double hi){return Math.max(lo,Math.min(hi,v));}private static String clean(String s){return s==null?"":s.replace('\t',' ').replace('\n',' ').replace('\r',' ').trim();}private static String shortId(String s){if(s==null)return"";return s.length()<=18?s:s.substring(0,18);}
}
