// Stand-in for the host (net.minecraft.client.resources): the members the mods call; not the real library.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** The skin a player has when none was downloaded. */
public final class DefaultPlayerSkin {
    private static final PlayerSkin DEFAULT = new PlayerSkin(Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"),
            PlayerModelType.WIDE);

    private DefaultPlayerSkin() { }

    public static PlayerSkin getDefaultSkin() { return DEFAULT; }
}
