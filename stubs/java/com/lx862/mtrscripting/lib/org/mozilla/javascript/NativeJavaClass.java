package com.lx862.mtrscripting.lib.org.mozilla.javascript;

/** Stand-in for JCM's shaded Rhino NativeJavaClass: the real Rhino class under JCM's package. */
public class NativeJavaClass extends org.mozilla.javascript.NativeJavaClass {
	public NativeJavaClass(Scriptable scope, Class<?> javaClass) {
		super(scope, javaClass);
	}
}
