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
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * The decree board, a panel that rises from the bottom of the screen.
 *
 * <p>{@link DecreeFace} paints the board into a pixel buffer, which is
 * uploaded to a dynamic texture and drawn at a whole-number scale. If the
 * upload fails, that frame is skipped and the next one tries again.
 *
 * <p>{@code extractBackground} draws nothing; the board lays its own shade.
 */
public final class DecreeScreen extends Screen {

    private static final Identifier TEX =
            Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/decree_board");
    private static final long EPOCH = System.nanoTime();
    private static final double RISE = 0.24;

    /**
     * The board's state is kept across closing and reopening the screen;
     * {@link #init} only adjusts it to what changed in between.
     */
    private static DecreeFace.View view = new DecreeFace.View();
    private final DecreeFace face = new DecreeFace();

    private @Nullable DynamicTexture texture;
    private @Nullable NativeImage image;

    /** When the rise started. */
    private double openAt;
    /** Negative while the board is risen; else when it started falling. */
    private double closeAt = -1;

    /** Real pixels per texel of the face. */
    private int scale = 2;
    private int faceX;
    private int faceY;

    public DecreeScreen() {
        super(Component.translatable("decree.bleachcraft.screen.title"));
    }

    /** The one way anything opens the board. */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof DecreeScreen) return;
        mc.gui.setScreen(new DecreeScreen());
    }

    /** Drops the remembered board state. */
    static void forget() {
        view = new DecreeFace.View();
    }

    /** Monotonic seconds - see {@link #EPOCH}. */
    private static double now() {
        return (System.nanoTime() - EPOCH) / 1_000_000_000.0;
    }

    @Override
    protected void init() {
        super.init();
        DecreeOrdersClient.process();
        double now = now();

        // A fresh report wins over whatever page was left open.
        refresh();
        // Set before the take below, so the Reports tab has something to show even when no new
        // report waits.
        view.report = DecreeOrdersClient.lastReport();
        DecreeOrder report = DecreeOrdersClient.takeReport();
        String incoming = DecreeOrdersClient.takeIncoming();
        if (report != null) {
            // A report found on opening lands now, so its stamp follows the rise; an offer starts
            // its page once the rise is over.
            report(report, now);
        } else if (incoming != null && offered(incoming)) {
            // An offer that has since been answered is no offer.
            incoming(incoming, now + RISE);
        } else if (view.page.equals("incoming")) {
            // A page that has faded from the list is no page.
            view.page = "list";
        }

        openAt = now;
        closeAt = -1;
        view.armedDrop = "";
        // Only the rise has a sound; the fall is silent.
        DecreeOrdersClient.play(BleachSounds.DATEN_PAPER.get(), 0.6f, 0.9f);
    }

    private static void refresh() {
        view.orders = DecreeOrdersClient.orders();
        view.tracked = DecreeOrdersClient.tracked();
    }

    /** Still on offer - the mail may have outlived its own news. */
    private static boolean offered(String id) {
        for (DecreeOrder o : view.orders) if (o.id().equals(id) && o.offered()) return true;
        return false;
    }

    /** A new offer, put straight on its own page. */
    void incoming(String questId) {
        refresh();
        incoming(questId, now());
    }

    private static void incoming(String questId, double at) {
        view.tab = "decrees";
        view.page = "incoming";
        view.incomingId = questId;
        view.incomingAt = at;
    }

    /** A finished order, shown on the {@code Reports} tab. */
    void report(DecreeOrder report) {
        report(report, now());
    }

    private static void report(DecreeOrder report, double at) {
        view.report = report;
        view.tab = "reports";
        view.page = "list";
        view.sel = 0;
        // The stamp lands after the rise has finished.
        view.stampAt = at + RISE + 0.2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Released only if one was registered; the static view is left as is.
        if (texture != null) Minecraft.getInstance().getTextureManager().release(TEX);
        texture = null;
        image = null;
        // view is deliberately NOT cleared: the board state survives.
        super.removed();
    }

    @Override
    public void onClose() {
        // Fall, do not vanish: the render loop closes the screen once the
        // board is down.
        if (closeAt < 0) closeAt = now();
    }

    // ---- Input -------------------------------------------------------

    private void tab(String tab) {
        view.tab = tab;
        view.page = "list";
        view.sel = 0;
        view.top = 0;
        view.armedDrop = "";
        // Arriving at Reports stamps it a beat later.
        if (tab.equals("reports")) view.stampAt = now() + 0.2;
        DecreeOrdersClient.play(BleachSounds.DATEN_TICK.get(), 0.5f, 1.0f);
    }

    private void press(String key) {
        // While the board is falling, no input acts.
        if (closeAt >= 0) return; // already going

        if (key.equals("up") || key.equals("down")) {
            if (!view.page.equals("list")) return;
            int before = view.sel;
            int n = DecreeFace.rows(view).size();
            // Clamped to 0..n-1; on an empty list n-1 is -1, so sel ends at 0.
            view.sel = Math.max(0, Math.min(n - 1, view.sel + (key.equals("up") ? -1 : 1)));
            if (view.sel != before) DecreeOrdersClient.play(BleachSounds.DATEN_TICK.get(), 0.45f, 1.0f);
            view.armedDrop = ""; // moving is seeing something else
            return;
        }
        if (key.startsWith("tab:")) {
            tab(key.substring(4));
            return;
        }
        if (key.startsWith("row:")) {
            // Row keys come from the face's hit boxes, so the number is taken as a valid index.
            view.sel = Integer.parseInt(key.substring(4));
            view.armedDrop = "";
            return;
        }

        // An offer on screen speaks before any page does.
        if (view.page.equals("incoming")) {
            String id = view.incomingId;
            if (key.equals("ok")) accept(id);
            else if (key.equals("back")) send(OrderActionPayload.Action.DECLINE, id);
            // Whatever the key, the offer page closes; a key other than ok or back dismisses it
            // without sending.
            view.page = "list";
            view.sel = 0;
            return;
        }
        if (view.tab.equals("reports")) {
            // OK goes on to the decrees, anything else closes the board.
            if (key.equals("ok")) tab("decrees");
            else onClose();
            return;
        }

        List<DecreeOrder> rows = DecreeFace.rows(view);
        // sel is clamped again here because the list may have shrunk since it was set.
        DecreeOrder o = rows.isEmpty() ? null : rows.get(Math.min(view.sel, rows.size() - 1));

        if (key.equals("ok") && o != null) {
            if (o.offered()) accept(o.id());
            else {
                send(OrderActionPayload.Action.TRACK, o.id());
                DecreeOrdersClient.play(BleachSounds.DATEN_TICK.get(), 0.6f, 1.0f);
            }
        } else if (key.equals("back")) {
            if (o == null) {
                onClose();
            } else if (o.offered()) {
                // Declining an offer takes no armed-confirm.
                send(OrderActionPayload.Action.DECLINE, o.id());
            } else if (view.armedDrop.equals(o.id())) {
                send(OrderActionPayload.Action.DROP, o.id());
                view.armedDrop = "";
            } else {
                view.armedDrop = o.id();
            }
        }
    }

    private void accept(String id) {
        send(OrderActionPayload.Action.ACCEPT, id);
        DecreeOrdersClient.play(BleachSounds.DATEN_CONFIRM.get(), 0.7f, 1.0f);
        // No optimistic mark: the new state comes back from the server.
    }

    private static void send(OrderActionPayload.Action action, String questId) {
        // An empty or null id sends nothing.
        if (questId == null || questId.isEmpty()) return;
        ClientPacketDistributor.sendToServer(new OrderActionPayload(action, questId));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        final String key;
        switch (event.key()) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_W, org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> key = "up";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_S, org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> key = "down";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE -> key = "ok";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> key = "back";
            // Escape goes through press like backspace, so it backs out of a page before onClose
            // is reached.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> key = "back"; // this page first, then away
            case org.lwjgl.glfw.GLFW.GLFW_KEY_1 -> key = "tab:decrees";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_2 -> key = "tab:underway";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_3 -> key = "tab:reports";
            default -> key = null;
        }
        if (key == null) return super.keyPressed(event);
        press(key);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scroll down moves the selection down; a zero vertical scroll does nothing but is still
        // consumed.
        if (scrollY < 0) press("down"); else if (scrollY > 0) press("up");
        return true;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        int[] t = texelAt(mouseX, mouseY);
        DecreeFace.Hit hit = DecreeFace.hitAt(view, t[0], t[1]);

        // A sound on entering a new target, not on motion.
        String before = view.hover;
        view.hover = hit == null ? "" : hit.act();
        // The sound plays only when the target changes, not on leaving a target for empty space.
        if (hit != null && !hit.act().equals(before))
            DecreeOrdersClient.play(BleachSounds.DATEN_TICK.get(), 0.35f, 1.0f);

        // The selection follows the cursor, but only on the order list.
        if (hit != null && hit.act().startsWith("row:") && view.page.equals("list"))
            view.sel = Integer.parseInt(hit.act().substring(4));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int[] t = texelAt(event.x(), event.y());
        DecreeFace.Hit hit = DecreeFace.hitAt(view, t[0], t[1]);
        if (hit != null) { press(hit.act()); return true; }
        // Right-click backs out - beside the board, too.
        if (event.button() == 1) { press("back"); return true; }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Where the cursor is, in texels of the face. The board is drawn
     * scaled, so clicks are mapped through the same scale.
     */
    private int[] texelAt(double mouseX, double mouseY) {
        double scale = Minecraft.getInstance().getWindow().getGuiScale();
        double rx = mouseX * scale - faceX;
        double ry = mouseY * scale - faceY;
        // The GUI-space cursor is turned into real pixels first, then offset by the face origin
        // and divided by the integer scale, matching the draw path. Floor keeps texels left and
        // above the face negative.
        return new int[] { (int) Math.floor(rx / this.scale), (int) Math.floor(ry / this.scale) };
    }

    // ---- Rendering ---------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // No default background - see the class doc.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        Minecraft mc = Minecraft.getInstance();
        DecreeOrdersClient.process();
        double now = now();
        refresh();

        Window win = mc.getWindow();
        float gs = win.getGuiScale();
        int rw = win.getWidth(), rh = win.getHeight();

        // The largest whole scale that fits the 304x192 face in the window,
        // keeping the face's aspect.
        int scale = Math.max(1, Math.min(
                (int) Math.floor(rh * 0.90 / 192),
                (int) Math.floor(rw * 0.995 / 304)));
        this.scale = scale;

        int faceW = 304 * scale;
        int faceH = 192 * scale;
        // Centred horizontally, sat slightly above centre vertically.
        int x = Math.round((rw - faceW) / 2f);
        // Using 95% of the height puts the face a little above centre.
        int y = Math.round((rh * 0.95f - faceH) / 2f);
        this.faceX = x;
        this.faceY = y;

        // Rise and fall progress, quantized to quarters.
        final double close;
        if (closeAt >= 0) {
            // Quantized to quarters: with RISE at 0.24 the board moves in four steps of 0.06
            // seconds. Once fully down, the screen is closed here, not in onClose.
            close = Math.ceil(Math.min(1.0, (now - closeAt) / RISE) * 4) / 4;
            if (close >= 1.0) { mc.gui.setScreen(null); return; }
        } else {
            // 0 when fully risen, 1 when still at the bottom; a quarter step is taken as soon as
            // any time has passed.
            close = 1.0 - Math.ceil(Math.min(1.0, (now - openAt) / RISE) * 4) / 4;
        }

        face.paint(view, now);

        if (!upload(face.argb)) return;
        // 158 of 255 is about 0.62 alpha; the shade fades with the board.
        int shadow = (int) Math.round(158 * (1.0 - close)); // ~0.62 at rest
        // The offset moves in whole scales, so the face stays on its texel grid.
        int lift = (int) Math.round(close * (rh - y) / scale) * scale;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        try {
            // Everything below is in real pixels.
            pose.scale(1.0f / gs, 1.0f / gs);
            g.fill(0, 0, rw, rh, (shadow << 24) | 0x06070A);
            int w = 304 * scale;
            int h = 192 * scale;
            g.blit(RenderPipelines.GUI_TEXTURED, TEX, x, y + lift,
                    0, 0, w, h, 304, 192, 304, 192, 0xFFFFFFFF);
        } finally {
            pose.popMatrix();
        }
    }

    private boolean upload(int[] argb) {
        int w = 304, h = 192;
        try {
            // Rebuilt after removed() or after a failed frame dropped both fields.
            if (image == null || texture == null) {
                image = new NativeImage(w, h, true);
                texture = new DynamicTexture(() -> "BleachCraft decree board", image);
                Minecraft.getInstance().getTextureManager().register(TEX, texture);
            }
            for (int r = 0; r < h; r++)
                for (int c = 0; c < w; c++)
                    image.setPixel(c, r, argb[r * w + c]);
            texture.upload();
            return true;
        } catch (RuntimeException e) {
            // Skip this frame rather than take the game down with the board.
            BleachcraftMod.LOGGER.warn("Could not draw the decree board", e);
            // Dropping both makes the next frame build and register them again.
            texture = null;
            image = null;
            return false;
        }
    }
}
