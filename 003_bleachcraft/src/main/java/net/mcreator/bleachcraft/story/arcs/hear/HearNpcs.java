/*
 * Defines three passive story NPCs: string ids, positional appearance records, definitions built
 * through one helper, and a dialogue-profile map keyed by the same ids. ALL lists the definitions,
 * and profile() resolves an id to its dialogue profile. Blotted Self is given the Shinigami
 * faction, and the other two the Quincy faction.
 */
package net.mcreator.bleachcraft.story.arcs.hear;

import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcKind;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;

import org.jspecify.annotations.Nullable;

/**
 * "Hear the Voice!" side NPCs: Blotted Self, Blotted King and Yhwach. All three are passive humans
 * with dialogue profiles.
 */
public final class HearNpcs {
    // ===== slots =================================================================================
    public static final String BLOTTED_SELF = "blotted_self";
    public static final String BLOTTED_KING = "blotted_king";
    public static final String YHWACH = "yhwach";

    // ===== looks =================================================================================
    // Blotted Self: the Shihakusho kimono and hakama.
    private static final String SHIHAKUSHO =
            "slots|torso=shihakusho_kimono;legs=shihakusho_hakama";
    // Blotted King and Yhwach: the Quincy uniform.
    private static final String STERNRITTER =
            "slots|torso=uryu_uniform_shirt;legs=uryu_uniform_pants";

    /**
     * All bits set, which is -1 as an int; passed wherever a look takes the default colour.
     */
    private static final int D = 0xFFFFFFFF; // default colour
    private static final int INK = 0x07070A; // near-black

    /**
     * NpcLook arguments are positional. Compared with Blotted King, this look uses the kimono
     * outfit, a zanpakuto, the "Shinigami" label and INK instead of D in the last three colour
     * slots.
     */
    public static final NpcLook BLOTTED_SELF_LOOK = new NpcLook(false, 0, INK, 11, INK, 25, D, 1.0, INK,
            SHIHAKUSHO, Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "", 0, 0, 0x111111, INK, INK, INK, List.of(), 0);
    public static final NpcLook BLOTTED_KING_LOOK = new NpcLook(false, 30, INK, 12, INK, 26, D, 1.0, INK,
            STERNRITTER, Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "", 0, 0, 0x111111, D, D, D, List.of(), 0);
    /**
     * Shares the Blotted King's outfit, weapon and label, but uses its own colours and passes
     * "Emperor" where the other two pass an empty string.
     */
    public static final NpcLook YHWACH_LOOK = new NpcLook(false, 30, 0x0C0C0E, 12, 0xA01818, 26, D, 1.0, 0xE8D2BE,
            STERNRITTER, Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "Emperor", 0, 0, 0x7FB8FF, D, D, D, List.of(), 0);

    /**
     * All three definitions go through human(), so they differ only in id, faction and look.
     */
    public static final StoryNpcDefinition BLOTTED_SELF_NPC = human(BLOTTED_SELF, FactionIdentity.Faction.SHINIGAMI, BLOTTED_SELF_LOOK);
    public static final StoryNpcDefinition BLOTTED_KING_NPC = human(BLOTTED_KING, FactionIdentity.Faction.QUINCY, BLOTTED_KING_LOOK);
    public static final StoryNpcDefinition YHWACH_NPC = human(YHWACH, FactionIdentity.Faction.QUINCY, YHWACH_LOOK);

    public static final List<StoryNpcDefinition> ALL = List.of(BLOTTED_SELF_NPC, BLOTTED_KING_NPC, YHWACH_NPC);

    private HearNpcs() {}

    /**
     * Builds translation keys from the id, so "yhwach" gives bleachcraft.npc.yhwach.name and
     * bleachcraft.npc.yhwach.title. Every definition is PASSIVE with a HUMAN body, 0 in the
     * integer slot and null in the last.
     */
    private static StoryNpcDefinition human(String id, FactionIdentity.Faction faction, NpcLook look) {
        return new StoryNpcDefinition(id, "bleachcraft.npc." + id + ".name",
                "bleachcraft.npc." + id + ".title", NpcKind.PASSIVE, FactionIdentity.of(faction), 0,
                look, StoryNpcDefinition.Body.HUMAN, null);
    }

    // ===== profiles ==============================================================================
    // Passive dialogue profiles keyed by NPC id.

    private static final java.util.Map<String, PocNpcs.Profile> PROFILES = java.util.Map.of(
            BLOTTED_SELF, new PocNpcs.Profile(BLOTTED_SELF, PocNpcs.Brain.PASSIVE, "hear_blotted", 200, 0.0),
            BLOTTED_KING, new PocNpcs.Profile(BLOTTED_KING, PocNpcs.Brain.PASSIVE, "hear_blotted", 200, 0.0),
            YHWACH, new PocNpcs.Profile(YHWACH, PocNpcs.Brain.PASSIVE, "hear_yhwach", 400, 0.0));

    /**
     * The null check is needed because a Map.of map throws on a null key; unknown ids also give
     * null.
     */
    public static PocNpcs.@Nullable Profile profile(@Nullable String npcId) {
        return npcId == null ? null : PROFILES.get(npcId);
    }
}
