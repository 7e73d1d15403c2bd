/*
 * Offers static drawing helpers that give all tool screens one look. Every helper draws straight
 * into a GuiGraphicsExtractor from screen-pixel coordinates and shared colour constants. A State
 * record drives the colours of buttons, tabs and rows, with disabled taking precedence over lit,
 * and lit over hovered. The slider and sliderValue helpers share the same knob geometry, so a
 * click maps back to the fraction that is drawn. No helper keeps any state between calls.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The shared look of the tool screens: a dark window with a masthead, section labels, buttons and
 * tabs with a lit, hovered and idle state, wells, sliders, scroll bars, help text and the region
 * banners of the creative tab. Every helper only draws; positions are screen pixels.
 */
public final class BcUi {
	/** Window ground. */
	static final int GROUND = 0xFF111319;
	/** Frame and rule lines. */
	static final int LINE = 0xFF3C4351;
	/** Raised surfaces: buttons and tabs at rest. */
	static final int RAISED = 0xFF1C2029;
	/** Sunken surfaces: wells and tracks. */
	static final int SUNKEN = 0xFF0B0C10;
	/** The accent of lit controls. */
	static final int ACCENT = 0xFF2B52F0;
	/** Text: bright, muted and disabled. */
	static final int TEXT = 0xFFEEF1F5, MUTED = 0xFFB7BEC9, DIM = 0xFF5B6270;

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private BcUi() {
	}

	/** A region's banner colours and title. */
	public enum Region {
		SHARED("Shared", 0xFF1C2029, 0xFF8B93A0),
		TOOLS("Tools", 0xFF1A2033, ACCENT),
		SEIREITEI("Seireitei", 0xFF2A2520, 0xFFD9C79A),
		HUECO_MUNDO("Hueco Mundo", 0xFF26262A, 0xFFE8E4D8),
		LAS_NOCHES("Las Noches", 0xFF171C2A, 0xFF3FA7A0),
		SILBERN("Silbern", 0xFF1C2230, 0xFFAFC4E0),
		KARAKURA("Karakura Town", 0xFF22201E, 0xFFE07A3A);

		/**
		 * The title is drawn on fill, with trim as a stripe along the bottom of the banner.
		 */
		public final String title;
		public final int fill;
		public final int trim;

		Region(String title, int fill, int trim) {
			this.title = title;
			this.fill = fill;
			this.trim = trim;
		}
	}

	/** How a control shows: lit (selected), hovered, and whether it can be used at all. */
	public record State(boolean on, boolean hover, boolean enabled) {
		/**
		 * Builds a State from the same three flags, so callers can write State.of at the call
		 * site.
		 */
		public static State of(boolean on, boolean hover, boolean enabled) {
			return new State(on, hover, enabled);
		}
	}

	/** Whether the point lies inside the box at (x, y) of size w by h. */
	public static boolean in(double mx, double my, int x, int y, int w, int h) {
		// The bounds are half-open: with x 10 and w 5, the range 10 to 14.99 is inside and 15 is
		// outside.
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	/** The colour with its alpha scaled by {@code alpha} (0 to 1). */
	public static int fade(int argb, float alpha) {
		// Alpha is clamped to 0..1 and then scaled, so a full alpha of 255 at 0.45 rounds 114.75
		// up to 115.
		int a = Math.round((argb >>> 24) * Math.max(0, Math.min(1, alpha)));
		// Since & binds tighter than |, the new alpha goes over the original RGB bits.
		return a << 24 | argb & 0xFFFFFF;
	}

	/** A one-pixel border of {@code border} around a {@code fill} inside. */
	public static void bordered(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int border, int fill) {
		// Both corners are exclusive: the whole box is filled with the border colour, then the
		// inner box, inset by one pixel, with the fill.
		g.fill(x0, y0, x1, y1, border);
		g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, fill);
	}

	/** The screen's window. */
	public static void window(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
		bordered(g, x0, y0, x1, y1, LINE, GROUND);
	}

	/** The title line at the top of a window, underlined in the accent. */
	public static void masthead(GuiGraphicsExtractor g, Font font, Component title, int x, int y, int w) {
		g.text(font, title, x, y, TEXT, false);
		// A one-pixel accent line one pixel below the text; w sets its length and not the title's.
		g.fill(x, y + font.lineHeight + 1, x + w, y + font.lineHeight + 2, ACCENT);
	}

