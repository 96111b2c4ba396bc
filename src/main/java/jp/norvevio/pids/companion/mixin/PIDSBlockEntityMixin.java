/*
 * Registers a PIDS block entity's configured platform ids with the companion monitor whenever its
 * saved data is read or its settings change. Both injections run at the end of their target
 * method, so the entity already holds the new ids. Both call one helper, which defers the work to
 * the client executor and skips entities whose world is absent or not client-side.
 */
package jp.norvevio.pids.companion.mixin;

import com.lx862.jcm.mod.block.entity.PIDSBlockEntity;

import jp.norvevio.pids.companion.NorvevioPidsCompanionClient;

import net.minecraft.class_310;

import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import org.mtr.mapping.holder.BlockPos;
import org.mtr.mapping.holder.CompoundTag;
import org.mtr.mapping.holder.World;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PIDSBlockEntity.class, remap = false)
public abstract class PIDSBlockEntityMixin {
    @Inject(method = "readCompoundTag", at = @At("TAIL"), remap = false)
    private void gurigrui$registerAfterRead(CompoundTag compoundTag, CallbackInfo callbackInfo) {
        gurigrui$register();
    }

    @Inject(method = "setData", at = @At("TAIL"), remap = false)
    private void gurigrui$registerAfterSettingsChange(String[] messages, LongAVLTreeSet platformIds, boolean[] hiddenRows,
                                                      boolean hidePlatformNumber, String presetId, CallbackInfo callbackInfo) {
        gurigrui$register();
    }

    private void gurigrui$register() {
        PIDSBlockEntity blockEntity = (PIDSBlockEntity) (Object) this;
        class_310 client = class_310.method_1551();
        // The task runs later on the executor and captures the entity itself, so the world,
        // position and platform ids it reads are those current when it runs.
        client.execute(() -> {
            World world = blockEntity.getWorld2();
            if (world == null || !world.isClient()) {
                return;
            }
            BlockPos position = blockEntity.getPos2();
            // The key comes from the block position: (12, 64, -5) gives pids-pos:12,64,-5.
            // PIDSWrapperMixin builds the same form, so both refer to the same board.
            String boardKey = "pids-pos:" + position.getX() + "," + position.getY() + "," + position.getZ();
            NorvevioPidsCompanionClient.MONITOR.registerBoard(boardKey, blockEntity.getPlatformIds());
        });
    }
}
