/*
 * Shows a banner each time the server reports a dimension unlock, one banner at a time. accept()
 * turns a payload into a Banner with a scheduled start time and appends it to a shared static
 * queue. extract(), registered as a GUI layer below the hotbar, drops expired banners each frame
 * and draws the head once its start time arrives. The band, orb, ring ripple and text are all
 * timed in seconds since that start. The queue is cleared on logout, and nothing is drawn unless
 * register() has been called with the mod bus.
 */
package net.mcreator.bleachcraft.client.travel;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.Locale;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.network.DimensionUnlockedPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3x2fStack;

/**
 * The dimension-unlock banner.
 * Event-driven: a server payload pushes a queued banner and this layer draws
 * the one whose delay has elapsed. Banners play back-to-back -- a second
 * unlock queues behind the first instead of overwriting it.
 */
public final class DimensionUnlockBanner {
	private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "dimension_unlock_banner");

	/** Total lifetime of one banner, in seconds. */
	private static final double BANNER_TIME = 4.6;
	/**
	 * Used with the subtitle's height and gap to centre the two text lines vertically on the band.
	 */
	private static final int CAP_H = 10; // cap height at scale 1

	/**
	 * startNanos is on the System.nanoTime clock and may lie in the future for a queued banner.
	 */
	private record Banner(TravelPie.Seg seg, long startNanos) {
	}

	/**
	 * Kept in start order, since each new entry starts no earlier than the last one.
	 */
	private static final ArrayDeque<Banner> QUEUE = new ArrayDeque<>();
	private static final TravelTextures TEXTURES = new TravelTextures("banner");

	private DimensionUnlockBanner() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(DimensionUnlockBanner::onRegisterGuiLayers);
		NeoForge.EVENT_BUS.addListener(DimensionUnlockBanner::onLoggingOut);
	}

	private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		event.registerBelow(VanillaGuiLayers.HOTBAR, LAYER_ID, DimensionUnlockBanner::extract);
	}

	/** Drops any pending banners on disconnect. */
	private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		QUEUE.clear();
	}

	public static void accept(DimensionUnlockedPayload payload) {
		TravelPie.Seg seg = TravelPie.Seg.byId(payload.dimension());
		// Payloads naming an unknown dimension are dropped without a banner.
		if (seg == null)
			return;
		// A back-to-back unlock waits for the previous one to clear.
		long now = System.nanoTime();
		long start = now;
		Banner last = QUEUE.peekLast();
		if (last != null)
			start = Math.max(now, last.startNanos() + 4_199_999_999L);
		QUEUE.addLast(new Banner(seg, start));
	}

	private static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		long now = System.nanoTime();
		// Expires every head banner older than BANNER_TIME before choosing what to draw.
		while (!QUEUE.isEmpty() && (now - QUEUE.peekFirst().startNanos()) / 1e9 >= BANNER_TIME)
			QUEUE.pollFirst();
		Banner b = QUEUE.peekFirst();
		// The head may still be waiting for its delayed start.
		if (b == null || now < b.startNanos())
			return;
		double t = (now - b.startNanos()) / 1e9;

		Minecraft mc = Minecraft.getInstance();
		Window window = mc.getWindow();
		float guiScale = window.getGuiScale();
		int width = window.getWidth(), height = window.getHeight();
		// Example: a 1080-pixel-tall window gives scale1 = 3 and scale2 = 2.
		int scale1 = Math.max(1, Math.round(height / 360f)); // units are 1 px at 360 p
		int scale2 = Math.max(1, Math.round(height / 540f)); // subtitle / rim units at 540 p

		// After 3.7 s the fade drops in quarter steps across the remaining 0.9 s; at t = 4.0 it is
		// ceil(1.33) = 2 quarters down, so alpha is 0.5.
		float alpha = t < 3.7 ? 1f
				: (float) Math.max(0, 1 - Math.ceil((t - 3.7) / (BANNER_TIME - 3.7) * 4) / 4.0);
		if (alpha <= 0f)
			return;

		Font font = mc.font;
		int cx = width / 2;
		int cy = Math.round(height * 0.34f);

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Cancels the GUI scale so all coordinates below are raw window pixels.
			pose.scale(1f / guiScale, 1f / guiScale);

			// 1. The band stretches open ~ 0.24 s.
			double open = Math.min(1.0, t / 0.24);
			// While opening, the width steps through 24, 72, 149 and 211 columns, one per 0.06 s,
			// then stays at 240.
			int cols = (int) Math.round(240
					* (open < 1 ? new double[] { 0.10, 0.30, 0.62, 0.88 }[(int) Math.floor(open * 4)] : 1));
			TEXTURES.draw(graphics, "band", cols, () -> TravelPie.band(cols, 46, 214),
					cx - cols * scale1 / 2f, cy - 23 * scale1, scale1, alpha);

			// 2. The text. The orb box (75 units) and the text are centred together as one group.
			String name = Component.translatableWithFallback("dimension.bleachcraft." + b.seg().id, TravelSelectorScreen.defaultName(b.seg())).getString()
							.toUpperCase(Locale.ROOT);
			String sub = Component.translatableWithFallback("gui.bleachcraft.travel.unlocked", "HAS BEEN UNLOCKED").getString();
			int nameW = CharacterSelectType.width(font, name, scale1, 2 * scale1);
			int subW = CharacterSelectType.width(font, sub, scale2, 2 * scale2);
			int orbPx = 75 * scale1;
			int gap = 10 * scale2;
			double groupW = orbPx * 0.62 + gap + Math.max(nameW, subW);
			// Shifts the orb left so the orb and the text sit centred together as one group.
			int ox = (int) Math.round(cx - groupW / 2 - orbPx * 0.19);
			int oy = cy - orbPx / 2;

			// 3. Orb: drops in, shakes while locked, springs open, then the ring ripples out.
			if (t >= 0.10) {
				boolean sprung = t >= 0.46;
				// Seven shake frames span 0.26 s; the index is clamped to 6 so the last frame
				// holds until the orb springs open at 0.46 s.
				int shake = !sprung && t >= 0.20
						? new int[] { 1, -1, 1, 0, -1, 1, 0 }[Math.min(6, (int) Math.floor((t - 0.20) / 0.26 * 7))]
						: 0;
				int drop = t < 0.16 ? 6 : t < 0.22 ? 2 : 0;
				TravelPie.Seg seg = b.seg();
				// Each distinct combination of realm, open state and shake offset gets its own
				// sprite key.
				String key = seg.id + "|" + sprung + "|" + shake;
				TEXTURES.draw(graphics, "orb", key, () -> TravelPie.orbSprite(seg, sprung ? seg.orbLight : TravelPie.SILVER_DIM,
						!sprung, sprung ? "open" : "locked", shake,
						seg.emblem == null ? null : TravelTextures.emblem(seg.emblem)),
						ox, oy - drop * scale1, scale1, alpha);
				if (sprung && t < 0.90) {
					double k = (t - 0.46) / 0.44;
					// The ring grows in six steps of 7 units from radius 24, and its opacity falls
					// from 0.90 to 0.55 to 0.25.
					double r = (24 + Math.floor(k * 6) * 7) * scale1;
					int a = (int) Math.round((k < 0.50 ? 0.90 : k < 0.75 ? 0.55 : 0.25) * alpha * 255);
					int col = (a << 24) | seg.orbLight;
					double ocx = ox + 37 * scale1, ocy = oy + 37 * scale1;
					// A ring of dots snapped to the cell grid.
					int steps = (int) Math.ceil(2 * Math.PI * r / scale1);
					for (int i = 0; i < steps; i++) {
						double th = i / (double) steps * Math.PI * 2;
						int px = (int) (Math.round((ocx + Math.cos(th) * r) / scale1) * scale1);
						int py = (int) (Math.round((ocy + Math.sin(th) * r) / scale1) * scale1);
						graphics.fill(px, py, px + scale1, py + scale1, col);
					}
				}
			}

			// 4. The name drops in; the subtitle follows 0.14 s later.
			int tx = (int) Math.round(ox + orbPx * 0.81 + gap);
			if (t >= 0.56) {
				int drop = t < 0.62 ? 4 : t < 0.68 ? 1 : 0;
				// Centres the block of name, gap and subtitle on cy, then lifts it by the drop
				// offset.
				float capTop = cy - (CAP_H * scale1 + 6 * scale2 + CAP_H * scale2) / 2f - drop * scale1;
				TravelSelectorScreen.text(graphics, font, name, tx, capTop, scale1, 2, TravelPie.OFF, true, -1, alpha);
				if (t >= 0.70)
					TravelSelectorScreen.text(graphics, font, sub, tx, capTop + CAP_H * scale1 + 6 * scale2, scale2, 2,
							TravelPie.SILVER, true, -1, alpha);
			}
		} finally {
			// Popping in finally keeps the pose stack balanced even if drawing throws.
			pose.popMatrix();
		}
	}
}
