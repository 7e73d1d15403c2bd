// Stand-in for the host (net.minecraft.client.renderer.state.gui): the members the mods call; not the real library.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** What the GUI submitted this frame, in strata (layers drawn one over the other). */
public class GuiRenderState {
    private final List<List<Object>> strata = new ArrayList<>(List.of(new ArrayList<>()));

    public void nextStratum() { strata.add(new ArrayList<>()); }

    /**
     * Bounds are ignored here; the game first moves above earlier elements whose bounds overlap.
     */
    public void addGuiElement(GuiElementRenderState element) { current().add(element); }

    public void addBlitToCurrentLayer(BlitRenderState blit) { current().add(blit); }

    public void addPicturesInPictureState(PictureInPictureRenderState picture) { current().add(picture); }

    public List<List<Object>> strata() { return strata; }

    private List<Object> current() { return strata.get(strata.size() - 1); }
}
