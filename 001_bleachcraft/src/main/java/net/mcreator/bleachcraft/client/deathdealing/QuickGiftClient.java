/*
 * Keeps a capped, shared static list of Quick Gift balls on the client and draws them each frame.
 * accept adds a ball from a network payload, stamped with the current game time including the
 * partial tick. tick prunes balls whose flight and burst are over, and empties the list when no
 * level is loaded. submit places each ball by its elapsed time, draws the shaded ball and trail,
 * and hands the impact phase to pixels, which batches the burst sprite, sparks and ground ripple.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.deathdealing.QuickGiftPayload;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * The Quick Gift on screen. Each ball flies from its origin to its target with a trail; on impact
 * it bursts into a sprite with sparks and a flat ripple on the ground.
 */
public final class QuickGiftClient {

    /** The ball's size and the burst and ripple spawned on impact. */
    private static final float R0 = DeathdealingDraw.num("QUICK_GIFT", "ball_r", 0.1F);
    private static final float BURST_LEN = DeathdealingDraw.num("QUICK_GIFT", "burst_len", 0.5F);
    private static final float BURST_SIZE = DeathdealingDraw.num("QUICK_GIFT", "burst_size", 4.6F);
    private static final float RIPPLE_R = DeathdealingDraw.num("QUICK_GIFT", "ripple_r", 6.0F);
    private static final int SPARKS = (int) DeathdealingDraw.num("QUICK_GIFT", "sparks", 12.0F);
    private static final float SPARK_REACH = DeathdealingDraw.num("QUICK_GIFT", "spark_reach", 4.5F);

    /** Newest balls survive; a runaway of hits can't grow the list. */
    private static final int MAX_BALLS = 48;

    private QuickGiftClient() {}

    private record Ball(
            int ownerId, int index, Vec3 from, Vec3 to, double flight, double start,
            float[] tint, float yaw, float scale) {}

    private static final List<Ball> BALLS = new ArrayList<>();

    public static void accept(QuickGiftPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The oldest ball is dropped before the add, so the list never exceeds MAX_BALLS.
        if (BALLS.size() >= MAX_BALLS) BALLS.remove(0);
        int color = payload.color();
        // A color of 0 takes the tint from the owner entity; any other value is unpacked as
        // 0xRRGGBB into 0..1 channels, e.g. 0xFF8000 gives 1.0, about 0.502 and 0.
        float[] tint = color == 0
                ? DeathdealingLook.reiatsu(mc.level.getEntity(payload.entityId()))
                : new float[]{((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F, (color & 0xFF) / 255F};
        Vec3 d = payload.to().subtract(payload.from());
        // A horizontal heading that is zero when the ball travels toward -z; pixels turns the
        // ripple, sprite and spark ring by it.
        float yaw = (float) Math.atan2(d.x, -d.z);
        // Flight is converted from ticks to seconds, while start stays in ticks; overdrive
        // enlarges the impact effects, by 1.5 unless configured otherwise.
        BALLS.add(new Ball(payload.entityId(), payload.index(), payload.from(), payload.to(),
                payload.flightTicks() / 20.0,
                mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false),
                tint, yaw, payload.overdrive()
                        ? DeathdealingDraw.num("OVERDRIVE_MOVES", "quick_gift.radius_scale", 1.5F) : 1.0F));
    }

    static void clear() {
        BALLS.clear();
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        double now = mc.level.getGameTime();
        // A ball goes 0.1 s after its burst ends, e.g. 1 s flight plus 0.5 s burst is gone after
        // 32 ticks, or when the clock reads over 40 ticks before its start.
        BALLS.removeIf(b -> (now - b.start) / 20.0 > b.flight + BURST_LEN + 0.1 || now < b.start - 40);
    }

    static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (BALLS.isEmpty() || mc.level == null) return;
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        if (camera == null) return;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        float time = DeathdealingDraw.time(partial);
        Vec3 cam = camera.pos;
        Vector3f right = camera.orientation.transform(new Vector3f(1, 0, 0));
        Vector3f up = camera.orientation.transform(new Vector3f(0, 1, 0));

        boolean shader = DeathdealingDraw.shaderActive();
        for (Ball b : BALLS) {
            double s = (now - b.start) / 20.0;
            // A start stamped ahead of the current clock gives negative elapsed time, and such a
            // ball is not drawn yet.
            if (s < 0) continue;
            Vec3 at;
            float r;
            float k = 0F;
            if (s < b.flight) {
                double u = s / b.flight;
                // Quadratic ease-out, so the ball decelerates toward its target: u = 0.5 already
                // gives 75% of the path.
                double e = 1 - (1 - u) * (1 - u);
                at = b.from.add(b.to.subtract(b.from).scale(e));
                // The radius starts at 40% of R0 and reaches full size at u = 0.2.
                r = R0 * (float) Math.min(1.0, 0.4 + u * 3);
            } else if (s < b.flight + BURST_LEN) {
                k = (float) ((s - b.flight) / BURST_LEN);
                at = b.to;
                // During the first quarter of the burst the radius swells from R0 to 3 * R0.
                r = R0 * (1.0F + 2.0F * DeathdealingDraw.ease(Math.min(1F, k / 0.25F)));
                pixels(collector, b, k, cam, time);
            } else continue;
            // The shaded ball is drawn in flight and during the first quarter of the burst.
            if (shader && k < 0.25F) {
                float cx = (float) (at.x - cam.x), cy = (float) (at.y - cam.y), cz = (float) (at.z - cam.z);
                // Each ball gets its own trail key, derived from its owner and index.
                float[] trail = GiftBallVisuals.trail(-1_000_000 - b.ownerId * 4 - b.index,
                        at.x, at.y, at.z, s, right, up);
                // k / 0.25 passes the burst progress on a 0..1 scale; the last argument is the
                // squared camera distance.
                GiftBallVisuals.submit(collector.order(45), cx, cy, cz, r, k / 0.25F, R0, b.tint,
                        trail, time, right, up, cx * cx + cy * cy + cz * cz);
            }
        }
    }

