/*
 * Decides whether a player may wield Hozukimaru and whether a stack counts as its shikai or
 * bankai, and builds stacks at a given tier. Player checks and item checks both compare strings
 * through normalize, and item identity comes from the registry key through id and path. atTier
 * creates the new stack, copies the source's custom data onto it, then overwrites the Hozukimaru
 * fields through CustomZanpakutoData.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

import java.util.Locale;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/**
 * Hozukimaru identity checks and item helpers.
 */
public final class HozukimaruUtils {
	public static final String ELEMENT_ID = "hozukimaru";
	public static final String SHIKAI_PATH = "shikai_hozukimaru";
	public static final String BANKAI_PATH = "bankai_hozukimaru";
	public static final String ID_SHIKAI = "bleachcraft:" + SHIKAI_PATH;
	public static final String ID_BANKAI = "bleachcraft:" + BANKAI_PATH;

	private HozukimaruUtils() {
	}

	/**
	 * Needs shikai unlocked, race shinigami or vizard, and "hozukimaru" as the current shikai, all
	 * compared after normalize().
	 */
	public static boolean hasHozukimaru(BleachcraftModVariables.PlayerVariables variables) {
		// A null variables object or a locked shikai fails before any string is read.
		if (variables == null || !variables.Shikai) {
			return false;
		}
		String race = normalize(variables.Race);
		// Only these two races pass. For example, a Race of " Shinigami " normalizes to shinigami
		// and is accepted.
		if (!"shinigami".equals(race) && !"vizard".equals(race)) {
			return false;
		}
		return ELEMENT_ID.equals(normalize(variables.CurrentShikai));
	}

	public static boolean isHozukimaru(ItemStack stack) {
		return isShikai(stack) || isBankai(stack);
	}

	private static boolean isShikai(ItemStack stack) {
		// The dedicated item matches by id. Otherwise a custom zanpakuto counts if its element is
		// hozukimaru and it is released, unless its path is the bankai one.
		if (ID_SHIKAI.equals(id(stack))) {
			return true;
		}
		if (stack == null || stack.isEmpty()) {
			return false;
		}
		return ELEMENT_ID.equals(normalize(CustomZanpakutoData.deriveElementFromWeaponRegistry(stack)))
				&& CustomZanpakutoData.isReleasedForm(stack)
				&& !BANKAI_PATH.equals(path(stack));
	}

	public static boolean isBankai(ItemStack stack) {
		// Only the dedicated bankai item counts here, so a custom zanpakuto never reads as bankai,
		// even with a bankai tier.
		return ID_BANKAI.equals(id(stack));
	}

	public static boolean isHolding(LivingEntity entity) {
		// Only the main hand is checked, so a Hozukimaru in the offhand gives false.
		return entity != null && isHozukimaru(entity.getMainHandItem());
	}

	public static boolean isHoldingBankai(LivingEntity entity) {
		return entity != null && isBankai(entity.getMainHandItem());
	}

	public static Item shikaiItem() {
		return item(SHIKAI_PATH);
	}

	private static Item bankaiItem() {
		return item(BANKAI_PATH);
	}

	/**
	 * Builds a Hozukimaru stack for a requested tier while preserving custom data from the source item.
	 * Tiers other than shikai/bankai use the custom zanpakuto item.
	 */
	public static ItemStack atTier(ItemStack source, String tier) {
		String t = CustomZanpakutoData.normalizeTier(tier);
		// Tiers are normalized first. Anything other than shikai or bankai maps to the custom
		// zanpakuto item.
		Item item = "shikai".equals(t) ? shikaiItem() : "bankai".equals(t) ? bankaiItem() : item("zanpakuto_custom");
		// An unregistered item yields an empty stack, not a crash.
		if (item == null) {
			return ItemStack.EMPTY;
		}

		ItemStack out = new ItemStack(item);
		if (source != null && !source.isEmpty()) {
			CustomData sourceData = source.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
			CompoundTag customTag = sourceData.copyTag();
			if (!customTag.isEmpty()) {
				// The source data is merged first, so the element, tier and blade flags set below
				// overwrite any copied values.
				CustomData.update(DataComponents.CUSTOM_DATA, out, into -> into.merge(customTag.copy()));
			}
		}
		// ensureDefaults runs before the setters, so any defaults it fills cannot overwrite the
		// element, tier or blade flag written next.
		CustomZanpakutoData.ensureDefaults(out, ELEMENT_ID);
		CustomZanpakutoData.setElementId(out, ELEMENT_ID);
		CustomZanpakutoData.setTier(out, t);
		CustomZanpakutoData.setBladeHidden(out, false);
		// The result is always a single item, whatever the source count was.
		out.setCount(1);
		return out;
	}

	private static Item item(String path) {
		Optional<Item> item = BuiltInRegistries.ITEM.getOptional(Identifier.fromNamespaceAndPath("bleachcraft", path));
		// A missing id and AIR are both treated as absent.
		return item.filter(i -> i != Items.AIR).orElse(null);
	}

	private static String id(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return "";
		}
		var key = BuiltInRegistries.ITEM.getKey(stack.getItem());
		// A null registry key gives an empty id, the same as an empty stack, so no comparison in
		// this class matches it.
		return key == null ? "" : key.toString();
	}

	private static String path(ItemStack stack) {
		String id = id(stack);
		int colon = id.indexOf(':');
		// Drops the namespace: "bleachcraft:bankai_hozukimaru" becomes "bankai_hozukimaru", and an
		// id with no colon is returned whole.
		return colon < 0 ? id : id.substring(colon + 1);
	}

	private static String normalize(String raw) {
		if (raw == null) {
			return "";
		}
		String out = raw.trim().toLowerCase(Locale.ROOT);
		// One pair of surrounding quotes is stripped. For example, ` "Shin-So" ` becomes shin_so.
		// A lone quote is kept because of the length check.
		if (out.startsWith("\"") && out.endsWith("\"") && out.length() >= 2) {
			out = out.substring(1, out.length() - 1);
		}
		// Hyphens and spaces become underscores after the quotes are stripped, so "Shin-So" and
		// "shin so" both read as shin_so.
		return out.replace('-', '_').replace(' ', '_');
	}
}
