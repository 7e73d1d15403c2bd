/*
 * Shows a client-side dimension wheel built from a TravelSelectorOpenPayload and sends exactly one
 * TravelChoicePayload back with the chosen dimension id, or an empty id for no travel. Keys, mouse
 * movement and clicks move a single selected index through select(), and choose() either shakes a
 * locked entry or records the choice. Rendering works in window pixels: it draws a dim, the wheel
 * and labelled bands as cached software canvases through TravelTextures, then a footer of key
 * hints. A choice starts a timer that darkens the screen in steps and closes it 0.42 seconds
 * later, while every exit path routes through answer(), whose flag stops a second send.
 */
package net.mcreator.bleachcraft.client.travel;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.network.TravelChoicePayload;
import net.mcreator.bleachcraft.network.TravelSelectorOpenPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;

/**
 * The dimension-travel selector: the dimension wheel drawn by {@link TravelPie}, plus the
 * full-screen dim, the labelled lines and the footer hint bar. No panels or frames: it sits
 * over the world.
 */
public final class TravelSelectorScreen extends Screen {
	/**
	 * Fixed at class load so now() yields small second counts that keep double precision.
	 */
	private static final long EPOCH = System.nanoTime();

	/**
	 * Texel offset from a glyph cell's top to its cap top, and the cap height; both are multiplied
	 * by the text texel size.
	 */
	private static final int CAP_TOP = 2;
	private static final int CAP_H = 10;

	/**
	 * Seconds after a choice before the screen closes itself; it also scales the closing veil.
	 */
	private static final double CHOSEN_CLOSE = 0.42;
	/**
	 * Seconds a locked segment shakes after an attempt to choose it.
	 */
	private static final double SHAKE_TIME = 0.36;

	/**
	 * Opaque id from the open payload, echoed back unchanged in every TravelChoicePayload.
	 */
	private final int token;
	private final int portal;
	private final List<TravelPie.Segment> segments = new ArrayList<>();
	private final TravelTextures textures = new TravelTextures("selector");
	/**
	 * Start time for the opening rise and fade in extractRenderState.
	 */
	private final double openedAt = now();

	private int selected;
	private boolean answered;
	/**
	 * Time of a confirmed choice, or -1 while none; once set, select() and choose() ignore input.
	 */
	private double chosenAt = -1;

	private double shakeAt = -1;
	/**
	 * Index of the segment shaking, or -1 for none; shakeAt holds when it began.
	 */
	private int shaken = -1;

	/**
	 * Wheel centre in window pixels, refreshed each frame; mouse hit tests use the last frame's
	 * values, and the initial 0 and 1 until the first frame.
	 */
	private int cx, cy;
	private int wheelTexel = 1;

	public TravelSelectorScreen(TravelSelectorOpenPayload payload) {
		super(Component.translatableWithFallback("gui.bleachcraft.travel.title", "Travel"));
		this.token = payload.token();
		// Clamped into 0..2, so 5 becomes 2 and -1 becomes 0.
		this.portal = Math.max(0, Math.min(2, payload.portal()));
		for (TravelSelectorOpenPayload.Segment s : payload.segments()) {
			TravelPie.Seg seg = TravelPie.Seg.byId(s.id());
			// Unknown segment ids are dropped, so a list index can differ from the payload's
			// position.
			if (seg == null)
				continue;
			// Wire state 2 is the current dimension, 1 is locked, and any other value counts as
			// open.
			TravelPie.State state =
					switch (s.state()) {
						case 2 -> TravelPie.State.HERE;
						case 1 -> TravelPie.State.LOCKED;
						default -> TravelPie.State.OPEN;
					};
			// An empty need key gives no requirement text; otherwise the key is translated with
			// needText as the fallback.
			String need =
					s.needKey().isEmpty()
							? ""
							: Component.translatableWithFallback(s.needKey(), s.needText()).getString();
			segments.add(new TravelPie.Segment(seg, state, need));
		}
		// The initial selection is the first open segment, else the first that is not HERE; if
		// every segment is HERE, or there are none, it falls back to 0, which choose() will not
		// send.
		int first = -1;
		for (int i = 0; i < segments.size(); i++) {
			if (segments.get(i).state() == TravelPie.State.OPEN) {
				first = i;
				break;
			}
		}
		if (first < 0) {
			for (int i = 0; i < segments.size(); i++) {
				if (segments.get(i).state() != TravelPie.State.HERE) {
					first = i;
					break;
				}
			}
		}
		selected = Math.max(0, first);
	}

