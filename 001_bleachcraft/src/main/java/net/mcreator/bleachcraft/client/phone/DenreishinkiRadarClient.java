/*
 * Draws a live radar on the Denreishinki phone screen for the local player, but only while the
 * phone is in a scanning phase. Each client tick it reads surface height and water from chunks
 * that are already loaded around the player and stores them in a bounded cache. It then paints a
 * 128x160 dynamic texture with terrain, a heading arrow, a header bar, an LCD-style finish and
 * blinking contacts. Contacts come from server payloads through accept and glide over five ticks
 * from their shown position to the new one. All state is static; reloads and logouts clear it, and
 * dimension changes drop the terrain and contacts.
 */
package net.mcreator.bleachcraft.client.phone;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.DenreishinkiClient;
import net.mcreator.bleachcraft.client.phone.orders.OrderPagePainter;
import net.mcreator.bleachcraft.network.DenreishinkiRadarPayload;
import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

public final class DenreishinkiRadarClient {
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 160;
    public static final int MAP_SIZE = 128;
    private static final int MAP_Y_OFFSET = 16;
    public static final int BLOCKS_PER_PIXEL = 2;
    /**
     * Display pixels per terrain sample; zoomLevel indexes this array, changeZoom keeps it in
     * range and clearAll resets it to 0.
     */
    private static final double[] ZOOM_LEVELS = {1.5D, 2.25D, 3.0D};
    private static int zoomLevel;
    /**
     * Holds the fractional part of wheel deltas until it adds up to a whole zoom step.
     */
    private static double scrollRemainder;

    /**
     * 128 * 2 / 2 = 128 blocks from the centre to the edge of the sampled grid.
     */
    public static final int MAP_RADIUS_BLOCKS = MAP_SIZE * BLOCKS_PER_PIXEL / 2;
    public static final int SAMPLE_BUDGET_PER_TICK = 192;
    /**
     * 16384 grid cells plus 8192 spare entries, which is 24576, so samples just outside the
     * current grid can stay cached.
     */
    public static final int MAX_TERRAIN_SAMPLES = MAP_SIZE * MAP_SIZE + 8192;
    public static final int MAX_CONTACTS = 64;
    /**
     * If no payload arrives for more than 15 client ticks, the contacts are cleared in
     * onClientTick.
     */
    public static final int CONTACT_STALE_TICKS = 15;
    public static final int TERRAIN_REFRESH_TICKS = 80;
    public static final Identifier OFF_TEXTURE = Identifier.fromNamespaceAndPath(
            "bleachcraft",
            "textures/gui/denreishinki_screen_off.png"
    );
    public static final Identifier DYNAMIC_TEXTURE = Identifier.fromNamespaceAndPath(
            "bleachcraft",
            "dynamic/denreishinki_radar"
    );
    public static final Identifier RELOAD_LISTENER_ID = Identifier.fromNamespaceAndPath(
            "bleachcraft",
            "denreishinki_radar"
    );

    private static final int COLOR_VOID = 0xFF06100F;
    private static final int COLOR_HEADER = 0xFF020A0D;
    private static final int COLOR_LAND_LOW = 0xFF142722;
    private static final int COLOR_LAND_HIGH = 0xFF294239;
    private static final int COLOR_WATER = 0xFF087A8D;
    private static final int COLOR_WATER_DEEP = 0xFF075666;
    private static final int COLOR_CONTOUR = 0xFFA8C9B7;
    private static final int COLOR_PLAYER = 0xFFE7FFF1;
    private static final int COLOR_PLAYER_CENTER = 0xFF4AE0DE;
    private static final int COLOR_CONTACT = 0xFFFF554F;

    private static final ResourceManagerReloadListener RELOAD_LISTENER = DenreishinkiRadarClient::onResourceReload;
    // Access-ordered so the least recently used samples are evicted first.
    private static final Map<Long, TerrainSample> TERRAIN = new LinkedHashMap<>(MAX_TERRAIN_SAMPLES, 0.75F, true);
    /**
     * Keyed by entity id; accept replaces the whole map with each accepted payload.
     */
    private static final Map<Integer, ContactTrack> CONTACTS = new HashMap<>();

