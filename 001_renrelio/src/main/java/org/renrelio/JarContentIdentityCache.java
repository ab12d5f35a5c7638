package org.renrelio;

import java.io.EOFException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Gives the SHA-256 of a jar's bytes without rehashing it on every launch. Within a session a jar
 * is remembered by path, size and mtime. Across launches it is found by a structural key, the size
 * plus a digest of the zip's end record and central directory, stored with its full hash in
 * jar-content-identity-v1.tsv. State is static and guarded by the class monitor; file reads and
 * whole-file hashing run outside it, so scan workers hash in parallel.
 */
final class JarContentIdentityCache {
    private static final String SCHEMA = "renrelio-jar-content-identity-v1";
    private static final int MAX_RECORDS = 4096; private static final int EOCD_MIN = 22; private static final int EOCD_MAX_COMMENT = 0xffff;
    record Result(String sha256, long fullBytesRead) {}
    record Stats(long structuralHits, long sessionHits, long fullHashes, long fallbacks, long structuralBytesRead, long fullBytesRead, int records) {}
    private record Seen(long size, long mtime, String sha256) {}
    private record Stored(String sha256, long lastSeen) {}
    private static final Map<Path, Seen> SESSION = new HashMap<>();
    private static final Map<String, Stored> RECORDS = new HashMap<>();
    private static Path file;
    private static long structuralHits, sessionHits, fullHashes, fallbacks, structuralBytes, fullBytes;
    private JarContentIdentityCache() {}
    /**
     * Replaces the held records with those stored under dataDir; every record added was persisted
     * at once, so nothing is lost. Counters and the session cache are kept.
     */
    static synchronized void configure(Path dataDir) { if (dataDir == null) return; file = dataDir.resolve("jar-content-identity-v1.tsv"); RECORDS.clear(); read(); }
    static synchronized void configureIfNeeded(Path dataDir) { if (file == null) configure(dataDir); }
    /**
     * A session hit and a structural hit read no whole file, so fullBytesRead is 0. A jar whose
     * structure cannot be read (no end record, ZIP64) is counted as a fallback and hashed in full
     * each launch, since it has no key to be stored under. I/O errors propagate to the caller.
     */
    static Result identify(Path jar) throws Exception {
        Path key = jar.toAbsolutePath().normalize(); long size = Files.size(key), mtime = Files.getLastModifiedTime(key).toMillis();
        synchronized (JarContentIdentityCache.class) { Seen seen = SESSION.get(key); if (seen != null && seen.size() == size && seen.mtime() == mtime) { sessionHits++; return new Result(seen.sha256(), 0L); } }
        String structural = structuralKey(key, size);
        synchronized (JarContentIdentityCache.class) {
            Stored stored = structural == null ? null : RECORDS.get(structural);
            if (structural == null) fallbacks++;
            if (stored != null) { structuralHits++; RECORDS.put(structural, new Stored(stored.sha256(), System.currentTimeMillis())); SESSION.put(key, new Seen(size, mtime, stored.sha256())); return new Result(stored.sha256(), 0L); }
        }
        MessageDigest md = MessageDigest.getInstance("SHA-256"); long read; try (DigestInputStream in = new DigestInputStream(Files.newInputStream(key), md)) { read = in.transferTo(OutputStream.nullOutputStream()); } String sha = HexFormat.of().formatHex(md.digest());
        synchronized (JarContentIdentityCache.class) { fullHashes++; fullBytes += read; SESSION.put(key, new Seen(size, mtime, sha)); if (structural != null) { RECORDS.put(structural, new Stored(sha, System.currentTimeMillis())); persist(); } }
        return new Result(sha, read);
    }
    static synchronized Stats stats() { return new Stats(structuralHits, sessionHits, fullHashes, fallbacks, structuralBytes, fullBytes, RECORDS.size()); }
    /**
     * The end record is searched backwards from the file end, as PersistentJarIndex does; the
     * digest covers it (with its comment) and the whole central directory, which holds every
     * entry's name, CRC and sizes. Returns null when there is no usable end record.
     */
    private static String structuralKey(Path jar, long size) {
        if (size < EOCD_MIN) return null;
        try (FileChannel ch = FileChannel.open(jar, StandardOpenOption.READ)) {
            int tail = (int) Math.min(size, EOCD_MIN + EOCD_MAX_COMMENT); ByteBuffer end = readAt(ch, size - tail, tail);
            for (int i = tail - EOCD_MIN; i >= 0; i--) {
                if (end.getInt(i) != 0x06054b50) continue;
                long cdSize = end.getInt(i + 12) & 0xffffffffL, cdOffset = end.getInt(i + 16) & 0xffffffffL;
                if (cdSize == 0xffffffffL || cdOffset == 0xffffffffL || cdOffset + cdSize > size || cdSize > Integer.MAX_VALUE) return null;
                MessageDigest md = MessageDigest.getInstance("SHA-256"); md.update(end.array(), i, tail - i); md.update(readAt(ch, cdOffset, (int) cdSize).array());
                return size + ":" + HexFormat.of().formatHex(md.digest());
            }
        } catch (Throwable ignored) {}
        return null;
    }
    private static ByteBuffer readAt(FileChannel ch, long position, int n) throws Exception { ByteBuffer b = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); while (b.hasRemaining()) if (ch.read(b, position + b.position()) < 0) throw new EOFException(); synchronized (JarContentIdentityCache.class) { structuralBytes += n; } return b; }
    /**
     * Lines are structural key, SHA-256 and lastSeen. Only a 64-digit lowercase hex hash is
     * accepted, since callers use it as a file name.
     */
    private static void read() {
        try { List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8); if (lines.isEmpty() || !lines.get(0).equals("#" + SCHEMA)) return;
            for (String line : lines.subList(1, lines.size())) { if (RECORDS.size() >= MAX_RECORDS) break; String[] p = line.split("\t", -1); try { if (p.length >= 3 && p[1].matches("[0-9a-f]{64}")) RECORDS.put(p[0], new Stored(p[1], Long.parseLong(p[2]))); } catch (Throwable ignored) {} }
        } catch (Throwable ignored) {}
    }
    /**
     * Keeps the MAX_RECORDS most recently seen records, writes a ".tmp" sibling and moves it over
     * the file, atomically where supported. Failures are ignored; the next added record retries.
     */
    private static void persist() {
        if (file == null) return;
        try { if (RECORDS.size() > MAX_RECORDS) RECORDS.entrySet().stream().sorted(Comparator.comparingLong((Map.Entry<String, Stored> e) -> e.getValue().lastSeen())).limit(RECORDS.size() - MAX_RECORDS).map(Map.Entry::getKey).toList().forEach(RECORDS::remove);
            StringBuilder out = new StringBuilder("#").append(SCHEMA).append('\n'); for (Map.Entry<String, Stored> e : RECORDS.entrySet()) out.append(e.getKey()).append('\t').append(e.getValue().sha256()).append('\t').append(e.getValue().lastSeen()).append('\n');
            Files.createDirectories(file.getParent()); Path tmp = file.resolveSibling(file.getFileName() + ".tmp"); Files.writeString(tmp, out, StandardCharsets.UTF_8);
            try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (Throwable noAtomic) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); }
        } catch (Throwable ignored) {}
    }
}
