// Stand-in for the host (net.minecraft.world.item): the members the mods call; not the real library.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** A filled map: the stack carries the id of its saved map data. */
public class MapItem extends Item {
    public static final int IMAGE_WIDTH = 128;
    public static final int IMAGE_HEIGHT = 128;

    public MapItem(Properties properties) {
        super(properties);
    }

    /** A new map centred on the position, its data saved in the level under a fresh id. */
    public static ItemStack create(ServerLevel level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        MapId id = level.getFreeMapId();
        // trackingPosition and unlimitedTracking are ignored here, where the game passes them into
        // the new map data.
        level.setMapData(id, MapItemSavedData.createFresh(x, z, scale, level.dimension()));
        stack.set(DataComponents.MAP_ID, id);
        return stack;
    }

    public static MapItemSavedData getSavedData(ItemStack stack, Level level) {
        MapId id = stack.get(DataComponents.MAP_ID);
        // Any level other than a ServerLevel gives null in this stub, where the game asks the
        // level itself, a client level too.
        return id == null || !(level instanceof ServerLevel server) ? null : server.getMapData(id);
    }
}
