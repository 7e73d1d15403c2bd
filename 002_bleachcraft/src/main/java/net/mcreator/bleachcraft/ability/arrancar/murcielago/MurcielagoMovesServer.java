/*
 * Runs the server side of the released Murcielago moves keyed c, x, z, g and r, plus the lance
 * melee swings. It validates a cast, spends Reiryoku and keeps one State per player in a
 * concurrent map keyed by UUID. Each move is a Run that holds its current Seg, which is one clip
 * play. Every server tick, stepRun moves that segment on by the ticks that have passed, fires any
 * beat it crossed, and then chains to the next segment or finishes the run. Projectiles, timed
 * knockbacks, grabs and delayed sounds sit on the State and are ticked after the run. Each visible
 * change goes to clients through cue, and event hooks clear the state on logout, death, dimension
 * change or server stop.
 */
package net.mcreator.bleachcraft.ability.arrancar.murcielago;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMoves.Clip;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMoves.Move;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.DodgeRule;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.combat.scaling.ReleaseDamage;
import net.mcreator.bleachcraft.combat.terrain.DestructionShape;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.MurcielagoMovePayload;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptationEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-authoritative Murcielago R/Z/G/C/X effects and cadence. */
@EventBusSubscriber(modid = "bleachcraft")
public final class MurcielagoMovesServer {
    /**
     * Every member is static, so no instance is ever created.
     */
    private MurcielagoMovesServer() {
    }

    /**
     * Seconds after the throw's release beat at which the next lance should reach its form beat.
     * reformStartTick computes tick(release + 0.50 - form); with the fallbacks that is 0.36 + 0.50
     * - 0.22 = 0.64 seconds into the throw clip.
     */
    public static final double REFORM_AFTER = 0.50;
    /**
     * Pick radius, in blocks, that castThrow passes to strictCrosshairTarget. A candidate's
     * distance from the look ray may also grow to its half width plus 0.4 when that is larger.
     */
    public static final double PICK = 1.00;
    public static final double LANCE_PICK = 0.35;
    public static final double THROW_CATCH = 0.80;
    /**
     * A blade hits a body only when the blade origin's height lies no more than this far below the
     * body's box bottom or above its top.
     */
    public static final double BLADE_HEIGHT_MARGIN = 0.80;
    /**
     * Horizontal distance by which the dive landing point stops short of the slam point, applied
     * through landPoint.
     */
    public static final double Z_LAND_SHORT = 0.90;
    /**
     * Vertical tolerance that slam passes to withinFlat, measured both above the slam point and
     * below it to the body's top.
     */
    public static final double SLAM_HEIGHT = 2.50;
    public static final int POP_TICKS = 3;
    /**
     * Duration in seconds of the El Gigante blast knockback. It is converted to ticks for each
     * Push.
     */
    public static final double G_KNOCK_SECONDS = 0.45;
    /**
     * Duration in seconds of the knockback push from the fourth melee step (step 3).
     */
    public static final double M1_KNOCK_SECONDS = 0.30;
    /**
     * Largest downward step in blocks per tick while gliding. stepGiantThrow also multiplies it by
     * the land beat to decide when to begin landing.
     */
    public static final double GLIDE_SPEED = 0.30;
    /**
     * Cap on glide ticks, after which recover or land is forced. It is also added to the freeze
     * and animation lengths of the throw and recover segments, so the control lock lasts through a
     * long descent.
     */
    public static final int MAX_GLIDE_TICKS = 200;
    /**
     * Blocks moved down and then back up once per 20-tick cycle while hovering or holding.
     */
    public static final double HOVER_BOB = 0.06;
    /**
     * Depth in blocks searched below a point by groundUnder and by the groundDistance ray.
     */
    public static final int GROUND_SEARCH = 48;
    /**
     * Minimum radius kept intact around the caster's feet when terrain is carved near them.
     */
    public static final double CASTER_GUARD = 1.2;
    public static final double R_HIT_HEIGHT = 2.0;
    public static final double R_SPLASH_HEIGHT = 3.0;

    /**
     * Authored offsets of three components that MurcielagoFrame.toWorld turns into world points
     * from the caster's position and segment yaw. GRAB_PALM places the grab event, STAB_HAND
     * starts the stab axis, THROW_HAND and GIANT_HAND are the lance grips, and BLADE_FROM is the
     * blade origin.
     */
    static final double[] GRAB_PALM = {-0.15, 1.30, -0.60};
    static final double[] STAB_HAND = {0.25, 1.45, -0.35};
    static final double[] THROW_HAND = {0.40, 1.75, -0.35};
    static final double[] GIANT_HAND = {0.45, 2.35, -0.20};
    static final double[] BLADE_FROM = {0.0, 1.25, -0.60};

    /**
     * SRC tags hitstun, plant control, release damage scaling and the persistent last-hit marker.
     * SRC_GRAB tags the grab's hitstun and movement lock.
     */
    private static final String SRC = "murcielago";
    private static final String SRC_GRAB = "murcielago_grab";
    /**
     * Source strings passed to terrain destruction. In the slam case of dig the string's hash also
     * seeds the crack layout.
     */
    private static final String DIG_Z = "murcielago_moon_slam";
    private static final String DIG_G = "murcielago_gigante";
    private static final String DIG_R_SLAM = "murcielago_grab_slam";
    private static final String DIG_R_STAB = "murcielago_regen_stab";
    /**
     * Id of the transient gravity modifier. A value of -1.0 with ADD_MULTIPLIED_TOTAL cancels
     * gravity while it is present.
     */
    private static final Identifier GRAVITY_HOLD = Identifier.fromNamespaceAndPath(
            "bleachcraft", "murcielago_gravity_hold");

    /**
     * Shared counter starting at 1. Each new Seg takes the next value, so the cast, event and end
     * payloads for one clip play share a cast id that no other segment uses.
     */
    private static final AtomicInteger CAST_IDS = new AtomicInteger(1);
    /**
     * At most one State per player UUID. The tick loop walks a copy of the values, so entries can
     * be removed while it runs.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /**
     * Flight kinds that tickFlights switches on: a piercing lance, a sweeping blade, or the giant
     * lance that blasts on arrival.
     */
    private static final int F_LANCE = 0;
    private static final int F_BLADE = 1;
    private static final int F_GIANT = 2;

    /**
     * When set, this receives every payload just before it is broadcast. It is volatile so that a
     * value set from another thread is seen by the server thread.
     */
    public static volatile Consumer<MurcielagoMovePayload> qaTap;

    public static boolean isImplemented(String ability) {
        return MurcielagoSkills.isMurcielagoAbility(ability);
    }

    /**
     * Returns null for an ability id that is not a Murcielago skill. Every caller treats null as
     * "nothing to do".
     */
    public static Move moveFor(String ability) {
        MurcielagoSkills.Skill skill = MurcielagoSkills.byId(ability);
        return skill == null ? null : skill.move();
    }

    public static int cooldownTicks(String ability) {
        Move move = moveFor(ability);
        return move == null ? 0 : cooldownTicks(move);
    }

    /**
     * Cooldown in ticks per move key; unknown keys give 0. The same numbers appear where cooldowns
     * start late: 360 in finish for z, 280 in lanceGone for c, and 800 in rCooldownTicks for a
     * grab.
     */
    public static int cooldownTicks(Move move) {
        if (move == null) return 0;
        return switch (move.key) {
            case 'c' -> 280;
            case 'x' -> 240;
            case 'z' -> 360;
            case 'g' -> 560;
            case 'r' -> 800;
            default -> 0;
        };
    }

    /**
     * Only Alas, the Gigante leap and the Regeneración dash put their cooldown on the press. The
     * lance's cooldown starts when it is gone, and Z's starts in finish once the whole run ends.
     */
    public static int pressCooldownTicks(Move move) {
        if (move == null) return 0;
        return switch (move) {
            case ALAS, GIGANTE_LEAP, REGEN_DASH -> cooldownTicks(move);
            default -> 0;
        };
    }

    /**
     * R's cooldown after a dash: 800 ticks when something was grabbed and 400 after a miss.
     * stepDash starts the miss value.
     */
    public static int rCooldownTicks(boolean grabbed) {
        return grabbed ? 800 : 400;
    }

    /**
     * Reiryoku charged only for moves that start a new run. Follow-ups such as a throw, a dive or
     * the giant throw return from tryUse before anything is spent.
     */
    public static double cost(Move move) {
        if (move == null) return 0;
        return switch (move) {
            case LUZ_FORM -> 16;
            case ALAS -> 14;
            case MOON_RISE -> 14;
            case GIGANTE_LEAP -> 20;
            case REGEN_DASH -> 24;
            default -> 0;
        };
    }

    /**
     * Lets a key on cooldown still be pressed for its follow-up: Z while the hover can dive, C
     * while a lance is held, and G during the hold segment. Needs an active release.
     */
    public static boolean isCooldownBypassAllowed(ServerPlayer player, String ability) {
        Move move = moveFor(ability);
        if (player == null || move == null || !released(player)) return false;
        return switch (move.key) {
            case 'z' -> diveRecastOpen(player);
            case 'c' -> lanceHeld(player);
            case 'g' -> throwRecastOpen(player);
            default -> false;
        };
    }

    /**
     * Checks run in this order: a server level, canUse, then any per-key follow-up, then the busy
     * check, the Reiryoku cost and the start of a fresh run. On success the result carries the
     * press cooldown and how many ticks the caller should treat the caster as occupied.
     */
    public static CastResult tryUse(ServerPlayer player, int slot, String ability) {
        Move first = moveFor(ability);
        if (first == null || player == null || !(player.level() instanceof ServerLevel level)
                || level.isClientSide()) {
            return CastResult.fail("");
        }
        if (!canUse(player)) return CastResult.fail("");
        State state = STATES.get(player.getUUID());
        Run busy = state == null ? null : state.run;
        long now = level.getGameTime();

        // An arm returns only when its follow-up applies. Otherwise control drops out of the
        // switch to the fresh-cast path below.
        switch (first.key) {
            case 'c' -> {
                // With a lance already formed, C throws it instead of forming a new one, but not
                // while another run is in progress.
                if (state != null && state.lance != null) {
                    if (busy != null) return CastResult.fail("");
                    return castThrow(level, player, state, slot);
                }
            }
            case 'g' -> {
                // A G press during a running G move is accepted only in the hold segment, where it
                // throws early. The guard covers the throw segment's length.
                if (busy != null && busy.key == 'g') {
                    if (busy.seg.move != Move.GIGANTE_HOLD) return CastResult.fail("");
                    gThrow(level, player, state, busy);
                    return CastResult.success(0, busy.seg.ticks);
                }
            }
            case 'z' -> {
                // A Z press during a running Z move dives only while the hover is still open:
                // hover time is left and fewer than three slams have landed.
                if (busy != null && busy.key == 'z') {
                    if (!diveOpen(busy, now)) return CastResult.fail("");
                    return dive(level, player, state, busy);
                }
            }
            default -> {}
        }
        // Any other active run blocks a fresh cast.
        if (busy != null) return CastResult.fail("");
        if (first.facts() == null) return CastResult.fail("Murcielago's move data is missing.");
        double cost = cost(first);
        // Reiryoku is spent before any state exists, so a failed spend leaves nothing behind. The
        // message casts the cost to an int, so 14 shows as "14".
        if (!AbilityUtils.spendRei(player, cost)) {
            sendActionBar(player, "Murcielago needs " + (int) cost + " Reiryoku.");
            return CastResult.fail("");
        }

        // state() creates a fresh State when none exists or when the stored one belongs to another
        // dimension.
        state = state(player);
        // Drops any melee clip so stepM1 stops moving the caster once a move starts.
        state.m1 = null;
        Run run = new Run(first.key, slot);
        state.run = run;
        float yaw = CasterControl.yaw(player);
        int guard;
        // Each move starts its first segment and guards for that segment's length. REGEN_DASH adds
        // the miss clip's ticks, so the guard also covers a whiffed dash.
        switch (first) {
            case LUZ_FORM -> {
                startSeg(level, player, run, Move.LUZ_FORM, yaw, null, -1);
                guard = run.seg.ticks;
            }
            case ALAS -> {
                startSeg(level, player, run, Move.ALAS, yaw, null, -1);
                guard = run.seg.ticks;
            }
            case MOON_RISE -> {
                // Rise and leap lift the caster, so gravity is cancelled and fall damage is
                // suppressed until the run ends and the caster is on the ground.
                holdUp(player, state, true);
                state.noFall = true;
                startSeg(level, player, run, Move.MOON_RISE, yaw, null, -1);
                guard = run.seg.ticks;
            }
            case GIGANTE_LEAP -> {
                holdUp(player, state, true);
                state.noFall = true;
                startSeg(level, player, run, Move.GIGANTE_LEAP, yaw, null, -1);
                guard = run.seg.ticks;
            }
            case REGEN_DASH -> {
                run.dashFrom = player.position();
                startSeg(level, player, run, Move.REGEN_DASH, yaw, null, -1);
                guard = run.seg.ticks + Move.REGEN_MISS.facts().ticks();
            }
            default -> {
                // Any other move clears the run just installed and fails, so nothing stays stuck
                // busy.
                state.run = null;
                return CastResult.fail("");
            }
        }
        // Processes tick 0 right away, since t = 0 is greater than the new segment's lastT of -1.
        // Effects due on the first tick happen on the press rather than one server tick later.
        stepRun(level, player, state, now);
        return CastResult.success(pressCooldownTicks(first), Math.max(1, guard));
    }

