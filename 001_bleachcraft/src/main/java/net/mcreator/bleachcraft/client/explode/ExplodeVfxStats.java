package net.mcreator.bleachcraft.client.explode;

// Globally published explosion VFX metrics, written by the renderers and the tick and read by the HUD.
public final class ExplodeVfxStats {
	// Live particle counts per species.
	public static volatile int liveClouds;
	public static volatile int liveSparkles;
	public static volatile int liveMotes;
	// Clouds drawn in the last frame.
	public static volatile int drawnClouds;
	// Clouds skipped in the last frame after the projected coverage cap was reached.
	public static volatile int coverageCulledClouds;
	// Bursts that overlapped a recent burst and were thinned.
	public static volatile int mergedBursts;
	// Puffs removed from bursts before being spawned.
	public static volatile int puffsSaved;
	/**
	 * Counters below are published by other renderers; this class only stores them.
	 */
	public static volatile int modelInstances;
	public static volatile int bakedClips;
	public static volatile int vertices;
	public static volatile int drawCalls;
	public static volatile int renderPasses;
	public static volatile int buildMicros;
	public static volatile float cloudCoverage;

	private ExplodeVfxStats() {
	}

	/**
	 * Defaults to 1 at load.
	 */
	public static volatile int active = 1;
}