    private static DynamicTexture texture;
    private static TextureManager textureManager;

    /**
     * Keeps advancing from tick to tick so the sweep over the grid picks up where it stopped; the
     * mask in sampleLoadedTerrain wraps it.
     */
    private static int sampleCursor;
    private static int centerX;
    private static int centerZ;
    /**
     * Integer.MIN_VALUE is a sentinel that forces a prune on the next tick.
     */
    private static int lastPruneX = Integer.MIN_VALUE;
    private static int lastPruneZ = Integer.MIN_VALUE;

    private static long clientTick;
    /**
     * Long.MIN_VALUE means there is no payload to time out, so the staleness check is skipped.
     */
    private static long lastPayloadClientTick = Long.MIN_VALUE;
    /**
     * Payloads with a lower server tick than this are dropped as out of order.
     */
    private static long lastServerTick = Long.MIN_VALUE;

    private static String activeDimension = "";
    private static boolean registered;

    private DenreishinkiRadarClient() {
    }

    public static void register(IEventBus modBus) {
        // Later calls do nothing, so listeners are added only once.
        if (registered) {
            return;
        }
        registered = true;
        modBus.addListener(DenreishinkiRadarClient::addReloadListener);
        NeoForge.EVENT_BUS.addListener(DenreishinkiRadarClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(DenreishinkiRadarClient::onLogout);
        // Highest priority lets this listener cancel the scroll before listeners at normal
        // priority run.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, DenreishinkiRadarClient::onMouseScroll);
    }

    private static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Zoom reacts only while scanning and with no screen open; otherwise the wheel behaves as
        // usual.
        if (!isScanning(minecraft) || minecraft.gui.screen() != null) {
            return;
        }
        double delta = event.getScrollDeltaY();
        if (!Double.isFinite(delta) || delta == 0.0D) {
            return;
        }
        // The scroll is consumed by the radar once it is a real, finite delta.
        event.setCanceled(true);
        // A change of direction discards the leftover fraction. For example, a remainder of 0.6
        // followed by a delta of -0.3 becomes -0.3, not 0.3.
        if (Math.signum(delta) != Math.signum(scrollRemainder)) {
            scrollRemainder = 0.0D;
        }
        // Each event adds at most ±10. The cast truncates toward zero, so 0.5 + 0.5 gives one step
        // and leaves 0, while 0.7 gives no step yet.
        scrollRemainder += Math.max(-10.0D, Math.min(10.0D, delta));
        int steps = (int) scrollRemainder;
        if (steps != 0) {
            changeZoom(steps);
            scrollRemainder -= steps;
        }
    }

    static void changeZoom(int steps) {
        // Adds in long so a large step count cannot overflow. For example, level 2 plus 5 steps
        // clamps to 2, and level 0 minus 3 clamps to 0.
        zoomLevel = (int) Math.max(0, Math.min(ZOOM_LEVELS.length - 1L, (long) zoomLevel + steps));
    }

    static double currentZoom() {
        return ZOOM_LEVELS[zoomLevel];
    }

