package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.client.vfx.SenbonzakuraPetalMotion;
import net.mcreator.bleachcraft.combat.MoveScale;
import net.mcreator.bleachcraft.network.SenbonzakuraFxPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Senbonzakura shreds incoming projectiles: a projectile whose path crosses the petal body of an active
 * stroke is <b>shredded</b> rather than deflected — it is destroyed, and a shred effect and sound are
 * played where it was.
 *
 * <p>The body is sampled along the stroke's authored route at the current time, and each candidate's
 * movement over the last tick is tested against it.
 */
public final class SenbonzakuraProjectileShredder {
	/** Entity types that are shredded even when they are not {@link Projectile}s. */
	public static final TagKey<EntityType<?>> SHREDDABLE = TagKey.create(
			Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("bleachcraft", "petal_shreddable"));

	/** Entity types the petals never shred. */
	public static final TagKey<EntityType<?>> PETAL_PROOF = TagKey.create(
			Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("bleachcraft", "petal_proof"));
	/** Entities wider or taller than this are never shredded. */
	public static final double MAX_SIZE = 2.5;

	/** Extra reach added to the petal body's radius at every sample. */
	public static final double MARGIN = 0.35;

	/** Number of samples taken along the petal body. */
	static final int SAMPLES = 24;

	/**
	 * Runs stay here until their route ends, their caster is cleared, or their caster or level can
	 * no longer be found. This is a plain ArrayList, so start, clear and onServerTick must all run
	 * on the same thread.
	 */
	private static final List<Run> RUNS = new ArrayList<>();

	private SenbonzakuraProjectileShredder() {
	}

	/**
	 * {@code scale} is the caster's move scale, captured at launch just as the origin and yaw are.
	 */
	record Run(ResourceKey<Level> dimension, UUID caster, boolean player, int stroke, Vec3 origin,
			float yaw, long startTick, double scale) {
		/**
		 * This constructor assumes a player caster and a scale of 1.
		 */
		Run(ResourceKey<Level> dimension, UUID caster, int stroke, Vec3 origin, float yaw, long startTick) {
			this(dimension, caster, true, stroke, origin, yaw, startTick, 1.0);
		}
	}

	/**
	 * Called when a stroke is fired. {@code stroke} indexes the authored strokes; a null caster or an
	 * unknown stroke is ignored.
	 */
	public static void start(LivingEntity caster, int stroke, long startTick) {
		// This bounds check keeps the STROKES lookup in onServerTick in range.
		if (caster == null || stroke < 0 || stroke >= SenbonzakuraPetalMotion.STROKES.length) return;
		RUNS.add(new Run(caster.level().dimension(), caster.getUUID(), caster instanceof ServerPlayer,
				stroke, caster.position(), caster.getYRot(), startTick, MoveScale.of(caster)));
	}

	/** Called when a caster's state is cleared; ends their active runs. */
	public static void clear(UUID caster) {
		// start does not deduplicate, so one caster may have several runs, and all of them end
		// here.
		RUNS.removeIf(run -> run.caster.equals(caster));
	}

	public static void onServerTick(ServerTickEvent.Post event) {
		if (RUNS.isEmpty()) return;
		// Removal goes through the iterator. Changing RUNS any other way during this loop would
		// throw ConcurrentModificationException.
		Iterator<Run> it = RUNS.iterator();
		while (it.hasNext()) {
			Run run = it.next();
			ServerLevel level = event.getServer().getLevel(run.dimension);
			LivingEntity caster = SenbonzakuraMovesServer.liveCaster(
					event.getServer(), level, run.caster, run.player);
			// The run is dropped if its level is gone, or if its caster is dead, missing or in
			// another level.
			if (level == null || caster == null || !caster.isAlive() || caster.level() != level) {
				it.remove();
				continue;
			}
			SenbonzakuraPetalMotion.Stroke def = SenbonzakuraPetalMotion.STROKES[run.stroke];
			double t = level.getGameTime() - run.startTick;
			// Once the tail of the emission has finished its route, the run is over.
			if (SenbonzakuraPetalMotion.routeAt(def, def.emit(), t) >= 1.0) {
				it.remove();
				continue;
			}
			// Sweep inside the caster's instance, so only entities in it are found.
			UUID previous = Instances.enter(Instances.instanceOf(caster));
			// The finally block restores the previous instance even if shredding throws.
			try {
				shred(level, caster, run, def, t);
			} finally {
				Instances.exit(previous);
			}
		}
	}

