package net.mcreator.bleachcraft.client.hotbar;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoSkills;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraShukeiState;
import net.mcreator.bleachcraft.client.hud.ExplodeAmmoHud;
import net.mcreator.bleachcraft.client.hud.LethalOverdriveHud;
import net.mcreator.bleachcraft.client.hud.VisionaryImaginationHud;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.client.zangetsu.ZangetsuBankaiOutfitClient;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Decides per rail key whether the player's form kit allows it: unlocked, blade held and form shown. */
public final class BattleFormGates {
    /**
     * Rail indices 0 and 1 (R and G) are the Bankai keys in gate(); index 2 (Z) is the only key
     * Shukei leaves open.
     */
    private static final int R = 0;
    private static final int G = 1;
    private static final int Z = 2;

    private BattleFormGates() {
    }

    public enum Kit {NONE, EXPLODE, VISIONARY, DEATHDEALING, ZANGETSU, SENBONZAKURA, HYORINMARU, NOZARASHI, SAKANADE, TIBURON, PANTERA, LOS_LOBOS}

    public enum Gate {OPEN, FORM, NOT_UNLOCKED, WEAPON, EMPTY}

    public record Snapshot(Kit kit, boolean vollstandig, boolean shikaiUnlocked, boolean bankaiUnlocked,
                           boolean bladeHeld, boolean bankaiShown, boolean shukei) {
    }

    /**
     * Checks run in a fixed order: unlock first, then form, then blade, so the returned gate names
     * the earliest missing step.
     */
    public static Gate gate(Snapshot snap, int railIndex) {
        // Any other index counts as a Shikai key for every kit.
        boolean bankai = railIndex == R || railIndex == G;
        return switch (snap.kit()) {
            case NONE, VISIONARY -> Gate.OPEN;
            // Bankai keys stay gated until Vollständig
            case EXPLODE, DEATHDEALING -> bankai && !snap.vollstandig() ? Gate.FORM : Gate.OPEN;
            // The blade must be held; Bankai keys also need the Bankai form shown
            case ZANGETSU ->
                    !snap.shikaiUnlocked() || bankai && !snap.bankaiUnlocked() ? Gate.NOT_UNLOCKED
                            : !snap.bladeHeld() ? Gate.WEAPON : bankai && !snap.bankaiShown() ? Gate.FORM : Gate.OPEN;
            case SENBONZAKURA -> {
                // && binds tighter than ||: a locked Shikai gates every key, a locked Bankai only
                // R and G.
                if (!snap.shikaiUnlocked() || bankai && !snap.bankaiUnlocked()) yield Gate.NOT_UNLOCKED;
                // While Shukei is active every key except Z is gated
                if (snap.shukei() && railIndex != Z) yield Gate.FORM;
                // Bankai keys need the Bankai form shown, not the blade held.
                if (bankai) yield snap.bankaiShown() ? Gate.OPEN : Gate.FORM;
                yield snap.bladeHeld() ? Gate.OPEN : Gate.WEAPON;
            }
            // Hyorinmaru has no Bankai check: every key follows the blade
            case HYORINMARU -> !snap.shikaiUnlocked() ? Gate.NOT_UNLOCKED : !snap.bladeHeld() ? Gate.WEAPON : Gate.OPEN;
            // Nozarashi leaves R empty; G is its Bankai key
            case NOZARASHI -> {
                // R is EMPTY even before Shikai is unlocked, so it shows as unused rather than
                // locked.
                if (railIndex == R) yield Gate.EMPTY;
                if (!snap.shikaiUnlocked() || railIndex == G && !snap.bankaiUnlocked())
                    yield Gate.NOT_UNLOCKED;
                if (railIndex == G) yield snap.bankaiShown() ? Gate.OPEN : Gate.FORM;
                yield snap.bladeHeld() ? Gate.OPEN : Gate.WEAPON;
            }
            // Same order as Senbonzakura without Shukei: unlock, then the Bankai form for R and G,
            // else the blade.
            case SAKANADE ->
                    !snap.shikaiUnlocked() || bankai && !snap.bankaiUnlocked() ? Gate.NOT_UNLOCKED
                            : bankai ? snap.bankaiShown() ? Gate.OPEN : Gate.FORM : snap.bladeHeld() ? Gate.OPEN : Gate.WEAPON;
            // Arrancar releases need no blade, only the active release
            case TIBURON, PANTERA, LOS_LOBOS -> !snap.shikaiUnlocked() ? Gate.NOT_UNLOCKED : !snap.bankaiShown() ? Gate.FORM : Gate.OPEN;
        };
    }

