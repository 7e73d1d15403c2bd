/*
 * A value snapshot of two shader-pack options, each as defined-or-not plus its value, compared
 * against what a pack actually defines.
 */
package net.mcreator.bleachcraft.client.compat.retained;

import java.util.Map;

/**
 * Option definitions seen in a shader pack, and whether they are admitted.
 */
record RetainedFaceOptionAdmission(boolean advancedDefined, boolean advanced, boolean colorwheelDefined,
		boolean colorwheel) {
	/**
	 * Requires ADVANCED_MATERIALS defined and false, and SHADOW_COLORWHEEL absent or false; e.g.
	 * (true, false, false, true) passes, because an undefined colorwheel's stored value is
	 * ignored.
	 */
	boolean admitted() {
		return advancedDefined && !advanced && (!colorwheelDefined || !colorwheel);
	}

	boolean matches(boolean actualAdvancedDefined, boolean actualAdvanced, boolean actualColorwheelDefined,
			boolean actualColorwheel) {
		return admitted() && advancedDefined == actualAdvancedDefined && advanced == actualAdvanced
				&& colorwheelDefined == actualColorwheelDefined && colorwheel == actualColorwheel;
	}

	/**
	 * An undefined option reads as absent, not as its stored flag.
	 */
	Map<String, String> evidence() {
		return Map.of("ADVANCED_MATERIALS", advancedDefined ? Boolean.toString(advanced) : "absent",
				"SHADOW_COLORWHEEL", colorwheelDefined ? Boolean.toString(colorwheel) : "absent");
	}
}
