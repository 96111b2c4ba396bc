package org.mtr.core.data;

import jp.norvevio.pids.companion.mixin.SidingVehiclesAccessor;

import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;

/**
 * Stand-in for MTR's Siding: its vehicles. It implements the mod's accessor interface, as Mixin
 * weaving does in the game.
 */
public class Siding implements SidingVehiclesAccessor {
	private final long id;
	private final ObjectArraySet<Vehicle> vehicles = new ObjectArraySet<>();

	public Siding(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void addVehicle(Vehicle vehicle) {
		vehicles.add(vehicle);
	}

	@Override
	public ObjectArraySet<Vehicle> gurigrui$getVehicles() {
		return vehicles;
	}
}
