package org.mtr.libraries.it.unimi.dsi.fastutil.longs;

/** Stand-in for MTR's relocated fastutil: the real fastutil class under MTR's package. */
public class LongImmutableList extends it.unimi.dsi.fastutil.longs.LongImmutableList implements LongCollection {
	public LongImmutableList(long[] values) {
		super(values);
	}
}
