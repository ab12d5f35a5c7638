/*
 * Warms the OS page cache for installed resource and shader packs in small, deadline-bounded
 * slices, without unpacking archives. configure loads a persisted index of per-archive records;
 * warmSlice then lazily builds one Plan per mode and drains it over one or more calls. A Plan
 * holds a sorted, capped queue of candidates and a byte budget. When a queue empties or its budget
 * is met, finishPlan drops the plan, flushes the index and reports. Zip/jar candidates reuse or
 * rebuild a Record giving the central directory location and prioritized entry data ranges, then
 * read those ranges; pack directories get bounded prefix reads of known files. Shared maps and the
 * dirty flag are guarded by the class monitor.
 */
package org.renrelio;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Mode-aware prefetcher for zip/jar archives and loose packs in resourcepacks and shaderpacks.
 *
 * <p>Archives are not unpacked. Small per-archive metadata records (central directory plus a bounded
 * set of hot asset ranges) are kept in an index file, and those byte ranges are read to warm the OS
 * page cache; loose packs only get small prefix reads. Selected packs are preferred over the rest of
 * the installed collection.</p>
 */
final class AdaptiveAssetPrefetch {
    /**
     * Each mode keys its own Plan in PLANS and changes the candidate cap and byte budget;
     * DIMENSION_TRANSITION also reports under the DIMENSION scope instead of RESOURCES.
     */
    enum Mode { STARTUP, MENU, WORLD_ENTRY, DIMENSION_TRANSITION, RESOURCE_RELOAD }

    /**
     * Written after '#' as the index's first line; read discards the whole file when that line
     * differs.
     */
    private static final String SCHEMA = "renrelio-asset-index-v2";
    /**
     * flush keeps only this many most recently seen records, and read stops loading after this
     * many.
     */
    private static final int MAX_RECORDS = 1024;
    /**
     * The zip end-of-central-directory record is 22 bytes and may be followed by a comment of up
     * to 0xffff bytes, so it must start within this distance of the file end.
     */
    private static final int MAX_TAIL = 22 + 0xffff;
    /**
     * Caps hot ranges kept per record by buildRecord and ranges read per archive by warmArchive.
     */
    private static final int MAX_HOT_RANGES = 128;

    /**
     * Absolute file offset and length of one entry's stored (compressed) data.
     */
    private record HotRange(long offset, long size) {}
    /**
     * size and mtime must match the file for the record to be reused; lastSeen decides which
     * records survive trimming in flush.
     */
    private record Record(long size, long mtime, long cdOffset, long cdSize,
                          List<HotRange> hotRanges, long lastSeen) {}
    /**
     * size is 0 for pack directories, since only archives are sized.
     */
    private record Candidate(Path path, String kind, boolean selected, long mtime, long size) {}

    /**
     * Keyed by kind, ':' and the absolute normalized path, so one archive could hold separate
     * resource and shader records.
     */
    private static final Map<String, Record> RECORDS = new HashMap<>();
    /**
     * Holds the in-progress plan per mode; keeping it between warmSlice calls lets work resume
     * where the last deadline stopped it.
     */
    private static final Map<Mode, Plan> PLANS = new HashMap<>();
    /**
     * These counters are cumulative; configure does not reset them.
     */
    private static final AtomicLong SCANS = new AtomicLong();
    private static final AtomicLong SELECTED_HINTS = new AtomicLong();
    private static final AtomicLong HITS = new AtomicLong();
    private static final AtomicLong MISSES = new AtomicLong();
    private static final AtomicLong FILES_WARMED = new AtomicLong();
    private static final AtomicLong BYTES_WARMED = new AtomicLong();
    private static final AtomicLong RESOURCE_BYTES = new AtomicLong();
    private static final AtomicLong SHADER_BYTES = new AtomicLong();

    /**
     * While null, warmSlice returns immediately without building a plan.
     */
    private static Path gameDir;
    private static Path indexFile;
    private static SessionDiagnostics diagnostics;
    private static String profile = "BALANCED";
    private static boolean safeMode;
    /**
     * Set whenever RECORDS changes and cleared only after a successful flush.
     */
    private static boolean dirty;

    record Stats(long scans, long selectedHints, long archiveHits, long archiveMisses,
                 long filesWarmed, long bytesWarmed, long resourceBytes, long shaderBytes,
                 int indexedArchives) {}

    /** Hashed keys of the selected resource and shader packs. */
    record SelectionSnapshot(String resourcesKey, String shadersKey, int resourceCount,
                             int shaderCount) {
        /**
         * Joins both hashes with ':' so a change in either selection changes the key.
         */
        String combinedKey() { return resourcesKey + ':' + shadersKey; }
    }

