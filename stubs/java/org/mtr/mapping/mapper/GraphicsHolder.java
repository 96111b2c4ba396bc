package org.mtr.mapping.mapper;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.mtr.mapping.holder.MutableText;

/** Stand-in for MTR's GraphicsHolder: text width from the client's text renderer. */
public final class GraphicsHolder {
	private static final class_2960 DEFAULT_FONT = new class_2960("minecraft", "default");

	private GraphicsHolder() {
	}

	public static int getTextWidth(MutableText text) {
		final class_2960 font = text.style().font() == null ? DEFAULT_FONT : text.style().font().data;
		return class_310.method_1551().field_1772.getWidth(text.text(), font, text.style().bold());
	}
}
