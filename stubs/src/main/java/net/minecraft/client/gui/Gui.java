// Stand-in for the host (net.minecraft.client.gui): the members the mods call; not the real library.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client's screen, overlay, HUD (its layers, in drawing order) and toasts. Each screen that opens is printed. */
public class Gui {
    public final Hud hud = new Hud();
    private List<RegisterGuiLayersEvent.Layer> guiLayers = List.of();
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;
    private final java.util.ArrayDeque<Screen> layers = new java.util.ArrayDeque<>();
    private Overlay overlay;
    /** Set while the client level is torn down; the stand-in tears none down, so it stays false. */
    private boolean clientLevelTeardownInProgress;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    /** Opens a screen (null closes the current one); listeners of the opening event may swap or refuse it. */
    public void setScreen(Screen next) {
        if (next != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
            if (opening.isCanceled()) return;
            next = opening.getNewScreen();
        }
        if (screen != null && screen != next) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(screen));
            screen.removed();
        }
        screen = next;
        if (next == null) {
            minecraft.mouseHandler.grabMouse();
        } else {
            minecraft.mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            next.added();
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
            // Printing the opened screen happens only in this stub; Minecraft prints nothing to
            // standard output here.
            if (screen == next) System.out.println("[screen] " + next.getClass().getName() + ": " + next.getTitle().getString());
        }
    }

    /** The HUD's layers, as the client's registration event left them. */
    public void setLayers(List<RegisterGuiLayersEvent.Layer> layers) { this.guiLayers = List.copyOf(layers); }

    /** Each HUD layer extracts what it draws, between the loader's layer events (a cancelled one is skipped); not while the HUD is hidden. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (hud.isHidden()) return;
        for (RegisterGuiLayersEvent.Layer layer : guiLayers) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, deltaTracker, layer.id(), layer.layer())).isCanceled()) continue;
            layer.layer().render(graphics, deltaTracker);
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, deltaTracker, layer.id(), layer.layer()));
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
    }

    /** Opens a screen over the current one, which comes back on popScreenLayer. */
    public void pushScreenLayer(Screen next) {
        if (screen != null) layers.push(screen);
        screen = null;
        setScreen(next);
    }

    public void popScreenLayer() {
        Screen below = layers.isEmpty() ? null : layers.pop();
        if (screen != null) screen.removed();
        screen = below;
    }

    public Overlay overlay() { return overlay; }
    public void setOverlay(Overlay overlay) { this.overlay = overlay; }
    public ToastManager toastManager() { return toastManager; }
}