    /**
     * The queue is polled under the class lock, while warmed is advanced by the thread running
     * warmSlice.
     */
    private static final class Plan {
        final ArrayDeque<Candidate> queue;
        final long byteBudget;
        final long startNs;
        long warmed;
        Plan(List<Candidate> candidates, long budget) {
            this.queue = new ArrayDeque<>(candidates);
            this.byteBudget = budget;
            // Start time for the elapsed duration reported by finishPlan.
            this.startNs = System.nanoTime();
        }
    }

    private AdaptiveAssetPrefetch() {}

    /**
     * Resets all records and plans, then reloads the index; a null dataDir disables persistence,
     * and a null profile falls back to BALANCED.
     */
    static synchronized void configure(Path dataDir, Path gameDirectory, SessionDiagnostics diag,
                                       String selectedProfile, boolean safe) {
        gameDir = gameDirectory;
        diagnostics = diag;
        profile = selectedProfile == null ? "BALANCED" : selectedProfile;
        safeMode = safe;
        indexFile = dataDir == null ? null : dataDir.resolve("asset-archive-index-v2.tsv");
        RECORDS.clear();
        PLANS.clear();
        dirty = false;
        // read returns an empty map for a missing, mismatched or unparsable index.
        if (indexFile != null) RECORDS.putAll(read(indexFile));
    }

    /**
     * Forces the next warmSlice for this mode to rebuild candidates and budget from the current
     * selection and settings.
     */
    static synchronized void resetPlan(Mode mode) {
        if (mode != null) PLANS.remove(mode);
    }

    /**
     * Returns true when nothing is left for this call: no mode or game dir, the deadline already
     * passed on entry, or the plan finished. Returns false when the deadline stopped work with
     * budget left; the plan is then kept for the next call.
     */
    static boolean warmSlice(Mode mode, long deadlineNs) {
        if (mode == null || gameDir == null || System.nanoTime() >= deadlineNs) return true;
        final Plan plan;
        synchronized (AdaptiveAssetPrefetch.class) {
            // Candidate scanning and budget sizing run under the class lock, only the first time a
            // mode is warmed after a reset or finish.
            plan = PLANS.computeIfAbsent(mode, unused -> new Plan(buildCandidates(mode), budgetBytes(mode)));
        }
        while (System.nanoTime() < deadlineNs && plan.warmed < plan.byteBudget) {
            final Candidate candidate;
            synchronized (AdaptiveAssetPrefetch.class) {
                // Only the poll is locked; the file reads that follow run without holding the
                // lock.
                candidate = plan.queue.pollFirst();
            }
            if (candidate == null) {
                finishPlan(mode, plan);
                return true;
            }
            // Passing the remainder stops one candidate from overshooting; e.g. a 12 MiB budget
            // with 11.9 MiB warmed leaves 0.1 MiB for the next candidate.
            final long remain = Math.max(0L, plan.byteBudget - plan.warmed);
            final long warmed = warmCandidate(candidate, deadlineNs, remain);
            // Negative results are ignored so the plan's total can only grow.
            plan.warmed += Math.max(0L, warmed);
            if (warmed > 0L) {
                FILES_WARMED.incrementAndGet();
                BYTES_WARMED.addAndGet(warmed);
                if ("shader".equals(candidate.kind())) SHADER_BYTES.addAndGet(warmed);
                else RESOURCE_BYTES.addAndGet(warmed);
            }
        }
        // The loop ended on deadline or budget; only a met budget finishes the plan.
        if (plan.warmed >= plan.byteBudget) {
            finishPlan(mode, plan);
            return true;
        }
        return false;
    }

    /**
     * Removes the plan before flushing so a later call for this mode starts a fresh plan.
     */
    private static void finishPlan(Mode mode, Plan plan) {
        synchronized (AdaptiveAssetPrefetch.class) {
            PLANS.remove(mode);
            flush();
        }
        // Floored at 1 ns so the recorded duration is never zero.
        final long elapsed = Math.max(1L, System.nanoTime() - plan.startNs);
        AdaptiveIoBudget.record("asset:" + mode.name(), plan.warmed, elapsed);
        final GeneratedLoadingArtifacts.Scope witnessScope = mode == Mode.DIMENSION_TRANSITION
                ? GeneratedLoadingArtifacts.Scope.DIMENSION : GeneratedLoadingArtifacts.Scope.RESOURCES;
        if (plan.warmed > 0L) AdaptiveExecutionWitness.record(witnessScope,
                LoadingSafetyFirewall.Capability.OWN_RESOURCE_PREFETCH, plan.warmed,
                "asset:" + mode.name());

        // Copied once because diagnostics is read here outside the lock.
        final SessionDiagnostics diag = diagnostics;
        if (diag != null) diag.event("ASSET_PREFETCH_PHASE", "mode=" + mode.name() +
                " warmedBytes=" + plan.warmed + " budgetBytes=" + plan.byteBudget +
                " elapsedMs=" + String.format(Locale.ROOT, "%.3f", elapsed / 1_000_000.0) +
                " totalBytes=" + BYTES_WARMED.get() + " resourceBytes=" + RESOURCE_BYTES.get() +
                " shaderBytes=" + SHADER_BYTES.get());
    }

