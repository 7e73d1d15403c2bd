/*
 * Tracks, per player UUID on the client, how far a bankai outfit has formed or dissolved and what
 * garment airflow applies, for renderers to query each frame. look drives the state: it checks
 * whether a bankai weapon is shown, moves a Wear record through forming, pending or dissolving,
 * and returns a Look holding a 0..1 form value. gearForm and hidesGear turn that value into a
 * decision about hiding the normal gear. beginForm lets a scheduled start replace the default
 * timing, and setAir and air hold timed airflow. sweepLevel empties both maps when the client
 * level object changes.
 */
package net.mcreator.bleachcraft.client.zangetsu;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuUtils;
import net.mcreator.bleachcraft.client.render.player.GarmentAir;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuMoveFx;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public final class ZangetsuBankaiOutfitClient {

    /**
     * Centre of the forming effect in model pixels; formCentre divides each value by 16 to get
     * block units, e.g. 13.5 becomes 0.84375.
     */
    public static final float[] FORM_CENTRE_PX = {0.0f, 13.5f, -1.5f};
    public static final float FORM_REACH = 1.05f;
    public static final int DEFAULT_FORM_TICKS = 8;
    public static final int REVERT_TICKS = 10;

    /**
     * Extra ticks a scheduled form stays pending past its own end, so look keeps its timing
     * instead of restarting with the default.
     */
    private static final int SCHEDULE_GRACE_TICKS = 60;

    /**
     * gearForm sentinel meaning the gear is drawn normally; it is negative so it cannot clash with
     * a partial form between 0 and 0.999.
     */
    public static final float GEAR_NONE = -1.0f;

    /**
     * gearForm sentinel meaning the gear is not drawn at all; hidesGear tests for it with ==.
     */
    public static final float GEAR_HIDDEN = -2.0f;

    private static final Map<UUID, Wear> WEAR = new HashMap<>();
    private static final Map<UUID, Air> AIR = new HashMap<>();
    private static ClientLevel lastLevel;

    private ZangetsuBankaiOutfitClient() {}

    /**
     * Per-player state changed by look. A NaN formStart means no start time was recorded, and an
     * active look then reports full form; lastForm is where a dissolve starts from.
     */
    private static final class Wear {
        boolean active;
        double formStart = Double.NaN;
        double formTicks = DEFAULT_FORM_TICKS;
        boolean scheduled;
        double dissolveStart = Double.NaN;
        float dissolveFrom = 1.0f;
        float lastForm;
    }

    private record Air(net.mcreator.bleachcraft.client.render.player.GarmentAir flow, long until) {}

    /**
     * Result for one frame. When cut is set (no shader), the outfit only appears from half form;
     * otherwise any positive form is drawn, and values strictly between 0 and 1 count as forming.
     */
    public record Look(float form, boolean cut) {
        public boolean shown() {
            return cut ? form >= 0.5f : form > 0.0f;
        }

        public boolean forming() {
            return !cut && form > 0.0f && form < 1.0f;
        }
    }

    /**
     * Schedules a form at a given game time and cancels any dissolve in progress by clearing
     * dissolveStart. Durations below 1 become 1, which keeps the division in look off zero.
     */
    public static void beginForm(UUID player, long startGameTime, int durationTicks) {
        if (player == null) return;
        sweepLevel();
        Wear wear = WEAR.computeIfAbsent(player, k -> new Wear());
        wear.formStart = startGameTime; // may lie in the future
        wear.formTicks = Math.max(1, durationTicks);
        wear.scheduled = true;
        wear.dissolveStart = Double.NaN;
    }

    public static void setAir(UUID player, net.mcreator.bleachcraft.client.render.player.GarmentAir flow, long untilGameTime) {
        if (player == null) return;
        if (flow == null) {
            AIR.remove(player);
        } else {
            AIR.put(player, new Air(flow, untilGameTime));
        }
    }

    public static void setAir(UUID player, net.mcreator.bleachcraft.client.render.player.GarmentAir flow) {
        setAir(player, flow, Long.MAX_VALUE);
    }

    public static void setWind(UUID player, float up, float out, float swirl, float gust) {
        setAir(player, net.mcreator.bleachcraft.client.render.player.GarmentAir.radial(up, out, swirl, gust));
    }

    public static void clearAir(UUID player) {
        if (player != null) AIR.remove(player);
    }

    /**
     * Expires lazily: once game time passes until, the entry is removed and null is returned. With
     * no level loaded, the entry is returned without the expiry check.
     */
    public static net.mcreator.bleachcraft.client.render.player.GarmentAir air(UUID player) {
        Air air = player == null ? null : AIR.get(player);
        if (air == null) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getGameTime() > air.until()) {
            AIR.remove(player);
            return null;
        }
        return air.flow();
    }

    public static float[] formCentre() {
        return new float[]{FORM_CENTRE_PX[0] / 16.0f, FORM_CENTRE_PX[1] / 16.0f, FORM_CENTRE_PX[2] / 16.0f};
    }

    public static boolean bankaiWeaponShown(Player player) {
        if (player == null || player.isSpectator()) return false;
        return ZangetsuUtils.isZangetsuBankaiWeapon(WeaponSlotClientState.getWeapon(player.getId()))
                || ZangetsuUtils.isZangetsuBankaiWeapon(player.getMainHandItem())
                || ZangetsuUtils.isZangetsuBankaiWeapon(player.getOffhandItem());
    }

    public static Look look(Player player, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (player == null || mc.level == null) return null;
        sweepLevel();

        double now = mc.level.getGameTime() + partial;
        UUID id = player.getUUID();
        boolean active = bankaiWeaponShown(player);

        Wear wear = WEAR.get(id);
        if (wear == null) {
            if (!active) return null;                    // common case: cheap exit, no alloc
            WEAR.put(id, wear = new Wear());
        }

        // A scheduled form stays pending through its window plus the grace period; e.g. formStart
        // 100 and formTicks 8 keep it pending until game time 168.
        boolean pending = wear.scheduled && now < wear.formStart + wear.formTicks + SCHEDULE_GRACE_TICKS;

        // The weapon has just appeared and no schedule covers it, so the default form starts now.
        if (active && !wear.active && !pending) {
            wear.formStart = now;
            wear.formTicks = DEFAULT_FORM_TICKS;
            wear.scheduled = false;
        }
        wear.active = active;

        float form;
        // Progress is the elapsed fraction of formTicks; e.g. formStart 100, formTicks 8 and now
        // 104 give form 0.5.
        if (active || (pending && now >= wear.formStart)) {
            wear.dissolveStart = Double.NaN;
            form = Double.isNaN(wear.formStart) ? 1.0f
                    : (float) Math.clamp((now - wear.formStart) / wear.formTicks, 0.0, 1.0);
            if (!active && now < wear.formStart) form = 0.0f;   // pending form that hasn't started yet
        } else if (pending) {
            // A scheduled form hasn't started yet: show nothing until it begins.
            form = 0.0f;
        } else {
            // Nothing was visible on the last frame, so there is nothing to dissolve; removing the
            // record brings back the cheap early exit.
            if (wear.lastForm <= 0.0f) {
                WEAR.remove(id);
                return null;
            }
            // On the first dissolving frame, the start point is fixed so the fade runs linearly
            // from the last form down to zero over REVERT_TICKS; e.g. from 0.6, five ticks later
            // form is 0.3.
            if (Double.isNaN(wear.dissolveStart)) {
                wear.dissolveStart = now;
                wear.dissolveFrom = wear.lastForm;
            }
            double d = (now - wear.dissolveStart) / (double) REVERT_TICKS;
            if (d >= 1.0) {
                WEAR.remove(id);
                return null;
            }
            form = (float) (wear.dissolveFrom * (1.0 - d));
        }
        wear.lastForm = form;

        // Without the shader, the outfit is drawn as a hard cut instead of a gradual form.
        boolean cut = !shaderActive();
        Look look = new Look(form, cut);
        // This amounts to form > 0, because shown() is never true at zero form.
        return look.shown() || form > 0.0f ? look : null;
    }

    /**
     * Maps the drawn player's look to GEAR_NONE, GEAR_HIDDEN, or a partial value capped at 0.999,
     * so an outfit still forming never equals the hidden sentinel.
     */
    public static float gearForm(UUID owner, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (owner == null || mc.level == null) return GEAR_NONE;
        Player player = ZangetsuMoveFx.drawnPlayer(mc.level, owner);
        Look look = look(player, partial);
        if (look == null || look.form() <= 0.0f) return GEAR_NONE; // no bankai: fully drawn, untouched
        if (look.cut()) return look.form() >= 0.5f ? GEAR_HIDDEN : GEAR_NONE;
        return look.form() >= 1.0f ? GEAR_HIDDEN : Math.clamp(look.form(), 0.0f, 0.999f);
    }

    public static boolean hidesGear(Player player) {
        if (player == null) return false;
        // Uses this frame's partial tick so the result matches what is being rendered.
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        return gearForm(player.getUUID(), partial) == GEAR_HIDDEN;
    }

    /**
     * Runtime failures and missing classes are both treated as no shader support.
     */
    private static boolean shaderActive() {
        try {
            return ReiatsuShaderClient.isActive();
        } catch (RuntimeException | LinkageError e) {
            return false; // no shader support: fall back to the cut path
        }
    }

    /**
     * Stored times are game times of the previous level, so all state is dropped when the level
     * changes, including to or from null.
     */
    private static void sweepLevel() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != lastLevel) {
            lastLevel = level;
            WEAR.clear();
            AIR.clear();
        }
    }

    public static String debug(Player player, float partial) {
        Look look = look(player, partial);
        return look == null ? "none" : String.format(Locale.ROOT, "form=%.2f%s",
                look.form(), look.cut() ? " cut" : "");
    }

    public static void clear() {
        WEAR.clear();
        AIR.clear();
    }
}
