// Stand-in for the host (net.minecraft.client.resources.sounds): the members the mods call; not the real library.
package net.minecraft.client.resources.sounds;

/** A sound updated every tick until it stops itself. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
