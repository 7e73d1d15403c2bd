package net.mcreator.bleachcraft.inventory;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.data.SheatheAppearancePolicy;
import net.mcreator.bleachcraft.data.SheatheRegistry;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side operations on a player's Bleach inventory. Each public-facing operation returns a
 * Result carrying a fresh NBT snapshot of the inventory and a message for the player.
 */
public final class BleachInventoryService {

	private static final Identifier QUINCY_GLOCK_ID = Identifier.fromNamespaceAndPath("bleachcraft", "gun_quincy_glock");

	/**
	 * One possible result of a Quincy spirit weapon reroll: the main-hand item id, plus whether
	 * the outcome is a matched pair of Quincy glocks in both hands.
	 */
	private record QuincySpiritWeaponOutcome(Identifier mainItemId, boolean akimbo) {
		/**
		 * A non-akimbo outcome matches on the main hand alone, so a glock outcome still counts as
		 * current whatever the offhand holds.
		 */
		boolean matches(ItemStack main, ItemStack offhand) {
			if (!isItem(main, mainItemId)) {
				return false;
			}
			return !akimbo || isAkimboQuincyGlock(main, offhand);
		}
	}

	/**
	 * Immutable carrier for a snapshot and its message. A null snapshot becomes an empty tag, so
	 * callers never see null.
	 */
	public static final class Result {
		private final CompoundTag snapshot;
		private final String message;

		public Result(CompoundTag snapshot, String message) {
			this.snapshot = snapshot == null ? new CompoundTag() : snapshot;
			this.message = message;
		}

		/**
		 * Returns a copy each time, so callers cannot alter the stored snapshot.
		 */
		public CompoundTag getSnapshot() {
			return snapshot.copy();
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Brings the sheathe type and layout in line with the equipped weapon and the player's race.
	 * It does nothing when customization is locked for the player's race or rank.
	 */
	private static void normalizeSheatheForCurrentWeapon(ServerPlayer player, BleachInventoryData data) {
		if (player == null || data == null) {
			return;
		}
		AppearanceVariables appearance = AppearanceVariables.get(player);
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (appearance == null || variables == null || !canUseSheatheCustomization(variables)) {
			return;
		}

		String race = getPlayerRace(variables);
		if (isQuincyRace(race)) {
			// A Quincy still on the base sheathe who wields the Askin spirit bow is switched to
			// the "askin" sheathe. This must run before race normalization so that the new type is
			// the one normalized.
			if ("base".equals(SheatheAppearancePolicy.normalizeType(appearance.SheatheType)) && "bow_spirit_askin".equals(itemPathOf(data.getWeaponSlot()))) {
				appearance.SheatheType = "askin";
			}
			appearance.SheatheType = normalizeSheatheTypeForRace(appearance.SheatheType, race);
			appearance.SheatheLayout = SheatheAppearancePolicy.normalizeLayoutForRace(appearance.SheatheLayout, race, appearance.SheatheType);
			appearance.syncAppearance(player);
			// Quincy sheathes are settled by the policy alone and never reach the registry lookup
			// below.
			return;
		}

		SheatheRegistry.Definition resolved = SheatheRegistry.resolveForContext(appearance.SheatheType, appearance.SheatheLayout, race, data.getWeaponSlot());
		// With no registry match, the current appearance is left untouched and is not synced.
		if (resolved == null) {
			return;
		}

		appearance.SheatheType = resolved.getId();
		appearance.SheatheLayout = resolved.getLayout();
		appearance.syncAppearance(player);
	}

	private static boolean canUseSheatheCustomization(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null)
			return false;
		return SheatheAppearancePolicy.canUseSheatheCustomization(getPlayerRace(variables), getPlayerRank(variables));
	}

	private static boolean isQuincyRace(String race) {
		return SheatheAppearancePolicy.isQuincyRace(race);
	}

	private static String normalizeSheatheTypeForRace(String rawType, String race) {
		return SheatheAppearancePolicy.normalizeTypeForRace(rawType, race);
	}

	private static String layoutForSheatheType(String type) {
		SheatheRegistry.Definition definition = SheatheRegistry.get(type);
		// Unknown types fall back to the "waist" layout.
		return definition == null ? "waist" : definition.getLayout();
	}

