package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Fabric API's server networking over the host's in-process connection: packets go
 * to the client's receivers, and a channel can be sent on once the other side registered it.
 */
public final class ServerPlayNetworking {
	private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

	private ServerPlayNetworking() {
	}

	public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
		return RECEIVERS.putIfAbsent(channel, handler) == null;
	}

	public static PlayChannelHandler unregisterGlobalReceiver(class_2960 channel) {
		return RECEIVERS.remove(channel);
	}

	public static boolean canSend(class_3222 player, class_2960 channel) {
		return ClientPlayNetworking.accepts(player, channel);
	}

	public static void send(class_3222 player, class_2960 channel, class_2540 buffer) {
		ClientPlayNetworking.deliver(player, channel, buffer);
	}

	/** Host side: whether the server registered the channel. */
	public static boolean accepts(class_2960 channel) {
		return RECEIVERS.containsKey(channel);
	}

	/** Host side: a packet from the player's client arrives. */
	public static void deliver(class_3222 player, class_2960 channel, class_2540 buffer) {
		final PlayChannelHandler handler = RECEIVERS.get(channel);
		if (handler != null) {
			// Runs on the sending thread with a null responseSender; Fabric calls the handler on
			// the network thread with a usable sender.
			handler.receive(player.server, player, player.field_13987, buffer.copy(), null);
		}
	}

	@FunctionalInterface
	public interface PlayChannelHandler {
		void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buffer, PacketSender responseSender);
	}
}
