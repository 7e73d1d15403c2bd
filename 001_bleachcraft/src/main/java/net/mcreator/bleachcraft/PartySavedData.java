/*
 * Keeps party membership as world saved data, encoded with Mojang codecs as a list of party
 * records plus a join-order counter. Parties sit in an insertion-ordered map keyed by party id. A
 * separate player-to-party index is never saved and is rebuilt after loading and after each
 * putParty or removeParty; those two calls also mark the data dirty. Direct edits to a
 * PartyRecord's members do neither, so callers must follow them with putParty or rebuildIndex. get
 * stores the data on the overworld whenever the server returns one, so other dimensions share that
 * copy.
 */
package net.mcreator.bleachcraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PartySavedData extends SavedData {
    public static final String DATA_NAME = "bleachcraft_parties";

    /**
     * Reads UUIDs from strings. A malformed string becomes a DataResult error carrying the bad
     * text instead of throwing, so only that decode fails.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(
            s -> {
                try {
                    return DataResult.success(UUID.fromString(s));
                } catch (IllegalArgumentException ex) {
                    return DataResult.error(() -> "Invalid UUID: " + s);
                }
            },
            UUID::toString
    );

    /**
     * Both fields are optional: a missing NextJoinOrder decodes as 1 and missing Parties as an
     * empty list. Encoding reads a snapshot taken through getParties.
     */
    public static final Codec<PartySavedData> CODEC = RecordCodecBuilder.create(data ->
            data.group(
                    Codec.LONG.optionalFieldOf("NextJoinOrder", 1L).forGetter(pd -> pd.nextJoinOrder),
                    PartyRecord.CODEC.listOf().optionalFieldOf("Parties", List.of()).forGetter(PartySavedData::getParties)
            ).apply(data, PartySavedData::new)
    );
    /**
     * The no-argument constructor is the factory used when the storage has no saved entry yet.
     */
    public static final SavedDataType<PartySavedData> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("bleachcraft", DATA_NAME),
                    PartySavedData::new,
                    CODEC
            );
    /**
     * Insertion order fixes the order of saved parties and of getParties. Re-putting an existing
     * id replaces the value but keeps its original position.
     */
    private final Map<UUID, PartyRecord> parties = new LinkedHashMap<>();
    /**
     * Derived index. If one player appears in two parties, the party visited later in map order
     * wins.
     */
    private final Map<UUID, UUID> playerToParty = new HashMap<>();
    private long nextJoinOrder = 1L;

    public PartySavedData() {
    }

    /**
     * Loading applies the same rejection as putParty, and a later duplicate party id replaces the
     * earlier one. The counter is raised past every loaded member: a stored NextJoinOrder of 3
     * with a member at joinOrder 7 becomes 8. Math.max lifts a stored 0 or a negative value to 1.
     */
    private PartySavedData(long nextJoinOrder, List<PartyRecord> parties) {
        this.nextJoinOrder = Math.max(1L, nextJoinOrder);
        if (parties != null) {
            for (PartyRecord party : parties) {
                if (party == null || party.partyId == null || party.members.isEmpty()) {
                    continue;
                }
                this.parties.put(party.partyId, party);
                for (MemberRecord member : party.members) {
                    this.nextJoinOrder = Math.max(this.nextJoinOrder, member.joinOrder + 1L);
                }
            }
        }
        // Required because the index is not part of the codec.
        rebuildIndex();
    }

    public PartyRecord getParty(UUID partyId) {
        return partyId == null ? null : parties.get(partyId);
    }

    public PartyRecord getPartyForPlayer(UUID playerId) {
        UUID partyId = playerToParty.get(playerId);
        return partyId == null ? null : parties.get(partyId);
    }

    /**
     * The list is new, but the records are the live ones, so changing them changes stored state.
     */
    public List<PartyRecord> getParties() {
        return new ArrayList<>(parties.values());
    }

    /**
     * A null party, a null id or a party with no members is ignored without marking anything
     * dirty.
     */
    public void putParty(PartyRecord party) {
        if (party == null || party.partyId == null || party.members.isEmpty()) {
            return;
        }
        parties.put(party.partyId, party);
        rebuildIndex();
        setDirty();
    }

    /**
     * An unknown id still rebuilds the index and marks the data dirty.
     */
    public void removeParty(UUID partyId) {
        if (partyId == null) {
            return;
        }
        parties.remove(partyId);
        rebuildIndex();
        setDirty();
    }

    /**
     * Post-increment: when the counter is 5, this returns 5 and leaves 6. It does not mark dirty,
     * so the new counter is saved with the next change that does.
     */
    public long nextJoinOrder() {
        return nextJoinOrder++;
    }

    public void rebuildIndex() {
        playerToParty.clear();
        for (PartyRecord party : parties.values()) {
            for (MemberRecord member : party.members) {
                playerToParty.put(member.uuid, party.partyId);
            }
        }
    }

    /**
     * A null level or a null server skips the overworld lookup and uses the given level. A null
     * overworld also falls back to it.
     */
    public static PartySavedData get(ServerLevel level) {
        ServerLevel overworld = level == null || level.getServer() == null ? level : level.getServer().getLevel(Level.OVERWORLD);
        ServerLevel storageLevel = overworld == null ? level : overworld;
        return storageLevel.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Trims the value. A null or whitespace-only value yields the fallback, so "  Alex " becomes
     * "Alex" and "   " becomes the fallback.
     */
    private static String sanitizeName(String value, String fallback) {
        String out = value == null ? "" : value.trim();
        return out.isEmpty() ? fallback : out;
    }

    /**
     * uuid and joinOrder are fixed at creation. Only name can change, through addOrUpdate.
     */
    public static final class MemberRecord {
        /**
         * Uuid is required. A missing Name decodes as "Unknown" and a missing JoinOrder as 0.
         */
        public static final Codec<MemberRecord> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                UUID_CODEC.fieldOf("Uuid").forGetter(member -> member.uuid),
                Codec.STRING.optionalFieldOf("Name", "Unknown").forGetter(member -> member.name),
                Codec.LONG.optionalFieldOf("JoinOrder", 0L).forGetter(member -> member.joinOrder)
        ).apply(inst, MemberRecord::new));

        public final UUID uuid;
        public String name;
        public final long joinOrder;

        public MemberRecord(UUID uuid, String name, long joinOrder) {
            this.uuid = uuid;
            this.name = sanitizeName(name, "Unknown");
            this.joinOrder = joinOrder;
        }
    }

    /**
     * members is kept sorted ascending by joinOrder, so index 0 is the earliest joiner.
     */
    public static final class PartyRecord {
        /**
         * Decoding goes through the private constructor, so loaded member lists are deduplicated
         * and sorted, and the leader is repaired.
         */
        public static final Codec<PartyRecord> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                UUID_CODEC.fieldOf("PartyId").forGetter(party -> party.partyId),
                UUID_CODEC.fieldOf("LeaderId").forGetter(party -> party.leaderId),
                MemberRecord.CODEC.listOf().optionalFieldOf("Members", List.of()).forGetter(party -> party.members)
        ).apply(inst, (UUID partyId, UUID leaderId, List<MemberRecord> members) -> new PartyRecord(partyId, leaderId, members)));

        public final UUID partyId;
        public UUID leaderId;
        public final List<MemberRecord> members = new ArrayList<>();

        /**
         * Starts with no members, so putParty rejects it until at least one member is added.
         */
        public PartyRecord(UUID partyId, UUID leaderId) {
            this.partyId = partyId;
            this.leaderId = leaderId;
        }

        /**
         * Skips null members and keeps only the first record for each uuid. List.sort is stable,
         * so equal join orders keep input order. If the leader is not a member, the earliest
         * joiner takes over: a leader missing from members with join orders 4 and 2 becomes the
         * member with 2.
         */
        private PartyRecord(UUID partyId, UUID leaderId, List<MemberRecord> members) {
            this.partyId = partyId;
            this.leaderId = leaderId;
            if (members != null) {
                for (MemberRecord member : members) {
                    if (member != null && findMember(member.uuid) == null) {
                        this.members.add(member);
                    }
                }
            }
            this.members.sort((a, b) -> Long.compare(a.joinOrder, b.joinOrder));
            if (findMember(this.leaderId) == null && !this.members.isEmpty()) {
                this.leaderId = this.members.get(0).uuid;
            }
        }

        public MemberRecord findMember(UUID playerId) {
            if (playerId == null) {
                return null;
            }
            for (MemberRecord member : members) {
                if (playerId.equals(member.uuid)) {
                    return member;
                }
            }
            return null;
        }

        public boolean contains(UUID playerId) {
            return findMember(playerId) != null;
        }

        /**
         * For an existing member, only the name changes, and a blank name keeps the old one; the
         * given joinOrder is ignored. A new member is appended and the list is re-sorted to keep
         * join order.
         */
        public void addOrUpdate(UUID playerId, String name, long joinOrder) {
            if (playerId == null) {
                return;
            }
            MemberRecord existing = findMember(playerId);
            if (existing != null) {
                existing.name = sanitizeName(name, existing.name);
                return;
            }
            members.add(new MemberRecord(playerId, sanitizeName(name, "Unknown"), joinOrder));
            members.sort((a, b) -> Long.compare(a.joinOrder, b.joinOrder));
        }

        /**
         * A null id matches nothing and returns false. leaderId and the owning index are left
         * untouched, so the caller must reassign the leader and call putParty or rebuildIndex.
         */
        public boolean remove(UUID playerId) {
            return members.removeIf(member -> playerId != null && playerId.equals(member.uuid));
        }
    }
}
