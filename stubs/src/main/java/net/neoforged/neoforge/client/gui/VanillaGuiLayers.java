// Stand-in for the host (net.neoforged.neoforge.client.gui): the members the mods call; not the real library.
package net.neoforged.neoforge.client.gui;

import java.util.List;
import net.minecraft.resources.Identifier;

/** The ids of the game's own HUD layers, in drawing order. */
public final class VanillaGuiLayers {
    /**
     * Only these eleven ids exist in this stub; NeoForge's class names more vanilla layers, such
     * as the armor and air levels.
     */
    public static final Identifier CAMERA_OVERLAYS = id("camera_overlays");
    public static final Identifier CROSSHAIR = id("crosshair");
    public static final Identifier HOTBAR = id("hotbar");
    public static final Identifier CONTEXTUAL_INFO_BAR_BACKGROUND = id("contextual_info_bar_background");
    public static final Identifier CONTEXTUAL_INFO_BAR = id("contextual_info_bar");
    public static final Identifier EXPERIENCE_LEVEL = id("experience_level");
    public static final Identifier PLAYER_HEALTH = id("player_health");
    public static final Identifier FOOD_LEVEL = id("food_level");
    public static final Identifier BOSS_OVERLAY = id("boss_overlay");
    public static final Identifier CHAT = id("chat");
    public static final Identifier TAB_LIST = id("tab_list");
    public static final List<Identifier> ALL = List.of(CAMERA_OVERLAYS, CROSSHAIR, HOTBAR, CONTEXTUAL_INFO_BAR_BACKGROUND,
            CONTEXTUAL_INFO_BAR, EXPERIENCE_LEVEL, PLAYER_HEALTH, FOOD_LEVEL, BOSS_OVERLAY, CHAT, TAB_LIST);

    private VanillaGuiLayers() { }

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("minecraft", path); }
}
