/*
 * Stores the client-side particles for explosion effects and turns them into camera-facing quads.
 * `burst` and `motes` thin and scale the requested counts, then call `add`, which appends a slot
 * to a set of parallel arrays. `tick` removes expired slots by shifting the survivors down.
 * `write` reads the arrays, placing each particle by its age, and emits four vertices per
 * particle. All state is static and shared by these calls, and each change to the per-species
 * counts is copied to `ExplodeVfxStats` through `publish`.
 */
package net.mcreator.bleachcraft.client.explode;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.mcreator.bleachcraft.ability.explode.ExplodeKitMath;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

// CPU particle storage for explosion effects: a growable structure-of-arrays pool,
// compacted in place on every tick, holding three species (clouds, sparkles, motes)
// with a hard cap per species.
final class ExplodeParticles {
	// Species codes stored per slot.
	static final int CLOUD = 0, SPARKLE = 1, MOTE = 2;

	// Per-species caps on the number of live particles.
	static final int MAX_CLOUDS = 1500;
	static final int MAX_SPARKLES = 2000;
	static final int MAX_MOTES = 1500;

	// Per-species emission brightness passed to the vertex color.
	static final float[] GLOW = {0.55f, 0.80f, 0.45f};

	// Projected coverage sum (nearest clouds first) beyond which further clouds are skipped.
	static final float COVERAGE_CAP = 22f;

	/**
	 * One generator supplies every random offset, size, delay and lifetime used by `burst` and
	 * `motes`.
	 */
	private static final RandomSource RANDOM = RandomSource.create();

	private ExplodeParticles() {
	}

	/**
	 * Slots 0..count-1 hold live particles. Every per-slot array below shares one length and is
	 * indexed by slot, so a new field must also be handled in `add`, `move` and `grow`.
	 */
	private static int count;
	private static int[] kind = new int[256];
	private static float[] ox = new float[256];
	private static float[] oy = new float[256];
	private static float[] oz = new float[256];
	private static float[] vx = new float[256];
	private static float[] vy = new float[256];
	private static float[] vz = new float[256];
	private static float[] width = new float[256];
	private static float[] frameOffset = new float[256];
	/**
	 * Spawn time in ticks. `add` may set it later than the current time, which delays the
	 * particle: `write` skips any slot whose age is still negative.
	 */
	private static double[] born = new double[256];
	/**
	 * Lifetime in ticks. Clouds always get 16, sparkles get 8 to 15, and motes get 8 to 12.
	 */
	private static float[] life = new float[256];
	private static boolean[] mirror = new boolean[256];
	private static int[] rgb = new int[256];
	// Per-slot material mode, written into the second UV of each vertex.
	private static int[] material = new int[256];
	// Whether the slot renders from the shard sprite set; set from `nextShard` in `add`.
	private static boolean[] shard = new boolean[256];
	/**
	 * Read only by `add`. The public overloads set it and reset it to false in a `finally` block,
	 * so the flag applies to a single call even if that call throws.
	 */
	private static boolean nextShard;
	// Live particle count per species.
	private static final int[] live = new int[3];

	// Ring buffer of recent bursts, used to detect overlapping explosions.
	private static final int RECENT = 64;
	/**
	 * Slot r describes one burst: its centre, its width and the time it was recorded.
	 */
	private static final double[] recentX = new double[RECENT];
	private static final double[] recentY = new double[RECENT];
	private static final double[] recentZ = new double[RECENT];
	private static final double[] recentSize = new double[RECENT];
	private static final double[] recentTick = new double[RECENT];
	/**
	 * Index of the next slot to write. It wraps after 64 bursts, so the oldest entry is
	 * overwritten.
	 */
	private static int recentNext;

	static boolean isEmpty() {
		return count == 0;
	}

