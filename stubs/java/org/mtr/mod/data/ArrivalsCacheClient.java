package org.mtr.mod.data;

import org.mtr.core.operation.ArrivalResponse;
import org.mtr.core.operation.ArrivalsRequest;
import org.mtr.core.simulation.Simulator;
import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongImmutableList;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * Stand-in for MTR's ArrivalsCacheClient. The host's server runs in the same process on the same
 * clock, so requests are answered by its simulator and the clock offset is zero.
 */
public class ArrivalsCacheClient {
	public static final ArrivalsCacheClient INSTANCE = new ArrivalsCacheClient();
	private static final int MAX_ARRIVALS_PER_PLATFORM = 10;

	private volatile Simulator simulator;

	/** Host side: the simulator of the world that the client joined (null when it left). */
	public void connect(Simulator simulator) {
		this.simulator = simulator;
	}

	public long getMillisOffset() {
		return 0L;
	}

	public ObjectArrayList<ArrivalResponse> requestArrivals(LongAVLTreeSet platformIds) {
		final Simulator current = simulator;
		if (current == null) return new ObjectArrayList<>();
		return new ArrivalsRequest(new LongImmutableList(platformIds.toLongArray()), MAX_ARRIVALS_PER_PLATFORM,
				MAX_ARRIVALS_PER_PLATFORM * Math.max(1, platformIds.size())).getArrivals(current).getArrivals();
	}
}
