// Stand-in for the game's texture base class, which TextureManager's register method takes.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public void close() {
    }
}
