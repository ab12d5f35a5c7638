// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A union of boxes in block coordinates (0 to 1). */
public class VoxelShape {
    /** minX, minY, minZ, maxX, maxY, maxZ of each box in turn. */
    private final double[] boxes;

    public VoxelShape(double... boxes) { this.boxes = boxes.clone(); }

    public List<AABB> m_83299_() {
        List<AABB> out = new ArrayList<>();
        for (int i = 0; i < boxes.length; i += 6) out.add(new AABB(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3], boxes[i + 4], boxes[i + 5]));
        return out;
    }

    public boolean isEmpty() { return boxes.length == 0; }
    public boolean isFullBlock() { return Arrays.equals(boxes, new double[] {0, 0, 0, 1, 1, 1}); }
    public boolean exceedsBlock() { for (double b : boxes) if (b < 0 || b > 1) return true; return false; }

    /** The boxes that reach the given side of the block, flattened onto that side. */
    public VoxelShape face(Direction side) {
        double plane = side.positive ? 1 : 0;
        double[] out = new double[boxes.length];
        int n = 0;
        for (int i = 0; i < boxes.length; i += 6) if (boxes[i + side.axis + (side.positive ? 3 : 0)] == plane) {
            System.arraycopy(boxes, i, out, n, 6);
            out[n + side.axis] = out[n + 3 + side.axis] = plane;
            n += 6;
        }
        return new VoxelShape(Arrays.copyOf(out, n));
    }

    /** Whether the boxes cover every 1/16 cell of the side's square, less the margin on each border. */
    public boolean covers(Direction side, double margin) {
        int a = (side.axis + 1) % 3, b = (side.axis + 2) % 3;
        for (double u = margin + 1 / 32.0; u < 1 - margin; u += 1 / 16.0) for (double v = margin + 1 / 32.0; v < 1 - margin; v += 1 / 16.0) {
            boolean hit = false;
            for (int i = 0; i < boxes.length && !hit; i += 6) hit = boxes[i + a] <= u && u <= boxes[i + 3 + a] && boxes[i + b] <= v && v <= boxes[i + 3 + b];
            if (!hit) return false;
        }
        return true;
    }
}
