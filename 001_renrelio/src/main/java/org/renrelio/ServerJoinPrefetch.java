/*
 * Reads the leading bytes of servers.dat and of the most recently modified files in
 * server-resource-packs, stopping at a byte budget, a per-file cap, a file-count limit and a
 * caller's deadline. configure sets the game directory, profile and safe mode and resets the
 * counters; each warmSlice call is one pass, and stats reports totals across passes. Profile names
 * pick the limits, with safe mode always smallest and unknown names using the middle values. File
 * reads run outside the class lock, and only counter updates take it.
 */
package org.renrelio;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

/** Warming for the local server index and server resource pack caches. */
final class ServerJoinPrefetch {
    record Stats(long plans, long filesWarmed, long bytesWarmed, long serverPackBytes) {}

    private static Path gameDir;
    private static SessionDiagnostics diagnostics;
    private static String profile = "BALANCED";
    private static boolean safeMode;
    private static long plans;
    private static long filesWarmed;
    private static long bytesWarmed;
    private static long serverPackBytes;

    private ServerJoinPrefetch() {}

    static synchronized void configure(Path gd, SessionDiagnostics diag, String selectedProfile, boolean safe) {
        gameDir = gd; diagnostics = diag; profile = selectedProfile == null ? "BALANCED" : selectedProfile; safeMode = safe;
        plans = filesWarmed = bytesWarmed = serverPackBytes = 0L;
    }

    /**
     * Always returns true; it returns early without work when no game directory is set or the
     * deadline has passed.
     */
    static boolean warmSlice(long deadlineNs) {
        Path dir = gameDir;
        if (dir == null || System.nanoTime() >= deadlineNs) return true;
        long budget = budgetBytes(); long warmed = 0L;
        synchronized (ServerJoinPrefetch.class) { plans++; }
        warmed += readPrefix(dir.resolve("servers.dat"), Math.min(512L * 1024L, budget - warmed), deadlineNs);
        if (warmed < budget) {
            Path packs = dir.resolve("server-resource-packs");
            if (Files.isDirectory(packs)) {
                ArrayList<Path> files = new ArrayList<>();
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(packs)) { for (Path p : stream) if (Files.isRegularFile(p)) files.add(p); } catch (Throwable ignored) {}
                // Newest files come first; a file whose time cannot be read counts as 0 and sorts
                // last.
                files.sort(Comparator.comparingLong(ServerJoinPrefetch::mtime).reversed());
                int adaptiveBase = AdaptiveWorkingSetBudget.operational().serverResourcePackFiles();
                // Example with an adaptive base of 4: aggressive gives max(8, ceil(6.2)) = 8,
                // conservative gives max(3, ceil(2.8)) = 3, and safe mode always uses 2.
                int fileLimit = safeMode ? 2 : switch (profile.toUpperCase(Locale.ROOT)) {
                    case "AGGRESSIVE" -> Math.max(8, (int)Math.ceil(adaptiveBase * 1.55));
                    case "CONSERVATIVE" -> Math.max(3, (int)Math.ceil(adaptiveBase * .7));
                    default -> adaptiveBase;
                };
                int done = 0;
                for (Path p : files) {
                    // done is incremented on every check, so the limit counts files attempted, not
                    // files that yielded bytes.
                    if (done++ >= fileLimit || warmed >= budget || System.nanoTime() >= deadlineNs) break;
                    long before = warmed;
                    warmed += readPrefix(p, Math.min(perFileCap(), budget - warmed), deadlineNs);
                    synchronized (ServerJoinPrefetch.class) { serverPackBytes += Math.max(0L, warmed - before); }
                }
            }
        }
        // filesWarmed grows by one per pass that read anything.
        synchronized (ServerJoinPrefetch.class) { bytesWarmed += warmed; if (warmed > 0L) filesWarmed++; }
        if (warmed > 0L) AdaptiveExecutionWitness.record(GeneratedLoadingArtifacts.Scope.SERVER_JOIN, LoadingSafetyFirewall.Capability.OWN_SERVER_PREFETCH, warmed, "server-join-prefetch");
        SessionDiagnostics diag = diagnostics; if (diag != null) diag.event("SERVER_JOIN_PREFETCH", "warmedBytes="+warmed+" budgetBytes="+budget);
        return true;
    }

    static synchronized Stats stats() { return new Stats(plans, filesWarmed, bytesWarmed, serverPackBytes); }

    private static long budgetBytes() {
        // Example: the default 8 MiB scaled by 0.5 gives 4,194,304 bytes; the result is floored at
        // 256 KiB, then passed to AdaptiveIoBudget, whose answer is the budget used.
        long mibBudget = safeMode ? 1L : switch (profile.toUpperCase(Locale.ROOT)) {
            case "AGGRESSIVE" -> 16L;
            case "CONSERVATIVE" -> 3L;
            default -> 8L;
        };
        long nominal = Math.max(256L * 1024L, Math.round(mibBudget * 1024.0 * 1024.0
                * AdaptiveLoadingIntelligence.scale(GeneratedLoadingArtifacts.Scope.SERVER_JOIN)));
        return org.renrelio.AdaptiveIoBudget.budget("server:join", nominal);
    }

    private static long perFileCap() {
        return safeMode ? 512L * 1024L : switch (profile.toUpperCase(Locale.ROOT)) {
            case "AGGRESSIVE" -> 4L * 1024L * 1024L;
            case "CONSERVATIVE" -> 1L * 1024L * 1024L;
            default -> 2L * 1024L * 1024L;
        };
    }

    private static long readPrefix(Path p, long cap, long deadlineNs) {
        if (p == null || cap <= 0L || !Files.isRegularFile(p) || System.nanoTime() >= deadlineNs) return 0L;
        try (FileChannel ch = FileChannel.open(p, StandardOpenOption.READ)) {
            // The direct buffer is sized to the target but kept between 4 KiB and 64 KiB.
            long target = Math.min(ch.size(), cap); long total = 0L; ByteBuffer buf = ByteBuffer.allocateDirect((int)Math.min(65536, Math.max(4096, target)));
            // Reading stops at the target, at end of file or at the deadline; an exception
            // part-way returns 0 even if bytes were already read.
            while (total < target && System.nanoTime() < deadlineNs) { buf.clear(); buf.limit((int)Math.min(buf.capacity(), target - total)); int n = ch.read(buf); if (n <= 0) break; total += n; }
            return total;
        } catch (Throwable ignored) { return 0L; }
    }

    private static long mtime(Path p) { try { return Files.getLastModifiedTime(p).toMillis(); } catch (Throwable t) { return 0L; } }
}
