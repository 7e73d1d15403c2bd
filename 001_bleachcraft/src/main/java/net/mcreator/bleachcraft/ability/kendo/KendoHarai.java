/*
 * Teleports the caster to a free spot above and behind a looked-at target, holds it there with
 * gravity off, then drops it and damages everything in a two-ring zone ahead. tryUse stores the
 * cast's game time in persistent data, and each scheduled step checks that this value still
 * matches before acting. Because of that check, a newer cast, an impact or a break stops any stale
 * steps. onDamaged and control effects during the charge route to breakSlam, which clears the
 * stored keys and restores gravity. impact grades each target by ring and then applies damage and
 * KISEI.
 */
package net.mcreator.bleachcraft.ability.kendo;

import java.util.EnumSet;
import java.util.List;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.guard.GuardRules;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistMode;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistProfile;
import net.mcreator.bleachcraft.combat.status.CombatDebuffService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.network.KendoHaraiPayload;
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
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Teleports above a target, then slams down onto a two-ring damage zone in front of the caster. */
public final class KendoHarai {
    private static final double REI_COST = 12.0;
    /**
     * Damage for the inner ring (BASE_INNER) and the outer ring (BASE_OUTER); scaled adds the
     * zanjutsu bonus and waza damage to each.
     */
    static final double BASE_INNER = 20.0, BASE_OUTER = 9;
    static final String CLIP = "kendo_harai", CLIP_BROKEN = CLIP + "_broken";
    static final int CLIP_TICKS = 26, BROKEN_TICKS = 19;
    static final double RANGE = 16, CONE_DEGREES = 12.0;
    static final double FRONT = 1.75, ABOVE = 1.25;
    /**
     * Offsets from the cast tick: the caster is held still on ticks 1 to 7, the slam cue fires on
     * 8 with its downward move one tick later, and impact lands on 10.
     */
    static final int SWING_TICK = 8, DROP_TICK = 9, IMPACT_TICK = 10;
    /**
     * Fractions of the measured drop, one move per tick after the swing; with {1.0} the whole drop
     * happens in a single move on tick 9.
     */
    static final double[] DROP_STEPS = {1.0};
    static final double REACH = 1.75, INNER_RADIUS = 1.5, OUTER_RADIUS = 3;
    /**
     * The zone spans from 0.5 below to 2.5 above its centre height, for both the candidate box and
     * the ring cylinders.
     */
    static final double ZONE_BELOW = 0.5, ZONE_ABOVE = 2.5;
    /**
     * The target's slow lasts 11 ticks, so it stays on just past the swing.
     */
    static final int CHARGE_SLOW_TICKS = SWING_TICK + 3;
    static final int CHARGE_SLOW_AMPLIFIER = 1, KISEI_TICKS = 60;
    static final int INPUT_HOLD_TICKS = 18;
    private static final TargetAssistProfile LOOK = new TargetAssistProfile(TargetAssistMode.HARD_AIM, RANGE, 12, true, false, 0, 1, .6, 1.25, 1.35);
    private static final String NBT_CAST = "bc_kendo_harai_cast", NBT_YAW = "bc_kendo_harai_yaw";
    private KendoHarai() {}

