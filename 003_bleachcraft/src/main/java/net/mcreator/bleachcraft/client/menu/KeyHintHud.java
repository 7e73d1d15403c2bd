/*
 * Draws a fading panel of control hints above the hotbar. render checks whether the panel may show
 * at all and restarts the fade timer when needed, then asks KeyHintRules which hints apply and how
 * opaque they are; draw lays out key caps and labels on shaded bands. Key and mouse presses,
 * turning the setting on, coming back into view and switching battle mode all reset lastInput, so
 * the hints reappear fully and then fade. The on/off setting is read lazily from a properties file
 * in the config directory and written back on each change, keeping any other keys in that file.
 */
package net.mcreator.bleachcraft.client.menu;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.hud.BleachHudCanvas;
import net.mcreator.bleachcraft.client.tutorial.TutorialClient;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class KeyHintHud {
    private static final Identifier LAYER =
            Identifier.fromNamespaceAndPath("bleachcraft", "key_hints");
    private static final MenuTextures TEXTURES = new MenuTextures("key_hints");

    private static final String FILE = "bleachcraft-hud.properties";
    private static final String PROPERTY = "keyHints";

    private static final int ROW = 15;
    private static final int BAND_ROWS = 19;
    private static final float ANCHOR_X = 10.0f;
    private static final float ANCHOR_Y = 108.0f;
    private static final float SCALE = 0.7F;

    /**
     * Null until first asked for, so the file is read only on the first call to enabled().
     */
    private static Boolean enabled;
    /**
     * Wall-clock milliseconds of the last reset. The value -1 means no input yet, which
     * KeyHintRules.alpha turns into an alpha of zero.
     */
    private static long lastInput = -1L;
    /**
     * Starts true, so the first visible frame counts as coming into view and starts the timer.
     */
    private static boolean covered = true;
    /**
     * Null forces the first visible frame to record the mode and restart the timer.
     */
    private static Boolean lastBattle;

    private KeyHintHud() {
    }

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {

        // The key and mouse listeners are added here, once, at the moment the GUI layer is
        // registered.
        event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER, KeyHintHud::render);
        NeoForge.EVENT_BUS.addListener(KeyHintHud::onKey);
        NeoForge.EVENT_BUS.addListener(KeyHintHud::onMouse);
    }

    public static boolean enabled() {
        if (enabled == null) {
            enabled = read();
        }
        return enabled;
    }

    /**
     * The cached value changes even if saving fails. Turning hints on restarts the timer so they
     * appear at once instead of staying faded out.
     */
    public static void setEnabled(boolean next) {
        enabled = next;
        write(next);
        if (next) {
            input();
        }
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }

    private static boolean read() {
        Properties properties = new Properties();
        try {
            if (Files.isRegularFile(file())) {
                try (Reader reader = Files.newBufferedReader(file())) {
                    properties.load(reader);
                }
            }
            // A missing file or missing key means enabled. Only the text false, ignoring case and
            // surrounding spaces, turns hints off, so a value such as no leaves them on. Read
            // errors and malformed escapes also fall back to enabled.
            return !"false".equalsIgnoreCase(properties.getProperty(PROPERTY, "true").trim());
        } catch (IOException | IllegalArgumentException exception) {
            BleachcraftMod.LOGGER.warn("Using the default control hints setting: {}", exception.toString());
            return true;
        }
    }

    private static void write(boolean value) {
        Properties properties = new Properties();
        try {
            // The existing file is loaded first so other properties stored in it survive the
            // rewrite.
            if (Files.isRegularFile(file())) {
                try (Reader reader = Files.newBufferedReader(file())) {
                    properties.load(reader);
                }
            }
            properties.setProperty(PROPERTY, Boolean.toString(value));
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file())) {
                properties.store(writer, "BleachCraft HUD: keyHints shows the control hints");
            }
        } catch (IOException | IllegalArgumentException exception) {
            BleachcraftMod.LOGGER.warn("Could not save the control hints setting: {}", exception.toString());
        }
    }

    private static void input() {
        lastInput = System.currentTimeMillis();
    }

    private static void onKey(InputEvent.Key event) {
        // Only presses count; key repeats and releases leave the timer alone.
        if (event.getAction() == GLFW.GLFW_PRESS) {
            input();
        }
    }

    private static void onMouse(InputEvent.MouseButton.Post event) {
        if (event.getAction() == GLFW.GLFW_PRESS) {
            input();
        }
    }

    private static boolean hidden(Minecraft minecraft) {
        // Any one of these hides the panel: the setting is off, there is no living non-spectator
        // player, a screen is open, the HUD is hidden, or a tutorial card is showing.
        return !enabled()
                || minecraft.player == null
                || !minecraft.player.isAlive()
                || minecraft.player.isSpectator()
                || minecraft.gui.screen() != null
                || minecraft.gui.hud.isHidden()
                || TutorialClient.cardShowing();
    }

    private static String bound(Minecraft minecraft, String name) {

        // The use key is read directly from the options. Other names are found by scanning every
        // mapping, and null is returned for unknown names, which KeyHintRules then drops.
        if (KeyHintRules.USE.equals(name)) {
            return nameOf(minecraft.options.keyUse);
        }
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            if (name.equals(mapping.getName())) {
                return nameOf(mapping);
            }
        }
        return null;
    }

    private static String nameOf(KeyMapping mapping) {
        if (mapping.isUnbound()) {
            return null;
        }
        // Mouse button names are shortened, for example Right Button becomes RMB. An empty result
        // counts as unbound.
        String name = KeyHintRules.shortKey(mapping.getTranslatedKeyMessage().getString().strip());
        return name.isEmpty() ? null : name;
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (hidden(minecraft)) {
            // Marking the panel covered while hidden lets the next visible frame restart the fade.
            covered = true;
            return;
        }

        // Coming back into view restarts the fade timer.
        if (covered) {
            covered = false;
            input();
        }

        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(minecraft.player);
        // Missing player variables count as being out of battle.
        boolean battle = variables != null && variables.BattleMode;

        // A mode switch changes the hint list, so it also restarts the timer.
        if (lastBattle == null || lastBattle != battle) {
            lastBattle = battle;
            input();
        }

        float shown = KeyHintRules.alpha(System.currentTimeMillis(), lastInput);
        // Once fully faded, the method returns before any key lookup or drawing.
        if (shown <= 0F) {
            return;
        }

        List<KeyHintRules.Hint> hints =
                KeyHintRules.select(battle, name -> bound(minecraft, name));
        if (hints.isEmpty()) {
            return;
        }

        draw(graphics, minecraft, hints, shown);
    }

    private static void draw(
            GuiGraphicsExtractor graphics,
            Minecraft minecraft,
            List<KeyHintRules.Hint> hints,
            float shown) {
        MenuMetrics m = MenuMetrics.of(minecraft);
        Font font = minecraft.font;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            BleachHudCanvas.Canvas canvas = BleachHudCanvas.bars(graphics);

            // Divides out the GUI scale. Positions below are then multiplied back by m.guiScale()
            // explicitly and rounded to whole units.
            pose.scale(1.0f / m.guiScale(), 1.0f / m.guiScale());

            // The anchor is scaled and rounded; for example, with poseScale 1 and guiScale 2 it
            // lands at 20, 216.
            float left = Math.round(ANCHOR_X * canvas.poseScale() * m.guiScale());
            float top = Math.round(ANCHOR_Y * canvas.poseScale() * m.guiScale());
            // Translate to the anchor, scale, then translate back. This shrinks everything to
            // SCALE around the anchor, which stays in place.
            pose.translate(left, top);
            pose.scale(SCALE, SCALE);
            pose.translate(-left, -top);

            int t2 = m.t2();

            // A first pass measures every hint so all caps right-align on one column and all
            // labels start on another.
            int capColumn = 0;
            int labelColumn = 0;
            String[] labels = new String[hints.size()];
            for (int index = 0; index < hints.size(); index++) {
                var hint = hints.get(index);
                labels[index] = Component.translatable(hint.label()).getString().toUpperCase(Locale.ROOT);
                capColumn = Math.max(capColumn, MenuFrame.capWidth(font, m, hint.key(), null));
                labelColumn = Math.max(labelColumn, MenuType.width(font, labels[index], t2, 1.0f));
            }
            int width = capColumn + 5 * t2 + labelColumn;

            // Everything shifts right by 7 * t2. The band is drawn back at left - 7 * t2, and its
            // 14 extra columns pad 7 on each side of the content.
            left += 7 * t2;

            // Alpha byte for the key caps: 1.0 gives 255 and 0.5 gives 128.
            int a = Math.round(shown * 255f);

            int bandCols = Math.ceilDiv(width, t2) + 14;
            // The band is cached under its size, so it is repainted only when the column count
            // changes.
            var band = TEXTURES.get("band", bandCols + "x" + BAND_ROWS,
                    () -> MenuPaint.band(bandCols, BAND_ROWS, 190));

            for (int index = 0; index < hints.size(); index++) {
                var hint = hints.get(index);
                // Each row is ROW * t2 tall, and centre is its midpoint. For example, with t2 = 2,
                // row 1 is centred at top + 30 + 15.
                float centre = top + index * ROW * t2 + ROW * t2 / 2f;

                if (band != null) {
                    MenuTextures.draw(graphics, band, left - 7 * t2, centre - BAND_ROWS * t2 / 2f,
                            t2, MenuPaint.white(shown));
                }

                int capW = MenuFrame.capWidth(font, m, hint.key(), null);
                // Subtracting each cap's own width from the cap column right-aligns the caps.
                MenuChrome.keyCap(graphics, font, hint.key(), null,
                        left + capColumn - capW, centre, m, a);

                MenuType.draw(graphics, font, labels[index], left + capColumn + 5 * t2,
                        Math.round(centre - 8 * t2), t2, 1.0f, MenuPaint.fade(0xFFEEF1F5, shown));
            }
        } finally {
            pose.popMatrix();
        }
    }
}
