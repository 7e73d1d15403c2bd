/*
 * Persists one optional block position under "arrival" in the level's saved data, keeping all
 * three coordinates. Values pass through immutable() on load and in remember, so a mutable
 * position handed in cannot later change the stored one. remember marks dirty only when the value
 * actually changes, and get creates an empty record when none is saved.
 */
package net.mcreator.bleachcraft.world;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class SoulSocietyArrivalData extends SavedData {
	public static final Codec<SoulSocietyArrivalData> CODEC = BlockPos.CODEC.optionalFieldOf("arrival")
			.xmap(SoulSocietyArrivalData::new, data -> data.arrival).codec();
	public static final SavedDataType<SoulSocietyArrivalData> TYPE =
			new SavedDataType<>(
					Identifier.fromNamespaceAndPath("bleachcraft", "soul_society_arrival"),
					() -> new SoulSocietyArrivalData(Optional.empty()),
					CODEC
			);

	private Optional<BlockPos> arrival;

	private SoulSocietyArrivalData(Optional<BlockPos> arrival) {
		this.arrival = arrival.map(BlockPos::immutable);
	}

	public Optional<BlockPos> arrival() {
		return arrival;
	}

	public void remember(Optional<BlockPos> arrival) {
		var normalized = arrival.map(BlockPos::immutable);
		if (!this.arrival.equals(normalized)) {
			this.arrival = normalized;
			setDirty();
		}
	}

	public static SoulSocietyArrivalData get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(TYPE);
	}
}
