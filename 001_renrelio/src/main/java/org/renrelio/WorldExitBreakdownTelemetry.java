/*
 * Measures how long leaving a world takes and where the server thread spends that time. A session
 * begins on a client level unload of an integrated server, or at server stopping. A low-priority
 * daemon sampler thread then reads the server thread's stack every 100 ms and sorts each sample
 * into a bucket; samples that fit no bucket are also counted by stack signature. Lifecycle hooks
 * stamp stage boundaries, and finish turns the timestamps and counts into phase spans, reports
 * them and appends a row to a bounded TSV history. A generation counter, together with the active
 * reference, lets each sampler notice that its session was replaced, cancelled or finished;
 * configure must run first to set the output file and runtime kind.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class WorldExitBreakdownTelemetry {
    /**
     * SCHEMA is written as the first column of every row and in the "#" header line; rows tagged
     * with either older schema name are kept when the file is rewritten.
     */
    private static final String SCHEMA = "renrelio-world-exit-breakdown-v3";
    private static final String LEGACY_SCHEMA_V2 = "renrelio-world-exit-breakdown-v2";
    private static final String LEGACY_SCHEMA_V1 = "renrelio-world-exit-breakdown-v1";
    /**
     * Every sample count becomes estimated milliseconds by multiplying by this period, so 12 OTHER
     * samples report as 1200 ms.
     */
    private static final long SAMPLE_MS = 100L;
    /**
     * 900,000 ms (15 minutes) after the session start, the sampler loop stops regardless of
     * progress.
     */
    private static final long MAX_SAMPLE_MS = 15L * 60L * 1000L;
    /**
     * Each signature map holds at most 32 distinct keys, and later new keys only raise an overflow
     * count; output lists at most 8 per profile.
     */
    private static final int MAX_OTHER_SIGNATURES = 32;
    private static final int EMIT_OTHER_SIGNATURES = 8;

    /**
     * Declaration order fixes the order of the per-bucket TSV columns and surface observations;
     * classification priority is coded separately in classify.
     */
    private enum Bucket { SAVE, FLUSH, STORAGE_CLOSE, EXECUTOR_SHUTDOWN, FORGE_CALLBACK, IO_WAIT, OTHER }

    /**
     * One world exit attempt. Sample maps are guarded by this object's own monitor, while
     * timestamps and flags are volatile because hooks write them under the class lock and the
     * sampler reads them without it.
     */
    private static final class ExitSession {
        final long generation;
        final long startNs;
        final long startEpochMs;
        final String source;
        final boolean clientOrigin;
        /**
         * Pre-filled with zero for every bucket by the constructor, so snapshots always carry
         * every key.
         */
        final EnumMap<Bucket, Long> samples = new EnumMap<>(Bucket.class);
        final HashMap<String, Long> otherSignatures = new HashMap<>();
        /**
         * Keyed by the number of server level unloads seen when the sample was taken: 0 means
         * before the first unload, n means after the nth.
         */
        final HashMap<Integer, HashMap<String, Long>> otherByUnloadOrdinal = new HashMap<>();
        final HashMap<Integer, Long> otherOverflowByUnloadOrdinal = new HashMap<>();
        long otherSignatureOverflow;
        /**
         * A value of -1 marks each nanosecond timestamp as unset; span turns any unset endpoint
         * into -1, which fmt prints as "na".
         */
        volatile long stoppingNs = -1L;
        volatile long firstServerLevelUnloadNs = -1L;
        volatile long lastServerLevelUnloadNs = -1L;
        volatile int serverLevelUnloads;
        volatile long serverThreadDeadNs = -1L;
        volatile Thread serverThread;
        volatile boolean cancelled;
        volatile boolean emitted;

        /**
         * startEpochMs is wall-clock time for the row's date column, while startNs is the
         * monotonic base for every span.
         */
        ExitSession(long generation, long startNs, String source, boolean clientOrigin) {
            this.generation = generation;
            this.startNs = startNs;
            this.startEpochMs = System.currentTimeMillis();
            this.source = clean(source);
            this.clientOrigin = clientOrigin;
            for (Bucket b : Bucket.values()) {
                this.samples.put(b, 0L);
            }
        }

        /**
         * Every call adds one to the bucket count; an OTHER sample with a non-blank signature is
         * also counted twice more, overall and per unload ordinal, each map with its own 32-key
         * cap. For example, with 32 signatures already held, a new 33rd one raises
         * otherSignatureOverflow while an existing one keeps counting.
         */
        synchronized void sample(Bucket b, String otherSignature) {
            this.samples.put(b, this.samples.getOrDefault(b, 0L) + 1L);
            if (b == Bucket.OTHER && otherSignature != null && !otherSignature.isBlank()) {
                Long existing = this.otherSignatures.get(otherSignature);
                if (existing != null) {
                    this.otherSignatures.put(otherSignature, existing + 1L);
                } else if (this.otherSignatures.size() < MAX_OTHER_SIGNATURES) {
                    this.otherSignatures.put(otherSignature, 1L);
                } else {
                    this.otherSignatureOverflow++;
                }

                // Signatures are also tracked per number of level unloads seen so far
                int ordinal = Math.max(0, this.serverLevelUnloads);
                // A phase map is created lazily the first time an OTHER sample arrives after a
                // given number of unloads.
                HashMap<String, Long> phase = this.otherByUnloadOrdinal.computeIfAbsent(ordinal, ignored -> new HashMap<>());
                Long phaseExisting = phase.get(otherSignature);
                if (phaseExisting != null) {
                    phase.put(otherSignature, phaseExisting + 1L);
                } else if (phase.size() < MAX_OTHER_SIGNATURES) {
                    phase.put(otherSignature, 1L);
                } else {
                    // Per-ordinal overflow is tracked separately from the overall overflow, so the
                    // two can differ for the same session.
                    this.otherOverflowByUnloadOrdinal.put(ordinal, this.otherOverflowByUnloadOrdinal.getOrDefault(ordinal, 0L) + 1L);
                }
            }
        }

        /**
         * These accessors return copies taken under the session lock, so finish can sort and
         * format them while the sampler keeps writing.
         */
        synchronized Map<Bucket, Long> snapshotSamples() {
            return new EnumMap<>(this.samples);
        }

        synchronized Map<String, Long> snapshotOtherSignatures() {
            return new HashMap<>(this.otherSignatures);
        }

        synchronized long otherSignatureOverflow() {
            return this.otherSignatureOverflow;
        }

        synchronized Map<String, Long> snapshotOtherSignaturesForOrdinal(int ordinal) {
            HashMap<String, Long> phase = this.otherByUnloadOrdinal.get(ordinal);
            // An ordinal with no OTHER samples yields an empty map, which formatOtherProfile
            // renders as "none" when its overflow is also zero.
            return phase == null ? Map.of() : new HashMap<>(phase);
        }

        synchronized long otherSignatureOverflowForOrdinal(int ordinal) {
            return this.otherOverflowByUnloadOrdinal.getOrDefault(ordinal, 0L);
        }
    }

    /**
     * Set only by configure; a null file turns off the TSV append while diagnostics events still
     * fire.
     */
    private static Path file;
    private static SessionDiagnostics diagnostics;
    private static boolean clientRuntime;
    /**
     * Incremented on every session start, cancel, replacement, reconfigure and finish; a sampler
     * exits as soon as this differs from its session's generation.
     */
    private static final AtomicLong generation = new AtomicLong();
    private static volatile ExitSession active;

    private WorldExitBreakdownTelemetry() {}

    /**
     * Reconfiguring cancels any running session without emitting it; its sampler sees the
     * cancelled flag or generation change and stops.
     */
    static synchronized void configure(Path dataDir, SessionDiagnostics diag, boolean isClientRuntime) {
        file = dataDir == null ? null : dataDir.resolve("world-exit-breakdown-v1.tsv");
        diagnostics = diag;
        clientRuntime = isClientRuntime;
        ExitSession old = active;
        if (old != null) {
            old.cancelled = true;
        }
        active = null;
        generation.incrementAndGet();
    }

    /**
     * Acts only on a client runtime with a local integrated server. A client-origin session that
     * has not reached server stopping is replaced by a fresh one and noted in diagnostics; a
     * server-origin or already-stopping session makes this call return without starting anything.
     */
    static synchronized void onClientLevelUnload(String sourceDimension, boolean localIntegratedServer) {
        if (!clientRuntime || !localIntegratedServer) {
            return;
        }
        ExitSession current = active;
        if (current != null) {
            if (!current.clientOrigin || current.stoppingNs >= 0L) return;
            current.cancelled = true; active = null; generation.incrementAndGet();
            SessionDiagnostics d = diagnostics;
            if (d != null) d.event("WORLD_EXIT_BREAKDOWN_REPLACED", "reason=newer-client-unload oldSource=" + current.source + " newSource=" + clean(sourceDimension));
        }
        startSession(sourceDimension, true, null);
    }

    /**
     * A client level load while a client-origin session is still before server stopping cancels it
     * with no row written; later or server-origin sessions are left running.
     */
    static synchronized void onClientLevelLoad(String destinationDimension) {
        ExitSession s = active;
        if (s == null) return;
        if (!s.clientOrigin || s.stoppingNs >= 0L) return;
        s.cancelled = true; active = null; generation.incrementAndGet();
        SessionDiagnostics d = diagnostics;
        if (d != null) d.event("WORLD_EXIT_BREAKDOWN_CANCELLED", "reason=client-level-load destination=" + clean(destinationDimension));
    }

    /**
     * With no active session, one is started here, with source "unknown" on a client or
     * "dedicated-server" otherwise and the calling thread as the server thread. Only the first
     * stopping timestamp is kept, but each call re-sends the stage event and rebinds serverThread
     * to the caller.
     */
    static synchronized void onServerStopping() {
        long now = System.nanoTime();
        ExitSession s = active;
        if (s == null) {
            s = startSession(clientRuntime ? "unknown" : "dedicated-server", clientRuntime, Thread.currentThread());
        }
        if (s == null) return;
        if (s.stoppingNs < 0L) s.stoppingNs = now;
        s.serverThread = Thread.currentThread();
        SessionDiagnostics d = diagnostics;
        if (d != null) d.event("WORLD_EXIT_BREAKDOWN_STAGE", "stage=SERVER_STOPPING boundaryMs=" + fmt(msSince(s.startNs, now)));
    }

    /**
     * Unloads are counted only while a session is active; the first and last timestamps bracket
     * level-unload-span, and the event's ordinal is the 1-based count after incrementing.
     */
    static synchronized void onServerLevelUnload(String dimension) {
        ExitSession s = active;
        if (s == null) return;
        long now = System.nanoTime();
        if (s.firstServerLevelUnloadNs < 0L) s.firstServerLevelUnloadNs = now;
        s.lastServerLevelUnloadNs = now;
        s.serverLevelUnloads++;
        SessionDiagnostics d = diagnostics;
        if (d != null) d.event("WORLD_EXIT_BREAKDOWN_STAGE", "stage=SERVER_LEVEL_UNLOAD dimension=" + clean(dimension) + " ordinal=" + s.serverLevelUnloads + " boundaryMs=" + fmt(msSince(s.startNs, now)));
    }

    static synchronized void onTitleScreen() {
        ExitSession s = active;
        // Only client-origin sessions end at the title screen; server-origin ones are finished by
        // the sampler.
        if (s == null || !s.clientOrigin) return;
        finish(s, System.nanoTime(), "MENU");
    }

    /**
     * Every caller holds the class lock. The generation is incremented before the session is
     * built, so the new session's generation equals the current counter and the sampler loop's
     * check passes. The sampler is a daemon so it does not keep the JVM running.
     */
    private static ExitSession startSession(String source, boolean clientOrigin, Thread knownServerThread) {
        long gen = generation.incrementAndGet();
        ExitSession s = new ExitSession(gen, System.nanoTime(), source, clientOrigin);
        s.serverThread = knownServerThread != null ? knownServerThread : findServerThread();
        active = s;
        Thread sampler = new Thread(() -> sampleLoop(s), "RenreLio-WorldExitSampler");
        sampler.setDaemon(true);
        sampler.setPriority(Thread.MIN_PRIORITY);
        sampler.start();
        SessionDiagnostics d = diagnostics;
        if (d != null) d.event("WORLD_EXIT_BREAKDOWN_BEGIN", "source=" + s.source + " clientOrigin=" + clientOrigin + " serverThread=" + threadName(s.serverThread));
        return s;
    }

    private static void sampleLoop(ExitSession s) {
        long deadlineNs = s.startNs + MAX_SAMPLE_MS * 1_000_000L;
        // Each pass continues only while the session is uncancelled, unemitted, still active, on
        // the same generation and within the 15-minute deadline.
        while (!s.cancelled && !s.emitted && s == active && generation.get() == s.generation && System.nanoTime() < deadlineNs) {
            try {
                Thread t = s.serverThread;
                // A missing or dead thread triggers a fresh search; if nothing alive is found, t
                // keeps the dead thread so the branch below records its death.
                if (t == null || !t.isAlive()) {
                    Thread found = findServerThread();
                    if (found != null && found.isAlive()) { s.serverThread = found; t = found; }
                }
                if (t != null) {
                    // For a server-origin session, server thread death ends the session as
                    // SERVER_THREAD_TERMINATED, re-checked under the class lock since a hook may
                    // have finished or replaced it meanwhile. A client-origin session only
                    // timestamps the death and keeps looping until the title screen or
                    // cancellation.
                    if (!t.isAlive()) {
                        if (s.serverThreadDeadNs < 0L) s.serverThreadDeadNs = System.nanoTime();
                        if (!s.clientOrigin) {
                            synchronized (WorldExitBreakdownTelemetry.class) {
                                if (s == active && !s.emitted) finish(s, System.nanoTime(), "SERVER_THREAD_TERMINATED");
                            }
                            return;
                        }
                    } else {
                        // Stack and state are read in two calls, so they can describe slightly
                        // different moments of the thread.
                        StackTraceElement[] stack = t.getStackTrace();
                        Thread.State state = t.getState();
                        Bucket bucket = classify(state, stack);
                        // A signature string is built only for OTHER samples, keeping the common
                        // case cheap.
                        s.sample(bucket, bucket == Bucket.OTHER ? otherSignature(state, stack) : null);
                    }
                }
                Thread.sleep(SAMPLE_MS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt(); return;
            } catch (Throwable ignored) {}
        }
        // When the loop ends through the deadline rather than a return, only a server-origin
        // session that is still active emits SAMPLER_TIMEOUT; a replaced session stays silent, and
        // a client-origin one stays active until the title screen or cancellation.
        if (!s.clientOrigin && !s.cancelled && !s.emitted) {
            synchronized (WorldExitBreakdownTelemetry.class) {
                if (s == active && !s.emitted) finish(s, System.nanoTime(), "SAMPLER_TIMEOUT");
            }
        }
    }

    /**
     * Builds the thread state followed by up to 7 frames, skipping java., jdk. and sun. classes,
     * each as ShortClass#method joined by '>', e.g. "RUNNABLE>Foo#bar>Baz#run". When every frame
     * is a JDK frame, the top frame is used anyway, so a parked thread still gets a signature.
     */
    private static String otherSignature(Thread.State state, StackTraceElement[] stack) {
        StringBuilder out = new StringBuilder();
        out.append(state == null ? "UNKNOWN" : state.name());
        int added = 0;
        if (stack != null) {
            for (StackTraceElement e : stack) {
                if (e == null) continue;
                String cls = e.getClassName();
                if (cls == null || cls.isBlank() || cls.startsWith("java.") || cls.startsWith("jdk.") || cls.startsWith("sun.")) continue;
                // The post-increment tests the count before adding, so the 8th qualifying frame
                // breaks the loop and at most 7 are appended.
                if (added++ >= 7) break;
                out.append('>').append(shortClass(cls)).append('#').append(clean(e.getMethodName()));
            }
        }
        if (added == 0 && stack != null && stack.length > 0 && stack[0] != null) {
            StackTraceElement e = stack[0];
            out.append('>').append(shortClass(e.getClassName())).append('#').append(clean(e.getMethodName()));
        }
        return clean(out.toString());
    }

    /**
     * Drops the nested-class suffix and the package, so "a.b.Outer$Inner" becomes "Outer"; a '$'
     * at index 0 is kept as-is.
     */
    private static String shortClass(String cls) {
        if (cls == null) return "";
        int dollar = cls.indexOf('$');
        String base = dollar > 0 ? cls.substring(0, dollar) : cls;
        int dot = base.lastIndexOf('.');
        return dot >= 0 ? base.substring(dot + 1) : base;
    }

    /**
     * Sorts by count descending, with ties broken by signature ascending, and lists the first 8 as
     * signature~ms joined by '|', then any overflow. For example, {A:5, B:5, C:2} with overflow 3
     * gives "A~500ms|B~500ms|C~200ms|overflow~300ms". Entries past the 8th are dropped from the
     * text but not added to overflow.
     */
    private static String formatOtherProfile(Map<String, Long> signatures, long overflow) {
        if ((signatures == null || signatures.isEmpty()) && overflow <= 0L) return "none";
        ArrayList<Map.Entry<String, Long>> entries = new ArrayList<>();
        if (signatures != null) entries.addAll(signatures.entrySet());
        entries.sort(Comparator.<Map.Entry<String, Long>>comparingLong(e -> e.getValue()).reversed().thenComparing(Map.Entry::getKey));
        StringBuilder out = new StringBuilder();
        int limit = Math.min(EMIT_OTHER_SIGNATURES, entries.size());
        for (int i = 0; i < limit; i++) {
            if (i > 0) out.append('|');
            Map.Entry<String, Long> e = entries.get(i);
            out.append(clean(e.getKey())).append('~').append(e.getValue().longValue() * SAMPLE_MS).append("ms");
        }
        if (overflow > 0L) {
            if (out.length() > 0) out.append('|');
            out.append("overflow~").append(overflow * SAMPLE_MS).append("ms");
        }
        return out.length() == 0 ? "none" : out.toString();
    }

    // Buckets are checked in priority order; the first one matching any frame wins.
    private static Bucket classify(Thread.State state, StackTraceElement[] stack) {
        // Flags are gathered over the whole stack on lowercased names, so any frame at any depth
        // can set a bucket. For example, a stack holding both a flush method and a region-file
        // class reports FLUSH because flush is tested before storage.
        boolean io = false, forge = false, executor = false, storage = false, flush = false, save = false;
        if (stack != null) {
            for (StackTraceElement e : stack) {
                if (e == null) continue;
                String cls = lower(e.getClassName()), method = lower(e.getMethodName()), both = cls + "#" + method;
                save |= method.contains("save") || both.contains("saveall") || both.contains("saveeverything") || both.contains("autosave");
                // "synchroniz" matches both synchronize and synchronized method names.
                flush |= method.contains("flush") || method.equals("force") || method.contains("synchroniz") || method.equals("sync");
                storage |= cls.contains("regionfile") || cls.contains("chunkstorage") || cls.contains("levelstorage") || cls.contains("dimensiondatastorage") || cls.contains("ioworker") || (cls.contains("storage") && method.contains("close"));
                executor |= method.contains("shutdown") || method.contains("awaittermination") || method.equals("join") || cls.contains("threadedmailbox") || cls.contains("processormailbox") || cls.contains("blockableeventloop");
                forge |= cls.startsWith("net.minecraftforge.eventbus") || cls.startsWith("net.minecraftforge.common.minecraftforge");
                io |= cls.startsWith("java.io.") || cls.startsWith("java.nio.") || cls.startsWith("sun.nio.") || cls.contains("filechannel") || cls.contains("filesystem");
            }
        }
        if (save) return Bucket.SAVE;
        if (flush) return Bucket.FLUSH;
        if (storage) return Bucket.STORAGE_CLOSE;
        if (executor) return Bucket.EXECUTOR_SHUTDOWN;
        if (forge) return Bucket.FORGE_CALLBACK;
        // I/O frames count only when the thread is blocked or waiting; a RUNNABLE thread inside
        // java.nio falls through to OTHER.
        if (io && (state == Thread.State.BLOCKED || state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING)) return Bucket.IO_WAIT;
        return Bucket.OTHER;
    }

    /**
     * Idempotent: emitted is set before any work, so a second call from a hook or the sampler
     * returns at once. The steps run in order: snapshot, compute spans, observe surfaces, send the
     * diagnostics event, report the client transition, append the row, then clear active and bump
     * the generation so the sampler exits.
     */
    private static synchronized void finish(ExitSession s, long endNs, String terminal) {
        if (s == null || s.emitted) return;
        s.emitted = true;
        // If the server thread died without the sampler noticing, its death time becomes the end
        // time, making thread-dead-to-terminal zero.
        if (s.serverThreadDeadNs < 0L && s.serverThread != null && !s.serverThread.isAlive()) s.serverThreadDeadNs = endNs;

        Map<Bucket, Long> samples = s.snapshotSamples();
        Map<String, Long> otherSignatures = s.snapshotOtherSignatures();
        long otherSignatureOverflow = s.otherSignatureOverflow();
        // The post-last-unload profile reads the map for the final unload count; with no unloads,
        // this is ordinal 0, so both phase profiles come from the same map.
        int finalUnloadOrdinal = Math.max(0, s.serverLevelUnloads);
        Map<String, Long> otherPreUnloadSignatures = s.snapshotOtherSignaturesForOrdinal(0);
        long otherPreUnloadOverflow = s.otherSignatureOverflowForOrdinal(0);
        Map<String, Long> otherPostLastUnloadSignatures = s.snapshotOtherSignaturesForOrdinal(finalUnloadOrdinal);
        long otherPostLastUnloadOverflow = s.otherSignatureOverflowForOrdinal(finalUnloadOrdinal);
        long sampleCount = 0L;
        for (long n : samples.values()) sampleCount += n;

        // Each span chains one boundary to the next, and an unset or reversed pair gives -1. For
        // example, stopping 2,000 ms after start and the first unload at 2,350 ms give
        // stoppingToFirstUnloadMs 350.000; if no level ever unloads, unload-span and the spans on
        // either side of it print "na".
        double totalMs = msSince(s.startNs, endNs);
        double preStoppingMs = span(s.startNs, s.stoppingNs);
        double stoppingToFirstUnloadMs = span(s.stoppingNs, s.firstServerLevelUnloadNs);
        double unloadSpanMs = span(s.firstServerLevelUnloadNs, s.lastServerLevelUnloadNs);
        double lastUnloadToThreadDeadMs = span(s.lastServerLevelUnloadNs, s.serverThreadDeadNs);
        double threadDeadToTerminalMs = span(s.serverThreadDeadNs, endNs);

        // observeSurface drops the -1 markers, so unset phases are not reported.
        observeSurface("world-exit/total", totalMs);
        observeSurface("world-exit/pre-stopping", preStoppingMs);
        observeSurface("world-exit/stopping-to-first-level-unload", stoppingToFirstUnloadMs);
        observeSurface("world-exit/level-unload-span", unloadSpanMs);
        observeSurface("world-exit/last-level-unload-to-thread-dead", lastUnloadToThreadDeadMs);
        observeSurface("world-exit/thread-dead-to-terminal", threadDeadToTerminalMs);
        for (Bucket bucket : Bucket.values()) {
            long estimated = samples.getOrDefault(bucket, 0L) * SAMPLE_MS;
            if (estimated > 0L) observeSurface("world-exit/bucket/" + bucket.name().toLowerCase(Locale.ROOT), estimated);
        }

        String summary = "terminal=" + terminal + " source=" + s.source + " totalMs=" + fmt(totalMs) + " preStoppingMs=" + fmt(preStoppingMs) + " stoppingToFirstLevelUnloadMs=" + fmt(stoppingToFirstUnloadMs) + " levelUnloadSpanMs=" + fmt(unloadSpanMs) + " lastLevelUnloadToThreadDeadMs=" + fmt(lastUnloadToThreadDeadMs) + " threadDeadToTerminalMs=" + fmt(threadDeadToTerminalMs) + " serverLevelUnloads=" + s.serverLevelUnloads + " samples=" + sampleCount + " saveMs~=" + estimatedMs(samples, Bucket.SAVE) + " flushMs~=" + estimatedMs(samples, Bucket.FLUSH) + " storageCloseMs~=" + estimatedMs(samples, Bucket.STORAGE_CLOSE) + " executorShutdownMs~=" + estimatedMs(samples, Bucket.EXECUTOR_SHUTDOWN) + " forgeCallbackMs~=" + estimatedMs(samples, Bucket.FORGE_CALLBACK) + " ioWaitMs~=" + estimatedMs(samples, Bucket.IO_WAIT) + " otherMs~=" + estimatedMs(samples, Bucket.OTHER) + " otherProfile=" + formatOtherProfile(otherSignatures, otherSignatureOverflow) + " otherProfilePreUnload=" + formatOtherProfile(otherPreUnloadSignatures, otherPreUnloadOverflow) + " otherProfilePostLastUnload=" + formatOtherProfile(otherPostLastUnloadSignatures, otherPostLastUnloadOverflow);
        SessionDiagnostics d = diagnostics;
        if (d != null) d.event("WORLD_EXIT_BREAKDOWN", summary);
        if (clientRuntime && s.clientOrigin && totalMs > 0.0) {
            // Total milliseconds become nanoseconds, clamped to at least 1 and to Long.MAX_VALUE
            // for huge values; for example, 1234.5678 ms becomes 1,234,567,800 ns.
            long totalNs = totalMs >= Long.MAX_VALUE / 1_000_000.0 ? Long.MAX_VALUE : Math.max(1L, Math.round(totalMs * 1_000_000.0));
            ClientResponsivenessTelemetry.knownTransition(GeneratedLoadingArtifacts.Scope.WORLD_EXIT, "world-exit", totalNs, "world-exit-breakdown");
        }
        append(s, terminal, totalMs, preStoppingMs, stoppingToFirstUnloadMs, unloadSpanMs, lastUnloadToThreadDeadMs, threadDeadToTerminalMs, samples, sampleCount, formatOtherProfile(otherSignatures, otherSignatureOverflow), formatOtherProfile(otherPreUnloadSignatures, otherPreUnloadOverflow), formatOtherProfile(otherPostLastUnloadSignatures, otherPostLastUnloadOverflow));
        // Active is cleared only if this session is still the active one.
        if (active == s) active = null;
        generation.incrementAndGet();
    }

    /**
     * Rewrites the whole file on every call: existing rows are kept, the new row is appended, the
     * result is trimmed to the retention limit and written through a temporary file. Any failure
     * is swallowed, so the row is lost but the exit flow continues.
     */
    private static void append(ExitSession s, String terminal, double totalMs, double preStoppingMs, double stoppingToFirstUnloadMs, double unloadSpanMs, double lastUnloadToThreadDeadMs, double threadDeadToTerminalMs, Map<Bucket, Long> samples, long sampleCount, String otherProfile, String otherProfilePreUnload, String otherProfilePostLastUnload) {
        Path p = file;
        if (p == null) return;
        try {
            Files.createDirectories(p.getParent());
            StringBuilder row = new StringBuilder();
            // Column order: schema, start epoch ms, terminal, source, six spans, unload count,
            // sample count, seven bucket milliseconds in enum order, then the three other
            // profiles.
            row.append(SCHEMA).append('\t').append(s.startEpochMs).append('\t').append(clean(terminal)).append('\t').append(clean(s.source)).append('\t').append(fmt(totalMs)).append('\t').append(fmt(preStoppingMs)).append('\t').append(fmt(stoppingToFirstUnloadMs)).append('\t').append(fmt(unloadSpanMs)).append('\t').append(fmt(lastUnloadToThreadDeadMs)).append('\t').append(fmt(threadDeadToTerminalMs)).append('\t').append(s.serverLevelUnloads).append('\t').append(sampleCount);
            for (Bucket bucket : Bucket.values()) row.append('\t').append(samples.getOrDefault(bucket, 0L) * SAMPLE_MS);
            row.append('\t').append(clean(otherProfile)).append('\t').append(clean(otherProfilePreUnload)).append('\t').append(clean(otherProfilePostLastUnload));
            ArrayList<String> rows = new ArrayList<>();
            if (Files.isRegularFile(p)) {
                for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                    // The "#" header and any line not tagged with a known schema name are dropped,
                    // so the header is regenerated rather than duplicated.
                    if (line == null || line.isBlank() || line.startsWith("#")) continue;
                    if (line.startsWith(SCHEMA + "\t") || line.startsWith(LEGACY_SCHEMA_V2 + "\t") || line.startsWith(LEGACY_SCHEMA_V1 + "\t")) rows.add(line);
                }
            }
            rows.add(row.toString());
            int historyLimit = AdaptiveWorkingSetBudget.historyRetention().worldExitRows();
            // Keeps the newest rows; for example, 51 rows with a limit of 50 drops the oldest one.
            if (rows.size() > historyLimit) rows = new ArrayList<>(rows.subList(rows.size() - historyLimit, rows.size()));
            StringBuilder out = new StringBuilder("#").append(SCHEMA).append('\n');
            for (String line : rows) out.append(line).append('\n');
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            // Writing to a sibling ".tmp" file and then moving it means the target is replaced in
            // one step where an atomic move is supported; otherwise a plain replacing move is
            // used.
            Files.writeString(tmp, out.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            try {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable noAtomic) {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {}
    }

    private static void observeSurface(String id, double ms) {
        // Skips NaN, infinity, zero and the -1 unset marker.
        if (!Double.isFinite(ms) || ms <= 0.0) return;
        AdaptiveDiscoverySurfaceRegistry.observe(GeneratedLoadingArtifacts.Scope.WORLD_EXIT, id, ms, "world-exit-breakdown");
    }

    // Prefers a thread named "server thread"; otherwise falls back to one running MinecraftServer code.
    private static Thread findServerThread() {
        try {
            Thread fallback = null;
            // Scans every live thread except the caller; a name match returns immediately,
            // otherwise the last thread seen with a frame under the MinecraftServer class prefix
            // is kept. Any exception yields null.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t == null || !t.isAlive() || t == Thread.currentThread()) continue;
                String name = lower(t.getName());
                if (name.equals("server thread") || name.contains("server thread")) return t;
                StackTraceElement[] stack = t.getStackTrace();
                for (StackTraceElement e : stack) if (e != null && e.getClassName().startsWith("net.minecraft.server.MinecraftServer")) fallback = t;
            }
            return fallback;
        } catch (Throwable ignored) { return null; }
    }

    private static String threadName(Thread t) { return t == null ? "unknown" : clean(t.getName()); }
    /**
     * Replaces tabs and line breaks with spaces, so values cannot split a TSV field or row or
     * break an event line.
     */
    private static String clean(String s) { return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' '); }
    private static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }
    /**
     * A start of zero or less counts as unset, as does an end before the start; span applies the
     * same rule.
     */
    private static double msSince(long start, long end) { return start <= 0L || end < start ? -1.0 : (end - start) / 1_000_000.0; }
    private static double span(long start, long end) { return start <= 0L || end < start ? -1.0 : (end - start) / 1_000_000.0; }
    private static String estimatedMs(Map<Bucket, Long> samples, Bucket b) { return Long.toString(samples.getOrDefault(b, 0L) * SAMPLE_MS); }
    /**
     * Formats with three decimals under Locale.ROOT, so the decimal point is '.' whatever the
     * default locale; negative values print "na".
     */
    private static String fmt(double v) { return v < 0.0 ? "na" : String.format(Locale.ROOT, "%.3f", v); }
}
