/*
 * Measures how responsive the client thread stays during loading, along two paths that share one
 * class-wide lock. Heartbeat calls time the gap between consecutive ticks for each
 * scope-and-context State, learn a smoothed gap, and flag gaps over an adaptive threshold as
 * stalls. Boundary and transition calls bump a lifecycle epoch so gaps across them count as
 * expected silence. blockingWindow arms a daemon watchdog that samples the bound client thread's
 * stack while it stays silent, classifies the samples, and publishes attributions when the window
 * ends, progress resumes or the thread identity changes. configure must run first; flush persists
 * learned states.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * All mutable state is static and guarded by the class monitor; the watchdog thread synchronizes
 * on the class only to snapshot and to record, never while capturing a stack.
 */
final class ClientResponsivenessTelemetry {
    /**
     * Written as the first column of every row and after '#' in the header line, so read can
     * reject rows of other formats.
     */
    private static final String SCHEMA = "renrelio-client-responsiveness-v2";
    /**
     * Floor for the watchdog trigger, 100 ms, regardless of learned or budget-derived values.
     */
    private static final long WATCHDOG_SAFETY_MIN_TRIGGER_NS = 100_000_000L;
    /**
     * Rows of this older format are still accepted by read, but their sample count and smoothed
     * fields are dropped so the context relearns from scratch.
     */
    private static final String LEGACY_SCHEMA = "renrelio-client-responsiveness-v1";
    /**
     * Keyed by "SCOPE|normalized-context"; insertion order is kept, so flush writes rows in
     * first-seen order.
     */
    private static final Map<String, State> STATES = new LinkedHashMap<>();
    private static Path file; private static AdaptiveLoadLearning.Identity identity; private static SessionDiagnostics diagnostics;
    /**
     * Heartbeat-wide totals reported by summary; only stall rows in STATES reach the file.
     */
    private static long lastHeartbeatNs, heartbeatSamples, stalls, severeStalls, worstGapNs, ownedSlices, ownedStalls;
    private static long expectedSilentIntervals, contextTransitions, lifecycleBoundaries; private static String lastHeartbeatContextKey = "";
    private static boolean lastHeartbeatRelevant; private static long lifecycleEpoch, lastHeartbeatLifecycleEpoch; private static String lastBoundaryReason = "configure";
    /**
     * Set whenever a State changes and cleared only after a successful flush, so a failed write is
     * retried on the next flush.
     */
    private static boolean dirty;
    /**
     * Heartbeats bind with confidence 3, provisional anchors and boundary fallbacks with 1; a
     * higher value lets another thread take over the identity.
     */
    private static Thread watchdogClientThread; private static int watchdogClientThreadConfidence; private static String watchdogClientThreadSource = "none";
    private static long watchdogClientThreadEpoch, watchdogClientThreadHandoffs, watchdogRejectedThreadBinds, watchdogBoundaryThreadMismatches, watchdogDeferredWindows;
    /**
     * watchdogWindowEpoch lets the watchdog detect that its window was replaced or rebound while
     * it was capturing a stack without the lock.
     */
    private static boolean watchdogStarted, watchdogArmed; private static long watchdogWindowEpoch, watchdogWindowStartNs, watchdogLastActivityNs, watchdogLastSampleNs;
    private static GeneratedLoadingArtifacts.Scope watchdogScope = GeneratedLoadingArtifacts.Scope.DISCOVERY; private static String watchdogContext = "unknown", watchdogReason = "configure";
    private static long watchdogSamples, watchdogWindowSamples, watchdogReports, watchdogAttributions, watchdogWorstSilentNs;
    /**
     * The current signature counts a run of consecutive identical samples; the dominant one is the
     * longest such run seen in the window.
     */
    private static String watchdogCurrentSignature = "", watchdogDominantSignature = "", watchdogDominantOwner = "UNKNOWN", watchdogDominantStack = "";
    private static long watchdogCurrentSignatureSamples, watchdogDominantSamples;
    /**
     * These per-window maps are cleared by resetWatchdogWindowEvidence, so their counts never span
     * two windows.
     */
    private static final Map<String,Long> WATCHDOG_FAMILY_COUNTS=new LinkedHashMap<>();
    private static final Map<String,Long> WATCHDOG_ACTIVE_CLUSTER_COUNTS=new LinkedHashMap<>();
    private static final Map<String,String> WATCHDOG_ACTIVE_CLUSTER_STACKS=new LinkedHashMap<>();
    private static final Map<String,Long> WATCHDOG_RENDER_SIGNATURE_COUNTS=new LinkedHashMap<>();
    /**
     * A positive pending worst silence marks the window as holding samples not yet published.
     */
    private static String watchdogDominantFamily="UNCLASSIFIED"; private static long watchdogDominantFamilySamples, watchdogPendingWorstSilentNs, watchdogActiveClusterSurfaces;
    /**
     * Per-context learned gap statistics; lastEpochMs is wall-clock time of the last update and
     * decides which state wins in researchSignal.
     */
    private static final class State { final String context; final GeneratedLoadingArtifacts.Scope scope; long samples, stallCount, severeCount, worstGapNs, lastEpochMs; double ewmaGapNs, ewmaDeviationNs; State(String c, GeneratedLoadingArtifacts.Scope s){context=clean(c);scope=s==null?GeneratedLoadingArtifacts.Scope.DISCOVERY:s;} }
    /**
     * Returned empty when nothing matches; adaptiveThresholdNanos is the same threshold heartbeat
     * uses to judge stalls.
     */
    record ResearchSignal(boolean found, boolean renreLioOwned, long samples, long stalls, long ewmaGapNanos, long worstGapNanos, long adaptiveThresholdNanos) { }
    private ClientResponsivenessTelemetry(){}
    /**
     * Resets every counter and window but not watchdogStarted, so an already running watchdog
     * thread keeps going and simply sees the cleared state.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag){
        identity=id; diagnostics=diag;
        // A null data directory leaves file null, which makes both read and flush do nothing.
        file=dataDir==null?null:dataDir.resolve("adaptive-intelligence-v1").resolve("client-responsiveness-v1.tsv");
        STATES.clear(); lastHeartbeatNs=0; ownedSlices=ownedStalls=worstGapNs=severeStalls=stalls=heartbeatSamples=0; lifecycleBoundaries=0; contextTransitions=0; expectedSilentIntervals=0;
        lastHeartbeatContextKey=""; lastHeartbeatRelevant=false; lastHeartbeatLifecycleEpoch=0; lifecycleEpoch=0; lastBoundaryReason="configure"; dirty=false;
        watchdogClientThread=null; watchdogClientThreadConfidence=0; watchdogClientThreadSource="none"; watchdogClientThreadEpoch=watchdogClientThreadHandoffs=watchdogRejectedThreadBinds=watchdogBoundaryThreadMismatches=watchdogDeferredWindows=0;
        watchdogArmed=false; watchdogWindowEpoch=watchdogWindowStartNs=watchdogLastActivityNs=watchdogLastSampleNs=0; watchdogScope=GeneratedLoadingArtifacts.Scope.DISCOVERY; watchdogContext="unknown"; watchdogReason="configure";
        watchdogSamples=watchdogWindowSamples=watchdogReports=watchdogAttributions=watchdogWorstSilentNs=0; WATCHDOG_FAMILY_COUNTS.clear(); WATCHDOG_ACTIVE_CLUSTER_COUNTS.clear(); WATCHDOG_ACTIVE_CLUSTER_STACKS.clear(); WATCHDOG_RENDER_SIGNATURE_COUNTS.clear(); watchdogDominantFamily="UNCLASSIFIED"; watchdogDominantFamilySamples=watchdogActiveClusterSurfaces=0; resetWatchdogWindowEvidence();
        // Loading runs after the reset so persisted states are not wiped by it.
        read();
    }
    /**
     * Each call binds the caller as client thread and counts as watchdog progress, then stores
     * this tick as the last one before any early return, so the next gap is always measured from
     * now even when this gap is not judged.
     */
    static synchronized void heartbeat(GeneratedLoadingArtifacts.Scope scope, String context, boolean loadingRelevant){
        long now=System.nanoTime(); GeneratedLoadingArtifacts.Scope resolved=scope==null?GeneratedLoadingArtifacts.Scope.DISCOVERY:scope; String normalizedContext=normalizeContext(context); String currentKey=resolved.name()+"|"+normalizedContext;
        bindWatchdogClientThread(Thread.currentThread(),"client-end-tick",3,now); watchdogClientActivity(resolved,normalizedContext,loadingRelevant,now); long previous=lastHeartbeatNs; String previousKey=lastHeartbeatContextKey; boolean previousRelevant=lastHeartbeatRelevant; long previousLifecycleEpoch=lastHeartbeatLifecycleEpoch; lastHeartbeatNs=now; lastHeartbeatContextKey=currentKey; lastHeartbeatRelevant=loadingRelevant; lastHeartbeatLifecycleEpoch=lifecycleEpoch;
        // The very first heartbeat and any non-relevant tick only set the reference time; a zero
        // gap from equal clock readings is ignored.
        if(previous<=0||!loadingRelevant) return; long gap=Math.max(0L,now-previous); if(gap<=0) return;
        // Gaps across a relevance change, lifecycle boundary or context switch are expected, not stalls.
        if(!previousRelevant){ expectedSilence(resolved,normalizedContext,gap,"previous-context-not-relevant"); return; }
        // lifecycleBoundary and knownTransition raise lifecycleEpoch, so a gap spanning either
        // call is expected silence.
        if(previousLifecycleEpoch!=lifecycleEpoch){ expectedSilence(resolved,normalizedContext,gap,"lifecycle-boundary:"+lastBoundaryReason); return; }
        // The key includes the scope, so the same context under another scope also counts as a
        // transition.
        if(!currentKey.equals(previousKey)){ contextTransitions++; expectedSilence(resolved,normalizedContext,gap,"context-transition"); return; }
        // No stall is judged until the state has three normal samples. With a smoothed gap of 20
        // ms and deviation of 5 ms the threshold is 20 + max(35, 40) = 60 ms unless the budget
        // floor is higher; a 70 ms gap is a stall and anything over 180 ms is severe.
        State s=state(resolved,normalizedContext); heartbeatSamples++; long threshold=thresholdNanos(s); boolean stall=s.samples>=3&&gap>threshold; boolean severe=stall&&gap>saturatingMultiply(threshold,3L);
        if(stall){
            // Stall gaps never reach observeNormal, so a stall does not raise the learned baseline
            // or the sample count.
            stalls++; s.stallCount++; if(severe){severeStalls++;s.severeCount++;} s.worstGapNs=Math.max(s.worstGapNs,gap); worstGapNs=Math.max(worstGapNs,gap); s.lastEpochMs=System.currentTimeMillis(); dirty=true;
            String surface="responsiveness/client-heartbeat/"+normalizedContext; AdaptiveDiscoverySurfaceRegistry.observe(s.scope,surface,gap/1_000_000.0,severe?"client-responsiveness-severe":"client-responsiveness-stall"); if(diagnostics!=null)diagnostics.event("CLIENT_RESPONSIVENESS_STALL","context="+normalizedContext+" scope="+s.scope+" gapMs="+fmtMs(gap)+" thresholdMs="+fmtMs(threshold)+" severity="+(severe?"SEVERE":"STALL")+" continuity=same-context owner=UNKNOWN executionAllowed=false authority=NONE");
        } else { observeNormal(s,gap); return; }
    }
    /**
     * The next relevant heartbeat sees an older recorded epoch and reports its gap as a
     * lifecycle-boundary silence.
     */
    static synchronized void lifecycleBoundary(String reason){ lifecycleEpoch++; lifecycleBoundaries++; lastBoundaryReason=normalizeContext(reason); }
    /**
     * Besides bumping the epoch, marks the last heartbeat non-relevant under this context, so the
     * next heartbeat is treated as previous-context-not-relevant silence; transitionNanos is only
     * logged.
     */
    static synchronized void knownTransition(GeneratedLoadingArtifacts.Scope scope,String context,long transitionNanos,String reason){
        GeneratedLoadingArtifacts.Scope resolved=scope==null?GeneratedLoadingArtifacts.Scope.DISCOVERY:scope; String normalizedContext=normalizeContext(context);
        lifecycleEpoch++; lifecycleBoundaries++; contextTransitions++; lastBoundaryReason="known-transition:"+normalizeContext(reason);
        lastHeartbeatRelevant=false; lastHeartbeatLifecycleEpoch=lifecycleEpoch; lastHeartbeatContextKey=resolved.name()+"|"+normalizedContext;
        if(diagnostics!=null) diagnostics.event("CLIENT_RESPONSIVENESS_KNOWN_TRANSITION","context="+normalizedContext+" scope="+resolved+" reason="+lastBoundaryReason+" markerNs="+Math.max(0L,transitionNanos)+" continuity=broken executionAllowed=false authority=NONE");
    }

