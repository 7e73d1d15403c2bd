/*
 * Runs a two-stage ability: a leap that pins the caster in mid-air, then a downward cut that
 * strikes a strip of ground ahead and carves a fissure. All state sits in the caster's persistent
 * NBT. The hang-start key marks the move active, the can-cut key gates a second press, and the
 * air, yaw and slot keys stay until land removes them. tryUse and useNpc start the leap, whose
 * timeline ends in an automatic cut at tick 46 unless a recast calls cut first. breakOff and
 * clearRuntimeState clear the same keys when the hang is interrupted or reset.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoCues;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

/** Day of the Moon: leap up and hang in the air while the moon charges. A second press
 *  (or the automatic cut) drops a crescent cut that splits the ground ahead. */
public final class ArrancarDiaDeLaLuna {

    private ArrancarDiaDeLaLuna() {
    }

    /**
     * Shared key for the kit's begin, live, cancel and current calls, so the leap and the cut
     * compare cast ids under one name.
     */
    static final String MOVE = "dia_de_la_luna";
    static final double REI_COST = 22.0;
    static final float DAMAGE = 32.0F;
    static final int COOLDOWN_TICKS = 480;

    static final String CLIP_LEAP = "arrancar_kendo_dia_de_la_luna_leap";
    static final int LEAP_CLIP_TICKS = 52;
    static final String CLIP_CUT = "arrancar_kendo_dia_de_la_luna_cut";
    static final int CUT_CLIP_TICKS = 19;

    /**
     * Route segments read by routeEndTick, for the last moving tick, and travelOnTick, for the
     * share of the move vector applied on a given tick.
     */
    static final double[][] LEAP = {{0.15, 0.15, 1.00}};
    static final double LEAP_UP = 6.0;
    static final double LEAP_ON = 1.00;
    static final int AIRBORNE_TICK = 3;
    /**
     * Fractional time used for both the recast gate and the charge cue, so the second press opens
     * when the moon cue plays.
     */
    static final double MOON_AT = 0.45;
    /**
     * Also the freeze length, and the upper bound of the hold loop, which runs through tick 45.
     */
    static final int AUTO_CUT_TICK = 46;
    static final float MOON_CUT_CLIP = 2.4F;
    static final double CUT_AT = 0.10;
    static final double CRESCENT_AT = 0.17;
    static final double FISSURE_AT = 0.42;
    static final int IMPACT_TICK = 8;
    static final double LAND_AT = 0.55;
    /**
     * busy and freeze in cut last LANDED_TICK + 1 = 12 ticks, and the fallback land check runs at
     * that same tick.
     */
    static final int LANDED_TICK = 11;
    static final double[][] DROP = {{0.245, 0.305, 1.00}};
    static final double DROP_ON = 0.50;
    /**
     * Horizontal offset from the hang point to the split centre; the ground below it is searched
     * CRESCENT_DEPTH + 1 = 17 blocks down.
     */
    static final double CRESCENT_AHEAD = 6.0;
    static final double CRESCENT_DEPTH = 16.0;
    static final double SPLIT_LENGTH = 6.0;
    static final double SPLIT_HALF_WIDTH = 1.5;
    static final double SPLIT_BELOW = 0.5;
    static final double SPLIT_ABOVE = 3.0;
    static final double RIBBON_ON = 4.0;
    static final float RIBBON_ROLL = 90.0F;

    private static final String NBT_HANG_FROM = "bc_ak_dia_hang_from";
    private static final String NBT_CAN_CUT_AT = "bc_ak_dia_can_cut";
    private static final String NBT_YAW = "bc_ak_dia_yaw";
    private static final String NBT_SLOT = "bc_ak_dia_slot";
    private static final String NBT_AIR = "bc_ak_dia_air";

