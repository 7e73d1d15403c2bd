/*
 * Decides which melee profile a player fights with, if any, and which main and offhand stacks go
 * with it. The public resolve overloads gather the stacks from the draw state, the stored offhand
 * slot or the caller, then hand them to the private resolve. That method checks the Senbonzakura
 * states first, then ownership, then resolveProfile, which walks a fixed priority list of form,
 * race and item checks. Each stack is reduced to a Weapon record of normalized strings and flags,
 * so the item predicates compare plain values; a null result means no melee handling.
 */
package net.mcreator.bleachcraft.combat.melee;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraShukeiState;
import net.mcreator.bleachcraft.combat.QuincyRangedWeaponProfiles;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.CustomData;

public final class MeleeWeaponResolver {
	private MeleeWeaponResolver() {
	}

	/**
	 * The weapon stack can differ from what the player holds, because some families swap in a
	 * registered item or ItemStack.EMPTY; drawn reports the draw state used while resolving.
	 */
	public record Selection(MeleeProfile profile, ItemStack weapon, ItemStack offhand, boolean drawn) {
	}

	public static Selection resolve(Player player) {
		return resolve(player, true);
	}

	/**
	 * The drawn stack counts only when the weapon is unsheathed and the draw manager also reports
	 * it drawn; otherwise the main-hand item is used.
	 */
	public static Selection resolve(Player player, boolean requireOwner) {
		if (!eligiblePlayer(player))
			return null;
		var vars = BleachcraftModVariables.get(player);
		boolean drawn = !vars.WeaponSheathed && WeaponDrawStateManager.isDrawn(player.getUUID());
		ItemStack mainHand = drawn ? WeaponDrawStateManager.getDrawnWeapon(player.getUUID()) : player.getMainHandItem();
		// A drawn state whose stored weapon is empty falls back to the real main hand rather than
		// resolving an empty stack.
		if (mainHand.isEmpty())
			mainHand = player.getMainHandItem();
		ItemStack offhand = player.getOffhandItem();
		// Only a ServerPlayer has stored inventory; on the client, or while sheathed, the real
		// offhand item stays in place.
		if (!vars.WeaponSheathed && player instanceof ServerPlayer serverPlayer) {
			ItemStack storedOffhand = BleachInventoryStorage.loadOrCreate(serverPlayer).getOffhandWeaponSlot();
			if (!storedOffhand.isEmpty())
				offhand = storedOffhand;
		}
		return resolve(player, mainHand, offhand, vars, requireOwner, drawn);
	}

	/**
	 * Resolves against the given displayed stacks instead of the player's
	 * hands; stored inventory is not consulted.
	 */
	public static Selection resolve(Player player, ItemStack client_main, ItemStack client_off) {
		// Null stacks become ItemStack.EMPTY, and owner checks are always on here; drawn still
		// comes from the player's own variables and draw manager.
		if (!eligiblePlayer(player))
			return null;
		var vars = BleachcraftModVariables.get(player);
		return resolve(player, safe(client_main), safe(client_off), vars, true,
				!vars.WeaponSheathed && WeaponDrawStateManager.isDrawn(player.getUUID()));
	}

	/**
	 * Ownership is ignored here, so any resolvable profile makes the player a melee user.
	 */
	public static boolean isMeleeUser(Player player) {
		return resolve(player, false) != null;
	}

	/**
	 * Block items count as an empty hand, as do null and empty stacks.
	 */
	public static boolean emptyHanded(ItemStack stack) {
		return stack == null || stack.isEmpty() || stack.getItem() instanceof BlockItem;
	}

