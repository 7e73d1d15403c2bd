/*
 * Implements three server-side Menos moves chosen by a loosely formatted ability id: a scripted
 * forward rush that hits in a sweep, a five-shot cero volley, and a summoned ring of Hollow mobs.
 * tryUse checks the player, the level type and assignment, then dispatches to one use method,
 * which spends Reiryoku first and, if that fails, sends a message and returns false. On success
 * each move locks abilities, plays its animation and hands its later steps to
 * KendoScheduler.runLater. Each delayed callback rechecks the player's level, life and permission
 * before acting. Stomp Rush callbacks share one StompRushState, and horde summons are bound to
 * their owner through persistent-data tags.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.cero.CeroStyle;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.HollowCyclopsEntity;
import net.mcreator.bleachcraft.entity.HollowDemiMindlessEntity;
import net.mcreator.bleachcraft.entity.HollowMosquitoEntity;
import net.mcreator.bleachcraft.entity.HollowScorpionEntity;
import net.mcreator.bleachcraft.hollowform.HollowVfx;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor blocks instances.
 */
public final class MenosEvolutionAbility {
    public static final String STOMP_RUSH_ID = "menos_stomp_rush";
    public static final String CERO_BARRAGE_ID = "menos_cero_barrage";
    public static final String HOLLOW_HORDE_ID = "menos_hollow_horde";

    /**
     * Cooldowns are in game ticks, so 680, 800 and 1400 are 34, 40 and 70 seconds at 20 ticks per
     * second.
     */
    public static final int STOMP_RUSH_COOLDOWN_TICKS = 680;
    public static final int CERO_BARRAGE_COOLDOWN_TICKS = 800;
    public static final int HOLLOW_HORDE_COOLDOWN_TICKS = 1400;

    private static final double STOMP_REI_COST = 16.0;
    private static final double CERO_REI_COST = 16.0;
    private static final double HORDE_REI_COST = 18.0;

    private static final String STOMP_RUSH_ANIMATION = "menos_stomp_rush_anim";
    private static final int STOMP_RUSH_ANIMATION_TICKS = 56;
    private static final String CERO_BARRAGE_ANIMATION = "menos_cero_barrage_anim";
    private static final int CERO_BARRAGE_ANIMATION_TICKS = 98;
    private static final String HOLLOW_HORDE_ANIMATION = "menos_hollow_horde_anim";
    private static final int HOLLOW_HORDE_ANIMATION_TICKS = 48;

    // Stomp Rush — distance curve: slow buildup, accelerating, then levelling off at the end.
    // Each entry is {seconds, cumulative forward distance}; rushTravel smooths between entries.
    private static final int STOMP_RUSH_TICKS = 45;
    /**
     * Unscaled forward travel in blocks; tickStompRush rescales the RUSH_TRAVEL curve so that it
     * sums to this value or its scaled form.
     */
    private static final double STOMP_RUSH_BASE_DISTANCE = 16.3125;
    /**
     * The curve reaches its maximum of 58 at 2.25 s, which is exactly STOMP_RUSH_TICKS / 20. The
     * 2.80 entry only pads the end, and the 0.00 to 0.15 plateau gives no push for ticks 0 to 2.
     */
    private static final double[][] RUSH_TRAVEL = {
            {0.00, 0.0}, {0.15, 0.0}, {0.35, 5.0}, {0.70, 15.0},
            {1.05, 25.0}, {1.40, 35.0}, {1.75, 45.0}, {2.10, 55.0},
            {2.25, 58.0}, {2.80, 58.0}
    };
    /**
     * Distance of the VFX end point for an unscaled rush; useStompRush stretches it by the same
     * ratio as the scaled distance.
     */
    private static final double STOMP_RUSH_LAB_RANGE = 34.0;
    private static final double STOMP_BASE_RADIUS = 5.2;
    private static final float STOMP_DAMAGE = 22.0F;
    private static final int STOMP_HITSTUN_TICKS = 10;
    private static final double STOMP_KNOCKBACK = 1.35;
    private static final String STOMP_SOURCE = STOMP_RUSH_ID;

