package net.minecraft;

/**
 * Stand-in for Minecraft's ClientPlayNetworkHandler (class_634). The host runs the server in the
 * same process, so the connection is the server's player at the other end.
 */
public class class_634 {
	public final class_3222 serverPlayer;

	public class_634(class_3222 serverPlayer) {
		this.serverPlayer = serverPlayer;
	}
}