    public static boolean tryUse(LivingEntity player) {
        // Only runs on the server, and refuses a recast while the charge window from isCharging is
        // still open.
        if (player == null || !(player.level() instanceof ServerLevel level) || isCharging(player)) return false;
        LivingEntity target = KendoCaster.lookTarget(player, LOOK, RANGE);
        if (target == null) {
            KendoCaster.notify(player, "Harai needs a target in sight.");
            return false;
        }
        // forward is a horizontal unit vector, which later sets the hang offset, the zone position
        // and the caster's facing.
        Vec3 origin = player.position(), forward = flatToward(origin, target.position(), player.getLookAngle());
        Vec3 hang = findHang(level, player, target.position(), forward);
        if (hang == null) {
            KendoCaster.notify(player, "No room over the target.");
            return false;
        }
        // Rei is spent only after the target and room checks pass, so a rejected attempt costs
        // nothing.
        if (!KendoCaster.spendRei(player, REI_COST)) return false;

        // This game time is the key of this cast; every scheduled step compares against it.
        long cast = level.getGameTime();
        CompoundTag data = player.getPersistentData();
        data.putLong(NBT_CAST, cast);
        float yaw = KendoThrust.yawOf(forward);
        data.putFloat(NBT_YAW, yaw);
        // The ground is searched up to 5.25 below the zone centre; on a miss the target's Y is
        // used instead, and x/z always stay at the zone centre.
        Vec3 zoneCentre = zoneCentre(hang, forward), zoneMark = groundBelow(level, player, zoneCentre.add(0, 0.1, 0), 5.25);
        zoneMark = new Vec3(zoneCentre.x, Double.isNaN(zoneMark.y) ? target.getY() : zoneMark.y, zoneCentre.z);
        cue(player, KendoHaraiPayload.vanish(player.getId(), origin, forward));
        playSound(player, BleachSounds.KENDO_HARAI_VANISH, origin);
        player.setNoGravity(true);
        // Relative rotation with zero deltas keeps the caster's current pitch and yaw.
        player.teleportTo(level, hang.x, hang.y, hang.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0, 0, false);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        // hurtMarked makes the zeroed velocity get sent to the client so it stops moving there
        // too.
        player.hurtMarked = true;
        // The 12-tick ability lock matches the tick-12 cleanup below.
        CombatControlService.lockAbilities(player, 12);
        KendoCaster.playClip(player, CLIP, CLIP_TICKS);
        KendoCaster.face(player, yaw, CLIP_TICKS);
        cue(player, KendoHaraiPayload.arrive(player.getId(), hang, forward, INPUT_HOLD_TICKS));
        cue(player, KendoHaraiPayload.mark(player.getId(), zoneMark, forward, SWING_TICK + 2));
        playSound(player, BleachSounds.KENDO_HARAI_WINDUP, hang);
        CombatDebuffService.slow(player, target, CHARGE_SLOW_TICKS, CHARGE_SLOW_AMPLIFIER, "kendo_harai_charge");

        // Ticks 1 to 7 each re-zero velocity so the gravity-free caster hovers; hard CC, stagger
        // or hitstun breaks the slam instead.
        for (int tick = 1; tick < SWING_TICK; tick++) KendoScheduler.runLater(level, tick, () -> {
            if (!stillCasting(player, level, cast)) return;
            if (controlled(player)) {
                breakSlam(player, yaw);
                return;
            }
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
        });
        KendoScheduler.runLater(level, SWING_TICK, () -> {
            if (!stillCasting(player, level, cast)) return;
            if (controlled(player)) {
                breakSlam(player, yaw);
                return;
            }
            // Ground is searched 3.25 below the feet. On a miss the caster falls ABOVE (1.25).
            // Otherwise it falls its height over the hit, clamped at 0: feet at 65.25 with ground
            // at 64 give 1.25.
            double drop = groundBelow(level, player, player.position(), 3.25).y;
            drop = Double.isNaN(drop) ? ABOVE : Math.max(0, player.getY() - drop);
            cue(player, KendoHaraiPayload.slam(player.getId(), player.position().subtract(0, drop, 0), forward));
            playSound(player, BleachSounds.KENDO_HARAI_SLAM, player.position());
            for (int i = 0; i < DROP_STEPS.length; i++) {
                double remaining = drop * DROP_STEPS[i];
                // Runs 1 + i ticks after SWING_TICK, and skips near-zero moves.
                KendoScheduler.runLater(level, 1 + i, () -> {
                    if (stillCasting(player, level, cast) && remaining > 1.0E-3)
                        KendoCaster.move(player, new Vec3(0, -remaining, 0), 0);
                });
            }
        });
        KendoScheduler.runLater(level, IMPACT_TICK, () -> {
            if (!stillCasting(player, level, cast)) return;
            if (controlled(player)) {
                breakSlam(player, yaw);
                return;
            }
            impact(player, level, forward);
        });
        // Reached with the key intact only if impact did not run, for example when canContinue
        // failed; it restores gravity. A newer cast has a different time and is left alone.
        KendoScheduler.runLater(level, 12, () -> {
            if (player.getPersistentData().getLong(NBT_CAST).orElse(Long.MIN_VALUE) == cast) clearRuntimeState(player);
        });
        return true;
    }

