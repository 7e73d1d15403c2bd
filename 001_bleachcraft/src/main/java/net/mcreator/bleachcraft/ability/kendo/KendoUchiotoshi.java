package net.mcreator.bleachcraft.ability.kendo;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.AirHoldService;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.guard.GuardRules;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistMode;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistProfile;
import net.mcreator.bleachcraft.combat.status.CombatDebuffService;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.network.KendoUchiotoshiPayload;
import net.mcreator.bleachcraft.registry.BleachMobEffects;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Uchiotoshi — a targeted Kendo sweep: the caster winds up, steps in
 * toward the target, strikes every body in a forward arc, launches the
 * hit targets into an air hold and then leaps after the primary one.
 *
 * <pre>
 *   0   tryUse: validate, spend Rei, store the cast tick and yaw,
 *       lock abilities, play the windup and slow the target.
 *   1..9 horizontal drift is cancelled; hard control breaks the sweep.
 *   7   the step-in: 0.3 + 0.4 + 0.3 of the step over ticks 7-9,
 *       stopping 1.5 short and closing at most 3.
 *   8   the sweep cue and sound.
 *  10   the hit: targets in the arc are hurt, marked with KISEI and
 *       launched into an air hold.
 *  12   the leap toward the primary target's hold anchor.
 * </pre>
 */
public final class KendoUchiotoshi {
    private KendoUchiotoshi() {}

    /** Rei spent per cast. */
    private static final double REI_COST = 10.0;
    /** Damage before the zanjutsu and waza bonuses. */
    static final double BASE_DAMAGE = 10.0;

    /** The main clip and its length in ticks. */
    static final String CLIP = "kendo_uchiotoshi";
    static final int CLIP_TICKS = 21;

    /** The follow-up leap clip. */
    static final String CLIP_LEAP = "kendo_uchiotoshi_leap";
    static final int LEAP_CLIP_TICKS = 12;

    /** Clip played when the sweep is broken. */
    static final String CLIP_BROKEN = "kendo_uchiotoshi_broken";
    static final int BROKEN_TICKS = 11;

    // ─── target selection ───
    static final double RANGE = 4.5;
    /** TargetAssist lock-on cone. */
    static final double CONE_DEGREES = 25.0;

    // ─── timeline anchors (server ticks after the cast) ───
    static final int STEP_TICK = 7;
    static final double[] STEP_SHARES = {0.30, 0.40, 0.30};
    static final double STOP = 1.5;
    static final double STEP_MAX = 3.0;
    static final int SWEEP_TICK = 8;
    static final int HIT_TICK = 10;
    /** Contact geometry of the sweep arc. */
    static final double REACH = 2.6;
    static final double HALF_ANGLE = 70.0;
    static final double BELOW = 0.5;
    static final double ABOVE = 2.6;

    static final int CHARGE_SLOW_TICKS = 11;
    static final int CHARGE_SLOW_AMPLIFIER = 1;
    /** KISEI duration applied to each hit target. */
    static final int KISEI_TICKS = 60;

    // ─── the vertical hold (AirHoldService) ───
    /** Launch height, rise ticks and hold ticks. */
    static final double LIFT = 2.75;
    static final int LIFT_TICKS = 5;
    static final int HOLD_TICKS = 60;

    // ─── the leap ───
    static final int LEAP_TICK = 12;
    static final int LEAP_TICKS = 5;
    /** Distance short of the primary's anchor, measured along the approach. */
    static final double SPACING = 1.6;
    static final double LEAP_BELOW = 0.25;

    // ─── client input hold windows ───
    static final int INPUT_HOLD_TICKS = 16;
    static final int INPUT_HOLD_LEAP_TICKS = 18;

    /** Hard-aim lock-on used to pick the target. */
    private static final TargetAssistProfile LOOK = new TargetAssistProfile(
            TargetAssistMode.HARD_AIM, RANGE, CONE_DEGREES, true, false, 0.0,
            1.0, 0.60, 1.25, 1.35);

    private static final String NBT_CAST = "bc_kendo_uchi_cast";
    private static final String NBT_YAW = "bc_kendo_uchi_yaw";

