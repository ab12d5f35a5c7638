/*
 * Turns a tab-separated session log into a plain-text changelog, and can compare it with an
 * earlier session's log. publish drives the flow. read feeds every line to consume, which
 * dispatches on the first tab field to status, header, phase and event handlers; these build up
 * counters, maps and last-seen values in a Snapshot. render then walks the finished Snapshot
 * through a fixed sequence of section writers into one StringBuilder. Event messages are parsed as
 * space-separated key=value tokens, and fixed-order regular expressions pull values out of nested
 * brace groups. Missing or unparseable values become NaN or -1, which the formatting helpers print
 * as n/a or leave out, and publish swallows every Throwable.
 */
package org.renrelio;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a human-readable local changelog from the Fast Loading session log.
 *
 * <p>The changelog is diagnostic and non-authoritative; it only summarizes the session log.</p>
 */
final class RenreLioChangelog {
    /**
     * Formats epoch timestamps as ISO-8601 text with an offset. An Instant has no zone of its own,
     * so withZone(UTC) supplies one and the output always carries the UTC offset.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC);
    /**
     * Matches one key=value token that starts the string or follows whitespace. The key must begin
     * with a letter and the value runs to the next whitespace, so trailing punctuation such as "}"
     * or "," stays in group 2 until trimToken strips it.
     */
    private static final Pattern KV = Pattern.compile("(?:^|\\s)([A-Za-z][A-Za-z0-9_.-]*)=([^\\s]+)");
    /**
     * Matches one work-item record inside a self-lag message, for example
     * "alpha_task=pred:120us/run:3/skip:1/avg:95us/defer:2/cooldownMs:0". It yields the name plus
     * six integer groups in that fixed order; a record with reordered or missing parts does not
     * match at all.
     */
    private static final Pattern WORK = Pattern.compile("([a-z0-9_]+)=pred:(\\d+)us/run:(\\d+)/skip:(\\d+)/avg:(\\d+)us/defer:(\\d+)/cooldownMs:(\\d+)");
    /**
     * Extracts twelve store-maintenance counters in one pass. The literal field names must appear
     * in exactly this order, while the lazy .*? gaps let other fields sit between them. If any of
     * them is missing or out of order, find() fails and none of the twelve values is updated.
     */
    private static final Pattern STORE = Pattern.compile(
            "storeMaintenance=\\{pending=(\\d+).*?semanticSlices=(\\d+).*?semantic=\\{hot=(\\d+)/target:(\\d+) coldPending=(\\d+) appended=(\\d+) archived=(\\d+) rehydrated=(\\d+) compactions=(\\d+) archiveSlices=(\\d+).*?appendSlices=(\\d+).*?coldFlushSlices=(\\d+)"
    );
    /**
     * Uses the same fixed-order scheme as STORE for the probe runtime block and the selfRepair
     * block that must follow it in the same message. All eleven groups are captured together or
     * not at all.
     */
    private static final Pattern PROBE = Pattern.compile(
            "probeRuntime=\\{registered=(\\d+) pending=(\\d+) slices=(\\d+) spentUs=(\\d+) overruns=(\\d+).*?selfRepair=\\{states=(\\d+) hot=(\\d+) softPressured=(\\d+) maxLevel=(\\d+) quarantined=(\\d+) repairQueue=(\\d+)"
    );

    /**
     * Holds only static members and is never instantiated.
     */
    private RenreLioChangelog() {
    }

