package org.mtr.libraries.it.unimi.dsi.fastutil.booleans;

/** Stand-in for MTR's relocated fastutil: the real fastutil class under MTR's package. */
public class BooleanLongImmutablePair extends it.unimi.dsi.fastutil.booleans.BooleanLongImmutablePair {
	public BooleanLongImmutablePair(boolean left, long right) {
		super(left, right);
	}
}
