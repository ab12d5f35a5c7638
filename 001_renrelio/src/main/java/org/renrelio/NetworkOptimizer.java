/*
 * Tunes a Netty-based networking setup. It writes Netty and application system properties, builds
 * a pooled direct allocator and creates boss and worker event loop groups. It also prepares
 * template client and server bootstraps, then keeps several static caches in check with periodic
 * tasks. initialize runs its steps in a fixed order: the properties, the allocator and the groups
 * are set up synchronously first, because the tasks later submitted to NETWORK_EXECUTOR read
 * OPTIMIZED_ALLOCATOR, BOSS_GROUP and WORKER_GROUP from static fields. Those tasks run
 * asynchronously, so caches may still be filling when initialize returns. shutdown stops both
 * pools, releases the cached buffers and shuts down the groups.
 */
package org.renrelio;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.MultithreadEventExecutorGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class NetworkOptimizer {
    
    private static final int CPU_CORES = Runtime.getRuntime().availableProcessors();
    private static final long MAX_MEMORY = Runtime.getRuntime().maxMemory();
    /**
     * Tiers come from the maximum heap size: above 16 GiB turns on ULTRA_MODE, and above 8 GiB
     * turns on HIGH_END. For example, a 12 GiB heap gives HIGH_END only, so BUFFER_SIZE is 16384
     * and MAX_CONNECTIONS is 500.
     */
    private static final boolean ULTRA_MODE = MAX_MEMORY > 16L * 1024 * 1024 * 1024;
    private static final boolean HIGH_END = MAX_MEMORY > 8L * 1024 * 1024 * 1024;
    /**
     * This only tests that the Epoll class can be loaded. createOptimizedEventLoopGroups also
     * requires an os.name containing "linux" before it picks epoll.
     */
    private static final boolean EPOLL_AVAILABLE = isEpollAvailable();
    /**
     * Capped at four threads, so 16 cores give 4 and 2 cores give 2.
     */
    private static final int OPTIMAL_THREADS = Math.min(CPU_CORES, 4);
    /**
     * Also used as the allocator page size and as the base for derived sizes; for example, the
     * ultra tier's chunkSize property is 32768 * 64 = 2097152.
     */
    private static final int BUFFER_SIZE = ULTRA_MODE ? 32768 : HIGH_END ? 16384 : 8192;
    private static final int MAX_CONNECTIONS = ULTRA_MODE ? 1000 : HIGH_END ? 500 : 250;
    
    /**
     * Holds min(2, cores) daemon threads for one-off setup tasks. Being daemons, they do not keep
     * the JVM alive.
     */
    private static final ExecutorService NETWORK_EXECUTOR = Executors.newFixedThreadPool(
        Math.min(2, CPU_CORES), r -> {
            Thread t = new Thread(r, "Network-Optimizer");
            t.setDaemon(true);
            t.setPriority(4);
            return t;
        });
    
    /**
     * All periodic trim and metrics tasks share this single thread, so they run one after another
     * and a slow run delays the rest.
     */
    private static final ScheduledExecutorService NETWORK_SCHEDULER = Executors.newScheduledThreadPool(1, r -> {
        Thread t = new Thread(r, "Network-Scheduler");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    
    /**
     * These counters are copied into system properties by monitorNetworkPerformance.
     */
    private static final AtomicLong OPTIMIZED_CONNECTIONS = new AtomicLong(0);
    private static final AtomicLong BUFFER_OPTIMIZATIONS = new AtomicLong(0);
    private static final AtomicLong PIPELINE_OPTIMIZATIONS = new AtomicLong(0);
    /**
     * Ensures only the first initialize call sets the optimized property.
     */
    private static final AtomicBoolean NETTY_OPTIMIZED = new AtomicBoolean(false);

    /**
     * The caches are keyed by fixed strings and are trimmed by scheduled tasks that clear whole
     * maps rather than evicting entries by age.
     */
    private static final ConcurrentHashMap<String, EventLoopGroup> EVENT_LOOP_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Bootstrap> BOOTSTRAP_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ServerBootstrap> SERVER_BOOTSTRAP_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ChannelFuture> CONNECTION_CACHE = new ConcurrentHashMap<>();
    /**
     * Holds direct buffers taken from OPTIMIZED_ALLOCATOR. Whoever removes an entry owns it and
     * must release it, as both enableBufferPooling and shutdown do.
     */
    private static final ConcurrentHashMap<String, ByteBuf> BUFFER_CACHE = new ConcurrentHashMap<>();
    
    /**
     * Null until createOptimizedEventLoopGroups runs, which is why shutdown checks both groups for
     * null.
     */
    private static EventLoopGroup BOSS_GROUP;
    private static EventLoopGroup WORKER_GROUP;
    private static PooledByteBufAllocator OPTIMIZED_ALLOCATOR;
    
    public static void initialize() {
        
        revolutionizeNettyPerformance();
        optimizeEventLoopGroups();
        accelerateBootstrapCreation();
        implementAdvancedBuffering();
        optimizeChannelPipelines();
        enableConnectionPooling();
        configureUltraNetworkMode();
        startNetworkOptimization();
        enableNetworkMonitoring();
        
    }
    
    private static boolean isEpollAvailable() {
        try {
            Class.forName("io.netty.channel.epoll.Epoll");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    private static void revolutionizeNettyPerformance() {
        
        optimizeNettySystemProperties();
        configureAdvancedAllocator();
        enableUltraFastSerialization();
        optimizeEventLoopConfiguration();
        
    }
    
    /**
     * Each value is written as a string into JVM-wide properties, with the numbers derived from
     * OPTIMAL_THREADS, BUFFER_SIZE and ULTRA_MODE. On the HIGH_END tier, for example, this gives
     * pageSize 16384, maxOrder 8, chunkSize 1048576 and maxCachedBufferCapacity 32768.
     */
    private static void optimizeNettySystemProperties() {
        System.setProperty("io.netty.leakDetection.level", "DISABLED");
        System.setProperty("io.netty.buffer.checkAccessible", "false");
        System.setProperty("io.netty.buffer.checkBounds", "false");
        System.setProperty("io.netty.noUnsafe", "false");
        System.setProperty("io.netty.tryReflectionSetAccessible", "true");
        System.setProperty("io.netty.noKeySetOptimization", "false");
        System.setProperty("io.netty.selectorAutoRebuildThreshold", "0");
        System.setProperty("io.netty.eventLoopThreads", String.valueOf(OPTIMAL_THREADS));
        System.setProperty("io.netty.allocator.type", "pooled");
        System.setProperty("io.netty.allocator.numDirectArenas", String.valueOf(OPTIMAL_THREADS));
        System.setProperty("io.netty.allocator.numHeapArenas", String.valueOf(OPTIMAL_THREADS));
        System.setProperty("io.netty.allocator.pageSize", String.valueOf(BUFFER_SIZE));
        System.setProperty("io.netty.allocator.maxOrder", ULTRA_MODE ? "9" : "8");
        System.setProperty("io.netty.allocator.chunkSize", String.valueOf(BUFFER_SIZE * 64));
        System.setProperty("io.netty.allocator.smallCacheSize", String.valueOf(ULTRA_MODE ? 256 : 128));
        System.setProperty("io.netty.allocator.normalCacheSize", String.valueOf(ULTRA_MODE ? 64 : 32));
        System.setProperty("io.netty.allocator.maxCachedBufferCapacity", String.valueOf(BUFFER_SIZE * 2));
        System.setProperty("io.netty.allocator.cacheTrimInterval", "8192");
        System.setProperty("io.netty.recycler.maxCapacityPerThread", String.valueOf(ULTRA_MODE ? 4096 : 2048));
        System.setProperty("io.netty.recycler.maxSharedCapacityFactor", "2");
        System.setProperty("io.netty.recycler.linkCapacity", "16");
        System.setProperty("io.netty.recycler.ratio", "8");
    }
    
    private static void configureAdvancedAllocator() {
        // The arguments in order are preferDirect, heap arenas, direct arenas, page size, max
        // order, small cache size, normal cache size, use cache for all threads, and direct memory
        // alignment. Chunk size is the page size shifted left by max order: 32768 << 9 is 16 MiB
        // in ultra mode, and 16384 << 8 is 4 MiB on HIGH_END.
        OPTIMIZED_ALLOCATOR = new PooledByteBufAllocator(
            true,
            OPTIMAL_THREADS,
            OPTIMAL_THREADS,
            BUFFER_SIZE,
            ULTRA_MODE ? 9 : 8,
            ULTRA_MODE ? 256 : 128,
            ULTRA_MODE ? 64 : 32,
            true,
            0
        );
    }
    
    private static void enableUltraFastSerialization() {
        System.setProperty("io.netty.handler.codec.compression.Brotli.useJdkZlibDecoder", "false");
        System.setProperty("io.netty.handler.codec.compression.Zstd.useJdkZlibDecoder", "false");
        System.setProperty("io.netty.handler.codec.json.JsonObjectDecoder.maxObjectLength", String.valueOf(BUFFER_SIZE * 4));
    }
    
    private static void optimizeEventLoopConfiguration() {
        System.setProperty("io.netty.eventLoop.maxPendingTasks", String.valueOf(ULTRA_MODE ? 16384 : 8192));
        System.setProperty("io.netty.eventExecutor.maxPendingTasks", String.valueOf(ULTRA_MODE ? 16384 : 8192));
    }
    
    private static void optimizeEventLoopGroups() {
        
        createOptimizedEventLoopGroups();
        configureEventLoopOptimizations();
        enableEventLoopCaching();
        
    }
    
    private static void createOptimizedEventLoopGroups() {
        
        DefaultThreadFactory bossFactory = new DefaultThreadFactory("NettyBoss", true, Thread.NORM_PRIORITY);
        DefaultThreadFactory workerFactory = new DefaultThreadFactory("NettyWorker", true, Thread.NORM_PRIORITY - 1);
        
        // Epoll is used only when its class loads and the OS is Linux; every other case uses NIO.
        // One boss thread accepts connections, and OPTIMAL_THREADS workers handle I/O.
        if (EPOLL_AVAILABLE && System.getProperty("os.name").toLowerCase().contains("linux")) {
            BOSS_GROUP = new EpollEventLoopGroup(1, bossFactory);
            WORKER_GROUP = new EpollEventLoopGroup(OPTIMAL_THREADS, workerFactory);
        } else {
            BOSS_GROUP = new NioEventLoopGroup(1, bossFactory);
            WORKER_GROUP = new NioEventLoopGroup(OPTIMAL_THREADS, workerFactory);
        }
        
        // Clearing EVENT_LOOP_CACHE does not stop these groups, since BOSS_GROUP and WORKER_GROUP
        // still reference them.
        EVENT_LOOP_CACHE.put("boss", BOSS_GROUP);
        EVENT_LOOP_CACHE.put("worker", WORKER_GROUP);
    }
    
    private static void configureEventLoopOptimizations() {
        
        // Submitted only after both groups exist, because createOptimizedEventLoopGroups has
        // already returned. Any failure is swallowed and the loops keep their defaults.
        NETWORK_EXECUTOR.submit(() -> {
            try {
                optimizeEventLoopInternals(BOSS_GROUP);
                optimizeEventLoopInternals(WORKER_GROUP);
            } catch (Exception e) {
            }
        });
    }
    
    private static void optimizeEventLoopInternals(EventLoopGroup group) {
        try {
            // Reads the group's private "children" array to reach each event loop
            Field childrenField = MultithreadEventExecutorGroup.class.getDeclaredField("children");
            // Any reflection failure, such as an absent or inaccessible field, falls into the
            // catch and leaves the group untouched.
            childrenField.setAccessible(true);
            Object[] children = (Object[]) childrenField.get(group);
            
            for (Object child : children) {
                if (child != null) {
                    optimizeEventLoop(child);
                }
            }
            
        } catch (Exception e) {
        }
    }
    
    private static void optimizeEventLoop(Object eventLoop) {
        try {
            Class<?> eventLoopClass = eventLoop.getClass();
            
            // getMethod finds public methods only. A loop class without a public setIoRatio throws
            // NoSuchMethodException, which is caught silently. The ratio is the share of loop time
            // given to I/O over queued tasks: 70 in ultra mode, otherwise 50.
            Method setIoRatioMethod = eventLoopClass.getMethod("setIoRatio", int.class);
            setIoRatioMethod.invoke(eventLoop, ULTRA_MODE ? 70 : 50);
        } catch (Exception e) {
        }
    }
    
    private static void enableEventLoopCaching() {
        
        NETWORK_EXECUTOR.submit(() -> {
            try {
                // Maps worker_0 to worker_{n-1} all to the same WORKER_GROUP. With four threads
                // the cache holds six entries (boss, worker, worker_0 to worker_3), below the
                // clear threshold of 20 in optimizeNetworkCaches.
                for (int i = 0; i < OPTIMAL_THREADS; i++) {
                    EVENT_LOOP_CACHE.put("worker_" + i, WORKER_GROUP);
                }
            } catch (Exception e) {
            }
        });
    }
    
    private static void accelerateBootstrapCreation() {
        
        createOptimizedBootstraps();
        enableBootstrapCaching();
        configureChannelOptions();
        
    }
    
    private static void createOptimizedBootstraps() {
        
        NETWORK_EXECUTOR.submit(() -> {
            try {
                Bootstrap clientBootstrap = new Bootstrap();
                // The channel class is chosen from the worker group's type so the transport
                // matches the group. The bootstrap is only configured here, never connected, and
                // is kept as a template.
                clientBootstrap.group(WORKER_GROUP)
                    .channel(WORKER_GROUP instanceof EpollEventLoopGroup ? EpollSocketChannel.class : NioSocketChannel.class)
                    .option(ChannelOption.ALLOCATOR, OPTIMIZED_ALLOCATOR)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000);
                
                BOOTSTRAP_CACHE.put("client", clientBootstrap);
                
                ServerBootstrap serverBootstrap = new ServerBootstrap();
                // SO_BACKLOG limits queued pending accepts to 128. The childOption values apply to
                // each accepted connection rather than to the listening socket.
                serverBootstrap.group(BOSS_GROUP, WORKER_GROUP)
                    .channel(WORKER_GROUP instanceof EpollEventLoopGroup ? EpollServerSocketChannel.class : NioServerSocketChannel.class)
                    .option(ChannelOption.ALLOCATOR, OPTIMIZED_ALLOCATOR)
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childOption(ChannelOption.TCP_NODELAY, true);
                
                SERVER_BOOTSTRAP_CACHE.put("server", serverBootstrap);
                
            } catch (Exception e) {
            }
        });
    }
    
    private static void enableBootstrapCaching() {
        
        // First runs after 300 seconds, then every 300 seconds. Over its threshold a map is
        // cleared whole, not trimmed down to the limit.
        NETWORK_SCHEDULER.scheduleAtFixedRate(() -> {
            try {
                if (BOOTSTRAP_CACHE.size() > 10) {
                    BOOTSTRAP_CACHE.clear();
                }
                if (SERVER_BOOTSTRAP_CACHE.size() > 5) {
                    SERVER_BOOTSTRAP_CACHE.clear();
                }
            } catch (Exception e) {
            }
        }, 300, 300, TimeUnit.SECONDS);
    }
    
    private static void configureChannelOptions() {
        System.setProperty("io.netty.channel.defaultChannelId", "optimized");
        System.setProperty("io.netty.channel.maxMessagesPerRead", String.valueOf(ULTRA_MODE ? 16 : 8));
    }
    
    private static void implementAdvancedBuffering() {
        
        optimizeBufferAllocation();
        enableBufferPooling();
        configureDirectBuffers();
        
    }
    
    private static void optimizeBufferAllocation() {
        
        NETWORK_EXECUTOR.submit(() -> {
            try {
                // Pre-allocates 50 buffers in ultra mode (50 * 32768 = 1638400 bytes of direct
                // memory), otherwise 25. The 5 ms pauses fall at i = 0, 10, 20 and so on, which is
                // five pauses for 50 buffers.
                for (int i = 0; i < (ULTRA_MODE ? 50 : 25); i++) {
                    ByteBuf buffer = OPTIMIZED_ALLOCATOR.directBuffer(BUFFER_SIZE);
                    BUFFER_CACHE.put("buffer_" + i, buffer);
                    
                    if (i % 10 == 0) {
                        Thread.sleep(5);
                    }
                }
            } catch (Exception e) {
            }
        });
    }
    
    private static void enableBufferPooling() {
        
        NETWORK_SCHEDULER.scheduleAtFixedRate(() -> {
            try {
                // The threshold is 100 entries in ultra mode, otherwise 50. remove(key, buffer)
                // succeeds only while the entry still holds that same buffer, so each buffer is
                // released at most once. Because a negative hashCode gives a negative remainder,
                // only keys whose hash is an exact multiple of 3 are dropped.
                if (BUFFER_CACHE.size() > (ULTRA_MODE ? 100 : 50)) {
                    BUFFER_CACHE.forEach((key, buffer) -> {
                        if (key.hashCode() % 3 == 0 && BUFFER_CACHE.remove(key, buffer)) {
                            buffer.release();
                        }
                    });
                }
            } catch (Exception e) {
            }
        }, 60, 60, TimeUnit.SECONDS);
    }
    
    private static void configureDirectBuffers() {
        System.setProperty("io.netty.buffer.bytebuf.checkAccessible", "false");
        System.setProperty("io.netty.buffer.checkBounds", "false");
    }
    
    private static void optimizeChannelPipelines() {
        
        enablePipelineOptimizations();
        configurePipelineHandlers();
        
    }
    
    private static void enablePipelineOptimizations() {
        
        // Counts calls to this method; one initialize call adds exactly one.
        PIPELINE_OPTIMIZATIONS.incrementAndGet();
        
        System.setProperty("io.netty.channel.pipeline.estimatorEnabled", "false");
    }
    
    private static void configurePipelineHandlers() {
        
        System.setProperty("io.netty.handler.timeout.enabled", "false");
        System.setProperty("io.netty.handler.ssl.openssl.useKeyManagerFactory", "false");
    }
    
    private static void enableConnectionPooling() {
        
        configureConnectionLimits();
        enableConnectionCaching();
        
    }
    
    private static void configureConnectionLimits() {
        
        // MAX_CONNECTIONS follows the heap tier: 1000, 500 or 250.
        System.setProperty("io.netty.channel.maxConnections", String.valueOf(MAX_CONNECTIONS));
        System.setProperty("io.netty.channel.connectionTimeout", "5000");
    }
    
    private static void enableConnectionCaching() {
        
        NETWORK_SCHEDULER.scheduleAtFixedRate(() -> {
            try {
                // After a clear, OPTIMIZED_CONNECTIONS is set to the new size of zero, so the
                // published count shows 0 until entries return.
                if (CONNECTION_CACHE.size() > MAX_CONNECTIONS) {
                    CONNECTION_CACHE.clear();
                }
                
                OPTIMIZED_CONNECTIONS.set(CONNECTION_CACHE.size());
                
            } catch (Exception e) {
            }
        }, 120, 120, TimeUnit.SECONDS);
    }
    
    private static void configureUltraNetworkMode() {
        
        // Ultra-only properties are skipped entirely below 16 GiB of heap.
        if (ULTRA_MODE) {
            enableUltraNetworkOptimizations();
        }
    }
    
    private static void enableUltraNetworkOptimizations() {
        System.setProperty("io.netty.transport.noNative", "false");
        System.setProperty("io.netty.channel.epoll.linuxPacketInfo", "true");
        System.setProperty("io.netty.channel.unix.maxBytesPerGatheringWrite", String.valueOf(BUFFER_SIZE * 2));
    }
    
    private static void startNetworkOptimization() {
        
        // First run after 60 seconds, then every 180, on the same single scheduler thread as the
        // trim tasks.
        NETWORK_SCHEDULER.scheduleAtFixedRate(() -> {
            performNetworkOptimizations();
        }, 60, 180, TimeUnit.SECONDS);
        
    }
    
    /**
     * The catch matters because a run of scheduleAtFixedRate that throws suppresses all later
     * runs.
     */
    private static void performNetworkOptimizations() {
        try {
            optimizeNetworkCaches();
            monitorNetworkPerformance();
            
        } catch (Exception e) {
        }
    }
    
    private static void optimizeNetworkCaches() {
        if (EVENT_LOOP_CACHE.size() > 20) {
            EVENT_LOOP_CACHE.clear();
        }
        
        // Counts runs of the periodic task, not buffers handled.
        BUFFER_OPTIMIZATIONS.incrementAndGet();
    }
    
    private static void monitorNetworkPerformance() {
        long connections = OPTIMIZED_CONNECTIONS.get();
        long bufferOpts = BUFFER_OPTIMIZATIONS.get();
        long pipelineOpts = PIPELINE_OPTIMIZATIONS.get();
        
        // Publishes snapshots of the counters, so readers see values as of the last run.
        System.setProperty("renrelio.network.connections", String.valueOf(connections));
        System.setProperty("renrelio.network.buffer_opts", String.valueOf(bufferOpts));
        System.setProperty("renrelio.network.pipeline_opts", String.valueOf(pipelineOpts));
    }
    
    private static void enableNetworkMonitoring() {
        
        // compareAndSet lets only the first caller flip the flag, even when calls overlap.
        if (NETTY_OPTIMIZED.compareAndSet(false, true)) {
            System.setProperty("renrelio.network.optimized", "true");
        }
    }
    
    public static void shutdown() {
        // shutdown stops new submissions first. Each pool then gets up to five seconds before
        // shutdownNow interrupts its running tasks.
        NETWORK_EXECUTOR.shutdown();
        NETWORK_SCHEDULER.shutdown();
        
        try {
            if (!NETWORK_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                NETWORK_EXECUTOR.shutdownNow();
            }
            if (!NETWORK_SCHEDULER.awaitTermination(5, TimeUnit.SECONDS)) {
                NETWORK_SCHEDULER.shutdownNow();
            }
        } catch (InterruptedException e) {
            NETWORK_EXECUTOR.shutdownNow();
            NETWORK_SCHEDULER.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        // remove returns null when the trim task already took the entry, and the null check skips
        // a second release in that case.
        for (String key : BUFFER_CACHE.keySet()) {
            ByteBuf buffer = BUFFER_CACHE.remove(key);
            if (buffer != null) {
                buffer.release();
            }
        }
        
        // shutdownGracefully returns a future that is not awaited, so the event loop threads may
        // still be stopping when this method returns.
        if (BOSS_GROUP != null) {
            BOSS_GROUP.shutdownGracefully();
        }
        if (WORKER_GROUP != null) {
            WORKER_GROUP.shutdownGracefully();
        }
    }
    
}
