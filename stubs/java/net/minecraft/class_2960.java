package net.minecraft;

import java.util.Objects;

/** Stand-in for Minecraft's Identifier (class_2960): a namespace and a path, written "namespace:path". */
public final class class_2960 {
	private final String namespace;
	private final String path;

	public class_2960(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	/**
	 * Unlike the game, no characters are checked and ":x" keeps an empty namespace instead of
	 * "minecraft".
	 */
	public class_2960(String id) {
		final int colon = id.indexOf(':');
		this.namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
		this.path = id.substring(colon + 1);
	}

	public String method_12836() {
		return namespace;
	}

	public String method_12832() {
		return path;
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2960 identifier && namespace.equals(identifier.namespace) && path.equals(identifier.path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespace, path);
	}
}