	private static Selection resolve(Player player, ItemStack main, ItemStack offhand,
			BleachcraftModVariables.PlayerVariables vars, boolean requireOwner, boolean drawn) {
		if (vars == null)
			return null;
		// Senbonzakura Shukei resolves before the generic equipped-weapon lookup.
		if (SenbonzakuraShukeiState.active(player)) {
			// In Shukei only the main stack's owner is checked; the offhand is passed through
			// unchecked.
			if (requireOwner && !isOwner(player, main))
				return null;
			return new Selection(MeleeProfiles.get("bleachcraft:senbonzakura_shukei"), main, offhand, drawn);
		}
		// Specialized Senbonzakura melee wins over generic sword handling.
		if (specializedMeleeActive(player, main)) {
			if (requireOwner && !isOwner(player, main))
				return null;
			// Kageyoshi is chosen when the bankai flag is set in persistent data or the stack
			// itself is a bankai Senbonzakura; otherwise the petals profile applies.
			return new Selection(MeleeProfiles.get(kageyoshi(player, main)
					? "bleachcraft:senbonzakura_kageyoshi" : "bleachcraft:senbonzakura_petals"), main, offhand, drawn);
		}
		// A main stack owned by another player ends the lookup before any profile is tried, even a
		// form profile that ignores the item.
		if (requireOwner && !isOwner(player, main))
			return null;
		MeleeProfile profile = resolveProfile(describe(main), describe(offhand), vars);
		if (profile == null)
			return null;
		// Only dual wield and Los Lobos also need the offhand owned; other families accept any
		// offhand owner.
		if (requireOwner && (profile.family() == MeleeProfile.Family.DUAL_WIELD
				|| profile.family() == MeleeProfile.Family.LOS_LOBOS) && !isOwner(player, offhand))
			return null;
		// Swap displayed stack to the Colmillo sword when no sword is held.
		if (profile.family() == MeleeProfile.Family.LOS_LOBOS && !isSword(describe(main)))
			main = registeredStack("colmillo_los_lobos_sword");
		else if (profile.family() == MeleeProfile.Family.TIBURON && vars.TiburonActive) {
			// Show the Tiburon weapon in place of any other held item.
			if (!"bleachcraft:tiburon_res_weapon".equals(QuincyRangedWeaponProfiles.itemId(main)))
				main = registeredStack("tiburon_res_weapon");
		} else if (profile.family() == MeleeProfile.Family.PANTERA) {
			// Pantera fights with claws, so no weapon is shown.
			main = ItemStack.EMPTY;
		}
		return new Selection(profile, main, offhand, drawn);
	}

