/*
 * Reads one JSON resource from the classpath into final fields, built once and shared. get()
 * builds the object lazily under double-checked locking, and load() opens and parses the resource.
 * The constructor walks the liquid, pour and dome sections in turn, using the small helpers f,
 * floats, copy and arm to pull numbers out of each. pourRow is the one method that computes
 * anything: it blends between captured rows. A missing key or a short array makes construction
 * fail, so no partly filled instance is ever published.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Tuning data for Blut Vene Anhaben, loaded once from
 * {@code assets/bleachcraft/heilig/blut_vene_anhaben.json}: the liquid timeline, stream and pour
 * capture, and the dome mesh and sheen parameters.
 */
public final class BlutVeneAnhabenData {

    public static final String RESOURCE = "/assets/bleachcraft/heilig/blut_vene_anhaben.json";

    /**
     * Volatile is what makes the double-checked read in get() sound: a thread that sees a non-null
     * reference also sees every final field fully assigned.
     */
    private static volatile BlutVeneAnhabenData instance;

    // --- liquid ---------------------------------------------------------------
    /** Timeline moments from {@code liquid.t}. */
    public final float coat0, land, drain0, drain1, morph0, morph1, spread, widen0, widen1, out0, out1, streakEnd;

    /** The two contact pairs from {@code liquid.contacts}, flattened to 4 floats. */
    public final float[] contacts = new float[4];

    /** The packed spoke arrays {@code A}, {@code B} and {@code C}; four floats per spoke. */
    public final float[] spokeA, spokeB, spokeC;
    /**
     * Derived from spokeA alone, as its length divided by four with any remainder dropped. For
     * example, 10 floats give 2 spokes; spokeB and spokeC are not checked against it.
     */
    public final int spokeCount;

    /** Ring radii squared, tether grow/retract, and the pour capture's time step. */
    public final float ringRin2, ringRout2, tetherGrow, tetherRetract, pourDt;
    /**
     * The pour capture, right then left: one row per capture step, each 12 floats
     * (forearm, palm, axisX, axisZ).
     */
    public final float[][] pourRight, pourLeft;

    /** Stream shape parameters from {@code liquid.stream}. */
    public final float coatSplit, coatHalf, capLen, bulge, contactLift, coatN, fallNeck;
    public final float[] ringIn = new float[3], ringOut = new float[3];
    public final float[] fallHw = new float[3], fallHd = new float[3];
    public final float[] wobble = new float[2];
    public final int pourRings, pourAround;

    // --- dome -----------------------------------------------------------------
    public final float radius, form, fade, shatter, formFront, frontBand, flyIn, breathe, fadeLift, crackTime;
    public final int segments, rings;

    /** Ripple parameters from {@code dome.mesh.ripple}. */
    public final float rippleSpeed, rippleWidth, rippleAmp, rippleDecay, rippleFreq, rippleLife;

    /** Shard parameters from {@code dome.mesh.shard}; the arrays are two-value ranges. */
    public final float[] shardSpeed = new float[2], shardUp = new float[2], shardSpin = new float[2];
    public final float shardGravity, shardLife;

    /** Sheen parameters from {@code dome.sheen}. */
    public final float iridescence, fresnel, fresnelPower;
    public final float motionGlow;

