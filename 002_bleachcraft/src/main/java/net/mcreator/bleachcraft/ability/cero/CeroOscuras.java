/*
 * Runs the Cero Oscuras ability on the server. tryUse checks that the caster is an Arrancar or a
 * Vizard with an active mask, spends Reiryoku, and starts one of four paths: a sustained beam, a
 * triple burst, a sweeping slash, or a travelling full-power bolt. Each path roots the caster,
 * shows a charge orb and schedules its firing through KendoScheduler. Every scheduled callback
 * first checks isActive, which ties the cast to an epoch in the shared static LifecycleEpochs
 * registry. clearRuntimeState, level unload and server stopping retire epochs, so pending
 * callbacks stop their work and their visuals.
 */
package net.mcreator.bleachcraft.ability.cero;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Timing, charge visuals and beam logic for Cero Oscuras. */
@EventBusSubscriber(modid = "bleachcraft")
public final class CeroOscuras {
    public static final int CHARGE_TICKS = 75;
    public static final int FIRE_TICKS = 40;
    public static final int AOE_INTERVAL_TICKS = 5;
    public static final int TRIPLE_CHARGE_TICKS = 60;
    public static final int TRIPLE_BURST_TICKS = 12;
    public static final int TRIPLE_SHOT_COUNT = 3;
    public static final int TRIPLE_RECHARGE_GAP_TICKS = 20;
    public static final int SLASH_CHARGE_TICKS = 60;
    public static final int SLASH_FIRE_TICKS = 30;
    public static final int FULL_POWER_CHARGE_TICKS = 120;
    public static final double REI_COST = 28.0D;
    public static final float RANGE = 64.0F;
    public static final float BEAM_RADIUS = 2.4F;
    public static final float DAMAGE_PER_TICK = 1.25F;
    /**
     * 1.25 damage per tick times 40 fire ticks gives 50 total damage for the normal beam.
     */
    public static final float NORMAL_TOTAL_DAMAGE = DAMAGE_PER_TICK * FIRE_TICKS;
    public static final double IMPACT_AOE_RADIUS = 8.0D;
    /**
     * 1.25 times 5 times 0.64 gives 4.0 area damage for each beam pulse.
     */
    public static final float IMPACT_AOE_DAMAGE = DAMAGE_PER_TICK * AOE_INTERVAL_TICKS * 0.64F;
    /**
     * 60% of the normal 50 gives 30 damage for each triple-burst shot.
     */
    public static final float TRIPLE_TOTAL_DAMAGE_PER_SHOT = NORMAL_TOTAL_DAMAGE * 0.60F;
    public static final float SLASH_DAMAGE = 40.0F;
    public static final float FULL_POWER_DAMAGE = 75.0F;
    public static final float FULL_POWER_BEAM_RADIUS = 3.25F;
    public static final float FULL_POWER_PROJECTILE_SPEED = 1.05F;
    public static final double FULL_POWER_IMPACT_AOE_RADIUS = 10.0D;
    public static final float FULL_POWER_IMPACT_AOE_DAMAGE = 5.0F;

    private static final String SOURCE = "cero_oscuras";
    private static final double FULL_POWER_LENGTH = 9.0D;
    /**
     * 64 / 1.05 is about 60.95, which rounds up to 61; adding 3 gives 64 ticks. This caps the
     * bolt's age, and the max with 6 guards very large speeds.
     */
    private static final int FULL_POWER_ACTIVE_TICKS = Math.max(6,
            (int) Math.ceil(RANGE / Math.max(0.1F, FULL_POWER_PROJECTILE_SPEED)) + 3);
    /**
     * One registry shared by every cast. It holds one epoch per player per server.
     */
    private static final LifecycleEpochs EPOCHS = new LifecycleEpochs();

    private CeroOscuras() {
    }

    /**
     * Selectable firing paths. Each path carries the id string that callers pass in.
     */
    enum OscurasPath {
        NORMAL(SOURCE),
        TRIPLE_BURST("cero_oscuras_triple_burst"),
        SLASH("cero_oscuras_slash"),
        FULL_POWER("cero_oscuras_full_power");

        final String id;

        OscurasPath(String id) {
            this.id = id;
        }

