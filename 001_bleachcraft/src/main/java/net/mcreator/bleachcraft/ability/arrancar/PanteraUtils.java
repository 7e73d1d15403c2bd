/*
 * Decides whether a player's variables make them a Pantera user and whether the weapon in use is a
 * Pantera blade; both checks compare strings through normalize. currentWeapon prefers the drawn
 * weapon over the main hand, and isHoldingPantera tests its result.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Shared Pantera access and weapon checks. */
public final class PanteraUtils {
    public static final String ELEMENT_ID = "pantera";

    private PanteraUtils() {
    }

    /**
     * Requires the Resurreccion flag, a race that contains arrancar or hollow after normalizing,
     * and a CurrentResurreccion that normalizes to pantera. For example, a race of Vasto Lorde
     * Hollow becomes vasto_lorde_hollow and passes.
     */
    public static boolean hasPantera(BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null || !vars.Resurreccion) return false;
        String race = normalize(vars.Race);
        if (!race.contains("arrancar") && !race.contains("hollow")) return false;
        return ELEMENT_ID.equals(normalize(vars.CurrentResurreccion));
    }

    public static boolean hasPantera(ServerPlayer player) {
        return hasPantera(BleachcraftModVariables.get(player));
    }

    public static boolean isHoldingPantera(ServerPlayer player) {
        if (player == null) return false;
        ItemStack stack = currentWeapon(player);
        if (stack.isEmpty()) return false;
        // The dedicated Pantera item passes at once. Any other weapon passes if the element
        // derived from its registry entry normalizes to pantera.
        if (stack.getItem() == BleachItems.ZANPAKUTO_PANTERA.get()) return true;
        String derived = CustomZanpakutoData.deriveElementFromWeaponRegistry(stack);
        return ELEMENT_ID.equals(normalize(derived));
    }

    public static ItemStack currentWeapon(ServerPlayer player) {
        if (player == null) return ItemStack.EMPTY;
        // A weapon that is drawn but empty falls back to the main hand.
        if (WeaponDrawStateManager.isDrawn(player.getUUID())) {
            ItemStack drawn = WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
            if (!drawn.isEmpty()) return drawn;
        }
        return player.getMainHandItem();
    }

    /**
     * Trims and lowercases, strips one outer pair of quotes, then turns hyphens and spaces into
     * underscores, so a quoted Los Lobos becomes los_lobos. A lone quote character has length 1,
     * so it is kept.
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
