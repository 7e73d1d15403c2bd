/*
 * Holds one player's inventory state: virtual item counts, an ordered list of physical stacks,
 * gear slot ids, an outfit id, two weapon stacks, a list of element slots and an optional pending
 * element roll. It converts that state to and from an NBT compound or a JSON object. Both formats
 * share the key constants, and stacks go through the registry-aware item stack codec. In JSON,
 * each stack and element slot is stored as the string form of its NBT tag and parsed back with
 * TagParser. Setters and both readers turn null into "" or ItemStack.EMPTY, so the serializers and
 * isPayloadEmpty can call isEmpty without null checks.
 */
package net.mcreator.bleachcraft.inventory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

/**
 * Serializable inventory storage, convertible to and from NBT and JSON.
 *
 * <ul>
 *     <li>{@code virtual_items} stores item counts by item id.</li>
 *     <li>{@code physical_items} stores ordered stack snapshots encoded with the item stack codec.</li>
 *     <li>{@code gear_slots} maps a gear slot name to an item id.</li>
 * </ul>
 */
public final class BleachInventoryData {
	public static final String ROOT_KEY = "bc_inv_data";

	public static final String KEY_SCHEMA_VERSION = "schema_version";
	public static final String KEY_VIRTUAL_ITEMS = "virtual_items";
	public static final String KEY_PHYSICAL_ITEMS = "physical_items";
	public static final String KEY_GEAR_SLOTS = "gear_slots";
	public static final String KEY_OUTFIT_EQUIPPED = "outfit_equipped";
	public static final String KEY_WEAPON_SLOT = "weapon_slot";
	public static final String KEY_OFFHAND_WEAPON_SLOT = "offhand_weapon_slot";
	public static final String KEY_ELEMENT_STORAGE = "element_storage";
	public static final String KEY_PENDING_ELEMENT_ROLL = "pending_element_roll";

	/**
	 * Floor for every stored or read schema version. A lower value, such as 0, is raised to 1,
	 * while a higher one, such as 3, is kept as is.
	 */
	public static final int SCHEMA_VERSION = 1;

	/**
	 * Persisted summary of a pending element roll. Only rolls with a non-empty element id are kept.
	 */
	public record PendingElementRoll(String race, String elementId, String rarity, long seed, String previousId) {
		/**
		 * Compact constructor that turns null strings into "". Rarity falls back to "common" on
		 * null or "", so a tag holding rarity "" also comes back as "common".
		 */
		public PendingElementRoll {
			race = race == null ? "" : race;
			elementId = elementId == null ? "" : elementId;
			rarity = rarity == null || rarity.isEmpty() ? "common" : rarity;
			previousId = previousId == null ? "" : previousId;
		}

		public CompoundTag toNbt() {
			CompoundTag out = new CompoundTag();
			out.putString("race", race);
			out.putString("element_id", elementId);
			out.putString("rarity", rarity);
			out.putLong("seed", seed);
			out.putString("previous_id", previousId);
			return out;
		}

		/**
		 * Returns null, not a record, when the tag is missing or its element_id is "". A stored
		 * roll with no element therefore reads back as no pending roll.
		 */
		public static PendingElementRoll fromNbt(CompoundTag tag) {
			if (tag == null || tag.getStringOr("element_id", "").isEmpty())
				return null;
			return new PendingElementRoll(tag.getStringOr("race", ""), tag.getStringOr("element_id", ""),
					tag.getStringOr("rarity", "common"), tag.getLongOr("seed", 0L), tag.getStringOr("previous_id", ""));
		}
	}
	/**
	 * Mutable entry of the element storage list; every field is kept non-null by the constructor
	 * and setters.
	 */
	public static final class ElementSlot {
		private String elementId;
		private String race;
		private ItemStack weapon;

		public ElementSlot(String elementId, String race, ItemStack weapon) {
			this.elementId = elementId != null ? elementId : "";
			this.race = race != null ? race : "";
			this.weapon = weapon != null ? weapon : ItemStack.EMPTY;
		}

		public String getElementId() {
			return elementId;
		}

