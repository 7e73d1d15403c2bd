/*
 * Turns named combat moves into destruction shapes and sends them to
 * CombatTerrainDestructionService. All of them go through submit, which builds an attack id from
 * the caster UUID, move and sequence. Each seed is derived from the caster, move and sequence, so
 * repeating the same triple reproduces the same pattern. impact chooses between a ground crater
 * and an airborne blast based on height above ground. Trail chains cuts between successive ground
 * points. beamHold keeps per-level, per-attack Hold state so a sustained beam keeps digging at one
 * anchor until the aim leaves the area it covers.
 */
package net.mcreator.bleachcraft.combat.terrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/// Fluent move authoring facade. It only adapts into [DestructionShape] and
/// [CombatTerrainDestructionService].
public final class MoveDestruction {
	/**
	 * Passed as the per-tick rate: burst shapes (crater, slam, blast, beams) use 384 and line
	 * shapes use 96.
	 */
	public static final int BURST_RATE = 384;
	public static final int LINE_RATE = 96;
	public static final int BREAK_EFFECT_EVERY = 3;
	public static final int MASSIVE_LIP = 1;

	private MoveDestruction() {}

	// Impacts.

	public static CombatTerrainDestructionService.Result crater(ServerLevel level, Entity caster, String move, long sequence, Vec3 at, double radius, int depth) {
		// Overloads without a lip pass 0.
		return crater(level, caster, move, sequence, at, radius, depth, 0);
	}

	public static CombatTerrainDestructionService.Result crater(ServerLevel level, Entity caster, String move, long sequence, Vec3 at, double radius, int depth, int lip) {
		return shape(level, caster, move, sequence, new DestructionShape.Bowl(at, radius, depth, lip), BURST_RATE);
	}

	public static CombatTerrainDestructionService.Result slam(ServerLevel level, Entity caster, String move, long sequence, Vec3 at, double radius, int depth, int cracks, double crackLength) {
		return slam(level, caster, move, sequence, at, radius, depth, cracks, crackLength, 0);
	}

	public static CombatTerrainDestructionService.Result slam(ServerLevel level, Entity caster, String move, long sequence, Vec3 at, double radius, int depth, int cracks, double crackLength, int lip) {
		var seed = seed(caster, move, sequence);
		// The same seed goes into the shape builder and the submission, so the crack layout
		// follows the submission seed.
		return submit(level, caster, move, sequence, seed, DestructionShape.slam(at, radius, depth, lip, cracks, crackLength, seed), BURST_RATE, BREAK_EFFECT_EVERY);
	}

	public static CombatTerrainDestructionService.Result impact(ServerLevel level, Entity caster, String move, long sequence, Vec3 at, double radius, int depth) {
		return impact(level, caster, move, sequence, at, radius, depth, 0);
	}

	public static CombatTerrainDestructionService.Result impact(ServerLevel level, Entity caster, String move, long sequence, Vec3 at, double radius, int depth, int lip) {
		if (at == null)
			return null;
		// The ground search starts 0.6 above the impact point and reaches ceil(radius) + 2 blocks
		// down.
		var floor = ground(level, at.add(0.0, 0.6, 0.0), (int) Math.ceil(radius) + 2);
		// When no ground is found, the height is MAX_VALUE, which always takes the blast branch.
		var height = floor == null ? Double.MAX_VALUE : Math.max(0.0, at.y - floor.y);
		// With radius 4 and height 2 (≤ 3.2), r = 4·(1 − 0.35·2/4) = 3.3, and the crater is
		// dropped to floor height. At height 4 the move becomes a blast of radius 3.4.
		if (height <= radius * 0.8) {
			var r = radius * (1.0 - 0.35 * height / Math.max(0.5, radius));
			return crater(level, caster, move, sequence, new Vec3(at.x, floor.y, at.z), r, depth, lip);
		}
		return blast(level, caster, move, sequence, at, radius * 0.85, 0.85);
	}

	// Line builders; a trail caps its number of segments.

	public static final class Trail {
		/**
		 * last is the previous ground point of the chain. segment counts submitted cuts, up to
		 * 256.
		 */
		private Vec3 last;
		private int segment;

		public void follow(ServerLevel level, Entity caster, String move, long sequence, Vec3 low, double reach, double width, int depth) {
			var floor = low == null ? null : ground(level, low.add(0.0, 2.0, 0.0), (int) Math.ceil(reach) + 4);
			// Missing or distant ground breaks the chain, so no cut bridges the gap to the next
			// ground point.
			if (floor == null || low.y - floor.y > reach) {
				last = null;
				return;
			}
			// A cut is made only after the ground point moves more than 0.2 blocks. sequence·256 +
			// segment gives each segment its own attack id.
			if (last != null && last.distanceToSqr(floor) > 0.04 && segment < 256)
				cut(level, caster, move + "/trail", sequence * 256L + segment++, last, floor, width, depth);
			last = floor;
		}

		public void reset() {
			last = null;
		}
	}

