// Stand-in for the host (net.minecraft.world.level.saveddata.maps): the members the mods call; not the real library.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** The picture of a map: 128 by 128 packed colours of an area around a centre, at a scale. */
public class MapItemSavedData extends SavedData {
    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    public final byte scale;
    public byte[] colors = new byte[128 * 128];

    private MapItemSavedData(int centerX, int centerZ, byte scale, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.dimension = dimension;
    }

    /** A blank map whose area (128 blocks times 2 to the scale wide) holds the position. */
    public static MapItemSavedData createFresh(double x, double z, byte scale, ResourceKey<Level> dimension) {
        int size = 128 * (1 << scale);
        int centerX = (int) Math.floor((x + 64.0) / size) * size + size / 2 - 64;
        int centerZ = (int) Math.floor((z + 64.0) / size) * size + size / 2 - 64;
        return new MapItemSavedData(centerX, centerZ, scale, dimension);
    }

    /** The client's copy of a map the server sent: its picture comes with the map's data packets. */
    public static MapItemSavedData createForClient(byte scale, boolean locked, ResourceKey<Level> dimension) {
        // The locked flag is ignored here; the game keeps it so that a locked map stops updating.
        return new MapItemSavedData(0, 0, scale, dimension);
    }

    public void setColor(int x, int z, byte color) {
        // This only marks the data dirty; the game also records the changed pixel for the patch it
        // sends to players.
        colors[x + z * 128] = color;
        setDirty();
    }

    /** A rectangle of changed colours, as sent to clients. */
    public record MapPatch(int startX, int startY, int width, int height, byte[] mapColors) {
    }
}
