package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.progress.ChunkLoadStatusView;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.joml.Matrix3x2fStack;

/**
 * The loading screen's painter: the menu ground with Hell Butterflies
 * flying over it and shedding motes, a masthead, a custom-drawn
 * progress bar, a chunk map and, when the load can be cancelled, a
 * cancel hint.
 */
final class LoadingPainter implements AutoCloseable {
	// Anchor points as fractions of the screen.
	private static final float MASTHEAD_LEFT = 0.050f;
	private static final float MASTHEAD_TOP = 0.032f;
	private static final float RULE_Y = 0.120f;
	private static final float RULE_FROM = 0.020f, RULE_TO = 0.500f;
	private static final float PROGRESS_LEFT = 0.05f;
	private static final float PROGRESS_TOP = 0.74f;
	private static final float PROGRESS_WIDTH = 0.42f;
	private static final float CHUNKS_RIGHT = 0.05f;
	private static final float CHUNKS_BOTTOM = 0.1f;
	private static final int CHUNK_TEXELS = 4;
	private static final int BAR_ROWS = 9;

	private static final int ACCENT = 0xFF2B52F0;
	private static final int ACCENT_LIGHT = 0xFF96ACFF;
	private static final int ACCENT_DEEP = 0xFF1A2C80;
	private static final int SILVER_DIM_LINE = 0xFF687080;

	private static final float ARRIVE_BLACK = 0.6f;
	private static final float TIP_SECONDS = 5.0f;
	private static final int TIP_COUNT = 4;
	private static final long IDLE_RESET_NANOS = 3_000_000_000L;

	/** Everything the painter needs from the screen: what to say and how far along it is. */
	record Frame(
			Component eyebrow, String name, Component stage, Float progress, ChunkLoadStatusView chunks,
			boolean cancellable, float fadeOut
	) {
	}

	private final MenuTextures textures = new MenuTextures("loading");
	private final MenuGround ground = new MenuGround(textures, "loading", 0.52f, 0.44f);
	private float clock;
	private long lastFrame;

	// Longest step the clock takes between two frames, so a stall does
	// not make the flight jump.
	private static final float MAX_STEP = 0.100f;

	// One painter shared across screen rebuilds, so the clock and the
	// flight carry on instead of restarting.
	private static LoadingPainter session;

	static LoadingPainter session() {
		long now = System.nanoTime();
		// A painter idle for more than three seconds belongs to an earlier
		// load; start a fresh one.
		if (session == null || now - session.lastFrame > IDLE_RESET_NANOS && session.lastFrame != 0L) {
			// The replaced painter is closed to free its textures; close() also clears session,
			// which the next line sets again at once.
			if (session != null) session.close();
			session = new LoadingPainter();
		}
		return session;
	}

	final float seconds() {
		return clock;
	}

