// Stand-in for Minecraft's TransferState (server transfer cookies); only passed along here.
package net.minecraft.client.multiplayer;

public final class TransferState {
}
