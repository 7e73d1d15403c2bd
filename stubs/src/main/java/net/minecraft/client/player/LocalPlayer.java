// Stand-in for the host (net.minecraft.client.player): the members the mods call; not the real library.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.stats.StatsCounter;

/** The player this client controls. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();
    private final StatsCounter stats = new StatsCounter();

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    public StatsCounter getStats() { return stats; }

    /** What this player may do in chat. */
    public net.minecraft.client.multiplayer.chat.ChatAbilities chatAbilities() { return net.minecraft.client.multiplayer.chat.ChatAbilities.NO_RESTRICTIONS; }

    /** How clearly the player sees under water (0 to 1); it clears over the first seconds in water. */
    public float getWaterVision() { return isInWater() ? 1.0F : 0.0F; }

    /** Asks the server to respawn this player (it does so through its connection). */
    public void respawn() { }
}
