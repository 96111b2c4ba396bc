package org.mtr.mapping.holder;

/** Stand-in for MTR's mapped MutableText: a literal and its style. */
public record MutableText(String text, Style style) {
}
