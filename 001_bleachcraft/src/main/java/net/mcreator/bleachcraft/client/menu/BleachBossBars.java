/*
 * Takes over drawing of any boss bar whose translatable name key names a loadable frame, and
 * tracks the bottom of the whole boss bar stack in window pixels. For each bar in each frame,
 * onBossEventProgress either records where vanilla's bar ends or cancels it, updates that bar's
 * Bar, paints it and reserves its height. afterBossOverlay then runs above vanilla's boss layer,
 * so after every bar of the frame. It draws bars that have stopped being reported while they
 * leave, retires finished ones, publishes the stack bottom for stackBottom and advances the frame
 * counter. ART caches loaded frames by id, BARS holds per-boss state by UUID, and logging out
 * closes and clears BARS.
 */
package net.mcreator.bleachcraft.client.menu;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.BossEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/** Bleach bars ride vanilla's stack instead of painting over it. */
public final class BleachBossBars {

	/**
	 * The id of the layer stacked just above vanilla's boss overlay.
	 */
	private static final Identifier AFTER_LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "boss_bars_after");
	static final String KEY_PREFIX = "bossbar.bleachcraft.";
	/**
	 * Gaps are in texels. FORGET_FRAMES counts frames a bar may go unreported before it is
	 * retired.
	 */
	private static final int RANK_GAP = 1, BLOCK_GAP = 2, FORGET_FRAMES = 120;
	static final int TEXEL_LINES = 360;
	/**
	 * A 4x4 ordered-dither table read at (y & 3) * 4 + (x & 3). Each value v gives a threshold (v
	 * + 0.5) / 16, spread between 1/32 and 31/32.
	 */
	private static final int[] BAYER = { 0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5 };

	/**
	 * Failed loads are cached as empty as well, so a missing or broken frame is tried once, not
	 * every frame.
	 */
	private static final Map<String, Optional<Art>> ART = new HashMap<>();
	private static final Map<UUID, Bar> BARS = new HashMap<>();
	/**
	 * Incremented once per afterBossOverlay. A bar's seen is compared against it to tell present,
	 * just-gone and long-gone bars.
	 */
	private static long frame;
	/**
	 * bottomThisFrame gathers the largest bar bottom of the frame being drawn. publishedBottom
	 * holds the last finished frame's value.
	 */
	private static int bottomThisFrame, publishedBottom;
	private static long publishedAt;
	private static boolean warned;

	private BleachBossBars() {}

	/**
	 * The layer is registered on the mod bus; per-bar drawing and logout are game bus events.
	 */
	public static void register(IEventBus modBus) {
		modBus.addListener(BleachBossBars::onRegisterGuiLayers);
		NeoForge.EVENT_BUS.addListener(BleachBossBars::onBossEventProgress);
		NeoForge.EVENT_BUS.addListener(BleachBossBars::onLoggingOut);
	}

	/** The bottom of the boss bar stack, or 0 when it was not published in the last quarter second. */
	static int stackBottom() {
		// A bottom older than 250 ms counts as no stack. For example, a publish 300 ms ago gives
		// 0.
		return System.nanoTime() - publishedAt < 250_000_000L ? publishedBottom : 0;
	}

	static @Nullable String frameId(Component name) {
		String key = nameKey(name);
		return key == null ? null : frameId(key);
	}

	/** The translation key of a translatable name, else null. */
	private static @Nullable String nameKey(Component name) {
		// Only translatable names carry a key, so a literal name yields null and its bar is left
		// to vanilla.
		return (Object) name.getContents() instanceof TranslatableContents translatable
				? translatable.getKey() : null;
	}

	/** Frame names are lang key suffixes plus optional variants - path safe. */
	static @Nullable String frameId(String key) {
		if (!key.startsWith(KEY_PREFIX)) return null;
		String rest = key.substring(KEY_PREFIX.length());
		// The id is lowercase letters, digits and underscores, so it is usable in resource paths.
		// With at most one dotted variant, "bossbar.bleachcraft.hollow.alt" gives "hollow". Keys
		// ending in ".rank" are rejected so a rank line never counts as a frame, and so is a key
		// with two dots.
		if (!rest.matches("[a-z0-9_]+(\\.[a-z0-9_]+)?") || rest.endsWith(".rank")) return null;
		int dot = rest.indexOf('.');
		return dot < 0 ? rest : rest.substring(0, dot);
	}

	static String[] rankKeys(String key) {
		String id = frameId(key);
		if (id == null) return new String[0];
		String own = key + ".rank";
		String frame = KEY_PREFIX + id + ".rank";
		// For "bossbar.bleachcraft.hollow.alt" this gives the variant's own "hollow.alt.rank" key
		// first, then the frame's "hollow.rank". For the plain key both are the same, so one entry
		// is returned.
		return own.equals(frame) ? new String[] { own } : new String[] { own, frame };
	}

	static int blockHeight(BossFrame frame, int texel, boolean rank) {
		// With a rank, the gap, the rank face height and 3 more texels are added below the frame.
		// Example: frame height 20, no rank, texel 3 gives 60 window pixels.
		return (frame.height() + (rank ? RANK_GAP + BossType.faceHeight(BossType.rankFace()) + 3 : 0)) * texel;
	}

	/** The texel size that fits about TEXEL_LINES texels into the window height. */
	static int texel(int windowHeight) {
		// Example: a 1080-pixel window gives 3. A 500-pixel window rounds 1.39 to 1, and the floor
		// of 1 holds for tiny windows.
		return Math.max(1, Math.round(windowHeight / (float) TEXEL_LINES));
	}

	/** Vanilla's own division marks for a notched bar, none for a plain one. */
	static int notches(BossEvent.BossBarOverlay overlay) {
		return switch (overlay) {
			case PROGRESS -> 0;
			case NOTCHED_6 -> 6;
			case NOTCHED_10 -> 10;
			case NOTCHED_12 -> 12;
			case NOTCHED_20 -> 20;
		};
	}

	private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, AFTER_LAYER, BleachBossBars::afterBossOverlay);
	}

	/** The bleachcraft bars seen in the last few frames, as frame id, name and rank, for the QA report. */
	public static List<String> describeForQa() {
		// Only bars seen within the last 3 frames are listed.
		List<String> out = new ArrayList<>();
		for (Bar bar : BARS.values())
			if (bar.art != null && frame - bar.seen <= 3L)
				out.add(bar.art.frame().id() + '|' + bar.name + '|' + bar.rank);
		return out;
	}

	private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		// Textures are closed before the map is cleared so their GPU images are released.
		for (Bar bar : BARS.values())
			bar.close();
		BARS.clear();
		publishedBottom = 0;
	}

	private static void onBossEventProgress(CustomizeGuiOverlayEvent.BossEventProgress event) {
		LerpingBossEvent boss = event.getBossEvent();
		Minecraft minecraft = Minecraft.getInstance();
		float guiScale = minecraft.getWindow().getGuiScale();
		String id = frameId(boss.getName());
		Art art = id == null ? null : art(id);
		if (art == null) {
			// Vanilla draws this bar; track where it ends.
			bottomThisFrame = Math.max(bottomThisFrame, Math.round((event.getY() + 6) * guiScale));
			return;
		}

		// A framed bar is ours: vanilla does not draw it.
		event.setCanceled(true);
		double t = now();
		boolean still = MenuGround.still();
		// A bar first seen now is born at the current time. Later events reuse it by the boss
		// UUID.
		Bar bar = BARS.computeIfAbsent(boss.getId(), uuid -> new Bar(uuid, t));
		// Marking it seen this frame keeps afterBossOverlay from treating it as leaving.
		bar.seen = frame;
		bar.art = art;
		bar.motion.stay();
		// The motion is told the bar is present and given its progress before the done test reads
		// it.
		bar.motion.observe(t, boss.getProgress(), still);

		if (bar.motion.done(t, still)) {
			// This also stops the bars after it from being pushed down by an empty slot.
			event.setIncrement(0); // a finished bar takes no room
			return;
		}

		MenuMetrics metrics = MenuMetrics.of(minecraft);
		bar.texel = texel(metrics.height());
		// Nine GUI units above the event's y, in window pixels.
		bar.top = Math.round((event.getY() - 9) * guiScale);
		bar.name = boss.getName().getString().toUpperCase(Locale.ROOT);
		bar.rank = rank(nameKey(boss.getName()));
		bar.notches = notches(boss.getOverlay());
		int height = blockHeight(art.frame(), bar.texel, !bar.rank.isEmpty());
		draw(event.getGuiGraphics(), metrics, bar, t, still);

		// The increment is in GUI units and is rounded up so the next bar cannot overlap. Example:
		// height 60, texel 3 and GUI scale 2 give ceil(66 / 2) = 33.
		event.setIncrement((int) Math.ceil((height + 2 * bar.texel) / guiScale));
		bottomThisFrame = Math.max(bottomThisFrame, bar.top + height);
	}

	/** Draws the bars no longer listed while they leave, and retires them
	 * once they are done or have gone unseen for {@link #FORGET_FRAMES}
	 * frames. */
	private static void afterBossOverlay(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		double t = now();
		boolean still = MenuGround.still();
		MenuMetrics metrics = MenuMetrics.of(minecraft);
		// An explicit iterator lets bars be removed during the walk.
		Iterator<Bar> bars = BARS.values().iterator();
		while (bars.hasNext()) {
			Bar bar = bars.next();
			// Bars seen this frame were already drawn by onBossEventProgress.
			if (bar.seen != frame) {
				// leave is called only on the first frame after the last report. Example: last
				// seen at frame 10, leave runs at frame 11 and never again.
				if (bar.seen == frame - 1L)
					bar.motion.leave(t);
				if (bar.art != null && !bar.motion.done(t, still)) {
					draw(graphics, metrics, bar, t, still);
				} else if (bar.motion.done(t, still) || frame - bar.seen > FORGET_FRAMES) {
					bar.close();
					bars.remove();
				}
			}
		}
		// Publishing, resetting and then advancing the counter must come last, after every bar of
		// the frame has added its bottom.
		publishedBottom = bottomThisFrame;
		publishedAt = System.nanoTime();
		bottomThisFrame = 0;
		frame++;
	}

	/** Paints in window pixels by undoing the GUI scale for the duration. */
	private static void draw(GuiGraphicsExtractor graphics, MenuMetrics metrics, Bar bar, double t, boolean still) {
		// Popping in finally keeps the inverse scale from leaking into later GUI drawing, even
		// when painting throws.
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// After this, one unit is one window pixel, so art is drawn at whole-texel sizes.
			pose.scale(1.0f / metrics.guiScale(), 1.0f / metrics.guiScale());
			paint(graphics, metrics, bar, t, still);
		} catch (RuntimeException exception) {
			// A failed draw is logged once and does not take the layer down.
			if (!warned) {
				warned = true;
				BleachcraftMod.LOGGER.warn("Could not draw a boss bar frame; showing what was drawn.", exception);
			}
		} finally {
			pose.popMatrix();
		}
	}

	private static void paint(GuiGraphicsExtractor graphics, MenuMetrics metrics, Bar bar, double t, boolean still) {
		Art art = bar.art;
		BossFrame frame = art.frame();
		BossBarMotion motion = bar.motion;
		double life = motion.life(t, still);
		// A bar with no life left draws nothing at all.
		if (life <= 0) return;
		int texel = bar.texel, w = frame.width(), h = frame.height();
		// Centred on the window. Example: width 1920, frame 100 texels, texel 3 gives 960 - 150 =
		// 810, plus the shake in texels.
		int left = Math.round(metrics.width() / 2.0f - w * texel / 2.0f)
				+ motion.shake(t, still) * texel;
		int top = bar.top;
		int tint = MenuPaint.white((float) life);

		// The fill rises in, with the trail never below it.
		double rise = motion.rise(t, still);
		double fill = motion.progress() * rise;
		double trail = Math.max(fill, motion.trail(t, still) * rise);
		// A still scene gives the painter time 0, freezing its animation.
		int[] bar_ = BossBarPainter.paint(frame, fill, trail, bar.notches, still ? 0 : t,
				motion.flash(t, still), motion.healFrom(), motion.heal(t), motion.low(t, still));
		BossFrame.Rect slot = frame.slot();
		// Upload only when the pixels change; skip when no image could be made.
		if (!Arrays.equals(bar_, bar.barPixels)) {
			NativeImage image = bar.barTexture.ensure(slot.w(), slot.h());
			// When no image is made, barPixels keeps its old value, so the upload is retried next
			// frame.
			if (image != null) {
				copy(bar_, slot.w(), slot.h(), image);
				bar.barTexture.upload();
				bar.barPixels = bar_;
			}
		}

		int front = frame.front(t);
		double reveal = motion.reveal(t, still);
		double broken = motion.breakProgress(t, still);
		// Masking needs the frame as one image, so this path runs only while revealing or
		// breaking. Otherwise the three layers are drawn as they are.
		if (reveal < 1.0 || broken > 0.0) {
			// Compose at texel resolution and mask the whole frame at once.
			int[] composed = compose(art, front, bar_, slot);
			int[] masked = mask(composed, w, h, reveal, broken);
			NativeImage image = bar.composite.ensure(w, h);
			if (image != null) {
				copy(masked, w, h, image);
				bar.composite.upload();
				MenuTextures.draw(graphics, bar.composite.tex(), left, top, texel, tint);
			}
		} else {
			MenuTextures.draw(graphics, art.back(), left, top, texel, tint);
			MenuTextures.draw(graphics, bar.barTexture.tex(), left + slot.x() * texel, top + slot.y() * texel, texel, tint);
			MenuTextures.draw(graphics, art.fronts()[front], left, top, texel, tint);
		}

		Character[] glyphs = motion.glyphs(bar.name, t, still);
		// The cache key includes the animated glyphs, so the name texture is rebuilt only when
		// they or the name change.
		String nameKey = bar.name + '|' + Arrays.toString(glyphs);
		if (!nameKey.equals(bar.nameKey)) {
			BossType.Image name = BossType.set(bar.name, frame.title(), glyphs, BossType.nameFace(), false);
			NativeImage image = bar.nameTexture.ensure(name.width(), name.height());
			if (image != null) {
				copy(name.pixels(), name.width(), name.height(), image);
				bar.nameTexture.upload();
				bar.nameKey = nameKey;
				bar.nameSize = new int[] { name.width(), name.height() };
			}
		}
		// nameSize stays null until the first successful upload, and until then no name is drawn.
		if (bar.nameSize != null) {
			BossFrame.Rect plaque = frame.plaque();
			// Centred in the plaque in texels. Example: plaque x 10, width 40, name 31 wide gives
			// 10 + round(4.5) = 15.
			int x = plaque.x() + Math.round((plaque.w() - bar.nameSize[0]) / 2.0f);
			int y = plaque.y() + Math.round((plaque.h() - bar.nameSize[1]) / 2.0f);
			// The name fades as the frame breaks.
			float alpha = (float) (still ? life : (1.0 - broken) * life);
			MenuTextures.draw(graphics, bar.nameTexture.tex(), left + x * texel, top + y * texel, texel, MenuPaint.white(alpha));
		}

		if (!bar.rank.isEmpty()) {
			// rankKey caches the rank text last uploaded, so the texture is rebuilt only on
			// change.
			if (!bar.rank.equals(bar.rankKey)) {
				BossType.Image rank = BossType.set(bar.rank, frame.rank(), null, BossType.rankFace(), true);
				NativeImage image = bar.rankTexture.ensure(rank.width(), rank.height());
				if (image != null) {
					copy(rank.pixels(), rank.width(), rank.height(), image);
					bar.rankTexture.upload();
					bar.rankKey = bar.rank;
					bar.rankWidth = rank.width();
				}
			}
			float alpha = (float) motion.rank(t, still);
			int x = left + Math.round((w - bar.rankWidth) / 2.0f) * texel;
			// The rank is drawn RANK_GAP texels below the frame.
			MenuTextures.draw(graphics, bar.rankTexture.tex(), x, top + (h + RANK_GAP) * texel, texel, MenuPaint.white(alpha));
		}
	}

	private static int[] compose(Art art, int front, int[] bar, BossFrame.Rect slot) {
		int w = art.frame().width(), h = art.frame().height();
		// The cached back pixels are cloned so the art is never changed. Then the bar goes over
		// its slot and the front over everything.
		int[] out = art.backPixels().clone();
		for (int y = 0; y < slot.h(); y++)
			for (int x = 0; x < slot.w(); x++) {
				int at = (slot.y() + y) * w + slot.x() + x;
				out[at] = over(out[at], bar[y * slot.w() + x]);
			}
		int[] top = art.frontPixels()[front];
		for (int i = 0; i < w * h; i++)
			out[i] = over(out[i], top[i]);
		return out;
	}

	/** Reveal and break as one test per texel, in final-texture space. */
	static int[] mask(int[] image, int w, int h, double reveal, double broken) {
		// Skipped texels stay 0, that is fully transparent.
		int[] out = new int[w * h];
		double middle = w / 2.0;
		// Example with w 100 and reveal 0.5: middle 50, reach 27. At x 70, d 20.5 is drawn fully.
		// At x 75, d 25.5 falls in the 4-texel edge, and it is dropped when its threshold exceeds
		// (27 - 25.5) / 4 = 0.375.
		double reach = reveal * (middle + 4.0); // band overshoots so the seam clears the caps
		// The halves part by up to round(easeOut(broken) * 4) texels.
		int shift = broken > 0.0 ? (int) Math.round(BossBarMotion.easeOut(broken) * 4.0) : 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int colour = image[y * w + x];
				if (colour >>> 24 == 0) continue;
				double d = Math.abs(x + 0.5 - middle);
				double threshold = (BAYER[(y & 3) * 4 + (x & 3)] + 0.5) / 16.0;
				if (d > reach) continue; // not yet reached
				if (d > reach - 4.0 && threshold > (reach - d) / 4.0) continue; // dissolving edge
				// As broken grows, more thresholds fall below it. From broken above 31/32 every
				// texel is gone.
				if (broken > 0.0 && threshold < broken) continue; // the break carries on out
				// Texels pushed past the image edge are dropped.
				int tx = x + (x < middle ? -shift : shift); // the two halves slide apart
				if (tx >= 0 && tx < w) out[y * w + tx] = colour;
			}
		return out;
	}

	private static int over(int dest, int src) {
		// Alpha is the top byte. The other three bytes are blended alike, so their order does not
		// matter.
		int sa = src >>> 24;
		// An opaque source replaces the destination, and a transparent destination takes the
		// source, unless the source is transparent too.
		if (sa == 255 || dest >>> 24 == 0) return sa == 0 ? dest : src;
		if (sa == 0) return dest;
		// Source-over: a half-alpha source (128) over an opaque destination gives s ≈ 0.502, d ≈
		// 0.498 and a result alpha of 255.
		double s = sa / 255.0, d = (dest >>> 24) / 255.0 * (1 - s), a = s + d;
		int r = (int) Math.round(((src >> 16 & 255) * s + (dest >> 16 & 255) * d) / a);
		int g = (int) Math.round(((src >> 8 & 255) * s + (dest >> 8 & 255) * d) / a);
		int b = (int) Math.round(((src & 255) * s + (dest & 255) * d) / a);
		return (int) Math.round(a * 255.0) << 24 | r << 16 | g << 8 | b;
	}

	private static void copy(int[] pixels, int w, int h, NativeImage image) {
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setPixel(x, y, pixels[y * w + x]);
	}

	/** The rank line for a name key, or empty when there is none. */
	private static String rank(@Nullable String nameKey) {
		if (nameKey == null) return "";
		Language language = Language.getInstance();
		// The variant's own rank key is tried before the frame's, and the first translated one
		// wins.
		for (String key : rankKeys(nameKey))
			if (language.has(key))
				return language.getOrDefault(key, "");
		return "";
	}

	private static @Nullable Art art(String id) {
		// ART is not cleared on logout, so each id is loaded once.
		return ART.computeIfAbsent(id, BleachBossBars::load).orElse(null);
	}

	private static Optional<Art> load(String id) {
		try {
			Identifier source = Identifier.fromNamespaceAndPath("bleachcraft", "boss_frames/" + id + ".json");
			Resource resource = Minecraft.getInstance().getResourceManager().getResource(source).orElse(null);
			// A frame with no JSON is simply vanilla's, with nothing logged.
			if (resource == null) return Optional.empty();
			BossFrame frame;
			try (InputStream stream = resource.open();
					Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				frame = BossFrame.parse(JsonParser.parseReader(reader).getAsJsonObject());
			}
			MenuTextures.Tex back = texture(id, "back", frame);
			int[] backPixels = pixels(back.id(), frame);
			MenuTextures.Tex[] fronts = new MenuTextures.Tex[frame.fronts()];
			int[][] frontPixels = new int[frame.fronts()][];
			for (int i = 0; i < fronts.length; i++) {
				fronts[i] = texture(id, "front_" + i, frame);
				frontPixels[i] = pixels(fronts[i].id(), frame);
			}
			return Optional.of(new Art(frame, back, fronts, backPixels, frontPixels));
		} catch (Exception exception) {
			// Any failure in reading the JSON or the images leaves the bar to vanilla.
			BleachcraftMod.LOGGER.error("Could not read the boss bar frame {}; its bar stays vanilla's.", id, exception);
			return Optional.empty();
		}
	}

	private static MenuTextures.Tex texture(String id, String name, BossFrame frame) {
		return new MenuTextures.Tex(
				Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/boss/" + id + "/" + name + ".png"),
				frame.width(), frame.height());
	}

	private static int[] pixels(Identifier id, BossFrame frame) throws Exception {
		Resource resource = Minecraft.getInstance().getResourceManager().getResource(id)
				.orElseThrow(() -> new IllegalStateException("missing " + id));
		try (InputStream stream = resource.open(); NativeImage image = NativeImage.read(stream)) {
			// Every back and front image must match the frame's size, because compose indexes them
			// as w * h arrays.
			if (image.getWidth() != frame.width() || image.getHeight() != frame.height())
				throw new IllegalStateException(id + " is " + image.getWidth() + "x" + image.getHeight());
			int[] out = new int[frame.width() * frame.height()];
			for (int y = 0; y < frame.height(); y++)
				for (int x = 0; x < frame.width(); x++)
					out[y * frame.width() + x] = image.getPixel(x, y);
			return out;
		}
	}

	private static double now() {
		// Monotonic time in seconds.
		return System.nanoTime() / 1_000_000_000.0;
	}

	private record Art(BossFrame frame, MenuTextures.Tex back, MenuTextures.Tex[] fronts, int[] backPixels, int[][] frontPixels) {}

	private static final class Bar implements AutoCloseable {
		final BossBarMotion motion;
		final MenuLiveTexture barTexture, nameTexture, rankTexture, composite;
		@Nullable Art art;
		/**
		 * -1 is never a frame number, so a new bar counts as unseen until its first event.
		 */
		long seen = -1;
		int texel = 1, top, notches;
		String name = "", rank = "";
		/**
		 * barPixels is the last uploaded bar image. nameSize is the uploaded name's width and
		 * height.
		 */
		int @Nullable [] barPixels, nameSize;
		String nameKey = "", rankKey = "";
		int rankWidth;

		Bar(UUID id, double born) {
			// The motion is given the birth time and the UUID's hash code.
			this.motion = new BossBarMotion(born, id.hashCode());
			// Texture names are built from the UUID, so each bar has its own four textures.
			String base = "boss/" + id;
			barTexture = new MenuLiveTexture(base + "/bar");
			nameTexture = new MenuLiveTexture(base + "/name");
			rankTexture = new MenuLiveTexture(base + "/rank");
			composite = new MenuLiveTexture(base + "/frame");
		}

		@Override
		public void close() {
			barTexture.close();
			nameTexture.close();
			rankTexture.close();
			composite.close();
		}
	}
}
