/*
 * Defines the five style identifiers in the bleachcraft namespace and maps command text, stored
 * identifiers and older numeric codes onto them, with STARRY as the fallback for anything
 * unrecognised.
 */
package net.mcreator.bleachcraft.data.reiatsu;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class ReiatsuStyleIds {
    public static final Identifier ENERGY = id("energy");
    public static final Identifier BUBBLING = id("bubbling");
    public static final Identifier CRYSTAL = id("crystal");
    public static final Identifier NEBULA = id("nebula");
    public static final Identifier STARRY = id("starry");

    public static final List<Identifier> VALUES =
            List.of(ENERGY, BUBBLING, CRYSTAL, NEBULA, STARRY);

    /**
     * Must list the same paths as VALUES, since parse accepts a path only if it appears here and
     * then builds the identifier from it.
     */
    public static final List<String> COMMAND_VALUES =
            List.of("energy", "bubbling", "crystal", "nebula", "starry");

    private static final Map<Integer, Identifier> LEGACY_IDS = Map.of(
            0, ENERGY,
            1, BUBBLING,
            2, CRYSTAL,
            3, NEBULA,
            4, STARRY
    );

    private ReiatsuStyleIds() {
    }

    public static Identifier parse(String raw) {
        if (raw == null) {
            return STARRY;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        int separator = value.indexOf(':');
        // A bare path takes the bleachcraft namespace: " Nebula " gives NEBULA, while
        // "minecraft:energy" gives STARRY.
        String namespace = separator >= 0 ? value.substring(0, separator) : "bleachcraft";
        String path = separator >= 0 ? value.substring(separator + 1) : value;
        if ("bleachcraft".equals(namespace) && COMMAND_VALUES.contains(path)) {
            return id(path);
        }
        return STARRY;
    }

    public static Identifier sanitize(Identifier value) {
        return value != null && VALUES.contains(value) ? value : STARRY;
    }

    public static Identifier fromLegacy(double raw) {
        if (!Double.isFinite(raw)) {
            return STARRY;
        }
        // Rounds first, so 2.6 becomes 3 and maps to NEBULA; codes outside 0 to 4 give STARRY.
        return LEGACY_IDS.getOrDefault((int) Math.round(raw), STARRY);
    }

    public static int toLegacy(Identifier value) {
        // Inverse of LEGACY_IDS; a null or unknown identifier is sanitized to STARRY and so gets
        // 4.
        Identifier sanitized = sanitize(value);
        if (ENERGY.equals(sanitized)) {
            return 0;
        }
        if (BUBBLING.equals(sanitized)) {
            return 1;
        }
        if (CRYSTAL.equals(sanitized)) {
            return 2;
        }
        if (NEBULA.equals(sanitized)) {
            return 3;
        }
        return 4;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
