package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.quest.LetterCardPaint;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * A letter shown over the main menu on launch: the menu runs behind it, a
 * dark scrim fades in, and a card with the letter's notes appears one note
 * at a time.
 *
 * <p>Each note has a title, wrapped paragraphs that may contain links, and
 * either one button or, when it is a closing note, two ("never" and
 * "close"). Choosing on the last note returns to the menu; the notes are
 * marked as seen unless the closing note was only closed. A letter that was
 * closed is not shown again during this launch.
 *
 * <p>The body scrolls with the mouse wheel and the up/down keys, and a link
 * opens in the browser.
 */
public final class BleachLetterScreen extends Screen {
	/** Where the card's centre rests, as a fraction of the screen height. */
	private static final float CENTRE_Y = 0.49f;

	/** The scrim's alpha once it has fully faded in. */
	private static final float SCRIM = 0.62f;

	/**
	 * Fade-in window of the scrim, in seconds after the letter opens; it starts before the first
	 * card, which waits until 1.1 s.
	 */
	private static final float[] SCRIM_IN = {0.9f, 1.3f};

	/// Fade-in window of the first card, in seconds after opening.
	private static final float[] CARD_IN = {1.1f, 1.4f};

	/// Later cards come in almost at once.
	private static final float[] NEXT_IN = {0.05f, 0.35f};
	/**
	 * Seconds a card takes to fade out after a choice; tick moves on only once this much time has
	 * passed.
	 */
	private static final float OUT = 0.25f;
	private static final int GOLD_TEXT = 0xFFFFD68C;

	// All in the card's own pixels, at artwork resolution.
	/// Where the body text starts inside the card.
	private static final int BODY_LEFT = 36;
	/**
	 * Where the body starts from the card's top; the body is 460 - 66 - 104 = 290 card px high.
	 */
	private static final int BODY_TOP = 104;
	/// The gap between the body and the card's bottom edge.
	private static final int BODY_BOTTOM_PAD = 66;
	/// Line pitch of the body text.
	private static final int PITCH = 20;
	/**
	 * Extra space after each paragraph, on top of PITCH, so paragraphs sit 29 px apart instead of
	 * 20.
	 */
	private static final int GAP = 9;
	private static final int LINK = 0xFFB9C6F2;

	// Button layout, in card pixels.
	/// From the card's bottom edge.
	private static final int BUTTON_FROM_BOTTOM = 46;
	/**
	 * Button height in card px; buttonAt hit-tests against this through the buttons array.
	 */
	private static final int BUTTON_H = 22;
	/**
	 * Padding on each side of a button's label, so a button is 28 px wider than its label.
	 */
	private static final int BUTTON_PAD = 14;
	private static final int BUTTON_GAP = 10;

	/**
	 * Button slots: NEVER is the only button on an ordinary note and the first one on a closing
	 * note.
	 */
	private static final int NEVER = 0;
	private static final int CLOSE = 1;

	/// Closed letters do not open again until the next launch.
	private static boolean closedThisLaunch;

	/** One wrapped line of the body: its words and its offset from the body's top. */
	private record Line(List<LetterMessage.Word> words, int y) {}

	/** A link on screen: where it sits, and where it leads. */
	private record LinkBox(int x, int y, int w, int h, String url) {}

	/**
	 * The menu is inited, ticked and drawn behind the letter, then shown once the last note is
	 * left.
	 */
	private final BleachMainMenuScreen menu;
	private final List<LetterMessage.Content> notes;

	/** Which note the card is on right now. */
	private int note;

	private final QuestMapArt art = new QuestMapArt("letter");
	private final MenuSounds.Hover hover = new MenuSounds.Hover();
	/**
	 * Zero until the first init; resizes call init again and must not restart the fade-in.
	 */
	private long startNanos;

	/// When the current card appeared (reset for every note).
	private long cardNanos;
	/**
	 * Nonzero while the card is fading out after a choice; input is ignored until tick clears it.
	 */
	private long leaveNanos;
	/**
	 * The button that Enter or Space chooses; it is always 0 or 1 and is only changed to 1 on a
	 * closing note.
	 */
	private int selected;
	/** Scrolled offset of the body, in card px. */
	private int scroll;
	/**
	 * Cache key of the wrapped body, built from the screen metrics and the note; set to empty to
	 * force a rewrap.
	 */
	private String wrapKey = "";
	private List<Line> lines = List.of();
	private int bodyHeight;

