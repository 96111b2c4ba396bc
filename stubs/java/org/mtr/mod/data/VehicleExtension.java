package org.mtr.mod.data;

import org.mtr.core.data.Vehicle;

/** Stand-in for MTR's client-side VehicleExtension. */
public class VehicleExtension extends Vehicle {
	public VehicleExtension(long routeId, long platformId, long departureIndex, long arrivalMillis, long departureMillis) {
		super(routeId, platformId, departureIndex, arrivalMillis, departureMillis);
	}
}
