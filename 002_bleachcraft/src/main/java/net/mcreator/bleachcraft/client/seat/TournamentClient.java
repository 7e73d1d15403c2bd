package net.mcreator.bleachcraft.client.seat;

import java.util.Locale;

import net.mcreator.bleachcraft.story.arcs.seat.BracketPayload;
import net.mcreator.bleachcraft.story.arcs.seat.TournamentBoutPayload;
import net.mcreator.bleachcraft.world.tutorial.TutorialBarrierPayload;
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

/**
 * Client side of the seat tournament: opens the bracket screen, mirrors the bout barrier, and draws
 * the screen fade, bout title and countdown digits on a GUI layer below the chat. All client-side
 * tournament state is cleared on logout.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class TournamentClient {
	private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "seat_fade");

	// Fade timings in seconds: fade to black, longest black hold on RETRY, fade back in.
	private static final double FADE_OUT = 0.5;
	private static final double BLACK_MAX = 4.0;
	private static final double FADE_IN = 0.9;
	/** How long the bout title stays up after coming back from black. */
	private static final double TITLE = 1.8;

	// The last observed view, when it changed (local clock), and whether it should fade in from black.
	private static @Nullable TournamentBoutPayload seen;
	private static double changedAt;
	private static boolean fromBlack;

	private TournamentClient() {
	}

	public static void openBracket(BracketPayload payload) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null)
			return;
		// An already open bracket screen is updated in place rather than replaced by a new one.
		if (client.gui.screen() instanceof BracketScreen open) {
			open.update(payload);
		} else {
			client.gui.setScreen(new BracketScreen(payload));
		}
	}

	/**
	 * The client mirror of the bout barrier, centered on the middle of the arena block; null while
	 * no barrier is up.
	 */
	public record Barrier(double centerX, double centerZ, double radius, double baseY, double height, int tint) {
	}

	/** @return the mirror for the current view's barrier, or null when none stands. */
	public static @Nullable Barrier barrier() {
		TournamentBoutPayload view = TournamentBoutPayload.clientView();
		if (!view.barrierUp())
			return null;
		// Adding 0.5 to the block coordinates puts the barrier center in the middle of the arena
		// block.
		return new Barrier(view.x() + 0.5, view.z() + 0.5, view.radius(), view.floorY(), view.height(), view.tint());
	}

	@SubscribeEvent
	public static void register(RegisterGuiLayersEvent event) {
		// Registering below the chat keeps chat text drawn over the black veil.
		event.registerBelow(VanillaGuiLayers.CHAT, LAYER, TournamentClient::render);
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		TournamentBoutPayload.clearClient();
		TutorialBarrierPayload.clearClient();
		BracketPayload.clearClient();
		// Clearing seen makes the next view count as first contact, so it fades in from black.
		seen = null;
	}

	private static double now() {
		// Monotonic seconds, unaffected by wall-clock changes.
		return System.nanoTime() / 1_000_000_000.0;
	}

	/**
	 * The countdown digit for the current view. Uses the level's game time against the payload's
	 * start tick; falls back to ticks counted on the local clock since the view arrived when the two
	 * differ by more than 40 ticks.
	 */
	private static int countdownDigit(Minecraft client, TournamentBoutPayload view) {
		// Local elapsed time in ticks at 20 per second, e.g. 1.5 s since the view changed gives 30
		// ticks.
		double byClock = (now() - changedAt) * 20.0;
		double byWorld = client.level == null ? byClock : client.level.getGameTime() - view.startTick();
		// World time is preferred while it agrees with the local clock within 40 ticks (2 s). A
		// larger gap, for example from a start tick on another clock, uses the local count.
		double elapsed = Math.abs(byWorld - byClock) <= 40.0 ? byWorld : byClock;
		return TournamentBoutPayload.countdownDigit((long) Math.floor(elapsed));
	}

	/** Re-samples the view time when a new payload object arrives. */
	private static void observe(TournamentBoutPayload view) {
		// This is an identity check: a new payload object resamples the time even if its contents
		// are equal.
		if (view == seen)
			return;
		// START/COUNT fade in from black after a RETRY, after an END, or on first contact.
		boolean wasRetry = seen != null && seen.phase() == TournamentBoutPayload.Phase.RETRY;
		boolean first = seen == null || seen.phase() == TournamentBoutPayload.Phase.END;
		seen = view;
		changedAt = now();
		// A negative round never fades from black.
		fromBlack = (view.phase() == TournamentBoutPayload.Phase.START || view.phase() == TournamentBoutPayload.Phase.COUNT)
				&& view.round() >= 0 && (wasRetry || first);
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null)
			return;

		TournamentBoutPayload view = TournamentBoutPayload.clientView();
		observe(view);

		double t = now() - changedAt;
		float black;
		float title;
		switch (view.phase()) {
			case RETRY :
				// Fade to black with the title, both gone after BLACK_MAX seconds.
				black = t > BLACK_MAX ? 0 : (float) Math.min(1, t / FADE_OUT);
				title = t > BLACK_MAX ? 0 : black;
				break;
			case START :
			case COUNT : {
				// Coming from black: the veil clears over FADE_IN while the title holds for TITLE seconds
				// and fades over its last 0.4 seconds.
				black = fromBlack ? (float) Math.max(0, 1 - t / FADE_IN) : 0;
				// Example: at t = 1.6 s the title alpha is (1.8 - 1.6) / 0.4 = 0.5; before 1.4 s
				// it is clamped to 1.
				title = fromBlack && t < TITLE ? (float) Math.min(1, (TITLE - t) / 0.4) : 0;
				break;
			}
			default :
				return;
		}
		// The digit is drawn only in COUNT; 0 means no digit.
		int digit = view.phase() == TournamentBoutPayload.Phase.COUNT ? countdownDigit(client, view) : 0;
		if (black <= 0 && title <= 0 && digit <= 0)
			return;

		int sw = graphics.guiWidth();
		int sh = graphics.guiHeight();
		// The veil steps through eight alpha levels instead of tracking the curve smoothly.
		float stepped = (float) Math.ceil(black * 8) / 8;
		if (stepped > 0)
			graphics.fill(0, 0, sw, sh, ((int) (stepped * 255)) << 24);
		if (title > 0 && !view.title().isEmpty()) {
			Font font = client.font;
			// Titles are always shown in upper case.
			String caps = view.title().toUpperCase(Locale.ROOT);
			// The title is drawn at half a texel, e.g. 360 gui pixels high gives round(2) / 2 = 1.
			float s = Math.max(1, Math.round(sh / 180f)) / 2f;
			int alpha = Math.clamp(Math.round(title * 255), 0, 255);
			Matrix3x2fStack pose = graphics.pose();
			pose.pushMatrix();
			// The finally block pops the pose even if drawing throws, keeping the pose stack
			// balanced for later layers.
			try {
				pose.translate(sw / 2f, sh * 0.42f);
				pose.scale(s, s);
				Component line = Component.literal(caps);
				graphics.text(font, line, -font.width(line) / 2, -font.lineHeight / 2, (alpha << 24) | 0xF2ECDC, true);
			} finally {
				pose.popMatrix();
			}
		}
		if (digit > 0) {
			Font font = client.font;
			// The countdown digit is drawn oversized, centered a little below the title.
			float s = Math.max(1, Math.round(sh / 180f)) * 2.5f;
			Matrix3x2fStack pose = graphics.pose();
			pose.pushMatrix();
			try {
				pose.translate(sw / 2f, sh * 0.55f);
				pose.scale(s, s);
				Component number = Component.literal(Integer.toString(digit));
				graphics.text(font, number, -font.width(number) / 2, -font.lineHeight / 2, 0xFFF2ECDC, true);
			} finally {
				pose.popMatrix();
			}
		}
	}

}
