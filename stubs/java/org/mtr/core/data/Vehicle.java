package org.mtr.core.data;

/**
 * Stand-in for MTR's Vehicle running one stop of a route: it dwells at the platform between its
 * arrival and departure and moves at other times.
 */
public class Vehicle {
	private static final double RUNNING_SPEED = 0.02;

	public final VehicleExtraData vehicleExtraData;
	private final long departureIndex;
	private final long arrivalMillis;
	private final long departureMillis;
	private volatile double speed = RUNNING_SPEED;

	public Vehicle(long routeId, long platformId, long departureIndex, long arrivalMillis, long departureMillis) {
		this.vehicleExtraData = new VehicleExtraData(routeId, platformId);
		this.departureIndex = departureIndex;
		this.arrivalMillis = arrivalMillis;
		this.departureMillis = departureMillis;
	}

	public void simulate(long currentMillis) {
		// Only two speeds exist here, zero while dwelling and a constant otherwise, while MTR's
		// vehicles accelerate and brake.
		speed = currentMillis >= arrivalMillis && currentMillis < departureMillis ? 0 : RUNNING_SPEED;
	}

	public boolean getIsOnRoute() {
		return true;
	}

	public boolean isMoving() {
		return speed != 0;
	}

	public double getSpeed() {
		return speed;
	}

	public long getDepartureIndex() {
		return departureIndex;
	}

	public static final class VehicleExtraData {
		private final long thisRouteId;
		private final long thisPlatformId;

		VehicleExtraData(long thisRouteId, long thisPlatformId) {
			this.thisRouteId = thisRouteId;
			this.thisPlatformId = thisPlatformId;
		}

		public long getThisRouteId() {
			return thisRouteId;
		}

		public long getThisPlatformId() {
			return thisPlatformId;
		}
	}
}
