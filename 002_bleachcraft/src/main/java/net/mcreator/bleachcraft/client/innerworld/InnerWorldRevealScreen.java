/*
 * Plays a timed card reveal over another screen. init builds the card's pixels with
 * InnerWorldCardImage and registers them as a dynamic texture under a fresh id. Each frame,
 * extractRenderState turns elapsed wall-clock time through phase into burn-in, burn-out and dim
 * values, then draws a dim fill and one quad. tick closes the screen to its parent once TOTAL
 * seconds have passed, and removed hands the texture id to DeferredTextureRelease. The constructor
 * is private, so open is the only way to start a reveal.
 */
package net.mcreator.bleachcraft.client.innerworld;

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
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/**
 * The inner world card reveal.
 *
 * <p>The screen dims, the card burns in, holds, burns out, the dim fades and
 * the screen closes back to its parent. The card is composed once into a
 * dynamic texture and drawn as a single quad through the burn pipeline; this
 * screen only feeds it the phases and the texture.
 */
public final class InnerWorldRevealScreen extends Screen {

    // ── Timing, in seconds ───────────────────────────────────────────────────
    static final double DIM_IN = 0.35D;
    /**
     * The burn-in starts at 0.15 s, before the dim finishes its ramp at DIM_IN (0.35 s), so the
     * two overlap.
     */
    static final double BURN_START = 0.15D;
    static final double BURN_IN = 1.0D;
    static final double HOLD = 5.0D;
    static final double BURN_OUT = 1.0D;
    static final double DIM_OUT = 0.4D;

    /**
     * DIM is the peak share of black in the overlay, and phase scales its dim ramp by it. At full
     * dim the alpha is round(0.42 * 255) = 107.
     */
    static final double DIM = 0.42D;
    /** Card height as a share of the screen. */
    static final double CARD_HEIGHT = 0.74D;
    /** Room around the card, as a share of its height. */
    static final double MARGIN = 0.06D;
    /** Seed handed to the burn shader. */
    static final double SEED = 0.125D;

    /**
     * TOTAL is 0.15 + 1 + 5 + 1 + 0.4 = 7.55 s. DIM_IN is left out because it overlaps the burn
     * start.
     */
    static final double TOTAL = BURN_START + BURN_IN + HOLD + BURN_OUT + DIM_OUT;
    /**
     * The counter is shared by every instance and appended to the texture path, so each composed
     * card registers under its own id (c0, c1, …).
     */
    private static int made;

    private final @Nullable Screen parent;
    private final String themeId;
    private final String name;
    private final int colour;
    /**
     * The clock starts when the screen is constructed, not when it is first drawn.
     */
    private final long startNanos = System.nanoTime();
    private @Nullable Identifier textureId;
    private @Nullable DynamicTexture texture;

    private InnerWorldRevealScreen(
            @Nullable Screen parent, String themeId, String name, int colour) {
        super(Component.translatableWithFallback(
                "bleachcraft.inner_world.reveal", "Inner world"));
        this.parent = parent;
        this.themeId = themeId;
        this.name = name;
        // Masking to 24 bits means 0xff000000 | colour later yields an opaque tint, whatever high
        // bits the caller passed.
        this.colour = colour & 0xffffff;
    }

