/*
 * Runs a straight-line thrust. Rei is spent, the direction is fixed from the look at cast time,
 * and after a 6-tick windup the caster lunges in five shrinking per-tick steps. lunge first
 * simulates those steps with RootMotionMover to estimate how far the caster gets before a wall;
 * that estimate goes to clients and times the pierce sound. It then schedules the real moves. Each
 * real step strikes a corridor from where that step began out to the distance actually travelled
 * plus REACH. A set of struck ids shared by all five steps limits each target to one hit per
 * lunge, and a hit applies KISEI, reveal, knockback and waza effects.
 */
package net.mcreator.bleachcraft.ability.kendo;

import java.util.HashSet;
import java.util.Set;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.combat.status.CombatDebuffService;
import net.mcreator.bleachcraft.network.KendoThrustPayload;
import net.mcreator.bleachcraft.registry.BleachMobEffects;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/** 突き: 前方へ一直線に踏み込み、通過した帯の中の相手を突く。 */
public final class KendoThrust {

    /**
     * Spent up front; a failed spend cancels the whole thrust.
     */
    private static final double REI_COST = 12.0;
    private static final double BASE_DAMAGE = 11.0;
    static final String CLIP = "kendo_thrust";
    static final int CLIP_TICKS = 19;
    /** 構えから踏み込み開始までのtick数。 */
    static final int LUNGE_START_TICKS = 6;
    /** 踏み込み中の各tickの前進距離。 */
    static final double[] LUNGE_STEPS = {2.340, 2.160, 1.890, 1.530, 1.080};
    /**
     * Step height for climbing obstacles during real moves; the simulation applies it only when
     * starting on the ground.
     */
    static final double STEP_UP = 1.0;
    /**
     * REACH extends each step's corridor past the distance moved; HALF_WIDTH widens targets
     * sideways.
     */
    static final double REACH = 1.9;
    static final double HALF_WIDTH = 0.75;
    /** 踏み込み音を踏み込み開始より先に鳴らすtick数。 */
    static final int LUNGE_SOUND_LEAD_TICKS = 1;
    /** 刺突音を到達より先に鳴らすtick数。 */
    static final int PIERCE_SOUND_LEAD_TICKS = 1;
    /** 効果音のピッチのばらつき幅。 */
    static final float SOUND_PITCH_JITTER = 0.025F;

    /**
     * Holds the absolute tick when the lunge ends: its start plus the step count.
     */
    private static final String NBT_LUNGE_END = "bc_kendo_thrust_lunge_end";

    private KendoThrust() {}

    public static boolean tryUse(LivingEntity player) {
        if (player == null || !(player.level() instanceof ServerLevel level))
            return false;
        if (!KendoCaster.spendRei(player, REI_COST))
            return false;
        KendoCaster.playClip(player, CLIP, CLIP_TICKS);
        Vec3 direction = lungeDirection(player.getLookAngle(), player.getYRot());
        KendoCaster.face(player, yawOf(direction), CLIP_TICKS);

        // 構え、踏み込み、刺突の順に音を鳴らす。
        playSound(player, BleachSounds.KENDO_THRUST_BRACE);
        // Sound timeline: brace now, lunge sound at tick 5, lunge at tick 6. The direction is
        // captured now, so turning during the windup does not steer the thrust.
        KendoScheduler.runLater(level, LUNGE_START_TICKS - LUNGE_SOUND_LEAD_TICKS,
                () -> {
                    if (canContinue(player, level))
                        playSound(player, BleachSounds.KENDO_THRUST_LUNGE);
                });
        KendoScheduler.runLater(level, LUNGE_START_TICKS, () -> {
            if (canContinue(player, level))
                lunge(player, level, direction);
        });
        return true;
    }

    static double lungeDistance() {
        double total = 0.0;
        for (double step : LUNGE_STEPS)
            total += step;
        return total;
    }

