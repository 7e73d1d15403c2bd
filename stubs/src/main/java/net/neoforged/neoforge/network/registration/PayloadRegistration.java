// Stand-in for the host (net.neoforged.neoforge.network.registration): the members the mods call; not the real library.
package net.neoforged.neoforge.network.registration;

import java.util.List;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** One payload type as a mod registered it: its codec, the side it goes to, and the handler there. */
public record PayloadRegistration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
        StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
        List<ConnectionProtocol> protocols, PacketFlow flow, String version, boolean optional) {
}
