/*
 * Runs the server side of the Los Lobos Resurreccion stance, from the Awaken key press through a
 * 100-tick timed transform to the active stance and back. onAwakenPressed saves the sealed weapon
 * and hotbar slot into the player's persistent NBT, sets the synced player variables to
 * transforming, and queues delayed callbacks for the animation phases, the visual swap and the
 * finish. The state lives in two places: persistent NBT keys and the synced PlayerVariables flags,
 * and the query methods accept either. onPlayerTick keeps the player invulnerable during the
 * transform and drains the mode meter once active. clearMode resets every flag and control and
 * puts the stored weapon back.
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

/**
 * Authoritative server lifecycle for Los Lobos' Resurreccion stance.
 */
public final class LosLobosResurreccionServer {
	/**
	 * NBT_ACTIVE, NBT_BLOCK_MOVES and NBT_SWORD_MODE are public so other classes can read them.
	 * The private keys below hold the transform window, the debounce timestamp, the serialized
	 * sealed weapon, the hotbar slot and the last drain tick.
	 */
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
	 * Minimum gap in game ticks between two handled Awaken presses.
	 */
	private static final int TOGGLE_DEBOUNCE_TICKS = 8;
	private static final int REQUIRED_MODE_METER = 500;

	// Transform cinematic timings, in ticks.
	private static final int TRANSFORM_START_TICKS  = 21;
	private static final int TRANSFORM_IDLE_TICKS   = 25;
	private static final int TRANSFORM_FINAL_TICKS  = 40;
	private static final int TRANSFORM_TOTAL_TICKS  = 100;
	/**
	 * 21 + 25 + 8 = 54 ticks, which is 8 ticks into the final animation phase. That phase also
	 * lasts 100 - 21 - 25 = 54 ticks.
	 */
	private static final int TRANSFORM_SMOKE_START_TICKS = TRANSFORM_START_TICKS + TRANSFORM_IDLE_TICKS + 8;
	private static final String ANIM_TRANSFORM_START = "res_starrk_transform_start_cut";
	private static final String ANIM_TRANSFORM_IDLE  = "res_starrk_transform_idle";
	private static final String ANIM_TRANSFORM_FINAL = "res_starrk_transform";

	private LosLobosResurreccionServer() {
	}

	/**
	 * Only arrancar-stage players whose variables pass LosLobosUtils.hasLosLobos are handled by
	 * this class.
	 */
	public static boolean handlesPlayer(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables vars = getVars(sp);
		return vars != null && vars.ArrancarStage >= 1.0D && LosLobosUtils.hasLosLobos(vars);
	}

	public static boolean isActive(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables vars = getVars(sp);
		// Either source counts as active: the persistent NBT flag or the synced variable. Clearing
		// the stance has to reset both.
		return sp != null && (sp.getPersistentData().getBooleanOr(NBT_ACTIVE, false) || (vars != null && vars.LosLobosActive));
	}

	public static boolean isTransforming(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables vars = getVars(sp);
		return vars != null && vars.LosLobosTransforming;
	}

	/** True once the transform visuals have been swapped in, or while the stance is active. */
	public static boolean isVisualsActive(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables vars = getVars(sp);
		return vars != null && (vars.LosLobosActive || vars.LosLobosTransformVisuals);
	}

	public static boolean isSwordMode(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables vars = getVars(sp);
		return sp != null && (sp.getPersistentData().getBooleanOr(NBT_SWORD_MODE, false) || (vars != null && vars.LosLobosSwordMode));
	}

	public static void setSwordMode(ServerPlayer sp, boolean swordMode) {
		if (sp == null) return;
		if (swordMode) sp.getPersistentData().putBoolean(NBT_SWORD_MODE, true);
		else sp.getPersistentData().remove(NBT_SWORD_MODE);
		BleachcraftModVariables.PlayerVariables vars = getVars(sp);
		if (vars != null) {
			vars.LosLobosSwordMode = swordMode;
			vars.WeaponSheathed = false;
			vars.syncPlayerVariables(sp);
		}
		// When the stance is neither active nor transforming, only the weapon slot is resent.
		// Otherwise the drawn offhand weapon is rebuilt so it switches between gun and sword.
		if (!isActive(sp) && !isTransforming(sp)) BleachNetwork.sendWeaponSlotToTrackingAndSelf(sp);
		else updateDisplayedWeapon(sp);
	}

