/*
 * Runs the Division picker: each input handler turns the pointer into texel coordinates and
 * forwards it, or a mapped key, to DivisionPickerState, which queues events. Each frame,
 * extractRenderState first drains those events (sounds, a choice, a cancel) and closes the screen
 * if needed. It then recomputes scale and face offset, has DivisionPickerPainter paint a board
 * layer and an overlay layer, copies them into two dynamic textures and blits them in physical
 * pixels with text drawn over them. The scale and offset written by rendering are what texelAt
 * reads, so input and paint share one geometry.
 */
package net.mcreator.bleachcraft.client.division;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.network.DivisionChoicePayload;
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

/**
 * Choose a Division, then confirm it.
 *
 * <p>The board and the overlay are painted into two dynamic textures each frame; text is drawn
 * on top with the real font.
 *
 * <p><b>The screen answers at most once.</b> Every close routes through {@link #answer}: a
 * confirmed choice sends its Division, any other close sends zero.
 */
public final class DivisionPickerScreen extends Screen {
    private static final Identifier BOARD = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/division_picker_board");
    private static final Identifier OVER = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/division_picker_over");

    /**
     * Clock origin fixed when the class loads; now() measures from it, so the state works with
     * small second counts.
     */
    private static final long EPOCH = System.nanoTime();

    /**
     * Sent back unchanged in every DivisionChoicePayload this screen sends.
     */
    private final int token;
    private final DivisionPickerState state;
    private final DivisionPickerWords words = new DivisionPickerWords();

    /**
     * Slot 0 holds the board and slot 1 the overlay; a slot is null until its first upload, after
     * a failed upload and after removal.
     */
    private final @Nullable Surface[] surfaces = new Surface[2];

    /**
     * Set by the first answer call, so later calls send nothing.
     */
    private boolean answered;

    /**
     * Until the first frame sets them, input is read with scale 1 and a zero offset.
     */
    private int scale = 1;
    private int faceX;
    private int faceY;

    public DivisionPickerScreen(int token) {
        super(Component.translatable("screen.bleachcraft.division_picker.title"));
        this.token = token;
        this.state = new DivisionPickerState(now());
    }

    private record Surface(NativeImage image, DynamicTexture texture) {}

    private static double now() {
        return (System.nanoTime() - EPOCH) / 1e9;
    }

    public int token() {
        return token;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        Minecraft mc = Minecraft.getInstance();
        if (surfaces[0] != null) mc.getTextureManager().release(BOARD);
        if (surfaces[1] != null) mc.getTextureManager().release(OVER);
        surfaces[0] = null;
        surfaces[1] = null;
        // If a choice was already sent this does nothing; otherwise the server learns that none
        // was made.
        answer(0);
        super.removed();
    }

    /** Sends the single answer (the chosen Division, or zero for none) and goes quiet. */
    private void answer(int division) {
        if (answered) return;
        answered = true;
        // With no connection nothing is sent, but answered stays set, so no later call can send.
        if (Minecraft.getInstance().getConnection() != null) {
            ClientPacketDistributor.sendToServer(new DivisionChoicePayload(token, division));
        }
    }

    @Override
    public void onClose() {
        // Answers before the screen goes; the answer(0) in removed() that follows then does
        // nothing.
        answer(0);
        super.onClose();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Two codes per direction, three for OK and two for BACK; unmapped keys go to the
        // superclass so its own key handling still applies.
        DivisionPickerState.Key key = switch (event.key()) {
            case 263, 65 -> DivisionPickerState.Key.LEFT;
            case 262, 68 -> DivisionPickerState.Key.RIGHT;
            case 265, 87 -> DivisionPickerState.Key.UP;
            case 264, 83 -> DivisionPickerState.Key.DOWN;
            case 257, 335, 32 -> DivisionPickerState.Key.OK;
            case 256, 259 -> DivisionPickerState.Key.BACK;
            default -> null;
        };
        if (key == null) return super.keyPressed(event);
        state.key(key, now());
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Negated so that scrolling down (negative scrollY) selects the next Division and
        // scrolling up the previous one.
        state.wheel(-scrollY);
        return true;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        int[] t = texelAt(mouseX, mouseY);
        state.pointer(t[0], t[1]);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int[] t = texelAt(event.x(), event.y());
        // Every button press is consumed; only button 1 counts as the right button.
        state.down(t[0], t[1], event.button() == 1, now());
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only the left button completes a click; releases of other buttons are swallowed.
        if (event.button() == 0) {
            int[] t = texelAt(event.x(), event.y());
            state.up(t[0], t[1], now());
        }
        return true;
    }

    /**
     * Pointer position measured from the face's top-left, in texels. The event arrives in GUI
     * pixels, so it is scaled back to physical first: physical is what {@link #scale} was sized
     * against.
     */
    private int[] texelAt(double guiX, double guiY) {
        // For example, at GUI scale 2 an event at x 100 is 200 physical pixels; with faceX 40 and
        // scale 2 that is texel (200 - 40) / 2 = 80.
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        return DivisionPickerLayout.texelAt(guiX * gui, guiY * gui, faceX, faceY, scale);
    }