    /** Element name of a zanpakuto kit, or null for other kits. */
    static String element(Kit kit) {
        return switch (kit) {
            case ZANGETSU -> "zangetsu";
            case SENBONZAKURA -> "senbonzakura";
            case HYORINMARU -> "hyorinmaru";
            case NOZARASHI -> "nozarashi";
            case SAKANADE -> "sakanade";
            default -> null;
        };
    }

    /** Kit of a Shinigami or Vizard from their current Shikai. */
    static Kit shinigamiKit(String race, String currentShikai) {
        // Quotes are stripped before matching, so a stored value like "\"Vizard\"" still matches.
        String r = race == null ? "" : race.replace("\"", "").trim().toLowerCase(Locale.ROOT);
        if (!"shinigami".equals(r) && !"vizard".equals(r)) {
            return Kit.NONE;
        }
        return switch (normalize(currentShikai)) {
            case "zangetsu" -> Kit.ZANGETSU;
            case "senbonzakura" -> Kit.SENBONZAKURA;
            case "hyorinmaru" -> Kit.HYORINMARU;
            case "nozarashi" -> Kit.NOZARASHI;
            case "sakanade" -> Kit.SAKANADE;
            default -> Kit.NONE;
        };
    }

    /** Kit of an Arrancar or Hollow from their current resurrección. */
    static Kit arrancarKit(String race, String currentResurreccion) {
        // Unlike the Shinigami check, this matches by substring, so any race containing "hollow"
        // or "arrancar" qualifies.
        String r = normalize(race);
        if (!r.contains("arrancar") && !r.contains("hollow")) {
            return Kit.NONE;
        }
        return switch (normalize(currentResurreccion)) {
            case "tiburon" -> Kit.TIBURON;
            case "pantera" -> Kit.PANTERA;
            // Both spellings map to Los Lobos; normalize() has already turned "los lobos" and
            // "los-lobos" into "los_lobos".
            case "los_lobos", "loslobos" -> Kit.LOS_LOBOS;
            default -> Kit.NONE;
        };
    }

    static boolean released(BleachcraftModVariables.PlayerVariables vars, Kit kit) {
        return switch (kit) {
            case TIBURON -> vars.TiburonActive;
            case PANTERA -> vars.PanteraActive;
            case LOS_LOBOS -> vars.LosLobosActive;
            default -> false;
        };
    }

    /** True while Los Lobos is released in sword mode. */
    public static boolean losLobosSwords(net.minecraft.client.player.LocalPlayer player) {
        var vars = player == null ? null : BleachcraftModVariables.get(player);
        return vars != null && arrancarKit(vars.Race, vars.CurrentResurreccion) == Kit.LOS_LOBOS
                && vars.LosLobosActive && vars.LosLobosSwordMode;
    }

    /** Whether the item counts as an arrancar blade; any non-empty item does once a resurrección is learned. */
    static boolean arrancarBlade(String itemId, boolean resurreccionLearned) {
        // Air and empty ids never count, even when a resurrección is learned.
        if (itemId == null || itemId.isEmpty() || "minecraft:air".equals(itemId)) {
            return false;
        }
        return itemId.equals("bleachcraft:zanpakuto_los_lobos")
                || itemId.equals("bleachcraft:zanpakuto_pantera")
                || itemId.equals("bleachcraft:zanpakuto_arrogante")
                || itemId.equals("bleachcraft:zanpakuto_custom")
                || itemId.startsWith("bleachcraft:resurreccion_")
                || resurreccionLearned;
    }

