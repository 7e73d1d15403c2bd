/*
 * Stores a Danku ward in a CompoundTag as the owning cast serial and the tick at which the ward
 * expires. begin starts a ward, warded and breaksNow test it against the current tick, and end
 * strips every ward key, including keys from the older layout. The serial check lets a cast end or
 * break only its own ward.
 */
package net.mcreator.bleachcraft.ability.kido.spells;

import net.minecraft.nbt.CompoundTag;

/** Danku ward timing and ownership, stored as plain NBT values. */
public final class DankuWard {
    public static final int CONJURE_TICKS = 30;
    public static final int BREAK_TICKS = 80;
    public static final int WALL_TICKS = 50;
    public static final String IFRAME_SOURCE = "kido_danku";
    public static final String UNTIL = "bc_kido_danku_until";
    public static final String SERIAL = "bc_kido_danku_active_serial";
    public static final String LEGACY_PREV_INVULN = "bc_kido_danku_prev_invuln";
    static final String[] LEGACY_CONJURE_KEYS = {"bc_kido_danku_cast_serial", "bc_kido_danku_cast_until",
            "bc_kido_danku_interrupted_serial"};

    private DankuWard() {}

    /**
     * Overwrites any stored ward. With now at 1000, the ward expires at 1080, and that value is
     * returned.
     */
    public static long begin(CompoundTag tag, long serial, long now) {
        long until = now + BREAK_TICKS;
        tag.putLong(SERIAL, serial);
        tag.putLong(UNTIL, until);
        return until;
    }

    /**
     * A missing key reads as 0, so a cleared ward is never warded at a positive tick.
     */
    public static boolean warded(CompoundTag tag, long now) {
        return tag != null && until(tag) > now;
    }

    public static long until(CompoundTag tag) {
        return tag.getLongOr(UNTIL, 0L);
    }

    public static long serial(CompoundTag tag) {
        return tag.getLongOr(SERIAL, 0L);
    }

    /**
     * Serial 0 matches whatever ward is stored.
     */
    public static boolean owns(CompoundTag tag, long serial) {
        return serial == 0 || serial(tag) == serial;
    }

    public static boolean hasState(CompoundTag tag) {
        if (tag.contains(UNTIL) || tag.contains(SERIAL) || tag.contains(LEGACY_PREV_INVULN)) {
            return true;
        }
        for (String key : LEGACY_CONJURE_KEYS) {
            if (tag.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breaks on expiry or at 80 ticks in, whichever comes first, and only for the owner.
     */
    public static boolean breaksNow(CompoundTag tag, long serial, long now, int ticksIn) {
        return owns(tag, serial) && (until(tag) <= now || ticksIn >= BREAK_TICKS);
    }

    /**
     * Needs both ends to be set. A control ending at 1070 against a ward ending at 1080 releases.
     */
    public static boolean releases(long controlUntil, long wardUntil) {
        return controlUntil > 0L && wardUntil > 0L && controlUntil <= wardUntil;
    }

    public record End(boolean wasUp, long until, Boolean legacyPrevInvulnerable) {}

    /**
     * Returns null and leaves the tag untouched when another serial owns it.
     */
    public static End end(CompoundTag tag, long serial) {
        if (!owns(tag, serial)) {
            return null;
        }
        long until = until(tag);
        boolean wasUp = until > 0L || serial(tag) != 0L;
        // Null means no legacy flag was stored, which is distinct from a stored false.
        Boolean legacy = tag.contains(LEGACY_PREV_INVULN)
                ? tag.getBooleanOr(LEGACY_PREV_INVULN, false) : null;
        tag.remove(UNTIL);
        tag.remove(SERIAL);
        tag.remove(LEGACY_PREV_INVULN);
        for (String key : LEGACY_CONJURE_KEYS) {
            tag.remove(key);
        }
        return new End(wasUp, until, legacy);
    }
}
