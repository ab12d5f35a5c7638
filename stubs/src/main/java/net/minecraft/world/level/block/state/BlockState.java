// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block; everything it reports follows from the shape its block gives its property values. */
public class BlockState {
    private final Block owner;
    private final Map<String, String> values;

    public BlockState(Block owner, Map<String, String> values) { this.owner = owner; this.values = new TreeMap<>(values); }
    private VoxelShape shape() { return owner.shape(values); }

    /** Light blocked, skylight passed down, solid, full collision, larger than a block. */
    public int m_60739_(BlockGetter level, BlockPos pos) { return shape().isFullBlock() ? 15 : 0; }
    public boolean m_60631_(BlockGetter level, BlockPos pos) { return shape().isEmpty(); }
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return shape().isFullBlock(); }
    public boolean m_60838_(BlockGetter level, BlockPos pos) { return shape().isFullBlock(); }
    public boolean m_60779_() { return shape().exceedsBlock(); }
    /** Collision shape, occlusion shape, the occluding part of one face, and whether that face is sturdy for a support type. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return shape(); }
    public VoxelShape m_60768_(BlockGetter level, BlockPos pos) { return shape(); }
    public VoxelShape m_60655_(BlockGetter level, BlockPos pos, Direction side) { return shape().face(side); }
    public boolean m_60659_(BlockGetter level, BlockPos pos, Direction side, SupportType type) { return shape().face(side).covers(side, type.margin); }

    @Override public String toString() {
        return owner + (values.isEmpty() ? "" : values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]")));
    }
}
