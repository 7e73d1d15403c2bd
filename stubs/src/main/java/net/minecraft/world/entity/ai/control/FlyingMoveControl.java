// Stand-in for the host (net.minecraft.world.entity.ai.control): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class FlyingMoveControl extends MoveControl<Mob> {
    /**
     * maxTurn and hoversInPlace are ignored, unlike in Minecraft's flying control.
     */
    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
    }
}
