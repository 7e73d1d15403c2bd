/*
 * Runs seven Vasto-branch moves for both players and non-player casters. Three water moves are
 * handed to TiburonMovesServer, and four white moves are carried out here. Players enter through
 * tryUse, which checks assignment, permission to act and Reiryoku cost. Non-players enter through
 * useNpc, which checks the distance to a given target and uses damage supplied by the caller. Each
 * white move is split into steps queued with KendoScheduler.runLater, and each queued step checks
 * canContinue again before acting. Helpers such as valid, hurt, push, place, beamTargets and
 * blockAwareEnd branch on whether the caster is a ServerPlayer, so both paths share the same core
 * routines.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.arrancar.TiburonMovesServer;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.hollowform.HollowVfx;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Static-only holder; the private constructor prevents instances. All tick constants below count
 * from the moment the move is started.
 */
public final class VastoEvolutionAbility {
    /**
     * These ids must stay equal to the string literals in the switches below, because those
     * switches match literals rather than these constants.
     */
    public static final String LA_GOTA_ID = "vasto_water_la_gota";
    public static final String TRIDENT_ID = "vasto_water_trident";
    public static final String CASCADA_ID = "vasto_water_cascada";
    public static final String PROJECTILE_SLASH_ID = "white_vasto_projectile_slash";
    public static final String TRIPLE_DASH_ID = "white_vasto_triple_dash";
    public static final String LEAP_SLAM_ID = "white_vasto_leap_slam";
    public static final String FLASHSTEP_ORBIT_ID = "white_vasto_flashstep_orbit";
    /**
     * Cooldowns in ticks, handed out by cooldownTicks.
     */
    private static final int LA_GOTA_COOLDOWN = 140;
    private static final int TRIDENT_COOLDOWN = 160;
    private static final int CASCADA_COOLDOWN = 280;
    /**
     * Reiryoku costs, passed either to spendRei or, for water moves, to
     * TiburonMovesServer.tryUseVasto.
     */
    private static final double LA_GOTA_REI = 8.0D;
    private static final double TRIDENT_REI = 10.0D;
    private static final double CASCADA_REI = 17.0D;
    private static final int SLASH_COOLDOWN = 140;
    private static final int DASH_COOLDOWN = 160;
    private static final int LEAP_COOLDOWN = 180;
    private static final int ORBIT_COOLDOWN = 220;
    private static final double SLASH_REI = 10.0D;
    private static final double DASH_REI = 9.0D;
    private static final double LEAP_REI = 12.0D;
    private static final double ORBIT_REI = 16.0D;
    private static final String SLASH_CLIP = "wv_projectile_slash";
    private static final int SLASH_CLIP_TICKS = 24;
    /**
     * The slash is released 8 ticks after cast, and hits are then spread over up to 8 more ticks
     * by distance, so the farthest target is struck 16 ticks after cast.
     */
    private static final int SLASH_RELEASE_TICK = 8;
    private static final int SLASH_FLIGHT_TICKS = 8;
    private static final double SLASH_RANGE = 14.0D;
    private static final double SLASH_RADIUS = 1.5D;
    private static final float SLASH_DAMAGE = 62.0F;
    private static final String DASH_CLIP = "wv_triple_dash";
    private static final int DASH_CLIP_TICKS = 36;
    /**
     * DASH_TICKS and DASH_ANGLES pair up by index: a straight pass at tick 3, a +55 degree pass at
     * tick 13 and a -55 degree pass at tick 23. Each pass sweeps for 3 more ticks, so the last
     * sweep lands at tick 26, inside the 36-tick clip.
     */
    private static final int[] DASH_TICKS = new int[]{3, 13, 23};
    private static final double[] DASH_ANGLES = new double[]{0.0D, 55.0D, -55.0D};
    /**
     * Each pass starts 2.4 blocks before the centre and ends 2.45 past it, crossing about 4.85
     * blocks through the centre.
     */
    private static final double DASH_BACK = 2.4D;
    private static final double DASH_FORWARD = 2.45D;
    private static final double DASH_HIT_RADIUS = 2.0D;
    private static final float DASH_DAMAGE = 24.0F;
    private static final String LEAP_CLIP = "wv_leap_slam";
    private static final int LEAP_CLIP_TICKS = 44;
    /**
     * Leap timeline: launch at tick 3, rise over 8 ticks to full height at tick 11, hold until
     * tick 22, dive over 8 ticks to land at tick 30, and impact at tick 31.
     */
    private static final int LEAP_LAUNCH_TICK = 3;
    private static final int LEAP_RISE_TICKS = 8;
    private static final int LEAP_DIVE_START = 22;
    private static final int LEAP_IMPACT_TICK = 30;
    private static final double LEAP_HEIGHT = 8.0D;
    private static final double LEAP_RANGE = 12.0D;
    private static final double LEAP_RADIUS = 8.0D;
    private static final float LEAP_DAMAGE = 90.0F;
    private static final String ORBIT_CLIP = "wv_flashstep_orbit";
    private static final int ORBIT_CLIP_TICKS = 76;
    /**
     * Orbit timeline: 30 steps every 2 ticks (ticks 2 to 60), the finishing dash starts at tick 62
     * and its hit lands 5 ticks later at 67.
     */
    private static final int ORBIT_STEPS = 30;
    private static final double ORBIT_RADIUS = 4.65D;
    /**
     * Radians per orbit step. 2.4 rad is about 137.5 degrees, so each step jumps well across the
     * circle instead of walking around it.
     */
    private static final double ORBIT_STEP_ANGLE = 2.4D;
    private static final double ORBIT_AURA_RADIUS = 5.75D;
    private static final int ORBIT_FINISH_TICKS = 5;
    private static final double ORBIT_FINISH_RANGE = 7.25D;
    private static final double ORBIT_FINISH_WIDTH = 2.0D;
    private static final float ORBIT_DAMAGE = 96.0F;
    /**
     * The NPC stun values used below equal the player base control times 0.8: 10 gives 8, 8 gives
     * 6.4 (rounded to 6), 20 gives 16, and 14 gives 11.2 (rounded to 11).
     */
    private static final double NPC_CONTROL = 0.8D;

    private VastoEvolutionAbility() {
    }

    /**
     * True only for the seven ids above after normalization.
     */
    public static boolean isAbilityId(String value) {
        return switch (AdjuchasEvolutionAbilitySupport.normalize(value)) {
            case "vasto_water_la_gota", "vasto_water_trident", "vasto_water_cascada", "white_vasto_projectile_slash", "white_vasto_triple_dash", "white_vasto_leap_slam", "white_vasto_flashstep_orbit" ->
                    true;
            default -> false;
        };
    }

