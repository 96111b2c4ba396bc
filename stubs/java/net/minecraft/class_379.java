package net.minecraft;

/** Stand-in for Minecraft's Glyph (class_379): an advance that bold text widens by one pixel. */
public class class_379 {
	private final float advance;

	class_379(float advance) {
		this.advance = advance;
	}

	public float method_16798(boolean bold) {
		return bold ? advance + 1.0F : advance;
	}
}
