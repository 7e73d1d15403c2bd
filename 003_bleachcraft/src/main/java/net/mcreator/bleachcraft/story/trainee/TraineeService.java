/*
 * Runs a Quincy-only story arc for each player. It chooses and marks a training ground in the
 * Silbern dimension, moves the player there after a fade, and sets up each scene's NPCs, targets
 * and dummies. Progress lives in the player's StoryState under "quincy_trainee." keys: the
 * started, crossed, skipped and done flags, a scene counter holding ordinal + 1, and integer
 * markers for the grounds and course points. onCharacterReady leads to catchUp, and then to start
 * or waitingForCrossing; cross sets crossed and enters INDUCTION; onStoryChange and catchUp only
 * ever move the scene forward. finish, skip and reset tear down the cast and extras, and
 * later/laterAlive defer work by looking the player up again by UUID.
 */
package net.mcreator.bleachcraft.story.trainee;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.academy.AcademyRules;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.SkipRewards;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.OrderService;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.story.quest.StarterHollows;
import net.mcreator.bleachcraft.story.silbern.SilbernResidents;
import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.mcreator.bleachcraft.world.SilbernArrivalData;
import net.mcreator.bleachcraft.world.SilbernArrivalService;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/** Runtime orchestration for the Quincy Trainee arc. */
public final class TraineeService {
    /**
     * Ticks onCharacterReady waits before it reads story state, so a login or character creation
     * can settle first.
     */
    static final int START_DELAY = 60;
    /**
     * Ticks between a scene flag turning on and the scene being set up; also used before patrol
     * resolution and the resident refresh after finish.
     */
    static final int SCENE_DELAY = 40;
    /**
     * Ticks between the fade and sinking sound and the teleport in cross.
     */
    static final int CROSS_DELAY = 8;

    private TraineeService() {
    }

    /**
     * Runs after START_DELAY against whichever player instance is online then. A pending DONE
     * scene flag is finished first. Otherwise catchUp resumes progress, then the arc either starts
     * or re-places Brandt, and Silbern residents are ensured last.
     */
    public static void onCharacterReady(ServerPlayer player, boolean created) {
        // Null players and players not in a server level get nothing scheduled.
        if (player == null || !(player.level() instanceof ServerLevel)) return;
        later(player, START_DELAY, p -> {
            StoryState state = StoryState.of(p);
            // The DONE scene flag without the done flag means the last scene was reached but never
            // finalised; finish also schedules the resident refresh, so the return skips the call
            // below.
            if (state.flag(TraineeRules.Scene.DONE.flag()) && !state.flag("quincy_trainee.done")) {
                finish(p);
                return;
            }
            // catchUp runs before start; start refuses once the started flag is set, so a resumed
            // arc is never started twice.
            catchUp(p);
            if (eligible(p, created)) start(p);
            else waitingForCrossing(p);
            SilbernResidents.ensure(p);
        });
    }

    public static boolean quincy(ServerPlayer player) {
        return Factions.ofPlayer(player).main() == FactionIdentity.Faction.QUINCY;
    }

    /**
     * Floors the stored level, so 4.9 becomes 4; used both for eligibility and for the status
     * report.
     */
    static int level(ServerPlayer player) {
        return (int) Math.floor(BleachcraftModVariables.get(player).Level);
    }

    /**
     * Counts the player as in the tutorial while the character flow is open or while they are on
     * the tutorial island; the decision itself belongs to TraineeRules.shouldStart.
     */
    public static boolean eligible(ServerPlayer player, boolean created) {
        boolean tutorial = CharacterFlowService.isOpen(player) || TutorialIslandService.isOnIsland(player);
        return TraineeRules.shouldStart(quincy(player), tutorial, StoryState.of(player).flag("quincy_trainee.started"), level(player), created);
    }

