/*
 * Keeps a table on disk that lasts across restarts. It maps each jar's normalized absolute path to
 * the jar's size, modification time, last-seen time and up to 24 scored entry names. Entries
 * arrive through observe, which is fed either by harvestFromForge (reflection over the Forge mod
 * list: scan-result annotations plus transformation metadata) or by harvestTransformationMetadata
 * for one jar; each observe trims, prunes and rewrites the whole file. warmJar later reads the
 * top-scored entries of a jar whose size and mtime still match, within entry, byte and deadline
 * limits, and returns the bytes read. configure should run first, since it sets the data file,
 * resets all shared static state and loads the file; every non-private method is static
 * synchronized because that state is shared.
 */
package org.renrelio;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Restart-safe class/jar hot-set.
 *
 * <p>This deliberately stores only counters and shallow jar-local class scores. It never parses class
 * bytes and never retains Class/ClassLoader objects. Harvest uses Forge mod scan results and writes go
 * through a temporary file. Warm-up opens a bounded, mtime/size-validated top-entry subset only when the
 * byte budget remains alive.
 */
final class ClassLoadingHotset {
    /**
     * Tag written in the header line and as the first column of every row; read also accepts
     * SCHEMA_V1 rows with the same seven-column layout.
     */
    private static final String SCHEMA = "renrelio-class-hotset-v2";
    private static final String SCHEMA_V1 = "renrelio-class-hotset-v1";
    /**
     * Limit on jar records; prune evicts those with the oldest lastSeen beyond this count.
     */
    private static final int MAX_RECORDS = 4096;
    /**
     * Limit on scored entries per jar; trimEntries keeps the highest scores.
     */
    private static final int MAX_ENTRIES_PER_JAR = 24;
    /**
     * Total text (2 MiB) one jar's metadata harvest may read across all matched files; each single
     * read is further capped at 256 or 512 KiB.
     */
    private static final int MAX_METADATA_TEXT_BYTES = 2 * 1024 * 1024;
    private static final Pattern JSON_PACKAGE = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Captures the body of a "mixins", "client" or "server" array; DOTALL lets it span lines, and
     * the body ends at the first ']'.
     */
    private static final Pattern JSON_ARRAY = Pattern.compile("\"(mixins|client|server)\"\\s*:\\s*\\[([^]]*)]", Pattern.DOTALL);
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");
    /**
     * Matches names of at least three segments joined by '.' or '/', e.g. "a.b.C" or "a/b/C";
     * "a.C" does not match.
     */
    private static final Pattern CLASS_TOKEN = Pattern.compile("(?:[A-Za-z_$][A-Za-z0-9_$]*[./]){2,}[A-Za-z_$][A-Za-z0-9_$]*");

    private ClassLoadingHotset() {}

    /**
     * locator is the RECORDS key; size and mtime are checked against the jar at warm time;
     * lastSeen drives eviction; score maps entry names such as "a/b/C.class" to summed weights.
     */
    private static final class Record {
        String locator;
        long size;
        long mtime;
        long lastSeen;
        final Map<String, Integer> score = new LinkedHashMap<>();
    }

    record Stats(long harvestedJars, long harvestedClasses, long warmHits, long warmMisses, long bytesWarmed, int records) {}

    /**
     * Insertion-ordered map keyed by locator, read and changed by every method and guarded by the
     * class lock of the synchronized entry points.
     */
    private static final Map<String, Record> RECORDS = new LinkedHashMap<>();
    /**
     * Null disables read and write, so the hot-set then lives in memory only.
     */
    private static Path file;
    private static SessionDiagnostics diagnostics;
    private static long harvestedJars;
    private static long harvestedClasses;
    private static long warmHits;
    private static long warmMisses;
    private static long bytesWarmed;

    /**
     * Calling again discards all records and counters and reloads from the new directory.
     */
    static synchronized void configure(Path dataDir, SessionDiagnostics diag) {
        diagnostics = diag;
        file = dataDir == null ? null : dataDir.resolve("classloading-hotset-v1.tsv");
        RECORDS.clear();
        harvestedJars = harvestedClasses = warmHits = warmMisses = bytesWarmed = 0L;
        read();
    }

