/*
 * Builds one grid cell's column of a city during world generation. The first constructor sizes the
 * piece's box from the cell corner and its highest layer, and the tag constructor reads back the
 * cell indices and mask that addAdditionalSaveData writes. postProcess hands place the box of the
 * chunk being generated, so each chunk writes only its share of the column. place clears natural
 * blocks above the floor inside the footprint, then writes each layer's section blocks,
 * block-entity data and entities, skipping anything outside the box.
 */
package net.mcreator.bleachcraft.worldgen.city;

import com.mojang.logging.LogUtils;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * One cell column of a sparse-section city: places the column's occupied sections
 * clipped to the chunk being generated, after clearing natural blocks above the
 * floor where the city lies.
 */
public abstract class OriginCityPiece extends StructurePiece {
	/**
	 * Receives the problems collected while block entities and entities are loaded from section
	 * NBT.
	 */
	private static final Logger LOGGER = LogUtils.getLogger();

	/** Height above the floor top that is cleared of natural blocks. */
	public static final int CLEAR_HEIGHT = 40;

	private final OriginCity city;
	private final int gx;
	private final int gz;
	/**
	 * Layer mask: tested per layer with OriginCity.hasLayer and passed to topLayer to size the
	 * box.
	 */
	private final int mask;

	protected OriginCityPiece(StructurePieceType type, OriginCity city, int gx, int gz, int mask) {
		// The box is computed statically because the super constructor needs it before the fields
		// are set.
		super(type, 0, box(city, gx, gz, mask));
		this.city = city;
		this.gx = gx;
		this.gz = gz;
		this.mask = mask;
	}

	/**
	 * Keys missing from the tag fall back to 0.
	 */
	protected OriginCityPiece(StructurePieceType type, OriginCity city, CompoundTag tag) {
		super(type, tag);
		this.city = city;
		this.gx = tag.getIntOr("GX", 0);
		this.gz = tag.getIntOr("GZ", 0);
		this.mask = tag.getIntOr("Mask", 0);
	}

	private static BoundingBox box(OriginCity city, int gx, int gz, int mask) {
		int x = city.cellMinX(gx);
		int z = city.cellMinZ(gz);
		int top = Math.max(city.topLayer(mask), 0);
		// The box reaches the higher of the top layer's last block and the clearing ceiling, so
		// clearing is never cut off. With base 76 and floor top 91: top layer 2 gives 76 + 3*48 -
		// 1 = 219 against 131, so 219. Top layer 0 gives 123, so 131.
		int maxY = Math.max(city.baseY() + (top + 1) * 48 - 1, city.floorTopY() + CLEAR_HEIGHT);
		return new BoundingBox(x, city.baseY(), z, x + 48 - 1, maxY, z + 48 - 1);
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		// These keys must match those read by the tag constructor.
		tag.putInt("GX", this.gx);
		tag.putInt("GZ", this.gz);
		tag.putInt("Mask", this.mask);
	}

