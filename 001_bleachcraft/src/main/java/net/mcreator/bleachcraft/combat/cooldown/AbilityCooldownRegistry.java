/*
 * Maps normalized ability keys to registered cooldown profiles, hands out a default profile for
 * unregistered keys, and holds the normalization shared by profiles and the gate.
 */
package net.mcreator.bleachcraft.combat.cooldown;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AbilityCooldownRegistry {
    /**
     * Defaults for unregistered keys: a 4-tick move-stack guard and a 400-tick channel failsafe.
     */
    private static final int DEFAULT_MOVESTACK_GUARD_TICKS = 4;
    private static final int DEFAULT_CHANNEL_FAILSAFE_TICKS = 20 * 20;

    private static final Map<String, AbilityCooldownProfile> PROFILES = new ConcurrentHashMap<>();

    static {
        // Both rope casts share one global Kidou cooldown group.
        register("hotbar:shinigami_kido:hainawa", 0, "shinigami_kido:binding_rope", 0, 4);
        // Both keys have zero input and global ticks, so a cast writes no group deadline itself;
        // only startGlobalCooldown with this group sets one, and that then blocks both keys.
        register("hotbar:shinigami_kido:horin", 0, "shinigami_kido:binding_rope", 0, 4);
    }

    private AbilityCooldownRegistry() {
    }

    public static AbilityCooldownProfile get(String abilityKey) {
        String key = normalizeKey(abilityKey);
        AbilityCooldownProfile profile = PROFILES.get(key);
        if (profile != null) {
            return profile;
        }

        // Unregistered keys get a fresh, unstored profile with no cooldowns and the default guard
        // and failsafe.
        return new AbilityCooldownProfile(key, 0, null, 0, DEFAULT_MOVESTACK_GUARD_TICKS, DEFAULT_CHANNEL_FAILSAFE_TICKS);
    }

    public static void register(String abilityKey, int inputCooldownTicks, String globalCooldownGroup, int globalCooldownTicks, int movestackGuardTicks) {
        register(new AbilityCooldownProfile(abilityKey, inputCooldownTicks, globalCooldownGroup, globalCooldownTicks, movestackGuardTicks, DEFAULT_CHANNEL_FAILSAFE_TICKS));
    }

    /**
     * Profiles with an empty key are ignored; registering an existing key replaces the earlier
     * profile.
     */
    public static void register(AbilityCooldownProfile profile) {
        if (profile == null || profile.getAbilityKey().isEmpty()) {
            return;
        }

        PROFILES.put(profile.getAbilityKey(), profile);
    }

    public static String normalizeKey(String raw) {
        if (raw == null) {
            return "";
        }
        // Colons survive so keys keep their separators, e.g. " Hotbar:Shinigami Kido:Horin "
        // becomes "hotbar:shinigami_kido:horin".
        return raw.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_:\\-]+", "_");
    }

    public static String normalizeGroup(String raw) {
        if (raw == null) {
            return null;
        }

        String normalized = raw.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_:\\-]+", "_");
        // Unlike normalizeKey, blank input yields null, which profiles read as having no group.
        return normalized.isEmpty() ? null : normalized;
    }
}
