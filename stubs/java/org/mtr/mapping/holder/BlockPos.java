package org.mtr.mapping.holder;

/** Stand-in for MTR's mapped BlockPos. */
public record BlockPos(int getX, int getY, int getZ) {
}
