// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.client.gui.screens.packs;

import net.minecraft.client.gui.screens.Screen;

public class PackSelectionScreen extends Screen {}
