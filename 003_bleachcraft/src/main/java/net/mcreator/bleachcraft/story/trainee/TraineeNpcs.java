/*
 * Builds the Quincy-trainee cast once, at class load: gear spec strings and the look factory feed
 * twelve fixed looks, each look is wrapped into a story definition, and the definitions are
 * collected in ALL. Two static blocks then derive, from ALL, the public id set (with Quilge added
 * first) and the private profile map that picks a brain, a dialogue id and two numbers per NPC.
 * Static initialisers run top to bottom, so ALL must stay declared above both blocks that read it.
 * Quilge has no look, definition or profile here: isTrainee accepts his id while profile returns
 * null for it.
 */
package net.mcreator.bleachcraft.story.trainee;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcKind;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;

import org.jspecify.annotations.Nullable;

/**
 * The Quincy-trainee cast: each NPC's look, story definition and profile
 * (brain and dialogue). Gear is given as a slots|torso/legs/head spec.
 */
public final class TraineeNpcs {
    public static final String QUILGE = "quilge";
    public static final String BRANDT = "brandt";
    public static final String MILA = "mila";
    public static final String TOBIAS = "tobias";
    public static final String RHEA = "rhea";
    public static final String CANDICE = "candice";
    public static final String BAZZ_B = "bazz_b";
    public static final String ASKIN = "askin";
    public static final String BAMBIETTA = "bambietta";
    public static final String LILTOTTO = "liltotto";
    public static final String HASCHWALTH = "haschwalth";
    public static final String SOLDAT_A = "trainee_soldat_a";
    public static final String SOLDAT_B = "trainee_soldat_b";

    /**
     * Gear spec format: the "slots|" prefix, then semicolon-separated slot=item pairs; SOLDAT adds
     * a third pair for the head.
     */
    private static final String UNIFORM = "slots|torso=uryu_uniform_shirt;legs=uryu_uniform_pants";
    private static final String TRAINEE =
            "slots|torso=quincy_trainee_kimono;legs=quincy_trainee_legs";
    private static final String SOLDAT =
            "slots|torso=quincy_trainee_kimono;legs=quincy_trainee_legs;head=quincy_hat";
    private static final String CANDICE_GEAR =
            "slots|torso=lillebarro_uniform_shirt;legs=bambietta_uniform_pants";
    private static final String BAZZ_B_GEAR =
            "slots|torso=bazzb_uniform_shirt;legs=bazzb_uniform_pants";
    private static final String ASKIN_GEAR =
            "slots|torso=askin_uniform_shirt;legs=askin_uniform_pants";
    private static final String BAMBIETTA_GEAR =
            "slots|torso=bambietta_uniform_shirt;legs=bambietta_uniform_pants";
    private static final String LILTOTTO_GEAR =
            "slots|torso=cangdu_uniform_shirt;legs=cangdu_uniform_pants";

    private static final Maiden.Look.Weapon BOW = Maiden.Look.Weapon.QUINCY_BOW;
    private static final Maiden.Look.Weapon SWORD = Maiden.Look.Weapon.ZANPAKUTO;
    /**
     * Passed unchanged to six NpcLook arguments in look(), so every cast member shares the value
     * -1 in those positions.
     */
    private static final int D = -1;
    /**
     * Shared by every look at the same argument position; no NPC gets its own value here.
     */
    private static final int REISHI = 8370431;

    /**
     * Only hair, eyes, mouth, skin, gear, weapon and rank vary per NPC; the faction label
     * "Quincy", the 1.0, the zeros and the empty list are fixed for the whole cast.
     */
    private static NpcLook look(boolean female, int hair, int hairColor, int eyes, int eyeColor,
                                int mouth, int skin, String gear, Maiden.Look.Weapon weapon, String rank) {
        return new NpcLook(female, hair, hairColor, eyes, eyeColor, mouth, D, 1.0, skin, gear,
                weapon, "Quincy", rank, 0, 0, REISHI, D, D, D, List.of(), 0);
    }

