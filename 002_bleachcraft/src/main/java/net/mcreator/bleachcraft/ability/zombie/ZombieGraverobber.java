/*
 * Runs the Graverobber cast as a sequence of steps. start plays the wave animation, begins the
 * slot's cooldown and plays the cast sound. step launches the wave once, at the clip's release
 * age, and reports the cast finished at the clip's length. launch traces a path over the ground
 * ahead and sends one cue for the whole wave. It then registers a Wave piece, which sweeps that
 * path one segment per step and damages, roots and shakes each enemy it reaches.
 */
package net.mcreator.bleachcraft.ability.zombie;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/* Graverobber (Z). The burst launches a shockwave along a ground path that follows crests, then the server damages and roots anyone intersecting it. */
final class ZombieGraverobber extends ZombieCast {
	static final String ROOT_SOURCE = "zombie_graverobber";

	ZombieGraverobber(ServerPlayer caster, int slot) {
		super(caster, slot, ZombieCuePayload.Move.GRAVEROBBER, "zombie_z");
	}

	@Override
	void start(ServerPlayer caster) {
		ZombieServer.animate(caster, ZombieKitMath.GRAVEROBBER_WAVE);
		ZombieServer.startCooldown(caster, slot, ZombieKitMath.Z_COOLDOWN);
		ZombieServer.sound(level, caster, caster.position(), "wave_cast");
	}

	@Override
	boolean step(ServerPlayer caster, int age) {
		ZombieKitMath.Clip clip = ZombieKitMath.GRAVEROBBER_WAVE;
		if (age == clip.release())
			launch(caster);
		return age >= clip.length();
	}

	private void launch(ServerPlayer caster) {
		Vec3 dir = ZombieKitMath.flat(ZombieServer.look(caster));
		Vec3 start = caster.position().add(dir.scale(1.0));
		// The ground height at each point is searched from the previous point's height plus 1.5,
		// with 2.5 passed through to groundAt, so the path can rise and fall with the terrain.
		List<Vec3> path = ZombieKitMath.crestPath(start, dir, 23.0, (x, z, fromY) -> GintoServer.groundAt(level, x, z, fromY + 1.0 + 0.5, 2.5));
		// With fewer than two points there is no segment to sweep, so no cue, sound or piece is
		// produced.
		if (path.size() < 2)
			return;
		Vec3 end = path.get(path.size() - 1);
		// XOR derives a wave seed that is distinct from the cast seed but can be reproduced from
		// it.
		long waveSeed = seed ^ 0x5A5AL;
		// One cue carries the whole wave, from its first point to its end, together with its seed.
		cue(caster, ZombieCuePayload.Kind.WAVE, path.get(0), end, -1, 0, waveSeed, 30.0, path.get(0).distanceTo(end), 1.5);
		ZombieServer.sound(level, caster, path.get(0), "wave_bones");
		ZombieServer.addPiece(caster, new Wave(this, path, waveSeed));
	}

	/** Sweeps the wave's path one segment per step; each target is hit at most once. */
	static final class Wave implements ZombieServer.Piece {
		private final ZombieGraverobber cast;
		private final List<Vec3> path;
		private final long seed;
		private final Set<UUID> hit = new HashSet<>();
		private int index;

		Wave(ZombieGraverobber cast, List<Vec3> path, long seed) {
			this.cast = cast;
			this.path = path;
			this.seed = seed;
		}

		@Override
		public boolean step(ServerPlayer caster, long now) {
			// The wave ends if the caster has left the cast's level or no segments remain. A
			// 5-point path gives 4 steps, covering the segments that start at points 0 through 3.
			if (caster.level() != cast.level || index >= path.size() - 1)
				return true;
			Vec3 from = path.get(index), to = path.get(index + 1);
			index++;
			ServerLevel l = cast.level;
			double reach = 1.25;
			// The query box is widened by 2.25 on each horizontal side, so it covers hitRadius for
			// targets up to 2.0 wide.
			AABB box = new AABB(from, to).inflate(reach + 1.0, 2.0, reach + 1.0);
			for (LivingEntity target : ZombieServer.enemiesIn(l, caster, box)) {
				// The hit set lasts across all segments, so an enemy that falls inside consecutive
				// boxes is handled only once. Its id is recorded before damage, so a hit that
				// fails to deal damage is not retried.
				if (hit.contains(target.getUUID()))
					continue;
				Vec3 feet = target.position();
				// For example, a target 0.6 wide gets 1.25 + 0.3 = 1.55.
				double hitRadius = reach + target.getBbWidth() * 0.5;
				// The target is skipped if its feet are more than 2 above the segment's higher
				// end, or if its top is more than 0.5 below the lower end.
				if (ZombieKitMath.flatDistanceToSegment(from, to, feet) > hitRadius || feet.y > Math.max(from.y, to.y) + 2.0 || feet.y + target.getBbHeight() < Math.min(from.y, to.y) - 0.5)
					continue;
				// The root only follows a hit that dealt damage.
				hit.add(target.getUUID());
				Vec3 at = ZombieServer.chest(target);
				ZombieServer.cue(caster, ZombieCuePayload.of(caster.getId(), cast.move, ZombieCuePayload.Kind.WAVE_HIT, cast.startTick, now, at, at, target.getId(), 0, seed, 24.0));
				ZombieServer.sound(l, caster, at, "wave_hit");
				if (ZombieServer.damage(caster, target, 24.0, "graverobber")) {
					ZombieServer.root(caster, cast.move, target, ZombieKitMath.Z_ROOT, ROOT_SOURCE, "root_z");
					ZombieServer.shake(caster, cast.move, at, ZombieKitMath.SHAKE_Z_HIT);
				}
			}
			// This returns true once the last segment has been swept.
			return index >= path.size() - 1;
		}
	}
}
