package net.minecraft;

/** Stand-in for Minecraft's SoundCategory (class_3419): master and voice. */
public enum class_3419 {
	field_15250,
	field_15246
}
