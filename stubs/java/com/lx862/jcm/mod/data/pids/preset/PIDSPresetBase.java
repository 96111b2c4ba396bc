package com.lx862.jcm.mod.data.pids.preset;

import com.lx862.jcm.mod.block.entity.PIDSBlockEntity;
import com.lx862.jcm.mod.scripting.pids.Text;

import java.util.List;

/** Stand-in for JCM's PIDS preset: an id, a name, and how it renders a board. */
public abstract class PIDSPresetBase {
	public final String id;
	public final String name;

	protected PIDSPresetBase(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public abstract List<Text> render(PIDSBlockEntity board, int width, int height);
}
