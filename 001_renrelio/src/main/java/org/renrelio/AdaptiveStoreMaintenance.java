/*
 * Shrinks append-only TSV stores under a data directory in small, deadline-bounded slices, and
 * drains other subsystems' pending persistence first. configure records the directory and queues
 * only the listed files already at or above the compaction trigger size. Each runSlice call does
 * one unit of work: a research-tool flush, an opportunity snapshot, a semantic-ledger slice or one
 * queued file rewrite, tried in that order. All state is static and guarded by the class lock
 * through synchronized methods. configure must run first, and calling it again resets the queue
 * and every counter.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

final class AdaptiveStoreMaintenance {
    /**
     * LAST_WRITE_WINS keeps only the newest row per key, while EXACT_DUPLICATES drops repeated
     * identical lines and keeps first-seen order.
     */
    private enum Mode {
        LAST_WRITE_WINS,
        EXACT_DUPLICATES
    }

    /**
     * relative is resolved against the configured data directory; keyColumns are zero-based
     * tab-separated field indexes and are empty for exact-duplicate files.
     */
    private record Spec(String relative, Mode mode, int[] keyColumns) {
    }

    /**
     * List order sets queue order; the self-repair store keys on five columns joined together,
     * while every other keyed store uses column 1 alone.
     */
    private static final List<Spec> SPECS = List.of(
            new Spec("adaptive-intelligence-v1/research-tool-observations-v1.tsv", Mode.LAST_WRITE_WINS, new int[]{1}),
            new Spec("adaptive-intelligence-v1/primitive-qualification-v1.tsv", Mode.LAST_WRITE_WINS, new int[]{1}),
            new Spec("adaptive-intelligence-v1/primitive-proof-runtime-v1.tsv", Mode.LAST_WRITE_WINS, new int[]{1}),
            new Spec("adaptive-intelligence-v1/primitive-experiments-v1.tsv", Mode.LAST_WRITE_WINS, new int[]{1}),
            new Spec("adaptive-intelligence-v1/primitive-governance-evidence-v1.tsv", Mode.LAST_WRITE_WINS, new int[]{1}),
            new Spec("adaptive-intelligence-v1/surgical-self-repair-v1.tsv", Mode.LAST_WRITE_WINS, new int[]{1, 2, 3, 4, 5}),
            new Spec("adaptive-intelligence-v1/surgical-opportunities-v1.tsv", Mode.LAST_WRITE_WINS, new int[]{1}),
            new Spec("adaptive-intelligence-v1/provenance-v1.tsv", Mode.EXACT_DUPLICATES, new int[0]),
            new Spec("generated/tools/synthesized-research-tools-v1.tsv", Mode.EXACT_DUPLICATES, new int[0]),
            new Spec("generated/primitives/synthesized-safe-primitives-v1.tsv", Mode.EXACT_DUPLICATES, new int[0]),
            new Spec("generated/plans/generated-loading-plans-v1.tsv", Mode.EXACT_DUPLICATES, new int[0]),
            new Spec("generated/capabilities/synthesized-loading-capabilities-v1.tsv", Mode.EXACT_DUPLICATES, new int[0]),
            new Spec("adaptive-intelligence-v1/cold/retired-artifacts-v1.tsv", Mode.EXACT_DUPLICATES, new int[0]),
            new Spec("adaptive-intelligence-v1/cold/retired-plans-v1.tsv", Mode.EXACT_DUPLICATES, new int[0]),
            new Spec("adaptive-intelligence-v1/cold/retired-capabilities-v1.tsv", Mode.EXACT_DUPLICATES, new int[0])
    );

    private static Path dataDir;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * queue holds only specs whose files met the trigger when configure ran; cursor moves past
     * each finished, skipped or failed entry and goes back to 0 only in configure.
     */
    private static final ArrayList<Spec> queue = new ArrayList<>();
    private static int cursor;
    private static long scannedBytes;
    private static long rewrittenBytes;
    private static long savedBytes;
    private static int compactedFiles;
    private static int skippedLarge;
    private static long semanticSlices;
    private static long researchPersistenceSlices;
    private static long opportunityPersistenceSlices;
    private static long deadlineYields;

    private AdaptiveStoreMaintenance() {
    }

    /**
     * Resets everything before any early return, so a null root leaves an empty queue and
     * pending() then depends only on the other subsystems.
     */
    static synchronized void configure(Path root, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag) {
        dataDir = root;
        identity = id;
        diagnostics = diag;
        queue.clear();
        cursor = 0;
        scannedBytes = 0L;
        rewrittenBytes = 0L;
        savedBytes = 0L;
        compactedFiles = 0;
        skippedLarge = 0;
        semanticSlices = 0L;
        researchPersistenceSlices = 0L;
        opportunityPersistenceSlices = 0L;
        deadlineYields = 0L;
        if (dataDir == null) {
            return;
        }
        // The trigger is read once here, so a file that grows past it later is not queued until
        // configure runs again.
        long trigger = AdaptiveWorkingSetBudget.storage(identity).compactTriggerBytes();
        for (Spec spec : SPECS) {
            try {
                Path p = dataDir.resolve(spec.relative());
                if (Files.isRegularFile(p) && Files.size(p) >= trigger) {
                    queue.add(spec);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    static synchronized boolean pending() {
        return AdaptiveResearchToolRuntime.hasPendingPersistence()
                || AdaptiveSurgicalOpportunityRegistry.hasPendingDerivedPersistence()
                || DurableSemanticProbeLedger.maintenancePending()
                || cursor < queue.size();
    }

    /**
     * Returns true once no work remains, checked through pending() after each step so
     * higher-priority persistence is never starved by compaction.
     */
    static synchronized boolean runSlice(long deadlineNs) {
        if (System.nanoTime() >= deadlineNs) {
            return false;
        }
        if (AdaptiveResearchToolRuntime.hasPendingPersistence()) {
            boolean done = AdaptiveResearchToolRuntime.flushPendingPersistenceSlice(deadlineNs);
            researchPersistenceSlices++;
            // Clamped to at least 1 so floorMod never divides by zero; with a stride of 4,
            // progress is emitted on slices 4, 8, 12 and always on completion.
            int emitStride = Math.max(1, AdaptiveWorkingSetBudget.storage(identity).maintenanceTickStride());
            if (done || Math.floorMod(researchPersistenceSlices, (long) emitStride) == 0L) {
                emit("RESEARCH_TOOL_OBSERVATIONS", done ? "complete" : "progress", 0L, 0L);
            }
            return !pending();
        }
        if (AdaptiveSurgicalOpportunityRegistry.hasPendingDerivedPersistence()) {
            boolean done = AdaptiveSurgicalOpportunityRegistry.persistOnePendingDerivedSnapshot(deadlineNs);
            opportunityPersistenceSlices++;
            int emitStride = Math.max(1, AdaptiveWorkingSetBudget.storage(identity).maintenanceTickStride());
            if (done || Math.floorMod(opportunityPersistenceSlices, (long) emitStride) == 0L) {
                emit("SURGICAL_OPPORTUNITY_SNAPSHOT", done ? "complete" : "progress", 0L, 0L);
            }
            return !pending();
        }
        if (DurableSemanticProbeLedger.maintenancePending()) {
            boolean done = DurableSemanticProbeLedger.maintenanceSlice(deadlineNs);
            semanticSlices++;
            int emitStride = Math.max(1, AdaptiveWorkingSetBudget.storage(identity).maintenanceTickStride());
            if (done || Math.floorMod(semanticSlices, (long) emitStride) == 0L) {
                emit("SEMANTIC_LEDGER", done ? "complete" : "progress", 0L, 0L);
            }
            // Unlike the other branches, this reports finished from the ledger's own result plus
            // the file queue, without asking the research and opportunity checks again.
            return done && cursor >= queue.size();
        }
        if (dataDir == null || cursor >= queue.size()) {
            return true;
        }
        Spec spec = queue.get(cursor);
        Path p = dataDir.resolve(spec.relative());
        try {
            // A queued file that has since vanished is dropped from the queue rather than retried.
            if (!Files.isRegularFile(p)) {
                cursor++;
                return !pending();
            }
            long before = Files.size(p);
            long maxSingle = AdaptiveWorkingSetBudget.storage(identity).singlePassCompactBytes();
            // Files above the single-pass limit are deferred for the whole configure cycle, since
            // the cursor moves past them.
            if (before > maxSingle) {
                skippedLarge++;
                emit("DEFER_LARGE", spec.relative(), before, before);
                cursor++;
                return !pending();
            }
            scannedBytes += before;
            // The whole file is held in memory, which the single-pass limit above keeps bounded.
            List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
            // Yielding here leaves the cursor in place, so the next slice rereads this file and
            // adds its size to scannedBytes again.
            if (System.nanoTime() >= deadlineNs) {
                deadlineYields++;
                return false;
            }
            List<String> compacted = compact(lines, spec);
            // If nothing was removed, the file is left untouched and no bytes are rewritten.
            if (compacted.size() >= lines.size()) {
                cursor++;
                return !pending();
            }
            // Pre-sized to the old file size, at least 1024 and capped at Integer.MAX_VALUE; a
            // 300-byte file gets 1024.
            StringBuilder text = new StringBuilder((int) Math.min(Integer.MAX_VALUE, Math.max(1024L, before)));
            for (String line : compacted) {
                // Every line, including the last, ends with a newline, so later appends start on a
                // fresh line.
                text.append(line).append('\n');
            }
            if (System.nanoTime() >= deadlineNs) {
                deadlineYields++;
                return false;
            }
            // Write to a sibling temp file, then swap it in (atomically when supported).
            Path tmp = p.resolveSibling(p.getFileName() + ".compact.tmp");
            // CREATE with TRUNCATE_EXISTING overwrites any temp file left from an earlier try.
            Files.writeString(tmp, text.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            try {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable noAtomic) {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            }
            long after = Files.size(p);
            rewrittenBytes += after;
            // Clamped at zero so a file that came out larger never lowers the saved total.
            savedBytes += Math.max(0L, before - after);
            compactedFiles++;
            cursor++;
            emit("COMPACTED", spec.relative(), before, after);
        } catch (Throwable ignored) {
            cursor++;
        }
        return !pending();
    }

    /**
     * Sizes are reported in whole KiB by integer division, so 1500 scanned bytes show as 1.
     */
    static synchronized String snapshot() {
        return "pending=" + (pending() ? 1 : 0)
                + " queue=" + Math.max(0, queue.size() - cursor)
                + " compacted=" + compactedFiles
                + " scannedKiB=" + (scannedBytes / 1024L)
                + " rewrittenKiB=" + (rewrittenBytes / 1024L)
                + " savedKiB=" + (savedBytes / 1024L)
                + " skippedLarge=" + skippedLarge
                + " semanticSlices=" + semanticSlices
                + " researchPersistenceSlices=" + researchPersistenceSlices
                + " opportunityPersistenceSlices=" + opportunityPersistenceSlices
                + " opportunityPersistencePending=" + AdaptiveSurgicalOpportunityRegistry.pendingDerivedPersistenceCount()
                + " deadlineYields=" + deadlineYields
                + " semantic={" + DurableSemanticProbeLedger.maintenanceSummary() + "}";
    }

    /**
     * Comment lines starting with # are deduplicated and placed first in first-seen order; blank
     * lines are dropped in both modes.
     */
    private static List<String> compact(List<String> lines, Spec spec) {
        ArrayList<String> headers = new ArrayList<>();
        if (spec.mode() == Mode.EXACT_DUPLICATES) {
            LinkedHashSet<String> rows = new LinkedHashSet<>();
            for (String line : lines) {
                if (line == null || line.isBlank()) {
                    continue;
                }
                if (line.startsWith("#")) {
                    if (!headers.contains(line)) {
                        headers.add(line);
                    }
                } else {
                    rows.add(line);
                }
            }
            ArrayList<String> out = new ArrayList<>(headers.size() + rows.size());
            out.addAll(headers);
            out.addAll(rows);
            return out;
        }
        // Keep only the most recent row per key, ordered by its last write.
        LinkedHashMap<String, String> latest = new LinkedHashMap<>();
        ArrayList<String> malformed = new ArrayList<>();
        for (String line : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            if (line.startsWith("#")) {
                if (!headers.contains(line)) {
                    headers.add(line);
                }
                continue;
            }
            // The -1 limit keeps trailing empty fields, so a key column that is empty at the end
            // of a line still counts as present.
            String[] fields = line.split("\\t", -1);
            String key = key(fields, spec.keyColumns());
            // Rows whose key can't be built are all kept, placed after the headers and before the
            // keyed rows.
            if (key == null) {
                malformed.add(line);
                continue;
            }
            latest.remove(key);
            latest.put(key, line);
        }
        ArrayList<String> out = new ArrayList<>(headers.size() + malformed.size() + latest.size());
        out.addAll(headers);
        out.addAll(malformed);
        out.addAll(latest.values());
        return out;
    }

    /**
     * Returns null when no columns are given or any index falls outside the row, which marks the
     * row malformed.
     */
    private static String key(String[] fields, int[] cols) {
        if (fields == null || cols == null || cols.length == 0) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (int c : cols) {
            if (c < 0 || c >= fields.length) {
                return null;
            }
            if (joined.length() > 0) {
                // Unit separator between key columns.
                joined.append('\u001F');
            }
            joined.append(fields[c]);
        }
        return joined.toString();
    }

    /**
     * A before value of 0 leaves out the size fields, which is how the persistence branches report
     * without sizes.
     */
    private static void emit(String status, String detail, long before, long after) {
        if (diagnostics == null) {
            return;
        }
        diagnostics.event("ADAPTIVE_STORE_MAINTENANCE", "status=" + status
                + " detail=" + clean(detail)
                + (before > 0L ? " beforeKiB=" + (before / 1024L) + " afterKiB=" + (after / 1024L) : "")
                + " policy={" + AdaptiveWorkingSetBudget.storageSummary() + "} authorityTouched=false");
    }

    /**
     * Tabs and line breaks in the detail become spaces so each event stays one line of
     * space-separated fields.
     */
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }
}