    static synchronized void harvestFromForge() {
        try {
            // Looked up reflectively without initializing it, so the class also runs without
            // Forge; any failure in this block is swallowed.
            Class<?> modListClass = Class.forName("net.minecraftforge.fml.ModList", false, Thread.currentThread().getContextClassLoader());
            Object modList = modListClass.getMethod("get").invoke(null);
            if (modList == null) return;
            Object files = modListClass.getMethod("getModFiles").invoke(modList);
            if (!(files instanceof Iterable<?> iterable)) return;
            // harvestFileInfo calls observe per jar, which already prunes and writes; the calls
            // below repeat that once after the loop.
            for (Object info : iterable) harvestFileInfo(info);
            prune();
            write();
            if (diagnostics != null) diagnostics.event("CLASSLOAD_HOTSET_HARVEST", "jars=" + harvestedJars + " classes=" + harvestedClasses + " records=" + RECORDS.size());
        } catch (Throwable ignored) {
            // Optional production enhancement; never break modloading.
        }
    }

    static synchronized long warmJar(Path jar, int maxEntries, int maxBytesPerEntry, long deadlineNs, long remainCap) {
        // Returns 0 without touching any counter when no budget or time is left.
        if (jar == null || maxEntries <= 0 || maxBytesPerEntry <= 0 || remainCap <= 0 || System.nanoTime() >= deadlineNs) return 0L;
        try {
            String locator = locator(jar);
            Record r = RECORDS.get(locator);
            long size = Files.size(jar);
            long mtime = Files.getLastModifiedTime(jar).toMillis();
            // Miss when the jar is unknown, its size or mtime changed since it was recorded, or it
            // has no scores; stale records are only refreshed by observe.
            if (r == null || r.size != size || r.mtime != mtime || r.score.isEmpty()) {
                warmMisses++;
                return 0L;
            }
            ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<>(r.score.entrySet());
            // Highest score first, ties by entry name, so the order is deterministic; trimEntries
            // and write use the same order.
            entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
            long bytes = 0L;
            int used = 0;
            try (ZipFile zf = new ZipFile(jar.toFile())) {
                for (Map.Entry<String, Integer> e : entries) {
                    // remainCap is a local copy; the caller's budget changes only through the
                    // returned byte count.
                    if (used >= maxEntries || remainCap <= 0 || System.nanoTime() >= deadlineNs) break;
                    ZipEntry ze = zf.getEntry(e.getKey());
                    // Missing entries, directories and entries of unknown (-1) or zero size are
                    // skipped and do not count toward maxEntries.
                    if (ze == null || ze.isDirectory() || ze.getSize() <= 0) continue;
                    // Example: size 100000, maxBytesPerEntry 65536, remainCap 40000 gives toRead
                    // 40000; the cast cannot overflow because the result never exceeds the int
                    // maxBytesPerEntry.
                    int toRead = (int) Math.min(Math.min(ze.getSize(), maxBytesPerEntry), remainCap);
                    if (toRead <= 0) continue;
                    try (InputStream in = new BufferedInputStream(zf.getInputStream(ze), 16 * 1024)) {
                        // For toRead 40000 the buffer is 32768 bytes, so the loop reads at least
                        // two chunks (32768 then 7232 if read fills them); the data is discarded
                        // and only the count matters.
                        byte[] buffer = new byte[Math.min(32 * 1024, toRead)];
                        int read = 0;
                        while (read < toRead && remainCap > 0 && System.nanoTime() < deadlineNs) {
                            int rr = in.read(buffer, 0, Math.min(buffer.length, toRead - read));
                            if (rr <= 0) break;
                            read += rr;
                            bytes += rr;
                            remainCap -= rr;
                        }
                        // An entry counts toward maxEntries only when at least one byte was read.
                        if (read > 0) used++;
                    }
                }
            }
            // The refreshed lastSeen protects this record from eviction, but it reaches the file
            // only on the next write.
            if (bytes > 0) {
                warmHits++;
                bytesWarmed += bytes;
                r.lastSeen = System.currentTimeMillis();
                AdaptiveExecutionWitness.record(GeneratedLoadingArtifacts.Scope.DISCOVERY, LoadingSafetyFirewall.Capability.OWN_CLASSLOAD_PREFETCH, bytes, "classloading-hotset");
            } else {
                warmMisses++;
            }
            return bytes;
        } catch (Throwable ignored) {
            warmMisses++;
            return 0L;
        }
    }

