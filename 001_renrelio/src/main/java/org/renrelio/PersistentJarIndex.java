/*
 * Caches, per mod JAR, where its ZIP central directory lies and the compressed data ranges of
 * entries whose names match caller-given patterns, so later runs can skip the scan. `open` loads a
 * tab-separated file. `resolve` answers from memory when size and mtime still match, and otherwise
 * rebuilds the record by reading the JAR's tail, its central directory and the matching local
 * headers. `flush` prunes the records and writes them back through a temporary file. Every read is
 * bounded by a caller-supplied `System.nanoTime` deadline. Failures are swallowed and lead to a
 * null result or a skipped record.
 */
package org.renrelio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persistent index for mod JARs.
 *
 * <p>A JAR is identified by its locator plus size and mtime. This index stores two kinds of
 * acceleration facts: the central-directory span, and compressed data ranges for matching hot
 * entries.</p>
 */
final class PersistentJarIndex {
    private static final Logger LOGGER = LogManager.getLogger("RenreLio/JarIndex");
    private static final String SCHEMA = "renrelio-jar-index-v1";
    /**
     * Caps the records loaded by `read` and the records kept by `prune`.
     */
    private static final int MAX_RECORDS = 4096;
    /**
     * Each JAR keeps at most this many hot ranges, in central-directory order.
     */
    private static final int MAX_INDEXED_HOT_ENTRIES = 64;
    /**
     * These are the fixed sizes, from the ZIP format, of the end-of-central-directory record (22),
     * of a central header (46) and of a local header (30); the EOCD may be followed by a comment
     * of up to 0xffff bytes.
     */
    private static final int EOCD_MIN = 22;
    private static final int EOCD_MAX_COMMENT = 0xffff;
    private static final int CEN_FIXED = 46;
    private static final int LOC_FIXED = 30;

    record HotRange(String name, long dataOffset, long compressedSize) {}
    /**
     * `cacheHit` tells whether the view came from a stored record (true) or a fresh build (false).
     */
    record View(long centralDirectoryOffset, long centralDirectorySize, List<HotRange> hotRanges, boolean cacheHit) {}
    record Stats(int hits, int misses, int rebuilt, int records) {}

    private static final class Record {
        String locator;
        long size;
        long mtime;
        long centralDirectoryOffset;
        long centralDirectorySize;
        ArrayList<HotRange> hotRanges = new ArrayList<>();
        /**
         * Set on creation and on each hit; `prune` uses it to keep the most recently used records.
         */
        long lastSeenEpochMs;
    }

    private final Path indexFile;
    /**
     * Keyed by locator, the relative or bare JAR path built by `locator`.
     */
    private final Map<String, Record> records = new HashMap<>();
    /**
     * Holds the locators passed to `resolve` during this session; `prune` uses it to tell live
     * records from stale ones.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * Set only when a rebuild adds a record, so hits alone never cause a write.
     */
    private boolean dirty;
    private int hits;
    private int misses;
    private int rebuilt;

    private PersistentJarIndex(Path indexFile) {
        this.indexFile = indexFile;
    }

    static PersistentJarIndex open(Path dataDir) {
        PersistentJarIndex index = new PersistentJarIndex(dataDir.resolve("jar-index-v1.tsv"));
        index.read();
        return index;
    }

    View resolve(Path modsDir, Path jar, long size, long mtime, List<String> exact, List<String> contains,
                         int centralDirectoryParseMax, long deadlineNs) {
        // The locator is added to `seen` even when the build fails, so `prune` treats it as live.
        String locator = locator(modsDir, jar);
        seen.add(locator);
        Record existing = records.get(locator);
        // A hit needs an exact match on both size and mtime; any change to the file forces a
        // rebuild.
        if (existing != null && existing.size == size && existing.mtime == mtime) {
            hits++;
            existing.lastSeenEpochMs = System.currentTimeMillis();
            return view(existing, true);
        }
        misses++;
        Record built = build(locator, jar, size, mtime, exact, contains, centralDirectoryParseMax, deadlineNs);
        if (built != null) {
            rebuilt++;
            records.put(locator, built);
            dirty = true;
            return view(built, false);
        }
        // Null means the central directory could not be found, the deadline had passed, or I/O
        // failed; the miss is still counted.
        return null;
    }

