/*
 * Acts as a ModLauncher launch plugin that rewrites the bytecode of chosen Minecraft and Forge
 * classes with ASM before they load. handlesClass claims nine class names for the BEFORE phase,
 * and processClass sends each one to a patcher. The patchers add early warmup calls to the static
 * main methods, route mod metadata parsing and scan results through cache classes, and swap
 * executors and parallelism choices for adaptive ones. They also wrap lifecycle methods and call
 * sites with ForgeLifecycleTelemetry calls. Patchers look for calls they would inject and skip a
 * method that already has them, and each success is recorded as a system property by markAsm.
 * initializeLaunch stores the resolved game directory as a property once per JVM.
 */
package org.renrelio.bootstrap;

import cpw.mods.modlauncher.api.NamedPath;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class RenreLioBootstrapLaunchPlugin implements ILaunchPluginService {
    /**
     * Static, so the guard in initializeLaunch holds for the whole JVM: only the first caller to
     * win compareAndSet(false, true) sets the properties.
     */
    private static final AtomicBoolean ONCE = new AtomicBoolean(false);

    @Override
    public String name() {
        // Fixed identifier that ModLauncher reports for this plugin service.
        return "renrelio";
    }

    @Override
    public EnumSet<Phase> handlesClass(Type classType, boolean isEmpty) {
        // A null type claims no phases; otherwise the full class name is matched exactly, so
        // nested or similarly named classes are not claimed.
        if (classType == null) return EnumSet.noneOf(Phase.class);
        String n = classType.getClassName();
        // Each listed class gets only the BEFORE phase, and processClass ignores every other
        // phase, so the names here must stay in step with the checks there.
        if ("net.minecraft.client.main.Main".equals(n)) return EnumSet.of(Phase.BEFORE);
        if ("net.minecraft.server.Main".equals(n)) return EnumSet.of(Phase.BEFORE);
        if ("net.minecraftforge.fml.loading.moddiscovery.ModFileParser".equals(n)) return EnumSet.of(Phase.BEFORE);
        if ("net.minecraftforge.fml.loading.moddiscovery.ModFile".equals(n)) return EnumSet.of(Phase.BEFORE);
        if ("net.minecraftforge.fml.loading.moddiscovery.BackgroundScanHandler".equals(n)) return EnumSet.of(Phase.BEFORE);
        if ("net.minecraftforge.fml.ModLoader".equals(n)) return EnumSet.of(Phase.BEFORE);
        if ("net.minecraftforge.fml.ModWorkManager".equals(n)) return EnumSet.of(Phase.BEFORE);
        if ("net.minecraftforge.client.loading.ClientModLoader".equals(n)) return EnumSet.of(Phase.BEFORE);
        if ("net.minecraftforge.server.loading.ServerModLoader".equals(n)) return EnumSet.of(Phase.BEFORE);
        return EnumSet.noneOf(Phase.class);
    }

    @Override
    public void initializeLaunch(ITransformerLoader transformerLoader, NamedPath[] specialPaths) {
        // Later calls return at once, leaving the properties from the first launch in place.
        if (!ONCE.compareAndSet(false, true)) return;
        // A directory found among the launch's named paths wins, and the working directory is the
        // fallback, so gd is never null below.
        Path gd = resolveGameDirFromLaunch(specialPaths);
        if (gd == null) gd = safeGameDir();
        try {
            // Failures while setting properties, such as a SecurityException, are swallowed so the
            // launch goes on without them.
            System.setProperty("renrelio.launchplugin.init", "1");
            System.setProperty("renrelio.bootstrap.gameDir", gd.toAbsolutePath().normalize().toString());
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean processClass(Phase phase, ClassNode classNode, Type classType, String reason) {
        // Only BEFORE is claimed in handlesClass, so any other phase is reported as unchanged.
        if (phase != Phase.BEFORE) return false;
        if (classNode == null || classType == null) return false;
        String n = classType.getClassName();
        boolean isClientMain = "net.minecraft.client.main.Main".equals(n);
        boolean isServerMain = "net.minecraft.server.Main".equals(n);
        boolean isModFileParser = "net.minecraftforge.fml.loading.moddiscovery.ModFileParser".equals(n);
        boolean isModFile = "net.minecraftforge.fml.loading.moddiscovery.ModFile".equals(n);
        boolean isBackgroundScanHandler = "net.minecraftforge.fml.loading.moddiscovery.BackgroundScanHandler".equals(n);
        boolean isModLoader = "net.minecraftforge.fml.ModLoader".equals(n);
        boolean isModWorkManager = "net.minecraftforge.fml.ModWorkManager".equals(n);
        boolean isClientModLoader = "net.minecraftforge.client.loading.ClientModLoader".equals(n);
        boolean isServerModLoader = "net.minecraftforge.server.loading.ServerModLoader".equals(n);
        // Each Forge class goes to its own patcher and returns that patcher's result; only the two
        // Main classes fall through to the warmup injection below.
        if (isModFileParser) {
            return patchForgeMetadataParser(classNode);
        }
        if (isModFile) {
            return patchForgeCompileContent(classNode);
        }
        if (isBackgroundScanHandler) {
            return patchForgeBackgroundScanHandler(classNode);
        }
        if (isModLoader) {
            return patchForgeModLoader(classNode);
        }
        if (isModWorkManager) {
            return patchForgeModWorkManager(classNode);
        }
        if (isClientModLoader) {
            return patchForgeClientModLoader(classNode);
        }
        if (isServerModLoader) {
            return patchForgeServerModLoader(classNode);
        }
        if (!isClientMain && !isServerMain) return false;
        // Only the first static main(String[]) is considered, because the loop returns as soon as
        // it reaches one.
        for (MethodNode mn : classNode.methods) {
            if (mn == null) continue;
            if (!"main".equals(mn.name)) continue;
            if (!"([Ljava/lang/String;)V".equals(mn.desc)) continue;
            if ((mn.access & Opcodes.ACC_STATIC) == 0) continue;
            // Either the RenreLioMod warmup calls or the RenreLioMod$Controller ones count as
            // injected, and then the class is reported unchanged.
            if (alreadyInjected(mn)) return false;
            InsnList ins = new InsnList();
            // Client main gets renrelioEarlyWarmupClient and server main gets
            // renrelioEarlyWarmupServer; a no-argument void call leaves the operand stack as it
            // found it, so maxStack is not touched.
            ins.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/renrelio/RenreLioMod", isClientMain ? "renrelioEarlyWarmupClient" : "renrelioEarlyWarmupServer", "()V", false));
            AbstractInsnNode first = mn.instructions.getFirst();
            // Inserting before the first node makes the warmup run before any of main's own code.
            if (first != null) mn.instructions.insertBefore(first, ins); else mn.instructions.add(ins);
            if (isClientMain) markAsm("client"); else markAsm("server");
            return true;
        }
        return false;
    }

    /**
     * Puts a cache in front of ModFile.compileContent(): a prefix returns
     * ForgeScanCache.tryLoad(this) when that is non-null, and every original ARETURN first passes
     * its value through ForgeScanCache.record(value, this).
     */
    private static boolean patchForgeCompileContent(ClassNode classNode) {
        for (MethodNode mn : classNode.methods) {
            if (mn == null) continue;
            if (!"compileContent".equals(mn.name)) continue;
            if (!"()Lnet/minecraftforge/forgespi/language/ModFileScanData;".equals(mn.desc)) continue;
            for (AbstractInsnNode a = mn.instructions.getFirst(); a != null; a = a.getNext()) {
                if (a instanceof MethodInsnNode m) {
                    // Any call owned by ForgeScanCache means the method was patched already.
                    if ("org/renrelio/ForgeScanCache".equals(m.owner)) return false;
                }
            }
            // Returns are collected before the prefix is added, so the prefix's own ARETURN, the
            // cache-hit path, is not wrapped with record.
            List<AbstractInsnNode> originalReturns = new ArrayList<>();
            for (AbstractInsnNode a = mn.instructions.getFirst(); a != null; a = a.getNext()) {
                if (a.getOpcode() == Opcodes.ARETURN) originalReturns.add(a);
            }
            LabelNode miss = new LabelNode();
            InsnList prefix = new InsnList();
            prefix.add(new VarInsnNode(Opcodes.ALOAD, 0));
            prefix.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/renrelio/ForgeScanCache", "tryLoad", "(Lnet/minecraftforge/fml/loading/moddiscovery/ModFile;)Lnet/minecraftforge/forgespi/language/ModFileScanData;", false));
            // Stack trace of the prefix: tryLoad leaves [r]; DUP gives [r, r]; IFNULL pops one; a
            // non-null r is then returned, while a null reaches miss as [null], which POP clears
            // so the original body starts with an empty stack.
            prefix.add(new InsnNode(Opcodes.DUP));
            prefix.add(new JumpInsnNode(Opcodes.IFNULL, miss));
            prefix.add(new InsnNode(Opcodes.ARETURN));
            prefix.add(miss);
            prefix.add(new InsnNode(Opcodes.POP));
            AbstractInsnNode first = mn.instructions.getFirst();
            if (first != null) mn.instructions.insertBefore(first, prefix); else mn.instructions.add(prefix);
            for (AbstractInsnNode ret : originalReturns) {
                InsnList wrap = new InsnList();
                wrap.add(new VarInsnNode(Opcodes.ALOAD, 0));
                // At each return the stack holds the scan data; pushing this and calling
                // record(data, file) consumes both and leaves record's result for the ARETURN.
                wrap.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/renrelio/ForgeScanCache", "record", "(Lnet/minecraftforge/forgespi/language/ModFileScanData;Lnet/minecraftforge/fml/loading/moddiscovery/ModFile;)Lnet/minecraftforge/forgespi/language/ModFileScanData;", false));
                mn.instructions.insertBefore(ret, wrap);
            }
            // The DUP in the prefix needs two stack slots.
            mn.maxStack = Math.max(mn.maxStack, 2);
            markAsm("scanCache");
            return true;
        }
        return false;
    }

    /**
     * Rewrites the first static Executors.newSingleThreadExecutor(ThreadFactory) call found in any
     * method into AdaptiveScanExecutor.create with the same descriptor, so the pushed
     * ThreadFactory and the ExecutorService result stay valid on the stack.
     */
    private static boolean patchForgeBackgroundScanHandler(ClassNode classNode) {
        for (MethodNode mn : classNode.methods) {
            if (mn == null) continue;
            for (AbstractInsnNode a = mn.instructions.getFirst(); a != null; a = a.getNext()) {
                if (a instanceof MethodInsnNode m) {
                    // An existing create call is taken as a sign of an earlier patch, and the
                    // class is reported unchanged.
                    if ("org/renrelio/AdaptiveScanExecutor".equals(m.owner) && "create".equals(m.name)) return false;
                    if (m.getOpcode() == Opcodes.INVOKESTATIC
                            && "java/util/concurrent/Executors".equals(m.owner)
                            && "newSingleThreadExecutor".equals(m.name)
                            && "(Ljava/util/concurrent/ThreadFactory;)Ljava/util/concurrent/ExecutorService;".equals(m.desc)) {
                        m.owner = "org/renrelio/AdaptiveScanExecutor";
                        m.name = "create";
                        m.itf = false;
                        markAsm("backgroundScan");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Wraps three static void lifecycle methods by name and three static state-transition methods;
     * |= on booleans evaluates its right side even when changed is already true, so every wrap is
     * attempted.
     */
    private static boolean patchForgeModLoader(ClassNode classNode) {
        boolean changed = false;
        changed |= wrapStaticVoidMethod(classNode, "gatherAndInitializeMods", "FORGE_GATHER");
        changed |= wrapStaticVoidMethod(classNode, "loadMods", "FORGE_LOAD");
        changed |= wrapStaticVoidMethod(classNode, "finishMods", "FORGE_COMPLETE");
        // dispatchAndHandleError and waitForTransition read their state from slot 0 and
        // handleInlineTransition from slot 1; in a static method slot 0 is the first parameter.
        changed |= wrapStateMethod(classNode, "dispatchAndHandleError", "STATE", 0);
        changed |= wrapStateMethod(classNode, "handleInlineTransition", "INLINE", 1);
        changed |= wrapStateMethod(classNode, "waitForTransition", "WAIT", 0);
        if (changed) markAsm("forgeLifecycle");
        return changed;
    }

    /**
     * Redirects ModWorkManager.parallelExecutor() calls to AdaptiveModLoadingParallelism
     * and times ModLoader gather/load/finish call sites found in this class.
     */
    private static boolean patchReachableForgeCallsites(ClassNode classNode) {
        boolean changed = false;
        for (MethodNode mn : classNode.methods) {
            if (mn == null || mn.instructions == null) continue;
            for (AbstractInsnNode a = mn.instructions.getFirst(); a != null; a = a.getNext()) {
                if (!(a instanceof MethodInsnNode m)) continue;
                int opcode = m.getOpcode();
                // The replacement keeps the ()Executor descriptor, so only owner and name change
                // and the call's stack effect stays the same.
                if (opcode == Opcodes.INVOKESTATIC
                        && "net/minecraftforge/fml/ModWorkManager".equals(m.owner)
                        && "parallelExecutor".equals(m.name)
                        && "()Ljava/util/concurrent/Executor;".equals(m.desc)) {
                    m.owner = "org/renrelio/AdaptiveModLoadingParallelism";
                    m.name = "parallelExecutor";
                    m.itf = false;
                    changed = true;
                    markAsm("modLoadingParallelism");
                } else if ((opcode == Opcodes.INVOKEVIRTUAL || opcode == Opcodes.INVOKESTATIC)
                        && "net/minecraftforge/fml/ModLoader".equals(m.owner)
                        && m.desc.endsWith(")V")) {
                    // Only void calls on ModLoader reach here; names other than gather, load and
                    // finish map to null and are left alone.
                    String phaseName = lifecyclePhaseForModLoaderCall(m.name);
                    // The instructions inserted after the call are visited next by this loop, but
                    // their owner is ForgeLifecycleTelemetry, so they match neither branch.
                    if (phaseName != null && instrumentModLoaderCallsite(mn, m, phaseName)) {
                        changed = true;
                        markAsm("forgeLifecycleCallsite");
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Maps a ModLoader method name to the label for its call site; for example loadMods gives
     * FORGE_LOAD_CALLSITE.
     */
    private static String lifecyclePhaseForModLoaderCall(String name) {
        if ("gatherAndInitializeMods".equals(name)) return "FORGE_GATHER_CALLSITE";
        if ("loadMods".equals(name)) return "FORGE_LOAD_CALLSITE";
        if ("finishMods".equals(name)) return "FORGE_COMPLETE_CALLSITE";
        return null;
    }

    /**
     * Brackets one call instruction with ForgeLifecycleTelemetry.begin(phase) before it and
     * end(phase) after it, adding markModLoadingSuccessful after the finishMods call site.
     */
    private static boolean instrumentModLoaderCallsite(MethodNode mn, MethodInsnNode call, String phaseName) {
        if (mn == null || call == null || phaseName == null) return false;
        if (callsiteAlreadyTimed(call, phaseName)) return false;
        InsnList before = new InsnList();
        // The begin pair sits between the already pushed call arguments and the call itself; it
        // pushes one string and pops it, so the arguments reach the call unchanged.
        before.add(new LdcInsnNode(phaseName));
        before.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/renrelio/ForgeLifecycleTelemetry", "begin", "(Ljava/lang/String;)V", false));
        mn.instructions.insertBefore(call, before);

        InsnList after = new InsnList();
        after.add(new LdcInsnNode(phaseName));
        after.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/renrelio/ForgeLifecycleTelemetry", "end", "(Ljava/lang/String;)V", false));
        if ("FORGE_COMPLETE_CALLSITE".equals(phaseName)) {
            after.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/renrelio/ForgeLifecycleTelemetry", "markModLoadingSuccessful", "()V", false));
        }
        // insert(call, ...) places the list right after the call; as the call returns void, there
        // is no result for the end pair to disturb.
        mn.instructions.insert(call, after);
        // One extra slot covers the string pushed on top of the call's arguments; Math.max keeps
        // the value at least 1.
        mn.maxStack = Math.max(1, mn.maxStack + 1);
        return true;
    }

    /**
     * Treats a call as timed when the nearest real instructions before it are the phase LDC then
     * begin, or those after it are the phase LDC then end, the shapes instrumentModLoaderCallsite
     * produces.
     */
    private static boolean callsiteAlreadyTimed(MethodInsnNode call, String phaseName) {
        AbstractInsnNode beforeCall = previousReal(call.getPrevious());
        AbstractInsnNode beforeConst = beforeCall == null ? null : previousReal(beforeCall.getPrevious());
        AbstractInsnNode afterConst = nextReal(call.getNext());
        AbstractInsnNode afterCall = afterConst == null ? null : nextReal(afterConst.getNext());
        return (isLifecycleBoundaryCall(beforeCall, "begin") && isPhaseConstant(beforeConst, phaseName))
                || (isPhaseConstant(afterConst, phaseName) && isLifecycleBoundaryCall(afterCall, "end"));
    }

    /**
     * Walks back past pseudo-instructions such as labels, line numbers and frames, whose opcode is
     * -1, and returns the first real instruction or null.
     */
    private static AbstractInsnNode previousReal(AbstractInsnNode node) {
        AbstractInsnNode n = node;
        while (n != null && n.getOpcode() < 0) n = n.getPrevious();
        return n;
    }

    /**
     * Walks forward past pseudo-instructions the same way, returning the next real instruction or
     * null at the end of the list.
     */
    private static AbstractInsnNode nextReal(AbstractInsnNode node) {
        AbstractInsnNode n = node;
        while (n != null && n.getOpcode() < 0) n = n.getNext();
        return n;
    }

    /**
     * Matches only a static call to ForgeLifecycleTelemetry with the given name and the (String)V
     * descriptor.
     */
    private static boolean isLifecycleBoundaryCall(AbstractInsnNode node, String methodName) {
        return node instanceof MethodInsnNode m
                && m.getOpcode() == Opcodes.INVOKESTATIC
                && "org/renrelio/ForgeLifecycleTelemetry".equals(m.owner)
                && methodName.equals(m.name)
                && "(Ljava/lang/String;)V".equals(m.desc);
    }

    private static boolean isPhaseConstant(AbstractInsnNode node, String phaseName) {
        // String.valueOf turns any LDC constant into text for the comparison, so a numeric
        // constant simply fails to match.
        return node instanceof LdcInsnNode ldc && phaseName.equals(String.valueOf(ldc.cst));
    }

    /**
     * Wraps the client loader's begin, startModLoading and finishModLoading bodies, then handles
     * the ModLoader and parallelExecutor calls made from this class.
     */
    private static boolean patchForgeClientModLoader(ClassNode classNode) {
        boolean changed = false;
        changed |= wrapStaticVoidMethod(classNode, "begin", "FORGE_CLIENT_BEGIN");
        changed |= wrapStaticVoidMethod(classNode, "startModLoading", "FORGE_RESOURCE_LOAD_START");
        changed |= wrapStaticVoidMethod(classNode, "finishModLoading", "FORGE_RESOURCE_LOAD_FINISH");
        changed |= patchReachableForgeCallsites(classNode);
        if (changed) markAsm("forgeLifecycle");
        return changed;
    }

    private static boolean patchForgeServerModLoader(ClassNode classNode) {
        // Wraps the server loader's load body, then handles the ModLoader and parallelExecutor
        // calls made from this class.
        boolean changed = wrapStaticVoidMethod(classNode, "load", "FORGE_SERVER_LOAD");
        changed |= patchReachableForgeCallsites(classNode);
        if (changed) markAsm("forgeLifecycle");
        return changed;
    }

    private static boolean patchForgeModWorkManager(ClassNode classNode) {
        // Passes the int returned by FMLConfig.getIntConfigValue(...) inside
        // parallelExecutor() through AdaptiveModLoadingParallelism.choose(int),
        // leaving the rest of the method untouched.
        for (MethodNode mn : classNode.methods) {
            if (mn == null) continue;
            if (!"parallelExecutor".equals(mn.name)) continue;
            // A call to AdaptiveModLoadingParallelism.choose anywhere in the method means it was
            // patched already.
            for (AbstractInsnNode a = mn.instructions.getFirst(); a != null; a = a.getNext()) {
                if (a instanceof MethodInsnNode existing) {
                    if ("org/renrelio/AdaptiveModLoadingParallelism".equals(existing.owner)
                            && "choose".equals(existing.name)) return false;
                }
            }
            for (AbstractInsnNode a = mn.instructions.getFirst(); a != null; a = a.getNext()) {
                if (a instanceof MethodInsnNode m) {
                    if (m.getOpcode() == Opcodes.INVOKESTATIC
                            && "net/minecraftforge/fml/loading/FMLConfig".equals(m.owner)
                            && "getIntConfigValue".equals(m.name)
                            && m.desc.endsWith(")I")) {
                        InsnList after = new InsnList();
                        after.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/renrelio/AdaptiveModLoadingParallelism", "choose", "(I)I", false));
                        mn.instructions.insert(a, after);
                        markAsm("modLoadingParallelism");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Puts begin(phase) at the start of a static void method and end(phase) before each RETURN; a
     * method that leaves by throwing reaches no end call.
     */
    private static boolean wrapStaticVoidMethod(ClassNode classNode, String methodName, String phaseName) {
        for (MethodNode mn : classNode.methods) {
            if (mn == null) continue;
            if (!methodName.equals(mn.name)) continue;
            // Only the first static void method with this name is wrapped, since the loop returns
            // after it.
            if (!mn.desc.endsWith(")V")) continue;
            if ((mn.access & Opcodes.ACC_STATIC) == 0) continue;
            // Any existing telemetry call in the body stops the wrap, whatever its phase.
            if (containsLifecycleHook(mn, phaseName)) return false;
            List<AbstractInsnNode> returns = new ArrayList<>();
            for (AbstractInsnNode a = mn.instructions.getFirst(); a != null; a = a.getNext()) {
                if (a.getOpcode() == Opcodes.RETURN) returns.add(a);
            }
            InsnList prefix = new InsnList();
            prefix.add(new LdcInsnNode(phaseName));
            prefix.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/renrelio/ForgeLifecycleTelemetry", "begin", "(Ljava/lang/String;)V", false));
            AbstractInsnNode first = mn.instructions.getFirst();
            if (first != null) mn.instructions.insertBefore(first, prefix); else mn.instructions.add(prefix);
            for (AbstractInsnNode ret : returns) {
                InsnList end = new InsnList();
                end.add(new LdcInsnNode(phaseName));
                end.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/renrelio/ForgeLifecycleTelemetry", "end", "(Ljava/lang/String;)V", false));
                // FORGE_COMPLETE and FORGE_SERVER_LOAD also call markModLoadingSuccessful after
                // end on each return.
                if ("FORGE_COMPLETE".equals(phaseName) || "FORGE_SERVER_LOAD".equals(phaseName)) {
                    end.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/renrelio/ForgeLifecycleTelemetry", "markModLoadingSuccessful", "()V", false));
                }
                mn.instructions.insertBefore(ret, end);
            }
            // The pushed string is the only extra stack value, so one slot suffices.
            mn.maxStack = Math.max(mn.maxStack, 1);
            return true;
        }
        return false;
    }

    /**
     * Works like wrapStaticVoidMethod, but hands the state argument from slot stateArgIndex with
     * the kind label to beginState and endState.
     */
    private static boolean wrapStateMethod(ClassNode classNode, String methodName, String kind, int stateArgIndex) {
        for (MethodNode mn : classNode.methods) {
            if (mn == null) continue;
            if (!methodName.equals(mn.name)) continue;
            if (!mn.desc.endsWith(")V")) continue;
            if ((mn.access & Opcodes.ACC_STATIC) == 0) continue;
            if (containsLifecycleHook(mn, kind + "/")) return false;
            List<AbstractInsnNode> returns = new ArrayList<>();
            for (AbstractInsnNode a = mn.instructions.getFirst(); a != null; a = a.getNext()) {
                if (a.getOpcode() == Opcodes.RETURN) returns.add(a);
            }
            InsnList prefix = new InsnList();
            // Slot stateArgIndex must hold a reference; for handleInlineTransition, index 1 loads
            // the second parameter.
            prefix.add(new VarInsnNode(Opcodes.ALOAD, stateArgIndex));
            prefix.add(new LdcInsnNode(kind));
            prefix.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/renrelio/ForgeLifecycleTelemetry", "beginState", "(Ljava/lang/Object;Ljava/lang/String;)V", false));
            AbstractInsnNode first = mn.instructions.getFirst();
            if (first != null) mn.instructions.insertBefore(first, prefix); else mn.instructions.add(prefix);
            for (AbstractInsnNode ret : returns) {
                InsnList end = new InsnList();
                end.add(new VarInsnNode(Opcodes.ALOAD, stateArgIndex));
                end.add(new LdcInsnNode(kind));
                end.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/renrelio/ForgeLifecycleTelemetry", "endState", "(Ljava/lang/Object;Ljava/lang/String;)V", false));
                mn.instructions.insertBefore(ret, end);
            }
            // Two values, the state object and the label, are on the stack before each call.
            mn.maxStack = Math.max(mn.maxStack, 2);
            return true;
        }
        return false;
    }

    /**
     * Returns true at the first call owned by ForgeLifecycleTelemetry, so begin, end, beginState,
     * endState and markModLoadingSuccessful all count.
     */
    private static boolean containsLifecycleHook(MethodNode mn, String marker) {
        for (AbstractInsnNode a = mn.instructions.getFirst(); a != null; a = a.getNext()) {
            if (a instanceof MethodInsnNode m) {
                if ("org/renrelio/ForgeLifecycleTelemetry".equals(m.owner)) return true;
            }
        }
        return false;
    }

    /**
     * Replaces the body of modsTomlParser(IModFile) so the method forwards its slot-0 value to
     * ForgeMetadataCache.modsTomlParser and returns that result.
     */
    private static boolean patchForgeMetadataParser(ClassNode classNode) {
        for (MethodNode mn : classNode.methods) {
            if (mn == null) continue;
            if (!"modsTomlParser".equals(mn.name)) continue;
            if (!"(Lnet/minecraftforge/forgespi/locating/IModFile;)Lnet/minecraftforge/forgespi/language/IModFileInfo;".equals(mn.desc)) continue;
            for (AbstractInsnNode a = mn.instructions.getFirst(); a != null; a = a.getNext()) {
                if (a instanceof MethodInsnNode m) {
                    // A delegate call already in the body means the method was rewritten before.
                    if ("org/renrelio/ForgeMetadataCache".equals(m.owner) && "modsTomlParser".equals(m.name)) return false;
                }
            }
            // Replace the whole method body with a delegate to
            // ForgeMetadataCache.modsTomlParser(IModFile).
            mn.instructions.clear();
            // Try-catch and local-variable entries refer to labels from the cleared instructions,
            // so they are dropped with them.
            if (mn.tryCatchBlocks != null) mn.tryCatchBlocks.clear();
            if (mn.localVariables != null) mn.localVariables.clear();
            InsnList ins = new InsnList();
            ins.add(new VarInsnNode(Opcodes.ALOAD, 0));
            ins.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/renrelio/ForgeMetadataCache", "modsTomlParser", "(Lnet/minecraftforge/forgespi/locating/IModFile;)Lnet/minecraftforge/forgespi/language/IModFileInfo;", false));
            ins.add(new InsnNode(Opcodes.ARETURN));
            mn.instructions.add(ins);
            // The new body holds one value on the stack at a time, and maxLocals keeps at least
            // the one slot it reads.
            mn.maxStack = 1;
            mn.maxLocals = Math.max(1, mn.maxLocals);
            markAsm("metadata");
            return true;
        }
        return false;
    }

    /**
     * Scans every call in main and reports true at the first one to either warmup method of
     * RenreLioMod or RenreLioMod$Controller with a ()V descriptor.
     */
    private static boolean alreadyInjected(MethodNode mn) {
        for (AbstractInsnNode a = mn.instructions.getFirst(); a != null; a = a.getNext()) {
            if (a instanceof MethodInsnNode m) {
                if ("org/renrelio/RenreLioMod".equals(m.owner)
                        && ("renrelioEarlyWarmupClient".equals(m.name) || "renrelioEarlyWarmupServer".equals(m.name))
                        && "()V".equals(m.desc)) return true;
                if ("org/renrelio/RenreLioMod$Controller".equals(m.owner)
                        && ("earlyWarmupClient".equals(m.name) || "earlyWarmupServer".equals(m.name))
                        && "()V".equals(m.desc)) return true;
            }
        }
        return false;
    }

    /**
     * Returns a directory from the first named path whose name mentions game or minecraft and
     * whose first path, or that path's parent, is a directory; null when none qualifies.
     */
    private static Path resolveGameDirFromLaunch(NamedPath[] paths) {
        if (paths == null) return null;
        for (NamedPath p : paths) {
            // An exception from one entry, such as from a filesystem check, is swallowed and the
            // scan moves to the next entry.
            try {
                if (p == null) continue;
                String name = p.name();
                if (name == null) continue;
                // Locale.ROOT keeps the match stable; under a Turkish default locale, MINECRAFT
                // would lowercase with a dotless i and fail the contains check.
                String low = name.toLowerCase(Locale.ROOT);
                if (!(low.contains("game") || low.contains("minecraft"))) continue;
                Path[] ps = p.paths();
                if (ps == null || ps.length == 0) continue;
                Path path = ps[0];
                if (path == null) continue;
                // The first path is used when it is a directory, else its parent; a path to a file
                // inside the game folder yields that folder.
                if (Files.isDirectory(path)) return path;
                Path parent = path.getParent();
                if (parent != null && Files.isDirectory(parent)) return parent;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Returns the absolute, normalized working directory when it is a directory, otherwise the
     * plain relative path.
     */
    private static Path safeGameDir() {
        Path p = Path.of(".").toAbsolutePath().normalize();
        return Files.isDirectory(p) ? p : Path.of(".");
    }

    /**
     * Sets renrelio.asm.<key> to true, for example renrelio.asm.scanCache, plus a shared flag that
     * some patch applied; failures are swallowed so patching still reports its result.
     */
    private static void markAsm(String key) {
        try {
            System.setProperty("renrelio.asm." + key, "true");
            System.setProperty("renrelio.launchplugin.patched", "1");
        } catch (Throwable ignored) {}
    }
}
