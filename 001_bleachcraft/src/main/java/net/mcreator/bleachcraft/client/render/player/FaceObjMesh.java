/*
 * Reads Wavefront OBJ text into an immutable list of triangle and quad faces, each tagged with the
 * most recent o or g name and holding fully resolved vertices. parse collects v, vt and vn records
 * as it reads, resolves each f corner's 1-based or negative indices against what has been read so
 * far, and turns any bad line into an IOException naming that line. A corner without a UV gets
 * (0,0) and one without a normal gets a zero vector. expandPaletteUvs is a separate pass that
 * returns a new mesh in which faces using a single palette colour are stretched across their whole
 * texel.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** Minimal immutable OBJ mesh made of grouped triangle and quad faces. */
public final class FaceObjMesh {
    public record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {}

    public record Face(String group, List<Vertex> vertices) {
        public Face {
            // The copy keeps each face fixed even if the caller later changes the list it passed
            // in.
            vertices = List.copyOf(vertices);
        }
    }

    private final List<Face> faces;

    private FaceObjMesh(List<Face> faces) {
        this.faces = List.copyOf(faces);
    }

    public List<Face> faces() {
        return faces;
    }

    /** Spreads faces whose vertices all share one palette UV across that whole texel, slightly inset. */
    public FaceObjMesh expandPaletteUvs(int textureWidth, int textureHeight) {
        if (textureWidth <= 0 || textureHeight <= 0)
            throw new IllegalArgumentException("Invalid face texture dimensions");
        List<Face> expanded = new ArrayList<>(faces.size());
        for (Face face : faces) {
            // Parsed faces always have three or four vertices, so a first vertex exists.
            Vertex first = face.vertices().getFirst();
            float u = first.u();
            // OBJ V runs bottom-up while texel rows run top-down, so V is flipped to find the
            // texel row and flipped back when targetV is written.
            float v = 1f - first.v();
            // Only faces whose corners all share one UV inside [0,1) after the flip count as
            // palette faces; any other face is copied unchanged.
            if (u < 0f || u >= 1f || v < 0f || v >= 1f
                    || face.vertices().stream().anyMatch(vertex -> vertex.u() != u || vertex.v() != first.v())) {
                expanded.add(face);
                continue;
            }
            // Keeps each new UV 1/1024 of a texel inside the texel's edges, so sampling stays
            // within that one colour.
            float inset = 1f / 1024f;
            float left = (float) Math.floor(u * textureWidth);
            float firstTexel = (float) Math.floor(v * textureHeight);
            List<Vertex> vertices = new ArrayList<>(face.vertices().size());
            for (int i = 0; i < face.vertices().size(); i++) {
                Vertex vertex = face.vertices().get(i);
                // Corners 1 and 2 take the texel's right edge and corners 2 and 3 its lower row,
                // so a quad's corners 0 to 3 go round the texel in order. Example: on a 64x64
                // texture, UV (0.5, 0.75) flips to v = 0.25, giving left = 32 and firstTexel = 16,
                // so corner 1 gets u = (33 - 1/1024) / 64.
                float targetU = (left + (i == 1 || i == 2 ? 1f - inset : inset)) / textureWidth;
                float targetV = 1f - (firstTexel + (i >= 2 ? 1f - inset : inset)) / textureHeight;
                vertices.add(new Vertex(vertex.x(), vertex.y(), vertex.z(), targetU, targetV,
                        vertex.nx(), vertex.ny(), vertex.nz()));
            }
            expanded.add(new Face(face.group(), vertices));
        }
        return new FaceObjMesh(expanded);
    }

