/*
 * Helpers that decide whether a player's variables select the Tiburon resurreccion and whether the
 * weapon currently in use belongs to it.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class TiburonUtils {

    public static final String ELEMENT_ID = "tiburon";

    private TiburonUtils() {
    }

    /**
     * Requires the Resurreccion flag, a race containing "arrancar" or "hollow" after normalizing,
     * and a current resurreccion equal to "tiburon"; e.g. race "Vasto Lorde Arrancar" becomes
     * "vasto_lorde_arrancar" and passes.
     */
    public static boolean hasTiburon(PlayerVariables vars) {
        if (vars == null || !vars.Resurreccion) return false;

        String race = normalize(vars.Race);
        if (!race.contains("arrancar") && !race.contains("hollow")) return false;

        return "tiburon".equals(normalize(vars.CurrentResurreccion));
    }

    public static boolean hasTiburon(ServerPlayer player) {
        return hasTiburon(BleachcraftModVariables.get(player));
    }

    /**
     * Accepts the dedicated released weapon item directly; any other item counts only if its
     * element derived from the weapon registry normalizes to "tiburon".
     */
    public static boolean isHoldingTiburon(ServerPlayer player) {
        if (player == null) return false;
        ItemStack stack = currentWeapon(player);
        if (stack.isEmpty()) return false;
        if (stack.getItem() == BleachItems.TIBURON_RES_WEAPON.get()) return true;

        String derived = CustomZanpakutoData.deriveElementFromWeaponRegistry(stack);
        return "tiburon".equals(normalize(derived));
    }

    /**
     * A drawn weapon takes priority over the main hand, and an empty drawn stack falls back to the
     * main hand.
     */
    public static ItemStack currentWeapon(ServerPlayer player) {
        if (player == null) return ItemStack.EMPTY;
        if (WeaponDrawStateManager.isDrawn(player.getUUID())) {
            ItemStack drawn = WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
            if (!drawn.isEmpty()) return drawn;
        }
        return player.getMainHandItem();
    }

    /**
     * Trims and lowercases, strips one enclosing pair of quotes, then maps hyphens and spaces to
     * underscores; e.g. " \"Tiburon-Res\" " becomes "tiburon_res", while a lone quote character is
     * left unchanged because of the length check.
     */
    public static String normalize(String raw) {
        if (raw == null) return "";
        String out = raw.trim().toLowerCase(Locale.ROOT);
        if (out.startsWith("\"") && out.endsWith("\"") && out.length() >= 2) {
            out = out.substring(1, out.length() - 1);
        }
        return out.replace('-', '_').replace(' ', '_');
    }
}
