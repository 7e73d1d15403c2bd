/*
 * Holds the tick timings, cooldowns, costs, damage values and geometry for a set of hollow moves,
 * keyed either by HollowArtsMath.Move or by string ability ids. Tick helpers answer per-tick
 * questions, such as whether a cero pulse fires, how far a bala has flown or whether a move grants
 * invulnerability, with clipTicks supplying each move's length. cooldownTicks gives the base
 * cooldowns, and the player variants are layered on top of it. fistWorld, forward and yawTo turn
 * local animation positions and yaw angles into world vectors. Every member is static, and the
 * private constructor blocks instances.
 */
package net.mcreator.bleachcraft.ability.arrancar.hollow;

import net.minecraft.world.phys.Vec3;

public final class HollowArtsBeats {

	private HollowArtsBeats() {}

	/**
	 * Animation length in ticks for each move; invulnerableAt uses it as the end of the
	 * invulnerability window, and aimHold derives the escalon holds from it. The switch names
	 * every Move constant and has no default.
	 */
	public static int clipTicks(HollowArtsMath.Move m) {
		return switch (m) {
			case CERO -> 54;
			case BALA -> 30;
			case SONIDO -> 18;
			case GRAN_REY -> 80;
			case OSCURAS -> 94;
			case ESCALON_1 -> 13;
			case ESCALON_2 -> 15;
			case ESCALON_3 -> 44;
			case HIERRO -> 34;
		};
	}

	public static final String ID_CERO = "cero";
	public static final String ID_BALA = "bala";
	public static final String ID_SONIDO = "sonido_burst";
	public static final String ID_GRAN_REY = "gran_rey_cero";
	public static final String ID_OSCURAS = "cero_oscuras";
	public static final String ID_ESCALONADO = "cero_escalonado";
	public static final String ID_HIERRO = "hierro_endurecer";
	public static final String ID_MASTERY = "spiritual_mastery";

	public static boolean isActive(String id) {
		// A null id is mapped to the empty string so the string switch cannot throw; ID_MASTERY is
		// not counted as active.
		return switch (id == null ? "" : id) {
			case ID_CERO, ID_BALA, ID_SONIDO, ID_GRAN_REY, ID_OSCURAS, ID_ESCALONADO, ID_HIERRO -> true;
			default -> false;
		};
	}

	public static boolean isTreeCero(String id) {
		return ID_CERO.equals(id) || ID_GRAN_REY.equals(id) || ID_OSCURAS.equals(id) || ID_ESCALONADO.equals(id);
	}

	public static final int CD_CERO = 240;
	public static final int CD_CERO_SPECIAL = 400;
	public static final int CD_BALA = 60;
	public static final int CD_SONIDO = 240;
	public static final int CD_GRAN_REY = 500;
	public static final int CD_OSCURAS = 440;
	public static final int CD_ESCALONADO = 280;
	public static final int CD_HIERRO = 700;
	public static final double MASTERY_CERO_COOLDOWN = 0.80;

	public static int cooldownTicks(String id, boolean cerosSpecial, boolean mastery) {
		int base = switch (id == null ? "" : id) {
			case ID_CERO -> cerosSpecial ? CD_CERO_SPECIAL : CD_CERO;
			case ID_BALA -> CD_BALA;
			case ID_SONIDO -> CD_SONIDO;
			case ID_GRAN_REY -> CD_GRAN_REY;
			case ID_OSCURAS -> CD_OSCURAS;
			case ID_ESCALONADO -> CD_ESCALONADO;
			case ID_HIERRO -> CD_HIERRO;
			default -> 0;
		};
		// Mastery scales only the tree ceros, for example cero_oscuras gives 440 × 0.80 = 352 and
		// a special cero gives 400 × 0.80 = 320. Bala keeps 60 either way, and an unknown id
		// yields 0.
		return mastery && isTreeCero(id) ? (int) Math.round(base * MASTERY_CERO_COOLDOWN) : base;
	}

