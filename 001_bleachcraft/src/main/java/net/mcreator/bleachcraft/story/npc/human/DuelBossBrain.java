/*
 * Runs a boss duel for a human NPC, one server tick at a time. Each tick hands control to a
 * passive brain when there is no target, advances the current move by its elapsed tick count,
 * circles the target during a short rest after a move, or rolls a new move from a pool set by kit
 * and horizontal distance. begin starts a move by snapshotting the NPC's position, the target's
 * position and the flat direction between them. tickMove then fires timed telegraphs, blinks,
 * slides and hits against those snapshots until the move's length runs out and finish sets the
 * rest window. Telegraph particles go only to the target when it is a player, and every hit is a
 * share of the target's max health scaled by power.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.ability.flashstep.FlashstepEffekseerVfx;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Sounds;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Duel brain for boss fights: picks a move by range and kit, telegraphs it with particles shown to the
 * target, then plays it out tick by tick. Between moves it circles for a short rest.
 */
final class DuelBossBrain implements HumanNpcBrain {

    /**
     * Sets the move pools and colours. YORUICHI gets yellow lightning and the shunpo dash style.
     * CANDICE and SHADOW share mint lightning, the Candice clips and the hirenkyaku style, and
     * SHADOW also draws from its own smaller pool in choose.
     */
    enum Kit { YORUICHI, CANDICE, SHADOW }

    /**
     * Every move the brain can play. begin maps each to a length in ticks and clip maps each to an
     * animation, both through switches with no default, so a new constant needs a case in each.
     */
    enum Move {
        CHAIN, RUSH, BACK_KICK, DASH_KICK, AXE_KICK,
        RAIOKEN, SANSEN, LIGHTNING_CALL, THUNDER_DROP, ELECTRIC_DASH,
        GALVANO_BLAST, SKY_STRIKE, THUNDER_FAN, JAVELIN, ELECTROCUTION
    }

    /**
     * Damage per hit as a fraction of the target's max health, before the power multiplier. With
     * power 1 and 20 max health, HAKUDA deals 1.0 and HEAVY_BOLT 2.2. hakuda applies knockback
     * only for fractions of at least HAKUDA_HEAVY.
     */
    static final float HAKUDA = 0.05f;
    static final float HAKUDA_HEAVY = 0.08f;
    static final float FLURRY = 0.02f;
    static final float BOLT = 0.09f;
    static final float HEAVY_BOLT = 0.11f;
    static final float PIN = 0.04f;

    /**
     * Horizontal distance bands in blocks. choose treats up to CLOSE as melee range and up to FAR
     * as mid range, and a chain only continues while the target is within CLOSE plus 0.1.
     */
    static final double REACH = 2.6;
    static final double CLOSE = 3.5;
    static final double FAR = 9.0;

    /** How long a Sansen pin holds the target, in ticks. */
    static final int PIN_TICKS = 40;

    /**
     * Packed 0xRRGGBB colours for dust particles. RED marks every telegraph, while YELLOW and MINT
     * are the lightning colours of the Yoruichi kit and of the other kits.
     */
    static final int RED = 0xFF2A2A;
    static final int YELLOW = 0xFFE27A;
    static final int MINT = 0x6CFFB0;

    private final HumanNpcEntity npc;
    private final Kit kit;
    /**
     * Passive brain that takes over on every tick the NPC has no target.
     */
    private final PassiveBrain calm;

    /**
     * The move in progress, or null between moves. last is the previous finished move, which
     * choose drops from the pool once so the same move is less likely twice in a row.
     */
    private @Nullable Move move;
    private @Nullable Move last;
    /**
     * Game time the current move began. tickMove receives now minus start as its tick count, and
     * that count is compared against length to end the move. restUntil is the game time before
     * which the brain only circles.
     */
    private long start = Long.MIN_VALUE;
    private long restUntil;
    private int length;

    /**
     * Snapshots taken in begin: origin is the NPC's position, aim is the target's position at that
     * moment, and dir is the unit horizontal direction from one to the other. Thunder drop, dash
     * kick and electric dash move relative to these, so a target that moves after the telegraph is
     * not followed by the path.
     */
    private Vec3 origin = Vec3.ZERO;
    private Vec3 aim = Vec3.ZERO;
    private Vec3 dir = new Vec3(0, 0, 1);
    /**
     * Strike spots recorded during lightning call and sky strike, one per swing in the order
     * taken. begin and reset clear the list.
     */
    private final List<Vec3> strikes = new ArrayList<>();
    /**
     * Punch index within a chain and the chain's total punch count, which begin rolls as 2, 3 or
     * 4.
     */
    private int chainStep;
    private int chainSteps;
    /**
     * Set once the electric dash has hit the target by contact, so one pass deals at most one
     * contact bolt. begin clears it for every move.
     */
    private boolean landed;
    /**
     * Sign of the sideways strafe while circling, rerolled to 1 or -1 after each move.
     */
    private float circle = 1f;

    /**
     * Lowercase name of the current activity, reported by state(): idle, approach, circle or a
     * move's name such as electric_dash.
     */
    private String state = "idle";

    /** Scales the damage of every hit. */
    float power = 1f;

    DuelBossBrain(HumanNpcEntity npc, Kit kit) {
        this.npc = npc;
        this.kit = kit;
        this.calm = new PassiveBrain(npc);
    }

