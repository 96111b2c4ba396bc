package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/** Stand-in for Minecraft's GameOptions (class_315): the volume of each sound category, 1.0 by default. */
public class class_315 {
	private final Map<class_3419, Float> volumes = new EnumMap<>(class_3419.class);

	public float method_1630(class_3419 category) {
		// Always 1.0 here, as nothing sets a volume; the game reads the player's settings.
		return volumes.getOrDefault(category, 1.0F);
	}
}
