/*
 * Tracks per-player client state for a bankai outfit that forms over a tick ramp while the bankai
 * weapon is shown and dissolves after it goes, plus a per-player garment airflow that can expire.
 * beginForm lets a caller schedule the start of the ramp. look() advances the state on each call
 * and returns a Look with a form from 0 to 1, which gearForm and hidesGear turn into how the
 * wearer's own gear draws. Both maps are keyed by UUID and emptied whenever the client level
 * object changes.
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
     * Given in model pixels; formCentre divides by 16 for blocks, so 13.5 becomes 0.84375.
     */
    public static final float[] FORM_CENTRE_PX = {0f, 13.5f, -1.5f};

    public static final float FORM_REACH = 1.05f;

    public static final int DEFAULT_FORM_TICKS = 12;

    public static final int REVERT_TICKS = 10;

    private static final int SCHEDULE_GRACE_TICKS = 60;

    public static final float GEAR_NONE = -1f;
    public static final float GEAR_HIDDEN = -2f;

    /**
     * A NaN formStart reads as fully formed; a NaN dissolveStart means no dissolve is running, and
     * dissolveFrom is the form the dissolve starts from.
     */
    private static final class Wear {
        boolean active;          double formStart = Double.NaN;
        double  formTicks = DEFAULT_FORM_TICKS;
        boolean scheduled;
        double  dissolveStart = Double.NaN;
        float   dissolveFrom = 1f;
        float   lastForm;        // last computed form, for dissolving when we stop knowing
    }

    private static final Map<UUID, Wear> WEAR = new HashMap<>();

    private static final class Air {
        final GarmentAir flow;
        /**
         * Expiry is checked lazily in air(), which removes the entry once the game time passes it.
         */
        final long until;    // absolute game tick; stale values fall away on their own
        Air(GarmentAir flow, long until) { this.flow = flow; this.until = until; }
    }

    private static final Map<UUID, Air> AIR = new HashMap<>();

    /**
     * Compared by identity in sweepLevel to notice a level change.
     */
    private static ClientLevel lastLevel;

    private ZangetsuBankaiOutfitClient() {}

    /**
     * Sweeping first means a pending level change clears the maps now and not on the next look,
     * which would wipe this schedule. Durations below 1 become 1.
     */
    public static void beginForm(UUID player, long startGameTime, int durationTicks) {
        if (player == null) return;
        sweepLevel();
        Wear w = WEAR.computeIfAbsent(player, k -> new Wear());
        w.formStart = startGameTime;
        w.formTicks = Math.max(1, durationTicks);
        w.scheduled = true;
        w.dissolveStart = Double.NaN;
    }

    /**
     * A null flow removes the entry.
     */
    public static void setAir(UUID player, GarmentAir flow, long untilGameTime) {
        if (player == null) return;
        if (flow == null) AIR.remove(player);
        else AIR.put(player, new Air(flow, untilGameTime));
    }

    public static void setAir(UUID player, GarmentAir flow) {
        setAir(player, flow, Long.MAX_VALUE);
    }

    public static void setWind(UUID player, float up, float out, float swirl, float gust) {
        setAir(player, GarmentAir.radial(up, out, swirl, gust));
    }

    public static void clearAir(UUID player) {
        if (player != null) AIR.remove(player);
    }

    /**
     * With no level loaded the expiry is not checked and the flow is returned as it is.
     */
    public static GarmentAir air(UUID player) {
        Air a = player == null ? null : AIR.get(player);
        if (a == null) return null;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level != null && mc.level.getGameTime() > a.until) {
            AIR.remove(player);
            return null;
        }
        return a.flow;
    }

    public static float[] formCentre() {
        return new float[] {FORM_CENTRE_PX[0] / 16f, FORM_CENTRE_PX[1] / 16f, FORM_CENTRE_PX[2] / 16f};
    }

    /**
     * Spectators never count; otherwise the weapon slot and both hands are checked.
     */
    public static boolean bankaiWeaponShown(Player p) {
        if (p == null || p.isSpectator()) return false;
        return ZangetsuUtils.isZangetsuBankaiWeapon(WeaponSlotClientState.getWeapon(p.getId()))
                || ZangetsuUtils.isZangetsuBankaiWeapon(p.getMainHandItem())
                || ZangetsuUtils.isZangetsuBankaiWeapon(p.getOffhandItem());
    }

    /**
     * In cut mode the outfit shows only from form 0.5; forming is true only while a smooth ramp is
     * under way.
     */
    public record Look(float form, boolean cut) {
        public boolean shown() { return cut ? form >= 0.5f : form > 0f; }
        public boolean forming() { return !cut && form > 0f && form < 1f; }
    }

    /**
     * Returns null when there is nothing to draw. Each call mutates the Wear entry, starting ramps
     * and dissolves or removing it.
     */
    public static Look look(Player p, float partialTick) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (p == null || mc.level == null) return null;
        sweepLevel();
        double now = mc.level.getGameTime() + partialTick;
        UUID id = p.getUUID();

        boolean active = bankaiWeaponShown(p);
        Wear w = WEAR.get(id);
        if (w == null) {
            if (!active) return null;   // not worn and nothing scheduled
            WEAR.put(id, w = new Wear());
        }
        // A schedule stays pending until 60 ticks after its ramp ends: start 1000 with 12 ticks
        // pends until 1072.
        boolean pending = w.scheduled && now < w.formStart + w.formTicks + SCHEDULE_GRACE_TICKS;
        // The weapon appearing with no pending schedule starts the default ramp at this moment.
        if (active && !w.active && !pending) {
            w.formStart = now;
            w.formTicks = DEFAULT_FORM_TICKS;
            w.scheduled = false;
        }
        w.active = active;

        float form;
        // Ramp fraction: start 1000 over 12 ticks gives 0.5 at 1006 and 1 from 1012 on.
        if (active || (pending && now >= w.formStart)) {
            w.dissolveStart = Double.NaN;
            form = Double.isNaN(w.formStart) ? 1f
                    : (float) Math.clamp((now - w.formStart) / w.formTicks, 0.0, 1.0);
            if (!active && now < w.formStart) form = 0f; // scheduled; hasn't formed yet
        } else if (pending) {
            form = 0f;
        } else {
            // Dissolves linearly from the last form over REVERT_TICKS: from 1, 5 ticks in gives
            // 0.5. The entry is removed at the end, or at once if nothing was showing.
            if (w.lastForm <= 0f) { WEAR.remove(id); return null; }
            if (Double.isNaN(w.dissolveStart)) { w.dissolveStart = now; w.dissolveFrom = w.lastForm; }
            double d = (now - w.dissolveStart) / REVERT_TICKS;
            if (d >= 1.0) { WEAR.remove(id); return null; }
            form = (float) (w.dissolveFrom * (1.0 - d));
        }
        w.lastForm = form;

        boolean cut = !shaderActive();   // shader gone -> hard cut: no ramp, no half-forms
        Look look = new Look(form, cut);
        // Null when the form is 0, as while a schedule waits for its start.
        return look.shown() || form > 0f ? look : null;
    }

    // GEAR_HIDDEN once the outfit fully covers the gear, GEAR_NONE while the
    // gear draws normally, otherwise the partial form while it ramps.
    public static float gearForm(UUID owner, float partialTick) {
        // A null player from drawnPlayer makes look return null, which gives GEAR_NONE.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (owner == null || mc.level == null) return GEAR_NONE;
        Player p = ZangetsuMoveFx.drawnPlayer(mc.level, owner);
        Look look = look(p, partialTick);
        if (look == null || look.form() <= 0f) return GEAR_NONE;
        if (look.cut()) // the same binary its pixels follow: gone, or loose
            return look.form() >= 0.5f ? GEAR_HIDDEN : GEAR_NONE;
        // Clamped strictly below 1 so a partial form never reads as fully hidden.
        return look.form() >= 1f ? GEAR_HIDDEN : Math.clamp(look.form(), 0f, 0.999f);
    }

    public static boolean hidesGear(Player p) {
        if (p == null) return false;
        // Calls look, so checking this also advances that player's form state.
        float pt = net.minecraft.client.Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);
        return gearForm(p.getUUID(), pt) == GEAR_HIDDEN;
    }

    /**
     * Any runtime or linkage error counts as no shader, which puts look in hard-cut mode.
     */
    private static boolean shaderActive() {
        try {
            return ReiatsuShaderClient.isActive();
        } catch (RuntimeException | LinkageError e) {
            return false;   // shader unavailable
        }
    }

    private static void sweepLevel() {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level != lastLevel) {
            lastLevel = level;
            WEAR.clear();
            AIR.clear();
        }
    }

    public static String debug(Player p, float partialTick) {
        Look look = look(p, partialTick);
        return look == null
                ? "none"
                : String.format(java.util.Locale.ROOT, "form=%.2f%s",
                look.form(), look.cut() ? " cut" : "");
    }

    public static void clear() {
        WEAR.clear();
        AIR.clear();
    }

    /**
     * Unlike clear, also forgets the level, so the next sweep records the current level and clears
     * again.
     */
    public static void forgetLevel() {
        lastLevel = null;
        WEAR.clear();
        AIR.clear();
    }
}
