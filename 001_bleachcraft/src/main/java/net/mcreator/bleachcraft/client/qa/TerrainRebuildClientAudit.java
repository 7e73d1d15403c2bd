package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.vfx.TerrainRebuildClient;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.combat.terrain.TerrainRebuildService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * In-game QA for the combat terrain destruction and rebuild: a flat arena is
 * built around the player, every destruction move is fired once (slam,
 * fissure, gouge, blast, claws, beam, impact, cut, beam hold), the holes and
 * the rising ground are filmed from five armor-stand cameras, and after the
 * rebuild the arena is compared block for block against its original state.
 * <p>
 * All commands run on the singleplayer integrated server. Active only with
 * {@code -Dbleachcraft.terrainRebuildAudit=<dir>}; without the property it
 * does nothing.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class TerrainRebuildClientAudit {
	/**
	 * An empty default keeps the whole audit inactive, because tick returns at once when this is
	 * empty.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.terrainRebuildAudit", "");

	/** The arena ground's surface block (grass). */
	private static final int FLOOR_Y = 160;

	/** Half width of the arena: X -30..30, Z -30..30 around the origin. */
	private static final int HALF = 30;

	private static final String DUMMY = "tr_dummy";

	/**
	 * Each row holds a camera name, its position as an offset from the origin, and the point it
	 * faces as another offset from the origin.
	 */
	private static final Object[][] CAMERAS = {
			{"side", new double[]{13.0, 7.0, 2.0}, new double[]{0.0, -1.0, 10.0}},
			{"low", new double[]{5.0, 1.2, 4.0}, new double[]{0.0, -1.5, 10.0}},
			{"high", new double[]{0.0, 22.0, -6.0}, new double[]{0.0, -1.0, 8.0}},
			{"wide", new double[]{-26.0, 16.0, -14.0}, new double[]{0.0, -1.0, 8.0}},
			{"wall", new double[]{7.0, 4.0, 14.0}, new double[]{0.0, 3.0, 24.0}}};

	/**
	 * Maps a client tick to its actions, run in the order they were added when the tick counter
	 * reaches that key.
	 */
	private static final TreeMap<Integer, List<Consumer<Minecraft>>> EVENTS = new TreeMap<>();
	/**
	 * Read with floorEntry, so a camera name stays in effect from its tick until the next entry;
	 * tick 0 makes "wide" the default.
	 */
	private static final TreeMap<Integer, String> VIEW = new TreeMap<>();
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final List<String> SHOTS = new ArrayList<>();

	/** Arena blocks above and below the floor as the audit found them intact. */
	private static final Map<BlockPos, BlockState> BEFORE = new LinkedHashMap<>();

	/**
	 * Volatile because arena assigns it on the server thread while the client tick thread reads it
	 * in cameras, grab and height.
	 */
	private static volatile Vec3 origin;
	private static int ticks;
	/**
	 * Counts screenshots still being written; it rises on the client tick and falls in the
	 * Screenshot callback, which mc.execute also runs on the client thread.
	 */
	private static int pending;
	private static int settle;
	private static int end;
	private static boolean finished;

	private TerrainRebuildClientAudit() {
	}

	/** Schedules the audit timeline in client ticks. */
	private static void plan() {
		// Arena and cameras — after load and respawn have settled.
		at(40, TerrainRebuildClientAudit::arena);
		at(60, TerrainRebuildClientAudit::cameras);
		// Record the intact arena before anything is destroyed.
		at(70, mc -> server(mc, TerrainRebuildClientAudit::snapshot));
		view(0, "wide");

		// All moves at once, then frames of the holes from every camera.
		at(80, mc -> server(mc, TerrainRebuildClientAudit::dig));
		// Each camera's frame lands two ticks after the previous one, for example 86, 88, 90 and
		// 92 at t=86, so every view switch one tick earlier gets its own tick.
		final int[] holes = {86, 96, 108, 130};
		final String[] four = {"side", "high", "wide", "low"};
		for (int t : holes) {
			for (int c = 0; c < 4; c++) {
				shot(t + c * 2, "1_holes_t" + t + "_" + four[c], four[c]);
			}
		}
		shot(140, "1_holes_wall", "wall");

		// Ground truth over time: block and rebuild record at fixed probe
		// positions around the slam site.
		final int[][] probes = {{0, -1, 6}, {-9, -1, 5}, {-5, -1, 13}, {1, -1, 15}, {0, -2, 6}, {0, 0, 6}};
		// Tick 79 is read one tick before dig at 80, which gives the intact baseline for each
		// probe.
		for (int t : new int[]{79, 84, 100, 150, 214, 222, 230, 240, 300}) {
			at(t, mc -> server(mc, sp -> {
				StringBuilder out = new StringBuilder();
				for (int[] q : probes) {
					BlockPos p = BlockPos.containing(origin).offset(q[0], q[1], q[2]);
					String rec = TerrainRebuildService.describe(sp.level(), p);
					out.append(q[0]).append(',').append(q[1]).append(',').append(q[2]).append('=')
							.append(sp.level().getBlockState(p).getBlock().getDescriptionId()
									.replace("block.minecraft.", ""))
							.append(rec == null ? "" : " [" + rec.replace("Block{minecraft:", "").replace("}", "") + "]")
							.append("; ");
				}
				// The key carries both the game time and the planned tick, so the report shows how
				// server time lines up with the client schedule.
				REPORT.put("probe_t" + sp.level().getGameTime() % 100000L + "_" + t, out.toString());
			}));
		}

		// Put the player back on the ground at the slam site and note its game mode.
		at(120, mc -> server(mc, sp -> {
			Vec3 floor = MoveDestruction.ground(sp.level(),
					origin.add(1.5, 0.0, 10.0), 6);
			REPORT.put("player_mode", sp.gameMode.getGameModeForPlayer() + " flying " + sp.getAbilities().flying);
			if (floor != null) {
				sp.teleportTo(sp.level(), floor.x, floor.y, floor.z, Set.of(), 0.0f, 0.0f, false);
			}
		}));

		// State while the player and the dummy stand in the hole.
		at(150, mc -> server(mc, sp -> {
			REPORT.put("pending_in_hole", TerrainRebuildService.pending(sp.level()));
			REPORT.put("dummy_in_hole", height(dummy(sp)));
			REPORT.put("player_in_hole", height(sp));
		}));
		for (int t : new int[]{188, 198, 208}) {
			shot(t, "2_warning_t" + t + "_low", "low");
			shot(t + 2, "2_warning_t" + (t + 2) + "_side", "side");
		}

		// The ground rises: frames from three cameras.
		for (int t = 214; t <= 262; t += 6) {
			shot(t, String.format(java.util.Locale.ROOT, "3_rise_t%03d_low", t), "low");
			shot(t + 2, String.format(java.util.Locale.ROOT, "3_rise_t%03d_side", t + 2), "side");
			shot(t + 4, String.format(java.util.Locale.ROOT, "3_rise_t%03d_wall", t + 4), "wall");
		}
		// Heights of the dummy and the player while the ground rises.
		for (int t = 212; t <= 260; t += 4) {
			// A per-iteration copy, because the lambda cannot capture the changing loop variable.
			int tick = t;
			at(t, mc -> server(mc, sp -> REPORT.put("ride_t" + tick,
					"dummy " + height(dummy(sp)) + ", player " + height(sp))));
		}
		// Client-side ghost blocks while the ground rises.
		at(225, mc -> REPORT.put("ghosts_t225", TerrainRebuildClient.ghosts()));
		at(235, mc -> REPORT.put("ghosts_t235", TerrainRebuildClient.ghosts()));

		// The rebuilt arena.
		final String[] five = {"side", "high", "wide", "low", "wall"};
		for (int c = 0; c < 5; c++) {
			shot(290 + c * 2, "4_rebuilt_" + five[c], five[c]);
		}
		at(320, mc -> server(mc, sp -> {
			REPORT.put("pending_after", TerrainRebuildService.pending(sp.level()));
			REPORT.put("dummy_after", height(dummy(sp)));
			REPORT.put("player_after", height(sp));
			// Where does the arena differ from the original now?
			int differ = 0;
			List<String> samples = new ArrayList<>();
			for (Map.Entry<BlockPos, BlockState> e : BEFORE.entrySet()) {
				BlockState now = sp.level().getBlockState(e.getKey());
				// The floor directly under the wall is not counted.
				BlockPos rel = e.getKey().subtract(BlockPos.containing(origin));
				// This skips the arena floor one block below the origin under the wall's
				// footprint, X -5..5 and Z 23..26 relative to the origin.
				if (rel.getY() == -1 && Math.abs(rel.getX()) <= 5 && rel.getZ() >= 23 && rel.getZ() <= 26) {
					continue;
				}
				// Identity comparison works because Minecraft shares one instance per block state.
				if (now == e.getValue()) {
					continue;
				}
				differ++;
				// Only the first 20 differences are kept as samples, while the count covers every
				// differing block.
				if (samples.size() < 20) {
					samples.add(e.getKey().subtract(BlockPos.containing(origin)).toShortString()
							+ " " + e.getValue() + " -> " + now);
				}
			}
			REPORT.put("arena_blocks_checked", BEFORE.size());
			REPORT.put("arena_blocks_differing", differ);
			REPORT.put("arena_differing_samples", samples);
		}));
		end = 330;
	}

	/** Fix the time and weather, stop mob spawning, flatten a 61×61 arena, pose the player on its surface, place the motionless dummy. */
	private static void arena(Minecraft mc) {
		command(mc, "time set noon");
		command(mc, "weather clear");
		command(mc, "gamerule doDaylightCycle false");
		command(mc, "gamerule doMobSpawning false");
		command(mc, "kill @e[type=armor_stand,tag=tr_cam]");
		command(mc, "kill @e[tag=tr_dummy]");
		server(mc, sp -> {
			ServerLevel level = sp.level();
			MinecraftServer server = level.getServer();
			level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION.get(), true, server);
			level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION_REBUILD.get(), true, server);
			level.getGameRules().set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);
			CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
			CombatImpactConfig.REBUILD_DELAY_SECONDS.set(5);

			// The origin is centred on the player's block one above the grass; for example, a
			// player at X 12.7 gives X 12.5 and Y 161.0.
			Vec3 o = new Vec3(Math.floor(sp.getX()) + 0.5, FLOOR_Y + 1.0, Math.floor(sp.getZ()) + 0.5);
			int x = (int) Math.floor(o.x);
			int z = (int) Math.floor(o.z);
			CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
			// Stone, dirt and grass layers, one fill command per block layer.
			String[] fills = {"fill %d %d %d %d %d %d minecraft:stone",
					"fill %d %d %d %d %d %d minecraft:dirt", "fill %d %d %d %d %d %d minecraft:grass_block"};
			// Stone runs from Y 154 to 157, dirt from 158 to 159 and grass at 160.
			int[][] layers = {{FLOOR_Y - 6, FLOOR_Y - 3}, {FLOOR_Y - 2, FLOOR_Y - 1}, {FLOOR_Y, FLOOR_Y}};
			for (int i = 0; i < fills.length; i++) {
				for (int y = layers[i][0]; y <= layers[i][1]; y++) {
					// One command per Y layer keeps each fill at 61×61 = 3721 blocks.
					server.getCommands().performPrefixedCommand(source, String.format(java.util.Locale.ROOT, fills[i], x - HALF, y, z - HALF, x + HALF, y, z + HALF));
				}
			}
			// Clear the air above the field.
			for (int y = FLOOR_Y + 1; y <= FLOOR_Y + 14; y++) {
				// Air is filled up to Y 174, above the highest position in the snapshot, Y 170.
				server.getCommands().performPrefixedCommand(source, String.format(java.util.Locale.ROOT, "fill %d %d %d %d %d %d minecraft:air", x - HALF, y, z - HALF, x + HALF, y, z + HALF));
			}
			// A stone brick wall south of the slam site.
			server.getCommands().performPrefixedCommand(source, String.format(java.util.Locale.ROOT, "fill %d %d %d %d %d %d minecraft:stone_bricks", x - 5, FLOOR_Y + 1, z + 23, x + 5, FLOOR_Y + 8, z + 26));

			// Poppies and short grass on a grid around the slam site.
			for (int dx = -4; dx <= 4; dx += 2) {
				for (int dz = 7; dz <= 13; dz += 2) {
					// Bit 2 of dx+dz alternates the plants; for example, dx=-4, dz=9 gives 5, so a
					// poppy, and dz=7 gives 3, so short grass.
					level.setBlock(new BlockPos(x + dx, FLOOR_Y + 1, z + dz),
							((dx + dz) & 2) == 0 ? Blocks.POPPY.defaultBlockState() : Blocks.SHORT_GRASS.defaultBlockState(), 3);
				}
			}

			server.getCommands().performPrefixedCommand(source, "gamemode survival Dev");
			sp.getAbilities().flying = false;
			sp.onUpdateAbilities();
			sp.teleportTo(level, o.x + 1.5, o.y, o.z + 10.0, Set.of(), 0.0f, 0.0f, false);

			// The dummy: a silent villager held in place by slowness and resistance.
			Villager dummy = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
			if (dummy != null) {
				// Level 255 effects for 1200 ticks (60 s) last well past the end of the timeline
				// at tick 330.
				dummy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 1200, 255, false, false));
				dummy.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 255, false, false));
				dummy.setSilent(true);
				dummy.setPersistenceRequired();
				dummy.addTag(DUMMY);
				dummy.snapTo(o.x - 1.0, o.y, o.z + 10.0, 180.0f, 0.0f);
				REPORT.put("dummy_spawned", level.addFreshEntity(dummy));
			}
			// The origin is published last, so cameras at tick 60 throws, and the audit is
			// reported as failed, if the arena lambda has not run on the server yet.
			origin = o;
			REPORT.put("origin_block", BlockPos.containing(o).toShortString());
		});
	}

	private static void snapshot(ServerPlayer sp) {
		BlockPos o = BlockPos.containing(origin);
		// This covers ±28 around the origin, inside the ±30 arena, and Y 154..170: 57×57×17 =
		// 55233 positions.
		for (int dx = -28; dx <= 28; dx++) {
			for (int dz = -28; dz <= 28; dz++) {
				for (int dy = -7; dy <= 9; dy++) {
					BlockPos p = o.offset(dx, dy, dz);
					BEFORE.put(p, sp.level().getBlockState(p));
				}
			}
		}
	}

	/** Fires every destruction move once into the arena: slam, fissure, gouge, blast, claws, beam, impact, cut and a held beam. */
	private static void dig(ServerPlayer sp) {
		ServerLevel level = sp.level();
		Vec3 o = origin;
		// Every move shares this sequence value and is told apart by its id string.
		long seq = level.getGameTime();
		Vec3 ground = new Vec3(o.x, FLOOR_Y + 1.0, o.z);
		// Slam where the player and the dummy stand.
		REPORT.put("slam", MoveDestruction.slam(level, sp, "qa_slam", seq,
				ground.add(0.0, 0.0, 10.0), 4.0, 3, 5, 6.0, 1).status());
		REPORT.put("fissure", MoveDestruction.fissure(level, sp, "qa_fissure",
				seq, ground.add(-16.0, 0.0, -6.0), new Vec3(0.0, 0.0, 1.0), 18.0, 2.5, 3, 3).status());
		REPORT.put("gouge", MoveDestruction.gouge(level, sp, "qa_gouge", seq,
				ground.add(14.0, 0.0, -8.0), ground.add(14.0, 0.0, 14.0), 3.0, 2).status());
		REPORT.put("blast", MoveDestruction.blast(level, sp, "qa_blast", seq,
				ground.add(-8.0, 0.0, -12.0), 3.5, 0.8).status());
		REPORT.put("claws", MoveDestruction.claws(level, sp, "qa_claws", seq,
				ground.add(6.0, 0.0, -14.0), new Vec3(-1.0, 0.0, 0.3), 3, 9.0, 1.7, 2).status());
		// The beam runs along Z toward the wall; it may hit no block at all.
		Vec3 from = ground.add(0.0, 3.0, 14.0);
		Vec3 dir = new Vec3(0.0, 0.0, 1.0);
		// A null result means the beam hit no block, and it is reported as "no block".
		CombatTerrainDestructionService.Result beam = MoveDestruction.beamImpact(level, sp, "qa_beam", seq, from, dir, 20.0, 1.6, 3.0, 2.2);
		REPORT.put("beam", beam == null ? "no block" : beam.status());
		REPORT.put("impact", MoveDestruction.impact(level, sp, "qa_impact", seq,
				ground.add(-9.0, 0.4, 3.0), 3.0, 2).status());
		REPORT.put("cut", MoveDestruction.cut(level, sp, "qa_cut", seq,
				ground.add(22.0, 0.0, -20.0), ground.add(22.0, 0.0, 10.0), 1.5, 2).status());
		// Six steps of one held beam; the last one that hit a block is reported.
		String hold = "no block";
		for (int step = 0; step < 6; step++) {
			// These are steps 0 to 5 of a six-step hold, all run within the same server task.
			CombatTerrainDestructionService.Result r = MoveDestruction.beamHold(level, sp, "qa_beamhold", seq, step, 6, ground.add(-20.0, 9.0, 10.0), new Vec3(0.0, -1.0, 0.7), 30.0, 1.0, 3.0, 3.0);
			if (r != null) {
				hold = r.status();
			}
		}
		REPORT.put("beamhold", hold);
	}

	/**
	 * Y of an entity relative to the arena surface, with whether it is alive,
	 * or "missing" when there is no entity or no arena.
	 */
	private static Object height(net.minecraft.world.entity.LivingEntity entity) {
		if (entity == null || origin == null) {
			return "missing";
		}
		return String.format(java.util.Locale.ROOT, "%.2f (alive %s)",
				entity.getY() - origin.y, entity.isAlive());
	}

	private static net.minecraft.world.entity.LivingEntity dummy(ServerPlayer sp) {
		var found = sp.level().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
				sp.getBoundingBox().inflate(64.0), e -> e.entityTags().contains(DUMMY));
		// getFirst needs a List API from Java 21 or later.
		return found.isEmpty() ? null : found.getFirst();
	}

	/** Summons the five named invisible armor stands that serve as cameras, each facing its target. */
	private static void cameras(Minecraft mc) {
		Vec3 o = origin;
		if (o == null) {
			throw new IllegalStateException("The arena was not built");
		}
		for (Object[] cam : CAMERAS) {
			String name = "tr_" + cam[0];
			double[] at = (double[]) cam[1];
			double[] look = (double[]) cam[2];
			command(mc, String.format(java.util.Locale.ROOT, "summon armor_stand %.2f %.2f %.2f "
					+ "{Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",CustomNameVisible:0b,Tags:[\"tr_cam\",\"%s\"]}",
					o.x + at[0], o.y + at[1], o.z + at[2], name, name));
			command(mc, String.format(java.util.Locale.ROOT,
					"tp @e[tag=%s] %.2f %.2f %.2f facing %.2f %.2f %.2f", name,
					o.x + at[0], o.y + at[1], o.z + at[2],
					o.x + look[0], o.y + look[1], o.z + look[2]));
		}
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (OUTPUT.isEmpty() || finished) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
			return;
		}
		try {
			// Only the first counted tick creates the output directory and builds the timeline, so
			// scheduled ticks start at 1.
			if (ticks++ == 0) {
				Files.createDirectories(Path.of(OUTPUT));
				plan();
			}
			// The screen is closed and the HUD hidden on every tick, because either can come back
			// between frames.
			mc.gui.setScreen(null);
			if (!mc.gui.hud.isHidden()) {
				mc.gui.hud.toggle();
			}
			// No clouds in the frames.
			if (mc.options.cloudStatus().get() != net.minecraft.client.CloudStatus.OFF) {
				mc.options.cloudStatus().set(net.minecraft.client.CloudStatus.OFF);
			}
			int t = ticks;
			Map.Entry<Integer, String> view = VIEW.floorEntry(t);
			camera(mc, view == null ? "wide" : view.getValue());
			List<Consumer<Minecraft>> now = EVENTS.get(t);
			if (now != null) {
				for (Consumer<Minecraft> e : now) {
					e.accept(mc);
				}
			}
			// Stop once the timeline is over, every screenshot is written and
			// 30 more ticks have passed.
			if (end > 0 && t > end && pending == 0) {
				if (++settle > 30) {
					finish(mc, null);
				}
			}
			// This is a hard stop at 1800 ticks, about 90 s, so the run always ends even if a
			// screenshot never completes.
			if (t > 1800) {
				throw new IllegalStateException("Audit timeout");
			}
		} catch (Throwable x) {
			// Any failure, including the missing-origin check, is written to the report and stops
			// the client.
			finish(mc, x);
		}
	}

	private static void at(int tick, Consumer<Minecraft> work) {
		EVENTS.computeIfAbsent(tick, k -> new ArrayList<>()).add(work);
	}

	private static void view(int tick, String camera) {
		VIEW.put(tick, camera);
	}

	/**
	 * A frame: switches to the camera one tick early and takes the screenshot
	 * at the given tick.
	 */
	private static void shot(int tick, String name, String camera) {
		// The camera is switched one tick before the grab, so the frame shows the new view.
		view(tick - 1, camera);
		at(tick, mc -> grab(mc, name));
	}

	private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
		var server = mc.getSingleplayerServer();
		// The UUID is read on the client thread, and the player is looked up again on the server
		// thread; the work is skipped if that player is gone.
		UUID id = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer sp = server.getPlayerList().getPlayer(id);
			if (sp != null) {
				work.accept(sp);
			}
		});
	}

	private static void command(Minecraft mc, String command) {
		var server = mc.getSingleplayerServer();
		server.execute(() -> server.getCommands().performPrefixedCommand(
				server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	private static void camera(Minecraft mc, String name) {
		String tag = "tr_" + name;
		// Cameras are searched within 80 blocks of the player; if none matches, the view falls
		// back to the player in third person.
		for (ArmorStand stand : mc.level.getEntitiesOfClass(ArmorStand.class, mc.player.getBoundingBox().inflate(80.0))) {
			if (stand.getCustomName() != null && stand.getCustomName().getString().equals(tag)) {
				mc.setCameraEntity(stand);
				mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
				return;
			}
		}
		mc.setCameraEntity(mc.player);
		mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
	}

	private static void grab(Minecraft mc, String name) {
		// The count rises before the grab, so the finish check never sees zero while a file is
		// still being written.
		pending++;
		// Record the camera entity and its position relative to the origin
		// next to each frame.
		Entity cam = mc.getCameraEntity();
		REPORT.put("cam_" + name, cam == null ? "none"
				: cam.getName().getString() + String.format(java.util.Locale.ROOT,
				" %.1f %.1f %.1f", cam.getX() - origin.x, cam.getY() - origin.y, cam.getZ() - origin.z));
		Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1, message -> mc.execute(() -> {
			SHOTS.add(name + ": " + message.getString());
			pending--;
		}));
	}

	private static void finish(Minecraft mc, Throwable failure) {
		// This flag is set first, so later ticks do nothing even if writing the report fails.
		finished = true;
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Terrain rebuild audit", failure);
		}
		REPORT.put("screenshots", SHOTS);
		try {
			// The directory is created again because a failure can come before the first tick has
			// created it.
			Files.createDirectories(Path.of(OUTPUT));
			Files.writeString(Path.of(OUTPUT).resolve("terrain-rebuild-audit.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(REPORT));
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Terrain rebuild audit report", e);
		}
		// This command is only queued on the server before the client stops.
		command(mc, "gamemode creative Dev");
		mc.stop();
	}
}
