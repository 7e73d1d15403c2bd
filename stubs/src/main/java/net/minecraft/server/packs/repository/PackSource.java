// Stand-in for the host (net.minecraft.server.packs.repository): the members the mods call; not the real library.
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public enum PackSource {
    /**
     * An enum here, where Minecraft's PackSource is an interface.
     */
    DEFAULT, BUILT_IN, FEATURE, WORLD, SERVER
}
