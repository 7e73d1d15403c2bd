/*
 * Holds one player's Bleach inventory payload and converts it to and from NBT and JSON. The
 * payload is counted virtual items, physical stacks, gear-slot ids, an outfit id, main and offhand
 * weapon stacks, a list of element slots and an optional pending element roll. Each conversion
 * creates one StackCodecContext from a registry lookup and passes it through the private stack
 * helpers, so every ItemStack in that call shares registry-bound ops built at most once. JSON
 * stores stacks, element slots and the pending roll as SNBT strings of their NBT form, which
 * fromJson reparses with TagParser before reusing the NBT readers. Writers drop empty or
 * non-positive entries, readers skip them again, and the whole-object readers return a default
 * instance for null input.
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
 * Container per i dati di inventario Bleach (schema v1).
 *
 * <p>{@code toNbt(HolderLookup.Provider)} / {@code fromNbt(CompoundTag, HolderLookup.Provider)}
 * gestiscono gli ItemStack tramite {@link ItemStack#OPTIONAL_CODEC}; le istanze
 * {@link ElementSlot} serializzano con lo stesso provider.</p>
 */
public final class BleachInventoryData {
	public static final String ROOT_KEY = "bc_inv_data";
	/**
	 * The same key strings name the NBT entries and the JSON properties, which is what lets
	 * jsonMirrorFromEncoded copy values out of an encoded tag by key.
	 */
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
	 * Every setter, reader and writer clamps the version up to at least this value, so a tag
	 * carrying 0 or -2 reads back as 1.
	 */
	public static final int SCHEMA_VERSION = 1;

	/**
	 * One entry of the element storage list. The constructor and setters replace null with "" or
	 * ItemStack.EMPTY, so the getters never return null and the writer can call isEmpty on the
	 * weapon without a null check.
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

		public String getElementId() { return elementId; }

		public void setElementId(String elementId) { this.elementId = elementId != null ? elementId : ""; }

		public String getRace() { return race; }

		public void setRace(String race) { this.race = race != null ? race : ""; }

		public ItemStack getWeapon() { return weapon; }

		public void setWeapon(ItemStack weapon) { this.weapon = weapon != null ? weapon : ItemStack.EMPTY; }

		public CompoundTag toNbt(HolderLookup.Provider registries) {
			return toNbtWithContext(new StackCodecContext(registries));
		}

		/**
		 * The private variant takes the caller's context, so the outer toNbt and toJson share one
		 * set of ops across all slots. element_id and race are always written and weapon only when
		 * non-empty. A missing weapon key reads back as an empty tag, which stackFromTag maps to
		 * EMPTY.
		 */
		private CompoundTag toNbtWithContext(StackCodecContext context) {
			CompoundTag tag = new CompoundTag();
			tag.putString("element_id", elementId);
			tag.putString("race", race);
			if (!weapon.isEmpty()) {
				tag.put("weapon", stackToTag(context, weapon));
			}
			return tag;
		}

		public static ElementSlot fromNbt(CompoundTag tag, HolderLookup.Provider registries) {
			return fromNbtWithContext(tag, new StackCodecContext(registries));
		}