    /**
     * An empty contact list clears the contacts and restarts the staleness timer. A non-empty
     * payload is used only if the player is scanning in the dimension the payload names.
     */
    public static void accept(DenreishinkiRadarPayload payload) {
        if (payload == null) {
            return;
        }
        List<DenreishinkiRadarPayload.Contact> incoming = payload.contacts();
        if (incoming == null || incoming.isEmpty()) {
            CONTACTS.clear();
            lastPayloadClientTick = clientTick;
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (!isScanning(minecraft) || minecraft.level == null) {
            CONTACTS.clear();
            return;
        }
        String currentDimension = dimensionId(minecraft.level);
        if (!currentDimension.equals(payload.dimensionId())) {
            CONTACTS.clear();
            return;
        }
        // A payload can arrive before the tick notices a dimension change, so the reset happens
        // here too; it also drops the cached terrain.
        if (!currentDimension.equals(activeDimension)) {
            resetForDimension(currentDimension);
        }
        // A payload with an equal server tick is still accepted; only older ones are ignored.
        if (payload.serverTick() < lastServerTick) {
            return;
        }
        lastServerTick = payload.serverTick();
        lastPayloadClientTick = clientTick;

        Map<Integer, ContactTrack> next = new HashMap<>();
        // Only the first 64 entries are read, and null or non-finite ones among them are skipped,
        // not replaced.
        int count = Math.min(MAX_CONTACTS, incoming.size());
        for (int i = 0; i < count; i++) {
            DenreishinkiRadarPayload.Contact contact = incoming.get(i);
            if (contact == null || !Double.isFinite(contact.x()) || !Double.isFinite(contact.z())) {
                continue;
            }
            ContactTrack existing = CONTACTS.get(contact.entityId());
            // A known entity starts its new track from where it is drawn right now, so it glides
            // instead of jumping; a new entity starts at its target.
            double fromX = existing == null ? contact.x() : existing.xAt(clientTick);
            double fromZ = existing == null ? contact.z() : existing.zAt(clientTick);
            next.put(contact.entityId(), new ContactTrack(fromX, fromZ, contact.x(), contact.z(), clientTick));
        }
        // Entities missing from this payload disappear at once.
        CONTACTS.clear();
        CONTACTS.putAll(next);
    }

    public static Identifier texture() {
        // The live texture is shown only if it exists and the player is scanning.
        return texture != null && isScanning(Minecraft.getInstance()) ? DYNAMIC_TEXTURE : OFF_TEXTURE;
    }

    private static void addReloadListener(AddClientReloadListenersEvent event) {
        event.addListener(RELOAD_LISTENER_ID, RELOAD_LISTENER);
    }

    /**
     * Clearing releases the dynamic texture, so ensureTexture builds it again after a reload.
     */
    private static void onResourceReload(ResourceManager ignored) {
        clearAll();
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut ignored) {
        clearAll();
    }

    private static void onClientTick(ClientTickEvent.Post ignored) {
        // The counter advances even when not scanning, so staleness and refresh ages keep
        // counting.
        clientTick++;
        Minecraft minecraft = Minecraft.getInstance();
        // When the player stops scanning, the texture is released every tick but the terrain cache
        // is kept.
        if (!isScanning(minecraft) || minecraft.level == null || minecraft.player == null) {
            CONTACTS.clear();
            scrollRemainder = 0.0D;
            releaseTexture();
            return;
        }
        ClientLevel level = minecraft.level;
        String dimension = dimensionId(level);
        if (!dimension.equals(activeDimension)) {
            resetForDimension(dimension);
        }
        if (lastPayloadClientTick != Long.MIN_VALUE
                && clientTick - lastPayloadClientTick > CONTACT_STALE_TICKS) {
            CONTACTS.clear();
            lastPayloadClientTick = Long.MIN_VALUE;
        }
        // Snapping to the 2-block grid makes the cache keys match from tick to tick while the
        // player moves inside one cell.
        centerX = alignToSampleGrid(minecraft.player.getX());
        centerZ = alignToSampleGrid(minecraft.player.getZ());
        pruneDistantTerrain();
        sampleLoadedTerrain(level);
        // The whole image is redrawn and uploaded every tick that the texture exists.
        if (ensureTexture(minecraft)) {
            compose(texture.getPixels(), minecraft);
            texture.upload();
        }
    }

    /**
     * True only when the phone is owned and equipped and its phase is one of the six opening or
     * pressing phases.
     */
    private static boolean isScanning(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.level == null) {
            return false;
        }
        if (!DenreishinkiClient.isOwned(minecraft.player.getUUID())
                || !DenreishinkiClient.isEquipped(minecraft.player.getUUID())) {
            return false;
        }
        return switch (DenreishinkiClient.phase(minecraft.player.getUUID())) {
            case OPENING, OPEN, PRESSING,
                 PRESS_LOOP_START, PRESS_LOOP, PRESS_LOOP_END -> true;
            default -> false;
        };
    }