	/**
	 * Only the "askin" sheathe takes an accessory tint for Quincy. For other races, the registry
	 * definition decides.
	 */
	private static boolean sheatheSupportsAccessory(String type, String race) {
		if (isQuincyRace(race)) {
			return "askin".equals(normalizeSheatheTypeForRace(type, race));
		}
		SheatheRegistry.Definition definition = SheatheRegistry.get(normalizeSheatheTypeForRace(type, race));
		return definition != null && definition.supportsAccessoryTint();
	}

	private static boolean hasFixedQuincyGunStow(BleachInventoryData data) {
		return data != null && isFixedQuincyGunStowWeapon(data.getWeaponSlot());
	}

	private static String itemPathOf(ItemStack stack) {
		Identifier id = BleachInventoryWhitelist.itemId(stack);
		// Yields an empty string for items outside the bleachcraft namespace, so path comparisons
		// against mod items simply fail.
		return id != null && "bleachcraft".equals(id.getNamespace()) ? id.getPath() : "";
	}

	private static boolean isFixedQuincyGunStowWeapon(ItemStack stack) {
		Identifier id = BleachInventoryWhitelist.itemId(stack);
		if (id == null || !"bleachcraft".equals(id.getNamespace())) {
			return false;
		}
		return id.getPath().toLowerCase(Locale.ROOT).startsWith("gun_quincy_");
	}

	private static void setSheatheBaseColor(AppearanceVariables appearance, int color) {
		if (appearance == null) {
			return;
		}
		// Unpacks 0xRRGGBB into channels. For example, 0x3366CC gives R=51, G=102, B=204. Any
		// alpha byte is ignored.
		appearance.SheatheBaseR = (color >> 16) & 0xFF;
		appearance.SheatheBaseG = (color >> 8) & 0xFF;
		appearance.SheatheBaseB = color & 0xFF;
	}

	private static void setSheatheAccessoryColor(AppearanceVariables appearance, int color) {
		if (appearance == null) {
			return;
		}
		// The highlight and wrap colors are always set to the same RGB.
		appearance.SheatheHighlightR = (color >> 16) & 0xFF;
		appearance.SheatheHighlightG = (color >> 8) & 0xFF;
		appearance.SheatheHighlightB = color & 0xFF;
		appearance.SheatheWrapR = appearance.SheatheHighlightR;
		appearance.SheatheWrapG = appearance.SheatheHighlightG;
		appearance.SheatheWrapB = appearance.SheatheHighlightB;
	}

	/**
	 * Cycles to the entry after the current one, wrapping from the last entry to the first. A
	 * current value not in the pool restarts at pool[0]. The comparison is trimmed and
	 * lower-cased, so pool entries must be lower case to match.
	 */
	private static String nextFromPool(String[] pool, String current) {
		if (pool == null || pool.length == 0) {
			return "";
		}
		String normalizedCurrent = current == null ? "" : current.trim().toLowerCase(Locale.ROOT);
		for (int i = 0; i < pool.length; i++) {
			if (pool[i].equals(normalizedCurrent)) {
				return pool[(i + 1) % pool.length];
			}
		}
		return pool[0];
	}

	/**
	 * Collapses runs of whitespace into single spaces and capitalizes each word, for example "
	 * beast  HOLLOW" becomes "Beast Hollow".
	 */
	private static String titleCase(String raw) {
		if (raw == null || raw.isEmpty()) {
			return "";
		}
		String[] parts = raw.split("\\s+");
		StringBuilder out = new StringBuilder();
		for (String part : parts) {
			if (part.isEmpty()) {
				continue;
			}
			if (out.length() > 0) {
				out.append(' ');
			}
			out.append(Character.toUpperCase(part.charAt(0)));
			if (part.length() > 1) {
				out.append(part.substring(1).toLowerCase(Locale.ROOT));
			}
		}
		return out.toString();
	}

	private static boolean canUseHollowEditor(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null) {
			return false;
		}
		String race = getPlayerRace(variables);
		if (!"hollow".equalsIgnoreCase(race) && !"arrancar".equalsIgnoreCase(race)) {
			return false;
		}
		return isEditableHollowEditorRank(variables);
	}

