// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
