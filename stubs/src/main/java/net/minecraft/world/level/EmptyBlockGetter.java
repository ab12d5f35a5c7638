// Stands in for the host (Minecraft), which no registry serves.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter { INSTANCE }
