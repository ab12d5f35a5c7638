package org.renrelio;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import sun.misc.Unsafe;

/**
 * Sistema de otimização de desempenho de nível avançado para RenreLio
 *
 * Implementa técnicas avançadas de otimização JVM, gerenciamento de memória,
 * e melhorias de algoritmos para maximizar o desempenho de carregamento.
 */
public class PerformanceOptimizer {

    // Configurações de desempenho baseadas no hardware
    private static final int CPU_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * When the JVM has no heap limit, maxMemory returns Long.MAX_VALUE, which turns on both
     * ULTRA_MODE and HIGH_END.
     */
    private static final long MAX_MEMORY = Runtime.getRuntime().maxMemory();
    /**
     * The L suffix keeps the product in long. In int arithmetic 16 * 1024 * 1024 * 1024 is 2^34,
     * which wraps to 0 and would make both flags true on any heap. A heap above 16 GiB sets both
     * ULTRA_MODE and HIGH_END, so the ternaries below test ULTRA_MODE first.
     */
    private static final boolean ULTRA_MODE = MAX_MEMORY > 16L * 1024 * 1024 * 1024;
    private static final boolean HIGH_END = MAX_MEMORY > 8L * 1024 * 1024 * 1024;

    // Sistema de agendamento de otimizações
    private static final ScheduledExecutorService CRITICAL_SCHEDULER =
        Executors.newScheduledThreadPool(1, r -> {
            // The scheduler has a single thread, so all periodic tasks run one at a time, and a
            // slow run delays the others. Its threads are daemon threads, so pending schedules
            // never keep the JVM from exiting.
            Thread t = new Thread(r, "Performance-Critical");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        });

    private static final ExecutorService OPTIMIZATION_EXECUTOR =
        Executors.newFixedThreadPool(Math.min(2, CPU_CORES), r -> {
            // This is a fixed pool of min(2, CPU_CORES) threads, one on a single-core machine,
            // with an unbounded queue. Tasks submitted during initialize wait behind each other.
            // The threads are daemons, like the scheduler thread.
            Thread t = new Thread(r, "Performance-Optimizer");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });

    // Controle de otimizações
    private static final AtomicLong LAST_GC_TIME = new AtomicLong(0);
    private static final AtomicLong OPTIMIZATION_COUNT = new AtomicLong(0);
    private static final AtomicLong MEMORY_OPTIMIZATIONS = new AtomicLong(0);
    private static final AtomicBoolean JIT_WARMED = new AtomicBoolean(false);
    /**
     * The level starts at 1, the lowest, and keeps that value until monitorMemoryPressure first
     * runs 30 seconds after initialize.
     */
    private static final AtomicInteger PERFORMANCE_LEVEL = new AtomicInteger(1);

    // Caches de desempenho
    private static final ConcurrentHashMap<String, Object> PERFORMANCE_CACHE =
        new ConcurrentHashMap<>(ULTRA_MODE ? 5000 : HIGH_END ? 2500 : 1000);
    /**
     * Initial capacities are sizing hints only; these maps grow past them.
     */
    private static final ConcurrentHashMap<Class<?>, Method[]> METHOD_CACHE =
        new ConcurrentHashMap<>(ULTRA_MODE ? 1000 : HIGH_END ? 500 : 250);
    private static final ConcurrentHashMap<Class<?>, Field[]> FIELD_CACHE =
        new ConcurrentHashMap<>(ULTRA_MODE ? 1000 : HIGH_END ? 500 : 250);

    // Unsafe para otimizações de baixo nível
    private static sun.misc.Unsafe UNSAFE;

    // Management beans para monitoramento
    private static MemoryMXBean MEMORY_BEAN;
    private static List<GarbageCollectorMXBean> GC_BEANS;
    private static RuntimeMXBean RUNTIME_BEAN;
    private static ThreadMXBean THREAD_BEAN;

    /**
     * Inicializa o sistema de otimização de desempenho
     */
    public static void initialize() {
        // Inicializar componentes básicos
        initializeUnsafeOperations();
        // The beans must be set before the periodic tasks scheduled below run, because those tasks
        // read MEMORY_BEAN and GC_BEANS. UNSAFE is resolved first because optimizeMemoryManagement
        // checks it once and skips the direct-memory step when it is null.
        initializeManagementBeans();

        // Configurar otimizações JVM
        revolutionizeJVMPerformance();

        // Configurar garbage collection avançado
        implementAdvancedGarbageCollection();

        // Otimizar gerenciamento de memória
        optimizeMemoryManagement();

        // Acelerar operações de reflexão
        accelerateReflectionOperations();

        // Ativar otimizações JIT
        enableJITOptimizations();

        // Configurar modo ultra-performance se aplicável
        configureUltraPerformanceMode();

        // Iniciar otimizações contínuas
        startContinuousOptimization();

        // Ativar monitoramento de desempenho
        enablePerformanceMonitoring();
    }

    /**
     * Inicializa operações unsafe para otimizações de baixo nível
     */
    private static void initializeUnsafeOperations() {
        try {
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            UNSAFE = (sun.misc.Unsafe) unsafeField.get(null);
        } catch (Exception e) {
            // UNSAFE não disponível - continuar sem otimizações de baixo nível
        }
    }

    /**
     * Inicializa management beans para monitoramento de desempenho
     */
    private static void initializeManagementBeans() {
        MEMORY_BEAN = ManagementFactory.getMemoryMXBean();
        GC_BEANS = ManagementFactory.getGarbageCollectorMXBeans();
        RUNTIME_BEAN = ManagementFactory.getRuntimeMXBean();
        THREAD_BEAN = ManagementFactory.getThreadMXBean();
    }

