/*
 * Finds the default Hueco Mundo arrival. It first re-checks the remembered column for the Garganta
 * travel body, then searches the surface from the origin with that body and records the result. As
 * a last step, it searches again for the player's ordinary body.
 */
package net.mcreator.bleachcraft.world;

import java.util.Optional;

import net.mcreator.bleachcraft.portal.GargantaTravelGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class HuecoMundoArrivalService {
	private HuecoMundoArrivalService() {}

	public static Optional<SafeArrival> resolve(ServerLevel level, ServerPlayer player) {
		if (level == null || !BleachDimensions.HUECO_MUNDO.equals(level.dimension()))
			return Optional.empty();
		var data = HuecoMundoArrivalData.get(level);
		var cached = data.column().flatMap(column -> SafeArrivalResolver.atSurfaceColumn(level, player, column,
				GargantaTravelGeometry.dimensions(player)));
		if (cached.isPresent())
			return cached;

		var found = SafeArrivalResolver.findSurface(level, player, BlockPos.ZERO, GargantaTravelGeometry.dimensions(player));
		// The outcome is recorded even when empty, but the ordinary-body fallback result below is
		// never recorded.
		data.remember(found.map(SafeArrival::column));
		if (found.isPresent())
			return found;
		// Fall back to a search with the player's ordinary dimensions.
		return SafeArrivalResolver.findSurface(level, player, BlockPos.ZERO);
	}
}