    public static final NpcLook BRANDT_LOOK = look(false, 30, 0x5A4632, 1, 0x3A3A44, 12,
            0xE2BC98, UNIFORM, BOW, "Feldwebel");
    public static final NpcLook MILA_LOOK = look(true, 2, 0xE8D7A0, 24, 0x4A78C8, 14,
            0xF6DCC8, TRAINEE, BOW, "Trainee");
    public static final NpcLook TOBIAS_LOOK = look(false, 0, 0x5A3A22, 16, 0x4A3A2A, 16,
            0xE6BE98, TRAINEE, BOW, "Trainee");
    public static final NpcLook RHEA_LOOK = look(true, 17, 0x2A2A30, 2, 0x5A6A7A, 27,
            0xF0D0B4, SOLDAT, BOW, "Soldat");
    public static final NpcLook CANDICE_LOOK = look(true, 13, 0x6FE06A, 9, 0x5AC85A, 23,
            0xD8A880, CANDICE_GEAR, BOW, "Sternritter");
    public static final NpcLook BAZZ_B_LOOK = look(false, 4, 0xD8261E, 11, 0x6A3424, 25,
            0xE0B490, BAZZ_B_GEAR, BOW, "Sternritter");
    public static final NpcLook ASKIN_LOOK = look(false, 12, 0x2A1E16, 10, 0x6A4A30, 21,
            0xC89A74, ASKIN_GEAR, BOW, "Sternritter");
    public static final NpcLook BAMBIETTA_LOOK = look(true, 9, 0x141418, 7, 0x6A3A8A, 22,
            0xF4DCC8, BAMBIETTA_GEAR, SWORD, "Sternritter");
    public static final NpcLook LILTOTTO_LOOK = look(true, 21, 0xF0D890, 2, 0x6A4A2A, 13,
            0xF6DCC8, LILTOTTO_GEAR, BOW, "Sternritter");
    public static final NpcLook HASCHWALTH_LOOK = look(false, 10, 0xF0E2A8, 12, 0x3A5A7A, 26,
            0xF0D6BC, UNIFORM, SWORD, "Grandmaster");
    public static final NpcLook SOLDAT_A_LOOK = look(false, 29, 0x1B2030, 12, 0x5A86C8, 21,
            0xF2D2B8, SOLDAT, BOW, "Soldat");
    public static final NpcLook SOLDAT_B_LOOK = look(false, 18, 0x3A2A1A, 18, 0x4A3220, 6,
            0xD6A880, SOLDAT, BOW, "Soldat");

    public static final StoryNpcDefinition BRANDT_NPC = human(BRANDT, NpcKind.NEUTRAL, BRANDT_LOOK);
    public static final StoryNpcDefinition MILA_NPC = human(MILA, NpcKind.PASSIVE, MILA_LOOK);
    public static final StoryNpcDefinition TOBIAS_NPC = human(TOBIAS, NpcKind.PASSIVE, TOBIAS_LOOK);
    public static final StoryNpcDefinition RHEA_NPC = human(RHEA, NpcKind.NEUTRAL, RHEA_LOOK);
    public static final StoryNpcDefinition CANDICE_NPC = human(CANDICE, NpcKind.PASSIVE, CANDICE_LOOK);
    public static final StoryNpcDefinition BAZZ_B_NPC = human(BAZZ_B, NpcKind.NEUTRAL, BAZZ_B_LOOK);
    public static final StoryNpcDefinition ASKIN_NPC = human(ASKIN, NpcKind.PASSIVE, ASKIN_LOOK);
    public static final StoryNpcDefinition BAMBIETTA_NPC =
            human(BAMBIETTA, NpcKind.PASSIVE, BAMBIETTA_LOOK);
    public static final StoryNpcDefinition LILTOTTO_NPC =
            human(LILTOTTO, NpcKind.PASSIVE, LILTOTTO_LOOK);
    public static final StoryNpcDefinition HASCHWALTH_NPC =
            human(HASCHWALTH, NpcKind.PASSIVE, HASCHWALTH_LOOK);
    public static final StoryNpcDefinition SOLDAT_A_NPC =
            human(SOLDAT_A, NpcKind.PASSIVE, SOLDAT_A_LOOK);
    public static final StoryNpcDefinition SOLDAT_B_NPC =
            human(SOLDAT_B, NpcKind.PASSIVE, SOLDAT_B_LOOK);