	/** A small section label with a rule running to the right of it. */
	public static void section(GuiGraphicsExtractor g, Font font, String label, int x, int y, int w) {
		g.text(font, label, x, y, MUTED, false);
		// The rule starts 4 pixels after the label and runs to w. With a label 40 wide and w of
		// 100, it starts at x+44 and is 56 long; if the label takes up the whole width, no rule is
		// drawn.
		int after = font.width(label) + 4;
		if (after < w)
			rule(g, x + after, y + font.lineHeight / 2, w - after, LINE);
	}

	/** A horizontal one-pixel rule. */
	public static void rule(GuiGraphicsExtractor g, int x, int y, int w, int colour) {
		g.fill(x, y, x + w, y + 1, colour);
	}

	/** A sunken box. */
	public static void well(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
		bordered(g, x0, y0, x1, y1, 0xFF2A2F3A, SUNKEN);
	}

	/** The text colour of a control in {@code state}. */
	public static int ink(State state) {
		// A disabled control is always dim, even when it is lit or hovered.
		return !state.enabled() ? DIM : state.on() || state.hover() ? TEXT : MUTED;
	}

	private static int face(State state) {
		// The face is chosen in order: disabled is sunken, then lit is the accent, then hovered,
		// then at rest.
		return !state.enabled() ? SUNKEN : state.on() ? ACCENT : state.hover() ? 0xFF2A3040 : RAISED;
	}

	/** A push button with its caption centred; an empty caption draws only the face. */
	public static void button(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, String label, State state) {
		// The border brightens only when the button is both hovered and enabled.
		bordered(g, x, y, x + w, y + h, state.hover() && state.enabled() ? 0xFF8B93A0 : LINE, face(state));
		if (!label.isEmpty())
			g.text(font, label, x + (w - font.width(label)) / 2, y + (h - font.lineHeight) / 2 + 1, ink(state), false);
	}

