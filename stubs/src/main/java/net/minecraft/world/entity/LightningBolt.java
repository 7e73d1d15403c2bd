// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A lightning strike; visual only or not, it goes after a few ticks. The stand-in sets nothing on fire. */
public class LightningBolt extends Entity {
    private boolean visualOnly;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
    public boolean isVisualOnly() { return visualOnly; }

    @Override
    public void tick() {
        super.tick();
        // With life starting at 2, the bolt goes on its third tick and never flashes again. The
        // game may strike a few more times before it goes.
        if (--life < 0) discard();
    }
}
