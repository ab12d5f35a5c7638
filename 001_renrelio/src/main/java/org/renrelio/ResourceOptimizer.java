/*
 * Warms in-memory caches of game asset files at startup and keeps them on disk between runs, all
 * on one daemon thread pool. initialize only submits background tasks, except for setting system
 * properties, so it returns before any loading finishes. Worker tasks read texture, model, sound
 * and shader files through the context class loader into concurrent maps keyed by asset path. A
 * parallel task merges previously saved maps from files under RESOURCE_CACHE_DIR without replacing
 * entries already present. A loop then saves each map every two minutes and thins oversized
 * texture and model maps, and shutdown stops the pool, interrupting that loop if it outlasts a
 * five-second wait.
 */
package org.renrelio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Extreme resource loading optimizer for maximum performance
 */
public class ResourceOptimizer {

    /**
     * Read once at class initialization and used only for the pool size, so a single-core machine
     * still gets two workers through Math.max.
     */
    private static final int CPU_CORES = Runtime.getRuntime().availableProcessors();
    private static final long MAX_MEMORY = Runtime.getRuntime().maxMemory();
    /**
     * Both thresholds compare against maxMemory, the JVM heap limit rather than physical RAM;
     * since 16 GiB exceeds 8 GiB, ULTRA_MODE true always implies HIGH_END true, which is why the
     * ternaries below test ULTRA_MODE first.
     */
    private static final boolean ULTRA_MODE = MAX_MEMORY > 16L * 1024L * 1024L * 1024L;
    /**
     * Example: a 12 GiB heap limit gives HIGH_END true and ULTRA_MODE false, so the texture map
     * starts with capacity 2500, the sound map with 500 and the shader map with 50.
     */
    private static final boolean HIGH_END = MAX_MEMORY > 8L * 1024L * 1024L * 1024L;

    // Ultra-fast resource loading executor
    private static final ExecutorService RESOURCE_EXECUTOR = Executors.newFixedThreadPool(
        Math.max(2, CPU_CORES),
        r -> {
            // Every worker gets the same name, so workers cannot be told apart by name in a thread
            // dump.
            Thread t = new Thread(r, "Resource-Optimizer");
            // Daemon workers do not keep the JVM alive, which matters because the caching loop
            // never ends on its own; anything cached since the last save is not written if the JVM
            // exits first.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY + 1);
            return t;
        }
    );

    // Performance counters
    private static final AtomicLong TEXTURE_OPTIMIZATIONS = new AtomicLong(0);
    /**
     * Each counter is read once, by enableResourceOptimizations; the model, sound and shader
     * counters rise per attempt whether or not a file was found.
     */
    private static final AtomicLong MODEL_OPTIMIZATIONS = new AtomicLong(0);
    private static final AtomicLong SOUND_OPTIMIZATIONS = new AtomicLong(0);
    private static final AtomicLong SHADER_OPTIMIZATIONS = new AtomicLong(0);

    // Ultra-fast resource caches
    private static final ConcurrentHashMap<String, Object> RESOURCE_CACHE = new ConcurrentHashMap<>();
    /**
     * The constructor argument is only an initial capacity, not a limit; the maps grow freely and
     * are trimmed only by optimizeResourceCaches.
     */
    private static final ConcurrentHashMap<String, byte[]> TEXTURE_CACHE = new ConcurrentHashMap<>(
        ULTRA_MODE ? 5000 : HIGH_END ? 2500 : 1000
    );
    /**
     * Model and shader maps hold decoded text while texture and sound maps hold raw bytes; model
     * keys are bare names like "block/cube_all", whereas texture keys are full paths like
     * "textures/block/stone.png".
     */
    private static final ConcurrentHashMap<String, String> MODEL_CACHE = new ConcurrentHashMap<>(
        ULTRA_MODE ? 2500 : HIGH_END ? 1250 : 500
    );
    private static final ConcurrentHashMap<String, byte[]> SOUND_CACHE = new ConcurrentHashMap<>(
        ULTRA_MODE ? 1000 : HIGH_END ? 500 : 250
    );
    /**
     * Shader keys keep their extension, e.g. "core/position.vsh", so one shader name can yield up
     * to three entries.
     */
    private static final ConcurrentHashMap<String, String> SHADER_CACHE = new ConcurrentHashMap<>(
        ULTRA_MODE ? 100 : HIGH_END ? 50 : 25
    );