	static void clear() {
		count = 0;
		java.util.Arrays.fill(live, 0);
		// An entry with negative infinity fails the six-tick window in `burst`, so it can never
		// count as an overlap.
		java.util.Arrays.fill(recentTick, Double.NEGATIVE_INFINITY);
		publish();
	}

	// Drops expired particles, compacting the survivors and updating the per-species counters.
	static void tick(double now) {
		int w = 0;
		for (int r = 0; r < count; r++) {
			// The extra tick keeps a slot alive one tick past its drawable lifetime. For example,
			// a sparkle with born 100 and life 10 is removed at now 111, while `write` already
			// stops drawing it at age 10.
			if (now - born[r] >= life[r] + 1.0f) {
				live[kind[r]]--;
				continue;
			}
			// Survivors keep their relative order. The write index never passes the read index, so
			// copying down never overwrites a slot that has not been read yet.
			if (w != r)
				move(r, w);
			w++;
		}
		count = w;
		publish();
	}

	private static void publish() {
		ExplodeVfxStats.liveClouds = live[CLOUD];
		ExplodeVfxStats.liveSparkles = live[SPARKLE];
		ExplodeVfxStats.liveMotes = live[MOTE];
	}

	// A burst with the counts taken from `ExplodeKitMath.burstOf`.
	static void burst(Vec3 center, double boltWidth, double groundY, int colorRgb, double now, Vec3 eye) {
		ExplodeKitMath.Burst scaled = ExplodeKitMath.burstOf(boltWidth);
		// The counts come from `burstOf` unchanged. The 9-argument overload it calls clamps them
		// to zero or more, because this call reaches it through the shard overload.
		burst(center, scaled, scaled.count(), scaled.sparkles(), groundY, colorRgb, now, eye, 0);
	}

	static void burst(Vec3 center, double boltWidth, int cloudCount, int sparkCount, double groundY, int colorRgb,
			double now, Vec3 eye) {
		// At least one cloud is always requested, while the spark count passes through as given.
		burst(center, boltWidth, Math.max(1, cloudCount), sparkCount, groundY, colorRgb, now, eye, 0);
	}

	static void burst(Vec3 center, double boltWidth, int cloudCount, int sparkCount, double groundY, int colorRgb,
			double now, Vec3 eye, int kitMode) {
		burst(center, boltWidth, cloudCount, sparkCount, groundY, colorRgb, now, eye, kitMode, false);
	}

	// Same as above; `shards` makes the burst's sparkles render from the shard sprite set.
	static void burst(Vec3 center, double boltWidth, int cloudCount, int sparkCount, double groundY, int colorRgb,
			double now, Vec3 eye, int kitMode, boolean shards) {
		// This is the single overload that resolves the width to an `ExplodeKitMath.Burst`, and
		// every public burst overload reaches it.
		nextShard = shards;
		try {
			burst(center, ExplodeKitMath.burstOf(boltWidth), Math.max(0, cloudCount), Math.max(0, sparkCount),
					groundY, colorRgb, now, eye, kitMode);
		} finally {
			nextShard = false;
		}
	}

