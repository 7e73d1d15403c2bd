/*
 * Holds the fixed catalogue of nine Arrancar kendo skills and lookups into it. LIST is an
 * unmodifiable list whose order defines each skill's index. byId and indexOf both trim and
 * lowercase the query and scan the list linearly, while byIndex only bounds-checks. The dispatcher
 * calls byId to decide whether a hotbar label names a kendo skill at all.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Arrancar "Kendo" (sword) track, 9 skills.
 */
public final class ArrancarKendoSkills {

    private ArrancarKendoSkills() {
    }

    /**
     * Immutable record of one skill; the package-private constructor means skills are only created
     * inside this package.
     */
    public static final class Skill {
        public final String id;
        public final String title;
        /** Kendo level required to unlock the skill. */
        public final int reqKendo;
        /**
         * Player-facing text only; the dispatcher does not read it, so its bracketed cooldowns sit
         * apart from the dispatcher's tick constants, for example Wild Cut's "[7s CD]" against 140
         * ticks.
         */
        public final String desc;
        /**
         * Every entry in LIST sets this to false.
         */
        public final boolean passive;

        Skill(String id, String title, int reqKendo, String desc, boolean passive) {
            this.id = id;
            this.title = title;
            this.reqKendo = reqKendo;
            this.desc = desc;
            this.passive = passive;
        }
    }

    /**
     * Entries run in ascending reqKendo order, from 5 up to 60, and the list position is the index
     * that byIndex and indexOf use.
     */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill("wild_cut", "Wild Cut", 5, "A feral one-handed flurry stepping in: a high cut, a backhand, a rake of the free hand's claws and an overhead chop. [7s CD] [4x5 damage, 3.5 block reach]", false),
            new Skill("bite", "Colmillo", 9, "The blade as the upper jaw, the open Hierro palm as the lower, closing on the target like a Hollow's bite. Heals 2% HP and takes 2s off the cooldown on a hit. [13s CD] [5 + 5 bleed damage]", false),
            new Skill("el_rechazo", "El Rechazo", 14, "A stance (1.5s), the free hand open: the first melee blow is caught bare-handed on Hierro and cancelled, the attacker held and run through. Ranged damage in the stance is cut 30%. [21s CD] [8 + half the caught blow]", false),
            new Skill("la_flebotomia", "La Flebotomia", 29, "Draw the blade through your free hand (10 self-damage); the blood floods the steel and a wide blood-Cero cut swings out. Heals +3 HP per target hit, poisons Quincy. [8s CD] [15 damage, 3 blocks]", false),
            new Skill("la_estocada", "La Estocada", 36, "A Sonido thrust 8 blocks down the line, a copy of your sword left planted where you stood with a tether back to it. Recast within 4s to be reeled back to the sword. [15s CD] [20 damage]", false),
            new Skill("dia_de_la_luna", "Dia de la Luna", 42, "A Sonido leap high as the crescent moon of Hueco Mundo rises behind you. Recast (or after 2s): the moon brought down as a giant crescent cut that splits the ground in a line. [24s CD] [32 damage]", false),
            new Skill("desgarro_carmesi", "Desgarro Carmesi", 50, "Three swings, each tearing the air into a flying three-clawed crimson rip (14 blocks, piercing). [16s CD] [3x12 damage]", false),
            new Skill("corte_del_silencio", "Corte del Silencio", 51, "Sound drops out. You flicker: an afterimage beside each enemy within 8 blocks, frozen mid-cut, while you flick the blade clean at the start. Then every cut lands at once, disorienting them 4s. [45s CD] [15 + 10 bleed damage]", false),
            new Skill("filo_del_cero", "Filo del Cero", 60, "A Cero charged on the fingertip and drawn into the blade: for 30s every landed hit deals +2 and sears, and each technique's cut runs on as a Cero ribbon (6 damage). [60s CD]", false)
    ));

    /**
     * A null id gives null; otherwise " Bite " matches "bite". Quotes are not stripped here,
     * unlike in the dispatcher's normalize.
     */
    public static Skill byId(String id) {
        if (id == null) return null;
        String lower = id.trim().toLowerCase(Locale.ROOT);
        for (Skill skill : LIST) {
            if (skill.id.equals(lower)) return skill;
        }
        return null;
    }

    /**
     * A negative or too-large index gives null rather than throwing.
     */
    public static Skill byIndex(int idx) {
        if (idx >= 0 && idx < LIST.size()) return LIST.get(idx);
        return null;
    }

    /**
     * Uses the same matching as byId and returns -1 for null or no match; "la_estocada", for
     * example, gives 4.
     */
    public static int indexOf(String id) {
        if (id == null) return -1;
        String lower = id.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < LIST.size(); i++) {
            if (LIST.get(i).id.equals(lower)) return i;
        }
        return -1;
    }

    /** No exclusivity rules apply to this track; always false. */
    public static boolean violatesExclusivity(Set<String> unlocked, String toUnlockId) {
        return false;
    }

    /** No skill in this track is passive. */
    public static boolean isPassive(String id) {
        // Answers without looking up the id, so unknown ids also give false.
        return false;
    }
}
