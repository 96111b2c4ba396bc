/*
 * Each time a PIDSWrapper is built, takes the platform ids it resolved for its block entity and
 * keeps the monitor's registration in step for boards without explicitly configured platforms. A
 * static map keeps the last list seen for each block entity, so repeated constructions with an
 * unchanged list do no further work.
 */
package jp.norvevio.pids.companion.mixin;

import com.lx862.jcm.mod.block.entity.PIDSBlockEntity;
import com.lx862.jcm.mod.scripting.pids.PIDSWrapper;

import java.util.Map;
import java.util.WeakHashMap;

import jp.norvevio.pids.companion.NorvevioPidsCompanionClient;

import org.mtr.core.operation.ArrivalResponse;
import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongImmutableList;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.mtr.mapping.holder.BlockPos;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PIDSWrapper.class, remap = false)
public abstract class PIDSWrapperMixin {
    /**
     * Weak keys let an entry vanish once its block entity is no longer referenced elsewhere;
     * WeakHashMap is not thread-safe, so every access is synchronized on the map.
     */
    @Unique
    private static final Map<PIDSBlockEntity, LongImmutableList> gurigrui$lastResolvedPlatforms =
            new WeakHashMap<>();

    @Inject(method = "<init>", at = @At("TAIL"), remap = false)
    private void gurigrui$registerResolvedPlatforms(PIDSBlockEntity blockEntity, LongImmutableList targetPlatformIds,
                                                    ObjectArrayList<ArrivalResponse> arrivalsResponse, int width, int height,
                                                    CallbackInfo callbackInfo) {
        // Without both values there is nothing to compare or register.
        if (blockEntity == null || targetPlatformIds == null) {
            return;
        }

        synchronized (gurigrui$lastResolvedPlatforms) {
            LongImmutableList previousPlatformIds = gurigrui$lastResolvedPlatforms.get(blockEntity);
            // An equal list means nothing changed, so it returns here; this also applies to
            // configured boards, whose lists are recorded too.
            if (previousPlatformIds != null && targetPlatformIds.equals(previousPlatformIds)) {
                return;
            }
            // An empty list removes the entry instead of storing it, so any later non-empty list
            // counts as a change.
            if (targetPlatformIds.isEmpty()) {
                gurigrui$lastResolvedPlatforms.remove(blockEntity);
            } else {
                gurigrui$lastResolvedPlatforms.put(blockEntity, targetPlatformIds);
            }
        }

        // Boards with explicitly configured platforms are registered by PIDSBlockEntityMixin.
        if (!blockEntity.getPlatformIds().isEmpty()) {
            return;
        }

        BlockPos position = blockEntity.getPos2();
        String boardKey = "pids-pos:" + position.getX() + "," + position.getY() + "," + position.getZ();
        // An empty resolved list unregisters the board; otherwise it registers again with the new
        // list, so a change from [3] to [3, 7] registers both ids.
        if (targetPlatformIds.isEmpty()) {
            NorvevioPidsCompanionClient.MONITOR.unregisterBoard(boardKey);
        } else {
            NorvevioPidsCompanionClient.MONITOR.registerBoard(boardKey, targetPlatformIds);
        }
    }
}
