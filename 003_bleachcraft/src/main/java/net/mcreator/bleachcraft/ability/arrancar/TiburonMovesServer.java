/*
 * Runs five water moves for a player or NPC caster, from the cast checks through a tick-by-tick
 * simulation to the cleanup afterwards. A cast entry point picks a target or aim point and spends
 * Reiryoku for players. It then calls start, which records a Run in the shared RUNS list, binds
 * the caster, plays the clip and sends a cast payload to watching clients. onServerTick advances
 * each Run one tick at a time, catching up on any missed ticks, and dispatches by move index to
 * laGota, olaAzul, trident, tsunami or cascada, which place things in a caster frame fixed by the
 * run's origin and yaw. When a run ends, throws or is aborted, letGo frees the entities it held
 * and records them in NO_FALL_UNTIL so that onLivingFall cancels their next fall damage, while
 * Tsunami's first catch leaves a timed LOCKS entry for the next La Gota to lead.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.TiburonMovePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Server side of the Tiburon moves C, X, Z, G and R: resolves targets, spends
 * Reiryoku, runs each move tick by tick in the caster's frame and sends the
 * move payloads.
 */
public final class TiburonMovesServer {
    /**
     * Cooldowns in ticks, in move order 0..4 (C, X, Z, G, R); cooldownTicks and tryUse return
     * them. At 20 server ticks a second, CD_C of 520 is 26 seconds.
     */
    public static final int CD_C = 520;
    public static final int CD_X = 280;
    public static final int CD_Z = 720;
    public static final int CD_G = 1160;
    public static final int CD_R = 2200;

    /**
     * Reiryoku that tryUse spends, picked from the costs array by move index. If the spend fails,
     * the cast stops before any Run exists.
     */
    private static final double COST_C = 12;
    private static final double COST_X = 16;
    private static final double COST_Z = 14;
    private static final double COST_G = 18;
    private static final double COST_R = 24;

    /**
     * Base clip names by move index. start sends CLIPS[move] to players' clients and to NPC
     * casters unless a vasto variant chooses VASTO_CLIPS.
     */
    private static final String[] CLIPS = {
            "tiburon_lagota", "tiburon_ola_azul", "tiburon_trident", "tiburon_tsunami", "tiburon_cascada"
    };
    /**
     * Clip length per move. It sets the ability lock and the guard ticks a cast returns. It also
     * bounds the window in which abort and clearRuntimeState still give control back to the caster
     * and npcMoveActive counts an NPC as busy.
     */
    private static final int[] CLIP_TICKS = {30, 22, 19, 40, 24};

    /**
     * La Gota's hit damage and hard-CC ticks, and the crosshair range for its aim. Vasto runs
     * multiply the range by V_SCALE, giving 11.2 blocks.
     */
    private static final float C_DAMAGE = 30f;
    private static final int C_STUN_TICKS = 9;
    private static final double C_AIM_RANGE = 16.0;

    /**
     * Ola Azul's cut damage and the crosshair range used to choose its dash target. X_REACH plus
     * half an entity's width is how far the entity's centre may be from the cut centre; a 0.6-wide
     * entity counts up to 3.5 blocks away.
     */
    private static final float X_DAMAGE = 34f;
    private static final double X_RANGE = 12.0;
    private static final double X_REACH = 3.2; // center sphere radius

    /**
     * Trident's blade damage, plus the damage and stun of the water wall that follows a blade hit.
     * The wall adds 10 ticks to the stun before applying it.
     */
    private static final float Z_DAMAGE = 42.5f;
    private static final float Z_WAVE_DAMAGE = 28f;
    private static final int Z_WAVE_STUN = 20;
    private static final int Z_CANCEL_TO = 10;        // damage before this tick interrupts Trident
    /**
     * Tsunami's catch damage, how many game ticks its lock stays usable by La Gota, and the
     * fall-damage guard, in ticks, that letGo and the drop give to let-go entities.
     */
    private static final float G_DAMAGE = 40f;
    private static final int G_LOCK_WINDOW_TICKS = 60;
    private static final int G_FALL_GUARD = 100;
    /**
     * Cascada's damage and crosshair range, the vertical half-height of its impact box in blocks,
     * and the number of ticks over which victims are pulled onto the orbit.
     */
    private static final float R_DAMAGE = 82f;
    private static final double R_RANGE = 16.0;
    private static final double R_HEIGHT = 10.5;
    private static final int R_PULL = 18;

    private static final int LEAD_IMPACT = 2;
    private static final int LEAD_REVERB = 2;
    /**
     * At that tick laGota re-takes the aim and binds the caster for the rest of the clip, 30 − 20
     * = 10 ticks.
     */
    private static final int LA_GOTA_AIM = 20;   // aim is taken again at this tick

    /**
     * Tsunami timeline in run ticks: the rise sound, the rush sound, the centre lobe's crash, and
     * the centre lobe's break one tick later. G_CRASH_FAR gives crash ticks to the side lobes in
     * order, and its last entry is reused for any further side lobes.
     */
    private static final int G_RISE = 8;
    private static final int G_RUSH = 26;
    private static final int G_CRASH = 34;
    private static final int G_BREAK = 35;
    private static final int[] G_CRASH_FAR = {34, 36}; // crash ticks of the outer lobes

    /**
     * Splash sizes passed to TiburonWater.splash for each kind of impact. Only Cascada's value is
     * multiplied by run.scale.
     */
    private static final double W_GOTA = 2.75;
    private static final double W_OLA = 1.75;
    private static final double W_CUT = 2.0;
    private static final double W_BURST = 1.75;
    private static final double W_WAVE_HIT = 2.25;
    private static final double W_WAVE_CRASH = 3.5;
    private static final double W_PLUNGE = 6.0;
    private static final double W_PLUNGE_SIDE = 5.0;
    private static final double W_BREAK = 4.0;
    private static final double W_CASCADA = 7.5;

    /**
     * Each Run takes the next id. Cast, aim, hit and end payloads carry it so clients can match
     * them, and it also seeds splash and crater variation.
     */
    private static final AtomicInteger CAST_IDS = new AtomicInteger(1);
    /**
     * Every active run of every caster, across dimensions. RUNS.getLast() right after start is the
     * run just added, which the cast methods use to set its locked flag.
     */
    private static final List<Run> RUNS = new ArrayList<>();
    /**
     * Caster UUID to the target UUID that a La Gota cast took from a Tsunami lock. lockedId
     * removes the entry right after start, so it lives only between the cast and the setting of
     * the flag.
     */
    private static final Map<java.util.UUID, java.util.UUID> LAST_LOCK = new java.util.HashMap<>();
    /**
     * Caster UUID to the Lock left by the first entity its Tsunami caught. consumeLock removes it
     * on the next La Gota cast, whether or not it has expired.
     */
    private static final Map<java.util.UUID, Lock> LOCKS = new java.util.HashMap<>();
    /**
     * Entity UUID to the last game time at which its fall damage is forgiven. merge with Math::max
     * keeps the later guard when several moves drop the same entity.
     */
    private static final Map<java.util.UUID, Long> NO_FALL_UNTIL = new java.util.HashMap<>();

    /**
     * Ability ids accepted by vastoMoveFor, which maps them to moves 0, 2 and 4.
     */
    public static final String VASTO_LA_GOTA = "vasto_water_la_gota";
    public static final String VASTO_TRIDENT = "vasto_water_trident";
    public static final String VASTO_CASCADA = "vasto_water_cascada";

    /**
     * Multipliers for vasto variants: size and range 0.7, damage 0.6 before VastoEvolutionService
     * scaling, and stun 0.6 rounded. La Gota's 9 stun ticks become round(5.4) = 5.
     */
    private static final double V_SCALE = 0.7;
    private static final double V_DAMAGE = 0.6;
    private static final double V_STUN = 0.6;
    private static final int V_CASCADA_VORTEX = 60;

    // Vasto clips per move; X and G have no vasto version.
    private static final String[] VASTO_CLIPS = {"la_gota", "", "trident", "", "cascada"};

    private TiburonMovesServer() {}

    /**
     * True for any id that TiburonSkills accepts as a Tiburon ability. It does not check whether
     * the id is one of the five moves below.
     */
    public static boolean isImplemented(String id) {
        return TiburonSkills.isTiburonAbility(id);
    }

    /**
     * Ids are normalized first; an unknown id gets 0.
     */
    public static int cooldownTicks(String id) {
        return switch (TiburonSkills.normalize(id)) {
            case "tiburon_c" -> CD_C;
            case "tiburon_x" -> CD_X;
            case "tiburon_z" -> CD_Z;
            case "tiburon_g" -> CD_G;
            case "tiburon_r" -> CD_R;
            default -> 0;
        };
    }

    /**
     * Maps a normalized id to the index used by every per-move array and switch in this class. -1
     * means the id is not one of the five moves, and callers reject it.
     */
    private static int moveFor(String id) {
        return switch (TiburonSkills.normalize(id)) {
            case "tiburon_c" -> 0;
            case "tiburon_x" -> 1;
            case "tiburon_z" -> 2;
            case "tiburon_g" -> 3;
            case "tiburon_r" -> 4;
            default -> -1;
        };
    }

    /** Casts a release move for a player; on success returns its cooldown and guard ticks. */
    public static CastResult tryUse(ServerPlayer player, int slot1to9, String id) {
        // The order is: resolve the move, check that the player may use it, pick a target, then
        // spend. Target failures, such as Cascada with nothing in range, return before any
        // Reiryoku is spent.
        int move = moveFor(id);
        if (move < 0) return CastResult.fail("");
        if (!canUseReleaseMove(player)) return CastResult.fail("");
        ServerLevel level = player.level();
        LivingEntity lockedTarget = null;
        Vec3 target;
        switch (move) {
            case 0 -> {
                // A lock left by Tsunami wins over the crosshair while it is close and valid.
                Lock lock = consumeLock(player);
                // The lock resolves only to a living entity in the caster's current level.
                LivingEntity locked = lock == null ? null : living(level, lock.target);
                // A lock more than 24 blocks away or on an invalid entity is dropped, and the cast
                // falls back to the crosshair.
                if (locked != null && (locked.distanceTo(player) > 24.0 || !valid(player, locked))) locked = null;
                // The entry is cleared and then set only for a lock that survived. That lets
                // lockedId, after start, tell a Tsunami lock apart from a plain crosshair hit on
                // the same entity.
                LAST_LOCK.remove(player.getUUID());
                if (locked != null) LAST_LOCK.put(player.getUUID(), locked.getUUID());
                lockedTarget = locked != null ? locked : strictCrosshairTarget(player, C_AIM_RANGE, 1.0);
                // A locked target is led with leadLaGota. Otherwise the aim is the crosshair
                // entity's feet, or a point 15 pixels (15/16 block) below where the look ray
                // stops, 16 blocks out or at a block.
                target = locked != null
                        ? leadLaGota(level, player, CasterControl.yaw(player), locked)
                        : lockedTarget != null ? lockedTarget.position() : rayFeet(player, C_AIM_RANGE, 15.0);
            }
            // Ola Azul dashes horizontally toward the crosshair target. It goes straight along the
            // caster's yaw when there is no target or the target stands almost directly above.
            case 1 -> {
                lockedTarget = strictCrosshairTarget(player, X_RANGE, 1.25);
                Vec3 dir = lockedTarget == null
                        ? Vec3.ZERO
                        : horizontal(lockedTarget.position().subtract(player.position()));
                if (dir.lengthSqr() < 1.0e-6) dir = ahead(CasterControl.yaw(player));
                dir = dir.normalize();
                // want is in pixels, 16 to a block: 160 without a target, otherwise
                // OlaAzul.distance of the target's horizontal gap. The gap is passed as negative z
                // because the move frame's dash runs along −z.
                double want = lockedTarget == null
                        ? 10 * 16.0
                        : TiburonMoveMath.OlaAzul.distance(new double[]{0, 0,
                        -horizontal(lockedTarget.position().subtract(player.position())).length() * 16.0});
                // clearDash trims the dash to the collision-free length, in quarter blocks. For
                // example, a 10-block want stopped by a wall after 6.5 blocks gives 104 pixels, so
                // the target lands (104 + 25.6) / 16 = 8.1 blocks out.
                double length = clearDash(player, dir, want / 16.0) * 16.0;
                // the cut lands 25.6 pixels past the dash end
                target = player.position().add(dir.scale((length + 25.6) / 16.0));
            }
            // Trident takes the nearest visible entity in a 14-block lane ahead, or else a point
            // 14 blocks straight ahead.
            case 2 -> {
                lockedTarget = laneTarget(player, 14.0);
                target = lockedTarget != null
                        ? lockedTarget.position()
                        : player.position().add(ahead(CasterControl.yaw(player)).scale(14.0));
            }
            // Tsunami needs no target; its wave is placed in the caster's frame.
            case 3 -> target = player.position();
            // Cascada needs a crosshair target within 16 blocks with a 1.85-block lane radius, and
            // it fails with a message before any spend.
            default -> {
                lockedTarget = strictCrosshairTarget(player, R_RANGE, 1.85);
                if (lockedTarget == null) return CastResult.fail("No target in range.");
                target = lockedTarget.position();
            }
        }
        // The costs and labels arrays follow the same move order as moveFor.
        double[] costs = {COST_C, COST_X, COST_Z, COST_G, COST_R};
        String[] labels = {"La Gota", "Ola Azul", "Trident", "Tsunami", "Cascada"};
        if (!AbilityUtils.spendRei(player, costs[move])) {
            sendActionBar(player, labels[move] + " needs " + (int) costs[move] + " Reiryoku.");
            return CastResult.fail("");
        }
        // start takes the yaw again, so the run's frame matches where the player faces now.
        start(player, move, lockedTarget, target, CasterControl.yaw(player));
        // The last run is flagged locked only when the case 0 branch kept a Tsunami lock. That
        // flag lets the re-aim at tick 20 keep following the target off the crosshair.
        if (move == 0 && lockedTarget != null
                && lockedTarget.getUUID().equals(lockedId(player, lockedTarget))) {
            RUNS.getLast().locked = true;
        }
        // The guard ticks returned are the clip length, the same span the ability lock covers.
        int[] cooldowns = {CD_C, CD_X, CD_Z, CD_G, CD_R};
        return CastResult.success(cooldowns[move], CLIP_TICKS[move]);
    }

