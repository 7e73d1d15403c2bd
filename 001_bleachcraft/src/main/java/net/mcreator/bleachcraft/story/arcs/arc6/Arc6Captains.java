/*
 * Builds the arc-6 captain NPC definitions, one for each squad from 1 to 13, and gives every one
 * of them the same passive behaviour profile. Each captain is made by passing a shared look
 * template into Arc6Npcs.human, using an id taken from the squad number. BY_SQUAD is indexed by
 * squad number, ALL is a copy of it without the empty slot, and the static block fills PROFILES
 * from ALL. Because of this, the three must initialise in that textual order. Callers look up a
 * captain by squad through forSquad, or by NPC id through captain and profile.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;

import org.jspecify.annotations.Nullable;

public final class Arc6Captains {

    /**
     * Passed as -1 for the look slots this class never sets, such as the marking in the shorter
     * look overload.
     */
    private static final int D = -1;
    private static final String KIMONO = "torso=shihakusho_kimono;legs=shihakusho_hakama";
    /**
     * Gear strings start with "slots|" and are followed by semicolon-separated slot=item pairs;
     * this one adds the fifth_div_captain outer torso over the kimono, and most captains reuse it.
     */
    private static final String CLOAK5 = "slots|" + KIMONO + ";torso_outer=fifth_div_captain";

    private static NpcLook look(boolean female, int hair, int hairRgb, int eyes, int eyeRgb,
                                int mouth, int skin, String gear, String rank, int squad) {
        // The shorter overload always fills the marking with D; only squads 1 and 9 call the
        // eleven-argument form with a marking.
        return look(female, hair, hairRgb, eyes, eyeRgb, mouth, D, skin, gear, rank, squad);
    }

    private static NpcLook look(boolean female, int hair, int hairRgb, int eyes, int eyeRgb,
                                int mouth, int marking, int skin, String gear, String rank,
                                int squad) {
        // Sets every argument except appearance, gear, rank and squad: scale 1.0, a zanpakuto, the
        // "Shinigami" label, D for the four later colour slots and an empty list. Squad goes last;
        // the data passes 0 for each "Captain" entry and the squad number for each "Lieutenant"
        // entry.
        return new NpcLook(female, hair, hairRgb, eyes, eyeRgb, mouth, marking, 1.0, skin, gear,
                Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", rank, 0, 0, D, D, D, D, List.of(), 0,
                squad);
    }

    private static StoryNpcDefinition captain(int squad, NpcLook look) {
        // The id comes from id(squad), so each definition's id is exactly the key the static block
        // later stores in PROFILES.
        return Arc6Npcs.human(id(squad), FactionIdentity.Faction.SHINIGAMI, look);
    }

    /**
     * Slot 0 holds null so that list index equals squad number; Arrays.asList accepts that null,
     * whereas List.of would throw.
     */
    private static final List<StoryNpcDefinition> BY_SQUAD = Arrays.asList(
            null, // index 0 unused — squads run 1..13
            captain(1, look(false, 6, 0xDAD6CE, 36, 0x2A2622, 38, 15, 0xD9AF8C,
                    CLOAK5, "Captain", 0)),
            captain(2, look(true, 3, 0x141418, 3, 0x2E2A3A, 17, 0xF2D8C2,
                    "slots|torso=shihakusho_soifon_kimono;legs=shihakusho_soifon_hakama"
                            + ";torso_outer=fifth_div_captain", "Captain", 0)),
            captain(3, look(false, 0, 0xE6D27A, 0, 0x5A7AA0, 16, 0xF2D8C2,
                    "slots|" + KIMONO, "Lieutenant", 3)),
            captain(4, look(true, 2, 0x16141A, 2, 0x4A4A6A, 27, 0xF4DCC8,
                    CLOAK5, "Captain", 0)),
            captain(5, look(true, 2, 0x3A2418, 2, 0x5A3A2A, 27, 0xF4DCC8,
                    "slots|" + KIMONO, "Lieutenant", 5)),
            captain(6, look(false, 1, 0x101014, 1, 0x3A3A48, 12, 0xF2DAC6,
                    "slots|" + KIMONO + ";torso_outer=sixth_div_captain", "Captain", 0)),
            captain(7, look(false, 4, 0x8A5A2A, 0, 0x6A4A20, 16, 0xD8B48C,
                    CLOAK5, "Captain", 0)),
            captain(8, look(false, 5, 0x3A2618, 29, 0x9A9EA2, 31, 0xD2A06E,
                    "slots|head=hat_shunsui;" + KIMONO + ";torso_outer=fifth_div_captain", "Captain", 0)),
            captain(9, look(false, 0, 0x141418, 27, 0x4A4C58, 29, 12, 0xE6C2A0,
                    "slots|" + KIMONO, "Lieutenant", 9)),
            captain(10, look(false, 0, 0xE0E4EA, 30, 0x3C8E85, 32, 0xFFE0C4,
                    CLOAK5, "Captain", 0)),
            captain(11, look(false, 4, 0x101012, 0, 0x2A2A30, 16, 0xE0BC98,
                    "slots|" + KIMONO + ";torso_outer=eleventh_div_captain", "Captain", 0)),
            captain(12, look(false, 5, 0x3A4ACA, 5, 0xE0C030, 20, 0xF2F2F2,
                    CLOAK5, "Captain", 0)),
            captain(13, look(false, 1, 0xE8E8E8, 33, 0x6A7A5A, 35, 0xFFE0C4,
                    CLOAK5, "Captain", 0)));
    /**
     * subList(1, size) skips the null slot, which is required because List.copyOf throws on null
     * elements; the result is the 13 captains in squad order.
     */
    public static final List<StoryNpcDefinition> ALL = List.copyOf(
            BY_SQUAD.subList(1, BY_SQUAD.size()));

    /**
     * Written only by the static block below and only read afterwards.
     */
    private static final Map<String, PocNpcs.Profile> PROFILES = new HashMap<>();
    static {
        for (StoryNpcDefinition captain : ALL) {
            // Every captain gets an identical profile: PASSIVE brain, "arc6_captain", 400.0 and
            // 0.25.
            PROFILES.put(captain.id(), new PocNpcs.Profile(captain.id(),
                    PocNpcs.Brain.PASSIVE, "arc6_captain", 400.0, 0.25));
        }
    }

    private Arc6Captains() {
    }

    public static String id(int squad) {
        // There is no range check, so id(7) gives "captain_7" while id(0) gives "captain_0", which
        // matches no definition.
        return "captain_" + squad;
    }

    /** Out-of-range squads fall back to squad 1. */
    public static StoryNpcDefinition forSquad(int squad) {
        // The range check keeps the null slot 0 unreachable; forSquad(0) and forSquad(14) both
        // return squad 1's definition.
        return BY_SQUAD.get(squad >= 1 && squad <= 13 ? squad : 1);
    }

    public static boolean captain(@Nullable String npcId) {
        // True only for the 13 captain ids, such as "captain_4"; null returns false before the map
        // is consulted.
        return npcId != null && PROFILES.containsKey(npcId);
    }

    static PocNpcs.@Nullable Profile profile(String npcId) {
        // Returns null for any id that is not a captain's; Arc6Npcs.profile falls back to this
        // after its own map misses.
        return PROFILES.get(npcId);
    }
}