    private static final int CERO_SHOT_COUNT = 5;
    private static final int CERO_SHOT_GAP_TICKS = 20;
    private static final float CERO_DIRECT_DAMAGE = 9.5F;
    private static final float CERO_AOE_DAMAGE = 4.75F;
    private static final double CERO_RANGE = 62.0;
    private static final double CERO_BEAM_RADIUS = 0.42;
    private static final double CERO_AOE_RADIUS = 3.25;
    private static final String CERO_SOURCE = CERO_BARRAGE_ID;

    private static final int HORDE_BASE_SUMMONS = 5;
    private static final int HORDE_RELEASE_TICKS = 20;
    /**
     * 45 seconds; both the stored expiry tag and the scheduled discard use it.
     */
    private static final int HORDE_LIFETIME_TICKS = 20 * 45;
    private static final double HORDE_SPAWN_RADIUS = 5.0;
    private static final double HORDE_TARGET_RANGE = 38.0;
    /**
     * Persistent-data keys. The owner key holds the caster UUID as a string, and ownership checks
     * compare against it.
     */
    private static final String HORDE_OWNER_KEY = "bc_menos_horde_owner";
    private static final String HORDE_UNTIL_KEY = "bc_menos_horde_until";

    private MenosEvolutionAbility() {
    }

    /**
     * Matches after normalize, so values like "Bleach:Menos Stomp Rush" count as menos_stomp_rush.
     */
    public static boolean isAbilityId(String value) {
        String id = normalize(value);
        return STOMP_RUSH_ID.equals(id) || CERO_BARRAGE_ID.equals(id) || HOLLOW_HORDE_ID.equals(id);
    }

    public static boolean canAssign(ServerPlayer player, String abilityId) {
        // The service receives the id exactly as given, not the normalized form.
        return isAbilityId(abilityId) && MenosEvolutionService.canAssign(player, abilityId);
    }

    public static String displayName(String abilityId) {
        return switch (normalize(abilityId)) {
            case STOMP_RUSH_ID -> "Stomp Rush";
            case CERO_BARRAGE_ID -> "Cero Barrage";
            case HOLLOW_HORDE_ID -> "Hollow Horde";
            default -> "Menos move";
        };
    }

    /**
     * Only Stomp Rush and Cero Barrage go through the service's reductions; Hollow Horde keeps its
     * fixed cooldown, and unknown ids get 0.
     */
    public static int cooldownTicks(ServerPlayer player, String abilityId) {
        return switch (normalize(abilityId)) {
            case STOMP_RUSH_ID -> MenosEvolutionService.reduceStompRushCooldown(player, STOMP_RUSH_COOLDOWN_TICKS);
            case CERO_BARRAGE_ID -> MenosEvolutionService.reduceMenosCeroCooldown(player, CERO_BARRAGE_COOLDOWN_TICKS);
            case HOLLOW_HORDE_ID -> HOLLOW_HORDE_COOLDOWN_TICKS;
            default -> 0;
        };
    }

    public static boolean tryUse(ServerPlayer player, String abilityId) {
        if (player == null || !(player.level() instanceof ServerLevel) || !canAssign(player, abilityId)) return false;
        return switch (normalize(abilityId)) {
            case STOMP_RUSH_ID -> useStompRush(player);
            case CERO_BARRAGE_ID -> useCeroBarrage(player);
            case HOLLOW_HORDE_ID -> useHollowHorde(player);
            default -> false;
        };
    }

    // ---------- Stomp Rush ----------