    /**
     * Uses the horizontal part of the look. When looking straight up or down, it falls back to the
     * yaw: yaw 0 gives +Z and yaw 90 gives (-1, 0, 0).
     */
    static Vec3 lungeDirection(Vec3 look, float yawDegrees) {
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        if (flat.lengthSqr() > 1.0E-6)
            return flat.normalize();
        double yaw = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    /**
     * Inverse of the yaw fallback: (-1, 0, 0) gives atan2(1, 0), which is 90 degrees.
     */
    static float yawOf(Vec3 direction) {
        return (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
    }

    static long lungeEndTick(LivingEntity player) {
        // Returns 0 if the caster has never lunged.
        return player.getPersistentData().getLong(NBT_LUNGE_END).orElse(0L);
    }

    private static void lunge(LivingEntity player, ServerLevel level, Vec3 direction) {
        player.getPersistentData().putLong(NBT_LUNGE_END,
                level.getGameTime() + LUNGE_STEPS.length);
        Vec3 from = player.position();
        // 壁で止まるまでの到達距離を先に見積もり、演出へ送る。
        AABB box = player.getBoundingBox();
        double step = player.onGround() ? STEP_UP : 0.0;
        double reach = 0.0;
        int moving = 0;
        // Stops at the first simulated step that gains less than 0.05 blocks forward, treating it
        // as a wall. moving counts the steps that advanced.
        for (double distance : LUNGE_STEPS) {
            Vec3 resolved = RootMotionMover.resolve(player, box,
                    direction.scale(distance), step);
            double along = resolved.x * direction.x + resolved.z * direction.z;
            if (along < 0.05)
                break;
            box = box.move(resolved);
            reach += along;
            moving++;
        }

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new KendoThrustPayload(player.getId(), from, direction, (float) reach));
        // Example: if all five steps advance, the pierce sound plays at delay 4. If the first step
        // is blocked, moving is 0, arrival is 1 and the sound plays at delay 0.
        int arrival = Math.max(1, moving);
        KendoScheduler.runLater(level,
                Math.max(0, arrival - PIERCE_SOUND_LEAD_TICKS), () -> {
                    if (canContinue(player, level))
                        playSound(player, BleachSounds.KENDO_THRUST_PIERCE);
                });
        // The struck set and base damage are shared by all five step tasks; the waza add is read
        // again at each strike.
        Set<Integer> struck = new HashSet<>();
        float damage = computeDamage(player);
        for (int tick = 0; tick < LUNGE_STEPS.length; tick++) {
            int index = tick;
            KendoScheduler.runLater(level, tick, () -> {
                if (!canContinue(player, level))
                    return;
                Vec3 start = player.position();
                Vec3 moved = KendoCaster.move(player, direction.scale(LUNGE_STEPS[index]), STEP_UP);
                // Backward or sideways motion counts as 0. Example: a full first step of 2.34
                // gives a corridor 4.24 long from that step's start.
                double travelled = Math.max(0.0, moved.x * direction.x + moved.z * direction.z);
                strikeCorridor(player, level, start, direction,
                        travelled + REACH, damage, struck);
            });
        }
    }

    /** このtickの移動区間に沿った帯の中の相手を、踏み込み全体で一度だけ打つ。 */
    private static void strikeCorridor(LivingEntity player, ServerLevel level, Vec3 start,
            Vec3 direction, double length, float damageBase, Set<Integer> struck) {
        Vec3 right = rightVector(direction);
        // The corridor spans from 0.25 below the feet to 0.25 above the head. The search box
        // covers the segment's bounds widened by 1.75 blocks each side.
        double minY = start.y - 0.25;
        double maxY = start.y + player.getBbHeight() + 0.25;
        Vec3 end = start.add(direction.scale(length));
        AABB search = new AABB(Math.min(start.x, end.x), minY,
                Math.min(start.z, end.z), Math.max(start.x, end.x), maxY,
                Math.max(start.z, end.z)).inflate(1.75, 0.0, 1.75);
        // 多部位の相手は胸の高さから判定する。
        Vec3 chest = start.add(0.0, player.getBbHeight() * 0.55, 0.0);
        float empoweredAdd = KendoPassives.wazaDamage(player);
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, search,
                entity -> entity != player && entity.isAlive() && !entity.isSpectator())) {
            if (struck.contains(target.getId()))
                continue;
            boolean inside;
            if (CombatGeometry.multipart(target)) {
                inside = KendoHitGeometry.corridor(target, chest, direction, right,
                    0.0, length, HALF_WIDTH, minY, maxY, search).isPresent();
            } else {
                inside = sweeps(target.getBoundingBox(), start, direction,
                        length, HALF_WIDTH, minY, maxY);
            }
            if (!inside)
                continue;
            // The id is recorded before hurt, so a target whose hit fails is not tried again in
            // later steps.
            struck.add(target.getId());
            float damage = damageBase + empoweredAdd;
            // Any KISEI already on the target boosts this hit and is consumed; a successful hit
            // then applies a fresh 60-tick KISEI with no particles or icon.
            if (target.hasEffect(BleachMobEffects.KISEI)) {
                damage *= 1.075F;
                target.removeEffect(BleachMobEffects.KISEI);
            }
            if (!KendoCaster.hurt(player, target, level, damage))
                continue;
            target.addEffect(new MobEffectInstance(BleachMobEffects.KISEI, 60, 0,
                    false, false, false), player);
            CombatDebuffService.revealed(player, target, 60, 0, "kendo_thrust");
            KendoTobikomi.markThrustHit(player, target);
            Vec3 knockback = direction.scale(0.45);
            // Knockback is 0.45 horizontally along the thrust plus 0.08 upward.
            target.setDeltaMovement(target.getDeltaMovement().add(knockback.x, 0.08, knockback.z));
            target.hurtMarked = true;
            KendoPassives.wazaHit(player, target, KendoPassives.contact(player, target));
        }
    }

    /**
     * 相手のAABBを左右に±halfWidth広げ、始点から伸ばした刺突線と交わるかを判定する。
     * 点ではなく線で見るので、tick間の移動区間を横切った相手も拾える。
     */
    static boolean sweeps(AABB box, Vec3 start, Vec3 direction, double length,
            double halfWidth, double minY, double maxY) {
        // Rejects targets outside the vertical band, then tests a segment at the box's mid-height.
        // contains covers a segment that starts inside the widened box.
        if (box.maxY < minY || box.minY > maxY)
            return false;
        AABB wide = box.inflate(halfWidth, 0.0, halfWidth);
        double y = (box.minY + box.maxY) / 2.0;
        Vec3 a = new Vec3(start.x, y, start.z);
        Vec3 b = a.add(direction.scale(length));
        return wide.contains(a) || wide.clip(a, b).isPresent();
    }

    private static boolean canContinue(LivingEntity player, ServerLevel level) {
        return KendoCaster.canContinue(player, level);
    }

    private static void playSound(LivingEntity player,
            DeferredHolder<SoundEvent, SoundEvent> sound) {
        if (!(player.level() instanceof ServerLevel level) || !sound.isBound())
            return;
        float pitch = 1.0F + (player.getRandom().nextFloat() * 2.0F - 1.0F)
                * SOUND_PITCH_JITTER;
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                sound.get(), SoundSource.PLAYERS, 1.0F, pitch);
    }

    private static float computeDamage(LivingEntity player) {
        // 基礎値に斬術ボーナスを加える。負にはしない。
        return (float) Math.max(0.0, BASE_DAMAGE + KendoCaster.zanjutsuBonus(player));
    }

    private static Vec3 rightVector(Vec3 look) {
        // (-z, 0, x) is horizontal and perpendicular to the direction; for (0, 0, 1) it gives (-1,
        // 0, 0). A zero direction falls back to +X.
        Vec3 right = new Vec3(-look.z, 0.0, look.x);
        return right.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
    }
}
