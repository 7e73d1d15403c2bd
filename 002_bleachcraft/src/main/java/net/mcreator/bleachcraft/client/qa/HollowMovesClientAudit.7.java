package net.mcreator.bleachcraft.client.qa;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.AdjuchasEvolutionAbility;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowSignatureAbility;
import net.mcreator.bleachcraft.ability.hollow.DemiHollowAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.FishboneRoarAbility;
import net.mcreator.bleachcraft.ability.hollow.MenosEvolutionAbility;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.evolution.hollow.HollowBodyWatcher;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.AbilityUseResult;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HollowMovesClientAudit {

	private enum Tier { DEMI, BEAST, MENOS, ADJUCHAS, VASTO, ARRANCAR }

	private record FormSpec(String id, HollowForm form, Tier tier, String rank, String stage,
			int level, double height, boolean melee, List<String> abilities) {}

	/**
	 * Boolean.getBoolean reads a JVM system property and is false unless it is set to "true".
	 */
	private static final boolean FLAT = Boolean.getBoolean("bleachcraft.hollowMovesFlat");

	private static volatile int floorY = 160;

	/* ------------------------------------------------------------------------- state */

	private static final Map<String, Object> REPORT = Collections.synchronizedMap(new LinkedHashMap<>());

	/**
	 * origin is null until arena() finishes; summonCameras throws on null, while placeCameras and
	 * reset do nothing.
	 */
	private static volatile Vec3 origin;

	/**
	 * A value of -1 means no walk has been scheduled.
	 */
	private static int walkFrom = -1;
	private static int walkUntil = -1;
	private static boolean walkSprint;

	private static Integer savedFov;
	private static Integer savedRenderDistance;
	private static CloudStatus savedClouds;

	private static void walkKeys(int tick, int untilTick, boolean sprint) {
		at(tick, mc -> {
			walkFrom = tick;
			walkUntil = untilTick;
			walkSprint = sprint;
		});
	}

	/* --------------------------------------------------- character + flat world */

	private static void prepareClient(Minecraft mc) {
		// The current values are captured before they are overwritten below; swapping these steps
		// would record the forced values instead.
		savedFov = mc.options.fov().get();
		savedRenderDistance = mc.options.renderDistance().get();

		mc.options.fov().set(70);
		mc.options.renderDistance().set(8);

		HollowBodyWatcher.suppressed = true;

		Map<String, Object> settings = new LinkedHashMap<>();
		settings.put("fov_before", savedFov);
		settings.put("render_distance_before", savedRenderDistance);
		settings.put("clouds_before", String.valueOf(savedClouds));
		REPORT.put("client_settings", settings);
	}

	private static void createFlatWorld(Minecraft mc) {
		REPORT.put("flat_world_created", "HollowMovesQaFlat");

		mc.createWorldOpenFlows().createFreshLevel("HollowMovesQaFlat",
				new LevelSettings("Hollow Moves QA (flat)", GameType.SURVIVAL, LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT),
				WorldOptions.defaultWithRandomSeed(),
				registries -> registries
						.lookupOrThrow(Registries.WORLD_PRESET)
						.getOrThrow(WorldPresets.FLAT)
						.value()
						.createWorldDimensions(),
				mc.gui.screen());

	}

	/** Closes the character-select flow on both sides and drops the open screen. */
	private static void passCharacterSelect(Minecraft mc) {
		REPORT.put("login_screen", mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName());

		server(mc, sp -> {
			CharacterFlowService.close(sp);
			CharacterFlowService.releaseHold(sp);
		});
		CharacterFlowClient.dropHold();

		mc.gui.setScreen(null);

	}

	/* ------------------------------------------------------------- world + arena */

	private static void arena(Minecraft mc) {
		// The older and newer gamerule names are both sent, so one name of each pair takes effect
		// whichever naming the running game uses.
		command(mc, "time set noon");
		command(mc, "weather clear");
		command(mc, "gamerule advance_time false");
		command(mc, "gamerule doDaylightCycle false");
		command(mc, "gamerule advance_weather false");
		command(mc, "gamerule doWeatherCycle false");
		command(mc, "gamerule doMobSpawning false");
		command(mc, "gamerule spawn_mobs false");

		// Stands and dummies from an earlier run are removed first, so that the limit=1 tag
		// selectors used later hit only the fresh ones.
		command(mc, "kill @e[type=minecraft:armor_stand,tag=hm_cam]");
		command(mc, "kill @e[tag=hm_dummy]");

		command(mc, "gamemode survival Dev");
		// Resistance level V (amplifier 4) cancels all damage in vanilla, so the test player
		// cannot die during shots.
		command(mc, "effect give Dev minecraft:resistance 100000 4 true");
		command(mc, "effect give Dev minecraft:saturation 100000 4 true");

		server(mc, sp -> {
			REPORT.put("character_at_start", characterState(sp));

			if (FLAT) {
				// getHeight returns the first free Y above the top motion-blocking block, so
				// subtracting 1 gives the top solid layer. This only runs with the flat flag;
				// otherwise floorY stays at its default of 160.
				floorY = sp.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(sp.getX()), (int) Math.floor(sp.getZ())) - 1;
				REPORT.put("flat_world", true);
				REPORT.put("floor_y", floorY);
			}

			/* One cleared grass platform, 61 blocks wide x 126 deep, with 24 blocks of air above it. */
			Vec3 arenaOrigin = new Vec3(Math.floor(sp.getX()) + 0.5, floorY + 1, Math.floor(sp.getZ()) + 0.5);

			MinecraftServer server = sp.level().getServer();
			int x = (int) Math.floor(arenaOrigin.x);
			int z = (int) Math.floor(arenaOrigin.z);
			ServerLevel level = sp.level();
			BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
			BlockState air = Blocks.AIR.defaultBlockState();

			BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
			for (int bx = x - 30; bx <= x + 30; bx++) {
				for (int bz = z - 25; bz <= z + 100; bz++) {
					// Flag 2 sends each change to clients without neighbour updates, which keeps
					// the 61 x 126 fill from triggering block reactions.
					level.setBlock(at.set(bx, floorY, bz), grass, 2);

					for (int by = floorY + 1; by <= floorY + 24; by++) {
						// Only blocks that are not air get written. That skips most of the 61 x
						// 126 x 24 = 184,464 positions on an empty flat world.
						if (!level.getBlockState(at.set(bx, by, bz)).isAir()) {
							level.setBlock(at, air, 2);
						}
					}
				}
			}

			boolean floor = true;
			// This probes the four corners, the origin and a point 14 blocks down the lane. floor
			// stays true only if every one has grass with air above it.
			for (int[] c : new int[][] { { x - 30, z - 25 }, { x + 30, z - 25 }, { x - 30, z + 100 }, { x + 30, z + 100 }, { x, z }, { x, z + 14 } }) {
				floor &= sp.level().getBlockState(new BlockPos(c[0], floorY, c[1])).is(Blocks.GRASS_BLOCK)
						&& sp.level().getBlockState(new BlockPos(c[0], floorY + 1, c[1])).isAir();
			}
			REPORT.put("platform_built", floor);

			if (!floor) {
				// These extra diagnostics are recorded only on failure: the centre floor and the
				// block above it, the far corner, the level's height range and the player's
				// position.
				REPORT.put("platform_probe", List.of(
						String.valueOf(sp.level().getBlockState(new BlockPos(x, floorY, z))),
						String.valueOf(sp.level().getBlockState(new BlockPos(x, floorY + 1, z))),
						String.valueOf(sp.level().getBlockState(new BlockPos(x + 30, floorY, z + 100))),
						sp.level().getMinY() + ".." + sp.level().getMaxY(),
						String.valueOf(sp.position())));
			}

			// Yaw 0 faces +Z, toward the dummy placed 4 blocks ahead, which faces back at yaw 180.
			sp.teleportTo(sp.level(), arenaOrigin.x, arenaOrigin.y, arenaOrigin.z, Set.of(), 0F, 0F, false);

			// This is set before the dummy villager is added below.
			sp.level().getGameRules().set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);

			Villager dummy = EntityTypes.VILLAGER.create(sp.level(), EntitySpawnReason.COMMAND);
			// If create returns null, no dummy exists and "dummy_spawned" is absent from the
			// report.
			if (dummy != null) {
				dummy.setNoAi(true);
				dummy.setSilent(true);
				dummy.setPersistenceRequired();
				dummy.addTag("hm_dummy");

				// The base max health is raised before setHealth, because setHealth clamps to the
				// current maximum and would otherwise stop at the vanilla villager value.
				dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
				dummy.setHealth(1000.0F);

				dummy.snapTo(arenaOrigin.x, arenaOrigin.y, arenaOrigin.z + 4, 180F, 0F);
				REPORT.put("dummy_spawned", sp.level().addFreshEntity(dummy));
			}

			// origin is published last, so summonCameras, placeCameras and reset only see it once
			// the platform is built and the player is placed.
			origin = arenaOrigin;
		});
	}

	/* ---------------------------------------------------------------- cameras */

	/** Six fixed viewpoints. */
	private static final String[] CAMS = { "side", "front", "behind", "wide", "close", "follow" };

	private static void summonCameras(Minecraft mc) {
		Vec3 at = origin;
		if (at == null) {
			throw new IllegalStateException("The arena was not built");
		}
		for (String cam : CAMS) {
			String name = "hm_" + cam;
			/* Each stand carries the shared camera tag and its own name as a tag. */
			command(mc, String.format(Locale.ROOT,
					"summon armor_stand %.2f %.2f %.2f {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",CustomNameVisible:0b,Tags:[\"%s\",\"%s\"]}",
					at.x + 6.0, at.y + 2.0, at.z, name, "hm_cam", name));
		}
	}

	/** The six spots, scaled to the form's size and to the ability distance. */
	private static void placeCameras(Minecraft mc, FormSpec spec) {
		Vec3 at = origin;
		if (at == null) {
			return;
		}
		double h = spec.height();
		double dz = abilityDistance(spec);
		// This example uses height 2 and distance 7. It gives side = max(6, 4.8) = 6, putting the
		// side camera at (6, 1.1, 2.8). At height 10, side is 24 and wide is min(70, max(14, 36))
		// = 36.
		double side = Math.max(6.0, 2.4 * h);

		/* { cam, position, look-at }, both as offsets from the origin. */
		Object[][] cams = {
				{ "side", new double[] { side, 0.55 * h, 0.4 * dz }, new double[] { 0, 0.45 * h, 0.4 * dz } },
				{ "front", new double[] { 1.0, 0.6 * h, dz + Math.max(5.0, 1.8 * h) }, new double[] { 0, 0.5 * h, 0 } },
				{ "behind", new double[] { -1.0, 0.8 * h + 1.0, -Math.max(5.0, 2.0 * h) }, new double[] { 0, 0.5 * h, dz } },
				{ "wide", new double[] { Math.min(70.0, Math.max(14.0, 3.6 * h)), Math.max(6.0, 1.4 * h), 0.5 * dz }, new double[] { 0, 0.4 * h, 0.5 * dz } },
				{ "close", new double[] { Math.max(3.5, 1.4 * h), 0.5 * h, 1.5 }, new double[] { 0, 0.5 * h, 0.5 } },
				{ "follow", new double[] { side, 0.55 * h, 0 }, new double[] { 0, 0.45 * h, 0 } }
		};

		for (Object[] c : cams) {
			double[] p = (double[]) c[1];
			double[] look = (double[]) c[2];
			// limit=1 takes one stand per name tag and relies on the earlier kill having removed
			// duplicates.
			command(mc, String.format(Locale.ROOT, "tp @e[tag=hm_%s,limit=1] %.2f %.2f %.2f facing %.2f %.2f %.2f",
					c[0], at.x + p[0], at.y + p[1], at.z + p[2], at.x + look[0], at.y + look[1], at.z + look[2]));
		}
	}

	/* --------------------------------------------------------- gates (server side) */

	/** Distance to stand from the dummy for an M1, derived from the form's reach. */
	private static double m1Distance(FormSpec spec) {
		if (spec.tier() == Tier.MENOS) {
			return 8.0;
		}
		// Reach times 0.7 is clamped to 1.8..3.2, then 0.3 is added. Reach 3 gives 2.1 + 0.3 =
		// 2.4, and reach 6 caps at 3.2 + 0.3 = 3.5, so results always fall within 2.4..3.5.
		return Math.max(1.8, Math.min(3.2, spec.form().reach * 0.7)) + 0.3;
	}

	/** Distance to stand from the dummy for an ability. */
	private static double abilityDistance(FormSpec spec) {
		return spec.tier() == Tier.MENOS ? 16.0 : 7.0;
	}

	/** Reset between shots: player back to the origin, dummy back in place, cleared and healed. */
	private static void reset(int tick, FormSpec spec, double dz) {
		at(tick, mc -> {
			Vec3 at = HollowMovesClientAudit.origin;
			if (at == null) {
				return;
			}
			/* NaN puts the dummy off to the side, clear of the lane. */
			boolean aside = Double.isNaN(dz);
			// These commands target the player by the fixed name Dev, so the test player must
			// carry that name.
			command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", at.x, at.y, at.z));
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 180 0",
					"hm_dummy", at.x + (aside ? -30 : 0), at.y, at.z + (aside ? 6.0 : dz)));
			command(mc, "effect clear @e[tag=hm_dummy]");
			// Health is restored to 1000 on top of the raised maximum, and Motion is zeroed so
			// leftover knockback does not carry into the next shot.
			command(mc, "data merge entity @e[tag=hm_dummy,limit=1] {Health:1000f,Motion:[0d,0d,0d]}");

		});
	}

	private static void clearGates(ServerPlayer player) {
		BattleHotbarCooldownService.resetAndSync(player);
		BattleHotbarGlobalBuffer.clear(player);
		AbilityCastGateService.clear(player);
		CombatControlService.clearAll(player);
	}

	private static void fillRei(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		vars.CurrentReiryoku = 10000.0;
		// Syncing pushes the refilled Reiryoku to the client; without it the client would keep the
		// old value.
		vars.syncPlayerVariables(player);
	}

	/**
	 * Marks the Menos path complete: initialized, all three phases, at least six earned points
	 * and the capstone, then sanitizes the hotbar and syncs.
	 */
	private static String completeMenos(ServerPlayer player) {
		MenosEvolutionService.initializeIfNeeded(player);
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		if (progress == null) {
			return "no Menos evolution data";
		}

		progress.initialized = true;
		for (int i = 1; i <= 3; i++) {
			progress.completedPhases.add("phase_" + i);
		}
		// Max keeps a higher existing point count instead of lowering it to 6.
		progress.earnedPoints = Math.max(progress.earnedPoints, 6);
		progress.capstoneComplete = true;
		// readyForAdjuchas is cleared explicitly, even though the capstone is marked complete.
		progress.readyForAdjuchas = false;
		// The progress is marked dirty before the hotbar sanitize and the sync that follow.
		progress.markDirty();

		MenosEvolutionService.sanitizeHotbar(player);
		MenosEvolutionService.sync(player);

		return "phases " + progress.completedPhases + " capstone " + progress.capstoneComplete;
	}

	/* --------------------------------------------------------------- the server */

	/** Runs a command on the integrated server with its output suppressed. */
	private static void run(ServerPlayer sp, String command) {
		MinecraftServer server = sp.level().getServer();
		// Output is suppressed and the command runs from the server's own source, not the
		// player's.
		server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command);
	}

	/**
	 * The slot the ability fires from: its own if it is already on the hotbar, otherwise the
	 * highest of slots 5..2 that holds no body move (5 if all do), which is then overwritten.
	 */
	private static Map<String, Object> assignSlot(ServerPlayer player, String id, List<String> bodyMoves) {
		Map<String, Object> out = new LinkedHashMap<>();
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		out.put("hotbar_before", hotbar(vars));

		int slot = findSlot(vars, id);
		boolean forced = false;
		if (slot < 0) {
			slot = 5;
			for (int candidate = 5; candidate >= 2; candidate--) {
				String value = normalize(move(vars, candidate));
				if (!bodyMoves.contains(value)) {
					slot = candidate;
					break;
				}
			}
			// A slot is written and synced only when the ability was not already on the hotbar.
			setMove(vars, slot, id);
			vars.syncPlayerVariables(player);
			forced = true;
		}

		out.put("slot", slot);
		out.put("forced", forced);
		return out;
	}

	/** Every gate the ability has to pass, as seen from the server. */
	private static Map<String, Object> diagnose(ServerPlayer player, FormSpec spec, String id, int slot) {
		Map<String, Object> d = characterState(player);
		d.put("ability", id);
		d.put("slot", slot);
		// A slot of 0 or below skips the per-slot reads.
		if (slot > 0) {
			d.put("slot_value", move(BleachcraftModVariables.get(player), slot));
		}

		d.put("can_act_generic_ability", CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY));
		d.put("ability_lock_until", CombatControlService.getAbilityLockUntil(player));
		CompoundTag nbt = player.getPersistentData();
		d.put("nbt_bc_ability_lock", nbt.getBooleanOr("bc_ability_lock", false));
		d.put("nbt_bc_cc_managed_ability_lock", nbt.getBooleanOr("bc_cc_managed_ability_lock", false));
		d.put("hard_cc", CombatControlService.isHardCc(player));
		d.put("sheathe_transition", WeaponSheatheTransitionService.isActive(player));
		d.put("grabbed", ControlledGrabService.isHeld(player));
		d.put("guarding", WeaponGuardService.isGuarding(player));
		d.put("hotbar_buffered", BattleHotbarGlobalBuffer.isBuffered(player));

		String domain = domain(spec, id);
		if (slot > 0) {
			d.put("slot_cooldown_remaining", BattleHotbarCooldownService.remainingTicks(player, domain, slot));
		}
		AbilityUseResult gate = AbilityCastGateService.checkStart(player, AbilityCastKeys.hotbar(domain, id));
		d.put("cast_gate", gate.isAllowed() ? "allowed" : gate.getDenyReason() + " " + gate.getRemainingTicks());

		switch (spec.tier()) {
			case DEMI -> {
				d.put("demi_ability", DemiHollowAbilityDispatcher.isDemiHollowAbility(id));
				d.put("can_assign", DemiHollowAbilityDispatcher.canAssign(player, id));
			}
			case BEAST -> {
				d.put("implemented", BeastHollowSignatureAbility.isImplementedAbilityId(id));
				d.put("eligible", BeastHollowSignatureAbility.isEligible(player, id));
			}
			case MENOS -> d.put("can_assign", MenosEvolutionAbility.canAssign(player, id));
			case ADJUCHAS -> {
				d.put("supported_adjuchas", AdjuchasEvolutionService.isSupportedAdjuchas(player));
				d.put("can_assign", AdjuchasEvolutionAbility.canAssign(player, id));
			}
			// VASTO and ARRANCAR have no tier-specific gates to report.
			default -> {
			}
		}
		return d;
	}

	/** What the cast left behind on the player and the dummy. */
	private static Map<String, Object> outcome(ServerPlayer player, FormSpec spec, String id, int slot) {
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("game_time", player.level().getGameTime());
		out.put("try_use_true", BattleHotbarGlobalBuffer.isBuffered(player));
		out.put("slot_cooldown_remaining", BattleHotbarCooldownService.remainingTicks(player, domain(spec, id), slot));
		out.put("rei_after", BleachcraftModVariables.get(player).CurrentReiryoku);
		out.put("ability_lock_until", CombatControlService.getAbilityLockUntil(player));
		out.put("main_hand", String.valueOf(player.getMainHandItem()));
		out.put("dummy", dummyState(player));
		return out;
	}

	/** Walks the Fishbone Roar checks in order and names the first one that stops the cast. */
	private static String predictRoar(ServerPlayer player) {
		if (!(player.level() instanceof ServerLevel)) {
			return "not a server level";
		}
		if (!FishboneRoarAbility.isEligible(player)) {
			return "isEligible false (not a Fishbone Demi-Hollow): silent";
		}
		if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) {
			return "canAct(GENERIC_ABILITY) false: silent";
		}
		// Both hands must be empty. A held item is reported before Reiryoku is checked, and at
		// least 4.0 Reiryoku is needed to cast.
		if (player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
			if (BleachcraftModVariables.get(player).CurrentReiryoku < 4.0) {
				return "Reiryoku below 4.0: action-bar \"Not enough Reiryoku\"";
			}
			return "passes every check (casts)";
		}
		return "hands not empty (main " + String.valueOf(player.getMainHandItem()) + ", off "
				+ String.valueOf(player.getOffhandItem()) + "): action-bar \"Fishbone Roar requires empty hands.\"";
	}

	/** The hotbar cooldown domain the ability is keyed under. */
	private static String domain(FormSpec spec, String id) {
		// This check runs before the switch on purpose: under the Menos tier, cero is keyed under
		// the arrancar domain and not the Menos one.
		if ("cero".equals(id) && spec.tier() == Tier.MENOS) {
			return "arrancar_hotbar";
		}
		// The switch has no default, so adding a Tier fails to compile until it is given a domain
		// here.
		return switch (spec.tier()) {
			// Demi abilities each get their own domain, e.g. "cero" becomes "cero_hotbar". The
			// other tiers share one domain per tier.
			case DEMI -> id + "_hotbar";
			case BEAST -> "beast_hollow_signature_hotbar";
			case MENOS -> "menos_evolution_hotbar";
			case ADJUCHAS -> "adjuchas_evolution_hotbar";
			case VASTO, ARRANCAR -> "arrancar_hotbar";
		};
	}
}
