// Stand-in for the game's ResourceLocation: equal by value, printed as namespace:path.
package net.minecraft.resources;

import java.util.Objects;

public class ResourceLocation {
    private final String namespace;
    private final String path;

    /**
     * No character check here; the game's constructor rejects invalid namespaces and paths.
     */
    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public boolean equals(Object o) {
        return o instanceof ResourceLocation other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    public String toString() {
        return namespace + ":" + path;
    }
}
