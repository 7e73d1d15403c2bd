/*
 * Runs the ink meditation on a 64×36 grid of coverage values from 0 to 1. Each tick spreads ink
 * inward from the border and from well-inked neighbours, uploads the grid to a dynamic texture,
 * and sends INK_FULL once average coverage reaches FULL. Mouse moves and clicks wipe cells along
 * the pointer path. Each frame draws the ink texture, the countdown and a hint card. Closing sends
 * CANCEL, and removal hands the texture to deferred release.
 */
package net.mcreator.bleachcraft.client.story;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Random;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.menu.DeferredTextureRelease;
import net.mcreator.bleachcraft.client.menu.InkHintCard;
import net.mcreator.bleachcraft.client.vfx.ScreenInk;
import net.mcreator.bleachcraft.story.arcs.inner.MeditationPayloads;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Client screen for the ink meditation challenge: ink creeps in from the screen edges
 *  on a coarse grid and the player wipes it away with the mouse; full coverage is
 *  reported to the server. */
public final class InkMeditationScreen extends Screen {
    static final int COLS = 64, ROWS = 36;
    /**
     * CREEP is the base gain per tick before the grain and edge factors. FULL is the average
     * coverage that triggers the report.
     */
    static final float CREEP = 0.085f, FULL = 0.985f;
    /**
     * Static counter that gives every created texture its own id, even across screen instances.
     */
    private static int made;
    private final MeditationPayloads.State state;
    private final Component hintTitle = Component.translatableWithFallback(
        "bleachcraft.meditation.ink.hint.title", "Use your mouse");
    private final Component hint;
    /**
     * Indexed y * COLS + x. Grain scales each cell's growth within [0.45, 1.55). Scratch is the
     * second buffer for tick.
     */
    private final float[] ink = new float[COLS * ROWS], grain = new float[ink.length], scratch = new float[ink.length];
    private final long openedNanos = System.nanoTime();
    private boolean fullSent, held;
    private double lastX = -1, lastY = -1;
    private Identifier textureId;
    private DynamicTexture texture;

    InkMeditationScreen(MeditationPayloads.State state) {
        super(Component.translatableWithFallback("bleachcraft.meditation.ink.title", "Clean the ink"));
        this.state = state;
        this.hint = Component.translatableWithFallback(state.line() + ".hint",
            "Move the mouse to keep your screen clear. Hold click to wipe wider.");
        // Seeding from the start tick makes the grain pattern the same for the same challenge
        // start.
        Random random = new Random(state.startTick());
        for (int i = 0; i < grain.length; i++) grain[i] = 0.45f + random.nextFloat() * 1.1f;
    }

    @Override protected void init() {
        // init also runs on resize; the guard keeps a single texture.
        if (texture != null) return;
        try {
            textureId = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/ink_meditation/f" + made++);
            texture = new DynamicTexture(() -> "BleachCraft ink coverage", new NativeImage(COLS, ROWS, true));
            Minecraft.getInstance().getTextureManager().register(textureId, texture);
            upload();
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Could not create the ink coverage texture.", exception);
            texture = null;
        }
    }
    @Override public boolean isPauseScreen() { return false; }

    @Override public void onClose() {
        MeditationClient.send(MeditationPayloads.Request.Action.CANCEL);
        super.onClose();
    }

    @Override public void removed() {
        super.removed();
        if (textureId != null) DeferredTextureRelease.later(textureId);
        textureId = null;
        texture = null;
        InkHintCard.close();
    }

    @Override public void tick() {
        // Growth reads last tick's values only; updating in place would let ink sweep across a
        // whole row in one tick.
        System.arraycopy(ink, 0, scratch, 0, ink.length);
        for (int y = 0; y < ROWS; y++) for (int x = 0; x < COLS; x++) {
            int i = y * COLS + x; if (ink[i] >= 1f) continue;
            boolean edge = x == 0 || y == 0 || x == COLS - 1 || y == ROWS - 1;
            float near = Math.max(Math.max(at(x - 1, y), at(x + 1, y)), Math.max(at(x, y - 1), at(x, y + 1)));
            // An edge cell with grain 1.0 gains 0.085 × 0.6 = 0.051 per tick. An interior cell
            // next to one above 0.55 gains 0.085 × grain.
            if (edge || near > 0.55f) scratch[i] = Math.min(1f, ink[i] + CREEP * grain[i] * (edge ? 0.6f : 1f));
        }
        System.arraycopy(scratch, 0, ink, 0, ink.length);
        upload();
        // fullSent limits the report to once per screen.
        if (!fullSent && coverage() >= FULL) { fullSent = true; MeditationClient.send(MeditationPayloads.Request.Action.INK_FULL); }
    }