	private static void burst(Vec3 center, ExplodeKitMath.Burst scaled, int cloudCount, int sparkCount,
			double groundY, int colorRgb, double now, Vec3 eye, int kitMode) {
		// Spread, spark speed and cloud size all scale with this width.
		double burstWidth = scaled.size();
		double massGrowthCompensation = 1.0;
		double maxMergeOverlap = 0.0;
		for (int r = 0; r < RECENT; r++) {
			// Entries older than 6 ticks are skipped, and so are entries stamped later than `now`.
			if (now - recentTick[r] > 6.0 || now < recentTick[r])
				continue;
			double dist = Math.sqrt(sq(center.x - recentX[r]) + sq(center.y - recentY[r]) + sq(center.z - recentZ[r]));
			// Overlap is 1 minus the distance over half the sum of the two widths. For example,
			// two bursts of width 4 that are 1 block apart give 1 - 1/4 = 0.75.
			maxMergeOverlap = Math.max(maxMergeOverlap,
					Math.clamp(1.0 - dist / (0.5 * (burstWidth + recentSize[r])), 0.0, 1.0));
		}
		// Overlap with a burst from the last 6 ticks (0..1 by distance) thins both channels
		// and enlarges the remaining clouds.
		recentX[recentNext] = center.x;
		recentY[recentNext] = center.y;
		recentZ[recentNext] = center.z;
		recentSize[recentNext] = burstWidth;
		recentTick[recentNext] = now;
		recentNext = (recentNext + 1) % RECENT;
		// Keeps the requested count so the number of puffs dropped can be added to `puffsSaved`.
		int satelliteCount = cloudCount;
		if (maxMergeOverlap > 0.05) {
			ExplodeVfxStats.mergedBursts++;
			// With overlap 0.75, 20 clouds become round(20 × 0.5875) = 12 and 20 sparks become
			// round(20 × 0.7) = 14. Cloud size grows by 1 + 0.3 × 0.75 = 1.225. A count of zero
			// stays zero, and any other count keeps at least 4.
			cloudCount = cloudCount == 0 ? 0 : Math.max(4,
					(int) Math.round(cloudCount * (1.0 - 0.55 * maxMergeOverlap)));
			sparkCount = sparkCount == 0 ? 0 : Math.max(4,
					(int) Math.round(sparkCount * (1.0 - 0.40 * maxMergeOverlap)));
			massGrowthCompensation *= 1.0 + 0.30 * maxMergeOverlap;
		}
		// Far from the camera, fewer but larger particles.
		double distanceAttenuation = eye == null ? 0.0 : eye.distanceTo(center);
		if (distanceAttenuation > 96.0) {
			// For example, 10 clouds at 100 blocks become max(3, 10/3) = 3, and each is drawn 1.5
			// times wider.
			cloudCount = cloudCount == 0 ? 0 : Math.max(3, cloudCount / 3);
			sparkCount = sparkCount == 0 ? 0 : Math.max(2, sparkCount / 3);
			massGrowthCompensation *= 1.5;
		} else if (distanceAttenuation > 48.0) {
			cloudCount = cloudCount == 0 ? 0 : Math.max(3, cloudCount / 2);
			sparkCount = sparkCount == 0 ? 0 : Math.max(3, sparkCount / 2);
			massGrowthCompensation *= 1.3;
		}
		// Clip to the remaining capacity; clipped clouds are compensated by size.
		int cloudRoom = MAX_CLOUDS - live[CLOUD];
		if (cloudCount > cloudRoom) {
			int admitted = Math.max(0, cloudRoom);
			if (admitted > 0)
				massGrowthCompensation *= Math.sqrt((double) cloudCount / admitted);
			cloudCount = admitted;
		}
		// Sparks that do not fit are dropped without any size compensation.
		sparkCount = Math.min(sparkCount, Math.max(0, MAX_SPARKLES - live[SPARKLE]));
		ExplodeVfxStats.puffsSaved += Math.max(0, satelliteCount - cloudCount);
		// Puffs are spread through the upper half of a sphere (cube-root radius for an
		// even volume, slightly flattened) and kept above the ground.
		for (int r = 0; r < cloudCount; r++) {
			double a = RANDOM.nextDouble() * Math.PI * 2;
			// A uniform unitY gives directions spread evenly over the sphere, and the absolute
			// value further down folds them into the upper half.
			double unitY = RANDOM.nextDouble() * 2.0 - 1.0;
			double radius = burstWidth * 0.5 * Math.cbrt(RANDOM.nextDouble());
			double sqrt = Math.sqrt(1.0 - unitY * unitY);
			double vx = Math.cos(a) * sqrt * radius;
			double vy = Math.abs(unitY) * radius * 0.8;
			double vz = Math.sin(a) * sqrt * radius;
			// Each cloud is between 1.0 and 1.8 times the burst width, multiplied by the
			// compensation built up above.
			double w = burstWidth * (0.5 + 0.4 * RANDOM.nextDouble()) * 2.0 * massGrowthCompensation;
			// The centre is raised to at least 0.32 of the cloud's width above the ground.
			double y = Math.max(center.y + vy, groundY + w * 0.32);
			// Clouds drift outward at 2.5% of their offset per tick, rise 0.02 to 0.04 per tick,
			// start up to 2 ticks late, and are mirrored at random.
			add(CLOUD, center.x + vx, y, center.z + vz, vx * 0.025, 0.02 + 0.02 * RANDOM.nextDouble(), vz * 0.025,
					w, now + RANDOM.nextDouble() * 2.0, 16.0f, 0f, RANDOM.nextBoolean(), colorRgb, kitMode);
		}
		// Sparks: fast tracers in random 3D directions, mostly upward.
		for (int r = 0; r < sparkCount; r++) {
			double a = RANDOM.nextDouble() * Math.PI * 2;
			// Elevation runs from -0.075π to 0.375π radians, so most sparks head upward and some
			// slightly downward.
			double elevation = (RANDOM.nextDouble() * 0.9 - 0.15) * Math.PI / 2.0;
			double sp = burstWidth * (0.08 + 0.10 * RANDOM.nextDouble());
			// Only the random term is scaled. The factor is capped at 2 once the burst width
			// reaches 6.4.
			double wSizeMultiplier = 0.22 + 0.22 * RANDOM.nextDouble()
					* Math.min(2.0, Math.sqrt(burstWidth / 1.6));
			double vx = Math.cos(a) * Math.cos(elevation) * sp;
			double vy = Math.sin(elevation) * sp + 0.05;
			double vz = Math.sin(a) * Math.cos(elevation) * sp;
			// Every spark starts at the centre and at least 0.3 above the ground. Motion comes
			// from the drag formula in `write`.
			add(SPARKLE, center.x, Math.max(center.y, groundY + 0.3), center.z, vx, vy, vz, wSizeMultiplier,
					now + RANDOM.nextDouble() * 3.0, 8 + RANDOM.nextInt(8), 0f, false,
					colorRgb, kitMode);
		}
		publish();
	}

