package net.mcreator.bleachcraft.story.boss;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * The body a boss drives: plays clips, moves and can optionally cast Kido.
 */
public interface BossBody {
    /** The body entity. */
    Mob mob();

    /** Start (or switch to) a clip for {@code ticks}. */
    void playClip(String style, int ticks);

    /**
     * A clip at an explicit playback {@code speed}. Bridges that cannot scale time ignore it.
     */
    @SuppressWarnings("unused")
    default void playClip(String style, int ticks, float speed) { playClip(style, ticks); }

    /** Stop the current clip. */
    void stopClip();

    /** Hide the body for {@code ticks}. */
    @SuppressWarnings("unused")
    default void hide(int ticks) {}

    /** Drop an afterimage of the body. */
    @SuppressWarnings("unused")
    default void afterimage(int colour) {}

    /** Afterimage with timing values. Bridges that cannot time it ignore them. */
    @SuppressWarnings("unused")
    default void afterimage(int colour, float temporalGap, float trailLifetime) { afterimage(colour); }

    /** The stagger flinch, {@code ticks} long. Defaults to the parried clip. */
    default void staggerClip(int ticks) { playClip("combat_parried", ticks); }

    /**
     * Make the body cast {@code spell} toward {@code target}. Returns true if the body fired it; false by default.
     */
    @SuppressWarnings("unused")
    default boolean castKido(String spell, net.minecraft.world.entity.LivingEntity target) { return false; }

    /** Move toward the target. */
    void approach(net.minecraft.world.entity.LivingEntity target, boolean sprint);

    /** Circle-strafe the target at about {@code distance} blocks. */
    void circle(LivingEntity target, int strafeSign, double distance);

    /** Hold position. */
    void stand();
}
