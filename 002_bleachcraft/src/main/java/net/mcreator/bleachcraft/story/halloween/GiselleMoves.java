/*
 * Runs a boss's side of a fight one game tick at a time, sharing state with the GiselleFight
 * object it is given: horde, club, corpses, phase, fighters and pending flags. Each call to tick
 * either steps the current move script, starts a pending Call the Dead, or, once her rest has
 * passed, makes a weighted pick among the moves that are in range, off cooldown and useful. start
 * then builds that move's Act closure and begin installs it. Moves defer some blows through
 * later(), and these fire only when tickLater is called each tick. Summoned units are recorded in
 * the fight's horde and club maps, and brutes keep their own slam timers keyed by UUID.
 */
package net.mcreator.bleachcraft.story.halloween;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.ability.zombie.ZombieKitMath;
import net.mcreator.bleachcraft.ability.zombie.ZombieNpc;
import net.mcreator.bleachcraft.ability.zombie.ZombieServer;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.entity.DeadBoyEntity;
import net.mcreator.bleachcraft.entity.SpiritArrowEntity;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.npc.human.HalloweenNpcs;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <p>Giselle's moves, her horde and her Dead Boys club.</p>
 */
final class GiselleMoves {

    /** A move's script advances one game tick at a time until it reports done. */
    interface Act { boolean step(int age); }

    /**
     * A deferred action and the absolute game tick at which it becomes due; it stays in the later
     * list until tickLater runs or drops it.
     */
    private record Later(long at, Runnable run) {}

    /**
     * The shared fight state; moves read phase, fighters and the horde from it and write back
     * club, horde, corpses, pointed and callPending.
     */
    private final GiselleFight fight;

    /**
     * Earliest game tick at which each move may be chosen again, stamped by start as now plus the
     * move's cooldown for the current phase; a missing entry reads as 0, so that move is ready at
     * once.
     */
    private final Map<GiselleRules.Move, Long> readyAt = new EnumMap<>(GiselleRules.Move.class);
    /**
     * Ids of the ground telegraphs shown by the current move. cancel removes those telegraphs, but
     * a move that ends normally only empties this list, so each telegraph runs out its own windup
     * and active ticks.
     */
    private final List<Long> tells = new ArrayList<>();
    /**
     * Pending scheduled runnables in no particular order; tickLater scans the whole list each
     * call.
     */
    private final List<Later> later = new ArrayList<>();

    /** Per-brute slam cooldown, and the tick its current slam ends. */
    private final Map<UUID, Long> slamNext = new HashMap<>(), slamUntil = new HashMap<>();

    /**
     * The running move script, or null when she is free to pick; running() reports exactly this.
     */
    private @Nullable Act act;
    /** The move that owns {@link #act}, for logging. */
    private GiselleRules.@Nullable Move actMove;
    /**
     * Ticks since begin; step receives the value before the increment, so every script sees age 0
     * on its first tick.
     */
    private int actAge;

    /** Earliest tick she may start her next move. */
    long nextAt;

    /**
     * Stays false until her first free pick, which is forced to Mass Grave whatever the weights
     * say; a Call the Dead started from callPending does not set it.
     */
    private boolean openerDone;

    GiselleMoves(GiselleFight fight) {
        this.fight = fight;
    }

    boolean running() {
        return act != null;
    }

    /** Stops her current move and clears its telegraphs. */
    void cancel() {
        // Only the script and its telegraphs are dropped here; laters already scheduled stay
        // queued, and tickLater still runs them while the fight goes on and she exists.
        act = null;
        actMove = null;
        // Telegraphs are cancelled against her entity, so they are skipped when she is gone, but
        // the id list is cleared either way.
        if (fight.giselle != null) {
            for (long id : tells) GroundTelegraph.cancel(fight.level, fight.giselle, id);
        }
        tells.clear();
    }

    /**
     * One tick of her plan.  Returns true while she is busy with a move.
     */
    boolean tick(HumanNpcEntity npc, long now) {
        // While a move runs she stands in place each tick. A step that throws is logged and
        // treated as finished, so a broken script ends instead of being retried every tick.
        if (act != null) {
            HalloweenNpcs.stand(npc);
            boolean done;
            try {
                done = act.step(actAge++);
            } catch (RuntimeException e) {
                BleachcraftMod.LOGGER.error("Giselle move {} failed", actMove, e);
                done = true;
            }
            if (done) {
                act = null;
                actMove = null;
                tells.clear();
                // Rest before the next pick is 45 plus nextInt(36), so 45 to 80 ticks; for
                // example, finishing at tick 1000 with a roll of 10 gives nextAt 1055.
                nextAt = now + 45 + fight.level.getRandom().nextInt(36);
            }
            // Returns true even on the tick the move ends, so the caller treats her as busy for
            // that whole tick.
            return true;
        }

        // A pending call jumps ahead of the rest timer and the weighted pick. It goes through
        // begin rather than start, so no cooldown is stamped, and the MASS_GRAVE label only names
        // it in error logs.
        if (fight.callPending) {
            fight.callPending = false;
            begin(GiselleRules.Move.MASS_GRAVE, null, callTheDead());
            return true;
        }
        // While resting she reports not busy, leaving the tick to the caller's own handling of
        // her.
        if (now < nextAt) return false;

        List<ServerPlayer> players = fight.fighters();
        // With no fighters nothing is picked and nextAt stays where it is, so she tries again on
        // the next tick.
        if (players.isEmpty()) return false;
        ServerPlayer target = GiselleFight.nearestTo(npc.position(), players);
        // Distance to the nearest fighter is what each move's fits check compares against its
        // range.
        double d = npc.distanceTo(target);

        // She opens with Mass Grave; after that she picks by weight.
        if (!openerDone) {
            // The opener skips fits and worth, but start still stamps Mass Grave's cooldown.
            openerDone = true;
            start(GiselleRules.Move.MASS_GRAVE, target, now);
            return true;
        }

        GiselleRules.Move pick = choose(npc, d, now);
        if (pick == null) {
            // When nothing qualifies she waits 10 ticks before looking again, not the full 45 to
            // 80 tick rest.
            nextAt = now + 10;
            return false;
        }
        start(pick, target, now);
        return true;
    }

