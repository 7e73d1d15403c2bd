/*
 * Draws the client-side heads-up display for the Lethal Overdrive ability: a sliding plate beside
 * a rail, and a full-screen vignette with rising motes. observe() compares each call's active and
 * recast state with the previous call and records millisecond timestamps for onset, revert and
 * recast availability in static fields. The render methods and public accessors then turn the ages
 * of those timestamps into slide, fade, flash and strength values. All state is static and shared,
 * so it follows one player at a time and is cleared whenever a different player object is seen.
 */
package net.mcreator.bleachcraft.client.hud;

import java.util.Arrays;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrive;
import net.mcreator.bleachcraft.client.overlay.QuincyHudColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class LethalOverdriveHud {

	private static final Identifier VIGNETTE = texture("lethal_overdrive_vignette.png");
	private static final Identifier HOT = texture("lethal_overdrive_hot.png");
	private static final int VIGNETTE_W = 640;
	private static final int VIGNETTE_H = 360;

	/**
	 * Fallback overdrive length in game ticks, used only when the ability reports no end time.
	 */
	public static final int DURATION = 600;
	/**
	 * Tick thresholds for urgency levels 1 and 2, compared against the remaining ticks.
	 */
	private static final int WARN = 200;
	private static final int URGENT = 100;
	/**
	 * RIPPLED holds SEGMENTS - 1 flags, and the ripple loop reads indices from 1 upward.
	 */
	public static final int SEGMENTS = 6;
	private static final int INSET = 5;
	// Sentinel meaning "no timestamp recorded"
	private static final long FAR = Long.MIN_VALUE / 4;

	/**
	 * Colours are RGB triples in 0..255, mixed and converted to ARGB by the helpers at the bottom.
	 */
	private static final int[] EDGE = {0x14, 0x07, 0x2E};
	private static final int[] BODY = {0x2A, 0x12, 0x58};
	private static final int[] ROOT = {0x3E, 0x1D, 0x72};
	private static final int[] MAGENTA_BASE = {0xD8, 0x3C, 0xD0};
	private static final int[] PINK_BASE = {0xFF, 0x9A, 0xEA};
	private static final int[] WHITE_HOT = {0xFF, 0xEC, 0xFB};
	private static final int[] HOT_PINK = {0xFF, 0x4A, 0x84};
	private static final int[] GREEN = {0x3C, 0xFF, 0x78};
	private static final int[] GREEN_DARK = {0x12, 0x5E, 0x30};
	private static final int[] GREEN_PALE = {0xC4, 0xFF, 0xD4};
	private static final int[] WHITE = {0xFF, 0xFF, 0xFF};
	private static final int[] METAL_LIT = {0xCE, 0xD0, 0xD8};
	private static final int[] METAL_MID = {0x96, 0x98, 0xA2};
	private static final int[] METAL_SHADE = {0x58, 0x5A, 0x64};

	/**
	 * A 7-wide, 8-tall pixel mask for the key icon: grid() paints the 'x' cells and the 'y' cells
	 * as two separate passes, so each half can take its own colour.
	 */
	private static final String[] CHEVRONS = {
			"...x...",
			"..xxx..",
			".xx.xx.",
			"xx...xx",
			"...y...",
			"..yyy..",
			".yy.yy.",
			"yy...yy"};

	private static final String KEY_RECAST = "hud.bleachcraft.lethal_overdrive.recast";
	private static final String KEY_LETHAL = "hud.bleachcraft.lethal_overdrive.lethal";
	private static final String KEY_OVERDRIVE = "hud.bleachcraft.lethal_overdrive.overdrive";

	/**
	 * Compared by reference only, to detect that the local player object has changed.
	 */
	private static Object lastPlayer;
	private static boolean wasActive;
	private static boolean wasRecast;
	private static long onsetAt = FAR;
	private static long revertAt = FAR;
	private static long domeAt = FAR;
	/**
	 * Per-segment flags recording whether that segment's ripple animation has already been
	 * triggered since the last onset.
	 */
	private static final boolean[] RIPPLED = new boolean[SEGMENTS - 1];

	private LethalOverdriveHud() {}

	/**
	 * Normalises the stored schrift id by stripping quotes, trimming and uppercasing, so a stored
	 * value like "\"d\" " still matches "D".
	 */
	public static boolean hasDeathdealing(LocalPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = player == null ? null : BleachcraftModVariables.get(player);
		if (vars == null || !vars.Schrift || vars.CurrentSchrift == null)
			return false;
		String id = vars.CurrentSchrift.replace("\"", "").trim().toUpperCase(Locale.ROOT);
		return "D".equals(id);
	}

	public static void reset() {
		lastPlayer = null;
		wasActive = false;
		wasRecast = false;
		onsetAt = FAR;
		revertAt = FAR;
		domeAt = FAR;
		Arrays.fill(RIPPLED, false);
	}

	/**
	 * Edge detector that must run before rendering for the onset, revert and recast animations to
	 * play; it compares the current state with the values stored on the previous call.
	 */
	public static void observe(LocalPlayer player) {
		long now = Util.getMillis();
		boolean active = LethalOverdrive.isActive(player);
		boolean recast = !active && LethalOverdrive.recastAvailable(player);

		// On a new player, adopt the current state without animating: timestamps stay FAR, so
		// strengths jump straight to their final values, and every ripple counts as already done.
		if (player != lastPlayer) {
			reset();
			lastPlayer = player;
			wasActive = active;
			wasRecast = recast;
			Arrays.fill(RIPPLED, true);
			return;
		}

		// If the overdrive began more than 10 ticks ago, for example when the state is first seen
		// mid-effect, onsetAt stays FAR so no intro plays, and the ripples are marked done to
		// match.
		if (active && !wasActive) {
			long start = LethalOverdrive.startTime(player);
			long gameTime = player.level().getGameTime();
			onsetAt = start >= 0 && gameTime - start > 10 ? FAR : now;
			revertAt = FAR;
			Arrays.fill(RIPPLED, onsetAt == FAR);
		}
		if (!active && wasActive) {
			revertAt = now;
		}
		if (recast && !wasRecast) {
			domeAt = now;
		}
		wasActive = active;
		wasRecast = recast;

		// Segment i ripples 80 + 70*i ms after onset: segment 1 at 150 ms, segment 4 at 360 ms,
		// each only once.
		if (!active || onsetAt == FAR)
			return;
		for (int i = 1; i < RIPPLED.length; i++) {
			if (!RIPPLED[i] && now - onsetAt >= 80 + i * 70L) {
				BattleHudAnimationState.triggerElementSlotUse(i);
				RIPPLED[i] = true;
			}
		}
	}

	/**
	 * Uses the reported end tick, or start + DURATION, or 0 when neither is known. For example,
	 * start 1000, game time 1300 and partial tick 0.5 give 1600 - 1300.5 = 299.5. The result never
	 * goes below 0.
	 */
	private static float leftTicks(LocalPlayer player, float partialTick) {
		long end = LethalOverdrive.endTime(player);
		if (end < 0) {
			long start = LethalOverdrive.startTime(player);
			end = start < 0 ? 0 : start + DURATION;
		}
		return Math.max(0F, end - (player.level().getGameTime() + partialTick));
	}

	private static int urgency(boolean active, float left) {
		if (!active)
			return 0;
		// For example, 150 ticks left gives 1 and 90 ticks left gives 2.
		return left <= URGENT ? 2 : left <= WARN ? 1 : 0;
	}

	private static boolean blinkOn(long now) {
		// Time is cut into 125 ms slices and every fourth slice is off, giving 375 ms on and 125
		// ms off.
		return (now / 125) % 4 != 3;
	}

	/**
	 * Peaks at 1 whenever the remaining ticks reach a multiple of 20 and decays to 0 over 6 ticks.
	 * For example, left = 95 gives n = 5, since = 5 and 1 - 5/6 ≈ 0.17.
	 */
	private static float thump(float left) {
		int n = (int) Math.ceil(left / 20F);
		float since = n * 20F - left;
		return 1F - clamp01(since / 6F);
	}

	/**
	 * While active, segment index fades in over 220 ms starting 80 + 70*index ms after onset.
	 * After a revert, higher indices fade first: index 4 starts at once and index 0 starts after
	 * 240 ms, each over 320 ms.
	 */
	private static float squareStrength(boolean active, long now, int index) {
		if (active) {
			return onsetAt == FAR ? 1F : clamp01((now - onsetAt - 80L - index * 70L) / 220F);
		}
		// This is computed before the FAR check; FAR is a quarter of Long.MIN_VALUE, so the
		// subtraction cannot overflow.
		long age = now - revertAt;
		if (revertAt == FAR || age > 1400)
			return 0F;
		return 1F - clamp01((age - (4 - index) * 60L) / 320F);
	}

	private static float screenStrength(boolean active, long now) {
		// Fades in over 450 ms after onset and out over 700 ms after a revert.
		if (active)
			return onsetAt == FAR ? 1F : clamp01((now - onsetAt) / 450F);
		long age = now - revertAt;
		return revertAt == FAR || age > 700 ? 0F : 1F - clamp01(age / 700F);
	}

	private static long onsetAge(long now) {
		// FAR maps to Long.MAX_VALUE, so every "age < limit" test in the render code fails when no
		// event was recorded.
		return onsetAt == FAR ? Long.MAX_VALUE : now - onsetAt;
	}

	private static long domeAge(long now) {
		return domeAt == FAR ? Long.MAX_VALUE : now - domeAt;
	}

	private static long revertAge(long now) {
		return revertAt == FAR ? Long.MAX_VALUE : now - revertAt;
	}

	/**
	 * Tints both accent colours toward the player's reiatsu colour, with mix weight 0.30 for
	 * magenta and 0.18 for pink.
	 */
	private record Palette(int[] magenta, int[] pink) {
		static Palette of(LocalPlayer player) {
			int[] reiatsu = QuincyHudColors.reiatsuRgb(player);
			return new Palette(
					LethalOverdriveHud.mix(MAGENTA_BASE, reiatsu, 0.30F),
					LethalOverdriveHud.mix(PINK_BASE, reiatsu, 0.18F));
		}
	}

	public static boolean active(LocalPlayer player) {
		return LethalOverdrive.isActive(player);
	}

	public static float left(LocalPlayer player, float partialTick) {
		return LethalOverdrive.isActive(player) ? leftTicks(player, partialTick) : 0F;
	}

	public static int urgency(LocalPlayer player, float partialTick) {
		boolean active = LethalOverdrive.isActive(player);
		return urgency(active, active ? leftTicks(player, partialTick) : 0F);
	}

	public static float circleStrength(LocalPlayer player, int index) {
		return squareStrength(LethalOverdrive.isActive(player), Util.getMillis(), index);
	}

	public static long onsetAge() {
		return onsetAge(Util.getMillis());
	}

	public static long revertAge() {
		return revertAge(Util.getMillis());
	}

	public static long domeAge() {
		return domeAge(Util.getMillis());
	}

	public static boolean blinkOnNow(long now) {
		return blinkOn(now);
	}

	public static float thumpAt(float left) {
		return thump(left);
	}

	public static int[] magenta(LocalPlayer player) {
		return Palette.of(player).magenta();
	}

	public static int[] pink(LocalPlayer player) {
		return Palette.of(player).pink();
	}

	public static void renderRailBack(GuiGraphicsExtractor g, Font font, LocalPlayer player,
			int railX, int railTop, float partialTick) {
		long now = Util.getMillis();
		boolean active = LethalOverdrive.isActive(player);
		float left = active ? leftTicks(player, partialTick) : 0F;
		int u = urgency(active, left);
		renderPlate(g, font, player, railX, railTop, active, left, u, now, Palette.of(player));
	}

	private static void renderPlate(GuiGraphicsExtractor g, Font font, LocalPlayer player,
			int railX, int railTop, boolean active, float left, int u, long now, Palette p) {
		// Modes: 0 while a recast is available, 1 while active, 2 for the first 700 ms after a
		// revert. Otherwise nothing is drawn.
		boolean recast = !active && LethalOverdrive.recastAvailable(player);
		int mode;
		float slide = 1F, alpha = 1F;
		long revert = revertAge(now);
		if (recast) {
			mode = 0;
			long dome = domeAge(now);
			// The plate slides out between 200 and 480 ms after the recast becomes available, with
			// a cubic ease-out. After 1000 ms it stays fully out.
			if (dome < 1000)
				slide = easeOut(clamp01((dome - 200) / 280F));
		} else if (active) {
			mode = 1;
		} else if (revert < 700) {
			mode = 2;
			// During a revert the plate retracts between 150 and 700 ms and fades between 250 and
			// 700 ms.
			slide = 1F - easeOut(clamp01((revert - 150) / 550F));
			alpha = 1F - clamp01((revert - 250) / 450F);
		} else {
			return;
		}
		if (slide <= 0F || alpha <= 0F)
			return;

		String recastText = Component.translatable(KEY_RECAST).getString();
		String lethalText = Component.translatable(KEY_LETHAL).getString();
		String overdriveText = Component.translatable(KEY_OVERDRIVE).getString();
		int keyW = 13;
		int plateH = 22;
		// The labels are drawn at scales 0.50 and 0.42, so the widest scaled label, rounded up,
		// sets the text column width.
		int textW = (int) Math.ceil(Math.max(
				BleachHudFont.width(font, overdriveText) * 0.50F,
				Math.max(BleachHudFont.width(font, lethalText),
						BleachHudFont.width(font, recastText)) * 0.42F));
		// Left margin 3, key box, a 4 px gap, text, and a 6 px right margin.
		int w = 3 + keyW + 4 + textW + 6;

		int rightEdge = railX + INSET - 1;
		long onset = onsetAge(now);
		// For the first 260 ms of an onset the plate shakes by up to ±2 px along a sine, with the
		// amplitude falling linearly to 0.
		int shake = mode == 1 && onset < 260
				? (int) Math.round(Math.sin(onset / 18.0) * 2.0 * (1.0 - onset / 260.0))
				: 0;
		// slide = 0 puts the plate's left edge at rightEdge, and slide = 1 puts it a full width to
		// the left.
		int x = Math.round(rightEdge - w * slide) + shake;
		int y = railTop + 24 - plateH / 2;

		// Blinking only applies at urgency 2; at lower urgency the plate stays lit.
		boolean on = u < 2 || blinkOn(now);
		float grey = mode == 2 ? 0.75F : 0F;
		int[] ground, foot, rim, rimLit, rimShade;
		if (mode == 0) {
			double wave = 0.5 + 0.5 * Math.sin(now / 420.0);
			ground = new int[] {0x0A, 0x16, 0x12};
			foot = new int[] {0x04, 0x0A, 0x08};
			rim = mix(GREEN, GREEN_DARK, 0.35F);
			rimLit = mix(GREEN_PALE, WHITE, (float) (0.30 * wave));
			rimShade = GREEN_DARK;
		} else {
			// Rim colour: hot pink during the lit half of an urgent blink, pink at warning level,
			// and magenta otherwise.
			int[] r = u == 2 && on ? HOT_PINK : u == 1 ? p.pink() : p.magenta();
			ground = greyed(EDGE, grey);
			foot = greyed(new int[] {0x06, 0x02, 0x0E}, grey);
			rim = greyed(mix(r, ROOT, 0.25F), grey);
			rimLit = greyed(mix(r, WHITE, 0.45F), grey);
			rimShade = greyed(ROOT, grey);
		}

		card(g, x, y, w, plateH, ground, foot, rim, rimLit, rimShade, alpha);
		// Two narrowing 1 px columns form a small tab on the plate's right side.
		fill(g, x + w, y + 8, 1, plateH - 16, argb(rim, alpha));
		fill(g, x + w + 1, y + 9, 1, plateH - 18, argb(rim, alpha));

		int kx = x + 3;
		int ky = y + 4;
		if (mode == 0) {
			card(g, kx, ky, keyW, plateH - 8, new int[] {0x1A, 0x1E, 0x24}, new int[] {0x0C, 0x0E, 0x12},
					METAL_MID, METAL_LIT, METAL_SHADE, alpha);
			float kk = 0.55F;
			String key = "R";
			BleachHudFont.draw(g, font, key,
					Math.round(kx + keyW / 2F - BleachHudFont.width(font, key) * kk / 2F),
					ky + 3 + 2F * kk, kk, argb(WHITE, alpha));
		} else {
			card(g, kx, ky, keyW, plateH - 8,
					greyed(BODY, grey), greyed(EDGE, grey),
					greyed(p.magenta(), grey), greyed(p.pink(), grey),
					greyed(ROOT, grey), alpha);
			// ph cycles 0, 1, 2 every 160 ms, lighting the upper chevron, then the lower one, then
			// neither.
			long ph = (now / 160) % 3;
			int hi = argb(greyed(WHITE_HOT, grey), alpha);
			int lo = argb(greyed(mix(p.magenta(), p.pink(), 0.4F), grey), alpha);
			grid(g, CHEVRONS, kx + 3, ky + 3, 'x', ph == 0 ? hi : lo);
			grid(g, CHEVRONS, kx + 3, ky + 3, 'y', ph == 1 ? hi : lo);
		}

		int tx = kx + keyW + 4;
		String top = mode == 0 ? recastText : lethalText;
		int[] topColour = mode == 0 ? GREEN_PALE : greyed(u == 2 && on ? HOT_PINK : p.pink(), grey);
		int[] mainColour = greyed(u == 2 && !on ? mix(WHITE_HOT, HOT_PINK, 0.5F) : WHITE, grey);
		BleachHudFont.draw(g, font, top, tx, y + 4 + 0.84F, 0.42F, argb(topColour, alpha));
		BleachHudFont.draw(g, font, overdriveText, tx, y + 11 + 1F, 0.50F, argb(mainColour, alpha));

		// A glint streak crosses from -12 to w + 12 every 2200 ms, slanting 0.6 px per row, and is
		// clipped to the plate interior.
		double gx = (now % 2200) / 2200.0 * (w + 24) - 12;
		for (int yy = 2; yy < plateH - 2; yy++) {
			int xx = (int) Math.round(gx + (plateH - yy) * 0.6);
			if (xx > 1 && xx < w - 3)
				fill(g, x + xx, y + yy, 2, 1, argb(WHITE, 0.14F * alpha));
		}
		// A white flash fades over the first 300 ms of an onset, or between 300 and 700 ms after a
		// recast becomes available.
		float flash = mode == 1 && onset < 300
				? 1F - onset / 300F
				: mode == 0 && domeAge(now) < 700
						? 1F - clamp01((domeAge(now) - 300) / 400F)
						: 0F;
		if (flash > 0F)
			fill(g, x + 2, y + 2, w - 4, plateH - 4, argb(WHITE, 0.55F * flash * alpha));
	}

	/**
	 * True only for slot 0, and only while the ability is inactive with a recast available.
	 */
	public static boolean holdsCooldown(LocalPlayer player, int index) {
		return index == 0 && !LethalOverdrive.isActive(player)
				&& LethalOverdrive.recastAvailable(player);
	}

	public static int keyColor(LocalPlayer player, int index) {
		if (holdsCooldown(player, index))
			return 0xFFECFFF0;
		// Slots tint pink while their segment strength is above zero, including during the revert
		// fade.
		return squareStrength(LethalOverdrive.isActive(player), Util.getMillis(), index) > 0F
				? 0xFFFFD6F6
				: 0xFFFFFFFF;
	}

	public static void renderScreen(GuiGraphicsExtractor g, LocalPlayer player, int width, int height,
			float partialTick) {
		long now = Util.getMillis();
		boolean active = LethalOverdrive.isActive(player);
		float s = screenStrength(active, now);
		if (s <= 0F)
			return;
		Palette p = Palette.of(player);

		double breath = 0.5 + 0.5 * Math.sin(now / 700.0);
		long onset = onsetAge(now);
		// The vignette is boosted by up to 1.5x at onset, decaying over 500 ms; the alpha is
		// capped at 1.
		float over = onset < 500 ? 1F + 0.50F * (1F - onset / 500F) : 1F;
		g.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE, 0, 0, 0, 0,
				width, height, VIGNETTE_W, VIGNETTE_H, VIGNETTE_W, VIGNETTE_H,
				argb(WHITE, Math.min(1F, s * (float) (0.86 + 0.14 * breath) * over)));

		if (active) {
			float left = leftTicks(player, partialTick);
			// The pulsing hot overlay appears only at urgency 2, in step with thump().
			if (urgency(true, left) == 2) {
				float beat = thump(left);
				if (beat > 0F)
					g.blit(RenderPipelines.GUI_TEXTURED, HOT, 0, 0, 0, 0,
							width, height, VIGNETTE_W, VIGNETTE_H, VIGNETTE_W, VIGNETTE_H,
							argb(WHITE, beat * s));
			}
		}

		if (onset < 280)
			fill(g, 0, 0, width, height, argb(p.magenta(), 0.12F * (1F - onset / 280F)));

		// Time is quantised to 85 ms steps, so the 30 motes move in steps. Each mote has a 1600 to
		// 3000 ms life and its own phase offset. The cycle count cyc reseeds its x position, which
		// stays in the right half of the screen, and its rise of 40 to 130 px.
		long stepNow = (now / 85) * 85;
		for (int k = 0; k < 30; k++) {
			double life = 1600 + 1400 * hash(k, 21);
			double t0 = (stepNow + hash(k, 22) * life) / life;
			long cyc = (long) Math.floor(t0);
			double t = t0 - cyc;
			double x0 = width * (0.5 + 0.5 * Math.sqrt(hash(cyc, k)));
			int x = (int) Math.round(x0 + Math.sin(t * 4 + k) * 3);
			int y = (int) Math.round(height + 2 - t * (40 + 90 * hash(k, cyc + 3)));
			// Colour darkens as the mote ages: pink, then magenta, then ROOT, while the alpha
			// falls linearly.
			int[] c = t < 0.3 ? p.pink() : t < 0.7 ? p.magenta() : ROOT;
			fill(g, x, y, 1, 1, argb(c, (float) (1 - t) * s * 0.9F));
			if (hash(k, cyc + 7) > 0.6)
				fill(g, x, y + 1, 1, 1, argb(ROOT, (float) (1 - t) * s * 0.6F));
		}
	}

	/**
	 * Draws a frame with cut corners: a dark outline, a lit top edge, a left rim, and shaded right
	 * and bottom edges. The interior is dithered between ground and foot colours and merged into
	 * horizontal runs so each run costs one fill.
	 */
	private static void card(GuiGraphicsExtractor g, int x, int y, int w, int h, int[] ground,
			int[] foot, int[] rim, int[] rimLit, int[] rimShade, float alpha) {
		int shadow = argb(new int[] {0x04, 0x02, 0x08}, 0.92F * alpha);
		fill(g, x + 2, y, w - 4, 1, shadow);
		fill(g, x + 2, y + h - 1, w - 4, 1, shadow);
		fill(g, x, y + 2, 1, h - 4, shadow);
		fill(g, x + w - 1, y + 2, 1, h - 4, shadow);
		fill(g, x + 1, y + 1, 1, 1, shadow);
		fill(g, x + w - 2, y + 1, 1, 1, shadow);
		fill(g, x + 1, y + h - 2, 1, 1, shadow);
		fill(g, x + w - 2, y + h - 2, 1, 1, shadow);
		fill(g, x + 2, y + 1, w - 4, 1, argb(rimLit, alpha));
		fill(g, x + 1, y + 2, 1, h - 4, argb(rim, alpha));
		fill(g, x + w - 2, y + 2, 1, h - 4, argb(rimShade, alpha));
		fill(g, x + 2, y + h - 2, w - 4, 1, argb(rimShade, alpha));

		int groundC = argb(ground, 0.94F * alpha), footC = argb(foot, 0.94F * alpha);
		for (int yy = 2; yy < h - 2; yy++) {
			// t rises from 0 at the top interior row to about 1 at the bottom, so foot pixels
			// become more common lower down, up to 85%.
			double t = (yy - 2.0) / Math.max(1, h - 5);
			int runStart = 2, runColor = 0;
			for (int xx = 2; xx <= w - 2; xx++) {
				// The colour 0 at the last column forces the pending run to be flushed before the
				// row ends.
				int color = xx == w - 2 ? 0
						: threshold(x + xx, y + yy) < t * 0.85 ? footC : groundC;
				if (color != runColor) {
					if (runColor != 0)
						fill(g, x + runStart, y + yy, xx - runStart, 1, runColor);
					runStart = xx;
					runColor = color;
				}
			}
		}
	}

	private static void grid(GuiGraphicsExtractor g, String[] rows, int x, int y, char key, int color) {
		for (int r = 0; r < rows.length; r++) {
			String row = rows[r];
			for (int c = 0; c < row.length(); c++)
				if (row.charAt(c) == key)
					fill(g, x + c, y + r, 1, 1, color);
		}
	}

	private static void fill(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
		// Skips empty rectangles and fully transparent colours.
		if (w <= 0 || h <= 0 || (color >>> 24) == 0)
			return;
		g.fill(x, y, x + w, y + h, color);
	}

	private static int[] greyed(int[] c, float t) {
		// Blends toward a fixed grey; t <= 0 returns the same array unchanged.
		return t <= 0F ? c : mix(c, new int[] {0x60, 0x5C, 0x68}, t);
	}

	private static int[] mix(int[] a, int[] b, float t) {
		return ExplodeAmmoHud.mix(a, b, t);
	}

	private static int argb(int[] rgb, float alpha) {
		// Clamps alpha to 0..1 before delegating.
		return ExplodeAmmoHud.argb(rgb, Math.max(0F, Math.min(1F, alpha)));
	}

	private static float clamp01(float t) {
		return t < 0F ? 0F : Math.min(1F, t);
	}

	private static double clamp01(double t) {
		return t < 0 ? 0 : Math.min(1.0, t);
	}

	/**
	 * Cubic ease-out: t = 0.5 gives 1 - 0.125 = 0.875.
	 */
	private static float easeOut(double t) {
		double c = clamp01(t);
		return (float) (1 - Math.pow(1 - c, 3.0));
	}

	/**
	 * Returns the fractional part of a scaled sine, a repeatable pseudo-random value in [0, 1) for
	 * each coordinate pair.
	 */
	private static double threshold(double x, double y) {
		double v = Math.sin(x * 12.9898 + y * 78.233) * 43758.5453;
		return v - Math.floor(v);
	}

	private static double hash(double a, double b) {
		// Offsets and scales both inputs so that mote indices and cycle counts seed different
		// values than pixel coordinates do.
		return threshold(a * 1.731 + 0.37, b * 2.113 + 0.91);
	}

	private static Identifier texture(String name) {
		return Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/battle_hud/" + name);
	}
}