    /**
     * Parses the current log, and the previous one when it exists, then renders the text. It moves
     * any existing latest-changelog.txt aside to changelog-<mtime millis>.txt, writes a temporary
     * file and moves that over latest-changelog.txt. A null or non-regular previousSessionLog only
     * turns the comparison section into its "no previous session" line.
     */
    static void publish(Path logsDir, Path sessionLog, Path previousSessionLog) {
        try {
            // Without a logs directory or a readable current log there is nothing to summarize, so
            // the method returns before touching the filesystem.
            if (logsDir == null || sessionLog == null || !Files.isRegularFile(sessionLog)) {
                return;
            }
            Files.createDirectories(logsDir);
            Snapshot current = read(sessionLog);
            Snapshot previous = previousSessionLog != null && Files.isRegularFile(previousSessionLog)
                    ? read(previousSessionLog) : null;
            String text = render(current, previous);
            Path latest = logsDir.resolve("latest-changelog.txt");
            Path tmp = logsDir.resolve("latest-changelog.txt.tmp");
            // The old changelog is archived under its own last-modified time in milliseconds. Two
            // archives collide only when they share that timestamp, and then REPLACE_EXISTING in
            // moveReplace overwrites the older archive.
            if (Files.isRegularFile(latest)) {
                long stamp = Files.getLastModifiedTime(latest).toMillis();
                moveReplace(latest, logsDir.resolve("changelog-" + stamp + ".txt"));
            }
            // Writing to a sibling .tmp file first and then moving it means latest-changelog.txt
            // is only replaced by a fully written file. TRUNCATE_EXISTING clears any leftover .tmp
            // content from an earlier run that stopped midway.
            Files.writeString(tmp, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            moveReplace(tmp, latest);
        } catch (Throwable ignored) {
            // Changelog failures are swallowed; the raw session log remains the source.
        }
    }

    /**
     * Builds a Snapshot by feeding each line to consume in file order, so later lines overwrite
     * earlier values for last-wins fields. A read or decoding error stops parsing but still
     * returns whatever had been gathered so far, possibly an empty Snapshot.
     */
    private static Snapshot read(Path file) {
        Snapshot s = new Snapshot();
        s.file = file;
        try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                consume(s, line);
            }
        } catch (Throwable ignored) {
        }
        return s;
    }

    /**
     * Dispatches one log line on its first tab-separated field. Empty lines and lines starting
     * with '#' are skipped, and unknown record types fall into the empty default branch.
     */
    private static void consume(Snapshot s, String line) {
        if (line == null || line.isEmpty() || line.charAt(0) == '#') {
            return;
        }
        // The limit of 4 keeps everything after the third tab in p[3], so an EVENT message that
        // itself contains tabs stays whole.
        String[] p = line.split("\\t", 4);
        if (p.length == 0) {
            return;
        }
        switch (p[0]) {
            case "STATUS" -> {
                if (p.length >= 3) {
                    // A RUNNING status records only the start time; any other value is taken as
                    // the final status, with an end time and an optional reason. An unparseable
                    // time keeps the previous value instead of resetting it.
                    if ("RUNNING".equals(p[1])) {
                        s.startedMs = parseLong(p[2], s.startedMs);
                    } else {
                        s.status = p[1];
                        s.endedMs = parseLong(p[2], s.endedMs);
                        if (p.length >= 4) {
                            s.statusReason = p[3];
                        }
                    }
                }
            }
            // Header records keep only their second field, and a repeated header overwrites the
            // earlier one.
            case "VERSION", "SESSION", "INSTALLATION", "PACK_FAMILY", "PACK_EXACT",
                    "ENVIRONMENT", "RUNTIME_SIDE", "MINECRAFT", "HARDWARE_JVM", "MOD_COUNT" -> {
                if (p.length >= 2) {
                    s.headers.put(p[0], p[1]);
                }
            }
            // LOADER and PROFILE join their second and third fields with a space, e.g. "name 1.2".
            // Anything after a third tab lands in p[3] and is dropped.
            case "LOADER" -> {
                if (p.length >= 2) {
                    s.headers.put("LOADER", p.length >= 3 ? p[1] + " " + p[2] : p[1]);
                }
            }
            case "PROFILE" -> {
                if (p.length >= 2) {
                    s.headers.put("PROFILE", p.length >= 3 ? p[1] + " " + p[2] : p[1]);
                }
            }
            // PHASE gets the raw line because it needs more columns than the four the limited
            // split produced.
            case "PHASE" -> consumePhase(s, line);
            case "EVENT" -> consumeEvent(s, p);
            default -> {
            }
        }
    }

    private static void consumePhase(Snapshot s, String line) {
        // PHASE fields: [2] name, [3] wall ms, [4] CPU ms, optional [5] heap bytes, [6] gc
        String[] p = line.split("\\t");
        // Splitting without a limit drops trailing empty fields, so p.length counts up to the last
        // non-empty column. With fewer than five fields there is no CPU time column and the record
        // is skipped.
        if (p.length < 5) {
            return;
        }
        PhaseStat stat = new PhaseStat();
        stat.name = p[2];
        stat.wallMs = parseDouble(p[3], -1.0);
        stat.cpuMs = parseDouble(p[4], -1.0);
        if (p.length > 5) stat.heapBytes = parseLong(p[5], -1L);
        if (p.length > 6) stat.gc = parseLong(p[6], -1L);
        // Keyed by phase name, so a phase logged twice keeps only its last measurement.
        s.phases.put(stat.name, stat);
    }

    /**
     * Handles an EVENT record whose category is p[2] and whose message is p[3]; records with fewer
     * than four fields are ignored. Each accepted event is counted and stored as its category's
     * last message before the category-specific branch reads its key=value fields.
     */
    private static void consumeEvent(Snapshot s, String[] p) {
        if (p.length < 4) {
            return;
        }
        String category = p[2];
        String message = p[3];
        // Counting happens before any parsing, so events of unhandled categories still appear in
        // the Activity index.
        s.categoryCounts.merge(category, 1, Integer::sum);
        s.lastMessages.put(category, message);
        Map<String, String> f = fields(message);
        switch (category) {
            case "TRANSFORM_ENVIRONMENT" -> {
                s.transformChanged = bool(f.get("changed"));
                s.transformComplete = bool(f.get("complete"));
            }
            // Each summary overwrites all eight benchmark keys. A key missing from the message is
            // stored as NaN, which valid() later rejects, so that metric is omitted or printed as
            // n/a.
            case "BENCHMARK_SUMMARY" -> {
                s.benchmark.put("startupMs", number(f.get("startupMs")));
                s.benchmark.put("startupResourceMs", number(f.get("startupResourceMs")));
                s.benchmark.put("worldEntryMs", number(f.get("worldEntryMs")));
                s.benchmark.put("serverJoinMs", number(f.get("serverJoinMs")));
                s.benchmark.put("reloadMs", number(f.get("reloadMs")));
                s.benchmark.put("transitionMs", number(f.get("transitionMs")));
                s.benchmark.put("exitMs", number(f.get("exitMs")));
                s.benchmark.put("selfOverheadMs", number(f.get("selfOverheadMs")));
            }
            case "CLIENT_RESPONSIVENESS_SUMMARY" -> {
                copyNumber(f, s.responsiveness, "heartbeats", "stalls", "severe", "worstMs",
                        "expectedSilences", "ownedStalls", "watchdogSamples", "watchdogAttributions",
                        "watchdogWorstMs", "activeClusterSurfaces", "threadHandoffs",
                        "rejectedThreadBinds", "boundaryThreadMismatches", "deferredWindows");
            }
            // Liveness windows are counted per event and their durationMs values summed over the
            // session.
            case "CLIENT_LOADING_EVENT_LOOP_LIVENESS" -> {
                s.cooperativeLiveness++;
                s.cooperativeLivenessMs += number(f.get("durationMs"));
            }
            case "CLIENT_RENDER_LOOP_LIVENESS" -> {
                s.renderLiveness++;
                s.renderLivenessMs += number(f.get("durationMs"));
            }
            // Clusters are grouped by name, with a missing name under "unknown". samples uses only
            // the part before a slash, so "12/40" adds 12. Scopes are collected without duplicates
            // in first-seen order.
            case "CLIENT_STALL_ACTIVE_CLUSTER" -> {
                String cluster = nz(f.get("cluster"), "unknown");
                ClusterStat c = s.clusters.computeIfAbsent(cluster, k -> new ClusterStat(k));
                c.occurrences++;
                c.samples += leadingLong(f.get("samples"));
                c.attributedMs += number(f.get("attributedMs"));
                add(c.scopes, f.get("scope"));
            }
            // Semantic families are grouped the same way. An event counts as qualified only when
            // qualified=true (any case), and blank or "none" scopes and surfaces are not
            // collected.
            case "CLIENT_STALL_SEMANTIC_ATTRIBUTION" -> {
                String family = nz(f.get("family"), "unknown");
                SemanticStat sem = s.semanticFamilies.computeIfAbsent(family, k -> new SemanticStat(k));
                sem.occurrences++;
                sem.durationMs += number(f.get("durationMs"));
                if (bool(f.get("qualified"))) sem.qualified++;
                add(sem.scopes, f.get("scope"));
                add(sem.surfaces, f.get("surface"));
            }
            // costUs keeps a session maximum. pending is last-wins and keeps the previous value
            // when the field is missing or unparseable.
            case "SURGICAL_TOOL_RESEARCH_PERSISTENCE" -> {
                s.researchPersistenceEvents++;
                long costUs = parseLong(f.get("costUs"), 0L);
                s.researchPersistenceMaxCostUs = Math.max(s.researchPersistenceMaxCostUs, costUs);
                s.researchPersistencePending = parseLong(f.get("pending"), s.researchPersistencePending);
                if (bool(f.get("deadlineOverrun"))) {
                    s.researchPersistenceOverruns++;
                }
            }
            // Repair stages are grouped by stage name, and costUs feeds both the running total
            // used for the average and the maximum. Status is matched case-insensitively; any
            // other status, including a missing one, counts only toward events.
            case "SURGICAL_REPAIR_STAGE" -> {
                String stage = nz(f.get("stage"), "UNKNOWN");
                RepairStat rs = s.repairStages.computeIfAbsent(stage, k -> new RepairStat(k));
                rs.events++;
                rs.totalCostUs += parseLong(f.get("costUs"), 0L);
                rs.maxCostUs = Math.max(rs.maxCostUs, parseLong(f.get("costUs"), 0L));
                if (bool(f.get("deadlineOverrun"))) rs.deadlineOverruns++;
                String stageStatus = nz(f.get("status"), "UNKNOWN");
                if ("ADVANCED".equalsIgnoreCase(stageStatus)) rs.advanced++;
                else if ("COMPLETE".equalsIgnoreCase(stageStatus)) rs.completed++;
                else if ("FAILED".equalsIgnoreCase(stageStatus)) rs.failed++;
            }
            // Admission and fairness outcomes are tallied per status value, with a missing status
            // counted as UNKNOWN.
            case "AUTONOMOUS_RESEARCH_ADMISSION" -> {
                String status = nz(f.get("status"), "UNKNOWN");
                s.researchAdmission.merge(status, 1, Integer::sum);
            }
            case "AUTONOMOUS_RESEARCH_FAIRNESS" -> {
                String status = nz(f.get("status"), "UNKNOWN");
                s.researchFairness.merge(status, 1, Integer::sum);
            }
            case "SURGICAL_ARTIFACT_CHAIN" -> {
                s.artifactChains++;
                add(s.opportunitySurfaces, f.get("surface"));
            }
            case "SURGICAL_DERIVED_LIFECYCLE" -> {
                String artifact = nz(f.get("artifact"), "unknown");
                s.derivedArtifacts.merge(artifact, 1, Integer::sum);
            }
            case "ADAPTIVE_SELF_LAG" -> consumeSelfLag(s, message, f);
            // Only CLEAN_FINISH and CONFIGURED snapshots are parsed. CLEAN_FINISH also marks the
            // session as having a final snapshot, which renderComparison requires before comparing
            // counts.
            case "ADAPTIVE_LOADING_INTELLIGENCE" -> {
                if ("CLEAN_FINISH".equals(f.get("status")) || "CONFIGURED".equals(f.get("status"))) {
                    if ("CLEAN_FINISH".equals(f.get("status"))) {
                        s.finalIntelligence = true;
                    }
                    consumeIntelligence(s, message, f);
                }
            }
            // Categories not handled above count as problems when their name contains ROLLBACK,
            // QUARANTIN (matching both QUARANTINE and QUARANTINED) or FAIL. They also count when
            // the message contains status=FAILED or status=BLOCKED.
            default -> {
                if (category.contains("ROLLBACK") || category.contains("QUARANTIN") || category.contains("FAIL")
                        || message.contains("status=FAILED") || message.contains("status=BLOCKED")) {
                    s.problemEvents.merge(category, 1, Integer::sum);
                }
            }
        }
    }

    /**
     * Overwrites every self-lag key from the latest ADAPTIVE_SELF_LAG event and stores NaN for
     * fields the message lacks. selfLag is therefore non-empty after the first such event, even
     * one that carried none of these fields. The policy decision is kept as text, defaulting to
     * UNKNOWN.
     */
    private static void consumeSelfLag(Snapshot s, String message, Map<String, String> f) {
        s.selfLag.put("spentUs", number(f.get("spentUs")));
        s.selfLag.put("budgetUs", number(f.get("budgetUs")));
        s.selfLag.put("effectiveBudgetUs", number(f.get("effectiveBudgetUs")));
        s.selfLag.put("overrunUs", number(f.get("overrunUs")));
        s.selfLag.put("safeResearchSpentUs", number(f.get("safeResearchSpentUs")));
        s.selfLag.put("safeResearchGrantedUs", number(f.get("safeResearchGrantedUs")));
        s.selfLag.put("safeResearchCreditUs", number(f.get("safeResearchCreditUs")));
        s.selfLag.put("safeResearchOverrunUs", number(f.get("safeResearchOverrunUs")));
        s.selfLag.put("safeResearchCreditReservations", number(f.get("safeResearchCreditReservations")));
        s.selfLag.put("safeResearchPressureUs", number(f.get("safeResearchPressureUs")));
        s.selfLag.put("safeResearchLaneCooldownEvents", number(f.get("safeResearchLaneCooldownEvents")));
        s.selfLag.put("responsivenessPressureUs", number(f.get("responsivenessPressureUs")));
        s.selfLag.put("responsivenessOwnedStallSignals", number(f.get("responsivenessOwnedStallSignals")));
        s.selfLag.put("responsivenessOwnedCleanSignals", number(f.get("responsivenessOwnedCleanSignals")));
        s.selfLag.put("autonomousEnvelopeScale", number(f.get("autonomousEnvelopeScale")));
        s.selfLag.put("autonomousStride", number(f.get("autonomousStride")));
        s.selfLag.put("autonomousRecoveryEvents", number(f.get("autonomousRecoveryEvents")));
        s.selfLag.put("autonomousMicroSliceRecoveries", number(f.get("autonomousMicroSliceRecoveries")));
        s.selfLag.put("autonomousFairSelections", number(f.get("autonomousFairSelections")));
        s.selfLag.put("autonomousFairRescues", number(f.get("autonomousFairRescues")));
        s.selfLag.put("autonomousPolicyScale", number(f.get("autonomousPolicyScale")));
        s.selfLag.put("autonomousPolicyPain", number(f.get("autonomousPolicyPain")));
        s.selfLag.put("autonomousPolicyStarvation", number(f.get("autonomousPolicyStarvation")));
        s.selfLag.put("autonomousPolicyGeneration", number(f.get("autonomousPolicyGeneration")));
        s.selfLag.put("autonomousPolicyAdjustments", number(f.get("autonomousPolicyAdjustments")));
        s.selfLag.put("autonomousPolicyRollbacks", number(f.get("autonomousPolicyRollbacks")));
        s.selfLag.put("autonomousPolicyPainSample", number(f.get("autonomousPolicyPainSample")));
        s.selfLag.put("autonomousPolicyStarvationSample", number(f.get("autonomousPolicyStarvationSample")));
        s.selfLag.put("autonomousPolicyOutlierDiscounts", number(f.get("autonomousPolicyOutlierDiscounts")));
        s.selfLagText.put("autonomousPolicyDecision", nz(f.get("autonomousPolicyDecision"), "UNKNOWN"));
        s.selfLag.put("implementationResets", number(f.get("implementationResets")));
        s.selfLag.put("oversizedResearchDeferrals", number(f.get("oversizedResearchDeferrals")));
        s.selfLag.put("externalOwnedUs", number(f.get("externalOwnedUs")));
        s.selfLag.put("contextualOwnedUs", number(f.get("contextualOwnedUs")));
        s.selfLag.put("measuredOverheadUs", number(f.get("measuredOverheadUs")));
        s.selfLag.put("debtUs", number(f.get("debtUs")));
        // Each work record in the message replaces the earlier record of the same name. Names
        // absent from a later event keep their older values.
        Matcher m = WORK.matcher(message);
        while (m.find()) {
            WorkStat w = new WorkStat(m.group(1));
            w.predUs = parseLong(m.group(2), 0L);
            w.run = parseLong(m.group(3), 0L);
            w.skip = parseLong(m.group(4), 0L);
            w.avgUs = parseLong(m.group(5), 0L);
            w.defer = parseLong(m.group(6), 0L);
            w.cooldownMs = parseLong(m.group(7), 0L);
            s.work.put(w.name, w);
        }
    }

    /**
     * Pulls lifecycle labels and nested counters out of an intelligence snapshot. The four labels
     * are always overwritten, with null when absent. Each nested counter falls back to its current
     * Snapshot value, so a counter missing from this message keeps what an earlier snapshot set,
     * or -1 if none did.
     */
    private static void consumeIntelligence(Snapshot s, String message, Map<String, String> f) {
        s.intelligenceStatus = f.get("status");
        s.lifecycle = f.get("lifecycle");
        s.regime = f.get("regime");
        s.closure = f.get("closure");
        // These expressions depend on the order open, observed, probing, proven inside
        // surgical={...}, each separated by exactly one space. executionReady may appear anywhere
        // after the opening brace.
        s.surgicalOpen = nestedLong(message, "surgical=\\{open=(\\d+)", s.surgicalOpen);
        s.surgicalObserved = nestedLong(message, "surgical=\\{open=\\d+ observed=(\\d+)", s.surgicalObserved);
        s.surgicalProbing = nestedLong(message, "surgical=\\{open=\\d+ observed=\\d+ probing=(\\d+)", s.surgicalProbing);
        s.surgicalProven = nestedLong(message, "surgical=\\{open=\\d+ observed=\\d+ probing=\\d+ proven=(\\d+)", s.surgicalProven);
        s.surgicalExecutionReady = nestedLong(message, "surgical=\\{.*?executionReady=(\\d+)", s.surgicalExecutionReady);
        s.opportunityPersistenceSlices = nestedLong(message, "opportunityPersistenceSlices=(\\d+)", s.opportunityPersistenceSlices);
        s.opportunityPersistencePending = nestedLong(message, "opportunityPersistencePending=(\\d+)", s.opportunityPersistencePending);

        // Every group is all digits, so parseLong fails only on overflow past the long range,
        // which yields 0.
        Matcher store = STORE.matcher(message);
        if (store.find()) {
            s.storePending = parseLong(store.group(1), 0L);
            s.semanticSlices = parseLong(store.group(2), 0L);
            s.semanticHot = parseLong(store.group(3), 0L);
            s.semanticTarget = parseLong(store.group(4), 0L);
            s.coldPending = parseLong(store.group(5), 0L);
            s.semanticAppended = parseLong(store.group(6), 0L);
            s.semanticArchived = parseLong(store.group(7), 0L);
            s.semanticRehydrated = parseLong(store.group(8), 0L);
            s.semanticCompactions = parseLong(store.group(9), 0L);
            s.archiveSlices = parseLong(store.group(10), 0L);
            s.appendSlices = parseLong(store.group(11), 0L);
            s.coldFlushSlices = parseLong(store.group(12), 0L);
        }

        Matcher probe = PROBE.matcher(message);
        if (probe.find()) {
            s.probeRegistered = parseLong(probe.group(1), 0L);
            s.probePending = parseLong(probe.group(2), 0L);
            s.probeSlices = parseLong(probe.group(3), 0L);
            s.probeSpentUs = parseLong(probe.group(4), 0L);
            s.probeOverruns = parseLong(probe.group(5), 0L);
            s.selfRepairStates = parseLong(probe.group(6), 0L);
            s.selfRepairHot = parseLong(probe.group(7), 0L);
            s.selfRepairSoft = parseLong(probe.group(8), 0L);
            s.selfRepairMaxLevel = parseLong(probe.group(9), 0L);
            s.selfRepairQuarantined = parseLong(probe.group(10), 0L);
            s.selfRepairQueue = parseLong(probe.group(11), 0L);
        }
    }

    /**
     * Assembles the whole changelog: a fixed title, the Session block, then seven section writers
     * in a fixed order, each ending its section with a blank line. Session lines without a value
     * are left out by line().
     */
    private static String render(Snapshot c, Snapshot p) {
        StringBuilder out = new StringBuilder(16 * 1024);
        out.append("FAST LOADING - CHANGELOG\n");
        out.append("========================\n\n");
        out.append("This is a derived diagnostic summary. Authority, proofs, receipts, rollback, quarantine and recovery remain in their canonical stores.\n\n");

        section(out, "Session");
        // statusReason starts as "", so the reason in parentheses appears only when a final STATUS
        // record carried one.
        line(out, "Status", nz(c.status, "RUNNING") + (blank(c.statusReason) ? "" : " (" + c.statusReason + ")"));
        line(out, "Started", time(c.startedMs));
        line(out, "Ended", time(c.endedMs));
        line(out, "Duration", duration(c));
        line(out, "Version", c.headers.get("VERSION"));
        line(out, "Minecraft / loader", join(c.headers.get("MINECRAFT"), c.headers.get("LOADER")));
        line(out, "Runtime side", c.headers.get("RUNTIME_SIDE"));
        line(out, "Mods", c.headers.get("MOD_COUNT"));
        line(out, "Profile", c.headers.get("PROFILE"));
        line(out, "Transform/environment changed", c.transformChanged ? "YES" : "NO");
        line(out, "Transform context complete", c.transformComplete ? "YES" : "NO");
        out.append('\n');

        renderComparison(out, c, p);
        renderDid(out, c);
        renderPerformance(out, c);
        renderDiscoveries(out, c);
        renderAutonomy(out, c);
        renderAttention(out, c);
        renderActivityIndex(out, c);
        return out.toString();
    }

    /**
     * Compares headline metrics with the previous session. A previous Snapshot with no EVENT
     * records is treated as unavailable, even if its file existed.
     */
    private static void renderComparison(StringBuilder out, Snapshot c, Snapshot p) {
        section(out, "Since previous session");
        if (p == null || p.categoryCounts.isEmpty()) {
            out.append("- No previous session is available for comparison.\n\n");
            return;
        }
        List<String> changes = new ArrayList<>();
        // Timing metrics are compared only when both values are positive finite numbers, and a
        // lower value counts as improved.
        compareLower(changes, "Startup", p.benchmark.get("startupMs"), c.benchmark.get("startupMs"), "ms");
        compareLower(changes, "World entry", p.benchmark.get("worldEntryMs"), c.benchmark.get("worldEntryMs"), "ms");
        compareLower(changes, "World exit", p.benchmark.get("exitMs"), c.benchmark.get("exitMs"), "ms");
        compareLower(changes, "Fast Loading self-overhead", p.benchmark.get("selfOverheadMs"), c.benchmark.get("selfOverheadMs"), "ms");
        compareLower(changes, "Worst client heartbeat stall", p.responsiveness.get("worstMs"), c.responsiveness.get("worstMs"), "ms");
        compareLower(changes, "Safe-research overrun", p.selfLag.get("safeResearchOverrunUs"), c.selfLag.get("safeResearchOverrunUs"), "us");
        // Counts are only compared when both sessions reported a final intelligence snapshot.
        if (p.finalIntelligence && c.finalIntelligence) {
            compareCount(changes, "Semantic archived units", p.semanticArchived, c.semanticArchived);
            compareCount(changes, "Self-repair queue", p.selfRepairQueue, c.selfRepairQueue);
        }
        // The transform flag is always compared, since both booleans default to false when the
        // event is absent.
        if (c.transformChanged != p.transformChanged) {
            changes.add("Transform/environment change flag: " + yesNo(p.transformChanged) + " -> " + yesNo(c.transformChanged));
        }
        if (changes.isEmpty()) {
            out.append("- No comparable headline metric changed materially or the prior session did not expose it.\n");
        } else {
            for (String change : changes) out.append("- ").append(change).append('\n');
        }
        out.append('\n');
    }

    /**
     * Lists measured phases and activity counters. any is combined with |= rather than ||, so
     * every phaseLine call runs and writes its line even after an earlier one succeeded.
     */
    private static void renderDid(StringBuilder out, Snapshot c) {
        section(out, "What Fast Loading did");
        boolean any = false;
        any |= phaseLine(out, c, "STARTUP_TOTAL", "Measured startup");
        any |= phaseLine(out, c, "WORLD_ENTRY", "Measured world entry");
        any |= phaseLine(out, c, "SERVER_JOIN", "Measured server join");
        any |= phaseLine(out, c, "DIMENSION", "Measured dimension transition");
        any |= phaseLine(out, c, "WORLD_EXIT", "Measured world exit");
        if (c.cooperativeLiveness > 0) {
            out.append("- Recognized ").append(c.cooperativeLiveness)
                    .append(" cooperative loading-loop liveness window(s), ")
                    .append(fmt(c.cooperativeLivenessMs)).append(" ms observed without creating false freeze surfaces.\n");
            any = true;
        }
        if (c.renderLiveness > 0) {
            out.append("- Recognized ").append(c.renderLiveness)
                    .append(" render-loop liveness window(s), ")
                    .append(fmt(c.renderLivenessMs)).append(" ms observed without creating false stall surfaces.\n");
            any = true;
        }
        if (c.artifactChains > 0) {
            out.append("- Materialized/updated ").append(c.artifactChains).append(" surgical artifact chain event(s).\n");
            any = true;
        }
        if (!c.derivedArtifacts.isEmpty()) {
            out.append("- Derived artifacts: ").append(joinCounts(c.derivedArtifacts)).append(".\n");
            any = true;
        }
        // Store fields start at -1 and are set together when the STORE pattern matches. The > 0
        // checks therefore hide this line for sessions without maintenance data.
        if (c.semanticSlices > 0 || c.archiveSlices > 0 || c.semanticArchived > 0 || c.semanticAppended > 0) {
            out.append("- Semantic maintenance: slices=").append(c.semanticSlices)
                    .append(", appendSlices=").append(c.appendSlices)
                    .append(", archiveSlices=").append(c.archiveSlices)
                    .append(", appended=").append(c.semanticAppended)
                    .append(", archived=").append(c.semanticArchived)
                    .append(", rehydrated=").append(c.semanticRehydrated)
                    .append(".\n");
            any = true;
        }
        if (c.opportunityPersistenceSlices > 0 || c.opportunityPersistencePending > 0) {
            out.append("- Opportunity persistence: slices=")
                    .append(c.opportunityPersistenceSlices)
                    .append(", pending=")
                    .append(c.opportunityPersistencePending)
                    .append(", mode=derived-LWW, authority=NONE.\n");
            any = true;
        }
        if (!any) {
            out.append("- No high-level activity summary was available; see Activity index below.\n");
        }
        out.append('\n');
    }

    /**
     * Prints the benchmark metrics one per line, then one line for responsiveness and one for the
     * self-lag governor. NaN fields from missing keys print as n/a.
     */
    private static void renderPerformance(StringBuilder out, Snapshot c) {
        section(out, "Performance and responsiveness");
        boolean any = false;
        any |= metricLine(out, "Startup", c.benchmark.get("startupMs"), "ms");
        any |= metricLine(out, "Startup resources", c.benchmark.get("startupResourceMs"), "ms");
        any |= metricLine(out, "World entry", c.benchmark.get("worldEntryMs"), "ms");
        any |= metricLine(out, "Server join", c.benchmark.get("serverJoinMs"), "ms");
        any |= metricLine(out, "Dimension transition", c.benchmark.get("transitionMs"), "ms");
        any |= metricLine(out, "World exit", c.benchmark.get("exitMs"), "ms");
        any |= metricLine(out, "Fast Loading self-overhead", c.benchmark.get("selfOverheadMs"), "ms");
        Double stalls = c.responsiveness.get("stalls");
        // The responsiveness line depends on stalls alone, so its other fields may still print
        // n/a.
        if (valid(stalls)) {
            out.append("- Client responsiveness: stalls=").append(longFmt(stalls))
                    .append(", severe=").append(longFmt(c.responsiveness.get("severe")))
                    .append(", worstHeartbeatMs=").append(fmt(c.responsiveness.get("worstMs")))
                    .append(", watchdogWorstMs=").append(fmt(c.responsiveness.get("watchdogWorstMs")))
                    .append(", activeClusterSurfaces=").append(longFmt(c.responsiveness.get("activeClusterSurfaces")))
                    .append(".\n");
            any = true;
        }
        // The governor line appears once any ADAPTIVE_SELF_LAG event was seen.
        if (!c.selfLag.isEmpty()) {
            out.append("- Self-lag governor: spent=").append(longFmt(c.selfLag.get("spentUs"))).append(" us")
                    .append(", baseBudget=").append(longFmt(c.selfLag.get("budgetUs"))).append(" us")
                    .append(", effectiveBudget=").append(longFmt(c.selfLag.get("effectiveBudgetUs"))).append(" us")
                    .append(", overrunVsEffective=").append(longFmt(c.selfLag.get("overrunUs"))).append(" us")
                    .append(", safeResearchOverrun=").append(longFmt(c.selfLag.get("safeResearchOverrunUs"))).append(" us")
                    .append(", pressure=").append(longFmt(c.selfLag.get("safeResearchPressureUs"))).append(" us")
                    .append(", responsivenessPressure=").append(longFmt(c.selfLag.get("responsivenessPressureUs"))).append(" us")
                    .append(", envelopeScale=").append(fmt(c.selfLag.get("autonomousEnvelopeScale")))
                    .append(", autonomousStride=").append(longFmt(c.selfLag.get("autonomousStride")))
                    .append(", laneCooldowns=").append(longFmt(c.selfLag.get("safeResearchLaneCooldownEvents")))
                    .append(", recoveries=").append(longFmt(c.selfLag.get("autonomousRecoveryEvents")))
                    .append(", microRecoveries=").append(longFmt(c.selfLag.get("autonomousMicroSliceRecoveries")))
                    .append(", fairSelections=").append(longFmt(c.selfLag.get("autonomousFairSelections")))
                    .append(", fairRescues=").append(longFmt(c.selfLag.get("autonomousFairRescues")))
                    .append(", policyScale=").append(fmt(c.selfLag.get("autonomousPolicyScale")))
                    .append(", policyDecision=").append(c.selfLagText.getOrDefault("autonomousPolicyDecision", "UNKNOWN"))
                    .append(", policyPain=").append(fmt(c.selfLag.get("autonomousPolicyPain")))
                    .append(", policyStarvation=").append(fmt(c.selfLag.get("autonomousPolicyStarvation")))
                    .append(", policyPainSample=").append(fmt(c.selfLag.get("autonomousPolicyPainSample")))
                    .append(", policyStarvationSample=").append(fmt(c.selfLag.get("autonomousPolicyStarvationSample")))
                    .append(", policyOutlierDiscounts=").append(longFmt(c.selfLag.get("autonomousPolicyOutlierDiscounts")))
                    .append(", policyGen=").append(longFmt(c.selfLag.get("autonomousPolicyGeneration")))
                    .append(", policyRollbacks=").append(longFmt(c.selfLag.get("autonomousPolicyRollbacks")))
                    .append(", externalOwned=").append(longFmt(c.selfLag.get("externalOwnedUs"))).append(" us.\n");
            any = true;
        }
        if (!any) out.append("- No performance summary was emitted this session.\n");
        out.append('\n');
    }

    /**
     * Lists semantic families by total observed duration and then clusters by attributed time,
     * both in descending order, followed by the set of opportunity surfaces.
     */
    private static void renderDiscoveries(StringBuilder out, Snapshot c) {
        section(out, "Discoveries");
        boolean any = false;
        List<SemanticStat> sem = new ArrayList<>(c.semanticFamilies.values());
        sem.sort(Comparator.comparingDouble((SemanticStat x) -> x.durationMs).reversed());
        for (SemanticStat x : sem) {
            out.append("- ").append(x.family)
                    .append(": occurrences=").append(x.occurrences)
                    .append(", qualified=").append(x.qualified)
                    .append(", observedMs=").append(fmt(x.durationMs));
            if (!x.scopes.isEmpty()) out.append(", scopes=").append(String.join(",", x.scopes));
            if (!x.surfaces.isEmpty()) out.append(", surfaces=").append(String.join(",", x.surfaces));
            out.append(".\n");
            any = true;
        }
        List<ClusterStat> clusters = new ArrayList<>(c.clusters.values());
        clusters.sort(Comparator.comparingDouble((ClusterStat x) -> x.attributedMs).reversed());
        for (ClusterStat x : clusters) {
            out.append("- Active cluster ").append(x.name)
                    .append(": occurrences=").append(x.occurrences)
                    .append(", samples=").append(x.samples)
                    .append(", attributedMs=").append(fmt(x.attributedMs));
            if (!x.scopes.isEmpty()) out.append(", scopes=").append(String.join(",", x.scopes));
            out.append(".\n");
            any = true;
        }
        if (!c.opportunitySurfaces.isEmpty()) {
            out.append("- Surgical opportunity surfaces touched: ")
                    .append(String.join(", ", c.opportunitySurfaces)).append(".\n");
            any = true;
        }
        if (!any) out.append("- No new/observed dynamic discovery was summarized this session.\n");
        out.append('\n');
    }

    /**
     * Repair stages print in first-seen order. avgCostUs is integer division of the total by
     * events, so 2500 us over 3 events prints 833.
     */
    private static void renderAutonomy(StringBuilder out, Snapshot c) {
        section(out, "Autonomous activity");
        boolean any = false;
        if (!c.repairStages.isEmpty()) {
            for (RepairStat r : c.repairStages.values()) {
                out.append("- Repair ").append(r.stage)
                        .append(": events=").append(r.events)
                        .append(", advanced=").append(r.advanced)
                        .append(", completed=").append(r.completed)
                        .append(", failed=").append(r.failed)
                        .append(", avgCostUs=").append(r.events == 0 ? 0L : r.totalCostUs / r.events)
                        .append(", maxCostUs=").append(r.maxCostUs)
                        .append(", deadlineOverruns=").append(r.deadlineOverruns)
                        .append(".\n");
            }
            any = true;
        }
        if (!c.researchAdmission.isEmpty()) {
            out.append("- Research admission: ").append(joinCounts(c.researchAdmission)).append(".\n");
            any = true;
        }
        if (!c.researchFairness.isEmpty()) {
            out.append("- Research fairness: ").append(joinCounts(c.researchFairness)).append(".\n");
            any = true;
        }
        if (c.researchPersistenceEvents > 0) {
            out.append("- Research observation persistence: slices=")
                    .append(c.researchPersistenceEvents)
                    .append(", pending=").append(c.researchPersistencePending)
                    .append(", maxCostUs=").append(c.researchPersistenceMaxCostUs)
                    .append(", deadlineOverruns=").append(c.researchPersistenceOverruns)
                    .append(".\n");
            any = true;
        }
        if (!c.work.isEmpty()) {
            for (WorkStat w : c.work.values()) {
                // Work items that never ran, deferred or skipped are not listed.
                if (w.run == 0 && w.defer == 0 && w.skip == 0) continue;
                out.append("- Work ").append(w.name)
                        .append(": predicted=").append(w.predUs).append(" us")
                        .append(", run=").append(w.run)
                        .append(", deferred=").append(w.defer)
                        .append(", skipped=").append(w.skip)
                        .append(", avg=").append(w.avgUs).append(" us.\n");
            }
            any = true;
        }
        // Self-repair fields stay -1 until the PROBE pattern matches, so this line needs a parsed
        // probe block with a positive state or queue count.
        if (c.selfRepairStates > 0 || c.selfRepairQueue > 0) {
            out.append("- Self-repair: states=").append(c.selfRepairStates)
                    .append(", hot=").append(c.selfRepairHot)
                    .append(", softPressured=").append(c.selfRepairSoft)
                    .append(", maxLevel=").append(c.selfRepairMaxLevel)
                    .append(", quarantined=").append(c.selfRepairQuarantined)
                    .append(", queue=").append(c.selfRepairQueue).append(".\n");
            any = true;
        }
        if (!any) out.append("- No autonomous repair/research activity was summarized this session.\n");
        out.append('\n');
    }

    /**
     * Collects findings into a list and prints them, or a single line saying nothing was found
     * when none apply.
     */
    private static void renderAttention(StringBuilder out, Snapshot c) {
        section(out, "Still needs attention / automation");
        List<String> issues = new ArrayList<>();
        // Any status other than CLEAN is reported, including the default RUNNING when no final
        // STATUS line was logged.
        if (!"CLEAN".equals(c.status)) {
            issues.add("Session did not finish cleanly: " + nz(c.status, "RUNNING") + " " + nz(c.statusReason, ""));
        }
        for (WorkStat w : c.work.values()) {
            // A work item deferred at least three times that never ran and was never skipped is
            // flagged as possibly starved.
            if (w.defer >= 3 && w.run == 0 && w.skip == 0) {
                issues.add(w.name + " was deferred " + w.defer + " time(s) without executing; check for starvation, missing resumability or insufficient safe-window opportunity before raising budgets.");
            }
            // The budget compared against is the effective budget when it is positive, otherwise
            // the base budget. For example, effective NaN, base 2000 and avg 2500 flags the item;
            // when neither budget is positive the check does not fire.
            Double effectiveBudget = c.selfLag.get("effectiveBudgetUs");
            Double comparisonBudget = valid(effectiveBudget) && effectiveBudget > 0.0
                    ? effectiveBudget
                    : c.selfLag.get("budgetUs");
            if (w.avgUs > 0 && valid(comparisonBudget) && comparisonBudget > 0.0 && w.avgUs > comparisonBudget) {
                issues.add(w.name + " average cost " + w.avgUs + " us exceeded the effective self-lag budget "
                        + longFmt(comparisonBudget) + " us (base=" + longFmt(c.selfLag.get("budgetUs")) + " us).");
            }
        }
        // Report the four costliest overrunning stages; the rest are summarized in one line.
        List<RepairStat> overrunStages = new ArrayList<>();
        for (RepairStat r : c.repairStages.values()) {
            if (r.deadlineOverruns > 0) {
                overrunStages.add(r);
            }
        }
        // Sorts by max cost, highest first, and reports at most four. With six overrunning stages,
        // four get detail lines and one line reports 2 additional.
        overrunStages.sort(Comparator.comparingLong((RepairStat stage) -> stage.maxCostUs).reversed());
        int reportedOverruns = Math.min(4, overrunStages.size());
        for (int i = 0; i < reportedOverruns; i++) {
            RepairStat r = overrunStages.get(i);
            issues.add("Repair stage " + r.stage + " exceeded its deadline " + r.deadlineOverruns
                    + " time(s), max atomic cost=" + r.maxCostUs + " us, progress="
                    + (r.advanced + r.completed) + "/" + r.events
                    + (r.completed > 0 ? " (completed chains=" + r.completed + ")" : "")
                    + "; inspect finer resumability if this remains one of the largest atomic costs.");
        }
        if (overrunStages.size() > reportedOverruns) {
            issues.add((overrunStages.size() - reportedOverruns)
                    + " additional repair stage(s) had smaller deadline overruns; they remain visible in Autonomous activity.");
        }
        if (c.researchPersistencePending > 0) {
            issues.add("Research observation persistence still has "
                    + c.researchPersistencePending
                    + " derived snapshot(s) queued at session end; no authority is at risk, but check STORE_MAINTENANCE fairness if this persists.");
        }
        if (c.researchPersistenceOverruns > 0) {
            issues.add("Research observation persistence exceeded its maintenance deadline "
                    + c.researchPersistenceOverruns + " time(s), max atomic write="
                    + c.researchPersistenceMaxCostUs + " us; this IO is now isolated from RESEARCH and can self-repair as STORE_MAINTENANCE.");
        }
        if (c.storePending > 0 && c.semanticSlices == 0) {
            issues.add("Store maintenance is pending but executed zero semantic slices this session; check scheduler fairness/admission if repeated.");
        }
        if (c.opportunityPersistencePending > 0) {
            issues.add("Opportunity persistence still has "
                    + c.opportunityPersistencePending
                    + " derived LWW snapshot(s) queued at session end; no authority is at risk, but check STORE_MAINTENANCE fairness if this persists.");
        }
        // getOrDefault(..., 0.0) treats a missing key as zero, and a stored NaN also fails the >
        // 0.0 test. Only a reported positive amount raises these issues.
        if (c.selfLag.getOrDefault("safeResearchOverrunUs", 0.0) > 0.0) {
            issues.add("Safe-research exceeded granted credit by " + longFmt(c.selfLag.get("safeResearchOverrunUs"))
                    + " us; inspect the largest autonomous atomic work if repeated.");
        }
        if (c.selfLag.getOrDefault("responsivenessPressureUs", 0.0) > 0.0) {
            issues.add("Autonomous self-lag envelope is still under responsiveness pressure ("
                    + longFmt(c.selfLag.get("responsivenessPressureUs"))
                    + " us, scale=" + fmt(c.selfLag.get("autonomousEnvelopeScale"))
                    + "); Fast Loading is automatically load-shedding its own work until clean evidence reopens capacity.");
        }
        // HOLD and BOOTSTRAP are treated as steady states. Any other decision is reported,
        // including the UNKNOWN stored when the self-lag message lacked the field.
        String policyDecision = c.selfLagText.getOrDefault("autonomousPolicyDecision", "");
        if (!policyDecision.isBlank() && !"HOLD".equals(policyDecision) && !"BOOTSTRAP".equals(policyDecision)) {
            issues.add("Autonomous self-lag policy decision=" + policyDecision
                    + " (scale=" + fmt(c.selfLag.get("autonomousPolicyScale"))
                    + ", pain=" + fmt(c.selfLag.get("autonomousPolicyPain"))
                    + ", starvation=" + fmt(c.selfLag.get("autonomousPolicyStarvation"))
                    + "); this is automatic scheduling adaptation, not a manual-action requirement.");
        }
        if (c.selfLag.getOrDefault("autonomousPolicyOutlierDiscounts", 0.0) > 0.0) {
            issues.add("Cross-session policy discounted "
                    + longFmt(c.selfLag.get("autonomousPolicyOutlierDiscounts"))
                    + " isolated timing anomaly/anomalies from persistent pain; current-session protection still reacted normally.");
        }
        if (c.selfRepairQueue > 0) {
            issues.add("Self-repair still has " + c.selfRepairQueue + " queued item(s); automatic coverage exists, so manual intervention is not necessarily required unless progress stalls across sessions.");
        }
        // surgicalOpen and surgicalProven stay -1 until an intelligence snapshot sets them, so
        // this needs a real open count together with an explicit zero proven.
        if (c.surgicalOpen > 0 && c.surgicalProven == 0) {
            issues.add("Surgical discovery has " + c.surgicalOpen + " open / " + c.surgicalObserved
                    + " observed opportunities and no proven opportunity in this session snapshot; continued proof/research windows are still needed.");
        }
        if (!c.problemEvents.isEmpty()) {
            issues.add("Problem-status events observed: " + joinCounts(c.problemEvents) + '.');
        }
        if (issues.isEmpty()) {
            out.append("- No obvious automation gap was detected from the session summary.\n");
        } else {
            // trim removes the trailing space the status issue leaves when statusReason is empty.
            for (String issue : issues) out.append("- ").append(issue.trim()).append('\n');
        }
        out.append('\n');
    }

    /**
     * Event categories print alphabetically from a TreeMap copy, not in first-seen order.
     */
    private static void renderActivityIndex(StringBuilder out, Snapshot c) {
        section(out, "Activity index");
        if (c.categoryCounts.isEmpty()) {
            out.append("- No EVENT categories recorded.\n");
        } else {
            TreeMap<String, Integer> sorted = new TreeMap<>(c.categoryCounts);
            for (Map.Entry<String, Integer> e : sorted.entrySet()) {
                out.append("- ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
        }
        out.append('\n');
        out.append("Raw diagnostic source: Fast Loading session logs; this changelog is derived and rebuildable.\n");
    }

    /**
     * Writes a phase's wall time, adding CPU time when it parsed. It returns false and writes
     * nothing when the phase is absent or its wall time is negative, the -1 fallback for an
     * unparseable value.
     */
    private static boolean phaseLine(StringBuilder out, Snapshot c, String key, String label) {
        PhaseStat p = c.phases.get(key);
        if (p == null || p.wallMs < 0.0) return false;
        out.append("- ").append(label).append(": ").append(fmt(p.wallMs)).append(" ms");
        if (p.cpuMs >= 0.0) out.append(" wall, ").append(fmt(p.cpuMs)).append(" ms CPU");
        out.append(".\n");
        return true;
    }

    /**
     * Writes one metric line only when valid() accepts the value, and reports whether it did.
     */
    private static boolean metricLine(StringBuilder out, String label, Double value, String unit) {
        if (!valid(value)) return false;
        out.append("- ").append(label).append(": ").append(fmt(value)).append(' ').append(unit).append(".\n");
        return true;
    }

    /**
     * Adds a trend line when both values are positive and the change is large enough. It is
     * suppressed only when under 0.5% and also under 1 ms (or 50 for other units). 1000 -> 1004 ms
     * is 0.4% but 4 ms, so "regressed ... (+0.40%)" is added; 100000 -> 100040 us is 0.04% and 40
     * us, so nothing is.
     */
    private static void compareLower(List<String> out, String label, Double before, Double after, String unit) {
        if (!valid(before) || !valid(after) || before <= 0.0 || after <= 0.0) return;
        double delta = after - before;
        double pct = before == 0.0 ? 0.0 : (delta * 100.0 / before);
        if (Math.abs(pct) < 0.5 && Math.abs(delta) < ("ms".equals(unit) ? 1.0 : 50.0)) return;
        String trend = delta < 0 ? "improved" : "regressed";
        out.add(label + " " + trend + ": " + fmt(before) + " -> " + fmt(after) + " " + unit + " (" + signed(pct) + "%).");
    }

    /**
     * Negative values are the -1 "not reported" value, so a missing side or an unchanged count
     * adds nothing.
     */
    private static void compareCount(List<String> out, String label, long before, long after) {
        if (before < 0 || after < 0 || before == after) return;
        out.add(label + ": " + before + " -> " + after + '.');
    }

    /**
     * Parses a message into key -> value in order of appearance, and a repeated key keeps the last
     * value. KV only needs whitespace before a key, so keys after a space inside brace groups also
     * become top-level entries: "a={x=1 y=2}" gives a="{x=1" and y="2", but no x.
     */
    private static Map<String, String> fields(String message) {
        Map<String, String> out = new LinkedHashMap<>();
        if (message == null) return out;
        Matcher m = KV.matcher(message);
        while (m.find()) out.put(m.group(1), trimToken(m.group(2)));
        return out;
    }

    /**
     * Copies the listed keys, storing NaN for any the message lacks, so every listed key exists
     * after a responsiveness summary.
     */
    private static void copyNumber(Map<String, String> from, Map<String, Double> to, String... keys) {
        for (String key : keys) {
            to.put(key, number(from.get(key)));
        }
    }

    /**
     * Compiles the pattern on each call and returns group 1 of the first match as a long. No
     * match, overflow or a malformed pattern each return fallback.
     */
    private static long nestedLong(String input, String regex, long fallback) {
        try {
            Matcher m = Pattern.compile(regex).matcher(input);
            return m.find() ? parseLong(m.group(1), fallback) : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Strips any run of trailing ',', '}' and ']', so "12}}," becomes "12". Other characters, and
     * leading brackets, are kept.
     */
    private static String trimToken(String value) {
        if (value == null) return null;
        int end = value.length();
        while (end > 0) {
            char c = value.charAt(end - 1);
            if (c == ',' || c == '}' || c == ']') {
                --end;
            } else {
                break;
            }
        }
        return value.substring(0, end);
    }

    /**
     * Parses a numeric field leniently. Null, blank, "na" and "n/a" give NaN. Text after the first
     * slash is dropped and every "ms" and "us" removed, so "12.5ms/40" gives 12.5. Anything still
     * unparseable also yields NaN.
     */
    private static double number(String value) {
        if (value == null || value.isBlank() || "na".equalsIgnoreCase(value) || "n/a".equalsIgnoreCase(value)) return Double.NaN;
        String v = value;
        int slash = v.indexOf('/');
        if (slash > 0) v = v.substring(0, slash);
        try { return Double.parseDouble(v.replace("ms", "").replace("us", "")); }
        catch (Throwable ignored) { return Double.NaN; }
    }

    /**
     * Reads the integer before the first slash, so "7/9" gives 7. Null or unparseable input gives
     * 0.
     */
    private static long leadingLong(String value) {
        if (value == null) return 0L;
        int slash = value.indexOf('/');
        return parseLong(slash > 0 ? value.substring(0, slash) : value, 0L);
    }

    /**
     * Null and malformed text both land in the catch and return fallback.
     */
    private static long parseLong(String value, long fallback) {
        try { return Long.parseLong(value); } catch (Throwable ignored) { return fallback; }
    }

    private static double parseDouble(String value, double fallback) {
        try { return Double.parseDouble(value); } catch (Throwable ignored) { return fallback; }
    }

    /**
     * Only "true" in any letter case is true; null and all other text are false.
     */
    private static boolean bool(String value) { return "true".equalsIgnoreCase(value); }
    private static boolean blank(String value) { return value == null || value.isBlank(); }
    private static String nz(String value, String fallback) { return blank(value) ? fallback : value; }
    /**
     * Ignores blank values and the literal "none" in any letter case.
     */
    private static void add(Set<String> set, String value) {
        if (!blank(value) && !"none".equalsIgnoreCase(value)) set.add(value);
    }
    private static String yesNo(boolean b) { return b ? "YES" : "NO"; }
    /**
     * Formats elapsed time as minutes and seconds, dropping leftover milliseconds, with no cap on
     * minutes: 125400 ms gives "2m 5s". A missing start or end, or an end before the start, gives
     * "n/a".
     */
    private static String duration(Snapshot s) {
        if (s.startedMs <= 0 || s.endedMs <= 0 || s.endedMs < s.startedMs) return "n/a";
        long ms = s.endedMs - s.startedMs;
        long sec = ms / 1000L;
        return (sec / 60L) + "m " + (sec % 60L) + "s";
    }
    /**
     * Non-positive times mean the time was not recorded. A formatting error falls back to the raw
     * millisecond number.
     */
    private static String time(long ms) {
        if (ms <= 0) return "n/a";
        try { return TIME.format(Instant.ofEpochMilli(ms)); } catch (Throwable ignored) { return Long.toString(ms); }
    }
    /**
     * Joins two header values as "a / b", uses whichever is present alone, or gives "n/a" when
     * both are blank.
     */
    private static String join(String a, String b) { return blank(a) ? nz(b, "n/a") : (blank(b) ? a : a + " / " + b); }
    /**
     * Renders counts as "k=v" pairs joined by ", " in map iteration order, e.g. "OK=3,
     * DEFERRED=1".
     */
    private static String joinCounts(Map<String, Integer> values) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Integer> e : values.entrySet()) {
            if (b.length() > 0) b.append(", ");
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }
    /**
     * Underlines a section title with dashes as long as the title, with a minimum of eight.
     */
    private static void section(StringBuilder out, String name) {
        out.append(name).append('\n');
        out.append("-".repeat(Math.max(8, name.length()))).append('\n');
    }
    /**
     * A blank value drops the whole line rather than printing an empty label.
     */
    private static void line(StringBuilder out, String label, String value) {
        if (!blank(value)) out.append(label).append(": ").append(value).append('\n');
    }
    /**
     * Only non-null, finite, non-negative values are valid, so negative metrics are treated as
     * absent too.
     */
    private static boolean valid(Double v) { return v != null && !v.isNaN() && !v.isInfinite() && v >= 0.0; }
    /**
     * Locale.ROOT keeps '.' as the decimal separator, with three decimals; NaN and infinities
     * print as n/a. Unlike the Double overload, negative values print as numbers.
     */
    private static String fmt(double v) {
        return Double.isNaN(v) || Double.isInfinite(v)
                ? "n/a"
                : String.format(Locale.ROOT, "%.3f", v);
    }
    /**
     * Boxed overload: any value that fails valid(), including null and negatives, prints as n/a.
     */
    private static String fmt(Double v) { return valid(v) ? fmt(v.doubleValue()) : "n/a"; }
    /**
     * Rounds to the nearest whole number; invalid values print n/a.
     */
    private static String longFmt(Double v) { return valid(v) ? Long.toString(Math.round(v)) : "n/a"; }
    /**
     * Always shows a sign and two decimals, e.g. +0.40 or -12.50.
     */
    private static String signed(double v) { return String.format(Locale.ROOT, "%+.2f", v); }

    /**
     * Tries an atomic replacing move first. If that throws for any reason, it retries as a plain
     * replacing move, and a failure there propagates to the caller.
     */
    private static void moveReplace(Path from, Path to) throws Exception {
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable ignored) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Mutable store for one parsed log. Long counters set to -1 mean "never reported", which
     * compareCount and the > 0 checks in the renderers tell apart from a reported zero. Every map
     * keeps first-seen order.
     */
    private static final class Snapshot {
        Path file;
        long startedMs;
        long endedMs;
        /**
         * Stays RUNNING until a non-RUNNING STATUS record arrives.
         */
        String status = "RUNNING";
        String statusReason = "";
        boolean transformChanged;
        boolean transformComplete;
        String intelligenceStatus, lifecycle, regime, closure;
        boolean finalIntelligence;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, Integer> categoryCounts = new LinkedHashMap<>();
        final Map<String, String> lastMessages = new LinkedHashMap<>();
        final Map<String, PhaseStat> phases = new LinkedHashMap<>();
        final Map<String, Double> benchmark = new LinkedHashMap<>();
        final Map<String, Double> responsiveness = new LinkedHashMap<>();
        final Map<String, Double> selfLag = new LinkedHashMap<>();
        final Map<String, String> selfLagText = new LinkedHashMap<>();
        final Map<String, WorkStat> work = new LinkedHashMap<>();
        final Map<String, RepairStat> repairStages = new LinkedHashMap<>();
        final Map<String, ClusterStat> clusters = new LinkedHashMap<>();
        final Map<String, SemanticStat> semanticFamilies = new LinkedHashMap<>();
        final Map<String, Integer> researchAdmission = new LinkedHashMap<>();
        final Map<String, Integer> researchFairness = new LinkedHashMap<>();
        final Map<String, Integer> derivedArtifacts = new LinkedHashMap<>();
        final Map<String, Integer> problemEvents = new LinkedHashMap<>();
        final Set<String> opportunitySurfaces = new LinkedHashSet<>();
        int cooperativeLiveness;
        double cooperativeLivenessMs;
        int renderLiveness;
        double renderLivenessMs;
        int artifactChains;
        long storePending = -1, semanticSlices = -1, semanticHot = -1, semanticTarget = -1, coldPending = -1;
        long semanticAppended = -1, semanticArchived = -1, semanticRehydrated = -1, semanticCompactions = -1;
        long archiveSlices = -1, appendSlices = -1, coldFlushSlices = -1;
        long opportunityPersistenceSlices = -1;
        long opportunityPersistencePending = -1;
        long probeRegistered = -1, probePending = -1, probeSlices = -1, probeSpentUs = -1, probeOverruns = -1;
        long selfRepairStates = -1, selfRepairHot = -1, selfRepairSoft = -1, selfRepairMaxLevel = -1, selfRepairQuarantined = -1, selfRepairQueue = -1;
        /**
         * These start at 0 rather than -1 because they are added to per event.
         */
        long researchPersistenceEvents;
        long researchPersistencePending;
        long researchPersistenceMaxCostUs;
        long researchPersistenceOverruns;
        /**
         * Stay -1 until an intelligence snapshot's surgical group is parsed.
         */
        long surgicalOpen = -1, surgicalObserved = -1, surgicalProbing = -1, surgicalProven = -1, surgicalExecutionReady = -1;
    }
    /**
     * One PHASE record; -1 marks a column that was absent or failed to parse.
     */
    private static final class PhaseStat {
        String name; double wallMs=-1, cpuMs=-1; long heapBytes=-1, gc=-1;
    }
    /**
     * Last parsed values for one named work item from a self-lag message.
     */
    private static final class WorkStat {
        final String name; long predUs, run, skip, avgUs, defer, cooldownMs;
        WorkStat(String name) { this.name=name; }
    }
    /**
     * Per-stage totals over every repair event of that stage.
     */
    private static final class RepairStat {
        final String stage; int events, advanced, completed, failed, deadlineOverruns; long totalCostUs, maxCostUs;
        RepairStat(String stage) { this.stage=stage; }
    }
    /**
     * Per-cluster sums of stall samples and attributed time, with distinct scopes.
     */
    private static final class ClusterStat {
        final String name; int occurrences; long samples; double attributedMs;
        final Set<String> scopes = new LinkedHashSet<>();
        ClusterStat(String name) { this.name=name; }
    }
    /**
     * Per-family sums of semantic stall attributions, with distinct scopes and surfaces.
     */
    private static final class SemanticStat {
        final String family; int occurrences, qualified; double durationMs;
        final Set<String> scopes = new LinkedHashSet<>();
        final Set<String> surfaces = new LinkedHashSet<>();
        SemanticStat(String family) { this.family=family; }
    }
}
