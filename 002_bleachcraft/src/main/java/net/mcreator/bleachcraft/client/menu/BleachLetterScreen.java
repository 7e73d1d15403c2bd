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
 * The letter: one note, or a run of notes shown in turn, drawn as a card over the main menu.
 * Left/right choose a button, Tab switches between them, and Enter or space takes whatever is
 * lit; up/down and the wheel scroll the text. Every click is read off the same scale the card
 * was drawn at.
 *
 * <p>A note that can be closed has Never and Close; any other note has a single Understand. A
 * blocking letter (a missing mod) offers Download and Quit instead.
 */
public final class BleachLetterScreen extends Screen {

	/**
	 * y is the line's top in card units below the body's top, before scrolling.
	 */
	private record Line(List<LetterMessage.Word> words, int y) {}
	/**
	 * Real pixels, the same space mouseClicked reads clicks in after metrics.real.
	 */
	private record LinkBox(int x, int y, int w, int h, String url) {}

	private static final float CENTRE_Y = 0.49F;
	private static final float[] SCRIM_IN = {0.90F, 1.30F};
	private static final float[] CARD_IN = {1.10F, 1.40F};

	/** Fade-in of every note after the first. */
	private static final float[] NEXT_IN = {0.05F, 0.35F};

	/** Seconds the card takes to leave. */
	private static final float OUT = 0.25F;
	private static final float SCRIM = 0.62F;

	private static final int GOLD_TEXT = 0xFFFFD68C;
	private static final int BODY_LEFT = 36;
	private static final int BODY_TOP = 104;
	private static final int BODY_BOTTOM_PAD = 66;
	private static final int PITCH = 20;
	private static final int GAP = 9;

	/** Link colour. */
	private static final int LINK = 0xFFB9C6F2;

	private static final int BUTTON_FROM_BOTTOM = 46;
	private static final int BUTTON_H = 22;
	private static final int BUTTON_PAD = 14;
	private static final int BUTTON_GAP = 10;

	/** The two bound buttons, by index. */
	private static final int NEVER = 0, CLOSE = 1;

	/** Whether a letter has been finished with since launch; it is not shown again until restart. */
	private static boolean closedThisLaunch;

	private final BleachMainMenuScreen menu;
	private final List<LetterMessage.Content> notes;

	/** Download page of a missing mod; when set, the letter is blocking. */
	private final String requiredUrl;

	private final QuestMapArt art = new QuestMapArt("letter");
	private final MenuSounds.Hover hover = new MenuSounds.Hover();
	private int note;
	private long startNanos;
	private long cardNanos;
	private long leaveNanos;
	private int selected;
	private int scroll;
	private String wrapKey = "";
	private List<Line> lines = List.of();
	private int bodyHeight;
	/**
	 * Per button {x, y, w, h} in card units from the card's top-left, written by drawCard. Clicks
	 * are tested against the last frame's layout, and until the first draw every width is zero, so
	 * nothing hits.
	 */
	private final int[][] buttons = new int[2][4];
	private final List<LinkBox> links = new ArrayList<>();

	private BleachLetterScreen(BleachMainMenuScreen menu, List<LetterMessage.Content> notes, String requiredUrl) {
		super(Component.translatable("bleachcraft.menu.letter.title"));
		this.menu = menu;
		this.notes = notes;
		this.requiredUrl = requiredUrl;
		this.selected = defaultButton();
	}

	/** A blocking letter for a missing mod, offering its download page or quitting the game. */
	public static Screen missingMod(String title, List<String> paragraphs, String downloadUrl) {
		List<String> plain = paragraphs.stream().map(LetterMessage::plain).toList();
		return new BleachLetterScreen(new BleachMainMenuScreen(true),
				List.of(new LetterMessage.Content(LetterMessage.plain(title), plain)), downloadUrl);
	}

	/** A blocking letter cannot be dismissed, only answered with Download or Quit. */
	public boolean blocking() {
		return requiredUrl != null;
	}

