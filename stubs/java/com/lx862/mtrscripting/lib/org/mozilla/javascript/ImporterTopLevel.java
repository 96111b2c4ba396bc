package com.lx862.mtrscripting.lib.org.mozilla.javascript;

/** Stand-in for JCM's shaded Rhino ImporterTopLevel, the scope of a parsed script. */
public class ImporterTopLevel extends org.mozilla.javascript.ImporterTopLevel implements Scriptable {
	public ImporterTopLevel(org.mozilla.javascript.Context context) {
		super(context);
	}
}
