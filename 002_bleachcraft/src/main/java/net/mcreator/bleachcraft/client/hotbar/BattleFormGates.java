package net.mcreator.bleachcraft.client.hotbar;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoSkills;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruCrest;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruState;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruUtils;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraShukeiState;
import net.mcreator.bleachcraft.ability.shinso.ShinsoUtils;
import net.mcreator.bleachcraft.ability.underbelly.UnderbellyUtils;
import net.mcreator.bleachcraft.ability.zombie.ZombieUtils;
import net.mcreator.bleachcraft.client.hud.ExplodeAmmoHud;
import net.mcreator.bleachcraft.client.hud.LethalOverdriveHud;
import net.mcreator.bleachcraft.client.hud.VisionaryImaginationHud;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.client.zangetsu.ZangetsuBankaiOutfitClient;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.progression.ShikaiVisibility;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * The battle hotbar's form-mode gate: decides, per kit and rail, whether a
 * rail is open or locked and why.
 *
 * <p>State is read from {@link BleachcraftModVariables.PlayerVariables} and the
 * items the player holds.</p>
 */
public final class BattleFormGates {
	/** The kit that shapes the player's rails. */
	public enum Kit {NONE, EXPLODE, VISIONARY, DEATHDEALING, ZANGETSU, SENBONZAKURA, HYORINMARU, NOZARASHI, SAKANADE, HOZUKIMARU, SHINSO, TIBURON, PANTERA, LOS_LOBOS, TIGRE, GIRALDA, MURCIELAGO, UNDERBELLY, ZOMBIE}

	/** Why a rail is locked, or {@link #OPEN} if it is not. */
	public enum Gate {OPEN, FORM, NOT_UNLOCKED, WEAPON, EMPTY}

	/** An immutable snapshot of everything gating reads, so it stays testable without a player. */
	public record Snapshot(
			Kit kit,
			boolean vollstandig,
			boolean shikaiUnlocked,
			boolean bankaiUnlocked,
			boolean bladeHeld,
			boolean bankaiShown,
			boolean shukei,
			boolean crestFull
	) {
		/** Snapshot without the crest flag; {@code crestFull} defaults to false. */
		public Snapshot(Kit kit, boolean vollstandig, boolean shikaiUnlocked, boolean bankaiUnlocked, boolean bladeHeld, boolean bankaiShown, boolean shukei) {
			this(kit, vollstandig, shikaiUnlocked, bankaiUnlocked, bladeHeld, bankaiShown, shukei, false);
		}
	}

	private BattleFormGates() {
	}

	// ---- the gate itself (pure) ----

