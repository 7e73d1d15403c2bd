/*
 * Decides which melee combo profile a player is using and which stacks back it, returning a
 * Selection, or null when the player can't melee. The public resolve overloads gather the main and
 * offhand stacks: either the drawn weapon and the stored offhand weapon when unsheathed, or stacks
 * the caller supplies. They pass these to the private resolve, which tests Senbonzakura special
 * states first, then ownership, then asks resolveProfile for a profile built from player variables
 * and Weapon descriptions. Afterwards it may swap in the split Hozukimaru profile and replace the
 * main stack for some transformed families. Weapon is a flattened view of a stack built by
 * describe, so the classification helpers compare plain strings and flags.
 */
package net.mcreator.bleachcraft.combat.melee;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoUtils;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruState;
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
	 * Holds the chosen profile, the stacks it applies to, and whether the weapon counted as drawn;
	 * the main stack may be a registered or empty stack rather than what the player holds.
	 */
	public record Selection(MeleeProfile profile, ItemStack weapon, ItemStack offhand, boolean drawn) {
	}

	public static Selection resolve(Player player) {
		return resolve(player, true);
	}

	/**
	 * With requireOwner false the bc_owner_uuid checks are skipped, which isMeleeUser relies on.
	 */
	public static Selection resolve(Player player, boolean requireOwner) {
		if (!eligiblePlayer(player))
			return null;
		var vars = BleachcraftModVariables.get(player);
		// The weapon only counts as drawn when it is unsheathed and the draw manager tracks this
		// player; otherwise the hand item is used.
		boolean drawn = !vars.WeaponSheathed && WeaponDrawStateManager.isDrawn(player.getUUID());
		ItemStack main = drawn ? WeaponDrawStateManager.getDrawnWeapon(player.getUUID()) : player.getMainHandItem();
		// Falls back to the hand item if the draw manager holds no weapon.
		if (main.isEmpty())
			main = player.getMainHandItem();
		ItemStack offhand = player.getOffhandItem();
		// Only a server player reads the stored offhand weapon; elsewhere the visible offhand
		// stays.
		if (!vars.WeaponSheathed && player instanceof ServerPlayer serverPlayer) {
			ItemStack stored = BleachInventoryStorage.readOffhandWeapon(serverPlayer);
			if (!stored.isEmpty())
				offhand = stored;
		}
		return resolve(player, main, offhand, vars, requireOwner, drawn);
	}

	/**
	 * For callers that already know the displayed stacks; ownership is always required, and drawn
	 * is computed the same way as in the overload above.
	 */
	public static Selection resolve(Player player, ItemStack displayedMain, ItemStack displayedOffhand) {
		if (!eligiblePlayer(player))
			return null;
		var vars = BleachcraftModVariables.get(player);
		return resolve(player, safe(displayedMain), safe(displayedOffhand), vars, true,
				!vars.WeaponSheathed && WeaponDrawStateManager.isDrawn(player.getUUID()));
	}

	/**
	 * Ownership is skipped, so holding another player's weapon still counts as being a melee user.
	 */
	public static boolean isMeleeUser(Player player) {
		return resolve(player, false) != null;
	}

	/**
	 * A held block is treated the same as an empty hand.
	 */
	public static boolean emptyHanded(ItemStack stack) {
		return stack == null || stack.isEmpty() || stack.getItem() instanceof BlockItem;
	}

	private static Selection resolve(Player player, ItemStack main, ItemStack offhand,
			BleachcraftModVariables.PlayerVariables vars, boolean requireOwner, boolean drawn) {
		if (vars == null)
			return null;
		// Shukei wins over everything else, including the transformation and hollow checks in
		// resolveProfile.
		if (SenbonzakuraShukeiState.active(player)) {
			if (requireOwner && !isOwner(player, main))
				return null;
			return new Selection(MeleeProfiles.get("bleachcraft:senbonzakura_shukei"), main, offhand, drawn);
		}
		// Specialized Senbonzakura picks the kageyoshi profile when the bankai flag is set or the
		// weapon is bankai, and the petals profile otherwise.
		if (specializedMeleeActive(player, main)) {
			if (requireOwner && !isOwner(player, main))
				return null;
			return new Selection(MeleeProfiles.get(kageyoshi(player, main)
					? "bleachcraft:senbonzakura_kageyoshi" : "bleachcraft:senbonzakura_petals"), main, offhand, drawn);
		}

		// A stack with no bc_owner_uuid passes this check, so only stacks claimed by someone else
		// are rejected.
		if (requireOwner && !isOwner(player, main))
			return null;
		// The lance profile is only considered while Murcielago is active and the lance is held on
		// this side.
		boolean lance = vars.MurcielagoActive && MurcielagoMelee.lanceHeld(player);
		MeleeProfile profile = resolveProfile(describe(main), describe(offhand), vars, lance);
		if (profile == null)
			return null;
		// A non-bankai Hozukimaru profile becomes the split variant while HozukimaruState reports
		// a split.
		if (MeleeProfiles.hozukimaru(profile) && !"bleachcraft:hozukimaru_bankai".equals(profile.id())
				&& HozukimaruState.split(player)) {
			profile = MeleeProfiles.hozukimaru(false, true);
		}
		// Two-weapon families also need the offhand to belong to the player.
		if (requireOwner && (profile.family() == MeleeProfile.Family.DUAL_WIELD
				|| profile.family() == MeleeProfile.Family.LOS_LOBOS) && !isOwner(player, offhand))
			return null;

		// Los Lobos without a sword gets a fresh colmillo sword stack, Tiburon gets its res weapon
		// unless it already holds it, and Pantera, Tigre, Giralda and Murcielago get an empty main
		// stack.
		if (profile.family() == MeleeProfile.Family.LOS_LOBOS && !isSword(describe(main))) {
			main = registeredStack("colmillo_los_lobos_sword");
		} else if (profile.family() == MeleeProfile.Family.TIBURON && vars.TiburonActive) {
			if (!"bleachcraft:tiburon_res_weapon".equals(QuincyRangedWeaponProfiles.itemId(main)))
				main = registeredStack("tiburon_res_weapon");
		} else if (profile.family() == MeleeProfile.Family.PANTERA || profile.family() == MeleeProfile.Family.TIGRE
				|| profile.family() == MeleeProfile.Family.GIRALDA
				|| profile.family() == MeleeProfile.Family.MURCIELAGO) {
			main = ItemStack.EMPTY;
		}
		return new Selection(profile, main, offhand, drawn);
	}

	static MeleeProfile resolveProfile(Weapon main, Weapon offhand, BleachcraftModVariables.PlayerVariables vars) {
		return resolveProfile(main, offhand, vars, false);
	}

	/**
	 * Order matters: a transformation in progress or an effective hollow race gives null, then
	 * active resurreccion states are tried in a fixed order, then the held weapons. For example, a
	 * katana in the main hand with a sword offhand matches dualwield_combo before katana_combo is
	 * reached.
	 */
	static MeleeProfile resolveProfile(Weapon main, Weapon offhand, BleachcraftModVariables.PlayerVariables vars,
			boolean murcielagoLance) {
		if (vars == null || vars.LosLobosTransforming || vars.PanteraTransforming || vars.TiburonTransforming
				|| vars.TigreTransforming || vars.GiraldaTransforming || vars.MurcielagoTransforming)
			return null;
		if ("hollow".equals(RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage)))
			return null;
		if (vars.LosLobosActive)
			return vars.LosLobosSwordMode ? MeleeProfiles.get("bleachcraft:los_lobos_colmillo_combo") : null;
		if (vars.PanteraActive)
			return MeleeProfiles.get("bleachcraft:pantera_claws");
		if (vars.TiburonActive)
			return MeleeProfiles.get("bleachcraft:tiburon_res_weapon");
		if (vars.TigreActive)
			return MeleeProfiles.get("bleachcraft:tigre_estoque");
		if (vars.GiraldaActive)
			return MeleeProfiles.get("bleachcraft:giralda");
		if (murcielagoLance && vars.MurcielagoActive && MurcielagoUtils.isMurcielago(vars.CurrentResurreccion))
			return MeleeProfiles.get("bleachcraft:murcielago_lance");
		// A ranged item blocks melee before any sword test.
		if (isRanged(main))
			return null;
		if (isHozukimaru(main))
			return MeleeProfiles.hozukimaru(isHozukimaruBankai(main), false);
		if (isShinso(main))
			return MeleeProfiles.shinso(isShinsoBankai(main));
		// Dual wield needs non-greatsword swords in both hands.
		if (isSword(main) && !isGreatsword(main) && isSword(offhand) && !isGreatsword(offhand))
			return MeleeProfiles.get("bleachcraft:dualwield_combo");
		if ("bleachcraft:deathdealing_staff".equals(main.id()))
			return MeleeProfiles.get("bleachcraft:deathdealing_staff");
		if (!main.empty() && "sakanade".equals(main.element()))
			return MeleeProfiles.get("bleachcraft:sakanade_combo");
		if (isGreatsword(main))
			return MeleeProfiles.get("bleachcraft:greatsword_combo");
		if (isKatana(main))
			return MeleeProfiles.get("bleachcraft:katana_combo");
		if ("bleachcraft:tiburon_res_weapon".equals(main.id()))
			return MeleeProfiles.get("bleachcraft:tiburon_res_weapon");
		// Unarmed applies only in battle mode. A plain vanilla sword is a sword but not a katana,
		// so alone it falls through to null.
		if (vars.BattleMode && !isSword(main) && !isRanged(main))
			return MeleeProfiles.get("bleachcraft:unarmed");
		return null;
	}

	/**
	 * A missing custom data tag or key reads as empty, which ownerMatches treats as unclaimed.
	 */
	public static boolean isOwner(Player player, ItemStack stack) {
		if (player == null)
			return false;
		String owner = safe(stack).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
				.getStringOr("bc_owner_uuid", "");
		return ownerMatches(player.getUUID(), owner);
	}

	/**
	 * A null or empty owner matches any player; otherwise it is compared with the UUID's string
	 * form.
	 */
	static boolean ownerMatches(UUID playerId, String owner) {
		return owner == null || owner.isEmpty() || playerId != null && owner.equals(playerId.toString());
	}

	/**
	 * Counts as released for the Senbonzakura element with a shikai or bankai tier, or a shikai_
	 * or bankai_ registry id.
	 */
	public static boolean isSenbonzakuraReleased(ItemStack stack) {
		Weapon weapon = describe(safe(stack));
		if (!"senbonzakura".equals(weapon.element()))
			return false;
		return "shikai".equals(weapon.tier()) || "bankai".equals(weapon.tier())
				|| weapon.id().startsWith("bleachcraft:shikai_") || weapon.id().startsWith("bleachcraft:bankai_");
	}

	public static boolean specializedMeleeActive(Player player) {
		if (player == null)
			return false;
		// Unlike resolve, this ignores WeaponSheathed and has no fallback to the hand item when
		// the draw manager tracks the player.
		ItemStack main = WeaponDrawStateManager.isDrawn(player.getUUID())
				? WeaponDrawStateManager.getDrawnWeapon(player.getUUID())
				: player.getMainHandItem();
		return specializedMeleeActive(player, main);
	}

	private static boolean specializedMeleeActive(Player player, ItemStack main) {
		// True either from the bankai flag plus Senbonzakura as current shikai, whatever is held,
		// or from the held Senbonzakura being in a specialized form.
		boolean bankai = player.getPersistentData().getBooleanOr("bc_senbon_bankai_active", false);
		var vars = BleachcraftModVariables.get(player);
		return bankai && vars != null && "senbonzakura".equals(normalize(vars.CurrentShikai))
				|| specializedSenbon(describe(main), scatteredBlade(main), bankai);
	}

	/**
	 * A hidden blade only counts as scattered for the Senbonzakura element.
	 */
	public static boolean scatteredBlade(ItemStack stack) {
		stack = safe(stack);
		return CustomZanpakutoData.isBladeHidden(stack) && "senbonzakura".equals(describe(stack).element());
	}

	private static boolean kageyoshi(Player player, ItemStack main) {
		return player.getPersistentData().getBooleanOr("bc_senbon_bankai_active", false) || kageyoshi(describe(main));
	}

	public static boolean kageyoshiWeapon(ItemStack stack) {
		return kageyoshi(describe(stack));
	}

	static boolean kageyoshi(Weapon main) {
		return "senbonzakura".equals(main.element())
				&& ("bankai".equals(main.tier()) || main.id().startsWith("bleachcraft:bankai_"));
	}

	/**
	 * Any Senbonzakura weapon qualifies if it is scattered, bankai is flagged, it has a bankai
	 * tier or id, or its id ends in _unbladed.
	 */
	static boolean specializedSenbon(Weapon main, boolean scatter, boolean bankai) {
		if (!"senbonzakura".equals(main.element()))
			return false;
		return scatter || bankai || "bankai".equals(main.tier()) || main.id().startsWith("bleachcraft:bankai_")
				|| main.id().endsWith("_unbladed");
	}

	/**
	 * type is filled only for zanpakuto_custom, and element and tier are trimmed, stripped of
	 * quotes and lowercased, so the literal comparisons work; bow covers both bow and crossbow use
	 * animations.
	 */
	static Weapon describe(ItemStack stack) {
		stack = safe(stack);
		String id = QuincyRangedWeaponProfiles.itemId(stack);
		String tier = CustomZanpakutoData.getTier(stack);
		return new Weapon(id,
				"bleachcraft:zanpakuto_custom".equals(id) ? normalize(CustomZanpakutoData.getType(stack, tier)) : "",
				normalize(CustomZanpakutoData.deriveElementFromWeaponRegistry(stack)), normalize(tier),
				stack.is(ItemTags.SWORDS),
				stack.getUseAnimation() == ItemUseAnimation.BOW || stack.getUseAnimation() == ItemUseAnimation.CROSSBOW,
				stack.isEmpty());
	}

	record Weapon(String id, String type, String element, String tier, boolean sword, boolean bow, boolean empty) {
	}

	/**
	 * Dead, spectating or riding players never resolve a profile.
	 */
	private static boolean eligiblePlayer(Player player) {
		return player != null && player.isAlive() && !player.isSpectator() && !player.isPassenger();
	}

	/**
	 * Covers the vanilla swords tag plus katanas, greatswords and the Los Lobos sword.
	 */
	private static boolean isSword(Weapon weapon) {
		return weapon.sword() || isKatana(weapon) || isGreatsword(weapon)
				|| "bleachcraft:colmillo_los_lobos_sword".equals(weapon.id());
	}

	private static boolean isRanged(Weapon weapon) {
		return weapon.bow() || weapon.id().startsWith("bleachcraft:bow_spirit_")
				|| weapon.id().startsWith("bleachcraft:gun_quincy_")
				|| "bleachcraft:resurreccion_los_lobos_gun".equals(weapon.id());
	}

	/**
	 * Shikai Zangetsu always counts; a custom zanpakuto counts only when typed greatsword and not
	 * of the sakanade element.
	 */
	private static boolean isGreatsword(Weapon weapon) {
		if ("bleachcraft:shikai_zangetsu".equals(weapon.id()))
			return true;
		return "bleachcraft:zanpakuto_custom".equals(weapon.id()) && "greatsword".equals(weapon.type())
				&& !"sakanade".equals(weapon.element());
	}

	static boolean isHozukimaru(Weapon weapon) {
		if ("bleachcraft:shikai_hozukimaru".equals(weapon.id())
				|| "bleachcraft:bankai_hozukimaru".equals(weapon.id()))
			return true;
		// A custom zanpakuto needs the hozukimaru element and a released tier, so a sealed one is
		// not Hozukimaru.
		return "bleachcraft:zanpakuto_custom".equals(weapon.id()) && "hozukimaru".equals(weapon.element())
				&& ("shikai".equals(weapon.tier()) || "bankai".equals(weapon.tier()));
	}

	/**
	 * The element is not checked here; resolveProfile only reaches this after isHozukimaru passed.
	 */
	static boolean isHozukimaruBankai(Weapon weapon) {
		return "bleachcraft:bankai_hozukimaru".equals(weapon.id())
				|| "bleachcraft:zanpakuto_custom".equals(weapon.id()) && "bankai".equals(weapon.tier());
	}

	static boolean isShinso(Weapon weapon) {
		if ("bleachcraft:shikai_shinso".equals(weapon.id())
				|| "bleachcraft:bankai_shinso".equals(weapon.id()))
			return true;
		return "bleachcraft:zanpakuto_custom".equals(weapon.id()) && "shinso".equals(weapon.element())
				&& ("shikai".equals(weapon.tier()) || "bankai".equals(weapon.tier()));
	}

	/**
	 * As with Hozukimaru, the element is left to isShinso, which resolveProfile checks first.
	 */
	static boolean isShinsoBankai(Weapon weapon) {
		return "bleachcraft:bankai_shinso".equals(weapon.id())
				|| "bleachcraft:zanpakuto_custom".equals(weapon.id()) && "bankai".equals(weapon.tier());
	}

	/**
	 * The order keeps Hozukimaru and greatswords out. For example, bleachcraft:shikai_zangetsu is
	 * a greatsword and returns false before the shikai_ prefix is tested.
	 */
	private static boolean isKatana(Weapon weapon) {
		if (!weapon.id().startsWith("bleachcraft:"))
			return false;
		if (isHozukimaru(weapon))
			return false;
		if ("bleachcraft:zanpakuto_custom".equals(weapon.id()))
			return "katana".equals(weapon.type());
		if (isGreatsword(weapon))
			return false;
		String path = weapon.id().substring("bleachcraft:".length());
		return "spiritsword_bambietta".equals(path) || path.startsWith("zanpakuto_") || path.startsWith("shikai_")
				|| path.startsWith("bankai_") || path.startsWith("asauchi") || path.endsWith("asauchi");
	}

	/**
	 * Builds a one-item stack from the bleachcraft registry entry at this path.
	 */
	private static ItemStack registeredStack(String path) {
		return new ItemStack(BuiltInRegistries.ITEM
				.getValue(Identifier.fromNamespaceAndPath("bleachcraft", path)));
	}

	private static ItemStack safe(ItemStack stack) {
		return stack == null ? ItemStack.EMPTY : stack;
	}

	/**
	 * Null becomes the empty string; for example " Senbonzakura" with quotes becomes senbonzakura.
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.trim().replace("\"", "").toLowerCase(Locale.ROOT);
	}
}
