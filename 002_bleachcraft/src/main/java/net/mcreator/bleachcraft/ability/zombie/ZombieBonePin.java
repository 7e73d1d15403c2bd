/*
 * Schedules one bone-pin hit and resolves it later. The constructor fixes the impact tick at
 * R_PIN_HOME ticks ahead, then sends the flight cue and sound. step is polled each tick: it
 * returns false until that tick, then applies the hit once and reports the piece finished.
 * restSpots is a separate seeded helper for scattering points.
 */
package net.mcreator.bleachcraft.ability.zombie;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Dead Boys bone pin: bones fly toward the target and, when they arrive,
 * pin it — damage, a root and zombification — if it is still an enemy.
 */
final class ZombieBonePin implements ZombieServer.Piece {
	private final ZombieDeadBoys cast;
	private final int targetId;
	private final long hitAt;
	/**
	 * Once set, every later step returns true at once, so the hit never applies twice.
	 */
	private boolean done;

	ZombieBonePin(ZombieDeadBoys cast, ServerPlayer caster, LivingEntity target, Vec3 origin) {
		this.cast = cast;
		this.targetId = target.getId();
		long now = caster.level().getGameTime();
		this.hitAt = now + ZombieKitMath.R_PIN_HOME;
		Vec3 end = ZombieServer.chest(target);
		ZombieServer
				.cue(
						caster,
						ZombieCuePayload.of(caster.getId(), cast.move, ZombieCuePayload.Kind.PIN, cast.startTick,
								now, origin, end, target.getId(), 2, cast.seed,
								ZombieKitMath.R_PIN_HOME, 25, ZombieKitMath.R_PIN_ROOT));
		ZombieServer.sound(cast.level, caster, origin, "bones_fly");
	}

	@Override
	public boolean step(ServerPlayer caster, long now) {
		// If the caster has moved to another level, the piece ends with no hit.
		if (done || caster.level() != cast.level) {
			return true;
		}
		if (now < hitAt) {
			return false;
		}
		// Set before the lookup, so a target that is gone or no longer an enemy still ends the
		// piece.
		done = true;
		if (!(cast.level.getEntity(targetId) instanceof LivingEntity target) || !ZombieServer.isEnemy(caster, target)) {
			return true;
		}
		Vec3 end = ZombieServer.chest(target);
		ZombieServer.sound(cast.level, caster, end, "pin");
		// Root and zombification only follow when damage reports success; the shake below plays
		// either way.
		if (ZombieServer.damage(caster, target, 25, "dead_boys")) {
			ZombieServer.root(caster, cast.move, target, ZombieKitMath.R_PIN_ROOT, "zombie_dead_boys",
					"root_r");
			Zombification.addFromKit(caster, target);
		}
		ZombieServer.shake(caster, cast.move, end, ZombieKitMath.SHAKE_R_PIN);
		return true;
	}

	/**
	 * Four points scattered around {@code around}, one per quarter turn, 0.6 to
	 * 1.8 blocks out. Deterministic for a given seed.
	 */
	static List<Vec3> restSpots(Vec3 around, long seed) {
		Random rng = new Random(seed);
		List<Vec3> out = new ArrayList<>(4);
		double start = rng.nextDouble() * Math.PI * 2;
		for (int i = 0; i < 4; i++) {
			// For example, a start of 0 puts point 1 at π/2 ± 0.3 radians; y stays at around.y.
			double angle = start + i * Math.PI * 2.0 / 4.0 + (rng.nextDouble() - 0.5) * 0.6;
			double dist = 0.6 + 1.2 * rng.nextDouble();
			out.add(new Vec3(around.x + Math.cos(angle) * dist, around.y,
					around.z + Math.sin(angle) * dist));
		}
		return out;
	}
}
