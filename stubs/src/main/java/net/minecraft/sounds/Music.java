// Stand-in for the host (net.minecraft.sounds): the members the mods call; not the real library.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

/** A music track with the delay range before it plays again. */
public record Music(Holder<SoundEvent> sound, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
}
