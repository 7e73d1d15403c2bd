/*
 * Stores, per owner (a player id with a character id), the bond to that owner's mount. The data
 * lives as saved data on the overworld, whichever level is asked, so all dimensions share it. Each
 * bond holds its phase, a snapshot tag, revision and generation counters, the active entity and
 * dimension, and a recovery deadline. Bond's package methods change the phase and bump the
 * counters, and the map methods or changed() mark the data dirty. Saving and loading use a Version
 * 1 tag through CODEC; loading drops duplicate and malformed records and returns deployed mounts
 * to storage.
 */
package net.mcreator.bleachcraft.entity.bawa.mount;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService.Phase;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class BawaMountSavedData extends SavedData {
    /**
     * Turns any dynamic value into NBT and accepts it only if it is a compound. Tags are copied
     * both ways, so the stored data never shares a tag with the serializer.
     */
    private static final Codec<CompoundTag> TAG_CODEC = Codec.PASSTHROUGH.comapFlatMap(
            value -> {
                Tag tag = value.convert(NbtOps.INSTANCE).getValue();
                return tag instanceof CompoundTag compound ? DataResult.success(compound.copy())
                        : DataResult.error(() -> "Mount data must be a compound");
            },
            tag -> new Dynamic<>(NbtOps.INSTANCE, tag.copy()));

    public static final Codec<BawaMountSavedData> CODEC =
            TAG_CODEC.xmap(BawaMountSavedData::fromTag, BawaMountSavedData::toTag);
    public static final SavedDataType<BawaMountSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "bawa_mounts_v1"),
            BawaMountSavedData::new, CODEC);

    /**
     * Insertion order is kept, so bonds are saved in a stable order.
     */
    private final Map<OwnerKey, Bond> bonds = new LinkedHashMap<>();

    public static BawaMountSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Bond get(OwnerKey owner) {
        return bonds.get(owner);
    }

    public Collection<Bond> bonds() {
        // Returns an unmodifiable list, but the Bond objects in it are the live ones.
        return List.copyOf(bonds.values());
    }

    public void put(Bond bond) {
        bonds.put(bond.owner, bond);
        setDirty();
    }

    public void remove(OwnerKey owner) {
        if (bonds.remove(owner) != null) setDirty();
    }

    /**
     * Marks the data dirty after a Bond's fields were changed directly rather than through put or
     * remove.
     */
    public void changed() {
        setDirty();
    }

    public CompoundTag toTag() {
        CompoundTag result = new CompoundTag();
        result.putInt("Version", 1);
        ListTag records = new ListTag();
        for (Bond bond : bonds.values()) records.add(bond.toTag());
        result.put("Bonds", records);
        return result;
    }

    public static BawaMountSavedData fromTag(CompoundTag root) {
        BawaMountSavedData data = new BawaMountSavedData();
        // A missing root or any version other than 1 loads as empty data.
        if (root == null || root.getIntOr("Version", 0) != 1) return data;
        ListTag records = root.getListOrEmpty("Bonds");
        HashSet<UUID> mountIds = new HashSet<>();
        for (int index = 0; index < records.size(); index++) {
            try {
                Bond bond = Bond.fromTag(records.getCompoundOrEmpty(index));
                // The first record wins: later records for the same owner or the same mount id are
                // skipped.
                if (data.bonds.containsKey(bond.owner) || !mountIds.add(bond.mountId)) continue;
                // A mount that was out when the data was saved goes back to storage on load.
                if (bond.phase == Phase.ACTIVE || bond.phase == Phase.ARRIVING) {
                    bond.phase = Phase.STORED;
                    bond.generation++;
                    bond.revision++;
                    bond.activeEntity = null;
                    bond.activeDimension = "";
                    // Marks the data dirty so the reset to storage gets written back.
                    data.setDirty();
                }
                data.bonds.put(bond.owner, bond);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    public record OwnerKey(UUID playerId, UUID characterId) {
        public OwnerKey {
            Objects.requireNonNull(playerId);
            Objects.requireNonNull(characterId);
        }
    }

    public static final class Bond {
        final OwnerKey owner;
        final UUID mountId;
        /**
         * revision goes up on every state change; generation goes up only when the live mount is
         * retired by store or die, or reset on load.
         */
        long revision = 1L;
        long generation = 1L;
        Phase phase = Phase.STORED;
        CompoundTag snapshot;
        UUID activeEntity;
        String activeDimension = "";
        /**
         * This is the game time at which recovery ends; it is 0 when the mount is not recovering.
         */
        long recoveryUntil;

        public Bond(OwnerKey owner, UUID mountId, CompoundTag snapshot) {
            this.owner = Objects.requireNonNull(owner);
            this.mountId = Objects.requireNonNull(mountId);
            // The snapshot is copied on the way in, and snapshot() copies it on the way out.
            this.snapshot = snapshot.copy();
        }

        public OwnerKey owner() {
            return owner;
        }

        public UUID mountId() {
            return mountId;
        }

        public long revision() {
            return revision;
        }

        public long generation() {
            return generation;
        }

        public Phase phase() {
            return phase;
        }

        public CompoundTag snapshot() {
            return snapshot.copy();
        }

        public long recoveryUntil() {
            return recoveryUntil;
        }

        public int recoveryRemaining(long now) {
            // Clamped to 0 through 500, matching the window set by die. For example, a deadline of
            // 1200 at time 1000 gives 200.
            return Math.clamp(recoveryUntil - now, 0, 500);
        }

        void store() {
            phase = Phase.STORED;
            activeEntity = null;
            activeDimension = "";
            generation++;
            revision++;
        }

        void die(long now) {
            // A repeated death is ignored, so the recovery deadline is not pushed back.
            if (phase == Phase.RECOVERING) return;
            phase = Phase.RECOVERING;
            recoveryUntil = now + 500L;
            activeEntity = null;
            activeDimension = "";
            generation++;
            revision++;
        }

        boolean recover(long now) {
            // Recovery does not bump generation, because no live entity is retired here.
            if (phase != Phase.RECOVERING || now < recoveryUntil) return false;
            phase = Phase.STORED;
            recoveryUntil = 0L;
            revision++;
            // Health is reset to BawaStoredMaxHealth, or 400 if that is absent, and the death and
            // hurt timers are removed from the snapshot.
            snapshot.putFloat("Health", snapshot.getFloatOr("BawaStoredMaxHealth", 400.0F));
            snapshot.remove("DeathTime");
            snapshot.remove("HurtTime");
            return true;
        }

        private CompoundTag toTag() {
            CompoundTag result = new CompoundTag();
            result.putString("PlayerId", owner.playerId.toString());
            result.putString("CharacterId", owner.characterId.toString());
            result.putString("MountId", mountId.toString());
            result.putLong("Revision", revision);
            result.putLong("Generation", generation);
            result.putString("Phase", phase.name());
            result.put("Snapshot", snapshot.copy());
            result.putLong("RecoveryUntil", recoveryUntil);
            // ActiveEntity is written only when one is set; on load, a missing value leaves it
            // null.
            if (activeEntity != null) result.putString("ActiveEntity", activeEntity.toString());
            result.putString("ActiveDimension", activeDimension);
            return result;
        }

        private static Bond fromTag(CompoundTag tag) {
            Bond bond = new Bond(new OwnerKey(
                    UUID.fromString(tag.getStringOr("PlayerId", "")),
                    UUID.fromString(tag.getStringOr("CharacterId", ""))),
                    UUID.fromString(tag.getStringOr("MountId", "")),
                    tag.getCompoundOrEmpty("Snapshot"));
            // Counters loaded from a tag are kept at 1 or above, and the recovery deadline at 0 or
            // above.
            bond.revision = Math.max(1L, tag.getLongOr("Revision", 1L));
            bond.generation = Math.max(1L, tag.getLongOr("Generation", 1L));
            // A missing phase loads as STORED.
            bond.phase = Phase.valueOf(tag.getStringOr("Phase", "STORED"));
            bond.recoveryUntil = Math.max(0L, tag.getLongOr("RecoveryUntil", 0L));
            String entity = tag.getStringOr("ActiveEntity", "");
            if (!entity.isEmpty()) bond.activeEntity = UUID.fromString(entity);
            bond.activeDimension = tag.getStringOr("ActiveDimension", "");
            return bond;
        }
    }
}
