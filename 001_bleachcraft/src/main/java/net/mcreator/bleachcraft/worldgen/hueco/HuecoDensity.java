/*
 * Supplies a density function that, in "terrain" mode, carves chambers and descent routes from
 * HuecoLayout into an input density and, in "biome_depth" mode, returns 0, 1 or 2 as a depth
 * signal. Each compute call resolves a per-block Column. That column is built from the regions
 * whose chambers or routes overlap the block's chunk, and regions come from 2048-block cells
 * seeded from the noise. All derived data lives in a per-thread cache that is wiped whenever the
 * bound noise instance changes.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;

public record HuecoDensity(DensityFunction.NoiseHolder noise, DensityFunction surface, DensityFunction roofSurface,
                           DensityFunction input, String mode) implements DensityFunction {

	public static final MapCodec<HuecoDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			DensityFunction.NoiseHolder.CODEC.fieldOf("noise").forGetter(HuecoDensity::noise),
			DensityFunction.CODEC.fieldOf("surface").forGetter(HuecoDensity::surface),
			DensityFunction.CODEC.fieldOf("roof_surface").forGetter(HuecoDensity::roofSurface),
			DensityFunction.CODEC.fieldOf("input").forGetter(HuecoDensity::input),
			Codec.STRING.fieldOf("mode").forGetter(HuecoDensity::mode)).apply(instance, HuecoDensity::new));
	private static final KeyDispatchDataCodec<HuecoDensity> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);
	/**
	 * One cache per thread, so worker threads never share the unsynchronized LRU maps below.
	 */
	private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);

	/**
	 * Rejects any mode other than the two that compute, minValue and maxValue branch on.
	 */
	public HuecoDensity {
		if (!mode.equals("terrain") && !mode.equals("biome_depth"))
			throw new IllegalArgumentException("Unknown Hueco density mode");
	}

	public long layoutSeed() {
		return cache().seed;
	}

	/**
	 * The noise is compared by identity, so a copy made by mapChildren with a new noise clears
	 * every map and recomputes the seed before its first use.
	 */
	private Cache cache() {
		Cache cache = CACHE.get();
		if (!cache.bound || cache.noise != noise.noise()) {
			cache.bound = true;
			cache.noise = noise.noise();
			cache.regions.clear();
			cache.chunks.clear();
			cache.neighbors.clear();
			cache.heights.clear();
			cache.roofHeights.clear();
			cache.lastColumn = null;
			// The layout seed comes from two fixed noise samples, so it depends only on the noise
			// instance and not on any query position.
			cache.seed = HuecoLayout.mix(Double.doubleToLongBits(noise.getValue(17.0, 9.0, 31.0)) ^ Long.rotateLeft(Double.doubleToLongBits(noise.getValue(-61.0, 27.0, 13.0)), 23));
		}
		return cache;
	}

	public int surfaceAt(int x, int z) {
		// Surface heights are sampled once per block column at y 0 and floored, then served from
		// the cache until evicted.
		return cache().heights.computeIfAbsent(pack(x, z), k -> (int)Math.floor(surface.compute(new SinglePointContext(x, 0, z)))).intValue();
	}

	public HuecoLayout.Region region(int cx, int cz) {
		Cache cache = cache();
		long key = pack(cx, cz);
		// Keys are cell coordinates, not block coordinates; neighbors passes 2048-block cells.
		return cache.regions.computeIfAbsent(key, k -> HuecoLayout.region(layoutSeed(), cx, cz, this::surfaceAt));
	}

	public HuecoLayout.Column column(int x, int z) {
		Cache cache = cache();
		long key = pack(x, z), chunkKey = pack(x >> 4, z >> 4);
		// Consecutive queries for the same x and z, as when compute walks up one column, return
		// the last column without touching the maps.
		if (cache.lastColumn != null && key == cache.lastKey)
			return cache.lastColumn;
		// Slot in the chunk array, row-major by z: for x 18 and z -1 this is 15 * 16 + 2 = 242.
		int index = (z & 15) * 16 + (x & 15);
		// The chunk origin is passed so intersecting tests the whole 16 by 16 footprint once per
		// chunk.
		ChunkColumns chunk = cache.chunks.computeIfAbsent(chunkKey, k -> new ChunkColumns(intersecting(x & ~15, z & ~15)));
		HuecoLayout.Column column = chunk.columns[index];
		if (column == null) {
			// Chunks that no region touches skip both surface samples and share the EMPTY column.
			if (chunk.regions.isEmpty()) {
				column = HuecoLayout.Column.EMPTY;
			} else {
				double roofSurfaceY = cache.roofHeights.computeIfAbsent(pack(x, z), k -> roofSurface.compute(new SinglePointContext(x, 0, z))).doubleValue();
				column = HuecoLayout.column(x, z, roofSurfaceY, surfaceAt(x, z), chunk.regions);
			}
			chunk.columns[index] = column;
		}
		cache.lastKey = key;
		cache.lastColumn = column;
		return column;
	}

	private List<HuecoLayout.Region> neighbors(int x, int z) {
		// Groups queries into 2048-block cells and keeps the 3 by 3 ring of surrounding regions
		// that have at least one chamber.
		int cx = Math.floorDiv(x, 2048), cz = Math.floorDiv(z, 2048);
		return cache().neighbors.computeIfAbsent(pack(cx, cz), k -> {
			var result = new ArrayList<HuecoLayout.Region>(9);
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					HuecoLayout.Region region = region(cx + dx, cz + dz);
					if (!region.chambers().isEmpty())
						result.add(region);
				}
			}
			return List.copyOf(result);
		});
	}

	private List<HuecoLayout.Region> intersecting(int x, int z) {
		var result = new ArrayList<HuecoLayout.Region>();
		for (HuecoLayout.Region region : neighbors(x, z)) {
			boolean hit = false;
			for (HuecoLayout.Chamber chamber : region.chambers()) {
				// Chamber bounds are widened by 15 percent on each axis before the overlap test
				// against the chunk span x to x + 15.
				if (x + 15 >= chamber.x() - chamber.radiusX() * 1.15 && x <= chamber.x() + chamber.radiusX() * 1.15
						&& z + 15 >= chamber.z() - chamber.radiusZ() * 1.15 && z <= chamber.z() + chamber.radiusZ() * 1.15) {
					hit = true;
					break;
				}
			}
			// Tests consecutive descent points as segments, padding each segment's bounding box by
			// 40 blocks, and stops at the first hit.
			for (int i = 1; !hit && i < region.descent().size(); i++) {
				HuecoLayout.Point a = region.descent().get(i - 1), b = region.descent().get(i);
				hit = x + 15 >= Math.min(a.x(), b.x()) - 40.0 && x <= Math.max(a.x(), b.x()) + 40.0
					&& z + 15 >= Math.min(a.z(), b.z()) - 40.0 && z <= Math.max(a.z(), b.z()) + 40.0;
			}
			if (hit)
				result.add(region);
		}
		return List.copyOf(result);
	}

	public boolean nearRoute(int x, int z, double radius) {
		for (HuecoLayout.Region region : neighbors(x, z)) {
			var route = region.descent();
			for (int i = 1; i < route.size(); i++) {
				HuecoLayout.Point a = route.get(i - 1), b = route.get(i);
				double dx = b.x() - a.x(), dz = b.z() - a.z();
				// Projects the point onto segment a-b with t clamped to the segment, then measures
				// the remaining distance; a point is near when that distance is under radius + 4.
				double t = Math.clamp(((x - a.x()) * dx + (z - a.z()) * dz) / (dx * dx + dz * dz), 0.0, 1.0);
				if (Math.hypot(x - a.x() - dx * t, z - a.z() - dz * t) < radius + 4.0)
					return true;
			}
		}
		return false;
	}

	@Override
	public double compute(DensityFunction.FunctionContext context) {
		int y = context.blockY();
		// Terrain at or below y -41 is solid regardless of the input.
		if (mode.equals("terrain") && y <= -41)
			return 1.0;
		// Outside -40 to 290 nothing is carved: biome_depth reports 0, and terrain, which only
		// reaches here above 290, passes the input through.
		if (y > 290 || y < -40)
			return mode.equals("biome_depth") ? 0.0 : input.compute(context);
		HuecoLayout.Column column = column(context.blockX(), context.blockZ());
		if (mode.equals("biome_depth")) {
			if (column.forest(y))
				return 1.0;
			// More than 24 blocks below the sampled surface, an input above 0.12 marks deep ground
			// with 2.
			return y < surfaceAt(context.blockX(), context.blockZ()) - 24 && input.compute(context) > 0.12 ? 2.0 : 0.0;
		}
		if (column.route()) {
			// A route column gets a four-block solid floor from routeFloor - 3 up to routeFloor
			// and open air above it up to routeRoof.
			if (y <= column.routeFloor() && y >= column.routeFloor() - 3.0)
				return 1.0;
			if (y > column.routeFloor() && y <= column.routeRoof())
				return -1.0;
		}
		if (column.protects(y))
			return 1.0;
		double value = input.compute(context);
		// Inside a chamber both differences are negative, which pulls density down: with floor 60,
		// roof 100 and y 80 the bound is max(-20, -20) / 20 = -1. Outside the chamber the bound is
		// positive and only caps the input.
		if (column.roof() > column.floor())
			value = Math.min(value, Math.max(column.floor() - y, y - column.roof()) / 20.0);
		// Cut bands use the same test with a divisor of 10, so density falls twice as fast per
		// block.
		if (column.cutRoof() > column.cutFloor())
			value = Math.min(value, Math.max(column.cutFloor() - y, y - column.cutRoof()) / 10.0);
		return value;
	}

	@Override
	public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
		provider.fillAllDirectly(array, this);
	}

	@Override
	public DensityFunction mapChildren(DensityFunction.Visitor visitor) {
		// The rebuilt instance carries the visited noise, which triggers the reset in cache() on
		// its first query.
		return new HuecoDensity(visitor.visitNoise(noise), surface.mapAll(visitor), roofSurface.mapAll(visitor), input.mapAll(visitor), mode);
	}

	@Override
	public double minValue() {
		// biome_depth output stays within 0 to 2; terrain widens the input's bounds to at least
		// -32 below and 1 above.
		return mode.equals("biome_depth") ? 0.0 : Math.min(-32.0, input.minValue());
	}

	@Override
	public double maxValue() {
		return mode.equals("biome_depth") ? 2.0 : Math.max(1.0, input.maxValue());
	}

	@Override
	public KeyDispatchDataCodec<? extends DensityFunction> codec() {
		return CODEC;
	}

	/**
	 * Callers must handle null, which is returned when the depth function is not a HuecoDensity
	 * and the state is not a HuecoLayoutAccess.
	 */
	public static HuecoDensity from(RandomState state) {
		if (state.router().depth() instanceof HuecoDensity density)
			return density;
		// Otherwise fall back to the layout attached to the random state, if any.
		return state instanceof HuecoLayoutAccess access ? access.bleachcraft$getHuecoLayout() : null;
	}

	private static long pack(int x, int z) {
		// Puts x in the high 32 bits and z in the low 32, masked so a negative z cannot set high
		// bits; pack(1, -1) is 0x00000001FFFFFFFF.
		return (long)x << 32 ^ (long)z & 4294967295L;
	}

	private static <V> Map<Long, V> bounded(int size) {
		// Access-ordered map that drops the least recently used entry once it holds more than size
		// entries.
		return new LinkedHashMap<>(size, 0.75F, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Long, V> entry) {
				return size() > size;
			}
		};
	}

	/**
	 * lastKey and lastColumn form a one-entry front cache for column; noise records the instance
	 * the maps were built for.
	 */
	private static final class Cache {
		Object noise;
		boolean bound;
		long seed, lastKey;
		HuecoLayout.Column lastColumn;
		final Map<Long, HuecoLayout.Region> regions = bounded(64);
		final Map<Long, List<HuecoLayout.Region>> neighbors = bounded(32);
		final Map<Long, Integer> heights = bounded(16_384);
		final Map<Long, Double> roofHeights = bounded(16_384);
		final Map<Long, ChunkColumns> chunks = bounded(64);
	}

	private static final class ChunkColumns {
		final List<HuecoLayout.Region> regions;
		/**
		 * One slot per block in the chunk, filled lazily by column; null means not yet computed.
		 */
		final HuecoLayout.Column[] columns = new HuecoLayout.Column[256];

		ChunkColumns(List<HuecoLayout.Region> regions) {
			this.regions = regions;
		}
	}
}
