/*
 * Holds one body part's baked vein vertices and feeds them to the Blut Vene pipeline. pack()
 * compresses each 15-float overlay record into three ints and four floats. The constructor checks
 * that the position, attribute and packed arrays describe the same vertex count, and render()
 * emits those vertices in order. prepare() ensures the GPU tables exist and bindTextures() binds
 * them. writeUniform() fills the BlutVene block with the frame's hit arrays, fixed tuning vectors,
 * layer parameters, per-draw context values and colours.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.Objects;

import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneClient;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneLook;

/** Blut Vene geometry for one body part: baked vertices with packed vein
 *  attributes, plus the BlutVene uniform block. The debug channel and field
 *  mode are read from the system properties {@code bleachcraft.blutVeneDebug}
 *  and {@code bleachcraft.blutVeneField}. */
public final class BlutVeneMaterial implements ReiatsuCustomMaterial {
    public static final String BLOCK = "BlutVene";
    /** 85 std140 vec4s. */
    public static final int UNIFORM_SIZE;
    /**
     * Coordinates are scaled by 2048 into signed shorts, so ±32767 covers about ±16 units in steps
     * of 1/2048.
     */
    static final float FOOT_SCALE = 2048f; // signed-short coordinates
    /**
     * Heights of 0 to 4 map onto the attribute range 0 to 1, and larger values are clamped.
     */
    static final float HEIGHT_SCALE = 4f;
    /**
     * Both properties are read once, when the class loads.
     */
    private static final int DEBUG_CHANNEL =
            Integer.getInteger("bleachcraft.blutVeneDebug", 0);
    private static final int FIELD_MODE =
            Integer.getInteger("bleachcraft.blutVeneField", 0);

    private final float[] positions;
    private final float[] attributes;
    private final int[] packed;
    private final BlutVeneClient.Frame frame;
    private final float fieldScale;

    /** Floats in one overlay record. */
    static final int OVERLAY_FLOATS = 15;

    static {
        Std140SizeCalculator size = new Std140SizeCalculator();
        // Reserves 85 vec4 slots, and writeUniform writes the block in this same vec4 units.
        for (int i = 0; i < 85; i++) {
            size.putVec4();
        }
        UNIFORM_SIZE = size.get();
    }

    public BlutVeneMaterial(float[] positions, float[] attributes, int[] packed,
                            BlutVeneClient.Frame frame, float fieldScale) {
        this.positions = Objects.requireNonNull(positions);
        this.attributes = Objects.requireNonNull(attributes);
        this.packed = Objects.requireNonNull(packed);
        this.frame = Objects.requireNonNull(frame);
        this.fieldScale = fieldScale;
        // Uses 3 position floats, 4 attribute floats and 3 packed ints per vertex, and the vertex
        // count must be a multiple of 4. For example, 8 vertices need 24, 32 and 24 entries.
        if (positions.length / 3 != attributes.length / 4
                || positions.length / 3 != packed.length / 3
                || positions.length % 12 != 0) {
            throw new IllegalArgumentException("Blut Vene vertex arrays disagree");
        }
    }

    public int vertexCount() {
        return positions.length / 3;
    }

    /** Packs one overlay record into three packed words and four attribute
     *  floats. */
    public static void pack(float[] overlay, int base, float[] attributes, int attributeBase,
                            int[] packed, int packedBase) {
        int face = Math.round(overlay[base + 5]);
        int mode = Math.round(overlay[base + 6]);
        // Maps -1..1 onto 1..255 around 128, and 0 never occurs. For example, 0.5 becomes
        // round(63.5) = 64, plus 128 gives 192.
        int mx = Math.clamp(Math.round(overlay[base + 7] * 127f) + 128, 1, 255);
        int my = Math.clamp(Math.round(overlay[base + 8] * 127f) + 128, 1, 255);
        // Packs my into the top byte, then face, then mode, with mx in the lowest byte.
        packed[packedBase] = (my << 24) | ((face & 0xff) << 16) | ((mode & 0xff) << 8) | mx;
        packed[packedBase + 1] = shorts(overlay[base + 11], overlay[base + 12]);
        packed[packedBase + 2] = shorts(overlay[base + 13], overlay[base + 14]);
        attributes[attributeBase] = overlay[base + 3];
        attributes[attributeBase + 1] = overlay[base + 4];
        attributes[attributeBase + 2] = Math.clamp(overlay[base + 9] / HEIGHT_SCALE, 0f, 1f);
        attributes[attributeBase + 3] = Math.clamp(overlay[base + 10] / HEIGHT_SCALE, 0f, 1f);
    }

