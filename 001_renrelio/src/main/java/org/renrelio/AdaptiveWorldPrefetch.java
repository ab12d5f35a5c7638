/*
 * Reads the leading bytes of a save world's metadata files and region-file headers in
 * deadline-bounded slices, discarding the data, so those files have already been touched before
 * the world is opened. A small store of per-save hints (score, last seen time, last observed
 * modification time) is loaded from a tab-separated file by configure, raised by the
 * world-selection and world-entry notifications, and written back by flush. warmSlice lazily
 * builds one queue per Mode from the ranked save names and drains it until the deadline or the
 * byte budget is reached; finishPlan then reports the totals and persists the hints. All state is
 * static and shared, guarded by the class monitor, and configure must run first: until it sets a
 * game directory, warmSlice returns true without doing anything.
 */
package org.renrelio;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

final class AdaptiveWorldPrefetch {
    /**
     * Each mode selects its own budget, world count and per-directory file counts, and owns at
     * most one pending plan in PLANS at a time.
     */
    enum Mode { MENU, WORLD_ENTRY, DIMENSION_TRANSITION }

    /**
     * A snapshot of counters that accumulate from the last configure call onward; nothing else
     * resets them.
     */
    record Stats(long plans, long filesWarmed, long bytesWarmed, long regionHeadersWarmed, long metadataBytes, long regionBytes, int knownWorldHints, String likelyWorldHint) {}

    private static final String SCHEMA = "renrelio-world-hotset-v1";
    /**
     * Caps the hints kept in memory when the file is read and the rows written, through prune, on
     * flush.
     */
    private static final int MAX_HINTS = 48;
    /**
     * Region candidates are read only up to this many bytes, never the whole region file.
     */
    private static final int REGION_HEADER_BYTES = 8192;

    /**
     * Keyed by save folder name; each value's saveName equals its key.
     */
    private static final Map<String, Hint> HINTS = new HashMap<>();
    /**
     * A plan stays here between slices until it finishes or is reset, and the next warmSlice for
     * that mode then builds a fresh one.
     */
    private static final Map<Mode, Plan> PLANS = new HashMap<>();
    private static Path gameDir;
    private static Path file;
    private static SessionDiagnostics diagnostics;
    private static String profile = "BALANCED";
    private static boolean safeMode;
    /**
     * Set whenever HINTS changes; flush writes only while it is set and clears it only after the
     * file has been moved into place.
     */
    private static boolean dirty;
    private static String likelyWorld = "";
    private static String transitionSource = "";
    /**
     * Immutable and never longer than four entries.
     */
    private static List<String> predictedDestinations = List.of();

    private static long plans;
    private static long filesWarmed;
    private static long bytesWarmed;
    private static long regionHeadersWarmed;
    private static long metadataBytes;
    private static long regionBytes;

    private AdaptiveWorldPrefetch() {}

    /**
     * Clears every hint, plan, prediction and counter before reloading hints, so unfinished plans
     * are dropped; a null dataDir disables persistence entirely.
     */
    static synchronized void configure(Path dataDir, Path gd, SessionDiagnostics diag, String selectedProfile, boolean safe) {
        gameDir = gd;
        diagnostics = diag;
        profile = selectedProfile == null ? "BALANCED" : selectedProfile;
        safeMode = safe;
        file = dataDir == null ? null : dataDir.resolve("world-hotset-v1.tsv");
        HINTS.clear();
        PLANS.clear();
        dirty = false;
        likelyWorld = "";
        transitionSource = "";
        predictedDestinations = List.of();
        plans = filesWarmed = bytesWarmed = regionHeadersWarmed = metadataBytes = regionBytes = 0L;
        if (file != null) HINTS.putAll(read(file));
        // Sets likelyWorld from the newest save on disk without changing any hint.
        refreshLikelyWorld(false);
    }

    /**
     * Forces the next warmSlice for this mode to rebuild its queue from the current ranking; a
     * null mode is ignored.
     */
    static synchronized void resetPlan(Mode mode) {
        if (mode != null) PLANS.remove(mode);
    }