    private GiselleRules.@Nullable Move choose(HumanNpcEntity npc, double d, long now) {
        // Keeps only the moves that fit the phase and distance, are past their readyAt tick and
        // have something to act on, then rolls among them by weight.
        List<GiselleRules.Move> ready = new ArrayList<>();
        for (GiselleRules.Move m : GiselleRules.Move.values()) {
            if (!m.fits(fight.phase, d)) continue;
            if (now < readyAt.getOrDefault(m, 0L)) continue;
            if (!worth(m, npc)) continue;
            ready.add(m);
        }
        if (ready.isEmpty()) return null;

        // Summons weigh more while her side is small.
        int total = 0;
        int[] weights = new int[ready.size()];
        for (int i = 0; i < ready.size(); i++) {
            GiselleRules.Move m = ready.get(i);
            int w = switch (m) {
                // Both summons weigh 5 while horde plus club number under 4, otherwise 2; RAISE is
                // always 3 and every other move 2. Example: ready BARRAGE, MASS_GRAVE, RAISE with
                // 2 units alive gives weights 2, 5, 3 and a total of 10; a roll of 4 becomes 2
                // after BARRAGE and -3 after MASS_GRAVE, so MASS_GRAVE is picked.
                case DDBC -> fight.horde.size() + fight.club.size() < 4 ? 5 : 2;
                case MASS_GRAVE -> fight.horde.size() + fight.club.size() < 4 ? 5 : 2;
                case RAISE -> 3;
                default -> 2;
            };
            weights[i] = w;
            total += w;
        }
        // Every weight is at least 2, so total is positive and nextInt gets a valid bound.
        int roll = fight.level.getRandom().nextInt(total);
        for (int i = 0; i < ready.size(); i++) {
            roll -= weights[i];
            if (roll < 0) return ready.get(i);
        }
        // roll is always below total, so the loop above always returns; this line only satisfies
        // the compiler.
        return ready.get(0);
    }

    /** Whether the move has something to do right now. */
    private boolean worth(GiselleRules.Move m, HumanNpcEntity npc) {
        // MASS_GRAVE needs the horde below the shinigami cap for the current fighter count. DDBC
        // needs clubRoom to leave at least one of the phase's club mix. RAISE needs a raisable
        // corpse nearby as well as horde room. POINT needs at least two horde units and SWAP a
        // valid partner. The club is not counted against the shinigami cap.
        return switch (m) {
            case MASS_GRAVE -> GiselleRules.shinigamiCap(fight.fighters().size()) - fight.horde.size() > 0;
            case DDBC -> !GiselleRules.clubRoom(
                    GiselleRules.clubMix(fight.phase), fight.clubWeight()).isEmpty();
            case RAISE -> !raisable(npc.position()).isEmpty()
                    && fight.horde.size() < GiselleRules.shinigamiCap(fight.fighters().size());
            case POINT -> fight.horde.size() >= 2;
            case SWAP -> swapPartner(npc) != null;
            default -> true;
        };
    }

    private void start(GiselleRules.Move m, LivingEntity target, long now) {
        // The cooldown is stamped before the null check, so the move is spent even when she is
        // gone and nothing runs.
        readyAt.put(m, now + m.cooldown(fight.phase));
        HumanNpcEntity g = fight.giselle;
        if (g == null) return;
        // She turns to the target before the script is built, and most builders read her yaw and
        // position right now, so lanes and cones stay aimed where she faced at the start.
        HalloweenNpcs.face(g, HalloweenNpcs.yawFrom(g.position(), target.position()));
        // A switch expression over the enum with no default must name every Move constant, so any
        // new move needs a case here.
        Act a = switch (m) {
            case BARRAGE -> barrage(target);
            case PIERCING_LINE -> piercing(target);
            case ARROW_RAIN -> arrowRain();
            case SEVERANCE -> severance(target);
            case GRAVEROBBER -> graverobber(target);
            case RED_RAIN -> redRain();
            case MUNCHY -> munchy(target);
            case MASS_GRAVE -> massGrave();
            case RAISE -> raise();
            case DDBC -> club();
            case POINT -> point();
            case SWAP -> swap();
        };
        begin(m, target, a);
    }

    private void begin(GiselleRules.Move m, @Nullable LivingEntity target, Act a) {
        // Installs the script and restarts its age at 0; tells and nextAt are left as they are.
        act = a;
        actMove = m;
        actAge = 0;
    }

    // ---------- moves ----------

    private ServerLevel level() {
        return fight.level;
    }

    private HumanNpcEntity g() {
        return fight.giselle;
    }

    /** Plays a clip on her for the given ticks. */
    private void play(String clip, int ticks) {
        HalloweenNpcs.play(g(), clip, ticks);
    }

    private long tell(TelegraphShape shape, int windup, int active) {
        // An id of 0 is not recorded, so cancel never receives it.
        long id = GroundTelegraph.show(level(), g(), shape, windup, active);
        if (id != 0) tells.add(id);
        return id;
    }

    void later(int ticks, Runnable run) {
        // Due time is the current game time plus a non-negative delay, so a negative or zero delay
        // runs at the next tickLater whose now has reached it.
        later.add(new Later(level().getGameTime() + Math.max(0, ticks), run));
    }

    void tickLater(long now) {
        // Due entries are taken out of the list before any of them runs, so a runnable that calls
        // later() adds to the list without disturbing the iterator.
        if (later.isEmpty()) return;
        List<Later> due = new ArrayList<>();
        Iterator<Later> it = later.iterator();
        while (it.hasNext()) {
            Later l = it.next();
            if (l.at <= now) {
                due.add(l);
                it.remove();
            }
        }
        // A later set in motion before she fell must not land after.
        for (Later l : due) {
            // Once the fight is over or she is gone, the remaining due entries are discarded; they
            // were already removed, so they never run.
            if (fight.isOver() || fight.giselle == null) return;
            try {
                // Each runnable is guarded on its own, so one failure does not stop the others
                // that are due on the same tick.
                l.run.run();
            } catch (RuntimeException e) {
                BleachcraftMod.LOGGER.error("Giselle fight: a scheduled blow failed", e);
            }
        }
    }

