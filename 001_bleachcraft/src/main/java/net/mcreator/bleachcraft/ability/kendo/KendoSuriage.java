/*
 * Runs a parry stance that turns a hit from a living attacker into a counter. tryUse spends rei,
 * freezes horizontal movement and writes the stance flag, expiry tick and facing yaw into the
 * caster's persistent NBT. onIncomingDamage reads that state on each damage event: a hit during
 * the stance is cancelled and starts counter. counter schedules a dash to a point in front of the
 * attacker, a slash cue and a cut, and each step rechecks canContinue. A landed cut writes a
 * guard-break tick onto the target, and onIncomingDamage then cancels that target's own hits until
 * the tick passes.
 */
package net.mcreator.bleachcraft.ability.kendo;

import java.util.EnumSet;

import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.network.KendoSuriagePayload;
import net.mcreator.bleachcraft.registry.BleachMobEffects;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Suriage：受け構えから完全カウンターへ繋ぐ受け技。 */
public final class KendoSuriage {

    /**
     * Rei is spent before any state is written, so a failed spend leaves nothing to undo.
     */
    private static final double REI_COST = 8.0;
    /** 斬術ボーナスを加える前の基礎ダメージ。 */
    static final double BASE_DAMAGE = 10.0;
    static final String CLIP_STANCE = "kendo_suriage_stance";
    static final int STANCE_TICKS = 40;
    /**
     * The stance animation runs 6 ticks past the 40-tick stance window.
     */
    static final int STANCE_CLIP_TICKS = 46;
    static final String CLIP_COUNTER = "kendo_suriage_counter";
    static final int COUNTER_CLIP_TICKS = 20;
    /**
     * FLASH_TICK, SLASH_CUE_TICK and CUT_TICK are delays counted from the moment counter starts;
     * CUT_TICK matches the 6-tick damage immunity that counter writes.
     */
    static final int FLASH_TICK = 3;
    /** 2分割で停止点まで歩み寄る。合計1.0が停止点までの全距離。 */
    static final double[] DASH_STEPS = {0.6, 0.4};
    static final int SLASH_CUE_TICK = 5;
    static final int CUT_TICK = 6;
    /**
     * Horizontal distance from the attacker at which the dash stops; stopPoint uses it.
     */
    static final double STOP_DISTANCE = 2.0;
    /** これより遠い場合は停止点の手前へ瞬間移動し、残りを歩み寄る。 */
    static final double DASH_BLOCKS = 2.0;
    /**
     * flashStep does nothing if the attacker is farther than this, measured in 3D by distanceTo.
     */
    static final double COUNTER_RANGE = 24.0;
    /**
     * Horizontal reach of the cut, to which cut adds half the target's width.
     */
    static final double CUT_REACH = 3.25;
    /** カウンター命中後のガード崩し時間。この間、相手の与ダメージも無効化される。 */
    static final int GUARD_BREAK_TICKS = 20;

    /**
     * NBT_ACTIVE and NBT_EXPIRES together mark a stance; the expiry is an absolute game tick.
     */
    private static final String NBT_ACTIVE = "bc_kendo_suriage_active";
    private static final String NBT_EXPIRES = "bc_kendo_suriage_expires";
    /**
     * An absolute tick; a missing value reads as Long.MIN_VALUE, so isCountering is false.
     */
    private static final String NBT_COUNTER_UNTIL = "bc_kendo_suriage_counter_until";
    /**
     * toward falls back to this yaw when caster and attacker stand at the same horizontal spot.
     */
    private static final String NBT_STANCE_YAW = "bc_kendo_suriage_yaw";
    /**
     * Stored on the target of the cut, not on the caster.
     */
    static final String NBT_GUARD_BREAK_UNTIL = "bc_kendo_suriage_guard_break_until";

    private KendoSuriage() {}