    /**
     * Confidence 1 can only bind when no thread is bound yet, since replacing a bound thread needs
     * strictly higher confidence.
     */
    static synchronized void provisionalClientThreadAnchor(String source){
        long now=System.nanoTime();
        bindWatchdogClientThread(Thread.currentThread(),"provisional:"+normalizeContext(source),1,now);
    }

    /**
     * Publishes any evidence left from the previous window first, so samples never carry into the
     * new one; the caller need not be the client thread, only counted when it differs.
     */
    static synchronized void blockingWindow(GeneratedLoadingArtifacts.Scope scope,String context,String reason){
        long now=System.nanoTime();
        publishWatchdogEvidence(now,"boundary:"+normalizeContext(reason));
        // Only a thread whose name passes plausibleClientThreadFallback can become the target this
        // way.
        if(watchdogClientThread==null&&plausibleClientThreadFallback(Thread.currentThread()))
            bindWatchdogClientThread(Thread.currentThread(),"boundary-fallback:"+normalizeContext(reason),1,now);
        // Without a target there is nothing to sample, so the window is disarmed and counted as
        // deferred rather than armed.
        if(watchdogClientThread==null){
            watchdogDeferredWindows++; watchdogArmed=false;
            if(diagnostics!=null) diagnostics.event("CLIENT_STALL_WATCHDOG_DEFERRED","context="+normalizeContext(context)+" scope="+(scope==null?GeneratedLoadingArtifacts.Scope.DISCOVERY:scope)+" reason="+normalizeContext(reason)+" callerThread="+normalizeThreadName(Thread.currentThread())+" cause=no-validated-client-thread mode=read-only authority=NONE");
            return;
        }
        if(Thread.currentThread()!=watchdogClientThread) watchdogBoundaryThreadMismatches++;
        watchdogScope=scope==null?GeneratedLoadingArtifacts.Scope.DISCOVERY:scope;watchdogContext=normalizeContext(context);watchdogReason=normalizeContext(reason);
        // Clearing the last sample time makes the first sample due as soon as silence reaches the
        // trigger.
        watchdogArmed=true;watchdogWindowEpoch++;watchdogLastActivityNs=now;watchdogWindowStartNs=now;watchdogLastSampleNs=0;resetWatchdogWindowEvidence();
        // The watchdog thread is started lazily on the first armed window.
        ensureWatchdogStarted();if(diagnostics!=null)diagnostics.event("CLIENT_STALL_WATCHDOG_ARMED","context="+watchdogContext+" scope="+watchdogScope+" reason="+watchdogReason+" thresholdMs="+fmtMs(watchdogTriggerNanos(watchdogScope,watchdogContext))+" callerThread="+normalizeThreadName(Thread.currentThread())+" targetThread="+normalizeThreadName(watchdogClientThread)+" threadIdentitySource="+watchdogClientThreadSource+" threadIdentityConfidence="+watchdogClientThreadConfidence+" mode=read-only executionAllowed=false authority=NONE");
    }
    /**
     * Publishes pending samples with an end reason before disarming, and resets activity so a
     * later window starts with no inherited silence.
     */
    static synchronized void endBlockingWindow(String reason){long now=System.nanoTime();publishWatchdogEvidence(now,"end:"+normalizeContext(reason));watchdogArmed=false;watchdogLastActivityNs=now;watchdogReason=normalizeContext(reason);}
    /**
     * A heartbeat is progress: pending samples of the silent stretch are published and the silence
     * clock restarts. A non-relevant tick disarms the window, and otherwise the window follows the
     * heartbeat's scope and context unless its context contains "preprogress".
     */
    private static void watchdogClientActivity(GeneratedLoadingArtifacts.Scope scope,String context,boolean loadingRelevant,long now){
        if(!watchdogArmed)return; publishWatchdogEvidence(now,"client-progress"); watchdogLastActivityNs=now;
        if(!loadingRelevant){watchdogArmed=false;return;}
        if(!watchdogContext.contains("preprogress")){watchdogScope=scope==null?GeneratedLoadingArtifacts.Scope.DISCOVERY:scope;watchdogContext=normalizeContext(context);}
    }
    // A different thread only takes over the client identity with strictly higher confidence.
    private static void bindWatchdogClientThread(Thread candidate,String source,int confidence,long now){
        // A same-thread call can only raise confidence; its source is replaced when the new
        // confidence is at least the current one. For example, a provisional bind of thread A at 1
        // is handed off to thread B at 3, after which a heartbeat from A at 3 is rejected.
        if(candidate==null||confidence<=0) return; String normalizedSource=normalizeContext(source);
        if(watchdogClientThread==candidate){ if(confidence>watchdogClientThreadConfidence)watchdogClientThreadConfidence=confidence; if(confidence>=watchdogClientThreadConfidence)watchdogClientThreadSource=normalizedSource; return; }
        if(watchdogClientThread!=null && confidence<=watchdogClientThreadConfidence){watchdogRejectedThreadBinds++;return;}
        Thread previous=watchdogClientThread; String previousSource=watchdogClientThreadSource; int previousConfidence=watchdogClientThreadConfidence;
        // Evidence gathered for the old thread is published before the handoff so it is not mixed
        // with the new thread's samples.
        if(previous!=null){publishWatchdogEvidence(now,"thread-identity-handoff:"+normalizedSource);watchdogClientThreadHandoffs++;}
        watchdogClientThread=candidate;watchdogClientThreadConfidence=confidence;watchdogClientThreadSource=normalizedSource;watchdogClientThreadEpoch++;
        // The new window epoch also makes any stack the watchdog is capturing for the old thread
        // be discarded; the armed flag is left unchanged.
        watchdogWindowEpoch++;watchdogLastActivityNs=now;watchdogWindowStartNs=now;watchdogLastSampleNs=0;resetWatchdogWindowEvidence();
        if(diagnostics!=null)diagnostics.event("CLIENT_STALL_THREAD_IDENTITY","action="+(previous==null?"bind":"handoff")+" source="+normalizedSource+" confidence="+confidence+" thread="+normalizeThreadName(candidate)+" previousThread="+normalizeThreadName(previous)+" previousSource="+previousSource+" previousConfidence="+previousConfidence+" epoch="+watchdogClientThreadEpoch+" executionAllowed=false authority=NONE");
    }
    private static boolean plausibleClientThreadFallback(Thread thread){
        // A null name becomes empty and matches nothing, so it is rejected.
        if(thread==null)return false; String low=thread.getName()==null?"":thread.getName().toLowerCase(Locale.ROOT);
        // Exclusions run first, so a name like "render-worker" is rejected even though it contains
        // "render".
        if(low.contains("forkjoin")||low.contains("worker")||low.contains("pool")||low.contains("server")||low.contains("watchdog")||low.contains("async"))return false;
        return low.equals("main")||low.contains("render")||low.contains("client");
    }
    /**
     * A blank or missing name falls back to the thread id before normalizing.
     */
    private static String normalizeThreadName(Thread thread){ if(thread==null)return "none"; String name=thread.getName(); if(name==null||name.isBlank())name="thread-"+thread.getId(); return normalizeContext(name); }
    private static void ensureWatchdogStarted(){
        // The flag becomes true only after start succeeds, so a failed start is retried on the
        // next armed window; as a daemon the thread does not keep the JVM alive.
        if(watchdogStarted)return; Thread t=new Thread(ClientResponsivenessTelemetry::watchdogLoop,"RenreLio-Client-Stall-Watchdog"); try{t.setDaemon(true);}catch(Throwable ignored){} try{t.setPriority(Thread.MIN_PRIORITY);}catch(Throwable ignored){} try{t.start();watchdogStarted=true;}catch(Throwable ignored){watchdogStarted=false;}
    }
    // Samples the client thread's stack while it stays silent past the trigger inside an armed window.
    private static void watchdogLoop(){
        // Runs for the life of the process; only an interrupt ends it.
        while(true){ try{
            Thread target=null; GeneratedLoadingArtifacts.Scope scope=GeneratedLoadingArtifacts.Scope.DISCOVERY; String context="unknown"; long epoch=0,lastActivity=0,lastSample=0,trigger=0;
            // Copies the window under the lock so the timing decisions below run without holding
            // it.
            synchronized(ClientResponsivenessTelemetry.class){ if(watchdogArmed&&watchdogClientThread!=null){ target=watchdogClientThread; scope=watchdogScope; context=watchdogContext; epoch=watchdogWindowEpoch; lastActivity=watchdogLastActivityNs; lastSample=watchdogLastSampleNs; trigger=watchdogTriggerNanos(scope,context); } }
            // Unarmed or unbound windows are polled every 250 ms.
            if(target==null||trigger<=0){Thread.sleep(250);continue;}
            // After the first sample, further samples wait four triggers: with a 100 ms trigger
            // the first comes after 100 ms of silence and later ones at least 400 ms apart.
            long now=System.nanoTime(), silent=Math.max(0,now-lastActivity); long sampleInterval=saturatingMultiply(trigger,4L);
            // Sleeps until the next due moment, clamped to 25..250 ms, so a remaining 3 ms sleeps
            // 25 ms and a remaining 900 ms sleeps 250 ms before rechecking.
            if(silent<trigger||(lastSample>0&&now-lastSample<sampleInterval)){ long remaining=silent<trigger?trigger-silent:sampleInterval-Math.max(0,now-lastSample); long sleepMs=Math.max(25L,Math.min(250L,remaining/1_000_000L)); Thread.sleep(sleepMs); continue; }
            // Stack and state are captured outside the lock, so heartbeats are not held up by the
            // capture.
            StackTraceElement[] stack=target.getStackTrace(); Thread.State threadState=target.getState(); String signature=stackSignature(stack), owner=stackOwner(stack), family=stackFamily(stack,threadState), compact=compactStack(stack), activeCluster=activeClusterKey(stack,threadState,family);
            // The sample is dropped if the window was disarmed, replaced or rebound meanwhile;
            // silence is recomputed from the latest activity time, since a heartbeat may have
            // arrived during the capture.
            synchronized(ClientResponsivenessTelemetry.class){ if(!watchdogArmed||watchdogWindowEpoch!=epoch||watchdogClientThread!=target)continue; now=System.nanoTime(); silent=Math.max(0,now-watchdogLastActivityNs); watchdogLastSampleNs=now; watchdogSamples++; watchdogWindowSamples++; watchdogPendingWorstSilentNs=Math.max(watchdogPendingWorstSilentNs,silent);
                watchdogWorstSilentNs=Math.max(watchdogWorstSilentNs,silent);
                // Any different signature restarts the run at 1, so the dominant signature
                // reflects the longest uninterrupted stretch.
                if(signature.equals(watchdogCurrentSignature))watchdogCurrentSignatureSamples++;else{watchdogCurrentSignature=signature;watchdogCurrentSignatureSamples=1;}
                // Ties go to the latest run because of the greater-or-equal comparison.
                if(watchdogCurrentSignatureSamples>=watchdogDominantSamples){watchdogDominantSamples=watchdogCurrentSignatureSamples;watchdogDominantSignature=signature;watchdogDominantOwner=owner;watchdogDominantStack=compact;}
                // Render signatures are counted only for render samples, for the liveness check in
                // publishWatchdogEvidence; the dominant family changes only on a strictly higher
                // count.
                long familySamples=WATCHDOG_FAMILY_COUNTS.merge(family,1L,Long::sum); if("RENDER_PRESENT".equals(family))WATCHDOG_RENDER_SIGNATURE_COUNTS.merge(signature,1L,Long::sum); if(familySamples>watchdogDominantFamilySamples){watchdogDominantFamilySamples=familySamples;watchdogDominantFamily=family;}
                // The stack kept for a cluster is the first one seen for it in the window.
                long activeClusterSamples=0; if(!activeCluster.isBlank()){ activeClusterSamples=WATCHDOG_ACTIVE_CLUSTER_COUNTS.merge(activeCluster,1L,Long::sum); WATCHDOG_ACTIVE_CLUSTER_STACKS.putIfAbsent(activeCluster,compact); }
                // A report is logged on the first sample and on every fourth one after it (4, 8,
                // 12...).
                boolean report=watchdogWindowSamples==1||watchdogWindowSamples%4==0; if(report&&diagnostics!=null){watchdogReports++;diagnostics.event("CLIENT_STALL_WATCHDOG_SAMPLE","context="+watchdogContext+" scope="+watchdogScope+" silentMs="+fmtMs(silent)+" thresholdMs="+fmtMs(trigger)+" owner="+owner+" signature="+signature+" family="+family+" familySamples="+familySamples+" activeCluster="+(activeCluster.isBlank()?"none":activeCluster)+" activeClusterSamples="+activeClusterSamples+" threadState="+threadState+" targetThread="+normalizeThreadName(target)+" threadIdentitySource="+watchdogClientThreadSource+" threadIdentityConfidence="+watchdogClientThreadConfidence+" stack="+compact+" mode=read-only executionAllowed=false authority=NONE");} }
        }catch(InterruptedException interrupted){Thread.currentThread().interrupt();return;}catch(Throwable ignored){try{Thread.sleep(250);}catch(InterruptedException stop){Thread.currentThread().interrupt();return;}}}
    }
    // Turns the pending window's samples into attributions, unless they show a still-responsive loop.
    private static void publishWatchdogEvidence(long now,String resumeReason){
        // Nothing is published for a window without samples; duration is the worst silence seen,
        // not the window's length, and the attribution counter rises even when a liveness check
        // suppresses output below.
        if(watchdogPendingWorstSilentNs<=0||watchdogDominantSignature.isBlank())return; long duration=watchdogPendingWorstSilentNs; watchdogAttributions++; double durationMs=duration/1_000_000.0;
        // The loop counts as alive when it has at least two cooperative samples and at least half
        // of all samples, for example 3 of 5 (6 >= 5).
        long cooperativeEventLoopSamples=WATCHDOG_FAMILY_COUNTS.getOrDefault("COOPERATIVE_EVENT_LOOP",0L); boolean cooperativeEventLoopLiveness=cooperativeEventLoopSamples>=2&&cooperativeEventLoopSamples*2>=Math.max(1L,watchdogWindowSamples);
        if(cooperativeEventLoopLiveness){ if(diagnostics!=null)diagnostics.event("CLIENT_LOADING_EVENT_LOOP_LIVENESS","context="+watchdogContext+" scope="+watchdogScope+" durationMs="+fmtMs(duration)+" eventLoopSamples="+cooperativeEventLoopSamples+"/"+watchdogWindowSamples+" classification=responsive-cooperative-loading-loop stallSurfaceSuppressed=true eventPumpOwnedByGame=true executionAllowed=false authority=NONE"); resetWatchdogWindowEvidence(); return; }
        // Render liveness needs at least three render samples, at least half the window, two or
        // more distinct render signatures, and no signature above three quarters of render
        // samples: a 3/1 split of 4 passes (12 <= 12), a 4/1 split of 5 fails (16 > 15).
        long renderSamples=WATCHDOG_FAMILY_COUNTS.getOrDefault("RENDER_PRESENT",0L); long maxRenderSignatureSamples=0; for(Long count:WATCHDOG_RENDER_SIGNATURE_COUNTS.values()) if(count!=null)maxRenderSignatureSamples=Math.max(maxRenderSignatureSamples,Math.max(0,count)); boolean renderLoopLiveness=renderSamples>=3&&renderSamples*2>=Math.max(1L,watchdogWindowSamples)&&WATCHDOG_RENDER_SIGNATURE_COUNTS.size()>=2&&maxRenderSignatureSamples*4<=renderSamples*3;
        if(renderLoopLiveness){ if(diagnostics!=null)diagnostics.event("CLIENT_RENDER_LOOP_LIVENESS","context="+watchdogContext+" scope="+watchdogScope+" durationMs="+fmtMs(duration)+" renderSamples="+renderSamples+"/"+watchdogWindowSamples+" distinctRenderSignatures="+WATCHDOG_RENDER_SIGNATURE_COUNTS.size()+" maxSignatureSamples="+maxRenderSignatureSamples+" classification=responsive-loop-observed stallSurfaceSuppressed=true executionAllowed=false authority=NONE"); resetWatchdogWindowEvidence(); return; }
        // The stall surface combines context, dominant owner and dominant signature, so different
        // stalling stacks land on separate surfaces.
        String surface="responsiveness/client-stall/"+normalizeContext(watchdogContext)+"/"+normalizeContext(watchdogDominantOwner)+"/"+normalizeContext(watchdogDominantSignature); AdaptiveDiscoverySurfaceRegistry.observe(watchdogScope,surface,durationMs,"client-stall-watchdog-read-only");
        // A family qualifies with at least two samples and at least a third of the window, so 2 of
        // 6 qualifies and 2 of 7 does not; only qualified block-state or self-owned families feed
        // the deferred-opportunity and self-lag consumers.
        String semanticSurface=semanticSurface(watchdogDominantFamily); if(!semanticSurface.isBlank()){AdaptiveDiscoverySurfaceRegistry.observe(watchdogScope,semanticSurface,durationMs,"client-stall-watchdog-semantic-family"); boolean familyQualified=watchdogDominantFamilySamples>=2&&watchdogDominantFamilySamples*3>=Math.max(1,watchdogWindowSamples); String priorSurface=""; if("BLOCKSTATE_DERIVED_CACHE_REBUILD".equals(watchdogDominantFamily)&&familyQualified){priorSurface="forge-registry-rebake/blockstate-cache";AdaptiveSurgicalOpportunityRegistry.observeDeferred(watchdogScope,priorSurface,AdaptiveSurgicalOpportunityRegistry.Family.DERIVED_RESULT_REUSE,"HIGH",durationMs,"fl234-client-stall-blockstate-prior");} if("FAST_LOADING".equals(watchdogDominantFamily)&&familyQualified)AdaptiveSelfLagGovernor.observeOwnedResponsiveness(duration,watchdogTriggerNanos(watchdogScope,watchdogContext)); if(diagnostics!=null)diagnostics.event("CLIENT_STALL_SEMANTIC_ATTRIBUTION","context="+watchdogContext+" scope="+watchdogScope+" family="+watchdogDominantFamily+" familySamples="+watchdogDominantFamilySamples+"/"+watchdogWindowSamples+" qualified="+familyQualified+" surface="+semanticSurface+" priorSurface="+(priorSurface.isBlank()?"none":priorSurface)+" durationMs="+fmtMs(duration)+" transfer=research-prior-only executionAllowed=false authority=NONE");}
        publishActiveClusters(duration);
        if(diagnostics!=null)diagnostics.event("CLIENT_STALL_ATTRIBUTION","context="+watchdogContext+" scope="+watchdogScope+" durationMs="+fmtMs(duration)+" samples="+watchdogWindowSamples+" dominantSamples="+watchdogDominantSamples+" owner="+watchdogDominantOwner+" signature="+watchdogDominantSignature+" family="+watchdogDominantFamily+" familySamples="+watchdogDominantFamilySamples+" stack="+watchdogDominantStack+" resume="+normalizeContext(resumeReason)+" executionAllowed=false authority=NONE");
        // Clearing here marks the evidence as published, so a later boundary or heartbeat does not
        // publish it twice.
        resetWatchdogWindowEvidence();
    }