    /**
     * Creates the texture on first use. If creation fails it logs a warning, cleans up and returns
     * false, and the next tick tries again.
     */
    private static boolean ensureTexture(Minecraft minecraft) {
        if (texture != null) {
            return true;
        }
        try {
            NativeImage image = new NativeImage(TEXTURE_WIDTH, TEXTURE_HEIGHT, true);
            texture = new DynamicTexture(() -> "BleachCraft Denreishinki radar", image);
            textureManager = minecraft.getTextureManager();
            textureManager.register(DYNAMIC_TEXTURE, texture);
            return true;
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Could not create Denreishinki radar texture", exception);
            releaseTexture();
            return false;
        }
    }

    /**
     * A texture registered with the manager is released through the manager; one that was never
     * registered is closed directly.
     */
    private static void releaseTexture() {
        if (textureManager != null && texture != null) {
            textureManager.release(DYNAMIC_TEXTURE);
        } else if (texture != null) {
            texture.close();
        }
        texture = null;
        textureManager = null;
    }

    /**
     * Unlike resetForDimension, this also resets zoom, scrolling and the texture.
     */
    private static void clearAll() {
        zoomLevel = 0;
        scrollRemainder = 0.0D;
        releaseTexture();
        TERRAIN.clear();
        CONTACTS.clear();
        activeDimension = "";
        sampleCursor = 0;
        lastPruneX = Integer.MIN_VALUE;
        lastPruneZ = Integer.MIN_VALUE;
        lastPayloadClientTick = Long.MIN_VALUE;
        lastServerTick = Long.MIN_VALUE;
    }

    private static void resetForDimension(String dimension) {
        TERRAIN.clear();
        CONTACTS.clear();
        activeDimension = dimension;
        sampleCursor = 0;
        lastPruneX = Integer.MIN_VALUE;
        lastPruneZ = Integer.MIN_VALUE;
        lastPayloadClientTick = Long.MIN_VALUE;
        lastServerTick = Long.MIN_VALUE;
    }

    // Walks the map grid a slice per tick, only sampling chunks that are already loaded.
    private static void sampleLoadedTerrain(ClientLevel level) {
        // The budget counts skipped cells too. At 192 cells per tick, a full 16384-cell sweep
        // takes 86 ticks.
        for (int attempted = 0; attempted < SAMPLE_BUDGET_PER_TICK; attempted++) {
            // The mask works because 16384 is a power of two; it keeps the index in 0..16383 even
            // after the counter overflows.
            int index = sampleCursor++ & (MAP_SIZE * MAP_SIZE - 1);
            // The low 7 bits give the column and the rest give the row. For example, index 300 is
            // pixelX 44, pixelY 2.
            int pixelX = index & 127;
            int pixelY = index >>> 7;
            // Pixel 0 maps to centre − 128 and pixel 127 to centre + 126.
            int worldX = worldCoordinate(centerX, pixelX);
            int worldZ = worldCoordinate(centerZ, pixelY);
            long key = terrainKey(worldX, worldZ);
            TerrainSample cached = TERRAIN.get(key);
            if (cached != null && clientTick - cached.sampledAtTick() < TERRAIN_REFRESH_TICKS) {
                continue;
            }
            // The last argument is false, so chunks that are not loaded return null and are not
            // loaded by this call. The cell is simply tried again on a later sweep.
            LevelChunk chunk = level.getChunkSource().getChunk(worldX >> 4, worldZ >> 4, ChunkStatus.FULL, false);
            if (chunk == null) {
                continue;
            }
            // The mask also gives correct in-chunk coordinates for negative positions; for
            // example, −1 & 15 is 15.
            int localX = worldX & 15;
            int localZ = worldZ & 15;
            int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
            // The height is clamped to the level's minimum Y before the block there is read.
            int surfaceBlockY = Math.max(level.getMinY(), surface);
            // Only the fluid at that single block decides whether the cell counts as water.
            boolean water = chunk.getBlockState(new BlockPos(worldX, surfaceBlockY, worldZ)).getFluidState().is(FluidTags.WATER);
            putTerrain(key, new TerrainSample(surface, water, clientTick));
        }
    }

