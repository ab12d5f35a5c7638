// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.client.player;

public class LocalPlayer {
    private final double x, z;

    public LocalPlayer(double x, double z) { this.x = x; this.z = z; }
    public double m_20185_() { return x; }
    public double m_20189_() { return z; }
}
