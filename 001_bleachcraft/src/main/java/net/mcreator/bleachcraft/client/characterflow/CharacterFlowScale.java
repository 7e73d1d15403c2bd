/*
 * Forces a computed GUI scale while the character select or character creator screen is shown, and
 * restores the scale from the user's option when leaving them. The Opening handler records the
 * incoming screen and applies the scale. Closing reads that record, so moving from one held screen
 * straight to another skips the release. Init.Pre clears the record, and resizes recompute the
 * scale while a held screen is showing. None of this runs until register is called.
 */
package net.mcreator.bleachcraft.client.characterflow;

import com.mojang.blaze3d.platform.Window;

import net.mcreator.bleachcraft.client.customization.CharacterCreatorScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.WindowResizeEvent;
import net.neoforged.neoforge.common.NeoForge;

/** GUI scale held while the character select and character creator screens are open. */
public final class CharacterFlowScale {
    private static final float LINES_PER_SCALE = 360.0F;
    private static Screen opening;

    private CharacterFlowScale() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(CharacterFlowScale::onOpening);
        NeoForge.EVENT_BUS.addListener(CharacterFlowScale::onClosing);
        NeoForge.EVENT_BUS.addListener(CharacterFlowScale::onInit);
        NeoForge.EVENT_BUS.addListener(CharacterFlowScale::onResize);
    }

    static boolean held(Screen screen) {
        return screen instanceof CharacterSelectScreen
                || screen instanceof CharacterCreatorScreen;
    }

    static int scaleFor(Window window) {
        // Passing 0 asks for the largest scale the window allows, which caps the result.
        int most = window.calculateScale(0, Minecraft.getInstance().isEnforceUnicode());
        // One scale step per 360 pixels of height or 640 of width, whichever is smaller: 1920×1080
        // gives min(3, 3) = 3. The result is at least 1.
        int wanted = Math.round(Math.min(
                window.getHeight() / LINES_PER_SCALE,
                window.getWidth() / 640.0F));
        return Math.max(1, Math.min(most, wanted));
    }

    private static void hold() {
        Window window = Minecraft.getInstance().getWindow();
        int scale = scaleFor(window);
        // The scale is set only when it differs.
        if (window.getGuiScale() != scale) {
            window.setGuiScale(scale);
        }
    }

    private static void release() {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft.getWindow();
        window.setGuiScale(window.calculateScale(
                minecraft.options.guiScale().get(), minecraft.isEnforceUnicode()));
    }

    private static void onOpening(ScreenEvent.Opening event) {
        opening = event.getNewScreen();
        if (held(opening)) {
            hold();
        }
    }

    private static void onClosing(ScreenEvent.Closing event) {
        // Read before clearing, so a held screen replacing another held screen keeps the forced
        // scale.
        boolean next = opening != null && held(opening);
        opening = null;
        if (held(event.getScreen()) && !next) {
            release();
        }
    }

    private static void onInit(ScreenEvent.Init.Pre event) {
        opening = null;
    }

    private static void onResize(WindowResizeEvent event) {
        if (held(Minecraft.getInstance().gui.screen())) {
            hold();
        }
    }
}
