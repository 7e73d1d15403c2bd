// Stand-in for the host (net.minecraft.client.model.geom.builders): the members the mods call; not the real library.
package net.minecraft.client.model.geom.builders;

/** Texture coordinates packed into one long: u in the high half, v in the low half. */
public record UVPair(float u, float v) {
    public static long pack(float u, float v) { return (long) Float.floatToIntBits(u) << 32 | Float.floatToIntBits(v) & 0xFFFFFFFFL; }

    public static float unpackU(long packed) { return Float.intBitsToFloat((int) (packed >>> 32)); }

    public static float unpackV(long packed) { return Float.intBitsToFloat((int) packed); }
}
