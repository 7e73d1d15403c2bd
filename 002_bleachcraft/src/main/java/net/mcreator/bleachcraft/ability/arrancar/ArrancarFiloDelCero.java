package net.mcreator.bleachcraft.ability.arrancar;

import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoCues;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoSfx;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * FILO DEL CERO: an empowered-blade mode.
 *
 * <ul>
 * <li><b>Cast</b>: 20 Rei (players only), a {@link #CLIP_TICKS}-tick
 *     activation clip with abilities locked; charge, take and ignition
 *     cues and sounds play on their beats.</li>
 * <li><b>Mode</b>: latched by NBT expiry for {@link #MODE_TICKS} ticks
 *     from the ignition beat, with a following aura cue.</li>
 * <li><b>While active</b>: hits deal {@link #BONUS} extra damage
 *     ({@link #bonusDamage}), each hit sears the target over time
 *     ({@link #onHit}), and cuts throw a ribbon that damages targets
 *     in a sector in front of the caster ({@link #onCut},
 *     {@link #ribbonHit}).</li>
 * </ul>
 */
public final class ArrancarFiloDelCero {

    public static final String ID = "filo_del_cero";

    private ArrancarFiloDelCero() {
    }

    public static boolean tryUse(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return false;
        // Recasting is refused only while the mode is latched, not during the activation clip
        // before MODE_AT.
        if (active(player)) return false;
        if (!ArrancarKendoKit.spendRei(player, REI_COST)) return false;
        return cast(player, level);
    }

    public static boolean useNpc(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) return false;
        if (!(caster.level() instanceof ServerLevel level)) return false;
        if (active(caster)) return false;
        return cast(caster, level);
    }

    private static boolean cast(LivingEntity player, ServerLevel level) {
        String move = ID;
        long cast = ArrancarKendoKit.begin(player, move);
        float yaw = ArrancarKendoKit.aimYaw(player);
        // The charge and take cues stay where the cast began. The aura is placed at the caster's
        // position at ignition and follows from there.
        Vec3 feet = player.position();

        ArrancarKendoKit.busy(player, CLIP_TICKS);
        CombatControlService.lockAbilities(player, CLIP_TICKS);
        ArrancarKendoKit.playClip(player, CLIP, CLIP_TICKS);
        ArrancarKendoKit.face(player, yaw, CLIP_TICKS);
        ArrancarKendoKit.plant(player, CLIP_TICKS, move);

        sound(level, player, move, cast, "filo_charge", CHARGE_AT);
        sound(level, player, move, cast, "filo_take", TAKE_SWEEP_AT);
        // The ignition sound lands as the mode latches.
        sound(level, player, move, cast, "filo_ignite", MODE_AT);
        // Cue times are seconds into the clip.
        ArrancarKendoKit.at(level, CHARGE_AT, delay -> {
            // Cues and the mode latch are dropped if the cast was cancelled or replaced before
            // their beat.
            if (!ArrancarKendoKit.live(player, level, move, cast)) return;
            ArrancarKendoCues.mark(player, ArrancarKendoPart.FILO_DEL_CERO_CHARGE).at(feet).yaw(yaw).delay(delay).send();
        });
        ArrancarKendoKit.at(level, TAKE_AT, delay -> {
            if (!ArrancarKendoKit.live(player, level, move, cast)) return;
            ArrancarKendoCues.mark(player, ArrancarKendoPart.FILO_DEL_CERO_TAKE).at(feet).yaw(yaw).delay(delay).send();
        });
        ArrancarKendoKit.at(level, MODE_AT, delay -> {
            if (!ArrancarKendoKit.live(player, level, move, cast)) return;
            // The mode counts from ignition, not from the cast. 600 ticks at 20 per second is the
            // 30 seconds in MODE_SECONDS.
            long until = level.getGameTime() + MODE_TICKS;
            player.getPersistentData().putLong(NBT_UNTIL, until);
            ArrancarKendoCues.mode(player, MODE_SECONDS);
            ArrancarKendoCues.mark(player, ArrancarKendoPart.FILO_DEL_CERO_AURA).at(player.position()).yaw(yaw)
                    .followCaster().hold(MODE_SECONDS).delay(delay).send();
            // Ends the mode unless a newer cast replaced it.
            ArrancarKendoKit.later(level, MODE_TICKS, () -> {
                // A newer ignition rewrites the key and a reset removes it. Either way this old
                // timer does nothing and filo_end stays silent.
                if (player.getPersistentData().getLong(NBT_UNTIL).orElse(Long.MIN_VALUE) != until) return;
                player.getPersistentData().remove(NBT_UNTIL);
                ArrancarKendoSfx.play(player, player.position(), "filo_end");
            });
        });
        return true;
    }

    /** Schedule one SFX so it lands on its beat, started early by the
     *  sound's lead; a sound from a voided cast stays silent. */
    private static void sound(ServerLevel level, LivingEntity player, String move, long cast,
                              String id, double beatAt) {
        // Sounds start early by their lead so the peak lands on the beat. A beat at 0.800 with a
        // 0.1 lead starts at 0.7. A lead longer than the beat clamps to 0 and lands late.
        double seconds = Math.max(0D, beatAt - ArrancarKendoSfx.lead(id));
        ArrancarKendoKit.at(level, seconds, delay -> {
            if (!ArrancarKendoKit.live(player, level, move, cast)) return;
            ArrancarKendoSfx.play(player, player.position(), id);
        });
    }

    /** Whether the mode is running on this entity. */
    public static boolean active(LivingEntity entity) {
        return entity != null && entity.level().getGameTime()
                < entity.getPersistentData().getLong(NBT_UNTIL).orElse(Long.MIN_VALUE);
    }

    /** Flat extra damage for the attacker's hits while the mode runs. */
    public static float bonusDamage(LivingEntity attacker) {
        return active(attacker) ? BONUS : 0F;
    }

    /** Called when a hit lands while the mode runs: plays the hit cue and
     *  sound and sears the target over time. */
    public static void onHit(LivingEntity attacker, LivingEntity target, float delay) {
        // Null targets, self-hits and hits outside the mode do nothing.
        if (attacker == null || target == null || target == attacker || !active(attacker)) return;
        ArrancarKendoCues.mark(attacker, ArrancarKendoPart.FILO_DEL_CERO_HIT).at(target.position())
                .yaw(ArrancarKendoCues.yawToward(target.position(), attacker.position())).delay(delay).send();
        ArrancarKendoSfx.play(attacker, target.position(), "filo_sear");
        // Total damage, hit count and duration: 2 damage over 2 hits within 40 ticks.
        ArrancarKendoKit.overTime(attacker, target, SEAR_TOTAL, SEAR_HITS, SEAR_TICKS);
    }

    /** Melee-hit entry for {@link #onHit}, with no delay. */
    public static void onMeleeHit(ServerPlayer attacker, LivingEntity target) {
        onHit(attacker, target, 0F);
    }

    /** Shows the ribbon cue and sound for a cut while the mode runs. */
    public static void onCut(LivingEntity caster, Vec3 feet, float yaw, float roll, boolean mirror, float delay) {
        // Cues are server-sent only, so client-side calls are skipped.
        if (caster == null || caster.level().isClientSide() || !active(caster)) return;
        ArrancarKendoCues.Mark mark = ArrancarKendoCues.mark(caster, ArrancarKendoPart.FILO_DEL_CERO_RIBBON)
                .at(feet).yaw(yaw).roll(roll).delay(delay);
        if (mirror) mark.mirrorX();
        mark.send();
        ArrancarKendoSfx.play(caster, feet, "filo_ribbon");
    }

    /** Damages every target in the ribbon's sector, skipping the ids in
     *  {@code spared}. */
    public static void ribbonHit(LivingEntity caster, ServerLevel level, Vec3 feet, float yaw, Set<Integer> spared) {
        if (caster == null || !active(caster)) return;
        Vec3 axis = ArrancarKendoKit.forward(yaw);
        double minY = feet.y - RIBBON_BELOW, maxY = feet.y + RIBBON_ABOVE;
        // This box is only a coarse square 9 blocks wide and 3.5 tall around the feet. inRibbon
        // does the exact test.
        AABB search = new AABB(feet.x - RIBBON_FAR, minY, feet.z - RIBBON_FAR,
                feet.x + RIBBON_FAR, maxY, feet.z + RIBBON_FAR);
        for (LivingEntity target : ArrancarKendoKit.within(level, caster, search,
                boxes -> inRibbon(boxes, feet, axis))) {
            // A null set spares no one.
            if (spared != null && spared.contains(target.getId())) continue;
            // Every target that passes takes the flat RIBBON_DAMAGE. The BONUS is not added here.
            ArrancarKendoKit.hurt(caster, target, level, RIBBON_DAMAGE);
        }
    }

    /** Sector test on a target's boxes: between the near and far radius,
     *  within the half angle of the axis, and inside the height band. */
    static boolean inRibbon(List<BawaBox> boxes, Vec3 feet, Vec3 axis) {
        // Targets must lie 2 to 4.5 blocks out, within 70 degrees either side of the axis (a
        // 140-degree arc), from 0.5 below to 3 above the feet.
        return ArrancarKendoKit.sector(boxes, feet, axis, RIBBON_NEAR, RIBBON_FAR, RIBBON_HALF_ANGLE,
                feet.y - RIBBON_BELOW, feet.y + RIBBON_ABOVE);
    }

    // ======================= reset =======================

    public static void clearRuntimeState(LivingEntity player) {
        if (player == null) return;
        ArrancarKendoKit.cancel(player, ID);
        CompoundTag nbt = player.getPersistentData();
        // With no mode key, the mode and aura stop cues are not sent.
        if (!nbt.contains(NBT_UNTIL)) return;
        nbt.remove(NBT_UNTIL);
        // Stops the mode and its aura cue.
        ArrancarKendoCues.mode(player, 0F);
        ArrancarKendoCues.stop(player, ArrancarKendoPart.FILO_DEL_CERO_AURA);
    }

    public static int getGuardTicks() {
        // Reports the activation clip length, not the mode length.
        return CLIP_TICKS;
    }

    static final double REI_COST = 20.0;
    static final String CLIP = "arrancar_kendo_filo_del_cero_activate";
    static final int CLIP_TICKS = 23;

    // Cue beats within the activation clip.
    static final double CHARGE_AT = 0.160;
    static final double TAKE_AT = 0.480;
    static final double TAKE_SWEEP_AT = 0.540;
    static final double MODE_AT = 0.800;

    // The timed mode.

    public static final int MODE_TICKS = 600;
    static final float MODE_SECONDS = 30F;

    /** Flat damage added to the caster's hits while the mode runs. */
    public static final float BONUS = 2.0F;

    /** The sear: total damage, number of hits and duration in ticks. */
    static final float SEAR_TOTAL = 2F;
    static final int SEAR_HITS = 2;
    static final int SEAR_TICKS = 40;

    /** The ribbon's sector: radius band, half angle, height band and damage. */
    static final double RIBBON_NEAR = 2.0;
    static final double RIBBON_FAR = 4.5;
    static final double RIBBON_HALF_ANGLE = 70.0;
    static final double RIBBON_BELOW = 0.5;
    static final double RIBBON_ABOVE = 3.0;
    public static final float RIBBON_DAMAGE = 6.0F;
    public static final double RIBBON_LEAD = 0.03;

    private static final String NBT_UNTIL = "bc_ak_filo_until";
}
