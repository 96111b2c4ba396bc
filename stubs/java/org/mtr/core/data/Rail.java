package org.mtr.core.data;

/** Stand-in for MTR's Rail: a straight rail between two block positions. */
public class Rail {
	public final RailMath railMath;

	Rail(Position first, Position second) {
		this.railMath = new RailMath(first, second);
	}
}
