/*
 * Persists one optional column in the level's saved data under bleachcraft:silbern_arrival, and a
 * missing "column" field loads as empty. Both loaded and remembered values pass through normalize,
 * which sets Y to 0 so only X and Z are stored. remember marks the data dirty only when the
 * normalized value differs, so repeating the same column causes no save.
 */
package net.mcreator.bleachcraft.world;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class SilbernArrivalData extends SavedData {
	public static final Codec<SilbernArrivalData> CODEC = BlockPos.CODEC.optionalFieldOf("column")
			.xmap(SilbernArrivalData::new, data -> data.column).codec();
	public static final SavedDataType<SilbernArrivalData> TYPE =
			new SavedDataType<>(Identifier.fromNamespaceAndPath("bleachcraft", "silbern_arrival"),
					() -> new SilbernArrivalData(Optional.empty()), CODEC);

	private Optional<BlockPos> column;

	private SilbernArrivalData(Optional<BlockPos> column) {
		this.column = normalize(column);
	}

	public Optional<BlockPos> column() {
		return column;
	}

	/**
	 * The parameter is reassigned to its normalized form before the comparison, so positions
	 * differing only in Y count as equal.
	 */
	public void remember(Optional<BlockPos> column) {
		column = normalize(column);
		if (!this.column.equals(column)) {
			this.column = column;
			setDirty();
		}
	}

	private static Optional<BlockPos> normalize(Optional<BlockPos> value) {
		return value.map(pos -> new BlockPos(pos.getX(), 0, pos.getZ()));
	}

	/**
	 * Returns the level's stored instance, creating an empty one when none is saved.
	 */
	public static SilbernArrivalData get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(TYPE);
	}
}
