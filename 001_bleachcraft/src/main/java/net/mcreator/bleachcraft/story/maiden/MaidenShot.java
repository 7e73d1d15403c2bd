package net.mcreator.bleachcraft.story.maiden;

/**
 * Camera shots for the Soulweaver's performance.
 */
public enum MaidenShot {
    /**
     * Wire uses the ordinal; OFF must stay first as the fallback for bad values.
     */
    OFF,
    SIT,
    ARRIVE,
    TALK;

    /** The shot for a wire ordinal; out-of-range values fall back to OFF. */
    public static MaidenShot byOrdinal(int i) {
        MaidenShot[] v = values();
        // Negative or too large ordinals give OFF, never an exception.
        return i >= 0 && i < v.length ? v[i] : OFF;
    }
}