		public void setElementId(String elementId) {
			this.elementId = elementId != null ? elementId : "";
		}

		public String getRace() {
			return race;
		}

		public void setRace(String race) {
			this.race = race != null ? race : "";
		}

		public ItemStack getWeapon() {
			return weapon;
		}

		public void setWeapon(ItemStack weapon) {
			this.weapon = weapon != null ? weapon : ItemStack.EMPTY;
		}

		/**
		 * The weapon key is written only for a non-empty stack. On reading, getCompoundOrEmpty
		 * yields an empty tag, which stackFromTag turns back into ItemStack.EMPTY.
		 */
		public CompoundTag toNbt(HolderLookup.Provider registries) {
			CompoundTag tag = new CompoundTag();
			tag.putString("element_id", this.elementId);
			tag.putString("race", this.race);
			if (!this.weapon.isEmpty()) {
				tag.put("weapon", stackToTag(registries, this.weapon));
			}
			return tag;
		}

		/**
		 * A null tag gives a slot with "" ids and an empty weapon instead of null, so callers can
		 * always add the result to the list.
		 */
		public static ElementSlot fromNbt(CompoundTag tag, HolderLookup.Provider registries) {
			if (tag == null)
				return new ElementSlot("", "", ItemStack.EMPTY);
			return new ElementSlot(tag.getStringOr("element_id", ""), tag.getStringOr("race", ""),
					stackFromTag(registries, tag.getCompoundOrEmpty("weapon")));
		}
	}

	private int schemaVersion = SCHEMA_VERSION;
	/**
	 * Insertion-ordered, so both serializers write entries in the order they were added.
	 */
	private final Map<String, Integer> virtualItems = new LinkedHashMap<>();
	private final List<ItemStack> physicalItems = new ArrayList<>();
	private final Map<String, String> gearSlots = new LinkedHashMap<>();
	private String outfitEquipped = "";
	private ItemStack weaponSlot = ItemStack.EMPTY;
	private ItemStack offhandWeaponSlot = ItemStack.EMPTY;
	private final List<ElementSlot> elementStorage = new ArrayList<>();
	private PendingElementRoll pendingElementRoll;

	public int getSchemaVersion() {
		return schemaVersion;
	}

	public void setSchemaVersion(int schemaVersion) {
		this.schemaVersion = Math.max(SCHEMA_VERSION, schemaVersion);
	}

	/**
	 * Returns the live map, not a copy. Callers edit the inventory through it, so entries with
	 * null or empty keys or non-positive counts can exist here until they are filtered out on
	 * save.
	 */
	public Map<String, Integer> getVirtualItems() {
		return virtualItems;
	}

	public List<ItemStack> getPhysicalItems() {
		return physicalItems;
	}

	public Map<String, String> getGearSlots() {
		return gearSlots;
	}

	public String getOutfitEquipped() {
		return outfitEquipped;
	}

	public void setOutfitEquipped(String v) {
		this.outfitEquipped = v != null ? v : "";
	}

	public ItemStack getWeaponSlot() {
		return weaponSlot;
	}

	public void setWeaponSlot(ItemStack stack) {
		this.weaponSlot = stack != null ? stack : ItemStack.EMPTY;
	}

	public ItemStack getOffhandWeaponSlot() {
		return offhandWeaponSlot;
	}

	public void setOffhandWeaponSlot(ItemStack stack) {
		this.offhandWeaponSlot = stack != null ? stack : ItemStack.EMPTY;
	}

	public List<ElementSlot> getElementStorage() {
		return elementStorage;
	}

	public PendingElementRoll getPendingElementRoll() {
		return pendingElementRoll;
	}

	/**
	 * A roll with an empty element id is stored as null, matching PendingElementRoll.fromNbt, so
	 * getPendingElementRoll never returns a roll with no element.
	 */
	public void setPendingElementRoll(PendingElementRoll pending) {
		this.pendingElementRoll = pending != null && !pending.elementId().isEmpty() ? pending : null;
	}

