/*
 * Keeps the last Rei fill fraction the server sent for each entity id and, on each custom geometry
 * pass, draws a camera-facing meter above every nearby visible player other than the viewer.
 * accept replaces the whole reading map and records the level and the client game tick. submit
 * drops readings that belong to another level or have gone stale, all under the class lock. It
 * then copies the map and renders outside the lock. Each meter is one 10 px column of a 310×36
 * strip texture, rebuilt only when the viewer's reiatsu colour changes.
 */
package net.mcreator.bleachcraft.client.underbelly;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.overlay.QuincyHudColors;
import net.mcreator.bleachcraft.network.UnderbellyReiPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/** Draws a Rei meter billboard above other players from the readings the server last sent.
 * The meter is one column of a dynamic strip texture built from the frame and fill sprites,
 * tinted with the local player's reiatsu colour. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class UnderbellyReiMeter {

    private static final Identifier FRAME = Identifier.fromNamespaceAndPath("bleachcraft",
            "textures/gui/underbelly/rei_bar_frame.png");
    private static final Identifier FILL = Identifier.fromNamespaceAndPath("bleachcraft",
            "textures/gui/underbelly/rei_bar_fill.png");
    private static final Identifier STRIP = Identifier.fromNamespaceAndPath("bleachcraft",
            "dynamic/underbelly/rei_meter");
    /** Submission order of the meter geometry. */
    private static final int ORDER = 26;
    /** Packed full block and sky light. */
    private static final int FULL_BRIGHT = 15 << 20 | 15 << 4;
    /**
     * A reading stamped at tick 1000 is still drawn at tick 1040 and removed at 1041, because
     * submit removes a reading only when now - tick > 40.
     */
    private static final long STALE_TICKS = 40L;
    /**
     * Compared against a squared camera distance, so a meter is skipped beyond 48 * 48 = 2304
     * squared blocks without taking a square root.
     */
    private static final double MAX_DISTANCE = 48.0D;

    private record Reading(float fraction, long tick) {}

    /**
     * Keyed by entity id and touched only while holding the class lock, which accept takes through
     * synchronized and submit takes explicitly.
     */
    private static final Map<Integer, Reading> READINGS = new HashMap<>();

    /** The world the last payload described. Integer entity ids are world-local, so a reading
     * taken in a different level must not label its entities (see {@link #submit}). */
    private static ClientLevel level;

    private static int[] frame;
    private static int[] fill;
    /**
     * Makes the sprite load happen only once; after a failed load, frame or fill stays null and
     * ensureStrip returns false on every later call without reading again.
     */
    private static boolean triedSprites;

    private static NativeImage image;
    private static DynamicTexture texture;
    /**
     * Holds -1 until the first successful build, then the packed RGB that the strip was last
     * tinted with.
     */
    private static int stripColour = -1;

    private UnderbellyReiMeter() {
    }

    public static synchronized void accept(UnderbellyReiPayload payload) {
        ClientLevel now = Minecraft.getInstance().level;
        level = now;
        // Cleared before the null check, so a payload that arrives while no level is loaded leaves
        // no readings behind.
        READINGS.clear();
        if (now == null) return;
        // Every entry is stamped with the client's game time when the payload arrives, so
        // staleness is measured on the client clock.
        long tick = now.getGameTime();
        for (UnderbellyReiPayload.Entry entry : payload.entries())
            READINGS.put(entry.entityId(), new Reading(entry.fraction(), tick));
    }

    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        Map<Integer, Reading> readings;
        synchronized (UnderbellyReiMeter.class) {
            if (READINGS.isEmpty()) return;
            /* Readings from another level refer to different entities and game times. */
            if (mc.level == null || mc.player == null || mc.level != level) {
                READINGS.clear();
                return;
            }

            long now = mc.level.getGameTime();
            // Removing through the values view deletes the matching map entries.
            READINGS.values().removeIf(reading -> now - reading.tick() > STALE_TICKS);
            if (READINGS.isEmpty()) return;
            // The copy lets rendering run without the lock while accept may replace the map.
            readings = new HashMap<>(READINGS);
        }

        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        if (camera == null || camera.pos == null) return;
        // If the sprites are missing or the strip cannot be built, nothing is drawn this frame.
        if (!ensureStrip(QuincyHudColors.reiatsuRgb(mc.player))) return;

        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 caster = mc.player.getPosition(partial);
        Vec3 cam = camera.pos;
        PoseStack pose = event.getPoseStack();

        for (Map.Entry<Integer, Reading> entry : readings.entrySet()) {
            Entity entity = mc.level.getEntity(entry.getKey());
            // Skips ids that no longer resolve to a player, the viewer, dead players and players
            // the viewer cannot see.
            if (!(entity instanceof Player target) || target == mc.player || !target.isAlive()
                    || target.isInvisibleTo(mc.player)) continue;

            Vec3 p = target.getPosition(partial);
            double[] anchor = UnderbellyHudMath.anchor(p.x, p.y, p.z,
                    target.getBbWidth(), target.getBbHeight(), caster.x, caster.z);
            if (cam.distanceToSqr(anchor[0], anchor[1], anchor[2]) > MAX_DISTANCE * MAX_DISTANCE) continue;
            double[] right = UnderbellyHudMath.right(anchor[0], anchor[2], cam.x, cam.z);
            // A null side vector from UnderbellyHudMath skips this target.
            if (right == null) continue;

            int rows = UnderbellyHudMath.rows(entry.getValue().fraction());
            pose.pushPose();
            pose.translate((float) (anchor[0] - cam.x), (float) (anchor[1] - cam.y), (float) (anchor[2] - cam.z));
            float rx = (float) right[0];
            float rz = (float) right[1];
            /* Each fill level is one 10 px wide column of the strip. */
            float u0 = (rows * 10) / 310.0F;
            // For rows = 3 the column spans u 30/310 to 40/310; with a 310 px strip, only rows 0
            // to 30 fall inside the texture.
            float u1 = (rows * 10 + 10) / 310.0F;
            // The pose origin now sits at the anchor, offset from the camera, so the quad's local
            // corners stay small values around zero.
            event.getSubmitNodeCollector().order(ORDER).submitCustomGeometry(pose,
                    RenderTypes.entityTranslucent(STRIP),
                    (last, buffer) -> quad(buffer, last, rx, rz, u0, u1));
            // Popping here keeps each target's translation from carrying over to the next one.
            pose.popPose();
        }
    }

    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, float rx, float rz, float u0, float u1) {
        // The 0.3125 by 1.125 quad matches the 10 by 36 px column ratio, so the texture is not
        // stretched.
        final float hw = 0.15625F;
        final float hh = 0.5625F;
        /* Emit both windings so the quad is visible from either side. */
        float nx = rz;
        // The normal (rz, -rx) is the right vector turned a quarter turn in the horizontal plane.
        float nz = -rx;
        float lx = -rx * hw;
        float lz = -rz * hw;
        float qx = rx * hw;
        float qz = rz * hw;
        // The first four corners run counter to the last four and carry the opposite normal; v is
        // 1 at the bottom and 0 at the top.
        vertex(buffer, pose, lx, -hh, lz, u0, 1.0F, -nx, -nz);
        vertex(buffer, pose, qx, -hh, qz, u1, 1.0F, -nx, -nz);
        vertex(buffer, pose, qx, hh, qz, u1, 0.0F, -nx, -nz);
        vertex(buffer, pose, lx, hh, lz, u0, 0.0F, -nx, -nz);
        vertex(buffer, pose, lx, hh, lz, u0, 0.0F, nx, nz);
        vertex(buffer, pose, qx, hh, qz, u1, 0.0F, nx, nz);
        vertex(buffer, pose, qx, -hh, qz, u1, 1.0F, nx, nz);
        vertex(buffer, pose, lx, -hh, lz, u0, 1.0F, nx, nz);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, float nx, float nz) {
        // A white colour leaves the texture's colours unchanged, and full light keeps the meter at
        // the same brightness in dark places.
        buffer.addVertex(pose, x, y, z).setColor(-1).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT).setNormal(pose, nx, 0.0F, nz);
    }

    private static boolean ensureStrip(int[] rgb) {
        if (!triedSprites) {
            triedSprites = true;
            frame = read(FRAME, 10, 36);
            fill = read(FILL, 4, 30);
        }
        if (frame == null || fill == null) return false;
        // Packs the three channels into one int, so a colour change can be found with a single
        // comparison.
        int packed = rgb[0] << 16 | rgb[1] << 8 | rgb[2];
        if (texture != null && packed == stripColour) return true;

        try {
            int[] argb = UnderbellyHudMath.strip(frame, fill, rgb);
            // The image and texture are created and registered once; later rebuilds overwrite the
            // same pixels and upload them again.
            if (image == null) {
                image = new NativeImage(310, 36, true);
                texture = new DynamicTexture(() -> "BleachCraft Underbelly Rei meter", image);
                Minecraft.getInstance().getTextureManager().register(STRIP, texture);
            }
            for (int y = 0; y < 36; y++)
                for (int x = 0; x < 310; x++) image.setPixel(x, y, argb[y * 310 + x]);
            texture.upload();
            stripColour = packed;
            return true;
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Could not build the Underbelly Rei meter.", exception);
            // Clearing frame makes every later call stop at the null check, since triedSprites is
            // already set.
            frame = null;
            return false;
        }
    }

    /**
     * Returns the sprite's pixels in row-major order, or null if the resource is missing, has the
     * wrong size or fails to decode.
     */
    private static int[] read(Identifier id, int w, int h) {
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
            if (resource.isEmpty()) return null;
            try (InputStream stream = resource.get().open(); NativeImage img = NativeImage.read(stream)) {
                // The frame must be exactly 10×36 and the fill exactly 4×30, or the sprite is
                // rejected.
                if (img.getWidth() != w || img.getHeight() != h) return null;
                int[] argb = new int[w * h];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) argb[y * w + x] = img.getPixel(x, y);
                return argb;
            }
        } catch (Exception exception) {
            BleachcraftMod.LOGGER.warn("Could not read the Underbelly sprite {}.", id, exception);
            return null;
        }
    }
}
