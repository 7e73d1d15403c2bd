/*
 * Picks the arrival in the Silbern dimension by trying the fixed city column first, then searching
 * rings around it if the city has no safe surface floor. The outcome's column is remembered either
 * way, so a failed search overwrites any stored column with empty. A null level or any other
 * dimension returns empty without touching saved data.
 */
package net.mcreator.bleachcraft.world;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class SilbernArrivalService {
	public static final BlockPos CITY_ARRIVAL_COLUMN = new BlockPos(1, 0, 1519);

	private SilbernArrivalService() {
	}

	public static Optional<SafeArrival> resolve(ServerLevel level, ServerPlayer player) {
		if (level == null || !BleachDimensions.SILBERN.equals(level.dimension()))
			return Optional.empty();
		SilbernArrivalData data = SilbernArrivalData.get(level);
		Optional<SafeArrival> city = SafeArrivalResolver.atSurfaceColumn(level, player, CITY_ARRIVAL_COLUMN);
		if (city.isPresent()) {
			data.remember(city.map(SafeArrival::column));
			return city;
		}
		Optional<SafeArrival> fallback = SafeArrivalResolver.findSurface(level, player, CITY_ARRIVAL_COLUMN);
		data.remember(fallback.map(SafeArrival::column));
		return fallback;
	}
}
