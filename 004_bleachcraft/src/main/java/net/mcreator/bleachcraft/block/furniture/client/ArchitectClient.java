package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.function.Supplier;

import net.mcreator.bleachcraft.block.furniture.ArchitectMode;
import net.mcreator.bleachcraft.block.furniture.ArchitectPayload;
import net.mcreator.bleachcraft.block.furniture.ArchitectPlanners;
import net.mcreator.bleachcraft.block.furniture.ArchitectsToolItem;
import net.mcreator.bleachcraft.block.furniture.MixBrushItem;
import net.mcreator.bleachcraft.block.furniture.RegionPaletteItem;
import net.mcreator.bleachcraft.block.furniture.TreeToolItem;
import net.mcreator.bleachcraft.block.furniture.UniversalToolItem;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Client glue for the Architect's Tool: the radial, undo and redo keybinds, the
 * shift-scroll option step, and a HUD toast that confirms mode changes.
 * <p>
 * The glyphs live on one sheet, 8 cells to a row, so each mode is addressed by index.
 * <p>
 * Undo and redo are plain client keys, sent to the server as the
 * {@code undo_last} and {@code redo_last} verbs of {@link ArchitectPayload}.
 */
public final class ArchitectClient {

    /** Mode icons, 8 cells per row, addressed by {@link ArchitectMode#icon}. */
    public static final Identifier SHEET = Identifier.fromNamespaceAndPath(
            "bleachcraft", "textures/gui/architect_modes.png");
    /** Sheet size and the size of one icon cell, in pixels. */
    public static final int SHEET_W = 384, SHEET_H = 144, ICON = 48;

    public static final Identifier CATEGORY =
            Identifier.fromNamespaceAndPath("bleachcraft", "blocks");
    public static final String KEY_NAME = "key.bleachcraft.architect_radial";
    public static final String UNDO_KEY_NAME = "key.bleachcraft.tool_undo";
    public static final String REDO_KEY_NAME = "key.bleachcraft.tool_redo";

    /** How long a mode-change toast stays up, and how much of that is full opacity. */
    private static final long SHOW_MS = 1400, HOLD_MS = 1000;
    public static final int DEFAULT_KEY = GLFW.GLFW_KEY_GRAVE_ACCENT;

    /** The client's radial binding, or null until it is set — the tick guards it. */
    public static KeyMapping RADIAL;
    /** Undo ({@code [}) and redo ({@code ]}) bindings, or null until set. */
    public static KeyMapping UNDO, REDO;

    /** The live radial binding, resolved at call time. {@code UNKNOWN} until the supplier is replaced. */
    public static Supplier<InputConstants.Key> BOUND = () -> InputConstants.UNKNOWN;

    /** The mode as of last tick, so a change is seen once and only once. */
    private static ArchitectMode lastMode;
    /** What the toast is showing, and when it appeared. */
    private static ArchitectMode shownMode;
    /**
     * Starting one full SHOW_MS in the past means the first frames already count as expired.
     */
    private static long shownAt = -SHOW_MS;

    /** When set, answers {@link #radialDown} instead of the key lookup. */
    public static volatile Boolean heldOverride;

    /** Fractional shift-scroll notches carried over between events. */
    private static double scrolled;

    private ArchitectClient() {
    }

    public static KeyMapping createKey(KeyMapping.Category category) {
        return new KeyMapping(KEY_NAME, InputConstants.Type.KEYSYM, DEFAULT_KEY, category);
    }

    /** {@code [}. */
    public static KeyMapping createUndoKey(KeyMapping.Category category) {
        return new KeyMapping(UNDO_KEY_NAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_BRACKET, category);
    }

    /** {@code ]}. */
    public static KeyMapping createRedoKey(KeyMapping.Category category) {
        return new KeyMapping(REDO_KEY_NAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_RIGHT_BRACKET, category);
    }

    /** Is the radial key physically held. Polled rather than listened for. */
    public static boolean radialDown() {
        // A set override wins over the physical key entirely.
        if (heldOverride != null) return heldOverride;
        return held(BOUND.get(), Minecraft.getInstance().getWindow());
    }

    /** True while {@code key} is physically pressed. */
    private static boolean held(InputConstants.Key key, Window window) {
        return switch (key.getType()) {
            // An unbound key never counts as held.
            case KEYSYM -> key.getValue() != InputConstants.UNKNOWN.getValue()
                    && InputConstants.isKeyDown(window, key.getValue());
            case MOUSE -> GLFW.glfwGetMouseButton(window.handle(), key.getValue()) == GLFW.GLFW_PRESS;
            // Other key types cannot be polled, so they count as held.
            default -> true;
        };
    }

    /** The dial's label, e.g. {@code `}. */
    public static String keyName() {
        // Before the binding exists, the label falls back to the default grave-accent key.
        return RADIAL == null ? "`" : RADIAL.getTranslatedKeyMessage().getString();
    }

    public static void init() {
        // Gives the item classes their screen openers, so items can open client screens without
        // referring to them.
        ArchitectsToolItem.OPEN_RADIAL = () -> ArchitectRadialScreen.open(false);
        UniversalToolItem.OPEN_DIAL = UniversalDialScreen::open;
        MixBrushItem.OPEN = MixBrushScreen::open;
        RegionPaletteItem.OPEN = RegionPaletteScreen::open;
        TreeToolItem.OPEN = TreeToolScreen::open;
        ArchitectPlanners.init();
    }