    /**
     * Evicts the least recently accessed entries until the map is back within MAX_TERRAIN_SAMPLES.
     */
    private static void putTerrain(long key, TerrainSample value) {
        TERRAIN.put(key, value);
        while (TERRAIN.size() > MAX_TERRAIN_SAMPLES) {
            Iterator<Long> iterator = TERRAIN.keySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    private static void pruneDistantTerrain() {
        // The prune is skipped until the centre has moved at least 16 blocks (128 / 8) on one
        // axis.
        if (lastPruneX != Integer.MIN_VALUE
                && Math.abs(centerX - lastPruneX) < MAP_RADIUS_BLOCKS / 8
                && Math.abs(centerZ - lastPruneZ) < MAP_RADIUS_BLOCKS / 8) {
            return;
        }
        lastPruneX = centerX;
        lastPruneZ = centerZ;
        // Cells more than 192 blocks from the centre on either axis are dropped.
        int retainedRadius = MAP_RADIUS_BLOCKS * 3 / 2;
        TERRAIN.entrySet().removeIf(entry -> {
            int x = keyX(entry.getKey());
            int z = keyZ(entry.getKey());
            // Subtracting in long avoids int overflow for extreme coordinates.
            return Math.abs((long) x - centerX) > retainedRadius
                    || Math.abs((long) z - centerZ) > retainedRadius;
        });
    }

    /**
     * Snaps the position to the sample grid and returns null if that cell has not been sampled;
     * the lookup also refreshes the cell's recency.
     */
    public static OrderPagePainter.@Nullable Sample terrainAt(int worldX, int worldZ) {
        TerrainSample sample = TERRAIN.get(terrainKey(alignToSampleGrid(worldX), alignToSampleGrid(worldZ)));
        return sample == null ? null : new OrderPagePainter.Sample(sample.height(), sample.water());
    }

    /**
     * Returns each contact's current interpolated offset from the given position, rounded to whole
     * blocks.
     */
    public static List<OrderPagePainter.Contact> contactsFrom(double playerX, double playerZ) {
        List<OrderPagePainter.Contact> out = new ArrayList<>();
        for (ContactTrack contact : CONTACTS.values()) {
            out.add(new OrderPagePainter.Contact(
                    (int) Math.round(contact.xAt(clientTick) - playerX),
                    (int) Math.round(contact.zAt(clientTick) - playerZ)));
        }
        return out;
    }

    /**
     * Contacts are drawn after the LCD finish, so they keep their full colour and are not
     * dithered.
     */
    private static void compose(NativeImage image, Minecraft minecraft) {
        image.fillRect(0, 0, TEXTURE_WIDTH, TEXTURE_HEIGHT, COLOR_VOID);
        drawTerrain(image);
        drawPlayerArrow(image, minecraft.player.getYRot());
        drawFrame(image);
        applyLcdFinish(image);
        drawContacts(image, minecraft.player.getX(), minecraft.player.getZ());
    }

    /**
     * A 2x2 ordered-dither matrix. It becomes the thresholds −0.375, 0.125, 0.375 and −0.125.
     */
    private static final int[] LCD_DITHER = {0, 2, 3, 1};

    // Simulates a 16-bit LCD: vignetted backlight, pixel grid and ordered dithering.
    private static void applyLcdFinish(NativeImage image) {
        for (int y = 0; y < TEXTURE_HEIGHT; y++) {
            double ny = (y + .5D - TEXTURE_HEIGHT * .5D) / (TEXTURE_HEIGHT * .5D);
            for (int x = 0; x < TEXTURE_WIDTH; x++) {
                int color = image.getPixel(x, y);
                int red = color >>> 16 & 255;
                int green = color >>> 8 & 255;
                int blue = color & 255;

                double nx = (x + .5D - TEXTURE_WIDTH * .5D) / (TEXTURE_WIDTH * .5D);
                // Brightness is 1.035 at the centre and falls to about 0.905 in the corners, where
                // nx² + ny² is near 2.
                double backlight = 1.035D - .13D * (nx * nx + ny * ny) * .5D;
                // Even rows and columns are dimmed by 4%, so pixel (0,0) is scaled by 0.9216.
                double grid = ((x & 1) == 0 ? .96D : 1D) * ((y & 1) == 0 ? .96D : 1D);
                double threshold = (LCD_DITHER[(y & 1) * 2 + (x & 1)] - 1.5D) / 4.0D;

                // Red and blue use 31 steps and green uses 63, as in RGB565.
                int r = lcdChannel(red, 31, threshold, backlight, grid);
                int g = lcdChannel(green, 63, threshold, backlight, grid);
                int b = lcdChannel(blue, 31, threshold, backlight, grid);
                image.setPixel(x, y, 0xFF000000 | (r << 16) | (g << 8) | b);
            }
        }
    }

    /**
     * Applies the backlight, snaps to one of the given levels with the dither threshold added,
     * then applies the grid. For example, value 100 at backlight 1, threshold 0 and grid 1 gives
     * 100 / 8.226 ≈ 12.16, which rounds to 12; 12 × 8.226 ≈ 98.7, which rounds to 99.
     */
    private static int lcdChannel(int value, int levels, double threshold, double backlight, double grid) {
        double lit = Math.max(0D, Math.min(255D, value * backlight));
        double step = 255D / levels;
        double quantized = Math.max(0D, Math.min(255D, Math.round(lit / step + threshold * .65D) * step));
        return (int) Math.round(quantized * grid);
    }

    /**
     * Darkens the top 12 rows toward the header colour. It draws four bars that rise from height 2
     * to 8 starting at x = 5, and a 14x7 outlined box at x = 108 with a filled inner part and a
     * 2x3 stub on its right.
     */
    private static void drawFrame(NativeImage image) {
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < TEXTURE_WIDTH; x++) {
                image.setPixel(x, y, blend(image.getPixel(x, y), COLOR_HEADER, 110));
            }
        }
        for (int bar = 0; bar < 4; bar++) {
            image.fillRect(5 + bar * 3, 9 - bar * 2, 2, 2 + bar * 2, COLOR_CONTOUR);
        }
        image.fillRect(108, 3, 14, 1, COLOR_CONTOUR);
        image.fillRect(108, 9, 14, 1, COLOR_CONTOUR);
        image.fillRect(108, 4, 1, 5, COLOR_CONTOUR);
        image.fillRect(121, 4, 1, 5, COLOR_CONTOUR);
        image.fillRect(110, 5, 10, 3, COLOR_PLAYER_CENTER);
        image.fillRect(122, 5, 2, 3, COLOR_CONTOUR);
    }

