package org.mtr.core.data;

/** Stand-in for MTR's RoutePlatformData: a stop of a route, with its custom destination. */
public class RoutePlatformData {
	final Platform platform;
	private final String customDestination;

	public RoutePlatformData(Platform platform, String customDestination) {
		this.platform = platform;
		this.customDestination = customDestination;
	}

	public String getCustomDestination() {
		return customDestination;
	}
}