    /** Parses the triangle and quad faces of an OBJ source, grouped by their o/g names. */
    public static FaceObjMesh parse(Reader source) throws IOException {
        // A reader that is already buffered is used directly rather than wrapped a second time.
        BufferedReader reader = source instanceof BufferedReader buffered ? buffered : new BufferedReader(source);
        List<float[]> positions = new ArrayList<>();
        List<float[]> textures = new ArrayList<>();
        List<float[]> normals = new ArrayList<>();
        List<Face> faces = new ArrayList<>();
        String group = "default";
        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            // Everything after a # is dropped, including text after data on the same line.
            int comment = line.indexOf('#');
            if (comment >= 0)
                line = line.substring(0, comment);
            line = line.strip();
            if (line.isEmpty())
                continue;
            String[] fields = line.split("\\s+");
            try {
                switch (fields[0]) {
                    case "v" -> positions.add(vector(fields, 3));
                    case "vt" -> textures.add(vector(fields, 2));
                    case "vn" -> normals.add(vector(fields, 3));
                    // The group name is the rest of the line, so names containing spaces are kept
                    // whole; a bare o or g resets it to "default".
                    case "o", "g" -> group = fields.length > 1 ? line.substring(fields[0].length()).strip() : "default";
                    case "f" -> {
                        // The count includes the keyword, so 4 fields is a triangle and 5 a quad;
                        // polygons with more corners are rejected, not triangulated.
                        if (fields.length != 4 && fields.length != 5)
                            throw new IllegalArgumentException("Only triangle and quad faces are supported");
                        List<Vertex> vertices = new ArrayList<>(fields.length - 1);
                        for (int i = 1; i < fields.length; i++) {
                            // The -1 limit keeps empty slots, so "3//5" splits into position,
                            // empty UV and normal, and the empty UV falls back to (0,0).
                            String[] indices = fields[i].split("/", -1);
                            if (indices.length > 3 || indices[0].isEmpty())
                                throw new IllegalArgumentException("Malformed face vertex: " + fields[i]);
                            float[] position = indexed(positions, indices[0]);
                            float[] uv = indices.length > 1 && !indices[1].isEmpty()
                                    ? indexed(textures, indices[1]) : new float[]{0f, 0f};
                            float[] normal = indices.length > 2 && !indices[2].isEmpty()
                                    ? indexed(normals, indices[2]) : new float[]{0f, 0f, 0f};
                            vertices.add(new Vertex(position[0], position[1], position[2], uv[0], uv[1],
                                    normal[0], normal[1], normal[2]));
                        }
                        faces.add(new Face(group, vertices));
                    }
                    // Other records such as mtllib, usemtl and s are ignored.
                    default -> { }
                }
            } catch (IllegalArgumentException ex) {
                // NumberFormatException is an IllegalArgumentException, so unparsable numbers are
                // also reported with their line number.
                throw new IOException("Invalid face OBJ at line " + lineNumber + ": " + ex.getMessage(), ex);
            }
        }
        if (faces.isEmpty())
            throw new IOException("Face OBJ contains no faces");
        return new FaceObjMesh(faces);
    }

    private static float[] vector(String[] fields, int size) {
        // At least size components are required; extra ones, such as a third vt value, are parsed
        // and checked for finiteness but not stored.
        if (fields.length < size + 1)
            throw new IllegalArgumentException("Incomplete " + fields[0] + " vector");
        float[] value = new float[size];
        for (int i = 1; i < fields.length; i++) {
            float component = Float.parseFloat(fields[i]);
            if (!Float.isFinite(component))
                throw new IllegalArgumentException("Non-finite vector component");
            if (i <= size)
                value[i - 1] = component;
        }
        return value;
    }

    private static float[] indexed(List<float[]> values, String token) {
        int index = Integer.parseInt(token);
        // OBJ indices are 1-based, and negative ones count back from the last value read so far;
        // with 10 positions, 3 maps to slot 2 and -1 to slot 9, while 0 is always rejected.
        long zeroBased = index < 0 ? values.size() + (long) index : index - 1L;
        if (index == 0 || zeroBased < 0 || zeroBased >= values.size())
            throw new IllegalArgumentException("Index out of bounds: " + token);
        return values.get((int) zeroBased);
    }
}
