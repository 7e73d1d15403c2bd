package net.mcreator.bleachcraft.story.quest;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.combat.control.BossControlPolicy;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
import net.mcreator.bleachcraft.story.arrancar.GinTest;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.hollow.AizenTrial;
import net.mcreator.bleachcraft.story.hollow.HollowMissionData;
import net.mcreator.bleachcraft.story.lasnoches.CenizaHearth;
import net.mcreator.bleachcraft.story.lasnoches.LasNochesPlaces;
import net.mcreator.bleachcraft.story.lasnoches.LasNochesStage;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.trainee.TraineeWorld;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.RaceHomeRespawn;
import net.mcreator.bleachcraft.world.bonfire.BonfireIndex;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the quest waypoint: turns each player's tracked quest into a target and sends it
 * to the client when it changes.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class QuestWaypoints {
    /** How often, in ticks, each player's waypoint is recomputed. */
    static final int REFRESH_TICKS = 20;

    /** Radius of the local entity search around the player. */
    static final double TARGET_RANGE = 128.0;

    /** What we last sent each player, so a steady state costs nothing on the wire. */
    private static final Map<UUID, QuestWaypointPayload> SENT = new ConcurrentHashMap<>();
    /** Each player's quest and stage, plus where it last pointed, kept while the target is out of sight. */
    private static final Map<UUID, Seen> SEEN = new ConcurrentHashMap<>();
    private record Seen(String quest, int stage, QuestWaypointPayload at) {}

    /** What concrete target a quest objective points at, resolved fresh against the world. */
    public record Goal(Goal.Kind kind, String key, String dimension, double x, double y, double z) {
        public enum Kind { MARKER, POSITION, NPC, TAG, ENTITY, BONFIRE, NODE, DIMENSION, BIOME, HUNT, FACTION, SOUL }
    }

    private QuestWaypoints() {}

    /** The quest the compass follows: the one you pinned, else the first you hold. Null when idle. */
    static @Nullable String trackedQuest(QuestLog log) {
        var active = log.active();
        // A pin counts only while that quest is still active. A stale pin falls back to the first
        // active quest.
        if (!log.tracked().isEmpty() && active.contains(log.tracked())) return log.tracked();
        return active.isEmpty() ? null : active.getFirst();
    }

    /**
     * Where the current objective of this quest points. Null for an order, for a quest with no
     * current objective, and for objectives that name no place.
     */
    public static @Nullable Goal goal(@Nullable QuestDefinition quest, QuestLog.@Nullable Progress progress) {
        // Orders never get a goal.
        if (quest == null || progress == null || quest.isOrder()) return null;
        QuestDefinition.Objective now = QuestRules.current(quest, progress);
        if (now == null) return null;
        return switch (now.type()) {
            case TALK_TO -> npc(now.npc());
            case TURN_IN -> npc(QuestRules.turnInNpc(quest, now));
            case STRIKE, CAST -> target(now.kill());
            case KILL -> target(now.kill());
            // A KONSO with no kill target points at any lost soul.
            case KONSO -> now.kill() == null ? LOST_SOUL : target(now.kill());
            // Precedence is a hunt key, then an interaction tag, then a keyed node or area, then
            // the objective's NPC. The first three apply only when the objective names no NPC.
            case INTERACT -> HUNT_KEYS.contains(now.key()) && now.npc().isEmpty() && now.area() == null
                    ? HUNT // a prey animal: no fixed place, point for the hunting grounds
                    // An objective keyed to a tagged entity points at the entity carrying the tag.
                    : INTERACT_TAGS.containsKey(now.key()) && now.npc().isEmpty() && now.area() == null
                            ? new Goal(Goal.Kind.TAG, INTERACT_TAGS.get(now.key()), "", 0, 0, 0)
                            // A keyed node inside a reachable area points at the node, else at the area.
                            : now.area() != null && now.npc().isEmpty() ? !now.key().isEmpty()
                            && area(now.area()) != null
                            ? new Goal(Goal.Kind.NODE, now.key(), "", 0, 0, 0) : area(now.area())
                            : npc(now.npc());
            case SURVIVE -> now.npc().isEmpty() ? area(now.area()) : npc(now.npc());
            case EXPLORE -> nearBonfire(now.area())
                    ? new Goal(Goal.Kind.BONFIRE, "", "", 0, 0, 0)
                    : area(now.area());
            case REST -> new Goal(Goal.Kind.BONFIRE, "", "", 0, 0, 0);
            case CAPTURE_POINT -> area(now.area());
            // An area wins. Without one, only a prey-hunting key points for the hunting grounds.
            case EVOLUTION -> now.area() != null ? area(now.area())
                    : HollowMissionData.huntsPrey(now.key()) ? HUNT : null;
            default -> null;
        };
    }

    /** Interaction objective keys mapped to the entity tag that marks their spot. */
    static final Map<String, String> INTERACT_TAGS =
            Map.of("hear_reishi", "bc_hear_reishi");

    /** Points at the nearest lost soul. */
    private static final Goal LOST_SOUL = new Goal(Goal.Kind.SOUL, "", "", 0, 0, 0);

    /** A plus-archetype human NPC not yet sent on and not under an order. */
    static boolean lostSoul(Entity entity) {
        // An NPC tagged bc_order is excluded even when it is otherwise a lost soul.
        return entity instanceof HumanNpcEntity npc
                && npc.archetype() != null && npc.archetype().plus()
                && !npc.sentOn()
                && !entity.entityTags().contains("bc_order");
    }

    /** A prey objective: it names no spot, only that the quest hunts. */
    private static final Goal HUNT = new Goal(Goal.Kind.HUNT, "", "", 0, 0, 0);

    /** The dimensions a hunt takes place in. */
    static final Set<String> HUNTING_GROUNDS =
            Set.of("minecraft:overworld", "bleachcraft:hueco_mundo");
    /** The Interaction objective keys that send the player hunting. */
    static final Set<String> HUNT_KEYS = Set.of("hear_kill");

    /** Horizontal distance within which a kill objective's site counts as reached. */
    static final double SITE_REACHED = 48;

    /** Score penalty that ranks anything in another dimension behind everything in this one. */
    private static final double OTHER_DIMENSION = 1.0E12;

    /** True for a bare area that names only the reishi bonfire block: the player should go to a bonfire. */
    private static boolean nearBonfire(QuestDefinition.@Nullable Area area) {
        // Only an area with no site, marker or position that names the bonfire block qualifies.
        return area != null && !area.site() && area.marker().isEmpty() && !area.hasPosition()
                && "bleachcraft:reishi_bonfire".equals(area.block());
    }

    /** A scripted location as a goal, or null for a site or an area that names no place. */
    static @Nullable Goal area(QuestDefinition.@Nullable Area area) {
        // Sites yield no goal here. Precedence is marker, then position, then biome, then bare
        // dimension.
        if (area == null || area.site()) return null;
        if (!area.marker().isEmpty()) {
            return new Goal(Goal.Kind.MARKER, area.marker(), area.dimension(), 0, 0, 0);
        }
        if (area.hasPosition()) {
            return new Goal(Goal.Kind.POSITION, "", area.dimension(), area.x(), area.y(), area.z());
        }
        if (!area.biome().isEmpty()) {
            return new Goal(Goal.Kind.BIOME, area.biome(), area.dimension(), 0, 0, 0);
        }
        if (!area.dimension().isEmpty()) {
            return new Goal(Goal.Kind.DIMENSION, "", area.dimension(), 0, 0, 0);
        }
        return null;
    }

    private static @Nullable Goal npc(@Nullable String npcId) {
        return npcId == null || npcId.isEmpty() ? null : new Goal(Goal.Kind.NPC, npcId, "", 0, 0, 0);
    }

    /**
     * Precedence is NPC, then tag, then faction, then entity ids. A faction is used only when no
     * entity ids are listed.
     */
    private static @Nullable Goal target(QuestDefinition.@Nullable KillTarget kill) {
        if (kill == null) return null;
        if (!kill.npc().isEmpty()) return npc(kill.npc());
        if (!kill.tag().isEmpty()) return new Goal(Goal.Kind.TAG, kill.tag(), "", 0, 0, 0);
        // A faction goal is the faction's name, with ":hostile" appended when only hostiles count.
        if (kill.entities().isEmpty() && kill.faction() != null)
            return new Goal(Goal.Kind.FACTION,
                    kill.faction().name() + (kill.hostileOnly() ? ":hostile" : ""), "", 0, 0, 0);
        // Entity type ids, comma-separated.
        return kill.entities().isEmpty() ? null
                : new Goal(Goal.Kind.ENTITY, String.join(",", kill.entities()), "", 0, 0, 0);
    }

    // ===== Resolution (server side) ===========================================================

    /** The waypoint for the player's tracked quest, or none when tracking is off. */
    public static QuestWaypointPayload resolve(ServerPlayer player) {
        if (QuestService.log(player).untracked()) return QuestWaypointPayload.NONE;
        return lookUp(player);
    }

    /** Where the tracked quest asks the player to go now, else nothing. */
    private static QuestWaypointPayload lookUp(ServerPlayer player) {
        // No waypoint during a trial fight.
        if (AizenTrial.inFight(player) || GinTest.fighting(player)) return QuestWaypointPayload.NONE;
        var log = QuestService.log(player);
        // With no valid pin, a guide NPC takes precedence over the first active quest.
        if (log.tracked().isEmpty() || !log.active().contains(log.tracked())) {
            String guide = QuestNpcMarkers.guideNpc(player, log);
            QuestWaypointPayload talk = guide == null ? QuestWaypointPayload.NONE : npc(player, guide);
            if (talk.present()) return talk;
        }
        String id = trackedQuest(log);
        // No waypoint while the player is under the level this story step needs.
        if (id != null && StoryArcs.stepLevelNeeded(player, id) > 0) return QuestWaypointPayload.NONE;
        QuestDefinition quest = id == null ? null : QuestRegistry.get(id);
        if (quest != null && !quest.isOrder() && log.get(id) != null) {
            QuestWaypointPayload palace = LasNochesPlaces.waypoint(player, QuestRules.current(quest, log.get(id)));
            if (palace.present()) return palace;
        }
        Goal target = id == null ? null : goal(quest, log.get(id));
        if (target == null || !(player.level() instanceof ServerLevel level)) return QuestWaypointPayload.NONE;
        if (target.kind() == Goal.Kind.NODE) {
            // The player's own node while it stands nearby, else the objective's area.
            var key = target.key();
            // Matches only this player's node whose key equals the objective key, within
            // TARGET_RANGE.
            QuestWaypointPayload node = nearest(player, level, e -> e instanceof Interaction
                    && key.equals(e.getPersistentData().getStringOr("bc_trainee_node", ""))
                    && TraineeWorld.ownedBy(e, player.getUUID()));
            if (node.present()) return node;
            // A NODE goal is only built when the objective's area resolves, so this normally
            // yields that area.
            target = area(QuestRules.current(quest, log.get(id)).area());
            if (target == null) return QuestWaypointPayload.NONE;
        }
        if (target.kind() == Goal.Kind.BONFIRE) {
            QuestWaypointPayload hearth = CenizaHearth.waypoint(player, id);
            if (hearth.present()) return hearth;
        }
        QuestWaypointPayload waypoint = place(player, level, target);
        // An NPC that cannot be found falls back to the objective's area.
        if (target.kind() == Goal.Kind.NPC && !waypoint.present()) {
            QuestDefinition.Objective now = QuestRules.current(quest, log.get(id));
            Goal where = now == null ? null : area(now.area());
            // With no area to fall back on, the empty NPC waypoint is returned.
            return where == null ? waypoint : place(player, level, where);
        }
        if (target.kind() == Goal.Kind.TAG || target.kind() == Goal.Kind.ENTITY) {
            // target is non-null here, and goal() returns null for a null progress, so log.get(id)
            // is non-null.
            int advancedAt = log.get(id).stage();
            QuestDefinition.Objective now = QuestRules.current(quest, log.get(id));
            if (now != null && (now.type() == ObjectiveType.KILL || now.type() == ObjectiveType.CAST
                    || now.type() == ObjectiveType.STRIKE)) {
                Predicate<Entity> targets = targets(target, player);
                UUID me = player.getUUID();
                // Only a target within 32 blocks that is already engaged is flagged. It is sent
                // before any nearest-target search.
                for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(32),
                        e -> e.isAlive() && targets.test(e) && notAnothers(e, me))) {
                    if (OrderEngagement.fighting(player, hit)) {
                        // A target the player is already fighting is sent flagged as engaged.
                        return new QuestWaypointPayload(true, level.dimension().identifier().toString(),
                                hit.getBlockX(), hit.getBlockY(), hit.getBlockZ(), true);
                    }
                }
            }
            Goal hunting = now != null && now.area() != null ? area(now.area()) : null;
            boolean driven = hunting != null && (hunting.kind() == Goal.Kind.DIMENSION || hunting.kind() == Goal.Kind.BIOME);
            if (now != null && now.type() == ObjectiveType.KILL) {
                Predicate<Entity> targets = targets(target, player);
                // A KILL objective never points at plain hollows.
                waypoint = nearestAnywhere(player, level,
                        e -> targets.test(e) && !plainHollow(e));
                // Only plain hollows match: point at the objective's area instead, or nothing once
                // the player is within reach of a local site.
                if (!waypoint.present() && nearestAnywhere(player, level,
                        e -> targets.test(e) && plainHollow(e)).present()) {
                    if (hunting == null) return QuestWaypointPayload.NONE;
                    QuestWaypointPayload site = place(player, level, hunting);
                    // Counts as there within 48 blocks horizontally of the site's block centre,
                    // matching SITE_REACHED. For example, an offset of 30 and 40 is 50 blocks
                    // (2500 > 2304), so the site is still pointed at. DIMENSION and BIOME regions
                    // never count as reached here.
                    boolean there = site.present() && !driven
                            && site.dimension().equals(level.dimension().identifier().toString())
                            && Mth.square(site.x() + 0.5 - player.getX())
                                    + Mth.square(site.z() + 0.5 - player.getZ()) <= SITE_REACHED * SITE_REACHED;
                    return there ? QuestWaypointPayload.NONE : site;
                }
            }
            // A live target wins unless the objective's region lies in another dimension.
            if (waypoint.present()
                    && (!driven || hunting.dimension().isEmpty() || hunting.dimension().equals(waypoint.dimension()))) {
                SEEN.put(player.getUUID(),
                        new Seen(id, advancedAt, waypoint));
                return waypoint;
            }
            if (driven) {
                QuestWaypointPayload there = place(player, level, hunting);
                if (there.present()) return there;
            }
            // Hold the last known spot for the same quest stage.
            Seen seen = SEEN.get(player.getUUID());
            // The held spot applies only while the quest id and stage are unchanged, so advancing
            // a stage drops the stale position.
            if (seen != null && seen.quest().equals(id) && seen.stage() == advancedAt) return seen.at();
            if (hunting != null && !driven) {
                QuestWaypointPayload at = place(player, level, hunting);
                if (at.present()) return at;
            }
            // Last resort: the turn-in NPC, unless a regional objective would send the player to another dimension.
            if (quest.turnIn().isEmpty()) return QuestWaypointPayload.NONE;
            QuestWaypointPayload back = npc(player, quest.turnIn());
            String here = level.dimension().identifier().toString();
            // The turn-in NPC is withheld only for a regional objective whose NPC stands in
            // another dimension.
            return driven && back.present() && !back.dimension().equals(here)
                    ? QuestWaypointPayload.NONE : back;
        }
        return waypoint;
    }

    /** The waypoint last sent to the player, or a fresh one; computed directly when tracking is off. */
    public static QuestWaypointPayload mission(ServerPlayer player) {
        // When tracking is off, this bypasses resolve(), which would return NONE, so callers still
        // get the real objective. When tracking is on, the cached value may be up to REFRESH_TICKS
        // old and includes LasNochesStage.guide. A fresh resolve() does not include it.
        if (QuestService.log(player).untracked()) return lookUp(player);
        QuestWaypointPayload sent = SENT.get(player.getUUID());
        return sent != null ? sent : resolve(player);
    }

    /** Resolve a goal against the world as seen from {@code level}, or nothing. */
    private static QuestWaypointPayload place(ServerPlayer player, ServerLevel level, Goal target) {
        String here = level.dimension().identifier().toString();
        return switch (target.kind()) {
            case MARKER -> {
                QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(player), target.key());
                // An unknown marker in another dimension points at that dimension.
                if (marker == null) {
                    // An unknown marker with no dimension, or in the current dimension, gives
                    // nothing to point at.
                    yield !target.dimension().isEmpty() && !target.dimension().equals(here)
                            ? place(player, level, new Goal(Goal.Kind.DIMENSION, "", target.dimension(), 0, 0, 0))
                            : QuestWaypointPayload.NONE;
                }
                // The marker's own dimension wins, then the area's, then the player's.
                String dimension = !marker.dimension().isEmpty() ? marker.dimension()
                        : !target.dimension().isEmpty() ? target.dimension() : here;
                yield new QuestWaypointPayload(true, dimension, marker.x(), marker.y(), marker.z());
            }
            case POSITION -> new QuestWaypointPayload(true,
                    target.dimension().isEmpty() ? here : target.dimension(),
                    Mth.floor(target.x()), Mth.floor(target.y()),
                    Mth.floor(target.z()));
            case NPC -> npc(player, target.key());
            case TAG, ENTITY -> nearestAnywhere(player, level, targets(target, player));
            case BONFIRE -> bonfire(player, level);
            case NODE -> QuestWaypointPayload.NONE; // served by lookUp, which holds the quest
            case DIMENSION -> {
                // Already in the dimension, so there is nothing left to point at.
                if (target.dimension().equals(here)) yield QuestWaypointPayload.NONE;
                BlockPos spot = BleachDimensions.getDefaultSpawn(BleachDimensions.byId(target.dimension()));
                yield new QuestWaypointPayload(true, target.dimension(), spot.getX(), spot.getY(), spot.getZ());
            }
            case BIOME -> {
                // In another dimension, point at that dimension first; inside the biome, point nowhere.
                if (!target.dimension().isEmpty() && !target.dimension().equals(here))
                    yield place(player, level, new Goal(Goal.Kind.DIMENSION, "", target.dimension(), 0, 0, 0));
                if (QuestBiomes.inside(player, target.key())) yield QuestWaypointPayload.NONE;
                var at = QuestBiomes.nearest(player, level, target.key());
                yield at == null ? QuestWaypointPayload.NONE
                        : new QuestWaypointPayload(true, here, at.getX(), at.getY(), at.getZ());
            }
            case HUNT -> {
                // Already on hunting grounds: nothing to point at. Otherwise point at the grounds
                // that match the player's home dimension.
                if (HUNTING_GROUNDS.contains(here)) yield QuestWaypointPayload.NONE;
                ResourceKey<Level> home = RaceHomeRespawn.homeFor(player);
                String grounds = BleachDimensions.HUECO_MUNDO.equals(home)
                        ? "bleachcraft:hueco_mundo" : "minecraft:overworld";
                yield place(player, level, new Goal(Goal.Kind.DIMENSION, "", grounds, 0, 0, 0));
            }
            case FACTION -> {
                // The key is "NAME" or "NAME:hostile", as built by target(). valueOf needs the
                // first part to be an exact Faction constant name. A second part restores the
                // hostile-only flag.
                String[] parts = target.key().split(":");
                var kind = new QuestDefinition.KillTarget(List.of(),
                        FactionIdentity.Faction.valueOf(parts[0]), null, "",
                        parts.length > 1, false, "");
                QuestWaypointPayload near = nearest(player, level,
                        e -> e instanceof LivingEntity living && e != player
                                && !plainHollow(e)
                                && QuestRules.matches(kind, QuestService.killFacts(living)));
                // No hollow of note nearby: point for the hunting grounds instead.
                yield !near.present()
                        && kind.faction() == FactionIdentity.Faction.HOLLOW
                        ? place(player, level, HUNT) : near;
            }
            case SOUL -> nearestAnywhere(player, level, QuestWaypoints::lostSoul);
        };
    }

    /** The entities a TAG or ENTITY goal means, as one predicate. */
    private static Predicate<Entity> targets(Goal goal, ServerPlayer player) {
        if (goal.kind() == Goal.Kind.TAG) {
            return entity -> entity.entityTags().contains(goal.key()) && ownTarget(entity, player);
        }
        // Splits the comma-joined list built by target().
        List<String> entityIds = List.of(goal.key().split(","));
        Map<EntityType<?>, Boolean> matchesByType
                = new IdentityHashMap<>();
        // Caches the registry lookup per entity type. The map belongs to this predicate instance,
        // so it lives only for one scan.
        return entity -> matchesByType.computeIfAbsent(entity.getType(),
                kind -> entityIds.contains(BuiltInRegistries.ENTITY_TYPE
                        .getKey(kind).toString())).booleanValue();
    }

    /** An ordinary hollow monster: not a story character, human NPC or boss. */
    static boolean plainHollow(Entity entity) {
        return entity instanceof Monster
                && !(entity instanceof StoryNpc) && !(entity instanceof HumanNpcEntity)
                && !(entity instanceof BossControlPolicy)
                && Factions.of(entity).main()
                        == FactionIdentity.Faction.HOLLOW;
    }

    /** False when any owner tag on the entity names another player. */
    private static boolean ownTarget(Entity entity, ServerPlayer player) {
        String me = player.getUUID().toString();
        // Checks the trainee, academy and reishi owner tags. An empty tag means unowned.
        for (String key : List.of("bc_trainee_owner", "bc_academy_owner", "bc_hear_reishi_owner")) {
            String owner = entity.getPersistentData().getStringOr(key, "");
            if (!owner.isEmpty() && !owner.equals(me)) return false;
        }
        return true;
    }

    /**
     * The placed NPC with one of the given ids ({@code |}-separated) that belongs to the player or to
     * no one, preferring owned ones, then the player's dimension, then the nearest.
     */
    private static QuestWaypointPayload npc(ServerPlayer player, String npcId) {
        List<String> names = List.of(npcId.split("\\|"));
        String here = player.level().dimension().identifier().toString();
        PlacedNpcs.Entry best = null;
        double bestScore = Double.MAX_VALUE;
        for (var entry : PlacedNpcs.get(player.level()).entries()) {
            if (!names.contains(entry.npcId())) continue;
            // Never point at another player's NPC.
            if (entry.owner() != null && !entry.ownedBy(player)) continue;
            double dx = entry.x() - player.getX(), dz = entry.z() - player.getZ();
            // Ownership outranks dimension, and dimension outranks distance. Every unowned NPC
            // carries 1e12, and every NPC in another dimension carries 1e10. An owned NPC in
            // another dimension (1e10 + d²) therefore beats an unowned one here (1e12 + d²) while
            // the squared distances stay below about 9.9e11.
            double score = (entry.owner() == null ? OTHER_DIMENSION : 0.0)
                    + (entry.dimension().equals(here) ? 0.0 : 1.0E10) + dx * dx + dz * dz;
            if (score < bestScore) { bestScore = score; best = entry; }
        }
        if (best == null) return QuestWaypointPayload.NONE;
        // The live entity's position when it is loaded, else where it was placed.
        for (var level : player.level().getServer().getAllLevels()) {
            if (!level.dimension().identifier().toString().equals(best.dimension())) continue;
            Entity companion = level.getEntity(best.entity());
            // A dead or unloaded entity falls back to the placed coordinates.
            return companion == null || !companion.isAlive()
                    ? new QuestWaypointPayload(true, best.dimension(), best.x(), best.y(), best.z())
                    : new QuestWaypointPayload(true, best.dimension(),
                            companion.getBlockX(), companion.getBlockY(), companion.getBlockZ());
        }
        return new QuestWaypointPayload(true, best.dimension(), best.x(), best.y(), best.z());
    }

    /** The nearest bonfire in this level, else in the player's home level, else anywhere. */
    private static QuestWaypointPayload bonfire(ServerPlayer player, ServerLevel level) {
        BonfireIndex.Found best = BonfireIndex.nearestIn(player, level);
        if (best == null) {
            ResourceKey<Level> homeKey = RaceHomeRespawn.homeFor(player);
            ServerLevel home = homeKey == null ? null : level.getServer().getLevel(homeKey);
            // Skips the home level when it is the level just searched.
            if (home != null && home != level) best = BonfireIndex.nearestIn(player, home);
        }
        if (best == null) best = BonfireIndex.nearest(player);
        return best == null ? QuestWaypointPayload.NONE
                : new QuestWaypointPayload(true, best.level().dimension().identifier().toString(),
                        best.pos().getX(), best.pos().getY(), best.pos().getZ());
    }

    /** False when the entity belongs to another player's academy or trainee instance. */
    static boolean notAnothers(Entity entity, UUID player) {
        String me = player.toString();
        String academyOwner = entity.getPersistentData().getStringOr("bc_academy_owner", "");
        String traineeOwner = entity.getPersistentData().getStringOr("bc_trainee_owner", "");
        return (academyOwner.isEmpty() || academyOwner.equals(me)) && (traineeOwner.isEmpty() || traineeOwner.equals(me));
    }

    // The nearest match around the player, else the nearest in any loaded level, the player's own first.
    private static QuestWaypointPayload nearestAnywhere(ServerPlayer player, ServerLevel level,
            Predicate<Entity> matches) {
        UUID me = player.getUUID();
        Predicate<Entity> mine = entity -> matches.test(entity) && notAnothers(entity, me);
        // The cheap 128-block box search runs first. The full scan of every loaded level runs only
        // when it finds nothing.
        QuestWaypointPayload local = nearest(player, level, mine);
        if (local.present()) return local;
        Entity nearest = null; double best = Double.MAX_VALUE;
        for (ServerLevel check : level.getServer().getAllLevels()) {
            // A 1e12 penalty puts any match in this level ahead of every other level while
            // distances stay under a million blocks.
            double dimensionPenalty = check == level ? 0.0 : OTHER_DIMENSION;
            for (Entity entity : check.getAllEntities())
                if (entity != null && entity.isAlive() && mine.test(entity)) {
                    double score = dimensionPenalty + entity.distanceToSqr(
                            player.getX(), player.getY(), player.getZ());
                    if (score < best) { best = score; nearest = entity; }
                }
        }
        return nearest == null ? QuestWaypointPayload.NONE : new QuestWaypointPayload(true,
                nearest.level().dimension().identifier().toString(), nearest.getBlockX(),
                nearest.getBlockY(), nearest.getBlockZ());
    }

    private static QuestWaypointPayload nearest(ServerPlayer player, ServerLevel level,
            Predicate<Entity> matches) {
        Entity nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : level.getEntitiesOfClass(Entity.class,
                player.getBoundingBox().inflate(TARGET_RANGE), e -> e.isAlive() && matches.test(e))) {
            double d = entity.distanceToSqr(player);
            if (d < best) {
                best = d;
                nearest = entity;
            }
        }
        if (nearest == null) return QuestWaypointPayload.NONE;
        return new QuestWaypointPayload(true, level.dimension().identifier().toString(),
                nearest.getBlockX(), nearest.getBlockY(), nearest.getBlockZ());
    }

    // ===== Delivery =========================================================================

    /** Recompute the player's waypoint and send it if it changed. */
    public static void refresh(ServerPlayer player) {
        // A player with no connection has nothing to send to.
        if (player == null || player.connection == null) return;
        QuestWaypointPayload resolved = LasNochesStage.guide(player, resolve(player));
        // put() stores the new value and returns the previous one in a single step, so the cache
        // is updated even when nothing is sent. An unchanged waypoint costs no packet. On a
        // player's first refresh the previous value is null and equals() is false, so the payload
        // is always sent. The cached value is the one after LasNochesStage.guide, which is exactly
        // what the client holds.
        if (resolved.equals(SENT.put(player.getUUID(), resolved))) return;
        PacketDistributor.sendToPlayer(player, resolved);
    }

    /** Refreshes each living player every {@link #REFRESH_TICKS}, staggered by entity id. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int tick = event.getServer().getTickCount();
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            // Each player refreshes on the ticks where (tick + id) mod 20 is 0, which spreads
            // players across the second. For example, id 7 refreshes at ticks 13, 33, 53 and so
            // on. floorMod keeps the result in 0..19 even if tick + id wraps to a negative number.
            if (Math.floorMod(tick + player.getId(), REFRESH_TICKS) != 0 || !player.isAlive()) continue;
            refresh(player);
        }
    }

    /** Drop a player's cached waypoint state so the next refresh resends it. */
    public static void forget(UUID player) {
        // This is a full reset: it also clears the player's biome search state in QuestBiomes.
        SENT.remove(player);
        SEEN.remove(player);
        QuestBiomes.forget(player);
    }

    /** Drop a player's cached waypoint state on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().getUUID());
        SEEN.remove(event.getEntity().getUUID());
    }

}
