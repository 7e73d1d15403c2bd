package net.mcreator.bleachcraft.client.menu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.network.chat.Component;

/**
 * The mod's own skin on Vanilla's wait for terrain after a world load.
 *
 * <p>It extends Vanilla's screen and keeps its tracker. While loading it
 * shows the eyebrow, the name of what is being entered and a progress bar;
 * once the level is ready it fades out, holds a dark cover until frames run
 * smoothly, then lifts the cover and closes.
 */
public final class BleachLoadingScreen extends LevelLoadingScreen {
	/**
	 * Seconds of fade-out after the level is ready, before the dark cover takes over.
	 */
	private static final float LEAVE = 0.8f;
	/**
	 * Seconds the cover takes to lift once frames run smoothly or the hold runs out.
	 */
	private static final float REVEAL = 0.5f;
	/// A frame this short counts as smooth; the reveal waits for a run of
	/// them, so the first stuttering frames stay hidden under the cover.
	private static final float SMOOTH_FRAME = 0.05f;
	/**
	 * Six smooth frames in a row are needed; any slow frame resets the count.
	 */
	private static final int SMOOTH_FRAMES = 6;
	/// The longest the cover waits for smooth frames.
	private static final float HOLD_MAX = 1.5f;
	/**
	 * Caption of the progress bar on every kind of terrain wait.
	 */
	private static final Component TERRAIN = Component.translatable("multiplayer.downloadingTerrain");

	private LevelLoadTracker tracker;
	private final BleachLoading.Mode mode;
	private float smoothed;
	private long lastFrame;
	private long leaveStart;
	private long holdStart;
	private long revealStart;
	private int smoothFrames;
	private boolean done;

	BleachLoadingScreen(LevelLoadTracker tracker, Reason reason, BleachLoading.Mode mode) {
		super(tracker, reason);
		this.tracker = tracker;
		this.mode = mode;
	}

	@Override
	public void update(LevelLoadTracker tracker, Reason reason) {
		super.update(tracker, reason);
		// Vanilla may hand over a new tracker; readiness and progress come from the latest one.
		this.tracker = tracker;
	}

	@Override
	public void tick() {
		if (leaveStart == 0L && tracker.isLevelReady()) leaveStart = System.nanoTime();
		// Closes anyway 3.8 s after the level is ready, even if the reveal never finishes.
		boolean overdue = since(leaveStart, System.nanoTime()) >= 3.8f;
		if (leaveStart != 0L && (MenuGround.still() || done || overdue)) onClose();
	}

	private static float since(long start, long now) {
		return start == 0L ? 0f : (now - start) / 1e9f;
	}

	@Override
	public void onClose() {
		BleachLoading.finish();
		// The painter session is shared, so closing here ends it for the next loading screen as
		// well.
		LoadingPainter.session().close();
		super.onClose();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// No background of our own; only the deferred subtitles.
		minecraft.gui.hud.extractDeferredSubtitles();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		long now = System.nanoTime();
		// dt is capped at 0.1 s so that a stall does not snap the bar forward; the first frame
		// eases by nothing.
		float dt = lastFrame == 0L ? 0f : Math.min(0.1f, (now - lastFrame) / 1e9f);
		// The raw frame gap is kept uncapped for judging smoothness; the first frame counts as
		// slow, at 1 s.
		float gap = lastFrame == 0L ? 1f : (now - lastFrame) / 1e9f;
		lastFrame = now;
		/// Frame-rate independent easing toward the server's progress.
		smoothed += (tracker.serverProgress() - smoothed) * (1f - (float) Math.pow(0.8f, dt * 20f));

		float out = since(leaveStart, now);
		if (leaveStart != 0L && out >= LEAVE) {
			// The hold starts only once the fade-out is over, so smooth frames
			// are counted from then on.
			if (holdStart == 0L) holdStart = now;
			if (revealStart == 0L) {
				smoothFrames = gap <= SMOOTH_FRAME ? smoothFrames + 1 : 0;
				if (smoothFrames >= SMOOTH_FRAMES || since(holdStart, now) >= HOLD_MAX)
					revealStart = now;
			}
			float lift = revealStart == 0L ? 0f
				: MenuPaint.clamp01(since(revealStart, now) / REVEAL);
			if (lift >= 1f) done = true;
			// The dark cover fades away to reveal the world.
			float cover = 1f - MenuPaint.easeOut(lift);
			graphics.fill(0, 0, width, height, MenuPaint.fade(0xFF06070A, cover));
			return;
		}

		boolean singleplayer = BleachLoading.isOpening(mode);
		LoadingPainter.session().draw(graphics, font, new LoadingPainter.Frame(
			BleachLoading.eyebrow(mode), BleachLoading.name(mode), TERRAIN,
			tracker.hasProgress() ? smoothed : null,
			// Chunk status is only shown when opening a local world.
			singleplayer ? tracker.statusView() : null, false,
			MenuPaint.easeInOut(MenuPaint.clamp01(out / LEAVE))));
	}
}
