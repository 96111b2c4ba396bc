package com.lx862.mtrscripting.lib.org.mozilla.javascript;

/** Stand-in for JCM's shaded Rhino Scriptable: the real Rhino interface under JCM's package. */
public interface Scriptable extends org.mozilla.javascript.Scriptable {
}
