/*
 * Chooses a loading regime for the session and turns it into multipliers for per-scope, I/O, cache
 * and parallelism budgets. configure must run first: it stores the identity and diagnostics sink,
 * points at the state file, loads the saved row, then classifies from heap headroom, pack
 * identity, clean-run count and the last benchmark file. finishClean reclassifies from the
 * session's own metrics, counts the clean run, records the current pack id and rewrites the state
 * file. The entry points synchronize on the class, so all static fields are shared state under
 * that one lock.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class AdaptiveLoadingRegime {
    enum Regime {
        COLD_START, WARM_START, PACK_CHANGED, RESOURCE_HEAVY, WORLD_HEAVY,
        TRANSITION_HEAVY, EXIT_HEAVY, MEMORY_PRESSURE, MIXED
    }

    private static Path stateFile;
    private static Regime current = Regime.COLD_START;
    /**
     * Empty means no pack has been recorded yet, and packChanged treats that as no change.
     */
    private static String previousPackExact = "";
    private static long priorCleanRuns;
    private static SessionDiagnostics diagnostics;
    private static AdaptiveLoadLearning.Identity identity;
    private AdaptiveLoadingRegime() {}

    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) {
        identity=id;
        diagnostics=diag;
        // A null dataDir turns off persistence, because read and write both return early on a null
        // stateFile.
        stateFile=dataDir==null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("regime-state-v1.tsv");
        // read must come first so the run count and previous pack come from disk; any regime it
        // loads is then replaced by the fresh classification.
        read();
        current=classifyFromLastSession();
        if(diag!=null) diag.event("ADAPTIVE_LOADING_REGIME", "regime="+current
                +" side="+AdaptiveAuthoritySide.runtime(identity)+" priorCleanRuns="+priorCleanRuns
                +" packChanged="+packChanged());
    }

    static synchronized Regime current() { return current; }

    static synchronized void finishClean(SessionBenchmarkSummary.Metrics metrics) {
        current=classify(metrics);
        priorCleanRuns++;
        // Recorded before write so the next configure compares against this session's pack; with
        // no identity the older id is kept.
        if(identity!=null) previousPackExact=clean(identity.packExactId());
        write();
        if(diagnostics!=null) diagnostics.event("ADAPTIVE_LOADING_REGIME", "regime="+current
                +" side="+AdaptiveAuthoritySide.runtime(identity)+" cleanRuns="+priorCleanRuns
                +" source=current-session");
    }

    /**
     * Gives the scope favoured by the regime a boost and trims the others, e.g. under
     * RESOURCE_HEAVY the RESOURCES scope gets 1.10 and every other scope 0.96.
     */
    static synchronized double scopeBudgetScale(GeneratedLoadingArtifacts.Scope scope) {
        return switch(current) {
            case WARM_START -> 1.0;
            case RESOURCE_HEAVY -> scope==GeneratedLoadingArtifacts.Scope.RESOURCES ? 1.10 : 0.96;
            case WORLD_HEAVY -> scope==GeneratedLoadingArtifacts.Scope.WORLD_ENTRY
                    || scope==GeneratedLoadingArtifacts.Scope.DIMENSION ? 1.10 : 0.97;
            case TRANSITION_HEAVY -> scope==GeneratedLoadingArtifacts.Scope.DIMENSION ? 1.12 : 0.98;
            case EXIT_HEAVY -> scope==GeneratedLoadingArtifacts.Scope.WORLD_EXIT ? 1.08 : 0.98;
            // The nested switch has no default, so it must name every Scope value to be a complete
            // switch expression.
            case MEMORY_PRESSURE -> switch(scope) {
                case WORLD_EXIT, SELF_OVERHEAD -> 0.82;
                case DISCOVERY -> 0.88;
                case RESOURCES, WORLD_ENTRY, SERVER_JOIN, DIMENSION -> 0.78;
            };
            case COLD_START, PACK_CHANGED -> scope==GeneratedLoadingArtifacts.Scope.DISCOVERY ? 1.08 : 0.98;
            case MIXED -> 1.0;
        };
    }

    static synchronized double ioBudgetScale() {
        return switch(current) {
            case MEMORY_PRESSURE -> 0.80;
            case COLD_START, PACK_CHANGED -> 1.06;
            case RESOURCE_HEAVY, WORLD_HEAVY, TRANSITION_HEAVY -> 1.05;
            default -> 1.0;
        };
    }

    static synchronized double cacheBudgetScale() {
        return switch(current) {
            case MEMORY_PRESSURE -> 0.72;
            case WARM_START -> 1.03;
            default -> 1.0;
        };
    }

    static synchronized double parallelismBudgetScale() {
        // The processor count only matters for the cold-start or pack-changed boost, which needs
        // at least 8.
        int cpus=Math.max(1, Runtime.getRuntime().availableProcessors());
        if(current==Regime.MEMORY_PRESSURE) return 0.82;
        if((current==Regime.COLD_START || current==Regime.PACK_CHANGED) && cpus>=8) return 1.04;
        return 1.0;
    }

    private static Regime classifyFromLastSession() {
        // Memory pressure outranks a pack change, which outranks a first run; the benchmark file
        // is read only after a clean run on the same pack.
        if(memoryPressure()) return Regime.MEMORY_PRESSURE;
        if(packChanged()) return Regime.PACK_CHANGED;
        if(priorCleanRuns==0L) return Regime.COLD_START;
        try {
            if(stateFile!=null) {
                // Resolves to dataDir/diagnostics/benchmark-latest.txt, two levels above the state
                // file.
                Path latest=stateFile.getParent().getParent().resolve("diagnostics").resolve("benchmark-latest.txt");
                if(Files.isRegularFile(latest)) {
                    double startup=-1.0, world=-1.0, reload=-1.0, dimension=-1.0, exit=-1.0;
                    for(String line : Files.readAllLines(latest, StandardCharsets.UTF_8)) {
                        int eq=line.indexOf('=');
                        // Skips lines with no '=' or an empty key; unparseable values become -1,
                        // so they never beat the startup baseline.
                        if(eq<1) continue;
                        double value=parse(line.substring(eq+1));
                        switch(line.substring(0,eq).trim()) {
                            case "startupMs" -> startup=value;
                            case "worldEntryMs" -> world=value;
                            case "resourceReloadMs" -> reload=value;
                            case "dimensionTransitionMs" -> dimension=value;
                            case "worldExitMs" -> exit=value;
                            default -> {}
                        }
                    }
                    return classifyValues(startup, world, reload, dimension, exit);
                }
            }
        } catch(Throwable ignored) {}
        // Reached when there is no state file, no benchmark file, or any read fails.
        return Regime.WARM_START;
    }

    private static Regime classify(SessionBenchmarkSummary.Metrics m) {
        if(memoryPressure()) return Regime.MEMORY_PRESSURE;
        if(m==null) return Regime.MIXED;
        // World entry and server join count as one category, using the larger of the two.
        return classifyValues(m.startupMs(), Math.max(m.worldEntryMs(), m.serverJoinMs()),
                m.reloadMs(), m.transitionMs(), m.exitMs());
    }

    private static Regime classifyValues(double startup, double world, double reload,
            double dimension, double exit) {
        // Keeps the largest duration, with ties going to the earlier category because the tests
        // are strict; e.g. startup 4000, world 6000, reload 5000, exit 7000 gives WORLD_HEAVY at
        // 6000, then EXIT_HEAVY at 7000.
        double best=Math.max(0.0, startup);
        Regime regime=priorCleanRuns>0L ? Regime.WARM_START : Regime.COLD_START;
        if(world>best) { best=world; regime=Regime.WORLD_HEAVY; }
        if(reload>best) { best=reload; regime=Regime.RESOURCE_HEAVY; }
        if(dimension>best) { best=dimension; regime=Regime.TRANSITION_HEAVY; }
        if(exit>best) { regime=Regime.EXIT_HEAVY; }
        return regime;
    }

    private static boolean memoryPressure() {
        long max=Runtime.getRuntime().maxMemory();
        long used=Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
        long freeHeadroom=Math.max(0L, max-used);
        // True when the max heap is under 3 GiB, or headroom is below the lesser of 768 MiB and a
        // fifth of the max; e.g. an 8 GiB max with 7.5 GiB used leaves 512 MiB, under 768 MiB.
        return max<(3L*1024L*1024L*1024L)
                || freeHeadroom<Math.min(768L*1024L*1024L, max/5L);
    }

    private static boolean packChanged() {
        return identity!=null && !previousPackExact.isBlank()
                && !previousPackExact.equals(clean(identity.packExactId()));
    }

    private static void read() {
        if(stateFile==null || !Files.isRegularFile(stateFile)) return;
        try {
            for(String line : Files.readAllLines(stateFile, StandardCharsets.UTF_8)) {
                // The -1 limit keeps trailing empty columns; later matching rows overwrite earlier
                // ones.
                String[] p=line.split("\\t", -1);
                if(p.length>=4 && "renrelio-regime-v1".equals(p[0])) {
                    previousPackExact=p[1];
                    // A bad count jumps to the outer catch and stops reading, leaving
                    // previousPackExact already set from that row.
                    priorCleanRuns=Long.parseLong(p[2]);
                    try { current=Regime.valueOf(p[3]); } catch(Throwable ignored) {}
                } else if(p.length>=5 && "renrelio-regime-v2".equals(p[0])) {
                    // v2 rows carry the authority side in the second column
                    previousPackExact=p[2];
                    priorCleanRuns=Long.parseLong(p[3]);
                    try { current=Regime.valueOf(p[4]); } catch(Throwable ignored) {}
                }
            }
        } catch(Throwable ignored) {}
    }

    private static void write() {
        if(stateFile==null) return;
        try {
            Files.createDirectories(stateFile.getParent());
            // Always writes the five-column v2 form; clean strips tabs and line breaks from the
            // pack id so the row stays one line.
            String row="renrelio-regime-v2\t"+AdaptiveAuthoritySide.runtime(identity)+"\t"+clean(previousPackExact)+"\t"+priorCleanRuns
                    +"\t"+current+"\n";
            // Writes to a temporary sibling and moves it over, falling back to a plain replace
            // when an atomic move fails; any error is swallowed.
            Path tmp=stateFile.resolveSibling(stateFile.getFileName()+".tmp");
            Files.writeString(tmp, row, StandardCharsets.UTF_8);
            try { Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch(Throwable ignored) { Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING); }
        } catch(Throwable ignored) {}
    }

    /**
     * Gives -1 for text that is not a number, the same as a metric that is missing.
     */
    private static double parse(String s) { try { return Double.parseDouble(s.trim()); } catch(Throwable ignored){return -1.0;} }
    /**
     * A null id becomes an empty string, which packChanged treats as none recorded.
     */
    private static String clean(String s) { return s==null ? "" : s.replace('\t',' ').replace('\n',' ').replace('\r',' ').trim(); }
}
