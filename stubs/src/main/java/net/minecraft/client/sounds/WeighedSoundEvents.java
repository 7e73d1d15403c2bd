// Stand-in for the host (net.minecraft.client.sounds): the members the mods call; not the real library.
package net.minecraft.client.sounds;

import net.minecraft.resources.Identifier;

/** The sound files a sound event may play. */
public record WeighedSoundEvents(Identifier location) {
}
