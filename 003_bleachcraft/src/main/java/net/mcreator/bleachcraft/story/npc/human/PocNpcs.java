/*
 * Holds the looks, story definitions and scripted profiles for five human NPCs, and resolves any
 * NPC id to its profile. Each look feeds one StoryNpcDefinition through human(), and ALL lists
 * those five definitions. profile() first checks the recruiter id, then asks several other NPC
 * tables in a fixed order, and only then checks this file's own PROFILES map. profileOrPassive
 * wraps that lookup so callers always get a usable profile.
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
import net.mcreator.bleachcraft.story.arrancar.ArrancarNpcs;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcKind;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.oasis.OasisNpcs;
import net.mcreator.bleachcraft.story.trainee.TraineeNpcs;

import org.jspecify.annotations.Nullable;

/**
 * The proof-of-concept human NPCs (Kenji, Haru, Elise, a Shinigami patrol and a Quincy hunter):
 * their looks, story definitions and scripted {@link Profile}s, plus the profile lookup across the
 * other NPC tables.
 */
public final class PocNpcs {
    /** How the NPC behaves. */
    public enum Brain {
        /**
         * Of these values, this file's own profiles use only PASSIVE, SHINIGAMI_PATROL and
         * QUINCY_HUNTER.
         */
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
        SHINIGAMI_DUEL,
    }

    /** Everything scripted about one NPC: brain, dialogue key, health and speed. */
    public record Profile(String npcId, Brain brain, String dialogue, double health, double speed) {}

    // --- looks ---

    public static final NpcLook KENJI_LOOK = new NpcLook(        // Kenji
            false, 28,
            0x3A2A1E, 0,
            0x6B4A2E, 16, -1, 1.0, 0xE8C4A0,
            "slots|torso=shihakusho_kimono;legs=shihakusho_hakama",
            Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "",
            0, 0, -1,
            0x2A2E3A, -1, -1, java.util.List.of(), 0);

    public static final NpcLook HARU_LOOK = new NpcLook(         // Haru
            false, 17,
            0x1A1A22, 16,
            0x3A4A6A, 4, -1, 1.0, 0xF0D0B0,
            "slots|torso=trainee_kimono;legs=trainee_hakama",
            Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "",
            0, 0, -1,
            -1, -1, -1, java.util.List.of(), 0);

    public static final NpcLook ELISE_LOOK = new NpcLook(        // Elise, Quincy
            true, 2,
            0xE8D7A0, 9,
            0x4A78C8, 13, -1, 1.0, 0xF6D8C0,
            "slots|torso=najahkoop_uniform_shirt;legs=cangdu_uniform_pants",
            Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "",
            0, 0, -1,
            -1, -1, -1, java.util.List.of(), 0);

    /** Shinigami patrol look. */
    public static final NpcLook PATROL_LOOK = new NpcLook(
            false, 0, 0x18161A, 1, 0x2E2E3A, 12, -1, 1.0, 0xE0B890,
            "slots|torso=shihakusho_kimono;legs=shihakusho_hakama", Maiden.Look.Weapon.ZANPAKUTO,
            "Shinigami", "", 0, 0, -1, 0x1E1E24, -1, -1, java.util.List.of(), 0);
    /** Quincy hunter look. */
    public static final NpcLook HUNTER_LOOK = new NpcLook(
            false, 29, 0x1B2030, 12, 0x5A86C8, 21, -1, 1.0, 0xF2D2B8,
            "slots|torso=quincy_trainee_kimono;legs=quincy_trainee_legs", Maiden.Look.Weapon.QUINCY_BOW,
            "Quincy", "", 0, 0, 0x7FB8FF, -1, -1, -1, java.util.List.of(), 0);

    /**
     * Each definition's name matches a PROFILES key. Even so, profile() returns this table's entry
     * only if no earlier table claims the same id.
     */
    public static final StoryNpcDefinition KENJI = human("kenji", NpcKind.PASSIVE,
            FactionIdentity.Faction.SHINIGAMI, KENJI_LOOK);
    public static final StoryNpcDefinition HARU = human("haru", NpcKind.PASSIVE,
            FactionIdentity.Faction.SHINIGAMI, HARU_LOOK);
    public static final StoryNpcDefinition ELISE = human("elise", NpcKind.PASSIVE,
            FactionIdentity.Faction.QUINCY, ELISE_LOOK);
    /** A neutral Shinigami patrolman. */
    public static final StoryNpcDefinition SHINIGAMI_PATROL = human("shinigami_patrol", NpcKind.NEUTRAL,
            FactionIdentity.Faction.SHINIGAMI, PATROL_LOOK);
    /** A neutral Quincy hunter. */
    public static final StoryNpcDefinition QUINCY_HUNTER = human("quincy_hunter", NpcKind.NEUTRAL,
            FactionIdentity.Faction.QUINCY, HUNTER_LOOK);

