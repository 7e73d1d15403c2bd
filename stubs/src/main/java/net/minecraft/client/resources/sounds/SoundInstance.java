// Stand-in for the host (net.minecraft.client.resources.sounds): the members the mods call; not the real library.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound to be played: what, where, how loud. */
public interface SoundInstance {
    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    net.minecraft.resources.Identifier getIdentifier();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    boolean isLooping();

    double getX();

    double getY();

    double getZ();

    enum Attenuation {
        NONE, LINEAR
    }
}
