/*
 * Keeps per-entity dosage marker state sent by the server and draws it each frame as a
 * camera-facing skull, outline, row of stack pips and falling drips above each marked entity.
 * accept writes into the shared static MARKS map keyed by entity id, with times stored as absolute
 * game ticks. tick, run per client tick, turns naturally expired marks into fading ones and
 * removes marks whose fade has finished. submit reads the same map during custom geometry
 * submission, fills one batch per tier and then submits them in a fixed draw order. Tier
 * thresholds and colours come from the layout or from built-in defaults.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.mcreator.bleachcraft.ability.deathdealing.LethalDosagePayload;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * Render del marcador de dosis letal.
 *
 * <p>Sobre la cabeza del objetivo, billboard de cara a la cámara:
 * <ul>
 *   <li><b>Marco</b> = silueta de la calavera.
 *   <li><b>Relleno</b> = calavera entera, coloreada por tier.
 *   <li><b>Pips</b> debajo, uno por stack, de izquierda a derecha; el
 *       stack nuevo hace un pequeño "pop".
 * </ul>
 *
 * <p>Desde cierto número de stacks la calavera pulsa y suelta gotas. Al
 * detonar: flash, crecimiento y desvanecido.
 */
public final class LethalDosageMarkerClient {

    /**
     * Sprite sheet shared by the skull, outline and pip meshes below, each of which takes a
     * sub-rectangle of it.
     */
    private static final Identifier SHEET =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/deathdealing_dosage_skull.png");
    private static final DeathdealingDraw.Mesh SKULL = DeathdealingDraw.spriteQuad(0f, 0f, 0.29166666f, 0.875f);
    private static final DeathdealingDraw.Mesh OUTLINE = DeathdealingDraw.spriteQuad(0.33333334f, 0f, 0.625f, 0.875f);
    private static final DeathdealingDraw.Mesh PIP = DeathdealingDraw.spriteQuad(0.6666667f, 0f, 0.7291667f, 0.1875f);
    /**
     * Number of pip slots and upper clamp for drawn stacks; detonation also forces stacks to this
     * value. The cast truncates the layout value.
     */
    private static final int MAX = (int) DeathdealingDraw.num("LETHAL_DOSAGE_MARKER", "max_stacks", 10f);

    // Geometría (escala con la distancia a partir de NEAR).
    private static final float LIFT = DeathdealingDraw.num("LETHAL_DOSAGE_MARKER", "lift", 0.6f) - 0.05f;
    /**
     * Skull size in world units while within NEAR; beyond that it grows with hold so its apparent
     * size stays roughly constant.
     */
    private static final float SIZE = DeathdealingDraw.num("LETHAL_DOSAGE_MARKER", "skull", 0.46f);
    private static final float PIP_SIZE = DeathdealingDraw.num("LETHAL_DOSAGE_MARKER", "pip", 0.035f);
    /**
     * Spacing between pip centres; the row is centred, so with 10 slots and 0.058 it spans 9 ×
     * 0.058 = 0.522 before distance scaling.
     */
    private static final float PIP_GAP = DeathdealingDraw.num("LETHAL_DOSAGE_MARKER", "pip_gap", 0.058f);

    // Ritmos.
    private static final int PULSE_FROM = (int) DeathdealingDraw.num("LETHAL_DOSAGE_MARKER", "pulse_from", 7f);
    private static final float PULSE_HZ = DeathdealingDraw.num("LETHAL_DOSAGE_MARKER", "pulse_hz", 3f);
    /**
     * Drip count is stacks − DRIPS_FROM + 1, so with 5 a mark at 7 stacks shows 3 drips and one at
     * 4 stacks shows none.
     */
    private static final int DRIPS_FROM = (int) DeathdealingDraw.num("LETHAL_DOSAGE_MARKER", "drips_from", 5f);
    private static final float DRIP_RATE = DeathdealingDraw.num("LETHAL_DOSAGE_MARKER", "drip_rate", 0.6f);