    // Resource cache paths
    private static String RESOURCE_CACHE_DIR;
    /**
     * Guards loadResourceCaches so the saved files are merged at most once per JVM, even if
     * initialize runs again.
     */
    private static final AtomicBoolean RESOURCE_CACHE_LOADED = new AtomicBoolean(false);

    static {
        // The directory is fixed when the class is first initialized, so changing these system
        // properties later has no effect.
        initializeResourceCacheDirectory();
    }

    private static void initializeResourceCacheDirectory() {
        try {
            // With a launcher brand property set the working directory is used, otherwise the
            // .minecraft folder under the user's home; the chosen path always ends in a slash so
            // file names can be appended by concatenation.
            String gameDir = System.getProperty("minecraft.launcher.brand") != null ?
                System.getProperty("user.dir") :
                System.getProperty("user.home") + "/.minecraft";
            RESOURCE_CACHE_DIR = gameDir + "/renrelio/resources/";
        } catch (Exception e) {
            // System.getProperty can throw SecurityException under a security manager; this
            // fallback then uses a hidden folder in the home directory.
            RESOURCE_CACHE_DIR = System.getProperty("user.home") + "/.renrelio/resources/";
        }
    }

    /**
     * Initialize the ultimate resource optimization system
     */
    public static void initialize() {
        // Initialize resource cache system
        initializeResourceCache();

        // Massive parallel asset preloading
        massiveAssetPreloading();

        // Preload common textures
        preloadTextures();

        // Optimize model loading
        optimizeModels();

        // Preload sound effects
        preloadSounds();

        // Preload shader sources
        preloadShaders();

        // Accelerate resource discovery
        accelerateResourceLoading();

        // Set resource-related system properties
        enableResourceOptimizations();

        // Start background resource caching
        startResourceCaching();
    }

    /**
     * Initialize ultra-fast resource cache system
     */
    private static void initializeResourceCache() {
        try {
            // An invalid path or a failed createDirectories jumps to the catch, which also skips
            // submitting the disk load below.
            Path cacheDir = Paths.get(RESOURCE_CACHE_DIR);
            if (!Files.exists(cacheDir)) {
                // createDirectories also makes missing parents; the directory must exist before
                // any save, since Files.write does not create it.
                Files.createDirectories(cacheDir);
            }

            // Load existing resource caches in parallel
            RESOURCE_EXECUTOR.submit(() -> {
                // Handing the load to the pool keeps initialize from waiting on disk reads; this
                // task in turn fans out four more tasks onto the same pool.
                loadResourceCaches();
            });

        } catch (Exception e) {
            // Continue without resource cache system
        }
    }

    /**
     * Load resource caches in parallel
     */
    private static void loadResourceCaches() {
        // The flag flips before loading starts, so a second call returns at once even while the
        // first load is still running.
        if (RESOURCE_CACHE_LOADED.compareAndSet(false, true)) {
            // Each loader swallows its own exceptions, so every one of these futures completes
            // normally.
            CompletableFuture<Void> textureLoad = CompletableFuture.runAsync(() -> loadTextureCache(), RESOURCE_EXECUTOR);
            CompletableFuture<Void> modelLoad = CompletableFuture.runAsync(() -> loadModelCache(), RESOURCE_EXECUTOR);
            CompletableFuture<Void> soundLoad = CompletableFuture.runAsync(() -> loadSoundCache(), RESOURCE_EXECUTOR);
            CompletableFuture<Void> shaderLoad = CompletableFuture.runAsync(() -> loadShaderCache(), RESOURCE_EXECUTOR);

            // Because of that, the property is set once all four tasks end, whether or not any
            // file existed or parsed, so it signals completion rather than success; nothing waits
            // on this combined future.
            CompletableFuture.allOf(textureLoad, modelLoad, soundLoad, shaderLoad)
                .thenRun(() -> System.setProperty("renrelio.resources.cache.loaded", "true"));
        }
    }

    /**
     * Massive asset preloading system
     */
    private static void massiveAssetPreloading() {
        // The five groups run one after another on a single worker, alongside the other tasks
        // initialize submits.
        RESOURCE_EXECUTOR.submit(() -> {
            try {
                // Pre-cache most common block textures
                preloadBlockTextures();

                // Pre-cache most common item textures
                preloadItemTextures();

                // Pre-cache entity textures
                preloadEntityTextures();

                // Pre-cache GUI elements
                preloadGUITextures();

                // Pre-cache environment textures
                preloadEnvironmentTextures();

            } catch (Exception e) {
                // Continue without massive preloading
            }
        });
    }

