/*
 * Stores a customizable sword's look in the item stack's custom-data compound: an element id, a
 * current tier (sealed, shikai, res or bankai), and for each tier a weapon type,
 * guard/handle/blade part ids, three 24-bit RGB colors and a color-link bitmask, each under its
 * own key. Writes go through updateTag and CustomData.update, while reads work on a copy from
 * customTag, so getters never change the stack. normalizeTag is the repair path: it settles
 * element, tier, types, parts and colors, mirrors sealed colors into three legacy keys, applies
 * the sakanade lock and stamps the schema version, and several setters rerun it or the per-tier
 * normalizeTierData afterwards. Getters such as resolvePart and getType layer fixed rules
 * (sakanade, zangetsu shikai and bankai, sealed greatsword, guard-owned blades) over the stored
 * values, so what they return can differ from what is stored. Rerolls draw from ThreadLocalRandom
 * and from pools that depend on tier, type, race and the current greatsword base.
 */
package net.mcreator.bleachcraft.zanpakuto;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Reads and writes custom Zanpakuto metadata through the item's standard
 * {@code minecraft:custom_data} {@link CustomData} compound.
 */
public final class CustomZanpakutoData {
	/**
	 * Key that normalizeTag writes SCHEMA_VERSION to as its very last step, after every other
	 * field has been repaired.
	 */
	public static final String TAG_SCHEMA_VERSION = "bc_zan_schema";
	public static final int SCHEMA_VERSION = 2;
	public static final String TAG_IS_CUSTOM = "bc_zan_custom";
	/**
	 * Stored current tier; it is written through normalizeTier, so after normalization it holds
	 * one of the four TIER_ values.
	 */
	public static final String TAG_TIER = "bc_zan_tier";
	/**
	 * Per-tier keys share one pattern: the unprefixed key belongs to the sealed tier and the
	 * shikai_, res_ and bankai_ variants to the other tiers. The *TagForTier helpers choose among
	 * them after normalizeTier, so an unknown tier name reads and writes the sealed keys.
	 */
	public static final String TAG_TYPE = "bc_zan_type";
	public static final String TAG_SHIKAI_TYPE = "bc_zan_shikai_type";
	public static final String TAG_RES_TYPE = "bc_zan_res_type";
	public static final String TAG_BANKAI_TYPE = "bc_zan_bankai_type";
	/**
	 * Element id in normalizeElementId form; normalizeTag falls back to the caller's element and
	 * then to "none" when the stored value is empty.
	 */
	public static final String TAG_ELEMENT = "bc_zan_element";
	public static final String TAG_GUARD = "bc_zan_guard";
	public static final String TAG_HANDLE = "bc_zan_handle";
	public static final String TAG_BLADE = "bc_zan_blade";
	/**
	 * Three legacy sealed-color keys: base mirrors the sealed guard color, wrap the handle and
	 * highlights the blade (see mirrorLegacyColors). normalizeTag also reads them as fallbacks for
	 * any tier color key that is missing.
	 */
	public static final String TAG_COLOR_BASE = "bc_zan_color_base";
	public static final String TAG_COLOR_HIGHLIGHTS = "bc_zan_color_highlights";
	public static final String TAG_COLOR_WRAP = "bc_zan_color_wrap";
	/**
	 * Colors are stored as 24-bit RGB ints; the write paths mask with 0xFFFFFF, so an input of
	 * 0xFF123456 is stored as 0x123456.
	 */
	public static final String TAG_COLOR_GUARD = "bc_zan_color_guard";
	public static final String TAG_COLOR_HANDLE = "bc_zan_color_handle";
	public static final String TAG_COLOR_BLADE = "bc_zan_color_blade";
	public static final String TAG_SHIKAI_GUARD = "bc_zan_shikai_guard";
	public static final String TAG_SHIKAI_HANDLE = "bc_zan_shikai_handle";
	public static final String TAG_SHIKAI_BLADE = "bc_zan_shikai_blade";
	public static final String TAG_SHIKAI_COLOR_GUARD = "bc_zan_shikai_color_guard";
	public static final String TAG_SHIKAI_COLOR_HANDLE = "bc_zan_shikai_color_handle";
	public static final String TAG_SHIKAI_COLOR_BLADE = "bc_zan_shikai_color_blade";
	public static final String TAG_RES_GUARD = "bc_zan_res_guard";
	public static final String TAG_RES_HANDLE = "bc_zan_res_handle";
	public static final String TAG_RES_BLADE = "bc_zan_res_blade";
	public static final String TAG_RES_COLOR_GUARD = "bc_zan_res_color_guard";
	public static final String TAG_RES_COLOR_HANDLE = "bc_zan_res_color_handle";
	public static final String TAG_RES_COLOR_BLADE = "bc_zan_res_color_blade";
	public static final String TAG_BANKAI_GUARD = "bc_zan_bankai_guard";
	public static final String TAG_BANKAI_HANDLE = "bc_zan_bankai_handle";
	public static final String TAG_BANKAI_BLADE = "bc_zan_bankai_blade";
	public static final String TAG_BANKAI_COLOR_GUARD = "bc_zan_bankai_color_guard";
	public static final String TAG_BANKAI_COLOR_HANDLE = "bc_zan_bankai_color_handle";
	public static final String TAG_BANKAI_COLOR_BLADE = "bc_zan_bankai_color_blade";
	/**
	 * Per-tier bitmask of COLOR_LINK_* flags that lets one color change spread to linked parts; a
	 * mask of zero is stored by removing the key.
	 */
	public static final String TAG_COLOR_LINK = "bc_zan_color_link";
	public static final String TAG_SHIKAI_COLOR_LINK = "bc_zan_shikai_color_link";
	public static final String TAG_RES_COLOR_LINK = "bc_zan_res_color_link";
	public static final String TAG_BANKAI_COLOR_LINK = "bc_zan_bankai_color_link";
	/** Internal editor-only preview state. */
	public static final String TAG_PREVIEW_TIER = "bc_zan_preview_tier";
	/**
	 * Flag that, together with a non-empty TAG_PREVIEW_TIER, makes activeVisualTier report the
	 * preview tier instead of TAG_TIER.
	 */
	public static final String TAG_EDITOR_PREVIEW = "bc_zan_editor_preview";
	/**
	 * Honored by isBladeHidden only while the element is senbonzakura; setBladeHidden removes the
	 * key instead of writing false.
	 */
	public static final String TAG_HIDE_BLADE = "bc_zan_hide_blade";
	public static final String TYPE_KATANA = "katana";
	public static final String TYPE_GREATSWORD = "greatsword";

	public static final String TIER_SEALED = "sealed";
	public static final String TIER_SHIKAI = "shikai";
	public static final String TIER_RES = "res";
	public static final String TIER_BANKAI = "bankai";
	public static final String GUARD_HYORINMARU = "hyorinmaru_guard";
	public static final String GUARD_TIBURON = "tiburon_guard";
	public static final String GUARD_SENBONZAKURA = "senbonzakura_guard";
	public static final String GUARD_SAKANADE = "sakanade_guard";
	public static final String GUARD_LOS_LOBOS = "loslobos_guard";
	public static final String GUARD_PANTERA = "pantera_guard";
	public static final String GUARD_ASHISOGI_JIZO = "ashisogijizo_guard";
	public static final String GUARD_SODE_NO_SHIRAYUKI = "sodenoshirayuki_guard";
	public static final String GUARD_TENKEN = "tenken_guard";
	public static final String HANDLE_SENBONZAKURA = "senbonzakura_handle";
	public static final String HANDLE_SAKANADE = "sakanade_handle";
	public static final String BLADE_HYORINMARU = "hyorinmaru_blade";
	public static final String BLADE_SAKANADE = "sakanade_blade";
	public static final String GREATSWORD_BORK = "bork";
	public static final String GREATSWORD_MOONLIGHT = "moonlight";
	public static final String GREATSWORD_BLOODSTONE = "bloodstone";
	public static final String GREATSWORD_WYLD = "wyld";
	public static final String GREATSWORD_SCARLET = "scarlet";
	public static final String GREATSWORD_STARSCOURGE = "starscourge";
	public static final String GREATSWORD_ICHIGO = "ichigo";
	/**
	 * Part-name prefix used for the ichigo base in place of the base id, so its parts are named
	 * greatsword_sealed_guard, greatsword_sealed_handle and greatsword_sealed_blade;
	 * normalizeGreatswordBase maps the prefix back to ichigo.
	 */
	private static final String GREATSWORD_ICHIGO_BONE_BASE = "greatsword_sealed";
	public static final String GREATSWORD_ZANGETSU = "zangetsu";
	/** Internal element id. */
	public static final String ZANGETSU_ELEMENT = "zangetsu";
	public static final String ZANGETSU_SHIKAI_ITEM_PATH = "shikai_zangetsu";
	public static final String ZANGETSU_SHIKAI_ITEM_ID = "bleachcraft:" + ZANGETSU_SHIKAI_ITEM_PATH;
	public static final String GREATSWORD_BORK_GUARD = GREATSWORD_BORK + "_guard";
	public static final String GREATSWORD_BORK_HANDLE = GREATSWORD_BORK + "_handle";
	public static final String GREATSWORD_BORK_BLADE = GREATSWORD_BORK + "_blade";
	public static final String GREATSWORD_MOONLIGHT_GUARD = GREATSWORD_MOONLIGHT + "_guard";
	public static final String GREATSWORD_MOONLIGHT_HANDLE = GREATSWORD_MOONLIGHT + "_handle";
	public static final String GREATSWORD_MOONLIGHT_BLADE = GREATSWORD_MOONLIGHT + "_blade";
	public static final String GREATSWORD_BLOODSTONE_GUARD = GREATSWORD_BLOODSTONE + "_guard";
	public static final String GREATSWORD_BLOODSTONE_HANDLE = GREATSWORD_BLOODSTONE + "_handle";
	public static final String GREATSWORD_BLOODSTONE_BLADE = GREATSWORD_BLOODSTONE + "_blade";
	public static final String GREATSWORD_WYLD_GUARD = GREATSWORD_WYLD + "_guard";
	public static final String GREATSWORD_WYLD_HANDLE = GREATSWORD_WYLD + "_handle";
	public static final String GREATSWORD_WYLD_BLADE = GREATSWORD_WYLD + "_blade";
	public static final String GREATSWORD_SCARLET_GUARD = GREATSWORD_SCARLET + "_guard";
	public static final String GREATSWORD_SCARLET_HANDLE = GREATSWORD_SCARLET + "_handle";
	public static final String GREATSWORD_SCARLET_BLADE = GREATSWORD_SCARLET + "_blade";
	public static final String GREATSWORD_STARSCOURGE_GUARD = GREATSWORD_STARSCOURGE + "_guard";
	public static final String GREATSWORD_STARSCOURGE_HANDLE = GREATSWORD_STARSCOURGE + "_handle";
	public static final String GREATSWORD_STARSCOURGE_BLADE = GREATSWORD_STARSCOURGE + "_blade";
	public static final String GREATSWORD_ICHIGO_GUARD = GREATSWORD_ICHIGO_BONE_BASE + "_guard";
	public static final String GREATSWORD_ICHIGO_HANDLE = GREATSWORD_ICHIGO_BONE_BASE + "_handle";
	public static final String GREATSWORD_ICHIGO_BLADE = GREATSWORD_ICHIGO_BONE_BASE + "_blade";
	public static final String GREATSWORD_ZANGETSU_GUARD = GREATSWORD_ZANGETSU + "_guard";
	public static final String GREATSWORD_ZANGETSU_HANDLE = GREATSWORD_ZANGETSU + "_handle";
	public static final String GREATSWORD_ZANGETSU_BLADE = GREATSWORD_ZANGETSU + "_blade";
	/**
	 * Fixed parts and colors that resolvePart and the get*Color methods return for a zangetsu
	 * bankai, whatever the tag stores for that tier.
	 */
	public static final String ZANGETSU_BANKAI_GUARD = "zangetsu_guard3";
	public static final String ZANGETSU_BANKAI_HANDLE = "zangetsu_handle3";
	public static final String ZANGETSU_BANKAI_BLADE = "zangetsu_blade3";
	public static final int ZANGETSU_BANKAI_GUARD_COLOR = 0x26262C;
	public static final int ZANGETSU_BANKAI_HANDLE_COLOR = 0x2A2A30;
	public static final int ZANGETSU_BANKAI_BLADE_COLOR = 0x34343A;
	public static final String ZANGETSU_BANKAI_ITEM_PATH = "bankai_zangetsu";
	public static final String ZANGETSU_BANKAI_ITEM_ID = "bleachcraft:" + ZANGETSU_BANKAI_ITEM_PATH;
	/**
	 * Bit flags for the color-link mask: guard 1, handle 2, blade 4, so a mask of 3 links guard
	 * and handle and 7 links all three.
	 */
	public static final int COLOR_LINK_GUARD = 1;
	public static final int COLOR_LINK_HANDLE = 2;
	public static final int COLOR_LINK_BLADE = 4;

	/**
	 * Sealed-tier pools: the guard and handle lists hold the same nine bases in the same order,
	 * which lets commonCompleteBases pair each guard with its matching handle.
	 */
	public static final List<String> GUARD_PRESETS = List.of(
			GUARD_HYORINMARU, GUARD_TIBURON, GUARD_SENBONZAKURA, GUARD_SAKANADE,
			GUARD_LOS_LOBOS, GUARD_PANTERA, GUARD_ASHISOGI_JIZO, GUARD_SODE_NO_SHIRAYUKI, GUARD_TENKEN
	);