    static synchronized void observe(Path path, Map<String, Integer> found) {
        // Null or empty input records and writes nothing.
        if (path == null || found == null || found.isEmpty()) return;
        try {
            // Normalized so the locator matches the one warmJar computes for the same jar.
            Path jar = path.toAbsolutePath().normalize();
            if (!Files.isRegularFile(jar)) return;
            String locator = locator(jar);
            // An existing record is updated in place: scores keep accumulating, while size and
            // mtime are overwritten, so old scores survive a changed jar.
            Record r = RECORDS.computeIfAbsent(locator, k -> new Record());
            r.locator = locator;
            r.size = Files.size(jar);
            r.mtime = Files.getLastModifiedTime(jar).toMillis();
            r.lastSeen = System.currentTimeMillis();
            for (Map.Entry<String, Integer> e : found.entrySet()) {
                if (e.getKey() == null || !e.getKey().endsWith(".class")) continue;
                // Only ".class" keys are kept, with weights raised to at least 1; e.g. an existing
                // 9 plus an incoming 12 gives 21.
                r.score.merge(e.getKey(), Math.max(1, e.getValue() == null ? 1 : e.getValue()), Integer::sum);
            }
            trimEntries(r);
            harvestedJars++;
            // Counts every key in found, including keys skipped above.
            harvestedClasses += found.size();
            prune();
            write();
        } catch (Throwable ignored) {
            // ignore; fail-open
        }
    }

    static synchronized Stats stats() {
        return new Stats(harvestedJars, harvestedClasses, warmHits, warmMisses, bytesWarmed, RECORDS.size());
    }

    /**
     * Harvests class names named by transformation metadata in a jar: Mixin configs, refmaps,
     * access transformers, coremod scripts and service files.
     * It never invokes a transformer and text reads are bounded.
     */
    static synchronized void harvestTransformationMetadata(Path jar) {
        Map<String, Integer> found = new HashMap<>();
        // found has already been filtered to names that are entries of the jar.
        harvestTransformationMetadata(jar, found);
        if (!found.isEmpty()) observe(jar, found);
    }

    private static void harvestFileInfo(Object info) {
        if (info == null) return;
        try {
            // Reflective chain getFile, getFilePath, getScanResult, getAnnotations; a null or
            // missing method at any step ends harvesting for this file.
            Object modFile = method(info.getClass(), "getFile").invoke(info);
            if (modFile == null) return;
            Path path = path(method(modFile.getClass(), "getFilePath").invoke(modFile));
            if (path == null || !Files.isRegularFile(path)) return;
            Object scan = method(modFile.getClass(), "getScanResult").invoke(modFile);
            if (scan == null) return;
            Object annotationsObj = method(scan.getClass(), "getAnnotations").invoke(scan);
            Map<String, Integer> found = new HashMap<>();
            if (annotationsObj instanceof Collection<?> annotations) {
                for (Object annotation : annotations) {
                    if (annotation == null) continue;
                    String annotationName = typeName(invoke(annotation, "annotationType"));
                    int weight = annotationWeight(annotationName);
                    if (weight <= 0) continue;
                    String className = typeName(invoke(annotation, "clazz"));
                    if (className.isBlank()) continue;
                    // "a.b.Main" becomes "a/b/Main.class"; weights add up when one class has
                    // several matching annotations.
                    found.merge(className.replace('.', '/') + ".class", weight, Integer::sum);
                }
            }
            // Runs even with no annotations, and it also drops annotation-derived names that are
            // not entries of the jar.
            harvestTransformationMetadata(path, found);
            if (found.isEmpty()) return;
            observe(path, found);
        } catch (Throwable ignored) {
            // metadata is optional; fail open.
        }
    }