    private static Vec3 forward(float yaw) {
        // Turns a Minecraft yaw in degrees into a flat unit vector: yaw 0 gives (0, 0, 1) and yaw
        // 90 gives (-1, 0, 0).
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    private Vec3 palm(int side) {
        return ZombieNpc.palm(g(), side);
    }

    /** One blow lands: a share of the target's max health, then root and zombification stacks if it hit. */
    void blow(LivingEntity target, double share, int stacks, int root, String source) {
        HumanNpcEntity g = g();
        // Blows from a vanished boss, or against anything the fight does not count as her foe, do
        // nothing.
        if (g == null || !fight.foe(target)) return;
        // The damage is a share of the target's own max health, as computed by GiselleRules.blow,
        // so it scales with each target.
        double amount = GiselleRules.blow(target.getMaxHealth(), share);
        boolean hit = GiselleBoss.exactly(target, amount,
                () -> GintoServer.damageInPlace(level(), g, target, amount));
        if (!hit) return; // the ward held — no root or stack
        // Root is applied only when asked for and only if the target survived the damage; the root
        // cue carries the same tick count.
        if (root > 0 && target.isAlive()) {
            CombatControlService.lockMovement(g, target, root, source);
            fight.cue(ZombieCuePayload.Move.SEVERANCE, ZombieCuePayload.Kind.ROOT, target.position(),
                    target.position(), target.getId(), 0, 0L, root);
        }
        // During last rites every landing blow adds at least one stack. Example: stacks 0 adds
        // max(0, 1) = 1, while stacks 2 adds 2; outside last rites, stacks 0 adds nothing.
        if (stacks > 0 || fight.lastRites()) fight.zombification.add(target, Math.max(stacks, fight.lastRites() ? 1 : 0));
    }

    /** Shoves the target flat away from a point, with a small lift. */
    private void knock(LivingEntity target, Vec3 from, double strength) {
        // The push is horizontal. A target standing on the point itself is pushed along +X, since
        // a zero vector cannot be normalised.
        Vec3 away = target.position().subtract(from).multiply(1, 0, 1);
        away = away.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : away.normalize();
        // Horizontal speed is the strength along the away direction, plus a fixed upward 0.45.
        GintoServer.push(target, new Vec3(away.x * strength, 0.45, away.z * strength));
    }

    /**
     * Persistent-data flag set on each show arrow; ARROW_RGB is the colour passed to
     * configureSpiritShot.
     */
    static final String SHOW_ARROW = "bc_giselle_show_arrow";
    static final int ARROW_RGB = 0x5A95F9;

    /**
     * A visible arrow fired from her, tagged with {@link #SHOW_ARROW}; the move deals
     * its damage separately.
     */
    private void showArrow(Vec3 from, Vec3 dir, float speed, boolean charged) {
        HumanNpcEntity g = g();
        SpiritArrowEntity arrow = new SpiritArrowEntity(level(), g, new ItemStack(BleachItems.BOW_SPIRIT_ZOMBIE.get()));
        arrow.getPersistentData().putBoolean(SHOW_ARROW, true);
        arrow.setPos(from.x, from.y, from.z);
        // Charged arrows get 2.0 for the last configureSpiritShot argument and plain ones 1.1.
        arrow.configureSpiritShot(0, charged, 0, ARROW_RGB, charged ? 2.0f : 1.1f);
        // Zero inaccuracy, and gravity is switched off on the next lines, so the arrow flies
        // straight along dir.
        arrow.shoot(dir.x, dir.y, dir.z, speed, 0);
        arrow.setNoGravity(true);
        level().addFreshEntity(arrow);
    }

    /** One mark on each fighter, then extra marks scattered on the ground around them. */
    private List<Vec3> marksRoundFighters(int count) {
        // Mark i lands on fighter i mod the fighter count, so the first marks sit exactly on each
        // fighter and the rest go around them in turn. Example: with 2 fighters and count 10,
        // marks 0 and 1 are on the two fighters and marks 2 to 9 scatter alternately around each.
        // With fewer marks than fighters, only the first fighters get one.
        List<ServerPlayer> players = fight.fighters();
        List<Vec3> out = new ArrayList<>();
        if (players.isEmpty()) return out;
        RandomSource random = level().getRandom();
        for (int i = 0; i < count; i++) {
            ServerPlayer p = players.get(i % players.size());
            Vec3 at = p.position();
            if (i >= players.size()) {
                // Extra marks fall at a random angle and 1.5 to 5 blocks out, then snap to the
                // ground found by groundAt; when no finite height comes back they keep the
                // fighter's height.
                double a = random.nextDouble() * Math.PI * 2;
                double r = 1.5 + random.nextDouble() * 3.5;
                at = at.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                double y = GintoServer.groundAt(level(), at.x, at.z, at.y + 3, 8);
                if (Double.isFinite(y)) at = new Vec3(at.x, y, at.z);
            }
            out.add(at);
        }
        return out;
    }

    private Act barrage(LivingEntity target) {
        // Yaw and lane shapes are fixed when the move starts; later volleys use these lanes even
        // if she or the targets move.
        float yaw = g().getYRot();
        // Five lanes fanned 10 degrees apart; each volley fires one arrow down each.
        List<TelegraphShape> lanes = new ArrayList<>();
        // Offsets from -2 to 2 steps of 10 degrees spread the five lanes from 20 degrees left of
        // her facing to 20 degrees right.
        for (int i = -2; i <= 2; i++) {
            lanes.add(TelegraphShape.lane(g().position(), yaw + i * 10f, 0.6, 0.8, 22));
        }
        return age -> {
            if (age == 0) {
                // Telegraph windup 9 matches the first volley at age 9.
                for (TelegraphShape lane : lanes) tell(lane, 9, 14);
                ZombieServer.sound(level(), null, g().position(), "bow_out");
            }
            if (age == 4) play("giselle_bow_barrage", 28);
            // Three volleys at ages 9, 13 and 18. Each one hits the current victims of every lane,
            // so a target that stays in one lane takes three 0.03 blows and three stacks, and a
            // target inside overlapping lanes takes one blow per lane each volley.
            if (age == 9 || age == 13 || age == 18) {
                // Arrows leave 0.6 blocks ahead of her eyes and 0.15 below them.
                Vec3 from = g().getEyePosition().add(forward(yaw).scale(0.6)).add(0, -0.15, 0);
                for (int i = 0; i < lanes.size(); i++) {
                    Vec3 dir = forward(yaw + (i - 2) * 10f);
                    showArrow(from, dir, 3.2f, false);
                    for (LivingEntity e : fight.victims(lanes.get(i))) blow(e, 0.03, 1, 0, "giselle_barrage");
                }
                g().playSound(BleachSounds.SPIRIT_BOW_RELEASE.get(), 0.8f, 1.1f);
            }
            return age >= 32;
        };
    }

    private Act piercing(LivingEntity target) {
        float yaw = g().getYRot();
        TelegraphShape lane = TelegraphShape.lane(g().position(), yaw, 0.75, 0.8, 30);
        return age -> {
            if (age == 0) play("giselle_bow_charged", 42);
            // Shown at age 4 with windup 22, the lane resolves at age 26, the same tick as the
            // shot and the damage.
            if (age == 4) tell(lane, 22, 6);
            if (age == 26) {
                showArrow(g().getEyePosition().add(forward(yaw).scale(0.6)).add(0, -0.15, 0), forward(yaw), 4.5f, true);
                g().playSound(BleachSounds.SPIRIT_BOW_OVERCHARGE.get(), 1.0f, 0.9f);
                // One heavier hit: a 0.09 share and 2 stacks for everyone in the lane at that
                // tick.
                for (LivingEntity e : fight.victims(lane)) blow(e, 0.09, 2, 0, "giselle_piercing");
            }
            return age >= 42;
        };
    }

    private Act arrowRain() {
        // Ten marks around the fighters; arrows fall on them after the windup.
        List<TelegraphShape> marks = new ArrayList<>();
        // Mark positions are chosen when the move starts, so fighters who move during the windup
        // can step out of them.
        for (Vec3 at : marksRoundFighters(10)) marks.add(TelegraphShape.circle(at, 1.5));
        return age -> {
            if (age == 0) {
                play("giselle_bow_sky", 24);
                // Windup 20 matches the blows at age 20. The arrows fired at age 8 and age 17 are
                // only visual, the second set dropping from 9 blocks above each mark.
                for (TelegraphShape m : marks) tell(m, 20, 6);
            }
            if (age == 8) showArrow(g().getEyePosition(), new Vec3(0, 1, 0), 3.5f, false);
            if (age == 17) {
                for (TelegraphShape m : marks) {
                    showArrow(m.origin().add(0, 9, 0), new Vec3(0, -1, 0), 3.0f, false);
                }
            }
            if (age == 20) {
                for (TelegraphShape m : marks) {
                    // Marks can overlap, and a target inside two of them takes two blows.
                    for (LivingEntity e : fight.victims(m)) blow(e, 0.03, 1, 0, "giselle_arrow_rain");
                }
            }
            return age >= 26;
        };
    }

    private Act severance(LivingEntity target) {
        float yaw = g().getYRot();
        TelegraphShape cone = TelegraphShape.cone(g().position(), yaw, 7.0, 30);
        // One seed is taken per cast, so every cue of this cast carries the same value.
        long seed = fight.seed();
        return age -> {
            if (age == 0) {
                play("zombie_severance", 20);
                // Windup 11 matches the cut at age 11, which follows the palm cue at age 6.
                tell(cone, 11, 6);
                ZombieServer.sound(level(), null, g().position(), "bow_out");
            }
            if (age == 6) {
                fight.cue(ZombieCuePayload.Move.SEVERANCE, ZombieCuePayload.Kind.CUT, palm(-1), palm(-1), -1, 1, seed);
                ZombieServer.sound(level(), null, palm(-1), "palm_cut");
            }
            if (age == 11) {
                Vec3 from = palm(-1);
                List<LivingEntity> hit = fight.victims(cone);
                // The drops cue names the first victim's id, or -1 when the cone is empty.
                fight.cue(ZombieCuePayload.Move.SEVERANCE, ZombieCuePayload.Kind.DROPS, from,
                        from.add(forward(yaw).scale(7.0)),
                        hit.isEmpty() ? -1 : hit.get(0).getId(), 1, seed,
                        32.0, 60.0,
                        7.0, 16.0,
                        ZombieKitMath.X_SPRAY);
                ZombieServer.sound(level(), null, from, "blood_splatter");
                for (LivingEntity e : hit) {
                    Vec3 chest = e.position().add(0, e.getBbHeight() * 0.7, 0);
                    fight.cue(ZombieCuePayload.Move.SEVERANCE, ZombieCuePayload.Kind.SPLAT, chest, chest, e.getId(),
                            1, seed, 0);
                    ZombieServer.sound(level(), null, chest, "spray_hit");
                    // Each victim takes a 0.055 share, 1 stack and a 20-tick root.
                    blow(e, 0.055, 1, 20, "giselle_severance");
                }
            }
            if (age == 16) ZombieServer.sound(level(), null, g().position(), "bow_back");
            return age >= 20;
        };
    }

    private Act graverobber(LivingEntity target) {
        float yaw = g().getYRot();
        Vec3 dir = forward(yaw);
        TelegraphShape lane = TelegraphShape.lane(g().position(), yaw, 1.0, 0.5, 24);
        long seed = fight.seed();
        return age -> {
            if (age == 0) {
                // Windup 25 matches the release of the wave at age 25.
                tell(lane, 25, 10);
                ZombieServer.sound(level(), null, g().position(), "wave_cast");
            }
            if (age == 20) play("zombie_graverobber_wave", 18);
            if (age == 25) {
                Vec3 start = g().position().add(dir.scale(1.0));
                List<Vec3> path = ZombieNpc.wavePath(level(), start, dir, 23);
                // The wave visual is cued only when wavePath returns at least two points; damage
                // goes ahead either way.
                if (path.size() >= 2) {
                    Vec3 end = path.get(path.size() - 1);
                    fight.cue(ZombieCuePayload.Move.GRAVEROBBER, ZombieCuePayload.Kind.WAVE, path.get(0), end, -1, 0,
                            seed, 30.0,
                            path.get(0).distanceTo(end), 2.0);
                    ZombieServer.sound(level(), null, path.get(0), "wave_bones");
                }
                for (LivingEntity e : fight.victims(lane)) {
                    // Delay is distance from the wave's start divided by the per-tick travel from
                    // ZombieKitMath.perTick(30.0), rounded, so nearer victims are hit sooner and
                    // someone standing on the start is hit at the next tickLater.
                    int delay = (int) Math.round(
                            e.position().distanceTo(start) / ZombieKitMath.perTick(30.0));
                    // Victims are captured on release, and on arrival the lane is checked again,
                    // so only those still in it are hit; someone who enters after release is not.
                    later(delay, () -> {
                        if (!fight.victims(lane).contains(e)) return; // stepped out of the path — clean miss
                        Vec3 chest = e.position().add(0, e.getBbHeight() * 0.7, 0);
                        fight.cue(ZombieCuePayload.Move.GRAVEROBBER, ZombieCuePayload.Kind.WAVE_HIT, chest, chest,
                                e.getId(), 0, seed, 0);
                        ZombieServer.sound(level(), null, chest, "wave_hit");
                        fight.shake(chest, ZombieKitMath.SHAKE_Z_HIT);
                        // No stacks, but a 0.09 share and a 40-tick root.
                        blow(e, 0.09, 0, 40, "giselle_graverobber");
                    });
                }
            }
            return age >= 40;
        };
    }

    private Act munchy(LivingEntity target) {
        float yaw = g().getYRot();
        Vec3 dir = forward(yaw);
        Vec3 from = g().position();
        // She flies to just past the target, capped at 16 blocks: a target 10 blocks away gives
        // 10.5, one 20 blocks away gives 16.
        double length = Math.min(16, g().distanceTo(target) + 0.5);
        TelegraphShape lane = TelegraphShape.lane(from, yaw, 1.0, 0, length);
        // Flight time is the length over the per-tick travel from perTick(24.0), rounded up, but
        // never under 4 ticks.
        int fly = Math.max(4, (int) Math.ceil(length / ZombieKitMath.perTick(24.0)));
        long seed = fight.seed();
        return age -> {
            if (age == 0) {
                play("zombie_munchy_conjure", 10);
                // Telegraph active time covers the whole flight plus 4 ticks.
                tell(lane, 10, fly + 4);
                fight.cue(ZombieCuePayload.Move.MUNCHY, ZombieCuePayload.Kind.MUNCHY, g().position(), g().position(),
                        target.getId(), 2, seed, 10.0);
                ZombieServer.sound(level(), null, g().position(), "munchy_in");
            }
            if (age == 10) {
                play("zombie_munchy_fly", fly);
                fight.cue(ZombieCuePayload.Move.MUNCHY, ZombieCuePayload.Kind.FLY, from, from.add(dir.scale(length)),
                        target.getId(), 2, seed, fly);
                ZombieServer.sound(level(), null, from, "flight");
            }
            // Travel on ground that is actually there — never through the floor under her.
            if (age > 10 && age <= 10 + fly) {
                // On flight tick k she is placed k/fly of the way along the lane; with fly 5, age
                // 12 puts her at 2/5 of the length. When standable finds nothing she keeps her
                // last spot, and the bite is placed from wherever she ended up.
                Vec3 to = from.add(dir.scale(length * (age - 10) / (double) fly));
                Vec3 stand = HalloweenNpcs.standable(level(), g(), to);
                if (stand != null) g().setPos(stand.x, stand.y, stand.z);
            }
            if (age == 10 + fly) {
                play("zombie_munchy_bite", 12);
                Vec3 at = g().position().add(dir.scale(0.8)).add(0, 1.2, 0);
                // The bite hits everyone in the full lane at that moment, not only the target.
                List<LivingEntity> hit = fight.victims(lane);
                fight.cue(ZombieCuePayload.Move.MUNCHY, ZombieCuePayload.Kind.BITE, at, at,
                        hit.isEmpty() ? -1 : hit.get(0).getId(), 2, seed, 0);
                ZombieServer.sound(level(), null, at, "bite");
                fight.shake(at, ZombieKitMath.SHAKE_G_BITE);
                for (LivingEntity e : hit) blow(e, 0.09, 1, 20, "giselle_munchy");
            }
            // The move ends 12 ticks after the bite, matching the bite clip.
            return age >= 10 + fly + 12;
        };
    }

    private Act redRain() {
        List<TelegraphShape> marks = new ArrayList<>();
        // Seven marks of radius 2 are fixed at the start; they are only shown at age 11.
        for (Vec3 at : marksRoundFighters(7)) marks.add(TelegraphShape.circle(at, 2.0));
        long seed = fight.seed();
        return age -> {
            if (age == 0) play("giselle_red_rain", 28);
            if (age == 6) {
                fight.cue(ZombieCuePayload.Move.SEVERANCE, ZombieCuePayload.Kind.CUT, palm(-1), palm(-1), -1, 1, seed);
                ZombieServer.sound(level(), null, palm(-1), "palm_cut");
            }
            if (age == 11) {
                Vec3 p = palm(-1);
                fight.cue(ZombieCuePayload.Move.SEVERANCE, ZombieCuePayload.Kind.DROPS, p, p.add(0, 10, 0), -1, 1, seed,
                        24.0, 40.0,
                        7.0, 16.0,
                        ZombieKitMath.X_SPRAY);
                ZombieServer.sound(level(), null, p, "blood_splatter");
                // Shown at age 11 with windup 18, the marks resolve at age 29 when the blows land.
                for (TelegraphShape m : marks) tell(m, 18, 6);
            }
            if (age == 29) {
                for (TelegraphShape m : marks) {
                    Vec3 top = m.origin().add(0, 7, 0);
                    // Each mark's cue gets the cast seed XORed with the mark's hashCode, so the
                    // marks do not share one value.
                    fight.cue(ZombieCuePayload.Move.SEVERANCE, ZombieCuePayload.Kind.DROPS, top, m.origin(), -1, 1,
                            seed ^ m.hashCode(), 10.0, 30.0,
                            7.0, 16.0,
                            ZombieKitMath.X_SPRAY);
                    // A 0.055 share, 2 stacks and a 20-tick root per victim, once for each mark
                    // the victim stands in.
                    for (LivingEntity e : fight.victims(m)) blow(e, 0.055, 2, 20, "giselle_red_rain");
                }
                ZombieServer.sound(level(), null, g().position(), "splatter_land");
            }
            return age >= 32;
        };
    }

    private Act massGrave() {
        // Six grave spots 5 blocks out, spread over the half-circle that faces the fighters.
        List<Vec3> graves = graveRing(5, 6);
        List<TelegraphShape> marks = new ArrayList<>();
        for (Vec3 at : graves) marks.add(TelegraphShape.circle(at, 1.5));
        return age -> {
            if (age == 0) {
                play("giselle_mass_grave", 30);
                for (TelegraphShape m : marks) tell(m, 10, 6);
            }
            if (age == 10) {
                for (TelegraphShape m : marks) {
                    fight.cue(ZombieCuePayload.Move.CONTROL, ZombieCuePayload.Kind.SUMMON, m.origin(), m.origin(), -1, 0,
                            fight.seed(), 0);
                    // Anyone standing on a grave as it opens is pushed away from its centre with
                    // strength 1.1.
                    for (LivingEntity e : fight.victims(m)) knock(e, m.origin(), 1.1);
                }
                ZombieServer.sound(level(), null, g().position(), "summon");
                // Room for the dead is the shinigami cap minus the current horde.
                // GiselleRules.massGraveDead decides the list from the phase and live counts, and
                // only as many spawn as there are graves.
                List<GiselleRules.Horde> dead = GiselleRules.massGraveDead(
                        fight.phase, fight.hordeCounts(),
                        GiselleRules.shinigamiCap(fight.fighters().size()) - fight.horde.size());
                for (int i = 0; i < dead.size() && i < graves.size(); i++) {
                    spawnRisen(dead.get(i), graves.get(i), 1.0);
                }
                // Up to three Dead Boys, trimmed by clubRoom against the club's current weight.
                List<GiselleRules.Club> boys = GiselleRules.clubRoom(
                        List.of(GiselleRules.Club.BOY, GiselleRules.Club.BOY, GiselleRules.Club.BOY),
                        fight.clubWeight());
                List<ServerPlayer> players = fight.fighters();
                for (int i = 0; i < boys.size(); i++) {
                    // Boys use grave spots 3 onward, wrapping around the list, so they can share a
                    // spot with a risen unit. Their targets cycle through the fighters.
                    Vec3 boyAt = graves.get((3 + i) % graves.size());
                    spawnClub(boys.get(i), boyAt, players.isEmpty() ? null : players.get(i % players.size()), i);
                }
            }
            return age >= 30;
        };
    }

    /** Three graves open around her at once and raise their dead. */
    void massGraveRise(boolean awakening) {
        // Works like the Mass Grave move but all at once with no telegraph: three spots 5 blocks
        // out, the phase-1 mix passed to massGraveDead, and a count of 3.
        List<Vec3> graves = graveRing(5, 3);
        List<GiselleRules.Horde> dead = GiselleRules.massGraveDead(1, fight.hordeCounts(), 3);
        for (int i = 0; i < dead.size() && i < graves.size(); i++) {
            fight.cue(ZombieCuePayload.Move.CONTROL, ZombieCuePayload.Kind.SUMMON, graves.get(i), graves.get(i), -1, 0,
                    fight.seed(), 0);
            spawnRisen(dead.get(i), graves.get(i), 1.0);
        }
        // The sound plays at the fight's grave point, not at her position.
        ZombieServer.sound(level(), null, fight.grave, "summon");
    }

    /** Raises the given types in a ring, within the shinigami cap and each type's own cap. */
    void raiseHorde(List<GiselleRules.Horde> types, Vec3 centre, double radius, boolean rings) {
        // Room is counted once and reduced only by spawns that succeed.
        int room = GiselleRules.shinigamiCap(fight.fighters().size()) - fight.horde.size();
        List<Vec3> spots = graveRing(radius, types.size());
        Map<GiselleRules.Horde, Integer> alive = fight.hordeCounts();
        for (int i = 0; i < types.size() && room > 0; i++) {
            GiselleRules.Horde h = types.get(i);
            // Live counts are updated as units spawn, so repeats of one type in the list still
            // respect its cap. Example: for a type whose cap is 2 with one alive, listing it three
            // times spawns one more, then skips the rest.
            if (alive.getOrDefault(h, 0) >= h.cap) continue;
            if (i >= spots.size()) break;
            if (rings) {
                fight.cue(ZombieCuePayload.Move.CONTROL, ZombieCuePayload.Kind.SUMMON, spots.get(i), spots.get(i), -1, 0,
                        fight.seed(), 0);
            }
            // A spawn that returns null uses neither room nor a place in the type's count.
            if (spawnRisen(h, spots.get(i), 1.0) != null) {
                room--;
                alive.merge(h, 1, Integer::sum);
            }
        }
    }

    private Act raise() {
        // Corpses are picked when the move starts and raised from the same list at age 30.
        List<GiselleFight.Corpse> picked = raisable(g().position());
        return age -> {
            if (age == 0) {
                play("zombie_control_summon", 12);
                for (GiselleFight.Corpse c : picked) {
                    fight.cue(ZombieCuePayload.Move.CONTROL, ZombieCuePayload.Kind.SUMMON, c.at(), c.at(), -1, 0,
                            fight.seed(), 30.0);
                }
                ZombieServer.sound(level(), null, g().position(), "summon");
            }
            // Each picked corpse is removed from the fight before raising, and raising stops once
            // the horde reaches the cap. Raised units come back at half their max health.
            if (age == 30) {
                for (GiselleFight.Corpse c : picked) {
                    fight.corpses.remove(c);
                    if (fight.horde.size() >= GiselleRules.shinigamiCap(fight.fighters().size())) {
                        break;
                    }
                    spawnRisen(c.type(), c.at(), 0.5);
                }
            }
            return age >= 30;
        };
    }

    /** The dead she is attached to: the last few things to fall, near where she stands. */
    private List<GiselleFight.Corpse> raisable(Vec3 at) {
        List<GiselleFight.Corpse> out = new ArrayList<>();
        // Walks the corpse list from its end, taking at most four that lie within 12 blocks of the
        // given point.
        for (int i = fight.corpses.size() - 1; i >= 0 && out.size() < 4; i--) {
            GiselleFight.Corpse c = fight.corpses.get(i);
            if (c.at().distanceTo(at) <= 12) out.add(c);
        }
        return out;
    }

    /** DDBC: after a shake she summons the phase's club mix around her. */
    private Act club() {
        return age -> {
            if (age == 0) {
                play("zombie_ddbc_shake", 24);
                ZombieServer.sound(level(), null, g().position(), "boys_in");
            }
            if (age == 16) {
                // The mix is worked out at age 16, not at the start, so the club's state at the
                // summon decides what comes.
                List<GiselleRules.Club> mix = GiselleRules.clubRoom(
                        GiselleRules.clubMix(fight.phase), fight.clubWeight());
                List<ServerPlayer> players = fight.fighters();
                // Spots sit 2.5 blocks out. At least one spot is made, so the index modulo the
                // spot count stays valid, and extra boys wrap onto earlier spots.
                List<Vec3> spots = graveRing(2.5, Math.max(1, mix.size()));
                for (int i = 0; i < mix.size(); i++) {
                    spawnClub(mix.get(i), spots.get(i % spots.size()),
                            players.isEmpty() ? null : players.get(i % players.size()), i);
                }
            }
            return age >= 24;
        };
    }

    private void spawnClub(GiselleRules.Club type, Vec3 at, @Nullable LivingEntity target, int index) {
        HumanNpcEntity g = g();
        // Each boy faces its target when it has one, otherwise her facing.
        float yaw = target == null ? g.getYRot() : HalloweenNpcs.yawFrom(at, target.position());
        DeadBoyEntity boy = DeadBoyEntity.spawnForNpc(level(), g, fight.clubMaster, fight.seed(),
                index, at, yaw, target,
                target == null ? at : target.position(),
                type.scale, type.health, type.speed, 120);
        // Boys go into the club map by UUID with their type and are marked with false, where horde
        // units are marked with true.
        fight.club.put(boy.getUUID(), type);
        fight.mark(boy, false);
    }

    /** A Dead Boy goes off; unless it was shot down, a telegraphed burst follows that hits and may knock back. */
    void clubBurst(DeadBoyEntity boy, GiselleRules.Club type, Vec3 at, boolean shotDown) {
        HumanNpcEntity g = g();
        if (g == null) return;
        fight.cue(ZombieCuePayload.Move.DEAD_BOYS, ZombieCuePayload.Kind.POP, at, at, boy.getId(), 2, fight.seed(),
                shotDown ? 1.0 : 0.0, 4.0);
        ZombieServer.sound(level(), null, at, "boy_boom");
        fight.shake(at, shotDown ? ZombieKitMath.SHAKE_R_POP_SHOT : ZombieKitMath.SHAKE_R_POP);
        // A shot-down boy only pops, with its own shake, and deals no burst damage.
        if (shotDown) return; // the shot did the work
        TelegraphShape circle = TelegraphShape.circle(at, type.burstRadius);
        // This telegraph is not added to tells, so cancel leaves it running.
        GroundTelegraph.show(level(), g, circle, type.tell, 6);
        // Damage lands when the telegraph's windup ends, on whoever is inside the circle fixed at
        // the burst point at that tick.
        later(type.tell, () -> {
            for (LivingEntity e : fight.victims(circle)) {
                blow(e, type.share, 0, 0, "giselle_club");
                if (type.knockback) knock(e, at, 1.3);
            }
        });
    }

    // ---------- her horde ----------

    /** Spawns one risen unit of the given type and adds it to her horde. */
    @Nullable HumanNpcEntity spawnRisen(GiselleRules.Horde h, Vec3 at, double health) {
        HumanNpcEntity npc = HalloweenNpcs.spawnRisen(level(),
                switch (h) {
                    case SHAMBLER -> HalloweenNpcs.Risen.SHAMBLER;
                    case RUNNER -> HalloweenNpcs.Risen.RUNNER;
                    case BRUTE -> HalloweenNpcs.Risen.BRUTE;
                    case KIDO -> HalloweenNpcs.Risen.KIDO;
                },
                at, HalloweenNpcs.yawFrom(at, fight.focus()), fight.seed(), fight.hordeDriver());
        if (npc == null) return null;
        // Health below 1 is a fraction of max health, floored at 1 HP; for example, 0.5 on a
        // 40-health unit gives 20.
        if (health < 1) npc.setHealth((float) Math.max(1, npc.getMaxHealth() * health));
        fight.horde.put(npc.getUUID(), h);
        fight.mark(npc, true);
        // Only a spawn that succeeds is put in the horde, marked and risen; a null spawn changes
        // nothing.
        fight.rise(npc);
        return npc;
    }

    /**
     * Spots in a half-circle facing the fighters, moved onto standable ground, or pulled
     * in close to her when none is found.
     */
    List<Vec3> graveRing(double radius, int count) {
        HumanNpcEntity g = g();
        // Centred on her, or on the fight's grave when she is gone; with no boss entity the spots
        // are not moved to standable ground.
        Vec3 at = g != null ? g.position() : fight.grave;
        Vec3 to = fight.focus().subtract(at).multiply(1, 0, 1);
        // base points from the centre toward the fighters' focus; when the focus is right above or
        // on the centre it falls back to +Z (pi/2).
        double base = to.lengthSqr() < 0.0001 ? Math.PI / 2 : Math.atan2(to.z, to.x);
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Spots spread evenly from base minus 90 degrees to base plus 90. With count 3 they
            // sit at -90, 0 and +90; with 6, 36 degrees apart; a single spot sits at base.
            double a = base + (count == 1 ? 0 : -Math.PI / 2 + Math.PI * i / (count - 1));
            Vec3 wanted = at.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            Vec3 stand = g == null ? wanted : HalloweenNpcs.standable(level(), g, wanted);
            // When no standable ground is found the spot is pulled in to 1.5 blocks from the
            // centre, in the same direction.
            out.add(stand != null ? stand : at.add(Math.cos(a) * 1.5, 0, Math.sin(a) * 1.5));
        }
        return out;
    }