    /**
     * Revoluciona o desempenho da JVM através de configurações avançadas
     */
    private static void revolutionizeJVMPerformance() {
        // Otimizar sistema de reflexão
        optimizeReflectionSystem();

        // Configurar cache de inteiros para máximo desempenho
        maximizeIntegerCache();

        // Otimizar algoritmos de hashing
        configureAdvancedHashing();

        // Configurar sistemas de I/O não-bloqueantes
        optimizeNIOPerformance();

        // Acelerar operações de compressão/descompressão
        accelerateZipOperations();

        // Otimizar operações de string
        enableUltraFastStringOperations();

        // Configurar gerenciamento de classes
        optimizeClassLoadingPerformance();
    }

    /**
     * Otimiza o sistema de reflexão para desempenho máximo
     */
    private static void optimizeReflectionSystem() {
        // Desabilitar inflação de classes para reflexão mais rápida
        System.setProperty("sun.reflect.noInflation", "true");
        System.setProperty("sun.reflect.inflationThreshold", "0");

        // Usar MethodHandles nativos quando disponível
        System.setProperty("jdk.internal.reflect.useDirectMethodHandle", "true");
        System.setProperty("sun.reflect.useDirectMethodHandle", "true");
    }

    /**
     * Maximiza o cache de inteiros para otimização de memória
     */
    private static void maximizeIntegerCache() {
        // Expandir cache de inteiros baseado na memória disponível
        int cacheSize = ULTRA_MODE ? 131071 : HIGH_END ? 65535 : 32767;
        System.setProperty("java.lang.Integer.IntegerCache.high", String.valueOf(cacheSize));
        // Integer division halves the size: 32767 gives 16383, and 131071 gives 65535.
        System.setProperty("java.lang.Long.LongCache.high", String.valueOf(cacheSize / 2));
    }

    /**
     * Configura algoritmos de hashing avançados
     */
    private static void configureAdvancedHashing() {
        // Otimizar tabelas hash para melhor desempenho
        System.setProperty("jdk.map.althashing.threshold", "1");

        // Configurar tratamento de JARs e ZIPs
        System.setProperty("jdk.util.jar.enableMultiRelease", "false");
        System.setProperty("jdk.util.zip.inhibitZip64", "false");
    }

    /**
     * Otimiza operações de I/O não-bloqueantes
     */
    private static void optimizeNIOPerformance() {
        // Configurar buffers diretos otimizados
        long bufferSize = ULTRA_MODE ? 16777216L : HIGH_END ? 8388608L : 2097152L;
        System.setProperty("jdk.nio.maxCachedBufferSize", String.valueOf(bufferSize));

        // Otimizar seletores NIO
        System.setProperty("sun.nio.ch.bugLevel", "");
        System.setProperty("sun.nio.ch.disableSynchronousRead", "false");

        // Alinhar memória direta por página
        System.setProperty("sun.nio.PageAlignDirectMemory", "true");
    }

    /**
     * Acelera operações de compressão e descompressão
     */
    private static void accelerateZipOperations() {
        // Manter mapeamento de memória para arquivos ZIP
        System.setProperty("sun.zip.disableMemoryMapping", "false");
        System.setProperty("jdk.util.zip.ensureTrailingSlash", "false");

        // Definir codificação dos nomes em ZIP
        System.setProperty("sun.zip.encoding", "UTF-8");
    }

    /**
     * Habilita operações ultra-rápidas de string
     */
    private static void enableUltraFastStringOperations() {
        // Otimizar pool de strings
        System.setProperty("java.lang.invoke.stringConcat", "BC_SB");
        System.setProperty("java.lang.String.deduplication", "true");

        // Não gravar classes proxy de lambdas
        System.setProperty("jdk.internal.lambda.dumpProxyClasses", "");
    }

    /**
     * Otimiza o desempenho de carregamento de classes
     */
    private static void optimizeClassLoadingPerformance() {
        // Desabilitar verificação em runtime para JARs confiáveis
        System.setProperty("sun.misc.URLClassPath.disableJarChecking", "true");

        // Otimizar ClassLoader padrão
        System.setProperty("sun.misc.URLClassPath.useCodebaseOnly", "true");
        System.setProperty("java.system.class.loader", "java.lang.ClassLoader");
    }

    /**
     * Implementa garbage collection avançado
     */
    private static void implementAdvancedGarbageCollection() {
        // Configurar parâmetros de GC baseados no hardware
        configureGCParameters();

        // Otimizar para aplicações RMI quando aplicável
        optimizeRMIGarbageCollection();

        // Ativar GC inteligente baseado em padrões
        enableIntelligentGCScheduling();

        // Implementar monitoramento de pressão de memória
        implementMemoryPressureMonitoring();
    }

    /**
     * Configura parâmetros de GC otimizados
     */
    private static void configureGCParameters() {
        // Adiar ao máximo o GC distribuído do RMI
        System.setProperty("sun.rmi.dgc.server.gcInterval", "2147483646");
        System.setProperty("sun.rmi.dgc.client.gcInterval", "2147483646");

        // Configurações adicionais no modo ultra
        if (ULTRA_MODE) {
            System.setProperty("jdk.internal.vm.ci.time.Clock", "NANO");
            System.setProperty("jdk.internal.perf.PerfDataMemorySize", "33554432");
        }
    }

    /**
     * Otimiza garbage collection para RMI
     */
    private static void optimizeRMIGarbageCollection() {
        // Configurar intervalos de GC para redução da pausa
        System.setProperty("java.rmi.dgc.leaseValue", "600000");
        System.setProperty("sun.rmi.dgc.cleanInterval", "600000");
        System.setProperty("sun.rmi.transport.tcp.maxConnectionThreads", String.valueOf(CPU_CORES * 2));
    }