    /**
     * Only the first four destinations are kept, and the dimension plan is discarded so the next
     * transition slice is built against them.
     */
    static synchronized void setPredictedTransition(String source, List<String> destinations) {
        transitionSource = clean(source);
        predictedDestinations = destinations == null || destinations.isEmpty()
                ? List.of()
                : List.copyOf(destinations.subList(0, Math.min(4, destinations.size())));
        PLANS.remove(Mode.DIMENSION_TRANSITION);
        SessionDiagnostics diag = diagnostics;
        if (diag != null) {
            diag.event("DIMENSION_PREDICTION", "source=" + clean(source)
                    + " predicted=" + clean(String.join(",", predictedDestinations))
                    + " hintOnly=true");
        }
    }

    /**
     * Records the newest save as a hint with its existing score kept, or 1 if new, without
     * flushing.
     */
    static synchronized void noteWorldSelectionScreen() {
        refreshLikelyWorld(true);
    }

    /**
     * refreshLikelyWorld(true) inserts the hint before the lookup, so a save not seen before goes
     * 1 then 3; the bare 2 applies only when the scan falls back to an older likelyWorld that has
     * no stored hint.
     */
    static synchronized void noteWorldEntryStarted() {
        String candidate = refreshLikelyWorld(true);
        if (!candidate.isBlank()) {
            Hint old = HINTS.get(candidate);
            long score = old == null ? 2L : Math.min(1_000_000L, old.score() + 2L);
            long mt = worldMtime(candidate);
            HINTS.put(candidate, new Hint(candidate, score, System.currentTimeMillis(), mt));
            dirty = true;
            likelyWorld = candidate;
        }
    }

    /**
     * Same as entry start but adds 4, so a new save ends at 5, and it is the only notification
     * that flushes right away. Scores stop at 1,000,000.
     */
    static synchronized void noteWorldEntryCompleted() {
        String candidate = refreshLikelyWorld(true);
        if (!candidate.isBlank()) {
            Hint old = HINTS.get(candidate);
            long score = old == null ? 4L : Math.min(1_000_000L, old.score() + 4L);
            long mt = worldMtime(candidate);
            HINTS.put(candidate, new Hint(candidate, score, System.currentTimeMillis(), mt));
            dirty = true;
            likelyWorld = candidate;
            flush();
            SessionDiagnostics diag = diagnostics;
            if (diag != null) diag.event("WORLD_HOTSET", "confirmedHint=" + clean(candidate) + " hintOnly=true score=" + score);
        }
    }

    /**
     * Returns true when this mode needs no further slices (plan drained, budget met, not
     * configured, or deadline already passed) and false when the deadline cut it short; the caller
     * resumes the same plan by calling again with a new deadline.
     */
    static boolean warmSlice(Mode mode, long deadlineNs) {
        if (mode == null || gameDir == null || System.nanoTime() >= deadlineNs) return true;
        Plan plan;
        synchronized (AdaptiveWorldPrefetch.class) {
            plan = PLANS.get(mode);
            if (plan == null) {
                // The plan is built while holding the class lock, including its directory listings
                // and modification-time lookups.
                plan = new Plan(buildPlan(mode), budget(mode));
                PLANS.put(mode, plan);
                plans++;
            }
        }
        while (System.nanoTime() < deadlineNs && plan.warmed < plan.budget) {
            Candidate candidate;
            // Only the queue poll is locked; the file read below runs outside the lock so the
            // synchronized methods are not held up by I/O.
            synchronized (AdaptiveWorldPrefetch.class) { candidate = plan.queue.pollFirst(); }
            if (candidate == null) { finishPlan(mode, plan); return true; }
            // Clips the last read so warmed does not exceed the budget: with 100 bytes left and a
            // 256 KiB candidate, only 100 bytes are read.
            long remaining = Math.max(0L, plan.budget - plan.warmed);
            // Missing, unreadable or empty files return 0 and count toward no statistic.
            long warmed = readPrefix(candidate.path(), Math.min(candidate.maxBytes(), remaining), deadlineNs);
            if (warmed > 0L) {
                plan.warmed += warmed;
                synchronized (AdaptiveWorldPrefetch.class) {
                    filesWarmed++;
                    bytesWarmed += warmed;
                    if (candidate.regionHeader()) { regionHeadersWarmed++; regionBytes += warmed; }
                    else metadataBytes += warmed;
                }
            }
        }
        // Reaching the budget ends the plan even if candidates remain; otherwise the deadline ran
        // out and the plan stays in PLANS for the next call.
        if (plan.warmed >= plan.budget) { finishPlan(mode, plan); return true; }
        return false;
    }

