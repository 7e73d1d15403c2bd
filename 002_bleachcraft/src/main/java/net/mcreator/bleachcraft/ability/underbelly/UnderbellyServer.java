/*
 * Runs the server half of the Underbelly ability kit: it checks each activation, keeps one mutable
 * State per caster in a concurrent map keyed by player UUID, and once per server tick advances the
 * running cast, the lidocaine window and every launched flight. Casts call back into the static
 * hooks here (gridOn, gridOff, lidocaineOpen, lidocaineSent, launch, startCooldown). Flights
 * resolve through onHit, onArrive and onPickup into damage, roots, heals, reiryoku drains and
 * analysis holes. Holes live in the shared ANALYSIS book, which also scales Quincy ability damage
 * through the damage events and is expired every 20 ticks. Most visuals reach clients as
 * UnderbellyCuePayload cues, and logout, death and dimension change tear the caster's state down.
 */
package net.mcreator.bleachcraft.ability.underbelly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.quincy.QuincyAbilityDamage;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.network.UnderbellyCuePayload;
import net.mcreator.bleachcraft.party.Allies;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server side of the Underbelly kit: casts, the analysis grid, the lidocaine window,
 * live flights and their effects.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class UnderbellyServer {
    /**
     * Domain under which every cooldown started by startCooldown is registered with
     * BattleHotbarCooldownService.
     */
    public static final String COOLDOWN_DOMAIN = "quincy_kido";

    /** Movement-speed modifier applied while a cast slows the caster. */
    static final Identifier SLOW_ID = Identifier.fromNamespaceAndPath("bleachcraft", "underbelly_slow");

    /** Per-caster runtime state; marks live in {@code ANALYSIS} and locks in {@link UnderbellyLocks}. */
    static final class State {
        /**
         * The one channelled cast. While it is non-null, tryUse refuses every key except an aiming
         * X, and tickCaster clears it once step reports done.
         */
        UnderbellyCast cast;
        /**
         * Set by gridOn and cleared by gridOff with any colour other than 2. While it is true,
         * onDamagePost stamps holes on each connected hit, and another C press goes to
         * recastMorphine instead of starting a new cast.
         */
        boolean grid;
        /**
         * Lidocaine window flag. lidocaineOpen sets it, and gridOff with colour 2 clears it,
         * either after the third send or once lidoEnd has passed.
         */
        boolean lido;
        /**
         * Hotbar slot of the R press that opened the window. Re-sends and the close cooldown use
         * this slot, not the slot of a later press.
         */
        int lidoSlot;
        /**
         * Sends made in the current window. lidocaineSent closes the window when this count
         * reaches 3.
         */
        int lidoSends;
        /**
         * Earliest game tick at which tryUse accepts an R re-send. Earlier presses are refused.
         */
        long lidoNextSend;
        /**
         * Game tick at which tickCaster closes the window, provided no cast is running at that
         * moment.
         */
        long lidoEnd;
        /**
         * Counts, per receiver UUID, how many R absorbs that receiver has taken this window.
         * absorb reads the count before incrementing it to pick the heal step, and lidocaineOpen
         * clears the map.
         */
        final Map<UUID, Integer> lidoReceived = new HashMap<>();
        /**
         * The X flight that arrived and is hovering. A later X press builds a BlindSpot from it
         * while its phase is HOVER. The field is cleared when the flight expires, is picked up or
         * reaches DONE.
         */
        UnderbellyFlight xHover;
        /**
         * Live flights that tickFlights steps each tick. launch appends to the list, and flights
         * are removed only once their phase is DONE.
         */
        final List<UnderbellyFlight> flights = new ArrayList<>();
        /**
         * Movement state last cued to the caster: 0 free, 1 slowed, 2 rooted. applyMovement sends
         * a STATE cue only when the wanted value differs from this one.
         */
        int moveState = 0;

        /**
         * Idle means no cast, no grid, no lidocaine window, no flight and a free movement state.
         * onServerTick drops idle entries, so a later state() call starts from a fresh State.
         */
        boolean idle() {
            return cast == null && !grid && !lido && flights.isEmpty() && moveState == 0;
        }
    }

    /**
     * Concurrent map, so onServerTick can remove entries through its entry iterator while other
     * handlers read it.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Marks keyed by caster and target UUID. They outlive STATES entries and are cleared only by
     * expire, onDeath and dropMarks.
     */
    static final UnderbellyAnalysis.Book ANALYSIS = new UnderbellyAnalysis.Book();
    /**
     * The counter starts at 1 and feeds nextFlightId.
     */
    private static final AtomicLong FLIGHT_IDS = new AtomicLong(1L);
    /**
     * One shared source for hole counts, lock picks and cue seeds.
     */
    private static final Random RNG = new Random();

    private UnderbellyServer() {
    }

    /**
     * Creates the State on demand. Hooks such as gridOn and lidocaineOpen therefore recreate an
     * entry even after onServerTick removed an idle one.
     */
    static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.getUUID(), k -> new State());
    }

    /**
     * The shifted clock has zeros in its low 20 bits, so those bits carry the counter unchanged.
     * The higher bits mix the counter with the clock; for example, counter 5 keeps 5 in its low
     * bits whatever nanoTime returns.
     */
    static long nextFlightId() {
        return FLIGHT_IDS.getAndIncrement() ^ (System.nanoTime() << 20);
    }

    /**
     * True when activating this Underbelly key right now re-casts what is already live
     * (grid up, blind-spot aiming or hovering, lidocaine window open). Read-only.
     */
    public static boolean isRecast(ServerPlayer player, String id) {
        // Without a null player or a State entry nothing is live, so no key counts as a recast.
        if (player == null) return false;
        var st = STATES.get(player.getUUID());
        if (st == null) return false;
        // The cases correspond to the tryUse branches taken before a new cast is built: C against
        // a grid with no cast, X releasing an aiming BlindSpot or reusing a hover, and R inside an
        // open window.
        return switch (UnderbellySkills.normalize(id)) {
            case "underbelly_c" -> st.grid && st.cast == null;
            case "underbelly_x" -> (st.cast instanceof UnderbellyBlindSpot bs && bs.aiming())
                    || (st.xHover != null && st.cast == null);
            case "underbelly_r" -> st.lido && st.cast == null;
            default -> false;
        };
    }

    /** True while an Underbelly cast is running. */
    public static boolean isCasting(ServerPlayer player) {
        var st = player == null ? null : STATES.get(player.getUUID());
        return st != null && st.cast != null;
    }

    /** True while an analysis grid is up. */
    public static boolean gridOn(ServerPlayer player) {
        var st = player == null ? null : STATES.get(player.getUUID());
        return st != null && st.grid;
    }

    /**
     * Entry point for every Underbelly activation. Returns true when the skill took
     * effect or the trigger intentionally released an aiming channel.
     */
    public static boolean tryUse(ServerPlayer player, int slot, String id) {
        // Rejects null players and any player not in a ServerLevel before any state is touched.
        if (!(player != null && player.level() instanceof ServerLevel)) return false;
        // The id is normalised once, so the isUnderbellyAbility check, the comparisons below and
        // the final switch all see the canonical id.
        String skill = UnderbellySkills.normalize(id);
        if (!UnderbellySkills.isUnderbellyAbility(skill)) return false;
        if (!UnderbellyUtils.hasUnderbelly(player)) {
            refuse(player, "Underbelly Schrift required.");
            return false;
        }
        // If the activation is refused after this point, the new State stays idle, and the next
        // server tick removes it.
        var st = state(player);

        // The aiming X releases from its own trigger — and only that:
        if ("underbelly_x".equals(skill) && st.cast instanceof UnderbellyBlindSpot bs && bs.aiming()) {
            bs.release(player, null);
            return true;
        }
        // One channel at a time; a hovering X rides shotgun and never blocks.
        if (st.cast != null) {
            refuse(player, "");
            return false;
        }
        // The recast branches come before the Vollstandig and canAct checks below, so those checks
        // do not apply to them.
        if ("underbelly_c".equals(skill) && st.grid) {
            return recastMorphine(player, st, slot);
        }
        // Only a hover still in the HOVER phase is reused. The BlindSpot gets the hover flight
        // instead of launching a new one.
        if ("underbelly_x".equals(skill) && st.xHover != null
                && st.xHover.phase() == UnderbellyFlight.Phase.HOVER) {
            return begin(player, st, new UnderbellyBlindSpot(player, slot, st.xHover));
        }
        // For example, after a send at tick 100, lidocaineSent sets lidoNextSend to 100 +
        // R_SEND_GAP, and any press before that tick is refused here.
        if ("underbelly_r".equals(skill) && st.lido) {
            long now = player.level().getGameTime();
            if (now < st.lidoNextSend) {
                refuse(player, "");
                return false;
            }
            // The re-send uses the stored lidoSlot and passes true where a fresh cast passes
            // false.
            return begin(player, st, new UnderbellyLidocaine(player, st.lidoSlot, true));
        }
        // Only first activations reach here, so the Vollstandig and combat-control gates below
        // apply just to new casts.
        var info = UnderbellySkills.byId(skill);
        if (info.vollstandig() && !VollstandigTransformationServer.isVollstandigActive(player)) {
            refuse(player, info.title() + " needs Vollstandig.");
            return false;
        }
        if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) {
            refuse(player, "Cannot use Underbelly ability right now.");
            return false;
        }
        // One fresh cast per key. Any id without a case yields null, and tryUse then returns false
        // without a refusal cue.
        UnderbellyCast cast = switch (skill) {
            case "underbelly_c" -> new UnderbellyMorphine(player, slot, null);
            case "underbelly_x" -> new UnderbellyBlindSpot(player, slot, null);
            case "underbelly_z" -> new UnderbellyWeakness(player, slot);
            case "underbelly_g" -> new UnderbellyOpium(player, slot);
            case "underbelly_r" -> new UnderbellyLidocaine(player, slot, false);
            default -> null;
        };
        return cast != null && begin(player, st, cast);
    }

    /**
     * The cast is stored before start, so any call back into this class during start finds it in
     * place. applyMovement runs after start so the caster's slow or root for age 0 takes effect at
     * once instead of a tick later.
     */
    private static boolean begin(ServerPlayer player, State st, UnderbellyCast cast) {
        st.cast = cast;
        cast.start(player);
        applyMovement(player, st);
        return true;
    }

    /** C again against a live grid: target under the crosshair re-shoots, none retires. */
    private static boolean recastMorphine(ServerPlayer player, State st, int slot) {
        // Uses the same 32-block reach that gridOn uses for its scan radius.
        var target = pickTarget(player, 32.0);
        // With no valid target, the grid retires with colour 0. This still counts as success, so
        // the press is not reported as failed.
        if (target == null) {
            gridOff(player, 0);
            return true;
        }
        return begin(player, st, new UnderbellyMorphine(player, slot, target));
    }

    /** Shared crosshair pick: the enemy under the player's aim, line of sight required. */
    static LivingEntity pickTarget(ServerPlayer player, double range) {
        // Asks the shared target-assist service for a look-based pick limited to range. The result
        // is then checked again below.
        var picked = net.mcreator.bleachcraft.combat.lockon.TargetAssistService.selectTarget(
                player, net.mcreator.bleachcraft.combat.lockon.TargetAssistProfiles.lookTarget(range, 1.0));
        var target = picked != null && picked.isPresent() ? picked.getTarget() : null;
        // Picks that fail isEnemy (allies, the caster, dead or removed bodies, other levels) count
        // as no target.
        if (target == null || !isEnemy(player, target)) return null;
        var eye = player.getEyePosition(1.0F);
        // Adds one block of slack over the requested range, measured from the eye to aimCentre.
        // For example, at range 32 a body centre 32.8 blocks away passes and one 33.2 away does
        // not.
        if (eye.distanceTo(aimCentre(target)) > range + 1.0) return null;
        // Final line-of-sight test from the eye to the target's aim point. A blocked view returns
        // null even when the pick succeeded.
        return net.mcreator.bleachcraft.combat.CombatGeometry
                .visible(player.level(), player, eye, net.mcreator.bleachcraft.combat.CombatGeometry.aimPoint(target, eye))
                ? target : null;
    }

    // ------------------------------------------------------------------ input

    /** The aim stance relayed this client tick — only the aiming X consumes it. */
    public static void onInput(ServerPlayer player, net.mcreator.bleachcraft.network.UnderbellyInputPayload payload) {
        // Input is ignored unless the running cast is a BlindSpot that is still aiming.
        var st = player == null ? null : STATES.get(player.getUUID());
        if (st == null || !(st.cast instanceof UnderbellyBlindSpot bs) || !bs.aiming()) return;
        // RELEASE turns the relayed pitch and yaw into a direction and fires. Any other action
        // cancels the aim.
        if (payload.action() == net.mcreator.bleachcraft.network.UnderbellyInputPayload.Action.RELEASE) {
            bs.release(player, net.minecraft.world.phys.Vec3.directionFromRotation(payload.pitch(), payload.yaw()));
        } else {
            bs.cancelAim(player);
        }
    }

    // ------------------------------------------------------------- refusal/cd

    public static void refuse(ServerPlayer player, String message) {
        // A null or empty message skips the action-bar text, but the REFUSED cue below is sent in
        // every case.
        if (message != null && !message.isEmpty()) {
            player.sendSystemMessage(Component.literal(message), true);
        }
        // Refusal cue to the caster.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, net.mcreator.bleachcraft.network
                .UnderbellyCuePayload.of(player.getId(), net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.MORPHINE,
                net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.REFUSED,
                player.level().getGameTime(), player.level().getGameTime(), player.position(), player.position(),
                -1, 0, 0L));
    }

    static void startCooldown(ServerPlayer player, int slot, int ticks) {
        // Only staged slots with a positive duration get a cooldown. Calls for any other slot, or
        // with zero ticks, do nothing.
        if (ticks > 0 && BattleHotbarSlots.isStagedSlot(slot)) {
            BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot, ticks);
        }
    }

    // ======================================================= casts call these

    /** Raises the analysis grid and opens holes on every enemy in range. */
    static void gridOn(ServerPlayer caster, long startTick) {
        // Goes through state(), so the grid flag is set even if the caster's entry had been
        // removed.
        var st = state(caster);
        st.grid = true;
        ServerLevel level = caster.level();
        long now = level.getGameTime();
        // The random seed and the 32-block radius travel in the SCAN cue, so the client can draw
        // the scan. Only the caster receives it.
        cueCaster(caster, net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(caster.getId(),
                net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.MORPHINE,
                net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.SCAN, startTick, now,
                caster.position(), caster.position(), -1, 0, RNG.nextLong(), 32.0, 0.6));
        // Each enemy gets its own random hole count. addHoles reports how many actually opened,
        // and that number drives the EMERGE cue in holesChanged.
        for (LivingEntity e : enemiesNear(level, caster, caster.position(), 32.0)) {
            int n = UnderbellyAnalysis.scanHoles(RNG);
            int opened = ANALYSIS.addHoles(caster.getUUID(), e.getUUID(), n, now);
            holesChanged(caster, e, opened);
        }
    }

    /**
     * Colour 2 closes the lidocaine window and leaves the grid alone. Any other colour clears the
     * grid. The cue's move follows the same split.
     */
    static void gridOff(ServerPlayer caster, int colour) {
        var st = state(caster);
        if (colour == 2) st.lido = false;
        else st.grid = false;
        cueCaster(caster, net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(caster.getId(),
                colour == 2
                        ? net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.LIDOCAINE
                        : net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.MORPHINE,
                net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.GRID_OFF,
                caster.level().getGameTime(), caster.level().getGameTime(), caster.position(), caster.position(),
                -1, colour, 0L));
    }

    /**
     * Opening a window resets every lidocaine field, so a window never inherits sends, a deadline
     * or receiver counts from an earlier one.
     */
    static void lidocaineOpen(ServerPlayer caster, int slot, long firstSend) {
        var st = state(caster);
        long now = caster.level().getGameTime();
        st.lido = true;
        st.lidoSlot = slot;
        st.lidoSends = 0;
        st.lidoNextSend = firstSend;
        // The window length is counted from the current tick, not from firstSend.
        st.lidoEnd = now + UnderbellyKitMath.R_WINDOW;
        st.lidoReceived.clear();
        cueCaster(caster, net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(caster.getId(),
                net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.LIDOCAINE,
                net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.SCAN, now, now, caster.position(),
                caster.position(), -1, 2, RNG.nextLong(), 32.0, 0.6));
    }

    /**
     * For example, the first two calls leave lidoSends at 1 and 2 and push lidoNextSend forward.
     * The third reaches 3 and closes the window at once.
     */
    static void lidocaineSent(ServerPlayer caster, int slot) {
        var st = state(caster);
        st.lidoSends++;
        // The gap is measured from the tick of this send.
        st.lidoNextSend = caster.level().getGameTime() + UnderbellyKitMath.R_SEND_GAP;
        if (st.lidoSends >= 3) lidocaineClose(caster, st);
    }

    /**
     * gridOff clears lido, so a second close attempt returns here. This keeps the cooldown from
     * starting twice when a send limit and the deadline meet.
     */
    private static void lidocaineClose(ServerPlayer caster, State st) {
        if (!st.lido) return;
        gridOff(caster, 2);
        // The R cooldown starts when the window closes, on the slot that opened it.
        startCooldown(caster, st.lidoSlot, UnderbellyKitMath.R_COOLDOWN);
    }

    /** Releases a flight: registers it and cues every client. */
    static void launch(ServerPlayer caster, UnderbellyFlight f, UnderbellyCuePayload.Move move, double speed) {
        // The flight is registered before the cue, so tickFlights steps it from the next tick. The
        // cue carries the speed, a homing flag (1.0 when homingId is 0 or more), the scale and the
        // radius.
        state(caster).flights.add(f);
        cue(caster, net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(caster.getId(), move,
                net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.FLY, caster.level().getGameTime(),
                caster.level().getGameTime(), f.pos(), f.goal(), f.homingId(), f.colour, f.id, speed,
                f.homingId() >= 0 ? 1.0 : 0.0, f.scale, f.radius));
    }

    /**
     * Ids without a case, including C's flights, fall back to MORPHINE.
     */
    private static net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move moveOf(String skillId) {
        return switch (skillId) {
            case "underbelly_x" -> net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.BLIND_SPOT;
            case "underbelly_z" -> net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.WEAKNESS;
            case "underbelly_g" -> net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.OPIUM;
            case "underbelly_r" -> net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.LIDOCAINE;
            default -> net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.MORPHINE;
        };
    }

    /**
     * Point cue for an event on a flight: both time fields are the current tick and both positions
     * are the given point. The extra values are passed through as given.
     */
    private static void flightCue(ServerPlayer caster, UnderbellyFlight f,
            net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind kind, Vec3 at, int targetId, double... values) {
        long now = caster.level().getGameTime();
        cue(caster, net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(caster.getId(), moveOf(f.move),
                kind, now, now, at, at, targetId, f.colour, f.id, values));
    }

    // ------------------------------------------------------------ flight loop

    private static void tickFlights(ServerPlayer caster, State st) {
        // Returns early when there is nothing to step, which skips the list copy.
        if (st.flights.isEmpty()) return;
        ServerLevel level = caster.level();
        // Iterates a copy because handlers can end flights and flights are removed below. Flights
        // added during this pass are first stepped next tick.
        java.util.List<UnderbellyFlight> current = new ArrayList<>(st.flights);
        for (UnderbellyFlight f : current) {
            UnderbellyFlight.Event ev;
            if (f.phase() == UnderbellyFlight.Phase.FLY) {
                // A negative homingId means the flight does not home.
                var homed = f.homingId() >= 0 ? level.getEntity(f.homingId()) : null;
                // A homing goal is given only while the homed body is alive, living and in this
                // level. Otherwise stepFly receives null.
                Vec3 homingGoal = homed instanceof LivingEntity le && le.isAlive()
                        && le.level() == level ? aimCentre(le) : null;
                ev = f.stepFly(homingGoal, hittable(level, caster, f, homed));
            } else if (f.phase() == UnderbellyFlight.Phase.HOVER) {
                ev = f.stepHover(pickers(caster, f));
            } else {
                // Phases other than FLY and HOVER are turned into an EXPIRE outcome at the
                // flight's position.
                ev = new UnderbellyFlight.Event(UnderbellyFlight.Outcome.EXPIRE, -1, f.pos());
            }
            switch (ev.outcome()) {
                case HIT -> onHit(caster, st, f, level.getEntity(ev.bodyId()), ev.at());
                case ARRIVE -> onArrive(caster, st, f);
                case PICKUP -> onPickup(caster, st, f, level.getEntity(ev.bodyId()));
                case EXPIRE -> {
                    flightCue(caster, f, net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.DISSIPATE,
                            f.pos(), -1);
                    // A hover that expires frees xHover, so the next X press starts a fresh cast.
                    if (st.xHover == f) st.xHover = null;
                }
                default -> { }
            }
            // A flight stays listed until its own phase is DONE, whatever outcome was just
            // handled.
            if (f.phase() == UnderbellyFlight.Phase.DONE) {
                st.flights.remove(f);
                if (st.xHover == f) st.xHover = null;
            }
        }
    }

    /** Living hittable bodies near the flight (enemies always; R's homing body may be a friend). */
    private static java.util.List<UnderbellyFlight.Body> hittable(ServerLevel level, ServerPlayer caster,
            UnderbellyFlight f, Entity homed) {
        // Sweeps from the current position to the next homing step, grown by radius plus 2.5. This
        // finds bodies the flight would pass through between ticks.
        Vec3 next = UnderbellyKitMath.homingStep(f.pos(), f.goal(), f.speed());
        AABB sweep = new AABB(f.pos(), next).inflate(f.radius + 2.5);
        java.util.List<UnderbellyFlight.Body> out = new ArrayList<>();
        // Enemies come only through isEnemy, so the caster and allies are excluded here.
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster, sweep, x -> isEnemy(caster, x))) {
            out.add(new UnderbellyFlight.Body(e.getId(), e.getBoundingBox()));
        }
        // For R only, the homed body is added even when it is the caster or a teammate, which is
        // how friendly absorbs get a HIT.
        if ("underbelly_r".equals(f.move) && homed instanceof LivingEntity le && le.isAlive()
                && (le == caster || (le instanceof ServerPlayer p && Allies.isTeammate(caster, p)))) {
            out.add(new UnderbellyFlight.Body(le.getId(), le.getBoundingBox()));
        }
        return out;
    }

    /** Hover pick-up candidates: the caster, or for R any teammate near the flight. */
    private static java.util.List<UnderbellyFlight.Body> pickers(ServerPlayer caster, UnderbellyFlight f) {
        // A negative pickup radius turns pick-up off for this flight.
        if (f.pickupRadius < 0.0) return java.util.List.of();
        java.util.List<UnderbellyFlight.Body> out = new ArrayList<>();
        if ("underbelly_r".equals(f.move)) {
            // R can be caught by any teammate within pickupRadius plus 3 blocks of the flight.
            for (ServerPlayer p : Allies.teammatesInRange(caster, f.pos(), f.pickupRadius + 3.0, true)) {
                out.add(new UnderbellyFlight.Body(p.getId(), p.getBoundingBox()));
            }
        } else {
            // Every other move can only be picked up by its own caster.
            out.add(new UnderbellyFlight.Body(caster.getId(), caster.getBoundingBox()));
        }
        return out;
    }

    // --------------------------------------------------------------- effects

    private static void onHit(ServerPlayer caster, State st, UnderbellyFlight f, Entity body, Vec3 at) {
        ServerLevel level = caster.level();
        // If the body is gone or not living, the flight only dissipates at the hit point.
        if (!(body instanceof LivingEntity target)) {
            flightCue(caster, f, net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.DISSIPATE, at, -1);
            return;
        }
        // The impact pitch comes from the SOUNDS table, and 1.0 is used when the move has no
        // entry.
        var s = UnderbellyKitMath.SOUNDS.get(f.move);
        float impactPitch = s == null ? 1.0F : s.impactPitch();
        switch (f.move) {
            // C deals 15, roots for C_ROOT ticks and inscribes.
            case "underbelly_c" -> {
                flightCue(caster, f, net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.HIT, at,
                        target.getId(), 15.0, f.scale);
                damage(level, caster, target, 15.0, "morphine");
                root(caster, f, target, UnderbellyKitMath.C_ROOT, "underbelly_morphine");
                inscribe(caster, f, target);
            }
            case "underbelly_x" -> {
                // X reads the holes before adding one, so the root uses the count from before the
                // hit. For example, with 2 holes the root lasts rootTicksX(2) and the mark then
                // rises to 3.
                int holes = ANALYSIS.holes(caster.getUUID(), target.getUUID(), level.getGameTime());
                flightCue(caster, f, net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.HIT, at,
                        target.getId(), 20.0, f.scale);
                damage(level, caster, target, 20.0, "blind_spot");
                root(caster, f, target, UnderbellyKitMath.rootTicksX(holes), "underbelly_blind_spot");
                holesChanged(caster, target,
                        ANALYSIS.addHoles(caster.getUUID(), target.getUUID(), 1, level.getGameTime()));
                inscribe(caster, f, target);
            }
            case "underbelly_z" -> {
                // Z's cue carries 0 damage because its effect is weakness, which acts only on
                // players.
                flightCue(caster, f, net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.HIT, at,
                        target.getId(), 0.0, f.scale);
                weakness(caster, target);
                inscribe(caster, f, target);
            }
            case "underbelly_g" -> {
                // Setting the pitch to -1 skips the shared impact sound below.
                burst(caster, f, at);
                impactPitch = -1.0F; // burst does its own sounds
            }
            case "underbelly_r" -> {
                // R heals the caster or a teammate. Any other body is rooted for R_ENEMY_ROOT
                // ticks and inscribed.
                if (target == caster || (target instanceof ServerPlayer p && Allies.isTeammate(caster, p))) {
                    absorb(caster, st, f, target);
                    impactPitch = -1.0F;
                } else {
                    flightCue(caster, f, net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.HIT, at,
                            target.getId(), 0.0, f.scale);
                    root(caster, f, target, UnderbellyKitMath.R_ENEMY_ROOT, "underbelly_lidocaine");
                    inscribe(caster, f, target);
                }
            }
            default -> { }
        }
        // Only a positive pitch plays the shared impact sound.
        if (impactPitch > 0.0F) {
            sound(level, caster, at, "underbelly_morphine_pattern_impact", 1.0F, impactPitch);
        }
    }

    /**
     * Arrival only cues or bursts. The flight's own phase decides whether it keeps hovering or
     * ends.
     */
    private static void onArrive(ServerPlayer caster, State st, UnderbellyFlight f) {
        switch (f.move) {
            case "underbelly_g" -> burst(caster, f, f.pos());
            case "underbelly_x" -> {
                // X's hover is recorded so that an X press can turn it into a BlindSpot.
                st.xHover = f;
                flightCue(caster, f, net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.HOVER,
                        f.pos(), -1, UnderbellyKitMath.X_HOVER);
            }
            case "underbelly_r" -> flightCue(caster, f,
                    net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.HOVER, f.pos(), -1,
                    UnderbellyKitMath.R_HOVER);
            // C and Z flights, and any other move without a case, dissipate.
            default -> // any other flight dissipates on arrival
                    flightCue(caster, f, net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.DISSIPATE,
                            f.pos(), -1);
        }
    }

    private static void onPickup(ServerPlayer caster, State st, UnderbellyFlight f, Entity body) {
        // An R flight picked up by a living body re-homes on that body and gets a new FLY cue at
        // 36.0.
        if ("underbelly_r".equals(f.move) && body instanceof LivingEntity le) {
            f.homeOn(le.getId(), aimCentre(le), UnderbellyKitMath.perTick(36.0));
            launchCue(caster, f, 36.0);
        } else {
            // Other pick-ups end the flight. The caster's id rides in the DISSIPATE cue as its
            // target.
            f.end();
            if (st.xHover == f) st.xHover = null;
            flightCue(caster, f, net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.DISSIPATE,
                    f.pos(), caster.getId());
        }
    }

    /** Re-cues a (re)launched homing flight so the client redraws the trail toward the new goal. */
    private static void launchCue(ServerPlayer caster, UnderbellyFlight f, double speed) {
        // Same payload shape as launch, with the flight's current position and new goal.
        long now = caster.level().getGameTime();
        cue(caster, net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(caster.getId(), moveOf(f.move),
                net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.FLY, now, now, f.pos(), f.goal(),
                f.homingId(), f.colour, f.id, speed, f.homingId() >= 0 ? 1.0 : 0.0, f.scale, f.radius));
    }

    /** Cues the inscription on a struck target. */
    private static void inscribe(ServerPlayer caster, UnderbellyFlight f, LivingEntity target) {
        // The cue is placed at the target's aimCentre and lasts INSCRIBE_TICKS.
        flightCue(caster, f, net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.INSCRIBE,
                aimCentre(target), target.getId(), UnderbellyKitMath.INSCRIBE_TICKS, 1.0);
    }

    /** Locks a living target's movement for the given ticks and cues the root. */
    private static void root(ServerPlayer caster, UnderbellyFlight f, LivingEntity target,
            int ticks, String source) {
        // Dead targets or non-positive durations skip both the lock and the ROOT cue.
        if (!target.isAlive() || ticks <= 0) return;
        CombatControlService.lockMovement(caster, target, ticks, source);
        flightCue(caster, f, net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.ROOT,
                target.position(), target.getId(), ticks);
    }

    /** G's burst: crater, area damage and two holes on every enemy caught. */
    private static void burst(ServerPlayer caster, UnderbellyFlight f, Vec3 at) {
        ServerLevel level = caster.level();
        // The BURST cue carries 4.0, the same radius used for the enemy sweep below.
        flightCue(caster, f, net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.BURST, at, -1,
                4.0, 24.0, UnderbellyKitMath.G_SHAKE_TICKS, 0.9);
        // A crater failure is logged and ignored, so damage and holes still apply.
        try {
            MoveDestruction.impact(level, caster, "underbelly_opium", f.id, at, 3.5, 2);
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.warn("Underbelly: G crater failed: {}", failure.toString());
        }
        sound(level, caster, at, "underbelly_morphine_pattern_impact", 1.0F,
                UnderbellyKitMath.SOUNDS.get("underbelly_g").impactPitch());
        // Each enemy within 4 blocks takes 30 damage, gains 2 holes and is inscribed.
        for (LivingEntity e : enemiesNear(level, caster, at, 4.0)) {
            damage(level, caster, e, 30.0, "opium");
            holesChanged(caster, e, ANALYSIS.addHoles(caster.getUUID(), e.getUUID(),
                    2, level.getGameTime()));
            inscribe(caster, f, e);
        }
    }

    /** Z's punishment: drains reiryoku by hole count, then locks random move slots. */
    private static void weakness(ServerPlayer caster, LivingEntity target) {
        // Only players have reiryoku and hotbar slots, so other living targets are unaffected.
        if (!(target instanceof ServerPlayer victim)) return;
        long now = caster.level().getGameTime();
        // Holes are read once and set both the drain and the number of locked slots.
        int holes = ANALYSIS.holes(caster.getUUID(), victim.getUUID(), now);
        var vars = BleachcraftModVariables.get(victim);
        if (vars != null) {
            // The drain is zReiDamage of the hole count and the victim's effective max reiryoku,
            // and the result is floored at 0.
            double take = UnderbellyKitMath.zReiDamage(holes,
                    GearStatBonusService.getEffectiveMaxReiryoku(victim, vars));
            if (take > 0.0) {
                vars.CurrentReiryoku = Math.max(0.0, vars.CurrentReiryoku - take);
                vars.syncPlayerVariables(victim);
            }
        }
        // A victim without variables can still lose staged slots, because lockCandidates always
        // adds those.
        int[] slots = UnderbellyLocks.pick(lockCandidates(victim, vars),
                UnderbellyKitMath.lockCount(holes), RNG);
        // The server stores the same slots and end tick that it sends to the victim's client.
        long until = now + UnderbellyKitMath.Z_LOCK;
        UnderbellyLocks.lock(victim.getUUID(), slots, until);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(victim,
                net.mcreator.bleachcraft.network.UnderbellyLockPayload.of(slots, until));
    }

    /**
     * Slots a lock may land on: the filled, usable battle hotbar moves plus the staged
     * slots. Pure given its inputs.
     */
    static int[] lockCandidates(ServerPlayer victim, BleachcraftModVariables.PlayerVariables vars) {
        // Slots 1 to 8 are kept only if their move name is non-blank and the slot is usable at the
        // victim's level. For example, Move3 set and usable adds slot 3.
        java.util.List<Integer> out = new ArrayList<>();
        if (vars != null) {
            String[] moves = {
                    vars.Move1, vars.Move2, vars.Move3, vars.Move4,
                    vars.Move5, vars.Move6, vars.Move7, vars.Move8
            };
            for (int i = 0; i < moves.length; i++) {
                int slot = i + 1;
                if (moves[i] != null && !moves[i].isBlank()
                        && BattleHotbarSlots.isUsableSlot(slot, vars.Level)) out.add(slot);
            }
        }
        // Every staged slot is a candidate whatever the player's variables hold.
        for (int i = 0; i < BattleHotbarSlots.STAGED_COUNT; i++) {
            out.add(BattleHotbarSlots.stagedSlot(i));
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    /** R's reception: restores reiryoku and health by how often this receiver has been reached. */
    private static void absorb(ServerPlayer caster, State st, UnderbellyFlight f, LivingEntity receiver) {
        // The count is read before the increment, so the first absorb uses step 0, the next step
        // 1, and so on.
        int n = st.lidoReceived.getOrDefault(receiver.getUUID(), 0);
        st.lidoReceived.put(receiver.getUUID(), n + 1);
        // heal[0] is a fraction of max reiryoku and heal[1] a fraction of max health. The second
        // argument tells healStep whether the receiver is the caster.
        double[] heal = UnderbellyKitMath.healStep(n, receiver == caster);
        if (receiver instanceof ServerPlayer p) {
            var vars = BleachcraftModVariables.get(p);
            if (vars != null && heal[0] > 0.0) {
                double max = GearStatBonusService.getEffectiveMaxReiryoku(p, vars);
                // For example, with max 200 and heal[0] = 0.1, reiryoku rises by 20, capped at
                // 200.
                vars.CurrentReiryoku = Math.min(max, vars.CurrentReiryoku + max * heal[0]);
                vars.syncPlayerVariables(p);
            }
        }
        if (heal[1] > 0.0) {
            // Non-player receivers only get health back.
            receiver.heal((float) (receiver.getMaxHealth() * heal[1]));
        }
        flightCue(caster, f, net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.ABSORB,
                aimCentre(receiver), receiver.getId(), heal[0], heal[1]);
        var s = UnderbellyKitMath.SOUNDS.get("underbelly_r");
        sound(caster.level(), caster, receiver.position(), "underbelly_morphine_pattern_impact",
                0.8F, s.impactPitch());
    }

    /** A mark opened or grew: cue the caster and the target. */
    static void holesChanged(ServerPlayer caster, LivingEntity target, int opened) {
        // With no live mark, the cues report 0 holes and 0 ticks left.
        long now = caster.level().getGameTime();
        var m = ANALYSIS.live(caster.getUUID(), target.getUUID(), now);
        int holes = m == null ? 0 : m.holes();
        long left = m == null ? 0L : m.until() - now;
        // Seeded from halves of both UUIDs, so the caster and the target get the same value for
        // the same pair.
        long dots = caster.getUUID().getMostSignificantBits() ^ target.getUUID().getLeastSignificantBits();
        // EMERGE goes out only when holes actually opened. HOLES goes out whenever a mark exists
        // or holes just opened.
        if (opened > 0) {
            cueCasterAndTarget(caster, target, net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(
                    caster.getId(), net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.ANALYSIS,
                    net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.EMERGE, now, now,
                    aimCentre(target), aimCentre(target), target.getId(), 0, dots, holes, opened));
        }
        if (holes > 0 || opened > 0) {
            cueCasterAndTarget(caster, target, net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(
                    caster.getId(), net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.ANALYSIS,
                    net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.HOLES, now, now,
                    aimCentre(target), aimCentre(target), target.getId(), 0, dots, holes, left));
        }
    }

    // ----------------------------------------------- the shared enhancer hooks

    /** Pre-damage: Quincy ability damage scales with the attacker's holes on the target. */
    @SubscribeEvent
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        // Returns at once when no marks exist anywhere.
        if (ANALYSIS.isEmpty()) return;
        // Only damage dealt while QuincyAbilityDamage.current() is set is scaled. All other damage
        // passes unchanged.
        if (QuincyAbilityDamage.current() == null) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) return;
        LivingEntity target = event.getEntity();
        // Only this attacker's own holes on this target count.
        int holes = ANALYSIS.holes(attacker.getUUID(), target.getUUID(), attacker.level().getGameTime());
        if (holes <= 0) return;
        var vars = BleachcraftModVariables.get(attacker);
        // Without variables, the multiplier is computed with 0 as max reiryoku.
        double maxRei = vars == null ? 0 : GearStatBonusService.getEffectiveMaxReiryoku(attacker, vars);
        event.setNewDamage((float) (event.getNewDamage() * UnderbellyKitMath.damageMultiplier(holes, maxRei)));
    }

    /** Post-damage: while a grid is up, every connected hit stamps the analysis. */
    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent.Post event) {
        // Zero or negative damage never stamps holes.
        if (STATES.isEmpty() || event.getInflictedDamage() <= 0F) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) return;
        var st = STATES.get(attacker.getUUID());
        LivingEntity target = event.getEntity();
        // Self-hits, dead targets, grid-less attackers and players without the Schrift are
        // skipped.
        if (st == null || !st.grid || target == attacker || !target.isAlive()
                || !UnderbellyUtils.hasUnderbelly(attacker)) return;
        // The book decides from RNG how many holes a hit opens. holesChanged then cues the result.
        var hit = ANALYSIS.hit(attacker.getUUID(), target.getUUID(), attacker.level().getGameTime(), RNG);
        holesChanged(attacker, target, hit.opened());
    }

    // ------------------------------------------------------------- the ticker

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The overworld clock sets the 20- and 10-tick cadences below.
        long now = server.overworld().getGameTime();
        if (!STATES.isEmpty()) {
            var it = STATES.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                var st = entry.getValue();
                ServerPlayer caster = server.getPlayerList().getPlayer(entry.getKey());
                // Entries for offline or dead players are removed before any tick work runs.
                if (caster == null || !caster.isAlive()) {
                    it.remove(); // offline or dead casters drop their runtime state
                    continue;
                }
                // The caster tick runs through Instances.as for this caster.
                Instances.as(caster, () -> tickCaster(caster, st));
                // Removal happens after the tick, so the last changes (a cleared cast, a dropped
                // window) are handled first.
                if (st.idle()) {
                    it.remove();
                }
            }
        }
        // Marks and locks expire once per 20 ticks.
        if (now % 20L == 0L) {
            expire(server, now);
        }
        // The rei-read tick runs once per 10 ticks.
        if (now % 10L == 0L) {
            UnderbellyReiRead.tick(server);
        }
    }

    private static void tickCaster(ServerPlayer caster, State st) {
        if (st.cast != null) {
            UnderbellyCast cast = st.cast;
            boolean done;
            try {
                // A cast whose level differs from the caster's current level counts as done
                // without stepping.
                done = cast.level != caster.level() || cast.step(caster, cast.age());
            } catch (RuntimeException exception) {
                // On failure the cast is cleared before cancel and the movement state is reset,
                // then the exception propagates.
                st.cast = null;
                cast.cancel(caster);
                applyMovement(caster, st);
                throw exception;
            }
            // This clears the field only if it still holds the same cast, so a cast installed
            // during step is kept.
            if (done && st.cast == cast) {
                st.cast = null;
            }
        }
        // The window times out only while no cast runs, so an R send in progress is not cut short.
        if (st.lido && st.cast == null && caster.level().getGameTime() >= st.lidoEnd) {
            lidocaineClose(caster, st);
        }
        // Flights step after the cast, so a flight launched this tick is in the list for this
        // pass. Movement is applied last from the final cast state.
        tickFlights(caster, st);
        applyMovement(caster, st);
    }

    /** Expires marks and locks and tells the affected clients. */
    private static void expire(MinecraftServer server, long now) {
        if (!ANALYSIS.isEmpty()) {
            // The callback runs for each expired caster and target pair.
            ANALYSIS.expire(now, (casterId, targetId) -> {
                ServerPlayer caster = server.getPlayerList().getPlayer(casterId);
                ServerPlayer target = server.getPlayerList().getPlayer(targetId);
                // For the fallback cue, an offline caster is reported as id 0 and the target as
                // -1.
                var cleared = net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(
                        caster == null ? 0 : caster.getId(),
                        net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.ANALYSIS,
                        net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.HOLES, now, now,
                        net.minecraft.world.phys.Vec3.ZERO, net.minecraft.world.phys.Vec3.ZERO,
                        -1, 0, 0L, 0, 0);
                // When the caster is online, the target is looked up in every level for its entity
                // id. The caster and an online target player both receive that cue.
                if (caster != null) {
                    Entity t = findEntity(server, targetId);
                    var withTarget = net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(caster.getId(),
                            net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.ANALYSIS,
                            net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.HOLES, now, now,
                            net.minecraft.world.phys.Vec3.ZERO, net.minecraft.world.phys.Vec3.ZERO,
                            t == null ? -1 : t.getId(), 0, 0L, 0, 0);
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(caster, withTarget);
                    if (target != null) {
                        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(target, withTarget);
                    }
                } else if (target != null) {
                    // When the caster is offline, only the target gets the generic clear cue.
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(target, cleared);
                }
            });
        }
        if (!UnderbellyLocks.isEmpty()) {
            // An empty slot array with end tick 0 tells the client its locks are gone.
            for (UUID id : UnderbellyLocks.expire(now)) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p != null) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                            net.mcreator.bleachcraft.network.UnderbellyLockPayload.of(new int[0], 0L));
                }
            }
        }
    }

    /** Entity lookup across levels — mark targets may have changed dimension. */
    private static Entity findEntity(MinecraftServer server, UUID id) {
        // Returns the first level that knows the UUID, or null if none does.
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    // ------------------------------------------------------- shared mechanics

    /** Applies the cast's slow or root to the caster and cues movement-state changes. */
    static void applyMovement(ServerPlayer caster, State st) {
        // With no cast, the age is 0 and the wanted state is free.
        int age = st.cast == null ? 0 : st.cast.age();
        // Root outranks slow: a cast both rooted and slowed at this age gives 2.
        int want = st.cast != null && st.cast.rooted(age) ? 2
                : st.cast != null && st.cast.slowed(age) ? 1 : 0;
        var attribute = caster.getAttribute(Attributes.MOVEMENT_SPEED);
        if (want == 1) {
            if (attribute != null) {
                // ADD_MULTIPLIED_TOTAL at -0.5 halves movement speed. addOrUpdate replaces the
                // modifier each tick instead of stacking it.
                attribute.addOrUpdateTransientModifier(new AttributeModifier(SLOW_ID,
                        -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        } else if (attribute != null && attribute.hasModifier(SLOW_ID)) {
            attribute.removeModifier(SLOW_ID);
        }
        // Any slow or root stops sprinting.
        if (want != 0 && caster.isSprinting()) {
            caster.setSprinting(false);
        }
        // Cues only on a change of state, and tags it with the running cast's move or MORPHINE
        // when none runs.
        if (want != st.moveState) {
            st.moveState = want;
            long now = caster.level().getGameTime();
            cueCaster(caster, net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(caster.getId(),
                    st.cast == null ? net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.MORPHINE
                            : st.cast.move,
                    net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.STATE, now, now,
                    caster.position(), caster.position(), -1, 0, 0L, want, 0.0));
        }
    }

    /**
     * Drops a caster's runtime state: removes the slow, cancels the running cast, puts an
     * open lidocaine window on cooldown and tells the client to clear. Marks and locks stay.
     */
    public static void clearRuntimeState(ServerPlayer player) {
        if (player == null) return;
        // The entry is removed first, so a later tick cannot step this state.
        State st = STATES.remove(player.getUUID());
        // The slow is removed even when no State existed.
        var attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute != null && attribute.hasModifier(SLOW_ID)) {
            attribute.removeModifier(SLOW_ID);
        }
        if (st == null) return;
        if (st.cast != null) {
            UnderbellyCast cast = st.cast;
            // The cast is cleared before cancel, as in tickCaster's failure path.
            st.cast = null;
            cast.cancel(player);
        }
        // An open lidocaine window still puts its slot on cooldown. The grid gets no GRID_OFF cue,
        // only the CLEAR cue below.
        if (st.lido) {
            startCooldown(player, st.lidoSlot, UnderbellyKitMath.R_COOLDOWN);
        }
        long now = player.level().getGameTime();
        // Without a connection, no cue is sent.
        if (player.connection != null) {
            cue(player, net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(player.getId(),
                    net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.MORPHINE,
                    net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.CLEAR, now, now,
                    player.position(), player.position(), -1, 0, 0L));
            // A STATE cue back to free is sent only if the client was last told slowed or rooted.
            if (st.moveState != 0) {
                cueCaster(player, net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(player.getId(),
                        net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.MORPHINE,
                        net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.STATE, now, now,
                        player.position(), player.position(), -1, 0, 0L, 0, 0.0));
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout also drops this player's marks as caster, its locks and its rei-read data.
        if (event.getEntity() instanceof ServerPlayer player) {
            clearRuntimeState(player);
            dropMarks(player);
            UnderbellyLocks.clear(player.getUUID());
            UnderbellyReiRead.forget(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Dimension change clears only runtime state. Marks and locks stay.
            clearRuntimeState(player); // a flight can never outlive its level
        }
    }

    @SubscribeEvent
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Client-side deaths are ignored.
        if (dead == null || dead.level().isClientSide()) return;
        if (dead instanceof ServerPlayer player) {
            clearRuntimeState(player);
            // The empty lock payload is sent only when clear reports that locks existed.
            if (UnderbellyLocks.clear(player.getUUID())) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                        net.mcreator.bleachcraft.network.UnderbellyLockPayload.of(new int[0], 0L));
            }
        }
        // The dead entity is cleared as a target from every caster's marks, and each online caster
        // gets a zero-hole HOLES cue for its id.
        if (!ANALYSIS.isEmpty()) {
            MinecraftServer server = dead.level().getServer();
            for (UUID casterId : ANALYSIS.clearTarget(dead.getUUID())) {
                ServerPlayer caster = server == null ? null : server.getPlayerList().getPlayer(casterId);
                if (caster != null) {
                    long now = caster.level().getGameTime();
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(caster,
                            net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(caster.getId(),
                                    net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.ANALYSIS,
                                    net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.HOLES, now, now,
                                    net.minecraft.world.phys.Vec3.ZERO, net.minecraft.world.phys.Vec3.ZERO,
                                    dead.getId(), 0, 0L, 0, 0));
                }
            }
        }
    }

    /** The caster's marks vanish with the player. */
    private static void dropMarks(ServerPlayer caster) {
        // Each online target player gets a zero-hole HOLES cue for this caster.
        MinecraftServer server = caster.level().getServer();
        long now = caster.level().getGameTime();
        for (UUID targetId : ANALYSIS.clearCaster(caster.getUUID())) {
            ServerPlayer target = server == null ? null : server.getPlayerList().getPlayer(targetId);
            if (target != null) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(target,
                        net.mcreator.bleachcraft.network.UnderbellyCuePayload.of(caster.getId(),
                                net.mcreator.bleachcraft.network.UnderbellyCuePayload.Move.ANALYSIS,
                                net.mcreator.bleachcraft.network.UnderbellyCuePayload.Kind.HOLES, now, now,
                                net.minecraft.world.phys.Vec3.ZERO, net.minecraft.world.phys.Vec3.ZERO,
                                target.getId(), 0, 0L, 0, 0));
            }
        }
    }

    // -------------------------------------------------------------------- io

    static void cue(ServerPlayer caster, net.mcreator.bleachcraft.network.UnderbellyCuePayload payload) {
        // Delivery and recipients are left to BleachNetwork.
        net.mcreator.bleachcraft.network.BleachNetwork.sendUnderbellyCue(caster, payload);
    }

    /** Caster-only delivery. */
    static void cueCaster(ServerPlayer caster, net.mcreator.bleachcraft.network.UnderbellyCuePayload payload) {
        // Players without a connection are skipped.
        if (caster.connection != null) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(caster, payload);
        }
    }

    /** Delivery to the caster and, when it is another connected player, the target. */
    static void cueCasterAndTarget(ServerPlayer caster, LivingEntity target,
            net.mcreator.bleachcraft.network.UnderbellyCuePayload payload) {
        cueCaster(caster, payload);
        // The caster check stops the same payload from being sent twice to a player marking
        // themself.
        if (target instanceof ServerPlayer p && p != caster && p.connection != null) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, payload);
        }
    }

    static void animate(ServerPlayer caster, UnderbellyKitMath.Clip clip) {
        // The length is raised to at least 1 tick and the clip plays once.
        net.mcreator.bleachcraft.network.BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                caster, clip.name(), Math.max(1, clip.length()), false, 1.0F);
    }

    static void animateLoop(ServerPlayer caster, UnderbellyKitMath.Clip clip, int ticks) {
        // Loops for at least 1 tick.
        net.mcreator.bleachcraft.network.BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                caster, clip.name(), Math.max(1, ticks), true, 1.0F);
    }

    static void stopAnimation(ServerPlayer caster) {
        // An empty clip name with length 0 goes through the same animation channel.
        net.mcreator.bleachcraft.network.BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                caster, "", 0, false, 1.0F);
    }

    static void sound(ServerLevel level, Vec3 at, String event, float volume, float pitch) {
        sound(level, null, at, event, volume, pitch);
    }

    /** Plays a mod sound; near the caster, a "_mono" variant is split from the caster's own copy. */
    static void sound(ServerLevel level, ServerPlayer caster, Vec3 at, String event, float volume, float pitch) {
        // Null inputs or a non-positive volume play nothing.
        if (level == null || at == null || event == null || volume <= 0F) return;
        var sound = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.fromNamespaceAndPath("bleachcraft", event));
        // An id not in the registry plays nothing.
        if (sound == null) return;
        // Others hear the mono variant at the spot; the caster gets the original
        // sound at their own position.
        var mono = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.fromNamespaceAndPath(
                "bleachcraft", event + "_mono"));
        // Splits only when a mono variant exists and the caster is present, not removed, in this
        // level and within 32 blocks (1024 squared) of the sound.
        boolean split = mono != null && caster != null && !caster.isRemoved()
                && caster.level() == level && caster.position().distanceToSqr(at) <= 32.0 * 32.0;
        if (!split) {
            // Without a split, everyone hears a single sound at the spot, the mono variant when
            // one is registered.
            level.playSound(null, at.x, at.y, at.z,
                    mono != null ? mono : sound, SoundSource.PLAYERS, volume, pitch);
            return;
        }
        // The caster is passed as the excluded player, so everyone else hears the mono copy at the
        // spot. The caster alone gets the original at their own eye position through the direct
        // packet.
        level.playSound(caster, at.x, at.y, at.z, mono, SoundSource.PLAYERS, volume, pitch);
        caster.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), SoundSource.PLAYERS,
                caster.getX(), caster.getEyeY(), caster.getZ(), volume, pitch, level.getRandom().nextLong()));
    }

    /** Look direction, as the Ginto kit computes it. */
    static Vec3 look(ServerPlayer caster) {
        return net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.look(caster);
    }

    /** Launch point at the caster's right hand, just below and ahead of the eyes. */
    static Vec3 palm(ServerPlayer caster) {
        // The launch point comes from the same look direction as the Ginto kit.
        Vec3 look = look(caster);
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves no horizontal direction, so +Z is used.
        flat = flat.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
        // Rotates the flat look by 90 degrees: facing (0, 0, 1), this gives right = (-1, 0, 0).
        Vec3 right = new Vec3(-flat.z, 0.0, flat.x);
        // From the eye: 0.55 forward, 0.35 to the right and 0.35 down.
        return caster.getEyePosition(1.0F).add(flat.scale(0.55)).add(right.scale(0.35)).add(0.0, -0.35, 0.0);
    }

    /** Where an aim ray of the given range lands, clipped to walls. */
    static Vec3 aimPoint(ServerPlayer caster, Vec3 look, double range) {
        Vec3 eye = caster.getEyePosition(1.0F);
        // A null or near-zero look falls back to the caster's own look.
        Vec3 dir = look == null || look.lengthSqr() < 1.0E-6 ? look(caster) : look.normalize();
        // The ray stops at block colliders and passes through fluids.
        BlockHitResult hit = caster.level().clip(new ClipContext(eye, eye.add(dir.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A miss lands at the full range along the direction.
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation()
                : eye.add(dir.scale(range));
    }

    /** Where holes stamp on a body. */
    static Vec3 aimCentre(LivingEntity e) {
        // 60% of the bounding-box height: a 1.8-tall body gives 1.08 above the feet.
        return e.position().add(0.0, e.getBbHeight() * 0.6, 0.0);
    }

    /**
     * An enemy must be living, not removed, not the caster, in the caster's level, harmable under
     * Allies and a valid Ginto target.
     */
    static boolean isEnemy(ServerPlayer caster, LivingEntity e) {
        return e != null && e != caster && e.isAlive() && !e.isRemoved()
                && e.level() == caster.level()
                && Allies.canHarm(caster, e) && GintoServer.isValidTarget(caster, e);
    }

    /** Enemies whose bodies touch the radius around {@code at}. */
    static java.util.List<LivingEntity> enemiesNear(ServerLevel level, ServerPlayer caster, Vec3 at, double radius) {
        // The box is grown by two extra blocks so large bodies are found, then boxDistance filters
        // them to the true radius.
        AABB box = new AABB(at, at).inflate(radius + 2.0);
        return CombatGeometry.livingEntities(level, caster, box, e -> isEnemy(caster, e)
                && UnderbellyFlight.boxDistance(at, e.getBoundingBox()) <= radius);
    }

    /** Underbelly damage goes through the Ginto damage path, enemies only. */
    static boolean damage(ServerLevel level, ServerPlayer caster, LivingEntity target,
            double amount, String move) {
        // Non-enemies return false without any call to the damage path.
        return isEnemy(caster, target) && GintoServer.damage(level, caster, target,
                amount, "underbelly", move);
    }

    /** Root-motion step toward the goal; clears velocity and fall distance. */
    static void moveTo(ServerPlayer caster, Vec3 goal) {
        // Very small deltas skip the move. Velocity and fall distance are reset either way.
        Vec3 delta = goal.subtract(caster.position());
        if (delta.lengthSqr() > 1.0E-8) {
            RootMotionMover.move(caster, delta, 0.6);
        }
        caster.setDeltaMovement(Vec3.ZERO);
        caster.resetFallDistance();
    }
}
