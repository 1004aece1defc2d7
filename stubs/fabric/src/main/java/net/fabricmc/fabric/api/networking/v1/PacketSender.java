// Stand-in for Fabric API's PacketSender, handed to join callbacks; the project sends nothing
// through it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
