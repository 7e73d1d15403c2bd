package net.mcreator.bleachcraft.client.menu;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.network.chat.Component;

/** Replaces vanilla's message screens during world loading and saving; while a world opens it keeps drawing frames itself. */
public final class BleachMessageScreen extends GenericMessageScreen {
    private static final long FRAME_MILLIS = 16L;
    /**
     * Static, so one failed frame stops frame drawing for every later message screen until the
     * game restarts.
     */
    private static boolean pumpBroken;

    private final BleachLoading.Mode mode;
    private final boolean pump;

    BleachMessageScreen(Component message, BleachLoading.Mode mode) {
        super(message);
        this.mode = mode;
        // Only opening modes draw frames themselves and record the join mode and stage; saving
        // screens just render normally.
        this.pump = BleachLoading.isOpening(mode);
        if (pump) {
            BleachLoading.beginJoin(mode);
            BleachLoading.stage(message);
        }
    }

    // The screen draws its visuals directly and has no widgets to set up.
    @Override
    protected void init() {}

    // Start drawing frames once the screen is actually added.
    @Override
    public void added() {
        super.added();
        if (pump) // loading replacements keep animating while the task is still alive
            schedule();
    }

    // Queue the next frame on the client thread after a short delay. Once a frame has failed,
    // no more are scheduled.
    private void schedule() {
        if (!pumpBroken)
            CompletableFuture.delayedExecutor(FRAME_MILLIS, TimeUnit.MILLISECONDS)
                    .execute(() -> minecraft.execute(this::frame));
    }

    private void frame() {
        // Stops the chain once this screen is no longer shown, so a replaced screen does not keep
        // scheduling frames.
        if (pumpBroken || minecraft.gui.screen() != this)
            return;
        try {
            // Rendering is forced from here while the client thread is busy with the load, so the
            // screen keeps animating.
            minecraft.renderFrame(false);
        } catch (RuntimeException e) {
            pumpBroken = true;
            BleachcraftMod.LOGGER.warn("Stopped drawing the loading screen during world loading.", e);
            return;
        }
        schedule();
    }

    // Only draws the deferred subtitles; no vanilla background.
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        minecraft.gui.hud.extractDeferredSubtitles();
    }

    // How many frames were drawn for each message, to check that the screen kept drawing.
    private static final Map<String, Integer> FRAMES = new LinkedHashMap<>();

    /** Clears the tally, ahead of one load; read through {@link #frameCounts()}. */
    public static void resetFrameCounts() {
        // The map is static and only grows between resets, with one key per distinct message
        // string.
        FRAMES.clear();
    }

    public static String frameCounts() {
        return FRAMES.toString();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // One entry per message, so the tally shows which stages were actually drawn
        FRAMES.merge(title.getString(), 1, Integer::sum);
        LoadingPainter.session()
                .draw(
                        graphics,
                        font,
                        new LoadingPainter.Frame(
                                BleachLoading.eyebrow(mode),
                                BleachLoading.name(mode),
                                title,
                                null,
                                null,
                                false,
                                0F));
    }
}
