package net.minecraft;

/**
 * Stand-in for Minecraft's FontStorage (class_377) with a plain bitmap font: 8-pixel-high glyphs
 * drawn from y=3 (the renderer's offset), 5 pixels wide below U+3000 and 8 for the wide CJK glyphs above, with one pixel
 * of spacing; whitespace has no ink.
 */
public class class_377 {
	public class_379 method_2011(int codePoint, boolean validateAdvance) {
		if (Character.isWhitespace(codePoint)) return new class_379(4.0F);
		return new class_379(inkWidth(codePoint) + 1.0F);
	}

	public class_382 method_2014(int codePoint) {
		if (Character.isWhitespace(codePoint)) return new class_384();
		return new class_382(0.0F, inkWidth(codePoint), 3.0F, 11.0F);
	}

	private static float inkWidth(int codePoint) {
		return codePoint >= 0x3000 ? 8.0F : 5.0F;
	}
}
