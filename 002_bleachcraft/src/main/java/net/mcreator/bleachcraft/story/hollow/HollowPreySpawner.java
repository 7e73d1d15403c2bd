package net.mcreator.bleachcraft.story.hollow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.HuecoSpawnPlacement;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.story.arcs.seat.Tournament;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKit;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKits;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.QuestWaypoints;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.HuecoMundoArrivalService;
import net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/** Keeps prey up for the player's open hollow mission tasks. Tagged, bound to its player, swept once nothing asks for it. */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowPreySpawner {
	/** How often we look, in ticks; each player gets its own offset so they do not all scan on one tick. */
	static final int INTERVAL = 100;

	/** How many of a passive target are kept up near the player. */
	static final int WANTED = 1;

	/** Most prey on the field at once outside a rush. */
	static final int CAP = 2;

	/** Prey is counted within this range; owned prey farther off is discarded. */
	static final double NEAR = 64.0;

	/** Prey farther than this from its owner is no longer kept. */
	static final double FORGET = 144.0;

	/** Nearest we will set prey down. */
	static final int MIN_RADIUS = 18;

	/** Farthest we will set prey down. */
	static final int MAX_RADIUS = 32;

	/** Spawn attempts per prey before giving up for this pass. */
	static final int PLACEMENT_TRIES = 4;

	public static final String TAG = "bc_hollow_prey";

	public static final String OWNER = "bc_hollow_prey_owner";

	/** Which target this prey was spawned for. */
	static final String TARGET = "bc_hollow_prey_target";

	/** Vasto target; spaced apart in time rather than only counted. */
	static final String VASTO = "vasto";

	/** Vasto kept up at once outside a rush. */
	static final int VASTO_WANTED = 1;
	/** Demi rush order: how many kept up while rank 3 is hunting demi. */
	static final int DEMI_RUSH_WANTED = 3;
	/** Hard ceiling for the demi rush. */
	static final int DEMI_RUSH_CAP = 4;
	/** Demi spawned per pass while rushing. */
	static final int DEMI_RUSH_PER_PASS = 2;
	/** Adjuchas rush order: how many kept up while rank 4 is hunting adjuchas tasks. */
	static final int ADJUCHAS_RUSH_WANTED = 2;
	/** Hard ceiling for the adjuchas rush. */
	static final int ADJUCHAS_RUSH_CAP = 3;
	/** Adjuchas spawned per pass while rushing. */
	static final int ADJUCHAS_RUSH_PER_PASS = 2;
	/** Everything an adjuchas rush answers to. */
	static final List<String> ADJUCHAS_TARGETS = List.of(
			"adjuchas", "elite_adjuchas", "hollow:adjuchas", "hollow:tentacles", "hollow:horned", "hollow:panther");
	/** Rank-4 any-hollow target. */
	static final String ANY_HOLLOW = "any_hollow";
	/** Any-hollow rush: how many are kept up. */
	static final int ANY_RUSH_WANTED = 3;
	/** Any-hollow rush ceiling. */
	static final int ANY_RUSH_CAP = 4;
	/** What spawns for any-hollow, weighted toward scorpion, mosquito and cyclops. */
	static final List<String> ANY_HOLLOW_POOL = List.of(
			"mindless", "demi_fishbone", "spider", "scorpion", "mosquito", "cyclops",
			"scorpion", "mosquito", "cyclops", "adjuchas");
	/** The demi bodies; also what counts as a demi on the field. */
	static final List<String> DEMI_BODIES =
			List.of("hollow_demi_mindless", "hollow_fishbone_d", "hollow_spider");

	/** Prefix on an escort's stored target, followed by the target it escorts. */
	static final String ESCORTS = "escort:";

	/** Escorts kept up for a target below rank 4: two for menos, one for demi. */
	static int escortWanted(String target) {
		return target.equals("menos") ? 2 : target.equals("demi") ? 1 : 0;
	}

	/** Escorts kept up for a target at the player's rank; rank 4 escorts adjuchas targets. */
	static int escortWanted(String target, int rank) {
		if (rank == 4) {
			return ADJUCHAS_TARGETS.contains(target) ? 2 : 0;
		}
		return rank == 3 ? escortWanted(target) : 0;
	}

	/** What escorts a target below rank 4: a wide mix for menos, the smaller adjuchas otherwise. */
	static List<String> escortPool(String target) {
		return target.equals("menos") ? List.of("mindless", "spider", "demi_fishbone",
				"scorpion", "mosquito", "cyclops", "scorpion", "mosquito", "cyclops", "adjuchas")
				: List.of("scorpion", "mosquito", "cyclops");
	}

	/** Escort pool for the player's rank; rank 4 always gets the smaller adjuchas. */
	static List<String> escortPool(String target, int rank) {
		return rank == 4 ? List.of("scorpion", "mosquito", "cyclops") : escortPool(target);
	}

	/** The target a stored tag is for — escort tags are named by their mark. */
	static String served(String stored) {
		// "escort:menos" becomes "menos", so the sweep keeps an escort while its mark's target is
		// open.
		return stored.startsWith(ESCORTS) ? stored.substring(ESCORTS.length()) : stored;
	}

	/** True while the player's rank-3 order is to hunt demi. */
	static boolean demiRush(List<String> targets, int rank) {
		return rank == 3 && targets.contains("demi");
	}

	/** True while the player's rank-4 order is to hunt adjuchas-class hollows. */
	static boolean adjuchasRush(List<String> targets, int rank) {
		return rank == 4 && targets.stream().anyMatch(ADJUCHAS_TARGETS::contains);
	}

	/** Whether this target is rushed at the player's rank. */
	static boolean rushTarget(String target, int rank) {
		// At rank 4 every target is rushed. At rank 3 only demi is.
		return rank == 3 ? target.equals("demi") : rank == 4;
	}

	/** How many stay kept up for a rushed target. */
	static int rushWanted(String target, int rank) {
		// Reached below rank 4 only for rank-3 demi, since rushTarget gates the call.
		if (rank != 4) {
			return 3;              // rank-3 rushes are demi
		}
		// A lieutenant comes alone.
		if (target.equals("shinigami:lieutenant")) {
			return 1;
		}
		return switch (target) {
			case ANY_HOLLOW -> 3;
			case VASTO -> 2;
			default -> 2;          // adjuchas targets
		};
	}

	/** The most this order is allowed to have on the field at once. */
	static int rushCap(List<String> targets, int rank) {
		if (demiRush(targets, rank)) {
			return DEMI_RUSH_CAP;
		}
		if (rank == 4) {
			// any_hollow keeps a wider spread up
			return targets.contains(ANY_HOLLOW) ? Math.max(ANY_RUSH_CAP, 3) : ADJUCHAS_RUSH_CAP;
		}
		return CAP;
	}

	/** Game ticks between vasto for one player. */
	static final long VASTO_GAP = 1200;

	/** Shorter gap while rank 4 rushes vasto. */
	static final long VASTO_RUSH_GAP = 300;

	/**
	 * May a vasto appear now? A full gap since the last one this player hunted,
	 * or the clock is behind the last one (world time rewound). Absent =
	 * never spawned one, due at once.
	 */
	static boolean vastoDue(@Nullable Long last, long now) {
		return vastoDue(last, now, VASTO_GAP);
	}

	static boolean vastoDue(@Nullable Long last, long now, long gap) {
		// A rewound clock (now below last) counts as due, so a vasto is never held back for longer
		// than the gap. Example: last 5000 and gap 1200 make it due at 6200; the rank-4 gap of 300
		// makes it due at 5300.
		return last == null || now - last >= gap || now < last;
	}

	/** Last vasto spawn game-time per player — in memory, so a restart forgets it. */
	private static final Map<UUID, Long> LAST_VASTO = new ConcurrentHashMap<>();

	private HollowPreySpawner() {
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		long now = server.overworld().getGameTime();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// Staggers players across the interval. With INTERVAL 100, a player with id 7 is
			// handled when game time mod 100 is 93. floorMod keeps the result non-negative, so the
			// test still fires once per 100 ticks if the sum goes negative.
			if (Math.floorMod(now + player.getId(), INTERVAL) != 0) {
				continue;
			}
			try {
				tick(player);
			} catch (RuntimeException e) { // one player's failure must not stop the others
				BleachcraftMod.LOGGER.warn("Hollow prey for {} failed", player.getGameProfile().name(), e);
			}
		}
		// Stray prey is swept on the shared interval.
		if (now % INTERVAL != 0) {
			return;
		}
		// Sweeping runs only on ticks that are a multiple of INTERVAL, no matter where the player
		// offsets fall.
		sweep(server);
	}

	/** Every prey target this player has open on task steps, outside demi-stage missions. */
	static List<String> openTargets(ServerPlayer player) {
		List<String> out = new ArrayList<>();
		boolean anyHollow = HollowForms.rankIndex(player) == 4;
		for (String id : QuestService.activeQuests(player)) {
			HollowMissionData.Mission mission = HollowMissionData.mission(id);
			// Demi-stage missions never raise prey from here, even with open kill steps.
			if (mission == null || mission.stage() == HollowMissionData.Stage.DEMI) {
				continue;
			}
			for (HollowMissionData.Step step : mission.steps()) {
				if (step.source() != HollowMissionData.Source.TASK || !preyStep(step.type())) {
					continue;
				}
				String target = HollowPrey.normalize(step.target());
				// any_hollow only counts at rank 4
				if (!target.isEmpty() && (!target.equals(ANY_HOLLOW) || anyHollow) && !out.contains(target)) {
					// only unfinished steps hunt
					int have = HollowMissions.count(player, mission, step);
					// A negative count is not treated as open, and a finished step stops hunting.
					if (have >= 0 && have < step.count()) {
						out.add(target);
					}
				}
			}
		}
		return out;
	}

	/** A line the task is waiting to hear: killing this, or putting a signature in it. */
	static boolean preyStep(String type) {
		// Any type ending in "kill" counts as a prey step.
		return type.endsWith("kill") || type.equals("signature_finish") || type.equals("signature_hit");
	}

	static void tick(ServerPlayer player) {
		if (!player.isAlive() || player.isSpectator() || player.isCreative()) {
			return;
		}
		// No prey during a tournament bout or the Aizen trial.
		if (Tournament.inBout(player) || AizenTrial.engaged(player)) {
			return;
		}
		List<String> targets = openTargets(player);
		if (targets.isEmpty()) {
			return;
		}
		// Point the player to the Menos Forest.
		if (targets.contains("gillian_forest")) {
			markForest(player);
		}
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}
		// Prey only spawns in Hueco Mundo or the overworld.
		boolean hueco = BleachDimensions.HUECO_MUNDO.equals(level.dimension());

		if (!hueco && !Level.OVERWORLD.equals(level.dimension())) {
			return;
		}

		// Owned prey that has fallen too far behind is discarded.
		List<Entity> mine = own(level, player.getUUID(), targets);
		mine.removeIf(e -> {
			// This distance is tighter than the sweep's FORGET. Prey that falls behind by more
			// than 64 blocks is dropped on the owner's own pass, before the shared sweep ever sees
			// it.
			if (e.distanceTo(player) <= NEAR) {
				return false;
			}
			e.discard();
			return true;
		});

		if (hueco && LasNochesHollowZone.holds(player)) {
			// No hunting inside Las Noches; tell the player why.
			LasNochesHollowZone.tellHeld(player, LasNochesHollowZone.Held.HUNT);
			return;
		}
		// Escorts are handled before the rush cap applies.
		int rank = HollowForms.rankIndex(player);
		escorts(level, player, targets, rank);
		int cap = rushCap(targets, rank);
		// The cap counts only owned prey whose stored target is an open target. Escorts are stored
		// as "escort:<target>", which never equals an open target, so they never use up room under
		// the cap.
		if (mine.size() >= cap) {
			return;
		}
		int spawnedThisPass = 0;
		for (String target : targets) {
			// Forest gillian are only placed while the player stands in the Menos Forest biome in
			// Hueco Mundo. Elsewhere the marker set above is all the player gets.
			if (target.equals("gillian_forest")
					&& (!hueco || !level.getBiome(player.blockPosition()).is(HollowPrey.MENOS_FOREST))) {
				continue;
			}
			// Count matching prey already near the player.
			AABB near = player.getBoundingBox().inflate(NEAR);
			// This counts every living match near the player, owned or not. Wild hollows of the
			// right kind already present also satisfy the wanted count.
			int present = level.getEntitiesOfClass(LivingEntity.class, near, e -> e.isAlive() && matches(target, e)).size();
			boolean vasto = target.equals(VASTO);
			long now = level.getServer().overworld().getGameTime();
			boolean rushing = rushTarget(target, rank);
			// At rank 4 every target counts as rushed, so a vasto there wants rushWanted's 2
			// instead of VASTO_WANTED.
			int wanted = rushing ? rushWanted(target, rank) : (vasto ? VASTO_WANTED : WANTED);

			// Vasto is spaced out in time; rank 4 gets the shorter gap.
			if (present >= wanted || (vasto && !vastoDue(LAST_VASTO.get(player.getUUID()), now, rank == 4 ? VASTO_RUSH_GAP : VASTO_GAP))) {
				continue;
			}
			int perPass = rank == 4 ? ADJUCHAS_RUSH_PER_PASS : DEMI_RUSH_PER_PASS;
			// A vasto always comes one at a time. Example: a rank-3 demi rush with wanted 3,
			// present 0, cap 4 and one owned prey gives min(2, min(3, 3)) = 2.
			int batch = (rushing && !vasto) ? Math.min(perPass, Math.min(wanted - present, cap - mine.size())) : 1;
			for (int b = 0; b < batch; b++) {
				Entity spawned = null;
				for (int attempt = 0; attempt < PLACEMENT_TRIES && spawned == null; attempt++) {
					spawned = spawn(level, player, target);
				}
				if (spawned == null) {
					continue; // nowhere to place it this round — try again next pass
				}
				if (vasto) {
					LAST_VASTO.put(player.getUUID(), now);
				}
				spawned.addTag(TAG);
				PREY.add(spawned);
				spawned.getPersistentData().putString(OWNER, player.getUUID().toString());
				spawned.getPersistentData().putString(TARGET, target);
				if (spawned instanceof HumanNpcEntity npc) {
					// Shinigami prey takes its health, hits and armor from the order.
					float health = preyHealth(target, rank);
					// A zero health keeps the kit's own stats, so hits are only applied together
					// with a health override.
					if (health > 0) {
						npc.scaleForOrder(health, preyHits(target, rank));
					}
					float armor = preyArmor(target, rank);
					if (armor > 0) {
						npc.armorForOrder(armor);
					}
					npc.huntDown(player); // it comes to the player
				}
				spawnedThisPass++;
			}
			if (spawnedThisPass > 0) {
				// Only the first target that gets anything spawned is served on this pass. Later
				// targets wait for the player's next interval.
				return; // one target per pass
			}
		}
	}

	/** Keeps one escort at a time up for targets that have escorts; rank 4 serves only the first such target. */
	static void escorts(ServerLevel level, ServerPlayer player, List<String> targets, int rank) {
		if (rank != 3 && rank != 4) {
			return;
		}
		boolean escorted = false;
		for (String target : targets) {
			int wanted = escortWanted(target, rank);
			if (wanted <= 0) {
				continue;
			}
			// At rank 4 only the first escorted target is served. At rank 3 the loop moves past
			// targets that already have enough escorts.
			if (rank == 4 && escorted) {
				return;
			}
			escorted = true;
			String mark = ESCORTS + target;
			List<Entity> mine = own(level, player.getUUID(), List.of(mark));
			mine.removeIf(e -> {
				if (e.distanceTo(player) <= NEAR) {
					return false;
				}
				e.discard();
				return true;
			});
			if (mine.size() >= wanted) {
				continue;
			}
			List<String> pool = escortPool(target, rank);
			// Duplicate entries in a pool weight the pick toward those bodies.
			String body = pool.get(level.getRandom().nextInt(pool.size()));
			Entity spawned = null;
			for (int attempt = 0; attempt < PLACEMENT_TRIES && spawned == null; attempt++) {
				spawned = spawn(level, player, body);
			}
			if (spawned == null) {
				continue;
			}
			spawned.addTag(TAG);
			PREY.add(spawned);
			spawned.getPersistentData().putString(OWNER, player.getUUID().toString());
			spawned.getPersistentData().putString(TARGET, mark);
			// At most one escort is spawned per pass, even when several targets are short.
			return;
		}
	}

	/** Whether a living entity counts as prey for this target. */
	static boolean matches(String target, LivingEntity e) {
		return switch (target) {
			case "demi" -> DEMI_BODIES.contains(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath());
			case "menos" -> HollowPrey.hollowKind(e, "gillian");
			case "adjuchas" -> HollowPrey.hollowKind(e, "adjuchas");
			case "elite_adjuchas" -> HollowPrey.hollowKind(e, "horned") || HollowPrey.hollowKind(e, "tentacles");
			case VASTO -> HollowPrey.hollowKind(e, "vasto");
			case ANY_HOLLOW -> e instanceof AbstractStaticHollowEntity || e instanceof ProceduralHollowEntity.CustomEntity;
			default -> HollowPrey.matches(target, e);
		};
	}

	/** Thirteenth-division prey health at rank 4. */
	static final float VASTO_THIRTEENTH_HEALTH = 150;
	/** Onmitsukidō prey health at rank 4. */
	static final float VASTO_ONMITSUKIDO_HEALTH = 360;

	/** Onmitsukidō hits at rank 4. */
	static final float VASTO_ONMITSUKIDO_HITS = 3.6F;
	/** Lieutenant health at rank 4. */
	static final float VASTO_LIEUTENANT_HEALTH = 600;
	/** Lieutenant hits at rank 4. */
	static final float VASTO_LIEUTENANT_HITS = 5;
	/** Lieutenant armor at rank 4. */
	static final float VASTO_LIEUTENANT_ARMOR = 12;
	/** The lieutenant target. */
	static final String LIEUTENANT = "shinigami:lieutenant";

	/** Health for shinigami prey at rank 4; 0 keeps the kit's own. */
	static float preyHealth(String target, int rank) {
		if (rank != 4) {
			return 0.0F;
		}
		if (target.equals("shinigami:thirteenth")) {
			return VASTO_THIRTEENTH_HEALTH;
		}
		if (target.equals(LIEUTENANT)) {
			return VASTO_LIEUTENANT_HEALTH;
		}
		if (target.equals("shinigami:onmitsukido")) {
			return VASTO_ONMITSUKIDO_HEALTH;
		}
		return 0.0F;
	}

	/** Armor for shinigami prey; only the lieutenant at rank 4 gets any. */
	static float preyArmor(String target, int rank) {
		return rank == 4 && target.equals(LIEUTENANT)
				? VASTO_LIEUTENANT_ARMOR : 0.0F;
	}

	/** Hits, matching {@link #preyHealth}. */
	static float preyHits(String target, int rank) {
		if (rank != 4) {
			return 1;
		}
		if (target.equals(LIEUTENANT)) {
			return VASTO_LIEUTENANT_HITS;
		}
		return target.equals("shinigami:onmitsukido") ? VASTO_ONMITSUKIDO_HITS : 1;
	}

	/** Keeps the Menos Forest marker pointed at the nearest entrance. */
	public static void markForest(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		ServerLevel hueco = server == null ? null : server.getLevel(BleachDimensions.HUECO_MUNDO);
		if (hueco == null) {
			return;
		}
		boolean inHueco = BleachDimensions.HUECO_MUNDO.equals(player.level().dimension());
		// Outside Hueco Mundo, measure from the arrival point.
		BlockPos from = inHueco ? player.blockPosition() : HuecoMundoArrivalService.home(hueco);
		// Adding 0.5 measures from the centre of the block.
		MenosForestEntrances.Entrance home = MenosForestEntrances.nearest(hueco, from.getX() + 0.5, from.getZ() + 0.5);
		StoryState state = StoryState.of(player);
		QuestMarkers.Marker placed = QuestMarkers.get(state, "hollow_menos_forest");
		if (home == null) {
			// No entrance found: keep any existing marker, warn only if there is none.
			if (placed == null) {
				BleachcraftMod.LOGGER.warn("No Menos Forest entrance near {} for {}", from, player.getGameProfile().name());
			}
			return;
		}
		BlockPos at = inHueco
				? MenosForestEntrances.guide(home, player.getX(), player.getY(), player.getZ(),
				hueco.getBiome(player.blockPosition()).is(HollowPrey.MENOS_FOREST))
				: home.mouth(); // outside Hueco Mundo: point at the mouth
		// If there is no guide point and no marker either, nothing has changed and waypoints are
		// not refreshed.
		if (at == null) {
			// no guide point: clear the marker
			if (placed != null) {
				QuestMarkers.clear(state, "hollow_menos_forest");
			}
			else {
				return;
			}
		}
		else {
			// An unchanged position returns before set and refresh, so clients are not resent the
			// same marker each interval.
			if (placed != null && placed.x() == at.getX() && placed.y() == at.getY() && placed.z() == at.getZ()) {
				return; // unchanged
			}
			QuestMarkers.set(state, "hollow_menos_forest", "bleachcraft:hueco_mundo", at.getX(), at.getY(), at.getZ());
		}
		QuestWaypoints.refresh(player);
	}

	/** Place prey for {@code target} around the player, or null if it cannot be placed. */
	public static @Nullable Entity spawn(ServerLevel level, ServerPlayer player, String target) {
		RandomSource random = level.getRandom();
		double angle = random.nextDouble() * Math.PI * 2.0;
		// The radius falls between 18 and 32 blocks from the player. The angle is uniform over the
		// full circle.
		double radius = MIN_RADIUS + random.nextDouble() * (MAX_RADIUS - MIN_RADIUS);
		int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
		int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
		// An unloaded column makes this attempt fail without loading the chunk; the caller simply
		// retries with a new angle.
		if (!level.hasChunkAt(new BlockPos(x, player.getBlockY(), z))) {
			return null;
		}

		int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// The surface is used only within 12 blocks of the player's height. For example, a player
		// underground at y 40 with the surface at 70 gets y 40, so prey is not set on the roof
		// above.
		int y = Math.abs(surface - player.getBlockY()) <= 12 ? surface : player.getBlockY();
		Vec3 at = new Vec3(x + 0.5, y, z + 0.5);
		// Turns the direction to the player into a Minecraft yaw in degrees, so the prey spawns
		// facing the player.
		float yaw = (float) (Mth.atan2(player.getZ() - at.z, player.getX() - at.x) * (180F / (float) Math.PI)) - 90F;

		if (target.equals("shinigami") || target.startsWith("shinigami:")) {
			ShinigamiKit kit = kit(target, random);
			if (kit == null) {
				return null;
			}
			// Test the space a person will stand in.
			AABB person = new AABB(-0.3, 0, -0.3, 0.3, 1.9, 0.3);
			BlockPos floor = HuecoSpawnPlacement.nearestFloor(level, BlockPos.containing(at), pos -> {
				if (LasNochesHollowZone.at(level, pos)) {
					return false;
				}
				AABB body = person.move(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
				return HuecoSpawnPlacement.footprintLoaded(level, body)
						&& HuecoSpawnPlacement.dryBodyClear(level, body)
						&& level.noCollision(body);
			});
			// A null result from spawnEnemy passes straight through candidate and comes back as
			// null.
			return floor == null ? null : candidate(RaceNpcs.spawnEnemy(level, kit, Vec3.atBottomCenterOf(floor), yaw, random.nextLong()));
		}

		Mob mob = hollow(level, target, random);
		if (mob == null) {
			return null;
		}

		// The mob is moved before the search so its own bounding box, sized for its type, is what
		// gets tested. The predicate moves it again for every candidate.
		mob.setPos(at);

		BlockPos floor = HuecoSpawnPlacement.nearestFloor(level, BlockPos.containing(at), pos -> {
			if (LasNochesHollowZone.at(level, pos)) {
				return false; // never inside Las Noches
			}
			mob.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
			AABB body = mob.getBoundingBox();
			return HuecoSpawnPlacement.footprintLoaded(level, body)
					&& HuecoSpawnPlacement.floor(level, pos)
					&& HuecoSpawnPlacement.dryBodyClear(level, body)
					&& level.noCollision(mob, body)
					// forest gillian only spawn inside the Menos Forest
					&& (!target.equals("gillian_forest") || level.getBiome(pos).is(HollowPrey.MENOS_FOREST));
		});

		if (floor == null) {
			return null;
		}

		// Fixes the final position and facing after the search has left the mob at its last tested
		// spot.
		mob.snapTo(floor.getX() + 0.5, floor.getY(), floor.getZ() + 0.5, yaw, 0F);
		// Only track prey that actually entered the world.
		return level.addFreshEntity(mob) ? candidate(mob) : null;
	}

	/** Track a spawned entity as prey and return it. */
	static <T extends Entity> @Nullable T candidate(@Nullable T entity) {
		if (entity != null) {
			PREY.add(entity);
		}
		return entity;
	}

	/** A random unnamed kit, limited to the group after "shinigami:" when one is given. */
	static @Nullable ShinigamiKit kit(String target, RandomSource random) {
		// An empty group means any unnamed kit may be picked.
		String group = target.startsWith("shinigami:") ? target.substring("shinigami:".length()) : "";
		List<ShinigamiKit> kits = new ArrayList<>();
		for (ShinigamiKit kit : ShinigamiKits.ALL.values()) {
			if (!kit.isNamed() && (group.isEmpty() || HollowPrey.kitInGroup(kit.id(), group))) {
				kits.add(kit);
			}
		}
		return kits.isEmpty() ? null : kits.get(random.nextInt(kits.size()));
	}

	/** The hollow body for a target, or null if none is known; a "hollow:" prefix is optional. */
	public static @Nullable Mob hollow(ServerLevel level, String target, RandomSource random) {
		String kind = target.startsWith("hollow:") ? target.substring("hollow:".length()) : target;

		return switch (kind) {
			case "mindless" -> entity(level, "hollow_demi_mindless");
			case "spider" -> entity(level, "hollow_spider");
			case "adjuchas" ->
					entity(level, random.nextBoolean() ? "hollow_adjucha_masked" : "hollow_adjucha_panther");
			case "horned" -> entity(level, "hollow_adjucha_horned");
			case "panther" -> entity(level, "hollow_adjucha_panther");
			case "demi_fishbone" -> entity(level, "hollow_fishbone_d");
			case "fishbone" -> ProceduralHollowEntity.create(level,
					ProceduralHollowEntity.HollowTier.ADJUCHAS, ProceduralHollowEntity.HollowVariant.ADJUCHAS_FISHBONE);
			case "tentacles" -> entity(level, "hollow_adjucha_tentacles");
			case "demon" -> entity(level, "hollow_boss_demon");
			case "gillian", "menos", "gillian_forest" -> ProceduralHollowEntity.create(level,
					ProceduralHollowEntity.HollowTier.MENOS, ProceduralHollowEntity.HollowVariant.GILLIAN);
			case "elite_adjuchas" -> entity(level, random.nextBoolean() ? "hollow_adjucha_horned" : "hollow_adjucha_tentacles");
			case "vasto" -> random.nextBoolean() ? entity(level, "hollow_vasto_white") : entity(level, "hollow_vasto_water");
			case "demi" -> entity(level, DEMI_BODIES.get(random.nextInt(DEMI_BODIES.size())));
			case "scorpion" -> entity(level, "hollow_scorpion");
			case "mosquito" -> entity(level, "hollow_mosquito");
			case "cyclops" -> entity(level, "hollow_cyclops");
			// The pool holds no "any_hollow", so this recursion ends after one step.
			case "any_hollow" -> hollow(level, ANY_HOLLOW_POOL.get(random.nextInt(ANY_HOLLOW_POOL.size())), random);
			default -> null;
		};
	}

	/** The registered entity for {@code path}, or null if it cannot be built. */
	static @Nullable Mob entity(ServerLevel level, String path) {
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
				.getValue(Identifier.fromNamespaceAndPath("bleachcraft", path));
		// An unknown path or a failed create gives null. An entity that is built but is not a Mob
		// is discarded and never added to the level.
		Entity entity = type == null ? null : type.create(level, EntitySpawnReason.EVENT);
		if (entity instanceof Mob mob) {
			return mob;
		}

		if (entity != null) {
			entity.discard();
		}

		return null;
	}

	/** Every prey entity this player spawned that is still alive, in this dimension. */
	static List<Entity> own(ServerLevel level, UUID owner) {
		// A null target list means prey for any stored target, escorts included.
		return own(level, owner, null);
	}

	/** Owned prey, limited to the given stored targets when they are not null. */
	static List<Entity> own(ServerLevel level, UUID owner, @Nullable List<String> open) {
		List<Entity> out = new ArrayList<>();
		for (Entity e : prey(level)) {
			// The owner check compares the stored UUID string. Prey with no owner data reads as an
			// empty string and never matches.
			if (e.isAlive()
					&& e.entityTags().contains(TAG)
					&& owner.toString().equals(e.getPersistentData().getStringOr(OWNER, ""))
					&& (open == null || open.contains(e.getPersistentData().getStringOr(TARGET, "")))) {
				out.add(e);
			}
		}

		return out;
	}

	/** Prey this module tracks, held weakly so unloaded entities can be collected. */
	private static final Set<Entity> PREY = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap<>()));

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onJoin(EntityJoinLevelEvent event) {
		// Running at LOWEST priority means the handler sees the join last. Prey that is loaded
		// again from disk keeps its tag and is tracked again here.
		if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity e
				&& e.entityTags().contains(TAG)) {
			PREY.add(e);
		}
	}

	/** Tracked members that are alive and still standing in the world they belong to. */
	static List<Entity> prey(@Nullable ServerLevel level) {
		List<Entity> out = new ArrayList<>();
		// Iterating a synchronized set must hold its lock, or a concurrent add can break the loop.
		synchronized (PREY) {
			for (Entity e : PREY) {
				var alive = e instanceof LivingEntity && !e.isRemoved() && e.level() instanceof ServerLevel in
						&& (level == null || in == level)
						&& in.getEntity(e.getUUID()) == e;
				if (alive) {
					out.add(e);
				}
			}
		}

		return out;
	}

	/**
	 * Discards prey whose owner is gone, in another level or too far off, or whose
	 * target is no longer open; prey not kept but still close to its owner stays.
	 */
	static void sweep(MinecraftServer server) {
		List<Entity> all = prey(null);
		if (all.isEmpty()) {
			return;
		}
		// Open targets are looked up once per owner.
		Map<ServerPlayer, List<String>> open = new HashMap<>();
		for (Entity e : all) {
			if (!e.isAlive() || !e.entityTags().contains(TAG) || !(e.level() instanceof ServerLevel level)
					|| level.getServer() != server) {
				continue;
			}
			ServerPlayer owner = null;
			try {
				// An empty or malformed owner string makes fromString throw, which leaves owner
				// null and leads to a discard.
				owner = server.getPlayerList().getPlayer(UUID.fromString(e.getPersistentData().getStringOr(OWNER, "")));
			}
			catch (IllegalArgumentException ignored) {
			}
			boolean keep = owner != null && owner.level() == level && owner.distanceTo(e) <= FORGET
					&& open.computeIfAbsent(owner, HollowPreySpawner::openTargets)
					.contains(served(e.getPersistentData().getStringOr(TARGET, "")));
			// Prey that is no longer kept is still left alone while its owner is in the same level
			// and within 24 blocks of it. Prey with a missing or unparsable owner is always
			// discarded.
			if (!keep && (owner == null || owner.level() != level || owner.distanceTo(e) > 24.0F)) {
				e.discard();
			}
		}
	}

}
