/*
 * Injects at the head of AbstractClientPlayer.getSkinTextureLocation. When the cache already holds
 * a texture for the player's name it returns that location instead, and otherwise the original
 * method runs and a download is requested.
 */
package net.belmedor.skinloaderf.mixin;

import net.belmedor.skinloaderf.client.SkinCache;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {

    @Inject(method = "getSkinTextureLocation", at = @At("HEAD"), cancellable = true)
    private void skinloaderf$overrideSkin(CallbackInfoReturnable<ResourceLocation> cir) {
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        String name = self.m_36316_().getName(); // ник игрока
        ResourceLocation rl = SkinCache.get().getSkinIfReady(name);
        // A null result lets the original method continue, so the usual skin shows until the
        // background upload sets the location.
        if (rl != null) {
            cir.setReturnValue(rl);
            cir.cancel();
        } else {
            SkinCache.get().ensureRequested(name); // начать загрузку, если ещё не начали
        }
    }
}