    /**
     * Order matters here. An active move is ticked before the rest check, so a move runs to its
     * length or to the target's death before rest starts. A new move is only rolled after
     * restUntil has passed. Losing the target mid-move calls reset instead of finish, which clears
     * the move without setting last or a rest window.
     */
    @Override
    public void tick(ServerLevel level, long now) {
        npc.setDrawn(false);

        LivingEntity target = npc.target();
        if (target == null) {
            if (move != null) reset();
            state = "idle";
            calm.tick(level, now);
            return;
        }

        if (move != null) {
            // begin does not tick the move itself, so the first t a move sees is whatever elapsed
            // reaches on the next call.
            int elapsed = (int) (now - start);
            if (elapsed >= length || !target.isAlive()) {
                finish(level, now);
                return;
            }
            tickMove(level, target, elapsed, now);
            return;
        }

        double dist = npc.horizontalDistance(target);

        if (now < restUntil) {
            giveGround(target, dist);
            return;
        }

        // choose returns null only when its pool ends up empty. The brain then runs toward the
        // target instead of starting a move.
        @Nullable Move chosen = choose(dist, level.getRandom().nextDouble());
        if (chosen == null) {
            approach(target, dist, now);
            return;
        }
        begin(level, target, chosen, now);
    }

    // ==================================================================== decisions

    @Nullable Move choose(double dist, double roll) {
        // Builds a pool for the distance band and kit, drops one copy of the last move if more
        // than one entry remains, then indexes the pool with roll in [0, 1). For example, with a
        // 5-entry pool and roll 0.99, (int) (4.95) is 4, the last entry, and the min guards the
        // index should roll reach 1. Duplicates weight the draw: CHAIN appears twice in each close
        // pool, and removing last takes out only one copy. When last is null, remove finds no null
        // entry and leaves the pool as it is.
        List<Move> pool = new ArrayList<>();

        boolean yoru = kit == Kit.YORUICHI;
        boolean isShadow = kit == Kit.SHADOW;

        // The shadow kit has only two bands, split at CLOSE, and returns straight from here.
        if (isShadow) {
            if (dist <= CLOSE) pool.addAll(List.of(Move.CHAIN, Move.CHAIN, Move.BACK_KICK));
            else pool.addAll(List.of(Move.RUSH, Move.DASH_KICK, Move.JAVELIN, Move.GALVANO_BLAST));
            if (pool.size() > 1) pool.remove(last);
            return pool.get(Math.min(pool.size() - 1, (int) (roll * pool.size())));
        }

        if (dist <= CLOSE) {
            pool.addAll(yoru
                    ? List.of(Move.CHAIN, Move.CHAIN, Move.BACK_KICK, Move.AXE_KICK, Move.RAIOKEN)
                    : List.of(Move.CHAIN, Move.CHAIN, Move.BACK_KICK, Move.THUNDER_FAN, Move.ELECTROCUTION));
        } else if (dist <= FAR) {
            if (yoru) pool.addAll(List.of(Move.RUSH, Move.DASH_KICK, Move.THUNDER_DROP, Move.SANSEN,
                    Move.LIGHTNING_CALL, Move.ELECTRIC_DASH));
            else pool.addAll(List.of(Move.RUSH, Move.DASH_KICK, Move.GALVANO_BLAST, Move.SKY_STRIKE, Move.JAVELIN));
        } else {
            // Out of reach: only the rush and the long-range moves.
            if (yoru) pool.addAll(List.of(Move.RUSH, Move.LIGHTNING_CALL, Move.ELECTRIC_DASH));
            else pool.addAll(List.of(Move.RUSH, Move.JAVELIN, Move.SKY_STRIKE));
        }

        if (pool.size() > 1) pool.remove(last);
        if (pool.isEmpty()) return null;
        return pool.get(Math.min(pool.size() - 1, (int) (roll * pool.size())));
    }

