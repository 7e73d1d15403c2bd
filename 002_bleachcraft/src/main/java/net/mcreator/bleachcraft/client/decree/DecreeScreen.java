/*
 * Shows the decree board as a 304x192 image redrawn every frame. Each render processes the payload
 * and refreshes rows from DecreeOrdersClient. It then sizes the board to the largest whole scale,
 * has DecreeFace paint it, copies the pixels into a dynamic texture and draws it in real pixels
 * with a stepped rise or fall. A static view keeps tab, page, selection and report between
 * openings. Keys, wheel and clicks all become action strings handled by press, which sends accept,
 * decline, track and drop requests to the server. Closing only stamps a time; the screen is
 * removed when the fall finishes.
 */
package net.mcreator.bleachcraft.client.decree;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.quest.OrderActionPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * The decree board: a 304x192 texture painted by DecreeFace, scaled by whole steps to the window
 * and rising in over a dimmed backdrop; input maps the cursor to the board's texels.
 */
public final class DecreeScreen extends Screen {
    /**
     * Registered on first upload and released in removed().
     */
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/decree_board");

    /**
     * Seconds the rise and fall take; also delays the incoming page and the report stamp until the
     * board is up.
     */
    private static final double RISE = 0.24;
    /** Clock origin for the board's animation times. */
    private static final long EPOCH = System.nanoTime();

    /** Board state kept between openings; cleared by {@link #forget()}. */
    private static DecreeFace.View view = new DecreeFace.View();

    /**
     * Owns the argb buffer that upload copies each frame.
     */
    private final DecreeFace face = new DecreeFace();
    /**
     * Created lazily by upload and dropped on removal or a failed upload.
     */
    private @Nullable DynamicTexture texture;
    private @Nullable NativeImage image;
    /** Real pixels per board texel — the largest whole step the window holds. */
    private int scale = 2;
    /**
     * Top-left corner of the board in real window pixels, recomputed each frame and used by
     * texelAt.
     */
    private int faceX, faceY;
    /**
     * closeAt -1 means not closing; any other value is the close time in now() seconds.
     */
    private double openAt, closeAt = -1;

    public DecreeScreen() {
        super(Component.translatable("decree.bleachcraft.screen.title"));
    }

