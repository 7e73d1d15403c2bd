/*
 * Eases four HUD bars (health, reiatsu, mode and vizard) toward their target fractions, one
 * smoothing session per world and player pair. Each target is turned into a 0..1 fraction first.
 * The first update of a session, or any change of world or player, jumps straight to the targets
 * and restarts the session clock. Later updates move part of the way there, and the share grows
 * with the time since the last call. A null world or player clears all state and returns the raw
 * targets with an elapsed time of 0.
 */
package net.mcreator.bleachcraft.client.hud;

/** Client-only smoothing and session timers for the splash HUD. */
public final class BleachStatusHudState {
	private Object worldIdentity;
	private Object playerIdentity;
	private long sessionStartedAtMillis;
	private long lastUpdateMillis;
	private float displayedHealth;
	private float displayedReiatsu;
	private float displayedMode;
	private float displayedVizard;

	public Snapshot update(Object currentWorldIdentity, Object currentPlayerIdentity, long nowMillis,
			float health, float maximumHealth, double reiatsu, double maximumReiatsu,
			double modeMeter, double vizardMeter) {
		float targetHealth = ratio(health, maximumHealth);
		// A non-finite maximum, or one below 1, is raised to 1. So a maximum of 0.5 still divides
		// by 1.
		double safeReiatsuMaximum = Double.isFinite(maximumReiatsu) ? Math.max(1.0D, maximumReiatsu) : 1.0D;
		float targetReiatsu = ratio(reiatsu, safeReiatsuMaximum);
		// The mode bar is measured against a fixed 500 and the vizard bar against a fixed 200.
		float targetMode = ratio(modeMeter, 500.0D);
		float targetVizard = ratio(vizardMeter, 200.0D);

		if (currentWorldIdentity == null || currentPlayerIdentity == null) {
			reset();
			// Without a session to smooth against, return the unsmoothed targets.
			return new Snapshot(targetHealth, targetReiatsu, targetMode, targetVizard, 0L);
		}

		// Compares by reference, so an equal but different identity object still starts a new
		// session.
		if (worldIdentity != currentWorldIdentity || playerIdentity != currentPlayerIdentity) {
			worldIdentity = currentWorldIdentity;
			playerIdentity = currentPlayerIdentity;
			sessionStartedAtMillis = nowMillis;
			lastUpdateMillis = nowMillis;
			displayedHealth = targetHealth;
			displayedReiatsu = targetReiatsu;
			displayedMode = targetMode;
			displayedVizard = targetVizard;
		} else {
			// A clock that goes backwards gives an elapsed time of 0, so nothing moves. 50 ms
			// gives alpha 0.6, so a bar moving from 0 to 1 shows 0.6. From about 84 ms on, alpha
			// is clamped to 1 and the bar jumps to its target.
			float elapsedSeconds = Math.max(0L, nowMillis - lastUpdateMillis) / 1000.0F;
			float alpha = clamp(12.0F * elapsedSeconds);
			displayedHealth += (targetHealth - displayedHealth) * alpha;
			displayedReiatsu += (targetReiatsu - displayedReiatsu) * alpha;
			displayedMode += (targetMode - displayedMode) * alpha;
			displayedVizard += (targetVizard - displayedVizard) * alpha;
			lastUpdateMillis = nowMillis;
		}
		return snapshot(nowMillis);
	}

	public void reset() {
		worldIdentity = null;
		playerIdentity = null;
		sessionStartedAtMillis = 0L;
		lastUpdateMillis = 0L;
		displayedHealth = 0.0F;
		displayedReiatsu = 0.0F;
		displayedMode = 0.0F;
		displayedVizard = 0.0F;
	}

	private Snapshot snapshot(long nowMillis) {
		return new Snapshot(clamp(displayedHealth), clamp(displayedReiatsu), clamp(displayedMode),
				clamp(displayedVizard), Math.max(0L, nowMillis - sessionStartedAtMillis));
	}

	static float ratio(double value, double maximum) {
		// A non-finite value or maximum, or a maximum of 0 or less, gives an empty bar rather than
		// NaN.
		if (!Double.isFinite(value) || !Double.isFinite(maximum) || maximum <= 0.0D) return 0.0F;
		return clamp((float) (value / maximum));
	}

	private static float clamp(float value) {
		// Unlike a plain Math.max and Math.min clamp, this turns NaN and infinity into 0.
		if (!Float.isFinite(value)) return 0.0F;
		return Math.max(0.0F, Math.min(1.0F, value));
	}

	public record Snapshot(float healthRatio, float reiatsuRatio, float modeRatio,
			float vizardRatio, long sessionElapsedMillis) {
	}
}
