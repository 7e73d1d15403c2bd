package net.mcreator.bleachcraft.story.trainee;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Npcs;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcKind;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;

import org.jspecify.annotations.Nullable;

/**
 * The Quincy trainee arc's cast: ids, looks, {@link StoryNpcDefinition}s and one
 * {@link PocNpcs.Profile} per defined NPC.
 *
 * <p>Every look wears {@code slots|} gear strings; Brandt and Rhea also carry a bow on their
 * back ({@link NpcLook#withBackBow}).
 */
public final class TraineeNpcs {

    // --- ids ---
    /** Quilge has no definition here, but still counts as a trainee id. */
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
    /** The generic Soldat pair. */
    public static final String SOLDAT_A = "trainee_soldat_a";
    public static final String SOLDAT_B = "trainee_soldat_b";

    // --- gear strings (slots|) ---
    /** The uniform shirt and pants. */
    private static final String UNIFORM =
            "slots|torso=uryu_uniform_shirt;legs=uryu_uniform_pants";
    /** The trainee kimono and legs. */
    private static final String TRAINEE =
            "slots|torso=quincy_trainee_kimono;legs=quincy_trainee_legs";
    /** The trainee kimono and legs plus the Quincy hat. */
    private static final String SOLDAT =
            "slots|torso=quincy_trainee_kimono;legs=quincy_trainee_legs;head=quincy_hat";
    /** Candice's kit, shared with her Arc 6 look. */
    private static final String CANDICE_GEAR = Arc6Npcs.CANDICE_LOOK.gear();
    private static final String BAZZ_B_GEAR =
            "slots|torso=bazzb_uniform_shirt;legs=bazzb_uniform_pants";
    private static final String ASKIN_GEAR =
            "slots|torso=askin_uniform_shirt;legs=askin_uniform_pants";
    /**
     * Bambietta's kit adds the quincy_hat head slot on top of her uniform, like SOLDAT.
     */
    private static final String BAMBIETTA_GEAR =
            "slots|torso=bambietta_uniform_shirt;legs=bambietta_uniform_pants;head=quincy_hat";
    /**
     * Liltotto wears the cangdu uniform pieces; no liltotto-named gear strings exist here.
     */
    private static final String LILTOTTO_GEAR =
            "slots|torso=cangdu_uniform_shirt;legs=cangdu_uniform_pants";

    private static final Maiden.Look.Weapon BOW = Maiden.Look.Weapon.QUINCY_BOW;
    private static final Maiden.Look.Weapon SWORD = Maiden.Look.Weapon.ZANPAKUTO;
    /** Default marker for unused look slots. */
    private static final int D = -1;
    /** The shared Quincy reishi tint. */
    private static final int REISHI = 0x7FB8FF;

    // --- the looks ---
    private static NpcLook look(boolean f, int base, int hair, int setF, int set, int eye,
            int shift, String gear, Maiden.Look.Weapon wep, String rank) {
        // Every look shares the same fixed fields: D for unused slots, 1.0, the "Quincy" label,
        // the REISHI tint, zeros and an empty list. Only look()'s parameters vary per character.
        return new NpcLook(f, base, hair, setF, set, eye, D, 1.0, shift, gear, wep,
                "Quincy", rank, 0, 0, REISHI, D, D, D, List.of(), 0);
    }