    /**
     * The impact geometry: the burst sprite, the sparks that break out of it, and the ripple
     * flattened onto the ground, each batch submitted with its own material.
     */
    private static void pixels(SubmitNodeCollector collector, Ball b, float k, Vec3 cam, float time) {
        // Room for the burst sprite and every spark.
        DeathdealingDraw.Batch cross = new DeathdealingDraw.Batch(DeathdealingDraw.CROSSED, SPARKS + 2);
        DeathdealingDraw.Batch flat = new DeathdealingDraw.Batch(DeathdealingDraw.FLAT, 1);
        double x = b.to.x - cam.x, y = b.to.y - cam.y, z = b.to.z - cam.z;
        float yaw = b.yaw;
        // Cubic ease-out from 0.4 to RIPPLE_R * scale: with defaults, k = 0.5 gives 0.4 + 5.6 *
        // 0.875 = 5.3.
        float rippleR = 0.4F + (RIPPLE_R * b.scale - 0.4F) * (1 - (1 - k) * (1 - k) * (1 - k));
        // The ripple sits 1.21 below the impact point, fades as (1 - k)^2 from 0.45 and switches
        // frame at k = 0.6.
        flat.put(x, y - 1.21, z, rippleR * 2, 1.0F, rippleR * 2,
                yaw, (1 - k) * (1 - k) * 0.45F, k < 0.6F ? 1 : 2);
        // Frames run 4 to 7, one step per 0.18 of k: k = 0.4 gives frame 6.
        int frame = 4 + Math.min(3, (int) Math.floor(k / 0.18F));
        // The sprite grows from 30% of its size and reaches the full size near k = 0.45; it is
        // hidden from k = 0.72.
        float size = BURST_SIZE * b.scale * (0.3F + 0.7F * DeathdealingDraw.ease(Math.min(1F, k * 2.2F)));
        if (k < 0.72F) cross.put(x, y, z, size, size, size, yaw + 0.4F, 1.0F, frame);
        for (int j = 0; j < SPARKS; j++) {
            // Sparks are spread evenly around the heading with a 0.3 rad offset, 30 degrees apart
            // with 12 sparks.
            double angle = yaw + j * (2 * Math.PI / SPARKS) + 0.3;
            // Reach grows throughout the burst, since 1 - 0.8k stays positive, ending at 0.6 *
            // SPARK_REACH (2.7 by default).
            double dist = SPARK_REACH * b.scale * k * (1 - 0.4 * k);
            // Each spark gets a fixed vertical offset from sin(j * 1.7) scaled by k, minus a 1.2 *
            // k^2 fall.
            cross.put(x + Math.sin(angle) * dist, y + 0.4 * Math.sin(j * 1.7) * k - 1.2 * k * k,
                    z - Math.cos(angle) * dist, 0.28F, 0.28F, 0.28F, (float) angle, 1 - k, 3);
        }
        int fallback = DeathdealingDraw.argb(b.tint, 1.0F);
        double dist2 = x * x + y * y + z * z;
        // Both batches share one material setup and differ only in the label passed to submit.
        for (DeathdealingDraw.Batch batch : new DeathdealingDraw.Batch[]{cross, flat}) {
            DeathdealingMaterial.Builder m = DeathdealingDraw.poison(batch, 5, time, 1.0F, 0, 0, 0, 0, 1F)
                    .rgb(3, b.tint, 1.0F).set(9, 1.9F, 1.0F, 0, 0);
            DeathdealingDraw.submit(collector, m, batch, dist2,
                    batch == cross ? "quick_gift_burst" : "quick_gift_ring", fallback);
        }
    }
}