    /**
     * Preload block textures for instant block rendering
     */
    private static void preloadBlockTextures() {
        // Names are relative to textures/block/ and get ".png" appended by cacheBlockTexture; a
        // name with no matching resource is skipped silently.
        String[] blockTextures = {
            "stone", "dirt", "grass_block_top", "grass_block_side", "oak_log", "oak_log_top",
            "oak_planks", "cobblestone", "bedrock", "sand", "gravel", "oak_leaves", "glass",
            "lapis_block", "sandstone", "wool_white", "gold_block", "iron_block", "brick",
            "tnt_side", "tnt_top", "bookshelf", "mossy_cobblestone", "obsidian", "diamond_block",
            "crafting_table_top", "furnace_front", "furnace_side", "dispenser_front", "sponge",
            "red_wool", "orange_wool", "yellow_wool", "lime_wool", "cyan_wool"
        };

        for (String texture : blockTextures) {
            try {
                cacheBlockTexture(texture);
                // The pause adds at least a millisecond per name, so these 35 block names add at
                // least 35 ms to this group.
                Thread.sleep(1);
            } catch (Exception e) {
                // Continue preloading other textures
            }
        }
    }

    /**
     * Preload item textures for instant item rendering
     */
    private static void preloadItemTextures() {
        String[] itemTextures = {
            "stick", "coal", "diamond", "iron_ingot", "gold_ingot", "string", "feather", "gunpowder",
            "wheat_seeds", "wheat", "bread", "leather", "brick", "clay_ball", "paper", "book",
            "slime_ball", "egg", "compass", "fishing_rod", "clock", "redstone", "snowball",
            "leather_boots", "leather_leggings", "leather_chestplate", "leather_helmet",
            "chainmail_boots", "iron_boots", "diamond_boots", "golden_boots", "flint",
            "porkchop", "cooked_porkchop", "painting", "golden_apple", "sign"
        };

        for (String texture : itemTextures) {
            try {
                cacheItemTexture(texture);
                Thread.sleep(1);
            } catch (Exception e) {
                // Continue
            }
        }
    }

    /**
     * Preload entity textures for instant mob/player rendering
     */
    private static void preloadEntityTextures() {
        String[] entityTextures = {
            "player", "zombie", "skeleton", "creeper", "spider", "enderman", "pig", "cow",
            "chicken", "sheep", "wolf", "villager", "iron_golem", "squid", "bat", "ocelot"
        };

        for (String texture : entityTextures) {
            try {
                cacheEntityTexture(texture);
                Thread.sleep(1);
            } catch (Exception e) {
                // Continue
            }
        }
    }

    /**
     * Preload GUI textures for instant interface rendering
     */
    private static void preloadGUITextures() {
        // GUI names may include subfolders, e.g. "container/chest" becomes
        // textures/gui/container/chest.png.
        String[] guiTextures = {
            "widgets", "icons", "container/inventory", "container/crafting_table",
            "container/furnace", "container/chest", "title/background/panorama_0",
            "title/background/panorama_1", "title/minecraft", "options_background",
            "demo_background", "header_separator", "footer_separator", "light_dirt_background",
            "dirt_background"
        };

        for (String texture : guiTextures) {
            try {
                cacheGUITexture(texture);
                Thread.sleep(1);
            } catch (Exception e) {
                // Continue
            }
        }
    }

    /**
     * Preload environment textures for instant world rendering
     */
    private static void preloadEnvironmentTextures() {
        // cacheEnvironmentTexture prepends its own folder, so "environment/end_sky" is looked up
        // as textures/environment/environment/end_sky.png and "sun" as
        // textures/environment/sun.png.
        String[] envTextures = {
            "sun", "moon_phases", "clouds", "rain", "snow", "environment/end_sky",
            "environment/clouds", "misc/enchanted_item_glint", "misc/shadow", "misc/white"
        };

        for (String texture : envTextures) {
            try {
                cacheEnvironmentTexture(texture);
                Thread.sleep(1);
            } catch (Exception e) {
                // Continue
            }
        }
    }

