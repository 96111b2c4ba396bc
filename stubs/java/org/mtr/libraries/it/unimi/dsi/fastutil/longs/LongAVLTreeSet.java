package org.mtr.libraries.it.unimi.dsi.fastutil.longs;

/** Stand-in for MTR's relocated fastutil: the real fastutil class under MTR's package. */
public class LongAVLTreeSet extends it.unimi.dsi.fastutil.longs.LongAVLTreeSet implements LongCollection {
	public LongAVLTreeSet() {
		super();
	}

	public LongAVLTreeSet(long[] values) {
		super(values);
	}
}
