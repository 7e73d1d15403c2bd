/*
 * Runs an automated check of over-the-shoulder aiming, but only when the system property
 * bleachcraft.shoulderAimAudit names an output directory. A client tick handler drives it as a
 * state machine. From a menu screen it creates a flat creative world, writes a marker file into
 * that world's folder and prepares the server. It then steps through nine cases that pair three
 * shoulder settings with three target distances. In each case it turns the player so the
 * third-person camera faces a target block, records client and server samples, and fires bow shots
 * on the integrated server. Finally it writes everything as JSON and stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.ShoulderAim;
import net.mcreator.bleachcraft.client.ShoulderCamera;
import net.mcreator.bleachcraft.client.lockon.LockOnClientState;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.ShoulderAimServer;
import net.mcreator.bleachcraft.entity.SpiritArrowEntity;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3fc;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class ShoulderAimClientAudit {
	private static final String OUTPUT = System.getProperty("bleachcraft.shoulderAimAudit", "");
	private static final String MARKER = "bleachcraft-qa-owner.json";
	/**
	 * Shoulder step values, chosen by caseIndex / DISTANCES.length, so each shoulder setting runs
	 * all three distances before the next one starts.
	 */
	private static final int[] SHOULDERS = {10, -10, 0};
	private static final double[] DISTANCES = {4, 12, 30};
	/**
	 * Block offsets from the player's foot block, one per entry of DISTANCES; the z offset equals
	 * the nominal distance.
	 */
	private static final int[][] TARGETS = {{-1, 1, 4}, {-1, 1, 12}, {-2, 2, 30}};
	private static final int AIM = 40;
	private static final int LOG = 12;
	private static final int SHOT_GAP = 12;
	private static final int SHOTS = 3;
	private static final int TAIL = 20;
	/**
	 * 40 + 12 + 12 * 3 + 20 = 108 client ticks per case.
	 */
	private static final int CASE_TICKS = AIM + LOG + SHOT_GAP * SHOTS + TAIL;
	/**
	 * The player is teleported here in setup and again at the start of every case.
	 */
	private static final double PX = .5, PY = -60, PZ = .5;
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final List<Map<String, Object>> CASES = new ArrayList<>();
	/**
	 * Filled by work that runs on the server thread, hence the synchronized wrappers; finish
	 * copies them while holding each list's lock.
	 */
	private static final List<Map<String, Object>> SERVER_SAMPLES = Collections.synchronizedList(new ArrayList<>());
	private static final List<Map<String, Object>> SHOT_RESULTS = Collections.synchronizedList(new ArrayList<>());
	private static int menuTicks, worldTicks;
	private static int caseIndex = -1, caseTick;
	private static boolean created, finished;
	private static String worldId;
	private static Map<String, Object> current;
	private static List<Map<String, Object>> clientSamples;

	private ShoulderAimClientAudit() {}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// With no output property the handler never does anything, and once finish has run it
		// stops again, so finish runs only once.
		if (OUTPUT.isEmpty() || finished) return;
		Minecraft mc = Minecraft.getInstance();
		try {
			if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
				// Waits more than 80 ticks on a screen before creating the world, and does so
				// once; the same counter keeps running afterwards, so the world must open before
				// it passes 4800.
				if (!created && mc.gui.screen() != null && ++menuTicks > 80) createWorld(mc);
				if (created && ++menuTicks > 4800) throw new IllegalStateException("World never opened");
				return;
			}
			// Keeps the game from pausing and closes any screen so client ticks keep advancing
			// while unattended.
			mc.options.pauseOnLostFocus = false;
			if (mc.gui.screen() != null) mc.gui.setScreen(null);
			worldTicks++;
			// Marker at world tick 1, server setup at tick 40, cases from tick 80 on.
			if (worldTicks == 1) markWorld(mc);
			if (worldTicks == 40) setup(mc);
			if (worldTicks < 80) return;
			runCase(mc);
			// Nine cases take 9 * 108 = 972 ticks after tick 80, well inside this limit.
			if (worldTicks > 6000) throw new IllegalStateException("Audit timeout");
		} catch (Throwable x) {
			// Any exception ends the audit with status failed, but the partial report is still
			// written.
			finish(mc, x);
		}
	}

	private static void createWorld(Minecraft mc) {
		// Set before the call so a later tick cannot start a second world.
		created = true;
		worldId = "AimQa-" + System.currentTimeMillis();
		REPORT.put("world", worldId);
		mc.createWorldOpenFlows().createFreshLevel(worldId,
				new LevelSettings("Aim QA", GameType.CREATIVE, LevelSettings.DifficultySettings.DEFAULT,
						true, WorldDataConfiguration.DEFAULT),
				WorldOptions.defaultWithRandomSeed(),
				registries -> registries.lookupOrThrow(Registries.WORLD_PRESET)
						.getOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
				mc.gui.screen());
	}

	private static void markWorld(Minecraft mc) throws Exception {
		Path root = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
		REPORT.put("world_path", root.toString());
		// Tags the world folder with a small JSON note marking it as disposable, with the creation
		// time in milliseconds.
		Files.writeString(root.resolve(MARKER), "{\"owner\":\"ShoulderAimClientAudit\",\"task\":\"shoulder-aim-convergence-2026-10-13\",\"disposable\":true,\"created\":" + System.currentTimeMillis() + "}");
	}

	private static void setup(Minecraft mc) {
		// Runs on the server thread with command output suppressed; every entity except players is
		// removed so stray mobs cannot block the shots.
		server(mc, sp -> {
			MinecraftServer server = sp.level().getServer();
			CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
			server.getCommands().performPrefixedCommand(source, "time set noon");
			server.getCommands().performPrefixedCommand(source, "weather clear");
			server.getCommands().performPrefixedCommand(source, "kill @e[type=!player]");
			sp.setGameMode(GameType.CREATIVE);
			sp.teleportTo(sp.level(), PX, PY, PZ, Set.of(), 0, 0, true);
		});
	}

	private static void runCase(Minecraft mc) throws Exception {
		// A new case starts on the first call, when caseIndex is still -1, and after each 108
		// ticks; the finished case is stored first.
		if (caseIndex < 0 || caseTick >= CASE_TICKS) {
			if (current != null) closeCase();
			caseIndex++;
			caseTick = 0;
			// 3 * 3 = 9 cases, so index 9 ends the run.
			if (caseIndex >= SHOULDERS.length * DISTANCES.length) {
				finish(mc, null);
				return;
			}
			openCase(mc);
		}
		// Example: caseIndex 4 gives SHOULDERS[1] = -10 and distance index 1, i.e. the 12-block
		// target.
		int shoulder = SHOULDERS[caseIndex / DISTANCES.length];
		Vec3 target = target(caseIndex % DISTANCES.length);
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		mc.setCameraEntity(mc.player);
		Camera camera = mc.gameRenderer.mainCamera();
		if (camera.isInitialized()) {
			Vec3 cam = camera.position();
			// The angles are computed from the camera position, not the eye, so the camera's own
			// ray passes through the target; the samples then measure how far the eye-based aim
			// strays.
			float[] want = lookAt(cam, target);
			// Adding the wrapped difference keeps yaw continuous. Example: current 350, wanted -5,
			// wrapDegrees(-355) = 5, so yaw becomes 355 instead of jumping to -5.
			float yaw = mc.player.getYRot() + Mth.wrapDegrees(want[0] - mc.player.getYRot());
			mc.player.setYRot(yaw);
			mc.player.setXRot(want[1]);
			// Setting the previous-tick rotations too makes the interpolated rotation equal the
			// new one at once.
			mc.player.yRotO = yaw;
			mc.player.xRotO = want[1];
			mc.player.setYHeadRot(yaw);
		}
		// Samples from tick 34 to 107, giving 74 client samples per case.
		if (caseTick >= 34) clientSamples.add(sample(mc, camera, target, shoulder));
		if (caseTick >= 34) {
			// The lambda runs later on the server thread, so the case index is captured now.
			int caseId = caseIndex;
			server(mc, sp -> SERVER_SAMPLES.add(serverSample(sp, target, caseId)));
		}
		// Shots fire at case ticks 52, 64 and 76; the division test stops after three.
		int shot = caseTick - AIM - LOG;
		if (shot >= 0 && shot % SHOT_GAP == 0 && shot / SHOT_GAP < SHOTS) {
			int caseId = caseIndex;
			int shotIndex = shot / SHOT_GAP;
			server(mc, sp -> SHOT_RESULTS.add(fire(sp, target, caseId, shotIndex)));
		}
		caseTick++;
	}

	/**
	 * Example: the foot block is (0, -60, 0), so TARGETS[0] gives block (-1, -59, 4) and the point
	 * (-0.5, -58.5, 4.0). That is centred in x and y but lies on the block's low-z face, the side
	 * facing the player.
	 */
	private static Vec3 target(int distanceIndex) {
		int[] t = TARGETS[distanceIndex];
		BlockPos foot = BlockPos.containing(PX, PY, PZ);
		BlockPos block = foot.offset(t[0], t[1], t[2]);
		return new Vec3(block.getX() + .5, block.getY() + .5, block.getZ());
	}

	private static void openCase(Minecraft mc) {
		int shoulder = SHOULDERS[caseIndex / DISTANCES.length];
		int distanceIndex = caseIndex % DISTANCES.length;
		ShoulderCamera.option().set(shoulder);
		current = new LinkedHashMap<>();
		current.put("case", caseIndex);
		current.put("shoulder_steps", shoulder);
		current.put("nominal_distance", DISTANCES[distanceIndex]);
		Vec3 target = target(distanceIndex);
		current.put("target", vec(target));
		clientSamples = new ArrayList<>();
		current.put("client_samples", clientSamples);
		// Moving 0.5 back into the block makes the containing position the target block itself.
		BlockPos block = BlockPos.containing(target.x, target.y, target.z + .5);
		server(mc, sp -> {
			ServerLevel level = sp.level();
			// Clears all three target positions so that only this case's block stands.
			for (int i = 0; i < TARGETS.length; i++) {
				Vec3 t = target(i);
				level.setBlockAndUpdate(BlockPos.containing(t.x, t.y, t.z + .5), Blocks.AIR.defaultBlockState());
			}
			level.setBlockAndUpdate(block, Blocks.TARGET.defaultBlockState());
			// Removes old arrows so the new-arrow search in fire starts from an empty area.
			for (SpiritArrowEntity arrow : level.getEntitiesOfClass(SpiritArrowEntity.class, sp.getBoundingBox().inflate(64)))
				arrow.discard();
			// Keeps the current rotation so the aim carried over from the last tick survives the
			// reset.
			sp.teleportTo(level, PX, PY, PZ, Set.of(), sp.getYRot(), sp.getXRot(), true);
		});
	}

	private static void closeCase() {
		CASES.add(current);
		current = null;
	}

	/**
	 * Records camera and aim state for one client tick, together with miss measurements of the
	 * camera ray, the vanilla look vector and the ShoulderAim look, each against the target and
	 * measured from the eye.
	 */
	private static Map<String, Object> sample(Minecraft mc, Camera camera, Vec3 target, int shoulder) {
		LocalPlayer player = mc.player;
		Map<String, Object> s = new LinkedHashMap<>();
		s.put("tick", caseTick);
		s.put("camera_type", mc.options.getCameraType().name());
		s.put("camera_entity_is_player", mc.getCameraEntity() == player);
		s.put("applied_shift", ShoulderCamera.appliedShift());
		s.put("lock_on", LockOnClientState.isLocked());
		s.put("camera_initialized", camera.isInitialized());
		s.put("camera_entity_ok", camera.entity() == player);
		s.put("active", ShoulderAim.active(player));
		Vector3fc f = camera.forwardVector();
		Vec3 forward = new Vec3(f.x(), f.y(), f.z());
		Vec3 cam = camera.position();
		s.put("camera_pos", vec(cam));
		s.put("camera_forward", vec(forward));
		s.put("camera_ray_miss_at_target", round(rayMiss(cam, forward, target)));
		Vec3 eye = player.getEyePosition(1);
		s.put("eye", vec(eye));
		Vec3 dir = ShoulderAim.direction(player, 1);
		// A null direction is written as null; serializeNulls keeps such keys in the JSON.
		s.put("converged_direction", dir == null ? null : vec(dir));
		s.put("client_rot", new double[]{round(player.getYRot()), round(player.getXRot())});
		float[] corrected = ShoulderAim.serverRotation(player);
		s.put("corrected_rot", corrected == null ? null : new double[]{round(corrected[0]), round(corrected[1])});
		float[] ideal = lookAt(eye, target);
		s.put("ideal_eye_rot", new double[]{round(ideal[0]), round(ideal[1])});
		s.put("client_look_miss", miss(eye, player.getLookAngle(), eye, target));
		s.put("client_helper_miss", miss(eye, ShoulderAim.look(player, 1), eye, target));
		return s;
	}

	private static Map<String, Object> serverSample(ServerPlayer sp, Vec3 target, int caseId) {
		Map<String, Object> s = new LinkedHashMap<>();
		s.put("case", caseId);
		s.put("server_tick", sp.level().getGameTime());
		s.put("server_rot", new double[]{round(sp.getYRot()), round(sp.getXRot())});
		s.put("server_head_rot", round(sp.getYHeadRot()));
		Vec3 eye = sp.getEyePosition(1);
		s.put("server_eye", vec(eye));
		float[] ideal = lookAt(eye, target);
		s.put("ideal_rot", new double[]{round(ideal[0]), round(ideal[1])});
		Vec3 look = sp.getLookAngle();
		s.put("look_miss", miss(eye, look, eye, target));
		// Traces 64 blocks along the look vector against block outlines, ignoring fluids, and
		// reports the hit block's description id and the hit point.
		BlockHitResult hit = sp.level().clip(new ClipContext(eye, eye.add(look.scale(64)),
				ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, sp));
		s.put("look_ray_hits", hit.getType() == HitResult.Type.MISS ? "miss"
				: sp.level().getBlockState(hit.getBlockPos()).getBlock().getDescriptionId() + " " + vec(hit.getLocation()));
		Vec3 aim = ShoulderAimServer.aimDirection(sp);
		Vec3 point = ShoulderAimServer.aimPoint(sp);
		s.put("server_aim_point", point == null ? null : vec(point));
		s.put("aim_direction_miss", miss(eye, aim, eye, target));
		return s;
	}

	private static Map<String, Object> fire(ServerPlayer sp, Vec3 target, int caseId, int shotIndex) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("case", caseId);
		r.put("shot", shotIndex);
		r.put("server_rot", new double[]{round(sp.getYRot()), round(sp.getXRot())});
		ServerLevel level = sp.level();
		// Removes this persistent-data entry before each release, so every shot starts without it.
		sp.getPersistentData().remove("bc_quincy_bow_cd");
		// IDs of arrows that already exist, so that the one spawned by the release below can be
		// told apart.
		Set<Integer> before = new HashSet<>();
		for (SpiritArrowEntity arrow : level.getEntitiesOfClass(SpiritArrowEntity.class, sp.getBoundingBox().inflate(64)))
			before.add(arrow.getId());
		ItemStack bow = new ItemStack(BleachItems.BOW_SPIRIT_DEFAULT.get());
		// Uses a fresh bow stack each time and releases it with a remaining use time of 0.
		boolean released = bow.getItem().releaseUsing(bow, level, sp, 0);
		r.put("released", released);
		// Only the first new arrow within 8 blocks is recorded.
		for (SpiritArrowEntity arrow : level.getEntitiesOfClass(SpiritArrowEntity.class, sp.getBoundingBox().inflate(8))) {
			if (before.contains(arrow.getId())) continue;
			Vec3 start = arrow.position();
			Vec3 v = arrow.getDeltaMovement();
			r.put("arrow_start", vec(start));
			r.put("arrow_velocity", vec(v));
			r.put("arrow_no_gravity", arrow.isNoGravity());
			// The arrow's start point and initial velocity form the ray; the eye fixes the
			// measuring plane.
			r.put("arrow_miss", miss(start, v, sp.getEyePosition(1), target));
			break;
		}
		// Each weapon id that yields a hitscan ray gets origin and miss keys named after the part
		// after the colon, for example hitscan_miss_bow_spirit_default; a null ray adds nothing.
		for (String weapon : new String[]{"bleachcraft:bow_spirit_default", "bleachcraft:gun_quincy_ak47"}) {
			Vec3[] ray = QuincyBasicCombatService.auditHitscanRay(sp, weapon);
			if (ray == null) continue;
			String key = weapon.substring(weapon.indexOf(':') + 1);
			r.put("hitscan_origin_" + key, vec(ray[0]));
			r.put("hitscan_miss_" + key, miss(ray[0], ray[1], sp.getEyePosition(1), target));
		}
		return r;
	}

	// Offset of the ray from the target where it crosses the vertical plane through the target facing the eye.
	private static Map<String, Object> miss(Vec3 origin, Vec3 dir, Vec3 eye, Vec3 target) {
		Map<String, Object> m = new LinkedHashMap<>();
		// n is the horizontal unit vector from eye to target. Example: eye (0,0,0), target
		// (0,0,10), dir (0.1,0,1) gives n (0,0,1), t = 10, crossing (1,0,10), offset (1,0,0),
		// right (-1,0,0), so lateral = -1.
		Vec3 n = new Vec3(target.x - eye.x, 0, target.z - eye.z).normalize();
		double denom = dir.dot(n);
		// A ray parallel to the plane never crosses it, so only the parallel flag is recorded.
		if (Math.abs(denom) < 1e-9) { m.put("parallel", true); return m; }
		double t = target.subtract(origin).dot(n) / denom;
		Vec3 cross = origin.add(dir.scale(t));
		Vec3 off = cross.subtract(target);
		Vec3 right = new Vec3(-n.z, 0, n.x);
		m.put("lateral", round(off.dot(right)));
		m.put("vertical", round(off.y));
		m.put("total", round(Math.sqrt(Mth.square(off.dot(right)) + off.y * off.y)));
		// The angle between the ray and the direction from its origin to the target; the clamp
		// keeps acos inside its domain despite rounding.
		m.put("angle_deg", round(Math.toDegrees(Math.acos(Mth.clamp(dir.normalize().dot(target.subtract(origin).normalize()), -1, 1)))));
		return m;
	}

	/**
	 * Perpendicular distance from the point to the infinite line. Example: origin 0, dir (0,0,1),
	 * point (3,4,10) leaves the remainder (3,4,0), length 5.
	 */
	private static double rayMiss(Vec3 origin, Vec3 dir, Vec3 point) {
		Vec3 d = dir.normalize();
		Vec3 to = point.subtract(origin);
		return to.subtract(d.scale(to.dot(d))).length();
	}

	/**
	 * Returns yaw and pitch in Minecraft's convention, where yaw 0 faces +z and looking up gives
	 * negative pitch. Example: d = (0,1,1) gives yaw 0 and pitch -45.
	 */
	private static float[] lookAt(Vec3 from, Vec3 to) {
		Vec3 d = to.subtract(from);
		double h = Math.sqrt(d.x * d.x + d.z * d.z);
		return new float[]{(float) Math.toDegrees(Math.atan2(-d.x, d.z)),
				(float) -Math.toDegrees(Math.atan2(d.y, h))};
	}

	private static double[] vec(Vec3 v) {
		return new double[]{round(v.x), round(v.y), round(v.z)};
	}

	/**
	 * Four decimals, e.g. 1.234567 becomes 1.2346.
	 */
	private static double round(double v) {
		return Math.round(v * 10000) / 10000.;
	}

	/**
	 * Queues the work on the integrated server instead of running it now. The player is looked up
	 * by UUID when the task runs, and the work is skipped if that player is gone.
	 */
	private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
		IntegratedServer server = mc.getSingleplayerServer();
		UUID id = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer sp = server.getPlayerList().getPlayer(id);
			if (sp != null) work.accept(sp);
		});
	}

	private static void finish(Minecraft mc, Throwable failure) {
		// Set first so that ticks after this one return at once, even if writing the report fails.
		finished = true;
		if (current != null) closeCase();
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Shoulder aim audit", failure);
		}
		REPORT.put("cases", CASES);
		synchronized (SERVER_SAMPLES) {
			REPORT.put("server_samples", new ArrayList<>(SERVER_SAMPLES));
		}
		synchronized (SHOT_RESULTS) {
			REPORT.put("shots", new ArrayList<>(SHOT_RESULTS));
		}
		try {
			// A failure to write the report is only logged, and the client is stopped either way.
			Files.createDirectories(Path.of(OUTPUT));
			Files.writeString(Path.of(OUTPUT).resolve("shoulder-aim-audit.json"),
					new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(REPORT));
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Shoulder aim audit report", e);
		}
		mc.stop();
	}
}
