/*
 * Runs a boss NPC that fights with unarmed blows and lightning, one scripted move at a time. With
 * no target it hands each tick to a passive brain. With a target it either runs the move in
 * flight, strafes during a rest, walks in, or picks a new move. choose draws from a pool set by
 * kit and range. begin captures the start tick, origin, aim and flat direction and sets the move's
 * length. tickMove then replays that move's timeline by elapsed tick, laying keyed ground
 * telegraphs and dealing hits worth a share of the target's max health. finish records the last
 * move and rolls a rest.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.flashstep.FlashstepEffekseerVfx;
import net.mcreator.bleachcraft.ability.kido.KidoCues;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.FlashPath;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Sounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A hand-to-hand and lightning duel boss. Every move is a scripted timeline with ground
 * telegraphs; damage is a share of the target's max health.
 */
final class DuelBossBrain implements HumanNpcBrain {

    /** Which loadout: decides the clips and the move pools. */
    enum Kit { YORUICHI, CANDICE, SHADOW }

    /** Melee share of a punch-chain step. */
    static final float HAKUDA        = 0.05f;
    /** Melee share of a strong blow (rush/axe kick finish). */
    static final float HAKUDA_HEAVY  = 0.08f;
    /** Raioken's rapid flicks. */
    static final float FLURRY       = 0.02f;
    /** A direct lightning strike. */
    static final float BOLT         = 0.09f;
    /** The finishers. */
    static final float HEAVY_BOLT   = 0.11f;
    /** Sansen — the pin is the threat, the hit is incidental. */
    static final float PIN          = 0.04f;

    /** Melee reach. */
    static final double REACH   = 2.6;
    /**
     * CLOSE and FAR split choose's pools: up to 3.5 blocks picks close moves, up to 9.0 picks
     * mid-range moves, and anything beyond that picks long-range ones. PIN_TICKS is how many
     * scheduled ticks the Sansen pin lasts.
     */
    static final double CLOSE   = 3.5;
    static final double FAR     = 9.0;
    static final int    PIN_TICKS = 40;

    /**
     * Packed 0xRRGGBB colours; the hit and pin effects pass YELLOW for the YORUICHI kit and MINT
     * for the others.
     */
    static final int RED    = 0xFF2A2A;
    static final int YELLOW = 0xFFE27A;
    static final int MINT   = 0x6CFFB0;

    private final HumanNpcEntity npc;
    private final Kit kit;
    /**
     * Takes over every tick while the NPC has no target.
     */
    private final PassiveBrain calm;

    /** The move in flight, and what ran before it (so the next pick avoids a repeat). */
    private @Nullable Move move;
    /**
     * Read only by choose, which drops one copy of it from the pool.
     */
    private @Nullable Move last;

    /** Every move the boss can perform. */
    enum Move {
        CHAIN, RUSH, BACK_KICK, DASH_KICK, AXE_KICK,
        RAIOKEN, SANSEN, LIGHTNING_CALL, THUNDER_DROP, ELECTRIC_DASH,
        GALVANO_BLAST, SKY_STRIKE, THUNDER_FAN, JAVELIN, ELECTROCUTION
    }

    /** When the move began, and how long it runs. */
    private long start = Long.MIN_VALUE;
    /**
     * restUntil is the game time before which tick strafes instead of picking a move; finish sets
     * it. length is how many ticks the move runs; for CHAIN, startPunch extends it punch by punch.
     */
    private long restUntil;
    private int length;
    /**
     * Snapshots taken in begin. Sansen, Thunder Drop, Electric Dash and the dash kick use them so
     * that these moves stay committed to where things stood when the move started.
     */
    private Vec3 origin = Vec3.ZERO;
    private Vec3 aim = Vec3.ZERO;
    private Vec3 dir = new Vec3(0, 0, 1);
    /** Strike points marked for the multi-bolt moves. */
    private final List<Vec3> strikes = new ArrayList<>();
    /**
     * chainStep counts the punches already thrown; chainSteps is the total of 2 to 4 rolled in
     * begin.
     */
    private int chainStep;
    private int chainSteps;
    /**
     * Stops the Electric Dash contact hit from landing more than once per dash.
     */
    private boolean landed;
    /** Which way round to circle. */
    private float circle = 1f;
    /**
     * The label returned by state(): "idle", "approach", "circle", or a lower-cased move name.
     */
    private String state = "idle";
    /** Damage multiplier. */
    float power = 1f;

    DuelBossBrain(HumanNpcEntity npc, Kit kit) {
        this.npc = npc;
        this.kit = kit;
        this.calm = new PassiveBrain(npc);
    }

    /**
     * The checks run in a fixed order: no target, then a move in flight, then a rest, then a fresh
     * pick. So a move always runs to its end before anything new is considered.
     */
    @Override
    public void tick(ServerLevel level, long now) {
        // This boss always fights unarmed.
        npc.setDrawn(false);
        LivingEntity partner = npc.target();
        if (partner == null) {
            // Losing the target mid-move goes through reset, which cancels the live telegraphs,
            // rather than through finish, which sets no rest.
            if (move != null) reset();
            state = "idle";
            calm.tick(level, now);
            return;
        }
        if (move != null) {
            // t is the number of ticks since begin; a move ends once t reaches length, or early if
            // the target dies.
            int t = (int) (now - start);
            if (t >= length || !partner.isAlive()) {
                finish(level, now);
                return;
            }
            tickMove(level, partner, t, now);
            return;
        }
        double distance = npc.horizontalDistance(partner);
        // During a rest the boss holds its spacing instead of attacking.
        if (now < restUntil) {
            giveGround(partner, distance);
            return;
        }
        Move next = choose(distance, level.getRandom().nextDouble());
        // When no move is returned, the boss closes in and tries again next tick.
        if (next == null) {
            approach(partner, distance, now);
            return;
        }
        begin(level, partner, next, now);
    }

