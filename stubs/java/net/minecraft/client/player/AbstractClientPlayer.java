// Stand-in for the game's client-side player, the target of the mod's mixin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;

public class AbstractClientPlayer {
    private final GameProfile profile;

    public AbstractClientPlayer(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    /** The game's default skin. */
    public ResourceLocation getSkinTextureLocation() {
        return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    }
}