		/**
		 * A null tag yields a blank slot rather than null, so list readers can add the result
		 * directly. Missing keys fall back to "".
		 */
		private static ElementSlot fromNbtWithContext(CompoundTag tag, StackCodecContext context) {
			if (tag == null) return new ElementSlot("", "", ItemStack.EMPTY);
			return new ElementSlot(
				tag.getStringOr("element_id", ""),
				tag.getStringOr("race", ""),
				stackFromTag(context, tag.getCompoundOrEmpty("weapon"))
			);
		}
	}

	/**
	 * Pending element roll: stores the rolled element id, its rarity, the RNG seed and
	 * the previous element id. A roll without element id is treated as absent.
	 */
	public record PendingElementRoll(String race, String elementId, String rarity, long seed, String previousId) {
		/**
		 * Nulls become "", and a null or empty rarity becomes "common". The seed is kept as given,
		 * including 0.
		 */
		public PendingElementRoll {
			race = race == null ? "" : race;
			elementId = elementId == null ? "" : elementId;
			rarity = rarity == null || rarity.isEmpty() ? "common" : rarity;
			previousId = previousId == null ? "" : previousId;
		}

		/**
		 * All five fields are always written, so the encoded tag is never empty and a stored roll
		 * makes hasMeaningfulNbtPayload report true.
		 */
		public CompoundTag toNbt() {
			CompoundTag tag = new CompoundTag();
			tag.putString("race", race);
			tag.putString("element_id", elementId);
			tag.putString("rarity", rarity);
			tag.putLong("seed", seed);
			tag.putString("previous_id", previousId);
			return tag;
		}

		/**
		 * Returns null, not a blank record, when the tag is null or has no element_id. One such
		 * tag is the empty one getCompoundOrEmpty returns for an absent key. This matches
		 * setPendingElementRoll, where a roll without an element id counts as absent.
		 */
		public static PendingElementRoll fromNbt(CompoundTag tag) {
			if (tag == null || tag.getStringOr("element_id", "").isEmpty()) return null;
			return new PendingElementRoll(
				tag.getStringOr("race", ""),
				tag.getStringOr("element_id", ""),
				tag.getStringOr("rarity", "common"),
				tag.getLongOr("seed", 0L),
				tag.getStringOr("previous_id", "")
			);
		}
	}

	// -----------------------------------------------------------------------
	// Campi payload v1
	// -----------------------------------------------------------------------

	private int schemaVersion = SCHEMA_VERSION;
	/**
	 * LinkedHashMap keeps insertion order, so the NBT and JSON outputs list keys in the order they
	 * were added. Readers keep only positive counts.
	 */
	private final Map<String, Integer> virtualItems = new LinkedHashMap<>();
	/**
	 * Readers never add empty stacks, but the list is returned live and may receive anything, so
	 * writers filter null and empty stacks again.
	 */
	private final List<ItemStack> physicalItems = new ArrayList<>();
	/**
	 * Gear id per slot name, kept in insertion order. Empty ids are dropped on both write and
	 * read.
	 */
	private final Map<String, String> gearSlots = new LinkedHashMap<>();
	private String outfitEquipped = "";
	private ItemStack weaponSlot = ItemStack.EMPTY;
	private ItemStack offhandWeaponSlot = ItemStack.EMPTY;
	private final List<ElementSlot> elementStorage = new ArrayList<>();
	/**
	 * Null means no pending roll. The setter and readers never store a roll whose element id is
	 * empty.
	 */
	private PendingElementRoll pendingElementRoll;

	public int getSchemaVersion() { return schemaVersion; }

	/**
	 * Clamps up to SCHEMA_VERSION, so setSchemaVersion(0) stores 1 and setSchemaVersion(3) stores
	 * 3.
	 */
	public void setSchemaVersion(int schemaVersion) {
		this.schemaVersion = Math.max(SCHEMA_VERSION, schemaVersion);
	}

	/**
	 * Returns the live map rather than a copy, so changes made through it alter this object. The
	 * other collection getters below behave the same way.
	 */
	public Map<String, Integer> getVirtualItems() { return virtualItems; }

	public List<ItemStack> getPhysicalItems() { return physicalItems; }

	public Map<String, String> getGearSlots() { return gearSlots; }

	public String getOutfitEquipped() { return outfitEquipped; }

	public void setOutfitEquipped(String outfitEquipped) {
		this.outfitEquipped = outfitEquipped != null ? outfitEquipped : "";
	}

	public ItemStack getWeaponSlot() { return weaponSlot; }

	public void setWeaponSlot(ItemStack stack) {
		this.weaponSlot = stack != null ? stack : ItemStack.EMPTY;
	}

	public ItemStack getOffhandWeaponSlot() { return offhandWeaponSlot; }

	public void setOffhandWeaponSlot(ItemStack stack) {
		this.offhandWeaponSlot = stack != null ? stack : ItemStack.EMPTY;
	}

	public List<ElementSlot> getElementStorage() { return elementStorage; }

	public PendingElementRoll getPendingElementRoll() { return pendingElementRoll; }

	public void setPendingElementRoll(PendingElementRoll pending) {
		// A roll with an empty element id is stored as null, so getPendingElementRoll returns
		// either null or a roll with a non-empty id.
		this.pendingElementRoll = pending == null || pending.elementId().isEmpty() ? null : pending;
	}

	/**
	 * Checks only the in-memory payload fields and ignores schemaVersion.
	 */
	public boolean isPayloadEmpty() {
		return virtualItems.isEmpty()
			&& physicalItems.isEmpty()
			&& gearSlots.isEmpty()
			&& outfitEquipped.isEmpty()
			&& weaponSlot.isEmpty()
			&& offhandWeaponSlot.isEmpty()
			&& elementStorage.isEmpty()
			&& pendingElementRoll == null;
	}

	// -----------------------------------------------------------------------
	// Serialization NBT (con registries provider)
	// -----------------------------------------------------------------------

	public CompoundTag toNbt(HolderLookup.Provider registries) {
		// The context builds the registry ops lazily the first time a stack is encoded and reuses
		// them for the rest of the call. A payload with no stacks never builds them.
		StackCodecContext context = new StackCodecContext(registries);
		// The virtual and gear compounds, the physical list and the outfit string are always
		// written, even when empty. The weapon, element storage and pending roll keys appear only
		// when they have content.
		CompoundTag tag = new CompoundTag();
		tag.putInt(KEY_SCHEMA_VERSION, Math.max(SCHEMA_VERSION, schemaVersion));

		CompoundTag virtualTag = new CompoundTag();
		for (Map.Entry<String, Integer> entry : virtualItems.entrySet()) {
			if (entry.getKey() == null || entry.getKey().isEmpty()) continue;
			// Null or negative counts become 0 and are skipped. For example, a=-3 writes nothing
			// while a=5 writes a=5. Null or empty keys were already skipped on the line above.
			int count = Math.max(0, entry.getValue() != null ? entry.getValue() : 0);
			if (count > 0) virtualTag.putInt(entry.getKey(), count);
		}
		tag.put(KEY_VIRTUAL_ITEMS, virtualTag);

		ListTag physicalList = new ListTag();
		for (ItemStack stack : physicalItems) {
			if (stack != null && !stack.isEmpty()) {
				physicalList.add(stackToTag(context, stack));
			}
		}
		tag.put(KEY_PHYSICAL_ITEMS, physicalList);

		CompoundTag gearTag = new CompoundTag();
		for (Map.Entry<String, String> entry : gearSlots.entrySet()) {
			if (entry.getKey() == null || entry.getKey().isEmpty()) continue;
			String gearId = entry.getValue() != null ? entry.getValue() : "";
			if (!gearId.isEmpty()) gearTag.putString(entry.getKey(), gearId);
		}
		tag.put(KEY_GEAR_SLOTS, gearTag);
		tag.putString(KEY_OUTFIT_EQUIPPED, outfitEquipped != null ? outfitEquipped : "");

		if (!weaponSlot.isEmpty()) {
			tag.put(KEY_WEAPON_SLOT, stackToTag(context, weaponSlot));
		}
		if (!offhandWeaponSlot.isEmpty()) {
			tag.put(KEY_OFFHAND_WEAPON_SLOT, stackToTag(context, offhandWeaponSlot));
		}
		if (!elementStorage.isEmpty()) {
			ListTag elemList = new ListTag();
			for (ElementSlot slot : elementStorage) {
				// Null slots are written as ElementBagRules.empty() instead of being skipped, so
				// list positions stay aligned with elementStorage indices.
				elemList.add((slot != null ? slot : ElementBagRules.empty()).toNbtWithContext(context));
			}
			tag.put(KEY_ELEMENT_STORAGE, elemList);
		}
		if (pendingElementRoll != null) {
			tag.put(KEY_PENDING_ELEMENT_ROLL, pendingElementRoll.toNbt());
		}
		return tag;
	}

	public static BleachInventoryData fromNbt(CompoundTag tag, HolderLookup.Provider registries) {
		BleachInventoryData data = new BleachInventoryData();
		if (tag == null) return data;
		StackCodecContext context = new StackCodecContext(registries);
		// A missing version defaults to 1, and lower values are raised to 1.
		data.schemaVersion = Math.max(SCHEMA_VERSION, tag.getIntOr(KEY_SCHEMA_VERSION, SCHEMA_VERSION));

		readVirtualItems(tag, data);
		ListTag physicalList = tag.getListOrEmpty(KEY_PHYSICAL_ITEMS);
		for (int i = 0; i < physicalList.size(); i++) {
			// getCompoundOrEmpty gives an empty tag for a non-compound entry, which decodes to
			// EMPTY and is skipped. Malformed entries therefore shrink the list instead of leaving
			// gaps.
			ItemStack stack = stackFromTag(context, physicalList.getCompoundOrEmpty(i));
			if (!stack.isEmpty()) data.physicalItems.add(stack);
		}

		readGearAndOutfit(tag, data);
		// Absent keys read as empty compounds and decode to ItemStack.EMPTY, so neither weapon
		// slot is ever null.
		data.weaponSlot = stackFromTag(context, tag.getCompoundOrEmpty(KEY_WEAPON_SLOT));
		data.offhandWeaponSlot = stackFromTag(context, tag.getCompoundOrEmpty(KEY_OFFHAND_WEAPON_SLOT));

		ListTag elemList = tag.getListOrEmpty(KEY_ELEMENT_STORAGE);
		for (int i = 0; i < elemList.size(); i++) {
			// Every stored entry becomes a slot, with blanks kept in place. ElementBagRules.trim
			// then runs once on the whole list.
			data.elementStorage.add(ElementSlot.fromNbtWithContext(elemList.getCompoundOrEmpty(i), context));
		}
		ElementBagRules.trim(data.elementStorage);
		// An absent key gives an empty compound, which PendingElementRoll.fromNbt turns into null.
		data.pendingElementRoll = PendingElementRoll.fromNbt(tag.getCompoundOrEmpty(KEY_PENDING_ELEMENT_ROLL));
		return data;
	}

	/**
	 * Reads only schema version, virtual items, gear slots and outfit; no ItemStack is decoded.
	 */
	static BleachInventoryData wardrobeFromNbt(CompoundTag tag) {
		// No registry provider is needed because no stack is decoded. Weapons, physical items,
		// element storage and the pending roll stay at their defaults.
		BleachInventoryData data = new BleachInventoryData();
		if (tag == null) return data;
		data.schemaVersion = Math.max(SCHEMA_VERSION, tag.getIntOr(KEY_SCHEMA_VERSION, SCHEMA_VERSION));
		readVirtualItems(tag, data);
		readGearAndOutfit(tag, data);
		return data;
	}

	/**
	 * Decodes just the main weapon from a full payload tag using its own context. It returns EMPTY
	 * when the key is absent or registries is null.
	 */
	static ItemStack weaponFromNbt(CompoundTag tag, HolderLookup.Provider registries) {
		return stackFromTag(new StackCodecContext(registries), tag.getCompoundOrEmpty(KEY_WEAPON_SLOT));
	}

	static ItemStack offhandFromNbt(CompoundTag tag, HolderLookup.Provider registries) {
		return stackFromTag(new StackCodecContext(registries), tag.getCompoundOrEmpty(KEY_OFFHAND_WEAPON_SLOT));
	}

	/** Weapon + offhand decoded with one shared codec context. */
	record WeaponSlots(ItemStack weapon, ItemStack offhand) {}

	/**
	 * One context serves both stacks, so at most one serialization context is built, where calling
	 * weaponFromNbt and offhandFromNbt separately would build two.
	 */
	static WeaponSlots weaponsFromNbt(CompoundTag tag, HolderLookup.Provider registries) {
		StackCodecContext context = new StackCodecContext(registries);
		return new WeaponSlots(
			stackFromTag(context, tag.getCompoundOrEmpty(KEY_WEAPON_SLOT)),
			stackFromTag(context, tag.getCompoundOrEmpty(KEY_OFFHAND_WEAPON_SLOT))
		);
	}

	/**
	 * Shared by fromNbt and wardrobeFromNbt. A key survives only if its value is a positive int
	 * and it is not in BleachInventoryKeys.REMOVED_VIRTUAL_KEYS. getIntOr gives 0 for a
	 * non-numeric entry, so such keys are dropped.
	 */
	private static void readVirtualItems(CompoundTag tag, BleachInventoryData data) {
		CompoundTag virtualTag = tag.getCompoundOrEmpty(KEY_VIRTUAL_ITEMS);
		for (String key : virtualTag.keySet()) {
			int value = Math.max(0, virtualTag.getIntOr(key, 0));
			if (value > 0 && !BleachInventoryKeys.REMOVED_VIRTUAL_KEYS.contains(key)) {
				data.virtualItems.put(key, value);
			}
		}
	}

	/**
	 * Gear entries whose value is empty or not a string read as "" and are dropped. The outfit
	 * reads as "" when absent.
	 */
	private static void readGearAndOutfit(CompoundTag tag, BleachInventoryData data) {
		CompoundTag gearTag = tag.getCompoundOrEmpty(KEY_GEAR_SLOTS);
		for (String slot : gearTag.keySet()) {
			String gearId = gearTag.getStringOr(slot, "");
			if (!gearId.isEmpty()) data.gearSlots.put(slot, gearId);
		}
		data.outfitEquipped = tag.getStringOr(KEY_OUTFIT_EQUIPPED, "");
	}

	// -----------------------------------------------------------------------
	// Serialization JSON
	// -----------------------------------------------------------------------

	public JsonObject toJson(HolderLookup.Provider registries) {
		// Mirrors toNbt key by key, except that stacks, element slots and the pending roll become
		// SNBT strings via CompoundTag.toString rather than nested JSON. fromJson must therefore
		// parse those strings back with TagParser.
		StackCodecContext context = new StackCodecContext(registries);
		JsonObject json = new JsonObject();
		json.addProperty(KEY_SCHEMA_VERSION, Math.max(SCHEMA_VERSION, schemaVersion));

		JsonObject virtualJson = new JsonObject();
		for (Map.Entry<String, Integer> entry : virtualItems.entrySet()) {
			if (entry.getKey() == null || entry.getKey().isEmpty()) continue;
			int count = Math.max(0, entry.getValue() != null ? entry.getValue() : 0);
			if (count > 0) virtualJson.addProperty(entry.getKey(), count);
		}
		json.add(KEY_VIRTUAL_ITEMS, virtualJson);

		JsonArray physicalArray = new JsonArray();
		for (ItemStack stack : physicalItems) {
			if (stack != null && !stack.isEmpty()) {
				physicalArray.add(stackToTag(context, stack).toString());
			}
		}
		json.add(KEY_PHYSICAL_ITEMS, physicalArray);

		JsonObject gearJson = new JsonObject();
		for (Map.Entry<String, String> entry : gearSlots.entrySet()) {
			if (entry.getKey() == null || entry.getKey().isEmpty()) continue;
			String gearId = entry.getValue() != null ? entry.getValue() : "";
			if (!gearId.isEmpty()) gearJson.addProperty(entry.getKey(), gearId);
		}
		json.add(KEY_GEAR_SLOTS, gearJson);
		json.addProperty(KEY_OUTFIT_EQUIPPED, outfitEquipped != null ? outfitEquipped : "");

		if (!weaponSlot.isEmpty()) {
			json.addProperty(KEY_WEAPON_SLOT, stackToTag(context, weaponSlot).toString());
		}
		if (!offhandWeaponSlot.isEmpty()) {
			json.addProperty(KEY_OFFHAND_WEAPON_SLOT, stackToTag(context, offhandWeaponSlot).toString());
		}
		if (!elementStorage.isEmpty()) {
			JsonArray elemArray = new JsonArray();
			for (ElementSlot slot : elementStorage) {
				elemArray.add((slot != null ? slot : ElementBagRules.empty()).toNbtWithContext(context).toString());
			}
			json.add(KEY_ELEMENT_STORAGE, elemArray);
		}
		if (pendingElementRoll != null) {
			json.addProperty(KEY_PENDING_ELEMENT_ROLL, pendingElementRoll.toNbt().toString());
		}
		return json;
	}

	/**
	 * JSON mirror that reuses the SNBT strings of an already encoded tag (as produced by
	 * {@link #toNbt}) for stack, element and pending-roll fields instead of encoding again.
	 */
	JsonObject jsonMirrorFromEncoded(CompoundTag encoded) {
		// Only virtual items, gear slots and outfit are rebuilt from this object's fields; every
		// other field is taken from encoded. encoded must be the toNbt output of this same state,
		// or the JSON will disagree with the maps.
		JsonObject json = new JsonObject();
		json.addProperty(KEY_SCHEMA_VERSION, Math.max(SCHEMA_VERSION, schemaVersion));

		JsonObject virtualJson = new JsonObject();
		for (Map.Entry<String, Integer> entry : virtualItems.entrySet()) {
			if (entry.getKey() == null || entry.getKey().isEmpty()) continue;
			int count = Math.max(0, entry.getValue() != null ? entry.getValue() : 0);
			if (count > 0) virtualJson.addProperty(entry.getKey(), count);
		}
		json.add(KEY_VIRTUAL_ITEMS, virtualJson);

		JsonArray physicalArray = new JsonArray();
		// toNbt has already filtered and encoded these entries, so they are copied as strings
		// without the empty checks toJson performs.
		for (Tag stack : encoded.getListOrEmpty(KEY_PHYSICAL_ITEMS)) {
			physicalArray.add(stack.toString());
		}
		json.add(KEY_PHYSICAL_ITEMS, physicalArray);

		JsonObject gearJson = new JsonObject();
		for (Map.Entry<String, String> entry : gearSlots.entrySet()) {
			if (entry.getKey() == null || entry.getKey().isEmpty()) continue;
			String gearId = entry.getValue() != null ? entry.getValue() : "";
			if (!gearId.isEmpty()) gearJson.addProperty(entry.getKey(), gearId);
		}
		json.add(KEY_GEAR_SLOTS, gearJson);
		json.addProperty(KEY_OUTFIT_EQUIPPED, outfitEquipped != null ? outfitEquipped : "");

		// toNbt writes these keys only when they have content, so checking contains keeps absent
		// keys absent in the JSON as well.
		if (encoded.contains(KEY_WEAPON_SLOT)) {
			json.addProperty(KEY_WEAPON_SLOT, encoded.getCompoundOrEmpty(KEY_WEAPON_SLOT).toString());
		}
		if (encoded.contains(KEY_OFFHAND_WEAPON_SLOT)) {
			json.addProperty(KEY_OFFHAND_WEAPON_SLOT, encoded.getCompoundOrEmpty(KEY_OFFHAND_WEAPON_SLOT).toString());
		}
		if (encoded.contains(KEY_ELEMENT_STORAGE)) {
			JsonArray elemArray = new JsonArray();
			for (Tag slot : encoded.getListOrEmpty(KEY_ELEMENT_STORAGE)) {
				elemArray.add(slot.toString());
			}
			json.add(KEY_ELEMENT_STORAGE, elemArray);
		}
		if (encoded.contains(KEY_PENDING_ELEMENT_ROLL)) {
			json.addProperty(KEY_PENDING_ELEMENT_ROLL, encoded.getCompoundOrEmpty(KEY_PENDING_ELEMENT_ROLL).toString());
		}
		return json;
	}

	/**
	 * Most fields are read independently behind type checks or swallowed exceptions, so a
	 * malformed field stays at its default without stopping the rest.
	 */
	public static BleachInventoryData fromJson(JsonObject json, HolderLookup.Provider registries) {
		BleachInventoryData data = new BleachInventoryData();
		if (json == null) return data;
		StackCodecContext context = new StackCodecContext(registries);

		if (json.has(KEY_SCHEMA_VERSION)) {
			try { data.schemaVersion = Math.max(SCHEMA_VERSION, json.get(KEY_SCHEMA_VERSION).getAsInt()); } catch (Exception ignored) {}
		}
		if (json.has(KEY_VIRTUAL_ITEMS) && json.get(KEY_VIRTUAL_ITEMS).isJsonObject()) {
			JsonObject virtualJson = json.getAsJsonObject(KEY_VIRTUAL_ITEMS);
			for (Map.Entry<String, JsonElement> entry : virtualJson.entrySet()) {
				try {
					// getAsInt throws for values that are not numbers, and the catch skips only
					// that entry. Counts of 0 or -4 are clamped to 0 and dropped.
					int value = Math.max(0, entry.getValue().getAsInt());
					if (value > 0 && !BleachInventoryKeys.REMOVED_VIRTUAL_KEYS.contains(entry.getKey())) {
						data.virtualItems.put(entry.getKey(), value);
					}
				} catch (Exception ignored) {}
			}
		}
		if (json.has(KEY_PHYSICAL_ITEMS) && json.get(KEY_PHYSICAL_ITEMS).isJsonArray()) {
			JsonArray physicalArray = json.getAsJsonArray(KEY_PHYSICAL_ITEMS);
			for (JsonElement element : physicalArray) {
				// Non-string elements are ignored. Unparsable strings give EMPTY through
				// stackFromString and are skipped.
				if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
					ItemStack stack = stackFromString(context, element.getAsString());
					if (!stack.isEmpty()) data.physicalItems.add(stack);
				}
			}
		}
		if (json.has(KEY_GEAR_SLOTS) && json.get(KEY_GEAR_SLOTS).isJsonObject()) {
			JsonObject gearJson = json.getAsJsonObject(KEY_GEAR_SLOTS);
			for (Map.Entry<String, JsonElement> entry : gearJson.entrySet()) {
				try {
					String value = entry.getValue().getAsString();
					if (value != null && !value.isEmpty()) data.gearSlots.put(entry.getKey(), value);
				} catch (Exception ignored) {}
			}
		}
		if (json.has(KEY_OUTFIT_EQUIPPED)) {
			try { data.outfitEquipped = json.get(KEY_OUTFIT_EQUIPPED).getAsString(); } catch (Exception ignored) {}
		}
		if (json.has(KEY_WEAPON_SLOT)) {
			data.weaponSlot = stackFromString(context, json.get(KEY_WEAPON_SLOT).getAsString());
		}
		if (json.has(KEY_OFFHAND_WEAPON_SLOT)) {
			data.offhandWeaponSlot = stackFromString(context, json.get(KEY_OFFHAND_WEAPON_SLOT).getAsString());
		}
		if (json.has(KEY_ELEMENT_STORAGE) && json.get(KEY_ELEMENT_STORAGE).isJsonArray()) {
			JsonArray elemArray = json.getAsJsonArray(KEY_ELEMENT_STORAGE);
			for (JsonElement element : elemArray) {
				if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
					try {
						// A slot string that fails to parse is kept as a blank slot so later slots
						// keep their positions. trim then runs on the finished list.
						CompoundTag slotTag = TagParser.parseCompoundFully(element.getAsString());
						data.elementStorage.add(ElementSlot.fromNbtWithContext(slotTag, context));
					} catch (Exception ignored) {
						data.elementStorage.add(ElementBagRules.empty());
					}
				}
			}
			ElementBagRules.trim(data.elementStorage);
		}
		if (json.has(KEY_PENDING_ELEMENT_ROLL)) {
			try {
				// A parse failure and an id-less roll both leave pendingElementRoll null.
				data.pendingElementRoll = PendingElementRoll.fromNbt(TagParser.parseCompoundFully(json.get(KEY_PENDING_ELEMENT_ROLL).getAsString()));
			} catch (Exception ignored) {}
		}
		return data;
	}

	/**
	 * Inspects the encoded tag directly, with no stack decoding and no registries. It returns true
	 * as soon as any payload key holds content and false for a null or empty tag. Neither the
	 * schema version nor the empty containers toNbt always writes make it true.
	 */
	public static boolean hasMeaningfulNbtPayload(CompoundTag tag) {
		if (tag == null || tag.isEmpty()) return false;
		if (!tag.getCompoundOrEmpty(KEY_VIRTUAL_ITEMS).isEmpty()) return true;
		if (!tag.getListOrEmpty(KEY_PHYSICAL_ITEMS).isEmpty()) return true;
		if (!tag.getCompoundOrEmpty(KEY_GEAR_SLOTS).isEmpty()) return true;
		if (!tag.getStringOr(KEY_OUTFIT_EQUIPPED, "").isEmpty()) return true;
		if (!tag.getCompoundOrEmpty(KEY_WEAPON_SLOT).isEmpty()) return true;
		if (!tag.getCompoundOrEmpty(KEY_OFFHAND_WEAPON_SLOT).isEmpty()) return true;
		if (!tag.getCompoundOrEmpty(KEY_PENDING_ELEMENT_ROLL).isEmpty()) return true;
		return !tag.getListOrEmpty(KEY_ELEMENT_STORAGE).isEmpty();
	}

	// -----------------------------------------------------------------------
	// Helper ItemStack <-> CompoundTag tramite OPTIONAL_CODEC
	// -----------------------------------------------------------------------

	/**
	 * Registry-bound codec operations, created lazily on first use and reused for all
	 * stacks handled within one {@code toNbt}/{@code fromNbt}/{@code toJson}/{@code fromJson} call.
	 */
	private static final class StackCodecContext {
		private final HolderLookup.Provider registries; // null-safe: caller checks below
		/**
		 * Built on the first call to operations(), so a call that handles no stack never touches
		 * the registries.
		 */
		private DynamicOps<Tag> operations;

		private StackCodecContext(HolderLookup.Provider registries) {
			this.registries = registries;
		}

		private DynamicOps<Tag> operations() {
			if (operations == null) {
				// createSerializationContext wraps NbtOps with registry lookup, which the item
				// codec uses for stack data that refers to registry entries.
				operations = registries.createSerializationContext(NbtOps.INSTANCE);
			}
			return operations;
		}
	}

	/**
	 * Returns an empty compound, never null, for an empty stack, null registries or a failed
	 * encode, and stackFromTag maps that back to EMPTY. copy() returns a separate tag from the
	 * codec output.
	 */
	private static CompoundTag stackToTag(StackCodecContext context, ItemStack stack) {
		if (stack == null || stack.isEmpty() || context.registries == null) return new CompoundTag();
		Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(context.operations(), stack).result().orElse(null);
		return encoded instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
	}

	/**
	 * Any parse failure, including malformed SNBT, yields EMPTY instead of propagating.
	 */
	private static ItemStack stackFromString(StackCodecContext context, String raw) {
		if (raw == null || raw.isEmpty()) return ItemStack.EMPTY;
		try {
			return stackFromTag(context, TagParser.parseCompoundFully(raw));
		} catch (Exception ignored) {
			return ItemStack.EMPTY;
		}
	}

	/**
	 * An empty tag returns before any codec call, so absent keys never build the ops. A failed
	 * decode also yields EMPTY.
	 */
	private static ItemStack stackFromTag(StackCodecContext context, CompoundTag tag) {
		if (tag == null || tag.isEmpty() || context.registries == null) return ItemStack.EMPTY;
		return ItemStack.OPTIONAL_CODEC.parse(context.operations(), tag).result().orElse(ItemStack.EMPTY);
	}
}