    /**
     * Returns false with no state change if the arc has already started, the player is not Quincy,
     * or Silbern is not loaded. Grounds are computed before the started flag is set, so a failed
     * attempt can be retried later.
     */
    public static boolean start(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        if (state.flag("quincy_trainee.started")) return false;
        if (!quincy(player)) return false;
        AcademyWorld.Grounds grounds = makeGrounds(player);
        if (grounds == null) {
            BleachcraftMod.LOGGER.warn("Trainee arc: Silbern is not loaded; not started for {}", player.getGameProfile().name());
            return false;
        }
        state.setFlag("quincy_trainee.started", true);
        // This dimension string is stored with every marker; grounds() resolves it back to a
        // level.
        String dimension = grounds.level().dimension().identifier().toString();
        QuestMarkers.set(state, "quincy_trainee.grounds", dimension,
                (int) Math.floor(grounds.x()), (int) grounds.y(), (int) Math.floor(grounds.z()));
        // Markers hold only integers, so yaw is kept in its own counter, rounded to whole degrees
        // (for example 179.6 becomes 180).
        state.set("quincy_trainee.grounds.yaw", Math.round(grounds.yaw()));
        markers(state, grounds, dimension);
        // Brandt appears beside the player wherever they are now, not on the grounds; the crossing
        // moves the player later.
        placeBrandtHere(player);
        StoryArcs.onTraineeStart(player);
        // catchUp later reads this quest's "brandt" objective count to decide whether the crossing
        // is due.
        QuestService.start(player, "quincy_trainee/through_the_shadow", true);
        QuestService.track(player, "quincy_trainee/through_the_shadow");
        BleachcraftMod.LOGGER.info("Trainee arc started for {}; grounds {} {} {} in {}", player.getGameProfile().name(), Math.round(grounds.x()), Math.round(grounds.y()), Math.round(grounds.z()), dimension);
        return true;
    }

    /** The arc's grounds: the Silbern forum spot when present, else 18 blocks out from the first bonfire or the arrival column. */
    static AcademyWorld.@Nullable Grounds makeGrounds(ServerPlayer player) {
        ServerLevel silbern = player.level().getServer().getLevel(BleachDimensions.SILBERN);
        // A null return makes start log a warning and abort without setting any flag.
        if (silbern == null) return null;
        Vec3 forum = SilbernSpots.feet(silbern, SilbernSpots.FORUM_GROUNDS);
        // The forum spot wins whenever SilbernSpots finds standing room there; onForum later
        // recognises these coordinates.
        if (forum != null) return new AcademyWorld.Grounds(silbern, forum.x, forum.y, forum.z, SilbernSpots.FORUM_GROUNDS.yaw());
        List<BlockPos> bonfires = ArrivalBonfire.Data.get(silbern).bonfires();
        // Fallback order: the first recorded bonfire, then the stored arrival column, then
        // CITY_ARRIVAL_COLUMN.
        BlockPos base = !bonfires.isEmpty() ? bonfires.getFirst()
                : SilbernArrivalData.get(silbern).column().orElse(SilbernArrivalService.CITY_ARRIVAL_COLUMN);
        float yaw = 180.0F;
        // Starts from the block centre (+0.5 on x and z) and asks AcademyRules.toWorld for the
        // offset (0, 18) under yaw 180; the height comes from the surface below.
        double[] centre = AcademyRules.toWorld(base.getX() + 0.5, base.getZ() + 0.5, yaw, 0.0, 18.0);
        double y = AcademyWorld.surface(silbern, centre[0], centre[1]);
        return new AcademyWorld.Grounds(silbern, centre[0], y, centre[1], yaw);
    }

    /** Quest markers for the parade, the volley line and every course point, placed relative to the grounds. */
    static void markers(StoryState state, AcademyWorld.Grounds grounds, String dimension) {
        mark(state, grounds, dimension, "quincy_trainee.parade", TraineeRules.PARADE);
        mark(state, grounds, dimension, "quincy_trainee.volley", TraineeRules.VOLLEY_LINE);
        // Each course point is stored under its own name from courseMark(i), in list order.
        for (int i = 0; i < TraineeRules.COURSE.size(); i++) {
            mark(state, grounds, dimension, TraineeRules.courseMark(i), TraineeRules.COURSE.get(i));
        }
    }

