package net.mcreator.bleachcraft.client.zombie;

import com.mojang.blaze3d.platform.Window;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.network.ZombieControlPayload;
import net.mcreator.bleachcraft.network.ZombieWheelPayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The zombie summoning wheel, drawn over the world with no backdrop.
 *
 * <p>Two states: the wheel with its slots, hub and hover label, or the denied view, where only
 * the hub is drawn with a draining sweep and the seconds left.
 *
 * <p>Everything is drawn in window pixels: the pose is shrunk by {@code guiScale}, and positions
 * are given in sheet texels times {@link #t}.
 */
public final class ZombieWheelScreen extends Screen {
    private static final int PAD = 4;
    private static final int LABEL_W = 150;
    private static final int LABEL_H = 15;

    /** Face offset from its cell, in texels. */
    private static final int WELL_X = 15;

    private static final int WELL_Y = 10;
    private static final int BAR_X = 15;
    private static final int BAR_Y = 32;
    private static final int BAR_W = 18;
    private static final int BAR_H = 4;

    private final ZombieWheelModel model = new ZombieWheelModel();
    private final Map<String, int[]> faces = new HashMap<>();

    private boolean closed;
    /** Open but denied: only the hub countdown is drawn, and nothing is clickable. */
    private boolean deniedOnly;
    private int hover = -1;
    private float ox;
    private float oy;
    /** Window pixels per texel, set once a frame. */
    private int t = 1;

    private ZombieWheelScreen() {
        super(Component.translatableWithFallback("gui.bleachcraft.zombie_wheel.title", "Zombie Control"));
    }

    /**
     * A wheel snapshot arrived from the server. Updates the open wheel, or opens a new one when
     * no other screen is up.
     */
    public static void accept(ZombieWheelPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (payload == null || mc.player == null) {
            return;
        }
        long now = Util.getMillis();
        // A wheel already marked closed is not updated; it falls through to the branch below,
        // because the screen is still up until the close finishes.
        if (mc.gui.screen() instanceof ZombieWheelScreen open && !open.closed) {
            boolean wasDenied = open.deniedOnly;
            open.model.accept(payload, now);
            open.deniedOnly = open.model.denied(now);
            // Only the change from denied to open counts as a fresh open. A snapshot that keeps
            // the wheel open sends no second OPEN_ACK.
            if (wasDenied && !open.deniedOnly) {
                // The denied view turned into the wheel: acknowledge it like a fresh open.
                open.opened();
            }
            return;
        }
        // Another screen is up: do not open, and tell the server the wheel is closed unless it
        // asks to reopen later.
        if (mc.gui.screen() != null) {
            if (payload.reopenTicks() <= 0) {
                send(ZombieControlPayload.Action.CLOSE, null);
            }
            return;
        }
        ZombieWheelScreen screen = new ZombieWheelScreen();
        screen.model.accept(payload, now);
        screen.deniedOnly = screen.model.denied(now);
        // The screen is set before acknowledging. A denied open never sends OPEN_ACK, and closing
        // it later never sends CLOSE either.
        mc.gui.setScreen(screen);
        if (!screen.deniedOnly) {
            screen.opened();
        }
    }

    /** Acknowledges the open to the server and plays the open sound. */
    private void opened() {
        send(ZombieControlPayload.Action.OPEN_ACK, null);
        sound("ui_inventory_open", 1.0f, 0.8f);
    }

    private static void send(ZombieControlPayload.Action action, UUID record) {
        if (Minecraft.getInstance().getConnection() != null) {
            ClientPacketDistributor.sendToServer(new ZombieControlPayload(action, record));
        }
    }

    private static void sound(String event, float pitch, float volume) {
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getValue(
                Identifier.fromNamespaceAndPath("bleachcraft", event));
        if (sound != null) {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
        }
    }

    /** Close without summoning. RMB, the C binding, or Escape. */
    private void closeWheel() {
        if (!closed) {
            // Set before setScreen(null), so the removed() call that the screen change triggers
            // sees it closed and does not send CLOSE a second time.
            closed = true;
            if (!deniedOnly) {
                send(ZombieControlPayload.Action.CLOSE, null);
                sound("ui_inventory_close", 1.0f, 0.8f);
            }
        }
        // Runs even when already closed, so a repeated close still clears the screen.
        Minecraft.getInstance().gui.setScreen(null);
    }

    /** Does not pause the game while the wheel is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        closeWheel();
    }

    /**
     * Fires when the screen is dropped without going through {@link #closeWheel}; still tells the
     * server the wheel is closed.
     */
    @Override
    public void removed() {
        // This catches any other way the screen goes away. Here the close sound is skipped and
        // only the server is told.
        if (!closed) {
            closed = true;
            if (!deniedOnly) {
                send(ZombieControlPayload.Action.CLOSE, null);
            }
        }
        super.removed();
    }

    /**
     * Escape and the move-C binding close the wheel. The binding is looked up, so a rebound key
     * works too.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE || railC(event)) {
            closeWheel();
            return true;
        }
        return super.keyPressed(event);
    }

    /** Whether this key press is the one bound to move-C. */
    private static boolean railC(KeyEvent event) {
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if (mapping.getName().equals("key.bleachcraft.move_c")) {
                // The first mapping with this name decides, even when it does not match. The
                // default key is used only when no such mapping exists.
                return mapping.matches(event);
            }
        }
        // Binding not found; fall back to the default key.
        return event.key() == GLFW.GLFW_KEY_C;
    }

    /** Which wheel slot a point in GUI coordinates is over, converted to texels. */
    private int slotAtGui(double guiX, double guiY) {
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        // ox, oy and t come from the last rendered frame. GUI units times the GUI scale give
        // window pixels, and dividing by t gives texels.
        return ZombieWheelModel.slotAt((guiX * gui - ox) / t, (guiY * gui - oy) / t);
    }

    @Override
    public void mouseMoved(double x, double y) {
        int k = deniedOnly ? -1 : slotAtGui(x, y);
        // A slot with no zombie in it behaves like no slot at all.
        if (k >= model.items().size()) {
            k = -1;
        }
        // The tick sound plays only when the hover moves onto a filled slot, not when it leaves
        // one.
        if (k != hover) {
            hover = k;
            if (k >= 0) {
                sound("ui_hover_tick", 1.0f, 0.7f);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Button 1 is the right mouse button in GLFW.
        if (event.button() == 1) {
            closeWheel();
            return true;
        }
        if (deniedOnly) {
            return true;
        }
        var click = model.click(slotAtGui(event.x(), event.y()), Util.getMillis());
        if (click.kind() == ZombieWheelModel.Click.Kind.SUMMON) {
            send(ZombieControlPayload.Action.SUMMON, click.recordId());
            sound("ui_quest_map_select", 1.0f, 0.8f);
            // Clears the highlight and label until the mouse moves again, which then plays the
            // hover tick again.
            hover = -1;
        }
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // No backdrop. The wheel is drawn over an intact world.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        Minecraft mc = Minecraft.getInstance();
        long now = Util.getMillis();
        if (deniedOnly && !model.denied(now)) {
            // The denied time ran out with nothing ever clickable; just close.
            closed = true;
            mc.gui.setScreen(null);
            return;
        }

        Window window = mc.getWindow();
        float gui = window.getGuiScale();
        int W = window.getWidth();
        int H = window.getHeight();
        // The texel size follows the window height every frame, so resizing takes effect on the
        // next draw.
        t = ZombieWheelModel.texel(H);

        int canvasH = 255;
        // The canvas is 236 by 255 texels, centred, and rounded to whole window pixels. Its centre
        // column is texel 118, which the hub and label also use.
        ox = Math.round(W / 2f - 236 * t / 2f);
        oy = Math.round(H / 2f - canvasH * t / 2f);

        Font font = mc.font;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Draw in window pixels rather than GUI units from here on.
            pose.scale(1.0f / gui, 1.0f / gui);

            if (deniedOnly) {
                double left = model.deniedLeft(now);
                // The sweep is full at 3 s left and half at 1.5 s. The seconds are rounded up, so
                // 1.2 s shows 2.
                hub(graphics, font, -1, left / 3.0, (int) Math.ceil(left));
                // Returning inside the try still pops the pose in the finally block.
                return;
            }

            ZombieUiDraw.sprite(graphics, ZombieUiDraw.Sprite.WHEEL_FRAME, ox, oy, t, -1);

            List<ZombieWheelModel.Item> items = model.items();
            double elapsed = model.elapsed(now);
            for (int k = 0; k < 10; k++) {
                // A hover index can outlast a snapshot that shrank the list, so it is bounded
                // again here.
                slot(graphics, font, k, k < items.size() ? items.get(k) : null,
                        k == hover && k < items.size(), elapsed, now);
            }
            hub(graphics, font, model.hubCount(), 0, 0);

            if (hover >= 0 && hover < items.size()) {
                label(graphics, font, items.get(hover), elapsed, model.refusedFlash(hover, now));
            }
        } finally {
            pose.popMatrix();
        }
    }

    private void slot(GuiGraphicsExtractor g, Font font, int k, ZombieWheelModel.Item it,
                      boolean hovered, double elapsed, long now) {
        double[] c = ZombieWheelModel.slotCentre(k);
        // Slot sprites are 48 texels wide and centred on the slot centre.
        int sx = (int) Math.round(c[0] - 24.0);
        int sy = (int) Math.round(c[1] - 24.0);
        float x = ox + sx * t;
        float y = oy + sy * t;

        if (it == null) {
            ZombieUiDraw.sprite(g, ZombieUiDraw.Sprite.SLOT_EMPTY, x, y, t, -1);
            return;
        }

        ZombieUiDraw.sprite(g, hovered ? ZombieUiDraw.Sprite.SLOT_HOVER : ZombieUiDraw.Sprite.SLOT, x, y, t, -1);

        int[] pixels = faces.computeIfAbsent(it.face(), ZombieFaces::face);
        ZombieUiDraw.face(g, x, y, t, WELL_X, WELL_Y, pixels);

        // HP bar; any living zombie shows at least one texel, and a low bar blinks.
        double f = it.maxHp() > 0 ? Math.clamp(it.hp() / it.maxHp(), 0, 1) : 0;
        int fw = (int) Math.round(BAR_W * f);
        if (it.hp() > 0 && fw < 1) {
            fw = 1;
        }
        if (fw > 0) {
            ZombieUiDraw.crop(g, ZombieUiDraw.Sprite.SLOT_HP_FILL,
                    x + BAR_X * t, y + BAR_Y * t, 0, fw, t, -1);
            // Below a quarter of max HP, the highlight shows on alternate 350 ms periods.
            if (f < 0.25 && (now / 350L) % 2L == 0L) {
                ZombieUiDraw.texels(g, x, y, t, BAR_X, BAR_Y, fw, 1, 0xFFFFC0C8);
            }
        }

        double left = it.cooldownLeft(elapsed);
        if (left > 0) {
            int ro = 24;
            int ri = 17;
            ZombieUiDraw.disc(g, x, y, t, ro, ro, ri, 0x59000000);
            // The cooldown sweep is full at 30 s left.
            ZombieUiDraw.sweep(g, x, y, t, ro, ro, ri, left / 30.0);

            // The countdown, centred on the ring.
            String s = String.valueOf((int) Math.ceil(left));
            float scale = t * 0.75f;
            int w = ZombieUiDraw.smallWidth(font, s, scale);
            ZombieUiDraw.small(g, font, s, x + ro * t - w / 2f, y + (ro - 3) * t, scale, 0xFFE6E8F0, 0xFF06070A);
        }
    }

    /**
     * The hub: the zombie count out of ten, or in denied mode a draining sweep with the seconds
     * left.
     */
    private void hub(GuiGraphicsExtractor g, Font font, int count, double frac, int seconds) {
        float hx = ox + 88 * t;
        float hy = oy + 88 * t;
        ZombieUiDraw.sprite(g, ZombieUiDraw.Sprite.HUB, hx, hy, t, -1);

        double cx = ox + 118 * t;
        double cy = oy + 118 * t;
        // A count of -1 selects the denied drawing. With no time left, only the bare hub sprite is
        // drawn.
        if (count >= 0) {
            ZombieUiDraw.big(g, font, String.valueOf(count), cx, cy - 6 * t, t, 0xFFFFD6D0);
            String small = "/ 10";
            float scale = t * 0.75f;
            ZombieUiDraw.small(g, font, small, (float) cx - ZombieUiDraw.smallWidth(font, small, scale) / 2f,
                    (float) cy + 3 * t, scale, 0xFFD2D6E2, 0xFF0A0B0F);
        } else if (frac > 0) {
            ZombieUiDraw.sweep(g, ox, oy, t, 118.0, 118.0, 23.0, frac);
            ZombieUiDraw.big(g, font, String.valueOf(seconds), cx, cy, t, 0xFFFFFFFF);
        }
    }

    /** The hovered zombie's name plate, with its status on the right. */
    private void label(GuiGraphicsExtractor g, Font font, ZombieWheelModel.Item it,
                       double elapsed, boolean refused) {
        float lx = ox + Math.round(118 - LABEL_W / 2f) * t;
        float ly = oy + 240 * t;
        ZombieUiDraw.sprite(g, ZombieUiDraw.Sprite.LABEL_PLATE, lx, ly, t, -1);

        float scale = t * 0.75f;
        String right = ZombieWheelModel.labelRight(it, elapsed);
        boolean cooling = it.cooldownLeft(elapsed) > 0;
        int rightW = ZombieUiDraw.smallWidth(font, right, scale);
        String name = it.name();
        // Example at t = 2: 300 − 24 − 12 = 264 px, minus the right-hand text width.
        int room = LABEL_W * t - PAD * 3 * t - rightW - 6 * t;
        // Trim the name until it fits beside the right-hand text.
        while (name.length() > 1 && ZombieUiDraw.smallWidth(font, name, scale) > room) {
            name = name.substring(0, name.length() - 1);
        }
        float textY = ly + PAD * t - scale;
        ZombieUiDraw.small(g, font, name, lx + 6 * t, textY, scale, 0xFFE6E8F0, 0xFF06070A);
        ZombieUiDraw.small(g, font, right, lx + (LABEL_W - 6) * t - rightW, textY, scale,
                cooling ? (refused ? 0xFFFF5A6E : 0xFFFF8A7A) : 0xFFFF9AA6, 0xFF06070A);
    }
}
