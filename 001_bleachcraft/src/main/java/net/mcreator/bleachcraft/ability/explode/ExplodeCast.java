/*
 * Holds the state shared by the Explode moves: a caster snapshot taken at construction and the
 * tick loop that subclasses fill in through start and step. The snapshot covers position, yaw,
 * facing frame, start tick and a per-cast seed. tick derives the age from game time and calls end
 * once, when step first reports done. end, cancel and orphan each mark the cast ended; only cancel
 * also clears the ability lock and animation. cue stamps every client payload with the move, start
 * tick and current tick.
 */
package net.mcreator.bleachcraft.ability.explode;

import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.ExplodeCuePayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** State for one Explode cast. */
abstract class ExplodeCast {
    final UUID casterId;
    final ServerLevel level;
    final long startTick;
    final int slot;
    /**
     * feet, yaw and frame keep their cast-start values even after the caster moves.
     */
    final Vec3 feet;
    final float yaw;
    final ExplodeKitMath.Frame frame;
    final long seed;
    final ExplodeCuePayload.Move move;
    final String source;
    final boolean npc;
    LivingEntity npcTarget;
    int digs;
    boolean ended;

    ExplodeCast(LivingEntity caster, int slot, ExplodeCuePayload.Move move, String source) {
        this.casterId = caster.getUUID();
        this.level = (ServerLevel) caster.level();
        this.startTick = level.getGameTime();
        this.slot = slot;
        this.feet = caster.position();
        this.yaw = caster.getYRot();
        this.frame = ExplodeKitMath.Frame.of(feet, yaw);
        // Mixes the caster UUID's high bits with a multiple of the start tick, so the seed varies
        // with the cast tick; subclasses derive per-strike rolls from it.
        this.seed = caster.getUUID().getMostSignificantBits() ^ (startTick * 0x9E3779B97F4A7C15L);
        this.move = move;
        this.source = source;
        // Any caster that is not a ServerPlayer counts as an NPC.
        this.npc = !(caster instanceof ServerPlayer);
    }

    /** Sets the target chosen by NPC dispatch. */
    ExplodeCast npcTarget(LivingEntity target) {
        this.npcTarget = target;
        return this;
    }

    /** Cooldown armed when the cast is accepted. */
    abstract int cooldownAtCast();

    abstract void start(LivingEntity caster);

    /** Whether the cast moves the caster itself. */
    boolean movesCaster() {
        return false;
    }

    /** Advances the cast to the given age; returns true once it is finished. */
    abstract boolean step(LivingEntity caster, int age);

    /** Whether an NPC cast commits at the given age. */
    boolean npcCommits(int age) {
        return true;
    }

    final boolean tick(LivingEntity caster) {
        // Age is ticks since construction, so a tick call in the construction tick sees age 0.
        long age = level.getGameTime() - startTick;
        boolean done = step(caster, (int) age);
        // ended keeps end from running again on later done ticks, and skips it after cancel or
        // orphan.
        if (done && !ended) {
            end(caster);
        }
        return done;
    }

    /**
     * Only the movement lock is cleared here; unlike cancel, the ability lock and animation are
     * left alone.
     */
    void end(LivingEntity caster) {
        ended = true;
        CombatControlService.clearMovementLock(caster);
        cue(caster, ExplodeCuePayload.Kind.END, caster.position(), caster.position(), Vec3.ZERO, caster.getYRot(), -1);
    }

    void cancel(LivingEntity caster) {
        ended = true;
        CombatControlService.clearMovementLock(caster);
        CombatControlService.clearAbilityLock(caster);
        ExplodeReworkServer.stopAnimation(caster);
        cue(caster, ExplodeCuePayload.Kind.CLEAR, caster.position(), caster.position(), Vec3.ZERO, caster.getYRot(), -1);
    }

    /** The caster is gone; drop local state without acting on it. */
    void orphan() {
        ended = true;
    }

    int nextDig() {
        // Returns 0, 1, 2 and so on across successive calls.
        return digs++;
    }

    void cue(LivingEntity caster, ExplodeCuePayload.Kind kind, Vec3 anchor, Vec3 point, Vec3 dir,
            float yaw, int targetId, double... values) {
        // For NPC casts of the bombing run or pulverize, dash, blink and slash cues also turn the
        // caster to the cue's yaw.
        if (npc && (move == ExplodeCuePayload.Move.BOMBING_RUN || move == ExplodeCuePayload.Move.PULVERIZE)
                && (kind == ExplodeCuePayload.Kind.DASH || kind == ExplodeCuePayload.Kind.BLINK
                || kind == ExplodeCuePayload.Kind.SLASH)) {
            ExplodeReworkServer.face(caster, yaw);
        }
        // Each payload carries the start tick, the current tick, an empty list and the varargs
        // values as floats.
        ExplodeReworkServer.cue(caster, new ExplodeCuePayload(caster.getId(), move, kind,
                startTick, level.getGameTime(), anchor, point, dir, yaw, targetId, List.of(),
                ExplodeReworkServer.floats(values)));
    }

    void impactCue(LivingEntity caster, Vec3 at, double aoe, double damage, boolean finale) {
        double sphere = ExplodeKitMath.blastSphere(aoe);
        double[] shake = ExplodeKitMath.impactShake(aoe, damage);
        // Values are the sphere radius, an outer radius of 2.2 times it, three shake terms and a
        // 1/0 finale flag.
        cue(caster, ExplodeCuePayload.Kind.IMPACT, at, at, Vec3.ZERO, 0f, -1,
                sphere, sphere * 2.2, shake[0], shake[1], shake[2], finale ? 1 : 0);
    }
}