	public static double cost(HollowArtsMath.Move m) {
		return switch (m) {
			case CERO -> 12.0;
			case BALA -> 6.0;
			case SONIDO -> 8.0;
			case GRAN_REY -> 30.0;
			case OSCURAS -> 26.0;
			case ESCALON_1 -> 6.0;
			case ESCALON_2 -> 8.0;
			case ESCALON_3 -> 12.0;
			case HIERRO -> 20.0;
		};
	}

	public static final int PLAYER_CD_CERO = 240;
	public static final int PLAYER_CD_CERO_SPECIAL = 320;
	public static final int PLAYER_TREE_CERO_COOLDOWN_SCALE = 2;

	public static int playerCeroCooldownTicks(boolean cerosSpecial, boolean mastery) {
		int base = cerosSpecial ? PLAYER_CD_CERO_SPECIAL : PLAYER_CD_CERO;
		// With the special flag and mastery this gives 320 × 0.80 = 256.
		return mastery ? (int) Math.round(base * MASTERY_CERO_COOLDOWN) : base;
	}

	public static int playerCooldownTicks(String id, boolean cerosSpecial, boolean mastery) {
		// Cero takes its own table here so that it escapes the doubling applied below.
		if (ID_CERO.equals(id)) return playerCeroCooldownTicks(cerosSpecial, mastery);
		int base = cooldownTicks(id, cerosSpecial, mastery);
		// The doubling comes after mastery scaling, so gran_rey_cero with mastery is 500 × 0.80 =
		// 400, then 800.
		return isTreeCero(id) ? base * PLAYER_TREE_CERO_COOLDOWN_SCALE : base;
	}

	public static final int CERO_FIRE = 14;
	public static final int CERO_EVERY = 5;
	public static final int CERO_WINDOWS = 6;
	public static final int CERO_END = 44;
	public static final double CERO_REACH = 0.20;
	public static final double CERO_AIM_RANGE = 24.0;
	public static final double CERO_HIT_RADIUS = 0.65;
	public static final double CERO_SPECIAL_WIDTH = 4.0;
	public static final float CERO_DAMAGE = 6f;
	public static final float PLAYER_CERO_DAMAGE = 12f;

	// True on each of the CERO_WINDOWS ticks, spaced CERO_EVERY apart, starting at CERO_FIRE.
	public static boolean ceroWindow(int t) {
		// Fires at t = 14, 19, 24, 29, 34 and 39; at t = 44, tt / 5 is 6, which ends the run.
		int tt = t - CERO_FIRE;
		return tt >= 0 && tt % CERO_EVERY == 0 && tt / CERO_EVERY < CERO_WINDOWS;
	}

	/**
	 * BALA_FIRE and BALA_RIGHT are parallel arrays, so shot i fires at tick BALA_FIRE[i] with the
	 * side given by BALA_RIGHT[i].
	 */
	public static final int[] BALA_FIRE = { 8, 13, 18 };
	public static final boolean[] BALA_RIGHT = { true, false, true };
	public static final double BALA_SPEED = 34.0;
	public static final double BALA_RANGE = 24.0;
	public static final double BALA_RADIUS = 0.15;
	public static final double BALA_SHOVE = 0.35;
	public static final float BALA_DAMAGE = 2f;
	public static final float PLAYER_BALA_DAMAGE = 4f;

	public static double balaTravel(int fireTick, double t) {
		// BALA_SPEED is per second and is divided by 20 ticks, then clamped to 0..BALA_RANGE. For
		// example, a shot fired at 8 and read at 18 has travelled 10 × 34 / 20 = 17.
		return Math.max(0.0, Math.min(BALA_RANGE, (t - fireTick) * BALA_SPEED / 20.0));
	}

	public static final int SONIDO_VANISH = 3;
	public static final int SONIDO_MOVE = 4;
	public static final int SONIDO_ARRIVE = 5;
	public static final int SONIDO_SKID = 6;
	public static final double SONIDO_LAND = 8.30;
	public static final double SONIDO_REACH = 9.00;