    /**
     * Ativa agendamento inteligente de GC
     */
    private static void enableIntelligentGCScheduling() {
        // The first run is 60 seconds after initialize, then every 120 seconds. LAST_GC_TIME
        // starts at 0, so the first run always collects. After that, under 80% usage a run
        // collects only once more than 600000 ms have passed, which is about every fifth or sixth
        // run.
        CRITICAL_SCHEDULER.scheduleAtFixedRate(
            PerformanceOptimizer::performIntelligentGarbageCollection,
            60, 120, TimeUnit.SECONDS
        );
    }

    /**
     * Realiza coleta de lixo inteligente baseada em padrões
     */
    private static void performIntelligentGarbageCollection() {
        // Exceptions are caught because scheduleAtFixedRate cancels all later runs of a task once
        // one run throws.
        try {
            long currentTime = System.currentTimeMillis();
            long memoryUsed = MEMORY_BEAN.getHeapMemoryUsage().getUsed();
            long memoryMax = MEMORY_BEAN.getHeapMemoryUsage().getMax();
            // Worked example: 850 MB used of 1000 MB max gives 0.85, which is above 0.8, so a
            // collection is queued. If the heap max is undefined, getMax returns -1, the ratio
            // goes negative, and only the 600000 ms rule can trigger.
            double memoryUsagePercent = (double) memoryUsed / memoryMax;

            // Executar GC apenas se necessário
            if (memoryUsagePercent > 0.8 || (currentTime - LAST_GC_TIME.get()) > 600000) {
                performOptimizedGarbageCollection();
                // This is set when the task is queued, not when it finishes. If submit throws
                // because the executor is already shut down, this line is skipped and the catch
                // below absorbs the exception.
                LAST_GC_TIME.set(currentTime);
            }
        } catch (Exception e) {
            // Ignorar erros de GC
        }
    }

    /**
     * Executa coleta de lixo otimizada
     */
    private static void performOptimizedGarbageCollection() {
        // This runs on the executor so the sleep does not hold the scheduler's only thread. Caches
        // are trimmed first so the removed entries are already unreachable when System.gc runs.
        OPTIMIZATION_EXECUTOR.submit(() -> {
            try {
                // Limpar caches de desempenho antes da coleta
                cleanupPerformanceCaches();

                // Executar GC
                System.gc();

                // Aguardar estabilização
                Thread.sleep(50);

                // Executar finalização
                System.runFinalization();

                // Counted only when the whole sequence finishes without an exception.
                MEMORY_OPTIMIZATIONS.incrementAndGet();
            } catch (Exception e) {
                // Ignorar erros de otimização
            }
        });
    }

    /**
     * Implementa monitoramento de pressão de memória
     */
    private static void implementMemoryPressureMonitoring() {
        // The first run is 30 seconds after initialize, then every 60 seconds. The level is
        // therefore set before the first continuous optimization at 60 seconds.
        CRITICAL_SCHEDULER.scheduleAtFixedRate(
            PerformanceOptimizer::monitorMemoryPressure,
            30, 60, TimeUnit.SECONDS
        );
    }

    /**
     * Monitora e responde à pressão de memória
     */
    private static void monitorMemoryPressure() {
        try {
            long heapUsed = MEMORY_BEAN.getHeapMemoryUsage().getUsed();
            long heapMax = MEMORY_BEAN.getHeapMemoryUsage().getMax();
            double heapUsagePercent = (double) heapUsed / heapMax;

            // The thresholds are strict: exactly 0.9 takes the preventive branch, and exactly 0.7
            // takes neither. The level is adjusted on every run, whichever branch was taken.
            if (heapUsagePercent > 0.9) {
                // Pressão alta - ação agressiva
                performEmergencyMemoryOptimization();
            } else if (heapUsagePercent > 0.7) {
                // Pressão média - ação preventiva
                performPreventiveMemoryOptimization();
            }

            // Ajustar nível de desempenho baseado no uso de memória
            adjustPerformanceLevel(heapUsagePercent);

        } catch (Exception e) {
            // Ignorar erros de monitoramento
        }
    }

    /**
     * Executa otimização de emergência de memória
     */
    private static void performEmergencyMemoryOptimization() {
        // Limpar todos os caches não essenciais
        PERFORMANCE_CACHE.clear();
        METHOD_CACHE.clear();
        FIELD_CACHE.clear();

        // Forçar coleta de lixo completa
        System.gc();
        System.runFinalization();
    }

    /**
     * Executa otimização preventiva de memória
     */
    private static void performPreventiveMemoryOptimization() {
        // Limpar caches menos críticos
        if (PERFORMANCE_CACHE.size() > (ULTRA_MODE ? 100000 : 50000)) {
            PERFORMANCE_CACHE.entrySet().removeIf(entry ->
                entry.getKey().startsWith("temp_") ||
                entry.getKey().startsWith("cache_")
            );
        }
    }

    /**
     * Ajusta nível de desempenho baseado no uso de memória
     */
    private static void adjustPerformanceLevel(double memoryUsage) {
        // Boundaries: exactly 0.3 gives level 2, and exactly 0.6 gives level 1. A negative ratio,
        // from an undefined heap max, gives level 3.
        if (memoryUsage < 0.3) {
            PERFORMANCE_LEVEL.set(3); // Nível alto
        } else if (memoryUsage < 0.6) {
            PERFORMANCE_LEVEL.set(2); // Nível médio
        } else {
            PERFORMANCE_LEVEL.set(1); // Nível baixo (economizar recursos)
        }
    }

