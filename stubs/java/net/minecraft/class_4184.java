package net.minecraft;

import org.joml.Vector3f;

/** Stand-in for Minecraft's Camera (class_4184): a position and the direction of the listener's right. */
public class class_4184 {
	private volatile class_243 position = new class_243(0, 0, 0);
	private volatile Vector3f right = new Vector3f(1, 0, 0);

	/** Host side: places the camera. */
	public void set(class_243 position, Vector3f right) {
		this.position = position;
		this.right = right;
	}

	public class_243 method_19326() {
		return position;
	}

	public Vector3f method_35689() {
		return right;
	}
}