    /** Casts a move for a released Tiburon NPC at the given target; true if it started. */
    public static boolean useNpc(LivingEntity caster, String id, LivingEntity target) {
        // Players must use tryUse. This entry skips Reiryoku and the draw checks and instead asks
        // NpcResurreccion for the release state.
        if (caster == null || caster instanceof ServerPlayer) return false;
        if (!(caster.level() instanceof ServerLevel level) || !caster.isAlive()) return false;
        int move = moveFor(id);
        // The NPC must be released, not mid-release, still live as a Kendo caster, and have no
        // move inside its clip.
        if (move < 0 || !live(caster) || !NpcResurreccion.released(caster, "tiburon")
                || TiburonNpc.releasing(caster) || npcMoveActive(caster))
            return false;
        // A target given from another level, or one that valid rejects, cancels the cast.
        if (target != null && (target.level() != level || !valid(caster, target))) return false;
        Vec3 feet;
        switch (move) {
            case 0 -> {
                // The same Tsunami-lock rule as tryUse: a lock within 24 blocks on a valid entity
                // replaces the given target.
                Lock locked = consumeLock(caster);
                LivingEntity exact = locked == null ? null : living(level, locked.target);
                if (exact != null && (exact.distanceTo(caster) > 24.0 || !valid(caster, exact))) exact = null;
                LAST_LOCK.remove(caster.getUUID());
                if (exact != null) {
                    LAST_LOCK.put(caster.getUUID(), exact.getUUID());
                    target = exact;
                    // The NPC faces the target's horizontal bearing before the shot is led.
                    float yaw = npcYaw(caster, exact);
                    feet = leadLaGota(level, caster, yaw, exact);
                } else {
                    // Without a lock, it aims at the given target's feet, or at a ray point below
                    // the NPC's look.
                    feet = target != null ? target.position() : rayFeet(caster, C_AIM_RANGE, 15.0);
                }
            }
            case 1 -> {
                // The dash follows the horizontal line to the target, falling back to the facing
                // yaw when there is no target or the target stands directly above.
                float intended = npcYaw(caster, target);
                Vec3 lane = target != null ? horizontal(target.position().subtract(caster.position())) : Vec3.ZERO;
                if (lane.lengthSqr() < 1.0e-6) lane = ahead(intended);
                lane = lane.normalize();
                // The same pixel rule as the player dash: 160 pixels without a target.
                double want = target != null
                        ? TiburonMoveMath.OlaAzul.distance(new double[]{0, 0,
                        -horizontal(target.position().subtract(caster.position())).length() * 16.0})
                        : 10 * 16.0;
                double length = clearDash(caster, lane, want / 16.0) * 16.0;
                feet = caster.position().add(lane.scale((length + 25.6) / 16.0));
            }
            // Trident aims at the target's feet, or 14 blocks along the NPC's current yaw.
            case 2 -> feet = target != null
                    ? target.position() : caster.position().add(ahead(npcYaw(caster, null)).scale(14.0));
            case 3 -> {
                feet = caster.position();
            }
            // A targetless NPC Cascada lands where the look ray stops within 16 blocks, with no
            // downward offset. With a target, the target's centre must lie within 16 blocks plus
            // half its width of the eyes and in line of sight.
            default -> {
                if (target == null) {
                    feet = rayFeet(caster, 16.0, 0.0);
                } else {
                    double range = 16.0 + target.getBbWidth() * 0.5;
                    if (centerOf(target).distanceTo(caster.getEyePosition()) > range || !caster.hasLineOfSight(target))
                        return false;
                    feet = target.position();
                }
            }
        }
        // The yaw passed is the bearing to the final target, which may be the lock that replaced
        // the given one.
        start(caster, move, target, feet, npcYaw(caster, target));
        // The same single use of LAST_LOCK as in tryUse, marking a Tsunami-led La Gota.
        if (move == 0 && target != null
                && target.getUUID().equals(lockedId(caster, target))) {
            RUNS.getLast().locked = true;
        }
        return true;
    }

    /** True while one of this NPC's moves is still inside its clip. */
    public static boolean npcMoveActive(LivingEntity caster) {
        // Scans all runs for this NPC. Cut runs and runs past their clip length do not count, so a
        // La Gota blob still in flight after tick 30 no longer blocks a new cast.
        if (caster == null || RUNS.isEmpty()) return false;
        long now = caster.level().getGameTime();
        for (Run run : RUNS) {
            if (run.npc && !run.cut && run.caster.equals(caster.getUUID()) && now - run.startTick < CLIP_TICKS[run.move])
                return true;
        }
        return false;
    }

