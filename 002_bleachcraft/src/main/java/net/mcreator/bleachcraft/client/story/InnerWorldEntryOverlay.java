package net.mcreator.bleachcraft.client.story;

import net.mcreator.bleachcraft.client.vfx.ScreenSmokeVeil;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldEntryPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Screen effects for entering the inner world: a colored smoke swirl, a white fade
 *  and an FOV zoom, all timed by {@code InnerWorldEntryPayload}. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class InnerWorldEntryOverlay {
    private InnerWorldEntryOverlay() {}
    private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "inner_world_entry");

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        event.registerAboveAll(LAYER, InnerWorldEntryOverlay::render);
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (!InnerWorldEntryPayload.clientActive()) return;
        double t = InnerWorldEntryPayload.clientSeconds();
        double since = InnerWorldEntryPayload.clientSinceArrival();
        // Once the payload reports the entry done, the state is cleared and this frame draws
        // nothing.
        if (InnerWorldEntryPayload.done(t, since)) { InnerWorldEntryPayload.clearClient(); return; }

        int rgb = InnerWorldEntryPayload.clientRgb();
        // Colored smoke swirl, its core a darkened shade of the entry color.
        double swirl = InnerWorldEntryPayload.swirl(t, since);
        // The core is the entry color at 25% per channel, for example 0xFF8040 → 0x402010.
        if (swirl > 0) ScreenSmokeVeil.draw(g, swirl, t * 1.1, scale(rgb, 0.25), rgb, 1.0);
        // White fade over the whole screen.
        double white = InnerWorldEntryPayload.white(t, since);
        // Near-zero white fades are skipped rather than filled.
        if (white > 0.002) {
            // White is clamped to 0..1 before scaling, so alpha is 0..255. For example, 0.5 gives
            // 128.
            int a = (int) Math.round(Mth.clamp(white, 0, 1) * 255);
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), (a << 24) | 0xFFFFFF);
        }
    }

    /** Scales the FOV by the payload's zoom factor while the entry is active. */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        if (!InnerWorldEntryPayload.clientActive()) return;
        double k = InnerWorldEntryPayload.zoom(
            InnerWorldEntryPayload.clientSeconds(),
            InnerWorldEntryPayload.clientSinceArrival());
        // FOV is only ever narrowed. A factor of 0.999 or more leaves it unchanged, so the zoom
        // never widens the view.
        if (k < 0.999) event.setFOV((float) (event.getFOV() * k));
    }

    /** Clears the entry state on disconnect so it does not carry into the next join. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Without this, an entry in progress at disconnect would keep drawing after the next join.
        InnerWorldEntryPayload.clearClient();
    }

    private static int scale(int rgb, double f) {
        // Each channel is scaled and rounded separately. The result has no alpha byte.
        int r = (int) Math.round(((rgb >> 16) & 0xFF) * f);
        int gg = (int) Math.round(((rgb >> 8) & 0xFF) * f);
        int b = (int) Math.round((rgb & 0xFF) * f);
        return (r << 16) | (gg << 8) | b;
    }
}
