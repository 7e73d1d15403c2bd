/*
 * Holds the latest ranged-weapon HUD values sent for the local player and exposes them to HUD
 * drawing. update() clamps counts to zero or more and bloom to 0..1, and stamps the current tick.
 * The HUD counts as visible only with a non-empty profile id updated within the last 60 ticks.
 * clear() blanks the profile, so the HUD hides at once.
 */
package net.mcreator.bleachcraft.client;

import net.minecraft.client.Minecraft;

public final class QuincyRangedHudClient {
    private static String profileId = "";
    private static int ammo;
    private static int maxAmmo;
    private static int reloadRemaining;
    private static int reloadTotal;
    private static float bloom;
    private static boolean firing;
    private static boolean reloading;
    /**
     * Long.MIN_VALUE means never updated; ticksSinceUpdate reports that as Long.MAX_VALUE, so the
     * HUD stays hidden.
     */
    private static long lastUpdateTick = Long.MIN_VALUE;

    private QuincyRangedHudClient() {
    }

    public static void update(String id, int ammoValue, int maxAmmoValue, int reloadRemainingTicks,
                              int reloadTotalTicks, float bloomValue, boolean firingValue, boolean reloadingValue) {
        profileId = id == null ? "" : id;
        ammo = Math.max(0, ammoValue);
        maxAmmo = Math.max(0, maxAmmoValue);
        reloadRemaining = Math.max(0, reloadRemainingTicks);
        reloadTotal = Math.max(0, reloadTotalTicks);
        bloom = Math.max(0.0F, Math.min(1.0F, bloomValue));
        firing = firingValue;
        reloading = reloadingValue;
        lastUpdateTick = currentTick();
    }

    public static void clear() {
        update("", 0, 0, 0, 0, 0.0F, false, false);
    }

    public static boolean isVisible() {
        return !profileId.isEmpty() && ticksSinceUpdate() <= 60L;
    }

    public static boolean hasAmmo() {
        return isVisible() && maxAmmo > 0;
    }

    public static String getProfileId() {
        return profileId;
    }

    public static int getAmmo() {
        return ammo;
    }

    public static int getMaxAmmo() {
        return maxAmmo;
    }

    public static float getReloadProgress() {
        if (reloadTotal <= 0) return 0.0F;
        // Example: 15 of 40 ticks remaining gives 1 - 0.375 = 0.625; remaining above total clamps
        // to 0, and a zero total returns 0.
        return 1.0F - Math.min(1.0F, (float) reloadRemaining / reloadTotal);
    }

    public static float getBloom() {
        return bloom;
    }

    public static boolean isFiring() {
        return firing;
    }

    public static boolean isReloading() {
        return reloading;
    }

    private static long ticksSinceUpdate() {
        if (lastUpdateTick == Long.MIN_VALUE) return Long.MAX_VALUE;
        // Clamped at 0 when the tick source runs backwards, such as when switching between level
        // time and the wall-clock fallback.
        return Math.max(0L, currentTick() - lastUpdateTick);
    }

    private static long currentTick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level, wall-clock milliseconds divided by 50 give 20 ticks per second, the
        // same rate as game ticks.
        return minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : System.currentTimeMillis() / 50L;
    }
}
