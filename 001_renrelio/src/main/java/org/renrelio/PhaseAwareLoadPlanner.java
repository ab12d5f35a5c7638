/*
 * Chooses a startup emphasis from the newest usable record in a critical-load-path TSV file and
 * exposes it through getters and scale factors. configure sets the shared static state and logs
 * the outcome, so it should run before the getters and scales are read. Until then, and whenever
 * nothing usable is found, the result is BALANCED with an empty blocker.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Picks which startup phase to favor, based on the blocker recorded last in
 * the critical load path history.
 */
final class PhaseAwareLoadPlanner {
    enum Emphasis { BALANCED, DISCOVERY, RESOURCES }

    private static Emphasis emphasis = Emphasis.BALANCED;
    private static String blocker = "";
    private static SessionDiagnostics diagnostics;

    private PhaseAwareLoadPlanner() {}

    /**
     * Resetting first means a null directory or a missing file keeps the defaults rather than an
     * earlier run's values.
     */
    static synchronized void configure(Path dataDir, SessionDiagnostics diag) {
        diagnostics = diag;
        emphasis = Emphasis.BALANCED;
        blocker = "";
        if (dataDir == null) return;
        Path file = dataDir.resolve("critical-load-path-v1.tsv");
        if (!Files.isRegularFile(file)) return;
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            // Walks backward so the last qualifying line wins, and the break stops at the first
            // one found.
            for (int i = lines.size() - 1; i >= 0; i--) {
                String line = lines.get(i);
                if (line == null || line.isBlank() || line.startsWith("#")) continue;
                // The -1 limit keeps trailing empty fields, so they count toward the 18 required.
                String[] a = line.split("\\t", -1);
                if (a.length < 18) continue;
                blocker = clean(a[16]);
                String low = blocker.toLowerCase(Locale.ROOT);
                // Resource words are tested first, so "resource_scan" gives RESOURCES, and a
                // blocker matching neither list stays BALANCED.
                if (low.contains("resource") || low.contains("client_begin") || low.contains("load_finish")) emphasis = Emphasis.RESOURCES;
                else if (low.contains("gather") || low.contains("scan") || low.contains("construct")
                        || low.contains("state/") || low.contains("wait/") || low.contains("mod_runtime")) emphasis = Emphasis.DISCOVERY;
                break;
            }
        } catch (Throwable ignored) {
        }
        if (diagnostics != null) diagnostics.event("PHASE_AWARE_PLAN", "emphasis=" + emphasis + " priorBlocker=" + blocker);
    }

    static Emphasis emphasis() { return emphasis; }
    static String blocker() { return blocker; }

    /**
     * DISCOVERY gives 1.20 here and 0.90 from resourceScale; RESOURCES gives 0.88 and 1.30.
     */
    static double discoveryScale() {
        return switch (emphasis) { case DISCOVERY -> 1.20; case RESOURCES -> 0.88; default -> 1.0; };
    }

    static double resourceScale() {
        return switch (emphasis) { case DISCOVERY -> 0.90; case RESOURCES -> 1.30; default -> 1.0; };
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }
}
