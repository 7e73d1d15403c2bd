/*
 * Runs the server side of the Tigre resurrección as a timed state machine. An awaken press is
 * debounced and needs at least 500 Mode Meter. It then starts a transform that holds the player
 * with hard crowd control, a planted caster, invulnerability and release cues. Each post player
 * tick advances the transform, swaps visuals at the swap tick and finishes at the clip length;
 * after that the Mode Meter drains each second. State is split between synced player variables and
 * persistent-data keys, and clearMode resets both when the form is deactivated, the player dies,
 * or the drain helper reports true.
 */
package net.mcreator.bleachcraft.ability.arrancar.tigre;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.arrancar.ResurreccionReleaseCues;
import net.mcreator.bleachcraft.ability.arrancar.ResurreccionReleaseHold;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class TigreResurreccionServer {
	public static final String NBT_ACTIVE = "bc_tigre_active";
	public static final String NBT_BLOCK_MOVES = "bc_tigre_block_moves";
	private static final String NBT_TRANSFORM_STARTED = "bc_tigre_transform_started";
	private static final String NBT_LAST_TOGGLE = "bc_tigre_last_toggle";
	private static final String NBT_LAST_DRAIN_TICK = "bc_tigre_last_drain";
	/**
	 * Set when a blade is out at transform start, whether drawSealedBlade drew it or it was
	 * already drawn; sheatheSealedBlade writes the blade back to storage only while this is set.
	 */
	private static final String NBT_BLADE_DRAWN = "bc_tigre_blade_drawn";
	/**
	 * A press that comes within 8 game ticks of the last accepted press is swallowed; for example,
	 * a press at 105 after one at 100 is ignored, and a press at 108 goes through.
	 */
	private static final int TOGGLE_DEBOUNCE_TICKS = 8;
	private static final int REQUIRED_MODE_METER = 500;
	/**
	 * Used when the release clip has no facts or a non-positive length.
	 */
	static final int FALLBACK_TRANSFORM_TICKS = 48;
	/**
	 * Used when the release clip has no facts or a non-finite swap time.
	 */
	static final int FALLBACK_SWAP_TICKS = 22;
	public static final String CONTROL_SOURCE = "tigre_resurreccion_transform";

	private TigreResurreccionServer() {
	}

	public static int transformTicks() {
		TigreMoves.Clip c = TigreMoves.Move.RELEASE.facts();
		return c != null && c.length() > 0 ? c.lengthTicks() : FALLBACK_TRANSFORM_TICKS;
	}

	/**
	 * The swap is clamped into 0..transformTicks(); a swap of 60 with a 48-tick clip gives 48, so
	 * the visual swap can never land after the finish.
	 */
	public static int swapTicks() {
		TigreMoves.Clip c = TigreMoves.Move.RELEASE.facts();
		int swap = c != null && Double.isFinite(c.swap()) ? TigreMoves.tick(c.swap()) : FALLBACK_SWAP_TICKS;
		return Math.max(0, Math.min(swap, transformTicks()));
	}

	public static boolean handlesPlayer(ServerPlayer player) {
		var v = getVars(player);
		return v != null && v.ArrancarStage >= 1 && TigreUtils.hasTigre(v);
	}

	/**
	 * Either flag counts, so the player stays active even when the variables are missing but the
	 * persistent flag is still set.
	 */
	public static boolean isActive(ServerPlayer player) {
		var v = getVars(player);
		return player != null && (player.getPersistentData().getBooleanOr(NBT_ACTIVE, false) || v != null && v.TigreActive);
	}

	public static boolean isTransforming(ServerPlayer player) {
		var v = getVars(player);
		return v != null && v.TigreTransforming;
	}

	public static boolean isVisualsActive(ServerPlayer player) {
		var v = getVars(player);
		return v != null && (v.TigreActive || v.TigreTransformVisuals);
	}

	public static boolean isMovesBlocked(ServerPlayer player) {
		return player != null && player.getPersistentData().getBooleanOr(NBT_BLOCK_MOVES, false);
	}

	/**
	 * Returns false only for null, client-side or non-Tigre players. Every other case returns
	 * true, including debounced presses, a form already in progress and too little meter.
	 */
	public static boolean onAwakenPressed(ServerPlayer player) {
		if (player == null || player.level().isClientSide() || !handlesPlayer(player))
			return false;
		long now = player.level().getGameTime();
		if (now - player.getPersistentData().getLongOr(NBT_LAST_TOGGLE, 0L) < TOGGLE_DEBOUNCE_TICKS)
			return true;
		// The timestamp is stored before the active check, so repeated presses during the form
		// keep restarting the debounce window.
		player.getPersistentData().putLong(NBT_LAST_TOGGLE, now);
		if (isActive(player) || isTransforming(player))
			return true;
		var v = getVars(player);
		if (v == null || v.ModeMeter < REQUIRED_MODE_METER) {
			actionBar(player, "Not enough Mode Meter");
			return true;
		}
		int ticks = transformTicks();
		v.BattleMode = true;
		v.WeaponSheathed = false;
		v.TigreActive = false;
		v.TigreTransforming = true;
		// Visuals start off so that stepTransform performs the swap once elapsed reaches
		// swapTicks().
		v.TigreTransformVisuals = false;
		v.syncPlayerVariables(player);
		drawSealedBlade(player);
		var pd = player.getPersistentData();
		// Removes any stale active flag so the player counts as active only once finishTransform
		// sets it again.
		pd.remove(NBT_ACTIVE);
		pd.putLong(NBT_TRANSFORM_STARTED, now);
		// The crowd control, plant, hold and invulnerability all last the full transform;
		// clearTransformControl and finishTransform undo them.
		CombatControlService.applyHardCc(player, ticks, true, CONTROL_SOURCE);
		CasterControl.plant(player, ticks, CONTROL_SOURCE);
		ResurreccionReleaseHold.begin(player);
		player.setInvulnerable(true);
		ResurreccionReleaseCues.start(player, "tigre", ticks);
		TigreMovesServer.startRelease(player);
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		return true;
	}

	/**
	 * With true, jumps straight to the active form and starts the drain clock now. It skips the
	 * meter check, the transform controls and the activation rewards. With false, it does a full
	 * clearMode.
	 */
	public static void setActive(ServerPlayer player, boolean active) {
		if (player == null)
			return;
		if (!active) {
			clearMode(player);
			return;
		}
		var v = getVars(player);
		if (v != null) {
			v.TigreActive = true;
			v.TigreTransforming = false;
			v.TigreTransformVisuals = true;
			v.BattleMode = true;
			v.WeaponSheathed = true;
			v.syncPlayerVariables(player);
		}
		player.getPersistentData().putBoolean(NBT_ACTIVE, true);
		player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
		WeaponDrawStateManager.setSheathed(player.getUUID());
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	public static void deactivate(ServerPlayer player) {
		clearMode(player);
	}

	public static void clearRuntimeState(ServerPlayer player) {
		clearMode(player);
	}

	@SubscribeEvent
	public static void onTigrePlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide())
			return;
		var v = getVars(player);
		if (v == null)
			return;
		// While transforming, invulnerability is reapplied every tick, and the early return keeps
		// the meter from draining until the form is finished.
		if (v.TigreTransforming) {
			ResurreccionReleaseHold.tick(player);
			player.setInvulnerable(true);
			stepTransform(player, v);
			return;
		}
		// The drain helper keeps its own timestamp under NBT_LAST_DRAIN_TICK; when it returns
		// true, the whole form is cleared.
		if (v.TigreActive || player.getPersistentData().getBooleanOr(NBT_ACTIVE, false))
			if (TransformationModeService.drainModeMeterPerSecond(player, NBT_LAST_DRAIN_TICK))
				clearMode(player);
	}

	/**
	 * Registered at lowest priority so it runs after the other death handlers.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onTigreDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && !player.level().isClientSide())
			clearMode(player);
	}

	/**
	 * For example, with a start at 1000, a swap of 22 and a length of 48, the visuals swap at game
	 * time 1022 and the transform finishes at 1048. When elapsed is Long.MAX_VALUE, both steps run
	 * in the same call.
	 */
	private static void stepTransform(ServerPlayer player, BleachcraftModVariables.PlayerVariables v) {
		CompoundTag pd = player.getPersistentData();
		// A missing or future start tick counts as fully elapsed so the transform finishes at once
		long elapsed = pd.contains(NBT_TRANSFORM_STARTED)
				? player.level().getGameTime() - pd.getLongOr(NBT_TRANSFORM_STARTED, 0L)
				: Long.MAX_VALUE;
		if (elapsed < 0)
			elapsed = Long.MAX_VALUE;
		// The visuals flag guards the swap, so it is applied only once.
		if (!v.TigreTransformVisuals && elapsed >= swapTicks())
			applyVisualSwap(player, v);
		if (elapsed >= transformTicks())
			finishTransform(player, v);
	}

	private static void applyVisualSwap(ServerPlayer player, BleachcraftModVariables.PlayerVariables v) {
		v.TigreTransformVisuals = true;
		v.BattleMode = true;
		v.WeaponSheathed = true;
		v.syncPlayerVariables(player);
		sheatheSealedBlade(player);
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	private static void finishTransform(ServerPlayer player, BleachcraftModVariables.PlayerVariables v) {
		// A player who dies at the finish tick is cleared rather than activated.
		if (!player.isAlive()) {
			clearMode(player);
			return;
		}
		v.TigreTransforming = false;
		v.TigreTransformVisuals = true;
		v.TigreActive = true;
		v.BattleMode = true;
		v.WeaponSheathed = true;
		TransformationModeService.applyActivationRewards(player, TransformationMode.RESURRECCION);
		v.syncPlayerVariables(player);
		CompoundTag pd = player.getPersistentData();
		pd.putBoolean(NBT_ACTIVE, true);
		// The drain clock starts at the finish tick, so the first drain comes one second after the
		// form becomes active.
		pd.putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
		pd.remove(NBT_TRANSFORM_STARTED);
		clearTransformControl(player);
		player.setInvulnerable(false);
		sheatheSealedBlade(player);
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		ResurreccionReleaseCues.finish(player);
	}

	/**
	 * The hadState check makes this a no-op for players with no Tigre state, so death and
	 * deactivate calls leave their gravity, invulnerability and stats alone. NBT_LAST_TOGGLE is
	 * kept, so the debounce still applies after a clear.
	 */
	private static void clearMode(ServerPlayer player) {
		if (player == null)
			return;
		BleachcraftModVariables.PlayerVariables v = getVars(player);
		var pd = player.getPersistentData();
		boolean hadState = pd.getBooleanOr(NBT_ACTIVE, false) || pd.contains(NBT_TRANSFORM_STARTED) || pd.contains(NBT_LAST_DRAIN_TICK) || pd.contains(NBT_BLADE_DRAWN)
				|| v != null && (v.TigreActive || v.TigreTransforming || v.TigreTransformVisuals);
		if (!hadState)
			return;
		// Release cues are cancelled only when the clear interrupts a transform in progress.
		if (v != null && v.TigreTransforming)
			ResurreccionReleaseCues.cancel(player, "tigre");
		if (v != null) {
			v.TigreActive = false;
			v.TigreTransforming = false;
			v.TigreTransformVisuals = false;
			v.WeaponSheathed = true;
			v.syncPlayerVariables(player);
		}
		TigreMovesServer.clearRuntimeState(player);
		pd.remove(NBT_ACTIVE);
		pd.remove(NBT_BLOCK_MOVES);
		pd.remove(NBT_TRANSFORM_STARTED);
		pd.remove(NBT_LAST_DRAIN_TICK);
		clearTransformControl(player);
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1f);
		TransformationModeService.clearModeStats(player);
		player.setNoGravity(false);
		player.setInvulnerable(false);
		sheatheSealedBlade(player);
		WeaponDrawStateManager.setSheathed(player.getUUID());
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
	}

	/**
	 * If a non-empty weapon is already drawn, only the flag is set. Otherwise a copy of the stored
	 * weapon slot is drawn into the selected hotbar slot. An empty stored slot sets no flag, so a
	 * later sheathe does nothing.
	 */
	private static void drawSealedBlade(ServerPlayer player) {
		if (WeaponDrawStateManager.isDrawn(player.getUUID()) && !WeaponDrawStateManager.getDrawnWeapon(player.getUUID()).isEmpty()) {
			player.getPersistentData().putBoolean(NBT_BLADE_DRAWN, true);
			return;
		}
		ItemStack sealed = BleachInventoryStorage.loadOrCreate(player).getWeaponSlot();
		if (sealed.isEmpty())
			return;
		WeaponDrawStateManager.setDrawn(player.getUUID(), sealed.copy(), player.getInventory().getSelectedSlot());
		player.getPersistentData().putBoolean(NBT_BLADE_DRAWN, true);
	}

	/**
	 * The flag is removed first, so a second call is a no-op. The live stack returned by
	 * setSheathed is saved back into the weapon slot, which keeps changes made during the form; an
	 * empty live stack leaves storage untouched.
	 */
	private static void sheatheSealedBlade(ServerPlayer player) {
		var pd = player.getPersistentData();
		if (!pd.getBooleanOr(NBT_BLADE_DRAWN, false))
			return;
		pd.remove(NBT_BLADE_DRAWN);
		ItemStack live = WeaponDrawStateManager.setSheathed(player.getUUID());
		if (!live.isEmpty()) {
			BleachInventoryData inv = BleachInventoryStorage.loadOrCreate(player);
			inv.setWeaponSlot(live.copy());
			BleachInventoryStorage.save(player, inv);
		}
	}

	/**
	 * Undoes the hold, the hard crowd control and the caster plant applied in onAwakenPressed, and
	 * also clears any ability lock.
	 */
	private static void clearTransformControl(ServerPlayer player) {
		ResurreccionReleaseHold.end(player);
		CombatControlService.clearType(player, CombatControlType.HARD_CC);
		CasterControl.release(player);
		CombatControlService.clearAbilityLock(player);
	}

	private static void actionBar(ServerPlayer player, String message) {
		// The true flag sends the message to the action bar instead of chat.
		player.sendSystemMessage(Component.literal(message), true);
	}

	private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}
}
