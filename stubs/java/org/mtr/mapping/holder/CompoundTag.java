package org.mtr.mapping.holder;

/** Stand-in for MTR's mapped CompoundTag; the mod only receives it. */
public class CompoundTag {
}
