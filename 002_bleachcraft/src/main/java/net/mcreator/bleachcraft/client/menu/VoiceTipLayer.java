package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.world.tutorial.VoiceTipPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * The Voice's tutorial tips on the HUD: a card with the Voice's portrait, a
 * name plate, and the tip's lines typed out letter by letter. The lines come
 * from the tip payload; the card slides in, holds, and fades out.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class VoiceTipLayer {
	private static final Identifier LAYER =
			Identifier.fromNamespaceAndPath("bleachcraft", "voice_tip");
	private static final MenuTextures TEXTURES = new MenuTextures("voice_tip");

	// Timings, seconds from arrival.
	static final float IN = 0.3F, TYPE_AT = 0.5F, LINE_GAP = 0.45F;
	/**
	 * A tip stays up for its typing plus HOLD, then fades over OUT, but never for less than
	 * MIN_TOTAL overall.
	 */
	static final float HOLD = 4.5F, OUT = 0.6F;
	/** The shortest a tip stays up. */
	static final float MIN_TOTAL = 13.0F;
	/**
	 * Card width in t3 steps, clamped between these.
	 */
	static final int MIN_COLS = 280, MAX_COLS = 360;
	static final float WIDTH = 0.19F, TOP = 0.42F, MARGIN = 0.012F;
	/** Card inside-pixels: the portrait down the left, the text to its right. */
	static final int PORTRAIT_LEFT = 6, PORTRAIT_W = 80, PORTRAIT_H = 92;
	/** The figure paints at 2 px per texel and frames 19 model units tall. */
	static final int FIGURE_TEXEL = 2;
	static final double FIGURE_SPAN = 19.0;
	static final int TEXT_GAP = 8, TEXT_RIGHT = 12, TEXT_TOP = 17, LINE_PITCH = 15, PARAGRAPH_GAP = 5, BOTTOM = 13;
	/** The name plate's place above the card's top edge. */
	static final int PLATE_LEFT = 8, PLATE_ABOVE = 9, PLATE_PAD = 12;
	static final float GLOW = 0.65F; // the glow's strength at its centre

	/**
	 * Compared with the payload's revision; only a change is acted on.
	 */
	private static int seenRevision; // payload revision last observed

	/** A tip's lines and their typing timeline. */
	static final class Tip {
		final List<String> lines;
		/**
		 * Per line, the offset of each letter from that line's start, taken as ascending.
		 */
		final float[][] times;
		final float[] starts;
		final float typedBy, end;
		// The wrap is cached per scale and width.
		private String wrapKey = "";
		private List<List<String>> wrapped = List.of();

		Tip(List<String> lines) {
			this.lines = List.copyOf(lines);
			this.times = new float[lines.size()][];
			this.starts = new float[lines.size()];
			float t = TYPE_AT;
			for (int i = 0; i < lines.size(); i++) {
				times[i] = DialogueBox.letterTimes(lines.get(i));
				starts[i] = t;
				int n = times[i].length;
				// The next line starts 0.025 s after this one's last letter, plus LINE_GAP; an
				// empty line takes only the gap.
				t += (n == 0 ? 0.0F : times[i][n - 1] + 0.025F) + LINE_GAP;
			}
			// The trailing gap after the last line is dropped.
			this.typedBy = t - LINE_GAP;
			// Typing done by 3 s would end at 8.1 s, so MIN_TOTAL raises it to 13.
			this.end = Math.max(MIN_TOTAL, typedBy + HOLD + OUT);
		}

		int letters(int i, float t, boolean still) {
			if (still)
				return lines.get(i).length();
			float local = t - starts[i];
			if (local < 0.0F)
				return 0;
			// Snapped to 30 steps per second, so letters appear in ticks.
			local = (float) Math.floor(local * 30.0F) / 30.0F; // 30 ticks per second
			int n = 0;
			while (n < times[i].length && times[i][n] <= local)
				n++;
			return n;
		}

		int length() {
			int n = 0;
			for (String line : lines)
				n += line.length();
			return n;
		}

		/** The lines, wrapped to the card's text column. */
		List<List<String>> wrapped(Font font, int u, int width) {
			// Rewrapped only when the unit or the width changes.
			String key = u + "x" + width;
			if (!key.equals(wrapKey)) {
				List<List<String>> out = new ArrayList<>();
				for (String line : lines)
					out.add(DialogueBox.wrap(font, line, u, width));
				this.wrapped = out;
				this.wrapKey = key;
			}
			return wrapped;
		}
	}

	private static @Nullable Tip tip;
	private static double shownFor; // seconds since the tip landed
	private static long lastFrame;
	private static int lastTyped; // letters typed through the last frame
	private static boolean narrated;

	private VoiceTipLayer() {}

	@SubscribeEvent
	public static void register(RegisterGuiLayersEvent event) {
		event.registerBelow(VanillaGuiLayers.CHAT, LAYER, VoiceTipLayer::render);
	}

	/** Watch the payload: a new revision with lines starts a new card. */
	private static void observe() {
		int revision = VoiceTipPayload.clientRevision();
		if (revision == seenRevision)
			return;
		seenRevision = revision;
		VoiceTipPayload view = VoiceTipPayload.clientView();
		if (view == null || view.lines().isEmpty())
			return; // no lines: the current card, if any, stays
		List<String> lines = new ArrayList<>();
		for (String key : view.lines())
			lines.add(I18n.get(key));
		tip = new Tip(lines);
		shownFor = 0.0;
		// Zero makes the next frame start the clock without adding time.
		lastFrame = 0L;
		lastTyped = 0;
		narrated = false;
	}

	private static void finish() {
		tip = null;
		// Textures are released whenever the card goes.
		TEXTURES.close();
	}

	/** QA: what the card holds now, with its clock and typed letters. */
	public static String describe() {
		observe();
		Tip now = tip;
		if (now == null)
			return "";
		float t = (float) shownFor;
		int typed = 0;
		for (int i = 0; i < now.lines.size(); i++)
			typed += now.letters(i, t, MenuGround.still());
		return String.format(java.util.Locale.ROOT, "t=%.1f/%.1f typed=%d/%d | %s",
				t, now.end, typed, now.length(), String.join(" | ", now.lines));
	}

	/** QA: drop the current tip and ignore the payload revision in hand. */
	public static void resetForQa() {
		// Marking the current revision as seen keeps observe from rebuilding the tip just dropped.
		seenRevision = VoiceTipPayload.clientRevision();
		finish();
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		observe();
		Tip now = tip;
		if (now == null)
			return;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null) {
			finish();
			return;
		}
		if (minecraft.gui.screen() != null || minecraft.gui.hud.isHidden()) {
			lastFrame = 0L; // the card's clock pauses while it is not shown
			return;
		}
		long nanos = System.nanoTime();
		if (lastFrame != 0L)
			shownFor += Math.min(0.1, (nanos - lastFrame) / 1.0E9);
		lastFrame = nanos;
		float t = (float) shownFor;
		if (t >= now.end) {
			finish();
			return;
		}
		if (!narrated) {
			narrated = true;
			// Read the whole tip once through the narrator.
			if (minecraft.getNarrator().isActive())
				minecraft.getNarrator().saySystemNow(Component.literal(
						name() + ": " + String.join(" ", now.lines)));
		}

		MenuMetrics m = MenuMetrics.of(minecraft);
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.scale(1.0F / m.guiScale(), 1.0F / m.guiScale());
			draw(graphics, minecraft.font, m, now, t);
		} finally {
			pose.popMatrix();
		}
	}

	private static String name() {
		return I18n.get("bleachcraft.tutorial.speaker.voice").toUpperCase(Locale.ROOT);
	}

	private static void draw(GuiGraphicsExtractor graphics, Font font, MenuMetrics m, Tip tip, float t) {
		boolean still = MenuGround.still();
		int u = m.t3();
		// 1920 pixels at u = 3 gives 1920 × 0.19 / 3 ≈ 122 columns, which the clamp raises to 280.
		int cols = Math.max(MIN_COLS, Math.min(MAX_COLS, Math.round(m.width() * WIDTH / u)));
		// The text column is what remains after 106 columns of portrait and margins.
		int textCols = cols - PORTRAIT_LEFT - PORTRAIT_W - TEXT_GAP - TEXT_RIGHT;
		// Measure the wrapped text first: the card grows with it.
		List<List<String>> wrapped = tip.wrapped(font, u, textCols * u);
		int rowsUsed = 0;
		for (List<String> lines : wrapped)
			rowsUsed += lines.size();
		// The bottom of the last line's capitals: one pitch per wrapped row after the first, one
		// gap per paragraph after the first, and 10 for the cap height.
		int lastCapBottom = TEXT_TOP + Math.max(0, rowsUsed - 1) * LINE_PITCH
				+ Math.max(0, wrapped.size() - 1) * PARAGRAPH_GAP + 10;
		// At least 96 rows, so the 92-row portrait, sitting 2 rows above the bottom edge, fits
		// inside the card.
		int rows = Math.max(96, lastCapBottom + BOTTOM);

		// Slides in quarter steps: at t = 0.15 the card is half in.
		float in = still ? 1.0F : Math.min(1.0F, (float) Math.floor(t / IN * 4.0F) / 4.0F);
		float outT = t - (tip.end - OUT);
		// Fades in thirds: the first third of OUT gives alpha 2/3, and the last gives 0, which
		// draws nothing.
		float alpha = outT > 0.0F ? 1.0F - (float) Math.ceil(Math.min(1.0F, outT / OUT) * 3.0F) / 3.0F : 1.0F;
		if (alpha <= 0.0F || in <= 0.0F)
			return;

		int margin = Math.round(m.width() * MARGIN);
		// At in = 0 the card sits a full card width plus the margin off to the left.
		float x0 = margin - Math.round((1.0F - in) * (cols * u + margin)); // the card slides in from the left
		float y0 = Math.round(m.height() * TOP);
		int tint = MenuPaint.white(alpha);

		MenuTextures.Tex card = TEXTURES.get("card", cols + "x" + rows,
				() -> QuestUiPaint.paintCard(cols, rows, 0x7D8FD6, 0.86F, 4, 0.55F));
		if (card != null)
			MenuTextures.draw(graphics, card, x0, y0, u, tint);

		// The portrait, bottom-anchored, painted at half resolution and magnified.
		int p = FIGURE_TEXEL * u;
		// Half resolution: 40 × 46 texels.
		int fcols = PORTRAIT_W / FIGURE_TEXEL, frows = PORTRAIT_H / FIGURE_TEXEL;
		float px = x0 + (PORTRAIT_LEFT) * u;
		float py = y0 + (rows - 2) * u - frows * p;
		// The glow behind the figure, on its own stratum.
		graphics.nextStratum();
		MenuTextures.Tex glow = TEXTURES.get("glow", fcols + "x" + frows,
				() -> VoicePortrait.glow(fcols, frows, fcols * 0.5F, frows * 0.55F, frows * 0.62F, GLOW));
		if (glow != null)
			MenuTextures.draw(graphics, glow, px, py, p, tint);
		PosedFigure fig = VoicePortrait.figure();
		if (fig != null) {
			graphics.nextStratum();
			double scale = frows / FIGURE_SPAN;
			// The anchor centres the figure across the frame and sets how far from the top its
			// focus falls.
			double[] anchor = { Math.round(fcols * 0.5F), Math.round((VoicePortrait.TOP - VoicePortrait.FOCUS[1]) * scale) };
			int step = VoicePortrait.step(t, still), pulse = VoicePortrait.pulse(t, still);
			int mote = VoicePortrait.mote(t, still);
			MenuTextures.Tex figure = TEXTURES.get("figure", fcols + "x" + frows + "|" + step + "|" + pulse,
					() -> VoicePortrait.paint(fig, fcols, frows, scale, anchor, step, pulse, mote));
			if (figure != null)
				MenuTextures.draw(graphics, figure, px, py, p, tint);
		}

		// The name plate, above the card's top edge.
		graphics.nextStratum();
		String name = name();
		int nameW = MenuType.width(font, name, u, 2.0F);
		// The plate's body fits the double-size name plus 12 columns of padding on each side; the
		// 28-column end cap follows.
		int head = Math.ceilDiv(nameW, u) + PLATE_PAD * 2;
		int cap = 28;
		float left = x0 + PLATE_LEFT * u;
		float top = y0 - PLATE_ABOVE * u;
		MenuTextures.Tex slab = InventoryArt.slab(true, "right");
		MenuTextures.drawRegion(graphics, slab, left, top, u, 0, 0, head, 16, tint);
		MenuTextures.drawRegion(graphics, slab, left + head * u, top, u, 400 - cap, 0, cap, 16, tint);
		MenuType.draw(graphics, font, name, Math.round(left + ((head + cap / 2) * u - nameW) / 2.0F),
				Math.round(top + (16 * u - 10 * u) / 2.0F) - 3 * u, u, 2.0F, MenuPaint.fade(0xFF0A0C11, alpha));

		// The text, typed out line by line.
		float tx = x0 + (PORTRAIT_LEFT + PORTRAIT_W + TEXT_GAP) * u;
		int row = 0, typed = 0;
		for (int i = 0; i < wrapped.size(); i++) {
			int letters = tip.letters(i, t, still);
			typed += letters;
			int done = 0;
			for (String text : wrapped.get(i)) {
				int visible = Math.max(0, Math.min(text.length(), letters - done));
				if (visible > 0) {
					float capTop = y0 + (TEXT_TOP + row * LINE_PITCH + i * PARAGRAPH_GAP) * u;
					QuestUiPaint.up(graphics, font, text.substring(0, visible), tx, capTop,
							u, 0xEEF1F5, 0.0F, alpha);
				}
				done += text.length() + 1; // the wrap ate one space after this row
				row++;
			}
		}
		// A click on every second typed letter.
		if (typed > lastTyped && !still && typed % 2 == 0 && letterAt(tip, typed - 1))
			MenuSounds.letter();
		lastTyped = typed;
	}

	/** Is the {@code index}-th character in reading order a letter? */
	private static boolean letterAt(Tip tip, int index) {
		// Counts through the unwrapped lines end to end, with no separator between them.
		for (String line : tip.lines) {
			if (index < line.length())
				return Character.isLetter(line.charAt(index));
			index -= line.length();
		}
		return false;
	}
}
