/*
 * Sends an on/off flag and up to eight waypoints, each with an id, a label, three double
 * coordinates and an optional texture id. The constructors copy the list and clean labels, write
 * and readWaypoints both cap the count, and the handler passes the decoded data by reflection to a
 * client class's static setWaypoints method.
 */
package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DangaiPortalWaypointPayload(boolean active, List<Waypoint> waypoints) implements CustomPacketPayload {
    public static final Type<DangaiPortalWaypointPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "dangai_portal_waypoint"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DangaiPortalWaypointPayload> STREAM_CODEC = CustomPacketPayload
            .codec(DangaiPortalWaypointPayload::write, DangaiPortalWaypointPayload::new);
    /**
     * Both write and readWaypoints clip to this, so with 10 waypoints only the first 8 go on the
     * wire.
     */
    private static final int MAX_WAYPOINTS = 8;
    private static final int MAX_LABEL_LENGTH = 64;
    private static final int MAX_TEXTURE_LENGTH = 128;

    /**
     * A null list becomes empty; otherwise List.copyOf makes an unmodifiable copy, which throws on
     * a null element.
     */
    public DangaiPortalWaypointPayload {
        waypoints = waypoints == null ? Collections.emptyList() : List.copyOf(waypoints);
    }

    public DangaiPortalWaypointPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readBoolean(), readWaypoints(buffer));
    }

    public static void handle(DangaiPortalWaypointPayload message, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(message.active(), message.waypoints()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(this.active);
        int count = Math.min(MAX_WAYPOINTS, this.waypoints.size());
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            Waypoint waypoint = this.waypoints.get(i);
            buffer.writeVarInt(waypoint.id());
            buffer.writeUtf(clean(waypoint.label(), MAX_LABEL_LENGTH), MAX_LABEL_LENGTH);
            buffer.writeDouble(waypoint.x());
            buffer.writeDouble(waypoint.y());
            buffer.writeDouble(waypoint.z());
            buffer.writeUtf(waypoint.texture() == null ? "" : waypoint.texture().toString(), MAX_TEXTURE_LENGTH);
        }
    }

    private static List<Waypoint> readWaypoints(RegistryFriendlyByteBuf buffer) {
        int count = Math.min(MAX_WAYPOINTS, buffer.readVarInt());
        List<Waypoint> decoded = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int id = buffer.readVarInt();
            String label = buffer.readUtf(MAX_LABEL_LENGTH);
            double x = buffer.readDouble();
            double y = buffer.readDouble();
            double z = buffer.readDouble();
            String textureId = buffer.readUtf(MAX_TEXTURE_LENGTH);
            // A null texture is written as an empty string, and blank strings come back as null;
            // an id that tryParse cannot parse also yields null, so a received texture may be
            // null.
            Identifier texture = textureId.isBlank() ? null : Identifier.tryParse(textureId);
            decoded.add(new Waypoint(id, label, x, y, z, texture));
        }
        return decoded;
    }

    /**
     * Looks up the client class by name at runtime, so this record holds no compile-time reference
     * to it; a missing class or method is logged as a warning and the update is dropped.
     */
    private static void applyOnClient(boolean active, List<Waypoint> waypoints) {
        try {
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.portal.DangaiPortalBellClient");
            client.getMethod("setWaypoints", boolean.class, List.class).invoke(null, active, waypoints);
        } catch (ReflectiveOperationException e) {
            BleachcraftMod.LOGGER.warn("Failed to apply Dangai portal waypoint payload", e);
        }
    }

    /**
     * Strips double quotes, trims, then cuts to maxLength: a 70-character label keeps its first
     * 64, and null becomes an empty string.
     */
    private static String clean(String value, int maxLength) {
        if (value == null)
            return "";
        String clean = value.replace("\"", "").trim();
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Labels are cleaned here, so every Waypoint, whether built by a sender or by readWaypoints,
     * has a quote-free, trimmed label of at most 64 characters.
     */
    public record Waypoint(int id, String label, double x, double y, double z, Identifier texture) {
        public Waypoint {
            label = clean(label, MAX_LABEL_LENGTH);
        }
    }
}