	// Two drifting motes placed along the segment from `from` to `to`.
	static void motes(Vec3 from, Vec3 to, int colorRgb, double animationFrameTime) {
		motes(from, to, colorRgb, animationFrameTime, 0);
	}

	// Same as below; `shard` makes the motes render from the shard sprite set.
	static void motes(Vec3 from, Vec3 to, int colorRgb, double animationFrameTime, int kit, boolean shard) {
		nextShard = shard;
		try {
			motes(from, to, colorRgb, animationFrameTime, kit);
		} finally {
			nextShard = false;
		}
	}

	static void motes(Vec3 from, Vec3 to, int colorRgb, double animationFrameTime, int kit) {
		for (int m = 0; m < 2 && live[MOTE] < MAX_MOTES; m++) {
			// The first mote gets f in [0, 0.5) and the second gets f in [0.5, 1), so one falls in
			// each half of the segment. A mote further along also starts up to f ticks later.
			double f = (m + RANDOM.nextDouble()) / 2.0;
			double theta = RANDOM.nextDouble() * Math.PI * 2;
			double vy = RANDOM.nextDouble() * 2 - 1;
			double cosTheta = Math.sqrt(1 - vy * vy);
			Vec3 at = from.lerp(to, f);
			// The drift is a random direction times 0.025 per tick. The random start frame is
			// stored in frameOffset.
			add(MOTE, at.x, at.y, at.z, Math.cos(theta) * cosTheta * 0.025, vy * 0.025, Math.sin(theta) * cosTheta * 0.025,
					0.09 + RANDOM.nextDouble() * 0.07, animationFrameTime + f, 8 + RANDOM.nextInt(5),
					(float) RANDOM.nextDouble(), false, colorRgb, kit);
		}
		publish();
	}

