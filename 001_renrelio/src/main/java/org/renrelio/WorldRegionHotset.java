package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class WorldRegionHotset {
    private static final String SCHEMA = "renrelio-region-hotset-v1";
    record Stats(long observations, long playerSamples, int entries, long flushes) {}
    record RegionHint(int regionX, int regionZ, long score, long lastSeen) {
        String fileName() { return "r." + regionX + "." + regionZ + ".mca"; }
    }
    private static final Map<String, Entry> ENTRIES = new HashMap<>();
    private static Path file;
    private static SessionDiagnostics diagnostics;
    private static boolean dirty;
    private static long observations, playerSamples, flushes;

    private record Entry(String saveHint, String dimension, int rx, int rz, long score, long lastSeen) {}
    private WorldRegionHotset() {}
    static synchronized void configure(Path dataDir, SessionDiagnostics diag) { file = dataDir == null ? null : dataDir.resolve("world-region-hotset-v1.tsv"); diagnostics = diag; ENTRIES.clear(); dirty = false; observations = playerSamples = flushes = 0L; if (file != null) ENTRIES.putAll(read(file)); }
    static synchronized void recordChunk(String saveHint, String dimension, int chunkX, int chunkZ, boolean playerSample) {
        String save = clean(saveHint), dim = clean(dimension); if (save.isBlank() || dim.isBlank() || "unknown".equals(dim)) return;
        int rx = Math.floorDiv(chunkX, 32), rz = Math.floorDiv(chunkZ, 32); String key = key(save, dim, rx, rz);
        Entry old = ENTRIES.get(key); long add = playerSample ? 12L : 1L;
        ENTRIES.put(key, new Entry(save, dim, rx, rz, old == null ? add : Math.min(1_000_000L, old.score() + add), System.currentTimeMillis()));
        observations++; if (playerSample) playerSamples++; dirty = true;
        int limit = AdaptiveWorkingSetBudget.retention().regionEntries(); if (ENTRIES.size() > limit + Math.max(64, limit / 6)) prune();
    }
    static synchronized List<RegionHint> preferred(String saveHint, String dimension, int limit) {
        if (limit <= 0) return List.of(); String save = clean(saveHint), dim = clean(dimension); ArrayList<RegionHint> out = new ArrayList<>();
        for (Entry e : ENTRIES.values()) if (save.equals(e.saveHint()) && dim.equals(e.dimension())) out.add(new RegionHint(e.rx(), e.rz(), e.score(), e.lastSeen()));
        // Highest score first, most recently seen first on ties.
        out.sort(Comparator.comparingLong(RegionHint::score).thenComparingLong(RegionHint::lastSeen).reversed());
        if (out.size() > limit) out.subList(limit, out.size()).clear(); return List.copyOf(out);
    }
    static synchronized Stats stats() { return new Stats(observations, playerSamples, ENTRIES.size(), flushes); }
    static synchronized void flush() {
        if (!dirty || file == null) return;
        try { prune(); Files.createDirectories(file.getParent()); StringBuilder b = new StringBuilder("#").append(SCHEMA).append('\n');
            ArrayList<Entry> rows = new ArrayList<>(ENTRIES.values()); rows.sort(Comparator.comparingLong(Entry::lastSeen).reversed());
            for (Entry e : rows) b.append(enc(e.saveHint())).append('\t').append(enc(e.dimension())).append('\t').append(e.rx()).append('\t').append(e.rz()).append('\t').append(e.score()).append('\t').append(e.lastSeen()).append('\n');
            Path tmp = file.resolveSibling(file.getFileName()+".tmp"); Files.writeString(tmp, b.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING); try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (Throwable noAtomic) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); }
            dirty = false; flushes++; SessionDiagnostics diag = diagnostics; if (diag != null) diag.event("REGION_HOTSET", "entries="+ENTRIES.size()+" observations="+observations+" playerSamples="+playerSamples);
        } catch (Throwable ignored) {}
    }
    private static void prune() {
        int limit = AdaptiveWorkingSetBudget.retention().regionEntries(); if (ENTRIES.size() <= limit) return;
        ArrayList<Entry> rows = new ArrayList<>(ENTRIES.values()); long now = System.currentTimeMillis();
        rows.sort(Comparator.comparingDouble((Entry row) -> -effectiveScore(row, now)).thenComparingLong(row -> -row.lastSeen()));
        ENTRIES.clear(); for (int i=0;i<Math.min(limit, rows.size());i++){ Entry e=rows.get(i); ENTRIES.put(key(e.saveHint(),e.dimension(),e.rx(),e.rz()), e); }
    }
    private static double effectiveScore(Entry e, long now) { double ageDays = Math.max(0, (now - e.lastSeen()) / 86_400_000.0); return e.score() / (1.0 + ageDays * 0.08); }
    private static Map<String, Entry> read(Path p) {
        HashMap<String, Entry> out = new HashMap<>(); if (p == null || !Files.isRegularFile(p)) return out;
        try { List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8); if (lines.isEmpty() || !("#"+SCHEMA).equals(lines.get(0))) return out; int limit = AdaptiveWorkingSetBudget.retention().regionEntries(); int to = (int) Math.min(lines.size(), 1L + limit); for (int i=1;i<to;i++){ String[] c=lines.get(i).split("\\t",-1); if (c.length>=6){ Entry e=new Entry(dec(c[0]),dec(c[1]),Integer.parseInt(c[2]),Integer.parseInt(c[3]),Long.parseLong(c[4]),Long.parseLong(c[5])); if(!e.saveHint().isBlank()&&!e.dimension().isBlank()) out.put(key(e.saveHint(),e.dimension(),e.rx(),e.rz()), e);} } }
        catch(Throwable ignored){ out.clear(); } return out;
    }
    private static String key(String save,String dim,int rx,int rz){ return save+"\u0000"+dim+"\u0000"+rx+"\u0000"+rz; }
    private static String clean(String s){ return s == null ? "" : s.replace('\t',' ').replace('\r',' ').replace('\n',' ').trim(); }
    private static String enc(String s){ return Base64.getUrlEncoder().withoutPadding().encodeToString(clean(s).getBytes(StandardCharsets.UTF_8)); }
    private static String dec(String s){ try { return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8); } catch (Throwable t){ return ""; } }
}
