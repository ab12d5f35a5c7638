/*
 * Keeps Forge mod-file scan results on disk, keyed by the SHA-256 content hash that
 * JarContentIdentityCache reports for the mod jar. tryLoad rebuilds a ModFileScanData from a
 * cached binary file and applies each loader's file visitor to it, while record writes a cache
 * file for a freshly scanned result when none exists yet. Both lazily set up the shared static
 * root directory through ensureBootstrapConfigured and update the atomic counters that stats
 * reports. The binary format is a magic and version header, then class entries, then annotation
 * entries whose value maps use tagged values; any failure turns into a miss or a fallback rather
 * than an exception.
 */
package org.renrelio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.annotation.ElementType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.forgespi.language.IModLanguageProvider;
import net.minecraftforge.forgespi.language.ModFileScanData;

import org.objectweb.asm.Type;

public final class ForgeScanCache {
    /**
     * A file whose first two ints differ from MAGIC and VERSION is ignored. The MAX_ limits bound
     * counts, string lengths and nesting depth, so a damaged file fails fast instead of allocating
     * huge buffers or recursing without end.
     */
    private static final int MAGIC = 0x464C5339; private static final int VERSION = 1; private static final int MAX_CLASSES = 1_000_000; private static final int MAX_ANNOTATIONS = 1_000_000; private static final int MAX_COLLECTION = 1_000_000; private static final int MAX_DEPTH = 48; private static final int MAX_STRING_BYTES = 8 * 1024 * 1024;
    /**
     * root is volatile so the double-checked locking in ensureBootstrapConfigured sees a root
     * published by another thread; the counters may be bumped concurrently by any caller.
     */
    private static final AtomicLong HITS = new AtomicLong(), MISSES = new AtomicLong(), REBUILDS = new AtomicLong(), FALLBACKS = new AtomicLong(), BYTES_HASHED = new AtomicLong(), CLASSES_RESTORED = new AtomicLong(), ANNOTATIONS_RESTORED = new AtomicLong(); private static volatile Path root; public record Stats(long hits, long misses, long rebuilt, long fallbacks, long bytesHashed, long classesRestored, long annotationsRestored) {}
    private ForgeScanCache() {}
    /**
     * A null dataDir leaves root unchanged. A directory-creation failure is swallowed but root is
     * still set, and write calls createDirectories again before each file.
     */
    static void configure(Path dataDir) { if (dataDir == null) return; root = dataDir.resolve("scan-cache-v1"); try { Files.createDirectories(root); } catch (Throwable ignored) {} }
    public static ModFileScanData tryLoad(ModFile modFile) {
        // The flag is set on every call, including the calls that return null early.
        RenreLioMod.Controller.ASM_APPLIED_SCAN_CACHE = true;
        ensureBootstrapConfigured();
        if (modFile == null || root == null) return null;
        try { Path outer = modFile.getFilePath();
            if (outer == null || !Files.isRegularFile(outer)) { FALLBACKS.incrementAndGet(); return null; }
            // The hash names the cache file, so a jar whose hash is abc reads root/abc.bin. A
            // missing, foreign-version or unreadable file all count as a miss here.
            JarContentIdentityCache.Result identity = JarContentIdentityCache.identify(outer); String hash = identity.sha256(); BYTES_HASHED.addAndGet(identity.fullBytesRead()); Path cached = root.resolve(hash + ".bin"); CachedScan scan = read(cached); if (scan == null) { MISSES.incrementAndGet(); return null; }
            // Each non-null loader's file visitor is applied to the rebuilt result, after the mod
            // file info and the restored classes and annotations are added.
            ModFileScanData result = new ModFileScanData(); result.addModFileInfo(modFile.getModFileInfo()); result.getClasses().addAll(scan.classes()); result.getAnnotations().addAll(scan.annotations()); List<IModLanguageProvider> loaders = modFile.getLoaders(); if (loaders != null) for (IModLanguageProvider loader : loaders) if (loader != null) loader.getFileVisitor().accept(result);
            HITS.incrementAndGet(); CLASSES_RESTORED.addAndGet(scan.classes().size()); ANNOTATIONS_RESTORED.addAndGet(scan.annotations().size()); return result;
        } catch (Throwable ignored) { FALLBACKS.incrementAndGet(); return null; }
    }
    /**
     * Returns the given result unchanged on every path; the cache write is only a side effect, and
     * its failures are counted as fallbacks.
     */
    public static ModFileScanData record(ModFileScanData result, ModFile modFile) {
        RenreLioMod.Controller.ASM_APPLIED_SCAN_CACHE = true;
        ensureBootstrapConfigured();
        if (result == null || modFile == null || root == null) return result;
        try { Path outer = modFile.getFilePath();
            if (outer == null || !Files.isRegularFile(outer)) { FALLBACKS.incrementAndGet(); return result; }
            // An existing cache file is never rewritten, so the first recorded scan for a content
            // hash is kept. REBUILDS grows only after write returns, because a throwing write
            // skips the increment.
            JarContentIdentityCache.Result identity = JarContentIdentityCache.identify(outer); String hash = identity.sha256(); BYTES_HASHED.addAndGet(identity.fullBytesRead()); Path cached = root.resolve(hash + ".bin"); if (!Files.isRegularFile(cached)) { write(cached, result); REBUILDS.incrementAndGet(); }
        } catch (UnsupportedValue ignored) { FALLBACKS.incrementAndGet(); } catch (Throwable ignored) { FALLBACKS.incrementAndGet(); }
        return result;
    }
    private static void ensureBootstrapConfigured() {
        // A fast path without locking; the second check under the lock keeps two threads from
        // configuring twice.
        if (root != null) return;
        synchronized (ForgeScanCache.class) {
            if (root != null) return;
            Path dataDir = EarlyBootstrapSupport.dataDir();
            // If no data directory is available yet, root stays null and callers return early; the
            // lookup is retried on the next call.
            if (dataDir != null) { configure(dataDir); JarContentIdentityCache.configureIfNeeded(dataDir); }
        }
    }
    public static Stats stats() { return new Stats(HITS.get(), MISSES.get(), REBUILDS.get(), FALLBACKS.get(), BYTES_HASHED.get(), CLASSES_RESTORED.get(), ANNOTATIONS_RESTORED.get()); }
    /**
     * Holds the immutable copies that read builds; tryLoad copies them into a new ModFileScanData.
     */
    private record CachedScan(Set<ModFileScanData.ClassData> classes, Set<ModFileScanData.AnnotationData> annotations) {}
    /**
     * The data goes to a sibling temp file (abc.bin.tmp for abc.bin) that is then moved over the
     * target, atomically if the file system allows and otherwise with a plain replace. On any
     * error the temp file is deleted and the error rethrown. The size limits are checked after the
     * header is written, so an oversized scan leaves no file behind. A null memberName is stored
     * as an empty string, so it reads back as "" and not as null.
     */
    private static void write(Path target, ModFileScanData result) throws Exception { Files.createDirectories(target.getParent()); Path tmp = target.resolveSibling(target.getFileName() + ".tmp"); try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)))) { out.writeInt(MAGIC); out.writeInt(VERSION); Set<ModFileScanData.ClassData> classes = result.getClasses(); Set<ModFileScanData.AnnotationData> annotations = result.getAnnotations(); if (classes.size() > MAX_CLASSES || annotations.size() > MAX_ANNOTATIONS) throw new UnsupportedValue(); out.writeInt(classes.size()); for (ModFileScanData.ClassData c : classes) { writeType(out, c.clazz()); writeNullableType(out, c.parent()); Set<Type> interfaces = c.interfaces(); if (interfaces.size() > MAX_COLLECTION) throw new UnsupportedValue(); out.writeInt(interfaces.size()); for (Type t : interfaces) writeType(out, t); } out.writeInt(annotations.size()); for (ModFileScanData.AnnotationData annotation : annotations) { writeType(out, annotation.annotationType()); writeString(out, annotation.targetType().name()); writeType(out, annotation.clazz()); writeString(out, annotation.memberName() == null ? "" : annotation.memberName()); writeMap(out, annotation.annotationData(), 0); } } catch (Throwable t) { try { Files.deleteIfExists(tmp); } catch (Throwable ignored) {} throw t; } try { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (Throwable noAtomic) { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING); } }
    /**
     * A magic or version mismatch returns null and keeps the file. Any exception, such as end of
     * file, a bad ElementType name, a bad descriptor or an UnsupportedValue, deletes the file and
     * returns null. Initial set capacities are twice the count, capped: 300 classes give capacity
     * 600.
     */
    private static CachedScan read(Path source) { if (!Files.isRegularFile(source)) return null; try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(source)))) { if (in.readInt() != MAGIC || in.readInt() != VERSION) return null; int classCount = readCount(in, MAX_CLASSES); LinkedHashSet<ModFileScanData.ClassData> classes = new LinkedHashSet<>(Math.min(classCount * 2, 1_048_576)); for (int i = 0; i < classCount; i++) { Type clazz = readType(in); Type parent = readNullableType(in); int n = readCount(in, MAX_COLLECTION); LinkedHashSet<Type> interfaces = new LinkedHashSet<>(Math.min(n * 2, 4096)); for (int j = 0; j < n; j++) interfaces.add(readType(in)); classes.add(new ModFileScanData.ClassData(clazz, parent, Set.copyOf(interfaces))); } int annotationCount = readCount(in, MAX_ANNOTATIONS); LinkedHashSet<ModFileScanData.AnnotationData> annotations = new LinkedHashSet<>(Math.min(annotationCount * 2, 1_048_576)); for (int i = 0; i < annotationCount; i++) { Type annotationType = readType(in); ElementType target = ElementType.valueOf(readString(in)); Type clazz = readType(in); String member = readString(in); Map<String, Object> data = readMap(in, 0); annotations.add(new ModFileScanData.AnnotationData(annotationType, target, clazz, member, data)); } return new CachedScan(Set.copyOf(classes), Set.copyOf(annotations)); } catch (Throwable corrupt) { try { Files.deleteIfExists(source); } catch (Throwable ignored) {} return null; } }
    /**
     * A null map is rejected. Each value is written one level deeper than its map, and the depth
     * check stops nesting beyond MAX_DEPTH.
     */
    static void writeMap(DataOutputStream out, Map<String, ?> map, int depth) throws Exception { if (map == null || map.size() > MAX_COLLECTION || depth > MAX_DEPTH) throw new UnsupportedValue(); out.writeInt(map.size()); for (Map.Entry<String, ?> e : map.entrySet()) { writeString(out, e.getKey()); writeValue(out, e.getValue(), depth + 1); } }
    /**
     * Mirrors writeMap and returns a LinkedHashMap that keeps the written entry order.
     */
    static Map<String, Object> readMap(DataInputStream in, int depth) throws Exception { if (depth > MAX_DEPTH) throw new UnsupportedValue(); int size = readCount(in, MAX_COLLECTION); LinkedHashMap<String, Object> out = new LinkedHashMap<>(Math.min(size * 2, 4096)); for (int i = 0; i < size; i++) out.put(readString(in), readValue(in, depth + 1)); return out; }
    /**
     * Each value gets a one-byte tag, 0 to 14, followed by its payload. Boxed primitives and Type
     * are tested before the enum, map, collection and array cases. A nested Map needs String keys
     * and costs two depth steps, one here and one per entry in writeMap. An int[] {1, 2} becomes
     * tag 14, the string "int", the count 2, then tag 5 with 1 and tag 5 with 2. Any other type
     * throws UnsupportedValue, so record writes nothing for that jar.
     */
    private static void writeValue(DataOutputStream out, Object v, int depth) throws Exception { if (depth > MAX_DEPTH) throw new UnsupportedValue(); if (v == null) { out.writeByte(0); return; } if (v instanceof String s) { out.writeByte(1); writeString(out, s); return; } if (v instanceof Boolean b) { out.writeByte(2); out.writeBoolean(b); return; } if (v instanceof Byte b) { out.writeByte(3); out.writeByte(b); return; } if (v instanceof Short s) { out.writeByte(4); out.writeShort(s); return; } if (v instanceof Integer i) { out.writeByte(5); out.writeInt(i); return; } if (v instanceof Long l) { out.writeByte(6); out.writeLong(l); return; } if (v instanceof Float f) { out.writeByte(7); out.writeFloat(f); return; } if (v instanceof Double d) { out.writeByte(8); out.writeDouble(d); return; } if (v instanceof Character c) { out.writeByte(9); out.writeChar(c); return; } if (v instanceof Type t) { out.writeByte(10); writeType(out, t); return; } EnumShape enumShape = enumShape(v); if (enumShape != null) { out.writeByte(11); writeType(out, enumShape.clazz()); writeString(out, enumShape.value()); return; } if (v instanceof Map<?, ?> m) { out.writeByte(12); var copy = new LinkedHashMap<String, Object>(); for (var e : m.entrySet()) { if (!(e.getKey() instanceof String key)) throw new UnsupportedValue(); copy.put(key, e.getValue()); } writeMap(out, copy, depth + 1); return; } if (v instanceof Collection<?> c) { if (c.size() > MAX_COLLECTION) throw new UnsupportedValue(); out.writeByte(13); out.writeInt(c.size()); for (Object item : c) writeValue(out, item, depth + 1); return; } Class<?> type = v.getClass(); if (type.isArray()) { int n = Array.getLength(v); if (n > MAX_COLLECTION) throw new UnsupportedValue(); out.writeByte(14); writeString(out, type.getComponentType().getName()); out.writeInt(n); for (int i = 0; i < n; i++) writeValue(out, Array.get(v, i), depth + 1); return; } throw new UnsupportedValue(); }
    /**
     * Tags are read as unsigned bytes, and an unknown tag throws. Collections come back as
     * ArrayList and maps as LinkedHashMap, whatever their original classes were.
     */
    private static Object readValue(DataInputStream in, int depth) throws Exception { if (depth > MAX_DEPTH) throw new UnsupportedValue(); return switch (in.readUnsignedByte()) { case 0 -> null; case 1 -> readString(in); case 2 -> in.readBoolean(); case 3 -> in.readByte(); case 4 -> in.readShort(); case 5 -> in.readInt(); case 6 -> in.readLong(); case 7 -> in.readFloat(); case 8 -> in.readDouble(); case 9 -> in.readChar(); case 10 -> readType(in); case 11 -> newEnumData(readType(in), readString(in)); case 12 -> readMap(in, depth + 1); case 13 -> { int n = readCount(in, MAX_COLLECTION); var list = new ArrayList<Object>(n); for (int i = 0; i < n; i++) list.add(readValue(in, depth + 1)); yield list; } case 14 -> readArray(in, depth + 1); default -> throw new UnsupportedValue(); }; }
    /**
     * Matches the enum holder by exact class name and reads clazz() and value() reflectively. A
     * null clazz is accepted here, but writeType then throws UnsupportedValue, so that record
     * fails.
     */
    private static EnumShape enumShape(Object value) { if (value == null) return null; Class<?> type = value.getClass(); if (!"net.minecraftforge.forgespi.language.ModFileScanData$EnumData".equals(type.getName())) return null; try { Object clazz = type.getMethod("clazz").invoke(value), enumValue = type.getMethod("value").invoke(value); if ((clazz != null && !(clazz instanceof Type)) || !(enumValue instanceof String s)) return null; return new EnumShape((Type) clazz, s); } catch (Throwable ignored) { return null; } }
    /**
     * The class is loaded without running its initializer, and any reflection failure becomes
     * UnsupportedValue, which read treats as a corrupt file.
     */
    private static Object newEnumData(Type clazz, String value) throws Exception { try { Class<?> type = Class.forName("net.minecraftforge.forgespi.language.ModFileScanData$EnumData", false, ForgeScanCache.class.getClassLoader()); Constructor<?> constructor = type.getDeclaredConstructor(Type.class, String.class); if (!constructor.canAccess(null)) constructor.setAccessible(true); return constructor.newInstance(clazz, value); } catch (Throwable incompatible) { throw new UnsupportedValue(); } }
    private record EnumShape(Type clazz, String value) {}
    /**
     * The component name written by writeValue picks the array kind: primitive names rebuild
     * primitive arrays, and any other name yields an Object[]. Elements are tagged values cast to
     * the slot type, so a mismatched tag throws ClassCastException and read deletes the file.
     * Elements use the depth passed in, which already matches the writer's depth + 1.
     */
    private static Object readArray(DataInputStream in, int depth) throws Exception { String component = readString(in); int n = readCount(in, MAX_COLLECTION); return switch (component) { case "byte" -> { byte[] values = new byte[n]; for (int i = 0; i < n; i++) values[i] = ((Number) readValue(in, depth)).byteValue(); yield values; } case "short" -> { short[] values = new short[n]; for (int i = 0; i < n; i++) values[i] = ((Number) readValue(in, depth)).shortValue(); yield values; } case "int" -> { int[] values = new int[n]; for (int i = 0; i < n; i++) values[i] = ((Number) readValue(in, depth)).intValue(); yield values; } case "long" -> { long[] values = new long[n]; for (int i = 0; i < n; i++) values[i] = ((Number) readValue(in, depth)).longValue(); yield values; } case "float" -> { float[] values = new float[n]; for (int i = 0; i < n; i++) values[i] = ((Number) readValue(in, depth)).floatValue(); yield values; } case "double" -> { double[] values = new double[n]; for (int i = 0; i < n; i++) values[i] = ((Number) readValue(in, depth)).doubleValue(); yield values; } case "char" -> { char[] values = new char[n]; for (int i = 0; i < n; i++) values[i] = (Character) readValue(in, depth); yield values; } case "boolean" -> { boolean[] values = new boolean[n]; for (int i = 0; i < n; i++) values[i] = (Boolean) readValue(in, depth); yield values; } default -> { Object[] values = new Object[n]; for (int i = 0; i < n; i++) values[i] = readValue(in, depth); yield values; } }; }
    /**
     * Rejects negative and oversized counts before any allocation or loop uses them.
     */
    private static int readCount(DataInputStream in, int max) throws Exception { int n = in.readInt(); if (n < 0 || n > max) throw new UnsupportedValue(); return n; }
    /**
     * Types are stored as descriptors, for example Ljava/lang/String; for String, and a null type
     * is rejected.
     */
    private static void writeType(DataOutputStream out, Type type) throws Exception { if (type == null) throw new UnsupportedValue(); writeString(out, type.getDescriptor()); }
    private static Type readType(DataInputStream in) throws Exception { return Type.getType(readString(in)); }
    /**
     * A boolean presence flag comes before the optional descriptor.
     */
    private static void writeNullableType(DataOutputStream out, Type type) throws Exception { out.writeBoolean(type != null); if (type != null) writeType(out, type); }
    private static Type readNullableType(DataInputStream in) throws Exception { return in.readBoolean() ? readType(in) : null; }
    /**
     * Strings are an int byte length followed by UTF-8 bytes, so "abc" becomes 3 then three bytes.
     * A null value is written as an empty string.
     */
    private static void writeString(DataOutputStream out, String value) throws Exception { byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8); if (bytes.length > MAX_STRING_BYTES) throw new UnsupportedValue(); out.writeInt(bytes.length); out.write(bytes); }
    private static String readString(DataInputStream in) throws Exception { int n = readCount(in, MAX_STRING_BYTES); return new String(in.readNBytes(n), StandardCharsets.UTF_8); }
    /**
     * Thrown for any value the format cannot hold. It carries no message, and callers catch it
     * together with every other Throwable.
     */
    private static final class UnsupportedValue extends Exception {}
}
