// Stand-in for the host (net.minecraft.client.entity): the members the mods call; not the real library.
package net.minecraft.client.entity;

import net.minecraft.world.entity.player.PlayerSkin;

/** An entity the client draws as a player: it has a skin. */
public interface ClientAvatarEntity {
    PlayerSkin getSkin();
}
