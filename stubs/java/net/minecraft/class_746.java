package net.minecraft;

/** Stand-in for Minecraft's ClientPlayerEntity (class_746): a position that the host sets. */
public class class_746 {
	private volatile class_243 position;

	public class_746(class_243 position) {
		this.position = position;
	}

	public void setPosition(class_243 position) {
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