    private static void finishPlan(Mode mode, Plan plan) {
        synchronized (AdaptiveWorldPrefetch.class) { PLANS.remove(mode); flush(); }
        // Measured from plan creation, so it spans every slice of the plan, with a 1 ns floor so
        // the recorded duration is never zero.
        long elapsed = Math.max(1L, System.nanoTime() - plan.startNs);
        AdaptiveIoBudget.record("world:" + mode.name(), plan.warmed, elapsed);
        GeneratedLoadingArtifacts.Scope witnessScope = mode == Mode.DIMENSION_TRANSITION
                ? GeneratedLoadingArtifacts.Scope.DIMENSION : GeneratedLoadingArtifacts.Scope.WORLD_ENTRY;
        LoadingSafetyFirewall.Capability capability = mode == Mode.DIMENSION_TRANSITION
                ? LoadingSafetyFirewall.Capability.OWN_DIMENSION_PREFETCH
                : LoadingSafetyFirewall.Capability.OWN_WORLD_PREFETCH;
        // A witness is recorded only when at least one byte was read.
        if (plan.warmed > 0L) AdaptiveExecutionWitness.record(witnessScope, capability, plan.warmed, "world:" + mode.name());
        SessionDiagnostics diag = diagnostics;
        if (diag != null) {
            diag.event("WORLD_PREFETCH_PHASE", "mode=" + mode.name()
                    + " warmedBytes=" + plan.warmed
                    + " budgetBytes=" + plan.budget
                    + " elapsedMs=" + String.format(Locale.ROOT, "%.3f", elapsed / 1_000_000.0)
                    + " likelyHint=" + clean(likelyWorld)
                    + " predictedDest=" + clean(String.join(",", predictedDestinations))
                    + " hintOnly=true");
        }
    }

    /**
     * Taken under the lock so every field comes from the same moment.
     */
    static synchronized Stats stats() {
        return new Stats(plans, filesWarmed, bytesWarmed, regionHeadersWarmed, metadataBytes, regionBytes, HINTS.size(), likelyWorld);
    }

    static synchronized String likelyWorldHint() {
        return likelyWorld;
    }