    void flush() {
        if (!dirty) return;
        try {
            // Pruning runs first, so the file never holds more than MAX_RECORDS lines.
            prune();
            Files.createDirectories(indexFile.getParent());
            Path tmp = indexFile.resolveSibling(indexFile.getFileName().toString() + ".tmp");
            ArrayList<Record> ordered = new ArrayList<>(records.values());
            // Sorting by locator makes the output identical for identical contents.
            ordered.sort(Comparator.comparing(r -> r.locator));
            try (BufferedWriter w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                w.write("#" + SCHEMA);
                w.newLine();
                for (Record r : ordered) {
                    // Locators and entry names are written as URL-safe Base64, so any tab, comma
                    // or colon in them cannot break the column and range separators.
                    w.write(enc(r.locator));
                    w.write('	');
                    w.write(Long.toString(r.size));
                    w.write('	');
                    w.write(Long.toString(r.mtime));
                    w.write('	');
                    w.write(Long.toString(r.centralDirectoryOffset));
                    w.write('	');
                    w.write(Long.toString(r.centralDirectorySize));
                    w.write('	');
                    w.write(Long.toString(r.lastSeenEpochMs));
                    w.write('	');
                    w.write(encodeHotRanges(r.hotRanges));
                    w.newLine();
                }
            }
            // Readers see either the old file or the complete new one, never a partial write.
            atomicMove(tmp, indexFile);
            dirty = false;
        } catch (Throwable t) {
            // `dirty` stays true here, so a later `flush` tries again.
            LOGGER.debug("[RenreLio] Unable to persist JAR index", t);
        }
    }

    Stats stats() {
        return new Stats(hits, misses, rebuilt, records.size());
    }

