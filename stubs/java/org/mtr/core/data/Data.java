package org.mtr.core.data;

import java.util.HashMap;
import java.util.Map;

import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

/** Stand-in for MTR's Data: the network's stations, platforms, sidings, routes and rails. */
public class Data {
	public final ObjectArrayList<Station> stations = new ObjectArrayList<>();
	public final ObjectArrayList<Platform> platforms = new ObjectArrayList<>();
	public final ObjectArrayList<Siding> sidings = new ObjectArrayList<>();
	public final ObjectArrayList<Route> routes = new ObjectArrayList<>();
	public final Map<Long, Platform> platformIdMap = new HashMap<>();
	public final Map<Long, Route> routeIdMap = new HashMap<>();
	public final Map<Position, Map<Position, Rail>> positionsToRail = new HashMap<>();

	public static <T> T tryGet(Map<Position, Map<Position, T>> map, Position first, Position second) {
		final Map<Position, T> inner = map.get(first);
		return inner == null ? null : inner.get(second);
	}

	/** Host side: adds a station with its platforms, each with a straight rail between its ends. */
	public void addStation(Station station) {
		stations.add(station);
		for (Platform platform : station.savedRails) {
			platforms.add(platform);
			platformIdMap.put(platform.getId(), platform);
			final Rail rail = new Rail(platform.first, platform.second);
			positionsToRail.computeIfAbsent(platform.first, ignored -> new HashMap<>()).put(platform.second, rail);
			positionsToRail.computeIfAbsent(platform.second, ignored -> new HashMap<>()).put(platform.first, rail);
		}
	}

	public void addRoute(Route route) {
		routes.add(route);
		routeIdMap.put(route.getId(), route);
	}
}
