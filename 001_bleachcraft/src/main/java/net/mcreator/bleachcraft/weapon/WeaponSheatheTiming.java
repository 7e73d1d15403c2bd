package net.mcreator.bleachcraft.weapon;

/**
 * Sheathe / unsheathe animation durations per sheathe family. Values are authored in
 * animation ticks and played back at {@code ACTION_SPEED}, so {@link #playbackTicks}
 * divides them by that speed.
 */
public final class WeaponSheatheTiming {
	private static final double ACTION_SPEED = 2.0;

	private WeaponSheatheTiming() {
	}

	public static double playbackTicks(String family, String locomotion, boolean draw) {
		boolean run = "run".equals(locomotion);
		int ticks = switch (family) {
			case "released_katana" -> draw ? 19 : 27;
			case "waist_katana" -> draw ? (run ? 17 : 19) : (run ? 24 : 27);
			case "back_katana" -> draw ? (run ? 20 : 22) : (run ? 27 : 30);
			case "harribel" -> draw ? (run ? 19 : 21) : (run ? 25 : 28);
			case "greatsword" -> draw ? (run ? 23 : 25) : (run ? 30 : 33);
			default -> 0;
		};
		// Authored ticks are halved, so a waist katana drawn while running takes 17 / 2.0 = 8.5
		// ticks.
		return ticks / ACTION_SPEED;
	}

	public static int durationTicks(String family, String locomotion, boolean draw) {
		// Rounded up so the duration never ends before playback; 8.5 becomes 9. An unknown family
		// gives 0.
		return (int) Math.ceil(playbackTicks(family, locomotion, draw));
	}
}
