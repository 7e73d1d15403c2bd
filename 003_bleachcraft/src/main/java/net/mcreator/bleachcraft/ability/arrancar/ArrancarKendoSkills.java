/*
 * Holds a fixed catalog of nine Hollow Kendo skills, built once in a static block and exposed as
 * an unmodifiable list. Lookups work by position or by id: ids are trimmed and lower-cased, then
 * matched exactly, so a skill's index is its place in the list. The exclusivity and passive
 * queries return false whatever they are given.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Hollow-only advanced Kendo skill catalog for Arrancar and Vasto.
 */
public final class ArrancarKendoSkills {

    private ArrancarKendoSkills() {}

    /**
     * An immutable record for one skill; the description text carries cooldown and damage figures
     * only as display strings.
     */
    public static final class Skill {
        public final String id;
        public final String title;
        public final int reqKendo;
        public final String desc;
        public final boolean passive;
        Skill(String id, String title, int reqKendo, String desc, boolean passive) {
            this.id = id; this.title = title; this.reqKendo = reqKendo; this.desc = desc; this.passive = passive;
        }
    }

    /**
     * The list is ordered by reqKendo, rising from 5 to 150. Inserting or reordering entries
     * changes the indices that byIndex and indexOf hand out.
     */
    public static final List<Skill> LIST;
    static {
        List<Skill> s = new ArrayList<Skill>();
        s.add(new Skill("wild_cut", "Wild Cut", 5, "A feral one-handed flurry stepping in: a high cut, a backhand, a rake of the free hand's claws and an overhead chop. [7s CD] [4x5 damage, 3.5 block reach]", false));
        s.add(new Skill("bite", "Colmillo", 9, "The blade as the upper jaw, the open Hierro palm as the lower, closing on the target like a Hollow's bite. Heals 2% HP and takes 2s off the cooldown on a hit. [13s CD] [5 + 5 bleed damage]", false));
        s.add(new Skill("el_rechazo", "El Rechazo", 14, "A stance (1.5s), the free hand open: the first melee blow is caught bare-handed on Hierro and cancelled, the attacker held and run through. Ranged damage in the stance is cut 30%. [21s CD] [8 + half the caught blow]", false));
        s.add(new Skill("la_flebotomia", "La Flebotomia", 45, "Draw the blade through your free hand (10 self-damage); the blood floods the steel and a wide blood-Cero cut swings out. Heals +3 HP per target hit, poisons Quincy. [8s CD] [15 damage, 3 blocks]", false));
        s.add(new Skill("la_estocada", "La Estocada", 65, "A Sonido thrust 8 blocks down the line, a copy of your sword left planted where you stood with a tether back to it. Recast within 4s to be reeled back to the sword. [15s CD] [20 damage]", false));
        s.add(new Skill("dia_de_la_luna", "Dia de la Luna", 85, "A Sonido leap high as the crescent moon of Hueco Mundo rises behind you. Recast (or after 2s): the moon brought down as a giant crescent cut that splits the ground in a line. [24s CD] [32 damage]", false));
        s.add(new Skill("desgarro_carmesi", "Desgarro Carmesi", 110, "Three swings, each tearing the air into a flying three-clawed crimson rip (14 blocks, piercing). [16s CD] [3x12 damage]", false));
        s.add(new Skill("corte_del_silencio", "Corte del Silencio", 115, "Sound drops out. You flicker: an afterimage beside each enemy within 8 blocks, frozen mid-cut, while you flick the blade clean at the start. Then every cut lands at once, disorienting them 4s. [45s CD] [15 + 10 bleed damage]", false));
        s.add(new Skill("filo_del_cero", "Filo del Cero", 150, "A Cero charged on the fingertip and drawn into the blade: for 30s every landed hit deals +2 and sears, and each technique's cut runs on as a Cero ribbon (6 damage). [60s CD]", false));
        LIST = Collections.unmodifiableList(s);
    }

    /**
     * Stored ids are all lower case, so " Bite " finds Colmillo; a null id returns null instead of
     * throwing.
     */
    public static Skill byId(String id) {
        if (id == null) return null;
        String lower = id.trim().toLowerCase(Locale.ROOT);
        for (Skill skill : LIST) if (skill.id.equals(lower)) return skill;
        return null;
    }

    /**
     * Any out-of-range index, including the -1 that indexOf returns for a miss, yields null.
     */
    public static Skill byIndex(int idx) {
        return (idx >= 0 && idx < LIST.size()) ? LIST.get(idx) : null;
    }

    /**
     * Uses the same normalization as byId, so the two lookups always agree on which id matches.
     */
    public static int indexOf(String id) {
        if (id == null) return -1;
        String lower = id.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < LIST.size(); i++) if (LIST.get(i).id.equals(lower)) return i;
        return -1;
    }

    /** No skills in this catalog are mutually exclusive. */
    public static boolean violatesExclusivity(Set<String> unlocked, String toUnlockId) {
        return false;
    }

    /**
     * The id is not looked up, so the result does not read Skill.passive; every catalog entry also
     * sets that field to false.
     */
    public static boolean isPassive(String id) {
        return false;
    }
}