	/** Handles the Awaken key; returns true when the press was consumed. */
	public static boolean onAwakenPressed(ServerPlayer sp) {
		if (sp == null || sp.level().isClientSide() || !handlesPlayer(sp)) return false;
		long now = sp.level().getGameTime();
		// The timestamp is written before the active/transforming check below, so presses made
		// during the stance also restart the debounce. For example, a last toggle at tick 100 and
		// a press at tick 105 gives 5 < 8, so the press is consumed and nothing happens.
		if (now - sp.getPersistentData().getLongOr(NBT_LAST_TOGGLE, 0L) < TOGGLE_DEBOUNCE_TICKS) return true;
		sp.getPersistentData().putLong(NBT_LAST_TOGGLE, now);

		if (isActive(sp) || isTransforming(sp)) return true;
		BleachcraftModVariables.PlayerVariables vars = getVars(sp);
		// With too little meter the press is still consumed (returns true), so other handlers do
		// not act on it.
		if (vars == null || vars.ModeMeter < REQUIRED_MODE_METER) {
			actionBar(sp, "Not enough Mode Meter");
			return true;
		}

		// Remember the sealed weapon so it can be restored when the mode clears.
		storeSealedWeapon(sp);
		sp.getPersistentData().remove(NBT_SWORD_MODE);
		int drawSlot = sp.getInventory().getSelectedSlot();
		// The hotbar slot is saved so that updateDisplayedWeapon later draws the stance weapon
		// into the same slot.
		sp.getPersistentData().putInt(NBT_DRAW_SLOT, drawSlot);
		// Not active until the transform finishes.
		vars.LosLobosActive = false;
		vars.LosLobosTransforming = true;
		vars.LosLobosTransformVisuals = false;
		vars.LosLobosSwordMode = false;
		vars.BattleMode = true;
		vars.WeaponSheathed = false;
		vars.syncPlayerVariables(sp);
		WeaponDrawStateManager.setSheathed(sp.getUUID());
		sp.getPersistentData().remove(NBT_ACTIVE);
		sp.getPersistentData().putLong(NBT_TRANSFORM_STARTED, now);
		sp.getPersistentData().putLong(NBT_TRANSFORM_UNTIL, now + TRANSFORM_TOTAL_TICKS);
		// Hard CC, the plant and invulnerability all last the full 100 ticks. finishTransform or
		// clearMode releases them through clearTransformControl.
		CombatControlService.applyHardCc(sp, TRANSFORM_TOTAL_TICKS, true, "loslobos_resurreccion_transform");
		CasterControl.plant(sp, TRANSFORM_TOTAL_TICKS, "loslobos_resurreccion_transform");
		ResurreccionReleaseHold.begin(sp);
		sp.setInvulnerable(true);
		playTransformSound(sp);
		sendTransformAnim(sp, ANIM_TRANSFORM_START, TRANSFORM_START_TICKS, false, 1.0F);
		ResurreccionReleaseCues.start(sp, "loslobos", TRANSFORM_TOTAL_TICKS);
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(sp);
		if (sp.level() instanceof ServerLevel level) {
			UUID playerId = sp.getUUID();
			// Each callback looks the player up again by UUID rather than holding the
			// ServerPlayer. Each one does nothing if the player is gone, dead or no longer
			// transforming, so a cancelled transform leaves the pending callbacks harmless.
			// Phases: start at 0, looping idle at 21, final at 46, visual swap at 54, finish at
			// 100.
			KendoScheduler.runLater(level, TRANSFORM_START_TICKS, () -> sendTransformPhase(level, playerId, ANIM_TRANSFORM_IDLE, TRANSFORM_IDLE_TICKS, true));
			KendoScheduler.runLater(level, TRANSFORM_START_TICKS + TRANSFORM_IDLE_TICKS, () -> sendTransformPhase(level, playerId, ANIM_TRANSFORM_FINAL, TRANSFORM_TOTAL_TICKS - TRANSFORM_START_TICKS - TRANSFORM_IDLE_TICKS, false));
			KendoScheduler.runLater(level, TRANSFORM_SMOKE_START_TICKS, () -> applyVisualSwap(level, playerId));
			KendoScheduler.runLater(level, TRANSFORM_TOTAL_TICKS, () -> finishTransform(level, playerId));
		}
		return true;
	}