	/** A tab: like a button, but a lit tab shows as a bar under its caption instead of a filled face. */
	public static void tab(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, String label, State state) {
		// A tab's face never takes the accent; a lit tab shows the one-pixel bar just above its
		// bottom border instead.
		bordered(g, x, y, x + w, y + h, LINE, state.hover() && state.enabled() ? 0xFF2A3040 : RAISED);
		if (state.on())
			g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, ACCENT);
		if (!label.isEmpty())
			g.text(font, label, x + (w - font.width(label)) / 2, y + (h - font.lineHeight) / 2 + 1, ink(state), false);
	}

	/** A check box with its label to the right. */
	public static void toggle(GuiGraphicsExtractor g, Font font, int x, int y, String label, boolean on, boolean hover) {
		// The box is 9 by 9 pixels, and when on its centre is filled with a 5-by-5 accent square
		// inset by 2.
		bordered(g, x, y, x + 9, y + 9, hover ? 0xFF8B93A0 : LINE, SUNKEN);
		if (on)
			g.fill(x + 2, y + 2, x + 7, y + 7, ACCENT);
		g.text(font, label, x + 12, y + 1, hover ? TEXT : MUTED, false);
	}

	/** One row of a list: shaded on odd rows, lit when selected, with an optional item icon. */
	public static void row(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, String label,
			@Nullable ItemStack icon, int index, boolean selected, boolean hover, boolean enabled) {
		State state = State.of(selected, hover, enabled);
		// Selection wins over hover, and hover over striping; an even row that is neither selected
		// nor hovered gets no background.
		if (selected)
			g.fill(x, y, x + w, y + h, fade(ACCENT, 0.45f));
		else if (hover)
			g.fill(x, y, x + w, y + h, fade(0xFFF6F8FB, 0.14f));
		else if (index % 2 == 1)
			g.fill(x, y, x + w, y + h, fade(0xFFF6F8FB, 0.05f));
		int tx = x + 4;
		if (icon != null && !icon.isEmpty()) {
			// The 16-pixel icon is centred vertically, and the label moves right by 18 to make
			// room for it.
			g.item(icon, x + 2, y + (h - 16) / 2);
			tx += 18;
		}
		g.text(font, label, tx, y + (h - font.lineHeight) / 2 + 1, ink(state), false);
	}

	/** A small right-pointing arrow with its tip at (x + 4, y + 4). */
	public static void chevron(GuiGraphicsExtractor g, int x, int y, int colour) {
		// The columns are 8, 6, 4 and 2 pixels tall, each shifted down by one, which narrows them
		// into a point on the right.
		for (int i = 0; i < 4; i++)
			g.fill(x + i, y + i, x + i + 1, y + 8 - i, colour);
	}

	/**
	 * A vertical scroll bar {@code h} high: its thumb shows the {@code visible} part of
	 * {@code total}, starting {@code scroll} in (all three in the same unit). Nothing is drawn when
	 * everything fits.
	 */
	public static void scrollbar(GuiGraphicsExtractor g, int x, int y, int h, int scroll, int visible, int total) {
		// Also returns when total is 0 or less, which keeps the division below from ever reaching
		// zero.
		if (total <= visible || total <= 0)
			return;
		g.fill(x, y, x + 3, y + h, SUNKEN);
		// The thumb is at least 6 pixels tall. With h 100, visible 20 and total 80 it is 25;
		// scroll 30, clamped to 0..60, puts its top at y + 75*30/60 = y+37.
		int thumb = Math.max(6, h * visible / total);
		int top = y + (h - thumb) * Math.max(0, Math.min(scroll, total - visible)) / (total - visible);
		g.fill(x, top, x + 3, top + thumb, 0xFF8B93A0);
	}

	/**
	 * A slider 20 pixels high: its label and value over a track filled to {@code fraction}
	 * (0 to 1), with the knob lit while {@code hot}.
	 */
	public static void slider(GuiGraphicsExtractor g, Font font, int x, int y, int w, String label, String value,
			float fraction, boolean hot) {
		g.text(font, label, x, y, MUTED, false);
		g.text(font, value, x + w - font.width(value), y, TEXT, false);
		// The 5-pixel track sits 13 pixels below the label line.
		int ty = y + 13;
		well(g, x, ty, x + w, ty + 5);
		float f = Math.max(0, Math.min(1, fraction));
		// The 4-pixel knob travels across w-4 pixels, so at a fraction of 1 its right edge meets
		// the track's end.
		int kx = x + Math.round(f * (w - 4));
		g.fill(x + 1, ty + 1, kx + 2, ty + 4, fade(ACCENT, 0.6f));
		g.fill(kx, ty - 2, kx + 4, ty + 7, hot ? TEXT : 0xFF8B93A0);
	}

	/** The slider fraction (0 to 1) at mouse x for a slider at {@code x}, {@code w} wide. */
	public static float sliderValue(double mx, int x, int w) {
		// This is the inverse of the knob position in slider, where the knob sits at x+2+f*(w-4).
		// With x 0, w 104 and mouse x 52, that gives 50/100 = 0.5; a width of 4 or less returns 0
		// instead of dividing by zero or a negative.
		return w <= 4 ? 0 : (float) Math.max(0, Math.min(1, (mx - x - 2) / (w - 4)));
	}

	/** Help text wrapped inside a well. */
	public static void help(GuiGraphicsExtractor g, Font font, String text, int x0, int y0, int x1, int y1) {
		well(g, x0, y0, x1, y1);
		if (text.isEmpty())
			return;
		// The wrap width allows 4 pixels of padding on each side of the well.
		List<FormattedCharSequence> lines = font.split(Component.literal(text), x1 - x0 - 8);
		int y = y0 + 4;
		for (FormattedCharSequence line : lines) {
			// Lines that would cross 2 pixels above the bottom are dropped, with no ellipsis
			// added.
			if (y + font.lineHeight > y1 - 2)
				break;
			g.text(font, line, x0 + 4, y, MUTED, false);
			y += font.lineHeight;
		}
	}

	/** A region's banner: its colours with its title, and the trim along the bottom. */
	public static void banner(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, Region region) {
		g.fill(x, y, x + w, y + h, region.fill);
		g.fill(x, y + h - 2, x + w, y + h, region.trim);
		// The title is centred in the height left above the 2-pixel trim.
		g.text(font, region.title, x + 6, y + (h - 2 - font.lineHeight) / 2 + 1, TEXT, false);
	}

	/** A vanilla button with the given caption, action and place, and a tooltip when one is given. */
	public static Button widget(Component message, Button.OnPress onPress, int x, int y, int w, int h,
			@Nullable Component tooltip) {
		// The tooltip is attached only when one is given; otherwise the button has none.
		Button button = Button.builder(message, onPress).bounds(x, y, w, h).build();
		if (tooltip != null)
			button.setTooltip(Tooltip.create(tooltip));
		return button;
	}
}
