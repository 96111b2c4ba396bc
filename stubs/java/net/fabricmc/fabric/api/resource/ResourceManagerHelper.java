package net.fabricmc.fabric.api.resource;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_3264;
import net.minecraft.class_3300;

/** Stand-in for Fabric API's ResourceManagerHelper: the reload listeners of one resource type. */
public final class ResourceManagerHelper {
	private static final Map<class_3264, ResourceManagerHelper> HELPERS = new EnumMap<>(class_3264.class);
	private final List<SimpleSynchronousResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

	private ResourceManagerHelper() {
	}

	public static synchronized ResourceManagerHelper get(class_3264 type) {
		return HELPERS.computeIfAbsent(type, ignored -> new ResourceManagerHelper());
	}

	public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
		listeners.add(listener);
	}

	/** Host side: a resource reload, as when a resource pack changes. */
	public void reload(class_3300 resourceManager) {
		// Runs in registration order; Fabric also sorts by declared dependencies.
		listeners.forEach(listener -> listener.method_14491(resourceManager));
	}
}