    /**
     * Requires both a known id and approval from VastoEvolutionService. dashPass calls this again
     * mid-move, so a player who loses the branch stops the remaining passes.
     */
    public static boolean canAssign(ServerPlayer player, String abilityId) {
        String id = AdjuchasEvolutionAbilitySupport.normalize(abilityId);
        return isAbilityId(id) && VastoEvolutionService.canUseBranchAbility(player, id);
    }

    /**
     * Unknown ids fall back to a generic label instead of null.
     */
    public static String displayName(String abilityId) {
        return switch (AdjuchasEvolutionAbilitySupport.normalize(abilityId)) {
            case "vasto_water_la_gota" -> "La Gota";
            case "vasto_water_trident" -> "Trident";
            case "vasto_water_cascada" -> "Cascada";
            case "white_vasto_projectile_slash" -> "Projectile Slash";
            case "white_vasto_triple_dash" -> "Triple Dash";
            case "white_vasto_leap_slam" -> "Leap Slam";
            case "white_vasto_flashstep_orbit" -> "Flashstep Orbit";
            default -> "Vasto move";
        };
    }

    /**
     * Unknown ids give 0.
     */
    public static int cooldownTicks(ServerPlayer player, String abilityId) {
        return switch (AdjuchasEvolutionAbilitySupport.normalize(abilityId)) {
            case "vasto_water_la_gota" -> LA_GOTA_COOLDOWN;
            case "vasto_water_trident" -> TRIDENT_COOLDOWN;
            case "vasto_water_cascada" -> CASCADA_COOLDOWN;
            case "white_vasto_projectile_slash" -> SLASH_COOLDOWN;
            case "white_vasto_triple_dash" -> DASH_COOLDOWN;
            case "white_vasto_leap_slam" -> LEAP_COOLDOWN;
            case "white_vasto_flashstep_orbit" -> ORBIT_COOLDOWN;
            default -> 0;
        };
    }

    /**
     * A null player, a non-server level or an unassignable id returns false without any message.
     * Reiryoku spending, locks and messages happen inside each use method.
     */
    public static boolean tryUse(ServerPlayer player, String abilityId) {
        if (player != null && player.level() instanceof ServerLevel && canAssign(player, abilityId)) {
            String id = AdjuchasEvolutionAbilitySupport.normalize(abilityId);
            return switch (id) {
                // The three water moves share useWater and differ only in the cost passed on.
                case "vasto_water_la_gota" -> useWater(player, id, LA_GOTA_REI);
                case "vasto_water_trident" -> useWater(player, id, TRIDENT_REI);
                case "vasto_water_cascada" -> useWater(player, id, CASCADA_REI);
                case "white_vasto_projectile_slash" -> useProjectileSlash(player);
                case "white_vasto_triple_dash" -> useTripleDash(player);
                case "white_vasto_leap_slam" -> useLeapSlam(player);
                case "white_vasto_flashstep_orbit" -> useFlashstepOrbit(player);
                default -> false;
            };
        } else {
            return false;
        }
    }