    /** Points at the fighter with the most recorded damage for the next 120 ticks. */
    private Act point() {
        return age -> {
            if (age == 0) {
                play("zombie_control_point", 10);
                // With most starting at -1, a fighter with no recorded damage can still be chosen;
                // ties go to the first fighter in the list, and with no fighters pointed becomes
                // null.
                UUID best = null;
                double most = -1;
                for (ServerPlayer p : fight.fighters()) {
                    double d = fight.dealt.getOrDefault(p.getUUID(), 0.0);
                    if (d > most) {
                        most = d;
                        best = p.getUUID();
                    }
                }
                fight.pointed = best;
                // pointUntil is an absolute game tick, 120 after the cast.
                fight.pointUntil = level().getGameTime() + 120;
                ZombieServer.sound(level(), null, g().position(), "recast");
            }
            return age >= 10;
        };
    }

    /** A horde unit worth swapping to: not in her lap, not too far, farthest from the fighters. */
    private @Nullable HumanNpcEntity swapPartner(HumanNpcEntity npc) {
        HumanNpcEntity best = null;
        // Only live horde units 4 to 16 blocks from her qualify; among them, the one farthest from
        // the fighters' focus wins.
        for (UUID id : fight.horde.keySet()) {
            HumanNpcEntity z = fight.alive(id);
            if (z == null) continue;
            if (z.distanceTo(npc) > 16 || z.distanceTo(npc) < 4) continue;
            if (best == null || z.position().distanceTo(fight.focus()) > best.position().distanceTo(fight.focus())) {
                best = z;
            }
        }
        return best;
    }

