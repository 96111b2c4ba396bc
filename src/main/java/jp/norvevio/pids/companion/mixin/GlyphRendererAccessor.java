/*
 * Exposes the float fields minX, maxX, minY and maxY of class_382 as read-only getters generated
 * by Mixin.
 */
package jp.norvevio.pids.companion.mixin;

import net.minecraft.class_382;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_382.class)
public interface GlyphRendererAccessor {
    @Accessor("minX")
    float gurigrui$getMinX();

    @Accessor("maxX")
    float gurigrui$getMaxX();

    @Accessor("minY")
    float gurigrui$getMinY();

    @Accessor("maxY")
    float gurigrui$getMaxY();
}
