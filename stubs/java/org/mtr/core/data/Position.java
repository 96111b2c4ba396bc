package org.mtr.core.data;

/** Stand-in for MTR's Position: a block position. */
public record Position(long getX, long getY, long getZ) {
}