    /** @return whether the sweep started. */
    public static boolean tryUse(LivingEntity player) {
        if (!(player != null && player.level() instanceof ServerLevel level)) return false;
        // One cast at a time.
        if (isActive(player)) return false;

        LivingEntity target = KendoCaster.lookTarget(player, LOOK, RANGE);
        if (target == null) {
            KendoCaster.notify(player, "Uchiotoshi needs a target in reach.");
            return false;
        }

        if (!KendoCaster.spendRei(player, REI_COST)) return false;

        long cast = level.getGameTime();
        Vec3 toward = KendoHarai.flatToward(player.position(), target.position(), player.getLookAngle());
        float yaw = KendoThrust.yawOf(toward);
        CompoundTag nbt = player.getPersistentData();
        nbt.putLong(NBT_CAST, cast);
        nbt.putFloat(NBT_YAW, yaw);

        // 12 ticks keeps abilities locked through the leap tick.
        CombatControlService.lockAbilities(player, SWEEP_TICK + 4);
        // Stop horizontal drift at the start of the windup.
        player.setDeltaMovement(0.0, player.getDeltaMovement().y, 0.0);
        // hurtMarked makes the zeroed velocity get sent to the client.
        player.hurtMarked = true;

        KendoCaster.playClip(player, CLIP, CLIP_TICKS);
        KendoCaster.face(player, yaw, 21);
        cue(player, KendoUchiotoshiPayload.of(player.getId(), 0,
                target.position(), toward, INPUT_HOLD_TICKS, target.getId()));
        playSound(player, BleachSounds.KENDO_UCHIOTOSHI_WINDUP, player.position());
        CombatDebuffService.slow(player, target, CHARGE_SLOW_TICKS, CHARGE_SLOW_AMPLIFIER,
                "kendo_uchiotoshi_charge");

        // This runs at ticks 1 through 9, since SWEEP_TICK + 2 is 10 and the bound is exclusive.
        // Ticks 7, 8 and 9 leave motion alone so the step-in can move the caster.
        for (int i = 1; i < SWEEP_TICK + 2; i++) {
            final int at = i;
            KendoScheduler.runLater(level, i, () -> {
                // A break or a newer cast removes or replaces the stored cast tick, so every task
                // scheduled for an older cast returns here and does nothing.
                if (!stillCasting(player, level, cast)) return;
                if (controlled(player)) {
                    breakSweep(player);
                } else if (at < STEP_TICK || at >= STEP_TICK + STEP_SHARES.length) {
                    // Outside the step-in ticks, any horizontal motion is cancelled.
                    Vec3 v = player.getDeltaMovement();
                    // The 1e-6 threshold skips near-zero drift, so velocity is not marked for
                    // resync every tick.
                    if (v.x * v.x + v.z * v.z > 1e-6) {
                        player.setDeltaMovement(0.0, v.y, 0.0);
                        player.hurtMarked = true;
                    }
                }
            });
        }

        // The step-in lands as single-tick moves over three ticks.
        KendoScheduler.runLater(level, STEP_TICK, () -> {
            if (!stillCasting(player, level, cast)) return;
            // Re-aim at the target, or keep the original direction if it is gone.
            Vec3 to = valid(player, target) ? target.position() : player.position().add(toward);
            Vec3 aim = KendoHarai.flatToward(player.position(), to, toward);
            player.getPersistentData().putFloat(NBT_YAW, KendoThrust.yawOf(aim));
            KendoCaster.face(player, KendoThrust.yawOf(aim), 14);
            Vec3 step = stepIn(player.position(), to);
            for (int i = 0; i < STEP_SHARES.length; i++) {
                Vec3 delta = step.scale(STEP_SHARES[i]);
                // The delays are 0, 1 and 2 from tick 7, so the shares land on ticks 7, 8 and 9.
                // The shares add up to 1.0, so the full step is covered.
                KendoScheduler.runLater(level, i, () -> {
                    // Near-zero parts of the step are skipped, for example when the step is zero
                    // inside STOP.
                    if (stillCasting(player, level, cast) && delta.lengthSqr() > 1e-6) KendoCaster.move(player, delta, 1.0d);
                });
            }
        });

        // The sweep cue and sound.
        KendoScheduler.runLater(level, SWEEP_TICK, () -> {
            if (!stillCasting(player, level, cast)) return;
            if (controlled(player)) {
                breakSweep(player);
                return;
            }
            cue(player, KendoUchiotoshiPayload.of(player.getId(), 1,
                    player.position(), facing(player), 0));
            playSound(player, BleachSounds.KENDO_UCHIOTOSHI_SWEEP, player.position());
        });

        KendoScheduler.runLater(level, HIT_TICK, () -> {
            if (!stillCasting(player, level, cast)) return;
            if (controlled(player)) {
                breakSweep(player);
                return;
            }
            sweep(player, level, cast, target);
        });

        return true;
    }

