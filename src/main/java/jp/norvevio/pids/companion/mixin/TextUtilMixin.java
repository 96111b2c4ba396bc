/*
 * Intercepts TextUtil.withFontStyle so that five font ids in the jsblock namespace get an empty
 * style carrying only that font, which cancels the original method. Every other id passes through
 * to the original unchanged.
 */
package jp.norvevio.pids.companion.mixin;

import com.lx862.jcm.mod.util.TextUtil;

import org.mtr.mapping.holder.Identifier;
import org.mtr.mapping.holder.Style;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TextUtil.class, remap = false)
public abstract class TextUtilMixin {
    /**
     * A font matches only when the namespace and one of the five paths are both equal:
     * jsblock:gurigrui_time matches, jsblock:other does not.
     */
    private static final String GURIGRUI_FONT_NAMESPACE = "jsblock";
    private static final String GURIGRUI_REGULAR_FONT_PATH = "gurigrui_round";
    private static final String GURIGRUI_BOLD_FONT_PATH = "gurigrui_round_bold";
    private static final String GURIGRUI_LATIN_FONT_PATH = "gurigrui_latin";
    private static final String GURIGRUI_NUMERIC_FONT_PATH = "gurigrui_numeric";
    private static final String GURIGRUI_TIME_FONT_PATH = "gurigrui_time";

    @Inject(method = "withFontStyle", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gurigrui$preservePidsFont(Identifier fontId, CallbackInfoReturnable<Style> callbackInfo) {
        // A null id or another namespace returns without setting a value, so the original method
        // runs as usual.
        if (fontId == null || !GURIGRUI_FONT_NAMESPACE.equals(fontId.getNamespace())) {
            return;
        }
        String path = fontId.getPath();
        if (GURIGRUI_REGULAR_FONT_PATH.equals(path)
                || GURIGRUI_BOLD_FONT_PATH.equals(path)
                || GURIGRUI_LATIN_FONT_PATH.equals(path)
                || GURIGRUI_NUMERIC_FONT_PATH.equals(path)
                || GURIGRUI_TIME_FONT_PATH.equals(path)) {
            // Setting the return value in a cancellable HEAD hook ends the original method with
            // this style.
            callbackInfo.setReturnValue(Style.getEmptyMapped().withFont(fontId));
        }
    }
}