	/**
	 * Checks the in-memory fields; the schema version does not count. Unlike
	 * hasMeaningfulNbtPayload, a map whose entries would all be filtered on save, such as a count
	 * of 0, still counts as non-empty here.
	 */
	public boolean isPayloadEmpty() {
		return virtualItems.isEmpty() && physicalItems.isEmpty() && gearSlots.isEmpty()
				&& outfitEquipped.isEmpty() && weaponSlot.isEmpty()
				&& offhandWeaponSlot.isEmpty() && elementStorage.isEmpty()
				&& pendingElementRoll == null;
	}

	/**
	 * The virtual, physical and gear containers and the outfit string are always written, even
	 * when empty. Weapons, element storage and the pending roll are written only when present, so
	 * readers must tolerate those keys being absent.
	 */
	public CompoundTag toNbt(HolderLookup.Provider registries) {
		CompoundTag root = new CompoundTag();
		root.putInt(KEY_SCHEMA_VERSION, Math.max(SCHEMA_VERSION, schemaVersion));

		CompoundTag virtualTag = new CompoundTag();
		// Only entries with a non-empty key and a positive count are kept. For example, {a=3, b=0,
		// c=-2} is written as {a:3}, and a null count is treated as 0.
		for (Map.Entry<String, Integer> entry : virtualItems.entrySet()) {
			if (entry.getKey() == null || entry.getKey().isEmpty())
				continue;
			int amount = Math.max(0, entry.getValue() != null ? entry.getValue() : 0);
			if (amount > 0)
				virtualTag.putInt(entry.getKey(), amount);
		}
		root.put(KEY_VIRTUAL_ITEMS, virtualTag);

		ListTag physicalTag = new ListTag();
		for (ItemStack stack : physicalItems) {
			if (stack == null || stack.isEmpty())
				continue;
			// If encoding fails or registries is null, stackToTag yields an empty compound. It is
			// still appended, and fromNbt later skips it because it decodes to an empty stack.
			physicalTag.add(stackToTag(registries, stack));
		}
		root.put(KEY_PHYSICAL_ITEMS, physicalTag);

		CompoundTag gearTag = new CompoundTag();
		for (Map.Entry<String, String> entry : gearSlots.entrySet()) {
			if (entry.getKey() == null || entry.getKey().isEmpty())
				continue;
			String itemId = entry.getValue() != null ? entry.getValue() : "";
			if (!itemId.isEmpty())
				gearTag.putString(entry.getKey(), itemId);
		}
		root.put(KEY_GEAR_SLOTS, gearTag);
		root.putString(KEY_OUTFIT_EQUIPPED, outfitEquipped != null ? outfitEquipped : "");
		if (!weaponSlot.isEmpty())
			root.put(KEY_WEAPON_SLOT, stackToTag(registries, weaponSlot));
		if (!offhandWeaponSlot.isEmpty())
			root.put(KEY_OFFHAND_WEAPON_SLOT, stackToTag(registries, offhandWeaponSlot));
		if (!elementStorage.isEmpty()) {
			ListTag elemTag = new ListTag();
			for (ElementSlot slot : elementStorage)
				elemTag.add((slot == null ? ElementBagRules.empty() : slot).toNbt(registries));
			root.put(KEY_ELEMENT_STORAGE, elemTag);
		}
		if (pendingElementRoll != null)
			root.put(KEY_PENDING_ELEMENT_ROLL, pendingElementRoll.toNbt());
		return root;
	}

