/*
 * Resolves every Kido spell on the server. tryUse and castHeld normalize a spell id, pay its rei
 * cost through spend and run that spell's method. Each spell method plays cues, records target
 * positions and schedules its hits, pulls, binds and terrain cuts through KendoScheduler.runLater
 * at fixed tick offsets, and most of those delayed tasks re-check the caster and target before
 * acting. Spells that span several calls keep state between them: Horin and the Kuyo combo in
 * in-memory maps keyed by caster UUID; Fushibi, Enkosen, Tozansho, Danku and the Hyapporankan
 * hover in the entity's persistent data. In both cases a serial or end tick stamped at cast lets a
 * newer cast make older scheduled tasks return early. The damage and knockback event handlers read
 * the same tags to cancel hits on trapped, warded or shielded entities.
 */
package net.mcreator.bleachcraft.ability.kido.spells;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.kido.KidoAim;
import net.mcreator.bleachcraft.ability.kido.KidoBakudoHit;
import net.mcreator.bleachcraft.ability.kido.KidoCues;
import net.mcreator.bleachcraft.ability.kido.KidoDamageScaling;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.DodgeRule;
import net.mcreator.bleachcraft.combat.MoveScale;
import net.mcreator.bleachcraft.combat.ShoulderAimServer;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.story.boss.BossAirWalk;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;

/**
 * Server-side casting and resolution of every Kido spell.
 */
public final class KidoSpellbook {

    /**
     * Outcome of one cast: whether it went off, its cooldown in ticks (negative values are clamped
     * to 0) and a message for the caster. A null message becomes an empty string. FAIL is the
     * shared silent failure; fail(String) carries a reason, and success(int) carries only a
     * cooldown.
     */
    public static final class CastResult {
        public static final CastResult FAIL = new CastResult(false, 0, "");
        public final boolean cast; public final int cooldownTicks; public final String message;
        private CastResult(boolean c, int cd, String m) {
            cast = c;
            cooldownTicks = Math.max(0, cd);
            message = m == null ? "" : m;
        }
        private static CastResult success(int cd) { return new CastResult(true, cd, ""); }
        private static CastResult fail(String m) { return new CastResult(false, 0, m); }
    }

    /**
     * Open Horin recast windows, at most one per caster UUID. An entry is dropped when its window
     * ends, when the first target stops being valid, when the first grab fails or when the recast
     * fires. It lives only in this static map, not in persistent data, so it does not outlast the
     * running server.
     */
    private static final Map<UUID, HorinState> HORIN_STATES = new ConcurrentHashMap<>();
    /**
     * Current Kuyo combo stage per caster UUID. beginKuyoCombo writes stage 1 on a Kuyo hit, and
     * advanceKuyoCombo writes stage 2 after a linked Rikujokoro. currentKuyoComboStage removes an
     * entry once its window has passed or its target is no longer valid.
     */
    private static final Map<UUID, KuyoComboState> KUYO_COMBO_STATES = new ConcurrentHashMap<>();
    /**
     * Serials of Horin recasts whose second grab failed. Every scheduled slam tick for such a
     * serial returns at once, and the last one removes the serial so the set does not grow.
     */
    private static final java.util.Set<Long> HORIN_ABORTED = ConcurrentHashMap.newKeySet();
    /**
     * Spell ids that isKnown accepts. Matching is done on the trimmed, lower-cased id, so "Sho "
     * counts as known. Membership here is separate from the routing switches: kurohitsugi,
     * itto_kaso and goryutenmetsu are cast only through castHeld.
     */
    private static final Set<String> KNOWN = new HashSet<>(Arrays.asList(
            "sho", "byakurai", "fushibi",
            "shakkaho", "sokatsui",
            "haien", "tenran", "zangerin", "senju_koten_taiho",
            "sai", "hainawa", "horin", "sekienton", "shitotsu_sansen", "enkosen",
            "rikujokoro", "hyapporankan", "tozansho",
            "kuyo_shibari", "danku", "kurohitsugi", "itto_kaso", "goryutenmetsu"));

    /**
     * Server ticks per second, used to turn seconds into ticks. For example, CD_SHO is 14 * 20 =
     * 280 ticks, and the Sho clip length 9 * TICKS / 10 comes to 18 ticks.
     */
    private static final int TICKS = 20;

    private static final int CD_SHO = 14 * TICKS;
    private static final int CD_BYAKURAI = 20 * TICKS;
    private static final int CD_FUSHIBI_DETONATE = 28 * TICKS;
    private static final int CD_SHAKKAHO = 16 * TICKS;
    private static final int CD_SOKATSUI = 28 * TICKS;
    private static final int CD_HAIEN = 30 * TICKS;
    private static final int CD_TENRAN = 36 * TICKS;
    private static final int CD_ZANGERIN = 45 * TICKS;
    private static final int CD_SENJU_KOTEN_TAIHO = 75 * TICKS;
    private static final int CD_SEKIENTON = 28 * TICKS;
    private static final int CD_RIKUJOKORO = 44 * TICKS;
    private static final int CD_SAI = 22 * TICKS;
    private static final int CD_HAINAWA = 24 * TICKS;
    private static final int CD_HORIN_FINISH = 30 * TICKS;
    private static final int CD_SHITOTSU_SANSEN = 38 * TICKS;
    private static final int CD_TOZANSHO = 44 * TICKS;
    private static final int CD_ENKOSEN = 32 * TICKS;
    private static final int CD_DANKU = 42 * TICKS;
    private static final int CD_KUYO_SHIBARI = 48 * TICKS;

    /**
     * Sho's hit lands SHO_CHARGE_TICKS + SHO_TRAVEL_TICKS = 11 ticks after the cast, against the
     * target that was chosen at cast time.
     */
    private static final int SHO_CHARGE_TICKS = 8;
    private static final int SHO_TRAVEL_TICKS = 3;
    private static final int SHO_STUN_TICKS = 20;
    private static final double SHO_RANGE = 12.0;
    private static final double SHO_HIT_RADIUS = 0.55;
    private static final float SHO_DAMAGE = 10.0F;

    /**
     * Byakurai's range and lane radius are multiplied by MoveScale.of(caster). At scale 1 the lane
     * is a 6-block capsule of radius 0.85 in front of the eyes.
     */
    private static final double BYAKURAI_RANGE = 6.0;
    private static final double BYAKURAI_LANE_RADIUS = 0.85;
    private static final double BYAKURAI_OVERPENETRATION = 4.0;
    private static final double BYAKURAI_DASH_SPEED = 1.55;
    private static final int BYAKURAI_DASH_TICKS = 4;
    private static final int BYAKURAI_CHARGE_TICKS = 6;
    private static final int BYAKURAI_STUN_TICKS = 20;
    private static final float BYAKURAI_DAMAGE = 8.0F;

    /**
     * Fushibi's slow is reapplied every 5 ticks between the net and ignite times. Each application
     * lasts 13 ticks, so consecutive pulses overlap and the slow is not interrupted.
     */
    private static final int FUSHIBI_CHARGE_TICKS = 20;
    private static final int FUSHIBI_ACTIVE_TICKS = 100;
    private static final int FUSHIBI_PULSE_INTERVAL = 5; // 0.25 seconds
    private static final double FUSHIBI_RADIUS = 12.0;
    private static final float FUSHIBI_DAMAGE = 14.0F;
    /**
     * Persistent-data tags on the caster that hold an armed Fushibi net between calls: the anchor,
     * its cast tick and yaw, the serial that scheduled tasks compare against, and the end tick.
     */
    private static final String FUSHIBI_CHARGING = "bc_kido_fushibi_charging";
    private static final String FUSHIBI_CHARGE_UNTIL = "bc_kido_fushibi_charge_until";
    private static final String FUSHIBI_CAST_TICK = "bc_kido_fushibi_cast_tick";
    private static final String FUSHIBI_YAW = "bc_kido_fushibi_yaw";
    /**
     * The FUSHIBI_LAB_* values are times in seconds on the spell's timeline, which KidoAim.tick
     * turns into tick delays using the Fushibi spec. Slow pulses run from NET up to IGNITE, the
     * detonation clip plays at RECAST, and the blast lands at BLAST.
     */
    private static final double FUSHIBI_LAB_NET = 1.0;
    private static final double FUSHIBI_LAB_RECAST = 3.0;
    private static final double FUSHIBI_LAB_IGNITE = 3.18;
    private static final double FUSHIBI_LAB_BLAST = 3.32;
    private static final String FUSHIBI_ACTIVE = "bc_kido_fushibi_active";
    private static final String FUSHIBI_UNTIL = "bc_kido_fushibi_until";
    private static final String FUSHIBI_SERIAL = "bc_kido_fushibi_serial";
    private static final String FUSHIBI_X = "bc_kido_fushibi_x";
    private static final String FUSHIBI_Y = "bc_kido_fushibi_y";
    private static final String FUSHIBI_Z = "bc_kido_fushibi_z";

    private static final int SHAKKAHO_CHARGE_TICKS = 16;
    private static final int SHAKKAHO_TRAVEL_TICKS = 8;
    private static final double SHAKKAHO_RANGE = 12.0;
    private static final float SHAKKAHO_DAMAGE = 10.0F;

    /**
     * Sokatsui deals its total damage in equal per-tick slices over the active ticks: 16 / 10 =
     * 1.6 damage per tick to each target in the beam.
     */
    private static final int SOKATSUI_CHARGE_TICKS = 40;
    private static final int SOKATSUI_ACTIVE_TICKS = 10;
    private static final int SOKATSUI_FADE_TICKS = 7;
    private static final double SOKATSUI_RANGE = 14.0;
    private static final double SOKATSUI_BEAM_RADIUS = 2.6;
    private static final float SOKATSUI_TOTAL_DAMAGE = 16.0F;

    /**
     * The Haien flame zone damages every HAIEN_FLAME_INTERVAL ticks from tick 0 to tick 80. That
     * is nine pulses (0, 10, ..., 80) of 2 damage each, and each pulse also ignites the target.
     */
    private static final int HAIEN_TRAVEL_TICKS = 7;
    private static final double HAIEN_RANGE = 16.0;
    private static final double HAIEN_HIT_RADIUS = 0.8;
    private static final float HAIEN_DIRECT_DAMAGE = 12.0F;
    private static final double HAIEN_FLAME_RADIUS = 3.0;
    private static final int HAIEN_FLAME_TICKS = 80;
    private static final int HAIEN_FLAME_INTERVAL = 10;
    private static final float HAIEN_FLAME_DAMAGE = 2.0F;

    /**
     * Tenran's cone widens from TENRAN_START_RADIUS at the hand to TENRAN_END_RADIUS at the end of
     * its block-limited 12-block reach.
     */
    private static final int TENRAN_CHARGE_TICKS = 18;
    private static final double TENRAN_RANGE = 12.0;
    private static final float TENRAN_DAMAGE = 24.0F;
    private static final double TENRAN_START_RADIUS = 1.875;
    private static final double TENRAN_END_RADIUS = 5.025;
    private static final double TENRAN_KNOCKBACK = 2.25;
    private static final double TENRAN_LIFT = 0.92;

    /**
     * ZANGERIN_LAB_DASH and ZANGERIN_LAB_SLASH are seconds on the spell timeline, turned into
     * ticks by KidoAim.tick. The ring then expands for ZANGERIN_ACTIVE_TICKS ticks after the slash
     * starts.
     */
    private static final int ZANGERIN_ACTIVE_TICKS = 12;
    private static final double ZANGERIN_LAB_DASH = 0.3;
    private static final double ZANGERIN_LAB_SLASH = 0.44;
    private static final double ZANGERIN_DASH_SPEED = 1.15;
    private static final double ZANGERIN_RADIUS = 8.0;
    private static final float ZANGERIN_DAMAGE = 28.0F;
    private static final double ZANGERIN_KNOCKBACK = 0.62;
    private static final double ZANGERIN_LIFT = 0.18;

    /**
     * Senju fires SENJU_ORB_COUNT impacts of SENJU_ORB_DAMAGE each, so a target caught by all ten
     * takes 52.5 damage before KidoDamageScaling is applied.
     */
    private static final int SENJU_CHARGE_TICKS = 60;
    private static final int SENJU_ORB_COUNT = 10;
    private static final int SENJU_RELEASE_WINDOW_TICKS = 8;
    private static final double SENJU_RANGE = 38.4;
    private static final double SENJU_HIT_RADIUS = 1.05;
    private static final double SENJU_IMPACT_RADIUS = 3.0;
    private static final double SENJU_BLOCK_IMPACT_RADIUS = 5.4;
    private static final float SENJU_ORB_DAMAGE = 5.25F;

    /**
     * Sai roots the caster for the 6-tick windup and resolves the bind on tick 7. A landed bind
     * stuns the target for 60 ticks.
     */
    private static final int SAI_WINDUP_TICKS = 6;
    private static final int SAI_BIND_TICK = 7;
    private static final int SAI_STUN_TICKS = 60;
    private static final double SAI_RANGE = 3.0;
    private static final double SAI_REACH = 4.0;
    private static final double SAI_PICK_PAD = 0.35;
    private static final double SAI_ASSIST_DEGREES = 22.0;

    /**
     * Hainawa's rope resolves on tick 34 and hauls the target from then on, finishing by tick 50
     * at the latest.
     */
    private static final double HAINAWA_RANGE = 12.0;
    private static final double HAINAWA_TARGET_FORGIVENESS = 1.3;
    private static final float HAINAWA_DAMAGE = 5.0F;
    private static final int HAINAWA_PULLBACK_TICKS = 34;
    private static final int HAINAWA_PULL_START_TICKS = 34;
    private static final int HAINAWA_PULL_END_TICKS = 50;
    private static final int HAINAWA_STUN_TICKS = 10;
    private static final double HAINAWA_COMBO_DISTANCE = 1.05;
    private static final double HAINAWA_PULL_SPEED = 1.15;
    private static final double HAINAWA_INITIAL_PULL_SPEED = 1.45;
    /**
     * Horin timing: the first grab resolves on tick 19, and the recast window stays open for 50
     * ticks after that, so HorinState.untilTick is the cast tick + 69.
     */
    private static final double HORIN_RANGE = 14.0;
    private static final double HORIN_TARGET_FORGIVENESS = 1.5;
    private static final int HORIN_RECAST_TICKS = 50;
    private static final int HORIN_GRAB_TICK = 19;
    private static final int HORIN_LAB_RECAST_TICK = 36;
    private static final int HORIN_SECOND_GRAB_TICK = 6;
    private static final int HORIN_ROPE_DRAWBACK_TICKS = 19;
    private static final int HORIN_ROPE_FLING_TICKS = 4;
    private static final int HORIN_ROPE_WRAP_TICKS = 5;
    private static final int HORIN_ROPE_ANIMATION_TICKS = 12;
    private static final int HORIN_TARGET_DRAWBACK_TICKS = 0;
    private static final int HORIN_SLAM_TICKS = 5;
    private static final int HORIN_AIR_TICKS = 30;
    private static final int HORIN_FINAL_VFX_TICKS = 51;
    /**
     * The caster is held for the full length of the final effect, 51 ticks, and the recast's first
     * target is controlled for 19 ticks.
     */
    private static final int HORIN_CONTROL_TICKS = HORIN_FINAL_VFX_TICKS;
    private static final int HORIN_TARGET_CONTROL_TICKS = 19;
    private static final float HORIN_DAMAGE = 8.0F;
    private static final double HORIN_TARGET_DRAWBACK_DISTANCE = 3.0;
    private static final double HORIN_TARGET_DRAWBACK_SPEED = 1.35;
    private static final double HORIN_SLAM_PULL_SPEED = 2.85;
    private static final double HORIN_LAUNCH_POWER = 1.05;
    /**
     * Sekienton bursts 25 ticks after the throw. The throw speed, lift and gravity drive the arc
     * that sekientonLanding steps through, and the smoke then pulses every 5 ticks for 200 ticks.
     */
    private static final int SEKIENTON_BURST_TICK = 25;
    private static final double SEKIENTON_THROW_SPEED = 0.75;
    private static final double SEKIENTON_THROW_LIFT = 0.22;
    private static final double SEKIENTON_GRAVITY = 0.05;
    private static final int SEKIENTON_SMOKE_TICKS = 200;
    private static final int SEKIENTON_SMOKE_STEP_TICKS = 5;
    private static final double SEKIENTON_SMOKE_RADIUS = 5.4;
    private static final double SEKIENTON_SMOKE_HEIGHT = 3.0;

    /**
     * Hyapporankan schedules 32 rod slots, but only the five slots accepted by
     * isHyapporankanRealRod resolve hits. The caster leaps and hovers for HYAPPORANKAN_HOVER_TICKS
     * before any rod can land.
     */
    private static final int CD_HYAPPORANKAN = 40 * TICKS;
    private static final int RIKUJOKORO_CONJURE_TICKS = 10;
    private static final int RIKUJOKORO_BEAM_TRAVEL_TICKS = 10;
    private static final int RIKUJOKORO_STUN_TICKS = 100;
    private static final double RIKUJOKORO_RANGE = 12.0;
    private static final double RIKUJOKORO_TARGET_FORGIVENESS = 1.1;
    private static final int HYAPPORANKAN_ROD_COUNT = 32;
    private static final int HYAPPORANKAN_HOVER_TICKS = 20;
    private static final int HYAPPORANKAN_BIND_TICKS = 40;
    private static final double HYAPPORANKAN_ZONE_RADIUS = 6.0;
    private static final double HYAPPORANKAN_HOVER_HEIGHT = 12.0;
    private static final double HYAPPORANKAN_LEAP_VELOCITY = 2.45;
    private static final double HYAPPORANKAN_MAX_TRAVEL = 64.0;
    private static final double HYAPPORANKAN_AIM_FORGIVENESS = 0.85;
    private static final double HYAPPORANKAN_HIT_RADIUS = 0.92;
    private static final float HYAPPORANKAN_DAMAGE = 5.0F;
    /**
     * Persistent-data tag holding the tick at which the current Hyapporankan hover ends. Scheduled
     * hover tasks compare it to their own value, so a newer hover takes over from an older one.
     */
    private static final String HYAPPORANKAN_HOVER_UNTIL = "bc_kido_hyapporankan_hover_until";

    /**
     * Shitotsu Sansen resolves 20 + 8 + 8 = 36 ticks after the cast. The caster is held for the
     * first 28 of those ticks.
     */
    private static final double SHITOTSU_SANSEN_RANGE = 12.0;
    private static final double SHITOTSU_SANSEN_TARGET_FORGIVENESS = 1.35;
    private static final int SHITOTSU_SANSEN_DRAW_TICKS = 20;
    private static final int SHITOTSU_SANSEN_SOLIDIFY_TICKS = 8;
    private static final int SHITOTSU_SANSEN_FLIGHT_TICKS = 8;
    private static final int SHITOTSU_SANSEN_IMPACT_TICKS = 36;
    private static final int SHITOTSU_SANSEN_STUN_TICKS = 100;
    private static final float SHITOTSU_SANSEN_DAMAGE = 4.0F;

    /**
     * An Enkosen shield lasts 120 ticks unless a frontal hit breaks it sooner.
     */
    private static final int ENKOSEN_DURATION_TICKS = 120;
    private static final double ENKOSEN_SHIELD_OFFSET = 1.35;

    /**
     * Tozansho reaches its target on tick 6 and then holds the target in the trap for 160 ticks.
     */
    private static final int TOZANSHO_DURATION_TICKS = 160;
    private static final double TOZANSHO_RANGE = 10.0;
    private static final double TOZANSHO_TARGET_FORGIVENESS = 1.5;
    private static final double TOZANSHO_EXTRA_LIFT = 4.0;
    private static final int TOZANSHO_REACH_TICK = 6;
    /**
     * Kuyo's projectile advances 0.42 blocks per tick for up to 105 ticks. A hit opens a 60-tick
     * window in which Rikujokoro, and then Senju Koten Taiho, continue the combo.
     */
    private static final double KUYO_RANGE = 24.0;
    private static final double KUYO_TARGET_FORGIVENESS = 1.45;
    private static final double KUYO_PROJECTILE_SPEED = 0.42;
    private static final double KUYO_HIT_RADIUS = 0.95;
    private static final int KUYO_CHARGE_TICKS = 20;
    private static final int KUYO_PROJECTILE_MAX_TICKS = 105;
    private static final int KUYO_STUN_TICKS = 60;
    private static final int KUYO_COMBO_WINDOW_TICKS = 60;
    /**
     * Total stun for the Kuyo-then-Rikujokoro combo, counted from the Kuyo hit rather than from
     * the Rikujokoro hit.
     */
    private static final int KUYO_RIKUJOKORO_TOTAL_STUN_TICKS = 120;
    private static final int KUYO_COMBO_SENJU_CHARGE_TICKS = 20;
    /**
     * Tags on the trapped target: the tick the Tozansho trap ends and the trap center that
     * maintainTozanshoTrap holds the target under.
     */
    private static final String TOZANSHO_UNTIL = "bc_kido_tozansho_until";
    private static final String TOZANSHO_X = "bc_kido_tozansho_x";
    private static final String TOZANSHO_Y = "bc_kido_tozansho_y";
    private static final String TOZANSHO_Z = "bc_kido_tozansho_z";

    /**
     * Tags on the Enkosen caster: the tick the shield ends and the flat facing stored when it was
     * raised.
     */
    private static final String ENKOSEN_UNTIL = "bc_kido_enkosen_until";
    private static final String ENKOSEN_X = "bc_kido_enkosen_x";
    private static final String ENKOSEN_Y = "bc_kido_enkosen_y";
    private static final String ENKOSEN_Z = "bc_kido_enkosen_z";