    /**
     * Picks a move from the pool for the kit and range, avoiding the last move when there
     * is a choice. Returns null when the pool is empty.
     */
    @Nullable Move choose(double distance, double roll) {
        // Example: at close range with the YORUICHI kit and last == CHAIN, the pool [CHAIN, CHAIN,
        // BACK_KICK, AXE_KICK, RAIOKEN] loses only its first CHAIN. With roll 0.8, (int)(0.8 * 4)
        // = 3 picks RAIOKEN.
        List<Move> pool = new ArrayList<>();
        boolean yoru = kit == Kit.YORUICHI;
        if (kit == Kit.SHADOW) {
            pool.addAll(distance <= CLOSE
                    ? List.of(Move.CHAIN, Move.CHAIN, Move.BACK_KICK)
                    : List.of(Move.RUSH, Move.DASH_KICK, Move.JAVELIN, Move.GALVANO_BLAST));
            // List.remove(Object) removes only the first match, so a move listed twice keeps one
            // entry. A null or absent last changes nothing.
            if (pool.size() > 1) pool.remove(last);
            // Math.min keeps the index in range if roll * size reaches size.
            return pool.get(Math.min(pool.size() - 1, (int) (roll * pool.size())));
        }
        if (distance <= CLOSE) {
            pool.addAll(yoru
                    ? List.of(Move.CHAIN, Move.CHAIN, Move.BACK_KICK, Move.AXE_KICK, Move.RAIOKEN)
                    : List.of(Move.CHAIN, Move.CHAIN, Move.BACK_KICK, Move.THUNDER_FAN, Move.ELECTROCUTION));
        } else if (distance <= FAR) {
            pool.addAll(yoru
                    ? List.of(Move.RUSH, Move.DASH_KICK, Move.THUNDER_DROP, Move.SANSEN, Move.LIGHTNING_CALL, Move.ELECTRIC_DASH)
                    : List.of(Move.RUSH, Move.DASH_KICK, Move.GALVANO_BLAST, Move.SKY_STRIKE, Move.JAVELIN));
        } else {
            pool.addAll(yoru
                    ? List.of(Move.RUSH, Move.LIGHTNING_CALL, Move.ELECTRIC_DASH)
                    : List.of(Move.RUSH, Move.JAVELIN, Move.SKY_STRIKE));
        }
        if (pool.size() > 1) pool.remove(last);
        return pool.isEmpty() ? null : pool.get(Math.min(pool.size() - 1, (int) (roll * pool.size())));
    }

    private void begin(ServerLevel level, LivingEntity partner, Move next, long now) {
        // Forgets the previous move's tells without cancelling them.
        dropTells(false);
        move = next;
        start = now;
        landed = false;
        strikes.clear();
        npc.stationary();
        npc.face(partner);
        origin = npc.position();
        aim = partner.position();
        // Below 1.0e-4 squared, that is within 0.01 blocks, the flat offset has no usable
        // direction.
        Vec3 flat = new Vec3(aim.x - origin.x, 0, aim.z - origin.z);
        // Fall back to the look direction when standing on the target.
        dir = flat.lengthSqr() < 1.0e-4
                ? npc.getLookAngle().multiply(1, 0, 1).normalize() : flat.normalize();
        // For example THUNDER_DROP becomes "thunder_drop", which is both the reported state and
        // the counter key.
        state = next.name().toLowerCase(java.util.Locale.ROOT);
        npc.count(state);
        // Each length must cover the last scripted tick of the move in tickMove; for example
        // Lightning Call's last strike falls at tick 37 of 46.
        length = switch (next) {
            case CHAIN -> 0; // set per punch below
            case RUSH -> 18;
            case BACK_KICK -> 17;
            case DASH_KICK -> 19;
            case AXE_KICK -> 28;
            case RAIOKEN -> 28;
            case SANSEN -> 20;
            case LIGHTNING_CALL -> 46;
            case THUNDER_DROP -> 23;
            case ELECTRIC_DASH -> 32;
            case GALVANO_BLAST -> 22;
            case SKY_STRIKE -> 26;
            case THUNDER_FAN -> 18;
            case JAVELIN -> 23;
            case ELECTROCUTION -> 30;
        };
        if (next == Move.CHAIN) {
            chainStep = 0;
            // nextInt(3) yields 0 to 2, so a chain has 2, 3 or 4 punches.
            chainSteps = 2 + level.getRandom().nextInt(3);
            startPunch(level);
            return;
        }
        npc.play(1, clip(next), length, false);
        if (lightning(next)) {
            // The YORUICHI kit plays the crackle at pitch 1.0; the other kits play it at 1.15.
            Arc6Sounds.play(level, npc.position(), Arc6Sounds.CRACKLE, 0.8f, kit == Kit.YORUICHI ? 1f : 1.15f);
        }
    }