    private static boolean useStompRush(ServerPlayer player) {
        // Reiryoku is spent before anything else, so a failed spend leaves no lock, animation or
        // scheduled work.
        if (!AbilityUtils.spendRei(player, STOMP_REI_COST)) {
            player.sendSystemMessage(Component.literal("Not enough Reiryoku"), true);
            return false;
        }
        ServerLevel level = player.level();
        Vec3 look = MenosEvolutionAbilitySupport.flatLook(player);
        StompRushState state = new StompRushState();
        // Scaled once at cast time; every tick callback reuses this value and the flat look
        // vector, so later turning doesn't steer the rush.
        double distance = MenosEvolutionService.scaleStompRushDistance(player, STOMP_RUSH_BASE_DISTANCE);
        // 53 ticks, which covers the 46 scheduled callbacks (delays 0 to 45) plus a small margin.
        CombatControlService.lockAbilities(player, STOMP_RUSH_TICKS + 8);
        playMenosAnimation(player, STOMP_RUSH_ANIMATION, STOMP_RUSH_ANIMATION_TICKS);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.MENOS_STOMP.get(),
                SoundSource.PLAYERS, 0.78F, 0.5F);
        // With an unscaled distance the end point is 34 blocks ahead; a distance scaled to 32.625
        // (double) would put it 68 blocks ahead.
        HollowVfx.ability(player, STOMP_RUSH_ID, null, player.position().add(look.scale(
                STOMP_RUSH_LAB_RANGE * distance / STOMP_RUSH_BASE_DISTANCE)));

