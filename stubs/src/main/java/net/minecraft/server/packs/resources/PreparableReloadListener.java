// Stand-in for the host (net.minecraft.server.packs.resources): the members the mods call; not the real library.
package net.minecraft.server.packs.resources;

/** Something that (re)loads from the resources; the stand-in host loads each once, at start, in one step. */
public interface PreparableReloadListener {
    /**
     * Runs at once here; Minecraft's version returns a future.
     */
    void reload(ResourceManager manager);
}
