// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/** An entity's attribute values. */
public class ClientboundUpdateAttributesPacket implements Packet<ClientGamePacketListener> {
    /**
     * Drops both arguments, unlike Minecraft, which keeps the id and values.
     */
    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> attributes) {
    }

}
