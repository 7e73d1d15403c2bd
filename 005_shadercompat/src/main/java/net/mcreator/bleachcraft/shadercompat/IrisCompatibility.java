/*
 * Maps each supported Iris version string to an API revision number. A version counts as supported
 * only if it is a key, and reverse depth is reported for exactly one version.
 */
package net.mcreator.bleachcraft.shadercompat;

import java.util.Map;
import java.util.Set;

public final class IrisCompatibility {
	private static final Map<String, Integer> API_REVISIONS = Map.of(
			"1.11.2+mc26.2", 3,
			"1.11.4+mc26.2", 4
	);
	public static final Set<String> SUPPORTED_VERSIONS = API_REVISIONS.keySet();

	private IrisCompatibility() {
	}

	public static boolean supports(String version) {
		return version != null && SUPPORTED_VERSIONS.contains(version);
	}

	public static boolean supportsApi(String version, int revision) {
		// supports() runs first, so the Integer lookup is never null when it is unboxed for the
		// comparison.
		return supports(version) && API_REVISIONS.get(version) == revision;
	}

	public static boolean usesReverseDepth(String version) {
		return "1.11.4+mc26.2".equals(version);
	}
}
