package com.lx862.jcm.mod.scripting.pids;

import com.lx862.jcm.mod.block.entity.PIDSBlockEntity;
import com.lx862.mtrscripting.core.util.ScriptVector3f;

import org.mtr.core.operation.ArrivalResponse;
import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongImmutableList;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.mtr.mapping.holder.BlockPos;

/** Stand-in for JCM's PIDSWrapper: what a PIDS script sees of its board and the board's arrivals. */
public class PIDSWrapper {
	public final int width;
	public final int height;
	private final PIDSBlockEntity blockEntity;
	private final Arrivals arrivals;

	public PIDSWrapper(PIDSBlockEntity blockEntity, LongImmutableList targetPlatformIds, ObjectArrayList<ArrivalResponse> arrivalsResponse, int width, int height) {
		this.blockEntity = blockEntity;
		this.arrivals = new Arrivals(arrivalsResponse);
		this.width = width;
		this.height = height;
	}

	public ScriptVector3f blockPos() {
		final BlockPos pos = blockEntity.getPos2();
		return new ScriptVector3f(pos.getX(), pos.getY(), pos.getZ());
	}

	public boolean isRowHidden(int row) {
		return blockEntity.isRowHidden(row);
	}

	public Arrivals arrivals() {
		return arrivals;
	}

	public static final class Arrivals {
		private final ObjectArrayList<ArrivalResponse> arrivals;

		private Arrivals(ObjectArrayList<ArrivalResponse> arrivals) {
			this.arrivals = arrivals;
		}

		public Arrival get(int index) {
			return index >= 0 && index < arrivals.size() ? new Arrival(arrivals.get(index)) : null;
		}
	}

	public static final class Arrival {
		private final ArrivalResponse arrival;

		private Arrival(ArrivalResponse arrival) {
			this.arrival = arrival;
		}

		public String destination() {
			return arrival.getDestination();
		}

		public long departureTime() {
			return arrival.getDeparture();
		}

		public long deviation() {
			return arrival.getDeviation();
		}
	}
}
