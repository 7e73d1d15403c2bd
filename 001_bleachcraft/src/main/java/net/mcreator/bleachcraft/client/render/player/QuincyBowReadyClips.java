/*
 * Builds GeckoLib animation chains for the Quincy bow ready stance and caches them, naming each
 * clip "quincy_ready_<variant>_<mode>". enhanced and airborne pick jump, fall or landing clips,
 * but only when owns confirms that a Quincy bow holds the weapon stance. pose gives each bow
 * variant a fixed position and rotation.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.RawAnimation;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.item.SpiritBowItem;

import org.joml.Vector3f;

final class QuincyBowReadyClips {
	static final String PREFIX = "quincy_ready_";
	static final double RUN_LANDING_PHASE = 0.3437D;
	static final double RUN_LENGTH = 0.4716D;

	record Pose(boolean uryuChannels, Vector3f position, Vector3f rotation) {
	}

	/**
	 * Keys join "hold:", "play:" or "loop:" to the clip name, so one clip can be cached as three
	 * different chains. ConcurrentHashMap.computeIfAbsent runs the builder atomically, so
	 * concurrent callers get the same chain for a key.
	 */
	private static final Map<String, RawAnimation> CHAINS = new ConcurrentHashMap<>();

	private QuincyBowReadyClips() {
	}

	private static RawAnimation hold(String clip) {
		return CHAINS.computeIfAbsent("hold:" + clip, k -> RawAnimation.begin().thenPlayAndHold(clip));
	}

	private static RawAnimation play(String clip) {
		return CHAINS.computeIfAbsent("play:" + clip, k -> RawAnimation.begin().thenPlay(clip));
	}

	static RawAnimation loop(String clip) {
		return CHAINS.computeIfAbsent("loop:" + clip, k -> RawAnimation.begin().thenLoop(clip));
	}

	/**
	 * A null variant counts as DEFAULT. LONGBOW and X_BOW share one pose, and only DEFAULT and
	 * ASKIN set uryuChannels to true.
	 */
	static Pose pose(SpiritBowItem.Variant variant) {
		return switch (variant == null ? SpiritBowItem.Variant.DEFAULT : variant) {
			case DEFAULT -> new Pose(true, new Vector3f(11.8546F, 1.4679F, 0.7385F), new Vector3f(-52.553F, 59.766F, 56.037F));
			case ASKIN -> new Pose(true, new Vector3f(10.9061F, 2.8995F, 3.1882F), new Vector3f(52.553F, 120.234F, -123.963F));
			case LONGBOW, X_BOW -> new Pose(false, new Vector3f(6.0F, 12.0F, 0.0F), new Vector3f(-43.783F, 43.31F, -157.284F));
			case SPIDERWEB -> new Pose(false, new Vector3f(6.0F, 12.0F, 0.0F), new Vector3f(-10.371F, 35.092F, -122.862F));
		};
	}

	static String bowName(SpiritBowItem.Variant variant) {
		return (variant == null ? SpiritBowItem.Variant.DEFAULT : variant).name().toLowerCase(Locale.ROOT);
	}

	/**
	 * For example, ASKIN with "fall" gives "quincy_ready_askin_fall".
	 */
	static String clip(SpiritBowItem.Variant variant, String mode) {
		return PREFIX + bowName(variant) + "_" + mode;
	}

	static boolean isClip(String clip) {
		return clip != null && clip.startsWith(PREFIX);
	}

	static boolean owns(HumanoidWeaponAnimations.Input weapon) {
		return weapon != null
				&& weapon.family() == HumanoidWeaponAnimations.Family.QUINCY_BOW
				&& HumanoidWeaponAnimations.ownsWeaponStance(weapon);
	}

	/**
	 * Returns null when movement is null, when the stance isn't owned, or for any non-enhanced
	 * mode. Jump and landing clips hold their last frame, and the fall clip loops. Recovery uses
	 * "land_run" while the player is moving and "land" otherwise.
	 */
	static RawAnimation enhanced(DefaultHumanoidLocomotion.Mode mode,
			DefaultHumanoidLocomotion.Input movement,
			HumanoidWeaponAnimations.Input weapon,
			SpiritBowItem.Variant variant) {
		if (movement == null || !owns(weapon)) {
			return null;
		}
		return switch (mode) {
			case ENHANCED_JUMP -> hold(clip(variant, "jump"));
			case ENHANCED_FALL_LOOP -> loop(clip(variant, "fall"));
			case ENHANCED_FALL_RECOVERY -> hold(clip(variant,
					movement.moving() ? "land_run" : "land"));
			default -> null;
		};
	}

	/**
	 * Unlike the enhanced jump, a plain JUMP plays its clip once without holding the last frame,
	 * and FALLING shares the same looping fall chain.
	 */
	static RawAnimation airborne(DefaultHumanoidLocomotion.Mode mode,
			HumanoidWeaponAnimations.Input weapon,
			SpiritBowItem.Variant variant) {
		if (!owns(weapon)) {
			return null;
		}
		return switch (mode) {
			case JUMP -> play(clip(variant, "jump"));
			case FALLING -> loop(clip(variant, "fall"));
			default -> null;
		};
	}
}
