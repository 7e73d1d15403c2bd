/*
 * Captures a player's weapon and sheath editor state on the server into an immutable record,
 * writes it to a compound tag, and reads it back from an inventory snapshot that holds that tag
 * under ROOT_KEY. capture gathers stacks from the inventory data, race, rank and sheath appearance
 * from player variables, and reroll counts from virtual items. The compact constructor then
 * normalizes every value, so records built by capture, by decoding or by empty() follow the same
 * rules. Item stacks are copied on the way in and again by each stack accessor, so changes to a
 * returned stack do not reach the record.
 */
package net.mcreator.bleachcraft.inventory;

import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.SheatheAppearancePolicy;
import net.mcreator.bleachcraft.data.SheatheRegistry;
import net.mcreator.bleachcraft.weapon.WeaponActionLockPolicy;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** A copied, server-authoritative view of the customization UI's live editor fields. */
public record WeaponEditorSnapshot(ItemStack weapon, ItemStack offhand, int rerolls,
		int spiritRerolls, String sheathType, String sheathLayout, int sheathBaseRgb,
		int sheathHighlightRgb, int sheathWrapRgb, String race, Set<String> editableTiers,
		boolean weaponEditorAvailable, boolean sheathEditorAvailable, boolean quincy,
		ItemStack quincyAlternateWeapon, ItemStack quincyAlternateOffhand, boolean creative,
		String lockReason, long requestId) {
	/**
	 * fromInventorySnapshot looks for the encoded tag under this key; toNbt returns the bare tag,
	 * so the caller must nest it under the key.
	 */
	public static final String ROOT_KEY = "bc_weapon_editor";
	/**
	 * Request id given to snapshots decoded without the key or without a stored id.
	 */
	public static final long NO_REQUEST_ID = -1L;

	/**
	 * The sheath fields are resolved through the registry with a default type of "base"; a
	 * resolved definition replaces both type and layout. Otherwise each is normalized for the
	 * race.
	 */
	public WeaponEditorSnapshot {
		weapon = copy(weapon);
		offhand = copy(offhand);
		rerolls = Math.max(0, rerolls);
		spiritRerolls = Math.max(0, spiritRerolls);
		race = SheatheAppearancePolicy.normalizeRace(race);
		SheatheRegistry.Definition resolvedSheath = SheatheRegistry.resolveForContext(
				sheathType == null ? "base" : sheathType, sheathLayout, race, weapon);
		sheathType = resolvedSheath == null ? SheatheAppearancePolicy.normalizeTypeForRace(sheathType, race)
				: resolvedSheath.getId();
		// sheathType has already been reassigned above, so the layout is normalized against the
		// normalized type; swapping these two steps would change the result.
		sheathLayout = resolvedSheath == null ? SheatheAppearancePolicy.normalizeLayoutForRace(sheathLayout, race, sheathType)
				: resolvedSheath.getLayout();
		// Masks off alpha and high bits; for example 0xFF211D1A becomes 0x211D1A.
		sheathBaseRgb &= 0xFFFFFF;
		sheathHighlightRgb &= 0xFFFFFF;
		sheathWrapRgb &= 0xFFFFFF;
		// Set.copyOf gives an immutable copy and throws if the set holds a null element.
		editableTiers = editableTiers == null ? Set.of() : Set.copyOf(editableTiers);
		quincyAlternateWeapon = copy(quincyAlternateWeapon);
		quincyAlternateOffhand = copy(quincyAlternateOffhand);
		lockReason = lockReason == null ? "" : lockReason;
	}

	/**
	 * A null player gives an empty snapshot that still carries the request id; missing inventory
	 * data is loaded or created for the player.
	 */
	public static WeaponEditorSnapshot capture(ServerPlayer player, BleachInventoryData inventoryData, long requestId) {
		if (player == null)
			return empty(requestId);
		BleachInventoryData data = inventoryData == null ? BleachInventoryStorage.loadOrCreate(player) : inventoryData;
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		AppearanceVariables appearance = AppearanceVariables.get(player);
		String race = variables == null ? "" : SheatheAppearancePolicy.normalizeRace(variables.Race);
		ItemStack weapon = data.getWeaponSlot();
		String type = appearance == null ? "base" : appearance.SheatheType;
		String layout = appearance == null ? "waist" : appearance.SheatheLayout;
		type = SheatheAppearancePolicy.normalizeTypeForRace(type, race);
		layout = SheatheAppearancePolicy.normalizeLayoutForRace(layout, race, type);
		// A forced sheath for this race and weapon overrides the player's chosen type and layout.
		SheatheRegistry.Definition forced = SheatheRegistry.forcedForContext(race, weapon);
		if (forced != null) {
			type = forced.getId();
			layout = forced.getLayout();
		}
		// These fallback colors match those of empty() and of decoding, so a player without
		// appearance data looks the same either way.
		int baseColor = appearance == null ? 0x211D1A
				: rgb(appearance.SheatheBaseR, appearance.SheatheBaseG, appearance.SheatheBaseB);
		int highlightColor = appearance == null ? 0x534A42
				: rgb(appearance.SheatheHighlightR, appearance.SheatheHighlightG, appearance.SheatheHighlightB);
		int wrapColor = appearance == null ? 0x211D1A
				: rgb(appearance.SheatheWrapR, appearance.SheatheWrapG, appearance.SheatheWrapB);
		Set<String> editableTiers = editableTiers(variables, race);
		boolean quincy = SheatheAppearancePolicy.isQuincyRace(race);
		int zanpakutoRerolls = Math.max(0, data.getVirtualItems().getOrDefault("item:zanpakuto_customization_reroll", 0));
		int spiritRerolls = Math.max(0, data.getVirtualItems().getOrDefault("item:spirit_weapon_reroll", 0));
		// Quincy players always get the weapon editor; other races need at least one editable
		// tier.
		boolean weaponEditorAvailable = quincy || !editableTiers.isEmpty();
		String rank = variables != null && variables.Rank != null ? variables.Rank : "";
		boolean sheathEditorAvailable = SheatheAppearancePolicy.canUseSheatheCustomization(race, rank);
		StoredAlternate alternate = parseAlternate(player.registryAccess(), variables == null ? "" : variables.QuincySpecialStoredWeaponNBT);
		return new WeaponEditorSnapshot(weapon, data.getOffhandWeaponSlot(), zanpakutoRerolls,
				spiritRerolls, type, layout, baseColor, highlightColor, wrapColor, race,
				editableTiers, weaponEditorAvailable, sheathEditorAvailable, quincy,
				alternate.main, alternate.offhand, player.isCreative(),
				WeaponActionLockPolicy.lockReason(player), requestId);
	}

	public CompoundTag toNbt(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		if (!weapon.isEmpty())
			tag.put("weapon", stackToTag(registries, weapon));
		if (!offhand.isEmpty())
			tag.put("offhand", stackToTag(registries, offhand));
		tag.putInt("rerolls", rerolls);
		tag.putInt("spirit_rerolls", spiritRerolls);
		tag.putString("sheath_type", sheathType);
		tag.putString("sheath_layout", sheathLayout);
		tag.putInt("sheath_base_rgb", sheathBaseRgb);
		tag.putInt("sheath_highlight_rgb", sheathHighlightRgb);
		tag.putInt("sheath_wrap_rgb", sheathWrapRgb);
		tag.putString("race", race);
		// Only these four tier names are encoded, and editableTiers produces no others, so the set
		// survives a round trip.
		tag.putBoolean("tier_sealed", editableTiers.contains("sealed"));
		tag.putBoolean("tier_shikai", editableTiers.contains("shikai"));
		tag.putBoolean("tier_res", editableTiers.contains("res"));
		tag.putBoolean("tier_bankai", editableTiers.contains("bankai"));
		tag.putBoolean("weapon_editor_available", weaponEditorAvailable);
		tag.putBoolean("sheath_editor_available", sheathEditorAvailable);
		tag.putBoolean("quincy", quincy);
		// Empty stacks are left out of the tag; on decoding, the missing compound reads as empty
		// and gives ItemStack.EMPTY.
		if (!quincyAlternateWeapon.isEmpty())
			tag.put("quincy_alternate_weapon", stackToTag(registries, quincyAlternateWeapon));
		if (!quincyAlternateOffhand.isEmpty())
			tag.put("quincy_alternate_offhand", stackToTag(registries, quincyAlternateOffhand));
		tag.putBoolean("creative", creative);
		tag.putString("lock_reason", lockReason);
		tag.putLong("request_id", requestId);
		return tag;
	}

	public static WeaponEditorSnapshot fromInventorySnapshot(CompoundTag inventorySnapshot,
			HolderLookup.Provider registries) {
		if (inventorySnapshot == null || !inventorySnapshot.contains(ROOT_KEY))
			return empty(NO_REQUEST_ID);
		CompoundTag tag = inventorySnapshot.getCompoundOrEmpty(ROOT_KEY);
		// Tiers are rebuilt in a fixed order from the four flags.
		Set<String> tiers = new LinkedHashSet<>();
		if (tag.getBooleanOr("tier_sealed", false))
			tiers.add("sealed");
		if (tag.getBooleanOr("tier_shikai", false))
			tiers.add("shikai");
		if (tag.getBooleanOr("tier_res", false))
			tiers.add("res");
		if (tag.getBooleanOr("tier_bankai", false))
			tiers.add("bankai");
		// Field defaults mirror empty(), and the constructor re-normalizes race, sheath and colors
		// from the decoded values.
		return new WeaponEditorSnapshot(stackFromTag(registries, tag.getCompoundOrEmpty("weapon")),
				stackFromTag(registries, tag.getCompoundOrEmpty("offhand")), tag.getIntOr("rerolls", 0),
				tag.getIntOr("spirit_rerolls", 0), tag.getStringOr("sheath_type", "base"),
				tag.getStringOr("sheath_layout", "waist"), tag.getIntOr("sheath_base_rgb", 0x211D1A),
				tag.getIntOr("sheath_highlight_rgb", 0x534A42), tag.getIntOr("sheath_wrap_rgb", 0x211D1A),
				tag.getStringOr("race", ""), tiers, tag.getBooleanOr("weapon_editor_available", false),
				tag.getBooleanOr("sheath_editor_available", false), tag.getBooleanOr("quincy", false),
				stackFromTag(registries, tag.getCompoundOrEmpty("quincy_alternate_weapon")),
				stackFromTag(registries, tag.getCompoundOrEmpty("quincy_alternate_offhand")),
				tag.getBooleanOr("creative", false), tag.getStringOr("lock_reason", ""),
				tag.getLongOr("request_id", NO_REQUEST_ID));
	}

	@Override
	public ItemStack weapon() {
		// Returns a copy so callers cannot change the stored stack.
		return copy(weapon);
	}

	@Override
	public ItemStack offhand() {
		return copy(offhand);
	}

	@Override
	public ItemStack quincyAlternateWeapon() {
		return copy(quincyAlternateWeapon);
	}

	@Override
	public ItemStack quincyAlternateOffhand() {
		return copy(quincyAlternateOffhand);
	}

	private static WeaponEditorSnapshot empty(long requestId) {
		return new WeaponEditorSnapshot(ItemStack.EMPTY, ItemStack.EMPTY, 0, 0, "base", "waist",
				0x211D1A, 0x534A42, 0x211D1A, "", Set.of(), false, false, false,
				ItemStack.EMPTY, ItemStack.EMPTY, false, "", requestId);
	}

	/**
	 * Shinigami get sealed and shikai when the shikai flag is set or a current shikai is named,
	 * and bankai when ModeUnlocked is set. Arrancar and hollow need a named resurreccion for
	 * sealed or res. Any other race, including quincy, gets no tiers.
	 */
	private static Set<String> editableTiers(BleachcraftModVariables.PlayerVariables variables, String race) {
		if (variables == null)
			return Set.of();
		Set<String> tiers = new LinkedHashSet<>();
		String normalizedRace = SheatheAppearancePolicy.normalizeRace(race);
		if ("shinigami".equals(normalizedRace)) {
			String shikai = clean(variables.CurrentShikai);
			if (variables.Shikai || !shikai.isEmpty()) {
				tiers.add("sealed");
				tiers.add("shikai");
			}
			if (variables.ModeUnlocked)
				tiers.add("bankai");
		} else if ("arrancar".equals(normalizedRace) || "hollow".equals(normalizedRace)) {
			String resurreccion = clean(variables.CurrentResurreccion);
			// Example: stage 0 with the Resurreccion flag and a name of "pantera" gives res but
			// not sealed, since sealed needs stage 1 or higher.
			if (variables.ArrancarStage >= 1 && !resurreccion.isEmpty())
				tiers.add("sealed");
			if ((variables.Resurreccion || variables.ArrancarStage >= 1) && !resurreccion.isEmpty())
				tiers.add("res");
			if (variables.ModeUnlocked)
				tiers.add("bankai");
		}
		return Set.copyOf(tiers);
	}

	private static StoredAlternate parseAlternate(HolderLookup.Provider registries, String raw) {
		String value = raw == null ? "" : raw.trim();
		// Blank text, or text that is just a pair of quotes, means nothing is stored.
		if (value.isEmpty() || "\"\"".equals(value))
			return StoredAlternate.EMPTY;
		try {
			CompoundTag tag = TagParser.parseCompoundFully(value);
			// The stored text is either a compound with "main" and "offhand" entries or a single
			// stack tag, which becomes the main weapon with an empty offhand; any parse failure
			// gives EMPTY.
			if (tag.contains("main"))
				return new StoredAlternate(stackFromTag(registries, tag.getCompoundOrEmpty("main")),
						stackFromTag(registries, tag.getCompoundOrEmpty("offhand")));
			return new StoredAlternate(stackFromTag(registries, tag), ItemStack.EMPTY);
		} catch (Exception ignored) {
			return StoredAlternate.EMPTY;
		}
	}

	private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
		if (registries == null || stack == null || stack.isEmpty())
			return new CompoundTag();
		DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		// Encoding goes through the registry-aware context; a failed or non-compound result gives
		// an empty tag, which decodes back to EMPTY.
		Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
		return encoded instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
	}

	private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag) {
		if (registries == null || tag == null || tag.isEmpty())
			return ItemStack.EMPTY;
		DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		// A stack that fails to parse becomes EMPTY rather than throwing.
		return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
	}

	private static ItemStack copy(ItemStack stack) {
		return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
	}

	private static int rgb(double r, double g, double b) {
		// Example: r=255.4, g=-3, b=NaN gives channels 255, 0 and 0, so 0xFF0000.
		return (channel(r) << 16) | (channel(g) << 8) | channel(b);
	}

	private static int channel(double value) {
		if (!Double.isFinite(value))
			return 0;
		return Math.max(0, Math.min(255, (int) Math.round(value)));
	}

	private static String clean(String raw) {
		if (raw == null)
			return "";
		String value = raw.trim();
		// Strips one pair of wrapping quotes and lowercases, so "\"Zangetsu\"" becomes "zangetsu".
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1);
		return value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Main and offhand stacks decoded from the stored alternate text; EMPTY stands for nothing
	 * stored.
	 */
	private record StoredAlternate(ItemStack main, ItemStack offhand) {
		private static final StoredAlternate EMPTY = new StoredAlternate(ItemStack.EMPTY, ItemStack.EMPTY);
	}
}
