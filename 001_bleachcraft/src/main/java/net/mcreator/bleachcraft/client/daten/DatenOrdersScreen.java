package net.mcreator.bleachcraft.client.daten;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.daten.book.DatenBook;
import net.mcreator.bleachcraft.client.daten.book.DatenOrder;
import net.mcreator.bleachcraft.client.daten.book.DatenReport;
import net.mcreator.bleachcraft.daten.DatenInputPayload;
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
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The Daten, opened like a book.
 *
 * <p>The book paints itself into a 292x200 ARGB buffer. This screen uploads
 * that buffer to a dynamic texture, draws it scaled up in window pixels,
 * and forwards keys, scrolling and clicks to the book in texel
 * coordinates.</p>
 */
public final class DatenOrdersScreen extends Screen {

    /**
     * The texture the book is uploaded to. It is registered on the first
     * upload and released when the screen is removed.
     */
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/daten_orders");

    /**
     * Start of the clock used by now(); all book times are seconds since this instant, shared by
     * every screen instance.
     */
    private static final long EPOCH = System.nanoTime();

    /**
     * The book's state, kept across screen instances until {@link #forget()}.
     */
    private static DatenBook book = new DatenBook();

    private @Nullable DynamicTexture texture;
    private @Nullable NativeImage image;
    /** Sounds of the book, kept until the moment they are due. */
    private final java.util.List<Pending> pending = new java.util.ArrayList<>();
    private boolean closeSent;

    private boolean cursorHidden;
    private int scale = 2;
    private int faceX;
    private int faceY;

    private record Pending(SoundEvent sound, float volume, float pitch, double at) {}

    public DatenOrdersScreen() {
        super(Component.translatable("daten.bleachcraft.screen.title"));
    }