    /** Cuts this NPC's running moves; moves not yet loosed are aborted. */
    public static void interruptNpc(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) return;
        if (!(caster.level() instanceof ServerLevel level) || RUNS.isEmpty()) return;
        // Iterates a copy because cutNpc may remove runs from RUNS.
        for (Run run : java.util.List.copyOf(RUNS)) {
            if (!run.npc || run.cut || !run.caster.equals(caster.getUUID())) continue;
            cutNpc(level, caster, run);
        }
    }

    /** Drops every move of this NPC and clears its gravity override and locks. */
    public static void clearNpc(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) return;
        // level is null when the caster is not in a server level. In that case letGo inside abort
        // returns at once.
        ServerLevel level = caster.level() instanceof ServerLevel server ? server : null;
        for (Run run : java.util.List.copyOf(RUNS)) {
            if (!run.npc || !run.caster.equals(caster.getUUID())) continue;
            RUNS.remove(run);
            // A removed caster is passed as null, so abort skips facing and payloads and only lets
            // go of held entities.
            abort(level, caster.isRemoved() ? null : caster, run);
        }
        // Clears the gravity override that Ola Azul's dash may have left.
        if (caster.isAlive() && !caster.isRemoved()) caster.setNoGravity(false);
        LOCKS.remove(caster.getUUID());
        LAST_LOCK.remove(caster.getUUID());
    }

    /** Marks the run cut; a move that has not been loosed yet is aborted outright. */
    private static void cutNpc(ServerLevel level, LivingEntity caster, Run run) {
        // cut stops later liveness checks and stops npcMoveActive from counting the run.
        run.cut = true;
        // Before the move's loosed tick the whole run is aborted. After it, the blob, blade or
        // wave keeps going without the caster. For example, Trident cut at tick 8 is dropped, but
        // cut at tick 14 keeps flying.
        if (run.lastTick < loosedAt(run.move)) {
            RUNS.remove(run);
            abort(level, caster, run);
            return;
        }
        // The dash is over, so gravity comes back, and the NPC faces its current yaw with no hold
        // ticks.
        if (run.move == 1) caster.setNoGravity(false);
        KendoCaster.face(caster, caster.getYRot(), 0);
    }

    /**
     * The tick at which each move's effect leaves the caster: La Gota's blob at 22, Ola Azul's cut
     * at 9, Trident's blade at 11, Tsunami's pickup from after 32, and Cascada's impact at 12.
     */
    private static int loosedAt(int move) {
        return switch (move) {
            case 0 -> 22;
            case 1 -> 9;
            case 2 -> 11;
            case 3 -> 32;
            default -> 12;
        };
    }

    /** Players always act; NPC moves stay live only while the NPC allows it. */
    private static boolean live(LivingEntity caster) {
        // Casters that are neither players nor Kendo NPCs also count as live.
        return caster instanceof ServerPlayer || !(caster instanceof KendoCaster.Npc npc) || npc.kendoMoveLive();
    }

    /**
     * The result is in the same yaw convention as ahead(). A target due +x gives atan2(−1, 0) =
     * −90°, and ahead(−90) is (1, 0, 0).
     */
    private static float npcYaw(LivingEntity caster, LivingEntity target) {
        if (target != null) {
            Vec3 lane = horizontal(target.position().subtract(caster.position()));
            // A target nearly straight above or below has no usable bearing, so the caster's own
            // yaw is kept.
            if (lane.lengthSqr() > 1.0e-6)
                return (float) Math.toDegrees(Math.atan2(-lane.x, lane.z));
        }
        return caster.getYRot();
    }

    /** Turns NPC casters only; players aim themselves. */
    private static void npcFace(LivingEntity caster, float yaw, int ticks) {
        // A negative tick count is clamped to 0.
        if (!(caster instanceof ServerPlayer))
            KendoCaster.face(caster, yaw, Math.max(0, ticks));
    }

    /**
     * NPC damage uses the NPC's own ability scale; players deal the listed damage unchanged.
     */
    private static float damageScale(LivingEntity caster) {
        return caster instanceof KendoCaster.Npc npc && !(caster instanceof ServerPlayer)
                ? npc.abilityDamageScale() : 1.0f;
    }
    // ───────────────────────────── run state ─────────────────────────────

    private static LivingEntity caster(MinecraftServer server, ServerLevel level, Run run) {
        // Players are found by UUID across the whole server. NPCs are found only in the run's
        // level and must not be removed; null makes the tick driver abort the run.
        if (!run.npc) return server.getPlayerList().getPlayer(run.caster);
        return level != null && level.getEntity(run.caster) instanceof LivingEntity living && !living.isRemoved()
                ? living : null;
    }

    /**
     * Vasto variant runs skip the release check. Base runs need an NPC release or an active player
     * Resurreccion on every tick.
     */
    private static boolean released(LivingEntity caster, Run run) {
        if (run.variant != null) return true;
        return run.npc
                ? NpcResurreccion.released(caster, "tiburon")
                : caster instanceof ServerPlayer player && TiburonResurreccionServer.isActive(player);
    }

    /**
     * scale multiplies size and range, damage multiplies hit damage, and stun multiplies hard-CC
     * ticks.
     */
    private record Variant(String id, double scale, double damage, double stun) {}

    /**
     * Ola Azul and Tsunami have no vasto version, so their ids and null map to −1.
     */
    private static int vastoMoveFor(String id) {
        if (id == null) return -1;
        return switch (id) {
            case VASTO_LA_GOTA -> 0;
            case VASTO_TRIDENT -> 2;
            case VASTO_CASCADA -> 4;
            default -> -1;
        };
    }

    /** Casts the vasto water version of La Gota, Trident or Cascada: scaled down
     *  and without a cooldown of its own. */
    public static CastResult tryUseVasto(ServerPlayer player, String vastoAbilityId, double reiCost) {
        // Unlike tryUse, there is no unlock, draw or action check here. The caller supplies the
        // Reiryoku cost.
        if (player == null || !(player.level() instanceof ServerLevel level) || level.isClientSide()) {
            return CastResult.fail("");
        }
        int move = vastoMoveFor(vastoAbilityId);
        if (move < 0) return CastResult.fail("");
        Variant variant = new Variant(vastoAbilityId, V_SCALE, V_DAMAGE, V_STUN);
        LivingEntity target;
        Vec3 feet;
        switch (move) {
            case 0 -> {
                // Each range is 0.7 of the base. La Gota's crosshair reaches 11.2 blocks.
                target = strictCrosshairTarget(player, C_AIM_RANGE * V_SCALE, 1.0);
                feet = target != null ? target.position() : rayFeet(player, C_AIM_RANGE * V_SCALE, 15.0);
            }
            case 2 -> {
                // Trident's lane is 14 × 0.7 = 9.8 blocks.
                double range = 14 * V_SCALE;
                target = laneTarget(player, range);
                feet = target != null ? target.position()
                        : player.position().add(ahead(CasterControl.yaw(player)).scale(range));
            }
            // Cascada must have a crosshair target within 11.2 blocks at a 1.85-block radius, or
            // it fails before the spend.
            default -> {
                target = strictCrosshairTarget(player, C_AIM_RANGE * V_SCALE, 1.85);
                if (target == null) return CastResult.fail("No target in range.");
                feet = target.position();
            }
        }
        // The message rounds the cost up, so a cost of 7.2 shows as 8.
        if (!AbilityUtils.spendRei(player, reiCost)) {
            sendActionBar(player, "Not enough Reiryoku (" + (int) Math.ceil(reiCost) + ").");
            return CastResult.fail("");
        }
        start(player, move, target, feet, CasterControl.yaw(player), variant);
        // Returns zero cooldown. The guard ticks are still the base clip length, even though the
        // vasto clip is played.
        return CastResult.success(0, CLIP_TICKS[move]);
    }

    /** Casts the vasto water version of La Gota or Trident for a Vasto Lorde NPC at its target;
     *  true if it started. */
    public static boolean useVastoNpc(LivingEntity caster, String vastoAbilityId, LivingEntity target) {
        // The target is required; its feet become the aim point.
        if (caster == null || caster instanceof ServerPlayer || target == null) return false;
        if (!(caster.level() instanceof ServerLevel level) || !caster.isAlive()) return false;
        int move = vastoMoveFor(vastoAbilityId);
        // No release check is needed, because released() passes every variant run.
        if (move < 0 || npcMoveActive(caster) || target.level() != level || !valid(caster, target)) return false;
        start(caster, move, target, target.position(), npcYaw(caster, target),
                new Variant(vastoAbilityId, V_SCALE, V_DAMAGE, V_STUN));
        return true;
    }

    /** Stun ticks, scaled down for vasto variants. */
    private static int stunOf(Run run, int full) {
        // Rounded to the nearest tick. Trident's 20-tick wave stun becomes 12 for a vasto run.
        return run.variant == null ? full : (int) Math.round(full * run.variant.stun());
    }

    /**
     * The checks run in a fixed order, and each failure tells the player why, except during a
     * transformation or a move block, which fail silently.
     */
    private static boolean canUseReleaseMove(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel)
                || player.level().isClientSide()) {
            return false;
        }
        if (!TiburonUtils.hasTiburon(player)) {
            sendActionBar(player, "Tiburon Resurreccion is not unlocked.");
            return false;
        }
        if (!TiburonResurreccionServer.isActive(player)
                || !TiburonUtils.isHoldingTiburon(player)) {
            sendActionBar(player, "Tiburon must be drawn.");
            return false;
        }
        if (TiburonResurreccionServer.isTransforming(player)
                || TiburonResurreccionServer.isMovesBlocked(player)) {
            return false;
        }
        if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) {
            sendActionBar(player, "Cannot use Tiburon right now.");
            return false;
        }
        return true;
    }

    /**
     * A Cascada victim: where it stood at impact and the orbit angle it starts from.
     */
    private static final class Victim {
        final UUID id;
        final Vec3 start;
        final double phase; // starting orbit angle around the pillar

        Victim(UUID id, Vec3 start, double phase) {
            this.id = id;
            this.start = start;
            this.phase = phase;
        }
    }

    /**
     * until is an inclusive game time. consumeLock accepts the lock while until is at least the
     * current time.
     */
    private record Lock(UUID target, long until) {}

    /**
     * Per-cast state shared by the start method, the tick driver and the move handlers. Only the
     * fields of its own move are used by each run.
     */
    private static final class Run {
        final UUID caster;
        final ResourceKey<Level> dimension;
        final int castId;
        final int move;
        final long startTick;

        /**
         * origin and yaw are not final. La Gota and Trident re-take them at their aim tick, and
         * Ola Azul turns yaw toward the dash end. world and frame read the current values, so
         * changing them re-bases every later position.
         */
        Vec3 origin;
        float yaw;
        /**
         * The aim point chosen at cast. It is Cascada's pillar centre, the source of Ola Azul's
         * dash distance, and the NPC La Gota aim when the target is gone.
         */
        final Vec3 target;
        final UUID targetId;
        final int targetEntityId;
        /**
         * The last tick simulated, −1 before the first. Compared with CLIP_TICKS and loosedAt, it
         * shows whether the caster is still bound to the move.
         */
        int lastTick = -1;
        final boolean npc;
        boolean cut;
        Variant variant; // null for the base move
        double scale = 1.0;
        /**
         * start lowers this to 72 for vasto Cascada.
         */
        int cascadaEnd = 112; // vasto variants end the pillar earlier

        // La Gota
        Vec3 from;
        /**
         * Unit flight direction of the blob from its launch point. Both are rebuilt at the aim
         * tick.
         */
        Vec3 dir;
        boolean locked;
        /**
         * The tick the blob burst, −1 while it is still in flight. From then on laGota only eases
         * the knocked entity.
         */
        int burstTick = -1;
        boolean impactSound;
        /**
         * The one entity being knocked back, its start position, and its full knockback offset.
         */
        UUID knocked;
        Vec3 knockFrom;
        Vec3 knockWay;

        // Trident: last blade centre, the following water wall and the entities it shoves.
        Vec3 crescentAt;
        /**
         * Wall origin in the frame, 128 pixels further along −z than the victim, and the tick the
         * wall starts.
         */
        double[] waveFrom;
        int waveStart;
        boolean waveCrashed;
        /**
         * Entity UUID to {start tick, x, y, z, direction x, direction z} of its shove.
         */
        final Map<UUID, double[]> shoved = new HashMap<>();
        /**
         * Entities the wave already struck, so each is hit at most once.
         */
        final Set<UUID> struck = new HashSet<>();
        boolean released;
        boolean burst;

        // Cascada
        final List<Victim> victims = new ArrayList<>();

        // Tsunami
        final Map<UUID, Carried> carried = new LinkedHashMap<>();

        boolean caught;
        boolean dropped;

        /**
         * Any caster that is not a ServerPlayer runs as an NPC. startTick is the caster level's
         * game time, so run ticks count from the cast.
         */
        Run(LivingEntity caster, int move, LivingEntity target, Vec3 feet, float yaw) {
            this.caster = caster.getUUID();
            this.npc = !(caster instanceof ServerPlayer);
            this.dimension = caster.level().dimension();
            this.castId = CAST_IDS.getAndIncrement();
            this.move = move;
            this.startTick = caster.level().getGameTime();
            this.origin = caster.position();
            this.yaw = yaw;
            this.target = feet;
            this.targetId = target == null ? null : target.getUUID();
            this.targetEntityId = target == null ? -1 : target.getId();
        }

        /**
         * Local coordinates are in pixels, 16 to a block, measured from origin and turned by yaw.
         */
        Vec3 world(double[] local) {
            return TiburonMoveMath.toWorld(local, origin, yaw);
        }

        /**
         * The inverse of world, used to test entities against paths that are defined in the frame.
         */
        double[] frame(Vec3 world) {
            return TiburonMoveMath.toFrame(world, origin, yaw);
        }

        /**
         * A hard cap on run ticks; the driver ends a run once its handler returns true or the tick
         * reaches this value.
         */
        int life() {
            return switch (move) {
                // La Gota: the launch at 22, then ceil(256 / 38.4) = 7 flight ticks, 5 knockback
                // ticks and 4 spare, which gives 38.
                case 0 -> 22 + (int) Math.ceil(256.0 / 38.4) + 5 + 4;
                case 1 -> CLIP_TICKS[1] + 1;
                // Trident: the aim at 11, 7 flight ticks, 1 wave delay, 5 and 10 ticks for the
                // wall and shove, and 4 spare, which gives 38.
                case 2 -> 11 + (int) Math.ceil(7.0) + (int) Math.ceil(1.0) + (int) Math.ceil(5.0) + 10 + 4;
                case 3 -> 87;
                default -> cascadaEnd + 1;
            };
        }
    }

    /**
     * Starts the base move, with no variant.
     */
    private static void start(LivingEntity caster, int move, LivingEntity target, Vec3 feet, float yaw) {
        start(caster, move, target, feet, yaw, null);
    }

    /** variant == null is the base move; a variant scales the move's size,
     *  damage and stun and plays the vasto clip. */
    private static void start(LivingEntity caster, int move, LivingEntity target, Vec3 feet,
                              float yaw, Variant variant) {
        // The Run takes the caster's position and the game time now, so every later tick is
        // measured from this cast.
        Run run = new Run(caster, move, target, feet, yaw);
        if (variant != null) {
            run.variant = variant;
            run.scale = variant.scale();
            // Vasto Cascada ends its pillar at tick 72 instead of 112.
            if (move == 4) run.cascadaEnd = 72;
        }
        // The run is added before anything else, so the RUNS.getLast() used by the cast methods
        // finds it.
        RUNS.add(run);
        ServerPlayer player = caster instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        if (player != null) {
            // A player is ability-locked for the clip and forced to swing. The animation goes to
            // the player and to everyone tracking them.
            CombatControlService.lockAbilities(player, CLIP_TICKS[move]);
            AbilityUtils.forceSwing(player);
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player,
                    variant != null ? VASTO_CLIPS[move] : CLIPS[move], CLIP_TICKS[move], false, 1.0f);
            // Vasto casts also give medium armor for the clip, keyed by the vasto id.
            if (variant != null)
                CombatArmorService.grantMediumArmor(player, CLIP_TICKS[move], variant.id());
        } else {
            // NPCs always play the base clip name.
            KendoCaster.playClip(caster, CLIPS[move], CLIP_TICKS[move]);
        }

        switch (move) {
            case 0 -> {
                // The player is rooted until tick 20, when aimLaGota re-takes the aim.
                if (player != null) CasterControl.root(player, LA_GOTA_AIM, "tiburon_la_gota");
                // The starting launch point and direction from the cast yaw. Tick 20 replaces
                // both.
                run.from = run.world(TiburonMoveMath.laGotaFrom());
                // The aim point is 0.9375 blocks (15 pixels) above the target's feet.
                Vec3 aim = feet.add(0, 0.9375, 0);
                run.dir = safeNormalize(aim.subtract(run.from), ahead(run.yaw));
            }
            case 1 -> {
                // Face the dash end.
                Vec3 dir = horizontal(feet.subtract(run.origin));
                // The frame is turned to face the dash end unless that end is at the caster's own
                // position.
                if (dir.lengthSqr() > 1.0e-6)
                    run.yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
                // Ola Azul gives medium armor to players and NPCs for its whole clip.
                CombatArmorService.grantMediumArmor(caster, CLIP_TICKS[move], "tiburon_ola_azul");
                // The player is frozen for 10 ticks, which covers the dash from tick 3 to tick 8.
                if (player != null) CasterControl.freeze(player, 10, 0);
            }
            case 2 -> {
                // Rooted until tick 11, when trident takes the aim again.
                if (player != null) CasterControl.root(player, 11, "tiburon_trident");
            }
            case 3 -> {
                // Tsunami and Cascada plant the player for the whole clip.
                if (player != null) CasterControl.plant(player, CLIP_TICKS[move], "tiburon_tsunami");
            }
            case 4 -> {
                if (player != null) CasterControl.plant(player, CLIP_TICKS[move], "tiburon_cascada");
            }
            default -> {}
        }
        // Only NPCs are turned, using run.yaw after any Ola Azul turn.
        npcFace(caster, run.yaw, CLIP_TICKS[move]);

        // Variant casts add the scale to the cast payload, so clients can shrink the visuals.
        cue(caster, variant != null
                ? TiburonMovePayload.cast(caster.getId(), run.castId, move, run.startTick, run.origin,
                run.yaw, feet, run.targetEntityId, variant.scale())
                : TiburonMovePayload.cast(caster.getId(), run.castId, move, run.startTick, run.origin,
                run.yaw, feet, run.targetEntityId));
    }

    // ───────────────────────────── tick driver ─────────────────────────────

    public static void onServerTick(ServerTickEvent.Post event) {
        // Entries more than one tick past their guard are pruned, using the overworld clock.
        if (!NO_FALL_UNTIL.isEmpty()) {
            long now = event.getServer().overworld().getGameTime();
            NO_FALL_UNTIL.values().removeIf(until -> until < now - 1L);
        }
        // Runs every server tick, even when there are no active moves.
        TiburonNpc.tickReleases();
        if (RUNS.isEmpty()) return;
        List<Run> finished = new ArrayList<>();
        // Iterates a copy, because aborts and interrupts remove runs. Runs already removed in this
        // pass are skipped.
        for (Run run : new ArrayList<>(RUNS)) {
            if (!RUNS.contains(run)) continue;
            ServerLevel level = event.getServer().getLevel(run.dimension);
            LivingEntity caster = caster(event.getServer(), level, run);
            // A missing level or caster, a dead caster, a dimension change, or a lost release
            // aborts the run.
            if (level == null || caster == null || !caster.isAlive() || caster.level() != level
                    || !released(caster, run)) {
                abort(level, caster, run);
                finished.add(run);
                continue;
            }
            // now is the elapsed tick count; runs that were already simulated up to now wait.
            int now = (int) (level.getGameTime() - run.startTick);
            if (now <= run.lastTick) continue;
            // An NPC that stops being live while still inside its clip is cut. If the move was not
            // yet loosed, it is gone and is skipped.
            if (run.npc && !run.cut && run.lastTick + 1 < CLIP_TICKS[run.move] && !live(caster)) {
                cutNpc(level, caster, run);
                if (!RUNS.contains(run)) continue;
            }
            try {
                boolean done = false;
                // Catch up on every tick missed since the last update.
                for (int t = Math.max(0, run.lastTick + 1); t <= now && !done && RUNS.contains(run); t++) {
                    // For example, lastTick 5 and now 8 simulate ticks 6, 7 and 8 in turn. The
                    // loop stops early on done or when a handler removes the run.
                    run.lastTick = t;
                    // Each handler returns true when its move is finished; reaching life() ends
                    // the run regardless.
                    done = switch (run.move) {
                        case 0 -> laGota(level, caster, run, t);
                        case 1 -> olaAzul(level, caster, run, t);
                        case 2 -> trident(level, caster, run, t);
                        case 3 -> tsunami(level, caster, run, t);
                        case 4 -> cascada(level, caster, run, t);
                        default -> true;
                    } || t >= run.life();
                }
                if (done) {
                    // Any entities still held are let go before the run is dropped.
                    letGo(level, run);
                    finished.add(run);
                }
            } catch (RuntimeException exception) {
                // A handler exception aborts and drops only that run, and the failing tick is
                // logged.
                abort(level, caster, run);
                finished.add(run);
                BleachcraftMod.LOGGER.warn("Tiburon move {} failed at tick {}",
                        CLIPS[run.move], run.lastTick, exception);
            }
        }
        RUNS.removeAll(finished);
    }

    private static void abort(ServerLevel level, LivingEntity caster, Run run) {
        // Ola Azul may have left gravity off in the middle of its dash.
        if (caster != null && run.move == 1)
            caster.setNoGravity(false);
        // Control is given back only while the run is still inside its clip. After that the caster
        // is already free.
        if (caster != null && run.lastTick < CLIP_TICKS[run.move]) {
            // NPCs face forward with no hold ticks. A player's Ola Azul is ended with a zero-tick
            // freeze, matching the freeze that started it. Other player moves use release.
            if (run.npc) npcFace(caster, caster.getYRot(), 0);
            else if (run.move == 1) CasterControl.freeze(caster, 0, 0);
            else CasterControl.release(caster);
        }
        if (caster != null) {
            // The run's level may be missing; fall back to the caster's own.
            long tick = level != null ? level.getGameTime() : caster.level().getGameTime();
            // The end payload tells clients to stop this cast's visuals.
            cue(caster, TiburonMovePayload.end(caster.getId(), run.castId, run.move, tick));
        }
        letGo(level, run);
    }

    /** Releases every entity this run still holds and guards them against fall damage. */
    private static void letGo(ServerLevel level, Run run) {
        // With no level the held entities cannot be found, so nothing is done.
        if (level == null) return;
        for (Victim v : run.victims) {
            LivingEntity entity = living(level, v.id);
            if (entity == null) continue;
            // Only Cascada victims had hard CC and a movement lock refreshed on them, so only they
            // get both cleared.
            if (run.move == 4) {
                CombatControlService.clearType(entity, CombatControlType.HARD_CC);
                CombatControlService.clearMovementLock(entity);
            }
            // Only airborne entities get a guard of G_FALL_GUARD ticks.
            if (!entity.onGround()) NO_FALL_UNTIL.merge(entity.getUUID(), level.getGameTime() + G_FALL_GUARD, Math::max);
            entity.resetFallDistance();
        }
        run.victims.clear();
        for (Carried c : run.carried.values()) {
            LivingEntity entity = living(level, c.id);
            // Carried entities already dropped by tsunami were freed at their drop and are
            // skipped.
            if (entity == null || c.dropped) continue;
            CombatControlService.clearType(entity, CombatControlType.HARD_CC);
            if (!entity.onGround()) NO_FALL_UNTIL.merge(entity.getUUID(), level.getGameTime() + G_FALL_GUARD, Math::max);
            entity.resetFallDistance();
        }
        run.carried.clear();
    }

    // ─────────────────────────────── La Gota ───────────────────────────────

    /** Blob position at tick t; it leaves at tick 22 and stops after 256 pixels. */
    private static Vec3 laGotaAt(Run run, double t) {
        // The blob moves 38.4 pixels a tick from tick 22. At t = 25 it has gone 115.2 pixels, 7.2
        // blocks, and it stops at 256 pixels, 16 blocks. A vasto run moves 26.88 pixels a tick,
        // capped at 179.2 pixels.
        double distance = Math.clamp((t - 22.0) * 38.4
                * run.scale, 0.0, 256.0 * run.scale) / 16.0;
        return run.from.add(run.dir.scale(distance));
    }

    private static boolean laGota(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The cast sound plays at the caster once, on the first tick.
        if (t == 0)
            sound(level, caster.position(), BleachSounds.TIBURON_LA_GOTA, 0.95f, 1.0f);

        // At tick 20 the shot is aimed from where the caster now stands. NPCs are held facing that
        // way, and players are planted, for the 10 ticks that remain of the clip.
        if (t == LA_GOTA_AIM) {
            aimLaGota(level, caster, run);
            if (run.npc) npcFace(caster, run.yaw, CLIP_TICKS[0] - LA_GOTA_AIM);
            else CasterControl.plant(caster, CLIP_TICKS[0] - LA_GOTA_AIM, "tiburon_la_gota");
        }

        // The blob's hit radius is 24 pixels, 1.5 blocks, scaled for vasto runs.
        double radius = 24.0 * run.scale / 16.0;
        if (run.burstTick < 0) {
            // The impact sound plays two ticks ahead of the burst, hit or not.
            if (!run.impactSound && t >= LA_GOTA_AIM) {
                Vec3 a = laGotaAt(run, t), b = laGotaAt(run, t + 2);
                // The sweep is skipped when the two sample points coincide, as before launch or
                // after the blob stops.
                Contact aheadHit = a.distanceToSqr(b) > 1.0e-8 ? sweep(level, caster, a, b, radius) : null;
                // The range test uses the unscaled 256 pixels. Without a hit it fires first at t =
                // 27, since (27 + 2 − 22) × 38.4 = 268.8.
                boolean emptyEnds = (t + 2 - 22) * 38.4 >= 256.0;
                if (aheadHit != null || emptyEnds) {
                    run.impactSound = true;
                    sound(level, aheadHit != null ? aheadHit.at : b,
                            BleachSounds.TIBURON_LA_GOTA_IMPACT, 0.9f, 1.0f);
                }
            }
            // The blob has not left yet, so nothing can be hit through tick 22.
            if (t <= 22) return false;
            // Sweeps only the stretch flown since the last tick, so a fast blob cannot skip over
            // an entity.
            Vec3 a = laGotaAt(run, t - 1), b = laGotaAt(run, t);
            Contact hit = sweep(level, caster, a, b, radius);
            // With no contact, the blob bursts at tick 29, where 7 × 38.4 = 268.8 ≥ 256, for both
            // base and vasto runs.
            boolean emptyEnds = (t - 22) * 38.4 >= 256.0;
            if (hit == null && !emptyEnds) return false;

            // The burst happens at the contact point, or at the blob's end point when nothing was
            // hit.
            Vec3 at = hit != null ? hit.at : b;
            // burstTick switches later ticks over to the knockback phase.
            run.burstTick = t;
            if (!run.impactSound)
                sound(level, at, BleachSounds.TIBURON_LA_GOTA_IMPACT, 0.9f, 1.0f);
            run.impactSound = true;
            // The crater seed comes from startTick, so each cast breaks terrain in its own
            // pattern.
            CombatTerrainDestructionService.Result crater = MoveDestruction.impact(
                    level, caster, "tiburon_gota", run.startTick * 64L, at, 3.0, 2);
            TiburonWater.splash(level, caster, at, W_GOTA, run.castId, crater);
            LivingEntity struck = hit == null ? null : hit.entity;
            // The hit payload carries entity id −1 when the blob struck terrain or empty air.
            cue(caster, TiburonMovePayload.hit(caster.getId(), run.castId, run.move,
                    level.getGameTime(), at, struck == null ? -1 : struck.getId()));
            // Stun and knockback apply only when the damage actually landed.
            if (struck != null && hurt(level, caster, run, struck, C_DAMAGE)) {
                CombatControlService.applyHardCc(caster, struck, stunOf(run, C_STUN_TICKS), true, "tiburon_la_gota");
                // An entity carried by a Tsunami is not knocked, because the wave places it every
                // tick.
                if (!heldByTsunami(struck.getUUID())) {
                    run.knocked = struck.getUUID();
                    run.knockFrom = struck.position();
                    // The knockback is 20 pixels, 1.25 blocks, scaled, along the blob's horizontal
                    // direction. An upward shot has a shorter horizontal part, so the push is
                    // shorter.
                    run.knockWay = new Vec3(run.dir.x, 0, run.dir.z).scale(20.0 * run.scale / 16.0);
                }
            }
            // With nothing to knock back, the run ends at the burst; otherwise it goes on to ease
            // the entity.
            return run.knocked == null;
        }

        // Ease the struck entity along the knockback over five ticks.
        int k = t - run.burstTick;
        // Over k = 1..5 the entity moves along an ease-out curve. At k = 1 it has covered 1 − 0.8³
        // = 48.8% of the push.
        LivingEntity entity = living(level, run.knocked);
        // The run ends if the knocked entity is gone or the easing has run past five ticks.
        if (entity == null || k > 5) return true;
        Vec3 to = run.knockFrom.add(run.knockWay.scale(easeOut(k / 5.0)));
        // A step that would collide is skipped, and the next tick tries from the same start toward
        // a further point.
        if (level.noCollision(entity, entity.getBoundingBox().move(to.subtract(entity.position())))) place(level, entity, to);
        return k >= 5;
    }

    private static void aimLaGota(ServerLevel level, LivingEntity caster, Run run) {
        if (run.npc) {
            aimNpcLaGota(level, caster, run);
            return;
        }
        // At the aim tick the player's crosshair is read again, with the range scaled for vasto
        // runs.
        LivingEntity current = strictCrosshairTarget((ServerPlayer) caster, C_AIM_RANGE * run.scale, 1.0);
        Vec3 feet = null;

        // Without a crosshair target, a locked target within 30 degrees of the look still counts.
        if (current == null && run.locked) {
            LivingEntity locked = living(level, run.targetId);
            if (locked != null && valid(caster, locked)) {
                Vec3 to = centerOf(locked).subtract(caster.getEyePosition());
                // Within 30 degrees means the dot product of the look and the eye-to-centre line
                // exceeds cos 30° ≈ 0.866.
                if (to.lengthSqr() > 1.0e-6
                        && to.normalize().dot(CasterControl.look(caster)) > Math.cos(Math.toRadians(30.0))) {
                    current = locked;
                    feet = leadLaGota(level, caster, CasterControl.yaw(caster), locked);
                }
            }
        }
        // Falls back to the crosshair entity's feet, or to a ray point 15 pixels below where the
        // look ray stops.
        if (feet == null)
            feet = current != null ? current.position() : rayFeet(caster, C_AIM_RANGE * run.scale, 15.0);
        // The frame is re-based here, so the blob launches from where the caster stands at tick
        // 20, not where it stood at cast.
        run.origin = caster.position();
        run.yaw = CasterControl.yaw(caster);
        run.from = run.world(TiburonMoveMath.laGotaFrom());
        run.dir = safeNormalize(feet.add(0, 0.9375, 0).subtract(run.from), ahead(run.yaw));
        // The aim payload lets clients redraw the shot from the new frame.
        cue(caster, TiburonMovePayload.aim(caster.getId(), run.castId, run.move,
                level.getGameTime(), run.origin, run.yaw, feet,
                current == null ? -1 : current.getId(), 0));
    }

    private static void aimNpcLaGota(ServerLevel level, LivingEntity caster, Run run) {
        // The NPC aims at the cast target if it is still valid. Otherwise it keeps the old yaw and
        // the original aim point.
        LivingEntity target = living(level, run.targetId);
        if (target != null && !valid(caster, target)) target = null;
        float yaw = target != null ? npcYaw(caster, target) : run.yaw;
        // A locked run leads the target. An unlocked one aims at its current feet.
        Vec3 feet = target == null ? run.target
                : run.locked ? leadLaGota(level, caster, yaw, target) : target.position();
        run.origin = caster.position();
        run.yaw = yaw;
        run.from = run.world(TiburonMoveMath.laGotaFrom());
        run.dir = safeNormalize(feet.add(0, 0.9375, 0).subtract(run.from), ahead(run.yaw));
        cue(caster, TiburonMovePayload.aim(caster.getId(), run.castId, run.move,
                level.getGameTime(), run.origin, run.yaw, feet,
                target == null ? -1 : target.getId(), 0));
    }

    private static UUID lockedId(LivingEntity player, LivingEntity target) {
        // Removes the entry and returns it, so the locked check can pass at most once per cast.
        return LAST_LOCK.remove(player.getUUID());
    }

    /** Leads a locked target: refines its predicted feet three times by the blob's flight time. */
    private static Vec3 leadLaGota(ServerLevel level, LivingEntity caster, float yaw, LivingEntity locked) {
        // The lead is taken from where the blob will launch under the given yaw.
        Vec3 from = TiburonMoveMath.toWorld(TiburonMoveMath.laGotaFrom(), caster.position(), yaw);
        long now = level.getGameTime();
        // The first guess is where the target stands at launch, tick 22.
        Vec3 feet = predictFeet(locked, now + 22L);
        for (int pass = 0; pass < 3; pass++) {
            Vec3 aim = feet.add(0, 0.9375, 0);
            // Flight time in ticks from the distance, capped at the blob's 256-pixel range. For 8
            // blocks that is 128 / 38.4 = 3.33, rounded up to 4, so the next guess is for tick 26.
            double flight = Math.min(aim.distanceTo(from) * 16.0, 256.0) / 38.4;
            feet = predictFeet(locked, now + 22L + (long) Math.ceil(flight));
        }
        return feet;
    }

    private static Vec3 predictFeet(LivingEntity entity, long tick) {
        // Only entities carried by a Tsunami have a known future path. For them the spot is read
        // from the first such run at the tick asked for.
        for (Run run : RUNS) {
            if (run.move != 3) continue;
            Carried c = run.carried.get(entity.getUUID());
            if (c != null && !c.dropped) return run.world(carriedAt(c, tick - run.startTick));
        }
        // Other entities are aimed at where they stand now, with no velocity lead.
        return entity.position();
    }

    private static boolean heldByTsunami(UUID id) {
        // True while any Tsunami run carries the entity and has not yet dropped it.
        for (Run run : RUNS) {
            if (run.move != 3) continue;
            Carried c = run.carried.get(id);
            if (c != null && !c.dropped) return true;
        }
        return false;
    }

    /** Longest dash, in quarter-block steps, before the body would collide. */
    private static double clearDash(LivingEntity player, Vec3 dir, double want) {
        // The result is in blocks, the last free quarter-block step, and 0 if the first step
        // already collides.
        double free = 0;
        // The small epsilon lets a want that is an exact multiple of 0.25 include its last step.
        for (double d = 0.25; d <= want + 1.0e-6; d += 0.25) {
            // Shrinking the box by 0.05 stops surfaces the body only touches from counting as
            // collisions.
            AABB box = player.getBoundingBox().move(dir.scale(d)).deflate(0.05);
            if (!player.level().noCollision(player, box)) break;
            free = d;
        }
        return free;
    }

    // ─────────────────────────────── Ola Azul ───────────────────────────────

    private static boolean olaAzul(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The dash length is recomputed each tick from the fixed target in the run's frame. origin
        // is never re-based for Ola Azul.
        double dist = TiburonMoveMath.OlaAzul.distance(run.frame(run.target));
        // Launch sound at tick 3, movement through ticks 3 to 7, arrival at tick 8, and the cut at
        // tick 9, with its sound two ticks earlier.
        int launch = 4, arrive = 8, hit = 9;

        if (t == 0)
            sound(level, caster.position(), BleachSounds.TIBURON_OLA_AZUL_COIL, 0.8f, 1.0f);

        if (t == launch - 1)
            sound(level, caster.position(), BleachSounds.TIBURON_OLA_AZUL_LAUNCH, 0.9f, 1.0f);
        if (t == hit - 2)
            sound(level, caster.position(), BleachSounds.TIBURON_OLA_AZUL_CUT, 1.0f, 1.0f);
        // Each tick moves the caster to the dash curve's point for the next tick, horizontally
        // only.
        if (t >= launch - 1 && t < arrive) {
            // Move the caster along the dash curve without gravity.
            double nextScaled = TiburonMoveMath.OlaAzul.dash(t + 1, dist);
            Vec3 next = run.world(new double[]{0, 0, -nextScaled});
            Vec3 step = next.subtract(caster.position());
            // Gravity and momentum are cleared every dash tick, so only the scripted step moves
            // the caster.
            caster.setNoGravity(true);
            caster.setDeltaMovement(Vec3.ZERO);
            if (caster instanceof ServerPlayer human) {
                // Players use root motion with a step height of 0.6 blocks.
                RootMotionMover.move(human, new Vec3(step.x, 0, step.z), 0.6);
            } else {
                Vec3 horizontal = new Vec3(step.x, 0, step.z);
                // NPCs resolve the step against collisions, stepping up 0.6 blocks only while on
                // the ground.
                Vec3 safeDelta = RootMotionMover.resolve(caster, caster.getBoundingBox(),
                        horizontal, caster.onGround() ? 0.6 : 0.0);
                if (safeDelta.lengthSqr() > 1.0E-12)
                    caster.setPos(caster.position().add(safeDelta));
                // Marks the NPC's movement for sending to clients.
                caster.hurtMarked = true;
            }
            caster.resetFallDistance();
        }
        // On arrival, gravity comes back and any fall build-up is cleared.
        if (t == arrive) {
            caster.setDeltaMovement(Vec3.ZERO);
            caster.setNoGravity(false);
            caster.resetFallDistance();
        }

        if (t == hit) {
            // The cut hits a sphere ahead of the dash end and throws victims aside and up.
            if (caster instanceof ServerPlayer swinger) AbilityUtils.forceSwing(swinger);
            sound(level, caster.position(), BleachSounds.TIBURON_MELEE_2, 1.0f, 0.95f);
            // The cut centre is 14 pixels past the dash end and 20 pixels up, in the frame.
            Vec3 centre = run.world(new double[]{0, 20, -dist - 14.0});

            // A fixed throw direction taken from the frame vector (−0.55, 0, −0.7), flattened and
            // normalized.
            Vec3 throwTo = horizontal(run.world(new double[]{-0.55, 0,
                    -0.7}).subtract(run.world(new double[]{0, 0, 0}))).normalize();
            // The box is only a broad filter. The distance test below is the sphere.
            AABB box = new AABB(centre, centre).inflate(X_REACH);
            for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, box,
                    e -> valid(caster, e))) {
                // Damage is checked before the throw, so only entities that were really hurt get
                // the splash and launch.
                if (centerOf(entity).distanceTo(centre) <= X_REACH + entity.getBbWidth() * .5
                        && hurt(level, caster, entity, X_DAMAGE)) {
                    sound(level, entity.position(), BleachSounds.TIBURON_LA_GOTA_IMPACT, 0.7f, 1.1f);
                    TiburonWater.splash(level, caster, entity.position(), W_OLA,
                            run.castId * 31L + entity.getId(), null);
                    // This overrides the motion that hurt restored: 0.35 along the throw direction
                    // and 0.75 upward.
                    entity.setDeltaMovement(throwTo.scale(0.35).add(0, 0.75, 0));
                    entity.hurtMarked = true;
                }
            }
        }
        // The run ends when the 22-tick clip does.
        return t >= CLIP_TICKS[1];
    }

    // ─────────────────────────────── Trident ───────────────────────────────

    private static final double BLADE_LEN = bladeLength();
    private static final String CLIPS_SOURCE = "tiburon";

    /** Blade length read off the trident path, with a fallback when the path is missing. */
    private static double bladeLength() {
        // The blade length is taken from the trident path at time 11.25, the first quarter step of
        // the flight. It is 28 when that path is absent.
        TiburonMoveMath.MovePaths paths = TiburonMoveMath.PATHS.get("trident");
        if (paths == null) return 28.0;
        double[][] blade = paths.blade(11.25);
        // Never shorter than 4 pixels.
        return Math.max(4.0, TiburonMoveMath.len(TiburonMoveMath.sub(blade[0], blade[1])));
    }

    private static boolean trident(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The throw sound plays on tick 0 and the reverb on tick 9.
        if (t == 0) sound(level, caster.position(), BleachSounds.TIBURON_TRIDENT, 1.0f, 1.0f);
        if (t == 9) sound(level, caster.position(), BleachSounds.TIBURON_REVERB, 0.82f, 1.0f);
        // At tick 11 the blade leaves, and the aim and frame are taken again from the caster's
        // current state.
        if (t == 11) {
            run.origin = caster.position();
            LivingEntity aim;
            if (run.npc) {
                // An NPC keeps its old yaw when its target is gone or no longer valid.
                aim = living(level, run.targetId);
                if (aim != null && !valid(caster, aim)) aim = null;
                if (aim != null) run.yaw = npcYaw(caster, aim);
            } else {
                run.yaw = CasterControl.yaw(caster);
                // Players pick the nearest entity in a lane 224 pixels long, which is 14 blocks,
                // or 9.8 blocks for vasto.
                aim = laneTarget((ServerPlayer) caster, 224 * run.scale / 16.0);
            }
            Vec3 feet = aim != null ? aim.position()
                    : run.origin.add(ahead(run.yaw).scale(224 * run.scale / 16.0));
            cue(caster, TiburonMovePayload.aim(caster.getId(), run.castId, run.move,
                    level.getGameTime(), run.origin, run.yaw, feet, aim == null ? -1 : aim.getId(), 0));
            // The caster is bound for the rest of the clip, 19 − 11 = 8 ticks.
            if (run.npc) npcFace(caster, run.yaw, CLIP_TICKS[2] - 11);
            else CasterControl.plant(caster, CLIP_TICKS[2] - 11, "tiburon_trident");
        }
        // No blade exists through tick 11.
        if (t <= 11) return false;

        // After a blade hit, the run turns into the water wall phase.
        if (run.waveFrom != null) return tridentWave(level, caster, run, t);

        // Sweep the blade in quarter-tick steps over its seven-tick flight.
        double flyT = 7.0;
        // u counts ticks since launch. At t = 12 the quarter steps sample s = 11.25, 11.5, 11.75
        // and 12, and s never passes 18, the end of the seven-tick flight.
        double u = t - 11;
        for (int q = 1; q <= 4; q++) {
            double s = 11 + Math.min(flyT, u - 1 + q / 4.0);
            List<double[]> pts = TiburonMoveMath.tridentFlight(s, run.scale);
            // A missing or too-short path ends the run.
            if (pts == null || pts.size() < 2) return true;
            // The blade grows linearly from 1× to 1.45× over its flight.
            double grow = 1.0 + (1.45 - 1.0)
                    * Math.clamp((s - 11) / flyT, 0.0, 1.0);
            // The middle sample of the path stands in as the blade's centre.
            Vec3 centre = run.world(pts.get(pts.size() / 2));
            // A wall between the previous and current centre ends the flight in a burst.
            if (run.crescentAt != null) {
                // A wall between the last centre and this one bursts the blade at the wall.
                BlockHitResult wall = level.clip(new ClipContext(run.crescentAt, centre,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                if (wall.getType() == HitResult.Type.BLOCK)
                    return tridentBurst(level, caster, run, wall.getLocation());
            }
            // This centre is the start of the next wall check.
            run.crescentAt = centre;
            // Nearest entity within half a blade of the swept polyline.
            double half = 0.87 / 2.0 * BLADE_LEN * grow * run.scale;
            // The box covers every path point, padded by half the blade plus 2 blocks.
            double x0 = centre.x, y0 = centre.y, z0 = centre.z, x1 = x0, y1 = y0, z1 = z0;
            for (double[] point : pts) {
                Vec3 w = run.world(point);
                x0 = Math.min(x0, w.x); y0 = Math.min(y0, w.y); z0 = Math.min(z0, w.z);
                x1 = Math.max(x1, w.x); y1 = Math.max(y1, w.y); z1 = Math.max(z1, w.z);
            }
            AABB box = new AABB(x0, y0, z0, x1, y1, z1).inflate(half / 16.0 + 2.0);
            LivingEntity victim = null;
            double bestD = Double.MAX_VALUE;
            // Only entities that valid accepts are tested against the blade.
            for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, box,
                    candidate -> valid(caster, candidate))) {
                // Entity padding in pixels: half its width plus 3.
                double radius = entity.getBbWidth() * 0.5 * 16.0 + 3.0;
                // Tests the entity at 10%, 50% and 90% of its height against the blade.
                for (double h : new double[]{0.1, 0.5, 0.9}) {
                    double[] lp = run.frame(entity.position().add(0, entity.getBbHeight() * h, 0));
                    double d = TiburonMoveMath.len(TiburonMoveMath.sub(lp, nearestOnPolyline(pts, lp)));
                    // Over all entities and sample heights, the one nearest the path within reach
                    // becomes the victim.
                    if (d < half + radius && d < bestD) {
                        bestD = d;
                        victim = entity;
                    }
                }
            }
            // The first substep with a victim turns the run into the wave phase.
            if (victim != null) return tridentCut(level, caster, run, victim, t);
            // flight over without a hit
            if (s >= 11.0 + flyT) return tridentBurst(level, caster, run, centre);
        }
        // The blade is still flying, so the move goes on next tick.
        return false;
    }

    /** A blade hit: damage, then a water wall starts 128 pixels beyond the victim. */
    private static boolean tridentCut(ServerLevel level, LivingEntity caster, Run run,
                                      LivingEntity victim, int t) {
        // The blade stops here; the wave takes over on later ticks.
        run.burst = true;
        cue(caster, TiburonMovePayload.hit(caster.getId(), run.castId, run.move,
                level.getGameTime(), victim.position(), victim.getId()));
        // The impact sound plays only if the damage landed, but the splash plays either way.
        if (hurt(level, caster, run, victim, Z_DAMAGE))
            sound(level, victim.position(), BleachSounds.TIBURON_LA_GOTA_IMPACT, 0.8f, 0.96f);
        TiburonWater.splash(level, caster, victim.position(), W_CUT, run.castId, null);

        double[] local = run.frame(victim.position());
        // The wave starts 128 pixels further along the blade's −z travel than the victim, in the
        // frame.
        run.waveFrom = new double[]{local[0], local[1], local[2] - 128.0};
        // The wave begins on the next tick.
        run.waveStart = t + (int) Math.round(1.0);
        // Returns false to keep the run alive for the wave.
        return false;
    }

    /** The blade hit a wall or ran out of flight: a splash and the move ends. */
    private static boolean tridentBurst(ServerLevel level, LivingEntity caster, Run run, Vec3 at) {
        run.burst = true;
        cue(caster, TiburonMovePayload.hit(caster.getId(), run.castId, run.move,
                level.getGameTime(), at, -1));
        TiburonWater.splash(level, caster, at, W_BURST, run.castId, null);
        // A burst always ends the run.
        return true;
    }

    /**
     * The water wall that follows a Trident cut: it strikes each entity once,
     * stuns it and shoves it; when the wall has flown it crashes and the move
     * ends once every shove has settled.
     */
    private static boolean tridentWave(ServerLevel level, LivingEntity caster, Run run, int t) {
        double[] origin = run.waveFrom;
        // u counts ticks since the wave started; nothing happens before that.
        int u = t - run.waveStart;
        if (u < 0) return false;
        if (u == 0)
            sound(level, run.world(new double[]{origin[0], origin[1], origin[2]}),
                    BleachSounds.TIBURON_TSUNAMI_RUSH, 0.9f, 1.35f);

        // The wall shapes now and one tick earlier. Their z gap is the distance swept this tick.
        TiburonMoveMath.Trident.Wall s = TiburonMoveMath.Trident.wall(u);
        TiburonMoveMath.Trident.Wall prev = TiburonMoveMath.Trident.wall(Math.max(0, u - 1));
        // The wall has arrived once u is more than half a tick past its flight time.
        boolean arrived = u > s.fly() + 0.5;

        if (arrived) {
            // The crash sound and splash play once, 170 pixels along the wall's own axis.
            if (!run.waveCrashed) {
                Vec3 crash = run.world(TiburonMoveMath.Trident.toCast(origin, new double[]{0, 0, -170.0}));
                sound(level, crash, BleachSounds.TIBURON_TSUNAMI_CRASH_FAR, 1.4f, 1.15f);
                TiburonWater.splash(level, caster, crash, W_WAVE_CRASH, run.castId * 31L + 1L, null);
            }
            run.waveCrashed = true;
            // After arrival the run only finishes the shoves, ending when none are left.
            return shove(level, run, t);
        }
        double hw = s.w() / 2.0;
        double swept = prev.z() - s.z(); // distance the wall moved this tick
        // Corners, in wall space, of the band from just ahead of the current crest to behind last
        // tick's crest. It is widened 16 pixels each side and reaches 67.2 pixels up.
        double[][] hullCorners = {
                {-hw - 16.0, -16.0, s.z() - 24.0}, {hw + 16.0, 67.2, prev.z() + 12.0 + 24.0},
                {hw + 16.0, -16.0, s.z() - 24.0}, {-hw - 16.0, 67.2, prev.z() + 12.0 + 24.0}};
        // The four corners are mapped to world space and bounded, so entities are queried in one
        // box.
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (double[] point : hullCorners) {
            Vec3 vertex = run.world(TiburonMoveMath.Trident.toCast(origin, point));
            x0 = Math.min(x0, vertex.x); y0 = Math.min(y0, vertex.y); z0 = Math.min(z0, vertex.z);
            x1 = Math.max(x1, vertex.x); y1 = Math.max(y1, vertex.y); z1 = Math.max(z1, vertex.z);
        }
        // Shoves go along the frame's +z, the opposite way to the blade's −z travel.
        Vec3 home = horizontal(run.world(new double[]{0, 0, 16.0}).subtract(run.world(new double[]{0, 0, 0}))).normalize();
        for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, new AABB(x0, y0, z0, x1, y1, z1),
                candidate -> valid(caster, candidate))) {
            if (run.struck.contains(entity.getUUID())) continue;
            // The entity's position in the wall's own space, in pixels.
            double[] p = TiburonMoveMath.Trident.toWall(origin, run.frame(entity.position()));
            double radius = entity.getBbWidth() * 0.5 * 16.0 + 3.0;
            // Entities beyond the wall's half width plus their padding are skipped.
            if (Math.abs(p[0]) > hw + radius) continue;
            // The crest position is sampled at the entity's x, clamped to the wall's edges.
            double crest = s.zAt(Math.max(-hw, Math.min(hw, p[0])));
            if (p[2] < crest - radius) continue;                       // wall not there yet
            if (p[2] > crest + 12 + radius + swept) continue;          // wall already past
            // Skips entities more than 8 pixels above the wall's height there, or more than 24
            // pixels below its base.
            if (p[1] > s.hAt(p[0]) + 8 || p[1] < -24) continue;
            // Marked struck before the damage, so an entity the damage did not reach is not tried
            // again.
            run.struck.add(entity.getUUID());
            if (hurt(level, caster, run, entity, Z_WAVE_DAMAGE)) {
                sound(level, entity.position(), BleachSounds.TIBURON_LA_GOTA_IMPACT, 0.8f, 1.05f);
                TiburonWater.splash(level, caster, entity.position(), W_WAVE_HIT,
                        run.castId * 31L + entity.getId(), null);
                // The shove is recorded from where the entity stands now, with the home direction.
                run.shoved.put(entity.getUUID(), new double[]{t, entity.getX(), entity.getY(), entity.getZ(), home.x, home.z});
                // The stun is 10 ticks plus the scaled wave stun: 30 ticks, or 22 for vasto.
                CombatControlService.applyHardCc(caster, entity, 10 + stunOf(run, Z_WAVE_STUN), true, "tiburon_trident_wave");
            }
        }

        // arrived is false on this path, so the run goes on. The end comes from the arrival branch
        // once the shoves settle.
        return shove(level, run, t) && arrived;
    }

    /** Moves every shoved entity along its eased ten-tick path; true once none remain. */
    private static boolean shove(ServerLevel level, Run run, int t) {
        boolean done = true;
        Iterator<Map.Entry<UUID, double[]>> it = run.shoved.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, double[]> entry = it.next();
            double[] s = entry.getValue();
            // k goes from 0 to 1 over the ten ticks after the shove starts.
            double k = (t - s[0]) / 10.0;
            LivingEntity entity = living(level, entry.getKey());
            // Entities that are gone or past ten ticks are dropped, and a living one has its fall
            // distance cleared.
            if (entity == null || k > 1.0) {
                if (entity != null) entity.resetFallDistance();
                it.remove();
                continue;
            }
            done = false;
            // An ease-out cubic over 4 blocks with a sine hop peaking at 0.625 blocks. At k = 0.5
            // the entity is 3.5 blocks along and 0.625 up.
            double d = 4.0 * (1.0 - Math.pow(1.0 - k, 3.0));
            double up = 0.625 * Math.sin(Math.PI * k);
            Vec3 to = new Vec3(s[1] + s[4] * d, s[2] + up, s[3] + s[5] * d);
            // A colliding step is skipped; the next tick aims at the next point of the path.
            if (level.noCollision(entity, entity.getBoundingBox().move(to.subtract(entity.position()))))
                place(level, entity, to);
        }
        // True only when the map is empty.
        return done;
    }

    private static double[] nearestOnPolyline(List<double[]> pts, double[] p) {
        double[] best = pts.get(0);
        double bestD = Double.MAX_VALUE;
        // Each segment is projected onto and clamped. A segment of zero length falls back to its
        // start point, and a single-point list returns that point.
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] a = pts.get(i);
            double[] ab = TiburonMoveMath.sub(pts.get(i + 1), a);
            double l2 = TiburonMoveMath.dot(ab, ab);
            double f = l2 < 1.0e-9 ? 0 : Math.clamp(TiburonMoveMath.dot(TiburonMoveMath.sub(p, a), ab) / l2, 0.0, 1.0);
            double[] q = TiburonMoveMath.add(a, TiburonMoveMath.mul(ab, f));
            double d = TiburonMoveMath.len(TiburonMoveMath.sub(p, q));
            if (d < bestD) {
                bestD = d;
                best = q;
            }
        }
        return best;
    }

    // ───────────────────────────── damage interrupts ─────────────────────────────

    /** Damage taken in the first ticks of Trident interrupts it. */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage to entities that are not players goes to the NPC path.
        if (event != null && !(event.getEntity() instanceof ServerPlayer)) {
            onNpcIncomingDamage(event);
            return;
        }
        if (event == null || event.getAmount() <= 0.0f) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        // The iterator is used so matching runs can be removed during the loop.
        java.util.Iterator<Run> it = RUNS.iterator();
        while (it.hasNext()) {
            Run run = it.next();
            if (run.move != 2 || !run.caster.equals(player.getUUID())) continue;
            // Only the first 10 ticks count, before the blade leaves at tick 11.
            if (level.getGameTime() - run.startTick > Z_CANCEL_TO) continue;
            it.remove();
            // The player's Trident is removed directly, without going through abort.
            cue(player, TiburonMovePayload.end(player.getId(), run.castId, run.move, level.getGameTime()));
            // Clears the ability lock that start set, so the player can act again at once.
            CombatControlService.clearAbilityLock(player);
            CasterControl.release(player);
            // An empty clip name with zero ticks stops the Trident animation on clients.
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                    player, "", 0, false, 1.0f);
            sendActionBar(player, "Tiburon Z was interrupted.");
        }
    }

    /** NPC version: an unarmored hit in the first ticks of Trident interrupts it. */
    private static void onNpcIncomingDamage(LivingIncomingDamageEvent event) {
        // A hit used up by the NPC's release does nothing here.
        if (TiburonNpc.absorbReleaseHit(event)) return;
        // Canceled or non-positive damage does not interrupt.
        if (RUNS.isEmpty() || event.isCanceled() || event.getAmount() <= 0.0f) return;
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (Run run : java.util.List.copyOf(RUNS)) {
            if (!run.npc || run.cut || run.move != 2
                    || !run.caster.equals(entity.getUUID())) continue;
            if (level.getGameTime() - run.startTick > Z_CANCEL_TO) continue;
            // Armored NPCs keep casting through the hit.
            if (CombatArmorService.hasAnyArmor(entity)) continue;
            // Like the player path, the run is removed without going through abort.
            RUNS.remove(run);
            cue(entity, TiburonMovePayload.end(entity.getId(), run.castId, run.move, level.getGameTime()));
            npcFace(entity, entity.getYRot(), 0);
            KendoCaster.playClip(entity, "", 0);
        }
    }

    /**
     * Cancels the fall damage of an entity a move let go of, once and only
     * while its guard has not run out.
     */
    public static void onLivingFall(LivingFallEvent event) {
        if (event == null || NO_FALL_UNTIL.isEmpty()) return;
        Long until = NO_FALL_UNTIL.get(event.getEntity().getUUID());
        if (until == null) return;
        // The guard is checked against the entity's own level clock.
        if (event.getEntity().level().getGameTime() <= until) {
            event.setDistance(0.0);
            event.setDamageMultiplier(0.0f);
        }
        // The entry is removed either way, so only the first fall after a let-go is covered.
        NO_FALL_UNTIL.remove(event.getEntity().getUUID());
    }

    /**
     * The lock is removed even when expired. A catch at game time 1000 gives a lock usable through
     * game time 1060.
     */
    private static Lock consumeLock(LivingEntity player) {
        Lock lock = LOCKS.remove(player.getUUID());
        return lock != null && lock.until >= player.level().getGameTime() ? lock : null;
    }

    // ───────────────────────────── tsunami ─────────────────────────────

    /** An entity the wave picked up, in the caster's frame. */
    private static final class Carried {
        final UUID id;
        final double x;
        final double y;
        final double z;
        /**
         * The run tick of the catch and of the crash. The entity rides the wave until the crash
         * and then falls.
         */
        final double caught;
        final double crash;
        /**
         * Set once tsunami releases the entity or finds it gone; letGo then skips it.
         */
        boolean dropped;

        Carried(UUID id, double[] at, double caught, double crash) {
            this.id = id;
            this.x = at[0];
            this.y = at[1];
            this.z = at[2];
            this.caught = caught;
            this.crash = crash;
        }
    }

    /** Frame position of a carried entity: lifted onto the wave, then falling after the crash. */
    private static double[] carriedAt(Carried c, double t) {
        // Wave time stops at the crash, so the entity's spot on the wave freezes there.
        double held = Math.min(t, c.crash);
        TiburonMoveMath.Tsunami.Wave w = TiburonMoveMath.Tsunami.at(c.x, held);
        // z never passes the crest plus 8 pixels, so the entity is pulled along with the wave
        // front.
        double z = Math.min(c.z, w.z() + 8.0);
        // A smoothstep lift over the 3 ticks after the catch, up to the wave's height plus 2
        // pixels.
        double s = Math.max(0.0, Math.min(1.0, (held - c.caught) / 3.0));
        // After the crash the entity drops 12.8 pixels a tick plus 0.8 t². Two ticks after, that
        // is 28.8 pixels, never below its catch height.
        double fall = Math.max(0.0, t - c.crash);
        return new double[]{c.x,
                c.y + Math.max(0.0, (w.h() + 2.0) * s * s * (3.0 - 2.0 * s) - 12.8 * fall - 0.8 * fall * fall), z};
    }

    private static boolean tsunami(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The rise sound is placed 112 pixels along +z in the frame.
        if (t == G_RISE)
            sound(level, run.world(new double[]{0, 0, 112.0}), BleachSounds.TIBURON_TSUNAMI_RISE, 1.0f, 1.0f);
        if (t == G_RUSH)
            sound(level, caster.position(), BleachSounds.TIBURON_TSUNAMI_RUSH, 1.0f, 1.0f);

        // Each lobe crashes at its own tick; the centre lobe also breaks one tick later.
        int side = 0, formation = 0;
        for (double[] lobe : TiburonMoveMath.Tsunami.LOBES) {
            // The lobe index varies each lobe's crater and splash seeds.
            int index = formation++;
            // The centre lobe is the one whose lobe[4] offset is zero. Side lobes take the
            // G_CRASH_FAR ticks in order.
            boolean centre = lobe[4] == 0.0;
            int crash = centre ? G_CRASH : G_CRASH_FAR[Math.min(side++, G_CRASH_FAR.length - 1)];
            if (t == crash) {
                // The crash spot is a point on the lobe's lip at wave time 38 plus its offset.
                double[] where = new double[]{lobe[0], 0,
                        TiburonMoveMath.Tsunami.lip(TiburonMoveMath.Tsunami.at(lobe[0], 38.0 + lobe[4]), 9)
                                .out()[9][1]};
                sound(level, run.world(where), centre ? BleachSounds.TIBURON_TSUNAMI_CRASH
                        : BleachSounds.TIBURON_TSUNAMI_CRASH_FAR, 2.0f, 1.0f);
                // Terrain breaks only where ground was found; otherwise the splash plays at the
                // spot itself.
                Vec3 floor = groundAt(level, run.world(where));
                CombatTerrainDestructionService.Result crater = floor == null ? null
                        : MoveDestruction.crater(level, caster, "tiburon_tsunami", run.startTick * 64L + index, floor,
                        centre ? 5.0 : 4.0, centre ? 2 : 1, 0);
                TiburonWater.splash(level, caster, floor != null ? floor : run.world(where),
                        centre ? W_PLUNGE : W_PLUNGE_SIDE, run.castId * 31L + index, crater);
            }
            // The centre lobe breaks once more one tick later, 9 wave ticks further on.
            if (centre && t == G_BREAK) {
                double[] where = {lobe[0], 0, TiburonMoveMath.Tsunami.at(lobe[0], 38.0 + lobe[4] + 9.0).z()};
                sound(level, run.world(where), BleachSounds.TIBURON_TSUNAMI_BREAK, 2.0f, 1.0f);
                Vec3 floor = groundAt(level, run.world(where));
                CombatTerrainDestructionService.Result crater = floor == null ? null
                        : MoveDestruction.crater(level, caster, "tiburon_tsunami", run.startTick * 64L + 16L, floor,
                        3.0, 1, 0);
                TiburonWater.splash(level, caster, floor != null ? floor : run.world(where), W_BREAK,
                        run.castId * 31L + 16L, crater);
            }
        }
        // Nothing is caught or carried through tick 32.
        if (t <= 32) return false;
        // Entities are picked up only from tick 33 to tick 55; the carrying below runs every tick
        // after tick 32.
        if (t <= 55) {
            // Pick up entities the wave front reaches.
            double zFront = Double.MAX_VALUE, zBack = -Double.MAX_VALUE;
            // Nine samples across −120..120 pixels bound the front and back of the wave's band.
            for (double x = -120.0; x <= 120.0; x += 30.0) {
                TiburonMoveMath.Tsunami.Wave w = TiburonMoveMath.Tsunami.at(x, t);
                zFront = Math.min(zFront, w.z() - 30.0);
                zBack = Math.max(zBack, w.z() + w.h() * 1.7 + 24.0);
            }
            // The wave spans 120 pixels, 7.5 blocks, on each side of the frame's centre line.
            double hw = 120.0;
            Vec3 a = run.world(new double[]{-hw, -16.0, zFront});
            Vec3 b = run.world(new double[]{hw, 160.0, zBack});
            Vec3 c = run.world(new double[]{hw, -16.0, zFront});
            Vec3 d = run.world(new double[]{-hw, 160.0, zBack});
            // The box is built from the four world corners, because the frame may be turned any
            // way.
            AABB box = new AABB(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)), Math.min(a.y, b.y),
                    Math.min(Math.min(a.z, b.z), Math.min(c.z, d.z)),
                    Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)), Math.max(a.y, b.y),
                    Math.max(Math.max(a.z, b.z), Math.max(c.z, d.z)));
            for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, box,
                    candidate -> valid(caster, candidate))) {
                // Each entity is caught at most once per run.
                if (run.carried.containsKey(entity.getUUID())) continue;
                double[] p = run.frame(entity.position());
                TiburonMoveMath.Tsunami.Wave w = TiburonMoveMath.Tsunami.at(p[0], t);
                // Skips entities outside the width, where the wave is below 12 pixels, outside the
                // band, above the crest plus 8, or more than 24 pixels below the base.
                if (Math.abs(p[0]) > hw || w.h() < 12.0 || p[2] < w.z() - 6.0
                        || p[2] > w.z() + w.h() * 1.7 + 24.0 || p[1] > w.h() + 8.0 || p[1] < -24.0) continue;
                // The crash follows the nearest lobe, at 38 + offset + 9 + 2, and is at least two
                // ticks after the catch. For the centre lobe, a catch at 40 crashes at 49.
                double crash = Math.max(t + 2,
                        38.0 + TiburonMoveMath.Tsunami.LOBES[TiburonMoveMath.Tsunami.lobeNear(p[0])][4] + 9.0 + 2.0);
                // The catch stores the entity's frame position and the catch tick.
                Carried taken = new Carried(entity.getUUID(), p, t, crash);
                run.carried.put(entity.getUUID(), taken);
                // Tsunami damage is dealt without the run, so no variant scaling applies.
                hurt(level, caster, entity, G_DAMAGE);
                // The stun lasts until the crash plus one tick: a catch at 40 with a crash at 49
                // gives 10 ticks.
                CombatControlService.applyHardCc(caster, entity, (int) Math.ceil(crash - t) + 1, true, "tiburon_tsunami");
                // The first catch becomes the lock La Gota can follow up on.
                if (run.carried.size() == 1)
                    LOCKS.put(caster.getUUID(), new Lock(entity.getUUID(), level.getGameTime() + G_LOCK_WINDOW_TICKS));
            }
        }
        // Moves every carried entity along its scripted frame path, or drops it.
        for (Carried c : run.carried.values()) {
            if (c.dropped) continue;
            LivingEntity entity = living(level, c.id);
            // Entities that are gone are marked dropped, so later ticks and letGo skip them.
            if (entity == null) {
                c.dropped = true;
                continue;
            }
            // Until the crash, the entity is placed on the path. A blocked step holds it still
            // with no fall build-up.
            if (t <= c.crash) {
                Vec3 to = run.world(carriedAt(c, t));
                if (level.noCollision(entity, entity.getBoundingBox().move(to.subtract(entity.position())))) {
                    place(level, entity, to);
                    continue;
                }
                entity.setDeltaMovement(Vec3.ZERO);
                entity.resetFallDistance();
                continue;
            }
            // After the crash, the entity is freed, pushed down at 0.8 a tick and guarded against
            // fall damage.
            c.dropped = true;
            CombatControlService.clearType(entity, CombatControlType.HARD_CC);
            entity.setDeltaMovement(0.0, -0.8, 0.0);
            entity.hurtMarked = true;
            NO_FALL_UNTIL.merge(entity.getUUID(), level.getGameTime() + G_FALL_GUARD, Math::max);
        }
        // Tsunami ends only through life(), at tick 87.
        return false;
    }

    // ───────────────────────────── cascada ─────────────────────────────

    private static boolean cascada(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The impact comes at tick 12; until then only the cast sound plays.
        if (t == 0) sound(level, caster.position(), BleachSounds.TIBURON_CASCADA, 1.0f, 1.0f);
        if (t < 12) return false;
        // The pillar centre is the aim point fixed at cast, kept both in world and in frame form.
        Vec3 c = run.target;
        double[] cLocal = run.frame(c);
        if (t == 12) {
            // Impact: crater, splash, and every entity in the cylinder is damaged and caught.
            sound(level, c, BleachSounds.TIBURON_CASCADA_IMPACT, 1.0f, 1.0f);
            Vec3 floor = groundAt(level, c);
            CombatTerrainDestructionService.Result crater = floor == null ? null
                    : MoveDestruction.crater(level, caster, "tiburon_cascada",
                    run.startTick * 64L, floor, 6.0 * run.scale, 3);
            TiburonWater.splash(level, caster, floor != null ? floor : c, W_CASCADA * run.scale, run.castId, crater);
            // The radius is 128 pixels, 8 blocks, or 5.6 for vasto. The box's ±10.5 block height
            // is not scaled.
            double radius = 128.0 * run.scale / 16.0;
            AABB box = new AABB(c, c).inflate(radius, R_HEIGHT, radius);
            for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, box,
                    candidate -> valid(caster, candidate))) {
                // Multipart entities count if any part meets the cylinder. Others count by the
                // horizontal distance of their feet.
                boolean inside = CombatGeometry.multipart(entity)
                        ? CombatGeometry.regions(entity).stream()
                                .anyMatch(region -> region.intersectsCylinder(c, radius, box.minY, box.maxY))
                        : horizontal(entity.position().subtract(c)).lengthSqr() <= radius * radius;
                // Only entities that were damaged and are still alive are caught.
                if (inside && hurt(level, caster, run, entity, R_DAMAGE) && entity.isAlive()) {
                    double[] off = TiburonMoveMath.sub(run.frame(entity.position()), cLocal);
                    // Victims within 8 pixels of the centre start at angle 0; others keep their
                    // own bearing.
                    double phase = Math.hypot(off[0], off[2]) < 8 ? 0 : Math.atan2(off[2], off[0]);
                    run.victims.add(new Victim(entity.getUUID(), entity.position(), phase));
                    // A 12-tick hard CC that the orbit loop refreshes.
                    CombatControlService.applyHardCc(caster, entity, 12, true, "tiburon_cascada_control");
                }
            }
        }
        // The pillar ends at cascadaEnd: 112, or 72 for vasto.
        if (t >= run.cascadaEnd) return true;

        // Victims are pulled in over R_PULL ticks onto a bobbing orbit around the pillar.
        int u = t - 12;
        // Victims move linearly from their start toward the orbit. At u = 9 they are halfway
        // there.
        double pull = Math.min(1.0, u / (double) R_PULL);
        // The orbit radius swings between 0.57 and 1.13 blocks, scaled.
        double ring = (0.85 + 0.28 * Math.sin(0.32 * u)) * 16.0 * run.scale;
        // Two sines make the bob, and a hump lifts victims most halfway through the pillar.
        double lift = (1.25 + 1.25 * Math.sin(0.34 * u) + 0.55 * Math.sin(0.17 * u)
                + 3.35 * Math.sin(Math.PI * Math.min(u, run.cascadaEnd - 12) / (run.cascadaEnd - 12))) * 16.0 * run.scale;
        Iterator<Victim> it = run.victims.iterator();
        while (it.hasNext()) {
            Victim v = it.next();
            LivingEntity entity = living(level, v.id);
            if (entity == null) {
                it.remove();
                continue;
            }
            // The orbit turns 0.42 radians a tick, from each victim's own starting angle.
            double angle = 0.42 * u + v.phase;
            Vec3 full = run.world(TiburonMoveMath.add(cLocal,
                    new double[]{ring * Math.cos(angle), lift, ring * Math.sin(angle)}));
            // place clears motion and fall distance each tick.
            place(level, entity, v.start.lerp(full, pull));
            // A refresh every 8 ticks keeps the 12-tick CC running without a gap.
            if (u % 8 == 0) CombatControlService.applyHardCc(caster, entity, 12, true, "tiburon_cascada_control");
        }
        return false;
    }

    // ───────────────────────────── targeting & math ─────────────────────────────

    /** Nearest contact along a swept segment: a block or an entity padded by the radius. */
    private record Contact(Vec3 at, LivingEntity entity) {}

    private static Contact sweep(ServerLevel level, LivingEntity caster, Vec3 a, Vec3 b, double radius) {
        // The block contact is found first, and an entity closer to a wins over it.
        Contact best = null; double bestD = Double.MAX_VALUE;
        BlockHitResult block = level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        if (block.getType() == HitResult.Type.BLOCK) { best = new Contact(block.getLocation(), null); bestD = a.distanceToSqr(block.getLocation()); }
        // The query box covers the segment plus the radius and one extra block.
        AABB box = new AABB(a, b).inflate(radius + 1.0);
        for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, box, e -> valid(caster, e))) {
            // A plain entity whose padded box already holds the start point is hit at a. Multipart
            // entities and other plain entities use CombatGeometry.clip.
            Vec3 at = !CombatGeometry.multipart(entity) && entity.getBoundingBox().inflate(radius).contains(a)
                    ? a
                    : CombatGeometry.clip(entity, a, b, radius).orElse(null);
            if (at == null) continue;
            double d = a.distanceToSqr(at);
            if (d < bestD) { bestD = d; best = new Contact(at, entity); }
        }
        // Null when neither a block nor an entity lies on the segment.
        return best;
    }

    private static Vec3 rayFeet(LivingEntity player, double range, double y16) {
        // Casts from the eyes along the look, normalized, falling back to +z.
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 ray = eye.add(safeLook(player).scale(range));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, ray,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 at = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : ray;
        // y16 is in pixels; 15 puts the point 15/16 block below the hit.
        return at.subtract(0, y16 / 16.0, 0);
    }

    private static LivingEntity laneTarget(ServerPlayer player, double range) {
        ServerLevel level = player.level();
        // The lane runs along the horizontal yaw, starting one block above the feet.
        Vec3 lane = ahead(CasterControl.yaw(player));
        Vec3 start = player.position().add(0, 1, 0), end = start.add(lane.scale(range));
        LivingEntity best = null; double bestAlong = Double.MAX_VALUE;
        for (LivingEntity entity : CombatGeometry.livingEntities(level, player,
                new AABB(start, end).inflate(2.5), e -> valid(player, e))) {
            Vec3 c = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
            double along = c.subtract(start).dot(lane);
            // The entity's mid-height must lie between the start and the lane's end.
            if (along < 0 || along > range) continue;
            // The allowance from the lane is 2 blocks plus half the entity's width.
            if (c.distanceTo(start.add(lane.scale(along))) > 2.0 + entity.getBbWidth() * 0.5) continue;
            // The nearest entity along the lane that can be seen from the eyes wins.
            if (CombatGeometry.visible(level, player, player.getEyePosition(1.0f), c) && along < bestAlong) {
                bestAlong = along; best = entity;
            }
        }
        return best;
    }

    /** Closest entity on the crosshair line with no block in between. */
    private static LivingEntity strictCrosshairTarget(ServerPlayer caster, double range, double radius) {
        ServerLevel level = caster.level();
        Vec3 eye = caster.getEyePosition(1.0f), look = safeLook(caster);
        Vec3 end = eye.add(look.scale(range));
        AABB lane = new AABB(eye, end).inflate(radius, radius, radius);
        LivingEntity best = null; double bestAlong = Double.MAX_VALUE;
        for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, lane, e -> valid(caster, e))) {
            // Multipart entities are tested at the point where the line first meets them, others
            // at their centre.
            Vec3 c = CombatGeometry.multipart(entity)
                    ? CombatGeometry.clip(entity, eye, end, radius).orElse(null)
                    : centerOf(entity);
            if (c == null) continue;
            double along = c.subtract(eye).dot(look);
            if (along < 0 || along > range) continue;
            Vec3 axis = eye.add(look.scale(along));
            // The allowance is the larger of the lane radius and half the width plus 0.4 blocks.
            double allow = Math.max(radius, entity.getBbWidth() * 0.5 + 0.4);
            if (c.distanceTo(axis) > allow) continue;
            // Any block between the eyes and the point rules the entity out.
            BlockHitResult block = level.clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster));
            if (block.getType() == HitResult.Type.MISS && along < bestAlong) { bestAlong = along; best = entity; }
        }
        return best;
    }

    /**
     * Null for an unknown id, a non-living entity, or a dead one.
     */
    private static LivingEntity living(ServerLevel level, UUID id) {
        if (id == null) return null;
        Entity entity = level.getEntity(id);
        return entity instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    /**
     * Excludes the caster, dead entities, spectators, marker armor stands, teammates, creative
     * players and any entity KendoCaster forbids an NPC to hit.
     */
    private static boolean valid(LivingEntity caster, LivingEntity entity) {
        return entity != null && entity != caster && entity.isAlive() && !entity.isSpectator()
                && !(entity instanceof ArmorStand marker && marker.isMarker())
                && !ExplodeUtils.isSameTeamOrSelf(caster, entity)
                && (caster instanceof ServerPlayer || KendoCaster.mayHit(caster, entity))
                && !(entity instanceof ServerPlayer victim && victim.isCreative());
    }

    private static boolean hurt(ServerLevel level, LivingEntity caster, Run run,
                                LivingEntity target, float damage) {
        // Vasto variants scale their damage and credit the hit to vasto evolution.
        if (run.variant != null && caster instanceof ServerPlayer player) {
            // The damage is multiplied by the variant's damage and then scaled by vasto evolution.
            damage = VastoEvolutionService
                    .scaleWaterDamage(player, (float) (damage * run.variant.damage()));
            // The hit is credited before the damage. If the damage does not land, the credit for
            // finishing the target is taken back.
            boolean credited = VastoEvolutionService.recordAbilityHit(player, target, run.variant.id());
            boolean confirmed = hurt(level, caster, target, damage);
            if (!confirmed && credited)
                VastoEvolutionService.clearAbilityFinishCredit(player, target);
            return confirmed;
        }
        // Base runs go straight to the shared damage method.
        return hurt(level, caster, target, damage);
    }

    private static boolean hurt(ServerLevel level, LivingEntity caster, LivingEntity target, float damage) {
        // Dead targets and teammates take no damage.
        if (target == null || !target.isAlive() || ExplodeUtils.isSameTeamOrSelf(caster, target))
            return false;
        if (!(caster instanceof ServerPlayer) && !KendoCaster.mayHit(caster, target))
            return false;
        // Ignore hurt immunity and keep the motion this move already set.
        target.invulnerableTime = 0;
        // The motion is saved and restored so that knockback from the damage call does not fight
        // the move's scripted paths.
        Vec3 motion = target.getDeltaMovement();
        boolean hit;
        if (caster instanceof ServerPlayer player)
            hit = target.hurtServer(level, player.damageSources().playerAttack(player), damage);
        else {
            // NPC damage is scaled and dealt with its hurt sound muted.
            float dealt = damage * damageScale(caster);
            hit = AbilityHurtSound.muted(
                    () -> target.hurtServer(level, KendoCaster.damageSource(caster), dealt));
        }
        target.setDeltaMovement(motion);
        target.hurtMarked = true;
        // A confirmed hit leaves a tag in the target's persistent data.
        if (hit) target.getPersistentData().putString("bc_last_tiburon_hit", "tiburon");
        return hit;
    }

    private static void place(ServerLevel level, LivingEntity entity, Vec3 to) {
        // Players keep their view: relative rotation flags with zero offsets.
        if (entity instanceof ServerPlayer player)
            player.teleportTo(level, to.x, to.y, to.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0f, 0f, false);
        else
            entity.teleportTo(to.x, to.y, to.z);
        // Clears motion and fall build-up, and marks the entity for syncing.
        entity.setDeltaMovement(Vec3.ZERO);
        entity.hurtMarked = true;
        entity.resetFallDistance();
    }

    /**
     * A cubic ease-out with the input clamped to 0..1: 0 gives 0, 0.5 gives 0.875, 1 gives 1.
     */
    private static double easeOut(double x) {
        return 1.0 - Math.pow(1.0 - Math.clamp(x, 0.0, 1.0), 3.0);
    }

    /**
     * Yaw 0 gives +z and yaw 90 gives −x, matching how npcYaw reads a direction.
     */
    private static Vec3 ahead(float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * Searches from two blocks above the point. Callers treat null as no floor and splash at the
     * point itself.
     */
    private static Vec3 groundAt(ServerLevel level, Vec3 around) {
        return MoveDestruction.ground(level, around.add(0, 2, 0), 8);
    }

    private static Vec3 horizontal(Vec3 vector) {
        return new Vec3(vector.x, 0, vector.z);
    }

    /**
     * The centre is at 52% of the entity's height.
     */
    private static Vec3 centerOf(LivingEntity entity) {
        return entity.position().add(0, entity.getBbHeight() * 0.52, 0);
    }

    private static Vec3 safeLook(LivingEntity entity) {
        return safeNormalize(CasterControl.look(entity), new Vec3(0, 0, 1));
    }

    /**
     * A null or near-zero vector takes the fallback. A bad fallback gives +z.
     */
    private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
        return value == null || value.lengthSqr() < 1.0e-6
                ? fallback == null || fallback.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : fallback.normalize()
                : value.normalize();
    }

    /**
     * Payloads go to every player tracking the caster, and to the caster if it is a player.
     */
    private static void cue(LivingEntity caster, TiburonMovePayload payload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
    }

    private static void sound(Level level, Vec3 at, DeferredHolder<SoundEvent, SoundEvent> sound,
                              float volume, float pitch) {
        // Unregistered sounds are skipped. Sounds play under the players category.
        if (sound != null && sound.isBound())
            level.playSound(null, at.x, at.y, at.z, sound.get(), SoundSource.PLAYERS, volume, pitch);
    }

    private static void sendActionBar(ServerPlayer player, String message) {
        // Empty messages are not shown; the true flag places the text on the action bar.
        if (player != null && message != null && !message.isEmpty())
            player.sendSystemMessage(Component.literal(message), true);
    }

    /**
     * cooldownTicks and guardTicks are zero on failure. The message is never null.
     */
    public record CastResult(boolean cast, int cooldownTicks, int guardTicks, String message) {
        public static CastResult success(int cooldownTicks, int guardTicks) {
            return new CastResult(true, cooldownTicks, guardTicks, "");
        }
        public static CastResult fail(String message) {
            return new CastResult(false, 0, 0, message == null ? "" : message);
        }
    }

    /**
     * Only the pending La Gota lock id is forgotten.
     */
    public static void forget(UUID player) {
        LAST_LOCK.remove(player);
    }

    /**
     * Drops every run of this player and undoes the state the moves may have set on them.
     */
    public static void clearRuntimeState(ServerPlayer player) {
        if (player == null) return;
        // Each run is ended on clients and lets go of its entities in the run's own dimension.
        java.util.Iterator<Run> it = RUNS.iterator();
        boolean released = false;
        while (it.hasNext()) {
            Run run = it.next();
            if (!run.caster.equals(player.getUUID())) continue;
            it.remove();
            // Control is released once at the end if any run was still inside its clip.
            released |= run.lastTick < CLIP_TICKS[run.move];
            cue(player, TiburonMovePayload.end(player.getId(), run.castId, run.move,
                    player.level().getGameTime()));
            ServerLevel level = player.level().getServer() == null
                    ? null : player.level().getServer().getLevel(run.dimension);
            letGo(level, run);
        }
        if (released) CasterControl.release(player);
        LOCKS.remove(player.getUUID());
        // Also removes the move-block flag and restores gravity, vulnerability and fall distance.
        player.getPersistentData().remove("bc_tiburon_block_moves");
        player.setNoGravity(false);
        player.setInvulnerable(false);
        player.fallDistance = 0.0;
    }
}
