// Stand-in for the host (net.minecraft.world.entity.ai.sensing): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** What a mob can see. */
public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    /**
     * Asks the mob on every call; the game caches what was seen or unseen each tick.
     */
    public boolean hasLineOfSight(Entity entity) { return mob.hasLineOfSight(entity); }
}