    /**
     * Unlike the group preloads, this stores only URLs, under "texture_" keys in RESOURCE_CACHE,
     * which is never saved to disk.
     */
    private static void preloadTextures() {
        RESOURCE_EXECUTOR.submit(() -> {
            // Preload common textures
            String[] commonTextures = {
                "block/stone", "block/dirt", "block/grass_block_top", "block/oak_log",
                "item/stick", "item/stone", "item/iron_ingot", "item/diamond",
                "gui/widgets", "gui/icons", "entity/player", "environment/sun"
            };

            for (String texture : commonTextures) {
                try {
                    preloadTexture(texture);
                    // preloadTexture swallows its own failures, so the counter rises for all 12
                    // names whether or not each was found.
                    TEXTURE_OPTIMIZATIONS.incrementAndGet();
                } catch (Exception e) {
                    // Ignore failed preloads
                }
            }
        });
    }

    /**
     * Cache actual texture file data
     */
    private static void cacheBlockTexture(String textureName) {
        try {
            // For "stone" this builds "textures/block/stone.png", which becomes the TEXTURE_CACHE
            // key and therefore the key written to disk.
            String texturePath = "textures/block/" + textureName + ".png";
            cacheTextureFile(texturePath);
        } catch (Exception e) {
            // Ignore failed caching
        }
    }

    private static void cacheItemTexture(String textureName) {
        try {
            String texturePath = "textures/item/" + textureName + ".png";
            cacheTextureFile(texturePath);
        } catch (Exception e) {
            // Ignore failed caching
        }
    }

    private static void cacheEntityTexture(String textureName) {
        try {
            String texturePath = "textures/entity/" + textureName + ".png";
            cacheTextureFile(texturePath);
        } catch (Exception e) {
            // Ignore failed caching
        }
    }

    private static void cacheGUITexture(String textureName) {
        try {
            String texturePath = "textures/gui/" + textureName + ".png";
            cacheTextureFile(texturePath);
        } catch (Exception e) {
            // Ignore failed caching
        }
    }

    private static void cacheEnvironmentTexture(String textureName) {
        try {
            String texturePath = "textures/environment/" + textureName + ".png";
            cacheTextureFile(texturePath);
        } catch (Exception e) {
            // Ignore failed caching
        }
    }

    /**
     * Cache actual texture file data
     */
    private static void cacheTextureFile(String texturePath) {
        // The whole file is read into memory; here the counter rises only when the resource exists
        // and is read completely.
        try {
            // A new Thread inherits the creating thread's context class loader, so lookups in pool
            // tasks use whichever loader was current when that worker was created; a null loader
            // throws here and is swallowed.
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // The asset root is added only for the lookup, so the cache key stays without it.
            URL textureUrl = classLoader.getResource("assets/minecraft/" + texturePath);
            if (textureUrl != null) {
                try (InputStream inputStream = textureUrl.openStream()) {
                    byte[] textureData = inputStream.readAllBytes();
                    // put replaces an entry merged from disk, so a file freshly read from
                    // resources wins over the saved copy.
                    TEXTURE_CACHE.put(texturePath, textureData);
                    TEXTURE_OPTIMIZATIONS.incrementAndGet();
                }
            }
        } catch (Exception e) {
            // Ignore failed caching
        }
    }

