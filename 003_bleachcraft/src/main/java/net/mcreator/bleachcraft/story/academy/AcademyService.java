package net.mcreator.bleachcraft.story.academy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.arcs.SkipRewards;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype;
import net.mcreator.bleachcraft.story.quest.OrderService;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.SiteGround;
import net.mcreator.bleachcraft.story.seireitei.SeireiteiResidents;
import net.mcreator.bleachcraft.story.seireitei.SeireiteiSpots;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Runs the Shino Academy story arc: starting it, laying out its grounds and markers, entering
 * its scenes with their classmates and practice dummies, spawning the away-site souls and
 * Hollows, and finishing, skipping or resetting it.
 *
 * The small settled facts (where the grounds are, which scene has been reached) live in the
 * {@link StoryState} {@code academy.*} / {@code marker.academy.*} keys.
 */
public final class AcademyService {
    /** Ticks to wait after a character is ready before starting or restoring the arc. */
    static final int START_DELAY = 60;

    /** Ticks between a scene flag being raised and the scene being entered. */
    static final int SCENE_DELAY = 40;

    /** How far from the grounds a placed classmate or dummy still counts as on the grounds. */
    static final double CAST_RANGE = 64.0;

    /** How far from the grounds spawned extras are kept when the arc is restored. */
    static final double EXTRAS_RANGE = 160.0;

    /** Living instanced souls the district keeps near it. */
    static final int DISTRICT_SOULS = 3;

    /** Search radius for flat ground around the grounds centre. */
    static final int GROUNDS_REACH = 32;

    /** Search radius for flat ground at the Hohō and demo markers. */
    static final int HOHO_REACH = 8;

    /** Search radius for flat ground at the away sites. */
    static final int AWAY_REACH = 24;

    /** How close to the player a retiring NPC has to be to be held back until the player moves off. */
    static final double LEAVE_DISTANCE = 12.0;

    private AcademyService() {
    }

    // ---- join -------------------------------------------------------------

    /**
     * Starts the arc for an eligible player, resumes the field exercise, or restores the
     * current scene, a short while after the character is ready.
     */
    public static void onCharacterReady(ServerPlayer player, boolean created) {
        if (player == null || !(player.level() instanceof ServerLevel)) return;
        later(player, START_DELAY, p -> {
            if (eligible(p, created)) start(p);
            else if (scene(p) == AcademyRules.Scene.EXERCISE && !StoryState.of(p).flag("academy.done")) FieldExercise.resume(p);
            else restore(p);
            SeireiteiResidents.ensure(p);
        });
    }

    /**
     * Re-enters the scene of an arc in progress. The scene restored is the newest one whose
     * flag is raised, or the recorded scene if that is further along.
     */
    static void restore(ServerPlayer player) {
        StoryState s = StoryState.of(player);
        if (!s.flag("academy.started") || s.flag("academy.skipped") || s.flag("academy.done")) return;
        AcademyRules.Scene newest = newestFlagged(s);
        if (newest == AcademyRules.Scene.DONE) {
            finish(player);
            return;
        }
        AcademyRules.Scene now = scene(player);
        // A scene flag ahead of the recorded scene wins, so a flag raised just before logout is
        // still honoured after the join.
        if (newest != null && (now == null || newest.ordinal() > now.ordinal())) now = newest;
        AcademyWorld.Grounds grounds = grounds(player);
        // The exercise is resumed by FieldExercise rather than here, and nothing is entered
        // without grounds.
        if (now == null || now == AcademyRules.Scene.EXERCISE || now == AcademyRules.Scene.DONE || grounds == null) return;
        // Extras left in another dimension or far from the grounds are cleared.
        AcademyWorld.clearExtras(player, e -> e.level() != grounds.level()
                || !near(grounds, e.getX(), e.getZ(), EXTRAS_RANGE));
        enterScene(player, now);
        topUp(player);
    }

    /** The latest scene whose flag is raised, or null before the first. */
    static AcademyRules.@Nullable Scene newestFlagged(StoryState s) {
        AcademyRules.Scene newest = null;
        for (AcademyRules.Scene scene : AcademyRules.Scene.values()) {
            // The exercise is left out so it is never picked from flags; later scenes override
            // earlier ones, since values() runs in declaration order.
            if (scene != AcademyRules.Scene.EXERCISE && s.flag(scene.flag())) newest = scene;
        }
        return newest;
    }

    /** Puts the away-site spawns back out after a skip, if the grounds exist. */
    public static void topUpAfterSkip(ServerPlayer player) {
        if (grounds(player) != null) topUp(player);
    }

    /** Spawns whatever the current quest objectives still need at the away sites. */
    private static void topUp(ServerPlayer player) {
        String konso = QuestService.currentObjective(player, "academy/konso_practice");
        // Spawns only while these objectives are current; spawn itself checks again before placing
        // anything.
        if (konso.equals("district") || konso.equals("konso")) spawn(player, "district");
        String child = QuestService.currentObjective(player, "academy/lost_child");
        if (child.equals("find") || child.equals("konso")) spawn(player, "child");
        if (QuestService.currentObjective(player, "academy/exam_practical").equals("hollow"))
            spawn(player, "exam_hollow");
    }

