package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Places Eromiel's floating bow from the fists, pitch, aim and draw, and reads the
 * per-shot aim/held tracks from the animation file.
 *
 * <p>The math is GL-free.
 */
public final class EromielBowFloat {
    /** Where the bow hangs against the body when no fist is given, model px. */
    public static final Vector3f ANCHOR = new Vector3f(0f, 5f, -7f);

    /** Bow mesh scale. */
    public static final float SCALE = 0.87f;

    /** Nock at rest, model px. */
    public static final float NOCK = 2.088f;
    /** Extra nock travel at full draw, model px. */
    public static final float PULL = 10f;

    /** Limit of the nock's rise and side offset, model px. */
    public static final float SWAY = 8f;

    /** Pitch limit applied to the bow, degrees. */
    public static final float TILT = 60f;

    /** Offset from the holding fist to the bow centre along the bow's local X, model px. */
    public static final Vector3f GRIP = new Vector3f(10.8576f, 0f, 0f);
    /** Centre of the bow mesh, model px. */
    public static final Vector3f CENTRE = new Vector3f(0f, 5.32f, -1.40126f);

    /** Fist positions, model px. */
    public static final Vector3f LEFT_FIST = new Vector3f(1f, 10f, 0f);
    public static final Vector3f RIGHT_FIST = new Vector3f(-1f, 10f, 0f);

    /**
     * Animation file whose {@code _tracks} object holds each shot's {@code aim} and
     * {@code held} keys.
     */
    private static final Identifier SHOTS = Identifier.fromNamespaceAndPath(
            "bleachcraft", "geckolib/animations/player_quincy_eromiel.animation.json");
    private static Map<String, float[][][]> tracks;

    /**
     * The nock as this thread's last {@link #place} derived it —
     * {@code [back, rise, side]} in model px.
     */
    private static final ThreadLocal<float[]> CURRENT_NOCK = new ThreadLocal<>();

    private EromielBowFloat() {
    }

    /**
     * Where the bow sits this frame: the matrix the mesh is drawn with and the nock
     * offsets.
     */
    public record Placement(Matrix4f item, float nockPx, float nockRisePx, float nockSidePx) {
    }

    /**
     * The nock distance for a draw amount, clamped to {@code [0, 1]}.
     */
    public static float nockPx(float amount) {
        return NOCK + PULL * Mth.clamp(amount, 0f, 1f);
    }

    /**
     * Place the bow. The bow centre follows the holding fist (or the body anchor when
     * it is {@code null}); the nock follows the drawing fist while {@code draw} is
     * positive.
     *
     * @param loosingFist the left fist, or {@code null} to hang the bow off the body
     * @param drawingFist the right fist, or {@code null} to keep the nock at rest
     * @param aim         aim amount in {@code [0, 1]}, scaling the pitch tilt
     * @param draw        draw amount in {@code [0, 1]}
     */
    public static Placement place(Matrix4f root, Matrix4f body,
                                  Vector3f loosingFist, Vector3f drawingFist,
                                  float pitchDegrees, float aim, float draw) {
        Vector3f f = root.transformDirection(new Vector3f(0f, 0f, -1f));
        // rotateY(yaw) maps -Z to (-sin yaw, 0, -cos yaw), so this recovers the root's heading and
        // drops its pitch.
        float yaw = (float) Math.atan2(-f.x, -f.z);
        // Without a holding fist the bow hangs level. For example, pitch 90 at aim 0.5 is clamped
        // to 60, then scaled to 30 degrees.
        float tilt = loosingFist == null ? 0f
                : Mth.clamp(pitchDegrees, -TILT, TILT) * Mth.clamp(aim, 0f, 1f)
                * Mth.DEG_TO_RAD;
        Matrix4f turn = new Matrix4f().rotateY(yaw).rotateX(tilt);
        // Dividing by 16 turns model px into blocks. GRIP is rotated with the bow, so the fist
        // stays GRIP away from the centre whatever the tilt.
        Vector3f centre = loosingFist != null
                ? new Vector3f(loosingFist).sub(turn.transformDirection(
                        new Vector3f(GRIP).div(16f)))
                : body.getTranslation(new Vector3f())
                        .add(new Matrix4f().rotateY(yaw).transformDirection(
                                new Vector3f(ANCHOR).div(16f)));
        Matrix4f frame = new Matrix4f().translation(centre).mul(turn);
        float nock = NOCK;
        float rise = 0f;
        float side = 0f;
        if (drawingFist != null && draw > 0f) {
            // the nock follows the drawing fist in the bow's local frame
            Vector3f local = new Matrix4f(frame).invert()
                    .transformPosition(new Vector3f(drawingFist)).mul(16f);
            float h = Mth.clamp(draw, 0f, 1f);
            // For example, at draw 0.5 with local.z 20, the clamp gives 12.088 and the nock is
            // 2.088 + 0.5 * 10 = 7.088.
            nock = NOCK + h * (Mth.clamp(local.z, NOCK, NOCK + PULL) - NOCK);
            // Negating local.y keeps the sign convention of rise used by the renderer's nock
            // offset.
            rise = h * Mth.clamp(-local.y, -SWAY, SWAY);
            side = h * Mth.clamp(local.x, -SWAY, SWAY);
        }
        // This scales frame in place. The negative Y flips the mesh, and the translate moves the
        // mesh centre onto the frame origin.
        Matrix4f item = frame
                .scale(SCALE, -SCALE, SCALE)
                .translate(-CENTRE.x / 16f, -CENTRE.y / 16f, -CENTRE.z / 16f);
        return new Placement(item, nock, rise, side);
    }

