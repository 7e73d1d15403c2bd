/*
 * Plays a timed caption sequence on the HUD. accept stores the latest payload's lines and the
 * client game tick they arrived on. A GUI layer drawn above the hotbar turns the ticks elapsed
 * since then into the current line, its opacity and a small upward glide. Line timings are tick
 * offsets from that arrival tick, and a newer payload replaces the whole sequence. Logging out, or
 * running past the last line, empties the sequence so nothing is drawn.
 */
package net.mcreator.bleachcraft.client;

import java.util.List;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.network.ShikaiReleasePayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/** The Shikai release caption: the latest payload's lines, one at a time with a smooth fade, drawn above the hotbar. */
public final class ShikaiReleaseClient {
	private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "shikai_release");
	static final float CAPTION_Y = 0.70f;
	private static final float RISE = 0.012f;

	private static List<ShikaiReleasePayload.Line> lines = List.of();
	/**
	 * The game tick the current sequence started on; accept sets it together with lines, and it is
	 * only read while lines is non-empty.
	 */
	private static long startTick = Long.MIN_VALUE;

	private ShikaiReleaseClient() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(ShikaiReleaseClient::onRegisterGuiLayers);
		NeoForge.EVENT_BUS.addListener(ShikaiReleaseClient::onLogout);
	}

	public static void accept(ShikaiReleasePayload payload) {
		var mc = Minecraft.getInstance();
		// Without a level there is no game time to anchor the sequence to, so the payload is
		// dropped.
		if (mc.level == null || payload == null)
			return;
		lines = payload.lines();
		startTick = mc.level.getGameTime();
	}

	private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER_ID, ShikaiReleaseClient::renderLayer);
	}

	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		lines = List.of();
		startTick = Long.MIN_VALUE;
	}

	/** Index of the line active at the fractional tick, its fade-in/fade-out alpha and its ease-in 0→1 progress; null if none. */
	static double[] lineAt(List<ShikaiReleasePayload.Line> lines, double ticks) {
		for (int i = 0; i < lines.size(); i++) {
			var l = lines.get(i);
			// Each line covers the half-open range [from, to); the first match in list order wins,
			// so overlapping lines are never blended.
			if (ticks < l.from() || ticks >= l.to())
				continue;
			// Example: with from 0, to 40 and fade 10, at tick 5 the fade-in term is smooth(0.5) =
			// 0.5 and the fade-out term only starts at tick 30, so alpha is 0.5; the glide uses a
			// ramp 1.6 times longer than the fade.
			double alpha = smooth((ticks - l.from()) / l.fade())
					* (1.0 - smooth((ticks - (l.to() - l.fade())) / l.fade()));
			return new double[] {i, alpha, smooth((ticks - l.from()) / (l.fade() * 1.6))};
		}
		return null;
	}

	private static double smooth(double u) {
		double v = Math.clamp(u, 0, 1);
		// Smoothstep: 0 and 1 at the ends with zero slope there, and 0.5 at the midpoint.
		return v * v * (3 - 2 * v);
	}

	private static int argb(double alpha, int rgb) {
		// Alpha 0.5 becomes 128 in the top byte; any top byte already in rgb is discarded.
		return ((int) Math.round(Math.clamp(alpha, 0, 1) * 255)) << 24 | (rgb & 0xFFFFFF);
	}

	private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		var mc = Minecraft.getInstance();
		if (lines.isEmpty() || mc.level == null)
			return;
		// Adding the partial tick keeps the fade and glide moving between game ticks.
		double ticks = mc.level.getGameTime() - startTick + delta.getGameTimeDeltaPartialTick(false);
		if (ticks < 0)
			return;
		// Past the end of the latest line the list is emptied, so later frames stop at the first
		// check.
		if (ticks > lines.stream().mapToInt(ShikaiReleasePayload.Line::to).max().orElse(0)) {
			if (ticks > 0)
				lines = List.of(); // all lines are done; wait for the next packet
			return;
		}
		var at = lineAt(lines, ticks);
		if (at == null || at[1] <= 0.01)
			return;
		String text = lines.get((int) at[0]).text();
		int w = graphics.guiWidth(), h = graphics.guiHeight();
		float texel = Math.max(1f, h * 0.045f / 16f); // scales with the screen height
		// Ease-in glide + fade; drop shadow for legibility.
		float top = (float) (h * CAPTION_Y + (1 - at[2]) * h * RISE - 4f * texel);
		int drop = Math.max(1, Math.round(texel));
		// The shadow is drawn first, one scaled pixel lower, so the white text drawn after it sits
		// on top.
		CharacterSelectType.drawCentered(graphics, mc.font, text, w / 2f, top + drop, texel, texel, argb(0.85 * at[1], 0x282828));
		CharacterSelectType.drawCentered(graphics, mc.font, text, w / 2f, top, texel, texel, argb(at[1], 0xFFFFFF));
	}

}
