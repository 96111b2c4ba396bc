package com.lx862.mtrscripting.lib.org.mozilla.javascript;

import org.mozilla.javascript.ContextFactory;

/** Stand-in for JCM's shaded Rhino Context: the real Rhino Context under JCM's package. */
public class Context extends org.mozilla.javascript.Context {
	public Context(ContextFactory factory) {
		super(factory);
	}
}