    /**
     * Clears only per-window evidence; lifetime totals such as watchdogSamples, watchdogReports
     * and watchdogWorstSilentNs survive.
     */
    private static void resetWatchdogWindowEvidence(){
        watchdogWindowSamples=0; watchdogCurrentSignature=""; watchdogCurrentSignatureSamples=0; watchdogDominantSignature=""; watchdogDominantOwner="UNKNOWN"; watchdogDominantStack=""; watchdogDominantSamples=0; WATCHDOG_FAMILY_COUNTS.clear(); WATCHDOG_ACTIVE_CLUSTER_COUNTS.clear(); WATCHDOG_ACTIVE_CLUSTER_STACKS.clear(); WATCHDOG_RENDER_SIGNATURE_COUNTS.clear(); watchdogDominantFamily="UNCLASSIFIED"; watchdogDominantFamilySamples=0; watchdogPendingWorstSilentNs=0;
    }

    /**
     * Trigger is max(100 ms, 3 x heartbeat threshold, 16 x larger budget value). With a 2 ms stage
     * admission and 1 ms probe ceiling the heartbeat floor is max(16, 32) = 32 ms, tripled to 96
     * ms, the budget term is 32 ms, and the trigger is 100 ms.
     */
    private static long watchdogTriggerNanos(GeneratedLoadingArtifacts.Scope scope,String context){
        GeneratedLoadingArtifacts.Scope resolved=scope==null?GeneratedLoadingArtifacts.Scope.DISCOVERY:scope;
        String key=resolved.name()+"|watchdog/"+normalizeContext(context);
        // The state is looked up without creating it; a missing one gives thresholdNanos its
        // environment floor.
        State s=STATES.get(key); long heartbeatThreshold=thresholdNanos(s); AdaptiveWorkingSetBudget.ResearchBudget r=AdaptiveWorkingSetBudget.research(identity);
        long learnedWorkFloor=saturatingMultiply(Math.max(r.stageAdmissionNanos(),r.probeSliceCeilingNanos()),16L);
        return Math.max(WATCHDOG_SAFETY_MIN_TRIGGER_NS,Math.max(saturatingMultiply(heartbeatThreshold,3L),learnedWorkFloor));
    }

