/*
 * Parses the little-endian BVRT binary into an immutable-looking holder whose tables are flat
 * float and int arrays, sized by the record-width constants below. read checks the magic tag,
 * version and header counts, then reads the six parts, thirty-six faces and the flat tables in a
 * fixed order, and rejects any face or cell that would break later index math. Faces are kept in
 * part order, six per part, so part(), face() and withHiddenFacesShown can find a face by
 * arithmetic rather than search. The Raw accessors hand out the backing arrays themselves, and
 * cellTexels and faceTexels repack data as float arrays.
 */
package net.mcreator.bleachcraft.client.heilig.bluvene;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The baked BVRT asset: parts, faces, segments, branches, hubs, the cell grid and the trace-frame bones.
 */
public final class BlutVeneData {

    public static final String RESOURCE_PATH = "blut_vene/blut_vene_runtime.bin";

    /** Floats per segment record. */
    public static final int SEGMENT_FLOATS = 12;

    /** Floats per branch record; the first three are parent branch (negative at a root), arc and hub. */
    public static final int BRANCH_FLOATS = 4;

    /** Floats per hub record. */
    public static final int HUB_FLOATS = 4;

    /** Floats per trace-frame paired bone: {ax, ay, az, bx, by, bz, arc, sourceBranch}. */
    public static final int SEGMENT3D_FLOATS = 8;

    /** Each part owns exactly six faces. */
    public static final int FACES_PER_PART = 6;

    /**
     * Four-float texels per face record (16 floats):
     * {cellOffset, cellsU, cellsV, axis, ox, oy, oz, lenU, uDirXYZ, lenV, vDirXYZ, hidden}.
     */
    public static final int FACE_TEXELS = 4;

    /**
     * The seed and cellSize come straight from the header; the only check applied to them is that
     * cellSize must be positive.
     */
    private final int seed;
    private final float cellSize;
    /**
     * Values per cell in the grid, between 1 and 16 inclusive, so cells holds slots consecutive
     * entries per cell and cellCount() divides by it.
     */
    private final int slots;

    private final List<Part> parts;
    private final List<Face> faces;
    private final float[] segments;
    private final float[] branches;
    private final float[] hubs;
    /**
     * Each entry is an unsigned 16-bit value from the file, checked to be at most segmentCount.
     */
    private final int[] cells;
    /**
     * Records of SEGMENT3D_FLOATS floats; BlutVeneAttach scans these to find the nearest bone and
     * reads its arc and branch.
     */
    private final float[] segments3D;

    /**
     * Declaration order must match the part order in the file, because part() indexes the parts
     * list by ordinal and withHiddenFacesShown maps a face's part index back through values().
     */
    public enum PartId {
        HEAD("head"),
        BODY("body"),
        RIGHT_ARM("right_arm"),
        LEFT_ARM("left_arm"),
        RIGHT_LEG("right_leg"),
        LEFT_LEG("left_leg");

        private final String atlasName;

        PartId(String atlasName) {
            this.atlasName = atlasName;
        }

        public String atlasName() {
            return atlasName;
        }
    }

    /** One cuboid part: its box and its pivot. */
    public record Part(String name, float[] min, float[] max, float[] pivot) {

    }

    /**
     * One face of a part: its plane mapping (origin, uDir, vDir) and its block of cellsU*cellsV cells in the
     * grid, starting at cellOffset. {@code hidden} marks faces that are not shown by default.
     */
    public record Face(
            int index,
            int part,
            int axis,
            int sign,
            float[] origin,
            float[] uDir,
            float[] vDir,
            float lenU,
            float lenV,
            boolean hidden,
            int cellOffset,
            int cellsU,
            int cellsV
    ) {

        /**
         * Project a point onto this face's plane: its (s, t) coordinates relative to the origin along uDir and
         * vDir.
         */
        public float[] st(float x, float y, float z) {
            // Dot products of the offset with uDir and vDir; with origin (0,0,0), uDir (1,0,0) and
            // vDir (0,1,0), the point (2,3,5) gives (2,3), and the distance along the face normal
            // is dropped.
            float dx = x - origin[0];
            float dy = y - origin[1];
            float dz = z - origin[2];
            return new float[]{
                    dx * uDir[0] + dy * uDir[1] + dz * uDir[2],
                    dx * vDir[0] + dy * vDir[1] + dz * vDir[2]
            };
        }
    }

    /**
     * Stores the given lists and arrays as they are, so withHiddenFacesShown can build a variant
     * that shares every table except the face list.
     */
    private BlutVeneData(
            int seed,
            float cellSize,
            int slots,
            List<Part> parts,
            List<Face> faces,
            float[] segments,
            float[] branches,
            float[] hubs,
            int[] cells,
            float[] segments3D
    ) {
        this.seed = seed;
        this.cellSize = cellSize;
        this.slots = slots;
        this.parts = parts;
        this.faces = faces;
        this.segments = segments;
        this.branches = branches;
        this.hubs = hubs;
        this.cells = cells;
        this.segments3D = segments3D;
    }

