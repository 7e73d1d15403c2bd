/*
 * Draws a short fading wash over the whole GUI just after the death screen closes. start arms it.
 * While the DeathScreen is open the layer draws nothing and stops after WAIT seconds. On the first
 * frame with no screen open, closedAt is stamped and the wash runs for REVEAL seconds with a
 * strength that falls from 1 toward 0. Opening any other screen, whether seen by the tick handler
 * or the layer, or MenuGround.still() reporting true, stops the wash and closes its textures.
 */
package net.mcreator.bleachcraft.client.menu;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3x2fStack;

public final class DeathReveal {
    private static final Identifier LAYER_ID =
            Identifier.fromNamespaceAndPath("bleachcraft", "death_reveal");
    /**
     * REVEAL and WAIT are in seconds and are compared against nanoTime differences divided by 1e9.
     */
    private static final float REVEAL = 0.35F;
    private static final float WAIT = 10.0F;
    private static final MenuTextures TEXTURES = new MenuTextures("death_reveal");

    private static boolean active;
    /**
     * closedAt is 0 until the first frame with no screen open; start resets it so each reveal
     * times itself from the close.
     */
    private static long startedAt;
    private static long closedAt;

    private DeathReveal() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(DeathReveal::onRegisterGuiLayers);
        NeoForge.EVENT_BUS.addListener(DeathReveal::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (active && screen != null && !(screen instanceof DeathScreen)) {
            stop();
        }
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(LAYER_ID, DeathReveal::renderLayer);
    }

    static void start() {
        active = true;
        startedAt = System.nanoTime();
        closedAt = 0L;
    }

    private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (!active) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        long now = System.nanoTime();
        if (minecraft.gui.screen() instanceof DeathScreen) {
            // For example, 10.5e9 ns since start gives 10.5 s, which is more than WAIT, so the
            // reveal is dropped while the death screen is still up.
            if ((now - startedAt) / 1_000_000_000F > WAIT) {
                stop();
            }
            return;
        }
        if (minecraft.gui.screen() != null) {
            stop();
            return;
        }
        if (closedAt == 0L) closedAt = now;
        float t = (now - closedAt) / 1_000_000_000F;
        // At t = 0.175 s, t / REVEAL = 0.5, so the wash is drawn at 1 − easeInOut(0.5).
        if (MenuGround.still() || t >= REVEAL) {
            stop();
            return;
        }
        MenuMetrics m = MenuMetrics.of(minecraft);
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Undoes the GUI scale while drawWash runs. The finally block restores the pose even
            // if drawing throws.
            pose.scale(1.0F / m.guiScale(), 1.0F / m.guiScale());
            BleachDeathScreen.drawWash(graphics, TEXTURES, m,
                    1.0F - MenuPaint.easeInOut(t / REVEAL));
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Clears the flag and closes the wash textures; every exit path of the layer and tick handler
     * comes through here.
     */
    private static void stop() {
        active = false;
        TEXTURES.close();
    }
}
