// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Experience lying in the world. */
public class ExperienceOrb extends Entity {
    /**
     * This orb carries no experience value here, while the game's orb holds an amount and is drawn
     * toward nearby players.
     */
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }
}
