/*
 * Answers server-side questions about whether a player has unlocked or is holding the Nozarashi
 * zanpakuto. Unlock checks read the player's stored variables (Shikai flag, race, current shikai
 * name, ModeUnlocked), while the holding checks inspect the main-hand stack by item identity,
 * registry key or custom zanpakuto data. String fields are compared after normalize, so case,
 * surrounding quotes, hyphens and spaces do not matter.
 */
package net.mcreator.bleachcraft.ability.nozarashi;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class NozarashiUtils {
    public static final String ELEMENT_ID = "nozarashi";
    public static final String ID_SHIKAI = "bleachcraft:shikai_nozarashi";
    public static final String ID_BANKAI = "bleachcraft:bankai_nozarashi";

    private NozarashiUtils() {
    }

    public static boolean hasNozarashi(BleachcraftModVariables.PlayerVariables variables) {
        // Race and the Shikai flag are checked first, so a matching CurrentShikai alone is not
        // enough.
        if (!hasShinigamiShikaiUnlocked(variables)) return false;
        return ELEMENT_ID.equals(normalize(variables.CurrentShikai));
    }

    public static boolean hasShikaiUnlocked(ServerPlayer player) {
        return hasShinigamiShikaiUnlocked(BleachcraftModVariables.get(player));
    }

    public static boolean hasBankaiUnlocked(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // Bankai unlock is read only from ModeUnlocked; race and the Shikai flag are not consulted
        // here.
        return variables != null && variables.ModeUnlocked;
    }

    public static boolean isHoldingNozarashi(ServerPlayer player) {
        if (player == null) return false;
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) return false;
        // Fast path for the two dedicated items; any other stack falls through to custom zanpakuto
        // data, where it must both derive to the nozarashi element and be in released form.
        if (stack.getItem() == BleachItems.SHIKAI_NOZARASHI.get() || stack.getItem() == BleachItems.BANKAI_NOZARASHI.get()) return true;
        String derived = CustomZanpakutoData.deriveElementFromWeaponRegistry(stack);
        return ELEMENT_ID.equals(normalize(derived)) && CustomZanpakutoData.isReleasedForm(stack);
    }

    public static boolean isHoldingNozarashiBankai(ServerPlayer player) {
        if (player == null) return false;
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) return false;
        if (stack.getItem() == BleachItems.BANKAI_NOZARASHI.get()) return true;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && ID_BANKAI.equals(id.toString());
    }

    public static boolean hasShinigamiShikaiUnlocked(BleachcraftModVariables.PlayerVariables variables) {
        // Null variables count as locked.
        if (variables == null || !variables.Shikai) return false;
        String race = normalize(variables.Race);
        return "shinigami".equals(race) || "vizard".equals(race);
    }

    public static String normalize(String raw) {
        if (raw == null) return "";
        String out = raw.trim().toLowerCase(Locale.ROOT);
        // The length guard keeps a lone quote character, which both starts and ends with a quote,
        // from being cut to an invalid substring range.
        if (out.startsWith("\"") && out.endsWith("\"") && out.length() >= 2) out = out.substring(1, out.length() - 1);
        // Example: Shinigami with a trailing space becomes shinigami, and Custom-Name Blade
        // becomes custom_name_blade.
        return out.replace('-', '_').replace(' ', '_');
    }
}
