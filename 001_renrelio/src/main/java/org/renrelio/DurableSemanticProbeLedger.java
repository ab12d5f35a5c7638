/*
 * Keeps a per-environment record of semantic probe work units, with an in-memory map rebuilt at
 * configure time. Startup first replays this environment's cold archive files and then the hot TSV
 * file. Rows belonging to other environments are then moved out of memory into a pending archive
 * queue. put and clear change the map and queue tab-separated events, which flush or
 * maintenanceSlice append to the hot file. Later maintenanceSlice calls drain the archive queue
 * into per-environment cold files and rewrite the hot file into canonical form, each bounded by
 * the caller's deadline. All entry points share static state and are synchronized; configure must
 * run first.
 */
package org.renrelio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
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
import java.util.zip.GZIPInputStream;

/**
 * Immutable-event + archive ledger: the hot file is never rewritten on the
 * startup path. Runtime PUT/CLEAR rows append in bounded slices, while the
 * legacy canonical rewrite is an explicitly staged maintenance job. Historical
 * rows remain physically partitioned by environment in the cold directory.
 */
final class DurableSemanticProbeLedger {
    /**
     * Rows with this first field use the older nine-column layout; reading one sets legacySeen so
     * a canonical rewrite into the current layout follows.
     */
    private static final String SCHEMA_V1 = "renrelio-semantic-probe-work-v1";
    private static final String SCHEMA = "renrelio-semantic-probe-work-v2";
    private static final String PUT = "PUT";
    private static final String CLEAR = "CLEAR_PHASE";

    /**
     * items and failures are clamped to at least zero by put; epochMs is wall-clock time, which
     * samePayload ignores.
     */
    record Unit(String probe, String phase, String unitKey, String digest, int items, int failures, long epochMs) {}
    private record Row(String env, Unit unit) {}

    /**
     * Keyed by key(env, probe, phase, unitKey), so a later PUT for the same unit replaces the
     * earlier one in place.
     */
    private static final Map<String, Row> ROWS = new LinkedHashMap<>();
    /** Latest CLEAR_PHASE event per phase of the current environment, kept across rewrites. */
    private static final Map<String, String> CLEARS = new LinkedHashMap<>();
    /** Nonlocal rows are detached from the startup-critical hot set and
     * spooled into the per-environment cold namespace by idle maintenance
     * slices. */
    private static final Map<String, ArrayList<Row>> COLD_PENDING = new LinkedHashMap<>();
    /**
     * Encoded events not yet appended to the hot file, in the order they were queued; flushSlice
     * removes them from the front.
     */
    private static final ArrayList<String> PENDING_EVENTS = new ArrayList<>();
    /**
     * Both paths stay null when configure gets no data directory, and every file operation then
     * does nothing.
     */
    private static Path file;
    private static Path coldDir;
    private static AdaptiveLoadLearning.Identity identity;
    /**
     * Set whenever rows leave the hot set (demotion or archiving), so the hot file must be
     * rewritten without them.
     */
    private static boolean compactionNeeded;
    private static boolean legacySeen;
    private static long appendedEvents;
    private static long archivedRows;
    private static long rehydratedRows;
    private static long compactions;
    /**
     * Moving average of archive cost per row in nanoseconds; zero means no measurement yet, which
     * limits archive slices to one row.
     */
    private static long archiveRowCostEwmaNanos;
    private static long archiveSlices;
    private static long archiveDeadlineYields;
    private static long appendRowCostEwmaNanos;
    private static long appendSlices;
    private static long appendDeadlineYields;
    private static long coldFlushSlices;
    /**
     * Row counts of the previous slice; each next slice may grow to at most 1.5 times this value.
     */
    private static int lastArchiveRows;
    private static int lastAppendRows;
    /**
     * Non-null while a canonical rewrite is spread across several maintenance slices.
     */
    private static CanonicalRewrite rewriteCursor;
    /**
     * Cold file writer kept open between archive slices; its buffered rows reach disk only when it
     * is flushed or closed.
     */
    private static ColdAppendWriter coldWriter;