	private static double now() {
		return (System.nanoTime() - EPOCH) / 1_000_000_000.0;
	}

	public int token() {
		return token;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	protected void init() {
		CharacterSelectType.invalidateAdvances();
	}

	@Override
	public void removed() {
		// Releases the registered dynamic textures, then reports no travel if nothing was chosen,
		// so a screen replaced by another one still answers.
		textures.close();
		answer("");
		super.removed();
	}

	// ---- answer -------------------------------------------------------------------------------

	@Override
	public void onClose() {
		answer("");
		super.onClose();
	}

	/** Sends the choice to the server once; an empty dimension means no travel. */
	private void answer(String dimension) {
		// Every exit path calls this, and removed() runs after cancel() or a choice, so the flag
		// keeps it to one packet.
		if (answered)
			return;
		answered = true;
		if (Minecraft.getInstance().getConnection() != null) {
			ClientPacketDistributor.sendToServer(new TravelChoicePayload(token, dimension));
		}
	}

	// ---- sound --------------------------------------------------------------------------------

	private static void sound(float pitch, float volume) {
		Minecraft.getInstance()
				.getSoundManager()
				.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, volume));
	}

	// ---- navigation ---------------------------------------------------------------------------

	private void select(int i) {
		// Out-of-range indices, the current selection and any input after a choice are ignored;
		// HERE segments cannot be selected.
		if (chosenAt >= 0 || i < 0 || i >= segments.size() || i == selected)
			return;
		if (segments.get(i).state() == TravelPie.State.HERE)
			return;
		selected = i;
		sound(1.6f, 0.25f);
	}

	private void choose() {
		if (chosenAt >= 0 || selected < 0 || selected >= segments.size())
			return;
		TravelPie.Segment s = segments.get(selected);
		// A locked choice does not answer; it starts the shake and plays a low click.
		if (s.state() == TravelPie.State.LOCKED) {
			shaken = selected;
			shakeAt = now();
			sound(0.6f, 0.4f);
			return;
		}
		if (s.state() != TravelPie.State.OPEN)
			return;
		chosenAt = now();
		sound(1.15f, 0.4f);
		answer(s.seg().id);
	}

	private void cancel() {
		answer("");
		// Closing through setScreen triggers removed(), whose answer call is then a no-op.
		Minecraft.getInstance().gui.setScreen(null);
	}

	// ---- input --------------------------------------------------------------------------------

	@Override
	public boolean keyPressed(KeyEvent event) {
		switch (event.key()) {
			// The segment index for each direction comes from TravelPie.direction, and the result
			// goes through select()'s checks.
			case org.lwjgl.glfw.GLFW.GLFW_KEY_W, org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> select(TravelPie.direction(0, -1));
			case org.lwjgl.glfw.GLFW.GLFW_KEY_D, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> select(TravelPie.direction(1, 0));
			case org.lwjgl.glfw.GLFW.GLFW_KEY_S, org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> select(TravelPie.direction(0, 1));
			case org.lwjgl.glfw.GLFW.GLFW_KEY_A, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> select(TravelPie.direction(-1, 0));
			case org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE, org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER ->
					choose();
			case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> cancel();
			default -> {
				return super.keyPressed(event);
			}
		}
		// Handled keys return true so the base screen does not act on them as well.
		return true;
	}

	/**
	 * Maps a GUI-space point into wheel texels and returns the segment under it, or a negative
	 * value when there is none.
	 */
	private int segmentAtGui(double guiX, double guiY) {
		// GUI coordinates times the GUI scale give window pixels; subtracting the centre and
		// dividing by wheelTexel gives texel offsets from the wheel centre.
		double gui = Minecraft.getInstance().getWindow().getGuiScale();
		return TravelPie.segmentAt((guiX * gui - cx) / wheelTexel, (guiY * gui - cy) / wheelTexel);
	}

	@Override
	public void mouseMoved(double x, double y) {
		int i = segmentAtGui(x, y);
		if (i >= 0)
			select(i);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Button 1 is the right mouse button, which cancels like Escape.
		if (event.button() == 1) {
			cancel();
			return true;
		}
		int i = segmentAtGui(event.x(), event.y());
		// A click first moves the selection to the segment under the cursor and then confirms it.
		if (i >= 0 && i < segments.size() && segments.get(i).state() != TravelPie.State.HERE) {
			select(i);
			choose();
		}
		return true;
	}

	// ---- rendering ----------------------------------------------------------------------------

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// No background: the wheel is drawn straight over the world.
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
		Minecraft mc = Minecraft.getInstance();
		double t = now();
		// Once a choice is 0.42 seconds old, the next frame closes the screen instead of drawing.
		if (chosenAt >= 0 && t - chosenAt > CHOSEN_CLOSE) {
			mc.gui.setScreen(null);
			return;
		}

		Window window = mc.getWindow();
		float gui = window.getGuiScale();
		int W = window.getWidth(), H = window.getHeight();
		// Pixel sizes for three tiers that scale with window height; at 1080 pixels they are 3, 2
		// and 1, and never below 1.
		int t1 = Math.max(1, Math.round(H / 360f));
		int t2 = Math.max(1, Math.round(H / 540f));
		int t3 = Math.max(1, Math.round(H / 1080f));

		// The wheel takes at most two thirds of the window height, so the bands and lines
		// stay on screen.
		wheelTexel = Math.max(1, Math.min(t1, (int) Math.floor(H * 0.66 / 236.0)));
		// The wheel is offset by 118 texels each way, half the 236-texel span used in the size
		// limit, so it sits centred on this point.
		cx = W / 2;
		cy = Math.round(H * 0.5f);
		Font font = mc.font;
		double age = t - openedAt;
		// The first 0.18 seconds drop the content from 8, then 4, then 1 large texel lower down to
		// 0, at half opacity for the first 0.06 seconds.
		int rise = (age < 0.06 ? 8 : age < 0.12 ? 4 : age < 0.18 ? 1 : 0) * t1;
		float alpha = age < 0.06 ? 0.5f : 1.0f; // opacity-only fade-in

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Undoes the GUI scale so all following coordinates are window pixels.
			pose.scale(1f / gui, 1f / gui); // window pixels

			// full-screen dim
			graphics.fill(0, 0, W, H, 0x8C06070A);

			// The elapsed fraction picks one of six offsets; 0.2 seconds in gives
			// floor(0.2/0.36*6) = 3, an offset of -1.
			int shake = shaken >= 0 && t - shakeAt < SHAKE_TIME
					? new int[]{2, -2, 2, -1, 1, 0}[(int) Math.floor((t - shakeAt) / SHAKE_TIME * 6)]
					: 0;

			// ---- the wheel -------------------------------------------
			// Snapped to 8 fps so a running wave never re-uploads the wheel texture per
			// frame.
			String key = selected + "|" + (int) Math.floor(t * 8) + "|" + shake;
			// A copy for the paint lambda, which repaints only when the key above changes.
			int sel = selected;
			textures.draw(
					graphics,
					"wheel",
					key,
					() -> TravelPie.paintWheel(segments, sel, shake, t, TravelTextures::emblem),
					cx - 118.0f * wheelTexel,
					cy - 118.0f * wheelTexel + rise,
					wheelTexel,
					alpha);

			// ---- the four lines --------------------------------------------------
			for (int i = 0; i < segments.size() && i < 4; i++) {
				TravelPie.Segment s = segments.get(i);
				boolean isSel = i == selected && s.state() != TravelPie.State.HERE;
				double a = TravelPie.ANGLE[i];
				double rr = (102 + (isSel ? 4 : 0)) * wheelTexel;
				double ax = cx + Math.cos(a) * rr;
				double ay = cy + rise + Math.sin(a) * rr;

				String name =
						Component
								.translatableWithFallback(
										"dimension.bleachcraft." + s.seg().id, defaultName(s.seg()))
								.getString()
								.toUpperCase(Locale.ROOT);
				int nameRgb = isSel ? 0xEEF1F5 : s.state() == TravelPie.State.LOCKED ? 0x8B93A0 : 0xB7BEC9;
				String sub =
						s.state() == TravelPie.State.LOCKED
								? s.need().toUpperCase(Locale.ROOT)
								: s.state() == TravelPie.State.HERE
										? Component.translatableWithFallback(
														"gui.bleachcraft.travel.here", "YOU ARE HERE")
												.getString()
										: "";
				int subRgb = s.state() == TravelPie.State.LOCKED ? 0xE83E34 : 0x809CFF;

				int nameW = CharacterSelectType.width(font, name, t2, CAP_TOP * t2);
				int subW = sub.isEmpty() ? 0 : CharacterSelectType.width(font, sub, t3, CAP_TOP * t3);
				int widest = Math.max(nameW, subW);
				// The name's cap height plus, when there is a subtitle, a gap and its cap height;
				// with t2 = 2 and t3 = 1 that is 20 + 5 + 10 = 35.
				float total = CAP_H * t2 + (sub.isEmpty() ? 0 : 5 * t3 + CAP_H * t3);

				final double x0; // text centre
				final double y0;
				// Segment 0's text block ends at its anchor, segment 2's starts there, and
				// segments 1 and 3 are centred vertically, extending right or left of the anchor.
				if (i == 0) {
					x0 = ax;
					y0 = ay - total;
				}
				else if (i == 2) {
					x0 = ax;
					y0 = ay;
				}
				else {
					x0 = i == 1 ? ax + widest / 2.0 : ax - widest / 2.0;
					y0 = ay - total / 2.0;
				}

				// Band size in large-texel cells, padding the text by 14 medium texels per side;
				// the key is the size, so it repaints only when the text size changes.
				int bc = (int) Math.ceil((widest + 28.0 * t2) / t1);
				int br = (int) Math.ceil((total + 14.0 * t2) / t1);
				textures.draw(
						graphics,
						"band" + i,
						bc + "x" + br,
						() -> TravelPie.band(bc, br, 0xBE),
						(float) (x0 - bc * t1 / 2.0),
						(float) (y0 + total / 2.0 - br * t1 / 2.0),
						t1,
						alpha);

				text(graphics, font, name, (float) x0, (float) y0, t2, 2, nameRgb, true, 0, alpha);
				if (!sub.isEmpty()) {
					text(
							graphics,
							font,
							sub,
							(float) x0,
							(float) (y0 + CAP_H * t2 + 5 * t3),
							t3,
							2,
							subRgb,
							true,
							0,
							alpha);
				}
				if (isSel) {
					// A marker left of the selected name, centred on its cap height.
					diamond(graphics, (int) Math.round(x0 - widest / 2.0 - 8 * t2), (int) Math.round(y0 + CAP_H * t2 / 2.0), 2
							* t2, 0x2B52F0, alpha);
				}
			}

			// ---- the footer hint bar, right-aligned -------
			int fy = Math.round(H * 0.94f);
			String[][] keys = new String[][]{{"W", "A", "S", "D"}, {"ENTER"}, {"ESC"}};
			String[] labels = new String[]{
					Component.translatableWithFallback("gui.bleachcraft.travel.key.select", "Select").getString(),
					Component.translatableWithFallback("gui.bleachcraft.travel.key.travel", "Travel").getString(),
					Component.translatableWithFallback("gui.bleachcraft.travel.key.back", "Back").getString()
			};
			// The footer is laid out right to left from a 3% inset: for each group the label comes
			// first, then its key caps with 4-texel gaps, then a 14-texel gap before the next
			// group.
			int x = W - Math.round(W * 0.03f);
			for (int k = labels.length - 1; k >= 0; k--) {
				String label = labels[k].toUpperCase(Locale.ROOT);
				x -= CharacterSelectType.width(font, label, t2, CAP_TOP * t2);
				text(graphics, font, label, x, fy - CAP_H * t2 / 2.0f, t2, 2, 0xEEF1F5, false, -1, alpha);
				for (int j = keys[k].length - 1; j >= 0; j--) {
					int kw = keyCapWidth(font, keys[k][j], t2, t3);
					x -= kw + 4 * t2;
					keyCap(graphics, font, keys[k][j], x, fy, t2, t3, alpha);
				}
				x -= 14 * t2;
			}

			// ---- the closing veil -------------------
			if (chosenAt >= 0) {
				// The veil starts at 30% of the close time and rises in quarter steps; 0.25
				// seconds in gives k = 0.595, ceil(0.421*4)/4 = 0.5, so alpha is 128.
				double k = (t - chosenAt) / CHOSEN_CLOSE;
				if (k > 0.30) {
					// Held to quarter steps: each step is a single flat fill over the whole
					// window.
					int a = (int) Math.round(Math.ceil(clamp((k - 0.30) / 0.70) * 4) / 4.0 * 255);
					graphics.fill(0, 0, W, H, a << 24 | 0x06070A);
				}
			}
		} finally {
			pose.popMatrix();
		}
	}

	private static double clamp(double v) {
		return v < 0.0 ? 0.0 : Math.min(v, 1.0);
	}

	// ---- chrome helpers -----------------------------------------------------------------------

	/** Fallback names for a missing client lang entry. */
	static String defaultName(TravelPie.Seg seg) {
		return switch (seg) {
			case OVERWORLD -> "Overworld";
			case SOUL_SOCIETY -> "Soul Society";
			case HUECO_MUNDO -> "Hueco Mundo";
			case SILBERN -> "Silbern";
		};
	}

	/**
	 * Draws {@code s} with its cap top at {@code capTop}, centred on {@code x} when
	 * {@code align} is 0, and returns its right edge.
	 */
	static int text(
			GuiGraphicsExtractor graphics,
			Font font,
			String s,
			float x,
			float capTop,
			int texel,
			int track,
			int rgb,
			boolean shadow,
			int align,
			float alpha) {
		// The alpha is clamped to 0..1 before it goes into the top byte, so values outside that
		// range cannot wrap into the colour.
		int w = CharacterSelectType.width(font, s, texel, track * texel);
		float x0 = align == 0 ? x - w / 2.0f : x;
		// Converts the cap-top position into the glyph cell top passed to
		// CharacterSelectType.draw.
		float top = capTop - CAP_TOP * texel;
		int a = Math.round(Math.max(0.0f, Math.min(1.0f, alpha)) * 255f) << 24;
		if (shadow) {
			// The drop shadow sits one texel down-right.
			CharacterSelectType.draw(
					graphics,
					font,
					s,
					Math.round(x0 + texel),
					Math.round(top + texel),
					texel,
					track * texel,
					a | 0x06070A);
		}
		CharacterSelectType.draw(graphics, font, s, Math.round(x0), Math.round(top), texel, track * texel, a | rgb);
		return Math.round(x0 + w);
	}

	/** KeyCap, flat form. */
	static int keyCapWidth(Font font, String key, int t2, int t3) {
		// The width is at least the cap height, so a single letter gives a square cap.
		return Math.max(14 * t2, CharacterSelectType.width(font, key, t3, t3) + 6 * t2);
	}

	static void keyCap(GuiGraphicsExtractor g, Font font, String key, int x, int cy, int t2, int t3, float alpha) {
		int w = keyCapWidth(font, key, t2, t3), h = 14 * t2, top = cy - h / 2;
		// The ring is drawn at 70% of the given opacity, as four fills one texel thick.
		int frame = Math.round(0.7f * alpha * 255f) << 24 | 0xEEF1F5;
		g.fill(x, top, x + w, top + t2, frame); // ring
		g.fill(x, top + h - t2, x + w, top + h, frame);
		g.fill(x, top + t2, x + t2, top + h - t2, frame);
		g.fill(x + w - t2, top + t2, x + w, top + h - t2, frame);
		text(g, font, key, x + w / 2.0f, cy - CAP_H * t3 / 2.0f, t3, 1, 0xEEF1F5, false, 0, alpha);
	}

	/** Filled diamond of radius r around (cx, cy). */
	static void diamond(GuiGraphicsExtractor g, int cx, int cy, int r, int rgb, float alpha) {
		int c = Math.round(alpha * 255f) << 24 | rgb;
		// Each row is 2*(r-|dy|)+1 pixels wide, so r = 2 gives rows of 1, 3, 5, 3 and 1.
		for (int dy = -r; dy <= r; dy++) {
			int h = r - Math.abs(dy);
			g.fill(cx - h, cy + dy, cx + h + 1, cy + dy + 1, c);
		}
	}
}
