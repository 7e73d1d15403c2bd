package net.mcreator.bleachcraft.client.menu;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.ArrancarHollowHoleCatalog;
import net.mcreator.bleachcraft.ArrancarMaskCatalog;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.customization.CachedTilePictureInPicture;
import net.mcreator.bleachcraft.client.customization.CustomizationPalette;
import net.mcreator.bleachcraft.client.customization.CustomizationSections;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationDraft;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationSession;
import net.mcreator.bleachcraft.customization.HumanoidAppearanceCatalog;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.inventory.WeaponEditorSnapshot;
import net.mcreator.bleachcraft.network.BleachInventoryActionPayload;
import net.mcreator.bleachcraft.network.HumanoidCustomizationActionPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

public final class BleachCharacterScreen extends Screen {

	/** The ramps' shadow run, deep rather than black. */
	private static final int[] SHADOW = {0x04, 0x05, 0x0E};

	/**
	 * Named after a cone angle in radians; NAME_SPAN is 7.8 times its tangent, about 2.93.
	 */
	private static final double CONE_ANGLE = 0.36;

	/** View span used while the name stop is framed. */
	private static final float NAME_SPAN = (float) (7.8 * Math.tan(CONE_ANGLE));

	private enum Phase {
		ARRIVE, IDLE, LEAVE
	}

	/** Which part of the screen a control belongs to, as recorded in {@link #nodes}. */
	private enum Region {
		RAIL, BENCH, VIEWS, PAGES
	}

	/**
	 * One control's hit box, read back next frame for mouse and focus.
	 *
	 * @param press  What the click does, or null.
	 * @param slider The draggable geometry, or null.
	 */
	private record Node(String key, Region region, float x, float y, float w, float h,
			boolean clipped, @Nullable Runnable press, @Nullable Slider slider) {

		boolean contains(float px, float py) {
			return px >= x && px < x + w && py >= y && py < y + h;
		}

		float cx() {
			return x + w / 2;
		}

		float cy() {
			return y + h / 2;
		}
	}

	private record Slider(float left, float width, DoubleSupplier value, DoubleConsumer set,
			float step, boolean wrap) {

		void setAt(float pointerX) {
			// Math.max guards a zero or negative width against division by zero; the result is
			// clamped to [0, 1].
			set.accept(MenuPaint.clamp01((pointerX - left) / Math.max(1, width)));
		}

		void adjust(float delta) {
			double next = value.getAsDouble() + delta;
			// Wrapping sliders fold into [0, 1): for example 1.1 becomes 0.1 and -0.1 becomes 0.9,
			// because Java's % keeps the sign of the dividend. Non-wrapping sliders clamp to the
			// ends instead.
			set.accept(wrap ? ((next % 1) + 1) % 1 : Math.max(0, Math.min(1, next)));
		}
	}

	/** A deferred drawing, run in the overlay pass after the bench. */
	private record Overlay(boolean clipped, Runnable draw) {
	}

	/**
	 * Curtain, ground and texture cache all belong to this frame; painted textures are looked up
	 * through it by name and key.
	 */
	private final MenuFrame frame = new MenuFrame("character", 0.3f, 0.5f);
	private final MenuSounds.Hover hover = new MenuSounds.Hover();

	private @Nullable MenuMetrics metrics;
	private @Nullable SkillTreeCatalog pagesCatalog;
	private @Nullable HumanoidCustomizationDraft draft;
	private final HumanoidCustomizationSession session;
	private long observedAttachmentSignature;

	private String race = "";
	private CustomizationSections.Tab tab = CustomizationSections.Tab.GENDER;
	private @Nullable WeaponEditorSnapshot snapshot;
	private String weaponTier = "sealed";

	private Phase phase = Phase.ARRIVE;
	private float phaseAt;
	private float leaveFrom;
	private long lastFrameNanos;

	private @Nullable String focus;
	private boolean focusFirstPending;
	private List<Node> nodes = List.of();
	private List<Node> building = new ArrayList<>();
	private final List<Overlay> overlay = new ArrayList<>();

	private @Nullable Slider activeSlider;

	private boolean spinning;

	/** The bench content area, used to clip clipped overlays. */
	private float contentTop;
	private float contentBottom;
	private float benchLeft;
	private float benchWidth;
	/** Whether the bench content is shown; clipped overlays draw only then. */
	private boolean contentShown;

