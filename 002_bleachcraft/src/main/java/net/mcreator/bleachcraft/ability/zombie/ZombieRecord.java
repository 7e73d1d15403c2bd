/*
 * Holds one body of the zombie roster, with identity fixed at creation and health, lifetime,
 * snapshot, phase and cooldown changing over its life. A body goes from STORED through beginSummon
 * to SUMMONED, then live attaches the entity's UUID, while cancelSummon or store bring it back to
 * STORED. Stored healing is lazy: hp is the value at storedAt, and hpAt works out the healed value
 * on demand. Because of this, every change of phase either settles hp or resets storedAt. toTag
 * and fromTag round-trip every field through NBT.
 */
package net.mcreator.bleachcraft.ability.zombie;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public final class ZombieRecord {

    public final UUID id;
    public final Kind kind;
    public final ZombieRoster.Origin origin;
    public final String entityType;
    String name;
    String face;
    /**
     * The snapshot is copied on the way in and out, so no caller ever holds this record's tag.
     */
    CompoundTag snapshot;
    /**
     * The constructor enforces that this is non-null whenever kind is PLAYER_COPY.
     */
    @Nullable final PlayerCopy copy;
    /**
     * This is the health as of storedAt, clamped to 0..maxHp, and not the healed value.
     */
    float hp;
    float maxHp;
    /**
     * Any negative value is stored as -1.
     */
    int lifeLeft;
    boolean modeUnlocked;

    public enum Kind { MOB, PLAYER_COPY }

    public enum Phase { STORED, SUMMONED }

    /** A player body's defining parts. */
    public record PlayerCopy(UUID playerId, String look, String race, String schrift,
            List<String> arts, boolean modeUnlocked) {

        /**
         * Nulls become empty strings or an empty list. List.copyOf makes arts immutable and
         * detached from the caller's list, and it throws on a null element.
         */
        public PlayerCopy {
            Objects.requireNonNull(playerId);
            look = look == null ? "" : look;
            race = race == null ? "" : race;
            schrift = schrift == null ? "" : schrift;
            arts = arts == null ? List.of() : List.copyOf(arts);
        }

        public boolean quincy() {
            // The check is trimmed and ignores case, so " Quincy " counts.
            return "quincy".equals(race.trim().toLowerCase(Locale.ROOT));
        }

        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("PlayerId", playerId.toString());
            tag.putString("Look", look);
            tag.putString("Race", race);
            tag.putString("Schrift", schrift);
            // fromTag splits this on commas, trims each entry and drops blank ones.
            tag.putString("Arts", String.join(",", arts));
            tag.putBoolean("Mode", modeUnlocked);
            return tag;
        }

        static PlayerCopy fromTag(CompoundTag tag) {
            List<String> arts = new ArrayList<>();
            for (String s : tag.getStringOr("Arts", "").split(",")) {
                if (!s.isBlank()) arts.add(s.trim());
            }
            // A missing PlayerId reads as "", and UUID.fromString then throws
            // IllegalArgumentException.
            return new PlayerCopy(UUID.fromString(tag.getStringOr("PlayerId", "")),
                    tag.getStringOr("Look", ""), tag.getStringOr("Race", ""),
                    tag.getStringOr("Schrift", ""), arts, tag.getBooleanOr("Mode", false));
        }
    }

    Phase phase = Phase.STORED;
    @Nullable UUID liveEntity;
    long storedAt;
    long cooldownUntil;

    public ZombieRecord(UUID id, Kind kind, ZombieRoster.Origin origin, String entityType, String name,
            String face, CompoundTag snapshot, @Nullable PlayerCopy copy, float hp, float maxHp,
            int lifeLeft, boolean modeUnlocked) {
        this.id = Objects.requireNonNull(id);
        this.kind = Objects.requireNonNull(kind);
        // A missing origin defaults to RISEN.
        this.origin = origin == null ? ZombieRoster.Origin.RISEN : origin;
        this.entityType = entityType == null ? "" : entityType;
        this.name = name == null ? "" : name;
        this.face = face == null ? "" : face;
        this.snapshot = snapshot == null ? new CompoundTag() : snapshot.copy();
        if (kind == Kind.PLAYER_COPY && copy == null) {
            throw new IllegalArgumentException("a player copy needs its copy");
        }
        this.copy = copy;
        // A non-finite or non-positive maxHp falls back to 20. hp is then clamped to the result,
        // so hp 30 with maxHp 25 gives 25, and a NaN hp gives 0.
        this.maxHp = Float.isFinite(maxHp) && maxHp > 0 ? maxHp : 20f;
        this.hp = Float.isFinite(hp) ? Math.max(0f, Math.min(this.maxHp, hp)) : 0f;
        this.lifeLeft = lifeLeft < 0 ? -1 : lifeLeft;
        this.modeUnlocked = modeUnlocked;
    }

    public String name() { return name; }

    public String face() { return face; }

    /**
     * Returns a copy, so edits by the caller never reach the stored snapshot.
     */
    public CompoundTag snapshot() { return snapshot.copy(); }

    @Nullable
    public PlayerCopy copy() { return copy; }

    public float maxHp() { return maxHp; }

    public int lifeLeft() { return lifeLeft; }

    public boolean modeUnlocked() { return modeUnlocked; }

    public Phase phase() { return phase; }

    @Nullable
    public UUID liveEntity() { return liveEntity; }

    public long storedAt() { return storedAt; }

    public long cooldownUntil() { return cooldownUntil; }

    /** A stored, living body regains 1% of its max health per second since it was stored. */
    public float hpAt(long now) {
        // Only a stored, living body heals, and a summoned or dead one reports its raw hp.
        if (phase != Phase.STORED || hp <= 0) return hp;
        // Twenty ticks make one second, and elapsed time below zero counts as zero. For example,
        // maxHp 20, hp 10 and 100 ticks give 5 seconds and 10 + 20 × 0.01 × 5 = 11, capped at
        // maxHp.
        double seconds = Math.max(0, now - storedAt) / 20.0;
        return (float) Math.min(maxHp, hp + maxHp * 0.01 * seconds);
    }

    public int cooldownLeft(long now) {
        // The result is clamped to 0..Integer.MAX_VALUE, so an expired cooldown gives 0.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, cooldownUntil - now));
    }

    /** A fallen body may rest; it may not serve. */
    public boolean dead() { return hp <= 0; }

    public boolean listed() { return phase == Phase.STORED && !dead(); }

    public boolean summonable(long now) { return listed() && cooldownLeft(now) == 0; }

    /** Whether the storage seat under this record still holds a body. A dead one does not. */
    public boolean countsStored() {
        // A SUMMONED record with no live entity still holds its seat, which covers the gap between
        // beginSummon and live.
        return !dead() && (phase == Phase.STORED || liveEntity == null);
    }

    public void store(long now, float hpNow, float maxHpNow, int lifeLeftNow,
            @Nullable CompoundTag snapshotNow, int cooldownTicks) {
        // refresh also sets storedAt to now, so healing restarts from the freshly stored hp.
        refresh(now, hpNow, maxHpNow, lifeLeftNow, snapshotNow);
        phase = Phase.STORED;
        liveEntity = null;
        // A positive cooldown sets a new deadline. Otherwise any deadline still ahead is pulled
        // back to now. For example, cooldownUntil 500, now 300 and ticks 0 give 300, so
        // cooldownLeft is 0.
        cooldownUntil = cooldownTicks > 0 ? now + cooldownTicks : Math.min(cooldownUntil, now);
    }

    public void refresh(long now, float hpNow, float maxHpNow, int lifeLeftNow,
            @Nullable CompoundTag snapshotNow) {
        // An invalid maxHpNow keeps the old max. A valid hpNow is clamped against the max as it
        // now stands, and a non-finite one keeps the old hp.
        if (Float.isFinite(maxHpNow) && maxHpNow > 0) maxHp = maxHpNow;
        hp = Float.isFinite(hpNow) ? Math.max(0f, Math.min(maxHp, hpNow)) : hp;
        lifeLeft = lifeLeftNow < 0 ? -1 : lifeLeftNow;
        if (snapshotNow != null) snapshot = snapshotNow.copy();
        storedAt = now;
    }

    /** Settles the stored heal into hp before the body goes out and restarts the clock. */
    public void beginSummon(long now) {
        // hp must be settled before the phase changes, because hpAt stops healing once the phase
        // is SUMMONED.
        hp = hpAt(now);
        storedAt = now;
        phase = Phase.SUMMONED;
        liveEntity = null;
    }

    /**
     * hp keeps the value settled by beginSummon, and resetting storedAt starts healing over from
     * there.
     */
    public void cancelSummon(long now) {
        phase = Phase.STORED;
        liveEntity = null;
        storedAt = now;
    }

    /**
     * live sets the phase itself, so it also works on a record that never went through
     * beginSummon.
     */
    public void live(UUID entity) {
        phase = Phase.SUMMONED;
        liveEntity = entity;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id.toString());
        tag.putString("Kind", kind.name());
        tag.putString("Origin", origin.name());
        tag.putString("Type", entityType);
        tag.putString("Name", name);
        tag.putString("Face", face);
        tag.put("Snapshot", snapshot.copy());
        if (copy != null) tag.put("Copy", copy.toTag());
        // The raw hp and storedAt are saved rather than hpAt, so after loading, healing is still
        // counted from storedAt.
        tag.putFloat("Hp", hp);
        tag.putFloat("MaxHp", maxHp);
        tag.putInt("Life", lifeLeft);
        tag.putBoolean("Mode", modeUnlocked);
        tag.putString("Phase", phase.name());
        if (liveEntity != null) tag.putString("Live", liveEntity.toString());
        tag.putLong("StoredAt", storedAt);
        tag.putLong("CooldownUntil", cooldownUntil);
        return tag;
    }

    public static ZombieRecord fromTag(CompoundTag tag) {
        if (tag == null) throw new IllegalArgumentException("no record");
        // A missing or unknown Kind makes valueOf throw IllegalArgumentException, and Origin and
        // Phase below behave the same way.
        Kind kind = Kind.valueOf(tag.getStringOr("Kind", ""));
        PlayerCopy copy = kind == Kind.PLAYER_COPY ? PlayerCopy.fromTag(tag.getCompoundOrEmpty("Copy")) : null;
        ZombieRecord r = new ZombieRecord(UUID.fromString(tag.getStringOr("Id", "")), kind,
                ZombieRoster.Origin.valueOf(tag.getStringOr("Origin", "RISEN")),
                tag.getStringOr("Type", ""), tag.getStringOr("Name", ""), tag.getStringOr("Face", ""),
                tag.getCompoundOrEmpty("Snapshot"), copy, tag.getFloatOr("Hp", 0f),
                tag.getFloatOr("MaxHp", 20f), tag.getIntOr("Life", -1),
                tag.getBooleanOr("Mode", false));
        // This is checked after construction, because the constructor accepts an empty type.
        if (kind == Kind.MOB && r.entityType.isEmpty()) {
            throw new IllegalArgumentException("a mob record needs its type");
        }
        // The constructor always starts a record as STORED with no entity and zero times, so the
        // saved state is written over it here.
        r.phase = Phase.valueOf(tag.getStringOr("Phase", "STORED"));
        String live = tag.getStringOr("Live", "");
        r.liveEntity = live.isEmpty() ? null : UUID.fromString(live);
        r.storedAt = tag.getLongOr("StoredAt", 0L);
        r.cooldownUntil = tag.getLongOr("CooldownUntil", 0L);
        return r;
    }
}
