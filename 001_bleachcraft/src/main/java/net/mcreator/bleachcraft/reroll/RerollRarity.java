/*
 * Ranks reroll results from COMMON up to UNIQUE, with declaration order as the ranking. Each
 * constant carries the lowercase id used in the config file and in saved data.
 */
package net.mcreator.bleachcraft.reroll;

import java.util.Locale;

public enum RerollRarity {
    COMMON("common"),
    UNCOMMON("uncommon"),
    RARE("rare"),
    EPIC("epic"),
    LEGENDARY("legendary"),
    MYTHICAL("mythical"),
    UNIQUE("unique");

    private final String id;

    RerollRarity(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** The name shown to players, e.g. "Legendary". */
    public String display() {
        return Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    /** Whether giving up a roll of this rarity asks to be confirmed: Legendary and above. */
    public boolean confirmsReroll() {
        // Compares ordinals, so reordering the constants changes which rarities ask for
        // confirmation.
        return ordinal() >= LEGENDARY.ordinal();
    }

    /**
     * Case and surrounding spaces are ignored. Null, blank or unrecognised text maps to COMMON, so
     * bad input never throws.
     */
    public static RerollRarity fromAny(String raw) {
        if (raw == null) return COMMON;
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if ("unique".equals(value)) return UNIQUE;
        if ("mythical".equals(value)) return MYTHICAL;
        if ("legendary".equals(value)) return LEGENDARY;
        if ("epic".equals(value)) return EPIC;
        if ("rare".equals(value)) return RARE;
        if ("uncommon".equals(value)) return UNCOMMON;
        return COMMON;
    }
}
