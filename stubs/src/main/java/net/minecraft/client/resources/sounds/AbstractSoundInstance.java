// Stand-in for the host (net.minecraft.client.resources.sounds): the members the mods call; not the real library.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** The fields every sound instance keeps. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final net.minecraft.resources.Identifier location;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected Attenuation attenuation = Attenuation.LINEAR;
    protected boolean relative;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) { this(sound.location(), source, random); }

    protected AbstractSoundInstance(net.minecraft.resources.Identifier location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    @Override
    public net.minecraft.resources.Identifier getIdentifier() { return location; }

    @Override
    public SoundSource getSource() { return source; }

    /**
     * Returns the field as set; the game multiplies it by a volume sampled from the resolved
     * sound, and does the same for pitch.
     */
    @Override
    public float getVolume() { return volume; }

    @Override
    public float getPitch() { return pitch; }

    @Override
    public boolean isLooping() { return looping; }

    @Override
    public double getX() { return x; }

    @Override
    public double getY() { return y; }

    @Override
    public double getZ() { return z; }

    public int getDelay() { return delay; }
    public Attenuation getAttenuation() { return attenuation; }
    public boolean isRelative() { return relative; }
}
