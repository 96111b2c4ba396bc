package com.lx862.jcm.mod.block.entity;

import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import org.mtr.mapping.holder.BlockPos;
import org.mtr.mapping.holder.World;

/** Stand-in for JCM's PIDS block entity: position, world, platforms, messages, hidden rows and preset. */
public class PIDSBlockEntity {
	private final BlockPos pos;
	private final World world;
	private final LongAVLTreeSet platformIds = new LongAVLTreeSet();
	private String[] messages = new String[0];
	private boolean[] hiddenRows = new boolean[0];
	private String presetId = "";

	public PIDSBlockEntity(BlockPos pos, World world) {
		this.pos = pos;
		this.world = world;
	}

	public void setData(String[] messages, LongAVLTreeSet platformIds, boolean[] hiddenRows, boolean hidePlatformNumber, String presetId) {
		this.messages = messages.clone();
		this.platformIds.clear();
		this.platformIds.addAll(platformIds);
		this.hiddenRows = hiddenRows.clone();
		this.presetId = presetId;
	}

	public World getWorld2() {
		return world;
	}

	public BlockPos getPos2() {
		return pos;
	}

	public LongAVLTreeSet getPlatformIds() {
		return platformIds;
	}

	public String getPresetId() {
		return presetId;
	}

	public boolean isRowHidden(int row) {
		return row >= 0 && row < hiddenRows.length && hiddenRows[row];
	}

	public String getCustomMessage(int row) {
		return row >= 0 && row < messages.length && messages[row] != null ? messages[row] : "";
	}
}
