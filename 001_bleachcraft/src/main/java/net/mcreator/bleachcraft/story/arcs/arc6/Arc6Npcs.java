/*
 * Defines the seven non-captain arc-6 NPCs: each has an id constant, a fixed NpcLook, a
 * StoryNpcDefinition built through human, and a behaviour profile. ALL places these seven ahead of
 * Arc6Captains.ALL. profile checks this class's map first and then the captains' map, so one call
 * resolves any arc-6 NPC id. Arc6Captains builds its definitions with the human factory here.
 * Looks are declared before the definitions that read them, and those definitions are declared
 * before the static block that collects them.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcKind;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;

import org.jspecify.annotations.Nullable;

public final class Arc6Npcs {

    /**
     * Each id becomes the definition id and the PROFILES key, and it also forms the translation
     * keys; for example, "urahara" gives "bleachcraft.npc.urahara.name" and
     * "bleachcraft.npc.urahara.title".
     */
    public static final String URAHARA = "urahara";

    public static final String YORUICHI = "yoruichi";

    public static final String ASKIN = "arc6_askin";

    public static final String CANDICE = "arc6_candice";

    public static final String HASCHWALTH = "arc6_haschwalth";

    public static final String SPIRIT = "zanpakuto_spirit";

    public static final String SHADOW = "shadow";

    /**
     * Passed as -1 in the look slots a given NPC leaves unset.
     */
    private static final int D = -1;

    /**
     * These looks call the NpcLook constructor directly, with 21 arguments and no trailing squad,
     * unlike Arc6Captains.look; Urahara and the spirit are the only ones that set both colour
     * slots after the two zeros.
     */
    public static final NpcLook URAHARA_LOOK = new NpcLook(false, 0, 0xD8C080, 31, 0x6A6A50, 33, D,
            1.0, 0xF0C8A0,
            "slots|head=hat_kisuke;"
                    + "torso=clothing_urahara_master_shirt;"
                    + "torso_outer=clothing_urahara_master_jacket;"
                    + "legs=clothing_urahara_master_pants",
            Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "", 0, 0,
            0xC23A3A, 0x2A1E16, D, D, List.of(), 0);

    public static final NpcLook YORUICHI_LOOK = new NpcLook(true, 8, 0x0D090F, 6, 0xF2C230,
            18, D, 1.0, 0x8C5F3E,
            "slots|torso=shihakusho_soifon_kimono;legs=shihakusho_soifon_hakama",
            Maiden.Look.Weapon.ZANPAKUTO, "", "", 0, 0,
            0xFFE27A, D, D, D, List.of(), 0);

    public static final NpcLook ASKIN_LOOK = new NpcLook(false, 12, D, 10, D, 21, D,
            1.0, 0xF2D6BE,
            "slots|torso=askin_uniform_shirt;legs=askin_uniform_pants",
            Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "Sternritter", 0, 0,
            0x8FE88F, D, D, D, List.of(), 0);

    public static final NpcLook CANDICE_LOOK = new NpcLook(true, 13, 0x408270, 9, 0x41707D,
            23, D, 1.0, 0xEECBB6,
            "slots|torso=najahkoop_uniform_shirt;legs=bambietta_uniform_pants",
            Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "Sternritter", 0, 0,
            0x6CFFB0, D, D, D, List.of(), 0);

    public static final NpcLook HASCHWALTH_LOOK = new NpcLook(false, 10, 0xE8D49A, 12, 0x5A7FB0,
            26, D, 1.0, 0xF2D8C4,
            "slots|torso=uryu_uniform_shirt;legs=uryu_uniform_pants",
            Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "Sternritter", 0, 0,
            0x9EC8FF, D, D, D, List.of(), 0);

    public static final NpcLook SPIRIT_LOOK = new NpcLook(false, 5, 0x0E0E12, 5, 0x9A86C8,
            20, D, 1.0, 0xD8C8B8,
            "slots|torso=shihakusho_kimono;legs=shihakusho_hakama",
            Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "", 0, 0,
            0xB0A0FF, 0x14101A, D, D, List.of(), 0);

    public static final NpcLook SHADOW_LOOK = new NpcLook(false, 30, 0x040406, 12, 0x101014,
            26, D, 1.0, 0x0C0C10,
            "slots|torso=uryu_uniform_shirt;legs=uryu_uniform_pants", Maiden.Look.Weapon.QUINCY_BOW,
            "Quincy", "", 0, 0,
            0x202028, D, D, D, List.of(), 0);

    /**
     * The three-argument human gives NpcKind.PASSIVE, so only Yoruichi, Candice, the spirit and
     * the shadow, which pass NEUTRAL explicitly, differ in kind.
     */
    public static final StoryNpcDefinition URAHARA_NPC =
            human(URAHARA, FactionIdentity.Faction.SHINIGAMI, URAHARA_LOOK);

    public static final StoryNpcDefinition YORUICHI_NPC =
            human(YORUICHI, FactionIdentity.Faction.SHINIGAMI, YORUICHI_LOOK, NpcKind.NEUTRAL);

    public static final StoryNpcDefinition ASKIN_NPC = human(ASKIN, FactionIdentity.Faction.QUINCY, ASKIN_LOOK);

    public static final StoryNpcDefinition CANDICE_NPC =
            human(CANDICE, FactionIdentity.Faction.QUINCY, CANDICE_LOOK, NpcKind.NEUTRAL);

    public static final StoryNpcDefinition HASCHWALTH_NPC =
            human(HASCHWALTH, FactionIdentity.Faction.QUINCY, HASCHWALTH_LOOK);

    public static final StoryNpcDefinition SPIRIT_NPC =
            human(SPIRIT, FactionIdentity.Faction.SHINIGAMI, SPIRIT_LOOK, NpcKind.NEUTRAL);

    public static final StoryNpcDefinition SHADOW_NPC =
            human(SHADOW, FactionIdentity.Faction.QUINCY, SHADOW_LOOK, NpcKind.NEUTRAL);

    public static final List<StoryNpcDefinition> ALL;

    static {
        // A mutable ArrayList is needed for addAll, and List.copyOf then freezes the result into
        // 20 entries: the seven NPCs here followed by the 13 captains.
        var all = new ArrayList<>(List.of(URAHARA_NPC, YORUICHI_NPC,
                ASKIN_NPC, CANDICE_NPC, HASCHWALTH_NPC,
                SPIRIT_NPC, SHADOW_NPC));
        all.addAll(Arc6Captains.ALL);
        ALL = List.copyOf(all);
    }

    private Arc6Npcs() {
    }

    /**
     * Package-private so that Arc6Captains can build its captains with the same PASSIVE default.
     */
    static StoryNpcDefinition human(String id, FactionIdentity.Faction faction, NpcLook look) {
        return human(id, faction, look, NpcKind.PASSIVE);
    }

    static StoryNpcDefinition human(String id, FactionIdentity.Faction faction, NpcLook look, NpcKind kind) {
        // Only id, faction, look and kind vary; the 0, the HUMAN body and the trailing null are
        // the same for every NPC built here.
        return new StoryNpcDefinition(id,
                "bleachcraft.npc." + id + ".name",
                "bleachcraft.npc." + id + ".title",
                kind, FactionIdentity.of(faction), 0, look, StoryNpcDefinition.Body.HUMAN, null);
    }

    /* -------- behaviour profiles -------- */

    private static final Map<String, PocNpcs.Profile> PROFILES = Map.of(
            URAHARA, new PocNpcs.Profile(URAHARA, PocNpcs.Brain.PASSIVE,
                    "arc6_urahara", 400.0, 0.25),
            YORUICHI, new PocNpcs.Profile(YORUICHI, PocNpcs.Brain.DUEL_YORUICHI,
                    "arc6_yoruichi", 400.0, 0.34),
            ASKIN, new PocNpcs.Profile(ASKIN, PocNpcs.Brain.PASSIVE,
                    "arc6_askin", 400.0, 0.25),
            CANDICE, new PocNpcs.Profile(CANDICE, PocNpcs.Brain.DUEL_CANDICE,
                    "arc6_candice", 400.0, 0.33),
            HASCHWALTH, new PocNpcs.Profile(HASCHWALTH, PocNpcs.Brain.PASSIVE,
                    "arc6_haschwalth", 400.0, 0.25),
            SPIRIT, new PocNpcs.Profile(SPIRIT, PocNpcs.Brain.TRIAL_SPIRIT,
                    "arc6_spirit", 400.0, 0.36),
            SHADOW, new PocNpcs.Profile(SHADOW, PocNpcs.Brain.TRIAL_SHADOW,
                    "", 100.0, 0.33));

    /** Own profiles first, then the captains'. */
    public static PocNpcs.@Nullable Profile profile(@Nullable String npcId) {
        // Returning early here is required because the map built by Map.of throws
        // NullPointerException when asked to get a null key.
        if (npcId == null) return null;
        PocNpcs.Profile own = PROFILES.get(npcId);
        // For example, "yoruichi" is found here, "captain_3" misses and comes back from
        // Arc6Captains, and an unknown id returns null from both.
        return own != null ? own : Arc6Captains.profile(npcId);
    }

    public static boolean duelist(@Nullable String npcId) {
        // Calling equals on the constant makes a null id give false; these are the two ids whose
        // profiles carry the DUEL_YORUICHI and DUEL_CANDICE brains.
        return YORUICHI.equals(npcId) || CANDICE.equals(npcId);
    }
}
