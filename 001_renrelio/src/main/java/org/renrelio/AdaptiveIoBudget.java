/*
 * Sizes I/O work chunks for each named scope by scaling a nominal byte count with factors from JVM
 * heap headroom, that scope's measured throughput average, safe mode and the selected profile,
 * then clamping the result. configure resets all state and loads saved averages from a
 * tab-separated file under the data directory. record feeds measured transfers into those averages
 * and marks them dirty, flush rewrites the file, and logSummary reports them to the diagnostics
 * sink. All state is static and guarded by the class lock, and persistence only happens once
 * configure has set a data directory.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Adapta quantidades de trabalho/materializacao por memoria disponivel, perfil e historico de vazao. */
final class AdaptiveIoBudget {
    private static final String SCHEMA = "renrelio-io-budget-v1";
    /**
     * Holds the moving average throughput in MiB/s, how many measurements fed it, and the
     * wall-clock millis of the last update.
     */
    private record Sample(double ewmaMiBps, long samples, long lastEpochMs) {}
    private static final Map<String, Sample> SAMPLES = new HashMap<>();
    private static Path file;
    private static SessionDiagnostics diagnostics;
    private static String profile = "BALANCED";
    private static boolean safeMode;
    private static boolean dirty;

    private AdaptiveIoBudget() {}

    static synchronized void configure(Path dataDir, SessionDiagnostics diag, String selectedProfile, boolean safe) {
        file = dataDir == null ? null : dataDir.resolve("io-budget-v1.tsv");
        diagnostics = diag;
        profile = selectedProfile == null ? "BALANCED" : selectedProfile;
        safeMode = safe;
        SAMPLES.clear(); dirty = false;
        if (file != null) read(file);
    }

    /**
     * Example: a 4 MiB nominal size with 500 MiB of 4 GiB free gives a ratio of about .12, which
     * selects .55. A scope average of 50 MiB/s multiplies that by .65, giving .3575. With BALANCED
     * and an ioScale of 1, the result is about 1.43 MiB, inside the 256 KiB to 8 MiB bounds.
     */
    static synchronized long budget(String scope, long nominalBytes) {
        long nominal = Math.max(256 * 1024L, nominalBytes);
        double factor = 1.0;
        Runtime rt = Runtime.getRuntime();
        long max = Math.max(1L, rt.maxMemory());
        long used = Math.max(0L, rt.totalMemory() - rt.freeMemory());
        long headroom = Math.max(0L, max - used);
        double headroomRatio = (double) headroom / max;
        if (headroom < 384L * 1024 * 1024 || headroomRatio < .08) factor *= .35;
        else if (headroom < 768L * 1024 * 1024 || headroomRatio < .14) factor *= .55;
        else if (headroom < 1536L * 1024 * 1024 || headroomRatio < .22) factor *= .75;
        Sample sample = SAMPLES.get(clean(scope));
        // Throughput only adjusts the factor after at least two measurements, so one outlier
        // cannot shift it.
        if (sample != null && sample.samples() >= 2) {
            double t = sample.ewmaMiBps();
            if (t < 20) factor *= .45;
            else if (t < 60) factor *= .65;
            else if (t < 140) factor *= .82;
            else if (t > 700) factor *= 1.15;
            else if (t > 350) factor *= 1.08;
        }
        if (safeMode) factor = Math.min(factor, .55);
        String p = profile.toUpperCase(Locale.ROOT);
        if ("CONSERVATIVE".equals(p)) factor = Math.min(factor, .75);
        else if ("AGGRESSIVE".equals(p)) factor = Math.min(1.25, factor * 1.08);
        factor *= AdaptiveLoadingIntelligence.ioScale(scope);
        // Keeps the combined factor between 0.25 and 1.40, whatever ioScale returned.
        factor = Math.max(0.25, Math.min(1.40, factor));
        long min = Math.min(nominal, 256 * 1024L);
        // Because nominal is at least 256 KiB, min is always 256 KiB. The upper bound is twice
        // nominal, capped at 96 MiB.
        long maxBudget = Math.max(min, Math.min(nominal * 2L, 96L * 1024 * 1024));
        return clamp(Math.round(nominal * factor), min, maxBudget);
    }

    /**
     * Drops empty or non-positive inputs and transfers under 0.5 ms, whose rates would be noise.
     * The new average weights the old value .72 and the new one .28, so 100 then 200 MiB/s gives
     * 128. The count saturates at one million.
     */
    static synchronized void record(String scope, long bytes, long elapsedNs) {
        if (bytes <= 0 || elapsedNs <= 0) return;
        double seconds = elapsedNs / 1_000_000_000.0;
        if (seconds < 0.0005) return;
        double mibps = (bytes / 1_048_576.0) / seconds;
        if (!Double.isFinite(mibps) || mibps <= 0) return;
        String key = clean(scope);
        Sample old = SAMPLES.get(key);
        double ewma = old == null ? mibps : old.ewmaMiBps() * .72 + mibps * .28;
        long count = old == null ? 1 : Math.min(1_000_000, old.samples() + 1);
        SAMPLES.put(key, new Sample(ewma, count, System.currentTimeMillis()));
        dirty = true;
    }

    static synchronized void flush() {
        // Any failure is swallowed and leaves dirty set, so a later flush writes again.
        if (!dirty || file == null) return;
        try {
            Files.createDirectories(file.getParent());
            StringBuilder b = new StringBuilder("#").append(SCHEMA).append('\n');
            for (Map.Entry<String, Sample> e : SAMPLES.entrySet()) {
                Sample s = e.getValue();
                b.append(clean(e.getKey())).append('\t').append(String.format(Locale.ROOT, "%.4f", s.ewmaMiBps())).append('\t').append(s.samples()).append('\t').append(s.lastEpochMs()).append('\n');
            }
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // Falls back to a plain replace where the filesystem rejects atomic moves.
            try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (Throwable noAtomic) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); }
            dirty = false;
        } catch (Throwable ignored) {}
    }

    static synchronized void logSummary() {
        if (diagnostics == null) return;
        StringBuilder b = new StringBuilder();
        int used = 0;
        for (Map.Entry<String, Sample> e : SAMPLES.entrySet()) {
            // Lists at most eight scopes in HashMap iteration order, while knownScopes still
            // counts all of them.
            if (used++ >= 8) break;
            if (!b.isEmpty()) b.append(',');
            b.append(clean(e.getKey())).append('=').append(String.format(Locale.ROOT, "%.1f", e.getValue().ewmaMiBps())).append("MiBps");
        }
        diagnostics.event("IO_BUDGET", "knownScopes=" + SAMPLES.size() + " samples=" + b);
    }

    /**
     * The first line must match the schema header exactly, or nothing loads. Lines with fewer than
     * four fields are skipped, and at most 128 scopes are read. A parse error clears everything so
     * no partial set survives.
     */
    private static void read(Path p) {
        if (!Files.isRegularFile(p)) return;
        try {
            List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).equals("#" + SCHEMA)) return;
            for (int i = 1; i < lines.size() && SAMPLES.size() < 128; i++) {
                String[] a = lines.get(i).split("\\t", -1);
                if (a.length >= 4) SAMPLES.put(clean(a[0]), new Sample(Double.parseDouble(a[1]), Long.parseLong(a[2]), Long.parseLong(a[3])));
            }
        } catch (Throwable ignored) { SAMPLES.clear(); }
    }
    private static long clamp(long v, long lo, long hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * Replacing tabs and line breaks keeps keys from splitting the file's fields or rows. Null
     * becomes the empty key.
     */
    private static String clean(String s) { return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim(); }
}