	/**
	 * Order decides the result. A transformation in progress or the effective race "hollow" gives
	 * null even with a katana held. An active Los Lobos form returns at once, so outside sword
	 * mode it gives null and no later item check runs. For example, two katanas reach the
	 * dual-wield check before the katana check, while a greatsword with a katana offhand fails
	 * dual wield and gets the greatsword combo.
	 */
	static MeleeProfile resolveProfile(Weapon main, Weapon off, BleachcraftModVariables.PlayerVariables vars) {
		// No melee profile while a transformation is in progress.
		if (vars == null || vars.LosLobosTransforming || vars.PanteraTransforming || vars.TiburonTransforming)
			return null;
		if ("hollow".equals(RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage)))
			return null;
		if (vars.LosLobosActive)
			return vars.LosLobosSwordMode ? MeleeProfiles.get("bleachcraft:los_lobos_colmillo_combo") : null;
		if (vars.PanteraActive)
			return MeleeProfiles.get("bleachcraft:pantera_claws");
		if (vars.TiburonActive)
			return MeleeProfiles.get("bleachcraft:tiburon_res_weapon");
		// Ranged weapons never get a melee profile.
		if (isRanged(main))
			return null;
		// Two non-greatsword swords make a dual wield.
		if (isSword(main) && !isGreatsword(main) && isSword(off) && !isGreatsword(off))
			return MeleeProfiles.get("bleachcraft:dualwield_combo");
		// The staff id is tested before the sakanade, greatsword and katana checks.
		if ("bleachcraft:deathdealing_staff".equals(main.id()))
			return MeleeProfiles.get("bleachcraft:deathdealing_staff");
		// A sakanade element takes precedence over the weapon's type; isGreatsword also excludes
		// it, so a sakanade greatsword never falls to the greatsword combo.
		if (!main.empty() && "sakanade".equals(main.element()))
			return MeleeProfiles.get("bleachcraft:sakanade_combo");
		if (isGreatsword(main))
			return MeleeProfiles.get("bleachcraft:greatsword_combo");
		else if (isKatana(main))
			return MeleeProfiles.get("bleachcraft:katana_combo");
		// This catches the Tiburon item when the Tiburon form is not active.
		if ("bleachcraft:tiburon_res_weapon".equals(main.id()))
			return MeleeProfiles.get("bleachcraft:tiburon_res_weapon");
		// Unarmed combat only in battle mode.
		if (vars.BattleMode && !isSword(main) && !isRanged(main))
			return MeleeProfiles.get("bleachcraft:unarmed");
		return null;
	}

	public static boolean isOwner(Player player, ItemStack stack) {
		if (player == null)
			return false;
		// The owner is the "bc_owner_uuid" string in the stack's custom data; a missing tag reads
		// as "", which counts as unowned.
		String owner = ((CustomData) safe(stack).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY))
				.copyTag().getStringOr("bc_owner_uuid", "");
		return ownerMatches(player.getUUID(), owner);
	}

	// Unowned stacks match every player.
	static boolean ownerMatches(UUID player, String owner) {
		// Comparison is against the UUID's string form; a null player matches only unowned stacks.
		return owner == null || owner.isEmpty() || (player != null && owner.equals(player.toString()));
	}

	/**
	 * Released means a Senbonzakura element plus a shikai or bankai tier, or an id with a shikai_
	 * or bankai_ prefix.
	 */
	public static boolean isSenbonzakuraReleased(ItemStack stack) {
		Weapon weapon = describe(safe(stack));
		if (!"senbonzakura".equals(weapon.element()))
			return false;
		return "shikai".equals(weapon.tier()) || "bankai".equals(weapon.tier())
				|| weapon.id().startsWith("bleachcraft:shikai_")
				|| weapon.id().startsWith("bleachcraft:bankai_");
	}

	public static boolean specializedMeleeActive(Player player) {
		if (player == null)
			return false;
		// Unlike resolve, this uses the drawn weapon without checking WeaponSheathed.
		ItemStack held = WeaponDrawStateManager.isDrawn(player.getUUID())
				? WeaponDrawStateManager.getDrawnWeapon(player.getUUID()) : player.getMainHandItem();
		return specializedMeleeActive(player, held);
	}

	private static boolean specializedMeleeActive(Player player, ItemStack held) {
		boolean bankai = player.getPersistentData().getBooleanOr(
				"bc_senbon_bankai_active", false);
		var vars = BleachcraftModVariables.get(player);
		// && binds tighter than ||, so this is: bankai flag and current shikai Senbonzakura, or
		// else the stack-based check.
		return bankai && vars != null
				&& "senbonzakura".equals(normalize(vars.CurrentShikai))
				|| specializedSenbon(describe(held), scatteredBlade(held), bankai);
	}

	/** True when the stack is a Senbonzakura whose blade is hidden. */
	public static boolean scatteredBlade(ItemStack stack) {
		stack = safe(stack);
		// Both conditions are needed: a hidden blade alone does not count unless the stack's
		// element is senbonzakura.
		return net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData.isBladeHidden(stack)
				&& "senbonzakura".equals(describe(stack).element());
	}

	private static boolean kageyoshi(Player player, ItemStack stack) {
		return player.getPersistentData().getBooleanOr("bc_senbon_bankai_active", false)
				|| kageyoshi(describe(stack));
	}

	/** Kageyoshi check based on the stack alone. */
	public static boolean kageyoshiWeapon(ItemStack stack) {
		return kageyoshi(describe(stack));
	}

	static boolean kageyoshi(Weapon main) {
		return "senbonzakura".equals(main.element())
				&& ("bankai".equals(main.tier()) || main.id().startsWith("bleachcraft:bankai_"));
	}

	static boolean specializedSenbon(Weapon main, boolean scatteredBlade, boolean bankai) {
		if (!"senbonzakura".equals(main.element()))
			return false;
		// Any one of these suffices once the element is senbonzakura: a hidden blade, the bankai
		// flag, a bankai tier, a bankai_ id prefix or an _unbladed id suffix.
		return scatteredBlade || bankai
				|| "bankai".equals(main.tier()) || main.id().startsWith("bleachcraft:bankai_")
				|| main.id().endsWith("_unbladed");
	}

	static Weapon describe(ItemStack stack) {
		stack = safe(stack);
		String id = QuincyRangedWeaponProfiles.itemId(stack);
		String tier = CustomZanpakutoData.getTier(stack);
		// The type is read only for the custom zanpakuto id and is "" for every other item; bow
		// and crossbow use animations both set the bow flag.
		return new Weapon(id,
				"bleachcraft:zanpakuto_custom".equals(id)
						? normalize(CustomZanpakutoData.getType(stack, tier)) : "",
				normalize(CustomZanpakutoData.deriveElementFromWeaponRegistry(stack)),
				normalize(tier), stack.is(ItemTags.SWORDS), stack.getUseAnimation() == ItemUseAnimation.BOW
				|| stack.getUseAnimation() == ItemUseAnimation.CROSSBOW, stack.isEmpty());
	}

	record Weapon(String id, String type, String element, String tier, boolean sword, boolean bow, boolean empty) {
	}

	private static boolean eligiblePlayer(Player player) {
		// Dead players, spectators and riders never resolve a profile.
		return player != null && player.isAlive() && !player.isSpectator() && !player.isPassenger();
	}

	private static boolean isSword(Weapon weapon) {
		// Katanas, greatswords and the Colmillo sword count as swords even without the swords item
		// tag.
		return weapon.sword() || isKatana(weapon) || isGreatsword(weapon)
				|| "bleachcraft:colmillo_los_lobos_sword".equals(weapon.id());
	}

	private static boolean isRanged(Weapon weapon) {
		return weapon.bow() || weapon.id().startsWith("bleachcraft:bow_spirit_")
				|| weapon.id().startsWith("bleachcraft:gun_quincy_")
				|| "bleachcraft:resurreccion_los_lobos_gun".equals(weapon.id());
	}

	/**
	 * Only the Zangetsu shikai id, or a custom zanpakuto typed greatsword without a sakanade
	 * element, is a greatsword.
	 */
	private static boolean isGreatsword(Weapon weapon) {
		if ("bleachcraft:shikai_zangetsu".equals(weapon.id()))
			return true;
		return "bleachcraft:zanpakuto_custom".equals(weapon.id())
				&& "greatsword".equals(weapon.type()) && !"sakanade".equals(weapon.element());
	}

	/**
	 * The greatsword test runs before the path checks, so "bleachcraft:shikai_zangetsu", despite
	 * its shikai_ prefix, is not a katana.
	 */
	private static boolean isKatana(Weapon weapon) {
		if (!weapon.id().startsWith("bleachcraft:"))
			return false;
		if ("bleachcraft:zanpakuto_custom".equals(weapon.id()))
			return "katana".equals(weapon.type());
		if (isGreatsword(weapon))
			return false;
		String path = weapon.id().substring("bleachcraft:".length());
		return "spiritsword_bambietta".equals(path) || path.startsWith("zanpakuto_")
				|| path.startsWith("shikai_") || path.startsWith("bankai_")
				|| path.startsWith("asauchi") || path.endsWith("asauchi");
	}

	private static ItemStack registeredStack(String path) {
		// Builds a fresh single stack from the item registered under the bleachcraft namespace
		// with this path.
		return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("bleachcraft", path)));
	}

	private static ItemStack safe(ItemStack stack) {
		return stack == null ? ItemStack.EMPTY : stack;
	}

	private static String normalize(String value) {
		// Null gives ""; otherwise the value is trimmed, stripped of double quotes and
		// lower-cased, so a value of Bankai wrapped in quotes and spaces becomes "bankai".
		return value == null ? "" : value.trim().replace("\"", "").toLowerCase(Locale.ROOT);
	}
}
