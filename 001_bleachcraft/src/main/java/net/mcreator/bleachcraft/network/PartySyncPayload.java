/*
 * Carries a snapshot of a player's party: from() builds it, write() puts it on the network, and
 * the buffer constructor rebuilds it from the network. Every path ends in the compact constructor.
 * There each string has its double quotes removed, is trimmed and is cut to its limit, and each
 * list is capped and copied into an unmodifiable list. handle() queues applyOnClient() on the
 * receiving side's main thread, and applyOnClient() passes the payload by reflection to a client
 * overlay class. The write order and the read order must match field for field.
 */
package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.PartyManager;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PartySyncPayload(
		String owner,
		List<String> members,
		String selfId,
		String selfName,
		String partyId,
		String leaderId,
		String statusMessage,
		boolean inParty,
		boolean isLeader,
		int maxSize,
		List<PlayerEntry> memberEntries,
		List<PlayerEntry> pendingInvites,
		List<PlayerEntry> availablePlayers
) implements CustomPacketPayload {
    public PartySyncPayload {
        // These lengths match the limits that write() passes to writeUtf, which rejects longer
        // strings, so cleaning here keeps encoding from failing; a null value becomes the empty
        // string.
        owner = clean(owner, MAX_NAME_LENGTH);
        // copyStrings drops values that are empty after cleaning, so members can end up shorter
        // than its source list.
        members = copyStrings(members, MAX_MEMBERS, MAX_NAME_LENGTH);
        selfId = clean(selfId, MAX_UUID_LENGTH);
        selfName = clean(selfName, MAX_NAME_LENGTH);
        partyId = clean(partyId, MAX_UUID_LENGTH);
        leaderId = clean(leaderId, MAX_UUID_LENGTH);
        statusMessage = clean(statusMessage, MAX_STATUS_LENGTH);
        // Zero or negative sizes fall back to MAX_MEMBERS, so 0 becomes 6 and -3 becomes 6, while
        // 10 stays 10 because no upper bound is applied.
        maxSize = maxSize <= 0 ? MAX_MEMBERS : maxSize;

        // Lists are capped to fixed sizes.
        memberEntries = copyEntries(memberEntries, MAX_MEMBERS);
        // Each copyEntries call, including the member one above, also drops null entries and
        // entries with an empty id; for example, six received members of which one has an empty id
        // leave five.
        pendingInvites = copyEntries(pendingInvites, MAX_PENDING_INVITES);
        availablePlayers = copyEntries(availablePlayers, MAX_AVAILABLE_PLAYERS);
    }

    /**
     * The compact constructor, the codec and PlayerEntry share these limits; 36 is the length of a
     * UUID's standard text form, which is what uuidToString produces.
     */
    private static final int MAX_NAME_LENGTH = 64;
    private static final int MAX_UUID_LENGTH = 36;
    private static final int MAX_STATUS_LENGTH = 160;
    private static final int MAX_MEMBERS = 6;
    private static final int MAX_PENDING_INVITES = 16;
    private static final int MAX_AVAILABLE_PLAYERS = 80;

    public static final Type<PartySyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "party_sync"));

    /**
     * Encoding goes through the instance write() method and decoding through the buffer
     * constructor, so those two together define the wire layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PartySyncPayload> STREAM_CODEC =
            CustomPacketPayload.codec(
                    (payload, buffer) -> payload.write(buffer),
                    PartySyncPayload::new
            );

    /**
     * Fields are read in exactly the order write() emits them, and readUtf rejects strings longer
     * than the given limit, so an oversized value fails decoding rather than being truncated.
     */
    public PartySyncPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readUtf(MAX_NAME_LENGTH),
                readStrings(buffer, MAX_MEMBERS, MAX_NAME_LENGTH),
                buffer.readUtf(MAX_UUID_LENGTH),
                buffer.readUtf(MAX_NAME_LENGTH),
                buffer.readUtf(MAX_UUID_LENGTH),
                buffer.readUtf(MAX_UUID_LENGTH),
                buffer.readUtf(MAX_STATUS_LENGTH),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                readEntries(buffer, MAX_MEMBERS),
                readEntries(buffer, MAX_PENDING_INVITES),
                readEntries(buffer, MAX_AVAILABLE_PLAYERS)
        );
    }

    /**
     * A null state yields an empty payload with both flags false and maxSize 6, so from() never
     * returns null.
     */
    public static PartySyncPayload from(PartyManager.ClientState state) {
        if (state == null) {
            return new PartySyncPayload(
                    "",
                    Collections.emptyList(),
                    "",
                    "",
                    "",
                    "",
                    "",
                    false,
                    false,
                    MAX_MEMBERS,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList()
            );
        }

        // Member entries are capped at six before the name list is derived from them, so members
        // never reflects entries past the sixth.
        List<PlayerEntry> memberEntries = copyFromManagerEntries(state.members, MAX_MEMBERS);
        List<String> legacyMembers = new ArrayList<>();
        for (PlayerEntry entry : memberEntries) {
            // members holds only the names of non-leader entries, and the leader's name goes into
            // owner instead. An entry with an empty id still adds its name here, although the
            // compact constructor later drops that entry from memberEntries.
            if (!entry.leader() && !entry.name().isEmpty()) {
                legacyMembers.add(entry.name());
            }
        }

        // UUIDs travel as strings, and uuidToString turns a null id into the empty string.
        return new PartySyncPayload(
                state.leaderName,
                legacyMembers,
                uuidToString(state.selfId),
                state.selfName,
                uuidToString(state.partyId),
                uuidToString(state.leaderId),
                state.statusMessage,
                state.inParty,
                state.isLeader,
                state.maxSize,
                memberEntries,
                copyFromManagerEntries(state.pendingInvites, MAX_PENDING_INVITES),
                copyFromManagerEntries(state.availablePlayers, MAX_AVAILABLE_PLAYERS)
        );
    }

    /**
     * enqueueWork moves applyOnClient off the network thread onto the main thread, where game
     * state can be changed.
     */
    public static void handle(PartySyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * This order is the wire format and must match the buffer constructor field for field. The
     * list writers repeat the caps, but lists built by the compact constructor are already within
     * them.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(owner, MAX_NAME_LENGTH);
        writeStrings(buffer, members, MAX_MEMBERS, MAX_NAME_LENGTH);
        buffer.writeUtf(selfId, MAX_UUID_LENGTH);
        buffer.writeUtf(selfName, MAX_NAME_LENGTH);
        buffer.writeUtf(partyId, MAX_UUID_LENGTH);
        buffer.writeUtf(leaderId, MAX_UUID_LENGTH);
        buffer.writeUtf(statusMessage, MAX_STATUS_LENGTH);
        buffer.writeBoolean(inParty);
        buffer.writeBoolean(isLeader);
        buffer.writeVarInt(maxSize);
        writeEntries(buffer, memberEntries, MAX_MEMBERS);
        writeEntries(buffer, pendingInvites, MAX_PENDING_INVITES);
        writeEntries(buffer, availablePlayers, MAX_AVAILABLE_PLAYERS);
    }

    /**
     * At most maxEntries source positions are visited, and a null entry is skipped but still uses
     * up a position. For example, three nulls among the first six members leave at most three
     * entries.
     */
    private static List<PlayerEntry> copyFromManagerEntries(List<PartyManager.PlayerEntry> source, int maxEntries) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }

        List<PlayerEntry> entries = new ArrayList<>();
        int count = Math.min(maxEntries, source.size());
        for (int i = 0; i < count; i++) {
            PartyManager.PlayerEntry entry = source.get(i);
            if (entry == null) {
                continue;
            }

            entries.add(new PlayerEntry(
                    uuidToString(entry.id),
                    entry.name,
                    entry.leader,
                    entry.online
            ));
        }

        return entries;
    }

    /**
     * The cap counts source positions, so a skipped value is not replaced by a later one. With a
     * cap of 6 and a blank second value, a list of eight yields five names.
     */
    private static List<String> copyStrings(List<String> source, int maxEntries, int maxLength) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> out = new ArrayList<>();
        int count = Math.min(maxEntries, source.size());
        for (int i = 0; i < count; i++) {
            String value = clean(source.get(i), maxLength);
            if (!value.isEmpty()) {
                out.add(value);
            }
        }
        // List.copyOf gives the record an unmodifiable list that is separate from the caller's
        // list.
        return List.copyOf(out);
    }

    private static List<PlayerEntry> copyEntries(List<PlayerEntry> source, int maxEntries) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }

        List<PlayerEntry> out = new ArrayList<>();
        int count = Math.min(maxEntries, source.size());
        for (int i = 0; i < count; i++) {
            PlayerEntry entry = source.get(i);
            // The PlayerEntry constructor has already cleaned the id, so an id made only of quotes
            // or spaces counts as empty here.
            if (entry == null || entry.id().isEmpty()) {
                continue;
            }
            out.add(entry);
        }
        return List.copyOf(out);
    }

    private static void writeStrings(
            RegistryFriendlyByteBuf buffer,
            List<String> values,
            int maxEntries,
            int maxLength
    ) {
        // A null list is written as a count of zero.
        int count = Math.min(maxEntries, values == null ? 0 : values.size());
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            buffer.writeUtf(clean(values.get(i), maxLength), maxLength);
        }
    }

    private static List<String> readStrings(
            RegistryFriendlyByteBuf buffer,
            int maxEntries,
            int maxLength
    ) {
        // A negative count from the wire is treated as zero and a larger one is capped at
        // maxEntries; the writer applies the same cap, so both sides consume the same number of
        // strings.
        int count = Math.min(maxEntries, Math.max(0, buffer.readVarInt()));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String value = buffer.readUtf(maxLength);
            if (!value.isEmpty()) {
                out.add(value);
            }
        }
        return out;
    }

    private static void writeEntries(RegistryFriendlyByteBuf buffer, List<PlayerEntry> entries, int maxEntries) {
        int count = Math.min(maxEntries, entries == null ? 0 : entries.size());
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            PlayerEntry entry = entries.get(i);
            // A null entry is written as an empty id and name with both flags false; when read
            // back, the compact constructor drops it because its id is empty.
            buffer.writeUtf(entry == null ? "" : entry.id(), MAX_UUID_LENGTH);
            buffer.writeUtf(entry == null ? "" : entry.name(), MAX_NAME_LENGTH);
            buffer.writeBoolean(entry != null && entry.leader());
            buffer.writeBoolean(entry != null && entry.online());
        }
    }

    private static List<PlayerEntry> readEntries(RegistryFriendlyByteBuf buffer, int maxEntries) {
        // Counts are handled as in readStrings; entries with an empty id are kept here and removed
        // later by the compact constructor.
        int count = Math.min(maxEntries, Math.max(0, buffer.readVarInt()));
        List<PlayerEntry> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            out.add(new PlayerEntry(
                    buffer.readUtf(MAX_UUID_LENGTH),
                    buffer.readUtf(MAX_NAME_LENGTH),
                    buffer.readBoolean(),
                    buffer.readBoolean()
            ));
        }
        return out;
    }

    private static void applyOnClient(PartySyncPayload payload) {
        try {
            // The client class is looked up by name at run time, so this class has no compile-time
            // reference to it. A missing class or method, or an exception thrown inside apply, is
            // logged as a warning instead of propagating.
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.party.PartyOverlayClientState");
            client.getMethod("apply", PartySyncPayload.class).invoke(null, payload);
        } catch (ReflectiveOperationException exception) {
            BleachcraftMod.LOGGER.warn("Failed to apply party sync payload", exception);
        }
    }

    private static String uuidToString(UUID uuid) {
        return uuid == null ? "" : uuid.toString();
    }

    /**
     * Quotes are removed before trimming, so the input space, quote, space, x, space, quote, space
     * becomes just x. A 70-character name with maxLength 64 keeps its first 64 characters.
     */
    private static String clean(String value, int maxLength) {
        if (value == null) {
            return "";
        }

        String clean = value.replace("\"", "").trim();
        if (clean.length() <= maxLength) {
            return clean;
        }

        return clean.substring(0, maxLength);
    }

    /**
     * Because this compact constructor cleans id and name, every way of building an entry gets the
     * cleaning, including readEntries, copyFromManagerEntries and from().
     */
    public record PlayerEntry(
            String id,
            String name,
            boolean leader,
            boolean online
    ) {
        public PlayerEntry {
            id = clean(id, MAX_UUID_LENGTH);
            name = clean(name, MAX_NAME_LENGTH);
        }
    }
}