	public static Gate gate(Snapshot s, int railIndex) {
		// Rails 0 and 1 (R and G) are the bankai rails; Z and every higher index are not.
		boolean bankaiRail = railIndex == R || railIndex == G;
		// The switch has no default, so a new Kit constant will not compile until it gets a case
		// here.
		return switch (s.kit()) {
			// no kit: nothing opens
			case NONE -> Gate.NOT_UNLOCKED;
			// only the bankai rails are gated, by unlock and then by vollstandig
			case EXPLODE, DEATHDEALING, UNDERBELLY, ZOMBIE -> !bankaiRail ? Gate.OPEN
					: !s.bankaiUnlocked() ? Gate.NOT_UNLOCKED
					: s.vollstandig() ? Gate.OPEN : Gate.FORM;
			case VISIONARY -> Gate.OPEN;
			// Unlock checks come before the blade check, so a player without bankai sees
			// NOT_UNLOCKED on bankai rails rather than WEAPON.
			case ZANGETSU -> !s.shikaiUnlocked() ? Gate.NOT_UNLOCKED
					: bankaiRail && !s.bankaiUnlocked() ? Gate.NOT_UNLOCKED
					// the blade must be held before the form matters
					: !s.bladeHeld() ? Gate.WEAPON
					: !bankaiRail || s.bankaiShown() ? Gate.OPEN : Gate.FORM;
			// Z is not a bankai rail, so shukei locks rails 0, 1 and 3 and up. Bankai rails need
			// the shown bankai, not a held blade.
			case SENBONZAKURA -> !s.shikaiUnlocked() ? Gate.NOT_UNLOCKED
					: bankaiRail && !s.bankaiUnlocked() ? Gate.NOT_UNLOCKED
					// while shukei is active every rail except Z is form-locked
					: s.shukei() && railIndex != Z ? Gate.FORM
					: bankaiRail ? (s.bankaiShown() ? Gate.OPEN : Gate.FORM)
					: s.bladeHeld() ? Gate.OPEN : Gate.WEAPON;
			// Bankai unlock is never read here: once shikai is unlocked and the blade is held,
			// every rail is open.
			case HYORINMARU -> !s.shikaiUnlocked() ? Gate.NOT_UNLOCKED
					: !s.bladeHeld() ? Gate.WEAPON
					: Gate.OPEN;
			// Nozarashi has nothing on the first rail
			case NOZARASHI -> railIndex == R ? Gate.EMPTY
					: !s.shikaiUnlocked() ? Gate.NOT_UNLOCKED
					: railIndex == G && !s.bankaiUnlocked() ? Gate.NOT_UNLOCKED
					: railIndex == G ? (s.bankaiShown() ? Gate.OPEN : Gate.FORM)
					: s.bladeHeld() ? Gate.OPEN : Gate.WEAPON;
			// Gives the same results as Senbonzakura without shukei: unlocked bankai rails follow
			// bankaiShown, and other rails follow the held blade.
			case SAKANADE -> s.shikaiUnlocked()
					&& (!bankaiRail || s.bankaiUnlocked())
					? (bankaiRail ? (s.bankaiShown() ? Gate.OPEN : Gate.FORM) : s.bladeHeld() ? Gate.OPEN : Gate.WEAPON)
					: Gate.NOT_UNLOCKED;
			// Bankai unlock is not checked. Index 0 is rail R.
			case HOZUKIMARU -> !s.shikaiUnlocked() ? Gate.NOT_UNLOCKED
					: !s.bladeHeld() ? Gate.WEAPON
					// in bankai the first rail waits for a full crest
					: railIndex == 0 && s.bankaiShown() && !s.crestFull() ? Gate.FORM
					: Gate.OPEN;
			case SHINSO -> !s.shikaiUnlocked() ? Gate.NOT_UNLOCKED
					: !s.bladeHeld() ? Gate.WEAPON
					: Gate.OPEN;
			// arrancar kits: learned resurreccion, then the release must be active
			case TIBURON, PANTERA, LOS_LOBOS, TIGRE, GIRALDA, MURCIELAGO -> !s.shikaiUnlocked() ? Gate.NOT_UNLOCKED
					: s.bankaiShown() ? Gate.OPEN : Gate.FORM;
		};
	}

	/** The shinigami kit for this race and shikai, or NONE when the shikai is not visible. */
	static Kit shinigamiKit(String race, String currentShikai, boolean shikaiVisible) {
		return shikaiVisible ? shinigamiKit(race, currentShikai) : Kit.NONE;
	}

	static Kit shinigamiKit(String race, String currentShikai) {
		// Quotes are removed anywhere in the race, but unlike normalize, dashes and spaces are
		// kept. A null race yields NONE.
		return switch (race == null ? "" : race.replace("\"", "").trim().toLowerCase(Locale.ROOT)) {
			case "shinigami", "vizard" -> switch (normalize(currentShikai)) {
				case "zangetsu" -> Kit.ZANGETSU;
				case "senbonzakura" -> Kit.SENBONZAKURA;
				case "hyorinmaru" -> Kit.HYORINMARU;
				case "nozarashi" -> Kit.NOZARASHI;
				case "sakanade" -> Kit.SAKANADE;
				case "hozukimaru" -> Kit.HOZUKIMARU;
				case "shinso" -> Kit.SHINSO;
				default -> Kit.NONE;
			};
			default -> Kit.NONE;
		};
	}

