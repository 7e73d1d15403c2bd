/*
 * Runs the server side of eleven Adjuchas hollow moves, each picked by a string id. The public
 * lookups (isAbilityId, canAssign, displayName, cooldownTicks) and tryUse all normalize the id
 * first; tryUse then hands it to one starter per move. Each starter checks
 * CombatControlService.canAct and spends Rei, then plays an animation, locks abilities or
 * movement, and queues later steps through KendoScheduler.runLater. Every queued step checks
 * canContinue and canAssign again before it acts. Scaled numbers come from
 * AdjuchasEvolutionService, and targeting, damage and knockback go through
 * AdjuchasEvolutionAbilitySupport. Summoned horned echoes carry an owner tag in their persistent
 * data, which hornedEchoOwner, countOwnedEchoes and scheduleEchoDiscard all read.
 */
package net.mcreator.bleachcraft.ability.hollow;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.cero.CeroStyle;
import net.mcreator.bleachcraft.ability.cero.CeroVfx;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.HollowCyclopsEntity;
import net.mcreator.bleachcraft.entity.HollowDemiMindlessEntity;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members, so every piece of cross-step state travels in lambda captures, entity
 * persistent data or the services it calls.
 */
public final class AdjuchasEvolutionAbility {
    /**
     * Each switch in this class compares these ids with the output of
     * AdjuchasEvolutionAbilitySupport.normalize, so an id only matches if normalize returns
     * exactly this text. The same id is passed as the tag to hurt, markSignaturePressure and
     * applyHitstun.
     */
    public static final String BASIC_CERO_ID = "cero";
    public static final String PRESSURE_ROAR_ID = "adjuchas_pressure_roar";
    public static final String SAVAGE_CRUSH_ID = "adjuchas_savage_crush";
    public static final String FISHBONE_BONE_CERO_ID = "fishbone_bone_cero";
    public static final String FISHBONE_RENDING_BITE_ID = "fishbone_rending_bite";
    public static final String HORNED_ECHO_CALL_ID = "horned_echo_call";
    public static final String HORNED_CERO_BARRAGE_ID = "horned_cero_barrage";
    public static final String TENTACLE_GROUND_BIND_ID = "tentacle_ground_bind";
    public static final String TENTACLE_MAW_PULL_ID = "tentacle_maw_pull";
    public static final String PANTHER_ROAR_ID = "panther_roar";
    public static final String PANTHER_LUNGE_ID = "panther_lunge";

    /**
     * Cooldowns are in server ticks, at 20 ticks per second, so 360 is 18 seconds. cooldownTicks
     * passes three of them through reduction hooks and returns the rest unchanged.
     */
    private static final int BASIC_CERO_COOLDOWN_TICKS = 360;
    private static final int PRESSURE_ROAR_COOLDOWN_TICKS = 480;
    private static final int SAVAGE_CRUSH_COOLDOWN_TICKS = 720;
    private static final int BONE_CERO_COOLDOWN_TICKS = 360;
    private static final int RENDING_BITE_COOLDOWN_TICKS = 360;
    private static final int HORNED_ECHO_COOLDOWN_TICKS = 1100;
    private static final int HORNED_CERO_COOLDOWN_TICKS = 720;
    private static final int TENTACLE_BIND_COOLDOWN_TICKS = 720;
    private static final int TENTACLE_PULL_COOLDOWN_TICKS = 760;
    private static final int PANTHER_ROAR_COOLDOWN_TICKS = 440;
    private static final int PANTHER_LUNGE_COOLDOWN_TICKS = 320;

    /**
     * Costs are charged by spendRei before anything is scheduled. Pressure Roar and Panther Roar
     * share ROAR_REI_COST, and Panther Lunge uses its own cost inside useCrush.
     */
    private static final double BASIC_CERO_REI_COST = 10.0D;
    private static final double ROAR_REI_COST = 6.0D;
    private static final double SAVAGE_CRUSH_REI_COST = 14.0D;
    private static final double BONE_CERO_REI_COST = 10.0D;
    private static final double RENDING_BITE_REI_COST = 10.0D;
    private static final double HORNED_ECHO_REI_COST = 16.0D;
    private static final double HORNED_CERO_REI_COST = 14.0D;
    private static final double TENTACLE_BIND_REI_COST = 12.0D;
    private static final double TENTACLE_PULL_REI_COST = 14.0D;
    private static final double PANTHER_LUNGE_REI_COST = 10.0D;

    /**
     * These are delays measured from the cast. For Bone Cero, shot i fires at 8 + 3·i, so the
     * fifteenth shot (i = 14) lands at tick 50.
     */
    private static final int BASIC_CERO_CHARGE_TICKS = 8;
    private static final int BONE_CERO_WINDUP_TICKS = 8;
    private static final int BONE_CERO_SHOTS = 15;
    private static final int BONE_CERO_INTERVAL_TICKS = 3;
    private static final int HORNED_BARRAGE_STOMP_TICK = 13;
    private static final int HORNED_BARRAGE_FIRST_SHOT_TICK = 38;
    private static final int HORNED_BARRAGE_INTERVAL_TICKS = 3;
    private static final int TENTACLE_BIND_WINDUP_TICKS = 13;
    private static final int RENDING_BITE_WINDUP_TICKS = 4;
    private static final int CRUSH_WINDUP_TICKS = 5;
    private static final int CRUSH_DASH_TICKS = 8;
    private static final int LUNGE_WINDUP_TICKS = 18;
    private static final int LUNGE_DASH_TICKS = 8;

    /**
     * Animation names and lengths are sent to clients by playAdjuchasAnimation. The lengths also
     * feed the movement and ability locks.
     */
    private static final String ATTACK_ANIMATION = "attack_2";
    private static final int ATTACK_ANIMATION_TICKS = 20;

    /**
     * useRoar picks between the two roar names by its panther flag. Both hold the same text, so
     * the two roars differ only in the durations it computes: 52 ticks for the panther and 36 for
     * the default.
     */
    private static final String DEFAULT_ROAR_ANIMATION = "roar";

    private static final String PANTHER_ROAR_ANIMATION = "roar";

    private static final int ROAR_ANIMATION_TICKS = 20;

    private static final String HORNED_ECHO_ANIMATION = "rise";
    private static final int HORNED_ECHO_ANIMATION_TICKS = 32;
    private static final String HORNED_STOMP_ANIMATION = "stomp";
    private static final int HORNED_STOMP_ANIMATION_TICKS = 24;
    private static final String HORNED_SHOUT_ANIMATION = "shout";
    /**
     * Works out to 24: the shout starts 11 ticks after the stomp and 14 ticks before the first
     * barrage shot.
     */
    private static final int HORNED_SHOUT_TICK = HORNED_BARRAGE_STOMP_TICK + 11;

    private static final String TENTACLE_BIND_ANIMATION = "arm_inground";
    private static final int TENTACLE_BIND_ANIMATION_TICKS = 21;
    private static final String TENTACLE_PULL_ANIMATION = "pull_jaws";
    private static final int TENTACLE_PULL_ANIMATION_TICKS = 20;
    private static final String PANTHER_LUNGE_ANIMATION = "lunge";
    private static final int PANTHER_LUNGE_ANIMATION_TICKS = 36;

    /**
     * These are base values, before AdjuchasEvolutionService scales them for the player's
     * upgrades. Ranges and radii are in blocks.
     */
    private static final float BASIC_CERO_DAMAGE = 20.0F;
    private static final double BASIC_CERO_RANGE = 26.0D;
    private static final double BASIC_CERO_RADIUS = 0.55D;
    private static final float ROAR_DAMAGE = 8.0F;
    private static final double ROAR_RADIUS = 5.0D;

    private static final float SAVAGE_CRUSH_DAMAGE = 24.0F;
    private static final double SAVAGE_CRUSH_RANGE = 12.0D;
    private static final double SAVAGE_CRUSH_RADIUS = 3.2D;

    private static final float BONE_CERO_DAMAGE = 4.0F;
    private static final float BONE_CERO_RADIUS = 0.14F;

    private static final double BONE_CERO_RANGE = 48.0D;
    private static final float RENDING_BITE_DAMAGE = 20.0F;
    private static final double RENDING_BITE_RANGE = 12.0D;
    private static final float HORNED_STOMP_DAMAGE = 4.0F;
    private static final float HORNED_CERO_DAMAGE = 5.8F;
    private static final double HORNED_CERO_RANGE = 32.0D;
    private static final double TENTACLE_BIND_RANGE = 22.0D;
    private static final double TENTACLE_BIND_RADIUS = 3.3D;
    private static final float TENTACLE_BIND_DAMAGE = 12.0F;
    private static final float TENTACLE_PULL_DAMAGE = 14.0F;
    private static final double TENTACLE_PULL_RANGE = 16.0D;
    private static final double TENTACLE_PULL_RADIUS = 1.1D;
    private static final float PANTHER_LUNGE_DAMAGE = 20.0F;
    private static final double PANTHER_LUNGE_RANGE = 14.0D;
    private static final double PANTHER_LUNGE_RADIUS = 2.4D;

