// Stand-in for the host (net.minecraft.world.level.material): the members the mods call; not the real library.
package net.minecraft.world.level.material;

/** What a piston does to a block or entity: push it, break it, be blocked, or leave it. */
public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    /**
     * The game also has PUSH_ONLY, which is absent here.
     */
    IGNORE
}