    /** The animation clip for a move. Other kits use their own clips for some lightning moves. */
    String clip(Move m) {
        // True for both CANDICE and SHADOW, so the SHADOW kit's Galvano Blast and Javelin play the
        // cand_ clips.
        boolean candice = kit != Kit.YORUICHI;
        return switch (m) {
            case CHAIN -> "yoru_punch_1";
            case RUSH -> "yoru_rush_combo";
            case BACK_KICK -> "yoru_back_kick";
            case DASH_KICK -> "yoru_dash_kick";
            case AXE_KICK -> "yoru_axe_kick";
            case RAIOKEN -> "yoru_raioken";
            case SANSEN -> "yoru_sansen";
            case LIGHTNING_CALL -> "yoru_lightning_call";
            case THUNDER_DROP -> "yoru_thunder_drop";
            case ELECTRIC_DASH -> "yoru_electric_dash";
            case GALVANO_BLAST -> candice ? "cand_galvano_blast" : "yoru_raioken";
            case SKY_STRIKE -> candice ? "cand_sky_strike" : "yoru_lightning_call";
            case THUNDER_FAN -> candice ? "cand_thunder_fan" : "yoru_raioken";
            case JAVELIN -> candice ? "cand_javelin" : "yoru_sansen";
            case ELECTROCUTION -> candice ? "cand_electrocution" : "yoru_raioken";
        };
    }

    /** Whether a move discharges lightning (and so carries the crackle sound). */
    static boolean lightning(Move m) {
        return switch (m) {
            // Only the five physical moves return false; every other move, including Thunder Fan,
            // counts as lightning.
            case CHAIN, RUSH, BACK_KICK, DASH_KICK, AXE_KICK -> false;
            default -> true;
        };
    }

    /** Whether a move is knockback-proof at tick {@code t}. */
    static boolean armoured(Move m, int t) {
        // The windows are in elapsed ticks and mostly cover the wind-up up to the hit. CHAIN and
        // THUNDER_FAN fall to the default and are never armoured.
        return switch (m) {
            case RUSH -> t >= 2 && t <= 5;
            case BACK_KICK -> t >= 2 && t <= 6;
            case DASH_KICK -> t >= 3 && t <= 9;
            case AXE_KICK -> t <= 25;
            case RAIOKEN -> t >= 3 && t <= 26;
            case SANSEN -> t <= 24;
            case LIGHTNING_CALL -> t <= 40;
            case THUNDER_DROP -> t <= 16;
            case ELECTRIC_DASH -> t >= 8 && t <= 21;
            case GALVANO_BLAST -> t <= 12;
            case SKY_STRIKE -> t <= 22;
            case JAVELIN -> t <= 16;
            case ELECTROCUTION -> t <= 20;
            default -> false;
        };
    }

