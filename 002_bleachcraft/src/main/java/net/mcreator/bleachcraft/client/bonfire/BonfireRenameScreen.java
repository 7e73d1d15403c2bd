/*
 * Full-window screen where the player types a bonfire name that is sent to the server with the
 * origin and target positions. Typed characters edit value only after the first frame has set
 * armed. Enter calls save, which sends a rename payload. Escape or a right click calls back, which
 * asks to reopen the travel list. Both share the done flag, so at most one of the two payloads is
 * ever sent. Each frame undoes the GUI scale and draws in window pixels: a veil, a bordered panel
 * with the uppercased name and a blinking cursor, a hint line and key hints.
 */
package net.mcreator.bleachcraft.client.bonfire;

import com.mojang.blaze3d.platform.Window;

import java.util.Locale;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.travel.TravelSelectorScreen;
import net.mcreator.bleachcraft.world.bonfire.BonfireNames;
import net.mcreator.bleachcraft.world.bonfire.BonfireRenamePayload;
import net.mcreator.bleachcraft.world.bonfire.BonfireTravelPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Screen for naming a bonfire. Leaving the name empty gives the bonfire back its own name.
 */
public final class BonfireRenameScreen extends Screen {
    /**
     * Captured once at class load, it fixes the blink phase, which is computed from elapsed
     * nanoseconds.
     */
    private static final long EPOCH = System.nanoTime();
    /**
     * Cap height in units that are multiplied by t2 to get pixels.
     */
    private static final int CAP_H = 10;
    private static final int INK = 0x06070A;
    private static final int SILVER = 0xB7BEC9;
    private static final int SILVER_DIM = 0x8B93A0;
    private static final int OFF = 0xEEF1F5;
    private static final int ACCENT = 0x2B52F0;
    private static final int ACCENT_LIT = 0x7896FF;

    private final BlockPos origin;
    private final BlockPos target;
    /**
     * Starts as the seed text. Only charTyped grows it, up to 24 chars, and backspace shortens it.
     */
    private String value;
    /**
     * Set by whichever of save or back runs first, so later key presses or clicks send nothing
     * more.
     */
    private boolean done;
    // Typing only arms once the first frame has drawn, so the key that opened this screen never becomes
    // the first letter.
    private boolean armed;

    BonfireRenameScreen(BlockPos origin, BlockPos target, String seed) {
        super(Component.literal("Name this bonfire"));
        this.origin = origin;
        this.target = target;
        this.value = seed;
    }

    @Override
    protected void init() {
        CharacterSelectType.invalidateAdvances();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the screen is open.
        return false;
    }