    /**
     * ALL keeps declaration order: Kenji, Haru, Elise, patrol, hunter.
     */
    public static final List<StoryNpcDefinition> ALL = List.of(KENJI, HARU, ELISE, SHINIGAMI_PATROL, QUINCY_HUNTER);

    /**
     * Translation keys are built from the name, so "haru" gives "bleachcraft.npc.haru.name" and
     * "bleachcraft.npc.haru.title". Every definition built here uses the HUMAN body and passes the
     * same 0 and null arguments.
     */
    private static StoryNpcDefinition human(String name, NpcKind kind, FactionIdentity.Faction faction, NpcLook look) {
        return new StoryNpcDefinition(name, "bleachcraft.npc." + name + ".name", "bleachcraft.npc." + name + ".title",
                kind, FactionIdentity.of(faction), 0, look, StoryNpcDefinition.Body.HUMAN, null);
    }

    /**
     * Map.of builds an unmodifiable map and throws at class load if a key repeats. Health runs
     * from 20 for the passive three to 40 for the patrol, and speed from 0.25 to 0.28.
     */
    private static final Map<String, Profile> PROFILES = Map.of(
            "kenji", new Profile("kenji", Brain.PASSIVE, "poc_kenji", 20, 0.25),
            "haru", new Profile("haru", Brain.PASSIVE, "poc_haru", 20, 0.25),
            "elise", new Profile("elise", Brain.PASSIVE, "poc_elise", 20, 0.25),
            "shinigami_patrol", new Profile("shinigami_patrol", Brain.SHINIGAMI_PATROL, "poc_shinigami_patrol", 40, 0.27),
            "quincy_hunter", new Profile("quincy_hunter", Brain.QUINCY_HUNTER, "poc_quincy_hunter", 30, 0.28));

    private PocNpcs() {}

    /**
     * The first table to return a profile wins, so an id present in two tables resolves to the one
     * asked earlier. The recruiter check is ahead of every table and so cannot be overridden.
     */
    public static @Nullable Profile profile(@Nullable String npcId) {
        // The recruiter has his own class, so his profile is dispatched by id here.
        if ("gotei_recruiter".equals(npcId)) return GoteiRecruiter.PROFILE;
        // Each NPC table is asked in turn; the POC table is the last fallback.
        Profile academy = AcademyNpcs.profile(npcId);
        if (academy != null) return academy;
        Profile arc = ArcNpcs.profile(npcId);
        if (arc != null) return arc;
        Profile trainee = TraineeNpcs.profile(npcId);
        if (trainee != null) return trainee;
        Profile oasis = OasisNpcs.profile(npcId);
        if (oasis != null) return oasis;
        Profile arc6 = Arc6Npcs.profile(npcId);
        if (arc6 != null) return arc6;
        Profile hear = HearNpcs.profile(npcId);
        if (hear != null) return hear;
        Profile seat = SeatNpcs.profile(npcId);
        if (seat != null) return seat;
        Profile arrancar = ArrancarNpcs.profile(npcId);
        // A null id is not passed to PROFILES.get, because a Map.of map throws a
        // NullPointerException when looked up with null.
        return arrancar != null ? arrancar : (npcId == null ? null : PROFILES.get(npcId));
    }

    /** The scripted profile of {@code npcId}, else an empty PASSIVE profile that keeps the {@code npcId}. */
    public static Profile profileOrPassive(@Nullable String npcId) {
        Profile p = profile(npcId);
        // This never returns null. An unknown id such as "stray" gives a PASSIVE profile with an
        // empty dialogue key, 20 health and 0.25 speed, and a null id gives the same profile with
        // id "".
        return p != null ? p : new Profile(npcId == null ? "" : npcId, Brain.PASSIVE, "", 20, 0.25);
    }
}
