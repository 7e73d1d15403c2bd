package net.mcreator.bleachcraft.worldgen.hueco.ruins;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Places one standalone ruin against the generated terrain. Structure kinds
 * are skipped here, as are ruins too close to the world origin and, for
 * trough ruins, spots that do not sit below their surroundings.
 */
public final class HuecoDecorFeature extends Feature<HuecoDecorFeature.Config> {

	public record Config(HuecoRuinKind kind, boolean trough) implements FeatureConfiguration {
		public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
			HuecoRuinKind.CODEC.fieldOf("kind").forGetter(Config::kind),
			Codec.BOOL.optionalFieldOf("trough", false).forGetter(Config::trough)
		).apply(i, Config::new));
	}

	/** Radius around the world origin kept free of ruins, before the ruin's own radius. */
	static final int RESERVE = 650;
	/** How far from the origin the trough test samples the ground. */
	static final int TROUGH_REACH = 8;

	public HuecoDecorFeature() {
		super(Config.CODEC);
	}

	@Override
	public boolean place(FeaturePlaceContext<Config> context) {
		Config cfg = context.config();
		// Structure kinds are placed elsewhere and always return false here.
		if (cfg.kind().structure) return false;

		WorldGenLevel level = context.level();
		int x = context.origin().getX();
		int z = context.origin().getZ();

		// The reserve grows with the ruin: SHARDS, with radius 11, is skipped within 661 blocks of
		// the origin.
		if (Math.hypot(x, z) < RESERVE + cfg.kind().radius) return false;

		// The worldgen heightmap is used while it is primed, and the final one otherwise.
		Heightmap.Types surface = level.getChunk(context.origin()).hasPrimedHeightmap(Heightmap.Types.OCEAN_FLOOR_WG)
			? Heightmap.Types.OCEAN_FLOOR_WG : Heightmap.Types.OCEAN_FLOOR;
		// Ground heights are cached per column.
		Long2IntOpenHashMap cache = new Long2IntOpenHashMap();
		// The key packs x and z the same way as the canvas column key.
		HuecoBuildCanvas.Heights ground = (px, pz) -> cache.computeIfAbsent(
			((long) px << 32) ^ (pz & 0xFFFFFFFFL),
			k -> level.getHeight(surface, px, pz) - 1);

		if (cfg.trough()) {
			int h = ground.at(x, z);
			int sum = 0;
			for (int[] d : new int[][]{ { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } })
				sum += ground.at(x + d[0] * TROUGH_REACH, z + d[1] * TROUGH_REACH);
			// The centre must lie at least 1 block below the mean of four samples 8 blocks away.
			// Samples 70, 70, 72 and 72 give a mean of 71, so h must be 70 or less.
			if (h > sum / 4.0 - 1.0) return false;
		}

		long seed = context.random().nextLong();
		// The same heights serve as both plan and ground here.
		HuecoBuildCanvas canvas = new HuecoBuildCanvas(ground, ground, seed);
		HuecoRuinBuilders.build(cfg.kind(), canvas, x, z, seed);

		int cx = SectionPos.blockToSectionCoord(x);
		int cz = SectionPos.blockToSectionCoord(z);
		// The window is the origin chunk and its eight neighbours at full height. For example, cx
		// 2 gives x 16 to 63.
		BoundingBox window = new BoundingBox(
			(cx - 1) << 4, level.getMinY(), (cz - 1) << 4,
			((cx + 2) << 4) - 1, level.getMaxY(), ((cz + 2) << 4) - 1);
		HuecoRuinPiece.write(level, canvas, window);
		// The feature reports true when anything was buffered, whatever the window kept.
		return canvas.size() > 0;
	}
}
