/*
 * Drives a scripted, screenshot-based check of the Arrancar Kendo moves from the client. While the
 * output property is set, the client tick handler counts its own ticks; on the first one, plan()
 * fills EVENTS (tick to actions) and VIEW (tick to camera name) through at(), view() and move(),
 * which lays each step after the previous one. Every tick then forces display settings, picks the
 * camera active at that tick, pins the player's rotation, runs that tick's actions, and logs state
 * inside the current step's window. Work meant for the server is queued to the integrated server's
 * thread through server() and command(), so it runs later than the tick that schedules it. The
 * render-frame handler supplies the interpolated clock used for screenshot timestamps, and
 * finish() writes the JSON report and stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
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
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoAbilityDispatcher;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.vfx.ArrancarKendoClient;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Client-side audit for the Arrancar Kendo moves.
 *
 * <p>Enabled by the {@code bleachcraft.arrancarKendoAudit} system property (the output directory);
 * {@code bleachcraft.arrancarKendoOnly} limits the run to a comma-separated list of move ids. The
 * audit builds a flat arena, places fixed cameras, forces the Pantera race through
 * {@code /unlockhollow}, arms the player and casts each move against a dummy, taking screenshots at
 * planned ticks and writing a JSON report before the client quits.</p>
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class ArrancarKendoClientAudit {
	/**
	 * An empty value disables the audit: both event handlers return at once.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.arrancarKendoAudit", "");
	/**
	 * For example, " bite, la_estocada" becomes [bite, la_estocada]; an unset property splits to
	 * one empty string, which the filter drops, and the resulting empty list lets want() accept
	 * every move.
	 */
	private static final List<String> ONLY = Arrays.stream(System.getProperty("bleachcraft.arrancarKendoOnly", "").split(","))
			.map(String::trim).filter(value -> !value.isEmpty()).toList();

	/**
	 * The floor layer is filled at this height; arena() places the origin at the literal 161, one
	 * block above it.
	 */
	private static final int FLOOR_Y = 160;
	/**
	 * Tag on the single target mob; reset() moves it and dummy() finds it by this tag.
	 */
	private static final String DUMMY = "ak_dummy";
	/**
	 * Tag on the crowd mobs, which every reset() kills before any new ones are spawned.
	 */
	private static final String EXTRA = "ak_extra";
	/**
	 * Pixels per block; world() divides every camera coordinate by it.
	 */
	private static final double B = 16.0;
	/**
	 * Forced each tick while the audit runs; the player's own value is saved on the first tick and
	 * restored in finish().
	 */
	private static final int LAB_FOV = 50;
	private static final String DOMAIN = "arrancar_hotbar";
	/**
	 * Joined with commas into ArrancarKendoUnlocked at tick 100, whatever ONLY selects.
	 */
	private static final String[] IDS = {
			"wild_cut", "bite", "el_rechazo", "la_flebotomia", "la_estocada",
			"dia_de_la_luna", "desgarro_carmesi", "corte_del_silencio", "filo_del_cero"
	};

	// Camera positions and targets in pixels (1/16 block) relative to the arena origin.
	private static final Map<String, double[][]> CAMS = new LinkedHashMap<>();

	static {
		// Insertion order is kept, so cameras() summons the stands in this order.
		cam("third", 0, 36, 63, 0, 22, -40);
		cam("front", 0, 26, -110, 0, 22, -16);
		cam("side", 120, 26, -18, 0, 22, -18);
		cam("close_side", 110, 30, -24, 0, 18, -24);
		cam("path_side", 150, 40, -64, 0, 16, -64);
		cam("anchor", 45, 22, -25, 0, 12, 0);
		cam("air_side", 190, 70, -60, 0, 40, -60);
		cam("above", 0, 190, 60, 0, 0, -40);
	}

	/**
	 * Index 0 holds the stand position and index 1 the point it looks at, both in pixels.
	 */
	private static void cam(String name, double x, double y, double z, double tx, double ty, double tz) {
		CAMS.put(name, new double[][] {{x, y, z}, {tx, ty, tz}});
	}

	// Cameras that track the player's offset from the arena origin.
	private static final Set<String> FOLLOW = Set.of("third", "front", "side");

	/**
	 * Setup actions run at ticks 40 to 130, and the first step starts at 160. The arena is built
	 * twenty ticks before the cameras, leaving time for the queued server task that sets origin,
	 * because cameras() throws while origin is null.
	 */
	private static void plan() {
		at(40, ArrancarKendoClientAudit::arena);
		at(60, ArrancarKendoClientAudit::cameras);
		// The race is unlocked before the player is armed and before the Kendo variables are
		// written at tick 100.
		at(80, mc -> command(mc, "unlockhollow arrancar pantera Dev"));
		at(90, mc -> server(mc, ArrancarKendoClientAudit::arm));
		at(100, mc -> server(mc, sp -> {
			BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(sp);
			v.KendoStat = 150.0;
			v.ArrancarKendoUnlocked = String.join(",", IDS);
			v.syncPlayerVariables(sp);
			REPORT.put("race", v.Race);
			REPORT.put("held", BuiltInRegistries.ITEM.getKey(sp.getMainHandItem().getItem()).toString());
		}));
		// Reports whether the baked clips are present.
		at(130, mc -> {
			// For each clip, the report gets its baked length with an "s" suffix, or MISSING when
			// the lookup returns null.
			for (String clip : new String[] {"arrancar_kendo_wild_cut", "arrancar_kendo_la_estocada",
					"arrancar_kendo_filo_del_cero_activate"}) {
				Animation baked = GeckoLibResources.getBakedAnimations()
						.getAnimation(HumanoidPlayerAssetCatalog.ARRANCAR_KENDO_ANIMATION, new Identifier[0], clip);
				REPORT.put("baked_" + clip, baked == null ? "MISSING" : baked.length() + "s");
			}
		});
		// The handler's first counted tick is 1, so this entry gives floorEntry a camera before
		// any step switches views.
		view(0, "third");

		// Each move() returns its start plus its length. For example, wild_cut_third runs from 160
		// to 194, and wild_cut_side then runs from 194 to 228.
		int m = 160;
		// Filtering uses the move id, so the ONLY list names moves, not step names.
		if (want("wild_cut")) {
			m = move(m, "wild_cut_third", "wild_cut", 2.6, 34, "third", new int[] {2, 3, 5, 6, 8, 9, 11, 13, 16}, -1, -1, false);
			m = move(m, "wild_cut_side", "wild_cut", 2.6, 34, "close_side", new int[] {3, 6, 9, 13, 18}, -1, -1, false);
		}
		if (want("bite")) {
			m = move(m, "bite_third", "bite", 2.6, 40, "third", new int[] {2, 5, 7, 8, 10, 14, 30}, -1, -1, false);
			m = move(m, "bite_side", "bite", 2.6, 40, "close_side", new int[] {5, 7, 9, 14}, -1, -1, false);
		}
		if (want("el_rechazo")) {
			// The dummy stands 1.6 blocks away, and attack tick 12 makes it strike the player 12
			// ticks after the cast.
			m = move(m, "el_rechazo_side", "el_rechazo", 1.6, 52, "close_side", new int[] {4, 12, 16, 17, 20, 23, 27, 32}, -1, 12, false);
			m = move(m, "el_rechazo_third", "el_rechazo", 1.6, 52, "third", new int[] {4, 16, 18, 22, 27}, -1, 12, false);
		}
		if (want("la_flebotomia")) {
			m = move(m, "la_flebotomia_third", "la_flebotomia", 2.6, 40, "third", new int[] {3, 5, 8, 10, 12, 13, 14, 18}, -1, -1, false);
			m = move(m, "la_flebotomia_side", "la_flebotomia", 2.6, 40, "close_side", new int[] {5, 9, 12, 13, 16}, -1, -1, false);
		}
		if (want("la_estocada")) {
			m = move(m, "la_estocada_path", "la_estocada", 2.6, 110, "path_side", new int[] {3, 5, 6, 8, 12, 20, 40, 70, 86, 90}, -1, -1, false);
			// Recast 32 uses slot 1 again 32 ticks after the first cast.
			m = move(m, "la_estocada_anchor", "la_estocada", 2.6, 70, "anchor", new int[] {5, 7, 10, 20, 30, 33, 35, 38, 44}, 32, -1, false);
			m = move(m, "la_estocada_recast", "la_estocada", 2.6, 70, "path_side", new int[] {10, 20, 32, 33, 34, 35, 38}, 32, -1, false);
		}
		if (want("dia_de_la_luna")) {
			m = move(m, "dia_de_la_luna_side", "dia_de_la_luna", 7.0, 80, "air_side",
					new int[] {4, 6, 10, 20, 30, 32, 34, 36, 38, 40, 44, 52}, 32, -1, false);
			m = move(m, "dia_de_la_luna_auto", "dia_de_la_luna", 7.0, 90, "air_side",
					new int[] {10, 30, 46, 48, 50, 54, 60}, -1, -1, false);
		}
		if (want("desgarro_carmesi")) {
			m = move(m, "desgarro_carmesi_third", "desgarro_carmesi", 2.6, 40, "third", new int[] {2, 3, 4, 6, 7, 8, 10, 11, 12, 14}, -1, -1, false);
			m = move(m, "desgarro_carmesi_side", "desgarro_carmesi", 2.6, 40, "path_side", new int[] {3, 4, 7, 8, 11, 12}, -1, -1, false);
		}
		if (want("corte_del_silencio")) {
			// crowd is true, so reset() spawns two extra vindicators beside the dummy for this
			// step.
			m = move(m, "corte_del_silencio_above", "corte_del_silencio", 5.0, 110, "above",
					new int[] {2, 4, 5, 6, 7, 9, 12, 16, 17, 18, 24, 40}, -1, -1, true);
			m = move(m, "corte_del_silencio_third", "corte_del_silencio", 5.0, 110, "third",
					new int[] {4, 6, 9, 16, 17, 20}, -1, -1, true);
		}
		if (want("filo_del_cero")) {
			m = move(m, "filo_del_cero_side", "filo_del_cero", 2.6, 40, "close_side", new int[] {3, 6, 10, 11, 12, 16, 20, 26}, -1, -1, false);
			// This step runs under the filo_del_cero switch but casts wild_cut, so its "filo_"
			// name with another move takes the clearAllCooldownsByUUID branch in move().
			m = move(m, "filo_wild_cut_third", "wild_cut", 2.6, 34, "third", new int[] {3, 6, 9, 13, 16}, -1, -1, false);
		}
		// finish() waits until the tick passes end, no screenshot is pending, and more than 30
		// further ticks have been counted.
		end = m + 10;
	}

	/**
	 * An empty ONLY list accepts every step.
	 */
	private static boolean want(String step) {
		return ONLY.isEmpty() || ONLY.contains(step);
	}

	/**
	 * Schedules one cast with its screenshots. A {@code recast} tick casts the move again at that
	 * offset; an {@code attack} tick makes the dummy attack the player.
	 */
	private static int move(int m, String step, String move, double dz, int length, String camera,
			int[] shots, int recast, int attack, boolean crowd) {
		// The reset lands 14 ticks before the step, which is one tick after the previous step's
		// dummy_end summary at its length minus 15. The first reset falls at 146, after setup.
		reset(m - 14, dz, crowd);
		at(m, mc -> {
			label = step;
			// Cleared so that logs and shots taken before the queued server task runs report -1 or
			// NaN instead of a stale cast time.
			castTick = Long.MIN_VALUE;
			// logFrom and logTo count the audit's own client ticks, not game time.
			logFrom = ticks;
			// Logging stops four ticks before the step ends. The dummy summary is taken 15 ticks
			// before the end, one tick ahead of the next step's reset.
			logTo = ticks + length - 4;
			// Inside this server task, reiryoku and health are refilled, the player is placed at
			// the origin facing straight ahead, re-armed, and given the move as Move1. Locks and
			// cooldowns are cleared before hotbar slot 1 is used.
			server(mc, sp -> {
				fillRei(sp);
				face(sp);
				// Re-armed before every cast, undoing a sheathe left by a previous move.
				arm(sp);
				BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(sp);
				v.Move1 = move;
				v.syncPlayerVariables(sp);
				CombatControlService.clearAbilityLock(sp);
				if (step.startsWith("filo_") && !move.equals("filo_del_cero")) {
					ArrancarKendoAbilityDispatcher.clearAllCooldownsByUUID(sp.getUUID());
				} else {
					ArrancarKendoAbilityDispatcher.clearAllCooldowns(sp);
				}
				// Game time is read before the cast, so castTick marks the tick the cast began,
				// and later logs, recasts and frames are offsets from it.
				long before = sp.level().getGameTime();
				boolean handled = ArrancarKendoAbilityDispatcher.onClientUseHotbarSlot(sp, 1);
				castTick = before;
				REPORT.put(step + "_cast", "handled " + handled + " at " + before);
			});
		});
		// The recast reports its handled result and how many game ticks have passed since
		// castTick.
		if (recast >= 0) {
			at(m + recast, mc -> server(mc, sp -> REPORT.put(step + "_recast",
					"handled " + ArrancarKendoAbilityDispatcher.onClientUseHotbarSlot(sp, 1)
							+ " at t" + (sp.level().getGameTime() - castTick))));
		}
		if (attack >= 0) {
			at(m + attack, mc -> server(mc, sp -> {
				LivingEntity dummy = dummy(sp);
				// Only a Mob has doHurtTarget; the report records whether it hit and the player's
				// health afterwards.
				if (dummy instanceof Mob mob) {
					REPORT.put(step + "_attack", "hit " + mob.doHurtTarget(sp.level(), sp)
							+ " hp " + sp.getHealth());
				}
			}));
		}
		for (int dt : shots) {
			// For example, step bite_third with dt 5 gives bite_third_t005.
			String name = String.format(Locale.ROOT, "%s_t%03d", step, dt);
			// Switch the camera three ticks before the shot.
			view(m + dt - 3, camera);
			at(m + dt, mc -> shot(mc, name, step, camera, dt));
		}
		// Dummy state near the end of the step.
		at(m + length - 15, mc -> server(mc, sp -> REPORT.put(step + "_dummy_end", dummyState(sp))));
		// Next free tick, where the following step starts.
		return m + length;
	}

	/** Resets the player, the dummy and the extra mobs before a step. */
	private static void reset(int at, double dummyAt, boolean crowd) {
		// Clearing the label stops per-tick logging until the next step sets a new one.
		at(at, mc -> {
			label = "";
			Vec3 o = origin;
			// Before the arena exists there is no origin, so the whole reset is skipped.
			if (o == null) {
				return;
			}
			// Returns the player named Dev to the origin with yaw 0 and pitch 0.
			command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			command(mc, "effect clear Dev");
			// The dummy goes dummyAt blocks along +z with yaw 180, facing back toward the player.
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 180 0", DUMMY, o.x, o.y, o.z + dummyAt));
			command(mc, "kill @e[tag=" + EXTRA + "]");
			command(mc, "effect clear @e[tag=" + DUMMY + "]");
			// Health is set to 1000 and motion to zero, removing knockback left from the previous
			// step.
			command(mc, "data merge entity @e[tag=" + DUMMY + ",limit=1] {Health:1000f,Motion:[0d,0d,0d]}");
			// Queued after the commands above, so the dummy is cleared of hard crowd control,
			// movement lock and fall distance after it has been moved.
			server(mc, sp -> {
				LivingEntity dummy = dummy(sp);
				if (dummy != null) {
					CombatControlService.clearType(dummy, CombatControlType.HARD_CC);
					CombatControlService.clearMovementLock(dummy);
					dummy.resetFallDistance();
				}
				if (crowd) {
					spawn(sp, new Vec3(o.x + 4.0, o.y, o.z + 3.0), EXTRA);
					spawn(sp, new Vec3(o.x - 4.5, o.y, o.z + 1.5), EXTRA);
				}
			});
		});
	}

	private static void spawn(ServerPlayer sp, Vec3 at, String tag) {
		// If the entity cannot be created, nothing is spawned.
		Vindicator mob = EntityTypes.VINDICATOR.create(sp.level(), EntitySpawnReason.COMMAND);
		if (mob == null) {
			return;
		}
		// With every goal removed and speed zero, the mob stays where it is placed unless
		// something pushes it.
		mob.goalSelector.removeAllGoals(g -> true);
		mob.targetSelector.removeAllGoals(g -> true);
		mob.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
		mob.setSilent(true);
		mob.setPersistenceRequired();
		mob.addTag(tag);
		mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
		mob.setHealth(1000.0F);
		Vec3 dev = sp.position();
		// Face the player.
		mob.snapTo(at.x, at.y, at.z, (float) Math.toDegrees(Math.atan2(at.x - dev.x, dev.z - at.z)), 0.0F);
		// Tags, health and facing are all set before the entity is added to the level.
		sp.level().addFreshEntity(mob);
	}

	private static void arena(Minecraft mc) {
		// The commands are queued in order; vindicators and armor stands from an earlier run are
		// killed before new ones are made.
		command(mc, "time set noon");
		command(mc, "weather clear");
		command(mc, "difficulty normal");
		command(mc, "gamerule doDaylightCycle false");
		command(mc, "gamerule doMobSpawning false");
		command(mc, "kill @e[type=vindicator]");
		command(mc, "kill @e[type=armor_stand]");
		server(mc, sp -> {
			// Centre on the block under the player, one block above the floor.
			Vec3 o = new Vec3(Math.floor(sp.getX()) + 0.5, 161.0, Math.floor(sp.getZ()) + 0.5);
			MinecraftServer server = sp.level().getServer();
			CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
			int x = (int) Math.floor(o.x);
			int z = (int) Math.floor(o.z);
			// Flat grass floor with open air above it.
			server.getCommands().performPrefixedCommand(source,
					String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:grass_block",
							x - 40, FLOOR_Y, z - 30, x + 40, FLOOR_Y, z + 70));
			server.getCommands().performPrefixedCommand(source,
					String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:air",
							x - 40, FLOOR_Y + 1, z - 30, x + 40, FLOOR_Y + 24, z + 70));
			sp.teleportTo(sp.level(), o.x, o.y, o.z, Set.of(), 0.0F, 0.0F, false);
			// Sets the mod's DISABLE_VANILLA_MOBS rule to false.
			sp.level().getGameRules().set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);
			// Set only here, on the server thread; cameras() and reset() read it later from the
			// client thread.
			origin = o;
			// The dummy starts 2.6 blocks ahead, the same distance most steps reset it to.
			spawn(sp, new Vec3(o.x, o.y, o.z + 2.6), DUMMY);
			REPORT.put("dummy_spawned", dummy(sp) != null);
		});
	}

	private static void cameras(Minecraft mc) {
		Vec3 o = origin;
		if (o == null) {
			// Caught by the tick handler, which ends the audit with a failed report.
			throw new IllegalStateException("The arena was not built");
		}
		for (Map.Entry<String, double[][]> e : CAMS.entrySet()) {
			// The prefixed name is both the stand's CustomName, which camera() searches for, and
			// its tag, which the tp command selects.
			String name = "ak_" + e.getKey();
			Vec3 at = world(o, e.getValue()[0]);
			Vec3 look = world(o, e.getValue()[1]);
			// The stand is an invisible, gravity-free marker that only carries a viewpoint.
			command(mc, String.format(Locale.ROOT,
					"summon armor_stand %.3f %.3f %.3f {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",CustomNameVisible:0b,Tags:[\"ak_cam\",\"%s\"]}",
					at.x, at.y, at.z, name, name));
			// Point the stand at its target.
			command(mc, String.format(Locale.ROOT,
					"tp @e[tag=%s] %.3f %.3f %.3f facing %.3f %.3f %.3f",
					name, at.x, at.y, at.z, look.x, look.y, look.z));
		}
	}

	private static Vec3 world(Vec3 o, double[] px) {
		// x and z are subtracted and y added. For example, the third camera (0, 36, 63) sits at
		// origin + (0, 2.25, -3.9375).
		return new Vec3(o.x - px[0] / B, o.y + px[1] / B, o.z - px[2] / B);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// After finish() sets finished, nothing more runs, even before the client has stopped.
		if (OUTPUT.isEmpty() || finished) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// The audit needs the integrated server, because server() and command() post work to it.
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
			return;
		}
		try {
			// On the first counted tick, the output directory is created, the player's FOV
			// settings are saved, and the whole schedule is built; ticks is 1 from then on.
			if (ticks++ == 0) {
				Files.createDirectories(Path.of(OUTPUT));
				savedFov = mc.options.fov().get();
				savedFovEffect = mc.options.fovEffectScale().get();
				plan();
			}
			// Screens, HUD, clouds and FOV are forced again every tick so settings changed mid-run
			// do not reach the screenshots.
			mc.gui.setScreen(null);
			if (!mc.gui.hud.isHidden()) {
				mc.gui.hud.toggle();
			}
			if (mc.options.cloudStatus().get() != CloudStatus.OFF) {
				mc.options.cloudStatus().set(CloudStatus.OFF);
			}
			if (mc.options.fov().get() != LAB_FOV) {
				mc.options.fov().set(LAB_FOV);
			}
			if (mc.options.fovEffectScale().get() != 0.0) {
				mc.options.fovEffectScale().set(0.0);
			}
			// The player holds a constant heading so every shot keeps axis-aligned bearings.
			int t = ticks;
			Map.Entry<Integer, String> view = VIEW.floorEntry(t);
			// Before any camera stand exists, camera() falls back to the player's third-person
			// view.
			camera(mc, view == null ? "third" : view.getValue());
			mc.player.setYRot(0.0F);
			mc.player.yBodyRot = 0.0F;
			mc.player.yHeadRot = 0.0F;
			mc.player.setXRot(0.0F);
			// Each tick runs its scheduled actions in the order they were added.
			List<Consumer<Minecraft>> now = EVENTS.get(t);
			if (now != null) {
				for (Consumer<Minecraft> e : now) {
					e.accept(mc);
				}
			}
			// Logging covers only the current step's window from logFrom to logTo, while a label
			// is set.
			if (!label.isEmpty() && t >= logFrom && t <= logTo) {
				log(mc);
			}
			// settle counts only ticks where the first three conditions hold, so it starts after
			// end once no screenshot is pending.
			if (end > 0 && t > end && pending == 0 && ++settle > 30) {
				finish(mc, null);
			}
			// Ends a run that never reaches its end, for example because screenshots stay pending.
			if (t > 12000) {
				throw new IllegalStateException("Audit timeout");
			}
		} catch (Throwable x) {
			finish(mc, x);
		}
	}

	/**
	 * Client ticks counted by the audit, starting once a level, player and integrated server
	 * exist; every scheduled tick is measured on this count.
	 */
	private static int ticks;
	// Screenshots still being written; finishing waits until none are left.
	private static int pending;
	/**
	 * Ticks counted after end while no screenshot is pending.
	 */
	private static int settle;
	/**
	 * Zero until plan() runs, which keeps finish() from triggering early.
	 */
	private static int end;
	private static int logFrom;
	private static int logTo;

	/**
	 * Keyed by audit tick; a tick can hold several actions.
	 */
	private static final TreeMap<Integer, List<Consumer<Minecraft>>> EVENTS = new TreeMap<>();
	private static final TreeMap<Integer, String> VIEW = new TreeMap<>();
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final List<String> SHOTS = new ArrayList<>();
	private static final List<Map<String, Object>> FRAMES = new ArrayList<>();
	// Per-step tick log.
	private static final Map<String, List<String>> TICKS = new LinkedHashMap<>();
	/**
	 * Null until arena() has run; readers check for null before using it.
	 */
	private static volatile Vec3 origin;
	private static volatile String label = "";
	// Game time of the current cast; ticks are reported relative to it.
	private static volatile long castTick = Long.MIN_VALUE;
	// Frames are measured against the frame's own interpolated game clock, not the settled tick.
	private static double lastFrameTime;
	private static boolean finished;
	/**
	 * -1 means nothing was saved, so finish() leaves the options as they are.
	 */
	private static int savedFov = -1;
	private static double savedFovEffect = -1.0;

	private ArrancarKendoClientAudit() {
	}

	private static void view(int tick, String camera) {
		VIEW.put(tick, camera);
	}

	private static void at(int tick, Consumer<Minecraft> work) {
		// Actions scheduled for an already passed tick are never run.
		EVENTS.computeIfAbsent(tick, key -> new ArrayList<>()).add(work);
	}

	private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
		// The player is looked up by UUID when the task runs, and the task is dropped if the
		// player is gone by then.
		IntegratedServer server = mc.getSingleplayerServer();
		UUID id = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer sp = server.getPlayerList().getPlayer(id);
			if (sp != null) {
				work.accept(sp);
			}
		});
	}

	private static void command(Minecraft mc, String command) {
		// Runs on the server thread with the server's own command source, with output suppressed.
		IntegratedServer server = mc.getSingleplayerServer();
		server.execute(() -> server.getCommands().performPrefixedCommand(
				server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	private static void camera(Minecraft mc, String name) {
		String tag = "ak_" + name;
		// Looks for a stand within 160 blocks whose custom name matches.
		for (ArmorStand stand : mc.level.getEntitiesOfClass(
				ArmorStand.class, mc.player.getBoundingBox().inflate(160.0))) {
			if (stand.getCustomName() != null && stand.getCustomName().getString().equals(tag)) {
				Vec3 o = origin;
				// Follow cameras are moved by the player's offset from the origin, so a move that
				// carries the player keeps them framed. The previous position is set to the
				// current one first, so rendering interpolates from there to the new spot.
				if (FOLLOW.contains(name) && o != null && CAMS.containsKey(name)) {
					Vec3 base = world(o, CAMS.get(name)[0]);
					Vec3 off = mc.player.position().subtract(o);
					Vec3 at = base.add(off);
					stand.xo = stand.getX();
					stand.yo = stand.getY();
					stand.zo = stand.getZ();
					stand.setPos(at.x, at.y, at.z);
				}
				mc.setCameraEntity(stand);
				// View straight through the camera stand.
				mc.options.setCameraType(CameraType.FIRST_PERSON);
				return;
			}
		}
		// When no stand matches, the camera returns to the player in third-person back view.
		mc.setCameraEntity(mc.player);
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	private static void arm(ServerPlayer sp) {
		// A fresh blade replaces whatever is in the selected slot, is marked as drawn and
		// unsheathed, and the new slot is sent to the player and to those tracking it.
		ItemStack blade = new ItemStack(
				BleachItems.ZANPAKUTO_CUSTOM.get());
		int slot = sp.getInventory().getSelectedSlot();
		sp.getInventory().setItem(slot, blade.copy());
		WeaponDrawStateManager.setDrawn(sp.getUUID(), blade, slot);
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(sp);
		v.WeaponSheathed = false;
		v.syncPlayerVariables(sp);
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(sp);
		// Overwritten on every call, so the report holds the item from the last arming.
		REPORT.put("armed", BuiltInRegistries.ITEM.getKey(sp.getMainHandItem().getItem()).toString());
	}

	private static void fillRei(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(sp);
		// Reiryoku is set to 10000 and health to the maximum before each cast.
		v.CurrentReiryoku = 10000.0;
		sp.setHealth(sp.getMaxHealth());
		v.syncPlayerVariables(sp);
	}

	private static void face(ServerPlayer sp) {
		Vec3 o = origin;
		if (o != null) {
			// The player is returned to the origin with zero yaw and pitch, matching the
			// client-side rotation pinned each tick.
			sp.teleportTo(sp.level(), o.x, o.y, o.z, Set.of(), 0.0F, 0.0F, false);
		}
		sp.setYRot(0.0F);
		sp.setXRot(0.0F);
		sp.setYHeadRot(0.0F);
		sp.yBodyRot = 0.0F;
	}

	private static LivingEntity dummy(ServerPlayer sp) {
		// Returns the first living entity with the dummy tag within 80 blocks, or null if there is
		// none.
		List<LivingEntity> found = sp.level().getEntitiesOfClass(LivingEntity.class,
				sp.getBoundingBox().inflate(80.0), e -> e.entityTags().contains(DUMMY));
		return found.isEmpty() ? null : found.getFirst();
	}

	private static String dummyState(ServerPlayer sp) {
		LivingEntity dummy = dummy(sp);
		Vec3 o = origin;
		// Returns "no dummy" when either the dummy or the origin is missing.
		if (dummy == null || o == null) {
			return "no dummy";
		}
		Vec3 off = dummy.position().subtract(o);
		StringBuilder extras = new StringBuilder();
		for (LivingEntity e : sp.level().getEntitiesOfClass(LivingEntity.class,
				sp.getBoundingBox().inflate(40.0), x -> x.entityTags().contains(EXTRA))) {
			extras.append(String.format(Locale.ROOT, " +%.0f", e.getHealth()));
		}
		// For example, "hp 1000.0 at 0.00 0.00 2.60 CC AIR +1000 +1000", where the trailing values
		// are the health of each crowd mob within 40 blocks.
		return String.format(Locale.ROOT, "hp %.1f at %.2f %.2f %.2f%s%s%s%s%s%s", dummy.getHealth(),
				off.x, off.y, off.z,
				CombatControlService.isHardCc(dummy) ? " CC" : "",
				CombatControlService.isMovementLocked(dummy) ? " LOCK" : "",
				dummy.hasEffect(MobEffects.SLOWNESS) ? " SLOW" : "",
				dummy.hasEffect(MobEffects.NAUSEA) ? " NAUSEA" : "",
				dummy.onGround() ? "" : " AIR", extras);
	}

	private static int shotCount;

	private static void log(Minecraft mc) {
		// The label and the client-side clip and marks are read now, on the client thread; the
		// server task that runs later may see a newer label.
		String step = label;
		HumanoidWeaponAnimations.Input input = HumanoidWeaponAnimations.capture(mc.player);
		String clip = input.action() == null ? "none"
				: input.action().name() + "@" + (mc.level.getGameTime() - input.action().startTick());
		String marks = ArrancarKendoClient.debugSummary();
		boolean invisible = mc.player.isInvisible();
		server(mc, sp -> {
			// The offset is -1 before the cast time is known.
			long t = castTick == Long.MIN_VALUE ? -1 : sp.level().getGameTime() - castTick;
			Vec3 o = origin;
			Vec3 at = o == null ? Vec3.ZERO : sp.position().subtract(o);
			TICKS.computeIfAbsent(step, k -> new ArrayList<>()).add(String.format(Locale.ROOT,
					"t%d dev %.2f %.2f %.2f hp %.1f%s | %s | clip %s | %s",
					t, at.x, at.y, at.z, sp.getHealth(), invisible ? " INVIS" : "",
					dummyState(sp), clip, marks));
		});
	}

	private static void shot(Minecraft mc, String name, String step, String camera, int dt) {
		// pending stays raised until the screenshot callback, queued back to the client thread,
		// lowers it.
		shotCount++;
		pending++;
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("name", name);
		f.put("step", step);
		f.put("camera", camera);
		f.put("planned_t", dt);
		// For example, a frame clock of 12345.375 with castTick 12340 gives 5.375. Before a cast
		// the value is NaN, which the report's Gson settings allow.
		f.put("t", castTick == Long.MIN_VALUE ? Double.NaN
				: Math.round((lastFrameTime - castTick) * 1000.0) / 1000.0);
		HumanoidWeaponAnimations.Input input = HumanoidWeaponAnimations.capture(mc.player);
		f.put("model", input.family() + " " + (input.action() == null ? "none"
				: input.action().name() + " t=" + (mc.level.getGameTime() - input.action().startTick())
				+ "/" + input.action().durationTicks()));
		f.put("marks", ArrancarKendoClient.debugSummary());
		FRAMES.add(f);
		Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
				message -> mc.execute(() -> {
					SHOTS.add(name + ": " + message.getString());
					pending--;
				}));
	}

	private static void finish(Minecraft mc, Throwable failure) {
		// Set first, so both event handlers stop even if writing the report fails.
		finished = true;
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Arrancar Kendo audit", failure);
		}
		REPORT.put("shots", shotCount);
		REPORT.put("frames", FRAMES);
		REPORT.put("ticks", TICKS);
		REPORT.put("screenshots", SHOTS);
		try {
			// Option restores are wrapped so a failure there still lets the report be written.
			if (savedFov > 0) {
				mc.options.fov().set(savedFov);
			}
			if (savedFovEffect >= 0.0) {
				mc.options.fovEffectScale().set(savedFovEffect);
			}
		} catch (RuntimeException ignored) {
		}
		try {
			// The report goes to arrancar-kendo-audit.json in the output directory, and a write
			// failure is only logged.
			Files.createDirectories(Path.of(OUTPUT));
			Files.writeString(Path.of(OUTPUT).resolve("arrancar-kendo-audit.json"), new GsonBuilder()
					.setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(REPORT));
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Arrancar Kendo audit report", e);
		}
		// The client stops whether the audit ended normally or with a failure.
		mc.stop();
	}

	@SubscribeEvent
	public static void frame(RenderFrameEvent.Post event) {
		if (OUTPUT.isEmpty() || finished) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		// Game time plus the partial tick gives a fractional clock for the frame being drawn.
		lastFrameTime = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
	}
}