    /** Damage from another living entity during the stationary charge cancels the slam and plays the broken clip. */
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Zero-damage hits and hits outside the charge window are ignored.
        if (event == null || !(event.getEntity() instanceof LivingEntity player) || !isCharging(player) || event
                .getInflictedDamage() <= 0) return;
        Entity attacker = attacker(event.getSource());
        // Self-damage and sources with no living entity do not break the slam; the stored yaw
        // falls back to the current rotation.
        if (attacker != null && attacker != player)
            breakSlam(player, player.getPersistentData().getFloat(NBT_YAW).orElse(player.getYRot()));
    }

    public static boolean isCharging(LivingEntity player) {
        long cast = player.getPersistentData().getLong(NBT_CAST).orElse(Long.MIN_VALUE);
        // For cast 1000 this is true through game time 1009, before impact at 1010; it is false
        // once impact or breakSlam removes the key.
        return cast != Long.MIN_VALUE && player.level().getGameTime() < cast + SWING_TICK + 2;
    }

    public static void clearRuntimeState(LivingEntity player) {
        if (player == null) return;
        CompoundTag data = player.getPersistentData();
        // Gravity is restored only if a cast was stored, so calling this on an idle entity leaves
        // its gravity flag alone.
        if (data.contains(NBT_CAST)) player.setNoGravity(false);
        data.remove(NBT_CAST);
        data.remove(NBT_YAW);
    }

    static Vec3 flatToward(Vec3 origin, Vec3 target, Vec3 look) {
        Vec3 toward = new Vec3(target.x - origin.x, 0, target.z - origin.z);
        // Falls back to the flat look direction, then to +Z, when the target is straight above or
        // below.
        if (toward.lengthSqr() > 1.0E-6) return toward.normalize();
        Vec3 fallback = new Vec3(look.x, 0, look.z);
        return fallback.lengthSqr() > 1.0E-6 ? fallback.normalize() : new Vec3(0, 0, 1);
    }

    static Vec3 hangPoint(Vec3 target, Vec3 forward, double front, double above) {
        // Example: a target at (0,64,0) with forward (0,0,1), front 1.75 and above 1.25 gives
        // (0,65.25,-1.75).
        return target.subtract(forward.scale(front)).add(0, above, 0);
    }

    static Vec3 zoneCentre(Vec3 playerFeet, Vec3 forward) {
        // Hanging FRONT behind the target puts this centre directly over the target's x/z.
        return new Vec3(playerFeet.x + forward.x * FRONT, playerFeet.y, playerFeet.z + forward.z * FRONT);
    }

    /** Test the designed height first; only then use lower overhead spots. */
    private static Vec3 findHang(ServerLevel level, LivingEntity player, Vec3 target, Vec3 forward) {
        // Nine candidates are tried; the height loop is outer, so all three front offsets at 1.25
        // are tried before any at 0.75.
        for (double above : new double[]{ABOVE, .75, .25})
            for (double front : new double[]{FRONT, FRONT - .5, FRONT + .5}) {
                Vec3 point = hangPoint(target, forward, front, above);
                if (canOccupy(level, player, point)) return point;
            }
        return null;
    }

    private static Vec3 groundBelow(ServerLevel level, Entity entity, Vec3 start, double depth) {
        BlockHitResult hit = level.clip(new ClipContext(start, start.subtract(0, depth, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // Collision shapes are hit and fluids are ignored; a NaN y marks a miss, and callers check
        // it with isNaN.
        return hit.getType() == HitResult.Type.MISS ? new Vec3(start.x, Double.NaN, start.z) : hit.getLocation();
    }

    private static boolean canOccupy(ServerLevel level, LivingEntity player, Vec3 feet) {
        // The current hitbox is shifted to the candidate feet position, then checked against the
        // world border and block/entity collision.
        AABB box = player.getBoundingBox().move(feet.subtract(player.position()));
        return level.getWorldBorder().isWithinBounds(box) && level.noCollision(player, box);
    }

    private static void impact(LivingEntity player, ServerLevel level, Vec3 forward) {
        CompoundTag data = player.getPersistentData();
        // The cast time falls back to now if missing, and seeds the destruction pattern as cast *
        // 64.
        long cast = data.getLong(NBT_CAST).orElse(level.getGameTime());
        // Removing the key ends the charge window and makes the tick-12 cleanup skip.
        data.remove(NBT_CAST);
        player.setNoGravity(false);
        player.resetFallDistance();
        Vec3 centre = zoneCentre(player.position(), forward);
        cue(player, KendoHaraiPayload.impact(player.getId(), centre, forward));
        playSound(player, BleachSounds.KENDO_HARAI_IMPACT, centre);
        // Terrain damage happens only if ground is found within 2 below the lifted centre.
        Vec3 ground = MoveDestruction.ground(level, centre.add(0, .5, 0), 2);
        if (ground != null) MoveDestruction.slam(level, player, CLIP, cast * 64L, ground, INNER_RADIUS, 1, 4, 2);
        float inner = scaled(player, BASE_INNER), outer = scaled(player, BASE_OUTER);
        AABB area = new AABB(centre.x - OUTER_RADIUS, centre.y - ZONE_BELOW, centre.z - OUTER_RADIUS, centre.x + OUTER_RADIUS, centre.y + ZONE_ABOVE, centre.z + OUTER_RADIUS);
        // The box is the outer cylinder's bounds; ring refines each candidate.
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, area, e -> e != player && e.isAlive() && !e.isSpectator())) {
            int ring = ring(KendoHitGeometry.boxes(target), centre);
            if (ring == 0) continue;
            // KISEI on the target adds 7.5%: inner 20 becomes 21.5.
            float amount = (ring == 2 ? inner : outer) * (target.hasEffect(BleachMobEffects.KISEI) ? 1.075f : 1f);
            boolean guarded = WeaponGuardService.isGuarding(target) && GuardRules.frontal(target.getLookAngle(), player.position().subtract(target.position()));
            // hurt is called whether or not the target guards; a frontal guard only withholds
            // KISEI and the waza passive.
            if (KendoCaster.hurt(player, target, level, amount) && !guarded) {
                target.removeEffect(BleachMobEffects.KISEI);
                // Removing first restarts KISEI at the full 60 ticks.
                target.addEffect(new MobEffectInstance(BleachMobEffects.KISEI, KISEI_TICKS, 0, false, false, false), player);
                KendoPassives.wazaHit(player, target, KendoPassives.contact(player, target));
            }
        }
        data.remove(NBT_YAW);
    }

    /** Inner contact intersects the central column; outer is any remaining zone contact, without double-hitting. */
    static int ring(List<BawaBox> boxes, Vec3 centre) {
        // Inner is tested first, so a target overlapping both cylinders counts once, as inner.
        double bottom = centre.y - ZONE_BELOW, top = centre.y + ZONE_ABOVE;
        if (boxes.stream().anyMatch(box -> box.intersectsCylinder(centre, INNER_RADIUS, bottom, top))) return 2;
        return boxes.stream().anyMatch(box -> box.intersectsCylinder(centre, OUTER_RADIUS, bottom, top)) ? 1 : 0;
    }

    private static void breakSlam(LivingEntity player, float yaw) {
        CompoundTag data = player.getPersistentData();
        // Without a stored cast this does nothing, so repeated breaks or breaks after impact have
        // no effect.
        if (!data.contains(NBT_CAST)) return;
        data.remove(NBT_CAST);
        data.remove(NBT_YAW);
        player.setNoGravity(false);
        player.resetFallDistance();
        // The ability lock is cleared so the caster can act during the broken clip.
        CombatControlService.clearAbilityLock(player);
        KendoCaster.playClip(player, CLIP_BROKEN, BROKEN_TICKS);
        KendoCaster.face(player, yaw, BROKEN_TICKS);
        cue(player, KendoHaraiPayload.broken(player.getId()));
    }

    private static boolean controlled(LivingEntity player) {
        return CombatControlService.isHardCc(player) || CombatControlService.isControlled(player, CombatControlType.STAGGER) || CombatControlService.isControlled(player, CombatControlType.HITSTUN);
    }

    private static boolean stillCasting(LivingEntity player, ServerLevel level, long cast) {
        return KendoCaster.canContinue(player, level) && player.getPersistentData().getLong(NBT_CAST).orElse(Long.MIN_VALUE) == cast;
    }

    private static Entity attacker(DamageSource source) {
        if (source == null) return null;
        Entity cause = source.getEntity();
        // The source entity is preferred; the direct entity is used only if the source is not
        // living.
        if (cause instanceof LivingEntity) return cause;
        cause = source.getDirectEntity();
        return cause instanceof LivingEntity ? cause : null;
    }

    private static float scaled(LivingEntity player, double base) {
        // Only base plus bonus is clamped at 0; waza damage is added after the clamp.
        float damage = (float) Math.max(0, base + KendoCaster.zanjutsuBonus(player));
        return damage + KendoPassives.wazaDamage(player);
    }

    private static void cue(LivingEntity player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }

    private static void playSound(LivingEntity player, DeferredHolder<SoundEvent, SoundEvent> holder, Vec3 position) {
        if (!(player.level() instanceof ServerLevel level) || !holder.isBound()) return;
        // Pitch varies within 1 ± 0.025.
        float pitch = 1f + (player.getRandom().nextFloat() * 2f - 1f) * 0.025f;
        // A null player means every nearby listener, including the caster, hears it, one block
        // above the position.
        level.playSound(null, position.x, position.y + 1, position.z, holder.get(), SoundSource.PLAYERS, 1f, pitch);
    }
}
