package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_634;

/**
 * Stand-in for Fabric API's client networking over the host's in-process connection: packets go
 * to the server's receivers, and a channel can be sent on once the server registered it.
 */
public final class ClientPlayNetworking {
	private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

	private ClientPlayNetworking() {
	}

	public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
		return RECEIVERS.putIfAbsent(channel, handler) == null;
	}

	public static boolean canSend(class_2960 channel) {
		return class_310.method_1551().method_1562() != null && ServerPlayNetworking.accepts(channel);
	}

	public static void send(class_2960 channel, class_2540 buffer) {
		final class_634 handler = class_310.method_1551().method_1562();
		if (handler == null) throw new IllegalStateException("Not connected to a server");
		ServerPlayNetworking.deliver(handler.serverPlayer, channel, buffer);
	}

	/** Host side: whether this client is the player's connection and registered the channel. */
	public static boolean accepts(class_3222 player, class_2960 channel) {
		final class_310 client = class_310.method_1551();
		final class_634 handler = client == null ? null : client.method_1562();
		return handler != null && handler.serverPlayer == player && RECEIVERS.containsKey(channel);
	}

	/** Host side: a packet from the server arrives at the player's client. */
	public static void deliver(class_3222 player, class_2960 channel, class_2540 buffer) {
		if (accepts(player, channel)) {
			final class_310 client = class_310.method_1551();
			// Runs on the calling thread with a null responseSender; Fabric calls the handler on
			// the network thread with a usable sender.
			RECEIVERS.get(channel).receive(client, client.method_1562(), buffer.copy(), null);
		}
	}

	@FunctionalInterface
	public interface PlayChannelHandler {
		void receive(class_310 client, class_634 handler, class_2540 buffer, PacketSender responseSender);
	}
}