    /**
     * Danku raises its wall on tick 30 and the ward lasts 80 ticks in total. The caster is pinned
     * and granted invincibility frames for that whole period.
     */
    private static final int DANKU_CONJURE_TICKS = 30;
    private static final int DANKU_WALL_TICKS = 50;
    private static final int DANKU_BREAK_TICKS = 80;
    private static final double DANKU_WALL_WIDTH = 7.0;
    private static final double DANKU_WALL_HEIGHT = 8.0;
    private static final double DANKU_WALL_OFFSET = 2.2;
    /**
     * Wall facing and wall center, written when the Danku wall rises and removed by
     * clearDankuDefense.
     */
    private static final String DANKU_X = "bc_kido_danku_x";
    private static final String DANKU_Y = "bc_kido_danku_y";
    private static final String DANKU_Z = "bc_kido_danku_z";
    private static final String DANKU_CENTER_X = "bc_kido_danku_center_x";
    private static final String DANKU_CENTER_Y = "bc_kido_danku_center_y";
    private static final String DANKU_CENTER_Z = "bc_kido_danku_center_z";

    /** Multiplier applied to every Kido rei cost paid by a player. */
    public static final double REI_COST_FACTOR = 1.25;

    private KidoSpellbook() {}

    /**
     * Null is not known, and any other id is trimmed and lower-cased before the lookup in KNOWN.
     */
    public static boolean isKnown(String rawId) {
        return rawId != null && KNOWN.contains(normalize(rawId));
    }

    /**
     * Reports whether a new use of this id would act as a recast of something already running.
     * Only a Horin with a live window and an armed Fushibi net qualify; every other id, and a null
     * caster, give false.
     */
    public static boolean isActiveRecast(LivingEntity caster, String rawId) {
        if (caster == null) return false;
        return switch (normalize(rawId)) {
            case "horin" -> getActiveHorinState(caster) != null;
            case "fushibi" -> isFushibiArmed(caster);
            default -> false;
        };
    }

    /**
     * Drops every per-caster spell state: the Horin window, the Kuyo combo, an armed Fushibi, the
     * hover, the Enkosen shield and the Danku ward. Danku is cleared with an expected serial of 0,
     * the same call bakudoDanku makes before starting a new ward.
     */
    public static void clearTransientState(LivingEntity caster) {
        if (caster == null) return;
        HORIN_STATES.remove(caster.getUUID());
        clearKuyoCombo(caster);
        clearFushibi(caster);
        clearHyapporankanHover(caster);
        clearEnkosenDefense(caster, true);
        clearDankuDefense(caster, 0L, false);
    }

    /** Cancels all incoming damage while the Danku ward is up. */
    public static void onDankuIncomingDamage(LivingIncomingDamageEvent event) {
        // Both zeroes the amount and cancels the event, so the hit is stopped even if a later
        // handler reads the amount.
        LivingEntity defender = event.getEntity();
        if (defender == null || !isDankuWarded(defender)) return;
        event.setAmount(0.0F);
        event.setCanceled(true);
    }

    /**
     * Knockback is cancelled outright while isDankuWarded holds for the entity.
     */
    public static void onDankuKnockBack(LivingKnockBackEvent event) {
        if (event.getEntity() == null || !isDankuWarded(event.getEntity())) return;
        event.setCanceled(true);
    }

    /**
     * Explosion knockback is zeroed rather than cancelled, and only for living entities that are
     * warded.
     */
    public static void onDankuExplosionKnockback(ExplosionKnockbackEvent event) {
        if (!(event.getAffectedEntity() instanceof LivingEntity living) || !isDankuWarded(living)) return;
        event.setKnockbackVelocity(Vec3.ZERO);
    }

    /**
     * Always false on the client. On the server, DankuWard.warded decides from the entity's
     * persistent tags and the current game time.
     */
    public static boolean isDankuWarded(LivingEntity entity) {
        return entity != null && !entity.level().isClientSide()
                && entity.level() instanceof ServerLevel level
                && DankuWard.warded(entity.getPersistentData(), level.getGameTime());
    }

    /**
     * Clears a ward left in the player's persistent data from before the login, using the same
     * serial-0 clear as clearTransientState.
     */
    public static void clearDankuOnLogin(LivingEntity caster) {
        if (caster != null && DankuWard.hasState(caster.getPersistentData())) {
            clearDankuDefense(caster, 0L, false);
        }
    }

