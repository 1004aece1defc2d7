// Stand-in for Minecraft's DeltaTracker (frame timing); only passed along here.
package net.minecraft.client;

public interface DeltaTracker {
}