	public static final List<String> HANDLE_PRESETS = List.of(
			"hyorinmaru_handle", "tiburon_handle", HANDLE_SENBONZAKURA, HANDLE_SAKANADE,
			"loslobos_handle", "pantera_handle", "ashisogijizo_handle", "sodenoshirayuki_handle", "tenken_handle"
	);

	public static final List<String> BLADE_PRESETS = List.of(
			BLADE_HYORINMARU, "tiburon_blade", "senbonzakura_blade", BLADE_SAKANADE,
			"loslobos_blade", "pantera_blade", "ashisogijizo_blade", "sodenoshirayuki_blade", "tenken_blade"
	);
	/** Shared katana blade used by sealed and Shikai tiers. */
	public static final String UNIVERSAL_BLADE = "senbonzakura_blade";
	public static final String TIBURON_SEALED_BLADE = "tiburon_blade";
	/**
	 * Katana blade pools hold one entry per tier, and sealed and shikai share this one, so
	 * hasAlternative is false for a katana blade; other blades only appear through guard-owned
	 * families or the tiburon fitting.
	 */
	public static final List<String> UNIVERSAL_BLADE_PRESETS = List.of(UNIVERSAL_BLADE);
	public static final List<String> RES_UNIVERSAL_BLADE_PRESETS = List.of("loslobos_blade");
	public static final List<String> BANKAI_UNIVERSAL_BLADE_PRESETS = List.of(BLADE_HYORINMARU);
	/**
	 * Released-tier pools; normalizePart replaces any stored part not in the tier's pool, so a
	 * sealed-only guard such as tiburon_guard does not survive a shikai normalization.
	 */
	public static final List<String> SHIKAI_GUARD_PRESETS = List.of(
			GUARD_HYORINMARU, GUARD_SENBONZAKURA, GUARD_SAKANADE, "benihime_guard", GUARD_TENKEN, GUARD_SODE_NO_SHIRAYUKI
	);
	public static final List<String> SHIKAI_HANDLE_PRESETS = List.of(
			"hyorinmaru_handle", HANDLE_SENBONZAKURA, HANDLE_SAKANADE, "benihime_handle", "tenken_handle", "sodenoshirayuki_handle"
	);
	public static final List<String> SHIKAI_BLADE_PRESETS = List.of(
			BLADE_HYORINMARU, "senbonzakura_blade", BLADE_SAKANADE, "benihime_blade", "tenken_blade", "sodenoshirayuki_blade"
	);
	/**
	 * Res offers just two bases, and its type is forced to katana by normalizeTierType,
	 * typeFromTag and setType.
	 */
	public static final List<String> RES_GUARD_PRESETS = List.of(GUARD_LOS_LOBOS, GUARD_PANTERA);
	public static final List<String> RES_HANDLE_PRESETS = List.of("loslobos_handle", "pantera_handle");
	public static final List<String> RES_BLADE_PRESETS = List.of("loslobos_blade", "pantera_blade");
	public static final List<String> BANKAI_GUARD_PRESETS = List.of(GUARD_HYORINMARU, GUARD_SAKANADE, "benihime_guard");
	public static final List<String> BANKAI_HANDLE_PRESETS = List.of("hyorinmaru_handle", HANDLE_SAKANADE, "benihime_handle");
	public static final List<String> BANKAI_BLADE_PRESETS = List.of(BLADE_HYORINMARU, BLADE_SAKANADE, "benihime_blade");
	/**
	 * Bases a player may pick on shikai and bankai; bork, ichigo and zangetsu appear only in
	 * GREATSWORD_ALL_BASES and are gated by the tier, race and admin checks in setGreatswordBase.
	 */
	public static final List<String> GREATSWORD_PLAYER_BASES = List.of(
			GREATSWORD_MOONLIGHT, GREATSWORD_BLOODSTONE, GREATSWORD_WYLD, GREATSWORD_SCARLET, GREATSWORD_STARSCOURGE
	);
	public static final List<String> GREATSWORD_ALL_BASES = List.of(
			GREATSWORD_BORK, GREATSWORD_MOONLIGHT, GREATSWORD_BLOODSTONE, GREATSWORD_WYLD,
			GREATSWORD_SCARLET, GREATSWORD_STARSCOURGE, GREATSWORD_ICHIGO, GREATSWORD_ZANGETSU
	);
	/**
	 * Part lists that resolvePart validates stored greatsword parts against; their order differs
	 * from GREATSWORD_ALL_BASES, with bork after the five player bases.
	 */
	public static final List<String> GREATSWORD_GUARD_PRESETS = List.of(
			GREATSWORD_MOONLIGHT_GUARD, GREATSWORD_BLOODSTONE_GUARD, GREATSWORD_WYLD_GUARD,
			GREATSWORD_SCARLET_GUARD, GREATSWORD_STARSCOURGE_GUARD, GREATSWORD_BORK_GUARD,
			GREATSWORD_ICHIGO_GUARD, GREATSWORD_ZANGETSU_GUARD
	);
	public static final List<String> GREATSWORD_HANDLE_PRESETS = List.of(
			GREATSWORD_MOONLIGHT_HANDLE, GREATSWORD_BLOODSTONE_HANDLE, GREATSWORD_WYLD_HANDLE,
			GREATSWORD_SCARLET_HANDLE, GREATSWORD_STARSCOURGE_HANDLE, GREATSWORD_BORK_HANDLE,
			GREATSWORD_ICHIGO_HANDLE, GREATSWORD_ZANGETSU_HANDLE
	);
	public static final List<String> GREATSWORD_BLADE_PRESETS = List.of(
			GREATSWORD_MOONLIGHT_BLADE, GREATSWORD_BLOODSTONE_BLADE, GREATSWORD_WYLD_BLADE,
			GREATSWORD_SCARLET_BLADE, GREATSWORD_STARSCOURGE_BLADE, GREATSWORD_BORK_BLADE,
			GREATSWORD_ICHIGO_BLADE, GREATSWORD_ZANGETSU_BLADE
	);

	public static final String ELEMENT_LOCKED_TIER_MESSAGE = "Zangetsu's Shikai and Bankai are fixed.";

	private CustomZanpakutoData() {
	}

	/**
	 * True only for the item registered as bleachcraft:zanpakuto_custom; unlike isCustomEncoded,
	 * the stored data is not consulted.
	 */
	public static boolean isCustomItem(ItemStack stack) {
		if (stack == null || stack.isEmpty() || stack.getItem() == null)
			return false;
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return id != null && "bleachcraft".equals(id.getNamespace())
				&& "zanpakuto_custom".equals(id.getPath());
	}

	/** True when the stack carries custom-data keys written by the Zanpakuto editor. */
	public static boolean isCustomEncoded(ItemStack stack) {
		// Any one of the three markers counts, so a stack holding only an element or a sealed
		// guard key, with no custom flag, is still treated as encoded.
		if (stack == null || stack.isEmpty())
			return false;
		CompoundTag tag = customTag(stack);
		return tag.getBooleanOr(TAG_IS_CUSTOM, false) || tag.contains(TAG_ELEMENT) || tag.contains(TAG_GUARD);
	}

	/**
	 * Same repair as migrateAndNormalize without randomizing: invalid parts fall back to element
	 * defaults and missing colors to the legacy colors.
	 */
	public static void ensureDefaults(ItemStack stack, String fallbackElementId) {
		migrateAndNormalize(stack, fallbackElementId);
	}

	/** Initializes a new Zanpakuto, randomizing any missing parts and colors. */
	public static void initializeNew(ItemStack stack, String fallbackElementId) {
		// With randomizeMissing set, each stored part outside its pool is replaced by a random
		// pool entry and each missing color by a random one; values that are already valid are
		// kept.
		if (stack == null || stack.isEmpty())
			return;
		updateTag(stack, tag -> normalizeTag(tag, fallbackElementId, true));
	}

	/**
	 * Writes a sealed katana look directly, then normalizes with element "none". A null or unknown
	 * guard is not in the sealed pool, so it becomes the default for none, sakanade_guard; a
	 * tiburon guard makes normalization switch the stored blade to tiburon_blade.
	 */
	public static void initializeFixedKatana(ItemStack stack, String guard, String handle, int guardRgb, int handleRgb, int bladeRgb) {
		if (stack == null || stack.isEmpty())
			return;
		updateTag(stack, tag -> {
			tag.putString(TAG_ELEMENT, "none");
			tag.putString(TAG_TYPE, TYPE_KATANA);
			tag.putString(TAG_GUARD, guard == null ? "" : guard);
			tag.putString(TAG_HANDLE, handle == null ? "" : handle);
			tag.putString(TAG_BLADE, UNIVERSAL_BLADE);
			tag.putInt(TAG_COLOR_GUARD, guardRgb & 0xFFFFFF);
			tag.putInt(TAG_COLOR_HANDLE, handleRgb & 0xFFFFFF);
			tag.putInt(TAG_COLOR_BLADE, bladeRgb & 0xFFFFFF);
			// The sealed colors written above already exist, so putColorIfMissing leaves them
			// alone; only the other tiers receive fallback colors here.
			normalizeTag(tag, "none", false);
		});
	}

	/** Migrates legacy item data to the current tag schema and repairs missing or invalid fields. */
	public static void migrateAndNormalize(ItemStack stack, String fallbackElementId) {
		if (stack == null || stack.isEmpty())
			return;
		updateTag(stack, tag -> normalizeTag(tag, fallbackElementId, false));
	}

	/** Like {@link #migrateAndNormalize(ItemStack, String)}, but non-Shinigami races lose a sealed greatsword. */
	public static void migrateAndNormalize(ItemStack stack, String fallbackElementId, String race) {
		// Migration runs first so the type and colors read below come from repaired data.
		migrateAndNormalize(stack, fallbackElementId);
		// Shinigami, and any race whose normalized name contains vizard, keep a sealed greatsword;
		// every other race has it switched to katana below.
		if (stack == null || stack.isEmpty() || "shinigami".equals(normalizeRace(race)))
			return;
		if (!TYPE_GREATSWORD.equals(getType(stack, TIER_SEALED)))
			return;
		// Colors are captured before the type change and passed as fallbacks; since they only fill
		// missing keys, the existing sealed colors stay as they are.
		int guardColor = getGuardColor(stack, TIER_SEALED);
		int handleColor = getHandleColor(stack, TIER_SEALED);
		int bladeColor = getBladeColor(stack, TIER_SEALED);
		String element = getElementId(stack);
		updateTag(stack, tag -> {
			// Writing katana alone would leave ichigo part names behind; normalizeTierData then
			// checks them against the katana pools and replaces them with element defaults.
			tag.putString(typeTagForTier(TIER_SEALED), TYPE_KATANA);
			normalizeTierData(tag, TIER_SEALED, element, false, guardColor, handleColor, bladeColor);
			mirrorLegacyColors(tag, TIER_SEALED);
		});
	}

	/**
	 * Order matters: every tier's type is settled before any tier's parts, because
	 * normalizeTierData reads the type to choose greatsword or katana pools, and the sakanade lock
	 * runs after the per-tier repair so its forced parts are not replaced again.
	 */
	private static void normalizeTag(CompoundTag tag, String fallbackElementId, boolean randomizeMissing) {
		tag.putBoolean(TAG_IS_CUSTOM, true);
		// Element precedence is stored value, then the caller's fallback, then "none"; for example
		// a stored "Los-Lobos" is rewritten as loslobos.
		String element = normalizeElementId(tag.getStringOr(TAG_ELEMENT, ""));
		if (element.isEmpty())
			element = normalizeElementId(fallbackElementId);
		if (element.isEmpty())
			element = "none";
		tag.putString(TAG_ELEMENT, element);
		tag.putString(TAG_TIER, normalizeTier(tag.getStringOr(TAG_TIER, TIER_SEALED)));
		normalizeTierType(tag, TIER_SEALED, TYPE_KATANA);
		normalizeTierType(tag, TIER_SHIKAI, TYPE_KATANA);
		normalizeTierType(tag, TIER_RES, TYPE_KATANA);
		normalizeTierType(tag, TIER_BANKAI, TYPE_KATANA);
		// Legacy sealed colors, or fixed grays when they are absent, become the fallbacks for
		// every tier whose own color keys are missing.
		int legacyGuard = tag.getIntOr(TAG_COLOR_BASE, 0x5A5A5A) & 0xFFFFFF;
		int legacyHandle = tag.getIntOr(TAG_COLOR_WRAP, 0x2F2F2F) & 0xFFFFFF;
		int legacyBlade = tag.getIntOr(TAG_COLOR_HIGHLIGHTS, 0xD6D8DD) & 0xFFFFFF;
		normalizeTierData(tag, TIER_SEALED, element, randomizeMissing, legacyGuard, legacyHandle, legacyBlade);
		normalizeTierData(tag, TIER_SHIKAI, element, randomizeMissing, legacyGuard, legacyHandle, legacyBlade);
		normalizeTierData(tag, TIER_RES, element, randomizeMissing, legacyGuard, legacyHandle, legacyBlade);
		normalizeTierData(tag, TIER_BANKAI, element, randomizeMissing, legacyGuard, legacyHandle, legacyBlade);
		// Mirroring happens after the sealed tier is filled, so the legacy keys match the repaired
		// sealed colors.
		mirrorLegacyColors(tag, TIER_SEALED);
		enforceElementPresetLocks(tag, element);
		tag.putInt(TAG_SCHEMA_VERSION, SCHEMA_VERSION);
	}