	/** The screen shown after start: the letter over the menu if notes are due, else the menu itself. */
	static Screen afterStart(Minecraft minecraft) {
		BleachMainMenuScreen menu = new BleachMainMenuScreen(true);
		List<LetterMessage.Content> notes = LetterMessage.loadNotes(minecraft);
		if (!closedThisLaunch && LetterMessage.due(notes)) {
			return new BleachLetterScreen(menu, notes, null);
		}
		return menu;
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

	/** Never and Close, or Download and Quit; any other note gets a single button. */
	private int buttonCount() {
		// A blocking letter always has two buttons, even on a note that is not closable.
		return closing() || blocking() ? 2 : 1;
	}

	/** Close is lit first on a closable note; otherwise the first button. */
	private int defaultButton() {
		// On a blocking letter this lights Download.
		return closing() && !blocking() ? CLOSE : NEVER;
	}

	private String title() {
		return content().title().isEmpty() ? getTitle().getString() : content().title();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/** Esc is handled in keyPressed, so it never closes the screen by itself. */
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
		// init runs again on every resize; the guard keeps the fade timers and menu.added() to the
		// first call.
		if (startNanos == 0L) {
			startNanos = System.nanoTime();
			cardNanos = startNanos;
			menu.added();
		}
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// While the card leaves, every key is swallowed so nothing reacts to it.
		if (leaveNanos != 0L) {
			return true;
		}
		switch (event.key()) {
			case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> choose(selected);
			// Esc closes a closable note; any other note stays until its buttons are used.
			case GLFW.GLFW_KEY_ESCAPE -> { if (closing()) choose(CLOSE); }
			case GLFW.GLFW_KEY_TAB -> selected = buttonCount() == 2 ? 1 - selected : selected;
			case GLFW.GLFW_KEY_RIGHT -> selected = buttonCount() == 2 ? CLOSE : selected;
			case GLFW.GLFW_KEY_LEFT -> selected = buttonCount() == 2 ? NEVER : selected;
			// Scroll may run past either end here; drawCard clamps it before use.
			case GLFW.GLFW_KEY_DOWN -> scroll += PITCH;
			case GLFW.GLFW_KEY_UP -> scroll -= PITCH;
			default -> { return false; }
		}
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Links sit inside the text and are checked before the buttons.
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
		// Buttons only take the click while no card is leaving.
		int hit = buttonAt(event.x(), event.y());
		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && hit >= 0 && leaveNanos == 0L) {
			choose(hit);
		}
		return true;
	}

	@Override
	public void mouseMoved(double x, double y) {
		int hit = buttonAt(x, y);
		if (hit >= 0 && leaveNanos == 0L) {
			selected = hit;
		}
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		// One line per wheel step, however large scrollY is; a positive scrollY moves the text
		// back up.
		scroll -= (int) Math.signum(scrollY) * PITCH;
		return true;
	}

	/** Which button the point is on, measured in card units; -1 for none. */
	private int buttonAt(double guiX, double guiY) {
		MenuMetrics metrics = MenuMetrics.of(minecraft);
		int d = metrics.t2();
		// Dividing by d turns real pixels into card units, e.g. d = 2 and 100 px past the card's
		// left edge gives 50.
		float px = (metrics.real(guiX) - cardLeft(metrics)) / d;
		float py = (metrics.real(guiY) - cardTop(metrics)) / d;
		for (int i = 0; i < buttonCount(); i++) {
			int[] b = buttons[i];
			if (px >= b[0] && px < b[0] + b[2] && py >= b[1] && py < b[1] + b[3]) {
				return i;
			}
		}
		return -1;
	}

	private void choose(int which) {
		if (leaveNanos != 0L) {
			return; // The card is already leaving.
		}
		selected = which;
		if (blocking()) {
			// The only ways out of a blocking letter: the download page, or quitting the game.
			MenuSounds.press();
			// Download leaves the letter up; only Quit ends it.
			if (which == 0) {
				Util.getPlatform().openUri(requiredUrl);
			} else {
				minecraft.stop();
			}
			return;
		}
		if (last()) {
			// On the last note, Never or Understand marks the notes seen. Close only hides them
			// until restart, so a closable note closed with Close comes back next launch.
			if (!closing() || which == NEVER) {
				LetterMessage.markSeen(notes);
			}
			closedThisLaunch = true;
		}
		// The card leaves; tick() then shows the next note or the menu.
		leaveNanos = System.nanoTime();
		MenuSounds.press();
	}

	@Override
	public void tick() {
		menu.tick();
		long now = System.nanoTime();
		if (leaveNanos == 0L) {
			return;
		}
		// The next note or the menu appears on the first tick at least OUT seconds after the
		// press.
		if ((now - leaveNanos) / 1e9F < OUT) {
			return;
		}
		if (last()) {
			minecraft.gui.setScreen(menu);
			return;
		}
		note++;
		cardNanos = now;
		leaveNanos = 0L;
		selected = defaultButton();
		scroll = 0;
		// Clearing the key forces wrap() to lay out the new note.
		wrapKey = "";
	}

