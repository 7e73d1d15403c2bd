// Stand-in for the host (net.irisshaders.iris.vertices): the members the mods call; not the real library.
package net.irisshaders.iris.vertices;

import org.joml.Vector3f;

/** Packs a normal or tangent into four signed bytes (x, y, z, w). */
public final class NormI8 {
    private NormI8() {
    }

    public static int pack(Vector3f normal) {
        return pack(normal.x, normal.y, normal.z, 0);
    }

    public static int pack(float x, float y, float z, float w) {
        return (encode(w) << 24) | (encode(z) << 16) | (encode(y) << 8) | encode(x);
    }

    private static int encode(float value) {
        return (int) (Math.clamp(value, -1.0F, 1.0F) * 127.0F) & 0xFF;
    }
}
