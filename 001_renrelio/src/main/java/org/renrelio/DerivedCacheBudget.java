/*
 * Keeps two cache directories under the data directory within a byte budget, doing the work in
 * deadline-bounded slices. maintainSlice drives a small state machine: a prepare pass lists
 * regular files across the directories, one entry per loop step, into an oldest-first queue while
 * summing their sizes; deletion then removes the oldest files until the remaining total fits the
 * target; a finished cycle reports, records its work and resets, so the next call starts a fresh
 * scan. The open directory stream, cursor and counters persist between calls so a scan cut off by
 * the deadline resumes where it stopped, and every entry point synchronizes on the class.
 */
package org.renrelio;

import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;

final class DerivedCacheBudget {

    private static final List<String> CACHE_DIRS = List.of(
            "metadata-cache-v1",
            "scan-cache-v1");

    private static Path dataDir;
    private static SessionDiagnostics diagnostics;
    private static String profile = "BALANCED";
    private static boolean safeMode;
    private static boolean prepared;
    private static boolean preparing;
    /**
     * Oldest modification time first, ties broken by path string, so the deletion order is
     * deterministic.
     */
    private static final PriorityQueue<Entry> victims = new PriorityQueue<>((a, b) -> {
        int c = Long.compare(a.mtime(), b.mtime());
        return c != 0 ? c : a.path().toString().compareTo(b.path().toString());
    });
    private static int directoryCursor;
    private static DirectoryStream<Path> activeStream;
    private static Iterator<Path> activeIterator;
    private static long bytesBefore;
    private static long bytesDeleted;
    private static long targetBytes;
    private static long scannedEntries;

    private record Entry(Path path, long size, long mtime) {
    }

    private DerivedCacheBudget() {
    }

    /**
     * Closes any open stream and throws away a cycle in progress, so the next slice starts over
     * with the new settings.
     */
    static synchronized void configure(Path root, SessionDiagnostics diag, String selectedProfile, boolean safe) {
        closeActiveStream();
        dataDir = root;
        diagnostics = diag;
        profile = selectedProfile == null ? "BALANCED" : selectedProfile;
        safeMode = safe;
        resetCycle();
    }

    /**
     * Returns true when a full cycle has completed or no data directory is set, and false when the
     * deadline cut work short; an already-expired deadline returns false without touching state.
     */
    static synchronized boolean maintainSlice(long deadlineNs) {
        if (dataDir == null) return true;
        if (deadlineNs <= System.nanoTime()) return false;
        if (!prepared && !preparing) beginPrepare();
        // One directory entry per iteration, so the deadline is checked between files rather than
        // between directories.
        while (preparing && System.nanoTime() < deadlineNs) {
            if (activeIterator == null && !openNextDirectory()) {
                finishPrepare();
                break;
            }
            try {
                if (activeIterator.hasNext()) {
                    Path p = activeIterator.next();
                    scannedEntries++;
                    try {
                        // Only regular files at the top level count; subdirectories are not
                        // entered, and files that vanish or cannot be read are skipped.
                        if (Files.isRegularFile(p)) {
                            long size = Files.size(p);
                            long mt = Files.getLastModifiedTime(p).toMillis();
                            victims.offer(new Entry(p, size, mt));
                            bytesBefore += Math.max(0L, size);
                        }
                    } catch (Throwable ignored) {
                    }
                } else {
                    closeActiveStream();
                    directoryCursor++;
                }
            } catch (DirectoryIteratorException ex) {
                closeActiveStream();
                directoryCursor++;
            } catch (Throwable ignored) {
                closeActiveStream();
                directoryCursor++;
            }
        }
        if (preparing) return false;
        // bytesDeleted grows only for files actually removed, so a file that is already gone costs
        // a queue slot but frees nothing.
        while (!victims.isEmpty() && System.nanoTime() < deadlineNs && (bytesBefore - bytesDeleted) > targetBytes) {
            Entry e = victims.poll();
            try {
                if (Files.deleteIfExists(e.path())) bytesDeleted += Math.max(0L, e.size());
            } catch (Throwable ignored) {
            }
        }
        // Also counts as done when the queue runs out while still over target, so undeletable
        // files cannot keep a cycle open forever.
        boolean done = victims.isEmpty() || (bytesBefore - bytesDeleted) <= targetBytes;
        if (done) finishCycle();
        return done;
    }

