package net.fabricmc.fabric.api.networking.v1;

/** Stand-in for Fabric API's PacketSender; the mod only passes it along. */
public interface PacketSender {
}
