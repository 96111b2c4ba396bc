package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.norvevio.pids.companion.mixin.TextRendererAccessor;

/**
 * Stand-in for Minecraft's TextRenderer (class_327). It implements the mod's accessor
 * interface, as Mixin weaving does in the game.
 */
public class class_327 implements TextRendererAccessor {
	private final boolean validateAdvance = true;
	private final Map<class_2960, class_377> fontStorages = new ConcurrentHashMap<>();

	class_377 getFontStorage(class_2960 identifier) {
		return fontStorages.computeIfAbsent(identifier, ignored -> new class_377());
	}

	/** The advance of a line in the given font, rounded up as the game's getWidth does. */
	public int getWidth(String text, class_2960 font, boolean bold) {
		final class_377 storage = getFontStorage(font);
		float width = 0;
		for (int index = 0; index < text.length(); ) {
			final int codePoint = text.codePointAt(index);
			index += Character.charCount(codePoint);
			width += storage.method_2011(codePoint, validateAdvance).method_16798(bold);
		}
		return (int) Math.ceil(width);
	}

	@Override
	public boolean gurigrui$getValidateAdvance() {
		return validateAdvance;
	}

	@Override
	public class_377 gurigrui$getFontStorage(class_2960 identifier) {
		return getFontStorage(identifier);
	}
}