	/**
	 * An empty stored type is inferred from the tier's parts and then defaults to katana; res is
	 * written as katana whatever was stored.
	 */
	private static void normalizeTierType(CompoundTag tag, String tier, String fallback) {
		String key = typeTagForTier(tier);
		String raw = tag.getStringOr(key, "");
		if (raw.isEmpty())
			raw = inferTypeFromParts(tag, tier);
		if (raw.isEmpty())
			raw = fallback;
		String normalized = normalizeType(raw);
		if (TIER_RES.equals(tier))
			normalized = TYPE_KATANA;
		tag.putString(key, normalized);
	}

	/**
	 * A single greatsword-looking part is enough; zangetsu parts are excluded by isGreatswordPart,
	 * so on their own they never make a tier a greatsword.
	 */
	private static String inferTypeFromParts(CompoundTag tag, String tier) {
		return isGreatswordPart(tag.getStringOr(guardTagForTier(tier), ""))
				|| isGreatswordPart(tag.getStringOr(handleTagForTier(tier), ""))
				|| isGreatswordPart(tag.getStringOr(bladeTagForTier(tier), ""))
				? TYPE_GREATSWORD
				: "";
	}

	/**
	 * The greatsword branch needs both a greatsword type and a tier other than res; the sealed
	 * tier then gets the full ichigo part set regardless of what is stored.
	 */
	private static void normalizeTierData(CompoundTag tag, String tier, String element, boolean randomizeMissing,
			int guardFallback, int handleFallback, int bladeFallback) {
		boolean greatsword = TYPE_GREATSWORD.equals(typeFromTag(tag, tier)) && isGreatswordVisualTier(tier);
		if (greatsword) {
			if (TIER_SEALED.equals(tier)) {
				setGreatswordBaseParts(tag, tier, GREATSWORD_ICHIGO);
			} else {
				// The blade base decides the set: it must be a player base, bork, or zangetsu on
				// shikai, otherwise it becomes moonlight or a random player base; for example an
				// ichigo blade left on shikai becomes moonlight_blade when not randomizing.
				String bladeBase = normalizeGreatswordBase(tag.getStringOr(bladeTagForTier(tier), ""));
				if (!GREATSWORD_PLAYER_BASES.contains(bladeBase) && !GREATSWORD_BORK.equals(bladeBase)
						&& !(GREATSWORD_ZANGETSU.equals(bladeBase) && TIER_SHIKAI.equals(tier)))
					bladeBase = randomizeMissing ? randomFrom(GREATSWORD_PLAYER_BASES) : GREATSWORD_MOONLIGHT;
				String guardBase = normalizeGreatswordBase(tag.getStringOr(guardTagForTier(tier), ""));
				String handleBase = normalizeGreatswordBase(tag.getStringOr(handleTagForTier(tier), ""));
				// Guard and handle must be among the bases allowed beside the blade, otherwise
				// they copy the blade base; for example blade bloodstone with guard
				// moonlight_guard becomes bloodstone_guard, since bloodstone accepts only its own
				// guard.
				if (!greatswordAllowedGuardBases(bladeBase).contains(guardBase))
					guardBase = bladeBase;
				if (!greatswordAllowedHandleBases(bladeBase).contains(handleBase))
					handleBase = bladeBase;
				tag.putString(guardTagForTier(tier), greatswordPart(guardBase, "guard"));
				tag.putString(handleTagForTier(tier), greatswordPart(handleBase, "handle"));
				tag.putString(bladeTagForTier(tier), greatswordPart(bladeBase, "blade"));
			}
		} else {
			// Katana parts outside the tier pool are replaced by the element's default from that
			// pool, or by a random entry when randomizing.
			List<String> guards = guardPresetsForTier(tier);
			List<String> handles = handlePresetsForTier(tier);
			normalizePart(tag, guardTagForTier(tier), guards, defaultPartForElement(element, "guard", guards), randomizeMissing);
			normalizePart(tag, handleTagForTier(tier), handles, defaultPartForElement(element, "handle", handles), randomizeMissing);
			// The guard is normalized first because the blade pool depends on it: a sealed tier
			// whose guard starts with tiburon_ accepts only tiburon_blade.
			List<String> blades = tiburonFittings(tag, tier) ? List.of(TIBURON_SEALED_BLADE) : bladePresetsForTier(tier);
			normalizePart(tag, bladeTagForTier(tier), blades, defaultPartForElement(element, "blade", blades), randomizeMissing);
		}
		// Existing colors are kept; only missing keys get the random or fallback value, and blades
		// randomize from the metallic palette rather than the full one.
		putColorIfMissing(tag, guardColorTagForTier(tier), randomizeMissing ? randomAllColorRGB() : guardFallback);
		putColorIfMissing(tag, handleColorTagForTier(tier), randomizeMissing ? randomAllColorRGB() : handleFallback);
		putColorIfMissing(tag, bladeColorTagForTier(tier), randomizeMissing ? randomMetallicColorRGB() : bladeFallback);
		// A stored link mask loses any bit beyond the three flags; for example 13 becomes 13 & 7 =
		// 5, linking guard and blade.
		if (tag.contains(colorLinkTagForTier(tier)))
			tag.putInt(colorLinkTagForTier(tier), tag.getIntOr(colorLinkTagForTier(tier), 0) & (COLOR_LINK_GUARD | COLOR_LINK_HANDLE | COLOR_LINK_BLADE));
	}

	/**
	 * Spelling aliases are folded first, so a stored teken_guard is kept as tenken_guard instead
	 * of being replaced.
	 */
	private static void normalizePart(CompoundTag tag, String key, List<String> pool, String fallback, boolean randomizeMissing) {
		String value = normalizePartAlias(tag.getStringOr(key, ""));
		if (!pool.contains(value))
			value = randomizeMissing ? randomFrom(pool) : fallback;
		tag.putString(key, value);
	}

	/**
	 * Writes the element and then runs ensureDefaults, so parts that don't fit the tier pools are
	 * rederived, while parts that are still valid stay even if they came from the previous
	 * element.
	 */
	public static void setElementId(ItemStack stack, String elementId) {
		if (stack == null || stack.isEmpty())
			return;
		String normalized = normalizeElementId(elementId);
		if (normalized.isEmpty())
			normalized = "none";
		String finalNormalized = normalized;
		updateTag(stack, tag -> tag.putString(TAG_ELEMENT, finalNormalized));
		ensureDefaults(stack, normalized);
	}

	/**
	 * Returns an empty string, not "none", for an empty stack or absent key, so callers can tell
	 * an unset element from none.
	 */
	public static String getElementId(ItemStack stack) {
		if (stack == null || stack.isEmpty())
			return "";
		return normalizeElementId(customTag(stack).getStringOr(TAG_ELEMENT, ""));
	}

	/**
	 * Any unknown or missing tier reads as sealed.
	 */
	public static String getTier(ItemStack stack) {
		if (stack == null || stack.isEmpty())
			return TIER_SEALED;
		return normalizeTier(customTag(stack).getStringOr(TAG_TIER, TIER_SEALED));
	}

	/**
	 * Defaults are ensured before the tier changes, so the tier switched to already has its type,
	 * parts and colors.
	 */
	public static void setTier(ItemStack stack, String tier) {
		if (stack == null || stack.isEmpty())
			return;
		ensureDefaults(stack, getElementId(stack));
		String normalized = normalizeTier(tier);
		updateTag(stack, tag -> tag.putString(TAG_TIER, normalized));
	}

	/** @see #GUARD_PRESETS etc. Visual part presets are stored per tag. */
	public static void setGuardPreset(ItemStack stack, String guardPreset) {
		// These setters write the sealed-tier keys without checking any pool; a null or empty
		// preset becomes the element default, and invalid values are only caught when resolvePart
		// reads them or a normalize pass runs.
		setPreset(stack, TAG_GUARD, guardPreset);
	}

	public static void setHandlePreset(ItemStack stack, String handlePreset) {
		setPreset(stack, TAG_HANDLE, handlePreset);
	}

	public static void setBladePreset(ItemStack stack, String bladePreset) {
		setPreset(stack, TAG_BLADE, bladePreset);
	}

	/**
	 * Returns the resolved part after all locks and fallbacks, not the raw stored string; see
	 * resolvePart.
	 */
	public static String getGuard(ItemStack stack, String tier) {
		return resolvePart(stack, tier, "guard");
	}

	public static String getHandle(ItemStack stack, String tier) {
		return resolvePart(stack, tier, "handle");
	}

	public static String getBlade(ItemStack stack, String tier) {
		return resolvePart(stack, tier, "blade");
	}

	/** Sakanade has one fixed visual appearance. */
	public static boolean isReleasePartPresetLocked(ItemStack stack, String tier) {
		// Depends only on the element, so the answer is the same on every tier.
		return stack != null && !stack.isEmpty() && "sakanade".equals(getElementId(stack));
	}

	/** Sakanade is always a katana. */
	public static boolean isTypeLocked(ItemStack stack) {
		return stack != null && !stack.isEmpty() && "sakanade".equals(getElementId(stack));
	}

	/**
	 * Sakanade and res read as katana here, and because getType forces zangetsu shikai to
	 * greatsword, that tier counts even if its stored type says katana.
	 */
	public static boolean usesGreatswordParts(ItemStack stack, String tier) {
		return stack != null && !stack.isEmpty() && !isTypeLocked(stack)
				&& TYPE_GREATSWORD.equals(getType(stack, tier)) && !TIER_RES.equals(normalizeTier(tier));
	}

	public static boolean usesGreatswordModel(ItemStack stack, String tier) {
		return usesGreatswordParts(stack, tier);
	}

	/**
	 * Depends only on element and tier, not on the stored type, so it overrides whatever the
	 * shikai tag holds.
	 */
	public static boolean isZangetsuShikaiGreatsword(ItemStack stack, String tier) {
		return stack != null && !stack.isEmpty() && TIER_SHIKAI.equals(normalizeTier(tier))
				&& ZANGETSU_ELEMENT.equals(getElementId(stack));
	}

	public static boolean isZangetsuBankaiKatana(ItemStack stack, String tier) {
		return stack != null && !stack.isEmpty() && TIER_BANKAI.equals(normalizeTier(tier))
				&& ZANGETSU_ELEMENT.equals(getElementId(stack));
	}

	/**
	 * The String overload below gives the same answer from the element id alone; for example
	 * ("Zangetsu", "shikai") is true and ("zangetsu", "res") is false.
	 */
	public static boolean isElementLockedTier(ItemStack stack, String tier) {
		return isZangetsuShikaiGreatsword(stack, tier) || isZangetsuBankaiKatana(stack, tier);
	}

	public static boolean isElementLockedTier(String elementId, String tier) {
		String normalizedTier = normalizeTier(tier);
		return ZANGETSU_ELEMENT.equals(normalizeElementId(elementId))
				&& (TIER_SHIKAI.equals(normalizedTier) || TIER_BANKAI.equals(normalizedTier));
	}

	/**
	 * Tiers whose parts are fully decided by rules: a sealed greatsword resolves to ichigo parts
	 * and zangetsu shikai and bankai use fixed sets, so the reroll checks refuse them.
	 */
	private static boolean isFixedGreatswordTier(ItemStack stack, String tier) {
		return isSealedGreatswordTier(stack, tier) || isZangetsuShikaiGreatsword(stack, tier)
				|| isZangetsuBankaiKatana(stack, tier);
	}

	/**
	 * Needs a pool of at least two entries with one differing from the current guard; for a
	 * greatsword the pool holds only guards allowed beside the current blade, so a bloodstone
	 * blade, which accepts only its own guard, cannot reroll.
	 */
	public static boolean canRerollGuard(ItemStack stack, String tier) {
		return stack != null && !stack.isEmpty() && !isReleasePartPresetLocked(stack, tier)
				&& !isFixedGreatswordTier(stack, tier)
				&& hasAlternative(guardRerollPresetsForStack(stack, tier), getGuard(stack, tier));
	}

	/**
	 * Same rules as canRerollGuard using the handle pools; a moonlight blade, for example, accepts
	 * all five player handle bases.
	 */
	public static boolean canRerollHandle(ItemStack stack, String tier) {
		return stack != null && !stack.isEmpty() && !isReleasePartPresetLocked(stack, tier)
				&& !isFixedGreatswordTier(stack, tier)
				&& hasAlternative(handleRerollPresetsForStack(stack, tier), getHandle(stack, tier));
	}

	public static boolean canRerollBlade(ItemStack stack, String tier) {
		// Only greatsword tiers offer alternative blades.
		return stack != null && !stack.isEmpty() && !isReleasePartPresetLocked(stack, tier)
				&& !isFixedGreatswordTier(stack, tier) && usesGreatswordParts(stack, tier)
				&& hasAlternative(bladeRerollPresetsForStack(stack, tier), getBlade(stack, tier));
	}

