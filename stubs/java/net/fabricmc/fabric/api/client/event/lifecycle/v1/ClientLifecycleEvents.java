package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Stand-in for Fabric API's client lifecycle events. */
public final class ClientLifecycleEvents {
	public static final Event<ClientStarted> CLIENT_STARTED = new Event<ClientStarted>(listeners -> client -> listeners.forEach(listener -> listener.onClientStarted(client)));
	public static final Event<ClientStopping> CLIENT_STOPPING = new Event<ClientStopping>(listeners -> client -> listeners.forEach(listener -> listener.onClientStopping(client)));

	private ClientLifecycleEvents() {
	}

	@FunctionalInterface
	public interface ClientStarted {
		void onClientStarted(class_310 client);
	}

	@FunctionalInterface
	public interface ClientStopping {
		void onClientStopping(class_310 client);
	}
}
