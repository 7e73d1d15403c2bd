// Stand-in for the host (net.minecraft.client.resources.model.sprite): the members the mods call; not the real library.
package net.minecraft.client.resources.model.sprite;

public class Material {
    public static class Baked {
    }
}