	/**
	 * Never returns null: a null root gives a fresh instance holding only default values. Missing
	 * or wrongly typed keys fall back to empty containers through the get...OrEmpty and get...Or
	 * accessors.
	 */
	public static BleachInventoryData fromNbt(CompoundTag root, HolderLookup.Provider registries) {
		BleachInventoryData out = new BleachInventoryData();
		if (root == null)
			return out;

		out.schemaVersion = Math.max(SCHEMA_VERSION, root.getIntOr(KEY_SCHEMA_VERSION, SCHEMA_VERSION));

		CompoundTag virtualTag = root.getCompoundOrEmpty(KEY_VIRTUAL_ITEMS);
		for (String key : virtualTag.keySet()) {
			int amount = Math.max(0, virtualTag.getIntOr(key, 0));
			// Counts are clamped at 0 and dropped unless positive. Keys listed in
			// BleachInventoryKeys.REMOVED_VIRTUAL_KEYS are also dropped on load, though the save
			// path does not filter them.
			if (amount > 0 && !BleachInventoryKeys.REMOVED_VIRTUAL_KEYS.contains(key))
				out.virtualItems.put(key, amount);
		}

		ListTag listTag = root.getListOrEmpty(KEY_PHYSICAL_ITEMS);
		for (int i = 0; i < listTag.size(); i++) {
			// A non-compound list entry reads as an empty compound, which decodes to an empty
			// stack and is skipped.
			ItemStack stack = stackFromTag(registries, listTag.getCompoundOrEmpty(i));
			if (!stack.isEmpty())
				out.physicalItems.add(stack);
		}

		CompoundTag gearTag = root.getCompoundOrEmpty(KEY_GEAR_SLOTS);
		for (String slotKey : gearTag.keySet()) {
			String itemId = gearTag.getStringOr(slotKey, "");
			if (!itemId.isEmpty())
				out.gearSlots.put(slotKey, itemId);
		}
		out.outfitEquipped = root.getStringOr(KEY_OUTFIT_EQUIPPED, "");
		out.weaponSlot = stackFromTag(registries, root.getCompoundOrEmpty(KEY_WEAPON_SLOT));
		out.offhandWeaponSlot = stackFromTag(registries, root.getCompoundOrEmpty(KEY_OFFHAND_WEAPON_SLOT));
		ListTag elemTag = root.getListOrEmpty(KEY_ELEMENT_STORAGE);
		for (int i = 0; i < elemTag.size(); i++)
			out.elementStorage.add(ElementSlot.fromNbt(elemTag.getCompoundOrEmpty(i), registries));
		ElementBagRules.trim(out.elementStorage);
		out.pendingElementRoll = PendingElementRoll.fromNbt(root.getCompoundOrEmpty(KEY_PENDING_ELEMENT_ROLL));
		return out;
	}

	/**
	 * Mirrors toNbt key for key and with the same filters. Stacks, element slots and the pending
	 * roll become SNBT strings of their NBT tags, which fromJson parses back with
	 * TagParser.parseCompoundFully.
	 */
	public JsonObject toJson(HolderLookup.Provider registries) {
		JsonObject root = new JsonObject();
		root.addProperty(KEY_SCHEMA_VERSION, Math.max(SCHEMA_VERSION, schemaVersion));

		JsonObject virtualJson = new JsonObject();
		for (Map.Entry<String, Integer> entry : virtualItems.entrySet()) {
			if (entry.getKey() == null || entry.getKey().isEmpty())
				continue;
			int amount = Math.max(0, entry.getValue() != null ? entry.getValue() : 0);
			if (amount > 0)
				virtualJson.addProperty(entry.getKey(), amount);
		}
		root.add(KEY_VIRTUAL_ITEMS, virtualJson);

		JsonArray physicalArr = new JsonArray();
		for (ItemStack stack : physicalItems) {
			if (stack == null || stack.isEmpty())
				continue;
			physicalArr.add(stackToTag(registries, stack).toString());
		}
		root.add(KEY_PHYSICAL_ITEMS, physicalArr);

		JsonObject gearJson = new JsonObject();
		for (Map.Entry<String, String> entry : gearSlots.entrySet()) {
			if (entry.getKey() == null || entry.getKey().isEmpty())
				continue;
			String itemId = entry.getValue() != null ? entry.getValue() : "";
			if (!itemId.isEmpty())
				gearJson.addProperty(entry.getKey(), itemId);
		}
		root.add(KEY_GEAR_SLOTS, gearJson);
		root.addProperty(KEY_OUTFIT_EQUIPPED, outfitEquipped != null ? outfitEquipped : "");
		if (!weaponSlot.isEmpty())
			root.addProperty(KEY_WEAPON_SLOT, stackToTag(registries, weaponSlot).toString());
		if (!offhandWeaponSlot.isEmpty())
			root.addProperty(KEY_OFFHAND_WEAPON_SLOT, stackToTag(registries, offhandWeaponSlot).toString());
		if (!elementStorage.isEmpty()) {
			JsonArray arr = new JsonArray();
			for (ElementSlot slot : elementStorage)
				arr.add((slot == null ? ElementBagRules.empty() : slot).toNbt(registries).toString());
			root.add(KEY_ELEMENT_STORAGE, arr);
		}
		if (pendingElementRoll != null)
			root.addProperty(KEY_PENDING_ELEMENT_ROLL, pendingElementRoll.toNbt().toString());
		return root;
	}

