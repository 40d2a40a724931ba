// Stand-in for Minecraft 1.21.1's ResourceLocation: a namespaced id such as bendingposes:air_ball.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // Unchecked here, unlike Minecraft, which rejects invalid characters.
        return new ResourceLocation(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
