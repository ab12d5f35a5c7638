// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.core;

public enum Direction {
    DOWN(1, false), UP(1, true), NORTH(2, false), SOUTH(2, true), WEST(0, false), EAST(0, true);

    /** The axis (0 x, 1 y, 2 z) and whether the side faces its positive end. */
    public final int axis;
    public final boolean positive;

    Direction(int axis, boolean positive) { this.axis = axis; this.positive = positive; }
}
