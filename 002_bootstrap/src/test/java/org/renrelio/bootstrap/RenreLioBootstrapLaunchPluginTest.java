/*
 * Loads the launch plugin through ServiceLoader, as modlauncher does, and checks every host class
 * listed in PATCHES. Each class must be claimed for the BEFORE phase. Its classpath bytes are then
 * patched, written out with computed frames and defined in an isolated loader. Running the plugin
 * again on its own output must report no change, so repeated patching adds nothing. Each patched
 * method's call sequence is then matched against PATCHES, each patch kind must have set its system
 * property, and initializeLaunch must record the normalized game directory.
 */
package org.renrelio.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.api.NamedPath;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService.Phase;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

class RenreLioBootstrapLaunchPluginTest {
    /** Class, method, and the calls (simple owner.name) the patched method must hold in this order; "^" means at its start. */
    private static final String[][] PATCHES = {
        {"net.minecraft.client.main.Main", "main", "^RenreLioMod.renrelioEarlyWarmupClient "},
        {"net.minecraft.server.Main", "main", "^RenreLioMod.renrelioEarlyWarmupServer "},
        {"net.minecraftforge.fml.loading.moddiscovery.ModFileParser", "modsTomlParser", "^ForgeMetadataCache.modsTomlParser "},
        {"net.minecraftforge.fml.loading.moddiscovery.ModFile", "compileContent", "^ForgeScanCache.tryLoad ", "ForgeScanCache.record "},
        {"net.minecraftforge.fml.loading.moddiscovery.BackgroundScanHandler", "<init>", "AdaptiveScanExecutor.create "},
        {"net.minecraftforge.fml.ModWorkManager", "parallelExecutor", "FMLConfig.getIntConfigValue AdaptiveModLoadingParallelism.choose "},
        {"net.minecraftforge.fml.ModLoader", "gatherAndInitializeMods", "^ForgeLifecycleTelemetry.begin ", "ForgeLifecycleTelemetry.end "},
        {"net.minecraftforge.fml.ModLoader", "loadMods", "^ForgeLifecycleTelemetry.begin ", "ForgeLifecycleTelemetry.end "},
        {"net.minecraftforge.fml.ModLoader", "finishMods", "^ForgeLifecycleTelemetry.begin ", "ForgeLifecycleTelemetry.end ForgeLifecycleTelemetry.markModLoadingSuccessful "},
        {"net.minecraftforge.fml.ModLoader", "dispatchAndHandleError", "^ForgeLifecycleTelemetry.beginState ", "ForgeLifecycleTelemetry.endState "},
        {"net.minecraftforge.fml.ModLoader", "handleInlineTransition", "^ForgeLifecycleTelemetry.beginState ", "ForgeLifecycleTelemetry.endState "},
        {"net.minecraftforge.fml.ModLoader", "waitForTransition", "^ForgeLifecycleTelemetry.beginState ", "ForgeLifecycleTelemetry.endState "},
        {"net.minecraftforge.client.loading.ClientModLoader", "begin", "^ForgeLifecycleTelemetry.begin ", "AdaptiveModLoadingParallelism.parallelExecutor ForgeLifecycleTelemetry.begin ModLoader.gatherAndInitializeMods ForgeLifecycleTelemetry.end ForgeLifecycleTelemetry.end "},
        {"net.minecraftforge.client.loading.ClientModLoader", "startModLoading", "^ForgeLifecycleTelemetry.begin ", "AdaptiveModLoadingParallelism.parallelExecutor ForgeLifecycleTelemetry.begin ModLoader.loadMods ForgeLifecycleTelemetry.end "},
        {"net.minecraftforge.client.loading.ClientModLoader", "finishModLoading", "^ForgeLifecycleTelemetry.begin ", "ModLoader.finishMods ForgeLifecycleTelemetry.end ForgeLifecycleTelemetry.markModLoadingSuccessful "},
        {"net.minecraftforge.server.loading.ServerModLoader", "load", "^ForgeLifecycleTelemetry.begin ", "AdaptiveModLoadingParallelism.parallelExecutor ForgeLifecycleTelemetry.begin ModLoader.gatherAndInitializeMods ForgeLifecycleTelemetry.end ", "ModLoader.finishMods ForgeLifecycleTelemetry.end ForgeLifecycleTelemetry.markModLoadingSuccessful "},
    };