    private void tickMove(ServerLevel level, LivingEntity partner, int t, long now) {
        Move m = move;
        if (m == null) return;
        // Runs every tick, so knockback resistance follows each move's window on and off.
        armour(armoured(m, t));
        int accent = kit == Kit.YORUICHI ? YELLOW : MINT;
        switch (m) {
            case CHAIN -> tickPunch(level, partner, t);
            case RUSH -> {
                // dirTo points from the boss to the target, so stepping back 1.4 blocks lands on
                // the boss's side of the target. The hits follow at ticks 6 and 10, with a heavy
                // hit at 14.
                if (t == 2) blink(level, partner, partner.position().add(dirTo(partner).scale(-1.4)));
                if (t < 6) npc.turnToward(partner, 30);
                if (t == 6 || t == 10) hakuda(level, partner, HAKUDA);
                if (t == 14) hakuda(level, partner, HAKUDA_HEAVY);
            }
            case BACK_KICK -> {
                if (t == 2) {
                    afterimage(level, npc.position());
                    // This stands 1.3 blocks opposite the target's own look direction, which puts
                    // the boss behind the target.
                    blink(level, partner, partner.position()
                            .add(partner.getLookAngle().multiply(1, 0, 1).normalize().scale(-1.3)));
                }
                if (t > 2) npc.face(partner);
                if (t == 10) hakuda(level, partner, HAKUDA_HEAVY);
            }
            case DASH_KICK -> {
                // A short slide onto the target over four ticks, then the kick.
                if (t >= 3 && t <= 6) {
                    // Factor (t - 2) / 4 runs 0.25, 0.5, 0.75, 1.0 over ticks 3 to 6. The slide
                    // starts from the fixed origin and ends 1.2 blocks short of where the target
                    // is now, on the kick tick.
                    Vec3 to = partner.position().subtract(dirTo(partner).scale(1.2));
                    slide(level, origin.lerp(to, (t - 2) / 4.0));
                    if (t == 3) FlashstepEffekseerVfx.emitDashStart(npc, dir, style());
                }
                if (t == 6) hakuda(level, partner, HAKUDA_HEAVY);
            }
            case AXE_KICK -> {
                // Four blinks around the target, then the falling kick.
                if (t <= 10 && t % 3 == 1) {
                    afterimage(level, npc.position());
                    double angle = (t / 3) * Math.PI / 2 + level.getRandom().nextDouble() * 0.4;
                    blink(level, partner, partner.position()
                            .add(Math.cos(angle) * 2.5, 0, Math.sin(angle) * 2.5));
                    npc.face(partner);
                }
                // Tick 11 plus the restarted 17-tick clip ends at 28, the move's length; the kick
                // lands at 25.
                if (t == 11) {
                    blink(level, partner, partner.position().add(dirTo(partner).scale(-1.3)));
                    // Restart the clip for the final kick.
                    npc.play(1, "yoru_axe_kick", 17, false);
                }
                if (t == 25) hakuda(level, partner, HAKUDA_HEAVY);
            }
            case RAIOKEN -> {
                // A flurry in a cone, then a discharge along a short lane.
                npc.turnToward(partner, 12);
                Vec3 f = facing();
                // The cone tell first laid at t = 0 gets a 7-tick wind-up and 10 active ticks,
                // matching the flurry on the odd ticks 7 to 17. That is six FLURRY hits, up to
                // 0.12 of max health at power 1.
                if (t <= 17) cone(level, "raioken_cone", f, 3.2, 50, t, 7, 10);
                // The lane tell starts at tick 17 with its hit at 23. Both tells follow the
                // turning facing, but tell() only replaces one once it has drifted.
                if (t >= 17 && t <= 23) lane(level, "raioken_lane", npc.position(), f, 5.0, 1.4, t, 23, 0);
                if (t >= 7 && t <= 17 && t % 2 == 1 && inCone(partner, f, 3.2, 50)) bolt(level, partner, FLURRY, false);
                if (t >= 7 && t <= 17 && t % 2 == 1) {
                    sparks(level, npc.position().add(f.scale(1.4)).add(0, 1.2, 0), accent, 6);
                }
                if (t == 23 && inLane(partner, npc.position(), f, 5.0, 1.4)) {
                    bolt(level, partner, HEAVY_BOLT, true);
                }
            }
            case SANSEN -> {
                if (t <= 14) {
                    // Sansen stays locked to the direction from begin, so sidestepping the
                    // 12-block, 1.2-wide lane before tick 14 avoids the pin.
                    npc.setFacing(yawOf(dir));
                    lane(level, "sansen", origin, dir, 12.0, 1.2, t, 14, 0);
                    ring(level, "sansen_aim", aim, 1.0, t, 14, 0);
                    if (t % 3 == 0) sparks(level, origin.add(dir.scale(0.8)).add(0, 1.3, 0), accent, 4);
                }
                if (t == 14 && inLane(partner, origin, dir, 12.0, 1.2)) pin(level, partner);
            }
            case LIGHTNING_CALL -> {
                if (t < 14 && t % 2 == 0) sparks(level, npc.position().add(0, 1.0, 0), accent, 8);
                // Each call marks the target's spot 11 ticks early (at 8, 14, 20 and 26) and
                // strikes that marked spot, so moving more than 1.2 blocks dodges it. Because
                // strikes is cleared in begin, index i is the i-th mark.
                int[] calls = {19, 25, 31, 37};
                for (int i = 0; i < calls.length; i++) {
                    int strike = calls[i];
                    if (t == strike - 11) strikes.add(partner.position());
                    if (t >= strike - 11 && t <= strike && strikes.size() > i) {
                        ring(level, "call_" + strike, strikes.get(i), 1.2, t, strike, 0);
                    }
                    if (t == strike && strikes.size() > i) {
                        strike(level, partner, strikes.get(i), 1.2, BOLT);
                    }
                }
            }
            case THUNDER_DROP -> {
                if (t <= 12) ring(level, "drop", aim, 3.2, t, 12, 0);
                if (t >= 4 && t <= 12) {
                    // u = (t - 3) / 9 runs from 1/9 to 1. The height sin(u·π)·3 peaks at 3 blocks
                    // mid-hop and returns to 0 on landing at tick 12, where the 3.2-radius strike
                    // hits.
                    Vec3 at = origin.lerp(aim, (t - 3) / 9.0)
                            .add(0, Math.sin((t - 3) / 9.0 * Math.PI) * 3.0, 0);
                    slide(level, at);
                }
                if (t == 12) {
                    strike(level, partner, aim, 3.2, HEAVY_BOLT);
                    landed = false;
                }
            }
            case ELECTRIC_DASH -> {
                Vec3 end = origin.add(dir.scale(15.5));
                if (t <= 25) {
                    // Wind-up until tick 8, then 9 active ticks that cover the travel from 8 to
                    // 17.
                    lane(level, "dash_lane", origin, dir, 16.4, 2.4, t, 8, 9);
                    ring(level, "dash_end", end, 2.6, t, 25, 0);
                }
                if (t >= 8 && t <= 17) {
                    if (t == 8) FlashstepEffekseerVfx.emitDashStart(npc, dir, style());
                    // (t - 7) / 10 moves 1.55 blocks per tick, from 1.55 at tick 8 to the full
                    // 15.5 at tick 17.
                    Vec3 at = origin.add(dir.scale(15.5 * (t - 7) / 10.0));
                    slide(level, at);
                    sparks(level, at.add(0, 1.0, 0).subtract(dir.scale(1.2)), accent, 10);
                    if (t % 3 == 0) Arc6Sounds.play(level, at, Arc6Sounds.ZAP, 0.7f, 1.1f);
                    // The contact hit needs 1.6 blocks of 3D distance and fires once, guarded by
                    // landed. The bolt at the end point follows at tick 25.
                    if (!landed && npc.position().distanceTo(partner.position()) <= 1.6) {
                        landed = true;
                        bolt(level, partner, HEAVY_BOLT, true);
                    }
                }
                if (t == 25) strike(level, partner, end, 2.6, BOLT);
            }
            case GALVANO_BLAST -> {
                if (t <= 12) {
                    // The boss turns at most 10 degrees per tick until it fires at tick 12, along
                    // its facing at that moment.
                    npc.turnToward(partner, 10);
                    lane(level, "galvano", npc.position(), facing(), 14.0, 1.6, t, 12, 0);
                }
                if (t == 12) {
                    beam(npc.position(), facing(), 14.0);
                    if (inLane(partner, npc.position(), facing(), 14.0, 1.6)) {
                        bolt(level, partner, HEAVY_BOLT, true);
                    }
                }
            }
            case SKY_STRIKE -> {
                // Same scheme as Lightning Call: marks at 3, 7 and 11, strikes at 12, 16 and 20,
                // each with a radius of 1.2.
                int[] skies = {12, 16, 20};
                for (int i = 0; i < skies.length; i++) {
                    int strike = skies[i];
                    if (t == strike - 9) strikes.add(partner.position());
                    if (t >= strike - 9 && t <= strike && strikes.size() > i) {
                        ring(level, "sky_" + strike, strikes.get(i), 1.2, t, strike, 0);
                    }
                    if (t == strike && strikes.size() > i) {
                        strike(level, partner, strikes.get(i), 1.2, BOLT);
                    }
                }
            }
            case THUNDER_FAN -> {
                if (t <= 9) {
                    npc.turnToward(partner, 15);
                    cone(level, "fan", facing(), 7.0, 50, t, 9, 0);
                }
                if (t == 9) {
                    // Five beams at -40, -20, 0, 20 and 40 degrees. Damage comes only from the
                    // single 7-block, 50-degree cone test.
                    for (int i = -2; i <= 2; i++) beam(npc.position(), rotate(facing(), i * 20), 7.0);
                    if (inCone(partner, facing(), 7.0, 50)) bolt(level, partner, BOLT, true);
                }
            }
            case JAVELIN -> {
                if (t <= 14) {
                    npc.turnToward(partner, 8);
                    lane(level, "javelin", npc.position(), facing(), 20.0, 1.2, t, 14, 0);
                }
                if (t == 14) {
                    beam(npc.position(), facing(), 20.0);
                    if (inLane(partner, npc.position(), facing(), 20.0, 1.2)) {
                        bolt(level, partner, HEAVY_BOLT, true);
                    }
                }
            }
            case ELECTROCUTION -> {
                if (t <= 20) {
                    // This ring is centred on the boss each tick, so it is re-laid whenever the
                    // boss has moved enough to count as drifted.
                    ring(level, "electrocution", npc.position(), 4.5, t, 20, 0);
                    if (t % 2 == 0) sparks(level, npc.position().add(0, 1.0, 0), accent, 10);
                }
                if (t == 20) {
                    for (int i = 0; i < 3; i++) {
                        // The offsets are (-2, -1), (0, 1) and (2, -1) in x and z around the boss.
                        // These bolts are visual only; the 4.5-block check below deals the damage.
                        visualBolt(level, npc.position().add((i - 1) * 2.0, 0, (i % 2) * 2.0 - 1.0));
                    }
                    if (npc.position().distanceTo(partner.position()) <= 4.5) {
                        bolt(level, partner, HEAVY_BOLT, true);
                    }
                }
            }
        }
    }

