// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.ElementType;
import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModLanguageProvider;
import net.minecraftforge.forgespi.language.ModFileScanData;
import net.minecraftforge.forgespi.locating.IModFile;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** A mod jar. */
public class ModFile implements IModFile {
    private final Path file;
    private volatile IModFileInfo modFileInfo;
    private volatile ModFileScanData scanResult;

    public ModFile(Path file) { this.file = file; }

    @Override public Path getFilePath() { return file; }
    public IModFileInfo getModFileInfo() { return modFileInfo; }
    public void setModFileInfo(IModFileInfo info) { modFileInfo = info; }
    /**
     * Always empty in this stub, so no language provider ever sees the scan; Forge's gives the
     * providers chosen by the loader its mods.toml names.
     */
    public List<IModLanguageProvider> getLoaders() { return List.of(); }
    public ModFileScanData getScanResult() { return scanResult; }
    public void setScanResult(ModFileScanData result) { scanResult = result; }

    /** Reads every class in the jar into class and annotation data and shows the result to the loaders. */
    public ModFileScanData compileContent() {
        ModFileScanData result = new ModFileScanData();
        result.addModFileInfo(getModFileInfo());
        readClasses(result);
        for (IModLanguageProvider loader : getLoaders()) loader.getFileVisitor().accept(result);
        return result;
    }

    private void readClasses(ModFileScanData result) {
        try (JarFile jar = new JarFile(file.toFile())) {
            for (JarEntry e : Collections.list(jar.entries())) if (e.getName().endsWith(".class")) try (InputStream in = jar.getInputStream(e)) { new ClassReader(in).accept(new Scanner(result), ClassReader.SKIP_CODE); }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static final class Scanner extends ClassVisitor {
        private final ModFileScanData result;
        private Type clazz;

        Scanner(ModFileScanData result) { super(Opcodes.ASM9); this.result = result; }

        @Override public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            clazz = Type.getObjectType(name);
            Set<Type> types = new LinkedHashSet<>();
            if (interfaces != null) for (String i : interfaces) types.add(Type.getObjectType(i));
            result.getClasses().add(new ModFileScanData.ClassData(clazz, superName == null ? null : Type.getObjectType(superName), types));
        }

        @Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) { return annotation(desc, ElementType.TYPE, clazz.getClassName()); }

        @Override public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
            return new FieldVisitor(Opcodes.ASM9) { @Override public AnnotationVisitor visitAnnotation(String d, boolean visible) { return annotation(d, ElementType.FIELD, name); } };
        }

        @Override public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            return new MethodVisitor(Opcodes.ASM9) { @Override public AnnotationVisitor visitAnnotation(String d, boolean visible) { return annotation(d, ElementType.METHOD, name + desc); } };
        }

        /** The annotation is added once its values are complete, as records hash by value. */
        private AnnotationVisitor annotation(String desc, ElementType target, String member) {
            Map<String, Object> values = new LinkedHashMap<>();
            return new Values(values, null, () -> result.getAnnotations().add(new ModFileScanData.AnnotationData(Type.getType(desc), target, clazz, member, values)));
        }
    }

    /** Collects annotation values into a map, or into a list for an array. */
    private static final class Values extends AnnotationVisitor {
        private final Map<String, Object> map;
        private final List<Object> list;
        private final Runnable end;

        Values(Map<String, Object> map, List<Object> list, Runnable end) { super(Opcodes.ASM9); this.map = map; this.list = list; this.end = end; }

        private void put(String name, Object value) { if (list != null) list.add(value); else map.put(name, value); }

        @Override public void visit(String name, Object value) {
            if (value.getClass().isArray()) { List<Object> l = new ArrayList<>(); for (int i = 0; i < Array.getLength(value); i++) l.add(Array.get(value, i)); value = l; }
            put(name, value);
        }

        @Override public void visitEnum(String name, String desc, String value) { put(name, new ModFileScanData.EnumData(Type.getType(desc), value)); }
        @Override public AnnotationVisitor visitAnnotation(String name, String desc) { Map<String, Object> m = new LinkedHashMap<>(); put(name, m); return new Values(m, null, null); }
        @Override public AnnotationVisitor visitArray(String name) { List<Object> l = new ArrayList<>(); put(name, l); return new Values(null, l, null); }
        @Override public void visitEnd() { if (end != null) end.run(); }
    }
}