	/**
	 * Caps are not checked here. Each caller limits its counts against `live` before calling.
	 */
	private static void add(int animation, double x, double y, double z, double vxKinematics, double vyKinematics, double vzKinematics, double w,
			double now, float ticks, float frame, boolean flip, int colorRgb, int kit) {
		if (count == kind.length)
			grow();
		// count++ returns the new slot and grows the live range in one step.
		int liveParticleCount = count++;
		kind[liveParticleCount] = animation;
		ox[liveParticleCount] = (float) x;
		oy[liveParticleCount] = (float) y;
		oz[liveParticleCount] = (float) z;
		vx[liveParticleCount] = (float) vxKinematics;
		vy[liveParticleCount] = (float) vyKinematics;
		vz[liveParticleCount] = (float) vzKinematics;
		width[liveParticleCount] = (float) w;
		born[liveParticleCount] = now;
		life[liveParticleCount] = ticks;
		frameOffset[liveParticleCount] = frame;
		mirror[liveParticleCount] = flip;
		// The alpha byte is dropped, and only the low 24 colour bits are kept.
		rgb[liveParticleCount] = colorRgb & 0xFFFFFF;
		material[liveParticleCount] = kit;
		// Only sparkles and motes can take the shard sprites.
		shard[liveParticleCount] = (animation == SPARKLE || animation == MOTE) && nextShard;
		live[animation]++;
	}

