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
 * Arc 3 cast: the Blotted self, the Blotted King and Yhwach — their looks, story NPC definitions and
 * signature profiles.
 */
public final class HearNpcs {

    private HearNpcs() {}

    private static final String SHIHAKUSHO = "slots|torso=shihakusho_kimono;legs=shihakusho_hakama";
    private static final String STERNRITTER = "slots|torso=najahkoop_uniform_shirt;legs=najahkoop_uniform_pants";
    /**
     * NONE is -1, used for look slots that are left unset. INK is the shared near-black color for
     * the Blotted figures.
     */
    private static final int NONE = -1, INK = 0x07070A;

    /** The Blotted self: ink-black Shinigami with a zanpakuto. */
    public static final String BLOTTED_SELF = "blotted_self";
    /**
     * The Blotted self uses INK in the slots where the King uses NONE.
     */
    public static final NpcLook BLOTTED_SELF_LOOK = new NpcLook(false, 0, INK, 11, INK, 25, NONE,
            1.0, INK, SHIHAKUSHO, Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "", 0, 0, 0x111111, INK, INK, INK,
            List.of(), 0);

    /** The Blotted King: ink-black Quincy in the Sternritter uniform with a bow. */
    public static final String BLOTTED_KING = "blotted_king";
    public static final NpcLook BLOTTED_KING_LOOK = new NpcLook(false, 30, INK, 12, INK, 26, NONE,
            1.0, INK, STERNRITTER, Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "", 0, 0, 0x111111, NONE, NONE, NONE,
            List.of(), 0);

    /** Yhwach, the Quincy Emperor. */
    public static final String YHWACH = "yhwach";
    public static final NpcLook YHWACH_LOOK = new NpcLook(false, 30, 0x0C0C0E, 12, 0xA01818, 26, NONE,
            1.0, 0xE8D2BE, STERNRITTER, Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "Emperor", 0, 0,
            0x7FB8FF, NONE, NONE, NONE, List.of(), 0);

    public static final StoryNpcDefinition BLOTTED_SELF_NPC = human(BLOTTED_SELF,
            FactionIdentity.Faction.SHINIGAMI, BLOTTED_SELF_LOOK);
    public static final StoryNpcDefinition BLOTTED_KING_NPC = human(BLOTTED_KING,
            FactionIdentity.Faction.QUINCY, BLOTTED_KING_LOOK);
    public static final StoryNpcDefinition YHWACH_NPC = human(YHWACH,
            FactionIdentity.Faction.QUINCY, YHWACH_LOOK);

    /** The three cast definitions. */
    public static final List<StoryNpcDefinition> ALL = List.of(BLOTTED_SELF_NPC, BLOTTED_KING_NPC, YHWACH_NPC);

    /** A passive human story NPC with name and title keys derived from its id. */
    private static StoryNpcDefinition human(String id, FactionIdentity.Faction faction, NpcLook look) {
        // The name and title keys follow the id. For "yhwach" they are bleachcraft.npc.yhwach.name
        // and bleachcraft.npc.yhwach.title.
        return new StoryNpcDefinition(id, "bleachcraft.npc." + id + ".name",
                "bleachcraft.npc." + id + ".title", NpcKind.PASSIVE, FactionIdentity.of(faction), 0, look,
                StoryNpcDefinition.Body.HUMAN, null);
    }

    /**
     * Map.of rejects null keys, so profile() checks for null itself before the lookup.
     */
    private static final Map<String, PocNpcs.Profile> PROFILES = Map.of(
            BLOTTED_SELF, new PocNpcs.Profile(BLOTTED_SELF,
                    PocNpcs.Brain.PASSIVE, "hear_blotted", 200.0, 0),
            BLOTTED_KING, new PocNpcs.Profile(BLOTTED_KING,
                    PocNpcs.Brain.PASSIVE, "hear_blotted", 200.0, 0),
            YHWACH, new PocNpcs.Profile(YHWACH,
                    PocNpcs.Brain.PASSIVE, "hear_yhwach", 400.0, 0));

    /** Signature profile for one of the arc's NPC ids; null for any other id or null. */
    public static PocNpcs.@Nullable Profile profile(@Nullable String npcId) {
        return npcId == null ? null : PROFILES.get(npcId);
    }
}
