package org.mtr.core.operation;

import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

/** Stand-in for MTR's ArrivalsResponse: the arrivals and the simulator's time. */
public class ArrivalsResponse {
	private final ObjectArrayList<ArrivalResponse> arrivals;
	private final long currentTime;

	ArrivalsResponse(ObjectArrayList<ArrivalResponse> arrivals, long currentTime) {
		this.arrivals = arrivals;
		this.currentTime = currentTime;
	}

	public ObjectArrayList<ArrivalResponse> getArrivals() {
		return arrivals;
	}

	public long getCurrentTime() {
		return currentTime;
	}
}
