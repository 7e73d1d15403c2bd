/*
 * Holds the timing and tuning table for the Hollow Arts moves: clip lengths, cooldowns, costs and
 * the tick beats at which each move fires, aims, hits or ends. The pure helpers turn a tick count
 * into a yes/no or a distance, and resolve a fist, a facing or a hover point into world space
 * through HollowArtsMath. No method keeps state, so callers pass in the current tick, chain step
 * or timestamps themselves.
 */
package net.mcreator.bleachcraft.ability.arrancar.hollow;

import net.minecraft.world.phys.Vec3;

public final class HollowArtsBeats {

	private HollowArtsBeats() {
	}

	/**
	 * These ids are the same strings as HollowArtsMath.Move.skill and HollowArtsNpc.IDS, and the
	 * string switches below match on them, so the copies have to stay equal.
	 */
	public static final String ID_CERO = "cero";
	public static final String ID_BALA = "bala";
	public static final String ID_SONIDO = "sonido_burst";
	public static final String ID_GRAN_REY = "gran_rey_cero";
	public static final String ID_OSCURAS = "cero_oscuras";
	public static final String ID_ESCALONADO = "cero_escalonado";
	public static final String ID_HIERRO = "hierro_endurecer";
	public static final String ID_MASTERY = "spiritual_mastery";

	/**
	 * Cooldowns and beats are counted in ticks; at the 20 ticks per second that balaTravel and
	 * oscurasFront divide by, CD_CERO is 12 seconds.
	 */
	public static final int CD_CERO = 240, CD_CERO_SPECIAL = 400;
	public static final int CD_BALA = 60;
	public static final int CD_SONIDO = 240, CD_GRAN_REY = 500, CD_OSCURAS = 440, CD_ESCALONADO = 280;
	public static final int CD_HIERRO = 700;
	public static final double MASTERY_CERO_COOLDOWN = 0.8;

	/**
	 * The switch has no default, so every Move constant needs a case here or the code won't
	 * compile; cost follows the same rule.
	 */
	public static int clipTicks(HollowArtsMath.Move m) {
		return switch (m) {
			case CERO -> 54;
			case BALA -> 30;
			case SONIDO -> 18;
			case GRAN_REY -> 80;
			case OSCURAS -> 115;
			case ESCALON_1 -> 13;
			case ESCALON_2 -> 15;
			case ESCALON_3 -> 44;
			case HIERRO -> 34;
		};
	}

	public static boolean isActive(String id) {
		// A null is mapped to "" because a String switch on null throws NullPointerException, and
		// "" falls to default.
		return switch (id == null ? "" : id) {
			case ID_CERO, ID_BALA, ID_SONIDO, ID_GRAN_REY, ID_OSCURAS, ID_ESCALONADO, ID_HIERRO -> true;
			default -> false;
		};
	}

	public static boolean isTreeCero(String id) {
		return ID_CERO.equals(id) || ID_GRAN_REY.equals(id) || ID_OSCURAS.equals(id) || ID_ESCALONADO.equals(id);
	}

	public static int cooldownTicks(String id, boolean special, boolean mastery) {
		int base = switch (id == null ? "" : id) {
			case ID_CERO -> special ? CD_CERO_SPECIAL : CD_CERO;
			case ID_BALA -> CD_BALA;
			case ID_SONIDO -> CD_SONIDO;
			case ID_GRAN_REY -> CD_GRAN_REY;
			case ID_OSCURAS -> CD_OSCURAS;
			case ID_ESCALONADO -> CD_ESCALONADO;
			case ID_HIERRO -> CD_HIERRO;
			default -> 0;
		};
		// Mastery scales only the four Cero-tree ids: a plain Cero goes from 240 to 192, a special
		// Cero from 400 to 320 and Gran Rey from 500 to 400; an unknown id stays 0.
		return mastery && isTreeCero(id) ? (int) Math.round(base * MASTERY_CERO_COOLDOWN) : base;
	}

	/**
	 * The three Escalonado beats are charged separately, 6 + 8 + 12 = 26 over a full chain.
	 */
	public static double cost(HollowArtsMath.Move m) {
		return switch (m) {
			case CERO -> 12;
			case BALA -> 6;
			case SONIDO -> 8;
			case GRAN_REY -> 30;
			case OSCURAS -> 26;
			case ESCALON_1 -> 6;
			case ESCALON_2 -> 8;
			case ESCALON_3 -> 12;
			case HIERRO -> 20;
		};
	}

