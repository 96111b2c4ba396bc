package org.mtr.mapping.holder;

/** Stand-in for MTR's mapped World: whether it is the client's. */
public record World(boolean isClient) {
}
