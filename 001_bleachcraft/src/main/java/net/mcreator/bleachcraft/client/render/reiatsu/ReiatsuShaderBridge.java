package net.mcreator.bleachcraft.client.render.reiatsu;

/**
 * External integration point for submitting reiatsu material states.
 * <p>
 * Contract version: {@value #API_VERSION}.
 */
public interface ReiatsuShaderBridge {
    /**
     * Versioned separately from ReiatsuRenderBridge.API_VERSION; the two contracts change
     * independently.
     */
    int API_VERSION = 1;

    /** Returns true if the implementation submitted this material state. */
    boolean submit(ExternalSubmission submission);

    /**
     * consumerId is passed to implementations as given, with no check here.
     */
    record ExternalSubmission(
            ReiatsuMaterialState material,
            ReiatsuRenderContext context,
            String consumerId) {
    }

    /** Alpha and light values that mark reiatsu vertices. */
    final class CrMarkerContract {
        /**
         * Both markers need all three exact values; alpha alone is not enough, which keeps
         * ordinary translucent vertices from matching.
         */
        public static final int REIATSU_ALPHA = 0xF1;
        public static final int EMISSIVE_ONLY_ALPHA = 0xFD;
        public static final int BLOCK_LIGHT = 0xF0;
        public static final int SKY_LIGHT = 0xEF;

        private CrMarkerContract() {
        }

        /** True for alpha 0xF1 with block light 0xF0 and sky light 0xEF. */
        public static boolean isReiatsu(int alpha, int blockLight, int skyLight) {
            // Exact integer equality; values must already be unpacked to byte range 0 to 255.
            return alpha == REIATSU_ALPHA && blockLight == BLOCK_LIGHT && skyLight == SKY_LIGHT;
        }

        /** True for the emissive-only marker: alpha 0xFD with block light 0xF0 and sky light 0xEF. */
        public static boolean isEmissiveOnly(int alpha, int blockLight, int skyLight) {
            return alpha == EMISSIVE_ONLY_ALPHA && blockLight == BLOCK_LIGHT && skyLight == SKY_LIGHT;
        }
    }
}
