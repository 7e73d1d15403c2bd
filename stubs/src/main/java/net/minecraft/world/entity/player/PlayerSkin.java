// Stand-in for the host (net.minecraft.world.entity.player): the members the mods call; not the real library.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** A player's look: its texture and arm model. */
public record PlayerSkin(Identifier texture, PlayerModelType model) {
}
