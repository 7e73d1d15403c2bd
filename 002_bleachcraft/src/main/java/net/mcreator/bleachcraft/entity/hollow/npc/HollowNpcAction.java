package net.mcreator.bleachcraft.entity.hollow.npc;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.cero.CeroStyle;
import net.mcreator.bleachcraft.ability.cero.CeroVfx;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.DodgeRule;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.mcreator.bleachcraft.hollowform.HollowVfx;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One hollow NPC move in progress: wind-up, timed release and recovery, driven tick by tick.
 *
 * <ul>
 *   <li>During the wind-up the hollow keeps turning toward its target and re-aims, until
 *       {@link #AIM_LOCK} ticks before the hit.</li>
 *   <li>Ranged moves need line of sight to the target when they release.</li>
 *   <li>A long grab locks its direction at the start and misses a target that left its spot
 *       ({@link net.mcreator.bleachcraft.combat.DodgeRule}).</li>
 * </ul>
 */
public final class HollowNpcAction {

    private static final int AIM_LOCK = 4;

    public final HollowNpcMove move;
    private final AbstractStaticHollowEntity hollow;
    private final LivingEntity target;
    private final long start;

    private Vec3 aim;

    /** The target's position when the move started. */
    private Vec3 point;

    /** The charging cero shown during the wind-up. */
    private @Nullable CeroEntity charge;

    /** Set when the hollow refused to start the art. */
    private boolean artFailed;

    private boolean cancelled;

    /** Roar radius the pressure-roar VFX is drawn for at scale 1. */
    private static final double PRESSURE_ROAR_RINGS = 8.0;

    /** Set once the lunge has reached its target (or the move was cancelled). */
    private boolean contacted;

    /** Lunge velocity, reapplied every tick until {@code dashUntil}. */
    private Vec3 dashDir;
    private double dashSpeed;
    /**
     * -1 means no dash has started.
     */
    private long dashUntil = -1;

    /** Whether the grab is currently holding the target. */
    private boolean held;

    /** Where the hold pins the target. */
    private Vec3 holdAt;

    /** Grabs with a longer wind-up commit to the direction read at the start. */
    private final boolean lockedGrab;
    private final Vec3 grabDir;

    private static final int GRAB_LOCK_AFTER = 12;

    /**
     * Keyed by entity id.
     */
    private final Set<Integer> struck = new HashSet<>();

    /** The ground area of a bind. */
    private @Nullable TelegraphShape zone;

    private long tellId;

    public HollowNpcAction(AbstractStaticHollowEntity hollow, HollowNpcMove move, LivingEntity target, long start) {
        this.hollow = hollow;
        this.move = move;
        this.target = target;
        this.start = start;
        this.aim = flat(target.position().subtract(hollow.position()), hollow);
        this.point = target.position();
        // Only grabs whose wind-up is longer than GRAB_LOCK_AFTER ticks lock their direction.
        this.lockedGrab = move.kind() == HollowNpcMove.Kind.GRAB && move.hit() > GRAB_LOCK_AFTER;
        // grabDir is the flattened direction at construction. It never changes, even though aim is
        // re-aimed later.
        this.grabDir = aim;
    }

    public long start() { return start; }
    public LivingEntity target() { return target; }

    /** Every move roots the hollow, except a lunge once it has been released. */
    public boolean roots(long age) {
        // A lunge roots the hollow only until its hit tick, then lets it dash.
        return move.kind() != HollowNpcMove.Kind.LUNGE || age < move.hit();
    }

    public boolean cancelled() {
        return cancelled;
    }

    /** @return {@code false} once the move has finished. */
    public boolean tick(ServerLevel level, long now) {
        long age = now - start;

        // The move starts on its first tick, not in the constructor, so the clip and sounds play
        // when the action runs.
        if (!begun) {
            begun = true;
            begin(level);
        }
        // A failed art ends the move at once. release() does nothing for ART moves.
        if (artFailed) {
            return false;
        }
        // A locked grab turns toward grabDir until the hit, ignoring where the target goes. Other
        // moves track the living target and stop re-aiming AIM_LOCK ticks before the hit.
        if (lockedGrab) {
            if (age <= move.hit()) {
                faceLocked();
            }
        } else if (age <= move.hit() - AIM_LOCK && target.isAlive()) {
            hollow.faceToward(target, hollow.turnRate());
            aim = muzzleAim();
        }

        // The bind VFX starts BIND_VFX_LEAD ticks before the hit. If the hit comes sooner than
        // that, it starts at age 0.
        if (move.kind() == HollowNpcMove.Kind.BIND && move.vfx() != null
                && age == Math.max(0, move.hit() - BIND_VFX_LEAD)) {
            HollowVfx.ability(hollow, move.vfx(), null, point);
        }

        // The VFX start is delayed so its fixed impact tick lands on the hit. For example, an
        // impact of 11 with a hit at 15 gives shift -4, so the VFX starts at age 4 and its impact
        // falls at 4 + 11 = 15. The shift passed here is therefore 0.
        if (delayedVfx && age == vfxAt) {
            HollowVfx.ability(hollow, move.vfx(), target, null, 1.0f, Math.max(0L, vfxShift));
        }

        if (charge != null && age < move.hit()) {
            CeroVfx.follow(charge, muzzle(), aim);
        }

        // Shot s fires at age hit + s * interval. For example, hit 20, interval 4 and 3 shots fire
        // at 20, 24 and 28. A shot count of 0 still fires once, and an interval of 0 fires every
        // shot on the same tick.
        int shots = Math.max(1, move.shots());
        for (int s = 0; s < shots; s++) {
            if (age == move.hit() + (long) s * move.interval()) {
                release(level, s);
            }
        }

        /* The dash velocity is reapplied every tick, and contact is checked while it runs. */
        if (move.kind() == HollowNpcMove.Kind.LUNGE && age > move.hit() && !contacted) {
            if (age <= dashUntil) {
                drive();
            }
            // Contact is still checked for 3 ticks after the drive stops, while the hollow coasts.
            // dashUntil stays -1 if dash() returned early, so neither branch runs.
            if (age <= dashUntil + 3) {
                lungeContact(level);
            }
        }

        if (move.kind() == HollowNpcMove.Kind.GRAB && held) {
            hold(level, age);
        }

        return age < move.ticks();
    }

    /** Stops the move: cancels the art, the charge VFX and the ground telegraph, and releases any hold. */
    public void cancel() {
        // The art is cancelled on the hollow only once, and never if it failed to start.
        if (move.kind() == HollowNpcMove.Kind.ART && !cancelled && !artFailed) {
            cancelled = true;
            hollow.cancelArt(move);
        }
        cancelled = true;
        if (charge != null) {
            CeroVfx.stop(charge);
        }
        // A tellId of 0 means no telegraph is showing.
        if (tellId != 0 && hollow.level() instanceof ServerLevel level) {
            GroundTelegraph.cancel(level, hollow, tellId);
        }
        tellId = 0;
        charge = null;
        // These flags stop any further lunge contact and end a hold on the next tick.
        contacted = true;
        held = false;
    }

    /* ---------------- begin: the tell itself ---------------- */

    private boolean begun;

    /** Starts the move on its first tick: clip, wind-up VFX and sound. */
    private void begin(ServerLevel level) {
        if (move.kind() == HollowNpcMove.Kind.ART) {
            artFailed = !hollow.startArt(move, target);
            return;
        }
        hollow.playClip(move.clip());
        switch (move.kind()) {
            case CERO -> {
                CeroStyle style = move.cero();
                charge = CeroVfx.charge(hollow, style, muzzle(), aim,
                        Math.max(1, move.hit()),
                        ceroScale());
                level.playSound(null, hollow.getX(), hollow.getEyeY(), hollow.getZ(),
                        BleachSounds.CERO_BASIC.get(), SoundSource.HOSTILE, 1.0f,
                        move.shots() > 1 ? 1.1f : 0.85f);
            }
            case ROAR -> {
                if ("adj_pressure_roar".equals(move.vfx())) {
                    // The VFX scales with radius / 8, so a radius of 12 draws it at 1.5.
                    HollowVfx.ability(hollow, move.vfx(), null, null,
                            (float) (move.radius() / PRESSURE_ROAR_RINGS));
                } else if (move.vfx() != null) {
                    HollowVfx.ability(hollow, move.vfx());
                }
                boolean panthera = "panther_roar".equals(move.vfx());
                level.playSound(null, hollow.getX(), hollow.getEyeY(), hollow.getZ(),
                        panthera ? BleachSounds.PANTERA_SONIC_ROAR.get() : BleachSounds.HOLLOW_ROAR.get(),
                        SoundSource.HOSTILE, 1.0f,
                        pitch(panthera ? 1.08f : 0.72f));
            }
            case BIND -> {
                // The bind zone sits where the target stood when the move started, not where it is
                // at the hit.
                zone = TelegraphShape.circle(point, move.radius()).grounded(level);
                tellId = GroundTelegraph.show(level, hollow, zone, move.hit(), 0, GroundTelegraph.Tier.AMBER);
                level.playSound(null, point.x, point.y, point.z, SoundEvents.NETHER_BRICKS_PLACE,
                        SoundSource.HOSTILE, 0.9f, 0.6f);
            }
            default -> {
                /* Some VFX have a fixed impact tick; shift them so that impact lines up with the hit. */
                Integer impact = move.vfx() == null ? null : LAB_IMPACT.get(move.vfx());
                if (impact != null) {
                    int shift = impact - move.hit();
                    vfxShift = shift;
                    vfxAt = Math.max(0, -shift);
                    if (shift > 0) {
                        HollowVfx.ability(hollow, move.vfx(), target, null, 1.0f, shift);
                    } else if (shift < 0) {
                        /* The VFX would land after the hit; start it later instead. */
                        delayedVfx = true;
                    } else {
                        HollowVfx.ability(hollow, move.vfx(), target, null);
                    }
                } else if (move.vfx() != null) {
                    HollowVfx.ability(hollow, move.vfx(), target, null);
                }
                level.playSound(null, hollow.getX(), hollow.getY(), hollow.getZ(),
                        SoundEvents.RAVAGER_ATTACK, SoundSource.HOSTILE, 0.8f, pitch(0.8f));
            }
        }
    }

    /** Tick within each VFX at which its impact lands. */
    private static final Map<String, Integer> LAB_IMPACT = Map.of(
            "scorpion_venom_shot", 25,
            "scorpion_venom_pin", 19,
            "scorpion_pincer_execution", 11);

    private long vfxShift;
    private long vfxAt;
    private boolean delayedVfx;

    /** Ticks before the hit at which the bind VFX starts. */
    private static final int BIND_VFX_LEAD = 13;

    /* ---------------- delivery ---------------- */

    private void release(ServerLevel level, int shot) {
        switch (move.kind()) {
            case CERO -> cero(level, shot);
            case ROAR -> roar(level);
            case BIND -> bind(level);
            case LUNGE -> dash();
            case SLAM -> slam(level);
            case SHOT -> shot(level);
            case GRAB -> grab(level);
            case PULL -> pull(level);
            default -> {
            }
        }
    }

    /** Starts the lunge toward the target; its length depends on the gap to close. */
    private void dash() {
        if (!target.isAlive()) {
            return;
        }
        // A hollow without gravity dashes in full 3D. Others dash flat with a small 0.12 hop.
        boolean flying = hollow.isNoGravity();
        Vec3 to = target.position().subtract(hollow.position());
        dashDir = flying ? to.normalize() : flat(to, hollow);
        // Hollows taller than 4 blocks dash at 1.0 per tick, others at 0.9.
        dashSpeed = hollow.getBbHeight() > 4.0f ? 1.0 : 0.9;
        double gap = Math.max(0, to.horizontalDistance() - hollow.getBbWidth() * 0.5
                - CombatGeometry.combatHalfWidth(target));
        // The dash runs for the ticks needed to close the gap at dashSpeed, plus one, clamped to
        // 3..12. For example, a gap of 5.0 at speed 0.9 gives ceil(5.56) + 1 = 7, so the dash ends
        // at age hit + 7. dashUntil is counted in the same age ticks as tick().
        dashUntil = move.hit() + Math.max(3, Math.min(12, (long) Math.ceil(gap / dashSpeed) + 1));
        drive();
        hollow.setDeltaMovement(hollow.getDeltaMovement().add(0, flying ? 0 : 0.12, 0));
        hollow.level().playSound(null, hollow.getX(), hollow.getY(), hollow.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 0.9f, pitch(0.7f));
    }

    private void drive() {
        if (dashDir == null) {
            return;
        }
        Vec3 v = hollow.getDeltaMovement();
        hollow.setDeltaMovement(
                dashDir.x * dashSpeed, hollow.isNoGravity() ? dashDir.y * dashSpeed : v.y,
                dashDir.z * dashSpeed);
        // hurtMarked makes the server send the new velocity to clients.
        hollow.hurtMarked = true;
    }

    /** Hits the target once it is within reach of the lunge, then brakes the hollow. */
    private void lungeContact(ServerLevel level) {
        if (!target.isAlive()) {
            return;
        }
        double reach = hollow.getBbWidth() * 0.5 + CombatGeometry.combatHalfWidth(target) + move.radius();
        if (hollow.distanceTo(target) > reach || !CombatGeometry.canSee(hollow, target)) {
            return;
        }
        // contacted is set before strike(), so a blocked or repeated hit still ends the lunge.
        contacted = true;
        if (strike(level, target, move.damage())) {
            ride(target);
            push(target, flat(target.position().subtract(hollow.position()), hollow), 0.7, 0.18);
            impact(level, target, SoundEvents.PLAYER_ATTACK_KNOCKBACK);
        }
        Vec3 v = hollow.getDeltaMovement();
        // After contact, horizontal speed is braked to 20%.
        hollow.setDeltaMovement(v.x * 0.2, v.y, v.z * 0.2);
        hollow.hurtMarked = true;
    }

    /** Hits foes in front of the hollow within the move's radius. */
    private void slam(ServerLevel level) {
        Vec3 f = forward();
        Vec3 at = hollow.position();
        double r = move.radius() + hollow.getBbWidth() * 0.5;
        // The box is only a broad pre-filter. The horizontal distance and facing tests below
        // decide the hit.
        for (LivingEntity e : foes(level, new AABB(at, at).inflate(r + 1, 2.5, r + 1))) {
            Vec3 to = e.position().subtract(at);
            double d = to.horizontalDistance();
            if (d > r + CombatGeometry.combatHalfWidth(e)) {
                continue;
            }
            // Foes within 0.8 blocks are hit whatever their bearing. Beyond that, a dot below 0.3
            // (about 72 degrees off forward) is skipped.
            if (d > 0.8 && flat(to, hollow).dot(f) < 0.3) {
                continue;                                                // behind the hollow
            }
            if (!CombatGeometry.canSee(hollow, e)) {
                continue;
            }
            if (strike(level, e, move.damage())) {
                ride(e);
                push(e, flat(to, hollow), 0.55, 0.1);
            }
        }
        Vec3 front = at.add(f.scale(hollow.getBbWidth() * 0.5 + 1.0));
        level.playSound(null, front.x, front.y, front.z,
                hollow.getBbHeight() > 3.5 ? BleachSounds.MENOS_STOMP.get() : BleachSounds.LARGE_IMPACT.get(),
                SoundSource.HOSTILE, 0.9f, pitch(0.8f));
    }

    /**
     * Slows and pushes foes around the hollow; a damaging roar also applies a short hitstun.
     */
    private void roar(ServerLevel level) {
        Vec3 center = hollow.position().add(0, hollow.getBbHeight() * 0.4, 0);
        double radius = move.radius();
        for (LivingEntity e : foes(level, new AABB(center, center).inflate(radius, 3, radius))) {
            Vec3 to = e.position().subtract(hollow.position());
            if (to.horizontalDistance() > radius + hollow.getBbWidth() * 0.5 + CombatGeometry.combatHalfWidth(e)) {
                continue;
            }
            // A roar with no damage affects everyone in range and bypasses strike(), so its
            // victims are not recorded in struck.
            boolean hit = move.damage() <= 0
                    || strike(level, e, move.damage());
            if (!hit) {
                continue;
            }
            if (move.control() > 0) {
                // Slowness lasts twice the control ticks, at amplifier 1.
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, move.control() * 2, 1, false, false, true), hollow);
            }
            if (move.damage() > 0) {
                CombatControlService.apply(hollow, e,
                        CombatControlRequest.hitstun(Math.min(10, move.control()))
                                .source("hollow_npc_roar").debugCaster(hollow).build());
            }
            push(e, flat(to, hollow), move.damage() > 0 ? 0.8 : 0.3, 0.15);
        }
    }

    private void cero(ServerLevel level, int shot) {
        if (charge != null) {
            CeroVfx.stop(charge);
            charge = null;
        }
        CeroStyle style = move.cero();
        Vec3 dir = aim;
        Vec3 from = muzzle();

        /* Multi-shot ceros alternate sides and fan out. */
        if (move.shots() > 1) {
            double spread = move.shots() > 4 ? 4.0 : 2.0;
            // The shots fan out in steps that alternate left and right, using integer division on
            // (shot + 1) / 2 and shots / 2. With 4 shots and a spread of 2, shots 0..3 get yaw 0,
            // +1, -1 and +2 degrees.
            double yaw = (shot % 2 == 0 ? -1 : 1) * spread * ((shot + 1) / 2) / Math.max(1, move.shots() / 2);
            dir = rotateYaw(dir, Math.toRadians(yaw));
            Vec3 right = new Vec3(-dir.z, 0, dir.x).normalize();
            // The muzzle also shifts sideways by 0.18 of the hollow's width, to the same side the
            // shot turns toward.
            from = from.add(right.scale((shot % 2 == 0 ? -1 : 1) * hollow.getBbWidth() * 0.18));
        }

        // The beam reaches 6 blocks past maxRange and is cut at the first solid block.
        double range = move.maxRange() + 6.0;
        Vec3 end = clipped(level, from, from.add(dir.scale(range)));
        double length = from.distanceTo(end);

        CeroSkills.showStyled(hollow, style, from, dir, length, 0, ceroScale());
        level.playSound(null, from.x, from.y, from.z, BleachSounds.CERO_SHORT.get(),
                SoundSource.HOSTILE, move.shots() > 1 ? 0.6f : 1.1f, pitch(0.9f));

        double r = move.radius();
        AABB sweep = new AABB(from, end).inflate(r + 1);
        for (LivingEntity e : foes(level, sweep)) {
            AABB box = CombatGeometry.combatBox(e).inflate(r);
            // clip returns empty when the segment starts inside the box, so a foe whose inflated
            // box already holds the muzzle has to be caught by contains().
            if (!box.contains(from) && box.clip(from, end).isEmpty()) {
                continue;
            }
            if (strike(level, e, move.damage())) {
                push(e, flat(dir, hollow), move.shots() > 1 ? 0.15 : 0.6, 0.05);
                if (move.shots() <= 1) {
                    impact(level, e, BleachSounds.LARGE_IMPACT.get());
                }
            }
            if (move.shots() > 1) {
                // The loop stops at the first foe in the path, whether or not strike() dealt
                // damage.
                break;        // a barrage shot hits one body
            }
        }
    }

    /**
     * Hits the target if it is visible, in range and close to the aim line.
     */
    private void shot(ServerLevel level) {
        if (!target.isAlive() || !CombatGeometry.canSee(hollow, target)) {
            return;
        }
        Vec3 from = muzzle();
        Vec3 to = center(target).subtract(from);
        if (to.length() > move.maxRange() + 2.0) {
            return;
        }
        // aim is a unit vector, so this is the victim's distance from the aim line. to.dot(aim) is
        // its distance along the line.
        double d = to.subtract(aim.scale(to.dot(aim))).length();
        if (to.dot(aim) <= 0 || d > move.radius() + CombatGeometry.combatHalfWidth(target)) {
            return;
        }
        if (strike(level, target, move.damage())) {
            ride(target);
            impact(level, target, SoundEvents.SLIME_BLOCK_BREAK);
        }
    }

    /** Grabs the target in front of the hollow within reach and starts holding it. */
    private void grab(ServerLevel level) {
        if (!target.isAlive()) {
            return;
        }
        Vec3 to = target.position().subtract(hollow.position());
        double reach = hollow.getBbWidth() * 0.5 + CombatGeometry.combatHalfWidth(target) + move.radius();
        // Targets more than roughly 78 degrees off the hollow's facing are out of the grab.
        if (to.horizontalDistance() > reach || flat(to, hollow).dot(forward()) < 0.2) {
            return;
        }
        if (!CombatGeometry.canSee(hollow, target)) {
            return;
        }
        /* A locked grab misses a target that moved off its direction or away from its spot. */
        if (lockedGrab && (flat(to, hollow).dot(grabDir) < 0.5 || !DodgeRule.stillThere(target, point))) {
            return;
        }
        if (!strike(level, target, move.damage())) {
            return;
        }
        CombatControlService.apply(hollow, target, CombatControlRequest.hardCc(move.control())
                .source("hollow_npc_grab").debugCaster(hollow).build());
        impact(level, target, SoundEvents.IRON_GOLEM_ATTACK);
        // The hold starts only if the hard CC actually took effect on the target.
        if (!CombatControlService.isHardCc(target)) {
            return;
        }
        held = true;
        holdAt = target.position();
    }

    /** Pins the held target until the toss, then throws it forward. */
    private void hold(ServerLevel level, long age) {
        if (!target.isAlive()) {
            held = false;
            return;
        }
        Vec3 f = forward();
        // The toss happens control ticks after the hit. Until then the target is pinned.
        long toss = move.hit() + move.control();
        if (age < toss) {
            pin(level);
            return;
        }
        held = false;
        if ("mindless_crushing_grab".equals(move.id())) {
            hollow.playClip("beast_mindless_crushing_grab_toss_anim");
        }
        target.setDeltaMovement(f.x * 1.3, 0.55, f.z * 1.3);
        target.hurtMarked = true;
        target.fallDistance = 0.0;
        CombatControlService.apply(hollow, target, CombatControlRequest.hitstun(10)
                .source("hollow_npc_grab_toss").debugCaster(hollow).build());
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.RAVAGER_ATTACK, SoundSource.HOSTILE, 0.8f, 0.8f);
    }

    /** Keeps the held target at the grab spot; it may fall but not rise. */
    private void pin(ServerLevel level) {
        Vec3 at = target.position();
        Vec3 d = holdAt.subtract(at);
        if (target instanceof ServerPlayer player) {
            // A player who drifted more than 0.35 blocks is teleported back. Smaller drift is
            // corrected through velocity, with upward correction dropped so the player can fall
            // but not rise.
            if (d.length() > 0.35) {
                player.teleportTo(level, holdAt.x, holdAt.y, holdAt.z, Set.of(), player.getYRot(), player.getXRot(), false);
                player.setDeltaMovement(Vec3.ZERO);
            } else {
                player.setDeltaMovement(d.x, Math.min(0, d.y), d.z);
            }
        } else {
            // Other entities are placed directly, keeping the lower of their current and held
            // heights.
            target.setPos(holdAt.x, Math.min(at.y, holdAt.y), holdAt.z);
            target.setDeltaMovement(0, Math.min(0, target.getDeltaMovement().y), 0);
        }
        target.hurtMarked = true;
        target.resetFallDistance();
    }

    /** Hits the target along the aim line and pulls it toward the hollow. */
    private void pull(ServerLevel level) {
        if (!target.isAlive() || !CombatGeometry.canSee(hollow, target)) {
            return;
        }
        Vec3 from = muzzle();
        Vec3 to = center(target).subtract(from);
        if (to.length() > move.maxRange() + 2.0) {
            return;
        }
        double d = to.subtract(aim.scale(to.dot(aim))).length();
        // The side tolerance counts the target's half-width twice, so a pull accepts a wider miss
        // than a shot does.
        if (to.dot(aim) <= 0 || d > move.radius() + 2.0 * CombatGeometry.combatHalfWidth(target)) {
            return;
        }
        if (!strike(level, target, move.damage())) {
            return;
        }
        Vec3 look = hollow.position().subtract(target.position());
        double horizontal = look.horizontalDistance();
        /* Pull strength grows with distance, capped. */
        double pull = Math.min(1.7, Math.max(0, horizontal - hollow.getBbWidth()) * 0.24);
        Vec3 dir = flat(look, hollow);
        target.setDeltaMovement(dir.x * pull, 0.28, dir.z * pull);
        target.hurtMarked = true;
        CombatControlService.apply(hollow, target, CombatControlRequest.hitstun(move.control())
                .source("hollow_npc_pull").debugCaster(hollow).build());
        impact(level, target, SoundEvents.SQUID_SQUIRT);
    }

    /**
     * Hits and roots every foe inside the telegraphed circle.
     */
    private void bind(ServerLevel level) {
        tellId = 0;
        // zone is set in begin() only for BIND moves. The telegraph ends at the hit, so tellId is
        // cleared here and cancel() does not remove it again.
        for (LivingEntity e : zone.targets(level, c -> isFoe(hollow, c, target))) {
            if (!strike(level, e, move.damage())) {
                continue;
            }

            CombatControlService.lockMovement(hollow, e, move.control(), "hollow_npc_ground_bind");
            // Slowness outlasts the movement lock by 20 ticks.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, move.control() + 20, 1, false, false, true), hollow);
            e.setDeltaMovement(0, 0.2, 0);
            e.hurtMarked = true;
        }
        level.playSound(null, point.x, point.y, point.z, BleachSounds.LARGE_IMPACT.get(),
                SoundSource.HOSTILE, 0.9f, 0.7f);
    }

    /* ---------------- helpers ---------------- */

    private boolean strike(ServerLevel level, LivingEntity victim, float damage) {
        /* Single-shot moves hit each victim only once. */
        if (!struck.add(victim.getId()) && move.shots() <= 1) {
            return false;
        }
        /* Invulnerability frames are cleared so the hit lands, and restored if it didn't. */
        DamageSource source = hollow.damageSources().mobAttack(hollow);
        int frames = victim.invulnerableTime;
        victim.invulnerableTime = 0;
        boolean dealt = AbilityHurtSound.muted(() -> victim.hurtServer(level, source, damage));
        if (!dealt) {
            victim.invulnerableTime = frames;
        }
        // Siphon heals by the requested damage, not by the health the victim actually lost.
        if (dealt && move.rider() == HollowNpcMove.Rider.SIPHON) {
            hollow.heal(damage);
        }
        if (dealt) {
            hollow.qa("hit:" + move.id());
        }
        /* The hit only counts if this move is still the hollow's current action. */
        return dealt && hollow.currentAction() == this;
    }

    /** Applies the move's rider effect to a struck victim. */
    private void ride(LivingEntity victim) {
        switch (move.rider()) {
            case POISON -> {
                victim.addEffect(new MobEffectInstance(MobEffects.POISON, move.control(), 0, false, false, true), hollow);
                victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, move.control() / 2, 0, false, false, true), hollow);
            }
            case ROOT -> CombatControlService.lockMovement(hollow, victim, move.control(),
                    "hollow_npc_venom_pin");
            case MARK -> victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, move.control(), 0, false, false, true), hollow);
            case KNOCKUP -> {
                victim.setDeltaMovement(victim.getDeltaMovement().x, 0.5, victim.getDeltaMovement().z);
                victim.hurtMarked = true;
            }
            default -> {
            }
        }
        /* Riders other than poison, mark and root also stagger. */
        if (move.control() > 0 && move.rider() != HollowNpcMove.Rider.POISON
                && move.rider() != HollowNpcMove.Rider.MARK && move.rider() != HollowNpcMove.Rider.ROOT) {
            // Rider hitstun is capped at 16 ticks.
            CombatControlService.apply(hollow, victim,
                    CombatControlRequest.hitstun(Math.min(16, move.control()))
                            .source("hollow_npc_" + move.id()).debugCaster(hollow).build());
        }
    }

    private List<LivingEntity> foes(ServerLevel level, AABB box) {
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> isFoe(hollow, e, target));
    }

    /** Whether a hollow's move may hit {@code e}: players, its target, and mobs targeting it;
     * other hollows only if they are the target. */
    public static boolean isFoe(LivingEntity hollow, LivingEntity e, @Nullable LivingEntity target) {
        if (e == hollow || !e.isAlive() || e.isSpectator()) {
            return false;
        }
        if (e instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        // Hollow-type entities count as foes only when they are this move's target.
        if (e instanceof AbstractStaticHollowEntity || e instanceof ProceduralHollowEntity.CustomEntity
                || e instanceof HollowClassified || e instanceof BawaBawaEntity) {
            return e == target;
        }
        return e instanceof Player
                || e == target
                || e instanceof Mob mob && mob.getTarget() == hollow;
    }

    /** A point just in front of the hollow's eyes. */
    private Vec3 muzzle() {
        return hollow.getEyePosition().add(forward().scale(hollow.getBbWidth() * 0.5 + 0.2)).add(0, -0.1, 0);
    }

    private Vec3 muzzleAim() {
        Vec3 to = center(target).subtract(muzzle());
        // Falls back to the facing when the target's center sits at the muzzle.
        return to.lengthSqr() < 1.0e-6 ? forward() : to.normalize();
    }

    /** Turns the hollow toward the locked grab direction. */
    private void faceLocked() {
        // Converts the direction into yaw so that forward() returns grabDir again. Yaw is atan2(z,
        // x) minus 90 degrees.
        float desired = (float) (Mth.atan2(grabDir.z, grabDir.x) * Mth.RAD_TO_DEG) - 90.0f;
        hollow.setYRot(Mth.approachDegrees(hollow.getYRot(), desired, hollow.turnRate()));
        hollow.setYBodyRot(hollow.getYRot());
        hollow.setYHeadRot(hollow.getYRot());
    }

    private Vec3 forward() {
        float yaw = hollow.getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    /** Scales the cero so its beam matches the move's radius, clamped to 0.6–2.5. */
    private float ceroScale() {
        CeroStyle style = move.cero();
        if (style == null) {
            return 1.0f;
        }
        // For example, a move radius of 1.5 with a beam radius of 0.5 gives 3.0, which is clamped
        // to 2.5. The beam radius is floored at 0.05 to avoid dividing by zero.
        return (float) Math.max(0.6, Math.min(2.5, move.radius() / Math.max(0.05, style.beamRadius)));
    }

    private static Vec3 center(LivingEntity e) {
        return CombatGeometry.combatCenter(e);
    }

    /**
     * Falls back to the entity's facing when the vector is nearly vertical.
     */
    private static Vec3 flat(Vec3 v, LivingEntity fallbackFacing) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        if (f.lengthSqr() > 1.0e-6) {
            return f.normalize();
        }
        float yaw = fallbackFacing.getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    private static Vec3 rotateYaw(Vec3 v, double radians) {
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }

    private Vec3 clipped(ServerLevel level, Vec3 from, Vec3 to) {
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, hollow));
        // Fluids are ignored, and only collider blocks stop the beam.
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : to;
    }

    /** Knockback scaled by the victim's knockback resistance. */
    private static void push(LivingEntity e, Vec3 dir, double strength, double up) {
        double resistance = e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        // A resistance of 1 or more cancels horizontal push, but the lift keeps at least 30%. For
        // example, a resistance of 0.5 halves both.
        double scale = Math.max(0, 1.0 - resistance);
        Vec3 v = e.getDeltaMovement();
        e.setDeltaMovement(v.add(dir.x * strength * scale, up * Math.max(0.3, 1.0 - resistance), dir.z * strength * scale));
        e.hurtMarked = true;
    }

    private void impact(ServerLevel level, LivingEntity e, SoundEvent sound) {
        level.playSound(null, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), sound,
                SoundSource.HOSTILE, 0.85f, pitch(0.8f));
    }

    private float pitch(float base) {
        // Pitch is randomized within [base, base + 0.15).
        return base + hollow.getRandom().nextFloat() * 0.15f;
    }
}
