// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An explosion: where, how big, and who set it off. */
public interface Explosion {
    Vec3 center();

    float radius();

    Entity getDirectSourceEntity();

    /** What an explosion does to the blocks it reaches. */
    enum BlockInteraction {
        KEEP,
        DESTROY
    }
}
