package net.minecraft;

/** Stand-in for a Minecraft World (class_1937): only its dimension key. */
public class class_1937 {
	private final class_5321 registryKey;

	public class_1937(class_2960 dimension) {
		this.registryKey = new class_5321(dimension);
	}

	public class_5321 method_27983() {
		return registryKey;
	}
}
