package org.mtr.core.data;

import org.mtr.core.tool.Vector;

/** Stand-in for MTR's RailMath of a straight rail from block centre to block centre. */
public class RailMath {
	private final Vector start;
	private final Vector end;
	private final double length;

	RailMath(Position first, Position second) {
		start = new Vector(first.getX() + 0.5, first.getY(), first.getZ() + 0.5);
		end = new Vector(second.getX() + 0.5, second.getY(), second.getZ() + 0.5);
		length = Math.sqrt(square(end.x() - start.x()) + square(end.y() - start.y()) + square(end.z() - start.z()));
	}

	public double getLength() {
		return length;
	}

	/**
	 * Only a straight line is interpolated here; MTR's RailMath also models curved rails.
	 */
	public Vector getPosition(double distance, boolean reversed) {
		final double fraction = length == 0 ? 0 : Math.max(0, Math.min(1, (reversed ? length - distance : distance) / length));
		return new Vector(
				start.x() + (end.x() - start.x()) * fraction,
				start.y() + (end.y() - start.y()) * fraction,
				start.z() + (end.z() - start.z()) * fraction
		);
	}

	private static double square(double value) {
		return value * value;
	}
}