	void draw(GuiGraphicsExtractor graphics, Font font, Frame frame) {
		Minecraft minecraft = Minecraft.getInstance();
		MenuMetrics m = MenuMetrics.of(minecraft);
		long now = System.nanoTime();
		// The first frame of a painter steps the clock by zero; later steps are capped at
		// MAX_STEP, so a two-second stall advances the flight by only 0.1 s.
		float dt = lastFrame == 0L ? 0f : Math.min(MAX_STEP, (now - lastFrame) / 1.0e9f);
		lastFrame = now;
		clock += dt;
		float seconds = clock;
		boolean still = MenuGround.still();

		var pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Everything below is drawn in raw pixels: undoing the GUI scale lets t1 and t2 texels
			// land on whole pixels.
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());
			ground.draw(graphics, m);
			drawFlight(graphics, m, seconds, dt, still);
			drawMasthead(graphics, font, m, frame);
			drawProgress(graphics, font, m, frame, seconds);
			if (frame.chunks() != null) drawChunks(graphics, m, frame.chunks());
			if (frame.cancellable()) drawCancelHint(graphics, font, m);
			// Fade up from ink over the first 0.6 s; in still mode there
			// is no fade.
			float curtain = still ? 0f : 1f - MenuPaint.easeOut(MenuPaint.progress(seconds, 0f, 0.60f));
			// The frame's own fade-out darkens the screen on top of that.
			curtain = Math.max(curtain, frame.fadeOut());
			// The curtain goes in its own stratum so it covers everything drawn above, text
			// included.
			if (curtain > 0f) {
				graphics.nextStratum();
				graphics.fill(0, 0, m.width(), m.height(), MenuPaint.fade(MenuChrome.INK, curtain));
			}
		} finally {
			// Popping in finally keeps the pose stack balanced even if a draw step throws.
			pose.popMatrix();
		}
	}

	private static Identifier sheet(String size) {
		return Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/menu/hell_butterfly_" + size + ".png");
	}

	/** Hell-flame motes shed behind the flying creatures. */
	private static final class Mote {
		float x, y, vx, vy, age, life;
		boolean bright;
	}

	/**
	 * One butterfly: its sprite sheet and cell size, its size factor,
	 * flight speed, phase, wander scale, wingbeat rate, alpha, whether it
	 * sheds motes, and the centre it wanders around as a screen fraction.
	 */
	private record Fly(
			Identifier sheet, int cellW, int cellH,
			float sprite, float speed, float phase, float scale,
			float beat, float alpha, boolean sheds, float[] centre
	) {
	}

	// The large fly's centre and the wander reach, as fractions of the screen.
	private static final float[] FLIGHT_CENTRE = {0.52f, 0.44f};
	private static final float[] FLIGHT_REACH = {0.20f, 0.10f};

	// Wingbeat frames per sheet row.
	private static final int BEATS = 8;
	// Bank angles, one sheet row each.
	private static final int[] BANKS = {-24, -12, 0, 12, 24};

	// Three butterflies; only the large one sheds motes.
	private static final Fly[] FLIES = {
			new Fly(sheet("large"), 72, 68, 1.00f, 1.00f, 0.00f, 1.00f, 12.0f, 1.00f, true, FLIGHT_CENTRE),
			new Fly(sheet("medium"), 40, 38, 0.55f, 0.70f, 2.10f, 1.60f, 10.0f, 0.50f, false, new float[]{0.30f, 0.30f}),
			new Fly(sheet("small"), 33, 31, 0.45f, 0.55f, 4.20f, 1.30f, 9.0f, 0.40f, false, new float[]{0.76f, 0.60f})
	};

	// The bank row nearest the clamped direction of travel.
	private static int bankFor(float speed) {
		// Horizontal speed scaled by 0.9 and clamped to the outermost bank angles of -24 and 24
		// degrees; for example 20 gives 18, which picks the 12 row at index 3.
		float target = Math.max(-24f, Math.min(24f, speed * 0.9f));
		int best = 0;
		for (int i = 0; i < BANKS.length; i++) {
			// Strict less-than keeps the earlier row on a tie, so a target of 6 picks -12 or 0 by
			// order, here index 2 over 3.
			if (Math.abs(BANKS[i] - target) < Math.abs(BANKS[best] - target)) best = i;
		}
		return best;
	}

	/** Mote colours: the dark and the bright one. */
	private static final int[] CRESCENT = {0xC8, 0x18, 0x4A};
	private static final int[] CRESCENT_LIGHT = {0xFF, 0x56, 0x96};

	private final List<Mote> motes = new ArrayList<>();

	private float[] position(MenuMetrics m, Fly fly, float seconds) {
		float s = seconds * fly.speed + fly.phase;
		float fx = fly.centre[0] + FLIGHT_REACH[0] * fly.scale * (float) Math.sin(s * 0.35f);
		float fy = fly.centre[1] + FLIGHT_REACH[1] * fly.scale * (float) Math.sin(s * 0.70f);
		// fx/fy are fractions of the screen; turn them back into the t1
		// design units every other coordinate here is measured in.
		return new float[]{fx * m.width() / m.t1(), fy * m.height() / m.t1()};
	}

	private void drawFlight(GuiGraphicsExtractor graphics, MenuMetrics m, float seconds, float dt, boolean still) {
		int t1 = m.t1();
		var rng = ThreadLocalRandom.current();

		// Motes drift and are dropped once their life runs out; they fade
		// in three steps as they age.
		motes.removeIf(mote -> {
			mote.age += dt;
			mote.x += mote.vx * dt;
			mote.y += mote.vy * dt;
			return mote.age >= mote.life;
		});
		for (Mote mote : motes) {
			float f = 1f - mote.age / mote.life;
			float a = f > 0.66f ? 1f : f > 0.33f ? 0.6f : 0.3f;
			int[] c = mote.bright ? CRESCENT_LIGHT : CRESCENT;
			// Floor runs before the multiply, so motes snap to the t1 grid rather than to single
			// pixels.
			int px = (int) Math.floor(mote.x) * t1;
			int py = (int) Math.floor(mote.y) * t1;
			graphics.fill(px, py, px + t1, py + t1, MenuPaint.argb(Math.round(a * 255), c[0], c[1], c[2]));
		}

		for (Fly fly : FLIES) {
			// In still mode the creatures are held at their centres, wings
			// level.
			float[] at = still ? new float[]{fly.centre[0] * m.width() / t1, fly.centre[1] * m.height() / t1} : position(m, fly, seconds);
			// The point 0.05 s earlier is taken even in still mode; there its result is ignored
			// because bank is forced to row 2.
			float[] ahead = position(m, fly, seconds - 0.05f);
			// The facing follows the horizontal velocity, scaled up for the
			// smaller sprites.
			float vx = (at[0] - ahead[0]) / 0.05f * 0.55f / fly.sprite;
			int bank = still ? 2 : bankFor(vx);
			// Still mode shows beat 1, which carries no bob.
			int beat = still ? 1 : (int) Math.floor(seconds * fly.beat) % BEATS;
			// A one-texel bob on two beats of the cycle.
			int bob = still ? 0 : (beat == 0 ? -1 : beat == 4 ? 1 : 0);
			// Centred horizontally over its point, anchored a little above
			// the middle vertically.
			int gx = Math.round(at[0] - fly.cellW / 2f);
			int gy = Math.round(at[1] - fly.cellH * 0.42f + bob);

			var pose = graphics.pose();
			pose.pushMatrix();
			try {
				pose.translate(gx * t1, gy * t1);
				pose.scale(t1, t1);
				// The sheet is BEATS cells wide and one row per bank angle tall; for the large fly
				// that is 576 by 340 texels.
				graphics.blit(RenderPipelines.GUI_TEXTURED, fly.sheet, 0, 0, beat * fly.cellW, bank * fly.cellH, fly.cellW, fly.cellH, fly.cellW, fly.cellH, fly.cellW * BEATS, fly.cellH * BANKS.length, MenuPaint.white(fly.alpha));
			} finally {
				pose.popMatrix();
			}

			// The shedding fly leaves about fourteen motes a second below it.
			if (fly.sheds && !still && rng.nextFloat() < 14f * dt) {
				Mote mote = new Mote();
				mote.x = at[0] + (rng.nextFloat() - 0.5f) * 10f;
				mote.y = at[1] + 8f + rng.nextFloat() * 10f;
				mote.vx = (rng.nextFloat() - 0.5f) * 4f;
				mote.vy = 3f + rng.nextFloat() * 5f;
				mote.life = 1.0f + rng.nextFloat() * 1.6f;
				mote.bright = rng.nextFloat() < 0.3f;
				motes.add(mote);
			}
		}
	}

	private void drawMasthead(GuiGraphicsExtractor graphics, Font font, MenuMetrics m, Frame frame) {
		int t1 = m.t1();
		int t2 = m.t2();
		float left = Math.round(MASTHEAD_LEFT * m.width());
		float top = Math.round(MASTHEAD_TOP * m.height());
		MenuType.draw(graphics, font, frame.eyebrow().getString(), left, top, t2, 3, MenuChrome.SILVER_DIM);
		// The name line starts below the eyebrow's 16-texel line height plus a 3-texel gap, both
		// in t2 units.
		float below = top + 16 * t2 + 3 * t2;
		if (frame.name() != null && !frame.name().isEmpty()) {
			String name = CharacterSelectType.ellipsise(font, frame.name(), t1, 2 * t1, Math.round(0.45f * m.width()));
			MenuType.draw(graphics, font, name, left, below, t1, 2, MenuChrome.OFFWHITE);
		}
		// The fading rule under the masthead.
		int cols = Math.max(1, Math.round((RULE_TO - RULE_FROM) * m.width() / t2));
		// The rule is cached under its column count, so it is repainted only when the screen width
		// changes that count.
		MenuTextures.Tex rule = textures.get("rule", "" + cols, () -> MenuChrome.paintRule(cols, 0.70f));
		MenuTextures.draw(graphics, rule, Math.round(RULE_FROM * m.width()), Math.round(RULE_Y * m.height()), t2, 0xFFFFFFFF);
	}

	private void drawProgress(GuiGraphicsExtractor graphics, Font font, MenuMetrics m, Frame frame, float seconds) {
		int t1 = m.t1();
		int t2 = m.t2();
		int left = Math.round(PROGRESS_LEFT * m.width());
		int top = Math.round(PROGRESS_TOP * m.height());
		// A whole number of t1 texels.
		int barW = Math.round(PROGRESS_WIDTH * m.width() / t1) * t1;

		MenuType.draw(graphics, font, frame.stage().getString(), left, top, t2, 2, MenuChrome.OFFWHITE);
		if (frame.progress() != null) {
			// Floor, not round, keeps the label from reading 100% before progress actually reaches
			// 1.
			String percent = Math.round(Math.floor(frame.progress() * 100f)) + "%";
			MenuType.drawRight(graphics, font, percent, left + barW, top, t2, 1, MenuChrome.SILVER);
		}

		int barTop = top + 16 * t2 + 4 * t2;
		int cols = barW / t1;
		if (frame.progress() == null) drawSweep(graphics, left, barTop, cols, t1, seconds);
		else drawBar(graphics, left, barTop, cols, t1, MenuPaint.clamp01(frame.progress()), seconds);

		// The tip changes every five seconds and cycles through keys 0 to 3 in turn.
		int tip = (int) Math.floor(seconds / TIP_SECONDS) % TIP_COUNT;
		String text = Component.translatable("bleachcraft.loading.tip." + tip).getString();
		// The tip starts below the nine rows of the bar plus a six-t2 gap.
		int y = barTop + 9 * t1 + 6 * t2;
		for (String line : CharacterSelectType.wrap(font, text, t2, t2, barW)) {
			MenuType.draw(graphics, font, line, left, y, t2, 1, MenuChrome.SILVER);
			y += 20 * t2;
		}
	}

	/**
	 * Fills columns {@code from..to} of one row of the bar grid, each
	 * texel {@code t} pixels square.
	 */
	private static void run(GuiGraphicsExtractor graphics, int left, int top, int t, int from, int to, int row, int colour) {
		// An empty range, such as a full bar's remainder, draws nothing.
		if (to < from) return;
		graphics.fill(left + from * t, top + row * t, left + (to + 1) * t, top + (row + 1) * t, colour);
	}

	/**
	 * The determinate bar: a filled trough with a bright head column and
	 * a shimmer streak running along the fill.
	 */
	private static void drawBar(GuiGraphicsExtractor graphics, int left, int top, int cols, int t, float fraction, float seconds) {
		int mid = 4;
		// The head sits on column 0 at zero progress and the last column at full, so the bar is
		// never fully empty.
		int head = Math.round(fraction * (cols - 1));
		int track = SILVER_DIM_LINE;
		int deep = ACCENT_DEEP;
		int body = ACCENT;
		int bright = ACCENT_LIGHT;
		int hot = MenuChrome.OFFWHITE;

		// The unfilled remainder of the trough.
		run(graphics, left, top, t, head + 1, cols - 1, mid, track);

		// The fill: a dark outer shell, the saturated body one texel in,
		// and one bright row along the centreline.
		run(graphics, left, top, t, 0, head, mid - 2, deep);
		run(graphics, left, top, t, 0, head, mid + 2, deep);
		run(graphics, left, top, t, 0, head, mid - 1, body);
		run(graphics, left, top, t, 0, head, mid + 1, body);
		run(graphics, left, top, t, 0, head, mid, bright);

		// A shimmer streak crossing the fill.
		if (head > 4) {
			// The period runs twelve columns past the head, so the streak spends part of each lap
			// off the fill, unseen.
			int period = head + 12;
			int streak = (int) Math.floor(seconds * 40f % period);
			if (streak <= head) run(graphics, left, top, t, streak, streak, mid, hot);
		}

		// The head column: brightest at the core, darker toward its ends.
		for (int y = 0; y < 9; y++) {
			int reach = Math.abs(y - mid);
			int c = reach <= 2 ? hot : reach <= 3 ? bright : deep;
			run(graphics, left, top, t, head, head, y, c);
		}
		// Bright texels either side of the head's three middle rows.
		for (int dy = -1; dy <= 1; dy++) {
			if (head - 1 >= 0) run(graphics, left, top, t, head - 1, head - 1, mid + dy, bright);
			if (head + 1 < cols) run(graphics, left, top, t, head + 1, head + 1, mid + dy, bright);
		}
	}

	/**
	 * The indeterminate bar: a lead that sweeps the trough and laps it,
	 * the fill tracking a fixed width behind.
	 */
	private static void drawSweep(GuiGraphicsExtractor graphics, int left, int top, int cols, int t, float seconds) {
		int mid = 4;
		int body = ACCENT, bright = ACCENT_LIGHT, hot = MenuChrome.OFFWHITE;
		// The whole trough.
		run(graphics, left, top, t, 0, cols - 1, mid, SILVER_DIM_LINE);
		// For example 140 columns give a lead width of 17; short bars never drop below 6.
		int width = Math.max(6, Math.round(cols * 0.12f));
		int period = cols + width;
		// The lead crosses 60% of the bar per second and wraps after cols plus width, so it runs
		// off the right end before reappearing.
		int head = (int) Math.floor(seconds * cols * 0.6f % period);
		int from = Math.max(0, head - width);
		int to = Math.min(cols - 1, head);
		// Stopping one short of the head leaves that column for the hot lead texel.
		run(graphics, left, top, t, from, Math.min(to, head - 1), mid, bright);
		if (head < cols) run(graphics, left, top, t, head, head, mid, hot);
		// A soft bulge trailing the lead.
		int glow = Math.max(0, (int) Math.floor(head - width / 2f) + 1);
		run(graphics, left, top, t, glow, to, mid - 1, body);
		run(graphics, left, top, t, glow, to, mid + 1, body);
	}

	/** The chunk map in the bottom-right corner, one swatch per chunk coloured by its status. */
	private static void drawChunks(GuiGraphicsExtractor graphics, MenuMetrics m, ChunkLoadStatusView chunks) {
		int t2 = m.t2();
		int diameter = chunks.radius() * 2 + 1;
		// Each chunk takes four t2 units; for radius 2 the map is 5 swatches, 20 plus 2 border
		// units wide.
		int cell = 4 * t2;   // 3px swatch + 1px gap
		int size = diameter * cell + 2 * t2;
		int left = Math.round(m.width() - CHUNKS_RIGHT * m.width() - size);
		int top = Math.round(m.height() - CHUNKS_BOTTOM * m.height() - size);
		// One line of frame, so the map reads against any ground.
		int frame = 0x738B93A0;
		graphics.fill(left, top, left + size, top + t2, frame);
		graphics.fill(left, top + size - t2, left + size, top + size, frame);
		graphics.fill(left, top + t2, left + t2, top + size - t2, frame);
		graphics.fill(left + size - t2, top + t2, left + size, top + size - t2, frame);

		int centre = chunks.radius();
		for (int z = 0; z < diameter; z++) {
			for (int x = 0; x < diameter; x++) {
				ChunkStatus status = chunks.get(x, z);
				int colour;
				// Full chunks are checked first; the rest by how far along
				// the status ladder they are.  The centre chunk stays in the
				// accent once full.
				if (status == null) colour = 0x1F8B93A0;
				else if (status == ChunkStatus.FULL) colour = x == centre && z == centre ? ACCENT_LIGHT : MenuChrome.OFFWHITE;
				else if (status.isOrAfter(ChunkStatus.LIGHT)) colour = ACCENT_LIGHT;
				else if (status.isOrAfter(ChunkStatus.NOISE)) colour = ACCENT;
				else colour = ACCENT_DEEP;
				// The one-unit offset steps past the frame line drawn above.
				int cx = left + (1 + x * 4) * t2;
				int cy = top + (1 + z * 4) * t2;
				graphics.fill(cx, cy, cx + 3 * t2, cy + 3 * t2, colour);
			}
		}
	}

	private void drawCancelHint(GuiGraphicsExtractor graphics, Font font, MenuMetrics m) {
		int t2 = m.t2();
		float right = m.width() - 0.031f * m.width();
		float y = m.height() - 0.028f * m.height() - 8 * t2;
		String text = Component.translatable("gui.cancel").getString();
		int textW = MenuType.width(font, text, t2, 1);
		MenuType.draw(graphics, font, text, right - textW, Math.round(y - 8 * t2), t2, 1, MenuChrome.OFFWHITE);
		String key = Component.translatable("key.bleachcraft.menu.esc").getString();
		// The cap width repeats keyCap's own rule, so the cancel text can be placed just left of
		// where the cap will end.
		int capW = Math.max((7 + 7) * t2, MenuType.width(font, key, m.t3(), 1) + 6 * t2);
		MenuChrome.keyCap(graphics, font, key, null, right - textW - 3 * t2 - capW, y, m, 255);
	}

	@Override
	public void close() {
		ground.close();
		textures.close();
		// Clearing session only when it is this painter keeps a newer shared painter in place.
		if (session == this) session = null;
	}
}