    public static boolean tryUse(LivingEntity player) {
        if (player == null || !(player.level() instanceof ServerLevel level))
            return false;
        CompoundTag nbt = player.getPersistentData();
        // Checked before spending rei, so pressing again during a stance or counter costs nothing.
        if (isStanceActive(player) || isCountering(player))
            return false;
        if (!KendoCaster.spendRei(player, REI_COST))
            return false;
        long now = level.getGameTime();
        // Uses the horizontal look direction, or the body yaw when looking straight up or down.
        Vec3 facing = KendoThrust.lungeDirection(player.getLookAngle(), player.getYRot());
        nbt.putBoolean(NBT_ACTIVE, true);
        nbt.putLong(NBT_EXPIRES, now + STANCE_TICKS);
        nbt.putFloat(NBT_STANCE_YAW, KendoThrust.yawOf(facing));
        CombatControlService.lockAbilities(player, STANCE_TICKS);
        // 受け構え中は慣性も含め水平移動を殺す。縦方向だけ通常落下へ返す。
        player.setDeltaMovement(0.0, player.getDeltaMovement().y, 0.0);
        // hurtMarked makes the server send the changed velocity to the client.
        player.hurtMarked = true;
        KendoCaster.playClip(player, CLIP_STANCE, STANCE_CLIP_TICKS);
        KendoCaster.face(player, KendoThrust.yawOf(facing), STANCE_CLIP_TICKS);
        cue(player, KendoSuriagePayload.stance(player.getId(), player.position(), facing, STANCE_TICKS));
        playSound(player, BleachSounds.KENDO_SURIAGE_STANCE, player.position());
        // One task for each tick from 1 to 40 zeroes horizontal motion again. Once counter or
        // expiry clears the stance, the remaining tasks return at once. The threshold 1e-6 on
        // squared speed is about 0.001 blocks per tick.
        for (int tick = 1; tick <= STANCE_TICKS; tick++) {
            KendoScheduler.runLater(level, tick, () -> {
                if (!isStanceActive(player))
                    return;
                Vec3 motion = player.getDeltaMovement();
                if (motion.x * motion.x + motion.z * motion.z > 1.0E-6) {
                    player.setDeltaMovement(0.0, motion.y, 0.0);
                    player.hurtMarked = true;
                }
            });
        }
        // Runs at tick 41, the first tick isStanceActive already reports false. The expiry
        // comparison stops this old task from clearing a newer stance. Example: a stance at tick
        // 100 stores 140; a counter clears it and a new stance at 130 stores 170; this task sees
        // 170, not 140, and returns.
        KendoScheduler.runLater(level, STANCE_TICKS + 1, () -> {
            if (!nbt.getBoolean(NBT_ACTIVE).orElse(false)
                    || nbt.getLong(NBT_EXPIRES).orElse(0L) != now + STANCE_TICKS)
                return;
            nbt.remove(NBT_ACTIVE);
            nbt.remove(NBT_EXPIRES);
            CombatControlService.clearAbilityLock(player);
            if (canContinue(player, level))
                cue(player, KendoSuriagePayload.end(player.getId()));
        });
        return true;
    }

    /**
     * The guard-break test comes first, so a guard-broken attacker's damage is cancelled for any
     * victim, stanced or not. Damage with no living attacker, such as a fall, is never cancelled
     * here, even during a counter. A stance hit counters only if the attacker is alive and the
     * caster can still act.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event == null || event.isCanceled())
            return;
        LivingEntity player = event.getEntity();
        if (player == null || player.level().isClientSide())
            return;
        LivingEntity attacker = resolveAttacker(event.getSource());
        if (attacker != null && attacker != player && isGuardBroken(attacker)) {
            event.setCanceled(true);
            return;
        }
        if (attacker == null || attacker == player)
            return;
        // カウンター動作中は被ダメージを無効化する。
        if (isCountering(player)) {
            event.setCanceled(true);
            return;
        }
        if (!isStanceActive(player) || !attacker.isAlive() || !KendoCaster.canContinue(player, (ServerLevel) player.level()))
            return;
        event.setCanceled(true);
        counter(player, (ServerLevel) player.level(), attacker);
    }

    /**
     * The test is inclusive, so the stance holds through tick now+40.
     */
    static boolean isStanceActive(LivingEntity player) {
        CompoundTag nbt = player.getPersistentData();
        return nbt.getBoolean(NBT_ACTIVE).orElse(false)
                && player.level().getGameTime() <= nbt.getLong(NBT_EXPIRES).orElse(0L);
    }