        // Inclusive bound: ticks 0 to 44 drive movement, and tick 45 runs the brake and final
        // slam.
        for (int tick = 0; tick <= STOMP_RUSH_TICKS; tick++) {
            int delay = tick;
            KendoScheduler.runLater(level, delay, () -> tickStompRush(level, player, look, distance, delay, state));
        }
        return true;
    }

    private static void tickStompRush(ServerLevel level, ServerPlayer player, Vec3 look, double distance, int tick, StompRushState state) {
        // A guard failure skips only this tick and doesn't set finished, so later scheduled ticks
        // still run if the player becomes eligible again.
        if (state.finished || player.level() != level || !player.isAlive() || !MenosEvolutionService.canUseStompRush(player)) return;

        if (tick >= STOMP_RUSH_TICKS) {
            state.finished = true;
            // Brake hard at the destination.
            Vec3 motion = player.getDeltaMovement();
            // Keeps 18% of horizontal speed and leaves vertical motion untouched; hurtMarked makes
            // the server send the new motion to the client.
            player.setDeltaMovement(motion.x * 0.18, motion.y, motion.z * 0.18);
            player.hurtMarked = true;
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.4F, 0.56F);
            // Final ground slam where the rush ends.
            Vec3 ground = MoveDestruction.ground(level, player.position().add(look.scale(1.5)).add(0, 1, 0), 4);
            // The slam is sampled 1.5 blocks ahead and 1 block up; with no ground found within the
            // search, the rush ends with no slam.
            if (ground != null) MoveDestruction.slam(level, player, STOMP_RUSH_ID + "_end", level.getGameTime(), ground, 3.0, 2, 4, 5.0);
            return;
        }

        // Per-tick velocity is the curve's increase over this 1/20 s slice, scaled by distance /
        // 58. Unscaled, one curve unit is 16.3125 / 58 = 0.28125 blocks. Because the slices over
        // ticks 0 to 44 telescope to rushTravel(2.25) - rushTravel(0) = 58, the steps add up to
        // distance.
        double step = (rushTravel((tick + 1) / 20.0) - rushTravel(tick / 20.0))
                * distance / RUSH_TRAVEL[RUSH_TRAVEL.length - 1][1];
        // Vertical speed is held at least 0.02 so the rush never pushes the player downward;
        // falling is replaced, not added to.
        player.setDeltaMovement(look.x * step, Math.max(player.getDeltaMovement().y, 0.02), look.z * step);
        player.hurtMarked = true;

        // Footstep sound on ticks 0, 7, 14, … 42.
        if (tick % 7 == 0) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.IRON_GOLEM_STEP, SoundSource.PLAYERS, 0.26F, 0.46F);
        }
        damageStompSweep(level, player, look, state);
    }

    /**
     * Cumulative travel at a time in seconds: a clamp below the first entry and above the last,
     * otherwise smoothstep between the two bracketing keyframes. Example for 0.5 s: between {0.35,
     * 5} and {0.70, 15}, k = 0.15 / 0.35 ≈ 0.4286, smoothstep gives ≈ 0.3936, and the result is 5
     * + 10 × 0.3936 ≈ 8.94. Each segment eases in and out on its own.
     */
    static double rushTravel(double seconds) {
        if (seconds <= RUSH_TRAVEL[0][0]) return RUSH_TRAVEL[0][1];
        for (int i = 1; i < RUSH_TRAVEL.length; i++) {
            if (seconds <= RUSH_TRAVEL[i][0]) {
                double[] prev = RUSH_TRAVEL[i - 1];
                double[] next = RUSH_TRAVEL[i];
                // The clamp only guards rounding; the loop already ensures that prev[0] < seconds
                // <= next[0].
                double k = Math.clamp((seconds - prev[0]) / (next[0] - prev[0]), 0.0, 1.0);
                return prev[1] + (next[1] - prev[1]) * k * k * (3.0 - 2.0 * k);
            }
        }
        return RUSH_TRAVEL[RUSH_TRAVEL.length - 1][1];
    }

    /**
     * Runs every movement tick. It gouges terrain along the path and damages each valid target at
     * most once per cast, using the shared state.
     */
    private static void damageStompSweep(ServerLevel level, ServerPlayer player, Vec3 look, StompRushState state) {
        double radius = MenosEvolutionService.scaleStompRushArea(player, STOMP_BASE_RADIUS);
        // The box is centred 2.8 blocks ahead and 1 up, 4 blocks tall each way; the reach test
        // below measures from the player's own position.
        Vec3 center = player.position().add(look.scale(2.8)).add(0.0, 1.0, 0.0);
        AABB box = new AABB(center, center).inflate(radius, 4.0, radius);
        // Gouge the ground along the rush path every 4 ticks.
        Vec3 ground = MoveDestruction.ground(level, center, 4);
        // Ground samples are chained: the first sample only seeds lastGround, then every 4th tick
        // a gouge links the previous sample to the current one. A tick with no ground breaks the
        // chain and restarts it.
        if (ground == null) state.lastGround = null;
        else if (state.lastGround == null) { state.lastGround = ground; state.groundTicks = 0; }
        else if (++state.groundTicks >= 4) {
            MoveDestruction.gouge(level, player, STOMP_RUSH_ID, level.getGameTime(), state.lastGround, ground, 3.5, 1);
            state.lastGround = ground; state.groundTicks = 0;
        }
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, box, entity ->
                MenosEvolutionAbilitySupport.isValidTarget(player, entity) && !state.hit.contains(entity.getUUID()))) {
            Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.35, 0.0);
            Vec3 flat = new Vec3(targetCenter.x - player.getX(), 0.0, targetCenter.z - player.getZ());
            // Multipart targets are tested per region against a horizontal sector. Single-part
            // targets use a horizontal circle around the player, widened by 60% of their width;
            // for example, radius 5.2 and width 0.6 allow up to 5.56 blocks.
            boolean inCone = CombatGeometry.multipart(target)
                    ? CombatGeometry.regions(target).stream().anyMatch(region -> region.intersectsHorizontalSector(player.position(), look, radius, -0.2, box.minY, box.maxY))
                    : flat.lengthSqr() <= (radius + target.getBbWidth() * 0.6) * (radius + target.getBbWidth() * 0.6);
            if (!inCone) continue;
            // Applies to single-part targets only; it drops those whose direction has a dot
            // product below -0.2 with the look (about 101.5° off-axis). The length guard avoids
            // normalizing a zero vector when the target stands on the player.
            if (!CombatGeometry.multipart(target) && flat.lengthSqr() > 1.0E-6 && flat.normalize().dot(look) < -0.2) continue;
            // A target is recorded only when hurt succeeds, so a rejected hit can land on a later
            // tick of the same rush.
            if (!MenosEvolutionAbilitySupport.hurt(level, player, target, STOMP_DAMAGE)) continue;
            state.hit.add(target.getUUID());
            MenosEvolutionAbilitySupport.applyHitstun(player, target,
                    MenosEvolutionService.scaleStompRushControl(player, STOMP_HITSTUN_TICKS), STOMP_SOURCE);
            MenosEvolutionAbilitySupport.pushAway(player, target, STOMP_KNOCKBACK, 0.32);
        }
    }

    // ---------- Cero Barrage ----------

    private static boolean useCeroBarrage(ServerPlayer player) {
        // Same spend-first rule as Stomp Rush.
        if (!AbilityUtils.spendRei(player, CERO_REI_COST)) {
            player.sendSystemMessage(Component.literal("Not enough Reiryoku"), true);
            return false;
        }
        ServerLevel level = player.level();
        // Abilities stay locked 102 ticks and movement 98, so the last shot at delay 80 fires
        // while the caster is still rooted.
        CombatControlService.lockAbilities(player, CERO_BARRAGE_ANIMATION_TICKS + 4);
        playMenosAnimation(player, CERO_BARRAGE_ANIMATION, CERO_BARRAGE_ANIMATION_TICKS);
        CombatControlService.lockMovement(player, CERO_BARRAGE_ANIMATION_TICKS, "menos_cero_barrage_cast");
        level.playSound(null, player.getX(), player.getY() + player.getEyeHeight(), player.getZ(),
                BleachSounds.CERO_BASIC.get(), SoundSource.PLAYERS, 0.7F, 0.84F);

        // Shots go out at delays 0, 20, 40, 60 and 80.
        for (int shot = 0; shot < CERO_SHOT_COUNT; shot++) {
            int shotIndex = shot;
            KendoScheduler.runLater(level, shot * CERO_SHOT_GAP_TICKS, () -> fireCeroShot(level, player, shotIndex));
        }
        return true;
    }

    private static void fireCeroShot(ServerLevel level, ServerPlayer player, int shotIndex) {
        // Each shot checks eligibility on its own; a skipped shot doesn't cancel the ones after
        // it.
        if (player.level() != level || !player.isAlive() || !MenosEvolutionService.canUseCeroBarrage(player)) return;
        // Aim is read per shot, so the player can redirect between shots even while movement is
        // locked.
        Vec3 look = MenosEvolutionAbilitySupport.aimLook(player);
        Vec3 start = player.getEyePosition(1.0F).add(look.scale(1.2));
        double beamRadius = MenosEvolutionService.scaleMenosCeroWidth(player, (float) CERO_BEAM_RADIUS);
        LivingEntity direct = MenosEvolutionAbilitySupport.raypickTargetForward(player, CERO_RANGE, beamRadius);
        // The beam aims at the picked target's eyes, or at full 62-block range when nothing is
        // picked.
        Vec3 end = direct == null ? start.add(look.scale(CERO_RANGE)) : direct.getEyePosition();
        Vec3 blockHit = MoveDestruction.firstBlock(level, player, start, end.subtract(start), start.distanceTo(end));
        // A block in the way shortens the beam and moves the burst centre to the block hit point.
        if (blockHit != null) end = blockHit;
        CeroSkills.showStyled(player, CeroStyle.MENOS_BARRAGE, start,
                end.subtract(start).lengthSqr() < 1.0E-6 ? look : end.subtract(start).normalize(), start.distanceTo(end), 0, 1.0F);
        level.playSound(null, start.x, start.y, start.z, BleachSounds.CERO_SHORT.get(),
                SoundSource.PLAYERS, 0.86F, 0.78F + shotIndex * 0.04F);

        // The direct target takes the full hit, a 5-tick hitstun and a light push.
        // damageCeroImpact excludes it, so it is not hit twice by one shot.
        if (direct != null) {
            MenosEvolutionAbilitySupport.hurt(level, player, direct, MenosEvolutionService.scaleMenosCeroDamage(player, CERO_DIRECT_DAMAGE));
            MenosEvolutionAbilitySupport.applyHitstun(player, direct, 5, CERO_SOURCE);
            MenosEvolutionAbilitySupport.pushAway(player, direct, 0.22, 0.05);
        }
        // Terrain: each shot that reaches a block leaves an impact mark.
        if (blockHit != null) MoveDestruction.impact(level, player, CERO_BARRAGE_ID, level.getGameTime() * 64 + shotIndex, blockHit, 2.5, 2);
        damageCeroImpact(level, player, direct, end);
    }

    /**
     * Area burst around the beam end, using the same width scaling as the beam.
     */
    private static void damageCeroImpact(ServerLevel level, ServerPlayer player, LivingEntity direct, Vec3 impact) {
        double radius = MenosEvolutionService.scaleMenosCeroWidth(player, (float) CERO_AOE_RADIUS);
        // The box is flattened to 65% of the radius vertically.
        AABB box = new AABB(impact, impact).inflate(radius, radius * 0.65, radius);
        float damage = MenosEvolutionService.scaleMenosCeroDamage(player, CERO_AOE_DAMAGE);
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, box, entity -> entity != direct && MenosEvolutionAbilitySupport.isValidTarget(player, entity))) {
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.45, 0.0);
            // Single-part targets are measured from a point 45% up their height, with 45% of their
            // width added to the radius.
            boolean inBurst = CombatGeometry.multipart(target)
                    ? CombatGeometry.intersectsSphere(target, impact, radius)
                    : center.distanceTo(impact) <= radius + target.getBbWidth() * 0.45;
            if (!inBurst) continue;
            // The push is applied only when the hurt call succeeds.
            if (!MenosEvolutionAbilitySupport.hurt(level, player, target, damage)) continue;
            MenosEvolutionAbilitySupport.pushAway(player, target, 0.18, 0.04);
        }
    }

    // ---------- Hollow Horde ----------

    private static boolean useHollowHorde(ServerPlayer player) {
        // Same spend-first rule; the summons arrive after a 20-tick delay.
        if (!AbilityUtils.spendRei(player, HORDE_REI_COST)) {
            player.sendSystemMessage(Component.literal("Not enough Reiryoku"), true);
            return false;
        }
        ServerLevel level = player.level();
        CombatControlService.lockAbilities(player, HOLLOW_HORDE_ANIMATION_TICKS);
        playMenosAnimation(player, HOLLOW_HORDE_ANIMATION, HOLLOW_HORDE_ANIMATION_TICKS);
        CombatControlService.lockMovement(player, HOLLOW_HORDE_ANIMATION_TICKS, "menos_hollow_horde_cast");
        level.playSound(null, player.getX(), player.getY() + player.getBbHeight() * 0.5, player.getZ(),
                SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 1.05F, 0.52F);

        // Yaw is captured at cast time, so the spawn ring follows the facing when the move was
        // triggered, not at release.
        float castYaw = player.getYRot();
        HollowVfx.ability(player, HOLLOW_HORDE_ID);
        KendoScheduler.runLater(level, HORDE_RELEASE_TICKS, () -> releaseHorde(level, player, castYaw));
        return true;
    }

    private static void releaseHorde(ServerLevel level, ServerPlayer player, float castYaw) {
        if (player.level() != level || !player.isAlive() || !MenosEvolutionService.canUseHollowHorde(player)) return;
        int bonus = MenosEvolutionService.getHollowHordeBeastSummonBonus(player);
        // Indices 0 to 4 are the base summons; any bonus count adds indices from 5 upward.
        int total = HORDE_BASE_SUMMONS + bonus;
        for (int i = 0; i < total; i++) {
            // The order matters: the tags are written before spawning, and the target search then
            // skips summons already tagged to this owner.
            Mob summon = createHordeSummon(level, i, i >= HORDE_BASE_SUMMONS);
            if (summon == null) continue;
            tagHordeSummon(summon, player);
            placeAndSpawnHordeSummon(level, player, summon, i, total, castYaw);
            assignInitialTarget(level, player, summon);
            scheduleSummonDiscard(level, player.getUUID(), summon);
        }
        level.playSound(null, player.getX(), player.getY() + player.getBbHeight() * 0.5, player.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.3F, 0.72F);
    }

    private static Mob createHordeSummon(ServerLevel level, int index, boolean beastBonus) {
        // Bonus summons roll a random Hollow kind; the base five stay Demi-Mindless swarmers.
        int roll = beastBonus ? Math.floorMod(index + level.getRandom().nextInt(4), 4) : 0;
        // The random 0 to 3 offset makes the modulo uniform, so each of the four kinds has a
        // 1-in-4 chance per bonus slot, Demi-Mindless included; floorMod keeps the result
        // non-negative.
        return switch (roll) {
            case 1 -> new HollowScorpionEntity(BleachEntities.HOLLOW_SCORPION.get(), level);
            case 2 -> new HollowMosquitoEntity(BleachEntities.HOLLOW_MOSQUITO.get(), level);
            case 3 -> new HollowCyclopsEntity(BleachEntities.HOLLOW_CYCLOPS.get(), level);
            default -> new HollowDemiMindlessEntity(BleachEntities.HOLLOW_DEMI_MINDLESS.get(), level);
        };
    }

    private static void tagHordeSummon(Entity summon, ServerPlayer player) {
        summon.getPersistentData().putString(HORDE_OWNER_KEY, player.getUUID().toString());
        // Stores an absolute expiry game time 900 ticks after tagging.
        summon.getPersistentData().putLong(HORDE_UNTIL_KEY, player.level().getGameTime() + HORDE_LIFETIME_TICKS);
    }

    /**
     * Summons are placed at the player's current Y with no ground search, are marked persistent so
     * they don't despawn naturally, and face the caster.
     */
    private static void placeAndSpawnHordeSummon(ServerLevel level, ServerPlayer player, Mob summon, int index, int total, float castYaw) {
        Vec3 spot = hordeSpot(player.position(), castYaw, index);
        double x = spot.x;
        double z = spot.z;
        summon.setPos(x, player.getY(), z);
        // atan2 of the offset toward the player, in degrees, minus 90 converts it to Minecraft
        // yaw, where 0 faces +Z.
        summon.setYRot((float) (Mth.atan2(player.getZ() - z, player.getX() - x) * (180.0 / Math.PI)) - 90.0F);
        summon.setXRot(0.0F);
        summon.setPersistenceRequired();
        level.addFreshEntity(summon);
    }

    /**
     * Scattered ring: spawn points fan around the caster with deterministic (index-seeded)
     * radius jitter, so the ring is not a perfect circle. Points are computed in caster-local
     * space and rotated to the cast yaw.
     */
    static Vec3 hordeSpot(Vec3 origin, float yawDegrees, int index) {
        // Deterministic per-slot hash jitter; it depends only on `index`.
        int k = index % 7;
        // Sine hash; the next line keeps its fractional part, which lies in [0, 1) even for
        // negative values because of floor.
        double hash = Math.sin(k * 127.1 + 311.7) * 43758.5453;
        hash -= Math.floor(hash);
        // Seven angular slots; slot k sits at k/7 of a full turn plus 0.3 rad.
        double a = (double) k / 7.0 * Math.PI * 2.0 + 0.3;
        // The radius is 9 to 11 blocks, and each further group of seven indices moves 1.5 blocks
        // out. Index 9, for example, is slot 2 of the second group, at 10.5 to 12.5 blocks.
        double r = 9.0 + 2.0 * hash + 1.5 * (index / 7);
        double lx = Math.cos(a) * r;
        // The -4 shift puts the ring's centre 4 blocks in front of the caster once rotated. With
        // yaw 0 the turn is π and world z becomes sin(a)·r + 4, which is ahead on +Z.
        double lz = -Math.sin(a) * r - 4.0;
        double turn = Math.toRadians(180.0 - yawDegrees);
        double c = Math.cos(turn);
        double s = Math.sin(turn);
        // Standard 2D rotation of the local point by the turn angle, then offset from the origin.
        return origin.add(lx * c + lz * s, 0.0, -lx * s + lz * c);
    }

    /**
     * The target is set once at spawn; after that the mob's own AI decides what it attacks.
     */
    private static void assignInitialTarget(ServerLevel level, ServerPlayer owner, Mob summon) {
        LivingEntity target = findNearestTarget(level, owner, summon);
        if (target != null) summon.setTarget(target);
    }

    private static LivingEntity findNearestTarget(ServerLevel level, ServerPlayer owner, LivingEntity summon) {
        // Searches 38 blocks horizontally and max(8, 17.1) = 17.1 blocks vertically around the
        // summon.
        AABB box = summon.getBoundingBox().inflate(HORDE_TARGET_RANGE, Math.max(8.0, HORDE_TARGET_RANGE * 0.45), HORDE_TARGET_RANGE);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity target : CombatGeometry.livingEntities(level, owner, box, entity ->
                MenosEvolutionAbilitySupport.isValidTarget(owner, entity) && entity != summon)) {
            // Keeps this owner's horde from targeting itself.
            if (isOwnerHordeSummon(owner, target)) continue;
            double distance = CombatGeometry.distanceToSqr(target, summon);
            // Mild preference for static Hollows.
            if (target instanceof AbstractStaticHollowEntity) distance *= 0.82;
            // The comparison uses squared distances, so the 0.82 factor acts like about 0.906 on
            // real distance. A static Hollow at 10 blocks (100 × 0.82 = 82) beats another target
            // at 9.1 blocks (82.81).
            if (distance < bestDistance) {
                bestDistance = distance;
                best = target;
            }
        }
        return best;
    }

    /**
     * The tag is read with an empty-string default, so an untagged entity never matches a real
     * UUID.
     */
    private static boolean isOwnerHordeSummon(ServerPlayer owner, LivingEntity entity) {
        return owner != null && entity != null && owner.getUUID().toString()
                .equals(entity.getPersistentData().getStringOr(HORDE_OWNER_KEY, ""));
    }

    /**
     * Captures the summon object itself; after 900 ticks it is discarded only if it is still alive
     * and still carries this owner's tag.
     */
    private static void scheduleSummonDiscard(ServerLevel level, UUID ownerId, Mob summon) {
        KendoScheduler.runLater(level, HORDE_LIFETIME_TICKS, () -> {
            if (summon == null || !summon.isAlive()) return;
            if (!ownerId.toString().equals(summon.getPersistentData().getStringOr(HORDE_OWNER_KEY, ""))) return;
            summon.discard();
        });
    }

    // ---------- Shared ----------

    private static void playMenosAnimation(ServerPlayer player, String animation, int durationTicks) {
        // Sends the animation to players tracking the caster and to the caster, then forces a
        // swing.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, animation, durationTicks, false, 1.0F);
        AbilityUtils.forceSwing(player);
    }

    /**
     * Turns loose input into a bare id: null becomes "", quotes are stripped, case is folded, a
     * namespace before the first colon is dropped, and spaces become underscores. Example:
     * "\"Bleach:Menos Stomp Rush\"" becomes "menos_stomp_rush". A trailing colon is kept, as in
     * "abc:".
     */
    private static String normalize(String value) {
        if (value == null) return "";
        String normalized = value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
        int colon = normalized.indexOf(':');
        if (colon >= 0 && colon < normalized.length() - 1) normalized = normalized.substring(colon + 1);
        return normalized.replace(' ', '_');
    }

    /**
     * Mutable state for one Stomp Rush cast, shared by all of its scheduled tick callbacks on the
     * server thread.
     */
    private static final class StompRushState {
        /**
         * UUIDs of targets already damaged in this rush.
         */
        private final Set<UUID> hit = new HashSet<>();
        private boolean finished;
        private Vec3 lastGround;
        private int groundTicks;
    }
}