    private static void drawTerrain(NativeImage image) {
        for (int pixelY = 0; pixelY < TEXTURE_HEIGHT; pixelY++) {
            // Row 16 (MAP_Y_OFFSET) is map row 0, so row 80 is the player's row. At zoom 1.5,
            // pixel 0 is round(−64 / 1.5) = −43 samples, or 86 blocks, from the centre.
            int worldZ = displayWorldCoordinate(centerZ, pixelY - MAP_Y_OFFSET);
            for (int pixelX = 0; pixelX < TEXTURE_WIDTH; pixelX++) {
                int worldX = displayWorldCoordinate(centerX, pixelX);
                TerrainSample sample = TERRAIN.get(terrainKey(worldX, worldZ));
                int color = terrainColor(sample, worldX, worldZ);
                image.setPixel(pixelX, pixelY, color);
            }
        }
    }

    /**
     * Missing samples are drawn as void. Shoreline and contour cells take priority over the fill
     * colour.
     */
    private static int terrainColor(TerrainSample sample, int worldX, int worldZ) {
        if (sample == null) {
            return COLOR_VOID;
        }
        if (isShoreline(sample, worldX, worldZ) || isContour(sample, worldX, worldZ)) {
            return COLOR_CONTOUR;
        }
        if (sample.water()) {
            // Water shade cycles with height every 12 blocks, with a blend amount from 80 to 190.
            int depthShade = Math.floorMod(sample.height(), 12) * 2;
            return blend(COLOR_WATER_DEEP, COLOR_WATER, 80 + depthShade * 5);
        }
        // For example, height 64 gives 70 + 64 = 134 on the low-to-high land blend.
        int shade = Math.max(0, Math.min(255, 70 + (sample.height() + 64) / 2));
        return blend(COLOR_LAND_LOW, COLOR_LAND_HIGH, shade);
    }

