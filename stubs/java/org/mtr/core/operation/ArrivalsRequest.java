package org.mtr.core.operation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.mtr.core.simulation.Simulator;
import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongImmutableList;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * Stand-in for MTR's ArrivalsRequest: the simulator's coming departures at the asked platforms,
 * sorted by departure, with the per-platform and total limits applied.
 */
public class ArrivalsRequest {
	private final LongImmutableList platformIds;
	private final int maxCountPerPlatform;
	private final int maxCountTotal;

	public ArrivalsRequest(LongImmutableList platformIds, int maxCountPerPlatform, int maxCountTotal) {
		this.platformIds = platformIds;
		this.maxCountPerPlatform = maxCountPerPlatform;
		this.maxCountTotal = maxCountTotal;
	}

	public ArrivalsResponse getArrivals(Simulator simulator) {
		final long currentTime = simulator.getCurrentMillis();
		final ObjectArrayList<ArrivalResponse> sorted = new ObjectArrayList<>();
		for (ArrivalResponse arrival : simulator.schedule) {
			if (arrival.getDeparture() > currentTime && platformIds.contains(arrival.getPlatformId())) sorted.add(arrival);
		}
		sorted.sort(Comparator.comparingLong(ArrivalResponse::getDeparture));
		final Map<Long, Integer> countPerPlatform = new HashMap<>();
		final ObjectArrayList<ArrivalResponse> arrivals = new ObjectArrayList<>();
		for (ArrivalResponse arrival : sorted) {
			if (arrivals.size() >= maxCountTotal) break;
			if (countPerPlatform.merge(arrival.getPlatformId(), 1, Integer::sum) <= maxCountPerPlatform) arrivals.add(arrival);
		}
		return new ArrivalsResponse(arrivals, currentTime);
	}
}
