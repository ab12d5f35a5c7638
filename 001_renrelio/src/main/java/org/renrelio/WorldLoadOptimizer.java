/*
 * Sets a few world-related system properties, then loads named game classes by reflection on a
 * worker pool and fills an in-memory map, counting successful class loads. Both
 * accelerateWorldSystems and preloadWorldClasses submit their work asynchronously.
 * enableWorldOptimizations therefore reads the counters at the moment it runs, and the published
 * values cover only the loads finished by then. shutdown waits up to five seconds for the pool
 * before forcing it.
 */
package org.renrelio;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class WorldLoadOptimizer {
    
    private static final int CPU_CORES = Runtime.getRuntime().availableProcessors();
    private static final long MAX_MEMORY = Runtime.getRuntime().maxMemory();
    /**
     * True when the maximum heap exceeds 16 GiB; this picks the larger distances and the larger
     * biome count.
     */
    private static final boolean ULTRA_MODE = MAX_MEMORY > 16L * 1024 * 1024 * 1024;
    
    /**
     * Holds max(2, cores) daemon threads, so the pool never drops below two threads.
     */
    private static final ExecutorService WORLD_EXECUTOR = Executors.newFixedThreadPool(
        Math.max(2, CPU_CORES), r -> {
            Thread t = new Thread(r, "World-Optimizer");
            t.setDaemon(true);
            t.setPriority(6);
            return t;
        });
    
    /**
     * Each counter rises only on a successful Class.forName, so CHUNK_OPTIMIZATIONS tops out at 4
     * and ENTITY_OPTIMIZATIONS at 3.
     */
    private static final AtomicLong CHUNK_OPTIMIZATIONS = new AtomicLong(0);
    private static final AtomicLong ENTITY_OPTIMIZATIONS = new AtomicLong(0);
    
    private static final ConcurrentHashMap<String, Object> WORLD_CACHE = new ConcurrentHashMap<>();
    
    public static void initialize() {
        
        optimizeChunkGeneration();
        accelerateWorldSystems();
        preloadWorldClasses();
        enableWorldOptimizations();
        
    }
    
    private static void optimizeChunkGeneration() {
        
        // The thread count equals the core count, so an 8-core machine writes "8".
        System.setProperty("minecraft.chunkGeneration.threads", String.valueOf(CPU_CORES));
        System.setProperty("minecraft.world.tickDistance", ULTRA_MODE ? "12" : "8");
        System.setProperty("minecraft.entity.trackingRange", ULTRA_MODE ? "128" : "64");
        
    }
    
    private static void accelerateWorldSystems() {
        
        WORLD_EXECUTOR.submit(() -> {
            try {
                preloadChunkClasses();
                optimizeEntitySystems();
                accelerateBiomeGeneration();
                
            } catch (Exception e) {
            }
        });
    }
    
    private static void preloadChunkClasses() {
        String[] chunkClasses = {
            "net.minecraft.world.level.chunk.LevelChunk",
            "net.minecraft.world.level.chunk.ChunkGenerator",
            "net.minecraft.world.level.biome.Biome",
            "net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator"
        };
        
        for (String className : chunkClasses) {
            try {
                // Class.forName also initializes the class. A missing class is caught and skipped
                // without incrementing the counter.
                Class.forName(className);
                CHUNK_OPTIMIZATIONS.incrementAndGet();
            } catch (Exception e) {
            }
        }
    }
    
    private static void optimizeEntitySystems() {
        String[] entityClasses = {
            "net.minecraft.world.entity.Entity",
            "net.minecraft.world.entity.player.Player",
            "net.minecraft.world.entity.LivingEntity"
        };
        
        for (String className : entityClasses) {
            try {
                Class.forName(className);
                ENTITY_OPTIMIZATIONS.incrementAndGet();
            } catch (Exception e) {
            }
        }
    }
    
    private static void accelerateBiomeGeneration() {
        // Fills biome_0 to biome_999 in ultra mode, otherwise biome_0 to biome_499, each mapped to
        // its boxed index.
        for (int i = 0; i < (ULTRA_MODE ? 1000 : 500); i++) {
            WORLD_CACHE.put("biome_" + i, i);
        }
    }
    
    private static void preloadWorldClasses() {
        String[] worldClasses = {
            "net.minecraft.world.level.Level",
            "net.minecraft.server.level.ServerLevel",
            "net.minecraft.client.multiplayer.ClientLevel",
            "net.minecraft.world.level.dimension.DimensionType"
        };
        
        // Submitted as a separate task, so it can run alongside accelerateWorldSystems on another
        // pool thread. It increments no counter.
        WORLD_EXECUTOR.submit(() -> {
            for (String className : worldClasses) {
                try {
                    Class.forName(className);
                } catch (Exception e) {
                }
            }
        });
    }
    
    private static void enableWorldOptimizations() {
        System.setProperty("renrelio.world.optimized", "true");
        System.setProperty("renrelio.world.chunks", String.valueOf(CHUNK_OPTIMIZATIONS.get()));
        System.setProperty("renrelio.world.entities", String.valueOf(ENTITY_OPTIMIZATIONS.get()));
    }
    
    public static void shutdown() {
        WORLD_EXECUTOR.shutdown();
        try {
            // Interrupts any tasks still running after five seconds, and restores the interrupt
            // flag if the wait itself is interrupted.
            if (!WORLD_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                WORLD_EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            WORLD_EXECUTOR.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
}