    /**
     * Only the east and south neighbours are compared, so each edge is marked on one side only.
     */
    private static boolean isShoreline(TerrainSample sample, int x, int z) {
        TerrainSample east = TERRAIN.get(terrainKey(x + BLOCKS_PER_PIXEL, z));
        TerrainSample south = TERRAIN.get(terrainKey(x, z + BLOCKS_PER_PIXEL));
        return (east != null && east.water() != sample.water())
                || (south != null && south.water() != sample.water());
    }

    private static boolean isContour(TerrainSample sample, int x, int z) {
        if (sample.water()) {
            return false;
        }
        // floorDiv groups heights into 8-block bands that also hold for negatives; for example, −1
        // falls in band −1.
        int band = Math.floorDiv(sample.height(), 8);
        TerrainSample east = TERRAIN.get(terrainKey(x + BLOCKS_PER_PIXEL, z));
        TerrainSample south = TERRAIN.get(terrainKey(x, z + BLOCKS_PER_PIXEL));
        return (east != null && !east.water() && Math.floorDiv(east.height(), 8) != band)
                || (south != null && !south.water() && Math.floorDiv(south.height(), 8) != band);
    }

    private static void drawContacts(NativeImage image, double playerX, double playerZ) {
        // Contacts blink: visible for half of every second.
        if (clientTick % 20 >= 10) {
            return;
        }
        for (ContactTrack contact : CONTACTS.values()) {
            int x = projectToPixel(contact.xAt(clientTick), playerX);
            int y = projectToPixel(contact.zAt(clientTick), playerZ);
            int imageY = MAP_Y_OFFSET + y;
            // A contact whose centre is off the texture is skipped entirely, even if its glow
            // would reach the edge.
            if (x < 0 || x >= TEXTURE_WIDTH || imageY < 0 || imageY >= TEXTURE_HEIGHT) {
                continue;
            }
            for (int dy = -6; dy <= 6; dy++) {
                for (int dx = -6; dx <= 6; dx++) {
                    int px = x + dx;
                    int py = imageY + dy;
                    int distanceSquared = dx * dx + dy * dy;
                    // Draws a disc of radius 6 and never paints into the 12 header rows.
                    if (distanceSquared > 36 || px < 0 || px >= TEXTURE_WIDTH || py < 12 || py >= TEXTURE_HEIGHT) continue;
                    // The glow fades with distance: d² = 9 gives 110 × (28/37)² ≈ 63, and d² = 36
                    // rounds down to 0. Cells within d² ≤ 4 are solid.
                    int strength = (int) (110D * Math.pow(1D - distanceSquared / 37D, 2D));
                    int color = COLOR_CONTACT;
                    if (distanceSquared <= 4) {
                        strength = 255;
                    }
                    image.setPixel(px, py, blend(image.getPixel(px, py), color, strength));
                }
            }
        }
    }

    /**
     * At yaw 0 the forward vector is (0, 1), so the tip points down the image toward +Z. (64, 80)
     * is the centre of the map area.
     */
    private static void drawPlayerArrow(NativeImage image, float yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        double forwardX = -Math.sin(radians);
        double forwardY = Math.cos(radians);
        double rightX = -forwardY;
        double rightY = forwardX;
        double tipX = 64.0D + forwardX * 6.0D;
        double tipY = 80.0D + forwardY * 6.0D;
        double leftX = 64.0D - forwardX * 3.5D - rightX * 4.0D;
        double leftY = 80.0D - forwardY * 3.5D - rightY * 4.0D;
        double rightCornerX = 64.0D - forwardX * 3.5D + rightX * 4.0D;
        double rightCornerY = 80.0D - forwardY * 3.5D + rightY * 4.0D;
        // The 15x15 box covers every point of the triangle, whose points lie at most 6 pixels from
        // the centre.
        for (int y = 73; y <= 87; y++) {
            for (int x = 57; x <= 71; x++) {
                if (insideTriangle(x + .5D, y + .5D, tipX, tipY, leftX, leftY, rightCornerX, rightCornerY)) {
                    image.setPixel(x, y, COLOR_PLAYER);
                }
            }
        }
        image.fillRect(63, 79, 3, 3, COLOR_PLAYER_CENTER);
    }

