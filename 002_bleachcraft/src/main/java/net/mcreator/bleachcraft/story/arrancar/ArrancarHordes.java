package net.mcreator.bleachcraft.story.arrancar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.quest.OrderSites;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.QuestWaypoints;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.HuecoMundoArrivalService;
import net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Gives the arrancar chapters their fights: while an objective asks for hollows or a shinigami patrol,
 * the wanted enemies are brought to the player, driven at them, and discarded once the player walks
 * away or no longer wants them. Also posts Aizen's decrees during the chapters' order steps.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ArrancarHordes {
	/** Ticks between a player's hunt checks, and between sweeps of marked entities. */
	static final int INTERVAL = 40;
	/** How many prey to hold near the player at any moment - a handful, not a flood. */
	static final int PREY_CAP = 3;
	/** A wanted elite: one Adjuchas is plenty to crack. */
	static final int ELITE_CAP = 1;
	/** Kills that make up one pack. */
	static final int PACK_SIZE = 4;
	/** How many of a pack are out at once. */
	static final int PACK_FRONT = 2;
	/** How many Gillian are held in the forest at once. */
	static final int GILLIAN_CAP = 2;

	/** Ticks a player waits before the next wanted hollow is brought. */
	static final long REFILL_GAP = 120L;
	/**
	 * Holds, per player, the game time before which nothing more is brought.
	 */
	private static final java.util.Map<java.util.UUID, Long> NEXT_REFILL = new java.util.concurrent.ConcurrentHashMap<>();
	/** How close they must walk to a pack's site before it rallies to them. */
	static final double NEAR_SITE = 64.0;
	/** Marked entities farther than this from their owner are discarded. */
	static final double FORGET = 160.0;

	/** Blocks stepped to the next site once the current pack is cleared, rolled fresh every time. */
	static final int NEXT_PACK_MIN = 40, NEXT_PACK_MAX = 80;

	/** Distance within which marked enemies are kept and driven at the player. */
	static final double IN_FIGHT = 32.0;

	static final int MIN_RADIUS = 14;
	static final int MAX_RADIUS = 28;

	/** What a wanted prey/elite looks like on the ground. */
	static final List<String> PREY_KINDS = List.of("demi", "mindless", "scorpion", "mosquito", "cyclops");
	/**
	 * These kinds are also the ones a pack is drawn from.
	 */
	static final List<String> ELITE_KINDS = List.of("adjuchas", "fishbone", "elite_adjuchas");

	/** Counter of decrees posted so far, which picks the next one in turn. */
	static final String DECREES_POSTED = "arrancar.decrees_posted";

	private ArrancarHordes() {}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		long now = server.overworld().getGameTime();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// Stagger so players are not all handled on the same tick.
			if (Math.floorMod(now + player.getId(), INTERVAL) != 0L) continue;
			if (!player.isAlive() || player.isSpectator()) continue;
			tick(player);
		}
		// The sweep runs only on ticks that are whole multiples of INTERVAL, separately from the
		// staggered player checks.
		if (now % INTERVAL != 0L) return;
		sweep(server);
	}

	/** Which tag the player is currently owed, or empty - one wanted thing at a time, priority order. */
	static String wanted(ServerPlayer player) {
		// The first matching objective wins, so prey comes before elites, then packs, Gillian and
		// the patrol.
		if (ArrancarArc.objective(player, "arrancar_numeros/prey", "hunt")) return "bc_arr_prey";
		if (ArrancarArc.objective(player, "arrancar_numeros/prey", "elite")) return "bc_arr_elite";
		if (ArrancarArc.objective(player, "arrancar_numeros/packs", "packs")) return "bc_arr_pack";
		if (ArrancarArc.objective(player, "arrancar_resurreccion/orders", "gillians")) return "bc_arr_gillian";
		if (ArrancarArc.objective(player, "arrancar_resurreccion/patrol", "squad")) return "bc_arr_patrol";
		return "";
	}

	/** True while the player hunts prey, elites or packs brought by this class. */
	public static boolean quietsAmbient(ServerPlayer player) {
		String tag = wanted(player);
		// Gillian and the patrol are left out, so ambient spawning goes on during those steps.
		return "bc_arr_prey".equals(tag) || "bc_arr_elite".equals(tag) || "bc_arr_pack".equals(tag);
	}

	/**
	 * How many to bring now: none while enough stand (which restarts the gap) or the gap runs, the
	 * whole want on an empty field, otherwise one at a time.
	 */
	static int toBring(ServerPlayer player, int want, int standing) {
		long now = player.level().getGameTime();
		if (standing >= want) {
			// Each check that finds the field full pushes the next refill out again. The gap is
			// therefore counted from the last full check, not from the kill.
			NEXT_REFILL.put(player.getUUID(), now + REFILL_GAP);
			return 0;
		}
		Long next = NEXT_REFILL.get(player.getUUID());
		if (next != null && now < next) return 0;
		// An empty field gets the whole want at once, for example 3. A partial field gets one at a
		// time, so two standing and a want of 3 brings 1.
		return standing == 0 ? want : 1;
	}

	static void brought(ServerPlayer player) {
		NEXT_REFILL.put(player.getUUID(), player.level().getGameTime() + REFILL_GAP);
	}

	/** Posts the next of Aizen's decrees in Hueco Mundo during an order step, one open decree at a time. */
	static void decrees(ServerPlayer player) {
		boolean step = net.mcreator.bleachcraft.story.arrancar.ArrancarArc.objective(player, "arrancar_numeros/packs", "orders")
				|| net.mcreator.bleachcraft.story.arrancar.ArrancarArc.objective(player, "arrancar_resurreccion/orders", "orders");
		if (!step || !net.mcreator.bleachcraft.story.quest.Decrees.receives(player)) return;
		if (!BleachDimensions.HUECO_MUNDO.equals(player.level().dimension())) return;
		// Nothing new while one is still offered or underway.
		for (String id : DECREES) {
			if (net.mcreator.bleachcraft.story.quest.Decrees.offered(player, id)
					|| net.mcreator.bleachcraft.story.quest.Decrees.underway(player, id)) {
				return;
			}
		}
		StoryState state = StoryState.of(player);
		int posted = state.counter(DECREES_POSTED);
		// floorMod keeps the index inside the list. With five decrees, a count of 7 picks index 2.
		String id = DECREES.get(Math.floorMod(posted, DECREES.size()));
		if (net.mcreator.bleachcraft.story.quest.Decrees.post(player, id, "order.bleachcraft.sender.aizen")) {
			// The counter moves only on a successful post, so a refused decree is tried again at
			// the next check.
			state.set(DECREES_POSTED, posted + 1);
			BleachcraftMod.LOGGER.info("Arrancar decree {} posted for {}", id, player.getGameProfile().name());
		}
	}


	/** Kills still owed on an objective - derived, so nothing has to be remembered to forget. */
	static int left(ServerPlayer player, String quest, String objective, int count) {
		// A count of 30 with 28 kills gives 2. Progress beyond the count gives 0, never a negative
		// number.
		return Math.max(0, count - QuestService.progress(player, quest, objective));
	}

	static void tick(ServerPlayer player) {
		decrees(player);
		String tag = wanted(player);
		if (tag.isEmpty() || !(player.level() instanceof ServerLevel level)) return;
		boolean hueco = BleachDimensions.HUECO_MUNDO.equals(player.level().dimension());
		switch (tag) {
			// Capping by the kills left means that near the end only what is still owed is
			// brought. At 0 left nothing new comes, though anything already standing is still
			// driven.
			case "bc_arr_prey" -> { if (hueco) keepNear(level, player, tag, Math.min(PREY_CAP, left(player, "arrancar_numeros/prey", "hunt", 30)), PREY_KINDS); }
			case "bc_arr_elite" -> { if (hueco) keepNear(level, player, tag, Math.min(ELITE_CAP, left(player, "arrancar_numeros/prey", "elite", 3)), ELITE_KINDS); }
			case "bc_arr_pack" -> {
				// Re-place when there is no site, or when it lies on ground Las Noches blocks.
				var site = net.mcreator.bleachcraft.story.quest.QuestMarkers.get(StoryState.of(player), "arrancar.pack");
				// The margin here is 0, so only a site that lies inside the blocked ground is
				// replaced. New sites are placed with a 24-block margin.
				if (site == null
						|| (hueco && "bleachcraft:hueco_mundo".equals(site.dimension()) && (
								net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone.siteBlocked(level, site.x() + 0.5, site.z() + 0.5, 0)))) {
					placePack(player);
				}
				if (hueco) pack(level, player);
			}
			case "bc_arr_gillian" -> {
				net.mcreator.bleachcraft.story.hollow.HollowPreySpawner.markForest(player);
				if (hueco && level.getBiome(player.blockPosition()).is(net.mcreator.bleachcraft.ability.hollow.HollowPrey.MENOS_FOREST)) {
					int want = Math.min(GILLIAN_CAP, left(player, "arrancar_resurreccion/orders", "gillians", 2));
					int have = strays(own(level, player.getUUID(), tag), player, player.position()).size();
					for (int i = have; i < want; i++) {
						mark(net.mcreator.bleachcraft.story.hollow.HollowPreySpawner.spawn(level, player, "gillian_forest"), player, tag);
					}
				}
			}
			case "bc_arr_patrol" -> patrol(level, player);
			default -> {}
		}
	}

	/**
	 * Hold a floor of live prey: drop the far ones, drive the rest at the player, then top up. Only the
	 * missing share is sought, so a standing pack is not doubled.
	 */
	static void keepNear(ServerLevel level, ServerPlayer player, String tag, int want, List<String> kinds) {
		// The place passed is the player's own position, so an entity is dropped only once it is
		// farther than NEAR_SITE from the player.
		List<Entity> have = strays(own(level, player.getUUID(), tag), player, player.position());
		for (Entity e : have) {
			if (e instanceof net.minecraft.world.entity.Mob mob) chase(mob, player);
		}
		// Nothing is brought inside Las Noches; the player is told when the hunt is held there.
		if (LasNochesHollowZone.holds(player)) {
			if (have.size() < want) LasNochesHollowZone.tellHeld(player,
					LasNochesHollowZone.Held.HUNT);
			return;
		}
		int missing = toBring(player, want, have.size());
		// Random spots on a ring around the player, a few tries per check.
		for (int tries = 0; missing > 0 && tries < 6; tries++) {
			Vec3 around = player.position();
			double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
			// The radius falls between MIN_RADIUS and MAX_RADIUS, that is from 14 up to but not
			// including 28 blocks.
			double radius = MIN_RADIUS + level.getRandom().nextDouble() * (MAX_RADIUS - MIN_RADIUS);
			String kind = kinds.get(level.getRandom().nextInt(kinds.size()));
			var placed = hollowAt(level, kind, around.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius), player.getBlockY());
			if (placed == null) {
				if (tries == 5) BleachcraftMod.LOGGER.warn("Arrancar horde: no spot for {} ({} wanted, {} standing) near {}",
						kind, want, have.size(), player.blockPosition().toShortString());
				continue;
			}
			mark(placed, player, tag);
			brought(player);
			missing--;
		}
	}

	/** Spawns a hollow of the kind on the nearest safe floor around the spot, or returns null. */
	static @org.jspecify.annotations.Nullable Mob hollowAt(ServerLevel level, String kind, Vec3 at, int nearY) {
		var mob = net.mcreator.bleachcraft.story.hollow.HollowPreySpawner.hollow(level, kind, level.getRandom());
		if (mob == null) return null;
		int x = net.minecraft.util.Mth.floor(at.x);
		int z = net.minecraft.util.Mth.floor(at.z);
		// Never place into an unloaded chunk.
		if (!level.hasChunkAt(new net.minecraft.core.BlockPos(x, nearY, z))) {
			mob.discard();
			return null;
		}
		// Use the surface only when it lies near the given height; otherwise search from that height.
		int surface = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// The surface is used only within 12 blocks of the given height. With a height of 70, a
		// surface at 80 is used, but a surface at 100 falls back to 70.
		int y = Math.abs(surface - nearY) <= 12 ? surface : nearY;
		mob.setPos(x + 0.5, y, z + 0.5);
		var floor = net.mcreator.bleachcraft.entity.HuecoSpawnPlacement.nearestFloor(
				level, new net.minecraft.core.BlockPos(x, y, z), p -> {
			// Never inside Las Noches; the body must stand on loaded, dry, free floor.
			if (net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone.at(level, p)) return false;
			// The mob is moved to each candidate so that its own bounding box is what gets tested
			// there. Its final position is set after the search.
			mob.setPos(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
			var box = mob.getBoundingBox();
			return net.mcreator.bleachcraft.entity.HuecoSpawnPlacement.footprintLoaded(level, box)
					&& net.mcreator.bleachcraft.entity.HuecoSpawnPlacement.floor(level, p)
					&& net.mcreator.bleachcraft.entity.HuecoSpawnPlacement.dryBodyClear(level, box)
					&& level.noCollision(mob, box);
		});
		if (floor == null) {
			mob.discard();
			return null;
		}
		mob.snapTo(floor.getX() + 0.5, floor.getY(), floor.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
		return level.addFreshEntity(mob) ? mob : null;
	}

	/** Sets the pack site around the player in Hueco Mundo, or around the arrival point from elsewhere. */
	static void placePack(ServerPlayer player) {
		// With Hueco Mundo not loaded no site is set. The marker stays empty, and placement is
		// tried again at the next check.
		ServerLevel hueco = player.level().getServer().getLevel(BleachDimensions.HUECO_MUNDO);
		if (hueco == null) return;
		BlockPos from = BleachDimensions.HUECO_MUNDO.equals(player.level().dimension())
				? player.blockPosition() : HuecoMundoArrivalService.home(hueco);
		setPackSite(player, site(hueco, from));
	}

	/** Moves the site on from a cleared pack and, while kills are still owed, points the player at it. */
	static void movePack(ServerLevel level, ServerPlayer player, Vec3 cleared, int left) {
		// The next site is rolled 40 to 80 blocks from the cleared one, never from the player.
		Vec3 next = site(level, BlockPos.containing(cleared), NEXT_PACK_MIN, NEXT_PACK_MAX);
		setPackSite(player, next);
		// The site still moves when nothing is owed, but no message is sent.
		if (left <= 0) return;
		Vec3 way = next.subtract(player.position());
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arrancar.pack_moved",
				"Pack cleared. Another pack roams %s blocks to the %s: follow the marker (%s Adjuchas left).",
				Math.round(Math.sqrt(way.x * way.x + way.z * way.z)), compass(way), left)
				.withStyle(ChatFormatting.GOLD));
	}

	/** The compass direction of a horizontal offset, in eight steps. */
	static String compass(Vec3 way) {
		String[] names = {"south", "south-west", "west", "north-west", "north", "north-east", "east", "south-east"};
		// atan2(-x, z) follows the game's yaw, where 0 is south and 90 is west. An offset of +10
		// on x gives -90 degrees, step -2, and floorMod gives 6, which is "east".
		double yaw = Math.toDegrees(Math.atan2(-way.x, way.z));
		return names[Math.floorMod((int) Math.round(yaw / 45.0), 8)];
	}

	static void setPackSite(ServerPlayer player, Vec3 spot) {
		QuestMarkers.set(StoryState.of(player), "arrancar.pack", "bleachcraft:hueco_mundo", (int) Math.floor(spot.x),
				(int) Math.floor(spot.y), (int) Math.floor(spot.z));
		QuestService.sync(player);
		QuestWaypoints.refresh(player);
	}

	/** Runs the pack at its site: moves the site once a pack is cleared, otherwise keeps a front out. */
	static void pack(ServerLevel level, ServerPlayer player) {
		QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(player), "arrancar.pack");
		if (marker == null) return;
		Vec3 site = new Vec3(marker.x() + 0.5, marker.y(), marker.z() + 0.5);
		int killed = QuestService.progress(player, "arrancar_numeros/packs", "packs");
		// This is what is left of the current pack. At 6 kills, 2 are owed; at 8 kills, a fresh
		// pack of 4 is owed.
		int owed = PACK_SIZE - killed % PACK_SIZE;
		List<Entity> have = own(level, player.getUUID(), "bc_arr_pack");
		StoryState state = StoryState.of(player);
		// A whole pack down that has not been counted yet: count it and move the site.
		if (have.isEmpty() && killed > 0 && killed % PACK_SIZE == 0
				&& state.counter("arrancar_numeros.packs_cleared") < killed / PACK_SIZE) {
			state.set("arrancar_numeros.packs_cleared", killed / PACK_SIZE);
			// 12 is the total of pack kills the objective asks for.
			movePack(level, player, site, left(player, "arrancar_numeros/packs", "packs", 12));
			return;
		}
		// Nothing is brought until the player is within NEAR_SITE of the site.
		if (player.position().distanceTo(site) > NEAR_SITE) return;
		// A pack member is kept while it is near the site or near the player. It is discarded only
		// when it is far from both.
		have = strays(have, player, site);
		for (Entity e : have) {
			if (e instanceof Mob mob && mob.distanceTo(player) < IN_FIGHT) chase(mob, player);
		}
		int bring = toBring(player, Math.min(PACK_FRONT, owed), have.size());
		for (int i = 0; i < bring; i++) {
			double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
			Mob mob = hollowAt(level, ELITE_KINDS.get(level.getRandom().nextInt(ELITE_KINDS.size())),
					site.add(Math.cos(angle) * 5.0, 0.0, Math.sin(angle) * 5.0), marker.y());
			if (mob != null) {
				mark(mob, player, "bc_arr_pack");
				brought(player);
			}
		}
	}

	/** The overworld patrol: places its site first, then a toughened shinigami squad once the player is near. */
	static void patrol(ServerLevel level, ServerPlayer player) {
		if (level.dimension() != Level.OVERWORLD) return;
		StoryState state = StoryState.of(player);
		QuestMarkers.Marker marker = QuestMarkers.get(state, "arrancar.patrol");
		// The first check only places the marker and returns. The squad comes at a later check,
		// once the player is near.
		if (marker == null) {
			Vec3 spot = site(level, player.blockPosition());
			QuestMarkers.set(state, "arrancar.patrol", "minecraft:overworld", (int) Math.floor(spot.x),
					(int) Math.floor(spot.y), (int) Math.floor(spot.z));
			QuestService.sync(player);
			QuestWaypoints.refresh(player);
			return;
		}
		Vec3 site = new Vec3(marker.x() + 0.5, marker.y(), marker.z() + 0.5);
		if (player.position().distanceTo(site) > NEAR_SITE) return;
		List<Entity> have = strays(own(level, player.getUUID(), "bc_arr_patrol"), player, site);
		int owed = left(player, "arrancar_resurreccion/patrol", "squad", 5);
		for (Entity e : have) {
			if (e instanceof HumanNpcEntity npc && npc.distanceTo(player) < IN_FIGHT) npc.duel(player);
		}
		// A new squad only once the last one is gone.
		if (have.size() < owed && have.isEmpty()) {
			Vec3 at = OrderSites.safeSpot(level, (int) Math.floor(site.x), (int) Math.floor(site.z), 4.0,
					level.getRandom());
			List<HumanNpcEntity> squad = RaceNpcs.spawnShinigamiSquad(level, at, Math.max(0, owed - 1),
					level.getRandom());
			for (int i = 0; i < squad.size(); i++) {
				// The first member returned is scaled as the lead.
				toughenPatrol(squad.get(i), player, i == 0);
				mark(squad.get(i), player, "bc_arr_patrol");
			}
			BleachcraftMod.LOGGER.info("Arrancar patrol for {}: {} at {}",
					player.getGameProfile().name(), squad.size(), BlockPos.containing(at));
		}
	}

	/** Scales a patrol member to the player's health, the first of the squad leading. */
	static void toughenPatrol(HumanNpcEntity npc, ServerPlayer player, boolean lead) {
		// With a player at 20 max health the floors win, giving 450 for the lead and 240 for the
		// others. At 400 max health the lead gets 600 and the others 320.
		float health = Math.max(lead ? PATROL_LEAD_MIN : PATROL_MIN,
				player.getMaxHealth() * (lead ? PATROL_LEAD_SHARE : PATROL_SHARE));
		npc.scaleForOrder(health, 1.0F);
		npc.armorForOrder(lead ? PATROL_LEAD_ARMOR : PATROL_ARMOR);
	}

	static Vec3 site(ServerLevel level, BlockPos from) {
		return site(level, from, 150, 300);
	}

	/** A safe spot min to max blocks from the origin, kept clear of Las Noches. */
	static Vec3 site(ServerLevel level, BlockPos from, int min, int max) {
		RandomSource random = level.getRandom();
		int x = from.getX();
		int z = from.getZ();
		// The loop stops at the first roll that is clear of Las Noches with a 24-block margin.
		for (int roll = 0; roll < SITE_ROLLS; roll++) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			double distance = min + random.nextDouble() * (max - min);
			x = from.getX() + (int) (Math.cos(angle) * distance);
			z = from.getZ() + (int) (Math.sin(angle) * distance);
			if (!LasNochesHollowZone.siteBlocked(level, x + 0.5, z + 0.5, 24.0)) break;
			// Every roll blocked: step out to the nearest point outside.
			if (roll == SITE_ROLLS - 1) {
				double[] out = LasNochesHollowZone.nearestOutside(x + 0.5, z + 0.5, 24.0);
				x = (int) Math.floor(out[0]);
				z = (int) Math.floor(out[1]);
			}
		}
		// The chunk is loaded before safeSpot looks for ground in it. x >> 4 turns a block x of -1
		// into chunk -1.
		level.getChunk(x >> 4, z >> 4);
		return OrderSites.safeSpot(level, x, z, 6.0, random);
	}

	/** Discards those far from both the place and the player and returns the rest. */
	static List<Entity> strays(List<Entity> have, ServerPlayer player, Vec3 place) {
		List<Entity> out = new ArrayList<>(have.size());
		for (Entity e : have) {
			if (e.position().distanceTo(place) > NEAR_SITE && e.distanceTo(player) > IN_FIGHT) {
				e.discard();
				continue;
			}
			out.add(e);
		}
		return out;
	}

	/** Turns the mob on its owner unless it already fights a live target. */
	static void chase(Mob mob, ServerPlayer owner) {
		LivingEntity target = mob.getTarget();
		// A mob already fighting a live target keeps that target.
		if (target == null || !target.isAlive() || target.isRemoved()) mob.setTarget(owner);
	}

	/** Tags the entity with its hunt and owner and sets it on the owner. */
	static void mark(@Nullable Entity entity, ServerPlayer owner, String tag) {
		if (entity == null) return;
		entity.addTag(tag);
		// MARKED holds entities weakly. The tag and the owner id are saved with the entity, so
		// onJoin can track it again after it reloads.
		MARKED.add(entity);
		entity.getPersistentData().putString("bc_arr_owner", owner.getUUID().toString());
		if (entity instanceof HumanNpcEntity npc) {
			npc.duel(owner);
		} else if (entity instanceof Mob mob) {
			mob.setTarget(owner);
		}
	}

	/** The owner's live entities with the tag in this level. */
	static List<Entity> own(ServerLevel level, UUID owner, String tag) {
		List<Entity> out = new ArrayList<>();
		for (Entity e : marked(level)) {
			// The owner is compared as a string. The empty default never equals a UUID string, so
			// an entity without an owner is never returned.
			if (e.isAlive() && e.entityTags().contains(tag)
					&& owner.toString().equals(e.getPersistentData().getStringOr("bc_arr_owner", ""))) {
				out.add(e);
			}
		}
		return out;
	}

	/**
	 * TAGS order decides which tag the sweep reads first.
	 */
	static final List<String> TAGS = List.of("bc_arr_prey", "bc_arr_elite", "bc_arr_pack", "bc_arr_gillian",
			"bc_arr_patrol");
	/** Entities carrying one of the tags, held weakly. */
	private static final Set<Entity> MARKED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	/** Tracks tagged entities again when they load back in. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onJoin(EntityJoinLevelEvent event) {
		// Only living entities on the server are tracked. The handler runs at lowest priority,
		// after the other handlers.
		if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity e)) return;
		for (String tag : TAGS) {
			if (e.entityTags().contains(tag)) {
				MARKED.add(e);
				return;
			}
		}
	}

	/** Tracked entities still present in their server level, limited to one level unless it is null. */
	static List<Entity> marked(@Nullable ServerLevel level) {
		List<Entity> out = new ArrayList<>();
		synchronized (MARKED) {
			for (Entity e : MARKED) {
				if (e instanceof LivingEntity && !e.isRemoved() && e.level() instanceof ServerLevel in
						&& (level == null || in == level) && in.getEntity(e.getUUID()) == e) {
					out.add(e);
				}
			}
		}
		return out;
	}

	/** Discards tagged entities whose owner is gone, elsewhere, too far away or no longer wants their tag. */
	static void sweep(MinecraftServer server) {
		List<Entity> all = marked(null);
		if (all.isEmpty()) return;
		// What each owner wants is worked out once per sweep and reused for all of that owner's
		// entities.
		Map<ServerPlayer, String> wants = new HashMap<>();
		for (Entity e : all) {
			if (!e.isAlive() || !(e.level() instanceof ServerLevel level) || level.getServer() != server) continue;
			String tag = "";
			// The first tag found in TAGS order decides which hunt an entity belongs to.
			for (String t : TAGS) {
				if (e.entityTags().contains(t)) {
					tag = t;
					break;
				}
			}
			if (tag.isEmpty()) continue;
			ServerPlayer owner = null;
			try {
				// A missing owner id reads as "", which UUID.fromString rejects.
				owner = server.getPlayerList()
						.getPlayer(UUID.fromString(e.getPersistentData().getStringOr("bc_arr_owner", "")));
			} catch (IllegalArgumentException ignored) {
				// No valid owner id: the entity is discarded below.
			}
			// An entity is discarded when its owner is offline, in another level, farther than
			// FORGET, or now wants a different tag.
			boolean keep = owner != null && owner.level() == level && owner.distanceTo(e) <= FORGET
					&& tag.equals(wants.computeIfAbsent(owner, ArrancarHordes::wanted));
			if (!keep) e.discard();
		}
	}

	/**
	 * Decrees are posted in this order and then start again from the top.
	 */
	static final List<String> DECREES = List.of(
			"order/arrancar_horde_dunes",
			"order/arrancar_elite_adjuchas",
			"order/arrancar_menos_cull",
			"order/arrancar_patrol_wall",
			"order/arrancar_boss_vasto");

	/** Patrol health as a share of the player's, with a floor, and armor - the lead stronger than the rest. */
	static final float PATROL_LEAD_SHARE = 1.5F, PATROL_LEAD_MIN = 450.0F, PATROL_LEAD_ARMOR = 12.0F;
	static final float PATROL_SHARE = 0.8F, PATROL_MIN = 240.0F, PATROL_ARMOR = 8.0F;

	/** How many random spots a site tries before stepping out of Las Noches. */
	static final int SITE_ROLLS = 8;

}
