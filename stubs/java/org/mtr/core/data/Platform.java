package org.mtr.core.data;

/** Stand-in for MTR's Platform: a named rail between two block positions of a station. */
public class Platform {
	public final Station area;
	final Position first;
	final Position second;
	private final long id;
	private final String name;

	Platform(long id, String name, Position first, Position second, Station area) {
		this.id = id;
		this.name = name;
		this.first = first;
		this.second = second;
		this.area = area;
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

	public Position getMidPosition() {
		return new Position((first.getX() + second.getX()) / 2, (first.getY() + second.getY()) / 2, (first.getZ() + second.getZ()) / 2);
	}

	public Position getRandomPosition() {
		return first;
	}

	public Position getOtherPosition(Position position) {
		return position.equals(first) ? second : first;
	}
}