    /** Trades places with a horde unit. */
    private Act swap() {
        // The partner is fixed at the start; if it has died by age 6, the swap does not happen.
        HumanNpcEntity partner = swapPartner(g());
        return age -> {
            if (age == 0) play("zombie_control_point", 10);
            if (age == 6 && partner != null && partner.isAlive()) {
                HumanNpcEntity g = g();
                Vec3 a = g.position(), b = partner.position();
                // An afterimage is left at her old spot before the two trade positions.
                g.afterimage(a, g.getYRot(), 0.1f, 0.5f, 0x1C2A63);
                g.teleportTo(b.x, b.y, b.z);
                partner.teleportTo(a.x, a.y, a.z);
                fight.cue(ZombieCuePayload.Move.CONTROL, ZombieCuePayload.Kind.SUMMON, a, a, -1, 0, fight.seed(), 0);
                fight.cue(ZombieCuePayload.Move.CONTROL, ZombieCuePayload.Kind.SUMMON, b, b, -1, 0, fight.seed(), 0);
                ZombieServer.sound(level(), null, b, "dismiss");
            }
            return age >= 10;
        };
    }

    /**
     * Opens a grave in front of her, knocks back whoever stands on it, then raises
     * Hitsugaya from it.
     */
    private Act callTheDead() {
        HumanNpcEntity g = g();
        // The grave goes 6 blocks toward the fighters' focus, or toward +Z when the focus sits on
        // her.
        Vec3 to = fight.focus().subtract(g.position()).multiply(1, 0, 1);
        Vec3 f = to.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : to.normalize();
        // The grave goes on standable ground where there is some.
        Vec3 wanted = g.position().add(f.scale(6));
        Vec3 stand = HalloweenNpcs.standable(level(), g, wanted);
        Vec3 graveAt = stand != null ? stand : wanted;
        TelegraphShape circle = TelegraphShape.circle(graveAt, 3.0);
        HalloweenNpcs.face(g, HalloweenNpcs.yawFrom(g.position(), graveAt));
        return age -> {
            if (age == 0) play("giselle_call_the_dead", 34);
            // Shown at age 1 with windup 16, the circle resolves at age 17, when the grave opens.
            if (age == 1) tell(circle, 16, 6);
            if (age == 17) {
                fight.cue(ZombieCuePayload.Move.CONTROL, ZombieCuePayload.Kind.SUMMON, graveAt, graveAt, -1, 0, fight.seed(), 0);
                fight.shake(graveAt, new ZombieKitMath.Shake(20, 10, 0.5));
                ZombieServer.sound(level(), null, graveAt, "summon");
                for (LivingEntity e : fight.victims(circle)) knock(e, graveAt, 1.2);
            }
            // Hitsugaya is raised 8 ticks after the grave opens, once knockback has cleared the
            // circle.
            if (age == 25) fight.raiseHitsugaya(graveAt);
            return age >= 34;
        };
    }

