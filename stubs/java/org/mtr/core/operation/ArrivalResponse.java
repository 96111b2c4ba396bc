package org.mtr.core.operation;

import org.mtr.core.data.Platform;
import org.mtr.core.data.Route;

/** Stand-in for MTR's ArrivalResponse: one service's arrival at a platform. */
public class ArrivalResponse {
	private final String destination;
	private final long arrival;
	private final long departure;
	private final long deviation;
	private final boolean realtime;
	private final long departureIndex;
	private final boolean isTerminating;
	private final long routeId;
	private final String routeName;
	private final String routeNumber;
	private final int routeColor;
	private final long platformId;
	private final String platformName;
	private final int carCount;

	public ArrivalResponse(String destination, long arrival, long departure, long deviation, boolean realtime, long departureIndex,
						   boolean isTerminating, Route route, Platform platform, int carCount) {
		this.destination = destination;
		this.arrival = arrival;
		this.departure = departure;
		this.deviation = deviation;
		this.realtime = realtime;
		this.departureIndex = departureIndex;
		this.isTerminating = isTerminating;
		this.routeId = route.getId();
		this.routeName = route.getName();
		this.routeNumber = route.routeNumber;
		this.routeColor = route.color;
		this.platformId = platform.getId();
		this.platformName = platform.getName();
		this.carCount = carCount;
	}

	public String getDestination() {
		return destination;
	}

	public long getArrival() {
		return arrival;
	}

	public long getDeparture() {
		return departure;
	}

	public long getDeviation() {
		return deviation;
	}

	public boolean getRealtime() {
		return realtime;
	}

	public long getDepartureIndex() {
		return departureIndex;
	}

	public boolean getIsTerminating() {
		return isTerminating;
	}

	public long getRouteId() {
		return routeId;
	}

	public String getRouteName() {
		return routeName;
	}

	public String getRouteNumber() {
		return routeNumber;
	}

	public int getRouteColor() {
		return routeColor;
	}

	/**
	 * This is always NONE here, while MTR reports the circular state of the route.
	 */
	public Route.CircularState getCircularState() {
		return Route.CircularState.NONE;
	}

	public long getPlatformId() {
		return platformId;
	}

	public String getPlatformName() {
		return platformName;
	}

	public int getCarCount() {
		return carCount;
	}
}
