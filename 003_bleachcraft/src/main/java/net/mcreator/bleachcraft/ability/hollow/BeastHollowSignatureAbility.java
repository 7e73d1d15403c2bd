/*
 * Runs the twelve signature moves of the beast Hollow forms (four forms with three moves each),
 * from the server-side request through windup to the delayed strike. A request enters through
 * tryUse, which normalizes the ID, checks eligibility, action control and Reiryoku, and then hands
 * off to a per-move use method. That method plays the animation and cast effects, locks the
 * caster, and schedules charge effects plus a release task on KendoScheduler. Each release
 * re-validates the caster, raypicks a target, and sends every hit through hitWithSignature.
 * Several moves leave an owner-tagged, expiring marker in the target's persistent data, and a
 * later move of the same form consumes it for bonus damage and control.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.cero.CeroStyle;
import net.mcreator.bleachcraft.ability.cero.CeroVfx;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.hollowform.HollowBrace;
import net.mcreator.bleachcraft.hollowform.HollowVfx;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BeastHollowSignatureAbility {
    /**
     * Public ability IDs, compared against normalize output, so callers may pass quoted,
     * mixed-case, spaced or namespaced forms. For example, "Bleachcraft:Beast Mosquito Siphon"
     * still resolves to the mosquito siphon ID.
     */
    public static final String MINDLESS_LUNGE_ID = "beast_mindless_lunge";
    public static final String MINDLESS_CRUSHING_GRAB_ID = "beast_mindless_crushing_grab";
    public static final String MINDLESS_RAVENOUS_SLAM_ID = "beast_mindless_ravenous_slam";
    public static final String SCORPION_VENOM_SHOT_ID = "beast_scorpion_venom_shot";
    public static final String SCORPION_VENOM_PIN_ID = "beast_scorpion_venom_pin";
    public static final String SCORPION_PINCER_EXECUTION_ID = "beast_scorpion_pincer_execution";
    public static final String MOSQUITO_SIPHON_ID = "beast_mosquito_siphon";
    public static final String MOSQUITO_BLOOD_SCENT_NEEDLE_ID = "beast_mosquito_blood_scent_needle";
    public static final String MOSQUITO_SWARM_PIERCE_ID = "beast_mosquito_swarm_pierce";
    public static final String CYCLOPS_EYE_BURST_ID = "beast_cyclops_eye_burst";
    public static final String CYCLOPS_OCULAR_LOCK_ID = "beast_cyclops_ocular_lock";
    public static final String CYCLOPS_FOCUSED_CERO_ID = "beast_cyclops_focused_cero";

    /**
     * Reiryoku each move costs, taken by tryUse before the move is dispatched. The cost is not
     * returned if the delayed release later finds no target or the caster is gone.
     */
    private static final double MINDLESS_LUNGE_REI_COST = 8.0D;
    private static final double MINDLESS_CRUSHING_GRAB_REI_COST = 12.0D;
    private static final double MINDLESS_RAVENOUS_SLAM_REI_COST = 16.0D;
    private static final double SCORPION_VENOM_SHOT_REI_COST = 12.0D;
    private static final double SCORPION_VENOM_PIN_REI_COST = 10.0D;
    private static final double SCORPION_PINCER_EXECUTION_REI_COST = 16.0D;
    private static final double MOSQUITO_SIPHON_REI_COST = 8.0D;
    private static final double MOSQUITO_BLOOD_SCENT_NEEDLE_REI_COST = 6.0D;
    private static final double MOSQUITO_SWARM_PIERCE_REI_COST = 14.0D;
    private static final double CYCLOPS_EYE_BURST_REI_COST = 12.0D;
    private static final double CYCLOPS_OCULAR_LOCK_REI_COST = 16.0D;
    private static final double CYCLOPS_FOCUSED_CERO_REI_COST = 20.0D;

    /**
     * Cooldowns in game ticks at 20 per second, so 6 * 20 is 120 ticks. They are only reported
     * through cooldownTicks; nothing in this class starts or checks a cooldown.
     */
    public static final int MINDLESS_LUNGE_COOLDOWN_TICKS = 6 * 20;
    public static final int MINDLESS_CRUSHING_GRAB_COOLDOWN_TICKS = 9 * 20;
    public static final int MINDLESS_RAVENOUS_SLAM_COOLDOWN_TICKS = 11 * 20;
    public static final int SCORPION_VENOM_SHOT_COOLDOWN_TICKS = 10 * 20;
    public static final int SCORPION_VENOM_PIN_COOLDOWN_TICKS = 11 * 20;
    public static final int SCORPION_PINCER_EXECUTION_COOLDOWN_TICKS = 10 * 20;
    public static final int MOSQUITO_SIPHON_COOLDOWN_TICKS = 8 * 20;
    public static final int MOSQUITO_BLOOD_SCENT_NEEDLE_COOLDOWN_TICKS = 9 * 20;
    public static final int MOSQUITO_SWARM_PIERCE_COOLDOWN_TICKS = 10 * 20;
    public static final int CYCLOPS_EYE_BURST_COOLDOWN_TICKS = 10 * 20;
    public static final int CYCLOPS_OCULAR_LOCK_COOLDOWN_TICKS = 14 * 20;
    public static final int CYCLOPS_FOCUSED_CERO_COOLDOWN_TICKS = 17 * 20;

    /**
     * Windup delays in ticks from the cast to the release task. The dash values give how many
     * single-tick velocity pushes happen just before release: Pincer Execution dashes on ticks 5
     * to 8 and Swarm Pierce on ticks 2 to 6.
     */
    private static final int MINDLESS_LUNGE_WINDUP_TICKS = 6;
    private static final int MINDLESS_CRUSHING_GRAB_WINDUP_TICKS = 8;
    private static final int MINDLESS_RAVENOUS_SLAM_WINDUP_TICKS = 22;
    private static final int SCORPION_VENOM_WINDUP_TICKS = 16;
    private static final int SCORPION_VENOM_PIN_WINDUP_TICKS = 13;
    private static final int SCORPION_PINCER_WINDUP_TICKS = 9;
    private static final int SCORPION_PINCER_DASH_TICKS = 4;
    private static final int MOSQUITO_SIPHON_WINDUP_TICKS = 8;
    private static final int MOSQUITO_BLOOD_SCENT_NEEDLE_WINDUP_TICKS = 10;
    private static final int MOSQUITO_SWARM_PIERCE_WINDUP_TICKS = 7;
    private static final int MOSQUITO_SWARM_PIERCE_DASH_TICKS = 5;
    private static final int CYCLOPS_EYE_BURST_WINDUP_TICKS = 8;
    private static final int CYCLOPS_OCULAR_LOCK_WINDUP_TICKS = 12;
    /**
     * Ocular Lock samples the beam every 2 ticks across a 50-tick channel, and only samples whose
     * elapsed count is a multiple of 10 deal damage: 0, 10, 20, 30, 40 and 50, six pulses in all.
     */
    private static final int CYCLOPS_OCULAR_LOCK_CHANNEL_TICKS = 50;
    private static final int CYCLOPS_OCULAR_LOCK_SAMPLE_INTERVAL_TICKS = 2;
    private static final int CYCLOPS_OCULAR_LOCK_PULSE_TICKS = 10;
    private static final int CYCLOPS_FOCUSED_CERO_WINDUP_TICKS = 22;

    /**
     * Animation keys sent to the caster and to tracking clients by playBeastAnimation.
     */
    private static final String MINDLESS_LUNGE_ANIMATION = "beast_mindless_lunge_anim";
    private static final String MINDLESS_CRUSHING_GRAB_ANIMATION = "beast_mindless_crushing_grab_anim";
    private static final String MINDLESS_CRUSHING_GRAB_TOSS_ANIMATION = "beast_mindless_crushing_grab_toss_anim";
    private static final String MINDLESS_RAVENOUS_SLAM_ANIMATION = "beast_mindless_ravenous_slam_anim";
    private static final String SCORPION_VENOM_SHOT_ANIMATION = "beast_scorpion_venom_shot_anim";
    private static final String SCORPION_VENOM_PIN_ANIMATION = "beast_scorpion_venom_pin_anim";
    private static final String SCORPION_PINCER_EXECUTION_ANIMATION = "beast_scorpion_pincer_execution_anim";
    private static final String MOSQUITO_SIPHON_ANIMATION = "beast_mosquito_siphon_anim";
    private static final String MOSQUITO_BLOOD_SCENT_NEEDLE_ANIMATION = "beast_mosquito_blood_scent_needle_anim";
    private static final String MOSQUITO_SWARM_PIERCE_ANIMATION = "beast_mosquito_swarm_pierce_anim";
    private static final String CYCLOPS_EYE_BURST_ANIMATION = "beast_cyclops_eye_burst_anim";
    private static final String CYCLOPS_OCULAR_LOCK_ANIMATION = "beast_cyclops_ocular_lock_anim";
    private static final String CYCLOPS_FOCUSED_CERO_ANIMATION = "beast_cyclops_focused_cero_anim";

    /**
     * Animation lengths in ticks that go with the keys above. Ocular Lock and Focused Cero pass
     * their computed lock length instead, which is 66 and 36 ticks for the current windups.
     */
    private static final int MINDLESS_LUNGE_ANIMATION_TICKS = 32;
    private static final int MINDLESS_CRUSHING_GRAB_ANIMATION_TICKS = 20;
    private static final int MINDLESS_CRUSHING_GRAB_TOSS_ANIMATION_TICKS = 18;
    private static final int MINDLESS_RAVENOUS_SLAM_ANIMATION_TICKS = 46;
    private static final int SCORPION_VENOM_SHOT_ANIMATION_TICKS = 24;
    private static final int SCORPION_VENOM_PIN_ANIMATION_TICKS = 23;
    private static final int SCORPION_PINCER_EXECUTION_ANIMATION_TICKS = 21;
    private static final int MOSQUITO_SIPHON_ANIMATION_TICKS = 20;
    private static final int MOSQUITO_BLOOD_SCENT_NEEDLE_ANIMATION_TICKS = 18;
    private static final int MOSQUITO_SWARM_PIERCE_ANIMATION_TICKS = 20;
    private static final int CYCLOPS_EYE_BURST_ANIMATION_TICKS = 34;
    private static final int CYCLOPS_OCULAR_LOCK_ANIMATION_TICKS = 66;
    private static final int CYCLOPS_FOCUSED_CERO_ANIMATION_TICKS = 36;

    /**
     * Base ranges and hit radii in blocks, which the evolution service scales per caster. The cone
     * dot of 0.30 for Ravenous Slam admits targets up to about 72.5 degrees off the facing
     * direction.
     */
    private static final double MINDLESS_LUNGE_RANGE = 8.75D;
    private static final double MINDLESS_LUNGE_HIT_RADIUS = 1.25D;
    private static final double MINDLESS_CRUSHING_GRAB_RANGE = 4.25D;
    private static final double MINDLESS_CRUSHING_GRAB_HIT_RADIUS = 1.25D;
    private static final double MINDLESS_CRUSHING_GRAB_TOSS_KNOCKBACK = 2.25D;
    private static final double MINDLESS_CRUSHING_GRAB_TOSS_UPWARD = 0.42D;
    private static final double MINDLESS_RAVENOUS_SLAM_RANGE = 4.5D;
    private static final double MINDLESS_RAVENOUS_SLAM_HIT_RADIUS = 1.22D;
    private static final double MINDLESS_RAVENOUS_SLAM_AOE_RADIUS = 3.7D;
    private static final double MINDLESS_RAVENOUS_SLAM_CONE_DOT = 0.30D;
    private static final double MINDLESS_RAVENOUS_SLAM_KNOCKBACK = 0.54D;
    private static final double MINDLESS_RAVENOUS_SLAM_MARKED_KNOCKBACK = 0.82D;
    private static final double SCORPION_VENOM_RANGE = 24.0D;
    private static final double SCORPION_VENOM_HIT_RADIUS = 1.0D;
    private static final double SCORPION_VENOM_PIN_RANGE = 20.0D;
    private static final double SCORPION_VENOM_PIN_HIT_RADIUS = 0.92D;
    private static final double SCORPION_PINCER_RANGE = 5.4D;
    private static final double SCORPION_PINCER_HIT_RADIUS = 1.25D;
    private static final double SCORPION_PINCER_KNOCKBACK = 0.36D;
    private static final double SCORPION_PINCER_BURST_RADIUS = 3.2D;
    private static final double MOSQUITO_SIPHON_RANGE = 6.5D;
    private static final double MOSQUITO_SIPHON_HIT_RADIUS = 1.1D;
    private static final double MOSQUITO_BLOOD_SCENT_NEEDLE_RANGE = 22.0D;
    private static final double MOSQUITO_BLOOD_SCENT_NEEDLE_HIT_RADIUS = 0.85D;
    private static final double MOSQUITO_SWARM_PIERCE_RANGE = 8.5D;
    private static final double MOSQUITO_SWARM_PIERCE_HIT_RADIUS = 1.25D;
    private static final double CYCLOPS_EYE_BURST_RANGE = 24.0D;
    private static final double CYCLOPS_EYE_BURST_HIT_RADIUS = 0.9D;
    private static final double CYCLOPS_OCULAR_LOCK_RANGE = 24.0D;
    private static final double CYCLOPS_OCULAR_LOCK_HIT_RADIUS = 0.85D;
    private static final double CYCLOPS_FOCUSED_CERO_RANGE = 34.0D;
    private static final double CYCLOPS_FOCUSED_CERO_HIT_RADIUS = 0.95D;
    private static final double CYCLOPS_FOCUSED_CERO_KNOCKBACK = 0.62D;
    private static final double CYCLOPS_FOCUSED_CERO_MARKED_KNOCKBACK = 0.88D;
    private static final double CYCLOPS_FOCUSED_CERO_SHOCKWAVE_RADIUS = 3.0D;

    /**
     * Base damage before BeastEvolutionService.applyBeastDamage. The marked variants replace the
     * plain value when the target carries this caster's matching marker. The multipliers scale the
     * area, shockwave or heal amounts that come from a hit.
     */
    private static final float MINDLESS_LUNGE_DAMAGE = 32.0F;
    private static final float MINDLESS_CRUSHING_GRAB_DAMAGE = 28.0F;
    private static final float MINDLESS_RAVENOUS_SLAM_DAMAGE = 45.0F;
    private static final float MINDLESS_RAVENOUS_SLAM_MARKED_DAMAGE = 65.0F;
    private static final float MINDLESS_RAVENOUS_SLAM_AOE_DAMAGE_MULTIPLIER = 0.45F;
    private static final float SCORPION_VENOM_DAMAGE = 32.0F;
    private static final float SCORPION_VENOM_PIN_DAMAGE = 22.0F;
    private static final float SCORPION_PINCER_DAMAGE = 40.0F;
    private static final float SCORPION_PINCER_MARKED_DAMAGE = 60.0F;
    private static final float MOSQUITO_SIPHON_DAMAGE = 28.0F;
    private static final float MOSQUITO_BLOOD_SCENT_NEEDLE_DAMAGE = 20.0F;
    private static final float MOSQUITO_SWARM_PIERCE_DAMAGE = 38.0F;
    private static final float MOSQUITO_SWARM_PIERCE_MARKED_DAMAGE = 55.0F;
    private static final float MOSQUITO_SWARM_PIERCE_HEAL_MULTIPLIER = 0.13F;
    private static final float MOSQUITO_SWARM_PIERCE_MARKED_HEAL_MULTIPLIER = 0.24F;
    private static final float CYCLOPS_EYE_BURST_DAMAGE = 30.0F;
    private static final float CYCLOPS_OCULAR_LOCK_DAMAGE_PER_PULSE = 8.0F;
    private static final float CYCLOPS_FOCUSED_CERO_DAMAGE = 60.0F;
    private static final float CYCLOPS_FOCUSED_CERO_MARKED_DAMAGE = 85.0F;
    private static final float CYCLOPS_FOCUSED_CERO_SHOCKWAVE_DAMAGE_MULTIPLIER = 0.40F;

    /**
     * Control and marker durations in ticks, passed through scaleDebuffDuration in most places.
     * MINDLESS_MAW_GRIP_MARK_TICKS is 130, MOSQUITO_BLOOD_SCENT_MARK_TICKS is 110, and
     * CYCLOPS_OCULAR_LOCK_MARK_TICKS is 140.
     */
    private static final int MINDLESS_LUNGE_HITSTUN_TICKS = 8;
    private static final int MINDLESS_CRUSHING_GRAB_ROOT_TICKS = 15;
    private static final int MINDLESS_MAW_GRIP_MARK_TICKS = 6 * 20 + 10;
    private static final int MINDLESS_RAVENOUS_SLAM_HITSTUN_TICKS = 10;
    private static final int MINDLESS_RAVENOUS_SLAM_MARKED_HARD_CC_TICKS = 18;
    private static final int MINDLESS_RAVENOUS_SLAM_AOE_HITSTUN_TICKS = 6;
    private static final int SCORPION_VENOM_HITSTUN_TICKS = 5;
    private static final int SCORPION_POISON_TICKS = 70;
    private static final int SCORPION_SLOW_TICKS = 20;
    private static final int SCORPION_VENOM_PIN_ROOT_TICKS = 40;
    private static final int SCORPION_VENOM_PIN_MARK_TICKS = 90;
    private static final int SCORPION_VENOM_PIN_SLOW_AMPLIFIER = 5;
    private static final int SCORPION_PINCER_HITSTUN_TICKS = 6;
    private static final int SCORPION_PINCER_MARKED_HARD_CC_TICKS = 14;
    private static final int MOSQUITO_WEAKEN_TICKS = 50;
    private static final int MOSQUITO_SIPHON_HITSTUN_TICKS = 5;
    private static final int MOSQUITO_BLOOD_SCENT_NEEDLE_HITSTUN_TICKS = 4;
    private static final int MOSQUITO_BLOOD_SCENT_MARK_TICKS = 5 * 20 + 10;
    private static final int MOSQUITO_BLOOD_SCENT_REVEAL_TICKS = 95;
    private static final int MOSQUITO_SWARM_PIERCE_HITSTUN_TICKS = 6;
    private static final int CYCLOPS_HITSTUN_TICKS = 4;
    private static final int CYCLOPS_OCULAR_LOCK_HITSTUN_TICKS = 4;
    private static final int CYCLOPS_OCULAR_LOCK_MARK_TICKS = 7 * 20;
    private static final int CYCLOPS_OCULAR_LOCK_CONTROL_TICKS = 55;
    private static final int CYCLOPS_FOCUSED_CERO_HITSTUN_TICKS = 10;
    private static final int CYCLOPS_FOCUSED_CERO_MARKED_HARD_CC_TICKS = 16;
    private static final int CYCLOPS_FOCUSED_CERO_SHOCKWAVE_HITSTUN_TICKS = 6;

    /**
     * Source tags passed to hit recording, hitstun and movement locks. Each one equals its ability
     * ID, so those systems see the ability ID as the cause.
     */
    private static final String SOURCE_MINDLESS = MINDLESS_LUNGE_ID;
    private static final String SOURCE_MINDLESS_GRAB = MINDLESS_CRUSHING_GRAB_ID;
    private static final String SOURCE_MINDLESS_SLAM = MINDLESS_RAVENOUS_SLAM_ID;
    private static final String SOURCE_SCORPION = SCORPION_VENOM_SHOT_ID;
    private static final String SOURCE_SCORPION_PIN = SCORPION_VENOM_PIN_ID;
    private static final String SOURCE_SCORPION_PINCER = SCORPION_PINCER_EXECUTION_ID;
    private static final String SOURCE_MOSQUITO = MOSQUITO_SIPHON_ID;
    private static final String SOURCE_MOSQUITO_BLOOD_SCENT = MOSQUITO_BLOOD_SCENT_NEEDLE_ID;
    private static final String SOURCE_MOSQUITO_SWARM_PIERCE = MOSQUITO_SWARM_PIERCE_ID;
    private static final String SOURCE_CYCLOPS = CYCLOPS_EYE_BURST_ID;
    private static final String SOURCE_CYCLOPS_OCULAR_LOCK = CYCLOPS_OCULAR_LOCK_ID;
    private static final String SOURCE_CYCLOPS_FOCUSED_CERO = CYCLOPS_FOCUSED_CERO_ID;

    /**
     * Persistent-data keys for the four marker kinds, each stored as an owner UUID string plus an
     * expiry game time. Because there is one key pair per kind, a target holds at most one marker
     * of each kind, and the most recent setter owns it.
     */
    private static final String VENOM_PIN_MARK_OWNER_KEY = "bc_beast_scorpion_venom_pin_owner";
    private static final String VENOM_PIN_MARK_UNTIL_KEY = "bc_beast_scorpion_venom_pin_until";
    private static final String BLOOD_SCENT_MARK_OWNER_KEY = "bc_beast_mosquito_blood_scent_owner";
    private static final String BLOOD_SCENT_MARK_UNTIL_KEY = "bc_beast_mosquito_blood_scent_until";
    private static final String OCULAR_LOCK_MARK_OWNER_KEY = "bc_beast_cyclops_ocular_lock_owner";
    private static final String OCULAR_LOCK_MARK_UNTIL_KEY = "bc_beast_cyclops_ocular_lock_until";
    private static final String MAW_GRIP_MARK_OWNER_KEY = "bc_beast_mindless_maw_grip_owner";
    private static final String MAW_GRIP_MARK_UNTIL_KEY = "bc_beast_mindless_maw_grip_until";

    /**
     * Lookup table behind info, displayName and the implemented check. All entries are currently
     * flagged as implemented, and requiredPhase is carried for callers while eligibility itself is
     * decided by BeastHollowFormService.
     */
    private static final AbilityInfo[] CATALOG = new AbilityInfo[]{
            new AbilityInfo(MINDLESS_LUNGE_ID, "Mindless Lunge", "beast_mindless", 0, true),
            new AbilityInfo(MINDLESS_CRUSHING_GRAB_ID, "Crushing Grab", "beast_mindless", 2, true),
            new AbilityInfo(MINDLESS_RAVENOUS_SLAM_ID, "Ravenous Slam", "beast_mindless", 3, true),
            new AbilityInfo(SCORPION_VENOM_SHOT_ID, "Scorpion Venom Shot", "beast_scorpion", 0, true),
            new AbilityInfo(SCORPION_VENOM_PIN_ID, "Venom Pin", "beast_scorpion", 2, true),
            new AbilityInfo(SCORPION_PINCER_EXECUTION_ID, "Pincer Execution", "beast_scorpion", 3, true),
            new AbilityInfo(MOSQUITO_SIPHON_ID, "Mosquito Siphon", "beast_mosquito", 0, true),
            new AbilityInfo(MOSQUITO_BLOOD_SCENT_NEEDLE_ID, "Blood Scent Needle", "beast_mosquito", 2, true),
            new AbilityInfo(MOSQUITO_SWARM_PIERCE_ID, "Swarm Pierce", "beast_mosquito", 3, true),
            new AbilityInfo(CYCLOPS_EYE_BURST_ID, "Cyclops Eye Burst", "beast_cyclops", 0, true),
            new AbilityInfo(CYCLOPS_OCULAR_LOCK_ID, "Ocular Lock", "beast_cyclops", 2, true),
            new AbilityInfo(CYCLOPS_FOCUSED_CERO_ID, "Focused Cero", "beast_cyclops", 3, true)
    };

    /**
     * Static-only holder; it is never instantiated.
     */
    private BeastHollowSignatureAbility() {
    }

    /**
     * True for any catalog ID after normalization, whether or not the entry is flagged as
     * implemented.
     */
    public static boolean isAbilityId(String abilityId) {
        return info(abilityId) != null;
    }

    public static boolean isImplementedAbilityId(String abilityId) {
        AbilityInfo info = info(abilityId);
        return info != null && info.implemented();
    }

    /**
     * Requires both a catalog entry flagged as implemented and form eligibility for this player,
     * in that order. An unknown ID therefore never reaches the form service.
     */
    public static boolean canAssign(ServerPlayer player, String abilityId) {
        return isImplementedAbilityId(abilityId) && BeastHollowFormService.isEligibleForAbility(player, abilityId);
    }

    /**
     * Every release task calls this again after its delay, so a player who loses form eligibility
     * during the windup gets no strike, although the Reiryoku stays spent.
     */
    @SuppressWarnings("unused")
    public static boolean isEligible(ServerPlayer player, String abilityId) {
        return canAssign(player, abilityId);
    }

    /**
     * Falls back to a generic label for unknown or null IDs instead of returning null.
     */
    public static String displayName(String abilityId) {
        AbilityInfo info = info(abilityId);
        return info == null ? "Beast Hollow move" : info.title();
    }

    /**
     * Linear scan of the twelve entries against the normalized ID. Null or unmatched input returns
     * null, and that null is what isAbilityId and isImplementedAbilityId test.
     */
    public static AbilityInfo info(String abilityId) {
        String id = normalize(abilityId);
        for (AbilityInfo info : CATALOG) {
            if (info.id().equals(id)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Unknown IDs yield 0 instead of failing, so a caller cannot tell "no cooldown" apart from
     * "not a beast move" by this value alone.
     */
    public static int cooldownTicks(String abilityId) {
        return switch (normalize(abilityId)) {
            case MINDLESS_LUNGE_ID -> MINDLESS_LUNGE_COOLDOWN_TICKS;
            case MINDLESS_CRUSHING_GRAB_ID -> MINDLESS_CRUSHING_GRAB_COOLDOWN_TICKS;
            case MINDLESS_RAVENOUS_SLAM_ID -> MINDLESS_RAVENOUS_SLAM_COOLDOWN_TICKS;
            case SCORPION_VENOM_SHOT_ID -> SCORPION_VENOM_SHOT_COOLDOWN_TICKS;
            case SCORPION_VENOM_PIN_ID -> SCORPION_VENOM_PIN_COOLDOWN_TICKS;
            case SCORPION_PINCER_EXECUTION_ID -> SCORPION_PINCER_EXECUTION_COOLDOWN_TICKS;
            case MOSQUITO_SIPHON_ID -> MOSQUITO_SIPHON_COOLDOWN_TICKS;
            case MOSQUITO_BLOOD_SCENT_NEEDLE_ID -> MOSQUITO_BLOOD_SCENT_NEEDLE_COOLDOWN_TICKS;
            case MOSQUITO_SWARM_PIERCE_ID -> MOSQUITO_SWARM_PIERCE_COOLDOWN_TICKS;
            case CYCLOPS_EYE_BURST_ID -> CYCLOPS_EYE_BURST_COOLDOWN_TICKS;
            case CYCLOPS_OCULAR_LOCK_ID -> CYCLOPS_OCULAR_LOCK_COOLDOWN_TICKS;
            case CYCLOPS_FOCUSED_CERO_ID -> CYCLOPS_FOCUSED_CERO_COOLDOWN_TICKS;
            default -> 0;
        };
    }

    /**
     * Gate order matters: the server-level check, then catalog and eligibility, then
     * CombatControlService.canAct, and only after those pass is Reiryoku spent. A player who is
     * locked or ineligible is therefore never charged. The return value means the move was
     * started, not that it hit, since all damage happens in scheduled tasks.
     */
    public static boolean tryUse(ServerPlayer player, String abilityId) {
        if (player == null || !(player.level() instanceof ServerLevel)) {
            return false;
        }

        String id = normalize(abilityId);
        if (!isImplementedAbilityId(id) || !isEligible(player, id)) {
            return false;
        }

        if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) {
            return false;
        }

        // On failure the player gets an overlay message with the cost truncated to an int, so a
        // cost of 12.0 shows as 12.
        if (!AbilityUtils.spendRei(player, reiCost(id))) {
            player.sendSystemMessage(Component.literal("Not enough Reiryoku (" + (int) reiCost(id) + " needed)."), true);
            return false;
        }

        // The switch mirrors the catalog. Any ID that passed isImplementedAbilityId matches one of
        // these cases, so the false default is reached only if the two lists drift apart.
        return switch (id) {
            case MINDLESS_LUNGE_ID -> useMindlessLunge(player);
            case MINDLESS_CRUSHING_GRAB_ID -> useMindlessCrushingGrab(player);
            case MINDLESS_RAVENOUS_SLAM_ID -> useMindlessRavenousSlam(player);
            case SCORPION_VENOM_SHOT_ID -> useScorpionVenomShot(player);
            case SCORPION_VENOM_PIN_ID -> useScorpionVenomPin(player);
            case SCORPION_PINCER_EXECUTION_ID -> useScorpionPincerExecution(player);
            case MOSQUITO_SIPHON_ID -> useMosquitoSiphon(player);
            case MOSQUITO_BLOOD_SCENT_NEEDLE_ID -> useMosquitoBloodScentNeedle(player);
            case MOSQUITO_SWARM_PIERCE_ID -> useMosquitoSwarmPierce(player);
            case CYCLOPS_EYE_BURST_ID -> useCyclopsEyeBurst(player);
            case CYCLOPS_OCULAR_LOCK_ID -> useCyclopsOcularLock(player);
            case CYCLOPS_FOCUSED_CERO_ID -> useCyclopsFocusedCero(player);
            default -> false;
        };
    }

    /**
     * Unknown IDs cost 0.0. tryUse only calls this after the catalog check, so that case does not
     * arise there.
     */
    private static double reiCost(String abilityId) {
        return switch (normalize(abilityId)) {
            case MINDLESS_LUNGE_ID -> MINDLESS_LUNGE_REI_COST;
            case MINDLESS_CRUSHING_GRAB_ID -> MINDLESS_CRUSHING_GRAB_REI_COST;
            case MINDLESS_RAVENOUS_SLAM_ID -> MINDLESS_RAVENOUS_SLAM_REI_COST;
            case SCORPION_VENOM_SHOT_ID -> SCORPION_VENOM_SHOT_REI_COST;
            case SCORPION_VENOM_PIN_ID -> SCORPION_VENOM_PIN_REI_COST;
            case SCORPION_PINCER_EXECUTION_ID -> SCORPION_PINCER_EXECUTION_REI_COST;
            case MOSQUITO_SIPHON_ID -> MOSQUITO_SIPHON_REI_COST;
            case MOSQUITO_BLOOD_SCENT_NEEDLE_ID -> MOSQUITO_BLOOD_SCENT_NEEDLE_REI_COST;
            case MOSQUITO_SWARM_PIERCE_ID -> MOSQUITO_SWARM_PIERCE_REI_COST;
            case CYCLOPS_EYE_BURST_ID -> CYCLOPS_EYE_BURST_REI_COST;
            case CYCLOPS_OCULAR_LOCK_ID -> CYCLOPS_OCULAR_LOCK_REI_COST;
            case CYCLOPS_FOCUSED_CERO_ID -> CYCLOPS_FOCUSED_CERO_REI_COST;
            default -> 0.0D;
        };
    }

    /**
     * The facing is captured once at cast time as a flat look and reused by every scheduled task.
     * Turning during the windup therefore does not redirect the lunge. The charge loop fires on
     * ticks 0, 2, 4 and 6, and the release also lands on tick 6.
     */
    private static boolean useMindlessLunge(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = BeastHollowAbilitySupport.flatLook(player);
        playBeastAnimation(player, MINDLESS_LUNGE_ANIMATION, MINDLESS_LUNGE_ANIMATION_TICKS);
        castVfx(player, "mindless_lunge", MINDLESS_LUNGE_RANGE);
        CombatControlService.lockAbilities(player, 20);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.HOLLOW_ROAR.get(), SoundSource.PLAYERS, 0.82F, 0.72F);
        for (int tick = 0; tick <= MINDLESS_LUNGE_WINDUP_TICKS; tick += 2) {
            final int delay = tick;
            KendoScheduler.runLater(level, delay, () -> emitMindlessCharge(level, player, look));
        }
        KendoScheduler.runLater(level, MINDLESS_LUNGE_WINDUP_TICKS, () -> releaseMindlessLunge(level, player, look));
        return true;
    }

    /**
     * Because this runs 6 ticks later, it re-checks eligibility, level and life before moving the
     * player. A zero-length captured look falls back to the current flat look so that normalize
     * never divides by zero.
     */
    private static void releaseMindlessLunge(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (!isEligible(player, MINDLESS_LUNGE_ID) || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
        // The push is added to the existing velocity, 1.25 per axis horizontally and 0.08 upward.
        // Setting hurtMarked makes the server send the new motion to the client.
        player.setDeltaMovement(player.getDeltaMovement().add(direction.x * 1.25D, 0.08D, direction.z * 1.25D));
        player.hurtMarked = true;
        Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.2D));
        Vec3 end = start.add(direction.scale(MINDLESS_LUNGE_RANGE));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RAVAGER_ATTACK, SoundSource.PLAYERS, 0.78F, 0.82F);
        // The target is picked along the player's current forward ray at the evolution-scaled
        // range. A miss ends the move with only the sound played.
        LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, BeastEvolutionService.scaleSignatureRange(player, MINDLESS_LUNGE_RANGE), MINDLESS_LUNGE_HIT_RADIUS);
        if (target == null) {
            return;
        }
        // Hitstun and knockback follow only when the damage actually landed.
        if (hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, MINDLESS_LUNGE_DAMAGE), SOURCE_MINDLESS)) {
            BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, MINDLESS_LUNGE_HITSTUN_TICKS), SOURCE_MINDLESS);
            BeastHollowAbilitySupport.pushAway(player, target, 0.70D, 0.14D);
            Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.84F, 0.72F);
        }
    }

    /**
     * This move locks the caster's own movement for 14 ticks and abilities for 30 ticks, and the
     * release comes at tick 8. The ability lock therefore also covers the 7-tick toss that follows
     * a hit.
     */
    private static boolean useMindlessCrushingGrab(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = BeastHollowAbilitySupport.flatLook(player);
        playBeastAnimation(player, MINDLESS_CRUSHING_GRAB_ANIMATION, MINDLESS_CRUSHING_GRAB_ANIMATION_TICKS);
        castVfx(player, "mindless_crushing_grab", MINDLESS_CRUSHING_GRAB_RANGE);
        CombatControlService.lockAbilities(player, 30);
        CombatControlService.lockMovement(player, 14, SOURCE_MINDLESS_GRAB);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RAVAGER_ATTACK, SoundSource.PLAYERS, 0.64F, 0.66F);
        for (int tick = 0; tick <= MINDLESS_CRUSHING_GRAB_WINDUP_TICKS; tick += 2) {
            final int delay = tick;
            KendoScheduler.runLater(level, delay, () -> emitMindlessCharge(level, player, look));
        }
        KendoScheduler.runLater(level, MINDLESS_CRUSHING_GRAB_WINDUP_TICKS, () -> releaseMindlessCrushingGrab(level, player, look));
        return true;
    }

    /**
     * Both range and hit radius are evolution-scaled here, unlike the lunge, which scales range
     * only.
     */
    private static void releaseMindlessCrushingGrab(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (!isEligible(player, MINDLESS_CRUSHING_GRAB_ID) || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
        double range = BeastEvolutionService.scaleSignatureRange(player, MINDLESS_CRUSHING_GRAB_RANGE);
        LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, MINDLESS_CRUSHING_GRAB_HIT_RADIUS));
        Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.22D)).add(0.0D, -0.16D, 0.0D);
        Vec3 end = target == null ? start.add(direction.scale(range)) : target.getEyePosition();
        level.playSound(null, start.x, start.y, start.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.78F, 0.58F);
        if (target == null) {
            return;
        }
        // A landed grab roots the target and applies hitstun for the same scaled duration. It also
        // sets the maw-grip marker that Ravenous Slam checks, and it schedules the toss 7 ticks
        // later. The toss reuses the cast-time direction, not the one at release.
        if (hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, MINDLESS_CRUSHING_GRAB_DAMAGE), SOURCE_MINDLESS_GRAB)) {
            int rootTicks = BeastEvolutionService.scaleDebuffDuration(player, MINDLESS_CRUSHING_GRAB_ROOT_TICKS);
            CombatControlService.lockMovement(player, target, rootTicks, SOURCE_MINDLESS_GRAB);
            BeastHollowAbilitySupport.applyHitstun(player, target, rootTicks, SOURCE_MINDLESS_GRAB);
            setMarker(level, player, target, MAW_GRIP_MARK_OWNER_KEY, MAW_GRIP_MARK_UNTIL_KEY, BeastEvolutionService.scaleDebuffDuration(player, MINDLESS_MAW_GRIP_MARK_TICKS));
            BeastHollowAbilitySupport.clearMobNavigation(target);
            Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.48D, 0.0D);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.IRON_GOLEM_ATTACK, SoundSource.PLAYERS, 0.70F, 0.72F);
            KendoScheduler.runLater(level, 7, () -> tossMindlessCrushingGrabTarget(level, player, target, direction));
        }
    }

    /**
     * The null, level and life checks cover a target that died, changed dimension or was removed
     * during the 7-tick delay.
     */
    private static void tossMindlessCrushingGrabTarget(ServerLevel level, ServerPlayer player, LivingEntity target, Vec3 direction) {
        if (level == null || player == null || target == null || player.level() != level || target.level() != level || !player.isAlive() || !target.isAlive()) {
            return;
        }
        playBeastAnimation(player, MINDLESS_CRUSHING_GRAB_TOSS_ANIMATION, MINDLESS_CRUSHING_GRAB_TOSS_ANIMATION_TICKS);
        Vec3 push = direction.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : direction.normalize();
        // Horizontal velocity is replaced outright, not added, with 2.25 times the direction.
        // Vertical velocity is raised to at least 0.42 but kept if it is already higher. Resetting
        // fallDistance means the fall from this throw counts only from the toss point.
        target.setDeltaMovement(push.x * MINDLESS_CRUSHING_GRAB_TOSS_KNOCKBACK, Math.max(target.getDeltaMovement().y, MINDLESS_CRUSHING_GRAB_TOSS_UPWARD), push.z * MINDLESS_CRUSHING_GRAB_TOSS_KNOCKBACK);
        target.hurtMarked = true;
        target.fallDistance = 0.0F;
        BeastHollowAbilitySupport.clearMobNavigation(target);
        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.38D, 0.0D);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.RAVAGER_ATTACK, SoundSource.PLAYERS, 0.58F, 0.80F);
    }

    /**
     * The charge pulses run on ticks 4, 8, 12, 16 and 20, strictly below the 22-tick windup, and
     * the release lands on tick 22. The 22-tick movement lock ends on the same tick as the
     * release.
     */
    private static boolean useMindlessRavenousSlam(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = BeastHollowAbilitySupport.flatLook(player);
        playBeastAnimation(player, MINDLESS_RAVENOUS_SLAM_ANIMATION, MINDLESS_RAVENOUS_SLAM_ANIMATION_TICKS);
        castVfx(player, "mindless_ravenous_slam", MINDLESS_RAVENOUS_SLAM_RANGE);
        CombatControlService.lockAbilities(player, 40);
        CombatControlService.lockMovement(player, 22, SOURCE_MINDLESS_SLAM);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.62F, 0.66F);
        for (int tick = 4; tick < MINDLESS_RAVENOUS_SLAM_WINDUP_TICKS; tick += 4) {
            final int delay = tick;
            KendoScheduler.runLater(level, delay, () -> emitMindlessSlamCharge(level, player, look));
        }
        KendoScheduler.runLater(level, MINDLESS_RAVENOUS_SLAM_WINDUP_TICKS, () -> releaseMindlessRavenousSlam(level, player, look));
        return true;
    }

    /**
     * The direct target is resolved first, and its maw-grip marker from this caster decides
     * whether the slam is marked. That single flag is then passed to the area pass as well.
     */
    private static void releaseMindlessRavenousSlam(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (!isEligible(player, MINDLESS_RAVENOUS_SLAM_ID) || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
        LivingEntity direct = BeastHollowAbilitySupport.raypickTargetForward(player, BeastEvolutionService.scaleSignatureRange(player, MINDLESS_RAVENOUS_SLAM_RANGE), BeastEvolutionService.scaleSignatureArea(player, MINDLESS_RAVENOUS_SLAM_HIT_RADIUS));
        boolean marked = direct != null && hasMawGripMarker(level, player, direct);
        // The AoE radius grows by 1.18 only when the direct target is marked and the caster has
        // the momentum upgrade. The base 3.7 becomes about 4.37 before area scaling.
        double radius = BeastEvolutionService.scaleSignatureArea(player, MINDLESS_RAVENOUS_SLAM_AOE_RADIUS * (marked && BeastEvolutionService.hasMindlessRavenousMomentum(player) ? 1.18D : 1.0D));
        Vec3 origin = player.position().add(0.0D, 0.1D, 0.0D);
        // The impact point sits 0.58 of the radius ahead of the feet, so the terrain slam lands in
        // front of the caster rather than on them.
        Vec3 center = origin.add(direction.scale(radius * 0.58D));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.66F, 0.72F);
        Vec3 ground = MoveDestruction.ground(level, center, 3);
        if (ground != null) {
            // The crater radius is 0.8 of the AoE radius clamped to between 2.5 and 3.5. A 3.7
            // radius gives 2.96, and anything above 4.375 is capped at 3.5. The call is skipped
            // when no ground is found within 3 blocks.
            MoveDestruction.slam(level, player, "beast_ravenous_slam", level.getGameTime(), ground, Math.max(2.5D, Math.min(3.5D, radius * 0.80D)), 2, 3, radius * 1.10D);
        }
        // The direct hit resolves before the area pass. Its marker is consumed here, and the area
        // filter excludes this entity so it cannot be struck twice.
        if (direct != null) {
            damageMindlessRavenousSlamTarget(level, player, direct, direction, marked, true);
        }
        damageMindlessRavenousSlamArea(level, player, origin, direction, radius, direct, marked);
    }

    /**
     * Serves both the direct hit and area hits. The marked bonus of 65 applies only when marked
     * and direct are both true. Area hits start from the plain 45 after the beast damage modifier,
     * then take 0.45 of it with a floor of 1. Unmodified, that is 20.25.
     */
    private static void damageMindlessRavenousSlamTarget(ServerLevel level, ServerPlayer player, LivingEntity target, Vec3 direction, boolean marked, boolean direct) {
        float damage = BeastEvolutionService.applyBeastDamage(player, marked && direct ? MINDLESS_RAVENOUS_SLAM_MARKED_DAMAGE : MINDLESS_RAVENOUS_SLAM_DAMAGE);
        if (!direct) {
            damage = Math.max(1.0F, damage * MINDLESS_RAVENOUS_SLAM_AOE_DAMAGE_MULTIPLIER);
        }
        if (!hitWithSignature(level, player, target, damage, SOURCE_MINDLESS_SLAM)) {
            return;
        }
        // Only a direct hit on a marked target consumes the maw grip and applies the hard-control
        // duration as both root and hitstun. Area hits always get the shorter area hitstun.
        if (marked && direct) {
            consumeMawGripMarker(target);
            int control = BeastEvolutionService.scaleDebuffDuration(player, MINDLESS_RAVENOUS_SLAM_MARKED_HARD_CC_TICKS);
            CombatControlService.lockMovement(player, target, control, SOURCE_MINDLESS_SLAM);
            BeastHollowAbilitySupport.applyHitstun(player, target, control, SOURCE_MINDLESS_SLAM);
        } else {
            BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, direct ? MINDLESS_RAVENOUS_SLAM_HITSTUN_TICKS : MINDLESS_RAVENOUS_SLAM_AOE_HITSTUN_TICKS), SOURCE_MINDLESS_SLAM);
        }
        // Direct hits are pushed along the slam direction and area hits straight away from the
        // caster, so a crowd fans outward. When the direct target was marked, area targets still
        // get the higher 0.18 minimum lift, but they keep normal knockback strength.
        Vec3 push = direct && direction.lengthSqr() > 1.0E-6 ? new Vec3(direction.x, 0.0D, direction.z).normalize() : BeastHollowAbilitySupport.horizontalAway(player, target);
        double strength = marked && direct ? MINDLESS_RAVENOUS_SLAM_MARKED_KNOCKBACK : MINDLESS_RAVENOUS_SLAM_KNOCKBACK;
        target.setDeltaMovement(push.x * strength, Math.max(target.getDeltaMovement().y, marked ? 0.18D : 0.10D), push.z * strength);
        target.hurtMarked = true;
        BeastHollowAbilitySupport.clearMobNavigation(target);
        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.42D, 0.0D);
    }

    /**
     * The query box spans from the origin to the far end of the slam and is widened by the radius
     * on both horizontal sides and 1.8 vertically. It is only a coarse prefilter, and the cone and
     * line-of-sight checks below decide the hits.
     */
    private static void damageMindlessRavenousSlamArea(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 direction, double radius, LivingEntity directTarget, boolean markedDirect) {
        AABB box = new AABB(origin, origin.add(direction.scale(radius))).inflate(radius, 1.8D, radius);
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, box, entity -> entity != directTarget && entity != player && entity.isAlive() && !entity.isSpectator())) {
            Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.35D, 0.0D);
            // Multipart entities are tested region by region against the horizontal sector. Other
            // entities are tested by their center, with the range extended by 0.35 of their width
            // so that wide bodies at the edge still count.
            boolean inCone = CombatGeometry.multipart(target) ? CombatGeometry.regions(target).stream().anyMatch(region -> region.intersectsHorizontalSector(origin, direction, radius, MINDLESS_RAVENOUS_SLAM_CONE_DOT, box.minY, box.maxY)) : isInsideForwardCone(origin, direction, targetCenter, radius + target.getBbWidth() * 0.35D, MINDLESS_RAVENOUS_SLAM_CONE_DOT);
            if (!inCone) {
                continue;
            }
            // Line of sight is traced from the caster's eyes, not from the slam center. Multipart
            // targets use an aim point on their regions instead of the entity line-of-sight check.
            if (CombatGeometry.multipart(target) ? CombatGeometry.visible(player.level(), player, player.getEyePosition(), CombatGeometry.aimPoint(target, player.getEyePosition())) : player.hasLineOfSight(target)) {
                damageMindlessRavenousSlamTarget(level, player, target, direction, markedDirect, false);
            }
        }
    }

    /**
     * This move uses aimLook rather than flatLook, and the caster stays locked for the full
     * 24-tick animation. With the double-sacs upgrade, a second independent release fires 6 ticks
     * after the first, on tick 22. That release re-checks eligibility and raypicks its own target
     * using the same cast-time look.
     */
    private static boolean useScorpionVenomShot(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = BeastHollowAbilitySupport.aimLook(player);
        playBeastAnimation(player, SCORPION_VENOM_SHOT_ANIMATION, SCORPION_VENOM_SHOT_ANIMATION_TICKS);
        castVfx(player, "scorpion_venom_shot", SCORPION_VENOM_RANGE);
        CombatControlService.lockMovement(player, SCORPION_VENOM_SHOT_ANIMATION_TICKS, "scorpion_venom_shot_cast");
        CombatControlService.lockAbilities(player, SCORPION_VENOM_SHOT_ANIMATION_TICKS);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 0.9F, 0.62F);
        for (int tick = 0; tick <= SCORPION_VENOM_WINDUP_TICKS; tick += 2) {
            final int delay = tick;
            KendoScheduler.runLater(level, delay, () -> emitScorpionCharge(level, player));
        }
        KendoScheduler.runLater(level, SCORPION_VENOM_WINDUP_TICKS, () -> releaseScorpionVenom(level, player, look));
        if (BeastEvolutionService.hasScorpionDoubleSacs(player)) {
            KendoScheduler.runLater(level, SCORPION_VENOM_WINDUP_TICKS + 6, () -> releaseScorpionVenom(level, player, look));
        }
        return true;
    }

    private static void releaseScorpionVenom(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (!isEligible(player, SCORPION_VENOM_SHOT_ID) || player.level() != level || !player.isAlive()) {
            return;
        }
        // The target is chosen by raypickTargetForward at the scaled range with an unscaled 1.0
        // hit radius.
        Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.aimLook(player) : look.normalize();
        Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.35D)).add(0.0D, -0.18D, 0.0D);
        double range = BeastEvolutionService.scaleSignatureRange(player, SCORPION_VENOM_RANGE);
        Vec3 end = start.add(direction.scale(range));
        LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, SCORPION_VENOM_HIT_RADIUS);
        if (target != null) {
            end = target.getEyePosition();
        }
        level.playSound(null, start.x, start.y, start.z, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.82F, 0.66F);
        if (target == null) {
            return;
        }
        // A landed shot applies poison and slowness at amplifier 0, with ambient and particles off
        // and the icon shown, followed by a short hitstun. All three durations are scaled by
        // debuff scaling.
        if (hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, SCORPION_VENOM_DAMAGE), SOURCE_SCORPION)) {
            target.addEffect(new MobEffectInstance(MobEffects.POISON, BeastEvolutionService.scaleDebuffDuration(player, SCORPION_POISON_TICKS), 0, false, false, true), player);
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, BeastEvolutionService.scaleDebuffDuration(player, SCORPION_SLOW_TICKS), 0, false, false, true), player);
            BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, SCORPION_VENOM_HITSTUN_TICKS), SOURCE_SCORPION);
            Vec3 impact = target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D);
        }
    }

    /**
     * The charge pulses are spaced every 3 ticks, on 0, 3, 6, 9 and 12, and the release lands on
     * tick 13.
     */
    private static boolean useScorpionVenomPin(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = BeastHollowAbilitySupport.aimLook(player);
        playBeastAnimation(player, SCORPION_VENOM_PIN_ANIMATION, SCORPION_VENOM_PIN_ANIMATION_TICKS);
        castVfx(player, "scorpion_venom_pin", SCORPION_VENOM_PIN_RANGE);
        CombatControlService.lockMovement(player, SCORPION_VENOM_PIN_ANIMATION_TICKS, "scorpion_venom_pin_cast");
        CombatControlService.lockAbilities(player, SCORPION_VENOM_PIN_ANIMATION_TICKS);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 0.78F, 0.86F);
        for (int tick = 0; tick <= SCORPION_VENOM_PIN_WINDUP_TICKS; tick += 3) {
            final int delay = tick;
            KendoScheduler.runLater(level, delay, () -> emitScorpionCharge(level, player));
        }
        KendoScheduler.runLater(level, SCORPION_VENOM_PIN_WINDUP_TICKS, () -> releaseScorpionVenomPin(level, player, look));
        return true;
    }

    private static void releaseScorpionVenomPin(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (!isEligible(player, SCORPION_VENOM_PIN_ID) || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.aimLook(player) : look.normalize();
        double range = BeastEvolutionService.scaleSignatureRange(player, SCORPION_VENOM_PIN_RANGE);
        Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.34D)).add(0.0D, -0.16D, 0.0D);
        LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, SCORPION_VENOM_PIN_HIT_RADIUS));
        Vec3 end = target == null ? start.add(direction.scale(range)) : target.getEyePosition();
        level.playSound(null, start.x, start.y, start.z, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.78F, 0.92F);
        if (target == null) {
            return;
        }
        // The root and the slowness share one scaled duration, and amplifier 5 is Slowness VI.
        // Hitstun is capped at 10 ticks, so a 40-tick trap still stuns for only 10. The venom-pin
        // marker then lets Pincer Execution spend the pin for its marked version.
        if (hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, SCORPION_VENOM_PIN_DAMAGE), SOURCE_SCORPION_PIN)) {
            int trapTicks = BeastEvolutionService.scaleDebuffDuration(player, SCORPION_VENOM_PIN_ROOT_TICKS);
            CombatControlService.lockMovement(player, target, trapTicks, SOURCE_SCORPION_PIN);
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, trapTicks, SCORPION_VENOM_PIN_SLOW_AMPLIFIER, false, false, true), player);
            BeastHollowAbilitySupport.applyHitstun(player, target, Math.min(trapTicks, 10), SOURCE_SCORPION_PIN);
            setMarker(level, player, target, VENOM_PIN_MARK_OWNER_KEY, VENOM_PIN_MARK_UNTIL_KEY, BeastEvolutionService.scaleDebuffDuration(player, SCORPION_VENOM_PIN_MARK_TICKS));
            BeastHollowAbilitySupport.clearMobNavigation(target);
            Vec3 impact = target.position().add(0.0D, target.getBbHeight() * 0.50D, 0.0D);
        }
    }

    /**
     * There is no movement lock here, because the dash moves the player. dashStart is max(1, 9 -
     * 4) = 5, so pushes of 0.34 fire on ticks 5 to 8 and the strike lands on tick 9. The max keeps
     * the first dash off tick 0.
     */
    private static boolean useScorpionPincerExecution(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = BeastHollowAbilitySupport.flatLook(player);
        playBeastAnimation(player, SCORPION_PINCER_EXECUTION_ANIMATION, SCORPION_PINCER_EXECUTION_ANIMATION_TICKS);
        castVfx(player, "scorpion_pincer_execution", SCORPION_PINCER_RANGE);
        CombatControlService.lockAbilities(player, SCORPION_PINCER_EXECUTION_ANIMATION_TICKS);
        int dashStart = Math.max(1, SCORPION_PINCER_WINDUP_TICKS - SCORPION_PINCER_DASH_TICKS);
        for (int tick = dashStart; tick < SCORPION_PINCER_WINDUP_TICKS; tick++) {
            final int delay = tick;
            KendoScheduler.runLater(level, delay, () -> dashPlayer(level, player, look, 0.34D, ParticleTypes.WITCH));
        }
        KendoScheduler.runLater(level, SCORPION_PINCER_WINDUP_TICKS, () -> releaseScorpionPincerExecution(level, player, look));
        return true;
    }

    private static void releaseScorpionPincerExecution(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (!isEligible(player, SCORPION_PINCER_EXECUTION_ID) || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
        double range = BeastEvolutionService.scaleSignatureRange(player, SCORPION_PINCER_RANGE);
        LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, SCORPION_PINCER_HIT_RADIUS));
        level.playSound(null, player.getX(), player.getY() + player.getBbHeight() * 0.35D, player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.70F, 0.74F);
        if (target == null) {
            return;
        }
        // The marker is read before the hit, but it is consumed only after hitWithSignature
        // reports damage. A blocked or cancelled hit leaves the pin in place for another try.
        boolean marked = hasVenomPinMarker(level, player, target);
        float damage = BeastEvolutionService.applyBeastDamage(player, marked ? SCORPION_PINCER_MARKED_DAMAGE : SCORPION_PINCER_DAMAGE);
        if (!hitWithSignature(level, player, target, damage, SOURCE_SCORPION_PINCER)) {
            return;
        }
        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.48D, 0.0D);
        // The marked branch replaces knockback with a scaled root and hitstun of matching length,
        // plus a fresh 45-tick base poison. The unmarked branch uses the short hitstun and a 0.36
        // push instead.
        if (marked) {
            consumeVenomPinMarker(target);
            int control = BeastEvolutionService.scaleDebuffDuration(player, SCORPION_PINCER_MARKED_HARD_CC_TICKS);
            CombatControlService.lockMovement(player, target, control, SOURCE_SCORPION_PINCER);
            BeastHollowAbilitySupport.applyHitstun(player, target, control, SOURCE_SCORPION_PINCER);
            target.addEffect(new MobEffectInstance(MobEffects.POISON, BeastEvolutionService.scaleDebuffDuration(player, 45), 0, false, false, true), player);
            double radius = BeastEvolutionService.scaleSignatureArea(player, SCORPION_PINCER_BURST_RADIUS);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.78F, 0.58F);
        } else {
            BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, SCORPION_PINCER_HITSTUN_TICKS), SOURCE_SCORPION_PINCER);
            BeastHollowAbilitySupport.pushAway(player, target, SCORPION_PINCER_KNOCKBACK, 0.08D);
        }
        BeastHollowAbilitySupport.clearMobNavigation(target);
    }

    /**
     * The release task takes no look vector, so both the pick and the miss endpoint use the aim at
     * release time rather than at cast.
     */
    private static boolean useMosquitoSiphon(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = BeastHollowAbilitySupport.aimLook(player);
        playBeastAnimation(player, MOSQUITO_SIPHON_ANIMATION, MOSQUITO_SIPHON_ANIMATION_TICKS);
        castVfx(player, "mosquito_siphon", MOSQUITO_SIPHON_RANGE);
        CombatControlService.lockMovement(player, MOSQUITO_SIPHON_ANIMATION_TICKS, "mosquito_siphon_cast");
        CombatControlService.lockAbilities(player, MOSQUITO_SIPHON_ANIMATION_TICKS);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEE_LOOP, SoundSource.PLAYERS, 0.38F, 1.35F);
        for (int tick = 0; tick <= MOSQUITO_SIPHON_WINDUP_TICKS; tick += 2) {
            final int delay = tick;
            KendoScheduler.runLater(level, delay, () -> emitMosquitoCharge(level, player, look));
        }
        KendoScheduler.runLater(level, MOSQUITO_SIPHON_WINDUP_TICKS, () -> releaseMosquitoSiphon(level, player));
        return true;
    }

    private static void releaseMosquitoSiphon(ServerLevel level, ServerPlayer player) {
        if (!isEligible(player, MOSQUITO_SIPHON_ID) || player.level() != level || !player.isAlive()) {
            return;
        }
        LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, BeastEvolutionService.scaleSignatureRange(player, MOSQUITO_SIPHON_RANGE), MOSQUITO_SIPHON_HIT_RADIUS);
        Vec3 start = player.getEyePosition(1.0F);
        Vec3 end = target == null ? start.add(BeastHollowAbilitySupport.aimLook(player).scale(BeastEvolutionService.scaleSignatureRange(player, MOSQUITO_SIPHON_RANGE))) : target.getEyePosition();
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.70F, 1.28F);
        if (target == null) {
            return;
        }
        // The main hit heals a fixed base of 6.16 through the siphon-heal scaler, independent of
        // the damage dealt.
        if (hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, MOSQUITO_SIPHON_DAMAGE), SOURCE_MOSQUITO)) {
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, BeastEvolutionService.scaleDebuffDuration(player, MOSQUITO_WEAKEN_TICKS), 0, false, false, true), player);
            BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, MOSQUITO_SIPHON_HITSTUN_TICKS), SOURCE_MOSQUITO);
            player.heal(BeastEvolutionService.scaleDirectSiphonHeal(player, Math.max(1.0F, 6.16F)));
            // When the evolution service gives a positive spill radius, every other living,
            // non-spectator, non-allied entity within that inflation of the first target's box
            // takes half the beast-scaled siphon damage. Each landed spill hit heals a base of
            // 3.08. Only this move filters out the caster's allies.
            double spill = BeastEvolutionService.getMosquitoSiphonAoeRadius(player);
            if (spill > 0.0D) {
                LivingEntity first = target;
                for (LivingEntity near : CombatGeometry.livingEntities(level, player, first.getBoundingBox().inflate(spill), entity -> entity != player && entity != first && entity.isAlive() && !entity.isSpectator() && !entity.isAlliedTo(player))) {
                    if (hitWithSignature(level, player, near, BeastEvolutionService.applyBeastDamage(player, MOSQUITO_SIPHON_DAMAGE) * 0.5F, SOURCE_MOSQUITO)) {
                        player.heal(BeastEvolutionService.scaleDirectSiphonHeal(player, Math.max(0.5F, 3.08F)));
                    }
                }
            }
            Vec3 impact = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        }
    }

    private static boolean useMosquitoBloodScentNeedle(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = BeastHollowAbilitySupport.aimLook(player);
        playBeastAnimation(player, MOSQUITO_BLOOD_SCENT_NEEDLE_ANIMATION, MOSQUITO_BLOOD_SCENT_NEEDLE_ANIMATION_TICKS);
        castVfx(player, "mosquito_blood_scent", MOSQUITO_BLOOD_SCENT_NEEDLE_RANGE);
        CombatControlService.lockMovement(player, MOSQUITO_BLOOD_SCENT_NEEDLE_ANIMATION_TICKS, "mosquito_blood_scent_cast");
        CombatControlService.lockAbilities(player, MOSQUITO_BLOOD_SCENT_NEEDLE_ANIMATION_TICKS);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEE_LOOP, SoundSource.PLAYERS, 0.34F, 1.7F);
        for (int tick = 0; tick <= MOSQUITO_BLOOD_SCENT_NEEDLE_WINDUP_TICKS; tick += 2) {
            final int delay = tick;
            KendoScheduler.runLater(level, delay, () -> emitMosquitoCharge(level, player, look));
        }
        KendoScheduler.runLater(level, MOSQUITO_BLOOD_SCENT_NEEDLE_WINDUP_TICKS, () -> releaseMosquitoBloodScentNeedle(level, player, look));
        return true;
    }

    /**
     * A landed needle applies weakness for a base of 70 ticks and glowing for 95. It then sets the
     * blood-scent marker that Swarm Pierce consumes, whose base 110 ticks outlast the glow.
     */
    private static void releaseMosquitoBloodScentNeedle(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (!isEligible(player, MOSQUITO_BLOOD_SCENT_NEEDLE_ID) || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.aimLook(player) : look.normalize();
        double range = BeastEvolutionService.scaleSignatureRange(player, MOSQUITO_BLOOD_SCENT_NEEDLE_RANGE);
        Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.30D)).add(0.0D, -0.08D, 0.0D);
        LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, MOSQUITO_BLOOD_SCENT_NEEDLE_HIT_RADIUS));
        Vec3 end = target == null ? start.add(direction.scale(range)) : target.getEyePosition();
        level.playSound(null, start.x, start.y, start.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.58F, 1.66F);
        if (target == null) {
            return;
        }
        if (hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, MOSQUITO_BLOOD_SCENT_NEEDLE_DAMAGE), SOURCE_MOSQUITO_BLOOD_SCENT)) {
            BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, MOSQUITO_BLOOD_SCENT_NEEDLE_HITSTUN_TICKS), SOURCE_MOSQUITO_BLOOD_SCENT);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, BeastEvolutionService.scaleDebuffDuration(player, 70), 0, false, false, true), player);
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, BeastEvolutionService.scaleDebuffDuration(player, MOSQUITO_BLOOD_SCENT_REVEAL_TICKS), 0, false, false, true), player);
            setMarker(level, player, target, BLOOD_SCENT_MARK_OWNER_KEY, BLOOD_SCENT_MARK_UNTIL_KEY, BeastEvolutionService.scaleDebuffDuration(player, MOSQUITO_BLOOD_SCENT_MARK_TICKS));
            BeastHollowAbilitySupport.clearMobNavigation(target);
            Vec3 impact = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        }
    }

    /**
     * dashStart is max(1, 7 - 5) = 2, so five pushes of 0.48 fire on ticks 2 to 6 before the
     * strike on tick 7.
     */
    private static boolean useMosquitoSwarmPierce(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = BeastHollowAbilitySupport.flatLook(player);
        playBeastAnimation(player, MOSQUITO_SWARM_PIERCE_ANIMATION, MOSQUITO_SWARM_PIERCE_ANIMATION_TICKS);
        castVfx(player, "mosquito_swarm_pierce", MOSQUITO_SWARM_PIERCE_RANGE);
        CombatControlService.lockAbilities(player, MOSQUITO_SWARM_PIERCE_ANIMATION_TICKS);
        int dashStart = Math.max(1, MOSQUITO_SWARM_PIERCE_WINDUP_TICKS - MOSQUITO_SWARM_PIERCE_DASH_TICKS);
        for (int tick = dashStart; tick < MOSQUITO_SWARM_PIERCE_WINDUP_TICKS; tick++) {
            final int delay = tick;
            KendoScheduler.runLater(level, delay, () -> dashPlayer(level, player, look, 0.48D, ParticleTypes.CRIT));
        }
        KendoScheduler.runLater(level, MOSQUITO_SWARM_PIERCE_WINDUP_TICKS, () -> releaseMosquitoSwarmPierce(level, player, look));
        return true;
    }

    private static void releaseMosquitoSwarmPierce(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (!isEligible(player, MOSQUITO_SWARM_PIERCE_ID) || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
        double range = BeastEvolutionService.scaleSignatureRange(player, MOSQUITO_SWARM_PIERCE_RANGE);
        LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, MOSQUITO_SWARM_PIERCE_HIT_RADIUS));
        level.playSound(null, player.getX(), player.getY() + player.getBbHeight() * 0.48D, player.getZ(), SoundEvents.BEE_STING, SoundSource.PLAYERS, 0.72F, 1.28F);
        if (target == null) {
            return;
        }
        boolean marked = hasBloodScentMarker(level, player, target);
        float damage = BeastEvolutionService.applyBeastDamage(player, marked ? MOSQUITO_SWARM_PIERCE_MARKED_DAMAGE : MOSQUITO_SWARM_PIERCE_DAMAGE);
        if (!hitWithSignature(level, player, target, damage, SOURCE_MOSQUITO_SWARM_PIERCE)) {
            return;
        }
        if (marked) {
            consumeBloodScentMarker(target);
        }
        BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, MOSQUITO_SWARM_PIERCE_HITSTUN_TICKS), SOURCE_MOSQUITO_SWARM_PIERCE);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, BeastEvolutionService.scaleDebuffDuration(player, marked ? 85 : MOSQUITO_WEAKEN_TICKS), marked ? 1 : 0, false, false, true), player);
        // The heal is a share of the final damage with a floor of 1. At 38 damage unmarked it is
        // 4.94, and at 55 damage marked it is 13.2, before the siphon-heal scaler.
        float heal = Math.max(1.0F, damage * (marked ? MOSQUITO_SWARM_PIERCE_MARKED_HEAL_MULTIPLIER : MOSQUITO_SWARM_PIERCE_HEAL_MULTIPLIER));
        player.heal(BeastEvolutionService.scaleDirectSiphonHeal(player, heal));
        // With the winged-hunter upgrade, consuming a marker also adds a 0.7 horizontal
        // follow-through push to the caster.
        if (marked && BeastEvolutionService.hasMosquitoWingedHunter(player)) {
            player.setDeltaMovement(player.getDeltaMovement().add(direction.x * 0.7D, 0.08D, direction.z * 0.7D));
            player.hurtMarked = true;
        }
        BeastHollowAbilitySupport.clearMobNavigation(target);
        Vec3 impact = target.position().add(0.0D, target.getBbHeight() * 0.54D, 0.0D);
    }

    /**
     * No castVfx call is made here; the cero charge effect covers the windup. With the
     * monolith-frame upgrade, the caster is braced for 8 ticks.
     */
    private static boolean useCyclopsEyeBurst(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = BeastHollowAbilitySupport.aimLook(player);
        playBeastAnimation(player, CYCLOPS_EYE_BURST_ANIMATION, CYCLOPS_EYE_BURST_ANIMATION_TICKS);
        if (BeastEvolutionService.hasCyclopsMonolithFrame(player)) {
            HollowBrace.brace(player, 8);
        }
        CombatControlService.lockMovement(player, CYCLOPS_EYE_BURST_ANIMATION_TICKS, "cyclops_eye_burst_cast");
        CombatControlService.lockAbilities(player, CYCLOPS_EYE_BURST_ANIMATION_TICKS);
        level.playSound(null, player.getX(), player.getY() + player.getEyeHeight(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.62F, 1.55F);
        for (int tick = 0; tick <= CYCLOPS_EYE_BURST_WINDUP_TICKS; tick += 2) {
            final int delay = tick;
            KendoScheduler.runLater(level, delay, () -> emitCyclopsCharge(level, player, look));
        }
        CeroVfx.charge(player, CeroStyle.CYCLOPS_EYE_BURST, player.getEyePosition(1.0F).add(look.scale(0.2)), look, CYCLOPS_EYE_BURST_WINDUP_TICKS, 1.0F);
        // The pulse delays are the windup plus each entry, so with an 8-tick windup the three
        // pulses fire on ticks 16, 24 and 32. Each pulse re-picks its target with the current aim
        // and draws its own styled beam.
        int[] impactTicks = new int[]{CYCLOPS_EYE_BURST_WINDUP_TICKS, CYCLOPS_EYE_BURST_WINDUP_TICKS + 8, CYCLOPS_EYE_BURST_WINDUP_TICKS + 16};
        for (int impactTick : impactTicks) {
            KendoScheduler.runLater(level, CYCLOPS_EYE_BURST_WINDUP_TICKS + impactTick, () -> releaseCyclopsPulse(level, player, look));
        }
        return true;
    }

    /**
     * Each pulse draws the beam to the target's eyes or to full range, then hits independently.
     * One cast can therefore strike up to three different targets.
     */
    private static void releaseCyclopsPulse(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (!isEligible(player, CYCLOPS_EYE_BURST_ID) || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.aimLook(player) : look.normalize();
        Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.18D));
        LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, BeastEvolutionService.scaleSignatureRange(player, CYCLOPS_EYE_BURST_RANGE), CYCLOPS_EYE_BURST_HIT_RADIUS);
        Vec3 end = target == null ? start.add(direction.scale(BeastEvolutionService.scaleSignatureRange(player, CYCLOPS_EYE_BURST_RANGE))) : target.getEyePosition();
        CeroSkills.showStyled(player, CeroStyle.CYCLOPS_EYE_BURST, start, end.subtract(start).normalize(), start.distanceTo(end), 0, 1.0F);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.70F, 0.72F);
        if (target == null) {
            return;
        }
        if (hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, CYCLOPS_EYE_BURST_DAMAGE), SOURCE_CYCLOPS)) {
            BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_HITSTUN_TICKS), SOURCE_CYCLOPS);
            Vec3 impact = target.position().add(0.0D, target.getBbHeight() * 0.48D, 0.0D);
        }
    }

    // Beam entity of each player channeling Ocular Lock, moved along with the aim on every sample tick.
    private static final Map<UUID, CeroEntity> OCULAR_BEAMS = new HashMap<>();

    /**
     * lockTicks is 12 + 50 + 4 = 66, so the caster stays locked and braced slightly past the last
     * channel sample on tick 62. The aim is read immediately for the charge effects, so all of
     * them use the cast-time look even though each loop iteration reads it again.
     */
    @SuppressWarnings("unused")
    private static boolean useCyclopsOcularLock(ServerPlayer player) {
        ServerLevel level = player.level();
        int lockTicks = CYCLOPS_OCULAR_LOCK_WINDUP_TICKS + CYCLOPS_OCULAR_LOCK_CHANNEL_TICKS + 4;
        playBeastAnimation(player, CYCLOPS_OCULAR_LOCK_ANIMATION, lockTicks);
        if (BeastEvolutionService.hasCyclopsMonolithFrame(player)) {
            HollowBrace.brace(player, lockTicks);
        }
        CombatControlService.lockAbilities(player, lockTicks);
        CombatControlService.lockMovement(player, lockTicks, SOURCE_CYCLOPS_OCULAR_LOCK);
        level.playSound(null, player.getX(), player.getY() + player.getEyeHeight(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.50F, 1.56F);
        for (int tick = 0; tick <= CYCLOPS_OCULAR_LOCK_WINDUP_TICKS; tick += 2) {
            final int delay = tick;
            Vec3 look = BeastHollowAbilitySupport.aimLook(player);
            KendoScheduler.runLater(level, delay, () -> emitCyclopsCharge(level, player, look));
        }
        Vec3 lockLook = BeastHollowAbilitySupport.aimLook(player);
        CeroVfx.charge(player, CeroStyle.CYCLOPS_OCULAR_LOCK, player.getEyePosition(1.0F).add(lockLook.scale(0.2)), lockLook, CYCLOPS_OCULAR_LOCK_WINDUP_TICKS, 1.0F);
        // This loop schedules 26 samples at elapsed 0, 2, ..., 50, on game ticks 12 to 62 after
        // the cast. Each sample re-aims at the player's current look, so the beam tracks the
        // caster.
        for (int tick = 0; tick <= CYCLOPS_OCULAR_LOCK_CHANNEL_TICKS; tick += CYCLOPS_OCULAR_LOCK_SAMPLE_INTERVAL_TICKS) {
            final int elapsed = tick;
            KendoScheduler.runLater(level, CYCLOPS_OCULAR_LOCK_WINDUP_TICKS + elapsed, () -> tickCyclopsOcularLock(level, player, elapsed));
        }
        return true;
    }

    /**
     * Samples that find the caster ineligible, in another level or dead simply return, and later
     * samples still run and check again.
     */
    private static void tickCyclopsOcularLock(ServerLevel level, ServerPlayer player, int elapsedTicks) {
        if (!isEligible(player, CYCLOPS_OCULAR_LOCK_ID) || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 direction = BeastHollowAbilitySupport.aimLook(player);
        Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.18D));
        double range = BeastEvolutionService.scaleSignatureRange(player, CYCLOPS_OCULAR_LOCK_RANGE);
        LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, CYCLOPS_OCULAR_LOCK_HIT_RADIUS));
        Vec3 end = target == null ? start.add(direction.scale(range)) : target.getEyePosition();
        Vec3 aim = end.subtract(start).lengthSqr() < 1.0E-6 ? direction : end.subtract(start).normalize();
        // The first sample spawns the beam entity with a 52-tick life and stores it under the
        // caster's UUID. Each later sample moves that stored entity to the new start and aim.
        if (elapsedTicks == 0) {
            OCULAR_BEAMS.put(player.getUUID(), CeroVfx.beam(player, CeroStyle.CYCLOPS_OCULAR_LOCK, start, aim, range, CYCLOPS_OCULAR_LOCK_CHANNEL_TICKS + 2, 0, 1.0F));
        } else {
            CeroVfx.follow(OCULAR_BEAMS.get(player.getUUID()), start, aim);
        }
        // The condition is true only on the last sample, elapsed 50, because 52 exceeds 50. That
        // removes the map entry after the final follow.
        if (elapsedTicks + CYCLOPS_OCULAR_LOCK_SAMPLE_INTERVAL_TICKS > CYCLOPS_OCULAR_LOCK_CHANNEL_TICKS) {
            OCULAR_BEAMS.remove(player.getUUID());
        }
        if (elapsedTicks == 0 || elapsedTicks % CYCLOPS_OCULAR_LOCK_PULSE_TICKS == 0) {
            level.playSound(null, start.x, start.y, start.z, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.36F, 1.60F);
        }
        // Damage lands only on pulse samples, and a sample that misses simply skips its pulse.
        // Each landed pulse reapplies slowness II and mining fatigue and refreshes the ocular-lock
        // marker for a base of 140 ticks.
        if (target == null || elapsedTicks % CYCLOPS_OCULAR_LOCK_PULSE_TICKS != 0) {
            return;
        }
        if (!hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, CYCLOPS_OCULAR_LOCK_DAMAGE_PER_PULSE), SOURCE_CYCLOPS_OCULAR_LOCK)) {
            return;
        }
        BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_OCULAR_LOCK_HITSTUN_TICKS), SOURCE_CYCLOPS_OCULAR_LOCK);
        int controlTicks = BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_OCULAR_LOCK_CONTROL_TICKS);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, controlTicks, 1, false, false, true), player);
        target.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, controlTicks, 0, false, false, true), player);
        setMarker(level, player, target, OCULAR_LOCK_MARK_OWNER_KEY, OCULAR_LOCK_MARK_UNTIL_KEY, BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_OCULAR_LOCK_MARK_TICKS));
        BeastHollowAbilitySupport.clearMobNavigation(target);
        Vec3 impact = target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D);
    }

    /**
     * lockTicks is 22 + 14 = 36, matching the animation length. The monolith brace lasts only
     * through the 22-tick windup, while the locks last the full 36.
     */
    private static boolean useCyclopsFocusedCero(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = BeastHollowAbilitySupport.aimLook(player);
        int lockTicks = CYCLOPS_FOCUSED_CERO_WINDUP_TICKS + 14;
        playBeastAnimation(player, CYCLOPS_FOCUSED_CERO_ANIMATION, lockTicks);
        if (BeastEvolutionService.hasCyclopsMonolithFrame(player)) {
            HollowBrace.brace(player, CYCLOPS_FOCUSED_CERO_WINDUP_TICKS);
        }
        CombatControlService.lockAbilities(player, lockTicks);
        CombatControlService.lockMovement(player, lockTicks, SOURCE_CYCLOPS_FOCUSED_CERO);
        level.playSound(null, player.getX(), player.getY() + player.getEyeHeight(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.58F, 1.20F);
        for (int tick = 0; tick < CYCLOPS_FOCUSED_CERO_WINDUP_TICKS; tick += 2) {
            final int delay = tick;
            KendoScheduler.runLater(level, delay, () -> emitCyclopsCharge(level, player, look));
        }
        CeroVfx.charge(player, CeroStyle.CYCLOPS_FOCUSED, player.getEyePosition(1.0F).add(look.scale(0.22)), look, CYCLOPS_FOCUSED_CERO_WINDUP_TICKS, 1.0F);
        KendoScheduler.runLater(level, CYCLOPS_FOCUSED_CERO_WINDUP_TICKS, () -> releaseCyclopsFocusedCero(level, player, look));
        return true;
    }

    /**
     * Blocks are traced only when no entity was picked. The beam ends at the target's eyes, the
     * first block hit, or full range, in that order of preference.
     */
    private static void releaseCyclopsFocusedCero(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (!isEligible(player, CYCLOPS_FOCUSED_CERO_ID) || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.aimLook(player) : look.normalize();
        double range = BeastEvolutionService.scaleSignatureRange(player, CYCLOPS_FOCUSED_CERO_RANGE);
        Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.22D));
        LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, CYCLOPS_FOCUSED_CERO_HIT_RADIUS));
        Vec3 blockHit = target == null ? MoveDestruction.firstBlock(level, player, start, direction, range) : null;
        Vec3 end = target != null ? target.getEyePosition() : blockHit != null ? blockHit : start.add(direction.scale(range));
        // The beam width is the ratio of the scaled hit radius to the base radius. If area scaling
        // yields 1.14 from 0.95, the beam is drawn at 1.2 times normal size.
        CeroSkills.showStyled(player, CeroStyle.CYCLOPS_FOCUSED, start, end.subtract(start).normalize(), start.distanceTo(end), 0, (float) (BeastEvolutionService.scaleSignatureArea(player, CYCLOPS_FOCUSED_CERO_HIT_RADIUS) / CYCLOPS_FOCUSED_CERO_HIT_RADIUS));
        level.playSound(null, start.x, start.y, start.z, BleachSounds.CERO_BASIC.get(), SoundSource.PLAYERS, 0.92F, 0.78F);
        if (target == null) {
            // Terrain is bored only when the beam stopped on a block with no entity hit, and a
            // clear miss does nothing more.
            if (blockHit != null) {
                MoveDestruction.beamImpact(level, player, "beast_focused_cero_bore", level.getGameTime(), start, direction, range, 0.9D, 2.5D, 1.8D);
            }
            return;
        }
        applyCyclopsFocusedCero(level, player, target, direction);
    }

    /**
     * Marked hits deal 85 base instead of 60, consume the ocular-lock marker, and apply root and
     * hitstun for a base of 16 ticks. They also set off the shockwave around the target before the
     * knockback is applied.
     */
    private static void applyCyclopsFocusedCero(ServerLevel level, ServerPlayer player, LivingEntity target, Vec3 direction) {
        boolean marked = hasOcularLockMarker(level, player, target);
        float damage = BeastEvolutionService.applyBeastDamage(player, marked ? CYCLOPS_FOCUSED_CERO_MARKED_DAMAGE : CYCLOPS_FOCUSED_CERO_DAMAGE);
        if (!hitWithSignature(level, player, target, damage, SOURCE_CYCLOPS_FOCUSED_CERO)) {
            return;
        }
        if (marked) {
            consumeOcularLockMarker(target);
            int control = BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_FOCUSED_CERO_MARKED_HARD_CC_TICKS);
            CombatControlService.lockMovement(player, target, control, SOURCE_CYCLOPS_FOCUSED_CERO);
            BeastHollowAbilitySupport.applyHitstun(player, target, control, SOURCE_CYCLOPS_FOCUSED_CERO);
            applyCyclopsFocusedShockwave(level, player, target, direction);
        } else {
            BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_FOCUSED_CERO_HITSTUN_TICKS), SOURCE_CYCLOPS_FOCUSED_CERO);
        }
        // Knockback uses the flattened beam direction, and away-from-caster is used only when that
        // direction is zero length. Horizontal velocity is replaced, and vertical velocity is
        // raised to a floor of 0.16 if marked or 0.10 if not.
        Vec3 push = direction.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.horizontalAway(player, target) : new Vec3(direction.x, 0.0D, direction.z).normalize();
        double strength = marked ? CYCLOPS_FOCUSED_CERO_MARKED_KNOCKBACK : CYCLOPS_FOCUSED_CERO_KNOCKBACK;
        target.setDeltaMovement(push.x * strength, Math.max(target.getDeltaMovement().y, marked ? 0.16D : 0.10D), push.z * strength);
        target.hurtMarked = true;
        BeastHollowAbilitySupport.clearMobNavigation(target);
        Vec3 impact = target.position().add(0.0D, target.getBbHeight() * 0.48D, 0.0D);
    }

    /**
     * The prism-lens upgrade widens the shockwave by 1.25, taking 3.0 to 3.75 before area scaling.
     * It also raises the damage share from 0.40 to 0.55 of the unmarked 60 base, giving 24 or 33
     * before the beast modifier. The shockwave does not use the 85 marked value.
     */
    private static void applyCyclopsFocusedShockwave(ServerLevel level, ServerPlayer player, LivingEntity mainTarget, Vec3 direction) {
        double radius = BeastEvolutionService.scaleSignatureArea(player, CYCLOPS_FOCUSED_CERO_SHOCKWAVE_RADIUS * (BeastEvolutionService.hasCyclopsPrismLens(player) ? 1.25D : 1.0D));
        Vec3 center = mainTarget.position().add(0.0D, mainTarget.getBbHeight() * 0.48D, 0.0D);
        AABB box = mainTarget.getBoundingBox().inflate(radius, 1.70D, radius);
        float shockDamage = BeastEvolutionService.applyBeastDamage(player, CYCLOPS_FOCUSED_CERO_DAMAGE * (BeastEvolutionService.hasCyclopsPrismLens(player) ? 0.55F : CYCLOPS_FOCUSED_CERO_SHOCKWAVE_DAMAGE_MULTIPLIER));
        // The terrain impact radius is 0.8 of the shockwave radius clamped to between 2.0 and 3.2,
        // so a 3.0 radius gives 2.4.
        MoveDestruction.impact(level, player, "beast_focused_cero", level.getGameTime(), center, Math.max(2.0D, Math.min(3.2D, radius * 0.80D)), 2);
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, box, entity -> entity != mainTarget && entity != player && entity.isAlive() && !entity.isSpectator())) {
            Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.48D, 0.0D);
            // A target counts when its center is within the radius plus 0.45 of its width from the
            // impact point. Multipart entities use a sphere test against their regions instead.
            boolean inRadius = CombatGeometry.multipart(target) ? CombatGeometry.intersectsSphere(target, center, radius) : targetCenter.distanceTo(center) <= radius + target.getBbWidth() * 0.45D;
            if (!inRadius) {
                continue;
            }
            // Visibility is checked from the caster's eyes, so a target behind cover from the
            // caster is spared even when it stands next to the impact.
            if (!(CombatGeometry.multipart(target) ? CombatGeometry.visible(player.level(), player, player.getEyePosition(), CombatGeometry.aimPoint(target, player.getEyePosition())) : player.hasLineOfSight(target))) {
                continue;
            }
            if (hitWithSignature(level, player, target, shockDamage, SOURCE_CYCLOPS_FOCUSED_CERO)) {
                BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_FOCUSED_CERO_SHOCKWAVE_HITSTUN_TICKS), SOURCE_CYCLOPS_FOCUSED_CERO);
                BeastHollowAbilitySupport.pushAway(player, target, 0.42D, 0.08D);
            }
        }
    }

    /**
     * Every signature hit in this class goes through here. The blow is opened on the target before
     * damage, and the hit is recorded for the evolution service only when damage actually applied.
     * The boolean it returns gates all follow-up effects.
     */
    private static boolean hitWithSignature(ServerLevel level, ServerPlayer player, LivingEntity target, float damage, String abilityId) {
        BeastEvolutionService.beginSignatureBlow(target);
        boolean hurt = BeastHollowAbilitySupport.hurt(level, player, target, damage);
        if (hurt) {
            BeastEvolutionService.recordSignatureHit(player, target, abilityId);
        }
        return hurt;
    }

    /**
     * A separate 1.2-radius pick, used only to aim the cast effect. The actual strike picks its
     * own target again at release.
     */
    private static void castVfx(ServerPlayer player, String effect, double range) {
        LivingEntity aim = BeastHollowAbilitySupport.raypickTargetForward(player, BeastEvolutionService.scaleSignatureRange(player, range), 1.2D);
        HollowVfx.ability(player, effect, aim, null);
    }

    /**
     * Sends the animation to the caster and everyone tracking them, then forces an arm swing.
     */
    private static void playBeastAnimation(ServerPlayer player, String animation, int durationTicks) {
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, animation, durationTicks, false, 1.0F);
        AbilityUtils.forceSwing(player);
    }

    private static void emitMindlessCharge(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (player == null || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 pos = player.position().add(look.normalize().scale(0.7D)).add(0.0D, 0.18D, 0.0D);
    }

    private static void emitMindlessSlamCharge(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (player == null || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
        Vec3 pos = player.position().add(direction.scale(0.65D)).add(0.0D, 0.12D, 0.0D);
    }

    private static void emitScorpionCharge(ServerLevel level, ServerPlayer player) {
        if (player == null || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 pos = player.getEyePosition(1.0F).add(0.0D, -0.25D, 0.0D);
    }

    private static void emitMosquitoCharge(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (player == null || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 pos = player.getEyePosition(1.0F).add(look.normalize().scale(0.35D));
    }

    private static void emitCyclopsCharge(ServerLevel level, ServerPlayer player, Vec3 look) {
        if (player == null || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 pos = player.getEyePosition(1.0F).add(look.normalize().scale(0.20D));
    }

    /**
     * The push is added each scheduled tick: 0.34 per tick for four ticks gives Pincer Execution
     * about 1.36 of added horizontal speed, plus 0.02 upward per tick.
     */
    private static void dashPlayer(ServerLevel level, ServerPlayer player, Vec3 look, double step, ParticleOptions particle) {
        if (level == null || player == null || player.level() != level || !player.isAlive()) {
            return;
        }
        Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
        player.setDeltaMovement(player.getDeltaMovement().add(direction.x * step, 0.02D, direction.z * step));
        player.hurtMarked = true;
        Vec3 pos = player.position().add(direction.scale(0.45D)).add(0.0D, 0.20D, 0.0D);
    }

    /**
     * Flat 2D test that ignores height. A zero-length horizontal direction or a non-positive range
     * always fails.
     */
    private static boolean isInsideForwardCone(Vec3 origin, Vec3 direction, Vec3 point, double range, double minDot) {
        if (origin == null || direction == null || point == null || range <= 0.0D) {
            return false;
        }
        Vec3 forward = new Vec3(direction.x, 0.0D, direction.z);
        if (forward.lengthSqr() < 1.0E-6) {
            return false;
        }
        forward = forward.normalize();
        Vec3 offset = point.subtract(origin);
        Vec3 flat = new Vec3(offset.x, 0.0D, offset.z);
        double distance = flat.length();
        // Points beyond range fail. A point at the origin itself is accepted without an angle
        // test, since it has no direction to compare.
        if (distance > range || distance < 1.0E-6) {
            return distance <= range;
        }
        return flat.normalize().dot(forward) >= minDot;
    }


    /**
     * Nothing is stored for zero or negative durations. The expiry is an absolute game time, so
     * with the game time at 1000 and 90 ticks, the stored expiry is 1090.
     */
    @SuppressWarnings("SameParameterValue")
    private static void setMarker(ServerLevel level, ServerPlayer player, LivingEntity target, String ownerKey, String untilKey, int ticks) {
        if (level == null || player == null || target == null || ticks <= 0) {
            return;
        }
        target.getPersistentData().putString(ownerKey, player.getUUID().toString());
        target.getPersistentData().putLong(untilKey, level.getGameTime() + ticks);
    }

    /**
     * Only a marker owned by this caster counts, so one player's pin never empowers another's
     * execution.
     */
    @SuppressWarnings("SameParameterValue")
    private static boolean hasMarker(ServerLevel level, ServerPlayer player, LivingEntity target, String ownerKey, String untilKey) {
        if (level == null || player == null || target == null) {
            return false;
        }
        String owner = target.getPersistentData().getStringOr(ownerKey, "");
        if (!player.getUUID().toString().equals(owner)) {
            return false;
        }
        long until = target.getPersistentData().getLongOr(untilKey, 0L);
        // The marker is still valid on its expiry tick; with an expiry of 1090 it reads true at
        // 1090 and is cleared at 1091. Expired markers are removed lazily here, and only when
        // their owner checks them.
        if (until < level.getGameTime()) {
            clearMarker(target, ownerKey, untilKey);
            return false;
        }
        return true;
    }

    /**
     * Removes both keys together, so a marker never keeps an owner without an expiry or the
     * reverse.
     */
    private static void clearMarker(LivingEntity target, String ownerKey, String untilKey) {
        if (target == null) {
            return;
        }
        target.getPersistentData().remove(ownerKey);
        target.getPersistentData().remove(untilKey);
    }

    /**
     * The pin marker is set by Venom Pin and read by Pincer Execution.
     */
    private static boolean hasVenomPinMarker(ServerLevel level, ServerPlayer player, LivingEntity target) {
        return hasMarker(level, player, target, VENOM_PIN_MARK_OWNER_KEY, VENOM_PIN_MARK_UNTIL_KEY);
    }

    private static void consumeVenomPinMarker(LivingEntity target) {
        clearMarker(target, VENOM_PIN_MARK_OWNER_KEY, VENOM_PIN_MARK_UNTIL_KEY);
    }

    /**
     * The blood-scent marker is set by Blood Scent Needle and read by Swarm Pierce.
     */
    private static boolean hasBloodScentMarker(ServerLevel level, ServerPlayer player, LivingEntity target) {
        return hasMarker(level, player, target, BLOOD_SCENT_MARK_OWNER_KEY, BLOOD_SCENT_MARK_UNTIL_KEY);
    }

    private static void consumeBloodScentMarker(LivingEntity target) {
        clearMarker(target, BLOOD_SCENT_MARK_OWNER_KEY, BLOOD_SCENT_MARK_UNTIL_KEY);
    }

    /**
     * The ocular-lock marker is refreshed by Ocular Lock pulses and read by Focused Cero.
     */
    private static boolean hasOcularLockMarker(ServerLevel level, ServerPlayer player, LivingEntity target) {
        return hasMarker(level, player, target, OCULAR_LOCK_MARK_OWNER_KEY, OCULAR_LOCK_MARK_UNTIL_KEY);
    }

    private static void consumeOcularLockMarker(LivingEntity target) {
        clearMarker(target, OCULAR_LOCK_MARK_OWNER_KEY, OCULAR_LOCK_MARK_UNTIL_KEY);
    }

    /**
     * The maw-grip marker is set by Crushing Grab and read by Ravenous Slam.
     */
    private static boolean hasMawGripMarker(ServerLevel level, ServerPlayer player, LivingEntity target) {
        return hasMarker(level, player, target, MAW_GRIP_MARK_OWNER_KEY, MAW_GRIP_MARK_UNTIL_KEY);
    }

    private static void consumeMawGripMarker(LivingEntity target) {
        clearMarker(target, MAW_GRIP_MARK_OWNER_KEY, MAW_GRIP_MARK_UNTIL_KEY);
    }

    /**
     * The steps run in order: strip double quotes, trim, lowercase, drop the prefix up to the
     * first colon when text follows it, then turn spaces into underscores. "x:Beast Mosquito
     * Siphon" becomes "beast_mosquito_siphon", while a trailing colon such as "beast:" keeps the
     * colon. A space right after the colon, as in "x: foo", becomes a leading underscore.
     */
    private static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
        int colon = value.indexOf(':');
        if (colon >= 0 && colon < value.length() - 1) {
            value = value.substring(colon + 1);
        }
        return value.replace(' ', '_');
    }


    /**
     * requiredPhase and form are carried for callers; this class only reads id, title and
     * implemented.
     */
    public record AbilityInfo(String id, String title, String form, int requiredPhase, boolean implemented) {
    }
}
