// Stand-in for the host (net.minecraft.world.entity.player): the members the mods call; not the real library.
package net.minecraft.world.entity.player;

/** The movement keys a client holds. */
public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift, boolean sprint) {
    public static final Input EMPTY = new Input(false, false, false, false, false, false, false);
}
