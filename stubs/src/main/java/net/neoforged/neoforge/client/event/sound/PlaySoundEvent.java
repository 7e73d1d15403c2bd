// Stand-in for the host (net.neoforged.neoforge.client.event.sound): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.neoforged.bus.api.Event;

/** A sound is about to play; listeners may replace it (null for silence). */
public class PlaySoundEvent extends Event {
    private final SoundEngine engine;
    private final SoundInstance originalSound;
    private SoundInstance sound;

    public PlaySoundEvent(SoundEngine engine, SoundInstance sound) {
        this.engine = engine;
        this.originalSound = sound;
        this.sound = sound;
    }

    public SoundEngine getEngine() { return engine; }
    public SoundInstance getOriginalSound() { return originalSound; }
    public SoundInstance getSound() { return sound; }
    public void setSound(SoundInstance sound) { this.sound = sound; }
}
