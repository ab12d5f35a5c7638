// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.world.level.block;

public enum SupportType {
    FULL(0), CENTER(7 / 16.0), RIGID(2 / 16.0);

    /** The border of a face left out of the square that a sturdy face must cover. */
    public final double margin;

    SupportType(double margin) { this.margin = margin; }
}
