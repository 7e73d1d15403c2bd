package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Objects;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Replaceable hooks used by the reiatsu render sites. A host can install its own
 *  {@link Provider}; without one, the native defaults leave every value unchanged. */
public final class ReiatsuRenderBridge {
    public static final int API_VERSION = 2;

    /** Water state forwarded to the shaders; {@link #NONE} when inactive. */
    public record WaterState(Matrix4fc inverseView, float surfaceOffset, float bottomOffset, boolean active) {
        /**
         * A fresh Matrix4f is the identity matrix, so the inactive state still carries a valid
         * inverse view.
         */
        public static final WaterState NONE = new WaterState(new Matrix4f(), 0f, 0f, false);
    }

    /** Provider surface. Every default passes the native value through unchanged. */
    public interface Provider {
        default boolean shouldRender() {
            return true;
        }

        default Scope openGeometry() {
            return Scope.NONE;
        }

        default Scope open(ReiatsuRenderContext context) {
            return Scope.NONE;
        }

        /** The color texture to render into in place of {@code nativeOutput}. */
        default GpuTextureView mapOutputColor(GpuTextureView nativeOutput) {
            return nativeOutput;
        }

        default boolean forwardDepth() {
            return false;
        }

        default boolean offscreenSurface() {
            return false;
        }

        /**
         * Null by default; callers must handle a missing surface depth target.
         */
        default GpuTextureView surfaceDepthTarget() {
            return null;
        }

        /** The depth buffer reiatsu geometry rasterizes against. */
        default GpuTextureView rasterDepth(GpuTextureView sceneDepth) {
            return sceneDepth;
        }

        /** The depth to read as scene depth. */
        default GpuTextureView sceneDepth(GpuTextureView nativeDepth) {
            return nativeDepth;
        }

        default WaterState waterState() {
            return WaterState.NONE;
        }
    }

    /**
     * Close is redeclared without a throws clause, so try-with-resources over a Scope needs no
     * checked-exception handling.
     */
    @FunctionalInterface
    public interface Scope extends AutoCloseable {
        /**
         * A no-op scope, so callers can always close what open returns.
         */
        Scope NONE = () -> {
        };

        @Override
        void close();
    }

    private static final Provider NATIVE = new Provider() {
    };

    /**
     * Volatile so a provider installed on one thread is seen by render threads; it starts at the
     * pass-through defaults.
     */
    private static volatile Provider provider = NATIVE;

    private ReiatsuRenderBridge() {
    }

    /** Installs a provider, replacing the current one. */
    public static void install(Provider replacement) {
        // Null is rejected here with a NullPointerException, so provider is never null.
        provider = Objects.requireNonNull(replacement);
    }

    /** See {@link Provider#shouldRender()}. */
    public static boolean shouldRender() {
        return provider.shouldRender();
    }

    /** See {@link Provider#open}. */
    public static Scope open(ReiatsuRenderContext context) {
        return provider.open(context);
    }

    /** See {@link Provider#openGeometry}. */
    public static Scope openGeometry() {
        return provider.openGeometry();
    }

    /** See {@link Provider#mapOutputColor}. */
    public static GpuTextureView mapOutputColor(GpuTextureView nativeOutput) {
        return provider.mapOutputColor(nativeOutput);
    }

    /** See {@link Provider#forwardDepth}. */
    public static boolean forwardDepth() {
        return provider.forwardDepth();
    }

    /** See {@link Provider#offscreenSurface}. */
    public static boolean offscreenSurface() {
        return provider.offscreenSurface();
    }

    /** See {@link Provider#surfaceDepthTarget}. */
    public static GpuTextureView surfaceDepthTarget() {
        return provider.surfaceDepthTarget();
    }

    /** See {@link Provider#rasterDepth}. */
    public static GpuTextureView rasterDepth(GpuTextureView sceneDepth) {
        return provider.rasterDepth(sceneDepth);
    }

    /** See {@link Provider#sceneDepth}. */
    public static GpuTextureView sceneDepth(GpuTextureView nativeDepth) {
        return provider.sceneDepth(nativeDepth);
    }

    /** See {@link Provider#waterState}. The GUI context always gets {@link WaterState#NONE}. */
    public static WaterState waterState(ReiatsuRenderContext context) {
        // GUI renders never see water, whatever the installed provider reports.
        return context == ReiatsuRenderContext.GUI ? WaterState.NONE : provider.waterState();
    }
}
