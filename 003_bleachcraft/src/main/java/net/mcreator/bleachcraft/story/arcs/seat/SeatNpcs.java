/*
 * Defines the four story NPCs the seat arc places: the arena officer and registrar and the Out on
 * Top captain and Haschwalth. Each pairs an id with a fixed look and a faction through human.
 * PROFILES gives each a passive profile, and profile looks one up by id.
 */
package net.mcreator.bleachcraft.story.arcs.seat;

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
 * The four placed NPCs of the seat arc: the Shinigami officer and the Quincy
 * registrar at the arenas, and the captain and Haschwalth who appear for Out on Top.
 * Each gets a look, a faction and a passive {@link PocNpcs.Profile}.
 */
public final class SeatNpcs {

    /** The Shinigami officer at the arena. */
    public static final String OFFICER = "seat_officer";

    /**
     * The Quincy registrar at the Silbern arena; SeatArc.officerId picks it for Quincy players.
     */
    public static final String REGISTRAR = "seat_registrar";

    /** Out on Top's captain (Shinigami). */
    public static final String CAPTAIN = "seat_captain";

    /** Out on Top's Haschwalth (Quincy). */
    public static final String HASCHWALTH = "seat_haschwalth";
    /**
     * Outfit strings name equipment slots after the slots| prefix, as key=value pairs separated by
     * semicolons; CAPTAIN_GEAR is the plain uniform plus a torso_outer layer.
     */
    private static final String SHIHAKUSHO = "slots|torso=shihakusho_kimono;legs=shihakusho_hakama";
    private static final String CAPTAIN_GEAR =
            "slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain";
    private static final String STERNRITTER = "slots|torso=uryu_uniform_shirt;legs=uryu_uniform_pants";
    /**
     * -1, passed in many NpcLook positions below.
     */
    private static final int D = -1;
    /**
     * Each look is built once at class load and shared by every placement of that NPC.
     */
    public static final NpcLook OFFICER_LOOK = new NpcLook(false, 17, 0x221E1C, 1, 0x3A3026, 12, D, 1.0,
            0xE6C29C, SHIHAKUSHO, Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "", 0, 0, D, 0x1E1E24, D, D, List.of(), 0);
    public static final NpcLook REGISTRAR_LOOK = new NpcLook(true, 2, 0x2A2A30, 9, 0x4A6A98, 13, D, 1.0,
            0xF2D6C0, STERNRITTER, Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "", 0, 0, 0x7FB8FF, D, D, D, List.of(), 0);
    public static final NpcLook CAPTAIN_LOOK = new NpcLook(false, 28, 0x1C1A1E, 12, 0x3A3A48, 26, D, 1.0,
            0xEACAAA, CAPTAIN_GEAR, Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "Captain", 0, 0, 0x8FE6FF, 0x1E2A3A, D, D, List.of(), 0, 0);
    public static final NpcLook HASCHWALTH_LOOK = new NpcLook(false, 29, 0xE8D7A0, 12, 0x8A96A8, 26, D, 1.0,
            0xF2DCC6, STERNRITTER, Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "Sternritter", 0, 0, 0x7FB8FF, D, D, D, List.of(), 0);
    /**
     * All four definitions come from human, so they differ only in id, faction and look.
     */
    public static final StoryNpcDefinition OFFICER_NPC = human(OFFICER, FactionIdentity.Faction.SHINIGAMI, OFFICER_LOOK);
    public static final StoryNpcDefinition REGISTRAR_NPC = human(REGISTRAR, FactionIdentity.Faction.QUINCY, REGISTRAR_LOOK);
    public static final StoryNpcDefinition CAPTAIN_NPC = human(CAPTAIN, FactionIdentity.Faction.SHINIGAMI, CAPTAIN_LOOK);
    public static final StoryNpcDefinition HASCHWALTH_NPC = human(HASCHWALTH, FactionIdentity.Faction.QUINCY, HASCHWALTH_LOOK);
    /**
     * Lists the four definitions in a fixed order: officer, registrar, captain, Haschwalth.
     */
    public static final List<StoryNpcDefinition> ALL = List.of(OFFICER_NPC, REGISTRAR_NPC, CAPTAIN_NPC, HASCHWALTH_NPC);
    /**
     * Name and title keys come from the id, so seat_officer gives
     * bleachcraft.npc.seat_officer.name and bleachcraft.npc.seat_officer.title; every definition
     * is passive with a human body.
     */
    private static StoryNpcDefinition human(String id, FactionIdentity.Faction faction, NpcLook look) {
        return new StoryNpcDefinition(id, "bleachcraft.npc." + id + ".name", "bleachcraft.npc." + id + ".title",
                NpcKind.PASSIVE, FactionIdentity.of(faction), 0, look, StoryNpcDefinition.Body.HUMAN, null);
    }

    /** The NPCs' profiles, by id. */
    private static final Map<String, PocNpcs.Profile> PROFILES = Map.of(
            OFFICER, new PocNpcs.Profile(OFFICER, PocNpcs.Brain.PASSIVE, OFFICER, 200, 0.25),
            REGISTRAR, new PocNpcs.Profile(REGISTRAR, PocNpcs.Brain.PASSIVE, REGISTRAR, 200, 0.25),
            CAPTAIN, new PocNpcs.Profile(CAPTAIN, PocNpcs.Brain.PASSIVE, CAPTAIN, 400, 0.25),
            HASCHWALTH, new PocNpcs.Profile(HASCHWALTH, PocNpcs.Brain.PASSIVE, HASCHWALTH, 400, 0.25));

    private SeatNpcs() {
    }

    /** This NPC's profile, or {@code null} for a null or unknown id. */
    public static PocNpcs.@Nullable Profile profile(@org.jspecify.annotations.Nullable String npcId) {
        // The null check comes first because get on a Map.of map throws NullPointerException for a
        // null key; an unknown id returns null.
        return npcId == null ? null : PROFILES.get(npcId);
    }
}