    /**
     * Open the reveal over whatever screen is up; a reveal already playing is
     * replaced and its parent kept. No-op with no player in the world.
     */
    public static void open(String themeId, String name, int colour) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return;
        }
        Screen parent = mc.gui.screen();
        // If a reveal is already showing, its parent is taken instead. Closing then returns to the
        // screen underneath rather than to the replaced reveal.
        if (parent instanceof InnerWorldRevealScreen) {
            parent = ((InnerWorldRevealScreen) parent).parent;
        }
        mc.gui.setScreen(new InnerWorldRevealScreen(parent, themeId, name, colour));
    }

    /**
     * The timeline: elapsed seconds → {@code [burn-in, burn-out, dim]}.
     */
    static double[] phase(double sec) {
        // outStart is 6.15 and end is 7.15. At sec = 0.7 the result is [0.55, 0, 0.42]. At sec =
        // 7.35 the dim is 1 - 0.2 / 0.4 = 0.5, giving [1, 1, 0.21].
        double outStart = BURN_START + BURN_IN + HOLD;
        double end = outStart + BURN_OUT;
        double dim;
        if (sec < DIM_IN) {
            dim = sec / DIM_IN;
        } else if (sec > end) {
            dim = clamp01(1.0D - (sec - end) / DIM_OUT);
        } else {
            dim = 1.0D;
        }
        double burnIn = clamp01((sec - BURN_START) / BURN_IN);
        double burnOut = clamp01((sec - outStart) / BURN_OUT);
        return new double[] { burnIn, burnOut, DIM * dim };
    }

    private static double clamp01(double v) {
        return v < 0.0D ? 0.0D : (v > 1.0D ? 1.0D : v);
    }

    private double elapsed() {
        return (System.nanoTime() - startNanos) / 1e9D;
    }

    @Override
    protected void init() {
        // init can run more than once for the same screen, and this guard keeps the card from
        // being composed and registered twice. If an earlier attempt failed, texture is still
        // null, so composition is tried again.
        if (texture != null) {
            return;
        }
        try {
            // The shown name comes from a per-theme translation key and falls back to the given
            // name.
            String shown = Component.translatableWithFallback(
                    "bleachcraft.inner_world." + themeId, name).getString();
            int[] pixels = composeCard(shown);
            NativeImage image = new NativeImage(
                    InnerWorldCardImage.WIDTH, InnerWorldCardImage.HEIGHT, true);
            for (int y = 0; y < InnerWorldCardImage.HEIGHT; y++) {
                for (int x = 0; x < InnerWorldCardImage.WIDTH; x++) {
                    image.setPixel(x, y, pixels[y * InnerWorldCardImage.WIDTH + x]);
                }
            }
            // The id is built only after the pixels have been copied, so a failed composition does
            // not use up a counter value.
            this.textureId = Identifier.fromNamespaceAndPath("bleachcraft",
                    "dynamic/inner_world_reveal/c" + made++);
            this.texture = new DynamicTexture(() -> "BleachCraft inner world card", image);
            Minecraft.getInstance().getTextureManager().register(textureId, texture);
        } catch (RuntimeException e) {
            BleachcraftMod.LOGGER.warn(
                    "Could not compose the inner world card for {}.", themeId, e);
            texture = null;
        }
    }

    private int[] composeCard(String shown) {
        NativeImage picture = null;
        NativeImage sheet = null;
        try {
            picture = read(Identifier.fromNamespaceAndPath("bleachcraft",
                    "textures/gui/inner_world_cards/" + themeId + ".png"));
            // A non-square picture is closed and dropped, so compose draws no picture. Nulling the
            // reference keeps finally from closing it a second time.
            if (picture != null && picture.getWidth() != picture.getHeight()) {
                // Only a square picture is used.
                picture.close();
                picture = null;
            }
            sheet = read(SHEET);
            // The pixels are copied out here, while both images are still open, because finally
            // closes them.
            int[] pic = picture == null ? null : argb(picture);
            int[] sh = sheet == null ? null : argb(sheet);
            if (pic == null) {
                BleachcraftMod.LOGGER.warn("Inner world card picture missing for {}.", themeId);
            }
            // A side of 0 goes with a null array; compose skips the picture or the name when its
            // input is missing.
            return InnerWorldCardImage.compose(pic, picture == null ? 0 : picture.getWidth(),
                    sh, sheet == null ? 0 : sheet.getWidth(),
                    sheet == null ? 0 : sheet.getHeight(),
                    shown, colour);
        } finally {
            // Both images are closed whether compose returns or throws.
            if (picture != null) {
                picture.close();
            }
            if (sheet != null) {
                sheet.close();
            }
        }
    }

    /** The font sheet the name is painted from. */
    private static final Identifier SHEET =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/font/upheaval.png");

    private static @Nullable NativeImage read(Identifier id) {
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(id);
        if (res.isEmpty()) {
            return null;
        }
        // Any read or decode failure returns null, the same as a missing resource, so callers
        // treat the two cases alike.
        try (InputStream in = res.get().open()) {
            return NativeImage.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    private static int[] argb(NativeImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = image.getPixel(x, y);
            }
        }
        return out;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false leaves the game running underneath the reveal.
        return false;
    }

    @Override
    public void tick() {
        // Closing is driven by elapsed wall-clock time rather than by counting ticks.
        if (elapsed() > TOTAL) {
            onClose();
        }
    }

    @Override
    public void onClose() {
        // Returning to parent may pass null when the reveal opened with no screen up.
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public void removed() {
        super.removed();
        // The id is queued with DeferredTextureRelease, and both fields are then cleared so a
        // later removed call queues nothing again.
        if (textureId != null) {
            DeferredTextureRelease.later(textureId);
        }
        textureId = null;
        texture = null;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // No menu background; the dim is drawn in extractRenderState.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        double[] phases = phase(elapsed());
        int gw = graphics.guiWidth();
        int gh = graphics.guiHeight();

        // Putting the alpha in the top byte with zero colour bits gives black at that opacity.
        int dimAlpha = (int) Math.round(phases[2] * 255.0D);
        if (dimAlpha > 0) {
            graphics.fill(0, 0, gw, gh, dimAlpha << 24);
        }

        // Nothing to draw before the burn-in starts or once the burn-out is done.
        if (texture == null || phases[0] <= 0.001D || phases[1] >= 0.999D) {
            return;
        }

        // The card takes 74% of the GUI height, and its width keeps the 188:205 texel ratio. For
        // example, gh = 240 gives height 177.6, width about 162.9 and a margin of about 10.66 on
        // each side.
        double height = gh * CARD_HEIGHT;
        double width = height * InnerWorldCardImage.CARD_W / (double) InnerWorldCardImage.CARD_H;
        double x0 = (gw - width) / 2.0D;
        double y0 = (gh - height) / 2.0D;
        // Both margins are taken from the height, so the border is equally wide on all four sides
        // in GUI units.
        double ox = height * MARGIN;
        double oy = height * MARGIN;

        // Linear filtering is used, and clamp-to-edge makes margin UVs outside [0, 1] read the
        // nearest edge texel instead of wrapping.
        TextureSetup setup = TextureSetup.singleTexture(
                texture.getTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        // mu and mv are the margin as a share of the card's width and height. The UVs run from -mu
        // to 1 + mu, so the texture still lands at card size inside the enlarged quad (about 10.66
        // / 162.9 ≈ 0.065 in the example).
        graphics.submitGuiElementRenderState(new CardQuad(
                new Matrix3x2f(graphics.pose()),
                (float) (x0 - ox), (float) (y0 - oy),
                (float) (x0 + width + ox), (float) (y0 + height + oy),
                (float) (ox / width), (float) (oy / height),
                0xff000000 | colour, (float) phases[0], (float) phases[1],
                (float) SEED, setup, gw, gh));
    }

    /** One quad through the burn pipeline; the burn phases and seed ride in the normal. */
    private record CardQuad(
            Matrix3x2f pose,
            float x0, float y0, float x1, float y1,
            float mu, float mv,
            int tint,
            float in, float out, float seed,
            TextureSetup textureSetup,
            int w, int h) implements GuiElementRenderState {

        /**
         * The vertices go top-left, bottom-left, bottom-right, top-right. Every vertex carries the
         * same tint and the same normal (in, out, seed) for the pipeline.
         */
        public void buildVertices(VertexConsumer consumer) {
            consumer.addVertexWith2DPose(pose, x0, y0).setUv(-mu, -mv).setColor(tint)
                    .setNormal(in, out, seed);
            consumer.addVertexWith2DPose(pose, x0, y1).setUv(-mu, 1.0F + mv).setColor(tint)
                    .setNormal(in, out, seed);
            consumer.addVertexWith2DPose(pose, x1, y1).setUv(1.0F + mu, 1.0F + mv).setColor(tint)
                    .setNormal(in, out, seed);
            consumer.addVertexWith2DPose(pose, x1, y0).setUv(1.0F + mu, -mv).setColor(tint)
                    .setNormal(in, out, seed);
        }

        public RenderPipeline pipeline() {
            return BurnTextOverlay.PIPELINE;
        }

        public @Nullable ScreenRectangle scissorArea() {
            return null;
        }

        /**
         * The bounds cover the whole GUI area, and no scissor is applied.
         */
        public @Nullable ScreenRectangle bounds() {
            return new ScreenRectangle(0, 0, w, h);
        }
    }
}
