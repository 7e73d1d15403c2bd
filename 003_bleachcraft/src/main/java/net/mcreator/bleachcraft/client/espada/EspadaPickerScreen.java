/*
 * Runs the Espada pledge picker: mouse and keyboard input is turned into calls on an
 * EspadaPickerState, and the state's queued events are acted on each frame. Choosing sends one
 * EspadaChoicePayload, cancelling closes the screen, and sound events play a click. Each frame
 * EspadaPickerPainter paints a board layer and an overlay layer at 480×270. Their pixels are
 * copied into two dynamic textures, which are drawn at an integer scale centred in the window, in
 * real pixels. The textures are released in removed(), and the digit mask is read once and shared
 * by every picker.
 */
package net.mcreator.bleachcraft.client.espada;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import java.io.InputStream;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.division.DivisionPickerLayout;
import net.mcreator.bleachcraft.client.division.DivisionPickerPainter;
import net.mcreator.bleachcraft.client.division.DivisionPickerState;
import net.mcreator.bleachcraft.network.EspadaChoicePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** The Espada pledge picker.
 *
 *  Drawn as two pictures: the board, and an overlay layer on top of it. */
public final class EspadaPickerScreen extends Screen {
    /**
     * The ids the two dynamic textures are registered under by upload and released under by
     * removed.
     */
    private static final Identifier BOARD = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/espada_picker_board");
    private static final Identifier OVER = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/espada_picker_over");
    private static final Identifier SHEET = Identifier.fromNamespaceAndPath("bleachcraft", "gear/arrancarnumber_spritesheet.png");
    /**
     * Class-load time, so now() returns seconds since then: 1.5e9 ns later gives 1.5.
     */
    private static final long EPOCH = System.nanoTime();

    /**
     * Shared by all pickers; once digitsTried is set a failed read is never retried, and the
     * painter is handed null.
     */
    private static @Nullable EspadaPickerDigits digits;
    private static boolean digitsTried;

    private final EspadaPickerState state;
    private final EspadaPickerWords words = new EspadaPickerWords();
    /**
     * Slot 0 holds the board and slot 1 the overlay; a slot is null until its first upload, after
     * a failed upload, and after removal.
     */
    private final @Nullable Surface[] surfaces = new Surface[2]; //board, over
    /**
     * Set by the first valid answer so at most one choice payload leaves this screen.
     */
    private boolean answered;

    /**
     * Rewritten every frame before drawing, and read by texelAt and type; before the first frame,
     * input maps at scale 1 from the origin.
     */
    private int scale = 1, faceX, faceY;

    public EspadaPickerScreen(int current) {
        super(Component.translatable("screen.bleachcraft.espada_picker.title"));
        this.state = new EspadaPickerState(now(), current);
    }

    private static double now() {
        return (System.nanoTime() - EPOCH) / 1e9;
    }

