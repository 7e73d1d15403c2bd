/*
 * Runs scripted combat scenarios against hollow mobs on a throwaway server, chosen entirely by
 * system properties. On server start a Run checks that it is on an empty loopback server or the
 * named integrated world, then loads the arena and queues Stage records according to whichever
 * audit flag is set. Each post-tick, Run.tick takes the next stage, runs its setup once, and then
 * calls its check with the stage's age in ticks until the check returns true, throws, or passes
 * the timeout. Passing stage names, failures and trace maps go into a JSON report written by
 * finish, which also restores edited blocks, removes spawned actors and fake players, and unforces
 * chunks. Private mob fields and methods are reached through the reflection helpers at the bottom.
 */
package net.mcreator.bleachcraft.qa;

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
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.IntPredicate;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;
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
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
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
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.floor;
import static java.lang.Math.sin;

/*
 * Runs scripted hollow combat scenarios on a disposable server when the
 * bleachcraft.tacticalAudit system property is set.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowTacticalAudit {
	/**
	 * The single audit in progress, or null when none is running; finish clears it, so any tick
	 * after a finished run does nothing.
	 */
	private static Run active;

	@SubscribeEvent
	public static void start(ServerStartedEvent event) {
		if (!Boolean.getBoolean("bleachcraft.tacticalAudit"))
			return;
		active = new Run(event.getServer());
		try {
			active.prepare();
		} catch (Throwable error) {
			active.finish(error);
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Ties the run to the server it was started on, so a tick from any other server instance
		// is ignored.
		if (active == null || active.server != event.getServer())
			return;
		try {
			active.tick();
		} catch (Throwable error) {
			// In the generated, terrain and spider-duel modes a stage that throws is recorded as a
			// failure and dropped, so later cases still run; in every other mode the first
			// exception ends the whole run through finish. A throw from a setup lambda also lands
			// here with stage already set, because Run.tick assigns stage before running setup.
			if ((Boolean.getBoolean("bleachcraft.generatedPursuitAudit")
					|| Boolean.getBoolean("bleachcraft.terrainPursuitAudit")
					|| Boolean.getBoolean("bleachcraft.spiderDuelAudit"))
					&& active.stage != null) {
				active.failures.add(active.stage.name + ": " + error);
				active.trace.add(Map.of("failedStage", active.stage.name, "failure", error.toString()));
				BleachcraftMod.LOGGER.error("Generated pursuit case failed: {}", active.stage.name, error);
				// Clearing the stage makes the next Run.tick poll the following queued stage
				// instead of calling the failed check again.
				active.stage = null;
			} else {
				active.finish(error);
			}
		}
	}

	/**
	 * One scenario: setup runs once on the tick the stage is taken, check receives the age in
	 * ticks and returns true to pass, and timeout is the largest age Run.tick tolerates before
	 * throwing. Most checks carry their own deadline two ticks under the timeout, for example 700
	 * against 702, so their more specific failure message fires first.
	 */
	private record Stage(String name, Runnable setup, IntPredicate check, int timeout) {
	}

	/**
	 * All state for one audit run. The per-entity maps are keyed by entity id and only filled by
	 * the generated-pursuit stages; scalar fields such as hits, health, sawDive, beganAttack and
	 * travelSamples are shared scratch values whose meaning changes from stage to stage, so each
	 * setup resets the ones its check reads.
	 */
	private static final class Run {
		final MinecraftServer server;
		/**
		 * Starts as the overworld; prepareGenerated swaps it for a mod dimension, and every later
		 * block edit, spawn and game-time read then uses that level.
		 */
		ServerLevel level;
		/**
		 * Arena centre; the stone floor is laid one block below it. prepare lowers it to y 190 for
		 * the Bawa breakout and reach audits, and prepareGenerated replaces it with the discovered
		 * scene's target.
		 */
		Vec3 origin = new Vec3(96.5, 241.0, 96.5);
		/**
		 * Every mob a stage spawns; reset, prepareGenerated and finish discard them all, so stages
		 * never inherit each other's mobs.
		 */
		final List<Entity> actors = new ArrayList<>();
		/**
		 * Overworld chunks this run actually switched to forced; only these are unforced in
		 * finish.
		 */
		final List<ChunkPos> chunks = new ArrayList<>();
		/**
		 * Closures that unforce chunks forced in a generated dimension; they run at the next
		 * prepareGenerated and again in finish.
		 */
		final List<Runnable> releaseGeneratedChunks = new ArrayList<>();
		/**
		 * Scene discovery per biome key runs at most once per run; later stages for the same biome
		 * reuse the cached scene.
		 */
		final Map<String, GeneratedPursuitScenes.Scene> generatedScenes = new HashMap<>();
		/**
		 * The maps from here down to headingReversals hold per-mob motion history that
		 * checkGenerated carries from one tick to the next; prepareGenerated clears every one of
		 * them before each generated stage.
		 */
		final Map<Integer, Vec3> initialPositions = new HashMap<>();
		final Map<Integer, Float> previousYaws = new HashMap<>();
		final Map<Integer, Float> turnTotals = new HashMap<>();
		/**
		 * Count of distinct attack starts per mob, keyed by id; checkGenerated passes only once
		 * this map has one entry for every mob in the group.
		 */
		final Map<Integer, Integer> attacks = new HashMap<>();
		/**
		 * Animation sequence seen on the previous tick, so a long attacking clip is counted once
		 * rather than once per tick.
		 */
		final Map<Integer, Integer> lastSequences = new HashMap<>();
		/**
		 * Age at which a mob first became ready to attack without showing an attack clip; used to
		 * bound how long a visible start may lag.
		 */
		final Map<Integer, Integer> readySince = new HashMap<>();
		final Map<Integer, Double> travelled = new HashMap<>();
		final Map<Integer, Vec3> lastPositions = new HashMap<>();
		/**
		 * Position at the last 100-tick window boundary, used to tell whether a mob that kept
		 * turning actually went anywhere.
		 */
		final Map<Integer, Vec3> windowPositions = new HashMap<>();
		/**
		 * Value of the running turn total at the last window boundary, so the window's turning is
		 * the difference between the two.
		 */
		final Map<Integer, Float> windowTurns = new HashMap<>();
		/**
		 * Distance advanced along an unchanged path during the current window; cleared at each
		 * window boundary.
		 */
		final Map<Integer, Double> routeAdvances = new HashMap<>();
		/**
		 * Remaining path distance on the previous tick, needed to measure how much of the route
		 * was consumed.
		 */
		final Map<Integer, Double> previousRemaining = new HashMap<>();
		/**
		 * Path object seen on the previous tick; advance only counts when the same object is still
		 * in use.
		 */
		final Map<Integer, Path> previousRoutes = new HashMap<>();
		/**
		 * Sign of the last noticeable turn while moving, compared against the next one to detect
		 * direction flips.
		 */
		final Map<Integer, Integer> headingSigns = new HashMap<>();
		final Map<Integer, Integer> headingReversals = new HashMap<>();
		/**
		 * Names of passed stages, plus summary lines added by the spider duels; written to the
		 * report and the progress file.
		 */
		final List<String> checks = new ArrayList<>();
		/**
		 * Messages of stages dropped under the tolerant modes; any entry makes the report status
		 * failed even when the run ends normally.
		 */
		final List<String> failures = new ArrayList<>();
		/**
		 * Real players on an integrated server who have already received the one-time observer
		 * setup in tick.
		 */
		final Set<UUID> preparedObservers = new HashSet<>();
		final List<Map<String, Object>> trace = new ArrayList<>();
		/**
		 * FIFO queue of scheduled stages; tick polls from the front, and prepare can remove
		 * entries with filters before the first poll.
		 */
		final ArrayDeque<Stage> stages = new ArrayDeque<>();
		/**
		 * The fake player every stage targets; reset replaces it with a new instance that has a
		 * new random UUID.
		 */
		FakePlayer player;
		FishboneDEntity fish;
		AcidwireEntity acid;
		BawaBawaEntity bawa;
		SpiderHollowEntity spider;
		/**
		 * Original block state of every position changed through terrainBlock; putIfAbsent keeps
		 * the first original, so a position edited twice still goes back to its pre-stage block
		 * when reset or finish replays this map.
		 */
		final Map<BlockPos, BlockState> terrain = new HashMap<>();
		/**
		 * Stage being checked, or null between stages; tick polls a new one whenever this is null.
		 */
		Stage stage;
		/**
		 * Game time at which the current stage's setup finished; the check's age is the current
		 * game time minus this.
		 */
		long started;
		/**
		 * Scratch counters shared by many stages. Depending on the stage, health holds the
		 * player's health, the Bawa's or the Fishbone's, and travelSamples counts steering samples
		 * or completed breakout cycles.
		 */
		int hits;
		int firstHit;
		float health;
		/**
		 * Reused as a phase flag: a dive seen in flight stages, a telegraph seen in breakout
		 * stages, and the roar having landed in native roar stages.
		 */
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
		/**
		 * When set, scene discovery in prepareGenerated uses a spider as its probe instead of a
		 * Fishbone.
		 */
		boolean spiderProbe;
		/**
		 * Helper that drives one terrain-impact scenario; created in that stage's setup and ticked
		 * by its check.
		 */
		CombatTerrainAudit terrainImpactAudit;
		float roarVictimHealth;
		/**
		 * Roar direction captured once the roar commits, so later ticks can check it never
		 * changes.
		 */
		Vec3 lockedRoarDirection;
		/**
		 * Second fake player used only by the attacker-switch roar stage; clearPressurePlayer
		 * removes it.
		 */
		FakePlayer otherPressurePlayer;

		Run(MinecraftServer server) {
			this.server = server;
			// Always begins in the overworld; the arena stages build there unless a generated mode
			// switches dimensions.
			this.level = server.overworld();
		}

		void prepare() {
			// The audit spawns and discards entities and rewrites blocks, so it refuses to start
			// once any player is connected.
			require(server.getPlayerList().getPlayers().isEmpty(), "Disposable server must start empty");
			if (server.isDedicatedServer()) {
				// A dedicated server must report the loopback address as its local IP before
				// anything is changed.
				require("127.0.0.1".equals(server.getLocalIp()), "Loopback binding required");
			} else {
				// An integrated server must be running exactly the world named by
				// bleachcraft.tacticalClientAuditWorld; both paths are made absolute and
				// normalized before comparing, so relative or dotted forms of the same folder
				// still match.
				require(server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().equals(
						java.nio.file.Path.of(System.getProperty("bleachcraft.tacticalClientAuditWorld", "missing"))
								.toAbsolutePath().normalize()),
						"Unexpected integrated audit world");
			}
			server.setDifficulty(Difficulty.NORMAL, true);
			// Natural mob spawning is turned off so the only mobs present are the ones stages
			// create.
			level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
			// The Bawa breakout and reach audits use a lower arena at y 190, so the floor and
			// every origin-relative offset below move with it.
			if (Boolean.getBoolean("bleachcraft.bawaBreakoutAudit") || Boolean.getBoolean("bleachcraft.bawaReachAudit"))
				origin = new Vec3(96.5, 190.0, 96.5);
			// The Bawa terrain and generated modes run in mod dimensions, so they return before
			// any overworld chunks are forced or floor is laid.
			if (Boolean.getBoolean("bleachcraft.bawaBreakoutTerrainAudit")) {
				scheduleBawaTerrain();
				return;
			}
			if (Boolean.getBoolean("bleachcraft.generatedPursuitAudit")) {
				scheduleGenerated();
				return;
			}
			// Forces a square of chunks: 1 to 11 on both axes normally (144 chunks, blocks 16 to
			// 191), or -6 to 11 for the breakout audit (324 chunks) so its larger floor is
			// covered.
			int firstChunk = Boolean.getBoolean("bleachcraft.bawaBreakoutAudit") ? -6 : 1;
			for (int x = firstChunk; x <= 11; x++)
				for (int z = firstChunk; z <= 11; z++) {
					level.getChunk(x, z);
					// setChunkForced reports whether the forced state changed, so only chunks this
					// run forced are recorded and unforced later.
					if (level.setChunkForced(x, z, true))
						chunks.add(new ChunkPos(x, z));
				}
			// Lays stone one block below origin, for example at y 240 for the default origin; the
			// square runs from 32 to 175 on both axes, or from -96 to 175 for the breakout audit.
			int arenaMin = Boolean.getBoolean("bleachcraft.bawaBreakoutAudit") ? -96 : 32;
			for (int x = arenaMin; x < 176; x++)
				for (int z = arenaMin; z < 176; z++)
					level.setBlock(new BlockPos(x, (int) origin.y - 1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
			if (Boolean.getBoolean("bleachcraft.bawaBreakoutAudit")) {
				scheduleBawaBreakout();
				// The duo follow-up mode keeps only the three-cycle starter stage and the stages
				// whose names begin with duo_bawa_, which includes the four phase stages.
				if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit"))
					stages.removeIf(s -> !s.name.equals("bawa_three_consecutive_starter_breakouts")
							&& !s.name.startsWith("duo_bawa_"));
			} else if (Boolean.getBoolean("bleachcraft.bawaReachAudit")) {
				scheduleBawaReach();
				// A blank case runs every reach stage; otherwise only stages whose names contain
				// the text are kept, and an unmatched name stops the run.
				String selected = System.getProperty("bleachcraft.bawaReachCase", "");
				if (!selected.isBlank()) {
					stages.removeIf(s -> !s.name.contains(selected));
					require(!stages.isEmpty(), "Unknown Bawa reach case: " + selected);
				}
			} else if (Boolean.getBoolean("bleachcraft.fishboneRoarAudit"))
				scheduleRoar();
			else if (Boolean.getBoolean("bleachcraft.forestPursuitAudit"))
				scheduleForest();
			else if (Boolean.getBoolean("bleachcraft.spiderDuelAudit"))
				scheduleSpiderDuel();
			else if (Boolean.getBoolean("bleachcraft.terrainPursuitAudit"))
				scheduleTerrain();
			else if (Boolean.getBoolean("bleachcraft.fishbonePursuitAudit"))
				schedulePursuit();
			else
				schedule();
		}

		void terrainBlock(BlockPos pos, Block block) {
			// Records the block's state before the first change at this position so it can be put
			// back later.
			terrain.putIfAbsent(pos, level.getBlockState(pos));
			level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_CLIENTS);
		}

		/**
		 * Tears down the previous stage and builds a fresh target. The old player's melee and
		 * guard state is cleared while it still exists, before it is removed, and the edited
		 * terrain is restored before new actors are placed.
		 */
		void reset() {
			clearPressurePlayer();
			// In the impact audit the stone under the arena ahead of origin (x -15 to 15, z 6 to
			// 36, the six layers below) is laid again and terrain destruction re-enabled, so every
			// stage starts from intact ground.
			if (Boolean.getBoolean("bleachcraft.bawaImpactAudit")) {
				CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
				for (int x = -15; x <= 15; x++)
					for (int z = 6; z <= 36; z++)
						for (int y = -6; y < 0; y++)
							level.setBlock(BlockPos.containing(origin).offset(x, y, z),
									Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
			}
			terrain.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_CLIENTS));
			terrain.clear();
			actors.forEach(Entity::discard);
			actors.clear();
			if (player != null) {
				clearMeleeFixture();
				WeaponGuardService.resetRuntimeState(player);
				// The fake player is registered by hand, so it is also removed by hand from the
				// UUID map and from the level.
				server.getPlayerList().getPlayersByUUID().remove(player.getUUID());
				level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
			}
			player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "TacticalQa"));
			server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
			// Broadcasting player info lets connected clients know the new fake player before it
			// appears in the level.
			server.getPlayerList().broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
			level.addNewPlayer(player);
			player.connection.markClientLoaded();
			player.setGameMode(GameType.SURVIVAL);
			// No gravity keeps positions set by stages where they are put; prepareGenerated turns
			// gravity back on.
			player.setNoGravity(true);
			player.setInvulnerable(false);
			// Every damage check assumes 500 health; one 8-damage slam leaves 492 and one 5-damage
			// headbutt leaves 495.
			player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
			player.setHealth(500.0f);
			player.getFoodData().setFoodLevel(10);
			// The target starts as a Human outside battle mode; equipMeleeFixture changes this for
			// stages that attack with melee.
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			vars.Race = "Human";
			vars.Rank = "Human";
			vars.BattleMode = false;
			player.getInventory().setItem(player.getInventory().getSelectedSlot(),
					new ItemStack(BleachItems.ASAUCHI.get()));
			// Stands five blocks along +z from origin; yaw 180 faces -z, back toward the spawn
			// point.
			player.setPos(origin.add(0.0, 0.0, 5.0));
			player.setYRot(180.0f);
			player.setYHeadRot(180.0f);
			// Species fields are nulled because stages, tick's camera and the forest checks pick
			// the active mob by which field is non-null.
			fish = null;
			acid = null;
			bawa = null;
			spider = null;
			hits = 0;
			// -1 marks that no hit has happened yet.
			firstHit = -1;
			health = 500.0f;
			parried = false;
			sawDive = false;
		}

		void fish() {
			// Each factory creates with the COMMAND reason, seeds the random source with 42 so
			// rolls repeat, and disables AI and gravity so the mob stays at origin until a stage
			// turns them back on.
			fish = BleachEntities.HOLLOW_FISHBONE_D.get().create(level, EntitySpawnReason.COMMAND);
			require(fish != null, "Fishbone factory");
			fish.getRandom().setSeed(42L);
			fish.setNoAi(true);
			fish.setNoGravity(true);
			fish.setPos(origin);
			fish.setTarget(player);
			level.addFreshEntity(fish);
			actors.add(fish);
		}

		void spider() {
			spider = BleachEntities.HOLLOW_SPIDER.get().create(level, EntitySpawnReason.COMMAND);
			require(spider != null, "Spider factory");
			spider.getRandom().setSeed(42L);
			spider.setNoAi(true);
			spider.setNoGravity(true);
			spider.setPos(origin);
			spider.setTarget(player);
			level.addFreshEntity(spider);
			actors.add(spider);
		}

		void acid() {
			acid = BleachEntities.HOLLOW_ACIDWIRE.get().create(level, EntitySpawnReason.COMMAND);
			require(acid != null, "Acidwire factory");
			acid.getRandom().setSeed(42L);
			acid.setNoAi(true);
			acid.setNoGravity(true);
			acid.setPos(origin);
			// Marked on ground and put into the idle clip through the private begin method, so it
			// starts from a known animation.
			acid.setOnGround(true);
			acid.setTarget(player);
			level.addFreshEntity(acid);
			actors.add(acid);
			call(acid, "begin", new Class<?>[] { String.class, int.class, boolean.class }, "idle", 0, true);
		}

		/**
		 * Builds the Bawa for a stage and moves the player into its head region. In duo follow-up
		 * mode the Bawa is not created directly: a Pesche and a Dondochakka are spawned, provoked
		 * and killed, and exactly one Bawa must appear within 64 blocks with the registered type,
		 * 400 health, live AI and gravity, no mount, aligned body and head, the spawn clip and the
		 * player as aggressor.
		 */
		void bawa() {
			if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit")) {
				PescheEntity first = BleachEntities.HOLLOW_PESCHE.get()
						.create(level, EntitySpawnReason.COMMAND);
				DondochakkaEntity last = BleachEntities.HOLLOW_DONDOCHAKKA.get()
						.create(level, EntitySpawnReason.COMMAND);
				require(first != null && last != null, "Duo factory");
				first.setPos(origin.add(-4.0, 0.0, 0.0));
				last.setPos(origin);
				level.addFreshEntity(first);
				level.addFreshEntity(last);
				actors.add(first);
				actors.add(last);
				first.provokeFromPartner(player);
				last.provokeFromPartner(player);
				NeutralDuoCoordinator.in(level).partner(first);
				first.hurtServer(level, level.damageSources().playerAttack(player), 10_000.0f);
				last.hurtServer(level, level.damageSources().playerAttack(player), 10_000.0f);
				// Searches a 128-block cube centred on origin for living Bawas; the duo defeat
				// must produce exactly one.
				List<BawaBawaEntity> spawned = level.getEntitiesOfClass(BawaBawaEntity.class,
						new AABB(origin, origin).inflate(64.0), Entity::isAlive);
				require(spawned.size() == 1, "Duo defeat did not create one configured Bawa");
				bawa = spawned.getFirst();
				require(bawa.getType() == BleachEntities.BAWA_BAWA.get()
								&& bawa.getClass() == BawaBawaEntity.class,
						"Duo summon did not use the registered egg Bawa entity");
				require(bawa.getHealth() == 400.0f && bawa.getMaxHealth() == 400.0f
								&& !bawa.isNoAi() && !bawa.isNoGravity()
								&& bawa.mountId() == null && !bawa.isArriving(),
						"Duo spawn changed Bawa's normal combat defaults");
				require(abs(Mth.wrapDegrees(bawa.yBodyRot - bawa.getYRot())) < 0.01
								&& abs(Mth.wrapDegrees(bawa.yHeadRot - bawa.getYRot())) < 0.01,
						"Duo spawn skipped native body/head orientation initialization");
				require(bawa.animationClip().equals("spawn")
								&& player.getUUID().equals(bawa.aggressorId()),
						"Duo Bawa lost entrance or aggressor");
			} else {
				bawa = BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.COMMAND);
			}
			require(bawa != null, "Bawa factory");
			bawa.getRandom().setSeed(42L);
			bawa.setNoAi(true);
			// The duo Bawa keeps the position its spawn chose, so only the directly created one is
			// moved to origin.
			if (!Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit"))
				bawa.setPos(origin);
			bawa.setOnGround(true);
			// The duo Bawa is already in the level, so it is added only when the level does not
			// return this same instance for its UUID.
			if (level.getEntity(bawa.getUUID()) != bawa)
				level.addFreshEntity(bawa);
			actors.add(bawa);
			if (!Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit"))
				bawa.hurtServer(level, bawa.damageSources().playerAttack(player), 1.0f);
			bawa.setHealth(bawa.getMaxHealth());
			// Places the player at the centre of the first region of the headbutt_from_fly pose at
			// phase 0.5 with yaw 0, keeping origin's height.
			Vec3 head = BawaPose.INSTANCE
					.worldRegions("headbutt_from_fly", 0.5, origin, 0.0f)
					.getFirst().center();
			player.setPos(head.x, origin.y, head.z);
		}

		/**
		 * Queues the generated-terrain pursuit stages. Four biomes times five compositions give up
		 * to 20 stages whose names must contain the generatedPursuitCase text; an unset property
		 * is the empty string, which every name contains.
		 */
		void scheduleGenerated() {
			for (String biome : new String[] {
					"temperate_forest", "cedar_forest", "redwood_forest", "hueco_mountains"
			})
				for (String composition : new String[] { "fishbone", "acidwire", "pair", "four", "six" }) {
					if (!(biome + "_" + composition)
							.contains(System.getProperty("bleachcraft.generatedPursuitCase", ""))) {
						continue;
					}
					// Maps a composition to its group size: six is 6, four is 4, pair is 2, and
					// fishbone or acidwire is 1.
					int count = composition.equals("six") ? 6
							: composition.equals("four") ? 4 : composition.equals("pair") ? 2 : 1;
					stages.add(new Stage("generated_" + biome + "_" + composition, () -> {
						prepareGenerated(biome, count, false);
						for (int i = 0; i < count; i++) {
							// Groups alternate species, for example four gives Fishbone, Acidwire,
							// Fishbone, Acidwire; a solo stage uses its named species.
							boolean useAcid = composition.equals("acidwire") || (count > 1 && i % 2 == 1);
							if (useAcid)
								acid();
							else
								fish();
							// Each fish() or acid() call overwrites its field, so the field here
							// refers to the mob just created.
							Monster mob = useAcid ? acid : fish;
							// A solo mob uses the spawn index from
							// bleachcraft.generatedPursuitSpawn, default 0; group member i uses
							// spawn i.
							mob.setPos(generatedScenes.get(biome).spawns().get(
									count == 1 ? Integer.getInteger("bleachcraft.generatedPursuitSpawn", 0) : i));
							mob.setNoAi(false);
							mob.setNoGravity(false);
							mob.setOnGround(true);
							mob.setYRot(FishboneCombatReach.facing(mob.position(), player.position()));
							mob.yBodyRot = mob.yHeadRot = mob.getYRot();
							// Each member gets its own seed, 42 plus its index, so members do not
							// roll identical choices.
							mob.getRandom().setSeed(42 + i);
							// Seeds the motion history so the first check measures from the spawn
							// point instead of from nothing.
							initialPositions.put(mob.getId(), mob.position());
							lastPositions.put(mob.getId(), mob.position());
							previousYaws.put(mob.getId(), mob.yBodyRot);
						}
					}, age -> checkGenerated(age, count), count == 1 ? 802 : 1402));
				}
			// The two Bawa stages test the other way round: the case text must be part of the
			// fixed name. A case of four therefore selects the four *_four stages and also
			// bawa_mixed_four.
			if ("bawa_clearing".contains(System.getProperty("bleachcraft.generatedPursuitCase", ""))) {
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
			}
			if ("bawa_mixed_four".contains(System.getProperty("bleachcraft.generatedPursuitCase", ""))) {
				// One Bawa plus three mixed mobs; index 1 is an Acidwire and indexes 0 and 2 are
				// Fishbones.
				stages.add(new Stage("generated_bawa_mixed_four", () -> {
					prepareGenerated("hueco_mundo_desert", 4, true);
					bawa();
					player.setPos(origin);
					bawa.setPos(generatedScenes.get("hueco_mundo_desert").spawns().getFirst());
					enableGeneratedActor(bawa);
					for (int index = 0; index < 3; index++) {
						if (index == 1)
							acid();
						else
							fish();
						Mob mob = index == 1 ? acid : fish;
						boolean placed = false;
						// Probe points on a 20-block ring around the origin for a clear, visible ground spot
						for (int attempt = 0; attempt < 24; attempt++) {
							// Angles step by 15 degrees and each index starts 8 steps, that is 120
							// degrees, further round; index 1 first tries 120 degrees, then 135,
							// and so on for up to 24 points on the circle.
							double angle = (index * 8 + attempt) * PI / 12.0;
							Vec3 surface = GeneratedPursuitScenes.surface(level,
									(int) floor(origin.x + cos(angle) * 20.0),
									(int) floor(origin.z + sin(angle) * 20.0));
							mob.setPos(surface);
							Vec3 feet = CombatGroundNavigation.groundPosition(mob, surface);
							// A point is accepted only when there is valid footing, the mob can
							// see the player, and its box does not touch any other actor's box
							// grown by 2 blocks.
							if (feet != null && mob.hasLineOfSight(player)
									&& !actors.stream().anyMatch(other -> other != mob
											&& other.getBoundingBox().inflate(2.0)
													.intersects(mob.getBoundingBox()))) {
								mob.setPos(feet);
								placed = true;
								break;
							}
						}
						// Fails the stage if all 24 points on the circle were rejected for this
						// mob.
						require(placed, "No clear mixed-species spawn in generated clearing");
						enableGeneratedActor(mob);
					}
				}, age -> checkGenerated(age, 4), 1402));
			}
			// Stops the run early when the case filter selected nothing, rather than finishing
			// with zero checks.
			require(!stages.isEmpty(), "Generated case filter matched no scenarios");
		}

        /**
         * Turns on AI and gravity, faces the mob at the player with matching body and head yaw,
         * and seeds the same motion history as the composition stages. Its seed, 42 plus the actor
         * count, depends on how many mobs have already been spawned.
         */
        void enableGeneratedActor(Mob mob) {
            mob.setNoAi(false);
            mob.setNoGravity(false);
            mob.setOnGround(true);
            mob.setYRot(FishboneCombatReach.facing(mob.position(), player.position()));
            mob.yBodyRot = mob.yHeadRot = mob.getYRot();
            mob.getRandom().setSeed(42 + actors.size());
            initialPositions.put(mob.getId(), mob.position());
            lastPositions.put(mob.getId(), mob.position());
            previousYaws.put(mob.getId(), mob.yBodyRot);
        }

        /**
         * Moves the run into a generated scene. The old actors and player are removed first, while
         * level still points at the dimension they live in; reset then finds player null and
         * builds the new target in the new level. Scene discovery is cached per biome, and the
         * chunks around the target stay forced until the next call.
         */
        void prepareGenerated(String biome, int count, boolean large) {
            actors.forEach(Entity::discard);
            actors.clear();
            if (player != null) {
                server.getPlayerList().getPlayersByUUID().remove(player.getUUID());
                level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
                player = null;
            }
            // Releases the chunks forced for the previous scene before forcing a new set.
            releaseGeneratedChunks.forEach(Runnable::run);
            releaseGeneratedChunks.clear();
            // Biomes whose names start with hueco_ use the bleachcraft hueco_mundo dimension; all
            // others use bleachcraft soul_society.
            String dimension = biome.startsWith("hueco_") ? "hueco_mundo" : "soul_society";
            level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    Identifier.fromNamespaceAndPath("bleachcraft", dimension)));
            require(level != null, "Missing generated dimension " + dimension);
            level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
            if (!generatedScenes.containsKey(biome)) {
                // Discovery uses a probe of the kind that will run there (Bawa when large, spider
                // when spiderProbe is set, otherwise Fishbone) and asks for 1 spawn when large or
                // 6 otherwise; the probe is discarded once the scene is cached.
                Mob probe = large ? (Mob) ((EntityType) BleachEntities.BAWA_BAWA.get()).create(level, EntitySpawnReason.COMMAND)
                        : spiderProbe ? (Mob) ((EntityType) BleachEntities.HOLLOW_SPIDER.get()).create(level, EntitySpawnReason.COMMAND)
                                : (Mob) ((EntityType) BleachEntities.HOLLOW_FISHBONE_D.get()).create(level, EntitySpawnReason.COMMAND);
                require(probe != null, "Probe factory");
                generatedScenes.put(biome, GeneratedPursuitScenes.discover(level, biome, probe, large ? 1 : 6));
                probe.discard();
            }
            GeneratedPursuitScenes.Scene scene = generatedScenes.get(biome);
            origin = scene.target();
            // Captured so each release closure unforces its chunk in the dimension where it was
            // forced, even after level changes again.
            ServerLevel selectedLevel = level;
            // Forces a square of chunks around the target: radius 3 (7 by 7) normally or 7 (15 by
            // 15) in the Bawa terrain audit. A target at x 100.5 has chunk x 6, so radius 3 covers
            // chunk x 3 through 9.
            int radius = Boolean.getBoolean("bleachcraft.bawaBreakoutTerrainAudit") ? 7 : 3;
            // Keep the chunks around the scene loaded; each forced chunk is released on the next preparation
            for (int x = (int) Math.floor(origin.x / 16) - radius; x <= (int) Math.floor(origin.x / 16)
                    + radius; x++)
                for (int z = (int) Math.floor(origin.z / 16) - radius; z <= (int) Math.floor(origin.z / 16)
                        + radius; z++) {
                    int cx = x;
                    int cz = z;
                    level.getChunk(x, z);
                    // Only chunks whose forced state actually changed get a release closure.
                    if (level.setChunkForced(x, z, true))
                        releaseGeneratedChunks.add(() -> selectedLevel.setChunkForced(cx, cz, false));
                }
            reset();
            player.setPos(origin);
            player.setNoGravity(false);
            // Sets the tick rate to 40 on a dedicated server and 20 on an integrated one.
            server.tickRateManager().setTickRate(server.isDedicatedServer() ? 40 : 20);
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
            // Records which scene, dimension, world seed, target and spawn points the following
            // stage used.
            trace.add(Map.of("scene", biome, "dimension", dimension, "seed", level.getSeed(), "target", origin.toString(),
                    "spawns", scene.spawns().toString(), "terrainModified", false));
        }

        /**
         * Per-tick check shared by every generated-pursuit stage. For each mob it counts attack
         * starts, accumulates turning, distance and route progress, checks steering limits and
         * prompt attack starts, and writes trace entries. It passes once every member has attacked
         * and the player has lost health after the opening delay, and fails at 800 ticks solo or
         * 1400 for groups.
         */
        boolean checkGenerated(int age, int count) {
            // The fake player's invulnerability and hurt timers are counted down here each tick.
            if (player.invulnerableTime > 0)
                player.invulnerableTime--;
            if (player.hurtTime > 0)
                player.hurtTime--;
            // Groups, and solo runs when bleachcraft.generatedPursuitMovingSolo is set, move the
            // target every 4 ticks from age 100 to 220 along a sine in x of amplitude 3 while z
            // drifts forward, reaching 4 blocks at age 220. A step is taken only when it stays
            // within one block of height, lands in dry space and the player is not
            // movement-locked.
            if ((count > 1 || Boolean.getBoolean("bleachcraft.generatedPursuitMovingSolo")) && age >= 100 && age <= 220
                    && age % 4 == 0 && !CombatControlService.isMovementLocked(player)) {
                Vec3 candidate = GeneratedPursuitScenes.surface(level,
                        (int) Math.floor(origin.x + Math.sin(age / 35.0) * 3.0),
                        (int) Math.floor(origin.z + (age - 100) / 30.0));
                if (Math.abs(candidate.y - player.getY()) <= 1.0
                        && GeneratedPursuitScenes.dryPlayerSpace(level, candidate))
                    player.setPos(candidate);
            }
            // Zero velocity keeps knockback from carrying the player away from where the stage put
            // it.
            player.setDeltaMovement(Vec3.ZERO);
            int activeAttacks = 0;
            for (Entity actor : actors) {
                Mob mob = (Mob) actor;
                // The field helper only looks at fields declared on the mob's own runtime class,
                // so each species must declare its own tactics field.
                CombatTactics tactics = (CombatTactics) field(mob, "tactics");
                String clip = mob instanceof FishboneDEntity f ? f.animationClip()
                        : mob instanceof AcidwireEntity a ? a.animationClip()
                                : ((BawaBawaEntity) mob).animationClip();
                int sequence = mob instanceof FishboneDEntity f ? f.animationSequence()
                        : mob instanceof AcidwireEntity a ? a.animationSequence()
                                : ((BawaBawaEntity) mob).animationSequence();
                boolean attacking = clip.startsWith("claw_") || clip.startsWith("claw_slash_") || clip.startsWith("headbutt") || clip.equals("rush_start")
                        || clip.equals("grab_start") || clip.startsWith("walk_to_combat_");
                // An attack counts once per animation sequence: a claw clip held for ten ticks
                // with the same sequence number adds one.
                if (attacking && lastSequences.getOrDefault(mob.getId(), -1) != sequence)
                    attacks.merge(mob.getId(), 1, Integer::sum);
                lastSequences.put(mob.getId(), sequence);
                if (attacking)
                    activeAttacks++;
                // Idle counts as moving here, so turning done while standing between steps is also
                // limited and totalled.
                boolean moving = clip.equals("walk") || clip.equals("run") || clip.equals("slither")
                        || clip.equals("idle");
                // Wrapped change in body yaw since the last tick; a change from 350 to 5 degrees
                // counts as 15, not -345.
                float turn = Mth.wrapDegrees(
                        mob.yBodyRot - previousYaws.getOrDefault(mob.getId(), mob.yBodyRot));
                if (moving)
                    turnTotals.merge(mob.getId(), Math.abs(turn), Float::sum);
                previousYaws.put(mob.getId(), mob.yBodyRot);
                Vec3 previous = lastPositions.put(mob.getId(), mob.position());
                if (previous != null)
                    travelled.merge(mob.getId(), previous.distanceTo(mob.position()), Double::sum);
                Path currentRoute = mob.getNavigation().getPath();
                Path oldRoute = previousRoutes.put(mob.getId(), currentRoute);
                double remaining = mob.getNavigation() instanceof CombatGroundNavigation navigation
                        ? navigation.remainingDistance()
                        : 0.0;
                Double oldRemaining = previousRemaining.put(mob.getId(), remaining);
                // Route progress counts only while the same path object stays in use, and each
                // tick adds the smaller of the actual displacement and the drop in remaining
                // distance, never less than zero. Moving 0.3 while remaining distance falls by 0.5
                // adds 0.3.
                if (previous != null && currentRoute != null && currentRoute == oldRoute && oldRemaining != null)
                    routeAdvances.merge(mob.getId(),
                            Math.min(previous.distanceTo(mob.position()), Math.max(0.0, oldRemaining - remaining)),
                            Double::sum);
                // Only turns larger than 2 degrees set a heading sign; a change of sign counts as
                // one reversal. Leaving the moving clips clears the sign, so a flip across an
                // attack is not counted.
                if (moving && Math.abs(turn) > 2.0f) {
                    int sign = turn > 0.0f ? 1 : -1;
                    Integer previousSign = headingSigns.put(mob.getId(), sign);
                    if (previousSign != null && sign != previousSign)
                        headingReversals.merge(mob.getId(), 1, Integer::sum);
                } else if (!moving)
                    headingSigns.remove(mob.getId());
                // Every 100 ticks one window closes. From age 400 a mob that moved less than 1.5
                // blocks (2.25 squared) in the window may turn at most 180 degrees, or 360 when
                // its route advanced at least 2 blocks, and may reverse heading at most 8 times.
                if (age % 100 == 0) {
                    Vec3 start = windowPositions.put(mob.getId(), mob.position());
                    float total = turnTotals.getOrDefault(mob.getId(), 0.0f);
                    float previousTotal = windowTurns.getOrDefault(mob.getId(), 0.0f);
                    windowTurns.put(mob.getId(), total);
                    double advance = routeAdvances.getOrDefault(mob.getId(), 0.0);
                    int reversals = headingReversals.getOrDefault(mob.getId(), 0);
                    trace.add(Map.of("motionWindow", mob.getId(), "age", age, "turn", total - previousTotal,
                            "routeAdvance", advance, "headingReversals", reversals));
                    if (age >= 400 && start != null && start.distanceToSqr(mob.position()) < 2.25)
                        require(total - previousTotal <= (advance >= 2.0 ? 360 : 180),
                                "Turning without route progress: " + mob.getId() + " degrees="
                                        + (total - previousTotal) + " routeAdvance=" + advance);
                    if (age >= 400)
                        require(reversals <= 8, "Repeated heading reversals: " + mob.getId() + " reversals=" + reversals);
                    // Route progress and reversals are per window, while turnTotals keeps running
                    // and is compared by difference.
                    routeAdvances.remove(mob.getId());
                    headingReversals.remove(mob.getId());
                }
                float targetYaw = FishboneCombatReach.facing(mob.position(), player.position());
                // Fishbone and Acidwire count as in contact if either flag variant of their reach
                // test reaches the player's box; Bawa uses its body yaw.
                boolean actualContact = mob instanceof FishboneDEntity
                        ? FishboneCombatReach.canContact(mob, mob.position(), targetYaw, player.getBoundingBox(), true) || FishboneCombatReach.canContact(mob, mob.position(), targetYaw, player.getBoundingBox(), false)
                        : mob instanceof AcidwireEntity
                                ? AcidwireCombatReach.canContact(mob, mob.position(), targetYaw, player.getBoundingBox(), true)
                                        || AcidwireCombatReach.canContact(mob, mob.position(), targetYaw, player.getBoundingBox(), false)
                                : BawaCombatReach.canContact(mob.position(), mob.yBodyRot, player.getBoundingBox());
                // The private attack-cooldown field is named differently on the Bawa than on the
                // other species.
                long attackAfter = (long) field(mob, mob instanceof BawaBawaEntity ? "nextCombatAttack" : "nextAttack");
                // Ready means every tactic gate is open: engaged, in contact, allowed to commit,
                // off cooldown, facing within 10 degrees, reservation available, not waiting or
                // guarding, not controlled, and able to start with the species-specific argument.
                boolean ready = tactics.engagement() == CombatTactics.Engagement.READY && actualContact
                        && tactics.mayCommit(mob) && level.getGameTime() >= attackAfter
                        && Math.abs(Mth.wrapDegrees(targetYaw - mob.yBodyRot)) <= 10.0f
                        && tactics.reservationStatus(mob, player) == AttackReservations.Status.AVAILABLE
                        && tactics.decision() != CombatTactics.Decision.WAIT && tactics.decision() != CombatTactics.Decision.GUARD
                        && !tactics.controlled(mob)
                        && tactics.canStart(mob, mob instanceof AcidwireEntity ? 9 : mob instanceof FishboneDEntity ? 13 : 10, false);
                // A ready mob must show an attack clip within two ticks of first becoming ready;
                // readySince holds the first ready age and is dropped as soon as the mob is not
                // waiting.
                if (ready && !attacking) {
                    int since = readySince.computeIfAbsent(mob.getId(), key -> age);
                    require(age - since <= 2, "Ready attacker delayed its visible start: " + mob.getId());
                } else
                    readySince.remove(mob.getId());
                // While an Acidwire claw is between ticks 6 and 9 of its clip (seconds times 20),
                // the claw's world contact point is traced against the player's box for diagnosis.
                if (mob instanceof AcidwireEntity acidMob
                        && clip.startsWith("claw_") && acidMob.animationSeconds(0) * 20.0 >= 6
                        && acidMob.animationSeconds(0) * 20.0 <= 9) {
                    Vec3 point = AcidwirePose.INSTANCE.worldPoint(
                            AcidwirePose.INSTANCE.sample(clip, acidMob.animationSeconds(0)),
                            clip.equals("claw_left") ? "contact_claw_left" : "contact_claw_right",
                            mob.position(), acidMob.poseYaw(0));
                    trace.add(Map.of("contactCheck", mob.getId(), "age", age, "phase", acidMob.animationSeconds(0) * 20.0,
                            "point", point.toString(), "victim", player.getBoundingBox().toString(),
                            "distance", Math.sqrt(player.getBoundingBox().distanceToSqr(point)),
                            "invulnerable", player.invulnerableTime,
                            "visible", mob.hasLineOfSight(player),
                            "registered", level.players().contains(player),
                            "outcome", tactics.memory.outcome().name()));
                }
                // Every 40 ticks while not attacking, the next up to eight path nodes are traced,
                // and from age 600 also footing and direct-walk probes toward the approach plan's
                // goal.
                if (age % 40 == 0 && !attacking) {
                    Path route = mob.getNavigation().getPath();
                    ArrayList<String> nodes = new ArrayList<>();
                    if (route != null)
                        for (int node = route.getNextNodeIndex(); node < Math.min(route.getNodeCount(),
                                route.getNextNodeIndex() + 8); node++)
                            nodes.add(route.getEntityPosAtNode(mob, node).toString());
                    trace.add(Map.of("entity", mob.getId(), "age", age, "plan", String.valueOf(tactics.approachPlan()), "nodes", nodes,
                            "collision", mob.horizontalCollision,
                            "wanted", mob.getMoveControl().getWantedX() + "," + mob.getMoveControl().getWantedY() + "," + mob.getMoveControl().getWantedZ(),
                            "yaw", mob.getYRot()));
                    if (age >= 600 && tactics.approachPlan() != null) {
                        Vec3 goal = tactics.approachPlan().feet();
                        trace.add(Map.of("routeDiagnosis", mob.getId(), "age", age,
                                "ground", String.valueOf(CombatGroundNavigation.groundPosition(mob, goal)),
                                "direct", CombatGroundNavigation.clearWalk(mob, goal),
                                "speed", mob.getSpeed(), "velocity", mob.getDeltaMovement().toString(),
                                "wanted", mob.getMoveControl().hasWanted(), "grounded", mob.onGround()));
                    }
                }
                if (age % 10 == 0)
                    trace.add(Map.of("stage", stage.name, "age", age, "entity", mob.getId(), "clip", clip,
                            "position", mob.position().toString(), "engagement", tactics.engagement().name(),
                            "wait", tactics.waitingReason(), "turn", turnTotals.getOrDefault(mob.getId(), 0.0f),
                            "attacks", attacks.getOrDefault(mob.getId(), 0), "health", player.getHealth()));
                // After two ticks, body yaw while moving may change at most 6.1 degrees per tick
                // for Bawa, 10.1 for Acidwire and 8.1 for Fishbone.
                if (moving && age > 2)
                    require(Math.abs(turn) <= (mob instanceof BawaBawaEntity ? 6.1
                            : mob instanceof AcidwireEntity ? 10.1 : 8.1), "Abrupt generated-terrain turn: " + turn);
                // At age 180 a mob that has covered 2 blocks or less and never attacked fails,
                // with its plan, path and body traced first.
                if (age == 180 && (travelled.getOrDefault(mob.getId(), 0.0) <= 2.0) && !attacks.containsKey(mob.getId())) {
                    trace.add(Map.of("pathFailure", mob.getId(), "plan", String.valueOf(tactics.approachPlan()),
                            "destination", String.valueOf(field(tactics, "pathDestination")),
                            "path", String.valueOf(mob.getNavigation().getPath()),
                            "body", mob.getBoundingBox().toString(),
                            "collision", mob.horizontalCollision));
                    require(false, "Group member never pursued: " + mob.getId());
                }
            }
            // At most one mob may be in an attacking clip on any tick, across the whole group.
            require(activeAttacks <= 1, "Overlapping damaging commitments: " + activeAttacks);
            // Passes after age 100 (300 for a moving solo) once the attack map has an entry for
            // every member and the player is below 500.
            if (age > (Boolean.getBoolean("bleachcraft.generatedPursuitMovingSolo") ? 300 : 100) && attacks.size() == count && player.getHealth() < 500.0f)
                return true;
            require(age < (count == 1 ? 800 : 1400),
                    "Generated pursuit did not give every member an attack: " + attacks + " / "
                            + actors.stream().map(Entity::getId).toList());
            return false;
        }

		/**
		 * Queues forest pursuits for three species, each with a still and a swaying target, then
		 * one Bawa stage that is walled in and released. A tree grid is planted 20 ticks in, and
		 * each stage passes at the first damage to the player if steering stayed smooth.
		 */
		void scheduleForest() {
			for (String species : new String[]{"fishbone", "acidwire", "bawa"}) {
				for (boolean moving : new boolean[]{false, true}) stages.add(new Stage(species + "_forest_" + (moving ? "moving" : "stationary"), () -> {
					reset();
					if (species.equals("fishbone"))
						fish();
					else if (species.equals("acidwire"))
						acid();
					else
						bawa();
					PathfinderMob mob = fish != null ? fish : acid != null ? acid : bawa;
					mob.setNoAi(false);
					mob.setNoGravity(false);
					mob.setOnGround(true);
					// The Bawa's next combat flight is pushed to Long.MAX_VALUE so it pursues on
					// foot through the trees.
					if (bawa != null) try {
						Field nextFlight = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
						nextFlight.setAccessible(true);
						nextFlight.setLong(bawa, Long.MAX_VALUE);
					} catch (Exception exception) {
						throw new IllegalStateException(exception);
					}
					// The target sits 30 blocks along +z for the Bawa and 32 for the smaller
					// species, beyond the tree rows.
					player.setPos(origin.add(0, 0, bawa != null ? 30 : 32));
					previousTravelYaw = mob.yBodyRot;
					totalTravelTurn = 0;
					maxTravelTurn = 0;
					reversals = 0;
					travelSamples = 0;
					previousTravelTurn = 0;
					wasTravelling = false;
					approachTurn = 0;
					beganAttack = false;
				}, age -> {
					PathfinderMob mob = fish != null ? fish : acid != null ? acid : bawa;
					String clip = fish != null ? fish.animationClip() : acid != null ? acid.animationClip() : bawa.animationClip();
					// At age 20 plants three staggered rows of five trees, with odd rows shifted
					// half a spacing. For a Fishbone the spacing is 7, so row 1 column 0 stands at
					// x 99, z 113; Bawa rows use spacing 20 and 16 blocks between rows, with
					// taller trunks.
					if (age == 20) {
						int spacing = bawa != null ? 20 : 7;
						for (int row = 0; row < 3; row++)
							for (int column = -2; column <= 2; column++) {
								int x = 96 + column * spacing + (row % 2 == 0 ? 0 : spacing / 2);
								int z = 105 + row * (bawa != null ? 16 : 8);
								// Trunks start at y 241, the default origin height just above the
								// floor, and a 5 by 5 leaf layer caps each trunk.
								for (int y = 241; y < (bawa != null ? 258 : 253); y++)
									terrainBlock(new BlockPos(x, y, z), Blocks.OAK_LOG);
								for (int leafX = -2; leafX <= 2; leafX++)
									for (int leafZ = -2; leafZ <= 2; leafZ++)
										terrainBlock(new BlockPos(x + leafX, bawa != null ? 258 : 253, z + leafZ), Blocks.OAK_LEAVES);
							}
					}
					// In moving stages the target sways 3 blocks either way in x until age 160.
					if (moving && age < 160) player.setPos(origin.add(Math.sin(age / 32.0) * 3, 0, bawa != null ? 30 : 32));
					player.setDeltaMovement(Vec3.ZERO);
					boolean travelling = clip.equals("walk") || clip.equals("run") || clip.equals("idle") || clip.equals("slither")
							|| clip.equals("idle_to_slither") || clip.equals("slither_to_idle");
					float turn = Mth.wrapDegrees(mob.yBodyRot - previousTravelYaw);
					// Steering is sampled only when this tick and the last both used travel clips,
					// so yaw changes across attacks are ignored. A reversal is two consecutive
					// turns over 2 degrees with opposite signs.
					if (travelling && wasTravelling) {
						maxTravelTurn = Math.max(maxTravelTurn, Math.abs(turn));
						totalTravelTurn += Math.abs(turn);
						travelSamples++;
						if (Math.abs(turn) > 2 && Math.abs(previousTravelTurn) > 2 && Math.signum(turn) != Math.signum(previousTravelTurn))
							reversals++;
						previousTravelTurn = turn;
					} else previousTravelTurn = 0;
					if (clip.startsWith("claw_") || clip.startsWith("grab_") || clip.startsWith("rush_") || clip.startsWith("headbutt"))
						beganAttack = true;
					// approachTurn stops following the total at the first attack clip, so it
					// measures only turning done before the attack.
					if (!beganAttack) approachTurn = totalTravelTurn;
					previousTravelYaw = mob.yBodyRot;
					wasTravelling = travelling;
					if (age % 10 == 0 || player.getHealth() < 500)
						trace.add(Map.of("stage", stage.name, "age", age, "clip", clip, "position", mob.position().toString(),
								"yaw", mob.yBodyRot, "maxTurn", maxTravelTurn, "totalTurn", totalTravelTurn, "reversals", reversals,
								"health", player.getHealth(), "approachTurn", approachTurn));
					if (player.getHealth() < 500) {
						// Steering through the trees must not snap or reverse its direction repeatedly.
						require(maxTravelTurn <= (bawa != null ? 6.01f : acid != null ? 10.01f : 8.01f), "Abrupt forest steering: " + maxTravelTurn);
						require(reversals <= 12, "Repeated steering reversals: " + reversals);
						require(approachTurn <= 540, "Excessive pursuit circling before an attack: " + approachTurn);
						return true;
					}
					require(age < 700, "Forest pursuit stalled: " + stage.name + " position=" + mob.position());
					return false;
				}, 702));
			}
			// The bawa is walled in, then the passage is reopened.
			stages.add(new Stage("bawa_blocked_passage_reopens", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 30));
				bawa.setNoAi(false);
				try {
					Field nextFlight = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
					nextFlight.setAccessible(true);
					nextFlight.setLong(bawa, Long.MAX_VALUE);
				} catch (Exception exception) {
					throw new IllegalStateException(exception);
				}
				previousTravelYaw = 0;
				totalTravelTurn = 0;
			}, age -> {
				// At age 20 four log walls, from x and z 86 to 107 and up to y 257, enclose the
				// Bawa standing at origin.
				if (age == 20) {
					for (int y = 241; y < 258; y++) {
						for (int x = 86; x <= 107; x++) {
							terrainBlock(new BlockPos(x, y, 86), Blocks.OAK_LOG);
							terrainBlock(new BlockPos(x, y, 107), Blocks.OAK_LOG);
							terrainBlock(new BlockPos(86, y, x), Blocks.OAK_LOG);
							terrainBlock(new BlockPos(107, y, x), Blocks.OAK_LOG);
						}
					}
				}
				// At age 160 the walls are restored from the terrain map and the map is cleared,
				// so reset has nothing left to undo.
				if (age == 160) {
					terrain.forEach((position, state) -> level.setBlock(position, state, 2));
					terrain.clear();
				}
				// Turning is summed only while the walls stand; inside the walls it must stay at
				// or under 180 degrees and the player must take no damage.
				if (age > 20 && age <= 160) totalTravelTurn += Math.abs(Mth.wrapDegrees(bawa.yBodyRot - previousTravelYaw));
				previousTravelYaw = bawa.yBodyRot;
				if (age % 10 == 0) trace.add(Map.of("stage", stage.name, "age", age, "yaw", bawa.yBodyRot,
						"totalTurn", totalTravelTurn, "position", bawa.position().toString(), "health", player.getHealth()));
				if (age <= 160) {
					require(player.getHealth() == 500, "Damage through blocked passage");
					require(totalTravelTurn <= 180, "Spinning while passage blocked: " + totalTravelTurn);
				}
				if (player.getHealth() < 500) return true;
				require(age < 420, "Pursuit did not resume after passage reopened");
				return false;
			}, 422));
		}

		/**
		 * Queues terrain pursuits filtered by the terrainPursuitCase text. Fishbone and spider run
		 * all ten layouts and Acidwire only step, stairs, wall and moving; the two parry stages at
		 * the end are always added. Each stage passes on the first damage to the player.
		 */
		void scheduleTerrain() {
			String selected = System.getProperty("bleachcraft.terrainPursuitCase", "");
			for (String species : new String[]{"fishbone", "acidwire", "spider"}) for (String mode : new String[]{"step", "stairs", "wall", "moving", "drop2", "drop3", "ledge_up", "grove", "grove_moving", "grove_wide"}) {
				String name = species + "_terrain_" + mode;
				if (!name.contains(selected) || species.equals("acidwire") && !List.of("step", "stairs", "wall", "moving").contains(mode)) continue;
				boolean useAcid = species.equals("acidwire");
				boolean useSpider = species.equals("spider");
				int drop = mode.equals("drop2") ? 2 : mode.equals("drop3") ? 3 : 0;
				// Drop, ledge and grove layouts get 800 ticks, the others 360.
				int timeout = mode.startsWith("drop") || mode.equals("ledge_up") || mode.startsWith("grove") ? 800 : 360;
				stages.add(new Stage(name, () -> {
					reset();
					if (useAcid) acid();
					else if (useSpider) spider();
					else fish();
					Mob mob = useAcid ? acid : useSpider ? spider : fish;
					mob.setNoAi(false);
					mob.setNoGravity(false);
					mob.setOnGround(true);
					// Drop layouts raise a stone platform 2 or 3 high around origin and start the
					// mob on top of it, so it must step down to reach the target.
					if (drop > 0) {
						for (int x = 80; x <= 112; x++) for (int z = 80; z <= 104; z++)
							for (int y = 241; y < 241 + drop; y++) terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
						mob.setPos(origin.add(0, drop, 0));
					}
					// A 3-high ledge from z 106 to 130, reached by a four-wide stair whose steps
					// at z 103, 104 and 105 are 1, 2 and 3 blocks high.
					if (mode.equals("ledge_up")) {
						for (int x = 72; x <= 120; x++) for (int z = 106; z <= 130; z++)
							for (int y = 241; y < 244; y++) terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
						// A three-step stair leads up onto the ledge.
						for (int x = 109; x <= 112; x++) for (int step = 1; step <= 3; step++)
							for (int y = 241; y < 241 + step; y++) terrainBlock(new BlockPos(x, y, 102 + step), Blocks.STONE);
					}
					if (mode.startsWith("grove")) {
						// Grove columns run from -18/spacing to 18/spacing: spacing 4 gives 9
						// columns and spacing 6 gives 7; each tree has a 4-block trunk and two 3
						// by 3 leaf layers.
						int spacing = mode.equals("grove_wide") ? 6 : 4;
						for (int row = 0; row < 5; row++) for (int column = -18 / spacing; column <= 18 / spacing; column++) {
							int x = 96 + column * spacing + (row % 2 == 0 ? 0 : spacing / 2);
							int z = 102 + row * 4;
							for (int y = 241; y < 245; y++) terrainBlock(new BlockPos(x, y, z), Blocks.OAK_LOG);
							for (int leafX = -1; leafX <= 1; leafX++) for (int leafZ = -1; leafZ <= 1; leafZ++)
								for (int y = 245; y <= 246; y++) terrainBlock(new BlockPos(x + leafX, y, z + leafZ), Blocks.OAK_LEAVES);
						}
					}
					// Skip the spider's scripted roar.
					if (useSpider) setField(spider, "roared", true);
					// A band from z 100 to 132: step is one block high everywhere; stairs grow by
					// one every 5 blocks up to 4, so z 100 is 1, z 105 is 2 and z 115 onward is 4.
					if (mode.equals("step") || mode.equals("stairs")) for (int z = 100; z <= 132; z++) {
						int height = mode.equals("step") ? 1 : Math.min(4, 1 + (z - 100) / 5);
						for (int x = 80; x <= 120; x++) for (int y = 241; y < 241 + height; y++)
							terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
					}
					// The target stands on top of the built terrain: one block up at z+16 for
					// step, 4 up at z+24 for stairs, 3 up at z+20 for the ledge, z+26 for groves
					// and z+16 otherwise.
					player.setPos(origin.add(0, mode.equals("step") ? 1 : mode.equals("stairs") ? 4 : mode.equals("ledge_up") ? 3 : 0,
							mode.equals("stairs") ? 24 : mode.equals("ledge_up") ? 20 : mode.startsWith("grove") ? 26 : 16));
					mob.setYRot(FishboneCombatReach.facing(mob.position(), player.position()));
					mob.yBodyRot = mob.yHeadRot = mob.getYRot();
					if (useSpider) spider.setTarget(player);
					// Grove stages register contact up front so the mob starts already engaged
					// instead of needing to spot the target through the trees.
					if (mode.startsWith("grove")) ((CombatTactics) field(mob, "tactics")).noticeContact(mob, player);
					// bleachcraft.combatAudit is set to true only for spider groves and to false
					// for every other layout.
					System.setProperty("bleachcraft.combatAudit", String.valueOf(
							useSpider && mode.startsWith("grove")));
				}, age -> {
					Mob mob = useAcid ? acid : useSpider ? spider : fish;
					// The wall layout raises a 12-wide, 10-high stone wall at z 104 twenty ticks
					// in, after pursuit has begun.
					if (mode.equals("wall") && age == 20) for (int x = 91; x <= 102; x++)
						for (int y = 241; y <= 250; y++) terrainBlock(new BlockPos(x, y, 104), Blocks.STONE);
					// The moving target drifts 0.1 block per tick on both x and z for its first
					// 100 ticks; grove_moving sways 6 blocks either way until age 240.
					if (mode.equals("moving") && age < 100) player.setPos(origin.add(age * 0.1, 0, 16 + age * 0.1));
					if (mode.equals("grove_moving") && age < 240) player.setPos(origin.add(Math.sin(age / 40.0) * 6.0, 0, 26));
					// Remove every other mob near the player.
					for (var other : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(48), e -> e != mob && e.isAlive()))
						other.discard();
					player.setDeltaMovement(Vec3.ZERO);
					if (player.invulnerableTime > 0) player.invulnerableTime--;
					if (player.hurtTime > 0) player.hurtTime--;
					if (age % 20 == 0) {
						Path path = mob.getNavigation().getPath();
						CombatTactics tactics = (CombatTactics) field(mob, "tactics");
						String clip = useAcid ? acid.animationClip() : useSpider ? spider.animationClip() : fish.animationClip();
						trace.add(Map.of("stage", stage.name, "age", age, "clip", clip, "position", mob.position().toString(),
								"target", (mob.getTarget() == null ? "none" : mob.getTarget().position().toString()) + " health=" + player.getHealth(),
								"path", path == null ? "none" : path.getNextNodeIndex() + "/" + path.getNodeCount()
										+ " reach=" + path.canReach() + " done=" + mob.getNavigation().isDone()
										+ " end=" + path.getEntityPosAtNode(mob, path.getNodeCount() - 1),
								"engagement", tactics.engagement().name() + " " + tactics.waitingReason(),
								"plan", String.valueOf(tactics.approachPlan()),
								"collision", mob.horizontalCollision + " ground=" + mob.onGround()
										+ (useSpider ? " routeBody=" + spider.routeBodyClear(mob.position(), mob.getYRot())
										+ " terrain=" + spider.terrainClear(mob.position()) + " yaw=" + mob.getYRot() : "")));
					}
					if (player.getHealth() < 500) {
						trace.add(Map.of("stage", stage.name, "reachedAt", age, "position", mob.position().toString()));
						return true;
					}
					require(age < timeout, "Terrain pursuit stalled: " + stage.name + " mob=" + mob.position() + " target=" + player.position());
					return false;
				}, timeout + 2));
			}
			// The Acidwire starts having just had an attack defended and must still land a hit
			// within 240 ticks.
			stages.add(new Stage("acidwire_pursues_after_parry", () -> {
				reset();
				acid();
				player.setPos(origin.add(0, 0, 12));
				acid.onAttackDefended(true);
				acid.setNoAi(false);
				acid.setNoGravity(false);
				acid.setOnGround(true);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (player.getHealth() < 500) return true;
				require(age < 240, "Acidwire never resumed pressure after parry");
				return false;
			}, 242));
			// After a parry, the bawa must resume grounded pursuit.
			stages.add(new Stage("bawa_ground_pursuit_after_parry", () -> {
				reset();
				bawa();
				Vec3 local = BawaPose.INSTANCE.worldRegions("headbutt", .5, origin, 0).getFirst().center();
				// The Bawa starts defended, with the player 8 blocks beyond its headbutt region's
				// centre and combat flight disabled, and must reach the player on foot within 300
				// ticks.
				player.setPos(local.x, origin.y, local.z + 8);
				bawa.onAttackDefended(true);
				bawa.setNoAi(false);
				try {
					Field nextFlight = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
					nextFlight.setAccessible(true);
					nextFlight.setLong(bawa, Long.MAX_VALUE);
				} catch (Exception exception) {
					throw new IllegalStateException(exception);
				}
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (age % 20 == 0) trace.add(Map.of("stage", stage.name, "age", age,
						"clip", bawa.animationClip(), "position", bawa.position().toString(),
						"target", player.position().toString(), "health", player.getHealth()));
				if (player.getHealth() < 500) return true;
				require(age < 300, "Bawa never resumed grounded pursuit after parry");
				return false;
			}, 302));
		}

		/**
		 * Queues ten 600-tick spider duels against a target that stands, strafes, kites, circles,
		 * jumps or meets a step, filtered by terrainPursuitCase. Duels always run their full
		 * length and pass; they only log a summary of hits, attacks, engagement states and clips.
		 */
		void scheduleSpiderDuel() {
			String selected = System.getProperty("bleachcraft.terrainPursuitCase", "");
			for (String mode : new String[]{"still", "strafe", "kite", "circle", "jumping", "step_up", "step_down",
					"desert_still", "desert_strafe", "desert_circle"}) {
				String name = "spider_duel_" + mode;
				if (!name.contains(selected)) continue;
				boolean generated = mode.startsWith("desert");
				String biome = "hueco_mundo_desert";
				int length = 600;
				// single-element arrays hold per-stage state shared by the setup and check lambdas
				int[] hits = {0}, attacks = {0}, first = {-1}, firstAttack = {-1}, lastSequence = {-1};
				float[] lastHealth = {500};
				Map<String, Integer> engagements = new TreeMap<>(), clips = new TreeMap<>(), intruders = new TreeMap<>();
				Vec3[] anchor = {Vec3.ZERO};
				double[] phase = {0};
				stages.add(new Stage(name, () -> {
					if (generated) {
						// Desert duels run in the generated desert; spiderProbe is set only around
						// prepareGenerated so the scene is discovered with a spider's size.
						spiderProbe = true; prepareGenerated(biome, 1, false); spiderProbe = false;
						spider();
						spider.setPos(generatedScenes.get(biome).spawns().getFirst());
					} else {
						reset(); spider();
						if (mode.equals("step_up"))
							for (int x = 80; x <= 112; x++) for (int z = 106; z <= 130; z++) terrainBlock(new BlockPos(x, (int) origin.y, z), Blocks.STONE);
						if (mode.equals("step_down")) {
							for (int x = 80; x <= 112; x++) for (int z = 80; z <= 104; z++) terrainBlock(new BlockPos(x, (int) origin.y, z), Blocks.STONE);
							spider.setPos(origin.add(0, 1, 0));
						}
						player.setPos(origin.add(0, mode.equals("step_up") ? 1 : 0, mode.equals("step_up") ? 11 : 14));
					}
					spider.setNoAi(false); spider.setNoGravity(false); spider.setOnGround(true);
					setField(spider, "roared", true); spider.setYRot(FishboneCombatReach.facing(spider.position(), player.position()));
					spider.yBodyRot = spider.yHeadRot = spider.getYRot(); spider.setTarget(player); anchor[0] = player.position(); phase[0] = 0;
					// bleachcraft.combatAudit is true for the moving modes and false for still and
					// step duels.
					System.setProperty("bleachcraft.combatAudit", String.valueOf(!mode.endsWith("still") && !mode.startsWith("step")));
					attacks[0] = 0; hits[0] = 0; lastSequence[0] = -1; firstAttack[0] = -1; first[0] = -1; lastHealth[0] = player.getHealth();
					engagements.clear(); clips.clear(); intruders.clear();
					trace.add(Map.of("stage", name, "spider", spider.position().toString(), "player", player.position().toString()));
				}, age -> {
					if (player.invulnerableTime > 0) player.invulnerableTime--;
					if (player.hurtTime > 0) player.hurtTime--;
					// Intruding mobs near the player are counted by entity type path and discarded
					// each tick.
					for (Mob other : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(48),
							entity -> entity != spider && entity.isAlive())) {
						intruders.merge(BuiltInRegistries.ENTITY_TYPE.getKey(other.getType()).getPath(), 1, Integer::sum);
						other.discard();
					}
					// The target moves at most 0.216 blocks per tick, and only while not
					// movement-locked.
					double walk = 0.216;
					Vec3 here = player.position(), next = here;
					if (!CombatControlService.isMovementLocked(player)) switch (mode) {
						// Strafing adds walk/4, 0.054 radians, to the phase each tick and places
						// the target at anchor x plus 4 times the sine of the phase.
						case "strafe", "desert_strafe", "dunes_strafe" -> { phase[0] += walk / 4; next = anchor[0].add(Math.sin(phase[0]) * 4, 0, 0); }
						case "kite" -> {
							// Kiting steps directly away from the spider for the first 30 of every
							// 80 ticks, skipped when nearly on top of it.
							if (age % 80 < 30) {
								Vec3 away = here.subtract(spider.position()).multiply(1, 0, 1);
								if (away.lengthSqr() > 0.01) next = here.add(away.normalize().scale(walk));
							}
						}
						case "circle", "desert_circle" -> {
							Vec3 offset = here.subtract(spider.position()).multiply(1, 0, 1);
							// Within 6 blocks the target is moved to a 3.5-block radius around the
							// spider and the angle advanced by walk/3.5, about 0.062 radians per
							// tick.
							if (offset.length() < 6 && offset.lengthSqr() > 0.01) {
								double angle = Math.atan2(offset.z, offset.x) + walk / 3.5;
								next = spider.position().add(Math.cos(angle) * 3.5, 0, Math.sin(angle) * 3.5);
							}
						}
						// A 14-tick hop with lift 0.42t minus 0.064t squared, floored at zero: t 3
						// gives 0.684 blocks, and from t 7 the value is negative, so the target
						// stays on the ground for the rest of the cycle.
						case "jumping" -> { int t = age % 14; double lift = t < 12 ? Math.max(0, 0.42 * t - 0.032 * t * t * 2) : 0; next = new Vec3(here.x, anchor[0].y + lift, here.z); }
						default -> {}
					}
					// Reference comparison: only a mode that built a new vector this tick moves
					// the player.
					if (next != here) {
						if (generated) {
							// In the desert a step is kept only when the surface there is within
							// 1.25 blocks of the current height and has dry player space;
							// otherwise the target stays put.
							Vec3 ground = GeneratedPursuitScenes.surface(level, (int) Math.floor(next.x), (int) Math.floor(next.z));
							next = Math.abs(ground.y - here.y) <= 1.25 && GeneratedPursuitScenes.dryPlayerSpace(level, ground)
									? new Vec3(next.x, ground.y, next.z) : here;
						}
						else if (!mode.equals("jumping")) next = new Vec3(next.x, anchor[0].y, next.z);
						player.setPos(next);
					}
					player.setDeltaMovement(Vec3.ZERO);
					// A hit is any drop from last tick's health; the first one records its age.
					if (player.getHealth() < lastHealth[0]) { hits[0]++; if (first[0] < 0) first[0] = age; }
					lastHealth[0] = player.getHealth();
					String clip = spider.animationClip();
					boolean attacking = clip.startsWith("stab_") || clip.equals("rush_start") || clip.equals("pounce_start");
					// An attack counts once per animation sequence of a stab, rush start or pounce
					// start clip.
					if (attacking && spider.animationSequence() != lastSequence[0]) { attacks[0]++; if (firstAttack[0] < 0) firstAttack[0] = age; }
					lastSequence[0] = spider.animationSequence();
					CombatTactics tactics = spider.tactics();
					engagements.merge(tactics.engagement().name() + " " + tactics.waitingReason(), 1, Integer::sum);
					clips.merge(clip, 1, Integer::sum);
					if (age % 20 == 0) {
						Path path = spider.getNavigation().getPath();
						trace.add(Map.of("stage", name, "age", age, "clip", clip, "position", spider.position().toString(),
								"player", player.position().toString(), "distance", String.format("%.2f", spider.distanceTo(player)),
								"engagement", tactics.engagement().name() + " " + tactics.waitingReason(),
								"path", path == null ? "none" : path.getNextNodeIndex() + "/" + path.getNodeCount() + " reach=" + path.canReach(),
								"target", String.valueOf(spider.getTarget() != null),
								"yaw", spider.getYRot() + " toPlayer=" + FishboneCombatReach.facing(spider.position(), player.position())));
					}
					// The summary is built only once the duel reaches 600 ticks, and the stage
					// passes then regardless of the numbers.
					if (age < length) return false;
					var summary = new LinkedHashMap<String, Object>();
					summary.put("summary", name); summary.put("hits", hits[0]); summary.put("attacks", attacks[0]);
					summary.put("firstHit", first[0]); summary.put("firstAttack", firstAttack[0]);
					summary.put("engagements", new TreeMap<>(engagements)); summary.put("clips", new TreeMap<>(clips));
					summary.put("targetKept", spider.getTarget() != null); summary.put("intruders", new TreeMap<>(intruders));
					trace.add(summary);
					checks.add(name + " hits=" + hits[0] + " attacks=" + attacks[0] + " firstHit=" + first[0]);
					BleachcraftMod.LOGGER.info("SPIDER DUEL {} hits={} attacks={} firstHit={} firstAttack={} intruders={} engagements={} clips={}",
							name, hits[0], attacks[0], first[0], firstAttack[0], intruders, engagements, clips);
					return true;
				}, length + 2));
			}
			require(!stages.isEmpty(), "Spider duel filter matched no cases");
		}

		/**
		 * Lands up to 11 confirmed melee hits, stopping once the Bawa is breaking out, then
		 * requires breakout protection to be active. Hit ids combine game time times 100 with the
		 * index so each one is distinct.
		 */
		void triggerBawaBreakout() {
			for (int hit = 0; hit < 11 && !bawa.breakingOut(); hit++) {
				bawa.onConfirmedMeleeHit(player, level.getGameTime() * 100 + hit, 5, 5);
			}
			require(bawa.breakoutProtected(), "Bawa breakout did not immediately clear hitstun and protect the action");
		}

        /**
         * Queues the Bawa breakout stages: launches blocked by terrain, duo-entrance follow-ups,
         * impact scenarios, three repeated starter breakouts, live M1 pressure at three cadences,
         * and twelve cancel or completion cases.
         */
        void scheduleBawaBreakout() {
        for (String obstacle : new String[]{"tail","root","ceiling","parry"})
            stages.add(new Stage("duo_bawa_phase_"+obstacle,() -> {
                reset();
                bawa();
                bawa.setNoAi(false);
                bawa.setNoGravity(false);
                player.setPos(origin.add(0, 0, 21));
            }, age -> {
                BawaCombatFlight flight = (BawaCombatFlight) field(bawa, "combatFlight");
                // At age 62 a stone pad is placed: 5 by 5 one block above the top of the tail
                // hitbox, 5 by 5 one block above the body for root and parry, or 17 by 17 ten
                // blocks up for ceiling. The breakout is then triggered, and an ordinary takeoff
                // straight up 20 blocks must be obstructed, proving the pad is in the way.
                if (age == 62) {
                    AABB tail = bawa.hitboxes(0).getLast().bounds();
                    Vec3 center = obstacle.equals("tail") ? new Vec3(tail.getCenter().x, Math.ceil(tail.maxY) + 1, tail.getCenter().z)
                            : bawa.position().add(0, obstacle.equals("ceiling") ? 10 : 1, 0);
                    int half = obstacle.equals("ceiling") ? 8 : 2;
                    for (int x = -half; x <= half; x++) for (int z = -half; z <= half; z++)
                        terrainBlock(BlockPos.containing(center).offset(x, 0, z), Blocks.STONE);
                    triggerBawaBreakout();
                    require(!BawaCombatFlight.takeoffClear(level, bawa, bawa.position().add(0, 20, 0), "idle_to_fly", bawa.poseOrientation(0)),
                            "Phasing regression did not obstruct the original launch: "+obstacle);
                }
                if (age <= 62) return false;
                // The launch must not switch on the entity-wide noPhysics flag to get through
                // blocks.
                require(!bawa.noPhysics, "Launch leaked a global noPhysics flag");
                // Defending while the launch phases through blocks must end both phasing and
                // breakout protection.
                if (obstacle.equals("parry") && flight.phasesLaunchBlocks()) {
                    bawa.onAttackDefended(true);
                    require(!flight.phasesLaunchBlocks() && !bawa.breakoutProtected(), "Parry retained launch phasing/armor");
                    return true;
                }
                // Once phasing ends in RETREAT, the Bawa must be at least 20 blocks above origin
                // and flying, and a flight move into a fresh stone block must be refused without
                // moving it.
                if (flight.phase() == BawaCombatFlight.Phase.RETREAT && !flight.phasesLaunchBlocks()) {
                    require(bawa.getY() - origin.y >= 20, "Block phasing ended before airborne clearance");
                    require(bawa.animationClip().equals("fly"), "Phased launch lost fly animation");
                    Vec3 blocked = bawa.position().add(1, 0, 0);
                    terrainBlock(BlockPos.containing(blocked.add(0, 1, 0)), Blocks.STONE);
                    Vec3 before = bawa.position();
                    require(!(Boolean) call(bawa, "moveCombatFlight", new Class<?>[]{ServerLevel.class, Vec3.class, float.class}, level, blocked, 0f),
                            "Airborne block collision was not restored");
                    require(bawa.position().equals(before), "Restored collision moved through the test obstacle");
                    return true;
                }
                require(age < 140, "Blocked armored launch failed to reach open air: "+obstacle+" phase="+flight.phase());
                return false;
            }, 142));
        if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit")) {
        // Eleven hits land during the entrance at age 20; the spawn clip must survive them and the
        // breakout must be running by age 62.
        stages.add(new Stage("duo_bawa_pressure_during_entrance",() -> {
            reset(); bawa(); bawa.setNoAi(false); bawa.setNoGravity(false);
        }, age -> {
            if (age == 20) {
                for (int hit=0; hit<11; hit++)
                    bawa.onConfirmedMeleeHit(player, level.getGameTime()*100L+hit, 5, 6F);
                require(bawa.animationClip().equals("spawn"), "Breakout truncated the entrance");
            }
            if (age < 62) return false;
            require(bawa.breakingOut(), "Pressure earned during duo entrance was never activated after emergence");
            return true;
        }, 65));
        }

        if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit")) {
        stages.add(new Stage("duo_bawa_wide_spawn_footing",() -> {
            reset();
            // A one-block ridge four blocks east of origin; the Bawa must spawn unembedded at
            // origin's x and z but lifted by exactly one block.
            terrainBlock(BlockPos.containing(origin.add(4, 0, 0)), Blocks.STONE);
            bawa();
            require(!level.getBlockCollisions(bawa, bawa.getBoundingBox().deflate(0.01)).iterator().hasNext(),
                    "Duo Bawa spawned embedded in neighboring terrain: "+bawa.position());
            require(Math.abs(bawa.getX()-origin.x) < 0.01 && Math.abs(bawa.getZ()-origin.z) < 0.01,
                    "Entrance moved away from the defeat location");
            require(Math.abs(bawa.getY()-origin.y - 1.0) < 0.01,
                    "Wide spawn was not projected onto the ridge");
        }, age -> {
            if (age < 62) return false;
            triggerBawaBreakout();
            require((Boolean) call(bawa,"tryCombatFlight",new Class<?>[]{ServerLevel.class,Player.class},level,player),
                    "Terrain-corrected follow-up could not take off");
            return true;
        }, 65));
        }

        if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit")) {
        // A five-log pillar four blocks east: a Bawa created directly at origin must have no
        // footing and collide, while the duo spawn must end up clear within 25 blocks and be able
        // to launch by age 100.
        stages.add(new Stage("duo_bawa_tall_obstacle_spawn",() -> {
            reset();
            for (int y=0; y<5; y++)
                terrainBlock(BlockPos.containing(origin.add(4, y, 0)), Blocks.OAK_LOG);
            BawaBawaEntity original = BleachEntities.BAWA_BAWA.get()
                    .create(level, EntitySpawnReason.TRIGGERED);
            original.setPos(origin);
            require(CombatGroundNavigation.groundPosition(original, origin) == null,
                    "Tall-obstacle regression no longer exercises failed original footing");
            require(level.getBlockCollisions(original, original.getBoundingBox().deflate(0.01)).iterator().hasNext(),
                    "Original defeat position was unexpectedly clear");
            original.discard();
            bawa(); bawa.setNoAi(false); bawa.setNoGravity(false);
            require(!level.getBlockCollisions(bawa, bawa.getBoundingBox().deflate(0.01)).iterator().hasNext(),
                    "Duo Bawa's core remained embedded beside a tall obstacle");
            require(bawa.position().distanceTo(origin) <= 25,
                    "Fallback escaped the bounded defeat area");
        }, age -> {
            if (age == 62) triggerBawaBreakout();
            if (bawa.combatPhase() == BawaCombatFlight.Phase.LIFT
                    || bawa.combatPhase() == BawaCombatFlight.Phase.TAKEOFF) return true;
            require(age < 100, "Terrain-adjusted duo Bawa could not launch beside a tall obstacle");
            return false;
        }, 102));
        }

        if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit")) {
        // Spawns through the real spawn egg item instead of the test helper.
        stages.add(new Stage("duo_bawa_egg_pressure_parity",() -> {
            reset();
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(BleachItems.BAWA_BAWA_SPAWN_EGG.get()));
            BlockPos floor = BlockPos.containing(origin).below();
            BleachItems.BAWA_BAWA_SPAWN_EGG.get().useOn(new UseOnContext(
                    player, InteractionHand.MAIN_HAND, new BlockHitResult(
                    origin, Direction.UP, floor, false)));
            List<BawaBawaEntity> eggSpawned = level.getEntitiesOfClass(
                    BawaBawaEntity.class, new AABB(origin, origin).inflate(64), Entity::isAlive);
            require(eggSpawned.size() == 1, "Using the actual egg did not spawn exactly one Bawa");
            bawa = eggSpawned.getFirst();
            require(bawa != null && bawa.animationClip().equals("spawn"),
                    "Native egg did not initialize entrance");
            actors.add(bawa);
            bawa.engageEncounter(player);
        }, age -> {
            if (age == 20) {
                triggerBawaBreakout();
                require(bawa.animationClip().equals("spawn"), "Egg pressure truncated entrance");
            }
            // sawDive here means a DIVE phase was seen; the breakout queued at age 20 must include
            // a dive before it ends.
            if (bawa.combatPhase() == BawaCombatFlight.Phase.DIVE) sawDive = true;
            if (age > 62 && !bawa.breakingOut()) {
                require(sawDive, "Egg breakout ended before its dive");
                return true;
            }
            require(age < 300, "Native egg did not complete its queued breakout");
            return false;
        }, 302));
        }
        // The impact audit adds one stage per terrain case, each driven by a CombatTerrainAudit
        // with a target point 42 blocks along +z.
        if (Boolean.getBoolean("bleachcraft.bawaImpactAudit"))
            for (String scenario : CombatTerrainAudit.CASES)
                stages.add(new Stage("terrain_"+scenario,() -> {
                    reset(); bawa();
                    terrainImpactAudit = new CombatTerrainAudit(
                            level, bawa, origin.add(0, 0, 42), scenario);
                }, age -> terrainImpactAudit.tick(age), 65));

        // Three full breakout cycles built from real M1 hits. travelSamples counts cycles, sawDive
        // marks the current cycle's armored phase and beganAttack its dive; terrain destruction is
        // off during the stage and turned back on when it passes.
        stages.add(new Stage("bawa_three_consecutive_starter_breakouts", () -> {
            reset();
            bawa();
            bawa.setNoAi(false);
            bawa.setNoGravity(false);
            equipMeleeFixture(new ItemStack(BleachItems.ASAUCHI.get()));
            health = bawa.getHealth();
            travelSamples = 0;
            hits = 0;
            sawDive = false;
            beganAttack = false;
            CombatImpactConfig.TERRAIN_DESTRUCTION.set(false);
        }, age -> {
            player.setDeltaMovement(Vec3.ZERO);
            if (player.invulnerableTime > 0) player.invulnerableTime--;
            if (player.hurtTime > 0) player.hurtTime--;
            if (bawa.combatPhase() == BawaCombatFlight.Phase.DIVE) beganAttack = true;
            // While the Bawa ignores melee pressure the cycle is in its breakout: the first such
            // tick counts a cycle, drops the player back to origin height and releases M1.
            if (bawa.ignoresMeleePressure()) {
                if (!sawDive) {
                    travelSamples++;
                    sawDive = true;
                    player.setPos(player.getX(), origin.y, player.getZ());
                    trace.add(Map.of("stage",stage.name,"cycle",travelSamples,
                            "hits",hits,"health",bawa.getHealth()));
                }
                clearMeleeFixture();
                return false;
            }
            // After a breakout ends the Bawa must have dived and be grounded or recovering; the
            // third cycle waits for GROUNDED before passing, and earlier cycles reset the counters
            // and re-equip the sword.
            if (sawDive) {
                require(beganAttack && (bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED
                        || bawa.combatPhase() == BawaCombatFlight.Phase.RECOVERY),
                        "Repeated breakout aborted before landing");
                if (travelSamples == 3) {
                    if (bawa.combatPhase() != BawaCombatFlight.Phase.GROUNDED) return false;
                    CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
                    return true;
                }
                sawDive = false;
                beganAttack = false;
                hits = 0;
                health = bawa.getHealth();
                equipMeleeFixture(new ItemStack(BleachItems.ASAUCHI.get()));
            }
            // The player stands one block out from the point at fractions (1, .5, .5) of the last
            // hitbox, 0.9 lower but never below origin, facing the box centre, and presses M1
            // every 16 ticks.
            BawaBox box = bawa.hitboxes(0).getLast();
            Vec3 contact = box.pointAt(1, .5, .5);
            Vec3 outward = contact.subtract(box.center()).multiply(1, 0, 1).normalize();
            Vec3 feet = contact.add(outward).add(0, -.9, 0);
            player.setPos(feet.x, Math.max(origin.y, feet.y), feet.z);
            float yaw = FishboneCombatReach.facing(player.position(), box.center());
            player.setYRot(yaw);
            player.setYHeadRot(yaw);
            player.setXRot(0);
            player.setOnGround(true);
            if (age % 16 == 0) MeleeCombatService.handleInput(player, true);
            MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
            // Each drop in Bawa health is a landed hit and must leave pressure above zero unless
            // the breakout already started; more than 11 hits in one cycle fails.
            if (bawa.getHealth() < health) {
                hits++;
                health = bawa.getHealth();
                double pressure = ((MeleePressure) field(bawa, "pressure"))
                        .value(level.getGameTime());
                require(bawa.breakingOut() || pressure > 0,
                        "Landed recovery M1 did not rebuild breakout pressure");
                trace.add(Map.of("stage", stage.name, "hit", hits, "cycle", travelSamples,
                        "phase", bawa.combatPhase().name(), "pressure", pressure, "health", health));
            }
            require(bawa.isAlive(), "Bawa died before completing three starter breakouts");
            require(hits <= 11, "Repeat breakout did not activate after 11 landed starter hits, cycle=" + travelSamples);
            require(age < 1600, "Repeated starter breakout stalled");
            return false;
        }, 1602));

        // Cadence 0 attacks every tick; the others attack every n ticks with live AI.
        for (int cadence : new int[] {0, 16, 24})
        stages.add(new Stage(cadence == 0 ? "bawa_native_starter_pressure"
                : "bawa_live_ai_starter_"+cadence, () -> {
            reset(); bawa();
            require(bawa.getMaxHealth() == 400 && bawa.getHealth() == 400,
                    "Bawa health was not raised to 400");
            if (cadence > 0) {
                bawa.setNoAi(false);
                bawa.setNoGravity(false);
            }
            // Saves and reloads the entity with 40 of 80 health: loading must raise max health to
            // 400 and keep the same fraction, giving 200; health is then set back to 400.
            bawa.getAttribute(Attributes.MAX_HEALTH).setBaseValue(80);
            bawa.setHealth(40);
            var saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            bawa.saveWithoutId(saved);
            bawa.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
            require(bawa.getMaxHealth() == 400 && bawa.getHealth() == 200, "Legacy health did not migrate proportionally");
            bawa.setHealth(400);
            equipMeleeFixture(new ItemStack(BleachItems.ASAUCHI.get()));
            health = bawa.getHealth();
        }, age -> {
            // Once the breakout has started, health tracks the player for the slam check.
            if (sawDive) {
                clearMeleeFixture();
                player.setDeltaMovement(Vec3.ZERO);
                if (age % 10 == 0) trace.add(Map.of("stage", stage.name,
                        "phase", bawa.combatPhase().name(), "position", bawa.position().toString(),
                        "player", player.position().toString()));
                if (bawa.combatPhase() == BawaCombatFlight.Phase.DIVE) beganAttack = true;
                if (!bawa.breakingOut()) {
                    require(beganAttack && player.getHealth() == health - 8,
                            "Actual M1 breakout canceled before completing its flight and slam");
                    return true;
                }
                require(age < 750, "Actual M1 breakout did not finish");
                return false;
            }
            BawaBox box = bawa.hitboxes(0).getLast();
            Vec3 contact = box.pointAt(1, .5, .5);
            Vec3 outward = contact.subtract(box.center()).multiply(1, 0, 1).normalize();
            // Stand just outside the last hitbox, facing its center.
            player.setPos(contact.add(outward).add(0, -.9, 0));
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
            // The breakout must start after 9 to 11 landed hits, with protection on and no hitstun
            // applied to the Bawa.
            if (bawa.breakingOut()) {
                require(hits >= 9 && hits <= 11, "Starter breakout outside the 9–11 hit range: " + hits);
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
            require(age < 550, "Actual starter M1s did not activate the breakout; hits=" + hits);
            return false;
        }, 752));

        // Twelve breakout cases with the player 21 blocks along +z. The blocked case lays a stone
        // roof 25 blocks up from x 80 to 112 and z 65 to 125; the launch cases start the Bawa 0.3
        // or 3.5 blocks off the ground.
        for (String scenario : new String[] {"hit", "knockback_launch", "airborne_launch", "dodge", "block", "parry",
                "parry_11", "parry_12", "hard_control", "target_loss", "blocked", "mount_cleanup"})
            stages.add(new Stage("bawa_breakout_" + scenario, () -> {
                reset();
                bawa();
                player.setPos(origin.add(0, 0, 21));
                if (scenario.equals("blocked")) for (int x = 80; x <= 112; x++)
                    for (int z = 65; z <= 125; z++) terrainBlock(new BlockPos(x, (int) origin.y + 25, z), Blocks.STONE);
                triggerBawaBreakout();
                firstHit = -1;
                health = 500;
                if (scenario.equals("knockback_launch")) {
                    bawa.setPos(bawa.position().add(0, .3, 0));
                    bawa.setOnGround(false);
                }
                if (scenario.equals("airborne_launch")) {
                    bawa.setPos(bawa.position().add(0, 3.5, 0));
                    bawa.setOnGround(false);
                }
            }, age -> {
                player.setDeltaMovement(Vec3.ZERO);
                BawaCombatFlight.Phase phase = bawa.combatPhase();
                if (age % 5 == 0) trace.add(Map.of("stage", stage.name, "age", age, "phase", phase.name(),
                        "clip", bawa.animationClip(), "position", bawa.position().toString(),
                        "armor", bawa.breakoutProtected(), "health", player.getHealth(),
                        "pitch", bawa.posePitch(0), "rate", bawa.animationRate()));
                // In these cases sawDive means the TELEGRAPH phase was seen: the first telegraph
                // must come by age 35, at least 49.9 blocks above and 29.9 blocks horizontally
                // from origin.
                if (phase == BawaCombatFlight.Phase.RETREAT)
                    require(bawa.animationClip().equals("fly"), "Retreat did not play flight animation");
                if (phase == BawaCombatFlight.Phase.TELEGRAPH) {
                    // The first telegraph tick bounds how long the climb and retreat took.
                    if (!sawDive) require(age <= 35, "Breakout climb/retreat was too slow");
                    sawDive = true;
                    require(bawa.getY() - origin.y >= 49.9, "Open route did not climb 50 blocks");
                    require(bawa.position().subtract(origin).horizontalDistance() >= 29.9,
                            "Open route did not retreat 30 blocks");
                }
                // At age 5, 20 damage must be applied in full while the hitstun request is
                // rejected.
                if (age == 5 && !scenario.equals("blocked")) {
                    float before = bawa.getHealth();
                    bawa.invulnerableTime = 0;
                    bawa.hurtServer(level, bawa.damageSources().playerAttack(player), 20);
                    // Breakout armor must let the damage through but block the hitstun.
                    CombatControlService.apply(player, bawa,
                            CombatControlRequest.hitstun(8).source("qa_m1").build());
                    require(bawa.getHealth() == before - 20 && bawa.breakoutProtected()
                            && !CombatControlService.isControlled(bawa, CombatControlType.HITSTUN),
                            "Armor failed or prevented damage");
                }
                // The first DIVE tick becomes firstHit and must aim the body at least 45 degrees
                // downward.
                if (phase == BawaCombatFlight.Phase.DIVE && firstHit < 0) {
                    firstHit = age;
                    require(bawa.posePitch(0) >= 45F, "Dive failed to aim body downward");
                }
                // Two ticks into the dive, dodge and parry_N move the player 12 blocks east;
                // parry_N returns and guards facing -z at N-1 ticks after the dive starts, so
                // parry_11 guards at tick 10.
                if ((scenario.equals("dodge") || scenario.startsWith("parry_")) && firstHit >= 0 && age - firstHit == 2)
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
                if (scenario.equals("target_loss") && age == 30) player.setGameMode(GameType.SPECTATOR);
                if (scenario.equals("mount_cleanup") && age == 30) bawa.clearMountRuntime();
                // A grounded Bawa no longer breaking out ends the stage: no armor may remain, the
                // hit and launch cases must have lost exactly 8 health, and every case except
                // block must have lost none.
                if (!bawa.breakingOut() && phase == BawaCombatFlight.Phase.GROUNDED) {
                    require(!bawa.breakoutProtected() && !CombatArmorService.hasHyperArmor(bawa),
                            "Armor leaked after cleanup");
                    if (scenario.equals("hit") || scenario.equals("knockback_launch") || scenario.equals("airborne_launch"))
                        require(sawDive && player.getHealth() == 492,
                                "Slam failed to deal one 8-damage contact");
                    else if (!scenario.equals("block"))
                        require(player.getHealth() == 500, "Cancelled or avoided slam damaged the player");
                    return true;
                }
                if (phase == BawaCombatFlight.Phase.RECOVERY) {
                    require(!bawa.breakoutProtected(), "Landing recovery retained armor");
                    // With impacts enabled a landed slam must record exactly one impact within 32
                    // ticks of the dive, and cancelled cases must record none.
                    if (Boolean.getBoolean("bleachcraft.bawaImpactAudit") && age - firstHit <= 32)
                        require(CombatImpactService.recentCount(level, bawa.getUUID()) == 1,
                                "Successful slam did not commit exactly one impact");
                }
                if (Boolean.getBoolean("bleachcraft.bawaImpactAudit")
                        && (scenario.startsWith("parry") || scenario.equals("hard_control") || scenario.equals("target_loss")
                        || scenario.equals("blocked") || scenario.equals("mount_cleanup")))
                    require(CombatImpactService.recentCount(level, bawa.getUUID()) == 0,
                            "Canceled impact escaped to clients");
                require(age < 250, "Bawa did not finish or safely cancel its breakout");
                return false;
            }, 252));
        }

		/**
		 * Two Bawa stages in the generated desert: ground pursuit with flight disabled, and two
		 * back-to-back breakouts.
		 */
		void scheduleBawaTerrain() {
			stages.add(new Stage("bawa_generated_ground_pursuit", () -> {
				prepareGenerated("hueco_mundo_desert", 1, true);
				GeneratedPursuitScenes.Scene preparedScene = generatedScenes.get("hueco_mundo_desert");
				bawa();
				player.setPos(preparedScene.target());
				bawa.setPos(preparedScene.spawns().getFirst());
				enableGeneratedActor(bawa);
				// Pushes the next combat flight out of reach so this stage only exercises ground pursuit.
				try {
					Field timer = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
					timer.setAccessible(true);
					timer.setLong(bawa, Long.MAX_VALUE);
				} catch (Exception exception) {
					throw new IllegalStateException(exception);
				}
			}, ticks -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (ticks % 10 == 0) {
					trace.add(Map.of("stage", stage.name(), "age", ticks, "position", bawa.position().toString(),
							"yaw", bawa.yBodyRot, "health", player.getHealth(), "clip", bawa.animationClip(),
							"target", String.valueOf(bawa.getTarget()), "plan",
							String.valueOf(((CombatTactics) field(bawa, "tactics")).approachPlan())));
				}
				// Passes only at exactly 495 health, one 5-damage headbutt; a slam or a second
				// contact would skip this value.
				if (player.getHealth() == 495.0F) {
					return true;
				}
				require(ticks < 500, "Generated-ground pursuit never reached a valid head contact");
				return false;
			}, 502));
			stages.add(new Stage("bawa_generated_breakout", () -> {
				prepareGenerated("hueco_mundo_desert", 1, true);
				GeneratedPursuitScenes.Scene preparedScene = generatedScenes.get("hueco_mundo_desert");
				bawa();
				player.setPos(preparedScene.target());
				bawa.setPos(preparedScene.spawns().getFirst());
				bawa.setNoAi(false);
				bawa.setNoGravity(false);
				bawa.setYRot(FishboneCombatReach.facing(bawa.position(), player.position()));
				bawa.yBodyRot = bawa.yHeadRot = bawa.getYRot();
				beganAttack = false;
				sawDive = false;
				travelSamples = 0;
			}, ticks -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (player.invulnerableTime > 0)
					player.invulnerableTime--;
				if (player.hurtTime > 0)
					player.hurtTime--;
				// The breakout is triggered at age 20 and again after each landing; sawDive marks
				// RETREAT and beganAttack marks DIVE here.
				if (ticks == 20)
					triggerBawaBreakout();
				if (bawa.combatPhase() == BawaCombatFlight.Phase.RETREAT)
					sawDive = true;
				if (bawa.combatPhase() == BawaCombatFlight.Phase.DIVE)
					beganAttack = true;
				if (ticks % 5 == 0) {
					trace.add(Map.of("stage", stage.name(), "age", ticks, "phase", bawa.combatPhase().name(),
							"position", bawa.position().toString(), "armor", bawa.breakoutProtected(), "health",
							player.getHealth()));
				}
				// Each completed breakout cycle must land exactly one slam before the next one is triggered.
				if (ticks > 20 && !bawa.breakingOut() && bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED) {
					require(sawDive && beganAttack, "Generated-terrain breakout canceled before diving");
					travelSamples++;
					// After cycle n the player must be at 500 - 8n: 492 after the first landing
					// and 484 after the second, which passes.
					require(player.getHealth() == 500 - 8 * travelSamples,
							"Generated-terrain slam failed to connect exactly once per cycle");
					if (travelSamples == 2)
						return true;
					beganAttack = false;
					sawDive = false;
					triggerBawaBreakout();
				}
				require(ticks < 500, "Generated-terrain repeated breakout never recovered");
				return false;
			}, 502));
		}

		/**
		 * Queues the Bawa reach stages: alternating aerial and ground breakouts, armored ground
		 * slams, recoil and footing on slopes, headbutt motion, Menos animation, step climbing,
		 * lateral tracking, backstep facing and headbutt tip contact.
		 */
		void scheduleBawaReach() {
			stages.add(new Stage("bawa_air_then_ground_pressure", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 21));
				hits = 0;
				beganAttack = false;
				CombatImpactConfig.TERRAIN_DESTRUCTION.set(false);
				// Ordinary attacks are pushed 10,000 ticks away so only the triggered breakouts
				// can deal damage.
				setField(bawa, "nextCombatAttack", level.getGameTime() + 10_000L);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (player.invulnerableTime > 0)
					player.invulnerableTime--;
				if (age % 10 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "phase", bawa.combatPhase().name(),
							"ground", bawa.groundBreakoutPhase().name(), "position", bawa.position().toString(),
							"health", player.getHealth()));
				// The first breakout from 21 blocks away must choose the aerial move, leaving the
				// ground breakout at NONE.
				if (age == 60) {
					triggerBawaBreakout();
					require(bawa.groundBreakoutPhase() == BawaGroundBreakout.Phase.NONE,
							"First pressure lost aerial move");
				}
				// After the aerial slam lands (492), the player is moved just inside the head's
				// tip. forward is (-sin yaw, 0, cos yaw); a segment from 40 blocks ahead to 40
				// behind, at head height, is clipped against the head box to find its front face,
				// and the player stands 0.2 blocks back from it.
				if (hits == 0 && age > 60 && !bawa.breakingOut() && bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED) {
					require(player.getHealth() == 492f, "First aerial breakout did not connect");
					BawaBox head = BawaPose.INSTANCE
							.worldRegions("headbutt", 0.5, bawa.position(), new BawaPose.Orientation(bawa.yBodyRot, 0, 0))
							.getFirst();
					var forward = new Vec3(-Math.sin(Math.toRadians(bawa.yBodyRot)), 0,
							Math.cos(Math.toRadians(bawa.yBodyRot)));
					var head_center = new Vec3(head.center().x, bawa.getY() + 0.9, head.center().z);
					Vec3 tip = head.clip(head_center.add(forward.scale(40)), head_center.subtract(forward.scale(40)))
							.orElseThrow();
					player.setPos(tip.x - forward.x * 0.2, bawa.getY(), tip.z - forward.z * 0.2);
					triggerBawaBreakout();
					// hits is a step marker here: 0 before the ground breakout is set up and 1
					// after.
					hits = 1;
					require(bawa.groundBreakoutPhase() == BawaGroundBreakout.Phase.WAITING,
							"Second reachable pressure did not select ground move");
				}
				if (hits == 1 && bawa.groundBreakoutPhase() == BawaGroundBreakout.Phase.STRIKING)
					beganAttack = true;
				if (hits == 1 && beganAttack && !bawa.breakingOut()) {
					// 487 means one 8-damage aerial slam and one 5-damage ground strike.
					require(player.getHealth() == 487f, "Aerial and ground breakouts did not each contact once");
					CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
					return true;
				}
				require(age < 360, "Alternating breakouts stalled");
				return false;
			}, 362));
			for (String scenario : new String[]{"hit", "block", "parry", "hard_control", "target_loss", "mount_cleanup"})
				stages.add(new Stage("bawa_armored_ground_" + scenario, () -> {
					reset();
					bawa();
					player.setPos(origin.add(0, 0, 21.1));
					// preferGroundBreakout forces the ground slam so each case tests only that
					// move.
					setField(bawa, "preferGroundBreakout", true);
					beganAttack = false;
					firstHit = -1;
					setField(bawa, "nextCombatAttack", level.getGameTime() + 10_000L);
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
					// Two ticks into the strike, 2 damage must apply while protection stays on and
					// the attack clip keeps playing.
					if (beganAttack && age - firstHit == 2) {
						float before = bawa.getHealth();
						bawa.hurtServer(level, level.damageSources().playerAttack(player), 2f);
						require(bawa.getHealth() == before - 2f && bawa.breakoutProtected()
								&& BawaAnimationState.isAttack(bawa.animationClip()),
								"Ground armor rejected damage or retained ordinary hitstun");
					}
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
					// Five ticks into the strike the hard-control, target-loss and mount-cleanup
					// cases interrupt it; from 13 ticks on, protection must be gone.
					if (beganAttack && age - firstHit == 5) {
						if (scenario.equals("hard_control"))
							CombatControlService.applyHardCc(bawa, 20, true, "qa_hard_control");
						if (scenario.equals("target_loss"))
							player.setGameMode(GameType.SPECTATOR);
						if (scenario.equals("mount_cleanup"))
							bawa.clearMountRuntime();
					}
					if (beganAttack && age - firstHit >= 13)
						require(!bawa.breakoutProtected(), "Ground slam armored its recovery");
					require(bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED, "Ground slam entered flight");
					if (age % 5 == 0)
						trace.add(Map.of("stage", stage.name, "age", age, "phase",
								bawa.groundBreakoutPhase().name(), "armor", bawa.breakoutProtected(),
								"health", player.getHealth(), "clip", bawa.animationClip()));
					// When the breakout ends: a hit costs exactly 5, a block loses something
					// between 0 and 5, and every other case costs nothing.
					if (age > 60 && !bawa.breakingOut()) {
						require(beganAttack, "Ground slam never began");
						require(!CombatArmorService.hasHyperArmor(bawa), "Ground armor leaked");
						if (scenario.equals("hit"))
							require(player.getHealth() == 495f, "Ground slam did not deal exactly one normal contact");
						else if (scenario.equals("block"))
							require(player.getHealth() > 495f && player.getHealth() < 500f, "Ground block chip failed");
						else
							require(player.getHealth() == 500f, "Cancelled ground slam retained damage");
						return true;
					}
					require(age < 130, "Ground slam failed to recover");
					return false;
				}, 132));
			stages.add(new Stage("bawa_uphill_recoil_shortens", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 21.1));
				maxHeadbuttRecoil = 0;
				// A 4-high block from z 70 to 87 lies on the recoil side of the Bawa, so the
				// headbutt recoil runs uphill.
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
					// Recoil must stay under 8 blocks from origin and never lift the Bawa more
					// than 0.75 above origin, while still landing one 5-damage contact.
					require(maxHeadbuttRecoil < 8, "Did not shorten uphill recoil");
					require(player.getHealth() == 495f, "Shortened recoil missed normal contact");
					return true;
				}
				return false;
			}, 97));
			stages.add(new Stage("bawa_wide_footing_escape", () -> {
				reset();
				bawa();
				player.setPos(origin.add(0, 0, 21));
				// A 5-high block from z 70 to 95 with the Bawa started on top of it.
				for (int x = 70; x <= 124; x++)
					for (int z = 70; z <= 95; z++)
						for (int y = (int) origin.y; y < (int) origin.y + 5; y++)
							terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
				bawa.setPos(origin.add(0, 5, 0));
				bawa.setOnGround(true);
			}, age -> {
				// From the lower ground, footing 2 up must be rejected; from the top, one step
				// toward +z must find footing no higher than now, and stepping up 1 and back 0.25
				// must be refused.
				if (age == 60) {
					bawa.setPos(origin);
					var unsafe = CombatGroundNavigation.groundPosition(bawa, origin.add(0, 2, 0));
					require(unsafe == null, "Wide footprint accepted a five-block perch from lower ground");
					bawa.setPos(origin.add(0, 5, 0));
					var escape = CombatGroundNavigation.groundPosition(bawa,
							bawa.position().add(0, 0, 1));
					require(escape != null && escape.y <= bawa.getY(), "Existing uneven footing cannot escape downhill");
					require(!bawa.safeGroundStep(bawa.position(), bawa.position().add(0, 1, -0.25)),
							"Native reverse movement can worsen a perch");
					return true;
				}
				return false;
			}, 62));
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
				previousTravelYaw = 0;
				totalTravelTurn = 0;
				// A 3-high block behind the Bawa; with the player 8 blocks ahead, live pursuit
				// must not climb above origin+0.75 or turn 270 degrees in total.
				for (int x = 70; x <= 124; x++)
					for (int z = 70; z <= 87; z++)
						for (int y = (int) origin.y; y < (int) origin.y + 3; y++)
							terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (bawa.onGround())
					require(bawa.getY() <= origin.y + 0.75,
							"Live backing pursuit climbed above the player age=" + age + " position="
									+ bawa.position());
				totalTravelTurn += Math.abs(net.minecraft.util.Mth.wrapDegrees(bawa.yBodyRot - previousTravelYaw));
				previousTravelYaw = bawa.yBodyRot;
				require(totalTravelTurn < 270, "Bawa spun instead of finding a flatter approach");
				if (age % 10 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "position", bawa.position().toString(),
							"yaw", bawa.yBodyRot, "health", player.getHealth()));
				if (player.getHealth() < 500f)
					return true;
				require(age < 420, "Bawa did not reposition around its blocked uphill backstep");
				return false;
			}, 422));
			for (String motionCase : new String[]{"blocked", "interrupted"}) {
				stages.add(new Stage("bawa_headbutt_motion_" + motionCase, () -> {
					reset();
					bawa();
					player.setPos(origin.add(0, 0, 21.1));
					beganAttack = false;
					maxHeadbuttRecoil = 0;
				}, age -> {
					// For the first 20 ticks the Bawa is pinned at origin facing +z, so the
					// headbutt always starts from the same pose.
					if (age < 20) {
						bawa.setPos(origin);
						bawa.setDeltaMovement(Vec3.ZERO);
						bawa.setYRot(0);
						bawa.yHeadRot = 0;
						bawa.yBodyRot = 0;
					}
					if (age == 20) {
						require(bawa.doHurtTarget(level, player), "Headbutt setup failed");
						beganAttack = true;
					}
					// One tick after the headbutt starts, a 15-high wall goes up at z 88, on the
					// side opposite the player, and recoil must stay under 2 blocks.
					if (age == 21 && motionCase.equals("blocked"))
						for (int x = 88; x <= 105; x++)
							for (int y = (int) origin.y; y < (int) origin.y + 15; y++)
								terrainBlock(new BlockPos(x, y, 88), Blocks.STONE);
					// yieldToBreakout at age 24 must stop the charge: from then on the Bawa may
					// not move more than 0.1 block from the recorded position or deal damage.
					if (age == 24 && motionCase.equals("interrupted")) {
						bawa.yieldToBreakout();
						lastPositions.put(bawa.getId(), bawa.position());
					}
					if (beganAttack)
						maxHeadbuttRecoil = Math.max(maxHeadbuttRecoil, bawa.position().distanceTo(origin));
					if (age < 30)
						require(player.getHealth() == 500f, "Headbutt damaged during anticipation");
					if (age > 24 && motionCase.equals("interrupted")) {
						require(player.getHealth() == 500f, "Interrupted headbutt retained damage");
						require(bawa.position().distanceToSqr(lastPositions.get(bawa.getId())) < 0.01,
								"Interrupted headbutt kept charging");
					}
					if (age >= 48) {
						trace.add(Map.of("stage", stage.name, "recoil", maxHeadbuttRecoil,
								"health", player.getHealth()));
						if (motionCase.equals("blocked"))
							require(maxHeadbuttRecoil < 2, "Charge crossed the new wall");
						// At most one 5-damage contact is allowed by age 48.
						require(player.getHealth() >= 495f, "Headbutt damaged more than once");
						return true;
					}
					return false;
				}, 50));
			}
			// Three Menos stand 12 blocks apart and alternate 20 ticks at rest with 20 ticks
			// drifting 0.08 per tick, a fourth appears at age 50, and the stage passes at age 100
			// if nothing has thrown.
			stages.add(new Stage("menos_animation_crash_regression", () -> {
				reset();
				for (int i = 0; i < 3; i++) {
					var menos = (ProceduralHollowEntity.CustomEntity) ((EntityType<?>) BleachEntities.HOLLOW_MENOS.get())
							.create(level, EntitySpawnReason.COMMAND);
					require(menos != null, "Menos factory");
					menos.setPos(origin.add((i - 1) * 12, 0, 0));
					menos.setNoAi(true);
					menos.setNoGravity(true);
					menos.setCustomName(Component.literal("Tactical QA|Menos"));
					actors.add(menos);
					level.addFreshEntity(menos);
				}
			}, age -> {
				for (var actor : actors)
					actor.setDeltaMovement(age % 40 < 20 ? Vec3.ZERO : new Vec3(0, 0, 0.08));
				if (age == 50) {
					var late = (ProceduralHollowEntity.CustomEntity) ((EntityType<?>) BleachEntities.HOLLOW_MENOS.get())
							.create(level, EntitySpawnReason.COMMAND);
					require(late != null, "Late Menos factory");
					late.setPos(origin.add(5, 0, 8));
					late.setNoAi(true);
					late.setNoGravity(true);
					late.setCustomName(Component.literal("Tactical QA|Menos late"));
					actors.add(late);
					level.addFreshEntity(late);
				}
				return age >= 100;
			}, 102));
			stages.add(new Stage("bawa_climbs_supported_step", () -> {
				reset();
				bawa();
				bawa.setNoAi(false);
				bawa.setNoGravity(false);
				player.setPos(origin.add(0, 2, 35));
				// A 2-high block from z 110 to 151 with the player on it; the Bawa must be at
				// least 1.9 blocks up when it lands damage.
				for (int x = 70; x <= 124; x++)
					for (int z = 110; z <= 151; z++)
						for (int y = (int) origin.y; y < (int) origin.y + 2; y++)
							terrainBlock(new BlockPos(x, y, z), Blocks.STONE);
			}, age -> {
				player.setDeltaMovement(Vec3.ZERO);
				if (age % 10 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "position", bawa.position().toString(),
							"yaw", bawa.yBodyRot, "health", player.getHealth(),
							"visible", bawa.hasLineOfSight(player), "target", player.position().toString(),
							"eye", bawa.hitboxes(0).getFirst().pointAt(0.5, 0.75, 0.5).toString(),
							"plan", String.valueOf(((CombatTactics) field(bawa, "tactics")).approachPlan()),
							"seen", String.valueOf(((CombatTactics) field(bawa, "tactics")).seen(bawa))));
				if (age % 20 == 0)
					trace.add(Map.of("age", age, "ground", String.valueOf(CombatGroundNavigation.groundPosition(bawa, bawa.position())),
							"local", String.valueOf(CombatGroundNavigation.groundPosition(bawa, bawa.position().add(0, 0, 4))),
							"stance", String.valueOf(CombatGroundNavigation.groundPosition(bawa, new Vec3(96.5, 243, 110.4))),
							"path", String.valueOf(bawa.getNavigation().getPath()),
							"control", ((CombatTactics) field(bawa, "tactics")).controlled(bawa),
							"reason", ((CombatTactics) field(bawa, "tactics")).waitingReason(),
							"motion", bawa.getDeltaMovement().toString()));
				if (player.getHealth() < 500f) {
					require(bawa.getY() >= origin.y + 1.9,
							"Did not step onto the higher terrain");
					return true;
				}
				require(age < 400, "Bawa stalled at a supported two-block step");
				return false;
			}, 402));
			stages.add(new Stage("bawa_tracks_lateral_target", () -> {
				reset();
				bawa();
				bawa.setNoAi(false);
				bawa.setNoGravity(false);
				previousTravelYaw = 0;
				totalTravelTurn = 0;
			}, age -> {
				// The target moves one degree per tick around a 25-block circle from +z through +x
				// to -z, stopping at 180 degrees; after age 40 a grounded, non-attacking Bawa must
				// face within 35 degrees of it, turning less than 300 degrees in total.
				double angle = Math.toRadians(Math.min(age, 180));
				player.setPos(origin.add(Math.sin(angle) * 25, 0, Math.cos(angle) * 25));
				player.setDeltaMovement(Vec3.ZERO);
				float delta = net.minecraft.util.Mth.wrapDegrees(bawa.yBodyRot - previousTravelYaw);
				previousTravelYaw = bawa.yBodyRot;
				totalTravelTurn += Math.abs(delta);
				float desired = FishboneCombatReach.facing(
						bawa.position(), player.position());
				if (age > 40 && !BawaAnimationState.isAttack(bawa.animationClip())
						&& bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED)
					require(Math.abs(net.minecraft.util.Mth.wrapDegrees(desired - bawa.yBodyRot)) < 35,
							"Bawa lost facing while tracking lateral movement");
				require(totalTravelTurn < 300, "Bawa spun while following one half-circle");
				if (age % 20 == 0)
					trace.add(Map.of("stage", stage.name, "age", age, "yaw", bawa.yBodyRot,
							"targetYaw", desired, "turn", totalTravelTurn, "position", bawa.position().toString()));
				return age >= 220;
			}, 222));
			// With the target straight ahead at 8, 13, 17 or 30 blocks, total body turning must
			// stay under 35 degrees; below 17 blocks at least one tick of reverse slither must
			// occur before contact.
			for (int distance : new int[]{8, 13, 17, 30}) {
				stages.add(new Stage("bawa_facing_backstep_" + distance, () -> {
					reset();
					bawa();
					bawa.setNoAi(false);
					bawa.setNoGravity(false);
					player.setPos(origin.add(0, 0, distance));
					previousTravelYaw = 0;
					totalTravelTurn = 0;
					travelSamples = 0;
				}, age -> {
					player.setDeltaMovement(Vec3.ZERO);
					float delta = net.minecraft.util.Mth.wrapDegrees(bawa.yBodyRot - previousTravelYaw);
					previousTravelYaw = bawa.yBodyRot;
					totalTravelTurn += Math.abs(delta);
					require(totalTravelTurn < 35,
							"Bawa turned away while spacing against a stationary forward target: " + totalTravelTurn);
					if (bawa.backwardSlither())
						travelSamples++;
					if (age % 10 == 0)
						trace.add(Map.of("stage", stage.name, "age", age, "position", bawa.position().toString(),
								"yaw", bawa.yBodyRot, "turn", totalTravelTurn, "clip", bawa.animationClip(),
								"reverse", bawa.backwardSlither()));
					if (player.getHealth() < 500f) {
						if (distance < 17)
							require(travelSamples > 0, "Backing up never played reverse slither");
						return true;
					}
					require(age < 380, "Bawa never reached its attack stance while facing forward");
					return false;
				}, 382));
			}
			for (String scenario : new String[]{"approach", "back_up", "diagonal", "dodge"}) {
				stages.add(new Stage("bawa_tip_" + scenario, () -> {
					reset();
					bawa();
					beganAttack = false;
					maxHeadbuttRecoil = 0;
					// The diagonal case puts the player at 45 degrees and sets yaw to -45, which
					// with forward (-sin yaw, cos yaw) faces +x and +z, straight at the player.
					double angle = scenario.equals("diagonal") ? Math.PI / 4 : 0;
					double distance =
							scenario.equals("back_up") ? 16.7 : 30;
					player.setPos(origin.add(Math.sin(angle) * distance, 0, Math.cos(angle) * distance));
					bawa.setYRot((float) -Math.toDegrees(angle));
					bawa.yBodyRot = bawa.yHeadRot = bawa.getYRot();
					bawa.setNoAi(false);
					try {
						Field timer = BawaBawaEntity.class.getDeclaredField("nextCombatFlight");
						timer.setAccessible(true);
						timer.setLong(bawa, Long.MAX_VALUE);
					} catch (Exception error) {
						throw new IllegalStateException(error);
					}
				}, age -> {
					player.setDeltaMovement(Vec3.ZERO);
					// On the first attack clip, contact must already be possible with over 20
					// blocks to the target, and recoil is measured from the position at that
					// moment.
					if (!beganAttack && BawaAnimationState.isAttack(bawa.animationClip())) {
						beganAttack = true;
						firstHit = age;
						initialPositions.put(bawa.getId(), bawa.position());
						require(BawaCombatReach.canContact(bawa.position(), bawa.yBodyRot, player.getBoundingBox()),
								"Attack began under the head instead of at its tip");
						require(bawa.position().distanceTo(player.position()) > 20, "Bawa crowded its victim");
						trace.add(Map.of("stage", stage.name, "attackAge", age,
								"distance", bawa.position().distanceTo(player.position()), "clip", bawa.animationClip()));
					}
					if (beganAttack)
						maxHeadbuttRecoil = Math.max(maxHeadbuttRecoil,
								bawa.position().distanceTo(initialPositions.get(bawa.getId())));
					// Four ticks into the attack the dodging player moves 9 blocks east, must take
					// no damage, and recoil must reach 7.5 blocks by tick 24.
					if (scenario.equals("dodge") && beganAttack && age - firstHit == 4)
						player.setPos(player.position().add(9, 0, 0));
					if (scenario.equals("dodge")) {
						require(player.getHealth() == 500f, "Committed headbutt hit a player who left the head volume");
						if (beganAttack && age - firstHit >= 24) {
							require(maxHeadbuttRecoil >= 7.5, "Missing eight-block headbutt recoil");
							return true;
						}
					} else if (player.getHealth() < 500f) {
						require(beganAttack, "Damage before the attack setup");
						// The other cases must land exactly one 5-damage contact with at least 7.5
						// blocks of recoil.
						require(player.getHealth() == 495f, "Unexpected headbutt damage");
						require(maxHeadbuttRecoil >= 7.5,
								"Missing eight-block headbutt recoil: " + maxHeadbuttRecoil);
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
		}

		/**
		 * Sixteen Fishbone pursuits: distances 6 and 12 at eight headings 45 degrees apart, each
		 * passing on the first damage within 200 ticks.
		 */
		void schedulePursuit() {
			for (int distance : new int[]{6, 12}) {
				for (int heading = 0; heading < 8; heading++) {
					double angle = heading * Math.PI / 4.0;
					// Offset is (sin, 0, cos) times distance; heading 2 at distance 6 is 90
					// degrees, giving (6, 0, 0).
					Vec3 offset = new Vec3(Math.sin(angle) * distance, 0.0, Math.cos(angle) * distance);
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
							trace.add(Map.of("stage", stage.name(), "age", age, "clip", fish.animationClip(), "position", fish.position().toString(),
									"target", player.position().toString(), "health", player.getHealth(),
									"pathDone", fish.getNavigation().isDone(),
									"pathEnd", path == null ? "none" : path.getEntityPosAtNode(fish, path.getNodeCount() - 1).toString()));
						}
						if (player.getHealth() < 500.0F) {
							return true;
						}
						require(age < 200, "Fishbone stalled outside contact: " + fish.position() + " target=" + player.position());
						return false;
					}, 202));
				}
			}
		}

		/**
		 * Pushes the Fishbone's attack and guard 10,000 ticks away, marks the roar done, faces it
		 * along +z and starts idle, so only scripted triggers act.
		 */
		void quietFish() {
			setField(fish, "nextAttack", level.getGameTime() + 10000L);
			setField(fish, "nextGuard", level.getGameTime() + 10000L);
			setField(fish, "roared", true);
			fish.setYRot(0.0F);
			fish.yHeadRot = fish.yBodyRot = 0.0F;
			call(fish, "begin", new Class<?>[]{String.class, boolean.class, float.class}, "idle", true, 0.0F);
		}

		void triggerRoar() {
			// Six confirmed 4-damage melee hits with distinct ids, after which breakout protection
			// must be active.
			for (int i = 0; i < 6; i++) {
				fish.onConfirmedMeleeHit(player, level.getGameTime() * 100L + i, 4);
			}
			require(fish.breakoutProtected(), "Threshold did not grant immediate protection");
		}

		void clearMeleeFixture() {
			MeleeCombatService.handleInput(player, false);
			WeaponDrawStateManager.remove(player.getUUID());
		}

		/**
		 * Turns the player into a drawn-weapon Shinigami in battle mode. Each holder gets its own
		 * copy of the stack: the main hand, the saved weapon slot and the drawn state. Variables
		 * and weapon slot are then sent to clients.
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
			if (!weapon.isEmpty())
				WeaponDrawStateManager.setDrawn(player.getUUID(), weapon.copy(), player.getInventory().getSelectedSlot());
			vars.syncPlayerVariables(player);
			BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		}

		void clearPressurePlayer() {
			if (otherPressurePlayer == null) return;
			server.getPlayerList().getPlayersByUUID().remove(otherPressurePlayer.getUUID());
			level.removePlayerImmediately(otherPressurePlayer, Entity.RemovalReason.DISCARDED);
			otherPressurePlayer = null;
		}

		/**
		 * Stage whose real M1 input, from the named weapon, builds pressure until the Fishbone
		 * roars. Names look like roar_native_sealed_42_active_ai.
		 */
		void nativeRoar(String weapon, long seed, boolean liveAi) {
			stages.add(new Stage("roar_native_" + weapon + "_" + seed + (liveAi ? "_active_ai" : ""), () -> {
				reset();
				fish();
				if (liveAi) {
					fish.setNoAi(false);
					fish.setNoGravity(false);
					fish.setOnGround(true);
				} else quietFish();
				fish.getRandom().setSeed(seed);
				// unarmed uses an empty hand and asauchi the plain sword; sealed and greatsword
				// use the custom sword set to the sealed tier with a katana or greatsword type.
				ItemStack sword = weapon.equals("unarmed") ? ItemStack.EMPTY : new ItemStack(weapon.equals("asauchi")
						? BleachItems.ASAUCHI.get() : BleachItems.ZANPAKUTO_CUSTOM.get());
				if (weapon.equals("sealed") || weapon.equals("greatsword")) {
					CustomZanpakutoData.setTier(sword, "sealed");
					CustomZanpakutoData.setType(sword, "sealed", weapon.equals("greatsword") ? "greatsword" : "katana");
				}
				equipMeleeFixture(sword);
				player.setYRot(180.0F);
				player.setYHeadRot(180.0F);
				player.setPos(origin.add(0.0, 0.0, 2.0));
				health = fish.getHealth();
				require(health == 50.0F, "Native pressure test changed Fishbone health");
			}, age -> {
				// Keep the attacker pinned two blocks in front of Fishbone.
				player.setPos(fish.position().add(0.0, 0.0, 2.0));
				player.setDeltaMovement(Vec3.ZERO);
				player.setOnGround(true);
				player.resetFallDistance();
				var selected = MeleeWeaponResolver.resolve(player);
				var expected = weapon.equals("unarmed") ? MeleeProfile.Family.UNARMED
						: weapon.equals("greatsword") ? MeleeProfile.Family.GREATSWORD : MeleeProfile.Family.KATANA;
				// Give the weapon a few ticks to resolve before insisting on it.
				if (age <= 4 && (selected == null || selected.profile().family() != expected)) return false;
				require(selected != null && selected.profile().family() == expected,
						"Native attacker lost expected weapon: " + weapon + " selected=" + selected);
				// Hold M1 until the roar has landed on the attacker.
				MeleeCombatService.handleInput(player, !sawDive);
				MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
				if (fish.getHealth() != health) {
					health = fish.getHealth();
					trace.add(Map.of("stage", stage.name(), "age", age, "health", health,
							"pressure", fish.meleePressure(), "protected", fish.breakoutProtected()));
				}
				require(fish.isAlive(), "Continuous " + weapon + " M1 killed normal Fishbone before roar contact");
				// The first protected tick records its age and the player's health as the baseline
				// for the roar's damage.
				if (fish.breakoutProtected() && firstHit < 0) {
					firstHit = age;
					roarVictimHealth = player.getHealth();
					require(!CombatControlService.isAbilityLocked(fish), "Threshold retained hitstun lock");
					trace.add(Map.of("stage", stage.name(), "breakoutAge", age, "health", health));
				}
				// The roar must hit while breakoutRoaring and cost exactly 3 health; the stage
				// passes 30 ticks into the animation after that.
				if (firstHit >= 0 && player.getHealth() < roarVictimHealth && !sawDive) {
					require(fish.breakoutRoaring(), "Player hit outside breakout");
					require(Math.abs(roarVictimHealth - player.getHealth() - 3.0F) < 0.01,
							"Native roar damage mismatch");
					trace.add(Map.of("stage", stage.name(), "contactAge", age,
							"phase", level.getGameTime() - fish.animationStartTick(),
							"fishboneHealth", fish.getHealth()));
					sawDive = true;
				}
				return sawDive && level.getGameTime() - fish.animationStartTick() >= 30;
			}, 260));
		}

		void scheduleRoar() {
			for (String weapon : new String[]{"asauchi", "sealed", "greatsword", "unarmed"}) {
				for (long seed : new long[]{42L, 73L, 202L})
					nativeRoar(weapon, seed, false);
			}
			nativeRoar("sealed", 42L, true);
			// Five target offsets, including raised and angled ones, each checked for a committed
			// aim and one 3-damage contact.
			for (Vec3 offset : List.of(new Vec3(0.0, 0.0, 2.0), new Vec3(0.0, 0.0, 3.0),
					new Vec3(-3.0, 0.0, 3.0), new Vec3(3.0, 3.0, 3.0), new Vec3(0.0, 6.0, 3.0))) {
				stages.add(new Stage("roar_angled_" + offset, () -> {
					reset();
					fish();
					quietFish();
					player.setPos(origin.add(offset));
					triggerRoar();
					lockedRoarDirection = null;
				}, age -> {
					long phase = level.getGameTime() - fish.animationStartTick();
					// From phase 10 the roar direction is locked and must not change by more than
					// 1e-7 afterwards.
					if (phase >= 10 && lockedRoarDirection == null)
						lockedRoarDirection = fish.roarDirection();
					if (lockedRoarDirection != null)
						require(lockedRoarDirection.distanceTo(fish.roarDirection()) < 1.0e-7,
								"Roar direction changed after commitment");
					// At phase 18 the horizontal bearing to the player must match the roar's
					// within about 2.6 degrees (dot above 0.999), and pitch may not exceed
					// MAX_AIM_PITCH.
					if (phase == 18) {
						Vec3 bearing = player.position().subtract(fish.position())
								.multiply(1.0, 0.0, 1.0).normalize();
						Vec3 direction = fish.roarDirection();
						require(bearing.dot(direction.multiply(1.0, 0.0, 1.0).normalize()) > 0.999,
								"Roar yaw did not face the target");
						require(Math.abs(Math.asin(direction.y)) <= FishboneRoar.MAX_AIM_PITCH + 1.0e-6,
								"Roar pitch became vertical");
						trace.add(Map.of("stage", stage.name(), "direction", direction.toString(),
								"origin", fish.roarOrigin(0.0F).toString(),
								"pitchDegrees", Math.toDegrees(Math.asin(direction.y))));
					}
					if (age < 54) return false;
					require(Math.abs(player.getHealth() - 497.0F) < 0.01,
							"Angled roar failed to contact target once");
					return true;
				}, 56));
			}

			stages.add(new Stage("roar_pressure_survives_attacker_switch", () -> {
				reset();
				fish();
				quietFish();
				// One hit from the main player must leave pressure at 0.25 after the target
				// switches; three more hits from the second player must then grant protection.
				fish.onConfirmedMeleeHit(player, 0L, 4);
				otherPressurePlayer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "RoarOther"));
				otherPressurePlayer.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
				otherPressurePlayer.setInvulnerable(false);
				otherPressurePlayer.connection.markClientLoaded();
				otherPressurePlayer.setPos(player.position());
				server.getPlayerList().getPlayersByUUID().put(otherPressurePlayer.getUUID(), otherPressurePlayer);
				level.addNewPlayer(otherPressurePlayer);
			}, age -> {
				if (age < 2) return false;
				fish.setTarget(otherPressurePlayer);
				require(fish.getTarget() == otherPressurePlayer, "Secondary player not registered as target");
				require(Math.abs(fish.meleePressure() - 0.25) < 1.0e-3,
						"Switching attackers erased pressure");
				for (int i = 0; i < 3; i++) fish.onConfirmedMeleeHit(otherPressurePlayer, i, 4);
				require(fish.breakoutProtected(), "Combined attacker pressure failed");
				fish.setTarget(player);
				clearPressurePlayer();
				return true;
			}, 4));

			stages.add(new Stage("roar_generic_damage_does_not_build_pressure", () -> {
				reset();
				fish();
				quietFish();
				// Seven generic player-attack hits, with invulnerability cleared before each, must
				// leave pressure at zero.
				for (int i = 0; i < 7; i++) {
					fish.invulnerableTime = 0;
					fish.hurtServer(level, fish.damageSources().playerAttack(player), 1.0F);
				}
				require(fish.meleePressure() == 0.0 && !fish.breakoutProtected(),
						"Generic player damage triggered M1 breakout");
			}, age -> true, 2));

			stages.add(new Stage("roar_lethal_contact_never_grants_protection", () -> {
				reset();
				fish();
				quietFish();
				// A hit, a 100-damage kill, then another confirmed hit: the dead Fishbone must not
				// gain protection.
				fish.onConfirmedMeleeHit(player, 0L, 4);
				fish.hurtServer(level, fish.damageSources().playerAttack(player), 100.0F);
				fish.onConfirmedMeleeHit(player, 5L, 4);
				require(!fish.isAlive() && !fish.breakoutProtected(), "Lethal contact granted breakout");
			}, age -> true, 2));

			// Eight roar cases with the player 4 blocks ahead. block guards before the roar, and
			// wall builds a 9-wide, 9-high stone wall 2 blocks ahead.
			for (String mode : new String[]{"hit", "block", "parry", "wall", "sidestep",
					"hard_control", "recovery", "armor"}) {
				stages.add(new Stage("roar_" + mode, () -> {
					reset();
					fish();
					quietFish();
					player.setPos(origin.add(0.0, 0.0, 4.0));
					triggerRoar();
					if (mode.equals("block")) WeaponGuardService.handleInput(player, true);
					if (mode.equals("wall")) for (int x = -4; x <= 4; x++)
						for (int y = 0; y < 9; y++)
							terrainBlock(BlockPos.containing(origin.add(x, y, 2.0)), Blocks.STONE);
				}, age -> {
					// phase counts ticks since the roar animation started; the case events are
					// timed on it rather than on the stage age.
					long phase = level.getGameTime() - fish.animationStartTick();
					if (age <= 2) require(fish.breakoutRoaring(), "Roar did not start within one tick");
					if (mode.equals("parry") && phase == 21) WeaponGuardService.handleInput(player, true);
					if (mode.equals("sidestep") && phase == 12) player.setPos(origin.add(7.0, 0.0, 0.0));
					if (mode.equals("hard_control") && phase == 12) {
						CombatControlService.apply(player, fish, CombatControlRequest.hardCc(12)
								.source("roar_qa_hard").build());
						require(!fish.breakoutProtected(), "Hard control left armor active");
					}
					if (mode.equals("armor") && phase == 8) {
						float before = fish.getHealth();
						fish.invulnerableTime = 0;
						fish.hurtServer(level, fish.damageSources().playerAttack(player), 1.0F);
						CombatControlService.apply(player, fish, CombatControlRequest.hitstun(30)
								.source("roar_qa_stun").build());
						require(fish.getHealth() < before && fish.breakoutRoaring()
								&& !CombatControlService.isAbilityLocked(fish),
								"Hyperarmor failed or prevented damage");
					}
					if (mode.equals("recovery") && phase == 37) {
						require(!fish.breakoutProtected(), "Recovery still armored");
						fish.invulnerableTime = 0;
						fish.hurtServer(level, fish.damageSources().playerAttack(player), 1.0F);
						require(!fish.breakoutRoaring() && fish.animationClip().startsWith("hitstunned"),
								"Recovery not punishable");
					}
					if (player.getHealth() < health) {
						hits++;
						health = player.getHealth();
						if (firstHit < 0) firstHit = age;
						if (mode.equals("hit") || mode.equals("block")) {
							// A hit pushes the player 2.8 horizontally with 0.28 lift, and a block
							// 0.35 times that (0.98 and 0.098); the push must survive the player's
							// control tick.
							double scale = mode.equals("block") ? 0.35 : 1.0;
							require(Math.abs(player.getDeltaMovement().horizontalDistance() - 2.8 * scale) < 1.0e-3,
									"Roar pushback strength incorrect");
							require(Math.abs(player.getDeltaMovement().y - 0.28 * scale) < 1.0e-3,
									"Roar lift incorrect");
							CombatControlService.onPlayerTick(new PlayerTickEvent.Post(player));
							require(Math.abs(player.getDeltaMovement().horizontalDistance() - 2.8 * scale) < 1.0e-3,
									"Hitstun erased roar knockback on the player tick");
						}
						trace.add(Map.of("stage", mode, "phase", phase, "health", health,
								"motion", player.getDeltaMovement().toString(),
								"stun", CombatControlService.isAbilityLocked(player)));
					}
					// Invulnerability is cleared and the player put back 4 ahead each tick, so a
					// second contact would show up as a second hit.
					player.invulnerableTime = 0;
					if (!mode.equals("sidestep")) player.setPos(origin.add(0.0, 0.0, 4.0));
					if (age < 56) return false;
					// Evaded or cancelled cases must take no hit; hit must end at 497 and block at
					// 499.1, each from exactly one contact.
					if (Set.of("wall", "sidestep", "hard_control", "parry").contains(mode))
						require(hits == 0, "Cancelled/evaded roar damaged target: " + mode);
					else require(hits == 1 && Math.abs(health - (mode.equals("block") ? 499.1 : 497.0)) < 0.01,
							"Roar damage/count mismatch: " + mode + " " + hits + " " + health);
					require(!fish.breakoutProtected(), "Protection survived completion");
					return true;
				}, 58));
			}

			// A Fishbone roar starting while the Acidwire rush is pending must switch the rush to
			// rush_interrupt within 2 ticks.
			stages.add(new Stage("roar_preempts_acidwire_rush", () -> {
				reset();
				acid();
				player.setPos(origin.add(0.0, 0.0, 8.0));
				require(acid.tryStartRush(player), "Rush refused");
				fish();
				quietFish();
				triggerRoar();
			}, age -> {
				if (age < 2) return false;
				require(acid.animationClip().equals("rush_interrupt"), "Teammate pending attack survived breakout");
				return true;
			}, 5));

			// Two Fishbones hit the threshold together; both must be protected, they may never
			// roar at once, and the stage passes when the second roars.
			stages.add(new Stage("roar_serializes_two_breakouts", () -> {
				reset();
				fish();
				quietFish();
				triggerRoar();
				FishboneDEntity first = fish;
				fish();
				quietFish();
				fish.setPos(origin.add(2.0, 0.0, 0.0));
				triggerRoar();
				require(first.breakoutProtected() && fish.breakoutProtected(), "Queued protection missing");
			}, age -> {
				// reset emptied actors, so the first Fishbone created in this setup is the first
				// entry.
				FishboneDEntity first = (FishboneDEntity) actors.getFirst();
				require(!first.breakoutRoaring() || !fish.breakoutRoaring(), "Overlapping emergency attacks");
				if (fish.breakoutRoaring()) return true;
				return false;
			}, 120));

			stages.add(new Stage("roar_acquisition_remains_cosmetic", () -> {
				reset();
				fish();
				quietFish();
				// A roar clip started without the breakout flag must not protect the Fishbone or
				// hurt the player.
				call(fish, "begin", new Class<?>[]{String.class, boolean.class, float.class}, "roar", false, 0.0F);
			}, age -> {
				require(!fish.breakoutProtected() && player.getHealth() == 500.0F, "Acquisition roar gained combat effects");
				return age >= 54;
			}, 56));
		}

        /**
         * Default schedule: guard timing, claw and rush contacts, flight route checks, grab
         * recovery, attack reservations, dives, and live approaches.
         */
        void schedule() {
            stages.add(new Stage("fishbone_guard_has_vulnerable_visible_raise", () -> { reset(); fish(); call(fish, "begin", new Class<?>[]{String.class, boolean.class, float.class}, "block_start", false, 0F); require(!WeaponGuardService.isGuarding(fish), "Protection before raised pose"); }, age -> {
                // The guard must stay off for the first 7 ticks of block_start, then open both
                // guard and parry window.
                if (age < 7) { require(!WeaponGuardService.isGuarding(fish), "Guard active during raise"); return false; }
                require(WeaponGuardService.isGuarding(fish) && WeaponGuardService.isParryWindow(fish), "Guard/parry did not open after raise"); return true;
            }, 9));

            stages.add(new Stage("acidwire_claw_retimed_contact_once", () -> { reset(); acid(); call(acid, "begin", new Class<?>[]{String.class, int.class, boolean.class}, "claw_left", 29, false); player.setPos(acid.animationAnchor("contact_claw_left", 0F).add(0, -0.9, 0)); }, age -> {
                if (player.getHealth() < health) { hits++; health = player.getHealth(); if (firstHit < 0) firstHit = age; }
                player.invulnerableTime = 0;
                // Math.max(0, age + 1 - 1) equals age, so the player is moved to the claw contact
                // point at age times 0.85 ticks into the clip; age 10 gives 8.5 ticks, or 0.425
                // seconds.
                double nextPhase = Math.max(0, age + 1 - 1) * 0.85;
                player.setPos(AcidwireCombatReach.contact("claw_left", nextPhase / 20.0, acid.clawAimPitch(), origin, acid.lockedBodyYaw()).add(0, -0.9, 0));
                if (age < 8) require(hits == 0, "Claw hit before anticipation");
                // Exactly one hit, no earlier than age 8, leaving 496.
                if (age >= 16) { require(hits == 1 && firstHit >= 8 && health == 496F, "Retimed claw: hits=" + hits + " first=" + firstHit + " health=" + health); return true; }
                return false;
            }, 18));

            stages.add(new Stage("rush_parry_overrides_stagger_resistance", () -> { reset(); acid(); require(acid.tryStartRush(player), "Rush start refused"); }, age -> {
                if (age < 14) return false;
                require(acid.animationClip().equals("rush_loop"), "Rush did not enter travel");
                player.setPos(acid.position().add(0, 0, 4)); player.setYRot(180F); player.setYHeadRot(180F);
                // Guarding against a 4-damage mob attack from the rushing Acidwire must report no
                // damage, interrupt the rush and leave it open to combat control.
                WeaponGuardService.handleInput(player, true); require(!player.hurtServer(level, player.damageSources().mobAttack(acid), 4F), "Parry leaked damage");
                require(acid.animationClip().equals("rush_interrupt") && !acid.rejectsCombatControl(), "Rush survived parry"); return true;
            }, 16));

            stages.add(new Stage("rush_damage_budget_breaks_commitment", () -> { reset(); acid(); player.setPos(origin.add(0, 0, 25)); require(acid.tryStartRush(player), "Rush start refused"); }, age -> {
                if (age < 14) return false;
                // The first 6-damage generic hit must leave the rush going; the second must
                // interrupt it.
                acid.invulnerableTime = 0; acid.hurtServer(level, acid.damageSources().generic(), 6F); require(acid.animationClip().equals("rush_loop"), "Budget broke early");
                acid.invulnerableTime = 0; acid.hurtServer(level, acid.damageSources().generic(), 6F); require(acid.animationClip().equals("rush_interrupt"), "Budget did not interrupt"); return true;
            }, 16));

            stages.add(new Stage("rush_hits_grounded_target_once", () -> { reset(); acid(); player.setPos(origin.add(0, 0, 12)); require(acid.tryStartRush(player), "Rush start refused"); }, age -> {
                if (player.getHealth() < health) { hits++; health = player.getHealth(); }
                player.invulnerableTime = 0;
                // A rush at a grounded target 12 blocks away must land exactly one 4-damage hit by
                // age 48.
                if (age >= 48) { require(hits == 1 && health == 496F, "Rush contact: hits=" + hits + " health=" + health); return true; }
                return false;
            }, 50));

            stages.add(new Stage("bawa_low_ceiling_rejects_takeoff", () -> { reset(); bawa();
                // A 17 by 17 stone ceiling at y 248 is placed and later cleared directly rather
                // than through terrainBlock, so reset does not track it.
                for (int x = 88; x <= 104; x++) for (int z = 88; z <= 104; z++) level.setBlock(new BlockPos(x, 248, z), Blocks.STONE.defaultBlockState(), 2);
            }, age -> {
                if (age < 20) return false;
                bawa.setOnGround(true); boolean accepted = (boolean) call(bawa, "tryCombatFlight", new Class<?>[]{ServerLevel.class, Player.class}, level, player);
                for (int x = 88; x <= 104; x++) for (int z = 88; z <= 104; z++) level.setBlock(new BlockPos(x, 248, z), Blocks.AIR.defaultBlockState(), 2);
                require(!accepted, "Takeoff passed through ceiling"); return true;
            }, 22));

            stages.add(new Stage("bawa_rejects_walls_water_cliffs_and_unloaded_routes", () -> { reset(); bawa(); }, age -> {
                var orientation = new BawaPose.Orientation(0F, 0F, 0F); var airborne = origin.add(0, 8, 0);
                // Flight clearance must accept open air and reject a one-block wall, a water
                // floor, an air floor, a route 10,000 blocks out and a 100-block corridor.
                require(BawaCombatFlight.clear(level, bawa, "fly", 0, airborne, orientation), "Open fixture obstructed");
                BlockPos wall = BlockPos.containing(airborne.add(0, 1, 0)); level.setBlock(wall, Blocks.STONE.defaultBlockState(), 2);
                require(!BawaCombatFlight.clear(level, bawa, "fly", 0, airborne, orientation), "Body passed wall"); level.setBlock(wall, Blocks.AIR.defaultBlockState(), 2);
                BlockPos floor = BlockPos.containing(origin.add(0, -0.15, 0)); level.setBlock(floor, Blocks.WATER.defaultBlockState(), 2);
                require(!BawaCombatFlight.supported(level, bawa, origin), "Water landing accepted"); level.setBlock(floor, Blocks.AIR.defaultBlockState(), 2);
                require(!BawaCombatFlight.supported(level, bawa, origin), "Unsupported landing accepted"); level.setBlock(floor, Blocks.STONE.defaultBlockState(), 2);
                require(!BawaCombatFlight.clear(level, bawa, "fly", 0, origin.add(10_000, 8, 0), orientation), "Unloaded route accepted");
                require(!BawaCombatFlight.corridor(level, bawa, airborne, airborne.add(100, 0, 0), orientation), "Unbounded search accepted");
                return true;
            }, 3));

            // The grab starts with the player at the victim anchor 0.6 into grab_start, then the
            // player moves 40 blocks away. The miss must hurt nobody, return to idle by age 24,
            // and leave at least 24 ticks before the next attack and 160 before the next grab.
            stages.add(new Stage("acidwire_missed_grab_has_recovery_and_cooldown", () -> { reset(); acid(); player.setPos(AcidwirePose.INSTANCE.worldPoint(AcidwirePose.INSTANCE.sample("grab_start", 0.6), "anchor_victim", origin, 0)); require(acid.tryStartGrab(player), "Grab setup refused"); player.setPos(origin.add(0, 0, 40)); }, age -> {
                require(player.getHealth() == 500F && !acid.isGrabActive(), "Missed grab captured or hurt player"); if (age < 24) return false;
                require(acid.animationClip().equals("idle"), "Miss did not complete visible reset"); require((long) field(acid, "nextAttack") - level.getGameTime() >= 24, "Missing punishable recovery"); require((long) field(acid, "nextGrab") - level.getGameTime() >= 160, "Missing grab cooldown"); return true;
            }, 26));

            // One generic damage right after the grab starts must keep it from ever capturing or
            // hurting the player.
            stages.add(new Stage("acidwire_interrupted_windup_cannot_capture", () -> { reset(); acid(); player.setPos(AcidwirePose.INSTANCE.worldPoint(AcidwirePose.INSTANCE.sample("grab_start", 0.6), "anchor_victim", origin, 0)); require(acid.tryStartGrab(player), "Grab setup refused"); acid.hurtServer(level, acid.damageSources().generic(), 1F); }, age -> {
                require(!acid.isGrabActive() && player.getHealth() == 500F, "Interrupted grab survived"); return age >= 30;
            }, 32));

            // While the Fishbone holds the reservation the Acidwire is refused; after finish the
            // Acidwire stays refused for ages under 12 and must then succeed.
            stages.add(new Stage("group_reservation_serializes_species", () -> { reset(); fish(); acid(); var first = (CombatTactics) field(fish, "tactics"); var second = (CombatTactics) field(acid, "tactics"); require(first.reserve(fish, player), "First reservation failed"); require(!second.reserve(acid, player), "Overlapping reservation accepted"); first.finish(fish, 0); }, age -> {
                var second = (CombatTactics) field(acid, "tactics"); if (age < 12) { require(!second.reserve(acid, player), "Handoff gap bypassed"); return false; } require(second.reserve(acid, player), "Reservation never released"); return true;
            }, 14));

            for (boolean parry : new boolean[]{false, true}) stages.add(new Stage(parry ? "bawa_dive_parry_cancels_pending_damage" : "bawa_takeoff_dive_landing_and_recovery", () -> { reset(); bawa(); }, age -> {
                if (age == 20) { bawa.setOnGround(true); require((boolean) call(bawa, "tryCombatFlight", new Class<?>[]{ServerLevel.class, Player.class}, level, player), "Open-air route rejected"); }
                var flight = (BawaCombatFlight) field(bawa, "combatFlight");
                if (age % 4 == 0) trace.add(Map.of("stage", stage.name, "age", age, "clip", bawa.animationClip(), "flight", flight.phase().name(), "position", bawa.position().toString(), "health", player.getHealth()));
                if (flight.phase() == BawaCombatFlight.Phase.DIVE) {
                    sawDive = true;
                    // On the first dive tick of the parry variant, the player faces opposite the
                    // Bawa's pose yaw and guards; an 8-damage attack must be blocked and the
                    // flight must switch to LAND.
                    if (parry && !parried) { player.setYRot(bawa.poseYaw(0F) + 180F); player.setYHeadRot(player.getYRot()); WeaponGuardService.handleInput(player, true); require(!player.hurtServer(level, player.damageSources().mobAttack(bawa), 8F), "Dive parry leaked damage"); require(flight.phase() == BawaCombatFlight.Phase.LAND, "Dive did not abort"); parried = true; }
                }
                // By age 121 the dive must have happened, the flight ended, the mount state
                // unchanged, and the player at 500 after a parry or 492 after one slam.
                if (age >= 121) { require(sawDive, "Never committed a dive"); require(!flight.active(), "Flight exceeded 100 ticks"); require(!bawa.isMountFlying(), "Autonomous flight changed mount state"); if (parry) require(player.getHealth() == 500F, "Canceled dive dealt damage"); else require(player.getHealth() == 492F, "Dive should deal exactly one eight-damage contact"); return true; }
                return false;
            }, 125));

            for (int seed : new int[]{42, 73}) stages.add(new Stage("fishbone_live_approach_probe_and_recovery_seed_" + seed, () -> { reset(); fish(); fish.getRandom().setSeed(seed); player.setPos(origin.add(0, 0, 12)); fish.setNoAi(false); fish.setNoGravity(false); fish.setOnGround(true); }, age -> {
                player.setDeltaMovement(Vec3.ZERO);
                if (age % 20 == 0) trace.add(Map.of("stage", stage.name, "age", age, "clip", fish.animationClip(), "position", fish.position().toString(), "health", player.getHealth()));
                if (age < 180) return false; require(player.getHealth() < 500F, "Live Fishbone never contacted grounded player"); return true;
            }, 182));

            stages.add(new Stage("acidwire_live_approach_and_pressure", () -> { reset(); acid(); player.setPos(origin.add(0, 0, 12)); acid.setNoAi(false); acid.setNoGravity(false); acid.setOnGround(true); }, age -> {
                player.setDeltaMovement(Vec3.ZERO); if (age < 180) return false; require(player.getHealth() < 500F, "Live Acidwire never contacted grounded player"); return true;
            }, 182));
        }

        /**
         * Advances the audit one tick. On an integrated server it waits for a real observer, gives
         * each new observer a finished character and the fake player's spawn packets, and keeps
         * every observer spectating near the current mob. It then starts the next stage or checks
         * the current one.
         */
        void tick() {
            if (!server.isDedicatedServer()) {
                var observers = server.getPlayerList().getPlayers().stream().filter(p -> !(p instanceof FakePlayer)).toList();
                // On an integrated server nothing happens until a real player joins, so the stages
                // play in front of an observer.
                if (observers.isEmpty()) return;
                for (var observer : observers) {
                    // The first time an observer is seen, it is sent the fake player's info and
                    // spawn packets, given completed character slot 0 and has its character flow
                    // closed.
                    if (preparedObservers.add(observer.getUUID())) {
                        if (player != null) {
                            observer.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
                            observer.connection.send(new ClientboundAddEntityPacket(player, 0, player.blockPosition()));
                        }
                        var vars = BleachcraftModVariables.get(observer);
                        vars.Race = "Shinigami";
                        vars.Rank = "Human";
                        vars.CharacterName = "TacticalObserver";
                        vars.syncPlayerVariables(observer);
                        var data = CharacterSlotsSavedData.get(level);
                        var slots = data.getOrCreate(observer.getUUID());
                        slots.setSlot(0, CharacterSlotSnapshot.capture(observer, CharacterSlotSnapshot.CreationStage.COMPLETE));
                        slots.setActiveSlot(0);
                        data.markChanged();
                        CharacterFlowService.close(observer);
                    }
                    observer.setGameMode(GameType.SPECTATOR);
                    if (observer.level() != level) observer.teleportTo(level, origin.x, origin.y + 12, origin.z, Set.of(), 0, 0, true);
                    // The camera follows Bawa first, then Acidwire, Fishbone or the first actor;
                    // the offset depends on the kind of mob and on the roar and impact flags.
                    Entity target = bawa != null ? bawa : (acid != null ? acid : (fish != null ? fish : (actors.isEmpty() ? null : actors.getFirst())));
                    if (target != null) {
                        var camera = target.position().add(bawa != null ? 45 : 12, bawa != null ? 15 : 5, bawa != null ? 35 : 10);
                        if (target instanceof ProceduralHollowEntity.CustomEntity) camera = target.position().add(30, 14, 32);
                        if (Boolean.getBoolean("bleachcraft.fishboneRoarAudit")) camera = target.position().add(6, 0, 11);
                        if (Boolean.getBoolean("bleachcraft.bawaImpactAudit") && player != null) camera = player.position().add(24, 12, 24);
                        observer.connection.teleport(camera.x, camera.y, camera.z, observer.getYRot(), observer.getXRot());
                    }
                }
            }
            // With no current stage the next is taken; setup runs and the stage names its actors,
            // and the check first runs on a later tick, so the first age it sees is at least 1.
            if (stage == null) {
                stage = stages.poll();
                // An empty queue ends the run successfully through finish.
                if (stage == null) { finish(null); return; }
                stage.setup.run();
                for (Entity actor : actors) actor.setCustomName(Component.literal("Tactical QA|" + stage.name));
                started = level.getGameTime();
                BleachcraftMod.LOGGER.info("Tactical audit {}", stage.name);
                return;
            }
            // Age comes from the level's game time, read after any dimension switch made by setup,
            // so started and the current time come from the same level.
            int age = (int) (level.getGameTime() - started);
            WeaponGuardService.tick(player);
            require(age <= stage.timeout, "Timeout: " + stage.name);
            // In the generated audit, every 100 ticks a progress.json beside the report records
            // the stage, age, passed checks and the last 30 trace entries.
            if (Boolean.getBoolean("bleachcraft.generatedPursuitAudit") && age % 100 == 0) {
                try {
                    var outputPath = java.nio.file.Path.of(System.getProperty("bleachcraft.tacticalAuditOutput", "tactical-audit.json")).toAbsolutePath();
                    var output = outputPath.getParent();
                    Files.createDirectories(output);
                    Files.writeString(output.resolve("progress.json"), new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("stage", stage.name, "age", age, "checks", checks, "recent", trace.subList(Math.max(0, trace.size() - 30), trace.size()))));
                } catch (Exception error) { throw new IllegalStateException(error); }
            }
            // A passing check records the stage name and clears stage so the next one is taken on
            // the following tick.
            if (stage.check.test(age)) { checks.add(stage.name); stage = null; }
        }

		/**
		 * Writes the report and cleans up. Status is passed only when no exception ended the run
		 * and no stage failure was recorded; a write error is only logged so cleanup still runs.
		 * Afterwards terrain, actors, fake players and forced chunks are released, and the server
		 * halts if bleachcraft.tacticalAuditStop is set.
		 */
		void finish(Throwable failure) {
			LinkedHashMap<String, Object> report = new LinkedHashMap<>();
			report.put("status", failure == null && failures.isEmpty() ? "passed" : "failed");
			report.put("checks", checks);
			report.put("failures", failures);
			report.put("trace", trace);
			if (failure != null) {
				report.put("failure", failure.toString());
				report.put("stage", stage == null ? "prepare" : stage.name);
				BleachcraftMod.LOGGER.error("Tactical audit failed", failure);
			}
			try {
				// The report goes to bleachcraft.tacticalAuditOutput, or tactical-audit.json
				// resolved against the working directory.
				java.nio.file.Path out = java.nio.file.Path.of(System.getProperty("bleachcraft.tacticalAuditOutput", "tactical-audit.json")).toAbsolutePath();
				Files.createDirectories(out.getParent());
				Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
			} catch (Exception writeFailure) {
				BleachcraftMod.LOGGER.error("Tactical report", writeFailure);
			}
			terrain.forEach((pos, state) -> level.setBlock(pos, state, 2));
			terrain.clear();
			// active is cleared before cleanup, so later ticks ignore this run even if cleanup
			// throws.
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
			if (Boolean.getBoolean("bleachcraft.tacticalAuditStop"))
				server.halt(false);
		}
	}

	/**
	 * Reads a private field declared on the target's own runtime class, not one inherited from a
	 * superclass; any reflection error becomes an IllegalStateException, so it fails the stage
	 * like a require.
	 */
	private static Object field(Object target, String name) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (Exception failure) {
			throw new IllegalStateException(failure);
		}
	}

	private static void setField(Object target, String name, Object value) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (Exception failure) {
			throw new IllegalStateException(failure);
		}
	}

	/**
	 * Invokes a private method declared on the target's runtime class; the parameter types must
	 * match exactly, with primitives given as int.class, boolean.class and so on.
	 */
	private static Object call(Object target, String name, Class<?>[] types, Object... args) {
		try {
			Method method = target.getClass().getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (Exception failure) {
			throw new IllegalStateException(failure);
		}
	}

	/**
	 * Throws IllegalStateException with the message; the tick handler turns it into a stage or run
	 * failure.
	 */
	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}
}
