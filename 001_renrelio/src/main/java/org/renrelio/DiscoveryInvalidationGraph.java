/*
 * Tracks, per pack family, which mod ids were seen with which metadata hash and dependency set
 * during one discovery pass, and compares them with the snapshot saved by the previous pass.
 * configure picks the snapshot file and loads it into previous, observe adds nodes to CURRENT, and
 * complete runs once to count unchanged, changed, added and removed mods. complete also walks
 * reverse dependency edges from every changed id to count impacted mods, then writes CURRENT to
 * disk and makes it the new previous. All state is static and each non-private method is
 * synchronized on the class.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a bounded per-pack-family graph of mod metadata hashes and dependencies, and compares it
 * with the previous run to count changed mods and the reverse dependents they impact.
 */
final class DiscoveryInvalidationGraph {
    /**
     * Written as the first line with a leading '#'; a file whose first line differs is read as
     * empty.
     */
    private static final String SCHEMA = "renrelio-discovery-graph-v1";
    /**
     * Caps nodes kept from observe and from disk, and bounds the impacted walk.
     */
    private static final int MAX_NODES = 8_192;
    /**
     * Re-observing a mod id replaces its node but keeps its first insertion position.
     */
    private static final Map<String, Node> CURRENT = new LinkedHashMap<>();
    private static Path file;
    private static Map<String, Node> previous = Map.of();
    /**
     * Once true, observe ignores input and complete returns the cached stats until configure
     * resets it.
     */
    private static boolean completed;
    private static Stats last = new Stats(0, 0, 0, 0, 0, 0);

    private record Node(String modId, String metadataHash, Set<String> dependencies) {}
    record Stats(int nodes, int unchanged, int changed, int added, int removed, int impacted) {}