    /**
     * Each final field is assigned exactly once here, so any key the JSON lacks aborts the whole
     * construction rather than leaving a default value.
     */
    private BlutVeneAnhabenData(JsonObject root) {
        JsonObject liquid = root.getAsJsonObject("liquid");
        JsonObject t = liquid.getAsJsonObject("t");
        coat0 = f(t, "coat0");
        land = f(t, "land");
        drain0 = f(t, "drain0");
        drain1 = f(t, "drain1");
        morph0 = f(t, "morph0");
        morph1 = f(t, "morph1");
        spread = f(t, "spread");
        widen0 = f(t, "widen0");
        widen1 = f(t, "widen1");
        out0 = f(t, "out0");
        out1 = f(t, "out1");
        streakEnd = f(t, "streakEnd");

        // Only the first two entries of the contacts array are read, and only the first two
        // numbers of each; anything beyond that is ignored.
        JsonArray c = liquid.getAsJsonArray("contacts");
        for (int i = 0; i < 2; i++) {
            contacts[2 * i] = c.get(i).getAsJsonArray().get(0).getAsFloat();
            contacts[2 * i + 1] = c.get(i).getAsJsonArray().get(1).getAsFloat();
        }

        JsonObject packed = liquid.getAsJsonObject("packed");
        spokeA = floats(packed.getAsJsonArray("A"));
        spokeB = floats(packed.getAsJsonArray("B"));
        spokeC = floats(packed.getAsJsonArray("C"));
        // For example, an A array of 12 floats yields spokeCount 3.
        spokeCount = spokeA.length / 4;

        JsonObject ring = liquid.getAsJsonObject("ring");
        ringRin2 = f(ring, "rin2");
        ringRout2 = f(ring, "rout2");
        tetherGrow = f(liquid.getAsJsonObject("tether"), "grow");
        tetherRetract = f(liquid.getAsJsonObject("tether"), "retract");
        // The keys are built by index, so the ring object must hold rin0..rin2 and rout0..rout2
        // alongside rin2 and rout2 as used above.
        for (int i = 0; i < 3; i++) {
            ringIn[i] = f(ring, "rin" + i);
            ringOut[i] = f(ring, "rout" + i);
        }

        JsonObject stream = liquid.getAsJsonObject("stream");
        coatSplit = f(stream, "coatSplit");
        coatHalf = f(stream, "coatHalf");
        capLen = f(stream, "capLen");
        bulge = f(stream, "bulge");
        contactLift = f(stream, "contactLift");
        coatN = f(stream, "coatN");
        // This "rings" lives under liquid.stream and is separate from the dome mesh "rings" read
        // further down.
        pourRings = stream.get("rings").getAsInt();
        pourAround = stream.get("around").getAsInt();
        JsonObject fall = stream.getAsJsonObject("fall");
        copy(fall.getAsJsonArray("hw"), fallHw);
        copy(fall.getAsJsonArray("hd"), fallHd);
        fallNeck = f(fall, "neck");
        copy(stream.getAsJsonArray("wobble"), wobble);

        JsonObject pour = root.getAsJsonObject("pour");
        pourDt = f(pour, "dt");
        JsonArray rows = pour.getAsJsonArray("rows");
        // Both hands are sized from the same rows array, so pourRight and pourLeft always have
        // equal length. Every row must contain both a right and a left object.
        pourRight = new float[rows.size()][];
        pourLeft = new float[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            pourRight[i] = arm(row.getAsJsonObject("right"));
            pourLeft[i] = arm(row.getAsJsonObject("left"));
        }

        JsonObject mesh = root.getAsJsonObject("dome").getAsJsonObject("mesh");
        radius = f(mesh, "radius");
        segments = mesh.get("segments").getAsInt();
        rings = mesh.get("rings").getAsInt();
        form = f(mesh, "form");
        fade = f(mesh, "fade");
        shatter = f(mesh, "shatter");
        formFront = f(mesh, "formFront");
        frontBand = f(mesh, "frontBand");
        flyIn = f(mesh, "flyIn");
        breathe = f(mesh, "breathe");
        fadeLift = f(mesh, "fadeLift");
        crackTime = f(mesh, "crackTime");
        JsonObject ripple = mesh.getAsJsonObject("ripple");
        rippleSpeed = f(ripple, "speed");
        rippleWidth = f(ripple, "width");
        rippleAmp = f(ripple, "amp");
        rippleDecay = f(ripple, "decay");
        rippleFreq = f(ripple, "freq");
        rippleLife = f(ripple, "life");
        JsonObject shard = mesh.getAsJsonObject("shard");
        copy(shard.getAsJsonArray("speed"), shardSpeed);
        copy(shard.getAsJsonArray("up"), shardUp);
        copy(shard.getAsJsonArray("spin"), shardSpin);
        shardGravity = f(shard, "gravity");
        shardLife = f(shard, "life");

        JsonObject sheen = root.getAsJsonObject("dome").getAsJsonObject("sheen");
        iridescence = f(sheen, "iridescence");
        fresnel = f(sheen, "fresnel");
        fresnelPower = f(sheen, "fresnelPower");
        motionGlow = f(sheen, "motionGlow");
    }

