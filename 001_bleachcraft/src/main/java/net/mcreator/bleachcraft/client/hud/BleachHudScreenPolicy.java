/*
 * Decides from a screen's class name whether the HUD may draw over it. It renders when no screen
 * is open, and is hidden on option, settings, controls, language, sound, accessibility and
 * skin-customisation screens.
 */
package net.mcreator.bleachcraft.client.hud;

import java.util.Locale;

import net.minecraft.client.gui.screens.Screen;

public final class BleachHudScreenPolicy {
    private BleachHudScreenPolicy() {
    }

    public static boolean shouldRender(Screen screen) {
        return screen == null || shouldRenderClassName(screen.getClass().getName());
    }

    public static boolean shouldRenderClassName(String className) {
        if (className == null || className.isBlank()) {
            return true;
        }
        String normalized = className.toLowerCase(Locale.ROOT);
        // Every screen in the vanilla options package is excluded regardless of its simple name.
        if (normalized.contains(".gui.screens.options.")) {
            return false;
        }
        // Taking the later of '.' and '$' also strips the outer class name from nested screen
        // classes. Matching is case-insensitive because the name was lowercased.
        int separator = Math.max(normalized.lastIndexOf('.'), normalized.lastIndexOf('$'));
        String simpleName = separator >= 0 ? normalized.substring(separator + 1) : normalized;
        return !simpleName.endsWith("optionsscreen")
            && !simpleName.endsWith("settingsscreen")
            && !simpleName.equals("controlsscreen")
            && !simpleName.equals("keybindsscreen")
            && !simpleName.equals("languageselectscreen")
            && !simpleName.equals("languagescreen")
            && !simpleName.equals("soundscreen")
            && !simpleName.equals("accessibilityscreen")
            && !simpleName.equals("skincustomizationscreen");
    }
}
