/*
 * Runs La Estocada, a two-press kendo move for players and NPCs that keeps its anchor state in the
 * caster's persistent NBT between presses. The first press spends Rei and stores the anchor
 * position, yaw, slot and recast window. It then schedules a timeline of cues, the forward route
 * and a pierce check on each tick, and closes with a cooldown at ANCHOR_GONE_AT. A second press
 * inside the window runs recast, which teleports the caster back to the anchor and closes without
 * a cooldown. For NPCs, useNpc schedules the return itself. clearRuntimeState cancels pending work
 * and closes any open anchor.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoCues;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.ability.kendo.KendoHitGeometry;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>La Estocada</b>. Primera pulsación (16 Rei): planta la espada en el sitio como ancla y avanza
 * en línea recta, empalando al primer objetivo que encuentre en la línea. El ancla dura 4.2 s; al
 * expirar, se cierra y el slot entra en cooldown. Segunda pulsación mientras el ancla está abierta:
 * regresa al ancla y la cierra sin cooldown.
 */
public final class ArrancarLaEstocada {
    static final String MOVE = "la_estocada";
    static final double REI_COST = 16.0;
    static final float DAMAGE = 20.0F;
    static final int COOLDOWN_TICKS = 300;
    static final String CLIP = "arrancar_kendo_la_estocada";
    static final int CLIP_TICKS = 19; // clip completo, 0.95 s a 20 tps
    static final String CLIP_RETURN = "arrancar_kendo_la_estocada_return";
    static final int RETURN_CLIP_TICKS = 12;

    /**
     * Route table handed to ArrancarKendoKit.route. The same table sets routeEndTick, the last
     * tick of the pierce checks.
     */
    static final double[][] THRUST = {
            {0.2, 0.2, 8.0},
    };
    /**
     * Timing constants are in seconds, as the t / 20.0 conversion in the pierce loop shows.
     * ARRIVE_AT opens the recast window and ANCHOR_GONE_AT closes it.
     */
    static final double SONIDO_AT = 0.20;
    static final double PIERCE_AT = 0.25;
    static final double ARRIVE_AT = 0.40;
    static final double TETHER_AT = 0.40;
    static final double ANCHOR_GONE_AT = 4.20;
    static final float SWORD_HOLD = 4.0F;
    static final float TETHER_HOLD = 3.8F;
    static final double TETHER_HILT = 0.625;
    static final double REACH = 1.5;       // alcance más allá del punto de llegada
    static final double HALF_WIDTH = 0.75; // media anchura del corredor de impacto
    static final double STEP_UP = 1.0;
    static final double TEAR_AHEAD = 0.6;
    static final float TEAR_SCALE = 0.8F;
    static final float REEL_SECONDS = 0.12F;
    static final double OUT_AT = 0.12;
    /**
     * These keys live in the entity's persistent data, so the anchor survives between presses.
     * close removes all of them together.
     */
    private static final String NBT_OPEN = "bc_ak_estocada_open";
    private static final String NBT_X = "bc_ak_estocada_x";
    private static final String NBT_Y = "bc_ak_estocada_y";
    private static final String NBT_Z = "bc_ak_estocada_z";
    private static final String NBT_YAW = "bc_ak_estocada_yaw";
    private static final String NBT_FROM = "bc_ak_estocada_from";
    private static final String NBT_UNTIL = "bc_ak_estocada_until";
    private static final String NBT_SLOT = "bc_ak_estocada_slot";
    /** Ticks tras la estocada en los que el NPC regresa al ancla. */
    static final int NPC_REEL_TICK = 30;

    private ArrancarLaEstocada() {
    }

    /**
     * Returns 0 when nothing happens (no server level or not enough Rei), 1 for a new thrust, and
     * 2 for a recast. A press while the anchor is open but outside the recast window also returns
     * 1 and does nothing, and it spends no Rei.
     */
    public static int tryUse(ServerPlayer player, int slot1to9) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return 0;
        if (anchorOpen(player)) return canRecast(player) ? recast(player, level) : 1;

