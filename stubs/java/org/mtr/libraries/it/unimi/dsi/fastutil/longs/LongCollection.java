package org.mtr.libraries.it.unimi.dsi.fastutil.longs;

/** Stand-in for MTR's relocated fastutil: the real fastutil interface under MTR's package. */
public interface LongCollection extends it.unimi.dsi.fastutil.longs.LongCollection {
}