    // — The combo, punch by punch —

    private int punchStart;

    /** Starts the next punch of a 2-4 hit chain; the last punch of a longer chain is the finisher. */
    private void startPunch(ServerLevel level) {
        // The clip lengths are indexed by punch. Example chain of 3: punch 0 at t = 0 runs 7
        // ticks, so length is 8. Punch 1 starts at 7 and runs 8, so length is 16. The finisher
        // starts at 15 with index 3 and runs 10, so length is 26. The hits land at t = 3, 10 and
        // 18.
        int[] ticks = {7, 8, 9, 10};
        int index = Math.min(3, chainStep);
        if (chainStep == chainSteps - 1 && chainSteps >= 3) index = 3; // the finisher
        // Elapsed ticks since begin at the moment this punch starts; tickPunch measures its hit
        // tick from here.
        punchStart = (int) (level.getGameTime() - start);
        length = punchStart + ticks[index] + 1;
        npc.play(1, "yoru_punch_" + (index + 1), ticks[index], false);
        // The swoosh pitch rises by 0.04 per clip index.
        npc.sound(level, BleachSounds.SWOOSH.get(), 0.6f, 1.0f + index * 0.04f);
    }

    private void tickPunch(ServerLevel level, LivingEntity partner, int t) {
        int local = t - punchStart;
        if (local < 3) npc.turnToward(partner, 25);
        // Each punch lands 3 ticks after it starts; only the finisher of a 3- or 4-punch chain
        // hits heavy.
        if (local == 3) hakuda(level, partner, (chainStep == chainSteps - 1 && chainSteps >= 3) ? HAKUDA_HEAVY : HAKUDA);
        if (t == length - 1) {
            chainStep++;
            // A further punch is started only within REACH + 1 = 3.6 blocks. Otherwise length
            // stays put and tick ends the move on its next call.
            if (chainStep < chainSteps && npc.horizontalDistance(partner) <= REACH + 1.0) {
                startPunch(level);
            }
        }
    }

    // — Damage —

