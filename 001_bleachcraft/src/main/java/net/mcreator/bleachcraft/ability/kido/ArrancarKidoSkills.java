/*
 * Holds a fixed, ordered table of Kido skill entries and answers lookups against it by id, by list
 * position, or for the position of an id. Id lookups trim and lowercase the input with Locale.ROOT
 * first, so case and surrounding spaces don't matter. A miss gives null or -1. The exclusivity
 * check allows every unlock, and the passive test compares the input against one fixed id.
 */
package net.mcreator.bleachcraft.ability.kido;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The arrancar Kido skill tree: 8 nodes, 7 actives and 1 passive,
 *  ordered by the Kido they require. */
public final class ArrancarKidoSkills {
    private ArrancarKidoSkills() {}

    /**
     * Immutable entry whose constructor is package-private, so entries can only be created inside
     * this package.
     */
    public static final class Skill {
        public final String id, title, desc;
        /**
         * Kido needed to unlock the skill; in LIST it rises from 5 to 60.
         */
        public final int reqKido;
        public final boolean passive;
        Skill(String id, String title, int reqKido, String desc, boolean passive) {
            this.id = id; this.title = title; this.reqKido = reqKido; this.desc = desc; this.passive = passive;
        }
    }

    /**
     * List position is the index that byIndex and indexOf use, so inserting or reordering entries
     * shifts every later index; the wrapper rejects add, remove and set.
     */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill("cero", "Cero", 5,
                    "Palm Cero at your aim, rooted while it fires: six pulses of 6 along the beam, blocks stop it. The Special key fires it 4x wide. [12 Rei] [12s CD, Special 20s]", false),
            new Skill("bala", "Bala", 9,
                    "Three Balas, right-left-right, from the fist at 34 blocks/s: 2 damage and a short shove each on the first body or block. [6 Rei] [3s CD]", false),
            new Skill("sonido_burst", "Sonido Burst", 14,
                    "Gone with a boom: reappear 8.3 blocks ahead (short of walls) and skid to 9. [8 Rei] [12s CD]", false),
            new Skill("gran_rey_cero", "Gran Rey Cero", 29,
                    "Blood-infused Cero: a slowed, braced charge, then one spinning front at 20 blocks/s that bursts on the first body or block (30 blocks max) for 30 within 5.5 blocks. [30 Rei] [25s CD]", false),
            new Skill("cero_oscuras", "Cero Oscuras", 36,
                    "One finger: a black column that pierces every body to the ground (48 blocks max) for 26, and 8 within 3.8 of where it lands. Takes a battle slot. [26 Rei] [22s CD]", false),
            new Skill("cero_escalonado", "Cero Escalonado", 42,
                    "Combo, each press within 2s: a needle Cero from the right palm (4), a heavy one from the left (8); if it hit, flash over the target and blast down (14 within 2.3). [6 / 8 / 12 Rei] [14s CD after the chain]", false),
            new Skill("hierro_endurecer", "Hierro Endurecer", 50,
                    "8s iron skin: 50% less damage taken. [20 Rei] [35s CD]", false),
            new Skill("spiritual_mastery", "Spiritual Mastery", 60,
                    "Passive: Cero, Gran Rey Cero, Cero Oscuras and Cero Escalonado -20% cooldown; Hierro Endurecer blocks 55% instead of 50%.", true)
    ));

    public static Skill byId(String id) {
        if (id == null) return null;
        // With this normalization, " CERO " resolves to the cero entry; stored ids are already
        // lowercase, so they match as written.
        String k = id.trim().toLowerCase(Locale.ROOT);
        for (Skill kd : LIST) if (kd.id.equals(k)) return kd;
        return null;
    }

    public static Skill byIndex(int idx) {
        // Out-of-range indexes, such as -1 or 8 for this eight-entry list, return null instead of
        // throwing.
        return (idx >= 0 && idx < LIST.size()) ? LIST.get(idx) : null;
    }

    public static int indexOf(String id) {
        if (id == null) return -1;
        String k = id.trim().toLowerCase(Locale.ROOT);
        // Uses the same normalization as byId, so indexOf("Bala") gives 1.
        for (int i = 0; i < LIST.size(); i++) if (LIST.get(i).id.equals(k)) return i;
        return -1;
    }

    /** This tree has no mutually exclusive skills, so nothing is ever blocked. */
    public static boolean violatesExclusivity(Set<String> unlocked, String toUnlockId) {
        return false;
    }

    public static boolean isPassive(String id) {
        if (id == null) return false;
        // Tests the literal id rather than the entry's passive field, so marking another entry
        // passive does not change this result.
        return "spiritual_mastery".equals(id.trim().toLowerCase(Locale.ROOT));
    }
}
