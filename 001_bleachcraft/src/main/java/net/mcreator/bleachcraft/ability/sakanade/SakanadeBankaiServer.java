/*
 * Runs the server side of the Sakanade Bankai transformation: a timed cutscene that pins the user
 * in place, then an active mode that drains the mode meter until it runs out or the state is
 * cleared. All state lives in the player's persistent NBT under the keys declared here, so each
 * entry point reads and writes those flags rather than fields. startBankaiCutscene stores the
 * current shikai weapon, sets the cutscene flags and queues delayed tasks on KendoScheduler. Each
 * task looks the player up again by UUID and does nothing unless the cutscene is still pending.
 * completeCutscene switches to the active flag; onPlayerTick then either holds the player at the
 * anchor or drains the meter and emits mist, and clearRuntimeState undoes everything and puts the
 * stored weapon back.
 */
package net.mcreator.bleachcraft.ability.sakanade;

import com.mojang.serialization.DynamicOps;

import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.entity.SakanadeBankaiFlowerEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class SakanadeBankaiServer {
	/**
	 * The active flag is set only when the cutscene completes or through setActive; any of these
	 * four flags, or a stored shikai, counts as in-progress state for hasAnyState.
	 */
	public static final String NBT_BANKAI_ACTIVE = "bc_sak_bankai_active";
	public static final String NBT_BLOCK_MOVES = "bc_sak_block_moves";
	public static final String NBT_CUTSCENE = "bc_sak_bankai_cutscene";
	public static final String NBT_FREEZE_FLAG = "bc_sak_bankai_freeze";

	/**
	 * Never removed by clearRuntimeState, so the debounce window also spans separate activations.
	 */
	private static final String NBT_LAST_TOGGLE_TICK = "bc_sak_last_toggle_tick";
	private static final String NBT_LAST_DRAIN_TICK = "bc_sak_bankai_last_drain_tick";
	private static final String NBT_LAST_MIST_TICK = "bc_sak_bankai_last_mist_tick";
	/**
	 * These three keys are removed only by clearStoredShikai, so they outlive completeCutscene and
	 * let a later clear restore the original weapon.
	 */
	private static final String NBT_STORED_SHIKAI = "bc_sak_bankai_stored_shikai";
	private static final String NBT_WAS_DRAWN = "bc_sak_bankai_was_drawn";
	private static final String NBT_DRAW_SLOT = "bc_sak_bankai_draw_slot";
	/**
	 * Position captured at cutscene start; tickCutsceneFreeze teleports the player back here every
	 * tick.
	 */
	private static final String NBT_ANCHOR_X = "bc_sak_bankai_anchor_x";
	private static final String NBT_ANCHOR_Y = "bc_sak_bankai_anchor_y";
	private static final String NBT_ANCHOR_Z = "bc_sak_bankai_anchor_z";

	/**
	 * Compared against the rounded meter, so 499.6 rounds to 500 and passes.
	 */
	private static final int REQUIRED_MODE_METER = 500;
	/**
	 * Every scheduled delay below counts ticks from the call to startBankaiCutscene.
	 */
	private static final int CUTSCENE_TOTAL_TICKS = 120;
	private static final int TITLE1_AT_TICK = 20;
	private static final int TITLE2_AT_TICK = 70;
	private static final int WEAPON_SWAP_TICK = 55;
	private static final int FREEZE_NEARBY_TICKS = 100;
	private static final int FREEZE_RADIUS = 18;
	private static final int ACTIVATION_MIST_TICKS = 115;
	private static final int ACTIVE_MIST_INTERVAL_TICKS = 10;
	private static final double ACTIVE_MIST_RADIUS = 6.0D;
	private static final int TOGGLE_DEBOUNCE_TICKS = 5;
	private static final int POSSESSION_TICKS = 200;
	private static final double POSSESSION_RADIUS = 24.0D;
	private static final int FLOWER_IDLE_TICKS = 98;
	private static final int FLOWER_CLOSE_TICKS = 10;
	private static final int POSSESSION_FIELD_START_TICKS = 10;
	private static final int TRANSFORM_END_TICKS = 6;
	/**
	 * 120 - 10 - 6 = 104, so the loop animation starts at tick 10 and runs until tick 114.
	 */
	private static final int TRANSFORM_LOOP_TICKS = Math.max(1, CUTSCENE_TOTAL_TICKS - POSSESSION_FIELD_START_TICKS
			- TRANSFORM_END_TICKS);
	/**
	 * max(10, 120 - 6) = 114, so the 6-tick end animation finishes exactly when completeCutscene
	 * runs at tick 120.
	 */
	private static final int TRANSFORM_END_AT_TICK = Math.max(POSSESSION_FIELD_START_TICKS,
			CUTSCENE_TOTAL_TICKS - TRANSFORM_END_TICKS);

	private static final String ANIM_TRANSFORM_START = "sakanade_transform_start";

	private static final String ANIM_TRANSFORM_LOOP = "sakanade_transform_loop";

	private static final String ANIM_TRANSFORM_END = "sakanade_transform_end";

	private SakanadeBankaiServer() {
	}

	/**
	 * Returns true only when a cutscene was started. It rejects client-side calls, repeats inside
	 * the debounce window, players already in any Sakanade state, a meter below 500 and an empty
	 * bankai weapon.
	 */
	public static boolean startBankaiCutscene(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables,
			ItemStack shikaiWeapon, ItemStack bankaiWeapon, boolean drawn, int drawSlot) {
		if (player == null || variables == null || player.level().isClientSide()
				|| !(player.level() instanceof ServerLevel level)) {
			return false;
		}
		long now = level.getGameTime();
		// A missing timestamp defaults to 0, so the first attempt passes once game time is at
		// least 5.
		long last = player.getPersistentData().getLongOr(NBT_LAST_TOGGLE_TICK, 0L);
		if (now - last < TOGGLE_DEBOUNCE_TICKS) {
			return false;
		}
		// The timestamp is written before the remaining checks, so even a rejected attempt
		// restarts the 5-tick window.
		player.getPersistentData().putLong(NBT_LAST_TOGGLE_TICK, now);

		if (hasAnyState(player)) {
			actionBar(player, "Sakanade Bankai is already in motion.");
			return false;
		}

		int meter = (int) Math.round(variables.ModeMeter);
		if (meter < REQUIRED_MODE_METER) {
			actionBar(player, "Bankai meter too low: " + meter + "/" + REQUIRED_MODE_METER + ".");
			return false;
		}
		// Rejected without a message, and after the debounce timestamp has already been stamped.
		if (bankaiWeapon == null || bankaiWeapon.isEmpty()) {
			return false;
		}

		int safeDrawSlot = safeDrawSlot(player, drawSlot);
		// Stored before any flag is set so that a clear at any later point can swap the shikai
		// back.
		storeShikaiWeapon(player, shikaiWeapon, drawn, safeDrawSlot);

		CompoundTag data = player.getPersistentData();
		data.putBoolean(NBT_CUTSCENE, true);
		data.putBoolean(NBT_FREEZE_FLAG, true);
		data.putBoolean(NBT_BLOCK_MOVES, true);
		// Leftover active and timer keys are removed so pendingCutscenePlayer treats the player as
		// pending and completeCutscene seeds fresh timestamps.
		data.remove(NBT_BANKAI_ACTIVE);
		data.remove(NBT_LAST_DRAIN_TICK);
		data.remove(NBT_LAST_MIST_TICK);
		data.putDouble(NBT_ANCHOR_X, player.getX());
		data.putDouble(NBT_ANCHOR_Y, player.getY());
		data.putDouble(NBT_ANCHOR_Z, player.getZ());

		// tickCutsceneFreeze also reapplies these every tick, so other code cannot turn them off
		// mid-cutscene.
		player.setNoGravity(true);
		player.setInvulnerable(true);
		variables.BattleMode = true;
		if (drawn)
			variables.WeaponSheathed = false;
		variables.syncPlayerVariables(player);

		playActivationSound(level, player);
		sendSakanadeTransformAnim(player, ANIM_TRANSFORM_START, 10, false);
		SakanadeBankaiFlowerEntity.spawn(level, player, FLOWER_IDLE_TICKS);
		freezeNearby(level, player, FREEZE_RADIUS, FREEZE_NEARBY_TICKS);

		scheduleTitle(level, player.getUUID(), TITLE1_AT_TICK, "Bankai...");
		scheduleTitle(level, player.getUUID(), TITLE2_AT_TICK, "Sakashima Yokoshima Happo Fusagari.");
		// A copy is captured now, so the swap at tick 55 uses the stack as it was at activation.
		scheduleWeaponSwap(level, player.getUUID(), bankaiWeapon.copy(), drawn, safeDrawSlot);
		spawnActivationMist(level, player.getUUID(), ACTIVATION_MIST_TICKS);
		// Protection lasts 222 ticks, outlasting the possession field, which starts at tick 10 and
		// runs 200 ticks to tick 210.
		SakanadePossessionController.markUserProtected(player, POSSESSION_TICKS + 22);
		schedulePossessionField(level, player.getUUID());
		scheduleTransformLoop(level, player.getUUID());
		scheduleTransformEnd(level, player.getUUID());

		// Queued tasks fire at ticks 0–114 (mist), 10 (field and loop), 20 and 70 (titles), 55
		// (swap), 114 (end animation) and 120 (completion).
		KendoScheduler.runLater(level, CUTSCENE_TOTAL_TICKS, () -> completeCutscene(level, player.getUUID()));

		actionBar(player, "Bankai... Sakashima Yokoshima Happo Fusagari.");
		return true;
	}

	/**
	 * Also true when holding the bankai weapon without the active flag, for example during the gap
	 * between the tick-55 swap and completion.
	 */
	public static boolean isActive(ServerPlayer player) {
		return player != null && (player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)
				|| SakanadeUtils.isHoldingSakanadeBankai(player));
	}

	/**
	 * A stored shikai alone counts, so a weapon left stored blocks a new start until it is
	 * cleared.
	 */
	public static boolean hasAnyState(ServerPlayer player) {
		if (player == null)
			return false;
		CompoundTag data = player.getPersistentData();
		return data.getBooleanOr(NBT_BANKAI_ACTIVE, false) || data.getBooleanOr(NBT_CUTSCENE, false)
				|| data.getBooleanOr(NBT_FREEZE_FLAG, false) || data.getBooleanOr(NBT_BLOCK_MOVES, false)
				|| data.contains(NBT_STORED_SHIKAI);
	}

	/**
	 * Passing true sets only the active flag, with no cutscene, anchor or stored weapon; passing
	 * false runs the full clear and restores the weapon.
	 */
	public static void setActive(ServerPlayer player, boolean active) {
		if (player == null)
			return;
		if (active) {
			player.getPersistentData().putBoolean(NBT_BANKAI_ACTIVE, true);
		} else {
			clearRuntimeState(player, true);
		}
	}

	/**
	 * Unlike hasAnyState, the active flag alone does not block moves; only cutscene-phase flags
	 * do.
	 */
	public static boolean isMovesBlocked(ServerPlayer player) {
		if (player == null)
			return false;
		CompoundTag data = player.getPersistentData();
		return data.getBooleanOr(NBT_BLOCK_MOVES, false) || data.getBooleanOr(NBT_CUTSCENE, false)
				|| data.getBooleanOr(NBT_FREEZE_FLAG, false);
	}

	public static void deactivate(ServerPlayer player) {
		clearRuntimeState(player, true);
	}

	public static void clearRuntimeState(ServerPlayer player) {
		clearRuntimeState(player, true);
	}

	/**
	 * The cutscene takes priority: while it runs, only the freeze is applied, and no drain or mist
	 * happens.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide())
			return;

		if (isCutsceneActive(player)) {
			tickCutsceneFreeze(player);
			return;
		}

		if (!player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)) {
			return;
		}
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}

		BleachcraftModVariables.PlayerVariables variables = getVars(player);
		// Missing variables or a dead player end the mode immediately, with the weapon restored.
		if (variables == null || !player.isAlive()) {
			clearRuntimeState(player, true);
			return;
		}

		// A true result is treated as the meter being exhausted, which ends the mode with a
		// message.
		boolean meterOut = TransformationModeService.drainModeMeterPerSecond(player, NBT_LAST_DRAIN_TICK);
		if (meterOut) {
			endMode(player);
			return;
		}

		tickActiveMist(level, player);
	}

	/**
	 * Logout, respawn and dimension change all run the full clear, so no cutscene or active mode
	 * carries across them.
	 */
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearRuntimeState(player, true);
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearRuntimeState(player, true);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearRuntimeState(player, true);
	}

	/**
	 * pendingCutscenePlayer returns null once the cutscene has been cleared or already completed,
	 * so a cancelled cutscene never activates.
	 */
	private static void completeCutscene(ServerLevel level, UUID playerId) {
		ServerPlayer player = pendingCutscenePlayer(level, playerId);
		if (player == null)
			return;
		BleachcraftModVariables.PlayerVariables variables = getVars(player);
		if (variables == null) {
			clearRuntimeState(player, true);
			return;
		}

		// Only the cutscene keys and anchor are dropped; the stored shikai and draw data stay so a
		// later clear can restore them.
		CompoundTag data = player.getPersistentData();
		data.remove(NBT_CUTSCENE);
		data.remove(NBT_FREEZE_FLAG);
		data.remove(NBT_BLOCK_MOVES);
		data.remove(NBT_ANCHOR_X);
		data.remove(NBT_ANCHOR_Y);
		data.remove(NBT_ANCHOR_Z);
		data.putBoolean(NBT_BANKAI_ACTIVE, true);
		// Both timers are seeded to now, so the first drain and first mist are measured from
		// activation, not from zero.
		data.putLong(NBT_LAST_DRAIN_TICK, level.getGameTime());
		data.putLong(NBT_LAST_MIST_TICK, level.getGameTime());

		player.setNoGravity(false);
		player.setInvulnerable(false);
		variables.BattleMode = true;
		if (data.getBooleanOr(NBT_WAS_DRAWN, false)) {
			variables.WeaponSheathed = false;
		}
		variables.syncPlayerVariables(player);
		TransformationModeService.applyActivationRewards(player, TransformationMode.BANKAI);
		spawnActiveMistBurst(level, player);
		clearSakanadeTransformAnim(player);
		actionBar(player, "Sakanade Bankai activated.");
	}

	private static void endMode(ServerPlayer player) {
		clearRuntimeState(player, true);
		actionBar(player, "Sakanade Bankai faded.");
	}

	/**
	 * hadState is read before the keys are removed, so the animation reset and variable sync
	 * happen only when something was actually set. Every call in this class passes true, which
	 * restores the stored weapon; false would discard it.
	 */
	private static void clearRuntimeState(ServerPlayer player, boolean restoreWeapon) {
		if (player == null)
			return;
		CompoundTag data = player.getPersistentData();
		boolean hadState = hasAnyState(player);
		data.remove(NBT_BANKAI_ACTIVE);
		data.remove(NBT_CUTSCENE);
		data.remove(NBT_FREEZE_FLAG);
		data.remove(NBT_BLOCK_MOVES);
		data.remove(NBT_LAST_DRAIN_TICK);
		data.remove(NBT_LAST_MIST_TICK);
		data.remove(NBT_ANCHOR_X);
		data.remove(NBT_ANCHOR_Y);
		data.remove(NBT_ANCHOR_Z);
		SakanadePossessionController.clearUserProtected(player);
		player.setNoGravity(false);
		player.setInvulnerable(false);

		// Runs even when no state was present.
		TransformationModeService.clearModeStats(player);
		if (hadState) {
			clearSakanadeTransformAnim(player);
		}
		if (restoreWeapon) {
			restoreStoredShikai(player);
		} else {
			clearStoredShikai(player);
		}

		BleachcraftModVariables.PlayerVariables variables = getVars(player);
		if (variables != null && hadState) {
			variables.syncPlayerVariables(player);
		}
	}

	/**
	 * Either flag counts, so the freeze flag alone still pins the player.
	 */
	private static boolean isCutsceneActive(ServerPlayer player) {
		return player != null && (player.getPersistentData().getBooleanOr(NBT_CUTSCENE, false)
				|| player.getPersistentData().getBooleanOr(NBT_FREEZE_FLAG, false));
	}

	/**
	 * Missing anchor keys default to the current position, which makes the distance zero and skips
	 * the teleport.
	 */
	private static void tickCutsceneFreeze(ServerPlayer player) {
		if (!(player.level() instanceof ServerLevel level))
			return;
		CompoundTag data = player.getPersistentData();
		double anchorX = data.getDoubleOr(NBT_ANCHOR_X, player.getX());
		double anchorY = data.getDoubleOr(NBT_ANCHOR_Y, player.getY());
		double anchorZ = data.getDoubleOr(NBT_ANCHOR_Z, player.getZ());

		player.setNoGravity(true);
		player.setInvulnerable(true);
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0.0D;
		// Marking the player hurt makes the server send the zeroed velocity to the client.
		player.hurtMarked = true;
		// The squared threshold of 0.01 means drift of more than 0.1 blocks triggers a snap back.
		if (player.distanceToSqr(anchorX, anchorY, anchorZ) > 0.01D) {
			player.teleportTo(level, anchorX, anchorY, anchorZ, Set.of(), player.getYRot(), player.getXRot(),
					false);
			player.setDeltaMovement(Vec3.ZERO);
			player.hurtMarked = true;
		}
	}

	/**
	 * Targets are collected once at the start; each receives ticks / 2 tasks, so 100 ticks gives
	 * 50 tasks at ticks 0, 2, …, 98. Entities that enter the area later are not frozen.
	 */
	private static void freezeNearby(ServerLevel level, ServerPlayer source, int radius, int ticks) {
		AABB box = source.getBoundingBox().inflate(radius);
		for (LivingEntity target : CombatGeometry.livingEntities(level, source, box,
				entity -> entity != source && entity.isAlive() && !entity.isSpectator())) {

			for (int tick = 0; tick < ticks; tick += 2) {
				KendoScheduler.runLater(level, tick, () -> {
					// Targets that die or leave this level are skipped, but their remaining tasks
					// still run.
					if (target.isAlive() && target.level() == level) {
						target.setDeltaMovement(Vec3.ZERO);
						target.fallDistance = 0.0D;
						target.hurtMarked = true;
					}
				});
			}
		}
	}

	/**
	 * Shown only while the cutscene is still pending.
	 */
	private static void scheduleTitle(ServerLevel level, UUID playerId, int delay, String text) {
		KendoScheduler.runLater(level, delay, () -> {
			ServerPlayer player = pendingCutscenePlayer(level, playerId);
			if (player != null)
				actionBar(player, text);
		});
	}

	/**
	 * At tick 55 the bankai replaces the weapon slot; the stored shikai in NBT is left untouched
	 * so a clear can swap it back.
	 */
	private static void scheduleWeaponSwap(ServerLevel level, UUID playerId, ItemStack bankaiWeapon, boolean drawn,
			int drawSlot) {
		KendoScheduler.runLater(level, WEAPON_SWAP_TICK, () -> {
			ServerPlayer player = pendingCutscenePlayer(level, playerId);
			if (player == null || bankaiWeapon.isEmpty())
				return;
			replaceWeapon(player, getVars(player), bankaiWeapon, drawn, drawSlot);
		});
	}

	/**
	 * Fires at the same tick as the possession field and lasts until the end animation at tick
	 * 114.
	 */
	private static void scheduleTransformLoop(ServerLevel level, UUID playerId) {
		KendoScheduler.runLater(level, POSSESSION_FIELD_START_TICKS, () -> {
			ServerPlayer player = pendingCutscenePlayer(level, playerId);
			if (player != null) {
				sendSakanadeTransformAnim(player, ANIM_TRANSFORM_LOOP, TRANSFORM_LOOP_TICKS, true);
			}
		});
	}

	private static void schedulePossessionField(ServerLevel level, UUID playerId) {
		KendoScheduler.runLater(level, POSSESSION_FIELD_START_TICKS, () -> {
			ServerPlayer player = pendingCutscenePlayer(level, playerId);
			if (player == null)
				return;
			// The field covers a radius of 24 for 200 ticks.
			SakanadePossessionController.applyBerserkField(player, POSSESSION_RADIUS, POSSESSION_TICKS);
		});
	}

	private static void scheduleTransformEnd(ServerLevel level, UUID playerId) {
		KendoScheduler.runLater(level, TRANSFORM_END_AT_TICK, () -> {
			ServerPlayer player = pendingCutscenePlayer(level, playerId);
			if (player != null) {
				sendSakanadeTransformAnim(player, ANIM_TRANSFORM_END, TRANSFORM_END_TICKS, false);
			}
		});
	}

	/**
	 * Schedules one task per frame, so a life of 115 gives tasks at ticks 0–114. Each frame draws
	 * an 18-point ring around the player's current position whose radius grows from 1.4 to about
	 * 7.35 at frame 114 (progress 114/115). The ring's height climbs in 30-frame cycles by up to
	 * 1.305, and its angle advances 0.12 rad per frame.
	 */
	private static void spawnActivationMist(ServerLevel level, UUID playerId, int life) {
		for (int i = 0; i < life; i++) {
			final int frame = i;
			KendoScheduler.runLater(level, frame, () -> {
				ServerPlayer player = pendingCutscenePlayer(level, playerId);
				if (player == null)
					return;
				Vec3 pos = player.position();
				double progress = frame / (double) Math.max(1, life);
				double radius = 1.4D + progress * 6.0D;
				double y = pos.y + 0.35D + (frame % 30) * 0.045D;
				int points = 18;
				for (int p = 0; p < points; p++) {
					double angle = frame * 0.12D + p * (Math.PI * 2.0D / points);
					double x = pos.x + Math.cos(angle) * radius;
					double z = pos.z + Math.sin(angle) * radius;
					// Even and odd points alternate between the two mist types.
					level.sendParticles(p % 2 == 0 ? BleachParticleTypes.SAKANADE_PINK_MIST
							: BleachParticleTypes.SAKANADE_FAINT_MIST, x, y, z, 1, 0.04D, 0.08D, 0.04D, 0.004D);
				}
				// Every 5th frame adds a burst; every 10th frame adds a scent wave; the last frame
				// adds a wide closing burst.
				if (frame % 5 == 0) {
					level.sendParticles(ParticleTypes.REVERSE_PORTAL, pos.x, pos.y + 1.2D, pos.z, 8, 1.8D, 0.7D, 1.8D,
							0.02D);
					level.sendParticles(BleachParticleTypes.SAKANADE_PINK_MIST, pos.x, pos.y + 0.8D, pos.z, 12, 2.4D,
							0.6D, 2.4D, 0.01D);
				}
				if (frame % 10 == 0) {
					SakanadeEffekseerVfx.emitSweetScentWave(player, pos.add(0.0D, 0.35D, 0.0D), radius, progress);
				}
				if (frame == life - 1) {
					level.sendParticles(BleachParticleTypes.SAKANADE_FAINT_MIST, pos.x, pos.y + 1.0D, pos.z, 40, 5.5D,
							1.0D, 5.5D, 0.02D);
					level.sendParticles(BleachParticleTypes.SAKANADE_PINK_MIST, pos.x, pos.y + 1.0D, pos.z, 24, 3.5D,
							0.8D, 3.5D, 0.02D);
				}
			});
		}
	}

	/**
	 * Throttled to once every 10 ticks, with a stored 0 treated as never. The wave phase cycles
	 * every 80 ticks; for example, now = 100 gives 20 / 80 = 0.25.
	 */
	private static void tickActiveMist(ServerLevel level, ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		long now = level.getGameTime();
		long last = data.getLongOr(NBT_LAST_MIST_TICK, 0L);
		if (last > 0L && now - last < ACTIVE_MIST_INTERVAL_TICKS)
			return;
		data.putLong(NBT_LAST_MIST_TICK, now);
		Vec3 pos = player.position();
		level.sendParticles(BleachParticleTypes.SAKANADE_FAINT_MIST, pos.x, pos.y + 0.8D, pos.z, 8, 4.5D,
				0.6D, 4.5D, 0.005D);
		SakanadeEffekseerVfx.emitSweetScentWave(player, pos.add(0.0D, 0.35D, 0.0D), ACTIVE_MIST_RADIUS,
				(now % 80L) / 80.0D);
		// The extra burst fires only when a throttled tick lands on a multiple of 40.
		if (now % 40L == 0L) {
			spawnActiveMistBurst(level, player);
		}
	}

	private static void spawnActiveMistBurst(ServerLevel level, ServerPlayer player) {
		Vec3 pos = player.position();
		level.sendParticles(BleachParticleTypes.SAKANADE_PINK_MIST, pos.x, pos.y + 0.9D, pos.z, 24, 5.0D, 0.8D, 5.0D,
				0.015D);
		level.sendParticles(BleachParticleTypes.SAKANADE_FAINT_MIST, pos.x, pos.y + 0.5D, pos.z, 36, 6.0D, 0.7D, 6.0D,
				0.01D);
	}

	/**
	 * Gate for every delayed task. Returns null if the player is offline, in another level, dead,
	 * not in the cutscene, or already active.
	 */
	private static ServerPlayer pendingCutscenePlayer(ServerLevel level, UUID playerId) {
		if (level == null || playerId == null)
			return null;
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
		if (player == null || player.level() != level || !player.isAlive())
			return null;
		return isCutsceneActive(player) && !player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false) ? player
				: null;
	}

	/**
	 * Falls back from the given stack to the drawn weapon, then to the weapon slot. If all are
	 * empty, no stack is stored, but the drawn flag and slot are still written.
	 */
	private static void storeShikaiWeapon(ServerPlayer player, ItemStack shikaiWeapon, boolean drawn, int drawSlot) {
		ItemStack source = shikaiWeapon == null ? ItemStack.EMPTY : shikaiWeapon.copy();
		if (source.isEmpty() && WeaponDrawStateManager.isDrawn(player.getUUID())) {
			source = WeaponDrawStateManager.getDrawnWeapon(player.getUUID()).copy();
		}
		if (source.isEmpty()) {
			source = BleachInventoryStorage.loadOrCreate(player).getWeaponSlot().copy();
		}
		if (!source.isEmpty()) {
			player.getPersistentData().put(NBT_STORED_SHIKAI, stackToTag(player.registryAccess(), source));
		}
		player.getPersistentData().putBoolean(NBT_WAS_DRAWN, drawn);
		player.getPersistentData().putInt(NBT_DRAW_SLOT, safeDrawSlot(player, drawSlot));
	}

	/**
	 * With a stored stack, the weapon is swapped back with its saved draw state. Without one, a
	 * player who was recorded as sheathed is sheathed again. The stored keys are cleared either
	 * way.
	 */
	private static void restoreStoredShikai(ServerPlayer player) {
		ItemStack stored = getStoredShikai(player);
		boolean wasDrawn = player.getPersistentData().getBooleanOr(NBT_WAS_DRAWN, false);
		// If no slot was saved, the currently selected slot is used.
		int drawSlot = safeDrawSlot(player,
				player.getPersistentData().getIntOr(NBT_DRAW_SLOT, player.getInventory().getSelectedSlot()));
		if (!stored.isEmpty()) {
			replaceWeapon(player, getVars(player), stored, wasDrawn, drawSlot);
		} else if (!wasDrawn && player.getPersistentData().contains(NBT_WAS_DRAWN)) {
			WeaponDrawStateManager.setSheathed(player.getUUID());
		}
		clearStoredShikai(player);
	}

	private static void clearStoredShikai(ServerPlayer player) {
		if (player == null)
			return;
		player.getPersistentData().remove(NBT_STORED_SHIKAI);
		player.getPersistentData().remove(NBT_WAS_DRAWN);
		player.getPersistentData().remove(NBT_DRAW_SLOT);
	}

	private static ItemStack getStoredShikai(ServerPlayer player) {
		if (player == null || !player.getPersistentData().contains(NBT_STORED_SHIKAI))
			return ItemStack.EMPTY;
		return stackFromTag(player.registryAccess(), player.getPersistentData().getCompoundOrEmpty(NBT_STORED_SHIKAI));
	}

	/**
	 * Each write uses a fresh copy of the replacement, so the caller's stack is not placed into
	 * the slot. The slot is saved, the draw state and sheathed flag are set to match, and the
	 * change is sent to the player and to players tracking them.
	 */
	private static void replaceWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables,
			ItemStack replacement, boolean drawn, int drawSlot) {
		if (player == null || replacement == null || replacement.isEmpty())
			return;
		BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
		data.setWeaponSlot(replacement.copy());
		BleachInventoryStorage.save(player, data);
		if (drawn) {
			WeaponDrawStateManager.setDrawn(player.getUUID(), replacement.copy(), safeDrawSlot(player, drawSlot));
			if (variables != null)
				variables.WeaponSheathed = false;
		} else {
			WeaponDrawStateManager.setSheathed(player.getUUID());
			if (variables != null)
				variables.WeaponSheathed = true;
		}
		if (variables != null)
			variables.syncPlayerVariables(player);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	/**
	 * Falls back through the two registered sounds, in order, to the wither spawn sound when
	 * neither is bound.
	 */
	private static void playActivationSound(ServerLevel level, ServerPlayer player) {
		if (BleachSounds.BANKAI_SHINJI.isBound()) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.BANKAI_SHINJI.get(),
					SoundSource.PLAYERS, 1.0F, 1.0F);
		} else if (BleachSounds.BANKAI_SAKANADE.isBound()) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.BANKAI_SAKANADE.get(),
					SoundSource.PLAYERS, 1.0F, 1.0F);
		} else {
			level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WITHER_SPAWN,
					SoundSource.PLAYERS, 1.0F, 1.0F);
		}
	}

	/**
	 * The duration is clamped to at least 1 tick.
	 */
	private static void sendSakanadeTransformAnim(ServerPlayer player, String animationName, int durationTicks,
			boolean loop) {
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, animationName, Math.max(1, durationTicks), loop,
				1.0F);
	}

	/**
	 * An empty name with zero duration stops any animation that is playing.
	 */
	private static void clearSakanadeTransformAnim(ServerPlayer player) {
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0F);
	}

	/**
	 * Accepts hotbar indices 0–8; anything else, such as -1, becomes the selected slot, or 0 with
	 * no player.
	 */
	private static int safeDrawSlot(ServerPlayer player, int drawSlot) {
		if (drawSlot >= 0 && drawSlot <= 8)
			return drawSlot;
		return player == null ? 0 : player.getInventory().getSelectedSlot();
	}

	/**
	 * Encoding failure or a non-compound result yields an empty tag, which stackFromTag reads back
	 * as an empty stack, so nothing is restored.
	 */
	private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
		if (stack == null || stack.isEmpty() || registries == null)
			return new CompoundTag();
		DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
		return encoded instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
	}

	/**
	 * An empty or unparseable tag gives ItemStack.EMPTY rather than null.
	 */
	private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag) {
		if (tag == null || tag.isEmpty() || registries == null)
			return ItemStack.EMPTY;
		DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
	}

	/**
	 * Passing true shows the message in the action bar rather than in chat; null or empty messages
	 * are dropped.
	 */
	private static void actionBar(ServerPlayer player, String message) {
		if (player != null && message != null && !message.isEmpty()) {
			player.sendSystemMessage(Component.literal(message), true);
		}
	}

	private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}
}