    // Atenuación por distancia (de verlo de cerca a no verlo de lejos).
    private static final float NEAR = DeathdealingDraw.num("LETHAL_DOSAGE_MARKER", "near", 6f);
    /**
     * Markers farther than this are skipped, and alpha ramps down over the last fifth of the
     * range, from 38.4 to 48 with the default.
     */
    private static final float FAR = DeathdealingDraw.num("LETHAL_DOSAGE_MARKER", "far", 48f);

    /**
     * Seconds; multiplied by 20 wherever it is compared with tick differences.
     */
    private static final float FADE = DeathdealingDraw.num("LETHAL_DOSAGE_MARKER", "fade", 0.5f); // seg de desvanecido
    private static final float POP = DeathdealingDraw.num("LETHAL_DOSAGE_MARKER", "pop", 0.15f); // seg del stack nuevo
    private static final float[] OUTLINE_RGB = DeathdealingDraw.rgb("LETHAL_DOSAGE_MARKER", "outline", 0x12061C);

    // Tiers desde el layout: tiers = [[umbral, "#hex"]].
    private static int[] TIER_FROM;
    /**
     * Parallel to TIER_FROM; tierOf takes the last threshold reached, so thresholds should ascend.
     */
    private static float[][] TIER_RGB;

    static {
        // A missing or non-array entry selects the defaults; each entry must be an array holding
        // an integer threshold and a colour string, otherwise the getAs calls throw during class
        // initialisation.
        JsonElement tiers = DeathdealingLayout.at(DeathdealingLayout.get("LETHAL_DOSAGE_MARKER"), "tiers");
        int n = tiers != null && tiers.isJsonArray() ? tiers.getAsJsonArray().size() : 0;
        if (n == 0) {
            TIER_FROM = new int[]{1, 4, 6, 8, 9};
            TIER_RGB = new float[][]{hex("#9a5cff"), hex("#c94dff"), hex("#ff4fb8"), hex("#b8ff4f"), hex("#5dff8c")};
        } else {
            TIER_FROM = new int[n];
            TIER_RGB = new float[n][];
            for (int i = 0; i < n; i++) {
                JsonArray t = tiers.getAsJsonArray().get(i).getAsJsonArray();
                TIER_FROM[i] = t.get(0).getAsInt();
                TIER_RGB[i] = hex(t.get(1).getAsString());
            }
        }
    }