	private static boolean isEditableHollowEditorRank(BleachcraftModVariables.PlayerVariables variables) {
		String rank = normalizeToken(getPlayerRank(variables));
		return "demi-hollow".equals(rank) || "adjuchas".equals(rank) || isBeastHollowRank(variables);
	}

	private static boolean isAdjuchasRank(BleachcraftModVariables.PlayerVariables variables) {
		return "adjuchas".equals(normalizeToken(getPlayerRank(variables)));
	}

	private static boolean isBeastHollowRank(BleachcraftModVariables.PlayerVariables variables) {
		// Compares rank indices rather than strings, so any spelling RankData maps to the same
		// index counts as Beast Hollow.
		return RankData.getRankIndex("hollow", getPlayerRank(variables)) == RankData.getRankIndex("hollow", "Beast Hollow");
	}

	private static String getPlayerRank(BleachcraftModVariables.PlayerVariables variables) {
		return variables == null || variables.Rank == null ? "" : variables.Rank.trim();
	}

	/**
	 * Creative players reroll for free. Everyone else spends one virtual reroll token, and nothing
	 * is spent when the count is below 1.
	 */
	private static boolean consumeHollowReroll(ServerPlayer player, BleachInventoryData data) {
		if (player != null && player.isCreative()) {
			return true;
		}
		int count = getVirtualCount(data, "item:character_customization_reroll");
		if (count < 1) {
			return false;
		}
		setVirtualCount(data, "item:character_customization_reroll", count - 1);
		return true;
	}

	private static int[] rollHollowPaletteColor() {
		// A neutral base is picked 55% of the time, with ±18 jitter per channel. Vibrant bases get
		// ±28.
		boolean pickNeutral = ThreadLocalRandom.current().nextDouble() < 0.55D;
		int[][] palette = pickNeutral ? HOLLOW_COLOR_NEUTRAL : HOLLOW_COLOR_VIBRANT;
		int[] base = palette[ThreadLocalRandom.current().nextInt(palette.length)];
		int variance = pickNeutral ? 18 : 28;
		return new int[]{jitterColor(base[0], variance), jitterColor(base[1], variance), jitterColor(base[2], variance)};
	}

	private static int jitterColor(int value, int variance) {
		// nextInt(2v+1)-v is uniform over [-v, v]. For example, with v=18 and a base of 10, the
		// sum is -8..28, then clamped to 0..255.
		return Math.max(0, Math.min(255, value + ThreadLocalRandom.current().nextInt((variance * 2) + 1) - variance));
	}

	/**
	 * The reroll token is consumed before the form type is checked. A non-spider, non-Adjuchas
	 * player therefore loses a token and still gets the refusal message, since data is only saved
	 * on the success paths.
	 */
	private static Result rerollHollowSpiderColorChannel(ServerPlayer player, int channel) {
		BleachInventoryData data = getData(player);
		// data is fetched before this null check, and the NBT is written without registry access
		// for a null player.
		if (player == null) {
			return new Result(data.toNbt(null), "Invalid player.");
		}
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (!canUseHollowEditor(variables)) {
			return new Result(data.toNbt(player.registryAccess()), "Hollow editor unlocks at Demi-Hollow.");
		}
		AppearanceVariables appearance = AppearanceVariables.get(player);
		if (appearance == null) {
			return new Result(data.toNbt(player.registryAccess()), "Unable to read appearance data.");
		}
		if (!consumeHollowReroll(player, data)) {
			return new Result(data.toNbt(player.registryAccess()), "No character rerolls available.");
		}

		String formType = normalizeHollowFormType(appearance.HollowFormType);
		// Adjuchas skips the spider requirement. Panther forms reroll the eye color, and any other
		// form recolors channel 1, 2 or 3, where an out-of-range channel maps to 1.
		if (isAdjuchasRank(variables)) {
			int[] color = rollHollowPaletteColor();
			if ("adjuchas_panther".equals(formType)) {
				appearance.EyeR = color[0];
				appearance.EyeG = color[1];
				appearance.EyeB = color[2];
				appearance.syncAppearance(player);
				return saveAndResult(player, data, "Rerolled panther eye color.");
			}
			int resolvedChannel = channel >= 1 && channel <= 3 ? channel : 1;
			setHollowColorChannel(appearance, resolvedChannel, color);
			appearance.syncAppearance(player);
			return saveAndResult(player, data, "Rerolled Adjuchas color " + resolvedChannel + ".");
		}

		if (!"spider".equals(formType)) {
			return new Result(data.toNbt(player.registryAccess()), "Spider colors require Spider hollow type.");
		}

		int[] color = rollHollowPaletteColor();
		// An invalid channel here leaves the colors unchanged, yet the result still reports
		// success.
		setHollowColorChannel(appearance, channel, color);
		appearance.syncAppearance(player);
		return saveAndResult(player, data, "Rerolled spider color " + channel + ".");
	}

