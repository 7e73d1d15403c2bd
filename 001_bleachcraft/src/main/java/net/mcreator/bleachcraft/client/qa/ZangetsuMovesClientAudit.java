/*
 * A scripted client-side audit of the Zangetsu moves. It builds an arena on the integrated server,
 * casts each move in turn, takes screenshots from fixed armor-stand cameras and writes a JSON
 * report. On the first usable client tick, plan() fills EVENTS (tick to actions) and VIEW (tick to
 * camera name). Every later tick selects the camera from the latest VIEW entry at or before that
 * tick, then runs that tick's actions. Server work is queued through server() and command() onto
 * the integrated server thread. Results gather in REPORT until finish() writes them and stops the
 * client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.renderer.base.BoneSnapshots;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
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
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuClips;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuMovesServer;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.render.item.ZanpakutoCustomModel;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The value = Dist.CLIENT filter registers tick only on the physical client, where
 * Minecraft.getInstance() and the integrated server exist.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class ZangetsuMovesClientAudit {
	// Output directory; the audit only runs when this system property is set.
	private static final String OUTPUT = System.getProperty("bleachcraft.zangetsuMovesAudit", "");
	/**
	 * The comma-separated step filter is trimmed with blanks dropped, so " getsuga, dash," gives
	 * [getsuga, dash]; an empty list makes want() accept every step.
	 */
	private static final List<String> ONLY = Arrays.stream(System.getProperty("bleachcraft.zangetsuMovesOnly", "").split(","))
			.map(String::trim).filter(s -> !s.isEmpty()).toList();

	private static final int FLOOR_Y = 160;                 // block height of the audit floor
	/**
	 * The tag is set on the villager dummy and used in every selector and entity search that finds
	 * it again.
	 */
	private static final String DUMMY = "zg_dummy";
	// name -> camera offset from the origin, and the point it looks at (also
	// relative to the origin).
	private static final Object[][] CAMERAS = {
			{"side", new double[]{10, 3, 4}, new double[]{0, 2, 5}},
			{"behind", new double[]{-3, 4, -9}, new double[]{0, 3, 10}},
			{"front", new double[]{3, 3, 16}, new double[]{0, 3, 0}},
			{"wide", new double[]{26, 10, 14}, new double[]{0, 4, 20}},
			{"high", new double[]{14, 16, -8}, new double[]{0, 3, 12}},
			{"close", new double[]{-2.5, 2, 4}, new double[]{0, 1.6, 0}},
			{"near", new double[]{-5, 1.6, 2.5}, new double[]{0, 1.2, 1.0}},
			{"hand", new double[]{-2.4, 1.4, 1.2}, new double[]{0, 1.0, 0.2}},
			{"far", new double[]{8, 6, 46}, new double[]{0, 4, 10}},
	};

	/**
	 * Maps tick to the actions queued by at(), run in registration order; ticks with no entry do
	 * nothing.
	 */
	private static final TreeMap<Integer, List<Consumer<Minecraft>>> EVENTS = new TreeMap<>();
	/**
	 * Read with floorEntry, so a camera stays selected until a later VIEW entry replaces it.
	 */
	private static final TreeMap<Integer, String> VIEW = new TreeMap<>();
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final List<String> SHOTS = new ArrayList<>();
	/**
	 * Volatile because arena() writes it on the server thread while cameras() and reset() read it
	 * on the client thread; it stays null until the arena is finished.
	 */
	private static volatile Vec3 origin;
	/**
	 * Counts audit ticks; the post-increment in tick() makes the first timeline tick 1, so EVENTS
	 * at tick 0 never run.
	 */
	private static int ticks;
	/**
	 * Screenshots started but whose save callback has not yet run; finish waits for this to reach
	 * zero.
	 */
	private static int pending;
	/**
	 * Ticks past end spent with no pending screenshot; it is never reset.
	 */
	private static int settle;
	/**
	 * Zero until plan() sets it, which keeps the end check in tick() off during planning.
	 */
	private static int end;
	private static int shotCount;
	private static boolean finished;

	private ZangetsuMovesClientAudit() {
	}

	/**
	 * Fixed setup runs first: the arena at 40, then cameras at 60, which reads the origin that the
	 * arena's queued server task set. Player setup, unsheathing and awakening follow, then the
	 * per-move timeline from tick 200.
	 */
	private static void plan() {
		at(40, ZangetsuMovesClientAudit::arena);
		at(60, ZangetsuMovesClientAudit::cameras);
		at(80, Mc -> server(Mc, player -> {
			// Unlock shikai and mode, fill the mode meter, then enter battle mode.
			var vars = BleachcraftModVariables.get(player);
			vars.Shikai = true;
			vars.ModeUnlocked = true;
			vars.ModeMeter = 600;
			vars.syncPlayerVariables(player);
			REPORT.put("race", vars.Race);
			REPORT.put("shikai", vars.CurrentShikai);
			// Toggling only when not already in battle mode, since a second toggle would switch it
			// back off.
			if (!vars.BattleMode)
				WeaponDrawService.toggleBattleMode(player);
		}));
		at(100, Mc -> server(Mc, player -> {
			if (BleachcraftModVariables.get(player).WeaponSheathed)
				WeaponDrawService.toggleWeapon(player);
		}));
		at(130, Mc -> {
			// Awaken to shikai if the held blade isn't there yet.
			String tier = CustomZanpakutoData.getTier(Mc.player.getMainHandItem());
			REPORT.put("tier_before", tier + " " + Mc.player.getMainHandItem());
			// Awakening only runs below shikai, because pressing it again on a shikai blade would
			// act on that tier instead.
			if (!"shikai".equals(tier))
				server(Mc, AwakenServerHandler::onAwakenPressed);
		});
		at(170, Mc -> REPORT.put("held_shikai", String.valueOf(Mc.player.getMainHandItem())));
		at(171, Mc -> {
			ItemStack held = Mc.player.getMainHandItem();
			REPORT.put("stack_element", CustomZanpakutoData.getElementId(held));
			REPORT.put("stack_type", CustomZanpakutoData.getType(held, CustomZanpakutoData.getTier(held)));
			REPORT.put("stack_gs_base", CustomZanpakutoData.getGreatswordBase(held, CustomZanpakutoData.getTier(held)));
			REPORT.put("stack_visual", String.valueOf(ZanpakutoCustomModel.visualFor(held)));
		});
		at(172, Mc -> {
			// Report each clip's baked length and bone count, so a missing clip
			// is told apart from "no active clip".
			for (String clip : ZangetsuClips.CLIPS.keySet()) {
				// An empty Identifier array plus the clip name is the lookup; null is reported as
				// MISSING.
				Animation resolved = GeckoLibResources.getBakedAnimations().getAnimation(
						HumanoidPlayerAssetCatalog.ZANGETSU_ANIMATION, new Identifier[0], clip);
				REPORT.put("baked_" + clip, resolved == null ? "MISSING"
						: resolved.length() + "s " + resolved.boneAnimations().length + " bones");
			}
		});

		// m is the cursor for the next move's cast tick. For example, getsuga_near at 200 with
		// length 60 resets at 188, casts at 200, probes the dummy at 246 and returns 260.
		int m = 200;
		view(0, "side");
		if (want("getsuga_near")) {
			m = move(m, "01_getsuga_near", "zangetsu_c", 12,
					60, 1, "near", 3, "near", 5, "near", 7, "near", 9, "near", 11, "near", 14, "near", 20, "near");
		}
		if (want("hand")) {
			m = move(m, "00_hand", "zangetsu_c", 12,
					60, 1, "hand", 5, "hand", 9, "hand", 14, "hand");
		}
		if (want("getsuga")) {
			for (String cam : new String[]{"behind", "side", "wide", "front", "far"}) {
				m = move(m, "01_getsuga_" + cam, "zangetsu_c", 12,
						60, 4, cam, 9, cam, 11, cam, 14, cam, 18, cam, 24, cam, 32, cam);
			}
		}
		if (want("dash")) {
			m = move(m, "02_dash", "zangetsu_z", 8,
					40, 1, "near", 3, "near", 6, "near", 9, "side", 12, "high", 18, "side");
		}
		if (want("guard")) {
			// Strike the caster during the guard and record whether each hit
			// landed or was parried.
			for (int hit : new int[]{12, 40, 68}) {
				// The strikes are registered before move() so they sit at 12, 40 and 68 ticks
				// after the guard cast, which also happens at m.
				at(m + hit, mc -> server(mc, ZangetsuMovesClientAudit::strikeCaster));
			}
			m = move(m, "03_guard", "zangetsu_x", 3,
					110, 1, "near", 4, "near", 10, "near", 14, "near", 17, "near",
					42, "near", 45, "near", 70, "near", 73, "near", 78, "near", 100, "near");
		}
		// Bankai is released whenever the full run is selected or any bankai-only move is
		// selected, because those moves are cast from the released state.
		if (want("bankai") || ONLY.stream().anyMatch(List.of("kuroi", "barrage", "blitz", "matoi", "pointblank")::contains)) {
			m = bankai(m);
		}
		if (want("kuroi")) {
			for (String cam : new String[]{"behind", "side", "wide", "front", "far"}) {
				m = move(m, "20_kuroi_" + cam, "zangetsu_c", 12,
						60, 4, cam, 10, cam, 12, cam, 15, cam, 19, cam, 25, cam, 32, cam);
			}
		}
		if (want("barrage")) {
			m = move(m, "21_barrage", "zangetsu_x", 12,
					60, 6, "side", 12, "side", 15, "wide", 19, "wide", 23, "high", 27, "wide", 32, "side", 36, "high");
		}
		if (want("blitz")) {
			m = move(m, "22_blitz", "zangetsu_z", 8,
					60, 3, "side", 8, "high", 14, "high", 20, "high", 28, "side", 34, "high");
		}
		if (want("matoi")) {
			m = move(m, "23_matoi", "zangetsu_g", 10,
					40, 8, "close", 12, "side", 16, "side", 20, "wide");
		}
		if (want("pointblank")) {
			m = move(m, "24_pointblank", "zangetsu_r", 6,
					50, 3, "side", 6, "side", 9, "side", 11, "high", 14, "wide", 19, "side");
		}
		// Ten ticks after the last slot, tick() starts waiting for outstanding screenshots.
		end = m + 10;
	}

	private static boolean want(String step) {
		return ONLY.isEmpty() || ONLY.contains(step);
	}

	/** One move: reset, cast, capture on the given beats, then probe and
	 * report what it did to the dummy. Returns the next free tick. */
	private static int move(int m, String label, String moveId, double dummyAt,
			int length, Object... shots) {
		// The reset runs 12 ticks before the cast, so the caster and dummy are back in place
		// before the move starts.
		reset(m - 12, dummyAt);
		at(m, mc -> server(mc, player -> {
			// Reiryoku is refilled before every cast so an earlier move's cost cannot make tryUse
			// fail.
			fillRei(player);
			REPORT.put(label + "_cast", ZangetsuMovesServer.tryUse(player, 1, moveId));
		}));
		shots(m, label, shots);
		// Probe the dummy shortly before the move's slot ends.
		at(m + length - 14, mc -> server(mc, player -> REPORT.put(label + "_dummy", dummyState(player))));
		return m + length;
	}

	/**
	 * Bankai takes a fixed 100-tick slot, with the dummy 10 blocks ahead, and checks that the
	 * state is still active 80 ticks after release.
	 */
	private static int bankai(int m) {
		String label = "10_bankai";
		reset(m - 12, 10);
		// Awaken while sneaking to release bankai.
		at(m, mc -> server(mc, player -> {
			// The sneak flag is set only around the awaken call, so the handler sees a sneaking
			// player and the flag does not carry into later moves.
			player.setShiftKeyDown(true);
			AwakenServerHandler.onAwakenPressed(player);
			player.setShiftKeyDown(false);
			REPORT.put(label + "_released", ZangetsuBankaiServer.hasAnyState(player));
		}));
		shots(m, label, 4, "close", 8, "side", 14, "side", 20, "high",
				30, "side", 36, "close", 46, "side", 60, "side");
		at(m + 80, mc -> server(mc, player -> REPORT.put(label + "_active", ZangetsuBankaiServer.isActive(player))));
		return m + 100;
	}

	/** Put the caster back at base, move the dummy out, clear probe damage. */
	private static void reset(int at, double dummyAt) {
		at(at, mc -> {
			Vec3 o = origin;
			// Before arena() has set origin there is nowhere to reset to, so the step is skipped.
			if (o == null)
				return;
			// Yaw 0 faces the caster toward +Z, and the dummy placed dummyAt blocks further along
			// Z at yaw 180 faces back at the caster.
			command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 180 0",
					DUMMY, o.x, o.y, o.z + dummyAt));
			command(mc, "effect clear @e[tag=" + DUMMY + "]");
			// Health is restored to the 1000 set at spawn and motion is zeroed, so knockback from
			// the previous move does not carry over.
			command(mc, "data merge entity @e[tag=" + DUMMY + ",limit=1] {Health:1000f,Motion:[0d,0d,0d]}");
		});
	}

	/** Capture on the given (dt, camera) beats, switching the camera two
	 * ticks before each. */
	private static void shots(int m, String label, Object... shots) {
		// Arguments are read as (int dt, String camera) pairs, and a trailing odd element is
		// ignored. Label 02_dash with dt 3 and camera near gives the file name 02_dash_t003_near.
		for (int i = 0; i + 1 < shots.length; i += 2) {
			int dt = (int) shots[i];
			String cam = (String) shots[i + 1];
			String name = String.format(Locale.ROOT, "%s_t%03d_%s", label, dt, cam);
			// The camera switch is placed 2 ticks before the capture so the view has moved before
			// the frame is grabbed.
			view(m + dt - 2, cam);
			at(m + dt, mc -> shot(mc, name));
		}
	}

	/**
	 * The queued commands run on the server before the following server() task, because the server
	 * executes its queue in order; the old dummy is therefore killed before the new one spawns.
	 */
	private static void arena(Minecraft mc) {
		command(mc, "time set noon");
		command(mc, "weather clear");
		command(mc, "gamerule doDaylightCycle false");
		command(mc, "gamerule doMobSpawning false");
		command(mc, "kill @e[type=armor_stand,tag=zg_cam]");
		command(mc, "kill @e[tag=" + DUMMY + "]");
		command(mc, "execute as Dev run setelement zangetsu");

		server(mc, player -> {
			// The origin is the centre of the player's block column, one block above the floor. A
			// player at x -3.2 gives floor -4, so x is -3.5.
			Vec3 o = new Vec3(Math.floor(player.getX()) + 0.5, FLOOR_Y + 1.0, Math.floor(player.getZ()) + 0.5);
			MinecraftServer server = player.level().getServer();
			CommandSourceStack admin = server.createCommandSourceStack().withSuppressedOutput();
			int x = (int) Math.floor(o.x);
			int z = (int) Math.floor(o.z);
			// The floor spans 81 by 101 blocks (x-40 to x+40, z-30 to z+70), and the next fill
			// clears 12 layers above it. Both run directly because this code is already on the
			// server thread.
			server.getCommands().performPrefixedCommand(admin, String.format(Locale.ROOT,
					"fill %d %d %d %d %d %d minecraft:grass_block",
					x - 40, FLOOR_Y, z - 30, x + 40, FLOOR_Y, z + 70));
			server.getCommands().performPrefixedCommand(admin, String.format(Locale.ROOT,
					"fill %d %d %d %d %d %d minecraft:air",
					x - 40, FLOOR_Y + 1, z - 30, x + 40, FLOOR_Y + 12, z + 70));

			player.teleportTo(player.level(), o.x, o.y, o.z, Set.of(),
					0.0F, 0.0F, false);
			// Keep vanilla mobs enabled so the villager dummy can exist.
			player.level().getGameRules().set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);

			// The villager has its AI off, has 1000 max health and stands 10 blocks ahead of the
			// origin facing back; the result of addFreshEntity goes into the report.
			Villager dummy = EntityTypes.VILLAGER.create(player.level(), EntitySpawnReason.COMMAND);
			if (dummy != null) {
				dummy.setNoAi(true);
				dummy.setSilent(true);
				dummy.setPersistenceRequired();
				dummy.addTag(DUMMY);
				dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
				dummy.setHealth(1000.0F);
				dummy.snapTo(o.x, o.y, o.z + 10.0, 180.0F, 0.0F);
				REPORT.put("dummy_spawned", player.level().addFreshEntity(dummy));
			}
			// Origin is published last, so readers see null until the dummy has been placed.
			origin = o;
		});
	}

	/**
	 * Each camera is an invisible, gravity-free marker armor stand named and tagged zg_<name>. The
	 * tp ... facing command aims it, so "side" stands at origin+(10,3,4) looking at
	 * origin+(0,2,5).
	 */
	private static void cameras(Minecraft mc) {
		Vec3 o = origin;
		if (o == null)
			throw new IllegalStateException("The arena was not built");
		for (Object[] cam : CAMERAS) {
			String name = "zg_" + cam[0];
			double[] at = (double[]) cam[1];
			double[] look = (double[]) cam[2];
			command(mc, String.format(Locale.ROOT,
					"summon armor_stand %.2f %.2f %.2f {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",CustomNameVisible:0b,Tags:[\"zg_cam\",\"%s\"]}",
					o.x + at[0], o.y + at[1], o.z + at[2], name, name));
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f facing %.2f %.2f %.2f",
					name, o.x + at[0], o.y + at[1], o.z + at[2], o.x + look[0], o.y + look[1], o.z + look[2]));
		}
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// When the property is unset, or the audit has finished, every tick returns at once.
		if (OUTPUT.isEmpty() || finished) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// Ticks do not advance while the world or integrated server is missing, so the timeline
		// counts only ticks in a loaded singleplayer world.
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
			return;
		}

		try {
			if (ticks++ == 0) {
				Files.createDirectories(Path.of(OUTPUT));
				plan();
			}

			// Each tick closes any screen, hides the HUD and turns clouds off, so every screenshot
			// is taken without them.
			mc.gui.setScreen(null);
			if (!mc.gui.hud.isHidden()) {
				mc.gui.hud.toggle();
			}
			if (mc.options.cloudStatus().get() != CloudStatus.OFF) {
				mc.options.cloudStatus().set(CloudStatus.OFF);
			}

			int t = ticks;
			Map.Entry<Integer, String> entry = VIEW.floorEntry(t);
			// The camera is chosen before the tick's events run, so a shot at tick t uses the view
			// selected two ticks earlier by shots().
			camera(mc, entry == null ? "side" : entry.getValue());
			// The client-side rotation is pinned to 0 every tick, keeping the player facing +Z
			// toward the dummy in every frame.
			mc.player.setYRot(0.0F);
			mc.player.setXRot(0.0F);
			mc.player.yBodyRot = 0.0F;
			mc.player.yHeadRot = 0.0F;

			List<Consumer<Minecraft>> now = EVENTS.get(t);
			if (now != null) {
				for (Consumer<Minecraft> e : now) {
					e.accept(mc);
				}
			}

			if (end > 0 && t > end) {
				// Finishing needs 31 ticks past end during which no screenshot is pending.
				if (pending == 0 && ++settle > 30) { // let the last screenshot writes land
					finish(mc, null);
				}
			}
			// A hard limit of 2400 ticks; the exception is caught below and recorded as a failure.
			if (t > 2400) {
				throw new IllegalStateException("Audit timeout");
			}
		} catch (Throwable x) {
			// Any throwable, from planning or from a queued action running on the client, stops
			// the audit and writes a failed report.
			finish(mc, x);
		}
	}

	private static void at(int tick, Consumer<Minecraft> work) {
		EVENTS.computeIfAbsent(tick, x -> new ArrayList<>()).add(work);
	}

	private static void view(int tick, String camera) {
		VIEW.put(tick, camera);
	}

	/**
	 * The player is looked up by UUID when the task runs on the server thread, and the task is
	 * skipped if that player is not on the list.
	 */
	private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
		IntegratedServer server = mc.getSingleplayerServer();
		UUID id = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player != null)
				work.accept(player);
		});
	}

	private static void command(Minecraft mc, String command) {
		IntegratedServer server = mc.getSingleplayerServer();
		// Commands run from the server's own source with output suppressed, so they do not depend
		// on the player's permission level.
		server.execute(() -> server.getCommands().performPrefixedCommand(
				server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	/**
	 * The stand is searched for within 80 blocks of the player by custom name. Before cameras()
	 * has run, or when a stand is missing, the view falls back to a third-person front view of the
	 * player.
	 */
	private static void camera(Minecraft mc, String name) {
		String tag = "zg_" + name;
		for (ArmorStand stand : mc.level.getEntitiesOfClass(ArmorStand.class, mc.player.getBoundingBox().inflate(80.0))) {
			if (stand.getCustomName() != null && stand.getCustomName().getString().equals(tag)) {
				mc.setCameraEntity(stand);
				mc.options.setCameraType(CameraType.FIRST_PERSON);
				return;
			}
		}
		mc.setCameraEntity(mc.player);
		mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
	}

	private static void fillRei(ServerPlayer player) {
		var vars = BleachcraftModVariables.get(player);
		vars.CurrentReiryoku = 10000.0;
		vars.syncPlayerVariables(player);
	}

	/** Hurts the caster with a mob attack from the dummy and records whether
	 * the hit landed or was parried. */
	private static void strikeCaster(ServerPlayer player) {
		LivingEntity swinger = null;
		for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
				player.getBoundingBox().inflate(64.0), e -> e.entityTags().contains(DUMMY))) {
			// The search stops at the first tagged entity within 64 blocks, and only that one
			// swings.
			swinger = e; // the dummy villager is the only DUMMY here
			break;
		}
		if (swinger == null)
			return;
		// Two damage are dealt as a mob attack from the dummy. Any false result from hurtServer is
		// recorded as parried, under a key holding the game time, so each strike gets its own
		// entry.
		boolean hurt = player.hurtServer(player.level(), player.damageSources().mobAttack(swinger), 2.0F);
		REPORT.put("strike_" + player.level().getGameTime(), hurt ? "landed" : "parried");
	}

	private static LivingEntity dummy(ServerPlayer player) {
		for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
				player.getBoundingBox().inflate(64.0), e -> e.entityTags().contains(DUMMY))) {
			return e; // the dummy is the only DUMMY here
		}
		return null;
	}

	private static String dummyState(ServerPlayer player) {
		LivingEntity dummy = dummy(player);
		Vec3 o = origin;
		if (dummy == null || o == null) {
			return "no dummy";
		}
		// The position is given relative to the origin. A dummy at origin+(0,0,12) with full
		// health reads "health 1000.0 at 0.00 0.00 12.00".
		Vec3 off = dummy.position().subtract(o);
		return String.format(Locale.ROOT, "health %.1f at %.2f %.2f %.2f",
				dummy.getHealth(), off.x, off.y, off.z);
	}

	/**
	 * Volatile because the observe methods write these while shot() reads them; a shot records
	 * whatever the latest call left here, which may come from an earlier frame.
	 */
	private static volatile String lastBones = "";
	private static volatile String lastRaw = "";

	/** Records the right arm and item bone rotations the render pass produced
	 * for the local player. */
	public static void observePlayer(UUID player, BoneSnapshots snapshots) {
		if (OUTPUT.isEmpty() || snapshots == null) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// Only the local player's snapshots are kept, so other players' bones never overwrite the
		// recorded values.
		if (mc.player == null || !mc.player.getUUID().equals(player)) {
			return;
		}
		StringBuilder out = new StringBuilder();
		// Radians are converted to whole degrees, and a bone missing from the snapshot is skipped.
		for (String bone : new String[]{"bipedRightArm", "rightItem"}) {
			snapshots.get(bone).ifPresent(b -> out.append(String.format(Locale.ROOT, "%s rot(%.0f %.0f %.0f) ",
					bone, Math.toDegrees(b.getRotX()), Math.toDegrees(b.getRotY()), Math.toDegrees(b.getRotZ()))));
		}
		lastBones = out.toString();
	}

	/** Records the raw right arm and item bone rotations for the given action
	 * of the local player. */
	public static void observeRaw(UUID player, String actionName, BoneSnapshots snapshots) {
		if (OUTPUT.isEmpty() || snapshots == null) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || !mc.player.getUUID().equals(player)) {
			return;
		}
		// The action name is written first, so each raw entry shows which action the rotations
		// belong to.
		StringBuilder out = new StringBuilder(actionName + " ");
		for (String bone : new String[]{"bipedRightArm", "rightItem"}) {
			snapshots.get(bone).ifPresent(b -> out.append(String.format(Locale.ROOT, "%s(%.0f %.0f %.0f) ",
					bone, Math.toDegrees(b.getRotX()), Math.toDegrees(b.getRotY()), Math.toDegrees(b.getRotZ()))));
		}
		lastRaw = out.toString();
	}

	private static void shot(Minecraft mc, String name) {
		shotCount++;
		pending++;
		// The clip active at the current game time is recorded, or "none" when there is none.
		VisionaryAnimationClient.Entry clip = VisionaryAnimationClient.getActiveState(mc.player.getId(), mc.level.getGameTime());
		REPORT.put("clip_" + name, clip == null ? "none" : clip.animationName);

		// The weapon animation input the model sees at this beat.
		HumanoidWeaponAnimations.Input input = HumanoidWeaponAnimations.capture(mc.player);
		REPORT.put("bones_" + name, lastBones);
		REPORT.put("raw_" + name, lastRaw);
		// The model line shows the family and the action's elapsed and total ticks. An action
		// started at 1000, read at game time 1009 with a duration of 24, gives t=9/24.
		REPORT.put("model_" + name, input.family() + " " + (input.action() == null ? "none"
				: input.action().name() + " t=" + (mc.level.getGameTime() - input.action().startTick())
				+ "/" + input.action().durationTicks()));

		// The save callback is posted back to the client thread with mc.execute, so pending and
		// SHOTS are only changed on that thread.
		Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
				message -> mc.execute(() -> {
					SHOTS.add(name + ": " + message.getString());
					pending--;
				}));
	}

	private static void finish(Minecraft mc, Throwable failure) {
		// Setting finished first makes every later tick return at once, even if writing the report
		// fails.
		finished = true;
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Zangetsu moves audit", failure);
		}
		REPORT.put("shots", shotCount);
		REPORT.put("screenshots", SHOTS);
		try {
			Files.createDirectories(Path.of(OUTPUT));
			// The report keeps REPORT's insertion order. A write failure is only logged, and the
			// client still stops.
			Files.writeString(Path.of(OUTPUT).resolve("zangetsu-moves-audit.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(REPORT));
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Zangetsu moves audit report", e);
		}
		mc.stop();
	}
}
