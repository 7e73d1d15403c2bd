/*
 * Sends a radar snapshot from the server to the client: a dimension id string, a server tick, and
 * up to 64 contacts, each holding an entity id and x and z doubles. The compact constructor and
 * readContacts both enforce MAX_CONTACTS, and the handler passes the record by reflection to a
 * client class's static accept method.
 */
package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DenreishinkiRadarPayload(String dimensionId, long serverTick,
        List<Contact> contacts) implements CustomPacketPayload {
    public static final int MAX_CONTACTS = 64;

    public static final Type<DenreishinkiRadarPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "denreishinki_radar"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DenreishinkiRadarPayload> STREAM_CODEC = CustomPacketPayload
            .codec(DenreishinkiRadarPayload::write, DenreishinkiRadarPayload::new);

    /**
     * A null dimension becomes an empty string and null contacts become an empty list; more than
     * 64 contacts throws here, so a sender has to trim its list before building the payload.
     */
    public DenreishinkiRadarPayload {
        dimensionId = dimensionId == null ? "" : dimensionId;
        contacts = contacts == null ? List.of() : List.copyOf(contacts);
        if (contacts.size() > MAX_CONTACTS)
            throw new IllegalArgumentException("Denreishinki radar contact count exceeds " + MAX_CONTACTS);
    }

    public DenreishinkiRadarPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUtf(256), buffer.readVarLong(), readContacts(buffer));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // writeUtf rejects a dimension id longer than 256 characters, the same limit the reading
        // constructor passes to readUtf.
        buffer.writeUtf(dimensionId, 256);
        buffer.writeVarLong(serverTick);
        buffer.writeVarInt(contacts.size());
        for (Contact contact : contacts) {
            buffer.writeVarInt(contact.entityId());
            buffer.writeDouble(contact.x());
            buffer.writeDouble(contact.z());
        }
    }

    private static List<Contact> readContacts(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // The count is checked before the list is allocated, so a negative or oversized count
        // fails at once instead of sizing an ArrayList from it; 65 is rejected, 64 accepted.
        if (count < 0 || count > MAX_CONTACTS)
            throw new IllegalArgumentException("Invalid Denreishinki radar contact count: " + count);
        List<Contact> contacts = new ArrayList<>(count);
        for (int index = 0; index < count; index++)
            contacts.add(new Contact(buffer.readVarInt(), buffer.readDouble(), buffer.readDouble()));
        return contacts;
    }

    public static void handle(DenreishinkiRadarPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.phone.DenreishinkiRadarClient")
                        .getMethod("accept", DenreishinkiRadarPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                BleachcraftMod.LOGGER.warn("Failed to apply Denreishinki radar snapshot", exception);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Contact(int entityId, double x, double z) {
    }
}
