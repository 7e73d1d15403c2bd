/*
 * Holds the shared checks for whether a player has the Los Lobos resurreccion and whether they
 * hold a Los Lobos weapon. The held weapon is taken from the drawn-weapon state first and the main
 * hand second. Race and resurreccion strings are compared only after normalize.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Shared Los Lobos predicates for the resurreccion and the gun/sword mode. */
public final class LosLobosUtils {
    public static final String ELEMENT_ID = "los_lobos";

    private LosLobosUtils() {
    }

    public static boolean hasLosLobos(BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null) return false;
        // All three checks must pass: the Resurreccion flag, a race containing "arrancar" or
        // "hollow", and the current resurreccion normalizing to "los_lobos".
        if (!vars.Resurreccion) return false;
        String race = normalize(vars.Race);
        if (!race.contains("arrancar") && !race.contains("hollow")) return false;
        return ELEMENT_ID.equals(normalize(vars.CurrentResurreccion));
    }

    public static boolean hasLosLobos(ServerPlayer sp) {
        return hasLosLobos(BleachcraftModVariables.get(sp));
    }

    /** Checks the held weapon only; no inventory writes here. */
    public static boolean isHoldingLosLobos(ServerPlayer sp) {
        if (sp == null) return false;
        ItemStack stack = currentWeapon(sp);
        if (stack.isEmpty()) return false;
        // The three Los Lobos items match directly. Any other weapon passes only if its derived
        // element normalizes to "los_lobos".
        if (stack.getItem() == BleachItems.RESURRECCION_LOS_LOBOS_GUN.get()
                || stack.getItem() == BleachItems.COLMILLO_LOS_LOBOS_SWORD.get()
                || stack.getItem() == BleachItems.ZANPAKUTO_LOS_LOBOS.get()) return true;
        String derived = CustomZanpakutoData.deriveElementFromWeaponRegistry(stack);
        return ELEMENT_ID.equals(normalize(derived));
    }

    public static boolean isHoldingSword(ServerPlayer sp) {
        if (sp == null) return false;
        ItemStack stack = currentWeapon(sp);
        return !stack.isEmpty() && stack.getItem() == BleachItems.COLMILLO_LOS_LOBOS_SWORD.get();
    }

    public static ItemStack currentWeapon(ServerPlayer sp) {
        if (sp == null) return ItemStack.EMPTY;
        // A drawn weapon takes precedence over the main hand. A drawn state holding an empty stack
        // falls through to the main-hand item.
        if (WeaponDrawStateManager.isDrawn(sp.getUUID())) {
            ItemStack drawn = WeaponDrawStateManager.getDrawnWeapon(sp.getUUID());
            if (!drawn.isEmpty()) return drawn;
        }
        return sp.getMainHandItem();
    }

    public static String normalize(String raw) {
        if (raw == null) return "";
        String out = raw.trim().toLowerCase(Locale.ROOT);
        // The length check keeps a lone quote character as it is. Trimming happens before the
        // quotes are removed, so spaces inside the quotes are kept and become underscores.
        if (out.startsWith("\"") && out.endsWith("\"") && out.length() >= 2)
            out = out.substring(1, out.length() - 1);
        out = out.replace('-', '_').replace(' ', '_');
        // For example, "\"Los Lobos\"" becomes "los lobos", then "los_lobos". Input "LosLobos"
        // becomes "loslobos", which is mapped to ELEMENT_ID.
        return "loslobos".equals(out) ? ELEMENT_ID : out;
    }
}
