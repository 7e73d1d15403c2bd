package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.vfx.TerrainRebuildClient;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.combat.terrain.TerrainRebuildService;
import net.mcreator.bleachcraft.world.arena.summon.SummonedArena;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side audit of terrain destruction and rebuild: builds a flat arena,
 * digs it with the move destruction helpers, photographs the holes and the
 * rebuild from fixed armor stand cameras and writes a JSON report. A villager
 * dummy and the player stand in the dug area so the report shows how they
 * ride the rebuild.
 *
 * <p>Enabled by the {@code bleachcraft.terrainRebuildAudit} system property,
 * which names the output directory.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class TerrainRebuildClientAudit {
	/**
	 * An empty value turns the audit off; tick returns at once and nothing is planned or written.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.terrainRebuildAudit", "");
	/** Client ticks in a loaded world before the audit starts. */
	private static final int WARMUP = 100;
	/**
	 * Half the arena's side: the fills run from x - 30 to x + 30, so the arena is 61 by 61 blocks.
	 */
	private static final int HALF = 30;
	/** Height of the arena's grass layer, ten blocks above the level's minimum. */
	private static volatile int floorY;
	private static final String DUMMY = "tr_dummy";
	/** {@code bleachcraft.terrainRebuildArena}: raise a summoned arena over the
	 * dug holes and check that the terrain is rebuilt after it is gone. */
	private static final boolean ARENA = Boolean.getBoolean("bleachcraft.terrainRebuildArena");
	/** {@code bleachcraft.terrainRebuildSand}: dig through white sand and gravel
	 * on a stone floor and track the falling blocks. */
	private static final boolean SAND = Boolean.getBoolean("bleachcraft.terrainRebuildSand");
	/**
	 * Name-based, so every run gets the same key, and raise and active refer to the same arena.
	 */
	private static final UUID ARENA_KEY = UUID.nameUUIDFromBytes("tr_arena".getBytes(StandardCharsets.UTF_8));
	/** Name, eye offset and look-at point relative to the arena centre. */
	private static final Object[][] CAMERAS = {
			{"side", new double[]{13, 7, 2}, new double[]{0, -1, 10}},
			{"low", new double[]{5, 1.2, 4}, new double[]{0, -1.5, 10}},
			{"high", new double[]{0, 22, -6}, new double[]{0, -1, 8}},
			{"wide", new double[]{-26, 16, -14}, new double[]{0, -1, 8}},
			{"wall", new double[]{7, 4, 14}, new double[]{0, 3, 24}}
	};
	/**
	 * Work to run, keyed by audit tick. Work added for the same tick runs in the order it was
	 * added.
	 */
	private static final TreeMap<Integer, List<Consumer<Minecraft>>> EVENTS = new TreeMap<>();
	/**
	 * A camera stays in use from its tick until the next entry. The view for a tick is the entry
	 * at or before it.
	 */
	private static final TreeMap<Integer, String> VIEW = new TreeMap<>();
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final List<String> SHOTS = new ArrayList<>();
	/**
	 * Filled once, by snapshot, before the dig. Every later comparison is against these states.
	 */
	private static final Map<BlockPos, BlockState> BEFORE = new LinkedHashMap<>();
	/**
	 * Written on the server thread when the arena is built and read on the client thread, hence
	 * volatile.
	 */
	private static volatile Vec3 origin;
	private static int warm;
	private static int ticks;
	/**
	 * Screenshots taken whose callback has not run yet. The audit does not finish while this is
	 * above zero.
	 */
	private static int pending;
	/**
	 * Ticks counted after end while no screenshot is pending. The report is written once this
	 * passes 30.
	 */
	private static int settle;
	/**
	 * Stays zero until a plan sets it, so the audit cannot finish early.
	 */
	private static int end;
	private static boolean finished;

	private TerrainRebuildClientAudit() {
	}

	private static void plan() {
		// Close the character selection so the world is playable.
		at(10, TerrainRebuildClientAudit::passCharacterSelect);
		// Must come before cameras at 60. The cameras read origin, which is set on the server at
		// the end of the arena build, and they throw while it is still null.
		at(40, TerrainRebuildClientAudit::arena);
		if (SAND) {
			// Hollow out the stone under the sand plateau so it can fall.
			at(55, client -> server(client, TerrainRebuildClientAudit::hollowRoof));
		}
		at(60, TerrainRebuildClientAudit::cameras);
		// Taken after the roof is hollowed at 55 and before the dig at 80, so it holds the built
		// arena untouched.
		at(70, client -> server(client, TerrainRebuildClientAudit::snapshot));
		// Covers the ticks before the first shot sets a view.
		view(0, "wide");
		// Shared by all three runs. The arena and sand runs return below, before phase 1.
		at(80, client -> server(client, SAND ? TerrainRebuildClientAudit::digSand : TerrainRebuildClientAudit::dig));
		if (ARENA) {
			arenaPlan();
			return;
		}
		if (SAND) {
			sandPlan();
			return;
		}
		// Phase 1 - the holes, each moment from four cameras.
		int[] holes = {86, 96, 108, 130};
		String[] four = {"side", "high", "wide", "low"};
		for (int t : holes) {
			// Shots two ticks apart: t = 86 gives side at 86, high at 88, wide at 90 and low at
			// 92. Each shot sets its view one tick early. Shots one tick apart would switch the
			// camera during the previous shot's tick.
			for (int c = 0; c < 4; c++) {
				shot(t + c * 2, "1_holes_t" + t + "_" + four[c], four[c]);
			}
		}
		shot(140, "1_holes_wall", "wall");
		// Probe a few blocks around the slam crater, with their rebuild records,
		// at several moments of the run.
		int[][] probes = {{0, -1, 6}, {-9, -1, 5}, {-5, -1, 13}, {1, -1, 15}, {0, -2, 6}, {0, 0, 6}};
		// Tick 79 is before the dig at 80 and gives the baseline.
		for (int t : new int[]{79, 84, 100, 150, 214, 222, 230, 240, 300}) {
			at(t, client -> server(client, player -> {
				StringBuilder out = new StringBuilder();
				for (int[] q : probes) {
					BlockPos p = BlockPos.containing(origin).offset(q[0], q[1], q[2]);
					String rec = TerrainRebuildService.describe(player.level(), p);
					out.append(q[0]).append(',').append(q[1]).append(',').append(q[2]).append('=')
							.append(player.level().getBlockState(p).getBlock().getDescriptionId()
									.replace("block.minecraft.", ""))
							.append(rec == null ? "" : " [" + rec.replace("Block{minecraft:", "").replace("}", "") + "]")
							.append("; ");
				}
				// The plan tick keeps keys apart. The game time tells samples from different runs
				// apart.
				REPORT.put("probe_t" + player.level().getGameTime() % 100_000L + "_" + t, out.toString());
			}));
		}
		at(120, client -> server(client, player -> {
			// Puts the player back on the floor found near its start spot in the slam crater. When
			// no floor is found, the player is not moved.
			Vec3 floor = MoveDestruction.ground(player.level(), origin.add(1.5, 0, 10), 6);
			REPORT.put("player_mode", player.gameMode.getGameModeForPlayer() + " flying " + player.getAbilities().flying);
			if (floor != null) {
				player.teleportTo(player.level(), floor.x, floor.y, floor.z, Set.of(), 0, 0, false);
			}
		}));
		at(150, client -> server(client, player -> {
			REPORT.put("pending_in_hole", TerrainRebuildService.pending(player.level()));
			REPORT.put("dummy_in_hole", height(dummy(player)));
			REPORT.put("player_in_hole", height(player));
		}));
		// Phase 2 - the warning; phase 3 - the rise, with the dummy and player
		// heights and the client ghosts sampled along the way.
		for (int t : new int[]{188, 198, 208}) {
			shot(t, "2_warning_t" + t + "_low", "low");
			shot(t + 2, "2_warning_t" + (t + 2) + "_side", "side");
		}
		// Nine rounds from 214 to 262, each with three shots two ticks apart. The last shot is at
		// 266.
		for (int t = 214; t <= 262; t += 6) {
			shot(t, String.format(Locale.ROOT, "3_rise_t%03d_low", t), "low");
			shot(t + 2, String.format(Locale.ROOT, "3_rise_t%03d_side", t + 2), "side");
			shot(t + 4, String.format(Locale.ROOT, "3_rise_t%03d_wall", t + 4), "wall");
		}
		// Thirteen samples, 212 to 260, every four ticks. They overlap the rise shots.
		for (int t = 212; t <= 260; t += 4) {
			int tick = t;
			at(t, client -> server(client, player -> REPORT.put("ride_t" + tick,
					"dummy " + height(dummy(player)) + ", player " + height(player))));
		}
		at(225, client -> REPORT.put("ghosts_t225", TerrainRebuildClient.ghosts()));
		at(235, client -> REPORT.put("ghosts_t235", TerrainRebuildClient.ghosts()));
		// Phase 4 - rebuilt, compared block by block against the snapshot.
		String[] five = {"side", "high", "wide", "low", "wall"};
		for (int c = 0; c < 5; c++) {
			shot(290 + c * 2, "4_rebuilt_" + five[c], five[c]);
		}
		at(320, client -> server(client, player -> {
			REPORT.put("pending_after", TerrainRebuildService.pending(player.level()));
			REPORT.put("dummy_after", height(dummy(player)));
			REPORT.put("player_after", height(player));
			differing(player, "arena");
		}));
		// The report is written once the tick passes 330, no shot is pending and 31 more ticks
		// have gone by.
		end = 330;
	}

	/**
	 * Raises a summoned arena over the dug holes, checks that it goes away in
	 * time and that the terrain is rebuilt afterwards.
	 */
	private static void arenaPlan() {
		at(84, client -> server(client, player -> {
			String refusal = SummonedArena.raise(
					player.level(), BlockPos.containing(origin), 24, ARENA_KEY, 90, false, null,
					reason -> REPORT.put("summoned_refused", reason));
			// A null refusal means the arena was raised.
			REPORT.put("summoned_raise", refusal == null ? "ok" : refusal);
		}));
		// Arena and rebuild state over time.
		for (int t : new int[]{150, 200, 260, 300, 340, 380, 420, 480, 540, 600}) {
			int tick = t;
			at(t, client -> server(client, player -> REPORT.put("state_t" + tick,
					"arena " + SummonedArena.active(ARENA_KEY)
							+ ", pending " + TerrainRebuildService.pending(player.level()))));
		}
		// While the arena stands.
		String[] four = {"side", "high", "wide", "low"};
		for (int c = 0; c < 4; c++) {
			shot(240 + c * 2, "2_arena_" + four[c], four[c]);
		}
		// After the arena is gone.
		at(400, client -> server(client, player -> {
			if (SummonedArena.active(ARENA_KEY)) {
				// Still standing at 400 is recorded, not treated as a failure.
				REPORT.put("summoned_late", "still up at 400");
			}
			REPORT.put("pending_after_restore", TerrainRebuildService.pending(player.level()));
		}));
		for (int c = 0; c < 4; c++) {
			shot(402 + c * 2, "3_restored_" + four[c], four[c]);
		}
		String[] five = {"side", "high", "wide", "low", "wall"};
		for (int c = 0; c < 5; c++) {
			shot(640 + c * 2, "4_rebuilt_" + five[c], five[c]);
		}
		at(660, client -> server(client, player -> {
			REPORT.put("pending_after", TerrainRebuildService.pending(player.level()));
			differing(player, "arena");
		}));
		end = 670;
	}

	/**
	 * The sand run: photographs the holes and the rebuild and records the most
	 * falling block entities seen near the player at once.
	 */
	private static void sandPlan() {
		String[] three = {"side", "high", "wide"};
		for (int c = 0; c < 3; c++) {
			shot(130 + c * 2, "1_holes_" + three[c], three[c]);
		}
		// Track the highest falling block count near the player.
		for (int t = 84; t <= 300; t += 2) {
			at(t, client -> server(client, player -> {
				int falling = player.level().getEntitiesOfClass(FallingBlockEntity.class,
						player.getBoundingBox().inflate(64)).size();
				// The first sample is stored as is. Later samples keep the larger count.
				REPORT.merge("falling_blocks_most", falling, (a, b) -> Math.max(((int) a), (int) b));
			}));
		}
		at(150, client -> server(client, player -> {
			REPORT.put("pending_in_hole", TerrainRebuildService.pending(player.level()));
			REPORT.put("dummy_in_hole", height(dummy(player)));
			REPORT.put("player_in_hole", height(player));
		}));
		for (int c = 0; c < 3; c++) {
			shot(310 + c * 2, "2_rebuilt_" + three[c], three[c]);
		}
		at(320, client -> server(client, player -> {
			REPORT.put("pending_after", TerrainRebuildService.pending(player.level()));
			REPORT.put("dummy_after", height(dummy(player)));
			REPORT.put("player_after", height(player));
			differing(player, "arena");
		}));
		end = 330;
	}

	/** Compares the current blocks against the pre-dig snapshot, skipping the
	 * layer under the stone brick wall. */
	private static void differing(ServerPlayer player, String key) {
		int differ = 0;
		List<String> samples = new ArrayList<>();
		for (Map.Entry<BlockPos, BlockState> e : BEFORE.entrySet()) {
			BlockState now = player.level().getBlockState(e.getKey());
			BlockPos rel = e.getKey().subtract(BlockPos.containing(origin));
			// Skips the grass layer under the wall's footprint: rel y -1 (the grass), x within 5,
			// z 23 to 26.
			if (rel.getY() == -1 && Math.abs(rel.getX()) <= 5 && rel.getZ() >= 23 && rel.getZ() <= 26) {
				continue; // under the wall, excluded
			}
			// Block states are shared instances, so comparing references compares states.
			if (now != e.getValue()) {
				differ++;
				// Only 20 samples are kept, but every difference is counted.
				if (samples.size() < 20) {
					samples.add(rel.toShortString() + " " + e.getValue() + " -> " + now);
				}
			}
		}
		REPORT.put(key + "_blocks_checked", BEFORE.size());
		REPORT.put(key + "_blocks_differing", differ);
		REPORT.put(key + "_differing_samples", samples);
	}

	/**
	 * Records the screen shown at login, closes the character flow on the
	 * server and the client and clears the screen.
	 */
	private static void passCharacterSelect(Minecraft client) {
		REPORT.put("login_screen", client.gui.screen() == null ? "none" : client.gui.screen().getClass().getSimpleName());
		server(client, player -> {
			CharacterFlowService.close(player);
			CharacterFlowService.releaseHold(player);
		});
		CharacterFlowClient.dropHold();
		client.gui.setScreen(null);
	}

	/**
	 * Builds a 61 by 61 arena around the player: stone, dirt and grass with air
	 * above, a stone brick wall, flowers and short grass (or sand and gravel in
	 * the sand run), then places the player and the villager dummy.
	 */
	private static void arena(Minecraft client) {
		command(client, "time set noon");
		command(client, "weather clear");
		command(client, "gamerule doDaylightCycle false");
		command(client, "gamerule doMobSpawning false");
		// Remove cameras and a dummy left from an earlier run.
		command(client, "kill @e[type=armor_stand,tag=tr_cam]");
		command(client, "kill @e[tag=" + DUMMY + "]");
		server(client, player -> {
			ServerLevel level = player.level();
			MinecraftServer server = level.getServer();
			// The layers go down to floorY - 6, four blocks above the level's minimum.
			floorY = level.getMinY() + 10;
			REPORT.put("dimension", level.dimension().identifier().toString());
			level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION.get(), true, server);
			level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION_REBUILD.get(), true, server);
			level.getGameRules().set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);
			CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
			CombatImpactConfig.REBUILD_DELAY_SECONDS.set(5);
			// Block-centred origin one above the grass layer.
			Vec3 o = new Vec3(Math.floor(player.getX()) + 0.5, floorY + 1, Math.floor(player.getZ()) + 0.5);
			int x = (int) Math.floor(o.x);
			int z = (int) Math.floor(o.z);
			CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
			// Stone, dirt and grass layers, one fill per layer, air above.
			String[] fills = {"minecraft:stone", "minecraft:dirt", "minecraft:grass_block"};
			// Stone floorY - 6 to floorY - 3, dirt the two layers above, grass at floorY.
			int[][] layers = {{floorY - 6, floorY - 3}, {floorY - 2, floorY - 1}, {floorY, floorY}};
			for (int i = 0; i < fills.length; i++) {
				// One layer per fill keeps each fill at 61 × 61 = 3721 blocks. A single fill of
				// the 14 air layers would be 52094 blocks, over the 32768-block limit of the fill
				// command.
				for (int y = layers[i][0]; y <= layers[i][1]; y++) {
					server.getCommands().performPrefixedCommand(source, String.format(Locale.ROOT,
							"fill %d %d %d %d %d %d %s", x - HALF, y, z - HALF, x + HALF, y, z + HALF, fills[i]));
				}
			}
			for (int y = floorY + 1; y <= floorY + 14; y++) {
				server.getCommands().performPrefixedCommand(source, String.format(Locale.ROOT,
						"fill %d %d %d %d %d %d minecraft:air", x - HALF, y, z - HALF, x + HALF, y, z + HALF));
			}
			// A stone brick wall at the far end.
			server.getCommands().performPrefixedCommand(source, String.format(Locale.ROOT,
					"fill %d %d %d %d %d %d minecraft:stone_bricks", x - 5, floorY + 1, z + 23, x + 5, floorY + 8, z + 26));
			if (!SAND) {
				// Flowers and short grass on the floor.
				for (int dx = -4; dx <= 4; dx += 2) {
					for (int dz = 7; dz <= 13; dz += 2) {
						level.setBlock(new BlockPos(x + dx, floorY + 1, z + dz),
								(((dx + dz) & 2) == 0 ? Blocks.POPPY : Blocks.SHORT_GRASS).defaultBlockState(), 3);
					}
				}
			}
			if (SAND) {
				// A stone floor with white sand and gravel on it, and a sand
				// plateau set into the floor.
				String[][] sand = {
						{"stone", "" + (x - HALF), "" + (floorY - 2), "" + (z - HALF), "" + (x + HALF), "" + floorY, "" + (z + HALF)},
						{"bleachcraft:white_sand", "" + (x - 12), "" + (floorY + 1), "" + (z + 2), "" + (x + 12), "" + (floorY + 4), "" + (z + 18)},
						{"bleachcraft:white_gravel", "" + (x - 12), "" + (floorY + 5), "" + (z + 2), "" + (x + 12), "" + (floorY + 6), "" + (z + 18)},
						{"bleachcraft:white_sand", "" + (x - 26), "" + (floorY - 2), "" + (z - 8), "" + (x - 14), "" + floorY, "" + (z + 8)}
				};
				for (String[] fill : sand) {
					server.getCommands().performPrefixedCommand(source, "fill " + fill[1] + " " + fill[2] + " "
							+ fill[3] + " " + fill[4] + " " + fill[5] + " " + fill[6] + " " + fill[0]);
				}
			}
			// Survival and not flying, so the player stands on the ground.
			server.getCommands().performPrefixedCommand(source, "gamemode survival Dev");
			player.getAbilities().flying = false;
			player.onUpdateAbilities();
			// In the sand run the player and the dummy start on top of the sand.
			double top = SAND ? 6 : 0;
			player.teleportTo(level, o.x + 1.5, o.y + top, o.z + 10.0, Set.of(), 0, 0, false);
			Villager dummy = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
			if (dummy != null) {
				// Kept still and alive for the whole run.
				dummy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 1200, 255, false, false));
				dummy.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 255, false, false));
				dummy.setSilent(true);
				dummy.setPersistenceRequired();
				dummy.addTag(DUMMY);
				// Both the dummy and the player start at z + 10, on the slam's centre line: the
				// dummy at x - 1, the player at x + 1.5.
				dummy.snapTo(o.x - 1.0, o.y + top, o.z + 10.0, 180, 0);
				REPORT.put("dummy_spawned", level.addFreshEntity(dummy));
			}
			// Set last, so origin is only non-null once the arena is fully built.
			origin = o;
			REPORT.put("origin_block", BlockPos.containing(o).toShortString());
		});
	}

	/** Clears the stone under the sand plateau so the sand above can fall. */
	private static void hollowRoof(ServerPlayer player) {
		BlockPos o = BlockPos.containing(origin);
		// The same x and z span as the plateau. The y span is the three stone layers below it.
		for (int x = o.getX() - 26; x <= o.getX() - 14; x++) {
			for (int z = o.getZ() - 8; z <= o.getZ() + 8; z++) {
				for (int y = floorY - 5; y <= floorY - 3; y++) {
					// Flag 18 is 2 | 16: the change is sent to clients, and neighbours get no
					// shape update. The sand above is not told of the gap and stays put until the
					// dig disturbs it.
					player.level().setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 18);
				}
			}
		}
	}

	/** Records every block around the origin before anything moves. */
	private static void snapshot(ServerPlayer player) {
		BlockPos o = BlockPos.containing(origin);
		// ±28 stays inside the 61-block arena. dy -7 is floorY - 6, the bottom stone. The arena
		// run goes up to 14 to cover the raised arena.
		for (int dx = -28; dx <= 28; dx++) {
			for (int dz = -28; dz <= 28; dz++) {
				for (int dy = -7; dy <= (ARENA ? 14 : 9); dy++) {
					BlockPos p = o.offset(dx, dy, dz);
					BEFORE.put(p, player.level().getBlockState(p));
				}
			}
		}
	}

	/** Fires each move destruction helper at its own spot in the arena. */
	private static void dig(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 o = origin;
		// All helpers share one sequence number, taken from the game time at the dig.
		long seq = level.getGameTime();
		Vec3 ground = new Vec3(o.x, floorY + 1, o.z);
		REPORT.put("slam", MoveDestruction.slam(level, player, "qa_slam", seq, ground.add(0, 0, 10), 4, 3, 5, 6, 1).status());
		REPORT.put("fissure", MoveDestruction.fissure(level, player, "qa_fissure", seq, ground.add(-16, 0, -6),
				new Vec3(0, 0, 1), 18, 2.5, 3, 3).status());
		REPORT.put("gouge", MoveDestruction.gouge(level, player, "qa_gouge", seq, ground.add(14, 0, -8), ground.add(14, 0, 14), 3, 2).status());
		REPORT.put("blast", MoveDestruction.blast(level, player, "qa_blast", seq, ground.add(-8, 0, -12), 3.5, 0.8).status());
		REPORT.put("claws", MoveDestruction.claws(level, player, "qa_claws", seq, ground.add(6, 0, -14), new Vec3(-1, 0, 0.3), 3, 9, 1.7, 2).status());
		// A horizontal beam toward the wall.
		Vec3 from = ground.add(0, 3, 14);
		CombatTerrainDestructionService.Result beam = MoveDestruction.beamImpact(level, player, "qa_beam",
				seq, from, new Vec3(0, 0, 1), 20, 1.6, 3, 2.2);
		REPORT.put("beam", beam == null ? "no block" : beam.status());
		REPORT.put("impact", MoveDestruction.impact(level, player, "qa_impact", seq, ground.add(-9, 0.4, 3), 3.0, 2).status());
		REPORT.put("cut", MoveDestruction.cut(level, player, "qa_cut", seq, ground.add(22, 0, -20), ground.add(22, 0, 10),
				1.5, 2).status());
		// A held beam in six steps; the last result that hit a block is reported.
		String hold = "no block";
		// The six steps all run within this call, so the whole hold happens in one tick.
		for (int step = 0; step < 6; step++) {
			CombatTerrainDestructionService.Result r = MoveDestruction.beamHold(level, player, "qa_beamhold", seq, step, 6,
					ground.add(-20, 9, 10), new Vec3(0, -1, 0.7), 30, 1.0, 3.0, 3.0);
			if (r != null) {
				hold = r.status();
			}
		}
		REPORT.put("beamhold", hold);
	}

	/** The sand run's dig: a beam, a blast and a slam through the sand. */
	private static void digSand(ServerPlayer player) {
		ServerLevel level = player.level();
		long seq = level.getGameTime();
		Vec3 ground = new Vec3(origin.x, floorY + 1, origin.z);
		CombatTerrainDestructionService.Result beam = MoveDestruction.beamImpact(level, player, "qa_beam", seq,
				ground.add(0, 2, -4), new Vec3(0, 0, 1), 20, 1.6, 14, 2.2);
		REPORT.put("beam", beam == null ? "no block" : beam.status());
		REPORT.put("blast", MoveDestruction.blast(level, player, "qa_blast", seq, ground.add(-12, 1.5, 10), 3.5, 1.0).status());
		REPORT.put("slam", MoveDestruction.slam(level, player, "qa_slam", seq, ground.add(-20, 0, 0), 4, 3, 5, 6).status());
	}

	private static Object height(LivingEntity entity) {
		return entity == null || origin == null ? "missing"
				: String.format(Locale.ROOT, "%.2f (alive %s)", entity.getY() - origin.y, entity.isAlive());
	}

	private static LivingEntity dummy(ServerPlayer player) {
		List<LivingEntity> found = player.level().getEntitiesOfClass(
				LivingEntity.class,
				player.getBoundingBox().inflate(64),
				e -> e.entityTags().contains(DUMMY));
		return found.isEmpty() ? null : found.getFirst();
	}

	/** Summons the five observation stands and aims them at the arena. */
	private static void cameras(Minecraft client) {
		Vec3 o = origin;
		if (o == null) {
			throw new IllegalStateException("The arena was not built");
		}
		for (Object[] cam : CAMERAS) {
			String name = "tr_" + cam[0];
			double[] at = (double[]) cam[1];
			double[] look = (double[]) cam[2];
			command(client, String.format(Locale.ROOT,
					"summon armor_stand %.2f %.2f %.2f {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",CustomNameVisible:0b,Tags:[\"tr_cam\",\"%s\"]}",
					o.x + at[0], o.y + at[1], o.z + at[2], name, name));
			command(client, String.format(Locale.ROOT,
					"tp @e[tag=%s] %.2f %.2f %.2f facing %.2f %.2f %.2f",
					name, o.x + at[0], o.y + at[1], o.z + at[2], o.x + look[0], o.y + look[1], o.z + look[2]));
		}
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// finished stays set after finish, so a client that is still stopping does no more work.
		if (OUTPUT.isEmpty() || finished) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		try {
			// Dismiss a loading error screen by running its continuation.
			if (client.gui.screen() != null && client.gui.screen().getClass().getSimpleName().equals("LoadingErrorScreen")) {
				Screen screen = client.gui.screen();
				Field next = screen.getClass().getDeclaredField("nextScreenTask");
				next.setAccessible(true);
				((Runnable) next.get(screen)).run();
				return;
			}
			if (client.level == null || client.player == null || client.getSingleplayerServer() == null) {
				return;
			}
			// Counts only ticks with a loaded world and server.
			if (warm++ < WARMUP) {
				return;
			}
			// Plans on the first counted tick. That tick is audit tick 1, so work at tick 0 would
			// never run.
			if (ticks++ == 0) {
				Files.createDirectories(Path.of(OUTPUT));
				plan();
			}
			// Clears any screen and hides the HUD every tick, so neither appears in a shot.
			client.gui.setScreen(null);
			if (!client.gui.hud.isHidden()) {
				client.gui.hud.toggle();
			}
			// Clouds off so the sky stays plain in the shots.
			if (client.options.cloudStatus().get() != CloudStatus.OFF) {
				client.options.cloudStatus().set(CloudStatus.OFF);
			}
			int t = ticks;
			Map.Entry<Integer, String> entry = VIEW.floorEntry(t);
			// Re-applied every tick, because the view map only marks where each camera starts.
			camera(client, entry == null ? "wide" : entry.getValue());
			List<Consumer<Minecraft>> now = EVENTS.get(t);
			if (now != null) {
				for (Consumer<Minecraft> e : now) {
					e.accept(client);
				}
			}
			// Finishes only after the plan's end, with every screenshot saved, and after more than
			// 30 quiet ticks.
			if (end > 0 && t > end && pending == 0 && ++settle > 30) {
				finish(client, null);
			}
			// A hard limit of 1800 ticks. The exception ends the audit through the catch below as
			// a failure.
			if (t > 1800) {
				throw new IllegalStateException("Audit timeout");
			}
		} catch (Throwable x) {
			// Any error, from the plan's work or from the timeout, writes the report and stops the
			// client.
			finish(client, x);
		}
	}

	private static void at(int tick, Consumer<Minecraft> work) {
		EVENTS.computeIfAbsent(tick, k -> new ArrayList<>()).add(work);
	}

	private static void view(int tick, String camera) {
		VIEW.put(tick, camera);
	}

	private static void shot(int tick, String name, String camera) {
		// One tick early, so the camera is already in place when the shot is taken.
		view(tick - 1, camera);
		at(tick, client -> grab(client, name));
	}

	private static void server(Minecraft client, Consumer<ServerPlayer> work) {
		IntegratedServer server = client.getSingleplayerServer();
		UUID id = client.player.getUUID();
		// Queued to the server thread, so the work runs later, not now. The player is looked up
		// again there and the work is skipped if the player has left.
		server.execute(() -> {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player != null) {
				work.accept(player);
			}
		});
	}

	private static void command(Minecraft client, String command) {
		IntegratedServer server = client.getSingleplayerServer();
		server.execute(() -> server.getCommands().performPrefixedCommand(
				server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	/** Views through the named camera stand, or from the player in third
	 * person when the stand is not found. */
	private static void camera(Minecraft client, String name) {
		String tag = "tr_" + name;
		// Stands are found only within 80 blocks of the player. A stand's custom name equals its
		// tag.
		for (ArmorStand stand : client.level.getEntitiesOfClass(
				ArmorStand.class, client.player.getBoundingBox().inflate(80))) {
			if (stand.getCustomName() != null && stand.getCustomName().getString().equals(tag)) {
				client.setCameraEntity(stand);
				client.options.setCameraType(CameraType.FIRST_PERSON);
				return;
			}
		}
		client.setCameraEntity(client.player);
		client.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
	}

	private static void grab(Minecraft client, String name) {
		// Counted before the grab. The callback lowers the count on the client thread.
		pending++;
		Entity cam = client.getCameraEntity();
		REPORT.put("cam_" + name, cam == null ? "none"
				: cam.getName().getString() + String.format(Locale.ROOT, " %.1f %.1f %.1f", cam.getX() - origin.x, cam.getY() - origin.y, cam.getZ() - origin.z));
		Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png",
				client.gameRenderer.mainRenderTarget(), 1, message -> client.execute(() -> {
					SHOTS.add(name + ": " + message.getString());
					pending--;
				}));
	}

	private static void finish(Minecraft client, Throwable failure) {
		// Set first, so no later tick runs the plan again.
		finished = true;
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Terrain rebuild audit", failure);
		}
		REPORT.put("screenshots", SHOTS);
		try {
			Files.createDirectories(Path.of(OUTPUT));
			Files.writeString(Path.of(OUTPUT).resolve("terrain-rebuild-audit.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(REPORT));
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Terrain rebuild audit report", e);
		}
		// Back to creative before shutting down.
		command(client, "gamemode creative Dev");
		client.stop();
	}
}
