package org.mtr.core.data;

import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;

/** Stand-in for MTR's Station: a named box of blocks and the platforms inside it. */
public class Station {
	public final ObjectArraySet<Platform> savedRails = new ObjectArraySet<>();
	private final long id;
	private final String name;
	private final Position corner1;
	private final Position corner2;

	public Station(long id, String name, Position corner1, Position corner2) {
		this.id = id;
		this.name = name;
		this.corner1 = corner1;
		this.corner2 = corner2;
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

	public boolean inArea(Position position, double padding) {
		return within(position.getX(), corner1.getX(), corner2.getX(), padding)
				&& within(position.getY(), corner1.getY(), corner2.getY(), padding)
				&& within(position.getZ(), corner1.getZ(), corner2.getZ(), padding);
	}

	/** Host side: a platform of this station. */
	public Platform addPlatform(long id, String name, Position first, Position second) {
		final Platform platform = new Platform(id, name, first, second, this);
		savedRails.add(platform);
		return platform;
	}

	private static boolean within(long value, long bound1, long bound2, double padding) {
		return value >= Math.min(bound1, bound2) - padding && value <= Math.max(bound1, bound2) + padding;
	}
}
