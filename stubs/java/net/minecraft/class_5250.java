package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's MutableText (class_5250): a literal with a formatting and appended siblings. */
public class class_5250 implements class_2561 {
	private final String literal;
	private final List<class_2561> siblings = new ArrayList<>();
	private class_124 formatting;

	class_5250(String literal) {
		this.literal = literal;
	}

	public class_5250 method_10852(class_2561 sibling) {
		siblings.add(sibling);
		return this;
	}

	/**
	 * Replaces the stored formatting; Minecraft's formatted merges it into the existing style
	 * instead.
	 */
	public class_5250 method_27692(class_124 formatting) {
		this.formatting = formatting;
		return this;
	}

	@Override
	public String getString() {
		final StringBuilder builder = new StringBuilder(literal);
		siblings.forEach(sibling -> builder.append(sibling.getString()));
		return builder.toString();
	}
}