	public static final int CERO_FIRE = 14, CERO_EVERY = 5, CERO_WINDOWS = 6, CERO_END = 44;
	public static final double CERO_REACH = 0.20;
	public static final double CERO_AIM_RANGE = 24.0;
	public static final double CERO_HIT_RADIUS = 0.65;
	public static final double CERO_SPECIAL_WIDTH = 4.0;
	public static final float CERO_DAMAGE = 6f;

	/**
	 * True on ticks 14, 19, 24, 29, 34 and 39; at 44, dt/5 = 6 is not below CERO_WINDOWS, and a
	 * tick between beats fails the modulo test.
	 */
	public static boolean ceroWindow(int t) {
		int dt = t - CERO_FIRE;
		if (dt < 0 || dt % CERO_EVERY != 0)
			return false;
		return dt / CERO_EVERY < CERO_WINDOWS;
	}

	/**
	 * BALA_FIRE and BALA_RIGHT are read as parallel arrays: shot i fires at tick BALA_FIRE[i] from
	 * the hand BALA_RIGHT[i].
	 */
	public static final int[] BALA_FIRE = {8, 13, 18};
	public static final boolean[] BALA_RIGHT = {true, false, true};
	public static final double BALA_SPEED = 34.0;
	public static final double BALA_RANGE = 24.0;
	public static final double BALA_RADIUS = 0.15;
	public static final double BALA_SHOVE = 0.35;
	public static final float BALA_DAMAGE = 2f;

	/**
	 * The speed is per second, so a shot moves 1.7 blocks per tick: fired at 8 and read at 13, it
	 * is 8.5 out; it stays 0 before firing and is capped at 24.
	 */
	public static double balaTravel(int fireAt, double t) {
		double s = (t - fireAt) * BALA_SPEED / 20.0;
		return Math.max(0, Math.min(BALA_RANGE, s));
	}

	public static final int SONIDO_VANISH = 3, SONIDO_MOVE = 4, SONIDO_ARRIVE = 5, SONIDO_SKID = 6;
	public static final double SONIDO_LAND = 8.30;
	public static final double SONIDO_REACH = 9.0;

	public static double easeOut(double x) {
		double u = HollowArtsMath.clamp01(x);
		return 1.0 - Math.pow(1.0 - u, 3);
	}

	/**
	 * Before tick 4 it returns 0; at tick 4 the negative progress clamps and gives end; at tick 8
	 * the progress is 0.5, easeOut gives 0.875 and the result is end + 0.6125; from tick 11 it
	 * holds at end + 0.7.
	 */
	public static double sonidoForward(double tk, double end) {
		if (tk < SONIDO_VANISH + 1)
			return 0;
		double p = easeOut((tk - SONIDO_ARRIVE) / 6.0);
		// skid from the landing point out to the full reach
		return end + (SONIDO_REACH - SONIDO_LAND) * p;
	}

	public static final int GRAN_REY_CHARGE = 12, GRAN_REY_FIRE = 48;
	public static final double GRAN_REY_REACH = 0.30;
	public static final double GRAN_REY_SPEED = 20.0;
	public static final double GRAN_REY_RANGE = 30.0;
	public static final double GRAN_REY_BOOM = 5.5;
	public static final double GRAN_REY_FRONT_RADIUS = 1.0;
	public static final float GRAN_REY_DAMAGE = 30f;

	public static final int OSCURAS_FIRE = 85, OSCURAS_END = 111;
	public static final double OSCURAS_FINGER = 0.36;
	public static final double OSCURAS_RADIUS = 1.3;
	public static final double OSCURAS_SPEED = 75.0;
	public static final double OSCURAS_RANGE = 48.0;
	public static final double OSCURAS_POOL = 3.8;
	public static final double OSCURAS_WAIST = 0.85;
	public static final float OSCURAS_DAMAGE = 26f;
	public static final float OSCURAS_POOL_DAMAGE = 8f;

	/**
	 * The front counts the fire tick itself as one tick of travel: tick 85 gives 3.75, each later
	 * tick adds 3.75, and a 48 range is reached at tick 97.
	 */
	public static double oscurasFront(int t, double range) {
		if (t < OSCURAS_FIRE)
			return 0;
		return Math.min(range, (t - OSCURAS_FIRE + 1) * OSCURAS_SPEED / 20.0);
	}

