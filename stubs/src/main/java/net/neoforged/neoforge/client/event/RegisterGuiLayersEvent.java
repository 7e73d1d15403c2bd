// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Lets mods add HUD layers around the game's own, wrap them or replace them. Keeps the layers in drawing order. */
public class RegisterGuiLayersEvent extends RecordingRegistrationEvent {
    private final List<Layer> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        // Every game layer starts as a lambda that draws nothing. In NeoForge those layers carry
        // the game's own drawing, so wrapping one here wraps a no-op.
        for (Identifier id : VanillaGuiLayers.ALL) layers.add(new Layer(id, (graphics, delta) -> { }));
    }

    public void registerBelowAll(Identifier id, GuiLayer layer) { insert(0, id, layer, "below all"); }

    public void registerAboveAll(Identifier id, GuiLayer layer) { insert(layers.size(), id, layer, "above all"); }

    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) { insert(indexOf(other), id, layer, "below " + other); }

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) { insert(indexOf(other) + 1, id, layer, "above " + other); }

    public void wrapLayer(Identifier id, UnaryOperator<GuiLayer> wrapper) {
        int at = indexOf(id);
        layers.set(at, new Layer(id, wrapper.apply(layers.get(at).layer())));
        record("gui layer wrapped", id, null);
    }

    public void replaceLayer(Identifier id, GuiLayer layer) {
        layers.set(indexOf(id), new Layer(id, layer));
        record("gui layer replaced", id, null);
    }

    /** The layers in drawing order. */
    public List<Layer> layers() { return List.copyOf(layers); }

    private void insert(int at, Identifier id, GuiLayer layer, String where) {
        for (Layer existing : layers)
            if (existing.id().equals(id)) throw new IllegalArgumentException("Gui layer " + id + " is already registered");
        layers.add(at, new Layer(id, layer));
        record("gui layer", id + " (" + where + ")", null);
    }

    private int indexOf(Identifier id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).id().equals(id)) return i;
        throw new IllegalArgumentException("No gui layer " + id);
    }

    public record Layer(Identifier id, GuiLayer layer) {
    }
}
