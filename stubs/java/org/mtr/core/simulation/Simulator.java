package org.mtr.core.simulation;

import org.mtr.core.data.Data;
import org.mtr.core.data.Siding;
import org.mtr.core.data.Vehicle;
import org.mtr.core.operation.ArrivalResponse;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * Stand-in for MTR's Simulator of one dimension: its network, a timetable of arrivals in wall-clock
 * milliseconds, and vehicles that each tick moves along.
 */
public class Simulator extends Data {
	public final String dimension;
	public final ObjectArrayList<ArrivalResponse> schedule = new ObjectArrayList<>();
	private volatile long currentMillis = System.currentTimeMillis();

	public Simulator(String dimension) {
		this.dimension = dimension;
	}

	public void tick() {
		currentMillis = System.currentTimeMillis();
		for (Siding siding : sidings) {
			for (Vehicle vehicle : siding.gurigrui$getVehicles()) {
				vehicle.simulate(currentMillis);
			}
		}
	}

	public long getCurrentMillis() {
		return currentMillis;
	}
}