    /**
     * Hex arguments fill look()'s hair, set and shift slots in parameter order. Only Brandt and
     * Rhea add withBackBow().
     */
    public static final NpcLook BRANDT_LOOK = look(false, 30, 0x5A4632, 1, 0x3A3A44, 12, 0xE2BC98, UNIFORM, BOW, "Feldwebel").withBackBow();
    public static final NpcLook MILA_LOOK = look(true, 2, 0xE8D7A0, 24, 0x4A78C8, 14, 0xF6DCC8, TRAINEE, BOW, "Trainee");
    public static final NpcLook TOBIAS_LOOK = look(false, 0, 0x5A3A22, 16, 0x4A3A2A, 16, 0xE6BE98, TRAINEE, BOW, "Trainee");
    public static final NpcLook RHEA_LOOK = look(true, 17, 0x2A2A30, 2, 0x5A6A7A, 27, 0xF0D0B4, SOLDAT, BOW, "Soldat").withBackBow();
    /**
     * The gear comes from the Arc 6 look, so editing that look's gear changes this one too.
     */
    public static final NpcLook CANDICE_LOOK = look(true, 13, 0x6FE06A, 9, 0x5AC85A, 23, 0xD8A880, CANDICE_GEAR, BOW, "Sternritter");
    public static final NpcLook BAZZ_B_LOOK = look(false, 4, 0xD8261E, 38, 0x3B6360, 40, 0xE0B490, BAZZ_B_GEAR, BOW, "Sternritter");
    public static final NpcLook ASKIN_LOOK = look(false, 12, 0x2A1E16, 10, 0x6A4A30, 21, 0xC89A74, ASKIN_GEAR, BOW, "Sternritter");
    public static final NpcLook BAMBIETTA_LOOK = look(true, 9, 0x141418, 7, 0x6A3A8A, 22, 0xF4DCC8, BAMBIETTA_GEAR, SWORD, "Sternritter");
    public static final NpcLook LILTOTTO_LOOK = look(true, 21, 0xF0D890, 2, 0x6A4A2A, 13, 0xF6DCC8, LILTOTTO_GEAR, BOW, "Sternritter");
    /** The Grandmaster carries a sword instead of a bow. */
    public static final NpcLook HASCHWALTH_LOOK = look(false, 10, 0xF0E2A8, 12, 0x3A5A7A, 26, 0xF0D6BC, UNIFORM, SWORD, "Grandmaster");
    public static final NpcLook SOLDAT_A_LOOK = look(false, 29, 0x1B2030, 12, 0x5A86C8, 21, 0xF2D2B8, SOLDAT, BOW, "Soldat");
    public static final NpcLook SOLDAT_B_LOOK = look(false, 18, 0x3A2A1A, 18, 0x4A3220, 6, 0xD6A880, SOLDAT, BOW, "Soldat");

    // --- the definitions ---
    public static final StoryNpcDefinition BRANDT_NPC = human(BRANDT, NpcKind.NEUTRAL, BRANDT_LOOK);
    /**
     * Only Brandt, Rhea and Bazz B are NEUTRAL; they are also the three given a non-passive brain
     * in PROFILES.
     */
    public static final StoryNpcDefinition MILA_NPC = human(MILA, NpcKind.PASSIVE, MILA_LOOK);
    public static final StoryNpcDefinition TOBIAS_NPC = human(TOBIAS, NpcKind.PASSIVE, TOBIAS_LOOK);
    public static final StoryNpcDefinition RHEA_NPC = human(RHEA, NpcKind.NEUTRAL, RHEA_LOOK);
    public static final StoryNpcDefinition CANDICE_NPC = human(CANDICE, NpcKind.PASSIVE, CANDICE_LOOK);
    public static final StoryNpcDefinition BAZZ_B_NPC = human(BAZZ_B, NpcKind.NEUTRAL, BAZZ_B_LOOK);
    public static final StoryNpcDefinition ASKIN_NPC = human(ASKIN, NpcKind.PASSIVE, ASKIN_LOOK);
    public static final StoryNpcDefinition BAMBIETTA_NPC = human(BAMBIETTA, NpcKind.PASSIVE, BAMBIETTA_LOOK);
    public static final StoryNpcDefinition LILTOTTO_NPC = human(LILTOTTO, NpcKind.PASSIVE, LILTOTTO_LOOK);
    public static final StoryNpcDefinition HASCHWALTH_NPC = human(HASCHWALTH, NpcKind.PASSIVE, HASCHWALTH_LOOK);
    public static final StoryNpcDefinition SOLDAT_A_NPC = human(SOLDAT_A, NpcKind.PASSIVE, SOLDAT_A_LOOK);
    public static final StoryNpcDefinition SOLDAT_B_NPC = human(SOLDAT_B, NpcKind.PASSIVE, SOLDAT_B_LOOK);