    /**
     * Damage from another living attacker while the sweep is still
     * coiling breaks it.
     */
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Only the coiling phase, before tick 10, can be broken by damage.
        if (event == null || !(event.getEntity() instanceof LivingEntity player) || !isCoiling(player))
            return;
        // Hits that deal no damage, for example ones that are fully absorbed, do not break the
        // sweep.
        if (event.getInflictedDamage() <= 0f)
            return;
        Entity attackerEntity = attacker(event.getSource());
        // Damage with no living source, or damage the caster does to itself, does not break the
        // sweep.
        if (attackerEntity != null && attackerEntity != player)
            breakSweep(player);
    }

    /** @return whether this sweep is still before its hit tick. */
    public static boolean isCoiling(LivingEntity player) {
        // Long.MIN_VALUE marks that no cast is stored.
        long cast = (long) player.getPersistentData().getLong(NBT_CAST).orElse(Long.MIN_VALUE);
        // This is strict, so damage taken on the hit tick itself no longer breaks the sweep.
        return cast != Long.MIN_VALUE && player.level().getGameTime() < cast + HIT_TICK;
    }

    /** @return whether a cast is running within the main clip's length. */
    public static boolean isActive(LivingEntity player) {
        long cast = (long) player.getPersistentData().getLong(NBT_CAST).orElse(Long.MIN_VALUE);
        // This is inclusive, so the cast counts as active from tick 0 through tick 21.
        return cast != Long.MIN_VALUE && player.level().getGameTime() <= cast + CLIP_TICKS;
    }

    /** Clears the stored cast state and ends any air-hold combo. */
    public static void clearRuntimeState(LivingEntity player) {
        if (player == null) return;
        player.getPersistentData().remove(NBT_CAST);
        player.getPersistentData().remove(NBT_YAW);
        AirHoldService.endCombo(player);
    }

    // ─────────────── the step (pure) ───────────────

    /** The flat step-in: stops STOP short, closing at most STEP_MAX. */
    static Vec3 stepIn(Vec3 eye, Vec3 targetEye) {
        Vec3 d = new Vec3(targetEye.x - eye.x, 0.0, targetEye.z - eye.z);
        double h = d.length();
        // Within STOP there is no step. At a flat distance of 4 the step is min(3, 2.5) = 2.5,
        // which leaves the caster 1.5 short. At a distance of 6 it is capped at 3.
        if (h <= STOP) return Vec3.ZERO;
        return d.scale(Math.min(STEP_MAX, h - STOP) / h);
    }

    // ─────────────── the sweep contact ───────────────

    /**
     * Whether any hit box has its point closest to the caster's chest
     * inside the sweep arc.
     */
    static boolean caught(List<BawaBox> boxes, Vec3 eye, Vec3 horizontalFacing) {
        Vec3 center = eye.add(0.0, 1.0, 0.0);
        for (BawaBox region : boxes) {
            if (inArc(eye, horizontalFacing, region.closestPoint(center))) return true;
        }
        return false;
    }

    /** Flat arc membership: within REACH, between BELOW and ABOVE, inside HALF_ANGLE. */
    static boolean inArc(Vec3 eye, Vec3 lookH, Vec3 point) {
        double dx = point.x - eye.x, dz = point.z - eye.z;
        double h = Math.hypot(dx, dz);
        if (h > REACH || point.y < eye.y - BELOW || point.y > eye.y + ABOVE) return false;
        // A point straight above or below the centre has no direction, so it counts as inside.
        if (h < 1e-6) return true;
        // The dot product over h is the cosine of the flat angle from the facing. With a 70 degree
        // half angle, anything with a cosine of at least about 0.342 is inside.
        return (dx * lookH.x + dz * lookH.z) / h >= Math.cos(Math.toRadians(HALF_ANGLE));
    }

    /** The leap point: SPACING short of the anchor along the approach, LEAP_BELOW lower. */
    static Vec3 leapPoint(Vec3 eye, Vec3 primaryFeet) {
        // When the anchor is straight above or below, the approach falls back to +Z.
        Vec3 toward = KendoHarai.flatToward(eye, primaryFeet, new Vec3(0, 0, 1));
        // For example, with an anchor 3 blocks along +X, the leap point is 1.4 blocks out, which
        // is 1.6 short, and 0.25 below the anchor's height.
        return new Vec3(primaryFeet.x - toward.x * SPACING,
                primaryFeet.y - LEAP_BELOW, primaryFeet.z - toward.z * SPACING);
    }

    private static void sweep(LivingEntity caster, ServerLevel level, long cast,
                                      LivingEntity pressTarget) {
        Vec3 eye = caster.position();
        eye.add(0.0, 1.0, 0.0);
        Vec3 lookH = facing(caster);
        float damage = (float) Math.max(0.0, BASE_DAMAGE + KendoCaster.zanjutsuBonus(caster))
                + KendoPassives.wazaDamage(caster);

        // The query box is larger than the 2.6 reach so that bodies whose boxes extend into the
        // arc are still considered. The exact test is done by caught.
        AABB box = new AABB(eye, eye).inflate(4.6, 3.6, 4.6);
        List<LivingEntity> hovered = new ArrayList<>();
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box,
                en -> en != caster && en.isAlive() && !en.isSpectator())) {
            if (!caught(KendoHitGeometry.boxes(e), eye, lookH)) continue;
            // Targets already carrying KISEI take 7.5% more damage. The effect is then removed and
            // reapplied, so each hit restarts its 60 ticks.
            float dealt = damage * (e.hasEffect(BleachMobEffects.KISEI) ? 1.075f : 1.0f);
            // A target guarding to the front still takes the hit but is not launched.
            boolean guarded = WeaponGuardService.isGuarding(e)
                    && GuardRules.frontal(e.getLookAngle(), eye.subtract(e.position()));
            // A hit that fails, lands on a frontal guard, or kills the target is not marked or
            // launched.
            if (!KendoCaster.hurt(caster, e, level, dealt) || guarded || !e.isAlive()) continue;
            e.removeEffect(BleachMobEffects.KISEI);
            e.addEffect(new MobEffectInstance(BleachMobEffects.KISEI, KISEI_TICKS, 0, false, false, false), caster);
            KendoPassives.wazaHit(caster, e,
                    KendoPassives.contact(caster, e));
            Vec3 struck = e.position();
            LivingEntity liftedTarget = e;
            // The release cue is sent when the hold ends. It captures this target's id, so each
            // launched body gets its own release cue.
            if (AirHoldService.launch(caster, e, LIFT, LIFT_TICKS, HOLD_TICKS, "kendo_uchiotoshi",
                    () -> cue(caster, KendoUchiotoshiPayload.release(
                            caster.getId(), liftedTarget.getId())))) {
                // Only bodies that were actually launched count. An empty list means the cast ends
                // without a leap.
                hovered.add(e);
                cue(caster, KendoUchiotoshiPayload.of(caster.getId(), 2,
                        struck, lookH, 0, e.getId()));
                cue(caster, KendoUchiotoshiPayload.of(caster.getId(), 3,
                        struck, lookH, HOLD_TICKS - 5, e.getId()));
            }
        }

        if (hovered.isEmpty()) {
            // Nothing launched: release the lock and end the cast.
            KendoScheduler.runLater(level, 6, () -> {
                if (!stillCasting(caster, level, cast)) return;
                CombatControlService.clearAbilityLock(caster);
                cue(caster, KendoUchiotoshiPayload.end(caster.getId()));
            });
            // CLIP_TICKS - HIT_TICK is 11, so NBT_CAST is cleared at tick 21, when the main clip
            // ends.
            KendoScheduler.runLater(level, CLIP_TICKS - HIT_TICK, () -> {
                if (stillCasting(caster, level, cast)) {
                    caster.getPersistentData().remove(NBT_CAST);
                }
            });
            return;
        }

        playSound(caster, BleachSounds.KENDO_UCHIOTOSHI_LAUNCH, hovered.get(0).position());

        // Follow the aimed target if it was launched, else the first launched body.
        LivingEntity primary = hovered.contains(pressTarget)
                ? pressTarget : hovered.get(0);
        // The lock is renewed at the hit for 7 more ticks, which reaches tick 17. That covers the
        // leap at tick 12 plus its 5 rise ticks.
        CombatControlService.lockAbilities(caster, 7);
        KendoScheduler.runLater(level, LEAP_TICK - HIT_TICK, () -> {
            if (!stillCasting(caster, level, cast)) return;
            Vec3 anchor = AirHoldService.anchorOf(primary);
            // A null anchor means the primary target is no longer held.
            if (anchor == null || controlled(caster)) {
                // No hold to follow, or the caster is controlled: end the cast.
                caster.getPersistentData().remove(NBT_CAST);
                CombatControlService.clearAbilityLock(caster);
                cue(caster, KendoUchiotoshiPayload.end(caster.getId()));
                return;
            }
            Vec3 from = caster.position();
            Vec3 to = leapPoint(from, anchor);
            Vec3 toward = KendoHarai.flatToward(from, anchor, facing(caster));
            KendoCaster.playClip(caster, CLIP_LEAP, LEAP_CLIP_TICKS);
            KendoCaster.face(caster, KendoThrust.yawOf(toward), LEAP_CLIP_TICKS);
            cue(caster, KendoUchiotoshiPayload.of(caster.getId(), 4,
                    from, toward, 6));
            playSound(caster, BleachSounds.KENDO_UCHIOTOSHI_LEAP, from);
            playSound(caster, BleachSounds.KENDO_UCHIOTOSHI_HOLD, anchor);
            AirHoldService.startCombo(caster, primary, to, LEAP_TICKS);
        });
        // Backstop: end the cast and release the lock if it is still this cast.
        KendoScheduler.runLater(level, 8, () -> {
            if (((long) caster.getPersistentData().getLong(NBT_CAST)
                    .orElse(Long.MIN_VALUE)) != cast) return;
            caster.getPersistentData().remove(NBT_CAST);
            CombatControlService.clearAbilityLock(caster);
            cue(caster, KendoUchiotoshiPayload.end(caster.getId()));
        });
    }

    /**
     * Ends the running cast early and plays the broken clip.
     */
    private static void breakSweep(LivingEntity caster) {
        CompoundTag nbt = caster.getPersistentData();
        // A sweep that is already broken or finished has no stored cast tick, so a second break
        // does nothing.
        if (!nbt.contains(NBT_CAST)) return;
        float yaw = (float) nbt.getFloat(NBT_YAW).orElse(caster.getYRot());
        nbt.remove(NBT_CAST);
        nbt.remove(NBT_YAW);
        CombatControlService.clearAbilityLock(caster);
        KendoCaster.playClip(caster, CLIP_BROKEN, BROKEN_TICKS);
        KendoCaster.face(caster, yaw, BROKEN_TICKS);
        cue(caster, KendoUchiotoshiPayload.broken(caster.getId()));
    }

    // ─────────────── private helpers ───────────────

    /** The committed flat facing from the stored yaw. */
    private static Vec3 facing(LivingEntity caster) {
        float yaw = (float) caster.getPersistentData().getFloat(NBT_YAW)
                .orElse(caster.getYRot());
        double r = Math.toRadians(yaw);
        // Yaw 0 faces +Z and yaw 90 faces -X, which matches the entity yaw convention.
        return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    private static boolean controlled(LivingEntity caster) {
        return CombatControlService.isHardCc(caster)
                || CombatControlService.isControlled(caster, CombatControlType.STAGGER)
                || CombatControlService.isControlled(caster, CombatControlType.HITSTUN);
    }

    private static boolean stillCasting(LivingEntity caster, ServerLevel level, long cast) {
        return KendoCaster.canContinue(caster, level) && ((long) caster.getPersistentData().getLong(NBT_CAST)
                .orElse(Long.MIN_VALUE)) == cast;
    }

    private static boolean valid(LivingEntity caster, LivingEntity target) {
        return target != null && target.isAlive() && !target.isRemoved()
                && target.level() == caster.level();
    }

    /** The living entity behind a damage source, if any. */
    private static Entity attacker(DamageSource source) {
        if (source == null) return null;
        Entity primary = source.getEntity();
        // The responsible entity, such as a projectile's shooter, is preferred over the direct
        // entity.
        if (primary instanceof LivingEntity) return primary;
        Entity direct = source.getDirectEntity();
        return direct instanceof LivingEntity ? direct : null;
    }

    private static void cue(LivingEntity caster, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
    }

    private static void playSound(LivingEntity caster, DeferredHolder<SoundEvent, SoundEvent> sound, Vec3 position) {
        if (caster.level() instanceof ServerLevel level && sound.isBound()) {
            // The pitch varies between 0.975 and 1.025.
            float jitter = 1.0f + (caster.getRandom().nextFloat() * 2.0f - 1.0f) * 0.025f;
            level.playSound(null, position.x, position.y + 1.0, position.z, sound.get(), SoundSource.PLAYERS, 1.0f, jitter);
        }
    }
}