    private static void publishActiveClusters(long durationNanos){
        // Clusters are only published alongside a full attribution, so liveness-suppressed windows
        // never reach here.
        if(WATCHDOG_ACTIVE_CLUSTER_COUNTS.isEmpty()||watchdogWindowSamples<=0)return;
        double totalMs=Math.max(0L,durationNanos)/1_000_000.0;
        for(Map.Entry<String,Long> entry:WATCHDOG_ACTIVE_CLUSTER_COUNTS.entrySet()){
            String cluster=clean(entry.getKey()); long count=entry.getValue()==null?0L:Math.max(0L,entry.getValue());
            // A cluster needs at least two samples and at least a quarter of the window; 1 of 2 is
            // skipped on count alone.
            if(cluster.isBlank()||count<2L||count*4L<watchdogWindowSamples)continue;
            // Duration is shared out by sample share: 3 of 8 samples of an 800 ms silence
            // attributes 300 ms.
            double attributedMs=totalMs*Math.min(1.0,(double)count/(double)Math.max(1L,watchdogWindowSamples)); String surface="client-active-work/"+normalizeContext(cluster);
            AdaptiveDiscoverySurfaceRegistry.observe(watchdogScope,surface,attributedMs,"client-stall-watchdog-active-cluster");
            AdaptiveSurgicalOpportunityRegistry.observeDeferred(watchdogScope,surface,AdaptiveSurgicalOpportunityRegistry.Family.UNRESOLVED,"UNKNOWN",attributedMs,"fl235-active-stall-cluster");
            watchdogActiveClusterSurfaces++;
            if(diagnostics!=null)diagnostics.event("CLIENT_STALL_ACTIVE_CLUSTER","context="+watchdogContext+" scope="+watchdogScope+" cluster="+normalizeContext(cluster)+" samples="+count+"/"+watchdogWindowSamples+" attributedMs="+String.format(Locale.ROOT,"%.3f",attributedMs)+" surface="+surface+" stack="+WATCHDOG_ACTIVE_CLUSTER_STACKS.getOrDefault(cluster,"unknown")+" transfer=research-prior-only executionAllowed=false authority=NONE");
        }
    }