	/** Whether the whole guard/handle base (or greatsword base) of this tier can be rerolled. */
	public static boolean canRerollCompleteBase(ItemStack stack, String tier, String race) {
		// A bork greatsword cannot be rerolled as a whole; other greatswords need another player
		// base for this race and tier, and a katana needs another guard base that has a matching
		// handle.
		if (stack == null || stack.isEmpty() || isReleasePartPresetLocked(stack, tier) || isFixedGreatswordTier(stack, tier))
			return false;
		if (usesGreatswordParts(stack, tier)) {
			if (GREATSWORD_BORK.equals(getGreatswordBase(stack, tier)))
				return false;
			return hasAlternative(greatswordPartsForBases(greatswordPlayerBasesForRaceTier(race, tier), "blade"), getBlade(stack, tier));
		}
		return hasAlternative(commonCompleteBases(stack, tier), baseFromPart(getGuard(stack, tier)));
	}

	/**
	 * False for locked zangetsu tiers and for any greatsword on the zangetsu base; on other
	 * greatswords only the handle is blocked, and only when its base is bloodstone.
	 * sanitizeColorLinkMask uses this, so a blocked part is never recolored through a link either.
	 */
	public static boolean canRerollPartColor(ItemStack stack, String tier, String partTypeRaw) {
		if (stack == null || stack.isEmpty())
			return false;
		String partType = normalizeToken(partTypeRaw);
		if (isElementLockedTier(stack, tier))
			return false;
		if (usesGreatswordParts(stack, tier) && GREATSWORD_ZANGETSU.equals(getGreatswordBase(stack, tier)))
			return false;
		return !usesGreatswordParts(stack, tier) || !"handle".equals(partType) || !GREATSWORD_BLOODSTONE.equals(normalizeGreatswordBase(getHandle(stack, tier)));
	}

	/**
	 * Picks from the same pool canRerollGuard checks; an empty pool yields "" and setPartPreset
	 * then writes nothing, while a one-entry pool rewrites the same part.
	 */
	public static void rerollGuard(ItemStack stack, String tier) {
		setPartPreset(stack, guardTagForTier(tier), pickDifferent(guardRerollPresetsForStack(stack, tier), getGuard(stack, tier)));
	}

	public static void rerollHandle(ItemStack stack, String tier) {
		setPartPreset(stack, handleTagForTier(tier), pickDifferent(handleRerollPresetsForStack(stack, tier), getHandle(stack, tier)));
	}

	public static void rerollBlade(ItemStack stack, String tier) {
		setPartPreset(stack, bladeTagForTier(tier), pickDifferent(bladeRerollPresetsForStack(stack, tier), getBlade(stack, tier)));
	}

	/**
	 * For a greatsword the new base goes through setGreatswordBase with admin-only bases refused;
	 * an empty base list yields "", which is not a known base, so nothing changes.
	 */
	public static void rerollCompleteBase(ItemStack stack, String tier, String race) {
		if (stack == null || stack.isEmpty())
			return;
		if (usesGreatswordParts(stack, tier)) {
			String base = pickDifferent(greatswordPlayerBasesForRaceTier(race, tier), getGreatswordBase(stack, tier));
			setGreatswordBase(stack, tier, base, false, race);
			return;
		}
		// Only guard and handle switch to the new base and the blade stays; a sealed hyorinmaru,
		// for example, becomes one of the other eight shared bases.
		String base = pickDifferent(commonCompleteBases(stack, tier), baseFromPart(getGuard(stack, tier)));
		setPartPreset(stack, guardTagForTier(tier), base + "_guard");
		setPartPreset(stack, handleTagForTier(tier), base + "_handle");
	}

	/** Sealed-tier guard reroll from the All pool. */
	public static void rerollGuardColor(ItemStack stack) {
		rerollGuardColor(stack, TIER_SEALED);
	}

	/** Linked All-pool guard reroll. When linked, one reroll drives guard+handle together. */
	public static void rerollGuardColor(ItemStack stack, String tier) {
		// The eligible bits limit the spread to guard and handle, so a blade linked to the guard
		// keeps its color on this reroll.
		applyLinkedColor(stack, tier, randomAllColorRGB(), COLOR_LINK_GUARD, COLOR_LINK_GUARD | COLOR_LINK_HANDLE);
	}

	/** Metallic guard reroll; follows guard, handle and blade links. */
	public static void rerollGuardMetallicColor(ItemStack stack, String tier) {
		applyLinkedColor(stack, tier, randomMetallicColorRGB(), COLOR_LINK_GUARD, COLOR_LINK_GUARD | COLOR_LINK_HANDLE | COLOR_LINK_BLADE);
	}

	public static void rerollHandleColor(ItemStack stack) {
		rerollHandleColor(stack, TIER_SEALED);
	}

	/** Linked All-pool handle reroll (follows the same link rules as guard). */
	public static void rerollHandleColor(ItemStack stack, String tier) {
		applyLinkedColor(stack, tier, randomAllColorRGB(), COLOR_LINK_HANDLE, COLOR_LINK_GUARD | COLOR_LINK_HANDLE);
	}

	/** Metallic handle reroll; follows guard, handle and blade links. */
	public static void rerollHandleMetallicColor(ItemStack stack, String tier) {
		applyLinkedColor(stack, tier, randomMetallicColorRGB(), COLOR_LINK_HANDLE, COLOR_LINK_GUARD | COLOR_LINK_HANDLE | COLOR_LINK_BLADE);
	}

	/** Metallic blade reroll; follows guard, handle and blade links. */
	public static void rerollBladeMetallicColor(ItemStack stack, String tier) {
		applyLinkedColor(stack, tier, randomMetallicColorRGB(), COLOR_LINK_BLADE, COLOR_LINK_GUARD | COLOR_LINK_HANDLE | COLOR_LINK_BLADE);
	}

	/** All-pool blade reroll; follows guard, handle and blade links. */
	public static void rerollBladeAllColor(ItemStack stack, String tier) {
		applyLinkedColor(stack, tier, randomAllColorRGB(), COLOR_LINK_BLADE, COLOR_LINK_GUARD | COLOR_LINK_HANDLE | COLOR_LINK_BLADE);
	}

	/**
	 * Highlights mirrors the sealed blade color, so this rerolls the sealed blade from the
	 * metallic palette and follows its links.
	 */
	public static void rerollHighlightsColor(ItemStack stack) {
		rerollBladeMetallicColor(stack, TIER_SEALED);
	}

	/**
	 * Returns an unmodifiable copy of the pool rerolls use, so the result cannot be used to change
	 * the pools.
	 */
	public static List<String> selectableGuards(ItemStack stack, String tier) {
		return List.copyOf(guardRerollPresetsForStack(stack, tier));
	}

	public static List<String> selectableHandles(ItemStack stack, String tier) {
		return List.copyOf(handleRerollPresetsForStack(stack, tier));
	}

	public static List<String> selectableBlades(ItemStack stack, String tier) {
		return List.copyOf(bladeRerollPresetsForStack(stack, tier));
	}

	/**
	 * Empty for res and for non-Shinigami on sealed; Shinigami on sealed get ichigo alone, and
	 * other tiers the five player bases.
	 */
	public static List<String> selectableGreatswordBases(String race, String tier) {
		return List.copyOf(greatswordPlayerBasesForRaceTier(race, tier));
	}

	/**
	 * Unlike setGuardPreset, this accepts only an exact member of the stack's reroll pool for the
	 * tier and returns false otherwise; the match is case-sensitive.
	 */
	public static boolean setGuard(ItemStack stack, String tier, String preset) {
		return setSelectablePart(stack, tier, preset, guardRerollPresetsForStack(stack, tier), guardTagForTier(tier));
	}

	public static boolean setHandle(ItemStack stack, String tier, String preset) {
		return setSelectablePart(stack, tier, preset, handleRerollPresetsForStack(stack, tier), handleTagForTier(tier));
	}

	public static boolean setBlade(ItemStack stack, String tier, String preset) {
		return setSelectablePart(stack, tier, preset, bladeRerollPresetsForStack(stack, tier), bladeTagForTier(tier));
	}

	private static boolean setSelectablePart(ItemStack stack, String tier, String preset, List<String> allowed, String tag) {
		if (stack == null || stack.isEmpty() || preset == null || !allowed.contains(preset))
			return false;
		setPartPreset(stack, tag, preset);
		return true;
	}

	public static void setGuardColor(ItemStack stack, String tier, int rgb) {
		// Respects the guard/handle color link.
		applyLinkedColor(stack, tier, rgb & 0xFFFFFF, COLOR_LINK_GUARD, COLOR_LINK_GUARD | COLOR_LINK_HANDLE);
	}

	/**
	 * Guard and handle changes never spread to the blade, but a blade change does spread to linked
	 * guard and handle, because setBladeColor passes all three eligible bits.
	 */
	public static void setHandleColor(ItemStack stack, String tier, int rgb) {
		applyLinkedColor(stack, tier, rgb & 0xFFFFFF, COLOR_LINK_HANDLE, COLOR_LINK_GUARD | COLOR_LINK_HANDLE);
	}

	public static void setBladeColor(ItemStack stack, String tier, int rgb) {
		applyLinkedColor(stack, tier, rgb & 0xFFFFFF, COLOR_LINK_BLADE, COLOR_LINK_GUARD | COLOR_LINK_HANDLE | COLOR_LINK_BLADE);
	}

	/**
	 * Locked zangetsu tiers ignore the call; other masks lose bits for parts whose color cannot
	 * change, so 6 on a greatsword with a bloodstone handle is stored as 4, and a result of 0
	 * removes the key.
	 */
	public static void setColorLinkMask(ItemStack stack, String tier, int mask) {
		if (stack == null || stack.isEmpty() || isElementLockedTier(stack, tier))
			return;
		int sanitized = sanitizeColorLinkMask(stack, tier, mask);
		String key = colorLinkTagForTier(tier);
		updateTag(stack, tag -> {
			if (sanitized == 0)
				tag.remove(key);
			else
				tag.putInt(key, sanitized);
		});
	}

	/**
	 * Overrides are checked in order: sakanade forces katana, zangetsu shikai forces greatsword,
	 * zangetsu bankai forces katana, and only then is the stored or inferred type used.
	 */
	public static String getType(ItemStack stack, String tier) {
		if (stack == null || stack.isEmpty())
			return TYPE_KATANA;
		if (isTypeLocked(stack))
			return TYPE_KATANA;
		if (isZangetsuShikaiGreatsword(stack, tier))
			return TYPE_GREATSWORD;
		if (isZangetsuBankaiKatana(stack, tier))
			return TYPE_KATANA;
		return typeFromTag(customTag(stack), tier);
	}

	/**
	 * Toggles the effective type, so a locked tier still reports the opposite of its forced type
	 * even though setType would ignore it.
	 */
	public static String nextType(ItemStack stack, String tier) {
		return TYPE_GREATSWORD.equals(getType(stack, tier)) ? TYPE_KATANA : TYPE_GREATSWORD;
	}

	public static void setType(ItemStack stack, String tier, String type) {
		if (stack == null || stack.isEmpty())
			return;
		String normalizedTier = normalizeTier(tier);
		// Locked zangetsu tiers keep their type; sakanade and res end as katana whatever was
		// asked.
		if (isElementLockedTier(stack, normalizedTier))
			return;
		String candidateType = isTypeLocked(stack) ? TYPE_KATANA : normalizeType(type);
		String normalizedType = TIER_RES.equals(normalizedTier) ? TYPE_KATANA : candidateType;
		// Colors are read before the type write and only fill keys that turn out to be missing
		// during the katana repair below.
		int guardColor = getGuardColor(stack, normalizedTier);
		int handleColor = getHandleColor(stack, normalizedTier);
		int bladeColor = getBladeColor(stack, normalizedTier);
		updateTag(stack, tag -> tag.putString(typeTagForTier(normalizedTier), normalizedType));
		// Switching to greatsword overwrites all three parts with ichigo on sealed or moonlight
		// elsewhere; switching to katana lets normalizeTierData replace any greatsword parts with
		// element defaults.
		if (TYPE_GREATSWORD.equals(normalizedType))
			setGreatswordBaseParts(stack, normalizedTier, TIER_SEALED.equals(normalizedTier) ? GREATSWORD_ICHIGO : GREATSWORD_MOONLIGHT);
		else {
			String element = getElementId(stack);
			updateTag(stack, tag -> normalizeTierData(tag, normalizedTier, element, false, guardColor, handleColor, bladeColor));
		}
	}

	/** Switches the tier to a greatsword with the given complete base, if allowed for tier and race. */
	public static boolean setGreatswordBase(ItemStack stack, String tier, String baseRaw, boolean allowAdminOnly, String race) {
		// Checks run in order: known base, zangetsu shikai (which only answers whether the base is
		// zangetsu and writes nothing), zangetsu bankai, tier rule, race rule, admin flag; bork on
		// shikai, for example, is accepted only with allowAdminOnly.
		if (stack == null || stack.isEmpty() || isTypeLocked(stack))
			return false;
		String normalizedTier = normalizeTier(tier);
		String base = normalizeGreatswordBase(baseRaw);
		if (!isKnownGreatswordBase(baseRaw))
			return false;
		if (isZangetsuShikaiGreatsword(stack, normalizedTier))
			return GREATSWORD_ZANGETSU.equals(base);
		if (isZangetsuBankaiKatana(stack, normalizedTier))
			return false;
		if (!isGreatswordBaseAllowedForTier(base, normalizedTier))
			return false;
		if (!isGreatswordBaseAllowedForRace(base, race))
			return false;
		if (!allowAdminOnly && GREATSWORD_BORK.equals(base))
			return false;
		// setType first writes its default moonlight or ichigo parts, which the next call replaces
		// with the chosen base.
		setType(stack, normalizedTier, TYPE_GREATSWORD);
		setGreatswordBaseParts(stack, normalizedTier, base);
		return true;
	}