    private static void mark(StoryState state, AcademyWorld.Grounds grounds, String dimension, String name, AcademyRules.Spot spot) {
        Vec3 at = grounds.at(spot);
        // Floors rather than casts, so a point at x = -3.2 is stored as -4, not -3.
        QuestMarkers.set(state, name, dimension, (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
    }

    /** The grounds as AcademyWorld sees them, recreated from the arc's own markers. Null before start or unloaded. */
    public static AcademyWorld.@Nullable Grounds grounds(ServerPlayer player) {
        // The returned value is built anew on each call; every call site re-reads it instead of
        // keeping one, so changed markers take effect.
        StoryState state = StoryState.of(player);
        QuestMarkers.Marker marker = QuestMarkers.get(state, "quincy_trainee.grounds");
        if (marker == null) return null;
        // Returns null when the marker's dimension has no loaded level, and callers then skip
        // their work.
        ServerLevel level = AcademyWorld.level(player.level().getServer(), marker.dimension());
        if (level == null) return null;
        return new AcademyWorld.Grounds(level, marker.x() + 0.5, marker.y(), marker.z() + 0.5, state.counter("quincy_trainee.grounds.yaw"));
    }

    /** Places Brandt three blocks in front of the player, facing them. */
    static void placeBrandtHere(ServerPlayer player) {
        // Any Brandt already placed is removed first, so at most one copy stands after this.
        TraineeWorld.remove(player, "brandt"::equals);
        ServerLevel level = player.level();
        float yaw = player.getYRot();
        // Three blocks ahead along the player's current yaw; the height is taken from the surface
        // at that column.
        double[] at = AcademyRules.toWorld(player.getX(), player.getZ(), yaw, 0.0, 3.0);
        // Yaw + 180 turns Brandt back toward the player.
        TraineeWorld.place(player, level, "brandt", new Vec3(at[0], AcademyWorld.surface(level, at[0], at[1]), at[1]), yaw + 180.0F);
    }

    /** Before the crossing: if Brandt is gone, place him beside the player again. */
    static void waitingForCrossing(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        // Acts only in the window after the start and before the crossing; a skipped arc also has
        // done set, so it is excluded.
        if (!state.flag("quincy_trainee.started") || state.flag("quincy_trainee.crossed") || state.flag("quincy_trainee.done")) return;
        if (!TraineeWorld.has(player, "brandt")) placeBrandtHere(player);
    }

    /** The crossing: a dark fade and a sinking sound, a teleport to the grounds' arrival spot, then the player faces
     * the grounds and the induction scene begins. */
    static void cross(ServerPlayer player) {
        AcademyWorld.Grounds grounds = grounds(player);
        if (grounds == null) return;
        // Warms the area around the grounds before the teleport that follows CROSS_DELAY ticks
        // later.
        SitePreload.warm(grounds.level(), BlockPos.containing(grounds.x(), grounds.y(), grounds.z()));
        // The fade cue is sent only when the player has a network connection.
        if (player.connection != null) PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(8, 16, 24));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.HEILIG_SCHATTEN_SINK.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        later(player, CROSS_DELAY, p -> {
            // Grounds are read again at fire time; if the markers were cleared in between, the
            // teleport is dropped.
            AcademyWorld.Grounds g = grounds(p);
            if (g == null) return;
            Vec3 at = g.at(TraineeRules.ARRIVAL);
            DimensionTravelHelper.teleportToExact(p, g.level().dimension(), BlockPos.containing(at));
            // After two more ticks the player is turned to face the grounds. The crossed flag is
            // set only here, so a player who logs out during the delays gets the crossing again
            // through catchUp.
            later(p, 2, q -> {
                face(q, g.yaw());
                q.level().playSound(null, q.getX(), q.getY(), q.getZ(), BleachSounds.HEILIG_SCHATTEN_EMERGE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                StoryState.of(q).setFlag("quincy_trainee.crossed", true);
                TraineeWorld.remove(q, "brandt"::equals);
                enterScene(q, TraineeRules.Scene.INDUCTION);
            });
        });
    }

    /** Catch-up on login: complete a pending crossing, or move on to the newest scene whose flag is set. */
    static void catchUp(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        // Nothing resumes for arcs that were never started, were skipped, or are finished.
        if (!state.flag("quincy_trainee.started") || state.flag("quincy_trainee.skipped") || state.flag("quincy_trainee.done")) return;
        if (!state.flag("quincy_trainee.crossed")) {
            AcademyWorld.Grounds g = grounds(player);
            // The crossing is pending only once the through_the_shadow quest has counted its
            // "brandt" objective at least once.
            if (g == null || progress(player, "quincy_trainee/through_the_shadow", "brandt") == 0) return;
            // A player in another level, or more than 32 blocks from the arrival spot, is sent
            // through the full crossing; one already close is just marked crossed and moved into
            // INDUCTION.
            if (player.level() != g.level() || player.position().distanceTo(g.at(TraineeRules.ARRIVAL)) > 32) {
                cross(player);
            } else {
                state.setFlag("quincy_trainee.crossed", true);
                TraineeWorld.remove(player, "brandt"::equals);
                enterScene(player, TraineeRules.Scene.INDUCTION);
            }
            return;
        }
        TraineeRules.Scene newest = null;
        // Walks the scenes in declaration order, so the last one with its flag set wins; PATROL is
        // never chosen here.
        for (TraineeRules.Scene s : TraineeRules.Scene.values()) if (s != TraineeRules.Scene.PATROL && state.flag(s.flag())) newest = s;
        TraineeRules.Scene now = scene(player);
        // Moves forward only. For example, a stored scene of INDUCTION with the EXAM flag set
        // enters EXAM, while a stored scene past the newest flag changes nothing.
        if (newest != null && (now == null || now.ordinal() < newest.ordinal())) {
            BleachcraftMod.LOGGER.info("Trainee scene caught up for {}: {} to {}", player.getGameProfile().name(), now, newest);
            if (newest == TraineeRules.Scene.DONE) finish(player); else enterScene(player, newest);
        }
    }

    static void face(ServerPlayer player, float yaw) {
        if (player.level() instanceof ServerLevel level) {
            // An empty relative set makes this an absolute teleport to the current position; only
            // the yaw and a pitch of 5 change.
            player.teleportTo(level, player.getX(), player.getY(), player.getZ(), Set.of(), yaw, 5.0F, false);
        }
    }

    public static TraineeRules.@Nullable Scene scene(ServerPlayer player) {
        // The counter holds ordinal + 1 as written by enterScene, finish and skip; byCounter maps
        // it back.
        return TraineeRules.Scene.byCounter(StoryState.of(player).counter("quincy_trainee.scene"));
    }

    /** Sets up the scene: the cast at their spots on the grounds, plus the targets and dummies the scene's tests use.
     * Re-running converges: only what the scene needs stays, and it stays. */
    public static void enterScene(ServerPlayer player, TraineeRules.Scene scene) {
        StoryState state = StoryState.of(player);
        // The scene is recorded before the grounds are checked, so it advances even when the
        // grounds level is unavailable and no entities are placed.
        state.set("quincy_trainee.scene", scene.ordinal() + 1);
        int stamp = scene.ordinal() + 1;
        // Extras whose stamp differs from this scene's (or that have no stamp) are cleared; those
        // from the same scene stay.
        TraineeWorld.clearExtras(player, e -> e.getPersistentData().getIntOr("bc_trainee_scene", 0) != stamp);
        endSpar(player);
        // The soulweaver quest is untracked on every scene change by tracking an empty id.
        if ("quincy_trainee/soulweaver".equals(QuestService.log(player).tracked())) QuestService.track(player, "");
        AcademyWorld.Grounds grounds = grounds(player);
        if (grounds == null) return;
        boolean patrolOver = scene.ordinal() > TraineeRules.Scene.PATROL.ordinal();
        List<String> cast = TraineeRules.cast(scene, state.flag("quincy_trainee.rhea_saved"), patrolOver);
        String here = grounds.level().dimension().identifier().toString();
        for (PlacedNpcs.Entry entry : TraineeWorld.owned(player)) {
            boolean ours = TraineeNpcs.isTrainee(entry.npcId());
            // Trainee NPCs that are not in this scene's cast, or that stand in a dimension other
            // than the grounds', are removed; owned NPCs of other kinds are left alone.
            if (ours && (!cast.contains(entry.npcId()) || !entry.dimension().equals(here))) {
                TraineeWorld.removeEntity(player, entry.entity());
            }
        }
        boolean forum = onForum(grounds);
        for (String id : cast) {
            // On the forum grounds, some NPCs take fixed Silbern spots; elsewhere, or when the
            // spot has no feet position, the generic grounds spot is used.
            SilbernSpots.Spot fixed = forum ? fixedSpot(id, scene) : null;
            Vec3 fixedAt = fixed == null ? null : SilbernSpots.feet(grounds.level(), fixed);
            HumanNpcEntity there = TraineeWorld.find(player, id);
            // An NPC more than 8 blocks from its fixed spot is removed and placed again; for
            // example Askin found 12 blocks from ASKIN_DOOR returns to the door. An NPC already
            // standing within range is kept.
            if (fixedAt != null && there != null && there.position().distanceTo(fixedAt) > 8) {
                TraineeWorld.remove(player, id::equals);
            } else if (TraineeWorld.has(player, id)) {
                continue;
            }
            if (fixedAt != null) {
                TraineeWorld.place(player, grounds.level(), id, fixedAt, fixed.yaw());
            } else {
                // Generic placement takes both position and facing from the scene-independent spot
                // for this id, transformed by the grounds.
                AcademyRules.Spot spot = TraineeRules.spot(id);
                TraineeWorld.place(player, grounds.level(), id, grounds.at(spot), grounds.facing(spot));
            }
        }
        List<AcademyRules.Spot> extras = new ArrayList<>();
        if (scene == TraineeRules.Scene.INDUCTION || scene == TraineeRules.Scene.INSPECTION) extras.add(TraineeRules.JUDGEMENT_TARGET);
        if (scene == TraineeRules.Scene.EXAM) extras.addAll(TraineeRules.RANGE_TARGETS);
        if (scene == TraineeRules.Scene.DISCIPLINES) {
            extras.addAll(TraineeRules.RANGE_TARGETS);
            // Off the forum the generated Blut dummies and Ginto targets are used. On the forum
            // the fixed Askin targets and Bazz-B dummies are used instead, and any spot whose feet
            // position is null is skipped.
            if (!forum) {
                extras.addAll(TraineeRules.BLUT_DUMMIES);
                extras.addAll(TraineeRules.GINTO_TARGETS);
            } else {
                List<SilbernSpots.Spot> own = new ArrayList<>(List.of(SilbernSpots.ASKIN_TARGETS));
                own.addAll(List.of(SilbernSpots.BAZZ_B_DUMMIES));
                for (SilbernSpots.Spot s : own) {
                    Vec3 at = SilbernSpots.feet(grounds.level(), s);
                    if (at != null) TraineeWorld.dummy(player, grounds.level(), at, s.yaw(), stamp);
                }
            }
        }
        for (AcademyRules.Spot spot : extras) {
            // Every extra is stamped with the scene so that a later enterScene can tell which
            // extras to clear.
            TraineeWorld.dummy(player, grounds.level(), grounds.at(spot), grounds.facing(spot), stamp);
        }
        BleachcraftMod.LOGGER.info("Trainee scene {} for {}", scene, player.getGameProfile().name());
    }

    /** Whether these grounds are the Silbern forum spot itself. */
    static boolean onForum(AcademyWorld.Grounds grounds) {
        // Only x and z are compared, each within one block of the forum spot's centre, and only in
        // Silbern; the y value is ignored.
        return grounds.level().dimension().equals(BleachDimensions.SILBERN)
                && Math.abs(grounds.x() - (SilbernSpots.FORUM_GROUNDS.x() + 0.5)) < 1.0
                && Math.abs(grounds.z() - (SilbernSpots.FORUM_GROUNDS.z() + 0.5)) < 1.0;
    }

    /** On the forum grounds, these NPCs stand at fixed Silbern spots rather than the generated grounds positions. */
    static SilbernSpots.@Nullable Spot fixedSpot(String id, TraineeRules.Scene scene) {
        // Haschwalth and Quilge use courtyard spots only in the OATH scene; Askin and Bazz-B use
        // fixed spots in every scene.
        if (scene == TraineeRules.Scene.OATH && "haschwalth".equals(id)) return SilbernSpots.COURTYARD_HASCHWALTH;
        if (scene == TraineeRules.Scene.OATH && "quilge".equals(id)) return SilbernSpots.COURTYARD_QUILGE;
        if ("askin".equals(id)) return SilbernSpots.ASKIN_DOOR;
        if ("bazz_b".equals(id)) return SilbernSpots.BAZZ_B_COURT;
        return null;
    }

    /** Reacts to a story flag being set: the patrol ending resolves the field, a scene flag moves the arc on to that scene. */
    static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
        // Reacts only to flags turning on (after == 1); counter changes and flags being cleared
        // are ignored.
        if (player == null || change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1) return;
        if ("quincy_trainee.patrol.over".equals(change.key())) {
            // The patrol ending resolves the field after SCENE_DELAY, waiting for the player to be
            // alive.
            laterAlive(player, SCENE_DELAY, TraineeField::resolve);
            return;
        }
        TraineeRules.Scene scene = TraineeRules.Scene.byFlag(change.key());
        // Flags that name no scene, and the PATROL flag, do not advance the arc.
        if (scene == null || scene == TraineeRules.Scene.PATROL) return;
        laterAlive(player, SCENE_DELAY, p -> {
            StoryState now = StoryState.of(p);
            if (!now.flag("quincy_trainee.started") || now.flag("quincy_trainee.skipped")) return;
            TraineeRules.Scene at = scene(p);
            // The state is checked again when the task fires, so a duplicate flag or a scene that
            // is already past is never re-entered.
            if (at != null && at.ordinal() >= scene.ordinal()) return;
            if (scene == TraineeRules.Scene.DONE) finish(p); else enterScene(p, scene);
        });
    }

    /** Starts a spar between the NPC and the player. */
    static void spar(ServerPlayer player, HumanNpcEntity npc) {
        if (player == null || npc == null || !npc.isAlive()) return;
        // AI is switched on before the spar starts.
        npc.setNoAi(false);
        npc.spar(player);
        player.sendSystemMessage(Component.literal("Hold Blut Vene. Keep taking his blows.").withStyle(ChatFormatting.YELLOW), true);
    }

    /** The practical exam's Hollow at the exam spot, spawned once the exam reaches its hollow objective. */
    static @Nullable Entity examHollow(ServerPlayer player) {
        AcademyWorld.Grounds grounds = grounds(player);
        // Returns null unless the practical exam's current objective is "hollow".
        if (grounds == null || !"hollow".equals(QuestService.currentObjective(player, "quincy_trainee/exam_practical"))) return null;
        // An exam Hollow that is still alive is returned rather than spawned again, so repeated
        // calls keep a single one.
        List<Entity> standing = TraineeWorld.extras(player, e -> e.isAlive() && e.entityTags().contains("bc_trainee_exam"));
        if (!standing.isEmpty()) return standing.getFirst();
        TraineeRules.Scene scene = scene(player);
        double roll = grounds.level().getRandom().nextDouble();
        // A 35% chance picks a beast-type Hollow, otherwise a demi type; a separate roll chooses
        // within the pool.
        String type = grounds.level().getRandom().nextDouble() < 0.35 ? StarterHollows.pick(StarterHollows.BEAST, 0, roll) : StarterHollows.pick(StarterHollows.DEMI, 0, roll);
        // The scene stamp is ordinal + 1, or 0 when no scene is stored, matching the stamps
        // enterScene gives extras.
        return TraineeWorld.hollow(player, grounds.level(), type, grounds.at(TraineeRules.EXAM_HOLLOW), scene == null ? 0 : scene.ordinal() + 1, "bc_trainee_exam");
    }

    static void showExamHollow(ServerPlayer player) {
        Entity hollow = examHollow(player);
        if (hollow == null) return;
        hollow.setGlowingTag(true);
        player.sendSystemMessage(Component.literal("The exam's Hollow is at the far corner of the parade ground, glowing. Destroy it, then report to Quilge.").withStyle(ChatFormatting.YELLOW));
    }
    static void endSpar(ServerPlayer player) {
        HumanNpcEntity npc = TraineeWorld.find(player, "bazz_b");
        // Passing null ends the spar on Bazz-B if he is placed; with no Bazz-B nothing happens.
        if (npc != null) npc.spar(null);
    }

    static void teachGinto(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        Set<String> known = new LinkedHashSet<>();
        // The stored list may carry quotes and brackets. They are stripped, the text is split on
        // commas or semicolons, and blank tokens are dropped.
        String raw = vars.QuincyKidoUnlocked == null ? "" : vars.QuincyKidoUnlocked.replace("\"", "").replace("[", "").replace("]", "");
        for (String token : raw.split("[,;]")) {
            // Tokens are trimmed and lower-cased into an insertion-ordered set, so
            // "[\"Licht\",\"Heizen\"]" becomes licht and heizen with no duplicate heizen.
            if (!token.isBlank()) known.add(token.trim().toLowerCase(Locale.ROOT));
        }
        known.add("heizen");
        // The list is rewritten comma-joined without brackets or quotes.
        vars.QuincyKidoUnlocked = String.join(",", known);
        assignSlot(vars, "heizen");
        // Variables are synced after both the list and the slot change.
        vars.syncPlayerVariables(player);
    }

    private static void assignSlot(BleachcraftModVariables.PlayerVariables vars, String spell) {
        String[] moves = {vars.Move1, vars.Move2, vars.Move3, vars.Move4, vars.Move5};
        // A spell already in any slot (ignoring case and surrounding spaces) leaves the slots
        // unchanged.
        for (String move : moves) {
            if (spell.equalsIgnoreCase(move == null ? "" : move.trim())) return;
        }
        // The first null or blank slot from Move1 to Move5 takes the spell.
        for (int i = 0; i < moves.length; i++) {
            if (moves[i] == null || moves[i].isBlank()) {
                switch (i) {
                    case 0 -> vars.Move1 = spell;
                    case 1 -> vars.Move2 = spell;
                    case 2 -> vars.Move3 = spell;
                    case 3 -> vars.Move4 = spell;
                    default -> vars.Move5 = spell;
                }
                return;
            }
        }
        // With all five slots full, Move5 is overwritten.
        vars.Move5 = spell;
    }

    static void finish(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        // Sets the done flag and the DONE scene counter before teardown, so catchUp and
        // onStoryChange stop acting on this arc.
        state.setFlag("quincy_trainee.done", true);
        state.set("quincy_trainee.scene", TraineeRules.Scene.DONE.ordinal() + 1);
        endSpar(player);
        TraineeDuels.endFor(player);
        TraineeField.end(player);
        // Removes every trainee NPC and every extra regardless of stamp.
        TraineeWorld.remove(player, TraineeNpcs::isTrainee);
        TraineeWorld.clearExtras(player, e -> true);
        // Silbern residents are ensured after SCENE_DELAY, once the cast has been removed.
        later(player, SCENE_DELAY, SilbernResidents::ensure);
    }

    public static void oath(ServerPlayer player) {
        grantHat(player);
        grantDenreishinki(player);
    }
    static void grantHat(ServerPlayer player) {
        // One hat is added on each call; it is equipped only when the catalog knows the wearable.
        BleachInventoryService.addVirtualItemCountSilent(player, "gear:quincy_hat", 1);
        BleachWearableCatalog.Wearable hat = BleachWearableCatalog.get("quincy_hat");
        if (hat != null) BleachInventoryService.equipGearSlot(player, hat.slot().id(), "quincy_hat");
    }
    static void grantDenreishinki(ServerPlayer player) {
        // The item is added only when the player holds none, so repeated oaths do not stack it.
        if (BleachInventoryService.getVirtualItemCount(player, "item:denreishinki") <= 0) {
            BleachInventoryService.addVirtualItemCountSilent(player, "item:denreishinki", 1);
        }
        // Orders are refreshed even when no item was added.
        OrderService.refresh(player);
    }

    /** Skips the arc: marks it done, pays the skip rewards for its quests, resets any quest not completed, and
     * removes the cast and extras. */
    public static void skip(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        // started is set along with skipped and done, so start will not begin the arc again
        // afterwards.
        state.setFlag("quincy_trainee.started", true);
        state.setFlag("quincy_trainee.skipped", true);
        state.setFlag("quincy_trainee.done", true);
        state.set("quincy_trainee.scene", TraineeRules.Scene.DONE.ordinal() + 1);
        endSpar(player);
        TraineeDuels.endFor(player);
        TraineeField.end(player);
        // Rewards are paid for the whole quest list before any quest is reset.
        SkipRewards.pay(player, TraineeRules.QUESTS);
        for (String quest : TraineeRules.QUESTS) {
            // Completed quests keep their state; any other state is reset.
            if (QuestService.state(player, quest) != QuestConditions.State.COMPLETE) QuestService.reset(player, quest);
        }
        TraineeWorld.remove(player, TraineeNpcs::isTrainee);
        TraineeWorld.clearExtras(player, e -> true);
    }

    public static void restart(ServerPlayer player) {
        // start may still return false here (for example a non-Quincy player or an unloaded
        // Silbern), leaving the arc reset but not started.
        reset(player);
        start(player);
    }

    public static void reset(ServerPlayer player) {
        endSpar(player);
        TraineeDuels.endFor(player);
        TraineeField.end(player);
        TraineeWorld.remove(player, TraineeNpcs::isTrainee);
        TraineeWorld.clearExtras(player, e -> true);
        // Resets every arc quest, including completed ones, unlike skip.
        for (String quest : TraineeRules.QUESTS) QuestService.reset(player, quest);
        StoryState state = StoryState.of(player);
        for (String flag : state.flags()) {
            // Matching flags and counters are set to false or 0 rather than deleted.
            if (arcKey(flag)) state.setFlag(flag, false);
        }
        for (String counter : state.counters()) {
            if (arcKey(counter)) state.set(counter, 0);
        }
        for (String npc : TraineeNpcs.IDS) {
            // Every memory value of every trainee NPC is zeroed.
            for (String key : state.memoryKeys(npc)) state.setMemory(npc, key, 0);
        }
    }

    static boolean arcKey(String key) {
        // A key belongs to the arc if it has one of three prefixes: the arc's own keys, its marker
        // keys, or trainee deed keys.
        return key.startsWith("quincy_trainee.") || key.startsWith("marker.quincy_trainee.") || key.startsWith("deed.trainee_");
    }

    public static List<String> status(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        List<String> out = new ArrayList<>();
        TraineeRules.Scene scene = scene(player);
        // done with skipped reads "skipped", done alone reads "done", started reads "in progress",
        // otherwise "not started". Eligibility is checked as if the character had not just been
        // created.
        out.add("Trainee arc: " + (state.flag("quincy_trainee.done") ? state.flag("quincy_trainee.skipped") ? "skipped" : "done" : state.flag("quincy_trainee.started") ? "in progress" : "not started") + ", scene " + (scene == null ? "-" : scene.name()) + ", crossed " + state.flag("quincy_trainee.crossed") + ", level " + level(player) + ", eligible " + eligible(player, false));
        QuestMarkers.Marker grounds = QuestMarkers.get(state, "quincy_trainee.grounds");
        if (grounds != null) out.add("Grounds " + grounds.x() + " " + grounds.y() + " " + grounds.z() + " in " + grounds.dimension() + ", facing " + state.counter("quincy_trainee.grounds.yaw"));
        for (String quest : TraineeRules.QUESTS) {
            QuestConditions.State questState = QuestService.state(player, quest);
            // Quests the player has never touched are left out of the report.
            if (questState == QuestConditions.State.NONE) continue;
            String objective = QuestService.currentObjective(player, quest);
            out.add("  " + quest + ": " + questState + (objective.isEmpty() ? "" : " at " + objective));
        }
        // The Mila and Tobias affinities are read from NPC memory.
        out.add("Mila affinity " + state.memory("mila", "affinity") + ", Tobias affinity " + state.memory("tobias", "affinity") + ", holding Vene " + QuestService.holdingVene(player.getUUID()));
        Set<String> placed = new LinkedHashSet<>();
        // Lists each trainee NPC placed for this player once, in placement order.
        for (PlacedNpcs.Entry entry : TraineeWorld.owned(player)) if (TraineeNpcs.isTrainee(entry.npcId())) placed.add(entry.npcId());
        out.add("Placed for them: " + placed);
        return out;
    }

    static @Nullable Entity entity(MinecraftServer server, @Nullable UUID id) {
        if (id == null) return null;
        // Searches every loaded level and returns the first entity with this UUID; a null id
        // returns null at once.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    static boolean active(ServerPlayer player, String quest) {
        QuestLog.Progress progress = QuestService.log(player).get(quest);
        // True only when a log entry exists and its status is ACTIVE.
        return progress != null && progress.status() == QuestLog.Status.ACTIVE;
    }

    static int progress(ServerPlayer player, String quest, String objective) {
        QuestLog.Progress progress = QuestService.log(player).get(quest);
        QuestDefinition definition = QuestRegistry.get(quest);
        int index = definition == null ? -1 : definition.indexOf(objective);
        // Returns 0 when the quest is not in the log, is not registered, or has no such objective;
        // otherwise the count stored at that objective's index.
        return progress == null || index < 0 ? 0 : progress.count(index);
    }

    static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
        MinecraftServer server = player.level().getServer();
        UUID id = player.getUUID();
        // Scheduled on the overworld regardless of the player's current level.
        KendoScheduler.runLater(server.overworld(), ticks, () -> {
            // The player is looked up again by UUID at fire time, because the captured instance
            // can be stale after a respawn or relog.
            ServerPlayer now = server.getPlayerList().getPlayer(id);
            // The action is dropped if the player is offline or dead at that moment.
            if (now != null && now.isAlive()) action.accept(now);
        });
    }

    /** Like later, but if the player is dead when it fires, it retries every 20 ticks until they are alive again. */
    static void laterAlive(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
        MinecraftServer server = player.level().getServer();
        UUID id = player.getUUID();
        KendoScheduler.runLater(server.overworld(), ticks, () -> {
            ServerPlayer now = server.getPlayerList().getPlayer(id);
            // Players who are offline are dropped with no retry.
            if (now == null) return;
            // While the player is dead, retries every 20 ticks for as long as they stay online.
            if (now.isAlive()) action.accept(now); else laterAlive(now, 20, action);
        });
    }
}
