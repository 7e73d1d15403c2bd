/*
 * Runs a scripted client-side test of the pantera moves, but only when the system property names
 * an output directory. On the first counted client tick, plan() fills a schedule: build a flat
 * arena with a still target dummy, summon marker armor stands as cameras, unlock and release the
 * form, then cast each move and take screenshots at set ticks after each cast. tick() runs each
 * tick's scheduled actions, switches cameras, pins the player's rotation and logs state. Server
 * work is queued onto the integrated server thread, so it lands after the client tick that asks
 * for it. finish() writes a JSON report, restores the FOV options and stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.renderer.base.BoneSnapshots;
import com.google.gson.GsonBuilder;

import java.io.File;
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
import net.mcreator.bleachcraft.ability.arrancar.PanteraMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.PanteraResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.PanteraUtils;
import net.mcreator.bleachcraft.ability.arrancar.ResurreccionMoveDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.TiburonResurreccionServer;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.vfx.PanteraMovesClient;
import net.mcreator.bleachcraft.client.vfx.PanteraVfxBatch;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.network.BattleStagedMovePayload;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(value = Dist.CLIENT, modid = "bleachcraft")
public final class PanteraMovesClientAudit {
	/**
	 * An empty value switches the whole run off, because every event handler and observe hook
	 * returns at once.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.panteraMovesAudit", "");
	/**
	 * Comma-separated step names such as "pierce,roar"; blanks are dropped, and an empty list lets
	 * want() accept every step.
	 */
	private static final List<String> ONLY = Arrays.stream(
			System.getProperty("bleachcraft.panteraMovesOnly", "").split(","))
			.map(String::trim).filter(value -> !value.isEmpty()).toList();
	/**
	 * The floor layer height; the arena origin sits one block above it.
	 */
	private static final int FLOOR_Y = 160;
	private static final String DUMMY = "pan_dummy";
	/**
	 * Pixels per block, used by world(); for example 63 pixels become 3.9375 blocks.
	 */
	private static final double B = 16.0D;
	/**
	 * Forced on every tick; the player's own value is saved on the first tick and put back in
	 * finish().
	 */
	private static final int LAB_FOV = 50;
	/**
	 * The cooldown domain that the move steps clear and read from.
	 */
	private static final String KIT_DOMAIN = "arrancar_pantera";
	// {[x,y,z],[tx,ty,tz]} in blockbench pixels, relative to the arena origin
	private static final Map<String, double[][]> CAMS = new LinkedHashMap<>();

	/**
	 * Stores a camera as two triples, its position and its look target, both in pixels from the
	 * origin.
	 */
	private static void cam(String name, double x, double y, double z, double tx, double ty, double tz) {
		CAMS.put(name, new double[][] {{x, y, z}, {tx, ty, tz}});
	}
	static {
		// Traced through world(), this sits 36/16 = 2.25 blocks up and 3.94 blocks toward -z,
		// looking at a point 2.5 blocks toward +z, the way the player faces at yaw 0.
		cam("third",   0,  36,  63,   0, 22, -40);
		cam("side",  110,  30, -20,   0, 22, -20);
		cam("front",   0,  28,-110,   0, 22,   0);
		cam("wide",  320, 150, 140,   0, 50,-100);
		cam("target",  110, 46, -60, 0, 30, -130);
		cam("pierce_side", 220, 40, -90, 0, 22, -90);
		// desgarron cameras sit higher and look at a higher point
		cam("desgarron_side",  200, 90, -60, 0, 70, -60);
		cam("desgarron_front",   0, 90,-170, 0, 70,   0);
		// The look target is 3.75 blocks below the origin and 14.4 blocks ahead, near a dummy
		// placed 15 blocks away.
		cam("desgarron_third",   0, 40,  66,   0,-60,-230);
	}
	/** Cameras that move along with the player */
	private static final Set<String> FOLLOW = Set.of("third", "desgarron_third");

	/**
	 * Schedule keyed by run tick. Each tick can hold several actions, and they run in the order
	 * they were added.
	 */
	private static final TreeMap<Integer, List<Consumer<Minecraft>>> EVENTS = new TreeMap<>();
	/**
	 * Camera changes keyed by tick; floorEntry keeps a camera in use until the next entry.
	 */
	private static final TreeMap<Integer, String> VIEW = new TreeMap<>();
	/**
	 * Insertion-ordered report map; the collected lists are added to it only in finish().
	 */
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final List<String> SHOTS = new ArrayList<>();
	/**
	 * One map of recorded state per screenshot, filled when the screenshot is requested.
	 */
	private static final List<Map<String, Object>> FRAMES = new ArrayList<>();
	private static final List<String> SOUNDS = new ArrayList<>();
	/**
	 * Per-tick log lines grouped by step label, in first-logged order.
	 */
	private static final Map<String, List<String>> TICKS = new LinkedHashMap<>();

	/**
	 * Written on the server thread in arena() and read on the client thread. It stays null until
	 * that server task has run.
	 */
	private static volatile Vec3 origin;
	private static volatile String label = "";
	/**
	 * Long.MIN_VALUE means the server has not yet reported the cast tick; sounds then show "?",
	 * shots NaN and log lines -1.
	 */
	private static volatile long castTick = Long.MIN_VALUE;
	private static volatile String castMove = "";
	/**
	 * The pitch to hold; tick() applies it on the client every tick and face() applies it on the
	 * server.
	 */
	private static volatile float pitch;

	/**
	 * Counts only client ticks that have a level, a player and an integrated server; every tick
	 * number in the plan is measured on this counter.
	 */
	private static int ticks;
	/**
	 * Screenshots requested but not yet confirmed by their callback; the run cannot finish while
	 * this is above zero.
	 */
	private static int pending;
	/**
	 * Ticks spent past the end of the plan with no pending screenshots.
	 */
	private static int settle;
	private static int end;
	private static int shotCount;
	/**
	 * Inclusive tick window in which log() records the current step.
	 */
	private static int logFrom;
	private static int logTo;
	/**
	 * Fractional game time of the last rendered frame, used to time screenshots.
	 */
	private static double lastFrameTime;
	private static boolean finished;
	/**
	 * -1 means nothing was saved, and finish() then leaves the option alone.
	 */
	private static int savedFov = -1;
	private static double savedFovEffect = -1.0D;
	// last raw animation bones reported for the local player
	private static volatile String lastRaw = "";
	// last final bones reported for the local player
	private static volatile String lastFinal = "";

	private PanteraMovesClientAudit() {
	}

	// === plan ===================================================================================

	private static void plan() {
		// close the login screen and the character flow before the run
		at(20, client -> {
			// Records which screen was open at this point, before the character flow is closed on
			// the server and the screen is dropped on the client.
			REPORT.put("login_screen", String.valueOf(client.gui.screen() == null ? "none" : client.gui.screen().getClass().getSimpleName()));
			server(client, CharacterFlowService::close);
			CharacterFlowClient.dropHold();
			client.gui.setScreen(null);
		});
		// The arena's server task has to run before tick 60. If origin is still null then,
		// cameras() throws, and tick() ends the run as failed.
		at(40, PanteraMovesClientAudit::arena);
		at(60, PanteraMovesClientAudit::cameras);
		// grant the pantera release to the dev player
		at(80, client -> command(client, "unlockhollow arrancar pantera Dev"));
		// Turns off the other release and fills the mode meter to 600, then records the race and
		// release fields the casts depend on.
		at(100, client -> server(client, player -> {
			TiburonResurreccionServer.setActive(player, false);
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			vars.ModeMeter = 600.0D;
			vars.syncPlayerVariables(player);
			REPORT.put("race", vars.Race);
			REPORT.put("release", vars.CurrentResurreccion);
			REPORT.put("arrancar_stage", vars.ArrancarStage);
			REPORT.put("has_pantera", PanteraUtils.hasPantera(player));
		}));
		// Looks up each clip in the baked animations and reports "MISSING", or its length in
		// seconds and its bone count.
		at(130, client -> {
			for (String clip : new String[] {"pantera_release", "pantera_pierce", "pantera_garra",
					"pantera_strike", "pantera_roar", "pantera_desgarron"}) {
				Animation baked = GeckoLibResources.getBakedAnimations()
						.getAnimation(HumanoidPlayerAssetCatalog.PANTERA_ANIMATION, new Identifier[0], clip);
				REPORT.put("baked_" + clip,
						baked == null ? "MISSING" : baked.length() + "s " + baked.boneAnimations().length + " bones");
			}
		});
		// The base camera from the start, until the first later entry in VIEW.
		view(0, "third");

		// The running schedule tick; each helper takes the start tick and returns the tick after
		// its block.
		int m = 160;
		// When the release step is filtered out, the form is still switched on directly, so the
		// move steps can run.
		if (want("release")) {
			m = release(m, "release_third", "third");
			m = release(m, "release_front", "front");
		} else {
			at(m, client -> server(client, player -> PanteraResurreccionServer.setActive(player, true)));
			m += 20;
		}
		at(m, client -> server(client, player -> {
			REPORT.put("released", PanteraResurreccionServer.isActive(player));
			REPORT.put("battle_mode", BleachcraftModVariables.get(player).BattleMode);
		}));
		// Five ticks later, giving time for the server state to reach the client before the
		// animation family is read.
		at(m + 5, client -> REPORT.put("client_family",
				String.valueOf(HumanoidWeaponAnimations.capture(client.player).family())));
		m += 20;

		// send staged move 4 through the network packet and record the cooldown it leaves
		reset(m - 14, 10.0D);
		// Goes through the real network path: after the server has cleared the cooldowns, staged
		// move 4 is sent as a packet. Ten ticks later the remaining cooldown of its slot is
		// recorded.
		at(m, client -> {
			server(client, player -> {
				fillRei(player);
				face(player);
				BattleHotbarCooldownService.clear(player, KIT_DOMAIN);
				BattleHotbarGlobalBuffer.clear(player);
			});
			ClientPacketDistributor.sendToServer(new BattleStagedMovePayload(4), new CustomPacketPayload[0]);
		});
		at(m + 10, client -> server(client, player -> REPORT.put("packet_c_cooldown",
				BattleHotbarCooldownService.remainingTicks(player, KIT_DOMAIN, BattleHotbarSlots.stagedSlot(4)))));
		// Leaves 80 ticks for that cast to play out before the next block.
		m += 80;

		// screenshot ticks after each cast
		int[] pierce = {3, 8, 10, 12, 14, 15, 16, 17, 18, 20, 24};
		// Screenshot offsets in ticks after each cast, one array per move.
		int[] garra = {10, 12, 16, 19, 22, 24, 28, 31, 36, 44, 52};
		int[] strike = {1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 14};
		int[] roar = {10, 19, 20, 22, 25, 40, 42, 60, 62, 70};
		int[] desgarron = {2, 10, 14, 17, 19, 22, 26, 28, 30, 36, 40, 50, 57, 62, 70, 84, 100};

		if (want("claws")) {
			m = claws(m);
		}
		// Arguments: step name, move id, staged index, dummy distance in blocks, block length in
		// ticks, whether to cast through the dispatcher, camera, shot offsets and pitch. For
		// example, pierce_third starting at m resets at m-14 with the dummy 10 blocks away, takes
		// shots from m+3 to m+24, and hands back m+64.
		if (want("pierce"))   m = move(m, "pierce_third",  "pantera_c", 4, 10.0D, 64, true,  "third",        pierce, 0.0F);
		if (want("pierce"))   m = move(m, "pierce_side",   "pantera_c", 4, 10.0D, 64, false, "pierce_side",  pierce, 0.0F);
		if (want("pierce"))   m = move(m, "pierce_target", "pantera_c", 4, 10.0D, 64, false, "target",       pierce, 0.0F);
		if (want("garra")) m = move(m, "garra_third", "pantera_x", 3, 20.0D, 56, true,  "third", garra, 0.0F);
		if (want("garra"))   m = move(m, "garra_side",  "pantera_x", 3, 20.0D, 56, false, "side",  garra, 0.0F);
		if (want("garra"))   m = move(m, "garra_wide",  "pantera_x", 3, 20.0D, 56, false, "wide",  garra, 0.0F);
		if (want("strike"))   m = move(m, "strike_third", "pantera_z", 2, 1.875D, 62, true,  "third", strike, 0.0F);
		if (want("strike"))   m = move(m, "strike_side",  "pantera_z", 2, 1.875D, 62, false, "side",  strike, 0.0F);
		if (want("strike"))   m = move(m, "strike_front", "pantera_z", 2, 1.875D, 62, false, "front", strike, 0.0F);
		if (want("roar"))     m = move(m, "roar_third",   "pantera_g", 1, 4.0D,   96, true,  "third", roar, 0.0F);
		if (want("roar"))     m = move(m, "roar_wide",    "pantera_g", 1, 4.0D,   96, false, "wide",  roar, 0.0F);
		if (want("roar"))     m = move(m, "roar_front",   "pantera_g", 1, 4.0D,   96, false, "front", roar, 0.0F);

		// desgarron looks down from eye height at the dummy 15 blocks away: atan(1.62/15)
		float down = (float) Math.toDegrees(Math.atan2(1.62D, 15.0D));
		// atan2(1.62, 15) is about 6.2 degrees, and a positive pitch looks down.
		if (want("desgarron")) m = move(m, "desgarron_third", "pantera_r", 0, 15.0D, 116, true,  "desgarron_third", desgarron, down);
		if (want("desgarron")) m = move(m, "desgarron_side",  "pantera_r", 0, 15.0D, 116, false, "desgarron_side",  desgarron, down);
		if (want("desgarron")) m = move(m, "desgarron_front", "pantera_r", 0, 15.0D, 116, false, "desgarron_front", desgarron, down);

		// tick() finishes once it is past this tick, no screenshot is pending, and more than 30
		// further ticks have passed.
		end = m + 10;
	}

	/**
	 * True when no filter was given or the step is named in it.
	 */
	private static boolean want(String step) {
		return ONLY.isEmpty() || ONLY.contains(step);
	}

	/**
	 * Schedules a 30-tick walk toward a distant dummy, then 50 ticks of held melee input against a
	 * close one, and returns the tick after both.
	 */
	private static int claws(int m) {
		// With the dummy 30 blocks away and the z speed set to 0.216 every tick, 30 ticks cover
		// roughly 6.5 blocks, so the walk does not reach it.
		reset(m - 14, 30.0D);
		at(m, client -> {
			label = "claws_walk";
			castMove = "walk";
			castTick = Long.MIN_VALUE;
			logFrom = ticks;
			logTo = ticks + 30;
			server(client, player -> {
				face(player);
				// Replaces the Long.MIN_VALUE placeholder once the queued server task runs, so log
				// lines before that show -1.
				castTick = player.level().getGameTime();
			});
		});
		// walk forward toward the dummy for 30 ticks
		for (int k = 0; k < 30; k++) {
			at(m + k, client -> {
				if (client.player != null) {
					// Only the horizontal speed is replaced; the current vertical speed is kept.
					client.player.setDeltaMovement(0.0D, client.player.getDeltaMovement().y, 0.216D);
				}
			});
		}
		for (int dt : new int[] {12, 18}) {
			String name = String.format(Locale.ROOT, "claws_walk_t%03d", dt);
			// Each view is set three ticks before its shot, so the camera has already moved when
			// the capture is taken.
			view(m + dt - 3, "side");
			at(m + dt, client -> shot(client, name, "claws_walk", "side", dt));
		}
		m += 50;
		// A 50-tick gap after the walk; the reset happens 14 ticks before the next block, with the
		// dummy 2.6 blocks away.
		reset(m - 14, 2.6D);
		// planned_t is measured from the first press
		final int start = m;
		at(start, client -> {
			label = "claws_m1";
			castMove = "m1";
			castTick = Long.MIN_VALUE;
			logFrom = ticks;
			logTo = ticks + 56;
			server(client, player -> {
				face(player);
				castTick = player.level().getGameTime();
			});
		});
		// hold the attack input for 50 ticks
		for (int k = 0; k < 50; k++) {
			// Sends a pressed attack input on each of the 50 ticks, which acts as a held button.
			at(start + k, client -> server(client, player -> MeleeCombatService.handleInput(player, true)));
		}
		for (int dt : new int[] {4, 15, 28}) {
			String name = String.format(Locale.ROOT, "claws_m1_t%03d", dt);
			view(start + dt - 3, "side");
			at(start + dt, client -> shot(client, name, "claws_m1", "side", dt));
		}
		// Records the dummy's health, offset and control flags after the combo.
		at(start + 56, client -> server(client, player -> REPORT.put("claws_m1_dummy_end", dummyState(player))));
		return start + 70;
	}

	/**
	 * Schedules one cast of the release on the given camera and returns the block's end tick, 70
	 * ticks after m.
	 */
	private static int release(int m, String step, String camera) {
		reset(m - 14, 10.0D);
		// Six ticks before the cast: the form is dropped and the meter refilled, so each release
		// starts from the same state.
		at(m - 6, client -> server(client, player -> {
			PanteraResurreccionServer.deactivate(player);
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			vars.ModeMeter = 600.0D;
			vars.syncPlayerVariables(player);
			// forget the last toggle so the next cast is not refused
			player.getPersistentData().remove("bc_pantera_last_toggle");
		}));
		at(m, client -> {
			label = step;
			castMove = "release";
			castTick = Long.MIN_VALUE;
			logFrom = ticks;
			logTo = ticks + 64;
			server(client, player -> {
				face(player);
				castTick = player.level().getGameTime();
				// Records the value returned by the press handler.
				REPORT.put(step + "_cast", PanteraResurreccionServer.onAwakenPressed(player));
			});
		});
		for (int dt : new int[] {8, 12, 15, 17, 21, 24, 30, 36, 42, 50, 58}) {
			String name = String.format(Locale.ROOT, "%s_t%03d", step, dt);
			view(m + dt - 3, camera);
			at(m + dt, client -> shot(client, name, step, camera, dt));
		}
		// Four ticks before the block ends, checks whether the form is active.
		at(m + 62, client -> server(client, player -> REPORT.put(step + "_released", PanteraResurreccionServer.isActive(player))));
		return m + 70;
	}

	/**
	 * Schedules one cast and its shots: reset at m-14, cast at m, shots at m+dt, pitch reset and
	 * dummy state at m+length-16, and the next block at m+length.
	 */
	private static int move(int m, String step, String id, int stagedIndex, double dummyAt, int length,
			boolean staged, String camera, int[] shots, float down) {
		reset(m - 14, dummyAt);
		at(m, client -> {
			label = step;
			castMove = id;
			castTick = Long.MIN_VALUE;
			logFrom = ticks;
			// Logging stops four ticks before the block ends.
			logTo = ticks + length - 4;
			pitch = down;
			server(client, player -> {
				fillRei(player);
				face(player);
				// Clears any ability lock left by the previous cast, which could otherwise block
				// this one.
				CombatControlService.clearAbilityLock(player);
				// Read before casting, so the cast tick is the server tick on which the move
				// starts.
				long before = player.level().getGameTime();
				if (staged) {
					// start the staged move from a clean cooldown
					BattleHotbarCooldownService.clear(player, KIT_DOMAIN);
					BattleHotbarGlobalBuffer.clear(player);
					// The cooldown is read right after the dispatch, so the report shows what the
					// staged path set.
					boolean handled = ResurreccionMoveDispatcher.onStagedMove(player, stagedIndex);
					int cd = BattleHotbarCooldownService.remainingTicks(player, KIT_DOMAIN,
							BattleHotbarSlots.stagedSlot(stagedIndex));
					REPORT.put(step + "_cast", "onStagedMove(" + stagedIndex + ") handled " + handled + ", cooldown " + cd);
				} else {
					// The other path calls the move service directly with the slot and move id,
					// and reports its result as text.
					REPORT.put(step + "_cast", PanteraMovesServer.tryUse(player, BattleHotbarSlots.stagedSlot(stagedIndex), id).toString());
				}
				castTick = before;
				REPORT.put(step + "_server_tick", before);
			});
		});
		for (int dt : shots) {
			String cam = camera;
			String name = String.format(Locale.ROOT, "%s_t%03d", step, dt);
			view(m + dt - 3, cam);
			at(m + dt, client -> shot(client, name, step, cam, dt));
		}
		// For example, a 64-tick pierce block resets the pitch at m+48 and takes the dummy
		// snapshot then.
		at(m + length - 16, client -> {
			pitch = 0.0F;
			server(client, player -> REPORT.put(step + "_dummy_end", dummyState(player)));
		});
		return m + length;
	}

	/* puts the dev and the dummy back at their start positions */
	private static void reset(int at, double dummyAt) {
		// Clearing the label stops logging between steps. The queued commands then run on the
		// server in this order: the player goes to the origin facing yaw 0, the dummy goes dummyAt
		// blocks toward +z facing yaw 180, and its effects, health and motion are reset.
		at(at, client -> {
			label = "";
			Vec3 o = origin;
			// Skipped when the arena has not been built yet.
			if (o == null) {
				return;
			}
			command(client, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0",
					o.x, o.y, o.z));
			command(client, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 180 0",
					DUMMY, o.x, o.y, o.z + dummyAt));
			// heal the dummy and stop it
			command(client, "effect clear @e[tag=" + DUMMY + "]");
			command(client, "data merge entity @e[tag=" + DUMMY + ",limit=1] {Health:1000f,Motion:[0d,0d,0d]}");
			server(client, player -> {
				LivingEntity d = dummy(player);
				if (d == null) {
					return;
				}
				// drop control effects left by the previous move
				CombatControlService.clearType(d, CombatControlType.HARD_CC);
				// Also removes the movement lock and fall distance, so the next measurement starts
				// on a still, grounded target.
				CombatControlService.clearMovementLock(d);
				d.resetFallDistance();
			});
		});
	}

	// === arena =========================================================================

	private static void arena(Minecraft client) {
		// Fixes light, weather and difficulty, and stops the day cycle and mob spawning, so the
		// conditions stay the same across shots.
		command(client, "time set noon");
		command(client, "weather clear");
		command(client, "difficulty normal");
		command(client, "gamerule doDaylightCycle false");
		command(client, "gamerule doMobSpawning false");
		// Removes cameras, dummies, vindicators and armor stands left from an earlier run.
		command(client, "kill @e[type=armor_stand,tag=pan_cam]");
		command(client, "kill @e[tag=" + DUMMY + "]");
		command(client, "kill @e[type=vindicator]");
		command(client, "kill @e[type=armor_stand]");
		server(client, player -> {
			// The player's block, centred on x and z and placed on the floor; for example x 12.7
			// becomes 12.5.
			Vec3 o = new Vec3(Math.floor(player.getX()) + 0.5D, FLOOR_Y + 1, Math.floor(player.getZ()) + 0.5D);
			MinecraftServer server = player.level().getServer();
			CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
			int x = (int) Math.floor(o.x);
			int z = (int) Math.floor(o.z);
			// grass floor with clear air above it
			server.getCommands().performPrefixedCommand(source, String.format(Locale.ROOT,
					"fill %d %d %d %d %d %d minecraft:grass_block", x - 40, FLOOR_Y, z - 30, x + 40, FLOOR_Y, z + 70));
			// Clears 24 blocks of air over a floor that runs 40 blocks each way on x and from 30
			// blocks behind to 70 ahead on z.
			server.getCommands().performPrefixedCommand(source, String.format(Locale.ROOT,
					"fill %d %d %d %d %d %d minecraft:air", x - 40, FLOOR_Y + 1, z - 30, x + 40, FLOOR_Y + 24, z + 70));
			// Puts the player on the origin at yaw 0, facing +z toward the dummy.
			player.teleportTo(player.level(), o.x, o.y, o.z, Set.of(), 0.0F, 0.0F, false);
			player.level().getGameRules().set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);
			// a vindicator without goals and without speed serves as the target dummy
			Vindicator dummy = EntityTypes.VINDICATOR.create(player.level(), EntitySpawnReason.COMMAND);
			if (dummy != null) {
				// Removing every goal and setting its speed to zero keeps the vindicator standing
				// where reset() puts it.
				dummy.goalSelector.removeAllGoals(goal -> true);
				dummy.targetSelector.removeAllGoals(goal -> true);
				dummy.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0D);
				dummy.setSilent(true);
				dummy.setPersistenceRequired();
				dummy.addTag(DUMMY);
				dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
				dummy.setHealth(1000.0F);
				// Placed 10 blocks ahead of the origin, facing back toward the player.
				dummy.snapTo(o.x, o.y, o.z + 10.0D, 180.0F, 0.0F);
				REPORT.put("dummy_spawned", player.level().addFreshEntity(dummy));
			}
			// Set last, after the dummy spawn. Its null check is what cameras() and reset() use to
			// know the arena exists.
			origin = o;
		});
	}

	private static void cameras(Minecraft client) {
		Vec3 o = origin;
		if (o == null) {
			throw new IllegalStateException("The arena was not built");
		}
		// For each camera entry, summons an invisible, gravity-free marker stand named pan_<key>,
		// then teleports it to face its look target.
		for (Map.Entry<String, double[][]> entry : CAMS.entrySet()) {
			String name = "pan_" + entry.getKey();
			Vec3 at = world(o, entry.getValue()[0]);
			Vec3 look = world(o, entry.getValue()[1]);
			command(client, String.format(Locale.ROOT,
					"summon armor_stand %.3f %.3f %.3f {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",CustomNameVisible:0b,Tags:[\"pan_cam\",\"%s\"]}",
					at.x, at.y, at.z, name, name));
			command(client, String.format(Locale.ROOT,
					"tp @e[tag=%s] %.3f %.3f %.3f facing %.3f %.3f %.3f",
					name, at.x, at.y, at.z, look.x, look.y, look.z));
		}
	}

	/* pixel offsets to world coordinates; x and z are mirrored */
	private static Vec3 world(Vec3 o, double[] px) {
		// Example: the side camera's x of 110 pixels gives o.x - 6.875, and the front camera's z
		// of -110 gives o.z + 6.875.
		return new Vec3(o.x - px[0] / B, o.y + px[1] / B, o.z - px[2] / B);
	}

	// === execution ======================================================================

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// Runs nothing unless an output path is set, and stops after finish().
		if (OUTPUT.isEmpty() || finished) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		// Ticks without a loaded single-player world are not counted, so the schedule does not
		// advance.
		if (client.level == null || client.player == null || client.getSingleplayerServer() == null) {
			return;
		}
		try {
			// The post-increment means the plan is built when ticks becomes 1, so tick 0 in EVENTS
			// is never looked up.
			if (ticks++ == 0) {
				Files.createDirectories(Path.of(OUTPUT));
				savedFov = client.options.fov().get();
				savedFovEffect = client.options.fovEffectScale().get();
				plan();
			}
			// keep menus closed during the run
			client.gui.setScreen(null);
			if (!client.gui.hud.isHidden()) {
				client.gui.hud.toggle();
			}
			if (client.options.cloudStatus().get() != CloudStatus.OFF) {
				client.options.cloudStatus().set(CloudStatus.OFF);
			}
			if (client.options.fov().get() != LAB_FOV) {
				client.options.fov().set(LAB_FOV);
			}
			// no FOV change from speed effects
			if (client.options.fovEffectScale().get() != 0.0D) {
				client.options.fovEffectScale().set(0.0D);
			}

			int t = ticks;
			// Falls back to the third camera before the first entry.
			var view = VIEW.floorEntry(t);
			camera(client, view == null ? "third" : view.getValue());
			// Yaw is left free only while the current move id is pantera_c. castMove keeps its
			// value until the next step sets it.
			if (!"pantera_c".equals(castMove)) {
				client.player.setYRot(0.0F);
				client.player.yBodyRot = 0.0F;
				client.player.yHeadRot = 0.0F;
			}
			// pitch is pinned every tick to the planned value
			client.player.setXRot(pitch);

			// The camera and rotation are set before this tick's actions run, so a shot taken now
			// uses them.
			List<Consumer<Minecraft>> now = EVENTS.get(t);
			if (now != null) {
				for (Consumer<Minecraft> work : now) {
					work.accept(client);
				}
			}
			// Logs only inside the current step's window and while a label is set.
			if (!label.isEmpty() && t >= logFrom && t <= logTo) {
				log(client);
			}

			// Because of short-circuit evaluation, settle counts up only after the end tick and
			// while no screenshot is pending.
			if (end > 0 && t > end && pending == 0 && ++settle > 30) {
				finish(client, null);
			}
			// A hard limit of 12000 counted ticks; the exception is caught below and ends the run
			// as failed.
			if (t > 12000) {
				throw new IllegalStateException("Audit timeout");
			}
		} catch (Throwable ex) {
			finish(client, ex);
		}
	}

	@SubscribeEvent
	public static void frame(RenderFrameEvent.Post event) {
		if (OUTPUT.isEmpty() || finished) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		if (client.level == null) {
			return;
		}
		// game time including the partial tick of the last rendered frame
		lastFrameTime = client.level.getGameTime() + client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
	}

	// records pantera related sounds with their tick relative to the cast
	@SubscribeEvent
	public static void sound(PlaySoundEvent event) {
		// Ignores events that have no original sound.
		if (OUTPUT.isEmpty() || finished || event.getOriginalSound() == null) {
			return;
		}
		String id = String.valueOf(event.getOriginalSound().getIdentifier());
		// Keeps only ids containing one of the three substrings.
		if (!id.contains("pantera") && !id.contains("swoosh") && !id.contains("sonido")) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		long now = client.level == null ? 0L : client.level.getGameTime();
		// Written as "<label> t<ticks since cast> <id>", using the client's game time.
		SOUNDS.add(String.format(Locale.ROOT, "%s t%s %s", label,
				castTick == Long.MIN_VALUE ? "?" : String.valueOf(now - castTick), id));
	}

	// === measurement ====================================================================

	private static void log(Minecraft client) {
		// The animation, VFX summary and raw bones are read on the client thread. The server task
		// then adds the cast-relative tick, the player's offset from the origin, the yaw and the
		// dummy state.
		String step = label;
		HumanoidWeaponAnimations.Input input = HumanoidWeaponAnimations.capture(client.player);
		String clip = input.action() == null ? "none"
				: input.action().name() + "@" + (client.level.getGameTime() - input.action().startTick());
		String reishi = PanteraMovesClient.debugSummary();
		String raw = lastRaw;
		server(client, player -> {
			// -1 while the cast tick is still unknown.
			long t = castTick == Long.MIN_VALUE ? -1 : player.level().getGameTime() - castTick;
			Vec3 o = origin;
			Vec3 at = o == null ? Vec3.ZERO : player.position().subtract(o);
			TICKS.computeIfAbsent(step, key -> new ArrayList<>()).add(String.format(Locale.ROOT,
					"t%d dev %.2f %.2f %.2f yaw %.0f | %s | clip %s | %s | raw %s",
					t, at.x, at.y, at.z, player.getYRot(), dummyState(player), clip, reishi, raw));
		});
	}

	// === commands ==========================================================================

	private static void at(int tick, Consumer<Minecraft> work) {
		// Adds to the actions for that tick, so entries for the same tick keep their order.
		EVENTS.computeIfAbsent(tick, key -> new ArrayList<>()).add(work);
	}

	private static void view(int tick, String camera) {
		// A second entry for the same tick replaces the first.
		VIEW.put(tick, camera);
	}

	/**
	 * Queues the work on the integrated server, looking the player up there by UUID. If the player
	 * is gone, it is skipped.
	 */
	private static void server(Minecraft client, Consumer<ServerPlayer> work) {
		IntegratedServer server = client.getSingleplayerServer();
		UUID id = client.player.getUUID();
		server.execute(() -> {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player != null) {
				work.accept(player);
			}
		});
	}

	/**
	 * Uses the same server queue as server(), so commands and player tasks run in the order they
	 * were scheduled.
	 */
	private static void command(Minecraft client, String command) {
		IntegratedServer server = client.getSingleplayerServer();
		server.execute(() -> server.getCommands().performPrefixedCommand(
				server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	/**
	 * Looks for the armor stand named pan_<name> within 96 blocks of the player and views through
	 * it in first person. If none is found, it goes back to the player in third person.
	 */
	private static void camera(Minecraft client, String name) {
		String tag = "pan_" + name;
		for (ArmorStand stand : client.level.getEntitiesOfClass(ArmorStand.class,
				client.player.getBoundingBox().inflate(96.0D))) {
			if (stand.getCustomName() == null || !stand.getCustomName().getString().equals(tag)) {
				continue;
			}
			// following cameras keep their offset relative to the player's movement from the origin
			Vec3 o = origin;
			// Example: after the player has moved 3 blocks toward +z from the origin, a following
			// camera sits 3 blocks toward +z from its base.
			if (FOLLOW.contains(name) && o != null && CAMS.containsKey(name)) {
				Vec3 base = world(o, CAMS.get(name)[0]);
				Vec3 off = client.player.position().subtract(o);
				Vec3 at = base.add(off);
				// set the previous position too, so the camera does not interpolate from the old place
				stand.xo = stand.getX();
				stand.yo = stand.getY();
				stand.zo = stand.getZ();
				stand.setPos(at.x, at.y, at.z);
			}
			client.setCameraEntity(stand);
			// First person here shows the stand's own view.
			client.options.setCameraType(CameraType.FIRST_PERSON);
			return;
		}
		client.setCameraEntity(client.player);
		client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	/**
	 * Sets reiryoku to 10000 and syncs it, so no cast is refused for lack of it.
	 */
	private static void fillRei(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		vars.CurrentReiryoku = 10000.0D;
		vars.syncPlayerVariables(player);
	}

	/**
	 * Moves the player back to the origin with the planned pitch and sets yaw, head and body to 0,
	 * so every cast starts from the same pose.
	 */
	private static void face(ServerPlayer player) {
		Vec3 o = origin;
		if (o != null) {
			player.teleportTo(player.level(), o.x, o.y, o.z, Set.of(), 0.0F, pitch, false);
		}
		player.setYRot(0.0F);
		player.setXRot(pitch);
		player.setYHeadRot(0.0F);
		player.yBodyRot = 0.0F;
	}

	/** Finds the audit dummy by its tag */
	private static LivingEntity dummy(ServerPlayer player) {
		// Returns the first living entity carrying the dummy tag within 80 blocks of the player,
		// or null.
		List<LivingEntity> found = player.level().getEntitiesOfClass(LivingEntity.class,
				player.getBoundingBox().inflate(80.0D), entity -> entity.entityTags().contains(DUMMY));
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Gives, for example, "hp 987.0 at 0.00 0.00 9.40 CC AIR": health, offset from the origin,
	 * then flags for hard control, movement lock, slowness and being off the ground.
	 */
	private static String dummyState(ServerPlayer player) {
		LivingEntity dummy = dummy(player);
		Vec3 o = origin;
		if (dummy == null || o == null) {
			return "no dummy";
		}
		Vec3 off = dummy.position().subtract(o);
		return String.format(Locale.ROOT, "hp %.1f at %.2f %.2f %.2f%s%s%s%s", dummy.getHealth(),
				off.x, off.y, off.z,
				CombatControlService.isHardCc(dummy) ? " CC" : "",
				CombatControlService.isMovementLocked(dummy) ? " LOCK" : "",
				dummy.hasEffect(MobEffects.SLOWNESS) ? " SLOW" : "",
				dummy.onGround() ? "" : " AIR");
	}

	/** Records the raw animation bones of the local player */
	public static void observeRaw(UUID player, String actionName, BoneSnapshots snapshots) {
		// Called for every rendered player; only the local player's bones are kept, together with
		// the action name.
		if (OUTPUT.isEmpty() || snapshots == null) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		if (client.player == null || !client.player.getUUID().equals(player)) {
			return;
		}
		lastRaw = actionName + " " + bones(snapshots);
	}

	/** Records the final bones of the local player */
	public static void observePlayer(UUID player, BoneSnapshots snapshots) {
		// The same filter as observeRaw, but for the final bones, which shot() records.
		if (OUTPUT.isEmpty() || snapshots == null) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		if (client.player == null || !client.player.getUUID().equals(player)) {
			return;
		}
		lastFinal = bones(snapshots);
	}

	/**
	 * Lists the four bones as rotations in whole degrees; a bone missing from the snapshots is
	 * left out.
	 */
	private static String bones(BoneSnapshots snapshots) {
		StringBuilder out = new StringBuilder();
		String[] arms = {"bipedRightArm", "bipedLeftArm", "bipedHead", "bipedBody"};
		for (String bone : arms) {
			snapshots.get(bone).ifPresent(b -> out.append(String.format(Locale.ROOT, "%s(%.0f %.0f %.0f) ",
					bone, Math.toDegrees(b.getRotX()), Math.toDegrees(b.getRotY()), Math.toDegrees(b.getRotZ()))));
		}
		return out.toString().trim();
	}

	/**
	 * Records the state at request time and asks for a screenshot. pending stays raised until the
	 * screenshot callback lowers it on the client thread.
	 */
	private static void shot(Minecraft client, String name, String step, String camera, int dt) {
		shotCount++;
		pending++;

		Map<String, Object> f = new LinkedHashMap<>();
		f.put("name", name);
		f.put("step", step);
		f.put("move", castMove);
		f.put("camera", camera);
		f.put("planned_t", dt);
		// Measured from the last rendered frame and rounded to three decimals. NaN while the cast
		// tick is unknown, which the Gson setting in finish() is there to allow.
		f.put("t", castTick == Long.MIN_VALUE ? Double.NaN
				: Math.round((lastFrameTime - castTick) * 1000.0D) / 1000.0D);
		HumanoidWeaponAnimations.Input input = HumanoidWeaponAnimations.capture(client.player);
		f.put("model", input.family() + " "
				+ (input.action() == null ? "none"
				: input.action().name() + " t=" + (client.level.getGameTime() - input.action().startTick())
				+ "/" + input.action().durationTicks()));
		// the state is recorded now; the screenshot is saved later
		f.put("raw", lastRaw);
		f.put("final", lastFinal);
		f.put("reishi", PanteraMovesClient.debugSummary());
		FRAMES.add(f);

		File dir = Path.of(OUTPUT).toFile();
		// The callback's message is stored under the shot's name in the report.
		Screenshot.grab(dir, name + ".png", client.gameRenderer.mainRenderTarget(), 1, message -> client.execute(() -> {
			SHOTS.add(name + ": " + message.getString());
			pending--;
		}));
	}

	private static void finish(Minecraft client, Throwable failure) {
		// Set first, so every handler stops even if writing the report fails.
		finished = true;
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Pantera moves audit", failure);
		}
		REPORT.put("batch", PanteraVfxBatch.enabled() ? "on" : "OFF");
		REPORT.put("shots", shotCount);
		REPORT.put("frames", FRAMES);
		REPORT.put("sounds", SOUNDS);
		REPORT.put("ticks", TICKS);
		REPORT.put("screenshots", SHOTS);
		try {
			// Only options that were saved on the first tick are put back, and any error there is
			// ignored.
			if (savedFov > 0) {
				client.options.fov().set(savedFov);
			}
			if (savedFovEffect >= 0.0D) {
				client.options.fovEffectScale().set(savedFovEffect);
			}
		} catch (RuntimeException ignored) {
		}
		try {
			// Creates the directory again before writing, in case the run failed before the first
			// tick created it.
			Files.createDirectories(Path.of(OUTPUT));
			Files.writeString(Path.of(OUTPUT).resolve("pantera-moves-audit.json"),
					new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(REPORT));
		} catch (Exception ex) {
			BleachcraftMod.LOGGER.error("Pantera moves audit report", ex);
		}
		// Closes the game once the report has been written or its failure logged.
		client.stop();
	}
}
