package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's ServerPlayerEntity (class_3222): id, name, world, server and network handler. */
public class class_3222 {
	public final MinecraftServer server;
	public final class_3244 field_13987;
	private final UUID uuid;
	private final String name;
	private final class_1937 world;

	public class_3222(MinecraftServer server, UUID uuid, String name, class_1937 world) {
		this.server = server;
		this.uuid = uuid;
		this.name = name;
		this.world = world;
		this.field_13987 = new class_3244(this);
	}

	public UUID method_5667() {
		return uuid;
	}

	public class_2561 method_5477() {
		return class_2561.method_43470(name);
	}

	public class_1937 method_51469() {
		return world;
	}
}
