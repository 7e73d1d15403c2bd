// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The keys of the window: a key goes to the open screen first (the loader's screen event may take it); one that no
 * screen takes goes to the key mappings bound to it (Escape pausing the game when no menu is open), and the loader's
 * key event follows. Typed characters go to the open screen. The clipboard is kept in memory, as there is no window
 * system.
 */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text; }

    /** A key pressed (action {@link InputConstants#PRESS}) or released ({@link InputConstants#RELEASE}). */
    public void keyPress(long window, int action, KeyEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getWindow().setKeyDown(event.key(), action != InputConstants.RELEASE);
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(event.key());
        Screen screen = minecraft.gui.screen();
        if (action == InputConstants.RELEASE) {
            KeyMapping.set(key, false);
            // No ScreenEvent.KeyReleased events are posted around this, unlike NeoForge's client,
            // which posts Pre and Post.
            if (screen != null && screen.keyReleased(event)) return;
        } else {
            // Only the Pre event is posted; NeoForge also posts ScreenEvent.KeyPressed.Post when
            // the screen leaves the key unhandled.
            if (screen != null && (NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, event)).isCanceled() || screen.keyPressed(event)))
                return;
            boolean noMenu = minecraft.gui.screen() == null || minecraft.gui.screen() instanceof PauseScreen pause && !pause.showsPauseMenu();
            if (noMenu && event.isEscape()) minecraft.pauseGame(false);
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(event, action));
    }

    /** A character typed: to the open screen, if any (the loader's event may take it first). */
    public void charTyped(long window, CharacterEvent event) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.CharacterTyped.Pre(screen, event)).isCanceled())
            screen.charTyped(event);
    }
}
