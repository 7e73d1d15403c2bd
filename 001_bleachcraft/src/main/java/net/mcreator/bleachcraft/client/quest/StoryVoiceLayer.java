package net.mcreator.bleachcraft.client.quest;

import java.util.Locale;

import net.mcreator.bleachcraft.client.menu.QuestUiPaint;
import net.mcreator.bleachcraft.story.oasis.StoryVoicePayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;

/** the scrambled story voice — a phrase shown as glyph noise that
 * resolves clean for a moment when flagged clear, then fades out.
 * 12 steps per second glyph flicker, occasional horizontal tear,
 * stepped fade in and out. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class StoryVoiceLayer {
	private StoryVoiceLayer() {}

	private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "story_voice");
	private static final String NOISE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#%?!/";
	private static final double CLARITY = 0.30;

	@SubscribeEvent
	public static void register(RegisterGuiLayersEvent event) {
		// drawn below the vanilla chat layer
		event.registerBelow(VanillaGuiLayers.CHAT, LAYER, StoryVoiceLayer::render);
	}

	/** deterministic UNORM24 hash (pow2 divide exact) */
	static double hash(int x, int step, int seed) {
		// Large odd multipliers spread neighbouring glyph indices, steps and seeds apart before
		// mixing.
		long h = (long) x * 374761393L + (long) step * 668265263L + (long) seed * 2246822519L;
		h = (h ^ (h >>> 13)) * 1274126177L;
		h ^= h >>> 16;
		// The low 24 bits over 2^24 give a value in [0, 1) with exact division, so the same inputs
		// always give the same value.
		return (h & 0xFFFFFF) / 16777216.0;
	}

	/** glyph noise; each glyph stays readable with chance = clarity */
	static String scramble(String phrase, int step, int seed, double clarity) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < phrase.length(); i++) {
			char c = phrase.charAt(i);
			// Spaces are never scrambled, so word breaks stay in place through the noise.
			if (c == ' ') {
				out.append(' ');
				continue;
			}
			// The seed + 7 draw is independent of the readability draw; floor of a value below 1
			// times the length keeps the index inside NOISE.
			out.append(hash(i, step, seed) < clarity ? c
					: NOISE.charAt((int) Math.floor(hash(i, step, seed + 7) * NOISE.length())));
		}
		return out.toString();
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft minecraft = Minecraft.getInstance();
		StoryVoicePayload view = StoryVoicePayload.clientView();
		// Nothing draws without a voice, a player, or with a screen open or the HUD hidden.
		if (view == null || minecraft.player == null || minecraft.gui.screen() != null || minecraft.gui.hud.isHidden())
			return;
		// At least one tick, so a zero duration still gives a 0.05s window rather than dividing
		// into nothing.
		double length = Math.max(1, view.durationTicks()) / 20.0;
		double t = (System.nanoTime() - StoryVoicePayload.clientAt()) / 1.0e9;
		if (t < 0 || t > length)
			return;
		// stepped exposure: three levels in over 0.12s, three levels out
		// over the last 0.4s
		double fadeAt = length - 0.4;
		// Ceiling into thirds gives the stepped look; for example t = 0.05 gives ceil(1.25)/3 =
		// 2/3.
		float env = t < 0.12
				? (float) Math.ceil(t / 0.12 * 3.0) / 3.0f
				: t > fadeAt ? (float) Math.max(0.0, Math.ceil((1.0 - (t - fadeAt) / 0.4) * 3.0) / 3.0)
						: 1.0f;
		if (env <= 0)
			return;
		int step = (int) Math.floor(t * 12.0); // 12 glyph steps per second
		// The clean window is fixed at 0.5s to 1.3s, so a voice shorter than 0.5s never resolves.
		boolean clear = view.clear() && t >= 0.5
				&& t < 1.3;
		String shown = scramble(view.phrase(), step, view.seed(), clear ? 1.0 : CLARITY).toUpperCase(Locale.ROOT);

		QuestUiPaint.Metrics metrics = QuestUiPaint.metrics();
		Font font = minecraft.font;
		// integer pixel unit scaled from the window height; text at three units
		int unit = Math.max(1, Math.round(metrics.height() / 540.0f));
		int textScale = 3 * unit;
		// Width is measured on the real phrase, not the scrambled one, so centring does not jitter
		// as glyphs change.
		int w = QuestUiPaint.upWidth(font, view.phrase().toUpperCase(Locale.ROOT), textScale, 1.0f);
		float x = Math.round((metrics.width() - w) / 2.0f); // snap once: layers keep relative parity
		float y = Math.round(metrics.height() * 0.42f - 10 * textScale / 2.0f);
		// About 22% of steps tear, shifting by up to 9 units either way; the tear stays fixed for
		// one step.
		float tear = hash(step, 3, view.seed()) < 0.22 ? Math.round((hash(step, 5, view.seed()) - 0.5) * 18.0 * unit) : 0;
		Matrix3x2fStack pose = graphics.pose();
		// The finally block keeps the pose stack balanced even if drawing throws.
		pose.pushMatrix();
		try {
			// undo the gui scale so drawing happens in physical pixels
			pose.scale(1.0f / metrics.guiScale(), 1.0f / metrics.guiScale());
			// three layers: dark shadow, offset tint, then the lit phrase
			QuestUiPaint.up(graphics, font, shown, x + tear + unit, y + unit, textScale, 0x06070A, 1.0f, 0.90f * env);
			QuestUiPaint.up(graphics, font, shown, x + tear - (3 * unit), y, textScale, 0x7D8FD6, 1.0f, 0.55f * env);
			QuestUiPaint.up(graphics, font, shown, x + tear, y, textScale, 0xEEF1F5, 1.0f, 0.92f * env);
		} finally {
			pose.popMatrix();
		}
	}
}
