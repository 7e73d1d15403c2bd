/*
 * Holds the spider hollow's fixed stats, cooldowns and ranges together with per-clip stab timing;
 * SpiderPose samples its contact poses between contactStart and contactEnd.
 */
package net.mcreator.bleachcraft.entity.hollow.spider;

import net.mcreator.bleachcraft.entity.hollow.combat.MeleePressure;

public final class SpiderTuning {
	public static final float HEALTH = 50;
	public static final float LEG_HEALTH = 18;
	public static final float STAB = 4;
	public static final float DOUBLE_STAB = 7;
	public static final float RUSH = 4;
	public static final float POUNCE = 6;
	public static final int ACQUIRE = 32;
	public static final int PURSUIT = 48;
	public static final int RUSH_COOLDOWN = 100;
	public static final int POUNCE_COOLDOWN = 160;
	public static final int ARMOR_COOLDOWN = 80;
	public static final int INTERRUPTED_RECOVERY = 10;
	public static final int ARMOR_WAIT = 120;
	public static final float COMMITMENT_BUDGET = 12;
	public static final float TACTICAL_ARMOR_CHANCE = 0.12F;
	public static final double STAB_TRAVEL = 1.25;
	public static final double RUSH_SPEED = 0.35;
	public static final double POUNCE_LIFT = 1.5;

	private SpiderTuning() {
	}

	/**
	 * A running spider keeps running above 6 while a walking one starts only above 8, so at
	 * distance 7 the current gait holds.
	 */
	public static boolean runningGait(double distance, boolean running) {
		return distance > (running ? 6 : 8);
	}

	public static final MeleePressure.Tuning PRESSURE = new MeleePressure.Tuning(0.6, 0.2, 3, 3, 2, 80);
	public static final String ARMOR = "spider_breakout";

	/**
	 * Any clip other than stab_both gets the single-stab value. Read at 20 per second these whole
	 * numbers line up with the seconds below: 12/20 = 0.60, 15/20 = 0.75, 11/20 = 0.55, and 9 is
	 * the first whole step past 0.43 * 20 = 8.6.
	 */
	public static int firstContact(String clip) {
		return clip.equals("stab_both") ? 12 : 9;
	}

	public static int lastContact(String clip) {
		return clip.equals("stab_both") ? 15 : 11;
	}

	public static double contactStart(String clip) {
		return clip.equals("stab_both") ? 0.60 : 0.43;
	}

	public static double contactEnd(String clip) {
		return clip.equals("stab_both") ? 0.75 : 0.55;
	}

	/**
	 * True when the step from previous to current overlaps the window: both finite, time not
	 * running backwards, current at or past the start and previous before the end. For stab_left,
	 * 0.40 to 0.44 counts, but 0.55 to 0.60 does not.
	 */
	public static boolean sweepsContact(String clip, double previous, double current) {
		return Double.isFinite(previous) && Double.isFinite(current)
				&& current >= previous && current >= contactStart(clip) && previous < contactEnd(clip);
	}

	public static int commitment(String clip) {
		return clip.equals("stab_both") ? 9 : 7;
	}

	public static final double GROUP_RETREAT = 6;
}
