package net.mcreator.bleachcraft.story.arrancar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.entity.HuecoSpawnPlacement;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.hollow.HollowPreySpawner;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.quest.Decrees;
import net.mcreator.bleachcraft.story.quest.OrderSites;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.QuestWaypoints;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.HuecoMundoArrivalData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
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
 * Spawns and tracks the hostile pursuers of the Arrancar quest steps: prey and
 * elite hunts, packs at a marked site, Gillians in the Menos forest and
 * Shinigami patrols in the Overworld. Every pursuer carries its hunt tag and
 * owner, and is swept away once it no longer belongs to a live step.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ArrancarHordes {
	private ArrancarHordes() {}

	static final int INTERVAL = 40;
	static final int PREY_CAP = 6;
	static final int ELITE_CAP = 2;
	static final int PACK_SIZE = 4;
	static final int GILLIAN_CAP = 2;
	static final double NEAR_SITE = 64;
	static final double FORGET = 160;
	static final int MIN_RADIUS = 14, MAX_RADIUS = 28;

	static final List<String> PREY_KINDS = List.of("demi", "mindless", "scorpion", "mosquito", "cyclops");
	static final List<String> ELITE_KINDS = List.of("adjuchas", "fishbone", "elite_adjuchas");

	@SubscribeEvent
	public static void onServerTick(final ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// The whole pass runs every 40 game ticks of the Overworld clock.
		if (server.overworld().getGameTime() % INTERVAL != 0) {
			return;
		}
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.isAlive() && !player.isSpectator()) {
				tick(player);
			}
		}
		// The sweep runs after the top-ups in the same pass, so anything just spawned for a step
		// that is no longer live is removed right away.
		sweep(server);
	}

	/** The pursuer tag for the player's live objective, or empty if there is none. */
	static String wanted(ServerPlayer player) {
		if (ArrancarArc.objective(player, "arrancar_numeros/prey", "hunt")) {
			return "bc_arr_prey";
		}
		if (ArrancarArc.objective(player, "arrancar_numeros/prey", "elite")) {
			return "bc_arr_elite";
		}
		if (ArrancarArc.objective(player, "arrancar_numeros/packs", "packs")) {
			return "bc_arr_pack";
		}
		if (ArrancarArc.objective(player, "arrancar_resurreccion/orders", "gillians")) {
			return "bc_arr_gillian";
		}
		if (ArrancarArc.objective(player, "arrancar_resurreccion/patrol", "squad")) {
			return "bc_arr_patrol";
		}
		return "";
	}

	/** Orders posted while an 'orders' objective is live, cycled by the number
	 * of completed orders. */
	static final List<String> DECREES = List.of("order/arrancar_horde_dunes",
			"order/arrancar_elite_adjuchas", "order/arrancar_menos_cull",
			"order/arrancar_patrol_wall", "order/arrancar_boss_vasto");

	/** Posts the next order while an 'orders' objective is live and the player
	 * can receive orders. */
	static void decrees(ServerPlayer player) {
		boolean step = ArrancarArc.objective(player, "arrancar_numeros/packs", "orders")
				|| ArrancarArc.objective(player, "arrancar_resurreccion/orders", "orders");
		if (!step || !Decrees.receives(player)) {
			return;
		}
		// orders are only posted in Hueco Mundo
		if (!(BleachDimensions.HUECO_MUNDO).equals(player.level().dimension())) {
			return;
		}
		// one order at a time: nothing new while any is offered or underway
		for (String id : DECREES) {
			if (Decrees.offered(player, id) || Decrees.underway(player, id)) {
				return;
			}
		}
		StoryState state = StoryState.of(player);
		int done = state.counter("orders.completed");
		// floorMod picks the order by completed count and wraps around the list. With 5 orders and
		// 7 completed, the third order is posted.
		String id = DECREES.get(Math.floorMod(done, DECREES.size()));
		if (Decrees.post(player, id, "order.bleachcraft.sender.aizen")) {
			BleachcraftMod.LOGGER.info("Arrancar decree {} posted for {}", id, player.getGameProfile().name());
		}
	}

	/** What is still needed: the count, less the player's progress on the
	 * quest's objective. */
	static int left(ServerPlayer player, String quest, String objective, int count) {
		return Math.max(0, count - QuestService.progress(player, quest, objective));
	}

	/** Keeps the pursuers of the player's live hunt topped up; each hunt is
	 * tagged separately, so one hunt's kills never count for another. */
	static void tick(ServerPlayer player) {
		decrees(player);
		String tag = wanted(player);
		if (tag.isEmpty() || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		boolean hueco = BleachDimensions.HUECO_MUNDO.equals(level.dimension());
		switch (tag) {
			case "bc_arr_prey" -> {
				if (hueco) {
					// The hunt target is 30 kills, and never more than six prey stand at once.
					// Once the progress reaches the target, want falls to zero.
					keepNear(level, player, tag, Math.min(PREY_CAP, left(player, "arrancar_numeros/prey", "hunt", 30)), PREY_KINDS);
				}
			}
			case "bc_arr_elite" -> {
				if (hueco) {
					// The elite target is 3 kills, and at most two elites stand at once.
					keepNear(level, player, tag, Math.min(ELITE_CAP, left(player, "arrancar_numeros/prey", "elite", 3)), ELITE_KINDS);
				}
			}
			case "bc_arr_pack" -> {
				// A pack site is placed from any dimension, but the pack itself spawns only in
				// Hueco Mundo.
				if (QuestMarkers.get(StoryState.of(player), "arrancar.pack") == null) {
					placePack(player);
				}
				if (hueco) {
					pack(level, player);
				}
			}
			case "bc_arr_gillian" -> {
				HollowPreySpawner.markForest(player);
				if (hueco && level.getBiome(player.blockPosition()).is(HollowPrey.MENOS_FOREST)) {
					// The Gillian target is 2 kills. Spawning happens only while the player stands
					// in the Menos forest biome in Hueco Mundo.
					int want = Math.min(GILLIAN_CAP, left(player, "arrancar_resurreccion/orders", "gillians", 2));
					int have = own(level, player.getUUID(), tag).size();
					for (int i = have; i < want; i++) {
						mark(HollowPreySpawner.spawn(level, player, "gillian_forest"), player, tag);
					}
				}
			}
			case "bc_arr_patrol" -> {
				// the patrol checks its own dimension
				patrol(level, player);
			}
			default -> {
			}
		}
	}

	/** Tops up the player's own hunters with up to six spawn attempts in a ring
	 * around the player, and sets idle ones on the player. */
	static void keepNear(ServerLevel level, ServerPlayer player, String tag, int want, List<String> kinds) {
		List<Entity> have = own(level, player.getUUID(), tag);
		for (Entity e : have) {
			if (e instanceof Mob mob && mob.getTarget() == null) {
				mob.setTarget(player);
			}
		}
		// Want can be below the count standing after kills progress, and then nothing spawns.
		int missing = want - have.size();
		// At most six spawn attempts are made per tick, whether or not they fit. A warning is
		// logged only when the last attempt also fails.
		for (int tries = 0; missing > 0 && tries < 6; ++tries) {
			Vec3 around = player.position();
				double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
				double radius = MIN_RADIUS + level.getRandom().nextDouble() * (MAX_RADIUS - MIN_RADIUS);
				String kind = kinds.get(level.getRandom().nextInt(kinds.size()));
				Mob mob = hollowAt(level, kind, around.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius), player.getBlockY());
				if (mob == null) {
					if (tries == 5) {
						BleachcraftMod.LOGGER.warn("Arrancar horde: no spot for {} ({} wanted, {} standing) near {}",
								kind, want, have.size(), player.blockPosition().toShortString());
					}
					continue;
				}
				mark(mob, player, tag);
				missing--;
		}
	}

	/** Spawns a Hollow of the given kind on the nearest valid floor to a sampled
	 * point; when no spot fits, the mob is discarded and null returned. */
	static @Nullable Mob hollowAt(ServerLevel level, String kind, Vec3 at, int nearY) {
		Mob mob = HollowPreySpawner.hollow(level, kind, level.getRandom());
		if (mob == null) {
			return null;
		}
		int x = Mth.floor(at.x), z = Mth.floor(at.z);
		// an unloaded column counts as a miss
		if (!level.hasChunkAt(new BlockPos(x, nearY, z))) {
			// The mob was created but not added to the level, so it is discarded on every miss.
			mob.discard();
			return null;
		}
		int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// The surface height is used only when it lies within 12 blocks of the player's height.
		// Otherwise the search starts at the player's level, so hunters are not put on a roof far
		// above or below the player.
		int y = (Math.abs(surface - nearY) <= 12) ? surface : nearY;
		mob.setPos(x + 0.5, y, z + 0.5);
		// Each candidate floor moves the mob there first, because the bounding box checks read the
		// mob's current position.
		BlockPos floor = HuecoSpawnPlacement.nearestFloor(level, new BlockPos(x, y, z), pos -> {
			mob.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
			AABB body = mob.getBoundingBox();
			return HuecoSpawnPlacement.footprintLoaded(level, body)
					&& HuecoSpawnPlacement.floor(level, pos)
					&& HuecoSpawnPlacement.dryBodyClear(level, body)
					&& level.noCollision(mob, body);
		});
		if (floor == null) {
			mob.discard();
			return null;
		}
		mob.snapTo(floor.getX() + 0.5, floor.getY(), floor.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0);
		// Null is returned if the level refuses the entity, and mark skips null.
		return level.addFreshEntity(mob) ? mob : null;
	}

	static void placePack(ServerPlayer player) {
		ServerLevel hueco = player.level().getServer().getLevel(BleachDimensions.HUECO_MUNDO);
		if (hueco == null) {
			return;
		}
		BlockPos from = BleachDimensions.HUECO_MUNDO.equals(player.level().dimension())
				? player.blockPosition()
				: HuecoMundoArrivalData.get(hueco).column().orElse(BlockPos.ZERO);
		Vec3 spot = site(hueco, from);
		QuestMarkers.set(StoryState.of(player), "arrancar.pack", "bleachcraft:hueco_mundo",
				(int) Math.floor(spot.x), (int) Math.floor(spot.y), (int) Math.floor(spot.z));
		QuestService.sync(player);
		QuestWaypoints.refresh(player);
	}

	/** Keeps a pack of elites at the marked site topped up to PACK_SIZE once the
	 * player is near; a cleared pack moves the site. */
	static void pack(ServerLevel level, ServerPlayer player) {
		QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(player), "arrancar.pack");
		if (marker == null) {
			return;
		}
		Vec3 site = new Vec3(marker.x() + 0.5, marker.y(), marker.z() + 0.5);
		int killed = QuestService.progress(player, "arrancar_numeros/packs", "packs");
		// Kills count up across packs, so the modulo finds how many of the current pack are still
		// owed. With 6 kills and a pack of 4, 2 of this pack are down and 2 remain owed.
		int owed = PACK_SIZE - killed % PACK_SIZE;
		List<Entity> have = own(level, player.getUUID(), "bc_arr_pack");
		StoryState state = StoryState.of(player);
		// A site moves only when a pack boundary has just been reached with nobody left standing.
		// The packs_cleared counter makes this happen once per pack, so later ticks at the same
		// kill count do not keep moving the marker.
		if (have.isEmpty() && killed > 0 && killed % PACK_SIZE == 0
				&& state.counter("arrancar_numeros.packs_cleared") < killed / PACK_SIZE) {
			state.set("arrancar_numeros.packs_cleared", killed / PACK_SIZE);
			placePack(player); // a fresh site for the next pack
			return;
		}
		if (player.position().distanceTo(site) > NEAR_SITE) {
			return;
		}
		for (Entity e : have) {
			if (e instanceof Mob mob && mob.getTarget() == null && mob.distanceTo(player) < 32) {
				mob.setTarget(player);
			}
		}
		for (int i = have.size(); i < owed; i++) {
			double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
			mark(hollowAt(level, ELITE_KINDS.get(level.getRandom().nextInt(ELITE_KINDS.size())),
					site.add(Math.cos(angle) * 5, 0, Math.sin(angle) * 5), marker.y()), player, "bc_arr_pack");
		}
	}

	/** Marks an Overworld patrol site and, once the player reaches it, spawns a
	 * Shinigami squad that duels them. */
	static void patrol(ServerLevel level, ServerPlayer player) {
		if (level.dimension() != Level.OVERWORLD) {
			return;
		}
		StoryState state = StoryState.of(player);
		QuestMarkers.Marker marker = QuestMarkers.get(state, "arrancar.patrol");
		if (marker == null) {
			Vec3 spot = site(level, player.blockPosition());
			QuestMarkers.set(state, "arrancar.patrol", "minecraft:overworld",
					(int) Math.floor(spot.x), (int) Math.floor(spot.y), (int) Math.floor(spot.z));
			QuestService.sync(player);
			QuestWaypoints.refresh(player);
			return;
		}
		Vec3 site = new Vec3(marker.x() + 0.5, marker.y(), marker.z() + 0.5);
		if (player.position().distanceTo(site) > NEAR_SITE) {
			return; // the squads only march once you reach the site
		}
		List<Entity> have = own(level, player.getUUID(), "bc_arr_patrol");
		int owed = left(player, "arrancar_resurreccion/patrol", "squad", 5);
		for (Entity e : have) {
			if (e instanceof HumanNpcEntity npc && npc.distanceTo(player) < 32) {
				npc.duel(player);
			}
		}
		// A squad spawns only when none of this player's patrol is alive, never as a top-up. A
		// partly beaten squad must be finished before the next one comes.
		if (have.size() < owed && have.isEmpty()) {
			// the whole squad spawns together at one safe spot by the site
			Vec3 at = OrderSites.safeSpot(level, (int) Math.floor(site.x), (int) Math.floor(site.z),
					4.0, level.getRandom());
			// The count passed is one less than owed, floored at zero. With 5 squad kills still
			// owed, the value 4 is passed.
			List<HumanNpcEntity> squad = RaceNpcs.spawnShinigamiSquad(level, at, Math.max(0, owed - 1),
					level.getRandom());
			for (HumanNpcEntity npc : squad) {
				mark(npc, player, "bc_arr_patrol");
			}
			BleachcraftMod.LOGGER.info("Arrancar patrol for {}: {} at {}",
					player.getGameProfile().name(), squad.size(), BlockPos.containing(at));
		}
	}

	/** A safe spot 150 to 300 blocks from the given position in a random direction. */
	static Vec3 site(ServerLevel level, BlockPos from) {
		RandomSource random = level.getRandom();
		double angle = random.nextDouble() * Math.PI * 2.0;
		double distance = 150.0 + random.nextDouble() * 150.0;
		// The offset is truncated toward zero before it is added.
		int x = from.getX() + (int) (Math.cos(angle) * distance);
		int z = from.getZ() + (int) (Math.sin(angle) * distance);
		// The target chunk is loaded before the safe spot search reads terrain there.
		level.getChunk(x >> 4, z >> 4);
		return OrderSites.safeSpot(level, x, z, 6.0, random);
	}

	static void mark(@Nullable Entity entity, ServerPlayer owner, String tag) {
		if (entity == null) {
			return;
		}
		entity.addTag(tag);
		entity.getPersistentData().putString("bc_arr_owner", owner.getUUID().toString());
		// NPCs get a duel and plain mobs get a target. An entity that is neither is only tagged.
		if (entity instanceof HumanNpcEntity npc) {
			npc.duel(owner);
		} else if (entity instanceof Mob mob) {
			mob.setTarget(owner);
		}
	}

	/**
	 * Both the tag and the owner UUID stored in persistent data must match. Another player's
	 * hunters on the same step are never counted.
	 */
	static List<Entity> own(ServerLevel level, UUID owner, String tag) {
		List<Entity> out = new ArrayList<>();
		for (Entity e : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
				living -> living.isAlive() && living.entityTags().contains(tag))) {
			if (owner.toString().equals(e.getPersistentData().getStringOr("bc_arr_owner", ""))) {
				out.add(e);
			}
		}
		return out;
	}

	static final List<String> TAGS = List.of("bc_arr_prey", "bc_arr_elite", "bc_arr_pack",
			"bc_arr_gillian", "bc_arr_patrol");

	/** Discards every tagged pursuer whose owner is gone, in another level, too
	 * far away, or no longer on the step its tag belongs to. */
	static void sweep(MinecraftServer server) {
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity e : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
					living -> living.isAlive() && TAGS.stream().anyMatch(living.entityTags()::contains))) {
				ServerPlayer owner = null;
				try {
					// A missing or malformed owner string makes fromString throw. The catch leaves
					// owner null, so the entity is discarded.
					owner = server.getPlayerList().getPlayer(UUID.fromString(
							e.getPersistentData().getStringOr("bc_arr_owner", "")));
				} catch (IllegalArgumentException ignored) {
					// fall through: owner stays null, the hunter is cleaned up below
				}
				// When several tags are present, the first one in list order decides which step
				// the entity belongs to.
				String tag = TAGS.stream().filter(e.entityTags()::contains).findFirst().orElse("");
				// An entity survives only while its owner is online, in the same level, within 160
				// blocks, and still on the step that matches its tag.
				boolean keep = owner != null && owner.level() == level
						&& owner.distanceTo(e) <= FORGET
						// the hunt must still be the owner's live one
						&& tag.equals(wanted(owner));
				if (!keep) {
					e.discard();
				}
			}
		}
	}
}