    public static BlutVeneData read(InputStream stream) throws IOException {
        // Loads the whole stream into memory; the stream is left open for the caller to close.
        return read(ByteBuffer.wrap(stream.readAllBytes()));
    }

    public static BlutVeneData read(ByteBuffer source) throws IOException {
        // A duplicate is used so the caller's buffer keeps its own position and byte order while
        // this view is switched to little-endian.
        ByteBuffer in = source.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        try {
            byte[] magic = new byte[4];
            in.get(magic);
            if (!"BVRT".equals(new String(magic, StandardCharsets.US_ASCII))) {
                throw new IOException("Not a Blut Vene runtime file");
            }
            // Only version 1 is accepted; any other value fails before the layout below is
            // trusted.
            int version = in.getInt();
            if (version != 1) {
                throw new IOException("Unsupported Blut Vene runtime version " + version);
            }

            // Header order after the tag and version: seed, cellSize, slots, then the seven table
            // counts.
            int seed = in.getInt();
            float cellSize = in.getFloat();
            int slots = in.getInt();
            int partCount = in.getInt();
            int faceCount = in.getInt();
            int segmentCount = in.getInt();
            int branchCount = in.getInt();
            int hubCount = in.getInt();
            int cellCount = in.getInt();
            int seg3DCount = in.getInt();
            // Requires six parts, thirty-six faces, 1 to 16 slots and positive counts; the negated
            // test on cellSize also rejects NaN, because every comparison with NaN is false.
            if (partCount != PartId.values().length
                    || faceCount != partCount * FACES_PER_PART
                    || slots < 1 || slots > 16
                    || segmentCount <= 0 || branchCount <= 0 || hubCount <= 0 || cellCount <= 0
                    || seg3DCount <= 0
                    || !(cellSize > 0.0F)) {
                throw new IOException("Corrupt Blut Vene runtime header");
            }

            Part[] parts = new Part[partCount];
            for (int i = 0; i < partCount; i++) {
                // Names take a fixed 16 bytes and end at the first zero byte, or use all 16 if
                // there is none.
                byte[] name = new byte[16];
                in.get(name);
                int length = 0;
                while (length < name.length && name[length] != 0) length++;
                // Each part is followed by min, max and pivot, three floats each, in that order.
                parts[i] = new Part(
                        new String(name, 0, length, StandardCharsets.US_ASCII),
                        floats(in, 3), floats(in, 3), floats(in, 3));
            }

            Face[] faces = new Face[faceCount];
            int expectedOffset = 0;
            // Each face record has three ints, nine direction floats, two lengths and five more
            // ints, read strictly in sequence.
            for (int i = 0; i < faceCount; i++) {
                int part = in.getInt();
                int axis = in.getInt();
                int sign = in.getInt();
                float[] origin = floats(in, 3);
                float[] u = floats(in, 3);
                float[] v = floats(in, 3);
                float lenU = in.getFloat();
                float lenV = in.getFloat();
                boolean hidden = in.getInt() != 0;
                int offset = in.getInt();
                int cw = in.getInt();
                int ch = in.getInt();
                // The cell lookups hang off these, so corrupt values must fail here.
                if (part != i / FACES_PER_PART || axis < 0 || axis > 2 || Math.abs(sign) != 1
                        || offset != expectedOffset || cw <= 0 || ch <= 0) {
                    throw new IOException("Corrupt Blut Vene face " + i);
                }
                // Cell blocks must be contiguous and in face order: if face 0 is 4 by 3 it takes
                // cells 0 to 11, so face 1 must start at offset 12.
                expectedOffset += cw * ch;
                faces[i] = new Face(i, part, axis, sign, origin, u, v, lenU, lenV, hidden, offset, cw, ch);
            }
            // The face blocks together must cover the grid exactly, with no gap or leftover cells.
            if (expectedOffset != cellCount) {
                throw new IOException("Blut Vene cell grid mismatch");
            }

            // The tables sit in this fixed order after the faces, and the cell grid comes last.
            float[] segments = floats(in, segmentCount * SEGMENT_FLOATS);
            float[] branches = floats(in, branchCount * BRANCH_FLOATS);
            float[] hubs = floats(in, hubCount * HUB_FLOATS);
            float[] segments3D = floats(in, seg3DCount * SEGMENT3D_FLOATS);
            // Each cell contributes slots unsigned shorts, widened to int so values above 32767
            // stay positive.
            int[] cells = new int[cellCount * slots];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = Short.toUnsignedInt(in.getShort());
                // A value equal to segmentCount passes; only values above it are rejected.
                if (cells[i] > segmentCount) {
                    throw new IOException("Blut Vene cell references segment " + cells[i]);
                }
            }
            return new BlutVeneData(
                    seed, cellSize, slots, List.of(parts), List.of(faces),
                    segments, branches, hubs, cells, segments3D);
        } catch (BufferUnderflowException exception) {
            // A file that ends early surfaces as IOException, the same exception type as the
            // format checks, so callers handle one type.
            throw new IOException("Truncated Blut Vene runtime file", exception);
        }
    }

    /**
     * Each getFloat advances the buffer, so successive calls read successive tables.
     */
    private static float[] floats(ByteBuffer in, int count) {
        float[] result = new float[count];
        for (int i = 0; i < count; i++) result[i] = in.getFloat();
        return result;
    }

    public int seed() {
        return seed;
    }

    public float cellSize() {
        return cellSize;
    }

    public int slots() {
        return slots;
    }

    public List<Part> parts() {
        return parts;
    }

    public List<Face> faces() {
        return faces;
    }

    /**
     * Counts are derived from array lengths rather than stored, so they always agree with the
     * data.
     */
    public int segmentCount() {
        return segments.length / SEGMENT_FLOATS;
    }

    public int branchCount() {
        return branches.length / BRANCH_FLOATS;
    }

    public int hubCount() {
        return hubs.length / HUB_FLOATS;
    }

    public int cellCount() {
        return cells.length / slots;
    }

    public int segment3DCount() {
        return segments3D.length / SEGMENT3D_FLOATS;
    }

    public Part part(PartId id) {
        // Relies on the parts list following PartId order, which read enforces only through the
        // count check.
        return parts.get(id.ordinal());
    }

    /**
     * A copy of this asset with the named parts' hidden faces marked visible. All other data is shared.
     */
    public BlutVeneData withHiddenFacesShown(Set<PartId> partsShown) {
        // Only faces that are hidden and belong to a part in partsShown are rebuilt, with hidden
        // set to false; every other Face object is reused unchanged.
        List<Face> out = new ArrayList<>(faces.size());
        for (Face f : faces) {
            boolean show = f.hidden() && partsShown.contains(PartId.values()[f.part()]);
            out.add(show ? new Face(f.index(), f.part(), f.axis(), f.sign(), f.origin(), f.uDir(), f.vDir(),
                    f.lenU(), f.lenV(), false, f.cellOffset(), f.cellsU(), f.cellsV()) : f);
        }
        // The new face list is an unmodifiable copy; parts, segments, branches, hubs, cells and
        // segments3D are the same objects as in this instance.
        return new BlutVeneData(seed, cellSize, slots, parts, List.copyOf(out), segments, branches, hubs,
                cells, segments3D);
    }

    /** The face of {@code part} whose axis and sign match. */
    public Face face(int part, int axis, int sign) {
        // Searches only the six faces belonging to the part; if none matches the axis and sign, it
        // throws rather than returning null.
        for (int k = 0; k < FACES_PER_PART; k++) {
            Face face = faces.get(part * FACES_PER_PART + k);
            if (face.axis() == axis && face.sign() == sign) return face;
        }
        throw new IllegalArgumentException("No face " + axis + "/" + sign);
    }

    /**
     * Returns the backing array itself, so a write here also changes every variant made by
     * withHiddenFacesShown.
     */
    public float[] segmentsRaw() { return segments; }

    public float[] branchesRaw() { return branches; }

    public float[] hubsRaw() { return hubs; }

    public int[] cellsRaw() { return cells; }

    public float[] segments3DRaw() { return segments3D; }

    /** The cell grid converted to float[], in the same order. */
    public float[] cellTexels() {
        // Cell values are at most 65535, so the conversion to float is exact.
        float[] out = new float[cells.length];
        for (int i = 0; i < cells.length; i++) out[i] = cells[i];
        return out;
    }

    /**
     * The face table flattened to float[faceCount * FACE_TEXELS * 4]:
     * {cellOffset, cellsU, cellsV, axis, ox, oy, oz, lenU, uDir.xyz, lenV, vDir.xyz, hidden}.
     */
    public float[] faceTexels() {
        // Each face takes FACE_TEXELS times 4, that is 16, floats, so face n starts at 16n, and
        // face 2 starts at 32.
        float[] out = new float[faces.size() * FACE_TEXELS * 4];
        int o = 0;
        for (Face f : faces) {
            float[] row = {
                    f.cellOffset(), f.cellsU(), f.cellsV(), f.axis(),
                    f.origin()[0], f.origin()[1], f.origin()[2],
                    f.lenU(), f.uDir()[0], f.uDir()[1], f.uDir()[2],
                    f.lenV(), f.vDir()[0], f.vDir()[1], f.vDir()[2],
                    f.hidden() ? 1.0F : 0.0F
            };
            // The row always holds 16 values, so o advances by exactly one face record per loop.
            System.arraycopy(row, 0, out, o, row.length);
            o += row.length;
        }
        return out;
    }
}
