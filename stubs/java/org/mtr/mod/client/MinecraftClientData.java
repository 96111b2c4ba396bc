package org.mtr.mod.client;

import org.mtr.core.data.Data;
import org.mtr.mod.data.VehicleExtension;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;

/** Stand-in for MTR's MinecraftClientData: the client's copy of the network and its vehicles. */
public class MinecraftClientData extends Data {
	private static volatile MinecraftClientData instance = new MinecraftClientData();

	public final ObjectArraySet<VehicleExtension> vehicles = new ObjectArraySet<>();

	public static MinecraftClientData getInstance() {
		return instance;
	}

	/** Host side: the client data of a newly joined world. */
	public static MinecraftClientData reset() {
		instance = new MinecraftClientData();
		return instance;
	}
}