    /** Every defined NPC, in spawn order. */
    public static final List<StoryNpcDefinition> ALL = List.of(
            BRANDT_NPC,
            MILA_NPC, TOBIAS_NPC, RHEA_NPC,
            CANDICE_NPC, BAZZ_B_NPC, ASKIN_NPC, BAMBIETTA_NPC, LILTOTTO_NPC,
            HASCHWALTH_NPC, SOLDAT_A_NPC, SOLDAT_B_NPC);

    /** Every trainee id: Quilge plus every id in {@link #ALL}. */
    public static final Set<String> IDS;

    static {
        // Insertion order is kept: Quilge first, then ALL's order. A repeated id would be stored
        // once.
        Set<String> ids = new LinkedHashSet<>();
        ids.add(QUILGE);
        for (StoryNpcDefinition d : ALL)
            ids.add(d.id());
        // The backing set is local to this block, so IDS cannot change after class init.
        IDS = Collections.unmodifiableSet(ids);
    }

    private TraineeNpcs() {
    }

    /** Dialogue key for an id: Quilge uses {@code arc_quilge}; other ids get a {@code trainee_}
     *  prefix unless they already carry one. */
    public static String dialogue(String id) {
        // Quilge has no definition but still has a dialogue key. A null id gets past this check
        // and fails on startsWith below.
        if (QUILGE.equals(id))
            return "arc_quilge";
        // "mila" becomes "trainee_mila"; "trainee_soldat_a" stays as is, so the Soldaten are never
        // double-prefixed.
        return id.startsWith("trainee_") ? id : "trainee_" + id;
    }

    private static StoryNpcDefinition human(String id, NpcKind kind, NpcLook look) {
        // Keys follow one pattern, e.g. "bleachcraft.npc.mila.name" and
        // "bleachcraft.npc.mila.title"; every NPC here is a Quincy-faction human.
        return new StoryNpcDefinition(id, "bleachcraft.npc." + id + ".name",
                "bleachcraft.npc." + id + ".title", kind, FactionIdentity.of(FactionIdentity.Faction.QUINCY), 0, look,
                StoryNpcDefinition.Body.HUMAN, null);
    }

    // --- the brain behaviors: one Profile per defined NPC ---
    private static final Map<String, PocNpcs.Profile> PROFILES = new LinkedHashMap<>();

    static {
        for (StoryNpcDefinition d : ALL) {
            String id = d.id();
            // The sparring pair keep 200 with 0.27, the same numbers as Bazz B's HAKUDA profile.
            if (id.equals(RHEA) || id.equals(BRANDT)) {
                PROFILES.put(id, new PocNpcs.Profile(id, PocNpcs.Brain.QUINCY_SPAR, dialogue(id), 200, 0.27));
            } else if (id.equals(BAZZ_B)) {
                PROFILES.put(id, new PocNpcs.Profile(id, PocNpcs.Brain.HAKUDA, dialogue(id), 200, 0.27));
            } else {
                // The Soldaten, Mila and Tobias get 30; everyone else passive gets 200.
                double keepOff = (id.equals(SOLDAT_A) || id.equals(SOLDAT_B) || id.equals(MILA) || id.equals(TOBIAS)) ? 30 : 200;
                // Passive profiles use 0.25, against 0.27 for the fighting brains.
                PROFILES.put(id, new PocNpcs.Profile(id, PocNpcs.Brain.PASSIVE, dialogue(id), keepOff, 0.25));
            }
        }
    }

    /** The brain profile for a defined NPC, or null. */
    public static PocNpcs.@Nullable Profile profile(@Nullable String npcId) {
        // Quilge is in IDS but not in ALL, so he has no profile and this returns null for him.
        return npcId == null ? null : PROFILES.get(npcId);
    }

    /** Any trainee id, including Quilge. */
    public static boolean isTrainee(@Nullable String npcId) {
        // Unlike profile(), this is true for Quilge.
        return npcId != null && IDS.contains(npcId);
    }
}
