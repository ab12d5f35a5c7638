// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.fml.loading;

public final class FMLConfig {
    public enum ConfigValue { MAX_THREADS }

    private FMLConfig() {}

    /** MAX_THREADS, the only value, is the processor count. */
    public static int getIntConfigValue(ConfigValue value) { return Runtime.getRuntime().availableProcessors(); }
}