    private static void harvestTransformationMetadata(Path jar, Map<String, Integer> found) {
        if (jar == null || found == null) return;
        // Shared budget; what is left is reduced by each text's UTF-8 re-encoded length, and each
        // read takes at most the smaller of what is left and its own cap.
        int textBudget = MAX_METADATA_TEXT_BYTES;
        try (ZipFile zf = new ZipFile(jar.toFile())) {
            List<? extends ZipEntry> entries = zf.stream().filter(e -> !e.isDirectory()).toList();
            for (ZipEntry ze : entries) {
                String name = ze.getName().replace('\\', '/');
                String low = name.toLowerCase(Locale.ROOT);
                // Each service-file line names an implementation class at weight 10; comment-only
                // lines become blank and addClass rejects them.
                if (low.startsWith("meta-inf/services/")) {
                    String text = readText(zf, ze, Math.min(textBudget, 256 * 1024));
                    textBudget -= text.getBytes(StandardCharsets.UTF_8).length;
                    for (String line : text.split("\\R")) {
                        String v = line.replaceAll("#.*$", "").trim();
                        addClass(found, v, 10);
                    }
                } else if (low.endsWith(".mixins.json") || (low.endsWith(".json") && low.contains("mixin"))) {
                    String text = readText(zf, ze, Math.min(textBudget, 512 * 1024));
                    textBudget -= text.getBytes(StandardCharsets.UTF_8).length;
                    harvestMixinJson(found, text);
                } else if (low.endsWith("accesstransformer.cfg") || (low.contains("accesstransformer") && low.endsWith(".cfg"))) {
                    String text = readText(zf, ze, Math.min(textBudget, 512 * 1024));
                    textBudget -= text.getBytes(StandardCharsets.UTF_8).length;
                    harvestAccessTransformer(found, text);
                } else if (low.endsWith(".refmap.json") || (low.endsWith(".json") && low.contains("refmap"))) {
                    String text = readText(zf, ze, Math.min(textBudget, 512 * 1024));
                    textBudget -= text.getBytes(StandardCharsets.UTF_8).length;
                    // Refmaps are scanned for class-like tokens at weight 3, coremod scripts at
                    // weight 2.
                    harvestClassTokens(found, text, 3);
                } else if (low.startsWith("coremods/") && low.endsWith(".js")) {
                    String text = readText(zf, ze, Math.min(textBudget, 256 * 1024));
                    textBudget -= text.getBytes(StandardCharsets.UTF_8).length;
                    harvestClassTokens(found, text, 2);
                }
                // Scanning stops once the budget is spent; names already found are still filtered
                // below.
                if (textBudget <= 0) break;
            }
            Set<String> existing = new HashSet<>();
            // Keeps only names that are real entries of this jar and discards every other
            // candidate.
            for (String candidate : new ArrayList<>(found.keySet())) {
                if (zf.getEntry(candidate) != null) existing.add(candidate);
            }
            found.keySet().retainAll(existing);
        } catch (Throwable ignored) {
            // Metadata harvesting is optional.
        }
    }