    /**
     * Reads the six characters after the first one as hex RGB and scales each channel to 0..1;
     * extra trailing characters are ignored and a shorter string throws.
     */
    private static float[] hex(String h) {
        int c = Integer.parseInt(h.substring(1, 7), 16);
        return new float[]{((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f};
    }

    /** Estado por mob marcado. Instantes en game-ticks. */
    private static final class Mark {
        int stacks;
        /**
         * MAX_VALUE means the mark never expires on its own, as during detonation.
         */
        double expireAt = Double.MAX_VALUE; // caducidad de los stacks
        /**
         * The timestamp fields use NaN for "has not happened", so they are tested with isNaN
         * rather than comparisons.
         */
        double fadeFrom = Double.NaN; // desvanecido sin detonación
        double stunAt = Double.NaN; // detonación
        double popAt = Double.NaN; // stack nuevo recién llegado
    }

    /**
     * Keyed by entity id; entries persist until tick removes them or clear runs.
     */
    private static final Map<Integer, Mark> MARKS = new HashMap<>();

    private LethalDosageMarkerClient() {
    }

    /** Estado del marcador recibido del servidor. */
    public static void accept(LethalDosagePayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Includes the partial tick so timestamps line up with the interpolated time used in
        // submit.
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Mark m = MARKS.get(p.entityId());
        // A detonation creates a mark if needed, fills it to MAX and disables expiry; the stun
        // branch takes priority over any earlier fade in both tick and submit.
        if (p.stun()) { // detonación: marco lleno y a estallar
            if (m == null) {
                MARKS.put(p.entityId(), m = new Mark());
            }
            m.stunAt = now;
            m.stacks = MAX;
            m.expireAt = Double.MAX_VALUE;
            return;
        }
        if (p.stacks() <= 0) { // sin stacks: empieza el desvanecido
            // A fade starts only once and never after a detonation.
            if (m != null && Double.isNaN(m.stunAt) && Double.isNaN(m.fadeFrom)) {
                m.fadeFrom = now;
            }
            return;
        }
        // A fading or detonated mark is replaced so its old timestamps cannot leak into the new
        // one; the fresh mark starts at 0 stacks, so any positive count triggers a pop.
        if (m == null || !Double.isNaN(m.fadeFrom) || !Double.isNaN(m.stunAt)) { // reaparición: marco nuevo entero
            MARKS.put(p.entityId(), m = new Mark());
        }
        if (p.stacks() > m.stacks) {
            m.popAt = now;
        }
        m.stacks = p.stacks();
        // Stored as an absolute tick so tick can compare it directly with game time.
        m.expireAt = now + p.remainingTicks();
    }

    static void clear() {
        MARKS.clear();
    }

    /** Por tick de cliente; sin mundo = todo fuera. */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        // Whole ticks only; the partial tick is not needed for the removal timing.
        double now = mc.level.getGameTime();
        MARKS.entrySet().removeIf(e -> {
            Mark m = e.getValue();
            if (!Double.isNaN(m.stunAt)) { // tras detonar: flash + desvanecido
                // Removed after the 0.2 s flash plus the fade plus a 2-tick margin: with FADE 0.5
                // that is 16 ticks after detonation.
                return now - m.stunAt > (0.2 + FADE) * 20.0 + 2.0;
            }
            if (!Double.isNaN(m.fadeFrom)) {
                // With FADE 0.5 a fading mark is removed 12 ticks after its fade started.
                return now - m.fadeFrom > (FADE * 20f) + 2.0f;
            }
            if (now >= m.expireAt) { // caducidad natural: empieza a desvanecerse
                // Fade is dated from the expiry tick rather than from now, so a late tick does not
                // lengthen the fade.
                m.fadeFrom = m.expireAt;
                return false;
            }
            return false;
        });
        // Pruning by entity existence runs only once the map exceeds 512 entries.
        if (MARKS.size() > 512) { // higiene: fuera las entidades que ya no existen
            MARKS.keySet().removeIf(id -> mc.level.getEntity(id) == null);
        }
    }

    /**
     * Returns the index of the last threshold not above stacks, or 0 if none is reached; with
     * thresholds 1,4,6,8,9 and 7 stacks the result is 2.
     */
    private static int tierOf(int stacks) {
        int k = 0;
        for (int i = 0; i < TIER_FROM.length; i++) {
            if (stacks >= TIER_FROM[i]) {
                k = i;
            }
        }
        return k;
    }

    /** Pipeline de geometría custom del nivel. */
    static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (MARKS.isEmpty() || mc.level == null) {
            return;
        }
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        if (camera == null) {
            return;
        }
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        float time = DeathdealingDraw.time(partial);
        Vec3 cam = camera.pos;

        // Ejes de cámara derivados del orientation.
        Vector3f r = camera.orientation.transform(new Vector3f(1f, 0f, 0f));
        Vector3f u = camera.orientation.transform(new Vector3f(0f, 1f, 0f));
        Vector3f b = camera.orientation.transform(new Vector3f(0f, 0f, 1f));
        // Copied into arrays for the billboard calls; right and up also place the pips relative to
        // the skull.
        float[] right = {r.x, r.y, r.z};
        float[] up = {u.x, u.y, u.z};
        float[] back = {b.x, b.y, b.z};

        int tiers = TIER_FROM.length;
        // Marco.
        DeathdealingDraw.Batch outline = new DeathdealingDraw.Batch(OUTLINE, 256);
        // Relleno y pips, un lote por tier.
        DeathdealingDraw.Batch[] skulls = new DeathdealingDraw.Batch[tiers];
        // Each batch is submitted with a single tint, so skulls and pips of different tiers need
        // separate batches.
        DeathdealingDraw.Batch[] pips = new DeathdealingDraw.Batch[tiers];
        for (int i = 0; i < tiers; i++) {
            skulls[i] = new DeathdealingDraw.Batch(SKULL, 256);
            pips[i] = new DeathdealingDraw.Batch(PIP, 2560);
        }
        DeathdealingDraw.Batch drips = new DeathdealingDraw.Batch(DeathdealingDraw.CROSSED, 512);

        // Used to hide a marker on the camera entity itself in first-person view.
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();

        for (var e : MARKS.entrySet()) {
            Entity target = mc.level.getEntity(e.getKey());
            if (target == null || !target.isAlive() || target.isInvisible()
                    || target == mc.getCameraEntity() && firstPerson) {
                continue;
            }
            Mark m = e.getValue();
            // Interpolated position raised above the bounding box by LIFT.
            Vec3 head = target.getPosition(partial).add(0, target.getBbHeight() + LIFT, 0);
            double dist = head.distanceTo(cam);
            if (dist > FAR) {
                continue;
            }
            // At 12 blocks with NEAR 6, hold is 2, doubling the world size to offset perspective
            // shrink.
            float hold = (float) Math.max(1d, dist / NEAR);
            // The argument to ease is 0 at 80% of FAR and 1 at FAR.
            float farK = 1f - DeathdealingDraw.ease((float) ((dist - FAR * 0.8d) / (FAR * 0.2d)));

            float fade = 1f;
            float flash = 0f;
            boolean stunned = !Double.isNaN(m.stunAt);
            if (stunned) {
                // The flash falls linearly from 1 to 0 over 0.4 s, and the fade begins 0.2 s after
                // detonation.
                float k = (float) ((now - m.stunAt) / 20d); // segundos desde la detonación
                flash = Math.max(0f, 1f - k / 0.4f);
                fade = 1f - DeathdealingDraw.ease((k - 0.2f) / FADE);
            } else if (!Double.isNaN(m.fadeFrom)) {
                fade = 1f - DeathdealingDraw.ease((float) ((now - m.fadeFrom) / 20d / FADE));
            }
            // Nearly invisible marks are skipped without adding geometry.
            if (fade <= 0.01f) {
                continue;
            }

            // Clamping keeps the tier lookup and the pip loop inside their ranges.
            int s = Math.clamp(m.stacks, 1, MAX);
            int tier = tierOf(s);
            float a = fade * farK;
            // From PULSE_FROM stacks the size oscillates by ±12% at PULSE_HZ.
            float pulse = s >= PULSE_FROM ? 1f + 0.12f * (float) Math.sin(time * PULSE_HZ * Math.PI * 2d) : 1f;
            // Scale is 1.35 right after a new stack and falls linearly to 1 over POP seconds;
            // halfway through it is 1.175.
            float popK = (!Double.isNaN(m.popAt) && now - m.popAt < POP * 20f)
                    ? 1f + 0.35f * (1f - (float) ((now - m.popAt) / 20d / POP)) : 1f;
            // The flash adds up to 80% and detonation adds growth of up to 60% as fade approaches
            // 0.
            float size = SIZE * hold * pulse * popK * (1f + 0.8f * flash + (stunned ? 0.6f * (1f - fade) : 0f));

            double hx = head.x - cam.x;
            double hy = head.y - cam.y;
            double hz = head.z - cam.z;
            // Positions are passed relative to the camera.
            outline.billboard(hx, hy, hz, size, a, right, up, back);
            // The fill gets extra alpha from the flash, capped at 1.
            skulls[tier].billboard(hx, hy, hz, size, Math.min(1f, a * (1f + flash)), right, up, back);

            // Pips: uno por slot, lleno o apagado, centrados bajo la calavera.
            for (int p = 0; p < MAX; p++) {
                boolean lit = p < s;
                float spread = stunned ? (1f + 3f * (1f - fade)) : 1f; // se separan al detonar
                // Unlit slots are drawn at 80% size, and the newest lit pip grows with popK
                // squared.
                float ps = PIP_SIZE * hold * (lit ? 1f : 0.8f) * (p == s - 1 ? popK * popK : 1f);
                // Centred on the skull: with 10 slots, slot 0 sits 4.5 gaps left and slot 9 sits
                // 4.5 gaps right.
                double ox = (p - (MAX - 1) / 2d) * PIP_GAP * hold * spread;
                // Placed below the skull in proportion to its size and sinking up to a further 0.3
                // during detonation.
                double oy = -size * 0.62 - (stunned ? (1f - fade) * 0.3 : 0);
                pips[tier].billboard(hx + right[0] * ox + up[0] * oy,
                        hy + right[1] * ox + up[1] * oy,
                        hz + right[2] * ox + up[2] * oy,
                        ps, a * (lit ? 1f : 0.2f), right, up, back);
            }

            // Derrame: gotas que caen bajo la calavera a partir de DRIPS_FROM stacks.
            for (int d = 0; d < Math.max(0, s - DRIPS_FROM + 1); d++) {
                // Each drip's phase is offset by a hash of entity id and drip index, so drips fall
                // out of step; over one cycle a drip drops 1.4 units while its alpha falls to 0.
                float ph = (float) ((time * DRIP_RATE * 1.5
                        + DeathdealingDraw.hash(e.getKey(), d, 4.0)) % 1d);
                // Horizontal jitter of up to ±0.2 per axis, fixed per drip.
                drips.put(hx + (DeathdealingDraw.hash(e.getKey(), d, 5.0) - 0.5) * 0.4,
                        hy - ph * 1.4,
                        hz + (DeathdealingDraw.hash(e.getKey(), d, 6.0) - 0.5) * 0.4,
                        0.14f * hold, 0.2f * hold, 0.14f * hold,
                        DeathdealingDraw.hash(e.getKey(), d, 7.0) * 3f, a * (1f - ph), 0);
            }
        }

        var collector = event.getSubmitNodeCollector();
        // El marco va antes (orden 44) que el relleno y los pips (orden 45).
        submit(collector, outline, OUTLINE_RGB, true, time, "dosage_outline", 44);
        // Skulls and pips of a tier share that tier's colour.
        for (int i = 0; i < tiers; i++) {
            submit(collector, skulls[i], TIER_RGB[i], false, time, "dosage_skull_" + i, 45);
            submit(collector, pips[i], TIER_RGB[i], false, time, "dosage_pips_" + i, 45);
        }
        if (!drips.isEmpty()) {
            // Drips are always tinted with the highest tier's colour, whatever the mark's tier.
            var m = DeathdealingDraw.poison(drips, 5, time, 1f, 0f, 0, 0, 0, 1f)
                    .rgb(3, TIER_RGB[tiers - 1], 1f)
                    .rgb(8, new float[]{0.95f, 1f, 0.96f}, 1f)
                    .set(9, 1.9f, 1f, 0f, 0f);
            DeathdealingDraw.submit(collector, m, drips, 0, "dosage_drips",
                    DeathdealingDraw.argb(TIER_RGB[tiers - 1], 1f));
        }
    }

    /** Pasada de atlas para calaveras y pips.
     *  {@code opaque} = pasada del marco: tinte también en el canal 8 y otros parámetros en el 9. */
    private static void submit(SubmitNodeCollector collector, DeathdealingDraw.Batch b, float[] tint, boolean opaque,
                               float time, String key, int order) {
        // Empty batches are not submitted.
        if (b.isEmpty()) {
            return;
        }
        // The opaque flag selects the tint versus white for channel 8 and a different parameter
        // set for channel 9.
        var m = DeathdealingDraw.poison(b, 5, time, 1f, 0, 0, 0, 0, 1f)
                .pixelAtlas(SHEET)
                .rgb(3, tint, 1f)
                .rgb(8, opaque ? tint : new float[]{1f, 1f, 1f}, 1f)
                .set(9, opaque ? 1f : 1.35f, opaque ? 0f : 0.7f, opaque ? 1f : 0f, 0f)
                .bridgeDepthPrepass(false);
        DeathdealingDraw.submit(collector, m, b, 0, key, 0, order);
    }
}
