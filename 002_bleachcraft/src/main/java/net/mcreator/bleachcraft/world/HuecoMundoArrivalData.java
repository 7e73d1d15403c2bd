/*
 * Per-level saved data for Hueco Mundo holding a remembered arrival column, the layout version it
 * was recorded under, and a flag for Las Noches placement. Columns are stored with y 0, so only x
 * and z count. column() reports a value only while the stored version equals
 * HuecoMundoArrivalService.version(). New data starts empty at the current version.
 */
package net.mcreator.bleachcraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Remembered Hueco Mundo arrival column; ignored once the layout version changes. */
public final class HuecoMundoArrivalData extends SavedData {
	/**
	 * Missing fields default to an empty column, version 1 and false, so a save without a version
	 * field reads as version 1.
	 */
	public static final Codec<HuecoMundoArrivalData> CODEC = RecordCodecBuilder.create(instance -> instance
			.group(BlockPos.CODEC.optionalFieldOf("column").forGetter(data -> data.column),
					Codec.INT.optionalFieldOf("version", 1).forGetter(data -> data.version),
					Codec.BOOL.optionalFieldOf("las_noches_placed", false)
							.forGetter(data -> data.placed))
			.apply(instance, HuecoMundoArrivalData::new));
	public static final SavedDataType<HuecoMundoArrivalData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "hueco_mundo_arrival"),
			() -> new HuecoMundoArrivalData(Optional.empty(), HuecoMundoArrivalService.version(), false),
			CODEC);

	private Optional<BlockPos> column;
	private int version;
	private boolean placed;

	/**
	 * Loaded columns are normalized too, so a stored y is dropped on read.
	 */
	private HuecoMundoArrivalData(Optional<BlockPos> column, int version, boolean placed) {
		this.column = normalize(column);
		this.version = version;
		this.placed = placed;
	}

	public Optional<BlockPos> column() {
		return version == HuecoMundoArrivalService.version() ? column : Optional.empty();
	}

	public void remember(Optional<BlockPos> next) {
		next = normalize(next);
		int current = HuecoMundoArrivalService.version();
		// Marks dirty only on a real change: remembering (5, 70, 9) over a stored (5, 0, 9) at the
		// current version writes nothing.
		if (!column.equals(next) || version != current) {
			column = next;
			version = current;
			setDirty();
		}
	}

	public boolean lasNochesPlaced() {
		return placed;
	}

	/**
	 * Clearing the column means the next resolve runs a fresh surface search.
	 */
	public void markLasNochesPlaced() {
		placed = true;
		column = Optional.empty();
		version = HuecoMundoArrivalService.version();
		setDirty();
	}

	private static Optional<BlockPos> normalize(Optional<BlockPos> value) {
		return value.map(pos -> new BlockPos(pos.getX(), 0, pos.getZ()));
	}

	public static HuecoMundoArrivalData get(ServerLevel level) {
		// Absent data is created through TYPE's factory with an empty column and the current
		// version.
		return level.getDataStorage().computeIfAbsent(TYPE);
	}
}