    /**
     * A melee blow for {@code share} of the target's max health, scaled by {@link #power},
     * through the mob-attack damage source. Heavy blows also push the target away.
     */
    private void hakuda(ServerLevel level, LivingEntity partner, float share) {
        Vec3 to = partner.position().subtract(npc.position());
        float yaw = HumanNpcEntity.yawFrom(npc.position(), partner.position());
        // Half the target's width plus 0.2; for a 0.6-wide player that is 0.5. HakudaBrain.lands
        // gets the flat offset, this reach, the yaw toward the target and the current body yaw.
        double reach = partner.getBbWidth() * 0.5 + (REACH - 2.4);
        // Only connect when the target is inside the strike arc.
        if (!HakudaBrain.lands(to.x, to.z, reach, yaw, npc.getYRot())) return;
        // Example: HAKUDA 0.05 × power 1 × 20 max health = 1.0 damage.
        float damage = share * power * partner.getMaxHealth();
        // Sound, counter and knockback follow only when the wrapped hurtServer call returns true.
        if (!AbilityHurtSound.muted(() -> partner.hurtServer(level, npc.damageSources().mobAttack(npc), damage))) {
            return;
        }
        npc.count("hakuda_hit");
        level.playSound(null, partner.getX(), partner.getY(0.6), partner.getZ(),
                SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 0.9f, 0.95f + level.getRandom().nextFloat() * 0.1f);
        // Only HAKUDA_HEAVY blows push: 0.6 horizontally away from the boss and 0.2 up. hurtMarked
        // makes the new velocity reach the client.
        if (share >= HAKUDA_HEAVY) {
            Vec3 push = new Vec3(to.x, 0, to.z);
            push = push.lengthSqr() < 1.0e-4 ? Vec3.ZERO : push.normalize().scale(0.6);
            partner.push(push.x, 0.2, push.z);
            partner.hurtMarked = true;
        }
    }

    /**
     * A lightning hit for {@code share} of the target's max health, scaled by {@link #power},
     * through the indirect-magic damage source.
     */
    private void bolt(ServerLevel level, LivingEntity partner, float share, boolean audible) {
        // Example: BOLT 0.09 × power 1 × 20 max health = 1.8 damage.
        float damage = share * power * partner.getMaxHealth();
        if (!AbilityHurtSound.muted(() -> partner.hurtServer(level,
                npc.damageSources().indirectMagic(npc, npc), damage))) {
            return;
        }
        npc.count("lightning_hit");
        sparks(level, partner.position().add(0, 1.0, 0),
                kit == Kit.YORUICHI ? YELLOW : MINT, 12);
        // strike passes false because it has already played its own STRIKE sound.
        if (audible) Arc6Sounds.play(level, partner.position(), Arc6Sounds.ZAP, 0.9f, 1.0f);
    }

    /** A strike at a point: telegraphed earlier by the caller, the bolt itself here. */
    private void strike(ServerLevel level, LivingEntity partner, Vec3 at, double radius, float share) {
        visualBolt(level, at);
        Arc6Sounds.play(level, at, Arc6Sounds.STRIKE, 1.0f, 1.0f);
        double dx = partner.getX() - at.x;
        double dz = partner.getZ() - at.z;
        // The hit test is a cylinder: within radius horizontally and less than 3 blocks vertically
        // from the strike point.
        if (dx * dx + dz * dz <= radius * radius && Math.abs(partner.getY() - at.y) < 3) {
            bolt(level, partner, share, false);
        }
    }

    /** A visual-only lightning bolt. */
    private void visualBolt(ServerLevel level, Vec3 at) {
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        if (bolt == null) return;
        bolt.snapTo(at);
        // A visual-only bolt neither damages nor ignites; bolt() deals the damage instead.
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }

