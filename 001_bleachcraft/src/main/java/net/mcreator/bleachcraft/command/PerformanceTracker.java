/*
 * Hands out one shared instance whose bloom, framebuffer, VRAM and energy overlay values are reset
 * to fixed defaults on every getInstance call. Callers therefore always read the same values:
 * disabled flags, zero counts, one energy layer and the first animation name. Nothing in the class
 * ever writes other values into these fields.
 */
package net.mcreator.bleachcraft.command;

/**
 * Holder for performance tracking data; every access returns default values.
 */
public final class PerformanceTracker {

    /**
     * Indexed by animationStyle; the seven names cover indices 0 to 6.
     */
    private static final String[] ANIMATION_NAMES = {
        "Diagonal", "Circular", "Horizontal", "Vertical", "Radial", "Wave", "Spiral"
    };

    private static PerformanceTracker instance;

    /**
     * Creates the instance lazily on the first call and then resets it on each call, so a
     * reference kept from an earlier call also sees its fields wiped.
     */
    public static PerformanceTracker getInstance() {
        if (instance == null) instance = new PerformanceTracker();
        // Reset to defaults on every access
        instance.resetToDefaults();
        return instance;
    }

    private boolean bloomEnabled;
    private boolean hasItemBloom;
    private boolean hasEntityBloom;
    private int fboCount;
    private long estimatedVRAM;
    private int blurPasses;
    private float bloomIntensity;
    private boolean energyOverlayEnabled;
    private int energyLayers = 1;
    private int animationStyle;

    private void resetToDefaults() {
        bloomEnabled = false;
        hasItemBloom = false;
        hasEntityBloom = false;
        fboCount = 0;
        estimatedVRAM = 0L;
        blurPasses = 0;
        bloomIntensity = 0f;
        energyOverlayEnabled = false;
        energyLayers = 1;
        animationStyle = 0;
    }

    private PerformanceTracker() {}

    public boolean isBloomEnabled() { return bloomEnabled; }
    public boolean hasItemBloom() { return hasItemBloom; }
    public boolean hasEntityBloom() { return hasEntityBloom; }
    public int getFBOCount() { return fboCount; }
    public long getEstimatedVRAM() { return estimatedVRAM; }
    public int getBlurPasses() { return blurPasses; }
    public float getBloomIntensity() { return bloomIntensity; }
    public boolean isEnergyOverlayEnabled() { return energyOverlayEnabled; }
    public int getEnergyLayers() { return energyLayers; }
    /**
     * With the default style 0 this returns Diagonal; an index outside 0 to 6, such as 9, would
     * give "Unknown (9)" instead of throwing.
     */
    public String getAnimationStyleName() {
        if (animationStyle >= 0 && animationStyle < ANIMATION_NAMES.length) {
            return ANIMATION_NAMES[animationStyle];
        }
        return "Unknown (" + animationStyle + ")";
    }
}
