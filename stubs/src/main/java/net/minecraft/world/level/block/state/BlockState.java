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

/** One state of a block; everything it reports is worked out once, into its cache, from the shape its block gives its property values. */
public class BlockState {
    private final Block owner;
    private final Map<String, String> values;
    private final Cache cache;

    public BlockState(Block owner, Map<String, String> values) { this.owner = owner; this.values = new TreeMap<>(values); cache = new Cache(owner.shape(this.values)); }

    /** Light blocked, skylight passed down, solid, full collision, larger than a block. */
    public int m_60739_(BlockGetter level, BlockPos pos) { return cache.lightBlock; }
    public boolean m_60631_(BlockGetter level, BlockPos pos) { return cache.propagatesSkylight; }
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return cache.solid; }
    public boolean m_60838_(BlockGetter level, BlockPos pos) { return cache.fullCollision; }
    public boolean m_60779_() { return cache.largeCollision; }
    /** Collision shape, occlusion shape, the occluding part of one face, and whether that face is sturdy for a support type. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return cache.collisionShape; }
    public VoxelShape m_60768_(BlockGetter level, BlockPos pos) { return cache.occlusionShape; }
    public VoxelShape m_60655_(BlockGetter level, BlockPos pos, Direction side) { return cache.faceOcclusion[side.ordinal()]; }
    public boolean m_60659_(BlockGetter level, BlockPos pos, Direction side, SupportType type) { return cache.faceSturdy[side.ordinal() * SupportType.values().length + type.ordinal()]; }

    @Override public String toString() {
        return owner + (values.isEmpty() ? "" : values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]")));
    }

    /** The state's answers, from its shape: per face (in Direction order) the occluding part, and per face and support type whether it is sturdy. */
    private static final class Cache {
        final int lightBlock;
        final boolean propagatesSkylight, solid, fullCollision, largeCollision;
        final VoxelShape collisionShape, occlusionShape;
        final VoxelShape[] faceOcclusion = new VoxelShape[Direction.values().length];
        final boolean[] faceSturdy = new boolean[faceOcclusion.length * SupportType.values().length];

        Cache(VoxelShape shape) {
            lightBlock = shape.isFullBlock() ? 15 : 0;
            propagatesSkylight = shape.isEmpty();
            solid = fullCollision = shape.isFullBlock();
            largeCollision = shape.exceedsBlock();
            collisionShape = occlusionShape = shape;
            for (Direction side : Direction.values()) {
                faceOcclusion[side.ordinal()] = shape.face(side);
                for (SupportType type : SupportType.values()) faceSturdy[side.ordinal() * SupportType.values().length + type.ordinal()] = faceOcclusion[side.ordinal()].covers(side, type.margin);
            }
        }
    }
}
