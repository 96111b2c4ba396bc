/*
 * Hooks two lambdas inside Siding's arrival code to tell the companion monitor which departures
 * were considered but left out and which were actually added to an arrivals list. Both injections
 * capture the target's local variables by position, so the parameters after CallbackInfo must
 * match those locals in order and type. CAPTURE_FAILHARD turns a mismatch into an error instead of
 * silently skipping the hook.
 */
package jp.norvevio.pids.companion.mixin;

import jp.norvevio.pids.companion.NorvevioPidsCompanionClient;

import org.mtr.core.data.Platform;
import org.mtr.core.data.Siding;
import org.mtr.core.data.Trip;
import org.mtr.core.operation.ArrivalResponse;
import org.mtr.libraries.it.unimi.dsi.fastutil.booleans.BooleanLongImmutablePair;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Mixin(value = Siding.class, remap = false)
public abstract class SidingCancellationMixin {
    @Inject(
            method = "lambda$iterateArrivals$21(JJJJLorg/mtr/core/data/Siding$ArrivalConsumer;Lorg/mtr/core/data/Trip$StopTime;)V",
            at = @At(value = "INVOKE", target = "Lorg/mtr/core/data/Siding;getIsManual()Z", ordinal = 1),
            locals = LocalCapture.CAPTURE_FAILHARD,
            remap = false
    )
    private void gurigrui$captureSuppressedCandidate(
            long currentMillis,
            long millisBefore,
            long repeatInterval,
            long millisAfter,
            @Coerce Object arrivalConsumer,
            Trip.StopTime stopTime,
            CallbackInfo callbackInfo,
            Trip trip,
            int departureIndex,
            long departure,
            long departureOffset,
            BooleanLongImmutablePair predictedAndDeviation,
            boolean predicted,
            long deviation,
            long scheduledArrivalTime,
            long scheduledDepartureTime,
            boolean outOfRange,
            boolean missedDeparture
    ) {
        // Only flagged candidates are recorded: outOfRange false with missedDeparture true still
        // records, while both false records nothing.
        if (outOfRange || missedDeparture) {
            NorvevioPidsCompanionClient.MONITOR.recordSkippedCandidate(
                    (Siding) (Object) this,
                    trip,
                    stopTime,
                    departureIndex,
                    departureOffset,
                    scheduledArrivalTime,
                    scheduledDepartureTime
            );
        }
    }

    /**
     * Shift.AFTER places the hook just after the add call on the arrivals list returns, so it runs
     * only on the path where an ArrivalResponse was actually added; that response is the last
     * captured local.
     */
    @Inject(
            method = "lambda$getArrivals$13([JJLorg/mtr/core/data/Platform;Lorg/mtr/libraries/it/unimi/dsi/fastutil/objects/ObjectArrayList;Lorg/mtr/core/data/Trip;ILorg/mtr/core/data/Trip$StopTime;JJZJIJ)V",
            at = @At(value = "INVOKE", target = "Lorg/mtr/libraries/it/unimi/dsi/fastutil/objects/ObjectArrayList;add(Ljava/lang/Object;)Z", shift = At.Shift.AFTER),
            locals = LocalCapture.CAPTURE_FAILHARD,
            remap = false
    )
    private void gurigrui$withdrawWhenActuallyAddedToArrivals(
            long[] maxArrivalAndCount,
            long count,
            Platform platform,
            ObjectArrayList<?> arrivals,
            Trip trip,
            int tripStopIndex,
            Trip.StopTime stopTime,
            long scheduledArrivalTime,
            long scheduledDepartureTime,
            boolean predicted,
            long deviation,
            int departureIndex,
            long departureOffset,
            CallbackInfo callbackInfo,
            ArrivalResponse arrivalResponse
    ) {
        // Reports the added arrival with the same trip, stop, index and timing values a skipped
        // candidate carries, plus the response itself.
        NorvevioPidsCompanionClient.MONITOR.recordNormalService(
                (Siding) (Object) this,
                trip,
                stopTime,
                departureIndex,
                departureOffset,
                scheduledArrivalTime,
                scheduledDepartureTime,
                arrivalResponse
        );
    }
}