	// Writes all live particles as camera-facing quads built from the right/up basis.
	// Clouds go first, nearest first, until the projected coverage reaches `COVERAGE_CAP`.
	static void write(VertexConsumer consumer, double now, Vec3 camera, float rightX, float rightY, float rightZ, float upX,
			float upY, float upZ, float projScale, float aspect, SpriteSet clouds, SpriteSet sparkles,
			SpriteSet motes, SpriteSet shards) {
		int cloudsDrawn = 0;
		int coverageCut = 0;
		float drawnCoverage = 0.0f;
		if (clouds != null && live[CLOUD] > 0) {
			// The scratch buffers are resized to the current array length whenever they hold fewer
			// than `count` entries.
			if (ichigoOrder.length < count) {
				ichigoOrder = new int[kind.length];
				ichigoKey = new float[kind.length];
			}
			int cloudCount = 0;
			for (int r = 0; r < count; r++) {
				if (kind[r] != CLOUD)
					continue;
				double age = now - born[r];
				// The 16-tick cutoff matches the fixed cloud lifetime set in `burst`.
				if (age < 0 || age >= 16.0)
					continue;
				float dx = (float) (ox[r] + vx[r] * age - camera.x);
				float dy = (float) (oy[r] + vy[r] * age - camera.y);
				float dz = (float) (oz[r] + vz[r] * age - camera.z);
				ichigoOrder[cloudCount] = r;
				// The squared distance serves as the sort key. The square root is taken only when
				// a cloud is actually considered for drawing.
				ichigoKey[cloudCount] = dx * dx + dy * dy + dz * dz;
				cloudCount++;
			}
			sortByKey(cloudCount);
			for (int cloudOrder = 0; cloudOrder < cloudCount; cloudOrder++) {
				int r = ichigoOrder[cloudOrder];
				double age = now - born[r];
				float nearestDistance = (float) Math.sqrt(ichigoKey[cloudOrder]);
				float renderRadius = width[r] * 0.5f;
				// Clouds are sorted nearest first, so the cut drops the farthest ones. Those are
				// still counted in `coverageCulledClouds`.
				if (drawnCoverage >= COVERAGE_CAP) {
					coverageCut++;
					continue;
				}
				// The distance is floored at a quarter of the cloud's width, which keeps the ratio
				// bounded when the camera is inside or very close to a cloud.
				float angular = renderRadius * projScale / Math.max(nearestDistance, renderRadius * 0.5f);
				// Each cloud adds at most 1 to the total, and the aspect is floored at 0.1.
				float circleCoverage = Math.min(1.0f, angular * angular / Math.max(0.1f, aspect));
				drawnCoverage += circleCoverage;
				// The frame advances every 2 ticks, giving 8 frames (0 to 7) over the 16-tick
				// life.
				int frame = Math.min(7, (int) Math.floor(age / 2.0));
				quad(consumer, clouds.get(frame, 7), ox[r] + vx[r] * age - camera.x, oy[r] + vy[r] * age - camera.y,
						oz[r] + vz[r] * age - camera.z, renderRadius, mirror[r],
						rightX, rightY, rightZ, upX, upY, upZ, rgb[r], GLOW[CLOUD], material[r]);
				cloudsDrawn++;
			}
		}
		// Sparkles and motes are drawn after the clouds, in slot order, with no distance sorting
		// or coverage limit.
		for (int r = 0; r < count; r++) {
			int animation = kind[r];
			if (animation == CLOUD)
				continue;
			double age = now - born[r];
			if (age < 0 || age >= life[r])
				continue;
			if (animation == SPARKLE) {
				SpriteSet sprites = shard[r]
						? shards
						: sparkles;
				if (sprites == null)
					continue;
				// Integrated exponential drag: the spark slows down and settles.
				double drag = (1 - Math.pow(0.86, age)) / 0.14;
				// Shard sparkles step through their 4 frames once over the lifetime; plain ones cycle.
				int frame = shard[r]
						? Math.min(3, (int) Math.floor(age / life[r] * 4))
						: (int) Math.floor(age / 2) % 4;
				// The y position subtracts 0.004 × age², a gravity-like sag that keeps growing
				// after the drag has settled.
				quad(consumer, sprites.get(frame, 3), ox[r] + vx[r] * drag - camera.x,
						oy[r] + vy[r] * drag - 0.004 * age * age - camera.y, oz[r] + vz[r] * drag - camera.z,
						width[r] * 0.5f, false, rightX, rightY, rightZ, upX, upY, upZ, rgb[r],
						GLOW[SPARKLE], material[r]);
			} else {
				SpriteSet sprites = shard[r]
						? shards
						: motes;
				if (sprites == null)
					continue;
				int frame = shard[r]
						? Math.min(3, (int) Math.floor(age / life[r] * 4))
						: Math.min(7, (int) Math.floor(age / life[r] * 8 + frameOffset[r]));
				quad(consumer, shard[r] ? sprites.get(frame, 3) : sprites.get(frame, 7), ox[r] + vx[r] * age - camera.x,
						oy[r] + vy[r] * age - camera.y, oz[r] + vz[r] * age - camera.z,
						width[r] * 0.5f, false, rightX, rightY, rightZ, upX, upY, upZ, rgb[r],
						GLOW[MOTE], material[r]);
			}
		}
		ExplodeVfxStats.drawnClouds = cloudsDrawn;
		ExplodeVfxStats.coverageCulledClouds = coverageCut;
		ExplodeVfxStats.cloudCoverage = drawnCoverage;
	}