    /**
     * Blocked counts as waiting here too, so a thread stuck on a monitor gets no active cluster
     * and may be classed as a world-open wait.
     */
    private static boolean isWaitingState(Thread.State state){ return state==Thread.State.WAITING||state==Thread.State.TIMED_WAITING||state==Thread.State.BLOCKED; }


    // First frame outside JVM, game main loop and framework plumbing names the active work.
    private static String activeClusterKey(StackTraceElement[] stack,Thread.State state,String family){
        // Waiting threads and the specific families are excluded, so clusters describe only
        // generic busy work.
        if(stack==null||stack.length==0||isWaitingState(state))return "";
        if(!("ACTIVE_CLIENT_WORK".equals(family)||"MINECRAFT_OTHER".equals(family)||"FORGE_OTHER".equals(family)||"MOD_OR_LIBRARY_OTHER".equals(family)))return "";
        for(StackTraceElement e:stack){
            if(e==null)continue; String c=clean(e.getClassName()), m=clean(e.getMethodName());
            if(c.isBlank()||c.startsWith("java.")||c.startsWith("jdk.")||c.startsWith("sun.")||c.startsWith("com.sun."))continue;
            // Frames of the game's main client class, event-loop plumbing, the event bus, the mod
            // launcher and mixin machinery are skipped as carriers rather than owners of the work.
            if(c.equals("net.minecraft.client.Minecraft")||c.contains("WorldOpenFlows")||c.contains("BlockableEventLoop")||c.startsWith("net.minecraftforge.eventbus.")||c.startsWith("cpw.mods.modlauncher.")||c.startsWith("org.spongepowered.asm."))continue;
            // The method is appended unless it starts with "m_" or "lambda$" or is blank, so a
            // frame a.b.Foo$Bar#loadAll becomes "foo-bar-loadall".
            String cls=shortClass(c).replace('$','-'); String method=(m.startsWith("m_")||m.startsWith("lambda$")||m.isBlank())?"":"-"+m; return normalizeContext(cls+method);
        }
        return "";
    }