    /** Handle the radial, undo and redo presses, and watch for the mode changing under us. */
    public static void tick(Minecraft mc) {
        // Clearing lastMode here keeps a rejoin from announcing a stale change.
        if (mc.player == null) {
            lastMode = null;
            return;
        }
        if (RADIAL != null) {
            // Every queued click is drained, and clicks that arrive with a screen open or no tool
            // in hand are dropped rather than kept for later.
            while (RADIAL.consumeClick()) {
                if (mc.gui.screen() == null && ArchitectsToolItem.hand(mc.player) != null) {
                    ArchitectRadialScreen.open(true);
                }
            }
        }
        // Undo/redo are sent whether or not a tool is held, so they are checked
        // before the early-return below.
        if (UNDO != null) while (UNDO.consumeClick()) {
            if (mc.gui.screen() == null) ArchitectPayload.send("undo_last", "", 0);
        }
        if (REDO != null) while (REDO.consumeClick()) {
            if (mc.gui.screen() == null) ArchitectPayload.send("redo_last", "", 0);
        }
        // Reached even when the radial opened above, so the mode watch still runs on that tick.
        InteractionHand hand = ArchitectsToolItem.hand(mc.player);
        if (hand == null) {
            lastMode = null;
            return;
        }
        ItemStack stack = mc.player.getItemInHand(hand);
        ArchitectMode mode = ArchitectsToolItem.mode(stack);
        // A null lastMode means the tool was just picked up or the player just joined, so that
        // first tick records the mode without a toast.
        if (lastMode != null && mode != lastMode) announce(mc, mode, stack);
        lastMode = mode;
    }

    /** Tell the player the mode changed, with the mode's current option beside its name. */
    private static void announce(Minecraft mc, ArchitectMode mode, ItemStack stack) {
        String detail = switch (mode) {
            case SHAPE -> " \u00b7 " + ArchitectsToolItem.brush(stack).describe();
            // Tiles are square, so the one size is shown on both sides, e.g. 3 × 3.
            case TILES -> " \u00b7 " + ArchitectsToolItem.size(stack) + " \u00d7 " + ArchitectsToolItem.size(stack);
            case WIRE -> ArchitectsToolItem.wireAuto(stack) ? " \u00b7 auto-link" : "";
            default -> "";
        };
        mc.gui.hud.setOverlayMessage(Component.literal("Architect's Tool: " + mode.label() + detail), false);
        shownMode = mode;
        shownAt = Util.getMillis();
    }

    /**
     * A shift-scroll steps the option through the server. Only ever eaten while a tool is in
     * hand, so an empty hand still scrolls the hotbar.
     */
    public static boolean scroll(double amount) {
        Minecraft mc = Minecraft.getInstance();
        // A zero or unshifted scroll, or one with a screen open, is left to the game.
        if (amount == 0 || mc.player == null || mc.gui.screen() != null || !mc.player.isShiftKeyDown()) return false;
        if (ArchitectsToolItem.hand(mc.player) == null) return false;
        // Trackpads and free-spinning wheels report fractions, so carry the remainder
        // and send one step per whole notch.
        if (Math.signum(amount) != Math.signum(scrolled)) scrolled = 0;
        scrolled += amount;
        // Example: three events of 0.4 reach 1.2, send one step and carry 0.2.
        while (Math.abs(scrolled) >= 1) {
            int step = scrolled > 0 ? 1 : -1;
            scrolled -= step;
            // The sign sent is the opposite of the wheel direction.
            ArchitectPayload.send("step", "", -step);
        }
        return true;
    }

    /**
     * Draw the mode toast — centred, quick to read, and gone rather than lingering: it is a
     * confirmation, not an instrument panel.
     */
    public static void hud(GuiGraphicsExtractor graphics) {
        if (shownMode == null) return;
        long age = Util.getMillis() - shownAt;
        // A negative age means the clock stepped back since the toast started; nothing is drawn
        // then.
        if (age < 0 || age > SHOW_MS) return;
        // Full opacity for the first HOLD_MS, then a linear fade over the remaining 400 ms, e.g.
        // age 1200 gives (1400 - 1200) / 400 = 0.5 and a = 110.
        float alpha = age < HOLD_MS ? 1f : (SHOW_MS - age) / (float) (SHOW_MS - HOLD_MS);
        int a = (int) (220 * alpha);

        int size = 24;
        int x = graphics.guiWidth() / 2 - size / 2;
        int y = graphics.guiHeight() / 2 - size / 2;
        // The alpha byte never drops below 8, even at alpha 0, and is packed over white, e.g. a =
        // 110 gives tint 0x6EFFFFFF.
        icon(graphics, shownMode.icon(), x, y, size, (Math.max(8, a) << 24) | 0xFFFFFF);
    }

    /** One icon, scaled to {@code size}. The source cell stays square, so nothing squashes. */
    static void icon(GuiGraphicsExtractor g, int index, int x, int y, int size, int tint) {
        // The sheet is 384 / 48 = 8 cells wide and 144 / 48 = 3 tall, so valid indices are 0 to
        // 23, e.g. index 10 gives u = 96, v = 48.
        int u = (index % 8) * ICON, v = (index / 8) * ICON;
        g.blit(RenderPipelines.GUI_TEXTURED, SHEET, x, y, u, v, size, size, ICON, ICON, SHEET_W, SHEET_H, tint);
    }

}