	public static CombatTerrainDestructionService.Result cut(ServerLevel level, Entity caster, String move, long sequence, Vec3 from, Vec3 to, double width, int depth) {
		return shape(level, caster, move, sequence, new DestructionShape.Cut(from, to, width, depth), LINE_RATE);
	}

	public static CombatTerrainDestructionService.Result gouge(ServerLevel level, Entity caster, String move, long sequence, Vec3 from, Vec3 to, double width, int depth) {
		return shape(level, caster, move, sequence, new DestructionShape.Gouge(from, to, width, depth), LINE_RATE);
	}

	public static CombatTerrainDestructionService.Result fissure(ServerLevel level, Entity caster, String move, long sequence, Vec3 origin, Vec3 direction, double length, double width, int depth, int branches) {
		return shape(level, caster, move, sequence, new DestructionShape.Fissure(origin, direction, length, width, depth, branches), LINE_RATE);
	}

	public static CombatTerrainDestructionService.Result claws(ServerLevel level, Entity caster, String move, long sequence, Vec3 origin, Vec3 direction, int count, double length, double spacing, int depth) {
		return shape(level, caster, move, sequence, DestructionShape.claws(origin, direction, count, length, spacing, depth), LINE_RATE);
	}

	public static CombatTerrainDestructionService.Result blast(ServerLevel level, Entity caster, String move, long sequence, Vec3 at, double radius, double squash) {
		return shape(level, caster, move, sequence, new DestructionShape.Blast(at, radius, squash), BURST_RATE);
	}

	// Beam helpers.

	/// Impact column plus a small blast cap. `blastRadius <= 0` emits only the shaft.
	public static CombatTerrainDestructionService.Result beamImpact(ServerLevel level, Entity caster, String move, long sequence, Vec3 from, Vec3 direction, double range, double boreRadius, double penetration, double blastRadius) {
		var hit = firstBlock(level, caster, from, direction, range);
		if (hit == null)
			return null;
		var dir = direction.normalize();
		// The bore starts boreRadius before the hit along the aim and ends penetration past it.
		DestructionShape shape = new DestructionShape.Bore(hit.subtract(dir.scale(boreRadius)), hit.add(dir.scale(penetration)), boreRadius, 0.0);
		if (blastRadius > 0.0)
			shape = new DestructionShape.Composite(hit, List.of(new DestructionShape.Blast(hit, blastRadius, 0.8), shape));
		return shape(level, caster, move, sequence, shape, BURST_RATE);
	}

	/// Sustained beam driven by a step count; progress is `step / (steps - 1)`.
	public static CombatTerrainDestructionService.Result beamHold(ServerLevel level, Entity caster, String move, long sequence, int step, int steps, Vec3 from, Vec3 direction, double range, double startRadius, double endRadius, double penetration) {
		// steps ≤ 1 means full progress. Step 2 of 5 gives 2/4 = 0.5.
		var u = steps <= 1 ? 1.0 : Math.clamp((double) step / (steps - 1), 0.0, 1.0);
		return beamHold(level, caster, move, sequence, u, from, direction, range, startRadius, endRadius, penetration);
	}