    @Test
    void patchesTheHostClassesOnceIntoVerifiableCodeAndRecordsTheGameDir(@TempDir Path gameDir) throws Exception {
        // Filtering for RenreLioBootstrapLaunchPlugin picks this plugin out of any other launch
        // plugin services on the test classpath.
        ILaunchPluginService plugin = ServiceLoader.load(ILaunchPluginService.class).stream().map(ServiceLoader.Provider::get)
                .filter(RenreLioBootstrapLaunchPlugin.class::isInstance).findFirst().orElseThrow();
        Map<String, ClassNode> patchedNodes = new HashMap<>();
        // ModLoader and ClientModLoader appear in several PATCHES rows, so distinct makes each
        // class patched once; all of its rows are checked afterwards on the stored node.
        for (String name : Arrays.stream(PATCHES).map(p -> p[0]).distinct().toList()) {
            Type type = Type.getObjectType(name.replace('.', '/'));
            assertEquals(EnumSet.of(Phase.BEFORE), plugin.handlesClass(type, false), name);
            // The unpatched host class comes from the test classpath as a resource, just as the
            // real class bytes would arrive at the plugin.
            ClassNode node = read(RenreLioBootstrapLaunchPluginTest.class.getResourceAsStream("/" + type.getInternalName() + ".class").readAllBytes());
            // processClass returns true when it changed the node, so the first pass must report a
            // change.
            assertTrue(plugin.processClass(Phase.BEFORE, node, type, "classloading"), name);
            byte[] patched = write(node);
            Class.forName(name, true, new Defining(name, patched)); // linking verifies the patched code
            // Re-reading the written bytes gives the second pass exactly what a class loader would
            // see, including the computed frames.
            ClassNode again = read(patched);
            assertFalse(plugin.processClass(Phase.BEFORE, again, type, "classloading"), name + " patched twice");
            patchedNodes.put(name, again);
        }
        for (String[] patch : PATCHES) {
            // Turns every call in the method, in bytecode order, into one space-separated string
            // of simple owner.name pairs.
            String calls = calls(patchedNodes.get(patch[0]), patch[1]);
            for (int i = 2; i < patch.length; i++) {
                String expected = patch[i];
                // A "^" entry must open the string, so its calls come first. Any other entry must
                // appear as one contiguous run, which fixes both order and adjacency. For example,
                // finishMods needs "ModLoader.finishMods" directly followed by the two telemetry
                // calls.
                assertTrue(expected.startsWith("^") ? calls.startsWith(expected.substring(1)) : calls.contains(expected), patch[0] + "." + patch[1] + ": " + calls);
            }
        }
        // Processing sets these markers as JVM-wide system properties, one for each patch kind;
        // the check needs every listed class to have been processed first.
        for (String kind : new String[] {"client", "server", "metadata", "scanCache", "backgroundScan", "forgeLifecycle", "modLoadingParallelism"})
            assertEquals("true", System.getProperty("renrelio.asm." + kind), kind + " patch not marked");
        // The environment argument is null, and only a "gamedir" named path is passed in.
        plugin.initializeLaunch(null, new NamedPath[] {new NamedPath("gamedir", gameDir)});
        assertEquals(gameDir.toAbsolutePath().normalize().toString(), System.getProperty("renrelio.bootstrap.gameDir"));
    }

    /**
     * Flags of 0 keep frames and debug information as they are in the class file.
     */
    private static ClassNode read(byte[] bytes) { ClassNode node = new ClassNode(); new ClassReader(bytes).accept(node, 0); return node; }

    private static byte[] write(ClassNode node) {
        // COMPUTE_FRAMES asks for the common superclass of two types, and the default lookup loads
        // them; a type missing from the test classpath falls back to Object instead of aborting
        // the write.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override protected String getCommonSuperClass(String a, String b) { try { return super.getCommonSuperClass(a, b); } catch (RuntimeException notOnClasspath) { return "java/lang/Object"; } }
        };
        node.accept(writer);
        return writer.toByteArray();
    }

    private static String calls(ClassNode node, String method) {
        StringBuilder out = new StringBuilder();
        // Every method with that name is scanned, so overloads share one string; only
        // MethodInsnNode calls count, so invokedynamic does not appear.
        for (MethodNode m : node.methods) if (m.name.equals(method)) for (AbstractInsnNode i : m.instructions)
            if (i instanceof MethodInsnNode call) out.append(call.owner.substring(call.owner.lastIndexOf('/') + 1)).append('.').append(call.name).append(' ');
        return out.toString();
    }

    /** Defines the patched class, and its host neighbours from the classpath, in a loader of their own. */
    private static final class Defining extends ClassLoader {
        /**
         * Binary name of the one class whose patched bytes replace the classpath copy.
         */
        private final String name;
        private final byte[] patched;

        /**
         * The parent is the loader of the test classes, so the plugin's own types and the JDK
         * resolve there.
         */
        Defining(String name, byte[] patched) { super(Defining.class.getClassLoader()); this.name = name; this.patched = patched; }

        @Override protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
            // Only net.minecraft classes are defined here; all others go to the parent as usual.
            if (!n.startsWith("net.minecraft")) return super.loadClass(n, resolve);
            // The per-name lock and the findLoadedClass check keep a class from being defined
            // twice in this loader.
            synchronized (getClassLoadingLock(n)) {
                Class<?> c = findLoadedClass(n);
                if (c != null) return c;
                // Host neighbours are also defined here rather than in the parent, so they link
                // against the patched class and not an unpatched copy. The resource is opened even
                // for the patched name, but its bytes are not used.
                try (InputStream in = getParent().getResourceAsStream(n.replace('.', '/') + ".class")) {
                    byte[] b = n.equals(name) ? patched : in.readAllBytes();
                    return defineClass(n, b, 0, b.length);
                } catch (IOException e) { throw new ClassNotFoundException(n, e); }
            }
        }
    }
}