    private DiscoveryInvalidationGraph() {}

    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity identity) {
        // Nodes observed before any file was configured, and not yet completed, survive the first
        // configure instead of being cleared.
        boolean preserveBootstrapObservations = file == null && !CURRENT.isEmpty() && !completed;
        if (!preserveBootstrapObservations) CURRENT.clear();
        completed = false;
        last = new Stats(0, 0, 0, 0, 0, 0);
        // Without a data directory nothing is persisted: write skips a null path, and an empty
        // previous makes every observed mod count as added.
        if (dataDir == null || identity == null) {
            file = null;
            previous = Map.of();
            return;
        }
        String family = safe(identity.packFamilyId());
        if (family.isBlank()) family = "unknown";
        // For example family "pack:main" gives the file pack-main.tsv.
        String familyFileKey = fileSafeIdentity(family);
        file = dataDir.resolve("discovery-graph-v1").resolve(familyFileKey + ".tsv");
        previous = read(file);
    }

    /**
     * Every mod id in one values map gets the same metadataHash, with dependencies looked up by
     * that id.
     */
    static synchronized void observe(String metadataHash, Map<String, Object> values) {
        if (completed || metadataHash == null || metadataHash.isBlank() || values == null) return;
        List<String> modIds = extractModIds(values);
        if (modIds.isEmpty()) return;
        Map<String, Set<String>> dependenciesByOwner = extractDependencies(values);
        for (String id : modIds) {
            // Once full, even an id already present is not overwritten.
            if (CURRENT.size() >= MAX_NODES) break;
            Set<String> deps = new LinkedHashSet<>(dependenciesByOwner.getOrDefault(id, Set.of()));
            // A mod listing itself is dropped so it cannot become its own dependent.
            deps.remove(id);
            CURRENT.put(id, new Node(id, metadataHash, Collections.unmodifiableSet(deps)));
        }
    }

    static synchronized Stats complete() {
        if (completed) return last;
        completed = true;
        Set<String> changedRoots = new LinkedHashSet<>();
        int unchanged = 0;
        int changed = 0;
        int added = 0;
        int removed = 0;
        for (Node now : CURRENT.values()) {
            Node old = previous.get(now.modId());
            if (old == null) {
                added++;
                changedRoots.add(now.modId());
                continue;
            }
            // Set equality ignores order, so only a different hash or a different dependency set
            // counts as changed.
            if (old.metadataHash().equals(now.metadataHash()) && old.dependencies().equals(now.dependencies())) {
                unchanged++;
            } else {
                changed++;
                changedRoots.add(now.modId());
            }
        }
        // Removed ids become roots too, so mods that depended on them are still counted as
        // impacted.
        for (String old : previous.keySet()) {
            if (!CURRENT.containsKey(old)) {
                removed++;
                changedRoots.add(old);
            }
        }

        // Edges come from previous and CURRENT together, with CURRENT winning per id, so edges of
        // removed mods are still walked. If B depends on A and A changed, reverse holds A to [B]
        // and impacted becomes {A, B}, size 2.
        Map<String, Set<String>> reverse = new HashMap<>();
        Map<String, Node> union = new HashMap<>(previous);
        union.putAll(CURRENT);
        for (Node n : union.values()) {
            for (String dep : n.dependencies()) {
                reverse.computeIfAbsent(dep, k -> new LinkedHashSet<>()).add(n.modId());
            }
        }
        Set<String> impacted = new LinkedHashSet<>(changedRoots);
        ArrayDeque<String> q = new ArrayDeque<>(changedRoots);
        // The bound is checked before each dequeue, so impacted can pass MAX_NODES by the
        // dependents of the last processed node.
        while (!q.isEmpty() && impacted.size() <= MAX_NODES) {
            String root = q.removeFirst();
            for (String dependent : reverse.getOrDefault(root, Set.of())) {
                if (impacted.add(dependent)) q.addLast(dependent);
            }
        }
        last = new Stats(CURRENT.size(), unchanged, changed, added, removed, impacted.size());
        write(file, CURRENT);
        // An immutable copy, because configure later clears CURRENT in place.
        previous = Map.copyOf(CURRENT);
        return last;
    }

    static synchronized Stats stats() { return last; }

    /**
     * Expects "mods" to be a list of maps with a "modId" string; other shapes and blank ids are
     * skipped, ids are trimmed, and duplicates are kept.
     */
    private static List<String> extractModIds(Map<String, Object> values) {
        Object mods = values.get("mods");
        if (!(mods instanceof List<?> list)) return List.of();
        ArrayList<String> out = new ArrayList<>();
        for (Object v : list) {
            if (v instanceof Map<?,?> map) {
                Object id = map.get("modId");
                if (id instanceof String s && !s.isBlank()) out.add(s.trim());
            }
        }
        return out;
    }

    /**
     * Expects "dependencies" to map an owner id to a list of maps with a "modId" string; an owner
     * with no usable rows still maps to an empty set.
     */
    private static Map<String, Set<String>> extractDependencies(Map<String, Object> values) {
        Object deps = values.get("dependencies");
        if (!(deps instanceof Map<?,?> owners)) return Map.of();
        Map<String, Set<String>> out = new HashMap<>();
        for (var e : owners.entrySet()) {
            if (!(e.getKey() instanceof String owner)) continue;
            LinkedHashSet<String> targets = new LinkedHashSet<>();
            Object rows = e.getValue();
            if (rows instanceof List<?> list) {
                for (Object row : list) {
                    if (row instanceof Map<?,?> m) {
                        Object target = m.get("modId");
                        if (target instanceof String s && !s.isBlank()) targets.add(s.trim());
                    }
                }
            }
            out.put(owner, targets);
        }
        return out;
    }

    /**
     * Any read or parse error yields an empty map, which makes the next complete treat every mod
     * as added.
     */
    private static Map<String, Node> read(Path p) {
        if (p == null || !Files.isRegularFile(p)) return Map.of();
        try {
            List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).equals("#" + SCHEMA)) return Map.of();
            Map<String, Node> out = new LinkedHashMap<>();
            for (int i = 1; i < lines.size() && out.size() < MAX_NODES; i++) {
                // The -1 limit keeps trailing empty fields, so "QQ\th\t" splits into three parts
                // and a node without dependencies is not skipped.
                String[] a = lines.get(i).split("\\t", -1);
                if (a.length < 3) continue;
                String id = dec(a[0]); String hash = a[1];
                LinkedHashSet<String> deps = new LinkedHashSet<>();
                if (!a[2].isBlank()) for (String d : a[2].split(",")) if (!d.isBlank()) deps.add(dec(d));
                // dec returns "" for undecodable input, so such ids are dropped here.
                if (!id.isBlank()) out.put(id, new Node(id, hash, Collections.unmodifiableSet(deps)));
            }
            return out;
        } catch (Throwable ignored) {
            return Map.of();
        }
    }

    /**
     * Each line is the encoded id, a tab, the raw hash, a tab, then comma-joined encoded
     * dependencies; base64url output contains no tab or comma, so the separators stay unambiguous.
     */
    private static void write(Path p, Map<String, Node> nodes) {
        if (p == null) return;
        try {
            Files.createDirectories(p.getParent());
            StringBuilder b = new StringBuilder("#").append(SCHEMA).append('\n');
            for (Node n : nodes.values()) {
                b.append(enc(n.modId())).append('\t').append(n.metadataHash()).append('\t');
                boolean first=true;
                for (String d : n.dependencies()) { if (!first) b.append(','); first=false; b.append(enc(d)); }
                b.append('\n');
            }
            // The text goes to a sibling .tmp file first and is then moved over the target,
            // atomically where supported, so a reader sees the old or the new content; every
            // failure is silently ignored.
            Path tmp=p.resolveSibling(p.getFileName()+".tmp");
            Files.writeString(tmp,b.toString(),StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING);
            try { Files.move(tmp,p,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE); }
            catch (Throwable e){ Files.move(tmp,p,StandardCopyOption.REPLACE_EXISTING); }
        } catch (Throwable ignored) {
        }
    }

    private static String enc(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(safe(s).getBytes(StandardCharsets.UTF_8)); }
    private static String dec(String s) { try { return new String(Base64.getUrlDecoder().decode(s),StandardCharsets.UTF_8);} catch(Throwable e){return "";} }

    /**
     * "pack:main" becomes "pack-main"; a value with other characters, such as a space, becomes
     * "id-" plus base64url of the untrimmed-of-colons value, and "." or ".." are never returned as
     * names.
     */
    private static String fileSafeIdentity(String id) {
        String value = safe(id).trim();
        if (value.isBlank()) return "unknown";
        String candidate = value.replace(':', '-');
        if (candidate.matches("[A-Za-z0-9._-]+") && !candidate.equals(".") && !candidate.equals("..")) return candidate;
        String encoded = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(value.getBytes(StandardCharsets.UTF_8));
        return encoded.isBlank() ? "unknown" : "id-" + encoded;
    }
    private static String safe(String s) { return s == null ? "" : s; }
}