    /** True when an Arrancar uses a kendo move without a blade drawn or in the main hand. */
    public static boolean arrancarKendoNeedsBlade(net.minecraft.client.player.LocalPlayer player, String moveId) {
        if (player == null || ArrancarKendoSkills.byId(BattleAbilityIcons.abilityKey(moveId)) == null) {
            return false;
        }
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null || !CeroSkills.isArrancar(vars)) {
            return false;
        }
        // A drawn weapon-slot item takes precedence; the main hand is read only when nothing is
        // drawn there.
        net.minecraft.world.item.ItemStack held = WeaponSlotClientState.isDrawn(player.getId())
                ? WeaponSlotClientState.getWeapon(player.getId()) : net.minecraft.world.item.ItemStack.EMPTY;
        if (held.isEmpty()) {
            held = player.getMainHandItem();
        }
        // Bare hands always need a blade.
        if (held.isEmpty()) {
            return true;
        }
        net.minecraft.resources.Identifier id =
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(held.getItem());
        return !arrancarBlade(id == null ? "" : id.toString(), vars.Resurreccion);
    }

    /** Collects the player's kit and the unlock, blade and form flags the gates read. */
    public static Snapshot snapshot(net.minecraft.client.player.LocalPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = player == null ? null : BleachcraftModVariables.get(player);
        if (vars == null) {
            // No player data yields an all-closed snapshot of kit NONE, which gate() treats as
            // OPEN everywhere.
            return new Snapshot(Kit.NONE, false, false, false, false, false, false);
        }
        // The Shinigami kit wins; Arrancar kits and then the HUD-based kits are tried only when it
        // yields NONE.
        Kit kit = shinigamiKit(vars.Race, vars.CurrentShikai);
        if (kit == Kit.NONE) {
            kit = arrancarKit(vars.Race, vars.CurrentResurreccion);
        }
        // Arrancar snapshots reuse the Shikai and Bankai fields, so they return here before the
        // blade and Vollständig checks.
        if (kit == Kit.TIBURON || kit == Kit.PANTERA || kit == Kit.LOS_LOBOS) {
            // Arrancar forms: shikaiUnlocked carries the resurrección unlock; bankaiShown means the release is active
            return new Snapshot(kit, false, vars.Resurreccion, false, false, released(vars, kit), false);
        }
        if (kit == Kit.NONE) {
            // First match wins, so a player with several of these abilities is given Explode
            // before Visionary before Deathdealing.
            kit = ExplodeAmmoHud.hasExplode(player) ? Kit.EXPLODE
                    : VisionaryImaginationHud.hasVisionary(player) ? Kit.VISIONARY
                    : LethalOverdriveHud.hasDeathdealing(player) ? Kit.DEATHDEALING : Kit.NONE;
        }
        boolean vollstandig = kit == Kit.EXPLODE ? ExplodeAmmoHud.vollstandig(player) : vars.Vollstandig;
        String element = element(kit);
        // bladeHeld: the main hand carries a blade of the kit's element
        ItemStack hand = player.getMainHandItem();
        // Kits without an element (EXPLODE, VISIONARY, DEATHDEALING, NONE) never count as holding
        // a blade.
        boolean bladeHeld = element != null && element.equals(elementOf(hand));
        return new Snapshot(kit, vollstandig, vars.Shikai, vars.ModeUnlocked, bladeHeld, bankaiShown(player, kit),
                kit == Kit.SENBONZAKURA && SenbonzakuraShukeiState.active(player));
    }

    /**
     * True only for FORM, so keys gated by unlock, weapon or EMPTY do not count here.
     */
    public static boolean gated(net.minecraft.client.player.LocalPlayer player, int railIndex) {
        return player != null && gate(snapshot(player), railIndex) == Gate.FORM;
    }

    /** Whether the kit's Bankai weapon is currently shown. */
    private static boolean bankaiShown(net.minecraft.client.player.LocalPlayer player, Kit kit) {
        return switch (kit) {
            case ZANGETSU -> ZangetsuBankaiOutfitClient.bankaiWeaponShown(player);
            // Either the weapon slot or the main hand holding a Senbonzakura Bankai blade counts.
            case SENBONZAKURA -> senbonzakuraBankai(WeaponSlotClientState.getWeapon(player.getId()))
                    || senbonzakuraBankai(player.getMainHandItem());
            // Nozarashi and Sakanade look only at the main hand's registry path, so custom Bankai
            // blades don't count for them.
            case NOZARASHI -> "bankai_nozarashi".equals(path(player.getMainHandItem()));
            case SAKANADE -> "bankai_sakanade".equals(path(player.getMainHandItem()));
            default -> false;
        };
    }

    /** Whether a Bankai blade of the kit's element is in the weapon slot or either hand. */
    public static boolean releaseShown(net.minecraft.client.player.LocalPlayer player, Kit kit) {
        String element = element(kit);
        if (player == null || element == null) {
            return false;
        }
        // Zangetsu's outfit shows the Bankai even when no matching item is held.
        if (kit == Kit.ZANGETSU && ZangetsuBankaiOutfitClient.bankaiWeaponShown(player)) {
            return true;
        }
        for (ItemStack stack : new ItemStack[]{
                WeaponSlotClientState.getWeapon(player.getId()),
                player.getMainHandItem(), player.getOffhandItem()}) {
            // Items of another element are skipped even if they are Bankai blades.
            if (stack == null || stack.isEmpty() || !element.equals(elementOf(stack))) {
                continue;
            }
            // registry-bankai (bleachcraft:bankai_<element>) OR a true custom Bankai blade
            if (path(stack).startsWith("bankai_")) {
                return true;
            }
            if (CustomZanpakutoData.isCustomItem(stack) && "bankai".equals(CustomZanpakutoData.getTier(stack))) {
                return true;
            }
        }
        return false;
    }

    /** Senbonzakura scattered state: an unbladed or scattered blade in the main hand. */
    public static boolean scattered(net.minecraft.client.player.LocalPlayer player) {
        if (player == null) {
            return false;
        }
        ItemStack hand = player.getMainHandItem();
        return "shikai_senbonzakura_unbladed".equals(path(hand)) || MeleeWeaponResolver.scatteredBlade(hand);
    }

    /** Registry Bankai variants, their invisible clones, and custom Bankai blades of the senbonzakura element. */
    private static boolean senbonzakuraBankai(ItemStack stack) {
        String path = path(stack);
        // The "_invis" variant counts too, so the Bankai stays shown while that copy is the one
        // held.
        if ("bankai_senbonzakura".equals(path) || "bankai_senbonzakura_invis".equals(path)) {
            return true;
        }
        return CustomZanpakutoData.isCustomItem(stack)
                && "bankai".equals(CustomZanpakutoData.getTier(stack))
                && "senbonzakura".equals(elementOf(stack));
    }

    /** Normalized element derived from the weapon. */
    private static String elementOf(ItemStack stack) {
        return normalize(CustomZanpakutoData.deriveElementFromWeaponRegistry(stack));
    }

    /**
     * Empty stacks and unregistered items give "", which matches no path compared against here.
     */
    private static String path(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        Identifier id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null ? "" : id.getPath();
    }

    static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        String out = raw.trim().toLowerCase(Locale.ROOT);
        // Drops one pair of surrounding quotes; the length check keeps a single `"` from being cut
        // to an empty string.
        if (out.startsWith("\"") && out.endsWith("\"") && out.length() >= 2) {
            out = out.substring(1, out.length() - 1);
        }
        // Example: " Los-Lobos " becomes "los_lobos".
        return out.replace('-', '_').replace(' ', '_');
    }
}
