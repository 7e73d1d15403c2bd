package net.mcreator.bleachcraft.reroll;

import java.util.Locale;

public enum RerollRarity {
    COMMON("common"),
    RARE("rare"),
    EPIC("epic"),
    LEGENDARY("legendary"),
    MYTHICAL("mythical");

    private final String id;

    RerollRarity(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Null or unrecognized text, including "common" and blanks, falls back to COMMON; matching
     * ignores case and surrounding space.
     */
    public static RerollRarity fromAny(String raw) {
        if (raw == null) return COMMON;
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if ("mythical".equals(value)) return MYTHICAL;
        if ("legendary".equals(value)) return LEGENDARY;
        if ("epic".equals(value)) return EPIC;
        if ("rare".equals(value)) return RARE;
        return COMMON;
    }
}
