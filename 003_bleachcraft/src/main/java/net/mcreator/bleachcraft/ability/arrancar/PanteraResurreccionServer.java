/*
 * Runs the server side of a player's Pantera Resurrección. A debounced awaken press that has
 * enough Mode Meter starts a 116-tick transformation. During it the player is
 * hard-crowd-controlled, planted and invulnerable, and three scheduled callbacks sheathe the
 * blade, switch the visuals and then finalise the active state. State is split between the synced
 * PlayerVariables flags and keys in the player's persistent data, and isActive accepts either one.
 * Each tick, a transforming player has the hold and invulnerability reapplied, while an active
 * player drains Mode Meter until the drain reports exhaustion and clearMode tears everything down.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class PanteraResurreccionServer {
	public static final String NBT_ACTIVE = "bc_pantera_active";
	/**
	 * Read by isMovesBlocked and removed on teardown; no method here ever sets it.
	 */
	public static final String NBT_BLOCK_MOVES = "bc_pantera_block_moves";
	private static final String NBT_TRANSFORM_UNTIL = "bc_pantera_transform_until";
	private static final String NBT_LAST_TOGGLE = "bc_pantera_last_toggle";
	private static final String NBT_LAST_DRAIN_TICK = "bc_pantera_last_drain";
	/**
	 * Presses closer together than this many game ticks are swallowed.
	 */
	private static final int TOGGLE_DEBOUNCE_TICKS = 8;
	private static final int REQUIRED_MODE_METER = 500;
	/**
	 * From the press, callbacks fire in order at 22, 56 and 116 ticks.
	 */
	private static final int TRANSFORM_TICKS = 116;
	private static final int TRANSFORM_VISUAL_SWAP_TICKS = 56;
	private static final int TRANSFORM_BLADE_GONE_TICKS = 22;

	private PanteraResurreccionServer() {
	}

	/**
	 * Requires Arrancar stage 1 or higher and a Pantera entry in the variables.
	 */
	public static boolean handlesPlayer(ServerPlayer player) {
		var vars = getVars(player);
		return vars != null && vars.ArrancarStage >= 1.0D && PanteraUtils.hasPantera(vars);
	}

	/**
	 * Either copy of the active flag counts, so a player whose persistent key and synced flag
	 * disagree still reads as active.
	 */
	public static boolean isActive(ServerPlayer player) {
		var vars = getVars(player);
		return player != null
				&& (player.getPersistentData().getBooleanOr(NBT_ACTIVE, false) || vars != null && vars.PanteraActive);
	}

	public static boolean isTransforming(ServerPlayer player) {
		var vars = getVars(player);
		return vars != null && vars.PanteraTransforming;
	}

	public static boolean isVisualsActive(ServerPlayer player) {
		var vars = getVars(player);
		return vars != null && (vars.PanteraActive || vars.PanteraTransformVisuals);
	}

	/**
	 * Returns false only when the press is not this class's to handle. A swallowed, redundant or
	 * underfunded press still returns true, so it is treated as consumed.
	 */
	public static boolean onAwakenPressed(ServerPlayer player) {
		if (player == null || player.level().isClientSide() || !handlesPlayer(player))
			return false;

		long now = player.level().getGameTime();
		// With the last toggle at 100, a press at 105 gives 5 < 8 and is ignored, while a press at
		// 108 proceeds. The timestamp is stored before the active check, so presses while active
		// also restart the window.
		if (now - player.getPersistentData().getLongOr(NBT_LAST_TOGGLE, 0L) < TOGGLE_DEBOUNCE_TICKS)
			return true;
		player.getPersistentData().putLong(NBT_LAST_TOGGLE, now);

		if (isActive(player) || isTransforming(player))
			return true;

		var vars = getVars(player);
		// The meter is only checked here; nothing in this method subtracts from it.
		if (vars == null || vars.ModeMeter < REQUIRED_MODE_METER) {
			actionBar(player, "Not enough Mode Meter");
			return true;
		}

		// Transforming starts with visuals off, so the released look appears only when the 56-tick
		// callback runs.
		vars.BattleMode = true;
		vars.WeaponSheathed = false;
		vars.PanteraActive = false;
		vars.PanteraTransforming = true;
		vars.PanteraTransformVisuals = false;
		vars.syncPlayerVariables(player);

		// A white sealed katana is drawn into the selected slot so a blade shows until the 22-tick
		// sheathe.
		ItemStack sealedKatana = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
		CustomZanpakutoData.initializeFixedKatana(sealedKatana, "pantera_guard", "pantera_handle", 0xFFFFFF, 0xFFFFFF,
				0xFFFFFF);
		WeaponDrawStateManager.setDrawn(player.getUUID(), sealedKatana, player.getInventory().getSelectedSlot());

		// Clearing the key keeps isActive false for the whole transformation.
		player.getPersistentData().remove(NBT_ACTIVE);
		player.getPersistentData().putLong(NBT_TRANSFORM_UNTIL, now + TRANSFORM_TICKS);
		CombatControlService.applyHardCc(player, TRANSFORM_TICKS, true, "pantera_resurreccion_transform");
		CasterControl.plant(player, TRANSFORM_TICKS, "pantera_resurreccion_transform");
		ResurreccionReleaseHold.begin(player);
		player.setInvulnerable(true);
		playTransformSound(player);
		PanteraMovesServer.startRelease(player);
		ResurreccionReleaseCues.start(player, "pantera", TRANSFORM_TICKS);
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);

		// The callbacks capture the UUID and look the player up again, so they do nothing if the
		// player has left. They also check the transforming flag, so clearMode running first turns
		// them into no-ops.
		if (player.level() instanceof ServerLevel level) {
			UUID playerId = player.getUUID();
			KendoScheduler.runLater(level, TRANSFORM_BLADE_GONE_TICKS, () -> sheatheBurntBlade(level, playerId));
			KendoScheduler.runLater(level, TRANSFORM_VISUAL_SWAP_TICKS, () -> applyVisualSwap(level, playerId));
			KendoScheduler.runLater(level, TRANSFORM_TICKS, () -> finishTransform(level, playerId));
		}
		return true;
	}

	/**
	 * Switches the mode directly, skipping the transformation. BattleMode can only be raised here,
	 * never lowered. Deactivating removes the keys but skips clearMode's control, animation and
	 * stat teardown.
	 */
	public static void setActive(ServerPlayer player, boolean active) {
		if (player == null)
			return;
		var vars = getVars(player);
		if (vars != null) {
			vars.PanteraActive = active;
			vars.PanteraTransforming = false;
			vars.PanteraTransformVisuals = active;
			vars.BattleMode = active || vars.BattleMode;
			vars.WeaponSheathed = true;
			vars.syncPlayerVariables(player);
		}
		if (active) {
			player.getPersistentData().putBoolean(NBT_ACTIVE, true);
			player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
		} else {
			player.getPersistentData().remove(NBT_ACTIVE);
			player.getPersistentData().remove(NBT_BLOCK_MOVES);
			player.getPersistentData().remove(NBT_LAST_DRAIN_TICK);
		}
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	public static boolean isMovesBlocked(ServerPlayer player) {
		return player != null && player.getPersistentData().getBooleanOr(NBT_BLOCK_MOVES, false);
	}

	public static void deactivate(ServerPlayer player) {
		clearMode(player);
	}

	public static void clearRuntimeState(ServerPlayer player) {
		clearMode(player);
	}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide())
			return;

		// Returning early means no Mode Meter is drained during the transformation.
		// Invulnerability is reasserted every tick in case something else cleared it.
		if (isTransforming(player)) {
			ResurreccionReleaseHold.tick(player);
			player.setInvulnerable(true);
			return;
		}

		// The drain helper keeps its own timestamp under the given key, and a true result means
		// the meter ran out, which ends the mode.
		if (isActive(player)
				&& TransformationModeService.drainModeMeterPerSecond(player, NBT_LAST_DRAIN_TICK))
			clearMode(player);
	}

	/**
	 * Runs at 22 ticks and hides the sealed katana drawn on the press.
	 */
	private static void sheatheBurntBlade(ServerLevel level, UUID playerId) {
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
		if (player == null || !player.isAlive() || !isTransforming(player))
			return;

		WeaponDrawStateManager.setSheathed(player.getUUID());
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	/**
	 * Runs at 56 ticks and turns on the released visuals while the transformation continues.
	 */
	private static void applyVisualSwap(ServerLevel level, UUID playerId) {
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
		if (player == null || !player.isAlive() || !isTransforming(player))
			return;

		var vars = getVars(player);
		if (vars == null)
			return;

		vars.PanteraTransformVisuals = true;
		vars.BattleMode = true;
		vars.WeaponSheathed = true;
		vars.syncPlayerVariables(player);
		WeaponDrawStateManager.setSheathed(player.getUUID());
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	/**
	 * Checks the synced flag itself rather than isTransforming, but to the same effect. Activation
	 * rewards run before the single sync.
	 */
	private static void finishTransform(ServerLevel level, UUID playerId) {
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
		if (player == null || !player.isAlive())
			return;

		var vars = getVars(player);
		if (vars == null || !vars.PanteraTransforming)
			return;

		vars.PanteraTransforming = false;
		vars.PanteraTransformVisuals = true;
		vars.PanteraActive = true;
		vars.BattleMode = true;
		vars.WeaponSheathed = true;
		TransformationModeService.applyActivationRewards(player, TransformationMode.RESURRECCION);
		vars.syncPlayerVariables(player);
		player.getPersistentData().putBoolean(NBT_ACTIVE, true);
		// Draining is timed from completion, so the first drain interval starts at the 116-tick
		// mark.
		player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
		player.getPersistentData().remove(NBT_TRANSFORM_UNTIL);
		clearTransformControl(player);
		player.setInvulnerable(false);

		WeaponDrawStateManager.setSheathed(player.getUUID());
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		ResurreccionReleaseCues.finish(player);
	}

	/**
	 * Tears down active, transforming and visual state together.
	 */
	private static void clearMode(ServerPlayer player) {
		if (player == null)
			return;

		var vars = getVars(player);
		// Without any flag or key set, the method returns at once, so calling deactivate on a
		// player who never transformed neither sheathes the weapon nor resets gravity.
		boolean hadState = player.getPersistentData().getBooleanOr(NBT_ACTIVE, false)
				|| player.getPersistentData().contains(NBT_TRANSFORM_UNTIL)
				|| player.getPersistentData().contains(NBT_LAST_DRAIN_TICK)
				|| vars != null && (vars.PanteraActive || vars.PanteraTransforming || vars.PanteraTransformVisuals);
		if (!hadState)
			return;

		// Cues are cancelled only mid-transformation; a completed one already had finish called.
		if (vars != null && vars.PanteraTransforming)
			ResurreccionReleaseCues.cancel(player, "pantera");
		if (vars != null) {
			vars.PanteraActive = false;
			vars.PanteraTransforming = false;
			vars.PanteraTransformVisuals = false;
			vars.WeaponSheathed = true;
			vars.syncPlayerVariables(player);
		}
		PanteraMovesServer.clearRuntimeState(player);
		player.getPersistentData().remove(NBT_ACTIVE);
		player.getPersistentData().remove(NBT_BLOCK_MOVES);
		player.getPersistentData().remove(NBT_TRANSFORM_UNTIL);
		player.getPersistentData().remove(NBT_LAST_DRAIN_TICK);
		clearTransformControl(player);
		clearPanteraAnimation(player);
		TransformationModeService.clearModeStats(player);
		player.setNoGravity(false);
		player.setInvulnerable(false);

		WeaponDrawStateManager.setSheathed(player.getUUID());
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		// Marking the inventory changed and broadcasting pushes the sheathed slot state to the
		// client menu.
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
	}

	private static void playTransformSound(ServerPlayer player) {
		// The sound plays only if it is registered; the null player argument lets the caster hear
		// it too.
		if (player.level() instanceof ServerLevel level && BleachSounds.PANTERA_TRANSFORM.isBound())
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					BleachSounds.PANTERA_TRANSFORM.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
	}

	/**
	 * Undoes the hold, hard crowd control and plant applied on the press, and also lifts any
	 * ability lock.
	 */
	private static void clearTransformControl(ServerPlayer player) {
		ResurreccionReleaseHold.end(player);
		CombatControlService.clearType(player, CombatControlType.HARD_CC);
		CasterControl.release(player);
		CombatControlService.clearAbilityLock(player);
	}

	private static void clearPanteraAnimation(ServerPlayer player) {
		// An empty clip with zero duration stops the animation on the player and on those tracking
		// them.
		if (player != null)
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0F);
	}

	private static void actionBar(ServerPlayer player, String message) {
		// The true flag shows the message on the action bar instead of in chat.
		player.sendSystemMessage(Component.literal(message), true);
	}

	private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}
}