	/** tick at which the move locks its aim, or -1 if it never aims. */
	public static int aimFire(HollowArtsMath.Move m) {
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

	/** how many ticks the aim is held after it locks. */
	public static int aimHold(HollowArtsMath.Move m) {
		return switch (m) {
			// Cero holds for 30 ticks and Oscuras for 26, ending at their END beats; Escalon beats
			// 1 and 2 hold to the end of their clips, for 9 and 10 ticks.
			case CERO -> CERO_END - CERO_FIRE;
			case OSCURAS -> OSCURAS_END - OSCURAS_FIRE;
			case ESCALON_1 -> clipTicks(m) - ESCALON_FIRE_1;
			case ESCALON_2 -> clipTicks(m) - ESCALON_FIRE_2;
			default -> 0;
		};
	}

	public static boolean aimsThrough(HollowArtsMath.Move m) {
		return m == HollowArtsMath.Move.BALA;
	}

	public static final double[] ESCALON_SHOVE = {0.3, 0.9};
	public static final float[] ESCALON_DAMAGE = {4f, 8f, 14f};
	public static final int ESCALON_WINDOW = 40;
	public static final int ESCALON_FIRE_1 = 4, ESCALON_FIRE_2 = 5;
	public static final int ESCALON_HIT_1 = 5, ESCALON_HIT_2 = 7;
	public static final int ESCALON_APPEAR = 2, ESCALON_FIRE_3 = 14, ESCALON_FALL = 22, ESCALON_LANDED = 32;
	public static final double ESCALON_HEIGHT = 4.0;
	public static final double ESCALON_PALM_AHEAD = 0.22;
	public static final double ESCALON_SPREAD = 2.3;
	public static final double ESCALON_REACH = 0.20;
	public static final double ESCALON_RANGE = 24.0;

	/**
	 * The hover point is 4 blocks above the target's feet and 0.22 blocks opposite the direction
	 * forward() gives for the target's yaw.
	 */
	public static Vec3 escalonHover(Vec3 tgtFeet, float tgtYaw) {
		double rad = Math.toRadians(tgtYaw);
		return new Vec3(tgtFeet.x + Math.sin(rad) * ESCALON_PALM_AHEAD, tgtFeet.y + ESCALON_HEIGHT,
				tgtFeet.z - Math.cos(rad) * ESCALON_PALM_AHEAD);
	}

	/**
	 * The chain goes 0 → 1 → 2 → 3 only while the previous beat is still held and inside the
	 * window; after beat 3, or after any break, it returns 0.
	 */
	public static int escalonStep(int cur, boolean lastHolding, boolean inWindow) {
		if (cur <= 0)
			return 1;
		if (cur < 3 && lastHolding && inWindow)
			return cur + 1;
		return 0;
	}

	/**
	 * Both stamps are milliseconds; a gap of exactly ESCALON_WINDOW still counts as inside the
	 * window.
	 */
	public static boolean escalonLapsed(long lastMs, long nowMs) {
		return nowMs - lastMs > ESCALON_WINDOW;
	}

	public static final int HIERRO_FLEX = 11, HIERRO_DURATION = 160;
	public static final double HIERRO_REDUCTION = 0.50, HIERRO_MASTERY_REDUCTION = 0.55;

	/**
	 * Active for ticks 11 through 170 of the move, which is 160 ticks.
	 */
	public static boolean hierroActive(int t) {
		return t >= HIERRO_FLEX && t < HIERRO_FLEX + HIERRO_DURATION;
	}

	public static double hierroReduction(boolean mastered) {
		return mastered ? HIERRO_MASTERY_REDUCTION : HIERRO_REDUCTION;
	}

	/**
	 * With alongAxis 0 the fist position is used as is; otherwise the point lies alongAxis units
	 * along the fist's unit axis, and that model-local point is then placed around the anchor at
	 * the body yaw.
	 */
	public static Vec3 fistWorld(HollowArtsMath.Move move, double t, boolean right, double alongAxis, Vec3 anchorPos,
			float bodyYaw) {
		HollowArtsMath.Fist fist = HollowArtsMath.fist(move.clip, t, right);
		double[] w = alongAxis == 0 ? fist.pos() : fist.ahead(alongAxis);
		return HollowArtsMath.toWorld(w, anchorPos, bodyYaw);
	}

	/**
	 * Yaw 0 faces +z and yaw 90 faces -x, the same convention that toWorld uses.
	 */
	public static Vec3 forward(float bodyYaw) {
		double rad = Math.toRadians(bodyYaw);
		return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
	}

	/**
	 * This is the inverse of forward(): a target 3 blocks toward -x gives atan2(3, 0) = 90; points
	 * less than 0.001 apart horizontally keep the fallback, since their angle is undefined.
	 */
	public static float yawTo(Vec3 from, Vec3 to, float fallback) {
		double dx = to.x - from.x;
		double dz = to.z - from.z;
		if (dx * dx + dz * dz < 1e-6)
			return fallback;
		return (float) Math.toDegrees(Math.atan2(-dx, dz));
	}
}
