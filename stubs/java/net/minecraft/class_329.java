package net.minecraft;

/** Stand-in for Minecraft's InGameHud (class_329): keeps the last overlay message. */
public class class_329 {
	private volatile class_2561 overlayMessage;

	public void method_1758(class_2561 message, boolean tinted) {
		// The tinted flag is ignored here; the game uses it to cycle the message's colour.
		overlayMessage = message;
	}

	public class_2561 overlayMessage() {
		return overlayMessage;
	}
}