    private static void preloadTexture(String texturePath) {
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

            // Example: "block/stone" resolves to assets/minecraft/textures/block/stone.png.
            URL textureUrl = classLoader.getResource("assets/minecraft/textures/" + texturePath + ".png");

            if (textureUrl != null) {
                // Cache the texture location for faster future access
                RESOURCE_CACHE.put("texture_" + texturePath, textureUrl);
            }
        } catch (Exception e) {
            // Ignore preload failures
        }
    }

    /**
     * For each of the 18 names the URL goes into RESOURCE_CACHE under "model_" plus the name and
     * the JSON text into MODEL_CACHE under the bare name.
     */
    private static void optimizeModels() {
        RESOURCE_EXECUTOR.submit(() -> {
            // Preload and optimize common model patterns
            String[] commonModels = {
                "block/cube_all", "block/cube", "block/orientable", "block/cross",
                "block/crop", "item/generated", "item/handheld", "builtin/entity",
                "block/stairs", "block/slab", "block/fence_post", "block/fence_side",
                "block/wall_post", "block/wall_side", "block/door_bottom", "block/door_top",
                "block/trapdoor_bottom", "block/trapdoor_top"
            };

            for (String model : commonModels) {
                try {
                    preloadModel(model);
                    cacheModelFile(model);
                    // Both calls above swallow their failures, so this counts attempts, not models
                    // found.
                    MODEL_OPTIMIZATIONS.incrementAndGet();
                } catch (Exception e) {
                    // Ignore failed model preloads
                }
            }
        });
    }

    /**
     * Cache actual model file data
     */
    private static void cacheModelFile(String modelPath) {
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            URL modelUrl = classLoader.getResource("assets/minecraft/models/" + modelPath + ".json");
            if (modelUrl != null) {
                try (InputStream inputStream = modelUrl.openStream()) {
                    // new String without a charset decodes with the platform default charset, so
                    // how non-ASCII text decodes depends on the machine.
                    String modelData = new String(inputStream.readAllBytes());
                    MODEL_CACHE.put(modelPath, modelData);
                }
            }
        } catch (Exception e) {
            // Ignore failed model caching
        }
    }

    /**
     * Each of the 14 names maps to assets/minecraft/sounds/<name>.ogg, e.g. "weather/rain" to
     * sounds/weather/rain.ogg.
     */
    private static void preloadSounds() {
        RESOURCE_EXECUTOR.submit(() -> {
            // Preload common sound effects
            String[] commonSounds = {
                "block/stone/break", "block/wood/break", "block/grass/break", "block/gravel/break",
                "entity/item/pickup", "entity/experience_orb/pickup", "ui/button/click",
                "entity/player/hurt", "entity/generic/death", "ambient/cave/cave",
                "music/game/creative", "music/menu/menu", "weather/rain", "weather/thunder"
            };

            for (String sound : commonSounds) {
                try {
                    cacheSoundFile(sound);
                    SOUND_OPTIMIZATIONS.incrementAndGet();
                } catch (Exception e) {
                    // Ignore failed sound preloads
                }
            }
        });
    }

    /**
     * Cache actual sound file data
     */
    private static void cacheSoundFile(String soundPath) {
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            URL soundUrl = classLoader.getResource("assets/minecraft/sounds/" + soundPath + ".ogg");
            if (soundUrl != null) {
                try (InputStream inputStream = soundUrl.openStream()) {
                    byte[] soundData = inputStream.readAllBytes();
                    SOUND_CACHE.put(soundPath, soundData);
                }
            }
        } catch (Exception e) {
            // Ignore failed sound caching
        }
    }

    /**
     * Each shader name is tried with three extensions, so 10 names give up to 30 entries but only
     * 10 counter increments; a missing variant is skipped silently.
     */
    private static void preloadShaders() {
        RESOURCE_EXECUTOR.submit(() -> {
            // Preload common shader programs
            String[] commonShaders = {
                "core/position", "core/position_color", "core/position_tex",
                "core/position_tex_color", "core/rendertype_solid", "core/rendertype_cutout_mipped",
                "core/rendertype_cutout", "core/rendertype_translucent", "core/blit_screen",
                "core/particle"
            };

            for (String shader : commonShaders) {
                try {
                    cacheShaderFile(shader + ".vsh");
                    cacheShaderFile(shader + ".fsh");
                    cacheShaderFile(shader + ".json");
                    SHADER_OPTIMIZATIONS.incrementAndGet();
                } catch (Exception e) {
                    // Ignore failed shader preloads
                }
            }
        });
    }

    /**
     * Cache actual shader file data
     */
    private static void cacheShaderFile(String shaderPath) {
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // The path passed in already carries its extension, so it is used as given.
            URL shaderUrl = classLoader.getResource("assets/minecraft/shaders/" + shaderPath);
            if (shaderUrl != null) {
                try (InputStream inputStream = shaderUrl.openStream()) {
                    // Shader text is kept as a String so it can be saved with writeUTF.
                    String shaderData = new String(inputStream.readAllBytes());
                    SHADER_CACHE.put(shaderPath, shaderData);
                }
            }
        } catch (Exception e) {
            // Ignore failed shader caching
        }
    }

    /**
     * Looks up the same path as cacheModelFile but keeps only the URL.
     */
    private static void preloadModel(String modelPath) {
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            URL modelUrl = classLoader.getResource("assets/minecraft/models/" + modelPath + ".json");

            if (modelUrl != null) {
                RESOURCE_CACHE.put("model_" + modelPath, modelUrl);
            }
        } catch (Exception e) {
            // Ignore preload failures
        }
    }

    /**
     * Class.forName with one argument loads and initializes the class through this class's own
     * loader, not the context loader; a class that is not found is skipped.
     */
    private static void accelerateResourceLoading() {
        // Pre-initialize resource loading classes
        String[] resourceClasses = {
            "net.minecraft.client.renderer.texture.TextureManager",
            "net.minecraft.client.resources.model.ModelManager",
            "net.minecraft.server.packs.resources.ResourceManager",
            "net.minecraft.resources.ResourceLocation"
        };

        RESOURCE_EXECUTOR.submit(() -> {
            for (String className : resourceClasses) {
                try {
                    Class.forName(className);
                } catch (Exception e) {
                    // Ignore missing classes
                }
            }
        });
    }

    /**
     * Runs on the caller right after the tasks above were submitted, so the counter properties
     * capture whatever the workers had reached at that moment, possibly zero, and are never
     * updated afterwards.
     */
    private static void enableResourceOptimizations() {
        // Resource-specific properties
        System.setProperty("minecraft.resourcepack.cache", "true");
        System.setProperty("minecraft.texture.mipmaps", ULTRA_MODE ? "4" : "2");
        System.setProperty("minecraft.model.cache", "true");
        System.setProperty("minecraft.sound.cache", "true");
        System.setProperty("minecraft.shader.cache", "true");

        // Resource cache system properties
        System.setProperty("renrelio.resources.optimized", "true");
        System.setProperty("renrelio.resources.textures", String.valueOf(TEXTURE_OPTIMIZATIONS.get()));
        System.setProperty("renrelio.resources.models", String.valueOf(MODEL_OPTIMIZATIONS.get()));
        System.setProperty("renrelio.resources.sounds", String.valueOf(SOUND_OPTIMIZATIONS.get()));
        System.setProperty("renrelio.resources.shaders", String.valueOf(SHADER_OPTIMIZATIONS.get()));
    }

    /**
     * Start background resource caching for future launches
     */
    private static void startResourceCaching() {
        // This task never finishes on its own, so it holds one pool worker for the pool's
        // lifetime; with the minimum of two workers, all other tasks share the remaining one.
        RESOURCE_EXECUTOR.submit(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // The first save comes two minutes after initialize, so a shorter session
                    // writes no cache files.
                    Thread.sleep(120000);

                    // Save resource caches
                    saveResourceCaches();

                    // Optimize resource caches
                    optimizeResourceCaches();

                } catch (InterruptedException e) {
                    // Restoring the interrupt flag before breaking leaves the worker's interrupted
                    // status set for the pool.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Continue caching despite errors
                }
            }
        });
    }

    /**
     * Save resource caches to disk
     */
    private static void saveResourceCaches() {
        // The saves are not awaited, so trimming below can run while a save is still iterating the
        // same map; ConcurrentHashMap iteration tolerates that without throwing.
        CompletableFuture.runAsync(() -> saveTextureCache(), RESOURCE_EXECUTOR);
        CompletableFuture.runAsync(() -> saveModelCache(), RESOURCE_EXECUTOR);
        CompletableFuture.runAsync(() -> saveSoundCache(), RESOURCE_EXECUTOR);
        CompletableFuture.runAsync(() -> saveShaderCache(), RESOURCE_EXECUTOR);
    }

    /**
     * Optimize resource caches
     */
    private static void optimizeResourceCaches() {
        // Drop part of the non-block/item/gui textures once the cache grows too large
        if (TEXTURE_CACHE.size() > (ULTRA_MODE ? 10000 : 5000)) {
            // Keys are full texture paths, so block, item and gui textures are never dropped;
            // hashCode() % 4 == 0 picks a fixed subset of roughly a quarter (a negative hash
            // counts only when the remainder is exactly 0), so the same keys go on every pass.
            TEXTURE_CACHE.entrySet().removeIf(entry ->
                !entry.getKey().contains("block") && !entry.getKey().contains("item") &&
                !entry.getKey().contains("gui") && entry.getKey().hashCode() % 4 == 0
            );
        }

        // Drop part of the non-block/item models once the cache grows too large
        if (MODEL_CACHE.size() > (ULTRA_MODE ? 5000 : 2500)) {
            // Model keys are bare names, so a name like "builtin/entity" can be dropped while
            // "block/..." and "item/..." names stay; about one in three candidates goes, chosen by
            // hash.
            MODEL_CACHE.entrySet().removeIf(entry ->
                !entry.getKey().contains("block") && !entry.getKey().contains("item") &&
                entry.getKey().hashCode() % 3 == 0
            );
        }
    }

    /**
     * Load texture cache from disk
     */
    private static void loadTextureCache() {
        try {
            Path cacheFile = Paths.get(RESOURCE_CACHE_DIR + "textures.cache");
            // A missing file is normal on the first run and leaves the map to be filled by
            // preloading.
            if (Files.exists(cacheFile)) {
                byte[] data = Files.readAllBytes(cacheFile);
                deserializeTextureCache(data);
            }
        } catch (Exception e) {
            // Continue without texture cache
        }
    }

    /**
     * Load model cache from disk
     */
    private static void loadModelCache() {
        try {
            Path cacheFile = Paths.get(RESOURCE_CACHE_DIR + "models.cache");
            if (Files.exists(cacheFile)) {
                byte[] data = Files.readAllBytes(cacheFile);
                deserializeModelCache(data);
            }
        } catch (Exception e) {
            // Continue without model cache
        }
    }

    /**
     * Load sound cache from disk
     */
    private static void loadSoundCache() {
        try {
            Path cacheFile = Paths.get(RESOURCE_CACHE_DIR + "sounds.cache");
            if (Files.exists(cacheFile)) {
                byte[] data = Files.readAllBytes(cacheFile);
                deserializeSoundCache(data);
            }
        } catch (Exception e) {
            // Continue without sound cache
        }
    }

    /**
     * Load shader cache from disk
     */
    private static void loadShaderCache() {
        try {
            Path cacheFile = Paths.get(RESOURCE_CACHE_DIR + "shaders.cache");
            if (Files.exists(cacheFile)) {
                byte[] data = Files.readAllBytes(cacheFile);
                deserializeShaderCache(data);
            }
        } catch (Exception e) {
            // Continue without shader cache
        }
    }

    /**
     * Save texture cache to disk
     */
    private static void saveTextureCache() {
        try {
            byte[] data = serializeTextureCache();
            // Files.write creates or truncates the file, so an empty array from a failed
            // serialization leaves an empty file, which the next load cannot parse and therefore
            // ignores.
            Files.write(Paths.get(RESOURCE_CACHE_DIR + "textures.cache"), data);
        } catch (Exception e) {
            // Ignore save failures
        }
    }

    /**
     * Save model cache to disk
     */
    private static void saveModelCache() {
        try {
            byte[] data = serializeModelCache();
            Files.write(Paths.get(RESOURCE_CACHE_DIR + "models.cache"), data);
        } catch (Exception e) {
            // Ignore save failures
        }
    }

    /**
     * Save sound cache to disk
     */
    private static void saveSoundCache() {
        try {
            byte[] data = serializeSoundCache();
            Files.write(Paths.get(RESOURCE_CACHE_DIR + "sounds.cache"), data);
        } catch (Exception e) {
            // Ignore save failures
        }
    }

    /**
     * Save shader cache to disk
     */
    private static void saveShaderCache() {
        try {
            byte[] data = serializeShaderCache();
            Files.write(Paths.get(RESOURCE_CACHE_DIR + "shaders.cache"), data);
        } catch (Exception e) {
            // Ignore save failures
        }
    }

    /**
     * Serialize texture cache for disk storage
     */
    private static byte[] serializeTextureCache() {
        // Layout: ObjectOutputStream header, an int entry count, then for each entry a
        // modified-UTF-8 key, an int length and the raw bytes; only primitive-data writes are
        // used, so no objects are serialized.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(baos)) {

            // The count is taken from size() before iterating, and the reader trusts it, reading
            // exactly that many entries.
            oos.writeInt(TEXTURE_CACHE.size());
            for (Map.Entry<String, byte[]> entry : TEXTURE_CACHE.entrySet()) {
                oos.writeUTF(entry.getKey());
                oos.writeInt(entry.getValue().length);
                oos.write(entry.getValue());
            }
            oos.flush();
            return baos.toByteArray();
        } catch (Exception e) {
            // Any failure discards everything written so far and yields an empty array.
            return new byte[0];
        }
    }

    /**
     * Serialize model cache for disk storage
     */
    private static byte[] serializeModelCache() {
        // Same layout as the texture file, except each value is a second writeUTF string instead
        // of a length and bytes.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(baos)) {

            oos.writeInt(MODEL_CACHE.size());
            for (Map.Entry<String, String> entry : MODEL_CACHE.entrySet()) {
                oos.writeUTF(entry.getKey());
                // writeUTF limits each string to 65535 encoded bytes; a longer model text throws,
                // and the model file is then written empty.
                oos.writeUTF(entry.getValue());
            }
            oos.flush();
            return baos.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Serialize sound cache for disk storage
     */
    private static byte[] serializeSoundCache() {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(baos)) {

            oos.writeInt(SOUND_CACHE.size());
            for (Map.Entry<String, byte[]> entry : SOUND_CACHE.entrySet()) {
                oos.writeUTF(entry.getKey());
                oos.writeInt(entry.getValue().length);
                oos.write(entry.getValue());
            }
            oos.flush();
            return baos.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Serialize shader cache for disk storage
     */
    private static byte[] serializeShaderCache() {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(baos)) {

            oos.writeInt(SHADER_CACHE.size());
            for (Map.Entry<String, String> entry : SHADER_CACHE.entrySet()) {
                oos.writeUTF(entry.getKey());
                oos.writeUTF(entry.getValue());
            }
            oos.flush();
            return baos.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Deserialize texture cache from disk
     */
    private static void deserializeTextureCache(byte[] data) {
        // Reads the layout written by serializeTextureCache; the ObjectInputStream constructor
        // checks the stream header, so an empty or foreign file fails at once.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
             ObjectInputStream ois = new ObjectInputStream(bais)) {

            // Entries read before a failure stay in the map, and the rest are dropped silently.
            int size = ois.readInt();
            for (int i = 0; i < size; i++) {
                String key = ois.readUTF();
                int dataLength = ois.readInt();
                // The length comes from the file; a negative value makes this allocation throw,
                // which the catch below absorbs.
                byte[] textureData = new byte[dataLength];
                ois.readFully(textureData);
                // putIfAbsent keeps entries the concurrent preload tasks have already read from
                // resources, since both run at the same time after initialize.
                TEXTURE_CACHE.putIfAbsent(key, textureData);
            }
        } catch (Exception e) {
            // Ignore deserialization failures
        }
    }

    /**
     * Deserialize model cache from disk
     */
    private static void deserializeModelCache(byte[] data) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
             ObjectInputStream ois = new ObjectInputStream(bais)) {

            int size = ois.readInt();
            for (int i = 0; i < size; i++) {
                String key = ois.readUTF();
                String modelData = ois.readUTF();
                // Same rule as for textures: a saved model never replaces one already loaded in
                // this run.
                MODEL_CACHE.putIfAbsent(key, modelData);
            }
        } catch (Exception e) {
            // Ignore deserialization failures
        }
    }

    /**
     * Deserialize sound cache from disk
     */
    private static void deserializeSoundCache(byte[] data) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
             ObjectInputStream ois = new ObjectInputStream(bais)) {

            int size = ois.readInt();
            for (int i = 0; i < size; i++) {
                String key = ois.readUTF();
                int dataLength = ois.readInt();
                byte[] soundData = new byte[dataLength];
                ois.readFully(soundData);
                SOUND_CACHE.putIfAbsent(key, soundData);
            }
        } catch (Exception e) {
            // Ignore deserialization failures
        }
    }

    /**
     * Deserialize shader cache from disk
     */
    private static void deserializeShaderCache(byte[] data) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
             ObjectInputStream ois = new ObjectInputStream(bais)) {

            int size = ois.readInt();
            for (int i = 0; i < size; i++) {
                String key = ois.readUTF();
                String shaderData = ois.readUTF();
                SHADER_CACHE.putIfAbsent(key, shaderData);
            }
        } catch (Exception e) {
            // Ignore deserialization failures
        }
    }

    /**
     * Shutdown resource optimizer
     */
    public static void shutdown() {
        // shutdown stops new tasks but does not interrupt running ones; the caching loop exits
        // only on interrupt, so while it runs the wait below lasts the full five seconds.
        RESOURCE_EXECUTOR.shutdown();
        try {
            if (!RESOURCE_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                // shutdownNow interrupts the workers, which ends the caching loop at its sleep.
                RESOURCE_EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            // The executor is final and cannot be restarted, so a later initialize would have its
            // submissions rejected; the caller's interrupt flag is restored after forcing
            // shutdown.
            RESOURCE_EXECUTOR.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