    // ---------- melee ----------

    /**
     * A brute close to its target plants, telegraphs a circle on it and slams it 20 ticks
     * later.  Returns true while the slam owns the brute's tick.
     */
    boolean bruteSlam(HumanNpcEntity npc, long now) {
        UUID id = npc.getUUID();
        // While the slam window is open the brute stands planted and the caller's own handling of
        // it is skipped.
        Long until = slamUntil.get(id);
        if (until != null && now < until) {
            HalloweenNpcs.stand(npc); // it planted to throw
            return true;
        }
        // Cooldown still running: the brute behaves normally.
        if (now < slamNext.getOrDefault(id, 0L)) return false;
        LivingEntity target = npc.target();
        if (target == null) {
            List<ServerPlayer> players = fight.fighters();
            if (players.isEmpty()) return false;
            target = GiselleFight.nearestTo(npc.position(), players);
        }
        // A brute only slams a target within 4.5 blocks, its own target or else the nearest
        // fighter.
        if (npc.distanceTo(target) > 4.5) return false;
        // Next slam 160 to 219 ticks later, and the brute is held for 24 ticks; for example, now
        // 1000 with a roll of 30 gives slamNext 1190 and slamUntil 1024.
        slamNext.put(id, now + 160 + level().getRandom().nextInt(60));
        slamUntil.put(id, now + 24);
        // The circle is fixed on the target's spot at the start, so a target that walks out during
        // the 20-tick windup is missed.
        Vec3 at = target.position();
        TelegraphShape circle = TelegraphShape.circle(at, 4.0);
        GroundTelegraph.show(level(), npc, circle, 20, 6);
        HalloweenNpcs.face(npc, HalloweenNpcs.yawFrom(npc.position(), at));
        // The slam plays the first katana slash clip.
        KatanaMelee.Slash slash = KatanaMelee.SLASHES.get(0);
        later(8, () -> {
            // The clip starts 8 ticks in, only if the brute is still alive.
            if (npc.isAlive()) HalloweenNpcs.play(npc, slash.clip(), slash.durationTicks());
        });
        later(20, () -> {
            if (!npc.isAlive()) return; // it died before the slam landed
            // A 0.09 share and a knock away from the circle's centre, with no root; stacks are
            // added only during last rites.
            for (LivingEntity e : fight.victims(circle)) {
                double amount = GiselleRules.blow(e.getMaxHealth(), 0.09);
                GiselleBoss.exactly(e, amount,
                        () -> GintoServer.damageInPlace(level(), npc, e, amount));
                knock(e, at, 1.2);
                if (fight.lastRites()) fight.zombification.add(e, 1);
            }
            fight.shake(at, ZombieKitMath.SHAKE_Z_HIT);
        });
        return true;
    }

    static float wrapYaw(float yaw) {
        // Wraps any yaw into the -180 to 180 degree range.
        return Mth.wrapDegrees(yaw);
    }
}