    /** Cancels damage on Tozansho-trapped and Danku-warded entities, and frontal hits blocked by Enkosen. */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Checks run in a fixed order. A live Tozansho trap cancels any hit. A Danku ward cancels
        // any hit. Enkosen blocks a hit only when the damage source has an entity, the shield has
        // not expired and the attacker is in front.
        LivingEntity entity = event.getEntity();
        if (entity == null || entity.level().isClientSide()
                || !(entity.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        if (isTozanshoTrapped(entity, now)) {
            event.setCanceled(true);
            return;
        }

        CompoundTag data = entity.getPersistentData();
        // The entity that dealt the hit directly, such as a projectile, if there is one; otherwise
        // the owning entity. Hits with neither pass the Enkosen check untouched.
        Entity directSource = incomingSource(event.getSource());
        if (DankuWard.warded(data, now)) {
            event.setCanceled(true);
            return;
        }
        if (directSource != null && getLong(data, ENKOSEN_UNTIL) > now
                && isAttackInCurrentFront(entity, directSource)) {
            // The shield blocks this hit and is consumed by it.
            event.setCanceled(true);
            shatterEnkosen(entity, 0.9F, 1.05F);
        }
    }

    /**
     * A slot of -1 means no hotbar slot is recorded; Horin stores the slot in its HorinState.
     */
    public static CastResult tryUse(LivingEntity caster, String rawId) { return tryUse(caster, rawId, -1); }

    /** Routes a spell id to its cast; held spells are aimed at the caster's current view. */
    public static CastResult tryUse(LivingEntity caster, String rawId, int castHotbarSlot1to9) {
        // Casting happens only on the server; a client-side call fails without a message and
        // spends nothing.
        if (caster == null || !(caster.level() instanceof ServerLevel) || caster.level().isClientSide()) return CastResult.FAIL;
        String id = normalize(rawId);
        // Runs before routing, so using any spell other than the combo's next expected one ends
        // the Kuyo combo, even if that cast then fails.
        clearKuyoComboIfUnexpectedUse(caster, id);
        // While a Fushibi net is armed, using Fushibi again detonates it instead of casting a new
        // net.
        if ("fushibi".equals(id) && isFushibiArmed(caster)) return detonateFushibiNow(caster);
        // Hold spells are cast at an aim resolved from the caster's current view. A null aim from
        // aimNow makes castHeld fail.
        if (KidoAim.isHoldSpell(id)) return castHeld(caster, id, aimNow(caster, id));
        CastResult r = switch (id) {
            case "sho" -> hadoSho(caster);
            case "byakurai" -> hadoByakurai(caster);
            case "tenran" -> hadoTenran(caster);
            case "sai" -> bakudoSai(caster);
            case "hainawa" -> bakudoHainawa(caster);
            case "horin" -> bakudoHorin(caster, castHotbarSlot1to9);
            case "sekienton" -> bakudoSekienton(caster);
            case "shitotsu_sansen" -> bakudoShitotsuSansen(caster);
            case "enkosen" -> bakudoEnkosen(caster);
            case "rikujokoro" -> bakudoRikujokoro(caster);
            case "hyapporankan" -> bakudoHyapporankan(caster);
            case "tozansho" -> bakudoTozansho(caster);
            case "kuyo_shibari" -> bakudoKuyoShibari(caster);
            case "danku" -> bakudoDanku(caster);
            // An empty or null id fails silently. Any other unrouted id fails with a message that
            // the caller can show.
            case "" -> CastResult.FAIL;
            default -> CastResult.fail("This Kido is not implemented yet.");
        };
        // Every routed instant cast posts a KidoCastEvent with its result, failures included.
        KidoCastEvent.post(caster, id, r);
        return r;
    }

    /** The preferred target is currently ignored; the spell picks its own target. */
    public static CastResult tryUse(LivingEntity caster, String rawId, LivingEntity preferredTarget) {
        return tryUse(caster, rawId);
    }

    /** Casts a held spell at the given aim; a {@code null} aim fails the cast. */
    public static CastResult castHeld(LivingEntity caster, String rawId, KidoAim.Aim aim) {
        // A null aim fails the cast before any rei is spent.
        if (caster == null || !(caster.level() instanceof ServerLevel) || caster.level().isClientSide() || aim == null) {
            return CastResult.FAIL;
        }
        String id = normalize(rawId);
        clearKuyoComboIfUnexpectedUse(caster, id);
        CastResult r = switch (id) {
            case "fushibi" -> hadoFushibi(caster, aim);
            case "shakkaho" -> hadoShakkaho(caster, aim);
            case "sokatsui" -> hadoSokatsui(caster, aim);
            case "haien" -> hadoHaien(caster, aim);
            case "zangerin" -> hadoZangerin(caster, aim);
            case "senju_koten_taiho" -> hadoSenjuKotenTaiho(caster, aim);
            // These three spells pay their rei before calling their own cast class; a false return
            // from it gives FAIL. Their cooldowns are 3600, 2400 and 1800 ticks, i.e. 3, 2 and 1.5
            // minutes.
            case "kurohitsugi" -> spend(caster, 20.0)
                    ? (KidoKurohitsugi.cast(caster, aim) ? CastResult.success(3 * 1200) : CastResult.FAIL)
                    : CastResult.FAIL;
            case "itto_kaso" -> spend(caster, 25.0)
                    ? (KidoIttoKaso.cast(caster, aim) ? CastResult.success(2 * 1200) : CastResult.FAIL)
                    : CastResult.FAIL;
            case "goryutenmetsu" -> spend(caster, 25.0)
                    ? (KidoGoryutenmetsu.cast(caster, aim) ? CastResult.success(1800) : CastResult.FAIL)
                    : CastResult.FAIL;
            default -> null;
        };
        // Not a held spell: fall back to the instant route.
        if (r == null) return tryUse(caster, id);
        KidoCastEvent.post(caster, id, r);
        return r;
    }

    /** Resolves the aim for a held spell from the caster's current position and view. */
    public static KidoAim.Aim aimNow(LivingEntity caster, String id) {
        // Returns null for ids without an aim spec. The spec is scaled by the caster's MoveScale
        // before KidoAim.resolve runs from the current position, eyes and look.
        KidoAim.Spec spec = KidoAim.spec(id);
        if (spec == null) return null;
        return KidoAim.resolve(caster.level(), caster, caster.position(),
                caster.getEyePosition(1.0F), safeLook(caster), spec.scaled(MoveScale.of(caster)));
    }

    // ===== Shō =====

    private static CastResult hadoSho(LivingEntity caster) {
        // Sho pays 2 rei (2.5 after REI_COST_FACTOR) even when no target is in line, and a miss
        // still starts its cooldown.
        if (!spend(caster, 2.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 look = safeLook(caster);
        Vec3 origin = hand(caster);
        Vec3 rangeEnd = blockAwareEndFrom(caster, origin, look, SHO_RANGE);
        // The target and impact point are fixed now. The hit 11 ticks later is checked against the
        // position recorded here, so a target that moved away in the meantime is missed.
        ShoHit projectile = findShoHit(caster, origin, rangeEnd);
        Vec3 impactTarget = projectile.target() == null ? null : projectile.target().position();
        KidoCues.castFromCaster(caster, "sho", groundUnder(caster, projectile.point()), projectile.target());
        KidoCues.clip(caster, "kido_sho", 9 * TICKS / 10, 0);
        // The scheduled hit does nothing if the caster has died or left the server level. It only
        // acts when a target was found at cast time.
        KendoScheduler.runLater(level, SHO_CHARGE_TICKS + SHO_TRAVEL_TICKS, () -> {
            if (!isCasterActive(caster)) return;
            LivingEntity hit = projectile.target();
            if (hit != null && hit.isAlive() && DodgeRule.stillThere(hit, impactTarget)) {
                damage(caster, hit, SHO_DAMAGE);
                KidoHitEvent.post(caster, hit, "sho");
                CombatControlService.applyHardCc(hit, SHO_STUN_TICKS, true, "kido_sho");
                // Knockback points horizontally from the caster to the target; if the two share an
                // x/z position, the cast-time look direction is used instead.
                Vec3 push = flatDirection(hit.position().subtract(caster.position()), look);
                hit.setDeltaMovement(hit.getDeltaMovement().add(push.x * 0.85, 0.18, push.z * 0.85));
                hit.fallDistance = 0;
                hit.hurtMarked = true;
            }
        });
        return CastResult.success(CD_SHO);
    }

    // ===== Byakurai =====

    private static CastResult hadoByakurai(LivingEntity caster) {
        // Byakurai needs a target in its lane before any rei is spent, so a miss costs nothing and
        // sets no cooldown.
        ServerLevel level = (ServerLevel) caster.level();
        double scale = MoveScale.of(caster);
        Vec3 look = safeLook(caster);
        Vec3 eye = caster.getEyePosition(1.0F);
        Vec3 blockEnd = blockAwareEndFrom(caster, eye, look, BYAKURAI_RANGE * scale);
        LivingEntity target = findTargetInLine(caster, eye, blockEnd, BYAKURAI_LANE_RADIUS * scale);
        if (target == null || !spend(caster, 4.0)) return CastResult.FAIL;

        Vec3 preDir = flatDirection(look, look);
        // With a 6-tick charge and a 4-tick dash the hit comes on tick 11. The caster is frozen
        // and hard-CC'd for 13 ticks so the caster stays held until just after the hit.
        int hitTick = BYAKURAI_CHARGE_TICKS + BYAKURAI_DASH_TICKS + 1;
        CasterControl.freeze(caster, hitTick + 2, hitTick + 2);
        CombatControlService.applyHardCc(caster, hitTick + 2, true,
                "kido_byakurai");
        // Adds a horizontal dash impulse of 1.55 * scale along the flattened look; vertical speed
        // is left as it was.
        caster.setDeltaMovement(caster.getDeltaMovement().add(preDir.x * BYAKURAI_DASH_SPEED * scale, 0.0,
                preDir.z * BYAKURAI_DASH_SPEED * scale));
        caster.hurtMarked = true;
        Vec3 lanePoint = target.position();
        KidoCues.castFromCaster(caster, "byakurai", lanePoint, target);
        KidoCues.clip(caster, "kido_byakurai", 13 * TICKS / 10, 0);

        KendoScheduler.runLater(level, hitTick, () -> {
            // The dodge tolerance scales with the caster, e.g. 1.6 blocks at scale 1 and 3.2 at
            // scale 2, measured from where the target stood at cast.
            if (!isCasterActive(caster) || !target.isAlive()
                    || !DodgeRule.stillThere(target, lanePoint, 1.6 * scale)) return;
            damage(caster, target, BYAKURAI_DAMAGE);
            KidoHitEvent.post(caster, target, "byakurai");
            CombatControlService.applyHardCc(target, BYAKURAI_STUN_TICKS, true, "kido_byakurai_impact");
        });
        return CastResult.success(CD_BYAKURAI);
    }

    // ===== Fushibi =====

    /** Arms a net at the aim origin that slows enemies and detonates on its own or on recast. */
    private static CastResult hadoFushibi(LivingEntity caster, KidoAim.Aim aim) {
        // Fushibi pays 6 rei, arms a net and schedules its slow pulses, detonation cue and blast.
        // Each scheduled task checks the serial, so a later cast or recast makes the older tasks
        // do nothing.
        if (!spend(caster, 6.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        KidoAim.Spec spec = KidoAim.spec("fushibi");
        // Clearing any previous net removes its serial, so tasks left from that net fail
        // isFushibiSerial and stop.
        clearFushibi(caster);
        CompoundTag data = caster.getPersistentData();
        long now = level.getGameTime();
        // Mixes the cast tick with the entity id. Example: tick 1000 and id 42 give 31042, which
        // differs from the value written by a recast (serial + 1).
        long serial = now * 31L + caster.getId();
        Vec3 anchor = aim.origin();
        data.putBoolean(FUSHIBI_ACTIVE, true);
        data.putLong(FUSHIBI_UNTIL,
                now + KidoAim.tick(spec, FUSHIBI_LAB_BLAST));
        data.putLong(FUSHIBI_SERIAL, serial);
        data.putLong(FUSHIBI_CAST_TICK, now);
        data.putDouble(FUSHIBI_X, anchor.x);
        data.putDouble(FUSHIBI_Y, anchor.y);
        data.putDouble(FUSHIBI_Z, anchor.z);
        data.putFloat(FUSHIBI_YAW, aim.yaw());
        KidoCues.cast(caster, "fushibi", aim, null);
        clipFromShift(caster, "kido_fushibi_cast", 32, spec);
        int netTick = KidoAim.tick(spec, FUSHIBI_LAB_NET);
        // One slow pulse every 5 ticks from the net time up to, but not including, the ignite
        // time. The pulses are centred 0.9 blocks above the anchor, the same burst point the blast
        // uses.
        for (int t = netTick; t < KidoAim.tick(spec, FUSHIBI_LAB_IGNITE);
             t += FUSHIBI_PULSE_INTERVAL) {
            KendoScheduler.runLater(level, t, () -> {
                if (isFushibiSerial(caster, serial)) applyFushibiSlow(caster, anchor.add(0, 0.9, 0));
            });
        }
        KendoScheduler.runLater(level,
                KidoAim.tick(spec, FUSHIBI_LAB_RECAST), () -> {
            if (isFushibiSerial(caster, serial)) {
                KidoCues.clip(caster, "kido_fushibi_detonate", 15, 0);
            }
        });
        // The automatic blast clears the net tags before it detonates, so isFushibiArmed is false
        // from that tick on.
        KendoScheduler.runLater(level, KidoAim.tick(spec, FUSHIBI_LAB_BLAST), () -> {
            if (isFushibiSerial(caster, serial)) {
                clearFushibi(caster);
                detonateFushibi(caster, anchor, now, aim.yaw());
            }
        });
        return CastResult.success(CD_FUSHIBI_DETONATE);
    }

    /**
     * Armed means the active flag is set and the stored end tick is still in the future.
     */
    public static boolean isFushibiArmed(LivingEntity caster) {
        if (caster == null || !(caster.level() instanceof ServerLevel level)) return false;
        CompoundTag data = caster.getPersistentData();
        return getBoolean(data, FUSHIBI_ACTIVE) && getLong(data, FUSHIBI_UNTIL) > level.getGameTime();
    }

    /** Manual recast: plays the detonation cue now and detonates after the remaining lead time. */
    private static CastResult detonateFushibiNow(LivingEntity caster) {
        // Anchor, yaw and cast tick are read back from the tags. The anchor falls back to the
        // caster's position and the yaw to the current body yaw if a tag is missing.
        ServerLevel level = (ServerLevel) caster.level();
        CompoundTag data = caster.getPersistentData();
        KidoAim.Spec spec = KidoAim.spec("fushibi");
        long serial = getLong(data, FUSHIBI_SERIAL);
        long castTick = getLong(data, FUSHIBI_CAST_TICK);
        Vec3 anchor = new Vec3(getDouble(data, FUSHIBI_X, caster.getX()),
                getDouble(data, FUSHIBI_Y, caster.getY()), getDouble(data, FUSHIBI_Z, caster.getZ()));
        float yaw = data.getFloat(FUSHIBI_YAW).orElse(caster.getYRot());
        // A new serial cancels the automatic detonation already scheduled for this cast.
        data.putLong(FUSHIBI_SERIAL, serial + 1);
        // Setting the end tick to now makes isFushibiArmed false, so another use right away is not
        // routed here again.
        data.putLong(FUSHIBI_UNTIL, level.getGameTime());
        // The cue is started at the recast point of the timeline: (RECAST - export shift) seconds
        // * 20 ticks, rounded.
        KidoCues.cast(caster, "fushibi", anchor, yaw, 0, anchor, null,
                (int) Math.round((FUSHIBI_LAB_RECAST - KidoAim.exportShift("fushibi")) * 20));
        KidoCues.clip(caster, "kido_fushibi_detonate", 15, 0);
        long detonationSerial = serial + 1;
        // The blast lands after the same lead that separates the recast cue from the blast in an
        // automatic detonation. It reuses the original cast tick, so the terrain seeds match those
        // of the automatic blast.
        KendoScheduler.runLater(level,
                KidoAim.tick(spec, FUSHIBI_LAB_BLAST)
                        - KidoAim.tick(spec, FUSHIBI_LAB_RECAST), () -> {
            if (isFushibiSerial(caster, detonationSerial)) {
                clearFushibi(caster);
                detonateFushibi(caster, anchor, castTick, yaw);
            }
        });
        return CastResult.success(CD_FUSHIBI_DETONATE);
    }

    /**
     * True only while the caster is active, the net flag is still set and the stored serial equals
     * the one the task was scheduled with.
     */
    private static boolean isFushibiSerial(LivingEntity caster, long serial) {
        return isCasterActive(caster)
                && getBoolean(caster.getPersistentData(), FUSHIBI_ACTIVE)
                && getLong(caster.getPersistentData(), FUSHIBI_SERIAL) == serial;
    }

    // ===== Shakkahō =====

    private static CastResult hadoShakkaho(LivingEntity caster, KidoAim.Aim aim) {
        // Shakkaho pays 5 rei, traces a straight shot from in front of the body toward the aim and
        // later damages everything around the landing point.
        if (!spend(caster, 5.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        KidoAim.Spec spec = KidoAim.spec("shakkaho");
        Vec3 origin = bodyFront(caster, aim.look());
        // The trace ends 1.15 blocks above the aim point with a 1.0 hit radius; it stops at the
        // first block or the first hostile along the path.
        ShoHit path = traceProjectile(caster, origin, aim.point().add(0, 1.15, 0), 1.0);
        Vec3 landing = path.point();
        KidoCues.cast(caster, "shakkaho", aimTo(aim, groundUnder(caster, landing)), path.target());
        clipFromShift(caster, "kido_shakkaho", 28, spec);
        // The cast tick becomes the MoveDestruction seed (cast * 64), so each cast carves its own
        // pattern.
        long cast = level.getGameTime();
        KendoScheduler.runLater(level, KidoAim.tick(spec, 1.22), () -> {
            if (!isCasterActive(caster)) return;
            // Every hostile within spec.radius of the landing point that has a clear block line
            // from it takes the damage once, and is pushed away from the caster with a small lift.
            for (LivingEntity target : targetsAround(level, caster, landing, spec.radius())) {
                damage(caster, target, SHAKKAHO_DAMAGE);
                KidoHitEvent.post(caster, target, "shakkaho");
                Vec3 away = flatDirection(target.position().subtract(caster.position()), aim.look());
                addMotion(target, away.x * 0.55, 0.22, away.z * 0.55);
            }
            MoveDestruction.impact(level, caster, "kido_shakkaho", cast * 64L, landing, 2.0, 1);
        });
        return CastResult.success(CD_SHAKKAHO);
    }

    // ===== Sōkatsui =====

    /** Fires a fixed-direction beam that pulses once per tick for ten ticks after the charge. */
    private static CastResult hadoSokatsui(LivingEntity caster, KidoAim.Aim aim) {
        // Sokatsui pays 10 rei, plants the caster and fires a beam whose origin and direction are
        // fixed at cast. Its ten pulses start at the 2-second mark of the spell timeline.
        if (!spend(caster, 10.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        KidoAim.Spec spec = KidoAim.spec("sokatsui");
        double scale = MoveScale.of(caster);
        // The beam starts 1.2 * scale blocks above the aim origin and 0.6 * scale blocks forward,
        // and points at 1.1 blocks above the aim point.
        Vec3 origin = aim.origin().add(0, 1.2 * scale, 0).add(aim.forward().scale(0.6 * scale));
        Vec3 finalLook = aim.point().add(0, 1.1, 0);
        Vec3 direction = safeNormalize(finalLook.subtract(origin), aim.look());
        // The reach runs past the aim point by spec.far() * scale; each pulse still shortens it at
        // the first block.
        double reach = origin.distanceTo(finalLook) + spec.far() * scale;
        // The caster stays planted until one tick after the 2.85-second mark, which covers all ten
        // pulses that start at 2.0 seconds.
        CasterControl.plant(caster, KidoAim.tick(spec, 2.85) + 1,
                "kido_sokatsui");
        KidoCues.cast(caster, "sokatsui", aim, null);
        clipFromShift(caster, "kido_sokatsui", 66, spec);
        long cast = level.getGameTime();
        int activeAt = KidoAim.tick(spec, 2.0);
        // Shared by all ten pulses: a target gets the hit event and knockback on its first pulse
        // only, while the damage is applied on every pulse.
        Set<UUID> pushed = new HashSet<>();
        for (int i = 0; i < SOKATSUI_ACTIVE_TICKS; i++) {
            final int phase = i;
            KendoScheduler.runLater(level, activeAt + i,
                    () -> fireSokatsuiBeam(caster, cast, phase, origin, direction, reach, pushed));
        }
        return CastResult.success(CD_SOKATSUI);
    }

    // ===== Haien =====

    /** Arcing fire shot; on landing it burns the struck target and leaves a damaging flame zone. */
    private static CastResult hadoHaien(LivingEntity caster, KidoAim.Aim aim) {
        // Haien pays 7 rei and traces an arc toward the aim. The direct hit, the terrain impact
        // and the flame zone are all resolved at the 0.67-second mark.
        if (!spend(caster, 7.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        KidoAim.Spec spec = KidoAim.spec("haien");
        Vec3 origin = hand(caster);
        HaienHit path = findHaienHit(caster, origin, aim.point().add(0, 1.0, 0));
        Vec3 ground = groundUnder(caster, path.point());
        KidoCues.cast(caster, "haien", aimTo(aim, ground), path.target());
        clipFromShift(caster, "kido_haien", 22, spec);
        long cast = level.getGameTime();
        // The impact time is fixed whatever arc step was struck; the direct hit only needs its
        // target to still be alive by then.
        KendoScheduler.runLater(level, KidoAim.tick(spec, 0.67), () -> {
            if (!isCasterActive(caster)) return;
            if (path.target() != null && path.target().isAlive()) {
                damage(caster, path.target(), HAIEN_DIRECT_DAMAGE);
                ignite(path.target(), 4.0F);
                KidoHitEvent.post(caster, path.target(), "haien");
            }
            MoveDestruction.impact(level, caster, "kido_haien", cast * 64L, path.point(), 2.0, 1);
            // The flame zone sits on the ground under the impact point, not at the impact point
            // itself.
            scheduleHaienFlameZone(level, caster, ground);
        });
        return CastResult.success(CD_HAIEN);
    }

    // ===== Tenran =====

    /** Planted short charge, then a widening frontal cone that knocks targets away. */
    private static CastResult hadoTenran(LivingEntity caster) {
        // Tenran pays 6 rei, plants the caster for its 18-tick charge and then sweeps a widening
        // cone.
        if (!spend(caster, 6.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 look = safeLook(caster);
        Vec3 eye = caster.getEyePosition(1.0F);
        Vec3 blockEnd = blockAwareEndFrom(caster, eye, look, TENRAN_RANGE);
        // Other abilities are locked for the 18 charge ticks, and the plant lasts 4 ticks longer
        // so the caster does not move on the release tick.
        CombatControlService.lockAbilities(caster, TENRAN_CHARGE_TICKS);
        CasterControl.plant(caster, TENRAN_CHARGE_TICKS + 4, "kido_tenran");
        KidoCues.castFromCaster(caster, "tenran", groundUnder(caster, blockEnd), null);
        KidoCues.clip(caster, "kido_tenran", 36, 0);
        KendoScheduler.runLater(level, TENRAN_CHARGE_TICKS, () -> {
            // If the caster is no longer active when the charge ends, the plant is lifted and
            // nothing fires.
            if (!isCasterActive(caster)) {
                CasterControl.release(caster);
                return;
            }
            // The cone starts from the caster's current hand position but keeps the look direction
            // captured at cast, so turning during the charge does not re-aim it.
            Vec3 currentEye = hand(caster);
            Vec3 currentEnd = blockAwareEndFrom(caster, currentEye, look, TENRAN_RANGE);
            for (LivingEntity target : tenranTargets(level, caster, currentEye, currentEnd, look)) {
                damage(caster, target, TENRAN_DAMAGE);
                addMotion(target, look.x * TENRAN_KNOCKBACK, TENRAN_LIFT, look.z * TENRAN_KNOCKBACK);
                KidoHitEvent.post(caster, target, "tenran");
            }
        });
        return CastResult.success(CD_TENRAN);
    }

    // ===== Zangerin =====

    /**
     * Short dash, then an expanding ring around the aim point whose arc sweeps out from the forward
     * direction; each target is hit once.
     */
    private static CastResult hadoZangerin(LivingEntity caster, KidoAim.Aim aim) {
        // Zangerin pays 8 rei and dashes 2.5 blocks along the aim's forward. It then expands a
        // ring around the aim point for 12 ticks, hitting each target at most once and cutting
        // terrain at three radii.
        if (!spend(caster, 8.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        KidoAim.Spec spec = KidoAim.spec("zangerin");
        Set<UUID> hit = new HashSet<>();
        Vec3 forward = aim.forward();
        Vec3 center = aim.point();
        int dashStart = KidoAim.tick(spec, ZANGERIN_LAB_DASH);
        int illusionStart = KidoAim.tick(spec, ZANGERIN_LAB_SLASH);
        // Abilities stay locked until the ring finishes; movement is frozen only until 4 ticks
        // after the slash starts.
        CombatControlService.lockAbilities(caster, illusionStart + ZANGERIN_ACTIVE_TICKS);
        CasterControl.freeze(caster, illusionStart + 4, illusionStart + 4);
        KidoCues.cast(caster, "zangerin", aim, null);
        clipFromShift(caster, "kido_zangerin", 22, spec);
        Vec3 dashStartPos = caster.position();
        // Four dash steps with an ease-out. For t = 0..3, u = 0.25, 0.5, 0.75, 1 and eased = 1 -
        // (1 - u)^2 = 0.4375, 0.75, 0.9375, 1, giving offsets of about 1.09, 1.88, 2.34 and 2.5
        // blocks from the start position.
        for (int t = 0; t <= 3; t++) {
            double u = (t + 1) / 4.0;
            double eased = 1.0 - (1.0 - u) * (1.0 - u);
            final double offset = 2.5 * eased;
            KendoScheduler.runLater(level, dashStart + t, () -> {
                if (!isCasterActive(caster)) return;
                // Only x and z follow the dash; the caster keeps its current height. carryTarget
                // skips a step whose destination collides.
                carryTarget(caster, new Vec3(
                        dashStartPos.x + forward.x * offset,
                        caster.getY(),
                        dashStartPos.z + forward.z * offset));
            });
        }
        long cast = level.getGameTime();
        // One flag per cut ring, shared by all ring ticks, so each ring carves the terrain exactly
        // once.
        boolean[] cutReadOutRings = new boolean[3];
        for (int t = 0; t <= ZANGERIN_ACTIVE_TICKS; t++) {
            int age = t;
            KendoScheduler.runLater(level, illusionStart + t, () -> {
                if (!isCasterActive(caster)) return;
                // The radius eases from 0.8 to 12 over 10 ticks: at age 5, progress 0.5 eases to
                // 0.75, giving a radius of 9.2. The arc opens from the forward direction to a full
                // half-turn by age 4.4; at age 2 it is about 0.84 * PI.
                double seconds = age / 20.0;
                double progress = Math.min(1.0, seconds / 0.5);
                double eased = 1.0 - (1.0 - progress) * (1.0 - progress);
                double radius = 0.8 + 11.2 * eased;
                double angle = Math.PI * easeOut(Math.min(1.0, seconds / 0.22));
                AABB area = new AABB(center, center).inflate(radius + 1.0, 2.5, radius + 1.0);
                for (LivingEntity target : CombatGeometry.livingEntities(level, caster, area,
                        e -> isHostileTarget(caster, e))) {
                    Vec3 relative = target.position().subtract(center);
                    double horizontalDistance = Math.sqrt(relative.x * relative.x + relative.z * relative.z);
                    // A target counts when its horizontal distance is within the radius plus half
                    // its width and it is no more than 2.5 blocks above or below the center.
                    if (horizontalDistance > radius + target.getBbWidth() * 0.5
                            || Math.abs(target.getY() - center.y) > 2.5) continue;
                    // The angle between the target's direction from the center and forward must
                    // fit the current arc plus 0.10 rad of slack. hit.add fails for targets
                    // already struck, so each target is damaged only once per cast.
                    double cosine = (relative.x * forward.x + relative.z * forward.z)
                            / Math.max(0.0001, horizontalDistance);
                    double targetAngle = Math.acos(Math.clamp(cosine, -1.0, 1.0));
                    if (targetAngle > angle + 0.10 || !hit.add(target.getUUID())) continue;
                    damage(caster, target, ZANGERIN_DAMAGE);
                    KidoHitEvent.post(caster, target, "zangerin");
                    Vec3 push = flatDirection(relative, forward);
                    addMotion(target, push.x * ZANGERIN_KNOCKBACK, ZANGERIN_LIFT, push.z * ZANGERIN_KNOCKBACK);
                }
                // Terrain is cut once per ring when the expanding radius reaches it.
                for (int i = 0; i < cutReadOutRings.length; i++) {
                    // The rings sit at radii 4, 8 and 12 with 6, 11 and 16 blast points. Each
                    // point gets its own seed, cast * 64 + ring * 21 + point.
                    double cutRadius = 4.0 * (i + 1);
                    if (!cutReadOutRings[i] && radius >= cutRadius) {
                        cutReadOutRings[i] = true;
                        int points = 6 + i * 5;
                        for (int p = 0; p < points; p++) {
                            double ringAngle = Math.PI * 2.0 * p / points;
                            Vec3 point = center.add(Math.cos(ringAngle) * cutRadius, 1.0,
                                    Math.sin(ringAngle) * cutRadius);
                            MoveDestruction.blast(level, caster, "kido_zangerin", cast * 64L + i * 21L + p,
                                    point, 0.9, 1.4);
                        }
                    }
                }
            });
        }
        return CastResult.success(CD_ZANGERIN);
    }

    // ===== Senjū Kōten Taihō =====

    private static CastResult hadoSenjuKotenTaiho(LivingEntity caster, KidoAim.Aim aim) {
        // A Senju cast only joins the Kuyo combo while the combo is at stage 2.
        KuyoComboState kuyoCombo = currentKuyoComboStage(caster) == 2 ? getKuyoComboState(caster, 2) : null;
        // Failing to pay for Senju also ends a pending combo.
        if (!spend(caster, 16.0)) {
            if (kuyoCombo != null) clearKuyoCombo(caster);
            return CastResult.FAIL;
        }
        ServerLevel level = (ServerLevel) caster.level();
        KidoAim.Spec spec = KidoAim.spec("senju_koten_taiho");
        LivingEntity comboTarget = kuyoCombo == null ? null : entityByUuid(level, kuyoCombo.targetId());
        // Any combo is consumed by this cast, whether or not the bound target is still valid.
        if (kuyoCombo != null) clearKuyoCombo(caster);
        Vec3 impact;
        LivingEntity directHit;
        boolean blockImpact;
        // In the combo, the impact is the bound target's center and it always counts as a direct
        // hit, whatever the trace would have found.
        if (comboTarget != null && isKuyoTargetValid(caster, comboTarget)) {
            // The Kuyo combo aims at the bound target regardless of the cursor.
            aim = aimTo(aim, comboTarget.position());
            impact = targetCenter(comboTarget);
            directHit = comboTarget;
            blockImpact = false;
        } else {
            // Otherwise a straight trace with a 1.05 radius runs from the eyes to 1.15 blocks
            // above the aim point; with no entity hit, the shot counts as a block impact.
            Vec3 origin = caster.getEyePosition(1.0F);
            Vec3 blockEnd = aim.point().add(0, 1.15, 0);
            ShoHit projectile = traceProjectile(caster, origin, blockEnd, 1.05);
            impact = projectile.point();
            directHit = projectile.target();
            blockImpact = directHit == null;
            aim = aimTo(aim, groundUnder(caster, impact));
        }
        KidoCues.cast(caster, "senju_koten_taiho", aim, directHit);
        clipFromShift(caster, "kido_senju_koten_taiho", 88, spec);
        Vec3 launchOrigin = caster.getEyePosition(1.0F);
        // The orbs' knockback direction runs from the eyes to the chosen impact, falling back to
        // the aim's look if the two points coincide.
        Vec3 look = safeNormalize(impact.subtract(launchOrigin), aim.look());
        launchSenjuOrbs(level, caster, spec, impact, look, blockImpact);
        return CastResult.success(CD_SENJU_KOTEN_TAIHO);
    }

    // ===== Utilities =====

    /** Plays a clip starting at the spell's aim shift, shortened by the same offset. */
    private static void clipFromShift(LivingEntity caster, String clip, int visibleTicks, KidoAim.Spec spec) {
        // The clip is started at the spell's aim shift and shortened by it, but kept at least 4
        // ticks long. Example: a 6-tick shift turns a 28-tick clip into 22 ticks starting at tick
        // 6.
        int offset = KidoAim.tick(null, spec.shift());
        KidoCues.clip(caster, clip, Math.max(4, visibleTicks - offset), offset);
    }

    /**
     * Copies the aim with a new target point; origin, yaw, pitch and look are unchanged.
     */
    private static KidoAim.Aim aimTo(KidoAim.Aim aim, Vec3 point) {
        return new KidoAim.Aim(aim.origin(), aim.yaw(), aim.pitch(), point, aim.look());
    }

    /**
     * Uses KidoAim.ground with the point's own height as the reference, for cue placement on the
     * floor below.
     */
    private static Vec3 groundUnder(LivingEntity caster, Vec3 point) {
        return KidoAim.ground(caster.level(), caster, point, point.y);
    }

    /** Straight projectile path: stops at the first block, then at the first hostile along the way. */
    private static ShoHit traceProjectile(LivingEntity caster, Vec3 origin, Vec3 blockEnd, double radius) {
        // A block hit shortens the segment before entities are searched, so hostiles behind a wall
        // cannot be struck.
        ServerLevel level = (ServerLevel) caster.level();
        BlockHitResult block = level.clip(new ClipContext(origin, blockEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 end = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : blockEnd;
        LivingEntity hit = findTargetInLine(caster, origin, end, radius);
        if (hit == null) return new ShoHit(null, end);
        // Multipart bodies report the first clipped part as the impact, or their center if the
        // clip finds none; ordinary bodies report targetCenter.
        Vec3 impact = CombatGeometry.multipart(hit)
                ? CombatGeometry.clip(hit, origin, end, radius).orElse(targetCenter(hit))
                : targetCenter(hit);
        return new ShoHit(hit, impact);
    }

    /** All hostiles inside a sphere with a clear line from its center. */
    private static List<LivingEntity> targetsAround(ServerLevel level, LivingEntity caster, Vec3 center,
                                                    double radius) {
        // The search box is padded by 0.5; the exact test is the squared distance from the center
        // to the target's box, followed by a block-line check to the body's center or aim point.
        List<LivingEntity> targets = new ArrayList<>();
        AABB area = new AABB(center, center).inflate(radius + 0.5);
        for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, area, e -> isHostileTarget(caster, e))) {
            if (distanceSqToTarget(entity, center) > radius * radius) continue;
            Vec3 bodyCenter = CombatGeometry.multipart(entity)
                    ? CombatGeometry.aimPoint(entity, center) : targetCenter(entity);
            if (!hasLine(level, caster, center, bodyCenter)) continue;
            targets.add(entity);
        }
        return targets;
    }

    // ===== Bakudō =====

    /** Short-range single-target bind; players pick the target under their crosshair. */
    private static CastResult bakudoSai(LivingEntity caster) {
        // Sai needs its target before paying. Players pick through crosshairTarget with a 4-block
        // reach, while other casters use the forgiving look ray scaled by MoveScale.
        double scale = MoveScale.of(caster);
        LivingEntity target = caster instanceof Player
                ? crosshairTarget(caster, SAI_RANGE + 1.0, SAI_PICK_PAD, SAI_ASSIST_DEGREES)
                : findTarget(caster, SAI_RANGE * scale, 1.0 * scale);
        if (target == null) return caster instanceof Player
                ? CastResult.fail("Sai needs a target under your crosshair.") : CastResult.FAIL;
        if (!spend(caster, 2.0)) return CastResult.FAIL;
        // The dodge check applies when a non-player casts or when the target is a player. A player
        // binding a mob skips it.
        boolean playerLink = !(caster instanceof Player) || target instanceof Player;
        // The link range is the pick range plus 1.5 * scale: a player at scale 1 gets 3 + 1 + 1.5
        // = 5.5 blocks, a non-player 3 + 1.5 = 4.5.
        double linkRange = (caster instanceof Player ? SAI_RANGE + 1.0 : SAI_RANGE * scale) + 1.5 * scale;
        ServerLevel level = (ServerLevel) caster.level();
        // The caster is held for the 6-tick windup; the bind itself resolves one tick after the
        // hold ends.
        CombatControlService.applyHardCc(caster, SAI_WINDUP_TICKS, true, "kido_sai_cast");
        Vec3 lockedPosition = target.position();
        KidoCues.castFromCaster(caster, "sai", lockedPosition, target);
        KidoCues.clip(caster, "kido_sai", 11 * TICKS / 10, 0);
        KendoScheduler.runLater(level, SAI_BIND_TICK, () -> {
            if (!isTargetValid(caster, target, linkRange)
                    || (playerLink && !DodgeRule.stillThere(target, lockedPosition, 1.6 * scale))) return;
            // The stun and hit event follow only when KidoBakudoHit.land reports the hit landed.
            if (KidoBakudoHit.land(caster, target, targetCenter(target), 0)) {
                CombatControlService.applyHardCc(target, SAI_STUN_TICKS, true, "kido_sai");
                KidoHitEvent.post(caster, target, "sai");
            }
        });
        return CastResult.success(CD_SAI);
    }

    /** The rope catches the target once, then hauls it halfway toward the caster. */
    private static CastResult bakudoHainawa(LivingEntity caster) {
        // Hainawa needs a target in a 12-block ray with 1.3 forgiveness before paying 4 rei.
        LivingEntity target = findTarget(caster, HAINAWA_RANGE, HAINAWA_TARGET_FORGIVENESS);
        if (target == null || !spend(caster, 4.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        // The 17 scheduled ticks share this flag; once a failed check or the finished pull sets
        // it, every later tick returns at once.
        boolean[] ended = {false};
        Vec3[] wrapStart = new Vec3[1];
        Vec3 seenPosition = target.position();
        KidoCues.castFromCaster(caster, "hainawa", seenPosition, target);
        KidoCues.clip(caster, "kido_hainawa", 29 * TICKS / 10, 0);
        for (int t = HAINAWA_PULLBACK_TICKS; t <= HAINAWA_PULL_END_TICKS; t++) {
            final int tick = t;
            KendoScheduler.runLater(level, tick, () -> {
                if (ended[0]) return;
                // The pull stops if the caster is hard-CC'd or the target leaves a 16-block
                // radius, dies or changes level.
                if (!canContinueHainawa(caster, target, HAINAWA_RANGE + 4.0)) {
                    ended[0] = true;
                    return;
                }
                // The first tick is the rope's catch. A dodge, a hit that does not land or a dead
                // target ends the spell without a pull; a catch stuns the target for 18 ticks.
                if (tick == HAINAWA_PULLBACK_TICKS) {
                    if (!DodgeRule.stillThere(target, seenPosition)
                            || !KidoBakudoHit.land(caster, target, targetCenter(target), HAINAWA_DAMAGE)
                            || !target.isAlive()) {
                        ended[0] = true;
                        return;
                    }
                    CombatControlService.applyHardCc(target, 18, true, "kido_hainawa_rope");
                    KidoHitEvent.post(caster, target, "hainawa");
                }
                // The haul is measured from where the target stood when it was caught.
                if (wrapStart[0] == null) {
                    wrapStart[0] = target.position();
                }
                // Progress rises by 1/13 per tick and is smoothed with 3p^2 - 2p^3. Tick 34 gives
                // about 0.017, tick 40 about 0.56, and tick 46 reaches 1, which ends the pull
                // before the last scheduled tick.
                double progress = Math.min(1.0,
                        (tick - HAINAWA_PULLBACK_TICKS + 1) / 13.0);
                progress = progress * progress * (3.0 - 2.0 * progress);
                Vec3 actorPosition = caster.position();
                // The target moves along the horizontal line to the caster's current position,
                // covering at most half of it. A target caught 10 blocks away ends about 5 blocks
                // away, at its own height.
                Vec3 toward = wrapStart[0].add(new Vec3(
                        actorPosition.x - wrapStart[0].x,
                        0.0,
                        actorPosition.z - wrapStart[0].z).scale(0.5 * progress));
                carryTarget(target, new Vec3(toward.x, target.getY(), toward.z));
                boolean wrapped = progress >= 1.0;
                // The final tick zeroes the target's motion and applies the 10-tick stun.
                if (wrapped || tick >= HAINAWA_PULL_END_TICKS) {
                    finishHainawaPull(target);
                    CombatControlService.applyHardCc(target, HAINAWA_STUN_TICKS, true, "kido_hainawa");
                    ended[0] = true;
                }
            });
        }
        return CastResult.success(CD_HAINAWA);
    }

    /**
     * First cast grabs one target and opens a recast window; the recast grabs a second target and
     * slams the two together.
     */
    private static CastResult bakudoHorin(LivingEntity caster, int castHotbarSlot1to9) {
        // While a window is open, the same spell is treated as the recast.
        HorinState active = getActiveHorinState(caster);
        if (active != null) {
            // The recast opens only once the first grab has resolved.
            if (((ServerLevel) caster.level()).getGameTime() <= active.untilTick() - HORIN_RECAST_TICKS) {
                return CastResult.FAIL;
            }
            return finishHorinRecast(caster, active);
        }
        // The first target is chosen before any rei is spent; a cast with no target costs nothing.
        LivingEntity first = findHorinTarget(caster, null);
        if (first == null || !spend(caster, 5.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        // The serial ties the scheduled grab and window checks to this cast; a later Horin cast
        // replaces the map entry and makes them return.
        long serial = level.getGameTime() * 31L + caster.getId();
        HORIN_STATES.put(caster.getUUID(), new HorinState(first.getUUID(), serial,
                level.getGameTime() + HORIN_GRAB_TICK + HORIN_RECAST_TICKS, castHotbarSlot1to9));
        KidoCues.castFromCaster(caster, "horin", first.position(), first);
        KidoCues.clip(caster, "kido_horin_grab", 28, 0);
        // On tick 19 the grab lands and holds the first target for the whole 50-tick recast
        // window. A miss or invalid target closes the window and cancels the cue.
        KendoScheduler.runLater(level, HORIN_GRAB_TICK, () -> {
            HorinState state = HORIN_STATES.get(caster.getUUID());
            if (state == null || state.serial() != serial) return;
            if (isHorinTargetValid(caster, first)
                    && KidoBakudoHit.land(caster, first, targetCenter(first), 0.0F)) {
                CombatControlService.applyHardCc(first, HORIN_RECAST_TICKS, true, "kido_horin_recast");
                return;
            }
            HORIN_STATES.remove(caster.getUUID());
            KidoCues.cancel(caster, "horin");
        });
        // Every 4 ticks through the window, the entry is dropped if the first target has become
        // invalid or the window has run out.
        for (int t = HORIN_GRAB_TICK; t <= HORIN_GRAB_TICK + HORIN_RECAST_TICKS; t += 4) {
            KendoScheduler.runLater(level, t, () -> {
                HorinState state = HORIN_STATES.get(caster.getUUID());
                if (state == null || state.serial() != serial) return;
                LivingEntity target = entityByUuid(level, state.targetId());
                if (!isHorinTargetValid(caster, target) || level.getGameTime() >= state.untilTick()) {
                    HORIN_STATES.remove(caster.getUUID());
                }
            });
        }
        return CastResult.success(CD_HORIN_FINISH);
    }

    /** Throws a smoke bomb; once it bursts, mobs inside or targeting someone inside lose their target. */
    private static CastResult bakudoSekienton(LivingEntity caster) {
        // Sekienton pays 4 rei and computes its landing spot at throw time; the smoke is placed
        // there when it bursts on tick 25.
        if (!spend(caster, 4.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 landing = sekientonLanding(caster);
        KidoCues.castFromCaster(caster, "sekienton", groundUnder(caster, landing), null);
        KidoCues.clip(caster, "kido_sekienton", 30, 0);
        KendoScheduler.runLater(level, SEKIENTON_BURST_TICK, () -> {
            // The burst only checks that the caster is still in the same level, so the smoke
            // appears even if the caster has died.
            if (caster.level() == level) {
                scheduleSekientonSmoke(level, caster, groundUnder(caster, landing));
            }
        });
        return CastResult.success(CD_SEKIENTON);
    }

    /** Simulates the thrown arc until it hits an entity, a block or the boss air-walk plane. */
    private static Vec3 sekientonLanding(LivingEntity caster) {
        // Steps the thrown arc up to 60 times, one velocity step each time. Each step checks
        // blocks (fluids count as hits), then hostiles along the step, then the boss air-walk
        // plane.
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 look = safeLook(caster);
        Vec3 position = hand(caster);
        Vec3 velocity = look.scale(SEKIENTON_THROW_SPEED).add(0.0, SEKIENTON_THROW_LIFT, 0.0);
        double plane = BossAirWalk.plane(caster);
        for (int step = 0; step < 60; step++) {
            Vec3 next = position.add(velocity);
            BlockHitResult block = level.clip(new ClipContext(position, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, caster));
            Vec3 end = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : next;
            LivingEntity body = findTargetInLine(caster, position, end, 0.6);
            // A hostile crossed during a step ends the throw at that hostile's feet.
            if (body != null) return body.position();
            if (block.getType() == HitResult.Type.BLOCK) return end;
            // On a downward step that crosses the plane, the landing is interpolated: from y 10 to
            // 9.5 with the plane at 9.8, the fraction is 0.2 / 0.5 = 0.4 of the step.
            if (!Double.isNaN(plane) && velocity.y < 0.0 && next.y <= plane && position.y > plane) {
                return position.add(next.subtract(position).scale((position.y - plane) / (position.y - next.y)));
            }
            position = next;
            // Each step keeps 99% of the velocity and then loses 0.05 of vertical speed to
            // gravity.
            velocity = velocity.scale(0.99).subtract(0.0, SEKIENTON_GRAVITY, 0.0);
        }
        // If none of the 60 steps lands, the throw ends where the simulation stopped.
        return position;
    }

    /** Pierces and pins the target for a long stun. */
    private static CastResult bakudoShitotsuSansen(LivingEntity caster) {
        // Shitotsu Sansen needs a target in a 12-block ray before paying 7 rei, and roots the
        // caster for 28 ticks.
        LivingEntity target = findTarget(caster, SHITOTSU_SANSEN_RANGE, SHITOTSU_SANSEN_TARGET_FORGIVENESS);
        if (target == null || !spend(caster, 7.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        CombatControlService.applyHardCc(caster, SHITOTSU_SANSEN_DRAW_TICKS
                + SHITOTSU_SANSEN_SOLIDIFY_TICKS, true, "kido_shitotsu_sansen_caster");
        Vec3 seenPosition = target.position();
        KidoCues.castFromCaster(caster, "shitotsu_sansen", seenPosition, target);
        KidoCues.clip(caster, "kido_shitotsu_sansen", 23 * TICKS / 10, 0);
        KendoScheduler.runLater(level, SHITOTSU_SANSEN_DRAW_TICKS + SHITOTSU_SANSEN_SOLIDIFY_TICKS
                + SHITOTSU_SANSEN_FLIGHT_TICKS, () -> {
            // The hit is dropped if the target moved out of 16 blocks, died, changed level or left
            // its cast position.
            if (!isTargetValid(caster, target, SHITOTSU_SANSEN_RANGE + 4.0)
                    || !DodgeRule.stillThere(target, seenPosition)) return;
            if (KidoBakudoHit.land(caster, target, targetCenter(target), SHITOTSU_SANSEN_DAMAGE)) {
                CombatControlService.applyHardCc(target, SHITOTSU_SANSEN_STUN_TICKS, true, "kido_shitotsu_sansen");
                // Pushes the target back over two ticks.
                Vec3 push = flatDirection(target.position().subtract(caster.position()), safeLook(caster));
                Vec3 forcedPoint = target.position().add(push.scale(1.55));
                carryTarget(target, target.position().lerp(forcedPoint, 0.6));
                KendoScheduler.runLater(level, 1, () -> {
                    if (target.isAlive()) carryTarget(target, forcedPoint);
                });
                KidoHitEvent.post(caster, target, "shitotsu_sansen");
            }
        });
        return CastResult.success(CD_SHITOTSU_SANSEN);
    }

    /** Frontal shield: the first attack from the front is cancelled and breaks it. */
    private static CastResult bakudoEnkosen(LivingEntity caster) {
        // Enkosen pays 6 rei and replaces any existing shield with one that faces the caster's
        // flat look and ends 120 ticks from now.
        if (!spend(caster, 6.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 look = flatDirection(safeLook(caster), new Vec3(0.0, 0.0, 1.0));
        long until = level.getGameTime() + ENKOSEN_DURATION_TICKS;
        clearEnkosenDefense(caster, true);
        storeDefense(caster, ENKOSEN_UNTIL, ENKOSEN_X, ENKOSEN_Y, ENKOSEN_Z, until, look);
        // The caster is hard-CC'd for the full shield duration.
        CombatControlService.applyHardCc(caster, ENKOSEN_DURATION_TICKS, true, "kido_enkosen");
        KidoCues.castFromCaster(caster, "enkosen", caster.position().add(look.scale(8.0)), null);
        KidoCues.clip(caster, "kido_enkosen", 10, 0);
        KendoScheduler.runLater(level, 10, () -> {
            // Each task compares the stored end tick with its own, so a shield that broke early or
            // was replaced by a newer one is left alone.
            if (isCasterActive(caster) && getLong(caster.getPersistentData(), ENKOSEN_UNTIL) == until)
                KidoCues.loopClip(caster, "kido_enkosen_hold", 110);
        });
        KendoScheduler.runLater(level, ENKOSEN_DURATION_TICKS, () -> {
            // At expiry the shield is shattered like a blocked hit, only with different sound
            // arguments.
            if (!isCasterActive(caster) || getLong(caster.getPersistentData(), ENKOSEN_UNTIL) != until) return;
            shatterEnkosen(caster, 0.72F, 1.02F);
        });
        return CastResult.success(CD_ENKOSEN);
    }

    private static CastResult bakudoRikujokoro(LivingEntity caster) {
        // At combo stage 1, Rikujokoro re-binds the Kuyo target by UUID instead of searching along
        // the view ray.
        boolean explicitKuyoCombo = currentKuyoComboStage(caster) == 1;
        KuyoComboState kuyoCombo = explicitKuyoCombo ? getKuyoComboState(caster, 1) : null;
        double scale = MoveScale.of(caster);
        LivingEntity target = kuyoCombo == null
                ? findTarget(caster, RIKUJOKORO_RANGE * scale, RIKUJOKORO_TARGET_FORGIVENESS * scale)
                : entityByUuid((ServerLevel) caster.level(), kuyoCombo.targetId());
        // Failing to find the target or to pay ends a combo that was expected here.
        if (target == null || !spend(caster, 8.0)) {
            if (explicitKuyoCombo) clearKuyoCombo(caster);
            return CastResult.FAIL;
        }
        ServerLevel level = (ServerLevel) caster.level();
        final boolean fromKuyo = kuyoCombo != null;
        // The caster's movement is locked for 12 ticks of the 20-tick conjure.
        CombatControlService.lockMovement(caster, 12,
                "kido_rikujokoro_conjure");
        Vec3 targetPosition = target.position();
        KidoCues.castFromCaster(caster, "rikujokoro", targetPosition, target);
        KidoCues.clip(caster, "kido_rikujokoro", 30, 0);
        // On tick 20 the target must still be valid and near where it stood at cast; a miss, dodge
        // or failed landing ends a linked combo.
        KendoScheduler.runLater(level, 20, () -> {
            if (!isRikujokoroTargetValid(caster, target)
                    || !DodgeRule.stillThere(target, targetPosition, 1.6 * scale)) {
                // A missed or dodged follow-up ends the Kuyo combo.
                if (fromKuyo) clearKuyoCombo(caster);
                return;
            }
            if (!KidoBakudoHit.land(caster, target, targetCenter(target), 0.0F)) {
                if (fromKuyo) clearKuyoCombo(caster);
                return;
            }
            if (fromKuyo) {
                // The combo's total stun is measured from the Kuyo hit, with a minimum of 20 ticks.
                int remaining = (int) Math.max(20, kuyoCombo.hitTime()
                        + KUYO_RIKUJOKORO_TOTAL_STUN_TICKS - level.getGameTime());
                CombatControlService.applyHardCc(target, remaining, true, "kido_kuyo_rikujokoro_combo");
                // The combo moves on to expect Senju Koten Taiho, with a fresh 60-tick window and
                // the original hit time kept.
                advanceKuyoCombo(caster, target, 2);
            } else {
                CombatControlService.applyHardCc(target, RIKUJOKORO_STUN_TICKS, true, "kido_rikujokoro");
            }
            KidoHitEvent.post(caster, target, "rikujokoro");
        });
        return CastResult.success(CD_RIKUJOKORO);
    }

    private static CastResult bakudoHyapporankan(LivingEntity caster) {
        // Hyapporankan pays 8 rei, launches the caster into a hover and drops five hit-resolving
        // rods on a zone picked from the view ray.
        if (!spend(caster, 8.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 look = safeLook(caster);
        Vec3 forward = flatDirection(look, new Vec3(0.0, 0.0, 1.0));
        Vec3 releaseZone = hyapporankanZoneCenter(caster, look, forward);
        Vec3 leapPoint = hyapporankanHoverOrigin(caster, forward);
        // One-element arrays so the re-aim task can replace the release values that the rod tasks
        // read later.
        Vec3[] releaseForward = {forward};
        Vec3[] releaseZone2 = {releaseZone};
        Vec3[] releaseLeapPoint = {leapPoint};
        // Shared by all rods, so each target is stunned and announced only once per cast.
        Set<UUID> boundTargets = new HashSet<>();

        // Abilities are locked for the 20-tick hover plus 4 ticks.
        CombatControlService.lockAbilities(caster,
                HYAPPORANKAN_HOVER_TICKS + 4);
        beginHyapporankanHover(caster);
        KidoCues.castFromCaster(caster, "hyapporankan", groundUnder(caster, releaseZone), null);
        KidoCues.clip(caster, "kido_hyapporankan", 44, 0);

        // Re-aim from the hover apex before the rods are released.
        KendoScheduler.runLater(level, HYAPPORANKAN_HOVER_TICKS, () -> {
            if (!isCasterActive(caster)) return;
            Vec3 currentLook = safeLook(caster);
            Vec3 currentForward = flatDirection(currentLook, releaseForward[0]);
            releaseForward[0] = currentForward;
            releaseZone2[0] = hyapporankanZoneCenter(caster, currentLook, currentForward);
            releaseLeapPoint[0] = hyapporankanHoverOrigin(caster, currentForward);
        });

        // Only a few of the rod slots resolve hits.
        for (int serial = 0; serial < HYAPPORANKAN_ROD_COUNT; serial++) {
            if (!isHyapporankanRealRod(serial)) continue;
            final int visibleBullet = serial;
            final int delay = hyapporankanRodDelayTicks(visibleBullet);
            final int flightTicks = hyapporankanRodFlightTicks(visibleBullet);
            // Each rod lands at hover end + its delay + its flight time: slot 1 on tick 28, slot 3
            // on tick 32, and the others between ticks 31 and 49.
            KendoScheduler.runLater(level, HYAPPORANKAN_HOVER_TICKS + delay + flightTicks, () -> {
                if (!isCasterActive(caster)) return;
                resolveHyapporankanRodImpact(caster, releaseLeapPoint[0], releaseZone2[0],
                        releaseForward[0], visibleBullet, boundTargets);
            });
        }
        return CastResult.success(CD_HYAPPORANKAN);
    }

    /** Lifts the target into a trap above its position for the trap's duration. */
    private static CastResult bakudoTozansho(LivingEntity caster) {
        // Tozansho needs a target within a 10-block ray with 1.5 forgiveness before paying 9 rei.
        LivingEntity target = findTarget(caster, TOZANSHO_RANGE,
                TOZANSHO_TARGET_FORGIVENESS);
        if (target == null || !spend(caster, 9.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 lockedPosition = target.position();
        KidoCues.castFromCaster(caster, "tozansho", lockedPosition, target);
        KidoCues.clip(caster, "kido_tozansho", 24 * TICKS / 10, 0);
        KendoScheduler.runLater(level, TOZANSHO_REACH_TICK, () -> {
            if (!isTargetValid(caster, target, TOZANSHO_RANGE + 4.0)
                    || !DodgeRule.stillThere(target, lockedPosition)) return;
            if (KidoBakudoHit.land(caster, target, targetCenter(target), 0)) {
                // The trap center is fixed from the target's position at the moment the bind
                // lands, not its position at cast.
                beginTozanshoTrap(level, target, tozanshoTrapCenter(target));
                KidoHitEvent.post(caster, target, "tozansho");
            }
        });
        return CastResult.success(CD_TOZANSHO);
    }

    /** Fires a binding projectile; a hit stuns the target and opens the Rikujokoro combo. */
    private static CastResult bakudoKuyoShibari(LivingEntity caster) {
        // Kuyo needs a target within 24 blocks before paying 12 rei, and resets any earlier combo.
        LivingEntity target = findTarget(caster, KUYO_RANGE, KUYO_TARGET_FORGIVENESS);
        if (target == null || !spend(caster, 12.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        clearKuyoCombo(caster);
        CombatControlService.lockAbilities(caster, KUYO_CHARGE_TICKS + 4);
        Vec3 lockedPosition = target.position();
        Vec3 lockedCenter = targetCenter(target);
        KidoCues.castFromCaster(caster, "kuyo_shibari", lockedPosition, target);
        KidoCues.clip(caster, "kido_kuyo_shibari", 40, 0);
        // After the 20-tick charge the projectile is released from in front of the hand, toward
        // the center the target had at cast; a target that moved can therefore be missed.
        KendoScheduler.runLater(level, KUYO_CHARGE_TICKS, () -> {
            if (!isKuyoTargetValid(caster, target)) return;
            Vec3 release = kuyoReleasePoint(caster);
            scheduleKuyoProjectile(level, caster, release, lockedCenter);
        });
        return CastResult.success(CD_KUYO_SHIBARI);
    }

    /** Roots the caster behind a ward that cancels all damage and knockback until it ends. */
    private static CastResult bakudoDanku(LivingEntity caster) {
        // Danku pays 10 rei, ends any previous ward and starts a new one. It grants 80 ticks of
        // invincibility frames, hard CC and a plant, and schedules the per-tick watch.
        if (!spend(caster, 10.0)) return CastResult.FAIL;
        ServerLevel level = (ServerLevel) caster.level();
        clearDankuDefense(caster, 0L, false);
        long now = level.getGameTime();
        // The serial mixes the cast tick with the entity id; the watch and DankuWard compare
        // against it to tell this ward from a later one.
        long serial = now + caster.getId();
        DankuWard.begin(caster.getPersistentData(), serial, now);
        InvincibilityFrameService.grant(caster, DANKU_BREAK_TICKS, "kido_danku");
        CombatControlService.applyHardCc(caster, caster, DANKU_BREAK_TICKS, true, "kido_danku");
        CasterControl.plant(caster, DANKU_BREAK_TICKS, "kido_danku");
        KidoCues.castFromCaster(caster, "danku", caster.position().add(flatDirection(safeLook(caster),
                new Vec3(0.0, 0.0, 1.0)).scale(9.0 * MoveScale.of(caster))), null);
        KidoCues.clip(caster, "kido_danku", 32, 0);
        scheduleDankuWatch(level, caster.getUUID(), serial, caster.position());
        return CastResult.success(CD_DANKU);
    }

    /**
     * One pulse of Sokatsui's beam. It re-traces blocks from the fixed origin and direction, so
     * terrain carved by earlier pulses can let later pulses reach further.
     */
    private static void fireSokatsuiBeam(LivingEntity caster, long cast, int phase, Vec3 origin, Vec3 lockedDirection,
                                         double segmentRange, Set<UUID> pushed) {
        if (!isCasterActive(caster)) return;
        ServerLevel level = (ServerLevel) caster.level();
        double scale = MoveScale.of(caster);
        Vec3 beamEnd = blockAwareEndFrom(caster, origin, lockedDirection, segmentRange);
        MoveDestruction.beamHold(level, caster, "kido_sokatsui", cast * 64L, phase, SOKATSUI_ACTIVE_TICKS,
                origin, lockedDirection, segmentRange, 1.0 * scale, 2.2 * scale, 1.5 * scale);
        for (LivingEntity target : findTargetsInBeam(level, caster, origin, beamEnd, SOKATSUI_BEAM_RADIUS * scale)) {
            // The total damage is split evenly over the active ticks.
            damageBypassingImmunityFrames(caster, target, SOKATSUI_TOTAL_DAMAGE / SOKATSUI_ACTIVE_TICKS);
            // Knockback of 0.9 along the beam with 0.2 lift, and the hit event, are applied only
            // on a target's first pulse.
            if (pushed.add(target.getUUID())) {
                KidoHitEvent.post(caster, target, "sokatsui");
                addMotion(target, lockedDirection.x * 0.9, 0.20, lockedDirection.z * 0.9);
            }
            target.hurtMarked = true;
        }
    }

    /**
     * Walks the Haien arc in 7 steps, one per travel tick. The first entity hit or block hit on a
     * step ends the trace, an entity winning over a block on the same step.
     */
    private static HaienHit findHaienHit(LivingEntity caster, Vec3 origin, Vec3 aimed) {
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 look = safeNormalize(aimed.subtract(origin), safeLook(caster));
        // Quadratic arc peaking 2.2 blocks above the midpoint, sampled once per travel tick.
        Vec3 control = origin.add(aimed.subtract(origin).scale(0.5)).add(0, 2.2, 0);
        Vec3 previous = origin;
        for (int step = 1; step <= HAIEN_TRAVEL_TICKS; step++) {
            double progress = step / (double) HAIEN_TRAVEL_TICKS;
            Vec3 next = bezier(origin, control, aimed, progress);
            BlockHitResult block = level.clip(new ClipContext(previous, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            Vec3 segmentEnd = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : next;
            ShoHit entityHit = findHaienEntityHit(level, caster, previous, segmentEnd);
            if (entityHit.target() != null) {
                // The direction at impact is the chord of the last step, falling back to the
                // overall aim direction if that chord has no length.
                Vec3 normal = safeNormalize(entityHit.point().subtract(previous), look);
                return new HaienHit(entityHit.target(), entityHit.point(), normal, step);
            }
            if (block.getType() == HitResult.Type.BLOCK) {
                return new HaienHit(null, segmentEnd, safeNormalize(segmentEnd.subtract(previous), look), step);
            }
            previous = next;
        }
        // A path clear of blocks and hostiles ends at the aimed point on the final tick.
        return new HaienHit(null, aimed, look, HAIEN_TRAVEL_TICKS);
    }

    /**
     * Picks the hostile on this arc step that is closest to the step's start, among those within
     * 0.8 plus 45% of their width of the step and with a clear line from the start.
     */
    private static ShoHit findHaienEntityHit(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end) {
        AABB area = new AABB(start, end).inflate(HAIEN_HIT_RADIUS + 0.4);
        LivingEntity best = null;
        Vec3 bestPoint = end;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, area, e -> isHostileTarget(caster, e))) {
            Vec3 point = CombatGeometry.multipart(entity)
                    ? CombatGeometry.clip(entity, start, end, HAIEN_HIT_RADIUS).orElse(null)
                    : targetCenter(entity);
            if (point == null) continue;
            double radius = HAIEN_HIT_RADIUS + entity.getBbWidth() * 0.45;
            double lineDistance = distanceSqToSegment(point, start, end);
            if (lineDistance > radius * radius || !hasLine(level, caster, start, point)) continue;
            double distance = point.distanceToSqr(start);
            if (distance < bestDistance) {
                best = entity;
                bestPoint = point;
                bestDistance = distance;
            }
        }
        return new ShoHit(best, bestPoint);
    }

    /**
     * Every five ticks for ten seconds, mobs inside the cloud, and mobs whose target is inside it,
     * lose their target.
     */
    private static void scheduleSekientonSmoke(ServerLevel level, LivingEntity caster, Vec3 center) {
        // 41 pulses (ticks 0, 5, ..., 200). The box spans 1.5 blocks below to 4.5 blocks above the
        // center, and a horizontal radius test narrows it to a cylinder.
        for (int t = 0; t <= SEKIENTON_SMOKE_TICKS; t += SEKIENTON_SMOKE_STEP_TICKS) {
            KendoScheduler.runLater(level, t, () -> {
                AABB area = new AABB(center, center).inflate(SEKIENTON_SMOKE_RADIUS,
                        SEKIENTON_SMOKE_HEIGHT, SEKIENTON_SMOKE_RADIUS).move(0, SEKIENTON_SMOKE_HEIGHT / 2.0, 0);
                for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area,
                        e -> e.isAlive() && isWithinHorizontalRadius(e, center, SEKIENTON_SMOKE_RADIUS))) {
                    // Only mobs lose their target this way; players inside the smoke are
                    // unaffected.
                    if (victim instanceof Mob mob) mob.setTarget(null);
                }
                // Mobs up to 24 blocks beyond the cloud lose their target if that target stands
                // inside it.
                for (Mob mob : level.getEntitiesOfClass(Mob.class,
                        area.inflate(24.0), m -> m.getTarget() != null)) {
                    LivingEntity victim = mob.getTarget();
                    if (victim == null || !area.contains(victim.position())
                            || !isWithinHorizontalRadius(victim, center, SEKIENTON_SMOKE_RADIUS)) continue;
                    mob.setTarget(null);
                }
            });
        }
    }

    /**
     * One caster's Kuyo combo: the bound target, the stage expected next, the tick its window ends
     * and the tick of the Kuyo hit.
     */
    private static final class KuyoComboState {
        private final UUID targetId;
        /** 1 = Rikujokoro expected next, 2 = Senju Koten Taiho expected next. */
        private final int stage;
        private final long untilTick;
        private final long hitTime;
        KuyoComboState(UUID t, int s, long u, long h) { targetId = t; stage = s; untilTick = u; hitTime = h; }
        UUID targetId() { return targetId; }
        int stage() { return stage; }
        long untilTick() { return untilTick; }
        long hitTime() { return hitTime; }
    }

    /** Moves the Kuyo projectile in a straight line each tick until it hits a block or a hostile. */
    private static void scheduleKuyoProjectile(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 aimed) {
        // Direction and travel limit are fixed at release; the limit is the distance to the aimed
        // point plus the hit radius.
        Vec3 direction = safeNormalize(aimed.subtract(start), safeLook(caster));
        double travelLimit = aimed.distanceTo(start) + KUYO_HIT_RADIUS;
        Vec3[] lastPosition = {start};
        boolean[] finished = {false};
        // Up to 105 tasks share the finished flag and the last position; after a hit, a block or
        // the travel limit, the remaining tasks return at once.
        for (int t = 1; t <= KUYO_PROJECTILE_MAX_TICKS; t++) {
            final int tick = t;
            KendoScheduler.runLater(level, tick, () -> {
                if (finished[0]) return;
                if (!isCasterActive(caster)) {
                    finished[0] = true;
                    return;
                }
                // The position is computed from the release point rather than accumulated, e.g.
                // tick 10 is 4.2 blocks out. For an aim 20 blocks away the 20.95-block limit is
                // reached on tick 50.
                double distance = Math.min(travelLimit, tick * KUYO_PROJECTILE_SPEED);
                Vec3 position = start.add(direction.scale(distance));
                BlockHitResult block = level.clip(new ClipContext(lastPosition[0], position,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                // A block between the last and the new position stops the projectile and cancels
                // the Kuyo cue.
                if (block.getType() == HitResult.Type.BLOCK) {
                    finished[0] = true;
                    KidoCues.cancel(caster, "kuyo_shibari");
                    return;
                }
                LivingEntity hit = kuyoProjectileStruck(level, caster, lastPosition[0], position);
                if (hit != null) {
                    finished[0] = true;
                    // The hit is reported at the projectile's current position; the stun and the
                    // combo start only when KidoBakudoHit.land reports that it landed.
                    if (KidoBakudoHit.land(caster, hit, position, 0)) {
                        finishKuyoHit(caster, hit);
                    }
                    return;
                }
                lastPosition[0] = position;
                if (distance >= travelLimit || tick >= KUYO_PROJECTILE_MAX_TICKS) finished[0] = true;
            });
        }
    }

    /**
     * Of the hostiles the step touches, the one nearest to the step's start wins, measured to its
     * box or body.
     */
    private static LivingEntity kuyoProjectileStruck(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end) {
        AABB area = new AABB(start, end).inflate(KUYO_HIT_RADIUS + 1.0);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster, area,
                entity -> isHostileTarget(caster, entity))) {
            if (!kuyoProjectileHitsTarget(candidate, start, end)) continue;
            double distance = distanceSqToTarget(candidate, start);
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Multipart bodies need a clip along the step. Other bodies count if their center is within
     * 0.95 plus half their width of the step, or if the step's end lies within 0.95 of their box.
     */
    private static boolean kuyoProjectileHitsTarget(LivingEntity target, Vec3 start, Vec3 end) {
        if (CombatGeometry.multipart(target)) {
            return CombatGeometry.clip(target, start, end, KUYO_HIT_RADIUS).isPresent();
        }
        double radius = KUYO_HIT_RADIUS + target.getBbWidth() * 0.5;
        return distanceSqToSegment(targetCenter(target), start, end) <= radius * radius
                || distanceSqToTarget(target, end) <= 0.95 * 0.95;
    }

    /**
     * The target is re-checked because it may have become invalid after land; only then are the
     * 60-tick stun, the hit event and combo stage 1 applied.
     */
    private static void finishKuyoHit(LivingEntity caster, LivingEntity target) {
        if (!isKuyoTargetValid(caster, target)) return;
        CombatControlService.applyHardCc(target, KUYO_STUN_TICKS, true, "kido_kuyo_shibari");
        KidoHitEvent.post(caster, target, "kuyo_shibari");
        beginKuyoCombo(caster, target);
    }

    /**
     * Schedules the ten orb impacts, all at the same center and knockback direction chosen at
     * cast.
     */
    private static void launchSenjuOrbs(ServerLevel level, LivingEntity caster, KidoAim.Spec spec, Vec3 target,
                                        Vec3 look, boolean blockImpact) {
        long cast = level.getGameTime();
        for (int orb = 0; orb < SENJU_ORB_COUNT; orb++) {
            final int index = orb;
            // Timeline seconds per orb. Orb 0 is 3.0 + 0 + 7/20 = 3.35, orb 5 is 3.2 + 11/20 =
            // 3.75, and orb 9 is 3.36 + 14/20 = 4.06.
            double lab = 3.0 + 0.04 * index + (7 + Math.round(index * 7 / 9.0F)) / 20.0;
            KendoScheduler.runLater(level, KidoAim.tick(spec, lab), () -> {
                if (isCasterActive(caster)) {
                    applySenjuImpact(level, caster, target, look, index, SENJU_IMPACT_RADIUS, cast, blockImpact);
                }
            });
        }
    }

    private static void applySenjuImpact(ServerLevel level, LivingEntity caster, Vec3 center, Vec3 look, int orb,
                                         double radius, long cast, boolean blockImpact) {
        // Later orbs carve a wider crater.
        double progress = orb / (double) Math.max(1, SENJU_ORB_COUNT - 1);
        double carveOuterRadius = 3.0 + progress * 6.0;
        int carveShellCount = 2 + (int) Math.round(progress * 3.0);
        MoveDestruction.impact(level, caster, "kido_senju", cast * 64L + orb, center,
                carveOuterRadius, carveShellCount);
        // The last orb also slams the floor found within 6 blocks below, when that floor is no
        // more than 5 below the center and the caster is over 5 blocks away horizontally. The slam
        // radius is the caster's distance minus 2, capped at 9.6.
        if (orb == SENJU_ORB_COUNT - 1) {
            Vec3 floor = MoveDestruction.ground(level, center.add(0, 0.6, 0), 6);
            double away = Math.hypot(caster.getX() - center.x, caster.getZ() - center.z) - 2.0;
            if (floor != null && center.y - floor.y <= 5.0 && away > 3.0) {
                MoveDestruction.slam(level, caster, "kido_senju", cast * 64L + 16L, floor, Math.min(9.6, away), 5,
                        7, 14.4, 1);
            }
        }
        // Targets inside the 3-block impact sphere with a clear line from the center take each
        // orb's damage with immunity frames cleared, plus a slight outward push.
        AABB area = new AABB(center, center).inflate(radius + 0.35);
        for (LivingEntity target : CombatGeometry.livingEntities(level, caster, area, e -> isHostileTarget(caster, e))) {
            if (distanceSqToTarget(target, center) > radius * radius) continue;
            Vec3 bodyCenter = CombatGeometry.multipart(target)
                    ? CombatGeometry.aimPoint(target, center) : targetCenter(target);
            if (!hasLine(level, caster, center, bodyCenter)) continue;
            damageBypassingImmunityFrames(caster, target, SENJU_ORB_DAMAGE);
            // Only the first orb posts the hit event, so a target caught by all ten orbs is
            // announced once.
            if (orb == 0) KidoHitEvent.post(caster, target, "senju_koten_taiho");
            Vec3 push = flatDirection(targetCenter(target).subtract(center), look);
            addMotion(target, push.x * 0.18, 0.08, push.z * 0.18);
        }
    }

    // ===== Shared mechanics =====

    private static boolean spend(LivingEntity caster, double reiCost) { return !(caster instanceof ServerPlayer player) || AbilityUtils.spendRei(player, reiCost * REI_COST_FACTOR); }
    /**
     * Damage goes through a mob-attack source from the caster, scaled by KidoDamageScaling, and
     * the hurt sound is muted for the call. Targets not in a server level are skipped.
     */
    private static void damage(LivingEntity caster, LivingEntity target, float damage) {
        if (!(target.level() instanceof ServerLevel level)) return;
        AbilityHurtSound.muted(() -> target.hurtServer(level, caster.damageSources().mobAttack(caster),
                KidoDamageScaling.scaleDamage(caster, damage)));
    }
    /** Clears invulnerability frames before and after the hit so repeated per-tick damage lands. */
    private static void damageBypassingImmunityFrames(LivingEntity caster, LivingEntity target, float damage) {
        target.invulnerableTime = 0;
        damage(caster, target, damage);
        target.invulnerableTime = 0;
    }

    /**
     * Looks from the eyes along the normalized view, stopping at the first block within range, and
     * returns the nearest hostile whose point lies within the forgiveness radius of that ray.
     */
    private static LivingEntity findTarget(LivingEntity caster, double range, double forgiveness) {
        Vec3 origin = caster.getEyePosition(1.0F);
        Vec3 look = safeLook(caster);
        Vec3 blockEnd = blockAwareEndFrom(caster, origin, look, range);
        return findTargetInLine(caster, origin, blockEnd, forgiveness);
    }
    /**
     * Crosshair picking for Sai: the nearest visible entity whose hitbox the aim ray passes through,
     * else the visible one most nearly on the ray within {@code assistDegrees}.
     */
    private static LivingEntity crosshairTarget(LivingEntity caster, double reach, double pad,
                                                 double assistDegrees) {
        if (!(caster.level() instanceof ServerLevel level)) return null;
        Vec3 eye = caster.getEyePosition(1.0F);
        // Players aim along the shoulder-aim direction from ShoulderAimServer, which can differ
        // from their body look; other casters use their look.
        Vec3 look = caster instanceof ServerPlayer player
                ? safeNormalize(ShoulderAimServer.aimDirection(player), safeLook(caster))
                : safeLook(caster);
        Vec3 end = eye.add(look.scale(reach));
        // The assist cone's half-angle as a cosine: 22 degrees gives about 0.927. Only candidates
        // whose direction has a larger cosine with the aim can be assisted.
        double cosAssist = Math.cos(Math.toRadians(assistDegrees));
        LivingEntity direct = null, assisted = null;
        double directDistance = Double.POSITIVE_INFINITY, assistCos = cosAssist;
        for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster,
                caster.getBoundingBox().inflate(reach + 1.0),
                e -> isHostileTarget(caster, e))) {
            // A candidate whose hitbox, padded by pad, touches the aim ray is a direct hit; among
            // those, the visible one with the nearest contact wins.
            Optional<Vec3> contact = CombatGeometry.beamContact(candidate, eye, end, pad);
            if (contact.isPresent()) {
                double distance = eye.distanceTo(contact.get());
                if (distance < directDistance
                        && CombatGeometry.visible(level, caster, eye, contact.get())) {
                    directDistance = distance;
                    direct = candidate;
                }
                continue;
            }
            // ...else the candidate whose closest point lies most nearly on the ray within the assist cone.
            if (direct == null && CombatGeometry.distanceToSqr(candidate, eye) <= reach * reach) {
                Vec3 aimPoint = CombatGeometry.aimPoint(candidate, eye);
                double along = Math.clamp(aimPoint.subtract(eye).dot(look), 0, reach);
                Vec3 point = CombatGeometry.closestPoint(candidate, eye.add(look.scale(along)));
                Vec3 offset = point.subtract(eye);
                // A candidate whose closest point is at the eye has no direction, so it is
                // skipped.
                if (offset.lengthSqr() < 1.0E-6) continue;
                double cos = offset.normalize().dot(look);
                if (cos > assistCos && CombatGeometry.visible(level, caster, eye, point)) {
                    assistCos = cos;
                    assisted = candidate;
                }
            }
        }
        // Any direct hit beats every assisted candidate.
        return direct != null ? direct : assisted;
    }

    /**
     * Unlike findTargetInLine, this returns every hostile in the beam instead of only the nearest
     * one.
     */
    private static List<LivingEntity> findTargetsInBeam(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end, double radius) {
        List<LivingEntity> results = new ArrayList<>();
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        // A beam shorter than 0.01 blocks finds nothing.
        if (length < 0.01) return results;
        Vec3 direction = delta.scale(1.0 / length);
        // The radius is at least 0.35, and each target's allowance adds 58% of its width.
        radius = Math.max(0.35, radius);
        AABB area = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
                Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)).inflate(radius + 1.0);
        for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, area, e -> isHostileTarget(caster, e))) {
            Vec3 point = CombatGeometry.multipart(entity)
                    ? CombatGeometry.clip(entity, start, end, radius).orElse(null) : targetCenter(entity);
            if (point == null) continue;
            Vec3 relative = point.subtract(start);
            double projection = relative.dot(direction);
            // Points behind the start or past the end are skipped, so the beam is a cylinder
            // without rounded ends.
            if (projection < 0 || projection > length) continue;
            Vec3 nearest = start.add(direction.scale(projection));
            double allowedRadius = radius + entity.getBbWidth() * 0.58;
            if (point.distanceToSqr(nearest) > allowedRadius * allowedRadius) continue;
            // A block between the start and the target's point shields it.
            BlockHitResult block = level.clip(new ClipContext(start, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (block.getType() != HitResult.Type.MISS) continue;
            results.add(entity);
        }
        return results;
    }

    /** Nearest visible hostile inside a capsule around the segment. */
    private static LivingEntity findTargetInLine(LivingEntity caster, Vec3 origin, Vec3 end, double radius) {
        // Nearest hostile along a segment, ranked by distance along the segment.
        if (!(caster.level() instanceof ServerLevel level)) return null;
        Vec3 direction = safeNormalize(end.subtract(origin), safeLook(caster));
        double reach = origin.distanceTo(end);
        // The search box is the caster's box grown by the reach horizontally and 2 blocks
        // vertically, then shifted half the reach along the direction's horizontal part, so it
        // covers the whole segment.
        AABB search = caster.getBoundingBox().inflate(reach, 2.0, reach)
                .move(direction.x * reach * 0.5, 0, direction.z * reach * 0.5);
        LivingEntity selected = null;
        double closest = Double.POSITIVE_INFINITY;
        for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, search, e -> isHostileTarget(caster, e))) {
            Vec3 point = CombatGeometry.multipart(entity)
                    ? CombatGeometry.clip(entity, origin, end, radius).orElse(null) : targetCenter(entity);
            if (point == null) continue;
            Vec3 relative = point.subtract(origin);
            double projection = relative.dot(direction);
            // Points at or behind the origin, or past the segment's end, are rejected.
            if (projection <= 0 || projection > reach) continue;
            double lateralSq = relative.subtract(direction.scale(projection)).lengthSqr();
            // The lateral limit is the bare radius, with no allowance for target width.
            if (lateralSq > radius * radius) continue;
            BlockHitResult block = level.clip(new ClipContext(origin, point, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster));
            if (block.getType() != HitResult.Type.MISS) continue;
            if (projection < closest) { closest = projection; selected = entity; }
        }
        return selected;
    }

    /**
     * The impact point is a multipart body's clipped part, else an ordinary body's center; with no
     * hit it is the segment's end.
     */
    private static ShoHit findShoHit(LivingEntity caster, Vec3 origin, Vec3 end) {
        LivingEntity direct = findTargetInLine(caster, origin, end, SHO_HIT_RADIUS);
        return new ShoHit(direct, direct == null ? end
                : CombatGeometry.multipart(direct)
                ? CombatGeometry.clip(direct, origin, end, SHO_HIT_RADIUS).orElse(end)
                : targetCenter(direct));
    }

    /**
     * Returns the first block hit along the ray, or the full-range point when the ray is clear.
     * Off the server no trace is done.
     */
    private static Vec3 blockAwareEndFrom(LivingEntity caster, Vec3 origin, Vec3 look, double range) {
        if (caster.level() instanceof ServerLevel level) {
            Vec3 wanted = origin.add(look.scale(range));
            BlockHitResult block = level.clip(new ClipContext(origin, wanted, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            return block.getType() == HitResult.Type.MISS ? wanted : block.getLocation();
        }
        return origin.add(look.scale(range));
    }
    /**
     * A point 62% up the body and 0.7 blocks along the look; Shakkaho launches from here.
     */
    private static Vec3 bodyFront(LivingEntity caster, Vec3 look) { return caster.position().add(0, caster.getBbHeight() * 0.62, 0).add(look.scale(0.7)); }
    /**
     * A point 0.45 blocks along the look from the eyes and 0.18 below them; shots and throws start
     * here.
     */
    private static Vec3 hand(LivingEntity caster) { Vec3 look = safeLook(caster); return caster.getEyePosition(1.0F).add(look.scale(0.45)).add(0, -0.18, 0); }
    private static Vec3 kuyoReleasePoint(LivingEntity caster) {
        return hand(caster).add(safeLook(caster).scale(0.22));
    }
    /**
     * A point 55% up the body, used throughout as a target's aim and hit point.
     */
    private static Vec3 targetCenter(LivingEntity entity) { return entity.position().add(0, entity.getBbHeight() * 0.55, 0); }
    /**
     * A degenerate look vector falls back to +Z, so callers always get a unit direction.
     */
    private static Vec3 safeLook(LivingEntity caster) { return safeNormalize(caster.getLookAngle(), new Vec3(0, 0, 1)); }
    /**
     * Vectors shorter than 0.001 (squared length under 1e-6), or null, give the fallback without
     * normalizing it.
     */
    private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) { return value == null || value.lengthSqr() < 1.0E-6 ? fallback : value.normalize(); }
    /**
     * Drops the vertical part and normalizes. If both the value and the fallback are vertical, the
     * result is +Z.
     */
    private static Vec3 flatDirection(Vec3 value, Vec3 fallback) {
        Vec3 horizontal = new Vec3(value.x, 0, value.z);
        if (horizontal.lengthSqr() < 1.0E-6) horizontal = new Vec3(fallback.x, 0, fallback.z);
        return horizontal.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : horizontal.normalize();
    }

    /**
     * Active means alive and in a server level; scheduled tasks check this before acting.
     */
    private static boolean isCasterActive(LivingEntity caster) { return caster != null && caster.isAlive() && caster.level() instanceof ServerLevel; }
    /**
     * A hostile target is any other living, non-spectator entity in the caster's level that
     * ExplodeUtils does not place on the caster's team.
     */
    private static boolean isHostileTarget(LivingEntity caster, LivingEntity entity) {
        return caster != null && entity != null && entity != caster && entity.isAlive() && !entity.isSpectator()
                && entity.level() == caster.level() && !ExplodeUtils.isSameTeamOrSelf(caster, entity);
    }
    /**
     * Adds a range limit to the hostility test, measured by CombatGeometry between the target and
     * the caster. Spectators are not excluded here, unlike in the Rikujokoro, Kuyo and Horin
     * checks.
     */
    private static boolean isTargetValid(LivingEntity caster, LivingEntity target, double range) {
        return isCasterActive(caster) && target != null && target.isAlive()
                && !ExplodeUtils.isSameTeamOrSelf(caster, target)
                && target.level() == caster.level()
                && CombatGeometry.distanceToSqr(target, caster) <= range * range;
    }

    /** Proximity check using {@link DodgeRule}'s tolerance. */
    static boolean rikujokoroWithin(double dx, double dy, double dz, double baseWidth) {
        return DodgeRule.within(dx, dy, dz, baseWidth, 1.6);
    }

    /**
     * Has no range limit: once bound, the target may be anywhere in the caster's level.
     */
    private static boolean isRikujokoroTargetValid(LivingEntity caster, LivingEntity target) {
        return isCasterActive(caster) && target != null && target.isAlive() && !target.isSpectator()
                && !ExplodeUtils.isSameTeamOrSelf(caster, target)
                && target.level() == caster.level();
    }
    private static boolean isKuyoTargetValid(LivingEntity caster, LivingEntity target) {
        return isCasterActive(caster) && target != null && target.isAlive() && !target.isSpectator()
                && !ExplodeUtils.isSameTeamOrSelf(caster, target)
                && target.level() == caster.level();
    }

    /** Hostiles inside a cone that widens from the start radius to the end radius along the segment. */
    private static List<LivingEntity> tenranTargets(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end,
                                                    Vec3 look) {
        // Cone targets along the hand-to-end segment, with the radius growing as the square root
        // of the distance along it.
        List<LivingEntity> targets = new ArrayList<>();
        Vec3 axis = end.subtract(start);
        // The length is at least 0.5 so the radius formula never divides by zero when a block is
        // right at the hand.
        double length = Math.max(0.5, axis.length());
        Vec3 forward = safeNormalize(axis, look);
        double growth = TENRAN_END_RADIUS - TENRAN_START_RADIUS;
        AABB area = new AABB(start, end).inflate(TENRAN_END_RADIUS + 0.75, TENRAN_END_RADIUS,
                TENRAN_END_RADIUS + 0.75);
        for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, area, e -> isHostileTarget(caster, e))) {
            if (CombatGeometry.multipart(entity)) {
                // Multipart bodies are tested region by region against the same widening disk
                // sweep, and need a clear line to their aim point.
                if (CombatGeometry.regions(entity).stream().anyMatch(region -> region.intersectsDiskSweep(start,
                        forward, 0.0, length, along -> TENRAN_START_RADIUS + growth * Math.sqrt(along / length)))
                        && hasLine(level, caster, start, CombatGeometry.aimPoint(entity, start))) {
                    targets.add(entity);
                }
                continue;
            }
            Vec3 offset = targetCenter(entity).subtract(start);
            double projected = offset.dot(forward);
            // Centers up to 0.4 blocks behind the start or 0.8 past the end still count.
            if (projected < -0.4 || projected > length + 0.8) continue;
            double travel = Math.max(0.0, Math.min(1.0, projected / length));
            Vec3 nearest = start.add(forward.scale(projected));
            // The radius at a quarter of the length is 1.875 + 3.15 * 0.5 = 3.45, and at the end
            // 5.025. The distance is measured to the target's box, so large bodies are caught at
            // their edge.
            double allowedRadius = TENRAN_START_RADIUS + growth * Math.sqrt(travel);
            if (distanceSqToTarget(entity, nearest) <= allowedRadius * allowedRadius
                    && hasLine(level, caster, start, targetCenter(entity))) {
                targets.add(entity);
            }
        }
        return targets;
    }

    /**
     * Returns the caster's open Horin window, removing it first if it has expired or its first
     * target is no longer valid.
     */
    private static HorinState getActiveHorinState(LivingEntity caster) {
        if (caster == null || !(caster.level() instanceof ServerLevel level)) return null;
        HorinState state = HORIN_STATES.get(caster.getUUID());
        if (state == null) return null;
        if (state.untilTick() < level.getGameTime()) {
            HORIN_STATES.remove(caster.getUUID());
            return null;
        }
        LivingEntity target = entityByUuid(level, state.targetId());
        if (!isHorinTargetValid(caster, target)) {
            HORIN_STATES.remove(caster.getUUID());
            return null;
        }
        return state;
    }

    /**
     * Null for a missing level or UUID, an unloaded entity or a non-living entity.
     */
    private static LivingEntity entityByUuid(ServerLevel level, UUID uuid) {
        if (level == null || uuid == null) return null;
        Entity entity = level.getEntity(uuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    /** Any spell other than the combo's next expected one ends the Kuyo combo. */
    private static void clearKuyoComboIfUnexpectedUse(LivingEntity caster, String id) {
        // Stage 1 expects rikujokoro and stage 2 senju_koten_taiho; any other id, including an
        // empty one, ends the combo.
        int stage = currentKuyoComboStage(caster);
        if (stage <= 0) return;
        String expected = stage == 1 ? "rikujokoro" : stage == 2 ? "senju_koten_taiho" : "";
        if (!expected.equals(id)) clearKuyoCombo(caster);
    }

    /**
     * Returns 0 and removes the entry once the window has passed or the bound target is no longer
     * valid, so every reader sees expired combos as absent.
     */
    private static int currentKuyoComboStage(LivingEntity caster) {
        if (caster == null || !(caster.level() instanceof ServerLevel level)) return 0;
        KuyoComboState state = KUYO_COMBO_STATES.get(caster.getUUID());
        if (state == null) return 0;
        LivingEntity target = entityByUuid(level, state.targetId());
        if (state.untilTick() > level.getGameTime() && isKuyoTargetValid(caster, target)) {
            return state.stage();
        }
        KUYO_COMBO_STATES.remove(caster.getUUID());
        return 0;
    }

    /**
     * Null unless the combo is currently at the given stage.
     */
    private static KuyoComboState getKuyoComboState(LivingEntity caster, int expectedStage) {
        if (currentKuyoComboStage(caster) != expectedStage) return null;
        return KUYO_COMBO_STATES.get(caster.getUUID());
    }

    /**
     * Opens stage 1 with a 60-tick window and records the hit tick for the combined stun.
     */
    private static void beginKuyoCombo(LivingEntity caster, LivingEntity target) {
        if (caster == null || !(caster.level() instanceof ServerLevel level) || target == null) return;
        long now = level.getGameTime();
        KUYO_COMBO_STATES.put(caster.getUUID(),
                new KuyoComboState(target.getUUID(), 1, now + KUYO_COMBO_WINDOW_TICKS, now));
    }

    /**
     * The first hit time carries over so the combined stun stays anchored to the Kuyo hit; the
     * window restarts from now.
     */
    private static void advanceKuyoCombo(LivingEntity caster, LivingEntity target, int stage) {
        if (caster == null || !(caster.level() instanceof ServerLevel level) || target == null) return;
        KuyoComboState previous = KUYO_COMBO_STATES.get(caster.getUUID());
        long hitTime = previous != null && previous.hitTime() > 0L ? previous.hitTime() : level.getGameTime();
        KUYO_COMBO_STATES.put(caster.getUUID(), new KuyoComboState(target.getUUID(), stage,
                level.getGameTime() + KUYO_COMBO_WINDOW_TICKS, hitTime));
    }

    private static void clearKuyoCombo(LivingEntity caster) {
        if (caster != null) KUYO_COMBO_STATES.remove(caster.getUUID());
    }

    /** Best visible hostile near the view ray, preferring small lateral offset over distance. */
    private static LivingEntity findHorinTarget(LivingEntity caster, LivingEntity exclude) {
        // Searches a box around the view ray, up to a block, for a visible hostile other than the
        // excluded one. Its point must lie 0.2 to 14 blocks along the ray, within 1.5 plus half
        // its width sideways.
        if (!(caster.level() instanceof ServerLevel level)) return null;
        Vec3 eye = caster.getEyePosition(1.0F);
        Vec3 look = safeLook(caster);
        Vec3 end = blockAwareEndFrom(caster, eye, look, HORIN_RANGE);
        AABB search = new AABB(eye, end).inflate(2.5, 2.0, 2.5);
        LivingEntity best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster, search,
                e -> e != exclude && isHostileTarget(caster, e))) {
            Vec3 point = CombatGeometry.multipart(candidate)
                    ? CombatGeometry.clip(candidate, eye, end, HORIN_TARGET_FORGIVENESS).orElse(null)
                    : targetCenter(candidate);
            if (point == null) continue;
            double projected = point.subtract(eye).dot(look);
            if (projected < 0.2 || projected > HORIN_RANGE) continue;
            Vec3 nearest = eye.add(look.scale(projected));
            double allowed = HORIN_TARGET_FORGIVENESS + candidate.getBbWidth() * 0.5;
            double lateralSq = point.distanceToSqr(nearest);
            if (lateralSq > allowed * allowed || !hasLine(level, caster, eye, point)) continue;
            // Lateral offset weighs far more than distance. A target 0.5 blocks off the ray at 10
            // blocks scores 0.25 * 8 + 0.6 = 2.6, while one on the ray at 14 blocks scores 0.84
            // and wins.
            double score = lateralSq * 8.0 + projected * 0.06;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * The recast fails silently if the first target is gone. With no distinct second target it
     * fails with a message and keeps the window open for another try.
     */
    private static CastResult finishHorinRecast(LivingEntity caster, HorinState state) {
        ServerLevel level = (ServerLevel) caster.level();
        LivingEntity first = entityByUuid(level, state.targetId());
        if (!isHorinTargetValid(caster, first)) {
            HORIN_STATES.remove(caster.getUUID());
            return CastResult.FAIL;
        }
        LivingEntity second = findHorinTarget(caster, first);
        if (second == null || second == first) return CastResult.fail("Horin needs a second target.");
        // The window is closed before anything is scheduled, so a third use starts a fresh Horin.
        HORIN_STATES.remove(caster.getUUID());
        // The + 17 keeps this serial apart from the first cast's serial formula when both fall on
        // the same tick.
        long castSerial = level.getGameTime() * 31L + caster.getId() + 17L;
        KidoCues.cast(caster, "horin", caster.position(), caster.getYRot(), caster.getXRot(), second.position(),
                second, HORIN_LAB_RECAST_TICK);
        KidoCues.clip(caster, "kido_horin_slam", 38, 0);
        beginHorinCasterControl(caster, castSerial, HORIN_CONTROL_TICKS);
        CombatControlService.applyHardCc(first, HORIN_TARGET_CONTROL_TICKS, true, "kido_horin_link");
        // The second grab resolves on tick 6 and holds the second target for the 13 ticks left of
        // the 19-tick control. A failure marks the serial aborted, which stops the slam.
        KendoScheduler.runLater(level, HORIN_SECOND_GRAB_TICK, () -> {
            if (isHorinTargetValid(caster, second) && KidoBakudoHit.land(caster, second, targetCenter(second), 0.0F)) {
                CombatControlService.applyHardCc(second, HORIN_TARGET_CONTROL_TICKS - HORIN_SECOND_GRAB_TICK, true,
                        "kido_horin_link");
                return;
            }
            HORIN_ABORTED.add(castSerial);
            KidoCues.cancel(caster, "horin");
        });
        scheduleHorinSlam(level, caster, first, second, castSerial);
        return CastResult.success(CD_HORIN_FINISH);
    }

    private static boolean isHorinTargetValid(LivingEntity caster, LivingEntity target) {
        return isCasterActive(caster) && target != null && target.isAlive() && !target.isSpectator()
                && !ExplodeUtils.isSameTeamOrSelf(caster, target)
                && target.level() == caster.level();
    }

    /** Holds the caster still and invulnerable for the slam, then restores the previous invulnerability. */
    private static void beginHorinCasterControl(LivingEntity caster, long serial, int ticks) {
        // Zero or negative ticks, or a caster off the server, do nothing.
        if (ticks <= 0 || !(caster.level() instanceof ServerLevel level)) return;
        UUID casterId = caster.getUUID();
        // The invulnerable flag is captured before the hold so the final tick can restore it.
        boolean previousInvulnerable = caster.isInvulnerable();
        CombatControlService.applyHardCc(caster, ticks, true, "kido_horin_caster");
        for (int t = 1; t <= ticks; t++) {
            final int tick = t;
            KendoScheduler.runLater(level, tick, () -> {
                LivingEntity current = entityByUuid(level, casterId);
                if (current == null || !current.isAlive()) {
                    // If the caster is gone, the last tick restores the captured flag on the
                    // original entity object.
                    if (tick >= ticks) caster.setInvulnerable(previousInvulnerable);
                    return;
                }
                current.setInvulnerable(true);
                current.setDeltaMovement(0, 0, 0);
                current.fallDistance = 0;
                current.hurtMarked = true;
                if (tick >= ticks) {
                    current.setInvulnerable(previousInvulnerable);
                    current.fallDistance = 0;
                }
            });
        }
    }

    /** Rope phase, then both targets are pulled together, damaged and launched upward. */
    private static void scheduleHorinSlam(ServerLevel level, LivingEntity caster, LivingEntity first,
                                          LivingEntity second, long castSerial) {
        // Runs 48 ticks (0 through 47). Ticks 0 to 11 are the rope animation, slam ticks 0 to 4
        // pull both targets to the meeting point, slam tick 5 damages and launches them, and slam
        // ticks 6 to 9 keep the launch rising.
        Vec3[] firstDrawbackPoint = new Vec3[1];
        Vec3[] secondDrawbackPoint = new Vec3[1];
        Vec3[] slamPoint = new Vec3[1];
        int total = HORIN_ROPE_ANIMATION_TICKS + HORIN_SLAM_TICKS + HORIN_AIR_TICKS;
        for (int t = 0; t <= total; t++) {
            final int tick = t;
            KendoScheduler.runLater(level, tick, () -> {
                if (HORIN_ABORTED.contains(castSerial)) {
                    if (tick >= total) HORIN_ABORTED.remove(castSerial);
                    return;
                }
                // An invalid target skips that tick only; the loop continues on the next tick.
                if (!isHorinTargetValid(caster, first) || !isHorinTargetValid(caster, second)) return;
                hand(caster);
                if (tick < HORIN_ROPE_ANIMATION_TICKS) {
                    first.fallDistance = 0;
                    second.fallDistance = 0;
                    return;
                }
                int actionTick = tick - HORIN_ROPE_ANIMATION_TICKS;
                Vec3 midpoint = targetCenter(first).add(targetCenter(second)).scale(0.5);
                if (actionTick < HORIN_TARGET_DRAWBACK_TICKS) {
                    if (firstDrawbackPoint[0] == null || secondDrawbackPoint[0] == null) {
                        setHorinDrawbackPoints(caster, first, second, firstDrawbackPoint, secondDrawbackPoint);
                    }
                    pullHorinTargetToward(first, firstDrawbackPoint[0], HORIN_TARGET_DRAWBACK_SPEED, 0.45, 0.55);
                    pullHorinTargetToward(second, secondDrawbackPoint[0], HORIN_TARGET_DRAWBACK_SPEED, 0.45, 0.55);
                    return;
                }
                int slamTick = actionTick - HORIN_TARGET_DRAWBACK_TICKS;
                // The meeting point is fixed on the first slam tick, at the targets' midpoint
                // height. With the caster at x 0 and the midpoint at x 10, it sits at x 6.8.
                if (slamPoint[0] == null) {
                    // Meeting point sits most of the way from the caster toward the targets' midpoint.
                    Vec3 c = caster.position();
                    slamPoint[0] = new Vec3(c.x + (midpoint.x - c.x) * 0.68, midpoint.y,
                            c.z + (midpoint.z - c.z) * 0.68);
                }
                if (slamTick < HORIN_SLAM_TICKS) {
                    pullHorinTargetToward(first, slamPoint[0]);
                    pullHorinTargetToward(second, slamPoint[0]);
                    return;
                }
                // Both targets are placed side by side and stopped, take 8 damage each and are
                // launched; the damage comes before the launch.
                if (slamTick == HORIN_SLAM_TICKS) {
                    settleHorinImpactTargets(first, second, slamPoint[0]);
                    damage(caster, first, HORIN_DAMAGE);
                    damage(caster, second, HORIN_DAMAGE);
                    launchHorinTarget(first, slamPoint[0]);
                    launchHorinTarget(second, slamPoint[0]);
                    return;
                }
                first.fallDistance = 0;
                second.fallDistance = 0;
                // For the four ticks after the slam the launch is kept rising, and fall distance
                // is reset each tick to prevent fall damage.
                if (slamTick > HORIN_SLAM_TICKS && slamTick <= HORIN_SLAM_TICKS + 4) {
                    reinforceHorinLaunch(first, slamTick - HORIN_SLAM_TICKS);
                    reinforceHorinLaunch(second, slamTick - HORIN_SLAM_TICKS);
                }
            });
        }
    }

    /**
     * Hainawa's hold breaks when the caster is hard-CC'd, not only when the target becomes
     * invalid.
     */
    private static boolean canContinueHainawa(LivingEntity caster, LivingEntity target, double maxDistance) {
        return isTargetValid(caster, target, maxDistance) && !CombatControlService.isHardCc(caster);
    }

    /**
     * Collider blocks stop the line and fluids do not.
     */
    private static boolean hasLine(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 target) {
        BlockHitResult block = level.clip(new ClipContext(origin, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return block.getType() == HitResult.Type.MISS;
    }

    /**
     * Squared distance from a point to the nearest point of the segment, with the projection
     * clamped to the ends. Point (1, 5) against a segment from (0, 0) to (10, 0) gives 25, and
     * point (12, 0) gives 4.
     */
    private static double distanceSqToSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSq = segment.lengthSqr();
        if (lengthSq < 1.0E-6) return point.distanceToSqr(start);
        double t = Math.max(0, Math.min(1, point.subtract(start).dot(segment) / lengthSq));
        return point.distanceToSqr(start.add(segment.scale(t)));
    }
    /**
     * Squared distance from a point to the target's box, found by clamping the point into the box;
     * a point inside gives 0. Multipart targets use CombatGeometry instead.
     */
    private static double distanceSqToTarget(LivingEntity target, Vec3 point) {
        if (CombatGeometry.multipart(target)) return CombatGeometry.distanceToSqr(target, point);
        AABB box = target.getBoundingBox();
        double clampedX = Math.max(box.minX, Math.min(point.x, box.maxX));
        double clampedY = Math.max(box.minY, Math.min(point.y, box.maxY));
        double clampedZ = Math.max(box.minZ, Math.min(point.z, box.maxZ));
        return point.distanceToSqr(clampedX, clampedY, clampedZ);
    }

    /**
     * Ordinary bodies count when their feet are within the radius plus half their width
     * horizontally. Multipart bodies count when any region is within the bare radius.
     */
    private static boolean isWithinHorizontalRadius(LivingEntity target, Vec3 center, double radius) {
        if (CombatGeometry.multipart(target)) {
            return CombatGeometry.regions(target).stream().anyMatch(region ->
                    region.horizontalDistanceToSqr(center) <= radius * radius);
        }
        double dx = target.getX() - center.x;
        double dz = target.getZ() - center.z;
        double allowed = radius + target.getBbWidth() * 0.5;
        return dx * dx + dz * dz <= allowed * allowed;
    }
    /**
     * Quadratic Bezier curve: t = 0 gives a, t = 1 gives c, and b pulls the middle (at t = 0.5 the
     * weights are 0.25, 0.5, 0.25).
     */
    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, double t) {
        double inverse = 1.0 - t;
        return a.scale(inverse * inverse).add(b.scale(2.0 * inverse * t)).add(c.scale(t * t));
    }
    /**
     * Cubic ease-out on an input clamped to 0..1: 0.5 maps to 0.875.
     */
    private static double easeOut(double value) {
        double x = Math.max(0.0, Math.min(1.0, value));
        double inverse = 1.0 - x;
        return 1.0 - inverse * inverse * inverse;
    }

    /**
     * Adds to the current motion rather than replacing it, resets fall distance and marks the
     * entity so the change is sent.
     */
    private static void addMotion(LivingEntity target, double x, double y, double z) {
        target.setDeltaMovement(target.getDeltaMovement().add(x, y, z));
        target.fallDistance = 0;
        target.hurtMarked = true;
    }

    private static void ignite(LivingEntity target, float seconds) { target.igniteForSeconds(seconds); }

    /**
     * A missing tag reads as false.
     */
    private static boolean getBoolean(CompoundTag data, String key) { return data != null && data.getBoolean(key).orElse(false); }

    /**
     * A missing tag reads as 0; tick comparisons against now treat that as expired.
     */
    private static long getLong(CompoundTag data, String key) { return data == null ? 0 : data.getLong(key).orElse(0L); }

    /**
     * A missing tag reads as the caller's fallback value.
     */
    private static double getDouble(CompoundTag data, String key, double fallback) { return data == null ? fallback : data.getDouble(key).orElse(fallback); }
    /**
     * For forward +Z this gives (-1, 0, 0); Horin uses it as the separation fallback when its
     * targets stand directly above each other.
     */
    private static Vec3 rightVector(Vec3 forward) {
        Vec3 horizontal = flatDirection(forward, new Vec3(0, 0, 1));
        Vec3 right = new Vec3(-horizontal.z, 0, horizontal.x);
        return right.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : right.normalize();
    }

    /**
     * The struck living target, or null, and the point the shot stops at.
     */
    private record ShoHit(LivingEntity target, Vec3 point) {}
    /**
     * The travel ticks are clamped to 1..HAIEN_TRAVEL_TICKS.
     */
    private record HaienHit(LivingEntity target, Vec3 point, Vec3 direction, int travelTicks) {
        private HaienHit { travelTicks = Math.max(1, Math.min(HAIEN_TRAVEL_TICKS, travelTicks)); }
    }

    /**
     * The first Horin target, the cast's serial, the last tick of the recast window and the hotbar
     * slot the cast came from.
     */
    private record HorinState(UUID targetId, long serial, long untilTick, int castHotbarSlot1to9) {}

    /** Velocity-based pull toward a point just in front of the caster; returns true once close enough. */
    private static boolean pullHainawaTarget(LivingEntity caster, LivingEntity target, int elapsedTicks) {
        Vec3 attackerPosition = hainawaComboPoint(caster, target);
        Vec3 targetPosition = target.position();
        Vec3 offset = attackerPosition.subtract(targetPosition);
        double distanceSq = offset.x * offset.x + offset.z * offset.z;
        double comboDistance = Math.max(0.48, target.getBbWidth() * 0.24 + 0.28);
        if (distanceSq <= comboDistance * comboDistance) {
            target.setDeltaMovement(0, target.getDeltaMovement().y, 0);
            target.hurtMarked = true;
            target.fallDistance = 0;
            return true;
        }

        Vec3 direction = flatDirection(offset, safeLook(caster));
        double distance = Math.sqrt(distanceSq);
        boolean initialYank = elapsedTicks <= 4;
        double maxSpeed = initialYank ? HAINAWA_INITIAL_PULL_SPEED : HAINAWA_PULL_SPEED;
        double speed = Math.min(maxSpeed,
                Math.max(initialYank ? 0.78 : 0.54, distance * (initialYank ? 0.72 : 0.54)));
        // Only correct height for a real step or drop; otherwise keep a slight lift off the ground.
        double verticalMotion = target.getDeltaMovement().y;
        double verticalError = attackerPosition.y - target.getY();
        if (Math.abs(verticalError) > 0.45) {
            verticalMotion = Math.max(-0.16, Math.min(0.22, verticalError * 0.12));
        } else if (target.onGround()) {
            verticalMotion = Math.max(verticalMotion, 0.035);
        }
        target.setDeltaMovement(direction.x * speed, verticalMotion, direction.z * speed);
        target.hurtMarked = true;
        target.fallDistance = 0;
        return false;
    }

    /** Point just in front of the caster, a little farther for wider targets. */
    private static Vec3 hainawaComboPoint(LivingEntity caster, LivingEntity target) {
        Vec3 forward = flatDirection(safeLook(caster), new Vec3(0, 0, 1));
        double distance = Math.max(HAINAWA_COMBO_DISTANCE,
                Math.min(1.45, HAINAWA_COMBO_DISTANCE + target.getBbWidth() * 0.32));
        return caster.position().add(forward.scale(distance));
    }

    /**
     * Stops the target dead after the haul and resets fall distance so the drop is harmless.
     */
    private static void finishHainawaPull(LivingEntity target) {
        target.setDeltaMovement(0, 0, 0);
        target.hurtMarked = true;
        target.fallDistance = 0;
    }

    /** Points that draw each target back away from the other along the line between them. */
    private static void setHorinDrawbackPoints(LivingEntity caster, LivingEntity first, LivingEntity second,
                                               Vec3[] firstTarget, Vec3[] secondTarget) {
        Vec3 firstCenter = targetCenter(first);
        Vec3 secondCenter = targetCenter(second);
        Vec3 fallback = rightVector(safeLook(caster));
        Vec3 separation = flatDirection(firstCenter.subtract(secondCenter), fallback);
        firstTarget[0] = firstCenter.add(separation.scale(HORIN_TARGET_DRAWBACK_DISTANCE));
        secondTarget[0] = secondCenter.subtract(separation.scale(HORIN_TARGET_DRAWBACK_DISTANCE));
    }

    /** Places both targets side by side at the impact point and stops them. */
    private static void settleHorinImpactTargets(LivingEntity first, LivingEntity second, Vec3 center) {
        Vec3 side = flatDirection(first.position().subtract(second.position()), new Vec3(1, 0, 0));
        double separation = Math.max(0.18, Math.min(0.45,
                (first.getBbWidth() + second.getBbWidth()) * 0.18));
        Vec3 firstPoint = center.add(side.scale(separation));
        Vec3 secondPoint = center.subtract(side.scale(separation));
        first.teleportTo(firstPoint.x, Math.max(first.getY(), firstPoint.y - first.getBbHeight() * 0.52),
                firstPoint.z);
        second.teleportTo(secondPoint.x, Math.max(second.getY(), secondPoint.y - second.getBbHeight() * 0.52),
                secondPoint.z);
        first.setDeltaMovement(Vec3.ZERO);
        second.setDeltaMovement(Vec3.ZERO);
        first.hurtMarked = true;
        second.hurtMarked = true;
        first.fallDistance = 0;
        second.fallDistance = 0;
    }
    /**
     * Slam pull: at most 2.85 blocks per tick, at least 0.7, and otherwise 55% of the remaining
     * distance.
     */
    private static void pullHorinTargetToward(LivingEntity target, Vec3 destination) {
        pullHorinTargetToward(target, destination, HORIN_SLAM_PULL_SPEED, 0.7, 0.55);
    }

    /**
     * Moves the target center toward the destination by min(distance, clamp(distance *
     * approachScale, minimumSpeed, maximumSpeed)). At 4 blocks the slam settings give 2.2, and at
     * 0.5 blocks the step is capped at 0.5 so it does not overshoot. Within 0.18 the target just
     * hovers with a small upward speed.
     */
    private static void pullHorinTargetToward(LivingEntity target, Vec3 destination,
                                              double maximumSpeed, double minimumSpeed,
                                              double approachScale) {
        Vec3 delta = destination.subtract(targetCenter(target));
        double distance = delta.length();
        if (distance < 0.18) {
            target.setDeltaMovement(0, Math.max(target.getDeltaMovement().y, 0.03), 0);
            target.hurtMarked = true;
            target.fallDistance = 0;
            return;
        }
        // The fallback is never used, because the distance is already at least 0.18 here.
        Vec3 direction = safeNormalize(delta, Vec3.ZERO);
        double speed = Math.min(distance, Math.min(maximumSpeed,
                Math.max(minimumSpeed, distance * approachScale)));
        // Vertical step is capped so the pull does not lift or drop the target sharply.
        Vec3 motion = new Vec3(direction.x * speed,
                Math.max(-0.12, Math.min(0.36, direction.y * speed)), direction.z * speed);
        carryTarget(target, target.position().add(motion));
    }

    /**
     * Moves by position rather than velocity. A destination box that collides with blocks skips
     * this step. Players are teleported while keeping their view angles, other entities are set in
     * place, and motion is zeroed afterwards.
     */
    private static void carryTarget(LivingEntity target, Vec3 position) {
        if (target == null || !target.isAlive() || !(target.level() instanceof ServerLevel level)) return;
        // A blocked destination skips this step rather than moving the target into terrain.
        AABB destinationBox = target.getBoundingBox().move(position.subtract(target.position()));
        if (!level.noCollision(target, destinationBox)) return;
        if (target instanceof ServerPlayer player) {
            player.teleportTo(level, position.x, position.y, position.z,
                    EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0F, 0F, false);
        } else {
            target.setPos(position.x, position.y, position.z);
        }
        target.setDeltaMovement(Vec3.ZERO);
        target.hurtMarked = true;
        target.fallDistance = 0;
    }

    /**
     * Pushes 0.16 horizontally away from the meeting point with 1.05 upward; with no horizontal
     * offset the push goes toward +Z.
     */
    private static void launchHorinTarget(LivingEntity target, Vec3 center) {
        if (!target.isAlive()) return;
        releaseHorinTargetForLaunch(target);
        Vec3 side = flatDirection(target.position().subtract(center), new Vec3(0, 0, 1));
        target.setDeltaMovement(side.x * 0.16, HORIN_LAUNCH_POWER, side.z * 0.16);
        target.hurtMarked = true;
        target.fallDistance = 0;
    }

    /**
     * Hard CC and the movement lock are cleared so the launch velocity takes effect, while
     * abilities stay locked for the 30 air ticks.
     */
    private static void releaseHorinTargetForLaunch(LivingEntity target) {
        CombatControlService.clearType(target, CombatControlType.HARD_CC);
        CombatControlService.clearMovementLock(target);
        CombatControlService.lockAbilities(target, HORIN_AIR_TICKS);
    }

    /** Keeps the launch rising for the first ticks after the slam, with a decaying minimum upward speed. */
    private static void reinforceHorinLaunch(LivingEntity target, int elapsedTicks) {
        if (target == null || !target.isAlive()) return;
        releaseHorinTargetForLaunch(target);
        Vec3 motion = target.getDeltaMovement();
        double minimumVertical = Math.max(0.34, HORIN_LAUNCH_POWER - elapsedTicks * 0.16);
        if (motion.y < minimumVertical) {
            target.setDeltaMovement(motion.x, minimumVertical, motion.z);
            target.hurtMarked = true;
        }
        target.fallDistance = 0;
    }

    /**
     * Removes the tags that mark a net as armed, including the serial, so any tasks still
     * scheduled for it fail isFushibiSerial.
     */
    private static void clearFushibi(LivingEntity caster) {
        if (caster == null) return;
        CompoundTag data = caster.getPersistentData();
        data.remove(FUSHIBI_CHARGING);
        data.remove(FUSHIBI_CHARGE_UNTIL);
        data.remove(FUSHIBI_ACTIVE);
        data.remove(FUSHIBI_UNTIL);
        data.remove(FUSHIBI_SERIAL);
        data.remove(FUSHIBI_X);
        data.remove(FUSHIBI_Y);
        data.remove(FUSHIBI_Z);
    }

    /**
     * Horizontal (x, z) offsets that detonateFushibi rotates by the cast yaw and adds to the net's
     * anchor, one terrain impact per pair.
     */
    private static final double[][] FUSHIBI_ANCHORS = {
            {10.86, 0.23}, {9.03, 5.46}, {4.7, 9.42}, {0.13, 10.38},
            {-4.91, 9.96}, {-9.58, 4.92}, {-10.43, -0.14}, {-9.71, -5.67},
            {-5.33, -9.07}, {-0.26, -10.87}, {5.13, -9.97}, {9.36, -4.63}};

    /** Carves terrain at each anchor, rotated by the cast yaw, then damages and pushes hostiles in range. */
    private static void detonateFushibi(LivingEntity caster, Vec3 center, long cast, float yaw) {
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 burst = center.add(0, 0.9, 0);
        // Rotates each offset by 180 - yaw degrees. A yaw of 180 leaves offsets unchanged, and a
        // yaw of 90 maps (x, z) to (z, -x).
        double radians = Math.toRadians(180.0 - yaw);
        double cos = Math.cos(radians), sin = Math.sin(radians);
        for (int i = 0; i < FUSHIBI_ANCHORS.length; i++) {
            double x = FUSHIBI_ANCHORS[i][0];
            double z = FUSHIBI_ANCHORS[i][1];
            MoveDestruction.impact(level, caster, "kido_fushibi", cast * 64L + 1 + i,
                    center.add(x * cos + z * sin, 0, -x * sin + z * cos), 2.2, 2);
        }
        AABB area = new AABB(burst, burst).inflate(FUSHIBI_RADIUS, 6.0, FUSHIBI_RADIUS);
        for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, area,
                e -> isHostileTarget(caster, e))) {
            // Ordinary bodies are hit when their center is within 12 blocks plus half their width
            // of the burst; multipart bodies need a region inside the sphere.
            if (CombatGeometry.multipart(entity)
                    ? !CombatGeometry.intersectsSphere(entity, burst, FUSHIBI_RADIUS)
                    : targetCenter(entity).distanceToSqr(burst) >
                    (FUSHIBI_RADIUS + entity.getBbWidth() * 0.5) * (FUSHIBI_RADIUS + entity.getBbWidth() * 0.5)) continue;
            // Damage and an outward push with 0.25 lift; the push uses the caster's look when an
            // entity is directly above the burst.
            damage(caster, entity, FUSHIBI_DAMAGE);
            Vec3 push = flatDirection(entity.position().subtract(burst), safeLook(caster));
            addMotion(entity, push.x * 0.7, 0.25, push.z * 0.7);
        }
    }

    /**
     * Uses the same sphere test as the blast. Each pulse gives 13 ticks of level-one Slowness with
     * no ambient or particle flags and with the icon shown, credited to the caster.
     */
    private static void applyFushibiSlow(LivingEntity caster, Vec3 burst) {
        ServerLevel level = (ServerLevel) caster.level();
        AABB area = new AABB(burst, burst).inflate(FUSHIBI_RADIUS, 6.0, FUSHIBI_RADIUS);
        for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, area,
                e -> isHostileTarget(caster, e))) {
            if (CombatGeometry.multipart(entity)
                    ? CombatGeometry.intersectsSphere(entity, burst, FUSHIBI_RADIUS)
                    : targetCenter(entity).distanceToSqr(burst) <=
                    (FUSHIBI_RADIUS + entity.getBbWidth() * 0.5) * (FUSHIBI_RADIUS + entity.getBbWidth() * 0.5)) {
                entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 13, 0, false, false, true), caster);
            }
        }
    }
    /**
     * The direct entity, such as a projectile, if present, else the source's owning entity; null
     * for sources with neither.
     */
    private static Entity incomingSource(DamageSource source) {
        if (source == null) return null;
        Entity direct = source.getDirectEntity();
        return direct != null ? direct : source.getEntity();
    }

    /**
     * Stores the end tick and a normalized facing; a zero direction falls back to the entity's
     * look.
     */
    private static void storeDefense(LivingEntity entity, String untilTag, String dirX, String dirY, String dirZ,
                                     long until, Vec3 direction) {
        CompoundTag data = entity.getPersistentData();
        Vec3 normal = safeNormalize(direction, safeLook(entity));
        data.putLong(untilTag, until);
        data.putDouble(dirX, normal.x); data.putDouble(dirY, normal.y); data.putDouble(dirZ, normal.z);
    }

    /**
     * Uses the entity's current flat look, falling back to the stored facing only if the look is
     * vertical. The hit is frontal when the attacker's center lies at more than about 87 degrees
     * from behind (dot > 0.05); an attacker at the entity's position always counts.
     */
    private static boolean isAttackInCurrentFront(LivingEntity entity, Entity attacker) {
        CompoundTag data = entity.getPersistentData();
        Vec3 forward = flatDirection(safeLook(entity), storedDir(data, ENKOSEN_X, ENKOSEN_Y, ENKOSEN_Z));
        Vec3 attackerCenter = attacker.position().add(0, attacker.getBbHeight() * 0.5, 0);
        Vec3 toAttacker = attackerCenter.subtract(entity.position());
        if (toAttacker.lengthSqr() < 0.001) return true;
        double dot = flatDirection(toAttacker, forward).dot(forward);
        return dot > 0.05;
    }
    private static Vec3 enkosenShieldCenter(LivingEntity entity, Vec3 forward) {
        Vec3 look = safeNormalize(forward, safeLook(entity));
        return entity.position().add(0, entity.getBbHeight() * 0.62, 0).add(look.scale(ENKOSEN_SHIELD_OFFSET));
    }

    /**
     * Ends the shield by removing its tags and plays the end clip.
     */
    private static void shatterEnkosen(LivingEntity entity, float volume, float pitch) {
        if (entity == null || !(entity.level() instanceof ServerLevel level)) return;
        CompoundTag data = entity.getPersistentData();
        Vec3 forward = flatDirection(safeLook(entity),
                storedDir(data, ENKOSEN_X, ENKOSEN_Y, ENKOSEN_Z));
        clearEnkosenDefense(entity, false);
        KidoCues.clip(entity, "kido_enkosen_end", 9, 0);
    }

    /**
     * Removes the Enkosen end tick and stored facing, so onIncomingDamage stops blocking and the
     * pending expiry task finds a different end tick and returns.
     */
    private static void clearEnkosenDefense(LivingEntity entity, boolean bufferImpacts) {
        if (entity == null) return;
        CompoundTag data = entity.getPersistentData();
        data.remove(ENKOSEN_UNTIL); data.remove(ENKOSEN_X); data.remove(ENKOSEN_Y); data.remove(ENKOSEN_Z);
    }

    /** Each tick of the ward: ends it if needed, otherwise pins the caster at the cast position. */
    private static void scheduleDankuWatch(ServerLevel level, UUID casterId, long serial, Vec3 origin) {
        for (int t = 1; t <= DANKU_BREAK_TICKS; t++) {
            final int tick = t;
            KendoScheduler.runLater(level, t, () -> {
                LivingEntity caster = entityByUuid(level, casterId);
                if (caster == null) return;
                CompoundTag data = caster.getPersistentData();
                if (DankuWard.serial(data) != serial) return;
                // A caster that died or left the server level ends the ward as not broken.
                if (!isCasterActive(caster)) {
                    clearDankuDefense(caster, serial, false);
                    return;
                }
                // DankuWard decides from the tags, the time and the tick index whether the ward
                // ends on this tick; ending here counts as broken.
                if (DankuWard.breaksNow(data, serial, level.getGameTime(), tick)) {
                    clearDankuDefense(caster, serial, true);
                    return;
                }
                caster.setDeltaMovement(0, 0, 0);
                caster.fallDistance = 0;
                caster.hurtMarked = true;
                // Pins the caster back to the cast position once it has drifted more than 0.05
                // blocks (0.0025 squared); players keep their view angles.
                if (caster.position().distanceToSqr(origin) > 0.0025) {
                    if (caster instanceof ServerPlayer player) {
                        player.teleportTo(level, origin.x, origin.y, origin.z,
                                EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0F, 0F, false);
                    } else {
                        caster.teleportTo(origin.x, origin.y, origin.z);
                    }
                }
                // The wall rises on tick 30, facing the caster's current flat look.
                if (tick == DANKU_CONJURE_TICKS) raiseDankuWall(caster);
            });
        }
    }

    /**
     * Stores the wall's facing and center, a scaled 2.2 blocks ahead and half the wall height up,
     * and loops the hold clip for 50 ticks.
     */
    private static void raiseDankuWall(LivingEntity caster) {
        Vec3 look = flatDirection(safeLook(caster), new Vec3(0, 0, 1));
        Vec3 wallCenter = dankuWallCenter(caster, look);
        CompoundTag data = caster.getPersistentData();
        data.putDouble(DANKU_X, look.x);
        data.putDouble(DANKU_Y, look.y);
        data.putDouble(DANKU_Z, look.z);
        data.putDouble(DANKU_CENTER_X, wallCenter.x);
        data.putDouble(DANKU_CENTER_Y, wallCenter.y);
        data.putDouble(DANKU_CENTER_Z, wallCenter.z);
        KidoCues.loopClip(caster, "kido_danku_hold", DANKU_WALL_TICKS);
    }

    /**
     * Server-only. DankuWard.end decides from the tags and the expected serial whether there is a
     * ward to end, returning null when there is not.
     */
    private static void clearDankuDefense(LivingEntity caster, long expectedSerial, boolean broke) {
        if (caster == null || caster.level().isClientSide()) return;
        CompoundTag data = caster.getPersistentData();
        DankuWard.End end = DankuWard.end(data, expectedSerial);
        if (end == null) return;
        data.remove(DANKU_X); data.remove(DANKU_Y); data.remove(DANKU_Z);
        data.remove(DANKU_CENTER_X); data.remove(DANKU_CENTER_Y); data.remove(DANKU_CENTER_Z);
        // Restores an invulnerable flag only when DankuWard.end supplies one.
        if (end.legacyPrevInvulnerable() != null) caster.setInvulnerable(end.legacyPrevInvulnerable());
        // The frames, locks and end clip are handled only for a ward that was actually up.
        if (!end.wasUp()) return;
        InvincibilityFrameService.clearIfSource(caster, "kido_danku");
        // Only locks that end with the ward are released; other controls stay.
        releaseDankuFreeze(caster, end.until());
        if (!caster.isAlive()) return;
        // The conjure cue is cancelled only when the ward did not break; both cases play the end
        // clip.
        if (!broke) KidoCues.cancel(caster, "danku");
        KidoCues.clip(caster, "kido_danku_end", 8, 0);
    }

    /**
     * Clears hard CC, the ability lock and the plant only where DankuWard.releases accepts their
     * end tick against the ward's, so controls from other sources survive.
     */
    private static void releaseDankuFreeze(LivingEntity caster, long wardUntil) {
        if (caster == null) return;
        if (DankuWard.releases(CombatControlService.getControlUntil(caster, CombatControlType.HARD_CC),
                wardUntil)) {
            CombatControlService.clearType(caster, CombatControlType.HARD_CC);
        }
        if (DankuWard.releases(CombatControlService.getAbilityLockUntil(caster), wardUntil)) {
            CombatControlService.clearAbilityLock(caster);
        }
        // The movement lock's end tick is read straight from its tag; 0 means no lock is recorded,
        // and the plant is released in that case too.
        long movementLock = caster.getPersistentData().getLongOr("bc_cc_movement_lock_until", 0L);
        if (movementLock == 0L || DankuWard.releases(movementLock, wardUntil)) {
            CasterControl.release(caster);
        }
    }

    /**
     * Half the scaled wall height above the feet and a scaled 2.2 blocks along the flat facing: 4
     * up and 2.2 ahead at scale 1.
     */
    private static Vec3 dankuWallCenter(LivingEntity caster, Vec3 forward) {
        Vec3 look = flatDirection(forward, new Vec3(0, 0, 1));
        double scale = MoveScale.of(caster);
        return caster.position().add(0, DANKU_WALL_HEIGHT * 0.5 * scale, 0)
                .add(look.scale(DANKU_WALL_OFFSET * scale));
    }

    private static Vec3 storedDankuCenter(LivingEntity caster, CompoundTag data, Vec3 look) {
        if (!data.contains(DANKU_CENTER_X) || !data.contains(DANKU_CENTER_Y) || !data.contains(DANKU_CENTER_Z)) {
            return dankuWallCenter(caster, look);
        }
        return new Vec3(getDouble(data, DANKU_CENTER_X, caster.getX()),
                getDouble(data, DANKU_CENTER_Y, caster.getY() + DANKU_WALL_HEIGHT * 0.5 * MoveScale.of(caster)),
                getDouble(data, DANKU_CENTER_Z, caster.getZ()));
    }

    /**
     * Missing components read as (0, 0, 1), and a zero vector normalizes to +Z.
     */
    private static Vec3 storedDir(CompoundTag data, String x, String y, String z) {
        return safeNormalize(new Vec3(getDouble(data, x, 0), getDouble(data, y, 0), getDouble(data, z, 1)),
                new Vec3(0, 0, 1));
    }

    /**
     * The trap center is 2.06 blocks plus 52% of the target's height above its feet, so the feet
     * end up held 2.06 blocks above where they started.
     */
    private static Vec3 tozanshoTrapCenter(LivingEntity target) {
        return target.position().add(0, 2.06 + target.getBbHeight() * 0.52, 0);
    }

    /**
     * The trap's end tick is written first, then 161 per-tick tasks (0 to 160) hold the target. A
     * newer trap writes a new end tick and the older tasks return.
     */
    private static void beginTozanshoTrap(ServerLevel level, LivingEntity target, Vec3 center) {
        long until = level.getGameTime() + TOZANSHO_DURATION_TICKS;
        CompoundTag data = target.getPersistentData();
        data.putLong(TOZANSHO_UNTIL, until);
        data.putDouble(TOZANSHO_X, center.x);
        data.putDouble(TOZANSHO_Y, center.y);
        data.putDouble(TOZANSHO_Z, center.z);
        CombatControlService.applyHardCc(target, TOZANSHO_DURATION_TICKS, true, "kido_tozansho");
        for (int t = 0; t <= TOZANSHO_DURATION_TICKS; t++) {
            final int tick = t;
            KendoScheduler.runLater(level, t,
                    () -> maintainTozanshoTrap(level, target, until, tick));
        }
    }

    private static void maintainTozanshoTrap(ServerLevel level, LivingEntity target, long expectedUntil, int tick) {
        if (target == null || target.level() != level) return;
        CompoundTag data = target.getPersistentData();
        // Tasks from a replaced trap see a different end tick and stop.
        if (getLong(data, TOZANSHO_UNTIL) != expectedUntil) return;
        // The trap ends, and its tags are cleared, on the target's death or when the end tick
        // arrives.
        if (!target.isAlive() || level.getGameTime() >= expectedUntil) {
            clearTozanshoTrap(data);
            return;
        }
        Vec3 center = new Vec3(getDouble(data, TOZANSHO_X, target.getX()),
                getDouble(data, TOZANSHO_Y, target.getY() + TOZANSHO_EXTRA_LIFT),
                getDouble(data, TOZANSHO_Z, target.getZ()));
        double targetX = center.x;
        double targetY = center.y - target.getBbHeight() * 0.52;
        double targetZ = center.z;
        // For the first 12 ticks the target covers 34% of the remaining gap per tick: a 2.06-block
        // gap shrinks to 1.36 after one tick and 0.90 after two. From tick 12 on the target is
        // snapped to the trap point.
        double response = tick < 12 ? 0.34 : 1.0; // eases in over the first ticks, then holds exactly
        double x = target.getX() + (targetX - target.getX()) * response;
        double y = target.getY() + (targetY - target.getY()) * response;
        double z = target.getZ() + (targetZ - target.getZ()) * response;
        target.setDeltaMovement(0, 0, 0);
        target.teleportTo(x, y, z);
        target.hurtMarked = true;
        target.fallDistance = 0;
    }

    /**
     * Expired tags are removed here as a side effect, so an expired trap reads as absent from then
     * on.
     */
    private static boolean isTozanshoTrapped(LivingEntity target, long now) {
        CompoundTag data = target.getPersistentData();
        long until = getLong(data, TOZANSHO_UNTIL);
        if (until <= now) {
            if (until > 0) clearTozanshoTrap(data);
            return false;
        }
        return true;
    }
    private static void clearTozanshoTrap(CompoundTag data) {
        data.remove(TOZANSHO_UNTIL); data.remove(TOZANSHO_X); data.remove(TOZANSHO_Y); data.remove(TOZANSHO_Z);
    }

    /** Center of the rod zone: the first hostile on the view ray, else where the ray hits a block. */
    private static Vec3 hyapporankanZoneCenter(LivingEntity caster, Vec3 look, Vec3 forward) {
        Vec3 eye = caster.getEyePosition(1.0F);
        Vec3 direction = safeNormalize(look, forward);
        Vec3 wanted = eye.add(direction.scale(HYAPPORANKAN_MAX_TRAVEL));
        Vec3 blocked = blockAwareEndFrom(caster, eye, direction, HYAPPORANKAN_MAX_TRAVEL);
        LivingEntity locked = findTargetInLine(caster, eye, blocked, HYAPPORANKAN_AIM_FORGIVENESS);
        return locked != null ? targetCenter(locked) : blocked;
    }

    /** Rod launch anchor: high above the caster and slightly behind. */
    private static Vec3 hyapporankanHoverOrigin(LivingEntity caster, Vec3 forward) {
        return caster.position().add(0.0, caster.getBbHeight() * 0.72 + HYAPPORANKAN_HOVER_HEIGHT, 0.0)
                .subtract(forward.scale(0.45));
    }

    /**
     * Replaces vertical speed with a 2.45 upward leap and keeps 10% of the horizontal speed, then
     * stores the hover's end tick for the scheduled tasks.
     */
    private static void beginHyapporankanHover(LivingEntity caster) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        caster.setDeltaMovement(caster.getDeltaMovement().x * 0.1, HYAPPORANKAN_LEAP_VELOCITY,
                caster.getDeltaMovement().z * 0.1);
        caster.hurtMarked = true;
        caster.fallDistance = 0;
        long until = level.getGameTime() + HYAPPORANKAN_HOVER_TICKS;
        caster.getPersistentData().putLong(HYAPPORANKAN_HOVER_UNTIL, until);
        UUID casterId = caster.getUUID();
        // From tick 5 to tick 20 the caster is held still with gravity off; each task checks that
        // the stored end tick is still this hover's.
        for (int t = 5; t <= HYAPPORANKAN_HOVER_TICKS; t++) {
            KendoScheduler.runLater(level, t, () -> {
                LivingEntity current = entityByUuid(level, casterId);
                if (current == null || getLong(current.getPersistentData(), HYAPPORANKAN_HOVER_UNTIL) != until) return;
                // After the leap, hold the caster in the air without gravity.
                current.setNoGravity(true);
                current.setDeltaMovement(0, 0, 0);
                current.hurtMarked = true;
                current.fallDistance = 0;
            });
        }
        // Tick 21 turns gravity back on for this hover; a newer hover's end tick makes this task
        // return.
        KendoScheduler.runLater(level, HYAPPORANKAN_HOVER_TICKS + 1, () -> {
            LivingEntity current = entityByUuid(level, casterId);
            if (current != null && getLong(current.getPersistentData(), HYAPPORANKAN_HOVER_UNTIL) == until) {
                clearHyapporankanHover(current);
            }
        });
    }

    /**
     * Does nothing unless a hover tag is present, so casters without a hover keep their gravity
     * setting.
     */
    private static void clearHyapporankanHover(LivingEntity caster) {
        if (caster == null) return;
        CompoundTag data = caster.getPersistentData();
        if (!data.contains(HYAPPORANKAN_HOVER_UNTIL)) return;
        caster.setNoGravity(false);
        caster.fallDistance = 0;
        data.remove(HYAPPORANKAN_HOVER_UNTIL);
    }

    /** Resolves one rod: every hostile along its path is hit, and bound once per cast. */
    private static void resolveHyapporankanRodImpact(LivingEntity caster, Vec3 lockedOrigin, Vec3 zoneCenter,
                                                     Vec3 forward, int serial, Set<UUID> struckTargets) {
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 rodStart = hyapporankanRodStart(lockedOrigin, forward, serial);
        Vec3 endPosition = hyapporankanRodImpactPoint(level, caster, rodStart, zoneCenter, forward, serial);
        AABB search = new AABB(rodStart, endPosition).inflate(1.27);
        for (LivingEntity target : CombatGeometry.livingEntities(level, caster, search,
                e -> isHostileTarget(caster, e))) {
            // Ordinary bodies are hit within the larger of 0.92 or half their width + 0.22 of the
            // rod's path; multipart bodies need a clip along it.
            double radius = Math.max(HYAPPORANKAN_HIT_RADIUS, target.getBbWidth() * 0.5 + 0.22);
            if (CombatGeometry.multipart(target)
                    ? CombatGeometry.clip(target, rodStart, endPosition, HYAPPORANKAN_HIT_RADIUS).isEmpty()
                    : distanceSqToSegment(targetCenter(target), rodStart, endPosition) > radius * radius) continue;
            // Multipart bodies report the rod's end as the hit point, and ordinary bodies their
            // center.
            boolean landed = KidoBakudoHit.land(caster, target,
                    CombatGeometry.multipart(target) ? endPosition : targetCenter(target),
                    HYAPPORANKAN_DAMAGE);
            if (landed && target.isAlive() && struckTargets.add(target.getUUID())) {
                CombatControlService.applyHardCc(target, HYAPPORANKAN_BIND_TICKS, true, "kido_hyapporankan");
                KidoHitEvent.post(caster, target, "hyapporankan");
            }
        }
    }

    /**
     * End point of one rod: the first hostile or block on the path to its zone point; if the path is
     * clear, the rod continues down to the ground below that point.
     */
    private static Vec3 hyapporankanRodImpactPoint(ServerLevel level, LivingEntity caster, Vec3 rodStart,
                                                   Vec3 zoneCenter, Vec3 forward, int serial) {
        Vec3 authoredPoint = zoneCenter.add(hyapporankanRodOffset(forward, serial));
        Vec3 authoredDirection = safeNormalize(authoredPoint.subtract(rodStart), forward);
        HyapporankanBlockImpact authoredImpact =
                hyapporankanTraceBlockImpact(level, caster, rodStart, authoredPoint);
        Vec3 pathTarget = hyapporankanRodEntityImpact(level, caster, rodStart,
                authoredImpact.point());
        if (pathTarget != null) return pathTarget;
        if (authoredImpact.blockImpact()) return authoredImpact.point();

        Vec3 groundPoint = hyapporankanGroundImpact(level, caster, authoredPoint);
        if (groundPoint == null) return authoredImpact.point();
        HyapporankanBlockImpact groundedImpact = hyapporankanTraceBlockImpact(level, caster, rodStart, groundPoint);
        Vec3 groundedTarget = hyapporankanRodEntityImpact(level, caster, rodStart, groundedImpact.point());
        if (groundedTarget != null) return groundedTarget;
        return groundedImpact.blockImpact() ? groundedImpact.point() : groundPoint;
    }

    /**
     * Returns the block hit, or the requested end with the flag false.
     */
    private static HyapporankanBlockImpact hyapporankanTraceBlockImpact(ServerLevel level, Entity collider,
                                                                        Vec3 start, Vec3 requestedEnd) {
        BlockHitResult block = level.clip(new ClipContext(start, requestedEnd, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, collider));
        return block.getType() == HitResult.Type.BLOCK
                ? new HyapporankanBlockImpact(block.getLocation(), true)
                : new HyapporankanBlockImpact(requestedEnd, false);
    }

    /**
     * Picks the hostile nearest the rod's start whose point lies within 0.92 plus 65% of its width
     * of the path. Points behind the start are ignored.
     */
    private static Vec3 hyapporankanRodEntityImpact(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end) {
        AABB search = new AABB(start, end).inflate(1.47);
        Vec3 selectedPoint = null;
        double selectedAlong = Double.POSITIVE_INFINITY;
        Vec3 segment = end.subtract(start);
        double segmentLengthSq = Math.max(1.0E-6, segment.lengthSqr());
        for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster, search,
                e -> isHostileTarget(caster, e))) {
            Vec3 point = CombatGeometry.multipart(candidate)
                    ? CombatGeometry.clip(candidate, start, end, HYAPPORANKAN_HIT_RADIUS).orElse(null)
                    : targetCenter(candidate);
            if (point == null) continue;
            double allowedRadius = HYAPPORANKAN_HIT_RADIUS + candidate.getBbWidth() * 0.65;
            if (distanceSqToSegment(point, start, end) > allowedRadius * allowedRadius) continue;
            // The fraction along the path: 0 at the start and 1 at the end. The segment length is
            // floored at 1e-6 so a zero-length path cannot divide by zero.
            double along = point.subtract(start).dot(segment) / segmentLengthSq;
            if (along >= 0.0 && along < selectedAlong) {
                selectedAlong = along;
                selectedPoint = point;
            }
        }
        return selectedPoint;
    }

    /**
     * Traces from 2 blocks above the point to 80 below it; null when no block is found in that
     * span.
     */
    private static Vec3 hyapporankanGroundImpact(ServerLevel level, Entity collider, Vec3 authoredPoint) {
        Vec3 start = authoredPoint.add(0.0, 2.0, 0.0);
        Vec3 floor = authoredPoint.add(0.0, -80.0, 0.0);
        HyapporankanBlockImpact groundImpact = hyapporankanTraceBlockImpact(level, collider, start, floor);
        return groundImpact.blockImpact() ? groundImpact.point() : null;
    }

    private record HyapporankanBlockImpact(Vec3 point, boolean blockImpact) {}

    /**
     * Slots 1 and 3 start from fixed points behind the anchor. The other slots scatter 1.8 to 8.0
     * blocks back, up to 5.8 to either side and up to 1.85 up or down, the same way on every cast.
     */
    private static Vec3 hyapporankanRodStart(Vec3 anchor, Vec3 forward, int serial) {
        Vec3 right = hyapporankanRightVector(forward);
        if (serial == 1) return anchor.subtract(forward.scale(2.4)).add(0.0, 0.15, 0.0);
        if (serial == 3) {
            return anchor.subtract(forward.scale(3.2)).add(right.scale(0.48))
                    .add(0.0, -0.25, 0.0);
        }
        double backDistance = 1.8 + deterministic01(serial, 3.3) * 6.2;
        double sideways = deterministicSigned(serial * 11.4 + 2.1) * 5.8;
        double vertical = deterministicSigned(serial * 5.1 + 6.7) * 1.85;
        return anchor.subtract(forward.scale(backDistance)).add(right.scale(sideways))
                .add(0.0, vertical, 0.0);
    }

    /**
     * Slot 1 aims at the zone center and slot 3 at a fixed offset. The others follow a
     * golden-angle spiral with up to 0.32 rad of jitter, at a radius of sqrt(u) * 6; the square
     * root spreads the points evenly by area across the disk.
     */
    private static Vec3 hyapporankanRodOffset(Vec3 forward, int serial) {
        Vec3 right = hyapporankanRightVector(forward);
        if (serial == 1) return Vec3.ZERO;
        if (serial == 3) return forward.scale(0.45).add(right.scale(0.72));
        // Golden-angle spiral with a small deterministic jitter.
        double angle = serial * 2.399963229728653 + deterministicSigned(serial * 8.17 + 0.4) * 0.32;
        double radius = Math.sqrt(deterministic01(serial, 4.7)) * HYAPPORANKAN_ZONE_RADIUS;
        return forward.scale(Math.cos(angle) * radius).add(right.scale(Math.sin(angle) * radius));
    }

    /**
     * Up crossed with the flat forward: forward +Z gives +X.
     */
    private static Vec3 hyapporankanRightVector(Vec3 forward) {
        Vec3 flat = flatDirection(forward, new Vec3(0, 0, 1));
        Vec3 right = new Vec3(0, 1, 0).cross(flat);
        return safeNormalize(right, new Vec3(1, 0, 0));
    }

    /**
     * Slots 1, 3, 10, 19 and 27 resolve hits; the other scheduled slots are skipped in the cast
     * loop.
     */
    private static boolean isHyapporankanRealRod(int serial) {
        return serial == 1 || serial == 3 || serial == 10 || serial == 19 || serial == 27;
    }

    /**
     * Slots 1 and 3 are released 0 and 2 ticks after the hover; the others 3 to 13 ticks after,
     * fixed per slot.
     */
    private static int hyapporankanRodDelayTicks(int serial) {
        if (serial == 1) return 0;
        if (serial == 3) return 2;
        return 3 + (int) Math.round(deterministic01(serial, 52.4) * 10.0);
    }

    /**
     * Slots 1 and 3 fly 8 and 10 ticks; the others 8 to 16 ticks, fixed per slot.
     */
    private static int hyapporankanRodFlightTicks(int serial) {
        if (serial == 1) return 8;
        if (serial == 3) return 10;
        return 8 + (int) Math.round(deterministic01(serial, 55.8) * 8.0);
    }

    /** Repeatable pseudo-random value in [0, 1) from a sine hash. */
    private static double deterministic01(int serial, double salt) {
        double value = Math.sin(serial * 12.9898 + salt * 78.233) * 43758.5453;
        return value - Math.floor(value);
    }

    /** Repeatable pseudo-random value in [-1, 1) from a sine hash. */
    private static double deterministicSigned(double value) {
        double sample = Math.sin(value * 12.9898 + 78.233) * 43758.5453;
        return (sample - Math.floor(sample)) * 2.0 - 1.0;
    }

    /** Flame zone that damages every {@code HAIEN_FLAME_INTERVAL} ticks for its lifetime. */
    private static void scheduleHaienFlameZone(ServerLevel level, LivingEntity caster, Vec3 center) {
        for (int tick = 0; tick <= HAIEN_FLAME_TICKS; tick += 2) {
            final int currentTick = tick;
            KendoScheduler.runLater(level, tick, () -> {
                float life = currentTick / (float) HAIEN_FLAME_TICKS;
                if (currentTick % HAIEN_FLAME_INTERVAL == 0) applyHaienFlameDamage(level, caster, center);
            });
        }
    }

    /**
     * Hostiles whose feet are within 3 blocks horizontally (plus half their width), inside a box
     * extending 1.65 above and below the center, take 2 damage and burn for 2 seconds.
     */
    private static void applyHaienFlameDamage(ServerLevel level, LivingEntity caster, Vec3 center) {
        AABB area = new AABB(center, center).inflate(HAIEN_FLAME_RADIUS, 1.65, HAIEN_FLAME_RADIUS);
        for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, area,
                e -> isHostileTarget(caster, e))) {
            if (!isWithinHorizontalRadius(entity, center, HAIEN_FLAME_RADIUS)) continue;
            damage(caster, entity, HAIEN_FLAME_DAMAGE);
            ignite(entity, 2.0F);
        }
    }
    /**
     * Null becomes an empty string, which the routing switches treat as a silent failure; casing
     * uses the root locale so ids match under any system language.
     */
    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
}
