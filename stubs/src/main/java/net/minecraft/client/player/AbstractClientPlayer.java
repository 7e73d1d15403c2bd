// Stand-in for the host (net.minecraft.client.player): the members the mods call; not the real library.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player as the client sees it: a player with a skin. */
public abstract class AbstractClientPlayer extends Player implements ClientAvatarEntity {
    private PlayerSkin skin;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    /**
     * Null until setSkin is called here; Minecraft looks the skin up from the player info.
     */
    @Override
    public PlayerSkin getSkin() { return skin; }

    public void setSkin(PlayerSkin skin) { this.skin = skin; }
}
