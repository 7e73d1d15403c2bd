/*
 * Finds a safe place in Hueco Mundo for a player to arrive. It first tries the remembered column,
 * then searches outward from the origin, and remembers what the search finds.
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
        // Any other dimension, or a null level, yields empty.
        if (level == null || !BleachDimensions.HUECO_MUNDO.equals(level.dimension())) {
            return Optional.empty();
        }

        HuecoMundoArrivalData data = HuecoMundoArrivalData.get(level);
        Optional<SafeArrival> cached = data.column()
                .flatMap(column -> SafeArrivalResolver.atSurfaceColumn(level, player, column,
                        GargantaTravelGeometry.dimensions(player)));
        if (cached.isPresent()) {
            return cached;
        }

        Optional<SafeArrival> found = SafeArrivalResolver.findSurface(level, player, BlockPos.ZERO,
                GargantaTravelGeometry.dimensions(player));
        // An empty search result is also remembered, which clears a column that no longer works.
        data.remember(found.map(SafeArrival::column));
        return found;
    }
}
