/*
 * Carries the travel menu from server to client: the dimension id, the origin bonfire's
 * coordinates, the zone group headers, the destination rows and whether renaming is allowed. The
 * write method and the buffer constructor must keep the same field order, since the codec pairs
 * them directly. The handler passes the decoded payload to the client class on the game thread.
 */
package net.mcreator.bleachcraft.world.bonfire;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: open the bonfire travel menu over the player's zone-grouped destination list.
 *
 * <p>The handler reaches the client class by reflection.
 */
public record BonfireTravelListPayload(
        /** Dimension the menu is open in. */
        String dimension,
        /** Origin bonfire position (the block the menu was opened from). */
        int ox,
        int oy,
        int oz,
        /** Zone groups for the dimension's rows, authored order. */
        List<BonfireSites.Group> groups,
        /** The destination rows. */
        List<BonfireTravelEntry> entries,
        /** Whether renaming is enabled — the client shows the rename bar only when allowed. */
        boolean renaming) implements CustomPacketPayload {

    /** Cap that guards the decoder against oversized lists. */
    static final int MAX_ENTRIES = 512;

    public static final CustomPacketPayload.Type<BonfireTravelListPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath("bleachcraft", "bonfire_travel_list"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BonfireTravelListPayload> STREAM_CODEC =
            CustomPacketPayload.codec(BonfireTravelListPayload::write, BonfireTravelListPayload::new);

    /**
     * Runs for server-built and decoded payloads alike: nulls become empty values, and the lists
     * are cut to 16 groups and MAX_ENTRIES rows before being copied. For example, 600 rows keep
     * only the first 512.
     */
    public BonfireTravelListPayload {
        dimension = dimension == null ? "" : dimension;
        groups = groups == null ? List.of() : List.copyOf(groups.subList(0, Math.min(groups.size(), 16)));
        entries = entries == null ? List.of()
                : List.copyOf(entries.subList(0, Math.min(entries.size(), MAX_ENTRIES)));
    }

    /**
     * Reads fields in exactly the order write emits them; Java evaluates these arguments left to
     * right, which keeps that order.
     */
    private BonfireTravelListPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUtf(128), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                readGroups(buffer), readEntries(buffer), buffer.readBoolean());
    }

    private static List<BonfireSites.Group> readGroups(RegistryFriendlyByteBuf buffer) {
        // Capped at 16 to match the constructor's cut, so a large count read from the buffer
        // allocates at most 16 slots.
        int n = Math.min(buffer.readVarInt(), 16);
        List<BonfireSites.Group> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            out.add(new BonfireSites.Group(buffer.readUtf(32), buffer.readUtf(64), buffer.readVarInt()));
        return out;
    }

    /**
     * Each row's byte layout is owned by BonfireTravelEntry.read; here only the row count is read
     * and capped.
     */
    static List<BonfireTravelEntry> readEntries(RegistryFriendlyByteBuf buffer) {
        int n = Math.min(buffer.readVarInt(), MAX_ENTRIES);
        List<BonfireTravelEntry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            out.add(BonfireTravelEntry.read(buffer));
        return out;
    }

    static void writeEntries(RegistryFriendlyByteBuf buffer, List<BonfireTravelEntry> entries) {
        buffer.writeVarInt(entries.size());
        for (BonfireTravelEntry e : entries)
            e.write(buffer);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(dimension, 128);
        buffer.writeVarInt(ox);
        buffer.writeVarInt(oy);
        buffer.writeVarInt(oz);
        // Each group is sent as its id (up to 32 chars), name (up to 64) and total, which mirrors
        // readGroups.
        buffer.writeVarInt(groups.size());
        for (BonfireSites.Group g : groups) {
            buffer.writeUtf(g.id(), 32);
            buffer.writeUtf(g.name(), 64);
            buffer.writeVarInt(g.total());
        }
        writeEntries(buffer, entries);
        buffer.writeBoolean(renaming);
    }

    /**
     * The menu opening is queued with enqueueWork to run on the game thread.
     * BonfireTravelNet.client then calls the client class's static open method by reflection and
     * logs any failure.
     */
    public static void handle(BonfireTravelListPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> BonfireTravelNet.client("open", BonfireTravelListPayload.class, payload));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