    /**
     * Scans the whole stack setting flags, then picks one family in fixed priority order.
     */
    private static String stackFamily(StackTraceElement[] stack,Thread.State threadState){
        if(stack==null||stack.length==0)return "UNCLASSIFIED";
        boolean blockStateCache=false,worldOpenWait=false,classLoading=false,networkWait=false,renreLio=false,forge=false,minecraft=false; int concreteDepth=0;
        boolean directRenderPresent=false; boolean directCooperativeEventLoop=false;
        // Render and cooperative-loop frames only count among the first two non-JVM frames, so a
        // render call deep under other work does not make the sample render-bound.
        for(StackTraceElement e:stack){if(e==null)continue;String c=clean(e.getClassName()),m=clean(e.getMethodName());boolean infrastructureJvm=c.startsWith("java.")||c.startsWith("jdk.")||c.startsWith("sun.")||c.startsWith("com.sun.");if(!infrastructureJvm){if(concreteDepth<=1&&isDirectRenderPresentFrame(c,m))directRenderPresent=true;if(concreteDepth<=1&&isCooperativeLoadingEventLoopFrame(c,m))directCooperativeEventLoop=true;concreteDepth++;}
            if(c.startsWith("org.renrelio."))renreLio=true;if(c.startsWith("net.minecraftforge.")||c.startsWith("cpw.mods."))forge=true;if(c.startsWith("net.minecraft."))minecraft=true;
            if(c.contains("BlockBehaviour$BlockStateBase$Cache")||(c.contains("BlockBehaviour$BlockStateBase")&&"m_60611_".equals(m)))blockStateCache=true;
            if(c.contains("WorldOpenFlows")||c.contains("BlockableEventLoop"))worldOpenWait=true;
            if(c.contains("ClassLoader")||c.contains("ModuleClassLoader"))classLoading=true;
            if(c.contains("SocketDispatcher")||c.contains("NioSocketImpl")||c.contains("SSLSocket"))networkWait=true;}
        // Block-state cache rebuild, class loading and network waits outrank everything, then
        // direct event-loop and render frames, then this project's own code.
        if(blockStateCache)return "BLOCKSTATE_DERIVED_CACHE_REBUILD";
        if(classLoading)return "CLASS_LOADING";
        if(networkWait)return "NETWORK_WAIT";
        if(directCooperativeEventLoop)return "COOPERATIVE_EVENT_LOOP";
        if(directRenderPresent)return "RENDER_PRESENT";
        if(renreLio)return "FAST_LOADING";
        // A world-open or event-loop frame while waiting or blocked is a wait; while running it is
        // active client work.
        if(worldOpenWait&&isWaitingState(threadState))return "WORLD_OPEN_WAIT";
        if(worldOpenWait)return "ACTIVE_CLIENT_WORK";
        if(forge)return "FORGE_OTHER"; if(minecraft)return "MINECRAFT_OTHER"; return "MOD_OR_LIBRARY_OTHER";
    }



    /**
     * Matches swap-buffer calls, any OpenGL binding frame, and frame flip, draw and clear frames
     * of the render system or state manager.
     */
    private static boolean isDirectRenderPresentFrame(String className,String methodName){
        String c=clean(className), m=clean(methodName);
        if(c.startsWith("org.lwjgl.glfw.GLFW")&&"glfwSwapBuffers".equals(m))return true;
        if(c.startsWith("org.lwjgl.opengl."))return true;
        if(c.equals("com.mojang.blaze3d.systems.RenderSystem")&&("flipFrame".equals(m)||"drawElements".equals(m)||"clear".equals(m)))return true;
        if(c.equals("com.mojang.blaze3d.platform.GlStateManager")&&(m.startsWith("_")||m.startsWith("gl")))return true;
        return false;
    }


    /**
     * Matches event polling and waiting, the tick methods of the listed waiter and window classes,
     * and FPS limiting, which pump events while the game is still responsive.
     */
    private static boolean isCooperativeLoadingEventLoopFrame(String className,String methodName){
        String c=clean(className), m=clean(methodName);
        if(c.startsWith("org.lwjgl.glfw.GLFW")&&("glfwPollEvents".equals(m)||"glfwWaitEventsTimeout".equals(m)))return true;
        if(c.endsWith(".BackgroundWaiter")&&"runAndTick".equals(m))return true;
        if(c.endsWith(".ImmediateWindowHandler")&&"renderTick".equals(m))return true;
        if(c.endsWith(".DisplayWindow")&&"periodicTick".equals(m))return true;
        return c.equals("com.mojang.blaze3d.systems.RenderSystem")&&"limitDisplayFPS".equals(m);
    }