	/** The arrancar kit for an arrancar or hollow race with a recorded resurreccion, or NONE. */
	static Kit arrancarKit(String race, String currentResurreccion) {
		String rc = normalize(race);
		// A substring match, so any race containing either word qualifies.
		if (!rc.contains("arrancar") && !rc.contains("hollow")) return Kit.NONE;
		return switch (normalize(currentResurreccion)) {
			case "tiburon" -> Kit.TIBURON;
			case "pantera" -> Kit.PANTERA;
			// normalize turns "Los Lobos" and "los-lobos" into "los_lobos". The joined spelling is
			// accepted too.
			case "los_lobos", "loslobos" -> Kit.LOS_LOBOS;
			case "tigre" -> Kit.TIGRE;
			case "giralda" -> Kit.GIRALDA;
			case "murcielago" -> Kit.MURCIELAGO;
			default -> Kit.NONE;
		};
	}

	/** Whether the arrancar kit's release is currently active. */
	static boolean released(BleachcraftModVariables.PlayerVariables v, Kit kit) {
		return switch (kit) {
			case TIBURON -> v.TiburonActive;
			case PANTERA -> v.PanteraActive;
			case LOS_LOBOS -> v.LosLobosActive;
			case TIGRE -> v.TigreActive;
			case GIRALDA -> v.GiraldaActive;
			case MURCIELAGO -> v.MurcielagoActive;
			default -> false;
		};
	}

	/** Whether a Los Lobos player is released and in sword mode. */
	public static boolean losLobosSwords(LocalPlayer player) {
		BleachcraftModVariables.PlayerVariables v = player == null ? null : BleachcraftModVariables.get(player);
		return v != null
				&& arrancarKit(v.Race, v.CurrentResurreccion) == Kit.LOS_LOBOS
				&& v.LosLobosActive && v.LosLobosSwordMode;
	}

	/**
	 * Whether the item counts as an arrancar blade: one of the listed zanpakuto,
	 * any resurreccion item, or any non-empty item once resurreccion is learned.
	 */
	static boolean arrancarBlade(String itemId, boolean resurreccionLearned) {
		// An empty stack's key is minecraft:air, so empty hands never count, even with
		// resurreccion learned.
		if (itemId == null || itemId.isEmpty() || "minecraft:air".equals(itemId)) return false;
		return itemId.equals("bleachcraft:zanpakuto_los_lobos")
				|| itemId.equals("bleachcraft:zanpakuto_pantera")
				|| itemId.equals("bleachcraft:zanpakuto_arrogante")
				|| itemId.equals("bleachcraft:zanpakuto_custom")
				|| itemId.startsWith("bleachcraft:resurreccion_")
				|| resurreccionLearned;
	}

	/** Whether an arrancar kendo move is blocked because no blade is drawn or held. */
	public static boolean arrancarKendoNeedsBlade(LocalPlayer player, String moveId) {
		// Unknown moves and non-arrancar players are never blocked.
		if (player == null || ArrancarKendoSkills.byId(BattleAbilityIcons.abilityKey(moveId)) == null) return false;
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
		if (v == null || !CeroSkills.isArrancar(v)) return false;
		// prefer the drawn weapon slot, fall back to the main hand
		ItemStack w = WeaponSlotClientState.isDrawn(player.getId())
				? WeaponSlotClientState.getWeapon(player.getId())
				: ItemStack.EMPTY;
		// A drawn slot can still hold an empty stack, so the main hand is tried next.
		if (w.isEmpty()) w = player.getMainHandItem();
		if (w.isEmpty()) return true;
		Identifier id = BuiltInRegistries.ITEM.getKey(w.getItem());
		// An item with no registry key maps to "", which always fails arrancarBlade, so the move
		// stays blocked.
		return !arrancarBlade(id == null ? "" : id.toString(), v.Resurreccion);
	}

