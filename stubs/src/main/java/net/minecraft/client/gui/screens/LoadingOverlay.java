// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.client.gui.screens;

/** An overlay over the screens, as Minecraft.getOverlay() gives it; not a Screen. */
public class LoadingOverlay {}
