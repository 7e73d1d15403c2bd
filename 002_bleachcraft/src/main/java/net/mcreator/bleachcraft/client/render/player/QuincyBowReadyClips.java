/*
 * Builds the GeckoLib animation chains and held-item poses for the weapon-ready bow form. Clip
 * names are built from a fixed prefix, the lower-case variant name and a mode, and each chain made
 * from a name is cached under its play style. enhanced and airborne return a jump, fall or landing
 * chain only when owns accepts the weapon input, and return null otherwise.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.RawAnimation;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.item.SpiritBowItem;

import org.joml.Vector3f;

/**
 * Named Geo clips and item poses for the Quincy-bow weapon-ready form.
 */
final class QuincyBowReadyClips {
	static final String PREFIX = "quincy_ready_";
	static final double RUN_LANDING_PHASE = 0.3437;
	static final double RUN_LENGTH = 0.4716;

	record Pose(boolean uryuChannels, Vector3f position, Vector3f rotation) {}

	/**
	 * Keys carry a "hold:", "play:" or "loop:" prefix, so one clip name used in different play
	 * styles gets separate cached chains; computeIfAbsent builds each chain once per key.
	 */
	private static final Map<String, RawAnimation> CHAINS = new ConcurrentHashMap<>();

	private QuincyBowReadyClips() {}

	private static RawAnimation hold(String clip) {
		return CHAINS.computeIfAbsent("hold:" + clip, key -> RawAnimation.begin().thenPlayAndHold(clip));
	}

	private static RawAnimation play(String clip) {
		return CHAINS.computeIfAbsent("play:" + clip, key -> RawAnimation.begin().thenPlay(clip));
	}

	static RawAnimation loop(String clip) {
		return CHAINS.computeIfAbsent("loop:" + clip, key -> RawAnimation.begin().thenLoop(clip));
	}

	/** Builds a fresh pose per call; ZOMBIE shares the DEFAULT values. */
	static Pose pose(SpiritBowItem.Variant explicit) {
		// A null variant is treated as DEFAULT, so the switch never sees null and must name every
		// constant.
		return switch (explicit == null ? SpiritBowItem.Variant.DEFAULT : explicit) {
			case DEFAULT, ZOMBIE -> new Pose(true, new Vector3f(11.8546f, 1.4679f, 0.7385f),
					new Vector3f(-52.553f, 59.766f, 56.037f));
			case LONGBOW -> new Pose(false, new Vector3f(6f, 12f, 0f),
					new Vector3f(-43.783f, 43.310f, -157.284f));
			case SPIDERWEB -> new Pose(false, new Vector3f(6f, 12f, 0f),
					new Vector3f(-10.371f, 35.092f, -122.862f));
			case X_BOW -> new Pose(false, new Vector3f(6f, 12f, 0f),
					new Vector3f(-43.783f, 43.310f, -157.284f));
			case ASKIN -> new Pose(true, new Vector3f(10.9061f, 2.8995f, 3.1882f),
					new Vector3f(52.553f, 120.234f, -123.963f));
			case EROMIEL -> new Pose(true, new Vector3f(11.8546f, 1.4679f, 0.7385f),
					new Vector3f(-52.553f, 59.766f, 56.037f));
		};
	}

	static String bowName(SpiritBowItem.Variant explicit) {
		// ZOMBIE and null both map to the default clip names, matching pose.
		if (explicit == null || explicit == SpiritBowItem.Variant.ZOMBIE)
			explicit = SpiritBowItem.Variant.DEFAULT;
		return explicit.name().toLowerCase(Locale.ROOT);
	}

	static String clip(SpiritBowItem.Variant explicit, String mode) {
		// For example, LONGBOW with mode "fall" gives "quincy_ready_longbow_fall", and ZOMBIE with
		// "jump" gives "quincy_ready_default_jump".
		return PREFIX + bowName(explicit) + "_" + mode;
	}

	static boolean isClip(String name) {
		return name != null && name.startsWith(PREFIX);
	}

	static boolean owns(HumanoidWeaponAnimations.Input input) {
		return input != null && input.family() == HumanoidWeaponAnimations.Family.QUINCY_BOW
				&& HumanoidWeaponAnimations.ownsWeaponStance(input);
	}

	/** Enhanced locomotion holds the jump and landing clips and loops the fall clip. */
	static RawAnimation enhanced(DefaultHumanoidLocomotion.Mode enhanced,
			DefaultHumanoidLocomotion.Input locomotion, HumanoidWeaponAnimations.Input weapon,
			SpiritBowItem.Variant variant) {
		// A null result means these clips do not handle the frame.
		if (locomotion == null || !owns(weapon))
			return null;
		return switch (enhanced) {
			case ENHANCED_JUMP -> hold(clip(variant, "jump"));
			case ENHANCED_FALL_LOOP -> loop(clip(variant, "fall"));
			// Landing while moving picks the "land_run" clip instead of "land".
			case ENHANCED_FALL_RECOVERY ->
					hold(clip(variant, locomotion.moving() ? "land_run" : "land"));
			default -> null;
		};
	}

	/** Ordinary jump plays once; ordinary fall loops. */
	static RawAnimation airborne(DefaultHumanoidLocomotion.Mode mode,
			HumanoidWeaponAnimations.Input weapon, SpiritBowItem.Variant variant) {
		if (!owns(weapon))
			return null;
		return switch (mode) {
			case JUMP -> play(clip(variant, "jump"));
			case FALLING -> loop(clip(variant, "fall"));
			default -> null;
		};
	}
}
