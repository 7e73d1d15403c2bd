/*
 * Keeps the client-side portal cooldown as an absolute game-time deadline plus its full length,
 * and maps the player's Race variable to a portal type for the HUD. setCooldownTicks stores the
 * deadline from the current level time, and getRemainingTicks works the remainder out from that
 * deadline on each call, so nothing counts down per tick. clientTick clears the stored values when
 * there is no level or player.
 */
package net.mcreator.bleachcraft.client.portal;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.portal.PortalType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class PortalHudState {
    /**
     * At game time 1000, setCooldownTicks(100) stores 1100; at 1040 the remaining count is 60, and
     * from 1100 on it is 0.
     */
    private static long cooldownExpireGameTime;
    private static int cooldownTotalTicks;

    private PortalHudState() {}

    public static void setCooldownTicks(int ticks) {
        Minecraft minecraft = Minecraft.getInstance();
        // Negative input is treated as no cooldown.
        int safeTicks = Math.max(0, ticks);

        // Without a level there is no game time to anchor the deadline, so the cooldown is cleared
        // instead.
        if (minecraft == null || minecraft.level == null) {
            clear();
            return;
        }

        cooldownExpireGameTime = minecraft.level.getGameTime() + safeTicks;
        cooldownTotalTicks = safeTicks;
    }

    public static int getRemainingTicks() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return 0;
        }
        long remaining = cooldownExpireGameTime - minecraft.level.getGameTime();
        // Past the deadline the result stays 0 rather than going negative.
        return remaining > 0L ? (int) remaining : 0;
    }

    /**
     * The full length of the last cooldown set, kept so a display can compare the remainder
     * against it.
     */
    public static int getTotalCooldownTicks() {
        return cooldownTotalTicks;
    }

    /**
     * True only for races that map to a portal type; any other or missing Race hides the HUD.
     */
    public static boolean shouldRender(LocalPlayer player) {
        return player != null && getPortalType(player) != null;
    }

    public static String getPortalLabel(LocalPlayer player) {
        PortalType type = getPortalType(player);
        return type == null ? "" : type.getDisplayName();
    }

    public static void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            clear();
        }
    }

    private static void clear() {
        cooldownExpireGameTime = 0L;
        cooldownTotalTicks = 0;
    }

    /**
     * A missing player variables object counts as an empty race, which falls to the default and
     * gives null.
     */
    private static PortalType getPortalType(LocalPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        String race = vars == null ? "" : normalize(vars.Race);

        return switch (race) {
            case "shinigami", "vizard" -> PortalType.SENKAIMON;
            case "quincy" -> PortalType.SHADOWS;
            case "hollow", "arrancar" -> PortalType.GARGANTA;
            default -> null;
        };
    }

    /**
     * Quotes are stripped and case folded before matching, and vizard is checked before hollow and
     * shinigami, and arrancar before hollow, so "Arrancar Hollow" maps to arrancar; unmatched text
     * is returned as is and later yields no portal type.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }

        String normalized = value
                .replace("\"", "")
                .trim()
                .toLowerCase(Locale.ROOT);

        if (normalized.contains("vizard")) return "vizard";
        if (normalized.contains("arrancar")) return "arrancar";
        if (normalized.contains("hollow")) return "hollow";
        if (normalized.contains("quincy")) return "quincy";
        if (normalized.contains("shinigami")) return "shinigami";

        return normalized;
    }

}