	public static void setActive(ServerPlayer sp, boolean active) {
		if (sp == null) return;
		BleachcraftModVariables.PlayerVariables vars = getVars(sp);
		if (vars != null) {
			vars.LosLobosActive = active;
			vars.LosLobosTransforming = false;
			vars.LosLobosTransformVisuals = active;
			// Activating forces BattleMode on. Deactivating leaves BattleMode as it was; clearMode
			// handles the rest of the reset.
			vars.BattleMode = active || vars.BattleMode;
			vars.WeaponSheathed = !active;
			vars.syncPlayerVariables(sp);
		}
		if (active) {
			sp.getPersistentData().putBoolean(NBT_ACTIVE, true);
			sp.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, sp.level().getGameTime());
			updateDisplayedWeapon(sp);
		} else {
			clearMode(sp, true);
		}
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(sp);
	}

	public static boolean isMovesBlocked(ServerPlayer sp) {
		return sp != null && sp.getPersistentData().getBooleanOr(NBT_BLOCK_MOVES, false);
	}

	public static void deactivate(ServerPlayer sp) { clearMode(sp, true); }

	/** Clears runtime, model and input state and restores the stored weapon. */
	public static void clearRuntimeState(ServerPlayer sp) { clearMode(sp, true); }

	public static ItemStack getDisplayedOffhandWeapon(ServerPlayer player) {
		// Empty before the visual swap as well. During ticks 0–53 of the transform this still
		// returns EMPTY.
		if (player == null || (!isActive(player) && !isTransforming(player))) return ItemStack.EMPTY;
		if (!isVisualsActive(player)) return ItemStack.EMPTY;
		return createDisplayedWeapon(isSwordMode(player));
	}

	public static ItemStack createDisplayedWeapon(boolean sword) {
		return sword ? new ItemStack(BleachItems.COLMILLO_LOS_LOBOS_SWORD.get()) : new ItemStack(BleachItems.RESURRECCION_LOS_LOBOS_GUN.get());
	}

	/** Keeps the player invulnerable while transforming and ends the stance once the mode meter runs out. */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer sp) || sp.level().isClientSide()) return;
		// Returns early, so the mode meter is not drained while the transform plays.
		// Invulnerability is set again every tick in case something else cleared it.
		if (isTransforming(sp)) {
			ResurreccionReleaseHold.tick(sp);
			sp.setInvulnerable(true);
			return;
		}
		if (!isActive(sp)) return;
		// When the drain call returns true, the stance ends and the sealed weapon is restored.
		if (TransformationModeService.drainModeMeterPerSecond(sp, NBT_LAST_DRAIN_TICK)) {
			clearMode(sp, true);
		}
	}

	private static void applyVisualSwap(ServerLevel level, UUID playerId) {
		ServerPlayer sp = level.getServer().getPlayerList().getPlayer(playerId);
		// The isTransforming guard makes this a no-op if clearMode ran before tick 54.
		if (sp == null || !sp.isAlive() || !isTransforming(sp)) return;
		BleachcraftModVariables.PlayerVariables vars = getVars(sp);
		if (vars == null) return;
		vars.LosLobosTransformVisuals = true;
		vars.BattleMode = true;
		vars.WeaponSheathed = false;
		vars.syncPlayerVariables(sp);
		updateDisplayedWeapon(sp);
	}

	private static void finishTransform(ServerLevel level, UUID playerId) {
		ServerPlayer sp = level.getServer().getPlayerList().getPlayer(playerId);
		if (sp == null || !sp.isAlive()) return;
		BleachcraftModVariables.PlayerVariables vars = getVars(sp);
		// Checks the raw variable, so a transform cleared earlier does not revive the stance when
		// the delayed callback fires.
		if (vars == null || !vars.LosLobosTransforming) return;
		vars.LosLobosTransforming = false;
		vars.LosLobosTransformVisuals = true;
		vars.LosLobosActive = true;
		vars.LosLobosSwordMode = false;
		vars.BattleMode = true;
		vars.WeaponSheathed = false;
		// Rewards are applied before the sync, so the synced variables already include whatever
		// this call changes.
		TransformationModeService.applyActivationRewards(sp, TransformationMode.RESURRECCION);
		vars.syncPlayerVariables(sp);
		sp.getPersistentData().putBoolean(NBT_ACTIVE, true);
		sp.getPersistentData().remove(NBT_SWORD_MODE);
		// Starts the drain clock at activation, so the first drain interval is measured from here.
		sp.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, sp.level().getGameTime());
		sp.getPersistentData().remove(NBT_TRANSFORM_UNTIL);
		sp.getPersistentData().remove(NBT_TRANSFORM_STARTED);
		clearTransformControl(sp);
		sp.setInvulnerable(false);
		updateDisplayedWeapon(sp);
		ResurreccionReleaseCues.finish(sp);
	}

	private static void clearMode(ServerPlayer sp, boolean restoreWeapon) {
		if (sp == null) return;
		BleachcraftModVariables.PlayerVariables vars = getVars(sp);
		// Any leftover trace of the stance counts as state. With none, the method returns early,
		// which makes repeated deactivate or clear calls no-ops. NBT_DRAW_SLOT alone does not
		// count.
		boolean hadState = sp.getPersistentData().getBooleanOr(NBT_ACTIVE, false) || sp.getPersistentData().contains(NBT_TRANSFORM_UNTIL) || sp.getPersistentData().contains(NBT_TRANSFORM_STARTED) || sp.getPersistentData().contains(NBT_STORED_WEAPON) || (vars != null && (vars.LosLobosActive || vars.LosLobosTransforming || vars.LosLobosTransformVisuals));
		if (!hadState) return;
		// Cues are cancelled only for a transform still in progress. The vars flag is read here
		// before the reset below clears it.
		if (vars != null && vars.LosLobosTransforming) ResurreccionReleaseCues.cancel(sp, "loslobos");
		if (vars != null) {
			vars.LosLobosActive = false;
			vars.LosLobosTransforming = false;
			vars.LosLobosTransformVisuals = false;
			vars.LosLobosSwordMode = false;
			vars.WeaponSheathed = true;
			vars.syncPlayerVariables(sp);
		}
		LosLobosMovesServer.clearRuntimeState(sp);
		sp.getPersistentData().remove(NBT_ACTIVE);
		sp.getPersistentData().remove(NBT_BLOCK_MOVES);
		sp.getPersistentData().remove(NBT_SWORD_MODE);
		sp.getPersistentData().remove(NBT_TRANSFORM_UNTIL);
		sp.getPersistentData().remove(NBT_TRANSFORM_STARTED);
		sp.getPersistentData().remove(NBT_LAST_DRAIN_TICK);
		clearTransformControl(sp);
		TransformationModeService.clearModeStats(sp);
		sp.setNoGravity(false);
		sp.setInvulnerable(false);
		WeaponDrawStateManager.setSheathed(sp.getUUID());
		// When restoreWeapon is false, the stored weapon and slot are dropped instead of written
		// back to the weapon slot.
		if (restoreWeapon) {
			restoreStoredWeapon(sp);
		} else {
			sp.getPersistentData().remove(NBT_STORED_WEAPON);
			sp.getPersistentData().remove(NBT_DRAW_SLOT);
		}
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(sp);
		// Marks the inventory dirty and broadcasts menu changes so the client sees the restored
		// weapon slot.
		sp.getInventory().setChanged();
		sp.containerMenu.broadcastChanges();
	}

	private static void updateDisplayedWeapon(ServerPlayer sp) {
		int drawSlot = sp.getPersistentData().getIntOr(NBT_DRAW_SLOT, sp.getInventory().getSelectedSlot());
		if (drawSlot < 0 || drawSlot > 8) {
			drawSlot = sp.getInventory().getSelectedSlot();
			sp.getPersistentData().putInt(NBT_DRAW_SLOT, drawSlot);
		}
		WeaponDrawStateManager.setDrawn(sp.getUUID(), createDisplayedWeapon(isSwordMode(sp)), drawSlot);
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(sp);
		sp.containerMenu.broadcastChanges();
	}

	private static void storeSealedWeapon(ServerPlayer sp) {
		ItemStack source = ItemStack.EMPTY;
		// Prefers a copy of the drawn weapon and falls back to the mod inventory's weapon slot. If
		// both are empty, nothing is stored and the restore later does nothing.
		if (WeaponDrawStateManager.isDrawn(sp.getUUID())) source = WeaponDrawStateManager.getDrawnWeapon(sp.getUUID()).copy();
		if (source.isEmpty()) {
			BleachInventoryData data = BleachInventoryStorage.loadOrCreate(sp);
			source = data.getWeaponSlot().copy();
		}
		if (!source.isEmpty()) sp.getPersistentData().put(NBT_STORED_WEAPON, stackToTag(sp.registryAccess(), source));
	}

	private static ItemStack getStoredWeapon(ServerPlayer sp) {
		if (sp == null || !sp.getPersistentData().contains(NBT_STORED_WEAPON)) return ItemStack.EMPTY;
		return stackFromTag(sp.registryAccess(), sp.getPersistentData().getCompoundOrEmpty(NBT_STORED_WEAPON));
	}

	private static void restoreStoredWeapon(ServerPlayer sp) {
		ItemStack stored = getStoredWeapon(sp);
		if (!stored.isEmpty()) {
			BleachInventoryData data = BleachInventoryStorage.loadOrCreate(sp);
			// Restoring puts the sealed weapon back in the weapon slot and empties the offhand
			// weapon slot. The keys are removed even when nothing was stored.
			data.setWeaponSlot(stored.copy());
			data.setOffhandWeaponSlot(ItemStack.EMPTY);
			BleachInventoryStorage.save(sp, data);
		}
		sp.getPersistentData().remove(NBT_STORED_WEAPON);
		sp.getPersistentData().remove(NBT_DRAW_SLOT);
	}

	private static void clearTransformControl(ServerPlayer sp) {
		ResurreccionReleaseHold.end(sp);
		// The same release order is used after a normal finish and after a clear: hold, hard CC,
		// caster plant, ability lock.
		CombatControlService.clearType(sp, CombatControlType.HARD_CC);
		CasterControl.release(sp);
		CombatControlService.clearAbilityLock(sp);
	}

	private static void playTransformSound(ServerPlayer sp) {
		if (!(sp.level() instanceof ServerLevel level)) return;
		// The sound plays only if the registry entry is bound.
		if (BleachSounds.LOS_LOBOS_TRANSFORM.isBound()) {
			level.playSound(null, sp.getX(), sp.getY(), sp.getZ(), BleachSounds.LOS_LOBOS_TRANSFORM.get(), SoundSource.PLAYERS, 1.2F, 1.0F);
		}
	}

	private static void sendTransformPhase(ServerLevel level, UUID playerId, String animationKey, int durationTicks, boolean loop) {
		ServerPlayer sp = level.getServer().getPlayerList().getPlayer(playerId);
		if (sp == null || !sp.isAlive() || !isTransforming(sp)) return;
		sendTransformAnim(sp, animationKey, durationTicks, loop, 1.0F);
	}

	private static void sendTransformAnim(ServerPlayer sp, String key, int durationTicks, boolean loop, float speed) {
		if (sp == null || key == null || key.isEmpty()) return;
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(sp, key, durationTicks, loop, speed);
	}

	private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
		if (stack == null || stack.isEmpty() || registries == null) return new CompoundTag();
		DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		// Encoding uses registry-aware NBT ops. Any failure, or a result that is not a compound,
		// becomes an empty tag, which stackFromTag reads back as ItemStack.EMPTY.
		Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
		return encoded instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
	}

	private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag) {
		if (tag == null || tag.isEmpty() || registries == null) return ItemStack.EMPTY;
		DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		// A parse failure gives EMPTY rather than throwing, so a corrupt stored tag just skips the
		// restore.
		return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
	}

	private static void actionBar(ServerPlayer sp, String text) {
		// The true flag sends the text to the action bar instead of chat.
		sp.sendSystemMessage(Component.literal(text), true);
	}

	private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer sp) {
		return sp == null ? null : BleachcraftModVariables.get(sp);
	}
}
