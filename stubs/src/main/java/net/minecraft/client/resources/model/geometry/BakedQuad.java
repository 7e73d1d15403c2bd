// Stand-in for the host (net.minecraft.client.resources.model.geometry): the members the mods call; not the real library.
package net.minecraft.client.resources.model.geometry;

public class BakedQuad {
    public static class MaterialInfo {
    }
}