    private static String readText(ZipFile zf, ZipEntry ze, int maxBytes) {
        if (zf == null || ze == null || maxBytes <= 0) return "";
        try (InputStream in = new BufferedInputStream(zf.getInputStream(ze), 16 * 1024)) {
            // readNBytes stops at maxBytes, so a longer file is cut off there.
            byte[] buf = in.readNBytes(maxBytes);
            return new String(buf, StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void harvestMixinJson(Map<String, Integer> found, String text) {
        if (text == null || text.isBlank()) return;
        String pkg = "";
        Matcher pm = JSON_PACKAGE.matcher(text);
        // Only the first "package" value in the text is used.
        if (pm.find()) pkg = pm.group(1).trim();
        Matcher arrays = JSON_ARRAY.matcher(text);
        while (arrays.find()) {
            Matcher q = QUOTED.matcher(arrays.group(2));
            while (q.find()) {
                String cls = q.group(1).trim();
                // With package "a.mixin", "FooMixin" becomes "a.mixin.FooMixin", "client.Bar"
                // becomes "a.mixin.client.Bar", and "a.mixin.X" stays as is; names containing '/'
                // are never prefixed.
                if (!pkg.isBlank() && cls.indexOf('.') < 0 && cls.indexOf('/') < 0) cls = pkg + "." + cls;
                else if (!pkg.isBlank() && cls.indexOf('/') < 0 && !cls.startsWith(pkg + ".")) cls = pkg + "." + cls;
                addClass(found, cls, 9);
            }
        }
    }

    private static void harvestAccessTransformer(Map<String, Integer> found, String text) {
        if (text == null || text.isBlank()) return;
        for (String line : text.split("\\R")) {
            String v = line.replaceAll("#.*$", "").trim();
            if (v.isBlank()) continue;
            // The second whitespace field is the class, e.g. "public net.x.Foo field" yields
            // "net.x.Foo" at weight 7; single-field lines are ignored.
            String[] parts = v.split("\\s+");
            if (parts.length >= 2) addClass(found, parts[1], 7);
        }
    }

    private static void harvestClassTokens(Map<String, Integer> found, String text, int weight) {
        if (text == null || text.isBlank()) return;
        Matcher m = CLASS_TOKEN.matcher(text);
        int count = 0;
        while (m.find() && count++ < 256) addClass(found, m.group(), weight);
    }

    private static void addClass(Map<String, Integer> found, String value, int weight) {
        if (value == null) return;
        String v = value.trim();
        // Blank values and values over 512 characters are rejected.
        if (v.isBlank() || v.length() > 512) return;
        // AccessTransformer may use descriptors or suffixes; keep only conservative internal/source names.
        v = v.replace('.', '/');
        // A descriptor such as "Lnet/x/Foo;" becomes "net/x/Foo" before ".class" is appended.
        if (v.startsWith("L") && v.endsWith(";")) v = v.substring(1, v.length() - 1);
        if (!v.endsWith(".class")) v = v + ".class";
        // Values with spaces or colons, e.g. "a/b/C foo", are rejected after normalization.
        if (v.indexOf(' ') >= 0 || v.indexOf(':') >= 0) return;
        found.merge(v, Math.max(1, weight), Integer::sum);
    }

    private static int annotationWeight(String annotationName) {
        if (annotationName == null) return 0;
        // @Mod weighs 12, event bus subscribers 8 or 7; 0 tells harvestFileInfo to skip the
        // annotation.
        if (annotationName.equals("net.minecraftforge.fml.common.Mod")) return 12;
        if (annotationName.equals("net.minecraftforge.fml.common.Mod$EventBusSubscriber") || annotationName.endsWith(".EventBusSubscriber")) return 8;
        // Catches remaining names that contain the nested-class form but matched neither rule
        // above.
        if (annotationName.contains("Mod$EventBusSubscriber")) return 7;
        return 0;
    }

    private static Object invoke(Object target, String name) throws Exception {
        return method(target.getClass(), name).invoke(target);
    }

    /**
     * Public methods, inherited ones included, are tried first; the fallback finds only methods
     * declared on the type itself and makes them accessible.
     */
    private static Method method(Class<?> type, String name) throws NoSuchMethodException {
        try { return type.getMethod(name); }
        catch (NoSuchMethodException ignored) {
            Method m = type.getDeclaredMethod(name);
            m.setAccessible(true);
            return m;
        }
    }

    private static String typeName(Object asmType) {
        if (asmType == null) return "";
        // Works on any object with a no-argument getClassName; any failure gives "", which callers
        // treat as absent.
        try { return String.valueOf(method(asmType.getClass(), "getClassName").invoke(asmType)); }
        catch (Throwable ignored) { return ""; }
    }

    private static Path path(Object value) {
        // Other values go through their string form; a value that is not a valid path gives null.
        if (value instanceof Path p) return p.toAbsolutePath().normalize();
        try { return value == null ? null : Path.of(String.valueOf(value)).toAbsolutePath().normalize(); }
        catch (Throwable ignored) { return null; }
    }

    private static String locator(Path path) {
        // The key in RECORDS and the second data column; null gives "".
        return path == null ? "" : path.toAbsolutePath().normalize().toString();
    }

    private static void trimEntries(Record r) {
        // At 24 entries or fewer nothing changes; otherwise the map is rebuilt with the top 24 by
        // score then name, which also sets its iteration order.
        if (r.score.size() <= MAX_ENTRIES_PER_JAR) return;
        ArrayList<Map.Entry<String, Integer>> all = new ArrayList<>(r.score.entrySet());
        all.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        r.score.clear();
        for (int i = 0; i < Math.min(MAX_ENTRIES_PER_JAR, all.size()); i++) r.score.put(all.get(i).getKey(), all.get(i).getValue());
    }

    private static void prune() {
        if (RECORDS.size() <= MAX_RECORDS) return;
        ArrayList<Record> all = new ArrayList<>(RECORDS.values());
        // Oldest lastSeen goes first; e.g. 4100 records lose the 4 oldest.
        all.sort(Comparator.comparingLong(r -> r.lastSeen));
        int remove = RECORDS.size() - MAX_RECORDS;
        for (Record r : all) {
            if (remove-- <= 0) break;
            RECORDS.remove(r.locator);
        }
    }

    private static void read() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                // Limit -1 keeps trailing empty columns, so a row without scores still has seven
                // columns.
                String[] cols = line.split("\t", -1);
                // Rows with fewer columns or another tag are skipped; extra columns are ignored.
                if (cols.length < 7 || !(SCHEMA.equals(cols[0]) || SCHEMA_V1.equals(cols[0]))) continue;
                Record r = new Record();
                r.locator = dec(cols[1]);
                r.size = Long.parseLong(cols[2]);
                r.mtime = Long.parseLong(cols[3]);
                r.lastSeen = Long.parseLong(cols[4]);
                String[] names = cols[5].isBlank() ? new String[0] : cols[5].split(",");
                String[] scores = cols[6].isBlank() ? new String[0] : cols[6].split(",");
                for (int i = 0; i < Math.min(names.length, scores.length); i++) {
                    // A pair whose score fails to parse is skipped; names beyond the shorter list
                    // are dropped.
                    try { r.score.put(dec(names[i]), Integer.parseInt(scores[i])); } catch (Throwable ignored) {}
                }
                trimEntries(r);
                // A locator that fails to decode becomes "" and the row is dropped; a later row
                // with the same locator replaces an earlier one.
                if (!r.locator.isBlank()) RECORDS.put(r.locator, r);
            }
            prune();
        } catch (Throwable ignored) {
            // A malformed size, mtime or lastSeen escapes the loop, and every record loaded so far
            // is cleared.
            RECORDS.clear();
        }
    }