    /**
     * Closes any open rewrite or cold writer, resets all state, then loads the data. The order
     * matters: cold files are read before the hot file, so hot PUT and CLEAR events override
     * archived rows. Rows of other environments are demoted only after both sources are loaded.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id) {
        closeRewriteCursor();
        closeColdWriter();
        identity = id;
        ROWS.clear();
        CLEARS.clear();
        COLD_PENDING.clear();
        PENDING_EVENTS.clear();
        compactionNeeded = false;
        legacySeen = false;
        appendedEvents = archivedRows = rehydratedRows = compactions = 0L;
        archiveRowCostEwmaNanos = archiveSlices = archiveDeadlineYields = 0L;
        coldFlushSlices = appendRowCostEwmaNanos = appendSlices = appendDeadlineYields = 0L;
        lastArchiveRows = lastAppendRows = 0;
        rewriteCursor = null;
        // closeColdWriter leaves coldWriter set when its flush fails, so the writer is closed here
        // anyway before the field is dropped.
        if (coldWriter != null) try { coldWriter.writer.close(); } catch (Throwable ignored) {}
        coldWriter = null;
        file = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("semantic-probe-work-v1.tsv");
        coldDir = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("cold").resolve("semantic-probe-work");
        readColdCurrent();
        readMain();
        demoteNonlocal();
    }

    /**
     * Scans all rows linearly and returns only this environment's units for the cleaned probe and
     * phase, keyed by unit key.
     */
    static synchronized Map<String, Unit> units(String probe, String phase) {
        LinkedHashMap<String, Unit> out = new LinkedHashMap<>();
        String env = environment(), p = clean(probe), ph = clean(phase);
        for (Row row : ROWS.values()) {
            Unit u = row.unit();
            if (env.equals(row.env()) && p.equals(u.probe()) && ph.equals(u.phase())) out.put(u.unitKey(), u);
        }
        return out;
    }

    /**
     * Stores the unit for the current environment and queues a PUT event. Nothing is written to
     * disk until flush or a maintenance slice runs.
     */
    static synchronized void put(String probe, String phase, String unitKey,
                                 String digest, int items, int failures) {
        String env = environment();
        Unit unit = new Unit(clean(probe), clean(phase), clean(unitKey), clean(digest),
                Math.max(0, items), Math.max(0, failures), System.currentTimeMillis());
        String key = key(env, unit.probe(), unit.phase(), unit.unitKey());
        Row old = ROWS.get(key);
        // An identical digest, items and failures count as no change, even with a newer timestamp,
        // so repeated puts queue no event.
        if (old != null && samePayload(old.unit(), unit)) return;
        ROWS.put(key, new Row(env, unit));
        queueEvent(encodePut(env, unit));
    }

    /**
     * Removes every unit of this environment for the probe and phase. An event is recorded only if
     * at least one row was removed, so clearing an empty phase writes nothing.
     */
    static synchronized void clear(String probe, String phase) {
        String env = environment(), p = clean(probe), ph = clean(phase);
        boolean changed = ROWS.entrySet().removeIf(e -> env.equals(e.getValue().env())
                && p.equals(e.getValue().unit().probe()) && ph.equals(e.getValue().unit().phase()));
        if (changed) {
            String event = encodeClear(env, p, ph, System.currentTimeMillis());
            // The unit part of the key is empty, so only the latest clear per probe and phase is
            // kept for replay at the head of a rewritten file.
            CLEARS.put(key(env, p, ph, ""), event);
            queueEvent(event);
        }
    }

    static synchronized int count(String probe, String phase) { return units(probe, phase).size(); }
    static synchronized int pendingEventCount() { return PENDING_EVENTS.size(); }