    /**
     * Rejects players, dead or cross-level casters and targets, and targets that fail valid.
     * Cascada has no case here and returns false. The water cases ignore the damage argument and
     * let TiburonMovesServer decide.
     */
    public static boolean useNpc(LivingEntity caster, String abilityId, LivingEntity target, float damage) {
        if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel level) || !caster.isAlive() || target == null || !target.isAlive() || target.level() != level || !valid(caster, target)) {
            return false;
        } else {
            String id = AdjuchasEvolutionAbilitySupport.normalize(abilityId);
            return switch (id) {
                case "vasto_water_la_gota", "vasto_water_trident" -> TiburonMovesServer.useVastoNpc(caster, id, target);
                case "white_vasto_projectile_slash" -> npcProjectileSlash(level, caster, target, damage);
                case "white_vasto_triple_dash" -> npcTripleDash(level, caster, target, damage);
                case "white_vasto_leap_slam" -> npcLeapSlam(level, caster, target, damage);
                case "white_vasto_flashstep_orbit" -> npcFlashstepOrbit(level, caster, target, damage);
                default -> false;
            };
        }
    }

    /**
     * leapSlam turns gravity off for its caster. This lets callers restore gravity at once for an
     * interrupted non-player caster instead of waiting for the tick-31 task. Players are left
     * alone.
     */
    public static void interruptNpc(LivingEntity caster) {
        if (caster != null && !(caster instanceof ServerPlayer) && caster.isNoGravity()) {
            caster.setNoGravity(false);
        }
    }

    /**
     * Only the action check is done here. Reiryoku cost and casting go through TiburonMovesServer,
     * whose result's cast() value becomes the return.
     */
    private static boolean useWater(ServerPlayer player, String id, double rei) {
        if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) {
            sendActionBar(player, "Cannot use " + displayName(id) + " right now.");
            return false;
        } else {
            return TiburonMovesServer.tryUseVasto(player, id, rei).cast();
        }
    }

    /**
     * The permission check comes before spendRei, so a refused cast costs nothing. Once Reiryoku
     * is spent, the move always starts and returns true.
     */
    private static boolean useProjectileSlash(ServerPlayer player) {
        if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) {
            sendActionBar(player, "Cannot use Projectile Slash right now.");
            return false;
        } else if (!spendRei(player, SLASH_REI, "Projectile Slash")) {
            return false;
        } else {
            ServerLevel level = player.level();
            play(player, "wv_projectile_slash", SLASH_CLIP_TICKS);
            CombatControlService.lockAbilities(player, 18);
            CombatControlService.lockMovement(player, 16, "white_vasto_projectile_slash_cast");
            CombatArmorService.grantMediumArmor(player, SLASH_CLIP_TICKS, "white_vasto_projectile_slash");
            double range = VastoEvolutionService.scaleWhiteRange(player, SLASH_RANGE);
            // The beam starts 0.6 blocks ahead of the eye along the aim and 0.25 lower.
            Vec3 start = player.getEyePosition(1.0F).add(AdjuchasEvolutionAbilitySupport.aimLook(player).scale(0.6D)).add(0.0D, -0.25D, 0.0D);
            // The look direction is adjusted by the support helper toward targets near the aim
            // line, and the end point is then shortened at blocks.
            Vec3 look = AdjuchasEvolutionAbilitySupport.assistedLook(player, start, range, SLASH_RADIUS);
            Vec3 end = AdjuchasEvolutionAbilitySupport.blockAwareEnd(level, player, start, look, range);
            HollowVfx.ability(player, "white_vasto_projectile_slash", null, end);
            sound(level, player.position(), BleachSounds.PANTERA_CLAW_SLASH, 0.9F, 0.9F);
            // Damage and control are scaled now, at cast time, and captured in the lambda, so
            // changes during the 8-tick windup do not affect this slash.
            KendoScheduler.runLater(level, SLASH_RELEASE_TICK, () -> releaseSlash(level, player, start, end, VastoEvolutionService.scaleWhiteDamage(player, SLASH_DAMAGE), VastoEvolutionService.scaleWhiteControl(player, 10)));
            return true;
        }
    }

    /**
     * The range check adds half the target's width. For example, a 0.6-wide target may be up to
     * 14.3 blocks from the eye.
     */
    private static boolean npcProjectileSlash(ServerLevel level, LivingEntity caster, LivingEntity target, float damage) {
        Vec3 eye = caster.getEyePosition(1.0F);
        Vec3 aim = CombatGeometry.aimPoint(target, eye);
        if (aim.distanceTo(eye) > SLASH_RANGE + (double) target.getBbWidth() * 0.5D) {
            return false;
        } else {
            Vec3 look = AdjuchasEvolutionAbilitySupport.safeNormalize(aim.subtract(eye));
            Vec3 start = eye.add(look.scale(0.6D)).add(0.0D, -0.25D, 0.0D);
            // The direction is recomputed from the offset start point so the beam still passes
            // through the aim point and not just parallel to the eye line.
            Vec3 dir = AdjuchasEvolutionAbilitySupport.safeNormalize(aim.subtract(start));
            Vec3 end = blockAwareEnd(level, caster, start, dir, SLASH_RANGE);
            npcCast(caster, target, "wv_projectile_slash", SLASH_CLIP_TICKS, "white_vasto_projectile_slash");
            HollowVfx.ability(caster, "white_vasto_projectile_slash", null, end);
            sound(level, caster.position(), BleachSounds.PANTERA_CLAW_SLASH, 0.9F, 0.9F);
            // Fixed stun of 8 ticks, instead of the player path's scaled value.
            int stun = (int) Math.round(8.0D);
            KendoScheduler.runLater(level, SLASH_RELEASE_TICK, () -> releaseSlash(level, caster, start, end, damage, stun));
            return true;
        }
    }

    /**
     * Does nothing if the caster can no longer continue. The length is floored at 1 so the delay
     * ratio never divides by zero for a very short beam.
     */
    private static void releaseSlash(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end, float damage, int stun) {
        if (canContinue(level, caster)) {
            sound(level, start, BleachSounds.ZG_BLITZ_SLASH_MONO, 0.8F, 1.0F);
            double length = Math.max(1.0D, start.distanceTo(end));
            Iterator<LivingEntity> iterator = beamTargets(level, caster, start, end, SLASH_RADIUS).iterator();

            while (iterator.hasNext()) {
                LivingEntity target = iterator.next();
                // Straight-line distance from start to the target's centre, not its projection on
                // the beam. For example, with length 14, a target 7 away gets round(8 × 0.5) = 4
                // ticks of delay, and one 20 away is capped at 8.
                double along = Math.max(0.0D, AdjuchasEvolutionAbilitySupport.targetCenter(target).subtract(start).length());
                // Farther targets are hit later, as the slash travels along the beam.
                int delay = (int) Math.round(SLASH_FLIGHT_TICKS * Math.min(1.0D, along / length));
                // The UUID is captured instead of the entity so the delayed task looks the target
                // up again and skips it if it is gone or dead.
                UUID targetId = target.getUUID();
                KendoScheduler.runLater(level, delay, () -> {
                    LivingEntity live = living(level, targetId);
                    if (live != null && canContinue(level, caster)) {
                        // Hitstun, knockback and sound apply only when hurt reports that the
                        // damage landed.
                        if (hurt(level, caster, live, damage, "white_vasto_projectile_slash")) {
                            hitstun(caster, live, stun, "white_vasto_projectile_slash");
                            // Knockback points away from the beam's start, not from the caster's
                            // current position.
                            push(caster, live, start, 0.55D, 0.1D);
                            sound(level, live.position(), BleachSounds.PANTERA_CLAW_PROJECTILE, 0.8F, 1.0F);
                        }

                    }
                });
            }

        }
    }

    /**
     * The target is picked before Reiryoku is spent. With no target, the centre becomes a grounded
     * point 6 blocks straight ahead.
     */
    private static boolean useTripleDash(ServerPlayer player) {
        if (!CombatControlService.canAct(player, CombatAction.MOVEMENT_ABILITY)) {
            sendActionBar(player, "Cannot use Triple Dash right now.");
            return false;
        } else {
            ServerLevel level = player.level();
            double reach = VastoEvolutionService.scaleWhiteRange(player, 12.0D);
            LivingEntity aim = AdjuchasEvolutionAbilitySupport.raypickTargetForward(player, reach, 1.4D);
            if (!spendRei(player, DASH_REI, "Triple Dash")) {
                return false;
            } else {
                Vec3 flat = AdjuchasEvolutionAbilitySupport.flatLook(player);
                Vec3 center = aim != null ? aim.position() : AdjuchasEvolutionAbilitySupport.grounded(level, player.position().add(flat.scale(6.0D)));
                play(player, "wv_triple_dash", DASH_CLIP_TICKS);
                // The 32-tick locks cover the last sweep at tick 26 but end before the 36-tick
                // clip finishes.
                CombatControlService.lockAbilities(player, 32);
                CombatControlService.lockMovement(player, 32, "white_vasto_triple_dash_cast");
                CombatArmorService.grantMediumArmor(player, DASH_CLIP_TICKS, "white_vasto_triple_dash");
                HollowVfx.ability(player, "white_vasto_triple_dash", aim, center);
                tripleDash(level, player, flat, center, VastoEvolutionService.scaleWhiteDamage(player, DASH_DAMAGE), VastoEvolutionService.scaleWhiteControl(player, 8));
                return true;
            }
        }
    }

    /**
     * 144 is 12 squared, so the target must be within 12 blocks horizontally. Stun is fixed at
     * round(6.4) = 6.
     */
    private static boolean npcTripleDash(ServerLevel level, LivingEntity caster, LivingEntity target, float damage) {
        if (horizontalDistanceSqr(target.position(), caster.position()) > 144.0D) {
            return false;
        } else {
            Vec3 center = target.position();
            npcCast(caster, target, "wv_triple_dash", DASH_CLIP_TICKS, "white_vasto_triple_dash");
            HollowVfx.ability(caster, "white_vasto_triple_dash", target, center);
            tripleDash(level, caster, flatLook(caster), center, damage, (int) Math.round(6.4D));
            return true;
        }
    }

    /**
     * The base direction is taken once, from the caster to the centre. If they are within 0.1
     * blocks (0.01 squared), the flat look is used instead. The centre is fixed at cast time, so
     * later passes do not follow a moving target.
     */
    private static void tripleDash(ServerLevel level, LivingEntity caster, Vec3 flat, Vec3 center, float damage, int stun) {
        Vec3 toCenter = new Vec3(center.x - caster.getX(), 0.0D, center.z - caster.getZ());
        Vec3 base = toCenter.lengthSqr() < 0.01D ? flat : toCenter.normalize();

        for (int pass = 0; pass < DASH_TICKS.length; ++pass) {
            // A per-iteration copy, because the lambda needs an effectively final index.
            int index = pass;
            KendoScheduler.runLater(level, DASH_TICKS[pass], () -> dashPass(level, caster, base, center, DASH_ANGLES[index], damage, stun));
        }

    }

    private static void dashPass(ServerLevel level, LivingEntity caster, Vec3 base, Vec3 center, double angleDeg, float damage, int stun) {
        if (canContinue(level, caster) && (!(caster instanceof ServerPlayer player) || canAssign(player, "white_vasto_triple_dash"))) {
            // Example: with base (0, 0, 1) and a 55 degree pass, dir becomes (-0.819, 0, 0.574).
            double a = Math.toRadians(angleDeg);
            // Rotate the base direction around the vertical axis by the pass angle.
            Vec3 dir = new Vec3(base.x * Math.cos(a) - base.z * Math.sin(a), 0.0D, base.x * Math.sin(a) + base.z * Math.cos(a));
            Vec3 from = AdjuchasEvolutionAbilitySupport.grounded(level, caster, center.subtract(dir.scale(DASH_BACK)));
            Vec3 to = AdjuchasEvolutionAbilitySupport.grounded(level, caster, center.add(dir.scale(DASH_FORWARD)));
            sound(level, caster.position(), BleachSounds.SONIDO, 0.7F, 1.15F);
            // The caster is teleported to the pass start at once, then moved along it over the
            // next 3 ticks.
            place(level, caster, from, to);
            sound(level, from, BleachSounds.EXPLODE_BRUN_DASH, 0.8F, 1.05F);
            // One hit set per pass, shared by its three sweeps. A target is struck at most once
            // per pass, and so up to three times over the whole move.
            Set<UUID> hit = new HashSet<>();

            for (int step = 1; step <= 3; ++step) {
                double u = (double) step / 3.0D;
                // The sub-positions sit at 1/3, 2/3 and the full length of the pass. Each sweep
                // still tests the whole from-to segment, not just the part travelled so far.
                Vec3 at = from.add(to.subtract(from).scale(u));
                KendoScheduler.runLater(level, step, () -> {
                    if (canContinue(level, caster)) {
                        place(level, caster, at, to);
                        sweepPass(level, caster, from, to, hit, damage, stun);
                    }
                });
            }

        }
    }

    /**
     * The inflated box is a broad filter. The exact test is horizontal distance to the segment
     * within DASH_HIT_RADIUS plus half the target's width, and the vertical reach is bounded only
     * by the box's 1.6 inflation.
     */
    private static void sweepPass(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to, Set<UUID> hit, float damage, int stun) {
        AABB area = (new AABB(from, to)).inflate(2.0D, 1.6D, 2.0D);
        Iterator<LivingEntity> iterator = CombatGeometry.livingEntities(level, caster, area, (entity) -> valid(caster, entity) && !hit.contains(entity.getUUID())).iterator();

        while (iterator.hasNext()) {
            LivingEntity target = iterator.next();
            if (!(distanceToSegment(target.position(), from, to) > DASH_HIT_RADIUS + (double) target.getBbWidth() * 0.5D)) {
                // Added to the hit set before hurt is called, so a hit that deals no damage still
                // uses up this target's hit for the pass.
                hit.add(target.getUUID());
                if (hurt(level, caster, target, damage, "white_vasto_triple_dash")) {
                    hitstun(caster, target, stun, "white_vasto_triple_dash");
                    push(caster, target, from, 0.3D, 0.06D);
                    sound(level, target.position(), BleachSounds.KATANA_HIT_IMPACT, 0.8F, 0.9F);
                }
            }
        }

    }

    /**
     * Unlike Triple Dash, Reiryoku is spent before the target is picked. The distance wanted is
     * 92% of the horizontal gap to the target, capped at range, or 92% of range with no target.
     * For example, range 12 and a target 10 away give 9.2.
     */
    private static boolean useLeapSlam(ServerPlayer player) {
        if (!CombatControlService.canAct(player, CombatAction.MOVEMENT_ABILITY)) {
            sendActionBar(player, "Cannot use Leap Slam right now.");
            return false;
        } else if (!spendRei(player, LEAP_REI, "Leap Slam")) {
            return false;
        } else {
            ServerLevel level = player.level();
            double range = VastoEvolutionService.scaleWhiteRange(player, LEAP_RANGE);
            LivingEntity aim = AdjuchasEvolutionAbilitySupport.raypickTargetForward(player, range, 1.6D);
            Vec3 flat = AdjuchasEvolutionAbilitySupport.flatLook(player);
            double want = aim != null ? Math.min(range, Math.sqrt(horizontalDistanceSqr(aim.position(), player.position())) * 0.92D) : range * 0.92D;
            play(player, "wv_leap_slam", LEAP_CLIP_TICKS);
            CombatControlService.lockAbilities(player, 38);
            CombatControlService.lockMovement(player, 38, "white_vasto_leap_slam_cast");
            CombatArmorService.grantMediumArmor(player, LEAP_CLIP_TICKS, "white_vasto_leap_slam");
            // The impact radius is also scaled with scaleWhiteRange, the same scaling used for
            // range.
            leapSlam(level, player, aim, flat, want, VastoEvolutionService.scaleWhiteDamage(player, LEAP_DAMAGE), VastoEvolutionService.scaleWhiteRange(player, LEAP_RADIUS), VastoEvolutionService.scaleWhiteControl(player, 20));
            return true;
        }
    }

    /**
     * 13.0434... is 12 / 0.92, so any distance that passes this check gives distance × 0.92 of at
     * most LEAP_RANGE. Radius is unscaled and control is fixed at 16.
     */
    private static boolean npcLeapSlam(ServerLevel level, LivingEntity caster, LivingEntity target, float damage) {
        double distance = Math.sqrt(horizontalDistanceSqr(target.position(), caster.position()));
        if (distance > 13.043478260869565D) {
            return false;
        } else {
            Vec3 to = new Vec3(target.getX() - caster.getX(), 0.0D, target.getZ() - caster.getZ());
            // Falls back to the caster's flat look when the target is almost directly on top of
            // it.
            Vec3 flat = to.lengthSqr() < 1.0E-4D ? flatLook(caster) : to.normalize();
            npcCast(caster, target, "wv_leap_slam", LEAP_CLIP_TICKS, "white_vasto_leap_slam");
            leapSlam(level, caster, target, flat, Math.min(LEAP_RANGE, distance * 0.92D), damage, LEAP_RADIUS, (int) Math.round(16.0D));
            return true;
        }
    }

    /**
     * The landing point is fixed at cast time. A block ray starts 1 block above the feet along
     * flat, for want + 0.5. The reach is its horizontal length minus a 0.5 margin, and the landing
     * uses the smaller of want and reach, grounded. For example, want 9.2 with a wall hit at 6
     * lands 5.5 ahead.
     */
    private static void leapSlam(ServerLevel level, LivingEntity caster, LivingEntity aim, Vec3 flat, double want, float damage, double radius, int control) {
        Vec3 desired = caster.position().add(flat.scale(want));
        Vec3 clear = blockAwareEnd(level, caster, caster.position().add(0.0D, 1.0D, 0.0D), flat, want + 0.5D);
        double reached = Math.max(0.0D, Math.sqrt(horizontalDistanceSqr(clear, caster.position())) - 0.5D);
        Vec3 land = AdjuchasEvolutionAbilitySupport.grounded(level, caster, caster.position().add(flat.scale(Math.min(want, reached)).add(0.0D, 0.0D, 0.0D)));
        Vec3 origin = caster.position();
        // The effect is given the unclipped desired point, while the movement uses the clipped
        // landing point.
        HollowVfx.ability(caster, "white_vasto_leap_slam", aim, desired);
        sound(level, origin, BleachSounds.EXPLODE_KICK_LEAP, 0.9F, 0.9F);
        // Gravity stays off for the whole arc. It is restored by the tick-31 task, earlier by
        // leapStep if the caster cannot continue, or by interruptNpc.
        caster.setNoGravity(true);

        // Schedules 28 position updates, one for each tick from 3 to 30 inclusive.
        for (int tick = LEAP_LAUNCH_TICK; tick <= LEAP_IMPACT_TICK; ++tick) {
            int t = tick;
            KendoScheduler.runLater(level, tick, () -> leapStep(level, caster, origin, land, t));
        }

        // Runs whether or not the caster can continue, so gravity is always restored. The impact
        // itself needs canContinue.
        KendoScheduler.runLater(level, 31, () -> {
            caster.setNoGravity(false);
            if (canContinue(level, caster)) {
                caster.resetFallDistance();
                leapImpact(level, caster, land, damage, radius, control);
            }
        });
    }

    /**
     * Each tick computes an absolute point on the arc and moves by the difference from the current
     * position, so drift from collisions does not build up.
     */
    private static void leapStep(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 land, int tick) {
        if (!canContinue(level, caster)) {
            caster.setNoGravity(false);
        } else {
            // Rise over the first ticks, then dive toward the landing point.
            double rise = ease((double) (tick - LEAP_LAUNCH_TICK) / LEAP_RISE_TICKS);
            double dive = ease((double) (tick - LEAP_DIVE_START) / 8.0D);
            // Examples: at tick 7, rise = ease(0.5) = 0.5 and dive = 0, so the height is 4. At
            // tick 26, rise is 1 and dive is 0.5, so the height is 4 and the caster is halfway
            // across. At tick 30, dive is 1 and the caster is on the landing point.
            double h = LEAP_HEIGHT * rise * (1.0D - dive);
            Vec3 at = new Vec3(origin.x + (land.x - origin.x) * dive, origin.y + (land.y - origin.y) * dive + h, origin.z + (land.z - origin.z) * dive);
            Vec3 move = at.subtract(caster.position());
            // Players get the step as velocity, and hurtMarked sends it to the client. Other
            // casters are moved directly with collision and then have their velocity cleared.
            if (caster instanceof ServerPlayer) {
                caster.setDeltaMovement(move);
            } else {
                caster.move(MoverType.SELF, move);
                caster.setDeltaMovement(Vec3.ZERO);
            }

            caster.hurtMarked = true;
            // Fall distance is reset every tick so the dive does not build up fall damage.
            caster.resetFallDistance();
        }
    }

    private static void leapImpact(ServerLevel level, LivingEntity caster, Vec3 center, float damage, double radius, int control) {
        // The impact is centred on where the caster actually is at tick 31, which may differ from
        // the planned landing point.
        Vec3 at = caster.position();
        sound(level, at, BleachSounds.LARGE_IMPACT, 1.0F, 0.7F);
        AABB area = (new AABB(at, at)).inflate(radius, 3.0D, radius);
        Iterator<LivingEntity> iterator = CombatGeometry.livingEntities(level, caster, area, (entity) -> valid(caster, entity)).iterator();

        while (iterator.hasNext()) {
            LivingEntity target = iterator.next();
            double dist = Math.sqrt(horizontalDistanceSqr(target.position(), at));
            if (!(dist > radius + (double) target.getBbWidth() * 0.5D)) {
                // Falloff goes linearly from 1 at the centre down to a floor of 0.4, making the
                // damage factor 0.55 + 0.45 × falloff, from 1.0 down to 0.73. For example, radius
                // 8, distance 4 and 90 damage give falloff 0.5 and 69.75 damage, with a push of
                // 0.575.
                double falloff = Math.max(0.4D, 1.0D - dist / Math.max(0.1D, radius));
                if (hurt(level, caster, target, (float) Math.max(1.0D, (double) damage * (0.55D + 0.45D * falloff)), "white_vasto_leap_slam")) {
                    hitstun(caster, target, control, "white_vasto_leap_slam");
                    // Slowness outlasts the hitstun by 20 ticks, at amplifier 1.
                    target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, control + 20, 1, false, false, true), caster);
                    push(caster, target, at, 0.75D * falloff + 0.2D, 0.18D);
                }
            }
        }

        // Terrain radius is 45% of the slam radius clamped to 2.4–4. A radius of 8 gives 3.6.
        MoveDestruction.impact(level, caster, "white_vasto_leap_slam", level.getGameTime(), at, Math.max(2.4D, Math.min(4.0D, radius * 0.45D)), 2);
    }

    /**
     * A target is required. Without one, the player gets a message and no Reiryoku is spent.
     */
    private static boolean useFlashstepOrbit(ServerPlayer player) {
        if (!CombatControlService.canAct(player, CombatAction.MOVEMENT_ABILITY)) {
            sendActionBar(player, "Cannot use Flashstep Orbit right now.");
            return false;
        } else {
            double reach = VastoEvolutionService.scaleWhiteRange(player, 12.0D);
            LivingEntity target = AdjuchasEvolutionAbilitySupport.raypickTargetForward(player, reach, 1.6D);
            if (target == null) {
                sendActionBar(player, "Flashstep Orbit needs a target in range.");
                return false;
            } else if (!spendRei(player, ORBIT_REI, "Flashstep Orbit")) {
                return false;
            } else {
                ServerLevel level = player.level();
                play(player, "wv_flashstep_orbit", ORBIT_CLIP_TICKS);
                // 69 ticks covers the finishing hit at tick 67, inside the 76-tick clip.
                int total = 69;
                CombatControlService.lockAbilities(player, total);
                CombatControlService.lockMovement(player, total, "white_vasto_flashstep_orbit_cast");
                CombatArmorService.grantMediumArmor(player, ORBIT_CLIP_TICKS, "white_vasto_flashstep_orbit");
                HollowVfx.ability(player, "white_vasto_flashstep_orbit", target, null);
                flashstepOrbit(level, player, target, VastoEvolutionService.scaleWhiteDamage(player, ORBIT_DAMAGE), VastoEvolutionService.scaleWhiteControl(player, 14));
                return true;
            }
        }
    }

    /**
     * 144 is 12 squared, so the target must be within 12 blocks horizontally. Stun is round(11.2)
     * = 11.
     */
    private static boolean npcFlashstepOrbit(ServerLevel level, LivingEntity caster, LivingEntity target, float damage) {
        if (horizontalDistanceSqr(target.position(), caster.position()) > 144.0D) {
            return false;
        } else {
            npcCast(caster, target, "wv_flashstep_orbit", ORBIT_CLIP_TICKS, "white_vasto_flashstep_orbit");
            HollowVfx.ability(caster, "white_vasto_flashstep_orbit", target, null);
            flashstepOrbit(level, caster, target, damage, (int) Math.round(11.200000000000001D));
            return true;
        }
    }

    /**
     * back points from the target toward the caster, and right is back turned 90 degrees around
     * the vertical. Orbit spots are the centre + back × cos(a) × R + right × sin(a) × R. Steps run
     * at ticks 2, 4, … 60, and each step re-centres on the target's live position, falling back to
     * the cast-time position once it is gone.
     */
    private static void flashstepOrbit(ServerLevel level, LivingEntity caster, LivingEntity target, float damage, int stun) {
        Vec3 center = target.position();
        Vec3 back = new Vec3(caster.getX() - center.x, 0.0D, caster.getZ() - center.z);
        back = back.lengthSqr() < 0.01D ? flatLook(caster).scale(-1.0D) : back.normalize();
        Vec3 right = new Vec3(-back.z, 0.0D, back.x);
        UUID targetId = target.getUUID();
        // A final copy of back for the lambdas, since back itself is reassigned.
        Vec3 fixedBack = back;

        for (int j = 1; j <= ORBIT_STEPS; ++j) {
            int step = j;
            KendoScheduler.runLater(level, j * 2, () -> {
                if (canContinue(level, caster)) {
                    LivingEntity live = living(level, targetId);
                    Vec3 c = live != null ? live.position() : center;
                    // Example: step 1 gives a = 2.4 rad, cos ≈ -0.737 and sin ≈ 0.676, placing the
                    // caster on the far side of the target and off to the right.
                    double a = (double) step * ORBIT_STEP_ANGLE;
                    Vec3 spot = AdjuchasEvolutionAbilitySupport.grounded(level, caster, c.add(fixedBack.scale(Math.cos(a) * ORBIT_RADIUS)).add(right.scale(Math.sin(a) * ORBIT_RADIUS)));
                    place(level, caster, spot, c);
                    // Sound plays on steps 1, 6, 11 and so on. The slow aura fires on steps 5, 10
                    // … 30, six times, once every 10 ticks.
                    if (step % 5 == 1) {
                        sound(level, spot, BleachSounds.SONIDO, 0.35F, 1.2F);
                    }

                    if (step % 5 == 0) {
                        slowAura(level, caster, c);
                    }

                }
            });
        }

        // Two ticks after the last orbit step at tick 60.
        int finishAt = 62;
        // center here is the target's position at cast time, used only if the target can no longer
        // be found.
        KendoScheduler.runLater(level, finishAt, () -> orbitFinish(level, caster, targetId, center, damage, stun));
    }

    private static void slowAura(ServerLevel level, LivingEntity caster, Vec3 c) {
        AABB area = (new AABB(c, c)).inflate(ORBIT_AURA_RADIUS, 2.0D, ORBIT_AURA_RADIUS);
        Iterator<LivingEntity> iterator = CombatGeometry.livingEntities(level, caster, area, (entity) -> valid(caster, entity)).iterator();

        while (iterator.hasNext()) {
            LivingEntity target = iterator.next();
            // Slowness lasts 20 ticks, so each 10-tick refresh keeps it up without a gap. The
            // amplifier is 2 for player casters and 1 otherwise.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, caster instanceof ServerPlayer ? 2 : 1, false, false, true), caster);
        }

    }

    /**
     * Dashes 9 blocks toward the target over ORBIT_FINISH_TICKS ticks, stepping 0.2 of the way
     * each tick, and strikes only on the last tick.
     */
    private static void orbitFinish(ServerLevel level, LivingEntity caster, UUID targetId, Vec3 lastCenter, float damage, int stun) {
        if (canContinue(level, caster)) {
            LivingEntity live = living(level, targetId);
            Vec3 c = live != null ? live.position() : lastCenter;
            Vec3 dir = new Vec3(c.x - caster.getX(), 0.0D, c.z - caster.getZ());
            dir = dir.lengthSqr() < 0.01D ? flatLook(caster) : dir.normalize();
            Vec3 from = caster.position();
            Vec3 finalDir = dir;
            Vec3 to = AdjuchasEvolutionAbilitySupport.grounded(level, caster, from.add(dir.scale(9.0D)));
            sound(level, from, BleachSounds.SONIDO, 0.8F, 1.0F);
            Set<UUID> hit = new HashSet<>();

            for (int step = 1; step <= ORBIT_FINISH_TICKS; ++step) {
                double u = (double) step / ORBIT_FINISH_TICKS;
                Vec3 at = from.add(to.subtract(from).scale(u));
                int s = step;
                KendoScheduler.runLater(level, step, () -> {
                    if (canContinue(level, caster)) {
                        place(level, caster, at, to);
                        if (s == ORBIT_FINISH_TICKS) {
                            // The strike segment runs ORBIT_FINISH_RANGE straight along the dash
                            // direction from the start point, not to the grounded end of the dash.
                            Vec3 endAt = from.add(finalDir.scale(ORBIT_FINISH_RANGE));
                            finisher(level, caster, from, endAt, hit, damage, stun);
                        }

                    }
                });
            }

        }
    }

    private static void finisher(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 end, Set<UUID> hit, float damage, int stun) {
        sound(level, from, BleachSounds.ZG_BLITZ_SLASH_MONO, 0.9F, 0.95F);
        // Box filter first, then the exact horizontal test against ORBIT_FINISH_WIDTH plus half
        // the target's width.
        AABB area = (new AABB(from, end)).inflate(2.0D, 2.0D, 2.0D);
        Iterator<LivingEntity> iterator = CombatGeometry.livingEntities(level, caster, area, (entity) -> valid(caster, entity) && !hit.contains(entity.getUUID())).iterator();

        while (iterator.hasNext()) {
            LivingEntity target = iterator.next();
            if (!(distanceToSegment(target.position(), from, end) > ORBIT_FINISH_WIDTH + (double) target.getBbWidth() * 0.5D)) {
                hit.add(target.getUUID());
                if (hurt(level, caster, target, damage, "white_vasto_flashstep_orbit")) {
                    hitstun(caster, target, stun, "white_vasto_flashstep_orbit");
                    push(caster, target, from, 0.8D, 0.14D);
                    sound(level, target.position(), BleachSounds.LARGE_IMPACT, 0.7F, 1.0F);
                }
            }
        }

    }

    /**
     * Players delegate to the support rules. Other casters need a living, non-spectator,
     * non-allied target that is not themselves and that KendoCaster.mayHit allows.
     */
    private static boolean valid(LivingEntity caster, LivingEntity target) {
        if (caster instanceof ServerPlayer player) {
            return AdjuchasEvolutionAbilitySupport.isValidTarget(player, target);
        } else {
            return target != null && target != caster && target.isAlive() && !target.isSpectator() && !caster.isAlliedTo(target) && KendoCaster.mayHit(caster, target);
        }
    }

    /**
     * Zero or negative damage, or a null target, returns false with no side effects.
     */
    private static boolean hurt(ServerLevel level, LivingEntity caster, LivingEntity target, float damage, String id) {
        if (damage <= 0.0F || target == null) {
            return false;
        } else if (caster instanceof ServerPlayer player) {
            // The hit credit is recorded before damage and cleared again if the damage did not
            // land.
            boolean credited = VastoEvolutionService.recordAbilityHit(player, target, id);
            // Setting invulnerableTime to 0 lets back-to-back hits from one move land instead of
            // being swallowed by the target's damage cooldown.
            target.invulnerableTime = 0;
            boolean damaged = target.hurtServer(level, player.damageSources().playerAttack(player), damage);
            if (!damaged && credited) {
                VastoEvolutionService.clearAbilityFinishCredit(player, target);
            }

            return damaged;
        } else if (!KendoCaster.mayHit(caster, target)) {
            return false;
        } else {
            target.invulnerableTime = 0;
            // Damage is applied through AbilityHurtSound.muted, using the caster's KendoCaster
            // damage source.
            boolean hit = AbilityHurtSound.muted(() -> target.hurtServer(level, KendoCaster.damageSource(caster), damage));
            if (hit && caster instanceof AbstractStaticHollowEntity hollow) {
                hollow.qa("hit:" + id);
            }

            return hit;
        }
    }

    /**
     * Wraps the tick count and source id into a hitstun request issued by this caster.
     */
    private static void hitstun(LivingEntity caster, LivingEntity target, int ticks, String source) {
        CombatControlService.apply(caster, target, CombatControlRequest.hitstun(ticks).source(source).debugCaster(caster).build());
    }

    /**
     * The non-player path replaces horizontal velocity, keeps the target's upward speed if it is
     * already higher than vertical, and stops any current mob path. The flat look is the fallback
     * direction passed to horizontalAway.
     */
    private static void push(LivingEntity caster, LivingEntity target, Vec3 point, double horizontal, double vertical) {
        if (caster instanceof ServerPlayer player) {
            AdjuchasEvolutionAbilitySupport.pushAwayFrom(player, target, point, horizontal, vertical);
        } else if (target != null) {
            Vec3 direction = AdjuchasEvolutionAbilitySupport.horizontalAway(point, target, flatLook(caster));
            Vec3 motion = target.getDeltaMovement();
            target.setDeltaMovement(direction.x * horizontal, Math.max(motion.y, vertical), direction.z * horizontal);
            target.hurtMarked = true;
            if (target instanceof Mob mob) {
                mob.getNavigation().stop();
            }

        }
    }

    private static void place(ServerLevel level, LivingEntity caster, Vec3 to, Vec3 faceAt) {
        if (caster instanceof ServerPlayer player) {
            // The relative rotation flags with 0 deltas keep the player's current view direction.
            // Only non-players are turned to face faceAt.
            player.teleportTo(level, to.x, to.y, to.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0F, 0.0F, false);
        } else {
            caster.teleportTo(to.x, to.y, to.z);
            double dx = faceAt.x - to.x;
            double dz = faceAt.z - to.z;
            if (dx * dx + dz * dz > 1.0E-4D) {
                // Minecraft yaw has 0 facing +Z. For example, dx = 1 and dz = 0 give atan2(-1, 0)
                // = -90 degrees, which faces +X.
                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                caster.setYRot(yaw);
                caster.setYBodyRot(yaw);
                caster.setYHeadRot(yaw);
            }

        }

        // Velocity and fall distance are cleared after every placement so chained teleports do not
        // carry momentum or fall damage.
        caster.setDeltaMovement(Vec3.ZERO);
        caster.hurtMarked = true;
        caster.resetFallDistance();
    }

    private static List<LivingEntity> beamTargets(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end, double radius) {
        if (caster instanceof ServerPlayer player) {
            return AdjuchasEvolutionAbilitySupport.beamTargets(level, player, start, end, radius);
        } else {
            List<LivingEntity> targets = new ArrayList<>();
            // A near-zero-length beam hits nothing.
            if (start.distanceToSqr(end) < 1.0E-4D) {
                return targets;
            } else {
                // The search box pads the radius (at least 0.25) by a further 1.45. For example, a
                // radius of 1.5 gives 2.95.
                AABB box = (new AABB(start, end)).inflate(Math.max(0.25D, radius) + 0.45D + 1.0D);

                for (LivingEntity target : CombatGeometry.livingEntities(level, caster, box, (entity) -> valid(caster, entity))) {
                    // A target is kept when beamAlong is not negative and the line from the start
                    // to its aim point is not blocked.
                    if (!(HollowAbilityAim.beamAlong(target, start, end, Math.max(0.25D, radius)) < 0.0D) && !AdjuchasEvolutionAbilitySupport.blocked(level, caster, start, CombatGeometry.aimPoint(target, start))) {
                        targets.add(target);
                    }
                }

                // Nearest to the caster first.
                targets.sort(Comparator.comparingDouble(target1 -> CombatGeometry.distanceToSqr(target1, caster)));
                return targets;
            }
        }
    }

    private static Vec3 blockAwareEnd(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 direction, double range) {
        if (caster instanceof ServerPlayer player) {
            return AdjuchasEvolutionAbilitySupport.blockAwareEnd(level, player, start, direction, range);
        } else {
            // Blocks are tested by their collision shape and fluids are ignored. A miss returns
            // the full-length end point.
            Vec3 end = start.add(AdjuchasEvolutionAbilitySupport.safeNormalize(direction).scale(range));
            BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
        }
    }

    private static Vec3 flatLook(LivingEntity caster) {
        if (caster instanceof ServerPlayer player) {
            return AdjuchasEvolutionAbilitySupport.flatLook(player);
        } else {
            Vec3 look = caster.getLookAngle();
            Vec3 flat = new Vec3(look.x, 0.0D, look.z);
            // When looking straight up or down the flat part vanishes, so +Z is used instead.
            return flat.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.normalize();
        }
    }

    /**
     * Plays the clip, turns the caster to face the target if it is not directly on top, and grants
     * armour for the clip's length.
     */
    private static void npcCast(LivingEntity caster, LivingEntity target, String clip, int ticks, String source) {
        KendoCaster.playClip(caster, clip, ticks);
        double dx = target.getX() - caster.getX();
        double dz = target.getZ() - caster.getZ();
        if (dx * dx + dz * dz > 1.0E-4D) {
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            caster.setYRot(yaw);
            caster.setYBodyRot(yaw);
            caster.setYHeadRot(yaw);
        }

        CombatArmorService.grantMediumArmor(caster, ticks, source);
    }

    private static LivingEntity living(ServerLevel level, UUID id) {
        // Returns null for a missing, non-living or dead entity, which callers treat as the target
        // being gone.
        return level.getEntity(id) instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    // Horizontal distance from p to the segment a-b, ignoring height.
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = new Vec3(b.x - a.x, 0.0D, b.z - a.z);
        double len2 = ab.lengthSqr();
        // Example: a = (0, 0, 0), b = (10, 0, 0) and p = (4, 0, 3) give u = 0.4 and distance 3.
        // For p = (-2, 0, 0), u is clamped to 0 and the distance is 2. A segment of near-zero
        // length measures to a.
        double u = len2 < 1.0E-6D ? 0.0D : Math.max(0.0D, Math.min(1.0D, ((p.x - a.x) * ab.x + (p.z - a.z) * ab.z) / len2));
        double dx = p.x - (a.x + ab.x * u);
        double dz = p.z - (a.z + ab.z * u);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Squared and horizontal only. Callers compare it with squared limits such as 144 = 12², or
     * take the square root.
     */
    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    // Smoothstep over the clamped range [0, 1].
    private static double ease(double x) {
        double c = Math.max(0.0D, Math.min(1.0D, x));
        // Examples: ease(0.5) = 0.5 and ease(0.25) = 0.15625. Inputs outside 0–1 give 0 or 1.
        return c * c * (3.0D - 2.0D * c);
    }

    private static void play(ServerPlayer player, String clip, int ticks) {
        // Sends the clip for the given tick count to tracking players and the caster, then forces
        // a swing.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, clip, ticks, false, 1.0F);
        AbilityUtils.forceSwing(player);
    }

    private static void sound(ServerLevel level, Vec3 at, DeferredHolder<SoundEvent, SoundEvent> sound, float volume, float pitch) {
        // A null player argument means the sound reaches everyone nearby, the caster included.
        level.playSound(null, at.x, at.y, at.z, sound.get(), SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * On failure, tells the player which move lacked Reiryoku.
     */
    private static boolean spendRei(ServerPlayer player, double cost, String moveName) {
        if (AbilityUtils.spendRei(player, cost)) {
            return true;
        } else {
            sendActionBar(player, "Not enough Reiryoku for " + moveName + ".");
            return false;
        }
    }

    private static boolean canContinue(ServerLevel level, LivingEntity caster) {
        // Fails on a null level or caster, death or a level change. Non-players that are
        // KendoCaster.Npc must also report kendoMoveLive, while other non-players need only the
        // basic checks.
        return level != null && caster != null && caster.isAlive() && caster.level() == level && (caster instanceof ServerPlayer || !(caster instanceof KendoCaster.Npc npc) || npc.kendoMoveLive());
    }

    private static void sendActionBar(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            // The true flag shows the text in the action bar instead of chat. Null or empty
            // messages are skipped.
            player.sendSystemMessage(Component.literal(message), true);
        }

    }
}
