/*
 * Builds Arrancar release blades as custom zanpakuto items and puts them in the player's weapon
 * slot, recording grant state in the player's persistent data. Every release id, whether from
 * player variables or a caller, passes through one normalizer, so the validity check, element id
 * and guard, handle and blade presets all agree on spelling. ensureArrancarWeapon is the main
 * path: it picks a release, builds the blade, stamps owner tags and hands the blade to
 * grantWeaponToSlot. grantWeaponToSlot sets the granted flag and clears the in-progress roll flag,
 * and resetWeaponGrantState removes both flags.
 */
package net.mcreator.bleachcraft;

import java.util.Locale;

import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class RandomZanpakutoGrant {

    /**
     * Persistent-data flags on the player: the grant path sets the first and removes the second,
     * and the reset removes both.
     */
    private static final String NBT_WEAPON_GRANTED = "bc_random_zanpakuto_granted";
    private static final String NBT_ROLL_INPROGRESS = "bc_random_zan_in_progress";

    /**
     * Keys written into the blade's custom data, not onto the player.
     */
    private static final String NBT_OWNER_UUID = "bc_owner_uuid";
    private static final String NBT_OWNER_NAME = "bc_owner_name";

    private RandomZanpakutoGrant() {
    }

    public static void grantWeaponToSlot(ServerPlayer player, ItemStack weapon) {
        if (player == null || weapon == null || weapon.isEmpty()) return;

        // The slot receives a copy, so later changes to the caller's stack do not reach the slot.
        BleachInventoryService.setWeaponSlot(player, weapon.copy());

        player.getPersistentData().putBoolean(NBT_WEAPON_GRANTED, true);
        player.getPersistentData().remove(NBT_ROLL_INPROGRESS);
    }

    public static void ensureArrancarWeapon(ServerPlayer player) {
        if (player == null) return;
        // Fallback release when the player has no variables or their current resurreccion is not
        // one of the seven recognized ids.
        String releaseId = "pantera";
        var vars = BleachcraftModVariables.get(player);
        if (vars != null && isValidArrancarRelease(vars.CurrentResurreccion)) {
            releaseId = normalizeArrancarRelease(vars.CurrentResurreccion);
        }
        ItemStack blade = createCustomArrancarBlade(releaseId);
        if (blade.isEmpty()) return;

        // Owner tags go on before the grant because the slot gets a copy, and stamping afterwards
        // would only change this local stack.
        bindOwner(player, blade);
        grantWeaponToSlot(player, blade);
    }

    public static void resetWeaponGrantState(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().remove(NBT_WEAPON_GRANTED);
        player.getPersistentData().remove(NBT_ROLL_INPROGRESS);
    }

    public static boolean isValidArrancarRelease(String raw) {
        // Normalizing first lets spellings such as "LosLobos" or a quoted "Los-Lobos" count as the
        // los_lobos release.
        String normalized = normalizeArrancarRelease(raw);
        return "los_lobos".equals(normalized)
                || "arrogante".equals(normalized)
                || "pantera".equals(normalized)
                || "tiburon".equals(normalized)
                || "tigre".equals(normalized)
                || "giralda".equals(normalized)
                || "murcielago".equals(normalized);
    }

    public static ItemStack createArrancarBlade(String releaseId) {
        return createCustomArrancarBlade(releaseId);
    }

    private static ItemStack createCustomArrancarBlade(String releaseId) {
        String normalized = normalizeArrancarRelease(releaseId);
        // An unknown id yields ItemStack.EMPTY, which ensureArrancarWeapon treats as nothing to
        // grant.
        if (!isValidArrancarRelease(normalized)) return ItemStack.EMPTY;

        ItemStack blade = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
        String customElement = toCustomArrancarElementId(normalized);
        CustomZanpakutoData.initializeNew(blade, customElement);
        CustomZanpakutoData.setElementId(blade, customElement);
        CustomZanpakutoData.setGuardPreset(blade, guardPresetForArrancarRelease(normalized));
        CustomZanpakutoData.setHandlePreset(blade, handlePresetForArrancarRelease(normalized));
        CustomZanpakutoData.setBladePreset(blade, bladePresetForArrancarRelease(normalized));
        CustomZanpakutoData.rerollGuardColor(blade);
        CustomZanpakutoData.rerollHandleColor(blade);
        return blade;
    }

    private static void bindOwner(ServerPlayer player, ItemStack weapon) {
        CustomZanpakutoData.putCustomString(weapon, NBT_OWNER_UUID, player.getUUID().toString());
        CustomZanpakutoData.putCustomString(weapon, NBT_OWNER_NAME, player.getName().getString());
    }

    private static String normalizeArrancarRelease(String raw) {
        if (raw == null) return "";
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        // One pair of surrounding double quotes is stripped, then the rest is trimmed and
        // lowercased again; a quoted "Los-Lobos" becomes los-lobos here and los_lobos after the
        // next step.
        if (normalized.length() >= 2 && normalized.startsWith("\"") && normalized.endsWith("\"")) {
            normalized = normalized.substring(1, normalized.length() - 1).trim().toLowerCase(Locale.ROOT);
        }
        normalized = normalized.replace('-', '_').replace(' ', '_');
        return "loslobos".equals(normalized) ? "los_lobos" : normalized;
    }

    private static String toCustomArrancarElementId(String releaseId) {
        String normalized = normalizeArrancarRelease(releaseId);
        // Release ids use the underscore form, but the element id uses loslobos; every other
        // release id is used unchanged.
        return "los_lobos".equals(normalized) ? "loslobos" : normalized;
    }

    /**
     * Only los_lobos, pantera and tiburon have their own presets here and in the two switches
     * below; arrogante, tigre, giralda and murcielago get the sakanade parts.
     */
    private static String guardPresetForArrancarRelease(String releaseId) {
        return switch (normalizeArrancarRelease(releaseId)) {
            case "los_lobos" -> "loslobos_guard";
            case "pantera" -> "pantera_guard";
            case "tiburon" -> "tiburon_guard";
            default -> "sakanade_guard";
        };
    }

    private static String handlePresetForArrancarRelease(String releaseId) {
        return switch (normalizeArrancarRelease(releaseId)) {
            case "los_lobos" -> "loslobos_handle";
            case "pantera" -> "pantera_handle";
            case "tiburon" -> "tiburon_handle";
            default -> "sakanade_handle";
        };
    }

    private static String bladePresetForArrancarRelease(String releaseId) {
        return switch (normalizeArrancarRelease(releaseId)) {
            case "los_lobos" -> "loslobos_blade";
            case "pantera" -> "pantera_blade";
            case "tiburon" -> "tiburon_blade";
            default -> "sakanade_blade";
        };
    }
}
