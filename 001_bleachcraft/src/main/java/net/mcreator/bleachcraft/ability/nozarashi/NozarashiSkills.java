/*
 * Holds a fixed, read-only table of four Nozarashi skills and resolves loosely formatted IDs
 * against it: byId normalizes the input, then scans LIST for an exact id match, and
 * isNozarashiAbility is just a non-null check on that lookup.
 */
package net.mcreator.bleachcraft.ability.nozarashi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Single source of truth for Nozarashi Shikai skills.
 */
public final class NozarashiSkills {
    public static final String ID_C = "nozarashi_c";
    public static final String ID_X = "nozarashi_x";
    public static final String ID_Z = "nozarashi_z";
    public static final String ID_G = "nozarashi_g";

    private NozarashiSkills() {}

    public static final class Skill {
        public final String id;
        public final String title;
        public final String legacyKey;
        public final String desc;

        Skill(String id, String title, String legacyKey, String desc) {
            this.id = id;
            this.title = title;
            this.legacyKey = legacyKey;
            this.desc = desc;
        }
    }

    /**
     * Arrays.asList gives a fixed-size list and the unmodifiable wrapper rejects writes, so
     * callers cannot add, remove or replace entries through LIST.
     */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill(ID_C, "Nozarashi C", "C", "Yellow-aura assault buff with nearby slow."),
            new Skill(ID_X, "Nozarashi X", "X", "Forward rampage that shoves, slows, and damages enemies."),
            new Skill(ID_Z, "Nozarashi Z", "Z", "Two-step drag, lift, fling, and finishing strike."),
            new Skill(ID_G, "Nozarashi G", "G", "Bankai rush into a hovering three-slice finisher.")
    ));

    public static boolean isNozarashiAbility(String id) {
        return byId(id) != null;
    }

    public static Skill byId(String id) {
        String normalized = normalize(id);
        // Null, blank or quote-only input normalizes to empty and is rejected before the scan.
        if (normalized.isEmpty()) return null;
        for (Skill skill : LIST) {
            if (skill.id.equals(normalized)) return skill;
        }
        return null;
    }

    public static String normalize(String value) {
        // Quotes are removed anywhere in the string, not only at the ends, and trimming happens
        // afterwards; for example Nozarashi_C wrapped in quotes and spaces becomes nozarashi_c,
        // which matches ID_C.
        return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }
}
