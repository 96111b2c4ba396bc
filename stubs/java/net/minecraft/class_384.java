package net.minecraft;

/** Stand-in for Minecraft's EmptyGlyphRenderer (class_384): a glyph with no ink. */
public class class_384 extends class_382 {
	class_384() {
		super(0.0F, 0.0F, 0.0F, 0.0F);
	}
}
