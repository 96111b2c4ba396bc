package net.minecraft;

import jp.norvevio.pids.companion.mixin.GlyphRendererAccessor;

/**
 * Stand-in for Minecraft's GlyphRenderer (class_382): the glyph's ink bounds. It implements the
 * mod's accessor interface, as Mixin weaving does in the game.
 */
public class class_382 implements GlyphRendererAccessor {
	private final float minX;
	private final float maxX;
	private final float minY;
	private final float maxY;

	class_382(float minX, float maxX, float minY, float maxY) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	@Override
	public float gurigrui$getMinX() {
		return minX;
	}

	@Override
	public float gurigrui$getMaxX() {
		return maxX;
	}

	@Override
	public float gurigrui$getMinY() {
		return minY;
	}

	@Override
	public float gurigrui$getMaxY() {
		return maxY;
	}
}