    /**
     * The {@code [aim, held]} track values of the shot mapped from {@code uryuClip}
     * at {@code spanSeconds}. A span past the last key holds the last value; a clip
     * with no tracks returns zeros.
     */
    public static float[] tracks(String uryuClip, double spanSeconds) {
        // A null or empty clip gives zeros without touching the cache.
        if (uryuClip == null || uryuClip.isEmpty()) return new float[2];
        Map<String, float[][][]> all = tracks;
        // The load runs lazily on first use. A failed load caches an empty map, so later calls
        // keep returning zeros until clear().
        if (all == null) all = tracks = load();
        return sample(all.get(EromielBowClips.clip(uryuClip)), spanSeconds);
    }

    /** Sample a {@code [aim, held]} channel pair. */
    static float[] sample(float[][][] clip, double spanSeconds) {
        if (clip == null) return new float[2];
        return new float[] {
            sample1(clip[0], spanSeconds),
            sample1(clip[1], spanSeconds)
        };
    }

    private static float sample1(float[][] keys, double span) {
        if (keys.length == 0) return 0f;
        // Keys are [time, value] and must be in ascending time order. A span before the first key
        // holds the first value.
        if (span <= keys[0][0]) return keys[0][1];
        for (int i = 1; i < keys.length; i++) {
            if (span <= keys[i][0]) {
                float span2 = keys[i][0] - keys[i - 1][0];
                // Keys with equal times jump straight to the later value, avoiding a divide by
                // zero. For example, keys (0, 0) and (0.5, 1) sampled at 0.25 give 0.5.
                return span2 <= 0f ? keys[i][1] : Mth.lerp(
                        (float) ((span - keys[i - 1][0]) / span2),
                        keys[i - 1][1], keys[i][1]);
            }
        }
        return keys[keys.length - 1][1];
    }

    static Map<String, float[][][]> parse(JsonObject file) {
        Map<String, float[][][]> out = new HashMap<>();
        // A file without _tracks yields an empty map, so every shot samples zeros.
        JsonObject all = file.getAsJsonObject("_tracks");
        if (all == null) return out;
        for (Map.Entry<String, JsonElement> entry : all.entrySet()) {
            // Each entry must be an object with aim and held arrays. Otherwise this throws, and
            // load() turns the whole file into an empty map.
            JsonObject clip = entry.getValue().getAsJsonObject();
            out.put(entry.getKey(), new float[][][] {
                keys(clip.getAsJsonArray("aim")),
                keys(clip.getAsJsonArray("held"))
            });
        }
        return out;
    }

    private static float[][] keys(JsonArray array) {
        float[][] out = new float[array.size()][];
        for (int i = 0; i < out.length; i++) {
            JsonArray key = array.get(i).getAsJsonArray();
            out[i] = new float[] {key.get(0).getAsFloat(), key.get(1).getAsFloat()};
        }
        return out;
    }

    private static Map<String, float[][][]> load() {
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(SHOTS).openAsReader()) {
            JsonElement json = JsonParser.parseReader(reader);
            return parse(json.getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure gives an empty map instead of propagating.
            return new HashMap<>();
        }
    }

    /**
     * Drop the cached tracks so the next {@link #tracks} call reloads them from
     * {@link #SHOTS}.
     */
    public static void clear() {
        tracks = null;
    }

    /** Publish a placement's nock for this thread, or clear it. */
    public static void setCurrentNock(Placement placed) {
        // Passing null removes this thread's value, so currentNock() returns null afterwards.
        if (placed == null) CURRENT_NOCK.remove();
        else CURRENT_NOCK.set(new float[] {placed.nockPx(), placed.nockRisePx(), placed.nockSidePx()});
    }

    /** The nock published for this thread, or null if none is set. */
    public static float[] currentNock() {
        return CURRENT_NOCK.get();
    }

    /**
     * Where the arrow leaves the bow for an owner facing {@code yaw} degrees, from the
     * body anchor and the nock at this draw amount.
     */
    public static Vec3 shotOrigin(LivingEntity owner, float yaw, float drawn) {
        // For example, at draw 0: up = 0.9375 * (1.501 - 0.3125) ≈ 1.114, and back = 0.9375 *
        // 4.912 / 16 ≈ 0.288.
        double s = 15.0 / 16.0;
        double up = s * (1.501 - ANCHOR.y / 16.0);
        double back = s * -(ANCHOR.z + nockPx(drawn)) / 16.0;
        double rad = yaw * Mth.DEG_TO_RAD;
        // The offset runs along (-sin yaw, cos yaw), Minecraft's horizontal facing for this yaw. A
        // positive back therefore moves the origin forward.
        return owner.position().add(-Math.sin(rad) * back, up, Math.cos(rad) * back);
    }
}