	private static void setHollowColorChannel(AppearanceVariables appearance, int channel, int[] rgb) {
		if (appearance == null || rgb == null || rgb.length < 3) {
			return;
		}
		switch (channel) {
			case 1 -> {
				appearance.HollowColor1R = rgb[0];
				appearance.HollowColor1G = rgb[1];
				appearance.HollowColor1B = rgb[2];
			}
			case 2 -> {
				appearance.HollowColor2R = rgb[0];
				appearance.HollowColor2G = rgb[1];
				appearance.HollowColor2B = rgb[2];
			}
			case 3 -> {
				appearance.HollowColor3R = rgb[0];
				appearance.HollowColor3G = rgb[1];
				appearance.HollowColor3B = rgb[2];
			}
			default -> {
			}
		}
	}

	/**
	 * Fills any color still all-zero, meaning unset, with a rolled palette color. Colors 1 and 2
	 * inherit the arm and body colors, so arm and body must be resolved first.
	 */
	private static void ensureHollowDefaults(AppearanceVariables appearance) {
		if (appearance == null) {
			return;
		}
		appearance.HollowFormType = normalizeHollowFormType(appearance.HollowFormType);
		double armR = appearance.HollowArmR;
		double armG = appearance.HollowArmG;
		double armB = appearance.HollowArmB;
		if (armR <= 0.0D && armG <= 0.0D && armB <= 0.0D) {
			int[] color = rollHollowPaletteColor();
			appearance.HollowArmR = color[0];
			appearance.HollowArmG = color[1];
			appearance.HollowArmB = color[2];
			armR = color[0];
			armG = color[1];
			armB = color[2];
		}
		double bodyR = appearance.HollowBodyR;
		double bodyG = appearance.HollowBodyG;
		double bodyB = appearance.HollowBodyB;
		if (bodyR <= 0.0D && bodyG <= 0.0D && bodyB <= 0.0D) {
			int[] color = rollHollowPaletteColor();
			appearance.HollowBodyR = color[0];
			appearance.HollowBodyG = color[1];
			appearance.HollowBodyB = color[2];
			bodyR = color[0];
			bodyG = color[1];
			bodyB = color[2];
		}
		if (appearance.HollowColor1R <= 0.0D && appearance.HollowColor1G <= 0.0D && appearance.HollowColor1B <= 0.0D) {
			// The values are truncated to int, and a fractional stored channel loses its fraction.
			int[] color = armR > 0.0D || armG > 0.0D || armB > 0.0D ? new int[]{(int) armR, (int) armG, (int) armB} : rollHollowPaletteColor();
			appearance.HollowColor1R = color[0];
			appearance.HollowColor1G = color[1];
			appearance.HollowColor1B = color[2];
		}
		if (appearance.HollowColor2R <= 0.0D && appearance.HollowColor2G <= 0.0D && appearance.HollowColor2B <= 0.0D) {
			int[] color = bodyR > 0.0D || bodyG > 0.0D || bodyB > 0.0D ? new int[]{(int) bodyR, (int) bodyG, (int) bodyB} : rollHollowPaletteColor();
			appearance.HollowColor2R = color[0];
			appearance.HollowColor2G = color[1];
			appearance.HollowColor2B = color[2];
		}
		if (appearance.HollowColor3R <= 0.0D && appearance.HollowColor3G <= 0.0D && appearance.HollowColor3B <= 0.0D) {
			int[] color = rollHollowPaletteColor();
			appearance.HollowColor3R = color[0];
			appearance.HollowColor3G = color[1];
			appearance.HollowColor3B = color[2];
		}
	}