    /** Within {@code range} blocks of {@code grounds} horizontally. */
    static boolean near(AcademyWorld.Grounds grounds, double x, double z, double range) {
        double dx = x - grounds.x();
        double dz = z - grounds.z();
        // Squared distance, so no square root: at range 64, dx 40 and dz 50 give 4100 against
        // 4096, just out.
        return dx * dx + dz * dz <= range * range;
    }

    /** Whether the player's main faction is the Shinigami. */
    public static boolean shinigami(ServerPlayer player) {
        return Factions.ofPlayer(player).main() == FactionIdentity.Faction.SHINIGAMI;
    }

    /** The player's integer level. */
    static int level(ServerPlayer player) {
        return (int) Math.floor(BleachcraftModVariables.get(player).Level);
    }

    /** Whether this player should have the arc started now. */
    public static boolean eligible(ServerPlayer player, boolean created) {
        boolean tutorial = CharacterFlowService.isOpen(player) || TutorialIslandService.isOnIsland(player);
        return AcademyRules.shouldStart(shinigami(player), tutorial, StoryState.of(player).flag("academy.started"),
                level(player), created);
    }

    /**
     * Lays out the grounds near the player, marks the arc's sites and enters the first scene.
     * Returns {@code false} if the arc was already started.
     */
    public static boolean start(ServerPlayer player) {
        StoryState s = StoryState.of(player);
        // Starts only once; restart has to reset first so this flag is cleared.
        if (s.flag("academy.started")) return false;
        // Raised before anything else so a second call made during start does not lay out another
        // set of grounds.
        s.setFlag("academy.started", true);

        ServerLevel level = player.level();
        // The yaw is snapped for the placed layout; on campus it is replaced with the Academy
        // spot's yaw.
        float yaw = AcademyRules.snapYaw(player.getYRot());
        // In the Soul Society the grounds are the Academy site of the Seireitei.
        Vec3 campus = level.dimension().equals(BleachDimensions.SOUL_SOCIETY)
                ? SeireiteiSpots.feet(level, SeireiteiSpots.ACADEMY) : null;
        double[] centre;
        double y;
        if (campus != null) {
            yaw = SeireiteiSpots.ACADEMY.yaw();
            centre = new double[] {campus.x, campus.z};
            y = campus.y;
        } else {
            centre = AcademyRules.groundsCentre(player.getX(), player.getZ(), yaw);
            // Move the centre onto good ground if the chosen spot is not.
            int[] dry = SiteGround.nudge(level, (int) Math.floor(centre[0]), (int) Math.floor(centre[1]), GROUNDS_REACH);
            // The centre is moved only when nudge picks another block, and then goes to that
            // block's centre, e.g. block (10, -3) becomes (10.5, -2.5).
            if (dry[0] != (int) Math.floor(centre[0]) || dry[1] != (int) Math.floor(centre[1]))
                centre = new double[] {dry[0] + 0.5, dry[1] + 0.5};
            y = AcademyWorld.surface(level, centre[0], centre[1]);
        }
        String dimension = level.dimension().identifier().toString();
        QuestMarkers.set(s, "academy.grounds", dimension,
                (int) Math.floor(centre[0]), (int) y, (int) Math.floor(centre[1]));
        // Stored rounded to whole degrees, since counters hold integers.
        s.set("academy.grounds.yaw", Math.round(yaw));

        AcademyWorld.Grounds grounds = grounds(player);
        // Markers are read from the grounds just stored; a null here would mean the grounds marker
        // was not set.
        if (grounds != null) markers(s, grounds, dimension);

        enterScene(player, AcademyRules.Scene.GATE);
        StoryArcs.onAcademyStart(player);
        QuestService.start(player, "academy/late", true);
        QuestService.track(player, "academy/soulweaver");
        BleachcraftMod.LOGGER.info("Academy arc started for {} at {} {} {} in {}",
                player.getGameProfile().name(), Math.round(centre[0]), Math.round(y),
                Math.round(centre[1]), dimension);
        return true;
    }

    /** Sets every fixed marker the arc points at, in whole blocks. */
    static void markers(StoryState s, AcademyWorld.Grounds grounds, String dimension) {
        // Reach 0 puts the gate exactly at its spot with no ground search.
        mark(s, grounds, dimension, "academy.gate", new AcademyRules.Spot(0.0, -14.0, 0.0F), 0);
        for (int i = 0; i < AcademyRules.HOHO.size(); i++)
            mark(s, grounds, dimension, "academy.hoho_" + (i + 1), AcademyRules.HOHO.get(i), HOHO_REACH);
        // On campus the away sites are the Rukongai spots of the Seireitei layout.
        if (onCampus(grounds)) {
            markAt(s, grounds, dimension, "academy.district", SeireiteiSpots.RUKONGAI_DISTRICT);
            markAt(s, grounds, dimension, "academy.child", SeireiteiSpots.RUKONGAI_CHILD);
            markAt(s, grounds, dimension, "academy.hunt", SeireiteiSpots.RUKONGAI_HUNT);
            markAt(s, grounds, dimension, "academy.exam_hollow", SeireiteiSpots.RUKONGAI_EXAM);
        } else {
            mark(s, grounds, dimension, "academy.district", AcademyRules.DISTRICT, AWAY_REACH);
            mark(s, grounds, dimension, "academy.child", AcademyRules.CHILD, AWAY_REACH);
            mark(s, grounds, dimension, "academy.hunt", AcademyRules.HUNT, AWAY_REACH);
            mark(s, grounds, dimension, "academy.exam_hollow", AcademyRules.EXAM_HOLLOW, AWAY_REACH);
        }
        mark(s, grounds, dimension, "academy.demo_hoho", AcademyRules.DEMO_HOHO, HOHO_REACH);
    }