    /** Opens the board unless it is already showing. */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        // A second press while open does nothing, so the rise is not restarted.
        if (mc.gui.screen() instanceof DecreeScreen) return;
        mc.gui.setScreen(new DecreeScreen());
    }

    static void forget() {
        view = new DecreeFace.View();
    }

    private static double now() {
        // Seconds since the class loaded, the single clock for openAt, closeAt and the view's
        // stamps.
        return (System.nanoTime() - EPOCH) / 1.0e9;
    }

    @Override
    protected void init() {
        super.init();
        // Processing first diffs any unseen payload before the pending report and arrival are
        // taken.
        DecreeOrdersClient.process();
        double now = now();
        refresh();
        view.report = DecreeOrdersClient.lastReport();

        DecreeOrder report = DecreeOrdersClient.takeReport();
        String incoming = DecreeOrdersClient.takeIncoming();
        // A pending report wins over an arrival, and an arrival is shown only if that decree is
        // still on offer.
        if (report != null) {
            report(report, now);
        } else if (incoming != null && offered(incoming)) {
            // The incoming page starts RISE later, once the board has risen.
            incoming(incoming, now + RISE);
        } else if (view.page.equals("incoming")) {
            view.page = "list"; // the waiting decree is no longer on offer
        }
        openAt = now;
        closeAt = -1;
        // A drop armed during an earlier opening is disarmed.
        view.armedDrop = "";
        DecreeOrdersClient.play(BleachSounds.DATEN_PAPER.get(), 0.6f, 0.9f);
    }

    private static void refresh() {
        view.orders = DecreeOrdersClient.orders();
        view.tracked = DecreeOrdersClient.tracked();
    }

    private static boolean offered(String id) {
        for (DecreeOrder o : view.orders) {
            if (o.id().equals(id) && o.offered()) return true;
        }
        return false;
    }

    /** A decree arrived while the board is open: read it now, not in a notice. */
    void incoming(String questId) {
        // Refresh first so the new decree is already among view.orders.
        refresh();
        incoming(questId, now());
    }

    private static void incoming(String questId, double at) {
        view.tab = "decrees";
        view.page = "incoming";
        view.incomingId = questId;
        view.incomingAt = at;
    }

    void report(DecreeOrder report) {
        report(report, now());
    }

    /**
     * Switches to the reports list; with now=10 the stamp lands at 10.44.
     */
    private static void report(DecreeOrder report, double at) {
        view.report = report;
        view.tab = "reports";
        view.page = "list";
        view.sel = 0;
        view.stampAt = at + RISE + 0.2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Released only if a texture was registered.
        if (texture != null) Minecraft.getInstance().getTextureManager().release(TEXTURE);
        texture = null;
        image = null;
        super.removed();
    }

    @Override
    public void onClose() {
        // Stamps closeAt only; extractRenderState removes the screen once the fall ends, and
        // repeat calls keep the first stamp.
        if (closeAt < 0) closeAt = now();
    }

    private void tab(String tab) {
        view.tab = tab;
        view.page = "list";
        view.sel = 0;
        view.top = 0;
        view.armedDrop = "";
        // The stamp replays 0.2 s after switching to reports.
        if (tab.equals("reports")) view.stampAt = now() + 0.2;
        DecreeOrdersClient.play(BleachSounds.DATEN_TICK.get(), 0.5f, 1.0f);
    }

    private void press(String act) {
        if (closeAt >= 0) return; // the board is closing; it takes no input
        if (act.equals("up") || act.equals("down")) {
            if (!view.page.equals("list")) return;
            int before = view.sel;
            // Clamps into the row range: with 3 rows, down from 2 stays at 2, and an empty list
            // gives 0.
            view.sel = Math.max(0, Math.min(DecreeFace.rows(view).size() - 1, view.sel + (act.equals("up") ? -1 : 1)));
            if (view.sel != before) DecreeOrdersClient.play(BleachSounds.DATEN_TICK.get(), 0.45f, 1.0f);
            view.armedDrop = "";
            return;
        }
        if (act.startsWith("tab:")) {
            tab(act.substring(4));
            return;
        }
        if (act.startsWith("row:")) {
            // The index comes from the hit string as is; press later clamps it when reading a row.
            view.sel = Integer.parseInt(act.substring(4));
            view.armedDrop = "";
            return;
        }
        if (act.equals("close")) {
            onClose();
            return;
        }

        // On the incoming page only ok and drop act, and both return to the list.
        if (view.page.equals("incoming")) {
            String id = view.incomingId;
            if (act.equals("ok")) accept(id);
            else if (act.equals("drop")) send(OrderActionPayload.Action.DECLINE, id);
            else return;
            view.page = "list";
            view.sel = 0;
            return;
        }
        // On the reports tab ok goes back to decrees, and other actions do nothing.
        if (view.tab.equals("reports")) {
            if (act.equals("ok")) tab("decrees");
            return;
        }
        List<DecreeOrder> rows = DecreeFace.rows(view);
        // The selection is clamped to the last row when the rows have shrunk since it was set.
        DecreeOrder o = rows.isEmpty() ? null : rows.get(Math.min(view.sel, rows.size() - 1));
        if (o == null) return;
        // Ok accepts an offered decree and asks the server to track an active one.
        if (act.equals("ok")) {
            if (o.offered()) accept(o.id());
            else {
                send(OrderActionPayload.Action.TRACK, o.id());
                DecreeOrdersClient.play(BleachSounds.DATEN_TICK.get(), 0.6f, 1.0f);
            }
        } else if (act.equals("drop")) {
            // Drop declines an offer at once, but an active decree needs two presses: the first
            // arms its id, the second sends DROP.
            if (o.offered()) {
                send(OrderActionPayload.Action.DECLINE, o.id());
            } else if (view.armedDrop.equals(o.id())) {
                send(OrderActionPayload.Action.DROP, o.id());
                view.armedDrop = "";
            } else view.armedDrop = o.id();
        }
    }

    private void accept(String id) {
        send(OrderActionPayload.Action.ACCEPT, id);
        DecreeOrdersClient.play(BleachSounds.DATEN_CONFIRM.get(), 0.7f, 1.0f);
    }

    private static void send(OrderActionPayload.Action action, String questId) {
        // A null or empty id sends nothing.
        if (questId == null || questId.isEmpty()) return;
        ClientPacketDistributor.sendToServer(new OrderActionPayload(action, questId));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // GLFW codes: arrows or W/S move, Enter, keypad Enter or Space confirm, X, Delete or
        // Backspace drop, Escape closes, 1 to 3 pick tabs.
        String act =
                switch (event.key()) {
                    case 265, 87 -> "up";
                    case 264, 83 -> "down";
                    case 257, 335, 32 -> "ok";
                    case 88, 261, 259 -> "drop";
                    case 256 -> "close";
                    case 49 -> "tab:decrees";
                    case 50 -> "tab:underway";
                    case 51 -> "tab:reports";
                    default -> null;
                };
        // Unmapped keys fall through to the default Screen handling.
        if (act == null) return super.keyPressed(event);
        press(act);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling down moves down the list; a zero scroll does nothing but is still consumed.
        if (scrollY < 0) press("down");
        else if (scrollY > 0) press("up");
        return true;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // The tick plays only when the hovered action changes, and hovering a row on the list page
        // selects it.
        int[] t = texelAt(mouseX, mouseY);
        DecreeFace.Hit hit = DecreeFace.hitAt(view, t[0], t[1]);
        String before = view.hover;
        view.hover = hit == null ? "" : hit.act();
        if (hit != null && !hit.act().equals(before)) DecreeOrdersClient.play(BleachSounds.DATEN_TICK.get(), 0.35f, 1.0f);
        if (hit != null && hit.act().startsWith("row:") && view.page.equals("list")) {
            view.sel = Integer.parseInt(hit.act().substring(4));
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int[] t = texelAt(event.x(), event.y());
        DecreeFace.Hit hit = DecreeFace.hitAt(view, t[0], t[1]);
        if (hit != null) {
            press(hit.act());
            return true;
        }
        // A right click that hits no control closes the board.
        if (event.button() == 1) { // right click closes the board too
            press("close");
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * GUI coordinates times the gui scale give real pixels; take off the board origin and divide
     * by scale. Gui scale 2, mouse (200,100), origin (100,50), scale 3 gives texel (100,50).
     */
    private int[] texelAt(double guiX, double guiY) {
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        double rx = guiX * gui - faceX;
        double ry = guiY * gui - faceY;
        return new int[] {(int) Math.floor(rx / scale), (int) Math.floor(ry / scale)};
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The render override owns the whole screen; the default background must not paint first.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        Minecraft mc = Minecraft.getInstance();
        DecreeOrdersClient.process();
        double now = now();
        refresh();

        Window window = mc.getWindow();
        float gui = window.getGuiScale();
        int realW = window.getWidth();
        int realH = window.getHeight();
        // In a 1920x1080 window: 972/192 floors to 5 and 1910.4/304 to 6, so scale 5; faceX=200,
        // faceY=(1026-960)/2=33.
        scale = Math.max(1, Math.min(((int) Math.floor((realH * 0.9) / 192.0)), (int) Math.floor((realW * 0.995) / 304.0)));
        faceX = Math.round((realW - 304 * scale) / 2.0f);
        faceY = Math.round((realH * 0.95f - 192 * scale) / 2.0f);

        // 0 = in place, 1 = fully below the window; the motion runs in four steps so the board steps, not slides.
        double drop;
        if (closeAt >= 0) {
            // Quantised to quarters: 0.1 s after closing, 0.1/0.24*4 is about 1.67, ceil 2, so
            // drop 0.5.
            drop = Math.ceil(Math.min(1.0, (now - closeAt) / RISE) * 4.0) / 4.0;
            if (drop >= 1.0) {
                mc.gui.setScreen(null);
                return;
            }
        } else {
            // At the moment of opening drop is 1, fully below, then it climbs in quarter steps to
            // 0.
            drop = 1.0 - Math.ceil(Math.min(1.0, (now - openAt) / RISE) * 4.0) / 4.0;
        }

        face.paint(view, now);
        // If the upload fails this frame draws nothing.
        if (!upload(face.argb)) return;

        // Draw in real pixels: undo the gui scale so the board lands on whole-pixel slots.
        int lift = (int) Math.round(drop * (realH - faceY) / scale) * scale;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Undoes the gui scale so fill and blit take real pixel coordinates.
            pose.scale(1.0f / gui, 1.0f / gui);
            double fade = 1.0 - drop; // the backdrop darkens as the board rises (158 max)
            // Backdrop alpha runs from 0 up to 158; drop 0.5 gives 79.
            int shade = (int) Math.round(158.0 * fade);
            graphics.fill(0, 0, realW, realH, (shade << 24) | 0x06070a);
            int w = 304 * scale;
            int h = 192 * scale;
            // Stretches the full 304x192 texture to w by h real pixels.
            graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, faceX, faceY + lift, 0, 0, w, h, 304, 192, 304, 192, 0xFFFFFFFF);
        } finally {
            pose.popMatrix();
        }
    }

    private boolean upload(int[] argb) {
        int w = 304, h = 192;
        try {
            // Built once per screen and registered under TEXTURE so the blit can find it.
            if (image == null || texture == null) {
                image = new NativeImage(w, h, true);
                texture = new DynamicTexture(() -> "BleachCraft decree board", image);
                Minecraft.getInstance().getTextureManager().register(TEXTURE, texture);
            }
            for (int y = 0; y < h; y++) {
                int row = y * w;
                // The buffer is row-major: the pixel at (x, y) is argb[y*304 + x].
                for (int x = 0; x < w; x++) image.setPixel(x, y, argb[row + x]);
            }
            texture.upload();
            return true;
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Could not draw the decree board", exception);
            texture = null;
            image = null;
            return false;
        }
    }
}
