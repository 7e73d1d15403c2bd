// Stand-in for the host (com.geckolib.animation.object): the members the mods call; not the real library.
package com.geckolib.animation.object;

/** How a stage of an animation ends. DEFAULT defers to the animation's own loop type. */
public enum LoopType {
    DEFAULT,
    PLAY_ONCE,
    HOLD_ON_LAST_FRAME,
    LOOP;

    /** The loop type named in an animation file's "loop" value (true, false or "hold_on_last_frame"). */
    public static LoopType fromJson(String value) {
        return switch (value == null ? "" : value) {
            case "true", "loop" -> LOOP;
            case "hold_on_last_frame" -> HOLD_ON_LAST_FRAME;
            default -> PLAY_ONCE;
        };
    }
}
