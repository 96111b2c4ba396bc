package org.mtr.core.data;

/** Stand-in for MTR's Trip: the route it runs, and its stop times. */
public class Trip {
	public final Route route;

	public Trip(Route route) {
		this.route = route;
	}

	public static class StopTime {
		public final long platformId;
		public final String customDestination;
		public final int tripStopIndex;

		public StopTime(long platformId, String customDestination, int tripStopIndex) {
			this.platformId = platformId;
			this.customDestination = customDestination;
			this.tripStopIndex = tripStopIndex;
		}
	}
}