    static synchronized Stats stats() {
        return new Stats(SCANS.get(), SELECTED_HINTS.get(), HITS.get(), MISSES.get(),
                FILES_WARMED.get(), BYTES_WARMED.get(), RESOURCE_BYTES.get(), SHADER_BYTES.get(),
                RECORDS.size());
    }


    /**
     * Returns content-addressed keys for the currently selected resource and shader packs.
     */
    static SelectionSnapshot selectionSnapshot() {
        final Set<String> resources = selectedResourcePackNames();
        final Set<String> shaders = selectedShaderPackNames();
        return new SelectionSnapshot(stableSetKey(resources), stableSetKey(shaders),
                resources.size(), shaders.size());
    }

    /**
     * Normalizes, sorts and hashes the names with SHA-256, keeping the first 12 bytes as 24 hex
     * characters. If hashing fails, the set's hashCode in hex is used instead.
     */
    private static String stableSetKey(Set<String> values) {
        try {
            final ArrayList<String> rows = new ArrayList<>();
            if (values != null) {
                for (String value : values) rows.add(normalizePackName(value));
            }
            // Sorting makes the key independent of HashSet iteration order.
            rows.sort(String::compareTo);
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String row : rows) {
                digest.update(row.getBytes(StandardCharsets.UTF_8));
                // A zero byte after each name keeps {"ab","c"} and {"a","bc"} from hashing alike.
                digest.update((byte) 0);
            }
            final byte[] bytes = digest.digest();
            final StringBuilder out = new StringBuilder(24);
            for (int i = 0; i < Math.min(12, bytes.length); i++) {
                out.append(String.format(Locale.ROOT, "%02x", bytes[i] & 0xff));
            }
            return out.toString();
        } catch (Throwable ignored) {
            return Integer.toHexString(values == null ? 0 : values.hashCode());
        }
    }

    /**
     * Does nothing unless dirty with an index path configured. Errors are swallowed and leave
     * dirty set, so a later flush retries the write.
     */
    static synchronized void flush() {
        if (!dirty || indexFile == null) return;
        try {
            if (RECORDS.size() > MAX_RECORDS) {
                final ArrayList<Map.Entry<String, Record>> rows = new ArrayList<>(RECORDS.entrySet());
                // Sorted by lastSeen, newest first, so the oldest records are dropped.
                rows.sort(Comparator.comparingLong(entry -> -entry.getValue().lastSeen()));
                RECORDS.clear();
                for (int i = 0; i < Math.min(MAX_RECORDS, rows.size()); i++) {
                    RECORDS.put(rows.get(i).getKey(), rows.get(i).getValue());
                }
            }
            Files.createDirectories(indexFile.getParent());
            // Format: a header line, then per record the base64url key, size, mtime, cdOffset,
            // cdSize, lastSeen and "offset:size" ranges joined by commas, all tab-separated.
            final StringBuilder out = new StringBuilder("#").append(SCHEMA).append('\n');
            for (Map.Entry<String, Record> entry : RECORDS.entrySet()) {
                final Record record = entry.getValue();
                out.append(enc(entry.getKey())).append('\t')
                        .append(record.size()).append('\t')
                        .append(record.mtime()).append('\t')
                        .append(record.cdOffset()).append('\t')
                        .append(record.cdSize()).append('\t')
                        .append(record.lastSeen()).append('\t');
                for (int i = 0; i < record.hotRanges().size(); i++) {
                    if (i > 0) out.append(',');
                    final HotRange range = record.hotRanges().get(i);
                    out.append(range.offset()).append(':').append(range.size());
                }
                out.append('\n');
            }
            // Writing a temp file and moving it keeps a partly written index from replacing the
            // old one; the plain move is used when the filesystem rejects ATOMIC_MOVE.
            final Path tmp = indexFile.resolveSibling(indexFile.getFileName() + ".tmp");
            Files.writeString(tmp, out.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            try {
                Files.move(tmp, indexFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable ignored) {
                Files.move(tmp, indexFile, StandardCopyOption.REPLACE_EXISTING);
            }
            dirty = false;
        } catch (Throwable ignored) {}
    }

    /**
     * Orders candidates with selected packs first, then shaders before resources, then newest
     * mtime, then smallest size. The cap is 4 in safe mode, otherwise 16 for AGGRESSIVE, 6 for
     * CONSERVATIVE and 10 for any other profile.
     */
    private static List<Candidate> buildCandidates(Mode mode) {
        SCANS.incrementAndGet();
        final Set<String> selectedResources = selectedResourcePackNames();
        final Set<String> selectedShaders = selectedShaderPackNames();
        SELECTED_HINTS.addAndGet(selectedResources.size() + selectedShaders.size());

        final ArrayList<Candidate> out = new ArrayList<>();
        collect(gameDir.resolve("resourcepacks"), "resource", selectedResources, out);
        collect(gameDir.resolve("shaderpacks"), "shader", selectedShaders, out);
        out.sort(Comparator
                .comparing((Candidate candidate) -> !candidate.selected())
                .thenComparing(candidate -> "shader".equals(candidate.kind()) ? 0 : 1)
                .thenComparingLong(candidate -> -candidate.mtime())
                .thenComparingLong(candidate -> candidate.size()));

        int cap = safeMode ? 4 : switch (profile.toUpperCase(Locale.ROOT)) {
            case "AGGRESSIVE" -> 16;
            case "CONSERVATIVE" -> 6;
            default -> 10;
        };
        // Startup is held to 2..6 (2..3 in safe mode); e.g. AGGRESSIVE gives max(2, min(16, 6)) =
        // 6.
        if (mode == Mode.STARTUP) cap = Math.max(2, Math.min(cap, safeMode ? 3 : 6));
        // Halved with a floor of 2, e.g. BALANCED 10 becomes 5 and safe mode 4 becomes 2.
        if (mode == Mode.DIMENSION_TRANSITION) cap = Math.max(2, cap / 2);
        // Clearing the tail sublist truncates the list in place.
        if (out.size() > cap) out.subList(cap, out.size()).clear();
        return out;
    }

    /**
     * Adds .zip/.jar regular files and directories directly under root. Errors on one entry skip
     * only that entry, and a missing root adds nothing.
     */
    private static void collect(Path root, String kind, Set<String> selectedNames, List<Candidate> out) {
        if (!Files.isDirectory(root)) return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path path : stream) {
                try {
                    if (path == null) continue;
                    final String n = path.getFileName() == null ? "" : path.getFileName().toString();
                    final String low = n.toLowerCase(Locale.ROOT);
                    final boolean archive = Files.isRegularFile(path) && (low.endsWith(".zip") || low.endsWith(".jar"));
                    final boolean dir = Files.isDirectory(path);
                    if (!archive && !dir) continue;
                    final boolean selected = matchesSelected(n, selectedNames);
                    final long mtime = Files.getLastModifiedTime(path).toMillis();
                    final long size = archive ? Files.size(path) : 0L;
                    out.add(new Candidate(path, kind, selected, mtime, size));
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Matches on normalized equality or on either name containing the other, so a folder "Faithful
     * 32x" matches a selected "file/Faithful.zip".
     */
    private static boolean matchesSelected(String name, Set<String> selected) {
        if (name == null || selected.isEmpty()) return false;
        final String n = normalizePackName(name);
        for (String selectedName : selected) {
            final String q = normalizePackName(selectedName);
            if (n.equals(q) || n.contains(q) || q.contains(n)) return true;
        }
        return false;
    }

    /**
     * Takes only the first "resourcePacks:" line of options.txt; an absent file or line yields an
     * empty set.
     */
    private static Set<String> selectedResourcePackNames() {
        final HashSet<String> out = new HashSet<>();
        final Path options = gameDir.resolve("options.txt");
        if (!Files.isRegularFile(options)) return out;
        try {
            for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                if (!line.startsWith("resourcePacks:")) continue;
                extractQuoted(line.substring("resourcePacks:".length()), out);
                break;
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Loads three config files as properties and keeps values whose key contains "shader" plus
     * "pack" or "name". Blank, "off" and "false" values are skipped, and unreadable files are
     * ignored.
     */
    private static Set<String> selectedShaderPackNames() {
        final HashSet<String> out = new HashSet<>();
        for (Path properties : List.of(gameDir.resolve("config/oculus.properties"),
                gameDir.resolve("config/iris.properties"), gameDir.resolve("optionsshaders.txt"))) {
            if (!Files.isRegularFile(properties)) continue;
            try {
                final Properties props = new Properties();
                try (InputStream in = Files.newInputStream(properties)) { props.load(in); }
                for (String key : props.stringPropertyNames()) {
                    final String low = key.toLowerCase(Locale.ROOT);
                    if (low.contains("shader") && (low.contains("pack") || low.contains("name"))) {
                        final String value = props.getProperty(key, "").trim();
                        if (!value.isBlank() && !"off".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                            out.add(value);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * Toggles at each double quote and collects the text between pairs, so
     * ["vanilla","file/x.zip"] yields vanilla and file/x.zip; empty quotes add nothing.
     */
    private static void extractQuoted(String text, Set<String> out) {
        if (text == null) return;
        boolean in = false;
        final StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '"') {
                if (in && current.length() > 0) {
                    out.add(current.toString());
                    current.setLength(0);
                }
                in = !in;
            } else if (in) {
                current.append(c);
            }
        }
    }

    /**
     * Lowercases, turns backslashes into slashes and strips a "file/" prefix plus one ".zip" or
     * ".jar" suffix, e.g. "file/Pack.ZIP" becomes "pack".
     */
    private static String normalizePackName(String value) {
        String n = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('\\', '/');
        if (n.startsWith("file/")) n = n.substring(5);
        if (n.endsWith(".zip")) n = n.substring(0, n.length() - 4);
        if (n.endsWith(".jar")) n = n.substring(0, n.length() - 4);
        return n;
    }

    /**
     * Base sizes are 3 MiB in safe mode, otherwise 24 for AGGRESSIVE, 5 for CONSERVATIVE and 12
     * for other profiles. Mode scaling is applied first, then the adaptive scope scale with a 256
     * KiB floor. The result passes through AdaptiveIoBudget.budget under a per-mode key.
     */
    private static long budgetBytes(Mode mode) {
        long mib = safeMode ? 3 : switch (profile.toUpperCase(Locale.ROOT)) {
            case "AGGRESSIVE" -> 24;
            case "CONSERVATIVE" -> 5;
            default -> 12;
        };
        if (mode == Mode.STARTUP) {
            // E.g. BALANCED with a resource scale of 1.0 gives round(12 * 0.55) = 7 MiB.
            mib = Math.max(2, Math.round(mib * PhaseAwareLoadPlanner.resourceScale() * 0.55));
        }
        // Integer halving with a floor of 3, so CONSERVATIVE's 5 becomes 3 rather than 2.
        if (mode == Mode.MENU) mib = Math.max(3, mib / 2);
        // E.g. 12 MiB becomes 4; safe mode's 3 becomes the floor of 2.
        if (mode == Mode.DIMENSION_TRANSITION) mib = Math.max(2, mib / 3);
        final GeneratedLoadingArtifacts.Scope scope = mode == Mode.DIMENSION_TRANSITION
                ? GeneratedLoadingArtifacts.Scope.DIMENSION : GeneratedLoadingArtifacts.Scope.RESOURCES;
        final double adaptive = AdaptiveLoadingIntelligence.scale(scope);
        final long nominal = Math.max(256L * 1024L, Math.round(mib * 1024.0 * 1024.0 * adaptive));
        return AdaptiveIoBudget.budget("asset:" + mode.name(), nominal);
    }

    /**
     * Directories and archives are warmed differently; any exception counts as zero bytes warmed.
     */
    private static long warmCandidate(Candidate candidate, long deadlineNs, long remainingBudget) {
        if (candidate == null || remainingBudget <= 0L || System.nanoTime() >= deadlineNs) return 0L;
        try {
            return Files.isDirectory(candidate.path())
                    ? warmDirectory(candidate, deadlineNs, remainingBudget)
                    : warmArchive(candidate, deadlineNs, remainingBudget);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Reads up to 256 KiB of each known file, and missing files add nothing. A selected shader
     * pack also gets up to 64 KiB of each source file within three levels of shaders/, while time
     * and budget last.
     */
    private static long warmDirectory(Candidate candidate, long deadlineNs, long remainingBudget) {
        long total = 0L;
        for (String relative : "shader".equals(candidate.kind()) ? List.of("shaders/shaders.properties",
                "shaders/block.properties", "shaders/item.properties", "pack.mcmeta") :
                List.of("pack.mcmeta", "pack.png")) {
            if (System.nanoTime() >= deadlineNs || total >= remainingBudget) break;
            total += readPrefix(candidate.path().resolve(relative),
                    Math.min(256L * 1024L, remainingBudget - total), deadlineNs);
        }
        if ("shader".equals(candidate.kind()) && candidate.selected() && System.nanoTime() < deadlineNs && total < remainingBudget) {
            Path shaders = candidate.path().resolve("shaders");
            if (Files.isDirectory(shaders)) {
                try (Stream<Path> walk = Files.walk(shaders, 3)) {
                    // The cast turns the stream into an Iterable for the for-each; break stops the
                    // lazy walk, and try-with-resources closes it.
                    for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).filter(AdaptiveAssetPrefetch::shaderSource)::iterator) {
                        if (System.nanoTime() >= deadlineNs || total >= remainingBudget) break;
                        total += readPrefix(file, Math.min(64L * 1024L, remainingBudget - total), deadlineNs);
                    }
                } catch (Throwable ignored) {}
            }
        }
        return total;
    }

    private static boolean shaderSource(Path path) {
        final String n = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return n.endsWith(".vsh") || n.endsWith(".fsh") || n.endsWith(".gsh") || n.endsWith(".csh")
                || n.endsWith(".glsl") || n.endsWith(".properties");
    }

    /**
     * A record is reused only when size and mtime match. A hit still replaces the record to
     * refresh lastSeen and marks the index dirty. A miss rebuilds; a null build warms nothing and
     * is not cached, so it is retried next time.
     */
    private static long warmArchive(Candidate candidate, long deadlineNs, long remainingBudget) throws Exception {
        final String key = candidate.kind() + ':' + candidate.path().toAbsolutePath().normalize();
        Record record;
        synchronized (AdaptiveAssetPrefetch.class) { record = RECORDS.get(key); }
        if (record == null || record.size() != candidate.size() || record.mtime() != candidate.mtime()) {
            MISSES.incrementAndGet();
            record = buildRecord(candidate, deadlineNs);
            if (record != null) synchronized (AdaptiveAssetPrefetch.class) { RECORDS.put(key, record); dirty = true; }
        } else {
            HITS.incrementAndGet();
            record = new Record(record.size(), record.mtime(), record.cdOffset(), record.cdSize(),
                    record.hotRanges(), System.currentTimeMillis());
            synchronized (AdaptiveAssetPrefetch.class) { RECORDS.put(key, record); dirty = true; }
        }
        if (record == null) return 0L;

        // The central directory is warmed first, limited to 1 MiB and the remaining budget.
        long total = readRange(candidate.path(), record.cdOffset(),
                Math.min(record.cdSize(), Math.min(1024L * 1024L, remainingBudget)), deadlineNs);
        if (total >= remainingBudget) return total;
        int used = 0;
        for (HotRange range : record.hotRanges()) {
            // used counts ranges attempted, so at most MAX_HOT_RANGES are read even from a larger
            // loaded record.
            if (System.nanoTime() >= deadlineNs || total >= remainingBudget || used++ >= MAX_HOT_RANGES) break;
            // Per-range cap: 128 KiB for shaders, 96 KiB for selected resource packs, 32 KiB
            // otherwise; e.g. a 500 KiB texture in an unselected pack gets only its first 32 KiB
            // read.
            final long cap = "shader".equals(candidate.kind()) ? 128L * 1024L : candidate.selected() ? 96L * 1024L : 32L * 1024L;
            total += readRange(candidate.path(), range.offset(), Math.min(range.size(), Math.min(cap, remainingBudget - total)), deadlineNs);
        }
        return total;
    }

    /**
     * Sort key pairing a range with its priority and compressed size.
     */
    private record Ranked(HotRange range, int priority, long compressedSize) {}

    /**
     * Returns null for files under 22 bytes, a missing end record, a central directory larger than
     * 16 MiB or one that falls outside the file. Entries are parsed up to 200,000 or the deadline;
     * each prioritized entry's local header is read to find where its data starts.
     */
    private static Record buildRecord(Candidate candidate, long deadlineNs) throws Exception {
        if (candidate.size() < 22L || System.nanoTime() >= deadlineNs) return null;
        try (RandomAccessFile raf = new RandomAccessFile(candidate.path().toFile(), "r")) {
            // E.g. a 1 MB archive reads its last 65,557 bytes; a 100-byte archive is read whole.
            final int tailLen = (int) Math.min(candidate.size(), MAX_TAIL);
            final byte[] tail = new byte[tailLen];
            raf.seek(candidate.size() - tailLen);
            raf.readFully(tail);
            // Search the tail backwards for the end-of-central-directory signature.
            int eocd = -1;
            // Starting at length - 22 ensures a full end record fits after the match; scanning
            // backwards finds the match nearest the end.
            for (int i = tail.length - 22; i >= 0; i--) {
                if (u32(tail, i) == 0x06054b50L) { eocd = i; break; }
            }
            if (eocd < 0) return null;
            // In the end record, offset 12 holds the central directory size and offset 16 its
            // start.
            final long cdSize = u32(tail, eocd + 12);
            final long cdOffset = u32(tail, eocd + 16);
            if (cdSize <= 0 || cdOffset < 0 || cdOffset + cdSize > candidate.size() || cdSize > 16 * 1024 * 1024) return null;

            final byte[] cd = new byte[(int) cdSize];
            raf.seek(cdOffset);
            raf.readFully(cd);
            final ArrayList<Ranked> ranked = new ArrayList<>();
            int pos = 0;
            int inspected = 0;
            while (pos + 46 <= cd.length && inspected++ < 200_000 && System.nanoTime() < deadlineNs) {
                // Central directory file header signature.
                if (u32(cd, pos) != 0x02014b50L) break;
                // Fixed central header offsets: flags 8, compressed size 20, name/extra/comment
                // lengths 28/30/32, local header offset 42; the fixed part is 46 bytes.
                final int flags = u16(cd, pos + 8);
                final long compSize = u32(cd, pos + 20);
                final int nameLen = u16(cd, pos + 28);
                final int extraLen = u16(cd, pos + 30);
                final int commentLen = u16(cd, pos + 32);
                final long local = u32(cd, pos + 42);
                final int next = pos + 46 + nameLen + extraLen + commentLen;
                // Stops parsing rather than reading past the directory when a header's lengths
                // overrun it.
                if (next <= pos || next > cd.length) break;
                final String name = new String(cd, pos + 46, nameLen,
                        (flags & 0x0800) != 0 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
                final int priority = hotPriority(candidate.kind(), name);
                // Zero compressed size excludes empty entries and directory entries.
                if (priority >= 0 && compSize > 0 && local >= 0) {
                    final long data = localDataOffset(raf, local, candidate.size());
                    if (data >= 0 && data < candidate.size()) {
                        // The range is clipped at the file end.
                        ranked.add(new Ranked(new HotRange(data, Math.min(compSize, candidate.size() - data)), priority, compSize));
                    }
                }
                pos = next;
            }
            // Lower priority first, then smaller entries first, so the most entries fit within
            // MAX_HOT_RANGES.
            ranked.sort(Comparator.comparingInt(Ranked::priority).thenComparingLong(Ranked::compressedSize));
            final ArrayList<HotRange> hot = new ArrayList<>(Math.min(MAX_HOT_RANGES, ranked.size()));
            for (int i = 0; i < Math.min(MAX_HOT_RANGES, ranked.size()); i++) hot.add(ranked.get(i).range());
            return new Record(candidate.size(), candidate.mtime(), cdOffset, cdSize, List.copyOf(hot), System.currentTimeMillis());
        }
    }

    /**
     * Lower numbers are warmed first and -1 excludes a name. pack.mcmeta anywhere is 0. Shader
     * packs count only entries under shaders/. Resource packs rank atlases, blockstates, models,
     * lang/font, sounds.json, textures and shaders from 1 to 7; e.g.
     * "assets/x/blockstates/stone.json" gives 2.
     */
    private static int hotPriority(String kind, String name) {
        if (name == null) return -1;
        final String low = name.toLowerCase(Locale.ROOT);
        if (low.equals("pack.mcmeta") || low.endsWith("/pack.mcmeta")) return 0;
        if ("shader".equals(kind)) {
            // Shader packs ignore files outside a shaders/ directory, apart from pack.mcmeta
            // above.
            if (!(low.contains("/shaders/") || low.startsWith("shaders/"))) return -1;
            if (low.endsWith("shaders.properties") || low.endsWith("block.properties") || low.endsWith("item.properties")) return 0;
            if (low.endsWith(".glsl") || low.endsWith(".properties")) return 1;
            if (low.endsWith(".vsh") || low.endsWith(".fsh") || low.endsWith(".gsh") || low.endsWith(".csh")) return 2;
            return -1;
        }
        if (low.contains("/atlases/") && low.endsWith(".json")) return 1;
        if (low.contains("/blockstates/") && low.endsWith(".json")) return 2;
        if (low.contains("/models/") && low.endsWith(".json")) return 3;
        if ((low.contains("/lang/") && low.endsWith(".json")) || low.contains("/font/")) return 4;
        if (low.endsWith("/sounds.json") || low.equals("sounds.json")) return 5;
        if (low.contains("/textures/") && (low.endsWith(".png") || low.endsWith(".mcmeta"))) return 6;
        if (low.contains("/shaders/") && (low.endsWith(".json") || low.endsWith(".vsh") || low.endsWith(".fsh"))) return 7;
        return -1;
    }

    /** Returns the offset of an entry's data behind its local file header, or -1. */
    private static long localDataOffset(RandomAccessFile raf, long local, long fileSize) {
        try {
            if (local < 0 || local + 30 > fileSize) return -1;
            final byte[] h = new byte[30];
            raf.seek(local);
            raf.readFully(h);
            if (u32(h, 0) != 0x04034b50L) return -1;
            final int nameLen = u16(h, 26);
            final int extraLen = u16(h, 28);
            final long off = local + 30 + nameLen + extraLen;
            return off <= fileSize ? off : -1;
        } catch (Throwable ignored) { return -1; }
    }

    /**
     * Reads and discards the range in chunks of up to 256 KiB, clamped to the file end, and
     * returns bytes read; errors end the read with the partial total. E.g. offset 100 and length 1
     * MiB in a 300 KiB file read 307,100 bytes in two chunks.
     */
    private static long readRange(Path path, long offset, long length, long deadlineNs) {
        if (length <= 0L || System.nanoTime() >= deadlineNs) return 0L;
        long total = 0L;
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.READ)) {
            final long size = ch.size();
            if (offset < 0 || offset >= size) return 0L;
            ch.position(offset);
            final ByteBuffer buf = ByteBuffer.allocateDirect((int) Math.min(256L * 1024L, length));
            long remain = Math.min(length, size - offset);
            while (remain > 0 && System.nanoTime() < deadlineNs) {
                buf.clear();
                buf.limit((int) Math.min(buf.capacity(), remain));
                final int n = ch.read(buf);
                if (n <= 0) break;
                total += n;
                remain -= n;
            }
        } catch (Throwable ignored) {}
        return total;
    }

    /**
     * Missing or non-regular files warm nothing.
     */
    private static long readPrefix(Path path, long maxBytes, long deadlineNs) {
        if (!Files.isRegularFile(path) || maxBytes <= 0L || System.nanoTime() >= deadlineNs) return 0L;
        return readRange(path, 0L, maxBytes, deadlineNs);
    }

    /**
     * Little-endian reads as used by zip; u32 masks with longs so values at or above 2^31 stay
     * positive, e.g. bytes 01 02 00 00 give 513.
     */
    private static int u16(byte[] b, int o) { return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8); }
    private static long u32(byte[] b, int o) {
        return (b[o] & 0xffL) | ((b[o + 1] & 0xffL) << 8) | ((b[o + 2] & 0xffL) << 16) | ((b[o + 3] & 0xffL) << 24);
    }

    /**
     * Any parse failure clears the whole map, so a damaged index loads nothing. Lines with fewer
     * than seven fields are skipped, and loading stops at MAX_RECORDS.
     */
    private static Map<String, Record> read(Path file) {
        final HashMap<String, Record> out = new HashMap<>();
        if (file == null || !Files.isRegularFile(file)) return out;
        try {
            final List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).equals("#" + SCHEMA)) return out;
            for (int i = 1; i < lines.size() && out.size() < MAX_RECORDS; i++) {
                // The -1 limit keeps a trailing empty field, so a record with no hot ranges still
                // has a[6].
                final String[] a = lines.get(i).split("\\t", -1);
                if (a.length < 7) continue;
                final ArrayList<HotRange> hot = new ArrayList<>();
                if (!a[6].isBlank()) {
                    for (String q : a[6].split(",")) {
                        final String[] h = q.split(":", 2);
                        if (h.length == 2) hot.add(new HotRange(Long.parseLong(h[0]), Long.parseLong(h[1])));
                    }
                }
                out.put(dec(a[0]), new Record(Long.parseLong(a[1]), Long.parseLong(a[2]), Long.parseLong(a[3]),
                        Long.parseLong(a[4]), List.copyOf(hot), Long.parseLong(a[5])));
            }
        } catch (Throwable ignored) { out.clear(); }
        return out;
    }

    /**
     * Base64url without padding keeps tabs and newlines in paths from breaking the tab-separated
     * rows; dec returns "" for undecodable input.
     */
    private static String enc(String v) { return Base64.getUrlEncoder().withoutPadding().encodeToString(v.getBytes(StandardCharsets.UTF_8)); }
    private static String dec(String v) { try { return new String(Base64.getUrlDecoder().decode(v), StandardCharsets.UTF_8); } catch (Throwable ignored) { return ""; } }
}