    /**
     * counter at tick T writes T+6, so this is true from T through T+6 unless the cut task removes
     * the key first.
     */
    static boolean isCountering(LivingEntity player) {
        return player.level().getGameTime() <= player.getPersistentData()
                .getLong(NBT_COUNTER_UNTIL).orElse(Long.MIN_VALUE);
    }

    /**
     * Leaves the stance yaw and any guard-break tick in place.
     */
    static void clearRuntimeState(LivingEntity player) {
        if (player == null)
            return;
        CompoundTag nbt = player.getPersistentData();
        nbt.remove(NBT_ACTIVE);
        nbt.remove(NBT_EXPIRES);
        nbt.remove(NBT_COUNTER_UNTIL);
    }

    /**
     * True from the cut through the tick of the hit plus 20, inclusive.
     */
    public static boolean isGuardBroken(LivingEntity entity) {
        return entity != null && entity.level().getGameTime() <= entity.getPersistentData()
                .getLong(NBT_GUARD_BREAK_UNTIL).orElse(Long.MIN_VALUE);
    }

    private static void counter(LivingEntity player, ServerLevel level, LivingEntity attacker) {
        CompoundTag nbt = player.getPersistentData();
        // Removing the stance flag makes the per-tick movement tasks and the stance cleanup task
        // from tryUse return without acting.
        nbt.remove(NBT_ACTIVE);
        nbt.remove(NBT_EXPIRES);
        // 斬撃までの6tickは被ダメージを無効化する。
        nbt.putLong(NBT_COUNTER_UNTIL, level.getGameTime() + 6L);
        CombatControlService.clearAbilityLock(player);
        // The stance lock is swapped for a 7-tick lock and 7 invincibility ticks, which cover the
        // cut at tick 6.
        CombatControlService.lockAbilities(player, 7);
        InvincibilityFrameService.grant(player, 7, "kendo_suriage");
        // The parry direction is fixed at the moment of the hit; the slash cue computes its own
        // direction later.
        Vec3 toward = toward(player, attacker);
        // 1. 受け流しの演出。
        KendoCaster.playClip(player, CLIP_COUNTER, COUNTER_CLIP_TICKS);
        KendoCaster.face(player, KendoThrust.yawOf(toward), COUNTER_CLIP_TICKS);
        cue(player, KendoSuriagePayload.parry(player.getId(), player.position(), toward, 7));
        playSound(player, BleachSounds.KENDO_SURIAGE_PARRY, player.position());
        // 2-3. 相手の手前へ踏み込み、斬る。各段で継続可否を再判定する。
        KendoScheduler.runLater(level, FLASH_TICK, () -> {
            if (canContinue(player, level))
                flashStep(player, level, attacker);
        });
        KendoScheduler.runLater(level, SLASH_CUE_TICK, () -> {
            if (!canContinue(player, level))
                return;
            // If the attacker died or left the level, the slash is aimed along the caster's look
            // instead.
            Vec3 at = valid(player, attacker)
                    ? toward(player, attacker)
                    : KendoThrust.lungeDirection(player.getLookAngle(), player.getYRot());
            cue(player, KendoSuriagePayload.slash(player.getId(), player.position(), at));
            playSound(player, BleachSounds.KENDO_SURIAGE_SLASH, player.position());
        });
        KendoScheduler.runLater(level, CUT_TICK, () -> {
            if (canContinue(player, level))
                cut(player, level, attacker);
            // Runs even when canContinue fails, so the damage immunity never outlasts the cut
            // tick.
            nbt.remove(NBT_COUNTER_UNTIL);
        });
    }

