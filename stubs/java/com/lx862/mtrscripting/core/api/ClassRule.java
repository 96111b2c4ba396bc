package com.lx862.mtrscripting.core.api;

/** Stand-in for JCM's ClassRule: a class name, or a package prefix ending in ".*". */
public final class ClassRule {
	private final String pattern;

	private ClassRule(String pattern) {
		this.pattern = pattern;
	}

	public static ClassRule parse(String pattern) {
		return new ClassRule(pattern.trim());
	}

	public boolean matches(String className) {
		return pattern.endsWith(".*")
				? className.startsWith(pattern.substring(0, pattern.length() - 1))
				: className.equals(pattern);
	}
}
