package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.customization.CustomizationPalette;
import net.mcreator.bleachcraft.client.customization.CustomizationSections;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationDraft;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.HumanoidCustomizationActionPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public final class BleachCharacterScreen extends Screen {
	private static final int[] PAPER = SkillTreeArt.PAPER;
	private static final int[] SILVER = SkillTreeArt.SILVER;
	private static final int[] SILVER_DIM = {139, 147, 160};
	private static final int[] ACCENT = SkillTreeArt.ACCENT;

	/** Hit-test layers. */
	private enum Region {RAIL, BENCH, VIEWS, PAGES}

	/** Kind of flow element, used to space consecutive elements. */
	private enum Kind {NONE, ROW, GRID, SLIDER, BLOCK}

	private record Slider(float left, float width, DoubleSupplier value, DoubleConsumer set, float step,
						  boolean wrap) {
		void setAt(float pointerX) {
			// Maps a pointer x to a fraction of the track, clamped to 0..1; the width floor of 1
			// avoids dividing by zero on a collapsed track.
			set.accept(MenuPaint.clamp01((pointerX - left) / Math.max(1f, width)));
		}

		void adjust(float delta) {
			double next = value.getAsDouble() + delta;
			// When wrap is set the value loops round the unit interval, so stepping hue past 1
			// lands near 0; the double modulo keeps negative steps positive, e.g. -0.02 becomes
			// 0.98. Without wrap the value is clamped to 0..1.
			set.accept(wrap ? ((next % 1d) + 1d) % 1d : Math.max(0d, Math.min(1d, next)));
		}
	}

	/**
	 * One selectable option in a grid. It may carry an appearance mutation or an item stack to
	 * preview; {@code none} marks the empty choice.
	 */
	private record Option(String id, String label, @Nullable String num, boolean none,
						  @Nullable Consumer<AppearanceVariables> mutation, @Nullable ItemStack stack) {
	}

	private @Nullable MenuMetrics metrics;
	private @Nullable HumanoidCustomizationDraft draft;

	/** The category shown in the bench. */
	private CustomizationSections.Tab tab = CustomizationSections.Tab.GENDER;

	/** True while the pointer is held down, so only the pressed control renders pressed. */
	private boolean pointerHeld;
	private @Nullable String pressedKey;

	private int contentCols;

	/** A sized element that places itself when laid out in a row. */
	private record Piece(float w, float h, Placer place) {
	}

	/** A wrapped text note. {@code warn} paints it in the warning colour. */
	private void note(Flow f, String text, boolean warn) {
		f.space(Kind.BLOCK);
		final int t2 = metrics.t2();
		final float s = small();
		final List<String> lines = CharacterSelectType.wrap(font, text, s, s, Math.round(f.bodyWidth()));
		float line = 16f * s * 1.3f;
		final float top = f.y + 2 * t2;
		final float x = f.bodyLeft();
		for (int i = 0; i < lines.size(); i++) {
			String content = lines.get(i);
			float y = top + i * line + (line - 16f * s) / 2f;
			if (visible(y, 16f * s))
				later(true, () -> type(f.graphics, content, x, y, s, s, warn ? 0xFFFF9A5C : 0xFFB7BEC9));
		}
		// Advances the flow past every wrapped line, including ones skipped as off-screen, so the
		// layout below stays put.
		f.y = top + lines.size() * line + 2 * t2;
	}

	private int chipCols(String label) {
		float s = small();
		// Chips are at least 12 columns wide; otherwise the label width plus 18 cells of padding,
		// rounded to whole columns.
		return Math.max(12, Math.round((textWidth(label, s, s) + 18 * metrics.t2()) / (float) metrics.t2()));
	}

	/** A chip as a row piece. */
	private Piece chip(Flow f, String label, String key, boolean selected, Runnable onPick) {
		final int cols = chipCols(label);
		final int t2 = metrics.t2();
		return new Piece(cols * t2, 16 * t2, (x, y) -> drawChip(f.graphics, x, y, cols, label, key, selected, onPick,
				true));
	}

	/** Draws and registers one chip. Returns its width so callers can stack chips. */
	private float drawChip(GuiGraphicsExtractor graphics, float x, float y, int cols, String label, String key,
						   boolean selected, Runnable onPick, boolean clipped) {
		final int t2 = metrics.t2();
		final float s = small();
		final float w = cols * t2;
		final float h = 16 * t2;
		final boolean lit = focused(key);
		// Unclipped chips are always drawn and their label is painted in the clipped-off layer.
		if (!clipped || visible(y, h + 3 * t2)) {
			final String state = selected ? "selected" : lit ? "hover" : "idle";
			MenuTextures.Tex art = tex("chip_" + cols + "_" + state, "",
					() -> CharacterArt.chip(cols, 16, state));
			if (art != null) MenuTextures.draw(graphics, art, x, y, t2, -1);
			final int ink = selected ? 0xFF0A0C11 : lit ? 0xFFEEF1F5 : 0xFFB7BEC9;
			later(clipped,
					() -> type(graphics, label, x + 9 * t2, y + (h - 16f * s) / 2f, s, s, ink));
		}
		// The hit node is registered even when the chip is scrolled out of view, so focus and
		// keyboard navigation still reach it.
		node(key, Region.BENCH, x, y, w, h, clipped, () -> {
			MenuSounds.press();
			onPick.run();
		}, null);
		return w;
	}

	/**
	 * A rectangular button whose width grows to fit its icon, label and any keycaps;
	 * {@code sound} plays the press sound.
	 */
	private Piece button(Flow f, String label, String key, @Nullable String iconKey, @Nullable String capKey,
						 Runnable onPress) {
		return button(f, label, key, iconKey,
				capKey == null ? List.of() : List.of(Component.translatable(capKey).getString()), true, onPress);
	}

	private Piece button(Flow f, String label, String key, @Nullable String iconKey, List<String> caps,
						 boolean sound, Runnable onPress) {
		final int t2 = metrics.t2();
		final float s = small();
		final float labelW = textWidth(label, s, s);
		float capsW = 0;
		for (String c : caps) capsW += 6 * t2 + MenuFrame.capWidth(font, metrics, c, null);
		float iconW = iconKey == null ? 0 : 20 * t2;
		final float w = Math.round(7 * t2 + iconW + labelW + capsW + 6 * t2);
		final float h = 18 * t2;
		return new Piece(w, h, (x, y) -> {
			if (visible(y - 2 * t2, h + 4 * t2)) {
				// The art needs at least 20 columns, so a short label still gets a full-size
				// frame.
				final int cols = Math.max(20, Math.round(w / (float) t2));
				final boolean lit = focused(key);
				// Only the control the pointer went down on shows as pressed; other lit controls
				// show hover.
				final String state = lit && pointerHeld && key.equals(pressedKey) ? "pressed" : lit ? "hover" : "idle";
				MenuTextures.Tex art = tex("button_" + cols + "_" + state, "",
						() -> CharacterArt.button(cols, 18, state, "normal"));
				if (art != null) MenuTextures.draw(f.graphics, art, x - 2 * t2, y - 2 * t2, t2, -1);
				if (iconKey != null) drawIcon(f.graphics, iconKey, x + 7 * t2, y + t2, SILVER, 1f);
				// Label and keycaps are drawn in the deferred layer, over the art.
				final float labelX = x + 7 * t2 + iconW;
				later(true, () -> {
					type(f.graphics, label, labelX, y + (h - 16f * s) / 2f, s, s, 0xFFEEF1F5);
					float capX = labelX + labelW;
					for (String c : caps) {
						capX += 6 * t2;
						MenuChrome.keyCap(f.graphics, font, c, null, capX, y + h / 2f, metrics, 0xFF);
						capX += MenuFrame.capWidth(font, metrics, c, null);
					}
				});
			}
			// Registered whether or not the button is visible, so off-screen buttons stay
			// reachable.
			node(key, Region.BENCH, x, y, w, h, true, () -> {
				if (sound) MenuSounds.press();
				onPress.run();
			}, null);
		});
	}

	/** A single colour swatch as a row piece. */
	private Piece swatch(Flow f, int rgb, String key, boolean selected, Runnable onPick) {
		final int t2 = metrics.t2();
		final float w = 16 * t2;
		final float h = 19 * t2;
		return new Piece(w, h, (x, y) -> {
			if (visible(y, h)) {
				String state = selected ? "selected" : focused(key) ? "hover" : "idle";
				String hex = String.format(Locale.ROOT, "%06x", rgb & 0xffffff);
				MenuTextures.Tex art = tex("swatch_" + hex + "_" + state, "", () -> CharacterArt.swatch(16, rgb, state));
				if (art != null) MenuTextures.draw(f.graphics, art, x, y, t2, -1);
			}
			node(key, Region.BENCH, x, y, w, h, true, () -> {
				MenuSounds.press();
				onPick.run();
			}, null);
		});
	}

	/** A row of colour swatches; the one matching the current colour is selected. */
	private void swatchRow(Flow f, int[] colours, int current, String prefix, IntConsumer onPick) {
		final List<Piece> pieces = new ArrayList<>();
		for (int i = 0; i < colours.length; i++) {
			// Alpha is stripped on both sides so a swatch matches the current colour whatever its
			// top byte.
			final int rgb = colours[i] & 0xffffff;
			pieces.add(swatch(f, rgb, prefix + ":" + i, rgb == (current & 0xffffff), () -> onPick.accept(rgb)));
		}
		row(f, pieces, 2 * metrics.t2());
	}

	/**
	 * The colour editor: the chosen colour drawn large, three hue/saturation/brightness rails
	 * beside it, a hex readout, and the given actions below.
	 */
	private void colourEditor(Flow f, String key, String label, List<Piece> actions) {
		final int t2 = metrics.t2();
		final int rgb = readColour(key);
		group(f, label, String.format(Locale.ROOT, "#%06X", rgb & 0xffffff));
		f.space(Kind.BLOCK);
		final float top = f.y;
		final float blockH = 45 * t2;
		if (visible(top, blockH + 3 * t2)) {
			MenuTextures.Tex big = tex("big_" + key, rgb, () -> CharacterArt.swatch(38, rgb, "selected"));
			if (big != null)
				MenuTextures.draw(f.graphics, big, f.bodyLeft(), Math.round(top + (blockH - 38 * t2) / 2f), t2,
						-1);
		}
		final float railsLeft = f.bodyLeft() + 44 * t2;
		final float railsRight = f.bodyLeft() + f.bodyWidth();
		final int railCols = trackCols(railsLeft + 18 * t2, railsRight, "100%");
		final float[] held = hsvOf(key);
		for (int channel = 0; channel < 3; channel++)
			rail(f, key, channel, held, railsLeft, railsRight, top + channel * 16 * t2, railCols);
		// The preview and the three 16-cell rails fit inside the fixed 45-cell block height.
		f.y = top + blockH;
		// Sets the last kind by hand because the block was laid out directly, so the next element
		// spaces itself from a block.
		f.last = Kind.BLOCK;
		row(f, actions, 4 * t2);
	}

	/**
	 * One colour rail (hue, saturation or brightness): a gradient track, a pointer at the current
	 * value and the value as text. Registered as a slider so press and drag both steer it.
	 */
	private void rail(Flow f, String colourKey, int channel, float[] held, float left, float right, float y,
					  int cols) {
		final int t2 = metrics.t2();
		final float s = small();
		final String key = "rail:" + colourKey + ":" + "hsb".charAt(channel);
		final float trackX = left + 18 * t2;
		final float value = held[channel];
		if (visible(y, 13 * t2)) {
			int inner = cols - 4;
			int band = 5;
			MenuTextures.Tex tex;
			switch (channel) {
				case 0 -> tex = tex("rail_h_" + cols, "", () -> CharacterArt.hueRail(inner, band));
				case 1 -> {
					// The saturation and brightness tracks depend on the other channels, so their
					// cache key carries the end colours and the texture is rebuilt when those
					// change.
					int from = CustomizationPalette.fromHsb(held[0], 0f, held[2]) & 0xffffff;
					int to = CustomizationPalette.fromHsb(held[0], 1f, held[2]) & 0xffffff;
					tex = tex("rail_s_" + colourKey, cols + "|" + from + "|" + to,
							() -> CharacterArt.rail(inner, band, from, to));
				}
				default -> {
					int to = CustomizationPalette.fromHsb(held[0], held[1], 1f) & 0xffffff;
					tex = tex("rail_b_" + colourKey, cols + "|" + to,
							() -> CharacterArt.rail(inner, band, 0, to));
				}
			}
			if (tex != null) MenuTextures.draw(f.graphics, tex, trackX, y + 4 * t2, t2, -1);
			// The pointer column skips the two-cell inset on each side, so a value of 0 sits at
			// column 2 and 1 at cols - 3.
			int at = 2 + Math.round(value * (cols - 4 - 1));
			int[] tip = CharacterArt.pointerTip("down");
			final MenuTextures.Tex pointer = tex("pointer_down", "",
					() -> CharacterArt.pointer("down"));
			if (pointer != null) MenuTextures.draw(f.graphics, pointer, trackX + (at - tip[0]) * t2,
					y + (6 - tip[1]) * t2, t2, -1);
			// Focus shows as a dotted line under the track.
			boolean lit = focused(key);
			if (lit) {
				MenuTextures.Tex dots = tex("rail_dots_" + cols, "", () -> MenuPaint.ditherField(cols, 1,
						new int[]{43, 82, 240, 230}, 1, (x, row) -> x % 2 == 0 ? 1f : 0f));
				if (dots != null) MenuTextures.draw(f.graphics, dots, trackX, y + 12 * t2, t2, -1);
			}
			String name = channel == 0 ? "H" : channel == 1 ? "S" : "B";
			// Hue reads in degrees (0..360); saturation and brightness read as whole percentages.
			String text = channel == 0 ? String.valueOf(Math.round(value * 360f)) : Math.round(value * 100f) + "%";
			final float textY = y + (13 * t2 - 16f * s) / 2f;
			later(true, () -> {
				type(f.graphics, name, left, textY, s, s, lit ? 0xFFEEF1F5 : 0xFFB7BEC9);
				CharacterSelectType.drawRight(f.graphics, font, text, right, textY, s, s, 0xFFEEF1F5);
			});
		}
		node(key, Region.BENCH, left, y, right - left, 13 * t2, true, null,
				new Slider(trackX, cols * t2, () -> hsvOf(colourKey)[channel], v -> setChannel(colourKey, channel,
						(float) v), channel == 0 ? 1 / 72f : 0.02f, channel == 0));
	}

	/** A labelled per-mille slider with a percentage readout, registered on the bench. */
	private void slider(Flow f, String key, String label, int current, int min, int max,
						HumanoidCustomizationActionPayload.Action action) {
		f.space(Kind.SLIDER);
		final int t2 = metrics.t2();
		final float s = small();
		final float y = f.y;
		final float h = 13 * t2;
		final float left = f.bodyLeft();
		final float right = left + f.bodyWidth();
		// The track takes all the room between the label and the value column.
		final float trackX = Math.round(left + textWidth(label, s, s) + 4 * t2);
		final int cols = trackCols(trackX, right, "100.0%");
		// Maps the per-mille value into 0..1 for drawing; the max of 1 guards a zero range.
		final float fraction = (float) (current - min) / Math.max(1, max - min);
		final boolean lit = focused(key);
		if (visible(y, h)) {
			MenuSlider.draw(f.graphics, Math.round(trackX), Math.round(y), t2, cols, fraction, false, true, 1f);
			// Per-mille is shown as a percent with one decimal, e.g. 375 shows as 37.5%.
			String text = String.format(Locale.ROOT, "%.1f%%", current / 10f);
			final float textY = y + (h - 16f * s) / 2f;
			later(true, () -> {
				type(f.graphics, label, left, textY, s, s, lit ? 0xFFEEF1F5 : 0xFFB7BEC9);
				CharacterSelectType.drawRight(f.graphics, font, text, right, textY, s, s, 0xFFEEF1F5);
			});
		}
		// The hit track is inset 3.5 cells on each side to match the drawn slider ends, so a click
		// at either inner edge reaches min or max.
		final float start = trackX + 3.5f * t2;
		final float width = cols * t2 - 7 * t2;
		node(key, Region.BENCH, left, y, right - left, h, true, null,
				new Slider(start, width,
						() -> (double) (current(action) - min) / Math.max(1, max - min), v -> setPerMille(action,
						(int) Math.round(min + v * (max - min))), 0.02f, false));
		f.y = y + h;
	}

	/** Columns a rail's track gets, given the widest value string a row may display. */
	private int trackCols(float trackX, float right, String widest) {
		final int t2 = metrics.t2();
		final float s = small();
		float valueColumn = Math.max(30 * t2, textWidth(widest, s, s));
		// The track keeps at least 20 columns even when the value column leaves less room, so on
		// narrow layouts it may overrun into that column.
		return Math.max(20, (int) Math.floor((right - valueColumn - 4 * t2 - trackX) / t2));
	}

	private int current(HumanoidCustomizationActionPayload.Action action) {
		// Any action other than SET_EYE_HEIGHT is read as the marking size.
		return action == HumanoidCustomizationActionPayload.Action.SET_EYE_HEIGHT ? draft.eyeHeightPermille : draft.markingSizePermille;
	}

	/** A ◀/▶ stepping control showing a name and a subtitle. */
	private void stepper(Flow f, String key, String name, String sub, IntConsumer onStep) {
		f.space(Kind.BLOCK);
		final int t2 = metrics.t2();
		final int t3 = metrics.t3();
		final float y = f.y;
		final float h = 18 * t2 + 16 * t3;
		final float left = f.bodyLeft();
		final float right = left + f.bodyWidth();
		final float arrowY = y + (h - 16 * t2) / 2f;
		final float labelX = left + 16 * t2;
		final float nextX = right - 12 * t2;
		if (visible(y, h)) {
			drawIcon(f.graphics, "act.prev", left - 2 * t2, arrowY,
					focused(key + ":prev") ? ACCENT : PAPER, 1f);
			drawIcon(f.graphics, "act.next", nextX - 2 * t2, arrowY,
					focused(key + ":next") ? ACCENT : PAPER, 1f);
			final int room = Math.round(nextX - 4 * t2 - labelX);
			final String fitted = CharacterSelectType.ellipsise(font, name, t2, t2, room);
			later(true, () -> {
				type(f.graphics, fitted, labelX, y, t2, t2, 0xFFEEF1F5);
				type(f.graphics, sub, labelX, y + 18 * t2, t3, t3, 0xFF8B93A0);
			});
		}
		node(key + ":prev", Region.BENCH, left, arrowY, 12 * t2, 16 * t2, true, () -> {
			MenuSounds.press();
			onStep.accept(-1);
		}, null);
		node(key + ":next", Region.BENCH, nextX, arrowY, 12 * t2, 16 * t2, true, () -> {
			MenuSounds.press();
			onStep.accept(1);
		}, null);
		f.y = y + h;
	}

	/**
	 * Columns and tile size for a grid of tiles, derived from the content width: returns the
	 * column count, the tile height in cells and the tile width in cells.
	 */
	private int[] tileFit(int count, int min, int max, int wide) {
		final int avail = contentCols - 4;
		// Estimates the column count from the average tile size plus a 3-cell gutter; adding 3 to
		// the available width accounts for the last column needing no gutter. For example, avail
		// 100, min 20, max 30 and wide 1 gives (103)/(25+3) = 3 columns.
		int cols = Math.max(1, (avail + 3) / (Math.round((min + max) / 2f) * wide + 3));
		cols = Math.max(1, Math.min(cols, count));
		// The tile grows to fill its share of the row but never past max times wide; with 3
		// columns in 100 cells this is min(30, 94/3) = 30.
		int size = Math.min(max * wide, (avail - (cols - 1) * 3) / cols);
		return new int[]{cols, size / wide, size};
	}

	/**
	 * A grid of option tiles. Selection comes from {@code current}; picking a tile calls
	 * {@code onPick}.
	 */
	private void grid(Flow f, List<Option> options, String current, Consumer<Option> onPick, int min, int max,
					  int wide, boolean names, CustomizationSections.@Nullable Framing framing) {
		// An empty option list adds nothing and leaves the flow spacing untouched.
		if (options.isEmpty()) return;
		f.space(Kind.GRID);
		final int t2 = metrics.t2();
		final int[] fit = tileFit(options.size(), min, max, wide);
		final int cols = fit[0];
		final int width = fit[2];
		// Wide tiles derive their height from their width.
		final int n = wide > 1 ? Math.min(64, Math.round(width / 2.4f)) : fit[1];
		for (int i = 0; i < options.size(); i++) {
			Option option = options.get(i);
			final float x = f.bodyLeft() + (i % cols) * ((float) (width + 3) * t2);
			final float y = f.y + (i / cols) * ((float) (n + 3) * t2);
			tile(f, option, option.id().equals(current), x, y, width, n, wide, names, framing,
					() -> onPick.accept(option));
		}
		// Rounds the row count up so a partly filled last row still reserves its height; the
		// gutter is added only between rows.
		final int rows = (options.size() + cols - 1) / cols;
		f.y += rows * (float) n * t2 + (rows - 1) * (float) (3 * t2);
	}

	/**
	 * One grid tile: its frame, an optional picture (rendered appearance or item), an optional
	 * numeral and an optional label.
	 */
	private void tile(Flow f, Option option, boolean selected, float x, float y, int width, int n, int wide,
					  boolean names, CustomizationSections.@Nullable Framing framing, Runnable onPick) {
		final int t2 = metrics.t2();
		final int t3 = metrics.t3();
		final float s = small();
		final String key = "tile:" + option.id();
		final float w = width * (float) t2;
		final float h = n * (float) t2;
		final boolean lit = focused(key);
		final boolean picture = option.mutation() != null || option.stack() != null;
		if (visible(y, h)) {
			if (wide > 1) {
				String state = selected ? "focused" : lit ? "hover" : "idle";
				MenuTextures.Tex frame = tex("wide_" + width + "_" + n + "_" + state, "",
						() -> CharacterArt.button(width, n, state, "normal"));
				if (frame != null) MenuTextures.draw(f.graphics, frame, x - 2 * t2, y - 2 * t2, t2, -1);
			} else {
				String state = selected ? "selected" : lit ? "hover" : "idle";
				boolean none = option.none();
				MenuTextures.Tex frame = tex("tile_" + n + "_" + state + (none ? "_none" : ""), "",
						() -> CharacterArt.tile(n, state, none));
				if (frame != null) MenuTextures.draw(f.graphics, frame, x, y, t2, -1);
			}
			if (picture) {
				final float tx, ty, tw, th;
				if (wide > 1) {
					// A 2:1 picture centred in the room above the name row.
					float room = (n - 10 - (names ? 11 : 0)) * (float) t2;
					th = Math.min(room, (width - 10) * (float) t2 / 2f);
					tw = th * 2f;
					tx = x + (w - tw) / 2f;
					ty = y + 5 * (float) t2 + (room - th) / 2f;
				} else {
					tx = x + 5 * (float) t2;
					ty = y + 5 * (float) t2;
					tw = th = (n - 10) * (float) t2;
				}
				// Appearance mutations are only drawn when a framing is given; otherwise a stack,
				// if present, is drawn instead.
				if (option.mutation() != null && framing != null)
					renderTile(f.graphics, tx, ty, tw, th, option.mutation(), framing, tab + ":" + option.id());
				else if (option.stack() != null)
					weaponTile(f.graphics, tx, ty, tw, th, option.stack(), wide > 1);
			} else if (option.none())
				drawIcon(f.graphics, "act.none", x + (width - 16) / 2f * t2, y + ((n - 16) / 2f - (names ? 3 : 0)) * t2,
						selected ? PAPER : SILVER_DIM, 1f);
			final String num = option.num();
			// Text-only options always show their label, centred in the tile.
			final boolean named = names || !picture && !option.none();
			later(true, () -> {
				if (num != null)
					CharacterSelectType.drawRight(f.graphics, font, num, x + w - 3 * t2, y + 3 * t2, t3, t3,
							selected ? 0xFFEEF1F5 : 0xFF8B93A0);
				if (named) {
					String fitted = CharacterSelectType.ellipsise(font, option.label(), s, s, Math.round(w - 4 * t2));
					// With a picture or empty icon the label sits along the bottom edge; text-only
					// labels are centred vertically.
					final float top = picture || option.none() ? y + h - 3 * t2 - 16f * s
							: y + (h - 16f * s) / 2f;
					CharacterSelectType.drawCentered(f.graphics, font, fitted, x + w / 2f, top, s, s,
							selected ? 0xFFEEF1F5 : 0xFFB7BEC9);
				}
			});
		}
		node(key, Region.BENCH, x, y, w, h, true, () -> {
			MenuSounds.press();
			onPick.run();
		}, null);
	}

}
