/*
 * Runs a scripted series of Hollow combat scenarios on a disposable server and writes the results,
 * with a per-tick trace, to a JSON report. The static start handler builds one Run. Run.prepare
 * reads system properties, chooses one family of scenarios and queues them as Stage records. The
 * static tick handler then calls Run.tick once per server tick. Each stage's setup runs on the
 * tick it is dequeued, and its check then runs on every later tick with the stage age until it
 * returns true, throws, or passes its timeout. Private mob state is read, written and invoked
 * through reflection helpers, and every failed require ends the run through finish unless
 * generated-pursuit mode asks it to continue.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaAnimationState;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.BawaCombatFlight;
import net.mcreator.bleachcraft.entity.bawa.BawaCombatReach;
import net.mcreator.bleachcraft.entity.bawa.BawaGroundBreakout;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.DondochakkaEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.PescheEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.AcidwirePose;
import net.mcreator.bleachcraft.entity.hollow.combat.AcidwireCombatReach;
import net.mcreator.bleachcraft.entity.hollow.combat.AttackReservations;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneRoar;
import net.mcreator.bleachcraft.entity.hollow.combat.MeleePressure;
import net.mcreator.bleachcraft.entity.hollow.combat.NeutralDuoCoordinator;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Scripted Hollow combat validation, enabled only by the
 * bleachcraft.tacticalAudit system property.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowTacticalAudit {
	/**
	 * The one audit in progress. It is null before start, when the property is off, and after
	 * finish clears it, and tick ignores events while it is null or when they come from another
	 * server instance.
	 */
	private static Run active;

	@SubscribeEvent
	public static void start(ServerStartedEvent event) {
		// Boolean.getBoolean is true only when the system property exists and equals "true"
		// ignoring case, so without it the handler returns and the class does nothing for the
		// whole server lifetime.
		if (!Boolean.getBoolean("bleachcraft.tacticalAudit"))
			return;
		active = new Run(event.getServer());
		// A failure while preparing goes straight to finish; stage is still null then, so the
		// report names the failing stage "prepare".
		try {
			active.prepare();
		} catch (Throwable error) {
			active.finish(error);
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		if (active == null || active.server != event.getServer())
			return;
		try {
			active.tick();
		} catch (Throwable error) {
			// In generated-pursuit mode one failing scenario does not end the run: the failure is
			// appended to failures and to the trace, stage is cleared so the next tick dequeues
			// the next scenario, and finish later reports "failed" because failures is not empty.
			// In every other mode the first thrown error ends the run.
			if (Boolean.getBoolean("bleachcraft.generatedPursuitAudit") && active.stage != null) {
				active.failures.add(active.stage.name + ": " + error);
				active.trace.add(Map.of("failedStage", active.stage.name, "failure", error.toString()));
				BleachcraftMod.LOGGER.error("Generated pursuit case failed: {}", active.stage.name, error);
				active.stage = null;
				return;
			}
			active.finish(error);
		}
	}

	/**
	 * One scripted scenario. setup runs once when the stage is dequeued; check receives the age in
	 * ticks since then and returns true to pass; timeout is the greatest age tick accepts. Most
	 * timeouts sit two ticks above the check's own age limit, for example 202 against require(age
	 * < 200), so the check's more specific message fires first.
	 */
	private record Stage(String name, Runnable setup, IntPredicate check, int timeout) {
	}

	/**
	 * All mutable audit state for one run. Many scalar fields are shared by every stage and reused
	 * with stage-specific meanings (travelSamples counts breakout cycles in some stages, sawDive
	 * marks roar contact in others), so each setup must reset the ones its check reads; reset only
	 * clears some of them.
	 */
	private static final class Run {
		final MinecraftServer server;
		ServerLevel level;
		/**
		 * Arena centre on the flat stone floor; prepare lowers it for the Bawa breakout and reach
		 * audits, and prepareGenerated replaces it with the discovered scene target.
		 */
		Vec3 origin = new Vec3(96.5, 241, 96.5);
		final List<Entity> actors = new ArrayList<>();
		final List<ChunkPos> chunks = new ArrayList<>();
		final List<Runnable> releaseGeneratedChunks = new ArrayList<>();
		final Map<String, GeneratedPursuitScenes.Scene> generatedScenes = new HashMap<>();
		/**
		 * Per-mob metrics keyed by entity id, used by checkGenerated and the tip stages.
		 * prepareGenerated clears every one of these maps, so they describe only the current
		 * generated scenario.
		 */
		final Map<Integer, Vec3> initialPositions = new HashMap<>();
		final Map<Integer, Float> previousYaws = new HashMap<>();
		final Map<Integer, Float> turnTotals = new HashMap<>();
		final Map<Integer, Integer> attacks = new HashMap<>();
		final Map<Integer, Integer> lastSequences = new HashMap<>();
		final Map<Integer, Integer> readySince = new HashMap<>();
		final Map<Integer, Double> travelled = new HashMap<>();
		final Map<Integer, Vec3> lastPositions = new HashMap<>();
		final Map<Integer, Vec3> windowPositions = new HashMap<>();
		final Map<Integer, Float> windowTurns = new HashMap<>();
		final Map<Integer, Double> routeAdvances = new HashMap<>();
		final Map<Integer, Double> previousRemaining = new HashMap<>();
		final Map<Integer, Path> previousRoutes = new HashMap<>();
		final Map<Integer, Integer> headingSigns = new HashMap<>();
		final Map<Integer, Integer> headingReversals = new HashMap<>();
		final List<String> checks = new ArrayList<>();
		final List<String> failures = new ArrayList<>();
		final Set<UUID> preparedObservers = new HashSet<>();
		final List<Map<String, Object>> trace = new ArrayList<>();
		final ArrayDeque<Stage> stages = new ArrayDeque<>();
		FakePlayer player;
		FishboneDEntity fish;
		AcidwireEntity acid;
		BawaBawaEntity bawa;
		/**
		 * Original block states for every position a stage changed through terrainBlock.
		 * putIfAbsent keeps the first recorded state, so writing one position twice still restores
		 * the block that was there before the stage.
		 */
		final Map<BlockPos, BlockState> terrain = new HashMap<>();
		Stage stage;
		long started;
		int hits;
		int firstHit;
		float health;
		boolean sawDive;
		boolean parried;
		float previousTravelYaw;
		float maxTravelTurn;
		float totalTravelTurn;
		float approachTurn;
		boolean beganAttack;
		int travelSamples;
		int reversals;
		float previousTravelTurn;
		boolean wasTravelling;
		double maxHeadbuttRecoil;
		CombatTerrainAudit terrainImpactAudit;
		float roarVictimHealth;
		Vec3 lockedRoarDirection;
		FakePlayer otherPressurePlayer;

		/**
		 * level starts as the overworld; prepareGenerated may later point it at a mod dimension,
		 * and most helpers work on whatever level is current.
		 */
		Run(MinecraftServer server) {
			this.server = server;
			this.level = server.overworld();
		}

		void prepare() {
			// require throws IllegalStateException, which start catches and hands to finish, so
			// these guards abort before any block or entity is touched.
			require(server.getPlayerList().getPlayers().isEmpty(), "Disposable server must start empty");
			// A dedicated server must be bound to the loopback address; an integrated server must
			// be running exactly the world whose path is given by the client-audit property.
			// Without that property the comparison uses the path "missing", which fails unless the
			// world really lives there.
			if (server.isDedicatedServer()) {
				require("127.0.0.1".equals(server.getLocalIp()), "Loopback binding required");
			} else {
				require(server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
						.equals(java.nio.file.Path.of(System.getProperty("bleachcraft.tacticalClientAuditWorld", "missing"))
								.toAbsolutePath().normalize()), "Unexpected integrated audit world");
			}
			server.setDifficulty(Difficulty.NORMAL, true);
			// Natural mob spawning is turned off so only the entities a stage creates take part in
			// combat.
			level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
			// Both Bawa audits run at y 190 instead of 241, which also moves the stone floor laid
			// below.
			if (Boolean.getBoolean("bleachcraft.bawaBreakoutAudit")
					|| Boolean.getBoolean("bleachcraft.bawaReachAudit"))
				origin = new Vec3(96.5, 190, 96.5);
			// The generated-terrain modes return early because they run in generated dimensions
			// and never use the forced overworld chunks or the flat stone floor.
			if (Boolean.getBoolean("bleachcraft.bawaBreakoutTerrainAudit")) {
				scheduleBawaTerrain();
				return;
			}
			if (Boolean.getBoolean("bleachcraft.generatedPursuitAudit")) {
				scheduleGenerated();
				return;
			}
			// Chunks 1..11 cover blocks 16..191, enclosing the floor from 32 to 175; the breakout
			// audit starts at chunk -6 (block -96) to match its wider floor. setChunkForced
			// returns true only when this call changed the forced state, so only chunks this audit
			// forced are recorded and later released.
			int firstChunk = Boolean.getBoolean("bleachcraft.bawaBreakoutAudit") ? -6 : 1;
			for (int x = firstChunk; x <= 11; x++) {
				for (int z = firstChunk; z <= 11; z++) {
					level.getChunk(x, z);
					if (level.setChunkForced(x, z, true))
						chunks.add(new ChunkPos(x, z));
				}
			}
			// One layer of stone one block below origin; update flag 2 sends the change to clients
			// without neighbour updates.
			int arenaMin = Boolean.getBoolean("bleachcraft.bawaBreakoutAudit") ? -96 : 32;
			for (int x = arenaMin; x < 176; x++) {
				for (int z = arenaMin; z < 176; z++)
					level.setBlock(new BlockPos(x, (int) origin.y - 1, z), Blocks.STONE.defaultBlockState(), 2);
			}
			// With the duo follow-up property, only the three-breakout stage and the stages named
			// duo_bawa_ survive from the breakout schedule.
			if (Boolean.getBoolean("bleachcraft.bawaBreakoutAudit")) {
				scheduleBawaBreakout();
				if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit"))
					stages.removeIf(s -> !s.name.equals("bawa_three_consecutive_starter_breakouts")
							&& !s.name.startsWith("duo_bawa_"));
			} else if (Boolean.getBoolean("bleachcraft.bawaReachAudit")) {
				scheduleBawaReach();
				// An optional case filter keeps every reach stage whose name contains the given
				// text; a blank value keeps all, and a filter that matches nothing aborts the run.
				String selected = System.getProperty("bleachcraft.bawaReachCase", "");
				if (!selected.isBlank()) {
					stages.removeIf(s -> !s.name.contains(selected));
					require(!stages.isEmpty(), "Unknown Bawa reach case: " + selected);
				}
			} else if (Boolean.getBoolean("bleachcraft.fishboneRoarAudit")) {
				// The remaining audit modes are tested in this order and only the first enabled
				// one is scheduled; with none enabled the default suite in schedule() runs.
				scheduleRoar();
			} else if (Boolean.getBoolean("bleachcraft.forestPursuitAudit")) {
				scheduleForest();
			} else if (Boolean.getBoolean("bleachcraft.terrainPursuitAudit")) {
				scheduleTerrain();
			} else if (Boolean.getBoolean("bleachcraft.fishbonePursuitAudit")) {
				schedulePursuit();
			} else {
				schedule();
			}
		}

		/**
		 * Changes one block while remembering its original state in terrain, so reset and finish
		 * can put it back.
		 */
		void terrainBlock(BlockPos pos, Block block) {
			terrain.putIfAbsent(pos, level.getBlockState(pos));
			level.setBlock(pos, block.defaultBlockState(), 2);
		}

		/**
		 * Rebuilds a clean fixture before a stage: the second pressure player is removed, altered
		 * terrain restored, actors discarded, the previous player's melee and guard state cleared
		 * before it is removed, and a fresh player is created and registered. Mob references and
		 * hit counters are reset, but shared stage fields such as travelSamples and beganAttack
		 * are left for each setup.
		 */
		void reset() {
			clearPressurePlayer();
			// In the impact audit a 31 by 31 by 6 stone volume in front of origin (z +6 to +36,
			// six layers below the floor) is refilled before every stage, because the impact
			// service may have destroyed blocks there, and terrain destruction is switched back
			// on.
			if (Boolean.getBoolean("bleachcraft.bawaImpactAudit")) {
				CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
				for (int x = -15; x <= 15; x++)
					for (int z = 6; z <= 36; z++)
						for (int y = -6; y < 0; y++)
							level.setBlock(BlockPos.containing(origin).offset(x, y, z),
									Blocks.STONE.defaultBlockState(), 2);
			}
			terrain.forEach((pos, state) -> level.setBlock(pos, state, 2));
			terrain.clear();
			actors.forEach(Entity::discard);
			actors.clear();
			// The old player must leave both the UUID map and the level; it was inserted into both
			// directly instead of through a login, so neither is cleaned up otherwise.
			if (player != null) {
				clearMeleeFixture();
				WeaponGuardService.resetRuntimeState(player);
				server.getPlayerList().getPlayersByUUID().remove(player.getUUID());
				level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
			}
			// A new player with a random UUID is made for every stage, entered into the player
			// list's UUID map and announced to connected clients, so observers see it and lookups
			// by UUID find it.
			player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "TacticalQa"));
			server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
			server.getPlayerList().broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
			level.addNewPlayer(player);
			player.connection.markClientLoaded();
			player.setGameMode(GameType.SURVIVAL);
			// Gravity is off so the player stays exactly where a stage places it. The 500 maximum
			// health makes damage easy to read: one 8-damage slam leaves 492, one 5-damage
			// headbutt 495.
			player.setNoGravity(true);
			player.setInvulnerable(false);
			player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
			player.setHealth(500);
			player.getFoodData().setFoodLevel(10);
			// Each stage starts from a Human with battle mode off and a plain Asauchi in the
			// selected hotbar slot; equipMeleeFixture switches to a Shinigami fixture when a stage
			// needs real melee input.
			var vars = BleachcraftModVariables.get(player);
			vars.Race = "Human";
			vars.Rank = "Human";
			vars.BattleMode = false;
			player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(BleachItems.ASAUCHI.get()));
			// The player stands 5 blocks south of origin with yaw 180, which in Minecraft faces
			// north toward origin.
			player.setPos(origin.add(0, 0, 5));
			player.setYRot(180);
			player.setYHeadRot(180);
			// Clearing the species references lets later checks such as fish != null tell which
			// species the current stage spawned.
			fish = null;
			acid = null;
			bawa = null;
			hits = 0;
			firstHit = -1;
			health = 500;
			parried = false;
			sawDive = false;
		}

		/**
		 * Spawns a Fishbone at origin with RNG seed 42, AI and gravity off and the player as
		 * target, and records it in actors for cleanup; stages switch AI on themselves when they
		 * want live behaviour.
		 */
		void fish() {
			fish = BleachEntities.HOLLOW_FISHBONE_D.get().create(level, EntitySpawnReason.COMMAND);
			require(fish != null, "Fishbone factory");
			fish.getRandom().setSeed(42);
			fish.setNoAi(true);
			fish.setNoGravity(true);
			fish.setPos(origin);
			fish.setTarget(player);
			level.addFreshEntity(fish);
			actors.add(fish);
		}

		void acid() {
			acid = BleachEntities.HOLLOW_ACIDWIRE.get().create(level, EntitySpawnReason.COMMAND);
			require(acid != null, "Acidwire factory");
			acid.getRandom().setSeed(42);
			acid.setNoAi(true);
			acid.setNoGravity(true);
			acid.setPos(origin);
			acid.setOnGround(true);
			acid.setTarget(player);
			level.addFreshEntity(acid);
			actors.add(acid);
			// Starts the idle animation through the private begin(String, int, boolean) method;
			// call looks up that exact signature on the runtime class.
			call(acid, "begin", new Class<?>[] { String.class, int.class, boolean.class }, "idle", 0, true);
		}

		/**
		 * Produces the Bawa for a stage. In duo follow-up mode it spawns Pesche 4 blocks west and
		 * Dondochakka at origin, provokes and partners them, kills both with 10000 damage, and
		 * expects that defeat to have produced exactly one registered Bawa within 64 blocks with
		 * native defaults (400 health, AI and gravity on, no mount, not arriving, body and head
		 * aligned, spawn clip, player as aggressor). Otherwise the Bawa is created directly. Both
		 * paths end with AI off, seed 42, full health, and the player under the head.
		 */
		void bawa() {
			if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit")) {
				var first = BleachEntities.HOLLOW_PESCHE.get().create(level, EntitySpawnReason.COMMAND);
				var last = BleachEntities.HOLLOW_DONDOCHAKKA.get().create(level, EntitySpawnReason.COMMAND);
				require(first != null && last != null, "Duo factory");
				first.setPos(origin.add(-4, 0, 0));
				last.setPos(origin);
				level.addFreshEntity(first);
				level.addFreshEntity(last);
				actors.add(first);
				actors.add(last);
				first.provokeFromPartner(player);
				last.provokeFromPartner(player);
				NeutralDuoCoordinator.in(level).partner(first);
				first.hurtServer(level, level.damageSources().playerAttack(player), 10000);
				last.hurtServer(level, level.damageSources().playerAttack(player), 10000);
				var spawned = level.getEntitiesOfClass(BawaBawaEntity.class,
						new AABB(origin, origin).inflate(64), Entity::isAlive);
				require(spawned.size() == 1, "Duo defeat did not create one configured Bawa");
				bawa = spawned.getFirst();
				require(bawa.getType() == BleachEntities.BAWA_BAWA.get()
						&& bawa.getClass() == BawaBawaEntity.class, "Duo summon did not use the registered egg Bawa entity");
				require(bawa.getHealth() == 400 && bawa.getMaxHealth() == 400 && !bawa.isNoAi()
						&& !bawa.isNoGravity() && bawa.mountId() == null && !bawa.isArriving(),
						"Duo spawn changed Bawa's normal combat defaults");
				require(Math.abs(Mth.wrapDegrees(bawa.yBodyRot - bawa.getYRot())) < 0.01
						&& Math.abs(Mth.wrapDegrees(bawa.yHeadRot - bawa.getYRot())) < 0.01,
						"Duo spawn skipped native body/head orientation initialization");
				require(bawa.animationClip().equals("spawn") && player.getUUID().equals(bawa.aggressorId()),
						"Duo Bawa lost entrance or aggressor");
			} else {
				bawa = BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.COMMAND);
			}
			require(bawa != null, "Bawa factory");
			bawa.getRandom().setSeed(42);
			bawa.setNoAi(true);
			if (!Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit"))
				bawa.setPos(origin);
			bawa.setOnGround(true);
			// The duo Bawa is already in the level, so it is added only when the level does not
			// already hold this exact instance.
			if (level.getEntity(bawa.getUUID()) != bawa)
				level.addFreshEntity(bawa);
			actors.add(bawa);
			// Outside duo mode one point of player-attack damage is dealt and then healed, giving
			// the direct Bawa a player attack like the duo Bawa had.
			if (!Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit"))
				bawa.hurtServer(level, bawa.damageSources().playerAttack(player), 1);
			bawa.setHealth(bawa.getMaxHealth());
			// The player is moved under the centre of the first headbutt_from_fly region sampled
			// at 0.5 with yaw 0, keeping origin's height.
			Vec3 head = BawaPose.INSTANCE.worldRegions("headbutt_from_fly", 0.5, origin, 0).getFirst().center();
			player.setPos(head.x, origin.y, head.z);
		}

		/**
		 * Queues generated-terrain pursuit scenarios: four biomes times five compositions, plus
		 * two Bawa scenes. The case property defaults to "", and every string contains "", so
		 * without it all twenty biome stages run. Compositions map to 1, 1, 2, 4 and 6 mobs, and
		 * timeouts of 802 or 1402 sit just above checkGenerated's 800 and 1400 limits.
		 */
		void scheduleGenerated() {
			for (String biome : new String[] { "temperate_forest", "cedar_forest", "redwood_forest", "hueco_mountains" })
				for (String composition : new String[] { "fishbone", "acidwire", "pair", "four", "six" }) {
					if ((biome + "_" + composition)
							.contains(System.getProperty("bleachcraft.generatedPursuitCase", ""))) {
						int count = composition.equals("six") ? 6
								: composition.equals("four") ? 4 : composition.equals("pair") ? 2 : 1;
					stages.add(new Stage("generated_" + biome + "_" + composition, () -> {
						prepareGenerated(biome, count, false);
						for (int i = 0; i < count; i++) {
							// A solo acidwire stage uses one Acidwire; in groups the odd indexes
							// are Acidwire, so pair is Fishbone then Acidwire and six is three of
							// each, alternating.
							boolean useAcid = composition.equals("acidwire") || count > 1 && i % 2 == 1;
							if (useAcid)
								acid();
							else
								fish();
							Monster mob = useAcid ? acid : fish;
							// A solo mob takes the spawn index given by the spawn property
							// (default 0); group member i takes spawn i, which needs at least
							// count spawns, and non-Bawa scenes are discovered with six.
							mob.setPos(generatedScenes.get(biome).spawns().get(count == 1
									? Integer.getInteger("bleachcraft.generatedPursuitSpawn", 0) : i));
							mob.setNoAi(false);
							mob.setNoGravity(false);
							mob.setOnGround(true);
							// The mob's yaw, body and head are turned toward the player before AI
							// starts, so the turn-rate checks do not count an opening snap as a
							// turn.
							mob.setYRot(FishboneCombatReach.facing(mob.position(), player.position()));
							mob.yBodyRot = mob.yHeadRot = mob.getYRot();
							mob.getRandom().setSeed(42 + i);
							initialPositions.put(mob.getId(), mob.position());
							lastPositions.put(mob.getId(), mob.position());
							previousYaws.put(mob.getId(), mob.yBodyRot);
						}
					}, age -> checkGenerated(age, count),
							count == 1 ? 802 : 1402));
					}
				}
			// Here the containment test is reversed: the stage runs when the filter is empty or a
			// substring of "bawa_clearing", so a filter like "bawa" selects both Bawa scenes while
			// "temperate" selects neither.
			if ("bawa_clearing"
					.contains(System.getProperty("bleachcraft.generatedPursuitCase", "")))
				stages.add(new Stage("generated_bawa_clearing", () -> {
					prepareGenerated("hueco_mundo_desert", 1, true);
					bawa();
					player.setPos(origin);
					bawa.setPos(generatedScenes.get("hueco_mundo_desert").spawns().getFirst());
					bawa.setNoAi(false);
					bawa.setNoGravity(false);
					bawa.setOnGround(true);
					bawa.setYRot(FishboneCombatReach.facing(bawa.position(), player.position()));
					bawa.yBodyRot = bawa.yHeadRot = bawa.getYRot();
					initialPositions.put(bawa.getId(), bawa.position());
					lastPositions.put(bawa.getId(), bawa.position());
					previousYaws.put(bawa.getId(), bawa.yBodyRot);
				}, age -> checkGenerated(age, 1), 1002));
			if ("bawa_mixed_four"
					.contains(System.getProperty("bleachcraft.generatedPursuitCase", "")))
				stages.add(new Stage("generated_bawa_mixed_four", () -> {
					prepareGenerated("hueco_mundo_desert", 4, true);
					bawa();
					player.setPos(origin);
					bawa.setPos(generatedScenes.get("hueco_mundo_desert").spawns().getFirst());
					enableGeneratedActor(bawa);
					// Mixed group: one Bawa at the first spawn plus Fishbone, Acidwire and
					// Fishbone placed on a ring 20 blocks around origin.
					for (int index = 0; index < 3; index++) {
						if (index == 1)
							acid();
						else
							fish();
						Mob mob = index == 1 ? acid : fish;
						boolean placed = false;
						for (int attempt = 0; attempt < 24; attempt++) {
							// Each extra mob tries 24 angles in 15 degree steps around the whole
							// ring, starting 120 degrees apart: index 0 from 0 degrees, index 1
							// from 120, index 2 from 240.
							double angle = (index * 8 + attempt) * Math.PI / 12.0;
							Vec3 surface = GeneratedPursuitScenes.surface(level,
									(int) Math.floor(origin.x + Math.cos(angle) * 20.0),
									(int) Math.floor(origin.z + Math.sin(angle) * 20.0));
							mob.setPos(surface);
							Vec3 feet = CombatGroundNavigation.groundPosition(mob, surface);
							// A point is accepted only with ground footing, a line of sight to the
							// player, and no other actor's box within 2 blocks; the mob is already
							// in actors, so comparing with itself is skipped.
							if (feet != null && mob.hasLineOfSight(player)
									&& actors.stream().noneMatch(other -> other != mob
											&& other.getBoundingBox().inflate(2.0)
													.intersects(mob.getBoundingBox()))) {
								mob.setPos(feet);
								placed = true;
								break;
							}
						}
						// If none of the 24 angles qualifies, the stage fails before the mob's AI
						// is ever enabled.
						require(placed, "No clear mixed-species spawn in generated clearing");
						enableGeneratedActor(mob);
					}
				}, age -> checkGenerated(age, 4), 1402));
			require(!stages.isEmpty(), "Generated case filter matched no scenarios");
		}

		/**
		 * Enables a placed generated mob: AI and gravity on, body and head facing the player, and
		 * baseline position and yaw recorded for checkGenerated's per-tick deltas.
		 */
		void enableGeneratedActor(Mob mob) {
			mob.setNoAi(false);
			mob.setNoGravity(false);
			mob.setOnGround(true);
			mob.setYRot(FishboneCombatReach.facing(mob.position(), player.position()));
			mob.yBodyRot = mob.yHeadRot = mob.getYRot();
			// The seed depends on how many actors exist at the moment of the call, so a group's
			// seeds follow its spawn order: in mixed four the Bawa gets 43 and the three later
			// mobs 44, 45 and 46.
			mob.getRandom().setSeed(42 + actors.size());
			initialPositions.put(mob.getId(), mob.position());
			lastPositions.put(mob.getId(), mob.position());
			previousYaws.put(mob.getId(), mob.yBodyRot);
		}

		/**
		 * Moves the audit into a generated dimension for one scenario. It tears down the previous
		 * actors and player, releases previously forced chunks, switches level, finds the biome's
		 * scene once and caches it, forces chunks around the scene target, rebuilds the player
		 * through reset, and clears every per-mob metric map.
		 */
		void prepareGenerated(String biome, int count, boolean large) {
			actors.forEach(Entity::discard);
			actors.clear();
			if (player != null) {
				server.getPlayerList().getPlayersByUUID().remove(player.getUUID());
				level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
				player = null;
			}
			releaseGeneratedChunks.forEach(Runnable::run);
			releaseGeneratedChunks.clear();
			// Biomes starting with hueco_ use the hueco_mundo dimension and all others
			// soul_society; a missing dimension stops the stage here.
			String dimension = biome.startsWith("hueco_") ? "hueco_mundo" : "soul_society";
			level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
					Identifier.fromNamespaceAndPath("bleachcraft", dimension)));
			require(level != null, "Missing generated dimension " + dimension);
			level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
			// Scene discovery is given a probe entity of the size to be placed, a Bawa for large
			// scenes and a Fishbone otherwise, asking for one or six spawn points; the probe is
			// discarded right after and scenes are cached per biome for the rest of the run.
			if (!generatedScenes.containsKey(biome)) {
				Mob probe = large ? BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.COMMAND)
						: BleachEntities.HOLLOW_FISHBONE_D.get().create(level, EntitySpawnReason.COMMAND);
				require(probe != null, "Probe factory");
				generatedScenes.put(biome,
						GeneratedPursuitScenes.discover(level, biome, probe, large ? 1 : 6));
				probe.discard();
			}
			var scene = generatedScenes.get(biome);
			// Both the player position and the forced chunk square are centred on the scene
			// target.
			origin = scene.target();
			// The release runnables capture this level rather than the field, because the field
			// can point to another dimension by the time they run.
			ServerLevel selectedLevel = level;
			// Radius 3 forces a 7 by 7 chunk square around the target; the breakout-terrain audit
			// uses radius 7, a 15 by 15 square.
			int radius = Boolean.getBoolean("bleachcraft.bawaBreakoutTerrainAudit") ? 7 : 3;
			for (int x = (int) Math.floor(origin.x / 16) - radius;
					x <= (int) Math.floor(origin.x / 16) + radius; x++)
				for (int z = (int) Math.floor(origin.z / 16) - radius;
						z <= (int) Math.floor(origin.z / 16) + radius; z++) {
					int cx = x, cz = z;
					level.getChunk(x, z);
					if (level.setChunkForced(x, z, true))
						releaseGeneratedChunks.add(() -> selectedLevel.setChunkForced(cx, cz, false));
				}
			// reset must come after the level switch so the new player is created in the generated
			// dimension; the player then stands on real ground with gravity back on.
			reset();
			player.setPos(origin);
			player.setNoGravity(false);
			// The server tick rate is set to 40 on a dedicated server and 20 on an integrated one,
			// so a generated scenario on a dedicated server runs its ticks twice as fast in wall
			// time.
			server.tickRateManager().setTickRate(server.isDedicatedServer() ? 40.0f : 20.0f);
			initialPositions.clear();
			previousYaws.clear();
			turnTotals.clear();
			attacks.clear();
			lastSequences.clear();
			readySince.clear();
			travelled.clear();
			lastPositions.clear();
			windowPositions.clear();
			windowTurns.clear();
			routeAdvances.clear();
			previousRemaining.clear();
			previousRoutes.clear();
			headingSigns.clear();
			headingReversals.clear();
			// Each scene's dimension, seed, target and spawn list are traced so a failing run can
			// be reproduced.
			trace.add(Map.of("scene", biome, "dimension", dimension,
					"seed", level.getSeed(), "target", origin.toString(),
					"spawns", scene.spawns().toString(), "terrainModified", false));
		}

		/**
		 * Per-tick check for generated pursuit. It moves the player for moving cases, updates each
		 * mob's attack count, turn total, distance, route progress and heading reversals, enforces
		 * turn-rate, stall and ready-start limits, writes periodic trace entries, and passes once
		 * every actor has attacked and the player has lost health.
		 */
		boolean checkGenerated(int age, int count) {
			// The player's damage-immunity and hurt timers are counted down here by one each
			// check, so the next contact is not swallowed by leftover immunity.
			if (player.invulnerableTime > 0)
				player.invulnerableTime--;
			if (player.hurtTime > 0)
				player.hurtTime--;
			// For groups, or with the moving-solo property, the player moves every 4 ticks from
			// age 100 to 220 along a swaying path: x sways by up to 3 blocks as sin(age/35) and z
			// gains (age-100)/30, 4 blocks by age 220. A step is taken only when the new surface
			// is within one block of the current height, has dry room for the player, and movement
			// is not locked.
			if ((count > 1 || Boolean.getBoolean("bleachcraft.generatedPursuitMovingSolo"))
					&& age >= 100 && age <= 220 && age % 4 == 0
					&& !CombatControlService.isMovementLocked(player)) {
				Vec3 candidate = GeneratedPursuitScenes.surface(level,
						(int) Math.floor(origin.x + Math.sin(age / 35.0) * 3.0),
						(int) Math.floor(origin.z + (age - 100) / 30.0));
				if (Math.abs(candidate.y - player.getY()) <= 1.0
						&& GeneratedPursuitScenes.dryPlayerSpace(level, candidate))
					player.setPos(candidate);
			}
			// Velocity is zeroed each tick so knockback never carries the player away from the
			// scripted position.
			player.setDeltaMovement(Vec3.ZERO);
			int activeAttacks = 0;
			for (Entity actor : actors) {
				Mob mob = (Mob) actor;
				// tactics is a private field on each mob class and is read by reflection; a class
				// that does not declare it makes field throw.
				var tactics = (CombatTactics) field(mob, "tactics");
				String clip = mob instanceof FishboneDEntity f ? f.animationClip()
						: mob instanceof AcidwireEntity a ? a.animationClip()
								: ((BawaBawaEntity) mob).animationClip();
				int sequence = mob instanceof FishboneDEntity f ? f.animationSequence()
						: mob instanceof AcidwireEntity a ? a.animationSequence()
								: ((BawaBawaEntity) mob).animationSequence();
				// A mob counts as attacking while its clip is a claw, headbutt, rush start, grab
				// start or walk-to-combat clip. An attack is counted once for each new animation
				// sequence number seen with such a clip, so a long clip counts once and an
				// immediate repeat counts again.
				boolean attacking = clip.startsWith("claw_") || clip.startsWith("claw_slash_")
						|| clip.startsWith("headbutt") || clip.equals("rush_start")
						|| clip.equals("grab_start") || clip.startsWith("walk_to_combat_");
				if (attacking && lastSequences.getOrDefault(mob.getId(), -1) != sequence)
					attacks.merge(mob.getId(), 1, Integer::sum);
				lastSequences.put(mob.getId(), sequence);
				if (attacking)
					activeAttacks++;
				// Idle counts as moving here, so turning on the spot while idle is charged to the
				// turn totals and limits.
				boolean moving = clip.equals("walk") || clip.equals("run")
						|| clip.equals("slither") || clip.equals("idle");
				// wrapDegrees gives the shortest signed turn: from 355 to 5 degrees the raw
				// difference is -350, which wraps to +10.
				float turn = Mth.wrapDegrees(mob.yBodyRot
						- previousYaws.getOrDefault(mob.getId(), mob.yBodyRot));
				if (moving)
					turnTotals.merge(mob.getId(), Math.abs(turn), Float::sum);
				previousYaws.put(mob.getId(), mob.yBodyRot);
				// Map.put returns the previous position, which is null on a mob's first check, so
				// no distance is added that tick.
				Vec3 previous = lastPositions.put(mob.getId(), mob.position());
				if (previous != null)
					travelled.merge(mob.getId(), previous.distanceTo(mob.position()), Double::sum);
				// Route progress is counted only while the same Path object survives from one tick
				// to the next. It adds the smaller of the real displacement and the drop in
				// remaining distance: moving 0.3 blocks while remaining falls from 10 to 9.5 adds
				// 0.3. A navigation of another type reports 0 remaining and adds nothing.
				Path currentRoute = mob.getNavigation().getPath();
				Path oldRoute = previousRoutes.put(mob.getId(), currentRoute);
				double remaining = mob.getNavigation() instanceof CombatGroundNavigation navigation
						? navigation.remainingDistance()
						: 0;
				Double oldRemaining = previousRemaining.put(mob.getId(), remaining);
				if (previous != null && currentRoute != null && currentRoute == oldRoute && oldRemaining != null)
					routeAdvances.merge(mob.getId(), Math.min(previous.distanceTo(mob.position()),
							Math.max(0, oldRemaining - remaining)), Double::sum);
				// Only turns above 2 degrees on moving clips record a sign, and a sign flip counts
				// as one reversal. A small turn keeps the old sign, while a non-moving clip
				// forgets it so the swing into or out of an attack does not count.
				if (moving && Math.abs(turn) > 2) {
					int sign = turn > 0 ? 1 : -1;
					Integer lastSign = headingSigns.put(mob.getId(), sign);
					if (lastSign != null && sign != lastSign)
						headingReversals.merge(mob.getId(), 1, Integer::sum);
				} else if (!moving) {
					headingSigns.remove(mob.getId());
				}
				// Every 100 ticks a window closes: the turn and route progress of the last 100
				// ticks are traced and both counters reset. From age 400, a mob that moved less
				// than 1.5 blocks (2.25 squared) in the window may turn at most 360 degrees if it
				// advanced at least 2 blocks along its route, otherwise 180, and no window may
				// hold more than 8 heading reversals.
				if (age % 100 == 0) {
					Vec3 start = windowPositions.put(mob.getId(), mob.position());
					float total = turnTotals.getOrDefault(mob.getId(), 0f);
					float previousTotal = windowTurns.getOrDefault(mob.getId(), 0f);
					windowTurns.put(mob.getId(), total);
					double advance = routeAdvances.getOrDefault(mob.getId(), 0.0);
					int reversals = headingReversals.getOrDefault(mob.getId(), 0);
					trace.add(Map.of("motionWindow", mob.getId(), "age", age,
							"turn", total - previousTotal, "routeAdvance", advance,
							"headingReversals", reversals));
					if (age >= 400 && start != null && start.distanceToSqr(mob.position()) < 2.25)
						require(total - previousTotal <= (advance >= 2 ? 360 : 180),
								"Turning without route progress: " + mob.getId() + " degrees="
										+ (total - previousTotal) + " routeAdvance=" + advance);
					if (age >= 400)
						require(reversals <= 8,
								"Repeated heading reversals: " + mob.getId() + " reversals=" + reversals);
					routeAdvances.remove(mob.getId());
					headingReversals.remove(mob.getId());
				}
				// Contact uses each species' own reach model toward the player's current bounding
				// box; Fishbone and Acidwire pass if either boolean variant reaches, while Bawa
				// uses its body yaw instead of the yaw toward the target.
				float targetYaw = FishboneCombatReach.facing(mob.position(), player.position());
				boolean actualContact = mob instanceof FishboneDEntity
						? FishboneCombatReach.canContact(mob, mob.position(), targetYaw, player.getBoundingBox(), true)
								|| FishboneCombatReach.canContact(mob, mob.position(), targetYaw, player.getBoundingBox(), false)
						: mob instanceof AcidwireEntity
								? AcidwireCombatReach.canContact(mob, mob.position(), targetYaw, player.getBoundingBox(), true)
										|| AcidwireCombatReach.canContact(mob, mob.position(), targetYaw, player.getBoundingBox(), false)
								: BawaCombatReach.canContact(mob.position(), mob.yBodyRot, player.getBoundingBox());
				// The Bawa keeps its attack cooldown in nextCombatAttack and the other species in
				// nextAttack; both are private long fields read reflectively.
				long attackAfter = (long) field(mob, mob instanceof BawaBawaEntity ? "nextCombatAttack" : "nextAttack");
				// A mob is ready when it is engaged and in contact, allowed to commit, off
				// cooldown, within 10 degrees of the target yaw, holding an available reservation,
				// neither waiting nor guarding, not controlled, and able to start with the species
				// value passed to canStart (9 Acidwire, 13 Fishbone, 10 Bawa).
				boolean ready = tactics.engagement() == CombatTactics.Engagement.READY
						&& actualContact && tactics.mayCommit(mob) && level.getGameTime() >= attackAfter
						&& Math.abs(Mth.wrapDegrees(targetYaw - mob.yBodyRot)) <= 10
						&& tactics.reservationStatus(mob, player) == AttackReservations.Status.AVAILABLE
						&& tactics.decision() != CombatTactics.Decision.WAIT
						&& tactics.decision() != CombatTactics.Decision.GUARD
						&& !tactics.controlled(mob)
						&& tactics.canStart(mob, mob instanceof AcidwireEntity ? 9
								: mob instanceof FishboneDEntity ? 13 : 10, false);
				// readySince keeps the first age at which a mob was ready without an attack clip;
				// if that lasts beyond 2 ticks the stage fails, so a ready mob must show its
				// attack within two ticks.
				if (ready && !attacking) {
					int since = readySince.computeIfAbsent(mob.getId(), key -> age);
					require(age - since <= 2, "Ready attacker delayed its visible start: " + mob.getId());
				} else {
					readySince.remove(mob.getId());
				}
				// While an Acidwire claw is between 6 and 9 animation ticks in (seconds times 20),
				// the claw contact point and victim box are traced to explain a hit or miss.
				if (mob instanceof AcidwireEntity acidMob && clip.startsWith("claw_")
						&& acidMob.animationSeconds(0) * 20 >= 6 && acidMob.animationSeconds(0) * 20 <= 9) {
					Vec3 point = AcidwirePose.INSTANCE.worldPoint(
							AcidwirePose.INSTANCE.sample(clip, acidMob.animationSeconds(0)),
							clip.equals("claw_left") ? "contact_claw_left" : "contact_claw_right",
							mob.position(), acidMob.poseYaw(0));
					trace.add(Map.of("contactCheck", mob.getId(), "age", age,
							"phase", acidMob.animationSeconds(0) * 20, "point", point.toString(),
							"victim", player.getBoundingBox().toString(),
							"distance", Math.sqrt(player.getBoundingBox().distanceToSqr(point)),
							"invulnerable", player.invulnerableTime,
							"visible", mob.hasLineOfSight(player),
							"registered", level.players().contains(player),
							"outcome", tactics.memory.outcome().name()));
				}
				// Every 40 ticks, and only outside attacks, up to eight upcoming path nodes and
				// the move-control target are traced; from age 600 the approach plan's ground and
				// direct-walk results are added.
				if (age % 40 == 0 && !attacking) {
					Path route = mob.getNavigation().getPath();
					ArrayList<String> nodes = new ArrayList<>();
					if (route != null)
						for (int node = route.getNextNodeIndex();
								node < Math.min(route.getNodeCount(), route.getNextNodeIndex() + 8); node++)
							nodes.add(route.getEntityPosAtNode(mob, node).toString());
					trace.add(Map.of("entity", mob.getId(), "age", age,
							"plan", String.valueOf(tactics.approachPlan()), "nodes", nodes,
							"collision", mob.horizontalCollision,
							"wanted", mob.getMoveControl().getWantedX() + "," + mob.getMoveControl().getWantedY()
									+ "," + mob.getMoveControl().getWantedZ(),
							"yaw", mob.getYRot()));
					if (age >= 600 && tactics.approachPlan() != null) {
						Vec3 goal = tactics.approachPlan().feet();
						trace.add(Map.of("routeDiagnosis", mob.getId(), "age", age,
								"ground", String.valueOf(CombatGroundNavigation.groundPosition(mob, goal)),
								"direct", CombatGroundNavigation.clearWalk(mob, goal),
								"speed", mob.getSpeed(),
								"velocity", mob.getDeltaMovement().toString(),
								"wanted", mob.getMoveControl().hasWanted(),
								"grounded", mob.onGround()));
					}
				}
				if (age % 10 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "entity", mob.getId(),
							"clip", clip, "position", mob.position().toString(),
							"engagement", tactics.engagement().name(), "wait", tactics.waitingReason(),
							"turn", turnTotals.getOrDefault(mob.getId(), 0f),
							"attacks", attacks.getOrDefault(mob.getId(), 0),
							"health", player.getHealth()));
				// After the first two ticks, a moving mob may turn at most 6.1 degrees per tick
				// for Bawa, 10.1 for Acidwire and 8.1 for Fishbone.
				if (moving && age > 2)
					require(Math.abs(turn) <= (mob instanceof BawaBawaEntity ? 6.1
							: mob instanceof AcidwireEntity ? 10.1 : 8.1), "Abrupt generated-terrain turn: " + turn);
				// At age 180 a mob that has travelled 2 blocks or less and never attacked is
				// reported with its plan, destination, path and collision state, and the stage
				// fails.
				if (age == 180 && travelled.getOrDefault(mob.getId(), 0.0) <= 2
						&& !attacks.containsKey(mob.getId())) {
					trace.add(Map.of("pathFailure", mob.getId(), "plan", String.valueOf(tactics.approachPlan()),
							"destination", String.valueOf(field(tactics, "pathDestination")),
							"path", String.valueOf(mob.getNavigation().getPath()),
							"body", mob.getBoundingBox().toString(), "collision", mob.horizontalCollision));
					require(false, "Group member never pursued: " + mob.getId());
				}
			}
			// At most one actor may be in an attacking clip on any tick, which keeps the group's
			// damaging attacks one at a time.
			require(activeAttacks <= 1, "Overlapping damaging commitments: " + activeAttacks);
			// The stage passes after age 100 (300 for moving solo) once the attack map has an
			// entry for every expected member and the player has lost health; count is 4 in the
			// mixed scene, matching its four actors.
			if (age > (Boolean.getBoolean("bleachcraft.generatedPursuitMovingSolo") ? 300 : 100)
					&& attacks.size() == count && player.getHealth() < 500)
				return true;
			require(age < (count == 1 ? 800 : 1400),
					"Generated pursuit did not give every member an attack: " + attacks + " / "
							+ actors.stream().map(Entity::getId).toList());
			return false;
		}

		/**
		 * Queues forest pursuit for each species, stationary and moving, six stages in all, plus
		 * one Bawa stage in which a log enclosure is raised and then removed.
		 */
		void scheduleForest() {
			for (String species : new String[] { "fishbone", "acidwire", "bawa" }) {
				for (boolean moving : new boolean[] { false, true }) {
					stages.add(new Stage(species + "_forest_" + (moving ? "moving" : "stationary"), () -> {
						reset();
						if (species.equals("fishbone"))
							fish();
						else if (species.equals("acidwire"))
							acid();
						else
							bawa();
						// Only the species spawned by this stage is non-null, since reset cleared
						// all three references.
						PathfinderMob mob = fish != null ? fish : acid != null ? acid : bawa;
						mob.setNoAi(false);
						mob.setNoGravity(false);
						mob.setOnGround(true);
						if (bawa != null) {
							try {// Keep this as a pure land-navigation probe.
								var timer = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
								timer.setAccessible(true);
								timer.setLong(bawa, Long.MAX_VALUE);
							} catch (Exception error) {
								throw new IllegalStateException(error);
							}
						}
						// The player starts 32 blocks south, or 30 for the Bawa, beyond the tree
						// rows added at age 20.
						player.setPos(origin.add(0, 0, bawa != null ? 30 : 32));
						previousTravelYaw = mob.yBodyRot;
						totalTravelTurn = maxTravelTurn = reversals = travelSamples = 0;
						previousTravelTurn = 0;
						wasTravelling = false;
						approachTurn = 0;
						beganAttack = false;
					}, age -> {
						PathfinderMob mob = fish != null ? fish : acid != null ? acid : bawa;
						String clip = fish != null ? fish.animationClip()
								: acid != null ? acid.animationClip() : bawa.animationClip();
						if (age == 20) {
							// Staggered rows of trees with canopies between the
							// mob and the player force lateral corrections.
							int gap = bawa != null ? 20 : 7;
							// Trees go in three rows of five: spacing 7 (20 for Bawa), rows from z
							// 105 every 8 (16 for Bawa), odd rows shifted by half the spacing,
							// trunks from y 241 up to a 5 by 5 leaf layer at 253 (258 for Bawa).
							// The y values are fixed numbers matching the default floor, not
							// derived from origin.
							for (int row = 0; row < 3; row++)
								for (int col = -2; col <= 2; col++) {
									int x = 96 + col * gap + (row % 2 == 0 ? 0 : gap / 2);
									int z = 105 + row * (bawa != null ? 16 : 8);
									for (int y = 241; y < (bawa != null ? 258 : 253); y++)
										terrainBlock(new BlockPos(x, y, z), Blocks.OAK_LOG);
									for (int dx = -2; dx <= 2; dx++)
										for (int dz = -2; dz <= 2; dz++)
											terrainBlock(new BlockPos(x + dx, bawa != null ? 258 : 253, z + dz),
													Blocks.OAK_LEAVES);
								}
						}
						// The moving variant sways the player up to 3 blocks sideways for the
						// first 160 ticks; the stationary one never moves it.
						if (moving && age < 160)
							player.setPos(
									origin.add(Math.sin(age / 32.0) * 3.0, 0, bawa != null ? 30 : 32));
						player.setDeltaMovement(Vec3.ZERO);
						// Travelling clips include the slither transition clips, so a Bawa
						// changing gait is still checked for steering.
						boolean travelling = clip.equals("walk") || clip.equals("run")
								|| clip.equals("idle") || clip.equals("slither")
								|| clip.equals("idle_to_slither") || clip.equals("slither_to_idle");
						float turn = Mth.wrapDegrees(mob.yBodyRot - previousTravelYaw);
						// Turns are counted only between two consecutive travelling ticks. A
						// reversal needs both this turn and the previous one above 2 degrees with
						// opposite signs, and any non-travelling tick clears the previous turn, so
						// a reversal never spans an attack.
						if (travelling && wasTravelling) {
							maxTravelTurn = Math.max(maxTravelTurn, Math.abs(turn));
							totalTravelTurn += Math.abs(turn);
							travelSamples++;
							if (Math.abs(turn) > 2 && Math.abs(previousTravelTurn) > 2
									&& Math.signum(turn) != Math.signum(previousTravelTurn))
								reversals++;
							previousTravelTurn = turn;
						} else {
							previousTravelTurn = 0;
						}
						if (clip.startsWith("claw_") || clip.startsWith("grab_")
								|| clip.startsWith("rush_") || clip.startsWith("headbutt"))
							beganAttack = true;
						// approachTurn follows the total only until the first attack clip, so it
						// measures circling before the first commitment.
						if (!beganAttack)
							approachTurn = totalTravelTurn;
						previousTravelYaw = mob.yBodyRot;
						wasTravelling = travelling;
						if (age % 10 == 0 || player.getHealth() < 500)
							trace.add(Map.of("stage", stage.name, "age", age, "clip", clip,
									"position", mob.position().toString(), "yaw", mob.yBodyRot,
									"maxTurn", maxTravelTurn, "totalTurn", totalTravelTurn,
									"reversals", reversals, "health", player.getHealth(),
									"approachTurn", approachTurn));
						// The first damage ends the stage, and only then are the steering limits
						// judged: at most 6.01, 10.01 or 8.01 degrees per tick for Bawa, Acidwire
						// or Fishbone, at most 12 reversals, and at most 540 degrees of turning
						// before the first attack.
						if (player.getHealth() < 500) {
							require(maxTravelTurn <= (bawa != null ? 6.01f : acid != null ? 10.01f : 8.01f),
									"Abrupt forest steering: " + maxTravelTurn);
							require(reversals <= 12, "Repeated steering reversals: " + reversals);
							require(approachTurn <= 540,
									"Excessive pursuit circling before an attack: " + approachTurn);
							return true;
						}
						require(age < 700, "Forest pursuit stalled: " + stage.name
								+ " position=" + mob.position());
						return false;
					}, 702));
				}
			}
			// A 17-block-high square of logs along x and z 86 and 107 surrounds the Bawa from age
			// 20 to 160; while it stands the player must take no damage and the Bawa may turn at
			// most 180 degrees in total, and after it is removed the Bawa must land a hit before
			// age 420.
			stages.add(new Stage("bawa_blocked_passage_reopens", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 30));
				bawa.setNoAi(false);
				try {
					var timer = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
					timer.setAccessible(true);
					timer.setLong(bawa, Long.MAX_VALUE);
				} catch (Exception error) {
					throw new IllegalStateException(error);
				}
				previousTravelYaw = totalTravelTurn = 0;
			}, age -> {
				if (age == 20)
					for (int y = 241; y < 258; y++)
						for (int i = 86; i <= 107; i++) {
							terrainBlock(new BlockPos(i, y, 86), Blocks.OAK_LOG);
							terrainBlock(new BlockPos(i, y, 107), Blocks.OAK_LOG);
							terrainBlock(new BlockPos(86, y, i), Blocks.OAK_LOG);
							terrainBlock(new BlockPos(107, y, i), Blocks.OAK_LOG);
						}
				// The walls are removed by restoring terrain directly, which also empties terrain
				// so reset has nothing left to put back.
				if (age == 160) {
					terrain.forEach((pos, state) -> level.setBlock(pos, state, 2));
					terrain.clear();
				}
				if (age > 20 && age <= 160)
					totalTravelTurn += Math
							.abs(Mth.wrapDegrees(bawa.yBodyRot - previousTravelYaw));
				previousTravelYaw = bawa.yBodyRot;
				if (age % 10 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "yaw", bawa.yBodyRot,
							"totalTurn", totalTravelTurn, "position",
							bawa.position().toString(), "health", player.getHealth()));
				if (age <= 160) {
					require(player.getHealth() == 500, "Damage through blocked passage");
					require(totalTravelTurn <= 180, "Spinning while passage blocked: " + totalTravelTurn);
				}
				if (player.getHealth() < 500)
					return true;
				require(age < 420, "Pursuit did not resume after passage reopened");
				return false;
			}, 422));
		}

		/**
		 * Queues terrain pursuit for Fishbone and Acidwire over four layouts each, eight stages,
		 * then two stages for resuming pursuit after a parry.
		 */
		void scheduleTerrain() {
			for (boolean useAcid : new boolean[] { false, true })
				for (String mode : new String[] { "step", "stairs", "wall", "moving" })
					stages.add(new Stage((useAcid ? "acidwire" : "fishbone") + "_terrain_" + mode, () -> {
						reset();
						if (useAcid)
							acid();
						else
							fish();
						Monster mob = useAcid ? acid : fish;
						mob.setNoAi(false);
						mob.setNoGravity(false);
						mob.setOnGround(true);
						// A full stone band from x 80 to 120 across z 100 to 132: one block high
						// for step; for stairs the height is min(4, 1+(z-100)/5), giving 1 at z
						// 100..104, 2 at 105..109, 3 at 110..114 and 4 from 115.
						if (mode.equals("step") || mode.equals("stairs"))
							for (int z = 100; z <= 132; z++) {
								int height = mode.equals("step") ? 1 : Math.min(4, 1 + (z - 100) / 5);
								for (int x = 80; x <= 120; x++)
									for (int y = 241; y < 241 + height; y++)
										terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
							}
						// The player stands on top of the layout: step at z +16 and one block up,
						// stairs at z +24 and four up, wall and moving at z +16 on the floor.
						player.setPos(origin.add(0, mode.equals("step") ? 1
								: mode.equals("stairs") ? 4 : 0, mode.equals("stairs") ? 24 : 16));
					}, age -> {
						Monster mob = useAcid ? acid : fish;
						// The wall, 12 wide and 10 high at z 104, rises at age 20 after pursuit
						// has begun, between the mob and the player at z 112.5.
						if (mode.equals("wall") && age == 20)
							for (int x = 91; x <= 102; x++)
								for (int y = 241; y <= 250; y++)
									terrainBlock(new BlockPos(x, y, 104), Blocks.STONE);
						// The moving target drifts 0.1 blocks per tick along both x and z for 100
						// ticks, ending 10 blocks east and 26 south of origin.
						if (mode.equals("moving") && age < 100)
							player.setPos(origin.add(age * 0.1, 0, 16 + age * 0.1));
						player.setDeltaMovement(Vec3.ZERO);
						if (age % 20 == 0) {
							Path path = mob.getNavigation().getPath();
							trace.add(Map.of("stage", stage.name, "age", age, "clip",
									useAcid ? acid.animationClip() : fish.animationClip(), "position",
									mob.position().toString(), "target",
									player.position().toString(), "health", player.getHealth(),
									"pathDone", mob.getNavigation().isDone(),
									"pathEnd", path == null ? "none"
											: path.getEntityPosAtNode(mob, path.getNodeCount() - 1).toString()));
						}
						if (player.getHealth() < 500)
							return true;
						require(age < 360, "Terrain pursuit stalled: " + stage.name
								+ " mob=" + mob.position() + " target=" + player.position());
						return false;
					}, 362));
			stages.add(new Stage("acidwire_pursues_after_parry", () -> {
				reset();
				acid();
				player.setPos(origin.add(0, 0, 12));
				// The Acidwire is told a defended attack just happened before its AI is switched
				// on, and must still hurt the player within 240 ticks.
				acid.onAttackDefended(true);
				acid.setNoAi(false);
				acid.setNoGravity(false);
				acid.setOnGround(true);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (player.getHealth() < 500)
					return true;
				require(age < 240, "Acidwire never resumed pressure after parry");
				return false;
			}, 242));
			stages.add(new Stage("bawa_ground_pursuit_after_parry", () -> {
				reset();
				bawa();
				// The player stands 8 blocks beyond the headbutt head region, so the Bawa must
				// close that gap on the ground after the defended attack; flight is pushed to the
				// far future.
				var head = BawaPose.INSTANCE.worldRegions("headbutt", 0.5, origin, 0).getFirst().center();
				player.setPos(head.x, origin.y, head.z + 8);
				bawa.onAttackDefended(true);
				bawa.setNoAi(false);
				try {
					var timer = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
					timer.setAccessible(true);
					timer.setLong(bawa, Long.MAX_VALUE);
				} catch (Exception error) {
					throw new IllegalStateException(error);
				}
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (age % 20 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "clip", bawa.animationClip(),
							"position", bawa.position().toString(), "target",
							player.position().toString(), "health", player.getHealth()));
				if (player.getHealth() < 500)
					return true;
				require(age < 300, "Bawa never resumed grounded pursuit after parry");
				return false;
			}, 302));
		}

		/**
		 * Feeds up to eleven confirmed melee hits, stopping as soon as the breakout begins. Each
		 * hit id is game time times 100 plus the hit index, unique within a tick and between
		 * ticks, and the breakout must immediately hold its protection.
		 */
		void triggerBawaBreakout() {
			for (int hit = 0; hit < 11 && !bawa.breakingOut(); hit++)
				bawa.onConfirmedMeleeHit(player, level.getGameTime() * 100L + hit, 5, 5);
			require(bawa.breakoutProtected(),
					"Bawa breakout did not immediately clear hitstun and protect the action");
		}

		/**
		 * Queues breakout stages for the Bawa's phased launch through an obstacle placed over its
		 * tail, on its roof, as a ceiling 10 blocks up, or with a parry, followed by the duo, egg,
		 * impact, repeated-breakout, starter-pressure and scenario stages.
		 */
		void scheduleBawaBreakout() {
			for (String obstacle : new String[] { "tail", "root", "ceiling", "parry" })
				stages.add(new Stage("duo_bawa_phase_" + obstacle, () -> {
					reset();
					bawa();
					bawa.setNoAi(false);
					bawa.setNoGravity(false);
					player.setPos(origin.add(0, 0, 21));
				}, age -> {
					BawaCombatFlight flight = (BawaCombatFlight) field(bawa,
							"combatFlight");
					// At age 62 stone is placed one block above the top of the last hitbox for
					// tail, or 1 or 10 blocks above the Bawa for root and ceiling; the ceiling is
					// 17 by 17 and the others 5 by 5. The launch path 20 blocks up must then
					// really be obstructed, so the breakout can only clear it by phasing.
					if (age == 62) {
						AABB tail = bawa.hitboxes(0).getLast().bounds();
						Vec3 center = obstacle.equals("tail")
								? new Vec3(tail.getCenter().x, Math.ceil(tail.maxY)
										+ 1, tail.getCenter().z)
								: bawa.position().add(0, obstacle.equals("ceiling") ? 10 : 1, 0);
						int half = obstacle.equals("ceiling") ? 8 : 2;
						for (int x = -half; x <= half; x++)
							for (int z = -half; z <= half; z++)
								terrainBlock(BlockPos.containing(center).offset(x, 0, z),
										Blocks.STONE);
						triggerBawaBreakout();
						require(!BawaCombatFlight.takeoffClear(level, bawa,
								bawa.position().add(0, 20, 0), "idle_to_fly",
								bawa.poseOrientation(0)),
								"Phasing regression did not obstruct the original launch: "
										+ obstacle);
					}
					if (age <= 62)
						return false;
					// After launch the Bawa must never be left with the entity-wide noPhysics
					// flag.
					require(!bawa.noPhysics, "Launch leaked a global noPhysics flag");
					// In the parry case the defended attack is sent while phasing is still active,
					// and both phasing and breakout armor must drop at once.
					if (obstacle.equals("parry") && flight.phasesLaunchBlocks()) {
						// A defended attack must drop launch phasing and armor.
						bawa.onAttackDefended(true);
						require(!flight.phasesLaunchBlocks() && !bawa.breakoutProtected(),
								"Parry retained launch phasing/armor");
						return true;
					}
					// Once phasing ends in the retreat, the Bawa must be at least 20 blocks above
					// origin and flying; a stone placed one block east and one up must then stop
					// the private moveCombatFlight, which must return false and leave the position
					// unchanged.
					if (flight.phase() == BawaCombatFlight.Phase.RETREAT
							&& !flight.phasesLaunchBlocks()) {
						require(bawa.getY() - origin.y >= 20,
								"Block phasing ended before airborne clearance");
						require(bawa.animationClip().equals("fly"),
								"Phased launch lost fly animation");
						Vec3 blocked = bawa.position().add(1, 0, 0);
						terrainBlock(BlockPos.containing(blocked.add(0, 1, 0)), Blocks.STONE);
						Vec3 before = bawa.position();
						require(!(boolean) call(bawa, "moveCombatFlight",
								new Class<?>[] { ServerLevel.class, Vec3.class, float.class },
								level, blocked, 0f),
								"Airborne block collision was not restored");
						require(bawa.position().equals(before),
								"Restored collision moved through the test obstacle");
						return true;
					}
					require(age < 140,
							"Blocked armored launch failed to reach open air: "
									+ obstacle + " phase=" + flight.phase());
					return false;
				}, 142));
			if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit"))
				stages.add(new Stage("duo_bawa_pressure_during_entrance", () -> {
					reset();
					bawa();
					bawa.setNoAi(false);
					bawa.setNoGravity(false);
				}, age -> {
					// Eleven hits land at age 20 while the entrance clip plays, and the entrance
					// must keep playing; by age 62 the stored pressure must have turned into a
					// breakout.
					if (age == 20) {
						for (int hit = 0; hit < 11; hit++)
							bawa.onConfirmedMeleeHit(player, level.getGameTime() * 100L + hit, 5, 6);
						require(bawa.animationClip().equals("spawn"),
								"Breakout truncated the entrance");
					}
					if (age < 62)
						return false;
					// Pressure earned during the entrance must start the
					// breakout once the entrance is over.
					require(bawa.breakingOut(),
							"Pressure earned during duo entrance was never activated after emergence");
					return true;
				}, 65));
			if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit"))
				stages.add(new Stage("duo_bawa_wide_spawn_footing", () -> {
					reset();
					terrainBlock(BlockPos.containing(origin.add(4, 0, 0)), Blocks.STONE);
					bawa();
					require(!level.getBlockCollisions(bawa, bawa.getBoundingBox().deflate(0.01))
							.iterator().hasNext(), "Duo Bawa spawned embedded in neighboring terrain: "
									+ bawa.position());
					require(Math.abs(bawa.getX() - origin.x) < 0.01
							&& Math.abs(bawa.getZ() - origin.z) < 0.01,
							"Entrance moved away from the defeat location");
					require(Math.abs(bawa.getY() - origin.y - 1) < 0.01,
							"Wide spawn was not projected onto the ridge");
				}, age -> {
					if (age < 62)
						return false;
					triggerBawaBreakout();
					require((boolean) call(bawa, "tryCombatFlight",
							new Class<?>[] { ServerLevel.class, Player.class }, level, player),
							"Terrain-corrected follow-up could not take off");
					return true;
				}, 65));
			if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit"))
				stages.add(new Stage("duo_bawa_tall_obstacle_spawn", () -> {
					reset();
					for (int y = 0; y < 5; y++)
						terrainBlock(BlockPos.containing(origin.add(4, y, 0)), Blocks.OAK_LOG);
					// A plain Bawa at origin is used only to prove the 5-high log column makes the
					// defeat spot unusable; it is never added to the level. The duo Bawa must then
					// stand clear of blocks and within 25 blocks of origin, and must reach lift or
					// takeoff within 100 ticks of its breakout at 62.
					BawaBawaEntity original = BleachEntities.BAWA_BAWA.get().create(level,
							EntitySpawnReason.TRIGGERED);
					original.setPos(origin);
					require(CombatGroundNavigation.groundPosition(original, origin) == null,
							"Tall-obstacle regression no longer exercises failed original footing");
					require(level.getBlockCollisions(original, original.getBoundingBox().deflate(0.01))
							.iterator().hasNext(), "Original defeat position was unexpectedly clear");
					original.discard();
					bawa();
					bawa.setNoAi(false);
					bawa.setNoGravity(false);
					require(!level.getBlockCollisions(bawa, bawa.getBoundingBox().deflate(0.01))
							.iterator().hasNext(), "Duo Bawa's core remained embedded beside a tall obstacle");
					require(bawa.position().distanceTo(origin) <= 25,
							"Fallback escaped the bounded defeat area");
				}, age -> {
					if (age == 62)
						triggerBawaBreakout();
					if (bawa.combatPhase() == BawaCombatFlight.Phase.LIFT
							|| bawa.combatPhase() == BawaCombatFlight.Phase.TAKEOFF)
						return true;
					require(age < 100, "Terrain-adjusted duo Bawa could not launch beside a tall obstacle");
					return false;
				}, 102));
			if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit"))
				stages.add(new Stage("duo_bawa_egg_pressure_parity", () -> {
					reset();
					player.setItemInHand(InteractionHand.MAIN_HAND,
							new ItemStack(BleachItems.BAWA_BAWA_SPAWN_EGG.get()));
					var floor = BlockPos.containing(origin).below();
					BleachItems.BAWA_BAWA_SPAWN_EGG.get().useOn(new UseOnContext(player,
							InteractionHand.MAIN_HAND, new BlockHitResult(origin,
									Direction.UP, floor, false)));
					var eggSpawned = level.getEntitiesOfClass(BawaBawaEntity.class,
							new AABB(origin, origin).inflate(64), Entity::isAlive);
					require(eggSpawned.size() == 1, "Using the actual egg did not spawn exactly one Bawa");
					bawa = eggSpawned.getFirst();
					require(bawa != null && bawa.animationClip().equals("spawn"),
							"Native egg did not initialize entrance");
					actors.add(bawa);
					bawa.engageEncounter(player);
				}, age -> {
					if (age == 20) {
						triggerBawaBreakout();
						require(bawa.animationClip().equals("spawn"),
								"Egg pressure truncated entrance");
					}
					if (bawa.combatPhase() == BawaCombatFlight.Phase.DIVE)
						sawDive = true;
					if (age > 62 && !bawa.breakingOut()) {
						require(sawDive, "Egg breakout ended before its dive");
						return true;
					}
					require(age < 300, "Native egg did not complete its queued breakout");
					return false;
				}, 302));
			// Each impact case gets its own stage, driven by a CombatTerrainAudit aimed at a point
			// 42 blocks south of origin.
			if (Boolean.getBoolean("bleachcraft.bawaImpactAudit"))
				for (String scenario : CombatTerrainAudit.CASES)
					stages.add(new Stage("terrain_" + scenario, () -> {
						reset();
						bawa();
						terrainImpactAudit = new CombatTerrainAudit(level, bawa,
								origin.add(0, 0, 42), scenario);
					}, age -> terrainImpactAudit.tick(age), 65));
			// Three breakouts in a row from real M1 input. Here travelSamples counts cycles,
			// sawDive marks that the current breakout has begun, beganAttack marks its dive, hits
			// counts landed M1s per cycle, and health tracks the Bawa's health. A cycle must land
			// no more than eleven hits, and the stage passes once the third breakout lands
			// grounded.
			stages.add(new Stage("bawa_three_consecutive_starter_breakouts", () -> {
				reset();
				bawa();
				bawa.setNoAi(false);
				bawa.setNoGravity(false);
				equipMeleeFixture(new ItemStack(BleachItems.ASAUCHI.get()));
				health = bawa.getHealth();
				travelSamples = hits = 0;
				sawDive = beganAttack = false;
				// Terrain destruction stays off until the final landing.
				CombatImpactConfig.TERRAIN_DESTRUCTION.set(false);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (player.invulnerableTime > 0)
					player.invulnerableTime--;
				if (player.hurtTime > 0)
					player.hurtTime--;
				if (bawa.combatPhase() == BawaCombatFlight.Phase.DIVE)
					beganAttack = true;
				// While the Bawa ignores melee pressure the breakout is running: the first such
				// tick starts a new cycle, pins the player to the floor height and traces the
				// cycle, and melee input is released until the Bawa lands.
				if (bawa.ignoresMeleePressure()) {
					if (!sawDive) {
						travelSamples++;
						sawDive = true;
						// Pin the player back to the arena floor while the
						// Bawa is in its breakout.
						player.setPos(player.getX(), origin.y, player.getZ());
						trace.add(Map.of("stage", stage.name, "cycle", travelSamples,
								"hits", hits, "health", bawa.getHealth()));
					}
					clearMeleeFixture();
					return false;
				}
				// The first tick after the breakout must follow a dive and be grounded or
				// recovering. Cycles one and two reset the counters and re-equip the weapon; cycle
				// three keeps returning false until the Bawa is grounded.
				if (sawDive) {
					require(beganAttack && (bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED
							|| bawa.combatPhase() == BawaCombatFlight.Phase.RECOVERY),
							"Repeated breakout aborted before landing");
					if (travelSamples == 3) {
						// Re-enable terrain destruction once the third cycle
						// is back on the ground.
						if (bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED) {
							CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
							return true;
						}
						return false;
					}
					sawDive = false;
					beganAttack = false;
					hits = 0;
					health = bawa.getHealth();
					equipMeleeFixture(new ItemStack(BleachItems.ASAUCHI.get()));
				}
				// The player is placed one block outward from the +x face centre of the last
				// hitbox, 0.9 lower and never below the floor, and faces the box centre, so each
				// swing aims at that box.
				BawaBox box = bawa.hitboxes(0).getLast();
				Vec3 contact = box.pointAt(1, 0.5, 0.5);
				Vec3 outward = contact.subtract(box.center()).multiply(1, 0, 1).normalize();
				Vec3 feet = contact.add(outward).add(0, -0.9, 0);
				player.setPos(feet.x, Math.max(origin.y, feet.y), feet.z);
				float yaw = FishboneCombatReach.facing(player.position(), box.center());
				player.setYRot(yaw);
				player.setYHeadRot(yaw);
				player.setXRot(0);
				player.setOnGround(true);
				// Attack input is pressed every 16 ticks, while the melee service's player tick
				// runs every tick so queued swings resolve.
				if (age % 16 == 0)
					MeleeCombatService.handleInput(player, true);
				MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
				// Every drop in Bawa health counts as one landed M1, and each landed M1 must
				// either start the breakout or leave pressure above zero.
				if (bawa.getHealth() < health) {
					hits++;
					health = bawa.getHealth();
					double pressure = ((MeleePressure) field(bawa, "pressure"))
							.value(level.getGameTime());
					require(bawa.breakingOut() || pressure > 0,
							"Landed recovery M1 did not rebuild breakout pressure");
					trace.add(Map.of("stage", stage.name, "hit", hits, "cycle", travelSamples,
							"phase", bawa.combatPhase().name(), "pressure", pressure,
							"health", health));
				}
				require(bawa.isAlive(), "Bawa died before completing three starter breakouts");
				require(hits <= 11, "Repeat breakout did not activate after 11 landed starter hits, cycle="
						+ travelSamples);
				require(age < 1600, "Repeated starter breakout stalled");
				return false;
			}, 1602));
			// Three starter-pressure stages: cadence 0 presses attack on every tick against a Bawa
			// with AI off, while 16 and 24 press every 16 or 24 ticks against live AI.
			for (int cadence : new int[] { 0, 16, 24 })
				stages.add(new Stage(cadence == 0 ? "bawa_native_starter_pressure" : "bawa_live_ai_starter_" + cadence, () -> {
					reset();
					bawa();
					require(bawa.getMaxHealth() == 400 && bawa.getHealth() == 400, "Bawa health was not raised to 400");
					if (cadence > 0) {
						bawa.setNoAi(false);
						bawa.setNoGravity(false);
					}
					// A legacy 80-HP save at half health must load as 200 of
					// the new 400 HP.
					bawa.getAttribute(Attributes.MAX_HEALTH).setBaseValue(80);
					bawa.setHealth(40);
					var saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
							level.registryAccess());
					bawa.saveWithoutId(saved);
					bawa.load(TagValueInput.create(ProblemReporter.DISCARDING,
							level.registryAccess(), saved.buildResult()));
					require(bawa.getMaxHealth() == 400 && bawa.getHealth() == 200,
							"Legacy health did not migrate proportionally");
					bawa.setHealth(400);
					equipMeleeFixture(new ItemStack(BleachItems.ASAUCHI.get()));
					health = bawa.getHealth();
				}, age -> {
					// After the breakout starts, health holds the player's health at that moment,
					// and the stage passes when the breakout ends after a dive with exactly 8
					// damage taken from it.
					if (sawDive) {
						clearMeleeFixture();
						player.setDeltaMovement(Vec3.ZERO);
						if (age % 10 == 0)
							trace.add(Map.of("stage", stage.name, "phase",
								bawa.combatPhase().name(), "position", bawa.position().toString(),
								"player", player.position().toString()));
						if (bawa.combatPhase() == BawaCombatFlight.Phase.DIVE)
							beganAttack = true;
						if (!bawa.breakingOut()) {
							require(beganAttack && player.getHealth() == health - 8,
								"Actual M1 breakout canceled before completing its flight and slam");
							return true;
						}
						require(age < 750, "Actual M1 breakout did not finish");
						return false;
					}
					BawaBox box = bawa.hitboxes(0).getLast();
					Vec3 contact = box.pointAt(1, 0.5, 0.5);
					Vec3 outward = contact.subtract(box.center()).multiply(1, 0, 1).normalize();
					player.setPos(contact.add(outward).add(0, -0.9, 0));
					float facing = FishboneCombatReach.facing(player.position(), box.center());
					player.setYRot(facing);
					player.setYHeadRot(facing);
					player.setXRot(0);
					player.setDeltaMovement(Vec3.ZERO);
					player.setOnGround(true);
					if (cadence == 0 || age % cadence == 0)
						MeleeCombatService.handleInput(player, true);
					MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
					if (bawa.getHealth() < health) {
						hits++;
						health = bawa.getHealth();
						trace.add(Map.of("stage", stage.name, "hit", hits, "age", age,
								"health", health, "noAi", bawa.isNoAi()));
					}
					// The breakout must start on the 9th, 10th or 11th landed hit, with armor and
					// no hitstun; from then on the player is no longer attacking and is pinned to
					// floor height.
					if (bawa.breakingOut()) {
						require(hits >= 9 && hits <= 11,
								"Starter breakout outside the 9–11 hit range: " + hits);
						require(bawa.breakoutProtected()
								&& !CombatControlService.isControlled(bawa, CombatControlType.HITSTUN),
								"Threshold hit left Bawa in hitstun");
						trace.add(Map.of("stage", stage.name, "hits", hits, "health", health));
						sawDive = true;
						beganAttack = false;
						health = player.getHealth();
						clearMeleeFixture();
						player.setPos(player.getX(), origin.y, player.getZ());
						return false;
					}
					require(age < 550, "Actual starter M1s did not activate the breakout; hits="
							+ hits);
					return false;
				}, 752));
			// Twelve breakout scenarios share one setup: a breakout triggered with the player 21
			// blocks south. blocked adds a stone roof 25 blocks up over x 80..112 and z 65..125,
			// and the two launch cases start the Bawa 0.3 or 3.5 blocks off the ground.
			for (String scenario : new String[] { "hit", "knockback_launch", "airborne_launch", "dodge",
					"block", "parry", "parry_11", "parry_12",
					"hard_control", "target_loss", "blocked", "mount_cleanup" })
				stages.add(new Stage("bawa_breakout_" + scenario, () -> {
					reset();
					bawa();
					player.setPos(origin.add(0, 0, 21));
					if (scenario.equals("blocked"))
						for (int x = 80; x <= 112; x++)
							for (int z = 65; z <= 125; z++)
								terrainBlock(new BlockPos(x, (int) origin.y + 25, z), Blocks.STONE);
					triggerBawaBreakout();
					firstHit = -1;
					health = 500;
					// Start the launch from a knocked-up or airborne position.
					if (scenario.equals("knockback_launch")) {
						bawa.setPos(bawa.position().add(0, 0.3, 0));
						bawa.setOnGround(false);
					}
					if (scenario.equals("airborne_launch")) {
						bawa.setPos(bawa.position().add(0, 3.5, 0));
						bawa.setOnGround(false);
					}
				}, age -> {
					player.setDeltaMovement(Vec3.ZERO);
					var phase = bawa.combatPhase();
					if (age % 5 == 0)
						trace.add(Map.of("stage", stage.name, "age", age, "phase", phase.name(),
								"clip", bawa.animationClip(), "position", bawa.position().toString(),
								"armor", bawa.breakoutProtected(), "health", player.getHealth(),
								"pitch", bawa.posePitch(0), "rate", bawa.animationRate()));
					if (phase == BawaCombatFlight.Phase.RETREAT)
						require(bawa.animationClip().equals("fly"),
								"Retreat did not play flight animation");
					// Reaching the telegraph phase first must happen by age 35, at least 49.9
					// blocks up and 29.9 blocks horizontally from origin.
					if (phase == BawaCombatFlight.Phase.TELEGRAPH) {
						if (!sawDive)
							require(age <= 35, "Breakout climb/retreat was too slow");
						sawDive = true;
						require(bawa.getY() - origin.y >= 49.9, "Open route did not climb 50 blocks");
						require(bawa.position().subtract(origin).horizontalDistance() >= 29.9,
								"Open route did not retreat 30 blocks");
					}
					// At age 5, except with the roof in place, 20 damage plus an 8-tick hitstun is
					// applied: the damage must land in full while the armor keeps the hitstun off.
					if (age == 5 && !scenario.equals("blocked")) {
						float before = bawa.getHealth();
						bawa.invulnerableTime = 0;
						bawa.hurtServer(level, bawa.damageSources().playerAttack(player), 20);
						CombatControlService.apply(player, bawa,
								CombatControlRequest.hitstun(8).source("qa_m1").build());
						require(bawa.getHealth() == before - 20 && bawa.breakoutProtected()
								&& !CombatControlService.isControlled(bawa, CombatControlType.HITSTUN),
								"Armor failed or prevented damage");
					}
					if (phase == BawaCombatFlight.Phase.DIVE && firstHit < 0) {
						firstHit = age;
						require(bawa.posePitch(0) >= 45, "Dive failed to aim body downward");
					}
					// Dodge and the parry_N cases move the player 12 blocks east two ticks into
					// the dive. parry_N brings the player back and raises the guard N-1 ticks
					// after the dive starts: substring(6) of "parry_12" is "12", so the guard
					// rises 11 ticks in.
					if ((scenario.equals("dodge") || scenario.startsWith("parry_"))
							&& firstHit >= 0 && age - firstHit == 2)
						player.setPos(origin.add(12, 0, 21));
					if (scenario.startsWith("parry_") && firstHit >= 0
							&& age - firstHit == Integer.parseInt(scenario.substring(6)) - 1) {
						player.setPos(origin.add(0, 0, 21));
						player.setYRot(180);
						player.setYHeadRot(180);
						WeaponGuardService.handleInput(player, true);
					}
					if (scenario.equals("block") && phase == BawaCombatFlight.Phase.TELEGRAPH) {
						player.setYRot(180);
						player.setYHeadRot(180);
						WeaponGuardService.handleInput(player, true);
					}
					if (scenario.equals("parry") && firstHit >= 0 && age - firstHit == 9) {
						player.setYRot(180);
						player.setYHeadRot(180);
						WeaponGuardService.handleInput(player, true);
					}
					if (scenario.equals("hard_control") && age == 30)
						CombatControlService.applyHardCc(bawa, 20, true, "qa_hard_control");
					if (scenario.equals("target_loss") && age == 30)
						player.setGameMode(GameType.SPECTATOR);
					if (scenario.equals("mount_cleanup") && age == 30)
						bawa.clearMountRuntime();
					// A breakout that has ended grounded must have dropped every armor. The hit
					// and launch variants must have dealt exactly one 8-damage slam (492), block
					// may take any damage, and all other variants must leave the player at 500.
					if (!bawa.breakingOut() && phase == BawaCombatFlight.Phase.GROUNDED) {
						require(!bawa.breakoutProtected()
								&& !CombatArmorService.hasHyperArmor(bawa), "Armor leaked after cleanup");
						if (scenario.equals("hit") || scenario.equals("knockback_launch")
								|| scenario.equals("airborne_launch")) {
							require(sawDive && player.getHealth() == 492,
								"Slam failed to deal one 8-damage contact");
						} else if (!scenario.equals("block")) {
							require(player.getHealth() == 500, "Cancelled or avoided slam damaged the player");
						}
						return true;
					}
					// Landing recovery must be unarmored; with the impact audit, exactly one
					// impact must be recorded within 32 ticks of the dive.
					if (phase == BawaCombatFlight.Phase.RECOVERY) {
						require(!bawa.breakoutProtected(), "Landing recovery retained armor");
						if (Boolean.getBoolean("bleachcraft.bawaImpactAudit")
								&& age - firstHit <= 32)
							require(CombatImpactService
									.recentCount(level, bawa.getUUID()) == 1,
									"Successful slam did not commit exactly one impact");
					}
					// Canceled and avoided variants may never record an impact in the impact
					// audit, checked on every tick.
					if (Boolean.getBoolean("bleachcraft.bawaImpactAudit")
							&& (scenario.startsWith("parry")
									|| scenario.equals("hard_control")
									|| scenario.equals("target_loss")
									|| scenario.equals("blocked")
									|| scenario.equals("mount_cleanup")))
						require(CombatImpactService.recentCount(level, bawa.getUUID()) == 0,
								"Canceled impact escaped to clients");
					require(age < 250, "Bawa did not finish or safely cancel its breakout");
					return false;
				}, 252));
		}

		/**
		 * Two Bawa stages in the generated desert: grounded pursuit with flight disabled, and two
		 * consecutive breakouts over real terrain.
		 */
		void scheduleBawaTerrain() {
			stages.add(new Stage("bawa_generated_ground_pursuit", () -> {
				prepareGenerated("hueco_mundo_desert", 1, true);
				var scene = generatedScenes.get("hueco_mundo_desert");
				bawa();
				player.setPos(scene.target());
				bawa.setPos(scene.spawns().getFirst());
				enableGeneratedActor(bawa);
				try {
					var timer = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
					timer.setAccessible(true);
					timer.setLong(bawa, Long.MAX_VALUE);
				} catch (Exception error) {
					throw new IllegalStateException(error);
				}
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (age % 10 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "position", bawa.position().toString(),
							"yaw", bawa.yBodyRot, "health", player.getHealth(), "clip", bawa.animationClip(),
							"target", String.valueOf(bawa.getTarget()),
							"plan", String.valueOf(((CombatTactics) field(bawa, "tactics")).approachPlan())));
				// The ground stage passes only at exactly 495 health, one 5-damage headbutt; other
				// damage keeps it running until the age limit.
				if (player.getHealth() == 495)
					return true;
				require(age < 500, "Generated-ground pursuit never reached a valid head contact");
				return false;
			}, 502));
			stages.add(new Stage("bawa_generated_breakout", () -> {
				prepareGenerated("hueco_mundo_desert", 1, true);
				var scene = generatedScenes.get("hueco_mundo_desert");
				bawa();
				player.setPos(scene.target());
				bawa.setPos(scene.spawns().getFirst());
				bawa.setNoAi(false);
				bawa.setNoGravity(false);
				bawa.setYRot(FishboneCombatReach.facing(bawa.position(), player.position()));
				bawa.yBodyRot = bawa.yHeadRot = bawa.getYRot();
				beganAttack = sawDive = false;
				travelSamples = 0;
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (player.invulnerableTime > 0)
					player.invulnerableTime--;
				if (player.hurtTime > 0)
					player.hurtTime--;
				if (age == 20)
					triggerBawaBreakout();
				if (bawa.combatPhase() == BawaCombatFlight.Phase.RETREAT)
					sawDive = true;
				if (bawa.combatPhase() == BawaCombatFlight.Phase.DIVE)
					beganAttack = true;
				if (age % 5 == 0)
					trace.add(Map.of("stage", stage.name, "age", age,
							"phase", bawa.combatPhase().name(),
							"position", bawa.position().toString(),
							"armor", bawa.breakoutProtected(), "health", player.getHealth()));
				// Each grounded return from a breakout must follow a retreat and a dive and have
				// cost exactly 8 health per cycle, 492 after the first and 484 after the second,
				// and the second ends the stage.
				if (age > 20 && !bawa.breakingOut() && bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED) {
					require(sawDive && beganAttack,
							"Generated-terrain breakout canceled before diving");
					travelSamples++;
					require(player.getHealth() == 500 - 8 * travelSamples,
							"Generated-terrain slam failed to connect exactly once per cycle");
					if (travelSamples == 2)
						return true;
					beganAttack = sawDive = false;
					triggerBawaBreakout();
				}
				require(age < 500, "Generated-terrain repeated breakout never recovered");
				return false;
			}, 502));
		}

		/**
		 * Queues the reach stages: aerial then ground breakout, armored ground slam scenarios,
		 * recoil and footing on raised stone, headbutt motion, Menos animation crowding, step
		 * climbing, lateral tracking, spacing backsteps and nose-tip contact.
		 */
		void scheduleBawaReach() {
			stages.add(new Stage("bawa_air_then_ground_pressure", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 21));
				hits = 0;
				beganAttack = false;
				CombatImpactConfig.TERRAIN_DESTRUCTION.set(false);
				// Hold off ordinary attacks so only the breakouts deal damage.
				setField(bawa, "nextCombatAttack", level.getGameTime() + 10000);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (player.invulnerableTime > 0)
					player.invulnerableTime--;
				if (age % 10 == 0)
					trace.add(Map.of("stage", stage.name, "age", age,
							"phase", bawa.combatPhase().name(),
							"ground", bawa.groundBreakoutPhase().name(),
							"position", bawa.position().toString(),
							"health", player.getHealth()));
				// The first breakout, at age 60 with the player 21 blocks south, must choose the
				// aerial move, leaving the ground breakout phase NONE.
				if (age == 60) {
					triggerBawaBreakout();
					require(bawa.groundBreakoutPhase() == BawaGroundBreakout.Phase.NONE,
							"First pressure lost aerial move");
				}
				// After the aerial slam lands (492), the player is moved just in front of the head
				// tip. A 40-block ray along the body's forward vector (-sin yaw, 0, cos yaw) is
				// clipped against the head box from the front; the player stands 0.2 back from
				// that entry point. The second breakout must then pick the ground move.
				if (hits == 0 && age > 60 && !bawa.breakingOut()
						&& bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED) {
					require(player.getHealth() == 492, "First aerial breakout did not connect");
					BawaBox head = BawaPose.INSTANCE.worldRegions("headbutt", 0.5, bawa.position(),
							new BawaPose.Orientation(bawa.yBodyRot, 0, 0)).getFirst();
					Vec3 forward = new Vec3(-Math.sin(Math.toRadians(bawa.yBodyRot)), 0,
							Math.cos(Math.toRadians(bawa.yBodyRot)));
					Vec3 center = new Vec3(head.center().x, bawa.getY() + 0.9, head.center().z);
					Vec3 tip = head.clip(center.add(forward.scale(40)), center.subtract(forward.scale(40))).orElseThrow();
					player.setPos(tip.x - forward.x * 0.2, bawa.getY(), tip.z - forward.z * 0.2);
					triggerBawaBreakout();
					hits = 1;
					require(bawa.groundBreakoutPhase() == BawaGroundBreakout.Phase.WAITING,
							"Second reachable pressure did not select ground move");
				}
				if (hits == 1 && bawa.groundBreakoutPhase() == BawaGroundBreakout.Phase.STRIKING)
					beganAttack = true;
				// After the ground strike has been seen and the breakout has ended, health must be
				// 487: 8 from the slam plus 5 from the ground strike.
				if (hits == 1 && beganAttack && !bawa.breakingOut()) {
					require(player.getHealth() == 487, "Aerial and ground breakouts did not each contact once");
					CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
					return true;
				}
				require(age < 360, "Alternating breakouts stalled");
				return false;
			}, 362));
			// Ground-breakout scenarios: preferGroundBreakout forces the ground move, attacks are
			// held off, and firstHit marks the first striking tick.
			for (String scenario : new String[] { "hit", "block", "parry", "hard_control",
					"target_loss", "mount_cleanup" })
				stages.add(new Stage("bawa_armored_ground_" + scenario, () -> {
					reset();
					bawa();
					player.setPos(origin.add(0, 0, 21.1));
					setField(bawa, "preferGroundBreakout", true);
					beganAttack = false;
					firstHit = -1;
					setField(bawa, "nextCombatAttack", level.getGameTime() + 10000);
				}, age -> {
					player.setDeltaMovement(Vec3.ZERO);
					if (age == 60) {
						triggerBawaBreakout();
						require(bawa.groundBreakoutPhase() == BawaGroundBreakout.Phase.WAITING,
								"Did not select ground slam");
					}
					if (bawa.groundBreakoutPhase() == BawaGroundBreakout.Phase.STRIKING && !beganAttack) {
						beganAttack = true;
						firstHit = age;
					}
					// Two ticks into the strike, 2 damage must land in full while armor holds and
					// the attack clip keeps playing.
					if (beganAttack && age - firstHit == 2) {
						float before = bawa.getHealth();
						bawa.hurtServer(level, level.damageSources().playerAttack(player), 2);
						require(bawa.getHealth() == before - 2 && bawa.breakoutProtected()
								&& BawaAnimationState.isAttack(bawa.animationClip()),
								"Ground armor rejected damage or retained ordinary hitstun");
					}
					// Block raises the guard as the breakout starts at 60, parry 9 ticks into the
					// strike, and hard control, target loss and mount cleanup all act 5 ticks in.
					if (scenario.equals("block") && age == 60) {
						player.setYRot(180);
						player.setYHeadRot(180);
						WeaponGuardService.handleInput(player, true);
					}
					if (scenario.equals("parry") && beganAttack && age - firstHit == 9) {
						player.setYRot(180);
						player.setYHeadRot(180);
						WeaponGuardService.handleInput(player, true);
					}
					if (beganAttack && age - firstHit == 5) {
						if (scenario.equals("hard_control"))
							CombatControlService.applyHardCc(bawa, 20, true, "qa_hard_control");
						if (scenario.equals("target_loss"))
							player.setGameMode(GameType.SPECTATOR);
						if (scenario.equals("mount_cleanup"))
							bawa.clearMountRuntime();
					}
					// From 13 ticks after the strike starts armor must be gone, and the Bawa must
					// stay grounded for the whole stage.
					if (beganAttack && age - firstHit >= 13)
						require(!bawa.breakoutProtected(), "Ground slam armored its recovery");
					require(bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED,
							"Ground slam entered flight");
					if (age % 5 == 0)
						trace.add(Map.of("stage", stage.name, "age", age,
								"phase", bawa.groundBreakoutPhase().name(),
								"armor", bawa.breakoutProtected(),
								"health", player.getHealth(), "clip", bawa.animationClip()));
					// After the breakout ends: hit must leave exactly 495, block strictly between
					// 495 and 500, and every canceled scenario 500.
					if (age > 60 && !bawa.breakingOut()) {
						require(beganAttack, "Ground slam never began");
						require(!CombatArmorService.hasHyperArmor(bawa), "Ground armor leaked");
						if (scenario.equals("hit"))
							require(player.getHealth() == 495, "Ground slam did not deal exactly one normal contact");
						else if (scenario.equals("block"))
							require(player.getHealth() > 495 && player.getHealth() < 500,
									"Ground block chip failed");
						else
							require(player.getHealth() == 500, "Cancelled ground slam retained damage");
						return true;
					}
					require(age < 130, "Ground slam failed to recover");
					return false;
				}, 132));
			// A 4-high stone block covers z 70..87 behind the Bawa; the headbutt at 60 must never
			// carry the Bawa more than 0.75 above the floor, must recoil less than 8 blocks from
			// origin, and must still deal its 5 damage by age 95.
			stages.add(new Stage("bawa_uphill_recoil_shortens", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 21.1));
				maxHeadbuttRecoil = 0;
				for (int x = 70; x <= 124; x++)
					for (int z = 70; z <= 87; z++)
						for (int y = (int) origin.y; y < (int) origin.y + 4; y++)
							terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
			}, age -> {
				if (age == 60)
					require(bawa.doHurtTarget(level, player), "Uphill headbutt failed to start");
				if (age >= 60) {
					maxHeadbuttRecoil = Math.max(maxHeadbuttRecoil, bawa.position().distanceTo(origin));
					require(bawa.getY() <= origin.y + 0.75, "Recoil lifted Bawa over its target");
				}
				if (age >= 95) {
					require(maxHeadbuttRecoil < 8, "Did not shorten uphill recoil");
					require(player.getHealth() == 495, "Shortened recoil missed normal contact");
					return true;
				}
				return false;
			}, 97));
			// A 5-high block covers z 70..95 under the Bawa, which starts on top of it.
			stages.add(new Stage("bawa_wide_footing_escape", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 21));
				for (int x = 70; x <= 124; x++)
					for (int z = 70; z <= 95; z++)
						for (int y = (int) origin.y; y < (int) origin.y + 5; y++)
							terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
				// Start the Bawa perched on top of the raised block.
				bawa.setPos(origin.add(0, 5, 0));
				bawa.setOnGround(true);
			}, age -> {
				// At 60 three rules are checked at once: footing 2 blocks up from the lower floor
				// must be rejected, one block forward from the perch must find footing no higher
				// than now, and a backward step one block up must be refused.
				if (age == 60) {
					bawa.setPos(origin);
					Vec3 unsafe = CombatGroundNavigation.groundPosition(bawa, origin.add(0, 2, 0));
					require(unsafe == null, "Wide footprint accepted a five-block perch from lower ground");
					bawa.setPos(origin.add(0, 5, 0));
					Vec3 escape = CombatGroundNavigation.groundPosition(bawa, bawa.position().add(0, 0, 1));
					require(escape != null && escape.y <= bawa.getY(),
							"Existing uneven footing cannot escape downhill");
					require(!bawa.safeGroundStep(bawa.position(), bawa.position().add(0, 1, -0.25)),
							"Native reverse movement can worsen a perch");
					return true;
				}
				return false;
			}, 62));
			// A 3-high block lies behind a Bawa 8 blocks from the player with flight disabled;
			// while grounded it may never stand more than 0.75 above the floor and may turn less
			// than 270 degrees in total before it lands a hit.
			stages.add(new Stage("bawa_backstep_hill_repositions", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 8));
				bawa.setNoAi(false);
				bawa.setNoGravity(false);
				bawa.setPos(origin);
				bawa.setDeltaMovement(Vec3.ZERO);
				bawa.setOnGround(true);
				setField(bawa, "nextCombatFlight", Long.MAX_VALUE);
				previousTravelYaw = totalTravelTurn = 0;
				for (int x = 70; x <= 124; x++)
					for (int z = 70; z <= 87; z++)
						for (int y = (int) origin.y; y < (int) origin.y + 3; y++)
							terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (bawa.onGround())
					require(bawa.getY() <= origin.y + 0.75,
							"Live backing pursuit climbed above the player age=" + age
									+ " position=" + bawa.position());
				totalTravelTurn += Math.abs(Mth.wrapDegrees(bawa.yBodyRot - previousTravelYaw));
				previousTravelYaw = bawa.yBodyRot;
				require(totalTravelTurn < 270, "Bawa spun instead of finding a flatter approach");
				if (age % 10 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "position",
							bawa.position().toString(), "yaw", bawa.yBodyRot,
							"health", player.getHealth()));
				if (player.getHealth() < 500)
					return true;
				require(age < 420, "Bawa did not reposition around its blocked uphill backstep");
				return false;
			}, 422));
			for (String motionCase : new String[] { "blocked", "interrupted" })
				stages.add(new Stage("bawa_headbutt_motion_" + motionCase, () -> {
					reset();
					bawa();
					player.setPos(origin.add(0, 0, 21.1));
					beganAttack = false;
					maxHeadbuttRecoil = 0;
				}, age -> {
					// For the first 20 ticks the Bawa is pinned at origin facing yaw 0, so the
					// headbutt at 20 always starts from the same place.
					if (age < 20) {
						bawa.setPos(origin);
						bawa.setDeltaMovement(Vec3.ZERO);
						bawa.setYRot(0);
						bawa.yHeadRot = bawa.yBodyRot = 0;
					}
					if (age == 20) {
						require(bawa.doHurtTarget(level, player), "Headbutt setup failed");
						beganAttack = true;
					}
					// The blocked case raises a 15-high wall at z 88, about 8.5 blocks behind the
					// Bawa, one tick after the charge begins; its recoil must then stay under 2
					// blocks.
					if (age == 21 && motionCase.equals("blocked"))
						// Wall behind the Bawa in the path of its recoil.
						for (int x = 88; x <= 105; x++)
							for (int y = (int) origin.y; y < (int) origin.y + 15; y++)
								terrainBlock(new BlockPos(x, y, 88), Blocks.STONE);
					// The interrupted case yields to a breakout at 24 and records the position;
					// from then on the Bawa may move less than 0.1 blocks and deal no damage.
					if (age == 24 && motionCase.equals("interrupted")) {
						bawa.yieldToBreakout();
						lastPositions.put(bawa.getId(), bawa.position());
					}
					if (beganAttack)
						maxHeadbuttRecoil = Math.max(maxHeadbuttRecoil, bawa.position().distanceTo(origin));
					if (age < 30)
						require(player.getHealth() == 500, "Headbutt damaged during anticipation");
					if (age > 24 && motionCase.equals("interrupted")) {
						require(player.getHealth() == 500, "Interrupted headbutt retained damage");
						require(bawa.position().distanceToSqr(lastPositions.get(bawa.getId())) < 0.01,
								"Interrupted headbutt kept charging");
					}
					// At age 48 either case may have dealt at most one 5-damage contact.
					if (age >= 48) {
						trace.add(Map.of("stage", stage.name, "recoil", maxHeadbuttRecoil,
								"health", player.getHealth()));
						if (motionCase.equals("blocked"))
							require(maxHeadbuttRecoil < 2, "Charge crossed the new wall");
						require(player.getHealth() >= 495, "Headbutt damaged more than once");
						return true;
					}
					return false;
				}, 50));
			// Three idle Menos 12 blocks apart, plus a fourth added at age 50, swap between
			// standing and slow movement every 20 ticks; the stage passes at age 100 if nothing
			// has thrown by then.
			stages.add(new Stage("menos_animation_crash_regression", () -> {
				reset();
				for (int i = 0; i < 3; i++) {
					var menos = BleachEntities.HOLLOW_MENOS.get().create(level, EntitySpawnReason.COMMAND);
					require(menos != null, "Menos factory");
					menos.setPos(origin.add((i - 1) * 12, 0, 0));
					menos.setNoAi(true);
					menos.setNoGravity(true);
					menos.setCustomName(Component.literal("Tactical QA|Menos"));
					actors.add(menos);
					level.addFreshEntity(menos);
				}
			}, age -> {
				for (Entity actor : actors)
					// Alternate between standing still and slow movement.
					actor.setDeltaMovement(age % 40 < 20 ? Vec3.ZERO : new Vec3(0, 0, 0.08));
				if (age == 50) {
					// Add one more Menos while the others are already animating.
					var menos = BleachEntities.HOLLOW_MENOS.get().create(level, EntitySpawnReason.COMMAND);
					require(menos != null, "Late Menos factory");
					menos.setPos(origin.add(5, 0, 8));
					menos.setNoAi(true);
					menos.setNoGravity(true);
					menos.setCustomName(Component.literal("Tactical QA|Menos late"));
					actors.add(menos);
					level.addFreshEntity(menos);
				}
				return age >= 100;
			}, 102));
			// A 2-high ridge covers z 110..151 in front of the Bawa, with the player on it 35
			// blocks south; the first hit counts only if the Bawa has climbed at least 1.9 blocks.
			stages.add(new Stage("bawa_climbs_supported_step", () -> {
				reset();
				bawa();
				bawa.setNoAi(false);
				bawa.setNoGravity(false);
				player.setPos(origin.add(0, 2, 35));
				// Two-block ridge between the Bawa and the player.
				for (int x = 70; x <= 124; x++)
					for (int z = 110; z <= 151; z++)
						for (int y = (int) origin.y; y < (int) origin.y + 2; y++)
							terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (age % 10 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "position",
							bawa.position().toString(), "yaw", bawa.yBodyRot,
							"health", player.getHealth(),
							"visible", bawa.hasLineOfSight(player),
							"target", player.position().toString(),
							"eye", bawa.hitboxes(0).getFirst().pointAt(0.5, 0.75, 0.5).toString(),
							"plan", String.valueOf(((CombatTactics) field(bawa, "tactics")).approachPlan()),
							"seen", String.valueOf(((CombatTactics) field(bawa, "tactics")).seen(bawa))));
				if (age % 20 == 0)
					trace.add(Map.of("age", age,
							"ground", String.valueOf(CombatGroundNavigation.groundPosition(bawa, bawa.position())),
							"local", String.valueOf(CombatGroundNavigation.groundPosition(bawa, bawa.position().add(0, 0, 4))),
							"stance", String.valueOf(CombatGroundNavigation.groundPosition(bawa, new Vec3(96.5, 243, 110.4))),
							"path", String.valueOf(bawa.getNavigation().getPath()),
							"control", ((CombatTactics) field(bawa, "tactics")).controlled(bawa),
							"reason", ((CombatTactics) field(bawa, "tactics")).waitingReason(),
							"motion", bawa.getDeltaMovement().toString()));
				if (player.getHealth() < 500) {
					require(bawa.getY() >= origin.y + 1.9, "Did not step onto the higher terrain");
					return true;
				}
				require(age < 400, "Bawa stalled at a supported two-block step");
				return false;
			}, 402));
			// The player circles at 25 blocks radius, one degree per tick from due south through
			// east to due north, reaching 180 degrees at age 180.
			stages.add(new Stage("bawa_tracks_lateral_target", () -> {
				reset();
				bawa();
				bawa.setNoAi(false);
				bawa.setNoGravity(false);
				previousTravelYaw = totalTravelTurn = 0;
			}, age -> {
				// After age 40, while grounded and not attacking, the Bawa must face within 35
				// degrees of the player, and its total turning over the half-circle must stay
				// under 300 degrees.
				double angle = Math.toRadians(Math.min(age, 180));
				player.setPos(origin.add(Math.sin(angle) * 25, 0, Math.cos(angle) * 25));
				player.setDeltaMovement(Vec3.ZERO);
				float delta = Mth.wrapDegrees(bawa.yBodyRot - previousTravelYaw);
				previousTravelYaw = bawa.yBodyRot;
				totalTravelTurn += Math.abs(delta);
				float desired = FishboneCombatReach.facing(bawa.position(), player.position());
				// Facing is only checked while grounded and not attacking.
				if (age > 40 && !BawaAnimationState.isAttack(bawa.animationClip())
						&& bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED)
					require(Math.abs(Mth.wrapDegrees(desired - bawa.yBodyRot)) < 35,
							"Bawa lost facing while tracking lateral movement");
				require(totalTravelTurn < 300, "Bawa spun while following one half-circle");
				if (age % 20 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "yaw", bawa.yBodyRot,
							"targetYaw", desired, "turn", totalTravelTurn, "position", bawa.position().toString()));
				return age >= 220;
			}, 222));
			// Four start distances, 8, 13, 17 and 30 blocks straight ahead: the Bawa may turn less
			// than 35 degrees in total while finding its attack stance, and from the two shorter
			// ones it must play the reverse slither at least once before the hit.
			for (int distance : new int[] { 8, 13, 17, 30 })
				stages.add(new Stage("bawa_facing_backstep_" + distance, () -> {
					reset();
					bawa();
					bawa.setNoAi(false);
					bawa.setNoGravity(false);
					player.setPos(origin.add(0, 0, distance));
					previousTravelYaw = totalTravelTurn = travelSamples = 0;
				}, age -> {
					player.setDeltaMovement(Vec3.ZERO);
					float delta = Mth.wrapDegrees(bawa.yBodyRot - previousTravelYaw);
					previousTravelYaw = bawa.yBodyRot;
					totalTravelTurn += Math.abs(delta);
					require(totalTravelTurn < 35, "Bawa turned away while spacing against a stationary forward target: "
							+ totalTravelTurn);
					if (bawa.backwardSlither())
						travelSamples++;
					if (age % 10 == 0)
						trace.add(Map.of("stage", stage.name, "age", age,
								"position", bawa.position().toString(),
								"yaw", bawa.yBodyRot, "turn", totalTravelTurn,
								"clip", bawa.animationClip(),
								"reverse", bawa.backwardSlither()));
					if (player.getHealth() < 500) {
						if (distance < 17)
							require(travelSamples > 0, "Backing up never played reverse slither");
						return true;
					}
					require(age < 380, "Bawa never reached its attack stance while facing forward");
					return false;
				}, 382));
			// Nose-tip stages: the player is 30 blocks away (16.7 for back_up), straight south or
			// at 45 degrees for diagonal, and the Bawa starts facing it: yaw -45 makes the forward
			// vector (sin 45, 0, cos 45), matching the player's offset.
			for (String scenario : new String[] { "approach", "back_up", "diagonal", "dodge" })
				stages.add(new Stage("bawa_tip_" + scenario, () -> {
					reset();
					bawa();
					beganAttack = false;
					maxHeadbuttRecoil = 0;
					double angle = scenario.equals("diagonal") ? Math.PI / 4 : 0;
					double distance0 = scenario.equals("back_up") ? 16.7 : 30;
					player.setPos(origin.add(Math.sin(angle) * distance0, 0, Math.cos(angle) * distance0));
					bawa.setYRot((float) -Math.toDegrees(angle));
					bawa.yBodyRot = bawa.yHeadRot = bawa.getYRot();
					bawa.setNoAi(false);
					try {
						var timer = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
						timer.setAccessible(true);
						timer.setLong(bawa, Long.MAX_VALUE);
					} catch (Exception error) {
						throw new IllegalStateException(error);
					}
				}, age -> {
					player.setDeltaMovement(Vec3.ZERO);
					// The first attack clip must start with the target already within the head's
					// reach and more than 20 blocks from the Bawa's position.
					if (!beganAttack && BawaAnimationState.isAttack(bawa.animationClip())) {
						beganAttack = true;
						firstHit = age;
						initialPositions.put(bawa.getId(), bawa.position());
						require(BawaCombatReach.canContact(bawa.position(), bawa.yBodyRot, player.getBoundingBox()),
								"Attack began under the head instead of at its tip");
						require(bawa.position().distanceTo(player.position()) > 20,
								"Bawa crowded its victim");
						trace.add(Map.of("stage", stage.name, "attackAge", age,
								"distance", bawa.position().distanceTo(player.position()),
								"clip", bawa.animationClip()));
					}
					if (beganAttack)
						maxHeadbuttRecoil = Math.max(maxHeadbuttRecoil,
								bawa.position().distanceTo(initialPositions.get(bawa.getId())));
					// In dodge the player steps 9 blocks east four ticks into the attack and must
					// never be hurt; every case must show at least 7.5 blocks of recoil, and
					// non-dodge cases exactly one 5-damage contact.
					if (scenario.equals("dodge") && beganAttack && age - firstHit == 4)
						player.setPos(player.position().add(9, 0, 0));
					if (scenario.equals("dodge")) {
						require(player.getHealth() == 500, "Committed headbutt hit a player who left the head volume");
						if (beganAttack && age - firstHit >= 24) {
							require(maxHeadbuttRecoil >= 7.5, "Missing eight-block headbutt recoil");
							return true;
						}
					} else if (player.getHealth() < 500) {
						require(beganAttack, "Damage before the attack setup");
						require(player.getHealth() == 495, "Unexpected headbutt damage");
						require(maxHeadbuttRecoil >= 7.5, "Missing eight-block headbutt recoil: "
								+ maxHeadbuttRecoil);
						trace.add(Map.of("stage", stage.name, "contactAge", age - firstHit,
								"distance", bawa.position().distanceTo(player.position())));
						return true;
					}
					if (age % 20 == 0)
						trace.add(Map.of("stage", stage.name, "age", age, "position",
								bawa.position().toString(), "clip", bawa.animationClip()));
					require(age < 420, "Bawa failed to reach its nose-contact stance");
					return false;
				}, 422));
		}

		/**
		 * Sixteen pursuit stages: the player at 6 or 12 blocks in eight headings 45 degrees apart,
		 * and a live Fishbone must hurt it within 200 ticks.
		 */
		void schedulePursuit() {
			for (int distance : new int[] { 6, 12 })
				for (int heading = 0; heading < 8; heading++) {
					double angle = heading * Math.PI / 4;
					Vec3 offset = new Vec3(Math.sin(angle) * distance, 0, Math.cos(angle) * distance);
					stages.add(new Stage("fishbone_pursuit_" + distance + "_heading_" + heading, () -> {
						reset();
						fish();
						player.setPos(origin.add(offset));
						fish.setNoAi(false);
						fish.setNoGravity(false);
						fish.setOnGround(true);
					}, age -> {
						player.setDeltaMovement(Vec3.ZERO);
						if (age % 10 == 0) {
							Path path = fish.getNavigation().getPath();
							trace.add(Map.of("stage", stage.name, "age", age, "clip", fish.animationClip(),
									"position", fish.position().toString(),
									"target", player.position().toString(),
									"health", player.getHealth(),
									"pathDone", fish.getNavigation().isDone(),
									"pathEnd", path == null ? "none"
											: path.getEntityPosAtNode(fish, path.getNodeCount() - 1).toString()));
						}
						if (player.getHealth() < 500)
							return true;
						require(age < 200, "Fishbone stalled outside contact: "
								+ fish.position() + " target=" + player.position());
						return false;
					}, 202));
				}
		}

		/**
		 * Holds a Fishbone still for roar tests: attack and guard pushed 10000 ticks out, the
		 * acquisition roar marked done, yaw 0, and idle started through begin(String, boolean,
		 * float), a different signature from the Acidwire's.
		 */
		void quietFish() {
			setField(fish, "nextAttack", level.getGameTime() + 10000);
			setField(fish, "nextGuard", level.getGameTime() + 10000);
			// Mark the acquisition roar as already played.
			setField(fish, "roared", true);
			fish.setYRot(0);
			fish.yHeadRot = fish.yBodyRot = 0;
			call(fish, "begin", new Class<?>[] { String.class, boolean.class, float.class },
					"idle", true, 0f);
		}

		/**
		 * Six confirmed hits, each passing 4, with ids unique per tick; afterwards the Fishbone
		 * must already be protected.
		 */
		void triggerRoar() {
			for (int i = 0; i < 6; i++)
				fish.onConfirmedMeleeHit(player, level.getGameTime() * 100L + i, 4);
			require(fish.breakoutProtected(), "Threshold did not grant immediate protection");
		}

		/**
		 * Releases held attack input and forgets the drawn-weapon state; reset and finish call it
		 * before removing the player.
		 */
		void clearMeleeFixture() {
			MeleeCombatService.handleInput(player, false);
			WeaponDrawStateManager.remove(player.getUUID());
		}

		/**
		 * Turns the player into an armed Shinigami in battle mode: the weapon goes into the main
		 * hand and into the saved Bleach inventory weapon slot, each as its own copy. Unless the
		 * stack is empty, the draw state is recorded for the selected slot, then variables and the
		 * weapon slot are synced to clients.
		 */
		void equipMeleeFixture(ItemStack weapon) {
			var vars = BleachcraftModVariables.get(player);
			vars.Race = "Shinigami";
			vars.BattleMode = true;
			vars.WeaponSheathed = false;
			player.setItemSlot(EquipmentSlot.MAINHAND, weapon.copy());
			var inventory = BleachInventoryStorage.loadOrCreate(player);
			inventory.setWeaponSlot(weapon.copy());
			BleachInventoryStorage.save(player, inventory);
			// Mark the weapon as drawn, since no draw packet is sent here.
			if (!weapon.isEmpty()) {
				WeaponDrawStateManager.setDrawn(player.getUUID(), weapon.copy(),
						player.getInventory().getSelectedSlot());
			}
			vars.syncPlayerVariables(player);
			BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		}

		/**
		 * Removes the second player used by the attacker-switch roar stage from both the UUID map
		 * and the level; it does nothing when none exists.
		 */
		void clearPressurePlayer() {
			if (otherPressurePlayer == null)
				return;
			server.getPlayerList().getPlayersByUUID().remove(otherPressurePlayer.getUUID());
			level.removePlayerImmediately(otherPressurePlayer, Entity.RemovalReason.DISCARDED);
			otherPressurePlayer = null;
		}

		/**
		 * Queues one roar stage driven by real M1 input. Weapon names pick the item: asauchi the
		 * Asauchi, sealed and greatsword a custom sealed sword of katana or greatsword type,
		 * unarmed an empty hand. The Fishbone is either held quiet or live, and reseeded.
		 */
		void nativeRoar(String weapon, long seed, boolean liveAi) {
			stages.add(new Stage("roar_native_" + weapon + "_" + seed
					+ (liveAi ? "_active_ai" : ""), () -> {
						reset();
						fish();
						if (liveAi) {
							fish.setNoAi(false);
							fish.setNoGravity(false);
							fish.setOnGround(true);
						} else {
							quietFish();
						}
						fish.getRandom().setSeed(seed);
						var sword = weapon.equals("unarmed") ? ItemStack.EMPTY
								: new ItemStack(weapon.equals("asauchi") ? BleachItems.ASAUCHI.get()
										: BleachItems.ZANPAKUTO_CUSTOM.get());
						if (weapon.equals("sealed") || weapon.equals("greatsword")) {
							CustomZanpakutoData.setTier(sword, "sealed");
							CustomZanpakutoData.setType(sword, "sealed",
									weapon.equals("greatsword") ? "greatsword" : "katana");
						}
						equipMeleeFixture(sword);
						player.setYRot(180);
						player.setYHeadRot(180);
						player.setPos(origin.add(0, 0, 2));
						health = fish.getHealth();
						// The test relies on the Fishbone's native 50 health, so any other value
						// stops the stage.
						require(health == 50, "Native pressure test changed Fishbone health");
					}, age -> {
						// Keep the player at melee range in front of the Fishbone.
						player.setPos(fish.position().add(0, 0, 2));
						player.setDeltaMovement(Vec3.ZERO);
						player.setOnGround(true);
						player.resetFallDistance();
						// For up to four ticks the stage waits quietly for the weapon resolver to
						// report the expected family; after that a missing or wrong family fails.
						var selected = MeleeWeaponResolver.resolve(player);
						var expected = weapon.equals("unarmed") ? MeleeProfile.Family.UNARMED
								: weapon.equals("greatsword") ? MeleeProfile.Family.GREATSWORD
										: MeleeProfile.Family.KATANA;
						// Give the equipped weapon a few ticks to resolve.
						if (age <= 4 && (selected == null || selected.profile().family() != expected))
							return false;
						require(selected != null && selected.profile().family() == expected,
								"Native attacker lost expected weapon: " + weapon + " selected=" + selected);
						// sawDive marks roar contact here; attack is held until that contact and
						// released afterwards.
						MeleeCombatService.handleInput(player, !sawDive);
						MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
						if (fish.getHealth() != health) {
							health = fish.getHealth();
							trace.add(Map.of("stage", stage.name, "age", age, "health", health,
									"pressure", fish.meleePressure(), "protected", fish.breakoutProtected()));
						}
						require(fish.isAlive(), "Continuous " + weapon
								+ " M1 killed normal Fishbone before roar contact");
						// The first protected tick records the stage age and the player's health,
						// and the ability lock from hitstun must already be gone.
						if (fish.breakoutProtected() && firstHit < 0) {
							firstHit = age;
							roarVictimHealth = player.getHealth();
							require(!CombatControlService.isAbilityLocked(fish),
									"Threshold retained hitstun lock");
							trace.add(Map.of("stage", stage.name, "breakoutAge", age, "health", health));
						}
						// The first health drop after protection must happen while roaring and be
						// exactly 3 damage; the stage then passes once the animation is at least
						// 30 ticks old.
						if (firstHit >= 0 && player.getHealth() < roarVictimHealth && !sawDive) {
							require(fish.breakoutRoaring(), "Player hit outside breakout");
							require(Math.abs(roarVictimHealth - player.getHealth() - 3) < 0.01,
									"Native roar damage mismatch");
							trace.add(Map.of("stage", stage.name, "contactAge", age, "phase",
									level.getGameTime() - fish.animationStartTick(), "fishboneHealth",
									fish.getHealth()));
							sawDive = true;
						}
						return sawDive && level.getGameTime()
								- fish.animationStartTick() >= 30;
					}, 260));
		}

		/**
		 * Queues roar stages: twelve native quiet stages (four weapons by three seeds), one
		 * live-AI stage, five aimed positions, pressure and lethal rules, eight outcome modes, and
		 * checks on rush preemption, serialization and the cosmetic roar.
		 */
		void scheduleRoar() {
			for (String weapon : new String[] { "asauchi", "sealed", "greatsword", "unarmed" })
				for (long seed : new long[] { 42, 73, 202 })
					nativeRoar(weapon, seed, false);
			nativeRoar("sealed", 42, true);
			// Target offsets: 2 and 3 blocks straight south, 3 west and 3 south, 3 up and
			// diagonal, and 6 straight up.
			for (Vec3 offset : List.of(new Vec3(0, 0, 2.0), new Vec3(0, 0, 3.0),
					new Vec3(-3, 0, 3.0), new Vec3(3, 3, 3.0), new Vec3(0, 6, 3.0))) {
				stages.add(new Stage("roar_angled_" + offset, () -> {
					reset();
					fish();
					quietFish();
					player.setPos(origin.add(offset));
					triggerRoar();
					lockedRoarDirection = null;
				}, age -> {
					// phase is the number of ticks since the current animation started. From phase
					// 10 the roar direction is locked, and later ticks may not move it by more
					// than 1e-7.
					long phase = level.getGameTime() - fish.animationStartTick();
					if (phase >= 10 && lockedRoarDirection == null)
						lockedRoarDirection = fish.roarDirection();
					if (lockedRoarDirection != null)
						require(lockedRoarDirection.distanceTo(fish.roarDirection()) < 1.0e-7,
								"Roar direction changed after commitment");
					// At phase 18 the horizontal roar direction must match the bearing to the
					// player to within a dot product of 0.999, about 2.6 degrees, and the pitch
					// from asin of its y part may not exceed MAX_AIM_PITCH.
					if (phase == 18) {
						Vec3 bearing = player.position().subtract(fish.position()).multiply(1, 0, 1).normalize();
						Vec3 direction = fish.roarDirection();
						require(bearing.dot(direction.multiply(1, 0, 1).normalize()) > 0.999,
								"Roar yaw did not face the target");
						require(Math.abs(Math.asin(direction.y))
								<= FishboneRoar.MAX_AIM_PITCH + 1.0e-6, "Roar pitch became vertical");
						trace.add(Map.of("stage", stage.name, "direction", direction.toString(),
								"origin", fish.roarOrigin(0).toString(),
								"pitchDegrees", Math.toDegrees(Math.asin(direction.y))));
					}
					// By age 54 the player must be at 497, exactly one 3-damage contact.
					if (age < 54)
						return false;
					require(Math.abs(player.getHealth() - 497) < 0.01,
							"Angled roar failed to contact target once");
					return true;
				}, 56));
			}
			// One hit passing 4 must leave pressure at 0.25 even after the target switches to a
			// second player, and three more hits from that player must reach protection, so
			// pressure is shared across attackers.
			stages.add(new Stage("roar_pressure_survives_attacker_switch", () -> {
				reset();
				fish();
				quietFish();
				fish.onConfirmedMeleeHit(player, 0L, 4);
				otherPressurePlayer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "RoarOther"));
				otherPressurePlayer.setGameMode(GameType.SURVIVAL);
				otherPressurePlayer.setInvulnerable(false);
				otherPressurePlayer.connection.markClientLoaded();
				otherPressurePlayer.setPos(player.position());
				server.getPlayerList().getPlayersByUUID().put(otherPressurePlayer.getUUID(), otherPressurePlayer);
				level.addNewPlayer(otherPressurePlayer);
			}, age -> {
				if (age < 2)
					return false;
				fish.setTarget(otherPressurePlayer);
				require(fish.getTarget() == otherPressurePlayer, "Secondary player not registered as target");
				require(Math.abs(fish.meleePressure() - 0.25) < 0.001, "Switching attackers erased pressure");
				for (int i = 0; i < 3; i++)
					fish.onConfirmedMeleeHit(otherPressurePlayer, i, 4);
				require(fish.breakoutProtected(), "Combined attacker pressure failed");
				fish.setTarget(player);
				clearPressurePlayer();
				return true;
			}, 4));
			// Seven direct player-attack hits of 1 damage, with immunity reset each time, must
			// leave pressure at zero, so only confirmed melee hits build it.
			stages.add(new Stage("roar_generic_damage_does_not_build_pressure", () -> {
				reset();
				fish();
				quietFish();
				for (int i = 0; i < 7; i++) {
					fish.invulnerableTime = 0;
					fish.hurtServer(level, fish.damageSources().playerAttack(player), 1);
				}
				require(fish.meleePressure() == 0 && !fish.breakoutProtected(),
						"Generic player damage triggered M1 breakout");
			}, age -> true, 2));
			// A hit, a lethal 100 damage, then another confirmed hit: the dead Fishbone must not
			// be protected.
			stages.add(new Stage("roar_lethal_contact_never_grants_protection", () -> {
				reset();
				fish();
				quietFish();
				fish.onConfirmedMeleeHit(player, 0L, 4);
				fish.hurtServer(level, fish.damageSources().playerAttack(player), 100);
				fish.onConfirmedMeleeHit(player, 5L, 4);
				require(!fish.isAlive() && !fish.breakoutProtected(),
						"Lethal contact granted breakout");
			}, age -> true, 2));
			// Eight outcome modes share one setup: the player 4 blocks south and the roar
			// triggered. block raises the guard at once, and wall puts a 9-wide, 9-high stone wall
			// 2 blocks south of the Fishbone.
			for (String mode : new String[] { "hit", "block", "parry", "wall",
					"sidestep", "hard_control", "recovery", "armor" }) {
				stages.add(new Stage("roar_" + mode, () -> {
					reset();
					fish();
					quietFish();
					player.setPos(origin.add(0, 0, 4));
					triggerRoar();
					if (mode.equals("block"))
						WeaponGuardService.handleInput(player, true);
					if (mode.equals("wall"))
						// Wall between the Fishbone and the player.
						for (int x = -4; x <= 4; x++)
							for (int y = 0; y < 9; y++)
								terrainBlock(BlockPos.containing(origin.add(x, y, 2)), Blocks.STONE);
				}, age -> {
					long phase = level.getGameTime() - fish.animationStartTick();
					if (age <= 2)
						require(fish.breakoutRoaring(),
								"Roar did not start within one tick");
					// Timed by animation phase: parry guards at 21, sidestep moves 7 blocks east
					// at 12, hard control at 12 must drop armor, the armor mode at 8 must take 1
					// damage with no ability lock, and at 37 recovery must be unarmored and a hit
					// must end the roar in a hitstunned clip.
					if (mode.equals("parry") && phase == 21)
						WeaponGuardService.handleInput(player, true);
					if (mode.equals("sidestep") && phase == 12)
						player.setPos(origin.add(7, 0, 0));
					if (mode.equals("hard_control") && phase == 12) {
						CombatControlService.apply(player, fish,
								CombatControlRequest.hardCc(12).source("roar_qa_hard").build());
						require(!fish.breakoutProtected(), "Hard control left armor active");
					}
					if (mode.equals("armor") && phase == 8) {
						float before = fish.getHealth();
						fish.invulnerableTime = 0;
						fish.hurtServer(level, fish.damageSources().playerAttack(player), 1);
						CombatControlService.apply(player, fish,
								CombatControlRequest.hitstun(30).source("roar_qa_stun").build());
						require(fish.getHealth() < before && fish.breakoutRoaring()
								&& !CombatControlService.isAbilityLocked(fish),
								"Hyperarmor failed or prevented damage");
					}
					if (mode.equals("recovery") && phase == 37) {
						require(!fish.breakoutProtected(), "Recovery still armored");
						fish.invulnerableTime = 0;
						fish.hurtServer(level, fish.damageSources().playerAttack(player), 1);
						require(!fish.breakoutRoaring()
								&& fish.animationClip().startsWith("hitstunned"),
								"Recovery not punishable");
					}
					if (player.getHealth() < health) {
						hits++;
						health = player.getHealth();
						if (firstHit < 0)
							firstHit = age;
						// A hit or block contact must push the player 2.8 blocks per tick
						// horizontally and 0.28 up, scaled by 0.35 when blocking (0.98 and 0.098),
						// and one control-service player tick may not erase that push.
						if (mode.equals("hit") || mode.equals("block")) {
							double scale = mode.equals("block") ? 0.35 : 1;
							require(Math.abs(player.getDeltaMovement().horizontalDistance()
									- 2.8 * scale) < 0.001, "Roar pushback strength incorrect");
							require(Math.abs(player.getDeltaMovement().y
									- 0.28 * scale) < 0.001,
									"Roar lift incorrect");
							// The player tick must keep the roar knockback
							// despite the hitstun.
							CombatControlService.onPlayerTick(new PlayerTickEvent.Post(player));
							require(Math.abs(player.getDeltaMovement().horizontalDistance()
									- 2.8 * scale) < 0.001, "Hitstun erased roar knockback on the player tick");
						}
						trace.add(Map.of("stage", mode, "phase", phase,
								"health", health, "motion", player.getDeltaMovement().toString(),
								"stun", CombatControlService.isAbilityLocked(player)));
					}
					// Immunity is cleared and the player repinned 4 south each tick, so a second
					// contact would land and be counted rather than absorbed.
					player.invulnerableTime = 0;
					if (!mode.equals("sidestep"))
						player.setPos(origin.add(0, 0, 4));
					if (age < 56)
						return false;
					// At age 56 wall, sidestep, hard control and parry must show no hits; hit and
					// armor must show one hit leaving 497, block one hit leaving 499.1, and
					// protection must be gone in every mode.
					if (Set.of("wall", "sidestep", "hard_control", "parry").contains(mode))
						require(hits == 0, "Cancelled/evaded roar damaged target: " + mode);
					else
						require(hits == 1 && Math.abs(health - (mode.equals("block") ? 499.1 : 497)) < 0.01,
								"Roar damage/count mismatch: " + mode + " " + hits + " " + health);
					require(!fish.breakoutProtected(), "Protection survived completion");
					return true;
				}, 58));
			}
			// A committed Acidwire rush must be interrupted when a nearby Fishbone's roar is
			// triggered.
			stages.add(new Stage("roar_preempts_acidwire_rush", () -> {
				reset();
				acid();
				player.setPos(origin.add(0, 0, 8));
				require(acid.tryStartRush(player), "Rush refused");
				fish();
				quietFish();
				triggerRoar();
			}, age -> {
				if (age < 2)
					return false;
				require(acid.animationClip().equals("rush_interrupt"), "Teammate pending attack survived breakout");
				return true;
			}, 5));
			// Two roars triggered on one tick must both be protected at once, yet never roar on
			// the same tick; the stage passes as soon as the second Fishbone roars.
			stages.add(new Stage("roar_serializes_two_breakouts", () -> {
				reset();
				fish();
				quietFish();
				triggerRoar();
				var first = fish;
				fish();
				quietFish();
				fish.setPos(origin.add(2, 0, 0));
				triggerRoar();
				require(first.breakoutProtected() && fish.breakoutProtected(), "Queued protection missing");
			}, age -> {
				var first = (FishboneDEntity) actors.getFirst();
				require(!first.breakoutRoaring() || !fish.breakoutRoaring(), "Overlapping emergency attacks");
				if (fish.breakoutRoaring())
					return true;
				return false;
			}, 120));
			// A roar started as the acquisition animation must give no protection and cause no
			// damage through age 54.
			stages.add(new Stage("roar_acquisition_remains_cosmetic", () -> {
				reset();
				fish();
				quietFish();
				call(fish, "begin", new Class<?>[] { String.class, boolean.class, float.class },
						"roar", false, 0f);
			}, age -> {
				require(!fish.breakoutProtected() && player.getHealth() == 500, "Acquisition roar gained combat effects");
				return age >= 54;
			}, 56));
		}

		/**
		 * Default suite: guard raise timing, claw contact timing, rush parry and damage budget,
		 * Bawa flight validation, grab miss and interruption, group reservations, dive and parry,
		 * and live approach checks.
		 */
		void schedule() {
			// A Fishbone starting block_start must not guard at all for the first six ticks, then
			// must guard with an open parry window at age 7.
			stages.add(new Stage("fishbone_guard_has_vulnerable_visible_raise", () -> {
				reset();
				fish();
				call(fish, "begin", new Class<?>[] { String.class, boolean.class, float.class },
						"block_start", false, 0f);
				require(!WeaponGuardService.isGuarding(fish), "Protection before raised pose");
			}, age -> {
				if (age < 7) {
					require(!WeaponGuardService.isGuarding(fish), "Guard active during raise");
					return false;
				}
				require(WeaponGuardService.isGuarding(fish)
						&& WeaponGuardService.isParryWindow(fish), "Guard/parry did not open after raise");
				return true;
			}, 9));
			stages.add(new Stage("acidwire_claw_retimed_contact_once", () -> {
				reset();
				acid();
				call(acid, "begin", new Class<?>[] { String.class, int.class, boolean.class },
						"claw_left", 29, false);
				player.setPos(acid.animationAnchor("contact_claw_left", 0).add(0, -0.9, 0));
			}, age -> {
				if (player.getHealth() < health) {
					hits++;
					health = player.getHealth();
					if (firstHit < 0)
						firstHit = age;
				}
				player.invulnerableTime = 0;
				// Keep the player on the claw's contact point for the next tick.
				double nextPhase = Math.max(0, age + 1 - 1) * 0.85;
				// Each tick the player is moved to the claw's contact point for the next phase,
				// age times 0.85 animation ticks, converted to seconds by dividing by 20: age 10
				// gives 8.5 ticks, 0.425 seconds. No hit may land before age 8, and by 16 exactly
				// one 4-damage hit (496) must have landed.
				player.setPos(AcidwireCombatReach.contact("claw_left", nextPhase / 20, acid.clawAimPitch(), origin, acid.lockedBodyYaw()).add(0, -0.9, 0));
				if (age < 8)
					require(hits == 0, "Claw hit before anticipation");
				if (age >= 16) {
					require(hits == 1 && firstHit >= 8 && health == 496,
							"Retimed claw: hits=" + hits + " first=" + firstHit + " health=" + health);
					return true;
				}
				return false;
			}, 18));
			// Fourteen ticks in the rush must be travelling; a guard raised 4 blocks ahead facing
			// north must reject a direct 4-damage attack outright and must interrupt the rush
			// without leaving it immune to combat control.
			stages.add(new Stage("rush_parry_overrides_stagger_resistance", () -> {
				reset();
				acid();
				require(acid.tryStartRush(player), "Rush start refused");
			}, age -> {
				if (age < 14)
					return false;
				require(acid.animationClip().equals("rush_loop"), "Rush did not enter travel");
				player.setPos(acid.position().add(0, 0, 4));
				player.setYRot(180);
				player.setYHeadRot(180);
				WeaponGuardService.handleInput(player, true);
				require(!player.hurtServer(level, player.damageSources().mobAttack(acid), 4), "Parry leaked damage");
				require(acid.animationClip().equals("rush_interrupt")
						&& !acid.rejectsCombatControl(), "Rush survived parry");
				return true;
			}, 16));
			// Two 6-damage hits during the rush: the first must leave it running, the second must
			// interrupt it, so the damage budget breaks somewhere between 6 and 12.
			stages.add(new Stage("rush_damage_budget_breaks_commitment", () -> {
				reset();
				acid();
				player.setPos(origin.add(0, 0, 25));
				require(acid.tryStartRush(player), "Rush start refused");
			}, age -> {
				if (age < 14)
					return false;
				acid.invulnerableTime = 0;
				acid.hurtServer(level, acid.damageSources().generic(), 6);
				require(acid.animationClip().equals("rush_loop"), "Budget broke early");
				acid.invulnerableTime = 0;
				acid.hurtServer(level, acid.damageSources().generic(), 6);
				require(acid.animationClip().equals("rush_interrupt"), "Budget did not interrupt");
				return true;
			}, 16));
			// Immunity is cleared each tick so a second rush contact would count; by age 48 there
			// must have been one 4-damage hit (496).
			stages.add(new Stage("rush_hits_grounded_target_once", () -> {
				reset();
				acid();
				player.setPos(origin.add(0, 0, 12));
				require(acid.tryStartRush(player), "Rush start refused");
			}, age -> {
				if (player.getHealth() < health) {
					hits++;
					health = player.getHealth();
				}
				player.invulnerableTime = 0;
				if (age >= 48) {
					require(hits == 1 && health == 496, "Rush contact: hits=" + hits + " health=" + health);
					return true;
				}
				return false;
			}, 50));
			// The ceiling is placed directly, not through terrainBlock, 7 blocks above the default
			// floor; it is cleared again before the require, so it is gone whether or not the
			// check passes.
			stages.add(new Stage("bawa_low_ceiling_rejects_takeoff", () -> {
				reset();
				bawa();
				for (int x = 88; x <= 104; x++)
					for (int z = 88; z <= 104; z++)
						level.setBlock(new BlockPos(x, 248, z), Blocks.STONE.defaultBlockState(), 2);
			}, age -> {
				if (age < 20)
					return false;
				bawa.setOnGround(true);
				boolean accepted = (boolean) call(bawa, "tryCombatFlight",
						new Class<?>[] { ServerLevel.class, Player.class }, level, player);
				for (int x = 88; x <= 104; x++)
					for (int z = 88; z <= 104; z++)
						level.setBlock(new BlockPos(x, 248, z), Blocks.AIR.defaultBlockState(), 2);
				require(!accepted, "Takeoff passed through ceiling");
				return true;
			}, 22));
			// One tick of direct flight checks: an open point 8 up must be clear and a stone above
			// it must block, water or air under the landing point must be rejected, a point 10000
			// blocks away must be rejected, and a 100-block corridor must fail the bounded search.
			stages.add(new Stage("bawa_rejects_walls_water_cliffs_and_unloaded_routes", () -> {
				reset();
				bawa();
			}, age -> {
				var orientation = new BawaPose.Orientation(0, 0, 0);
				Vec3 airborne = origin.add(0, 8, 0);
				require(BawaCombatFlight.clear(level, bawa, "fly", 0, airborne, orientation),
						"Open fixture obstructed");
				BlockPos wall = BlockPos.containing(airborne.add(0, 1, 0));
				level.setBlock(wall, Blocks.STONE.defaultBlockState(), 2);
				require(!BawaCombatFlight.clear(level, bawa, "fly", 0, airborne, orientation),
						"Body passed wall");
				level.setBlock(wall, Blocks.AIR.defaultBlockState(), 2);
				BlockPos floor = BlockPos.containing(origin.add(0, -0.15, 0));
				level.setBlock(floor, Blocks.WATER.defaultBlockState(), 2);
				require(!BawaCombatFlight.supported(level, bawa, origin), "Water landing accepted");
				level.setBlock(floor, Blocks.AIR.defaultBlockState(), 2);
				require(!BawaCombatFlight.supported(level, bawa, origin), "Unsupported landing accepted");
				level.setBlock(floor, Blocks.STONE.defaultBlockState(), 2);
				require(!BawaCombatFlight.clear(level, bawa, "fly", 0,
						origin.add(10000, 8, 0), orientation), "Unloaded route accepted");
				// A corridor 100 blocks long must be rejected by the bounded search.
				require(!BawaCombatFlight.corridor(level, bawa, airborne,
						airborne.add(100, 0, 0), orientation), "Unbounded search accepted");
				return true;
			}, 3));
			// The player stands on the victim anchor at 0.6 of grab_start so the grab accepts,
			// then moves 40 blocks south, so the grab misses. It must never capture or hurt the
			// player, and by age 24 the Acidwire must be idle with at least 24 ticks to its next
			// attack and 160 to its next grab.
			stages.add(new Stage("acidwire_missed_grab_has_recovery_and_cooldown", () -> {
				reset();
				acid();
				Vec3 body = origin.add(0, 0, 40);
				player.setPos(AcidwirePose.INSTANCE.worldPoint(
						AcidwirePose.INSTANCE.sample("grab_start", 0.6), "anchor_victim", origin, 0));
				require(acid.tryStartGrab(player), "Grab setup refused");
				player.setPos(body);
			}, age -> {
				require(player.getHealth() == 500 && !acid.isGrabActive(), "Missed grab captured or hurt player");
				if (age < 24)
					return false;
				require(acid.animationClip().equals("idle"), "Miss did not complete visible reset");
				require((long)field(acid, "nextAttack") - level.getGameTime() >= 24L,
						"Missing punishable recovery");
				require((long)field(acid, "nextGrab") - level.getGameTime() >= 160L,
						"Missing grab cooldown");
				return true;
			}, 26));
			stages.add(new Stage("acidwire_interrupted_windup_cannot_capture", () -> {
				reset();
				acid();
				player.setPos(AcidwirePose.INSTANCE.worldPoint(
						AcidwirePose.INSTANCE.sample("grab_start", 0.6), "anchor_victim", origin, 0));
				require(acid.tryStartGrab(player), "Grab setup refused");
				acid.hurtServer(level, acid.damageSources().generic(), 1);
			}, age -> {
				require(!acid.isGrabActive() && player.getHealth() == 500, "Interrupted grab survived");
				return age >= 30;
			}, 32));
			// While the Fishbone holds the reservation the Acidwire is refused; after finish the
			// refusal must last until age 12, and at age 12 the reservation must be granted.
			stages.add(new Stage("group_reservation_serializes_species", () -> {
				reset();
				fish();
				acid();
				var first = (CombatTactics) field(fish, "tactics");
				var second = (CombatTactics) field(acid, "tactics");
				require(first.reserve(fish, player), "First reservation failed");
				require(!second.reserve(acid, player), "Overlapping reservation accepted");
				first.finish(fish, 0);
			}, age -> {
				var second = (CombatTactics) field(acid, "tactics");
				if (age < 12) {
					require(!second.reserve(acid, player), "Handoff gap bypassed");
					return false;
				}
				require(second.reserve(acid, player), "Reservation never released");
				return true;
			}, 14));
			// At age 20 a Bawa flight is started directly. Without a parry the dive must deal
			// exactly one 8-damage contact; with one, the player faces opposite the Bawa's yaw and
			// guards on the first dive tick, the direct 8 damage must be rejected and the dive
			// must switch to LAND. By age 121, 101 ticks after takeoff, flight must be over and
			// mount flight off.
			for (boolean parry : new boolean[] { false, true })
				stages.add(new Stage(parry ? "bawa_dive_parry_cancels_pending_damage"
						: "bawa_takeoff_dive_landing_and_recovery", () -> {
							reset();
							bawa();
						}, age -> {
							if (age == 20) {
								bawa.setOnGround(true);
								require((boolean) call(bawa, "tryCombatFlight",
										new Class<?>[] { ServerLevel.class, Player.class }, level, player),
										"Open-air route rejected");
							}
							var flight = (BawaCombatFlight) field(bawa, "combatFlight");
							if (age % 4 == 0)
								trace.add(Map.of("stage", stage.name, "age", age,
										"clip", bawa.animationClip(), "flight", flight.phase().name(),
										"position", bawa.position().toString(), "health", player.getHealth()));
							if (flight.phase() == BawaCombatFlight.Phase.DIVE) {
								sawDive = true;
								if (parry && !parried) {
									player.setYRot(bawa.poseYaw(0) + 180);
									player.setYHeadRot(player.getYRot());
									WeaponGuardService.handleInput(player, true);
									require(!player.hurtServer(level, player.damageSources().mobAttack(bawa), 8),
											"Dive parry leaked damage");
									require(flight.phase() == BawaCombatFlight.Phase.LAND, "Dive did not abort");
									parried = true;
								}
							}
							if (age >= 121) {
								require(sawDive, "Never committed a dive");
								require(!flight.active(), "Flight exceeded 100 ticks");
								require(!bawa.isMountFlying(), "Autonomous flight changed mount state");
								if (parry)
									require(player.getHealth() == 500, "Canceled dive dealt damage");
								else
									require(player.getHealth() == 492,
											"Dive should deal exactly one eight-damage contact");
								return true;
							}
							return false;
						}, 125));
			// Live Fishbones with two seeds, and then a live Acidwire, must each have hurt a
			// grounded player 12 blocks away within 180 ticks.
			for (int seed : new int[] { 42, 73 })
				stages.add(new Stage("fishbone_live_approach_probe_and_recovery_seed_" + seed, () -> {
					reset();
					fish();
					fish.getRandom().setSeed(seed);
					player.setPos(origin.add(0, 0, 12));
					fish.setNoAi(false);
					fish.setNoGravity(false);
					fish.setOnGround(true);
				}, age -> {
					player.setDeltaMovement(Vec3.ZERO);
					if (age % 20 == 0)
						trace.add(Map.of("stage", stage.name, "age", age, "clip", fish.animationClip(),
								"position", fish.position().toString(), "health", player.getHealth()));
					if (age < 180)
						return false;
					require(player.getHealth() < 500, "Live Fishbone never contacted grounded player");
					return true;
				}, 182));
			stages.add(new Stage("acidwire_live_approach_and_pressure", () -> {
				reset();
				acid();
				player.setPos(origin.add(0, 0, 12));
				acid.setNoAi(false);
				acid.setNoGravity(false);
				acid.setOnGround(true);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (age < 180)
					return false;
				require(player.getHealth() < 500, "Live Acidwire never contacted grounded player");
				return true;
			}, 182));
		}

		/**
		 * Drives the audit once per server tick. An integrated server waits for a real observer
		 * and sets each one up as a spectator camera; after that the stage machine runs the next
		 * setup or the current check.
		 */
		void tick() {
			// On an integrated server nothing happens until a real player is online, so stage ages
			// start only once someone can watch.
			if (!server.isDedicatedServer()) {
				List<ServerPlayer> observers = server.getPlayerList().getPlayers().stream()
						.filter(player -> !(player instanceof FakePlayer)).toList();
				if (observers.isEmpty())
					return;
				for (ServerPlayer observer : observers) {
					// Each observer is prepared once: the audit player is announced to it, it gets
					// Shinigami variables, a completed character slot 0 made active, and its
					// character flow is closed.
					if (preparedObservers.add(observer.getUUID())) {
						// Announce the fake player to an observer that joined
						// after it was spawned.
						if (player != null) {
							observer.connection.send(ClientboundPlayerInfoUpdatePacket
									.createPlayerInitializing(List.of(player)));
							observer.connection.send(new ClientboundAddEntityPacket(
									player, 0, player.blockPosition()));
						}
						var vars = BleachcraftModVariables.get(observer);
						vars.Race = "Shinigami";
						vars.Rank = "Human";
						vars.CharacterName = "TacticalObserver";
						vars.syncPlayerVariables(observer);
						var data = CharacterSlotsSavedData.get(level);
						var slots = data.getOrCreate(observer.getUUID());
						slots.setSlot(0, CharacterSlotSnapshot.capture(observer,
								CharacterSlotSnapshot.CreationStage.COMPLETE));
						slots.setActiveSlot(0);
						data.markChanged();
						CharacterFlowService.close(observer);
					}
					// Every tick the observer is kept in spectator, moved into the audit level
					// when elsewhere, and placed at a fixed offset from the main actor (Bawa
					// first, then Acidwire, Fishbone, or the first actor), with other offsets for
					// custom procedural Hollows, the roar audit and the impact audit.
					observer.setGameMode(GameType.SPECTATOR);
					if (observer.level() != level)
						observer.teleportTo(level, origin.x, origin.y + 12, origin.z,
								java.util.Set.of(), 0, 0, true);
					var target = bawa != null ? bawa : acid != null ? acid
							: fish != null ? fish : actors.isEmpty() ? null : actors.getFirst();
					if (target != null) {
						Vec3 camera = target.position().add(bawa != null ? 45 : 12,
								bawa != null ? 15 : 5, bawa != null ? 35 : 10);
						if (target instanceof ProceduralHollowEntity.CustomEntity)
							camera = target.position().add(30, 14, 32);
						if (Boolean.getBoolean("bleachcraft.fishboneRoarAudit"))
							camera = target.position().add(6, 0, 11);
						if (Boolean.getBoolean("bleachcraft.bawaImpactAudit") && player != null)
							camera = player.position().add(24, 12, 24);
						// Move the observer without changing its view rotation.
						observer.connection.teleport(camera.x, camera.y, camera.z,
								observer.getYRot(), observer.getXRot());
					}
				}
			}
			// With no current stage the next one is dequeued, its setup runs, its actors are
			// named, and the start time is taken on this same tick, so the first check sees age 1;
			// an empty queue finishes the run.
			if (stage == null) {
				stage = stages.poll();
				if (stage == null) {
					finish(null);
					return;
				}
				stage.setup.run();
				for (Entity actor : actors) {
					actor.setCustomName(Component.literal("Tactical QA|" + stage.name));
				}
				started = level.getGameTime();
				BleachcraftMod.LOGGER.info("Tactical audit {}", stage.name);
				return;
			}
			int age = (int) (level.getGameTime() - started);
			// The guard service is ticked for the audit player every tick so guards raised by
			// scripted input open and close on time.
			WeaponGuardService.tick(player);
			// The timeout is checked before the stage check, so a stage fails at age timeout+1
			// unless its own require fired first.
			require(age <= stage.timeout, "Timeout: " + stage.name);
			// Every 100 ticks a generated-pursuit run writes progress.json next to the report,
			// with the current stage, passed checks and the last 30 trace entries.
			if (Boolean.getBoolean("bleachcraft.generatedPursuitAudit") && age % 100 == 0) {
				try {
					java.nio.file.Path output = java.nio.file.Path.of(System
							.getProperty("bleachcraft.tacticalAuditOutput", "tactical-audit.json"))
							.toAbsolutePath().getParent();
					Files.createDirectories(output);
					Files.writeString(output.resolve("progress.json"),
							new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("stage", stage.name,
									"age", age, "checks", checks, "recent", trace.subList(Math.max(0,
											trace.size() - 30), trace.size()))));
				} catch (Exception error) {
					throw new IllegalStateException(error);
				}
			}
			if (stage.check.test(age)) {
				checks.add(stage.name);
				stage = null;
			}
		}

		/**
		 * Writes the final report and tears down. The status is "passed" only when no error was
		 * passed in and failures is empty. Then altered terrain is restored, active is cleared,
		 * the extra players and actors are removed, and generated and overworld forced chunks are
		 * released; a report write failure is logged, not thrown.
		 */
		void finish(Throwable error) {
			var report = new LinkedHashMap<String, Object>();
			report.put("status", error == null && failures.isEmpty() ? "passed" : "failed");
			report.put("checks", checks);
			report.put("failures", failures);
			report.put("trace", trace);
			if (error != null) {
				report.put("failure", error.toString());
				report.put("stage", stage == null ? "prepare" : stage.name);
				BleachcraftMod.LOGGER.error("Tactical audit failed", error);
			}
			try {
				java.nio.file.Path output = java.nio.file.Path.of(System.getProperty("bleachcraft.tacticalAuditOutput",
						"tactical-audit.json")).toAbsolutePath();
				Files.createDirectories(output.getParent());
				Files.writeString(output,
						new GsonBuilder().setPrettyPrinting().create().toJson(report));
			} catch (Exception failure) {
				BleachcraftMod.LOGGER.error("Tactical report", failure);
			}
			// Cleanup keeps going past a failed report write, so blocks, players and forced chunks
			// are still released.
			terrain.forEach((pos, state) -> level.setBlock(pos, state, 2));
			terrain.clear();
			active = null;
			clearPressurePlayer();
			actors.forEach(Entity::discard);
			if (player != null) {
				clearMeleeFixture();
				server.getPlayerList().getPlayersByUUID().remove(player.getUUID());
				level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
			}
			releaseGeneratedChunks.forEach(Runnable::run);
			for (ChunkPos chunk : chunks)
				server.overworld().setChunkForced(chunk.x(), chunk.z(), false);
			// With the stop property set the server is halted once the report is written, ending a
			// scripted run.
			if (Boolean.getBoolean("bleachcraft.tacticalAuditStop"))
				server.halt(false);
		}
	}

	/**
	 * Reads a private field by name through reflection. getDeclaredField looks only at the
	 * object's exact runtime class, not its superclasses, so the field must be declared there; any
	 * failure becomes an IllegalStateException.
	 */
	private static Object field(Object object, String name) {
		try {
			var field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (Exception error) {
			throw new IllegalStateException(error);
		}
	}

	/**
	 * Writes a private field by name on the exact runtime class; boxed values are unboxed for
	 * primitive fields, so a Long works for a long timer.
	 */
	private static void setField(Object object, String name, Object value) {
		try {
			var field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(object, value);
		} catch (Exception error) {
			throw new IllegalStateException(error);
		}
	}

	/**
	 * Calls a private method found by exact name and parameter types on the runtime class;
	 * invocation errors, including those thrown by the method, are wrapped in
	 * IllegalStateException.
	 */
	private static Object call(Object object, String name, Class<?>[] types, Object... args) {
		try {
			var method = object.getClass().getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(object, args);
		} catch (Exception error) {
			throw new IllegalStateException(error);
		}
	}

	/**
	 * Every scenario assertion goes through here; the thrown message becomes the recorded failure
	 * and ends the stage or the run.
	 */
	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}
}
