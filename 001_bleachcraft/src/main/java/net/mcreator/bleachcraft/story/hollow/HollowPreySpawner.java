package net.mcreator.bleachcraft.story.hollow;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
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
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Live hunting for the hollow quest steps. These are real, individual enemies
 * you fight.
 * <p>
 * Every five seconds, for each player with an opened hollow step: if none of that
 * target is near them and they are under the cap, one is spawned on open ground
 * 18-32 blocks away.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowPreySpawner {
	private HollowPreySpawner() {
	}

	static final int INTERVAL = 100;

	/** Wanted near each player. */
	static final int WANTED = 1;
	/** Cap on live prey per player, whatever the step asks. */
	static final double NEAR = 64.0D;
	static final int CAP = 2;
	/** Beyond this distance from its owner, a spawned one is no longer kept. */
	static final double FORGET = 144.0D;
	static final int MIN_RADIUS = 18;
	static final int MAX_RADIUS = 32;

	static final String TAG = "bc_hollow_prey";
	static final String OWNER = "bc_hollow_prey_owner";
	static final String TARGET = "bc_hollow_prey_target";

	/** Search radius for the Menos Forest biome in the Hueco. */
	static final int FOREST_SEARCH = 6400;

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// The overworld's game time is the clock for every dimension. One hundred ticks is five
		// seconds at 20 ticks a second, so players in any level are handled on the same tick.
		if (server.overworld().getGameTime() % INTERVAL != 0L) return;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// A failure for one player is logged and skipped, so the other players and the sweep
			// still run this cycle.
			try {
				tick(player);
			} catch (RuntimeException e) {
				BleachcraftMod.LOGGER.warn("Hollow prey for {} failed", player.getGameProfile().name(), e);
			}
		}
		sweep(server);
	}

	/** Distinct hollow targets from opened, unfinished hollow steps — tasks to fight,
	 *  not items. */
	static List<String> openTargets(ServerPlayer player) {
		List<String> out = new ArrayList<>();
		for (String id : QuestService.log(player).active()) {
			HollowMissionData.Mission mission = HollowMissionData.mission(id);
			// Missions at the DEMI stage are never hunted here.
			if (mission == null || mission.stage() == HollowMissionData.Stage.DEMI) continue;
			for (HollowMissionData.Step step : mission.steps()) {
				if (step.source() != HollowMissionData.Source.TASK || !step.type().endsWith("kill")) continue;
				String target = HollowPrey.normalize(step.target());
				// "any_hollow" is skipped, and so are targets already listed, so each target
				// appears at most once even when several steps share it.
				if (target.isEmpty() || target.equals("any_hollow") || out.contains(target)) continue;
				int have = HollowMissions.count(player, mission, step);
				// A negative count means progress can't be read, so the step is treated as not
				// needing prey.
				if (have < 0 || have >= step.count()) continue; // unknown, or done
				out.add(target);
			}
		}
		return out;
	}

	static void tick(ServerPlayer player) {
		if (!player.isAlive() || player.isSpectator() || player.isCreative()
				|| Tournament.inBout(player) || AizenTrial.inFight(player)) return;
		List<String> targets = openTargets(player);
		if (targets.isEmpty()) return;
		// The forest is marked from either dimension before the dimension checks below, so a
		// player on the surface is still pointed there.
		if (targets.contains("gillian_forest")) markForest(player);
		if (!(player.level() instanceof ServerLevel level)) return;
		boolean hueco = BleachDimensions.HUECO_MUNDO.equals(level.dimension());
		if (!hueco && !Level.OVERWORLD.equals(level.dimension())) return;

		// Only owned prey in the player's current level counts toward the cap.
		if (own(level, player.getUUID()).size() >= CAP) return; // enough already out

		for (String target : targets) {
			// The forest only comes to you in the Hueco; from the surface it is marked, not hunted.
			if (target.equals("gillian_forest")) {
				// A gillian_forest target is spawned only while the player stands in the Hueco's
				// Menos Forest biome.
				if (!hueco || !level.getBiome(player.blockPosition()).is(HollowPrey.MENOS_FOREST)) continue;
			}
			// Any matching hollow within NEAR blocks counts, including ones not spawned here, so a
			// target with wild prey nearby gets no extra spawn.
			if (level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(NEAR),
					e -> e.isAlive() && matches(target, e)).size() >= WANTED) continue;
			Entity spawned = spawn(level, player, target);
			if (spawned == null) continue;
			spawned.addTag(TAG);
			spawned.getPersistentData().putString(OWNER, player.getUUID().toString());
			spawned.getPersistentData().putString(TARGET, target);
			// Only the first target that spawns gets its prey this cycle, and the rest wait for
			// later cycles.
			return; // one per player per cycle
		}
	}

	/** Whether an entity counts as the target: by species kind, or by the
	 *  target's own match for anything else. Menos read as Gillian-class. */
	static boolean matches(String target, LivingEntity e) {
		return switch (target) {
			case "menos" -> HollowPrey.hollowKind(e, "gillian");
			case "demi" -> HollowPrey.hollowKind(e, "mindless");
			case "adjuchas" -> HollowPrey.hollowKind(e, "adjuchas");
			case "elite_adjuchas" -> HollowPrey.hollowKind(e, "horned") || HollowPrey.hollowKind(e, "tentacles");
			case "vasto" -> HollowPrey.hollowKind(e, "vasto");
			default -> HollowPrey.matches(target, e);
		};
	}

	/**
	 * Finds the nearest Menos Forest in the Hueco and marks it for the player,
	 * so the quest points them there. Marked once.
	 */
	static void markForest(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		if (QuestMarkers.get(state, "hollow_menos_forest") != null) return; // already marked
		MinecraftServer server = player.level().getServer();
		ServerLevel hueco = server == null ? null : server.getLevel(BleachDimensions.HUECO_MUNDO);
		if (hueco == null) return;
		// From outside the Hueco, the search starts at the player's X and Z at Y 64, without any
		// coordinate scaling.
		BlockPos from = BleachDimensions.HUECO_MUNDO.equals(player.level().dimension())
				? player.blockPosition() : new BlockPos(player.getBlockX(), 64, player.getBlockZ());
		Pair<BlockPos, Holder<Biome>> found =
				hueco.findClosestBiome3d(biome -> biome.is(HollowPrey.MENOS_FOREST), from, FOREST_SEARCH, 64, 32);
		if (found == null) {
			BleachcraftMod.LOGGER.warn("No Menos Forest within {} blocks of {} for {}",
					FOREST_SEARCH, from, player.getGameProfile().name());
			return;
		}
		BlockPos at = found.getFirst();
		QuestMarkers.set(state, "hollow_menos_forest", "bleachcraft:hueco_mundo", at.getX(), at.getY(), at.getZ());
		QuestWaypoints.refresh(player);
	}

	/** A hollow or shinigami at least {@link #MIN_RADIUS} blocks out; hollows are grounded on a clear floor. */
	static @Nullable Entity spawn(ServerLevel level, ServerPlayer player, String target) {
		RandomSource random = level.getRandom();
		double angle = random.nextDouble() * Math.PI * 2.0D;
		// The distance is uniform between MIN_RADIUS and MAX_RADIUS. For example, a roll of 0.5
		// gives 18 + 0.5 × 14 = 25 blocks.
		double radius = MIN_RADIUS + random.nextDouble() * (MAX_RADIUS - MIN_RADIUS);
		int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
		int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
		// Nothing is spawned in unloaded chunks, so this never forces a chunk to load.
		if (!level.hasChunkAt(new BlockPos(x, player.getBlockY(), z))) return null;
		int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// The heightmap surface is used only when it lies within 12 blocks of the player's height.
		// Otherwise the player's own Y is used, which keeps spawns near players under a roof or in
		// a cave.
		int y = Math.abs(surface - player.getBlockY()) <= 12 ? surface : player.getBlockY();
		Vec3 at = new Vec3(x + 0.5D, y, z + 0.5D);
		// The yaw turns the spawn to face the player. The constant converts radians to degrees,
		// and subtracting 90 matches Minecraft's yaw, where zero points along +Z.
		float yaw = (float) (Mth.atan2(player.getZ() - at.z, player.getX() - at.x) * 57.2957763671875D) - 90.0F;

		if (target.equals("shinigami") || target.startsWith("shinigami:")) {
			ShinigamiKit kit = kit(target, random);
			return kit == null ? null : RaceNpcs.spawnEnemy(level, kit, at, yaw, random.nextLong());
		}
		Mob mob = hollow(level, target, random);
		if (mob == null) return null;
		mob.setPos(at);
		// Each candidate moves the mob there so its real bounding box is tested. The last position
		// tested is overwritten by snapTo below.
		BlockPos floor = HuecoSpawnPlacement.nearestFloor(level, BlockPos.containing(at), pos -> {
			mob.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
			AABB body = mob.getBoundingBox();
			return HuecoSpawnPlacement.footprintLoaded(level, body)
					&& HuecoSpawnPlacement.floor(level, pos)
					&& HuecoSpawnPlacement.dryBodyClear(level, body)
					&& level.noCollision(mob, body)
					&& (!target.equals("gillian_forest") || level.getBiome(pos).is(HollowPrey.MENOS_FOREST));
		});
		if (floor == null) return null;
		mob.snapTo(floor.getX() + 0.5D, floor.getY(), floor.getZ() + 0.5D, yaw, 0.0F);
		// If the level refuses the entity, null is returned and nothing is tagged or counted.
		return level.addFreshEntity(mob) ? mob : null;
	}

	/** A shinigami kit of the targeted group, or any non-named one. */
	static @Nullable ShinigamiKit kit(String target, RandomSource random) {
		// A bare "shinigami" leaves the group empty, which accepts any unnamed kit.
		String group = target.startsWith("shinigami:") ? target.substring("shinigami:".length()) : "";
		List<ShinigamiKit> kits = new ArrayList<>();
		for (ShinigamiKit kit : ShinigamiKits.ALL.values()) {
			if (kit.isNamed()) continue; // never farm a named one as prey
			if (group.isEmpty() || HollowPrey.kitInGroup(kit.id(), group)) kits.add(kit);
		}
		return kits.isEmpty() ? null : kits.get(random.nextInt(kits.size()));
	}

	/** A hollow of the target's kind — a procedural rig for the species, a base one for the demi. */
	static @Nullable Mob hollow(ServerLevel level, String target, RandomSource random) {
		// A "hollow:" prefix is dropped. An unknown kind yields null, and the caller then moves on
		// to the next target.
		String kind = target.startsWith("hollow:") ? target.substring("hollow:".length()) : target;
		return switch (kind) {
			case "menos", "gillian", "gillian_forest" -> ProceduralHollowEntity.create(level,
					ProceduralHollowEntity.HollowTier.MENOS, ProceduralHollowEntity.HollowVariant.GILLIAN);
			case "adjuchas" -> ProceduralHollowEntity.create(level,
					ProceduralHollowEntity.HollowTier.ADJUCHAS, ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT);
			case "fishbone" -> ProceduralHollowEntity.create(level,
					ProceduralHollowEntity.HollowTier.ADJUCHAS, ProceduralHollowEntity.HollowVariant.ADJUCHAS_FISHBONE);
			case "vasto" -> ProceduralHollowEntity.create(level,
					ProceduralHollowEntity.HollowTier.VASTO, random.nextBoolean()
					? ProceduralHollowEntity.HollowVariant.VASTO_WHITE
					: ProceduralHollowEntity.HollowVariant.VASTO_WATER);
			case "demi", "mindless" -> entity(level, "hollow_demi_mindless");
			case "horned" -> entity(level, "hollow_adjucha_horned");
			case "tentacles" -> entity(level, "hollow_adjucha_tentacles");
			case "elite_adjuchas" -> entity(level, random.nextBoolean()
					? "hollow_adjucha_horned" : "hollow_adjucha_tentacles");
			case "spider", "cyclops", "scorpion", "mosquito" -> entity(level, "hollow_" + kind);
			case "demon" -> entity(level, "hollow_boss_demon");
			default -> null;
		};
	}

	static @Nullable Mob entity(ServerLevel level, String path) {
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("bleachcraft", path));
		Entity entity = type == null ? null : type.create(level, EntitySpawnReason.EVENT);
		if (entity instanceof Mob mob) return mob;
		// A registered type that is not a Mob is discarded, so no stray entity is left behind.
		if (entity != null) entity.discard();
		return null;
	}

	static List<Entity> own(ServerLevel level, UUID owner) {
		List<Entity> out = new ArrayList<>();
		for (Entity e : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
				(Predicate<LivingEntity>) living -> living.isAlive() && living.entityTags().contains(TAG))) {
			// Owners are compared by UUID string. Untagged or ownerless entries read as "" and
			// never match.
			if (owner.toString().equals(e.getPersistentData().getStringOr(OWNER, ""))) out.add(e);
		}
		return out;
	}

	/** Clear a player's lingering ones once the need is gone or they are far away. */
	static void sweep(MinecraftServer server) {
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity e : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
					(Predicate<LivingEntity>) living -> living.isAlive() && living.entityTags().contains(TAG))) {
				ServerPlayer owner = null;
				// A missing or malformed owner string makes fromString throw. The owner then stays
				// null and the entity is discarded below.
				try {
					owner = server.getPlayerList().getPlayer(
							UUID.fromString(e.getPersistentData().getStringOr(OWNER, "")));
				} catch (IllegalArgumentException ignored) {
				}
				// Prey is kept only while its owner is in the same level, within FORGET blocks,
				// and still has its recorded target open.
				boolean keep = owner != null && owner.level() == level
						&& owner.distanceTo(e) <= FORGET
						&& openTargets(owner).contains(e.getPersistentData().getStringOr(TARGET, ""));
				// Prey that is no longer kept is only discarded when its owner is gone, is in
				// another level, or is more than 24 blocks away. Prey whose step just finished
				// stays alive while the player is close by.
				if (!keep && (owner == null || owner.level() != level || owner.distanceTo(e) > 24.0F))
					e.discard();
			}
		}
	}
}
