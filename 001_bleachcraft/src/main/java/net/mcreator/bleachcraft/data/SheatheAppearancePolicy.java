/*
 * Turns free-form sheathe type, layout and race strings into fixed tokens and applies per-race
 * limits. Type resolution asks SheatheRegistry first and falls back to the built-in constants. The
 * race-aware methods then narrow the type and let zanpakuto definitions set the layout.
 * Hollow-side access is gated through RankData's hollow ladder.
 */
package net.mcreator.bleachcraft.data;

import java.util.Locale;

/**
 * Pure policy helper for sheathe presets: type, layout and race rules.
 */
public final class SheatheAppearancePolicy {

    public static final String TYPE_BASE = "base";
    public static final String TYPE_NONE = "none";
    public static final String TYPE_BOW = "bow";
    public static final String TYPE_ASKIN = "askin";
    public static final String TYPE_CANDICE = "candice";

    public static final String LAYOUT_WAIST = "waist";
    public static final String LAYOUT_BACK = "back";

    private SheatheAppearancePolicy() {}

    public static String normalizeType(String raw) {
        String registered = SheatheRegistry.normalizeId(raw);
        if (!registered.isEmpty()) return registered;
        // Unrecognized or null input becomes base, so callers never get an empty type.
        return switch (normalizeToken(raw)) {
            case TYPE_NONE -> TYPE_NONE;
            case TYPE_BOW -> TYPE_BOW;
            case TYPE_ASKIN -> TYPE_ASKIN;
            case TYPE_CANDICE -> TYPE_CANDICE;
            case TYPE_BASE, "katana", "classic" -> TYPE_BASE;
            default -> TYPE_BASE;
        };
    }

    public static String normalizeLayout(String raw) {
        // Only back survives; null, empty or any other value becomes waist.
        return LAYOUT_BACK.equals(normalizeToken(raw)) ? LAYOUT_BACK : LAYOUT_WAIST;
    }

    /**
     * Restricts a sheathe type to what the race may use. Quincy are limited to askin, candice,
     * bow or none; registered zanpakuto types fall back to base when the race is not allowed.
     */
    public static String normalizeTypeForRace(String rawType, String race) {
        String type = normalizeType(rawType);
        // Quincy is checked before the registry, so registered ids never reach Quincy, and
        // anything outside the four allowed types becomes none rather than base.
        if (isQuincyRace(race)) {
            return switch (type) {
                case TYPE_ASKIN, TYPE_CANDICE, TYPE_BOW, TYPE_NONE -> type;
                default -> TYPE_NONE;
            };
        }
        SheatheRegistry.Definition definition = SheatheRegistry.get(type);
        if (definition != null && definition.isZanpakutoDefinition()) {
            return definition.isAllowedForRace(race) ? definition.getId() : TYPE_BASE;
        }
        // Types that are not zanpakuto definitions, such as bow or askin, become base for other
        // races; only none is kept.
        return TYPE_NONE.equals(type) ? TYPE_NONE : TYPE_BASE;
    }

    public static String normalizeLayoutForRace(String rawLayout, String race, String normalizedType) {
        SheatheRegistry.Definition definition = SheatheRegistry.get(normalizedType);
        // A zanpakuto definition's own layout overrides the requested one.
        if (definition != null && definition.isZanpakutoDefinition()) {
            return definition.getLayout();
        }
        return normalizeLayout(rawLayout);
    }

    public static boolean canUseSheatheCustomization(String race, String rank) {
        String normalizedRace = normalizeRace(race);
        if ("shinigami".equals(normalizedRace) || "quincy".equals(normalizedRace)) return true;
        if ("hollow".equals(normalizedRace) || "arrancar".equals(normalizedRace)) {
            // Requires Arrancar (index 5) or higher: Vasto Lorde fails and Espada 3 passes through
            // the Espada rank; null or unknown ranks give -1 and fail.
            return RankData.isAtOrAbove("hollow", rank == null ? "" : rank.trim(), "Arrancar");
        }
        return false;
    }

    public static boolean isQuincyRace(String race) {
        return "quincy".equals(normalizeRace(race));
    }

    public static String normalizeRace(String race) {
        String normalized = normalizeToken(race);
        // Order matters: vizard is tested first so vizard_hollow counts as shinigami, and arrancar
        // before hollow; unmatched input is returned in token form.
        if (normalized.contains("vizard")) return "shinigami";
        if (normalized.contains("arrancar")) return "arrancar";
        if (normalized.contains("hollow")) return "hollow";
        if (normalized.contains("quincy")) return "quincy";
        if (normalized.contains("shinigami") || normalized.contains("soul")) return "shinigami";
        return normalized;
    }

    private static String normalizeToken(String raw) {
        if (raw == null) return "";
        // Spaces and hyphens become underscores, so Beast Hollow becomes beast_hollow, unlike
        // RankData keys, which keep spaces.
        return raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }
}
