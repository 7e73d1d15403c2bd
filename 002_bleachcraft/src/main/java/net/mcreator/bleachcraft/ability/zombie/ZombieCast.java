package net.mcreator.bleachcraft.ability.zombie;

import java.util.UUID;

import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * One in-flight zombie ability: the server-side half of a cast.
 * <p>
 * A cast belongs to ONE caster and ONE start tick; its timing derives from
 * {@link #age()}.
 */
abstract class ZombieCast {
	final UUID casterId;
	final ServerLevel level;
	/** The game tick the cast began on. */
	final long startTick;
	/** The slot the cast was started from. */
	final int slot;
	final ZombieCuePayload.Move move;
	/** The skill id of this cast. */
	final String skillId;
	/** Deterministic seed mixed from the caster, the start tick and the move. */
	final long seed;
	boolean ended;

	ZombieCast(ServerPlayer caster, int slot, ZombieCuePayload.Move move, String skillId) {
		this.casterId = caster.getUUID();
		this.level = caster.level();
		this.startTick = level.getGameTime();
		this.slot = slot;
		this.move = move;
		this.skillId = skillId;
		// Multiplication binds before ^, so this is uuidBits ^ (startTick * K) ^ ordinal. The
		// multiplier spreads consecutive start ticks across the whole long.
		this.seed = caster.getUUID().getLeastSignificantBits() ^ startTick * 0x9E3779B97F4A7C15L ^ move.ordinal();
	}

	/** Server-side effects at tick zero. */
	abstract void start(ServerPlayer caster);

	/** Advance one tick. Returns true when the cast is over. */
	abstract boolean step(ServerPlayer caster, int age);

	/** True while the caster is slowed at {@code age}. */
	boolean slowed(int age) {
		return false;
	}

	/** True while the caster is rooted at {@code age}. */
	boolean rooted(int age) {
		return false;
	}

	/** Ticks since the cast began. */
	final int age() {
		// Measured on the level captured at construction, so it keeps counting from that level's
		// clock even if the caster moves.
		return (int) (level.getGameTime() - startTick);
	}

	/** End the cast and stop the caster's animation. */
	void cancel(ServerPlayer caster) {
		// The flag is set first, so the cast counts as ended even if stopping the animation fails.
		ended = true;
		ZombieServer.stopAnimation(caster);
	}

	/** Send one effect cue for this cast, stamped with its start tick and the current tick. */
	void cue(ServerPlayer caster, ZombieCuePayload.Kind kind, Vec3 from, Vec3 to,
			int entityId, int count, long seed, double... f) {
		// Both the start tick and the current tick are sent, so a cue can be placed relative to
		// the cast's start.
		ZombieServer.cue(caster, ZombieCuePayload.of(caster.getId(), move, kind, startTick,
				level.getGameTime(), from, to, entityId, count, seed, f));
	}
}
