/*
 * Keeps a fixed table of small monochrome icons as text grids and paints them into images. Each
 * entry is authored as eight 8-character rows and stored doubled in both directions. has and grid
 * let callers test for and read a stored grid, and icon fills an image pixel by pixel wherever a
 * cell is '#'.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

/**
 * The character screen's built-in action icons (lock, previous, next, none, random, randomize,
 * natural, reset, name), 16x16 with {@code #} lit: drawn at 8x8 and doubled. Icons the screen's
 * page catalog carries are looked up there instead.
 */
final class CharacterIcons {
	private static final Map<String, String[]> ICONS = new HashMap<>();

	static {
		put("act.lock", "..####..", ".#....#.", ".#....#.", "########", "###..###", "###..###", "########", "........");
		put("act.prev", "....#...", "...##...", "..######", ".#######", "..######", "...##...", "....#...", "........");
		put("act.next", "...#....", "...##...", "######..", "#######.", "######..", "...##...", "...#....", "........");
		put("act.none", "..####..", ".#...##.", "#...#..#", "#..#...#", "#.#....#", ".##...#.", "..####..", "........");
		put("act.random", "######..", "#....#..", "#.#..#..", "#....###", "#..#.#.#", "######.#", "....#..#", "....####");
		put("act.randomize", ".#####..", "#.....#.", "#......#", "#......#", "#....###", ".#....##", "..####.#", "........");
		put("act.natural", "....###.", "..##..#.", ".#...#..", "#...#...", "#..#....", "#.#.....", ".#......", "#.......");
		put("act.reset", "..####..", ".#....#.", "#......#", "#......#", "###....#", ".##...#.", "#.####..", "........");
		put("act.name", "########", "#......#", "#.####.#", "#......#", "#.###..#", "#......#", "########", "........");
	}

	private CharacterIcons() {
	}

	/**
	 * Every character is written twice across and every row twice down, so an 8x8 pattern becomes
	 * 16x16. A later put under the same key replaces the earlier grid.
	 */
	private static void put(String key, String... rows) {
		String[] out = new String[rows.length * 2];
		for (int y = 0; y < rows.length; y++) {
			StringBuilder doubled = new StringBuilder(rows[y].length() * 2);
			for (char c : rows[y].toCharArray())
				doubled.append(c).append(c);
			out[y * 2] = doubled.toString();
			out[y * 2 + 1] = out[y * 2];
		}
		ICONS.put(key, out);
	}

	static boolean has(String key) {
		return ICONS.containsKey(key);
	}

	/** The icon's grid, or null when it is not built in. */
	static String[] grid(String key) {
		return ICONS.get(key);
	}

	/** The icon painted in the given 0xRRGGBB colour on a clear ground. */
	static NativeImage icon(String key, int rgb) {
		String[] grid = ICONS.get(key);
		// Width comes from the first row and height from the row count. The key must be one for
		// which has is true, or grid is null and this line throws NullPointerException.
		NativeImage image = new NativeImage(grid[0].length(), grid.length, true);
		for (int y = 0; y < grid.length; y++)
			for (int x = 0; x < grid[y].length(); x++)
				if (grid[y].charAt(x) == '#')
					image.setPixel(x, y, 0xFF000000 | rgb);
		return image;
	}
}
