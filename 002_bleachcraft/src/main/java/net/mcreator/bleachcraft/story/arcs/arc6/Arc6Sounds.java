/*
 * Names the three vanilla sound events used as the arc 6 duel lightning sounds and plays one at a
 * world point through the level, so every nearby client hears it.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The lightning sounds of the arc 6 duel bosses: the crackle of a charged move, the zap of a
 * landed shock and the strike of a bolt.
 */
public final class Arc6Sounds {
    /**
     * The constants point at existing vanilla sound events rather than sounds registered by the
     * mod.
     */
    public static final SoundEvent CRACKLE = SoundEvents.FIRE_AMBIENT;
    public static final SoundEvent ZAP = SoundEvents.LIGHTNING_BOLT_IMPACT;
    public static final SoundEvent STRIKE = SoundEvents.LIGHTNING_BOLT_THUNDER;

    private Arc6Sounds() {
    }

    /** Plays a sound at a point for everyone near it. */
    public static void play(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // A null player means no one is excluded from hearing it, and the HOSTILE source puts the
        // volume under that sound category.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch);
    }
}
