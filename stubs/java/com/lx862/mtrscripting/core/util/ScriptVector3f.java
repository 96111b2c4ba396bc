package com.lx862.mtrscripting.core.util;

/** Stand-in for JCM's ScriptVector3f: the position a PIDS script gets from pids.blockPos(), read with x(), y(), z(). */
public record ScriptVector3f(float x, float y, float z) {
}
