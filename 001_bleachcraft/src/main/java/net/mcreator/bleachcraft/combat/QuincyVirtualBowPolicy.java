package net.mcreator.bleachcraft.combat;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * Decisions of the virtual-bow trick on plain values, independent of the game API.
 */
public final class QuincyVirtualBowPolicy {
    /** Namespace and path prefix identifying spirit bow items. */
    public static final String MOD_NAMESPACE = "bleachcraft";
    public static final String SPIRIT_BOW_PATH_PREFIX = "bow_spirit_";

    private QuincyVirtualBowPolicy() {
    }

    /**
     * True when the id is in the mod namespace and its path starts with the spirit bow prefix,
     * ignoring case.
     */
    public static boolean isSpiritBowId(String namespace, String path) {
        // The namespace must match exactly and is case-sensitive; only the path is lowercased, so
        // "Bow_Spirit_x" matches but namespace "BleachCraft" does not.
        return MOD_NAMESPACE.equals(namespace)
                && path != null
                && path.toLowerCase(java.util.Locale.ROOT).startsWith(SPIRIT_BOW_PATH_PREFIX);
    }

    /** What to do with a stray spirit bow stack. */
    public enum StrayAction {
        /** Put one copy back into the empty weapon slot; the rest of the stray stack is removed. */
        RESTORE_TO_WEAPON_SLOT,
        /** Remove without storing anywhere. */
        DISCARD
    }

    /**
     * A stray may restore the empty weapon slot at most once per sweep; everything else is discarded.
     *
     * @param weaponSlotEmpty the weapon slot currently holds nothing
     * @param weaponDrawn the player currently has a weapon drawn
     * @param alreadyRestoredThisSweep a restore already happened during this sweep
     * @param strayOwner the item's bound owner, if any; a different owner means discard
     * @param playerId the inventory's owner, or {@code null}
     */
    public static StrayAction strayAction(
            boolean weaponSlotEmpty,
            boolean weaponDrawn,
            boolean alreadyRestoredThisSweep,
            Optional<UUID> strayOwner,
            UUID playerId) {
        // A null or empty owner counts as the player's own; a bound owner with a null playerId
        // never matches.
        boolean ownedByPlayer = strayOwner == null
                || strayOwner.isEmpty()
                || (playerId != null && strayOwner.get().equals(playerId));

        // All four must hold; while a weapon is drawn every stray is discarded, even if the slot
        // is empty.
        if (weaponSlotEmpty && !weaponDrawn && !alreadyRestoredThisSweep && ownedByPlayer) {
            return StrayAction.RESTORE_TO_WEAPON_SLOT;
        }
        return StrayAction.DISCARD;
    }

    /** True when a drawn weapon exists and its slot is the selected one. */
    public static boolean isVirtualMainHand(boolean drawnWeaponPresent, int drawnSlot, int selectedSlot) {
        // A negative slot means no slot is recorded, so it never matches, even when a weapon is
        // present.
        return drawnWeaponPresent && drawnSlot >= 0 && drawnSlot == selectedSlot;
    }
}