    /**
     * Floors to the nearest lower even block: 3.9 gives 2, and −3 and −3.5 both give −4.
     */
    static int alignToSampleGrid(double coordinate) {
        return Math.floorDiv((int) Math.floor(coordinate), BLOCKS_PER_PIXEL) * BLOCKS_PER_PIXEL;
    }

    static int worldCoordinate(int center, int pixel) {
        return center + (pixel - MAP_SIZE / 2) * BLOCKS_PER_PIXEL;
    }

    static int displayWorldCoordinate(int center, int pixel) {
        // Rounding to whole samples keeps the displayed coordinates on the cache grid at every
        // zoom.
        int sampleOffset = (int) Math.round((pixel - MAP_SIZE / 2.0D) / currentZoom());
        return center + sampleOffset * BLOCKS_PER_PIXEL;
    }

    /**
     * For example, 10 blocks east at zoom 1.5 gives 10 × 1.5 / 2 = 7.5, which rounds to 8, so
     * pixel 72.
     */
    static int projectToPixel(double worldCoordinate, double playerCoordinate) {
        return MAP_SIZE / 2 + (int) Math.round(
                (worldCoordinate - playerCoordinate) * currentZoom() / BLOCKS_PER_PIXEL);
    }

    /**
     * A point is inside when the three edge values do not have mixed signs. This works for either
     * winding, and points on an edge count as inside.
     */
    static boolean insideTriangle(double x, double y, double ax, double ay, double bx, double by, double cx, double cy) {
        double d1 = edge(x, y, ax, ay, bx, by);
        double d2 = edge(x, y, bx, by, cx, cy);
        double d3 = edge(x, y, cx, cy, ax, ay);
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(negative && positive);
    }

    private static double edge(double px, double py, double ax, double ay, double bx, double by) {
        return (px - bx) * (ay - by) - (ax - bx) * (py - by);
    }

    /**
     * An amount of 0 returns first and 255 returns second; the amount is clamped, and the result
     * is always opaque.
     */
    private static int blend(int first, int second, int amount) {
        int clamped = Math.max(0, Math.min(255, amount));
        int inverse = 255 - clamped;
        int red = ((first >> 16 & 255) * inverse + (second >> 16 & 255) * clamped) / 255;
        int green = ((first >> 8 & 255) * inverse + (second >> 8 & 255) * clamped) / 255;
        int blue = ((first & 255) * inverse + (second & 255) * clamped) / 255;
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    // Packs x into the high and z into the low 32 bits.
    private static long terrainKey(int x, int z) {
        // Masking z stops the sign bits of a negative z from overwriting x in the high half.
        return ((long) x << 32) ^ ((long) z & 0xFFFFFFFFL);
    }

    private static int keyX(long key) {
        // The arithmetic shift gives back the signed x, and the cast in keyZ gives back z.
        return (int) (key >> 32);
    }

    private static int keyZ(long key) {
        return (int) key;
    }

    private static String dimensionId(ClientLevel level) {
        return level.dimension().identifier().toString();
    }

    /**
     * sampledAtTick lets sampleLoadedTerrain skip cells younger than TERRAIN_REFRESH_TICKS.
     */
    private record TerrainSample(int height, boolean water, long sampledAtTick) {
    }

    /**
     * Moves in a straight line from the start position to the target over five ticks after
     * startTick, then stays at the target.
     */
    private record ContactTrack(double fromX, double fromZ,
                                double targetX, double targetZ,
                                long startTick) {
        private double xAt(long tick) {
            return fromX + (targetX - fromX) * interpolation(tick);
        }

        private double zAt(long tick) {
            return fromZ + (targetZ - fromZ) * interpolation(tick);
        }

        private double interpolation(long tick) {
            // For example, 2 ticks after the start gives 0.4. The value is clamped, so ticks
            // before the start give 0 and ticks after the fifth give 1.
            return Math.max(0D, Math.min(1D, (tick - startTick) / 5D));
        }
    }
}
