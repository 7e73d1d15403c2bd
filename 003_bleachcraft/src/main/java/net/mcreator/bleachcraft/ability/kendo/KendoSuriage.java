/*
 * Puts a living entity into a timed stance kept in its persistent NBT and, when a living
 * attacker's damage arrives during that stance, cancels it and runs a scheduled counter. tryUse
 * spends Reiatsu, writes the active flag, expiry tick and facing yaw, locks abilities, and
 * schedules a horizontal-motion freeze for each stance tick plus a cleanup one tick after expiry.
 * onIncomingDamage, fed by the damage event, checks guard-break, counter and stance state in that
 * order. A parry calls counter, which opens a short counter window and schedules the flash step,
 * slash cue and cut. A cut that lands stamps a guard-break expiry on the target, and this handler
 * cancels damage the target deals until then.
 */
package net.mcreator.bleachcraft.ability.kendo;

import java.util.EnumSet;

import net.mcreator.bleachcraft.combat.ParryService;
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

/**
 * Suriage: spend 8 Reiatsu and stand still for two seconds; a blow landing
 * inside that window is parried and answered by a Flash Step toward the
 * attacker and one cut that guard-breaks them.
 */
public final class KendoSuriage {

    /**
     * Charged before any state is written; if spendRei refuses, nothing is stored or scheduled.
     */
    private static final double REI_COST = 8.0;
    static final double BASE_DAMAGE = 10.0;

    static final String CLIP_STANCE = "kendo_suriage_stance";
    /**
     * At 20 ticks per second this is the two-second window, while the clip and facing last 46
     * ticks, so the pose outlasts the window by 6 ticks.
     */
    static final int STANCE_TICKS = 40;
    static final int STANCE_CLIP_TICKS = 46;
    static final String CLIP_COUNTER = "kendo_suriage_counter";
    static final int COUNTER_CLIP_TICKS = 20;

    /**
     * FLASH_TICK, SLASH_CUE_TICK and CUT_TICK are delays in ticks after the parry, handed to
     * runLater by counter.
     */
    static final int FLASH_TICK = 3;
    /**
     * Shares of the distance left after the teleport, moved one tick apart; they sum to 1.0, so a
     * 3-block gap moves 1.8 then 1.2 blocks.
     */
    static final double[] DASH_STEPS = { 0.60, 0.40 };
    static final int SLASH_CUE_TICK = 5;
    static final int CUT_TICK = 6;
    static final double STOP_DISTANCE = 2.0;
    static final double DASH_BLOCKS = 2.0;
    static final double COUNTER_RANGE = 24.0;
    /**
     * Horizontal reach, widened by half the target's bounding-box width in cut.
     */
    static final double CUT_REACH = 3.25;
    static final int GUARD_BREAK_TICKS = 20;

    /**
     * These keys live on the caster; the guard-break key lives on the struck target and is
     * package-visible.
     */
    private static final String NBT_ACTIVE = "bc_kendo_suriage_active";
    private static final String NBT_EXPIRES = "bc_kendo_suriage_expires";
    private static final String NBT_COUNTER_UNTIL = "bc_kendo_suriage_counter_until";
    private static final String NBT_STANCE_YAW = "bc_kendo_suriage_yaw";
    static final String NBT_GUARD_BREAK_UNTIL = "bc_kendo_suriage_guard_break_until";

    private KendoSuriage() {}

