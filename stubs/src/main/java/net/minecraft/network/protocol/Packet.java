// Stand-in for the host (net.minecraft.network.protocol): the members the mods call; not the real library.
package net.minecraft.network.protocol;

import java.util.Locale;
import net.minecraft.network.PacketListener;
import net.minecraft.resources.Identifier;

/** A message between client and server. */
public interface Packet<T extends PacketListener> {
    /** The listener acts on the packet; the packets the stand-in does not act on are dropped. */
    default void handle(T listener) {
    }

    /** The packet's type, named after its class: ClientboundSoundPacket is minecraft:sound, clientbound. */
    default PacketType<? extends Packet<T>> type() {
        // Derived from the class name here; in the game each packet returns its registered type,
        // and handle is abstract.
        String name = getClass().getSimpleName();
        boolean clientbound = name.startsWith("Clientbound");
        name = name.replaceFirst("^(Clientbound|Serverbound)", "").replaceFirst("Packet$", "");
        String path = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        return new PacketType<>(clientbound ? PacketFlow.CLIENTBOUND : PacketFlow.SERVERBOUND,
                Identifier.withDefaultNamespace(path.isEmpty() ? "packet" : path));
    }
}
