// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The mouse: whether the game holds the cursor, where it is in the window (its centre at first), and its buttons: a
 * click goes to the open screen at the cursor, or with none to the key mappings bound to the button (attack, use),
 * between the loader's mouse events.
 */
public class MouseHandler {
    private boolean mouseGrabbed;
    private double xpos = 427.0;
    private double ypos = 240.0;

    public boolean isMouseGrabbed() { return mouseGrabbed; }

    /**
     * Only sets the flag here; Minecraft also hides and centres the cursor through GLFW.
     */
    public void grabMouse() { mouseGrabbed = true; }

    public void releaseMouse() { mouseGrabbed = false; }

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    /** The cursor moves to a point of the window; the open screen hears of it in its own units. */
    public void onMove(long window, double x, double y) {
        // The window argument is ignored here, whereas Minecraft handles only events from its own
        // window.
        xpos = x;
        ypos = y;
        Screen screen = Minecraft.getInstance().gui.screen();
        int scale = Minecraft.getInstance().getWindow().getGuiScale();
        if (screen != null) screen.mouseMoved(x / scale, y / scale);
    }

    /** A mouse button pressed ({@link InputConstants#PRESS}) or released ({@link InputConstants#RELEASE}) where the cursor is. */
    public void onButton(long window, int button, int action, int modifiers) {
        Minecraft minecraft = Minecraft.getInstance();
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled()) return;
        Screen screen = minecraft.gui.screen();
        int scale = minecraft.getWindow().getGuiScale();
        MouseButtonEvent event = new MouseButtonEvent(xpos / scale, ypos / scale, button, modifiers);
        if (screen != null && action == InputConstants.PRESS) {
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, event)).isCanceled()) screen.mouseClicked(event, false);
        } else if (screen != null) {
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, event)).isCanceled()) screen.mouseReleased(event);
        } else {
            // A press with no screen open doesn't grab the mouse here, as it does in Minecraft.
            InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
            if (action == InputConstants.PRESS) KeyMapping.click(key);
            KeyMapping.set(key, action == InputConstants.PRESS);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, modifiers));
    }
}