    static int shorts(float a, float b) {
        // For example, 0.25 becomes 512. Values beyond about ±16 saturate at the short limits.
        int u = Math.clamp(Math.round(a * FOOT_SCALE), -32768, 32767);
        int v = Math.clamp(Math.round(b * FOOT_SCALE), -32768, 32767);
        // The first value goes in the low 16 bits and the second in the high 16 bits.
        return (u & 0xFFFF) | ((v & 0xFFFF) << 16);
    }

    @Override
    public void render(PoseStack.Pose pose, VertexConsumer consumer) {
        // Vertex t reads positions and packed words from index 3t and attributes from index 4t.
        for (int t = 0; t < positions.length / 3; t++) {
            consumer.addVertex(positions[t * 3], positions[t * 3 + 1], positions[t * 3 + 2],
                    packed[t * 3], attributes[t * 4], attributes[t * 4 + 1],
                    packed[t * 3 + 1], packed[t * 3 + 2],
                    attributes[t * 4 + 2], attributes[t * 4 + 3], 0f);
        }
    }

    @Override
    public RenderPipeline pipeline(Pass pass) {
        return BlutVenePipelines.pipeline(pass);
    }

    /** Copy of the baked positions. */
    public float[] debugPositions() {
        // A clone, so callers cannot change the baked array.
        return positions.clone();
    }

    @Override
    public boolean prepare() {
        return BlutVeneGpuData.ensure();
    }

    @Override
    public String uniformBlock() {
        return BLOCK;
    }

    @Override
    public void bindTextures(RenderPass pass) {
        BlutVeneGpuData.bind(pass);
    }

    @Override
    public void writeUniform(ByteBuffer buffer, DrawContext context) {
        Std140Builder b = Std140Builder.intoBuffer(buffer);
        // The three hit arrays come first, each written as whole vec4s.
        putArray(b, frame.hitA());
        putArray(b, frame.hitB());
        putArray(b, frame.hitC());
        b.putVec4(0.16f, 0.22f, 0.22f, 0.38f);
        b.putVec4(3.5f, 13.0f, 1.5f, 1.6f);
        b.putVec4(0.35f, 0.35f, 0.3f, 9f);
        b.putVec4(1f, 0.96f, 0.55f, 0.55f);
        b.putVec4(1f, 0f, DEBUG_CHANNEL, 0.35f);
        b.putVec4(FIELD_MODE, 0.25f, 1.6f, 0.06f);
        b.putVec4(1f, 0.4f, 0.008f, 0f);
        for (float[] layer : BlutVeneLook.LAYERS) {
            b.putVec4(layer[0], layer[1], layer[2], layer[3]);
        }
        for (float[] layer : BlutVeneLook.LAYERS) {
            b.putVec4(layer[4], layer[5], layer[6], layer[7]);
        }
        b.putVec4(context.outlineWidth(), context.outlineIntensity(),
                context.bloomIntensity(), 2f);
        // forwardDepth is encoded as 1 or 0 in the third component.
        b.putVec4(frame.time(), fieldScale, context.forwardDepth() ? 1f : 0f, 0f);
        // Every colour but the last is converted from sRGB to linear.
        for (int i = 0; i < BlutVeneLook.COLOURS.length; i++) {
            int rgb = BlutVeneLook.COLOURS[i];
            float r = ((rgb >>> 16) & 0xFF) / 255f;
            float g = ((rgb >>> 8) & 0xFF) / 255f;
            float bl = (rgb & 0xFF) / 255f;
            if (i == BlutVeneLook.COLOURS.length - 1) {
                b.putVec4(r, g, bl, 1f);
            } else {
                b.putVec4(BlutVeneLook.srgbToLinear(r), BlutVeneLook.srgbToLinear(g),
                        BlutVeneLook.srgbToLinear(bl), 1f);
            }
        }
    }

    private static void putArray(Std140Builder b, float[] values) {
        // Trailing floats that do not fill a whole vec4 are dropped. For example, 10 values write
        // 2 vec4s.
        for (int i = 0; i + 3 < values.length; i += 4) {
            b.putVec4(values[i], values[i + 1], values[i + 2], values[i + 3]);
        }
    }
}