	/** Sealed is Ichigo-only, Zangetsu is Shikai-only, and Resurreccion never uses a greatsword. */
	public static boolean isGreatswordBaseAllowedForTier(String baseRaw, String tierRaw) {
		// Examples: ichigo on shikai is false, zangetsu on bankai is false, bork on bankai is
		// true, and an unknown base is false on every tier.
		String base = normalizeGreatswordBase(baseRaw);
		String tier = normalizeTier(tierRaw);
		if (TIER_RES.equals(tier))
			return false;
		if (TIER_SEALED.equals(tier))
			return GREATSWORD_ICHIGO.equals(base);
		if (GREATSWORD_ZANGETSU.equals(base))
			return TIER_SHIKAI.equals(tier);
		return GREATSWORD_ALL_BASES.contains(base) && !GREATSWORD_ICHIGO.equals(base);
	}

	/** Ichigo and Zangetsu bases are reserved for Shinigami (Vizards count as Shinigami). */
	public static boolean isGreatswordBaseAllowedForRace(String baseRaw, String raceRaw) {
		// Race names go through normalizeRace, so "Vizard" passes as well as "shinigami"; other
		// bases are allowed for any race, including a null one.
		String base = normalizeGreatswordBase(baseRaw);
		if (!GREATSWORD_ICHIGO.equals(base) && !GREATSWORD_ZANGETSU.equals(base))
			return true;
		return "shinigami".equals(normalizeRace(raceRaw));
	}

	/**
	 * Lists all eight bases, admin-only and tier-restricted ones included, in GREATSWORD_ALL_BASES
	 * order.
	 */
	public static String[] getGreatswordBaseCommandOptions() {
		return GREATSWORD_ALL_BASES.toArray(new String[0]);
	}

	public static String displayType(String raw) {
		return TYPE_GREATSWORD.equals(normalizeType(raw)) ? "Greatsword" : "Katana";
	}

	/** Forces Sakanade's fixed katana parts on every tier. */
	public static void enforceElementPresetLocks(ItemStack stack) {
		// Reads the element from the stored compound rather than taking it as an argument, and
		// does nothing unless that element is sakanade.
		if (stack == null || stack.isEmpty())
			return;
		updateTag(stack, tag -> enforceElementPresetLocks(tag, normalizeElementId(tag.getStringOr(TAG_ELEMENT, ""))));
	}

	/**
	 * Sets type and all three parts on all four tiers, leaving colors and link masks untouched.
	 */
	private static void enforceElementPresetLocks(CompoundTag tag, String element) {
		if (!"sakanade".equals(normalizeElementId(element)))
			return;
		for (String tier : List.of(TIER_SEALED, TIER_SHIKAI, TIER_RES, TIER_BANKAI)) {
			tag.putString(typeTagForTier(tier), TYPE_KATANA);
			tag.putString(guardTagForTier(tier), GUARD_SAKANADE);
			tag.putString(handleTagForTier(tier), HANDLE_SAKANADE);
			tag.putString(bladeTagForTier(tier), BLADE_SAKANADE);
		}
	}

	// ===================== Preview overrides =====================

	/** Clears the preview-only shape override; does NOT touch {@link #TAG_TIER}. */
	public static void clearEditorPreviewTags(ItemStack stack) {
		if (stack == null || stack.isEmpty())
			return;
		updateTag(stack, tag -> {
			tag.remove(TAG_PREVIEW_TIER);
			tag.remove(TAG_EDITOR_PREVIEW);
		});
	}

	/** Marks the stack as an editor preview showing the given tier. */
	public static void markEditorPreview(ItemStack stack, String tier) {
		// The tier is normalized before storing, so an unknown name previews as sealed.
		if (stack == null || stack.isEmpty())
			return;
		updateTag(stack, tag -> {
			tag.putBoolean(TAG_EDITOR_PREVIEW, true);
			tag.putString(TAG_PREVIEW_TIER, normalizeTier(tier));
		});
	}

	/**
	 * Both the flag and a senbonzakura element are needed, so a stored flag has no effect once the
	 * element changes.
	 */
	public static boolean isBladeHidden(ItemStack stack) {
		return stack != null && !stack.isEmpty() && customTag(stack).getBooleanOr(TAG_HIDE_BLADE, false)
				&& "senbonzakura".equals(getElementId(stack));
	}

	public static void setBladeHidden(ItemStack stack, boolean hidden) {
		if (stack == null || stack.isEmpty())
			return;
		updateTag(stack, tag -> {
			if (hidden)
				tag.putBoolean(TAG_HIDE_BLADE, true);
			else
				tag.remove(TAG_HIDE_BLADE);
		});
	}

	/**
	 * The stored mask is sanitized on every read, so a mask saved before a part became locked is
	 * reported without that part's bit.
	 */
	public static int getColorLinkMask(ItemStack stack, String tier) {
		if (stack == null || stack.isEmpty())
			return 0;
		return sanitizeColorLinkMask(stack, tier, customTag(stack).getIntOr(colorLinkTagForTier(tier), 0));
	}

	// ===================== Colors =====================

	/** Sealed colors (legacy tag names). */
	public static int getBaseColor(ItemStack stack) {
		// Each legacy getter returns its key if present, else its fixed gray, masked to 24 bits.
		return colorFromTag(customTagOrEmpty(stack), TAG_COLOR_BASE, 0x5A5A5A);
	}

	public static int getHighlightsColor(ItemStack stack) {
		return colorFromTag(customTagOrEmpty(stack), TAG_COLOR_HIGHLIGHTS, 0xD6D8DD);
	}

	public static int getWrapColor(ItemStack stack) {
		return colorFromTag(customTagOrEmpty(stack), TAG_COLOR_WRAP, 0x2F2F2F);
	}

	public static int getGuardColor(ItemStack stack) {
		return getGuardColor(stack, TIER_SEALED);
	}

	/**
	 * Fallback chain: the fixed zangetsu bankai color, then the tier's own key, then the legacy
	 * base color, then 0x5A5A5A; a shikai with no guard color therefore shows the sealed legacy
	 * color.
	 */
	public static int getGuardColor(ItemStack stack, String tier) {
		if (isZangetsuBankaiKatana(stack, tier))
			return ZANGETSU_BANKAI_GUARD_COLOR;
		CompoundTag tag = customTagOrEmpty(stack);
		return colorFromTag(tag, guardColorTagForTier(tier), getBaseColor(stack));
	}

	public static int getHandleColor(ItemStack stack) {
		return getHandleColor(stack, TIER_SEALED);
	}

	/**
	 * Same chain as the guard color, falling back through the legacy wrap color and then 0x2F2F2F.
	 */
	public static int getHandleColor(ItemStack stack, String tier) {
		if (isZangetsuBankaiKatana(stack, tier))
			return ZANGETSU_BANKAI_HANDLE_COLOR;
		CompoundTag tag = customTagOrEmpty(stack);
		return colorFromTag(tag, handleColorTagForTier(tier), getWrapColor(stack));
	}

	public static int getBladeColor(ItemStack stack) {
		return getBladeColor(stack, TIER_SEALED);
	}

	/**
	 * Same chain again, falling back through the legacy highlights color and then 0xD6D8DD.
	 */
	public static int getBladeColor(ItemStack stack, String tier) {
		if (isZangetsuBankaiKatana(stack, tier))
			return ZANGETSU_BANKAI_BLADE_COLOR;
		CompoundTag tag = customTagOrEmpty(stack);
		return colorFromTag(tag, bladeColorTagForTier(tier), getHighlightsColor(stack));
	}

	/** Visual tier used by geo/model/cache layers in the editor (preview overrides {@link #TAG_TIER}). */
	public static String activeVisualTier(ItemStack stack) {
		// A set preview flag with an empty preview tier falls through to the stored tier, and an
		// empty stack reads as sealed.
		CompoundTag tag = customTagOrEmpty(stack);
		if (tag.getBooleanOr(TAG_EDITOR_PREVIEW, false)) {
			String preview = tag.getStringOr(TAG_PREVIEW_TIER, "");
			if (!preview.isEmpty())
				return normalizeTier(preview);
		}
		return normalizeTier(tag.getStringOr(TAG_TIER, TIER_SEALED));
	}

	public static ZanpakutoVisualState resolveVisualState(ItemStack stack) {
		return ZanpakutoVisualState.resolve(stack);
	}

	public static ZanpakutoVisualState resolveVisualState(ItemStack stack, String tier) {
		return ZanpakutoVisualState.resolve(stack, tier);
	}

	/** Generic helper to stash small strings in the custom data. */
	public static void putCustomString(ItemStack stack, String key, String value) {
		// Null or empty keys are ignored; a null value is stored as an empty string, which
		// getCustomString returns just as it does for a missing key.
		if (stack == null || stack.isEmpty() || key == null || key.isEmpty())
			return;
		updateTag(stack, tag -> tag.putString(key, value != null ? value : ""));
	}

	public static String getCustomString(ItemStack stack, String key) {
		if (stack == null || stack.isEmpty() || key == null || key.isEmpty())
			return "";
		return customTag(stack).getStringOr(key, "");
	}

	// ===================== Element naming =====================

	public static String displayElement(String raw) {
		// Goes through normalizeElementId, so aliases are folded before capitalizing:
		// "sode-no-shirayuki" becomes "Sode No Shirayuki", while "los lobos" becomes "Loslobos".
		String cleaned = normalizeElementId(raw);
		if (cleaned.isEmpty())
			return "Unknown";
		String[] parts = cleaned.replace('-', '_').split("_");
		StringBuilder builder = new StringBuilder();
		// Empty pieces from doubled or edge underscores are skipped, so "_a__b_" yields "A B".
		for (String part : parts) {
			if (part == null || part.isEmpty())
				continue;
			if (builder.length() > 0)
				builder.append(' ');
			builder.append(Character.toUpperCase(part.charAt(0)));
			if (part.length() > 1)
				builder.append(part.substring(1).toLowerCase(Locale.ROOT));
		}
		return builder.length() > 0 ? builder.toString() : "Unknown";
	}

	/**
	 * Tier names and part names are also passed through this, so tier aliases resolve here too;
	 * for example " \"Los-Lobos\" " becomes loslobos and "Resurrection" becomes res.
	 */
	public static String normalizeElementId(String raw) {
		if (raw == null)
			return "";
		String out = raw.trim().toLowerCase(Locale.ROOT);
		// Strip surrounding quotes (e.g. \"los_lobos\").
		if (out.startsWith("\"") && out.endsWith("\"") && out.length() >= 2)
			out = out.substring(1, out.length() - 1);
		// Hyphens and spaces become underscores before the alias switch, so "Los Lobos" reaches it
		// as los_lobos.
		out = out.replace('-', '_').replace(' ', '_');
		out = switch (out) {
			case "los_lobos", "los-lobos", "loslobos" -> "loslobos";
			case "resurreccion", "resurrection", "res" -> TIER_RES;
			case "teken" -> "tenken";
			case "classic" -> "base";
			default -> out;
		};
		return out;
	}

	/** Infers the element id from the registry path of a bleachcraft item, or null if unknown. */
	public static String deriveElementFromWeaponRegistry(ItemStack stack) {
		// The custom item is checked before the zanpakuto_ prefix; otherwise its path would yield
		// "custom" as the element.
		if (stack == null || stack.isEmpty() || stack.getItem() == null)
			return null;
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (id == null || !"bleachcraft".equals(id.getNamespace()))
			return null;
		String path = id.getPath().toLowerCase(Locale.ROOT);
		if ("zanpakuto_custom".equals(path)) {
			String fromTag = getElementId(stack);
			return fromTag.isEmpty() ? null : fromTag;
		}
		if (path.startsWith("zanpakuto_"))
			return path.substring("zanpakuto_".length());
		if ("asauchi_zangetsu".equals(path))
			return "zangetsu";
		// Released-item paths lose their prefix and suffix, so shikai_senbonzakura_unbladed gives
		// senbonzakura and bankai_senbonzakura_invis gives senbonzakura; results here are not
		// passed through normalizeElementId.
		if (path.startsWith("shikai_")) {
			String stem = path.substring("shikai_".length());
			return stem.replace("_bladed", "").replace("_unbladed", "");
		}
		if (path.startsWith("bankai_")) {
			String stem = path.substring("bankai_".length());
			return "senbonzakura_invis".equals(stem) ? "senbonzakura" : stem;
		}
		if (path.startsWith("resurreccion_"))
			return path.substring("resurreccion_".length());
		return null;
	}

	/** True for Shikai/Bankai items and for custom Zanpakuto whose stored tier is Shikai or Bankai. */
	public static boolean isReleasedForm(ItemStack stack) {
		// Only shikai and bankai count, by path prefix or by stored tier; res items and a custom
		// res tier return false.
		if (stack == null || stack.isEmpty() || stack.getItem() == null)
			return false;
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (id == null || !"bleachcraft".equals(id.getNamespace()))
			return false;
		String path = id.getPath().toLowerCase(Locale.ROOT);
		if (path.startsWith("shikai_") || path.startsWith("bankai_"))
			return true;
		if (isCustomItem(stack) || isCustomEncoded(stack)) {
			String tier = getTier(stack);
			return TIER_SHIKAI.equals(tier) || TIER_BANKAI.equals(tier);
		}
		return false;
	}