    private static void beginPrepare() {
        closeActiveStream();
        prepared = false;
        preparing = true;
        victims.clear();
        directoryCursor = 0;
        bytesBefore = 0L;
        bytesDeleted = 0L;
        scannedEntries = 0L;
        targetBytes = cacheBudget();
    }

    private static boolean openNextDirectory() {
        while (directoryCursor < CACHE_DIRS.size()) {
            Path dir = dataDir.resolve(CACHE_DIRS.get(directoryCursor));
            if (!Files.isDirectory(dir)) {
                directoryCursor++;
                continue;
            }
            try {
                activeStream = Files.newDirectoryStream(dir);
                activeIterator = activeStream.iterator();
                return true;
            } catch (Throwable ignored) {
                closeActiveStream();
                directoryCursor++;
            }
        }
        return false;
    }

    private static void finishPrepare() {
        closeActiveStream();
        preparing = false;
        prepared = true;
        // Over budget, the target drops to 85% to leave headroom; for example a 512 MiB budget
        // becomes about 435.2 MiB.
        if (bytesBefore > targetBytes) targetBytes = Math.max(1L, (long) (targetBytes * 0.85));
    }

    private static void finishCycle() {
        if (diagnostics != null) {
            diagnostics.event("DERIVED_CACHE_GC",
                    "beforeBytes=" + bytesBefore
                            + " deletedBytes=" + bytesDeleted
                            + " afterBytes=" + Math.max(0L, bytesBefore - bytesDeleted)
                            + " targetBytes=" + targetBytes
                            + " scannedEntries=" + scannedEntries
                            + " reconstructibleOnly=true incremental=true governed=true");
        }
        // Work is scanned entries plus deleted bytes, floored at 1 so even an empty cycle records
        // a positive amount.
        AdaptiveExecutionWitness.record(
                GeneratedLoadingArtifacts.Scope.SELF_OVERHEAD,
                LoadingSafetyFirewall.Capability.OWN_DERIVED_CACHE_BUDGET,
                Math.max(1L, scannedEntries + bytesDeleted),
                "derived-cache-maintenance");
        resetCycle();
    }

    private static void resetCycle() {
        closeActiveStream();
        prepared = false;
        preparing = false;
        victims.clear();
        directoryCursor = 0;
        bytesBefore = 0L;
        bytesDeleted = 0L;
        targetBytes = 0L;
        scannedEntries = 0L;
    }

    private static void closeActiveStream() {
        activeIterator = null;
        DirectoryStream<Path> s = activeStream;
        activeStream = null;
        if (s != null) {
            try { s.close(); } catch (Throwable ignored) {}
        }
    }

    private static long cacheBudget() {
        // Safe mode fixes 192 MiB; profile names match case-insensitively, and unknown names fall
        // back to 512.
        long mib = safeMode ? 192L : switch (profile.toUpperCase(Locale.ROOT)) {
            case "AGGRESSIVE" -> 1024L;
            case "CONSERVATIVE" -> 256L;
            default -> 512L;
        };
        long maxHeap = Runtime.getRuntime().maxMemory();
        // Heap caps apply next: BALANCED on a 3 GiB heap drops to 256 MiB, and if the scale were
        // 0.5 the budget would become 128 MiB, with 96 MiB as the floor.
        if (maxHeap < (4L << 30)) mib = Math.min(mib, 256L);
        else if (maxHeap < (8L << 30)) mib = Math.min(mib, 512L);
        mib = Math.max(96L, Math.round(mib * AdaptiveLoadingIntelligence.cacheScale()));
        return mib * 1024L * 1024L;
    }
}
