// Stands in for the host (ModLauncher), which no registry serves.
package cpw.mods.modlauncher.serviceapi;

import java.util.EnumSet;

import cpw.mods.modlauncher.api.NamedPath;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/** A launch plugin, found through META-INF/services; it may rewrite the classes it claims before they are defined. */
public interface ILaunchPluginService {
    enum Phase { BEFORE, AFTER }

    interface ITransformerLoader {}

    String name();
    EnumSet<Phase> handlesClass(Type classType, boolean isEmpty);
    void initializeLaunch(ITransformerLoader transformerLoader, NamedPath[] specialPaths);
    /** Returns whether the class node was changed. */
    boolean processClass(Phase phase, ClassNode classNode, Type classType, String reason);
}