    public static boolean lanceHeld(ServerPlayer player) {
        State state = player == null ? null : STATES.get(player.getUUID());
        return state != null && state.lance != null;
    }

    /**
     * True only when a lance is held and no run is active, meaning a throw could start now.
     */
    public static boolean lanceReady(ServerPlayer player) {
        State state = player == null ? null : STATES.get(player.getUUID());
        return state != null && state.lance != null && state.run == null;
    }

    public static boolean busy(ServerPlayer player) {
        State state = player == null ? null : STATES.get(player.getUUID());
        return state != null && state.run != null;
    }

    /**
     * Same test that tryUse applies before a dive, against the level's current game time.
     */
    public static boolean diveRecastOpen(ServerPlayer player) {
        State state = player == null ? null : STATES.get(player.getUUID());
        return state != null && state.run != null && state.run.key == 'z'
                && diveOpen(state.run, player.level().getGameTime());
    }

    public static boolean throwRecastOpen(ServerPlayer player) {
        State state = player == null ? null : STATES.get(player.getUUID());
        return state != null && state.run != null && state.run.key == 'g'
                && state.run.seg.move == Move.GIGANTE_HOLD;
    }

    /**
     * Melee reach in blocks; m1ConeDegrees below gives the swing cone in degrees.
     */
    public static double m1Reach() {
        return 3.2;
    }

    public static double m1ConeDegrees() {
        return 70;
    }

    /**
     * Steps outside the damage table give 0 instead of throwing.
     */
    public static float m1Damage(int step) {
        return step >= 0 && step < MurcielagoMoves.M1_DAMAGE.length ? MurcielagoMoves.M1_DAMAGE[step] : 0;
    }

    /**
     * The fourth swing (step 3) stuns for 0.6 seconds; the other steps stun for 0.4.
     */
    public static int m1StunTicks(int step) {
        return MurcielagoMoves.tick(step == 3 ? 0.6 : 0.4);
    }

    /**
     * Tick of the step's "hit" beat, falling back to 0.25 seconds. It is 0 when the step has no
     * move or clip.
     */
    public static int m1HitTick(int step) {
        Move move = Move.m1(step);
        Clip clip = move == null ? null : move.facts();
        return clip == null ? 0 : MurcielagoMoves.tick(clip.beat("hit", 0.25));
    }

    /**
     * Records a melee swing only while a lance is held, no run is active and the release is on.
     * controls is false, so the caster is not frozen, and newSeg skips the full-body animation for
     * melee moves.
     */
    public static void m1Swing(ServerPlayer player, int step) {
        Move move = Move.m1(step);
        if (player == null || move == null || move.facts() == null
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        State state = STATES.get(player.getUUID());
        if (state == null || state.lance == null || state.run != null || !released(player)) return;
        state.m1 = newSeg(level, player, move, CasterControl.yaw(player), null, -1, false);
    }

    /**
     * Applies hitstun, a finisher push, the hit sound and a kind-2 event that carries the step's
     * damage value. It never calls strike, so no damage is dealt here.
     */
    public static void m1Hit(ServerPlayer player, LivingEntity target, int step, Vec3 hitPoint) {
        Move move = Move.m1(step);
        if (player == null || target == null || move == null
                || !(player.level() instanceof ServerLevel level)) return;
        if (!valid(player, target)) return;
        State state = state(player);
        Seg seg = state.m1;
        // When no matching swing was recorded, a segment is made on the spot and its lastT is set
        // to the hit beat. stepM1 then carries on from the hit rather than replaying the earlier
        // sounds and travel.
        if (seg == null || seg.move != move) {
            seg = newSeg(level, player, move, CasterControl.yaw(player), null, -1, false);
            seg.lastT = MurcielagoMoves.tick(seg.clip.beat("hit", 0.25));
            state.m1 = seg;
        }
        long now = level.getGameTime();
        Vec3 at = hitPoint == null ? centreOf(target) : hitPoint;
        Vec3 dir = MurcielagoFrame.ahead(seg.yaw);
        boolean finisher = step == 3;
        hitstun(player, target, m1StunTicks(step), SRC);
        if (finisher) {
            // The finisher pushes the target 1.5 blocks along the swing's facing, eased over the
            // M1 knock time.
            state.pushes.add(new Push(target.getUUID(), dir.scale(1.5), now,
                    MurcielagoMoves.tick(M1_KNOCK_SECONDS)));
        }
        MurcielagoSfx.play(level, at, finisher ? "m1_hit3" : "m1_hit");
        event(player, seg, now, 2, at, null, dir,
                new int[]{target.getId()}, 0, finisher ? 1.4f : 1.0f, step, m1Damage(step));
    }

    public static void m1Hit(ServerPlayer player, LivingEntity target, int step) {
        m1Hit(player, target, step, null);
    }

    /**
     * Removes the state first, so the tick loop never steps it again. It then aborts the run, ends
     * any swing clip, drops the lance with reason 2 and no cooldown, releases the grab, and
     * restores gravity and fall distance.
     */
    public static void clearRuntimeState(ServerPlayer player) {
        if (player == null) return;
        State state = STATES.remove(player.getUUID());
        if (state == null) return;
        // Without a server level, releaseHold only clears the field and cannot unlock the grabbed
        // target.
        ServerLevel level = player.level() instanceof ServerLevel l ? l : null;
        long now = player.level().getGameTime();
        if (state.run != null) abort(level, player, state, state.run);
        if (state.m1 != null) {
            cue(player, MurcielagoMovePayload.end(player.getId(), state.m1.castId,
                    state.m1.move.ordinal(), now));
        }
        if (state.lance != null) lanceGone(player, state, now, 2, false);
        releaseHold(level, state);
        holdUp(player, state, false);
        player.resetFallDistance();
    }

    public static boolean released(ServerPlayer player) {
        return player != null && MurcielagoUtils.hasMurcielago(player)
                && MurcielagoResurreccionServer.isActive(player);
    }

    /**
     * Negative cooldown and guard values are clamped to 0, and a null message becomes an empty
     * string.
     */
    public record CastResult(boolean cast, int cooldownTicks, int guardTicks, String message) {
        public static CastResult success(int cooldown, int guard) {
            return new CastResult(true, Math.max(0, cooldown), Math.max(0, guard), "");
        }

        public static CastResult fail(String message) {
            return new CastResult(false, 0, 0, message == null ? "" : message);
        }
    }

    /**
     * Checks run in order and stop at the first failure. A missing unlock, an inactive release or
     * a blocked action each show a message. Transforming or the persistent block flag fail
     * silently.
     */
    private static boolean canUse(ServerPlayer player) {
        if (!MurcielagoUtils.hasMurcielago(player)) {
            sendActionBar(player, "Murcielago Resurreccion is not unlocked.");
            return false;
        }
        if (!MurcielagoResurreccionServer.isActive(player)) {
            sendActionBar(player, "Murcielago is not released.");
            return false;
        }
        if (MurcielagoResurreccionServer.isTransforming(player)
                || player.getPersistentData().getBooleanOr("bc_murcielago_block_moves", false)) {
            return false;
        }
        if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) {
            sendActionBar(player, "Cannot use Murcielago right now.");
            return false;
        }
        return true;
    }

    /**
     * Per-player move state. The dimension is fixed at creation, and idle() is true only when
     * every list is empty and no lance, run, swing, hold, no-fall flag or gravity hold remains, at
     * which point the tick loop drops the entry.
     */
    private static final class State {
        final UUID id;
        final ResourceKey<Level> dimension;
        HeldLance lance;
        Run run;
        Seg m1;
        final List<Flight> flights = new ArrayList<>();
        final List<Push> pushes = new ArrayList<>();
        final List<LaterSound> sounds = new ArrayList<>();
        Hold hold;
        boolean noFall;
        boolean gravityHeld;
        /**
         * Starts at Long.MIN_VALUE so the first tick is always processed. tickState then skips any
         * repeat call for the same or an earlier game tick.
         */
        long lastTick = Long.MIN_VALUE;

        State(ServerPlayer player) {
            id = player.getUUID();
            dimension = player.level().dimension();
        }

        boolean idle() {
            return lance == null && run == null && m1 == null && flights.isEmpty() && pushes.isEmpty()
                    && sounds.isEmpty() && hold == null && !noFall && !gravityHeld;
        }
    }

    /**
     * castId and castStart are updated on each re-form, so lanceGone reports against the latest
     * form clip. until is fixed when the lance first forms, and throwsLeft counts down from 3.
     */
    private static final class HeldLance {
        int castId;
        long castStart;
        final long until;
        int throwsLeft = 3;
        final int slot;

        HeldLance(int castId, long castStart, long until, int slot) {
            this.castId = castId;
            this.castStart = castStart;
            this.until = until;
            this.slot = slot;
        }
    }

    /**
     * One play of a move's clip. start is the game tick it began, origin the caster's position
     * then, and ticks the clip length, at least 1. lastT is the last local tick processed (-1
     * before the first), played is how many clip sounds have played, and pass counts loops of a
     * looping clip.
     */
    private static final class Seg {
        final Move move;
        final Clip clip;
        final int castId;
        final long start;
        final Vec3 origin;
        final float yaw;
        final int ticks;
        int lastT = -1;
        int played;
        int pass;

        Seg(Move move, int castId, long start, Vec3 origin, float yaw) {
            this.move = move;
            this.clip = move.facts();
            this.castId = castId;
            this.start = start;
            this.origin = origin;
            this.yaw = yaw;
            this.ticks = clip == null ? 1 : Math.max(1, clip.ticks());
        }

        /**
         * Seconds since the segment started, at 20 ticks per second. event puts this first in
         * every payload.
         */
        float time(long now) {
            return (float) ((now - start) / 20.0);
        }

        /**
         * Tick of a named beat in the clip. The fallback in seconds is used when the clip or the
         * beat is missing.
         */
        int beat(String name, double fallback) {
            return clip == null ? MurcielagoMoves.tick(fallback) : MurcielagoMoves.tick(clip.beat(name, fallback));
        }
    }

    /**
     * Holds one active move, whose current segment is replaced as it chains. target and aim serve
     * the throw; slams, hoverUntil, the dive points and air serve Z; holdUntil, glideTicks,
     * landing and landStep serve G; dashFrom, dashDone and grabbed serve R.
     */
    private static final class Run {
        final char key;
        final int slot;
        Seg seg;
        UUID target;
        Vec3 aim;
        int slams;
        long hoverUntil;
        Vec3 diveFrom;
        Vec3 slamPoint;
        Vec3 landPoint;
        boolean air;
        long holdUntil;
        int glideTicks;
        boolean landing;
        double landStep;
        Vec3 dashFrom;
        double dashDone;
        UUID grabbed;

        Run(char key, int slot) {
            this.key = key;
            this.slot = slot;
        }
    }

    /**
     * A projectile whose front advances perTick blocks per tick from release and stops at length.
     * reached is the front's current distance, struck stops a body from being hit twice, and
     * pierce holds the lance's targets, chosen at release.
     */
    private static final class Flight {
        final int kind;
        final Seg seg;
        final Vec3 from;
        final Vec3 dir;
        final double length;
        final double perTick;
        final long release;
        final int index;
        final List<Pierce> pierce = new ArrayList<>();
        final Set<UUID> struck = new HashSet<>();
        double reached;

        Flight(int kind, Seg seg, Vec3 from, Vec3 dir, double length, double perTick,
                long release, int index) {
            this.kind = kind;
            this.seg = seg;
            this.from = from;
            this.dir = dir;
            this.length = length;
            this.perTick = perTick;
            this.release = release;
            this.index = index;
        }
    }

    /**
     * A lance target: its distance along the flight and its feet position at release, used later
     * to decide whether it dodged.
     */
    private record Pierce(UUID id, double along, Vec3 feet) {
    }

    /**
     * A knockback that moves the target by offset in total, eased over ticks from start.
     */
    private record Push(UUID id, Vec3 offset, long start, int ticks) {
    }

    /**
     * A grab. until ends the movement lock and the hold; the target is dragged in front of the
     * caster only while the game time is before follow, which stab sets to the stab tick.
     */
    private static final class Hold {
        final UUID id;
        final long until;
        long follow;

        Hold(UUID id, long until, long follow) {
            this.id = id;
            this.until = until;
            this.follow = follow;
        }
    }

    /**
     * A sound that tickState plays once the game time reaches tick.
     */
    private record LaterSound(long tick, Vec3 at, String sound) {
    }