    /**
     * Cells outside the grid read as 0, so they never count as inked neighbours.
     */
    private float at(int x, int y) { return x < 0 || y < 0 || x >= COLS || y >= ROWS ? 0f : ink[y * COLS + x]; }

    float coverage() {
        double sum = 0; for (float v : ink) sum += v; return (float) (sum / ink.length);
    }

    private void upload() {
        if (texture == null) return;
        NativeImage image = texture.getPixels(); if (image == null) return;
        for (int y = 0; y < ROWS; y++) for (int x = 0; x < COLS; x++) image.setPixel(x, y, ScreenInk.texel(ink[y * COLS + x]));
        texture.upload();
    }

    /**
     * The floor of 1 keeps cell sizes non-zero before width and height are set.
     */
    private double cellW() { return Math.max(1, width) / (double) COLS; }
    private double cellH() { return Math.max(1, height) / (double) ROWS; }

    private void wipe(double gx, double gy, double radiusCells, float strength) {
        // Aspect turns column offsets into row-height units so the wipe is round on screen; rx is
        // the radius counted in columns.
        double cw = cellW(), ch = cellH(), aspect = cw / ch, fx = gx / cw, fy = gy / ch;
        int rx = (int) Math.ceil(radiusCells / aspect), ry = (int) Math.ceil(radiusCells), cx = (int) fx, cy = (int) fy;
        for (int y = cy - ry; y <= cy + ry; y++) for (int x = cx - rx; x <= cx + rx; x++) {
            if (x < 0 || y < 0 || x >= COLS || y >= ROWS) continue;
            double d = Math.hypot((x + 0.5 - fx) * aspect, y + 0.5 - fy); if (d > radiusCells) continue;
            // Linear falloff: with radius 2.2 and strength 0.30, the centre cell loses 0.30, and a
            // cell at distance 2.2 loses 0.30 × (1 − 2.2/2.7) ≈ 0.056.
            int i = y * COLS + x; ink[i] = Math.max(0f, ink[i] - strength * (float) (1 - d / (radiusCells + 0.5)));
        }
    }

    private void stroke(double x, double y) {
        // The first move has no previous point, so it starts the stroke where it is.
        if (lastX < 0) { lastX = x; lastY = y; }
        double length = Math.hypot(x - lastX, y - lastY);
        // Wipes are sampled at most 0.75 cell heights apart; a 30-pixel move with 10-pixel cells
        // gives 4 wipes.
        int steps = Math.max(1, (int) (length / (cellH() * 0.75))); // fill every cell under a fast swipe
        // Holding a button widens the wipe from 2.2 to 4.2 cells and raises strength from 0.30 to
        // 0.9.
        for (int s = 1; s <= steps; s++) { double t = s / (double) steps; wipe(lastX + (x - lastX) * t, lastY + (y - lastY) * t, held ? 4.2 : 2.2, held ? 0.9f : 0.30f); }
        lastX = x; lastY = y;
    }
    @Override public void mouseMoved(double x, double y) { stroke(x, y); }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Resetting the last point stops a click from wiping a line from the previous pointer
        // position.
        held = true; lastX = event.x(); lastY = event.y(); stroke(event.x(), event.y()); return true;
    }
    @Override public boolean mouseReleased(MouseButtonEvent event) { held = false; return true; }

    // No background panel or scrim, so the world stays visible behind the ink.
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        if (texture != null) ScreenInk.draw(g, texture.getTextureView(), (System.nanoTime() - openedNanos) / 1e9, 1f);
        Minecraft mc = Minecraft.getInstance();
        // Live coverage is passed to the countdown drawing.
        MeditationClient.drawCountdown(g, mc.font, state, partial, coverage());
        g.nextStratum(); // card above countdown and ink
        InkHintCard.draw(g, mc.font, hintTitle.getString(), hint.getString(), (System.nanoTime() - openedNanos) / 1e9f);
    }
}
