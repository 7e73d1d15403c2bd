/*
 * Runs a timed loot crate reveal on the client. accept starts a Reveal from a server payload, and
 * prepare reads resource PNGs into ARGB arrays and composes the outfit card. tick plays the open
 * sound once and drops the reveal after END seconds, while render counts the souls card up and
 * submits one or two burning card quads. All state lives in the single static active Reveal, which
 * each new payload replaces. release clears it and defers freeing of its textures.
 */
package net.mcreator.bleachcraft.client.halloween;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.menu.DeferredTextureRelease;
import net.mcreator.bleachcraft.client.story.BurnTextOverlay;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.network.LootCratePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.halloween.QuincyLootCrateEntity;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/**
 * Shows the loot crate reveal: a souls card that counts up to the payout and,
 * when an outfit was won, an outfit card beside it. Both cards are composed
 * by {@link LootCrateCardImage} into dynamic textures and drawn as burning
 * quads on the GUI layer.
 */
public final class LootCrateClient {
	static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "loot_crate_cards");
	/**
	 * Timeline in seconds since the Reveal was built: the open sound plays at 1.0, the cards burn
	 * in from CARDS_AT, the cards burn out over BURN_OUT from OUT_AT (done at 9.935), and the
	 * reveal ends 0.3 s later at END.
	 */
	static final double OPEN_SOUND_AT = 1.0;
	static final double CARDS_AT = 3.985;
	static final double BURN_IN = 0.8;
	static final double COUNT_UP = 0.9;
	static final double SECOND = 0.35;
	static final double HOLD = 4.0;
	static final double BURN_OUT = 0.8;
	static final double OUT_AT = 9.135;
	static final double END = 10.235000000000001;
	/**
	 * Layout fractions: the row's centre, height and gap are fractions of GUI height, and MARGIN
	 * is a fraction of row height.
	 */
	static final double ROW_CENTRE_Y = 0.715;
	static final double ROW_HEIGHT = 0.27;
	static final double ROW_GAP = 0.05;
	static final double MARGIN = 0.06;
	private static final Identifier SHEET = Identifier.fromNamespaceAndPath(
			"bleachcraft", "textures/font/upheaval.png");
	private static final Identifier SOUL_ICON = Identifier.fromNamespaceAndPath(
			"bleachcraft", "textures/gui/souls/soul_icon.png");
	/**
	 * Suffix for dynamic texture paths, bumped on every registration and never reset, so each card
	 * texture gets its own identifier.
	 */
	private static int made;
	/**
	 * The one running reveal, or null when none; accept, tick, release and render all go through
	 * this field.
	 */
	private static @Nullable Reveal active;
	private LootCrateClient() {
	}

	/**
	 * State of one crate opening; the clock starts when it is constructed.
	 */
	private static final class Reveal {
		final int entityId;
		final long startNanos = System.nanoTime();
		final long souls;
		final String outfit;
		boolean openPlayed;
		LootCrateCardImage.Glyph[] glyphs;
		LootCrateCardImage.Picture icon;
		/**
		 * -1 cannot equal any count render passes in, since souls is non-negative here and easeIn
		 * lies in 0..1.
		 */
		long soulsShown = -1;
		@Nullable Identifier soulsId;
		@Nullable Identifier outfitId;
		@Nullable DynamicTexture soulsTexture;
		@Nullable DynamicTexture outfitTexture;

		Reveal(int entityId, long souls, String outfit) {
			this.entityId = entityId;
			this.souls = souls;
			this.outfit = outfit;
		}

		double elapsed() {
			return (System.nanoTime() - this.startNanos) / 1.0e9;
		}
	}

	/**
	 * A negative souls value means the crate was already open and starts no reveal. Otherwise any
	 * earlier reveal is released first, and prepare runs before the new one becomes active, so
	 * tick and render only see it after its images are built or have failed.
	 */
	public static void accept(LootCratePayload payload) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null)
			return;
		if (payload.souls() < 0) {
			// Already open. Keep an opening check-mark running (no burst, and
			// only if one isn't running yet).
			if (QuincyLootCrateEntity.openedSeconds(payload.entityId()) < 0)
				QuincyLootCrateEntity.markOpened(payload.entityId(), 60.0);
			return;
		}
		QuincyLootCrateEntity.markOpened(payload.entityId(), 0.0);
		release();
		Reveal reveal = new Reveal(payload.entityId(), payload.souls(), payload.outfit());
		prepare(reveal);
		active = reveal;
		play(reveal, BleachSounds.LOOT_CRATE_INTERACT.get());
	}

	static void tick() {
		Reveal reveal = active;
		if (reveal == null)
			return;
		double t = reveal.elapsed();
		// openPlayed makes the open sound play once; a non-empty outfit picks the special variant.
		if (!reveal.openPlayed && t >= OPEN_SOUND_AT) {
			reveal.openPlayed = true;
			play(reveal, (reveal.outfit.isEmpty()
					? BleachSounds.LOOT_CRATE_OPEN
					: BleachSounds.LOOT_CRATE_OPEN_SPECIAL).get());
		}
		if (t > END)
			release();
	}

	static void logout() {
		release();
		// Forget the crate opens tracked for this connection.
		QuincyLootCrateEntity.clearClientOpens();
	}

	private static void play(Reveal reveal, SoundEvent sound) {
		// Played at the crate's position, falling back to the player's.
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null)
			return;
		Entity crate = mc.level.getEntity(reveal.entityId);
		// Half a block above the crate's feet.
		Vec3 at = crate != null ? crate.position().add(0, 0.5, 0) : mc.player.position();
		mc.level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.NEUTRAL, 1.0F, 1.0F, false);
	}

	/** Drops the active reveal and hands its textures over for release. */
	private static void release() {
		Reveal reveal = active;
		// Cleared before the textures are handed off, so tick and render stop using them at once.
		active = null;
		if (reveal == null)
			return;
		// Released through DeferredTextureRelease rather than freed here.
		DeferredTextureRelease.later(reveal.soulsId);
		DeferredTextureRelease.later(reveal.outfitId);
	}

	private static void prepare(Reveal reveal) {
		try {
			// Out-parameters shared by the three reads; readArgb nulls pixels[0] first, so a
			// failed read is never mistaken for the previous image, and size is only read when
			// pixels[0] is set.
			int[][] pixels = new int[1][];
			int[] size = new int[2];
			readArgb(SHEET, pixels, size);
			if (pixels[0] != null)
				reveal.glyphs = LootCrateCardImage.glyphs(pixels[0], size[0], size[1]);
			readArgb(SOUL_ICON, pixels, size);
			if (pixels[0] != null)
				reveal.icon = new LootCrateCardImage.Picture(pixels[0], size[0], size[1], true);
			// An empty outfit means nothing was won; outfitTexture stays null and render draws the
			// souls card alone.
			if (!reveal.outfit.isEmpty()) {
				readArgb(Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/inventory/gear/" + reveal.outfit + ".png"), pixels, size);
				LootCrateCardImage.Picture art = pixels[0] == null ? null
						: new LootCrateCardImage.Picture(pixels[0], size[0], size[1], false);
				BleachWearableCatalog.Wearable wear = BleachWearableCatalog.get(reveal.outfit);
				// Falls back to the raw outfit key when the catalog has no entry.
				String name = wear == null ? reveal.outfit : wear.displayName();
				int[] card = LootCrateCardImage.outfit(name, art, reveal.glyphs);
				reveal.outfitId = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/loot_crate/o" + made++);
				reveal.outfitTexture = register(reveal.outfitId, card, "BleachCraft loot crate outfit card");
			}
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not compose the loot crate cards.", exception);
		}
	}

	/**
	 * Recomposes only when the shown number changes. The first call registers a new texture; later
	 * calls overwrite its NativeImage in place and re-upload it, so one identifier serves the
	 * whole count-up.
	 */
	private static void updateSouls(Reveal reveal, long value) {
		if (value == reveal.soulsShown && reveal.soulsTexture != null)
			return;
		reveal.soulsShown = value;
		int[] card = LootCrateCardImage.souls(value, reveal.icon, reveal.glyphs);
		if (reveal.soulsTexture == null) {
			reveal.soulsId = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/loot_crate/s" + made++);
			reveal.soulsTexture = register(reveal.soulsId, card, "BleachCraft loot crate souls card");
			return;
		}
		NativeImage pixels = reveal.soulsTexture.getPixels();
		if (pixels == null)
			return;
		write(pixels, card);
		reveal.soulsTexture.upload();
	}

	private static DynamicTexture register(Identifier id, int[] argb, String label) {
		// Must match the 320x388 card arrays that write indexes as y * 320 + x.
		NativeImage pixels = new NativeImage(320, 388, true);
		write(pixels, argb);
		DynamicTexture texture = new DynamicTexture(() -> label, pixels);
		Minecraft.getInstance().getTextureManager().register(id, texture);
		return texture;
	}

	// Cards are 320x388.
	private static void write(NativeImage pixels, int[] argb) {
		for (int y = 0; y < 388; y++)
			for (int x = 0; x < 320; x++)
				pixels.setPixel(x, y, argb[y * 320 + x]);
	}

	/** Reads a resource pack PNG and hands it as tightly-packed {@code ARGB}, the frame {@link LootCrateCardImage} works in. */
	private static void readArgb(Identifier id, int[][] out, int[] size) {
		out[0] = null;
		Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
		if (resource.isEmpty())
			return;
		// Both the stream and the decoded image are closed when the block exits, on success or
		// failure.
		try (InputStream io = resource.get().open(); NativeImage image = NativeImage.read(io)) {
			int w = image.getWidth();
			int h = image.getHeight();
			int[] argb = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					argb[y * w + x] = image.getPixel(x, y);
			out[0] = argb;
			size[0] = w;
			size[1] = h;
		} catch (Exception exception) {
			BleachcraftMod.LOGGER.warn("Could not read {} for the loot crate cards.", id, exception);
		}
	}

	private static double clamp01(double value) {
		return value < 0 ? 0 : value > 1 ? 1 : value;
	}

	static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Reveal reveal = active;
		// Null glyphs means the font sheet failed to load or compose, so no card is drawn.
		if (reveal == null || reveal.glyphs == null)
			return;
		double t = reveal.elapsed();
		if (t < CARDS_AT || t > END)
			return;
		// The card's eased count-up: fast out of the gate, settling on the
		// real number.
		double since = t - CARDS_AT - 0.2;
		// Cubic ease-out over COUNT_UP seconds, starting 0.2 s after CARDS_AT. At since = 0.45,
		// easeIn = 1 - 0.5^3 = 0.875, so a payout of 1000 shows 875; before since reaches 0 it
		// shows 0, and from 0.9 on it shows the full amount.
		double easeIn = 1.0 - Math.pow(1.0 - clamp01(since / COUNT_UP), 3.0);
		updateSouls(reveal, Math.round(reveal.souls * easeIn));
		int w = graphics.guiWidth();
		int h = graphics.guiHeight();
		// Layout from the card's 80:97 aspect, centred as a unit with the
		// souls card leading.
		boolean two = reveal.outfitTexture != null;
		double rowHeight = h * ROW_HEIGHT;
		double cardW = rowHeight * 80.0 / 97.0;
		double gap = h * ROW_GAP;
		// Worked case at h = 240 with two cards: rowHeight 64.8, cardW about 53.4, gap 12, so
		// totalW is about 118.9 and the pair is centred on w.
		double totalW = (two ? 2 : 1) * cardW + (two ? gap : 0);
		double left = (w - totalW) / 2;
		double top = h * ROW_CENTRE_Y - rowHeight / 2;
		// The quad is grown by a margin on every side, with UVs reaching past
		// 0..1 by the same fraction so the card keeps its place inside it.
		double margin = rowHeight * MARGIN;
		// 0 until OUT_AT, then rising to 1 over BURN_OUT seconds; it is shared by both cards.
		double burn = clamp01((t - OUT_AT) / BURN_OUT);
		for (int i = 0; i < (two ? 2 : 1); i++) {
			DynamicTexture texture = i == 0 ? reveal.soulsTexture : reveal.outfitTexture;
			if (texture == null)
				continue;
			// The outfit card lands a beat after the souls card.
			double in = clamp01((t - CARDS_AT - i * SECOND) / BURN_IN);
			// Skips a card that has not yet started burning in or has fully burned out.
			if (in <= 0.001 || burn >= 0.999)
				continue;
			double x0 = left + i * (cardW + gap);
			// Cyan for the souls card, red for the outfit card; the alpha byte is forced opaque
			// when the quad is built.
			int tint = i == 0 ? 0x31D4F0 : 0xFF5C5C;
			TextureSetup setup = TextureSetup.singleTexture(
					texture.getTextureView(),
					RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			graphics.submitGuiElementRenderState(new CardQuad(
					new Matrix3x2f(graphics.pose()),
					(float) (x0 - margin), (float) (top - margin),
					(float) (x0 + cardW + margin), (float) (top + rowHeight + margin),
					(float) (margin / cardW), (float) (margin / rowHeight),
					0xFF000000 | tint, (float) in, (float) burn, i == 0 ? 0.125F : 0.375F,
					setup, w, h));
		}
	}

	/**
	 * One card as a GUI element. It holds a copy of the pose taken at submit time, the quad
	 * corners, the UV overshoot, the tint, the burn-in and burn-out levels, and a per-card seed
	 * (0.125 for souls, 0.375 for outfit).
	 */
	private record CardQuad(
			Matrix3x2f pose,
			float x0, float y0, float x1, float y1, float mu, float mv,
			int tint, float in, float out, float seed,
			TextureSetup textureSetup, int w, int h
	) implements GuiElementRenderState {
		/**
		 * Corners go top-left, bottom-left, bottom-right, top-right. Each vertex carries the same
		 * tint and normal, so only position and UV vary across the quad.
		 */
		@Override
		public void buildVertices(VertexConsumer consumer) {
			// {mu, mv} is the outward fraction of the quad beyond the card.
			// The normal carries the burn-in, the burn-out and the card's seed.
			consumer.addVertexWith2DPose(pose, x0, y0).setUv(-mu, -mv).setColor(tint).setNormal(in, out, seed);
			consumer.addVertexWith2DPose(pose, x0, y1).setUv(-mu, 1.0F + mv).setColor(tint).setNormal(in, out, seed);
			consumer.addVertexWith2DPose(pose, x1, y1).setUv(1.0F + mu, 1.0F + mv).setColor(tint).setNormal(in, out, seed);
			consumer.addVertexWith2DPose(pose, x1, y0).setUv(1.0F + mu, -mv).setColor(tint).setNormal(in, out, seed);
		}

		@Override
		public RenderPipeline pipeline() {
			// Drawn with the same pipeline as BurnTextOverlay, which receives the burn values
			// through the vertex normal.
			return BurnTextOverlay.PIPELINE;
		}

		@Override
		public @Nullable ScreenRectangle scissorArea() {
			return null;
		}

		@Override
		public @Nullable ScreenRectangle bounds() {
			// The bounds cover the whole GUI, and no scissor is set, so the margin-grown quad is
			// never clipped to the card.
			return new ScreenRectangle(0, 0, this.w, this.h);
		}
	}
}
