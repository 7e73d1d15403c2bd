package net.mcreator.bleachcraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.SheatheRegistry;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BleachInventoryService {

	/**
	 * One pool entry: the main-hand item id, plus whether the same item must also be in the
	 * offhand.
	 */
	private record QuincySpiritWeaponOutcome(Identifier mainItemId, boolean akimbo) {
		boolean matches(ItemStack main, ItemStack offhand) {
			if (!isItem(main, mainItemId)) {
				return false;
			}
			// Non-akimbo entries match on the main hand alone; akimbo entries also need the
			// offhand check.
			return !akimbo || isAkimboQuincyGlock(main, offhand);
		}
	}

	public static final class Result {
		private final CompoundTag snapshot;
		private final String message;

		public Result(CompoundTag snapshot, String message) {
			// A null snapshot becomes an empty tag, so getSnapshot never returns null.
			this.snapshot = snapshot != null ? snapshot : new CompoundTag();
			this.message = message;
		}

		public CompoundTag getSnapshot() {
			// Callers get a copy; changing it never alters this result.
			return snapshot.copy();
		}

		public String getMessage() {
			return message;
		}
	}

	@FunctionalInterface
	private interface ZanpakutoColorSetter {
		void set(ItemStack stack, String tier, int rgb);
	}

	@FunctionalInterface
	private interface ZanpakutoPartSetter {
		void set(ItemStack stack, String tier, String value);
	}

	public static Result setZanpakutoHandleColor(ServerPlayer player, String tierRaw, int rgb) {
		return setZanpakutoPartColor(player, tierRaw, rgb, "handle", CustomZanpakutoData::setHandleColor);
	}

	public static Result setZanpakutoBladeColor(ServerPlayer player, String tierRaw, int rgb) {
		return setZanpakutoPartColor(player, tierRaw, rgb, "blade", CustomZanpakutoData::setBladeColor);
	}

	private static Result setZanpakutoPartColor(ServerPlayer player, String tierRaw, int rgb, String partName,
			ZanpakutoColorSetter setter) {
		// Recoloring costs 0 rerolls and does not change the weapon type.
		return applyZanpakutoEdit(player, tierRaw, 0,
				(stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, partName),
				"This Zanpakuto " + partName + " cannot be recolored.", (stack, tier) -> setter.set(stack, tier, rgb),
				"Set " + partName + " color.", false);
	}

	public static Result setZanpakutoBase(ServerPlayer player, String tierRaw, String baseRaw) {
		// Race is read inside the lambdas, at check time and at apply time, not captured when this
		// call is made.
		return applyZanpakutoEdit(player, tierRaw, 0, (stack, tier) -> {
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			return CustomZanpakutoData.canRerollCompleteBase(stack, tier, getPlayerRace(variables));
		}, "Unable to change this base Zanpakuto.", (stack, tier) -> {
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			CustomZanpakutoData.setGreatswordBase(stack, tier, baseRaw, false, getPlayerRace(variables));
		}, "Set base Zanpakuto.", true);
	}

	public static Result setZanpakutoType(ServerPlayer player, String tierRaw, String type) {
		return applyZanpakutoEdit(player, tierRaw, 0, (stack, tier) -> !CustomZanpakutoData.isTypeLocked(stack),
				"This Zanpakuto type is locked.", (stack, tier) -> CustomZanpakutoData.setType(stack, tier, type),
				"Set Zanpakuto type.", true);
	}

	public static Result setSheatheType(ServerPlayer player, String typeId) {
		// Data is loaded before the null check so even an invalid player gets a snapshot; toNbt is
		// then given no registry access.
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		AppearanceVariables appearance = AppearanceVariables.get(player);
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (appearance == null || variables == null) {
			return new Result(data.toNbt(player.registryAccess()), "Unable to read sheathe data.");
		}
		if (!canUseSheatheCustomization(variables)) {
			return new Result(data.toNbt(player.registryAccess()), "Sheathe customization is locked.");
		}
		String race = getPlayerRace(variables);
		// A fixed gun stow blocks every sheathe change for Quincy before any other check runs.
		if (isQuincyRace(race) && hasFixedQuincyGunStow(data)) {
			return new Result(data.toNbt(player.registryAccess()), "Gun stow customization is locked.");
		}
		// An unsheathed Quincy bow still saves data and returns, but leaves the sheathe type
		// unchanged.
		if (isQuincyRace(race) && SheatheRegistry.isUnsheathedQuincyBow(data.getWeaponSlot())) {
			return saveAndResult(player, data, "This spirit bow has no visible sheath.");
		}
		// A sheathe forced by the weapon wins over typeId, and is applied even when the requested
		// id is "none".
		SheatheRegistry.Definition forced = SheatheRegistry.forcedForContext(race, data.getWeaponSlot());
		if (forced != null) {
			appearance.SheatheType = forced.getId();
			appearance.SheatheLayout = forced.getLayout();
			appearance.syncAppearance(player);
			return saveAndResult(player, data, forced.getDisplayName() + " is required by this weapon.");
		}
		// Hiding pairs "none" with the "waist" layout so the layout always holds a value.
		if ("none".equals(typeId)) {
			appearance.SheatheType = "none";
			appearance.SheatheLayout = "waist";
			appearance.syncAppearance(player);
			return saveAndResult(player, data, "Sheathe hidden.");
		}
		// Quincy choices depend only on race; other races also filter by the weapon in the slot.
		List<SheatheRegistry.Definition> options = isQuincyRace(race)
				? SheatheRegistry.selectableForRace(race)
				: SheatheRegistry.selectableForContext(race, data.getWeaponSlot());
		SheatheRegistry.Definition chosen = null;
		for (SheatheRegistry.Definition option : options) {
			if (option.getId().equals(typeId)) {
				chosen = option;
				break;
			}
		}
		// An id not in the options, including null, changes nothing.
		if (chosen == null) {
			return new Result(data.toNbt(player.registryAccess()), "That sheathe is not available here.");
		}
		appearance.SheatheType = chosen.getId();
		appearance.SheatheLayout = chosen.getLayout();
		appearance.syncAppearance(player);
		return saveAndResult(player, data, "Set sheathe: " + chosen.getDisplayName() + ".");
	}

	public static Result setSheatheWrapColorDirect(ServerPlayer player, int rgb) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		AppearanceVariables appearance = AppearanceVariables.get(player);
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (appearance == null || variables == null) {
			return new Result(data.toNbt(player.registryAccess()), "Unable to read sheathe data.");
		}
		if (!canUseSheatheCustomization(variables)) {
			return new Result(data.toNbt(player.registryAccess()), "Sheathe customization is locked.");
		}
		// The top byte is dropped, so an ARGB value such as 0xFF336699 stores as R=0x33 (51),
		// G=0x66 (102), B=0x99 (153).
		int color = rgb & 0x00FFFFFF;
		appearance.SheatheWrapR = (color >>> 16) & 0xFF;
		appearance.SheatheWrapG = (color >>> 8) & 0xFF;
		appearance.SheatheWrapB = color & 0xFF;
		appearance.syncAppearance(player);
		return saveAndResult(player, data, "Set sheathe wrap color.");
	}

	/** One selectable Quincy spirit weapon (item id + akimbo flag). */
	public record SpiritWeaponOption(String itemId, boolean akimbo) {
	}

	/**
	 * The Quincy spirit weapons a player can choose from, in pool order (index 0 first).
	 * Select one with {@link #setQuincyRangedSpiritWeapon}.
	 */
	public static List<SpiritWeaponOption> quincyRangedSpiritWeaponOptions() {
		// Options keep pool order, so list index i maps to the pool index taken by
		// setQuincyRangedSpiritWeapon.
		List<SpiritWeaponOption> options = new ArrayList<>();
		for (QuincySpiritWeaponOutcome outcome : QUINCY_RANGED_SPIRIT_WEAPON_POOL) {
			options.add(new SpiritWeaponOption(outcome.mainItemId().toString(), outcome.akimbo()));
		}
		// The returned list cannot be modified.
		return List.copyOf(options);
	}

	/**
	 * Binds the Quincy spirit weapon at {@code index} in
	 * {@link #quincyRangedSpiritWeaponOptions()} to this player and slots it into the
	 * main hand (or both hands for akimbo).
	 */
	public static Result setQuincyRangedSpiritWeapon(ServerPlayer player, int index) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		Result locked = weaponLockResult(player, data);
		if (locked != null) {
			return locked;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null) {
			return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
		}
		if (!"quincy".equals(getPlayerRace(vars))) {
			return new Result(data.toNbt(player.registryAccess()), "Spirit weapons are Quincy-only.");
		}
		// Out-of-range indexes, negatives included, are refused before the pool is indexed.
		if (index < 0 || index >= QUINCY_RANGED_SPIRIT_WEAPON_POOL.length) {
			return new Result(data.toNbt(player.registryAccess()), "That spirit weapon does not exist.");
		}
		QuincySpiritWeaponOutcome picked = QUINCY_RANGED_SPIRIT_WEAPON_POOL[index];
		Item pickedItem = BuiltInRegistries.ITEM.getValue(picked.mainItemId());
		// An id with no registered item is refused, so AIR is never bound as a weapon.
		if (pickedItem == null || pickedItem == Items.AIR) {
			return new Result(data.toNbt(player.registryAccess()),
					"Missing ranged weapon item: " + picked.mainItemId() + ".");
		}

		ItemStack newWeapon = bindOwner(player, new ItemStack(pickedItem));
		// The slot keeps a copy while newWeapon goes to the live drawn weapon, so later edits to
		// one never reach the other.
		data.setWeaponSlot(newWeapon.copy());
		// Akimbo gets its own owner-bound copy so main hand and offhand never share one stack
		// instance; non-akimbo clears any leftover offhand weapon.
		data.setOffhandWeaponSlot(picked.akimbo() ? bindOwner(player, newWeapon.copy()) : ItemStack.EMPTY);
		// Equipping a spirit weapon clears any stored special weapon, and the change is synced
		// before the slot is saved.
		vars.QuincySpecialStoredWeaponNBT = "";
		vars.syncPlayerVariables(player);
		syncLiveDrawnWeapon(player, newWeapon);
		Result out = saveAndResult(player, data,
				picked.akimbo() ? "Akimbo spirit weapon equipped." : "Spirit weapon equipped.");
		// Sent after saving so tracking clients and the player see the slot as saved.
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		return out;
	}

	public static Result setSheatheBaseColorDirect(ServerPlayer player, int rgb) {
		return setSheatheColorDirect(player, rgb, false);
	}

	public static Result setSheatheAccessoryColorDirect(ServerPlayer player, int rgb) {
		return setSheatheColorDirect(player, rgb, true);
	}

	private static Result setSheatheColorDirect(ServerPlayer player, int rgb, boolean accessory) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		AppearanceVariables appearance = AppearanceVariables.get(player);
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (appearance == null || variables == null) {
			return new Result(data.toNbt(player.registryAccess()), "Unable to read sheathe data.");
		}
		if (!canUseSheatheCustomization(variables)) {
			return new Result(data.toNbt(player.registryAccess()), "Sheathe customization is locked.");
		}
		String race = getPlayerRace(variables);
		if (isQuincyRace(race) && hasFixedQuincyGunStow(data)) {
			return new Result(data.toNbt(player.registryAccess()), "Gun stow customization is locked.");
		}
		// The accessory check uses the sheathe type already stored on the appearance, not one
		// passed in.
		if (accessory && !sheatheSupportsAccessory(appearance.SheatheType, race)) {
			return new Result(data.toNbt(player.registryAccess()), "This sheathe has no accessory color.");
		}
		// Alpha is masked off the same way as the wrap color; e.g. 0xFFAABBCC is stored as
		// 0xAABBCC.
		int color = rgb & 0x00FFFFFF;
		if (accessory) {
			setSheatheAccessoryColor(appearance, color);
		} else {
			setSheatheBaseColor(appearance, color);
			// Sheathes without an accessory keep the accessory color in step with the base.
			if (!sheatheSupportsAccessory(appearance.SheatheType, race)) {
				setSheatheAccessoryColor(appearance, color);
			}
		}
		appearance.syncAppearance(player);
		return saveAndResult(player, data, accessory ? "Set sheathe accessory color." : "Set sheathe base color.");
	}

	public static Result setZanpakutoColorLinks(ServerPlayer player, String tierRaw, int mask) {
		// With a null check and empty refusal text, link updates are never refused on part
		// grounds.
		return applyZanpakutoEdit(player, tierRaw, 0, null, "",
				(stack, tier) -> CustomZanpakutoData.setColorLinkMask(stack, tier, mask), "Updated color links.",
				false);
	}

	public static Result setZanpakutoBaseAdmin(ServerPlayer player, String tierRaw, String baseRaw) {
		return setZanpakutoBaseInternal(player, tierRaw, baseRaw, true);
	}

	/**
	 * Sets one Greatsword base on the sealed, shikai and bankai tiers of the editable
	 * Zanpakuto at once, skipping element-locked shikai and bankai tiers.
	 */
	public static Result setAllZanpakutoBasesAdmin(ServerPlayer player, String baseRaw) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		Result locked = weaponLockResult(player, data);
		if (locked != null) {
			return locked;
		}
		ItemStack editable = ensureEditableCustomZanpakuto(player, data, null);
		if (editable.isEmpty()) {
			return new Result(data.toNbt(player.registryAccess()), "No editable sealed Zanpakuto in your sheathe slot.");
		}
		String base = CustomZanpakutoData.normalizeGreatswordBase(baseRaw);
		// The two single-tier bases are refused up front so no tier is half-applied with them.
		if ("ichigo".equals(base)) {
			return new Result(data.toNbt(player.registryAccess()),
					"Ichigo is a sealed-only Greatsword base; set the sealed tier instead.");
		}
		if ("zangetsu".equals(base)) {
			return new Result(data.toNbt(player.registryAccess()),
					"Zangetsu is a Shikai-only Greatsword base; set the shikai tier instead.");
		}
		// Only the race is used from these variables; unlike the single-tier path, there is no
		// separate race-allowed check here, so setGreatswordBase itself decides per tier.
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		String race = getPlayerRace(variables);
		// Stops at the first tier that refuses the base.
		boolean changed = CustomZanpakutoData.setGreatswordBase(editable, "sealed", baseRaw, true, race)
				&& (CustomZanpakutoData.isElementLockedTier(editable, "shikai")
						|| CustomZanpakutoData.setGreatswordBase(editable, "shikai", baseRaw, true, race))
				&& (CustomZanpakutoData.isElementLockedTier(editable, "bankai")
						|| CustomZanpakutoData.setGreatswordBase(editable, "bankai", baseRaw, true, race));
		// A false result may still follow a change on the sealed tier; nothing is saved in that
		// case.
		if (!changed) {
			return new Result(data.toNbt(player.registryAccess()), "Unknown Greatsword base: " + baseRaw + ".");
		}
		data.setWeaponSlot(editable.copy());
		syncLiveDrawnWeapon(player, editable);
		return saveWeaponAndResult(player, data, "Set all Zanpakuto bases to "
				+ CustomZanpakutoData.displayElement(base) + ".");
	}

	private static Result setZanpakutoBaseInternal(ServerPlayer player, String tierRaw, String baseRaw,
			boolean bypassTierGate) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		Result locked = weaponLockResult(player, data);
		if (locked != null) {
			return locked;
		}
		String tier = CustomZanpakutoData.normalizeTier(tierRaw);
		// The admin path skips only the tier unlock gate; the element, tier and race rules below
		// still apply.
		if (!bypassTierGate && !canEditZanpakutoTier(player, tier)) {
			return new Result(data.toNbt(player.registryAccess()), "That Zanpakuto tier is not editable yet.");
		}
		ItemStack editable = ensureEditableCustomZanpakuto(player, data, null);
		if (editable.isEmpty()) {
			return new Result(data.toNbt(player.registryAccess()), "No editable sealed Zanpakuto in your sheathe slot.");
		}
		String elementLock = elementLockedTierRefusal(editable, tier);
		if (elementLock != null) {
			return new Result(data.toNbt(player.registryAccess()), elementLock);
		}
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		String race = getPlayerRace(variables);
		String base = CustomZanpakutoData.normalizeGreatswordBase(baseRaw);
		// Refusal text is chosen by cause: the sealed tier first, then the Shikai-only base, else
		// a sealed-only base.
		if (!CustomZanpakutoData.isGreatswordBaseAllowedForTier(base, tier)) {
			if ("sealed".equals(tier)) {
				return new Result(data.toNbt(player.registryAccess()), "Sealed greatswords are locked to Ichigo.");
			}
			if ("zangetsu".equals(base)) {
				return new Result(data.toNbt(player.registryAccess()),
						"Zangetsu is only available on Shikai Zanpakuto.");
			}
			return new Result(data.toNbt(player.registryAccess()),
					CustomZanpakutoData.displayElement(base) + " is only available on sealed Zanpakuto.");
		}
		if (!CustomZanpakutoData.isGreatswordBaseAllowedForRace(base, race)) {
			return new Result(data.toNbt(player.registryAccess()),
					CustomZanpakutoData.displayElement(base) + " is only available to Shinigami.");
		}
		// A false return here means the normalized name matched no known base.
		if (!CustomZanpakutoData.setGreatswordBase(editable, tier, baseRaw, true, race)) {
			return new Result(data.toNbt(player.registryAccess()), "Unknown Greatsword base: " + baseRaw + ".");
		}
		data.setWeaponSlot(editable.copy());
		syncLiveDrawnWeapon(player, editable);
		return saveWeaponAndResult(player, data, "Set " + CustomZanpakutoData.displayElement(tier)
				+ " Zanpakuto base to " + CustomZanpakutoData.displayElement(base) + ".");
	}

	public static Result rerollZanpakutoBaseColor(ServerPlayer player) {
		// Base color is an alias that rerolls the guard color.
		return rerollZanpakutoGuardColor(player);
	}

	public static Result rerollZanpakutoHighlightsColor(ServerPlayer player) {
		// Highlights always act on the sealed tier, cost 1 reroll and share the blade recolor
		// permission.
		return applyZanpakutoEdit(player, "sealed", 1,
				(stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "blade"),
				"This Zanpakuto blade cannot be recolored.",
				(stack, tier) -> CustomZanpakutoData.rerollHighlightsColor(stack), "Rerolled highlights color.",
				false);
	}

	public static Result rerollZanpakutoWrapColor(ServerPlayer player) {
		// Wrap color is an alias that rerolls the handle color.
		return rerollZanpakutoHandleColor(player);
	}

	public static Result rerollZanpakutoType(ServerPlayer player) {
		return rerollZanpakutoType(player, "sealed");
	}

	public static Result rerollZanpakutoType(ServerPlayer player, String tierRaw) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		Result locked = weaponLockResult(player, data);
		if (locked != null) {
			return locked;
		}
		String tier = CustomZanpakutoData.normalizeTier(tierRaw);
		if (!canEditZanpakutoTier(player, tier)) {
			return new Result(data.toNbt(player.registryAccess()), "That Zanpakuto tier is not editable yet.");
		}
		ItemStack editable = ensureEditableCustomZanpakuto(player, data, null);
		if (editable.isEmpty()) {
			return new Result(data.toNbt(player.registryAccess()), "No editable sealed Zanpakuto in your sheathe slot.");
		}
		// Normalization runs before the lock checks so they see migrated data.
		CustomZanpakutoData.migrateAndNormalize(editable, null);
		String elementLock = elementLockedTierRefusal(editable, tier);
		if (elementLock != null) {
			return new Result(data.toNbt(player.registryAccess()), elementLock);
		}
		// A type-locked weapon is reset to katana and saved without using a reroll.
		if (CustomZanpakutoData.isTypeLocked(editable)) {
			CustomZanpakutoData.setType(editable, tier, "katana");
			data.setWeaponSlot(editable.copy());
			syncLiveDrawnWeapon(player, editable);
			return saveWeaponAndResult(player, data, "Sakanade is locked to Katana type.");
		}
		String nextType = CustomZanpakutoData.nextType(editable, tier);
		// A sealed greatsword is checked before the reroll is spent, so a refusal costs nothing.
		if ("sealed".equals(tier) && "greatsword".equals(nextType)) {
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			if (!"shinigami".equals(getPlayerRace(variables))) {
				return new Result(data.toNbt(player.registryAccess()), "Sealed greatswords are Shinigami-only.");
			}
		}
		// The reroll is consumed only after every refusal check has passed.
		if (!consumeZanpakutoReroll(player, data)) {
			return new Result(data.toNbt(player.registryAccess()), "No Zanpakuto customization rerolls available.");
		}
		CustomZanpakutoData.setType(editable, tier, nextType);
		data.setWeaponSlot(editable.copy());
		syncLiveDrawnWeapon(player, editable);
		return saveWeaponAndResult(player, data,
				"Rerolled Zanpakuto type to " + CustomZanpakutoData.displayType(nextType) + ".");
	}

}
