// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.fml;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.minecraftforge.fml.loading.FMLConfig;

public final class ModWorkManager {
    /** Runs its tasks on the thread that drives it. */
    public interface DrivenExecutor extends Executor {
        /** Runs the queued tasks, then the ticker. */
        void drive(Runnable ticker);
    }

    private static final Queue<Runnable> SYNC_TASKS = new ConcurrentLinkedQueue<>();
    private static final DrivenExecutor SYNC = new DrivenExecutor() {
        @Override public void execute(Runnable task) { SYNC_TASKS.add(task); }
        @Override public void drive(Runnable ticker) { for (Runnable t; (t = SYNC_TASKS.poll()) != null; ) t.run(); if (ticker != null) ticker.run(); }
    };
    private static Executor parallel;

    private ModWorkManager() {}

    public static DrivenExecutor syncExecutor() { return SYNC; }

    /** One pool of MAX_THREADS daemon threads, made on first use. */
    public static synchronized Executor parallelExecutor() {
        if (parallel == null) parallel = Executors.newFixedThreadPool(Math.max(1, FMLConfig.getIntConfigValue(FMLConfig.ConfigValue.MAX_THREADS)), task -> {
            Thread t = new Thread(task, "modloading-worker");
            t.setDaemon(true);
            return t;
        });
        return parallel;
    }
}