    /**
     * Opens the book unless it is already open.
     */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof DatenOrdersScreen) return;
        mc.gui.setScreen(new DatenOrdersScreen());
    }

    /** Discards the book's state and starts with a fresh one. */
    static void forget() {
        book = new DatenBook();
    }

    private static double now() {
        return (System.nanoTime() - EPOCH) / 1_000_000_000.0;
    }

    @Override
    protected void init() {
        super.init();
        // Processes client order updates first so the orders, tracked id and report read below are
        // current.
        DatenOrdersClient.process();
        double now = now();

        java.util.List<DatenOrder> orders = DatenOrdersClient.orders();
        book.setOrders(orders, DatenOrdersClient.tracked());
        book.setReport(DatenOrdersClient.lastReport());

        // A pending report takes precedence; an incoming offer is only shown
        // while it is still offered.
        net.mcreator.bleachcraft.client.daten.book.DatenReport report = DatenOrdersClient.takeReport();
        String incoming = DatenOrdersClient.takeIncoming();

        // Null means the book keeps the page it was left on, except an incoming page whose offer
        // has gone.
        String page = null;
        if (report != null) {
            book.setReport(report);
            page = "report";
        } else if (incoming != null && offered(orders, incoming)) {
            book.setIncoming(incoming);
            page = "incoming";
        } else if (book.page().equals("incoming")) {
            // The book was left on an incoming offer that is no longer pending.
            page = "index";
        }
        book.open(now, page);
        // Reset so a reopened screen can send CLOSE again.
        closeSent = false;
    }

    /** Whether the order with the given id is still on offer. */
    private static boolean offered(java.util.List<DatenOrder> orders, String id) {
        for (DatenOrder o : orders) if (o.id().equals(id) && o.offered()) return true;
        return false;
    }

    /** Shows an offer that arrived while the book is open. */
    void incoming(String questId) {
        book.setOrders(DatenOrdersClient.orders(), DatenOrdersClient.tracked());
        book.incoming(questId, now());
    }

    /** Shows a report that arrived while the book is open. */
    void report(net.mcreator.bleachcraft.client.daten.book.DatenReport report) {
        book.report(report, now());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        Minecraft mc = Minecraft.getInstance();
        if (texture != null) mc.getTextureManager().release(TEXTURE);
        texture = null;
        image = null;
        // Restores the cursor on every exit so it is not left hidden after the screen goes away.
        showCursor(true);
        // closeSent keeps CLOSE from being sent twice when the book requested it and the screen is
        // then removed.
        if (!closeSent) {
            ClientPacketDistributor.sendToServer(new DatenInputPayload(DatenInputPayload.Action.CLOSE));
        }
        closeSent = true;
        super.removed();
    }

    @Override
    public void onClose() {
        // Escape and other close paths only start the book's closing; the screen is removed later,
        // once book.closed() reports true during rendering.
        book.close(now());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        String action = switch (event.key()) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> "up";
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> "down";
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_PAGE_UP -> "prev";
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_PAGE_DOWN -> "next";
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> "ok";
            case GLFW.GLFW_KEY_1 -> "tab:index";
            case GLFW.GLFW_KEY_2 -> "tab:active";
            case GLFW.GLFW_KEY_3 -> "tab:report";
            // Escape is mapped to "back" here, so it reaches the book instead of closing the
            // screen through the default key handling.
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_ESCAPE -> "back";
            default -> null;
        };
        if (action == null) return super.keyPressed(event);
        book.press(action, now());
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // The wheel moves the selection like the up and down keys.
        if (scrollY < 0) book.press("down", now());
        else if (scrollY > 0) book.press("up", now());
        return true;
    }

    @Override
    public void mouseMoved(double x, double y) {
        int[] texel = texelAt(x, y);
        book.pointer(texel[0], texel[1]);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int[] texel = texelAt(event.x(), event.y());
        // The right mouse button is passed to the book as a secondary click.
        boolean secondary = event.button() == 1;
        if (book.click(texel[0], texel[1], secondary, now())) return true;
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * GUI coordinates to texture texels.
     *
     * <p>The book is drawn in window pixels, so the position is converted to
     * window pixels before dividing by the scale. {@code Math.floor} keeps
     * positions left of or above the page negative.</p>
     */
    private int[] texelAt(double guiX, double guiY) {
        // Uses the GUI scale of the moment; faceX, faceY and scale come from the last rendered
        // frame, so a click before the first frame maps against the defaults.
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        double rx = guiX * gui - faceX;
        double ry = guiY * gui - faceY;
        return new int[] { (int) Math.floor(rx / scale), (int) Math.floor(ry / scale) };
    }

    /**
     * Shows or hides the system cursor over the window.
     */
    private void showCursor(boolean show) {
        Minecraft mc = Minecraft.getInstance();
        // Does nothing when the cursor is already in the requested state, so GLFW is called only
        // on a change.
        if (show == !cursorHidden) return;
        if (show && mc.mouseHandler.isMouseGrabbed()) {
            // The mouse is grabbed by the game; leave its cursor mode alone.
            cursorHidden = false;
            return;
        }
        GLFW.glfwSetInputMode(mc.getWindow().handle(), GLFW.GLFW_CURSOR,
                show ? GLFW.GLFW_CURSOR_NORMAL : GLFW.GLFW_CURSOR_HIDDEN);
        cursorHidden = !show;
    }

    /**
     * Sends the book's requests to the server and schedules and plays its
     * sounds.
     */
    private void handle(double now) {
        for (DatenBook.Request r : book.drainRequests()) {
            switch (r.type()) {
                case ACCEPT -> send(OrderActionPayload.Action.ACCEPT, r.orderId());
                case DECLINE -> send(OrderActionPayload.Action.DECLINE, r.orderId());
                case DROP -> send(OrderActionPayload.Action.DROP, r.orderId());
                case TRACK -> send(OrderActionPayload.Action.TRACK, r.orderId());
                case TURN -> ClientPacketDistributor.sendToServer(
                        new DatenInputPayload(DatenInputPayload.Action.TURN));
                case CLOSE -> { if (!closeSent) ClientPacketDistributor.sendToServer(
                        new DatenInputPayload(DatenInputPayload.Action.CLOSE));
                                closeSent = true; }
            }
        }

        for (DatenBook.Sound s : book.drainSounds()) {
            SoundEvent sound = switch (s.name()) {
                case "page_turn" -> ThreadLocalRandom.current().nextBoolean()
                        ? BleachSounds.DATEN_PAGE_TURN_0.get() : BleachSounds.DATEN_PAGE_TURN_1.get();
                case "tick" -> BleachSounds.DATEN_TICK.get();
                case "confirm" -> BleachSounds.DATEN_CONFIRM.get();
                case "book_open" -> BleachSounds.DATEN_BOOK_OPEN.get();
                case "paper" -> BleachSounds.DATEN_PAPER.get();
                default -> null;
            };
            if (sound == null) continue;
            // The tick keeps a fixed pitch; other sounds vary slightly each time.
            float pitch = s.name().equals("tick") ? 1.0F
                    : 0.94F + ThreadLocalRandom.current().nextFloat() * 0.12F;
            // A sound is due at now plus its delay; one with no delay plays in the removeIf below
            // in the same frame.
            pending.add(new Pending(sound, s.volume(), pitch, now + s.delay()));
        }
        // Plays and removes every sound whose time has come; later ones wait for a future frame.
        pending.removeIf(p -> {
            if (p.at() > now) return false;
            DatenOrdersClient.play(p.sound(), p.volume(), p.pitch());
            return true;
        });
    }

    private static void send(OrderActionPayload.Action action, String questId) {
        // Requests without a quest id are dropped silently and never reach the server.
        if (questId == null || questId.isEmpty()) return;
        ClientPacketDistributor.sendToServer(new OrderActionPayload(action, questId));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // No background; the shade is drawn together with the book.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        Minecraft mc = Minecraft.getInstance();
        DatenOrdersClient.process();
        double now = now();
        book.setOrders(DatenOrdersClient.orders(), DatenOrdersClient.tracked());

        Window window = mc.getWindow();
        // The book is laid out in window pixels, independent of the GUI scale.
        float gui = window.getGuiScale();
        int realW = window.getWidth();
        int realH = window.getHeight();

        // Largest whole scale (at least 2) that fits the 292x200 page into
        // the window, leaving room for a footer at the bottom.
        double header = realH * 0.085;
        double chair = realH * 0.970;
        // Example: a 1920x1080 window gives header 91.8 and chair 1047.6, so (1047.6-91.8)/200
        // floors to 4 and 1843.2/292 floors to 6; the scale is 4. Small windows still get 2 even
        // if the page overflows.
        scale = Math.max(2, Math.min((int) Math.floor((chair - header) / 200),
                (int) Math.floor(realW * 0.960 / 292)));

        // Centres the 292-texel page horizontally, then shifts it right by 6 texels. With 1920
        // wide at scale 4 this is (1920-1168)/2+24 = 400.
        faceX = (int) Math.round((realW - 292 * scale) / 2.0 + 6 * scale);
        // Centres the page in the space below the header and clamps to 0 so the top never leaves
        // the window.
        faceY = Math.max(0, (int) Math.round((realH - header - 200 * scale) / 2.0));

        // The book must paint before handle() so requests and sounds raised while painting are
        // drained in the same frame.
        DatenBook.Frame frame = book.paint(now);
        handle(now);
        // After close the method returns before uploading, so no texture is drawn on the final
        // frame.
        if (book.closed(now)) {
            // Play any sounds still waiting before the screen goes away.
            pending.forEach(p -> DatenOrdersClient.play(p.sound(), p.volume(), p.pitch()));
            pending.clear();
            // Setting the screen to null leads to removed(), which releases the texture and sends
            // CLOSE unless handle() already sent it.
            mc.gui.setScreen(null);
            return;
        }

        // The cursor is shown off the page and while the book is dropping.
        showCursor(!book.pointerOnFace() || frame.drop() != 0);

        if (!upload(frame.argb())) return;

        // Lift is rounded to whole texels, then multiplied back so the page moves in steps of the
        // scale and stays on a pixel grid; at drop 1 it pushes the page to the bottom edge.
        int lift = (int) Math.round(frame.drop() * (realH - faceY) / scale) * scale;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Undo the GUI scale so drawing happens in window pixels.
            pose.scale(1.0F / gui, 1.0F / gui);
            // The shade fades out as the book drops.
            int shade = (int) Math.round(160 * (1.0 - frame.drop()));
            // The alpha goes from 160 at drop 0 down to 0 at drop 1; the RGB part stays the same.
            graphics.fill(0, 0, realW, realH, (shade << 24) | 0x06070A);

            int w = 292 * scale;
            int h = 200 * scale;
            graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, faceX, faceY + lift,
                    0, 0, w, h, 292, 200, 292, 200, 0xFFFFFFFF);
        } finally {
            pose.popMatrix();
        }
    }

    private boolean upload(int[] argb) {
        int w = 292;
        int h = 200;
        try {
            // Texture and image are built together; if either is missing both are rebuilt and
            // registered again under the same id.
            if (image == null || texture == null) {
                image = new NativeImage(w, h, true);
                texture = new DynamicTexture(() -> "BleachCraft Daten", image);
                Minecraft.getInstance().getTextureManager().register(TEXTURE, texture);
            }
            for (int y = 0; y < h; y++) {
                int row = y * w;
                // argb is read row by row and must hold at least 292*200 values; a shorter array
                // throws and takes the catch path below.
                for (int x = 0; x < w; x++) image.setPixel(x, y, argb[row + x]);
            }
            texture.upload();
            return true;
        } catch (RuntimeException e) {
            // Drop the texture so the next frame starts over.
            BleachcraftMod.LOGGER.warn("Could not draw the Daten's book", e);
            texture = null;
            image = null;
            return false;
        }
    }
}
