package net.mcreator.bleachcraft.client.kido;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the ground debris bones (px_slab, px_plat, px_rubble) of a baked clip as real block faces.
 *
 * Each cube's quads are posed from the baked steps and split into roughly one-block cells. Every cell takes its
 * texture from the block column found under the cube's rest position, picking a deeper row the lower the cell
 * sat at rest, and tinted faces take that block's tint.
 */
final class KidoGoryuDebris {

    /** {@code px_slab}, {@code px_plat}, {@code px_rubble}. */
    static final String[] BONES = {"px_slab", "px_plat", "px_rubble"};

    /** DOWN, UP, NORTH, SOUTH, WEST, EAST. */
    private static final float[] SHADE = {0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F};

    /** Rows sampled per block column. */
    private static final int DEPTH = 6;

    /** Sampled block columns per play, keyed by each cube's first vertex index. */
    private static final Map<Object, Map<Integer, BlockState[]>> COLUMNS = new WeakHashMap<>();

    /**
     * Face rectangles per block state, built from the block model and reused for every later
     * frame and play until the block models are reloaded.
     */
    private static final Map<BlockState, Face[]> FACES = new HashMap<>();

    /** The block state model set the cached faces were built from. */
    private static Object facesModels;

    private KidoGoryuDebris() {
    }

    /**
     * True when the bone name starts with any debris prefix, so numbered or suffixed bones such as
     * px_rubble2 also count; null is never debris.
     */
    static boolean isDebris(String bone) {
        if (bone == null) {
            return false;
        }
        for (String b : BONES) {
            if (bone.startsWith(b)) {
                return true;
            }
        }
        return false;
    }

