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
 * The Hear arc's NPCs. Every profile is {@code PASSIVE}.
 *
 * <p>Only the blotted king is spawned weaponless (see {@link #unarmed}).
 */
public final class HearNpcs {

    /**
     * Id used for this NPC's definition, the PROFILES key and the "bleachcraft.npc.blotted_self.*"
     * lang keys.
     */
    public static final String BLOTTED_SELF = "blotted_self";

    public static final String BLOTTED_KING = "blotted_king";

    public static final String YHWACH = "yhwach";

    // Shihakushō look (kimono + hakama) and the sternritter uniform, as slot strings.
    private static final String SHIHAKUSHO = "slots|torso=shihakusho_kimono;legs=shihakusho_hakama";

    private static final String STERNRITTER = "slots|torso=uryu_uniform_shirt;legs=uryu_uniform_pants";

    private static final int D = -1;

    /**
     * One value shared by every INK slot of both blotted looks, so they always change together.
     */
    private static final int INK = 0x07070A;

    /** The blotted self — a shinigami with a zanpakuto, drawn in ink. */
    public static final NpcLook BLOTTED_SELF_LOOK = new NpcLook(false, 0, INK, 11, INK, 25, D, 1.0, INK,
            SHIHAKUSHO, Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "", 0, 0, 0x111111, INK, INK, INK,
            List.of(), 0);

    /** The blotted king — a Quincy look, spawned unarmed. */
    public static final NpcLook BLOTTED_KING_LOOK = new NpcLook(false, 30, INK, 12, INK, 26, D, 1.0, INK,
            STERNRITTER, Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "", 0, 0, 0x111111, D, D, D, List.of(), 0);

    /** Yhwach — the Quincy emperor. */
    public static final NpcLook YHWACH_LOOK = new NpcLook(false, 7, 0x0C0C0E, 37, 0xA01818, 39, D, 1.0, 0xE8D2BE,
            STERNRITTER, Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "Emperor", 0, 0, 0x7FB8FF, D, D, D, List.of(), 0);


    /**
     * Static fields initialise in textual order, so the NPC definitions must stay below the looks
     * they pass in. Moving one above its look would pass null instead.
     */
    public static final StoryNpcDefinition BLOTTED_SELF_NPC = human(BLOTTED_SELF, FactionIdentity.Faction.SHINIGAMI,
            BLOTTED_SELF_LOOK);

    public static final StoryNpcDefinition BLOTTED_KING_NPC = human(BLOTTED_KING, FactionIdentity.Faction.QUINCY,
            BLOTTED_KING_LOOK);


    public static final StoryNpcDefinition YHWACH_NPC = human(YHWACH, FactionIdentity.Faction.QUINCY, YHWACH_LOOK);

    public static final List<StoryNpcDefinition> ALL = List.of(BLOTTED_SELF_NPC, BLOTTED_KING_NPC, YHWACH_NPC);

    /**
     * Map.of rejects duplicate keys, so two NPCs sharing an id would fail class initialisation.
     * Both blotted NPCs share the "hear_blotted" value.
     */
    private static final Map<String, PocNpcs.Profile> PROFILES = Map.of(
            BLOTTED_SELF, new PocNpcs.Profile(BLOTTED_SELF, PocNpcs.Brain.PASSIVE, "hear_blotted", 200D, 0D),
            BLOTTED_KING, new PocNpcs.Profile(BLOTTED_KING, PocNpcs.Brain.PASSIVE, "hear_blotted", 200D, 0D),
            YHWACH, new PocNpcs.Profile(YHWACH, PocNpcs.Brain.PASSIVE, "hear_yhwach", 400D, 0D));

    private HearNpcs() {
    }

    private static StoryNpcDefinition human(String id, FactionIdentity.Faction faction, NpcLook look) {
        // Lang keys come from the id, e.g. "yhwach" gives "bleachcraft.npc.yhwach.name" and
        // "bleachcraft.npc.yhwach.title".
        return new StoryNpcDefinition(id, "bleachcraft.npc." + id + ".name", "bleachcraft.npc." + id + ".title",
                NpcKind.PASSIVE, FactionIdentity.of(faction), 0, look, StoryNpcDefinition.Body.HUMAN, null);
    }

    /** True when {@code npcId} is to be spawned with nothing in either hand — only the blotted king. */
    public static boolean unarmed(@Nullable String npcId) {
        // The constant is the receiver, so a null id gives false instead of throwing.
        return BLOTTED_KING.equals(npcId);
    }

    /** The hear combat profile for {@code npcId}; {@code null} for ids outside the arc. */
    public static PocNpcs.@Nullable Profile profile(@Nullable String npcId) {
        // The null check is required because get(null) on a Map.of map throws
        // NullPointerException.
        return npcId == null ? null : PROFILES.get(npcId);
    }
}
