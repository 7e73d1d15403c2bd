package net.mcreator.bleachcraft.qa;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.floor;
import static java.lang.Math.sin;

import com.mojang.authlib.GameProfile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.DondochakkaEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.PescheEntity;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.entity.hollow.combat.NeutralDuoCoordinator;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/*
 * Runs scripted hollow combat scenarios on a disposable server when the
 * bleachcraft.tacticalAudit system property is set.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowTacticalAudit {
	private static Run active;

	@SubscribeEvent
	public static void start(ServerStartedEvent event) {
		// Without this property no Run is created and tick does nothing.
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
		// Ticks from any other server are ignored.
		if (active == null || active.server != event.getServer())
			return;
		try {
			active.tick();
		} catch (Throwable error) {
			// In the generated, terrain and spider-duel modes a failing stage is logged and
			// recorded in failures and trace, and only that stage is dropped so later cases still
			// get a result. Every other mode ends the whole run on the first error.
			if ((Boolean.getBoolean("bleachcraft.generatedPursuitAudit")
					|| Boolean.getBoolean("bleachcraft.terrainPursuitAudit")
					|| Boolean.getBoolean("bleachcraft.spiderDuelAudit"))
					&& active.stage != null) {
				active.failures.add(active.stage.name + ": " + error);
				active.trace.add(Map.of("failedStage", active.stage.name, "failure", error.toString()));
				BleachcraftMod.LOGGER.error("Generated pursuit case failed: {}", active.stage.name, error);
				active.stage = null;
			} else {
				active.finish(error);
			}
		}
	}

	private record Stage(String name, Runnable setup, IntPredicate check, int timeout) {
	}

	private static final class Run {
		final MinecraftServer server;
		ServerLevel level;
		Vec3 origin = new Vec3(96.5, 241.0, 96.5);
		final List<Entity> actors = new ArrayList<>();
		final List<ChunkPos> chunks = new ArrayList<>();
		final List<Runnable> releaseGeneratedChunks = new ArrayList<>();
		final Map<String, GeneratedPursuitScenes.Scene> generatedScenes = new HashMap<>();
		/**
		 * Per-actor measurements, keyed by entity id.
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
		SpiderHollowEntity spider;
		/**
		 * Original states of blocks changed through terrainBlock, put back and cleared by reset.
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
		boolean spiderProbe;
		CombatTerrainAudit terrainImpactAudit;
		float roarVictimHealth;
		Vec3 lockedRoarDirection;
		FakePlayer otherPressurePlayer;

		Run(MinecraftServer server) {
			this.server = server;
			this.level = server.overworld();
		}

		void prepare() {
			// The audit refuses to run unless the server is empty and either bound to loopback
			// (dedicated) or opened on the world named by bleachcraft.tacticalClientAuditWorld
			// (integrated).
			require(server.getPlayerList().getPlayers().isEmpty(), "Disposable server must start empty");
			if (server.isDedicatedServer()) {
				require("127.0.0.1".equals(server.getLocalIp()), "Loopback binding required");
			} else {
				require(server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().equals(
						java.nio.file.Path.of(System.getProperty("bleachcraft.tacticalClientAuditWorld", "missing"))
								.toAbsolutePath().normalize()),
						"Unexpected integrated audit world");
			}
			server.setDifficulty(Difficulty.NORMAL, true);
			// Natural spawning is off so only scripted actors take part.
			level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
			if (Boolean.getBoolean("bleachcraft.bawaBreakoutAudit") || Boolean.getBoolean("bleachcraft.bawaReachAudit"))
				origin = new Vec3(96.5, 190.0, 96.5);
			// The terrain and generated modes schedule and return early, so they skip chunk
			// forcing and the flat stone floor.
			if (Boolean.getBoolean("bleachcraft.bawaBreakoutTerrainAudit")) {
				scheduleBawaTerrain();
				return;
			}
			if (Boolean.getBoolean("bleachcraft.generatedPursuitAudit")) {
				scheduleGenerated();
				return;
			}
			// Breakout runs force chunks -6..11 (blocks -96..191); the others force 1..11 (blocks
			// 16..191). Either range covers the stone floor laid below.
			int firstChunk = Boolean.getBoolean("bleachcraft.bawaBreakoutAudit") ? -6 : 1;
			for (int x = firstChunk; x <= 11; x++)
				for (int z = firstChunk; z <= 11; z++) {
					level.getChunk(x, z);
					// Only chunks whose forced flag this call actually changed go into chunks.
					if (level.setChunkForced(x, z, true))
						chunks.add(new ChunkPos(x, z));
				}
			int arenaMin = Boolean.getBoolean("bleachcraft.bawaBreakoutAudit") ? -96 : 32;
			// The floor sits one block under origin.y, so y 240 by default and y 189 in the Bawa
			// modes. Its x/z extent matches the forced chunk range.
			for (int x = arenaMin; x < 176; x++)
				for (int z = arenaMin; z < 176; z++)
					level.setBlock(new BlockPos(x, (int) origin.y - 1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
			if (Boolean.getBoolean("bleachcraft.bawaBreakoutAudit")) {
				scheduleBawaBreakout();
				// The duo follow-up keeps only the three-breakout stage and the duo_bawa_ stages.
				if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit"))
					stages.removeIf(s -> !s.name.equals("bawa_three_consecutive_starter_breakouts")
							&& !s.name.startsWith("duo_bawa_"));
			} else if (Boolean.getBoolean("bleachcraft.bawaReachAudit")) {
				scheduleBawaReach();
				String selected = System.getProperty("bleachcraft.bawaReachCase", "");
				if (!selected.isBlank()) {
					// The reach case is chosen by substring. A blank value keeps every stage, and
					// a value that matches none fails setup.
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
			// putIfAbsent keeps the first recorded state, so repeated edits to one block still
			// restore what was there before the scenario.
			terrain.putIfAbsent(pos, level.getBlockState(pos));
			level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_CLIENTS);
		}

		void reset() {
			clearPressurePlayer();
			if (Boolean.getBoolean("bleachcraft.bawaImpactAudit")) {
				CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
				// Relative to origin this rebuilds a 31 x 31 x 6 stone bed (x -15..15, z 6..36, y
				// -6..-1), 5766 blocks, before each scenario.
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
				// The old fake player is taken out of the UUID map and the level before a new one
				// is made. Each reset uses a fresh random UUID, so no per-player state carries
				// over.
				server.getPlayerList().getPlayersByUUID().remove(player.getUUID());
				level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
			}
			player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "TacticalQa"));
			server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
			// Player info is broadcast before the player is added to the level, so clients know
			// the profile before the entity appears.
			server.getPlayerList().broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
			level.addNewPlayer(player);
			player.connection.markClientLoaded();
			player.setGameMode(GameType.SURVIVAL);
			player.setNoGravity(true);
			player.setInvulnerable(false);
			player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
			player.setHealth(500.0f);
			player.getFoodData().setFoodLevel(10);
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			vars.Race = "Human";
			vars.Rank = "Human";
			vars.BattleMode = false;
			player.getInventory().setItem(player.getInventory().getSelectedSlot(),
					new ItemStack(BleachItems.ASAUCHI.get()));
			// The player starts 5 blocks along +z from origin, and yaw 180 faces -z, back toward
			// the actor spawned at origin.
			player.setPos(origin.add(0.0, 0.0, 5.0));
			player.setYRot(180.0f);
			player.setYHeadRot(180.0f);
			fish = null;
			acid = null;
			bawa = null;
			spider = null;
			hits = 0;
			// -1 means no hit has been counted yet.
			firstHit = -1;
			health = 500.0f;
			parried = false;
			sawDive = false;
		}

		void fish() {
			fish = (FishboneDEntity) BleachEntities.HOLLOW_FISHBONE_D.get().create(level, EntitySpawnReason.COMMAND);
			require(fish != null, "Fishbone factory");
			// A fixed seed keeps random choices repeatable between runs. Actors spawn with AI off,
			// and stages turn it on when needed.
			fish.getRandom().setSeed(42L);
			fish.setNoAi(true);
			fish.setNoGravity(true);
			fish.setPos(origin);
			fish.setTarget(player);
			level.addFreshEntity(fish);
			actors.add(fish);
		}

		void spider() {
			spider = (SpiderHollowEntity) BleachEntities.HOLLOW_SPIDER.get().create(level, EntitySpawnReason.COMMAND);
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
			acid = (AcidwireEntity) BleachEntities.HOLLOW_ACIDWIRE.get().create(level, EntitySpawnReason.COMMAND);
			require(acid != null, "Acidwire factory");
			acid.getRandom().setSeed(42L);
			acid.setNoAi(true);
			acid.setNoGravity(true);
			acid.setPos(origin);
			acid.setOnGround(true);
			acid.setTarget(player);
			level.addFreshEntity(acid);
			actors.add(acid);
			call(acid, "begin", new Class<?>[] { String.class, int.class, boolean.class }, "idle", 0, true);
		}

		void bawa() {
			if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit")) {
				PescheEntity first = (PescheEntity) BleachEntities.HOLLOW_PESCHE.get()
						.create(level, EntitySpawnReason.COMMAND);
				DondochakkaEntity last = (DondochakkaEntity) BleachEntities.HOLLOW_DONDOCHAKKA.get()
						.create(level, EntitySpawnReason.COMMAND);
				require(first != null && last != null, "Duo factory");
				first.setPos(origin.add(-4.0, 0.0, 0.0));
				last.setPos(origin);
				level.addFreshEntity(first);
				level.addFreshEntity(last);
				actors.add(first);
				actors.add(last);
				// Both partners are provoked and paired, then killed with 10000 damage. Exactly
				// one live Bawa must then exist within 64 blocks of origin.
				first.provokeFromPartner(player);
				last.provokeFromPartner(player);
				NeutralDuoCoordinator.in(level).partner(first);
				first.hurtServer(level, level.damageSources().playerAttack(player), 10_000.0f);
				last.hurtServer(level, level.damageSources().playerAttack(player), 10_000.0f);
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
				// Body and head yaw must already match the entity yaw, within 0.01 degrees after
				// wrapping.
				require(abs(Mth.wrapDegrees(bawa.yBodyRot - bawa.getYRot())) < 0.01
								&& abs(Mth.wrapDegrees(bawa.yHeadRot - bawa.getYRot())) < 0.01,
						"Duo spawn skipped native body/head orientation initialization");
				require(bawa.animationClip().equals("spawn")
								&& player.getUUID().equals(bawa.aggressorId()),
						"Duo Bawa lost entrance or aggressor");
			} else {
				bawa = (BawaBawaEntity) BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.COMMAND);
			}
			require(bawa != null, "Bawa factory");
			bawa.getRandom().setSeed(42L);
			bawa.setNoAi(true);
			// A duo-summoned Bawa keeps the position its summon chose.
			if (!Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit"))
				bawa.setPos(origin);
			bawa.setOnGround(true);
			// The duo Bawa is already in the level, so it is added only when it is not there yet.
			if (level.getEntity(bawa.getUUID()) != bawa)
				level.addFreshEntity(bawa);
			actors.add(bawa);
			if (!Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit"))
				bawa.hurtServer(level, bawa.damageSources().playerAttack(player), 1.0f);
			// Health goes back to maximum so the one-point hit above leaves the Bawa undamaged.
			bawa.setHealth(bawa.getMaxHealth());
			// The player stands under the centre of the first headbutt_from_fly region at progress
			// 0.5, but stays at origin height.
			Vec3 head = ((BawaBox) BawaPose.INSTANCE
					.worldRegions("headbutt_from_fly", 0.5, origin, 0.0f)
					.getFirst()).center();
			player.setPos(head.x, origin.y, head.z);
		}

		void scheduleGenerated() {
			for (String biome : new String[] {
					"temperate_forest", "cedar_forest", "redwood_forest", "hueco_mountains"
			})
				for (String composition : new String[] { "fishbone", "acidwire", "pair", "four", "six" }) {
					// The case property is matched as a substring of biome_composition. Left
					// empty, it selects every combination; "pair" alone selects all four pair
					// stages.
					if (!(biome + "_" + composition)
							.contains(System.getProperty("bleachcraft.generatedPursuitCase", ""))) {
						continue;
					}
					int count = composition.equals("six") ? 6
							: composition.equals("four") ? 4 : composition.equals("pair") ? 2 : 1;
					stages.add(new Stage("generated_" + biome + "_" + composition, () -> {
						prepareGenerated(biome, count, false);
						for (int i = 0; i < count; i++) {
							// The acidwire composition uses only Acidwires. Mixed groups put
							// Acidwires on odd indices, so pair = 1+1, four = 2+2 and six = 3+3.
							boolean useAcid = composition.equals("acidwire") || (count > 1 && i % 2 == 1);
							if (useAcid)
								acid();
							else
								fish();
							Monster mob = useAcid ? acid : fish;
							mob.setPos(generatedScenes.get(biome).spawns().get(
									count == 1 ? Integer.getInteger("bleachcraft.generatedPursuitSpawn", 0) : i));
							mob.setNoAi(false);
							mob.setNoGravity(false);
							mob.setOnGround(true);
							mob.setYRot(FishboneCombatReach.facing(mob.position(), player.position()));
							mob.yBodyRot = mob.yHeadRot = mob.getYRot();
							// Each actor gets its own seed (42, 43, ...) so group members do not
							// make identical random choices.
							mob.getRandom().setSeed(42 + i);
							initialPositions.put(mob.getId(), mob.position());
							lastPositions.put(mob.getId(), mob.position());
							previousYaws.put(mob.getId(), mob.yBodyRot);
						}
					}, age -> checkGenerated(age, count), count == 1 ? 802 : 1402));
				}
			// Here the test is reversed: the property must be a substring of the stage suffix. An
			// empty property therefore still selects this stage.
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
				stages.add(new Stage("generated_bawa_mixed_four", () -> {
					prepareGenerated("hueco_mundo_desert", 4, true);
					bawa();
					player.setPos(origin);
					bawa.setPos(generatedScenes.get("hueco_mundo_desert").spawns().getFirst());
					enableGeneratedActor(bawa);
					// Index 1 is an Acidwire and indices 0 and 2 are Fishbones, which with the
					// Bawa makes four actors.
					for (int index = 0; index < 3; index++) {
						if (index == 1)
							acid();
						else
							fish();
						Mob mob = index == 1 ? acid : fish;
						boolean placed = false;
						// Probe points on a 20-block ring around the origin for a clear, visible ground spot
						for (int attempt = 0; attempt < 24; attempt++) {
							// The 24 attempts step 15 degrees around the ring, and each index
							// starts 120 degrees further on. For example, index 2, attempt 0 gives
							// 240 degrees.
							double angle = (index * 8 + attempt) * PI / 12.0;
							Vec3 surface = GeneratedPursuitScenes.surface(level,
									(int) floor(origin.x + cos(angle) * 20.0),
									(int) floor(origin.z + sin(angle) * 20.0));
							mob.setPos(surface);
							Vec3 feet = CombatGroundNavigation.groundPosition(mob, surface);
							// A spot needs standable ground and line of sight to the player, and
							// it must not touch any other actor's box grown by 2 blocks. The mob
							// itself is skipped because it is already in actors.
							if (feet != null && mob.hasLineOfSight(player)
									&& !actors.stream().anyMatch(other -> other != mob
											&& other.getBoundingBox().inflate(2.0)
													.intersects(mob.getBoundingBox()))) {
								mob.setPos(feet);
								placed = true;
								break;
							}
						}
						require(placed, "No clear mixed-species spawn in generated clearing");
						enableGeneratedActor(mob);
					}
				}, age -> checkGenerated(age, 4), 1402));
			}
			// A case filter that matches nothing fails setup instead of running an empty audit.
			require(!stages.isEmpty(), "Generated case filter matched no scenarios");
		}
	}
}
