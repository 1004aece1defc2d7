// Stand-in for Minecraft's EventLoopGroupHolder (the network threads); only passed along here.
package net.minecraft.server.network;

public class EventLoopGroupHolder {
}
