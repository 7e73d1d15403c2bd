/*
 * Draws the capture-point HUD from the client's copy of CapturePointPayload: a status card below
 * the chat and a hold-to-inspect prompt above the hotbar, registered as two GUI layers. Each
 * frame, render first calls observe, which records in static fields the wall-clock moment the
 * phase last changed; that moment drives the card's fade-out after the Garganta appears and the
 * bar's flash. render then undoes the GUI scale and hands off to draw, which lays the card out in
 * raw pixels. prompt runs on its own and shows only in the GARGANTA phase while the crosshair is
 * on the Garganta entity or on an Interaction entity near the point.
 */
package net.mcreator.bleachcraft.client.quest;

import java.util.Locale;

import net.mcreator.bleachcraft.client.menu.QuestUiPaint;
import net.mcreator.bleachcraft.client.menu.TutorialHud;
import net.mcreator.bleachcraft.story.arcs.CapturePointPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;

/**
 * The capture-point HUD, drawn off the synced {@link CapturePointPayload}:
 *
 * <ul>
 *   <li><b>The status card</b> — a phase-tinted card with the phase label,
 *       the countdown, a segmented channel bar, the point readout and the
 *       Hollow tally.</li>
 *   <li><b>The Garganta prompt</b> — a hold prompt for the {@code use} key
 *       while the cursor rests on (or near) the Garganta.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class CapturePointLayer {

	private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "capture_point");
	private static final Identifier PROMPT = Identifier.fromNamespaceAndPath("bleachcraft", "capture_point_prompt");
	private static final QuestUiPaint ART = new QuestUiPaint("capture_point");

	private static final int GOLD = 0xF5B82E;
	private static final int GOLD_LIGHT = 0xFFE08A;
	private static final int RED_BRIGHT = 0xFF806C;
	/**
	 * Number of segments in the channel bar; progress lights whole segments only.
	 */
	private static final int STEPS = 24;

	/** Seconds the card stays after the capture before it fades. */
	private static final double HOLD = 2.5;
	/** Fade-out duration in seconds. */
	private static final double FADE = 0.4;

	/**
	 * Blocks from the point's centre within which an Interaction entity counts as the Garganta;
	 * the check compares squared distances, so against 9.
	 */
	private static final double GARGANTA_REACH = 3.0;

	// Last seen payload revision and phase, to time phase changes.
	private static int seenRevision = -1;
	private static CapturePointPayload.Phase seenPhase = CapturePointPayload.Phase.NONE;
	/**
	 * Wall-clock seconds, from now(), at which seenPhase was last seen to change; read by the
	 * GARGANTA fade and the capture flash.
	 */
	private static double phaseAt;

	private CapturePointLayer() {
	}

	@SubscribeEvent
	public static void register(RegisterGuiLayersEvent event) {
		// Status card below the chat; the Garganta prompt above the hotbar.
		event.registerBelow(VanillaGuiLayers.CHAT, LAYER, CapturePointLayer::render);
		event.registerAbove(VanillaGuiLayers.HOTBAR, PROMPT, CapturePointLayer::prompt);
	}

	private static double now() {
		// Wall-clock seconds from nanoTime, independent of game ticks; only differences between
		// two calls are used.
		return System.nanoTime() / 1e9;
	}

	private static void observe(CapturePointPayload view) {
		int rev = CapturePointPayload.clientRevision();
		// The phase is compared only when the payload revision moves, so phaseAt keeps the moment
		// a phase was first seen rather than being reset every frame.
		if (rev == seenRevision) {
			return;
		}
		seenRevision = rev;
		if (view.phase() != seenPhase) {
			seenPhase = view.phase();
			phaseAt = now();
		}
	}

	private static String word(String key, String fallback, Object... args) {
		String full = "screen.bleachcraft.quests.capture." + key;
		// With no locale entry, the fallback is formatted with Locale.ROOT, e.g. "Hollows %s" with
		// 5 gives "Hollows 5".
		return Language.getInstance().has(full)
				? Component.translatable(full, args).getString()
				: String.format(Locale.ROOT, fallback, args);
	}

	/** A locale-table name passes through; other keys humanize. */
	private static String place(String key) {
		if (key.isEmpty()) {
			return "";
		}
		if (Language.getInstance().has(key)) {
			return Component.translatable(key).getString();
		}
		// Humanizes the last dotted segment: "a.b.las_noches" becomes "Las Noches". A key with no
		// dot is used whole, because lastIndexOf returns -1, and doubled underscores leave empty
		// parts that are skipped.
		String tail = key.substring(key.lastIndexOf('.') + 1);
		StringBuilder out = new StringBuilder();
		for (String part : tail.split("_")) {
			if (part.isEmpty()) {
				continue;
			}
			if (!out.isEmpty()) {
				out.append(' ');
			}
			out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return out.toString();
	}

	private static String clock(double seconds) {
		// Rounds up and clamps negatives to zero, so 61.2 shows "1:02" and -3 shows "0:00".
		int s = (int) Math.max(0, Math.ceil(seconds));
		return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null || minecraft.gui.screen() instanceof QuestMapScreen) {
			return;
		}
		CapturePointPayload view = CapturePointPayload.clientView();
		observe(view);
		// Nothing is drawn without a positive point number or once the phase is CAPTURED.
		if (view.point() <= 0 || view.phase() == CapturePointPayload.Phase.CAPTURED) {
			return;
		}
		double nowSec = now();
		float alpha = 1.0f;
		if (view.phase() == CapturePointPayload.Phase.GARGANTA) {
			// out is the time past the HOLD delay. Alpha falls in thirds: at out 0.1 it is 2/3, at
			// 0.2 it is 1/3, at 0.35 it is 0 and the card is skipped.
			double out = nowSec - phaseAt - HOLD;
			if (out > FADE) {
				return;
			}
			alpha = out <= 0 ? 1.0f : 1.0f - (float) Math.ceil(out / FADE * 3) / 3f;
			if (alpha <= 0f) {
				return;
			}
		}
		// Game ticks since the point's start tick, with the partial tick for smooth motion;
		// divided by 20 below to give seconds held.
		double ticks = minecraft.level.getGameTime() + delta.getGameTimeDeltaPartialTick(false) - view.startTick();
		QuestUiPaint.Metrics m = QuestUiPaint.metrics();
		// Undo the GUI scale so the card is drawn in raw pixels.
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Popping the matrix in finally keeps the pose stack balanced even if drawing throws.
			pose.scale(1.0f / m.guiScale(), 1.0f / m.guiScale());
			draw(graphics, minecraft.font, m, view, ticks / 20.0, nowSec, alpha);
		} finally {
			pose.popMatrix();
		}
	}

	private static void draw(GuiGraphicsExtractor graphics, Font font, QuestUiPaint.Metrics m,
			CapturePointPayload view, double held, double nowSec, float alpha) {
		int u = m.u();
		// Pixel scale from screen height, at least 1: a 1080-pixel-high screen gives 2.
		int s = Math.max(1, Math.round(m.height() / 540f));
		CapturePointPayload.Phase ph = view.phase();
		boolean holding = ph == CapturePointPayload.Phase.HOLDING;
		// True in the GARGANTA phase, which the card shows as captured.
		boolean captured = ph == CapturePointPayload.Phase.GARGANTA;
		boolean reset = ph == CapturePointPayload.Phase.RESET;
		// Toggles every quarter second.
		boolean blink = Math.floor(nowSec * 4.0) % 2 == 0;

		// Clamped to at least 1 so the held / seconds division below never divides by zero.
		int seconds = Math.max(1, view.seconds());
		// For example, holding a 30-second point after 12.4 s leaves 17.6 s, which clock shows as
		// "0:18".
		double left = holding ? Math.max(0.0, seconds - held) : captured ? 0.0 : seconds;
		float frac = captured ? 1f : holding ? (float) Math.min(1.0, held / seconds) : 0f;

		String label = holding ? word("holding", "Capturing")
				: captured ? word("captured", "Captured")
				: reset ? word("reset", "Capture reset")
				: word("waiting", "Enter the point");
		int labelInk = holding ? 0xB9C6F2 : captured ? GOLD_LIGHT : reset ? (blink ? RED_BRIGHT : 0xE2684E) : 0xB7BEC9;
		int spine = holding ? 0x2B52F0 : captured ? GOLD : reset ? 0xE2684E : 0x8B93A0;

		String where = word("where", "Point %s of %s - %s", view.point(), Math.max(view.point(), view.total()),
				place(view.place()));
		String hollows = holding && view.hollows() > 0 ? word("hollows", "Hollows %s", view.hollows()) : "";
		String time = captured ? "" : clock(left);

		int pad = 9 * u + 2 * s;
		// Width is sized from the widest text each row can hold (the reset label with "0:00", the
		// readout with 99 Hollows) or 150·s, whichever is largest, so the card does not resize as
		// the label, timer or tally change.
		int inner = Math.max(
				QuestUiPaint.upWidth(font, word("reset", "Capture reset"), s, 1f)
						+ QuestUiPaint.upWidth(font, "0:00", s, 1f) + 14 * s,
				Math.max(
						QuestUiPaint.upWidth(font, where, u, 1f)
								+ QuestUiPaint.upWidth(font, word("hollows", "Hollows %s", 99), u, 1f) + 14 * s,
						150 * s));
		int w = inner + 2 * (7 * u + 3 * s);
		float x = Math.round((m.width() - w) / 2f);
		float y = Math.round(m.height() * 0.085f);

		float rowA = y + pad;            // label · timer
		float barY = rowA + 10 * s + 5 * s;
		float barH = 5 * s;
		float rowC = barY + barH + 5 * s; // point · hollows
		// Card height spans the top padding, label row, bar, readout row and bottom padding.
		float h = (rowC + 10 * u + pad) - y;

		// The card art is sized in whole u-sized cells, so width and height are converted to cell
		// counts.
		int cols = Math.round(w / (float) u);
		int rows = Math.round(h / u);
		ART.card(graphics, "card/" + ph.name().toLowerCase(Locale.ROOT),
				x, y, cols, rows, u, spine, 0.88f * alpha, 4, 0.55f);

		float tx = x + 7 * u + 3 * s;
		float rx = x + w - 7 * u - 3 * s;
		// A near-black copy offset by s is drawn first to act as the text's drop shadow.
		QuestUiPaint.up(graphics, font, label, tx + s, rowA + s, s, 0x06070A, 1f, alpha);
		QuestUiPaint.up(graphics, font, label, tx, rowA, s, labelInk, 1f, alpha);
		if (!time.isEmpty()) {
			int timeInk = holding ? 0xEEF1F5 : 0x8B93A0;
			QuestUiPaint.upRight(graphics, font, time, rx + s, rowA + s, s, 0x06070A, 1f, alpha);
			QuestUiPaint.upRight(graphics, font, time, rx, rowA, s, timeInk, 1f, alpha);
		}

		// Segmented channel bar; progress is quantized to whole segments.
		float gap = s;
		float sw = (rx - tx - gap * (STEPS - 1f)) / STEPS;
		// For example, frac 0.5 lights 12 of 24 segments; the epsilon keeps a product that lands
		// just below a whole number from losing a segment.
		int done = (int) Math.floor(frac * STEPS + 1e-6);
		QuestUiPaint.fill(graphics, tx - s, barY - s, rx + s, barY + barH + s, 0x06070A, 0.9f * alpha);
		// During the first half second after the phase change, the bar alternates white and gold
		// every sixth of a second.
		boolean flash = captured && nowSec - phaseAt < 0.5 && Math.floor((nowSec - phaseAt) * 6.0) % 2 == 0;
		for (int i = 0; i < STEPS; i++) {
			float sx = Math.round(tx + i * (sw + gap));
			float ex = Math.round(tx + i * (sw + gap) + sw);
			boolean lit = captured || i < done;
			// While holding, the next unlit segment blinks in a dimmer blue.
			boolean taking = holding && i == done && blink;
			int c = captured ? (flash ? 0xEEF1F5 : GOLD)
					: lit ? 0x7D8FD6
					: taking ? QuestUiPaint.shade(0x7D8FD6, 0.6f)
					: 0x1E2330;
			QuestUiPaint.fill(graphics, sx, barY, ex, barY + barH, c, alpha);
			if (lit) {
				QuestUiPaint.fill(graphics, sx, barY, ex, barY + s,
						captured ? (flash ? 0xEEF1F5 : GOLD_LIGHT) : 0xB9C6F2, alpha);
			}
		}

		QuestUiPaint.up(graphics, font, where, tx, rowC, u, 0x8B93A0, 1f, alpha);
		if (!hollows.isEmpty()) {
			// The Hollow tally is right-aligned to the card edge, with a red diamond drawn just
			// left of it.
			float lx = rx - QuestUiPaint.upWidth(font, hollows, u, 1f);
			QuestUiPaint.up(graphics, font, hollows, lx, rowC, u, 0xB7BEC9, 1f, alpha);
			QuestUiPaint.diamond(graphics, lx - 5 * u - 2f, rowC + Math.round(10 * u / 2f),
					2 * u + 1, 0xE2684E, alpha, false);
		}
	}

	// ── the Garganta prompt ──────────────────────────────────────────

	private static void prompt(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft minecraft = Minecraft.getInstance();
		// The prompt is hidden while any screen is open, the HUD is hidden or the player is dead.
		if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.gui.screen() != null
				|| minecraft.gui.hud.isHidden()) {
			return;
		}
		CapturePointPayload view = CapturePointPayload.clientView();
		if (view.phase() != CapturePointPayload.Phase.GARGANTA) {
			return;
		}
		if (!(minecraft.hitResult instanceof EntityHitResult entityHit) || minecraft.hitResult.getType() != HitResult.Type.ENTITY) {
			return;
		}
		// The target counts as the Garganta by entity id, or as any Interaction entity within
		// reach of the point's block centre (x + 0.5, z + 0.5).
		boolean garganta = entityHit.getEntity().getId() == view.gargantaId()
				|| (entityHit.getEntity() instanceof Interaction interaction
						&& interaction.position().distanceToSqr(view.x() + 0.5, view.y(), view.z() + 0.5)
						< GARGANTA_REACH * GARGANTA_REACH);
		if (!garganta) {
			return;
		}
		TutorialHud.drawHold(graphics,
				minecraft.options.keyUse.getTranslatedKeyMessage().getString(),
				Component.translatable("bleachcraft.tutorial.press").getString(),
				word("inspect", "Inspect the Garganta"),
				-1f);
	}
}
