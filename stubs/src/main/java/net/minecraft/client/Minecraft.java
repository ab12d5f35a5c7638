// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** The client; constructing it makes it the instance m_91087_() returns. The host sets the public fields as the game goes on. */
public class Minecraft {
    private static volatile Minecraft instance;
    /** The player, the client level and the open screen; null when there is none. */
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    private Object overlay, singleplayerServer;

    public Minecraft() { instance = this; }
    public static Minecraft m_91087_() { return instance; }
    public Object getOverlay() { return overlay; }
    public void setOverlay(Object overlay) { this.overlay = overlay; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public Object getSingleplayerServer() { return singleplayerServer; }
    public void setSingleplayerServer(Object server) { singleplayerServer = server; }
}
