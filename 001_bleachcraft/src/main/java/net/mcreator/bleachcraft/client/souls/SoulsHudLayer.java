package net.mcreator.bleachcraft.client.souls;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * Paints the on-screen souls counter as a GUI layer below chat, and lifts chat
 * clear of it while it is shown. Motion and fades are driven by a client clock
 * fed into {@link SoulsHudState}.
 *
 * <p>State lives in {@link SoulsHudState}. The counter is rendered from a code-
 * composed texture.</p>
 */
public final class SoulsHudLayer {
    private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "souls_counter");
    /*
     * The counter is composed from three textures: the frame, the orb icon and
     * the halo behind it. The digits are drawn by {@link SoulsCounterArt}.
     */
    private static final Identifier FRAME = texture("counter_frame");
    private static final Identifier ICON = texture("soul_icon");
    private static final Identifier HALO = texture("counter_halo");
    /** Dynamic texture holding the composed component each re-bake. */
    private static final Identifier COMPOSED = Identifier.fromNamespaceAndPath("bleachcraft",
            "dynamic/souls/counter");

    /** Window lines per texel scale step, handed to {@link SoulsHudState#texel}. */
    static final int TEXEL_LINES = 720;
    /** Left margin, in texels. */
    static final int MARGIN = 3;
    /** Gap kept between the counter and chat. */
    static final int CHAT_GAP = 2;

    private static final SoulsHudState STATE = new SoulsHudState();
    /** Animation clock in seconds; advances only while the game is not paused. */
    private static double clock;
    private static long lastNanos = -1L;
    private static SoulsCounterArt.@Nullable Sprites sprites;
    private static boolean spritesFailed;
    private static @Nullable NativeImage image;
    private static @Nullable DynamicTexture texture;
    /** The inputs the texture currently shows; re-paint only when they change. */
    private static @Nullable String composedKey;
    /** True iff the counter is visible this frame; read by the chat event to know
     *  whether to lift chat above it. Reset at the top of {@link #render}. */
    private static boolean shownThisFrame;
    /** Window y of the counter's resting top edge, read by the chat event. */
    private static int counterTopReal = Integer.MAX_VALUE;

    private SoulsHudLayer() {
    }

    public static void register(IEventBus modBus) {
        // Layer registration goes on the mod bus; the chat and logout listeners on the game bus.
        modBus.addListener(SoulsHudLayer::onRegisterGuiLayers);
        NeoForge.EVENT_BUS.addListener(SoulsHudLayer::onChat);
        NeoForge.EVENT_BUS.addListener(SoulsHudLayer::onLoggingOut);
    }

    /** A fresh total arrived. */
    static void accept(long total, long gained) {
        STATE.accept(total, gained, now());
    }

    /** The latest known total. */
    static long total() {
        return STATE.known();
    }

    /** Window pixels per counter texel. */
    static int texel(int windowHeight) {
        return SoulsHudState.texel(windowHeight, TEXEL_LINES);
    }

    /** How far chat must rise to clear the counter's top edge. */
    static int chatLift(int chatBottomGui, double guiScale, int counterTopReal, int texel) {
        return SoulsHudState.chatLift(chatBottomGui, guiScale, counterTopReal, texel, CHAT_GAP);
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Registering below chat keeps chat text drawn over the counter.
        event.registerBelow(VanillaGuiLayers.CHAT, LAYER, SoulsHudLayer::render);
    }

    /**
     * Pushes chat up above the counter while the counter is shown.
     */
    private static void onChat(CustomizeGuiOverlayEvent.Chat event) {
        // Nothing to clear when the counter was not drawn this frame or no resting top has been
        // recorded yet.
        if (!shownThisFrame || counterTopReal == Integer.MAX_VALUE) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Guarded to at least 1 so the conversion between GUI and window pixels never divides by
        // zero.
        double guiScale = Math.max(1, minecraft.getWindow().getGuiScale());
        int lift = chatLift(event.getPosY(), guiScale, counterTopReal,
                texel(minecraft.getWindow().getHeight()));
        if (lift > 0) {
            event.setPosY(event.getPosY() - lift);
        }
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Forget the counter so the next session starts fresh.
        STATE.reset();
        // Clearing the key forces a repaint on the next session even if the inputs match.
        composedKey = null;
    }

    /**
     * The animation clock: advances by real elapsed time (at most 0.25 s a step),
     * but holds while the game is paused.
     */
    private static double now() {
        long nanos = System.nanoTime();
        Minecraft minecraft = Minecraft.getInstance();
        // The first call only records the time; paused frames update lastNanos without advancing,
        // so unpausing does not jump ahead.
        if (lastNanos >= 0 && (minecraft == null || !minecraft.isPaused())) {
            // Capping each step at 0.25 s keeps a long stall from skipping animations.
            clock += Math.min(0.25, (nanos - lastNanos) / 1e9);
        }
        lastNanos = nanos;
        return clock;
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // Cleared first so the chat event never sees a stale value from an earlier frame.
        shownThisFrame = false;
        Minecraft minecraft = Minecraft.getInstance();
        SoulsHudState.View view = STATE.sample(now());
        if (!view.visible() || minecraft.player == null) {
            return;
        }
        int windowHeight = Math.max(1, minecraft.getWindow().getHeight());
        int texel = texel(windowHeight);
        /*
         * The counter's resting top sits 34 texels above the window bottom;
         * view.rise() lowers it by that many texels.
         */
        int top = windowHeight - (34 - view.rise()) * texel;
        shownThisFrame = true;
        // Chat clearance uses the resting top, not the animated one, so chat does not bob while
        // the counter slides.
        counterTopReal = windowHeight - 34 * texel;
        // Chat still counts as shown and lifted, but the counter itself is not drawn behind the
        // open chat screen.
        if (minecraft.gui.screen() instanceof ChatScreen) {
            return; // the counter steps aside while chat owns the corner
        }
        Identifier composed = compose(view);
        if (composed == null) {
            return; // sprites not ready — the counter stays hidden rather than crash
        }
        int alpha = Math.round(Math.clamp(view.alpha(), 0f, 1f) * 255f);
        if (alpha <= 0) {
            return;
        }
        float guiScale = (float) Math.max(1, minecraft.getWindow().getGuiScale());
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // draw in window pixels, each texture pixel a texel wide
            pose.scale(1f / guiScale, 1f / guiScale);
            pose.translate(MARGIN * texel, top);
            pose.scale(texel, texel);
            graphics.blit(RenderPipelines.GUI_TEXTURED, composed,
                    0, 0, 0f, 0f,
                    SoulsCounterArt.WIDTH, SoulsCounterArt.HEIGHT,
                    SoulsCounterArt.WIDTH, SoulsCounterArt.HEIGHT,
                    SoulsCounterArt.WIDTH, SoulsCounterArt.HEIGHT,
                    (alpha << 24) | 0xFFFFFF);
        } finally {
            pose.popMatrix();
        }
    }

    /** Re-paints the composed component only when the displayed inputs change. */
    private static @Nullable Identifier compose(SoulsHudState.View view) {
        SoulsCounterArt.Sprites art = sprites();
        if (art == null) {
            return null;
        }
        // The key covers every input to compose, so any change forces a repaint and an unchanged
        // frame reuses the upload.
        String key = view.total() + "|" + view.gained() + "|" + view.halo() + '|' + view.gainAlpha();
        if (key.equals(composedKey) && texture != null) {
            return COMPOSED;
        }
        try {
            // The image and texture are made and registered once, then overwritten in place on
            // later repaints.
            if (image == null || texture == null) {
                image = new NativeImage(SoulsCounterArt.WIDTH, SoulsCounterArt.HEIGHT, true);
                texture = new DynamicTexture(() -> "BleachCraft souls counter", image);
                Minecraft.getInstance().getTextureManager().register(COMPOSED, texture);
            }
            SoulsCounterArt.Image composed = SoulsCounterArt.compose(art,
                    view.total(), view.gained(), view.halo(), view.gainAlpha());
            for (int y = 0; y < composed.height(); y++) {
                for (int x = 0; x < composed.width(); x++) {
                    image.setPixel(x, y, composed.argb()[y * composed.width() + x]);
                }
            }
            texture.upload();
            composedKey = key;
            return COMPOSED;
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Could not paint the souls counter.", exception);
            // A paint failure disables the counter for the rest of the session, like a load
            // failure.
            spritesFailed = true;
            sprites = null;
            return null;
        }
    }

    /** Loads the three textures off the resource manager once; a failure hides
     *  the counter instead of retrying. */
    private static SoulsCounterArt.@Nullable Sprites sprites() {
        // After one failure the loading is never retried.
        if (sprites == null && !spritesFailed) {
            try {
                sprites = new SoulsCounterArt.Sprites(load(FRAME), load(ICON), load(HALO));
            } catch (Exception exception) {
                spritesFailed = true;
                BleachcraftMod.LOGGER.warn(
                        "Could not load the souls counter's art; the counter stays hidden.", exception);
            }
        }
        return sprites;
    }

    private static SoulsCounterArt.Image load(Identifier id) throws Exception {
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(id)
                .orElseThrow(() -> new IllegalStateException("missing " + id));
        // Both the stream and the decoded image are closed even if copying fails.
        try (InputStream stream = resource.open(); NativeImage png = NativeImage.read(stream)) {
            int w = png.getWidth(), h = png.getHeight();
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    argb[y * w + x] = png.getPixel(x, y);
                }
            }
            return new SoulsCounterArt.Image(w, h, argb);
        }
    }

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/souls/" + name + ".png");
    }
}
