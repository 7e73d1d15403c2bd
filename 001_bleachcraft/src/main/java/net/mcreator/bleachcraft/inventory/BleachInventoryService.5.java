package net.mcreator.bleachcraft.inventory;
import java.util.Locale;
import java.util.function.IntUnaryOperator;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.ElementRollPayload;
import net.mcreator.bleachcraft.reroll.RerollService;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BleachInventoryService {

	public static final class Result {
		private final CompoundTag snapshot;
		private final String message;

		public Result(CompoundTag snapshot, String message) {
			// A null snapshot becomes an empty tag so getSnapshot never returns null; callers get
			// a copy and cannot change the stored tag.
			this.snapshot = snapshot == null ? new CompoundTag() : snapshot;
			this.message = message;
		}

		public CompoundTag getSnapshot() {
			return snapshot.copy();
		}

		public String getMessage() {
			return this.message;
		}
	}

	public static Result deleteElement(ServerPlayer player, int slotIndex) {
		BleachInventoryData data = getData(player);
		// Data is fetched before the null check so even the invalid-player result carries a
		// snapshot, serialised without registry access.
		if (player == null)
			return new Result(data.toNbt(null), "Invalid player.");

		BleachInventoryData.ElementSlot removed = ElementBagRules.clear(data.getElementStorage(), slotIndex);
		if (removed == null)
			return new Result(data.toNbt(player.registryAccess()), "That slot is empty.");

		returnStoredWeapon(player, removed);
		String race = ElementBagRules.raceKey(removed.getRace(), removed.getElementId());
		String name = removed.getElementId().isEmpty() ? safeItemId(removed.getWeapon())
				: ElementBagRules.displayName(bagLabId(race, removed.getElementId()));
		return saveAndResult(player, data, "Released " + name + ".");
	}

	public static Result reorderElement(ServerPlayer player, int fromIndex, int toIndex) {
		BleachInventoryData data = getData(player);
		if (player == null)
			return new Result(data.toNbt(null), "Invalid player.");

		int capacity = getElementCapacity(data);
		if (fromIndex < 0 || fromIndex >= capacity || toIndex < 0 || toIndex >= capacity)
			return new Result(data.toNbt(player.registryAccess()), "Invalid element storage index.");
		if (fromIndex == toIndex)
			return new Result(data.toNbt(player.registryAccess()), null);

		ElementBagRules.swap(data.getElementStorage(), fromIndex, toIndex);
		return saveAndResult(player, data, null);
	}

	/**
	 * Settles the pending element roll for the player's current race: "accept"
	 * applies it, "deny" discards it, and "store" puts it into the given bag slot,
	 * handing back any weapon stored there.
	 */
	public static Result decideElementRoll(ServerPlayer player, String decisionRaw, int slot) {
		BleachInventoryData data = getData(player);
		if (player == null)
			return new Result(data.toNbt(null), "Invalid player.");

		String race = elementRollRace(player);
		BleachInventoryData.PendingElementRoll pending = data.getPendingElementRoll();
		// A roll only counts for the race it was made under; after a race change the stored roll
		// is treated as absent rather than applied to the new race.
		if (pending == null || !race.equals(pending.race()))
			return new Result(data.toNbt(player.registryAccess()), "There is no roll waiting.");

		String name = ElementBagRules.displayName(bagLabId(race, pending.elementId()));
		// The decision is matched case-insensitively after trimming; null counts as an unknown
		// decision.
		String decision = decisionRaw == null ? "" : decisionRaw.trim().toLowerCase(Locale.ROOT);

		switch (decision) {
			case "accept" -> {
				RerollService.Result applied = RerollService.applyOutcome(player,
						RerollService.pendingOutcome(player, pending.elementId(), pending.rarity(), pending.seed()));
				if (!applied.ok())
					return new Result(data.toNbt(player.registryAccess()), applied.message());
				// Reload after applying the outcome so a stale copy isn't written back.
				BleachInventoryData fresh = getData(player);
				fresh.setPendingElementRoll(null);
				return saveWeaponAndResult(player, fresh, name + " is yours now.");
			}
			case "deny" -> {
				data.setPendingElementRoll(null);
				return saveAndResult(player, data, "Let " + name + " go.");
			}
			case "store" -> {
				int capacity = getElementCapacity(data);
				if (capacity <= 0)
					return new Result(data.toNbt(player.registryAccess()), "You have no Element Bag.");
				if (slot < 0 || slot >= capacity)
					return new Result(data.toNbt(player.registryAccess()), "That slot is locked.");

				// Storing into an occupied slot replaces it, so any weapon held there goes back to
				// the player first rather than being lost.
				BleachInventoryData.ElementSlot occupant = ElementBagRules.get(data.getElementStorage(), slot);
				if (occupant != null)
					returnStoredWeapon(player, occupant);
				// The stored element carries no weapon; only the element id and race are kept.
				ElementBagRules.put(data.getElementStorage(), slot, new BleachInventoryData.ElementSlot(
						bagLabId(race, pending.elementId()), race, ItemStack.EMPTY));
				data.setPendingElementRoll(null);
				return saveAndResult(player, data, name + " is in bag slot " + (slot + 1) + ".");
			}
			default -> {
				return new Result(data.toNbt(player.registryAccess()), "Unknown decision.");
			}
		}
	}

	/**
	 * Buy the next element slot at the price {@link ElementBagRules#price} gives
	 * for the current capacity. With no capacity yet, the purchase grants the bag
	 * itself.
	 */
	public static Result buyElementBagSlot(ServerPlayer player) {
		BleachInventoryData data = getData(player);
		if (player == null)
			return new Result(data.toNbt(null), "Invalid player.");

		int slots = getElementCapacity(data);
		long price = ElementBagRules.price(slots);
		// A negative price marks the bag as already at full size.
		if (price < 0)
			return new Result(data.toNbt(player.registryAccess()), "The bag has every slot.");

		if (!player.isCreative()) {
			// The balance check runs before spend so a short wallet is refused without calling
			// spend; a failed spend is refused the same way.
			if (Souls.get(player) < price || !Souls.spend(player, price))
				return new Result(data.toNbt(player.registryAccess()), "Not enough souls (" + price + " needed).");
		}

		// With no capacity the first purchase grants the bag item itself; every later purchase
		// adds one storage slot.
		if (slots <= 0) {
			setVirtualCount(data, "item:element_bag", 1);
			return saveAndResult(player, data, "You have the Element Bag.");
		}

		setVirtualCount(data, "item:element_bag_storage", getVirtualCount(data, "item:element_bag_storage") + 1);
		return saveAndResult(player, data, "Bag slot " + getElementCapacity(data) + " is open.");
	}

	private static void returnStoredWeapon(ServerPlayer player, BleachInventoryData.ElementSlot slot) {
		ItemStack weapon = slot == null ? ItemStack.EMPTY : slot.getWeapon();
		if (weapon.isEmpty())
			return;

		ItemStack returned = weapon.copy();
		// If the inventory cannot take the whole stack, the remainder left in the copy is dropped
		// at the player's feet so the weapon is never lost.
		if (!player.getInventory().add(returned) && !returned.isEmpty())
			player.drop(returned, false);
	}

	private static String bagLabId(String race, String elementId) {
		String id = ElementRollPayload.labId(race, elementId);
		// When the lab id comes back empty, the trimmed lower-case element id is used instead, and
		// a null element id becomes an empty string.
		return id.isEmpty() ? (elementId == null ? "" : elementId.trim().toLowerCase(Locale.ROOT)) : id;
	}

	public static Result dropInventorySlot(ServerPlayer player, int slotIndex) {
		BleachInventoryData data = getData(player);
		if (player == null)
			return new Result(data.toNbt(null), "Invalid player.");
		if (slotIndex < 0 || slotIndex >= player.getInventory().getContainerSize())
			return new Result(data.toNbt(player.registryAccess()), "Invalid inventory slot.");

		ItemStack stack = player.getInventory().getItem(slotIndex);
		if (stack.isEmpty())
			return new Result(data.toNbt(player.registryAccess()), "That slot is empty.");

		String name = safeItemId(stack);
		int count = stack.getCount();
		// A copy is dropped before the slot is cleared, so the dropped entity does not share the
		// stack that is being emptied.
		player.drop(stack.copy(), false);
		player.getInventory().setItem(slotIndex, ItemStack.EMPTY);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		return new Result(data.toNbt(player.registryAccess()), "Dropped " + count + "x " + name + ".");
	}

	public static Result moveInventorySlot(ServerPlayer player, int slotIndex) {
		BleachInventoryData data = getData(player);
		if (player == null)
			return new Result(data.toNbt(null), "Invalid player.");
		if (slotIndex < 0 || slotIndex >= player.getInventory().getContainerSize())
			return new Result(data.toNbt(player.registryAccess()), "Invalid inventory slot.");

		ItemStack source = player.getInventory().getItem(slotIndex);
		if (source.isEmpty())
			return new Result(data.toNbt(player.registryAccess()), "That slot is empty.");

		// Slots 0 to 8 are the hotbar and 9 to 35 the main inventory; the move always goes to the
		// other section.
		boolean sourceIsHotbar = slotIndex < 9;
		int targetStart = sourceIsHotbar ? 9 : 0;
		int targetEnd = Math.min(sourceIsHotbar ? 36 : 9, player.getInventory().getContainerSize());
		String targetName = sourceIsHotbar ? "inventory" : "hotbar";

		// The first pass only tops up matching stacks that have room; empty slots are left for the
		// second pass so partial stacks fill first.
		for (int i = targetStart; i < targetEnd && !source.isEmpty(); i++) {
			ItemStack target = player.getInventory().getItem(i);
			if (target.isEmpty())
				continue;
			if (!ItemStack.isSameItemSameComponents(source, target))
				continue;

			int room = target.getMaxStackSize() - target.getCount();
			if (room <= 0)
				continue;

			int transfer = Math.min(room, source.getCount());
			target.grow(transfer);
			source.shrink(transfer);
		}

		if (!source.isEmpty()) {
			for (int i = targetStart; i < targetEnd; i++) {
				if (!player.getInventory().getItem(i).isEmpty())
					continue;
				player.getInventory().setItem(i, source.copy());
				source.setCount(0);
				break;
			}
		}

		// Whatever did not fit is written back to the source slot, so a partial move keeps the
		// leftover where it was.
		if (!source.isEmpty()) {
			player.getInventory().setItem(slotIndex, source);
			player.getInventory().setChanged();
			player.containerMenu.broadcastChanges();
			return new Result(data.toNbt(player.registryAccess()), "No room in " + targetName + ".");
		}

		player.getInventory().setItem(slotIndex, ItemStack.EMPTY);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		return new Result(data.toNbt(player.registryAccess()), null);
	}

	public static Result swapInventorySlots(ServerPlayer player, int fromSlot, int toSlot) {
		BleachInventoryData data = getData(player);
		if (player == null)
			return new Result(data.toNbt(null), "Invalid player.");
		int size = player.getInventory().getContainerSize();
		if (fromSlot < 0 || fromSlot >= size || toSlot < 0 || toSlot >= size)
			return new Result(data.toNbt(player.registryAccess()), "Invalid inventory slot.");
		if (fromSlot == toSlot)
			return new Result(data.toNbt(player.registryAccess()), null);

		ItemStack source = player.getInventory().getItem(fromSlot);
		ItemStack target = player.getInventory().getItem(toSlot);
		if (source.isEmpty())
			return new Result(data.toNbt(player.registryAccess()), "Source slot is empty.");

		// Three cases: move into an empty slot, merge into a matching stack with room, or
		// otherwise swap the two stacks.
		if (target.isEmpty()) {
			player.getInventory().setItem(toSlot, source.copy());
			player.getInventory().setItem(fromSlot, ItemStack.EMPTY);
		} else if (ItemStack.isSameItemSameComponents(source, target)) {
			int room = target.getMaxStackSize() - target.getCount();
			if (room > 0) {
				int transfer = Math.min(room, source.getCount());
				target.grow(transfer);
				source.shrink(transfer);
				// A partial merge leaves the shrunken source in place; only a fully merged source
				// clears its slot.
				if (source.isEmpty()) {
					player.getInventory().setItem(fromSlot, ItemStack.EMPTY);
				}
			} else {
				// Target stack is full, fall back to a plain swap
				player.getInventory().setItem(fromSlot, target.copy());
				player.getInventory().setItem(toSlot, source.copy());
			}
		} else {
			player.getInventory().setItem(fromSlot, target.copy());
			player.getInventory().setItem(toSlot, source.copy());
		}

		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		return new Result(data.toNbt(player.registryAccess()), null);
	}

	public static Result deleteItem(ServerPlayer player, String kind, String key) {
		BleachInventoryData data = getData(player);
		if (player == null)
			return new Result(data.toNbt(null), "Invalid player.");

		Result result;
		// The kind is matched case-insensitively after trimming; null or unknown kinds are
		// refused.
		String normalizedKind = kind == null ? "" : kind.trim().toUpperCase(Locale.ROOT);
		switch (normalizedKind) {
			case "VIRTUAL" -> result = deleteVirtualItem(player, data, key);
			case "PHYSICAL" -> result = deletePhysicalItem(player, data, key);
			case "GEAR_OWNED" -> result = deleteOwnedGear(player, data, key);
			default -> result = new Result(data.toNbt(player.registryAccess()), "Cannot delete this item type.");
		}
		return result;
	}

	public static void setWeaponSlot(ServerPlayer player, ItemStack weapon) {
		if (player == null)
			return;

		BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
		data.setWeaponSlot(weapon == null ? ItemStack.EMPTY : weapon.copy());
		sanitizeVirtualOffhandForWeaponSlot(data);
		BleachInventoryStorage.save(player, data);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	public static ItemStack getWeaponSlot(ServerPlayer player) {
		if (player == null)
			return ItemStack.EMPTY;
		return BleachInventoryStorage.loadOrCreate(player).getWeaponSlot().copy();
	}

	public static void setOffhandWeaponSlot(ServerPlayer player, ItemStack weapon) {
		if (player == null)
			return;

		BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
		data.setOffhandWeaponSlot(weapon == null ? ItemStack.EMPTY : weapon.copy());
		BleachInventoryStorage.save(player, data);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	public static ItemStack getOffhandWeaponSlot(ServerPlayer player) {
		if (player == null)
			return ItemStack.EMPTY;
		return BleachInventoryStorage.loadOrCreate(player).getOffhandWeaponSlot().copy();
	}

	public static boolean sanitizeVirtualOffhandForWeaponSlot(BleachInventoryData data) {
		return false;
	}

	public static void syncCustomZanpakutoElementTag(ServerPlayer player) {
		if (player == null)
			return;
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null)
			return;

		String race = getPlayerRace(variables);
		String elementId = CustomZanpakutoData.normalizeElementId(getCurrentElementId(variables, race));
		if (elementId.isEmpty())
			return;

		BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
		boolean changed = false;

		ItemStack weaponSlot = data.getWeaponSlot();
		// Only custom or custom-encoded weapons take the player's current element; other items in
		// the slot are untouched.
		if (!weaponSlot.isEmpty() && (CustomZanpakutoData.isCustomItem(weaponSlot) || CustomZanpakutoData.isCustomEncoded(weaponSlot))) {
			CustomZanpakutoData.setElementId(weaponSlot, elementId);
			CustomZanpakutoData.enforceElementPresetLocks(weaponSlot);
			data.setWeaponSlot(weaponSlot.copy());
			changed = true;
		}

		for (BleachInventoryData.ElementSlot slot : data.getElementStorage()) {
			if (slot == null)
				continue;
			ItemStack stored = slot.getWeapon();
			if (stored.isEmpty() || (!CustomZanpakutoData.isCustomItem(stored) && !CustomZanpakutoData.isCustomEncoded(stored)))
				continue;
			// The slot's own element id wins; the id stored on the weapon is only a fallback, and
			// slots with neither are left alone.
			String storedElement = CustomZanpakutoData.normalizeElementId(slot.getElementId());
			if (storedElement.isEmpty())
				storedElement = CustomZanpakutoData.normalizeElementId(CustomZanpakutoData.getElementId(stored));
			if (storedElement.isEmpty())
				continue;
			CustomZanpakutoData.setElementId(stored, storedElement);
			CustomZanpakutoData.enforceElementPresetLocks(stored);
			slot.setElementId(storedElement);
			slot.setWeapon(stored.copy());
			changed = true;
		}

		// Nothing is saved or sent unless at least one weapon was updated.
		if (changed) {
			BleachInventoryStorage.save(player, data);
			BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		}
	}

	private static boolean canUseVirtualCatalog(ServerPlayer player) {
		// Creative players and server operators may use the virtual catalog.
		return player != null && (player.isCreative() || player.createCommandSourceStack().getServer().getPlayerList().isOp(new NameAndId(player.getGameProfile())));
	}

	private static Result grantPhysicalCatalogItem(ServerPlayer player, BleachInventoryData data, BleachVirtualItemCatalog.Entry entry, int requestedAmount) {
		Identifier itemId = BleachInventoryWhitelist.parseItemId(entry.getIconItemId());
		if (itemId == null) {
			return new Result(data.toNbt(player.registryAccess()), "Invalid catalog weapon item.");
		}

		Item item = BuiltInRegistries.ITEM.getValue(itemId);
		if (item == null || item == Items.AIR) {
			return new Result(data.toNbt(player.registryAccess()), "Unknown catalog weapon item.");
		}

		// An explicit request wins; otherwise the entry's grant count is used, at least one. The
		// result is then held to 1..64, so a request of 200 grants at most 64.
		int amount = requestedAmount > 0 ? requestedAmount : Math.max(1, entry.getGrantCount());
		amount = Math.max(1, Math.min(64, amount));
		int stackLimit = Math.max(1, new ItemStack(item).getMaxStackSize());

		// Insert in stack-sized batches; whatever doesn't fit is reported, not dropped.
		int inserted = insertCatalogBatches(amount, stackLimit, batch -> {
			ItemStack moving = new ItemStack(item, batch);
			player.getInventory().add(moving);
			return moving.getCount();
		});
		if (inserted > 0) {
			player.getInventory().setChanged();
			player.containerMenu.broadcastChanges();
		}
		String suffix = inserted < amount ? " (inventory full)." : ".";
		return openSnapshot(player, "Granted " + inserted + "x " + entry.getDisplayName() + suffix);
	}

	/**
	 * Hands {@code amount} items over in batches of at most {@code stackLimit},
	 * returning the count actually accepted. {@code insertRemainder} inserts
	 * one batch and reports how much is left over. A batch that is not fully
	 * accepted ends the grant.
	 */
	public static int insertCatalogBatches(int amount, int stackLimit, IntUnaryOperator insertRemainder) {
		// Negative amounts count as zero and a stackLimit below one is raised to one, so the loop
		// always makes progress or exits.
		int remaining = Math.max(0, amount);
		int maxBatch = Math.max(1, stackLimit);
		int inserted = 0;
		while (remaining > 0) {
			int batch = Math.min(remaining, maxBatch);
			// The operator returns the leftover count, clamped into 0..batch so a bad return
			// cannot make accepted negative or exceed the batch. Example: amount 100, stackLimit
			// 64 gives a batch of 64; if 10 come back, 54 are counted and the loop stops.
			int remainder = Math.max(0, Math.min(batch, insertRemainder.applyAsInt(batch)));
			int accepted = batch - remainder;
			inserted += accepted;
			remaining -= accepted;
			// Stopping on any remainder means a partly full inventory ends the grant instead of
			// retrying; stopping on zero accepted keeps the loop from spinning when nothing fits.
			if (remainder > 0 || accepted == 0)
				break;
		}
		return inserted;
	}

	/* ---------- Element Reroll: server-roll + decide ---------- */

	private static Result useElementReroll(ServerPlayer player, BleachInventoryData data) {
		String race = elementRollRace(player);
		int count = getVirtualCount(data, "item:element_reroll");
		BleachInventoryData.PendingElementRoll waiting = data.getPendingElementRoll();

		// A roll is already waiting: resend it instead of rolling again.
		if (waiting != null && race.equals(waiting.race())) {
			PacketDistributor.sendToPlayer(player, rollPayload(waiting, count, true));
			return new Result(data.toNbt(player.registryAccess()), "Your roll is waiting for a decision.");
		}

		String previous = currentElementLabId(player, race);
		if (count < 1) {
			String message = "No element rerolls available.";
			PacketDistributor.sendToPlayer(player, ElementRollPayload.refused(race, 0, previous, message));
			return new Result(data.toNbt(player.registryAccess()), message);
		}

		RerollService.Result reroll = RerollService.rollElement(player);
		if (!reroll.ok() || reroll.outcome() == null) {
			// A refused roll spends nothing, so the charge stays in the bag.
			PacketDistributor.sendToPlayer(player, ElementRollPayload.refused(race, count, previous, reroll.message()));
			return new Result(data.toNbt(player.registryAccess()), reroll.message());
		}

		// The charge is taken only after a successful roll, and creative players keep theirs.
		if (!player.isCreative())
			setVirtualCount(data, "item:element_reroll", Math.max(0, count - 1));

		RerollService.Outcome outcome = reroll.outcome();
		BleachInventoryData.PendingElementRoll pending = new BleachInventoryData.PendingElementRoll(race,
				outcome.resultId(), outcome.rarity().id(), outcome.seed(), previous);
		data.setPendingElementRoll(pending);
		// The count is read again so the client sees the value after the charge was spent.
		PacketDistributor.sendToPlayer(player, rollPayload(pending, getVirtualCount(data, "item:element_reroll"), false));
		return saveAndResult(player, data, "Element Reroll used: decide on the roll.");
	}

	private static ElementRollPayload rollPayload(BleachInventoryData.PendingElementRoll pending, int rerollsLeft, boolean resumed) {
		return new ElementRollPayload(pending.race(), bagLabId(pending.race(), pending.elementId()),
				pending.rarity(), pending.seed(), rerollsLeft, pending.previousId(), "", resumed);
	}

	private static String elementRollRace(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// Without player variables the roll race falls back to shinigami.
		return variables == null ? "shinigami" : ElementRollPayload.labRace(variables.Race, variables.Rank, variables.ArrancarStage);
	}

	private static String currentElementLabId(ServerPlayer player, String race) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null)
			return "";

		String current = switch (race) {
			// A quincy without a Schrift has no current element, so the lab id is built from an
			// empty string.
			case "quincy" -> variables.Schrift ? variables.CurrentSchrift : "";
			case "hollow" -> variables.CurrentResurreccion;
			default -> variables.CurrentShikai;
		};
		return ElementRollPayload.labId(race, current);
	}

	/* ---------- Schrift spirit weapons ---------- */

	private static Result rerollQuincySpiritWeapon(ServerPlayer player, BleachInventoryData data, String contextRaw) {
		Result wallet = weaponLockResult(player, data);
		if (wallet != null)
			return wallet;

		String context = contextRaw == null ? "" : contextRaw.trim().toLowerCase(Locale.ROOT);
		if ("melee".equals(context))
			return rerollQuincyMeleeSpiritWeapon(player, data);
		return rerollQuincyRangedSpiritWeapon(player, data);
	}

}