        if (!ArrancarKendoKit.spendRei(player, REI_COST)) return 0;
        return thrust(player, level, slot1to9);
    }

    /**
     * An NPC whose anchor is still inside its lifetime cannot cast again. A stale anchor is closed
     * without a cooldown first. Slot 0 is passed, so close never starts a cooldown for NPCs.
     */
    public static boolean useNpc(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel level)) return false;
        if (anchorOpen(caster)) {
            if (level.getGameTime() < caster.getPersistentData().getLong(NBT_UNTIL).orElse(Long.MIN_VALUE)) return false;
            close(caster, false);
        }
        thrust(caster, level, 0);
        // Tras NPC_REEL_TICK ticks regresa al ancla si aún puede; si no, cierra el ancla.
        long cast = ArrancarKendoKit.current(caster, MOVE);
        // Busy covers the wait until the scheduled return plus the return's own out time. That
        // keeps the NPC from starting other actions before the reel.
        ArrancarKendoKit.busy(caster, NPC_REEL_TICK + ArrancarKendoKit.tick(OUT_AT) + 1);
        ArrancarKendoKit.later(level, NPC_REEL_TICK, () -> {
            // The captured cast id guards against a newer La Estocada cast having replaced this
            // one. In that case the delayed return does nothing.
            if (ArrancarKendoKit.current(caster, MOVE) != cast) return;
            if (ArrancarKendoKit.live(caster, level, MOVE, cast) && canRecast(caster)) recast(caster, level);
            else close(caster, false);
        });
        return true;
    }

    // ===== Ida =====

    private static int thrust(LivingEntity player, ServerLevel level, int slot1to9) {
        // The anchor is the caster's position at the moment of the press. The recast window runs
        // from now + tick(ARRIVE_AT) to now + tick(ANCHOR_GONE_AT).
        long cast = ArrancarKendoKit.begin(player, MOVE);
        float yaw = ArrancarKendoKit.aimYaw(player);
        Vec3 anchor = player.position();
        Vec3 ahead = ArrancarKendoKit.forward(yaw);
        long now = level.getGameTime();

        CompoundTag nbt = player.getPersistentData();
        nbt.putBoolean(NBT_OPEN, true);
        nbt.putDouble(NBT_X, anchor.x);
        nbt.putDouble(NBT_Y, anchor.y);
        nbt.putDouble(NBT_Z, anchor.z);
        nbt.putFloat(NBT_YAW, yaw);
        nbt.putLong(NBT_FROM, now + ArrancarKendoKit.tick(ARRIVE_AT));
        nbt.putLong(NBT_UNTIL, now + ArrancarKendoKit.tick(ANCHOR_GONE_AT));
        nbt.putInt(NBT_SLOT, slot1to9);

        ArrancarKendoKit.busy(player, ArrancarKendoKit.tick(ARRIVE_AT) + 1);
        ArrancarKendoKit.playClip(player, CLIP, CLIP_TICKS);
        ArrancarKendoKit.face(player, yaw, CLIP_TICKS);
        ArrancarKendoKit.freeze(player, ArrancarKendoKit.tick(ARRIVE_AT) + 1);

        ArrancarKendoKit.Timeline timeline = new ArrancarKendoKit.Timeline();
        timeline.at(SONIDO_AT, d -> {
            ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_ESTOCADA_VANISH).at(anchor).yaw(yaw).delay(d).send();
            ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_ESTOCADA_WAKE).at(anchor).yaw(yaw).delay(d).send();
            ArrancarKendoCues.plant(player, anchor, yaw, SWORD_HOLD);
            ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_ESTOCADA_PLANT).at(anchor).yaw(yaw).delay(d).send();
            ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_ESTOCADA_SWORD).at(anchor).yaw(yaw).hold(SWORD_HOLD).delay(d).send();
        });
        ArrancarKendoKit.route(timeline, THRUST, player, ahead, STEP_UP);
        // Cada tick del tramo busca un objetivo hasta que el primero queda empalado.
        boolean[] pierced = {false};
        for (int t = ArrancarKendoKit.tick(SONIDO_AT) + 1; t <= ArrancarKendoKit.routeEndTick(THRUST); t++) {
            // The delay makes hit effects line up with PIERCE_AT. For example, a check at t = 4
            // gets 0.25 - 0.20 = 0.05 s of delay, and from t = 5 onward it clamps to 0.
            float d = Math.max(0.0F, (float) (PIERCE_AT - t / 20.0));
            timeline.on(t, () -> { if (!pierced[0]) pierced[0] = pierce(player, level, anchor, ahead, yaw, d); });
        }

        timeline.at(ARRIVE_AT, d -> ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_ESTOCADA_ARRIVE)
                .at(player.position()).yaw(yaw).delay(d).send());
        timeline.at(TETHER_AT, d -> ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_ESTOCADA_TETHER)
                .at(anchor).yaw(yaw).link(anchor.add(0.0, TETHER_HILT, 0.0)).hold(TETHER_HOLD).delay(d).send());
        // Natural expiry is the only path that closes with a cooldown. A recast closes before this
        // and clears the slot, so a later close call starts no cooldown.
        timeline.on(ArrancarKendoKit.tick(ANCHOR_GONE_AT), () -> close(player, true));
        // Every timeline step is gated by ArrancarKendoKit.live for this cast id.
        timeline.start(level, () -> ArrancarKendoKit.live(player, level, MOVE, cast));
        return 1;
    }

    private static boolean pierce(LivingEntity player, ServerLevel level, Vec3 anchor, Vec3 ahead,
                                   float yaw, float delay) {
        // Corredor desde el ancla hasta la posición actual más el alcance; gana el objetivo más
        // cercano al ancla a lo largo de la línea.
        Vec3 dest = player.position();
        // The corridor length is how far the caster has moved along the aim direction on the
        // ground plane, clamped at 0, plus REACH. For example, 6 blocks forward gives 7.5. The
        // vertical band spans both anchor and caster heights plus the caster's height, padded 0.25
        // each way.
        double length = Math.max(0.0, (dest.x - anchor.x) * ahead.x + (dest.z - anchor.z) * ahead.z)
                + REACH;
        double minY = Math.min(anchor.y, dest.y) - 0.25;
        double maxY = Math.max(anchor.y, dest.y) + player.getBbHeight() + 0.25;
        AABB search = ArrancarKendoKit.searchBox(anchor, ahead, length, HALF_WIDTH, minY, maxY);
        // Among entities whose hit boxes cross the corridor, the one whose nearest box center lies
        // closest to the anchor along the line wins.
        LivingEntity first = ArrancarKendoKit
                .within(level, player, search, b -> onLine(b, anchor, ahead, length, minY, maxY))
                .stream()
                .min(Comparator.comparingDouble(e -> alongLine(e, anchor, ahead)))
                .orElse(null);
        if (first == null) return false;
        // The pierce cue plays only when the strike lands, and it faces back toward the anchor
        // (yaw + 180).
        if (ArrancarKendoKit.strike(player, first, level, DAMAGE, dest, delay).landed()) {
            ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_ESTOCADA_PIERCE).at(first.position())
                    .yaw(yaw + 180.0F).delay(delay).send();
        }
        return true; // un objetivo en la línea cierra la búsqueda aunque el golpe no entre
    }

    static boolean onLine(List<BawaBox> boxes, Vec3 anchor, Vec3 ahead, double length,
                          double minY, double maxY) {
        return ArrancarKendoKit.corridor(boxes, anchor, ahead, 0.0, length, HALF_WIDTH, minY, maxY);
    }

    /**
     * The result is the smallest forward projection of any hit box center. A target with no boxes
     * gives positive infinity and so sorts last.
     */
    private static double alongLine(LivingEntity target, Vec3 anchor, Vec3 ahead) {
        double along = Double.POSITIVE_INFINITY;
        for (var box : KendoHitGeometry.boxes(target)) {
            Vec3 c = box.center();
            along = Math.min(along, (c.x - anchor.x) * ahead.x + (c.z - anchor.z) * ahead.z);
        }
        return along;
    }

    // ===== Reencuentro =====

    private static int recast(LivingEntity player, ServerLevel level) {
        // A missing key falls back to the caster's current position or yaw. Clearing NBT_OPEN at
        // once makes canRecast false for the rest of the return.
        CompoundTag nbt = player.getPersistentData();
        Vec3 anchor = new Vec3(nbt.getDouble(NBT_X).orElse(player.getX()),
                nbt.getDouble(NBT_Y).orElse(player.getY()),
                nbt.getDouble(NBT_Z).orElse(player.getZ()));
        float yaw = nbt.getFloat(NBT_YAW).orElse(player.getYRot());
        nbt.remove(NBT_OPEN);

        long cast = ArrancarKendoKit.begin(player, MOVE);
        Vec3 here = player.position();
        ArrancarKendoKit.busy(player, ArrancarKendoKit.tick(OUT_AT) + 1);
        ArrancarKendoKit.playClip(player, CLIP_RETURN, RETURN_CLIP_TICKS);
        ArrancarKendoKit.face(player, yaw, RETURN_CLIP_TICKS);
        ArrancarKendoKit.freeze(player, ArrancarKendoKit.tick(OUT_AT) + 1);
        // La garganta se abre 0.6 por delante, de cara a la cámara.
        ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_ESTOCADA_GARGANTA).at(ArrancarKendoKit.local(here, yaw, 0.0, 0.0, TEAR_AHEAD)).yaw(yaw).faceCamera().scale(TEAR_SCALE).send();
        ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_ESTOCADA_DEPART).at(here)
                .yaw(ArrancarKendoCues.yawToward(here, anchor)).send();
        ArrancarKendoCues.reel(player, REEL_SECONDS);

        ArrancarKendoKit.Timeline timeline = new ArrancarKendoKit.Timeline();
        timeline.at(OUT_AT, d -> {
            // Passing X_ROT and Y_ROT as relative with zero deltas keeps the caster's current view
            // while moving them. Zeroing velocity, resetting fall distance and setting hurtMarked
            // stop leftover momentum or fall damage from carrying over.
            player.teleportTo(level, anchor.x, anchor.y, anchor.z,
                    EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0F, 0.0F, false);
            player.setDeltaMovement(Vec3.ZERO);
            player.resetFallDistance();
            player.hurtMarked = true;
            ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_ESTOCADA_RETURN).at(anchor).yaw(yaw).delay(d).send();
            // Al llegar al ancla se cierra sin cooldown.
            close(player, false);
        });
        timeline.start(level, () -> ArrancarKendoKit.live(player, level, MOVE, cast));
        return 2;
    }

    private static void close(LivingEntity player, boolean cooldown) {
        CompoundTag nbt = player.getPersistentData();
        // The slot is read before the keys are removed, because the cooldown below needs it. It
        // falls back to 0, which disables the cooldown.
        int slot = nbt.getInt(NBT_SLOT).orElse(0);
        nbt.remove(NBT_OPEN);
        nbt.remove(NBT_X);
        nbt.remove(NBT_Y);
        nbt.remove(NBT_Z);
        nbt.remove(NBT_YAW);
        nbt.remove(NBT_FROM);
        nbt.remove(NBT_UNTIL);
        nbt.remove(NBT_SLOT);
        ArrancarKendoCues.unplant(player);
        ArrancarKendoCues.stop(player, ArrancarKendoPart.LA_ESTOCADA_SWORD);
        ArrancarKendoCues.stop(player, ArrancarKendoPart.LA_ESTOCADA_TETHER);
        // A cooldown needs three things: a request, a real slot, and a player caster. It goes
        // through ArrancarKendoAbilityDispatcher, not the Kido dispatcher.
        if (cooldown && slot > 0 && player instanceof ServerPlayer sp) {
            ArrancarKendoAbilityDispatcher.startCooldownExternal(sp, slot, COOLDOWN_TICKS);
        }
    }

    private static boolean anchorOpen(LivingEntity player) {
        return player.getPersistentData().getBoolean(NBT_OPEN).orElse(false);
    }

    /**
     * The window is half-open, from NBT_FROM inclusive to NBT_UNTIL exclusive. Missing timestamps
     * fall back to MAX and MIN values, so the check is false.
     */
    public static boolean canRecast(LivingEntity player) {
        if (player == null || !anchorOpen(player)) return false;
        CompoundTag nbt = player.getPersistentData();
        long now = player.level().getGameTime();
        return now >= nbt.getLong(NBT_FROM).orElse(Long.MAX_VALUE)
                && now < nbt.getLong(NBT_UNTIL).orElse(Long.MIN_VALUE);
    }

    /**
     * NBT_SLOT is written only by thrust and removed only by close. Its presence therefore means
     * an anchor is still held, even after a recast has cleared NBT_OPEN.
     */
    public static void clearRuntimeState(LivingEntity player) {
        if (player == null) return;
        ArrancarKendoKit.cancel(player, MOVE);
        if (player.getPersistentData().contains(NBT_SLOT)) close(player, false);
    }

    /**
     * The guard lasts as long as the full thrust clip, 19 ticks.
     */
    public static int getGuardTicks() {
        return CLIP_TICKS;
    }
}