    /**
     * Order here fixes the iteration order of IDS and PROFILES; Quilge is deliberately not in this
     * list, so he gets no definition or profile below.
     */
    public static final List<StoryNpcDefinition> ALL = List.of(BRANDT_NPC, MILA_NPC, TOBIAS_NPC,
            RHEA_NPC, CANDICE_NPC, BAZZ_B_NPC, ASKIN_NPC, BAMBIETTA_NPC, LILTOTTO_NPC,
            HASCHWALTH_NPC, SOLDAT_A_NPC, SOLDAT_B_NPC);

    /** Quilge plus every NPC in {@link #ALL}. */
    public static final Set<String> IDS;

    static {
        // LinkedHashSet keeps Quilge first, then ALL's order; a repeated id would collapse into
        // one entry without error.
        Set<String> ids = new LinkedHashSet<>();
        ids.add(QUILGE);
        for (StoryNpcDefinition definition : ALL) {
            ids.add(definition.id());
        }
        IDS = Collections.unmodifiableSet(ids);
    }

    /**
     * Filled only by the static block below and read only through profile(), so it holds exactly
     * one entry per definition in ALL.
     */
    private static final Map<String, PocNpcs.Profile> PROFILES = new LinkedHashMap<>();

    static {
        for (StoryNpcDefinition definition : ALL) {
            String id = definition.id();
            // Brandt, Rhea and Bazz-B fight with hakuda; the rest are passive.
            if (id.equals(BAZZ_B) || id.equals(RHEA) || id.equals(BRANDT)) {
                PROFILES.put(id, new PocNpcs.Profile(id, PocNpcs.Brain.HAKUDA, dialogue(id),
                        200.0, 0.27));
            } else {
                PROFILES.put(id, new PocNpcs.Profile(id, PocNpcs.Brain.PASSIVE, dialogue(id),
                        (id.equals(SOLDAT_A) || id.equals(SOLDAT_B) || id.equals(MILA)
                                || id.equals(TOBIAS)) ? 30.0 : 200.0, 0.25));
            }
        }
    }

    private TraineeNpcs() {
    }

    /** Dialogue id: Quilge's arc dialogue, otherwise the id with a "trainee_" prefix. */
    public static String dialogue(String id) {
        // Checked before the prefix rule, so Quilge never maps to "trainee_quilge".
        if (QUILGE.equals(id)) {
            return "arc_quilge";
        }
        // Ids that already carry the prefix, such as "trainee_soldat_a", are returned as they are
        // instead of becoming "trainee_trainee_soldat_a"; "candice" becomes "trainee_candice".
        return id.startsWith("trainee_") ? id : "trainee_" + id;
    }

    private static StoryNpcDefinition human(String id, NpcKind kind, NpcLook look) {
        // Both translation keys come from the id, e.g. "bleachcraft.npc.rhea.name" and
        // "bleachcraft.npc.rhea.title"; faction, human body, the 0 and the null are the same for
        // every cast member.
        return new StoryNpcDefinition(id, "bleachcraft.npc." + id + ".name",
                "bleachcraft.npc." + id + ".title", kind, FactionIdentity.of(FactionIdentity.Faction.QUINCY),
                0, look, StoryNpcDefinition.Body.HUMAN, null);
    }

    /** The spawn mapping: npcId in, brain + dialogue out. */
    public static PocNpcs.@Nullable Profile profile(@Nullable String npcId) {
        // Null in gives null out; an unknown id, and also QUILGE, give null because the map holds
        // only ALL's ids.
        return npcId == null ? null : PROFILES.get(npcId);
    }

    /** Whether {@code npcId} belongs to the trainee cast. */
    public static boolean isTrainee(@Nullable String npcId) {
        // True for Quilge as well, even though profile() has nothing for him, so callers cannot
        // assume a profile exists for every trainee id.
        return npcId != null && IDS.contains(npcId);
    }
}