	/**
	 * Each section is read only when its key is present with the expected JSON type. Bad values
	 * are swallowed by the empty catch blocks, so one malformed entry loses only that entry and
	 * the rest of the object still loads.
	 */
	public static BleachInventoryData fromJson(JsonObject root, HolderLookup.Provider registries) {
		BleachInventoryData out = new BleachInventoryData();
		if (root == null)
			return out;
		if (root.has(KEY_SCHEMA_VERSION)) {
			try {
				out.schemaVersion = Math.max(SCHEMA_VERSION, root.get(KEY_SCHEMA_VERSION).getAsInt());
			} catch (Exception ignored) {
			}
		}

		if (root.has(KEY_VIRTUAL_ITEMS) && root.get(KEY_VIRTUAL_ITEMS).isJsonObject()) {
			JsonObject virtualJson = root.getAsJsonObject(KEY_VIRTUAL_ITEMS);
			for (Map.Entry<String, JsonElement> entry : virtualJson.entrySet()) {
				try {
					// getAsInt throws on non-numeric values; the catch drops just this entry.
					// Counts are then handled as in fromNbt: clamped at 0, non-positive counts
					// dropped, and removed keys skipped.
					int amount = Math.max(0, entry.getValue().getAsInt());
					if (amount > 0 && !BleachInventoryKeys.REMOVED_VIRTUAL_KEYS.contains(entry.getKey()))
						out.virtualItems.put(entry.getKey(), amount);
				} catch (Exception ignored) {
				}
			}
		}

		if (root.has(KEY_PHYSICAL_ITEMS) && root.get(KEY_PHYSICAL_ITEMS).isJsonArray()) {
			JsonArray physicalArr = root.getAsJsonArray(KEY_PHYSICAL_ITEMS);
			for (JsonElement element : physicalArr) {
				// Only string elements are decoded. stackFromString turns unparsable text or a
				// failed decode into an empty stack, which is skipped.
				if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
					continue;
				ItemStack stack = stackFromString(registries, element.getAsString());
				if (!stack.isEmpty())
					out.physicalItems.add(stack);
			}
		}

		if (root.has(KEY_GEAR_SLOTS) && root.get(KEY_GEAR_SLOTS).isJsonObject()) {
			JsonObject gearJson = root.getAsJsonObject(KEY_GEAR_SLOTS);
			for (Map.Entry<String, JsonElement> entry : gearJson.entrySet()) {
				try {
					String itemId = entry.getValue().getAsString();
					if (itemId != null && !itemId.isEmpty())
						out.gearSlots.put(entry.getKey(), itemId);
				} catch (Exception ignored) {
				}
			}
		}
		if (root.has(KEY_OUTFIT_EQUIPPED)) {
			try {
				out.outfitEquipped = root.get(KEY_OUTFIT_EQUIPPED).getAsString();
			} catch (Exception ignored) {
			}
		}
		if (root.has(KEY_WEAPON_SLOT))
			out.weaponSlot = stackFromString(registries, root.get(KEY_WEAPON_SLOT).getAsString());
		if (root.has(KEY_OFFHAND_WEAPON_SLOT))
			out.offhandWeaponSlot = stackFromString(registries, root.get(KEY_OFFHAND_WEAPON_SLOT).getAsString());
		if (root.has(KEY_ELEMENT_STORAGE) && root.get(KEY_ELEMENT_STORAGE).isJsonArray()) {
			JsonArray arr = root.getAsJsonArray(KEY_ELEMENT_STORAGE);
			for (JsonElement element : arr) {
				if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
					continue;
				// A slot whose string fails to parse is replaced by ElementBagRules.empty()
				// instead of being dropped, so the order of the remaining slots matches the saved
				// array.
				try {
					CompoundTag slotTag = TagParser.parseCompoundFully(element.getAsString());
					out.elementStorage.add(ElementSlot.fromNbt(slotTag, registries));
				} catch (Exception ignored) {
					out.elementStorage.add(ElementBagRules.empty());
				}
			}
			// Trimming happens only when the element storage array exists, while fromNbt trims
			// even when the list is empty.
			ElementBagRules.trim(out.elementStorage);
		}
		if (root.has(KEY_PENDING_ELEMENT_ROLL)) {
			try {
				out.pendingElementRoll = PendingElementRoll.fromNbt(TagParser.parseCompoundFully(root.get(KEY_PENDING_ELEMENT_ROLL).getAsString()));
			} catch (Exception ignored) {
			}
		}
		return out;
	}

