package net.minecraft;

/** Stand-in for Minecraft's Formatting (class_124): white and dark gray. */
public enum class_124 {
	field_1068,
	field_1063
}