    /**
     * Otimiza gerenciamento de memória
     */
    private static void optimizeMemoryManagement() {
        // Revolucionar pool de strings
        revolutionizeStringInternPool();

        // Otimizar alocação de memória direta
        optimizeDirectMemoryUsage();

        // Implementar cache inteligente em múltiplos níveis
        implementAdvancedCaching();

        // Configurar memória mapeada otimizada
        configureMemoryMappedFiles();
    }

    /**
     * Revoluciona o pool de strings para máximo desempenho
     */
    private static void revolutionizeStringInternPool() {
        // Internar strings críticas para o sistema
        String[] criticalStrings = {
            "minecraft", "forge", "client", "server", "world", "player", "entity",
            "block", "item", "texture", "model", "sound", "registry", "config",
            "event", "packet", "chunk", "biome", "dimension", "structure",
            "feature", "recipe", "advancement", "loot", "tag", "data",
            "network", "gui", "screen", "renderer", "shader", "buffer",
            "vertex", "matrix", "resource", "location", "namespace", "path",
            "json", "nbt", "codec", "serializer"
        };

        // Sufixos comuns para pré-internar
        String[] suffixes = {"_type", "_manager", "_handler", "_registry", "_provider",
                           "_factory", "_builder", "_loader", "_processor", "_generator",
                           "_renderer", "_dispatcher", "_listener"};

        // The 42 base words and 13 suffixes give 42 + 42 * 13 = 588 interned names. Then come 3 *
        // 5000 numbered ones, or 3 * 10000 in ULTRA_MODE. These go only to the JVM string pool;
        // nothing is added to PERFORMANCE_CACHE.
        OPTIMIZATION_EXECUTOR.submit(() -> {
            for (String base : criticalStrings) {
                base.intern();
                for (String suffix : suffixes) {
                    (base + suffix).intern();
                }
            }

            // Internar padrões comuns
            for (int i = 0; i < (ULTRA_MODE ? 10000 : 5000); i++) {
                ("temp_" + i).intern();
                ("cache_" + i).intern();
                ("id_" + i).intern();
            }
        });
    }

    /**
     * Otimiza uso de memória direta
     */
    private static void optimizeDirectMemoryUsage() {
        if (UNSAFE != null) {
            OPTIMIZATION_EXECUTOR.submit(() -> {
                try {
                    // Alocar e liberar memória direta repetidamente
                    for (int i = 0; i < 1000; i++) {
                        // Each block is freed in the same iteration, so at most one 4096-byte
                        // block is held at a time. setMemory zeroes it because allocateMemory
                        // returns uninitialized memory.
                        long address = UNSAFE.allocateMemory(4096);
                        UNSAFE.setMemory(address, 4096, (byte) 0);

                        // Usar e liberar para preparar o pool
                        ByteBuffer buffer = ByteBuffer.allocateDirect(4096);
                        buffer.put(new byte[4096]);
                        buffer.clear();
                        UNSAFE.freeMemory(address);

                        if (i % 100 == 0) {
                            // This sleeps at i = 0, 100, ..., 900, giving ten pauses over the 1000
                            // iterations.
                            Thread.sleep(1); // Não sobrecarregar o sistema
                        }
                    }
                } catch (Exception e) {
                    // Ignorar erros de otimização de memória direta
                }
            });
        }
    }

    /**
     * Implementa cache avançado em múltiplos níveis
     */
    private static void implementAdvancedCaching() {
        // The three steps run in order in one task, and an exception in one skips those after it.
        // The eviction task is therefore scheduled from the executor thread, after preloading.
        OPTIMIZATION_EXECUTOR.submit(() -> {
            try {
                // Pré-carregar caches comuns
                preloadCommonObjects();

                // Otimizar estruturas de cache
                optimizeCacheStructures();

                // Configurar políticas de evição inteligentes
                enableIntelligentCacheEviction();

            } catch (Exception e) {
                // Ignorar erros de cache
            }
        });
    }

    /**
     * Pré-carrega objetos comuns para o cache
     */
    private static void preloadCommonObjects() {
        // Pré-carregar números comuns
        for (int i = 0; i < (ULTRA_MODE ? 2500 : 1000); i++) {
            // The keys from preload_0 upward are fixed, so running this again overwrites rather
            // than adds. It pauses 5 ms at every hundredth i, starting at 0: ten pauses, or 25 in
            // ULTRA_MODE.
            PERFORMANCE_CACHE.put("preload_" + i, i);

            // Controle de rate para não sobrecarregar
            if (i % 100 == 0) {
                try { Thread.sleep(5); } catch (Exception e) { /* ignore */ }
            }
        }
    }

    /**
     * Otimiza estruturas de cache
     */
    private static void optimizeCacheStructures() {
        // Registrar estado e configuração do hardware no cache
        PERFORMANCE_CACHE.put("cache_initialized", true);
        // This is a snapshot of the level when it runs. The entry is not refreshed when the level
        // changes.
        PERFORMANCE_CACHE.put("optimization_level", PERFORMANCE_LEVEL.get());
        PERFORMANCE_CACHE.put("ultra_mode", ULTRA_MODE);
        PERFORMANCE_CACHE.put("high_end", HIGH_END);
    }