    /**
     * Writes a header line, then one row per hint: Base64 name, score, last seen, observed mtime,
     * separated by tabs. The temp-file-then-move keeps the target whole; when an atomic move is
     * refused a plain replace is used. Any failure leaves dirty set, so a later flush tries again.
     */
    static synchronized void flush() {
        if (!dirty || file == null) return;
        try {
            prune();
            Files.createDirectories(file.getParent());
            StringBuilder sb = new StringBuilder("#").append(SCHEMA).append('\n');
            for (Hint h : HINTS.values()) {
                sb.append(enc(h.saveName())).append('	').append(h.score()).append('	').append(h.lastSeen()).append('	').append(h.lastObservedMtime()).append('\n');
            }
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (Throwable noAtomic) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); }
            dirty = false;
        } catch (Throwable ignored) {}
    }

    /**
     * Worlds come in rankedWorldNames order and are limited by profile (AGGRESSIVE 3, CONSERVATIVE
     * 1, others 2, safe mode 1); a transition always covers one world. Metadata is queued before
     * regions for each world, so it is read first.
     */
    private static List<Candidate> buildPlan(Mode mode) {
        ArrayList<Candidate> out = new ArrayList<>();
        Path saves = gameDir.resolve("saves");
        if (!Files.isDirectory(saves)) return out;
        List<String> worldNames = rankedWorldNames();
        int worldLimit = safeMode ? 1 : switch (profile.toUpperCase(Locale.ROOT)) {
            case "AGGRESSIVE" -> 3;
            case "CONSERVATIVE" -> 1;
            default -> 2;
        };
        if (mode == Mode.DIMENSION_TRANSITION) worldLimit = 1;
        int used = 0;
        for (String name : worldNames) {
            // A ranked name whose folder no longer exists still uses up one of the world slots.
            if (used++ >= worldLimit) break;
            Path world = saves.resolve(name);
            if (!Files.isDirectory(world)) continue;
            addMetadataCandidates(world, out);
            addRegionCandidates(world, mode, out);
        }
        return out;
    }

    /**
     * Four fixed files capped at 256 KiB each (96 KiB in safe mode), then the single newest player
     * .dat and newest advancements .json.
     */
    private static void addMetadataCandidates(Path world, List<Candidate> out) {
        for (String rel : List.of("level.dat", "level.dat_old", "data/scoreboard.dat", "data/raids.dat")) {
            Path p = world.resolve(rel);
            if (Files.isRegularFile(p)) out.add(new Candidate(p, false, safeMode ? 96L * 1024L : 256L * 1024L));
        }
        addNewestFile(world.resolve("playerdata"), ".dat", safeMode ? 64L * 1024L : 192L * 1024L, out);
        addNewestFile(world.resolve("advancements"), ".json", safeMode ? 48L * 1024L : 128L * 1024L, out);
    }

    /**
     * Picks only the most recently modified file with the suffix, matched case-insensitively;
     * listing errors just add nothing.
     */
    private static void addNewestFile(Path dir, String suffix, long cap, List<Candidate> out) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> stream = Files.list(dir)) {
            Path p = stream.filter(Files::isRegularFile)
                    .filter(x -> x.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(suffix))
                    .max(Comparator.comparingLong(AdaptiveWorldPrefetch::mtime))
                    .orElse(null);
            if (p != null) out.add(new Candidate(p, false, cap));
        } catch (Throwable ignored) {}
    }

    /**
     * Queues hotset region files for the three standard dimensions, then predicted destinations,
     * then the newest region files from each directory in dirs. Predicted directories go into dirs
     * first, followed by the three standard ones and up to eight (two in safe mode) custom region
     * folders found within five levels under dimensions.
     */
    private static void addRegionCandidates(Path world, Mode mode, List<Candidate> out) {
        ArrayList<Path> dirs = new ArrayList<>();
        String saveName = world.getFileName() == null ? "" : world.getFileName().toString();
        int hotLimit = safeMode ? 1 : switch (profile.toUpperCase(Locale.ROOT)) {
            case "AGGRESSIVE" -> 8;
            case "CONSERVATIVE" -> 2;
            default -> 5;
        };
        addHotsetCandidates(saveName, "minecraft:overworld", world.resolve("region"), hotLimit, out);
        addHotsetCandidates(saveName, "minecraft:the_nether", world.resolve("DIM-1/region"), hotLimit, out);
        addHotsetCandidates(saveName, "minecraft:the_end", world.resolve("DIM1/region"), hotLimit, out);
        if (mode == Mode.DIMENSION_TRANSITION && !predictedDestinations.isEmpty()) {
            for (String dest : predictedDestinations) {
                Path predicted = dimensionRegionDir(world, dest);
                if (predicted != null) {
                    // Predicted destinations get three more hotset files than the standard ones,
                    // capped at 12: BALANCED gives 5 and 8.
                    addHotsetCandidates(saveName, dest, predicted, Math.min(12, hotLimit + 3), out);
                    if (!dirs.contains(predicted)) dirs.add(predicted);
                }
            }
        }
        for (Path p : List.of(world.resolve("region"), world.resolve("DIM-1/region"), world.resolve("DIM1/region"))) {
            if (!dirs.contains(p)) dirs.add(p);
        }
        Path dimensions = world.resolve("dimensions");
        if (Files.isDirectory(dimensions)) {
            try (Stream<Path> walk = Files.walk(dimensions, 5)) {
                walk.filter(Files::isDirectory)
                        .filter(candidateDir -> candidateDir.getFileName() != null && "region".equals(candidateDir.getFileName().toString()))
                        .limit(safeMode ? 2 : 8)
                        .forEach(candidateDir -> { if (!dirs.contains(candidateDir)) dirs.add(candidateDir); });
            } catch (Throwable ignored) {}
        }
        int perDir = safeMode ? 1 : switch (profile.toUpperCase(Locale.ROOT)) {
            case "AGGRESSIVE" -> 5;
            case "CONSERVATIVE" -> 2;
            default -> 3;
        };
        // Example counts per directory: BALANCED is 3 for world entry, 2 for menu and 5 for a
        // predicted transition; AGGRESSIVE gives 5, 4 and 7.
        if (mode == Mode.MENU) perDir = Math.max(1, perDir - 1);
        if (mode == Mode.DIMENSION_TRANSITION && !predictedDestinations.isEmpty()) perDir = Math.min(7, perDir + 2);
        for (Path dir : dirs) {
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> stream = Files.list(dir)) {
                stream.filter(Files::isRegularFile)
                        .filter(AdaptiveWorldPrefetch::isRegionFile)
                        .sorted(Comparator.comparingLong(AdaptiveWorldPrefetch::mtime).reversed())
                        .limit(perDir)
                        .forEach(regionFile -> out.add(new Candidate(regionFile, true, REGION_HEADER_BYTES)));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Turns the file names returned by WorldRegionHotset.preferred into paths under dir, skipping
     * files that are absent or already queued, by a linear scan of out.
     */
    private static void addHotsetCandidates(String saveName, String dimension, Path dir, int limit, List<Candidate> out) {
        if (dir == null || limit <= 0) return;
        for (WorldRegionHotset.RegionHint hint : WorldRegionHotset.preferred(saveName, dimension, limit)) {
            Path p = dir.resolve(hint.fileName());
            if (!Files.isRegularFile(p)) continue;
            boolean exists = false;
            for (Candidate c : out) if (p.equals(c.path())) { exists = true; break; }
            if (!exists) out.add(new Candidate(p, true, REGION_HEADER_BYTES));
        }
    }

    /**
     * Maps the three standard ids to their fixed folders; any other namespace:path id becomes
     * dimensions/namespace/path.../region, so "mod:sky/deep" gives dimensions/mod/sky/deep/region.
     * Ids with no colon, or with an empty part on either side of it, return null.
     */
    private static Path dimensionRegionDir(Path world, String dimension) {
        String d = clean(dimension);
        if (d.isBlank() || "unknown".equals(d)) return null;
        if ("minecraft:overworld".equals(d)) return world.resolve("region");
        if ("minecraft:the_nether".equals(d)) return world.resolve("DIM-1/region");
        if ("minecraft:the_end".equals(d)) return world.resolve("DIM1/region");
        int colon = d.indexOf(':');
        if (colon <= 0 || colon >= d.length() - 1) return null;
        String ns = safePathSegment(d.substring(0, colon));
        String path = d.substring(colon + 1).replace('\\', '/');
        Path out = world.resolve("dimensions").resolve(ns);
        for (String part : path.split("/")) {
            String safe = safePathSegment(part);
            // Empty segments, as from "a//b", are dropped instead of resolved.
            if (!safe.isBlank()) out = out.resolve(safe);
        }
        return out.resolve("region");
    }

    /**
     * Replaces each character outside letters, digits, dot, underscore and hyphen with an
     * underscore: "my mod" becomes "my_mod".
     */
    private static String safePathSegment(String s) {
        if (s == null) return "";
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static boolean isRegionFile(Path p) {
        String n = p.getFileName() == null ? "" : p.getFileName().toString().toLowerCase(Locale.ROOT);
        return n.endsWith(".mca") || n.endsWith(".mcr");
    }

    /**
     * Ordering: the current newest save first, then higher score, then the later of stored and
     * live modification time, then name. The current save is ranked with score 1 if it has no
     * hint, but is not stored.
     */
    private static List<String> rankedWorldNames() {
        ArrayList<Hint> rows = new ArrayList<>(HINTS.values());
        String current = refreshLikelyWorld(false);
        if (!current.isBlank() && rows.stream().noneMatch(row -> row.saveName().equals(current))) {
            rows.add(new Hint(current, 1L, System.currentTimeMillis(), worldMtime(current)));
        }
        rows.sort(Comparator.comparing((Hint row) -> !row.saveName().equals(current))
                .thenComparingLong(row -> -row.score())
                .thenComparingLong(row -> -Math.max(row.lastObservedMtime(), worldMtime(row.saveName())))
                .thenComparing(Hint::saveName));
        ArrayList<String> names = new ArrayList<>();
        for (Hint h : rows) if (!h.saveName().isBlank()) names.add(h.saveName());
        return names;
    }

    /**
     * Picks the save folder with the largest worldMtimePath, keeping the first one met on ties
     * because the comparison is strict. With no readable save it returns the previous likelyWorld
     * unchanged. learn stores the hint with its score kept, updating last seen and mtime.
     */
    private static String refreshLikelyWorld(boolean learn) {
        if (gameDir == null) return likelyWorld;
        Path saves = gameDir.resolve("saves");
        if (!Files.isDirectory(saves)) return likelyWorld;
        Path newest = null;
        long newestMtime = Long.MIN_VALUE;
        try (var ds = Files.newDirectoryStream(saves)) {
            for (Path p : ds) {
                if (!Files.isDirectory(p)) continue;
                long mt = worldMtimePath(p);
                if (mt > newestMtime) { newestMtime = mt; newest = p; }
            }
        } catch (Throwable ignored) {}
        if (newest != null && newest.getFileName() != null) {
            String name = newest.getFileName().toString();
            likelyWorld = name;
            if (learn) {
                Hint old = HINTS.get(name);
                long score = old == null ? 1L : old.score();
                HINTS.put(name, new Hint(name, score, System.currentTimeMillis(), newestMtime));
                dirty = true;
            }
            return name;
        }
        return likelyWorld;
    }

    private static long worldMtime(String saveName) {
        if (gameDir == null || saveName == null || saveName.isBlank()) return 0L;
        return worldMtimePath(gameDir.resolve("saves").resolve(saveName));
    }

    /**
     * A world's activity time is the latest of its folder, level.dat and the newest file in each
     * standard region folder; missing parts count as 0.
     */
    private static long worldMtimePath(Path world) {
        long mt = mtime(world);
        mt = Math.max(mt, mtime(world.resolve("level.dat")));
        mt = Math.max(mt, newestMtime(world.resolve("region")));
        mt = Math.max(mt, newestMtime(world.resolve("DIM-1/region")));
        mt = Math.max(mt, newestMtime(world.resolve("DIM1/region")));
        return mt;
    }

    private static long newestMtime(Path dir) {
        if (!Files.isDirectory(dir)) return 0L;
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(Files::isRegularFile).mapToLong(AdaptiveWorldPrefetch::mtime).max().orElse(0L);
        } catch (Throwable ignored) { return 0L; }
    }

    /**
     * Base MiB by profile, halved for menu and divided by three for transitions with a floor of 1:
     * BALANCED gives 6, 3 and 2, CONSERVATIVE transition gives 1. It is then scaled, floored at
     * 256 KiB and passed through AdaptiveIoBudget, whose return value is final.
     */
    private static long budget(Mode mode) {
        long mib = safeMode ? 1L : switch (profile.toUpperCase(Locale.ROOT)) {
            case "AGGRESSIVE" -> 12L;
            case "CONSERVATIVE" -> 2L;
            default -> 6L;
        };
        if (mode == Mode.MENU) mib = Math.max(1L, mib / 2L);
        if (mode == Mode.DIMENSION_TRANSITION) mib = Math.max(1L, mib / 3L);
        GeneratedLoadingArtifacts.Scope scope = mode == Mode.DIMENSION_TRANSITION
                ? GeneratedLoadingArtifacts.Scope.DIMENSION : GeneratedLoadingArtifacts.Scope.WORLD_ENTRY;
        double adaptive = AdaptiveLoadingIntelligence.scale(scope);
        long nominal = Math.max(256L * 1024L, Math.round(mib * 1024L * 1024L * adaptive));
        return AdaptiveIoBudget.budget("world:" + mode.name(), nominal);
    }

    /**
     * Reads up to min(size, cap) from the start and discards the bytes, stopping early at end of
     * file or the deadline and returning the partial count. The buffer stays between 4 KiB and 64
     * KiB, so an 8 KiB header cap uses an 8 KiB buffer. An exception returns 0 even after bytes
     * were read.
     */
    private static long readPrefix(Path p, long cap, long deadlineNs) {
        if (p == null || cap <= 0L || !Files.isRegularFile(p) || System.nanoTime() >= deadlineNs) return 0L;
        try (FileChannel channel = FileChannel.open(p, StandardOpenOption.READ)) {
            long size = Math.max(0L, channel.size());
            long target = Math.min(size, cap);
            long total = 0L;
            ByteBuffer buffer = ByteBuffer.allocateDirect((int) Math.min(64 * 1024L, Math.max(4096L, target)));
            while (total < target && System.nanoTime() < deadlineNs) {
                buffer.clear();
                buffer.limit((int) Math.min(buffer.capacity(), target - total));
                int n = channel.read(buffer);
                if (n <= 0) break;
                total += n;
            }
            return total;
        } catch (Throwable ignored) { return 0L; }
    }

    /**
     * Failures give 0, so unreadable paths rank as oldest.
     */
    private static long mtime(Path p) {
        try { return Files.getLastModifiedTime(p).toMillis(); } catch (Throwable ignored) { return 0L; }
    }

    /**
     * Keeps the MAX_HINTS rows with the highest score, then the most recent last seen.
     */
    private static void prune() {
        if (HINTS.size() <= MAX_HINTS) return;
        ArrayList<Hint> rows = new ArrayList<>(HINTS.values());
        rows.sort(Comparator.comparingLong((Hint h) -> -h.score()).thenComparingLong(h -> -h.lastSeen()));
        HINTS.clear();
        for (int i = 0; i < Math.min(MAX_HINTS, rows.size()); i++) HINTS.put(rows.get(i).saveName(), rows.get(i));
    }

    /**
     * Requires the exact header line, skips rows with fewer than four fields or a blank name, and
     * stops at MAX_HINTS. Any parse failure, such as a non-numeric score, empties the whole
     * result; a repeated name replaces the earlier row.
     */
    private static Map<String, Hint> read(Path p) {
        HashMap<String, Hint> out = new HashMap<>();
        if (p == null || !Files.isRegularFile(p)) return out;
        try {
            List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).equals("#" + SCHEMA)) return out;
            for (int i = 1; i < lines.size(); i++) {
                if (out.size() >= MAX_HINTS) break;
                String[] f = lines.get(i).split("	", -1);
                if (f.length < 4) continue;
                String n = dec(f[0]);
                if (n.isBlank()) continue;
                out.put(n, new Hint(n, Long.parseLong(f[1]), Long.parseLong(f[2]), Long.parseLong(f[3])));
            }
        } catch (Throwable ignored) { out.clear(); }
        return out;
    }

    /**
     * Turns tabs and line breaks into spaces so values cannot split file rows or log fields.
     */
    private static String clean(String s) { return s == null ? "" : s.replace('	', ' ').replace('\r', ' ').replace('\n', ' '); }
    private static String enc(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(clean(s).getBytes(StandardCharsets.UTF_8)); }
    /**
     * Invalid Base64 yields an empty string, which read then skips.
     */
    private static String dec(String s) { try { return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8); } catch (Throwable e) { return ""; } }

    /**
     * lastSeen is wall-clock milliseconds; lastObservedMtime is the world's activity time in
     * milliseconds.
     */
    private record Hint(String saveName, long score, long lastSeen, long lastObservedMtime) {}
    /**
     * regionHeader selects which statistic the bytes count toward; maxBytes is the per-file read
     * cap.
     */
    private record Candidate(Path path, boolean regionHeader, long maxBytes) {}
    /**
     * warmed accumulates across every slice of the plan; startNs is fixed when the plan is built.
     */
    private static final class Plan {
        final ArrayDeque<Candidate> queue;
        final long budget;
        final long startNs;
        long warmed;

        Plan(List<Candidate> candidates, long budget) {
            this.queue = new ArrayDeque<>(candidates);
            this.budget = budget;
            this.startNs = System.nanoTime();
        }
    }
}
