// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;

public class JoinMultiplayerScreen extends Screen {}
