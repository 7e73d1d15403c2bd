/*
 * Runs a server-side kendo dash technique. After spending rei, it either resumes against a target
 * left by a recent thrust hit or makes a two-tick forward quick step that becomes the combo on
 * contact. The thrust link lives in the caster's persistent NBT as a target UUID plus an expiry
 * tick. markThrustHit writes it, and consumeThrustLink reads and clears it. All timing goes
 * through KendoScheduler.runLater, and the scheduled lambdas of one combo share a Pass array and
 * an aborted flag. Visuals go out as KendoTobikomiPayload cues to tracking clients and the caster.
 */
package net.mcreator.bleachcraft.ability.kendo;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.KendoTobikomiPayload;
import net.mcreator.bleachcraft.registry.BleachMobEffects;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Tobikomi — a quick step forward that, on contact (or right after a linked thrust hit),
 * turns into a 3-pass combo of dashes through the target.
 *
 * <ul>
 *   <li>{@link #tryUse} starts the combo on a recently thrust-hit target once the lunge
 *       ends; otherwise it is a forward quick step.</li>
 *   <li>Each pass dashes {@code 3} blocks past the target along its own heading.</li>
 *   <li>Before the 2nd and 3rd passes the caster flickers to the opposite side of the
 *       target along that pass's heading.</li>
 *   <li>Passes start 7 ticks apart and are spread over 3 ticks each.</li>
 * </ul>
 */
public final class KendoTobikomi {

    /**
     * Spent before either branch is chosen, so a quick step that hits nothing still costs rei.
     */
    private static final double REI_COST = 14.0;

    /**
     * Base damage per connecting pass; cutThrough adds the zanjutsu and waza bonuses on top.
     */
    static final double PASS_DAMAGE = 5.0;

    static final String CLIP_STEP = "kendo_tobikomi_step";

    static final int STEP_CLIP_TICKS = 9;

    static final String CLIP_COMBO = "kendo_tobikomi_combo";

    /**
     * The combo clip runs 27 ticks, past the finale cue at tick 18.
     */
    static final int COMBO_CLIP_TICKS = 27;

    /** Per-tick quick-step distances (total 3.0). */
    static final double[] STEP = {1.7, 1.3};

    /**
     * Extra reach past the actual movement when searching the corridor: a first tick that moves
     * the full 1.7 searches 3.0 ahead.
     */
    static final double STEP_REACH = 1.3;

    /**
     * Corridor half-width for the quick step only; combo passes sweep with 0.9 in move.
     */
    static final double HALF_WIDTH = 0.8;

    /**
     * markThrustHit stores gameTime + 60, and the link stays usable through that tick inclusive.
     */
    static final int THRUST_LINK_TICKS = 60;

    /**
     * A linked target farther than 10 blocks at cast time is discarded.
     */
    static final double THRUST_LINK_RANGE = 10.0;

    /**
     * Each pass ends 3 blocks beyond the target's position along that pass's heading.
     */
    static final double SPOKE = 3.0;

    static final int PASSES = 3;

    static final int PASS_TICKS = 3;

    static final int PASS_PERIOD = 7;

    /**
     * Fraction of the pass length covered on each tick, indexed by tick; 0.38 + 0.36 + 0.26 = 1.0,
     * and it needs PASS_TICKS entries.
     */
    static final double[] PASS_STEPS = {0.38, 0.36, 0.26};

    /**
     * Lets the blade hit slightly ahead of where the body actually moved this tick.
     */
    static final double BLADE_LEAD = 0.3;

    /**
     * Degrees by which heading rotates the approach; the three spokes lie 120° apart.
     */
    static final double[] PASS_HEADINGS = {0.0, 240.0, 120.0};

    static final int HITSTUN_TICKS = 10;

    /**
     * A pass aborts the combo when the target is more than 8 + 3 = 11 blocks away at its start.
     */
    static final double MAX_TARGET_DISTANCE = 8.0;

    /**
     * The last pass starts at tick 14 and moves on ticks 14–16, so the finale at 18 sees every
     * pass's hit flag.
     */
    static final int FINALE_TICK = 18;

    private static final String NBT_LINK_TARGET = "bc_kendo_tobikomi_link_target";

    private static final String NBT_LINK_UNTIL = "bc_kendo_tobikomi_link_until";

    private KendoTobikomi() {}

    /**
     * Server-side trigger. {@code true} when the cast started; the rest of the
     * technique runs later through {@link KendoScheduler#runLater}.
     */
    public static boolean tryUse(LivingEntity player) {
        // A null caster or a client-side level returns false before any rei is spent.
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        if (!KendoCaster.spendRei(player, REI_COST)) {
            return false;
        }

        // Consuming always clears the link, so a second cast cannot reuse it.
        LivingEntity linked = consumeThrustLink(player, level);
        if (linked != null) {
            // Waits until the lunge ends, clamped at zero: a lunge ending at tick 1005 with the
            // game at 1000 starts the combo 5 ticks later. The cast still reports true if the
            // delayed checks then fail.
            int delay = (int) Math.max(0L, KendoThrust.lungeEndTick(player) - level.getGameTime());
            KendoScheduler.runLater(level, delay, () -> {
                if (canContinue(player, level) && valid(player, linked)) {
                    startCombo(player, level, linked);
                }
            });
            return true;
        }

        quickstep(player, level);
        return true;
    }

    /**
     * Opens the thrust link on the hit target, unless a link is already open.
     */
    static void markThrustHit(LivingEntity player, LivingEntity target) {
        // While a link is open (expiry not passed and a target stored), later hits keep the first
        // target and its expiry: a hit at 100 sets 160, and a hit at 130 changes nothing.
        CompoundTag nbt = player.getPersistentData();
        if (nbt.getLong(NBT_LINK_UNTIL).orElse(0L) >= player.level().getGameTime()
                && nbt.getString(NBT_LINK_TARGET).isPresent()) {
            return;
        }
        nbt.putString(NBT_LINK_TARGET, target.getUUID().toString());
        nbt.putLong(NBT_LINK_UNTIL, player.level().getGameTime() + THRUST_LINK_TICKS);
    }

    static boolean thrustLinkOpen(LivingEntity player) {
        CompoundTag nbt = player.getPersistentData();
        return nbt.getString(NBT_LINK_TARGET).isPresent()
                && player.level().getGameTime() <= nbt.getLong(NBT_LINK_UNTIL).orElse(0L);
    }

    /**
     * Both keys are removed before validation, so expired or invalid links are cleared as well.
     */
    private static LivingEntity consumeThrustLink(LivingEntity player, ServerLevel level) {
        CompoundTag nbt = player.getPersistentData();
        long until = nbt.getLong(NBT_LINK_UNTIL).orElse(0L);
        String id = nbt.getString(NBT_LINK_TARGET).orElse("");
        nbt.remove(NBT_LINK_UNTIL);
        nbt.remove(NBT_LINK_TARGET);
        // A missing target key or a passed expiry yields no target.
        if (id.isEmpty() || level.getGameTime() > until) {
            return null;
        }
        // A stored string that is not a valid UUID makes fromString throw, which is treated as no
        // target.
        try {
            Entity entity = level.getEntity(UUID.fromString(id));
            return entity instanceof LivingEntity living
                    && valid(player, living)
                    && living.distanceTo(player) <= THRUST_LINK_RANGE ? living : null;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    private static void quickstep(LivingEntity player, ServerLevel level) {
        KendoCaster.playClip(player, CLIP_STEP, STEP_CLIP_TICKS);
        playSound(player, BleachSounds.KENDO_TOBIKOMI_STEP, 1.0F, 1.0F);
        // The direction is fixed once at cast; the cue shows the full 3.0-block path, and pass
        // index -1 marks it as a quick step.
        Vec3 direction = KendoThrust.lungeDirection(player.getLookAngle(), player.getYRot());
        Vec3 from = player.position();
        double total = 0.0;
        for (double step : STEP) {
            total += step;
        }
        cue(player, KendoTobikomiPayload.dash(player.getId(), from, from.add(direction.scale(total)), -1));

        // One-element array so the scheduled lambdas share it; after one tick connects, later
        // ticks stop moving.
        boolean[] connected = {false};
        for (int tick = 0; tick < STEP.length; tick++) {
            int index = tick;
            // Step i runs i ticks after the cast, here at 0 and 1.
            KendoScheduler.runLater(level, tick, () -> {
                if (connected[0] || !canContinue(player, level)) {
                    return;
                }
                Vec3 start = player.position();
                Vec3 moved = KendoCaster.move(player, direction.scale(STEP[index]), 1.0);
                // Forward part of the real movement, clamped at 0, so a blocked step still
                // searches STEP_REACH ahead: 0 movement gives 1.3, full movement 1.7 + 1.3 = 3.0.
                double along = Math.max(0.0, moved.x * direction.x + moved.z * direction.z);
                LivingEntity target = firstInCorridor(player, level, start, direction, along + STEP_REACH);
                if (target == null) {
                    return;
                }
                connected[0] = true;
                // The target is stunned on contact, and the combo starts a tick later after
                // rechecking caster and target.
                hitstun(player, target);
                KendoScheduler.runLater(level, 1, () -> {
                    if (canContinue(player, level) && valid(player, target)) {
                        startCombo(player, level, target);
                    }
                });
            });
        }
    }

    private static LivingEntity firstInCorridor(
            LivingEntity player, ServerLevel level, Vec3 start, Vec3 direction, double length) {
        // Vertical band from half a block below the feet to half a block above the head.
        double minY = start.y - 0.5;
        double maxY = start.y + player.getBbHeight() + 0.5;
        Vec3 end = start.add(direction.scale(length));
        // A broad box around the segment, inflated 1.8 sideways, only gathers candidates;
        // KendoThrust.sweeps does the exact corridor test.
        AABB search = new AABB(
                        Math.min(start.x, end.x), minY, Math.min(start.z, end.z),
                        Math.max(start.x, end.x), maxY, Math.max(start.z, end.z))
                .inflate(1.8, 0.0, 1.8);
        List<LivingEntity> inCorridor = CombatGeometry.livingEntities(
                level,
                player,
                search,
                entity -> entity != player && entity.isAlive() && !entity.isSpectator()).stream()
                .filter(candidate -> KendoThrust.sweeps(
                        candidate.getBoundingBox(), start, direction, length, HALF_WIDTH, minY, maxY))
                .toList();
        // Picks the candidate with the smallest projection onto the direction; candidates mayHit
        // rejects are skipped rather than blocking the corridor.
        return nearestHittable(
                inCorridor,
                candidate -> candidate.position().subtract(start).dot(direction),
                candidate -> KendoCaster.mayHit(player, candidate));
    }

    /**
     * Strict less-than keeps the earlier candidate on ties; no candidates, or all rejected, return
     * null.
     */
    static <T> T nearestHittable(
            Iterable<T> candidates, ToDoubleFunction<T> along, Predicate<T> mayHit) {
        T best = null;
        double bestAlong = Double.POSITIVE_INFINITY;
        for (T candidate : candidates) {
            if (!mayHit.test(candidate)) {
                continue;
            }
            double distance = along.applyAsDouble(candidate);
            if (distance < bestAlong) {
                bestAlong = distance;
                best = candidate;
            }
        }
        return best;
    }

    // ── combo ────────────────────────────────────────────────────────────────

    private static final class Pass {

        Vec3 direction = Vec3.ZERO;

        double length;

        boolean hit;
    }

    /** Distinct heading per pass so the 3 segments cannot share one line. */
    static Vec3 heading(Vec3 approach, int pass) {
        // Rotates the approach in the horizontal plane and drops y. For approach (0,0,1) and pass
        // 1 (240°), c = -0.5 and s ≈ -0.866, giving (-0.866, 0, -0.5).
        double a = Math.toRadians(PASS_HEADINGS[pass]);
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new Vec3(approach.x * c + approach.z * s, 0.0, -approach.x * s + approach.z * c).normalize();
    }

    private static void startCombo(LivingEntity player, ServerLevel level, LivingEntity target) {
        // Rechecked here because the caller's checks do not include mayHit.
        if (!KendoCaster.mayHit(player, target)) {
            return;
        }
        KendoCaster.playClip(player, CLIP_COMBO, COMBO_CLIP_TICKS);
        Vec3 toward = target.position().subtract(player.position());
        Vec3 flat = new Vec3(toward.x, 0.0, toward.z);
        // Uses the horizontal offset to the target when it exceeds 0.3 blocks (0.09 squared);
        // otherwise falls back to the look-based lunge direction.
        Vec3 approach = flat.lengthSqr() > 0.09
                ? flat.normalize()
                : KendoThrust.lungeDirection(player.getLookAngle(), player.getYRot());
        // One immediate hitstun, then the 3 passes.
        hitstun(player, target);

        Pass[] passes = new Pass[PASSES];
        // Set once the combo can no longer continue; stops all remaining passes.
        boolean[] aborted = {false};
        for (int k = 0; k < PASSES; k++) {
            int pass = k;
            // Passes start at ticks 0, 7 and 14 after the combo begins.
            int start = k * PASS_PERIOD;
            passes[k] = new Pass();

            // Flickers run one tick before passes 1 and 2, at ticks 6 and 13; pass 0 dashes from
            // where the caster stands.
            if (k > 0) {
                KendoScheduler.runLater(level, start - 1,
                        () -> flicker(player, level, target, approach, pass, aborted));
            }
            // Any failed check sets the shared flag, which silences the remaining moves, flickers
            // and the finale.
            KendoScheduler.runLater(level, start, () -> {
                if (aborted[0] || !canContinue(player, level)
                        || !valid(player, target) || target.distanceTo(player) > MAX_TARGET_DISTANCE + 3.0) {
                    aborted[0] = true;
                    return;
                }
                Vec3 from = player.position();
                // Travel runs from the caster's current position, so the flicker's placement
                // shapes the dash. A near-zero length falls back to the pass heading.
                Vec3 end = target.position().add(heading(approach, pass).scale(SPOKE));
                Vec3 travel = new Vec3(end.x - from.x, 0.0, end.z - from.z);
                double length = travel.length();
                Pass p = passes[pass];
                p.direction = length > 0.0001 ? travel.scale(1.0 / length) : heading(approach, pass);
                p.length = length;
                cue(player, KendoTobikomiPayload.dash(
                        player.getId(), from, from.add(p.direction.scale(length)), pass));
                playSound(player, CUT_SOUNDS.get(pass), 1.0F, 1.0F);
                // Tick 0's movement runs inside the pass-start callback.
                move(player, level, target, p, pass, 0);
            });
            // Ticks 1 and 2 read passes[pass] when they run, after the pass-start callback has
            // filled it.
            for (int i = 1; i < PASS_TICKS; i++) {
                int tick = i;
                KendoScheduler.runLater(level, start + i, () -> {
                    if (!aborted[0] && canContinue(player, level)) {
                        move(player, level, target, passes[pass], pass, tick);
                    }
                });
            }
        }

        // The finale fires only if at least one pass connected and nothing aborted.
        KendoScheduler.runLater(level, FINALE_TICK, () -> {
            boolean anyHit = false;
            for (Pass p : passes) {
                anyHit |= p.hit;
            }
            if (aborted[0] || !anyHit || !canContinue(player, level) || !valid(player, target)) {
                return;
            }
            cue(player, KendoTobikomiPayload.finale(
                    player.getId(), chest(target), approach, size(target)));
            playSound(player, BleachSounds.KENDO_TOBIKOMI_FINISH, 1.0F, 1.0F);
        });
    }

    /** Per-pass cut sounds. */
    private static final List<DeferredHolder<SoundEvent, SoundEvent>> CUT_SOUNDS =
            List.of(
                    BleachSounds.KENDO_TOBIKOMI_CUT_1,
                    BleachSounds.KENDO_TOBIKOMI_CUT_2,
                    BleachSounds.KENDO_TOBIKOMI_CUT_3);

    private static void move(LivingEntity player, ServerLevel level, LivingEntity target, Pass p, int pass, int tick) {
        Vec3 start = player.position();
        // The caster moves even after the pass has hit, so each dash carries through the target.
        Vec3 moved = KendoCaster.move(player, p.direction.scale(p.length * PASS_STEPS[tick]), 1.0);
        double along = Math.max(0.0, moved.x * p.direction.x + moved.z * p.direction.z);
        if (p.hit || !valid(player, target)) {
            return;
        }
        double minY = start.y - 0.5;
        double maxY = start.y + player.getBbHeight() + 0.5;
        // The combo sweep is wider than the quick step (0.9 half-width) and reaches BLADE_LEAD
        // ahead of the actual movement.
        boolean through = KendoThrust.sweeps(
                target.getBoundingBox(), start, p.direction, along + BLADE_LEAD, 0.9, minY, maxY);
        // On the last tick of a pass, a target that left the corridor still counts when close.
        if (!through && tick == PASS_TICKS - 1) {
            through = target.distanceTo(player) <= 2.5;
        }
        if (!through) {
            return;
        }

        // Marked before damage, so a hit that hurt rejects still counts for the finale and ends
        // this pass's checks.
        p.hit = true;
        cutThrough(player, level, target, p.direction, pass);
    }

    private static void cutThrough(
            LivingEntity player, ServerLevel level, LivingEntity target, Vec3 direction, int pass) {
        // The cut cue is sent whether or not the damage lands.
        cue(player, KendoTobikomiPayload.cut(player.getId(), chest(target), direction, size(target), pass));
        // The base plus zanjutsu bonus is clamped at zero, and the waza bonus is added after the
        // clamp.
        float damage = (float) Math.max(
                0.0, (PASS_DAMAGE + KendoCaster.zanjutsuBonus(player)));
        damage += KendoPassives.wazaDamage(player);
        // Only the first pass consumes KISEI for a 7.5% boost: 6.5 damage becomes 6.9875.
        if (pass == 0 && target.hasEffect(BleachMobEffects.KISEI)) {
            damage *= 1.075F;
            target.removeEffect(BleachMobEffects.KISEI);
        }
        // A rejected hurt skips the stun refresh and the waza hit.
        if (!KendoCaster.hurt(player, target, level, damage)) {
            return;
        }
        hitstun(player, target);
        KendoPassives.wazaHit(player, target, KendoPassives.contact(player, target));
    }

    private static void flicker(
            LivingEntity player, ServerLevel level, LivingEntity target, Vec3 approach, int pass, boolean[] aborted) {
        // Stopping here also aborts the pass scheduled for the next tick.
        if (aborted[0] || !canContinue(player, level) || !valid(player, target)) {
            aborted[0] = true;
            return;
        }

        Vec3 from = player.position();
        Vec3 line = heading(approach, pass);
        Vec3 dest = null;
        // Tries 3.0, 2.5, then 2.0 blocks behind the target against the pass heading, each first
        // at the target's height and then at the caster's. The first free spot wins; with none,
        // the caster stays put and the pass dashes from there.
        for (double out : new double[] {3.0, 2.5, 2.0}) {
            for (double y : new double[] {target.getY(), from.y}) {
                Vec3 spot = new Vec3(target.getX() - line.x * out, y, target.getZ() - line.z * out);
                if (canOccupy(level, player, spot)) {
                    dest = spot;
                    break;
                }
            }
            if (dest != null) {
                break;
            }
        }
        if (dest == null) {
            return;
        }

        // Relative rotation flags with zero deltas keep the caster's facing.
        player.teleportTo(
                level, dest.x, dest.y, dest.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0F, 0.0F, false);
        // Clears momentum and fall distance; hurtMarked makes the velocity change reach the
        // client.
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        player.hurtMarked = true;
        cue(player, KendoTobikomiPayload.blink(player.getId(), from, dest, line, pass));
        playSound(player, BleachSounds.KENDO_TOBIKOMI_BLINK, 1.0F, 1.0F);
    }

    private static boolean canOccupy(ServerLevel level, LivingEntity player, Vec3 spot) {
        // Moves the current bounding box to the spot and requires it inside the world border and
        // free of collisions.
        AABB box = player.getBoundingBox().move(spot.subtract(player.position()));
        return level.getWorldBorder().isWithinBounds(box) && level.noCollision(player, box);
    }

    private static void cue(LivingEntity player, KendoTobikomiPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }

    private static Vec3 chest(LivingEntity target) {
        // Aim point at 55% of the target's height.
        return target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
    }

    /** Size relative to a 0.6-wide body, clamped to 1–3. */
    private static float size(LivingEntity target) {
        // A 1.2-wide target gives 2.0, and a 0.3-wide one clamps to 1.0.
        return (float) Math.clamp(target.getBbWidth() / 0.6, 1.0, 3.0);
    }

    /**
     * Hitstun through the hard-CC service, plus zeroing the target's velocity.
     */
    private static void hitstun(LivingEntity caster, LivingEntity target) {
        // Each call applies a fresh 10-tick hard CC: once at combo start and again after every
        // landed cut.
        CombatControlService.applyHardCc(caster, target, HITSTUN_TICKS, true, "kendo_tobikomi_stun");
        target.setDeltaMovement(Vec3.ZERO);
        target.hurtMarked = true;
    }

    private static boolean valid(LivingEntity player, LivingEntity target) {
        return target != null
                && target.isAlive()
                && !target.isRemoved()
                && target.level() == player.level();
    }

    private static boolean canContinue(LivingEntity player, ServerLevel level) {
        return KendoCaster.canContinue(player, level);
    }

    private static void playSound(
            LivingEntity player, DeferredHolder<SoundEvent, SoundEvent> sound,
            float volume, float pitch) {
        // An unbound sound plays nothing. Pitch varies by up to ±2.5%, and the null player means
        // the caster hears it too.
        if (player.level() instanceof ServerLevel level && sound.isBound()) {
            float jitter = 1.0F + (player.getRandom().nextFloat() * 2.0F - 1.0F) * 0.025F;
            level.playSound(
                    null,
                    player.getX(),
                    player.getEyeY(),
                    player.getZ(),
                    sound.get(),
                    SoundSource.PLAYERS,
                    volume,
                    pitch * jitter);
        }
    }
}