	private float modelYaw = 180;
	private float weaponSpin;
	/** Eased toward the current framing rather than snapping. */
	private float viewSpan = span(CustomizationSections.Framing.BODY);
	private float viewFocus = focusHeight(CustomizationSections.Framing.BODY);
	// Seeded on first use, so the model does not glide in the first time it appears.
	private float sink;
	private boolean sinkPlaced;

	/** Picture-in-picture tiles used this frame. */
	private int tilePreviewsUsed;

	private final Map<String, Hsv> hsv = new HashMap<>();

	private @Nullable Runnable pendingSend;
	private long lastSendAt;

	private @Nullable GuiGraphicsExtractor frameGraphics;

	/**
	 * The draft is applied to the local appearance first so the model updates this frame, and the
	 * attachment signature is recorded so that this local change is not later taken for an outside
	 * one.
	 */
	private void applyLocalAndSend(HumanoidCustomizationActionPayload.Action action, int primary, int secondary, int tertiary) {
		LocalPlayer player = this.minecraft.player;
		if (player != null) {
			AppearanceVariables appearance = AppearanceVariables.get(player);
			this.draft.applyTo(appearance);
			this.observedAttachmentSignature = HumanoidCustomizationDraft.signature(appearance);
		}
		queue(() -> send(action, primary, secondary, tertiary));
	}

	private void send(HumanoidCustomizationActionPayload.Action action, int primary, int secondary, int tertiary) {
		// While hollow-locked, only reiatsu colour actions go to the server; every other action is
		// dropped here, even when it was queued earlier.
		if (hollowLocked() && !action.isReiatsuColor())
			return;
		ClientPacketDistributor.sendToServer(new HumanoidCustomizationActionPayload(this.session.nonce(),
				this.session.takeSequence(), action, primary, secondary, tertiary));
	}

	// Held back while a slider is dragged, then flushed at most once every 50 ms.
	private void queue(Runnable send) {
		if (this.activeSlider == null) {
			flushSend(true);
			send.run();
			this.lastSendAt = System.currentTimeMillis();
		} else {
			this.pendingSend = send;
			flushSend(false);
		}
	}

	/**
	 * With force false this only sends if 50 ms have passed since the last send; the pending send
	 * stays queued otherwise and is retried next frame from extractRenderState.
	 */
	private void flushSend(boolean force) {
		if (this.pendingSend == null)
			return;
		long now = System.currentTimeMillis();
		if (force || now - this.lastSendAt >= 50L) {
			Runnable send = this.pendingSend;
			this.pendingSend = null;
			this.lastSendAt = now;
			send.run();
		}
	}