	/// Per button slot: x, y, w, h in card px (filled in while drawing).
	private final int[][] buttons = new int[2][4];
	/**
	 * Link hit boxes in screen px; rebuilt on every frame, so a click only hits links that were
	 * drawn last frame.
	 */
	private final List<LinkBox> links = new ArrayList<>();

	private BleachLetterScreen(BleachMainMenuScreen menu, List<LetterMessage.Content> notes) {
		super(Component.translatable("bleachcraft.menu.letter.title"));
		this.menu = menu;
		this.notes = notes;
		// The constructor reads content(), so notes must not be empty.
		selected = defaultButton();
	}

	/**
	 * The screen to show on a fresh launch: the letter in front of the menu
	 * when one is due, the menu itself otherwise.
	 */
	static Screen afterStart(Minecraft mc) {
		// The menu is built before it is known whether a letter is due, so either way the same
		// menu instance is the one shown.
		BleachMainMenuScreen menu = new BleachMainMenuScreen(true);
		List<LetterMessage.Content> notes = LetterMessage.loadNotes(mc);
		return !closedThisLaunch && LetterMessage.due(notes) ? new BleachLetterScreen(menu, notes) : menu;
	}

	private LetterMessage.Content content() {
		return notes.get(note);
	}

	private boolean last() {
		return note == notes.size() - 1;
	}

	private boolean closing() {
		return content().closing();
	}

	private int buttonCount() {
		return closing() ? 2 : 1;
	}

	private int defaultButton() {
		return closing() ? CLOSE : NEVER;
	}