    /** Submits the debris cubes; platform cubes only while the caster is lifted. */
    static void submit(SubmitNodeCollector collector, PoseStack stack, Object play, ClientLevel level,
            KidoBakedClips.Baked baked, double age, boolean loop, Vec3 at,
            Quaternionf rot, Vector3f scale, Vec3 cam, boolean casterLifted) {
        List<KidoBakedClips.Cube> cubes = new ArrayList<>();
        for (KidoBakedClips.Cube c : baked.cubes()) {
            // Cubes with fewer than four vertices cannot form even one quad and are dropped here.
            if (isDebris(c.bone()) && c.count() >= 4
                    && (casterLifted || !c.bone().startsWith("px_plat"))) {
                cubes.add(c);
            }
        }
        if (cubes.isEmpty()) {
            return;
        }
        // stepAt fills pair with the two baked step indices around age and blend with the fraction
        // between them.
        int[] pair = new int[2];
        float[] blend = new float[1];
        baked.stepAt(age, loop, pair, blend);
        float[] sa = baked.steps()[pair[0]];
        float[] sb = baked.steps()[pair[1]];
        // Step 0 is the rest pose; it picks each cube's column and classifies its faces.
        float[] rest = baked.steps()[0];
        float k = blend[0];

        // Columns are sampled once per play and cube, so debris keeps the same blocks while it
        // moves; the weak map lets an entry go when its play key is no longer referenced.
        Map<Integer, BlockState[]> columns = COLUMNS.computeIfAbsent(play, p -> new HashMap<>());
        BlockState[][] perCube = new BlockState[cubes.size()][];
        for (int i = 0; i < cubes.size(); i++) {
            KidoBakedClips.Cube c = cubes.get(i);
            perCube[i] = columns.computeIfAbsent(c.first(),
                    key -> column(level, restCentre(c, rest, at, rot, scale)));
        }
        // One light value, sampled just above the origin, serves every cube.
        BlockPos lightAt = BlockPos.containing(at.add(0, 1.2, 0));
        int light = LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, lightAt),
                level.getBrightness(LightLayer.SKY, lightAt));
        Vec3 rel = at.subtract(cam);
        int[] tints = new int[DEPTH];
        for (int i = 0; i < cubes.size(); i++) {
            final int ci = i;
            final BlockState[] col = perCube[i];
            // One tint per column row, sampled at the origin.
            for (int r = 0; r < DEPTH; r++) {
                tints[r] = tint(level, col[r], BlockPos.containing(at));
            }
            // The lambda runs after this loop has moved on, so each cube gets its own copy of the
            // shared tints buffer.
            final int[] colTints = tints.clone();
            collector.submitCustomGeometry(stack, RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS),
                    (pose, out) -> box(pose, out, cubes.get(ci), sa, sb, k, rest, rel, rot, scale,
                            col, colTints, light));
        }
    }

    /** A block model face's UV rectangle and whether it is tinted. */
    private record Face(float u0, float v0, float u1, float v1, boolean tinted) {
    }

    /**
     * Six block states going down from the first solid block found within ten blocks below the centre raised by
     * two.
     */
    private static BlockState[] column(ClientLevel level, Vec3 centre) {
        BlockState[] out = new BlockState[DEPTH];
        // Starting two blocks above the centre lets the search find a surface slightly higher than
        // the rest point.
        BlockPos.MutableBlockPos p = BlockPos.containing(centre.x, centre.y + 2, centre.z).mutable();
        int top = Integer.MIN_VALUE;
        // Only ten rows are tried; if none is solid and collidable, top stays unset and the whole
        // column is dirt.
        for (int i = 0; i < 10; i++) {
            BlockState s = level.getBlockState(p);
            if (!s.isAir() && s.getFluidState().isEmpty() && !s.getCollisionShape(level, p).isEmpty()) {
                top = p.getY();
                break;
            }
            p.move(Direction.DOWN);
        }
        // Missing, air or fluid rows repeat the row above; the first row falls back to dirt.
        BlockState fallback = Blocks.DIRT.defaultBlockState();
        for (int r = 0; r < DEPTH; r++) {
            BlockState s = top == Integer.MIN_VALUE ? null
                    : level.getBlockState(new BlockPos(p.getX(), top - r, p.getZ()));
            if (s == null || s.isAir() || !s.getFluidState().isEmpty()) {
                s = r == 0 ? fallback : out[r - 1];
            }
            out[r] = s;
        }
        return out;
    }

    /** World position of a cube's rest centre, its height never above the origin. */
    private static Vec3 restCentre(KidoBakedClips.Cube c, float[] rest, Vec3 at, Quaternionf rot,
            Vector3f scale) {
        float x = 0, y = 0, z = 0;
        for (int i = 0; i < c.count(); i++) {
            // Vertex positions are packed as x, y, z floats, so vertex index n starts at n * 3.
            int o = (c.first() + i) * 3;
            x += rest[o];
            y += rest[o + 1];
            z += rest[o + 2];
        }
        float n = Math.max(1, c.count());
        Vector3f v = rot.transform(new Vector3f(x / n * scale.x, 0, z / n * scale.z));
        // Clamping y to at most zero keeps raised cubes sampling ground at or below the origin
        // rather than above it.
        return at.add(v.x, Math.min(0, y / n * scale.y), v.z);
    }

    /** A block's tint colour at a position, white when it has no tint source. */
    private static int tint(ClientLevel level, BlockState state, BlockPos pos) {
        // Only tint index 0 is queried, so faces using other tint indices still take this colour.
        BlockTintSource source = Minecraft.getInstance().getBlockColors().getTintSource(state, 0);
        if (source == null) {
            return 0xFFFFFF;
        }
        try {
            // The alpha byte is masked off; callers only read the low 24 bits as red, green and
            // blue.
            return source.colorInWorld(state, level, pos) & 0x00FFFFFF;
        } catch (RuntimeException ignored) {
            // Fall back to the state's position-independent tint.
            return source.color(state) & 0x00FFFFFF;
        }
    }

    private static void box(PoseStack.Pose pose, VertexConsumer out, KidoBakedClips.Cube c,
            float[] sa, float[] sb, float k, float[] rest, Vec3 rel, Quaternionf rot, Vector3f scale,
            BlockState[] col, int[] tints, int light) {
        Vector3f v = new Vector3f();
        float[] w = new float[12];
        float[] r = new float[12];
        // Vertices are read in groups of four, one quad each; a trailing group of fewer than four
        // is ignored.
        for (int q = 0; q + 4 <= c.count(); q += 4) {
            for (int j = 0; j < 4; j++) {
                int o = (c.first() + q + j) * 3;
                // Each vertex is blended between steps sa and sb by k, scaled, rotated, then moved
                // to camera-relative space.
                rot.transform(v.set((sa[o] + (sb[o] - sa[o]) * k) * scale.x,
                        (sa[o + 1] + (sb[o + 1] - sa[o + 1]) * k) * scale.y,
                        (sa[o + 2] + (sb[o + 2] - sa[o + 2]) * k) * scale.z));
                w[j * 3] = v.x + (float) rel.x;
                w[j * 3 + 1] = v.y + (float) rel.y;
                w[j * 3 + 2] = v.z + (float) rel.z;
                r[j * 3] = rest[o] * scale.x;
                r[j * 3 + 1] = rest[o + 1] * scale.y;
                r[j * 3 + 2] = rest[o + 2] * scale.z;
            }
            // The rest-pose normal decides whether the quad is a top, a bottom or a side.
            float ax = r[3] - r[0], ay = r[4] - r[1], az = r[5] - r[2];
            float bx = r[9] - r[0], by = r[10] - r[1], bz = r[11] - r[2];
            float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Degenerate rest quads with zero-length normals are skipped rather than divided by
            // zero.
            if (nl < 1e-8F) {
                continue;
            }
            ny /= nl;
            float cy = (r[1] + r[4] + r[7] + r[10]) / 4;
            float cyBox = centreY(c, rest, scale);
            // A quad is a top or bottom when its normal is within about 45 degrees of vertical
            // (|ny| > 0.7); which one depends on whether it sits above the cube's rest centre
            // height. Every other quad is treated as a side.
            Direction dir = Math.abs(ny) > 0.7F ? (cy > cyBox ? Direction.UP : Direction.DOWN) : Direction.NORTH;
            // Cells per edge from the rest edge lengths, in blocks.
            float lenA = dist(r, 0, 1);
            float lenB = dist(r, 0, 3);
            // Rest edges are in blocks after scaling; rounding and clamping gives 1 to 8 cells per
            // edge. For example, a 2.6-block edge becomes 3 cells.
            int na = Math.clamp(Math.round(lenA), 1, 8);
            int nb = Math.clamp(Math.round(lenB), 1, 8);
            float shade = SHADE[dir.get3DDataValue()];
            // Posed normal, flipped to point away from the cube's posed centre.
            float qx = w[3] - w[0], qy = w[4] - w[1], qz = w[5] - w[2];
            float sx = w[9] - w[0], sy = w[10] - w[1], sz = w[11] - w[2];
            float fnx = qy * sz - qz * sy, fny = qz * sx - qx * sz, fnz = qx * sy - qy * sx;
            float fl = (float) Math.sqrt(fnx * fnx + fny * fny + fnz * fnz);
            if (fl < 1e-8F) {
                continue;
            }
            fnx /= fl;
            fny /= fl;
            fnz /= fl;
            float[] mid = posedCentre(c, sa, sb, k, rot, scale, rel);
            // The midpoint of corners 0 and 2 approximates the face centre; if the normal points
            // back towards the cube's middle, it is flipped.
            float fcx = (w[0] + w[6]) / 2 - mid[0], fcy = (w[1] + w[7]) / 2 - mid[1], fcz = (w[2] + w[8]) / 2 - mid[2];
            if (fnx * fcx + fny * fcy + fnz * fcz < 0) {
                fnx = -fnx;
                fny = -fny;
                fnz = -fnz;
            }
            final float nX = fnx, nY = fny, nZ = fnz;
            for (int ia = 0; ia < na; ia++) {
                for (int ib = 0; ib < nb; ib++) {
                    float a0 = ia / (float) na;
                    float a1 = (ia + 1) / (float) na;
                    float b0 = ib / (float) nb;
                    float b1 = (ib + 1) / (float) nb;
                    // The cell centre's rest height picks the column row: lower cells show deeper blocks.
                    float restY = lerp2(r, 1, (a0 + a1) / 2, (b0 + b1) / 2);
                    // Top faces always use the surface row. For other faces, a cell 2.4 blocks
                    // below rest (restY -2.4) gives floor(2.4) = 2 and takes row 2, clamped to
                    // 0..5.
                    int depth = dir == Direction.UP ? 0 : Math.clamp((int) Math.floor(-restY), 0, DEPTH - 1);
                    BlockState state = col[depth];
                    Direction d2 = dir == Direction.NORTH && depth > 0 ? Direction.NORTH : dir;
                    Face face = face(state, d2);
                    // States whose model lookup failed have null faces, and their cells are
                    // skipped.
                    if (face == null) {
                        continue;
                    }
                    int rgb = face.tinted() ? tints[depth] : 0xFFFFFF;
                    // Shade only darkens, using the per-direction factors in SHADE, for example
                    // 0.6 on west and east. The cap at 255 only guards rounding.
                    int cr = Math.min(255, (int) (((rgb >> 16) & 0xFF) * shade));
                    int cg = Math.min(255, (int) (((rgb >> 8) & 0xFF) * shade));
                    int cb = Math.min(255, (int) ((rgb & 0xFF) * shade));
                    float[][] cell = {{a0, b0}, {a1, b0}, {a1, b1}, {a0, b1}};
                    for (float[] uv : cell) {
                        float x = lerp2(w, 0, uv[0], uv[1]);
                        float y = lerp2(w, 1, uv[0], uv[1]);
                        float z = lerp2(w, 2, uv[0], uv[1]);
                        // Side faces orient the texture so v runs down the quad's vertical edge.
                        float la = uv[0] == a0 ? 0 : 1;
                        float lb = uv[1] == b0 ? 0 : 1;
                        boolean vertA;
                        boolean down;
                        float su = la;
                        float sv = lb;
                        if (dir == Direction.NORTH) {
                            // The edge with the larger rest height change is taken as vertical,
                            // and v is flipped so the texture's top stays up.
                            vertA = Math.abs(r[4] - r[1]) > Math.abs(r[10] - r[1]);
                            down = vertA ? r[4] < r[1] : r[10] < r[1];
                            float along = vertA ? la : lb;
                            su = vertA ? lb : la;
                            sv = down ? along : 1 - along;
                        }
                        out.addVertex(pose, x, y, z)
                                .setColor(cr, cg, cb, 0xFF)
                                .setUv(face.u0() + (face.u1() - face.u0()) * su,
                                        face.v0() + (face.v1() - face.v0()) * sv)
                                .setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(light)
                                .setNormal(pose, nX, nY, nZ);
                    }
                }
            }
        }
    }

    /** Average posed position of a cube's vertices, relative to the camera. */
    private static float[] posedCentre(KidoBakedClips.Cube c, float[] sa, float[] sb, float k,
            Quaternionf rot, Vector3f scale, Vec3 rel) {
        float x = 0, y = 0, z = 0;
        Vector3f v = new Vector3f();
        for (int i = 0; i < c.count(); i++) {
            int o = (c.first() + i) * 3;
            rot.transform(v.set((sa[o] + (sb[o] - sa[o]) * k) * scale.x,
                    (sa[o + 1] + (sb[o + 1] - sa[o + 1]) * k) * scale.y,
                    (sa[o + 2] + (sb[o + 2] - sa[o + 2]) * k) * scale.z));
            x += v.x;
            y += v.y;
            z += v.z;
        }
        float n = Math.max(1, c.count());
        return new float[] {x / n + (float) rel.x, y / n + (float) rel.y, z / n + (float) rel.z};
    }

    private static float centreY(KidoBakedClips.Cube c, float[] rest, Vector3f scale) {
        float y = 0;
        for (int i = 0; i < c.count(); i++) {
            y += rest[(c.first() + i) * 3 + 1];
        }
        return y / Math.max(1, c.count()) * scale.y;
    }

    private static float dist(float[] p, int i, int j) {
        float dx = p[j * 3] - p[i * 3], dy = p[j * 3 + 1] - p[i * 3 + 1], dz = p[j * 3 + 2] - p[i * 3 + 2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Bilinear interpolation of one axis over a quad's four corners: a runs from corner 0 to 1 (and 3 to 2), b
     * between those two edges.
     */
    private static float lerp2(float[] p, int axis, float a, float b) {
        // Corners are taken in quad order 0,1,2,3; the edge 0 to 1 is lerped against the edge 3 to
        // 2, then the two results are blended by b.
        float c0 = p[axis], d0 = p[3 + axis], b0 = p[6 + axis], a0 = p[9 + axis];
        float top = c0 + (d0 - c0) * a;
        float bottom = a0 + (b0 - a0) * a;
        return top + (bottom - top) * b;
    }

    private static Face face(BlockState state, Direction dir) {
        Object models = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        if (models != facesModels) {
            FACES.clear();
            facesModels = models;
        }
        Face[] faces = FACES.get(state);
        if (faces == null) {
            faces = faces(state);
            if (!Arrays.asList(faces).contains(null)) {
                FACES.put(state, faces);
            }
        }
        return faces[dir.get3DDataValue()];
    }

    private static Face[] faces(BlockState state) {
        Face[] out = new Face[6];
        try {
            BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
            List<BlockStateModelPart> parts = new ArrayList<>();
            // A fixed seed makes random model variants pick the same parts every time, which keeps
            // the cached faces stable.
            model.collectParts(RandomSource.create(42), parts);
            for (Direction d : Direction.values()) {
                for (BlockStateModelPart part : parts) {
                    List<BakedQuad> quads = part.getQuads(d);
                    if (quads.isEmpty()) {
                        continue;
                    }
                    // Only the first quad of the first part having a face in this direction is
                    // used; its UV bounds span the whole face rectangle.
                    BakedQuad q = quads.getFirst();
                    float u0 = Float.MAX_VALUE, v0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
                    for (int c = 0; c < 4; c++) {
                        float u = UVPair.unpackU(q.packedUV(c));
                        float vv = UVPair.unpackV(q.packedUV(c));
                        u0 = Math.min(u0, u);
                        u1 = Math.max(u1, u);
                        v0 = Math.min(v0, vv);
                        v1 = Math.max(v1, vv);
                    }
                    out[d.get3DDataValue()] = new Face(u0, v0, u1, v1, q.materialInfo().tintIndex() >= 0);
                    break;
                }
            }
            TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager()
                    .getBlockStateModelSet().getParticleMaterial(state).sprite();
            // Directions with no model quad fall back to the particle sprite and are never tinted.
            Face particle = new Face(sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1(), false);
            for (int i = 0; i < 6; i++) {
                if (out[i] == null) {
                    out[i] = particle;
                }
            }
        } catch (RuntimeException ignored) {
            // Model lookup failed: faces left null are skipped when drawing.
        }
        return out;
    }
}
