/*
 * Builds cooldown keys from free-text parts by passing each part through segment and adding the
 * kind prefix, so equal inputs always yield the same string.
 */
package net.mcreator.bleachcraft.combat.cooldown;

import java.util.Locale;

/**
 * Zentrale AbilityKey-Builder.
 * Muster:
 *   element:{family}:{slotName}
 *   hotbar:{domain}:{abilityId}
 *   direct:{abilityId}
 */
public final class AbilityCastKeys {
    private AbilityCastKeys() {
    }

    public static String element(String family, int slotIdx) {
        return "element:" + segment(family) + ":" + slotName(slotIdx);
    }

    public static String hotbar(String domain, String abilityId) {
        return "hotbar:" + segment(domain) + ":" + segment(abilityId);
    }

    public static String direct(String abilityId) {
        return "direct:" + segment(abilityId);
    }

    public static String slotName(int slotIdx) {
        // Indexes 0 to 4 get fixed letters; any other index, negatives included, becomes e.g.
        // slot_7 or slot_-1.
        return switch (slotIdx) {
            case 0 -> "r";
            case 1 -> "g";
            case 2 -> "z";
            case 3 -> "x";
            case 4 -> "c";
            default -> "slot_" + slotIdx;
        };
    }

    public static String segment(String raw) {
        if (raw == null) {
            return "unknown";
        }
        // Colons are replaced too, so a segment cannot add separators; "Binding Rope!" becomes
        // "binding_rope_", and null or blank input becomes "unknown".
        String normalized = raw.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_\\-]+", "_");
        return normalized.isEmpty() ? "unknown" : normalized;
    }
}