	/**
	 * Tries 16 random picks for a type that differs after normalization, then scans in order. If
	 * every entry equals the current type, it returns pool[0]. A single-entry pool is returned
	 * as-is, even when it is the current type.
	 */
	private static String rollDifferentHollowType(String[] pool, String currentType) {
		if (pool == null || pool.length == 0) {
			return "beast_mindless";
		}
		String current = normalizeHollowFormType(currentType);
		if (pool.length == 1) {
			return pool[0];
		}
		for (int i = 0; i < 16; i++) {
			String candidate = pool[ThreadLocalRandom.current().nextInt(pool.length)];
			if (!normalizeHollowFormType(candidate).equals(current)) {
				return candidate;
			}
		}
		for (String candidate : pool) {
			if (!normalizeHollowFormType(candidate).equals(current)) {
				return candidate;
			}
		}
		return pool[0];
	}

	private static String normalizeHollowFormType(String raw) {
		return HollowFormTypes.normalize(raw);
	}

	private static String capitalizeToken(String raw) {
		if (raw == null || raw.isEmpty()) {
			return "";
		}
		return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
	}

	private static String normalizeToken(String raw) {
		if (raw == null) {
			return "";
		}
		String value = raw.trim();
		// Strips one layer of surrounding double quotes, for example "\"Adjuchas\"" becomes
		// "adjuchas".
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1).trim();
		}
		return value.toLowerCase(Locale.ROOT);
	}

	private static Result deleteVirtualItem(ServerPlayer player, BleachInventoryData data, String key) {
		String itemId = canonicalVirtualItemId(key);
		if (itemId == null) {
			return new Result(data.toNbt(player.registryAccess()), "Invalid item key.");
		}
		// Negative stored counts are treated as zero. Deletion removes the whole stack of that
		// item, not one unit.
		int current = Math.max(0, data.getVirtualItems().getOrDefault(itemId, 0));
		if (current < 1) {
			return new Result(data.toNbt(player.registryAccess()), "You don't have any of that item.");
		}
		data.getVirtualItems().remove(itemId);
		return saveAndResult(player, data, "Deleted " + current + "x " + itemId + ".");
	}

	private static Result deletePhysicalItem(ServerPlayer player, BleachInventoryData data, String key) {
		Identifier itemId = BleachInventoryWhitelist.parseItemId(key);
		if (itemId == null) {
			return new Result(data.toNbt(player.registryAccess()), "Invalid item key.");
		}
		int removed = 0;
		Iterator<ItemStack> iterator = data.getPhysicalItems().iterator();
		while (iterator.hasNext()) {
			ItemStack stored = iterator.next();
			// Empty or null stacks are pruned in passing, even when the key matches nothing, but
			// they are only saved on success.
			if (stored == null || stored.isEmpty()) {
				iterator.remove();
				continue;
			}
			Identifier storedId = BleachInventoryWhitelist.itemId(stored);
			if (!itemId.equals(storedId)) {
				continue;
			}
			removed += stored.getCount();
			iterator.remove();
		}
		if (removed == 0) {
			return new Result(data.toNbt(player.registryAccess()), "No stored items found for " + itemId + ".");
		}
		return saveAndResult(player, data, "Deleted " + removed + "x " + itemId + ".");
	}

	private static Result deleteOwnedGear(ServerPlayer player, BleachInventoryData data, String key) {
		String gearId = normalizeGearIdValue(key);
		if (gearId == null) {
			return new Result(data.toNbt(player.registryAccess()), "Invalid gear key.");
		}
		String virtualKey = "gear:" + gearId;
		int current = Math.max(0, data.getVirtualItems().getOrDefault(virtualKey, 0));
		if (current < 1) {
			return new Result(data.toNbt(player.registryAccess()), "You don't own that gear piece.");
		}
		data.getVirtualItems().remove(virtualKey);
		return saveAndResult(player, data, "Deleted " + current + "x " + gearId + ".");
	}

	/**
	 * Spirit weapon tokens are spent first, and zanpakuto customization tokens are used only when
	 * none remain.
	 */
	private static String spiritRerollTokenKey(BleachInventoryData data) {
		if (getVirtualCount(data, "item:spirit_weapon_reroll") > 0) {
			return "item:spirit_weapon_reroll";
		}
		return "item:zanpakuto_customization_reroll";
	}

	/**
	 * Picks uniformly among outcomes that differ from what is currently held. When every outcome
	 * matches, it picks from the whole pool, where a null entry can be returned. An empty pool
	 * yields the default spirit bow.
	 */
	private static QuincySpiritWeaponOutcome pickDifferentSpiritWeapon(QuincySpiritWeaponOutcome[] pool, ItemStack currentWeapon, ItemStack currentOffhandWeapon) {
		if (pool == null || pool.length == 0) {
			return new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "bow_spirit_default"), false);
		}
		int candidateCount = 0;
		for (QuincySpiritWeaponOutcome candidate : pool) {
			if (candidate == null) {
				continue;
			}
			if (!candidate.matches(currentWeapon, currentOffhandWeapon)) {
				candidateCount++;
			}
		}
		if (candidateCount <= 0) {
			return pool[ThreadLocalRandom.current().nextInt(pool.length)];
		}
		int pick = ThreadLocalRandom.current().nextInt(candidateCount);
		for (QuincySpiritWeaponOutcome candidate : pool) {
			if (candidate == null || candidate.matches(currentWeapon, currentOffhandWeapon)) {
				continue;
			}
			// Post-decrement: a pick of 0 returns the first eligible candidate.
			if (pick-- == 0) {
				return candidate;
			}
		}
		return pool[ThreadLocalRandom.current().nextInt(pool.length)];
	}

	private static boolean isItem(ItemStack stack, Identifier itemId) {
		return itemId != null && itemId.equals(BleachInventoryWhitelist.itemId(stack));
	}

	private static boolean isRangedQuincySpiritWeapon(ItemStack stack) {
		Identifier id = BleachInventoryWhitelist.itemId(stack);
		if (id == null) {
			return false;
		}
		String path = id.getPath().toLowerCase(Locale.ROOT);
		// Any namespace counts here, unlike the namespace-checked helpers above.
		return path.contains("bow_spirit") || path.startsWith("gun_quincy_");
	}

	private static boolean isAkimboQuincyGlock(ItemStack main, ItemStack offhand) {
		return isItem(main, QUINCY_GLOCK_ID) && isItem(offhand, QUINCY_GLOCK_ID);
	}

	/**
	 * Stamps the player's UUID and name on the stack in place, and returns the same stack or EMPTY
	 * for null.
	 */
	private static ItemStack bindOwner(ServerPlayer player, ItemStack stack) {
		if (player == null || stack == null || stack.isEmpty()) {
			return stack == null ? ItemStack.EMPTY : stack;
		}
		CustomZanpakutoData.putCustomString(stack, "bc_owner_uuid", player.getUUID().toString());
		CustomZanpakutoData.putCustomString(stack, "bc_owner_name", player.getName().getString());
		return stack == null ? ItemStack.EMPTY : stack;
	}

	/**
	 * Copies the owner only when the source carries a non-blank UUID. The name is copied only if
	 * it is present too.
	 */
	static boolean copyOwnerBinding(ItemStack source, ItemStack target) {
		if (source == null || source.isEmpty() || target == null || target.isEmpty()) {
			return false;
		}
		String ownerUuid = CustomZanpakutoData.getCustomString(source, "bc_owner_uuid");
		if (ownerUuid.isBlank()) {
			return false;
		}
		CustomZanpakutoData.putCustomString(target, "bc_owner_uuid", ownerUuid);
		String ownerName = CustomZanpakutoData.getCustomString(source, "bc_owner_name");
		if (!ownerName.isBlank()) {
			CustomZanpakutoData.putCustomString(target, "bc_owner_name", ownerName);
		}
		return true;
	}

	private static void syncLiveDrawnWeapon(ServerPlayer player, ItemStack weapon) {
		// Only acts while the player's weapon is drawn. It forwards to the overload with the
		// selected hotbar slot.
		if (player == null || weapon == null || weapon.isEmpty() || !WeaponDrawStateManager.isDrawn(player.getUUID())) {
			return;
		}
		syncLiveDrawnWeapon(player.getUUID(), weapon, player.getInventory().getSelectedSlot());
	}
}
