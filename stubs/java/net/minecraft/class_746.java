package net.minecraft;

/** Stand-in for Minecraft's ClientPlayerEntity (class_746): its position. */
public class class_746 {
	/**
	 * The position is fixed here, while Minecraft's player moves.
	 */
	private final class_243 position;

	public class_746(class_243 position) {
		this.position = position;
	}

	public class_243 method_19538() {
		return position;
	}

	public double method_23317() {
		return position.field_1352;
	}

	public double method_23318() {
		return position.field_1351;
	}

	public double method_23321() {
		return position.field_1350;
	}
}
