package org.mtr.core.tool;

/** Stand-in for MTR's Vector: a point in the world. */
public record Vector(double x, double y, double z) {
}
