/*
 * Builds debug-label arrays by appending each slot index to a prefix, for example "down 0" through
 * "down 7"; each of the three shared tables has eight slots.
 */
package net.mcreator.bleachcraft.client.render;

/**
 * Debug-label tables, one label per pass slot.
 */
public final class PassLabels {

	/** Pass labels: "{prefix}0".."{prefix}{slots-1}". */
	public static String[] of(String prefix, int slots) {
		// A negative slots count throws NegativeArraySizeException here, and zero yields an empty
		// array.
		String[] labels = new String[slots];
		for (int i = 0; i < slots; i++) labels[i] = prefix + i;
		return labels;
	}

	public static final String[] DOWN = of("down ", 8);
	public static final String[] BLUR_H = of("blur h ", 8);
	public static final String[] BLUR_V = of("blur v ", 8);

	private PassLabels() {}
}