    /**
     * The local copy means the common path reads the volatile field only once. The second null
     * check inside the lock stops two threads that both saw null from each calling load().
     */
    public static BlutVeneAnhabenData get() {
        BlutVeneAnhabenData d = instance;
        if (d == null) {
            synchronized (BlutVeneAnhabenData.class) {
                if (instance == null) {
                    instance = load();
                }
                d = instance;
            }
        }
        return d;
    }

    static BlutVeneAnhabenData load() {
        // The leading slash resolves the path from the classpath root. A null stream means the
        // resource is absent, which is reported as IllegalStateException. Only IOException is
        // wrapped below; parse errors propagate as they are.
        try (InputStream in = BlutVeneAnhabenData.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("missing " + RESOURCE);
            }
            return new BlutVeneAnhabenData(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException exception) {
            throw new IllegalStateException("cannot read " + RESOURCE, exception);
        }
    }

    /** The pour pose at {@code seconds} into the capture, {@code right} selecting the hand,
     *  linearly interpolated between rows. 12 floats: forearm, palm, axisX, axisZ. */
    public float[] pourRow(boolean right, double seconds) {
        float[][] rows = right ? pourRight : pourLeft;
        // x is a fractional row index. Clamping makes times before zero use row 0 and times past
        // the end use the last row. For example, with pourDt 0.05 and seconds 0.12, x is 2.4.
        // Math.clamp throws when its bounds are reversed, so the capture needs at least one row.
        double x = Math.clamp(seconds / this.pourDt, 0.0, rows.length - 1.0);
        int i = (int) Math.floor(x);
        // Capping j makes the final row blend with itself, so a clamped x at the end returns that
        // row exactly.
        int j = Math.min(rows.length - 1, i + 1);
        // Continuing the example, i is 2, j is 3 and k is 0.4, so each output float is 40% of the
        // way from row 2 to row 3.
        float k = (float) (x - i);
        float[] out = new float[12];
        for (int n = 0; n < out.length; n++) {
            out[n] = rows[i][n] + (rows[j][n] - rows[i][n]) * k;
        }
        return out;
    }

    private static float[] arm(JsonObject arm) {
        float[] out = new float[12];
        // The packed layout is forearm at indices 0..2, palm at 3..5, axisX at 6..8 and axisZ at
        // 9..11, three floats each.
        String[] keys = {"forearm", "palm", "axisX", "axisZ"};
        for (int k = 0; k < 4; k++) {
            JsonArray a = arm.getAsJsonArray(keys[k]);
            for (int n = 0; n < 3; n++) {
                out[k * 3 + n] = a.get(n).getAsFloat();
            }
        }
        return out;
    }

    /**
     * Gson returns null for an absent key, so the chained getAsFloat fails with
     * NullPointerException.
     */
    private static float f(JsonObject o, String key) {
        return o.get(key).getAsFloat();
    }

    /**
     * Unlike copy, this sizes its result to whatever the JSON array holds, so spoke arrays may be
     * any length.
     */
    private static float[] floats(JsonArray array) {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.get(i).getAsFloat();
        }
        return out;
    }

    /**
     * Exactly out.length elements are read. A shorter JSON array fails with an index error, and
     * extra elements are ignored.
     */
    private static void copy(JsonArray array, float[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = array.get(i).getAsFloat();
        }
    }
}
