/*
 * Handles the server side of drawing and sheathing the player's weapon, and of switching Battle
 * Mode. A request first passes a series of gates: riding a submarine, a transition already
 * running, the phone unequip, the lock policy, combat control and a per-key cooldown. It then
 * either starts an animated transition, which later finishes through completeTransition, or
 * switches at once through draw or sheathe. The state lives in three places: the WeaponSheathed
 * flag, the WeaponDrawStateManager record keyed by UUID, and the weapon slot in
 * BleachInventoryStorage. The login, respawn and dimension-change handlers bring these back into
 * line, and changes end with sync.
 */
package net.mcreator.bleachcraft.weapon;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.PanteraResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.TiburonResurreccionServer;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraMovesServer;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.QuincyBowSummonVfx;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.inventory.BleachInventoryWhitelist;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class WeaponDrawService {
	/**
	 * The sheath toggle and the Battle Mode toggle use separate keys in persistent data, so one
	 * does not block the other. Each key holds the game tick until which repeats are ignored.
	 */
	private static final String SHEATH_COOLDOWN_KEY = "bc_sheath_cd_until";
	private static final String BATTLE_MODE_COOLDOWN_KEY = "bc_battlemode_cd_until";
	private static final int COOLDOWN_TICKS = 8; // 400ms
	private static final String REASON_RESTING = "You cannot draw a weapon while resting.";
	private static final String REASON_WEAPONLESS_FORM = "This form carries no weapon.";

	private WeaponDrawService() {
	}

	/**
	 * The current WeaponSheathed flag picks the direction: sheathed means draw. The cooldown is
	 * stamped once its check passes, so a request rejected after that point still starts a new
	 * 8-tick window.
	 */
	public static void toggleWeapon(ServerPlayer player) {
		if (player == null || player.getVehicle() instanceof SubmarineEntity)
			return;
		if (WeaponSheatheTransitionService.isActive(player))
			return;
		// When requestUnequip reports true, the input counts as consumed and the weapon state is
		// left as it is.
		if (DenreishinkiService.requestUnequip(player))
			return;
		WeaponActionLockPolicy.LockState lock = WeaponActionLockPolicy.evaluateDrawSheathe(player);
		if (lock.locked()) {
			actionBar(player, lock.reason());
			return;
		}
		if (!CombatControlService.canAct(player, CombatAction.WEAPON_SHEATH)) {
			actionBar(player, "Cannot change weapons right now.");
			return;
		}
		if (isCoolingDown(player, SHEATH_COOLDOWN_KEY))
			return;

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return;

		boolean draw = vars.WeaponSheathed;
		if (draw && restingAtBonfire(player)) {
			actionBar(player, REASON_RESTING);
			return;
		}
		if (draw && weaponlessForm(player)) {
			actionBar(player, REASON_WEAPONLESS_FORM);
			return;
		}

		// This is the stack the animation shows. A draw takes it from the weapon slot and a
		// sheathe from the drawn record, and either one falls back to a whitelisted main-hand
		// item.
		ItemStack source = transitionSource(player, draw);
		if (draw && source.isEmpty()) {
			actionBar(player, "No weapon to draw.");
			return;
		}
		// A started transition defers the real state change to completeTransition. When there is
		// no source, or start returns false, the switch happens immediately below.
		if (!source.isEmpty() && WeaponSheatheTransitionService.start(player, draw, source))
			return;

		// draw returns false when nothing could be drawn, and then nothing is synced.
		boolean handled = draw ? draw(player, vars, true) : sheathe(player, vars);
		if (handled)
			sync(player, vars);
	}

	/**
	 * Flips BattleMode and then aligns the weapon with it. While a transition is running, the lock
	 * and combat checks are skipped and only the flag flips; the running transition is left to
	 * finish on its own.
	 */
	public static void toggleBattleMode(ServerPlayer player) {
		if (player == null || player.getVehicle() instanceof SubmarineEntity)
			return;

		boolean transitionActive = WeaponSheatheTransitionService.isActive(player);
		if (!transitionActive) {
			WeaponActionLockPolicy.LockState lock = WeaponActionLockPolicy.evaluateDrawSheathe(player);
			if (lock.locked()) {
				actionBar(player, lock.reason());
				return;
			}
			if (!CombatControlService.canAct(player, CombatAction.WEAPON_SHEATH)) {
				actionBar(player, "Cannot change weapons right now.");
				return;
			}
		}
		if (isCoolingDown(player, BATTLE_MODE_COOLDOWN_KEY))
			return;

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return;
		// Only turning Battle Mode on is refused while resting; turning it off is always allowed.
		if (!vars.BattleMode && restingAtBonfire(player)) {
			actionBar(player, REASON_RESTING);
			return;
		}

		boolean newBM = !vars.BattleMode;
		vars.BattleMode = newBM;
		// Sets a marker 10 ticks ahead. For example, at game time 1000 it stores 1010.
		player.getPersistentData().putLong("bc_battlemode_sticky_until", player.level().getGameTime() + 10L);
		// The flag is synced here so the client sees it even when the method returns early at the
		// transition check.
		vars.syncPlayerVariables(player);

		if (transitionActive)
			return;

		// Example: Battle Mode goes from off to on, the weapon is sheathed and no Pantera form is
		// active, so draw is true. The reverse, with the weapon drawn, gives sheathe.
		boolean draw = newBM && vars.WeaponSheathed && !weaponlessForm(player);
		boolean sheathe = !newBM && !vars.WeaponSheathed;
		if (draw || sheathe) {
			ItemStack source = transitionSource(player, draw);
			if (!source.isEmpty() && WeaponSheatheTransitionService.start(player, draw, source))
				return;
		}
		if (draw) {
			// notify is false, so an empty slot only skips the draw silently and Battle Mode stays
			// on.
			draw(player, vars, false);
		} else if (sheathe) {
			sheathe(player, vars);
		}
		// Syncs even when neither branch ran.
		sync(player, vars);
	}

	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			reconcileDrawState(player);
		}
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			reconcileDrawState(player);
		}
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			reconcileDrawState(player);
		}
	}

	/**
	 * Brings the flag, the drawn record and the slot back into line. If the flag says drawn, the
	 * drawn item comes from the record or else the slot. If both are empty, the player is forced
	 * to sheathed. Otherwise the item is re-recorded with the currently selected hotbar slot. If
	 * the flag says sheathed but the record is still drawn, the record is cleared and its item is
	 * written back to the slot.
	 */
	static void reconcileDrawState(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return;

		// Any animation in progress is dropped first, so it cannot complete against the reconciled
		// state.
		WeaponSheatheTransitionService.cancel(player);

		UUID playerId = player.getUUID();
		if (!vars.WeaponSheathed) {
			ItemStack drawn = WeaponDrawStateManager.getDrawnWeapon(playerId);
			if (drawn.isEmpty())
				drawn = BleachInventoryStorage.loadOrCreate(player).getWeaponSlot();
			if (drawn.isEmpty()) {
				WeaponDrawStateManager.setSheathed(playerId);
				vars.WeaponSheathed = true;
			} else {
				WeaponDrawStateManager.setDrawn(playerId, drawn.copy(), player.getInventory().getSelectedSlot());
			}
		} else if (WeaponDrawStateManager.isDrawn(playerId)) {
			ItemStack restored = WeaponDrawStateManager.setSheathed(playerId);
			if (!restored.isEmpty()) {
				BleachInventoryData inv = BleachInventoryStorage.loadOrCreate(player);
				inv.setWeaponSlot(restored.copy());
				BleachInventoryStorage.save(player, inv);
			}
		}
		sync(player, vars);
	}

	private static boolean restingAtBonfire(ServerPlayer player) {
		return MaidenMeeting.resting(player);
	}

	/**
	 * Cancels any transition, stops item use, releases guard and melee input, and turns Battle
	 * Mode off. It sheathes if the flag or the record says drawn and removes the sticky marker. A
	 * sync is sent only when Battle Mode was on or a sheathe ran.
	 */
	public static void sheatheForRest(ServerPlayer player) {
		if (player == null)
			return;
		WeaponSheatheTransitionService.cancel(player);
		player.stopUsingItem();
		WeaponGuardService.handleInput(player, false);
		MeleeCombatService.handleInput(player, false);

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return;

		boolean changed = vars.BattleMode;
		vars.BattleMode = false;
		// Both the flag and the record are checked because they can disagree; either one showing a
		// drawn weapon triggers the sheathe.
		if (!vars.WeaponSheathed || WeaponDrawStateManager.isDrawn(player.getUUID())) {
			sheathe(player, vars); // safe to call if already sheathed
			changed = true;
		}
		player.getPersistentData().remove("bc_battlemode_sticky_until");
		if (changed)
			sync(player, vars);
	}

	/**
	 * Puts the weapon away for a trial or a transformation. Unlike sheatheForRest, Battle Mode stays
	 * on, so the player keeps fighting with what the trial gives.
	 */
	public static void sheatheForTrial(ServerPlayer player) {
		if (player == null)
			return;
		WeaponSheatheTransitionService.cancel(player);
		player.stopUsingItem();
		WeaponGuardService.handleInput(player, false);
		MeleeCombatService.handleInput(player, false);

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return;
		// Battle Mode and the sticky marker are left untouched here, and a sync is sent only when
		// a sheathe actually ran.
		if (!vars.WeaponSheathed || WeaponDrawStateManager.isDrawn(player.getUUID())) {
			sheathe(player, vars);
			sync(player, vars);
		}
	}

	/**
	 * Acts only while the vehicle is a SubmarineEntity. It does the same teardown as
	 * sheatheForRest and also cancels Quincy basic combat and held Kido charges.
	 */
	public static void lockForSubmarine(ServerPlayer player) {
		if (player == null || !(player.getVehicle() instanceof SubmarineEntity))
			return;
		WeaponSheatheTransitionService.cancel(player);
		player.stopUsingItem();
		WeaponGuardService.handleInput(player, false);
		MeleeCombatService.handleInput(player, false);
		QuincyBasicCombatService.cancelForVehicle(player);
		QuincyKidoAbilityDispatcher.cancelHeldCharges(player);

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return;

		boolean changed = vars.BattleMode;
		vars.BattleMode = false;
		if (!vars.WeaponSheathed || WeaponDrawStateManager.isDrawn(player.getUUID())) {
			sheathe(player, vars);
			changed = true;
		}
		player.getPersistentData().remove("bc_battlemode_sticky_until");
		if (changed)
			sync(player, vars);
	}

	/**
	 * Finishes a deferred draw or sheathe. It does nothing if the player is now in a submarine, or
	 * if the flag already changed so it no longer matches the requested direction; for example, a
	 * draw needs WeaponSheathed to still be true.
	 */
	static void completeTransition(ServerPlayer player, boolean draw) {
		if (player.getVehicle() instanceof SubmarineEntity)
			return;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null || vars.WeaponSheathed != draw)
			return;
		boolean handled = draw ? draw(player, vars, false) : sheathe(player, vars);
		if (handled)
			sync(player, vars);
	}

	/**
	 * Returns a copy, so the animation never holds the stored or held stack itself.
	 */
	private static ItemStack transitionSource(ServerPlayer player, boolean draw) {
		ItemStack source = draw ? BleachInventoryStorage.loadOrCreate(player).getWeaponSlot()
				: WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
		if (!source.isEmpty())
			return source.copy();
		ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
		return BleachInventoryWhitelist.isWeapon(held) ? held.copy() : ItemStack.EMPTY;
	}

	/**
	 * Counts as weaponless while Pantera is active or still transforming.
	 */
	private static boolean weaponlessForm(ServerPlayer player) {
		return PanteraResurreccionServer.isActive(player)
				|| PanteraResurreccionServer.isTransforming(player);
	}

	/**
	 * Tiburon is checked before Los Lobos. The result is empty when neither is active.
	 */
	private static ItemStack modeDisplayedWeapon(ServerPlayer player) {
		if (TiburonResurreccionServer.isActive(player))
			return TiburonResurreccionServer.createDisplayedWeapon();
		if (LosLobosResurreccionServer.isActive(player))
			return LosLobosResurreccionServer.getDisplayedOffhandWeapon(player);
		return ItemStack.EMPTY;
	}

	/**
	 * Recognizes the form weapons so that sheathe discards them instead of storing them in the
	 * weapon slot.
	 */
	private static boolean isModeDisplayedWeapon(ServerPlayer player, ItemStack stack) {
		if (stack == null || stack.isEmpty())
			return false;
		if (TiburonResurreccionServer.isActive(player)
				&& stack.is(BleachItems.TIBURON_RES_WEAPON.get()))
			return true;
		return LosLobosResurreccionServer.isActive(player)
				&& (stack.is(BleachItems.COLMILLO_LOS_LOBOS_SWORD.get())
						|| stack.is(BleachItems.RESURRECCION_LOS_LOBOS_GUN.get()));
	}

	/**
	 * A weaponless form refuses the draw. A form weapon takes priority and is recorded as drawn
	 * without touching the slot or emitting VFX. Otherwise a copy of the slot weapon is drawn. If
	 * the slot is empty, a whitelisted main-hand item is moved into the slot, the hand is cleared
	 * and the data saved. notify only controls the action-bar messages.
	 */
	private static boolean draw(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars, boolean notify) {
		if (weaponlessForm(player)) {
			if (notify) {
				actionBar(player, REASON_WEAPONLESS_FORM);
			}
			return false;
		}

		ItemStack modelWeapon = modeDisplayedWeapon(player);
		if (!modelWeapon.isEmpty()) {
			WeaponDrawStateManager.setDrawn(player.getUUID(), modelWeapon, player.getInventory().getSelectedSlot());
			vars.WeaponSheathed = false;
			playDrawSound(player, vars, modelWeapon);
			return true;
		}

		BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
		ItemStack weapon = data.getWeaponSlot().copy();
		if (weapon.isEmpty()) {
			ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
			if (BleachInventoryWhitelist.isWeapon(held)) {
				weapon = held.copy();
				data.setWeaponSlot(weapon.copy());
				clearMainHand(player);
				BleachInventoryStorage.save(player, data);
			}
		}
		if (weapon.isEmpty()) {
			if (notify) {
				actionBar(player, "No weapon to draw.");
			}
			return false;
		}

		// The selected hotbar slot is stored together with the drawn weapon.
		WeaponDrawStateManager.setDrawn(player.getUUID(), weapon, player.getInventory().getSelectedSlot());
		vars.WeaponSheathed = false;
		playDrawSound(player, vars, weapon);
		QuincyBowSummonVfx.emit(player, weapon, true);
		return true;
	}

	/**
	 * Clears the drawn record and takes back its item. A form weapon is dropped without being
	 * stored. If the record was empty, a whitelisted main-hand item is taken from the hand
	 * instead. The result goes through sealedForSheathe before storage, and an empty result leaves
	 * the slot as it was. Always returns true.
	 */
	private static boolean sheathe(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
		// Senbonzakura runtime state is cleared on every sheathe.
		SenbonzakuraMovesServer.clearRuntimeState(player);
		ItemStack liveWeapon = WeaponDrawStateManager.setSheathed(player.getUUID());
		if (isModeDisplayedWeapon(player, liveWeapon)) {
			vars.WeaponSheathed = true;
			return true;
		}
		if (liveWeapon.isEmpty()) {
			ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
			if (BleachInventoryWhitelist.isWeapon(held)) {
				liveWeapon = held.copy();
				clearMainHand(player);
			}
		}
		liveWeapon = AwakenServerHandler.sealedForSheathe(player, liveWeapon);
		if (!liveWeapon.isEmpty()) {
			BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
			data.setWeaponSlot(liveWeapon.copy());
			BleachInventoryStorage.save(player, data);
		}
		vars.WeaponSheathed = true;
		QuincyBowSummonVfx.emit(player, liveWeapon, false);
		return true;
	}

	/**
	 * Example: at game time 100 with no key, the stored value reads as 0, so the call returns
	 * false and stores 108. A call at 105 returns true and does not extend the window. A call at
	 * 108 returns false and stores 116.
	 */
	private static boolean isCoolingDown(ServerPlayer player, String cooldownKey) {
		CompoundTag data = player.getPersistentData();
		long gameTime = player.level().getGameTime();
		long cooldownUntil = data.getLongOr(cooldownKey, 0L);
		if (gameTime < cooldownUntil) {
			return true;
		}
		data.putLong(cooldownKey, gameTime + COOLDOWN_TICKS);
		return false;
	}

	/**
	 * setChanged and broadcastChanges push the emptied hand to the client's open menu.
	 */
	private static void clearMainHand(ServerPlayer player) {
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
	}

	/**
	 * The race is trimmed and lower-cased, so " Quincy " becomes "quincy". Quincy players get the
	 * Quincy unsheathe sound, except when drawing the Bambietta spirit sword; everyone else gets
	 * the swoosh. A null source in playSound lets nearby players, this one included, hear it.
	 */
	private static void playDrawSound(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
			ItemStack weapon) {
		String race = vars.Race == null ? "" : vars.Race.trim().toLowerCase(Locale.ROOT);
		boolean quincy = "quincy".equals(race);
		boolean bambiettaSwordDraw = "bleachcraft:spiritsword_bambietta"
				.equals(String.valueOf(BleachInventoryWhitelist.itemId(weapon)));
		SoundEvent sound = quincy && !bambiettaSwordDraw
				? BleachSounds.QUINCY_UNSHEATHE.get()
				: BleachSounds.SWOOSH.get();
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				sound, SoundSource.PLAYERS,
				0.7f, 1.2f);
	}

	/**
	 * Sends the player variables, then the weapon slot, to this player and to everyone tracking
	 * them.
	 */
	private static void sync(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
		vars.syncPlayerVariables(player);
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	/**
	 * Passing true shows the text in the action bar instead of chat.
	 */
	private static void actionBar(ServerPlayer player, String message) {
		player.sendSystemMessage(Component.literal(message), true);
	}
}
