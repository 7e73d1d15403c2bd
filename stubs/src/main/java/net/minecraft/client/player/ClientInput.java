// Stand-in for the host (net.minecraft.client.player): the members the mods call; not the real library.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** The movement keys the local player holds this tick, and the movement they ask for. */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    /** x sideways (left positive), y forwards; made from the keys by {@link #tick()}. */
    protected Vec2 moveVector = Vec2.ZERO;

    /** Turns the held keys into this tick's movement. */
    public void tick() {
        float x = (keyPresses.left() ? 1.0F : 0.0F) - (keyPresses.right() ? 1.0F : 0.0F);
        float y = (keyPresses.forward() ? 1.0F : 0.0F) - (keyPresses.backward() ? 1.0F : 0.0F);
        moveVector = new Vec2(x, y);
    }

    public Vec2 getMoveVector() { return moveVector; }
}