	@Override
	public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
			BoundingBox chunkBB, ChunkPos chunkPos, BlockPos referencePos) {
		place(level, this.city, this.gx, this.gz, this.mask, chunkBB, 2);
	}

	/**
	 * Emits one column's occupied sections (clipped to the box) after clearing natural
	 * blocks above the floor. Returns the number of blocks written.
	 */
	public static int place(WorldGenLevel level, OriginCity city, int gx, int gz, int mask, BoundingBox box, int flags) {
		int x0 = city.cellMinX(gx);
		int z0 = city.cellMinZ(gz);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Clearing runs first so it cannot turn placed city blocks that count as natural back into
		// air.
		clearNatural(level, city, box, x0, z0, pos, flags);
		HolderLookup<Block> lookup = level.holderLookup(Registries.BLOCK);
		int written = 0;
		try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(LOGGER)) {
			for (int gy = 0; gy < city.layers(); gy++) {
				if (!OriginCity.hasLayer(mask, gy)) continue;
				int y0 = city.baseY() + gy * 48;
				// Layer gy spans y0 to y0 + 47. A layer missing the box vertically is skipped
				// before its section is fetched.
				if (y0 > box.maxY() || y0 + 48 - 1 < box.minY()) continue;
				OriginCity.Section section = city.section(gx, gy, gz, lookup);
				if (section == null) continue;
				for (int i = 0; i < section.positions().length; i++) {
					pos.set(x0 + section.x(i), y0 + section.y(i), z0 + section.z(i));
					if (!box.isInside(pos)) continue;
					// states()[i] indexes the palette. Block-entity data, keyed by positions()[i],
					// is applied only when setBlock reports a write.
					if (level.setBlock(pos, section.palette()[section.states()[i]], flags)) {
						written++;
						CompoundTag nbt = section.blockEntities().get(section.positions()[i]);
						if (nbt != null) {
							BlockEntity blockEntity = level.getBlockEntity(pos);
							if (blockEntity != null) blockEntity.loadWithComponents(TagValueInput.create(reporter.forChild(blockEntity.problemPath()), level.registryAccess(), nbt));
						}
					}
				}
				for (CompoundTag entry : section.entities()) {
					ListTag local = entry.getListOrEmpty("pos");
					// "pos" is an offset from the section's corner. Missing components count as 0.
					Vec3 at = new Vec3(x0 + local.getDoubleOr(0, 0.0), y0 + local.getDoubleOr(1, 0.0), z0 + local.getDoubleOr(2, 0.0));
					// The entity is spawned only by the chunk whose box holds its block.
					if (!box.isInside(BlockPos.containing(at))) continue;
					entry.getCompound("nbt").ifPresent(original -> {
						// Changes go to a copy, so the section's own tag keeps its local pos and
						// UUID.
						CompoundTag tag = original.copy();
						ListTag posTag = new ListTag();
						posTag.add(DoubleTag.valueOf(at.x));
						posTag.add(DoubleTag.valueOf(at.y));
						posTag.add(DoubleTag.valueOf(at.z));
						tag.put("Pos", posTag);
						// Without the stored UUID, each spawn gets a fresh id instead of repeating
						// the stored one.
						tag.remove("UUID");
						create(reporter, level, tag).ifPresent(entity -> {
							entity.snapTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
							level.addFreshEntityWithPassengers(entity);
						});
					});
				}
			}
		}
		return written;
	}

	private static void clearNatural(WorldGenLevel level, OriginCity city, BoundingBox box, int x0, int z0, BlockPos.MutableBlockPos pos, int flags) {
		// Y runs from one above the floor top to CLEAR_HEIGHT above it, clipped to the box. Floor
		// top 91 gives 92 to 131.
		int minY = Math.max(city.floorTopY() + 1, box.minY());
		int maxY = Math.min(city.floorTopY() + CLEAR_HEIGHT, box.maxY());
		for (int x = Math.max(x0, box.minX()); x <= Math.min(x0 + 48 - 1, box.maxX()); x++) {
			for (int z = Math.max(z0, box.minZ()); z <= Math.min(z0 + 48 - 1, box.maxZ()); z++) {
				// Only columns inside the footprint, where past is negative, are cleared.
				if (city.past(x, z) >= 0.0) continue;
				for (int y = minY; y <= maxY; y++) {
					if (city.natural(level.getBlockState(pos.set(x, y, z)))) {
						level.setBlock(pos, Blocks.AIR.defaultBlockState(), flags);
					}
				}
			}
		}
	}

	private static Optional<Entity> create(ProblemReporter reporter, WorldGenLevel level, CompoundTag tag) {
		try {
			return EntityType.create(TagValueInput.create(reporter, level.registryAccess(), tag), level.getLevel(), new EntitySpawnRequest(EntitySpawnReason.STRUCTURE, false));
		} catch (Exception ignored) {
			return Optional.empty();
		}
	}
}