	private String title() {
		return content().title().isEmpty() ? getTitle().getString() : content().title();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	@Override
	public Component getNarrationMessage() {
		return Component.literal(title() + ". " + String.join(" ", content().paragraphs()));
	}

	@Override
	protected void init() {
		menu.init(width, height);
		if (startNanos == 0L) {
			startNanos = System.nanoTime();
			cardNanos = startNanos;
			menu.added(); // the menu starts running behind the letter
		}
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (leaveNanos != 0L) return true;
		switch (event.key()) {
			case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> choose(selected);
			case GLFW.GLFW_KEY_ESCAPE -> {
				if (closing()) choose(CLOSE); // Escape counts as Close
			}
			// Tab swaps between the two buttons; on a one-button note it leaves the selection as
			// it is.
			case GLFW.GLFW_KEY_TAB -> selected = closing() ? 1 - selected : selected;
			case GLFW.GLFW_KEY_RIGHT -> selected = closing() ? 1 : selected;
			case GLFW.GLFW_KEY_LEFT -> selected = closing() ? 0 : selected;
			// The scroll is allowed to overshoot here; drawCard clamps it to the body's overflow.
			case GLFW.GLFW_KEY_DOWN -> scroll += PITCH;
			case GLFW.GLFW_KEY_UP -> scroll -= PITCH;
			default -> {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && leaveNanos == 0L) {
			MenuMetrics metrics = MenuMetrics.of(minecraft);
			float px = metrics.real(event.x());
			float py = metrics.real(event.y());
			for (LinkBox link : links) {
				if (px >= link.x() && px < link.x() + link.w() && py >= link.y() && py < link.y() + link.h()) {
					Util.getPlatform().openUri(link.url());
					return true;
				}
			}
		}
		// Buttons are tested even while leaving or on a right click, but only a left click before
		// leaving acts.
		int hit = buttonAt(event.x(), event.y());
		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && hit >= 0 && leaveNanos == 0L) choose(hit);
		return true; // clicks elsewhere do not reach the menu behind
	}

	@Override
	public void mouseMoved(double x, double y) {
		int hit = buttonAt(x, y);
		if (hit >= 0 && leaveNanos == 0L) selected = hit;
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		// A wheel step moves the body one line, whatever the size of the delta; up scrolls toward
		// the top.
		scroll -= (int) Math.signum(scrollY) * PITCH;
		return true;
	}

	/** The button under a window-space point, or -1. */
	private int buttonAt(double guiX, double guiY) {
		MenuMetrics metrics = MenuMetrics.of(minecraft);
		int d = metrics.t2();
		// Converts to card px: a card px is t2() screen px, so dividing by d compares with the
		// layout in buttons.
		float px = (metrics.real(guiX) - cardLeft(metrics)) / d;
		float py = (metrics.real(guiY) - cardTop(metrics)) / d;
		for (int i = 0; i < buttonCount(); i++) {
			int[] b = buttons[i];
			if (px >= b[0] && px < b[0] + b[2] && py >= b[1] && py < b[1] + b[3]) return i;
		}
		return -1;
	}

	private void choose(int which) {
		if (leaveNanos != 0L) return;
		selected = which;
		if (last()) {
			// Merely closing a closing note does not mark the letter as seen.
			if (!closing() || which == 0) LetterMessage.markSeen(notes);
			closedThisLaunch = true; // no letter again this launch
		}
		leaveNanos = System.nanoTime();
		MenuSounds.press();
	}

	@Override
	public void tick() {
		menu.tick();
		long now = System.nanoTime();
		// Nothing moves on until the fade-out has run for OUT seconds after a choice.
		if (leaveNanos == 0L || (now - leaveNanos) / 1e9f < OUT) return;
		if (last()) { // back to the menu behind
			minecraft.gui.setScreen(menu);
			return;
		}
		note++; // and the next note comes in
		cardNanos = now;
		leaveNanos = 0L;
		selected = defaultButton();
		scroll = 0;
		// An empty key makes the next frame rewrap the body for the new note.
		wrapKey = "";
	}

	private static int cardLeft(MenuMetrics metrics) {
		// The card is 560 card px wide, centred across the screen.
		return Math.round((metrics.width() - 560 * metrics.t2()) / 2f);
	}

	private static int cardTop(MenuMetrics metrics) {
		// The card is 460 card px high; its centre sits at 49% of the screen height.
		return Math.round(CENTRE_Y * metrics.height() - 460 * metrics.t2() / 2f);
	}

	/**
	 * The card is pixel artwork, so its fade steps between a few fixed
	 * levels instead of changing smoothly.
	 */
	private static float stepped(float k) {
		// E.g. progress 0.5 gives 0.33 and 0.9 gives 0.66; any value above zero shows at least at
		// 0.15.
		return k >= 1f ? 1f : k > 0.66f ? 0.66f : k > 0.33f ? 0.33f : k > 0f ? 0.15f : 0f;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The menu behind paints its own background; the mouse is hidden from it.
		menu.extractBackground(graphics, -1, -1, partialTick);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The menu gets (-1, -1) as the mouse, so it shows no hover under the letter.
		menu.extractRenderState(graphics, -1, -1, partialTick);
		graphics.nextStratum(); // everything of ours sits above all of it
		MenuMetrics metrics = MenuMetrics.of(minecraft);
		long now = System.nanoTime();
		float t = (now - startNanos) / 1e9f;
		float tc = (now - cardNanos) / 1e9f;

		float scrim = SCRIM * MenuPaint.progress(t, SCRIM_IN[0], SCRIM_IN[1]);
		float[] in = note == 0 ? CARD_IN : NEXT_IN;
		float card = stepped(MenuPaint.progress(tc, in[0], in[1]));
		float rise = (1f - card) * 8f; // starts lower and rises into place

		if (leaveNanos != 0L) {
			float k = MenuPaint.clamp01(((now - leaveNanos) / 1e9f) / OUT);
			// Between notes the scrim stays full; it fades with the card only when the last note
			// is left.
			if (last()) scrim *= 1f - k; // the background only ever fades once
			card = stepped(1f - k);
			rise = 0f; // away, not further down (looks like sinking into the ground)
		}

		// One hover id per card and button.
		hover.track(note * 2 + selected);

		links.clear();
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Draws in real screen pixels rather than GUI units, so the card art maps one card px
			// to t2() screen px.
			pose.scale(1f / metrics.guiScale(), 1f / metrics.guiScale());
			if (scrim > 0f) graphics.fill(0, 0, metrics.width(), metrics.height(), MenuPaint.fade(0xFF06070A, scrim));
			if (card > 0f) drawCard(graphics, metrics, card, Math.round(rise));
		} finally {
			pose.popMatrix();
		}
	}