	/// Continuous-progress sustained beam, re-anchored only when the aim leaves the area the
	/// current anchor covers. Each submission carries a fresh sequence.
	public static CombatTerrainDestructionService.Result beamHold(ServerLevel level, Entity caster, String move, long sequence, double progress, Vec3 from, Vec3 direction, double range, double startRadius, double endRadius, double penetration) {
		if (from == null || direction == null || direction.lengthSqr() < 1.0e-8)
			return null;
		var dir = direction.normalize();
		var key = new CombatTerrainDestructionService.AttackId(caster.getUUID(), move, sequence);
		// The hold is fetched before the ray test, so its lastTick is refreshed even when the ray
		// misses.
		var hold = holds(level, key);
		// Fluids are ignored: submerged beams dig the bed instead of the surface.
		var hit = level.clip(new ClipContext(from, from.add(dir.scale(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		if (hit.getType() != HitResult.Type.BLOCK)
			return null;
		var u = Math.clamp(progress, 0.0, 1.0);
		// Linear interpolation: start 1, end 5 and u 0.5 give r = 3.
		var r = startRadius + (endRadius - startRadius) * u;
		// Re-anchor only when the aim leaves the area the current anchor covers.
		var at = hit.getLocation();
		if (hold.anchor == null || !hold.covers(at, r, penetration)) {
			hold.anchor = at;
			hold.anchors++;
			// A hit on an upward face digs a pit. Any other face gets a blast.
			hold.floor = hit.getDirection() == Direction.UP;
		}
		at = hold.anchor;
		var parts = new ArrayList<DestructionShape>();
		if (hold.floor)
			parts.add(new DestructionShape.Pit(at, r, Math.max(1, (int) Math.round(r * 0.6))));
		else
			parts.add(new DestructionShape.Blast(at, r, 0.85));
		// The bore radius is 45% of r, at least 0.5. Its reach grows from 40% of penetration at u
		// = 0 to the full penetration at u = 1.
		var bore = Math.max(0.5, r * 0.45);
		parts.add(new DestructionShape.Bore(at.subtract(dir.scale(bore)), at.add(dir.scale(penetration * (0.4 + 0.6 * u))), bore, 0.0));
		// The low 16 bits of the tick counter give each call a fresh id, wrapping after 65536
		// calls. The seed includes the anchor count, so each re-anchor gets a new pattern.
		return submit(level, caster, move + "/hold", (sequence << 16) + (hold.ticks++ & 0xffff), hold.seed(caster, move, sequence), new DestructionShape.Composite(at, parts), BURST_RATE, BREAK_EFFECT_EVERY);
	}

	private static final class Hold {
		Vec3 anchor;
		boolean floor;
		int ticks;
		int anchors;
		long lastTick;

		/// Margin check, so jitter in a per-tick ray does not re-anchor a settled pit every tick.
		boolean covers(Vec3 at, double r, double penetration) {
			var dx = at.x - anchor.x;
			var dz = at.z - anchor.z;
			var dy = at.y - anchor.y;
			if (floor)
				// Floor pits: a horizontal disk with a vertical band around the anchor.
				return dx * dx + dz * dz <= (r + 1.0) * (r + 1.0) && dy <= 2.0 && dy >= -(6.0 + penetration + 2.0);
			// Wall beams: a sphere around the anchor.
			return at.distanceTo(anchor) <= r + penetration + 1.0;
		}

		long seed(Entity caster, String move, long sequence) {
			return MoveDestruction.seed(caster, move, sequence * 31L + anchors);
		}
	}

	/**
	 * Weak keys let a level's holds be collected once the level itself is unreachable.
	 */
	private static final Map<ServerLevel, Map<CombatTerrainDestructionService.AttackId, Hold>> HOLDS = new WeakHashMap<>();

	private static Hold holds(ServerLevel level, CombatTerrainDestructionService.AttackId key) {
		var map = HOLDS.computeIfAbsent(level, l -> new HashMap<>());
		var now = level.getGameTime();
		// Pruning runs only on calls made on a game tick divisible by 20. It removes holds
		// untouched for more than 40 ticks.
		if (now % 20 == 0)
			map.values().removeIf(h -> now - h.lastTick > 40);
		var hold = map.computeIfAbsent(key, k -> new Hold());
		hold.lastTick = now;
		return hold;
	}

	public static CombatTerrainDestructionService.Result shape(ServerLevel level, Entity caster, String move, long sequence, DestructionShape shape, int perTick) {
		return submit(level, caster, move, sequence, seed(caster, move, sequence), shape, perTick, BREAK_EFFECT_EVERY);
	}

	public static CombatTerrainDestructionService.Result shape(ServerLevel level, Entity caster, String move, long sequence, DestructionShape shape, int perTick, int breakEffectEvery) {
		return submit(level, caster, move, sequence, seed(caster, move, sequence), shape, perTick, breakEffectEvery);
	}

	/// First block face hit along the ray; null on a miss or invalid input.
	public static Vec3 firstBlock(ServerLevel level, Entity caster, Vec3 from, Vec3 direction, double range) {
		if (from == null || direction == null || direction.lengthSqr() < 1.0e-8)
			return null;
		var to = from.add(direction.normalize().scale(range));
		var hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		// Fluids are ignored here as well, so a beam aimed into water hits the bed.
		return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : null;
	}

	/// Ground point under `at`, searching at most `down` blocks.
	public static Vec3 ground(ServerLevel level, Vec3 at, int down) {
		// The search looks 1 block up and `down` blocks down. The result keeps x and z and sits on
		// top of the surface block.
		var surface = CombatTerrainDestructionService.surface(level, BlockPos.containing(at), 1, down);
		return surface == null ? null : new Vec3(at.x, surface.getY() + 1, at.z);
	}

	/// True when ground lies within `height` below `at`.
	public static boolean nearGround(ServerLevel level, Vec3 at, double height) {
		var g = ground(level, at, (int) Math.ceil(height) + 1);
		return g != null && at.y - g.y <= height;
	}

	private static CombatTerrainDestructionService.Result submit(ServerLevel level, Entity caster, String move, long sequence, long seed, DestructionShape shape, int perTick, int breakEffectEvery) {
		var id = new CombatTerrainDestructionService.AttackId(caster.getUUID(), move, sequence);
		var result = CombatTerrainDestructionService.submitShape(level, caster, id, seed, shape, perTick, breakEffectEvery);
		// Audit logging is enabled by the bleachcraft.combatAudit system property.
		if (Boolean.getBoolean("bleachcraft.combatAudit"))
			BleachcraftMod.LOGGER.info("Move destruction move={} seq={} shape={} status={}", move, sequence,
					shape.getClass().getSimpleName(), result.status());
		return result;
	}

	private static long seed(Entity caster, String move, long sequence) {
		// Multiplication binds before XOR, so sequence·31 is mixed with the UUID's low bits and
		// the move's hash.
		return DestructionProfile.mix(caster.getUUID().getLeastSignificantBits() ^ sequence * 31L ^ move.hashCode());
	}
}
