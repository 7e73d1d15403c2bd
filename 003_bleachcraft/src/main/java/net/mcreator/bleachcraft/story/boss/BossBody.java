package net.mcreator.bleachcraft.story.boss;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * The physical body of a boss as seen by its brain: animation clips, movement orders and
 * optional effects.
 */
public interface BossBody {

	Mob mob();

	/** Play a clip for the given number of ticks. */
	void playClip(String clipId, int ticks);

	/** Stop any playing clip. */
	void stopClip();

	/** No-op by default. */
	default void hide(int durTicks) {
	}

	/** No-op by default. */
	default void afterimage(int palette) {
	}

	/** Play the post-parry stagger clip; defaults to {@code combat_parried}. */
	default void staggerClip(int durTicks) {
		// Bodies with a dedicated stagger animation override this.
		playClip("combat_parried", durTicks);
	}

	/** Cast the named Kido; returns true if the body cast it. False by default. */
	default boolean castKido(String kidoId, LivingEntity target) {
		// On false the brain knows the body could not cast the Kido.
		return false;
	}

	/**
	 * When run is true the body moves toward the target at running pace rather than walking.
	 */
	void approach(LivingEntity target, boolean run);

	/**
	 * dir picks which way the body circles around the target.
	 */
	void circle(LivingEntity target, int dir, double speed);

	void stand();
}
