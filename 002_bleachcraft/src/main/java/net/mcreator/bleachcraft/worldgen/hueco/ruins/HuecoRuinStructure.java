package net.mcreator.bleachcraft.worldgen.hueco.ruins;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.mcreator.bleachcraft.worldgen.hueco.HuecoDensity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * A Hueco Mundo ruin. The stub is placed at the centre of the chunk if distance, chance, route
 * clearance, relief and biome checks all pass, and consists of a single {@link HuecoRuinPiece}.
 */
public final class HuecoRuinStructure extends Structure {
	public static final MapCodec<HuecoRuinStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			settingsCodec(instance),
			HuecoRuinKind.CODEC.fieldOf("kind").forGetter(s -> s.kind),
			Codec.floatRange(0.0F, 1.0F).optionalFieldOf("chance", 1.0F).forGetter(s -> s.chance),
			Codec.INT.optionalFieldOf("min_distance", 650).forGetter(s -> s.minDistance),
			Codec.INT.optionalFieldOf("max_distance", 0).forGetter(s -> s.maxDistance)
		).apply(instance, HuecoRuinStructure::new));

	/** Plan-grid cell spacing. */
	static final int STEP = 8;

	/** Extra clearance, beyond the ruin radius, kept from a route. */
	private static final int ROUTE_MARGIN = 24;

	private final HuecoRuinKind kind;
	private final float chance;
	private final int minDistance;
	private final int maxDistance;

	public HuecoRuinStructure(StructureSettings settings, HuecoRuinKind kind, float chance, int minDistance, int maxDistance) {
		super(settings);
		// Kinds not marked as structures are rejected here rather than at placement.
		if (!kind.structure) {
			throw new IllegalArgumentException("Hueco ruin structure: " + kind.getSerializedName() + " is a decor feature");
		}
		this.kind = kind;
		this.chance = chance;
		this.minDistance = minDistance;
		this.maxDistance = maxDistance;
	}

	@Override
	public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		int x = context.chunkPos().getMiddleBlockX();
		int z = context.chunkPos().getMiddleBlockZ();
		int radius = this.kind.radius;

		// The distance is measured from the world origin. The radius is added so the whole
		// footprint stays beyond min_distance, and a max_distance of 0 means no upper limit.
		double dist = Math.hypot(x, z);
		if (dist < this.minDistance + radius || (this.maxDistance > 0 && dist > this.maxDistance)) {
			return Optional.empty();
		}
		// At chance 1 no float is drawn, so the seed drawn below comes from an earlier point in
		// the random stream.
		if (this.chance < 1.0F && context.random().nextFloat() >= this.chance) {
			return Optional.empty();
		}

		RandomState randomState = context.randomState();
		// Without a Hueco layout there is no ruin.
		HuecoDensity layout = HuecoDensity.from(randomState);
		if (layout == null || layout.nearRoute(x, z, radius + ROUTE_MARGIN)) {
			return Optional.empty();
		}

		ChunkGenerator generator = context.chunkGenerator();
		LevelHeightAccessor heights = context.heightAccessor();

		// Surface height of a column as the generator computes it.
		HuecoBuildCanvas.Heights base = (px, pz) -> generator.getBaseHeight(px, pz, Heightmap.Types.OCEAN_FLOOR_WG, heights,
				randomState) - 1;

		int centre = base.at(x, z);
		int lo = centre;
		int hi = centre;
		// Quick relief check on four probes at 0.6 of the radius.
		int near = (int) Math.round(radius * 0.6);
		for (int[] off : new int[][] {{near, 0}, {-near, 0}, {0, near}, {0, -near}}) {
			int h = base.at(x + off[0], z + off[1]);
			lo = Math.min(lo, h);
			hi = Math.max(hi, h);
		}
		if (hi - lo > this.kind.maxRelief) {
			return Optional.empty();
		}

		// The centre and four diagonal points of the footprint must all lie in a valid biome.
		int edge = (int) Math.round(radius * 0.7);
		for (int[] off : new int[][] {{0, 0}, {edge, edge}, {-edge, edge}, {edge, -edge}, {-edge, -edge}}) {
			int bx = x + off[0];
			int bz = z + off[1];
			// All five points are sampled at the centre's height, not at their own surface.
			Holder<Biome> biome = context.biomeSource().getNoiseBiome(QuartPos.fromBlock(bx), QuartPos.fromBlock(centre),
					QuartPos.fromBlock(bz), randomState.sampler());
			if (!context.validBiome().test(biome)) {
				return Optional.empty();
			}
		}

		// Coarse plan grid covering the footprint; its centre cell takes the centre height.
		int half = (radius + STEP - 1) / STEP;
		int n = half * 2 + 1;
		int gx0 = x - half * STEP;
		int gz0 = z - half * STEP;
		int[] grid = new int[n * n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				int px = gx0 + i * STEP;
				int pz = gz0 + j * STEP;
				// The centre cell reuses the centre sample instead of querying the generator
				// again.
				grid[i * n + j] = (i == half && j == half) ? centre : base.at(px, pz);
			}
		}
		hi = centre;
		lo = centre;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				// Relief is rechecked on the grid points within 0.6 of the radius, since the four
				// probes can miss a slope between them.
				if (Math.hypot((i - half) * STEP, (j - half) * STEP) <= radius * 0.6) {
					lo = Math.min(lo, grid[i * n + j]);
					hi = Math.max(hi, grid[i * n + j]);
				}
			}
		}
		if (hi - lo > this.kind.maxRelief) {
			return Optional.empty();
		}

		// The seed is drawn only after every check passes, and is passed to the piece so its build
		// is reproducible.
		long seed = context.random().nextLong();
		HuecoRuinPiece piece = new HuecoRuinPiece(this.kind, x, z, seed, gx0, gz0, STEP, n, grid);
		// The stub sits one block above the centre surface block.
		return Optional.of(new GenerationStub(new BlockPos(x, centre + 1, z), builder -> builder.addPiece(piece)));
	}

	@Override
	public StructureType<?> type() {
		return BleachWorldgen.HUECO_RUIN.get();
	}
}