    private Record build(String locator, Path jar, long size, long mtime, List<String> exact, List<String> contains,
                                 int centralDirectoryParseMax, long deadlineNs) {
        if (jar == null || size <= 0L || System.nanoTime() >= deadlineNs) return null;
        try (FileChannel ch = FileChannel.open(jar, StandardOpenOption.READ)) {
            DirectoryInfo directory = locateCentralDirectory(ch, size, deadlineNs);
            if (directory == null) return null;
            Record record = new Record();
            record.locator = locator;
            record.size = size;
            record.mtime = mtime;
            record.centralDirectoryOffset = directory.offset;
            record.centralDirectorySize = directory.size;
            record.lastSeenEpochMs = System.currentTimeMillis();
            // At least 16 KiB of the directory is scanned, whatever the caller asks. For example,
            // a 100000-byte directory with a max of 0 gives parseLen 16384, and entries beyond
            // that are not scanned.
            int parseCap = Math.max(16 * 1024, centralDirectoryParseMax);
            long parseLenLong = Math.min(directory.size, parseCap);
            // The record is still returned with empty hot ranges, so the directory span is cached
            // even when the scan is skipped.
            if (parseLenLong <= 0L || parseLenLong > Integer.MAX_VALUE || System.nanoTime() >= deadlineNs) return record;
            int parseLen = (int) parseLenLong;
            ByteBuffer central = ByteBuffer.allocate(parseLen).order(ByteOrder.LITTLE_ENDIAN);
            int got = readFullyAt(ch, central, directory.offset, deadlineNs);
            central.flip();
            // The buffer is flipped after the read, so its limit equals the bytes actually read,
            // and the parser never looks past them.
            if (got > 0) parseHotRanges(ch, central, exact, contains, record.hotRanges, size, deadlineNs);
            return record;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void parseHotRanges(FileChannel ch, ByteBuffer central, List<String> exact, List<String> contains,
                                       ArrayList<HotRange> out, long jarSize, long deadlineNs) {
        int pos = 0;
        int lim = central.limit();
        // The loop stops at the first bad signature, at 64 matches, at the deadline, or when too
        // few bytes remain for a fixed header.
        while (pos + CEN_FIXED <= lim && out.size() < MAX_INDEXED_HOT_ENTRIES && System.nanoTime() < deadlineNs) {
            // central directory file header signature
            if (u32(central, pos) != 0x02014b50L) break;
            int flags = u16(central, pos + 8);
            long compressedSize = u32(central, pos + 20);
            int nameLen = u16(central, pos + 28);
            int extraLen = u16(central, pos + 30);
            int commentLen = u16(central, pos + 32);
            long localHeaderOffset = u32(central, pos + 42);
            // This is computed in long so that large length fields cannot overflow int; the entry
            // must fit inside the parsed bytes, or the scan stops.
            long nextLong = (long) pos + CEN_FIXED + nameLen + extraLen + commentLen;
            if (nextLong > lim || nextLong <= pos) break;
            // Entries whose size or offset holds the 0xffffffff ZIP64 escape are skipped, because
            // their real values are kept in extra fields that are not parsed here.
            if (nameLen > 0 && pos + CEN_FIXED + nameLen <= lim && compressedSize != 0xffffffffL
                    && localHeaderOffset != 0xffffffffL) {
                byte[] nameBytes = new byte[nameLen];
                ByteBuffer dup = central.duplicate();
                dup.position(pos + CEN_FIXED);
                dup.get(nameBytes);
                String name = decodeName(nameBytes, flags);
                if (match(name, exact, contains)) {
                    // The local header is read because its name and extra lengths may differ from
                    // those in the central header.
                    long dataOffset = localDataOffset(ch, localHeaderOffset, jarSize, deadlineNs);
                    if (dataOffset >= 0L && compressedSize > 0L && dataOffset < jarSize) {
                        // The range is clamped to the bytes left in the file; for example, with
                        // jarSize 1000, dataOffset 900 and compressedSize 500, safeSize becomes
                        // 100.
                        long safeSize = Math.min(compressedSize, jarSize - dataOffset);
                        if (safeSize > 0L) out.add(new HotRange(name, dataOffset, safeSize));
                    }
                }
            }
            pos = (int) nextLong;
        }
    }

    /**
     * Returns the offset of the entry's data, or -1 when the header is out of bounds, short,
     * mis-signed or past the deadline.
     */
    private static long localDataOffset(FileChannel ch, long localHeaderOffset, long jarSize, long deadlineNs) {
        if (localHeaderOffset < 0L || localHeaderOffset + LOC_FIXED > jarSize || System.nanoTime() >= deadlineNs) return -1L;
        try {
            ByteBuffer h = ByteBuffer.allocate(LOC_FIXED).order(ByteOrder.LITTLE_ENDIAN);
            int got = readFullyAt(ch, h, localHeaderOffset, deadlineNs);
            if (got < LOC_FIXED) return -1L;
            h.flip();
            // local file header signature
            if (u32(h, 0) != 0x04034b50L) return -1L;
            int nameLen = u16(h, 26);
            int extraLen = u16(h, 28);
            // Worked example: a header at 0 with name length 10 and extra length 0 gives data at
            // 40.
            long offset = localHeaderOffset + LOC_FIXED + nameLen + extraLen;
            return offset >= 0L && offset <= jarSize ? offset : -1L;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    private record DirectoryInfo(long offset, long size) {}

    private static DirectoryInfo locateCentralDirectory(FileChannel ch, long fileSize, long deadlineNs) {
        if (fileSize < EOCD_MIN || System.nanoTime() >= deadlineNs) return null;
        // Reads the largest tail that could hold the EOCD: min(size, 22 + 65535 = 65557). A
        // 1000-byte file is read whole, starting at position 0.
        int tail = (int) Math.min(fileSize, EOCD_MIN + EOCD_MAX_COMMENT);
        ByteBuffer buf = ByteBuffer.allocate(tail).order(ByteOrder.LITTLE_ENDIAN);
        try {
            int got = readFullyAt(ch, buf, fileSize - tail, deadlineNs);
            if (got < EOCD_MIN) return null;
            buf.flip();
            // The scan runs backward from the last place an EOCD could start, so the candidate
            // nearest the end of the file wins.
            for (int i = got - EOCD_MIN; i >= 0; i--) {
                // end of central directory signature
                if (u32(buf, i) == 0x06054b50L) {
                    long cdSize = u32(buf, i + 12);
                    long cdOffset = u32(buf, i + 16);
                    // The span must fit inside the file; ZIP64 escape values are rejected, not
                    // followed.
                    if (cdSize == 0xffffffffL || cdOffset == 0xffffffffL) return null;
                    if (cdOffset < 0L || cdSize < 0L || cdOffset + cdSize > fileSize) return null;
                    return new DirectoryInfo(cdOffset, cdSize);
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    /**
     * Returns the bytes read, which may be fewer than requested if EOF or the deadline comes
     * first; callers check the count.
     */
    private static int readFullyAt(FileChannel ch, ByteBuffer dst, long position, long deadlineNs) throws Exception {
        int total = 0;
        while (dst.hasRemaining() && System.nanoTime() < deadlineNs) {
            int r = ch.read(dst, position + total);
            if (r <= 0) break;
            total += r;
        }
        return total;
    }

    private static View view(Record record, boolean hit) {
        return new View(record.centralDirectoryOffset, record.centralDirectorySize,
                List.copyOf(record.hotRanges), hit);
    }

    private void read() {
        if (!Files.isRegularFile(indexFile)) return;
        try (BufferedReader r = Files.newBufferedReader(indexFile, StandardCharsets.UTF_8)) {
            String first = r.readLine();
            // A missing or different schema header drops the whole file; the next `flush` writes a
            // fresh one.
            if (first == null || !first.equals("#" + SCHEMA)) return;
            String line;
            while ((line = r.readLine()) != null && records.size() < MAX_RECORDS) {
                if (line.isBlank()) continue;
                // The limit -1 keeps a trailing empty field, so a record with no hot ranges still
                // has 7 columns and is not skipped.
                String[] p = line.split("\t", -1);
                if (p.length < 7) continue;
                try {
                    Record rec = new Record();
                    rec.locator = dec(p[0]);
                    rec.size = Long.parseLong(p[1]);
                    rec.mtime = Long.parseLong(p[2]);
                    rec.centralDirectoryOffset = Long.parseLong(p[3]);
                    rec.centralDirectorySize = Long.parseLong(p[4]);
                    rec.lastSeenEpochMs = Long.parseLong(p[5]);
                    rec.hotRanges = decodeHotRanges(p[6]);
                    if (!rec.locator.isBlank()) records.put(rec.locator, rec);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void prune() {
        // Skips pruning only when the map is within the cap and its size equals the number of seen
        // locators.
        if (records.size() <= MAX_RECORDS && seen.size() == records.size()) return;
        // Records not seen this session are removed only while more than 2048 remain, because the
        // size is checked again for each entry.
        records.entrySet().removeIf(e -> !seen.contains(e.getKey()) && records.size() > 2048);
        if (records.size() > MAX_RECORDS) {
            ArrayList<Record> ordered = new ArrayList<>(records.values());
            // Past the cap, records are sorted newest first and only the 4096 most recently used
            // are kept.
            ordered.sort(Comparator.comparingLong((Record r) -> r.lastSeenEpochMs).reversed());
            Set<String> keep = new HashSet<>();
            for (int i = 0; i < Math.min(MAX_RECORDS, ordered.size()); i++) keep.add(ordered.get(i).locator);
            records.entrySet().removeIf(e -> !keep.contains(e.getKey()));
        }
    }

    private static String locator(Path modsDir, Path jar) {
        try {
            Path base = modsDir.toAbsolutePath().normalize();
            Path target = jar.toAbsolutePath().normalize();
            // Inside the mods dir, the key is the relative path with forward slashes, so it is the
            // same on any OS and after the folder moves. Outside it, the bare file name is used.
            if (target.startsWith(base)) return base.relativize(target).toString().replace('\\', '/');
        } catch (Throwable ignored) {
        }
        Path file = jar == null ? null : jar.getFileName();
        return file == null ? String.valueOf(jar) : file.toString();
    }

    private static boolean match(String name, List<String> exact, List<String> contains) {
        if (name == null) return false;
        for (String e : exact) if (name.equals(e)) return true;
        String low = name.toLowerCase(Locale.ROOT);
        // Exact names compare case-sensitively, while `contains` patterns are tested against the
        // lowercased name, so they only match if they are lowercase themselves.
        for (String c : contains) if (low.contains(c)) return true;
        return false;
    }

    private static String decodeName(byte[] bytes, int flags) {
        try {
            // general purpose bit 11: name is UTF-8
            if ((flags & 0x0800) != 0) return new String(bytes, StandardCharsets.UTF_8);
            // ISO-8859-1 maps each byte to one char, so non-UTF-8 names always decode.
            return new String(bytes, StandardCharsets.ISO_8859_1);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static int u16(ByteBuffer b, int off) {
        // A read out of range gives 0, so a truncated buffer fails the signature checks instead of
        // throwing.
        if (off < 0 || off + 2 > b.limit()) return 0;
        return (b.get(off) & 0xff) | ((b.get(off + 1) & 0xff) << 8);
    }

    private static long u32(ByteBuffer b, int off) {
        if (off < 0 || off + 4 > b.limit()) return 0L;
        return (b.get(off) & 0xffL) | ((b.get(off + 1) & 0xffL) << 8) | ((b.get(off + 2) & 0xffL) << 16)
                | ((b.get(off + 3) & 0xffL) << 24);
    }

    private static String encodeHotRanges(List<HotRange> ranges) {
        if (ranges == null || ranges.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (HotRange range : ranges) {
            if (sb.length() > 0) sb.append(',');
            // Each range is written as name:offset:size, with ranges separated by commas.
            sb.append(enc(range.name())).append(':').append(range.dataOffset()).append(':')
                    .append(range.compressedSize());
        }
        return sb.toString();
    }

    private static ArrayList<HotRange> decodeHotRanges(String text) {
        ArrayList<HotRange> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;
        for (String token : text.split(",")) {
            // The limit of 3 keeps the size intact; the Base64 name contains no colon.
            String[] p = token.split(":", 3);
            if (p.length != 3) continue;
            try {
                String name = dec(p[0]);
                long off = Long.parseLong(p[1]);
                long size = Long.parseLong(p[2]);
                if (!name.isBlank() && off >= 0L && size > 0L) out.add(new HotRange(name, off, size));
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    private static String enc(String text) {
        // The encoding is unpadded and has no tab, comma or colon, so it sits inside both
        // separators; `dec` throws on invalid input, and callers catch that.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String dec(String text) {
        return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
    }

    private static void atomicMove(Path from, Path to) throws Exception {
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            // Without atomic move support the replace still happens, but a reader may see it
            // happen in steps.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
