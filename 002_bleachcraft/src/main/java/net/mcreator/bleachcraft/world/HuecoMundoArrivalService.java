package net.mcreator.bleachcraft.world;

import java.util.Optional;

import net.mcreator.bleachcraft.portal.GargantaTravelGeometry;
import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class HuecoMundoArrivalService {
	private HuecoMundoArrivalService() {
	}

	public static int version() {
		// The version follows Las Noches' presence, so a change in presence invalidates remembered
		// columns.
		return LasNochesCityLayout.present() ? 2 : 1;
	}

	/** Search centre: the Las Noches arrival column, or the origin when Las Noches is absent. */
	public static BlockPos center() {
		if (!LasNochesCityLayout.present()) {
			return BlockPos.ZERO;
		}
		BlockPos arrival = LasNochesCityLayout.arrival();
		return new BlockPos(arrival.getX(), 0, arrival.getZ());
	}

	/** Remembered arrival column, or the centre, without running a surface search. */
	public static BlockPos home(ServerLevel level) {
		return HuecoMundoArrivalData.get(level).column().orElse(center());
	}

	public static Optional<SafeArrival> resolve(ServerLevel level, ServerPlayer player) {
		if (level == null || !BleachDimensions.HUECO_MUNDO.equals(level.dimension())) {
			return Optional.empty();
		}
		HuecoMundoArrivalData data = HuecoMundoArrivalData.get(level);
		// The remembered column is rechecked against the Garganta hitbox on every call. If it
		// fails, a new search runs.
		Optional<SafeArrival> cached = data.column().flatMap(column -> SafeArrivalResolver
				.atSurfaceColumn(level, player, column, GargantaTravelGeometry.dimensions(player)));
		if (cached.isPresent()) {
			return cached;
		}
		// Search around the centre with the Garganta hitbox and remember the result; without one,
		// fall back to a search with the default hitbox.
		Optional<SafeArrival> found = SafeArrivalResolver.findSurface(level, player, center(),
				GargantaTravelGeometry.dimensions(player));
		// Remembering an empty result clears the stored column, so the next call searches again.
		data.remember(found.map(SafeArrival::column));
		if (found.isPresent()) {
			return found;
		}
		// A result found with the default hitbox is not remembered.
		return SafeArrivalResolver.findSurface(level, player, center());
	}
}
