/*
 * Tracks one bow charge and one shoot pulse as static client state for animation and rendering
 * queries. start() records the charging player, the game tick and a copy of the bow; the getters
 * derive elapsed ticks and progress from that tick and answer only for the matching player.
 * triggerShoot() opens a 10-tick pulse window and increments a token that tells successive shots
 * apart. A new start or shot replaces the previous one.
 */
package net.mcreator.bleachcraft.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class QuincyM1ChargeClient {
    public static final int SHOOT_PULSE_TICKS = 10;
    private static UUID playerId;
    private static long startTick;
    private static ItemStack bowStack = ItemStack.EMPTY;
    private static UUID shootPlayerId;
    private static long shootStartTick;
    private static long shootToken;

    private QuincyM1ChargeClient() {
    }

    public static void start(Player player, ItemStack bow) {
        if (player == null || player.level() == null) return;
        playerId = player.getUUID();
        startTick = player.level().getGameTime();
        // The stack is copied, so later changes to the held item do not alter the stored one.
        bowStack = bow == null ? ItemStack.EMPTY : bow.copy();
    }

    public static void stop() {
        playerId = null;
        startTick = 0L;
        bowStack = ItemStack.EMPTY;
    }

    public static void triggerShoot(Player player) {
        if (player == null || player.level() == null) return;
        shootPlayerId = player.getUUID();
        shootStartTick = player.level().getGameTime();
        shootToken++;
    }

    public static boolean isCharging(Player player) {
        return player != null && playerId != null && playerId.equals(player.getUUID());
    }

    public static boolean isAnimationCharge(Player player) {
        return isCharging(player);
    }

    public static boolean isVisibleCharge(Player player) {
        // Charges shorter than 6 ticks count for animation but are not yet visible.
        return isCharging(player) && getUseDuration(player) >= 6;
    }

    public static int getUseDuration(Player player) {
        if (!isCharging(player) || player.level() == null) return 0;
        // Clamped at 0 when game time is earlier than startTick.
        return (int) Math.max(0L, player.level().getGameTime() - startTick);
    }

    public static float getChargeProgress(Player player) {
        // Progress is linear over 30 ticks: 15 ticks gives 0.5, and 30 or more gives 1.0.
        return Math.min(1.0F, getUseDuration(player) / 30.0F);
    }

    public static ItemStack getBowStack(Player player) {
        return isCharging(player) ? bowStack : ItemStack.EMPTY;
    }

    public static boolean isShootPulseActive(Player player) {
        if (player == null || player.level() == null || shootPlayerId == null || !shootPlayerId.equals(player.getUUID())) return false;
        // Example: a shot at tick 200 is active for ticks 200 through 209.
        return player.level().getGameTime() - shootStartTick < SHOOT_PULSE_TICKS;
    }

    public static long getShootToken(Player player) {
        // 0 means no active pulse; real tokens start at 1 after the first shot.
        return isShootPulseActive(player) ? shootToken : 0L;
    }

    public static boolean isLocalPlayerChargingVisible() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && isVisibleCharge(minecraft.player);
    }
}
