package net.mcreator.bleachcraft.client.qa;

import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class FightPerfClientAudit {
	private static final String OUTPUT = System.getProperty("bleachcraft.fightPerfAudit", "");
	private static final String SESSION = System.getProperty("bleachcraft.fightPerfSession", "");
	private static final Vec3 CAMERA = new Vec3(18.90, 78.0, 1505.0);
	private static volatile long storySettleTicks;
	/**
	 * The list is replaced as a whole rather than edited. While it is empty, the grouped fixture
	 * check fails its size test.
	 */
	private static volatile List<UUID> sceneActorIds = List.of();
	private static volatile AABB sceneBounds;
	private static Map<String, Object> sceneScope;
	private static long renderedFrames;
	/**
	 * The repeat count defaults to 3 and is clamped to the range 1 to 3.
	 */
	private static final int REPEATS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfRepeats", 3), 1, 3);
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final List<Map<String, Object>> RESULTS = new ArrayList<>();
	private static final List<Scenario> MATRIX = new ArrayList<>();

	private enum State { TITLE, LOAD, CHARACTER_CHOICE, CHARACTER_RACE, CHARACTER_FINISH, CHARACTER_HOME_LOAD,
		CHARACTER_SETTLE, TELEPORT, PRISTINE_SAVE, SCENE_STOP, SCENE_RESTORE, SCENE_LOAD, CHARACTER_SELECT_WAIT,
			SETUP, TRANSFORM, SCENE_READY, WARMUP, SAMPLE_START, SAMPLE, SAMPLE_END, EYE_PAIR_FIDELITY, GROUPED_PROOF, GARMENT_PROOF, DONE }

	private static State state = State.TITLE;
	private static String worldId;
	private static boolean finished, sampling, groupedProofStarted, garmentProofDisarmed;
	private static int groupedProofPhase;
	private static long groupedProofPhaseFrame;
	private static java.nio.file.Path ownedWorldPath;

	/**
	 * The world path, the dimension and the marker file must all match. Any read, parse or
	 * missing-key error, and any mismatch, surfaces as an IllegalStateException.
	 */
	private static void assertOwnedFixture(ServerPlayer sp) {
		var actual = sp.level().getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
		if (ownedWorldPath == null || !actual.equals(ownedWorldPath)
				|| !sp.level().dimension().equals(BleachDimensions.SILBERN))
			throw new IllegalStateException("Scene preparation is restricted to the owned Silbern fixture");
		try {
			var marker = JsonParser
					.parseString(Files.readString(actual.resolve(".bleachcraft-fightperf-qa")))
					.getAsJsonObject();
			if (!SESSION.equals(marker.get("session").getAsString())
					|| !worldId.equals(marker.get("world").getAsString())
					|| !"FightPerfClientAudit".equals(marker.get("owner").getAsString()))
				throw new IllegalStateException("Scene preparation ownership mismatch");
		} catch (Exception e) {
			throw new IllegalStateException("Scene preparation ownership verification failed", e);
		}
	}

	/**
	 * Exactly 10 recorded actors are required. Each must be rendered on the client as a
	 * HumanNpcEntity with npcId "rhea" and no AI.
	 */
	private static void verifyGroupedFixture(Minecraft mc) {
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null
				|| ownedWorldPath == null || !mc.level.dimension().equals(
						BleachDimensions.SILBERN)
				|| !mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath()
						.normalize().equals(ownedWorldPath)
				|| sceneActorIds.size() != 10)
			throw new IllegalStateException("Grouped proof lost the exact owned S2 world");
		for (var id : sceneActorIds) {
			Entity found = null;
			for (var entity : mc.level.entitiesForRendering())
				if (id.equals(entity.getUUID())) {
					found = entity;
					break;
				}
			if (!(found instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc)
					|| !"rhea".equals(npc.npcId()) || !npc.isNoAi())
				throw new IllegalStateException("Grouped proof actor missing or changed: " + id);
		}
	}

	private static void beginGroupedProof(Minecraft mc) throws Exception {
		var s2 = MATRIX.getLast();
		// The last matrix entry must be plain S2: 10 plain actors and no dome, wearer, overdrive,
		// third person or enemies.
		if (!s2.id().equals("S2") || s2.plainCount() != 10 || s2.dome() || s2.wearer()
				|| s2.overdrive() || s2.thirdPerson() || !s2.enemies().isEmpty())
			throw new IllegalStateException("Grouped proof requires the final scene to be exact S2");
		verifyGroupedFixture(mc);
		net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.arm(SESSION, worldId,
				ownedWorldPath, sceneActorIds);
		groupedProofStarted = true;
		groupedProofPhase = 0;
		groupedProofPhaseFrame = renderedFrames;
		try {
			net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuProof.arm(
					SESSION, net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof::gpuReceipt);
			net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.phase(
					net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.Mode.ENGINE_CONTROL,
					null);
		} catch (Throwable failure) {
			endGroupedProof("arm_failure");
			throw failure;
		}
	}

	static final class GarmentProofEnvelope {
		static void validate(List<String> scenarios, int repeats, int warmup, int sample,
				int width, int height, String profile) {
			// The garment proof accepts only this exact envelope. Any other scenario list, repeat
			// count, window or resolution is rejected.
			if (!scenarios.equals(List.of("S2")) || repeats != 1 || warmup != 10
					|| sample != 30 || width != 1920 || height != 1080
					|| (!profile.equals("OFF") && !profile.equals("SOLAS")))
				throw new IllegalStateException(
						"Garment proof requires explicit OFF/SOLAS, 1920x1080, exact S2, repeat1, warmup10/sample30");
		}
	}

	private static String garmentProofProfile() {
		return System.getProperty("bleachcraft.garmentGpuProof.profile", "");
	}

	private static void verifyGarmentFixture(Minecraft mc) throws Exception {
		verifyGroupedFixture(mc);
		// The distinct count rejects a repeated UUID that would still pass the size check of 10.
		if (sceneActorIds.stream().distinct().count() != 10
				|| checkClientActors(mc, false).size() != 10)
			throw new IllegalStateException(
					"Garment proof requires the exact ten distinct recorded S2 actors");
		var marker = JsonParser.parseString(Files.readString(ownedWorldPath.resolve(
				".bleachcraft-fightperf-qa"))).getAsJsonObject();
		if (!SESSION.equals(marker.get("session").getAsString())
				|| !worldId.equals(marker.get("world").getAsString())
				|| !"FightPerfClientAudit".equals(marker.get("owner").getAsString()))
			throw new IllegalStateException("Garment proof ownership marker mismatch");
	}

	private static void beginGarmentProof(Minecraft mc) throws Exception {
		// Every scenario must have closed every repeat first. For example, 1 scenario with 1
		// repeat needs exactly 1 result.
		if (sampling || RESULTS.size() != MATRIX.size() * REPEATS)
			throw new IllegalStateException("Garment proof cannot arm before every timing window closes");
		verifyGarmentFixture(mc);
		var oracle = REPORT.get("irisImmediatePrewarmup");
		// The shader receipt must agree with the requested profile. SOLAS needs a pack in use, and
		// OFF needs none.
		if (!(oracle instanceof Map<?, ?> receipt)
				|| !(receipt.get("packInUse") instanceof Boolean packInUse)
				|| packInUse != garmentProofProfile().equals("SOLAS"))
			throw new IllegalStateException(
					"Garment proof explicit profile differs from actual shader receipt");
		net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof.arm(SESSION, worldId,
				ownedWorldPath, sceneActorIds, garmentProofProfile());
	}

	private static void endGarmentProof(String reason) {
		if (!net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof.requested()
				|| garmentProofDisarmed)
			return;
		Map<String, Object> proof;
		Throwable disarmFailure = null;
		try {
			proof = net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof.disarm(reason);
		} catch (Throwable failure) {
			// If disarm throws, a stand-alone receipt is written that marks the run incomplete and
			// excludes every window. The disarm failure is raised only after that write.
			disarmFailure = failure;
			proof = new LinkedHashMap<>();
			proof.put("schema", "garment-runtime-proof-1");
			proof.put("session", SESSION);
			proof.put("world", worldId);
			proof.put("profile", garmentProofProfile());
			proof.put("requested", true);
			proof.put("complete", false);
			proof.put("coverageComplete", false);
			proof.put("failure", "disarm failed: " + failure);
			proof.put("measurementValid", false);
			proof.put("exclusion", "EXCLUDED_ALL_WINDOWS");
		}
		try {
			REPORT.put("garmentGpuProof", proof);
			Files.createDirectories(java.nio.file.Path.of(OUTPUT));
			Files.writeString(java.nio.file.Path.of(OUTPUT, "garment-gpu-proof.json"),
					json(proof));
		} catch (Exception failure) {
			throw new IllegalStateException("Garment proof terminal receipt failed", failure);
		} finally {
			// The flag is set in finally, so later calls return early even when writing the
			// receipt failed.
			garmentProofDisarmed = true;
		}
		if (disarmFailure != null)
			throw new IllegalStateException("Garment proof disarm failed", disarmFailure);
	}

	@SubscribeEvent
	public static void garmentProofLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// A logout during the garment proof finishes the run as a failure.
		if (state == State.GARMENT_PROOF && !finished)
			finish(Minecraft.getInstance(), new IllegalStateException("Garment proof logout"));
	}

	private static boolean tickGroupedProof(Minecraft mc) throws Exception {
		verifyGroupedFixture(mc);
		net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.frame(renderedFrames);
		net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuProof.poll();
		if (net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.failure() != null)
			throw new IllegalStateException("Grouped proof failed: "
					+ net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.failure());
		// At least one further rendered frame must pass after a phase switch before that phase can
		// count as observed.
		if (renderedFrames <= groupedProofPhaseFrame) return false;
		var observed = switch (groupedProofPhase) {
			case 0 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.phaseObserved("engine_control");
			case 1 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.phaseObserved("resident")
					&& net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.numericObserved()
					&& net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuProof
					.settled();
			case 2 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.phaseObserved("saved_replay");
			case 3 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.faultObserved("reservation_refusal", "engine_control");
			case 4 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.faultObserved("pre_output_stale", "saved_replay");
			default -> false;
		};
		if (!observed) return false;
		net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
				.event("phase_observed_native_call_return", null, groupedProofPhase, 0L);
		groupedProofPhaseFrame = renderedFrames;
		groupedProofPhase++;
		// The phases run in a fixed order: engine control, resident, saved replay, then the two
		// faults. Once phase 4 is observed the counter reaches 5, the default branch ends the
		// proof, and true is returned.
		switch (groupedProofPhase) {
			case 1 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.phase(
					net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.Mode.RESIDENT,
					null);
			case 2 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.phase(
					net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.Mode.SAVED_REPLAY,
					null);
			case 3 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.phase(
					net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.Mode.RESIDENT,
					"reservation_refusal");
			case 4 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.phase(
					net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.Mode.RESIDENT,
					"pre_output_stale");
			default -> {
				endGroupedProof("operational_phases_observed_partial_coverage");
				return true;
			}
		}
		return false;
	}

	/**
	 * The GPU side is disarmed first. If that throws, the CPU proof is still disarmed and its
	 * receipt written before the original failure is rethrown.
	 */
	private static void endGroupedProof(String reason) {
		if (!groupedProofStarted) return;
		try {
			net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuProof.disarm(reason);
		} catch (Throwable e) {
			var proof = net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.disarm(reason);
			REPORT.put("rigidGroupedProof", proof);
			// The flag is cleared before the write, so a second call after a failed write returns
			// early instead of disarming twice.
			groupedProofStarted = false;
			try {
				Files.writeString(Path.of(OUTPUT, "rigid-grouped-proof.json"), json(proof));
			} catch (Exception failure) {
				throw new IllegalStateException("Grouped proof receipt write failed", failure);
			}
			throw e;
		}
		var proof = net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
				.disarm(reason);
		REPORT.put("rigidGroupedProof", proof);
		groupedProofStarted = false;
		try {
			Files.writeString(Path.of(OUTPUT, "rigid-grouped-proof.json"), json(proof));
		} catch (Exception failure) {
			throw new IllegalStateException("Grouped proof receipt write failed", failure);
		}
	}

	@SubscribeEvent
	public static void groupedProofLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		if (!groupedProofStarted) return;
		// The failure is recorded before ending, so the written receipt names the logout.
		net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.fail("logout");
		endGroupedProof("logout");
	}

	private static Map<String, Object> prepareOwnedScene(ServerPlayer sp) {
		assertOwnedFixture(sp);
		observeStorySettle(sp);
		// Preparation is refused until at least 100 settle ticks have been counted.
		if (storySettleTicks < 100L)
			throw new IllegalStateException("Story callbacks have not settled");
		var rules = sp.level().getGameRules();
		if (rules.get(GameRules.SPAWN_MOBS) || rules.get(GameRules.ADVANCE_TIME)
				|| rules.get(GameRules.ADVANCE_WEATHER)
				|| sp.level().getServer().getWeatherData().isRaining()
				|| sp.level().getServer().getWeatherData().isThundering())
			throw new IllegalStateException("Fixture world rules/weather changed before cleanup");
		// The bounds and scope are computed once and then reused, so every later row is checked
		// against the same fixed envelope.
		if (sceneBounds == null) {
			double radius = net.mcreator.bleachcraft.ability.deathdealing.GiftBereichTimeline.radius();
			double centreY = net.mcreator.bleachcraft.ability.deathdealing.GiftBereichTimeline.centreY();
			// The half-extent is at least 22 and otherwise covers the dome radius plus the
			// absolute centre offset. For example, radius 16 and centreY -4 give 20, so 22 is
			// used; radius 30 and centreY 5 give 35.
			double halfExtent = Math.max(22.0, radius + Math.abs(centreY));
			sceneBounds = new AABB(CAMERA, CAMERA).inflate(halfExtent);
			sceneScope = Map.of("schema", 1,
					"origin", vector(CAMERA), "halfExtent", halfExtent,
					"domeRadius", radius, "domeCentreYOffset", centreY,
					"maxPlacementDistance", 22,
					"policy", "bounding-box intersection with fixed all-variant envelope; expected UUIDs remain mandatory everywhere");
		}

		List<Map<String, Object>> removed = new ArrayList<>();
		List<Entity> loaded = new ArrayList<>();
		// Entities are collected first and discarded afterwards, so iteration over the level
		// finishes before any removal.
		for (Entity entity : sp.level().getAllEntities())
			if (entity != sp && inSceneScope(entity)) loaded.add(entity);
		for (Entity entity : loaded) {
			removed.add(Map.of("uuid", entity.getUUID().toString(),
					"type", entity.getType().toString(), "name", entity.getName().getString(),
					"feet", vector(entity.position())));
			// Placed story NPCs are dropped from PlacedNpcs, so the registry no longer lists the
			// discarded UUID.
			if (entity instanceof StoryNpc npc && npc.placed())
				PlacedNpcs.get(sp.level()).forget(entity.getUUID());
			entity.discard();
		}
		return Map.of("settleServerTicks", storySettleTicks, "removed", removed,
				"scope", sceneScope,
				"mobSpawning", false, "policy",
				"once after ordinary character callbacks; any later in-scope contamination fails the row");
	}

		private static boolean inSceneScope(Entity entity) {
			return sceneBounds.intersects(entity.getBoundingBox());
		}

	private static Map<String, Object> prepareSupportedArena(ServerPlayer sp) {
		assertOwnedFixture(sp);
		// The presence of supportedArena in REPORT is the only guard that keeps the backing from
		// being installed twice.
		if (REPORT.containsKey("supportedArena"))
			throw new IllegalStateException("Arena backing may only be installed once before the pristine save");
		int x0 = Mth.floor(CAMERA.x), z0 = Mth.floor(CAMERA.z);
		// With CAMERA.y 78.0 the backing layer is at 76 and the top pavement at 77.
		int floorY = Mth.floor(CAMERA.y) - 2;
		ServerLevel level = sp.level();
		List<BlockState> originalTop = new ArrayList<>();
		int changed = 0, originallyUnsupported = 0;
		// The area spans x0±32 by z0±32 inclusive, which is 65 × 65 = 4225 cells.
		for (int x = x0 - 32; x <= x0 + 32; ++x)
			for (int z = z0 - 32; z <= z0 + 32; ++z) {
				BlockPos floor = new BlockPos(x, floorY, z);
				BlockState top = level.getBlockState(floor.above());
				originalTop.add(top);
				// This counts top cells whose upper face was not sturdy before any backing was
				// placed.
				if (!top.isFaceSturdy(level, floor.above(), Direction.UP)) ++originallyUnsupported;
				// Any non-bedrock block under the pavement is replaced with bedrock.
				if (!level.getBlockState(floor).is(Blocks.BEDROCK)) {
					// UPDATE_CLIENTS sends the change to clients without neighbour updates. A
					// false return means the block was not placed.
					if (!level.setBlock(floor, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS))
						throw new IllegalStateException("Unable to install owned arena backing at " + floor);
					++changed;
				}
			}
		// This second pass walks the same x/z order as the first, so index matches each stored
		// original top block.
		int index = 0;
		for (int x = x0 - 32; x <= x0 + 32; ++x)
			for (int z = z0 - 32; z <= z0 + 32; ++z)
				if (!level.getBlockState(new BlockPos(x, floorY + 1, z)).equals(originalTop.get(index++)))
					throw new IllegalStateException("Arena backing changed original top pavement");

		var receipt = new LinkedHashMap<>(verifySupportedArena(sp));
		receipt.put("changedBlocks", changed);
		receipt.put("topPavementUnchanged", true);
		receipt.put("initiallyUncoveredBackingCells", originallyUnsupported);
		receipt.put("policy", "installed once before pristine snapshot; ordinary AI/powers/damage/flinch remain active; no sampled backing repairs or NPC pinning");
		receipt.put("limitation", "deep craters and their destruction/debris costs are limited by backing; uncovered backing may be visible and must be reviewed in native captures");
		return receipt;
	}

	private static Map<String, Object> verifySupportedArena(ServerPlayer sp) {
		assertOwnedFixture(sp);
		int x0 = Mth.floor(CAMERA.x), z0 = Mth.floor(CAMERA.z);
		int floorY = Mth.floor(CAMERA.y) - 2, verified = 0;
		for (int x = x0 - 32; x <= x0 + 32; ++x)
			for (int z = z0 - 32; z <= z0 + 32; ++z) {
				BlockPos floor = new BlockPos(x, floorY, z);
				BlockState state = sp.level().getBlockState(floor);
				// Bedrock has a negative destroy speed, so any value of 0 or more means the cell
				// can be broken.
				if (!state.is(Blocks.BEDROCK) || state.getDestroySpeed(sp.level(), floor) >= 0.0F)
					throw new IllegalStateException("Owned arena backing is absent or destructible at " + floor);
				++verified;
			}
		return Map.of("schema", 1, "protocol", "supported_arena_v1",
				"material", "minecraft:bedrock", "verified", true,
				"min", List.of(x0 - 32, floorY, z0 - 32),
				"max", List.of(x0 + 32, floorY, z0 + 32),
				"verifiedBlocks", verified, "backingTopBelowPinnedFeet", 1);
	}

	private static boolean isSceneActor(Entity entity) {
		// A recorded actor still counts as part of the scene after leaving the bounds.
		return inSceneScope(entity) || sceneActorIds.contains(entity.getUUID());
	}
	private static List<Map<String, Object>> outsideActors(Iterable<? extends Entity> entities, Entity player) {
		List<Map<String, Object>> outside = new ArrayList<>();
		for (Entity entity : entities)
			if (entity instanceof LivingEntity actor && entity != player && entity.isAlive()
					&& !isSceneActor(entity)) outside.add(actorIdentity(actor, player.position()));
		return outside;
	}

	private static Vec3 sceneSpot(double right, double forward, float yaw) {
		// This rotates the (right, forward) offset by yaw about CAMERA and keeps Y. At yaw 0 the
		// offset is (right, 0, forward); at yaw 90 it is (-forward, 0, right).
		double radians = Math.toRadians(yaw);
		return CAMERA.add(Math.cos(radians) * right - Math.sin(radians) * forward, 0.0,
				Math.sin(radians) * right + Math.cos(radians) * forward);
	}
	private static Vec3 plainSpot(Scenario scenario, int index, float yaw) {
		// Plain actors are spaced 2.4 apart and centred on the view line. With 10 actors, index 0
		// sits at -10.8 and index 9 at +10.8. A single actor sits at 0.
		double right = scenario.plainCount() == 1 ? 0.0
				: (index - (scenario.plainCount() - 1) / 2.0) * 2.4;
		return sceneSpot(right, scenario.plainDistance(), yaw);
	}
	/**
	 * Only block colliders are tested and fluids are ignored. MISS means no block lies between the
	 * two points.
	 */
	private static boolean clearRay(Level level, Entity viewer, Vec3 from, Vec3 to) {
		return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, viewer)).getType() == HitResult.Type.MISS;
	}
	private record Scenario(String id, int plainCount, int plainDistance, boolean dome, boolean wearer,
			boolean overdrive, boolean thirdPerson, List<String> enemies) {}
}