    /**
     * Returns the point STOP_DISTANCE from the opponent on the caster's side, at the opponent's
     * height. Example: caster at x=10, opponent at x=0, same z: back is 10 long, so the result is
     * x=2. If the caster is already within 2 blocks, its own position is returned.
     */
    static Vec3 stopPoint(Vec3 caster, Vec3 opponent) {
        Vec3 back = new Vec3(caster.x - opponent.x, 0.0, caster.z - opponent.z);
        double length = back.length();
        if (length <= STOP_DISTANCE)
            return caster;
        return opponent.add(back.scale(STOP_DISTANCE / length));
    }

    /**
     * 攻撃者の手前の停止点まで踏み込む。
     * 遠い場合は先に停止点の手前の空いている位置へ瞬間移動する。
     */
    private static void flashStep(LivingEntity player, ServerLevel level, LivingEntity attacker) {
        // Returns early for an invalid or out-of-range attacker, and when the path is under 0.4
        // blocks because the caster is already at the stop point.
        if (!valid(player, attacker) || attacker.distanceTo(player) > COUNTER_RANGE)
            return;
        Vec3 from = player.position();
        Vec3 stop = stopPoint(from, attacker.position());
        Vec3 path = new Vec3(stop.x - from.x, 0.0, stop.z - from.z);
        double length = path.length();
        if (length < 0.4)
            return;
        Vec3 direction = path.scale(1.0 / length);
        KendoCaster.face(player, KendoThrust.yawOf(toward(player, attacker)), 17);
        // 停止点から2ブロック以上手前で、入れる位置を探す。
        if (length > DASH_BLOCKS + 0.25) {
            Vec3 dest = null;
            for (double back = DASH_BLOCKS; back <= length && dest == null; back += 0.5) {
                for (double y : new double[] {attacker.getY(), from.y}) {
                    Vec3 spot = new Vec3(stop.x - direction.x * back, y,
                            stop.z - direction.z * back);
                    if (canOccupy(level, player, spot)) {
                        dest = spot;
                        break;
                    }
                }
            }
            if (dest != null) {
                // The Relative rotation flags with zero deltas keep the current view angles while
                // moving the body.
                player.teleportTo(level, dest.x, dest.y, dest.z,
                        EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0F, 0.0F, false);
                player.setDeltaMovement(Vec3.ZERO);
                player.resetFallDistance();
                player.hurtMarked = true;
            }
        }
        // The flash cue and sound use the position before the teleport.
        cue(player, KendoSuriagePayload.flash(player.getId(), from, stop));
        playSound(player, BleachSounds.KENDO_SURIAGE_FLASH, from);
        // 残りの距離をDASH_STEPSの割合で分けて移動する。
        Vec3 start = player.position();
        // The remaining distance is measured after any teleport and split 60/40 across delays 0
        // and 1. Example: after teleporting 2 blocks short of the stop point, the moves are 1.2
        // and 0.8 blocks.
        double dash = new Vec3(stop.x - start.x, 0.0, stop.z - start.z).length();
        for (int i = 0; i < DASH_STEPS.length; i++) {
            double step = dash * DASH_STEPS[i];
            KendoScheduler.runLater(level, i, () -> {
                if (canContinue(player, level) && step > 0.001)
                    KendoCaster.move(player, direction.scale(step), 1.0);
            });
        }
    }

    private static void cut(LivingEntity player, ServerLevel level, LivingEntity target) {
        if (!valid(player, target))
            return;
        Vec3 offset = target.position().subtract(player.position());
        double flat = Math.hypot(offset.x, offset.z);
        // The reach test is horizontal from foot to foot, plus half the target's width; a 0.6-wide
        // target can be cut from 3.55 blocks. The vertical offset must stay within 2.5.
        if (flat > CUT_REACH + target.getBbWidth() / 2.0F || Math.abs(offset.y) > 2.5)
            return;
        // 威力は基礎値に斬術ボーナスと技の追加ダメージを加えたもの。
        float damage = (float) Math.max(0.0, BASE_DAMAGE + KendoCaster.zanjutsuBonus(player));
        // Example: a base of 10 with a bonus of 2 and a waza add of 0 gives 12; with KISEI this
        // becomes 12.9 and the effect is consumed.
        damage += KendoPassives.wazaDamage(player);
        if (target.hasEffect(BleachMobEffects.KISEI)) {
            damage *= 1.075F;
            target.removeEffect(BleachMobEffects.KISEI);
        }
        // Guard break and waza follow-ups happen only if the hit registered.
        if (!KendoCaster.hurt(player, target, level, damage))
            return;
        guardBreak(player, target);
        KendoPassives.wazaHit(player, target, KendoPassives.contact(player, target));
    }