	// ===================== Internal helpers =====================

	private static CompoundTag customTag(ItemStack stack) {
		// Returns a copy, so changes to it never reach the stack; writes must go through
		// updateTag.
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
	}

	/**
	 * Lets the color getters run on a null or empty stack, which then yields their fixed
	 * fallbacks.
	 */
	private static CompoundTag customTagOrEmpty(ItemStack stack) {
		if (stack == null || stack.isEmpty())
			return new CompoundTag();
		return customTag(stack);
	}

	/**
	 * The fallback is masked too, so every result lies in 0..0xFFFFFF.
	 */
	private static int colorFromTag(CompoundTag tag, String key, int fallback) {
		return tag != null && tag.contains(key) ? tag.getIntOr(key, fallback) & 0xFFFFFF : fallback & 0xFFFFFF;
	}

	/**
	 * Precedence: sakanade lock, guard-owned blade, zangetsu shikai, zangetsu bankai, sealed
	 * greatsword, then the stored value if it is in the pool, else the element default from the
	 * pool or the pool's first entry. An empty stack gets the default for element none from the
	 * tier pool.
	 */
	private static String resolvePart(ItemStack stack, String tierRaw, String partType) {
		String tier = normalizeTier(tierRaw);
		if (stack == null || stack.isEmpty())
			return defaultPartForElement("none", partType, partPool(tier, partType));
		if (isReleasePartPresetLocked(stack, tier))
			return switch (partType) {
				case "guard" -> GUARD_SAKANADE;
				case "handle" -> HANDLE_SAKANADE;
				default -> BLADE_SAKANADE;
			};
		// Some guard families own their blade on certain tiers; that blade overrides the stored one.
		if ("blade".equals(partType)) {
			String family = lockedBladeFamilyBlade(stack, tier);
			if (family != null)
				return family;
		}
		if (isZangetsuShikaiGreatsword(stack, tier))
			return greatswordPart(GREATSWORD_ZANGETSU, partType);
		if (isZangetsuBankaiKatana(stack, tier))
			return switch (partType) {
				case "guard" -> ZANGETSU_BANKAI_GUARD;
				case "handle" -> ZANGETSU_BANKAI_HANDLE;
				default -> ZANGETSU_BANKAI_BLADE;
			};
		if (isSealedGreatswordTier(stack, tier))
			return greatswordPart(GREATSWORD_ICHIGO, partType);

		// Greatsword tiers validate against the full greatsword part lists rather than the
		// compatibility tables; katana tiers use the tier pool, with the tiburon blade rule on
		// sealed.
		CompoundTag tag = customTag(stack);
		List<String> pool = TYPE_GREATSWORD.equals(typeFromTag(tag, tier)) && isGreatswordVisualTier(tier)
				? switch (partType) {
					case "guard" -> GREATSWORD_GUARD_PRESETS;
					case "handle" -> GREATSWORD_HANDLE_PRESETS;
					default -> GREATSWORD_BLADE_PRESETS;
				}
				: "blade".equals(partType) && tiburonFittings(tag, tier)
					? List.of(TIBURON_SEALED_BLADE) : partPool(tier, partType);
		String key = switch (partType) {
			case "guard" -> guardTagForTier(tier);
			case "handle" -> handleTagForTier(tier);
			default -> bladeTagForTier(tier);
		};
		String value = normalizePartAlias(tag.getStringOr(key, ""));
		if (pool.contains(value))
			return value;
		// For example a sealed pantera stack with an invalid blade gets senbonzakura_blade, since
		// pantera_blade is not in the one-entry sealed blade pool.
		return defaultPartForElement(getElementId(stack), partType, pool);
	}

	/**
	 * Sealed tier only; matches any stored guard whose alias-folded name starts with tiburon_.
	 */
	private static boolean tiburonFittings(CompoundTag tag, String tier) {
		return TIER_SEALED.equals(normalizeTier(tier))
				&& normalizePartAlias(tag.getStringOr(guardTagForTier(tier), "")).startsWith("tiburon_");
	}

	/** Blade owned by the stored guard's family on this tier (Tiburon, Tenken, Benihime), or null. */
	private static String lockedBladeFamilyBlade(ItemStack stack, String tierRaw) {
		// The returned blade can lie outside the tier's blade pool: a sealed tenken_guard yields
		// tenken_blade although the sealed pool holds only senbonzakura_blade.
		if (stack == null || stack.isEmpty())
			return null;
		String tier = normalizeTier(tierRaw);
		if (TIER_RES.equals(tier) || usesGreatswordParts(stack, tier) || isZangetsuBankaiKatana(stack, tier))
			return null;
		String family = baseFromPart(normalizePartAlias(customTag(stack).getStringOr(guardTagForTier(tier), "")));
		if ("teken".equals(family))
			family = "tenken";
		// A sealed Tiburon always uses the Tiburon blade, whatever guard is stored.
		if ("tiburon".equals(getElementId(stack)) && TIER_SEALED.equals(tier))
			family = "tiburon";
		// Ownership per tier: tiburon on sealed, tenken on sealed and shikai, benihime on shikai
		// and bankai; a bankai with tenken_guard, for example, keeps its stored blade.
		boolean owned = switch (family) {
			case "tiburon" -> TIER_SEALED.equals(tier);
			case "tenken" -> TIER_SEALED.equals(tier) || TIER_SHIKAI.equals(tier);
			case "benihime" -> TIER_SHIKAI.equals(tier) || TIER_BANKAI.equals(tier);
			default -> false;
		};
		return owned ? family + "_blade" : null;
	}

	private static List<String> partPool(String tier, String partType) {
		return switch (partType) {
			case "guard" -> guardPresetsForTier(tier);
			case "handle" -> handlePresetsForTier(tier);
			default -> bladePresetsForTier(tier);
		};
	}

	/**
	 * Falls back to the pool's first entry when the element's own part is not in the pool; each
	 * pool passed in this class is non-empty, so get(0) succeeds.
	 */
	private static String defaultPartForElement(String element, String partType, List<String> pool) {
		String candidate = switch (partType) {
			case "guard" -> defaultGuardForElement(element);
			case "handle" -> defaultHandleForElement(element);
			default -> defaultBladeForElement(element);
		};
		return pool.contains(candidate) ? candidate : pool.get(0);
	}

	/**
	 * Folds spaced or hyphenated names and spelling variants into preset form; "Sode No Shirayuki
	 * Guard" becomes sodenoshirayuki_guard.
	 */
	private static String normalizePartAlias(String raw) {
		String value = normalizeToken(raw);
		if (value.startsWith("teken_"))
			value = "tenken_" + value.substring("teken_".length());
		if (value.startsWith("los_lobos_"))
			value = "loslobos_" + value.substring("los_lobos_".length());
		if (value.startsWith("sode_no_shirayuki_"))
			value = "sodenoshirayuki_" + value.substring("sode_no_shirayuki_".length());
		if (value.startsWith("ashisogi_jizo_"))
			value = "ashisogijizo_" + value.substring("ashisogi_jizo_".length());
		return value;
	}

	/**
	 * Matches ichigo's greatsword_sealed_ names and every other known base except zangetsu, so
	 * bork_handle counts.
	 */
	private static boolean isGreatswordPart(String raw) {
		String base = normalizeGreatswordBase(raw);
		return GREATSWORD_ALL_BASES.contains(base) && !GREATSWORD_ZANGETSU.equals(base);
	}

	private static boolean isGreatswordVisualTier(String tier) {
		String normalized = normalizeTier(tier);
		return TIER_SEALED.equals(normalized) || TIER_SHIKAI.equals(normalized) || TIER_BANKAI.equals(normalized);
	}

	private static boolean isSealedGreatswordTier(ItemStack stack, String tier) {
		return TIER_SEALED.equals(normalizeTier(tier)) && usesGreatswordParts(stack, tier);
	}

	/**
	 * Read-only counterpart of normalizeTierType: it infers from parts when the type key is empty
	 * but never writes, and res is katana even when its parts look like a greatsword.
	 */
	private static String typeFromTag(CompoundTag tag, String tier) {
		if (tag == null)
			return TYPE_KATANA;
		String normalizedTier = normalizeTier(tier);
		String raw = tag.getStringOr(typeTagForTier(normalizedTier), "");
		if (raw.isEmpty())
			raw = inferTypeFromParts(tag, normalizedTier);
		if (TIER_RES.equals(normalizedTier))
			return TYPE_KATANA;
		return normalizeType(raw);
	}

	/**
	 * Unlike normalizeElementId it strips no quotes and maps no aliases.
	 */
	private static String normalizeToken(String raw) {
		return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
	}