    /**
     * Appends every pending event in one write, with no deadline. On any failure the queue is left
     * intact, so a later call retries the same events.
     */
    static synchronized void flush() {
        if (PENDING_EVENTS.isEmpty() || file == null) return;
        try {
            Files.createDirectories(file.getParent());
            // The schema header is written only when the file is missing or empty, so appends
            // never insert a second header.
            boolean header = !Files.exists(file) || Files.size(file) == 0L;
            StringBuilder b = new StringBuilder();
            if (header) b.append('#').append(SCHEMA).append('\n');
            for (String row : PENDING_EVENTS) b.append(row).append('\n');
            Files.writeString(file, b.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
            appendedEvents += PENDING_EVENTS.size();
            PENDING_EVENTS.clear();
        } catch (Throwable ignored) {}
    }

    /**
     * Appends as many pending events as the deadline allows and returns true only when the queue
     * is empty. It is not synchronized itself and is reached only through maintenanceSlice.
     */
    private static boolean flushSlice(long deadlineNs) {
        if (PENDING_EVENTS.isEmpty() || file == null) return true;
        long now = System.nanoTime();
        if (now >= deadlineNs) return false;
        AdaptiveWorkingSetBudget.ResearchBudget research = AdaptiveWorkingSetBudget.research(identity);
        long minSlice = Math.max(1L, research.minSliceNanos());
        long remaining = Math.max(0L, deadlineNs - now);
        // Half the remaining time, and at least one minimum slice, is held back. Example: 10 ms
        // left with a 1 ms minimum leaves 5 ms usable.
        long usable = remaining - Math.max(minSlice, remaining / 2L);
        if (usable < minSlice) { appendDeadlineYields++; return false; }
        int policyRows = Math.max(1, AdaptiveWorkingSetBudget.storage(identity).semanticArchiveRowsPerSlice());
        long defaultPerRow = Math.max(1L, research.stageAdmissionNanos() / Math.max(1L, policyRows));
        long learnedPerRow = appendRowCostEwmaNanos > 0L ? appendRowCostEwmaNanos : defaultPerRow;
        // Assumed per-row cost is the larger of twice the policy default and 2.5 times the learned
        // average. Example: a default of 20 µs and a learned 30 µs give 75 µs, so 5 ms usable
        // allows 66 rows.
        long conservativePerRow = Math.max(defaultPerRow * 2L, Math.max(1L, Math.round(learnedPerRow * 2.5)));
        int take = (int) Math.max(1L, Math.min(PENDING_EVENTS.size(), usable / Math.max(1L, conservativePerRow)));
        // Without a measured cost, only one row is written. Otherwise growth is capped: 10 rows
        // last time allow at most 15 now.
        if (appendRowCostEwmaNanos > 0L && lastAppendRows > 0) {
            int growth = Math.max(1, lastAppendRows + Math.max(1, lastAppendRows / 2));
            take = Math.min(take, growth);
        } else take = 1;
        try {
            Files.createDirectories(file.getParent());
            boolean header = !Files.exists(file) || Files.size(file) == 0L;
            StringBuilder b = new StringBuilder();
            if (header) b.append('#').append(SCHEMA).append('\n');
            for (int i = 0; i < take; i++) b.append(PENDING_EVENTS.get(i)).append('\n');
            // If building the text used up the window, nothing is written and the queue is
            // unchanged.
            if (System.nanoTime() >= deadlineNs) { appendDeadlineYields++; return false; }
            long started = System.nanoTime();
            Files.writeString(file, b.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
            long cost = Math.max(1L, System.nanoTime() - started);
            long perRow = Math.max(1L, cost / Math.max(1, take));
            appendRowCostEwmaNanos = appendRowCostEwmaNanos <= 0L ? perRow
                    : Math.max(1L, Math.round(appendRowCostEwmaNanos * 0.75 + perRow * 0.25));
            appendSlices++;
            lastAppendRows = take;
            appendedEvents += take;
            // Only the rows actually written are dropped from the front; later events stay queued
            // in order.
            PENDING_EVENTS.subList(0, take).clear();
            if (System.nanoTime() > deadlineNs) appendDeadlineYields++;
            return PENDING_EVENTS.isEmpty();
        } catch (Throwable ignored) { return false; }
    }

    /**
     * True while rows await archiving, a rewrite is flagged, legacy rows were read, or the hot
     * file has reached the configured size trigger.
     */
    static synchronized boolean maintenancePending() {
        if (!COLD_PENDING.isEmpty() || compactionNeeded || legacySeen) return true;
        try {
            return file != null && Files.isRegularFile(file)
                    && Files.size(file) >= AdaptiveWorkingSetBudget.storage(identity).compactTriggerBytes();
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Does one bounded step of work: first drain pending appends, then archive one chunk of one
     * environment, else advance the canonical rewrite. Returns true only when nothing is left to
     * do, so callers repeat it until then.
     */
    static synchronized boolean maintenanceSlice(long deadlineNs) {
        if (System.nanoTime() >= deadlineNs) return false;
        if (!flushSlice(deadlineNs)) return false;
        if (System.nanoTime() >= deadlineNs) return false;
        // Environments are drained in insertion order, one chunk per slice; the first key stays
        // current until its list is empty.
        if (!COLD_PENDING.isEmpty()) {
            Map.Entry<String, ArrayList<Row>> next = COLD_PENDING.entrySet().iterator().next();
            ArrayList<Row> pending = next.getValue();
            // A take of zero means the remaining time is under the reserved minimum, so the slice
            // yields without touching files.
            int take = archiveRowsForDeadline(pending.size(), deadlineNs);
            if (take <= 0) { archiveDeadlineYields++; return false; }
            ArrayList<Row> chunk = new ArrayList<>(pending.subList(0, take));
            long started = System.nanoTime();
            if (!archiveEnvironment(next.getKey(), chunk)) return false;
            long cost = Math.max(1L, System.nanoTime() - started);
            observeArchiveCost(cost, chunk.size());
            archivedRows += chunk.size();
            // Rows leave the queue only after archiveEnvironment succeeds. On failure the same
            // chunk is retried next slice.
            pending.subList(0, take).clear();
            if (pending.isEmpty()) {
                COLD_PENDING.remove(next.getKey());
            }
            compactionNeeded = true;
            if (System.nanoTime() > deadlineNs) archiveDeadlineYields++;
            // A finished archive still needs a rewrite, because compactionNeeded was just set, so
            // this normally returns false.
            return COLD_PENDING.isEmpty() && !needsCompact();
        }
        if (needsCompact()) {
            if (System.nanoTime() >= deadlineNs) return false;
            // An open cold writer is flushed and closed in its own slice before the rewrite
            // starts, which spends this slice on that step.
            if (coldWriter != null) { closeColdWriter(); coldFlushSlices++; if (System.nanoTime() > deadlineNs) archiveDeadlineYields++; return false; }
            // The flags are cleared only after the rewrite has moved the new file into place.
            if (!rewriteHotCanonicalSlice(deadlineNs)) return false;
            compactionNeeded = false;
            legacySeen = false;
            compactions++;
        }
        return !maintenancePending();
    }

    /**
     * Diagnostic text. Per-row costs are shown in microseconds, and rewrite progress as rows
     * written out of snapshot size.
     */
    static synchronized String maintenanceSummary() {
        return "hot=" + ROWS.size() + "/target:" + AdaptiveWorkingSetBudget.research(identity).semanticProbeHotUnits()
                + " coldPending=" + COLD_PENDING.values().stream().mapToInt(List::size).sum()
                + " appended=" + appendedEvents + " archived=" + archivedRows + " rehydrated=" + rehydratedRows
                + " compactions=" + compactions + " archiveSlices=" + archiveSlices + " lastArchiveRows=" + lastArchiveRows
                + " archiveRowUs=" + (archiveRowCostEwmaNanos / 1_000L) + " archiveYields=" + archiveDeadlineYields
                + " appendSlices=" + appendSlices + " lastAppendRows=" + lastAppendRows + " appendRowUs=" + (appendRowCostEwmaNanos / 1_000L)
                + " appendYields=" + appendDeadlineYields + " coldFlushSlices=" + coldFlushSlices
                + " rewrite=" + (rewriteCursor == null ? "idle" : rewriteCursor.index + "/" + rewriteCursor.rows.size());
    }

    /**
     * Replays the hot file line by line. Unreadable input stops the replay silently and keeps the
     * rows read so far.
     */
    private static void readMain() {
        if (file == null || !Files.isRegularFile(file)) return;
        try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) applyLine(line, false);
        } catch (Throwable ignored) {}
    }

    /**
     * Reads only files whose name starts with this environment's cold prefix, in plain and gzip
     * form, so other environments' archives are never loaded.
     */
    private static void readColdCurrent() {
        if (coldDir == null || !Files.isDirectory(coldDir)) return;
        String prefix = coldPrefix(environment()) + "-";
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(coldDir)) {
            ArrayList<Path> files = new ArrayList<>();
            for (Path p : ds) {
                if (!Files.isRegularFile(p)) continue;
                String name = p.getFileName().toString();
                if (!name.startsWith(prefix) || (!name.endsWith(".tsv.gz") && !name.endsWith(".tsv"))) continue;
                files.add(p);
            }
            // Sorting by full path gives a fixed replay order, so later files override earlier
            // ones for the same key.
            files.sort(Comparator.comparing(Path::toString));
            for (Path p : files) {
                String name = p.getFileName().toString();
                if (name.endsWith(".tsv.gz")) {
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(
                            new GZIPInputStream(Files.newInputStream(p)), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = r.readLine()) != null) applyLine(line, true);
                    } catch (Throwable ignored) {}
                } else try (BufferedReader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    String line;
                    while ((line = r.readLine()) != null) applyLine(line, true);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Applies one stored row to ROWS. Comments, blank lines, malformed numbers and unknown schemas
     * are skipped one line at a time.
     */
    private static void applyLine(String line, boolean cold) {
        if (line == null || line.isBlank() || line.startsWith("#")) return;
        String[] a = line.split("\\t", -1);
        try {
            // In legacy rows the digest column is taken as stored, while probe, phase and unit key
            // are Base64-decoded.
            if (a.length >= 9 && SCHEMA_V1.equals(a[0])) {
                legacySeen = true;
                String env = a[1];
                Unit u = new Unit(dec(a[2]), dec(a[3]), dec(a[4]), a[5],
                        Integer.parseInt(a[6]), Integer.parseInt(a[7]), Long.parseLong(a[8]));
                ROWS.put(key(env, u.probe(), u.phase(), u.unitKey()), new Row(env, u));
                if (cold && env.equals(environment())) rehydratedRows++;
                return;
            }
            // A CLEAR needs six columns and a PUT needs eleven, matching what encodeClear and
            // encodePut produce.
            if (a.length < 6 || !SCHEMA.equals(a[0])) return;
            String op = a[1], env = a[2], probe = dec(a[3]), phase = dec(a[4]);
            // A replayed clear removes matching rows of that environment loaded so far, including
            // rows from earlier cold files.
            if (CLEAR.equals(op)) { ROWS.entrySet().removeIf(e -> env.equals(e.getValue().env())
                    && probe.equals(e.getValue().unit().probe()) && phase.equals(e.getValue().unit().phase()));
                // Only the current environment's clears are kept, so a later rewrite carries them
                // forward.
                if (env.equals(environment())) CLEARS.put(key(env, probe, phase, ""), line); return; }
            // Anything other than a PUT with all eleven columns is skipped.
            if (!PUT.equals(op) || a.length < 11) return;
            Unit u = new Unit(probe, phase, dec(a[5]), a[6],
                    Integer.parseInt(a[7]), Integer.parseInt(a[8]), Long.parseLong(a[9]));
            ROWS.put(key(env, u.probe(), u.phase(), u.unitKey()), new Row(env, u));
            if (cold && env.equals(environment())) rehydratedRows++;
        } catch (Throwable ignored) {}
    }

    /**
     * Moves rows of every other environment from ROWS into COLD_PENDING, grouped by environment.
     * It flags a rewrite only when at least one row moved.
     */
    private static void demoteNonlocal() {
        String current = environment();
        ArrayList<String> remove = new ArrayList<>();
        for (Map.Entry<String, Row> e : ROWS.entrySet()) {
            Row row = e.getValue();
            if (current.equals(row.env())) continue;
            COLD_PENDING.computeIfAbsent(row.env(), ignored -> new ArrayList<>()).add(row);
            remove.add(e.getKey());
        }
        if (remove.isEmpty()) return;
        for (String k : remove) ROWS.remove(k);
        compactionNeeded = true;
    }

    /**
     * Sizes an archive chunk the same way flushSlice sizes appends, but also caps it at the policy
     * rows-per-slice. Returns at least one row, or zero when the reserved time leaves no usable
     * window.
     */
    private static int archiveRowsForDeadline(int pendingRows, long deadlineNs) {
        if (pendingRows <= 0) return 0;
        long now = System.nanoTime();
        long remaining = Math.max(0L, deadlineNs - now);
        AdaptiveWorkingSetBudget.ResearchBudget research = AdaptiveWorkingSetBudget.research(identity);
        long minSlice = Math.max(1L, research.minSliceNanos());
        // Example: 4 ms left with a 1 ms minimum reserves 2 ms, leaving 2 ms usable; 1.5 ms left
        // reserves 1 ms and returns zero.
        long usable = remaining - Math.max(minSlice, remaining / 2L);
        if (usable < minSlice) return 0;
        int policyRows = Math.max(1, AdaptiveWorkingSetBudget.storage(identity).semanticArchiveRowsPerSlice());
        long defaultPerRow = Math.max(1L, research.stageAdmissionNanos() / Math.max(1L, policyRows));
        long learnedPerRow = archiveRowCostEwmaNanos > 0L ? archiveRowCostEwmaNanos : defaultPerRow;
        long conservativePerRow = Math.max(Math.max(1L, defaultPerRow * 2L),
                Math.max(1L, Math.round(learnedPerRow * 2.5)));
        long byTimeLong = Math.max(1L, usable / conservativePerRow);
        int byTime = (int) Math.min(Integer.MAX_VALUE, byTimeLong);
        if (archiveRowCostEwmaNanos > 0L && lastArchiveRows > 0) {
            int growth = Math.max(1, lastArchiveRows + Math.max(1, lastArchiveRows / 2));
            byTime = Math.min(byTime, growth);
        } else byTime = 1;
        // Example: 50 pending rows, a policy of 100 and a time budget of 15 give a chunk of 15.
        return Math.max(1, Math.min(pendingRows, Math.min(policyRows, byTime)));
    }

    /**
     * Updates the average with a weight of three quarters old and one quarter new. Example: an
     * average of 40 µs and a new 80 µs give 50 µs.
     */
    private static void observeArchiveCost(long costNanos, int rows) {
        if (rows <= 0) return;
        long perRow = Math.max(1L, costNanos / rows);
        if (archiveRowCostEwmaNanos <= 0L) archiveRowCostEwmaNanos = perRow;
        else archiveRowCostEwmaNanos = Math.max(1L,
                Math.round(archiveRowCostEwmaNanos * 0.75 + perRow * 0.25));
        archiveSlices++;
        lastArchiveRows = rows;
    }

    /**
     * Appends rows as PUT events to one cold file per environment, named by its hash prefix. Empty
     * or invalid input counts as success so the caller can drop it.
     */
    private static boolean archiveEnvironment(String env, List<Row> rows) {
        if (coldDir == null || env == null || env.isBlank() || rows == null || rows.isEmpty()) return true;
        try {
            Files.createDirectories(coldDir);
            Path target = coldDir.resolve(coldPrefix(env) + "-cold-v2.tsv");
            ColdAppendWriter c = coldWriter;
            // The open writer is reused only for the same environment and path; switching
            // environments flushes and closes the old one first.
            if (c == null || !env.equals(c.env) || !target.equals(c.path)) {
                closeColdWriter();
                // A failed flush leaves coldWriter set, so opening a second writer is refused and
                // the chunk is retried later.
                if (coldWriter != null) return false;
                boolean header = !Files.exists(target) || Files.size(target) == 0L;
                BufferedWriter writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
                if (header) { writer.write("#" + SCHEMA); writer.newLine(); }
                c = new ColdAppendWriter(env, target, writer);
                coldWriter = c;
            }
            for (Row row : rows) { c.writer.write(encodePut(row.env(), row.unit())); c.writer.newLine(); }
            return true;
        } catch (Throwable ignored) { closeColdWriter(); return false; }
    }

    private static void closeColdWriter() {
        ColdAppendWriter c = coldWriter;
        if (c == null) return;
        // If the flush fails, the writer is kept so a later attempt can still flush its buffered
        // rows.
        try { c.writer.flush(); } catch (Throwable ignored) { return; }
        coldWriter = null;
        try { c.writer.close(); } catch (Throwable ignored) {}
    }

    /**
     * Pairs an open appending writer with the environment and path it was opened for.
     */
    private static final class ColdAppendWriter {
        final String env;
        final Path path;
        final BufferedWriter writer;
        ColdAppendWriter(String env, Path path, BufferedWriter writer) { this.env = env; this.path = path; this.writer = writer; }
    }

    /**
     * Same test as maintenancePending but without the archive queue.
     */
    private static boolean needsCompact() {
        if (compactionNeeded || legacySeen) return true;
        try {
            return file != null && Files.isRegularFile(file)
                    && Files.size(file) >= AdaptiveWorkingSetBudget.storage(identity).compactTriggerBytes();
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Builds a compacted hot file in a temporary sibling across slices, then replaces the hot
     * file. Returns true once the replacement is done.
     */
    private static boolean rewriteHotCanonicalSlice(long deadlineNs) {
        if (file == null) return true;
        try {
            // The first slice snapshots ROWS and writes the header and saved clears. Later changes
            // reach the new file only through deltaEvents.
            if (rewriteCursor == null) {
                Files.createDirectories(file.getParent());
                Path tmp = file.resolveSibling(file.getFileName() + ".compact.tmp");
                try { Files.deleteIfExists(tmp); } catch (Throwable ignored) {}
                BufferedWriter writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                writer.write("#" + SCHEMA); writer.newLine();
                // Writing clears first keeps their effect on archived rows at the next startup.
                // The snapshot PUT rows that follow then restore the live units.
                for (String clearEvent : CLEARS.values()) { writer.write(clearEvent); writer.newLine(); }
                rewriteCursor = new CanonicalRewrite(tmp, new ArrayList<>(ROWS.values()), writer);
            }
            CanonicalRewrite c = rewriteCursor;
            AdaptiveWorkingSetBudget.ResearchBudget research = AdaptiveWorkingSetBudget.research(identity);
            long minSlice = Math.max(1L, research.minSliceNanos());
            long now = System.nanoTime();
            long remaining = Math.max(0L, deadlineNs - now);
            // One third of the remaining time, and at least one minimum slice, is kept free.
            // Example: 9 ms left stops writing after about 6 ms.
            long stopAt = deadlineNs - Math.max(minSlice, remaining / 3L);
            while (c.index < c.rows.size() && System.nanoTime() < stopAt) {
                Row row = c.rows.get(c.index++);
                c.writer.write(encodePut(row.env(), row.unit()));
                c.writer.newLine();
            }
            c.writer.flush();
            // Unwritten snapshot rows mean the next slice continues from c.index.
            if (c.index < c.rows.size()) return false;
            if (System.nanoTime() >= deadlineNs) return false;
            // Events queued since the snapshot are appended last, so the replacement file still
            // holds them after the move.
            for (String delta : c.deltaEvents) { c.writer.write(delta); c.writer.newLine(); }
            c.writer.flush();
            c.writer.close();
            // Atomic replacement is tried first; if it is not supported, a plain replacing move is
            // used.
            try { Files.move(c.tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (Throwable noAtomic) { Files.move(c.tmp, file, StandardCopyOption.REPLACE_EXISTING); }
            rewriteCursor = null;
            return true;
        } catch (Throwable ignored) { closeRewriteCursor(); return false; }
    }

    /**
     * Blank events are dropped. While a rewrite is in progress, each event is also kept for its
     * delta tail.
     */
    private static void queueEvent(String event) {
        if (event == null || event.isBlank()) return;
        PENDING_EVENTS.add(event);
        CanonicalRewrite c = rewriteCursor;
        if (c != null) c.deltaEvents.add(event);
    }

    /**
     * Abandons an unfinished rewrite and deletes its temporary file; the hot file itself is not
     * touched.
     */
    private static void closeRewriteCursor() {
        CanonicalRewrite c = rewriteCursor;
        rewriteCursor = null;
        if (c == null) return;
        try { c.writer.close(); } catch (Throwable ignored) {}
        try { Files.deleteIfExists(c.tmp); } catch (Throwable ignored) {}
    }

    /**
     * Rewrite progress: index is the next snapshot row to write, and deltaEvents collects events
     * queued since the snapshot.
     */
    private static final class CanonicalRewrite {
        final Path tmp;
        final ArrayList<Row> rows;
        final BufferedWriter writer;
        final ArrayList<String> deltaEvents = new ArrayList<>();
        int index;
        CanonicalRewrite(Path tmp, ArrayList<Row> rows, BufferedWriter writer) {
            this.tmp = tmp; this.rows = rows; this.writer = writer;
        }
    }

    /**
     * Eleven tab-separated columns. Text fields are unpadded URL-safe Base64, so tabs and newlines
     * inside them cannot break the row.
     */
    private static String encodePut(String env, Unit u) {
        return String.join("\t", SCHEMA, PUT, clean(env), enc(u.probe()), enc(u.phase()),
                enc(u.unitKey()), clean(u.digest()), Integer.toString(u.items()),
                Integer.toString(u.failures()), Long.toString(u.epochMs()), "-");
    }
    /**
     * Fills the PUT columns with empty unit and digest and zero counts, so a clear row has the
     * same eleven-column shape.
     */
    private static String encodeClear(String env, String probe, String phase, long epochMs) {
        return String.join("\t", SCHEMA, CLEAR, clean(env), enc(probe), enc(phase), "",
                "", "0", "0", Long.toString(epochMs), "-");
    }
    /**
     * Compares everything except epochMs.
     */
    private static boolean samePayload(Unit a, Unit b) {
        return a != null && b != null && a.probe().equals(b.probe()) && a.phase().equals(b.phase())
                && a.unitKey().equals(b.unitKey()) && a.digest().equals(b.digest())
                && a.items() == b.items() && a.failures() == b.failures();
    }
    /**
     * Derives the environment id by hashing the pack id, transformation fingerprint and runtime
     * side. A null identity falls back to an empty pack and the side UNKNOWN.
     */
    private static String environment() {
        String pack = identity == null ? "" : clean(identity.packExactId());
        String side = identity == null ? "UNKNOWN" : clean(identity.runtimeSide());
        String transform = clean(TransformationEnvironmentFingerprint.fingerprint());
        return "flpe:" + GeneratedLoadingArtifacts.sha256(pack + "|" + transform + "|" + side);
    }
    /**
     * Uses the first 24 characters of the environment's hash as a file name prefix.
     */
    private static String coldPrefix(String env) { return GeneratedLoadingArtifacts.sha256(clean(env)).substring(0, 24); }
    /**
     * Each part is cleaned before joining with a pipe; a clear's key uses an empty unit part.
     */
    private static String key(String env, String probe, String phase, String unit) { return clean(env) + "|" + clean(probe) + "|" + clean(phase) + "|" + clean(unit); }
    private static String enc(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(clean(s).getBytes(StandardCharsets.UTF_8)); }
    /**
     * Returns an empty string for any input that is not valid Base64, and the row is then stored
     * with that empty value.
     */
    private static String dec(String s) { try { return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8); } catch (Throwable ignored) { return ""; } }
    /**
     * Replaces tabs and line breaks with spaces and trims, and turns null into an empty string, so
     * the other methods never see null text.
     */
    private static String clean(String s) { return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim(); }
    private DurableSemanticProbeLedger() {}
}
