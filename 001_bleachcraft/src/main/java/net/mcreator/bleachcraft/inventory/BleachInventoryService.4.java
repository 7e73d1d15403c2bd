package net.mcreator.bleachcraft.inventory;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ReiHealthHandler;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.reroll.RerollService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * All equip and unequip operations go through here. Owned gear is counted as virtual items under
 * "gear:" keys: equipping takes one copy and unequipping gives one back.
 */
public final class BleachInventoryService {

	public static final class Result {
		private final CompoundTag snapshot;
		private final String message;

		public Result(CompoundTag snapshot, String message) {
			// A null snapshot becomes an empty tag, so callers never need to null-check it. The
			// getter returns copies, which keeps this instance unmodified.
			this.snapshot = snapshot != null ? snapshot : new CompoundTag();
			this.message = message;
		}

		public CompoundTag getSnapshot() {
			return this.snapshot.copy();
		}

		public String getMessage() {
			return this.message;
		}
	}

	public static Result equipGearSlot(ServerPlayer player, String slotRaw, String gearIdRaw) {
		// The data is loaded before the null check so the invalid-player result still carries a
		// snapshot, serialised with no registry access.
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}

		String slot = normalizeSlot(slotRaw);
		String gearId = normalizeGearIdValue(gearIdRaw);
		if (slot == null || gearId == null) {
			return new Result(data.toNbt(player.registryAccess()), "Invalid slot or gear id.");
		}

		if (isOutfit(gearId)) {
			return new Result(data.toNbt(player.registryAccess()), "Use the outfit slot for this gear.");
		}

		String requiredSlot = requiredSlotForGear(gearId);
		if (requiredSlot == null) {
			return new Result(data.toNbt(player.registryAccess()), "Unknown wardrobe gear.");
		}
		if (!requiredSlot.equals(slot)) {
			return new Result(data.toNbt(player.registryAccess()), "This gear can only be equipped in the " + requiredSlot + " slot.");
		}
		if (isOutfitBlockingSlot(data, slot)) {
			return new Result(data.toNbt(player.registryAccess()), "Unequip your outfit before equipping gear in the " + slot + " slot.");
		}

		String virtualKey = "gear:" + gearId;
		int owned = getVirtualCount(data, virtualKey);
		if (owned < 1) {
			return new Result(data.toNbt(player.registryAccess()), "You don't own this gear piece.");
		}

		// Equipping consumes one owned copy, and the replaced piece is refunded one. For example,
		// owning 2 of A with B equipped, equipping A leaves A at 1 and B at its count plus 1.
		setVirtualCount(data, virtualKey, owned - 1);

		String oldGear = data.getGearSlots().get(slot);
		if (oldGear != null && !oldGear.isEmpty()) {
			// Stored ids may be older aliases, so they are normalised before the refund. Otherwise
			// the refund would go to a separate counter.
			String oldKey = "gear:" + normalizeGearIdAlias(oldGear);
			setVirtualCount(data, oldKey, getVirtualCount(data, oldKey) + 1);
		}

