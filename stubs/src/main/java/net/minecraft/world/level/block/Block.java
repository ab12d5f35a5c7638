// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with one state per combination of its property values. */
public class Block {
    private final boolean collision;
    private final StateDefinition definition;

    public Block(boolean collision, Map<String, List<String>> properties) { this.collision = collision; definition = new StateDefinition(this, properties); }
    public StateDefinition m_49965_() { return definition; }

    /**
     * The shape of the state with these property values: nothing without collision, the lower or
     * upper half for a slab "type", a lower half plus the upper half on the "facing" side for a
     * stair, else the full cube.
     */
    public VoxelShape shape(Map<String, String> values) {
        if (!collision) return new VoxelShape();
        String type = values.get("type"), facing = values.get("facing");
        if ("bottom".equals(type)) return new VoxelShape(0, 0, 0, 1, .5, 1);
        if ("top".equals(type)) return new VoxelShape(0, .5, 0, 1, 1, 1);
        if (facing == null) return new VoxelShape(0, 0, 0, 1, 1, 1);
        double x0 = "east".equals(facing) ? .5 : 0, x1 = "west".equals(facing) ? .5 : 1, z0 = "south".equals(facing) ? .5 : 0, z1 = "north".equals(facing) ? .5 : 1;
        return new VoxelShape(0, 0, 0, 1, .5, 1, x0, .5, z0, x1, 1, z1);
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}"; }
}
