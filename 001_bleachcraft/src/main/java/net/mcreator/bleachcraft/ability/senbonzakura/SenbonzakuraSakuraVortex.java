package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.client.vfx.SenbonzakuraVortexMotion;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.network.SenbonzakuraVortexPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of {@code senbon_sakura_vortex}: a cast starts a run at the caster's position, the
 * server tick catches targets inside the growing radius, carries or shoves them, deals damage
 * pulses and finally throws them out. The run ends after 100 ticks, when the caster is gone, or
 * when {@link #end} or {@link #clear} is called, and every caught target is freed.
 *
 * <p>A caught target is held hard-CC for the rest of the vortex. If the hard CC takes, the target
 * is carried with gravity cancelled; otherwise it is only shoved along the ring. Leaving the ring,
 * drifting too far from the carry position or reaching the end of the vortex throws the target out.
 */
public final class SenbonzakuraSakuraVortex {
    public static final String CLIP = "senbon_sakura_vortex";
    public static final int CLIP_TICKS = 20;

    public static final int PULSE_EVERY = 5;
    public static final int BLEED_EVERY = 10;
    public static final float PULSE_DAMAGE = 1.5F;
    public static final float THROW_DAMAGE = 3.0F;
    public static final double BELOW = 2.0;
    public static final double ABOVE = 5.0;

    /** Ticks a thrown target may not be re-caught. */
    public static final int RECATCH = 20;
    /** Distance from the carry position that resolves as a throw. */
    public static final double LOST = 3.0;

    /** Players farther than this from the carry position are teleported instead of moved. */
    public static final double SNAP = 1.0;

    /** Outward and tangential push for targets that are caught but not carried. */
    public static final double SHOVE = 0.22;
    public static final double SHOVE_ROUND = 0.12;

    public static final String BLEED_SOURCE = "senbonzakura_sakura_vortex";

    /** Transient modifier that cancels gravity while a target is carried. */
    static final Identifier CARRY_GRAVITY =
            Identifier.fromNamespaceAndPath("bleachcraft", "sakura_vortex_carry");

    private static final class Ride {
        final int caughtTick;
        final double groundY;
        final long ccUntil;
        final boolean carried;

        Ride(int caughtTick, double groundY, long ccUntil, boolean carried) {
            this.caughtTick = caughtTick;
            this.groundY = groundY;
            this.ccUntil = ccUntil;
            this.carried = carried;
        }
    }

    private static final class Run {
        final UUID caster;
        final boolean player;
        final ResourceKey<Level> dimension;
        final int castId;
        final Vec3 center;
        final long startTick;
        /**
         * Identity-keyed, so each entity instance is its own ride, whatever its equals method
         * says.
         */
        final Map<LivingEntity, Ride> caught = new IdentityHashMap<>();
        /** Tick each target was last thrown, for the re-catch cooldown. */
        final Map<UUID, Integer> thrown = new HashMap<>();
        int ticked;
        boolean ended;

        Run(LivingEntity caster, int castId) {
            this.caster = caster.getUUID();
            this.player = caster instanceof ServerPlayer;
            this.dimension = caster.level().dimension();
            this.castId = castId;
            this.center = caster.position();
            this.startTick = caster.level().getGameTime();
        }
    }

    private static final List<Run> RUNS = new ArrayList<>();
    private static final List<Run> STARTED = new ArrayList<>();
    private static boolean stepping;
    private static int nextCast = 1;

    private SenbonzakuraSakuraVortex() {}

    static void cast(LivingEntity caster) {
        // Mixing a rising counter with the entity id tells apart successive casts by the same
        // caster in client payloads.
        int castId = nextCast++ * 7919 + caster.getId();
        Run run = new Run(caster, castId);
        (stepping ? STARTED : RUNS).add(run);
        // Phase 0: vortex started
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new SenbonzakuraVortexPayload(0, caster.getId(),
                        castId, run.startTick, run.center));
        SenbonzakuraMovesServer.playClip(caster, CLIP, CLIP_TICKS);
        SenbonzakuraMovesServer.playSound((ServerLevel) caster.level(), caster, BleachSounds.SENBON_SAKURA_VORTEX,
                1.0F, 1.0F, SoundEvents.BREEZE_WIND_CHARGE_BURST.value());
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) {
            return;
        }
        stepping = true;
        try {
            step(event);
        } finally {
            stepping = false;
            // Runs cast while step() iterates RUNS wait in STARTED, so the iterator never sees a
            // concurrent add; they join RUNS only after the pass and first advance on the next
            // tick.
            RUNS.addAll(STARTED);
            STARTED.clear();
        }
    }

    private static void step(ServerTickEvent.Post event) {
        var it = RUNS.iterator();
        while (it.hasNext()) {
            Run run = it.next();
            if (run.ended) {
                it.remove();
                continue;
            }
            ServerLevel level = event.getServer().getLevel(run.dimension);
            LivingEntity caster =
                    SenbonzakuraMovesServer.liveCaster(event.getServer(), level, run.caster, run.player);
            if (level == null || caster == null || !caster.isAlive() || caster.level() != level) {
                // Caster gone, dead or in another dimension: end the run and free every caught target.
                if (caster != null) {
                    // Phase 1: vortex ended
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                            new SenbonzakuraVortexPayload(1,
                                    caster.getId(), run.castId, 0L, run.center));
                }
                for (LivingEntity e : new ArrayList<>(run.caught.keySet())) {
                    letGo(e, run.caught.remove(e));
                }
                it.remove();
                continue;
            }
            int t = (int) (level.getGameTime() - run.startTick);
            // Catches up on missed game ticks one vortex tick at a time, capped at 100, so a
            // lagging server still runs every catch, pulse and throw in order. Example: with
            // run.ticked at 40 and t at 43, ticks 41, 42 and 43 run now.
            while (!run.ended && run.ticked < Math.min(t, 100)) {
                tick(level, caster, run, ++run.ticked);
            }
            // Tick 100 has already thrown every target; the run is dropped on the first pass after
            // that, once t reaches 101.
            if (run.ended || t > 100) {
                for (LivingEntity e : new ArrayList<>(run.caught.keySet())) {
                    letGo(e, run.caught.remove(e));
                }
                it.remove();
            }
        }
    }

    private static void tick(ServerLevel level, LivingEntity caster, Run run, int t) {
        double radius = SenbonzakuraVortexMotion.radiusAt(t);
        if (SenbonzakuraVortexMotion.catching(t) && t < 100) {
            catchIn(level, caster, run, t, radius);
        }
        // Iterates over a copy because throwOut and letGo remove entries while the loop runs; the
        // null check skips targets already removed during this tick.
        for (LivingEntity e : new ArrayList<>(run.caught.keySet())) {
            Ride ride = run.caught.get(e);
            if (ride == null) {
                continue;
            }
            if (!e.isAlive() || e.isRemoved() || e.level() != level) {
                run.caught.remove(e);
                letGo(e, ride);
                continue;
            }
            double dx = e.getX() - run.center.x;
            double dz = e.getZ() - run.center.z;
            double r = Math.sqrt(dx * dx + dz * dz);
            // Lift climbs from 0 to 0.9 blocks over the six ticks after the catch. Example: three
            // ticks after the catch it is 0.45.
            double lift = 0.9
                    * Math.min(1.0, (t - ride.caughtTick) / 6.0);
            // Damage pulse every PULSE_EVERY ticks after the catch, skipped inside hurtless zones.
            if (t > ride.caughtTick && (t - ride.caughtTick) % PULSE_EVERY == 0
                    && !SenbonzakuraMovesServer.insideHurtlessZone(caster, e)) {
                SenbonzakuraMovesServer.damageAndBleed(
                        caster, e, PULSE_DAMAGE, BLEED_SOURCE, BLEED_EVERY);
                // The damage pulse can kill the target or end the run, through end(), before
                // movement; such a target skips its movement this tick.
                if (!e.isAlive() || run.ended) {
                    continue;
                }
            }
            // Ring edge at 14 blocks from the centre; tick 100 throws every remaining target,
            // whatever its distance.
            if (r >= 14.0 || t >= 100) {
                throwOut(caster, run, e, ride, t, dx, dz, lift);
            } else if (!ride.carried) {
                shove(e, dx, dz, r);
            } else {
                double[] next = SenbonzakuraVortexMotion.carry(dx, dz);
                Vec3 want = new Vec3(run.center.x + next[0], ride.groundY + lift,
                        run.center.z + next[1]);
                if (e.position().distanceTo(want) > LOST) {
                    throwOut(caster, run, e, ride, t, dx, dz, lift);
                } else {
                    moveTo(level, e, want);
                }
            }
        }
    }

    private static void catchIn(ServerLevel level, LivingEntity caster, Run run, int t, double radius) {
        AABB box = new AABB(run.center.x - radius, run.center.y - BELOW, run.center.z - radius,
                run.center.x + radius, run.center.y + ABOVE, run.center.z + radius);
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box,
                x -> SenbonzakuraMovesServer.isValidTarget(caster, x))) {
            if (run.caught.containsKey(e)) {
                continue;
            }
            // Keyed by UUID, so the cooldown still applies to the same entity after it was thrown;
            // RECATCH ticks must pass before it can be caught again.
            Integer thrownAt = run.thrown.get(e.getUUID());
            if (thrownAt != null && t - thrownAt < RECATCH) {
                continue;
            }
            double dx = e.getX() - run.center.x;
            double dz = e.getZ() - run.center.z;
            // The box is square; this leaves out corner targets outside the circular radius.
            if (dx * dx + dz * dz > radius * radius) {
                continue;
            }
            // Hard-CC for the rest of the vortex; if it does not take, the target is only shoved.
            long until = level.getGameTime() + (100 - t) + 2L;
            CombatControlService.applyHardCc(caster, e, (int) (until - level.getGameTime()), true,
                    "senbonzakura_sakura_vortex");
            // Carrying depends on whether the hard CC actually took hold; an immune or resisting
            // target is kept as a shoved ride for the whole run.
            boolean carried = CombatControlService.isHardCc(e);
            run.caught.put(e, new Ride(t, e.getY(), until, carried));
            if (carried) {
                gravity(e, true);
                e.setDeltaMovement(Vec3.ZERO);
                e.resetFallDistance();
                e.hurtMarked = true;
            }
        }
    }

    /** Moves a carried target to its carry position; players farther than {@link #SNAP} away are
     *  teleported, closer players get the step as velocity, other entities are moved directly. */
    private static void moveTo(ServerLevel level, LivingEntity e, Vec3 want) {
        // The step is the whole gap to the carry position, so a close player gets it as velocity
        // for one tick, while other entities are moved along it with collisions.
        Vec3 step = want.subtract(e.position());
        if (e instanceof ServerPlayer player) {
            if (step.length() > SNAP) {
                player.teleportTo(level, want.x, want.y, want.z, Set.of(), player.getYRot(),
                        player.getXRot(), false);
                player.setDeltaMovement(Vec3.ZERO);
            } else {
                player.setDeltaMovement(step);
            }
        } else {
            e.move(MoverType.SELF, step);
            e.setDeltaMovement(Vec3.ZERO);
        }
        e.hurtMarked = true;
        e.resetFallDistance();
    }

    /** Pushes an uncarried target outward and sideways, keeping its vertical velocity. */
    private static void shove(LivingEntity e, double dx, double dz, double r) {
        // Guards the division below; a target at the exact centre has no outward direction and is
        // left unpushed.
        if (r < 1.0E-3) {
            return;
        }
        double ox = dx / r;
        double oz = dz / r;
        Vec3 v = e.getDeltaMovement();
        e.setDeltaMovement(
                ox * SHOVE - oz * SHOVE_ROUND, v.y, oz * SHOVE + ox * SHOVE_ROUND);
        e.hurtMarked = true;
    }

    private static void throwOut(LivingEntity caster, Run run, LivingEntity e, Ride ride, int t,
            double dx, double dz, double lift) {
        run.caught.remove(e);
        // Stamped before letGo and damage so the re-catch cooldown holds even if the target dies
        // here.
        run.thrown.put(e.getUUID(), t);
        letGo(e, ride);
        SenbonzakuraMovesServer.damageAndBleed(caster, e, THROW_DAMAGE, BLEED_SOURCE, BLEED_EVERY);
        if (!e.isAlive()) {
            return;
        }
        double[] v =
                SenbonzakuraVortexMotion.throwFrom(dx, dz, ride.carried ? lift : 0.0);
        if (!ride.carried) {
            // Targets that were not carried are thrown with reduced force.
            v = new double[] {v[0] * 0.5, v[1] * 0.6, v[2] * 0.5};
        }
        e.setDeltaMovement(v[0], v[1], v[2]);
        e.hurtMarked = true;
        e.resetFallDistance();
    }

    private static void letGo(LivingEntity e, Ride ride) {
        if (ride == null) {
            return;
        }
        gravity(e, false);
        e.resetFallDistance();
        // Hard CC is cleared only if it still ends no later than the one this vortex applied, so a
        // longer hard CC from another source survives the release.
        if (ride.carried && CombatControlService.getControlUntil(e, CombatControlType.HARD_CC)
                <= ride.ccUntil) {
            CombatControlService.clearType(e, CombatControlType.HARD_CC);
            CombatControlService.clearAbilityLock(e);
        }
    }

    private static void gravity(LivingEntity e, boolean off) {
        AttributeInstance gravity =
                e.getAttribute(Attributes.GRAVITY);
        if (gravity == null) {
            return;
        }
        if (off) {
            if (!gravity.hasModifier(CARRY_GRAVITY)) {
                gravity.addTransientModifier(new AttributeModifier(
                        CARRY_GRAVITY, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        } else {
            gravity.removeModifier(CARRY_GRAVITY);
        }
    }

    /** Removes the caster's running vortexes and frees their caught targets. */
    public static void clear(UUID caster) {
        // This drops the runs without sending the phase-1 end payload and without touching
        // STARTED, unlike end().
        RUNS.removeIf(r -> {
            if (!r.caster.equals(caster)) {
                return false;
            }
            for (LivingEntity e : new ArrayList<>(r.caught.keySet())) {
                letGo(e, r.caught.remove(e));
            }
            return true;
        });
    }

    /** Ends the caster's vortexes, frees caught targets and tells clients the vortex ended. */
    static void end(LivingEntity caster) {
        for (List<Run> runs : List.of(RUNS, STARTED)) {
            for (Run run : runs) {
                if (!run.ended && run.caster.equals(caster.getUUID())) {
                    // Marking the run ended stops any catch-up loop in progress; step() removes it
                    // on its next pass.
                    run.ended = true;
                    for (LivingEntity e : new ArrayList<>(run.caught.keySet())) {
                        letGo(e, run.caught.remove(e));
                    }
                    // Phase 1: vortex ended
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                            new SenbonzakuraVortexPayload(1,
                                    caster.getId(), run.castId, 0L, run.center));
                }
            }
        }
    }

    static boolean active(UUID caster) {
        for (List<Run> runs : List.of(RUNS, STARTED)) {
            for (Run run : runs) {
                if (!run.ended && run.caster.equals(caster)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lists only runs already in RUNS; targets of runs still in STARTED have not been caught yet.
     */
    static List<LivingEntity> caught() {
        List<LivingEntity> out = new ArrayList<>();
        for (Run run : RUNS) {
            out.addAll(run.caught.keySet());
        }
        return out;
    }
}