	// Forward offset: zero before the move, then skids from the landing spot toward full reach.
	public static double sonidoForward(double tt, double toForward) {
		if (tt < SONIDO_MOVE) return 0.0;
		// At tt = 4 the argument is negative and easeOut clamps it to 0, so the offset stays at
		// toForward until tt = 5. It then eases over 6 ticks up to toForward + 0.70 at tt = 11.
		double s = easeOut((tt - SONIDO_ARRIVE) / 6.0);
		return toForward + (SONIDO_REACH - SONIDO_LAND) * s;
	}

	public static int iframesFrom(HollowArtsMath.Move m) {
		return switch (m) {
			case GRAN_REY -> 2;
			case OSCURAS -> 5;
			default -> -1;
		};
	}

	public static boolean invulnerableAt(HollowArtsMath.Move m, int t) {
		int from = iframesFrom(m);
		// Oscuras is invulnerable on ticks 5 through 93, while any move that maps to -1 never is.
		return from >= 0 && t >= from && t < clipTicks(m);
	}

	public static final int GRAN_REY_CHARGE = 12;
	public static final int GRAN_REY_FIRE = 48;
	public static final double GRAN_REY_REACH = 0.30;
	public static final double GRAN_REY_SPEED = 20.0;
	public static final double GRAN_REY_RANGE = 30.0;
	public static final double GRAN_REY_BOOM = 5.5;
	public static final double GRAN_REY_FRONT_RADIUS = 1.0;
	public static final float GRAN_REY_DAMAGE = 30f;
	public static final float PLAYER_GRAN_REY_DAMAGE = 90f;

	public static final int OSCURAS_FIRE = 64;
	public static final int OSCURAS_END = 90;
	public static final double OSCURAS_FINGER = 0.36;
	public static final double OSCURAS_RADIUS = 1.3;
	public static final double OSCURAS_SPEED = 75.0;
	public static final double OSCURAS_RANGE = 48.0;
	public static final double OSCURAS_POOL = 3.8;
	public static final double OSCURAS_WAIST = 0.85;
	public static final float OSCURAS_DAMAGE = 26f;
	public static final float OSCURAS_POOL_DAMAGE = 8f;
	public static final int OSCURAS_IFRAMES_FROM = 5;
	public static final int GRAN_REY_IFRAMES_FROM = 2;

	// Length of the beam front at tick t, growing from OSCURAS_FIRE up to the given length.
	public static double oscurasFront(int t, double length) {
		if (t < OSCURAS_FIRE) return 0.0;
		// The +1 gives the first fire tick a front of 3.75 already; at t = 76 it reaches 13 × 3.75
		// = 48.75, which is capped to the length.
		return Math.min(length, (t - OSCURAS_FIRE + 1) * OSCURAS_SPEED / 20.0);
	}

	public static final int ESCALON_WINDOW = 40;
	public static final int ESCALON_FIRE_1 = 4;
	public static final int ESCALON_FIRE_2 = 5;
	public static final int ESCALON_HIT_1 = 5;
	public static final int ESCALON_HIT_2 = 7;
	public static final int ESCALON_APPEAR = 2;
	public static final int ESCALON_FIRE_3 = 14;
	public static final int ESCALON_FALL = 22;
	public static final int ESCALON_LANDED = 32;
	public static final double ESCALON_HEIGHT = 4.00;
	public static final double ESCALON_PALM_AHEAD = 0.22;
	public static final double ESCALON_SPREAD = 2.3;
	public static final double ESCALON_REACH = 0.20;
	public static final double ESCALON_RANGE = 24.0;
	public static final double[] ESCALON_SHOVE = { 0.30, 0.90 };
	public static final float[] ESCALON_DAMAGE = { 4f, 8f, 14f };

	public static Vec3 escalonHover(Vec3 targetFeet, float yawDeg) {
		double the = Math.toRadians(yawDeg);
		// The offset is the negation of forward(yawDeg) scaled by ESCALON_PALM_AHEAD; yaw 0 puts
		// the point 0.22 toward −z and 4 blocks above the feet.
		return new Vec3(targetFeet.x + Math.sin(the) * ESCALON_PALM_AHEAD, targetFeet.y + ESCALON_HEIGHT,
				targetFeet.z - Math.cos(the) * ESCALON_PALM_AHEAD);
	}

