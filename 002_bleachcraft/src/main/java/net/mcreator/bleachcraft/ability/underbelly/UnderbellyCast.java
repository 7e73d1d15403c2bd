package net.mcreator.bleachcraft.ability.underbelly;

import java.util.UUID;

import net.mcreator.bleachcraft.network.UnderbellyCuePayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * One cast in progress, stepped by {@link UnderbellyServer} every tick.
 */
abstract class UnderbellyCast {

    final UUID casterId;
    final ServerLevel level;
    final long startTick;
    final int slot;
    final UnderbellyCuePayload.Move move;
    final String skillId;
    final long seed;
    boolean ended;

    UnderbellyCast(ServerPlayer caster, int slot, UnderbellyCuePayload.Move move, String skillId) {
        this.casterId = caster.getUUID();
        this.level = caster.level();
        this.startTick = level.getGameTime();
        this.slot = slot;
        this.move = move;
        this.skillId = skillId;
        // The same caster, start tick and move always give the same seed. Multiplying the tick
        // spreads consecutive ticks across all 64 bits.
        this.seed = caster.getUUID().getLeastSignificantBits()
                ^ (startTick * 0x9E3779B97F4A7C15L) ^ move.ordinal();
    }

    /** Fired once at the cast's start: play the opening cue(s). */
    abstract void start(ServerPlayer caster);

    /** Fired every server tick with the elapsed age; returns true when the cast is finished. */
    abstract boolean step(ServerPlayer caster, int age);

    /** Whether the caster is slowed at this age — casts that limit movement override this. */
    boolean slowed(int age) {
        return false;
    }

    /** Whether the caster is rooted at this age. */
    boolean rooted(int age) {
        return false;
    }

    final int age() {
        // The age is 0 on the start tick. It is taken from game time, so it follows the level
        // clock, not how many step calls were made.
        return (int) (level.getGameTime() - startTick);
    }

    /** A hard interrupt: end the cast and drop the animation. */
    void cancel(ServerPlayer caster) {
        // Subclasses call this first and then do their own cleanup.
        ended = true;
        UnderbellyServer.stopAnimation(caster);
    }

    /** Sends one cue for this cast through the server. */
    void cue(ServerPlayer caster, UnderbellyCuePayload.Kind kind, Vec3 from, Vec3 to,
             int targetId, int colour, long id, double... values) {
        UnderbellyServer.cue(caster, UnderbellyCuePayload.of(caster.getId(), move, kind,
                startTick, level.getGameTime(), from, to, targetId, colour, id, values));
    }

    /** Conjures the projectile at the caster's palm and plays the skill's shimmer sound, if it has one. */
    void conjure(ServerPlayer caster, long flightId, int colour, double scale, int ticksToRelease) {
        cue(caster, UnderbellyCuePayload.Kind.CONJURE, UnderbellyServer.palm(caster), UnderbellyServer.palm(caster),
                -1, colour, flightId, scale, ticksToRelease);
        // A skill with no SOUNDS entry still sends the CONJURE cue but plays no shimmer.
        UnderbellyKitMath.Sounds s = UnderbellyKitMath.SOUNDS.get(skillId);
        if (s != null) {
            UnderbellyServer.sound(level, caster, caster.position(), "kido_sfx_shimmer", 0.3f, s.shimmerPitch());
        }
    }

    /** The release: the hand-fire cue plus the skill's cast and glitch sounds. */
    void released(ServerPlayer caster, int colour) {
        // HAND_FIRE is keyed by the cast's seed, not by a flight id.
        cue(caster, UnderbellyCuePayload.Kind.HAND_FIRE, caster.position(), caster.position(),
                -1, colour, seed, UnderbellyKitMath.ticks(1.2));
        UnderbellyKitMath.Sounds s = UnderbellyKitMath.SOUNDS.get(skillId);
        if (s == null) {
            return;
        }
        // The cast sound is optional per skill. The glitch sound plays whenever the skill has a
        // SOUNDS entry.
        if (s.cast() != null) {
            UnderbellyServer.sound(level, caster, caster.position(), s.cast(), 1.0f, 1.0f);
        }
        UnderbellyServer.sound(level, caster, caster.position(), s.glitch(), 1.0f, s.glitchPitch());
    }
}