    /** Sansen's pin: a bolt on contact, then the target is held in place for {@link #PIN_TICKS} ticks. */
    private void pin(ServerLevel level, LivingEntity partner) {
        bolt(level, partner, PIN, true);
        Vec3 at = partner.position();
        npc.count("pinned");
        // Hit, hold and release animations on the pinned target.
        net.mcreator.bleachcraft.network.BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                partner, "sansen_pinned_hit", 6, false, 1f);
        // The timeline is hit clip from 0 to 6, hold from 6 to 29, and release from 29 to 40,
        // ending on the last pin tick.
        net.mcreator.bleachcraft.ability.kendo.KendoScheduler.runLater(level, 6, () -> {
            if (partner.isAlive()) net.mcreator.bleachcraft.network.BleachNetwork
                    .sendVisionaryAnimationToTrackingAndSelf(partner, "sansen_pinned_hold", 23, true, 1f);
        });
        // One scheduled task per tick for 40 ticks. Each task keeps only downward vertical speed
        // and pulls the target back if it drifted more than 0.2 blocks (0.04 squared). Tasks do
        // nothing once the target dies or the boss targets someone else.
        for (int i = 1; i <= PIN_TICKS; i++) {
            // The lambda needs an effectively final copy of the loop counter.
            int n = i;
            net.mcreator.bleachcraft.ability.kendo.KendoScheduler.runLater(level, i, () -> {
                if (!partner.isAlive() || npc.target() != partner) return;
                partner.setDeltaMovement(0, Math.min(0, partner.getDeltaMovement().y), 0);
                if (partner.position().distanceToSqr(at) > 0.04) {
                    partner.teleportTo(at.x, at.y, at.z);
                }
                partner.hurtMarked = true;
                if (n % 4 == 0) sparks(level, at.add(0, 1.1, 0),
                        kit == Kit.YORUICHI ? YELLOW : MINT, 3);
                // PIN_TICKS - 11 = 29, so the 11-tick release clip ends on tick 40.
                if (n == PIN_TICKS - 11) net.mcreator.bleachcraft.network.BleachNetwork
                        .sendVisionaryAnimationToTrackingAndSelf(partner, "sansen_pinned_release", 11, false, 1f);
            });
        }
    }

    /** A blink to a spot near the target, only when the spot is clear and in sight. */
    private void blink(ServerLevel level, LivingEntity partner, Vec3 to) {
        Vec3 from = npc.position();
        // The spot takes the target's height. If the box collides or FlashPath.sees fails, the
        // blink is skipped and the move carries on from where the boss stands.
        Vec3 spot = new Vec3(to.x, partner.getY(), to.z);
        AABB box = npc.getDimensions(npc.getPose()).makeBoundingBox(spot);
        if (!level.noCollision(npc, box) || !FlashPath.sees(level, npc, spot, partner)) return;
        FlashstepEffekseerVfx.emitDashStart(npc, spot.subtract(from), style());
        npc.teleportTo(spot.x, spot.y, spot.z);
        npc.face(partner);
        Arc6Sounds.play(level, spot, Arc6Sounds.ZAP, 0.4f, 1.6f);
    }

    /** Moves to a point along a dash, skipping points that would collide. */
    private void slide(ServerLevel level, Vec3 to) {
        // A skipped point leaves the boss in place, and a later tick of the same dash may still
        // succeed.
        AABB box = npc.getDimensions(npc.getPose()).makeBoundingBox(to);
        if (!level.noCollision(npc, box)) return;
        npc.teleportTo(to.x, to.y, to.z);
        // Zeroing velocity keeps physics from carrying the boss past the scripted point.
        npc.setDeltaMovement(Vec3.ZERO);
    }

    private FlashstepEffekseerVfx.Style style() {
        return kit == Kit.YORUICHI
                ? FlashstepEffekseerVfx.Style.SHUNPO
                : FlashstepEffekseerVfx.Style.HIRENKYAKU;
    }

    // — Spacing —

    private void approach(LivingEntity partner, double distance, long now) {
        state = "approach";
        npc.turnToward(partner, 20);
        // Beyond 5 blocks the boss sprints at speed 1.4, otherwise it moves at 1.1. It repaths
        // when navigation finishes, or on every fifth game tick.
        npc.setSprinting(distance > 5.0);
        if (npc.getNavigation().isDone() || (now % 5) == 0) {
            npc.runTo(partner, distance > 5.0 ? 1.4 : 1.1);
        }
    }

    /** Between moves: back off when too close, close in when too far, and circle. */
    private void giveGround(LivingEntity partner, double distance) {
        state = "circle";
        npc.getNavigation().stop();
        npc.setSprinting(false);
        npc.face(partner);
        // Under 3 blocks it strafes back at -0.6, beyond 6 forward at 0.6, and otherwise holds
        // range. The sideways 0.5 follows circle, which finish re-rolls.
        float back = distance < 3.0 ? -0.6f : distance > 6.0 ? 0.6f : 0;
        npc.getMoveControl().strafe(back, 0.5f * circle);
    }

    /** Ends the move and sets a short random rest before the next one. */
    private void finish(ServerLevel level, long now) {
        // last must be taken before move is cleared, or choose would never see it.
        last = move;
        move = null;
        dropTells(false);
        armour(false);
        npc.stopAction();
        circle = level.getRandom().nextBoolean() ? 1f : -1f;
        // nextInt(14) makes the rest 12 to 25 ticks.
        restUntil = now + 12 + level.getRandom().nextInt(14);
    }

    private void reset() {
        // Unlike finish, this sets neither last nor a rest, and it cancels tells instead of just
        // forgetting them.
        move = null;
        dropTells(true);
        armour(false);
        strikes.clear();
        npc.stopAction();
    }

    private void armour(boolean on) {
        var knockback = npc.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        // 1.0 resists knockback fully during armoured windows; 0.6 is the value between them.
        if (knockback != null) knockback.setBaseValue(on ? 1.0 : 0.6);
    }

    // — Geometry —

    private Vec3 facing() {
        // Uses the game's yaw convention, where yaw 0 faces +z and yaw 90 faces -x; yawOf inverts
        // it.
        float yaw = npc.getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    private Vec3 dirTo(LivingEntity partner) {
        Vec3 flat = new Vec3(partner.getX() - npc.getX(), 0, partner.getZ() - npc.getZ());
        // Falls back to the body facing when the two entities stand within 0.01 blocks of each
        // other.
        return flat.lengthSqr() < 1.0e-4 ? facing() : flat.normalize();
    }

    static Vec3 rotate(Vec3 v, double degrees) {
        // Rotates within the x–z plane and drops any y component.
        double r = Math.toRadians(degrees);
        double c = Math.cos(r);
        double s = Math.sin(r);
        return new Vec3(v.x * c - v.z * s, 0, v.x * s + v.z * c);
    }

    /** Whether a point sits inside a forward lane. */
    static boolean inLane(Vec3 at, Vec3 from, Vec3 f, double length, double width) {
        // along is the projection onto f and across is the perpendicular distance; both assume f
        // is a unit vector. The lane reaches 0.5 behind the start and gives 0.3 of slack sideways,
        // so a 1.2-wide lane admits across ≤ 0.9.
        double dx = at.x - from.x;
        double dz = at.z - from.z;
        double along = dx * f.x + dz * f.z;
        double across = Math.abs(dx * f.z - dz * f.x);
        return along >= -0.5 && along <= length && across <= width * 0.5 + 0.3;
    }

    private boolean inLane(LivingEntity partner, Vec3 from, Vec3 f, double length, double width) {
        // Adds a limit of less than 3 blocks vertically.
        return inLane(partner.position(), from, f, length, width) && Math.abs(partner.getY() - from.y) < 3.0;
    }

    private boolean inCone(LivingEntity partner, Vec3 f, double range, double halfAngle) {
        Vec3 to = partner.position().subtract(npc.position());
        Vec3 flat = new Vec3(to.x, 0, to.z);
        // Range is extended by half the target's width. Targets within 0.5 blocks (0.25 squared)
        // count as inside regardless of angle, since their direction is unreliable.
        if (flat.length() > range + partner.getBbWidth() * 0.5 || Math.abs(to.y) > 3.0) return false;
        if (flat.lengthSqr() < 0.25) return true;
        double cos = flat.normalize().dot(f);
        return cos >= Math.cos(Math.toRadians(halfAngle));
    }

    // — Telegraphs and effects —

    /** A live ground tell: its id, the shape it paints, when it was laid, and its timing. */
    private record Tell(long id, TelegraphShape shape, long start, int windup, int active) {}

    /**
     * Keyed by tell name, such as "call_19". A key whose tell is still live is updated rather than
     * laid again.
     */
    private final Map<String, Tell> tells = new HashMap<>();
    private static final int BEAM_SEEK = 10;

    /**
     * Lays a tell under {@code key}, or replaces the live one only when its shape has
     * drifted. A replacement keeps the original start and wind-up, so the countdown still
     * ends on the hit tick.
     */
    private void tell(ServerLevel level, String key, TelegraphShape shape, int t, int hitT, int active) {
        // Example: first laid at t = 0 with hitT 14, the wind-up is 14. A drift at t = 9 cancels
        // and re-shows it with the same start and wind-up, so it still ends on tick 14.
        Tell live = tells.get(key);
        if (live != null && !drifted(live.shape(), shape)) return;
        if (live != null) net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph.cancel(level, npc, live.id());
        long start = live != null ? live.start() : level.getGameTime();
        int windup = live != null ? live.windup() : Math.max(0, hitT - t);
        long id = net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph.show(
                level, npc, shape, windup, active,
                net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph.Tier.RED, start);
        tells.put(key, new Tell(id, shape, start, windup, active));
    }

    private static boolean drifted(TelegraphShape a, TelegraphShape b) {
        if (a.kind() != b.kind()) return true;
        float yaw = Math.abs(Mth.wrapDegrees(a.yaw() - b.yaw()));
        // A tell counts as drifted when its kind changes, its origin moves more than 0.35 blocks,
        // its yaw turns more than 6 degrees, or its radius changes by more than 0.1.
        return a.origin().distanceToSqr(b.origin()) > 0.35 * 0.35
                || yaw > 6f
                || Math.abs(a.radius() - b.radius()) > 0.1;
    }

    /** Forgets the move's tells, cancelling them first when asked. */
    private void dropTells(boolean ended) {
        // begin and finish pass false and only forget; reset passes true to cancel the telegraphs
        // as well.
        if (ended && npc.level() instanceof ServerLevel level) {
            for (Tell live : tells.values()) {
                GroundTelegraph.cancel(level, npc, live.id());
            }
        }
        tells.clear();
    }

    /** Yaw for a horizontal {@link #facing()} vector (the inverse of {@link #facing}). */
    private static float yawOf(Vec3 f) {
        return (float) Math.toDegrees(Math.atan2(-f.x, f.z));
    }

    private void ring(ServerLevel level, String key, Vec3 centre, double radius, int t, int hitT, int active) {
        tell(level, key, TelegraphShape.circle(centre, radius), t, hitT, active);
    }

    private void lane(ServerLevel level, String key, Vec3 from, Vec3 f, double length, double width, int t, int hitT, int active) {
        // TelegraphShape.lane takes half the width, then a start of 0 and the length.
        tell(level, key, TelegraphShape.lane(from, yawOf(f), width * 0.5, 0, length), t, hitT, active);
    }

    private void cone(ServerLevel level, String key, Vec3 f, double range, double halfAngle, int t, int hitT, int active) {
        tell(level, key, TelegraphShape.cone(npc.position(), yawOf(f), range, halfAngle), t, hitT, active);
    }

    private void sparks(ServerLevel level, Vec3 at, int rgb, int count) {
    }

    /** Casts the byakurai kido effect along a flat line from {@code from}. */
    private void beam(Vec3 from, Vec3 f, double length) {
        Vec3 flat = new Vec3(f.x, 0, f.z);
        // A vertical or zero vector has no flat direction, so no beam is cast.
        if (flat.lengthSqr() < 1.0e-6) return;
        Vec3 end = from.add(flat.normalize().scale(length)).add(0, 1.2, 0);
        KidoCues.cast(npc, "byakurai", from,
                yawOf(flat), 0, end, null, 10);
    }

    private void afterimage(ServerLevel level, Vec3 at) {
    }

    @Override
    public String state() {
        return state;
    }
}