	// ---- applying it to a player (client-only) ----

	public static Snapshot snapshot(LocalPlayer player) {
		BleachcraftModVariables.PlayerVariables v = player == null ? null : BleachcraftModVariables.get(player);
		// With no player data, every rail gates as NOT_UNLOCKED.
		if (v == null) return new Snapshot(Kit.NONE, false, false, false, false, false, false);
		Kit kit = shinigamiKit(v.Race, v.CurrentShikai, ShikaiVisibility.visibleClient(v));
		// A shinigami kit wins. The arrancar kit is only tried when the shikai is hidden or
		// unmatched.
		if (kit == Kit.NONE) kit = arrancarKit(v.Race, v.CurrentResurreccion);
		// arrancar kits gate on learned resurreccion and the active release
		if (kit == Kit.TIBURON || kit == Kit.PANTERA || kit == Kit.LOS_LOBOS
				|| kit == Kit.TIGRE || kit == Kit.GIRALDA || kit == Kit.MURCIELAGO) {
			return new Snapshot(kit, false, v.Resurreccion, false, false, released(v, kit), false);
		}
		// The first matching energy kit wins, in this order.
		if (kit == Kit.NONE) {
			// fall back to the energy-mode kits
			kit = ExplodeAmmoHud.hasExplode(player) ? Kit.EXPLODE
					: VisionaryImaginationHud.hasVisionary(player) ? Kit.VISIONARY
					: LethalOverdriveHud.hasDeathdealing(player) ? Kit.DEATHDEALING
					: UnderbellyUtils.hasUnderbelly(v) ? Kit.UNDERBELLY
					: ZombieUtils.hasZombie(v) ? Kit.ZOMBIE : Kit.NONE;
		}
		// Only EXPLODE reads vollstandig from its HUD. The other kits use the stored flag.
		boolean vollstandig = kit == Kit.EXPLODE ? ExplodeAmmoHud.vollstandig(player) : v.Vollstandig;
		String element = element(kit);
		ItemStack hand = player.getMainHandItem();
		// Hozukimaru and Shinso have their own holding checks; others match the hand's element
		boolean held = kit == Kit.HOZUKIMARU ? HozukimaruUtils.isHolding(player)
				: kit == Kit.SHINSO ? ShinsoUtils.isHolding(player)
				: element != null && element.equals(elementOf(hand));
		// Shikai feeds shikaiUnlocked and ModeUnlocked feeds bankaiUnlocked.
		return new Snapshot(kit, vollstandig, v.Shikai, v.ModeUnlocked, held, bankaiShown(player, kit),
				kit == Kit.SENBONZAKURA && SenbonzakuraShukeiState.active(player),
				kit == Kit.HOZUKIMARU && HozukimaruCrest.full(
						HozukimaruState.crest(player)));
	}

	public static boolean gated(LocalPlayer player, int railIndex) {
		// True only for FORM. NOT_UNLOCKED, WEAPON and EMPTY rails are not reported.
		return player != null && BattleFormGates.gate(snapshot(player), railIndex) == Gate.FORM;
	}

	/** Whether this kit's bankai weapon is currently shown. */
	private static boolean bankaiShown(LocalPlayer player, Kit kit) {
		return switch (kit) {
			case ZANGETSU -> ZangetsuBankaiOutfitClient.bankaiWeaponShown(player);
			// either the weapon slot or the main hand may carry the bankai blade
			case SENBONZAKURA -> senbonzakuraBankai(WeaponSlotClientState.getWeapon(player.getId()))
							|| senbonzakuraBankai(player.getMainHandItem());
			// Only an exact main-hand path counts for these two kits. The off hand and weapon slot
			// are ignored.
			case NOZARASHI -> "bankai_nozarashi".equals(path(player.getMainHandItem()));
			case SAKANADE -> "bankai_sakanade".equals(path(player.getMainHandItem()));
			case HOZUKIMARU -> HozukimaruUtils.isHoldingBankai(player);
			case SHINSO -> ShinsoUtils.isHoldingBankai(player);
			default -> false;
		};
	}

