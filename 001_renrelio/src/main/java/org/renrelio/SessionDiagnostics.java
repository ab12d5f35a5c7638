/*
 * Keeps a tab-separated diagnostics log for one run under the data directory's logs folder.
 * Construction first deals with any current-session log left by an earlier run: it is deleted if
 * it ends clean, otherwise marked recovered and moved to an incomplete-session file. It then
 * writes a fresh header and trims archived history. Events and phase rows are appended at once,
 * while deferred events wait in memory until finishClean or finishIncomplete writes them. Either
 * finish writes a STATUS line, archives the previous latest log and copies current to latest;
 * after that, every writer ignores further calls, and every I/O failure is swallowed.
 */
package org.renrelio;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class SessionDiagnostics {
    /**
     * Written as the first header line after '#', so a reader can tell which row format the file
     * uses.
     */
    private static final String SCHEMA = "renrelio-session-v1";

    private final Path logsDir;
    private final Path current;
    private final Path latest;
    private final AdaptiveLoadLearning.Identity identity;
    /**
     * Set once by either finish method; event, eventDeferred and phase check it, so no row is
     * written after the final STATUS line and a second finish call does nothing.
     */
    private boolean finished;
    /**
     * Each entry is a complete EVENT row built when queued, so it keeps the time of the call
     * rather than the time of the flush.
     */
    private final ArrayDeque<String> deferredDerivedEvents = new ArrayDeque<>();

    /**
     * The order matters: recoverIncomplete must run before writeHeader, because the header write
     * truncates current-session.log, and trimHistory runs last so a newly recovered incomplete
     * file is counted in the history limit.
     */
    private SessionDiagnostics(Path dataDir, AdaptiveLoadLearning learning) throws Exception {
        logsDir = dataDir.resolve("logs");
        current = logsDir.resolve("current-session.log");
        latest = logsDir.resolve("latest-session.log");
        identity = learning.identity();
        Files.createDirectories(logsDir);
        recoverIncomplete();
        writeHeader(learning);
        trimHistory();
    }

    /**
     * Returns null on null arguments or on any failure during setup, so callers must null-check
     * and a diagnostics failure never interrupts startup.
     */
    static SessionDiagnostics open(Path dataDir, AdaptiveLoadLearning learning) {
        try {
            if (dataDir == null || learning == null) return null;
            return new SessionDiagnostics(dataDir, learning);
        } catch (Throwable ignored) {
            return null;
        }
    }

    synchronized void event(String category, String message) {
        if (finished) return;
        // Row format is EVENT, epoch millis, category, message; clean removes tabs and line breaks
        // so the row always splits into exactly four fields on one line.
        append("EVENT\t" + System.currentTimeMillis()
                + '\t' + clean(category) + '\t' + clean(message));
    }

    /**
     * Queues an event without writing it to disk right away. Queued events are
     * written when the session finishes, whether clean or incomplete.
     */
    synchronized void eventDeferred(String category, String message) {
        if (finished) return;
        deferredDerivedEvents.addLast("EVENT\t" + System.currentTimeMillis()
                + '\t' + clean(category) + '\t' + clean(message));
    }

    /**
     * Called only from the synchronized finish methods, so the queue is not touched concurrently
     * while it drains.
     */
    private void flushDeferredDerivedEvents() {
        if (deferredDerivedEvents.isEmpty()) return;
        // Capacity estimate of about 96 chars per row, at least 256; for example 5 queued rows
        // reserve max(256, 480) = 480.
        StringBuilder out = new StringBuilder(Math.max(256, deferredDerivedEvents.size() * 96));
        while (!deferredDerivedEvents.isEmpty()) out.append(deferredDerivedEvents.removeFirst()).append(System.lineSeparator());
        // The queue is already empty at this point, so if this single write fails the deferred
        // rows are dropped rather than retried.
        try { Files.writeString(current, out.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE); } catch (Throwable ignored) { }
    }

    synchronized void jarIndex(PersistentJarIndex.Stats stats) {
        if (stats == null) return;
        // The stats methods route through event, so they inherit its finished check and its
        // one-line formatting.
        event("JAR_INDEX", "hits=" + stats.hits() + " misses=" + stats.misses()
                + " rebuilt=" + stats.rebuilt() + " records=" + stats.records());
    }

    synchronized void forgeMetadataCache(ForgeMetadataCache.Stats stats, boolean asmApplied) {
        if (stats == null) return;
        event("FORGE_METADATA_CACHE", "asmApplied=" + asmApplied
                + " hits=" + stats.hits() + " misses=" + stats.misses()
                + " rebuilt=" + stats.rebuilt() + " fallbacks=" + stats.fallbacks());
    }

    synchronized void discoveryGraph(DiscoveryInvalidationGraph.Stats stats) {
        if (stats == null) return;
        event("DISCOVERY_INVALIDATION", "nodes=" + stats.nodes()
                + " unchanged=" + stats.unchanged()
                + " changed=" + stats.changed()
                + " added=" + stats.added()
                + " removed=" + stats.removed()
                + " impacted=" + stats.impacted());
    }

    synchronized void forgeScanCache(ForgeScanCache.Stats stats) {
        if (stats == null) return;
        event("FORGE_SCAN_CACHE", "hits=" + stats.hits()
                + " misses=" + stats.misses()
                + " rebuilt=" + stats.rebuilt()
                + " fallbacks=" + stats.fallbacks()
                + " bytesHashed=" + stats.bytesHashed()
                + " classesRestored=" + stats.classesRestored()
                + " annotationsRestored=" + stats.annotationsRestored());
    }

    synchronized void jarContentIdentity(JarContentIdentityCache.Stats stats) {
        if (stats == null) return;
        event("JAR_CONTENT_IDENTITY", "structuralHits=" + stats.structuralHits()
                + " sessionHits=" + stats.sessionHits()
                + " fullHashes=" + stats.fullHashes()
                + " fallbacks=" + stats.fallbacks()
                + " structuralBytes=" + stats.structuralBytesRead()
                + " fullBytes=" + stats.fullBytesRead()
                + " records=" + stats.records());
    }

    synchronized void scanParallelism(AdaptiveScanExecutor.Stats stats, boolean asmApplied) {
        if (stats == null) return;
        event("SCAN_PARALLELISM", "asmApplied=" + asmApplied
                + " profile=" + stats.profile()
                + " configuredWorkers=" + stats.configuredWorkers()
                + " actualWorkers=" + stats.actualWorkers()
                + " parallelActivated=" + stats.parallelActivated()
                + " previousIncomplete=" + stats.previousIncomplete()
                + " executors=" + stats.executorsCreated());
    }

    synchronized void criticalLoadPath(CriticalLoadPathGraph.Summary summary) {
        if (summary == null) return;
        event("CRITICAL_LOAD_PATH", "totalToMenuMs=" + fmt(summary.totalToMenuMs())
                + " observedBlockingMs=" + fmt(summary.observedBlockingMs())
                + " unattributedMs=" + fmt(summary.unattributedMs())
                + " coverage=" + fmt(summary.coverage())
                + " largestBlocker=" + clean(summary.largestBlocker())
                + " largestBlockerMs=" + fmt(summary.largestBlockerMs())
                + " backgroundObservedMs=" + fmt(summary.backgroundObservedMs())
                + " nodes=" + summary.observedNodes()
                + " edges=" + summary.observedEdges());
    }

    synchronized void forgeLifecycle(ForgeLifecycleTelemetry.Summary summary,
                                     List<ForgeLifecycleTelemetry.Item> top) {
        if (summary == null) return;
        event("FORGE_LIFECYCLE", "gatherMs=" + fmt(summary.gatherMs())
                + " loadMs=" + fmt(summary.loadMs())
                + " completeMs=" + fmt(summary.completeMs())
                + " resourceReloadMs=" + fmt(summary.resourceReloadMs())
                + " clientBeginMs=" + fmt(summary.clientBeginMs())
                + " largestState=" + clean(summary.largestState())
                + " largestStateMs=" + fmt(summary.largestStateMs())
                + " largestWait=" + clean(summary.largestWait())
                + " largestWaitMs=" + fmt(summary.largestWaitMs())
                + " nodes=" + summary.observedNodes()
                + " stateSamples=" + summary.stateSamples());
        // A summary with no top items writes only the FORGE_LIFECYCLE row.
        if (top == null || top.isEmpty()) return;
        StringBuilder b = new StringBuilder();
        int count = 0;
        for (ForgeLifecycleTelemetry.Item item : top) {
            // count is checked before the increment, so at most 8 items are written, and the ninth
            // item stops the loop.
            if (count++ >= 8) break;
            if (b.length() > 0) b.append(" | ");
            // Items are joined as name=millis, for example "a=12.500ms | b=3.000ms".
            b.append(clean(item.name())).append('=').append(fmt(item.wallMs())).append("ms");
        }
        event("FORGE_LIFECYCLE_TOP", b.toString());
    }

    synchronized void modLoadingParallelism(AdaptiveModLoadingParallelism.Stats stats, boolean asmApplied) {
        if (stats == null) return;
        event("MOD_LOADING_PARALLELISM", "asmApplied=" + asmApplied
                + " profile=" + clean(stats.profile())
                + " forgeThreads=" + stats.forgeThreads()
                + " selectedThreads=" + stats.selectedThreads()
                + " adjusted=" + stats.adjusted()
                + " previousIncomplete=" + stats.previousIncomplete()
                + " recoveryLaunchesRemaining=" + stats.recoveryLaunchesRemaining()
                + " startupBoundaryConfirmed=" + stats.startupBoundaryConfirmed());
    }

    synchronized void phase(String phase, double wallMs, double cpuMs, long heapBytes,
                            long gc, long warmedBytes, long workSteps, int slices) {
        if (finished) return;
        // Ten tab-separated fields: PHASE, epoch millis, phase name, wall and CPU ms with three
        // decimals, then heap bytes, gc, warmed bytes, work steps and slices as plain integers.
        append(String.join("\t", "PHASE", Long.toString(System.currentTimeMillis()), clean(phase),
                fmt(wallMs), fmt(cpuMs), Long.toString(heapBytes), Long.toString(gc),
                Long.toString(warmedBytes), Long.toString(workSteps), Integer.toString(slices)));
    }

    synchronized void finishClean(String reason) {
        if (finished) return;
        // A JVM shutdown is recorded as incomplete, with a more specific reason, when a launch
        // parallelism selection was made but the startup boundary was never confirmed.
        if ("JVM_SHUTDOWN".equals(reason) && AdaptiveModLoadingParallelism.launchSelectionMade()
                && !AdaptiveModLoadingParallelism.startupBoundaryConfirmed()) {
            finishIncomplete("JVM_SHUTDOWN_BEFORE_STARTUP_BOUNDARY");
            return;
        }
        // A JVM shutdown while world or server entry is in flight is recorded as incomplete in the
        // same way.
        if ("JVM_SHUTDOWN".equals(reason) && PhaseLoadTelemetry.worldEntryInFlight()) {
            finishIncomplete("JVM_SHUTDOWN_DURING_WORLD_OR_SERVER_ENTRY");
            return;
        }
        // Deferred rows are flushed before the STATUS line is appended, so the status is always
        // the last row in the file.
        flushDeferredDerivedEvents();
        finished = true;
        append("STATUS\tCLEAN\t" + System.currentTimeMillis() + '\t' + clean(reason));
        // Publishing runs while current-session.log still exists and before it is copied or
        // removed.
        try { RenreLioChangelog.publish(logsDir, current, latest); } catch (Throwable ignored) { }
        try {
            // The previous latest log is moved aside first; otherwise the copy below would
            // overwrite it.
            archivePreviousLatest();
            copyReplace(current, latest);
            // Removing current means the next start's recoverIncomplete finds nothing to recover.
            Files.deleteIfExists(current);
            trimHistory();
        } catch (Throwable ignored) { }
    }

    synchronized void finishIncomplete(String reason) {
        if (finished) return;
        flushDeferredDerivedEvents();
        finished = true;
        long now = System.currentTimeMillis();
        append("STATUS\tINCOMPLETE\t" + now + '\t' + clean(reason));
        try { RenreLioChangelog.publish(logsDir, current, latest); } catch (Throwable ignored) { }
        try {
            archivePreviousLatest();
            copyReplace(current, latest);
            // The incomplete file is named with the same millis written in its STATUS line.
            Path target = logsDir.resolve("incomplete-session-" + now + ".log");
            // The log is kept both as latest and as an incomplete-session archive, which
            // trimHistory later counts against the limit.
            moveReplace(current, target);
            trimHistory();
        } catch (Throwable ignored) { }
    }

    private void archivePreviousLatest() throws Exception {
        if (!Files.exists(latest)) return;
        // The archive name uses latest's modification time in millis; REPLACE_EXISTING in
        // moveReplace means two archives with the same millis collapse into one.
        Path old = logsDir.resolve("session-" + Files.getLastModifiedTime(latest).toMillis() + ".log");
        moveReplace(latest, old);
    }

    private void writeHeader(AdaptiveLoadLearning learning) throws Exception {
        // Falls back to "dev" when the package reports no implementation version, or a blank one,
        // or when the lookup throws.
        String version = "dev";
        try {
            version = RenreLioMod.class.getPackage().getImplementationVersion();
            if (version == null || version.isBlank()) version = "dev";
        } catch (Throwable ignored) { }
        AdaptiveLoadLearning.Decision d = learning.decision();
        StringBuilder out = new StringBuilder(1024);
        out.append('#').append(SCHEMA).append('\n');
        out.append("STATUS\tRUNNING\t").append(System.currentTimeMillis()).append('\n');
        out.append("VERSION\t").append(clean(version)).append('\n');
        out.append("SESSION\t").append(clean(identity.sessionId())).append('\n');
        out.append("INSTALLATION\t").append(clean(identity.installationId())).append('\n');
        out.append("PACK_FAMILY\t").append(clean(identity.packFamilyId())).append('\n');
        out.append("PACK_EXACT\t").append(clean(identity.packExactId())).append('\n');
        out.append("ENVIRONMENT\t").append(clean(identity.environmentIdentity())).append('\n');
        out.append("RUNTIME_SIDE\t").append(clean(identity.runtimeSide())).append('\n');
        out.append("MINECRAFT\t").append(clean(identity.minecraftVersion())).append('\n');
        out.append("LOADER\t").append(clean(identity.loaderId())).append('\t').append(clean(identity.loaderVersion())).append('\n');
        out.append("HARDWARE_JVM\t").append(clean(identity.hardwareJvmId())).append('\n');
        out.append("MOD_COUNT\t").append(identity.modCount()).append('\n');
        out.append("PROFILE\t").append(d.profile().name())
                .append("\tsource=").append(clean(d.source()))
                .append("\tpromoted=").append(d.promotedProfile().name())
                .append("\tcandidate=").append(d.candidateProfile() == null ? "" : d.candidateProfile().name())
                .append('\n');
        // TRUNCATE_EXISTING starts the file over, which is why any earlier content must already
        // have been handled by recoverIncomplete.
        Files.writeString(current, out.toString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    private void recoverIncomplete() {
        try {
            // A missing or empty file has nothing worth keeping and is left alone.
            if (!Files.isRegularFile(current) || Files.size(current) == 0L) return;
            boolean clean = false;
            try (BufferedReader r = Files.newBufferedReader(current, StandardCharsets.UTF_8)) {
                String line;
                while ((line = r.readLine()) != null) if (line.startsWith("STATUS\tCLEAN\t")) clean = true;
            }
            if (clean) {
                Files.deleteIfExists(current);
                return;
            }
            // The file's last modification time stands in for when the earlier run stopped
            // writing, and names the archive.
            long stamp = Files.getLastModifiedTime(current).toMillis();
            Path target = logsDir.resolve("incomplete-session-" + stamp + ".log");
            // The recovery marker is appended before publishing and moving, so both the changelog
            // and the archived file include it.
            appendTo(current, "STATUS\tINCOMPLETE_RECOVERED\t" + System.currentTimeMillis());
            try { RenreLioChangelog.publish(logsDir, current, latest); } catch (Throwable ignored) { }
            moveReplace(current, target);
        } catch (Throwable ignored) { }
    }

    private void append(String line) {
        try {
            Files.writeString(current, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        } catch (Throwable ignored) { }
    }

    private static void appendTo(Path path, String line) {
        try {
            Files.writeString(path, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        } catch (Throwable ignored) { }
    }

    private void trimHistory() {
        try {
            List<Path> files = new ArrayList<>();
            // The brace glob matches both archive name patterns in one listing; if the glob
            // throws, every entry is listed and filtered by the same prefixes and suffix.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(logsDir,
                    "{session-*,incomplete-session-*}.log")) {
                for (Path p : ds) if (Files.isRegularFile(p)) files.add(p);
            } catch (Throwable globUnsupported) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(logsDir)) {
                    for (Path p : ds) {
                        String n = p.getFileName().toString();
                        if ((n.startsWith("session-") || n.startsWith("incomplete-session-")) && n.endsWith(".log")) {
                            files.add(p);
                        }
                    }
                }
            }
            // Newest first, so entries from index historyLimit onward are the oldest; for example,
            // a limit of 5 and 7 files deletes indices 5 and 6.
            files.sort(Comparator.comparingLong(SessionDiagnostics::mtime).reversed());
            // A limit of 0 deletes every archived session log.
            int historyLimit = AdaptiveWorkingSetBudget.operational(identity).diagnosticSessions();
            for (int i = historyLimit; i < files.size(); i++) Files.deleteIfExists(files.get(i));
            List<Path> changelogs = new ArrayList<>();
            // Changelog files are trimmed separately with the same limit; a listing failure only
            // skips this step.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(logsDir, "changelog-*.txt")) {
                for (Path p : ds) if (Files.isRegularFile(p)) changelogs.add(p);
            } catch (Throwable ignored) { }
            changelogs.sort(Comparator.comparingLong(SessionDiagnostics::mtime).reversed());
            for (int i = historyLimit; i < changelogs.size(); i++) Files.deleteIfExists(changelogs.get(i));
        } catch (Throwable ignored) { }
    }

    private static long mtime(Path p) {
        // An unreadable timestamp becomes 0, which sorts that file as the oldest, so it is the
        // first to be trimmed.
        try { return Files.getLastModifiedTime(p).toMillis(); } catch (Throwable ignored) { return 0L; }
    }

    private static void moveReplace(Path from, Path to) throws Exception {
        // Tries an atomic replace first and falls back to a plain replacing move where the file
        // system rejects atomic moves.
        try { Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (Throwable noAtomic) { Files.move(from, to, StandardCopyOption.REPLACE_EXISTING); }
    }

    private static void copyReplace(Path from, Path to) throws Exception {
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String clean(String s) {
        if (s == null) return "";
        // Null becomes an empty string, and tabs, CR and LF become spaces, so a value can never
        // add fields or rows.
        return s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }

    private static String fmt(double v) {
        // Negative values mean "not measured" and print as n/a; Locale.ROOT keeps '.' as the
        // decimal mark, so 12.34567 prints as "12.346".
        return v < 0.0D ? "n/a" : String.format(Locale.ROOT, "%.3f", v);
    }
}
