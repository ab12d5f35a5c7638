// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.forgespi.language;

import java.lang.annotation.ElementType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;

/** The classes of a mod jar and the annotations on them, their fields and their methods. */
public class ModFileScanData {
    private final Set<ClassData> classes = new LinkedHashSet<>();
    private final Set<AnnotationData> annotations = new LinkedHashSet<>();
    private final List<IModFileInfo> modFileInfos = new ArrayList<>();

    public Set<ClassData> getClasses() { return classes; }
    public Set<AnnotationData> getAnnotations() { return annotations; }
    public void addModFileInfo(IModFileInfo info) { modFileInfos.add(info); }

    public record ClassData(Type clazz, Type parent, Set<Type> interfaces) {}

    /** memberName: the class name, the field name, or the method name and descriptor. Values are plain, arrays as lists, enums as EnumData. */
    public record AnnotationData(Type annotationType, ElementType targetType, Type clazz, String memberName, Map<String, Object> annotationData) {}

    public record EnumData(Type clazz, String value) {}
}
