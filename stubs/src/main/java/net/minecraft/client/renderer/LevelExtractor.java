// Stand-in for the host (net.minecraft.client.renderer): the members the mods call; not the real library.
package net.minecraft.client.renderer;

/** Keeps the level's chunk meshes up to date; the stand-in builds none, so there is nothing to redo. */
public class LevelExtractor {
    public void allChanged() { }
}
