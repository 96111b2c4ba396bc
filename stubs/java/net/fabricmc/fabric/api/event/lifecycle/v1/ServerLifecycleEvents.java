package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's server lifecycle events. */
public final class ServerLifecycleEvents {
	/**
	 * Only started and stopped are defined; Fabric API also has SERVER_STARTING and
	 * SERVER_STOPPING.
	 */
	public static final Event<ServerStarted> SERVER_STARTED = new Event<ServerStarted>(listeners -> server -> listeners.forEach(listener -> listener.onServerStarted(server)));
	public static final Event<ServerStopped> SERVER_STOPPED = new Event<ServerStopped>(listeners -> server -> listeners.forEach(listener -> listener.onServerStopped(server)));

	private ServerLifecycleEvents() {
	}

	@FunctionalInterface
	public interface ServerStarted {
		void onServerStarted(MinecraftServer server);
	}

	@FunctionalInterface
	public interface ServerStopped {
		void onServerStopped(MinecraftServer server);
	}
}
