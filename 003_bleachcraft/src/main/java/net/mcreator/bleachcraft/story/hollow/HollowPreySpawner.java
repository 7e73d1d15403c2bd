package net.mcreator.bleachcraft.story.hollow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.entity.HuecoSpawnPlacement;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.story.arcs.seat.Tournament;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKit;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKits;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.QuestWaypoints;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.HuecoMundoArrivalData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the quarry of open hollow-hunt steps near the player hunting them, instead of waiting on
 * natural world spawns.
 *
 * <ul>
 *   <li>At most {@link #CAP} owned prey are alive per owner at once.</li>
 *   <li>A target only spawns while fewer than {@link #WANTED} matching hollows are within
 *       {@link #NEAR} blocks of the player.</li>
 *   <li>Each spawn carries its owner and target; {@link #sweep} discards it once the owner is
 *       offline or in another level, or once it is no longer needed and far from the owner.</li>
 * </ul>
 *
 * <p>Spawning and the sweep run every {@link #INTERVAL} ticks. Missions at the Demi stage are skipped.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowPreySpawner {
    /** Ticks between spawn + sweep passes (5s). */
    static final int INTERVAL = 100;
    /** How many matching hollows may be near the owner before another is spawned. */
    static final int WANTED = 1;
    /** Most owned prey alive at once per owner. */
    static final int CAP = 2;
    /** Radius around the owner in which existing matching hollows are counted. */
    static final double NEAR = 64.0;
    /** A kept hollow despawns once its owner is this far. */
    static final double FORGET = 144.0;
    /** Spawn ring around the player, in blocks. */
    static final int MIN_RADIUS = 18;
    static final int MAX_RADIUS = 32;
    /** Spawn attempts per target. */
    static final int PLACEMENT_TRIES = 4;
    static final String TAG = "bc_hollow_prey";
    static final String OWNER = "bc_hollow_prey_owner";
    static final String TARGET = "bc_hollow_prey_target";
    static final String VASTO = "vasto";
    static final int VASTO_WANTED = 1;
    /** One minute between vasto spawns per owner. */
    static final long VASTO_GAP = 20L * 60L;
    /** Last vasto spawn time per owner; in memory only, not persisted. */
    private static final Map<UUID, Long> LAST_VASTO = new ConcurrentHashMap<>();

    private HollowPreySpawner() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Passes are keyed to overworld game time, so every level spawns and sweeps on the same
        // tick; with INTERVAL 100 that is once per 5 seconds.
        if (server.overworld().getGameTime() % INTERVAL != 0L) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // One player's failure is logged and skipped so the other players and the sweep still
            // run this pass.
            try {
                tick(player);
            } catch (RuntimeException e) {
                BleachcraftMod.LOGGER.warn("Hollow prey for {} failed", player.getGameProfile().name(), e);
            }
        }
        // The sweep runs after spawning, across all levels, once per pass.
        sweep(server);
    }

    /** Concrete world-rank hollow targets this player's open, unfinished hunts call for. */
    static List<String> openTargets(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        for (String id : QuestService.log(player).active()) {
            HollowMissionData.Mission mission = HollowMissionData.mission(id);
            if (mission == null || mission.stage() == HollowMissionData.Stage.DEMI) continue;
            for (HollowMissionData.Step step : mission.steps()) {
                if (step.source() != HollowMissionData.Source.TASK) continue;
                if (!preyStep(step.type())) continue;
                String target = HollowPrey.normalize(step.target());
                // Each target is listed once even if several steps ask for it; "any_hollow" never
                // spawns anything specific.
                if (target.isEmpty() || target.equals("any_hollow") || out.contains(target)) continue;
                // A negative count is treated as unknown and the step is skipped rather than
                // spawned for.
                int have = HollowMissions.count(player, mission, step);
                // Only steps still short of their count add a target; a step with count 3 and 3
                // kills adds nothing.
                if (have >= 0 && have < step.count()) out.add(target);
            }
        }
        return out;
    }

    static boolean preyStep(String type) {
        // Any type ending in "kill" qualifies, so new kill variants are picked up without changes
        // here.
        return type.endsWith("kill") || type.equals("signature_finish") || type.equals("signature_hit");
    }

    static void tick(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || player.isCreative()) return;
        // No spawns while the player is in a tournament bout or the Aizen fight.
        if (Tournament.inBout(player)) return;
        if (AizenTrial.inFight(player)) return;
        List<String> targets = openTargets(player);
        if (targets.isEmpty()) return;
        // The forest marker is refreshed before the dimension check, so it updates even when the
        // player is in a level that gets no spawns.
        if (targets.contains("gillian_forest")) markForest(player);
        if (!(player.level() instanceof ServerLevel level)) return;
        // Only Hueco Mundo and the overworld get spawns.
        boolean hueco = BleachDimensions.HUECO_MUNDO.equals(level.dimension());
        if (!hueco && !Level.OVERWORLD.equals(level.dimension())) return;
        // The cap counts only owned prey whose target is still open, so leftovers from finished
        // steps do not block new spawns.
        if (own(level, player.getUUID(), targets).size() >= CAP) return;

        for (String target : targets) {
            // Forest Gillians only spawn while the player stands in the Menos Forest.
            if (target.equals("gillian_forest")) {
                // Skipped, not returned, so other targets can still spawn outside the forest.
                if (!hueco || !level.getBiome(player.blockPosition()).is(HollowPrey.MENOS_FOREST)) continue;
            }
            AABB near = player.getBoundingBox().inflate(NEAR);
            int present = level.getEntitiesOfClass(LivingEntity.class, near, e -> e.isAlive() && matches(target, e)).size();
            boolean vasto = target.equals("vasto");
            // Time is read from the overworld to match the pass clock and LAST_VASTO stamps,
            // whatever level the player is in.
            long now = level.getServer().overworld().getGameTime();
            if (present >= (vasto ? VASTO_WANTED : WANTED)) continue;
            // Vastos also wait out their cooldown.
            if (vasto && !vastoDue(LAST_VASTO.get(player.getUUID()), now)) continue;
            Entity spawned = null;
            // Each try picks a fresh random angle and radius; a null after PLACEMENT_TRIES
            // attempts moves on to the next target.
            for (int attempt = 0; attempt < PLACEMENT_TRIES && spawned == null; attempt++) {
                spawned = spawn(level, player, target);
            }
            if (spawned != null) {
                // The cooldown starts only on a successful vasto spawn, so failed placements retry
                // next pass.
                if (vasto) LAST_VASTO.put(player.getUUID(), now);
                spawned.addTag(TAG);
                // Owner and target are stored as strings in persistent data so sweep and own can
                // match them after reloads.
                spawned.getPersistentData().putString(OWNER, player.getUUID().toString());
                spawned.getPersistentData().putString(TARGET, target);
                return; // at most one spawn per player per pass
            }
        }
    }

    /**
     * Whether a vasto may appear now: never spawned before, the gap has passed, or the clock went
     * backwards since the last spawn.
     */
    static boolean vastoDue(@Nullable Long last, long now) {
        // The now < last case lets a reset clock spawn at once instead of waiting out a negative
        // gap.
        return last == null || now - last >= VASTO_GAP || now < last;
    }

    /** Whether an entity counts as the given hunt target. */
    static boolean matches(String target, LivingEntity e) {
        return switch (target) {
            case "demi" -> HollowPrey.hollowKind(e, "mindless");
            case "menos" -> HollowPrey.hollowKind(e, "gillian");
            case "adjuchas" -> HollowPrey.hollowKind(e, "adjuchas");
            // Elite adjuchas counts either horned or tentacle hollows, matching the two kinds
            // hollow can build for it.
            case "elite_adjuchas" -> HollowPrey.hollowKind(e, "horned") || HollowPrey.hollowKind(e, "tentacles");
            case "vasto" -> HollowPrey.hollowKind(e, "vasto");
            default -> HollowPrey.matches(target, e);
        };
    }

    /** Points the Menos Forest quest marker at the nearest forest entrance for this player. */
    public static void markForest(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        ServerLevel hueco = server == null ? null : server.getLevel(BleachDimensions.HUECO_MUNDO);
        if (hueco == null) return;
        boolean inHueco = BleachDimensions.HUECO_MUNDO.equals(player.level().dimension());
        // Measured from the player while in Hueco Mundo, otherwise from the arrival column.
        BlockPos from = inHueco ? player.blockPosition() : HuecoMundoArrivalData.get(hueco).column().orElse(BlockPos.ZERO);
        MenosForestEntrances.Entrance entrance = MenosForestEntrances.nearest(hueco, from.getX() + 0.5, from.getZ() + 0.5);
        StoryState state = StoryState.of(player);
        QuestMarkers.Marker marker = QuestMarkers.get(state, "hollow_menos_forest");
        if (entrance == null) {
            // Keep an existing marker; only warn when there is none.
            if (marker == null) {
                BleachcraftMod.LOGGER.warn(
                    "No Menos Forest entrance near {} for {}", from, player.getGameProfile().name());
            }
            return;
        }
        // Outside Hueco Mundo point at the entrance mouth; inside, let the entrance guide.
        BlockPos at = inHueco
            ? MenosForestEntrances.guide(entrance, player.getX(), player.getY(), player.getZ(),
                hueco.getBiome(player.blockPosition()).is(HollowPrey.MENOS_FOREST))
            : entrance.mouth();

        // No lead left: clear the marker if one is shown.
        if (at == null) {
            // With no lead and no marker there is nothing to clear or refresh.
            if (marker != null) QuestMarkers.clear(state, "hollow_menos_forest");
            else return;
        } else {
            // An unchanged position returns early so waypoints are not resent every pass.
            if (marker != null && marker.x() == at.getX() && marker.y() == at.getY() && marker.z() == at.getZ()) return;
            QuestMarkers.set(state, "hollow_menos_forest", "bleachcraft:hueco_mundo",
                at.getX(), at.getY(), at.getZ());
        }
        QuestWaypoints.refresh(player);
    }

    /** Spawn one appropriate quarry near the player, or null if no clear spot was found. */
    public static @Nullable Entity spawn(ServerLevel level, ServerPlayer player, String target) {
        RandomSource random = level.getRandom();
        // Angle in 0..2π and radius in 18..32 place the spot on a ring; e.g. angle 0, radius 20
        // puts it 20 blocks east.
        double angle = random.nextDouble() * Math.PI * 2.0;
        double radius = MIN_RADIUS + random.nextDouble() * (MAX_RADIUS - MIN_RADIUS);
        int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
        int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
        // Unloaded columns are rejected so the heightmap is not read from a chunk that is not
        // there.
        if (!level.hasChunkAt(new BlockPos(x, player.getBlockY(), z))) return null;
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The surface is used only within 12 blocks of the player's height; otherwise, such as
        // under a roof, the player's own Y is used.
        int y = Math.abs(surface - player.getBlockY()) <= 12 ? surface : player.getBlockY();
        Vec3 at = new Vec3(x + 0.5, y, z + 0.5);
        // Yaw faces the player; 57.29... converts radians to degrees and -90 aligns Minecraft's
        // yaw with the atan2 angle.
        float yaw = (float) (Mth.atan2(player.getZ() - at.z, player.getX() - at.x) * 57.2957763671875) - 90.0F;
        if (target.equals("shinigami") || target.startsWith("shinigami:")) {
            ShinigamiKit kit = kit(target, random);
            if (kit == null) return null;
            // Player-sized box, since no NPC exists yet to measure.
            AABB person = new AABB(-0.3, 0.0, -0.3, 0.3, 1.9, 0.3);
            BlockPos floor = HuecoSpawnPlacement.nearestFloor(level, BlockPos.containing(at), pos -> {
                AABB body = person.move(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                return HuecoSpawnPlacement.footprintLoaded(level, body) && HuecoSpawnPlacement.dryBodyClear(level, body)
                    && level.noCollision(body);
            });
            if (floor == null) return null;
            return RaceNpcs.spawnEnemy(level, kit, Vec3.atBottomCenterOf(floor), yaw, random.nextLong());
        }
        Mob mob = hollow(level, target, random);
        if (mob == null) return null;
        mob.setPos(at);
        BlockPos floor = HuecoSpawnPlacement.nearestFloor(level, BlockPos.containing(at), pos -> {
            // The mob is moved to each candidate so its own bounding box is tested for collision
            // there.
            mob.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            AABB body = mob.getBoundingBox();
            return HuecoSpawnPlacement.footprintLoaded(level, body) && HuecoSpawnPlacement.floor(level, pos)
                && HuecoSpawnPlacement.dryBodyClear(level, body) && level.noCollision(mob, body)
                // Forest Gillians must land inside the Menos Forest.
                && (!target.equals("gillian_forest") || level.getBiome(pos).is(HollowPrey.MENOS_FOREST));
        });
        if (floor == null) return null;
        mob.snapTo(floor.getX() + 0.5, floor.getY(), floor.getZ() + 0.5, yaw, 0.0F);
        // If the level refuses the entity, null is returned and the caller tries again.
        return level.addFreshEntity(mob) ? mob : null;
    }

    static @Nullable ShinigamiKit kit(String target, RandomSource random) {
        // A bare "shinigami" leaves the group empty, so any unnamed kit qualifies.
        String group = target.startsWith("shinigami:") ? target.substring("shinigami:".length()) : "";
        List<ShinigamiKit> kits = new ArrayList<>();
        for (ShinigamiKit kit : ShinigamiKits.ALL.values()) {
            // Named kits are never used, so quarry is always a generic unnamed shinigami.
            if (!kit.isNamed() && (group.isEmpty() || HollowPrey.kitInGroup(kit.id(), group))) kits.add(kit);
        }
        return kits.isEmpty() ? null : kits.get(random.nextInt(kits.size()));
    }

    /** Build an unspawned hollow of the requested rank, or null if that variant is not available. */
    public static @Nullable Mob hollow(ServerLevel level, String target, RandomSource random) {
        // A "hollow:" prefix is stripped so both prefixed and bare kinds map the same way.
        String kind = target.startsWith("hollow:") ? target.substring("hollow:".length()) : target;
        return switch (kind) {
            case "mindless", "demi" -> entity(level, "hollow_demi_mindless");
            case "gillian", "menos", "gillian_forest" -> ProceduralHollowEntity.create(level, ProceduralHollowEntity.HollowTier.MENOS, ProceduralHollowEntity.HollowVariant.GILLIAN);
            case "horned" -> entity(level, "hollow_adjucha_horned");
            case "tentacles" -> entity(level, "hollow_adjucha_tentacles");
            case "panther" -> entity(level, "hollow_adjucha_panther");
            case "adjuchas" -> ProceduralHollowEntity.create(level, ProceduralHollowEntity.HollowTier.ADJUCHAS, ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT);
            case "fishbone" -> ProceduralHollowEntity.create(level, ProceduralHollowEntity.HollowTier.ADJUCHAS, ProceduralHollowEntity.HollowVariant.ADJUCHAS_FISHBONE);
            case "elite_adjuchas" -> entity(level, random.nextBoolean() ? "hollow_adjucha_horned" : "hollow_adjucha_tentacles");
            case "vasto" -> ProceduralHollowEntity.create(level, ProceduralHollowEntity.HollowTier.VASTO,
                random.nextBoolean() ? ProceduralHollowEntity.HollowVariant.VASTO_WHITE : ProceduralHollowEntity.HollowVariant.VASTO_WATER);
            // These kinds map directly onto entity ids of the form hollow_<kind>.
            case "cyclops", "spider", "mosquito", "scorpion" -> entity(level, "hollow_" + kind);
            case "demon" -> entity(level, "hollow_boss_demon");
            default -> null;
        };
    }

    static @Nullable Mob entity(ServerLevel level, String path) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("bleachcraft", path));
        Entity e = type == null ? null : type.create(level, EntitySpawnReason.EVENT);
        if (e instanceof Mob mob) return mob;
        // A created entity that is not a Mob is discarded so it is not left unplaced.
        if (e != null) e.discard();
        return null;
    }

    static List<Entity> own(ServerLevel level, UUID owner) {
        // A null filter counts all owned prey, whatever their target.
        return own(level, owner, null);
    }

    static List<Entity> own(ServerLevel level, UUID owner, @Nullable List<String> open) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), (Predicate<LivingEntity>) e -> e.isAlive() && e.entityTags().contains(TAG))) {
            if (!owner.toString().equals(e.getPersistentData().getStringOr(OWNER, ""))) continue;
            if (open == null || open.contains(e.getPersistentData().getStringOr(TARGET, ""))) out.add(e);
        }
        return out;
    }

    /**
     * Cull prey whose owner is offline or in another level, or that is no longer needed and more
     * than 24 blocks from its owner.
     */
    static void sweep(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), (Predicate<LivingEntity>) e -> e.isAlive() && e.entityTags().contains(TAG))) {
                ServerPlayer owner = null;
                try {
                    // A missing OWNER entry reads as an empty string, which UUID.fromString
                    // rejects, so it falls into the orphan branch with a null owner.
                    owner = server.getPlayerList().getPlayer(UUID.fromString(e.getPersistentData().getStringOr(OWNER, "")));
                } catch (IllegalArgumentException ignored) {
                    // corrupt tag — treat as orphaned
                }
                // Kept means owner online, in this same level, within FORGET blocks, and its
                // stored target still among the owner's open targets.
                boolean keep = owner != null && owner.level() == level && owner.distanceTo(e) <= FORGET
                    && openTargets(owner).contains(e.getPersistentData().getStringOr(TARGET, ""));
                // An entity is discarded only when not kept and also owner is missing, in another
                // level, or beyond 24 blocks; so prey with a closed target stays while the owner
                // is within 24 blocks, and open prey between 144 and 24 blocks cannot occur since
                // 144 exceeds 24.
                if (!keep && (owner == null || owner.level() != level || owner.distanceTo(e) > 24.0F)) e.discard();
            }
        }
    }
}