	private static int cardLeft(MenuMetrics metrics) {
		// The card is 560 by 460 units, centred across, e.g. width 1920 and t2 = 2 gives (1920 -
		// 1120) / 2 = 400.
		return Math.round((metrics.width() - 560 * metrics.t2()) / 2f);
	}

	private static int cardTop(MenuMetrics metrics) {
		// The card's vertical centre sits at 49% of the screen height.
		return Math.round(CENTRE_Y * metrics.height() - 460 * metrics.t2() / 2f);
	}

	/** Quantises fade progress into a few fixed steps. */
	private static float stepped(float k) {
		// E.g. 0.5 gives 0.33 and 0.9 gives 0.66, so the fade moves in visible jumps.
		if (k >= 1f) return 1f;
		if (k > 0.66F) return 0.66F;
		if (k > 0.33F) return 0.33F;
		if (k > 0f) return 0.15F;
		return 0f;
	}

	// ---- Rendering ----------------------------------------------------------------------------

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The menu gets -1, -1 so none of its parts show as hovered under the letter.
		menu.extractBackground(graphics, -1, -1, partialTick);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		menu.extractRenderState(graphics, -1, -1, partialTick);
		// Everything after this is drawn above the menu.
		graphics.nextStratum();

		MenuMetrics metrics = MenuMetrics.of(minecraft);
		long now = System.nanoTime();
		float t = (now - startNanos) / 1e9F;
		float tc = (now - cardNanos) / 1e9F;

		float scrim = SCRIM * MenuPaint.progress(t, SCRIM_IN[0], SCRIM_IN[1]);
		// The first card waits 1.10 s, after the scrim has begun at 0.90 s; later notes start
		// after 0.05 s.
		float[] in = (note == 0) ? CARD_IN : NEXT_IN;
		float card = stepped(MenuPaint.progress(tc, in[0], in[1]));
		// The card rises into place as it fades in.
		float rise = (1f - card) * 8f;
		if (leaveNanos != 0L) {
			float k = MenuPaint.clamp01((now - leaveNanos) / 1e9F / OUT);
			// The scrim only fades out with the last note; between notes it stays.
			if (last()) {
				scrim *= 1f - k;
			}
			card = stepped(1f - k);
			rise = 0f;
		}

		// Hover sound keyed on the note and the lit button.
		hover.track(note * 2 + selected);
		// Link boxes are rebuilt from what this frame draws; hidden lines and a card at zero alpha
		// leave none to click.
		links.clear();

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// From here on all coordinates are real pixels, with d pixels per card unit.
			pose.scale(1f / metrics.guiScale(), 1f / metrics.guiScale());
			if (scrim > 0f) {
				graphics.fill(0, 0, metrics.width(), metrics.height(),
						MenuPaint.fade(0xFF06070A, scrim));
			}
			if (card > 0f) {
				drawCard(graphics, metrics, card, Math.round(rise));
			}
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
		art.draw(graphics, "card", Math.round(titleW),
				() -> LetterCardPaint.card(titleW, minecraft), left, top, d, alpha);

		MenuType.draw(graphics, font, title,
				Math.round(left + 560 * d / 2f - titleW * d / 2f),
				top - 8 * d + d, d, 2f,
				MenuPaint.fade(GOLD_TEXT, alpha));

		wrap(metrics);
		// Furthest scroll is the bottom of the last line less the visible height, e.g. last line
		// at 300 gives 320 - 290 = 30.
		int max = Math.max(0, (lines.isEmpty() ? 0 : lines.get(lines.size() - 1).y() + PITCH) - bodyHeight);
		scroll = Math.clamp(scroll, 0, max);