    private static void mark(StoryState s, AcademyWorld.Grounds grounds, String dimension, String name,
                             AcademyRules.Spot spot, int reach) {
        // A short reach that still ends on bad ground is searched again with the wide reach.
        Vec3 at = reach > 0 ? onGround(grounds, grounds.at(spot), reach) : grounds.at(spot);
        // Only reaches shorter than AWAY_REACH (the 8-block Hohō ones) get the second, 24-block
        // search.
        if (reach > 0 && reach < AWAY_REACH
                && !SiteGround.good(grounds.level(), (int) Math.floor(at.x), (int) Math.floor(at.z)))
            at = onGround(grounds, at, AWAY_REACH);
        QuestMarkers.set(s, name, dimension,
                (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
    }

    /** Marks a Seireitei spot, moved onto good ground if needed. */
    private static void markAt(StoryState s, AcademyWorld.Grounds grounds, String dimension, String name,
                               SeireiteiSpots.Spot spot) {
        Vec3 at = new Vec3(spot.x() + 0.5,
                AcademyWorld.surface(grounds.level(), spot.x() + 0.5, spot.z() + 0.5), spot.z() + 0.5);
        at = onGround(grounds, at, AWAY_REACH);
        QuestMarkers.set(s, name, dimension,
                (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
    }

    /** Whether the grounds stand on the Seireitei Academy site ({@link SeireiteiSpots#ACADEMY}). */
    public static boolean onCampus(AcademyWorld.Grounds grounds) {
        SeireiteiSpots.Spot yard = SeireiteiSpots.ACADEMY;
        // Within one block of the Academy spot's centre on each axis counts as on campus, so
        // grounds set there by start always match.
        return grounds.level().dimension().equals(BleachDimensions.SOUL_SOCIETY)
                && Math.abs(grounds.x() - (yard.x() + 0.5)) < 1.0
                && Math.abs(grounds.z() - (yard.z() + 0.5)) < 1.0;
    }

    /** The same point if it is on good ground, else the nearest good ground within {@code reach}. */
    static Vec3 onGround(AcademyWorld.Grounds grounds, Vec3 at, int reach) {
        int x = (int) Math.floor(at.x);
        int z = (int) Math.floor(at.z);
        int[] good = SiteGround.nudge(grounds.level(), x, z, reach);
        // The point returned is the same object when unmoved; awaySpot relies on that for its ==
        // test.
        if (good[0] == x && good[1] == z) return at;
        double gx = good[0] + 0.5;
        double gz = good[1] + 0.5;
        return new Vec3(gx, AcademyWorld.surface(grounds.level(), gx, gz), gz);
    }

    /**
     * The away site for a marker: the marked block if it is on good ground, else good ground
     * near it (or near the rule spot when unmarked), written back to the marker.
     */
    static Vec3 awaySpot(ServerPlayer player, AcademyWorld.Grounds grounds, String slot, AcademyRules.Spot spot) {
        StoryState s = StoryState.of(player);
        QuestMarkers.Marker marker = QuestMarkers.get(s, slot);
        Vec3 at = marker == null ? grounds.at(spot) : new Vec3(marker.x() + 0.5,
                AcademyWorld.surface(grounds.level(), marker.x() + 0.5, marker.z() + 0.5), marker.z() + 0.5);
        // A marker on good ground is used as is and never rewritten.
        if (marker != null && SiteGround.good(grounds.level(), marker.x(), marker.z())) return at;
        Vec3 good = onGround(grounds, at, AWAY_REACH);
        // The identity check means onGround found no better ground, so the marker is left
        // unchanged.
        if (marker != null && good == at) return at;
        // Moved to better ground, or never marked.
        QuestMarkers.set(s, slot, marker == null ? grounds.level().dimension().identifier().toString() : marker.dimension(),
                (int) Math.floor(good.x), (int) Math.floor(good.y), (int) Math.floor(good.z));
        return good;
    }

    /** Where the grounds are, or null before {@link #start}. */
    public static AcademyWorld.@Nullable Grounds grounds(ServerPlayer player) {
        StoryState s = StoryState.of(player);
        QuestMarkers.Marker marker = QuestMarkers.get(s, "academy.grounds");
        if (marker == null) return null;
        ServerLevel level = AcademyWorld.level(player.level().getServer(), marker.dimension());
        // If the marked dimension is not found the player's current level is used, so the grounds
        // may land in the wrong dimension.
        if (level == null) level = player.level();
        return new AcademyWorld.Grounds(level, marker.x() + 0.5, marker.y(), marker.z() + 0.5,
                s.counter("academy.grounds.yaw"));
    }

    /** The scene reached, or null before {@link #start}. */
    public static AcademyRules.@Nullable Scene scene(ServerPlayer player) {
        return AcademyRules.Scene.byCounter(StoryState.of(player).counter("academy.scene"));
    }

    // ---- the scenes -------------------------------------------------------

    /**
     * Puts the player at {@code scene}: retires what earlier scenes left, places the scene's
     * classmates on their spots, and lays the practice dummies for the scenes that have them.
     */
    public static void enterScene(ServerPlayer player, AcademyRules.Scene scene) {
        StoryState s = StoryState.of(player);
        // A repeat entry of the same scene is noted before the counter is overwritten; it decides
        // below whether dummies are laid again. The counter is ordinal + 1 so that 0 means no
        // scene reached.
        boolean again = s.counter("academy.scene") == scene.ordinal() + 1;
        s.set("academy.scene", scene.ordinal() + 1);

        // The stamp is the same ordinal + 1; extras carry it in "bc_academy_scene" so later scenes
        // can tell theirs from older ones, with 0 meaning unstamped.
        int stamp = scene.ordinal() + 1;
        // Runs before the exercise check, so even the exercise clears extras stamped by earlier
        // scenes.
        retireExtras(player, stamp);

        // The exercise has no classmates on the grounds: every Academy NPC is removed and nothing
        // is placed.
        if (scene == AcademyRules.Scene.EXERCISE) {
            AcademyWorld.remove(player, AcademyNpcs::isAcademy);
            return;
        }

        AcademyWorld.Grounds grounds = grounds(player);
        if (grounds == null) return;

        List<String> cast = AcademyRules.cast(scene, s.flag("academy.sena_saved"));
        for (PlacedNpcs.Entry entry : AcademyWorld.owned(player)) {
            boolean ours = AcademyNpcs.isAcademy(entry.npcId());
            boolean elsewhere = !entry.dimension().equals(grounds.level().dimension().identifier().toString())
                || !near(grounds, entry.x() + 0.5, entry.z() + 0.5, CAST_RANGE);
            // Still in the cast and on the grounds: no longer leaving.
            if (ours && cast.contains(entry.npcId()) && !elsewhere) {
                Set<UUID> walking = LEAVING.get(player.getUUID());
                if (walking != null) walking.remove(entry.entity());
            }
            if (ours && (!cast.contains(entry.npcId()) || elsewhere)) {
                // One standing near the player is held until the player moves off.
                if (!elsewhere && defer(player, entry.entity())) continue;
                StoryNpcPlacement.remove(player.level().getServer(), entry.entity());
            }
        }
        for (String id : cast) {
            // Classmates already placed are kept where they stand, so entering a scene again does
            // not duplicate or move them.
            if (AcademyWorld.has(player, id)) continue;
            // On campus during the patrol, Isane stands at her Seireitei post.
            if (scene == AcademyRules.Scene.PATROL && id.equals("isane") && onCampus(grounds)) {
                Vec3 post = SeireiteiSpots.feet(grounds.level(), SeireiteiSpots.ISANE);
                if (post != null) {
                    AcademyWorld.place(player, grounds.level(), id, post, SeireiteiSpots.ISANE.yaw());
                    continue;
                }
            }
            // In the inspection Hinamori stands at a distant spot rather than her usual one.
            AcademyRules.Spot spot = scene == AcademyRules.Scene.INSPECTION && id.equals("hinamori")
                    ? AcademyRules.hinamoriDistant() : AcademyRules.spot(id);
            AcademyWorld.place(player, grounds.level(), id, grounds.at(spot), grounds.facing(spot));
            // Recorded so that reset removes the recruiter only when this arc placed him.
            if (id.equals("gotei_recruiter")) s.setFlag("academy.recruiter_placed", true);
        }
        // Trainee extras are cleared on every scene entry, including a repeat one.
        AcademyWorld.clearExtras(player, e -> e instanceof HumanNpcEntity npc
            && npc.archetype() == RaceNpcArchetype.SHINIGAMI_TRAINEE);

        // Dummies are laid on a first arrival, or on a repeat arrival when the grounds are
        // loaded and none of this scene's dummies are standing.
        boolean placeDummies = !again
            || grounds.level().areEntitiesLoaded(ChunkPos.pack(
                (int) Math.floor(grounds.x()) >> 4, (int) Math.floor(grounds.z()) >> 4))
            && AcademyWorld.extras(player, e -> e.isAlive()
                && e.getType() == BleachEntities.TARGET_DUMMY.get()
                && e.getPersistentData().getIntOr("bc_academy_scene", 0) == stamp
                && near(grounds, e.getX(), e.getZ(), CAST_RANGE)).isEmpty();
        if (placeDummies && (scene == AcademyRules.Scene.CLASSES || scene == AcademyRules.Scene.INSPECTION)) {
            // The full set for the classes, only the first of each for the inspection.
            List<AcademyRules.Spot> dummies = scene == AcademyRules.Scene.CLASSES
                ? AcademyRules.DUMMIES : AcademyRules.DUMMIES.subList(0, 1);
            List<AcademyRules.Spot> kidoTargets = scene == AcademyRules.Scene.CLASSES
                ? AcademyRules.KIDO_TARGETS : AcademyRules.KIDO_TARGETS.subList(0, 1);
            for (AcademyRules.Spot spot : dummies)
                AcademyWorld.dummy(player, grounds.level(), grounds.at(spot),
                    grounds.facing(spot), stamp);
            for (AcademyRules.Spot spot : kidoTargets)
                AcademyWorld.dummy(player, grounds.level(), grounds.at(spot),
                    grounds.facing(spot), stamp);
        }

        // The title is worked out but not used past this point.
        String title = switch (scene) {
            case GATE -> "Prologue: Late";
            case CLASSES -> "Chapter 1: The Four Arts";
            case PATROL -> "Chapter 2: Rukongai Patrol";
            case INSPECTION -> "Chapter 3: The Inspection";
            case BRIEFING -> "Chapter 4: The Field Exercise";
            case EXAM -> "Chapter 5: Final Examination";
            case GRADUATION -> "Graduation: Unseated";
            default -> "";
        };
        BleachcraftMod.LOGGER.info("Academy scene {} for {}", scene, player.getGameProfile().name());
    }

    /** Per player, the NPCs held back from removal until the player moves away from them. */
    private static final Map<UUID, Set<UUID>> LEAVING = new ConcurrentHashMap<>();

    static boolean anyLeaving() {
        return !LEAVING.isEmpty();
    }

    /** The entity in whichever level it is loaded, or null. */
    @Nullable
    private static Entity loaded(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    /** Holds {@code prop} for later removal if it is loaded close to the player; true if held. */
    private static boolean defer(ServerPlayer player, UUID prop) {
        Entity entity = loaded(player.level().getServer(), prop);
        // Only an entity in the player's level and within LEAVE_DISTANCE (12 blocks, compared
        // squared as 144) is held; anything else is removed by the caller straight away.
        if (entity == null || entity.level() != player.level()
            || entity.distanceToSqr(player) > LEAVE_DISTANCE * LEAVE_DISTANCE) return false;
        LEAVING.computeIfAbsent(player.getUUID(), id -> ConcurrentHashMap.newKeySet()).add(prop);
        return true;
    }

    /** Removes the extras not stamped with {@code stamp}; people near the player are held instead. */
    private static void retireExtras(ServerPlayer player, int stamp) {
        for (Entity extra : AcademyWorld.extras(player,
            e -> e.getPersistentData().getIntOr("bc_academy_scene", 0) != stamp)) {
            // Only human NPCs are held near the player; dummies, Hollows and other extras are
            // discarded at once.
            if (extra instanceof HumanNpcEntity && defer(player, extra.getUUID())) continue;
            // Discarded outright rather than held, so it is gone even if the player is watching.
            extra.discard();
        }
    }

    /**
     * Once a second, removes held NPCs whose player has left, moved away or gone offline;
     * dead or unloaded ones are dropped from the list.
     */
    static void tickLeaving(MinecraftServer server) {
        // Runs on every 20th server tick, about once a second.
        if (server.getTickCount() % 20 != 0) return;
        Iterator<Map.Entry<UUID, Set<UUID>>> players = LEAVING.entrySet().iterator();
        while (players.hasNext()) {
            Map.Entry<UUID, Set<UUID>> walking = players.next();
            ServerPlayer player = server.getPlayerList().getPlayer(walking.getKey());
            Iterator<UUID> props = walking.getValue().iterator();
            while (props.hasNext()) {
                UUID id = props.next();
                Entity entity = loaded(server, id);
                // Dead or unloaded entries are dropped without removal, so an NPC unloaded while
                // held is no longer tracked.
                if (entity == null || !entity.isAlive()) {
                    props.remove();
                    continue;
                }
                // The player is still close: keep holding.
                if (player != null && entity.level() == player.level()
                    && entity.distanceToSqr(player) <= LEAVE_DISTANCE * LEAVE_DISTANCE) continue;
                props.remove();
                // Not a placed NPC any more: send it off on its own.
                if (!StoryNpcPlacement.remove(server, id))
                    StoryNpcPlacement.leave(entity);
            }
            // Emptied players are removed so anyLeaving turns false once nothing is held.
            if (walking.getValue().isEmpty()) players.remove();
        }
    }

    // ---- reacting to the story -------------------------------------------

    /**
     * Reacts to an {@code academy.*} flag being raised: a scene flag enters that scene (or
     * finishes the arc), the exercise choice and hold flags drive the field exercise.
     */
    static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
        if (player == null) return;

        // Only a flag being raised (after == 1) is handled; lowering a flag does nothing.
        if (change.kind() == StoryState.Change.Kind.FLAG && change.after() == 1) {
            String key = change.key();
            if (!key.startsWith("academy.")) return;
            AcademyRules.Scene scene = AcademyRules.Scene.byFlag(key);
            // Exercise and non-scene flags never enter a scene; they are passed to the field
            // exercise one tick later.
            if (scene == null || scene == AcademyRules.Scene.EXERCISE) {
                if (key.equals("academy.choice.obey") || key.equals("academy.choice.turn_back"))
                    later(player, 1, p -> FieldExercise.onChoice(p, key.equals("academy.choice.turn_back")));
                else if (key.equals("academy.exercise.held"))
                    later(player, 1, FieldExercise::resolve);
                return;
            }
            // Entered later rather than inside whatever set the flag.
            later(player, SCENE_DELAY, p -> {
                if (!StoryState.of(p).flag("academy.started") || StoryState.of(p).flag("academy.skipped")) return;
                if (scene == AcademyRules.Scene.DONE) finish(p);
                else enterScene(p, scene);
            });
        }
    }

    // ---- finishing and skipping ------------------------------------------

    /** Marks the arc done, clears its NPCs and extras, and grants the Denreishinki. */
    static void finish(ServerPlayer player) {
        StoryState s = StoryState.of(player);
        s.setFlag("academy.done", true);
        s.set("academy.scene", AcademyRules.Scene.DONE.ordinal() + 1);
        FieldExercise.end(player);
        AcademyDuels.endFor(player);
        AcademyWorld.remove(player, AcademyNpcs::isAcademy);
        // Every extra goes, whatever its scene stamp.
        AcademyWorld.clearExtras(player, e -> true);
        grantDenreishinki(player);
        SeireiteiResidents.ensure(player);
    }

    /** Gives one Denreishinki if the player has none, then refreshes their orders. */
    static void grantDenreishinki(ServerPlayer player) {
        // Given only when the count is zero or less, so finishing after a skip never gives a
        // second one.
        if (BleachInventoryService.getVirtualItemCount(player, "item:denreishinki") <= 0)
            BleachInventoryService.addVirtualItemCountSilent(player, "item:denreishinki", 1);
        OrderService.refresh(player);
    }

    /**
     * Skips the arc: marks it started, skipped and done, pays the skip rewards, resets every
     * arc quest not completed, clears its NPCs and extras, and grants the Denreishinki.
     */
    public static void skip(ServerPlayer player) {
        StoryState s = StoryState.of(player);
        s.setFlag("academy.started", true);
        s.setFlag("academy.skipped", true);
        s.setFlag("academy.done", true);
        s.set("academy.scene", AcademyRules.Scene.DONE.ordinal() + 1);
        FieldExercise.end(player);
        AcademyDuels.endFor(player);
        // Rewards are paid before the unfinished quests are reset.
        SkipRewards.pay(player, AcademyRules.QUESTS);
        // Completed quests are kept; only the rest are reset.
        for (String quest : AcademyRules.QUESTS)
            if (QuestService.state(player, quest) != QuestConditions.State.COMPLETE)
                QuestService.reset(player, quest);
        AcademyWorld.remove(player, AcademyNpcs::isAcademy);
        AcademyWorld.clearExtras(player, e -> true);
        grantDenreishinki(player);
        SeireiteiResidents.ensure(player);
    }

    /** Resets the arc and starts it again at once. */
    public static void restart(ServerPlayer player) {
        reset(player);
        start(player);
    }

    /**
     * Clears the arc back to before the gate: its NPCs and extras, its quests, every arc flag,
     * marker and counter, and what the Academy NPCs remember.
     */
    public static void reset(ServerPlayer player) {
        FieldExercise.end(player);
        AcademyDuels.endFor(player);
        StoryState s = StoryState.of(player);
        // The recruiter is removed too, but only if the arc placed him.
        boolean recruiter = s.flag("academy.recruiter_placed");
        // && binds tighter than ||, so the recruiter is matched only when the arc placed him.
        AcademyWorld.remove(player, id -> AcademyNpcs.isAcademy(id)
            || recruiter && id.equals("gotei_recruiter"));
        AcademyWorld.clearExtras(player, e -> true);

        for (String quest : AcademyRules.QUESTS) QuestService.reset(player, quest);

        // Flags and counters are set to false or 0 rather than removed. This also clears the
        // spawned flags, markers and academy deeds.
        for (String flag : s.flags()) if (arcKey(flag)) s.setFlag(flag, false);
        for (String counter : s.counters()) if (arcKey(counter)) s.set(counter, 0);
        for (String npc : AcademyNpcs.IDS) {
            for (String memory : s.memoryKeys(npc)) s.setMemory(npc, memory, 0);
        }
    }

    static boolean arcKey(String key) {
        return key.startsWith("academy.") || key.startsWith("marker.academy.")
            || key.startsWith("deed.academy_");
    }

    // ---- reporting ----

    public static List<String> status(ServerPlayer player) {
        StoryState s = StoryState.of(player);
        List<String> out = new ArrayList<>();
        AcademyRules.Scene scene = scene(player);
        out.add("Academy: " + (s.flag("academy.done") ? (s.flag("academy.skipped") ? "skipped" : "graduated")
                : s.flag("academy.started") ? "in progress" : "not started")
            + ", scene " + (scene == null ? "-" : scene.name())
            + ", level " + level(player) + ", eligible " + eligible(player, false));
        QuestMarkers.Marker grounds = QuestMarkers.get(s, "academy.grounds");
        if (grounds != null) out.add("Grounds " + grounds.x() + " " + grounds.y() + " " + grounds.z()
                + " in " + grounds.dimension() + ", facing " + s.counter("academy.grounds.yaw"));
        for (String quest : AcademyRules.QUESTS) {
            QuestConditions.State state = QuestService.state(player, quest);
            if (state == QuestConditions.State.NONE) continue;
            String objective = QuestService.currentObjective(player, quest);
            out.add("  " + quest + ": " + state + (objective.isEmpty() ? "" : " at " + objective));
        }
        List<Integer> leanings = AcademyRules.topLeanings(d -> s.counter(AcademyRules.lean(d)));
        out.add("Sena saved " + s.flag("academy.sena_saved")
            + ", turned back " + s.flag("academy.choice.turn_back")
            + ", obeyed " + s.flag("academy.choice.obey")
            + ", quiz " + s.counter("academy.quiz.correct")
            + ", leanings " + leanings
            + ", Tomoe affinity " + s.memory("tomoe", "affinity")
            + ", Daichi affinity " + s.memory("daichi", "affinity"));
        Set<String> placed = new LinkedHashSet<>();
        for (PlacedNpcs.Entry entry : AcademyWorld.owned(player)) placed.add(entry.npcId());
        out.add("Placed for them: " + placed + "; exercise " + FieldExercise.describe(player));
        return out;
    }

    // ---- kido --------------------------------------------------------------------------

    /**
     * Unlocks Shakkahō and Sai and puts each on the first empty move slot, unless it is
     * already on one.
     */
    public static void teachKido(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
        // The unlocked list may be stored bare or as a JSON-like array.
        Set<String> known = new LinkedHashSet<>();
        // Quotes and brackets are stripped so ["a","b"] and a,b read the same; both commas and
        // semicolons split entries.
        String raw = v.KidoUnlocked == null ? "" : v.KidoUnlocked.replace("\"", "")
            .replace("[", "").replace("]", "");
        for (String part : raw.split("[,;]")) if (!part.isBlank()) known.add(part.trim().toLowerCase(Locale.ROOT));
        known.add("shakkaho");
        known.add("sai");
        // Written back as a comma list, lower-cased, with duplicates dropped and order kept.
        v.KidoUnlocked = String.join(",", known);
        for (String spell : List.of("shakkaho", "sai")) assignSlot(v, spell);
        v.syncPlayerVariables(player);
    }

    private static void assignSlot(BleachcraftModVariables.PlayerVariables v, String spell) {
        String[] slots = {v.Move1, v.Move2, v.Move3, v.Move4, v.Move5};
        // A spell already on a slot, whatever its case, is not placed again.
        for (String slot : slots)
            if (spell.equalsIgnoreCase(slot == null ? "" : slot.trim())) return;
        // If all five slots are full the spell is unlocked but not placed on any slot.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || slots[i].isBlank()) {
                switch (i) {
                    case 0 -> v.Move1 = spell;
                    case 1 -> v.Move2 = spell;
                    case 2 -> v.Move3 = spell;
                    case 3 -> v.Move4 = spell;
                    default -> v.Move5 = spell;
                }
                return;
            }
        }
    }

    // ---- spawning ----------------------------------------------------------------------

    /** Spawns the souls or Hollows of one away site: district, child, hunt or exam_hollow. */
    public static void spawn(ServerPlayer player, String what) {
        AcademyWorld.Grounds grounds = grounds(player);
        if (grounds == null) return;
        // The scene to stamp with: the newest flagged scene if it is further along than the
        // recorded one (and the recorded one is not the exercise).
        AcademyRules.Scene recorded = scene(player);
        AcademyRules.Scene flagged = newestFlagged(StoryState.of(player));
        // The exercise blocks the flagged scene from replacing it, and DONE is never used as a
        // stamp.
        AcademyRules.Scene scene = flagged != null && flagged != AcademyRules.Scene.DONE
                && recorded != AcademyRules.Scene.EXERCISE
                && (recorded == null || flagged.ordinal() > recorded.ordinal())
            ? flagged : recorded;
        int stamp = scene == null ? 0 : scene.ordinal() + 1;
        ServerLevel level = grounds.level();
        // Seed from the player and site name, so the same site gives the same souls; each extra
        // soul adds its index.
        long seed = player.getUUID().getLeastSignificantBits() ^ what.hashCode();
        // One roll shared by every Hollow picked in this call.
        double roll = level.getRandom().nextDouble();
        IntFunction<String> pick = index ->
            AcademyRules.starterHollow(scene, index, roll, level.getRandom().nextDouble());
        switch (what) {
            case "district" -> {
                if (!active(player, "academy/konso_practice")) return;
                Vec3 there = awaySpot(player, grounds, "academy.district", AcademyRules.DISTRICT);
                if (!firstOrLoaded(player, level, what, there)) return;
                int sent = count(player, "academy/konso_practice", "konso");
                int souls = AcademyWorld.extras(player, e -> e.isAlive()
                    && e.entityTags().contains("bc_academy_district")).size();
                // Souls already sent on plus souls standing count against the total.
                int missing = Math.max(0, DISTRICT_SOULS - sent - souls);
                for (int i = 0; i < missing; i++) {
                    HumanNpcEntity soul = AcademyWorld.plus(player, level,
                        there.add(i * 3 - 3, 0, i % 2 * 3), false, seed + i, stamp);
                    if (soul != null) soul.addTag("bc_academy_district");
                }
                // The Hollow comes only with a full set of souls, meaning the first visit, so
                // topping up later adds no more Hollows.
                if (missing == DISTRICT_SOULS
                    && QuestService.currentObjective(player, "academy/konso_practice").equals("district"))
                    AcademyWorld.hollow(player, level, pick.apply(0), there.add(10, 0, 8), stamp, null);
            }
            case "child" -> {
                if (!active(player, "academy/lost_child")) return;
                // Once the child has been sent on, it is not spawned again.
                if (count(player, "academy/lost_child", "konso") > 0) return;
                Vec3 there = awaySpot(player, grounds, "academy.child", AcademyRules.CHILD);
                if (!firstOrLoaded(player, level, what, there)) return;
                if (!AcademyWorld.extras(player, e -> e.isAlive()
                        && e.entityTags().contains("bc_academy_child")).isEmpty()) return;
                HumanNpcEntity child = AcademyWorld.plus(player, level, there, true, seed, stamp);
                if (child != null) child.addTag("bc_academy_child");
                // Two Hollows while the child is still to be found.
                if (QuestService.currentObjective(player, "academy/lost_child").equals("find")) {
                    AcademyWorld.hollow(player, level, pick.apply(0), there.add(9, 0, 4), stamp, null);
                    AcademyWorld.hollow(player, level, pick.apply(1), there.add(-8, 0, 7), stamp, null);
                }
            }
            // After the first spawn the hunt waits for the site's chunk to be loaded, so standing
            // Hollows are counted before more are placed.
            case "hunt" -> {
                Vec3 there = awaySpot(player, grounds, "academy.hunt", AcademyRules.HUNT);
                if (!firstOrLoaded(player, level, what, there)) return;
                int need = huntKills(player);
                int standing = AcademyWorld.extras(player, e -> e.isAlive()
                    && e.entityTags().contains("bc_academy_hunt")).size();
                int missing = AcademyRules.huntMissing(need, standing);
                // Hollows alternate between the two points, so 3 missing puts two at the site and
                // one 4 blocks east and 3 south of it.
                Vec3[] pieces = {there, there.add(4, 0, 3)};
                for (int i = 0; i < missing; i++)
                    AcademyWorld.hollow(player, level, pick.apply(i),
                        pieces[i % pieces.length], stamp, "bc_academy_hunt");
            }
            case "exam_hollow" -> {
                if (!QuestService.currentObjective(player, "academy/exam_practical").equals("hollow")) return;
                Vec3 there = awaySpot(player, grounds, "academy.exam_hollow", AcademyRules.EXAM_HOLLOW);
                if (!firstOrLoaded(player, level, what, there)) return;
                if (!AcademyWorld.extras(player, e -> e.isAlive()
                        && e.entityTags().contains("bc_academy_exam")).isEmpty()) return;
                Mob exam = AcademyWorld.hollow(player, level, pick.apply(0), there, stamp,
                    "bc_academy_exam");
                BleachcraftMod.LOGGER.info("Academy exam Hollow for {}: {} at {}",
                    player.getGameProfile().name(),
                    exam == null ? "not placed" : exam.getType().getDescriptionId(),
                    BlockPos.containing(there).toShortString());
            }
            default -> BleachcraftMod.LOGGER.warn("academy_spawn: unknown '{}'", what);
        }
    }

    /**
     * True on the first spawn at a site, or later when the site's chunk has its entities
     * loaded, so existing spawns can be counted before more are placed.
     */
    private static boolean firstOrLoaded(ServerPlayer player, ServerLevel level, String what, Vec3 at) {
        StoryState s = StoryState.of(player);
        String key = "academy.spawned." + what;
        // The first call always succeeds and raises the flag; later calls need the site's chunk
        // loaded (block >> 4 gives the chunk) so standing spawns can be counted.
        if (s.flag(key) && !level.areEntitiesLoaded(ChunkPos.pack(
            (int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4))) return false;
        s.setFlag(key, true);
        return true;
    }

    /** The recorded kills of the hunt objective of Daichi's hunt quest. */
    private static int huntKills(ServerPlayer player) {
        return count(player, "academy/daichi_hunt", "hunt");
    }

    /** The recorded count of quest {@code questId} for the objective named {@code objective}. */
    private static int count(ServerPlayer player, String questId, String objective) {
        QuestDefinition quest = QuestRegistry.get(questId);
        QuestLog.Progress progress = QuestService.log(player).get(questId);
        int index = quest == null ? -1 : quest.indexOf(objective);
        // 0 when the quest, the objective or the player's progress is missing.
        return progress != null && index >= 0 ? progress.count(index) : 0;
    }

    /**
     * Works out the divisions of Tomoe and Daichi from the player's top leaning and their
     * affinity, and stores them.
     */
    static void recommend(ServerPlayer player) {
        StoryState s = StoryState.of(player);
        List<Integer> top = AcademyRules.topLeanings(d -> s.counter(AcademyRules.lean(d)));

        Integer first = top.isEmpty() ? null : top.getFirst();
        int tomoe = AcademyRules.classmateDivision("tomoe", s.memory("tomoe", "affinity"), first);
        int daichi = AcademyRules.classmateDivision("daichi", s.memory("daichi", "affinity"), first);
        s.set("academy.tomoe.division", tomoe);
        s.set("academy.daichi.division", daichi);

        if (!top.isEmpty()) {
            // The phrase is worked out but not used past this point.
            String said = top.size() == 1
                ? "the " + AcademyRules.ordinal(top.get(0)) + " Division"
                : "the " + AcademyRules.ordinal(top.get(0)) + " or the "
                    + AcademyRules.ordinal(top.get(1)) + " Division";
        }
    }

    // ---- small wrappers ---------------------------------------------------

    /** Runs {@code stones} after {@code ticks}, looking the player up again by id when it runs. */
    static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> stones) {
        MinecraftServer server = player.level().getServer();
        UUID id = player.getUUID();
        // Scheduled on the overworld whatever level the player is in; the player is looked up by
        // id when it runs so a rejoined player is still reached.
        KendoScheduler.runLater(server.overworld(), ticks, () -> {
            ServerPlayer now = server.getPlayerList().getPlayer(id);
            // A player who has left by then is skipped and the task is dropped.
            if (now == null) return;
            if (now.isAlive()) stones.accept(now);
            else later(now, 20, stones); // dead: try again after the respawn
        });
    }

    /** The entity with this id in any loaded level, or null. */
    @Nullable
    static Entity entity(MinecraftServer server, @Nullable UUID id) {
        if (id == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    static boolean active(ServerPlayer player, String quest) {
        QuestLog.Progress progress = QuestService.log(player).get(quest);
        return progress != null && progress.status() == QuestLog.Status.ACTIVE;
    }
}
