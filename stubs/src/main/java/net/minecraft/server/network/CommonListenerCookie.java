// Stand-in for the host (net.minecraft.server.network): the members the mods call; not the real library.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ClientInformation;
import net.neoforged.neoforge.network.connection.ConnectionType;

/** What a connection brings into the game phase: the profile, latency, client settings and the kind of client. */
public record CommonListenerCookie(GameProfile gameProfile, int latency, ClientInformation clientInformation,
                                   boolean transferred, ConnectionType connectionType) {
    public static CommonListenerCookie createInitial(GameProfile profile, boolean transferred) {
        return new CommonListenerCookie(profile, 0, ClientInformation.createDefault(), transferred, ConnectionType.NEOFORGE);
    }
}