	private void drawCard(GuiGraphicsExtractor graphics, MenuMetrics metrics, float alpha, int rise) {
		int d = metrics.t2();
		int left = cardLeft(metrics);
		int top = cardTop(metrics) + rise * d;
		String title = title();
		float titleW = (float) MenuType.width(font, title, d, 2f) / d;

		// The title's width sizes the frame it rests in; the text centres on
		// the card.
		art.draw(graphics, "card", Math.round(titleW), () -> LetterCardPaint.card(titleW, minecraft),
			left, top, d, alpha);
		MenuType.draw(graphics, font, title,
			Math.round(left + 560 * d / 2f - titleW * d / 2f), top - 8 * d + d,
			d, 2f, MenuPaint.fade(GOLD_TEXT, alpha));

		wrap(metrics);
		// The overflow at the current width, so the body never scrolls past its end.
		int max = Math.max(0, lines.isEmpty() ? 0 : lines.getLast().y() + PITCH - bodyHeight);
		scroll = Math.clamp(scroll, 0, max);

		int glyph = 2;
		for (Line line : lines) {
			int y = line.y() - scroll;
			// Lines that are only partly inside the body are skipped, not clipped.
			if (y < 0 || y + PITCH > bodyHeight) continue;
			int ty = top + (BODY_TOP + y + glyph) * d;
			StringBuilder before = new StringBuilder();
			for (LetterMessage.Word word : line.words()) {
				int wx = left + BODY_LEFT * d + (before.length() == 0 ? 0
					: MenuType.width(font, before + " ", d, 1f));
				boolean link = word.url() != null;
				MenuType.draw(graphics, font, word.text(), wx, ty, d, 1f,
					MenuPaint.fade(link ? LINK : 0xFFEEF1F5, alpha));
				if (link) {
					int ww = MenuType.width(font, word.text(), d, 1f);
					graphics.fill(wx, ty + 13 * d, wx + ww, ty + 14 * d, MenuPaint.fade(LINK, alpha));
					// The link box is 16 card px high from the top of the text, which covers the
					// underline at 13–14.
					links.add(new LinkBox(wx, ty, ww, 16 * d, word.url()));
				}
				before.append(before.isEmpty() ? "" : " ").append(word.text());
			}
		}

		// The buttons size themselves to their labels and sit centred in a
		// row, one gap apart; each is painted at its own width.
		String[] labels = closing()
			? new String[]{Component.translatable("bleachcraft.menu.letter.never").getString(),
			Component.translatable("bleachcraft.menu.letter.close").getString()}
			: new String[]{Component.translatable("bleachcraft.menu.letter.understand").getString()};
		int[] widths = new int[labels.length];
		int total = BUTTON_GAP * (labels.length - 1);
		for (int i = 0; i < labels.length; i++) {
			// Label width in card px is rounded up, so the button never comes out narrower than
			// its text.
			widths[i] = (int) Math.ceil((float) MenuType.width(font, labels[i], d, 2f) / d) + 2 * BUTTON_PAD;
			total += widths[i];
		}
		int by = 460 - BUTTON_FROM_BOTTOM;
		int bx = Math.round(560 / 2f - total / 2f);
		for (int i = 0; i < labels.length; i++) {
			boolean on = i == selected;
			int w = widths[i];
			// Stored for buttonAt, which hit-tests against the layout of the last frame that was
			// drawn.
			buttons[i] = new int[]{bx, by, w, BUTTON_H};
			// The cache key holds the width and selection, so each size and state is painted only
			// once.
			art.draw(graphics, "button/" + w + "/" + on, w, () -> LetterCardPaint.button(w, BUTTON_H, on),
				left + bx * d, top + by * d, d, alpha);
			MenuType.drawCentred(graphics, font, labels[i],
				left + (bx + w / 2f + 1f) * d, top + (by + 3f) * d,
				d, 2f, MenuPaint.fade(on ? 0xFF0A0C11 : 0xFFB7BEC9, alpha));
			bx += w + BUTTON_GAP;
		}
	}

	/** Wrap the current note's body to the writing area (once per size and note). */
	private void wrap(MenuMetrics metrics) {
		String key = metrics.key() + "/" + note;
		if (key.equals(wrapKey)) return;
		wrapKey = key;
		int d = metrics.t2();
		int width = (560 - 2 * BODY_LEFT) * d;
		// The body ends BODY_BOTTOM_PAD above the card's bottom edge.
		bodyHeight = 460 - BODY_BOTTOM_PAD - BODY_TOP;
		List<Line> out = new ArrayList<>();
		int y = 0;
		for (String paragraph : content().paragraphs()) {
			List<LetterMessage.Word> line = new ArrayList<>();
			StringBuilder text = new StringBuilder();
			for (LetterMessage.Word word : LetterMessage.words(paragraph)) {
				String next = text.length() == 0 ? word.text() : text + " " + word.text();
				// A word is always put on an empty line, even when it is wider than the body
				// alone.
				if (!line.isEmpty() && MenuType.width(font, next, d, 1f) > width) {
					out.add(new Line(line, y));
					y += PITCH;
					line = new ArrayList<>();
					text = new StringBuilder(word.text());
				} else {
					text = new StringBuilder(next);
				}
				line.add(word);
			}
			out.add(new Line(line, y));
			y += PITCH + GAP;
		}
		lines = out;
	}

	@Override
	public void removed() {
		art.close();
		super.removed();
	}
}