	private void sendWeapon(BleachInventoryActionPayload.Action action, @Nullable String preset, @Nullable Integer colour) {
		CompoundTag args = new CompoundTag();
		args.putBoolean("open_screen", false);
		args.putString("tier", this.weaponTier);
		if (preset != null)
			args.putString("preset", preset);
		if (colour != null)
			args.putInt("color", colour & 0xFFFFFF);
		ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(action, args));
	}

	private void sendSpiritWeapon(int index) {
		CompoundTag args = new CompoundTag();
		args.putBoolean("open_screen", false);
		args.putInt("index", index);
		ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(BleachInventoryActionPayload.Action.SPIRIT_WEAPON_SET, args));
	}

	private void randomizeAll(boolean natural) {
		// These rerolls call send directly and skip queue, so they go out at once and bypass the
		// hollow lock only for reiatsu.
		send(HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE, 0, 0, 0);
		setStyle(HumanoidCustomizationActionPayload.Action.SET_HAIR_TYPE_2, -1);
		send(natural ? HumanoidCustomizationActionPayload.Action.REROLL_HAIR_COLOR_NATURAL : HumanoidCustomizationActionPayload.Action.REROLL_HAIR_COLOR_RANDOM, 0, 0, 0);
		send(HumanoidCustomizationActionPayload.Action.REROLL_EYE_TYPE, 0, 0, 0);
		send(HumanoidCustomizationActionPayload.Action.REROLL_EYE_COLOR, 0, 0, 0);
		send(HumanoidCustomizationActionPayload.Action.REROLL_MOUTH_TYPE, 0, 0, 0);
		send(HumanoidCustomizationActionPayload.Action.REROLL_MARKING_TYPE, 0, 0, 0);
		send(HumanoidCustomizationActionPayload.Action.REROLL_REIATSU_COLOR, 0, 0, 0);
		// The skin is always set from the first six selectable palette entries, even on a
		// non-natural roll. Its HSV cache entry is removed first so that setColour does not reuse
		// the old hue.
		HumanoidAppearanceCatalog.Rgb natural_skin = HumanoidAppearanceCatalog.selectableSkinPalette((int) (Math.random() * 6));
		if (natural_skin != null) {
			this.hsv.remove("skin");
			setColour("skin", CustomizationPalette.rgb(natural_skin.red(), natural_skin.green(), natural_skin.blue()));
		}
		// Every remembered HSV entry is dropped, since the rerolled colours no longer match them.
		this.hsv.clear();
		flash(natural ? "Natural roll." : "Everything rerolled.");
	}

	private static int rgbOf(HumanoidAppearanceCatalog.Rgb c) {
		return CustomizationPalette.rgb(c.red(), c.green(), c.blue());
	}

	private void randomizeTab(boolean natural) {
		// While hollow-locked, only the reiatsu tab may roll.
		if (hollowLocked() && this.tab != CustomizationSections.Tab.REIATSU) {
			refuseLocked();
			return;
		}
		MenuSounds.press();
		switch (this.tab) {
			case GENDER -> randomizeAll(natural);
			case SKIN -> pickColour("skin", rgbOf(HumanoidAppearanceCatalog.randomColor(null)));
			case HAIR -> send(HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE, 0, 0, 0);
			case HAIR_COLOR, HAIR2_COLOR -> pickColour(this.tab == CustomizationSections.Tab.HAIR_COLOR ? "hair1" : "hair2",
					rgbOf(natural ? HumanoidAppearanceCatalog.randomNaturalHairColor(null) : HumanoidAppearanceCatalog.randomColor(null)));
			case HAIR2 -> send(HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE_2, 0, 0, 0);
			case EYES -> send(HumanoidCustomizationActionPayload.Action.REROLL_EYE_TYPE, 0, 0, 0);
			case EYE_COLOR -> pickColour("eye", rgbOf(HumanoidAppearanceCatalog.randomColor(null)));
			case FACE -> send(HumanoidCustomizationActionPayload.Action.REROLL_MOUTH_TYPE, 0, 0, 0);
			case MARKINGS -> send(HumanoidCustomizationActionPayload.Action.REROLL_MARKING_TYPE, 0, 0, 0);
			case REIATSU -> pickColour(reiatsuKey(), rgbOf(HumanoidAppearanceCatalog.randomColor(null)));
			case HOLLOW_MASK -> setArrancarMask(ArrancarMaskCatalog.rerollMaskId(this.draft.arrancarMask));
			case HOLLOW_HOLE -> setHollowHole(ArrancarHollowHoleCatalog.rerollHoleId(this.draft.hollowHole));
			default -> flash("Nothing to roll here.");
		}
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
		this.frameGraphics = graphics;
		MenuMetrics m = MenuMetrics.of(this.minecraft);
		this.metrics = m;
		float t = now();
		long nanos = System.nanoTime();
		// Wall-clock frame time, capped at a quarter second.
		float seconds = this.lastFrameNanos == 0 ? 0 : Math.min(0.25f, (nanos - this.lastFrameNanos) / 1e9f);
		this.lastFrameNanos = nanos;
		boolean still = MenuGround.still();

		// Arrival ends once the 0.35 s fade is over, or at once when the ground is still and there
		// is nothing to animate.
		if (this.phase == Phase.ARRIVE && (still || t - this.phaseAt > 0.35f))
			setPhase(Phase.IDLE);
		advance(seconds, still);
		flushSend(false);
		float held = tickConfirm(t);
		this.snapshot = readSnapshot();
		CachedTilePictureInPicture.beginFrame();
		this.tilePreviewsUsed = 0;
		this.building = new ArrayList<>();
		this.overlay.clear();

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());

			graphics.nextStratum();
			this.frame.ground.draw(graphics, m);
			// Without a draft only the ground is drawn; the finally block still pops the matrix,
			// and the node list below is then published empty.
			if (this.draft == null)
				return;
			drawHall(graphics, m);
			drawEmblem(graphics, m);
			drawTurntable(graphics, m, seconds, still);

			// The stage draws at gui scale.
			inGui(graphics, m, () -> drawStage(graphics, m));

			graphics.nextStratum();
			drawHeaderArt(graphics, m);
			drawRail(graphics, m);
			drawViews(graphics, m);
			drawBench(graphics, m);
			drawConfirm(graphics, m, held);

			graphics.nextStratum();
			drawOverlay(graphics);
			drawHeaderText(graphics, m);

			drawFooter(graphics, m, t);
			this.frame.drawCurtain(graphics, m, curtain(t));
		} finally {
			pose.popMatrix();
		}

		// Hit boxes built this frame become live only after drawing, so mouse and focus work on
		// the previous frame's layout while the next one is built.
		this.nodes = this.building;
		if (this.focusFirstPending) {
			this.focusFirstPending = false;
			Node first = firstControl();
			setFocus(first == null ? null : first.key(), false);
		}
		keepFocusInView();
		this.hover.track(this.focus);
	}

	/** Ease the view onto this stop, turn the model or weapon while spinning, and settle the sink. */
	private void advance(float seconds, boolean still) {
		CustomizationSections.Framing target = framing();
		boolean name = nameStop();
		this.viewSpan = CustomizationPalette.ease(this.viewSpan, name ? NAME_SPAN : span(target), seconds, 7f);
		this.viewFocus = CustomizationPalette.ease(this.viewFocus, name ? 1.38f : focusHeight(target), seconds, 7f);
		if (this.spinning && !still) {
			if (weaponView())
				this.weaponSpin += seconds * 45f;
			else
				this.modelYaw += seconds * 45f;
		}
		// The weapon view comes before the name stop, and the name stop before the framing stop;
		// unknown stops sink 0.
		float wanted = switch (weaponView() ? "weapon" : name ? "name" : stopId(framing())) {
			case "weapon" -> 0.04f;
			case "bust" -> 0.30f;
			case "name" -> 0.38f;
			case "head" -> 0.50f;
			case "face" -> 0.60f;
			default -> 0;
		};
		// On first use, and whenever the ground is still, the sink snaps to its target. Otherwise
		// it keeps 0.88 of the gap per 1/60 s, so it moves at the same speed at any frame rate:
		// after one 60 fps frame, a gap of 0.30 becomes 0.264.
		this.sink = this.sinkPlaced && !still
				? this.sink + (wanted - this.sink) * (1 - (float) Math.pow(0.88, seconds * 60))
				: wanted;
		this.sinkPlaced = true;
	}

	/** Opening or closing fade. */
	private float curtain(float t) {
		if (MenuGround.still())
			return this.phase == Phase.LEAVE ? 1 : 0;
		return switch (this.phase) {
			case ARRIVE -> (1 - MenuPaint.easeOut(MenuPaint.clamp01((t - this.phaseAt) / 0.35f)));
			// Leaving starts from the curtain level at which LEAVE began, so a leave that cuts
			// into arrival does not flash back to clear.
			case LEAVE -> this.leaveFrom + (1 - this.leaveFrom) * MenuPaint.clamp01((t - this.phaseAt) / 0.25f);
			case IDLE -> 0;
		};
	}

	/** Run {@code draw} at gui scale. */
	private static void inGui(GuiGraphicsExtractor graphics, MenuMetrics m, Runnable draw) {
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.scale(m.guiScale(), m.guiScale());
			draw.run();
		} finally {
			pose.popMatrix();
		}
	}

	/** Defers {@code draw} to the overlay pass. */
	private void later(boolean clipped, Runnable draw) {
		this.overlay.add(new Overlay(clipped, draw));
	}

	private void drawOverlay(GuiGraphicsExtractor graphics) {
		for (Overlay item : this.overlay) {
			if (!item.clipped())
				item.draw().run();
		}
		// Clipped overlays are skipped entirely while the bench content is hidden.
		if (!this.contentShown)
			return;
		// Clipped overlays are scissored to the bench content area.
		graphics.enableScissor(Math.round(this.benchLeft), Math.round(this.contentTop),
				Math.round(this.benchLeft + this.benchWidth), Math.round(this.contentBottom));
		try {
			for (Overlay item : this.overlay) {
				if (item.clipped())
					item.draw().run();
			}
		} finally {
			graphics.disableScissor();
		}
	}

	private void node(String key, Region region, float x, float y, float w, float h,
			boolean clipped, @Nullable Runnable press, @Nullable Slider slider) {
		// A locked control keeps its hit box, so it can still take focus, but a press only refuses
		// and it can never be dragged; its lock mark is drawn in the overlay pass.
		if (lockedNode(key, region)) {
			press = this::refuseLocked;
			slider = null;
			GuiGraphicsExtractor graphics = this.frameGraphics;
			if (graphics != null)
				later(clipped, () -> drawLocked(graphics, key, x, y, w, h));
		}
		this.building.add(new Node(key, region, x, y, w, h, clipped, press, slider));
	}

	private boolean focused(String key) {
		return key.equals(this.focus);
	}

	// -- drawing ---------------------------------------------------------------------------

	private int cols() {
		// These round up, so a part-texel edge still gets a cell.
		return (int) Math.ceil((float) this.metrics.width() / this.metrics.t1());
	}

	private int rows() {
		return (int) Math.ceil((float) this.metrics.height() / this.metrics.t1());
	}

	/** A real measure, at the texel resolution the rest of the screen uses. */
	private int texels(float real) {
		return Math.round(real / this.metrics.t1());
	}

	/** Screen x of the hall's skewed edge at height {@code y}. */
	private float edgePx(float y) {
		return cutX(this.metrics, y);
	}

	/** The same cut, from the metrics alone, for static painters. */
	private static float cutX(MenuMetrics m, float y) {
		// The cut leans from 47% of the width at the top to 53% at the bottom; at mid height on a
		// 1000-wide screen it is at x = 500.
		return (0.47f + (0.53f - 0.47f) * (y / m.height())) * m.width();
	}

	private boolean onHall(float x, float y) {
		return x > edgePx(y);
	}

	/** The caption size. */
	private float small() {
		return this.metrics.t3() * 1.5f;
	}

	private int textWidth(String text, float size, float tracking) {
		return CharacterSelectType.width(this.font, text, size, tracking);
	}

	private void type(GuiGraphicsExtractor graphics, String text, float x, float y, float size, float tracking, int colour) {
		CharacterSelectType.draw(graphics, this.font, text, x, y, size, tracking, colour);
	}

	private MenuTextures.Tex tex(String name, Object key, Supplier<NativeImage> paint) {
		return this.frame.textures.get(name, key, paint);
	}

	private MenuTextures.@Nullable Tex icon(String key) {
		if (CharacterIcons.has(key))
			return tex("icon_" + key, "", () -> CharacterIcons.icon(key, 0xFFFFFF));
		String[] grid = this.pagesCatalog == null ? null : this.pagesCatalog.icons.get(key);
		return grid == null ? null : tex("icon_" + key, "", () -> MenuPaint.icon(grid));
	}

	private void drawIcon(GuiGraphicsExtractor graphics, String key, float x, float y, int[] colour, float alpha) {
		MenuTextures.Tex glyph = icon(key);
		if (glyph != null)
			MenuTextures.draw(graphics, glyph, Math.round(x), Math.round(y), this.metrics.t2(),
					SkillTreeArt.argb(colour, alpha));
	}

	private void drawHall(GuiGraphicsExtractor graphics, MenuMetrics m) {
		MenuTextures.Tex hall = tex("hall", m.key(), () -> paintHall(m));
		if (hall != null)
			MenuTextures.draw(graphics, hall, 0, 0, 1, -1);
	}

	/**
	 * The hall, painted to {@link NativeImage} in 5-pixel blocks: ramp-shaded to the right of the
	 * skewed cut, with a dithered drop shadow to its left.
	 */
	private static NativeImage paintHall(MenuMetrics m) {
		int w = m.width();
		int h = m.height();
		int bw = Math.ceilDiv(w, 5);
		int bh = Math.ceilDiv(h, 5);
		NativeImage image = new NativeImage(w, h, true);
		float run = (0.53f - 0.47f) * w;
		// lean is the cosine of the cut's tilt from vertical, so (cut - px) * lean gives the
		// perpendicular distance to the cut rather than the horizontal one.
		float lean = (float) (h / Math.hypot(run, h));
		float put = 100f;
		int[] shadow = new int[bw];
		for (int by = 0; by < bh; by++) {
			int[] light = new int[bw];
			for (int bx = 0; bx < bw; bx++) {
				light[bx] = CharacterSelectRamps.argb(CharacterSelectRamps.pick(CharacterSelectRamps.HALL,
						CharacterSelectRamps.radialPosition(bx, by, bw, bh, 1, 0), 0.75f, bx, by));
				float px = bx * 5;
				float py = by * 5;
				float cut = cutX(m, py);
				float across = (cut - px) * lean;
				int argb = 0;
				// The shadow reaches 100 px from the cut. Its strength falls as (1 - d/100)^1.7
				// and is spread over six levels, with an ordered threshold pushing a block up one
				// level by its fractional part. The top level is 72% alpha.
				if (px < cut && across <= put) {
					// Shadow falloff, dithered into six levels.
					float t = (float) Math.pow(1 - across / put, 1.7f);
					float wanted = t * 6;
					int step = (int) Math.floor(wanted);
					if (CharacterSelectRamps.threshold((int) px, (int) py) < wanted - step)
						step++;
					if (step > 0)
						argb = MenuPaint.argb(Math.round(Math.min(1, (float) step / 6) * 0.72f * 255), SHADOW[0], SHADOW[1], SHADOW[2]);
				}
				shadow[bx] = argb;
			}
			// Light and shadow are chosen once per 5-pixel block, but the cut is found again for
			// each pixel row, so the edge stays smooth while the fill stays blocky.
			for (int y = by * 5; y < Math.min(h, (by + 1) * 5); y++) {
				float cut = cutX(m, y);
				for (int x = 0; x < w; x++) {
					// inside is how far the pixel lies past the cut, from 0 to 1. Pixels the cut
					// passes through get that fraction as alpha over the light colour, which
					// anti-aliases the edge.
					float inside = MenuPaint.clamp01((x + 1) - cut);
					// The last block may be partial, since ceilDiv rounds up; the min keeps x
					// inside the arrays.
					int bx = Math.min(bw - 1, x / 5);
					if (inside >= 1)
						image.setPixel(x, y, light[bx]);
					else if (inside > 0)
						image.setPixel(x, y, (Math.round(inside * 255) << 24) | (light[bx] & 0x00FFFFFF));
					else
						image.setPixel(x, y, shadow[bx]);
				}
			}
		}
		return image;
	}

	private String emblemRace() {
		String r = this.race.trim().toLowerCase(Locale.ROOT);
		// Any race that is not quincy and does not contain "shinigami", including an empty one,
		// gets the hollow emblem.
		return quincy() ? "quincy" : r.contains("shinigami") ? "shinigami" : "hollow";
	}

	/** The race emblem watermark, cleared to the left of the hall's edge. */
	private void drawEmblem(GuiGraphicsExtractor graphics, MenuMetrics m) {
		// The emblem is 72% of the row count, held between 180 and 260 texels.
		int size = Math.max(180, Math.min(260, Math.round(rows() * 0.72f)));
		String race = emblemRace();
		int cx = texels(0.715f * m.width());
		int cy = texels(0.47f * m.height());
		// The cache key holds the metrics, the race and the size, because the clearing below
		// depends on the screen layout.
		MenuTextures.Tex glyph = tex("emblem", m.key() + "|" + race + "|" + size, () -> {
			NativeImage image = CharacterStageArt.emblem(size, race);
			// Clear the pixels that fall left of the hall's edge.
			int left = cx - image.getWidth() / 2;
			int top = cy - image.getHeight() / 2;
			for (int y = 0; y < image.getHeight(); y++) {
				// The cut is sampled at each row's texel centre and rounded up, so the pixels
				// cleared are exactly those whose column starts left of the hall edge.
				int cut = (int) Math.ceil(edgePx((top + y + 0.5f) * m.t1()) / m.t1());
				// When the cut lies left of the image, cut - left is negative and nothing is
				// cleared.
				for (int x = 0; x < Math.min(image.getWidth(), cut - left); x++)
					image.setPixel(x, y, 0);
			}
			return image;
		});
		if (glyph != null)
			MenuTextures.draw(graphics, glyph, (cx - glyph.width() / 2) * m.t1(),
					(cy - glyph.height() / 2) * m.t1(), m.t1(), 0xFFFFFFFF);
	}

}
