package org.mtr.core.data;

import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

/** Stand-in for MTR's Route: a named, numbered, coloured list of platforms. */
public class Route {
	public final String routeNumber;
	public final int color;
	private final long id;
	private final String name;
	private final ObjectArrayList<RoutePlatformData> routePlatforms = new ObjectArrayList<>();

	public Route(long id, String name, String routeNumber, int color) {
		this.id = id;
		this.name = name;
		this.routeNumber = routeNumber;
		this.color = color;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isValid() {
		return true;
	}

	public ObjectArrayList<RoutePlatformData> getRoutePlatforms() {
		return routePlatforms;
	}

	/** The custom destination of the stop, else the name of the last stop's station. */
	public String getDestination(int index) {
		final String custom = routePlatforms.get(index).getCustomDestination();
		if (!custom.isBlank()) return custom;
		final Station last = routePlatforms.get(routePlatforms.size() - 1).platform.area;
		return last == null ? "" : last.getName();
	}

	public enum CircularState {
		NONE
	}
}
