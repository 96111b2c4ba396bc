/*
 * Calls GlobalArrivalFeedServer after each Simulator tick and passes it the simulator instance.
 */
package jp.norvevio.pids.companion.mixin;

import jp.norvevio.pids.companion.network.GlobalArrivalFeedServer;

import org.mtr.core.simulation.Simulator;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Simulator.class, remap = false)
public abstract class SimulatorGlobalArrivalFeedMixin {
    /**
     * TAIL runs the hook after the tick body, so the feed sees the state that tick produced.
     */
    @Inject(method = "tick()V", at = @At("TAIL"), remap = false)
    private void gurigrui$publishGlobalArrivals(CallbackInfo callbackInfo) {
        GlobalArrivalFeedServer.onSimulatorTick((Simulator) (Object) this);
    }
}
