// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Optional;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** A map's picture (a patch of it) and its decorations. */
public record ClientboundMapItemDataPacket(MapId mapId, byte scale, boolean locked, Optional<List<?>> decorations,
                                           Optional<MapItemSavedData.MapPatch> colorPatch)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleMapItemData(this);
    }

    /** The client's copy of the map takes the patch of colours. */
    public void applyToMap(MapItemSavedData data) {
        colorPatch.ifPresent(patch -> {
            for (int x = 0; x < patch.width(); x++)
                for (int y = 0; y < patch.height(); y++)
                    data.setColor(patch.startX() + x, patch.startY() + y, patch.mapColors()[x + y * patch.width()]);
        });
    }
}