    /**
     * 相手のガードを解除してよろめかせ、GUARD_BREAK_TICKSの間ガード崩し状態にする。
     */
    private static void guardBreak(LivingEntity caster, LivingEntity target) {
        // The guard-break tick is written first; from then on onIncomingDamage cancels the
        // target's hits until it passes.
        target.getPersistentData().putLong(NBT_GUARD_BREAK_UNTIL,
                target.level().getGameTime() + GUARD_BREAK_TICKS);
        WeaponGuardService.stopGuard(target);
        CombatControlService.apply(caster, target,
                CombatControlRequest.stagger(GUARD_BREAK_TICKS)
                        .bypassArmor(true)
                        .source("kendo_suriage_guard_break")
                        .build());
        cue(caster, KendoSuriagePayload.guardBreak(caster.getId(), target.getId(), target.position(),
                GUARD_BREAK_TICKS));
        playSound(caster, BleachSounds.KENDO_SURIAGE_BREAK, target.position());
    }

    /**
     * Returns the horizontal unit vector toward the attacker. When the two overlap, it uses the
     * stance yaw, or the current yaw if none is stored, with the same yaw convention as
     * lungeDirection.
     */
    private static Vec3 toward(LivingEntity player, LivingEntity attacker) {
        Vec3 d = attacker.position().subtract(player.position());
        Vec3 flat = new Vec3(d.x, 0.0, d.z);
        if (flat.lengthSqr() > 1.0E-6)
            return flat.normalize();
        float yaw = player.getPersistentData().getFloat(NBT_STANCE_YAW)
                .orElse(player.getYRot());
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    /**
     * Prefers the entity responsible for the damage, such as a projectile's owner, and falls back
     * to the direct entity. Returns null if neither is living.
     */
    private static LivingEntity resolveAttacker(DamageSource source) {
        if (source == null)
            return null;
        Entity causing = source.getEntity();
        if (causing instanceof LivingEntity living)
            return living;
        Entity direct = source.getDirectEntity();
        return direct instanceof LivingEntity living ? living : null;
    }

    private static boolean canOccupy(ServerLevel level, LivingEntity player, Vec3 spot) {
        // Shifts the caster's current box so its feet sit on spot, then checks the world border
        // and block and entity collisions there.
        AABB box = player.getBoundingBox().move(spot.subtract(player.position()));
        return level.getWorldBorder().isWithinBounds(box) && level.noCollision(player, box);
    }

    private static boolean valid(LivingEntity player, LivingEntity target) {
        return target != null && target.isAlive() && !target.isRemoved()
                && target.level() == player.level();
    }

    private static boolean canContinue(LivingEntity player, ServerLevel level) {
        return KendoCaster.canContinue(player, level);
    }

    private static void cue(LivingEntity player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }

    /**
     * Sound plays one block above the given point, with pitch 1 ± 0.025.
     */
    private static void playSound(LivingEntity player,
            DeferredHolder<SoundEvent, SoundEvent> sound, Vec3 at) {
        if (!(player.level() instanceof ServerLevel level) || !sound.isBound())
            return;
        float jitter = 1.0F + (player.getRandom().nextFloat() * 2.0F - 1.0F)
                * KendoThrust.SOUND_PITCH_JITTER;
        // 指定位置の1ブロック上から鳴らす。
        level.playSound(null, at.x, at.y + 1.0, at.z, sound.get(),
                SoundSource.PLAYERS, 1.0F, jitter);
    }
}