		int glyph = 2; // Text sits two units below the top of its line.
		for (Line line : lines) {
			int y = line.y() - scroll;
			// Only lines that fit wholly inside the body are drawn.
			if (y < 0 || y + PITCH > bodyHeight) {
				continue;
			}
			int ty = top + (BODY_TOP + y + glyph) * d;
			StringBuilder before = new StringBuilder();
			for (LetterMessage.Word word : line.words()) {
				// Each word starts at the width of the text before it plus a space, so the gaps
				// match the font's own spacing.
				int wx = left + BODY_LEFT * d + (before.length() == 0 ? 0
						: MenuType.width(font, before + " ", d, 1));
				boolean link = word.url() != null;
				MenuType.draw(graphics, font, word.text(), wx, ty, d, 1,
						MenuPaint.fade(link ? LINK : 0xFFEEF1F5, alpha));
				if (link) {
					int ww = MenuType.width(font, word.text(), d, 1);
					// Links are underlined as well as coloured.
					graphics.fill(wx, ty + 13 * d, wx + ww, ty + 14 * d,
							MenuPaint.fade(LINK, alpha));
					// The box is 16 units tall from the text's top, taking in the underline.
					links.add(new LinkBox(wx, ty, ww, 16 * d, word.url()));
				}
				before.append(before.isEmpty() ? "" : " ").append(word.text());
			}
		}

		String[] labels = blocking()
				? new String[] {
						Component.translatable("bleachcraft.menu.missing_mod.download").getString(),
						Component.translatable("bleachcraft.menu.missing_mod.quit").getString()}
				: closing() ? new String[] {
						Component.translatable("bleachcraft.menu.letter.never").getString(),
						Component.translatable("bleachcraft.menu.letter.close").getString()}
				: new String[] {Component.translatable("bleachcraft.menu.letter.understand").getString()};
		// The buttons are centred on the card as one row.
		int[] widths = new int[labels.length];
		int total = BUTTON_GAP * (labels.length - 1);
		for (int i = 0; i < labels.length; i++) {
			// Ceiled so a fractional label width never clips the button.
			widths[i] = (int) Math.ceil((float) MenuType.width(font, labels[i], d, 2f) / d) + 2 * BUTTON_PAD;
			total += widths[i];
		}
		// The button row's top is 414 units below the card's top.
		int by = 460 - BUTTON_FROM_BOTTOM;
		int bx = Math.round(560 / 2f - total / 2f);
		for (int i = 0; i < labels.length; i++) {
			boolean on = i == selected;
			int w = widths[i];
			// Stored for buttonAt, in the same card units it tests.
			buttons[i] = new int[] {bx, by, w, BUTTON_H};
			// The painted art is cached per width and lit state.
			art.draw(graphics, "button/" + w + "/" + on, w,
					() -> LetterCardPaint.button(w, BUTTON_H, on),
					left + bx * d, top + by * d, d, alpha);
			MenuType.drawCentred(graphics, font, labels[i], left + (bx + w / 2f + 1) * d, top + (by + 3f) * d, d,
					2f, MenuPaint.fade(on ? 0xFF0A0C11 : 0xFFB7BEC9, alpha));
			bx += w + BUTTON_GAP;
		}
	}

	/** Greedy fill at the fitted width; a word that would poke past the end starts the next line. */
	private void wrap(MenuMetrics metrics) {
		// Layout is redone only when the metrics key or the note changes.
		String key = metrics.key() + "/" + note;
		if (key.equals(wrapKey)) {
			return;
		}
		wrapKey = key;
		int d = metrics.t2();
		// The text is 488 units wide, in real pixels.
		int width = (560 - 2 * BODY_LEFT) * d;
		bodyHeight = 460 - BODY_TOP - BODY_BOTTOM_PAD;
		List<Line> out = new ArrayList<>();
		int y = 0;
		for (String paragraph : content().paragraphs()) {
			List<LetterMessage.Word> line = new ArrayList<>();
			StringBuilder text = new StringBuilder();
			for (LetterMessage.Word word : LetterMessage.words(paragraph)) {
				String next = text.length() == 0 ? word.text() : text + " " + word.text();
				// The first word on a line is always placed, so a word wider than the body
				// overflows instead of wrapping forever.
				if (!line.isEmpty() && MenuType.width(font, next, d, 1) > width) {
					out.add(new Line(line, y));
					y += PITCH;
					line = new ArrayList<>();
					text = new StringBuilder(word.text());
				} else {
					text = new StringBuilder(next);
				}
				line.add(word);
			}
			// Paragraphs are separated by an extra gap.
			out.add(new Line(line, y));
			y += PITCH + GAP;
		}
		lines = out;
	}

	@Override
	public void removed() {
		// The card's art is released when the screen goes away.
		art.close();
		super.removed();
	}
}
