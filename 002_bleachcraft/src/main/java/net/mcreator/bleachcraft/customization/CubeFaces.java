/*
 * Numbers and names the face and head variants and maps stored values onto them. Stored doubles
 * are truncated to whole numbers and range-checked, with invalid values replaced by defaults. A
 * missing face state is derived from an older eye-type index through a fixed table. Lash colour
 * either follows the hair colour or uses a dark default.
 */
package net.mcreator.bleachcraft.customization;

import java.util.List;

public final class CubeFaces {
	public static final int COUNT = 6;
	public static final List<String> NAMES = List.of(
			"Plain",
			"Lashed",
			"Heavy Lid",
			"Lid Line",
			"Small Lash",
			"Tear Marks");
	public static final int TEAR_MARKS = 6;
	public static final int PLAIN = 1;
	public static final int DEFAULT_LASH_RGB = 0x1E1E22;
	public static final int HEADS = 2;
	public static final List<String> HEAD_NAMES = List.of("High Eyes", "Low Eyes");
	private static final float[] HEAD_DROPS = {0.0F, 1.0F};
	/**
	 * Indexed by classic eye type (41 entries), and every value lies in 1 to 5. For example, eye
	 * type 12 maps to face 1.
	 */
	private static final int[] FROM_CLASSIC_EYES = {4,3,2,5,3,1,2,2,1,5,3,4,1,1,3,3,4,2,1,3,2,4,4,5,2,2,5,4,5,3,4,3,4,1,3,4,3,3,4,5,2};
	private CubeFaces() {}
	public static boolean isValid(int state) {return state >= 1 && state <= COUNT;}
	public static boolean isValidHead(int head) {return head >= 1 && head <= HEADS;}
	/**
	 * Examples: 3.7 truncates to 3 and is capped to 2; NaN gives 1; -2 fails the range check and
	 * gives 1.
	 */
	public static int head(double stored) {int h = Double.isFinite(stored)?(int)stored:1; if(h>HEADS) h=HEADS; return isValidHead(h)?h:1;}
	public static float headDrop(int head) {return head>=1&&head<=HEADS?HEAD_DROPS[head-1]:0.0F;}
	public static int fromClassicEyes(int eyeType, boolean female) {if(eyeType<0||eyeType>=FROM_CLASSIC_EYES.length) return female?2:1; return FROM_CLASSIC_EYES[eyeType];}
	/**
	 * A stored face of 0, NaN or 7 falls back to the classic mapping. An out-of-range classic type
	 * then gives 2 for female and 1 otherwise.
	 */
	public static int resolve(double stored, double classicEyeType, boolean female) {int f=Double.isFinite(stored)?(int)stored:0; return isValid(f)?f:fromClassicEyes(Double.isFinite(classicEyeType)?(int)classicEyeType:0, female);}
	public static boolean lashesFollowHair(int eyeType) {return eyeType==12||eyeType==13||eyeType==28;}
	/**
	 * The mask keeps only the low 24 RGB bits of the hair value.
	 */
	public static int lashFor(int eyeType,int hairRgb) {return lashesFollowHair(eyeType)?hairRgb&0xFFFFFF:DEFAULT_LASH_RGB;}
}
