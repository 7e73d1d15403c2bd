/*
 * Defines five proof-of-concept human NPCs: their looks, their story definitions built by human(),
 * and a local table of brain profiles. profile() resolves an NPC id by asking a fixed chain of
 * feature tables, then this class's own table, and returns the first non-null match.
 * profileOrPassive wraps profile() so callers always get a Profile, using a passive default when
 * no table knows the id.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.academy.AcademyNpcs;
import net.mcreator.bleachcraft.story.arcs.ArcNpcs;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Npcs;
import net.mcreator.bleachcraft.story.arcs.hear.HearNpcs;
import net.mcreator.bleachcraft.story.arcs.seat.SeatNpcs;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcKind;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.oasis.OasisNpcs;
import net.mcreator.bleachcraft.story.trainee.TraineeNpcs;

import org.jspecify.annotations.Nullable;

public final class PocNpcs {

    /**
     * The behaviour kinds a Profile can name; each feature table assigns one of these to each of
     * its NPCs.
     */
    public enum Brain {
        PASSIVE,
        SHINIGAMI_PATROL,
        QUINCY_HUNTER,
        SHINIGAMI_SQUAD,
        PLUS,
        HAKUDA,
        DUEL_YORUICHI,
        DUEL_CANDICE,
        TRIAL_SPIRIT,
        TRIAL_SHADOW,
        SHINIGAMI_DUEL
    }

    /**
     * A Profile pairs an NPC id with its brain kind, dialogue id, maximum health and movement
     * speed.
     */
    public record Profile(String npcId, Brain brain, String dialogue, double health, double speed) {}

    /**
     * NpcLook takes its values by position. Both shinigami looks here carry the ZANPAKUTO weapon,
     * and both quincy looks carry QUINCY_BOW.
     */
    public static final NpcLook KENJI_LOOK = new NpcLook(false, 28, 0x3A2A1E, 0, 0x6B4A2E, 16, -1, 1.0,
            0xE8C4A0, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama", Maiden.Look.Weapon.ZANPAKUTO,
            "Shinigami", "", 0, 0, -1, 0x2A2E3A, -1, -1, List.of(), 0);

    public static final NpcLook HARU_LOOK = new NpcLook(false, 17, 0x1A1A22, 16, 0x3A4A6A, 4, -1, 1.0,
            0xF0D0B0, "slots|torso=trainee_kimono;legs=trainee_hakama", Maiden.Look.Weapon.ZANPAKUTO,
            "Shinigami", "", 0, 0, -1, -1, -1, -1, List.of(), 0);

    public static final NpcLook ELISE_LOOK = new NpcLook(true, 2, 0xE8D7A0, 9, 0x4A78C8, 13, -1, 1.0,
            0xF6D8C0, "slots|torso=najahkoop_uniform_shirt;legs=cangdu_uniform_pants",
            Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "", 0, 0, -1, -1, -1, -1, List.of(), 0);

    public static final NpcLook PATROL_LOOK = new NpcLook(false, 0, 0x18161A, 1, 0x2E2E3A, 12, -1, 1.0,
            0xE0B890, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama", Maiden.Look.Weapon.ZANPAKUTO,
            "Shinigami", "", 0, 0, -1, 0x1E1E24, -1, -1, List.of(), 0);

    public static final NpcLook HUNTER_LOOK = new NpcLook(false, 29, 0x1B2030, 12, 0x5A86C8, 21, -1, 1.0,
            0xF2D2B8, "slots|torso=quincy_trainee_kimono;legs=quincy_trainee_legs",
            Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "", 0, 0, 0x7FB8FF, -1, -1, -1, List.of(), 0);

    /**
     * All five definitions go through human(), so they share the HUMAN body and key scheme and
     * differ only in id, kind, faction and look.
     */
    public static final StoryNpcDefinition KENJI = human("kenji", NpcKind.PASSIVE,
            FactionIdentity.Faction.SHINIGAMI, KENJI_LOOK);
    public static final StoryNpcDefinition HARU = human("haru", NpcKind.PASSIVE,
            FactionIdentity.Faction.SHINIGAMI, HARU_LOOK);
    public static final StoryNpcDefinition ELISE = human("elise", NpcKind.PASSIVE,
            FactionIdentity.Faction.QUINCY, ELISE_LOOK);
    public static final StoryNpcDefinition SHINIGAMI_PATROL = human("shinigami_patrol", NpcKind.NEUTRAL,
            FactionIdentity.Faction.SHINIGAMI, PATROL_LOOK);
    public static final StoryNpcDefinition QUINCY_HUNTER = human("quincy_hunter", NpcKind.NEUTRAL,
            FactionIdentity.Faction.QUINCY, HUNTER_LOOK);

    /**
     * ALL holds the five definitions in a fixed order; each of their ids is also a key in PROFILES
     * below.
     */
    public static final List<StoryNpcDefinition> ALL = List.of(KENJI, HARU, ELISE, SHINIGAMI_PATROL,
            QUINCY_HUNTER);

    /**
     * The local table behind profile(). Its ids have a poc_ dialogue, with more health and speed
     * for the patrol and the hunter. Map.of gives an immutable map and rejects duplicate keys when
     * the class loads.
     */
    private static final Map<String, Profile> PROFILES = Map.of(
            "kenji", new Profile("kenji", Brain.PASSIVE, "poc_kenji", 20.0, 0.25),
            "haru", new Profile("haru", Brain.PASSIVE, "poc_haru", 20.0, 0.25),
            "elise", new Profile("elise", Brain.PASSIVE, "poc_elise", 20.0, 0.25),
            "shinigami_patrol", new Profile("shinigami_patrol", Brain.SHINIGAMI_PATROL,
                    "poc_shinigami_patrol", 40.0, 0.27),
            "quincy_hunter", new Profile("quincy_hunter", Brain.QUINCY_HUNTER,
                    "poc_quincy_hunter", 30.0, 0.28));

    private PocNpcs() {}

    private static StoryNpcDefinition human(String id, NpcKind kind, FactionIdentity.Faction faction, NpcLook look) {
        // The name and title keys follow the id: kenji gives bleachcraft.npc.kenji.name and
        // bleachcraft.npc.kenji.title.
        return new StoryNpcDefinition(id, "bleachcraft.npc." + id + ".name",
                "bleachcraft.npc." + id + ".title", kind, FactionIdentity.of(faction), 0, look,
                StoryNpcDefinition.Body.HUMAN, null);
    }

    /** The brain and speech profile for an NPC, looked up in each feature's own table in turn. */
    public static @Nullable Profile profile(@Nullable String npcId) {
        // The order of lookups matters: the recruiter is checked first, then each feature table,
        // and the first non-null result wins. An id that appears in several tables therefore
        // resolves to the earliest one.
        if ("gotei_recruiter".equals(npcId)) return GoteiRecruiter.PROFILE;
        Profile academy = AcademyNpcs.profile(npcId);
        if (academy != null) return academy;
        Profile arc = ArcNpcs.profile(npcId);
        if (arc != null) return arc;
        Profile trainee = TraineeNpcs.profile(npcId);
        if (trainee != null) return trainee;
        Profile os = OasisNpcs.profile(npcId);
        if (os != null) return os;
        Profile a6 = Arc6Npcs.profile(npcId);
        if (a6 != null) return a6;
        Profile hr = HearNpcs.profile(npcId);
        if (hr != null) return hr;
        Profile se = SeatNpcs.profile(npcId);
        if (se != null) return se;
        // The null guard is needed because a Map.of map throws NullPointerException on get(null)
        // instead of returning null.
        return npcId == null ? null : PROFILES.get(npcId);
    }

    /** Passive default for NPCs without their own profile. */
    public static Profile profileOrPassive(@Nullable String npcId) {
        Profile p = profile(npcId);
        // A new default is built on each call, and a null id becomes an empty string. For example,
        // an unknown id "x" yields Profile("x", PASSIVE, "", 20.0, 0.25).
        return p != null ? p : new Profile(npcId == null ? "" : npcId, Brain.PASSIVE, "", 20.0, 0.25);
    }
}