    /**
     * save and back use different pitch and volume, so the two exits sound different.
     */
    private static void sound(float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, volume));
    }

    /**
     * done is set before the connection check, so without a connection save still ends editing but
     * sends nothing.
     */
    private void save() {
        if (done) {
            return;
        }
        done = true;
        sound(1.15F, 0.4F);
        BonfireTravelScreen.reselect(target);
        if (Minecraft.getInstance().getConnection() != null) {
            ClientPacketDistributor.sendToServer(new BonfireRenamePayload(origin, target, value));
        }
    }

    /** Leaves without renaming and asks the server to reopen the travel list. */
    private void back() {
        if (done) {
            return;
        }
        done = true;
        sound(1.3F, 0.25F);
        BonfireTravelScreen.reselect(target);
        if (Minecraft.getInstance().getConnection() != null) {
            // BlockPos.ZERO fills the target slot, which an OPEN request does not take from this
            // screen.
            ClientPacketDistributor.sendToServer(new BonfireTravelPayload(BonfireTravelPayload.Action.OPEN, origin,
                    BlockPos.ZERO));
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            // Escape is handled here and returns true, so the default Screen handling for Escape
            // is never reached.
            case GLFW.GLFW_KEY_ESCAPE -> back();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> save();
            case GLFW.GLFW_KEY_BACKSPACE -> {
                // On an empty value backspace does nothing.
                if (!value.isEmpty()) {
                    value = value.substring(0, value.length() - 1);
                }
            }
            default -> {
                // Keys not handled above go to the default Screen handling, and its result is
                // returned.
                return super.keyPressed(event);
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Characters are only added when armed, allowed by BonfireNames and the value is under 24
        // chars. The method returns true in every case, so each typed character counts as
        // consumed.
        if (armed && BonfireNames.allowed(event.codepoint()) && value.length() < 24) {
            value = value + Character.toString(event.codepoint());
        }
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks are swallowed; right click goes back.
        if (event.button() == 1) {
            back();
        }
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // No default background; the veil is drawn in extractRenderState.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The first drawn frame arms typing, as described on the armed field.
        armed = true;
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        // The pose is scaled by 1/gui below, so all coordinates after that are raw window pixels.
        float gui = (float) window.getGuiScale();
        int W = window.getWidth();
        int H = window.getHeight();
        int t = Math.max(1, Math.round(H / 360f));
        // t2 and t3 are pixel units that grow with window height. For example, H = 1080 gives t2 =
        // 2 and t3 = 1, and any small window is floored at 1.
        int t2 = Math.max(1, Math.round(H / 540f));
        int t3 = Math.max(1, Math.round(H / 1080f));
        Font font = mc.font;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.scale(1.0F / gui, 1.0F / gui);

            graphics.fill(0, 0, W, H, 0xA806070A);

            int cx = W / 2;
            int cy = H / 2;
            int brass = 2 * t2;
            int pad = 6 * t2;
            int mainScale = 2;
            int tw = 150 * t2;
            // 216 * t2 / 2 is 108 * t2, so t2 = 2 gives fieldW = 300 + 216 = 516, panelW = 516 + 2
            // * (4 + 12) = 548 and panelH = 20 + 24 = 44.
            int fieldW = tw + 216 * t2 / 2;
            int panelW = fieldW + 2 * (brass + pad);
            int panelH = CAP_H * t2 + 2 * pad;
            int px = cx - panelW / 2;
            int py = cy - panelH / 2;

            // The title sits one cap height plus 8 * t2 above the panel top.
            TravelSelectorScreen.text(graphics, font, "NAME THIS BONFIRE", cx, py - 8 * t2 - CAP_H * t2, t2,
                    mainScale, SILVER, true, 0, 1.0F);

            graphics.fill(px, py, px + panelW, py + panelH, 0xE006070A);
            int brassCol = 0xFF2B52F0;
            graphics.fill(px, py, px + panelW, py + brass, brassCol);
            graphics.fill(px, py + panelH - brass, px + panelW, py + panelH, brassCol);
            // The side strips are inset by brass at top and bottom so they do not overdraw the top
            // and bottom strips.
            graphics.fill(px, py + brass, px + brass, py + panelH - brass, brassCol);
            graphics.fill(px + panelW - brass, py + brass, px + panelW, py + panelH - brass, brassCol);

            int startX = px + brass + pad;
            // The brass terms cancel, leaving baseY = py + pad.
            int baseY = py + brass + pad - brass;
            // Only the drawn text is uppercased; the stored value keeps the case as typed.
            int endX = TravelSelectorScreen.text(graphics, font, value.toUpperCase(Locale.ROOT), startX, baseY, t2,
                    mainScale, OFF, true, -1, 1.0F);
            int cursor = t2;
            // Integer division by 500 ms flips the parity every half second, so the cursor shows
            // for 500 ms and hides for 500 ms.
            boolean blink = ((System.nanoTime() - EPOCH) / 500_000_000L) % 2 == 0;
            if (blink) {
                // The cursor is one t2 wide, starts 2 * t2 past the end of the text and spans the
                // panel height minus pad at top and bottom.
                graphics.fill(endX + 2 * t2, py + pad, endX + 2 * t2 + cursor, py + panelH - pad, 0xFF7896FF);
            }

            TravelSelectorScreen.text(graphics, font, "LEFT EMPTY, IT GOES BACK TO ITS OWN NAME", cx,
                    py + panelH + 7 * t2, t3, 2, SILVER_DIM, true, 0, 1.0F);

            // Key hints, laid out from the right edge leftwards.
            int hintY = Math.round(H * 0.94F);
            int hx = W - Math.round(W * 0.03F);
            String[] caps = {"ENTER", "ESC"};
            String[] labels = {"SAVE", "BACK"};
            // Walking the pairs backwards places ESC BACK at the right edge first, then ENTER SAVE
            // to its left. Each step subtracts the label width, then the key cap width plus a 4 *
            // t2 gap, then a 14 * t2 gap before the next pair.
            for (int i = labels.length - 1; i >= 0; i--) {
                int lb = mainScale * t2;
                hx -= CharacterSelectType.width(font, labels[i], t2, lb);
                TravelSelectorScreen.text(graphics, font, labels[i], hx, hintY - (CAP_H * t2) / 2f, t2, mainScale,
                        OFF, false, -1, 1F);
                hx -= TravelSelectorScreen.keyCapWidth(font, caps[i], t2, t3) + 4 * t2;
                TravelSelectorScreen.keyCap(graphics, font, caps[i], hx, hintY, t2, t3, 1F);
                hx -= 14 * t2;
            }
        } finally {
            // Popping in finally keeps the 1/gui scale from leaking into later drawing if any call
            // above throws.
            pose.popMatrix();
        }
    }
}