    public static boolean tryUse(LivingEntity player) {
        // Runs only on the server side.
        if (player == null || !(player.level() instanceof ServerLevel level)) return false;
        CompoundTag nbt = player.getPersistentData();
        // Refuses while a stance or counter is open, so Reiatsu is never spent on an overlapping
        // use.
        if (isStanceActive(player) || isCountering(player)) return false;
        if (!KendoCaster.spendRei(player, REI_COST)) return false;

        // The cleanup task compares the stored expiry with this captured value, so a task left
        // from an older stance cannot end a newer one.
        long now = level.getGameTime();
        Vec3 facing = KendoThrust.lungeDirection(player.getLookAngle(), player.getYRot());
        nbt.putBoolean(NBT_ACTIVE, true);
        nbt.putLong(NBT_EXPIRES, now + STANCE_TICKS);
        nbt.putFloat(NBT_STANCE_YAW, KendoThrust.yawOf(facing));

        CombatControlService.lockAbilities(player, STANCE_TICKS);
        // Keeps vertical velocity so the caster still falls; hurtMarked makes the new velocity get
        // sent to the client.
        player.setDeltaMovement(0.0, player.getDeltaMovement().y, 0.0);
        player.hurtMarked = true;
        KendoCaster.playClip(player, CLIP_STANCE, STANCE_CLIP_TICKS);
        KendoCaster.face(player, KendoThrust.yawOf(facing), STANCE_CLIP_TICKS);
        cue(player, KendoSuriagePayload.stance(player.getId(), player.position(), facing, STANCE_TICKS));
        playSound(player, BleachSounds.KENDO_SURIAGE_STANCE, player.position());

        // One task per stance tick, 40 in all, each cancelling horizontal drift above a tiny
        // threshold; once a parry clears the flag they return at once.
        for (int tick = 1; tick <= STANCE_TICKS; tick++) {
            KendoScheduler.runLater(level, tick, () -> {
                if (!isStanceActive(player)) return;
                Vec3 motion = player.getDeltaMovement();
                if (motion.x * motion.x + motion.z * motion.z > 1.0e-6) {
                    player.setDeltaMovement(0.0, motion.y, 0.0);
                    player.hurtMarked = true;
                }
            });
        }
        // Runs one tick after expiry; skips if the flag is gone, as after a parry, or the expiry
        // belongs to a different stance.
        KendoScheduler.runLater(level, STANCE_TICKS + 1, () -> {
            if (!nbt.getBoolean(NBT_ACTIVE).orElse(false)
                    || nbt.getLong(NBT_EXPIRES).orElse(0L) != now + STANCE_TICKS) return;
            nbt.remove(NBT_ACTIVE);
            nbt.remove(NBT_EXPIRES);
            CombatControlService.clearAbilityLock(player);
            if (canContinue(player, level)) cue(player, KendoSuriagePayload.end(player.getId()));
        });
        return true;
    }

    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event == null || event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.level().isClientSide()) return;

        // Prefers the causing entity and falls back to the direct entity, so a living shooter
        // counts as the attacker of its projectile.
        LivingEntity attacker = resolveAttacker(event.getSource());
        // Damage from a guard-broken attacker is cancelled for every victim, before the victim's
        // own stance is looked at.
        if (attacker != null && attacker != victim && isGuardBroken(attacker)) {
            event.setCanceled(true);
            return;
        }

        LivingEntity player = victim;
        // Damage with no living attacker, or self-inflicted, passes through untouched.
        if (attacker == null || attacker == player) return;

        // During the counter window every hit from a living attacker is cancelled.
        if (isCountering(player)) {
            event.setCanceled(true);
            return;
        }
        if (!isStanceActive(player)) return;
        // In stance but with a dead attacker or a caster who cannot continue, the damage goes
        // through unparried.
        if (!attacker.isAlive() || !KendoCaster.canContinue(player, (ServerLevel) player.level())) return;

        event.setCanceled(true);
        ParryService.stunParriedAttacker(player, event.getSource());
        counter(player, (ServerLevel) player.level(), attacker);
    }

    /**
     * Inclusive check: a stance begun at tick 100 expires at 140, is active through tick 140, and
     * is cleaned up at 141.
     */
    static boolean isStanceActive(LivingEntity player) {
        CompoundTag nbt = player.getPersistentData();
        return nbt.getBoolean(NBT_ACTIVE).orElse(false)
                && player.level().getGameTime() <= nbt.getLong(NBT_EXPIRES).orElse(0L);
    }

    /**
     * A missing key reads as Long.MIN_VALUE, so no window is open.
     */
    static boolean isCountering(LivingEntity player) {
        return player.level().getGameTime()
                <= player.getPersistentData().getLong(NBT_COUNTER_UNTIL).orElse(Long.MIN_VALUE);
    }

    /**
     * Clears stance and counter keys only; the stored yaw, ability lock and scheduled tasks are
     * left alone.
     */
    static void clearRuntimeState(LivingEntity player) {
        if (player == null) return;
        CompoundTag nbt = player.getPersistentData();
        nbt.remove(NBT_ACTIVE);
        nbt.remove(NBT_EXPIRES);
        nbt.remove(NBT_COUNTER_UNTIL);
    }

    // ----- Counter -----

    /** Whether this entity has just been guard-broken. */
    public static boolean isGuardBroken(LivingEntity entity) {
        // Inclusive like the stance check: stamped at tick 500 with 20 ticks, the entity counts as
        // broken from 500 through 520.
        return entity != null
                && entity.level().getGameTime()
                        <= entity.getPersistentData().getLong(NBT_GUARD_BREAK_UNTIL).orElse(Long.MIN_VALUE);
    }

    private static void counter(LivingEntity player, ServerLevel level, LivingEntity attacker) {
        CompoundTag nbt = player.getPersistentData();
        // Dropping the stance keys stops the freeze tasks and makes the pending cleanup return
        // early.
        nbt.remove(NBT_ACTIVE);
        nbt.remove(NBT_EXPIRES);
        // The window ends at the cut's tick, six ticks on; the cut task also removes the key.
        nbt.putLong(NBT_COUNTER_UNTIL, level.getGameTime() + 6L);
        CombatControlService.clearAbilityLock(player);
        // Replaces the stance lock with a 7-tick lock, and 7 invincibility ticks cover the flash
        // step and the cut at tick 6.
        CombatControlService.lockAbilities(player, 7);
        InvincibilityFrameService.grant(player, 7, "kendo_suriage");

        Vec3 toward = toward(player, attacker);
        KendoCaster.playClip(player, CLIP_COUNTER, COUNTER_CLIP_TICKS);
        KendoCaster.face(player, KendoThrust.yawOf(toward), COUNTER_CLIP_TICKS);
        cue(player, KendoSuriagePayload.parry(player.getId(), player.position(), toward, 7));
        playSound(player, BleachSounds.KENDO_SURIAGE_PARRY, player.position());

        KendoScheduler.runLater(level, FLASH_TICK, () -> {
            if (canContinue(player, level)) flashStep(player, level, attacker);
        });
        KendoScheduler.runLater(level, SLASH_CUE_TICK, () -> {
            if (!canContinue(player, level)) return;
            // If the attacker has become invalid, the slash cue points along the caster's look
            // direction.
            Vec3 at = valid(player, attacker) ? toward(player, attacker)
                    : KendoThrust.lungeDirection(player.getLookAngle(), player.getYRot());
            cue(player, KendoSuriagePayload.slash(player.getId(), player.position(), at));
            playSound(player, BleachSounds.KENDO_SURIAGE_SLASH, player.position());
        });
        KendoScheduler.runLater(level, CUT_TICK, () -> {
            if (canContinue(player, level)) cut(player, level, attacker);
            // Removed whether or not the cut ran, so a skipped cut still closes the window.
            nbt.remove(NBT_COUNTER_UNTIL);
        });
    }

    /** The Flash Step stops {@code STOP_DISTANCE} short of the attacker,
     *  on the approach line; a caster already that close stays put. */
    static Vec3 stopPoint(Vec3 caster, Vec3 opponent) {
        // Horizontal vector from opponent to caster; the result takes the opponent's height.
        // Caster at x 10 and opponent at x 0 give length 10 and a stop point at x 2.
        Vec3 back = new Vec3(caster.x - opponent.x, 0.0, caster.z - opponent.z);
        double length = back.length();
        if (length <= STOP_DISTANCE) return caster;
        return opponent.add(back.scale(STOP_DISTANCE / length));
    }

    /** Teleports to the first free spot about {@code DASH_BLOCKS} short of the
     *  stop point, then covers the remaining distance over two scheduled moves. */
    private static void flashStep(LivingEntity player, ServerLevel level, LivingEntity attacker) {
        // Past 24 blocks, or with an invalid attacker, there is no flash step at all.
        if (!valid(player, attacker) || attacker.distanceTo(player) > COUNTER_RANGE) return;
        Vec3 from = player.position();
        Vec3 stop = stopPoint(from, attacker.position());
        Vec3 path = new Vec3(stop.x - from.x, 0.0, stop.z - from.z);
        double length = path.length();
        // Under 0.4 blocks away there is no dash, cue or sound.
        if (length < 0.4) return;
        Vec3 direction = path.scale(1.0 / length);

        KendoCaster.face(player, KendoThrust.yawOf(toward(player, attacker)), 17);
        // Teleports only when the gap exceeds 2.25 blocks. The search starts 2 blocks back from
        // the stop point and steps 0.5 toward the caster up to the full length, trying the
        // attacker's height then the caster's; the first free box wins. With length 6 it tries 2,
        // 2.5, up to 6. If none is free, the dash moves cover the whole path.
        if (length > DASH_BLOCKS + 0.25) {
            Vec3 dest = null;
            for (double back = DASH_BLOCKS; back <= length; back += 0.5) {
                for (double y : new double[] { attacker.getY(), from.y }) {
                    Vec3 spot = new Vec3(stop.x - direction.x * back,
                            y, stop.z - direction.z * back);
                    if (canOccupy(level, player, spot)) { dest = spot; break; }
                }
                if (dest != null) break;
            }
            if (dest != null) {
                // Rotation flags are relative with zero deltas, so the caster's view direction is
                // kept.
                player.teleportTo(level, dest.x, dest.y, dest.z,
                        EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0f, 0f, false);
                player.setDeltaMovement(Vec3.ZERO);
                player.resetFallDistance();
                player.hurtMarked = true;
            }
        }
        // The cue always uses the original position and stop point, whether or not a teleport
        // happened.
        cue(player, KendoSuriagePayload.flash(player.getId(), from, stop));
        playSound(player, BleachSounds.KENDO_SURIAGE_FLASH, from);

        // Measured after any teleport, so the scheduled moves cover only what is left; the
        // direction stays that of the original path.
        Vec3 start = player.position();
        double dash = new Vec3(stop.x - start.x, 0.0, stop.z - start.z).length();
        for (int i = 0; i < DASH_STEPS.length; i++) {
            double step = dash * DASH_STEPS[i];
            KendoScheduler.runLater(level, i, () -> {
                if (!canContinue(player, level) || step <= 0.001) return;
                KendoCaster.move(player, direction.scale(step), 1.0);
            });
        }
    }

    private static void cut(LivingEntity player, ServerLevel level, LivingEntity target) {
        if (!valid(player, target)) return;
        Vec3 offset = target.position().subtract(player.position());
        double flat = Math.hypot(offset.x, offset.z);
        // The target must be within reach horizontally and within 2.5 blocks vertically.
        if (flat > CUT_REACH + target.getBbWidth() / 2f || Math.abs(offset.y) > 2.5) return;

        // Base plus zanjutsu bonus is floored at zero before the waza damage is added, which is
        // not floored.
        float damage = (float) Math.max(0.0, BASE_DAMAGE + KendoCaster.zanjutsuBonus(player));
        damage += KendoPassives.wazaDamage(player);
        if (target.hasEffect(BleachMobEffects.KISEI)) {
            // Kisei is consumed for a 7.5% damage bonus.
            damage *= 1.075f;
            target.removeEffect(BleachMobEffects.KISEI);
        }
        // Guard break and the waza hit only follow a hurt call that reports success.
        if (!KendoCaster.hurt(player, target, level, damage)) return;

        guardBreak(player, target);
        KendoPassives.wazaHit(player, target, KendoPassives.contact(player, target));
    }

    private static void guardBreak(LivingEntity caster, LivingEntity target) {
        target.getPersistentData().putLong(NBT_GUARD_BREAK_UNTIL,
                target.level().getGameTime() + GUARD_BREAK_TICKS);
        WeaponGuardService.stopGuard(target);
        // Adds a 20-tick stagger that bypasses armor on top of the NBT stamp, which only blocks
        // damage the target deals.
        CombatControlService.apply(caster, target, CombatControlRequest.stagger(GUARD_BREAK_TICKS)
                .bypassArmor(true)
                .source("kendo_suriage_guard_break")
                .build());
        cue(caster, KendoSuriagePayload.guardBreak(caster.getId(), target.getId(),
                target.position(), GUARD_BREAK_TICKS));
        playSound(caster, BleachSounds.KENDO_SURIAGE_BREAK, target.position());
    }

    private static Vec3 toward(LivingEntity player, LivingEntity attacker) {
        Vec3 d = attacker.position().subtract(player.position());
        Vec3 flat = new Vec3(d.x, 0.0, d.z);
        // When both stand on the same spot, falls back to the stored stance yaw, then the current
        // yaw; yaw 0 gives (0, 0, 1), facing +Z.
        if (flat.lengthSqr() > 1.0e-6) return flat.normalize();
        float yaw = player.getPersistentData().getFloat(NBT_STANCE_YAW)
                .orElse(player.getYRot());
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    private static LivingEntity resolveAttacker(DamageSource source) {
        if (source == null) return null;
        Entity causing = source.getEntity();
        if (causing instanceof LivingEntity living) return living;
        Entity direct = source.getDirectEntity();
        return direct instanceof LivingEntity living ? living : null;
    }

    private static boolean canOccupy(ServerLevel level, LivingEntity player, Vec3 spot) {
        // Shifts the caster's current box to the candidate spot, which must lie inside the world
        // border and collide with nothing.
        AABB box = player.getBoundingBox().move(spot.subtract(player.position()));
        return level.getWorldBorder().isWithinBounds(box) && level.noCollision(player, box);
    }

    private static boolean valid(LivingEntity player, LivingEntity target) {
        // A target in another level is invalid, so a dimension change stops the counter.
        return target != null && target.isAlive() && !target.isRemoved()
                && target.level() == player.level();
    }

    private static boolean canContinue(LivingEntity player, ServerLevel level) {
        return KendoCaster.canContinue(player, level);
    }

    private static void cue(LivingEntity player, CustomPacketPayload payload) {
        // Sends to every player tracking the caster and to the caster.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }

    private static void playSound(LivingEntity player,
            DeferredHolder<SoundEvent, SoundEvent> sound, Vec3 at) {
        if (!(player.level() instanceof ServerLevel level) || !sound.isBound()) return;
        // Pitch varies by up to 2.5% each way, between 0.975 and 1.025; the sound plays one block
        // above the given position for all nearby players.
        float jitter = 1.0f + (player.getRandom().nextFloat() * 2.0f - 1.0f) * 0.025f;
        level.playSound(null, at.x, at.y + 1.0, at.z, sound.get(),
                SoundSource.PLAYERS, 1.0f, jitter);
    }
}
