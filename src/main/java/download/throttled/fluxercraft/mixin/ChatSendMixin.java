/*
 * Diverts non-slash chat sent through class_634's sendChatMessage to the mod's cmdSend whenever a
 * channel is active.
 */
package download.throttled.fluxercraft.mixin;

import download.throttled.fluxercraft.FluxerMod;
import download.throttled.fluxercraft.FluxerState;

import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class ChatSendMixin {
    @Inject(method = "sendChatMessage", at = @At("HEAD"), cancellable = true)
    private void fluxer$interceptChat(String message, CallbackInfo ci) {
        // Slash-prefixed text always passes through untouched.
        if (message.startsWith("/")) return;

        FluxerState state = FluxerMod.getInstance().getState();
        if (state == null) return;

        // With an empty channel id, chat proceeds normally.
        if (state.activeChanId().isEmpty()) return;

        state.cmdSend(message);
        // Cancelling at HEAD keeps the original send from also running.
        ci.cancel();
    }
}