	/**
	 * Whether this kit's bankai release is visible: Zangetsu's bankai outfit, or a
	 * bankai item of the kit's element in the weapon slot, main hand or off hand.
	 */
	public static boolean releaseShown(LocalPlayer player, Kit kit) {
		String element = element(kit);
		// Energy and arrancar kits have no element, so their release is never reported here.
		if (player == null || element == null) return false;
		if (kit == Kit.ZANGETSU && ZangetsuBankaiOutfitClient.bankaiWeaponShown(player)) {
			return true;
		}
		// Order does not matter: any one matching stack returns true. Null and empty stacks are
		// skipped.
		for (ItemStack s : new ItemStack[]{WeaponSlotClientState.getWeapon(player.getId()), player.getMainHandItem(), player.getOffhandItem()}) {
			if (s == null || s.isEmpty() || !element.equals(elementOf(s))) continue;
			// The element must match first, so another kit's bankai item does not count.
			if (path(s).startsWith("bankai_")) return true;
			if (CustomZanpakutoData.isCustomItem(s) && "bankai".equals(CustomZanpakutoData.getTier(s))) return true;
		}
		return false;
	}

	/** Whether Hozukimaru is split, outside of bankai. */
	public static boolean hozukimaruSplit(LocalPlayer player) {
		return player != null
				&& !HozukimaruUtils.isHoldingBankai(player)
				&& HozukimaruState.split(player);
	}

	/** Whether the main-hand Senbonzakura blade is scattered. */
	public static boolean scattered(LocalPlayer player) {
		if (player == null) return false;
		ItemStack hand = player.getMainHandItem();
		return "shikai_senbonzakura_unbladed".equals(path(hand))
				|| MeleeWeaponResolver.scatteredBlade(hand);
	}

	private static boolean senbonzakuraBankai(ItemStack s) {
		String p = path(s);
		return "bankai_senbonzakura".equals(p) || "bankai_senbonzakura_invis".equals(p)
				|| (CustomZanpakutoData.isCustomItem(s)
				&& "bankai".equals(CustomZanpakutoData.getTier(s))
				&& "senbonzakura".equals(elementOf(s)));
	}

	private static String elementOf(ItemStack s) {
		return normalize(CustomZanpakutoData.deriveElementFromWeaponRegistry(s));
	}

	private static String path(ItemStack s) {
		if (s == null || s.isEmpty()) return "";
		Identifier id = BuiltInRegistries.ITEM.getKey(s.getItem());
		return id == null ? "" : id.getPath();
	}

	/**
	 * Rail indices. R and G are the bankai rails in gate.
	 */
	private static final int R = 0, G = 1, Z = 2;

	/** The zanpakuto element a shinigami kit draws on, or null for kits without one. */
	static String element(Kit kit) {
		return switch (kit) {
			case ZANGETSU -> "zangetsu";
			case SENBONZAKURA -> "senbonzakura";
			case HYORINMARU -> "hyorinmaru";
			case NOZARASHI -> "nozarashi";
			case SAKANADE -> "sakanade";
			case HOZUKIMARU -> "hozukimaru";
			case SHINSO -> "shinso";
			default -> null;
		};
	}

	/**
	 * Example: "  \"Los Lobos\" " becomes "los_lobos" (trim, lowercase, unquote, then
	 * underscores). Null gives "".
	 */
	static String normalize(String raw) {
		if (raw == null) return "";
		String out = raw.trim().toLowerCase(Locale.ROOT);
		// strip surrounding quotes
		if (out.startsWith("\"") && out.endsWith("\"") && out.length() >= 2) out = out.substring(1, out.length() - 1);
		return out.replace('-', '_').replace(' ', '_');
	}
}