    private void handle(Minecraft mc) {
        for (DivisionPickerState.Event event : state.drain()) {
            switch (event.type()) {
                // Only sends the choice; the screen stays open through the stamp until done()
                // reports the delay has passed.
                case CHOOSE -> answer(event.division());
                case CANCEL -> {
                    answer(0);
                    // Closing runs removed(), whose answer(0) is ignored because the cancel has
                    // just been answered.
                    mc.gui.setScreen(null);
                }
                case SOUND -> {
                    float pitch = switch (event.sound()) {
                        case MOVE -> 1.6f;
                        case OPEN -> 1.15f;
                        case BACK -> 0.9f;
                        case STAMP -> 0.6f;
                    };
                    float volume = event.sound() == DivisionPickerState.Sound.MOVE ? 0.25f : 0.4f;
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, volume));
                }
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The dimming behind the board is drawn in extractRenderState.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        double now = now();
        handle(mc);
        // A CANCEL event handled above may have replaced this screen; painting it then would
        // upload into textures removed() has released.
        if (mc.gui.screen() != this) return; // an event just closed the screen
        // The choice was already sent when CHOOSE was drained, so the close that follows sends
        // nothing more.
        if (state.done(now)) {
            mc.gui.setScreen(null);
            return;
        }

        Window window = mc.getWindow();
        float gui = (float) window.getGuiScale();
        int realW = window.getWidth();
        int realH = window.getHeight();
        // For example, a 1366×768 window gives min(1366/480, 768/270) = 2, a 960×540 face at (203,
        // 114); a 1920×1080 window gives scale 4 and a face filling it at (0, 0).
        scale = DivisionPickerLayout.scaleFor(realW, realH);
        faceX = (realW - DivisionPickerLayout.W * scale) / 2;
        faceY = (realH - DivisionPickerLayout.H * scale) / 2;

        Font font = mc.font;
        DivisionPickerPainter.Frame frame = DivisionPickerPainter.paint(state, now, words, font::width);
        // A failed upload skips this frame's drawing; the slot was cleared, so the next frame
        // tries to build a fresh surface.
        if (!upload(0, BOARD, frame.board())) return;
        if (!upload(1, OVER, frame.over())) return;

        // Draw in physical pixels: undo the GUI scale for the duration of this pass.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Dividing by the GUI scale lets every coordinate below be given in physical pixels.
            pose.scale(1 / gui, 1 / gui);
            graphics.fill(0, 0, realW, realH, 0xA0060709);
            int w = DivisionPickerLayout.W * scale;
            int h = DivisionPickerLayout.H * scale;
            // Draws the 480×270 texture over a w×h area, so each texel covers scale×scale pixels.
            graphics.blit(RenderPipelines.GUI_TEXTURED, BOARD, faceX, faceY, 0, 0, w, h,
                    DivisionPickerLayout.W, DivisionPickerLayout.H,
                    DivisionPickerLayout.W, DivisionPickerLayout.H, -1);
            type(graphics, font, frame.board());
            // The overlay is composited only when it carries text or a notice or stamp is showing.
            if (!frame.over().texts.isEmpty() || state.mode() != DivisionPickerState.Mode.BROWSE) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, OVER, faceX, faceY, 0, 0, w, h,
                        DivisionPickerLayout.W, DivisionPickerLayout.H,
                        DivisionPickerLayout.W, DivisionPickerLayout.H, -1);
                type(graphics, font, frame.over());
            }
        } finally {
            pose.popMatrix();
        }
    }

    /** Draws a layer's text runs with the real font, scaled to the face. */
    private void type(GuiGraphicsExtractor graphics, Font font, DivisionPickerPainter.Layer layer) {
        Matrix3x2fStack pose = graphics.pose();
        for (DivisionPickerPainter.TextRun run : layer.texts) {
            int width = font.width(run.text());
            // Align 0 centres the run on x, 1 ends it at x, anything else starts it at x; a
            // 40-wide run at x 100 centred starts at 80.
            long x0 = Math.round(switch (run.align()) {
                case 0 -> run.x() - width / 2.0;
                case 1 -> run.x() - width;
                default -> run.x();
            });
            long y0 = Math.round(run.y());
            // Alpha is clamped to 0..1, scaled to 0..255 and placed in the top byte above
            // run.rgb().
            int alpha = (int) Math.round(Math.max(0, Math.min(1, run.alpha())) * 255);
            pose.pushMatrix();
            try {
                // Translates in physical pixels, then scales so the font's own units become texels
                // and the text matches the painted layer.
                pose.translate(faceX + (float) x0 * scale, faceY + (float) y0 * scale);
                pose.scale(scale, scale);
                graphics.text(font, run.text(), 0, 0, alpha << 24 | run.rgb(), run.shadow());
            } finally {
                pose.popMatrix();
            }
        }
    }

    private boolean upload(int slot, Identifier id, DivisionPickerPainter.Layer layer) {
        final int w = DivisionPickerLayout.W;
        final int h = DivisionPickerLayout.H;
        try {
            Surface surface = surfaces[slot];
            if (surface == null) {
                // Created once per slot and reused every frame; only the pixels change.
                NativeImage image = new NativeImage(w, h, true);
                DynamicTexture texture = new DynamicTexture(() -> "BleachCraft Division picker " + slot, image);
                Minecraft.getInstance().getTextureManager().register(id, texture);
                surface = new Surface(image, texture);
                surfaces[slot] = surface;
            }
            int[] argb = layer.argb;
            // layer.argb is read row-major, w×h entries, index y·w + x.
            for (int y = 0; y < h; ++y) {
                int row = y * w;
                for (int x = 0; x < w; ++x) {
                    surface.image().setPixel(x, y, argb[row + x]);
                }
            }
            // Pushes the rewritten pixels to the texture each frame.
            surface.texture().upload();
            return true;
        } catch (RuntimeException exception) {
            // Dropping the slot makes the next upload rebuild the image and re-register the
            // texture under the same id.
            BleachcraftMod.LOGGER.warn("Could not draw the Division picker", exception);
            surfaces[slot] = null;
            return false;
        }
    }
}
