// Stand-in for the host (net.minecraft.world.entity.ai.navigation): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Extends the ground navigation here, so it walks; the game's version only swims.
 */
public class WaterBoundPathNavigation extends GroundPathNavigation {
    public WaterBoundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }
}