        /**
         * The id is trimmed and lower-cased before matching, so " Cero_Oscuras_Slash " picks
         * SLASH. A null or unknown id falls back to NORMAL, so every caller always gets a usable
         * path.
         */
        static OscurasPath byId(String id) {
            String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
            for (OscurasPath path : values()) {
                if (path.id.equals(normalized)) {
                    return path;
                }
            }
            return NORMAL;
        }
    }

    /**
     * Casts the default normal beam.
     */
    public static boolean tryUse(ServerPlayer player) {
        return tryUse(player, SOURCE);
    }

    /**
     * Returns false without spending anything when the player is missing, is not on a server
     * level, or is neither an Arrancar nor a masked Vizard. Reiryoku is spent only after those
     * checks, and a failed spend also returns false. The return value is true once the path is
     * scheduled, even if later callbacks abort.
     */
    public static boolean tryUse(ServerPlayer player, String selectedPathId) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }

        BleachcraftModVariables.PlayerVariables variables = CeroAbilityUtils.vars(player);
        boolean arrancar = CeroSkills.isArrancar(variables);
        boolean vizardWithMask = CeroSkills.isVizard(variables) && CeroAbilityUtils.isVizardMaskActive(player);
        if (!arrancar && !vizardWithMask) {
            return false;
        }
        if (!CeroAbilityUtils.spendRei(player, REI_COST, "Not enough Reiryoku for Cero Oscuras.")) {
            return false;
        }

        // acquire returns the existing epoch when the same player object casts again in the same
        // level. Overlapping casts therefore share one epoch and are retired together.
        CastContext cast = new CastContext(
                player, level, EPOCHS.acquire(level.getServer(), player.getUUID(), player, level));
        switch (OscurasPath.byId(selectedPathId)) {
            case NORMAL -> startNormal(cast);
            case TRIPLE_BURST -> startTripleBurst(cast);
            case SLASH -> startSlash(cast);
            case FULL_POWER -> startFullPower(cast);
        }
        return true;
    }

    /**
     * Retires the player's epoch, so every pending beam, charge and bolt callback for that player
     * fails isActive. The player currently listed for the UUID is passed as well, so the epoch is
     * still retired if it was stored under that live object.
     */
    public static void clearRuntimeState(ServerPlayer player) {
        if (player != null && player.level() instanceof ServerLevel level) {
            EPOCHS.invalidate(level.getServer(), player.getUUID(), player,
                    level.getServer().getPlayerList().getPlayer(player.getUUID()));
        }
    }

    /**
     * Retires every epoch whose origin is the unloading level, so casts started there stop.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            EPOCHS.invalidateOrigin(level.getServer(), level);
        }
    }

    /**
     * Drops the whole server scope and retires all its epochs.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        EPOCHS.invalidateServer(event.getServer());
    }

    /**
     * A cast stays active only while its player is alive, not removed, and still in the cast's
     * level. Its epoch must also be current. The live player is looked up by UUID, so a player no
     * longer in the list gives null and fails. A different player object under the same UUID fails
     * the epoch's identity check.
     */
    private static boolean isActive(CastContext cast) {
        ServerPlayer player = cast.player();
        ServerLevel level = cast.level();
        return player.isAlive()
                && !player.isRemoved()
                && player.level() == level
                && EPOCHS.isCurrent(level.getServer(), player.getUUID(), cast.epoch(),
                level.getServer().getPlayerList().getPlayer(player.getUUID()), level);
    }

    /**
     * Locks the caster for 75 + 40 = 115 ticks and fires the beam 75 ticks after the cast.
     */
    private static void startNormal(CastContext cast) {
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        CeroAbilityUtils.rootAndSilence(player, totalLockTicks(SOURCE), SOURCE);
        CeroAbilityUtils.playCeroCharge(player);
        scheduleChargeVisual(cast, CHARGE_TICKS, 0.62D, 2.25D);
        KendoScheduler.runLater(level, CHARGE_TICKS, () -> fireSustainedBeam(
                cast, FIRE_TICKS, BEAM_RADIUS, NORMAL_TOTAL_DAMAGE, IMPACT_AOE_RADIUS, IMPACT_AOE_DAMAGE, 0));
    }

    /**
     * Fires three shots with recharge pauses between them. The lock length is 60 + 3×12 + 2×20 =
     * 136 ticks, which ends exactly when the last burst does.
     */
    private static void startTripleBurst(CastContext cast) {
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        CeroAbilityUtils.rootAndSilence(player, totalLockTicks("cero_oscuras_triple_burst"), SOURCE);
        CeroAbilityUtils.playCeroCharge(player);
        scheduleChargeVisual(cast, TRIPLE_CHARGE_TICKS, 0.62D, 2.25D);
        for (int shot = 0; shot < TRIPLE_SHOT_COUNT; shot++) {
            final int shotIndex = shot;
            // Shot start ticks: 60 + k×32 gives 60, 92 and 124 for k = 0, 1, 2.
            int start = TRIPLE_CHARGE_TICKS + shot * (TRIPLE_BURST_TICKS + TRIPLE_RECHARGE_GAP_TICKS);
            if (shot > 0) {
                // Later shots replay the charge sound and a smaller orb 20 ticks before they fire.
                // For shot 1 this is tick 72, right after shot 0's 12-tick burst ends at 60 + 12.
                KendoScheduler.runLater(level, start - TRIPLE_RECHARGE_GAP_TICKS, () -> {
                    if (!isActive(cast)) {
                        return;
                    }
                    CeroAbilityUtils.playCeroCharge(player);
                    scheduleChargeVisual(cast, TRIPLE_RECHARGE_GAP_TICKS, 0.54D, 2.05D);
                });
            }
            // Each shot uses a thinner beam (2.4 × 0.82 = 1.968), 30 total damage, a 6-block
            // impact radius and 2.4 area damage per pulse.
            KendoScheduler.runLater(level, start, () -> fireSustainedBeam(
                    cast, TRIPLE_BURST_TICKS, BEAM_RADIUS * 0.82D, TRIPLE_TOTAL_DAMAGE_PER_SHOT,
                    IMPACT_AOE_RADIUS * 0.75D, IMPACT_AOE_DAMAGE * 0.60F, shotIndex));
        }
    }

    /**
     * Locks the caster for 60 + 30 = 90 ticks and starts the sweep after the 60-tick charge.
     */
    private static void startSlash(CastContext cast) {
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        CeroAbilityUtils.rootAndSilence(player, totalLockTicks("cero_oscuras_slash"), SOURCE);
        CeroAbilityUtils.playCeroCharge(player);
        scheduleChargeVisual(cast, SLASH_CHARGE_TICKS, 0.66D, 2.30D);
        KendoScheduler.runLater(level, SLASH_CHARGE_TICKS, () -> fireSlash(cast));
    }

    /**
     * The lock covers only the 120-tick charge; the caster is free while the bolt travels.
     */
    private static void startFullPower(CastContext cast) {
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        CeroAbilityUtils.rootAndSilence(player, FULL_POWER_CHARGE_TICKS, SOURCE);
        CeroAbilityUtils.playCeroCharge(player);
        scheduleChargeVisual(cast, FULL_POWER_CHARGE_TICKS, 0.95D, 2.75D);
        KendoScheduler.runLater(level, FULL_POWER_CHARGE_TICKS, () -> fireFullPower(cast));
    }

    /**
     * The pulse loop runs from tick 0 through durationTicks inclusive in steps of 5. pulseCount
     * gives that same count, so totalDamage is split evenly over the pulses. For example, 40 ticks
     * give 9 pulses of 50 / 9 ≈ 5.56 damage, and a 12-tick triple shot gives 3 pulses of 10. The
     * visual lives one tick longer than the duration, and its scale is radius / 2.4 (1.0 normal,
     * 0.82 triple).
     */
    private static void fireSustainedBeam(CastContext cast, int durationTicks, double radius, float totalDamage,
                                          double impactRadius, float impactDamage, int shotIndex) {
        if (!isActive(cast)) {
            return;
        }
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        CeroAbilityUtils.playCeroFire(player);
        int hits = pulseCount(durationTicks, AOE_INTERVAL_TICKS);
        float damagePerHit = totalDamage / Math.max(1, hits);
        CeroEntity beam = CeroVfx.beam(player, CeroStyle.CERO_OSCURAS, CeroAbilityUtils.fingerOrigin(player),
                CeroAbilityUtils.look(player), RANGE, durationTicks + 1, 0,
                (float) (radius / BEAM_RADIUS));
        // Combines game time and shot index; at game time 1000, shot 2 gives 64002. Values stay
        // distinct across ticks while the index is below 64.
        long sequence = level.getGameTime() * 64L + shotIndex;
        for (int tick = 0; tick <= durationTicks; tick += AOE_INTERVAL_TICKS) {
            KendoScheduler.runLater(level, tick,
                    () -> beamPulse(cast, radius, damagePerHit, impactRadius, impactDamage, beam));
        }
        // Terrain is destroyed on every tick, not just on pulses, with progress running from 0 to
        // 1; tick 20 of 40 gives 0.5. These callbacks also stop the beam visual as soon as the
        // cast becomes inactive.
        for (int tick = 0; tick <= durationTicks; tick++) {
            double progress = (double) tick / (double) Math.max(1, durationTicks);
            KendoScheduler.runLater(level, tick, () -> {
                if (!isActive(cast)) {
                    CeroVfx.stop(beam);
                    return;
                }
                MoveDestruction.beamHold(
                        level, player, "oscuras_beam", sequence, progress, CeroAbilityUtils.fingerOrigin(player),
                        CeroAbilityUtils.look(player), RANGE, radius * 0.60D, radius * 1.60D, radius * 1.90D);
            });
        }
    }

    /**
     * Rereads the finger origin and look each pulse, so the beam tracks the caster's aim. Line
     * damage stops at the first block collider, while the area damage lands on the point found by
     * CeroAbilityUtils.trace. The null hit set means a target in the line can be hurt on every
     * pulse.
     */
    private static void beamPulse(CastContext cast, double radius, float lineDamage, double impactRadius,
                                  float impactDamage, CeroEntity beam) {
        if (!isActive(cast)) {
            CeroVfx.stop(beam);
            return;
        }
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        Vec3 origin = CeroAbilityUtils.fingerOrigin(player);
        Vec3 direction = CeroAbilityUtils.look(player);
        Vec3 end = blockLimitedEnd(level, player, origin, direction, RANGE);
        CeroVfx.follow(beam, origin, direction);
        damageLine(level, player, origin, end, radius, lineDamage, null);
        CeroAbilityUtils.LineTrace trace = CeroAbilityUtils.trace(level, player, origin, direction, RANGE, radius);
        CeroAbilityUtils.damageAround(level, player, trace.impact(), impactRadius, null, impactDamage);
    }

    /**
     * The base direction is frozen when the slash fires, and each tick rotates away from it, not
     * from the current look. The hit set is shared over all 30 ticks, so a target takes 40 damage
     * at most once, provided hurt reports success.
     */
    private static void fireSlash(CastContext cast) {
        if (!isActive(cast)) {
            return;
        }
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        Vec3 baseDirection = CeroAbilityUtils.look(player);
        Set<UUID> hitTargets = new HashSet<>();
        long sequence = level.getGameTime() * 64L;
        CeroAbilityUtils.playCeroFire(player);
        // The first frame points at the sweep's start angle of −30 degrees.
        CeroEntity beam = CeroVfx.beam(player, CeroStyle.CERO_OSCURAS_SLASH, CeroAbilityUtils.fingerOrigin(player),
                rotateYaw(baseDirection, slashAngleDegrees(0)), RANGE, SLASH_FIRE_TICKS, 0, 1.0F);
        // Schedules ticks 0 through 29; slashTick maps them onto the full sweep.
        for (int tick = 0; tick < SLASH_FIRE_TICKS; tick++) {
            int slashTick = tick;
            KendoScheduler.runLater(level, slashTick,
                    () -> slashTick(cast, baseDirection, slashTick, hitTargets, beam, sequence));
        }
    }

    /**
     * The origin follows the caster's finger while the angle comes from the frozen base direction.
     * progress is tick / 29, so the final tick reaches exactly 1.0.
     */
    private static void slashTick(CastContext cast, Vec3 baseDirection, int tick, Set<UUID> hitTargets, CeroEntity beam, long sequence) {
        if (!isActive(cast)) {
            CeroVfx.stop(beam);
            return;
        }
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        Vec3 origin = CeroAbilityUtils.fingerOrigin(player);
        Vec3 direction = rotateYaw(baseDirection, slashAngleDegrees(tick));
        Vec3 end = blockLimitedEnd(level, player, origin, direction, RANGE);
        CeroVfx.follow(beam, origin, direction);
        damageLine(level, player, origin, end, 1.7760000705718995D, SLASH_DAMAGE, hitTargets);
        double progress = tick / (double) (SLASH_FIRE_TICKS - 1);
        MoveDestruction.beamHold(
                level, player, "oscuras_slash", sequence, progress, origin, direction, RANGE,
                1.4D, 1.8D, 2.2D);
    }

    /**
     * Origin and direction are captured once, so the bolt flies straight and ignores later aiming.
     * Its visual scale is 3.25 / 2.4 ≈ 1.35.
     */
    private static void fireFullPower(CastContext cast) {
        if (!isActive(cast)) {
            return;
        }
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        Vec3 origin = CeroAbilityUtils.fingerOrigin(player);
        Vec3 direction = CeroAbilityUtils.look(player);
        CeroAbilityUtils.playCeroFire(player);
        CeroEntity visual = CeroVfx.bolt(player, CeroStyle.CERO_OSCURAS, origin, direction, RANGE,
                FULL_POWER_PROJECTILE_SPEED, FULL_POWER_BEAM_RADIUS / BEAM_RADIUS, true);
        tickFullPower(level, new FullPowerRuntime(cast, origin, direction, visual));
    }

    /**
     * Runs one step of the bolt and reschedules itself one tick later until it ends. The hit
     * segment runs from the tail to 9 blocks past the next tail, clipped at the first block
     * collider. It ends in four ways: a missing, dead or inactive owner stops the visual with no
     * impact; reaching the age cap impacts at the head; striking a block impacts there with struck
     * set; exhausting the range impacts at the segment end.
     */
    private static void tickFullPower(ServerLevel level, FullPowerRuntime projectile) {
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(projectile.ownerId);
        if (owner == null || owner.level() != level || !owner.isAlive() || !isActive(projectile.cast)) {
            CeroVfx.stop(projectile.visual);
            return;
        }
        // Age is compared before incrementing. Range normally ends the flight first, since 61
        // steps of 1.05 reach 64.05.
        if (projectile.age++ >= FULL_POWER_ACTIVE_TICKS) {
            impactFullPower(level, owner, projectile.position.add(projectile.direction.scale(FULL_POWER_LENGTH)),
                    null, false);
            return;
        }
        Vec3 tail = projectile.position;
        Vec3 nextTail = tail.add(projectile.direction.scale(FULL_POWER_PROJECTILE_SPEED));
        // The head sits 9 blocks ahead of where the tail will be after this step.
        Vec3 traceEnd = nextTail.add(projectile.direction.scale(FULL_POWER_LENGTH));
        BlockHitResult block = level.clip(new ClipContext(
                tail, traceEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        Vec3 damageEnd = block.getType() == HitResult.Type.MISS ? traceEnd : block.getLocation();
        // The per-bolt hit set means the overlapping segments of successive ticks hurt each entity
        // at most once.
        damageLine(level, owner, tail, damageEnd, FULL_POWER_BEAM_RADIUS, FULL_POWER_DAMAGE, projectile.hitTargets);
        if (block.getType() != HitResult.Type.MISS) {
            impactFullPower(level, owner, block.getLocation(), null, true);
            return;
        }
        projectile.position = nextTail;
        projectile.traveled += FULL_POWER_PROJECTILE_SPEED;
        // Distance counts only tail movement, not the 9-block length, so damage reaches up to 9
        // blocks past RANGE.
        if (projectile.traveled >= RANGE) {
            impactFullPower(level, owner, damageEnd, null, false);
            return;
        }
        KendoScheduler.runLater(level, 1, () -> tickFullPower(level, projectile));
    }

    /**
     * Area damage with radius 10 and damage 5 always applies; every call shown passes a null
     * exclude. Terrain breaks by one of two rules. A slam happens when ground is found from 0.6
     * above the impact and impact.y minus ground.y is at most 4.5. Otherwise a blast happens only
     * when a block was struck, so a mid-air range end leaves terrain alone.
     */
    private static void impactFullPower(ServerLevel level, ServerPlayer owner, Vec3 impact,
                                        LivingEntity exclude, boolean struck) {
        CeroAbilityUtils.damageAround(level, owner, impact, FULL_POWER_IMPACT_AOE_RADIUS, exclude,
                FULL_POWER_IMPACT_AOE_DAMAGE);
        long sequence = level.getGameTime() * 64L;
        Vec3 ground = MoveDestruction
                .ground(level, impact.add(0.0D, 0.6D, 0.0D), 6);
        if (ground != null && impact.y - ground.y <= 4.5D) {
            MoveDestruction.slam(
                    level, owner, "oscuras_full", sequence, ground, 6.0D, 3, 6, 8.0D, 1);
        } else if (struck) {
            MoveDestruction.blast(
                    level, owner, "oscuras_full_blast", sequence, impact, 5.0D, 0.85D);
        }
    }

    /**
     * Unknown ids resolve to NORMAL here too, giving 75.
     */
    public static int chargeTicks(String selectedPathId) {
        return switch (OscurasPath.byId(selectedPathId)) {
            case NORMAL -> CHARGE_TICKS;
            case TRIPLE_BURST -> TRIPLE_CHARGE_TICKS;
            case SLASH -> SLASH_CHARGE_TICKS;
            case FULL_POWER -> FULL_POWER_CHARGE_TICKS;
        };
    }

    /**
     * FULL_POWER reports 0 because its bolt has no fixed hold time.
     */
    public static int fireTicks(String selectedPathId) {
        return switch (OscurasPath.byId(selectedPathId)) {
            case NORMAL -> FIRE_TICKS;
            case TRIPLE_BURST -> TRIPLE_BURST_TICKS;
            case SLASH -> SLASH_FIRE_TICKS;
            case FULL_POWER -> 0;
        };
    }

    /**
     * Only the triple burst fires more than one shot.
     */
    public static int shotCount(String selectedPathId) {
        return OscurasPath.byId(selectedPathId) == OscurasPath.TRIPLE_BURST ? TRIPLE_SHOT_COUNT : 1;
    }

    public static int shotGapTicks(String selectedPathId) {
        return OscurasPath.byId(selectedPathId) == OscurasPath.TRIPLE_BURST ? TRIPLE_RECHARGE_GAP_TICKS : 0;
    }

    /**
     * Totals: normal 115, triple 136, slash 90, full power 120. These values feed rootAndSilence,
     * so changing a timing constant changes the lock length.
     */
    public static int totalLockTicks(String selectedPathId) {
        return switch (OscurasPath.byId(selectedPathId)) {
            case NORMAL -> CHARGE_TICKS + FIRE_TICKS;
            case TRIPLE_BURST -> TRIPLE_CHARGE_TICKS
                    + TRIPLE_SHOT_COUNT * TRIPLE_BURST_TICKS
                    + (TRIPLE_SHOT_COUNT - 1) * TRIPLE_RECHARGE_GAP_TICKS;
            case SLASH -> SLASH_CHARGE_TICKS + SLASH_FIRE_TICKS;
            case FULL_POWER -> FULL_POWER_CHARGE_TICKS;
        };
    }

    /**
     * For the triple burst this is one shot's 30, not the 90 across all three shots.
     */
    public static float totalDirectDamage(String selectedPathId) {
        return switch (OscurasPath.byId(selectedPathId)) {
            case NORMAL -> NORMAL_TOTAL_DAMAGE;
            case TRIPLE_BURST -> TRIPLE_TOTAL_DAMAGE_PER_SHOT;
            case SLASH -> SLASH_DAMAGE;
            case FULL_POWER -> FULL_POWER_DAMAGE;
        };
    }

    /** Yaw sweep from -30 to +30 degrees over the slash, eased with smoothstep. */
    public static double slashAngleDegrees(int tick) {
        // The clamp keeps ticks outside 0–29 at the ends of the sweep. Tick 10 gives t ≈ 0.345,
        // smoothstep ≈ 0.275 and about −13.5 degrees.
        double t = tick / (double) (SLASH_FIRE_TICKS - 1);
        t = Math.max(0.0D, Math.min(1.0D, t));
        double smooth = t * t * (3.0D - 2.0D * t);
        return -30.0D + 60.0D * smooth;
    }

    /**
     * Scale is orbRadius / 0.62 times intensity / 2.25, so the standard 0.62 / 2.25 gives 1.0.
     * Full power gives about 1.87 and a triple recharge about 0.79. The orb is moved to the finger
     * every 2 ticks, from tick 2 to chargeTicks, and stopped the first time the cast is inactive.
     */
    private static void scheduleChargeVisual(
            CastContext cast,
            int chargeTicks,
            double orbRadius,
            double intensity) {
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        CeroEntity charge = CeroVfx.charge(player, CeroStyle.CERO_OSCURAS,
                CeroAbilityUtils.fingerOrigin(player), CeroAbilityUtils.look(player), chargeTicks,
                (float) (orbRadius / 0.62D * intensity / 2.25D));
        for (int tick = 2; tick <= chargeTicks; tick += 2) {
            KendoScheduler.runLater(level, tick, () -> {
                if (isActive(cast)) {
                    CeroVfx.follow(charge, CeroAbilityUtils.fingerOrigin(player), CeroAbilityUtils.look(player));
                } else {
                    CeroVfx.stop(charge);
                }
            });
        }
    }

    /**
     * Skips segments shorter than 0.01 and non-positive damage. The segment's bounding box,
     * widened by radius + 1, only gathers candidates; beamContact then decides the real hits. With
     * a null set there is no deduplication; otherwise already-hit UUIDs are filtered out, and a
     * target is recorded only when hurt succeeds.
     */
    private static void damageLine(ServerLevel level,
                                   ServerPlayer caster,
                                   Vec3 start,
                                   Vec3 end,
                                   double radius,
                                   float damage,
                                   Set<UUID> hitTargets) {
        Vec3 segment = end.subtract(start);
        double length = segment.length();
        if (length < 0.01D || damage <= 0.0F) {
            return;
        }
        AABB box = new AABB(
                Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
                Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)
        ).inflate(radius + 1.0D);
        List<LivingEntity> targets = CombatGeometry.livingEntities(level, caster, box,
                entity -> CeroAbilityUtils.canDamage(caster, entity)
                        && (hitTargets == null || !hitTargets.contains(entity.getUUID())));
        for (LivingEntity target : targets) {
            if (CombatGeometry.beamContact(target, start, end, radius).isEmpty()) {
                continue;
            }
            if (CeroAbilityUtils.hurt(level, caster, target, damage) && hitTargets != null) {
                hitTargets.add(target.getUUID());
            }
        }
    }

    /**
     * A near-zero direction falls back to the caster's look. The ray stops at block colliders and
     * passes through fluids; on a miss the full range end is returned.
     */
    private static Vec3 blockLimitedEnd(ServerLevel level, ServerPlayer caster, Vec3 start, Vec3 direction,
                                        double range) {
        Vec3 dir = direction.lengthSqr() < 1.0E-6D ? CeroAbilityUtils.look(caster) : direction.normalize();
        Vec3 end = start.add(dir.scale(range));
        BlockHitResult blockHit = level.clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
    }

    /**
     * Rotates about the vertical axis and keeps the y component, so the pitch is unchanged. For
     * example, (0, 0, 1) at 90 degrees gives (−1, 0, 0). A near-zero input is treated as +z.
     */
    private static Vec3 rotateYaw(Vec3 direction, double degrees) {
        Vec3 dir = direction.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double x = dir.x * cos - dir.z * sin;
        double z = dir.x * sin + dir.z * cos;
        Vec3 rotated = new Vec3(x, dir.y, z);
        return rotated.lengthSqr() < 1.0E-6D ? dir : rotated.normalize();
    }

    /**
     * Counts pulses at ticks 0, interval, 2×interval and so on up to durationTicks: 40 / 5 + 1 =
     * 9. A non-positive interval gives 1, and the result is never below 1.
     */
    private static int pulseCount(int durationTicks, int intervalTicks) {
        if (intervalTicks <= 0) {
            return 1;
        }
        return Math.max(1, durationTicks / intervalTicks + 1);
    }

    /**
     * Everything a scheduled callback needs to check that its cast is still valid.
     */
    private record CastContext(ServerPlayer player, ServerLevel level, LifecycleEpochs.Epoch epoch) {
    }

    /**
     * Per-server registry of one epoch per player UUID. The server object is matched by identity.
     */
    static final class LifecycleEpochs {
        /**
         * Epochs hold the player and level weakly, so a pending cast does not keep them alive.
         * Once a reference is cleared, isCurrent fails.
         */
        static final class Epoch {
            private final WeakReference<Object> owner;
            private final WeakReference<Object> origin;
            private boolean retired;

            private Epoch(Object owner, Object origin) {
                this.owner = new WeakReference<>(owner);
                this.origin = new WeakReference<>(origin);
            }
        }

        private final Map<Object, Map<UUID, Epoch>> scopes =
                new IdentityHashMap<>();

        /**
         * Reuses the stored epoch only if it is unretired and its player and level are the same
         * objects. Otherwise the old epoch is retired and replaced, which cancels the older casts.
         */
        Epoch acquire(Object server, UUID id, Object owner, Object origin) {
            Map<UUID, Epoch> epochs =
                    scopes.computeIfAbsent(server, ignored -> new HashMap<>());
            Epoch existing = epochs.get(id);
            if (existing != null && !existing.retired
                    && existing.owner.get() == owner
                    && existing.origin.get() == origin) return existing;
            if (existing != null) existing.retired = true;
            Epoch created = new Epoch(owner, origin);
            epochs.put(id, created);
            return created;
        }

        /**
         * All checks must pass: not retired, live player and level both non-null and identical to
         * the stored ones, and the epoch still mapped under the UUID.
         */
        boolean isCurrent(
                Object server,
                UUID id,
                Epoch expected,
                Object liveOwner,
                Object origin) {
            Map<UUID, Epoch> epochs = scopes.get(server);
            return expected != null && !expected.retired
                    && liveOwner != null && origin != null
                    && expected.owner.get() == liveOwner
                    && expected.origin.get() == origin
                    && epochs != null
                    && epochs.get(id) == expected;
        }

        /**
         * Retires and removes the entry when its stored owner matches, or when the given owner is
         * the live player. The server scope is dropped once it is empty.
         */
        void invalidate(Object server, UUID id, Object owner, Object liveOwner) {
            Map<UUID, Epoch> epochs = scopes.get(server);
            if (epochs == null) return;
            Epoch epoch = epochs.get(id);
            if (epoch != null && (epoch.owner.get() == owner
                    || owner != null && owner == liveOwner)) {
                epoch.retired = true;
                epochs.remove(id);
                if (epochs.isEmpty()) scopes.remove(server);
            }
        }

        /**
         * Only epochs whose weakly held level is this exact level are retired and removed.
         */
        void invalidateOrigin(Object server, Object origin) {
            Map<UUID, Epoch> epochs = scopes.get(server);
            if (epochs == null) return;
            epochs.values().removeIf(epoch -> {
                if (epoch.origin.get() != origin) return false;
                epoch.retired = true;
                return true;
            });
            if (epochs.isEmpty()) scopes.remove(server);
        }

        void invalidateServer(Object server) {
            Map<UUID, Epoch> epochs = scopes.remove(server);
            if (epochs != null) {
                epochs.values().forEach(epoch -> epoch.retired = true);
            }
        }

        /**
         * Number of players with a registered epoch on the server, or 0 if none.
         */
        int ownerCount(Object server) {
            Map<UUID, Epoch> epochs = scopes.get(server);
            return epochs == null ? 0 : epochs.size();
        }

        /**
         * Number of servers that still hold epochs.
         */
        int scopeCount() {
            return scopes.size();
        }
    }

    /**
     * Mutable state of one full-power bolt, carried from tick to tick by tickFullPower. position
     * is the bolt's tail, and the head is always 9 blocks ahead along direction.
     */
    private static final class FullPowerRuntime {
        private final CastContext cast;
        /**
         * The owner is looked up by this UUID each tick instead of using the captured player
         * object.
         */
        private final UUID ownerId;
        private final CeroEntity visual;
        private final Vec3 direction;
        /**
         * Entities already hurt by this bolt.
         */
        private final Set<UUID> hitTargets = new HashSet<>();
        private Vec3 position;
        /**
         * Tail distance covered so far, compared against RANGE.
         */
        private double traveled;
        /**
         * Ticks run so far, compared against FULL_POWER_ACTIVE_TICKS.
         */
        private int age;

        private FullPowerRuntime(CastContext cast, Vec3 position, Vec3 direction, CeroEntity visual) {
            this.cast = cast;
            this.ownerId = cast.player().getUUID();
            this.visual = visual;
            this.position = position;
            // A near-zero direction becomes +z so each step moves exactly 1.05 blocks.
            this.direction = direction.lengthSqr() < 1.0E-6D
                    ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
        }
    }
}
