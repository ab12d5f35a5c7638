// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.client.gui.screens;

public class PauseScreen extends Screen {}