    private static void write() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            StringBuilder b = new StringBuilder();
            b.append('#').append(SCHEMA).append('\n');
            ArrayList<Record> all = new ArrayList<>(RECORDS.values());
            // Sorted by locator so the file content is stable between writes.
            all.sort(Comparator.comparing(r -> r.locator));
            for (Record r : all) {
                ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<>(r.score.entrySet());
                entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> scores = new ArrayList<>();
                for (Map.Entry<String, Integer> e : entries) {
                    names.add(enc(e.getKey()));
                    scores.add(Integer.toString(e.getValue()));
                }
                // Row layout: tag, encoded locator, size, mtime, lastSeen, comma-joined encoded
                // names, comma-joined scores in the same order; unpadded URL-safe Base64 never
                // contains tabs or commas, so read can split on them.
                b.append(String.join("\t", SCHEMA, enc(r.locator), Long.toString(r.size), Long.toString(r.mtime), Long.toString(r.lastSeen), String.join(",", names), String.join(",", scores))).append('\n');
            }
            // Written to a sibling temporary file and moved over the target, falling back to a
            // plain replace when an atomic move fails.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8);
            try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (Throwable ignored) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); }
        } catch (Throwable ignored) {
            // Hotset is never correctness-critical.
        }
    }

    private static String enc(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    private static String dec(String s) {
        // Input that is not valid Base64 decodes to "".
        try { return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8); }
        catch (Throwable ignored) { return ""; }
    }
}
