/*
 * Exposes the validateAdvance field of class_327 as a getter, and its getFontStorage method, which
 * takes a class_2960 and returns a class_377, as a callable invoker.
 */
package jp.norvevio.pids.companion.mixin;

import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_377;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_327.class)
public interface TextRendererAccessor {
    @Accessor("validateAdvance")
    boolean gurigrui$getValidateAdvance();

    /**
     * The invoker lets outside code call that method directly.
     */
    @Invoker("getFontStorage")
    class_377 gurigrui$getFontStorage(class_2960 identifier);
}