	private static void quad(VertexConsumer consumer, TextureAtlasSprite sprite, double x, double y, double z,
			float renderRadius, boolean mirror, float rx, float ry, float rz, float ux,
			float uy, float uz, int colorRgb, float glowLevel, int kit) {
		// Mirroring swaps the horizontal texture edges, and the quad itself keeps the same corner
		// layout.
		float u0 = mirror ? sprite.getU1() : sprite.getU0();
		float u1 = mirror ? sprite.getU0() : sprite.getU1();
		float v0 = sprite.getV0();
		float v1 = sprite.getV1();
		int r = ExplodeVfxBatch.vertexColor(colorRgb, glowLevel);
		float cX = (float) x;
		float cY = (float) y;
		float cZ = (float) z;
		// The corners go top-left, bottom-left, bottom-right, top-right, built from the right and
		// up vectors scaled by the radius. Positions are relative to the camera.
		vertex(consumer, cX + (-rx + ux) * renderRadius, cY + (-ry + uy) * renderRadius,
				cZ + (-rz + uz) * renderRadius, u0, v0, r, kit);
		vertex(consumer, cX + (-rx - ux) * renderRadius, cY + (-ry - uy) * renderRadius,
				cZ + (-rz - uz) * renderRadius, u0, v1, r, kit);
		vertex(consumer, cX + (rx - ux) * renderRadius, cY + (ry - uy) * renderRadius,
				cZ + (rz - uz) * renderRadius, u1, v1, r, kit);
		vertex(consumer, cX + (rx + ux) * renderRadius, cY + (ry + uy) * renderRadius,
				cZ + (rz + uz) * renderRadius, u1, v0, r, kit);
	}

	// Reusable scratch buffers for sorting clouds by squared camera distance.
	private static int[] ichigoOrder = new int[256];
	private static float[] ichigoKey = new float[256];

	// Shell sort of the first `cloudCount` entries by ascending key.
	private static void sortByKey(int cloudCount) {
		// Gaps halve down to 1, and the final gap-1 pass is an insertion sort. A count of 0 or 1
		// runs no passes. Entries with equal distances may be reordered.
		for (int gap = cloudCount / 2; gap > 0; gap /= 2)
			for (int i = gap; i < cloudCount; i++) {
				int index = ichigoOrder[i];
				float distance = ichigoKey[i];
				int j = i;
				for (; j >= gap && ichigoKey[j - gap] > distance; j -= gap) {
					ichigoOrder[j] = ichigoOrder[j - gap];
					ichigoKey[j] = ichigoKey[j - gap];
				}
				ichigoOrder[j] = index;
				ichigoKey[j] = distance;
			}
	}

	private static void vertex(VertexConsumer consumer, float x, float y, float z, float u, float v, int rgbColor, int kit) {
		// The material mode travels in the second UV coordinate.
		consumer.addVertex(x, y, z).setUv(u, v).setColor(rgbColor).setUv2(kit, 0);
	}

	// Copies every per-slot field from slot `from` to slot `to`.
	private static void move(int from, int to) {
		// This copies the slot only. It does not change `live` or `count`; `tick` maintains both.
		kind[to] = kind[from];
		ox[to] = ox[from];
		oy[to] = oy[from];
		oz[to] = oz[from];
		vx[to] = vx[from];
		vy[to] = vy[from];
		vz[to] = vz[from];
		width[to] = width[from];
		born[to] = born[from];
		life[to] = life[from];
		frameOffset[to] = frameOffset[from];
		mirror[to] = mirror[from];
		rgb[to] = rgb[from];
		material[to] = material[from];
		shard[to] = shard[from];
	}

	private static void grow() {
		// Doubling means the capacity reached stays allocated until the class is unloaded. `clear`
		// and `tick` only reset `count`.
		int grown = kind.length * 2;
		kind = Arrays.copyOf(kind, grown);
		ox = Arrays.copyOf(ox, grown);
		oy = Arrays.copyOf(oy, grown);
		oz = Arrays.copyOf(oz, grown);
		vx = Arrays.copyOf(vx, grown);
		vy = Arrays.copyOf(vy, grown);
		vz = Arrays.copyOf(vz, grown);
		width = Arrays.copyOf(width, grown);
		born = Arrays.copyOf(born, grown);
		life = Arrays.copyOf(life, grown);
		frameOffset = Arrays.copyOf(frameOffset, grown);
		mirror = Arrays.copyOf(mirror, grown);
		rgb = Arrays.copyOf(rgb, grown);
		material = Arrays.copyOf(material, grown);
		shard = Arrays.copyOf(shard, grown);
	}

	private static double sq(double v) {
		return v * v;
	}
}
