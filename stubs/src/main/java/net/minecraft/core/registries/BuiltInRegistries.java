// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.core.registries;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /** The blocks. */
    public static final Registry<Block> f_256975_ = new Registry<>();

    static {
        f_256975_.register(new ResourceLocation("minecraft", "air"), new Block(false, Map.of()));
        f_256975_.register(new ResourceLocation("minecraft", "stone"), new Block(true, Map.of()));
        f_256975_.register(new ResourceLocation("minecraft", "stone_slab"), new Block(true, Map.of("type", List.of("bottom", "top", "double"))));
        f_256975_.register(new ResourceLocation("minecraft", "stone_stairs"), new Block(true, Map.of("facing", List.of("north", "south", "west", "east"))));
    }

    private BuiltInRegistries() {}
}
