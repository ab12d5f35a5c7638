// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.ModFileScanData;

import org.objectweb.asm.Type;

/** Takes the mods in ModList through the loading states. */
public final class ModLoader {
    public enum State { CONSTRUCT, COMMON_SETUP, COMPLETE }

    private static final ModLoader INSTANCE = new ModLoader();
    private static final Type MOD = Type.getType(Mod.class);

    private ModLoader() {}

    public static ModLoader get() { return INSTANCE; }

    /** Constructs every mod class: a class annotated @Mod with a mod id its jar's mods.toml declares. */
    public static void gatherAndInitializeMods(ModWorkManager.DrivenExecutor syncExecutor, Executor parallelExecutor, Runnable periodicTask) { dispatchAndHandleError(State.CONSTRUCT, syncExecutor, parallelExecutor, periodicTask); }
    public static void loadMods(ModWorkManager.DrivenExecutor syncExecutor, Executor parallelExecutor, Runnable periodicTask) { dispatchAndHandleError(State.COMMON_SETUP, syncExecutor, parallelExecutor, periodicTask); }
    public static void finishMods(ModWorkManager.DrivenExecutor syncExecutor, Executor parallelExecutor, Runnable periodicTask) { handleInlineTransition(syncExecutor, State.COMPLETE, periodicTask); }

    /** Runs the state's work on the parallel executor; a failure ends loading. */
    private static void dispatchAndHandleError(State state, ModWorkManager.DrivenExecutor syncExecutor, Executor parallelExecutor, Runnable periodicTask) {
        CompletableFuture<Void> done = CompletableFuture.allOf(work(state).stream().map(w -> CompletableFuture.runAsync(w, parallelExecutor)).toArray(CompletableFuture[]::new));
        waitForTransition(state, syncExecutor, periodicTask, done);
        // The first failure ends loading as an IllegalStateException, whereas Forge gathers the
        // mods' errors into a LoadingFailedException.
        try { done.join(); } catch (CompletionException e) { throw new IllegalStateException("Mod loading failed in state " + state, e.getCause()); }
    }

    /** Runs the state's work on the calling thread through the sync executor. */
    private static void handleInlineTransition(ModWorkManager.DrivenExecutor syncExecutor, State state, Runnable periodicTask) {
        for (Runnable w : work(state)) syncExecutor.execute(w);
        syncExecutor.drive(periodicTask);
    }

    /** Drives the sync executor until the state's work is done. */
    private static void waitForTransition(State state, ModWorkManager.DrivenExecutor syncExecutor, Runnable periodicTask, CompletableFuture<Void> done) {
        while (!done.isDone()) { syncExecutor.drive(periodicTask); LockSupport.parkNanos(1_000_000L); }
    }

    private static List<Runnable> work(State state) {
        List<Runnable> out = new ArrayList<>();
        // Only CONSTRUCT gets work in this stub, so loadMods and finishMods run no mod code,
        // whereas Forge posts FMLCommonSetupEvent and FMLLoadCompleteEvent to each mod.
        if (state == State.CONSTRUCT) for (IModFileInfo info : ModList.get().getModFiles()) {
            ModFileScanData scan = ((ModFile) info.getFile()).getScanResult();
            if (scan != null) for (ModFileScanData.AnnotationData a : scan.getAnnotations())
                if (MOD.equals(a.annotationType()) && info.getModIds().contains(a.annotationData().get("value"))) out.add(() -> construct(a.clazz().getClassName()));
        }
        return out;
    }

    private static void construct(String className) {
        try { Class.forName(className, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance(); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException("Cannot construct mod " + className, e); }
    }
}
