package net.mcreator.bleachcraft.client.menu;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3x2fStack;

/**
 * Re-skins an existing screen wholesale.
 *
 * <p>The game's {@link Screen} objects stay as they are; a registered factory
 * picks a skin per screen, and that skin takes over its rendering and input.
 * The background is the {@link MenuFrame} ground — blur and shade in-world,
 * the frame's own ground otherwise — with the frame's ribbon, masthead,
 * marker and footer drawn around the skin's content.</p>
 */
abstract class ScreenSkin {

    /**
     * Keyed weakly so a closed screen and its skin can be collected once nothing else holds the
     * screen; a screen keeps the same skin for its whole life.
     */
    private static final Map<Screen, ScreenSkin> SKINS = new WeakHashMap<>();
    /**
     * Until register installs a factory, no screen gets a skin and every event passes through
     * untouched.
     */
    private static Function<Screen, ScreenSkin> factory = s -> null;

    final Screen screen;
    final Minecraft minecraft = Minecraft.getInstance();
    final MenuFrame frame;
    final Font font;

    ScreenSkin(Screen screen, String seedTag) {
        this.screen = screen;
        this.frame = new MenuFrame(seedTag, 0.45f, 0.45f);
        this.font = minecraft.font;
    }

    /** The masthead carved into the ribbon. */
    abstract Component title();

    /**
     * Draws the re-skinned screen content and returns the marker position;
     * zero or less draws no marker.
     */
    abstract float draw(GuiGraphicsExtractor graphics, MenuMetrics m, int mouseX, int mouseY);

    /** Footer hint underneath the rule. */
    abstract String description();

    /** The keycaps strung along the footer. */
    abstract List<MenuFrame.Hint> hints();

    /**
     * Return value is ignored by the dispatcher; the key event is cancelled whenever a skin
     * exists, whatever this returns.
     */
    abstract boolean key(KeyEvent key);

    boolean chr(CharacterEvent ch) {
        return false;
    }

    /** A fresh press inside the panel. Returns whether the screen claimed it. */
    boolean click(float x, float y, boolean interacted) {
        return false;
    }

    void scroll(float x, float y, int direction) {
    }

    /**
     * Lays the backdrop and the re-skinned content, then the ribbon, masthead
     * and marker; the footer and hints go on the next stratum.
     */
    final void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        final MenuMetrics m = MenuMetrics.of(minecraft);
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Content is laid out in real pixels, so the GUI scale is undone here; the matching
            // pop in finally keeps the pose stack balanced even if a skin throws.
            pose.scale(1.0f / m.guiScale(), 1.0f / m.guiScale());
            if (MenuWorld.inWorld()) {
                MenuWorld.blur(graphics);
                MenuWorld.drawShade(graphics, frame.textures, m, MenuWorld.WIDE, 1f);
            }
            else {
                frame.ground.draw(graphics, m);
            }
            // Mouse coordinates arrive in scaled GUI units and are converted to real pixels,
            // rounded, to match the unscaled pose.
            float seal = draw(graphics, m, Math.round(m.real(mouseX)), Math.round(m.real(mouseY)));
            // Ribbon, masthead and marker come after the content so they always sit on top of it.
            frame.drawRibbon(graphics, m, 1f);
            frame.drawMasthead(graphics, font, m, title(), 1f);
            if (seal > 0) {
                frame.drawMarker(graphics, m, seal, 1f);
            }
            // Footer goes on a later stratum so it layers above everything drawn before, including
            // any blur.
            graphics.nextStratum();
            frame.drawFooter(graphics, font, m, description(), hints(), 1f);
        }
        finally {
            pose.popMatrix();
        }
    }

    /** Installs the skin factory and starts re-skinning screens. */
    static void register(Function<Screen, ScreenSkin> f) {
        factory = f;
        // Registering again adds a second set of listeners, so each event would be handled twice.
        NeoForge.EVENT_BUS.addListener(ScreenSkin::onRender);
        NeoForge.EVENT_BUS.addListener(ScreenSkin::onKey);
        NeoForge.EVENT_BUS.addListener(ScreenSkin::onChar);
        NeoForge.EVENT_BUS.addListener(ScreenSkin::onClick);
        NeoForge.EVENT_BUS.addListener(ScreenSkin::onRelease);
        NeoForge.EVENT_BUS.addListener(ScreenSkin::onDrag);
        NeoForge.EVENT_BUS.addListener(ScreenSkin::onScroll);
        NeoForge.EVENT_BUS.addListener(ScreenSkin::onClosing);
    }

    /**
     * A null factory result is not cached, so the factory is asked again on every event for
     * unskinned screens.
     */
    private static ScreenSkin of(Screen screen) {
        if (screen == null) {
            return null;
        }
        ScreenSkin skin = SKINS.get(screen);
        if (skin == null) {
            skin = factory.apply(screen);
            if (skin != null) {
                SKINS.put(screen, skin);
            }
        }
        return skin;
    }

    private static void onRender(ScreenEvent.Render.Pre event) {
        ScreenSkin skin = of(event.getScreen());
        if (skin != null) {
            // Cancelling the pre-render event stops the host screen from drawing itself; the skin
            // is then the only thing rendered.
            event.setCanceled(true);
            skin.render(event.getGuiGraphics(), event.getMouseX(), event.getMouseY());
        }
    }

    private static void onKey(ScreenEvent.KeyPressed.Pre event) {
        ScreenSkin skin = of(event.getScreen());
        if (skin != null) {
            event.setCanceled(true);
            skin.key(event.getKeyEvent());
        }
    }

    private static void onChar(ScreenEvent.CharacterTyped.Pre event) {
        ScreenSkin skin = of(event.getScreen());
        if (skin != null) {
            event.setCanceled(true);
            skin.chr(event.getCharacterEvent());
        }
    }

    private static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        ScreenSkin skin = of(event.getScreen());
        if (skin != null) {
            event.setCanceled(true);
            // Only the left button reaches the skin; other buttons are still swallowed.
            if (event.getButton() == 0) {
                MenuMetrics m = MenuMetrics.of(Minecraft.getInstance());
                skin.click(m.real(event.getMouseX()), m.real(event.getMouseY()),
                        false);
            }
        }
    }

    private static void onRelease(ScreenEvent.MouseButtonReleased.Pre event) {
        // The press was swallowed, so the release is swallowed too.
        if (of(event.getScreen()) != null) {
            event.setCanceled(true);
        }
    }

    private static void onDrag(ScreenEvent.MouseDragged.Pre event) {
        // A skinned pane has no drag; keep it from reaching the host screen.
        if (of(event.getScreen()) != null) {
            event.setCanceled(true);
        }
    }

    private static void onScroll(ScreenEvent.MouseScrolled.Pre event) {
        ScreenSkin skin = of(event.getScreen());
        if (skin != null) {
            event.setCanceled(true);
            // Scroll direction maps wheel up to -1 and wheel down to 1; horizontal-only scrolling
            // is swallowed without a call.
            if (event.getScrollDeltaY() != 0) {
                MenuMetrics m = MenuMetrics.of(Minecraft.getInstance());
                skin.scroll(m.real(event.getMouseX()), m.real(event.getMouseY()),
                        event.getScrollDeltaY() > 0 ? -1 : 1);
            }
        }
    }

    private static void onClosing(ScreenEvent.Closing event) {
        // Looks up without the factory so closing never creates a skin just to close it; the map
        // entry is left for the weak map to drop.
        ScreenSkin skin = SKINS.get(event.getScreen());
        if (skin != null) {
            skin.frame.close();
        }
    }
}
