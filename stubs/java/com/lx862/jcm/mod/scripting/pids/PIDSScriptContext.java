package com.lx862.jcm.mod.scripting.pids;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the ctx of JCM's PIDS scripts: collects what one render draws. */
public final class PIDSScriptContext {
	final List<Text> drawn = new ArrayList<>();

	public List<Text> drawn() {
		return List.copyOf(drawn);
	}
}
