/*
 * Answers the server-side checks for whether a player may use Zangetsu: race and the Shikai flag
 * from the player variables, the Bankai unlock, and whether the main-hand item is a Zangetsu
 * blade. A blade counts if it is one of the registered items or a custom zanpakuto whose stored
 * element and form match. Race, current shikai and the derived element pass through normalize
 * before they are compared.
 */
package net.mcreator.bleachcraft.ability.zangetsu;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ZangetsuUtils {
    public static final String ELEMENT_ID = "zangetsu";
    public static final String ID_SHIKAI = "bleachcraft:shikai_zangetsu";
    public static final String ID_BANKAI = "bleachcraft:bankai_zangetsu";

    private ZangetsuUtils() {
    }

    /**
     * Both conditions must hold: the shinigami-or-vizard Shikai check, and a current shikai that
     * normalizes to zangetsu, so "Zangetsu" or " ZANGETSU " both match.
     */
    public static boolean hasZangetsu(BleachcraftModVariables.PlayerVariables vars) {
        if (!hasShinigamiShikaiUnlocked(vars))
            return false;
        return ELEMENT_ID.equals(normalize(vars.CurrentShikai));
    }

    /**
     * Checks only race and the Shikai flag, so it is true whichever shikai the player has chosen.
     */
    public static boolean hasShikaiUnlocked(ServerPlayer player) {
        return hasShinigamiShikaiUnlocked(BleachcraftModVariables.get(player));
    }

    /**
     * Bankai rests on ModeUnlocked alone, with no race or shikai check.
     */
    public static boolean hasBankaiUnlocked(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        return vars != null && vars.ModeUnlocked;
    }

    public static boolean isHoldingZangetsu(ServerPlayer player) {
        if (player == null)
            return false;
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty())
            return false;
        // The two registered Zangetsu items count in either form. Any other item needs a derived
        // element of zangetsu and must also be in its released form.
        if (stack.getItem() == BleachItems.SHIKAI_ZANGETSU.get()
                || stack.getItem() == BleachItems.BANKAI_ZANGETSU.get())
            return true;
        String derived = CustomZanpakutoData.deriveElementFromWeaponRegistry(stack);
        return ELEMENT_ID.equals(normalize(derived)) && CustomZanpakutoData.isReleasedForm(stack);
    }

    public static boolean isHoldingBankaiZangetsu(ServerPlayer player) {
        return player != null && isZangetsuBankaiWeapon(player.getMainHandItem());
    }

    public static boolean isZangetsuBankaiWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty())
            return false;
        if (stack.getItem() == BleachItems.BANKAI_ZANGETSU.get())
            return true;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id != null && ID_BANKAI.equals(id.toString()))
            return true;
        // Tier and element are compared exactly as stored, without normalize, so a stored "Bankai"
        // does not match.
        return (CustomZanpakutoData.isCustomItem(stack) || CustomZanpakutoData.isCustomEncoded(stack))
                && "bankai".equals(CustomZanpakutoData.getTier(stack))
                && ELEMENT_ID.equals(CustomZanpakutoData.getElementId(stack));
    }

    public static boolean hasShinigamiShikaiUnlocked(BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null || !vars.Shikai)
            return false;
        String race = normalize(vars.Race);
        // VIZARDS ALSO USE ZANPAKUTO
        return "shinigami".equals(race) || "vizard".equals(race);
    }

    public static String normalize(String raw) {
        if (raw == null)
            return "";
        String out = raw.trim().toLowerCase(Locale.ROOT);
        // Quotes are stripped only as an enclosing pair. A lone quote is left as it is, since its
        // length is 1. Example: ` "Vi-zard" ` trims to "vi-zard" in quotes, loses the quotes to
        // become vi-zard, and ends as vi_zard.
        if (out.startsWith("\"") && out.endsWith("\"") && out.length() >= 2)
            out = out.substring(1, out.length() - 1);
        return out.replace('-', '_').replace(' ', '_');
    }
}