    /**
     * Reuses the stored state only when it belongs to the player's current dimension. Otherwise a
     * fresh State replaces it in the map.
     */
    private static State state(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state == null || state.dimension != player.level().dimension()) {
            state = new State(player);
            STATES.put(player.getUUID(), state);
        }
        return state;
    }

    /**
     * Replaces the run's current segment. Steppers call this to chain, and stepRun then steps the
     * new segment in the same tick.
     */
    private static Seg startSeg(ServerLevel level, ServerPlayer player, Run run, Move move,
            float yaw, Vec3 aim, int targetId) {
        Seg seg = newSeg(level, player, move, yaw, aim, targetId, true);
        run.seg = seg;
        return seg;
    }

    /**
     * Gives the segment a fresh cast id and faces the caster to the yaw when controls is set. It
     * plays the full-body animation for moves other than melee swings, then cues a cast payload
     * with the aim (or NONE), the look vector and the target id, and finally applies control.
     */
    private static Seg newSeg(ServerLevel level, ServerPlayer player, Move move, float yaw,
            Vec3 aim, int targetId, boolean controls) {
        long now = level.getGameTime();
        Seg seg = new Seg(move, CAST_IDS.getAndIncrement(), now, player.position(), yaw);
        if (controls) face(player, yaw);
        Vec3 look = CasterControl.look(player);
        if (!move.m1()) {
            boolean loop = seg.clip != null && seg.clip.loop();
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                    player, move.clip, animTicks(move, seg), loop, 1);
        }
        cue(player, MurcielagoMovePayload.cast(player.getId(), seg.castId, move.ordinal(), now,
                seg.origin, yaw, aim == null ? MurcielagoMovePayload.NONE : aim, look, targetId));
        if (controls) control(player, seg);
        return seg;
    }

    /**
     * The hover and hold animations last 2 and 3 seconds, matching hoverUntil and holdUntil. The
     * throw and recover animations add MAX_GLIDE_TICKS so they keep playing through a glide down.
     */
    private static int animTicks(Move move, Seg seg) {
        return switch (move) {
            case MOON_HOVER -> MurcielagoMoves.tick(2.00);
            case GIGANTE_HOLD -> MurcielagoMoves.tick(3.00);
            case GIGANTE_THROW, MOON_RECOVER -> seg.ticks + MAX_GLIDE_TICKS;
            default -> seg.ticks;
        };
    }

    /**
     * A held look first clears any freeze and faces the segment yaw. Each move then sets its own
     * lock: hover and hold freeze for one tick past their duration, the giant throw and recovery
     * extend by the glide cap, and clips with travel are frozen for their length while the others
     * are planted.
     */
    private static void control(ServerPlayer player, Seg seg) {
        if (CasterControl.lookHeld(player)) {
            CasterControl.freeze(player, 0, 0);
            face(player, seg.yaw);
        }
        switch (seg.move) {
            case MOON_HOVER -> CasterControl.freeze(player, MurcielagoMoves.tick(2.00) + 1, 0);
            case GIGANTE_HOLD -> CasterControl.freeze(player, MurcielagoMoves.tick(3.00) + 1, 0);
            case GIGANTE_THROW -> CasterControl.freeze(player, seg.ticks + MAX_GLIDE_TICKS, 0);
            case MOON_RECOVER, GIGANTE_LAND -> CasterControl.freeze(player,
                    seg.ticks + MAX_GLIDE_TICKS, seg.ticks);
            default -> {
                if (seg.clip != null && seg.clip.travel() != null) {
                    CasterControl.freeze(player, seg.ticks, seg.ticks);
                } else {
                    CasterControl.plant(player, seg.ticks, SRC);
                }
            }
        }
    }

    /**
     * Fires a beat once, in the first step whose range (lastT, t] contains it, even if ticks were
     * skipped. For example, lastT 3, t 5 and beat 4 give true, and the next step has lastT 5 and
     * gives false.
     */
    private static boolean crossed(Seg seg, int t, int beat) {
        return seg.lastT < beat && t >= beat;
    }

    /**
     * Walks a copy of the states and skips any entry that has since been replaced. A player who is
     * missing, dead or in another level loses the state with light cleanup; a lapsed release gets
     * full cleanup, as does a failed tick after logging. An idle state is removed with remove(key,
     * value) so that a newer entry is not dropped.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (STATES.isEmpty()) return;
        MinecraftServer server = event.getServer();
        for (State state : new ArrayList<>(STATES.values())) {
            if (STATES.get(state.id) != state) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(state.id);
            ServerLevel level = player == null ? null : server.getLevel(state.dimension);
            if (player == null || level == null || player.level() != level || !player.isAlive()) {
                STATES.remove(state.id);
                if (player != null) clearState(player, state);
                continue;
            }
            if (!released(player)) {
                clearRuntimeState(player);
                continue;
            }
            long now = level.getGameTime();
            try {
                tickState(level, player, state, now);
            } catch (RuntimeException failure) {
                BleachcraftMod.LOGGER.warn("Murcielago move failed for {}",
                        player.getScoreboardName(), failure);
                clearRuntimeState(player);
                continue;
            }
            if (state.idle()) STATES.remove(state.id, state);
        }
    }

    /**
     * Order matters: the run steps first so new flights and pushes act this tick, then the swing,
     * lance expiry, flights, pushes, grab, delayed sounds, the fall guard and finally the gravity
     * release.
     */
    private static void tickState(ServerLevel level, ServerPlayer player, State state, long now) {
        if (now <= state.lastTick) return;
        state.lastTick = now;

        if (state.run != null) stepRun(level, player, state, now);
        if (state.m1 != null) stepM1(level, player, state, now);
        // Lance expiry waits while a C run is in progress, so a throw that has started can reach
        // its release.
        if (state.lance != null && now >= state.lance.until
                && (state.run == null || state.run.key != 'c')) {
            lanceGone(player, state, now, 1, true);
        }
        if (!state.flights.isEmpty()) tickFlights(level, player, state, now);
        if (!state.pushes.isEmpty()) tickPushes(level, state, now);
        if (state.hold != null) tickHold(level, player, state, now);
        if (!state.sounds.isEmpty()) {
            state.sounds.removeIf(sound -> {
                if (now < sound.tick()) return false;
                MurcielagoSfx.play(level, sound.at(), sound.sound());
                return true;
            });
        }
        // Fall distance is cleared every tick, and the flag is dropped only once the run is over
        // and the caster is standing on the ground.
        if (state.noFall) {
            player.resetFallDistance();
            if (state.run == null && player.onGround()) state.noFall = false;
        }
        if (state.gravityHeld && state.run == null) holdUp(player, state, false);
    }

    /**
     * Loops so that a segment chained during a step is stepped at its own tick 0 in the same
     * server tick. The loop returns when the run ends, when the segment was not replaced, or when
     * nothing new is due, and it runs at most 6 times per call.
     */
    private static void stepRun(ServerLevel level, ServerPlayer player, State state, long now) {
        for (int guard = 0; guard < 6 && state.run != null; guard++) {
            Run run = state.run;
            Seg seg = run.seg;
            int t = (int) (now - seg.start);
            if (t <= seg.lastT) return;
            sounds(level, player, seg, t);
            step(level, player, state, run, seg, t);
            seg.lastT = t;
            if (state.run == null || state.run.seg == seg) return;
        }
    }

    /**
     * Sends the segment to its move's stepper. A miss ends the run when its clip ends, and any
     * move without a stepper finishes at once.
     */
    private static void step(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        switch (seg.move) {
            case LUZ_FORM -> stepForm(level, player, state, run, seg, t);
            case LUZ_THROW -> stepThrow(level, player, state, run, seg, t);
            case ALAS -> stepAlas(level, player, state, run, seg, t);
            case MOON_RISE -> stepRise(level, player, state, run, seg, t);
            case MOON_HOVER -> stepHover(level, player, state, run, seg, t);
            case MOON_SLAM -> stepSlam(level, player, state, run, seg, t);
            case MOON_BOUNCE -> stepBounce(level, player, state, run, seg, t);
            case MOON_RECOVER -> stepRecover(level, player, state, run, seg, t);
            case GIGANTE_LEAP -> stepLeap(level, player, state, run, seg, t);
            case GIGANTE_HOLD -> stepHold(level, player, state, run, seg, t);
            case GIGANTE_THROW -> stepGiantThrow(level, player, state, run, seg, t);
            case GIGANTE_LAND -> stepLand(level, player, state, run, seg, t);
            case REGEN_DASH -> stepDash(level, player, state, run, seg, t);
            case REGEN_GRAB -> stepGrab(level, player, state, run, seg, t);
            case REGEN_REGROW -> stepRegrow(level, player, state, run, seg, t);
            case REGEN_STAB -> stepStab(level, player, state, run, seg, t);
            case REGEN_MISS -> {
                if (t >= seg.ticks) finish(player, state, run);
            }
            default -> finish(player, state, run);
        }
    }

    /**
     * A melee swing only plays its sounds and moves the caster; it is dropped once its clip length
     * has passed.
     */
    private static void stepM1(ServerLevel level, ServerPlayer player, State state, long now) {
        Seg seg = state.m1;
        int t = (int) (now - seg.start);
        if (t <= seg.lastT) return;
        sounds(level, player, seg, t);
        clipTravel(player, seg, t);
        seg.lastT = t;
        if (t >= seg.ticks) state.m1 = null;
    }

    /**
     * Ignores a run that is no longer current. Z starts its 360-tick cooldown here because its
     * press does not. Recover and land lift the long freeze they set, and gravity and fall
     * distance are restored. No end payload is sent.
     */
    private static void finish(ServerPlayer player, State state, Run run) {
        if (state.run != run) return;
        state.run = null;
        if (run.key == 'z') {
            BattleHotbarCooldownService.start(player, "arrancar_murcielago", run.slot, 360);
        }
        if (run.seg != null && (run.seg.move == Move.MOON_RECOVER
                || run.seg.move == Move.GIGANTE_LAND)) {
            CasterControl.freeze(player, 0, 0);
        }
        holdUp(player, state, false);
        player.resetFallDistance();
    }

    /**
     * Unlike finish, this tells clients the segment ended, clears the full-body animation with an
     * empty clip and releases caster control.
     */
    private static void abort(ServerLevel level, ServerPlayer player, State state, Run run) {
        if (state.run == run) state.run = null;
        Seg seg = run.seg;
        long now = player.level().getGameTime();
        if (seg != null) {
            cue(player, MurcielagoMovePayload.end(player.getId(), seg.castId,
                    seg.move.ordinal(), now));
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                    player, "", 0, false, 1);
            CasterControl.release(player);
        }
        holdUp(player, state, false);
        player.resetFallDistance();
    }

    // ---------------- C ----------------

    private static void stepForm(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        // At the formed beat a lance is created if none is held, living 20 seconds from now; a
        // re-form keeps the original deadline. With time left, the lance takes this clip's cast id
        // and a kind-0 event reports the seconds remaining and the throws left. With none left, it
        // expires with reason 1 and its cooldown starts.
        long now = seg.start + t;
        if (crossed(seg, t, formedTick())) {
            HeldLance lance = state.lance;
            if (lance == null) {
                lance = new HeldLance(seg.castId, seg.start, now + MurcielagoMoves.tick(20.0),
                        run.slot);
                state.lance = lance;
            }
            float hold = (lance.until - now) / 20.0f;
            if (hold <= 0) {
                lanceGone(player, state, now, 1, true);
            } else {
                lance.castId = seg.castId;
                lance.castStart = seg.start;
                event(player, seg, now, 0, null, null, null, null,
                        hold, lance.throwsLeft, 1);
            }
        }
        if (t >= seg.ticks) finish(player, state, run);
    }

    /**
     * Picks the nearest valid body under the crosshair within 32 blocks; otherwise it aims at the
     * look ray's first block or its end. The guard is throwRunTicks for the throws left after this
     * one, so a throw that will re-form guards through the re-form.
     */
    private static CastResult castThrow(ServerLevel level, ServerPlayer player,
            State state, int slot) {
        LivingEntity target = strictCrosshairTarget(player, 32.0, PICK);
        Vec3 aim = target != null ? centreOf(target) : rayEnd(player, 32.0);
        float yaw = target != null
                ? MurcielagoFrame.yawTo(player.position(), target.position(), CasterControl.yaw(player))
                : CasterControl.yaw(player);
        state.m1 = null;
        Run run = new Run('c', state.lance.slot);
        run.target = target == null ? null : target.getUUID();
        run.aim = aim;
        state.run = run;
        startSeg(level, player, run, Move.LUZ_THROW, yaw,
                target != null ? target.position() : aim, target == null ? -1 : target.getId());
        stepRun(level, player, state, level.getGameTime());
        return CastResult.success(0, throwRunTicks(state.lance == null
                ? 0 : state.lance.throwsLeft - 1));
    }

    /**
     * At the release beat it spends a throw, re-aims, and launches a lance of up to 32 blocks,
     * stopped by blocks, at 4 blocks per tick. Targets are chosen at launch. index 2 - left
     * numbers the throws 0, 1, 2, and the last throw ends the lance with reason 0 and starts the
     * cooldown. While throws remain, the run chains to LUZ_FORM once reformStartTick is reached.
     */
    private static void stepThrow(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        long now = seg.start + t;
        clipTravel(player, seg, t);
        HeldLance lance = state.lance;
        if (crossed(seg, t, throwReleaseTick()) && lance != null) {
            int left = Math.max(0, lance.throwsLeft - 1);
            lance.throwsLeft = left;
            LivingEntity live = run.target == null ? null
                    : living(level, run.target);
            // Re-aim at the crosshair target if it is still valid and in range.
            Vec3 aim = live != null && valid(player, live)
                    && live.distanceTo(player) <= 34.0 ? centreOf(live) : run.aim;
            Vec3 from = lanceMiddle(player, seg.yaw, THROW_HAND, 1.0, aim);
            Vec3 dir = aim.subtract(from);
            // If the aim coincides with the launch point, the lance flies straight ahead along the
            // segment yaw.
            dir = dir.lengthSqr() < 1.0e-6 ? MurcielagoFrame.ahead(seg.yaw) : dir.normalize();
            Vec3 to = blockClip(level, player, from, from.add(dir.scale(32.0)));
            double length = from.distanceTo(to);
            Flight f = new Flight(F_LANCE, seg, from, dir, length, 4.0, now, 2 - left);
            int[] ids = pierced(level, player, f);
            state.flights.add(f);
            event(player, seg, now, 1, from, to, dir, ids,
                    80.0f, 0, 1, (float) length, left);
            if (left <= 0) {
                lanceGone(player, state, now, 0, true);
            }
        }
        if (state.lance != null && state.lance.throwsLeft > 0 && t >= reformStartTick()) {
            startSeg(level, player, run, Move.LUZ_FORM, seg.yaw, null, -1);
            return;
        }
        if (t >= seg.ticks) finish(player, state, run);
    }

    /**
     * Projects each valid body that the flight's segment touches, with a 0.35 radius, onto the
     * flight. Only hits between 0 and length count, and at most the two nearest are kept. For
     * example, bodies at 5, 12 and 3 blocks keep 3 then 5. Each kept body records its feet for the
     * dodge check.
     */
    private static int[] pierced(ServerLevel level, ServerPlayer player, Flight f) {
        Vec3 end = f.from.add(f.dir.scale(f.length));
        AABB box = new AABB(f.from, end).inflate(1.5);
        List<double[]> found = new ArrayList<>();
        List<LivingEntity> bodies = new ArrayList<>();
        for (LivingEntity e : CombatGeometry.livingEntities(level, player, box,
                x -> valid(player, x))) {
            Optional<Vec3> hit = CombatGeometry.clip(e, f.from, end, 0.35);
            if (hit.isEmpty()) continue;
            double along = hit.get().subtract(f.from).dot(f.dir);
            if (along < 0 || along > f.length) continue;
            found.add(new double[]{along, bodies.size()});
            bodies.add(e);
        }
        double[] alongs = new double[found.size()];
        for (int i = 0; i < alongs.length; i++) alongs[i] = found.get(i)[0];
        int[] order = pierceOrder(alongs, 2);
        int[] ids = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            LivingEntity e = bodies.get(order[i]);
            ids[i] = e.getId();
            f.pierce.add(new Pierce(e.getUUID(), alongs[order[i]], e.position()));
        }
        return ids;
    }

    /**
     * Safe to call with no lance held. It sends a kind-9 event for the latest form clip with the
     * seconds since that clip began. Reason 0 is passed after the last throw, 1 on expiry and 2
     * from the clear paths, which also skip the cooldown.
     */
    private static void lanceGone(ServerPlayer player, State state, long now, int reason,
            boolean startCooldown) {
        HeldLance lance = state.lance;
        if (lance == null) return;
        state.lance = null;
        cue(player, MurcielagoMovePayload.event(player.getId(), lance.castId,
                Move.LUZ_FORM.ordinal(), now, 9,
                MurcielagoMovePayload.NONE, MurcielagoMovePayload.NONE, Vec3.ZERO, null,
                (float) ((now - lance.castStart) / 20.0), reason));
        if (startCooldown) {
            BattleHotbarCooldownService.start(player, "arrancar_murcielago", lance.slot, 280);
        }
    }

    // ---------------- X ----------------

    private static void stepAlas(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        // At the release beat three blades leave from BLADE_FROM, fanned by BLADE_FAN_DEG. Each
        // flies up to 18 blocks, stopped by blocks, at 1.5 blocks per tick, and sends a kind-3
        // event with its roll angle and range.
        long now = seg.start + t;
        clipTravel(player, seg, t);
        if (crossed(seg, t, seg.beat("release", 0.3))) {
            Vec3 from = MurcielagoFrame.toWorld(BLADE_FROM, player.position(), seg.yaw);
            for (int index = 0; index < 3; index++) {
                Vec3 dir = MurcielagoFrame.fan(seg.yaw, MurcielagoMoves.BLADE_FAN_DEG[index]);
                Vec3 to = blockClip(level, player, from, from.add(dir.scale(18.0)));
                double range = from.distanceTo(to);
                Flight f = new Flight(F_BLADE, seg, from, dir, range, 1.5, now, index);
                state.flights.add(f);
                event(player, seg, now, 3, from, null, dir,
                        null, (float) MurcielagoMoves.BLADE_ROLL_DEG[index], 30.0f, (float) range,
                        2, index);
            }
        }
        if (t >= seg.ticks) finish(player, state, run);
    }

    // ---------------- Z ----------------

    private static void stepRise(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        // Lifts the caster along the clip's travel, puts a gust on the ground under the start
        // point at the launch beat, and moves into the hover when the clip ends.
        long now = seg.start + t;
        clipTravel(player, seg, t);
        if (crossed(seg, t, seg.beat("launch", 0.2))) {
            gust(level, player, seg, now, seg.origin);
        }
        if (t >= seg.ticks) startHover(level, player, run);
    }

    /**
     * Marks the caster airborne and starts a 2-second hover facing the current look. Bounces reuse
     * this, so each bounce opens a new dive window.
     */
    private static void startHover(ServerLevel level, ServerPlayer player, Run run) {
        run.air = true;
        Seg seg = startSeg(level, player, run, Move.MOON_HOVER, CasterControl.yaw(player), null, -1);
        run.hoverUntil = seg.start + MurcielagoMoves.tick(2.0);
    }

    /**
     * If the hover runs out without a dive, the caster moves into recovery and glides down.
     */
    private static void stepHover(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        bob(player, t);
        if (seg.start + t >= run.hoverUntil) {
            startSeg(level, player, run, Move.MOON_RECOVER, CasterControl.yaw(player), null, -1);
        }
    }

    /**
     * A dive is possible only during the hover segment while hoverOpen allows it.
     */
    private static boolean diveOpen(Run run, long now) {
        return run.seg != null && run.seg.move == Move.MOON_HOVER
                && hoverOpen(now, run.hoverUntil, run.slams);
    }

    /**
     * Fixes the dive's start, slam point and landing point 0.9 blocks short of the slam. A kind-10
     * event carries the travel window. The guard adds the bounce clip only while fewer than two
     * slams have landed.
     */
    private static CastResult dive(ServerLevel level, ServerPlayer player, State state, Run run) {
        Vec3 feet = player.position();
        Vec3 slam = diveTarget(level, player);
        Vec3 land = landPoint(feet, slam, Z_LAND_SHORT);
        run.diveFrom = feet;
        run.slamPoint = slam;
        run.landPoint = land;
        float yaw = MurcielagoFrame.yawTo(feet, slam, CasterControl.yaw(player));
        Seg seg = startSeg(level, player, run, Move.MOON_SLAM, yaw, slam, -1);
        Clip clip = seg.clip;
        double from = clip.travel() != null ? clip.travel().from() : 0.06;
        double to = clip.travel() != null ? clip.travel().to() : 0.2;
        event(player, seg, seg.start, 10,
                feet.add(0, 1.0, 0), slam.add(0, 0.4, 0), null, null, (float) from, (float) to);
        stepRun(level, player, state, level.getGameTime());
        Clip bounce = Move.MOON_BOUNCE.facts();
        return CastResult.success(0, seg.ticks + (run.slams < 2 && bounce != null ? bounce.ticks() : 0));
    }

    /**
     * Casts a 16-block look ray. On a block hit it searches for ground near that point, falling
     * back to the hit itself. With no hit it takes the ground under the caster, or a point 16
     * blocks below when none is found within range.
     */
    private static Vec3 diveTarget(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 end = eye.add(player.getLookAngle().scale(16.0));
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.BLOCK) {
            Vec3 g = MoveDestruction.ground(level, hit.getLocation().add(0, 0.5, 0), 4);
            return g != null ? g : hit.getLocation();
        }
        Vec3 below = groundUnder(level, player.position());
        return below != null ? below : player.position().add(0, -16.0, 0);
    }

    /**
     * Before impact the caster follows the eased line from diveFrom to landPoint. The impact beat
     * slams. After the clip ends, the run bounces until three slams have landed; the third goes to
     * recovery, gliding only if the caster is still airborne.
     */
    private static void stepSlam(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        long now = seg.start + t;
        Clip clip = seg.clip;
        int impact = seg.beat("impact", 0.2);
        if (run.landPoint != null && seg.lastT < impact) {
            // Move along the eased dive path from the start point to the landing point until impact.
            double k0 = diveK(clip, (seg.lastT + 1) / 20.0);
            double k1 = diveK(clip, Math.min(t + 1, impact) / 20.0);
            Vec3 a = run.diveFrom.add(run.landPoint.subtract(run.diveFrom).scale(k0));
            Vec3 b = run.diveFrom.add(run.landPoint.subtract(run.diveFrom).scale(k1));
            Vec3 want = b.subtract(player.position());
            // Moves while the path still advances or while the caster is more than 0.01 blocks off
            // it.
            if (b.subtract(a).lengthSqr() > 1.0e-8 || want.lengthSqr() > 1.0e-4) {
                moveAlong(player, want);
            }
        }
        if (crossed(seg, t, impact)) slam(level, player, state, run, seg, now);
        if (t >= seg.ticks) {
            if (run.slams < 3) {
                startSeg(level, player, run, Move.MOON_BOUNCE, seg.yaw, null, -1);
            } else {
                run.air = !player.onGround();
                startSeg(level, player, run, Move.MOON_RECOVER, seg.yaw, null, -1);
            }
        }
    }

    /**
     * The slam index is the count before incrementing, so slams are 0, 1, 2. If the caster ended
     * more than 2.5 blocks from the landing point, the slam lands on the ground under them
     * instead. Bodies within 3 blocks plus half their width, horizontally and inside the height
     * band, take 12 damage, 0.5 seconds of stun and a 0.6-block lift over 3 ticks. The dig
     * sequence castId * 16 + index keeps each slam's terrain separate.
     */
    private static void slam(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, long now) {
        int index = run.slams++;
        Vec3 at = run.slamPoint;
        if (run.landPoint == null || player.position().distanceTo(run.landPoint) > 2.5) {
            Vec3 g = groundUnder(level, player.position());
            at = g != null ? g : player.position();
        }
        run.air = false;
        List<Integer> ids = new ArrayList<>();
        AABB box = new AABB(at, at).inflate(4.0, 3.5, 4.0);
        for (LivingEntity e : CombatGeometry.livingEntities(level, player, box,
                x -> valid(player, x))) {
            if (!withinFlat(e, at, 3.0, SLAM_HEIGHT)) continue;
            if (!strike(level, player, e, 12.0f, "moon_landing")) continue;
            ids.add(e.getId());
            hitstun(player, e, MurcielagoMoves.tick(0.5), SRC);
            state.pushes.add(new Push(e.getUUID(), new Vec3(0, 0.6, 0), now, 3));
            Vec3 flat = horizontal(e.position().subtract(at));
            hitEvent(player, seg, now, e, centreOf(e),
                    flat.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : flat.normalize(),
                    3, 1.0f, index, 12.0f);
        }
        event(player, seg, now, 4, at, null, null,
                toArray(ids), 3.0f, 0, index);
        dig(level, player, MurcielagoMoves.DIG_MOON_SLAM, DIG_Z, seg.castId * 16L + index, at);
    }

    /**
     * Springs the caster back up along the clip travel, puts a gust under them at the spring beat,
     * and opens another hover.
     */
    private static void stepBounce(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        long now = seg.start + t;
        clipTravel(player, seg, t);
        if (crossed(seg, t, seg.beat("spring", 0.13))) {
            gust(level, player, seg, now, player.position());
        }
        if (t >= seg.ticks) startHover(level, player, run);
    }

    /**
     * Glides down only when the run is flagged airborne. The run ends once the clip is over and
     * the caster is grounded, within 0.001 blocks of ground, past the glide cap, or was never
     * airborne.
     */
    private static void stepRecover(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        boolean grounded = player.onGround();
        if (!grounded && run.air) {
            glide(level, player, run);
            grounded = player.onGround() || groundDistance(level, player) <= 0.001
                    || run.glideTicks > MAX_GLIDE_TICKS;
        }
        if (t >= seg.ticks && (grounded || !run.air)) finish(player, state, run);
    }

    // ---------------- G ----------------

    private static void stepLeap(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        // At the lift beat a gust goes under the start point. At the arm_up beat a kind-0 event
        // carries the giant lance scale. When the clip ends, a 3-second hold begins.
        long now = seg.start + t;
        clipTravel(player, seg, t);
        if (crossed(seg, t, seg.beat("lift", 0.18))) {
            gust(level, player, seg, now, seg.origin);
        }
        if (crossed(seg, t, seg.beat("arm_up", 0.38))) {
            event(player, seg, now, 0, null, null, null, null,
                    0, 0, (float) MurcielagoMoves.GIANT[2]);
        }
        if (t >= seg.ticks) {
            Seg hold = startSeg(level, player, run, Move.GIGANTE_HOLD, seg.yaw, null, -1);
            run.holdUntil = hold.start + MurcielagoMoves.tick(3.0);
        }
    }

    /**
     * Bobs during the hold and throws on its own when holdUntil is reached, unless a G press threw
     * earlier.
     */
    private static void stepHold(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        bob(player, t);
        if (seg.start + t >= run.holdUntil) gThrow(level, player, state, run);
    }

    /**
     * Works only from the hold segment, so a late or repeated call does nothing. It resets the
     * glide count for the descent that follows.
     */
    private static void gThrow(ServerLevel level, ServerPlayer player, State state, Run run) {
        if (run.seg.move != Move.GIGANTE_HOLD) return;
        Vec3 aim = giantTarget(level, player);
        float yaw = MurcielagoFrame.yawTo(player.position(), aim, CasterControl.yaw(player));
        run.aim = aim;
        run.glideTicks = 0;
        startSeg(level, player, run, Move.GIGANTE_THROW, yaw, aim, -1);
    }

    /**
     * Casts a 32-block look ray and uses the block hit, else the ground under the ray's end, else
     * the end itself.
     */
    private static Vec3 giantTarget(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 end = eye.add(player.getLookAngle().scale(32.0));
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.BLOCK) return hit.getLocation();
        Vec3 g = groundUnder(level, end);
        return g != null ? g : end;
    }

    /**
     * At the release beat the giant lance launches at 4 blocks per tick toward a point 0.05 blocks
     * past the aim, so the block clip reaches the surface; tickFlights blasts when it arrives.
     * After the travel window the caster lands if grounded. It also lands once the remaining drop
     * fits in the land beat at glide speed, or the glide cap is passed. Otherwise it glides. For
     * example, a land beat of 4 ticks gives a 1.2-block threshold, and a 1.0-block drop then sets
     * landStep to 0.25.
     */
    private static void stepGiantThrow(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        long now = seg.start + t;
        clipTravel(player, seg, t);
        if (crossed(seg, t, seg.beat("release", 0.3))) {
            Vec3 aim = run.aim;
            Vec3 from = lanceMiddle(player, seg.yaw, GIANT_HAND,
                    MurcielagoMoves.GIANT[2], aim);
            Vec3 dir = aim.subtract(from);
            dir = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : dir.normalize();
            Vec3 to = blockClip(level, player, from, aim.add(dir.scale(0.05)));
            double length = from.distanceTo(to);
            state.flights.add(new Flight(F_GIANT, seg, from, dir, length, 4.0, now, 0));
            event(player, seg, now, 1, from, to, dir,
                    null, 80.0f, 1, 0, (float) length, -1);
        }
        Clip clip = seg.clip;
        int glideFrom = clip != null && clip.travel() != null
                ? MurcielagoMoves.tick(clip.travel().to()) : 10;
        if (t >= glideFrom) {
            if (player.onGround()) {
                startSeg(level, player, run, Move.GIGANTE_LAND, seg.yaw, null, -1);
                return;
            }
            Clip land = Move.GIGANTE_LAND.facts();
            int landBeat = land == null ? 4 : MurcielagoMoves.tick(land.beat("land", 0.2));
            double drop = groundDistance(level, player);
            if (drop <= GLIDE_SPEED * landBeat + 0.001
                    || run.glideTicks > MAX_GLIDE_TICKS) {
                run.landing = true;
                run.landStep = Double.isFinite(drop)
                        ? drop / Math.max(1, landBeat) : GLIDE_SPEED;
                startSeg(level, player, run, Move.GIGANTE_LAND, seg.yaw, null, -1);
            } else {
                glide(level, player, run);
            }
        }
    }

    /**
     * Until the land beat, an airborne caster moves down by the smaller of the remaining drop and
     * landStep (at least 0.05). On the land beat itself the full remaining drop is taken, so the
     * caster touches down on that tick.
     */
    private static void stepLand(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        int landBeat = seg.beat("land", 0.2);
        if (t <= landBeat && !player.onGround()) {
            double drop = groundDistance(level, player);
            double step = Math.min(Double.isFinite(drop) ? drop : GLIDE_SPEED,
                    Math.max(run.landStep, 0.05));
            if (t == landBeat && Double.isFinite(drop)) step = drop;
            if (step > 1.0e-4) moveAlong(player, new Vec3(0, -step, 0));
        }
        if (t >= seg.ticks) finish(player, state, run);
    }

    /**
     * The blast point snaps to ground within 3 blocks. Damage comes from gDamageAt at the distance
     * to each body's nearest box point, searched within 13 blocks. Each hit body gets 1.75 seconds
     * of stun and a 3.2-block push away from the point. A body exactly at the centre is pushed
     * along the flight's flat direction, or along the segment facing for a vertical flight. The
     * ground sound follows one tick after the blast sound.
     */
    private static void blast(ServerLevel level, ServerPlayer player, State state,
            Flight f, long now) {
        Vec3 at = f.from.add(f.dir.scale(f.length));
        Vec3 g = MoveDestruction.ground(level, at.add(0, 0.6, 0), 3);
        if (g != null) at = g;
        Vec3 flatDir = horizontal(f.dir);
        flatDir = flatDir.lengthSqr() < 1.0e-6 ? Vec3.ZERO : flatDir.normalize();
        List<Integer> ids = new ArrayList<>();
        double r = 12.0;
        for (LivingEntity e : CombatGeometry.livingEntities(level, player,
                new AABB(at, at).inflate(r + 1, r + 1, r + 1), x -> valid(player, x))) {
            AABB bb = e.getBoundingBox();
            double d = closest(bb, at).distanceTo(at);
            float damage = MurcielagoMoves.gDamageAt(d);
            if (damage <= 0 || !strike(level, player, e, damage, "el_gigante")) continue;
            ids.add(e.getId());
            hitstun(player, e, MurcielagoMoves.tick(1.75), SRC);
            Vec3 away = horizontal(e.position().subtract(at));
            away = away.lengthSqr() < 1.0e-6
                    ? (flatDir.lengthSqr() > 0 ? flatDir : MurcielagoFrame.ahead(f.seg.yaw))
                    : away.normalize();
            state.pushes.add(new Push(e.getUUID(), away.scale(3.2), now,
                    MurcielagoMoves.tick(G_KNOCK_SECONDS)));
            hitEvent(player, f.seg, now, e, centreOf(e), away,
                    4, 1.0f, 0, damage);
        }
        event(player, f.seg, now, 5, at, null, flatDir,
                toArray(ids), (float) r, 0);
        MurcielagoSfx.play(level, at, "g_blast");
        state.sounds.add(new LaterSound(now + 1L, at, "g_ground"));
        dig(level, player, MurcielagoMoves.DIG_GIGANTE, DIG_G, f.seg.castId * 16L, at);
    }

    // ---------------- R ----------------

    private static void stepDash(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        // Each tick the caster moves by the growth of the travel curve. Before moving, the
        // corridor is checked against the distance dashed plus this step. A catch moves the caster
        // only up to the stop point in front of the target and then grabs it. If the clip ends
        // without a catch, the 400-tick miss cooldown starts and the miss segment plays.
        Clip clip = seg.clip;
        if (t < seg.ticks && clip.travel() != null) {
            double a = MurcielagoMoves.travelAt(clip, (seg.lastT + 1) / 20.0)[0];
            double b = MurcielagoMoves.travelAt(clip, (t + 1) / 20.0)[0];
            double step = b - a;
            Vec3 dir = MurcielagoFrame.ahead(seg.yaw);
            LivingEntity hit = dashBody(level, player, run, dir, run.dashDone + Math.max(0, step));
            if (hit != null) {
                // The distance is measured flat from where the dash began, matching dashFrom and
                // dashDone.
                double along = horizontal(hit.position().subtract(run.dashFrom)).dot(dir);
                double stop = dashStop(along, hit.getBbWidth() * 0.5);
                double rest = Math.max(0, stop - run.dashDone);
                if (rest > 1.0e-4) {
                    run.dashDone += horizontalLength(
                            moveAlong(player, dir.scale(rest)));
                }
                grab(level, player, state, run, seg, hit);
                return;
            }
            if (step > 1.0e-6) {
                run.dashDone += horizontalLength(moveAlong(player, dir.scale(step)));
            }
        }
        if (t >= seg.ticks) {
            BattleHotbarCooldownService.start(player, "arrancar_murcielago", run.slot,
                    rCooldownTicks(false));
            startSeg(level, player, run, Move.REGEN_MISS, seg.yaw, null, -1);
        }
    }

    /**
     * Searches an 11.8-block corridor from the dash start. A body must be within 2 blocks plus
     * half its height of the caster's level, pass dashCatches, and be visible from one block above
     * the caster's feet. Of those, the nearest along the dash is chosen.
     */
    private static LivingEntity dashBody(ServerLevel level, ServerPlayer player, Run run,
            Vec3 dir, double reach) {
        Vec3 from = run.dashFrom;
        Vec3 end = from.add(dir.scale(11.8));
        AABB box = new AABB(from, end).inflate(2.2, 3.0, 2.2);
        LivingEntity best = null;
        double bestAlong = Double.MAX_VALUE;
        for (LivingEntity e : CombatGeometry.livingEntities(level, player, box,
                x -> valid(player, x))) {
            double[] ao = lineAlongOff(from, dir, e.position());
            double half = e.getBbWidth() * 0.5;
            if (Math.abs(e.getY() - player.getY()) > 2.0 + e.getBbHeight() * 0.5) continue;
            if (!dashCatches(ao[0], ao[1], half, reach)
                    || !clear(level, player, player.position().add(0, 1.0, 0), centreOf(e))
                    || ao[0] >= bestAlong) {
                continue;
            }
            bestAlong = ao[0];
            best = e;
        }
        return best;
    }

    /**
     * The stun and movement lock last grabStunTicks plus the grab beat, which covers the rest of
     * the grab, the regrow and the stab with a half-second spare. The hold ends, and stops
     * following, at that same tick unless stab ends following earlier.
     */
    private static void grab(ServerLevel level, ServerPlayer player, State state, Run run,
            Seg dash, LivingEntity e) {
        run.grabbed = e.getUUID();
        long now = level.getGameTime();
        int stun = grabStunTicks();
        int grabBeat = MurcielagoMoves.tick(Move.REGEN_GRAB.facts().beat("grab", 0.12));
        hitstun(player, e, stun + grabBeat, SRC_GRAB);
        CombatControlService.lockMovement(player, e, stun + grabBeat, SRC_GRAB);
        state.hold = new Hold(e.getUUID(), now + stun + grabBeat, now + stun + grabBeat);
        startSeg(level, player, run, Move.REGEN_GRAB, dash.yaw, e.position(), e.getId());
    }

    /**
     * At the grab beat a kind-6 event shows the palm and the seconds of hold left. At the slam
     * beat the target is slammed onto the ground under it, or under a fixed offset from the caster
     * when it is gone, for 12 damage. A kind-7 event carries the regrow timing and heal amount.
     * The clip then chains to the regrow.
     */
    private static void stepGrab(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        long now = seg.start + t;
        clipTravel(player, seg, t);
        LivingEntity e = run.grabbed == null ? null : living(level, run.grabbed);
        if (crossed(seg, t, seg.beat("grab", 0.12)) && e != null) {
            float held = state.hold == null ? 0
                    : (state.hold.until - now) / 20.0f;
            event(player, seg, now, 6,
                    MurcielagoFrame.toWorld(GRAB_PALM, player.position(), seg.yaw),
                    null, null, new int[]{e.getId()}, held);
        }
        if (crossed(seg, t, seg.beat("slam", 0.55))) {
            Vec3 at = e != null ? groundOr(level, e.position())
                    : groundOr(level, MurcielagoFrame.toWorld(
                    new double[]{0, 0, -0.8}, player.position(), seg.yaw));
            int[] ids = new int[0];
            if (e != null && strike(level, player, e, 12.0f, "regeneration")) {
                ids = new int[]{e.getId()};
                hitEvent(player, seg, now, e, centreOf(e), new Vec3(0, -1, 0),
                        5, 1.0f, 0, 12.0f);
            }
            event(player, seg, now, 4, at, null, null, ids,
                    2.0f, 1, 0);
            event(player, seg, now, 7, null, null, null, null,
                    0, (float) regrowStart(), (float) regrowEnd(), 0.6f, healAmount(player));
            dig(level, player, MurcielagoMoves.DIG_GRAB_SLAM, DIG_R_SLAM, seg.castId * 16L, at);
        }
        if (t >= seg.ticks) startSeg(level, player, run, Move.REGEN_REGROW, seg.yaw, null, -1);
    }

    /**
     * crossed with beat 0 is true on the first step, because lastT starts at -1, so the regrow
     * event is sent once. The heal of 10 percent of max health lands at the regrow_end beat.
     */
    private static void stepRegrow(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        long now = seg.start + t;
        if (crossed(seg, t, 0)) {
            event(player, seg, now, 7, null, null, null, null,
                    1.0f, (float) regrowStart(), (float) regrowEnd(), 0.6f,
                    healAmount(player));
        }
        if (crossed(seg, t, seg.beat("regrow_end", 0.88))) {
            player.heal(healAmount(player));
        }
        if (t >= seg.ticks) startSeg(level, player, run, Move.REGEN_STAB, seg.yaw, null, -1);
    }

    /**
     * Shows the lance forming at the form beat, stabs at the stab beat and ends the run when the
     * clip finishes.
     */
    private static void stepStab(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, int t) {
        long now = seg.start + t;
        clipTravel(player, seg, t);
        if (crossed(seg, t, seg.beat("form", 0.12))) {
            event(player, seg, now, 0, null, null, null, null,
                    0, 0, 1);
        }
        if (crossed(seg, t, seg.beat("stab", 0.45))) {
            stab(level, player, state, run, seg, now);
        }
        if (t >= seg.ticks) finish(player, state, run);
    }

    /**
     * The tip sits on the ground under the grabbed body, or under a fixed offset when it is gone.
     * The axis runs from the stab hand to the tip, with the grip set back 1.6445 blocks along it.
     * The grabbed body takes 28. Others whose nearest box point is within 4 blocks take 14 and 0.4
     * seconds of stun, pushed flat away from the tip or along the axis at the centre. Setting
     * follow to now stops dragging the target.
     */
    private static void stab(ServerLevel level, ServerPlayer player, State state,
            Run run, Seg seg, long now) {
        LivingEntity grabbed = run.grabbed == null ? null : living(level, run.grabbed);
        Vec3 tip = groundOr(level, grabbed != null ? grabbed.position()
                : MurcielagoFrame.toWorld(new double[]{0, 0, -0.8}, player.position(), seg.yaw));
        Vec3 hand = MurcielagoFrame.toWorld(STAB_HAND, player.position(), seg.yaw);
        Vec3 axis = tip.subtract(hand);
        axis = axis.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : axis.normalize();
        Vec3 grip = tip.subtract(axis.scale(1.6445000000000003));
        Clip clip = seg.clip;
        float standing = clip != null && clip.lance() != null ? (float) clip.lance().to() : 0.6f;
        event(player, seg, now, 8, tip, grip, axis,
                grabbed == null ? null : new int[]{grabbed.getId()}, standing, 0.4f);
        List<Integer> ids = new ArrayList<>();
        if (grabbed != null && strike(level, player, grabbed, 28.0f, "regeneration")) {
            ids.add(grabbed.getId());
            hitEvent(player, seg, now, grabbed, centreOf(grabbed), axis,
                    6, 1.0f, 0, 28.0f);
        }
        double r = 4.0;
        for (LivingEntity e : CombatGeometry.livingEntities(level, player,
                new AABB(tip, tip).inflate(r + 1, 4, r + 1), x -> valid(player, x))) {
            if (grabbed != null && e == grabbed) continue;
            if (closest(e.getBoundingBox(), tip).distanceTo(tip) > r) continue;
            if (!strike(level, player, e, 14.0f, "regeneration")) continue;
            ids.add(e.getId());
            hitstun(player, e, MurcielagoMoves.tick(0.40), SRC);
            Vec3 away = horizontal(e.position().subtract(tip));
            hitEvent(player, seg, now, e, centreOf(e),
                    away.lengthSqr() < 1.0e-6 ? axis : away.normalize(),
                    4, 1.0f, 0, 14.0f);
        }
        event(player, seg, now, 5, tip, null, null,
                toArray(ids), (float) r, 1);
        dig(level, player, MurcielagoMoves.DIG_REGEN_STAB, DIG_R_STAB, seg.castId * 16L, tip);
        if (state.hold != null) state.hold.follow = now;
    }

    /**
     * Releases when the target is gone or the hold has expired. Before follow, and only during an
     * R run, it pulls the target toward a point grabDistance ahead of the caster, ignoring gaps
     * under 0.05 blocks.
     */
    private static void tickHold(ServerLevel level, ServerPlayer player, State state, long now) {
        Hold hold = state.hold;
        LivingEntity e = living(level, hold.id);
        if (e == null || now >= hold.until) {
            releaseHold(level, state);
        } else if (now < hold.follow && state.run != null && state.run.key == 'r') {
            // Keep the grabbed target in front of the caster.
            Vec3 front = player.position().add(MurcielagoFrame.ahead(state.run.seg.yaw)
                    .scale(grabDistance(e.getBbWidth() * 0.5)));
            Vec3 delta = new Vec3(front.x - e.getX(), 0, front.z - e.getZ());
            if (delta.lengthSqr() > 0.0025) shove(level, e, delta, 0.6);
        }
    }

    /**
     * Clears the field before anything else, so a null level still drops the hold. It unlocks
     * movement only for a target that is still alive.
     */
    private static void releaseHold(ServerLevel level, State state) {
        Hold hold = state.hold;
        state.hold = null;
        if (hold == null || level == null) return;
        LivingEntity e = living(level, hold.id);
        if (e != null) CombatControlService.clearMovementLock(e);
    }

    // ---------------- Projectiles, displacement and helpers ----------------

    private static void tickFlights(ServerLevel level, ServerPlayer player, State state, long now) {
        // Walks a copy because finished flights are removed in the loop. The front is min(length,
        // ticks since release × perTick); a 20-block lance at 4 per tick reaches its end 5 ticks
        // after release. Each lance target is judged once, when the front passes it. It is marked
        // struck before the dodge and damage checks, so a target that moved more than 0.8 blocks
        // from its recorded feet is not hit later. The giant flight blasts in the tick it arrives
        // and is then removed.
        for (Flight f : new ArrayList<>(state.flights)) {
            double before = f.reached;
            f.reached = Math.min(f.length, (now - f.release) * f.perTick);
            switch (f.kind) {
                case F_LANCE -> {
                    for (Pierce p : f.pierce) {
                        if (p.along() > f.reached || f.struck.contains(p.id())) continue;
                        LivingEntity e = living(level, p.id());
                        f.struck.add(p.id());
                        if (e == null || !DodgeRule.stillThere(e, p.feet(), 0.8)
                                || !strike(level, player, e, 12.0f, "luz_de_la_luna")) {
                            continue;
                        }
                        hitstun(player, e, MurcielagoMoves.tick(0.4), SRC);
                        Vec3 at = f.from.add(f.dir.scale(p.along()));
                        MurcielagoSfx.play(level, at, "pierce");
                        hitEvent(player, f.seg, now, e, at, f.dir, 1,
                                1.0f, f.index, 12.0f);
                    }
                }
                case F_BLADE -> bladeCuts(level, player, f, before, now);
                case F_GIANT -> {
                    if (f.reached >= f.length) blast(level, player, state, f, now);
                }
                default -> {
                }
            }
            if (f.reached >= f.length) state.flights.remove(f);
        }
    }

    /**
     * Sweeps a box from one block behind the previous front to the current front, grown by 2.8
     * blocks. A body is marked struck before damage, so a failed hit is not retried. The hit point
     * lies on the flight line at the body's distance, with its height clamped into the body's box.
     */
    private static void bladeCuts(ServerLevel level, ServerPlayer player, Flight f,
            double before, long now) {
        Vec3 a = f.from.add(f.dir.scale(Math.max(0, before - 1)));
        Vec3 b = f.from.add(f.dir.scale(f.reached));
        AABB box = new AABB(a, b).inflate(2.8, 2.8, 2.8);
        for (LivingEntity e : CombatGeometry.livingEntities(level, player, box,
                x -> valid(player, x))) {
            if (f.struck.contains(e.getUUID())) continue;
            AABB bb = e.getBoundingBox();
            double[] ao = lineAlongOff(f.from, f.dir, e.position());
            if (!bladeCuts(ao[0], ao[1], e.getBbWidth() * 0.5, before, f.reached)) continue;
            // Skip bodies outside the blade's height band.
            if (f.from.y < bb.minY - BLADE_HEIGHT_MARGIN || f.from.y > bb.maxY + BLADE_HEIGHT_MARGIN) {
                continue;
            }
            f.struck.add(e.getUUID());
            if (!strike(level, player, e, 10.0f, "alas_cortantes")) continue;
            hitstun(player, e, MurcielagoMoves.tick(0.35), SRC);
            Vec3 at = new Vec3(f.from.x + f.dir.x * ao[0],
                    Math.clamp(f.from.y, bb.minY, bb.maxY),
                    f.from.z + f.dir.z * ao[0]);
            MurcielagoSfx.play(level, at, "m1_hit");
            hitEvent(player, f.seg, now, e, at, f.dir, 2,
                    1.0f, f.index, 10.0f);
        }
    }

    /**
     * Each tick adds the eased growth between the previous and current fraction of the push, so
     * the steps add up to the full offset. A push is dropped once its duration has passed or its
     * target is gone.
     */
    private static void tickPushes(ServerLevel level, State state, long now) {
        state.pushes.removeIf(p -> {
            LivingEntity e = living(level, p.id());
            if (e == null) return true;
            int t = (int) (now - p.start());
            double u0 = knockK((t - 1.0) / p.ticks());
            double u1 = knockK((double) t / p.ticks());
            Vec3 step = p.offset().scale(u1 - u0);
            if (step.lengthSqr() > 1.0e-8)
                shove(level, e, step, 0.6);
            return t >= p.ticks();
        });
    }

    /**
     * Does nothing once the previous tick is past the end of the travel window. It applies the
     * change in the travel curve between ticks: [0] forward along the segment yaw and [1]
     * vertical.
     */
    private static void clipTravel(ServerPlayer player, Seg seg, int t) {
        Clip clip = seg.clip;
        if (clip == null || clip.travel() == null || seg.lastT + 1 > clip.travel().to() * 20.0 + 1) {
            return;
        }
        double[] a = MurcielagoMoves.travelAt(clip, (seg.lastT + 1) / 20.0);
        double[] b = MurcielagoMoves.travelAt(clip, (t + 1) / 20.0);
        double dF = b[0] - a[0];
        double dY = b[1] - a[1];
        if (Math.abs(dF) < 1.0e-6 && Math.abs(dY) < 1.0e-6) return;
        Vec3 flat = MurcielagoFrame.ahead(seg.yaw).scale(dF);
        // Rise first, then move forward with step-up, then descend.
        if (dY > 1.0e-6) RootMotionMover.move(player, new Vec3(0, dY, 0), 0.0);
        if (flat.lengthSqr() > 1.0e-12) RootMotionMover.move(player, flat, 0.6);
        if (dY < -1.0e-6) RootMotionMover.move(player, new Vec3(0, dY, 0), 0.0);
        player.resetFallDistance();
    }

    /** Moves up, then horizontally (with step-up unless descending), then down; returns the distance moved. */
    private static Vec3 moveAlong(ServerPlayer player, Vec3 step) {
        Vec3 done = Vec3.ZERO;
        Vec3 flat = new Vec3(step.x, 0, step.z);
        // Sideways movement uses 0.6 step-up, except while descending, where step-up would push
        // the caster back onto ledges.
        if (step.y > 1.0e-6) done = done.add(RootMotionMover.move(
                player, new Vec3(0, step.y, 0), 0.0));
        if (flat.lengthSqr() > 1.0e-12) done = done.add(RootMotionMover.move(
                player, flat, step.y < -1.0e-6 ? 0.0 : 0.6));
        if (step.y < -1.0e-6) done = done.add(RootMotionMover.move(
                player, new Vec3(0, step.y, 0), 0.0));
        player.resetFallDistance();
        return done;
    }

    /**
     * Counts a glide tick and moves down by 0.3 blocks or the remaining drop, whichever is
     * smaller. With no ground within the search depth it moves the full 0.3.
     */
    private static void glide(ServerLevel level, ServerPlayer player, Run run) {
        run.glideTicks++;
        double drop = groundDistance(level, player);
        double step = Double.isFinite(drop) ? Math.min(GLIDE_SPEED, drop) : GLIDE_SPEED;
        if (step > 1.0e-4) moveAlong(player, new Vec3(0, -step, 0));
    }

    /**
     * Over each 20-tick cycle the caster moves down at phase 8 and back up at phase 9, so the bob
     * leaves no net drift.
     */
    private static void bob(ServerPlayer player, int t) {
        int phase = Math.floorMod(t, 20);
        if (phase == 8) moveAlong(player, new Vec3(0, -HOVER_BOB, 0));
        else if (phase == 9) moveAlong(player, new Vec3(0, HOVER_BOB, 0));
    }

    /** Cancels gravity while Z/G keep the caster in the air. */
    private static void holdUp(ServerPlayer player, State state, boolean held) {
        // Returns early when nothing changes. The flag is set even when the caster has no gravity
        // attribute. Holding zeroes vertical velocity and marks it for sync; both directions send
        // the changed attribute to the caster's own client.
        if (player == null || state == null || state.gravityHeld == held) return;
        AttributeInstance g = player.getAttribute(Attributes.GRAVITY);
        state.gravityHeld = held;
        if (g == null) return;
        if (held) {
            if (!g.hasModifier(GRAVITY_HOLD)) {
                g.addTransientModifier(new AttributeModifier(GRAVITY_HOLD, -1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            Vec3 m = player.getDeltaMovement();
            player.setDeltaMovement(m.x, 0, m.z);
            player.hurtMarked = true;
        } else {
            g.removeModifier(GRAVITY_HOLD);
        }
        player.connection.send(new ClientboundUpdateAttributesPacket(
                player.getId(), List.of(g)));
    }

    /**
     * Players move through RootMotionMover. When that moves nothing, the resolved step is applied
     * by a teleport that keeps the current rotation. Other entities get the resolved step, with
     * step-up only when on the ground, and mobs lose their current path. In both cases velocity
     * and fall distance are cleared.
     */
    private static void shove(ServerLevel level, LivingEntity e, Vec3 step, double stepUp) {
        if (step.lengthSqr() < 1.0e-10) return;
        if (e instanceof ServerPlayer player) {
            Vec3 moved = RootMotionMover.move(player, step, stepUp);
            if (moved.lengthSqr() < 1.0e-8) {
                moved = RootMotionMover.resolve(player, player.getBoundingBox(), step, stepUp);
                if (moved.lengthSqr() > 1.0e-8) {
                    Vec3 at = player.position().add(moved);
                    player.teleportTo(level, at.x, at.y, at.z,
                            EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0, 0, false);
                }
            }
        } else {
            Vec3 moved = RootMotionMover.resolve(e, e.getBoundingBox(), step,
                    e.onGround() ? stepUp : 0.0);
            if (moved.lengthSqr() > 1.0e-8) {
                e.setPos(e.position().add(moved));
                e.needsSync = true;
            }
            if (e instanceof Mob mob) mob.getNavigation().stop();
        }
        e.setDeltaMovement(Vec3.ZERO);
        e.resetFallDistance();
        e.hurtMarked = true;
    }

    /**
     * Resets invulnerableTime so rapid hits can all land. The damage is scaled by the release, and
     * the hurt sound is muted. The target's velocity from before the hit is restored, so only this
     * class's pushes move it. A successful hit tags the target with SRC.
     */
    private static boolean strike(ServerLevel level, ServerPlayer player, LivingEntity target,
            float damage, String source) {
        if (target == null || !target.isAlive() || !valid(player, target) || damage <= 0) return false;
        target.invulnerableTime = 0;
        Vec3 motion = target.getDeltaMovement();
        float scaled = ReleaseDamage.scale(player, SRC, source, damage);
        boolean hit = AbilityHurtSound.muted(() -> ArrancarAdaptationEffects.hit(
                player,
                target,
                scaled,
                ArrancarAdaptationEffects.Source.RELEASE,
                amount -> target.hurtServer(
                        level, player.damageSources().playerAttack(player), amount))
        );
        target.setDeltaMovement(motion);
        target.hurtMarked = true;
        if (hit) target.getPersistentData().putString("bc_last_murcielago_hit", SRC);
        return hit;
    }

    /**
     * Stun lasts at least 1 tick.
     */
    private static void hitstun(ServerPlayer caster, LivingEntity e, int ticks, String source) {
        CombatControlService.apply(caster, e, CombatControlRequest.hitstun(
                Math.max(1, ticks)).source(source).build());
    }

    /**
     * Far from the caster, the preset destruction call is used. Near them (within radius + crack
     * length + guard + 2 blocks flat), the shape is built here and spared around their feet. For
     * an impact this is a bowl when the point is within 0.8 radius of the floor, shrinking with
     * height; radius 4 at height 2 gives 4 × (1 − 0.35 × 0.5) = 3.3. Higher up it is an open
     * blast. A slam adds cracks spread evenly with up to ±0.3 radians of jitter and 70 to 130
     * percent length. Other kinds give a bowl.
     */
    private static void dig(ServerLevel level, ServerPlayer player, MurcielagoMoves.Dig dig, String source,
            long sequence, Vec3 at) {
        if (dig == null || at == null) return;
        int lip = dig.lip() ? 1 : 0;
        // Close to the caster, carve the shape by hand and spare the area around their feet.
        Vec3 feet = player.position();
        double guard = Math.max(dig.guard(), CASTER_GUARD);
        boolean near = horizontal(feet.subtract(at)).length()
                <= dig.radius() + dig.crackLength() + guard + 2.0;
        DestructionShape shape;
        switch (dig.kind()) {
            case "impact" -> {
                if (!near) {
                    MoveDestruction.impact(level, player, source, sequence, at,
                            dig.radius(), dig.depth(), lip);
                    return;
                }
                Vec3 floor = MoveDestruction.ground(level, at.add(0, 0.6, 0),
                        (int) Math.ceil(dig.radius()) + 2);
                double height = floor == null ? Double.MAX_VALUE : Math.max(0, at.y - floor.y);
                shape = height <= dig.radius() * 0.8
                        // Near the ground: a bowl that shrinks with height above the floor.
                        ? new DestructionShape.Bowl(new Vec3(at.x, floor.y, at.z),
                        dig.radius() * (1.0 - 0.35 * height / Math.max(0.5, dig.radius())),
                        dig.depth(), lip)
                        // High above the ground: an open blast.
                        : new DestructionShape.Blast(at, dig.radius() * 0.85, 0.85);
            }
            case "slam" -> {
                if (!near) {
                    MoveDestruction.slam(level, player, source, sequence, at, dig.radius(),
                            dig.depth(), dig.cracks(), dig.crackLength(), lip);
                    return;
                }
                List<DestructionShape> parts = new ArrayList<>();
                parts.add(new DestructionShape.Bowl(at, dig.radius(), dig.depth(), lip));
                // Local RNG seeded from the cast sequence so the cracks are deterministic.
                Random random = new Random(sequence * 31L + source.hashCode());
                double start = random.nextDouble() * Math.PI * 2.0;
                for (int index = 0; index < dig.cracks(); index++) {
                    double a = start + index * Math.PI * 2.0 / dig.cracks()
                            + (random.nextDouble() - 0.5) * 0.6;
                    Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                    double length = dig.crackLength() * (0.7 + 0.6 * random.nextDouble());
                    parts.add(new DestructionShape.Fissure(at.add(dir.scale(dig.radius() * 0.8)), dir,
                            length, 1.4, Math.max(1, dig.depth() - 1), 1));
                }
                shape = new DestructionShape.Composite(at, parts);
            }
            default -> {
                if (!near) {
                    MoveDestruction.crater(level, player, source, sequence, at, dig.radius(),
                            dig.depth(), lip);
                    return;
                }
                shape = new DestructionShape.Bowl(at, dig.radius(), dig.depth(), lip);
            }
        }
        MoveDestruction.shape(level, player, source, sequence,
                new DestructionShape.Spared(shape, feet, guard), 384);
    }

    /**
     * For a looping clip the sound counter resets at each new pass and timing uses t modulo the
     * clip length. Otherwise it uses t directly.
     */
    private static void sounds(ServerLevel level, ServerPlayer player, Seg seg, int t) {
        if (seg.clip == null) return;
        Vec3 at = player.position().add(0, 1.0, 0);
        if (seg.clip.loop()) {
            int pass = t / seg.ticks;
            if (pass != seg.pass) {
                seg.pass = pass;
                seg.played = 0;
            }
            seg.played = MurcielagoSfx.playDue(level, at, seg.move.clip, seg.played,
                    t % seg.ticks, false);
        } else {
            seg.played = MurcielagoSfx.playDue(level, at, seg.move.clip, seg.played, t, false);
        }
    }

    /**
     * Kind-11 event placed on the ground under the point, or at the point when no ground is found.
     */
    private static void gust(ServerLevel level, ServerPlayer player, Seg seg, long now, Vec3 over) {
        Vec3 g = groundUnder(level, over.add(0, 0.5, 0));
        event(player, seg, now, 11, g != null ? g : over,
                null, null, null);
    }

    /**
     * Puts the segment's elapsed seconds in front of the data values. Null points become NONE and
     * a null direction becomes zero.
     */
    private static void event(ServerPlayer player, Seg seg, long now, int kind, Vec3 pos, Vec3 to,
            Vec3 dir, int[] ids, float... data) {
        float[] full = new float[data.length + 1];
        full[0] = seg.time(now);
        System.arraycopy(data, 0, full, 1, data.length);
        cue(player, MurcielagoMovePayload.event(player.getId(), seg.castId, seg.move.ordinal(), now,
                kind, pos == null ? MurcielagoMovePayload.NONE : pos,
                to == null ? MurcielagoMovePayload.NONE : to,
                dir == null ? Vec3.ZERO : dir, ids, full));
    }

    /**
     * Kind-2 event whose data is the hit source code, size, flight or slam index and damage.
     */
    private static void hitEvent(ServerPlayer player, Seg seg, long now, LivingEntity e, Vec3 at,
            Vec3 dir, int source, float size, int index, float damage) {
        event(player, seg, now, 2, at, null, dir,
                new int[]{e.getId()}, source, size, index, damage);
    }

    /**
     * The tap sees each payload before the broadcast, in the same order clients get them.
     */
    private static void cue(ServerPlayer player, MurcielagoMovePayload payload) {
        Consumer<MurcielagoMovePayload> tap = qaTap;
        if (tap != null) tap.accept(payload);
        MurcielagoMovePayload.broadcast(player, payload);
    }

    // ---------------- Pure contracts ----------------

    public static int formedTick() {
        // Tick of the lance's formed beat, with a 0.42-second fallback.
        Clip c = Move.LUZ_FORM.facts();
        return MurcielagoMoves.tick(c == null ? 0.42 : c.beat("formed", 0.42));
    }

    /**
     * Tick of the throw's release beat, with a 0.36-second fallback.
     */
    public static int throwReleaseTick() {
        Clip c = Move.LUZ_THROW.facts();
        return MurcielagoMoves.tick(c == null ? 0.36 : c.beat("release", 0.36));
    }

    /**
     * Throw-clip tick at which to start re-forming so that the form beat lands REFORM_AFTER
     * seconds after release. The defaults give tick(0.64).
     */
    public static int reformStartTick() {
        Clip t = Move.LUZ_THROW.facts();
        Clip f = Move.LUZ_FORM.facts();
        double release = t == null ? 0.36 : t.beat("release", 0.36);
        double form = f == null ? 0.22 : f.beat("form", 0.22);
        return MurcielagoMoves.tick(release + REFORM_AFTER - form);
    }

    /**
     * The last throw occupies only the throw clip (15 ticks by fallback). Earlier throws also
     * cover the re-form start plus the form clip (14 by fallback).
     */
    public static int throwRunTicks(int throwsLeftAfter) {
        Clip t = Move.LUZ_THROW.facts();
        Clip f = Move.LUZ_FORM.facts();
        if (throwsLeftAfter <= 0) return t == null ? 15 : t.ticks();
        return reformStartTick() + (f == null ? 14 : f.ticks());
    }

    /** Ticks needed to cover the distance at the given speed per second; at least one tick. */
    public static int flightTicks(double distance, double speedPerSecond) {
        // A speed that is zero, negative or NaN gives 1. The epsilon keeps exact multiples from
        // rounding up; 20 blocks at 80 per second is 4 per tick, which gives 5 ticks.
        if (!(speedPerSecond > 0.0)) {
            return 1;
        }
        return Math.max(1, (int) Math.ceil(distance / (speedPerSecond / 20.0) - 1.0e-9));
    }

    /**
     * Seconds from the grab beat to the end of the grab clip, plus the regrow clip, the stab beat
     * and 0.5 spare. With fallbacks, 1.0 − 0.12 + 1.1 + 0.45 + 0.5 = 2.93 seconds.
     */
    public static int grabStunTicks() {
        Clip g = Move.REGEN_GRAB.facts();
        Clip r = Move.REGEN_REGROW.facts();
        Clip s = Move.REGEN_STAB.facts();
        double grab = g == null ? 0.12 : g.beat("grab", 0.12);
        double stab = s == null ? 0.45 : s.beat("stab", 0.45);
        double seconds = (g == null ? 1.0 : g.length()) - grab
                + (r == null ? 1.1 : r.length()) + stab + 0.5;
        return MurcielagoMoves.tick(seconds);
    }

    public static double regrowStart() {
        Clip r = Move.REGEN_REGROW.facts();
        return r == null ? 0.22 : r.beat("regrow_start", 0.22);
    }

    public static double regrowEnd() {
        Clip r = Move.REGEN_REGROW.facts();
        return r == null ? 0.88 : r.beat("regrow_end", 0.88);
    }

    /** Ten percent of the caster's maximum health. */
    public static float healAmount(LivingEntity caster) {
        // A 40-health caster heals 4.
        return caster == null ? 0 : (float) (caster.getMaxHealth() * 0.10);
    }

    /**
     * Open while hover time remains and fewer than three slams have landed.
     */
    public static boolean hoverOpen(long now, long until, int slams) {
        return now < until && slams < 3;
    }

    /** Eased dive progress for clip time c across the slam clip's travel window. */
    public static double diveK(Clip slam, double animationFraction) {
        // Normalises the time into the travel window before easing; with a window of 0.06 to 0.2,
        // 0.13 maps to 0.5. Values outside the window go to easeIn unclamped.
        double from = slam == null || slam.travel() == null ? 0.06 : slam.travel().from();
        double to = slam == null || slam.travel() == null ? 0.2 : slam.travel().to();
        return MurcielagoMoves.easeIn((animationFraction - from) / Math.max(1.0e-6, to - from));
    }

    /**
     * Stops short along the flat line toward the slam and keeps the slam's height. From (0, y, 0)
     * toward (10, 0, 0) with 0.9 it gives (9.1, 0, 0). A shorter distance than shortBy lands at
     * the start's x and z, and no horizontal gap returns the slam point.
     */
    public static Vec3 landPoint(Vec3 from, Vec3 slam, double shortBy) {
        Vec3 flat = new Vec3(slam.x - from.x, 0, slam.z - from.z);
        double d = flat.length();
        if (d < 1.0e-6) return slam;
        double back = Math.min(shortBy, d);
        return new Vec3(slam.x - flat.x / d * back, slam.y, slam.z - flat.z / d * back);
    }

    public static double knockK(double u) {
        return MurcielagoMoves.easeOut(u);
    }

    /**
     * Flat projection onto the direction. With dir (1, 0, 0), a point 3 ahead and 4 to the side
     * gives along 3 and off 4. A vertical direction gives along 0 and off equal to the full flat
     * distance.
     */
    public static double[] lineAlongOff(Vec3 from, Vec3 dir, Vec3 point) {
        double dx = point.x - from.x;
        double dz = point.z - from.z;
        double len = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        double ux = len < 1.0e-9 ? 0 : dir.x / len;
        double uz = len < 1.0e-9 ? 0 : dir.z / len;
        double along = dx * ux + dz * uz;
        double ox = dx - ux * along;
        double oz = dz - uz * along;
        return new double[]{along, Math.sqrt(ox * ox + oz * oz)};
    }

    /**
     * A body is cut when it lies within the blade's width and between the previous
     * and current wave front, widened by the target's half width.
     */
    public static boolean bladeCuts(double along, double off, double half,
            double beforeReached, double reached) {
        // The side limit is 1.8 plus half width. The back limit reaches one block plus half width
        // behind the previous front. With half 0.3, previous 6 and reached 7.5, along values from
        // 4.7 to 7.8 are cut.
        if (off > 1.8 + half) return false;
        double before = Math.max(0, beforeReached);
        double from = before - half - 1.0;
        return along >= from && along - half <= reached && along + half >= 0;
    }

    /**
     * Sorts indices by distance along, nearest first, and keeps at most max. A negative max
     * returns an empty array.
     */
    public static int[] pierceOrder(double[] alongs, int max) {
        Integer[] idx = new Integer[alongs.length];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        Arrays.sort(idx, (a, b) -> Double.compare(alongs[a], alongs[b]));
        int n = Math.min(Math.max(0, max), idx.length);
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = idx[i];
        return out;
    }

    /**
     * At least 0.8 blocks. Half width 0.3 gives 0.8 and half width 1.0 gives 1.4.
     */
    public static double grabDistance(double targetHalfWidth) {
        return Math.max(0.8, targetHalfWidth + 0.4);
    }

    /** Whether a body lies in the dash corridor and within reach of the distance dashed so far. */
    public static boolean dashCatches(double along, double off, double half, double dash) {
        // The side limit is 1.2 plus half width, bodies behind the start are skipped, and reach is
        // capped at 10. With half 0.3 at 5 blocks along, a catch needs at least 4.2 blocks dashed.
        return !(off > 1.2 + half)
                && !(along < -half)
                && along - grabDistance(half) <= Math.min(dash, 10.0);
    }

    /** Dash distance at which the caster stops in front of the target. */
    public static double dashStop(double along, double targetHalfWidth) {
        // With the same body at 5 blocks along and half 0.3, the caster stops at 4.2. The result
        // is clamped to 0 to 10.
        return Math.clamp(along - grabDistance(targetHalfWidth), 0.0, 10.0);
    }

    /**
     * With authored 4, centre distance 5 and guard 1.2, the radius is 3.8; it never goes below 0.
     */
    public static double guardedRadius(double authored, double centreDistance, double guard) {
        return Math.max(0, Math.min(authored, centreDistance - guard));
    }

    /**
     * Finds the crack point nearest the caster, flat and clamped to the crack's length, and
     * reports whether it is farther than half.
     */
    public static boolean crackClear(Vec3 origin, Vec3 dir, double length, Vec3 caster, double half) {
        double[] ao = lineAlongOff(origin, dir, caster);
        double along = Math.clamp(ao[0], 0.0, length);
        double ex = origin.x + dir.x * along - caster.x;
        double ez = origin.z + dir.z * along - caster.z;
        return Math.sqrt(ex * ex + ez * ez) > half;
    }

    // ---------------- World helpers ----------------

    private static LivingEntity strictCrosshairTarget(ServerPlayer caster, double range,
            double pickRadius) {
        // For multipart bodies the ray's hit on a part is used; otherwise the body centre. A
        // candidate must be ahead within range, within max(pick, half width + 0.4) of the ray, and
        // visible from the eye. The nearest along the ray wins.
        ServerLevel level = caster.level();
        Vec3 start = caster.getEyePosition(1.0f);
        Vec3 look = safeLook(caster);
        Vec3 end = start.add(look.scale(range));
        AABB query = new AABB(start, end).inflate(pickRadius, pickRadius, pickRadius);
        LivingEntity best = null;
        double bestForward = Double.MAX_VALUE;
        for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster, query,
                entity -> valid(caster, entity))) {
            Vec3 center = CombatGeometry.multipart(candidate)
                    ? CombatGeometry.clip(candidate, start, end, pickRadius).orElse(null)
                    : centreOf(candidate);
            if (center == null) continue;
            double forward = center.subtract(start).dot(look);
            if (forward < 0 || forward > range) continue;
            Vec3 closest = start.add(look.scale(forward));
            double threshold = Math.max(pickRadius,
                    candidate.getBbWidth() * 0.5 + 0.4);
            if (center.distanceTo(closest) > threshold
                    || !clear(level, caster, start, center) || forward >= bestForward) continue;
            bestForward = forward;
            best = candidate;
        }
        return best;
    }

    /**
     * End of the look ray, pulled back to the first block hit.
     */
    private static Vec3 rayEnd(ServerPlayer caster, double range) {
        Vec3 eye = caster.getEyePosition(1.0f);
        Vec3 end = eye.add(safeLook(caster).scale(range));
        return blockClip(caster.level(), caster, eye, end);
    }

    /**
     * Returns the first collider block hit between the points, ignoring fluids, or the end point
     * when nothing is hit.
     */
    private static Vec3 blockClip(ServerLevel level, Entity caster, Vec3 from, Vec3 to) {
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : to;
    }

    /**
     * The lance middle is offset from the authored grip toward the aim by midOffset of the lance
     * scale, or straight ahead when there is no usable aim.
     */
    private static Vec3 lanceMiddle(ServerPlayer player, float yaw, double[] authoredHand,
            double scale, Vec3 aim) {
        Vec3 grip = MurcielagoFrame.toWorld(authoredHand, player.position(), yaw);
        Vec3 axis = aim == null ? MurcielagoFrame.ahead(yaw) : aim.subtract(grip);
        axis = axis.lengthSqr() < 1.0e-6 ? MurcielagoFrame.ahead(yaw) : axis.normalize();
        return grip.add(axis.scale(MurcielagoMoves.midOffset(scale)));
    }

    private static Vec3 groundUnder(ServerLevel level, Vec3 at) {
        return MoveDestruction.ground(level, at, GROUND_SEARCH);
    }

    /**
     * Searches 6 blocks down from one block above the point and falls back to the point itself.
     */
    private static Vec3 groundOr(ServerLevel level, Vec3 at) {
        Vec3 g = MoveDestruction.ground(level, at.add(0, 1.0, 0), 6);
        return g != null ? g : at;
    }

    /**
     * Starts 0.05 above the feet so the block underfoot is found, and counts fluids as ground.
     * Returns infinity when nothing is within 48 blocks; callers check Double.isFinite before
     * using it.
     */
    private static double groundDistance(ServerLevel level, ServerPlayer player) {
        Vec3 feet = player.position();
        BlockHitResult hit = level.clip(new ClipContext(feet.add(0, 0.05, 0),
                feet.add(0, -GROUND_SEARCH, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, player));
        return hit.getType() == HitResult.Type.BLOCK
                ? Math.max(0, feet.y - hit.getLocation().y)
                : Double.POSITIVE_INFINITY;
    }

    /**
     * Flat reach is the radius plus half width. The body may stand at most height above the point,
     * and its top may lie at most height below it.
     */
    private static boolean withinFlat(LivingEntity e, Vec3 at, double radius, double height) {
        double dx = e.getX() - at.x;
        double dz = e.getZ() - at.z;
        double reach = radius + e.getBbWidth() * 0.5;
        return dx * dx + dz * dz <= reach * reach
                && e.getY() - at.y <= height
                && at.y - (e.getY() + e.getBbHeight()) <= height;
    }

    /**
     * True only when no collider block lies between the points.
     */
    private static boolean clear(Level level, Entity caster, Vec3 from, Vec3 to) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster)).getType() == HitResult.Type.MISS;
    }

    /**
     * Returns null for a missing id or level, an unknown entity, a non-living entity or a dead
     * one.
     */
    private static LivingEntity living(ServerLevel level, UUID id) {
        if (id == null || level == null) return null;
        Entity entity = level.getEntity(id);
        return entity instanceof LivingEntity live && live.isAlive() ? live : null;
    }

    /**
     * Excludes the caster, the dead, spectators, marker armor stands, teammates, anything
     * KendoCaster disallows and creative players.
     */
    private static boolean valid(ServerPlayer caster, LivingEntity entity) {
        if (entity == null || entity == caster || !entity.isAlive() || entity.isSpectator()) return false;
        if (entity instanceof ArmorStand stand && stand.isMarker()) return false;
        return !ExplodeUtils.isSameTeamOrSelf(caster, entity)
                && KendoCaster.mayHit(caster, entity)
                && !(entity instanceof ServerPlayer other && other.isCreative());
    }

    /**
     * Sets the yaw, head yaw and body yaw together so the model faces the move direction at once.
     */
    private static void face(ServerPlayer player, float yaw) {
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.setYBodyRot(yaw);
    }

    private static Vec3 horizontal(Vec3 v) {
        return new Vec3(v.x, 0, v.z);
    }

    private static double horizontalLength(Vec3 v) {
        return Math.sqrt(v.x * v.x + v.z * v.z);
    }

    /**
     * Point at 52 percent of the body's height, used as aim and hit location.
     */
    private static Vec3 centreOf(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.52, 0);
    }

    /**
     * Nearest point of the box to the given point; damage falloff and radius checks measure from
     * it.
     */
    private static Vec3 closest(AABB box, Vec3 point) {
        return new Vec3(
                Math.clamp(point.x, box.minX, box.maxX),
                Math.clamp(point.y, box.minY, box.maxY),
                Math.clamp(point.z, box.minZ, box.maxZ));
    }

    /**
     * Falls back to (0, 0, 1) when the look vector is close to zero length.
     */
    private static Vec3 safeLook(ServerPlayer player) {
        Vec3 look = CasterControl.look(player);
        return look.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : look.normalize();
    }

    private static int[] toArray(List<Integer> ids) {
        int[] out = new int[ids.size()];
        for (int i = 0; i < out.length; i++) out[i] = ids.get(i);
        return out;
    }

    /**
     * Shows the message above the hotbar, and skips null or empty messages.
     */
    private static void sendActionBar(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.sendSystemMessage(Component.literal(message), true);
        }
    }

    // ---------------- Event hooks ----------------

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Cancels fall damage while the caster's noFall flag is set; all other damage passes
        // through.
        if (STATES.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (!event.getSource().is(DamageTypeTags.IS_FALL)) return;
        State state = STATES.get(player.getUUID());
        if (state != null && state.noFall) event.setCanceled(true);
    }

    /**
     * Logging out clears everything, including the grab, and drops the lance without a cooldown.
     */
    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearRuntimeState(player);
    }

    /**
     * A dimension change removes the state and ends visuals and the lance through clearState.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State state = STATES.remove(player.getUUID());
        if (state != null) clearState(player, state);
    }

    /**
     * Deaths that another handler cancelled are ignored.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (STATES.isEmpty() || event == null || event.isCanceled()) return;
        if (event.getEntity() instanceof ServerPlayer player) clearRuntimeState(player);
    }

    /**
     * Drops every state without per-player cleanup once the server has stopped.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATES.clear();
    }

    /**
     * A lighter cleanup than clearRuntimeState. It ends the run's segment on clients and releases
     * control, drops the lance with reason 2 and no cooldown, and restores gravity and fall
     * distance.
     */
    private static void clearState(ServerPlayer player, State state) {
        long now = player.level().getGameTime();
        if (state.run != null && state.run.seg != null) {
            cue(player, MurcielagoMovePayload.end(player.getId(), state.run.seg.castId,
                    state.run.seg.move.ordinal(), now));
            CasterControl.release(player);
        }
        if (state.lance != null) {
            lanceGone(player, state, now, 2, false);
        }
        holdUp(player, state, false);
        player.resetFallDistance();
    }

    /**
     * True when no player has any Murcielago state.
     */
    static boolean idle() {
        return STATES.isEmpty();
    }
}
