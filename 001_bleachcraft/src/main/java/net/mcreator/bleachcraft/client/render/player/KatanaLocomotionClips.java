/*
 * Picks GeckoLib RawAnimation replacements for locomotion modes. enhanced covers jump, fall,
 * landing and crouch idle, and crouchGait covers sneaking walk and run. Both return null when no
 * replacement applies. Katana clips need owns to hold, which requires a KATANA family weapon that
 * also owns the weapon stance. The clip animations are built once as shared constants.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.RawAnimation;

import java.util.Set;

/**
 * Replacement locomotion clips for the default humanoid controller. Katana clips are used while a
 * katana owns the weapon stance; otherwise jump and landing fall back to unarmed clips.
 */
final class KatanaLocomotionClips {
	static final String IDLE = "katana_stance_idle";
	static final String WALK = "katana_stance_walk";
	static final String RUN = "katana_stance_run";
	static final String CROUCH_IDLE = "katana_crouch_idle";
	static final String CROUCH_WALK = "katana_crouch_walk";
	static final String CROUCH_RUN = "katana_crouch_run";
	static final String JUMP = "katana_jump";
	static final String FALL = "katana_fall";
	static final String LAND = "katana_land";
	static final String LAND_RUN = "katana_land_run";
	static final String UNARMED_JUMP = "unarmed_jump";
	static final String UNARMED_FALL = "unarmed_fall";
	static final String UNARMED_LAND = "unarmed_land";
	static final String UNARMED_LAND_RUN = "unarmed_land_run";
	/**
	 * Set.of throws on duplicate elements, so these fourteen names must stay distinct.
	 */
	static final Set<String> ALL = Set.of(IDLE, WALK, RUN, CROUCH_IDLE, CROUCH_WALK, CROUCH_RUN, JUMP,
			FALL, LAND, LAND_RUN, UNARMED_JUMP, UNARMED_FALL, UNARMED_LAND, UNARMED_LAND_RUN);
	// Horizontal step above which a sneaking walk switches to the crouch run clip.
	static final double CROUCH_RUN_STEP = .10D;

	private static final RawAnimation CROUCH_IDLE_LOOP = RawAnimation.begin()
			.thenLoop(CROUCH_IDLE);
	private static final RawAnimation CROUCH_WALK_LOOP = RawAnimation.begin()
			.thenLoop(CROUCH_WALK);
	private static final RawAnimation CROUCH_RUN_LOOP = RawAnimation.begin()
			.thenLoop(CROUCH_RUN);

	/**
	 * Jump and landing clips play once and hold their last frame, while the crouch and fall clips
	 * loop.
	 */
	private static final RawAnimation JUMP_HOLD = RawAnimation.begin()
			.thenPlayAndHold(JUMP);
	private static final RawAnimation FALL_LOOP = RawAnimation.begin()
			.thenLoop(FALL);
	private static final RawAnimation LAND_HOLD = RawAnimation.begin()
			.thenPlayAndHold(LAND);
	private static final RawAnimation LAND_RUN_HOLD = RawAnimation.begin()
			.thenPlayAndHold(LAND_RUN);
	private static final RawAnimation UNARMED_JUMP_HOLD = RawAnimation.begin()
			.thenPlayAndHold(UNARMED_JUMP);
	private static final RawAnimation UNARMED_LAND_HOLD = RawAnimation.begin()
			.thenPlayAndHold(UNARMED_LAND);
	private static final RawAnimation UNARMED_LAND_RUN_HOLD = RawAnimation.begin()
			.thenPlayAndHold(UNARMED_LAND_RUN);

	private KatanaLocomotionClips() {}

	/**
	 * Returns false for a null weapon, and checks the family before asking ownsWeaponStance.
	 */
	static boolean owns(HumanoidWeaponAnimations.Input weapon) {
		return weapon != null && weapon.family() == HumanoidWeaponAnimations.Family.KATANA
				&& HumanoidWeaponAnimations.ownsWeaponStance(weapon);
	}

	static RawAnimation enhanced(DefaultHumanoidLocomotion.Mode mode,
			DefaultHumanoidLocomotion.Input movement, HumanoidWeaponAnimations.Input weapon) {
		// With null movement, no mode gets a replacement.
		if (movement == null)
			return null;
		// A katana stance is ignored when movement asks for the no-item variant, so that case
		// falls through to the unarmed switch below.
		if (owns(weapon) && !movement.noItemMovementVariant())
			return switch (mode) {
				case ENHANCED_JUMP -> JUMP_HOLD;
				// Landing while moving picks the run landing, and standing still picks the plain
				// landing hold.
				case ENHANCED_FALL_RECOVERY -> movement.moving() ? LAND_RUN_HOLD : LAND_HOLD;
				case ENHANCED_CROUCH -> CROUCH_IDLE_LOOP;
				case ENHANCED_FALL_LOOP -> FALL_LOOP;
				default -> null;
			};
		// Without a katana stance only jump and landing get unarmed replacements.
		return switch (mode) {
			case ENHANCED_JUMP -> UNARMED_JUMP_HOLD;
			case ENHANCED_FALL_RECOVERY -> movement.moving() ? UNARMED_LAND_RUN_HOLD : UNARMED_LAND_HOLD;
			default -> null;
		};
	}

	static RawAnimation crouchGait(DefaultHumanoidLocomotion.Mode mode,
			DefaultHumanoidLocomotion.Input movement, HumanoidWeaponAnimations.Input weapon,
			boolean sneaking) {
		if (!sneaking || !owns(weapon) || movement == null)
			return null;
		// Only walking and running modes get a crouch gait, and crouch idle comes from enhanced
		// instead.
		if (mode != DefaultHumanoidLocomotion.Mode.WALK && mode != DefaultHumanoidLocomotion.Mode.RUN)
			return null;
		// RUN always gets the crouch run clip, while WALK switches to it only once the horizontal
		// step exceeds 0.10. A step of 0.12 therefore runs, and a step of exactly 0.10 still
		// walks.
		return (mode == DefaultHumanoidLocomotion.Mode.RUN || movement.horizontalStep() > CROUCH_RUN_STEP)
				? CROUCH_RUN_LOOP : CROUCH_WALK_LOOP;
	}
}
