// Stand-in for the host (net.neoforged.neoforge.network.payload): the members the mods call; not the real library.
package net.neoforged.neoforge.network.payload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The loader's own payload that carries a server config file to a client. */
public record ConfigFilePayload(byte[] contents, String fileName) implements CustomPacketPayload {
    public static final Type<ConfigFilePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("neoforge", "config_file"));

    @Override
    public Type<ConfigFilePayload> type() {
        return TYPE;
    }
}
