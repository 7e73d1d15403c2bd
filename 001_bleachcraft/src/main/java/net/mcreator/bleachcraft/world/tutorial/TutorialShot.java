package net.mcreator.bleachcraft.world.tutorial;

/**
 * Which camera shot of the tutorial sequence is currently on screen.
 *
 * <p>{@link #OFF} is the normal state.
 */
public enum TutorialShot {
    /** No cutscene. */
    OFF,
    ARRIVAL,
    DIALOGUE,
    FALLEN,
    PICKUP;

    /** Coerces a wire/NBT ordinal to a real shot; an out-of-range value gives {@link #OFF}. */
    public static TutorialShot byOrdinal(int ordinal) {
        TutorialShot[] all = values();
        // Adding or reordering constants changes what saved and sent ordinals mean.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : OFF;
    }
}
