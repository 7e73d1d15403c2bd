/*
 * Holds at most one global provider in a volatile field and exposes static entry points that
 * forward to it. Each returns false when no provider is installed or the provider declines, so the
 * caller can fall back to its own emission. The prepared-tangent calls only reach providers that
 * implement PreparedProvider.
 */
package net.mcreator.bleachcraft.client.render.flora;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Objects;

/**
 * Optional hook that lets an installed provider take over bulk vertex submission.
 */
public final class FloraVertexBridge {
    private static volatile Provider provider;

    private FloraVertexBridge() {}

    public static void install(final Provider candidate) {
        // Replaces any current provider; a null candidate throws NullPointerException.
        provider = Objects.requireNonNull(candidate);
    }

    public static void uninstall(final Provider candidate) {
        // Clears only when the installed provider is this candidate, so removing a replaced
        // provider leaves the newer one in place.
        if (provider == candidate) {
            provider = null;
        }
    }

    public static boolean push(final VertexConsumer target, final float[] data,
        final int vertexCount, final int light, final int overlay, final int color) {
        // Read once into a local so a concurrent uninstall cannot null it between the check and
        // the call.
        final Provider current = provider;
        return current != null && current.push(target, data, vertexCount, light, overlay, color);
    }

    public static boolean wantsPreparedTangents(final VertexConsumer target) {
        final Provider current = provider;
        return current instanceof PreparedProvider prepared && prepared.wantsPreparedTangents(target);
    }

    public static boolean pushPrepared(final VertexConsumer target, final float[] data,
        final float[] quadData, final int vertexCount, final int light, final int overlay, final int color) {
        final Provider current = provider;
        return current instanceof PreparedProvider prepared
            && prepared.pushPrepared(target, data, quadData, vertexCount, light, overlay, color);
    }

    public interface Provider {
        boolean push(VertexConsumer target, float[] data, int vertexCount,
            int light, int overlay, int color);
    }

    public interface PreparedProvider extends Provider {
        boolean wantsPreparedTangents(VertexConsumer target);

        boolean pushPrepared(VertexConsumer target, float[] data, float[] quadData,
            int vertexCount, int light, int overlay, int color);
    }
}
