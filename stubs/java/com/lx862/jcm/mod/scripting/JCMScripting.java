package com.lx862.jcm.mod.scripting;

import com.lx862.mtrscripting.core.ScriptManager;

/** Stand-in for JCM's scripting entry: its script manager. */
public final class JCMScripting {
	private static final ScriptManager SCRIPT_MANAGER = new ScriptManager();

	private JCMScripting() {
	}

	public static ScriptManager getScriptManager() {
		return SCRIPT_MANAGER;
	}
}
