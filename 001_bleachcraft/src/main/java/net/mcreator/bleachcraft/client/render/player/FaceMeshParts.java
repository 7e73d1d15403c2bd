/*
 * Sorts a face OBJ mesh's polygons by lower-cased group name and style into face, eye, iris and
 * marking lists. Any unrecognized group throws. shadedEyes is derived as the eye polygons not also
 * in irises. FaceMeshRenderer draws shadedEyes lit, irises full-bright, and face and markings
 * translucent. The record copies every list, so instances cannot be changed after construction.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/// Immutable face/eye groups extracted from one face OBJ mesh.
public record FaceMeshParts(List<FaceObjMesh.Face> eyes, List<FaceObjMesh.Face> face,
                            List<FaceObjMesh.Face> irises, List<FaceObjMesh.Face> markings,
                            List<FaceObjMesh.Face> shadedEyes) {
    /**
     * Group names treated as eye parts; a name must match exactly after lower-casing.
     */
    private static final Set<String> EYE_GROUPS = Set.of(
            "sclera", "eyebrow", "eyebrows", "eyelash", "eyelashes",
            "iris", "limbal_ring", "pupil", "star_pupil", "iris_detail",
            "eye_shine", "eyelash_outline", "brow_outline");

    /**
     * List.copyOf makes each list unmodifiable and throws if a list or any element is null.
     */
    public FaceMeshParts {
        eyes = List.copyOf(eyes);
        face = List.copyOf(face);
        irises = List.copyOf(irises);
        markings = List.copyOf(markings);
        shadedEyes = List.copyOf(shadedEyes);
    }

    public FaceMeshParts(List<FaceObjMesh.Face> eyes, List<FaceObjMesh.Face> face,
                         List<FaceObjMesh.Face> irises, List<FaceObjMesh.Face> markings) {
        // shadedEyes is derived so polygons in the emissive pass are not drawn a second time in
        // the lit pass.
        this(eyes, face, irises, markings, withoutEmissive(eyes, irises));
    }

    public FaceMeshParts(List<FaceObjMesh.Face> eyes, List<FaceObjMesh.Face> face,
                         List<FaceObjMesh.Face> irises) {
        this(eyes, face, irises, List.of());
    }

    private static List<FaceObjMesh.Face> withoutEmissive(List<FaceObjMesh.Face> eyes,
                                                         List<FaceObjMesh.Face> irises) {
        // Membership uses Face equality. In split, the same object is added to both eyes and
        // irises, so those polygons are filtered out here.
        HashSet<FaceObjMesh.Face> emissive = new HashSet<>(irises);
        return eyes.stream().filter(polygon -> !emissive.contains(polygon)).toList();
    }

    /**
     * Example: "Markings", "face_scar" and "left_marking" match, while "scarf" and "markings_left"
     * do not.
     */
    public static boolean isMarking(String group) {
        String name = group.toLowerCase(Locale.ROOT);
        return name.equals("markings") || name.equals("marking")
                || name.equals("scar") || name.endsWith("_markings")
                || name.endsWith("_marking") || name.endsWith("_scar");
    }

    /// Styles whose markings are drawn with the eyes instead of the marking pass.
    public static boolean isEyeMarking(String style, String group) {
        // Style comparison ignores case.
        return ("grimmjow".equalsIgnoreCase(style) || "kashimo".equalsIgnoreCase(style))
                && isMarking(group);
    }

    public static boolean isIris(String group) {
        String name = group.toLowerCase(Locale.ROOT);
        // Example: "iris", "iris_left" and "left_iris" match, while "irises" does not.
        return name.equals("iris") || name.startsWith("iris_") || name.endsWith("_iris");
    }

    /// Groups drawn in the full-bright emissive eye pass for the given style.
    public static boolean isEmissiveEye(String style, String group) {
        String name = group.toLowerCase(Locale.ROOT);
        // Because && binds tighter than ||, the kirara style adds only `pupil` and `star_pupil`;
        // iris, eye shine and eye markings qualify for every style.
        return isIris(name) || name.equals("eye_shine") || isEyeMarking(style, name)
                || "kirara".equalsIgnoreCase(style)
                && (name.equals("pupil") || name.equals("star_pupil"));
    }

    /// Split by group name with no style.
    public static FaceMeshParts split(FaceObjMesh mesh) {
        // With an empty style, markings are kept as authored and not mirrored.
        return split(mesh, "");
    }

    /// Split by group name for the given style, without mirroring eyes or face.
    public static FaceMeshParts split(FaceObjMesh mesh, String style) {
        return split(mesh, style, false);
    }

    /// Splits the mesh into face, eye, iris and marking groups. With `asAuthored`
    /// the eye and face polygons are mirrored on X. Unknown groups are rejected.
    public static FaceMeshParts split(FaceObjMesh mesh, String style, boolean asAuthored) {
        // Markings are mirrored whenever a style is given, whatever asAuthored says. Nose, mouth
        // and eye polygons are mirrored only when asAuthored is true.
        List<FaceObjMesh.Face> eyes = new ArrayList<>();
        List<FaceObjMesh.Face> face = new ArrayList<>();
        List<FaceObjMesh.Face> irises = new ArrayList<>();
        List<FaceObjMesh.Face> markings = new ArrayList<>();
        for (FaceObjMesh.Face polygon : mesh.faces()) {
            String name = polygon.group().toLowerCase(Locale.ROOT);
            if (isMarking(name)) {
                FaceObjMesh.Face marking = style.isEmpty() ? polygon : mirrorX(polygon);
                // This is an exact, case-sensitive match; for "toji", markings join the face list
                // and are drawn in the face pass.
                if ("toji".equals(style)) face.add(marking);
                else if (isEyeMarking(style, name)) {
                    // Eye markings go into both lists, so withoutEmissive removes them from
                    // shadedEyes and they draw only full-bright.
                    eyes.add(marking);
                    irises.add(marking);
                } else markings.add(marking);
            } else if (name.equals("nose") || name.equals("mouth")
                    || name.endsWith("_nose") || name.endsWith("_mouth")) {
                face.add(asAuthored ? mirrorX(polygon) : polygon);
            } else if (EYE_GROUPS.contains(name)) {
                FaceObjMesh.Face eye = asAuthored ? mirrorX(polygon) : polygon;
                eyes.add(eye);
                // Emissive eye parts stay in eyes too; shadedEyes later drops them.
                if (isEmissiveEye(style, name)) irises.add(eye);
            } else {
                // Any group that is not a marking, nose, mouth or eye part aborts the whole split.
                throw new IllegalArgumentException("Unknown face mesh group: " + polygon.group());
            }
        }
        // The four-argument constructor computes shadedEyes from eyes and irises.
        return new FaceMeshParts(eyes, face, irises, markings);
    }

    /**
     * Negating X and the normal's X mirrors the polygon. Mirroring flips the winding, so the
     * vertex order is reversed to keep the face front-facing under culling.
     */
    private static FaceObjMesh.Face mirrorX(FaceObjMesh.Face polygon) {
        ArrayList<FaceObjMesh.Vertex> vertices = new ArrayList<>();
        for (FaceObjMesh.Vertex vertex : polygon.vertices().reversed()) {
            vertices.add(new FaceObjMesh.Vertex(-vertex.x(), vertex.y(), vertex.z(),
                    vertex.u(), vertex.v(), -vertex.nx(), vertex.ny(), vertex.nz()));
        }
        return new FaceObjMesh.Face(polygon.group(), vertices);
    }
}