    /**
     * The cooperative-loop family and unknown families map to empty, so no semantic surface is
     * observed for them.
     */
    private static String semanticSurface(String family){ if(family==null)return ""; return switch(family){
        case "BLOCKSTATE_DERIVED_CACHE_REBUILD"->"blockstate-derived-cache/rebuild";
        case "WORLD_OPEN_WAIT"->"world-open/blockable-event-loop-wait";
        case "ACTIVE_CLIENT_WORK"->"world-open/active-client-work";
        case "CLASS_LOADING"->"classloading/world-entry-demand-load";
        case "NETWORK_WAIT"->"network/loading-wait";
        case "RENDER_PRESENT"->"render/loading-present";
        case "COOPERATIVE_EVENT_LOOP"->"";
        case "FAST_LOADING"->"self/renrelio-client-stall";
        default->""; }; }

    private static String stackOwner(StackTraceElement[] stack){
        if(stack==null) return "UNKNOWN";
        // The first non-JVM frame decides the owner; a stack made only of JVM frames, or an empty
        // one, gives JVM_WAIT.
        for(StackTraceElement e:stack){ if(e==null)continue; String c=clean(e.getClassName()); if(c.startsWith("java.")||c.startsWith("jdk.")||c.startsWith("sun.")||c.startsWith("com.sun."))continue; if(c.startsWith("org.renrelio."))return"FAST_LOADING"; if(c.startsWith("net.minecraft."))return"MINECRAFT"; if(c.startsWith("net.minecraftforge.")||c.startsWith("cpw.mods."))return"FORGE"; if(c.startsWith("org.lwjgl."))return"LWJGL"; return"MOD_OR_LIBRARY";} return "JVM_WAIT";
    }
    private static String compactStack(StackTraceElement[] stack){
        // Keeps at most eight frames after skipping java.lang.Thread frames such as the capture
        // call itself, joined by '>' with line numbers when known, for example
        // "Foo#load:42>Bar#run".
        if(stack==null||stack.length==0)return"empty"; StringBuilder b=new StringBuilder(); int added=0; for(StackTraceElement e:stack){ if(e==null)continue; String c=clean(e.getClassName()); if(c.startsWith("java.lang.Thread"))continue; if(added++>=8)break; if(b.length()>0)b.append('>'); b.append(shortClass(c)).append('#').append(clean(e.getMethodName())); if(e.getLineNumber()>=0)b.append(':').append(e.getLineNumber()); } return b.length()==0?"empty":b.toString();
    }
    // 64-bit FNV-1a over the top twelve non-Thread frames.
    private static String stackSignature(StackTraceElement[] stack){
        // A null or empty stack yields the bare offset-basis hash; line numbers are left out, so
        // the same call path hashes the same across lines.
        long h=0xcbf29ce484222325L; if(stack!=null){ int included=0; for(StackTraceElement e:stack){ if(e==null)continue; String c=clean(e.getClassName()); if(c.startsWith("java.lang.Thread"))continue; String part=c+"#"+clean(e.getMethodName()); for(int i=0;i<part.length();i++){ h^=part.charAt(i); h*=0x100000001b3L; } if(++included>=12)break; } }
        return String.format(Locale.ROOT,"%016x",h);
    }
    /**
     * Very long simple names keep their last 48 characters.
     */
    private static String shortClass(String className){ int dot=className.lastIndexOf('.'); String s=dot>=0?className.substring(dot+1):className; return s.length()>48?s.substring(s.length()-48):s; }

    /**
     * Self-owned work is judged against max(learned threshold, requested budget, 1 ns) and always
     * reported to the self-lag governor, stall or not; a 12 ms slice with a 5 ms request and 8 ms
     * floor exceeds its 8 ms budget.
     */
    static synchronized void ownedSlice(GeneratedLoadingArtifacts.Scope scope,String context,long costNanos,long requestedBudgetNanos,boolean sliceable){
        // ownedSlice never updates the smoothed gap, so unless the state has three samples from
        // elsewhere its threshold is the environment floor.
        if(costNanos<=0)return; ownedSlices++; State s=state(scope,"owned/"+normalizeContext(context)); long adaptive=Math.max(thresholdNanos(s),Math.max(1L,requestedBudgetNanos));
        AdaptiveSelfLagGovernor.observeOwnedResponsiveness(costNanos,adaptive);
        // Owned stalls count only in ownedStalls and the state's stall count, not in the heartbeat
        // stall totals or severe counts.
        if(costNanos<=adaptive)return; ownedStalls++; s.stallCount++; s.worstGapNs=Math.max(s.worstGapNs,costNanos); s.lastEpochMs=System.currentTimeMillis(); dirty=true;
        String semantic="responsiveness/owned/"+normalizeContext(context); AdaptiveDiscoverySurfaceRegistry.observe(s.scope,semantic,costNanos/1_000_000.0,"renrelio-owned-responsiveness"); AdaptiveSurgicalSelfRepair.observeOwnedWork("CLIENT_RESPONSIVENESS_"+normalizeContext(context),costNanos,adaptive,sliceable); if(diagnostics!=null)diagnostics.event("CLIENT_RESPONSIVENESS_OWNED_STALL","context="+normalizeContext(context)+" scope="+s.scope+" costMs="+fmtMs(costNanos)+" adaptiveBudgetMs="+fmtMs(adaptive)+" sliceable="+sliceable+" action=self-repair authority=NONE");
    }

    static synchronized ResearchSignal researchSignal(String surface){
        // Only client-heartbeat and owned surfaces are answered; other responsiveness surfaces
        // return an empty signal.
        String raw=clean(surface); if(!raw.startsWith("responsiveness/")) return new ResearchSignal(false,false,0,0,0,0,0);
        boolean owned=raw.startsWith("responsiveness/owned/"); if(!owned&&!raw.startsWith("responsiveness/client-heartbeat/")) return new ResearchSignal(false,false,0,0,0,0,0); String context=raw.substring(owned?"responsiveness/owned/".length():"responsiveness/client-heartbeat/".length());
        // The most recently updated state whose context matches the surface's context wins,
        // across all scopes.
        String suffix=normalizeContext(context); String wanted=normalizeContext(owned?"owned/"+suffix:suffix); State best=null; for(State s:STATES.values()) if(s!=null&&normalizeContext(s.context).equals(wanted)&&(best==null||s.lastEpochMs>best.lastEpochMs)) best=s;
        // When nothing matches, the owned flag still reflects which surface kind was asked about.
        if(best==null) return new ResearchSignal(false,owned,0,0,0,0,0);
        return new ResearchSignal(true,owned,best.samples,best.stallCount,Math.round(best.ewmaGapNs),best.worstGapNs,thresholdNanos(best));
    }