    private static @Nullable EspadaPickerDigits digits() {
        if (digitsTried) return digits;
        digitsTried = true;
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(SHEET);
             NativeImage image = NativeImage.read(in)) {
            int w = image.getWidth(), h = image.getHeight();
            int[] alpha = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    alpha[y * w + x] = (image.getPixel(x, y) >>> 24) & 0xff;
            digits = new EspadaPickerDigits(w, h, alpha);
        } catch (Exception exception) {
            BleachcraftMod.LOGGER.warn("Could not read the Espada numbers for the pledge picker.", exception);
        }
        return digits;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        Minecraft mc = Minecraft.getInstance();
        // Only textures that were registered get released.
        if (surfaces[0] != null) mc.getTextureManager().release(BOARD);
        if (surfaces[1] != null) mc.getTextureManager().release(OVER);
        surfaces[0] = surfaces[1] = null;
        super.removed();
    }

    private void answer(int number) {
        // answered is set before the send, so a choice made with no connection is dropped, not
        // retried.
        if (answered || !EspadaPickerLayout.valid(number)) return;
        answered = true;
        if (Minecraft.getInstance().getConnection() != null)
            ClientPacketDistributor.sendToServer(new EspadaChoicePayload(number));
    }

    // Input

    @Override
    public boolean keyPressed(KeyEvent event) {
        // GLFW key codes: A, D, W and S alongside the arrow keys, then Enter, keypad Enter and
        // Space as OK, and Escape and Backspace as BACK; any other key falls through to Screen.
        DivisionPickerState.Key key = switch (event.key()) {
            case 65, 263 -> DivisionPickerState.Key.LEFT;
            case 68, 262 -> DivisionPickerState.Key.RIGHT;
            case 87, 265 -> DivisionPickerState.Key.UP;
            case 83, 264 -> DivisionPickerState.Key.DOWN;
            case 257, 335, 32 -> DivisionPickerState.Key.OK;
            case 256, 259 -> DivisionPickerState.Key.BACK;
            default -> null;
        };
        if (key == null) return super.keyPressed(event);
        state.key(key, now());
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Negated so scrolling down gives a positive step, which the state turns into the next
        // number.
        state.wheel(-scrollY);
        return true;
    }

    @Override
    public void mouseMoved(double x, double y) {
        int[] p = texelAt(x, y);
        state.pointer(p[0], p[1]);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int[] p = texelAt(event.x(), event.y());
        // The right button counts as the secondary press.
        state.down(p[0], p[1], event.button() == GLFW.GLFW_MOUSE_BUTTON_2, now());
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releases of other buttons are swallowed without reaching the state.
        if (event.button() != GLFW.GLFW_MOUSE_BUTTON_1) return true;
        int[] p = texelAt(event.x(), event.y());
        state.up(p[0], p[1], now());
        return true;
    }

    private int[] texelAt(double x, double y) {
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        // Mouse coordinates arrive in GUI units, so they are multiplied back to window pixels
        // before being mapped into face texels.
        return DivisionPickerLayout.texelAt(x * gui, y * gui, faceX, faceY, scale);
    }

    // Render

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Nothing: extractRenderState dims the window itself.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        Minecraft mc = Minecraft.getInstance();
        double now = now();
        // Events are handled first because a choice or cancel may close the screen, which the next
        // check catches.
        handle(mc);
        if (mc.gui.screen() != this) return;
        if (state.done(now)) {
            mc.gui.setScreen(null);
            return;
        }

        Window window = mc.getWindow();
        float gui = window.getGuiScale();
        int realW = window.getWidth(), realH = window.getHeight();
        // The face size must match the 480×270 images built in upload.
        int fw = 480, fh = 270;
        scale = DivisionPickerLayout.scaleFor(realW, realH);
        // Centring example: a 1920 pixel window at scale 3 gives (1920 − 1440) / 2 = 240.
        faceX = (realW - fw * scale) / 2;
        faceY = (realH - fh * scale) / 2;

        Font font = mc.font;
        EspadaPickerPainter.Frame frame = EspadaPickerPainter.paint(state, now, words, font::width, digits());
        // If either upload fails the frame is skipped; the overlay is not uploaded when the board
        // has already failed.
        if (!upload(0, BOARD, frame.board()) || !upload(1, OVER, frame.over())) return;

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // The gui matrix is scaled by guiScale; undo it to get real pixels back.
            pose.scale(1f / gui, 1f / gui);

            // Dim the whole window behind the picker.
            graphics.fill(0, 0, realW, realH, 0xA0060709);

            // Both layers stretch the whole 480×270 texture onto a w×h rectangle at the face
            // origin.
            int w = fw * scale, h = fh * scale;
            graphics.blit(RenderPipelines.GUI_TEXTURED, BOARD, faceX, faceY,
                    0, 0, w, h, fw, fh, fw, fh, 0xFFFFFFFF);
            type(graphics, font, frame.board());

            // The overlay is drawn when it carries text, or whenever the picker is past browsing.
            if (!frame.over().texts.isEmpty() || state.mode() != DivisionPickerState.Mode.BROWSE) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, OVER, faceX, faceY,
                        0, 0, w, h, fw, fh, fw, fh, 0xFFFFFFFF);
                type(graphics, font, frame.over());
            }
        } finally {
            pose.popMatrix();
        }
    }

    private void type(GuiGraphicsExtractor graphics, Font font, EspadaPickerPainter.Layer layer) {
        Matrix3x2fStack pose = graphics.pose();
        for (DivisionPickerPainter.TextRun run : layer.texts) {
            int width = font.width(run.text());
            // Align 0 centres, 1 right-aligns, and anything else left-aligns; centring "x" 100
            // with width 41 gives 79.5, rounded to 80.
            long x0 = Math.round(run.align() == 0 ? run.x() - width / 2.0
                      : run.align() == 1 ? run.x() - width : run.x());
            long y0 = Math.round(run.y());
            // Alpha is clamped to 0 to 1 and scaled, so 0.5 becomes 128.
            int alpha = (int) Math.round(Math.max(0, Math.min(1, run.alpha())) * 255);
            pose.pushMatrix();
            try {
                // Run positions are in face texels; translating by scale and then scaling keeps
                // glyphs the same size as the painted pixels.
                pose.translate(faceX + x0 * (float) scale, faceY + y0 * (float) scale);
                pose.scale(scale, scale);
                graphics.text(font, run.text(), 0, 0, (alpha << 24) | run.rgb(), run.shadow());
            } finally {
                pose.popMatrix();
            }
        }
    }

    private boolean upload(int index, Identifier id, EspadaPickerPainter.Layer layer) {
        int w = 480, h = 270;
        try {
            Surface surface = surfaces[index];
            if (surface == null) {
                // Each slot's image and texture are created once and reused every frame after
                // that.
                NativeImage image = new NativeImage(w, h, true);
                DynamicTexture texture = new DynamicTexture(() -> "BleachCraft Espada picker " + index, image);
                Minecraft.getInstance().getTextureManager().register(id, texture);
                surfaces[index] = surface = new Surface(image, texture);
            }
            // The layer's pixels are read row-major at width 480, so 129600 entries are needed.
            int[] argb = layer.argb;
            for (int y = 0; y < h; y++) {
                int row = y * w;
                for (int x = 0; x < w; x++) surface.image().setPixel(x, y, argb[row + x]);
            }
            // Pushes the rewritten image to the texture each frame.
            surface.texture().upload();
            return true;
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Could not draw the Espada picker", exception);
            // Clearing the slot makes the next frame build a new image and texture.
            surfaces[index] = null;
            return false;
        }
    }

    private void handle(Minecraft mc) {
        for (DivisionPickerState.Event event : state.drain()) {
            switch (event.type()) {
                case CHOOSE -> answer(event.division());
                case CANCEL -> mc.gui.setScreen(null);
                case SOUND -> {
                    // Moves click highest and quietest, and the stamp lowest.
                    float pitch = switch (event.sound()) {
                        case MOVE -> 1.6f;
                        case OPEN -> 1.15f;
                        case BACK -> 0.9f;
                        case STAMP -> 0.6f;
                    };
                    float volume = event.sound() == DivisionPickerState.Sound.MOVE ? 0.25f : 0.4f;
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, volume));
                }
                // Any other event type is ignored.
                default -> {}
            }
        }
    }

    /**
     * Pairs the CPU image that gets written with the texture that gets drawn.
     */
    private record Surface(NativeImage image, DynamicTexture texture) {}
}
