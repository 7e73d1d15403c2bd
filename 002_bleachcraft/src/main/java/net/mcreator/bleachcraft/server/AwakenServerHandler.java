/*
 * Routes the server side of the awaken key (T and Shift+T). After a series of guard checks, it
 * hands the press to the Visionary, Quincy Vollstandig or Arrancar resurreccion servers, and
 * otherwise walks the Shinigami zanpakuto chain of sealed, Shikai and Bankai. The current weapon
 * is captured as a snapshot from the drawn state, the custom weapon slot or the main hand. Its
 * stage and element stem are resolved from the item id or the stored custom tier, and the
 * next-stage stack is built and written back to the store it came from. A persistent per-player
 * tick records the last press, so two presses inside a short window count as a double press. Other
 * entry points reuse the same stage mapping to release Shikai for a move, seal on sheathe, or seal
 * when the element changes.
 */
package net.mcreator.bleachcraft.server;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.PanteraResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.TiburonResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreResurreccionServer;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMovesServer;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruState;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruUtils;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer;
import net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer;
import net.mcreator.bleachcraft.ability.sakanade.SakanadeBankaiServer;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoBankaiServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMovesServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoUtils;
import net.mcreator.bleachcraft.ability.visionary.VisionaryLimitlessServer;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.reroll.RetiredElements;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class AwakenServerHandler {

	/**
	 * itemPath returns an empty path for items outside this namespace, so those items always
	 * resolve to Stage.NONE and the press is ignored.
	 */
	private static final String MODID = "bleachcraft";
	/**
	 * Custom-data key checked by isBoundToPlayer; a stored UUID takes precedence over the stored
	 * name.
	 */
	private static final String NBT_OWNER_UUID = "bc_owner_uuid";
	private static final String NBT_OWNER_NAME = "bc_owner_name";
	/**
	 * Persistent-data key holding the game tick of the last relevant press; it is written by
	 * releases and reverts and read by the double-press checks.
	 */
	private static final String NBT_LAST_PRESS_TICK = "bc_awaken_last_press";
	/**
	 * A gap of at most this many ticks counts as a double press: last press 100 and now 108
	 * reverts, while now 109 gives 9 > 8 and only re-arms.
	 */
	private static final int DOUBLE_PRESS_WINDOW_TICKS = 8;
	/**
	 * Compared against the rounded ModeMeter, so 499.5 rounds to 500 and passes while 499.4 rounds
	 * to 499 and is refused; the meter is not deducted in this class.
	 */
	private static final int REQUIRED_BANKAI_METER = 500;

	private AwakenServerHandler() {
	}

	/**
	 * Position in the release chain; NONE marks a stack that is not a recognised zanpakuto, and
	 * every entry point then leaves it alone.
	 */
	private enum Stage {
		NONE,
		ZANPAKUTO,
		SHIKAI,
		BANKAI
	}

	/**
	 * Remembers whether the weapon was drawn and in which slot, so replaceWeapon can put the new
	 * form back where the old one was; the compact constructor maps null to EMPTY so callers can
	 * rely on isEmpty().
	 */
	private record WeaponSnapshot(ItemStack weapon, boolean drawn, int drawSlot) {
		private WeaponSnapshot {
			weapon = weapon == null ? ItemStack.EMPTY : weapon;
		}
	}

	/**
	 * Checks run top to bottom and each matching branch returns, so an earlier handler always wins
	 * over a later one; every guard returns without side effects.
	 */
	public static void onAwakenPressed(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return;
		// Riding a SubmarineEntity makes the key do nothing.
		if (player.getVehicle() instanceof SubmarineEntity)
			return;

		// While the weapon draw/holster animation is in progress, block T.
		if (net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService.isActive(player))
			return;

		// While Senbonzakura Bankai's cutscene plays, block T so it cannot be skipped.
		if (net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer.isCutsceneActive(player))
			return;

		// Quincy: while Licht & Schild denies ability use, T does nothing.
		if (net.mcreator.bleachcraft.ability.quincy.QuincyLichtSchild.denyAbilityUse(player))
			return;

		// Visionary uses Shift+T for Limitless Imagination and plain T for
		// resummoning the previous weapon. This has to be routed before the
		// normal race handlers, otherwise awakened Visionaries with Shinigami /
		// Vizard compatibility data can fall into the Shinigami T cycle first.
		if (VisionaryLimitlessServer.handlesPlayer(player)) {
			if (VisionaryLimitlessServer.isCutsceneActive(player)) {
				return;
			}
			// Read once before the Shift split so Shift+T can report "already active" instead of
			// activating twice.
			boolean limitlessActive = VisionaryLimitlessServer.isActive(player);
			if (shiftHeld(player)) {
				if (!limitlessActive) {
					VisionaryLimitlessServer.activate(player);
				} else {
					sendActionBar(player, "Limitless Imagination is already active.");
				}
				return;
			}
			// Plain T resummons only while Limitless is active; otherwise it falls through, so a
			// Visionary with Shinigami-like race data can still reach the zanpakuto chain below.
			if (limitlessActive) {
				VisionaryLimitlessServer.onJResummon(player);
				return;
			}
		}

		// Quincy: an active Vollstandig turns plain T into the weapon toggle
		// instead of the Shikai/Bankai chain.
		if (!shiftHeld(player) && VollstandigTransformationServer.isVollstandigActive(player)) {
			// An active Vollstandig takes plain T before the Shift checks, so the armour can only
			// be dropped with Shift+T.
			VollstandigTransformationServer.toggleWeapon(player);
			return;
		}

		// Quincy: Shift + T calls the Vollstandig armour - or drops it while it is
		// already on.
		if (shiftHeld(player) && VollstandigTransformationServer.isQuincyWithSchrift(player)) {
			if (VollstandigTransformationServer.isVollstandigActive(player)) {
				VollstandigTransformationServer.deactivate(player);
			} else {
				VollstandigTransformationServer.onActivate(player);
			}
			return;
		}

		// The Arrancar resurreccion servers only react to Shift+T and are asked in this fixed
		// order; the first whose handlesPlayer returns true gets the press, and plain T falls
		// through to the Shinigami path.
		if (shiftHeld(player) && LosLobosResurreccionServer.handlesPlayer(player)) {
			LosLobosResurreccionServer.onAwakenPressed(player);
			return;
		}

		if (shiftHeld(player) && PanteraResurreccionServer.handlesPlayer(player)) {
			PanteraResurreccionServer.onAwakenPressed(player);
			return;
		}

		if (shiftHeld(player) && TiburonResurreccionServer.handlesPlayer(player)) {
			TiburonResurreccionServer.onAwakenPressed(player);
			return;
		}

		if (shiftHeld(player) && TigreResurreccionServer.handlesPlayer(player)) {
			TigreResurreccionServer.onAwakenPressed(player);
			return;
		}

		if (shiftHeld(player) && GiraldaResurreccionServer.handlesPlayer(player)) {
			GiraldaResurreccionServer.onAwakenPressed(player);
			return;
		}

		if (shiftHeld(player) && MurcielagoResurreccionServer.handlesPlayer(player)) {
			MurcielagoResurreccionServer.onAwakenPressed(player);
			return;
		}

		// Last fallback; handleShinigamiAwaken returns at once unless the race is Shinigami or
		// contains "vizard".
		handleShinigamiAwaken(player);
	}

	/**
	 * Pins the Shift state sent with the key press for this one call; the finally block resets the
	 * override so later calls fall back to the player's sneak state even when a handler throws.
	 */
	public static void onAwakenPressed(ServerPlayer player, boolean shift) {
		pressShift = shift;
		try {
			onAwakenPressed(player);
		} finally {
			pressShift = null;
		}
	}

	/**
	 * Null means no override is set. The field is static, so it is shared by every player for the
	 * duration of one onAwakenPressed call.
	 */
	private static Boolean pressShift = null;

	private static boolean shiftHeld(ServerPlayer player) {
		// With an override, Shift counts as held when either the sent flag or the sneak state is
		// true, so the override can add Shift but never suppress a real sneak.
		return pressShift != null ? pressShift || player.isShiftKeyDown() : player.isShiftKeyDown();
	}

	/**
	 * Returns 1 when a sealed zanpakuto can go to Shikai, 2 when a Shikai can go to Bankai, and 0
	 * otherwise, including at the Bankai stage; ownership and the meter are not checked here.
	 */
	public static int releaseHint(net.minecraft.world.item.ItemStack held,
			net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables vars) {
		if (held == null || held.isEmpty() || vars == null || !isShinigamiLike(vars))
			return 0;
		String path = itemPath(held);
		Stage stage = resolveStage(held, path);
		return switch (stage) {
			case ZANPAKUTO -> vars.Shikai ? 1 : 0;
			case SHIKAI -> vars.ModeUnlocked ? 2 : 0;
			default -> 0;
		};
	}

	private static void handleShinigamiAwaken(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null || !isShinigamiLike(vars))
			return;

		// The snapshot holds a copy, and the original is replaced later through replaceWeapon
		// rather than edited in place.
		WeaponSnapshot snapshot = currentWeapon(player, vars);
		ItemStack weapon = snapshot.weapon();
		if (weapon.isEmpty())
			return;

		String path = itemPath(weapon);
		Stage stage = resolveStage(weapon, path);
		// A weapon bound to another player, or any unrecognised item, ignores the press.
		if (stage == Stage.NONE || !isBoundToPlayer(weapon, player))
			return;

		// An empty stem means no element could be derived, for example a custom stack with no
		// element stored and none on the player.
		String stem = resolveStem(weapon, path, stage, vars);
		if (stem.isEmpty())
			return;

		long now = player.level().getGameTime();
		// At ZANPAKUTO, T and Shift+T both release Shikai with animation; at SHIKAI, Shift asks
		// for Bankai and plain T only reverts on a double press.
		switch (stage) {
			case ZANPAKUTO -> releaseShikai(player, vars, snapshot, weapon, stem, now, true);
			case SHIKAI -> {
				if (shiftHeld(player)) {
					releaseBankai(player, vars, snapshot, weapon, stem, now);
				} else {
					revertShikaiOnDoublePress(player, vars, snapshot, weapon, stem, now);
				}
			}
			case BANKAI -> handleBankaiAwaken(player, vars, snapshot, weapon, stem, now);
		}
	}

	/**
	 * Releases the sealed zanpakuto into its Shikai for a move, without the
	 * animated release. Returns true when the weapon ends up at the Shikai stage.
	 */
	public static boolean releaseShikaiForMove(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return false;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null || !isShinigamiLike(vars) || !vars.Shikai)
			return false;
		WeaponSnapshot snapshot = currentWeapon(player, vars);
		ItemStack weapon = snapshot.weapon();
		if (weapon.isEmpty())
			return false;
		String path = itemPath(weapon);
		if (resolveStage(weapon, path) != Stage.ZANPAKUTO || !isBoundToPlayer(weapon, player))
			return false;
		String stem = resolveStem(weapon, path, Stage.ZANPAKUTO, vars);
		if (stem.isEmpty())
			return false;
		releaseShikai(player, vars, snapshot, weapon, stem, player.level().getGameTime(), false);
		// The snapshot is read again because releaseShikai can return without swapping, for
		// example when no mapped item exists, so success is judged from the weapon actually stored
		// afterwards.
		WeaponSnapshot after = currentWeapon(player, vars);
		return resolveStage(after.weapon(), itemPath(after.weapon())) == Stage.SHIKAI;
	}

	private static void releaseShikai(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
			WeaponSnapshot snapshot, ItemStack current, String stem, long now, boolean animate) {
		// Without Shikai unlocked the release silently does nothing.
		if (!vars.Shikai)
			return;
		// Stack choice used throughout: Hozukimaru and Shinso use their own tier helpers, fixed
		// items map to the tier's registered item carrying over the custom data, and custom
		// zanpakuto get the tier rewritten on a copy.
		ItemStack awakened = isHozukimaru(stem) ? HozukimaruUtils.atTier(current, "shikai")
				: isShinso(stem) ? ShinsoUtils.atTier(current, "shikai")
				: (!CustomZanpakutoData.isCustomItem(current) && !CustomZanpakutoData.isCustomEncoded(current)) ? mappedWeapon(current, shikaiItemFor(stem))
						: customTier(current, stem, "shikai");
		if (awakened.isEmpty())
			return;

		// Clears every Bankai flag first so no Bankai state outlives a return to Shikai.
		clearKnownBankaiState(player);
		syncShinigamiElement(player, vars, stem);
		// Uses the overload without a dissolve, because the dissolve below needs the timing from
		// the release cue.
		replaceWeapon(player, vars, awakened, snapshot.drawn(), snapshot.drawSlot());
		// Dissolve into the Shikai form, timed by the stem's release cue.
		int[] swap = net.mcreator.bleachcraft.zanpakuto.ShikaiReleaseCue.swapTiming(stem, awakened, animate);
		net.mcreator.bleachcraft.zanpakuto.ZanpakutoStageDissolve.broadcast(player, current, awakened,
				swap[0], swap[1]);
		// Stamping here means a plain T at SHIKAI within 8 ticks of the release reverts it:
		// released at tick 200, pressed at 205, the gap of 5 seals the weapon again.
		player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
		net.mcreator.bleachcraft.zanpakuto.ShikaiReleaseCue.play(player, stem, awakened, animate);
		if (isHozukimaru(stem)) {
			HozukimaruMovesServer.onShikaiRelease(player, animate);
		}
		net.mcreator.bleachcraft.story.arcs.hear.HearArc.onShikaiRelease(player);
	}

	private static void releaseBankai(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
			WeaponSnapshot snapshot, ItemStack current, String stem, long now) {
		// Bankai has two gates, unlocked first and then the meter, and each refusal explains
		// itself on the action bar.
		if (!vars.ModeUnlocked) {
			sendActionBar(player, "Bankai is not unlocked.");
			return;
		}
		int meter = (int) Math.round(vars.ModeMeter);
		if (meter < REQUIRED_BANKAI_METER) {
			sendActionBar(player, "Bankai meter too low: " + meter + "/" + REQUIRED_BANKAI_METER + ".");
			return;
		}

		ItemStack bankai = isHozukimaru(stem) ? HozukimaruUtils.atTier(current, "bankai")
				: isShinso(stem) ? ShinsoUtils.atTier(current, "bankai")
				: (!CustomZanpakutoData.isCustomItem(current) && !CustomZanpakutoData.isCustomEncoded(current)) ? mappedWeapon(current, bankaiItemFor(stem))
						: customTier(current, stem, "bankai");
		if (bankai.isEmpty())
			return;

		// Elements with a Bankai cutscene hand the swap over to their server.
		if (isHozukimaru(stem)) {
			clearKnownBankaiState(player);
			syncShinigamiElement(player, vars, stem);
			if (net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruBankaiServer.startBankaiCutscene(
					player, vars, current.copy(), bankai, snapshot.drawn(), snapshot.drawSlot())) {
				player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			}
			return;
		} else if (isShinso(stem)) {
			clearKnownBankaiState(player);
			syncShinigamiElement(player, vars, stem);
			if (ShinsoBankaiServer.startBankaiCutscene(
					player, vars, current.copy(), bankai, snapshot.drawn(), snapshot.drawSlot())) {
				player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			}
			return;
		} else if ("zangetsu".equals(normalizeElement(stem))) {
			clearKnownBankaiState(player);
			syncShinigamiElement(player, vars, stem);
			if (ZangetsuBankaiServer.startBankaiCutscene(
					player, vars, current.copy(), bankai, snapshot.drawn(), snapshot.drawSlot())) {
				player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			}
			return;
		} else if ("nozarashi".equals(normalizeElement(stem))) {
			clearKnownBankaiState(player);
			syncShinigamiElement(player, vars, stem);
			if (NozarashiBankaiServer.startBankaiCutscene(
					player, vars, current.copy(), bankai, snapshot.drawn(), snapshot.drawSlot())) {
				player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			}
			return;
		} else if ("sakanade".equals(normalizeElement(stem))) {
			clearKnownBankaiState(player);
			syncShinigamiElement(player, vars, stem);
			if (SakanadeBankaiServer.startBankaiCutscene(
					player, vars, current.copy(), bankai, snapshot.drawn(), snapshot.drawSlot())) {
				player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			}
			return;
		} else if ("hyorinmaru".equals(normalizeElement(stem))) {
			clearKnownBankaiState(player);
			syncShinigamiElement(player, vars, stem);
			if (HyorinmaruBankaiServer.startBankaiCutscene(
					player, vars, current.copy(), bankai, snapshot.drawn(), snapshot.drawSlot())) {
				player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			}
			return;
		} else if ("senbonzakura".equals(normalizeElement(stem))) {
			clearKnownBankaiState(player);
			syncShinigamiElement(player, vars, stem);
			if (SenbonzakuraBankaiServer.startBankaiCutscene(
					player, vars, current.copy(), bankai, snapshot.drawn(), snapshot.drawSlot())) {
				player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			}
			return;
		}

		// Reached only by stems outside the seven above, such as custom elements; setBankaiActive
		// does nothing for those, and the weapon swaps at once with a dissolve.
		clearKnownBankaiState(player);
		setBankaiActive(player, stem, true);
		syncShinigamiElement(player, vars, stem);
		replaceWeapon(player, vars, current, bankai, snapshot.drawn(), snapshot.drawSlot());
		player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
	}

	private static void revertShikaiOnDoublePress(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
			WeaponSnapshot snapshot, ItemStack current, String stem, long now) {
		// The current tick is stored before the gap is compared, so each press becomes the
		// reference for the next one and a single slow press only arms the revert.
		long lastPress = player.getPersistentData().getLongOr(NBT_LAST_PRESS_TICK, 0L);
		player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
		if (now - lastPress > DOUBLE_PRESS_WINDOW_TICKS)
			return;

		// sealedItemFor has no Hozukimaru or Shinso entry, which is why those two go through their
		// tier helpers; an unknown stem yields EMPTY and nothing changes.
		ItemStack sealed = isHozukimaru(stem) ? HozukimaruUtils.atTier(current, "sealed")
				: isShinso(stem) ? ShinsoUtils.atTier(current, "sealed")
				: (!CustomZanpakutoData.isCustomItem(current) && !CustomZanpakutoData.isCustomEncoded(current)) ? mappedWeapon(current, sealedItemFor(stem))
						: customTier(current, stem, "sealed");
		if (sealed.isEmpty())
			return;

		clearKnownBankaiState(player);
		syncShinigamiElement(player, vars, stem);
		replaceWeapon(player, vars, current, sealed, snapshot.drawn(), snapshot.drawSlot());
	}

	/**
	 * For Hozukimaru and Shinso every press stamps the tick and plain T does nothing else; Shift
	 * first drops any live Bankai state, and only a second Shift+T with no state left returns to
	 * Shikai.
	 */
	private static void handleBankaiAwaken(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
			WeaponSnapshot snapshot, ItemStack current, String stem, long now) {
		if (isHozukimaru(stem)) {
			player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			if (!shiftHeld(player))
				return;
			// Shift drops any active Bankai state first; otherwise revert to Shikai.
			if (net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruBankaiServer.hasAnyState(player)) {
				net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruBankaiServer.deactivate(player);
				return;
			}
			ItemStack shikai = HozukimaruUtils.atTier(current, "shikai");
			if (!shikai.isEmpty()) {
				clearKnownBankaiState(player);
				syncShinigamiElement(player, vars, stem);
				replaceWeapon(player, vars, current, shikai, snapshot.drawn(), snapshot.drawSlot());
				// Reset the moveset to the spear form after leaving Bankai.
				HozukimaruMovesServer.onBankaiEnd(player, HozukimaruState.Form.SPEAR);
			}
			return;
		}

		if (isShinso(stem)) {
			player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			if (!shiftHeld(player))
				return;
			if (ShinsoBankaiServer.hasAnyState(player)) {
				ShinsoBankaiServer.deactivate(player);
				return;
			}
			ItemStack shikai = ShinsoUtils.atTier(current, "shikai");
			if (!shikai.isEmpty()) {
				clearKnownBankaiState(player);
				syncShinigamiElement(player, vars, stem);
				replaceWeapon(player, vars, current, shikai, snapshot.drawn(), snapshot.drawSlot());
				// Let the moveset react to the form change.
				ShinsoMovesServer.onFormChange(player);
			}
			return;
		}

		// The five fixed elements act only on Shift; plain T for them falls through to the custom
		// check below, where a fixed item merely stamps the tick.
		if ("zangetsu".equals(normalizeElement(stem)) && shiftHeld(player)) {
			player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			if (ZangetsuBankaiServer.hasAnyState(player)) {
				ZangetsuBankaiServer.deactivate(player);
				return;
			}
			ItemStack shikai = (!CustomZanpakutoData.isCustomItem(current) && !CustomZanpakutoData.isCustomEncoded(current))
					? mappedWeapon(current, shikaiItemFor(stem))
					: customTier(current, stem, "shikai");
			if (!shikai.isEmpty()) {
				clearKnownBankaiState(player);
				syncShinigamiElement(player, vars, stem);
				replaceWeapon(player, vars, current, shikai, snapshot.drawn(), snapshot.drawSlot());
			}
			return;
		}

		// Shift deactivates the Bankai state, or reverts to Shikai when none is left.
		// Runs before the generic double-press branch below.
		if ("nozarashi".equals(normalizeElement(stem)) && shiftHeld(player)) {
			player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			if (NozarashiBankaiServer.hasAnyState(player)) {
				NozarashiBankaiServer.deactivate(player);
				return;
			}
			ItemStack shikai = (!CustomZanpakutoData.isCustomItem(current) && !CustomZanpakutoData.isCustomEncoded(current))
					? mappedWeapon(current, shikaiItemFor(stem))
					: customTier(current, stem, "shikai");
			if (!shikai.isEmpty()) {
				clearKnownBankaiState(player);
				syncShinigamiElement(player, vars, stem);
				replaceWeapon(player, vars, current, shikai, snapshot.drawn(), snapshot.drawSlot());
			}
			return;
		}

		if ("sakanade".equals(normalizeElement(stem)) && shiftHeld(player)) {
			player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			if (SakanadeBankaiServer.hasAnyState(player)) {
				SakanadeBankaiServer.deactivate(player);
				return;
			}
			ItemStack shikai = (!CustomZanpakutoData.isCustomItem(current) && !CustomZanpakutoData.isCustomEncoded(current))
					? mappedWeapon(current, shikaiItemFor(stem))
					: customTier(current, stem, "shikai");
			if (!shikai.isEmpty()) {
				clearKnownBankaiState(player);
				syncShinigamiElement(player, vars, stem);
				replaceWeapon(player, vars, current, shikai, snapshot.drawn(), snapshot.drawSlot());
			}
			return;
		}

		if ("hyorinmaru".equals(normalizeElement(stem)) && shiftHeld(player)) {
			player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			if (HyorinmaruBankaiServer.hasAnyState(player)) {
				HyorinmaruBankaiServer.deactivate(player);
				return;
			}
			ItemStack shikai = (!CustomZanpakutoData.isCustomItem(current) && !CustomZanpakutoData.isCustomEncoded(current))
					? mappedWeapon(current, shikaiItemFor(stem))
					: customTier(current, stem, "shikai");
			if (!shikai.isEmpty()) {
				clearKnownBankaiState(player);
				syncShinigamiElement(player, vars, stem);
				replaceWeapon(player, vars, current, shikai, snapshot.drawn(), snapshot.drawSlot());
			}
			return;
		}

		if ("senbonzakura".equals(normalizeElement(stem)) && shiftHeld(player)) {
			player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			if (SenbonzakuraBankaiServer.hasAnyState(player)) {
				SenbonzakuraBankaiServer.deactivate(player);
				return;
			}
			ItemStack shikai = (!CustomZanpakutoData.isCustomItem(current) && !CustomZanpakutoData.isCustomEncoded(current))
					? mappedWeapon(current, shikaiItemFor(stem))
					: customTier(current, stem, "shikai");
			if (!shikai.isEmpty()) {
				clearKnownBankaiState(player);
				syncShinigamiElement(player, vars, stem);
				replaceWeapon(player, vars, current, shikai, snapshot.drawn(), snapshot.drawSlot());
			}
			return;
		}

		// Fixed Bankai items never revert on a double press; the tick is still stamped so timing
		// stays consistent for the next stage.
		if (!CustomZanpakutoData.isCustomItem(current) && !CustomZanpakutoData.isCustomEncoded(current)) {
			player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
			return;
		}
		// Custom Bankai ignores Shift; a plain double press within the window goes straight to
		// sealed, skipping Shikai.
		if (shiftHeld(player))
			return;

		long lastPress = player.getPersistentData().getLongOr(NBT_LAST_PRESS_TICK, 0L);
		player.getPersistentData().putLong(NBT_LAST_PRESS_TICK, now);
		if (now - lastPress > DOUBLE_PRESS_WINDOW_TICKS)
			return;

		// customTier copies the current stack, so the result is never EMPTY and no empty check is
		// needed.
		ItemStack sealed = customTier(current, stem, "sealed");
		clearKnownBankaiState(player);
		syncShinigamiElement(player, vars, stem);
		replaceWeapon(player, vars, current, sealed, snapshot.drawn(), snapshot.drawSlot());
	}

	/**
	 * Priority is the drawn weapon, then the custom weapon slot, then the main hand, each copied
	 * so the snapshot never aliases a live stack; "drawn" needs the draw manager to agree and
	 * WeaponSheathed to be false.
	 */
	private static WeaponSnapshot currentWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
		java.util.UUID id = player.getUUID();
		boolean drawn = WeaponDrawStateManager.isDrawn(id) && !vars.WeaponSheathed;
		int selectedSlot = player.getInventory().getSelectedSlot();
		int drawSlot = drawn ? WeaponDrawStateManager.getDrawnSlot(id) : selectedSlot;
		ItemStack weapon = ItemStack.EMPTY;

		if (drawn) {
			weapon = WeaponDrawStateManager.getDrawnWeapon(id).copy();
		}
		if (weapon.isEmpty()) {
			BleachInventoryData inventory = BleachInventoryStorage.loadOrCreate(player);
			weapon = inventory.getWeaponSlot().copy();
		}
		if (weapon.isEmpty()) {
			weapon = player.getMainHandItem().copy();
		}
		// A negative drawn slot from the manager falls back to the currently selected hotbar slot.
		return new WeaponSnapshot(weapon, drawn, drawSlot >= 0 ? drawSlot : selectedSlot);
	}

	private static void replaceWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
			ItemStack from, ItemStack replacement, boolean drawn, int drawSlot) {
		// The dissolve is broadcast only when there was a non-empty old form to dissolve from.
		replaceWeapon(player, vars, replacement, drawn, drawSlot);
		// Broadcast the stage dissolve from the old form to the new one.
		if (from != null && !from.isEmpty()) {
			net.mcreator.bleachcraft.zanpakuto.ZanpakutoStageDissolve.broadcast(player, from, replacement);
		}
	}

	/**
	 * Writes the weapon slot, or the main hand when an undrawn weapon came from there, and also
	 * the drawn weapon when drawn, then syncs variables and pushes the slot to the player and to
	 * trackers. Each store gets its own copy.
	 */
	private static void replaceWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
			ItemStack replacement, boolean drawn, int drawSlot) {
		BleachInventoryData inventory = BleachInventoryStorage.loadOrCreate(player);
		// An undrawn weapon with an empty weapon slot can only have come from the main hand in
		// currentWeapon, so the new form goes back into the selected hotbar slot; in every other
		// case the weapon slot is written and saved.
		if (!drawn && inventory.getWeaponSlot().isEmpty()) {
			player.getInventory().setItem(player.getInventory().getSelectedSlot(), replacement.copy());
		} else {
			inventory.setWeaponSlot(replacement.copy());
			BleachInventoryStorage.save(player, inventory);
		}

		if (drawn) {
			// Keeps the drawn copy in step with the slot so the held weapon shows the new form,
			// and clears WeaponSheathed so currentWeapon sees it as drawn next time.
			WeaponDrawStateManager.setDrawn(player.getUUID(), replacement.copy(), drawSlot >= 0 ? drawSlot : player.getInventory().getSelectedSlot());
			vars.WeaponSheathed = false;
		}

		// Variables are synced only after both stores are written, so clients never see the new
		// stage paired with the old item.
		vars.syncPlayerVariables(player);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	/**
	 * Public entry that builds the Shikai form of a stack for an element without touching the
	 * player; an element that normalizes to empty yields EMPTY.
	 */
	public static ItemStack shikaiStack(ItemStack current, String element) {
		return releasedStack(current, element, "shikai");
	}

	private static ItemStack releasedStack(ItemStack current, String element, String tier) {
		String stem = normalizeElement(element);
		if (stem.isEmpty())
			return ItemStack.EMPTY;
		ItemStack live = current == null ? ItemStack.EMPTY : current;
		if (isHozukimaru(stem))
			return HozukimaruUtils.atTier(live, tier);
		if (isShinso(stem))
			return ShinsoUtils.atTier(live, tier);
		// The custom route needs a non-empty stack; an empty input with a fixed element still
		// yields a fresh registered item.
		if (!live.isEmpty() && (CustomZanpakutoData.isCustomItem(live) || CustomZanpakutoData.isCustomEncoded(live)))
			return customTier(live, stem, tier);
		// Only the tier "bankai" selects the Bankai item; every other tier string selects the
		// Shikai item.
		net.minecraft.world.item.Item item = "bankai".equals(tier) ? bankaiItemFor(stem) : shikaiItemFor(stem);
		return item == null ? ItemStack.EMPTY : mappedWeapon(live, item);
	}

	/**
	 * Defaults are filled before element and tier are overwritten so a partly tagged stack becomes
	 * complete; the blade is made visible and the count forced to 1.
	 */
	private static ItemStack customTier(ItemStack current, String elementId, String tier) {
		ItemStack copy = current.copy();
		CustomZanpakutoData.ensureDefaults(copy, elementId);
		CustomZanpakutoData.setElementId(copy, elementId);
		CustomZanpakutoData.setTier(copy, tier);
		CustomZanpakutoData.setBladeHidden(copy, false);
		copy.setCount(1);
		return copy;
	}

	/**
	 * Only a Shikai stack is sealed on sheathe; Bankai, sealed and unknown stacks come back as the
	 * same instance, and a successful seal also syncs the player's element.
	 */
	public static ItemStack sealedForSheathe(ServerPlayer player, ItemStack live) {
		if (player == null || live == null || live.isEmpty())
			return live;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return live;
		String path = itemPath(live);
		if (resolveStage(live, path) != Stage.SHIKAI)
			return live;
		String stem = resolveStem(live, path, Stage.SHIKAI, vars);
		if (stem.isEmpty())
			return live;
		ItemStack sealed = isHozukimaru(stem) ? HozukimaruUtils.atTier(live, "sealed")
				: isShinso(stem) ? ShinsoUtils.atTier(live, "sealed")
				: (!CustomZanpakutoData.isCustomItem(live) && !CustomZanpakutoData.isCustomEncoded(live)) ? mappedWeapon(live, sealedItemFor(stem))
						: customTier(live, stem, "sealed");
		if (sealed.isEmpty())
			return live;
		syncShinigamiElement(player, vars, stem);
		return sealed;
	}

	/**
	 * Cancels any running sheathe transition first, and always leaves the player sheathed with
	 * Bankai flags cleared, even when no weapon is stored.
	 */
	public static void sealForElementChange(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return;

		net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService.cancel(player);
		BleachInventoryData inventory = BleachInventoryStorage.loadOrCreate(player);
		ItemStack weapon = inventory.getWeaponSlot();
		if (WeaponDrawStateManager.isDrawn(player.getUUID())) {
			// setSheathed hands back the drawn stack, which replaces the slot's stack as the one
			// to seal so the newest form is kept.
			ItemStack drawnWeapon = WeaponDrawStateManager.setSheathed(player.getUUID());
			if (!drawnWeapon.isEmpty())
				weapon = drawnWeapon;
		}
		if (weapon != null && !weapon.isEmpty()) {
			inventory.setWeaponSlot(sealedStack(weapon, vars).copy());
			BleachInventoryStorage.save(player, inventory);
		}
		clearKnownBankaiState(player);
		vars.WeaponSheathed = true;
		vars.syncPlayerVariables(player);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	/**
	 * Unlike sealedForSheathe, both Shikai and Bankai are sealed here; when no sealed form exists
	 * the input is returned unchanged.
	 */
	private static ItemStack sealedStack(ItemStack live, BleachcraftModVariables.PlayerVariables vars) {
		String path = itemPath(live);
		Stage stage = resolveStage(live, path);
		if (stage != Stage.SHIKAI && stage != Stage.BANKAI)
			return live;
		String stem = resolveStem(live, path, stage, vars);
		if (stem.isEmpty())
			return live;
		ItemStack sealed = isHozukimaru(stem) ? HozukimaruUtils.atTier(live, "sealed")
				: isShinso(stem) ? ShinsoUtils.atTier(live, "sealed")
				: (!CustomZanpakutoData.isCustomItem(live) && !CustomZanpakutoData.isCustomEncoded(live)) ? mappedWeapon(live, sealedItemFor(stem))
						: customTier(live, stem, "sealed");
		return sealed.isEmpty() ? live : sealed;
	}

	/**
	 * A prefix test alone; it marks ids whose stage is fixed by the item itself even when the
	 * stack also carries custom data.
	 */
	static boolean isFixedReleasedPath(String path) {
		// Item ids of the fixed shikai/bankai items.
		return path != null && (path.startsWith("shikai_") || path.startsWith("bankai_"));
	}

	/**
	 * Builds a new stack of the target item and merges in only the source's custom data, so owner
	 * tags move across but other components of the source do not.
	 */
	private static ItemStack mappedWeapon(ItemStack current, net.minecraft.world.item.Item item) {
		if (item == null)
			return ItemStack.EMPTY;
		ItemStack copy = new ItemStack(item);
		net.minecraft.nbt.CompoundTag sourceTag = current.getOrDefault(
				net.minecraft.core.component.DataComponents.CUSTOM_DATA,
				net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
		if (!sourceTag.isEmpty()) {
			net.minecraft.world.item.component.CustomData.update(
					net.minecraft.core.component.DataComponents.CUSTOM_DATA,
					copy, tag -> tag.merge(sourceTag.copy()));
		}
		copy.setCount(1);
		return copy;
	}

	/**
	 * Precedence: a fixed shikai_/bankai_ id wins over custom data; a custom stack with no
	 * recognised tier counts as sealed.
	 */
	private static Stage resolveStage(ItemStack stack, String path) {
		// Custom zanpakuto without a fixed release id take their stage from the
		// stored tier; everything else is resolved by item id.
		if ((CustomZanpakutoData.isCustomItem(stack) || CustomZanpakutoData.isCustomEncoded(stack)) && !isFixedReleasedPath(path)) {
			String tier = CustomZanpakutoData.getTier(stack);
			if ("bankai".equals(tier))
				return Stage.BANKAI;
			if ("shikai".equals(tier))
				return Stage.SHIKAI;
			return Stage.ZANPAKUTO;
		}
		// The sealed table lists only five elements; Hozukimaru and Shinso are recognised by id
		// only in their released forms.
		return switch (path) {
			case "asauchi_zangetsu", "zanpakuto_nozarashi", "zanpakuto_sakanade",
					"zanpakuto_senbonzakura", "zanpakuto_hyorinmaru" -> Stage.ZANPAKUTO;
			case "shikai_zangetsu", "shikai_nozarashi", "shikai_sakanade",
					"shikai_senbonzakura_bladed", "shikai_senbonzakura_unbladed",
					"shikai_hyorinmaru", "shikai_hozukimaru", "shikai_shinso" -> Stage.SHIKAI;
			case "bankai_zangetsu", "bankai_nozarashi", "bankai_sakanade", "bankai_senbonzakura",
					"bankai_senbonzakura_invis", "bankai_hyorinmaru", "bankai_hozukimaru", "bankai_shinso" -> Stage.BANKAI;
			default -> Stage.NONE;
		};
	}

	/**
	 * The condition reads as (not custom) or (fixed path). For fixed ids,
	 * "shikai_senbonzakura_unbladed" gives "senbonzakura" through the contains check and
	 * "bankai_nozarashi" gives "nozarashi" through stripPrefix.
	 */
	private static String resolveStem(ItemStack stack, String path, Stage stage, BleachcraftModVariables.PlayerVariables vars) {
		if (!CustomZanpakutoData.isCustomItem(stack) && !CustomZanpakutoData.isCustomEncoded(stack) || isFixedReleasedPath(path)) {
			if ("asauchi_zangetsu".equals(path))
				return "zangetsu";
			if (path.contains("senbonzakura"))
				return "senbonzakura";
			return switch (stage) {
				case ZANPAKUTO -> stripPrefix(path, "zanpakuto_");
				case SHIKAI -> stripPrefix(path, "shikai_");
				case BANKAI -> stripPrefix(path, "bankai_");
				default -> "";
			};
		}
		// Custom stacks take the player's current element first and use the element stored on the
		// stack only when the player has none or "none".
		String element = normalizeElement(vars.CurrentShikai);
		if (element.isEmpty() || "none".equals(element)) {
			element = normalizeElement(CustomZanpakutoData.getElementId(stack));
		}
		return element;
	}

	private static net.minecraft.world.item.Item shikaiItemFor(String stem) {
		return switch (normalizeElement(stem)) {
			case "zangetsu" -> BleachItems.SHIKAI_ZANGETSU.get();
			case "nozarashi" -> BleachItems.SHIKAI_NOZARASHI.get();
			case "sakanade" -> BleachItems.SHIKAI_SAKANADE.get();
			case "senbonzakura" -> BleachItems.SHIKAI_SENBONZAKURA_BLADED.get();
			case "hyorinmaru" -> BleachItems.SHIKAI_HYORINMARU.get();
			case "hozukimaru" -> BleachItems.SHIKAI_HOZUKIMARU.get();
			case "shinso" -> ShinsoUtils.shikaiItem();
			default -> null;
		};
	}

	private static net.minecraft.world.item.Item bankaiItemFor(String stem) {
		return switch (normalizeElement(stem)) {
			case "zangetsu" -> BleachItems.BANKAI_ZANGETSU.get();
			case "nozarashi" -> BleachItems.BANKAI_NOZARASHI.get();
			case "sakanade" -> BleachItems.BANKAI_SAKANADE.get();
			case "senbonzakura" -> BleachItems.BANKAI_SENBONZAKURA.get();
			case "hyorinmaru" -> BleachItems.BANKAI_HYORINMARU.get();
			case "hozukimaru" -> BleachItems.BANKAI_HOZUKIMARU.get();
			case "shinso" -> ShinsoUtils.bankaiItem();
			default -> null;
		};
	}

	/**
	 * Only five elements have a sealed item; any other stem yields null, which mappedWeapon turns
	 * into EMPTY.
	 */
	private static net.minecraft.world.item.Item sealedItemFor(String stem) {
		return switch (normalizeElement(stem)) {
			case "zangetsu" -> BleachItems.ASAUCHI_ZANGETSU.get();
			case "nozarashi" -> BleachItems.ZANPAKUTO_NOZARASHI.get();
			case "sakanade" -> BleachItems.ZANPAKUTO_SAKANADE.get();
			case "senbonzakura" -> BleachItems.ZANPAKUTO_SENBONZAKURA.get();
			case "hyorinmaru" -> BleachItems.ZANPAKUTO_HYORINMARU.get();
			default -> null;
		};
	}

	/**
	 * Stems without a Bankai server are silently ignored.
	 */
	private static void setBankaiActive(ServerPlayer player, String stem, boolean active) {
		switch (normalizeElement(stem)) {
			case "zangetsu" -> ZangetsuBankaiServer.setActive(player, active);
			case "nozarashi" -> NozarashiBankaiServer.setActive(player, active);
			case "sakanade" -> SakanadeBankaiServer.setActive(player, active);
			case "hyorinmaru" -> HyorinmaruBankaiServer.setActive(player, active);
			case "senbonzakura" -> SenbonzakuraBankaiServer.setActive(player, active);
			case "hozukimaru" -> net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruBankaiServer
					.setActive(player, active);
			case "shinso" -> ShinsoBankaiServer.setActive(player, active);
			default -> {
			}
		}
	}

	/**
	 * Resets all seven Bankai servers regardless of the active element, so switching forms never
	 * leaves another element's Bankai running.
	 */
	private static void clearKnownBankaiState(ServerPlayer player) {
		ZangetsuBankaiServer.setActive(player, false);
		NozarashiBankaiServer.setActive(player, false);
		SakanadeBankaiServer.setActive(player, false);
		HyorinmaruBankaiServer.setActive(player, false);
		SenbonzakuraBankaiServer.setActive(player, false);
		net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruBankaiServer.setActive(player, false);
		ShinsoBankaiServer.setActive(player, false);
	}

	/**
	 * Whether a zanpakuto of the given element may become the player's own: only
	 * when no element is set yet, and only for an element that is not retired.
	 */
	static boolean adoptsStem(String currentShikai, String stem) {
		String current = normalizeElement(currentShikai);
		if (RetiredElements.isRetired(stem))
			return false;
		// The retired check runs first; with current "none" and stem "zangetsu" this is true, with
		// current "sakanade" it is false, and a stored two-quote string counts as unset.
		return !stem.isEmpty() && (current.isEmpty() || "none".equals(current) || "\"\"".equals(current));
	}

	private static void syncShinigamiElement(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
			String stem) {
		String element = normalizeElement(stem);
		if (element.isEmpty())
			return;
		// The element is adopted only while the player has none, but the variables are synced on
		// every call with a non-empty stem.
		if (adoptsStem(vars.CurrentShikai, element)) {
			vars.CurrentShikai = element;
		}
		vars.syncPlayerVariables(player);
	}

	/**
	 * No custom data, or no owner tags, means anyone may use the stack. A stored UUID must match
	 * exactly; the name is compared only when no UUID is stored, so a stack with another UUID but
	 * the same name is refused.
	 */
	private static boolean isBoundToPlayer(ItemStack stack, ServerPlayer player) {
		if (stack == null || stack.isEmpty() || player == null)
			return false;
		net.minecraft.nbt.CompoundTag tag = stack.getOrDefault(
				net.minecraft.core.component.DataComponents.CUSTOM_DATA,
				net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
		if (tag.isEmpty())
			return true;
		String ownerUuid = tag.getStringOr(NBT_OWNER_UUID, "");
		String ownerName = tag.getStringOr(NBT_OWNER_NAME, "");
		if (ownerUuid.isEmpty() && ownerName.isEmpty())
			return true;
		String playerUuid = player.getUUID().toString();
		String playerName = player.getName().getString();
		return ownerUuid.equals(playerUuid) || ownerUuid.isEmpty() && ownerName.equals(playerName);
	}

	private static boolean isShinigamiLike(BleachcraftModVariables.PlayerVariables vars) {
		String raw = vars.Race == null ? "" : vars.Race.trim().toLowerCase(Locale.ROOT);
		// Any race string containing "vizard" qualifies before the effective-race resolution is
		// consulted.
		if (raw.contains("vizard"))
			return true;
		String effective = RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
		return "shinigami".equals(effective);
	}

	/**
	 * The path is lowercased and namespace-checked so resolveStage and resolveStem can compare
	 * plain ids.
	 */
	private static String itemPath(ItemStack stack) {
		if (stack == null || stack.isEmpty())
			return "";
		Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (key == null || !MODID.equals(key.getNamespace()))
			return "";
		return key.getPath().toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns an empty string when the prefix is missing; "bankai_senbonzakura_invis" gives
	 * "senbonzakura", and the _bladed and _unbladed suffixes are stripped.
	 */
	private static String stripPrefix(String path, String prefix) {
		String input = path == null ? "" : path.toLowerCase(Locale.ROOT);
		if (!input.startsWith(prefix))
			return "";
		String stem = input.substring(prefix.length());
		if ("senbonzakura_invis".equals(stem))
			return "senbonzakura";
		return stem.replace("_bladed", "").replace("_unbladed", "");
	}

	/**
	 * Every stem comparison in this class goes through here, so callers may pass raw stored
	 * values.
	 */
	private static String normalizeElement(String raw) {
		return CustomZanpakutoData.normalizeElementId(raw);
	}

	private static boolean isHozukimaru(String stem) {
		return "hozukimaru".equals(normalizeElement(stem));
	}

	private static boolean isShinso(String stem) {
		return "shinso".equals(normalizeElement(stem));
	}

	private static String displayElement(String stem) {
		return CustomZanpakutoData.displayElement(stem);
	}

	private static String bankaiName(String stem) {
		return switch (normalizeElement(stem)) {
			case "zangetsu" -> "Tensa Zangetsu";
			case "nozarashi" -> "Nozarashi";
			case "sakanade" -> "Sakashima Yokoshima Happo Fusagari";
			case "hyorinmaru" -> "Daiguren Hyorinmaru";
			case "senbonzakura" -> "Senbonzakura Kageyoshi";
			case "hozukimaru" -> "Ryumon Hozukimaru";
			case "shinso" -> "Kamishini no Yari";
			default -> displayElement(stem);
		};
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (message == null || message.isEmpty())
			return;
		// The true flag shows the text on the action bar instead of in chat.
		player.sendSystemMessage(Component.literal(message), true);
	}
}