	/**
	 * Looks at the raw tag rather than a decoded instance, so no registries are needed. Because
	 * toNbt always writes the empty containers and the outfit string, checking root.isEmpty()
	 * alone would not work: each key's content is tested instead. A tag holding only a schema
	 * version gives false.
	 */
	public static boolean hasMeaningfulNbtPayload(CompoundTag root) {
		if (root == null || root.isEmpty())
			return false;
		if (!root.getCompoundOrEmpty(KEY_VIRTUAL_ITEMS).isEmpty())
			return true;
		if (!root.getListOrEmpty(KEY_PHYSICAL_ITEMS).isEmpty())
			return true;
		if (!root.getCompoundOrEmpty(KEY_GEAR_SLOTS).isEmpty())
			return true;
		if (!root.getStringOr(KEY_OUTFIT_EQUIPPED, "").isEmpty())
			return true;
		if (!root.getCompoundOrEmpty(KEY_WEAPON_SLOT).isEmpty())
			return true;
		if (!root.getCompoundOrEmpty(KEY_OFFHAND_WEAPON_SLOT).isEmpty())
			return true;
		if (!root.getCompoundOrEmpty(KEY_PENDING_ELEMENT_ROLL).isEmpty())
			return true;
		return !root.getListOrEmpty(KEY_ELEMENT_STORAGE).isEmpty();
	}

	/**
	 * Returns a copy of the encoded compound. An empty stack, null registries, a failed encode or
	 * a non-compound result all give an empty compound, which callers either omit or read back as
	 * an empty stack.
	 */
	private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
		if (stack == null || stack.isEmpty() || registries == null)
			return new CompoundTag();
		// The registry-aware ops let the codec resolve registry references in the stack's data;
		// plain NbtOps.INSTANCE would lack that lookup.
		DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
		if (encoded instanceof CompoundTag tag)
			return tag.copy();
		return new CompoundTag();
	}

	/**
	 * Parse errors from TagParser are caught here. A bad or empty string becomes ItemStack.EMPTY
	 * instead of failing the whole JSON load.
	 */
	private static ItemStack stackFromString(HolderLookup.Provider registries, String encodedTag) {
		if (encodedTag == null || encodedTag.isEmpty())
			return ItemStack.EMPTY;
		try {
			CompoundTag tag = TagParser.parseCompoundFully(encodedTag);
			return stackFromTag(registries, tag);
		} catch (Exception e) {
			return ItemStack.EMPTY;
		}
	}

	/**
	 * Uses OPTIONAL_CODEC, which accepts the empty form, and falls back to ItemStack.EMPTY when
	 * parsing fails. Null or empty input, or null registries, short-circuits to EMPTY without
	 * decoding.
	 */
	private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag) {
		if (tag == null || tag.isEmpty() || registries == null)
			return ItemStack.EMPTY;
		DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
	}
}
