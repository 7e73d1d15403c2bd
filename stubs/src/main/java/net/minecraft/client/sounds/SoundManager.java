// Stand-in for the host (net.minecraft.client.sounds): the members the mods call; not the real library.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * The sounds playing now. Nothing is heard: a sound is active from play until it is stopped, stops
 * itself (a tickable one), or, if it does not loop, until the next tick.
 */
public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();
    private final List<SoundEventListener> listeners = new ArrayList<>();
    /** The engine behind the manager; it opens no channels, as nothing is heard. */
    private final SoundEngine soundEngine = new SoundEngine();

    public void play(SoundInstance sound) {
        if (!active.contains(sound)) active.add(sound);
        WeighedSoundEvents event = getSoundEvent(sound.getIdentifier());
        // The range is always 16 here; the game passes the sound's attenuation distance, raised
        // for volumes above 1.
        for (SoundEventListener listener : List.copyOf(listeners)) listener.onPlaySound(sound, event, 16.0F);
    }

    public void addListener(SoundEventListener listener) { listeners.add(listener); }

    public void removeListener(SoundEventListener listener) { listeners.remove(listener); }

    /** The sound event registered under the id, or null when there is none. */
    public WeighedSoundEvents getSoundEvent(Identifier id) {
        // This stub checks the built-in sound event registry; the game looks the id up in the
        // sound definitions loaded from resources.
        return net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.containsKey(id) ? new WeighedSoundEvents(id) : null;
    }

    public boolean isActive(SoundInstance sound) { return active.contains(sound); }

    public void stop(SoundInstance sound) { active.remove(sound); }

    /** Stops the sounds of a source (all sources when null); the id, when given, is not checked here. */
    public void stop(Identifier id, SoundSource source) { active.removeIf(sound -> source == null || sound.getSource() == source); }

    public void stop() { active.clear(); }

    /** Advances the tickable sounds and drops those that finished. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(active)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) active.remove(sound);
            } else if (!sound.isLooping()) {
                active.remove(sound);
            }
        }
    }
}