    /**
     * The owner key holds the summoner's UUID as text. The until key holds the game time at which
     * the echo's lifetime ends, which is the summon tick plus the scaled lifetime.
     */
    private static final String HORNED_ECHO_OWNER_KEY = "bc_adjuchas_horned_echo_owner";
    private static final String HORNED_ECHO_UNTIL_KEY = "bc_adjuchas_horned_echo_until";
    /**
     * 20 × 18 gives 360 ticks, or 18 seconds, before scaling.
     */
    private static final int HORNED_ECHO_BASE_LIFETIME_TICKS = 20 * 18;
    private static final int HORNED_ECHO_BASE_COUNT = 2;
    /**
     * countOwnedEchoes inflates the owner's bounding box by this much on every axis. Echoes
     * outside that box do not count toward the summon cap.
     */
    private static final double HORNED_ECHO_SCAN_RADIUS = 36.0D;

    /**
     * Returns the online player who summoned this mob as a horned echo. It returns null for
     * non-mobs, for mobs in a client level, for mobs with no owner tag, and when no player with
     * that UUID is currently on the server list.
     */
    public static ServerPlayer hornedEchoOwner(Entity entity) {
        if (!(entity instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) {
            return null;
        }
        String owner = mob.getPersistentData().getStringOr(HORNED_ECHO_OWNER_KEY, "");
        if (owner.isEmpty()) {
            return null;
        }
        // UUID.fromString throws IllegalArgumentException on text it cannot parse. A damaged tag
        // therefore yields null instead of an exception.
        try {
            return level.getServer().getPlayerList().getPlayer(java.util.UUID.fromString(owner));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    private AdjuchasEvolutionAbility() {
    }

    /**
     * Returns true for all eleven ids and false for anything else, including text that normalizes
     * to an unknown value.
     */
    public static boolean isAbilityId(String value) {
        return switch (AdjuchasEvolutionAbilitySupport.normalize(value)) {
            case BASIC_CERO_ID, PRESSURE_ROAR_ID, SAVAGE_CRUSH_ID,
                 FISHBONE_BONE_CERO_ID, FISHBONE_RENDING_BITE_ID,
                 HORNED_ECHO_CALL_ID, HORNED_CERO_BARRAGE_ID,
                 TENTACLE_GROUND_BIND_ID, TENTACLE_MAW_PULL_ID,
                 PANTHER_ROAR_ID, PANTHER_LUNGE_ID -> true;
            default -> false;
        };
    }

    /**
     * Basic Cero needs only a supported Adjuchas form. Every other id must be known and allowed by
     * the player's current branch. Because each scheduled step calls this again, losing the form
     * or branch in the middle of a cast cancels the rest of the move.
     */
    public static boolean canAssign(ServerPlayer player, String abilityId) {
        String id = AdjuchasEvolutionAbilitySupport.normalize(abilityId);
        if (BASIC_CERO_ID.equals(id)) {
            return AdjuchasEvolutionService.isSupportedAdjuchas(player);
        }
        return isAbilityId(id) && AdjuchasEvolutionService.canUseBranchAbility(player, id);
    }

    /**
     * Supplies the move name used in the Rei failure message. Unknown ids fall back to a generic
     * label.
     */
    public static String displayName(String abilityId) {
        return switch (AdjuchasEvolutionAbilitySupport.normalize(abilityId)) {
            case BASIC_CERO_ID -> "Cero";
            case PRESSURE_ROAR_ID -> "Pressure Roar";
            case SAVAGE_CRUSH_ID -> "Savage Crush";
            case FISHBONE_BONE_CERO_ID -> "Bone Cero";
            case FISHBONE_RENDING_BITE_ID -> "Rending Bite";
            case HORNED_ECHO_CALL_ID -> "Horned Echo Call";
            case HORNED_CERO_BARRAGE_ID -> "Horned Cero Barrage";
            case TENTACLE_GROUND_BIND_ID -> "Ground Bind";
            case TENTACLE_MAW_PULL_ID -> "Body Possession";
            case PANTHER_ROAR_ID -> "Roar";
            case PANTHER_LUNGE_ID -> "Lunge";
            default -> "Adjuchas move";
        };
    }

    /**
     * Returns 0 for unknown ids. Basic Cero and Bone Cero both pass their base of 360 through the
     * same cero cooldown reduction, and Horned Echo Call passes 1100 through its own.
     */
    public static int cooldownTicks(ServerPlayer player, String abilityId) {
        return switch (AdjuchasEvolutionAbilitySupport.normalize(abilityId)) {
            case BASIC_CERO_ID -> AdjuchasEvolutionService.reduceAdjuchasCeroCooldown(player, BASIC_CERO_COOLDOWN_TICKS);
            case PRESSURE_ROAR_ID -> PRESSURE_ROAR_COOLDOWN_TICKS;
            case SAVAGE_CRUSH_ID -> SAVAGE_CRUSH_COOLDOWN_TICKS;
            case FISHBONE_BONE_CERO_ID -> AdjuchasEvolutionService.reduceAdjuchasCeroCooldown(player, BONE_CERO_COOLDOWN_TICKS);
            case FISHBONE_RENDING_BITE_ID -> RENDING_BITE_COOLDOWN_TICKS;
            case HORNED_ECHO_CALL_ID -> AdjuchasEvolutionService.reduceHornedEchoCooldown(player, HORNED_ECHO_COOLDOWN_TICKS);
            case HORNED_CERO_BARRAGE_ID -> HORNED_CERO_COOLDOWN_TICKS;
            case TENTACLE_GROUND_BIND_ID -> TENTACLE_BIND_COOLDOWN_TICKS;
            case TENTACLE_MAW_PULL_ID -> TENTACLE_PULL_COOLDOWN_TICKS;
            case PANTHER_ROAR_ID -> PANTHER_ROAR_COOLDOWN_TICKS;
            case PANTHER_LUNGE_ID -> PANTHER_LUNGE_COOLDOWN_TICKS;
            default -> 0;
        };
    }

    /**
     * A true result only means the move started and its Rei was spent; it says nothing about
     * whether anything was hit. The roar and crush starters each serve two ids, and the boolean
     * argument selects the panther variant.
     */
    public static boolean tryUse(ServerPlayer player, String abilityId) {
        if (player == null || !(player.level() instanceof ServerLevel) || !canAssign(player, abilityId)) {
            return false;
        }
        return switch (AdjuchasEvolutionAbilitySupport.normalize(abilityId)) {
            case BASIC_CERO_ID -> useBasicCero(player);
            case PRESSURE_ROAR_ID -> useRoar(player, PRESSURE_ROAR_ID, false);
            case SAVAGE_CRUSH_ID -> useCrush(player, SAVAGE_CRUSH_ID, false);
            case FISHBONE_BONE_CERO_ID -> useBoneCero(player);
            case FISHBONE_RENDING_BITE_ID -> useRendingBite(player);
            case HORNED_ECHO_CALL_ID -> useHornedEchoCall(player);
            case HORNED_CERO_BARRAGE_ID -> useHornedCeroBarrage(player);
            case TENTACLE_GROUND_BIND_ID -> useTentacleGroundBind(player);
            case TENTACLE_MAW_PULL_ID -> useTentacleMawPull(player);
            case PANTHER_ROAR_ID -> useRoar(player, PANTHER_ROAR_ID, true);
            case PANTHER_LUNGE_ID -> useCrush(player, PANTHER_LUNGE_ID, true);
            default -> false;
        };
    }

    /**
     * canAct is checked before Rei is spent, so a blocked cast costs nothing. The ability and
     * movement locks run for 8 + 16 = 24 ticks, which covers the charge and the frames after the
     * beam fires.
     */
    private static boolean useBasicCero(ServerPlayer player) {
        if (!CombatControlService.canAct(player, CombatAction.CERO)) {
            sendActionBar(player, "Cannot fire Cero right now.");
            return false;
        }
        if (!spendRei(player, BASIC_CERO_REI_COST, "Cero")) {
            return false;
        }
        ServerLevel level = player.level();
        AbilityUtils.forceSwing(player);
        CombatControlService.lockAbilities(player, BASIC_CERO_CHARGE_TICKS + 16);
        CombatControlService.lockMovement(player, BASIC_CERO_CHARGE_TICKS + 16, "adjuchas_cero_cast");
        // The muzzle point sits 0.7 blocks ahead of the eyes along the aim and 0.16 blocks below
        // them, centred with no side offset.
        Vec3 origin = mouthOrigin(player, AdjuchasEvolutionAbilitySupport.aimLook(player), 0.0D, -0.16D);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.CERO_BASIC.get(), SoundSource.PLAYERS, 0.78F, 0.92F);
        // The width factor is the scaled width divided by the base 0.55. It is 1.0 when no upgrade
        // applies, so the charge effect keeps the same proportions as the fired beam.
        CeroVfx.charge(player, CeroStyle.ADJUCHAS_CERO, origin, AdjuchasEvolutionAbilitySupport.aimLook(player), BASIC_CERO_CHARGE_TICKS,
                (float) (AdjuchasEvolutionService.scaleAdjuchasCeroWidth(player, 0.55F) / 0.55D));
        KendoScheduler.runLater(level, BASIC_CERO_CHARGE_TICKS, () -> fireBasicCero(level, player));
        return true;
    }

    /**
     * Origin, aim assist and block clipping are worked out again at fire time. The beam therefore
     * follows where the player looks after the 8-tick charge, not where they looked at the cast.
     */
    private static void fireBasicCero(ServerLevel level, ServerPlayer player) {
        if (!canContinue(level, player) || !canAssign(player, BASIC_CERO_ID)) {
            return;
        }
        Vec3 start = mouthOrigin(player, AdjuchasEvolutionAbilitySupport.aimLook(player), 0.0D, -0.16D);
        double radius = AdjuchasEvolutionService.scaleAdjuchasCeroWidth(player, 0.55F);
        Vec3 look = AdjuchasEvolutionAbilitySupport.assistedLook(player, start, BASIC_CERO_RANGE, radius);
        Vec3 end = AdjuchasEvolutionAbilitySupport.blockAwareEnd(level, player, start, look, BASIC_CERO_RANGE);
        // When the clipped end almost equals the start, the squared length falls below 1e-6 and
        // the assisted look is used. This avoids normalizing a near-zero vector.
        CeroSkills.showStyled(player, CeroStyle.ADJUCHAS_CERO, start,
                end.subtract(start).lengthSqr() < 0.000001D ? look : end.subtract(start).normalize(),
                start.distanceTo(end), 0, (float) (radius / 0.55D));
        float damage = AdjuchasEvolutionService.scaleAdjuchasCeroDamage(player, BASIC_CERO_DAMAGE);
        for (LivingEntity target : AdjuchasEvolutionAbilitySupport.beamTargets(level, player, start, end, radius)) {
            if (AdjuchasEvolutionAbilitySupport.hurt(level, player, target, damage, BASIC_CERO_ID)) {
                // Setting hurtMarked flags the target's motion to be sent to clients on the next
                // entity update.
                target.hurtMarked = true;
            }
        }
        level.playSound(null, start.x, start.y, start.z, BleachSounds.CERO_SHORT.get(), SoundSource.PLAYERS, 0.92F, 0.92F);
        double length = start.distanceTo(end);
        // A beam shorter than its full range was cut off by a block, so terrain damage only
        // happens in that case. At the base radius of 0.55, the two clamped sizes come to max(1.0,
        // min(1.6, 0.99)) = 1.0 and min(2.5, 1.54) = 1.54. The length + 1 reaches one block past
        // the hit point.
        if (length < BASIC_CERO_RANGE - 0.01D) {
            MoveDestruction.beamImpact(level, player, "adjuchas_cero", level.getGameTime(),
                    start, look, length + 1.0D, Math.max(1.0D, Math.min(1.6D, radius * 1.8D)),
                    2.0D, Math.max(1.5D, Math.min(2.5D, radius * 2.8D)));
        }
    }

    /**
     * Resolves entirely within the call, with nothing scheduled. The ability lock of 18 ticks is
     * shorter than either movement lock, so another ability can be used while the player is still
     * rooted by the roar.
     */
    private static boolean useRoar(ServerPlayer player, String id, boolean panther) {
        if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) {
            return false;
        }
        if (!spendRei(player, ROAR_REI_COST, displayName(id))) {
            return false;
        }
        ServerLevel level = player.level();
        playAdjuchasAnimation(player, panther ? PANTHER_ROAR_ANIMATION : DEFAULT_ROAR_ANIMATION, panther ? ROAR_ANIMATION_TICKS * 2 + 12 : ROAR_ANIMATION_TICKS + 16);
        CombatControlService.lockMovement(player, panther ? ROAR_ANIMATION_TICKS * 2 + 12 : ROAR_ANIMATION_TICKS + 16, "adjuchas_roar_cast");
        HollowVfx.ability(player, panther ? "panther_roar" : "adj_pressure_roar");
        CombatControlService.lockAbilities(player, ROAR_ANIMATION_TICKS - 2);
        double radius = AdjuchasEvolutionService.scaleAdjuchasRoarRadius(player, ROAR_RADIUS);
        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.45D, 0.0D);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), panther ? BleachSounds.PANTERA_SONIC_ROAR.get() : BleachSounds.HOLLOW_ROAR.get(),
                SoundSource.PLAYERS, 1.0F, panther ? 1.08F : 0.72F);
        // The box is centred at 45% of the player's height, reaches the radius sideways and 2.4
        // blocks up and down. The horizontal distance test below trims it into a cylinder.
        AABB area = new AABB(center, center).inflate(radius, 2.4D, radius);
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, area, entity -> AdjuchasEvolutionAbilitySupport.isValidTarget(player, entity))) {
            // Multipart targets use the horizontal distance to their nearest region, and an empty
            // region list gives infinity, which fails the test. Other targets measure to their
            // feet position, with half their width added to the limit so a touching edge still
            // counts.
            double dist = CombatGeometry.multipart(target)
                    ? Math.sqrt(CombatGeometry.regions(target).stream()
                    .mapToDouble(region -> region.horizontalDistanceToSqr(center))
                    .min()
                    .orElse(Double.POSITIVE_INFINITY))
                    : horizontalDistance(center, target.position());
            if (dist <= radius + (CombatGeometry.multipart(target) ? 0.0D : target.getBbWidth() * 0.5D)) {
                // Falloff is 1 at the centre, drops linearly with distance and never goes below
                // 0.35. At radius 5: distance 1 gives 0.8, which is above 0.72, so close damage
                // applies at base × 0.94. Distance 4 gives 0.35, so edge damage applies at base ×
                // 0.805. The max(0.1, radius) keeps the division safe when the radius is zero.
                // Damage is never below 1.
                double falloff = Math.max(0.35D, 1.0D - (dist / Math.max(0.1D, radius)));
                float base = falloff > 0.72D
                        ? AdjuchasEvolutionService.scaleAdjuchasRoarCloseDamage(player, ROAR_DAMAGE)
                        : AdjuchasEvolutionService.scaleAdjuchasRoarEdgeDamage(player, ROAR_DAMAGE);
                float damage = Math.max(1.0F, (float) (base * (0.7D + falloff * 0.3D)));
                if (AdjuchasEvolutionAbilitySupport.hurt(level, player, target, damage, id)) {
                    AdjuchasEvolutionService.markSignaturePressure(player, target, id);
                    int control = AdjuchasEvolutionService.scaleAdjuchasRoarControl(player, panther ? 30 : 26);
                    AdjuchasEvolutionAbilitySupport.applyHitstun(player, target, Math.max(5, control / 3), id);
                    target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, control, panther ? 1 : 0, false, false, true), player);
                    AdjuchasEvolutionAbilitySupport.pushAwayFrom(player, target, center,
                            AdjuchasEvolutionService.scaleAdjuchasRoarKnockback(player, panther ? 0.72D : 0.56D), 0.10D);
                }
            }
        }
        return true;
    }

    /**
     * The flattened look and the target picked at cast are fixed here. Only the target's UUID is
     * stored, so releaseCrush has to look the entity up again and can find it gone. The ability
     * lock is windup + dash + 10, which is 23 ticks for the crush and 36 for the lunge. No
     * movement lock is set, because the dash itself drives the player's velocity.
     */
    private static boolean useCrush(ServerPlayer player, String id, boolean panther) {
        if (!CombatControlService.canAct(player, CombatAction.MOVEMENT_ABILITY)) {
            return false;
        }
        double cost = panther ? PANTHER_LUNGE_REI_COST : SAVAGE_CRUSH_REI_COST;
        if (!spendRei(player, cost, displayName(id))) {
            return false;
        }
        ServerLevel level = player.level();
        playAdjuchasAnimation(player, panther ? PANTHER_LUNGE_ANIMATION : "overhead_heavy_slam", panther ? PANTHER_LUNGE_ANIMATION_TICKS : ATTACK_ANIMATION_TICKS);
        Vec3 look = AdjuchasEvolutionAbilitySupport.flatLook(player);
        LivingEntity aim = AdjuchasEvolutionAbilitySupport.raypickTargetForward(player, panther ? PANTHER_LUNGE_RANGE : SAVAGE_CRUSH_RANGE, 1.2D);
        HollowVfx.ability(player, panther ? "panther_lunge" : "adj_savage_crush", aim, null);
        int windup = panther ? LUNGE_WINDUP_TICKS : CRUSH_WINDUP_TICKS;
        int dashTicks = panther ? LUNGE_DASH_TICKS : CRUSH_DASH_TICKS;
        CombatControlService.lockAbilities(player, windup + dashTicks + 10);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), panther ? SoundEvents.POLAR_BEAR_WARNING : SoundEvents.IRON_GOLEM_ATTACK,
                SoundSource.PLAYERS, panther ? 0.62F : 0.72F, panther ? 0.58F : 0.64F);
        java.util.UUID aimId = aim == null ? null : aim.getUUID();
        KendoScheduler.runLater(level, windup, () -> releaseCrush(level, player, look, id, panther, dashTicks, aimId));
        return true;
    }

    /**
     * Chooses the dash direction and path once, then schedules one tickCrush per dash tick and a
     * final impact one tick after the dash ends.
     */
    private static void releaseCrush(ServerLevel level, ServerPlayer player, Vec3 castLook, String id, boolean panther, int dashTicks, java.util.UUID aimId) {
        if (!canContinue(level, player) || !canAssign(player, id)) {
            return;
        }
        Vec3 look = AdjuchasEvolutionAbilitySupport.safeNormalize(castLook);
        double range = AdjuchasEvolutionService.scaleSavageCrushRange(player, panther ? PANTHER_LUNGE_RANGE : SAVAGE_CRUSH_RANGE);
        // The dash bends toward the cast target only if it still exists, is still a valid target
        // and lies within range + 2. The squared comparison avoids a square root, and the
        // horizontal-only vector keeps the dash flat.
        if (aimId != null && level.getEntity(aimId) instanceof LivingEntity aim
                && AdjuchasEvolutionAbilitySupport.isValidTarget(player, aim)
                && CombatGeometry.distanceToSqr(aim, player.position()) <= (range + 2.0D) * (range + 2.0D)) {
            Vec3 to = new Vec3(aim.getX() - player.getX(), 0.0D, aim.getZ() - player.getZ());
            if (to.lengthSqr() > 0.0001D) {
                look = to.normalize();
            }
        }
        // The per-tick step is range divided by dash ticks, kept between 0.45 and 1.75. Unscaled,
        // that gives 12 / 8 = 1.5 for the crush and 14 / 8 = 1.75 for the lunge.
        double step = Math.min(1.75D, Math.max(0.45D, range / Math.max(1, dashTicks)));
        Vec3 dir = look;
        Vec3 pathStart = player.position().add(0.0D, player.getBbHeight() * 0.40D, 0.0D);
        Vec3 pathEnd = AdjuchasEvolutionAbilitySupport.blockAwareEnd(level, player, pathStart, dir, step * dashTicks);
        // A single set of struck UUIDs is shared by every tick of this dash, so each entity takes
        // at most one direct impact from it.
        java.util.Set<java.util.UUID> hit = new java.util.HashSet<>();
        for (int i = 0; i < dashTicks; i++) {
            int tick = i;
            // Tick i aims at the point (i + 1) / dashTicks of the way along the path, so the last
            // tick's point is the clipped path end.
            Vec3 planned = pathStart.lerp(pathEnd, (tick + 1.0D) / dashTicks);
            KendoScheduler.runLater(level, tick, () -> tickCrush(level, player, dir, id, panther, step, hit, planned));
        }
        KendoScheduler.runLater(level, dashTicks + 1, () -> {
            if (!canContinue(level, player)) {
                return;
            }
            // The final impact is centred one block ahead of wherever the player ended up. It
            // passes no direct target, so no pressure mark is consumed and the aftershock upgrade
            // cannot trigger here.
            Vec3 center = player.position().add(dir.scale(1.0D)).add(0.0D, 0.25D, 0.0D);
            applyCrushImpact(level, player, id, panther, center, null);
            if (!panther) {
                // Only Savage Crush breaks terrain. At the base radius, 3.2 × 0.8 = 2.56, which
                // falls inside the 2.2 to 3.5 clamp.
                double crush = AdjuchasEvolutionService.scaleSavageCrushRadius(player, SAVAGE_CRUSH_RADIUS);
                MoveDestruction.impact(level, player, "adjuchas_crush", level.getGameTime(),
                        center, Math.max(2.2D, Math.min(3.5D, crush * 0.8D)), 2);
            }
            // Cuts horizontal speed to a fifth and removes any upward motion, so the player stops
            // instead of sliding on after the dash.
            Vec3 motion = player.getDeltaMovement();
            player.setDeltaMovement(motion.x * 0.2D, Math.min(motion.y, 0.0D), motion.z * 0.2D);
        });
    }

    /**
     * Runs once per dash tick. The vertical speed keeps the player's current value but is at least
     * 0.10 for the lunge or 0.03 for the crush, and hurtMarked sends the new velocity to the
     * client.
     */
    private static void tickCrush(ServerLevel level, ServerPlayer player, Vec3 look, String id, boolean panther, double step, java.util.Set<java.util.UUID> hit, Vec3 planned) {
        if (!canContinue(level, player) || !canAssign(player, id)) {
            return;
        }
        player.setDeltaMovement(look.x * step, Math.max(player.getDeltaMovement().y, panther ? 0.10D : 0.03D), look.z * step);
        player.hurtMarked = true;
        Vec3 center = player.position().add(look.scale(1.25D)).add(0.0D, player.getBbHeight() * 0.40D, 0.0D);
        double hitRadius = panther ? 1.95D : 2.25D;
        // The sweep joins a box 1.25 blocks ahead of the player with a box at the planned path
        // point. Targets along the intended line are still caught when the actual movement lags
        // behind or gets blocked.
        AABB sweep = new AABB(center, center).inflate(hitRadius, 1.4D, hitRadius)
                .minmax(new AABB(planned, planned).inflate(hitRadius, 1.4D, hitRadius));
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, sweep,
                entity -> AdjuchasEvolutionAbilitySupport.isValidTarget(player, entity) && !hit.contains(entity.getUUID()))) {
            hit.add(target.getUUID());
            // Each newly found target becomes the direct target of an impact at 35% of its height.
            // Bystanders hit by that impact's splash are not added to the set, so later ticks can
            // splash them again.
            applyCrushImpact(level, player, id, panther, target.position().add(0.0D, target.getBbHeight() * 0.35D, 0.0D), target);
        }
    }

    /**
     * Applies one impact: an optional direct hit, then a splash around the centre. The direct
     * target spends its pressure mark, which markSignaturePressure sets from the roars and Bone
     * Cero. When a mark is spent, damage is multiplied by 1.20 for the crush or 1.16 for the
     * lunge, hitstun gains 4 ticks, and knockback from the player's position rises from 0.75 to
     * 1.05.
     */
    private static void applyCrushImpact(ServerLevel level, ServerPlayer player, String id, boolean panther, Vec3 center, LivingEntity directTarget) {
        float baseDamage = AdjuchasEvolutionService.scaleSavageCrushDamage(player, panther
                ? PANTHER_LUNGE_DAMAGE
                : SAVAGE_CRUSH_DAMAGE);
        int control = AdjuchasEvolutionService.scaleSavageCrushControl(player, panther ? 8 : 10);
        boolean consumedAnyMark = false;
        if (directTarget != null && AdjuchasEvolutionAbilitySupport.isValidTarget(player, directTarget)) {
            boolean consumed = AdjuchasEvolutionService.consumePressureMark(player, directTarget);
            consumedAnyMark |= consumed;
            float damage = consumed ? baseDamage * (panther ? 1.16F : 1.20F) : baseDamage;
            if (AdjuchasEvolutionAbilitySupport.hurt(level, player, directTarget, damage, id)) {
                AdjuchasEvolutionAbilitySupport.applyHitstun(player, directTarget, consumed ? control + 4 : control, id);
                directTarget.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, panther ? 16 : 24, 0, false, false, true), player);
                AdjuchasEvolutionAbilitySupport.pushAwayFrom(player, directTarget, player.position(), consumed ? 1.05D : 0.75D, 0.12D);
            }
        }
        double radius = AdjuchasEvolutionService.scaleSavageCrushRadius(player, panther ? PANTHER_LUNGE_RADIUS : SAVAGE_CRUSH_RADIUS);
        // Splash damage is 75% of the base for the crush and 55% for the lunge. With an unscaled
        // crush base of 24, that is 18, or 19.8 with the aftershock upgrade, which also widens the
        // radius by 1.4. At minimum falloff, a target on the edge takes 18 × 0.35 = 6.3.
        float shockDamage = baseDamage * (panther ? 0.55F : 0.75F);
        if (consumedAnyMark && AdjuchasEvolutionService.hasSavageCrushAftershock(player)) {
            radius += panther ? 1.1D : 1.4D;
            shockDamage *= panther ? 1.12F : 1.10F;
        }
        AABB area = new AABB(center, center).inflate(radius, 1.8D, radius);
        // The direct target is left out here so it is not damaged twice by the same impact.
        // Distance and falloff use the same rules as the roar.
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, area,
                entity -> entity != directTarget && AdjuchasEvolutionAbilitySupport.isValidTarget(player, entity))) {
            double dist = CombatGeometry.multipart(target)
                    ? Math.sqrt(CombatGeometry.regions(target).stream()
                    .mapToDouble(region -> region.horizontalDistanceToSqr(center))
                    .min()
                    .orElse(Double.POSITIVE_INFINITY))
                    : horizontalDistance(center, target.position());
            if (dist > radius + (CombatGeometry.multipart(target) ? 0.0D : target.getBbWidth() * 0.5D)) {
                continue;
            }
            double falloff = Math.max(0.35D, 1.0D - (dist / Math.max(0.1D, radius)));
            if (AdjuchasEvolutionAbilitySupport.hurt(level, player, target, Math.max(1.0F, (float) (shockDamage * falloff)), id)) {
                // Splash hitstun is two ticks shorter than the direct control, but never under 4.
                AdjuchasEvolutionAbilitySupport.applyHitstun(player, target, Math.max(4, control - 2), id);
                AdjuchasEvolutionAbilitySupport.pushAwayFrom(player, target, center, panther ? 0.72D : 0.64D, 0.10D);
            }
        }
        // A spent mark makes the impact sound louder and lower in pitch.
        level.playSound(null, center.x, center.y, center.z, BleachSounds.LARGE_IMPACT.get(), SoundSource.PLAYERS, consumedAnyMark ? 0.62F : 0.42F, consumedAnyMark ? 0.62F : 0.80F);
    }

    /**
     * Schedules 15 shots, with shot i firing at tick 8 + 3·i. The lock lasts 8 + 15 × 3 + 8 = 61
     * ticks. The aim taken at cast sets every shot's muzzle position.
     */
    private static boolean useBoneCero(ServerPlayer player) {
        if (!CombatControlService.canAct(player, CombatAction.CERO)) {
            return false;
        }
        if (!spendRei(player, BONE_CERO_REI_COST, "Bone Cero")) {
            return false;
        }
        ServerLevel level = player.level();
        playAdjuchasAnimation(player, ATTACK_ANIMATION, ATTACK_ANIMATION_TICKS);
        Vec3 castLook = AdjuchasEvolutionAbilitySupport.aimLook(player);
        CombatControlService.lockAbilities(player, BONE_CERO_WINDUP_TICKS + BONE_CERO_SHOTS * BONE_CERO_INTERVAL_TICKS + 8);
        CombatControlService.lockMovement(player, BONE_CERO_WINDUP_TICKS + BONE_CERO_SHOTS * BONE_CERO_INTERVAL_TICKS + 8, "fishbone_bone_cero_cast");
        mouthOrigin(player, castLook, 0.0D, 0.10D);
        level.playSound(null, player.getX(), player.getY() + player.getEyeHeight(), player.getZ(), BleachSounds.CERO_BASIC.get(), SoundSource.PLAYERS, 1.0F, 0.86F);
        for (int i = 0; i < BONE_CERO_SHOTS; i++) {
            int shot = i;
            KendoScheduler.runLater(level, BONE_CERO_WINDUP_TICKS + shot * BONE_CERO_INTERVAL_TICKS,
                    () -> fireBoneCeroShot(level, player, castLook, shot));
        }
        return true;
    }

    /**
     * The muzzle shifts sideways through five lanes given by laneOffset. Aim assist, block
     * clipping and a random fan of up to 11 degrees are worked out again for each shot, so the
     * volley spreads and follows targets.
     */
    private static void fireBoneCeroShot(ServerLevel level, ServerPlayer player, Vec3 castLook, int shot) {
        if (!canContinue(level, player) || !canAssign(player, FISHBONE_BONE_CERO_ID)) {
            return;
        }
        Vec3 start = mouthOrigin(player, AdjuchasEvolutionAbilitySupport.safeNormalize(castLook), laneOffset(shot), 0.10D);
        double radius = AdjuchasEvolutionService.scaleFishboneBoneCeroRadius(player, BONE_CERO_RADIUS);
        double range = AdjuchasEvolutionService.scaleFishboneBoneCeroRange(player, BONE_CERO_RANGE);
        Vec3 look = spread(AdjuchasEvolutionAbilitySupport.assistedLook(player, start, range, 0.6D), player, shot, 11.0D, 1.4D);
        Vec3 end = AdjuchasEvolutionAbilitySupport.blockAwareEnd(level, player, start, look, range);
        CeroSkills.showStyled(player, CeroStyle.FISHBONE_BONE, start,
                end.subtract(start).lengthSqr() < 0.000001D ? look : end.subtract(start).normalize(),
                start.distanceTo(end), 0, 1.0F);
        float damage = AdjuchasEvolutionService.scaleFishboneBoneCeroDamage(player, BONE_CERO_DAMAGE);
        int pierces = 0;
        for (LivingEntity target : AdjuchasEvolutionAbilitySupport.beamTargets(level, player, start, end, radius)) {
            if (AdjuchasEvolutionAbilitySupport.hurt(level, player, target, damage, FISHBONE_BONE_CERO_ID)) {
                AdjuchasEvolutionService.markSignaturePressure(player, target, FISHBONE_BONE_CERO_ID);
                AdjuchasEvolutionAbilitySupport.pushAwayFrom(player, target, start, 0.16D, 0.03D);
            }
            // The counter goes up whether or not the hurt call succeeded, so a shot stops after
            // its first two beam targets even if one of them took no damage.
            if (++pierces >= 2) {
                break;
            }
        }
        // Pitch is randomized between 0.78 and 0.94, so the fifteen rapid shots do not sound
        // identical.
        level.playSound(null, start.x, start.y, start.z, BleachSounds.CERO_SHORT.get(), SoundSource.PLAYERS, 0.38F, 0.78F + player.getRandom().nextFloat() * 0.16F);
    }

    /**
     * Needs a target in front before Rei is spent. With no target, the call returns false with no
     * cost and no message. The bite lands 4 ticks later, and abilities stay locked for 12.
     */
    private static boolean useRendingBite(ServerPlayer player) {
        if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) {
            return false;
        }
        LivingEntity target = AdjuchasEvolutionAbilitySupport.raypickTargetForward(player, AdjuchasEvolutionService.scaleRendingBiteRange(player, RENDING_BITE_RANGE), 1.05D);
        if (target == null) {
            return false;
        }
        if (!spendRei(player, RENDING_BITE_REI_COST, "Rending Bite")) {
            return false;
        }
        ServerLevel level = player.level();
        playAdjuchasAnimation(player, ATTACK_ANIMATION, ATTACK_ANIMATION_TICKS);
        CombatControlService.lockAbilities(player, RENDING_BITE_WINDUP_TICKS + 8);
        HollowVfx.ability(player, "adj_fishbone_bite", target, null);
        java.util.UUID targetId = target.getUUID();
        Vec3 launch = player.getEyePosition(1.0F);
        Vec3 targetCenter = AdjuchasEvolutionAbilitySupport.targetCenter(target);
        level.playSound(null, player.getX(), player.getY() + player.getBbHeight() * 0.45D,
                player.getZ(), SoundEvents.POLAR_BEAR_WARNING, SoundSource.PLAYERS, 0.78F, 1.45F);
        KendoScheduler.runLater(level, RENDING_BITE_WINDUP_TICKS, () -> runRendingBite(level, player, targetId));
        return true;
    }

    /**
     * The pressure mark is spent before damage is tried, so it is used up even if the hurt call
     * then fails. The heal is based on the damage attempted and whether a mark was spent, and the
     * needle burst only follows a successful hit.
     */
    private static void runRendingBite(ServerLevel level, ServerPlayer player, java.util.UUID targetId) {
        if (!canContinue(level, player) || !canAssign(player, FISHBONE_RENDING_BITE_ID)) {
            return;
        }
        LivingEntity target = resolveTarget(level, player, targetId,
                AdjuchasEvolutionService.scaleRendingBiteRange(player, RENDING_BITE_RANGE),
                1.1D);
        if (target == null) {
            return;
        }
        boolean consumed = AdjuchasEvolutionService.consumePressureMark(player, target);
        float damage = AdjuchasEvolutionService.scaleRendingBiteDamage(player, target, RENDING_BITE_DAMAGE);
        if (AdjuchasEvolutionAbilitySupport.hurt(level, player, target, damage, FISHBONE_RENDING_BITE_ID)) {
            AdjuchasEvolutionAbilitySupport.applyHitstun(player, target,
                    AdjuchasEvolutionService.scaleRendingBiteControl(player, 8),
                    FISHBONE_RENDING_BITE_ID);
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 18, 0, false, false, true), player);
            AdjuchasEvolutionAbilitySupport.pushAwayFrom(player, target, player.position(),
                    consumed ? 0.92D : 0.72D, 0.08D);
            AdjuchasEvolutionService.applyRendingBiteHeal(player, damage, consumed);
            emitBiteImpact(level, target, consumed);
            fireNeedleBurst(level, player, target);
        }
    }

    /**
     * The count is scaled from 0, so the burst does nothing unless an upgrade raises it. Other
     * valid targets within 4 blocks sideways and 2 vertically of the bitten entity each take a
     * flat 3 damage. The post-increment test lets exactly count targets through; with count 2, the
     * loop ends on the third.
     */
    private static void fireNeedleBurst(ServerLevel level, ServerPlayer player, LivingEntity sourceTarget) {
        int count = AdjuchasEvolutionService.scaleRendingBiteNeedleBurstCount(player, 0);
        if (count <= 0 || sourceTarget == null) {
            return;
        }
        Vec3 center = AdjuchasEvolutionAbilitySupport.targetCenter(sourceTarget);
        AABB area = new AABB(center, center).inflate(4.0D, 2.0D, 4.0D);
        int hit = 0;
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, area,
                entity -> entity != sourceTarget && AdjuchasEvolutionAbilitySupport.isValidTarget(player, entity))) {
            if (hit++ >= count) {
                break;
            }
            Vec3 targetPos = AdjuchasEvolutionAbilitySupport.targetCenter(target);
            AdjuchasEvolutionAbilitySupport.hurt(level, player, target, 3.0F, FISHBONE_RENDING_BITE_ID);
        }
    }

    /**
     * The summon happens 10 ticks after the cast. Rei has already been spent by then, so a pack at
     * its cap still costs Rei and only gets the action-bar message.
     */
    private static boolean useHornedEchoCall(ServerPlayer player) {
        if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) {
            return false;
        }
        if (!spendRei(player, HORNED_ECHO_REI_COST, "Horned Echo Call")) {
            return false;
        }
        ServerLevel level = player.level();
        playAdjuchasAnimation(player, HORNED_ECHO_ANIMATION, HORNED_ECHO_ANIMATION_TICKS);
        CombatControlService.lockMovement(player, HORNED_ECHO_ANIMATION_TICKS, "horned_echo_call_cast");
        HollowVfx.ability(player, "horned_echo_call");
        CombatControlService.lockAbilities(player, 18);
        KendoScheduler.runLater(level, 10, () -> summonHornedEchoes(level, player));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.SPIRITUAL_PRESSURE.get(), SoundSource.PLAYERS, 1.0F, 0.72F);
        return true;
    }

    /**
     * Spawns only enough echoes to fill the cap. Example: a cap of 2 with one owned echo nearby
     * spawns a single new one.
     */
    private static void summonHornedEchoes(ServerLevel level, ServerPlayer player) {
        if (!canContinue(level, player) || !canAssign(player, HORNED_ECHO_CALL_ID)) {
            return;
        }
        int cap = AdjuchasEvolutionService.scaleHornedEchoMaxCount(player, HORNED_ECHO_BASE_COUNT);
        int existing = countOwnedEchoes(level, player);
        int toSpawn = Math.max(0, cap - existing);
        if (toSpawn <= 0) {
            sendActionBar(player, "Your Horned Echo pack is already at its limit.");
            return;
        }
        int lifetime = AdjuchasEvolutionService.scaleHornedEchoLifetime(player, HORNED_ECHO_BASE_LIFETIME_TICKS);
        Vec3 forward = AdjuchasEvolutionAbilitySupport.flatLook(player);
        Vec3 right = AdjuchasEvolutionAbilitySupport.rightVector(forward);
        LivingEntity target = AdjuchasEvolutionAbilitySupport.raypickTargetForward(player, 28.0D, 2.5D);
        for (int i = 0; i < toSpawn; i++) {
            Mob echo = createEcho(level, i);
            if (echo == null) {
                continue;
            }
            // Positions cycle by i % 3: 1.35 blocks to one side, 1.35 to the other, then centred.
            // Each later echo also moves 0.22 blocks further forward from the 1.6-block start. The
            // same i % 3 selects the mob type in createEcho.
            double lane = i % 3 == 0 ? -1.35D : i % 3 == 1 ? 1.35D : 0.0D;
            Vec3 pos = AdjuchasEvolutionAbilitySupport.grounded(level, player.position().add(forward.scale(1.6D + i * 0.22D)).add(right.scale(lane)));
            echo.setPos(pos.x, pos.y, pos.z);
            echo.setPersistenceRequired();
            // The owner tag is written before addFreshEntity, so countOwnedEchoes, hornedEchoOwner
            // and the discard task all see this echo as owned.
            echo.getPersistentData().putString(HORNED_ECHO_OWNER_KEY, player.getUUID().toString());
            var health = echo.getAttribute(Attributes.MAX_HEALTH);
            if (health != null) {
                // After the maximum health is raised, the echo is healed to the new maximum;
                // otherwise it would spawn below full health.
                health.setBaseValue(AdjuchasEvolutionService.scaleHornedEchoHealth(player, health.getBaseValue()));
                echo.setHealth(echo.getMaxHealth());
            }
            var damage = echo.getAttribute(Attributes.ATTACK_DAMAGE);
            if (damage != null) {
                damage.setBaseValue(AdjuchasEvolutionService.scaleHornedEchoDamage(player, (float) damage.getBaseValue()));
            }
            echo.getPersistentData().putLong(HORNED_ECHO_UNTIL_KEY, level.getGameTime() + lifetime);
            // The echoes attack whatever the player was aiming at within 28 blocks when the summon
            // resolves, but only if that target is still alive.
            if (target != null && target.isAlive()) {
                echo.setTarget(target);
            }
            level.addFreshEntity(echo);
            scheduleEchoDiscard(level, player.getUUID(), echo, lifetime);
        }
        // The pressure pulse only fires when at least one echo was due to spawn, because a full
        // pack returns before reaching this point.
        if (AdjuchasEvolutionService.hasHornedPressurePulse(player)) {
            applyHornedPressurePulse(level, player);
        }
    }

    /**
     * Index % 3 picks the type: 0 gives a demi-mindless hollow, 1 a cyclops, and 2 a scorpion.
     */
    private static Mob createEcho(ServerLevel level, int index) {
        return switch (index % 3) {
            case 1 -> new HollowCyclopsEntity(BleachEntities.HOLLOW_CYCLOPS.get(), level);
            case 2 -> new HollowScorpionEntity(BleachEntities.HOLLOW_SCORPION.get(), level);
            default -> new HollowDemiMindlessEntity(BleachEntities.HOLLOW_DEMI_MINDLESS.get(), level);
        };
    }

    private static void applyHornedPressurePulse(ServerLevel level, ServerPlayer player) {
        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.45D, 0.0D);
        int ticks = AdjuchasEvolutionService.scaleHornedEchoControl(player, 24);
        AABB area = new AABB(center, center).inflate(5.0D, 2.0D, 5.0D);
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, area, entity -> AdjuchasEvolutionAbilitySupport.isValidTarget(player, entity))) {
            AdjuchasEvolutionAbilitySupport.applySoftCc(player, target, ticks, false, "horned_echo_pressure");
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 0, false, false, true), player);
            AdjuchasEvolutionAbilitySupport.pushAwayFrom(player, target, center, 0.22D, 0.08D);
        }
    }

    /**
     * Timeline with the default 9 shots: stomp at tick 13, shout at 24, then shots at ticks 38
     * through 62, three ticks apart. The lock lasts 38 + 27 + 8 = 73 ticks. Shot aim uses the look
     * taken at cast, while the stomp takes its flat facing only when it runs.
     */
    private static boolean useHornedCeroBarrage(ServerPlayer player) {
        if (!CombatControlService.canAct(player, CombatAction.CERO)) {
            return false;
        }
        if (!spendRei(player, HORNED_CERO_REI_COST, "Horned Cero Barrage")) {
            return false;
        }
        ServerLevel level = player.level();
        playAdjuchasAnimation(player, HORNED_STOMP_ANIMATION, HORNED_STOMP_ANIMATION_TICKS);
        HollowVfx.aimed(player, "horned_barrage_stomp");
        Vec3 castLook = AdjuchasEvolutionAbilitySupport.aimLook(player);
        int shots = AdjuchasEvolutionService.scaleHornedBarrageShots(player, 9);
        CombatControlService.lockAbilities(player, HORNED_BARRAGE_FIRST_SHOT_TICK + shots * HORNED_BARRAGE_INTERVAL_TICKS + 8);
        CombatControlService.lockMovement(player, HORNED_BARRAGE_FIRST_SHOT_TICK + shots * HORNED_BARRAGE_INTERVAL_TICKS + 8, "horned_barrage_cast");
        KendoScheduler.runLater(level, HORNED_BARRAGE_STOMP_TICK, () -> hornedBarrageStomp(level, player, AdjuchasEvolutionAbilitySupport.flatLook(player)));
        // Makes the shout last until the lock ends, but at least 20 ticks. With 9 shots that gives
        // max(20, 73 − 24) = 49.
        int shoutDuration = Math.max(20, HORNED_BARRAGE_FIRST_SHOT_TICK + shots * HORNED_BARRAGE_INTERVAL_TICKS + 8 - HORNED_SHOUT_TICK);
        KendoScheduler.runLater(level, HORNED_SHOUT_TICK, () -> {
            if (!canContinue(level, player) || !canAssign(player, HORNED_CERO_BARRAGE_ID)) {
                return;
            }
            playAdjuchasAnimation(player, HORNED_SHOUT_ANIMATION, shoutDuration);
            level.playSound(null, player.getX(), player.getY() + player.getEyeHeight(), player.getZ(), BleachSounds.CERO_BASIC.get(), SoundSource.PLAYERS, 1.0F, 0.92F);
        });
        for (int i = 0; i < shots; i++) {
            int shot = i;
            KendoScheduler.runLater(level, HORNED_BARRAGE_FIRST_SHOT_TICK + shot * HORNED_BARRAGE_INTERVAL_TICKS,
                    () -> fireHornedCeroShot(level, player, castLook, shot));
        }
        return true;
    }

    /**
     * Hits targets inside a horizontal wedge in front of the player: up to the scaled range (base
     * 6), and within 65 degrees of the stomp facing (cosine about 0.42). The search box adds one
     * extra block so wide targets at the edge are still found.
     */
    private static void hornedBarrageStomp(ServerLevel level, ServerPlayer player, Vec3 forward) {
        if (!canContinue(level, player) || !canAssign(player, HORNED_CERO_BARRAGE_ID)) {
            return;
        }
        double range = AdjuchasEvolutionService.scaleHornedBarrageStompRange(player, 6.0D);
        Vec3 origin = player.position();
        AABB area = player.getBoundingBox().inflate(range + 1.0D, 2.0D, range + 1.0D);
        double minDot = Math.cos(Math.toRadians(65.0D));
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, area, entity -> AdjuchasEvolutionAbilitySupport.isValidTarget(player, entity))) {
            Vec3 flat = new Vec3(target.getX() - origin.x, 0.0D, target.getZ() - origin.z);
            double dist = flat.length();
            // For non-multipart targets, one exclusion covers a target beyond range plus half its
            // width. The same applies to one standing within 0.01 of the origin, where the
            // direction cannot be normalized, and to one outside the wedge. Multipart targets
            // count if any region meets the sector.
            boolean inside = CombatGeometry.multipart(target)
                    ? CombatGeometry.regions(target).stream().anyMatch(region -> region.intersectsHorizontalSector(
                    origin, forward, range, minDot, area.minY, area.maxY))
                    : !(dist > range + target.getBbWidth() * 0.5D
                    || dist <= 0.01D
                    || flat.normalize().dot(forward) < minDot);
            if (inside && AdjuchasEvolutionAbilitySupport.hurt(level, player, target, HORNED_STOMP_DAMAGE, HORNED_CERO_BARRAGE_ID)) {
                AdjuchasEvolutionAbilitySupport.applySoftCc(player, target,
                        AdjuchasEvolutionService.scaleHornedBarrageStompControl(player, 14),
                        false, "horned_cero_barrage_stomp");
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                        AdjuchasEvolutionService.scaleHornedBarrageStompControl(player, 22), 1,
                        false, false, true), player);
                AdjuchasEvolutionAbilitySupport.pushAwayFrom(player, target, origin, 0.22D, 0.08D);
            }
        }
        Vec3 stomp = origin.add(forward.scale(0.8D)).add(0.0D, 0.08D, 0.0D);
        level.playSound(null, stomp.x, stomp.y, stomp.z, BleachSounds.MENOS_STOMP.get(),
                SoundSource.PLAYERS, 0.78F, 0.82F);
        // Terrain is only slammed when MoveDestruction.ground finds a surface near the stomp
        // point; a null result skips it.
        Vec3 ground = MoveDestruction.ground(level, stomp, 3);
        if (ground != null) {
            MoveDestruction.slam(level, player, "adjuchas_horned_stomp", level.getGameTime(),
                    ground, 2.8D, 1, 3, range * 0.7D);
        }
    }

    /**
     * Each shot starts from a point that varies with its index, gets a random fan of up to 6
     * degrees, and clips against blocks before the beam is shown.
     */
    private static void fireHornedCeroShot(ServerLevel level, ServerPlayer player, Vec3 castLook, int shot) {
        if (!canContinue(level, player) || !canAssign(player, HORNED_CERO_BARRAGE_ID)) {
            return;
        }
        Vec3 start = hornOrigin(player, castLook, shot);
        double range = AdjuchasEvolutionService.scaleHornedBarrageRange(player, HORNED_CERO_RANGE);
        Vec3 look = spread(AdjuchasEvolutionAbilitySupport.assistedLook(player, start, range, 0.6D), player, shot, 6.0D, 1.8D);
        Vec3 end = AdjuchasEvolutionAbilitySupport.blockAwareEnd(level, player, start, look, range);
        CeroSkills.showStyled(player, CeroStyle.HORNED_BARRAGE, start,
                end.subtract(start).lengthSqr() < 0.000001D ? look : end.subtract(start).normalize(),
                start.distanceTo(end), 0, 1.0F);
        float damage = AdjuchasEvolutionService.scaleHornedBarrageDamage(player, HORNED_CERO_DAMAGE);
        // Only the first target in the beam is hit.
        for (LivingEntity target : AdjuchasEvolutionAbilitySupport.beamTargets(level, player, start, end, 0.35D)) {
            if (AdjuchasEvolutionAbilitySupport.hurt(level, player, target, damage, HORNED_CERO_BARRAGE_ID)) {
                AdjuchasEvolutionAbilitySupport.pushAwayFrom(player, target, start, 0.16D, 0.03D);
            }
            break;
        }
        level.playSound(null, start.x, start.y, start.z, BleachSounds.CERO_SHORT.get(), SoundSource.PLAYERS, 0.44F, 0.82F + player.getRandom().nextFloat() * 0.18F);
    }

    /**
     * The bind point is chosen at cast and captured by value. The eruption 13 ticks later happens
     * there even if the target has moved away.
     */
    private static boolean useTentacleGroundBind(ServerPlayer player) {
        if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) {
            return false;
        }
        if (!spendRei(player, TENTACLE_BIND_REI_COST, "Ground Bind")) {
            return false;
        }
        ServerLevel level = player.level();
        playAdjuchasAnimation(player, TENTACLE_BIND_ANIMATION, TENTACLE_BIND_ANIMATION_TICKS);
        CombatControlService.lockMovement(player, TENTACLE_BIND_ANIMATION_TICKS, "tentacle_ground_bind_cast");
        CombatControlService.lockAbilities(player, TENTACLE_BIND_ANIMATION_TICKS);
        Vec3 point = resolveGroundPoint(player, AdjuchasEvolutionService.scaleTentacleBindRange(player, TENTACLE_BIND_RANGE));
        double radius = AdjuchasEvolutionService.scaleTentacleBindRadius(player, TENTACLE_BIND_RADIUS);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.NETHER_BRICKS_PLACE, SoundSource.PLAYERS, 0.72F, 0.60F);
        HollowVfx.ability(player, "tentacle_ground_bind", null, point);
        KendoScheduler.runLater(level, TENTACLE_BIND_WINDUP_TICKS, () -> eruptTentacleBind(level, player, point));
        return true;
    }

    /**
     * The radius is recomputed when the bind erupts. For non-multipart targets the limit adds the
     * target's full width, not half of it, and measures 3D distance to the feet. At radius 3.3
     * with width 0.6, anything within 3.9 is caught.
     */
    private static void eruptTentacleBind(ServerLevel level, ServerPlayer player, Vec3 center) {
        if (!canContinue(level, player) || !canAssign(player, TENTACLE_GROUND_BIND_ID)) {
            return;
        }
        double radius = AdjuchasEvolutionService.scaleTentacleBindRadius(player, TENTACLE_BIND_RADIUS);
        float damage = AdjuchasEvolutionService.scaleTentacleBindDamage(player, TENTACLE_BIND_DAMAGE);
        int control = AdjuchasEvolutionService.scaleTentacleBindControl(player, 36);
        AABB area = new AABB(center, center).inflate(radius, 2.2D, radius);
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, area, entity -> AdjuchasEvolutionAbilitySupport.isValidTarget(player, entity))) {
            boolean hit = CombatGeometry.multipart(target)
                    ? CombatGeometry.intersectsSphere(target, center, radius)
                    : target.position().distanceToSqr(center) <= (radius + target.getBbWidth()) * (radius + target.getBbWidth());
            if (!hit) {
                continue;
            }
            if (AdjuchasEvolutionAbilitySupport.hurt(level, player, target, damage, TENTACLE_GROUND_BIND_ID)) {
                AdjuchasEvolutionAbilitySupport.applySoftCc(player, target, control, true, "hollow_ground_bind");
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, control, 1, false, false, true), player);
                // A successful bind leaves a mark, which resolveTentaclePull consumes to
                // strengthen Body Possession.
                AdjuchasEvolutionService.markTentacleBound(player, target);
            }
        }
        level.playSound(null, center.x, center.y, center.z, BleachSounds.LARGE_IMPACT.get(), SoundSource.PLAYERS, 0.84F, 0.70F);
    }

    /**
     * Both the pick range and the pick radius go through scaleTentaclePullRadius. Missing every
     * target costs no Rei and shows a message. The pull resolves 7 ticks later, with movement
     * locked for 20 ticks and abilities for 16.
     */
    private static boolean useTentacleMawPull(ServerPlayer player) {
        if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) {
            return false;
        }
        LivingEntity target = AdjuchasEvolutionAbilitySupport.raypickTargetForward(player,
                AdjuchasEvolutionService.scaleTentaclePullRadius(player, TENTACLE_PULL_RANGE),
                AdjuchasEvolutionService.scaleTentaclePullRadius(player, TENTACLE_PULL_RADIUS));
        if (target == null) {
            sendActionBar(player, "Body Possession caught nothing.");
            return false;
        }
        if (!spendRei(player, TENTACLE_PULL_REI_COST, "Body Possession")) {
            return false;
        }
        ServerLevel level = player.level();
        playAdjuchasAnimation(player, TENTACLE_PULL_ANIMATION, TENTACLE_PULL_ANIMATION_TICKS);
        CombatControlService.lockMovement(player, TENTACLE_PULL_ANIMATION_TICKS, "tentacle_body_possession_cast");
        CombatControlService.lockAbilities(player, 16);
        Vec3 mouth = mouthOrigin(player, AdjuchasEvolutionAbilitySupport.aimLook(player), 0.0D, -0.18D);
        Vec3 startCenter = AdjuchasEvolutionAbilitySupport.targetCenter(target);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SQUID_SQUIRT, SoundSource.PLAYERS, 0.82F, 0.55F);
        HollowVfx.ability(player, "tentacle_body_possession", target, null);
        java.util.UUID targetId = target.getUUID();
        KendoScheduler.runLater(level, 7, () -> resolveTentaclePull(level, player, targetId));
        return true;
    }

    /**
     * A target carrying a ground-bind mark gets more out of the pull. Its base damage is 17.5
     * instead of 14, control is 28 ticks instead of 18, pull strength is 1.15 instead of 0.82, and
     * slowness is level III instead of II. The closing sound plays at the target even when the hit
     * fails.
     */
    private static void resolveTentaclePull(ServerLevel level, ServerPlayer player, java.util.UUID targetId) {
        if (!canContinue(level, player) || !canAssign(player, TENTACLE_MAW_PULL_ID)) {
            return;
        }
        LivingEntity target = resolveTarget(level, player, targetId,
                AdjuchasEvolutionService.scaleTentaclePullRadius(player, TENTACLE_PULL_RANGE),
                AdjuchasEvolutionService.scaleTentaclePullRadius(player, TENTACLE_PULL_RADIUS));
        if (target == null) {
            return;
        }
        boolean consumed = AdjuchasEvolutionService.consumeTentacleBound(player, target);
        float damage = AdjuchasEvolutionService.scaleTentaclePullDamage(player, consumed ? TENTACLE_PULL_DAMAGE + 3.5F : TENTACLE_PULL_DAMAGE);
        if (AdjuchasEvolutionAbilitySupport.hurt(level, player, target, damage, TENTACLE_MAW_PULL_ID)) {
            int control = AdjuchasEvolutionService.scaleTentacleBindControl(player, consumed ? 28 : 18);
            AdjuchasEvolutionAbilitySupport.applySoftCc(player, target, control, true, "tentacle_maw_pull");
            AdjuchasEvolutionAbilitySupport.pullToward(player, target, player.position(),
                    AdjuchasEvolutionService.scaleTentaclePullStrength(player, consumed ? 1.15D : 0.82D),
                    0.10D);
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, control, consumed ? 2 : 1, false, false, true), player);
        }
        Vec3 end = AdjuchasEvolutionAbilitySupport.targetCenter(target);
        level.playSound(null, end.x, end.y, end.z, BleachSounds.HOLLOW_ROAR.get(), SoundSource.PLAYERS, 0.42F, 1.28F);
    }

    /**
     * Wraps the shared Rei spend and tells the player by name which move failed. Callers stop as
     * soon as this returns false.
     */
    private static boolean spendRei(ServerPlayer player, double cost, String moveName) {
        if (AbilityUtils.spendRei(player, cost)) {
            return true;
        }
        sendActionBar(player, "Not enough Reiryoku for " + moveName + ".");
        return false;
    }

    /**
     * Prefers the ground under a target picked within range using a wide 2.8 radius. Otherwise it
     * casts a block-collider ray that ignores fluids and uses the hit point, or the full-range end
     * point when nothing is hit. Both choices are snapped to the ground.
     */
    private static Vec3 resolveGroundPoint(ServerPlayer player, double range) {
        ServerLevel level = player.level();
        LivingEntity target = AdjuchasEvolutionAbilitySupport.raypickTargetForward(player, range, 2.8D);
        if (target != null) {
            return AdjuchasEvolutionAbilitySupport.grounded(level, target.position());
        }
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 look = AdjuchasEvolutionAbilitySupport.aimLook(player);
        Vec3 end = eye.add(look.scale(range));
        BlockHitResult ray = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return AdjuchasEvolutionAbilitySupport.grounded(level, ray.getType() == HitResult.Type.BLOCK ? ray.getLocation() : end);
    }

    /**
     * Keeps the original target if it still exists, is valid and is still within reach. Otherwise
     * it picks again along the player's current aim, which may return null or a different entity.
     */
    private static LivingEntity resolveTarget(ServerLevel level, ServerPlayer player, java.util.UUID targetId, double range, double radius) {
        var entity = targetId == null ? null : level.getEntity(targetId);
        if (entity instanceof LivingEntity target
                && AdjuchasEvolutionAbilitySupport.isValidTarget(player, target)
                && HollowAbilityAim.stillInReach(player, target, range)) {
            return target;
        }
        return AdjuchasEvolutionAbilitySupport.raypickTargetForward(player, range, radius);
    }

    /**
     * Starts from the eyes, then moves 0.7 blocks along the aim, sideOffset along the right vector
     * and verticalOffset straight up.
     */
    private static Vec3 mouthOrigin(ServerPlayer player, Vec3 look, double sideOffset, double verticalOffset) {
        Vec3 forward = AdjuchasEvolutionAbilitySupport.safeNormalize(look);
        Vec3 right = AdjuchasEvolutionAbilitySupport.rightVector(forward);
        return player.getEyePosition(1.0F)
                .add(forward.scale(0.70D))
                .add(right.scale(sideOffset))
                .add(0.0D, verticalOffset, 0.0D);
    }

    /**
     * Measured from the feet, not the eyes. Side is −0.12, 0 or +0.12 as shotIndex % 3 is 0, 1 or
     * 2, and height is 1.87 on even shots and 1.79 on odd ones. Shot 3, for example, starts at
     * −0.12 sideways, 1.79 up and 0.88 forward.
     */
    private static Vec3 hornOrigin(ServerPlayer player, Vec3 look, int shotIndex) {
        Vec3 forward = AdjuchasEvolutionAbilitySupport.safeNormalize(look);
        Vec3 right = AdjuchasEvolutionAbilitySupport.rightVector(forward);
        double side = ((shotIndex % 3) - 1) * 0.12D;
        double height = 1.82D + ((shotIndex & 1) == 0 ? 0.05D : -0.03D);
        return player.position()
                .add(0.0D, height, 0.0D)
                .add(forward.scale(0.88D))
                .add(right.scale(side));
    }

    /**
     * Builds a right/up basis around the look and falls back to world up when the cross product is
     * degenerate. The horizontal angle is a lane of (shot % 5 − 2) × half of horizontalDegrees,
     * plus random jitter of up to ±half of horizontalDegrees. With 11 degrees, shot 0 lands
     * between −16.5 and −5.5 degrees. The tangent turns each angle into an offset per unit of
     * forward distance.
     */
    private static Vec3 spread(Vec3 look, ServerPlayer player, int shotIndex, double horizontalDegrees, double verticalDegrees) {
        Vec3 forward = AdjuchasEvolutionAbilitySupport.safeNormalize(look);
        Vec3 right = AdjuchasEvolutionAbilitySupport.rightVector(forward);
        Vec3 up = right.cross(forward);
        if (up.lengthSqr() < 0.000001D) {
            up = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            up = up.normalize();
        }
        double lane = ((shotIndex % 5) - 2) * (horizontalDegrees / 2.0D);
        double h = Math.tan(Math.toRadians(lane + (player.getRandom().nextDouble() - 0.5D) * horizontalDegrees));
        double v = Math.tan(Math.toRadians((player.getRandom().nextDouble() - 0.5D) * verticalDegrees));
        return AdjuchasEvolutionAbilitySupport.safeNormalize(forward.add(right.scale(h)).add(up.scale(v)));
    }

    /**
     * Cycles through five sideways offsets: 0, −0.08, +0.08, −0.15, +0.15. Math.abs keeps a
     * negative remainder within the cases.
     */
    private static double laneOffset(int shotIndex) {
        return switch (Math.abs(shotIndex % 5)) {
            case 1 -> -0.08D;
            case 2 -> 0.08D;
            case 3 -> -0.15D;
            case 4 -> 0.15D;
            default -> 0.0D;
        };
    }

    /**
     * Ignores height, so tall or airborne targets are judged only by their ground-plane position.
     */
    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static void emitBiteImpact(ServerLevel level, LivingEntity target, boolean consumedMark) {
        Vec3 center = AdjuchasEvolutionAbilitySupport.targetCenter(target);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, consumedMark ? 0.85F : 0.70F, consumedMark ? 0.72F : 0.85F);
    }

    /**
     * Counts living mobs within 36 blocks of the owner that carry the owner's UUID tag. Echoes
     * that are farther away or unloaded are not counted, so the player can summon more.
     */
    private static int countOwnedEchoes(ServerLevel level, ServerPlayer owner) {
        String ownerId = owner.getUUID().toString();
        AABB area = owner.getBoundingBox().inflate(HORNED_ECHO_SCAN_RADIUS);
        return level.getEntitiesOfClass(Mob.class, area,
                entity -> entity != null
                        && entity.isAlive()
                        && ownerId.equals(entity.getPersistentData().getStringOr(HORNED_ECHO_OWNER_KEY, ""))).size();
    }

    /**
     * After the lifetime, the echo is removed only if it is still alive and still tagged with the
     * same owner. The task holds the mob object itself rather than its UUID.
     */
    private static void scheduleEchoDiscard(ServerLevel level, java.util.UUID ownerId, Mob echo, int lifetime) {
        KendoScheduler.runLater(level, lifetime, () -> {
            if (echo == null || !echo.isAlive()) {
                return;
            }
            String tagged = echo.getPersistentData().getStringOr(HORNED_ECHO_OWNER_KEY, "");
            if (ownerId.toString().equals(tagged)) {
                echo.discard();
            }
        });
    }

    /**
     * Sends the animation to the player and to everyone tracking them, then forces an arm swing on
     * the server.
     */
    private static void playAdjuchasAnimation(ServerPlayer player, String animation, int durationTicks) {
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, animation, durationTicks, false, 1.0F);
        AbilityUtils.forceSwing(player);
    }

    /**
     * Pending steps stop if the player has died or moved to another level since the cast, for
     * example through a dimension change.
     */
    private static boolean canContinue(ServerLevel level, ServerPlayer player) {
        return level != null && player != null && player.isAlive() && player.level() == level;
    }

    /**
     * The true flag shows the text as an action-bar overlay instead of a chat line. Null or empty
     * messages are skipped.
     */
    private static void sendActionBar(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.sendSystemMessage(Component.literal(message), true);
        }
    }
}