    /**
     * Read-only snapshot of lifetime counters; it is not reset by window or flush activity.
     */
    static synchronized String summary(){ return "contexts="+STATES.size()+" heartbeats="+heartbeatSamples+" stalls="+stalls+" severe="+severeStalls+" worstMs="+fmtMs(worstGapNs)+" expectedSilences="+expectedSilentIntervals+" contextTransitions="+contextTransitions+" lifecycleBoundaries="+lifecycleBoundaries+" ownedSlices="+ownedSlices+" ownedStalls="+ownedStalls+" watchdogSamples="+watchdogSamples+" watchdogReports="+watchdogReports+" watchdogAttributions="+watchdogAttributions+" watchdogWorstMs="+fmtMs(watchdogWorstSilentNs)+" activeClusterSurfaces="+watchdogActiveClusterSurfaces+" threadIdentity="+watchdogClientThreadSource+"/"+watchdogClientThreadConfidence+" threadHandoffs="+watchdogClientThreadHandoffs+" rejectedThreadBinds="+watchdogRejectedThreadBinds+" boundaryThreadMismatches="+watchdogBoundaryThreadMismatches+" deferredWindows="+watchdogDeferredWindows; }
    /**
     * Writes all states to a sibling temp file and then moves it over the target, atomically when
     * the filesystem allows and as a plain replace otherwise; any failure leaves dirty set so the
     * next flush tries again.
     */
    static synchronized void flush(){ if(!dirty||file==null)return; try{Files.createDirectories(file.getParent()); StringBuilder b=new StringBuilder("#").append(SCHEMA).append('\n'); for(State s:STATES.values())b.append(String.join("\t",SCHEMA,clean(s.context),s.scope.name(),Long.toString(s.samples),Long.toString(s.stallCount),Long.toString(s.severeCount),Double.toString(s.ewmaGapNs),Double.toString(s.ewmaDeviationNs),Long.toString(s.worstGapNs),Long.toString(s.lastEpochMs))).append('\n'); Path tmp=file.resolveSibling(file.getFileName()+".tmp"); Files.writeString(tmp,b.toString(),StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING,StandardOpenOption.WRITE); try{Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(Throwable noAtomic){Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING);} dirty=false;}catch(Throwable ignored){} }

    /**
     * Creates the state when absent without adding a sample, and logs only gaps at or above the
     * state's threshold, so short expected gaps stay silent.
     */
    private static void expectedSilence(GeneratedLoadingArtifacts.Scope scope,String context,long gap,String reason){ expectedSilentIntervals++; State s=state(scope,context); long reportingFloor=thresholdNanos(s); if(gap>=reportingFloor&&diagnostics!=null)diagnostics.event("CLIENT_RESPONSIVENESS_EXPECTED_SILENCE","context="+normalizeContext(context)+" scope="+s.scope+" gapMs="+fmtMs(gap)+" thresholdMs="+fmtMs(reportingFloor)+" reason="+normalizeContext(reason)+" continuity=broken executionAllowed=false authority=NONE"); }
    /**
     * The context is normalized before keying, so "Load World" and "load_world" share one state.
     */
    private static State state(GeneratedLoadingArtifacts.Scope scope,String context){ GeneratedLoadingArtifacts.Scope s=scope==null?GeneratedLoadingArtifacts.Scope.DISCOVERY:scope; String c=normalizeContext(context); String key=s.name()+"|"+c; return STATES.computeIfAbsent(key,ignored->new State(c,s)); }
    /**
     * The first sample seeds the smoothed gap with the gap and the deviation with a quarter of it;
     * later samples use weight 1/8, so 50 ms and 10 ms with a 58 ms gap become 51 ms and 9.75 ms.
     */
    private static void observeNormal(State s,long gap){ double g=gap; if(s.samples<=0||s.ewmaGapNs<=0){s.ewmaGapNs=g;s.ewmaDeviationNs=g*0.25;}else{ double delta=Math.abs(g-s.ewmaGapNs); s.ewmaGapNs=s.ewmaGapNs*0.875+g*0.125; s.ewmaDeviationNs=s.ewmaDeviationNs*0.875+delta*0.125; } s.samples++; s.worstGapNs=Math.max(s.worstGapNs,gap); s.lastEpochMs=System.currentTimeMillis(); dirty=true; }
    // Learned gap plus headroom once three samples exist, never below the environment floor.
    private static long thresholdNanos(State s){ AdaptiveWorkingSetBudget.ResearchBudget r=AdaptiveWorkingSetBudget.research(identity); long environmentFloor=Math.max(r.stageAdmissionNanos()*8L,r.probeSliceCeilingNanos()*32L); if(s==null||s.samples<3||s.ewmaGapNs<=0)return environmentFloor; double learned=s.ewmaGapNs+Math.max(s.ewmaGapNs*1.75,s.ewmaDeviationNs*8.0); long candidate=learned>=Long.MAX_VALUE?Long.MAX_VALUE:Math.max(1L,Math.round(learned)); return Math.max(environmentFloor,candidate); }
    /**
     * Rows go through state(), so a duplicate key is overwritten by its last row; an unknown scope
     * or malformed number clears every state loaded so far.
     */
    private static void read(){ if(file==null||!Files.isRegularFile(file))return; try{for(String line:Files.readAllLines(file,StandardCharsets.UTF_8)){ if(line==null||line.isBlank()||line.startsWith("#"))continue; String[] a=line.split("\t",-1); if(a.length<10||(!SCHEMA.equals(a[0])&&!LEGACY_SCHEMA.equals(a[0])))continue; GeneratedLoadingArtifacts.Scope scope=GeneratedLoadingArtifacts.Scope.valueOf(a[2]); State s=state(scope,a[1]); boolean legacy=LEGACY_SCHEMA.equals(a[0]); s.samples=legacy?0:Long.parseLong(a[3]); s.stallCount=Long.parseLong(a[4]); s.severeCount=Long.parseLong(a[5]); s.ewmaGapNs=legacy?0.0:Double.parseDouble(a[6]); s.ewmaDeviationNs=legacy?0.0:Double.parseDouble(a[7]); s.worstGapNs=Long.parseLong(a[8]); s.lastEpochMs=Long.parseLong(a[9]); if(legacy)dirty=true; }}catch(Throwable ignored){STATES.clear();} }
    /**
     * Nonpositive inputs yield 0 and overflow clamps to Long.MAX_VALUE, so doubled or tripled
     * thresholds never wrap negative.
     */
    private static long saturatingMultiply(long value,long multiplier){ if(value<=0||multiplier<=0)return 0L; if(value>Long.MAX_VALUE/multiplier)return Long.MAX_VALUE; return value*multiplier; }
    /**
     * Lowercases, turns spaces and underscores into hyphens, collapses double slashes, maps blank
     * to "unknown" and caps at 120 characters; "Client_World Load" becomes "client-world-load".
     */
    private static String normalizeContext(String value){ String s=clean(value).toLowerCase(Locale.ROOT).replace(' ', '-').replace('_','-'); while(s.contains("//"))s=s.replace("//","/"); if(s.isBlank())return "unknown"; return s.length()>120?s.substring(0,120):s; }
    /**
     * Negative durations print as 0.000.
     */
    private static String fmtMs(long nanos){ return String.format(Locale.ROOT,"%.3f",Math.max(0L,nanos)/1_000_000.0); }
    /**
     * Tabs and line breaks become spaces so a value can never split a file row or an event line.
     */
    private static String clean(String s){ return s==null?"":s.replace('\t',' ').replace('\r',' ').replace('\n',' ').trim(); }
}
