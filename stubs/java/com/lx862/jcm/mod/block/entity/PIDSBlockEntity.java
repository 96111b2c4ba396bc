package com.lx862.jcm.mod.block.entity;

import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import org.mtr.mapping.holder.BlockPos;
import org.mtr.mapping.holder.World;

/** Stand-in for JCM's PIDS block entity: position, world, platforms and hidden rows. */
public class PIDSBlockEntity {
	private final BlockPos pos;
	private final World world;
	private final LongAVLTreeSet platformIds = new LongAVLTreeSet();
	private boolean[] hiddenRows = new boolean[0];

	public PIDSBlockEntity(BlockPos pos, World world) {
		this.pos = pos;
		this.world = world;
	}

	/** The settings screen saves messages, platforms, hidden rows and the preset; the stand-in keeps what scripts read. */
	public void setData(String[] messages, LongAVLTreeSet platformIds, boolean[] hiddenRows, boolean hidePlatformNumber, String presetId) {
		this.platformIds.clear();
		this.platformIds.addAll(platformIds);
		this.hiddenRows = hiddenRows.clone();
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

	public boolean isRowHidden(int row) {
		return row >= 0 && row < hiddenRows.length && hiddenRows[row];
	}
}
