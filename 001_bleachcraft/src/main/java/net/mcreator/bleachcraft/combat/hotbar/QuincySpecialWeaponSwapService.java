/*
 * Swaps a Quincy's equipped spirit weapon between forms and keeps the weapon it replaced as an NBT
 * string in player variables. The normal toggle goes between a ranged spirit weapon and a melee
 * sword. The Deathdealing Vollstandig path goes between a bow and a staff. Each swap reads the
 * current weapon through currentWeapon, clears the hand item it came from when needed, and writes
 * the replacement with replaceWeapon. replaceWeapon saves the custom inventory, re-draws when the
 * old weapon was drawn, and syncs variables and the weapon slot to clients.
 */
package net.mcreator.bleachcraft.combat.hotbar;

import com.mojang.serialization.DynamicOps;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.inventory.BleachInventoryWhitelist;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoStageDissolve;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class QuincySpecialWeaponSwapService {
	private static final Identifier BAMBIETTA_SWORD_ID = Identifier.fromNamespaceAndPath("bleachcraft",
			"spiritsword_bambietta");
	private static final Identifier DEFAULT_BOW_ID = Identifier.fromNamespaceAndPath("bleachcraft", "bow_spirit_default");
	private static final Identifier DEATHDEALING_BOW_ID = Identifier.fromNamespaceAndPath("bleachcraft",
			"bow_spirit_askin");
	private static final Identifier DEATHDEALING_STAFF_ID = Identifier.fromNamespaceAndPath("bleachcraft",
			"deathdealing_staff");
	private static final Identifier QUINCY_GLOCK_ID = Identifier.fromNamespaceAndPath("bleachcraft", "gun_quincy_glock");
	/**
	 * Custom string keys that bindOwner writes onto every created weapon, to record the owning
	 * player.
	 */
	private static final String OWNER_UUID_TAG = "bc_owner_uuid";
	private static final String OWNER_NAME_TAG = "bc_owner_name";

	private QuincySpecialWeaponSwapService() {
	}

	/**
	 * Records the current ranged weapon and the offhand weapon slot without swapping, so a later
	 * toggle back from the sword restores them. Nothing is stored when the current weapon is not
	 * ranged.
	 */
	public static void rememberRanged(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = player == null ? null : BleachcraftModVariables.get(player);
		if (variables == null)
			return;

		BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
		ItemStack current = currentWeapon(player, variables, data).weapon();
		if (isRangedSpiritWeapon(current)) {
			variables.QuincySpecialStoredWeaponNBT = serializeStored(player, current, data.getOffhandWeaponSlot());
			variables.syncPlayerVariables(player);
		}
	}

	public static void toggle(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
		if (player == null || variables == null)
			return;

		// The Deathdealing Vollstandig state takes precedence over the normal ranged/melee toggle.
		if (isDeathdealingVollstandig(variables)) {
			toggleDeathdealingVollstandig(player, variables);
			return;
		}

		BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
		WeaponSnapshot snapshot = currentWeapon(player, variables, data);
		ItemStack current = snapshot.weapon();

		if (isRangedSpiritWeapon(current)) {
			variables.QuincySpecialStoredWeaponNBT = serializeStored(player, current, data.getOffhandWeaponSlot());
			ItemStack sword = createBambiettaSword(player);
			if (sword.isEmpty()) {
				sendActionBar(player, "Unable to create Quincy melee weapon.");
				return;
			}
			// Clears the hotbar copy when the weapon came from the main hand. This runs before
			// replaceWeapon so the old item is not left in the inventory beside the new one.
			clearMainHandSource(player, data, snapshot);
			replaceWeapon(player, variables, data, sword, ItemStack.EMPTY, snapshot.drawn(), snapshot.drawSlot());
			return;
		}

		if (isBambiettaSword(current)) {
			StoredSpiritWeapon stored = deserializeStored(player, variables.QuincySpecialStoredWeaponNBT);
			ItemStack ranged = stored.main();
			ItemStack offhand = stored.offhand();
			// Falls back to a fresh default bow with no offhand when nothing usable was stored,
			// including an unreadable string or a stored item that is not ranged.
			if (ranged.isEmpty() || !isRangedSpiritWeapon(ranged)) {
				ranged = createDefaultBow(player);
				offhand = ItemStack.EMPTY;
			}
			// The offhand is kept only when both hands hold the Quincy glock. A stored bow with a
			// glock offhand comes back with an empty offhand.
			if (!isAkimboGlock(ranged, offhand)) {
				offhand = ItemStack.EMPTY;
			}
			// The stored string is cleared so a later toggle from a ranged weapon stores the new
			// state instead of reusing this one.
			variables.QuincySpecialStoredWeaponNBT = "";
			clearMainHandSource(player, data, snapshot);
			replaceWeapon(player, variables, data, ranged, offhand, snapshot.drawn(), snapshot.drawSlot());
			return;
		}

		// Reached for an empty hand and for any weapon that is neither ranged nor the sword.
		sendActionBar(player, "Draw or equip a Quincy spirit weapon first.");
	}

	private static void toggleDeathdealingVollstandig(ServerPlayer player,
			BleachcraftModVariables.PlayerVariables variables) {
		BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
		WeaponSnapshot snapshot = currentWeapon(player, variables, data);
		ItemStack current = snapshot.weapon();
		// In battle mode the swapped weapon stays drawn even if it was not drawn before.
		boolean keepDrawn = snapshot.drawn() || variables.BattleMode;

		// Staff to bow: the stored bow is restored when present. A fresh owner-bound Deathdealing
		// bow is created when the stored item is empty, unreadable or itself a staff.
		if (isDeathdealingStaff(current)) {
			ItemStack bow = deserializeStored(player, variables.StoredVollstandigBowNBT).main();
			if (bow.isEmpty() || isDeathdealingStaff(bow)) {
				bow = createDeathdealingBow(player);
			}
			variables.StoredVollstandigBowNBT = "";
			clearMainHandSource(player, data, snapshot);
			replaceWeapon(player, variables, data, bow, ItemStack.EMPTY, keepDrawn, snapshot.drawSlot());
			return;
		}

		if (isSpiritBow(current)) {
			// A bow is stored without an offhand, because the staff form never uses one.
			variables.StoredVollstandigBowNBT = serializeStored(player, current, ItemStack.EMPTY);
			ItemStack staff = createDeathdealingStaff(player);
			if (staff.isEmpty()) {
				sendActionBar(player, "Unable to create Deathdealing staff.");
				return;
			}
			clearMainHandSource(player, data, snapshot);
			replaceWeapon(player, variables, data, staff, ItemStack.EMPTY, keepDrawn, snapshot.drawSlot());
			return;
		}

		if (current.isEmpty()) {
			sendActionBar(player, "Draw or equip a Deathdealing spirit bow first.");
			return;
		}

		// Any other non-empty weapon is also stored and replaced by the staff. Only this branch
		// confirms the staff form on the action bar.
		variables.StoredVollstandigBowNBT = serializeStored(player, current, ItemStack.EMPTY);
		ItemStack staff = createDeathdealingStaff(player);
		if (staff.isEmpty()) {
			sendActionBar(player, "Unable to create Deathdealing staff.");
			return;
		}
		clearMainHandSource(player, data, snapshot);
		replaceWeapon(player, variables, data, staff, ItemStack.EMPTY, keepDrawn, snapshot.drawSlot());
		sendActionBar(player, "Deathdealing weapon: staff form.");
	}

	/**
	 * Counts as foreign any non-empty weapon that is neither a spirit bow nor the staff. The
	 * Quincy glock and the melee sword are foreign here, because only bow paths and the staff are
	 * excluded.
	 */
	public static boolean holdsForeignWeapon(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = player == null ? null : BleachcraftModVariables.get(player);
		if (variables == null)
			return false;
		ItemStack current = currentWeapon(player, variables, BleachInventoryStorage.loadOrCreate(player)).weapon();
		return !current.isEmpty() && !isSpiritBow(current) && !isDeathdealingStaff(current);
	}

	/**
	 * Applies the same test as holdsForeignWeapon, then passes the delay and length, both in
	 * ticks, to the dissolve effect. It does nothing for bows, the staff or an empty hand.
	 */
	public static void burnForeignWeapon(ServerPlayer player, int delayTicks, int lengthTicks) {
		BleachcraftModVariables.PlayerVariables variables = player == null ? null : BleachcraftModVariables.get(player);
		if (variables == null)
			return;
		ItemStack current = currentWeapon(player, variables, BleachInventoryStorage.loadOrCreate(player)).weapon();
		if (!current.isEmpty() && !isSpiritBow(current) && !isDeathdealingStaff(current)) {
			ZanpakutoStageDissolve.burnAway(player, delayTicks, lengthTicks);
		}
	}

	public static void restoreDeathdealingBow(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
		if (player == null || variables == null)
			return;
		BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
		WeaponSnapshot snapshot = currentWeapon(player, variables, data);
		// Both the snapshot and the stored weapon slot are checked, because the snapshot may come
		// from the drawn weapon or the main hand instead of the slot.
		if (!isDeathdealingStaff(snapshot.weapon()) && !isDeathdealingStaff(data.getWeaponSlot())) {
			return;
		}
		ItemStack bow = deserializeStored(player, variables.StoredVollstandigBowNBT).main();
		if (bow.isEmpty() || isDeathdealingStaff(bow)) {
			bow = createDeathdealingBow(player);
		}
		variables.StoredVollstandigBowNBT = "";
		clearMainHandSource(player, data, snapshot);
		replaceWeapon(player, variables, data, bow, ItemStack.EMPTY, snapshot.drawn(), snapshot.drawSlot());
	}

	/**
	 * Picks the weapon by priority: the drawn weapon when the draw manager reports it drawn and
	 * the player is not sheathed, then the custom weapon slot, then the main hand. Every source is
	 * copied, so editing the result never changes the source. A negative drawn slot falls back to
	 * the selected hotbar slot.
	 */
	private static WeaponSnapshot currentWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables,
			BleachInventoryData data) {
		UUID playerId = player.getUUID();
		boolean drawn = WeaponDrawStateManager.isDrawn(playerId) && !variables.WeaponSheathed;
		int selectedSlot = player.getInventory().getSelectedSlot();
		int drawSlot = drawn ? WeaponDrawStateManager.getDrawnSlot(playerId) : selectedSlot;
		ItemStack current = drawn ? WeaponDrawStateManager.getDrawnWeapon(playerId).copy() : data.getWeaponSlot().copy();
		if (current.isEmpty())
			current = player.getMainHandItem().copy();
		return new WeaponSnapshot(current, drawn, drawSlot >= 0 ? drawSlot : selectedSlot);
	}

	private static void replaceWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables,
			BleachInventoryData data, ItemStack replacement, ItemStack offhandReplacement, boolean drawn, int drawSlot) {
		// The weapon slot gets a copy of the replacement. A null or empty offhand clears the
		// offhand slot. Saving happens before the draw state changes.
		data.setWeaponSlot(replacement.copy());
		data.setOffhandWeaponSlot(offhandReplacement == null || offhandReplacement.isEmpty() ? ItemStack.EMPTY : offhandReplacement.copy());
		BleachInventoryStorage.save(player, data);

		// Only a weapon that was drawn is re-drawn, and it is marked unsheathed. Otherwise the
		// replacement just sits in the weapon slot.
		if (drawn) {
			WeaponDrawStateManager.setDrawn(player.getUUID(), replacement.copy(),
					drawSlot >= 0 ? drawSlot : player.getInventory().getSelectedSlot());
			variables.WeaponSheathed = false;
		}

		// Pushes the changes out: variables are synced, the inventory is marked changed, the open
		// menu is broadcast, and the weapon slot is sent to the player and to players tracking
		// them.
		variables.syncPlayerVariables(player);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	private static void clearMainHandSource(ServerPlayer player, BleachInventoryData data, WeaponSnapshot snapshot) {
		// These conditions match the case where currentWeapon fell back to the main hand: not
		// drawn, empty weapon slot, non-empty weapon. Only then is the selected hotbar slot
		// emptied, because the replacement goes into the weapon slot.
		if (!snapshot.drawn() && data.getWeaponSlot().isEmpty() && !snapshot.weapon().isEmpty()) {
			player.getInventory().setItem(player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
		}
	}

	private static ItemStack createBambiettaSword(ServerPlayer player) {
		return bindOwner(player, new ItemStack((ItemLike) BleachItems.SPIRITSWORD_BAMBIETTA.get()));
	}

	private static ItemStack createDefaultBow(ServerPlayer player) {
		return bindOwner(player, new ItemStack((ItemLike) BleachItems.BOW_SPIRIT_DEFAULT.get()));
	}

	private static ItemStack createDeathdealingBow(ServerPlayer player) {
		return bindOwner(player, new ItemStack((ItemLike) BleachItems.BOW_SPIRIT_ASKIN.get()));
	}

	private static ItemStack createDeathdealingStaff(ServerPlayer player) {
		return bindOwner(player, new ItemStack((ItemLike) BleachItems.DEATHDEALING_STAFF.get()));
	}

	/**
	 * Writes the player's UUID string and display name as custom strings. Null input yields an
	 * empty stack instead of null.
	 */
	private static ItemStack bindOwner(ServerPlayer player, ItemStack stack) {
		if (player != null && stack != null && !stack.isEmpty()) {
			CustomZanpakutoData.putCustomString(stack, OWNER_UUID_TAG, player.getUUID().toString());
			CustomZanpakutoData.putCustomString(stack, OWNER_NAME_TAG, player.getName().getString());
		}
		return stack == null ? ItemStack.EMPTY : stack;
	}

	/**
	 * Builds a compound with optional "main" and "offhand" entries. When both stacks are empty, it
	 * returns an empty string instead of "{}", which deserializeStored reads back as nothing
	 * stored.
	 */
	private static String serializeStored(ServerPlayer player, ItemStack main, ItemStack offhand) {
		CompoundTag tag = new CompoundTag();
		if (main != null && !main.isEmpty()) {
			tag.put("main", stackToTag(player.registryAccess(), main));
		}
		if (offhand != null && !offhand.isEmpty()) {
			tag.put("offhand", stackToTag(player.registryAccess(), offhand));
		}
		return tag.isEmpty() ? "" : tag.toString();
	}

	private static StoredSpiritWeapon deserializeStored(ServerPlayer player, String raw) {
		String value = raw == null ? "" : raw.trim();
		// A value made only of two double quotes is treated like an empty string.
		if (value.isEmpty() || "\"\"".equals(value)) {
			return StoredSpiritWeapon.EMPTY;
		}

		try {
			CompoundTag tag = TagParser.parseCompoundFully(value);
			// A compound with "main" uses the wrapped layout, where "offhand" is optional. Any
			// parse or decode exception yields EMPTY instead of propagating.
			if (tag.contains("main")) {
				ItemStack main = stackFromTag(player.registryAccess(), tag.getCompoundOrEmpty("main"));
				ItemStack offhand = tag.contains("offhand")
						? stackFromTag(player.registryAccess(), tag.getCompoundOrEmpty("offhand"))
						: ItemStack.EMPTY;
				return new StoredSpiritWeapon(main, offhand);
			}

			// Older data stored a single item tag without the main/offhand wrapper.
			return new StoredSpiritWeapon(stackFromTag(player.registryAccess(), tag), ItemStack.EMPTY);
		} catch (Exception ignored) {
			return StoredSpiritWeapon.EMPTY;
		}
	}

	private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
		if (stack == null || stack.isEmpty() || registries == null) {
			return new CompoundTag();
		}

		// Encoding uses registry-aware NBT ops so registry-backed item data can be written. A
		// failed encoding or a non-compound result becomes an empty compound, which stackFromTag
		// later reads back as an empty stack.
		DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
		return encoded instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
	}

	private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag) {
		if (tag == null || tag.isEmpty() || registries == null) {
			return ItemStack.EMPTY;
		}

		DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		// A failed parse gives an empty stack, so a corrupt entry reads the same as no entry.
		return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
	}

	private static boolean isDeathdealingVollstandig(BleachcraftModVariables.PlayerVariables variables) {
		// Either the Vollstandig state or its transform visuals count, with Schrift "D".
		return (variables.Vollstandig || variables.VollstandigTransformVisuals)
				&& "D".equals(normalizeSchrift(variables.CurrentSchrift));
	}

	private static boolean isRangedSpiritWeapon(ItemStack stack) {
		String path = itemPath(stack);
		// Matching is by registry path: bow_spirit_default and bow_spirit_askin contain
		// "bow_spirit", and gun_quincy_glock starts with "gun_quincy_".
		return path.contains("bow_spirit") || path.startsWith("gun_quincy_");
	}

	private static boolean isSpiritBow(ItemStack stack) {
		// Unlike isRangedSpiritWeapon, this excludes Quincy guns.
		return itemPath(stack).contains("bow_spirit");
	}

	private static boolean isBambiettaSword(ItemStack stack) {
		return isItem(stack, BAMBIETTA_SWORD_ID);
	}

	private static boolean isDeathdealingStaff(ItemStack stack) {
		return isItem(stack, DEATHDEALING_STAFF_ID);
	}

	private static boolean isAkimboGlock(ItemStack main, ItemStack offhand) {
		return isItem(main, QUINCY_GLOCK_ID) && isItem(offhand, QUINCY_GLOCK_ID);
	}

	private static boolean isItem(ItemStack stack, Identifier itemId) {
		// An item whose id lookup returns null never matches.
		return itemId != null && itemId.equals(BleachInventoryWhitelist.itemId(stack));
	}

	private static String itemPath(ItemStack stack) {
		Identifier id = BleachInventoryWhitelist.itemId(stack);
		// An item with no id yields an empty path, so every path test returns false for it.
		return id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
	}

	private static String normalizeSchrift(String rawSchrift) {
		return rawSchrift == null ? "" : rawSchrift.replace("\"", "").trim().toUpperCase(Locale.ROOT);
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (message != null && !message.isEmpty()) {
			player.sendSystemMessage(Component.literal(message), true);
		}
	}

	/**
	 * Holds a copy of the current weapon, whether it was drawn, and the slot to re-draw into.
	 */
	private record WeaponSnapshot(ItemStack weapon, boolean drawn, int drawSlot) {
	}

	private record StoredSpiritWeapon(ItemStack main, ItemStack offhand) {
		private static final StoredSpiritWeapon EMPTY = new StoredSpiritWeapon(ItemStack.EMPTY, ItemStack.EMPTY);

		/**
		 * Replaces null stacks with the empty stack, so callers can call isEmpty without null
		 * checks.
		 */
		private StoredSpiritWeapon {
			main = main == null ? ItemStack.EMPTY : main;
			offhand = offhand == null ? ItemStack.EMPTY : offhand;
		}
	}
}