    /**
     * Ativa evição inteligente de cache
     */
    private static void enableIntelligentCacheEviction() {
        CRITICAL_SCHEDULER.scheduleAtFixedRate(() -> {
            PERFORMANCE_LEVEL.get();
            int maxCacheSize = ULTRA_MODE ? 100000 : HIGH_END ? 50000 : 25000;

            // String.hashCode is deterministic and % keeps the sign, so every pass picks the same
            // preload_ keys: those whose hash is an exact multiple of 3. A repeat pass removes
            // nothing new unless those keys were put back.
            if (PERFORMANCE_CACHE.size() > maxCacheSize) {
                // Remover parte das entradas pré-carregadas
                PERFORMANCE_CACHE.entrySet().removeIf(entry ->
                    entry.getKey().startsWith("preload_") &&
                    entry.getKey().hashCode() % 3 == 0
                );
            }
        }, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * Configura arquivos mapeados em memória otimizados
     */
    private static void configureMemoryMappedFiles() {
        // Configurar mapeamento de memória para arquivos grandes
        System.setProperty("sun.nio.ch.disableSystemWideOverlappingFileLockCheck", "true");
        System.setProperty("sun.nio.useCanonicalPrefixCache", "true");
        System.setProperty("sun.nio.useCanonPrefixCache", "true");
    }

    /**
     * Acelera operações de reflexão
     */
    private static void accelerateReflectionOperations() {
        // Pré-carregar classes de reflexão comuns
        preloadReflectionClasses();

        // Otimizar cache de métodos
        optimizeMethodCaching();

        // Acelerar acesso a campos
        accelerateFieldAccess();

        // Configurar MethodHandles otimizados
        enableReflectionOptimizations();
    }

    /**
     * Pré-carrega classes de reflexão comuns
     */
    private static void preloadReflectionClasses() {
        String[] reflectionClasses = {
            "java.lang.reflect.Method", "java.lang.reflect.Field",
            "java.lang.reflect.Constructor", "java.lang.reflect.Modifier",
            "java.lang.reflect.Array", "java.lang.reflect.Proxy",
            "java.lang.invoke.MethodHandle", "java.lang.invoke.MethodHandles",
            "java.lang.invoke.MethodType"
        };

        for (String className : reflectionClasses) {
            try {
                Class<?> clazz = Class.forName(className);
                PERFORMANCE_CACHE.put("reflection_" + className, clazz);
            } catch (Exception e) {
                // Ignorar classes não disponíveis
            }
        }
    }

    /**
     * Otimiza cache de métodos
     */
    private static void optimizeMethodCaching() {
        OPTIMIZATION_EXECUTOR.submit(() -> {
            try {
                // Pré-carregar métodos comuns
                Class<?>[] commonClasses = {
                    String.class, Integer.class, Long.class, Double.class, Boolean.class,
                    ArrayList.class, HashMap.class, ConcurrentHashMap.class, LinkedList.class
                };

                for (Class<?> clazz : commonClasses) {
                    Method[] methods = clazz.getDeclaredMethods();
                    METHOD_CACHE.put(clazz, methods);

                    // Cache métodos individuais para acesso rápido
                    for (Method method : methods) {
                        // Only methods with zero, one or two parameters get an individual entry.
                        if (method.getParameterCount() <= 2) { // Apenas métodos simples
                            // An exception from setAccessible ends the whole task, so classes
                            // later in commonClasses are not cached.
                            method.setAccessible(true);
                            // Overloads share the key class_name, so only the last method of that
                            // name put here stays in PERFORMANCE_CACHE. METHOD_CACHE still holds
                            // the full array.
                            PERFORMANCE_CACHE.put("method_" + clazz.getName() + "_" +
                                                method.getName(), method);
                        }
                    }
                }
            } catch (Exception e) {
                // Ignorar erros de cache de métodos
            }
        });
    }

    /**
     * Acelera acesso a campos
     */
    private static void accelerateFieldAccess() {
        OPTIMIZATION_EXECUTOR.submit(() -> {
            try {
                Class<?>[] commonClasses = {
                    String.class, Integer.class, Long.class, Double.class, Boolean.class,
                    ArrayList.class, HashMap.class, ConcurrentHashMap.class
                };

                for (Class<?> clazz : commonClasses) {
                    Field[] fields = clazz.getDeclaredFields();
                    FIELD_CACHE.put(clazz, fields);

                    // Cache campos individuais para acesso rápido
                    for (Field field : fields) {
                        // One failure here ends the task, so the remaining fields and classes are
                        // skipped.
                        field.setAccessible(true);
                        PERFORMANCE_CACHE.put("field_" + clazz.getName() + "_" +
                                            field.getName(), field);
                    }
                }
            } catch (Exception e) {
                // Ignorar erros de cache de campos
            }
        });
    }

    /**
     * Habilita otimizações de reflexão
     */
    private static void enableReflectionOptimizations() {
        System.setProperty("sun.reflect.useDirectMethodHandle", "true");
        System.setProperty("jdk.internal.reflect.useDirectMethodHandle", "true");
        System.setProperty("sun.reflect.ReflectionFactory.useNewConstructorForSerialization", "true");
    }

    /**
     * Ativa otimizações JIT
     */
    private static void enableJITOptimizations() {
        // compareAndSet lets only the first call submit the warmup, even if initialize runs twice.
        // The other steps in initialize have no such guard and would schedule their periodic tasks
        // again.
        if (JIT_WARMED.compareAndSet(false, true)) {
            OPTIMIZATION_EXECUTOR.submit(() -> {
                performJITWarmup();
                optimizeHotspotCompilation();
                enableAdvancedJITFeatures();
            });
        }
    }

    /**
     * Executa warmup do JIT compiler
     */
    private static void performJITWarmup() {
        try {
            // Executar operações intensivas para "aquecer" o JIT
            for (int i = 0; i < (ULTRA_MODE ? 5000 : 2500); i++) {
                performHotOperations(i);

                // Controle de rate para não sobrecarregar
                if (i % 500 == 0) {
                    Thread.sleep(5);
                }
            }
        } catch (Exception e) {
            // Ignorar erros de warmup
        }
    }

    /**
     * Executa operações quentes para otimização JIT
     */
    private static void performHotOperations(int iteration) {
        // Operações que serão otimizadas pelo JIT
        String str = "jit_warmup_" + iteration;
        str.hashCode();
        str.length();
        // The string is at least 12 characters ("jit_warmup_" plus a digit), so this always cuts
        // to 10. The min only guards the bound.
        str.substring(0, Math.min(10, str.length()));

        // Operações de boxing
        Integer.valueOf(iteration % 10000);
        Long.valueOf(iteration * 1000L);
        Double.valueOf(iteration * 0.001);

        // Operações matemáticas
        Math.max(iteration, 1000);
        Math.min(iteration, 100000);
        Math.sqrt(iteration);

        // Operações de sistema
        System.currentTimeMillis();
        System.nanoTime();
    }

    /**
     * Otimiza compilação HotSpot
     */
    private static void optimizeHotspotCompilation() {
        // Configurar propriedades do compilador JIT
        System.setProperty("java.compiler", "NONE");
        System.setProperty("sun.management.compiler", "HotSpot 64-Bit Tiered Compilers");

        if (ULTRA_MODE) {
            // Configurações específicas para ultra-desempenho
            System.setProperty("jdk.internal.vm.compiler.DisableIntrinsics", "");
            System.setProperty("jdk.internal.vm.compiler.EnableIntrinsics", "*");
        }
    }

    /**
     * Ativa recursos avançados de JIT
     */
    private static void enableAdvancedJITFeatures() {
        // Configurar inlining agressivo para máximo desempenho
        System.setProperty("jdk.internal.lambda.dumpProxyClasses", "");
        System.setProperty("java.lang.invoke.MethodHandle.COMPILE_THRESHOLD", "0");
        System.setProperty("java.lang.invoke.MethodHandle.DONT_INLINE_THRESHOLD", "30");
    }

    /**
     * Configura modo de ultra-performance
     */
    private static void configureUltraPerformanceMode() {
        if (ULTRA_MODE) {
            // This runs after revolutionizeJVMPerformance and configureGCParameters, so in
            // ULTRA_MODE its values replace theirs. IntegerCache.high goes from 131071 to 262143,
            // jdk.nio.maxCachedBufferSize from 16777216 to 33554432, and PerfDataMemorySize from
            // 33554432 to 67108864. Moving this step earlier would reverse which value stays.
            enableUltraOptimizations();
            configureUltraMemorySettings();
            enableUltraParallelism();
        }
    }

    /**
     * Ativa otimizações ultra
     */
    private static void enableUltraOptimizations() {
        System.setProperty("renrelio.ultra.performance", "true");
        System.setProperty("jdk.internal.perf.PerfDataMemorySize", "67108864");
        System.setProperty("sun.perfdata.buffer.size", "67108864");
    }

    /**
     * Configura configurações especiais de memória para modo ultra
     */
    private static void configureUltraMemorySettings() {
        System.setProperty("jdk.nio.maxCachedBufferSize", "33554432");
        System.setProperty("sun.nio.MaxDirectMemorySize", "4294967296");
        System.setProperty("java.lang.Integer.IntegerCache.high", "262143");
    }

    /**
     * Ativa paralelismo ultra
     */
    private static void enableUltraParallelism() {
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism",
                          String.valueOf(CPU_CORES * 4));
        System.setProperty("jdk.virtualThreadScheduler.parallelism",
                          String.valueOf(CPU_CORES * 4));
        System.setProperty("jdk.virtualThreadScheduler.maxPoolSize",
                          String.valueOf(CPU_CORES * 8));
    }

    /**
     * Inicia otimizações contínuas
     */
    private static void startContinuousOptimization() {
        // The first run is 60 seconds after initialize, then every 180 seconds.
        CRITICAL_SCHEDULER.scheduleAtFixedRate(
            PerformanceOptimizer::performContinuousOptimizations,
            60, 180, TimeUnit.SECONDS
        );
    }

    /**
     * Realiza otimizações contínuas
     */
    private static void performContinuousOptimizations() {
        // The count is incremented before the try, so failed runs still count. Deep optimization
        // fires on runs 20, 40 and so on. With a 60-second start and a 180-second period, the
        // first one comes at 60 + 19 * 180 = 3480 seconds.
        OPTIMIZATION_COUNT.incrementAndGet();

        try {
            // Otimizar desempenho baseado no uso atual
            optimizeRuntimePerformance();

            // Limpar caches obsoletos
            cleanupPerformanceCaches();

            // Ajustar configurações baseado na carga
            adaptiveOptimization();

            // Realizar análise de desempenho periódica
            if (OPTIMIZATION_COUNT.get() % 20 == 0) {
                performDeepOptimization();
            }

        } catch (Exception e) {
            // Ignorar erros de otimização contínua
        }
    }

    /**
     * Otimiza desempenho runtime baseado em métricas atuais
     */
    private static void optimizeRuntimePerformance() {
        // Monitorar métricas de sistema
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long usedMemory = totalMemory - freeMemory;

        // This is the ratio of used heap to currently committed heap (totalMemory), not to
        // maxMemory. Example: 850 MB used of 1000 MB committed gives 0.85, which is not above
        // 0.85, so the standard branch is taken.
        double memoryUsage = (double) usedMemory / totalMemory;

        // Ajustar estratégia baseado no uso de memória
        if (memoryUsage > 0.85) {
            performEmergencyOptimization();
        } else if (memoryUsage > 0.7) {
            performStandardOptimization();
        } else {
            performLightOptimization();
        }
    }

    /**
     * Executa otimização de emergência
     */
    private static void performEmergencyOptimization() {
        // Limpeza agressiva de caches
        PERFORMANCE_CACHE.clear();
        METHOD_CACHE.clear();
        FIELD_CACHE.clear();

        // Forçar GC
        System.gc();
        System.runFinalization();
    }

    /**
     * Executa otimização padrão
     */
    private static void performStandardOptimization() {
        // Remover entradas temporárias
        cleanupPerformanceCaches();

        // Otimizar caches pequenos
        optimizeIntegerCache();

        // GC gentil
        System.gc();
    }

    /**
     * Executa otimização leve
     */
    private static void performLightOptimization() {
        // Apenas otimizações não-intrusivas
        if (PERFORMANCE_CACHE.size() > (ULTRA_MODE ? 200000 : 100000)) {
            cleanupPerformanceCaches();
        }
    }

    /**
     * Limpa caches de desempenho
     */
    private static void cleanupPerformanceCaches() {
        // This uses the same scheme with 5: the preload_ keys whose hash is a multiple of 5, of
        // either sign, are always the ones removed. Repeated calls trim nothing more unless those
        // keys return.
        PERFORMANCE_CACHE.entrySet().removeIf(entry ->
            entry.getKey().startsWith("temp_") ||
            (entry.getKey().startsWith("preload_") && entry.getKey().hashCode() % 5 == 0)
        );
    }

    /**
     * Ajusta otimizações adaptativamente
     */
    private static void adaptiveOptimization() {
        // Levels come only from adjustPerformanceLevel, so they range from 1 to 3. Any other value
        // matches no case and does nothing.
        int currentLevel = PERFORMANCE_LEVEL.get();

        switch (currentLevel) {
            case 3 -> performHighPerformanceOptimizations();
            case 2 -> performMediumPerformanceOptimizations();
            case 1 -> performLowPerformanceOptimizations();
        }
    }

    /**
     * Executa otimizações de alto desempenho
     */
    private static void performHighPerformanceOptimizations() {
        // The returned Future is dropped, so an exception thrown inside the task is held there and
        // never reported.
        OPTIMIZATION_EXECUTOR.submit(() -> {
            // Pré-carregar mais objetos
            preloadAdditionalClasses();

            // Expandir caches
            expandCaches();

            // Ativar recursos avançados
            enableAdvancedFeatures();
        });
    }

    /**
     * Executa otimizações de desempenho médio
     */
    private static void performMediumPerformanceOptimizations() {
        OPTIMIZATION_EXECUTOR.submit(() -> {
            // Remover entradas expandidas do cache
            optimizeExistingCaches();

            // Warmup padrão
            performStandardWarmup();
        });
    }

    /**
     * Executa otimizações de baixo desempenho
     */
    private static void performLowPerformanceOptimizations() {
        // Economizar recursos
        reduceCacheSize();

        // Desabilitar recursos não essenciais
        disableNonEssentialFeatures();
    }

    /**
     * Pré-carrega classes adicionais
     */
    private static void preloadAdditionalClasses() {
        String[] additionalClasses = {
            "java.util.concurrent.locks.ReentrantLock",
            "java.util.concurrent.locks.ReadWriteLock",
            "java.util.concurrent.atomic.AtomicReference",
            "java.lang.ref.WeakReference",
            "java.lang.ref.SoftReference"
        };

        for (String className : additionalClasses) {
            try {
                Class<?> clazz = Class.forName(className);
                PERFORMANCE_CACHE.put("additional_" + className, clazz);
            } catch (Exception e) {
                // Ignorar classes não disponíveis
            }
        }
    }

    /**
     * Expande caches existentes
     */
    private static void expandCaches() {
        // Adicionar mais entradas ao cache principal
        for (int i = 0; i < 10000; i++) {
            // The keys expanded_0 to expanded_9999 are fixed, so repeated runs overwrite the same
            // 10000 entries instead of growing the map. Level 2 removes them again in
            // optimizeExistingCaches.
            PERFORMANCE_CACHE.put("expanded_" + i, i);
        }
    }

    /**
     * Ativa recursos avançados
     */
    private static void enableAdvancedFeatures() {
        System.setProperty("renrelio.advanced.features", "true");
    }

    /**
     * Otimiza caches existentes
     */
    private static void optimizeExistingCaches() {
        PERFORMANCE_CACHE.entrySet().removeIf(entry ->
            entry.getKey().startsWith("expanded_")
        );
    }

    /**
     * Performa warmup padrão
     */
    private static void performStandardWarmup() {
        for (int i = 0; i < 5000; i++) {
            performHotOperations(i);
        }
    }

    /**
     * Reduz tamanho dos caches
     */
    private static void reduceCacheSize() {
        // The threshold is 25000 in every mode. Above it the whole cache is cleared, preloaded and
        // hardware entries included.
        if (PERFORMANCE_CACHE.size() > 25000) {
            PERFORMANCE_CACHE.clear();
        }
    }

    /**
     * Desabilita recursos não essenciais
     */
    private static void disableNonEssentialFeatures() {
        // Level 3 sets this flag to true and level 1 sets it to false. Level 2 leaves the last
        // value in place.
        System.setProperty("renrelio.advanced.features", "false");
    }

    /**
     * Realiza otimização profunda
     */
    private static void performDeepOptimization() {
        OPTIMIZATION_EXECUTOR.submit(() -> {
            try {
                // Limpar caches grandes do ClassLoader
                optimizeClassLoaderCache();

                // Otimizar estruturas internas
                performMemoryDefragmentation();

                // Ajustar parâmetros baseados em métricas
                optimizeThreadPools();

            } catch (Exception e) {
                // Ignorar erros de otimização profunda
            }
        });
    }

    /**
     * Otimiza cache do ClassLoader
     */
    private static void optimizeClassLoaderCache() {
        try {
            ClassLoader systemLoader = ClassLoader.getSystemClassLoader();

            // Usar reflexão para acessar campos internos do ClassLoader
            Class<?> loaderClass = systemLoader.getClass();
            // getDeclaredFields covers only the exact class, so the walk climbs through the
            // superclasses, stopping before Object.
            while (loaderClass != null && loaderClass != Object.class) {
                Field[] fields = loaderClass.getDeclaredFields();
                for (Field field : fields) {
                    if (Map.class.isAssignableFrom(field.getType())) {
                        // Any exception here, such as one from setAccessible, leaves through the
                        // outer catch. The remaining fields and superclasses are then not visited.
                        field.setAccessible(true);
                        Object cache = field.get(systemLoader);

                        // The instanceof check also skips fields whose value is null.
                        if (cache instanceof Map<?, ?> cacheMap) {

                            // Limpar caches de reflexão próprios se o do ClassLoader for muito grande
                            if (cacheMap.size() > (ULTRA_MODE ? 50000 : 25000)) {
                                METHOD_CACHE.clear();
                                FIELD_CACHE.clear();
                            }
                        }
                    }
                }
                loaderClass = loaderClass.getSuperclass();
            }
        } catch (Exception e) {
            // Ignorar erros de otimização de cache de classes
        }
    }

    /**
     * Realiza desfragmentação de memória
     */
    private static void performMemoryDefragmentation() {
        // Executado apenas quando Unsafe está disponível
        if (UNSAFE != null) {
            // This sleeps 150 ms in total on the executor thread running the deep optimization
            // task.
            try {
                // Forçar compactação de heap se possível
                System.gc();
                Thread.sleep(100);

                // Executar finalização pendente
                System.runFinalization();
                Thread.sleep(50);
            } catch (Exception e) {
                // Ignorar erros de desfragmentação
            }
        }
    }

    /**
     * Otimiza pools de threads
     */
    private static void optimizeThreadPools() {
        try {
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            // The threshold scales with cores: on 8 cores, more than 80 live threads triggers a
            // collection.
            long[] threadIds = threadBean.getAllThreadIds();

            // Monitor contagem de threads
            if (threadIds.length > CPU_CORES * 10) {
                // Muitas threads - otimizar
                System.gc();
            }
        } catch (Exception e) {
            // Ignorar erros de otimização de threads
        }
    }

    /**
     * Otimiza cache de inteiros dinamicamente
     */
    private static void optimizeIntegerCache() {
        // Limite baseado na memória disponível
        int cacheSize = ULTRA_MODE ? 131071 : HIGH_END ? 65535 : 32767;

        // Pré-popular cache de inteiros comuns
        for (int i = -128; i <= cacheSize; i++) {
            // For the smallest range, -128 to 32767, this makes 32896 calls, with a 1 ms pause at
            // i = 0, 10000, 20000 and 30000. It runs on whichever thread calls
            // performStandardOptimization, including the scheduler thread.
            Integer.valueOf(i);

            // Controle de rate
            if (i % 10000 == 0) {
                try { Thread.sleep(1); } catch (Exception e) { /* ignore */ }
            }
        }

        for (long l = -128; l <= 1023; l++) {
            Long.valueOf(l);
        }
    }

    /**
     * Ativa monitoramento de desempenho
     */
    private static void enablePerformanceMonitoring() {
        // This runs every 30 seconds, starting 30 seconds after initialize. Each run overwrites
        // the published system properties.
        CRITICAL_SCHEDULER.scheduleAtFixedRate(
            PerformanceOptimizer::monitorPerformanceMetrics,
            30, 30, TimeUnit.SECONDS
        );
    }

    /**
     * Monitora métricas de desempenho
     */
    private static void monitorPerformanceMetrics() {
        try {
            // Coletar métricas básicas
            long optimizations = OPTIMIZATION_COUNT.get();
            long memoryOpts = MEMORY_OPTIMIZATIONS.get();
            // ConcurrentHashMap.size is a snapshot and may be out of date while other threads
            // modify the map.
            int cacheSize = PERFORMANCE_CACHE.size();

            // Publicar métricas como propriedades do sistema
            System.setProperty("renrelio.performance.optimizations", String.valueOf(optimizations));
            System.setProperty("renrelio.performance.memory_opts", String.valueOf(memoryOpts));
            System.setProperty("renrelio.performance.cache_size", String.valueOf(cacheSize));

            // Monitorar GC
            if (GC_BEANS != null) {
                // GC_BEANS stays null until initializeManagementBeans runs. A collector whose time
                // is undefined reports -1, which lowers the sum by one.
                long totalGCTime = 0;
                for (GarbageCollectorMXBean gcBean : GC_BEANS) {
                    totalGCTime += gcBean.getCollectionTime();
                }
                System.setProperty("renrelio.performance.gc_time", String.valueOf(totalGCTime));
            }

        } catch (Exception e) {
            // Ignorar erros de monitoramento
        }
    }

    /**
     * Desliga o sistema de otimização de desempenho
     */
    public static void shutdown() {
        // Both pools stop accepting work before either wait begins, so a scheduled task cannot
        // hand new work to the executor during the wait. By default the scheduler cancels its
        // periodic tasks on shutdown. Each wait is at most 5 seconds, 10 in total. The pools are
        // static final and cannot restart, so a later initialize fails when it schedules work.
        CRITICAL_SCHEDULER.shutdown();
        OPTIMIZATION_EXECUTOR.shutdown();

        try {
            if (!CRITICAL_SCHEDULER.awaitTermination(5, TimeUnit.SECONDS)) {
                CRITICAL_SCHEDULER.shutdownNow();
            }
            if (!OPTIMIZATION_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                OPTIMIZATION_EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            CRITICAL_SCHEDULER.shutdownNow();
            OPTIMIZATION_EXECUTOR.shutdownNow();
            // This restores the interrupt flag that was cleared when InterruptedException was
            // thrown.
            Thread.currentThread().interrupt();
        }
    }
}