		data.getGearSlots().put(slot, gearId);
		syncLegacyGearType(player, data);
		Result result = saveAndResult(player, data, "Equipped " + gearId + " in slot " + slot + ".");
		// HP is recomputed only after the save, since gear can change the health that is derived
		// from rei.
		ReiHealthHandler.applyHpFromRei(player, false);
		return result;
	}

	public static Result equipGearAutoSlot(ServerPlayer player, String gearIdRaw) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		String gearId = normalizeGearIdValue(gearIdRaw);
		if (gearId == null || gearId.isEmpty()) {
			return new Result(data.toNbt(player.registryAccess()), "Invalid gear id.");
		}
		if (isOutfit(gearId)) {
			return equipOutfit(player, gearId);
		}
		String slot = requiredSlotForGear(gearId);
		if (slot == null) {
			return new Result(data.toNbt(player.registryAccess()), "No valid gear slot found for " + gearId + ".");
		}
		// The slot is derived from the gear itself, so the slot-match check in equipGearSlot
		// always passes on this path.
		return equipGearSlot(player, slot, gearId);
	}

	public static Result unequipSlot(ServerPlayer player, String slotRaw) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}

		String slot = normalizeSlot(slotRaw);
		if (slot == null) {
			return new Result(data.toNbt(player.registryAccess()), "Invalid slot.");
		}

		String gear = data.getGearSlots().get(slot);
		if (gear != null && !gear.isEmpty()) {
			String virtualKey = "gear:" + normalizeGearIdAlias(gear);
			setVirtualCount(data, virtualKey, getVirtualCount(data, virtualKey) + 1);
		}

		// The slot is removed even when it was already empty, so the call is idempotent and the
		// legacy gear type is still resynced.
		data.getGearSlots().remove(slot);
		syncLegacyGearType(player, data);
		Result result = saveAndResult(player, data, "Unequipped slot " + slot + ".");
		ReiHealthHandler.applyHpFromRei(player, false);
		return result;
	}

	public static Result unequipAll(ServerPlayer player) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}

		for (Map.Entry<String, String> entry : data.getGearSlots().entrySet()) {
			String gear = entry.getValue();
			if (gear == null || gear.isEmpty()) {
				continue;
			}
			String virtualKey = "gear:" + normalizeGearIdAlias(gear);
			setVirtualCount(data, virtualKey, getVirtualCount(data, virtualKey) + 1);
		}

		String outfit = data.getOutfitEquipped();
		if (outfit != null && !outfit.isEmpty()) {
			// The outfit is refunded through the same virtual counter as the gear pieces, using
			// the key "gear:" plus the normalised id.
			String virtualKey = "gear:" + normalizeGearIdAlias(outfit);
			setVirtualCount(data, virtualKey, getVirtualCount(data, virtualKey) + 1);
		}

		data.getGearSlots().clear();
		data.setOutfitEquipped("");
		syncLegacyGearType(player, data);
		Result result = saveAndResult(player, data, "Cleared all gear and outfit.");
		ReiHealthHandler.applyHpFromRei(player, false);
		return result;
	}

	public static Result equipOutfit(ServerPlayer player, String outfitIdRaw) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}

		String outfitId = normalizeGearIdValue(outfitIdRaw);
		if (outfitId == null) {
			return new Result(data.toNbt(player.registryAccess()), "Invalid outfit id.");
		}
		if (!isOutfit(outfitId)) {
			return new Result(data.toNbt(player.registryAccess()), "This gear is not an outfit.");
		}

		String virtualKey = "gear:" + outfitId;
		int owned = getVirtualCount(data, virtualKey);
		if (owned < 1) {
			return new Result(data.toNbt(player.registryAccess()), "You don't own this outfit.");
		}

		setVirtualCount(data, virtualKey, owned - 1);

		String oldOutfit = data.getOutfitEquipped();
		if (oldOutfit != null && !oldOutfit.isEmpty()) {
			String oldKey = "gear:" + normalizeGearIdAlias(oldOutfit);
			setVirtualCount(data, oldKey, getVirtualCount(data, oldKey) + 1);
		}

		// Auto-unequip gear pieces blocked by this outfit.
		unequipGearBlockedByOutfit(data);

		data.setOutfitEquipped(outfitId);
		syncLegacyGearType(player, data);
		Result result = saveAndResult(player, data, "Equipped outfit " + outfitId + ".");
		ReiHealthHandler.applyHpFromRei(player, false);
		return result;
	}

	public static Result unequipOutfit(ServerPlayer player) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}

		String oldOutfit = data.getOutfitEquipped();
		if (oldOutfit == null || oldOutfit.isEmpty()) {
			return new Result(data.toNbt(player.registryAccess()), "No outfit equipped.");
		}

		String virtualKey = "gear:" + normalizeGearIdAlias(oldOutfit);
		setVirtualCount(data, virtualKey, getVirtualCount(data, virtualKey) + 1);
		data.setOutfitEquipped("");
		syncLegacyGearType(player, data);
		Result result = saveAndResult(player, data, "Outfit unequipped.");
		ReiHealthHandler.applyHpFromRei(player, false);
		return result;
	}

	public static Result equipWeaponFromHand(ServerPlayer player) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		Result locked = weaponLockResult(player, data);
		if (locked != null) {
			return locked;
		}
		// Swapping is refused while a weapon is drawn, since the live drawn stack and the stored
		// slot would then disagree.
		Result drawnLock = drawnWeaponSwapResult(player, data);
		if (drawnLock != null) {
			return drawnLock;
		}

		ItemStack held = player.getMainHandItem();
		if (held.isEmpty()) {
			return new Result(data.toNbt(player.registryAccess()), "Main hand is empty.");
		}
		if (!BleachInventoryWhitelist.isWeapon(held)) {
			return new Result(data.toNbt(player.registryAccess()), "That item is not a valid BleachCraft weapon.");
		}

		ItemStack slotItem = data.getWeaponSlot();
		if (BleachInventoryWhitelist.isAwakenedWeapon(slotItem)) {
			return new Result(data.toNbt(player.registryAccess()), "Seal your weapon first.");
		}
		// Awakened weapons and conjured spirit bows are pinned to the slot. They can only leave
		// through their own mechanics.
		if (SpiritBowItem.isSpiritBow(slotItem)) {
			return new Result(data.toNbt(player.registryAccess()), "A conjured spirit bow cannot leave the weapon slot.");
		}

		data.setWeaponSlot(held.copy());
		syncCurrentElementFromCustomWeapon(player, data.getWeaponSlot());
		// The previous slot item goes to the main hand, so nothing is dropped. The held stack is
		// copied into the slot before the hand is overwritten.
		player.setItemInHand(InteractionHand.MAIN_HAND, slotItem.isEmpty() ? ItemStack.EMPTY : slotItem.copy());
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();

		return saveWeaponAndResult(player, data, "Weapon equipped to slot.");
	}

	public static Result equipOffhandWeaponFromHand(ServerPlayer player) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		Result locked = weaponLockResult(player, data);
		if (locked != null) {
			return locked;
		}
		Result drawnLock = drawnWeaponSwapResult(player, data);
		if (drawnLock != null) {
			return drawnLock;
		}

		ItemStack held = player.getMainHandItem();
		if (held.isEmpty()) {
			return new Result(data.toNbt(player.registryAccess()), "Main hand is empty.");
		}
		if (!BleachInventoryWhitelist.isVirtualOffhandWeaponAllowed(held)) {
			return new Result(data.toNbt(player.registryAccess()), "Only sword-class weapons can go in the offhand slot.");
		}

		ItemStack slotItem = data.getOffhandWeaponSlot();
		// An invalid stored item is refused rather than swapped out, so that the item never lands
		// back in the hand through this path.
		if (!slotItem.isEmpty() && !BleachInventoryWhitelist.isVirtualOffhandWeaponAllowed(slotItem)) {
			return new Result(data.toNbt(player.registryAccess()), "Current offhand slot item is invalid.");
		}

		data.setOffhandWeaponSlot(held.copy());
		player.setItemInHand(InteractionHand.MAIN_HAND, slotItem.isEmpty() ? ItemStack.EMPTY : slotItem.copy());
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();

		return saveWeaponAndResult(player, data, "Offhand weapon equipped to slot.");
	}

	public static Result unequipWeapon(ServerPlayer player) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		Result locked = weaponLockResult(player, data);
		if (locked != null) {
			return locked;
		}
		Result drawnLock = drawnWeaponSwapResult(player, data);
		if (drawnLock != null) {
			return drawnLock;
		}

		ItemStack slotItem = data.getWeaponSlot();
		if (slotItem.isEmpty()) {
			return new Result(data.toNbt(player.registryAccess()), "Weapon slot is empty.");
		}
		if (BleachInventoryWhitelist.isAwakenedWeapon(slotItem)) {
			return new Result(data.toNbt(player.registryAccess()), "Seal your weapon first.");
		}
		if (SpiritBowItem.isSpiritBow(slotItem)) {
			return new Result(data.toNbt(player.registryAccess()), "A conjured spirit bow cannot leave the weapon slot.");
		}

		// This is a swap: whatever is in the main hand goes into the weapon slot, and an empty
		// hand leaves the slot empty.
		ItemStack held = player.getMainHandItem();
		data.setWeaponSlot(held.isEmpty() ? ItemStack.EMPTY : held.copy());
		player.setItemInHand(InteractionHand.MAIN_HAND, slotItem.copy());
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();

		return saveWeaponAndResult(player, data, "Weapon unequipped from slot.");
	}

	public static Result unequipOffhandWeapon(ServerPlayer player) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		Result locked = weaponLockResult(player, data);
		if (locked != null) {
			return locked;
		}
		Result drawnLock = drawnWeaponSwapResult(player, data);
		if (drawnLock != null) {
			return drawnLock;
		}

		ItemStack slotItem = data.getOffhandWeaponSlot();
		if (slotItem.isEmpty()) {
			return new Result(data.toNbt(player.registryAccess()), "Offhand weapon slot is empty.");
		}
		ItemStack held = player.getMainHandItem();
		// Only an empty hand or a sword-class item may take the offhand slot's place. This keeps
		// that slot within the same rule that equipping enforces.
		if (!held.isEmpty() && !BleachInventoryWhitelist.isVirtualOffhandWeaponAllowed(held)) {
			return new Result(data.toNbt(player.registryAccess()), "Main hand must be empty or sword-class to swap with offhand slot.");
		}

		data.setOffhandWeaponSlot(held.isEmpty() ? ItemStack.EMPTY : held.copy());
		player.setItemInHand(InteractionHand.MAIN_HAND, slotItem.copy());
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();

		return saveWeaponAndResult(player, data, "Offhand weapon unequipped from slot.");
	}

	// ── Element bag ────────────────────────────────────────────────────────

	/** Bag capacity granted by the player's bag items. */
	public static int getElementCapacity(BleachInventoryData data) {
		return data == null ? 0 : ElementBagRules.capacity(data.getVirtualItems());
	}

	/**
	 * Files the equipped element and its weapon into the first free bag slot,
	 * leaving the weapon slot empty.
	 */
	public static Result storeCurrentElement(ServerPlayer player) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		Result locked = weaponLockResult(player, data);
		if (locked != null) {
			return locked;
		}

		// Capacity comes from the bag items held as virtual items. Zero means the player has no
		// bag at all.
		int capacity = getElementCapacity(data);
		if (capacity <= 0) {
			return new Result(data.toNbt(player.registryAccess()), "You don't have an Element Bag.");
		}
		// A negative result means every slot below the capacity is taken. For example, with
		// capacity 2 and slots 0 and 1 filled, the result is -1.
		int free = ElementBagRules.firstEmpty(data.getElementStorage(), capacity);
		if (free < 0) {
			return new Result(data.toNbt(player.registryAccess()), "Element storage is full (" + capacity + "/" + capacity + ").");
		}

		ItemStack weapon = data.getWeaponSlot();
		if (weapon.isEmpty()) {
			return new Result(data.toNbt(player.registryAccess()), "Weapon slot is empty - nothing to store.");
		}
		if (BleachInventoryWhitelist.isAwakenedWeapon(weapon)) {
			return new Result(data.toNbt(player.registryAccess()), "Cannot store awakened weapons. Seal your weapon first.");
		}

		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null) {
			return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
		}

		String race = getPlayerRace(variables);
		String elementId = getCurrentElementId(variables, race);

		// While drawn, the slot copy can be out of date. The stack returned by sheathing is the
		// one stored, but only if it is non-empty.
		if (WeaponDrawStateManager.isDrawn(player.getUUID())) {
			ItemStack liveWeapon = WeaponDrawStateManager.setSheathed(player.getUUID());
			if (!liveWeapon.isEmpty()) {
				weapon = liveWeapon;
			}
			variables.WeaponSheathed = true;
			variables.syncPlayerVariables(player);
		}

		ElementBagRules.put(data.getElementStorage(), free,
				new BleachInventoryData.ElementSlot(elementId, race, weapon.copy()));
		data.setWeaponSlot(ItemStack.EMPTY);
		return saveWeaponAndResult(player, data, "Stored element: " + elementId + ".");
	}

	/**
	 * Stores a weapon held in an inventory slot into the element bag.
	 */
	public static Result storeWeaponFromInventory(ServerPlayer player, int inventorySlot) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		Result locked = weaponLockResult(player, data);
		if (locked != null) {
			return locked;
		}

		int capacity = getElementCapacity(data);
		if (capacity <= 0) {
			return new Result(data.toNbt(player.registryAccess()), "You don't have an Element Bag.");
		}
		// The capacity and free-slot checks run before the item checks. A full bag is reported
		// even when the chosen slot is also invalid.
		int free = ElementBagRules.firstEmpty(data.getElementStorage(), capacity);
		if (free < 0) {
			return new Result(data.toNbt(player.registryAccess()), "Element storage is full (" + capacity + "/" + capacity + ").");
		}

		// The bounds are checked against the live container size, so any index the inventory
		// exposes is accepted, including armour and offhand slots.
		if (inventorySlot < 0 || inventorySlot >= player.getInventory().getContainerSize()) {
			return new Result(data.toNbt(player.registryAccess()), "Invalid inventory slot.");
		}
		ItemStack weapon = player.getInventory().getItem(inventorySlot);
		if (weapon.isEmpty()) {
			return new Result(data.toNbt(player.registryAccess()), "That inventory slot is empty.");
		}
		if (!BleachInventoryWhitelist.isWeapon(weapon)) {
			return new Result(data.toNbt(player.registryAccess()), "That item is not a weapon.");
		}
		if (BleachInventoryWhitelist.isAwakenedWeapon(weapon)) {
			return new Result(data.toNbt(player.registryAccess()), "Cannot store awakened weapons. Seal your weapon first.");
		}

		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null) {
			return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
		}

		String race = getPlayerRace(variables);
		String elementId = getCurrentElementId(variables, race);
		// With no equipped element, the item id is used as the element id. This keeps the bag
		// entry from being stored with an empty id.
		if (elementId.isEmpty()) {
			elementId = safeItemId(weapon);
		}

		ElementBagRules.put(data.getElementStorage(), free,
				new BleachInventoryData.ElementSlot(elementId, race, weapon.copy()));
		player.getInventory().setItem(inventorySlot, ItemStack.EMPTY);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		return saveAndResult(player, data, "Stored weapon from inventory: " + safeItemId(weapon) + ".");
	}

	/**
	 * Equips an element from a bag slot: swaps the equipped element (and weapon)
	 * into that slot, observing the element gate of the reroll service.
	 */
	public static Result equipElement(ServerPlayer player, int slotIndex) {
		BleachInventoryData data = getData(player);
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		Result locked = weaponLockResult(player, data);
		if (locked != null) {
			return locked;
		}

		int capacity = getElementCapacity(data);
		// Slots at or beyond the capacity are locked even if they hold data. For example, with
		// capacity 3, index 3 is refused.
		if (slotIndex < 0 || slotIndex >= capacity) {
			return new Result(data.toNbt(player.registryAccess()), "That slot is locked.");
		}
		List<BleachInventoryData.ElementSlot> storage = data.getElementStorage();
		BleachInventoryData.ElementSlot stored = ElementBagRules.get(storage, slotIndex);
		if (stored == null) {
			return new Result(data.toNbt(player.registryAccess()), "That slot is empty.");
		}

		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null) {
			return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
		}

		String race = elementRollRace(player);
		String storedRace = ElementBagRules.raceKey(stored.getRace(), stored.getElementId());
		// An empty stored race means the slot is open to any race. Otherwise the race the player
		// currently rolls elements for must match it exactly.
		if (!storedRace.isEmpty() && !storedRace.equals(race)) {
			return new Result(data.toNbt(player.registryAccess()),
					"Only a " + ElementBagRules.raceName(storedRace) + " can take that.");
		}
		BleachInventoryData.PendingElementRoll pending = data.getPendingElementRoll();
		// A pending roll for the same race must be accepted or declined first. Otherwise equipping
		// would overwrite the element that roll is about to set.
		if (pending != null && race.equals(pending.race())) {
			return new Result(data.toNbt(player.registryAccess()), "Decide on your roll first.");
		}
		if (stored.getElementId().isEmpty()) {
			return new Result(data.toNbt(player.registryAccess()), "That slot holds no element.");
		}
		String gate = RerollService.elementGate(player);
		if (gate != null) {
			return new Result(data.toNbt(player.registryAccess()), gate);
		}

		// Weapons are swapped only when the stored slot carries one.
		boolean swapWeapons = !stored.getWeapon().isEmpty();
		ItemStack slotWeapon = ItemStack.EMPTY;
		if (swapWeapons) {
			// A drawn weapon lives outside the weapon slot. Sheathing it first pulls the live
			// stack back in, so the item that goes into the bag is the real one and not a stale
			// copy.
			if (WeaponDrawStateManager.isDrawn(player.getUUID())) {
				ItemStack liveWeapon = WeaponDrawStateManager.setSheathed(player.getUUID());
				if (!liveWeapon.isEmpty()) {
					data.setWeaponSlot(liveWeapon);
				}
				variables.WeaponSheathed = true;
				variables.syncPlayerVariables(player);
			}
			ItemStack currentWeapon = data.getWeaponSlot();
			if (BleachInventoryWhitelist.isAwakenedWeapon(currentWeapon)) {
				return new Result(data.toNbt(player.registryAccess()), "Seal your weapon first.");
			}
			slotWeapon = currentWeapon.copy();
			data.setWeaponSlot(stored.getWeapon().copy());
		}

		// The element being given up is read with the player's own race. The bag entry records the
		// roll race, which can differ from it.
		String held = getCurrentElementId(variables, getPlayerRace(variables));
		String takenId = stored.getElementId();
		String taken = ElementBagRules.displayName(bagLabId(race, takenId));
		// The slot is cleared only when there is neither an element nor a weapon to put back. A
		// weapon-only entry is still kept so the item is not lost.
		ElementBagRules.put(storage, slotIndex, held.isEmpty() && slotWeapon.isEmpty()
				? ElementBagRules.empty()
				: new BleachInventoryData.ElementSlot(held, race, slotWeapon));
		// The bag swap is saved before applyElement runs. That way the reroll service sees the
		// slot already holding the previously equipped element.
		BleachInventoryStorage.save(player, data);

		// Applying the element can rewrite the stored inventory data, so it is re-read afterwards.
		// Saving the stale copy would undo those changes.
		RerollService.Result applied = RerollService.applyElement(player, takenId);
		BleachInventoryData refreshed = getData(player);
		String message = applied.ok() ? taken + " is yours now." : applied.message();
		// Only the main-hand weapon state needs a fresh snapshot when no weapon moved. The
		// exception is a quincy, whose weapon slot can change with the element, so that path also
		// saves weapon state.
		return !swapWeapons && !"quincy".equals(race)
				? saveAndResult(player, refreshed, message)
				: saveWeaponAndResult(player, refreshed, message);
	}
}
