/*
 * Runs the server side of the Los Lobos resurrección: a key press starts a 100-tick
 * transformation, and the player then stays active until the mode meter drain or a clear call ends
 * it. During the transformation the player is hard-CC'd, planted and invulnerable, while scheduled
 * tasks play the animation phases, swap in the visuals and finish the change. State lives in two
 * places that are kept in step: keys in the player's persistent NBT and the synced player
 * variables. Before the transformation the sealed weapon is saved to NBT, and clearMode writes it
 * back into the Bleach inventory. The shown weapon is the gun, or the sword in sword mode.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import com.mojang.serialization.DynamicOps;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class LosLobosResurreccionServer
{
	public static final String NBT_ACTIVE = "bc_loslobos_active";
	public static final String NBT_BLOCK_MOVES = "bc_loslobos_block_moves";
	public static final String NBT_SWORD_MODE = "bc_loslobos_sword_mode";
	private static final String NBT_TRANSFORM_UNTIL = "bc_loslobos_transform_until";
	private static final String NBT_TRANSFORM_STARTED = "bc_loslobos_transform_started";
	private static final String NBT_LAST_TOGGLE = "bc_loslobos_last_toggle";
	private static final String NBT_STORED_WEAPON = "bc_loslobos_stored_weapon";
	private static final String NBT_DRAW_SLOT = "bc_loslobos_draw_slot";
	private static final String NBT_LAST_DRAIN_TICK = "bc_loslobos_last_drain";
	/**
	 * Key presses closer together than this many game ticks are swallowed.
	 */
	private static final int TOGGLE_DEBOUNCE_TICKS = 8;
	/**
	 * Minimum ModeMeter needed to begin the transformation.
	 */
	private static final int REQUIRED_MODE_METER = 500;
	/**
	 * Schedule from the press at tick 0: the start animation runs until 21. The idle loop runs 21
	 * to 46 (21+25). The final animation is sent at 46 with a 54-tick duration, so it ends at 100.
	 * The visual swap happens at 54 and finishTransform at 100.
	 */
	private static final int TRANSFORM_START_TICKS = 21;
	private static final int TRANSFORM_IDLE_TICKS = 25;
	private static final int TRANSFORM_FINAL_TICKS = 40;
	private static final int TRANSFORM_TOTAL_TICKS = 100;
	private static final int TRANSFORM_SMOKE_START_TICKS = 54;
	private static final String ANIM_TRANSFORM_START = "res_starrk_transform_start_cut";
	private static final String ANIM_TRANSFORM_IDLE = "res_starrk_transform_idle";
	private static final String ANIM_TRANSFORM_FINAL = "res_starrk_transform";

	private LosLobosResurreccionServer()
	{
	}

	/**
	 * Eligibility gate for every entry point: the player needs an ArrancarStage of at least 1 and
	 * must own Los Lobos.
	 */
	public static boolean handlesPlayer(ServerPlayer player)
	{
		BleachcraftModVariables.PlayerVariables vars = getVars(player);
		return vars != null && vars.ArrancarStage >= 1.0D && LosLobosUtils.hasLosLobos(vars);
	}

	/**
	 * True if either the NBT flag or the synced variable says active, so the two sources need not
	 * agree for the check to pass.
	 */
	public static boolean isActive(ServerPlayer player)
	{
		BleachcraftModVariables.PlayerVariables vars = getVars(player);
		return player != null
				&& (player.getPersistentData().getBooleanOr(NBT_ACTIVE, false) || vars != null && vars.LosLobosActive);
	}

	public static boolean isTransforming(ServerPlayer player)
	{
		BleachcraftModVariables.PlayerVariables vars = getVars(player);
		return vars != null && vars.LosLobosTransforming;
	}

	/**
	 * Also true mid-transformation once applyVisualSwap has set LosLobosTransformVisuals, not only
	 * after finishing.
	 */
	public static boolean isVisualsActive(ServerPlayer player)
	{
		BleachcraftModVariables.PlayerVariables vars = getVars(player);
		return vars != null && (vars.LosLobosActive || vars.LosLobosTransformVisuals);
	}

	public static boolean isSwordMode(ServerPlayer player)
	{
		BleachcraftModVariables.PlayerVariables vars = getVars(player);
		return player != null
				&& (player.getPersistentData().getBooleanOr(NBT_SWORD_MODE, false)
				|| vars != null && vars.LosLobosSwordMode);
	}

	/**
	 * The NBT flag is stored only while true and removed otherwise. The weapon is redrawn only
	 * while active or transforming; otherwise the weapon slot is just resent to clients.
	 */
	public static void setSwordMode(ServerPlayer player, boolean swordMode)
	{
		if(player == null) return;

		if(swordMode)
		{
			player.getPersistentData().putBoolean(NBT_SWORD_MODE, true);
		}
		else
		{
			player.getPersistentData().remove(NBT_SWORD_MODE);
		}

		BleachcraftModVariables.PlayerVariables vars = getVars(player);
		if(vars != null)
		{
			vars.LosLobosSwordMode = swordMode;
			vars.WeaponSheathed = false;
			vars.syncPlayerVariables(player);
		}

		if(isActive(player) || isTransforming(player))
		{
			updateDisplayedWeapon(player);
		}
		else
		{
			BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		}
	}

	/**
	 * Returns false only for a null player, the client side or an ineligible player. Every other
	 * outcome returns true: debounced, already active, short on meter or started.
	 */
	public static boolean onAwakenPressed(ServerPlayer player)
	{
		if(player == null || player.level().isClientSide() || !handlesPlayer(player)) return false;

		long now = player.level().getGameTime();
		long last = player.getPersistentData().getLongOr(NBT_LAST_TOGGLE, 0L);
		// Example: a press at tick 100 followed by one at 105 gives 5 < 8, so the second is
		// ignored without updating the timestamp.
		if(now - last < TOGGLE_DEBOUNCE_TICKS) return true;
		player.getPersistentData().putLong(NBT_LAST_TOGGLE, now);

		// A press while active or transforming does not toggle the mode off; it only refreshes the
		// debounce time.
		if(isActive(player) || isTransforming(player)) return true;

		BleachcraftModVariables.PlayerVariables vars = getVars(player);
		if(vars == null || vars.ModeMeter < REQUIRED_MODE_METER)
		{
			actionBar(player, "Not enough Mode Meter");
			return true;
		}

		// Must run before setSheathed below, because storeSealedWeapon reads the currently drawn
		// weapon from WeaponDrawStateManager.
		storeSealedWeapon(player);
		player.getPersistentData().remove(NBT_SWORD_MODE);
		// The hotbar slot selected now is the one where updateDisplayedWeapon later draws the gun
		// or sword.
		int drawSlot = player.getInventory().getSelectedSlot();

		player.getPersistentData().putInt(NBT_DRAW_SLOT, drawSlot);

		if(vars != null)
		{
			vars.LosLobosActive = false;
			vars.LosLobosTransforming = true;
			vars.LosLobosTransformVisuals = false;
			vars.LosLobosSwordMode = false;
			vars.BattleMode = true;
			vars.WeaponSheathed = false;
			vars.syncPlayerVariables(player);
		}

		// The weapon stays sheathed during the early phases; a displayed weapon appears only at
		// the visual swap.
		WeaponDrawStateManager.setSheathed(player.getUUID());

		player.getPersistentData().remove(NBT_ACTIVE);
		player.getPersistentData().putLong(NBT_TRANSFORM_STARTED, now);
		// The start and end times also let clearMode's hadState check see an unfinished
		// transformation.
		player.getPersistentData().putLong(NBT_TRANSFORM_UNTIL, now + TRANSFORM_TOTAL_TICKS);
		// Both controls last the whole transformation. finishTransform or clearMode release them
		// through clearTransformControl.
		CombatControlService.applyHardCc(
				player,
				TRANSFORM_TOTAL_TICKS,
				true,
				"loslobos_resurreccion_transform");
		CasterControl.plant(player, TRANSFORM_TOTAL_TICKS, "loslobos_resurreccion_transform");
		ResurreccionReleaseHold.begin(player);
		// onPlayerTick also reapplies this every tick while transforming.
		player.setInvulnerable(true);
		playTransformSound(player);
		sendTransformAnim(player, ANIM_TRANSFORM_START, TRANSFORM_START_TICKS, false, 1.0F);
		ResurreccionReleaseCues.start(player, "loslobos", TRANSFORM_TOTAL_TICKS);

		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);

		// The tasks capture only the UUID and look the player up again when they run. Each one
		// checks that the player is alive and still transforming, so a clearMode in between turns
		// the remaining tasks into no-ops.
		if(player.level() instanceof ServerLevel level)
		{
			// Schedule the later animation phases, the visual swap and the end of the transformation
			java.util.UUID playerId = player.getUUID();
			KendoScheduler.runLater(level, TRANSFORM_START_TICKS,
					() -> sendTransformPhase(level, playerId, ANIM_TRANSFORM_IDLE, TRANSFORM_IDLE_TICKS, true));
			KendoScheduler.runLater(level, TRANSFORM_START_TICKS + TRANSFORM_IDLE_TICKS,
					() -> sendTransformPhase(level, playerId, ANIM_TRANSFORM_FINAL, TRANSFORM_SMOKE_START_TICKS, false));
			KendoScheduler.runLater(level, TRANSFORM_SMOKE_START_TICKS, () -> applyVisualSwap(level, playerId));
			KendoScheduler.runLater(level, TRANSFORM_TOTAL_TICKS, () -> finishTransform(level, playerId));
		}

		return true;
	}

	/**
	 * Sets the state directly with no transformation. True turns on both the active and visuals
	 * flags. False hands off to clearMode, which restores the sealed weapon. BattleMode can be
	 * turned on here but is never turned off.
	 */
	public static void setActive(ServerPlayer player, boolean active)
	{
		if(player == null) return;

		BleachcraftModVariables.PlayerVariables vars = getVars(player);
		if(vars != null)
		{
			vars.LosLobosActive = active;
			vars.LosLobosTransforming = false;
			vars.LosLobosTransformVisuals = active;
			vars.BattleMode = active || vars.BattleMode;
			vars.WeaponSheathed = !active;
			vars.syncPlayerVariables(player);
		}

		if(active)
		{
			player.getPersistentData().putBoolean(NBT_ACTIVE, true);
			// Drain timing restarts from now, so earlier time is not charged against the meter.
			player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
			updateDisplayedWeapon(player);
		}
		else
		{
			clearMode(player, true);
		}

		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	/**
	 * Reads a flag this class only ever removes; other code must set it.
	 */
	public static boolean isMovesBlocked(ServerPlayer player)
	{
		return player != null && player.getPersistentData().getBooleanOr(NBT_BLOCK_MOVES, false);
	}

	public static void deactivate(ServerPlayer player)
	{
		clearMode(player, true);
	}

	public static void clearRuntimeState(ServerPlayer player)
	{
		clearMode(player, true);
	}

	/**
	 * Stays empty until both conditions hold: active or transforming, and visuals on. During a
	 * transformation that means from the swap at tick 54 onward.
	 */
	public static ItemStack getDisplayedOffhandWeapon(ServerPlayer player)
	{
		if(player == null || (!isActive(player) && !isTransforming(player)) || !isVisualsActive(player))
			return ItemStack.EMPTY;

		return createDisplayedWeapon(isSwordMode(player));
	}

	/**
	 * Builds a new stack on each call, so callers may change it freely.
	 */
	public static ItemStack createDisplayedWeapon(boolean swordMode)
	{
		return swordMode ? new ItemStack(BleachItems.COLMILLO_LOS_LOBOS_SWORD.get()) : new ItemStack(BleachItems.RESURRECCION_LOS_LOBOS_GUN.get());
	}

	/**
	 * While transforming, the hold ticks and invulnerability is reasserted, and the meter drain is
	 * skipped. While active, a true result from the drain call ends the mode with a full clear.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event)
	{
		if(!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;

		if(isTransforming(player))
		{
			ResurreccionReleaseHold.tick(player);
			player.setInvulnerable(true);

			return;
		}

		if(!isActive(player)) return;

		if(TransformationModeService.drainModeMeterPerSecond(player, NBT_LAST_DRAIN_TICK))
		{
			clearMode(player, true);
			return;
		}

	}

	/**
	 * Runs at tick 54. It turns on the transformation visuals and draws the displayed weapon while
	 * the final animation is still playing.
	 */
	private static void applyVisualSwap(ServerLevel level, java.util.UUID playerId)
	{
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
		if(player == null || !player.isAlive() || !isTransforming(player)) return;

		BleachcraftModVariables.PlayerVariables vars = getVars(player);
		if(vars == null) return;
		vars.LosLobosTransformVisuals = true;
		vars.BattleMode = true;
		vars.WeaponSheathed = false;
		vars.syncPlayerVariables(player);
		updateDisplayedWeapon(player);
	}

	/**
	 * Runs at tick 100 and does nothing if the transformation was already cleared, which
	 * LosLobosTransforming shows. Sword mode is reset so the gun is the first weapon shown.
	 * Activation rewards are applied before the single sync of the variables.
	 */
	private static void finishTransform(ServerLevel level, java.util.UUID playerId)
	{
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
		if(player == null || !player.isAlive()) return;

		BleachcraftModVariables.PlayerVariables vars = getVars(player);
		if(vars == null || !vars.LosLobosTransforming) return;

		vars.LosLobosTransforming = false;
		vars.LosLobosTransformVisuals = true;
		vars.LosLobosActive = true;
		vars.LosLobosSwordMode = false;
		vars.BattleMode = true;
		vars.WeaponSheathed = false;
		TransformationModeService.applyActivationRewards(player, TransformationMode.RESURRECCION);
		vars.syncPlayerVariables(player);

		player.getPersistentData().putBoolean(NBT_ACTIVE, true);
		player.getPersistentData().remove(NBT_SWORD_MODE);
		// The drain clock starts at completion, not at the press.
		player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
		player.getPersistentData().remove(NBT_TRANSFORM_UNTIL);
		player.getPersistentData().remove(NBT_TRANSFORM_STARTED);
		clearTransformControl(player);
		player.setInvulnerable(false);
		updateDisplayedWeapon(player);
		ResurreccionReleaseCues.finish(player);
	}

	/**
	 * Does nothing when no NBT key or variable shows any Los Lobos state, so repeated calls are
	 * cheap. With restoreWeapon false, the stored weapon and draw slot are thrown away instead of
	 * written back.
	 */
	private static void clearMode(ServerPlayer player, boolean restoreWeapon)
	{
		if(player == null) return;

		BleachcraftModVariables.PlayerVariables vars = getVars(player);
		boolean hadState = player.getPersistentData().getBooleanOr(NBT_ACTIVE, false)
				|| player.getPersistentData().contains(NBT_TRANSFORM_UNTIL)
				|| player.getPersistentData().contains(NBT_TRANSFORM_STARTED)
				|| player.getPersistentData().contains(NBT_STORED_WEAPON)
				|| vars != null && (vars.LosLobosActive || vars.LosLobosTransforming || vars.LosLobosTransformVisuals);
		if(!hadState) return;

		// Release cues are cancelled only mid-transformation; a finished transformation already
		// called finish on them.
		if(vars != null && vars.LosLobosTransforming)
		{
			ResurreccionReleaseCues.cancel(player, "loslobos");
		}

		if(vars != null)
		{
			vars.LosLobosActive = false;
			vars.LosLobosTransforming = false;
			vars.LosLobosTransformVisuals = false;
			vars.LosLobosSwordMode = false;
			vars.WeaponSheathed = true;
			vars.syncPlayerVariables(player);
		}

		LosLobosMovesServer.clearRuntimeState(player);
		player.getPersistentData().remove(NBT_ACTIVE);
		player.getPersistentData().remove(NBT_BLOCK_MOVES);
		player.getPersistentData().remove(NBT_SWORD_MODE);
		player.getPersistentData().remove(NBT_TRANSFORM_UNTIL);
		player.getPersistentData().remove(NBT_TRANSFORM_STARTED);
		player.getPersistentData().remove(NBT_LAST_DRAIN_TICK);
		clearTransformControl(player);
		TransformationModeService.clearModeStats(player);
		// Gravity and invulnerability are reset unconditionally, so any other effect that set them
		// is overridden too.
		player.setNoGravity(false);
		player.setInvulnerable(false);
		WeaponDrawStateManager.setSheathed(player.getUUID());
		// The weapon slot is restored after setSheathed, so the sealed weapon is back in storage
		// before clients receive the updated slot.
		if(restoreWeapon)
		{
			restoreStoredWeapon(player);
		}
		else
		{
			player.getPersistentData().remove(NBT_STORED_WEAPON);
			player.getPersistentData().remove(NBT_DRAW_SLOT);
		}

		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
	}

	/**
	 * Example: a stored draw slot of 12 is outside hotbar range 0 to 8, so the currently selected
	 * slot replaces it and is saved back. A missing key also falls back to the selected slot.
	 */
	private static void updateDisplayedWeapon(ServerPlayer player)
	{
		int drawSlot = player.getPersistentData().getIntOr(NBT_DRAW_SLOT, player.getInventory().getSelectedSlot());
		if(drawSlot < 0 || drawSlot > 8)
		{
			drawSlot = player.getInventory().getSelectedSlot();
			player.getPersistentData().putInt(NBT_DRAW_SLOT, drawSlot);
		}

		WeaponDrawStateManager.setDrawn(player.getUUID(), createDisplayedWeapon(isSwordMode(player)), drawSlot);
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		player.containerMenu.broadcastChanges();
	}

	/**
	 * Prefers a copy of the currently drawn weapon and falls back to the Bleach inventory weapon
	 * slot. If both are empty, nothing is stored, and a later restore leaves the inventory alone.
	 */
	private static void storeSealedWeapon(ServerPlayer player)
	{
		ItemStack cachedWeapon = ItemStack.EMPTY;
		if(WeaponDrawStateManager.isDrawn(player.getUUID()))
		{
			cachedWeapon = WeaponDrawStateManager.getDrawnWeapon(player.getUUID()).copy();
		}

		ItemStack sealedWeapon = !cachedWeapon.isEmpty() ? cachedWeapon : BleachInventoryStorage.loadOrCreate(player).getWeaponSlot().copy();
		if(!sealedWeapon.isEmpty())
		{
			player.getPersistentData().put(NBT_STORED_WEAPON, stackToTag(player.registryAccess(), sealedWeapon));
		}
	}

	private static ItemStack getStoredWeapon(ServerPlayer player)
	{
		if(player == null || !player.getPersistentData().contains(NBT_STORED_WEAPON)) return ItemStack.EMPTY;
		return stackFromTag(player.registryAccess(), player.getPersistentData().getCompoundOrEmpty(NBT_STORED_WEAPON));
	}

	/**
	 * Writes the sealed weapon back into the weapon slot and empties the offhand weapon slot,
	 * which clears any leftover gun or sword. The NBT keys are removed even when nothing was
	 * stored.
	 */
	private static void restoreStoredWeapon(ServerPlayer player)
	{
		ItemStack sealedWeapon = getStoredWeapon(player);
		if(!sealedWeapon.isEmpty())
		{
			BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
			data.setWeaponSlot(sealedWeapon.copy());
			data.setOffhandWeaponSlot(ItemStack.EMPTY);
			BleachInventoryStorage.save(player, data);
		}

		player.getPersistentData().remove(NBT_STORED_WEAPON);
		player.getPersistentData().remove(NBT_DRAW_SLOT);
	}

	/**
	 * Undoes each control applied in onAwakenPressed: the release hold, hard CC, planting and the
	 * ability lock.
	 */
	private static void clearTransformControl(ServerPlayer player)
	{
		ResurreccionReleaseHold.end(player);
		CombatControlService.clearType(player, CombatControlType.HARD_CC);
		CasterControl.release(player);
		CombatControlService.clearAbilityLock(player);
	}

	private static void playTransformSound(ServerPlayer player)
	{
		if(player.level() instanceof ServerLevel level && BleachSounds.LOS_LOBOS_TRANSFORM.isBound())
		{
			level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.LOS_LOBOS_TRANSFORM.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
		}
	}

	/**
	 * Scheduled callback that sends an animation phase only if the player is online, alive and
	 * still transforming.
	 */
	private static void sendTransformPhase(ServerLevel level, java.util.UUID playerId, String animationName,
			int durationTicks, boolean loop)
	{
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
		if(player == null || !player.isAlive() || !isTransforming(player)) return;
		sendTransformAnim(player, animationName, durationTicks, loop, 1.0F);
	}

	private static void sendTransformAnim(ServerPlayer player, String animationName, int durationTicks,
			boolean loop, float speed)
	{
		if(player == null || animationName == null || animationName.isEmpty()) return;
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, animationName, durationTicks, loop, speed);
	}

	/**
	 * Encodes with the registry-aware context so registry-backed item data survives. A failed
	 * encode gives an empty compound, which stackFromTag reads back as EMPTY.
	 */
	private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack)
	{
		if(stack == null || stack.isEmpty() || registries == null) return new CompoundTag();
		DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
		return encoded instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
	}

	/**
	 * Empty tags, missing registries and parse errors all produce ItemStack.EMPTY rather than an
	 * exception.
	 */
	private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag)
	{
		if(tag == null || tag.isEmpty() || registries == null) return ItemStack.EMPTY;
		DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
	}

	/**
	 * The true flag sends the message to the action bar instead of chat.
	 */
	private static void actionBar(ServerPlayer player, String message)
	{
		player.sendSystemMessage(Component.literal(message), true);
	}

	/**
	 * Null-safe lookup; every caller treats a null result as having no Los Lobos state.
	 */
	private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer player)
	{
		return player == null ? null : BleachcraftModVariables.get(player);
	}
}