	/**
	 * CustomData.update hands the consumer a copy of the stack's compound and stores the edited
	 * copy back as its custom data.
	 */
	private static void updateTag(ItemStack stack, Consumer<CompoundTag> updater) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, updater);
	}

	/**
	 * The switch keys on the tag name: the sealed handle and blade keys get their element default,
	 * any other key the guard default.
	 */
	private static void setPreset(ItemStack stack, String key, String value) {
		if (stack == null || stack.isEmpty())
			return;
		String element = getElementId(stack);
		String fallback = switch (key) {
			case TAG_HANDLE -> defaultHandleForElement(element);
			case TAG_BLADE -> defaultBladeForElement(element);
			default -> defaultGuardForElement(element);
		};
		updateTag(stack, tag -> tag.putString(key, normalizePartAlias(value != null && !value.isEmpty() ? value : fallback)));
	}

	/**
	 * Examples: "Segunda Etapa" becomes bankai, "resurrection" becomes res, and null, empty or
	 * unknown names become sealed.
	 */
	public static String normalizeTier(String raw) {
		String tier = normalizeElementId(raw);
		return switch (tier) {
			case TIER_SHIKAI, TIER_RES, TIER_BANKAI -> tier;
			case "segunda", "segunda_etapa", "segundaetapa" -> TIER_BANKAI;
			default -> TIER_SEALED;
		};
	}

	/**
	 * All *TagForTier helpers share this shape: bankai, res and shikai get their prefixed key, and
	 * everything else, unknown tiers included, the sealed key.
	 */
	private static String guardTagForTier(String tier) {
		String normalized = normalizeTier(tier);
		if (TIER_BANKAI.equals(normalized))
			return TAG_BANKAI_GUARD;
		if (TIER_RES.equals(normalized))
			return TAG_RES_GUARD;
		return TIER_SHIKAI.equals(normalized) ? TAG_SHIKAI_GUARD : TAG_GUARD;
	}

	private static String handleTagForTier(String tier) {
		String normalized = normalizeTier(tier);
		if (TIER_BANKAI.equals(normalized))
			return TAG_BANKAI_HANDLE;
		if (TIER_RES.equals(normalized))
			return TAG_RES_HANDLE;
		return TIER_SHIKAI.equals(normalized) ? TAG_SHIKAI_HANDLE : TAG_HANDLE;
	}

	private static String bladeTagForTier(String tier) {
		String normalized = normalizeTier(tier);
		if (TIER_BANKAI.equals(normalized))
			return TAG_BANKAI_BLADE;
		if (TIER_RES.equals(normalized))
			return TAG_RES_BLADE;
		return TIER_SHIKAI.equals(normalized) ? TAG_SHIKAI_BLADE : TAG_BLADE;
	}

	private static String guardColorTagForTier(String tier) {
		String normalized = normalizeTier(tier);
		if (TIER_BANKAI.equals(normalized))
			return TAG_BANKAI_COLOR_GUARD;
		if (TIER_RES.equals(normalized))
			return TAG_RES_COLOR_GUARD;
		return TIER_SHIKAI.equals(normalized) ? TAG_SHIKAI_COLOR_GUARD : TAG_COLOR_GUARD;
	}

	private static String handleColorTagForTier(String tier) {
		String normalized = normalizeTier(tier);
		if (TIER_BANKAI.equals(normalized))
			return TAG_BANKAI_COLOR_HANDLE;
		if (TIER_RES.equals(normalized))
			return TAG_RES_COLOR_HANDLE;
		return TIER_SHIKAI.equals(normalized) ? TAG_SHIKAI_COLOR_HANDLE : TAG_COLOR_HANDLE;
	}

	private static String bladeColorTagForTier(String tier) {
		String normalized = normalizeTier(tier);
		if (TIER_BANKAI.equals(normalized))
			return TAG_BANKAI_COLOR_BLADE;
		if (TIER_RES.equals(normalized))
			return TAG_RES_COLOR_BLADE;
		return TIER_SHIKAI.equals(normalized) ? TAG_SHIKAI_COLOR_BLADE : TAG_COLOR_BLADE;
	}

	private static String colorLinkTagForTier(String tier) {
		String normalized = normalizeTier(tier);
		if (TIER_BANKAI.equals(normalized))
			return TAG_BANKAI_COLOR_LINK;
		if (TIER_RES.equals(normalized))
			return TAG_RES_COLOR_LINK;
		return TIER_SHIKAI.equals(normalized) ? TAG_SHIKAI_COLOR_LINK : TAG_COLOR_LINK;
	}

	private static String typeTagForTier(String tier) {
		String normalized = normalizeTier(tier);
		if (TIER_BANKAI.equals(normalized))
			return TAG_BANKAI_TYPE;
		if (TIER_RES.equals(normalized))
			return TAG_RES_TYPE;
		return TIER_SHIKAI.equals(normalized) ? TAG_SHIKAI_TYPE : TAG_TYPE;
	}

	/**
	 * Katana pools only; the ForStack variants below switch to greatsword lists when the tier uses
	 * greatsword parts.
	 */
	private static List<String> guardPresetsForTier(String tier) {
		String normalized = normalizeTier(tier);
		if (TIER_BANKAI.equals(normalized))
			return BANKAI_GUARD_PRESETS;
		if (TIER_RES.equals(normalized))
			return RES_GUARD_PRESETS;
		return TIER_SHIKAI.equals(normalized) ? SHIKAI_GUARD_PRESETS : GUARD_PRESETS;
	}

	private static List<String> handlePresetsForTier(String tier) {
		String normalized = normalizeTier(tier);
		if (TIER_BANKAI.equals(normalized))
			return BANKAI_HANDLE_PRESETS;
		if (TIER_RES.equals(normalized))
			return RES_HANDLE_PRESETS;
		return TIER_SHIKAI.equals(normalized) ? SHIKAI_HANDLE_PRESETS : HANDLE_PRESETS;
	}

	private static List<String> bladePresetsForTier(String tier) {
		String normalized = normalizeTier(tier);
		if (TIER_BANKAI.equals(normalized))
			return BANKAI_UNIVERSAL_BLADE_PRESETS;
		if (TIER_RES.equals(normalized))
			return RES_UNIVERSAL_BLADE_PRESETS;
		return UNIVERSAL_BLADE_PRESETS;
	}

	private static List<String> guardPresetsForStack(ItemStack stack, String tier) {
		return usesGreatswordParts(stack, tier) ? GREATSWORD_GUARD_PRESETS : guardPresetsForTier(tier);
	}

	private static List<String> handlePresetsForStack(ItemStack stack, String tier) {
		return usesGreatswordParts(stack, tier) ? GREATSWORD_HANDLE_PRESETS : handlePresetsForTier(tier);
	}

	private static List<String> bladePresetsForStack(ItemStack stack, String tier) {
		return usesGreatswordParts(stack, tier) ? GREATSWORD_BLADE_PRESETS : bladePresetsForTier(tier);
	}

	/**
	 * For greatswords the pool narrows to guards allowed beside the current base; a wyld blade
	 * allows wyld, moonlight, scarlet and starscourge guards.
	 */
	private static List<String> guardRerollPresetsForStack(ItemStack stack, String tier) {
		if (!usesGreatswordParts(stack, tier))
			return guardPresetsForStack(stack, tier);
		return greatswordPartsForBases(greatswordAllowedGuardBases(getGreatswordBase(stack, tier)), "guard");
	}

	private static List<String> handleRerollPresetsForStack(ItemStack stack, String tier) {
		if (!usesGreatswordParts(stack, tier))
			return handlePresetsForStack(stack, tier);
		return greatswordPartsForBases(greatswordAllowedHandleBases(getGreatswordBase(stack, tier)), "handle");
	}

	/**
	 * Greatsword blades are instead filtered by the current guard and handle; see
	 * greatswordCompatibleBladePresets.
	 */
	private static List<String> bladeRerollPresetsForStack(ItemStack stack, String tier) {
		if (!usesGreatswordParts(stack, tier))
			return bladePresetsForStack(stack, tier);
		return greatswordCompatibleBladePresets(stack, tier, false);
	}

	/**
	 * Only the current value is trimmed and lowercased; pool entries are compared as written. A
	 * pool with fewer than two entries never has an alternative.
	 */
	private static boolean hasAlternative(List<String> pool, String current) {
		if (pool == null || pool.size() < 2)
			return false;
		String normalizedCurrent = current == null ? "" : current.trim().toLowerCase(Locale.ROOT);
		for (String candidate : pool) {
			if (candidate != null && !candidate.equals(normalizedCurrent))
				return true;
		}
		return false;
	}

	/** Random pick that differs from the current value when possible: random tries, then the first different entry. */
	private static String pickDifferent(List<String> pool, String current) {
		// Example: pool [a, b] with current "A " normalizes to a; each random try picks b with
		// probability one half, and after 16 misses the scan returns b. A one-entry pool returns
		// its entry even when it equals the current value.
		if (pool == null || pool.isEmpty())
			return "";
		String normalizedCurrent = current == null ? "" : current.trim().toLowerCase(Locale.ROOT);
		if (pool.size() == 1)
			return pool.get(0);
		for (int i = 0; i < 16; i++) {
			String candidate = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
			if (!candidate.equals(normalizedCurrent))
				return candidate;
		}
		for (String candidate : pool) {
			if (!candidate.equals(normalizedCurrent))
				return candidate;
		}
		return pool.get(0);
	}

	/**
	 * Returns "" for a null or empty pool instead of throwing.
	 */
	private static String randomFrom(List<String> pool) {
		return pool == null || pool.isEmpty() ? "" : pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
	}

	/**
	 * Null or empty values are skipped, so a failed pick leaves the part unchanged; the value is
	 * alias-folded but not checked against any pool.
	 */
	private static void setPartPreset(ItemStack stack, String key, String value) {
		if (stack == null || stack.isEmpty() || value == null || value.isEmpty())
			return;
		updateTag(stack, tag -> tag.putString(key, normalizePartAlias(value)));
	}

	/**
	 * Strips one part suffix after element normalization, so "Hyorinmaru-Guard" becomes
	 * hyorinmaru; a value without a suffix comes back normalized.
	 */
	private static String baseFromPart(String part) {
		String normalized = normalizeElementId(part);
		if (normalized.endsWith("_guard"))
			return normalized.substring(0, normalized.length() - "_guard".length());
		if (normalized.endsWith("_handle"))
			return normalized.substring(0, normalized.length() - "_handle".length());
		if (normalized.endsWith("_blade"))
			return normalized.substring(0, normalized.length() - "_blade".length());
		return normalized;
	}

	/**
	 * Folds ichigo, starscourge and zangetsu spellings and item paths to base ids:
	 * greatsword_sealed_blade gives ichigo and shikai_zangetsu gives zangetsu. Unknown values pass
	 * through, so callers check GREATSWORD_ALL_BASES.
	 */
	public static String normalizeGreatswordBase(String raw) {
		String base = baseFromPart(raw);
		if (GREATSWORD_ICHIGO_BONE_BASE.equals(base) || GREATSWORD_ICHIGO.equals(base) || "ichigo_sealed".equals(base))
			return GREATSWORD_ICHIGO;
		if ("starscrough".equals(base) || "starscoruge".equals(base))
			return GREATSWORD_STARSCOURGE;
		if ("zangetsu_shikai".equals(base) || ZANGETSU_SHIKAI_ITEM_PATH.equals(base))
			return GREATSWORD_ZANGETSU;
		return base;
	}

	/**
	 * Derived from the resolved blade, so a tier whose blade is not a known greatsword part
	 * reports moonlight.
	 */
	public static String getGreatswordBase(ItemStack stack, String tier) {
		String base = normalizeGreatswordBase(getBlade(stack, tier));
		return GREATSWORD_ALL_BASES.contains(base) ? base : GREATSWORD_MOONLIGHT;
	}

	/**
	 * The sealed tier ignores the requested base and gets ichigo.
	 */
	private static void setGreatswordBaseParts(ItemStack stack, String tier, String baseRaw) {
		if (stack == null || stack.isEmpty())
			return;
		String normalizedTier = normalizeTier(tier);
		String base = TIER_SEALED.equals(normalizedTier) ? GREATSWORD_ICHIGO : normalizeGreatswordBase(baseRaw);
		updateTag(stack, tag -> {
			tag.putString(typeTagForTier(normalizedTier), TYPE_GREATSWORD);
			setGreatswordBaseParts(tag, normalizedTier, base);
		});
	}

	/**
	 * Writes the type with the parts; an unknown base makes greatswordPart return "" for all three
	 * keys.
	 */
	private static void setGreatswordBaseParts(CompoundTag tag, String tier, String baseRaw) {
		String base = normalizeGreatswordBase(baseRaw);
		tag.putString(typeTagForTier(tier), TYPE_GREATSWORD);
		tag.putString(guardTagForTier(tier), greatswordPart(base, "guard"));
		tag.putString(handleTagForTier(tier), greatswordPart(base, "handle"));
		tag.putString(bladeTagForTier(tier), greatswordPart(base, "blade"));
	}

	/**
	 * Examples: (ichigo, guard) gives greatsword_sealed_guard and (wyld, blade) gives wyld_blade;
	 * an unknown base or part type gives "".
	 */
	private static String greatswordPart(String baseRaw, String partTypeRaw) {
		String base = normalizeGreatswordBase(baseRaw);
		if (!GREATSWORD_ALL_BASES.contains(base))
			return "";
		String boneBase = GREATSWORD_ICHIGO.equals(base) ? GREATSWORD_ICHIGO_BONE_BASE : base;
		String partType = normalizeToken(partTypeRaw);
		return switch (partType) {
			case "guard" -> boneBase + "_guard";
			case "handle" -> boneBase + "_handle";
			case "blade" -> boneBase + "_blade";
			default -> "";
		};
	}

	private static boolean isKnownGreatswordBase(String raw) {
		if (raw == null)
			return false;
		return GREATSWORD_ALL_BASES.contains(normalizeGreatswordBase(raw));
	}

	/**
	 * Never offers bork or zangetsu, and ichigo only on sealed.
	 */
	private static List<String> greatswordPlayerBasesForRaceTier(String raceRaw, String tierRaw) {
		String tier = normalizeTier(tierRaw);
		if (TIER_RES.equals(tier))
			return Collections.emptyList();
		if (TIER_SEALED.equals(tier))
			return "shinigami".equals(normalizeRace(raceRaw)) ? List.of(GREATSWORD_ICHIGO) : Collections.emptyList();
		return GREATSWORD_PLAYER_BASES;
	}

	/**
	 * Compatibility table keyed by the blade base: each entry lists the guard bases allowed beside
	 * that blade, the blade's own base included, and an unknown base allows nothing.
	 */
	public static List<String> greatswordAllowedGuardBases(String baseRaw) {
		String base = normalizeGreatswordBase(baseRaw);
		return switch (base) {
			case GREATSWORD_BORK -> List.of(GREATSWORD_BORK);
			case GREATSWORD_MOONLIGHT -> List.of(GREATSWORD_MOONLIGHT, GREATSWORD_BLOODSTONE, GREATSWORD_WYLD);
			case GREATSWORD_BLOODSTONE -> List.of(GREATSWORD_BLOODSTONE);
			case GREATSWORD_WYLD -> List.of(GREATSWORD_WYLD, GREATSWORD_MOONLIGHT, GREATSWORD_SCARLET, GREATSWORD_STARSCOURGE);
			case GREATSWORD_SCARLET -> List.of(GREATSWORD_SCARLET, GREATSWORD_MOONLIGHT, GREATSWORD_BLOODSTONE);
			case GREATSWORD_STARSCOURGE -> List.of(GREATSWORD_STARSCOURGE);
			case GREATSWORD_ICHIGO -> List.of(GREATSWORD_ICHIGO);
			case GREATSWORD_ZANGETSU -> List.of(GREATSWORD_ZANGETSU);
			default -> List.of();
		};
	}

	/**
	 * The handle table is wider than the guard table; moonlight, for example, accepts all five
	 * player handles but only three guards.
	 */
	public static List<String> greatswordAllowedHandleBases(String baseRaw) {
		String base = normalizeGreatswordBase(baseRaw);
		return switch (base) {
			case GREATSWORD_BORK -> List.of(GREATSWORD_BORK);
			case GREATSWORD_MOONLIGHT -> List.of(GREATSWORD_MOONLIGHT, GREATSWORD_BLOODSTONE, GREATSWORD_WYLD, GREATSWORD_SCARLET, GREATSWORD_STARSCOURGE);
			case GREATSWORD_BLOODSTONE -> List.of(GREATSWORD_BLOODSTONE);
			case GREATSWORD_WYLD -> List.of(GREATSWORD_WYLD, GREATSWORD_MOONLIGHT, GREATSWORD_SCARLET, GREATSWORD_STARSCOURGE);
			case GREATSWORD_SCARLET -> List.of(GREATSWORD_SCARLET, GREATSWORD_MOONLIGHT, GREATSWORD_BLOODSTONE, GREATSWORD_STARSCOURGE);
			case GREATSWORD_STARSCOURGE -> List.of(GREATSWORD_STARSCOURGE);
			case GREATSWORD_ICHIGO -> List.of(GREATSWORD_ICHIGO);
			case GREATSWORD_ZANGETSU -> List.of(GREATSWORD_ZANGETSU);
			default -> List.of();
		};
	}

	/**
	 * A blade base qualifies when its tables accept both the current guard and handle: a moonlight
	 * guard with a scarlet handle on shikai gives moonlight_blade, wyld_blade and scarlet_blade.
	 * If none qualifies, the current blade is returned alone, so the caller sees no alternative.
	 */
	private static List<String> greatswordCompatibleBladePresets(ItemStack stack, String tier, boolean includeAdminOnly) {
		String guardBase = normalizeGreatswordBase(getGuard(stack, tier));
		String handleBase = normalizeGreatswordBase(getHandle(stack, tier));
		List<String> bases = includeAdminOnly ? GREATSWORD_ALL_BASES : GREATSWORD_PLAYER_BASES;
		List<String> out = new ArrayList<>();
		for (String base : bases) {
			if (!isGreatswordBaseAllowedForTier(base, tier))
				continue;
			if (greatswordAllowedGuardBases(base).contains(guardBase)
					&& greatswordAllowedHandleBases(base).contains(handleBase))
				out.add(greatswordPart(base, "blade"));
		}
		if (out.isEmpty())
			out.add(getBlade(stack, tier));
		return out;
	}

	/**
	 * Drops unknown bases and duplicates while keeping input order.
	 */
	private static List<String> greatswordPartsForBases(List<String> bases, String partType) {
		List<String> out = new ArrayList<>();
		if (bases == null)
			return out;
		for (String base : bases) {
			String part = greatswordPart(base, partType);
			if (!part.isEmpty() && !out.contains(part))
				out.add(part);
		}
		return out;
	}

	/**
	 * A guard's base counts only if the pool also has a handle with the same base; each katana
	 * tier pool here pairs fully, so bankai gives hyorinmaru, sakanade and benihime.
	 */
	private static List<String> commonCompleteBases(ItemStack stack, String tier) {
		List<String> out = new ArrayList<>();
		List<String> handles = handlePresetsForStack(stack, tier);
		for (String guard : guardPresetsForStack(stack, tier)) {
			String base = baseFromPart(guard);
			if (handles.contains(base + "_handle"))
				out.add(base);
		}
		return out;
	}

	/**
	 * Any race whose token contains vizard counts as shinigami, so "Vizard Hollow" becomes
	 * shinigami; null becomes "".
	 */
	private static String normalizeRace(String raw) {
		String race = normalizeToken(raw);
		return race.contains("vizard") ? "shinigami" : race;
	}

	/**
	 * A greatsword on the bork base takes one color on all three parts, ignoring links. Otherwise
	 * the color goes to the source part alone unless the source bit is in the sanitized mask, in
	 * which case it goes to every linked, eligible part: mask 5 with a guard change and eligible 3
	 * writes only the guard, a blade change with eligible 7 writes guard and blade.
	 */
	private static void applyLinkedColor(ItemStack stack, String tier, int color, int sourceBit, int eligibleBits) {
		if (stack == null || stack.isEmpty())
			return;
		String normalizedTier = normalizeTier(tier);
		int sanitizedColor = color & 0xFFFFFF;
		updateTag(stack, tag -> {
			// The greatsword and mask checks read the stack as stored before this update, not the
			// compound being edited.
			if (usesGreatswordParts(stack, normalizedTier)
					&& GREATSWORD_BORK.equals(getGreatswordBase(stack, normalizedTier))) {
				tag.putInt(guardColorTagForTier(normalizedTier), sanitizedColor);
				tag.putInt(handleColorTagForTier(normalizedTier), sanitizedColor);
				tag.putInt(bladeColorTagForTier(normalizedTier), sanitizedColor);
				mirrorLegacyColors(tag, normalizedTier);
				return;
			}
			int mask = sanitizeColorLinkMask(stack, normalizedTier, tag.getIntOr(colorLinkTagForTier(normalizedTier), 0));
			int targetBits = (mask & sourceBit) != 0 ? mask & eligibleBits : sourceBit;
			if (targetBits == 0)
				targetBits = sourceBit;
			// The source bit alone is sanitized too, so a part whose color is locked gets nothing
			// written, as with any change on a zangetsu shikai or bankai.
			targetBits = sanitizeColorLinkMask(stack, normalizedTier, targetBits);
			if (targetBits == 0)
				return;
			if ((targetBits & COLOR_LINK_GUARD) != 0)
				tag.putInt(guardColorTagForTier(normalizedTier), sanitizedColor);
			if ((targetBits & COLOR_LINK_HANDLE) != 0)
				tag.putInt(handleColorTagForTier(normalizedTier), sanitizedColor);
			if ((targetBits & COLOR_LINK_BLADE) != 0)
				tag.putInt(bladeColorTagForTier(normalizedTier), sanitizedColor);
			mirrorLegacyColors(tag, normalizedTier);
		});
	}

	/**
	 * Example: 0x0F is first cut to 7, then loses the handle bit on a greatsword with a bloodstone
	 * handle, leaving 5.
	 */
	private static int sanitizeColorLinkMask(ItemStack stack, String tier, int mask) {
		int out = mask & (COLOR_LINK_GUARD | COLOR_LINK_HANDLE | COLOR_LINK_BLADE);
		if (!canRerollPartColor(stack, tier, "guard"))
			out &= ~COLOR_LINK_GUARD;
		if (!canRerollPartColor(stack, tier, "handle"))
			out &= ~COLOR_LINK_HANDLE;
		if (!canRerollPartColor(stack, tier, "blade"))
			out &= ~COLOR_LINK_BLADE;
		return out;
	}

	/**
	 * Only the sealed tier has legacy keys, so other tiers return at once; the fallbacks apply
	 * only when a sealed color key is absent.
	 */
	private static void mirrorLegacyColors(CompoundTag tag, String tier) {
		if (!TIER_SEALED.equals(normalizeTier(tier)))
			return;
		tag.putInt(TAG_COLOR_BASE, tag.getIntOr(TAG_COLOR_GUARD, 0x5A5A5A) & 0xFFFFFF);
		tag.putInt(TAG_COLOR_WRAP, tag.getIntOr(TAG_COLOR_HANDLE, 0x2F2F2F) & 0xFFFFFF);
		tag.putInt(TAG_COLOR_HIGHLIGHTS, tag.getIntOr(TAG_COLOR_BLADE, 0x909090) & 0xFFFFFF);
	}

	/**
	 * Only greatsword and great_sword, after token normalization, count; everything else, null
	 * included, is katana.
	 */
	public static String normalizeType(String raw) {
		String type = normalizeToken(raw);
		return TYPE_GREATSWORD.equals(type) || "great_sword".equals(type) ? TYPE_GREATSWORD : TYPE_KATANA;
	}

	private static void putStringIfMissing(CompoundTag tag, String key, String value) {
		if (!tag.contains(key) || tag.getStringOr(key, "").isEmpty())
			tag.putString(key, value);
	}

	/**
	 * Presence, not value, decides: an existing key is left as it is and only a newly written
	 * value is masked.
	 */
	private static void putColorIfMissing(CompoundTag tag, String key, int value) {
		if (!tag.contains(key))
			tag.putInt(key, value & 0xFFFFFF);
	}

	/**
	 * Elements without a listed guard, including none and empty, fall back to sakanade_guard.
	 */
	private static String defaultGuardForElement(String element) {
		return switch (normalizeElementId(element)) {
			case "hyorinmaru" -> GUARD_HYORINMARU;
			case "senbonzakura" -> GUARD_SENBONZAKURA;
			case "tiburon" -> GUARD_TIBURON;
			case "los_lobos", "loslobos" -> GUARD_LOS_LOBOS;
			case "pantera" -> GUARD_PANTERA;
			case "ashisogijizo", "ashisogi_jizo" -> GUARD_ASHISOGI_JIZO;
			case "sodenoshirayuki", "sode_no_shirayuki" -> GUARD_SODE_NO_SHIRAYUKI;
			case "tenken", "teken" -> GUARD_TENKEN;
			default -> GUARD_SAKANADE;
		};
	}

	/**
	 * Builds element plus _handle without checking it exists; defaultPartForElement then replaces
	 * a name missing from the pool, so pantera on shikai gets the pool's first handle,
	 * hyorinmaru_handle.
	 */
	private static String defaultHandleForElement(String element) {
		String normalized = normalizeElementId(element);
		if ("los_lobos".equals(normalized))
			normalized = "loslobos";
		return normalized.isEmpty() || "none".equals(normalized) ? HANDLE_SAKANADE : normalized + "_handle";
	}

	private static String defaultBladeForElement(String element) {
		String normalized = normalizeElementId(element);
		if ("los_lobos".equals(normalized))
			normalized = "loslobos";
		return normalized.isEmpty() || "none".equals(normalized) ? BLADE_SAKANADE : normalized + "_blade";
	}

	/** Broad HSB dice with a neutral RGB floor so dark/light/silver colors appear reliably. */
	public static int randomAllColorRGB() {
		// One roll picks a band: 2.5% white, 1.5% silver, 1.5% near-black, 2% metallic palette,
		// 5.5% uniform RGB, then 45% vivid, 19% dark saturated, 15% pastel and 8% muted HSB
		// colors.
		double roll = ThreadLocalRandom.current().nextDouble();
		// Low-odds neutral outcomes, checked before the regular hue pass.
		if (roll < 0.025)
			return jitterGray(238, 255); // white
		if (roll < 0.04)
			return jitterGray(170, 232); // silver/light gray
		if (roll < 0.055)
			return jitterGray(5, 42);    // near-black
		if (roll < 0.075)
			return randomMetallicColorRGB();
		if (roll < 0.13)
			return ThreadLocalRandom.current().nextInt(0x1000000); // uniform random RGB
		// A new hue and two new floats are drawn for the chosen band; the vivid band gives
		// saturation in [0.76, 1.0) and brightness in [0.74, 1.0).
		float hue = ThreadLocalRandom.current().nextFloat();
		float sat;
		float bri;
		if (roll < 0.58) {
			sat = 0.76f + ThreadLocalRandom.current().nextFloat() * 0.24f;
			bri = 0.74f + ThreadLocalRandom.current().nextFloat() * 0.26f;
		} else if (roll < 0.77) { // dark saturated
			sat = 0.68f + ThreadLocalRandom.current().nextFloat() * 0.32f;
			bri = 0.42f + ThreadLocalRandom.current().nextFloat() * 0.32f;
		} else if (roll < 0.92) { // light pastel
			sat = 0.38f + ThreadLocalRandom.current().nextFloat() * 0.40f;
			bri = 0.78f + ThreadLocalRandom.current().nextFloat() * 0.22f;
		} else { // muted mid tones
			sat = 0.45f + ThreadLocalRandom.current().nextFloat() * 0.45f;
			bri = 0.36f + ThreadLocalRandom.current().nextFloat() * 0.42f;
		}
		// HSBtoRGB sets the alpha byte to 0xFF, which the mask removes.
		return Color.HSBtoRGB(hue, sat, bri) & 0xFFFFFF;
	}

	/** Low-saturation palette of grays and earthy neutrals. */
	public static int randomNeutralColorRGB() {
		// Bands: 24% near-white, 18% light gray, 16% mid gray, 16% near-black and 26% a jittered
		// entry from the earthy and cool palette.
		double roll = ThreadLocalRandom.current().nextDouble();
		if (roll < 0.24)
			return jitterGray(232, 255);
		if (roll < 0.42)
			return jitterGray(170, 226);
		if (roll < 0.58)
			return jitterGray(70, 150);
		if (roll < 0.74)
			return jitterGray(6, 48);
		int[][] palette = {
				{36, 31, 28}, {58, 49, 44}, {88, 76, 64}, {122, 106, 86}, {154, 140, 118},
				{190, 178, 148}, {222, 214, 188}, {176, 184, 190}, {112, 122, 132}, {42, 44, 48}
		};
		// Each channel moves by up to 14 either way and is clamped, so {36, 31, 28} can give
		// 22..50, 17..45 and 14..42.
		int[] base = palette[ThreadLocalRandom.current().nextInt(palette.length)];
		return packRgb(jitter(base[0], 14), jitter(base[1], 14), jitter(base[2], 14));
	}

	/** Metallic tones only: near-white, near-black or a jittered metal palette entry. */
	public static int randomMetallicColorRGB() {
		// 10% near-white gray, 8% near-black gray, otherwise one of eleven palette entries with
		// each channel jittered by up to 16.
		double roll = ThreadLocalRandom.current().nextDouble();
		if (roll < 0.10)
			return jitterGray(236, 255);
		if (roll < 0.18)
			return jitterGray(8, 38);
		int[][] palette = {
				{244, 238, 210}, {224, 226, 230}, {176, 186, 196}, {120, 128, 138},
				{255, 215, 86}, {235, 184, 72}, {194, 144, 71}, {184, 111, 64},
				{154, 108, 72}, {246, 246, 238}, {42, 42, 46}
		};
		int[] base = palette[ThreadLocalRandom.current().nextInt(palette.length)];
		return packRgb(jitter(base[0], 16), jitter(base[1], 16), jitter(base[2], 16));
	}

	/**
	 * Both bounds are clamped to 0..255 and high is raised to low if needed, so the inclusive draw
	 * never gets an empty range; a draw of 240 gives 0xF0F0F0.
	 */
	private static int jitterGray(int min, int max) {
		int low = clampColor(min);
		int high = Math.max(low, clampColor(max));
		int value = ThreadLocalRandom.current().nextInt(low, high + 1);
		return packRgb(value, value, value);
	}

	/**
	 * nextInt's upper bound is exclusive, so variance + 1 makes the range symmetric; 250 with 16
	 * gives 234..266, clamped to 234..255.
	 */
	private static int jitter(int value, int variance) {
		return clampColor(value + ThreadLocalRandom.current().nextInt(-variance, variance + 1));
	}

	/**
	 * Each channel is clamped before shifting, so (300, -5, 128) packs as 0xFF0080 instead of
	 * spilling into a neighboring byte.
	 */
	private static int packRgb(int red, int green, int blue) {
		return (clampColor(red) << 16) | (clampColor(green) << 8) | clampColor(blue);
	}

	private static int clampColor(int value) {
		return Math.max(0, Math.min(255, value));
	}
}
