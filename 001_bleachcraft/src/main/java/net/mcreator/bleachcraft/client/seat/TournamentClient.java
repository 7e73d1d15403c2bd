/*
 * Client side of the tournament: opens or refreshes the bracket screen, exposes the barrier from
 * the latest bout payload, and draws a fade layer below chat. Each frame, render passes the client
 * view to observe, which notes when that view object changes and whether a START should fade from
 * black. The time elapsed since that change drives the black and title alpha. Logging out clears
 * both payload caches and the remembered view.
 */
package net.mcreator.bleachcraft.client.seat;

import java.util.Locale;

import net.mcreator.bleachcraft.story.arcs.seat.BracketPayload;
import net.mcreator.bleachcraft.story.arcs.seat.TournamentBoutPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class TournamentClient {
	private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "seat_fade");
	private static final double FADE_OUT = 0.5;
	private static final double BLACK_MAX = 4.0;
	private static final double FADE_IN = 0.9;
	private static final double TITLE = 1.8;
	private static @Nullable TournamentBoutPayload seen;
	private static double changedAt;
	private static boolean fromBlack;

	public record Barrier(double centerX, double centerZ, double radius, double baseY, double height, int tint) {}

	private TournamentClient() {}

	public static void openBracket(BracketPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null)
			return;
		// Reuses an already open BracketScreen rather than opening a new one.
		if (mc.gui.screen() instanceof BracketScreen open) {
			open.update(payload);
			return;
		}
		mc.gui.setScreen(new BracketScreen(payload));
	}

	public static @Nullable Barrier barrier() {
		TournamentBoutPayload view = TournamentBoutPayload.clientView();
		if (!view.barrierUp())
			return null;
		// Offsets x and z by half a unit to give the center.
		return new Barrier(view.x() + 0.5, view.z() + 0.5, view.radius(), view.floorY(), view.height(), view.tint());
	}

	@SubscribeEvent
	public static void register(RegisterGuiLayersEvent event) {
		event.registerBelow(VanillaGuiLayers.CHAT, LAYER, TournamentClient::render);
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		TournamentBoutPayload.clearClient();
		BracketPayload.clearClient();
		seen = null;
	}

	private static double now() {
		return System.nanoTime() / 1_000_000_000.0;
	}

	private static void observe(TournamentBoutPayload view) {
		// The comparison is by identity, so only a new payload object resets the timer.
		if (view == seen)
			return;
		boolean wasRetry = seen != null && seen.phase() == TournamentBoutPayload.Phase.RETRY;
		boolean first = seen == null || seen.phase() == TournamentBoutPayload.Phase.END;
		seen = view;
		changedAt = now();
		// Fading from black happens only on a START with a non-negative round that comes first,
		// follows an END or follows a RETRY.
		fromBlack = view.phase() == TournamentBoutPayload.Phase.START && view.round() >= 0 && (wasRetry || first);
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null)
			return;
		TournamentBoutPayload view = TournamentBoutPayload.clientView();
		observe(view);
		double t = now() - changedAt;
		float black;
		float title;
		switch (view.phase()) {
			case RETRY -> {
				// RETRY ramps black to full over FADE_OUT seconds and holds it, then drops both
				// values to zero once BLACK_MAX seconds have passed.
				black = t > BLACK_MAX ? 0 : (float) Math.min(1, t / FADE_OUT);
				title = t > BLACK_MAX ? 0 : black;
			}
			case START -> {
				if (!fromBlack)
					return;
				black = (float) Math.max(0, 1 - t / FADE_IN);

				// The title holds full until 0.4 seconds before TITLE, then fades linearly; t=1.6
				// gives 0.5.
				title = t < TITLE ? (float) Math.min(1, (TITLE - t) / 0.4) : 0;
			}
			default -> {
				return;
			}
		}
		if (black <= 0 && title <= 0)
			return;
		int w = graphics.guiWidth(), h = graphics.guiHeight();
		// Rounds black up to eighths, so 0.3 draws at 0.375 opacity, with the alpha in the top
		// byte of a black ARGB colour.
		float stepped = (float) Math.ceil(black * 8) / 8;
		if (stepped > 0)
			graphics.fill(0, 0, w, h, ((int) (stepped * 255)) << 24);
		if (title > 0 && !view.title().isEmpty()) {
			Font font = mc.font;
			String text = view.title().toUpperCase(Locale.ROOT);
			// Half the height in 180-pixel units, at least 0.5; h=360 gives 1.0.
			float scale = Math.max(1, Math.round(h / 180f)) / 2f;
			int alpha = Math.clamp(Math.round(title * 255f), 0, 255);
			Matrix3x2fStack pose = graphics.pose();
			pose.pushMatrix();
			try {
				pose.translate(w / 2f, h * 0.42f);
				pose.scale(scale, scale);
				Component line = Component.literal(text);
				graphics.text(font, line, -font.width(line) / 2, -font.lineHeight / 2, (alpha << 24) | 0xF2ECDC, true);
			} finally {
				pose.popMatrix();
			}
		}
	}
}
