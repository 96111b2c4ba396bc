package com.lx862.jcm.mod.data.pids.preset;

import com.lx862.jcm.mod.block.entity.PIDSBlockEntity;
import com.lx862.jcm.mod.scripting.JCMScripting;
import com.lx862.jcm.mod.scripting.pids.PIDSScriptContext;
import com.lx862.jcm.mod.scripting.pids.PIDSWrapper;
import com.lx862.jcm.mod.scripting.pids.Text;
import com.lx862.mtrscripting.core.ScriptManager;
import com.lx862.mtrscripting.lib.org.mozilla.javascript.Scriptable;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongImmutableList;
import org.mtr.mod.data.ArrivalsCacheClient;

/**
 * Stand-in for JCM's scripted PIDS preset: its scripts are parsed once; a board gets its own state
 * from create(ctx, state, pids), then render(ctx, state, pids) draws it with the board's arrivals.
 */
public final class ScriptPIDSPreset extends PIDSPresetBase {
	private final ScriptManager manager = JCMScripting.getScriptManager();
	private final Scriptable scope;
	private final Map<PIDSBlockEntity, Object> states = new WeakHashMap<>();

	public ScriptPIDSPreset(String id, String name, List<String> scripts) {
		super(id, name);
		this.scope = manager.parse("pids/" + id, scripts);
	}

	@Override
	public synchronized List<Text> render(PIDSBlockEntity board, int width, int height) {
		final PIDSWrapper pids = new PIDSWrapper(board, new LongImmutableList(board.getPlatformIds().toLongArray()),
				ArrivalsCacheClient.INSTANCE.requestArrivals(board.getPlatformIds()), width, height);
		final PIDSScriptContext context = new PIDSScriptContext();
		final Object state = states.computeIfAbsent(board, ignored -> {
			final Object created = manager.newObject(scope);
			manager.call(scope, "create", context, created, pids);
			return created;
		});
		manager.call(scope, "render", context, state, pids);
		return context.drawn();
	}
}