	private static void shred(ServerLevel level, LivingEntity caster, Run run,
			SenbonzakuraPetalMotion.Stroke def, double t) {
		double[][] body = body(def, t);
		if (body == null) return;

		// Broad phase: the world-space bounds of the sampled body, inflated by a generous reach.
		// Each candidate is then tested against the body segment by segment ({@link #touches}).
		double reach = 5.6 * run.scale;
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
		for (double[] sample : body) {
			Vec3 w = toWorld(run, sample[0], sample[1], sample[2]);
			minX = Math.min(minX, w.x); minY = Math.min(minY, w.y); minZ = Math.min(minZ, w.z);
			maxX = Math.max(maxX, w.x); maxY = Math.max(maxY, w.y); maxZ = Math.max(maxZ, w.z);
		}
		AABB near = new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(reach);

		for (Entity entity : level.getEntities((Entity) null, near,
				e -> isShreddable(e, caster))) {
			// Testing from the previous tick's position to the current one catches fast
			// projectiles that pass through the body between ticks.
			double[] from = toLocal(run, new Vec3(entity.xOld, entity.yOld + entity.getBbHeight() * 0.5,
					entity.zOld));
			double[] to = toLocal(run, entity.position().add(0, entity.getBbHeight() * 0.5, 0));
			// The projectile's own half-extent, converted into the unscaled local frame it is measured in.
			double half = Math.max(entity.getBbWidth(), entity.getBbHeight()) * 0.5 / run.scale;
			if (!touches(body, from, to, half)) continue;
			// The effect is placed at the projectile's centre.
			Vec3 at = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
			// The motion is read before discard so the effect can carry the projectile's travel
			// direction.
			Vec3 travel = entity.getDeltaMovement();
			entity.discard();
			// Effect size from the projectile's largest dimension, in tenths of a block.
			int size = Math.round(Math.max(entity.getBbWidth(), entity.getBbHeight()) * 10);
			// The effect goes to players tracking the caster, not the discarded projectile.
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
					new SenbonzakuraFxPayload(2, entity.getId(), at, travel, size));
			level.playSound(null, at.x, at.y, at.z, BleachSounds.SENBON_PETAL_SHRED.get(),
					SoundSource.PLAYERS, 1.0f, 0.94f + level.getRandom().nextFloat() * 0.12f);
		}
	}

	/**
	 * The visible body of the emission as samples {@code {x, y, z, radius}} in the local frame, spread
	 * evenly from the tail of the route to its head. Returns null while the head has not started.
	 */
	static double[][] body(SenbonzakuraPetalMotion.Stroke def, double t) {
		double head = SenbonzakuraPetalMotion.routeAt(def, 0, t);
		double tail = SenbonzakuraPetalMotion.routeAt(def, def.emit(), t);
		// A null body means nothing is swept this tick, but the run is kept.
		if (head <= 0) return null;
		double[][] out = new double[SAMPLES][];
		for (int i = 0; i < SAMPLES; i++) {
			// Sample 0 is the tail and sample SAMPLES-1 is the head, so both ends are included.
			// For example, with tail 0.2 and head 0.8, each step is 0.6/23, about 0.026.
			double s = tail + (head - tail) * i / (SAMPLES - 1.0);
			double[] at = SenbonzakuraPetalMotion.routePoint(def, s);
			double lag = t - def.start() - SenbonzakuraPetalMotion.runAt(s) * def.run();
			// A zero emit counts every sample as age 0, which avoids dividing by zero. Otherwise
			// the age fraction is clamped to 0..1.
			double x = Math.clamp(def.emit() > 0 ? lag / def.emit() : 0, 0, 1);
			// The body's width at this sample's age, plus the margin.
			out[i] = new double[] {at[0], at[1], at[2],
					def.radius() * SenbonzakuraPetalMotion.bodyWidth(x) + MARGIN};
		}
		return out;
	}

	/**
	 * Whether the path from {@code from} to {@code to} comes within reach of the body: the wider radius
	 * of a segment's two samples plus the projectile's half-extent.
	 */
	static boolean touches(double[][] body, double[] from, double[] to, double half) {
		// Consecutive samples form SAMPLES-1 segments, and the first one within reach is enough.
		for (int i = 0; i + 1 < body.length; i++) {
			double reach = Math.max(body[i][3], body[i + 1][3]) + half;
			if (segmentDistance(body[i], body[i + 1], from, to) <= reach) return true;
		}
		return false;
	}

	public static boolean isShreddable(Entity entity, LivingEntity caster) {
		// Every exclusion is checked before any inclusion. A Projectile that is tagged
		// petal_proof, too large, or owned by the caster is therefore never shredded.
		if (entity == null || !entity.isAlive()) return false;
		if (entity == caster) return false;
		if (entity instanceof LivingEntity) return false;
		if (entity.getBbWidth() > MAX_SIZE || entity.getBbHeight() > MAX_SIZE) return false;
		if (entity.typeHolder().is(PETAL_PROOF)) return false;
		if (entity instanceof TraceableEntity traceable && traceable.getOwner() == caster) return false;
		if (entity instanceof Projectile) return true;
		if (entity.typeHolder().is(SHREDDABLE)) return true;
		return namedProjectile(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
	}

	/**
	 * Fallback for entities that are neither {@link Projectile}s nor tagged: decided by the entity type's
	 * id path.
	 */
	static boolean namedProjectile(Identifier id) {
		if (id == null) return false;
		String path = id.getPath().toLowerCase(Locale.ROOT);
		// This is a plain substring match, so a path such as "fire_arrow" qualifies.
		return path.contains("projectile") || path.contains("arrow") || path.contains("shot");
	}

	/**
	 * World-from-local: the local point is scaled by the run's scale, then rotated by the caster's yaw
	 * at launch and placed relative to the launch origin.
	 */
	static Vec3 toWorld(Run run, double x, double y, double z) {
		if (run.scale != 1.0) {
			x *= run.scale;
			y *= run.scale;
			z *= run.scale;
		}
		double yaw = Math.toRadians(run.yaw);
		// For example, yaw 0 gives fx=0, fz=-1, lx=-1, lz=0, so local +z maps to world -z and
		// local +x maps to world -x.
		double fx = Math.sin(yaw), fz = -Math.cos(yaw); // local z axis
		double lx = -Math.cos(yaw), lz = -Math.sin(yaw); // local x axis
		return new Vec3(run.origin.x + lx * x + fx * z, run.origin.y + y,
				run.origin.z + lz * x + fz * z);
	}

	/**
	 * This is the inverse of toWorld. The two axes are orthonormal, so the transposed rotation
	 * undoes the yaw.
	 */
	static double[] toLocal(Run run, Vec3 world) {
		double yaw = Math.toRadians(run.yaw);
		double fx = Math.sin(yaw), fz = -Math.cos(yaw);
		double lx = -Math.cos(yaw), lz = -Math.sin(yaw);
		double ox = world.x - run.origin.x, oz = world.z - run.origin.z;
		double[] local = new double[] {lx * ox + lz * oz, world.y - run.origin.y, fx * ox + fz * oz};
		// Dividing by the scale brings the point into the same unscaled frame as the body samples.
		// Without it, segmentDistance would compare world-sized offsets with authored radii.
		if (run.scale != 1.0) for (int i = 0; i < 3; i++) local[i] /= run.scale; // back to unscaled units
		return local;
	}

	/** Minimum distance between two 3D segments. */
	static double segmentDistance(double[] a0, double[] a1, double[] b0, double[] b1) {
		double[] u = {a1[0] - a0[0], a1[1] - a0[1], a1[2] - a0[2]};
		double[] v = {b1[0] - b0[0], b1[1] - b0[1], b1[2] - b0[2]};
		double[] w = {a0[0] - b0[0], a0[1] - b0[1], a0[2] - b0[2]};
		double a = dot(u, u), b = dot(u, v), c = dot(v, v), d = dot(u, w), e = dot(v, w);
		double den = a * c - b * b, sc, tc;
		// Squared lengths below 1e-12 are treated as points. This covers a projectile that did not
		// move this tick, or two samples that coincide.
		if (a < 1e-12 && c < 1e-12) {
			sc = 0;
			tc = 0;
		} else if (a < 1e-12) {
			sc = 0;
			tc = Math.clamp(e / c, 0, 1);
		} else if (c < 1e-12) {
			tc = 0;
			sc = Math.clamp(-d / a, 0, 1);
		} else {
			// For near-parallel segments den approaches zero, so sc is pinned to 0 and tc is
			// solved from it.
			sc = den > 1e-12 ? Math.clamp((b * e - c * d) / den, 0, 1) : 0;
			tc = (b * sc + e) / c;
			// When tc is clamped to an endpoint, sc is recomputed as the closest point on the body
			// segment to that endpoint.
			if (tc < 0) {
				tc = 0;
				sc = Math.clamp(-d / a, 0, 1);
			} else if (tc > 1) {
				tc = 1;
				sc = Math.clamp((b - d) / a, 0, 1);
			}
		}
		double dx = w[0] + sc * u[0] - tc * v[0];
		double dy = w[1] + sc * u[1] - tc * v[1];
		double dz = w[2] + sc * u[2] - tc * v[2];
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}
}
