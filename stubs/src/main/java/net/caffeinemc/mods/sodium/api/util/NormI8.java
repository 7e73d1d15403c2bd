// Stand-in for the host (net.caffeinemc.mods.sodium.api.util): the members the mods call; not the real library.
package net.caffeinemc.mods.sodium.api.util;

/** Unpacks normals packed as four signed bytes (x, y, z, w). */
public final class NormI8 {
    private NormI8() {
    }

    public static float unpackX(int packed) {
        return (byte) packed / 127.0F;
    }

    public static float unpackY(int packed) {
        return (byte) (packed >> 8) / 127.0F;
    }

    public static float unpackZ(int packed) {
        return (byte) (packed >> 16) / 127.0F;
    }
}
