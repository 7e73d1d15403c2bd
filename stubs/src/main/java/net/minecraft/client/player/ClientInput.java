// Stand-in for the host (net.minecraft.client.player): the members the mods call; not the real library.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** The movement keys the local player holds this tick. */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;

    /** The movement the keys ask for: x sideways (left positive), y forwards. */
    public Vec2 getMoveVector() {
        float x = (keyPresses.left() ? 1.0F : 0.0F) - (keyPresses.right() ? 1.0F : 0.0F);
        float y = (keyPresses.forward() ? 1.0F : 0.0F) - (keyPresses.backward() ? 1.0F : 0.0F);
        return new Vec2(x, y);
    }
}
