/*
 * Checks the hook that the mixin injects at the head of withFontStyle. The test calls the private
 * static hook reflectively with a font id and a fresh cancellable callback, then reads whether the
 * hook cancelled the call and which style it returned.
 */
package jp.norvevio.pids.companion.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.mtr.mapping.holder.Identifier;
import org.mtr.mapping.holder.Style;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class TextUtilMixinTest {
    /** Calls the hook that Mixin injects at the head of TextUtil.withFontStyle. */
    private static CallbackInfoReturnable<Style> withFontStyle(String fontId) throws Exception {
        // The hook is found by its exact name and parameter types, so renaming it or changing its
        // signature makes this lookup throw NoSuchMethodException.
        final Method hook = TextUtilMixin.class.getDeclaredMethod("gurigrui$preservePidsFont", Identifier.class, CallbackInfoReturnable.class);
        hook.setAccessible(true);
        // The true marks the callback cancellable; Mixin throws if a hook cancels a callback that
        // is not cancellable.
        final CallbackInfoReturnable<Style> callback = new CallbackInfoReturnable<>("withFontStyle", true);
        // The receiver is null because the hook is static; a null font id reaches the hook as a
        // null Identifier.
        hook.invoke(null, fontId == null ? null : new Identifier(fontId), callback);
        return callback;
    }

    @Test
    void theGuriguiPidsFontsAreKept() throws Exception {
        for (String path : new String[] {"gurigrui_round", "gurigrui_round_bold", "gurigrui_latin", "gurigrui_numeric", "gurigrui_time"}) {
            final CallbackInfoReturnable<Style> callback = withFontStyle("jsblock:" + path);
            assertTrue(callback.isCancelled());
            assertEquals("jsblock:" + path, callback.getReturnValue().font().data.toString());
        }
        // The same namespace with another path, the same path under minecraft, and a null id must
        // all leave the call uncancelled, so the unmodified method runs.
        for (String other : new String[] {"jsblock:pids_4", "minecraft:gurigrui_round", null}) {
            assertFalse(withFontStyle(other).isCancelled(), String.valueOf(other));
        }
    }
}