    /**
     * Starts a move. It resets per-move state, stops the NPC and faces it at the target, snapshots
     * origin, aim and dir, records the state name and sets the move's length in ticks. When the
     * target stands within 0.01 blocks of the NPC horizontally, dir falls back to the NPC's
     * flattened look direction, because the flat offset is then too short to normalize into a
     * usable direction.
     */
    private void begin(ServerLevel level, LivingEntity target, Move value, long now) {
        move = value;
        start = now;
        landed = false;
        strikes.clear();

        npc.stationary();
        npc.face(target);

        origin = npc.position();
        aim = target.position();
        Vec3 flat = new Vec3(aim.x - origin.x, 0, aim.z - origin.z);
        dir = flat.lengthSqr() < 1.0E-4 ? npc.getLookAngle().multiply(1, 0, 1).normalize() : flat.normalize();

        state = value.name().toLowerCase(Locale.ROOT);
        npc.count(state);

        // Length is the number of ticks before tick calls finish, so each timed event in tickMove
        // must fall below it. CHAIN starts at 0 because startPunch sets the real length for each
        // punch.
        length = switch (value) {
            case CHAIN -> 0;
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

        if (value == Move.CHAIN) {
            chainStep = 0;
            // Rolls 2, 3 or 4 punches. The chain skips the clip and crackle below because
            // startPunch plays each punch's own clip.
            chainSteps = 2 + level.getRandom().nextInt(3);
            startPunch(level);
            return;
        }

        String clip = clip(value);
        npc.play(1, clip, length, false);

        // Non-Yoruichi kits crackle at pitch 1.15 and Yoruichi at 1.
        if (lightning(value)) {
            Arc6Sounds.play(level, npc.position(), Arc6Sounds.CRACKLE, 0.8f, kit == Kit.YORUICHI ? 1f : 1.15f);
        }
    }

    /**
     * Animation clip for a move. The Candice and shadow kits have their own clips for Candice's moves;
     * Yoruichi borrows one of hers for each.
     */
    String clip(Move value) {
        // The shadow kit counts as Candice here, so it uses the cand_ clips.
        boolean candice = kit != Kit.YORUICHI;
        return switch (value) {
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

    /** Lightning moves {@link Arc6Sounds#CRACKLE crackle} as they start; the plain hakuda ones do not. */
    static boolean lightning(Move value) {
        // Every move not named in the first case counts as lightning, so a new plain hakuda move
        // must be added there to stay silent.
        return switch (value) {
            case CHAIN, RUSH, BACK_KICK, DASH_KICK, AXE_KICK -> false;
            default -> true;
        };
    }

    /** Ticks of each move during which the duellist has full knockback resistance. */
    static boolean armoured(Move value, int t) {
        // Windows are inclusive ranges of the move's elapsed tick count. For example, RAIOKEN is
        // armoured from t 3 to t 26 of its 28 ticks, and AXE_KICK stays armoured through its kick
        // at t 25. Moves with no case, such as CHAIN and SANSEN, are never armoured.
        return switch (value) {
            case RUSH -> t >= 2 && t <= 5;
            case BACK_KICK -> t >= 2 && t <= 6;
            case DASH_KICK -> t >= 3 && t <= 9;
            case AXE_KICK -> t <= 25;
            case RAIOKEN -> t >= 3 && t <= 26;
            case ELECTRIC_DASH -> t >= 8 && t <= 21;
            case ELECTROCUTION -> t <= 20;
            default -> false;
        };
    }

    // ==================================================================== moves

    private void tickMove(ServerLevel level, LivingEntity target, int t, long now) {
        // Runs one tick of the current move at elapsed tick t. Knockback resistance is set on
        // every tick from armoured, so armour turns on and off inside a move without extra state.
        // Telegraph particles go to the target only when it is a server player; for any other
        // target, witness is null and nothing is sent.
        Move value = move;
        if (value == null) return;

        armour(armoured(value, t));

        @Nullable ServerPlayer witness = target instanceof ServerPlayer sp ? sp : null;
        int electric = kit == Kit.YORUICHI ? YELLOW : MINT;

        switch (value) {
            case CHAIN -> tickPunch(level, target, t);

            case RUSH -> {
                // RUSH blinks to 1.4 blocks on the far side of the target at t 2 and turns toward
                // it until t 5. It then lands light hits at t 6 and 10 and a heavy one at t 14.
                if (t == 2) blink(level, target, target.position().add(dirTo(target).scale(-1.4)));
                if (t < 6) npc.turnToward(target, 30f);
                if (t == 6 || t == 10) hakuda(level, target, HAKUDA);
                if (t == 14) hakuda(level, target, HAKUDA_HEAVY);
            }

            case BACK_KICK -> {
                // Blink behind the target, then kick.
                if (t == 2) {
                    afterimage(level, npc.position());
                    // Behind means against the target's own flattened look direction, 1.3 blocks
                    // back. blink skips the jump if that spot is blocked, and the kick at t 10
                    // still makes its own hit check.
                    blink(level, target, target.position().add(target.getLookAngle().multiply(1, 0, 1).normalize().scale(-1.3)));
                }
                if (t > 2) npc.face(target);
                if (t == 10) hakuda(level, target, HAKUDA_HEAVY);
            }

            case DASH_KICK -> {
                // Slides from origin to 1.2 blocks short of the target's current position over t 3
                // to 6, at lerp fractions 0.25, 0.5, 0.75 and 1, so it arrives on the tick of the
                // kick.
                if (t >= 3 && t <= 6) {
                    Vec3 to = target.position().subtract(dirTo(target).scale(1.2));
                    slide(level, origin.lerp(to, (t - 2) / 4.0));
                    if (t == 3) FlashstepEffekseerVfx.emitDashStart(npc, dir, style());
                }
                if (t == 6) hakuda(level, target, HAKUDA_HEAVY);
            }

            case AXE_KICK -> {
                // Blink around the target a few times, then behind it for the kick.
                if (t <= 10 && t % 3 == 1) {
                    afterimage(level, npc.position());
                    double a = (t / 3) * Math.PI / 2 + level.getRandom().nextDouble() * 0.4;
                    blink(level, target, target.position().add(Math.cos(a) * 2.5, 0, Math.sin(a) * 2.5));
                    npc.face(target);
                }
                if (t == 11) {
                    blink(level, target, target.position().add(dirTo(target).scale(-1.3)));
                    // Restarts the axe kick clip for the final 17 ticks, t 11 to 28, so the
                    // animation lines up with the hit at t 25.
                    npc.play(1, "yoru_axe_kick", 17, false);
                }
                if (t == 25) hakuda(level, target, HAKUDA_HEAVY);
            }

            case RAIOKEN -> {
                // Small shocks in a cone, then a heavy bolt down a short lane.
                npc.turnToward(target, 12f);
                Vec3 look = facing();
                // The cone has range 3.2 and a 50 degree half-angle on each side of look. The
                // flurry can hit on odd ticks 7 to 17, six chances at FLURRY each. The lane from t
                // 18 to 23 then telegraphs the heavy bolt checked at t 23.
                if (t <= 18) cone(level, witness, look, 3.2, 50);
                if (t >= 18 && t <= 23) lane(level, witness, npc.position(), look, 5, 1.4);
                if (t >= 7 && t <= 17 && t % 2 == 1 && inCone(target, look, 3.2, 50)) bolt(level, target, FLURRY, false);
                if (t >= 7 && t <= 17 && t % 2 == 1) sparks(level, npc.position().add(look.scale(1.4)).add(0, 1.2, 0), electric, 6);
                if (t == 23 && inLane(target, npc.position(), look, 5, 1.4)) bolt(level, target, HEAVY_BOLT, true);
            }

            case SANSEN -> {
                // Lane telegraph, then a pin if the target is still in it.
                if (t <= 14) {
                    npc.turnToward(target, 15f);
                    lane(level, witness, npc.position(), facing(), 12, 1.2);
                    ring(level, witness, aim, 1.0, RED);
                    if (t % 3 == 0) sparks(level, npc.position().add(facing().scale(0.8)).add(0, 1.3, 0), electric, 4);
                }
                // The pin is decided once, at t 14, against the target's live position and the
                // NPC's current facing. The remaining ticks up to length 20 are recovery.
                if (t == 14 && inLane(target, npc.position(), facing(), 12, 1.2)) {
                    pin(level, target);
                }
            }

            case LIGHTNING_CALL -> {
                // Four strikes, each on where the target stood eleven ticks before.
                if (t < 14 && t % 2 == 0) sparks(level, npc.position().add(0, 1.0, 0), electric, 8);
                // Each strike position is taken eleven ticks before it lands and its ring shown
                // until then, so the target sees where to step out; strikes.get(i) is the
                // position recorded for each swing, since the windows 8–19, 14–25, 20–31,
                // 26–37 overlap.
                for (int swing : new int[]{19, 25, 31, 37}) {
                    // The size check skips a ring or strike whose position was never recorded. The
                    // last swing, at t 37, falls inside the move's length of 46.
                    int i = (swing - 19) / 6;
                    if (t == swing - 11) strikes.add(target.position());
                    if (t >= swing - 11 && t <= swing && strikes.size() > i) ring(level, witness, strikes.get(i), 1.2, RED);
                    if (t == swing && strikes.size() > i) strike(level, target, strikes.get(i), 1.2, BOLT);
                }
            }

            case THUNDER_DROP -> {
                if (t <= 12) ring(level, witness, aim, 3.2, RED);
                if (t >= 4 && t <= 12) {
                    // Arcs from origin to aim over t 4 to 12. The fraction (t - 3) / 9 runs from
                    // 1/9 to 1, and the height sin(fraction times pi) times 3 peaks near 3 blocks
                    // around t 7 or 8. The height returns to zero at t 12, landing on aim as the
                    // 3.2 block strike fires.
                    Vec3 air = origin.lerp(aim, (t - 3) / 9.0).add(0, Math.sin((t - 3) / 9.0 * Math.PI) * 3.0, 0);
                    slide(level, air);
                }
                if (t == 12) {
                    strike(level, target, aim, 3.2, HEAVY_BOLT);
                    landed = false;
                }
            }

            case ELECTRIC_DASH -> {
                // The dash covers 15.5 blocks along dir in ten steps, 1.55 blocks per tick from t
                // 8 to 17, ending at to. The lane telegraph is drawn slightly longer, at 16.4.
                // Contact within 1.6 blocks hits once, and a separate strike lands on the end spot
                // at t 25.
                Vec3 to = origin.add(dir.scale(15.5));
                if (t <= 25) {
                    lane(level, witness, origin, dir, 16.4, 2.4);
                    ring(level, witness, to, 2.6, RED);
                }
                if (t >= 8 && t <= 17) {
                    if (t == 8) FlashstepEffekseerVfx.emitDashStart(npc, dir, style());
                    Vec3 at = origin.add(dir.scale(15.5 * (t - 7) / 10.0));
                    slide(level, at);
                    // The line it burned, behind it.
                    sparks(level, at.add(0, 1, 0).subtract(dir.scale(1.2)), electric, 10);
                    if (t % 3 == 0) Arc6Sounds.play(level, at, Arc6Sounds.ZAP, 0.7f, 1.1f);
                    if (!landed && npc.position().distanceTo(target.position()) <= 1.6) {
                        landed = true;
                        bolt(level, target, HEAVY_BOLT, true);
                    }
                }
                if (t == 25) strike(level, target, to, 2.6, BOLT);
            }

            case GALVANO_BLAST -> {
                // The lane follows the NPC as it turns, at most 10 degrees per tick, until t 12.
                // At t 12 the beam fires down the current facing, and the target is checked
                // against that same lane.
                if (t <= 12) {
                    npc.turnToward(target, 10f);
                    lane(level, witness, npc.position(), facing(), 14, 1.6);
                }
                if (t == 12) {
                    beam(level, npc.position().add(0, 1.3, 0), facing(), 14, electric);
                    if (inLane(target, npc.position(), facing(), 14, 1.6)) bolt(level, target, HEAVY_BOLT, true);
                }
            }

            case SKY_STRIKE -> {
                // Three strikes, each on where the target stood nine ticks before.
                for (int hit : new int[]{12, 16, 20}) {
                    // Follows the lightning call pattern, with hits at t 12, 16 and 20, positions
                    // taken at t 3, 7 and 11, and i running from 0 to 2.
                    int i = (hit - 12) / 4;
                    if (t == hit - 9) strikes.add(target.position());
                    if (t >= hit - 9 && t <= hit && strikes.size() > i) ring(level, witness, strikes.get(i), 1.2, RED);
                    if (t == hit && strikes.size() > i) strike(level, target, strikes.get(i), 1.2, BOLT);
                }
            }

            case THUNDER_FAN -> {
                if (t <= 9) {
                    npc.turnToward(target, 15f);
                    cone(level, witness, facing(), 7, 50);
                }
                if (t == 9) {
                    // Five beams at -40, -20, 0, 20 and 40 degrees fill the cone for show. The hit
                    // itself is one cone test against the full 50 degree half-angle.
                    for (int i = -2; i <= 2; i++) {
                        beam(level, npc.position().add(0, 1.2, 0), rotate(facing(), i * 20), 7, electric);
                    }
                    if (inCone(target, facing(), 7, 50)) bolt(level, target, BOLT, true);
                }
            }

            case JAVELIN -> {
                // A long, thin lane, then a beam down it.
                if (t <= 14) {
                    // The slowest turn rate of the aimed moves, at 8 degrees per tick. The hit
                    // test uses the same 20 by 1.2 lane that was shown.
                    npc.turnToward(target, 8f);
                    lane(level, witness, npc.position(), facing(), 20, 1.2);
                }
                if (t == 14) {
                    beam(level, npc.position().add(0, 1.6, 0), facing(), 20, electric);
                    if (inLane(target, npc.position(), facing(), 20, 1.2)) bolt(level, target, HEAVY_BOLT, true);
                }
            }

            case ELECTROCUTION -> {
                if (t <= 20) {
                    // The 4.5 block ring around the NPC matches the damage radius tested at t 20.
                    // That test uses full 3D distance rather than horizontal distance.
                    ring(level, witness, npc.position(), 4.5, RED);
                    if (t % 2 == 0) sparks(level, npc.position().add(0, 1, 0), electric, 10);
                }
                if (t == 20) {
                    for (int i = 0; i < 3; i++) {
                        // Three visual-only flashes around the NPC, at x offsets -2, 0 and 2 and z
                        // offsets -1, 1 and -1.
                        visualBolt(level, npc.position().add((i - 1) * 2.0, 0, (i % 2) * 2.0 - 1.0));
                    }
                    if (npc.position().distanceTo(target.position()) <= 4.5) bolt(level, target, HEAVY_BOLT, true);
                }
            }
        }
    }

    /** A chain is a string of punches; each one starts here and stretches the move's length to cover it. */
    private void startPunch(ServerLevel level) {
        // The last punch of a chain of three or more is the heavy one.
        int clip = Math.min(3, chainStep);
        // The clip index follows the step up to 3, except that the final punch of a chain of three
        // or four is forced to clip 3. For three steps, the clips are 0, 1 and 3.
        if (chainStep == chainSteps - 1 && chainSteps >= 3) clip = 3;

        // Clip lengths in ticks for punches 1 to 4.
        int[] ticks = {7, 8, 9, 10};

        // punchStart is this punch's offset within the move, and length becomes that offset plus
        // the clip length plus one. For a clip 0 punch, length is the offset plus 8, so tickPunch
        // sees offset plus 7 as its last tick and may start the next punch there.
        punchStart = (int) (level.getGameTime() - start);
        length = punchStart + ticks[clip] + 1;
        npc.play(1, "yoru_punch_" + (clip + 1), ticks[clip], false);
        // Pitch rises by 0.04 per clip index.
        npc.sound(level, BleachSounds.SWOOSH.get(), 0.6f, 1f + clip * 0.04f);
    }

    /**
     * Elapsed tick at which the current punch began. tickPunch measures local time from it.
     */
    private int punchStart;

    /**
     * The punch turns toward the target for its first three local ticks and hits once at local
     * tick 3, heavy only on the last punch of a chain of three or more. On the final tick it
     * advances the step. If more punches remain and the target is still within reach, a new punch
     * extends length; otherwise the next tick reaches length and tick calls finish.
     */
    private void tickPunch(ServerLevel level, LivingEntity target, int t) {
        int local = t - punchStart;
        if (local < 3) npc.turnToward(target, 25f);
        if (local == 3) hakuda(level, target, chainStep == chainSteps - 1 && chainSteps >= 3 ? HAKUDA_HEAVY : HAKUDA);
        if (t == length - 1) {
            chainStep++;
            if (chainStep < chainSteps && npc.horizontalDistance(target) <= CLOSE + 0.1) startPunch(level);
        }
    }

    // ==================================================================== effects

    private void hakuda(ServerLevel level, LivingEntity target, float fraction) {
        // Melee hit. HakudaBrain.lands receives the offset to the target, a reach built from the
        // target's half-width, the yaw toward it and the NPC's yaw, and decides whether the blow
        // connects. If it does not, nothing happens, not even a sound.
        Vec3 to = target.position().subtract(npc.position());
        float away = HumanNpcEntity.yawFrom(npc.position(), target.position());
        if (!HakudaBrain.lands(to.x, to.z, target.getBbWidth() * 0.5 + 0.20000000000000018, away, npc.getYRot())) return;

        // Damage is fraction times power times max health. With HAKUDA_HEAVY, power 1 and 40 max
        // health, the hit is 3.2.
        float hit = fraction * power * target.getMaxHealth();
        boolean landed = AbilityHurtSound.muted(() ->
                target.hurtServer(level, npc.damageSources().mobAttack(npc), hit));
        // Sound, counting and knockback follow only when the hurt call reports true.
        if (!landed) return;

        npc.count("hakuda_hit");
        level.playSound(null, target.getX(), target.getY(0.6), target.getZ(), SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.HOSTILE, 0.9f, 0.95f + level.getRandom().nextFloat() * 0.1f);

        // Heavy hits push the target 0.6 blocks away horizontally and 0.2 up. hurtMarked makes the
        // server send the new motion to the client. A target on the NPC's own spot gets only the
        // upward push.
        if (fraction >= HAKUDA_HEAVY) {
            Vec3 push = new Vec3(to.x, 0, to.z);
            push = push.lengthSqr() < 1.0E-4 ? Vec3.ZERO : push.normalize().scale(0.6);
            target.push(push.x, 0.2, push.z);
            target.hurtMarked = true;
        }
    }

    /** Lightning damage as a share of the target's max health; no knockback. */
    private void bolt(ServerLevel level, LivingEntity target, float fraction, boolean audible) {
        // Magic damage with the NPC as both source and attacker. As in hakuda, the sparks, count
        // and optional zap run only if the hurt lands.
        float hit = fraction * power * target.getMaxHealth();
        boolean landed = AbilityHurtSound.muted(() ->
                target.hurtServer(level, npc.damageSources().indirectMagic(npc, npc), hit));
        if (!landed) return;

        npc.count("lightning_hit");
        sparks(level, target.position().add(0, 1, 0), kit == Kit.YORUICHI ? YELLOW : MINT, 12);
        if (audible) Arc6Sounds.play(level, target.position(), Arc6Sounds.ZAP, 0.9f, 1f);
    }

    /** A strike from the sky onto a spot, and whatever stands in it. */
    private void strike(ServerLevel level, LivingEntity target, Vec3 at, double radius, float fraction) {
        // The flash and sound play whether or not the target is there. Damage needs the target
        // within radius horizontally and within 3 blocks vertically of the spot. The bolt's zap is
        // left off because STRIKE has already played.
        visualBolt(level, at);
        Arc6Sounds.play(level, at, Arc6Sounds.STRIKE, 1f, 1f);

        double dx = target.getX() - at.x;
        double dz = target.getZ() - at.z;
        if (dx * dx + dz * dz <= radius * radius && Math.abs(target.getY() - at.y) < 3.0) {
            bolt(level, target, fraction, false);
        }
    }

    /** Lightning that only shows; it does no damage. */
    private void visualBolt(ServerLevel level, Vec3 at) {
        // Creates a lightning entity flagged visual only and adds it at the spot. If creation
        // returns null, nothing shows.
        LightningBolt flash = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        if (flash != null) {
            flash.snapTo(at);
            flash.setVisualOnly(true);
            level.addFreshEntity(flash);
        }
    }

    /**
     * Sansen: a small bolt, then the target is held in place for {@link #PIN_TICKS} ticks for as long as
     * it stays alive and targeted.
     */
    private void pin(ServerLevel level, LivingEntity target) {
        // The pin is a chain of scheduled tasks rather than state on this brain, so it keeps
        // running after the Sansen move ends and while the brain starts another move.
        bolt(level, target, PIN, true);

        Vec3 stance = target.position();
        npc.count("pinned");

        // The animation timings chain to the pin length. The hit clip runs 6 ticks, and the hold
        // clip starts at 6 for 23 ticks, ending at 29. The release clip then starts at 29 for 11
        // ticks and ends at 40, the PIN_TICKS value.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(target, "sansen_pinned_hit", 6, false, 1f);
        KendoScheduler.runLater(level, 6, () -> {
            if (target.isAlive()) BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(target, "sansen_pinned_hold", 23, true, 1f);
        });

        // Schedules one task per tick from 1 to PIN_TICKS. tick is copied into an effectively
        // final local so each lambda keeps its own value.
        for (int t = 1; t <= PIN_TICKS; t++) {
            int tick = t;
            KendoScheduler.runLater(level, t, () -> {
                // A task does nothing once the target dies or the NPC targets something else, so
                // the hold ends early in those cases.
                if (!target.isAlive() || npc.target() != target) return;
                // Clears horizontal motion and any upward motion while keeping a fall. It then
                // snaps the target back if it moved more than 0.2 blocks, since 0.04 is that
                // distance squared.
                target.setDeltaMovement(0, Math.min(0, target.getDeltaMovement().y), 0);
                if (target.position().distanceToSqr(stance) > 0.04) {
                    target.teleportTo(stance.x, stance.y, stance.z);
                }
                target.hurtMarked = true;
                if (tick % 4 == 0) sparks(level, stance.add(0, 1.1, 0), kit == Kit.YORUICHI ? YELLOW : MINT, 3);
                if (tick == 29) {
                    BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(target, "sansen_pinned_release", 11, false, 1f);
                }
            });
        }
    }

    // ==================================================================== movement and look

    /** A blink to where the body fits. Behind someone is not always a place you can stand. */
    private void blink(ServerLevel level, LivingEntity target, Vec3 to) {
        // The blink lands at the target's height rather than the given point's height. It is
        // skipped entirely, with no effect or sound, if the NPC's box would collide there, and
        // callers carry on from where the NPC stands.
        Vec3 from = npc.position();
        Vec3 at = new Vec3(to.x, target.getY(), to.z);
        AABB box = npc.getDimensions(npc.getPose()).makeBoundingBox(at);
        if (!level.noCollision(npc, box)) return;

        FlashstepEffekseerVfx.emitDashStart(npc, at.subtract(from), style());
        npc.teleportTo(at.x, at.y, at.z);
        npc.face(target);
        Arc6Sounds.play(level, at, Arc6Sounds.ZAP, 0.4f, 1.6f);
    }

    /**
     * Moves the NPC one step along a scripted path and zeroes its motion so physics does not carry
     * it past. A blocked step is skipped, and the next tick tries the next point on the path.
     */
    private void slide(ServerLevel level, Vec3 at) {
        AABB box = npc.getDimensions(npc.getPose()).makeBoundingBox(at);
        if (!level.noCollision(npc, box)) return;
        npc.teleportTo(at.x, at.y, at.z);
        npc.setDeltaMovement(Vec3.ZERO);
    }

    private FlashstepEffekseerVfx.Style style() {
        return kit == Kit.YORUICHI ? FlashstepEffekseerVfx.Style.SHUNPO : FlashstepEffekseerVfx.Style.HIRENKYAKU;
    }

    /**
     * Sprints above 5 blocks at speed 1.4, otherwise moves at 1.1. It re-paths when navigation has
     * finished or on every fifth tick, so the route follows a moving target.
     */
    private void approach(LivingEntity target, double dist, long now) {
        state = "approach";
        npc.turnToward(target, 20f);
        npc.setSprinting(dist > 5);
        if (npc.getNavigation().isDone() || now % 5 == 0) npc.runTo(target, dist > 5 ? 1.4 : 1.1);
    }

    private void giveGround(LivingEntity target, double dist) {
        state = "circle";
        npc.getNavigation().stop();
        npc.setSprinting(false);
        npc.face(target);
        // The forward strafe backs off under 3 blocks, closes in over 6 and holds in between. The
        // sideways 0.5 takes its side from circle.
        float speed = dist < 3 ? -0.6f : dist > 6 ? 0.6f : 0f;
        npc.getMoveControl().strafe(speed, 0.5f * circle);
    }

    /**
     * Ends a move normally. It remembers the move for choose, drops armour and the clip, picks a
     * circling side and rests 12 to 25 ticks, since nextInt(14) gives 0 to 13.
     */
    private void finish(ServerLevel level, long now) {
        last = move;
        move = null;
        armour(false);
        npc.stopAction();
        circle = level.getRandom().nextBoolean() ? 1f : -1f;
        restUntil = now + 12 + level.getRandom().nextInt(14);
    }

    /**
     * Used when the target is lost. It clears the move and its strike spots without touching last
     * or restUntil.
     */
    private void reset() {
        move = null;
        armour(false);
        strikes.clear();
        npc.stopAction();
    }

    /**
     * Sets base knockback resistance to 1.0 during armoured ticks and to 0.6 otherwise. finish and
     * reset both turn it off, so it cannot stay at 1.0 after a move.
     */
    private void armour(boolean on) {
        AttributeInstance knockback = npc.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockback != null) knockback.setBaseValue(on ? 1.0 : 0.6);
    }

    /**
     * Builds a unit horizontal vector from the NPC's yaw, with yaw 0 facing +Z; for yaw 90 it
     * gives (-1, 0, 0).
     */
    private Vec3 facing() {
        float yaw = npc.getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    /**
     * Falls back to facing when the target is within 0.01 blocks horizontally.
     */
    private Vec3 dirTo(LivingEntity target) {
        Vec3 flat = new Vec3(target.getX() - npc.getX(), 0, target.getZ() - npc.getZ());
        return flat.lengthSqr() < 1.0E-4 ? facing() : flat.normalize();
    }

    /**
     * Rotates v about the vertical axis by the given degrees. The y part is dropped, so callers
     * pass flat vectors.
     */
    static Vec3 rotate(Vec3 v, double degrees) {
        double a = Math.toRadians(degrees);
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new Vec3(v.x * c - v.z * s, 0, v.x * s + v.z * c);
    }

    /**
     * look must be a unit vector: along is the distance forward from from, and across is the
     * sideways distance. The lane reaches half a block behind from and 0.3 beyond each side. For
     * width 1.2, a point counts up to 0.9 blocks off the centre line.
     */
    static boolean inLane(Vec3 at, Vec3 from, Vec3 look, double length, double width) {
        double dx = at.x - from.x;
        double dz = at.z - from.z;
        double along = dx * look.x + dz * look.z;
        double across = Math.abs(dx * look.z - dz * look.x);
        return along >= -0.5 && along <= length && across <= width * 0.5 + 0.3;
    }

    /**
     * Adds a height check of under 3 blocks, because the static test is horizontal only.
     */
    private boolean inLane(LivingEntity target, Vec3 from, Vec3 look, double length, double width) {
        return inLane(target.position(), from, look, length, width)
                && Math.abs(target.getY() - from.y) < 3.0;
    }

    /**
     * Reach is extended by half the target's width, and targets more than 3 blocks above or below
     * never count. Any target within 0.5 blocks horizontally counts regardless of angle. Otherwise
     * the test compares the dot product with the cosine of the half-angle.
     */
    private boolean inCone(LivingEntity target, Vec3 look, double range, double degrees) {
        Vec3 to = target.position().subtract(npc.position());
        Vec3 flat = new Vec3(to.x, 0, to.z);
        if (flat.length() > range + target.getBbWidth() * 0.5 || Math.abs(to.y) > 3) return false;
        if (flat.lengthSqr() < 0.25) return true;
        double cos = flat.normalize().dot(look);
        return cos >= Math.cos(Math.toRadians(degrees));
    }

    // ==================================================================== the eye

    private static void dust(ServerLevel level, @Nullable ServerPlayer witness, ParticleOptions colour,
                             double x, double y, double z) {
        // Sends one particle to the witness only; nothing is shown when there is no witness.
        if (witness != null) {
            level.sendParticles(witness, colour, true, false, x, y, z, 1, 0, 0, 0, 0);
        }
    }

    private void ring(ServerLevel level, @Nullable ServerPlayer witness, Vec3 centre, double radius, int rgb) {
        // Telegraphs draw on even game ticks only, halving the packets while the shape stays
        // visible.
        if (level.getGameTime() % 2 != 0) return;
        DustParticleOptions colour = new DustParticleOptions(rgb, 1.2f);
        // Draws at least 10 points, and otherwise seven per block of radius: radius 4.5 gives 31
        // points and radius 1.0 gives 10.
        int count = Math.max(10, (int) (radius * 7));
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2 / count;
            dust(level, witness, colour, centre.x + Math.cos(a) * radius, centre.y + 0.1, centre.z + Math.sin(a) * radius);
        }
    }

    private void lane(ServerLevel level, @Nullable ServerPlayer witness, Vec3 from, Vec3 look,
                      double length, double width) {
        if (level.getGameTime() % 2 != 0) return;
        DustParticleOptions colour = new DustParticleOptions(RED, 1.1f);
        // across is look turned 90 degrees and scaled to half the width, so two rows of dust mark
        // the lane's edges every 0.7 blocks.
        Vec3 across = new Vec3(look.z, 0, -look.x).scale(width * 0.5);
        for (double d = 0; d <= length; d += 0.7) {
            Vec3 near = from.add(look.scale(d));
            dust(level, witness, colour, near.x + across.x, near.y + 0.1, near.z + across.z);
            dust(level, witness, colour, near.x - across.x, near.y + 0.1, near.z - across.z);
        }
    }

    private void cone(ServerLevel level, @Nullable ServerPlayer witness, Vec3 look, double range, double degrees) {
        if (level.getGameTime() % 2 != 0) return;
        DustParticleOptions colour = new DustParticleOptions(RED, 1.1f);
        Vec3 from = npc.position();
        // Marks the edges from 0.8 blocks out to range on each side of look, then an arc at range
        // every 8 degrees. For 50 degrees, the arc runs from -50 to 46.
        for (double d = 0.8; d <= range; d += 0.7) {
            for (int side : new int[]{-1, 1}) {
                Vec3 at = from.add(rotate(look, side * degrees).scale(d));
                dust(level, witness, colour, at.x, at.y + 0.1, at.z);
            }
        }
        for (double a = -degrees; a <= degrees; a += 8) {
            Vec3 edge = from.add(rotate(look, a).scale(range));
            dust(level, witness, colour, edge.x, edge.y + 0.1, edge.z);
        }
    }

    private void sparks(ServerLevel level, Vec3 at, int rgb, int count) {
    }

    /**
     * Unlike the telegraphs, beams use the sendParticles overload that sends to every player in
     * the level within range, not only the witness. They have a small spread of 0.05.
     */
    private void beam(ServerLevel level, Vec3 from, Vec3 look, double length, int rgb) {
        DustParticleOptions colour = new DustParticleOptions(rgb, 1.4f);
        for (double d = 0.6; d <= length; d += 0.55) {
            Vec3 near = from.add(look.scale(d));
            level.sendParticles(colour, near.x, near.y, near.z, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    private void afterimage(ServerLevel level, Vec3 at) {
    }

    /**
     * Reports the activity name last set by tick, begin, approach or giveGround.
     */
    @Override
    public String state() {
        return state;
    }
}
