package net.mcreator.bleachcraft.block.furniture;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Opens, on a right-click, a map window that draws the area around the table. The picture is
 * painted server-side and sent over with the menu.
 */
public final class MapTables {

    /**
     * Each map pixel covers 1 << 3 = 8 blocks, so the 128-pixel picture spans 1024 blocks around
     * the table.
     */
    public static final byte SCALE = 3;

    private MapTables() {}

    /**
     * Kept only in memory, so after a restart each table gets a fresh map id on its next open.
     */
    private static final Map<String, MapId> MAPS = new ConcurrentHashMap<>();

    public static void open(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // The dimension is part of the key, so tables at the same coordinates in different
        // dimensions keep separate maps.
        String key = level.dimension() + "/" + pos.getX() + "/" + pos.getY() + "/" + pos.getZ();
        MapId id = MAPS.get(key);
        // A stored id whose saved data can no longer be found is treated as missing and replaced
        // below.
        MapItemSavedData data = id == null ? null : level.getMapData(id);
        if (data == null) {
            // A fresh map item supplies the map id and its saved data, kept per table
            ItemStack stack =
                    MapItem.create(level, pos.getX(), pos.getZ(), SCALE, false, false);
            id = stack.get(DataComponents.MAP_ID);
            data = MapItem.getSavedData(stack, level);
            // If the new map yields no id or no data, nothing is sent and no menu opens.
            if (id == null || data == null) return;
            MAPS.put(key, id);
        }
        // Repainted on every open, so the picture follows the current terrain of loaded chunks.
        draw(level, data, pos.getX(), pos.getZ());
        // Sends the whole 128x128 image with no decorations; the colours go as a copy, so later
        // repaints don't change what this packet carries.
        player.connection.send(new ClientboundMapItemDataPacket(
                        id,
                        data.scale,
                        true,
                        Optional.of(List.of()),
                        Optional.of(new MapItemSavedData.MapPatch(
                                0, 0, MapItem.IMAGE_WIDTH, MapItem.IMAGE_HEIGHT, data.colors.clone()))));
        // Effectively final copy for the lambda.
        MapId shown = id;
        player.openMenu(new SimpleMenuProvider(
                (cid, inventory, p) -> new MapTableMenu(cid, inventory, shown.id(), pos),
                Component.literal("Map of the area")));
    }

    /**
     * Paints the columns around (cx, cz) into the map from the heightmap, shading each by how it
     * slopes from the one to the north of it.
     */
    static void draw(ServerLevel level, MapItemSavedData data, int cx, int cz) {
        // Blocks per pixel: scale 3 gives 8.
        int step = 1 << data.scale;
        // Left edge of the area: with step 8 this is cx - 64 * 8 = cx - 512.
        int x0 = cx - (MapItem.IMAGE_WIDTH / 2) * step;
        int z0 = cz - (MapItem.IMAGE_HEIGHT / 2) * step;
        ServerChunkCache source = level.getChunkSource();
        double[] above = new double[MapItem.IMAGE_WIDTH];
        Arrays.fill(above, Double.NaN);
        // An extra row above the real 128: the first painted row compares itself to this one and
        // then takes its place, so every row is shaded by the one before it
        for (int pz = -1; pz < MapItem.IMAGE_HEIGHT; pz++) {
            for (int px = 0; px < MapItem.IMAGE_WIDTH; px++) {
                // Samples the middle of each pixel's cell, e.g. 4 blocks in when step is 8.
                int x = x0 + px * step + step / 2, z = z0 + pz * step + step / 2;
                // Returns only chunks already loaded and never loads one.
                LevelChunk chunk = source.getChunkNow(x >> 4, z >> 4);
                if (chunk == null) {
                    // unloaded ground is left unpainted, and the pixel below it is shaded flat
                    if (pz >= 0) above[px] = Double.NaN;
                    continue;
                }
                int h = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
                BlockPos at = new BlockPos(x, h, z);
                BlockState state = chunk.getBlockState(at);
                int depth = 0;
                // Sinks through at most 16 fluid blocks and never below the world's minimum Y;
                // depth counts the fluid layers passed.
                while (!state.getFluidState().isEmpty() && depth < 16 && at.getY() > level.getMinY()) {
                    at = at.below();
                    state = chunk.getBlockState(at);
                    depth++;
                }
                // Row -1 only seeds the north heights and paints nothing.
                if (pz < 0) {
                    above[px] = h;
                    continue;
                }
                MapColor colour;
                MapColor.Brightness brightness;
                if (depth > 0) {
                    // Water is shaded by how deep it is
                    colour = MapColor.WATER;
                    // Depth 1-3 is light, 4-8 normal, 9-16 dark.
                    brightness = depth > 8
                            ? MapColor.Brightness.LOW
                            : depth > 3 ? MapColor.Brightness.NORMAL : MapColor.Brightness.HIGH;
                } else {
                    colour = state.getMapColor(level, at);
                    // With no known northern height the pixel is compared with itself and comes
                    // out NORMAL.
                    double north = Double.isNaN(above[px]) ? h : above[px];
                    // Heights are whole numbers, so any rise of one block or more gives HIGH and
                    // any drop gives LOW.
                    brightness = h > north + 0.5
                            ? MapColor.Brightness.HIGH
                            : h < north - 0.5 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                }
                // Water stores its surface height too, so the row below compares against the
                // surface.
                above[px] = h;
                // NONE leaves the pixel as it was.
                if (colour == MapColor.NONE) continue;
                data.setColor(px, pz, colour.getPackedId(brightness));
            }
        }
    }
}
