// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.eventbus.api;

public class Event {}