	public static int escalonStep(int lastStep, boolean updateTicked, boolean wasLanded) {
		// With no previous step the combo starts at 1, and after step 3 it wraps back to 0.
		if (lastStep <= 0) return 1;
		if (lastStep >= 3) return 0;
		// Steps 1 and 2 advance only when the update ticked and the previous hit landed; otherwise
		// the combo resets to 0.
		return updateTicked && wasLanded ? lastStep + 1 : 0;
	}

	public static boolean escalonLapsed(long lastPressWorldTime, long nowWorldTime) {
		// The comparison is strict, so a press exactly 40 ticks later still continues the combo.
		return nowWorldTime - lastPressWorldTime > ESCALON_WINDOW;
	}

	public static final int HIERRO_FLEX = 11;
	public static final int HIERRO_DURATION = 160;
	public static final double HIERRO_REDUCTION = 0.50;
	public static final double HIERRO_MASTERY_REDUCTION = 0.55;

	public static boolean hierroActive(int t) {
		// Active on ticks 11 through 170 inclusive.
		return t >= HIERRO_FLEX && t < HIERRO_FLEX + HIERRO_DURATION;
	}

	public static double hierroReduction(boolean mastery) {
		return mastery ? HIERRO_MASTERY_REDUCTION : HIERRO_REDUCTION;
	}

	public static Vec3 fistWorld(HollowArtsMath.Move m, double tt, boolean right, double aheadOffset, Vec3 feet, float yawDeg) {
		HollowArtsMath.Fist f = HollowArtsMath.fist(m.clip, tt, right);
		// An offset of exactly zero uses the raw fist position, and any other value goes through
		// f.ahead.
		double[] local = aheadOffset == 0.0 ? f.pos() : f.ahead(aheadOffset);
		return HollowArtsMath.toWorld(local, feet, yawDeg);
	}

	public static Vec3 forward(float yawDeg) {
		double the = Math.toRadians(yawDeg);
		// Yaw 0 points along +z, and yaw 90 points along −x.
		return new Vec3(-Math.sin(the), 0.0, Math.cos(the));
	}

	public static float yawTo(Vec3 from, Vec3 toward, float fallback) {
		double dx = toward.x - from.x;
		double dz = toward.z - from.z;
		// Below 0.001 blocks of horizontal distance the direction is undefined, so the caller's
		// fallback yaw is returned.
		if (dx * dx + dz * dz < 1e-6) return fallback;
		// This is the inverse of forward: dx = −1, dz = 0 gives atan2(1, 0) = 90 degrees.
		return (float) Math.toDegrees(Math.atan2(-dx, dz));
	}

	public static int aimFire(HollowArtsMath.Move m) {
		// Returns the first fire tick of each move; SONIDO, ESCALON_3 and HIERRO get -1.
		return switch (m) {
			case CERO -> CERO_FIRE;
			case BALA -> BALA_FIRE[0];
			case GRAN_REY -> GRAN_REY_FIRE;
			case OSCURAS -> OSCURAS_FIRE;
			case ESCALON_1 -> ESCALON_FIRE_1;
			case ESCALON_2 -> ESCALON_FIRE_2;
			default -> -1;
		};
	}

	public static int aimHold(HollowArtsMath.Move m) {
		// The escalon holds follow from the clip lengths, 13 − 4 = 9 and 15 − 5 = 10; moves not
		// listed hold for 0.
		return switch (m) {
			case CERO -> 30;
			case OSCURAS -> 26;
			case ESCALON_1 -> clipTicks(m) - 4;
			case ESCALON_2 -> clipTicks(m) - 5;
			default -> 0;
		};
	}

	public static boolean aimsThrough(HollowArtsMath.Move m) {
		return m == HollowArtsMath.Move.BALA;
	}

	public static double easeOut(double x) {
		double c = HollowArtsMath.clamp01(x);
		// Cubic ease-out on the clamped input, so 0.5 maps to 1 − 0.125 = 0.875.
		return 1.0 - Math.pow(1.0 - c, 3.0);
	}
}
