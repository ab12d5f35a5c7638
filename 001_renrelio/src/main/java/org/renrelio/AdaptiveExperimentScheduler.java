/*
 * Chooses which available generated loading strategy to try next, and spaces out retries with a
 * cooldown measured in clean sessions, persisting per-strategy counters to a TSV file. configure
 * loads the state. selectAvailable and canRun consult it. selected records an attempt. finish, or
 * cleanBaselineSession when no experiment ran, advances the session counter that drives cooldowns.
 * Every public method is synchronized on the class, and each change is written back to disk at
 * once.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class AdaptiveExperimentScheduler {
    private static final String SCHEMA = "renrelio-experiment-scheduler-v1";
    /**
     * Per-strategy state keyed by strategy id; insertion order is kept, so the file lists
     * strategies in the order they were first loaded or stored.
     */
    private static final Map<String, State> STATES = new LinkedHashMap<>();
    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * Clock for cooldowns, advanced by finish and cleanBaselineSession and persisted in the meta
     * row.
     */
    private static long cleanSessions;

    private AdaptiveExperimentScheduler() {
    }

    /**
     * State is cleared before read() so loaded rows replace what was in memory instead of adding
     * to it.
     */
    static synchronized void configure(Path dataDir,
                                       AdaptiveLoadLearning.Identity id,
                                       SessionDiagnostics diag) {
        identity = id;
        diagnostics = diag;
        STATES.clear();
        cleanSessions = 0L;
        file = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("experiment-scheduler-v1.tsv");
        read();
    }

    /**
     * Returns null in safe mode, without an identity or strategies, or when nothing qualifies. A
     * candidate must be AVAILABLE, come from this pack and installation, be allowed as local
     * authority for its focus, pass the firewall, be out of cooldown, and get at least two target
     * samples from the baseline evidence. The preferred focus sorts first, then fewest attempts,
     * then fewest runs without exposure, then oldest creation time.
     */
    static synchronized GeneratedLoadingArtifacts.Strategy selectAvailable(Map<String, GeneratedLoadingArtifacts.Strategy> strategies,
                                                                           GeneratedLoadingArtifacts.Scope preferred,
                                                                           String baselineId,
                                                                           Function<String, List<GeneratedLoadingArtifacts.Evidence>> evidenceLookup,
                                                                           boolean safeMode) {
        if (safeMode
                || identity == null
                || strategies == null) return null;
        ArrayList<GeneratedLoadingArtifacts.Strategy> candidates = new ArrayList<>();
        for (GeneratedLoadingArtifacts.Strategy s : strategies.values()) {
            if (s.lifecycle() != GeneratedLoadingArtifacts.Lifecycle.AVAILABLE) continue;
            if (!identity.packExactId().equals(s.sourcePackExactId())) continue;
            if (!identity.installationId().equals(s.sourceInstallationId())) continue;
            if (!AdaptiveAuthoritySide.canBeLocalAuthority(
                    s.authoritySide(), identity, s.focus())) continue;
            if (!LoadingSafetyFirewall.validate(s).allowed()) continue;
            State st = STATES.get(s.identity());
            if (st != null && st.cooldownUntilSession() > cleanSessions) continue;
            if (AdaptiveScopeObjective.targetSamples(s, evidenceLookup.apply(baselineId)) < 2) continue;
            candidates.add(s);
        }
        candidates.sort(Comparator
                .comparingInt((GeneratedLoadingArtifacts.Strategy s) -> s.focus() == preferred ? 0 : 1)
                .thenComparingLong(s -> state(s.identity()).attempts())
                .thenComparingLong(s -> state(s.identity()).noExposure())
                .thenComparingLong(GeneratedLoadingArtifacts.Strategy::createdEpochMs));
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Unknown strategies default to cooldown 0, so they can always run.
     */
    static synchronized boolean canRun(GeneratedLoadingArtifacts.Strategy s) {
        if (s == null) return false;
        return state(s.identity()).cooldownUntilSession() <= cleanSessions;
    }

    /**
     * Counts one attempt and stamps the current session; exposure counts and cooldown carry over
     * unchanged.
     */
    static synchronized void selected(GeneratedLoadingArtifacts.Strategy s) {
        if (s == null) return;
        State old = state(s.identity());
        State next = new State(s.identity(), old.attempts() + 1L, old.exposures(), old.noExposure(), cleanSessions, old.cooldownUntilSession(), "SELECTED");
        STATES.put(s.identity(), next);
        write();
        if (diagnostics != null) diagnostics.event("ADAPTIVE_EXPERIMENT_SELECTED", "strategy=" + shortId(s.identity()) + " focus=" + s.focus() + " attempt=" + next.attempts());
    }

    /**
     * An exposed run sets cooldown to the session before the counter moves, so it can run again at
     * once. A run without exposure adds one to noExposure, which exposed runs never lower, and
     * waits 1 + min(2, noExposure) sessions. At cleanSessions 5 with noExposure becoming 1,
     * cooldown is 7; the counter moves to 6, and canRun is true again at 7.
     */
    static synchronized void finish(GeneratedLoadingArtifacts.Strategy s,
                                    boolean exposed,
                                    String outcome) {
        if (s == null) return;
        State old = state(s.identity());
        long no = old.noExposure() + (exposed ? 0 : 1);
        long cooldown = exposed ? cleanSessions : cleanSessions + 1L + Math.min(2L, Math.max(1L, no));
        State next = new State(s.identity(), old.attempts(), old.exposures() + (exposed ? 1 : 0), no, old.lastSelectedSession(), cooldown, clean(outcome));
        STATES.put(s.identity(), next);
        cleanSessions += 1L;
        write();
        if (diagnostics != null) diagnostics.event("ADAPTIVE_EXPERIMENT_OUTCOME", "strategy=" + shortId(s.identity()) + " exposed=" + exposed + " outcome=" + clean(outcome) + " cooldownUntilSession=" + cooldown);
    }

    /**
     * A clean session without an experiment still advances the cooldown clock.
     */
    static synchronized void cleanBaselineSession() {
        cleanSessions += 1L;
        write();
    }

    /**
     * Default for unknown ids: no counts, lastSelectedSession -1 and cooldown 0. The default is
     * not stored in the map.
     */
    private static State state(String id) {
        return STATES.getOrDefault(id, new State(id, 0L, 0L, 0L, -1L, 0L, ""));
    }

    /**
     * Rows with fewer than nine fields or another tag are skipped, and later rows for the same id
     * replace earlier ones. Any parse failure drops all state and resets the counter to zero.
     */
    private static void read() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\t", -1);
                if (f.length < 9 || !SCHEMA.equals(f[0])) continue;
                if ("@meta".equals(f[1])) {
                    cleanSessions = Long.parseLong(f[2]);
                    continue;
                }
                State s = new State(f[1], Long.parseLong(f[2]), Long.parseLong(f[3]), Long.parseLong(f[4]), Long.parseLong(f[5]), Long.parseLong(f[6]), f[7]);
                STATES.put(s.strategy(), s);
            }
        } catch (Throwable ignored) {
            STATES.clear();
            cleanSessions = 0L;
        }
    }

    /**
     * Rewrites the whole file through a .tmp sibling, moved atomically where possible; every
     * failure is swallowed.
     */
    private static void write() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            StringBuilder b = new StringBuilder("#").append(SCHEMA).append('\n');
            // the meta row stores the clean session counter, padded to the width of a state row
            b.append(SCHEMA).append("\t@meta\t").append(cleanSessions).append("\t0\t0\t0\t0\tmeta\t0\n");
            for (State s : STATES.values()) b.append(SCHEMA).append('\t').append(s.strategy()).append('\t').append(s.attempts()).append('\t').append(s.exposures()).append('\t').append(s.noExposure()).append('\t').append(s.lastSelectedSession()).append('\t').append(s.cooldownUntilSession()).append('\t').append(clean(s.lastOutcome())).append("\t0\n");
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable t) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }

    private static String shortId(String id) {
        return id == null ? "" : id.length() <= 18 ? id : id.substring(0, 18);
    }
    /**
     * lastOutcome holds SELECTED between selected and finish, and holds the cleaned outcome text
     * after finish.
     */
    private record State(String strategy,
                         long attempts,
                         long exposures,
                         long noExposure,
                         long lastSelectedSession,
                         long cooldownUntilSession,
                         String lastOutcome) {}
}