    /**
     * Returns 0 when nothing happened (no server level, or rei not spent), 1 when the leap starts
     * or a press comes before the cut gate, and 2 when the press triggers the cut.
     */
    public static int tryUse(ServerPlayer player, int slot1to9) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return 0;
        if (isActive(player)) {
            if (!canRecast(player)) return 1;
            // With sameCast false, cut does not start the cooldown itself.
            cut(player, level, false);
            return 2;
        }
        if (!ArrancarKendoKit.spendRei(player, REI_COST)) return 0;
        return leap(player, level, slot1to9);
    }

    /**
     * NPC path: players are rejected, no rei is spent, and slot 0 means neither cut nor breakOff
     * starts a cooldown.
     */
    public static boolean useNpc(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer
                || !(caster.level() instanceof ServerLevel level) || isActive(caster)) return false;
        return leap(caster, level, 0) == 1;
    }

    private static int leap(LivingEntity caster, ServerLevel level, int slot1to9) {
        // The timeline below runs only while this cast is live and the hang key exists, so once
        // cut removes that key the leftover hold ticks and the auto-cut stop.
        long cast = ArrancarKendoKit.begin(caster, MOVE);
        float yaw = ArrancarKendoKit.aimYaw(caster);
        Vec3 from = caster.position();
        Vec3 ahead = ArrancarKendoKit.forward(yaw);
        long now = level.getGameTime();
        CompoundTag nbt = caster.getPersistentData();
        nbt.putLong(NBT_HANG_FROM, now);
        nbt.putLong(NBT_CAN_CUT_AT, now + ArrancarKendoKit.tick(MOON_AT));
        nbt.putFloat(NBT_YAW, yaw);
        nbt.putInt(NBT_SLOT, slot1to9);

        int clip = LEAP_CLIP_TICKS;
        int leapEnd = ArrancarKendoKit.routeEndTick(LEAP);
        // busy lasts 58 ticks, past the 52-tick clip; cut replaces it with clearBusy and its own
        // shorter busy.
        ArrancarKendoKit.busy(caster, clip + 6);
        ArrancarKendoKit.playClip(caster, CLIP_LEAP, clip);
        ArrancarKendoKit.face(caster, yaw, leapEnd + 1);
        ArrancarKendoKit.freeze(caster, AUTO_CUT_TICK);
        ArrancarKendoCues.mark(caster, ArrancarKendoPart.DIA_DE_LA_LUNA_LEAP).at(from).yaw(yaw).send();

        ArrancarKendoKit.Timeline timeline = new ArrancarKendoKit.Timeline();
        // At tick 3 gravity is switched off and motion zeroed. NBT_AIR records this so that land,
        // or the later fallback, restores gravity.
        timeline.on(AIRBORNE_TICK, () -> {
            nbt.putBoolean(NBT_AIR, true);
            caster.setNoGravity(true);
            caster.setDeltaMovement(Vec3.ZERO);
            caster.hurtMarked = true;
        });
        // The whole leap is 1 block ahead and 6 up, split across the route ticks by travelOnTick;
        // ticks whose share is at most 1e-6 get no step.
        Vec3 leapVector = ahead.scale(LEAP_ON).add(0.0, LEAP_UP, 0.0);
        for (int t = 1; t <= leapEnd; t++) {
            double share = ArrancarKendoKit.travelOnTick(LEAP, t);
            if (share > 1.0e-6) timeline.on(t, () -> ArrancarKendoKit.move(caster, leapVector.scale(share), 0.0));
        }
        // One-element array shared by the hold lambdas; the first hold call stores the post-leap
        // position as the anchor.
        final Vec3[] mid = {null};
        for (int t = leapEnd + 1; t < AUTO_CUT_TICK; t++) timeline.on(t, () -> hold(caster, level, mid));
        timeline.at(MOON_AT, ticks -> ArrancarKendoCues.mark(caster, ArrancarKendoPart.DIA_DE_LA_LUNA_CHARGE)
                .at(caster.position()).yaw(yaw).followCaster().delay(ticks).send());
        timeline.on(AUTO_CUT_TICK, () -> cut(caster, level, true));
        timeline.start(level, () -> ArrancarKendoKit.live(caster, level, MOVE, cast) && isActive(caster));
        return 1;
    }

    /**
     * Drops the hang via breakOff under hard CC or stagger. Otherwise it snaps the caster back
     * once it drifts more than 0.1 blocks (squared distance 0.01) and zeroes motion. Relative
     * rotation flags with zero deltas keep the current facing.
     */
    private static void hold(LivingEntity caster, ServerLevel level, Vec3[] midAir) {
        if (CombatControlService.isHardCc(caster)
                || CombatControlService.isControlled(caster, CombatControlType.STAGGER)) {
            breakOff(caster);
            return;
        }
        if (midAir[0] == null) midAir[0] = caster.position();
        if (caster.position().distanceToSqr(midAir[0]) > 0.01) {
            caster.teleportTo(level, midAir[0].x, midAir[0].y, midAir[0].z,
                    EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0F, 0.0F, false);
        }
        caster.setDeltaMovement(Vec3.ZERO);
        // Clearing fall distance every tick keeps the hang height from counting as a fall.
        caster.resetFallDistance();
        caster.hurtMarked = true;
        ArrancarKendoKit.face(caster, ArrancarKendoKit.aimYaw(caster), 2);
    }

    /**
     * sameCast is true only from the scheduled auto-cut, and only then does a player with a slot
     * get the cooldown here. Yaw is read fresh from the aim, not from the stored NBT_YAW.
     */
    private static void cut(LivingEntity caster, ServerLevel level, boolean sameCast) {
        CompoundTag nbt = caster.getPersistentData();
        float yaw = ArrancarKendoKit.aimYaw(caster);
        int slot = nbt.getInt(NBT_SLOT).orElse(0);
        // Removing these keys first makes isActive false, which ends the leap timeline before the
        // new cast begins.
        nbt.remove(NBT_HANG_FROM);
        nbt.remove(NBT_CAN_CUT_AT);
        // A new cast id guards this timeline and the fallback land below.
        long recast = ArrancarKendoKit.begin(caster, MOVE);
        Vec3 ahead = ArrancarKendoKit.forward(yaw);
        Vec3 air = caster.position();
        ArrancarKendoKit.clearBusy(caster);

        int clip = CUT_CLIP_TICKS;
        int end = ArrancarKendoKit.routeEndTick(DROP);
        ArrancarKendoKit.busy(caster, LANDED_TICK + 1);
        ArrancarKendoKit.playClip(caster, CLIP_CUT, clip);
        ArrancarKendoKit.face(caster, yaw, clip);
        ArrancarKendoKit.freeze(caster, LANDED_TICK + 1);
        ArrancarKendoCues.jump(caster, ArrancarKendoPart.DIA_DE_LA_LUNA_CHARGE, MOON_CUT_CLIP);
        if (sameCast && slot > 0 && caster instanceof ServerPlayer player) {
            ArrancarKendoAbilityDispatcher.startCooldownExternal(player, slot, COOLDOWN_TICKS);
        }

        Vec3 airCenter = air.add(ahead.scale(CRESCENT_AHEAD));
        // NaN means no ground was found; the split then sits LEAP_UP below the hang point, e.g.
        // air y 70 gives split y 64.
        double split0 = ArrancarKendoKit.groundBelow(level, caster, airCenter.add(0.0, 1.0, 0.0),
                CRESCENT_DEPTH + 1.0);
        Vec3 split = new Vec3(airCenter.x, Double.isNaN(split0) ? air.y - LEAP_UP : split0, airCenter.z);
        Vec3 fromPos = air.add(ahead.scale(DROP_ON));
        // The drop height comes from the ground half a block ahead, clamped at 0. Air y 70 over
        // ground at 64 gives drop 6, so dropVector = ahead*0.5 + (0, -6, 0); no ground falls back
        // to 6.
        double landGround = ArrancarKendoKit.groundBelow(level, caster, fromPos.add(0.0, 0.5, 0.0), 24.0);
        double drop = Double.isNaN(landGround) ? LEAP_UP : Math.max(0.0, air.y - landGround);
        Vec3 dropVector = ahead.scale(DROP_ON).add(0.0, -drop, 0.0);

        ArrancarKendoKit.Timeline timeline = new ArrancarKendoKit.Timeline();
        for (int t = 1; t <= end; t++) {
            double share = ArrancarKendoKit.travelOnTick(DROP, t);
            if (share > 1.0e-6) timeline.on(t, () -> ArrancarKendoKit.move(caster, dropVector.scale(share), 0.0));
        }
        timeline.at(CUT_AT, ticks -> ArrancarKendoCues.mark(caster, ArrancarKendoPart.DIA_DE_LA_LUNA_CUT)
                .at(air).yaw(yaw).delay(ticks).send());
        timeline.at(CRESCENT_AT, ticks -> ArrancarKendoCues.mark(caster, ArrancarKendoPart.DIA_DE_LA_LUNA_CRESCENT)
                .at(air).yaw(yaw).delay(ticks).send());
        Vec3 ribbonCenter = split.add(ahead.scale(RIBBON_ON));
        // The ribbon is centred RIBBON_ON (4) blocks past the split, the same point impact passes
        // to ribbonHit.
        timeline.at(0.39,
                ticks -> ArrancarFiloDelCero.onCut(caster, ribbonCenter, yaw, RIBBON_ROLL, false, ticks));
        timeline.at(FISSURE_AT, ticks -> {
            ArrancarKendoCues.mark(caster, ArrancarKendoPart.DIA_DE_LA_LUNA_IMPACT).at(split).yaw(yaw).delay(ticks).send();
            ArrancarKendoCues.mark(caster, ArrancarKendoPart.DIA_DE_LA_LUNA_FISSURE).at(split).yaw(yaw).delay(ticks).send();
        });
        timeline.on(IMPACT_TICK, () -> impact(caster, level, split, ahead, yaw));
        timeline.at(LAND_AT, ticks -> {
            land(caster);
            ArrancarKendoCues.mark(caster, ArrancarKendoPart.DIA_DE_LA_LUNA_LAND).at(caster.position()).yaw(yaw).delay(ticks).send();
        });
        timeline.start(level, () -> ArrancarKendoKit.live(caster, level, MOVE, recast));
        // Restores gravity if the caster is still flagged airborne and this cast is still current,
        // covering the case where the LAND_AT step did not run.
        ArrancarKendoKit.later(level, LANDED_TICK + 1, () -> {
            if (nbt.getBoolean(NBT_AIR).orElse(false) && ArrancarKendoKit.current(caster, MOVE) == recast) land(caster);
        });
    }

    /**
     * Strikes targets within a vertical band from 0.5 below to 3 above the split. searchBox
     * gathers candidates and inSplit filters them. The ids of targets the strike landed on are
     * passed to ribbonHit.
     */
    private static void impact(LivingEntity caster, ServerLevel level, Vec3 split, Vec3 ahead, float yaw) {
        double lo = split.y - SPLIT_BELOW;
        double hi = split.y + SPLIT_ABOVE;
        Set<Integer> hit = new HashSet<>();
        for (LivingEntity target : ArrancarKendoKit.within(level, caster,
                ArrancarKendoKit.searchBox(split, ahead, SPLIT_LENGTH, SPLIT_HALF_WIDTH, lo, hi),
                boxes -> inSplit(boxes, split, ahead))) {
            if (ArrancarKendoKit.strike(caster, target, level, DAMAGE, split, 0.02F).landed()) hit.add(target.getId());
        }
        ArrancarFiloDelCero.ribbonHit(caster, level, split.add(ahead.scale(RIBBON_ON)), yaw, hit);
        MoveDestruction.fissure(level, caster, "arrancar_dia_luna", level.getGameTime() * 64L, split, ahead, 6.5, 3.0, 3, 2);
    }

    /**
     * Corridor from 0 to SPLIT_LENGTH along ahead, half-width 1.5, with the same vertical band
     * impact uses.
     */
    static boolean inSplit(List<BawaBox> boxes, Vec3 split, Vec3 ahead) {
        return ArrancarKendoKit.corridor(boxes, split, ahead, 0.0, SPLIT_LENGTH, SPLIT_HALF_WIDTH,
                split.y - SPLIT_BELOW, split.y + SPLIT_ABOVE);
    }

    /**
     * Clears the airborne, yaw and slot keys and restores gravity. Resetting fall distance keeps
     * the hang height from counting as a fall on landing.
     */
    private static void land(LivingEntity caster) {
        CompoundTag nbt = caster.getPersistentData();
        nbt.remove(NBT_AIR);
        nbt.remove(NBT_YAW);
        nbt.remove(NBT_SLOT);
        caster.setNoGravity(false);
        caster.resetFallDistance();
    }

    /**
     * The slot is read before land removes it, so an interrupted hang still starts the player's
     * cooldown.
     */
    private static void breakOff(LivingEntity caster) {
        CompoundTag nbt = caster.getPersistentData();
        int slot = nbt.getInt(NBT_SLOT).orElse(0);
        ArrancarKendoKit.cancel(caster, MOVE);
        ArrancarKendoKit.clearBusy(caster);
        nbt.remove(NBT_HANG_FROM);
        nbt.remove(NBT_CAN_CUT_AT);
        land(caster);
        ArrancarKendoCues.stop(caster, ArrancarKendoPart.DIA_DE_LA_LUNA_CHARGE);
        if (slot > 0 && caster instanceof ServerPlayer player) {
            ArrancarKendoAbilityDispatcher.startCooldownExternal(player, slot, COOLDOWN_TICKS);
        }
    }

    /**
     * Activity rests only on the hang-start key, which leap writes and cut, breakOff and
     * clearRuntimeState remove.
     */
    public static boolean isActive(LivingEntity caster) {
        return caster != null && caster.getPersistentData().contains(NBT_HANG_FROM);
    }

    /**
     * A missing gate key reads as Long.MAX_VALUE, so recast is never allowed without it.
     */
    public static boolean canRecast(LivingEntity caster) {
        return isActive(caster) && caster.level().getGameTime()
                >= caster.getPersistentData().getLong(NBT_CAN_CUT_AT).orElse(Long.MAX_VALUE);
    }

    /**
     * was is computed before the removals, so land and the cue stop run only when hang or airborne
     * state existed. Unlike breakOff, this path neither clears busy nor starts a cooldown.
     */
    public static void clearRuntimeState(LivingEntity caster) {
        if (caster == null) return;
        CompoundTag nbt = caster.getPersistentData();
        boolean was = nbt.contains(NBT_HANG_FROM) || nbt.contains(NBT_AIR);
        ArrancarKendoKit.cancel(caster, MOVE);
        nbt.remove(NBT_HANG_FROM);
        nbt.remove(NBT_CAN_CUT_AT);
        if (was) {
            land(caster);
            ArrancarKendoCues.stop(caster, ArrancarKendoPart.DIA_DE_LA_LUNA_CHARGE);
        }
    }

    /**
     * Same span as the facing lock in leap: the last leap route tick plus one.
     */
    public static int getGuardTicks() {
        return ArrancarKendoKit.routeEndTick(LEAP) + 1;
    }
}
