package net.mcreator.bleachcraft.client.zombie;

import java.lang.reflect.Field;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.combat.CasterControlClient;
import net.mcreator.bleachcraft.network.ZombieDrivePayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client side of the zombie drive. While driven the player's own input is
 * replaced: the movement keys come from the server, the look eases toward the
 * server's target, and interaction, clicks, scrolling and most screens are
 * blocked. Every other vanilla keybind is released so none stays stuck.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class ZombieDriveClient {
    /**
     * The GUI layer id that renderVignette is registered under.
     */
    private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "zombie_drive_vignette");
    // If no update arrives for this long the drive is treated as over, so a
    // lost payload can never leave the player locked out of their input.
    private static final long STALE_TICKS = 40L;
    /**
     * At 60 fps (dt about 0.0167) alpha = 1 - e^-0.2, about 0.18, so each frame closes 18% of the
     * gap; at dt 0.05 it closes about 45%.
     */
    private static final double LOOK_RATE = 12.0; // easing: 1 - e^(-rate*dt)

    /**
     * Null when the field lookup fails; the drive then sets only the key presses, not the move
     * vector.
     */
    private static final Field MOVE_VECTOR = findMoveVector();

    private static boolean active;
    /**
     * Stored and returned by until(); isDriven() reads only the update age, not this value.
     */
    private static long until;
    private static float yaw;         // the look the drive is easing toward
    private static float pitch;
    private static int moveBits;
    private static long receivedAt;   // level game time of the last update
    private static long lastFrameMs;
    private static float vignette;

    private ZombieDriveClient() {
    }

    /** Apply an update from the server; a missing or inactive payload drops control. */
    public static void accept(ZombieDrivePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (payload == null || !payload.active()) {
            reset();
            return;
        }
        // Read before active is set, so this is true only for the first update of a drive (or the
        // first after a stale gap). Only then is an open blocked screen closed here; later updates
        // leave that to the tick handler.
        boolean starting = !isDriven();
        active = true;
        until = payload.until();
        yaw = payload.yaw();
        pitch = payload.pitch();
        moveBits = payload.moveBits();
        // With no level isDriven() already returns false, so the 0 is never compared.
        receivedAt = mc.level == null ? 0L : mc.level.getGameTime();
        if (starting) {
            closeBlockedScreen(mc);
        }
    }

    public static boolean isDriven() {
        if (!active) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !mc.player.isAlive()) {
            return false;
        }
        // Control lasts as long as updates keep arriving: an update at game time 100 keeps the
        // drive alive through tick 140.
        return mc.level.getGameTime() - receivedAt <= STALE_TICKS;
    }

    public static long until() {
        return until;
    }

    /**
     * yaw and pitch are left in place; they are unused until the next active update overwrites
     * them.
     */
    private static void reset() {
        active = false;
        moveBits = 0;
    }

    /** While driven, every vanilla keybind except the kept ones is released. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTick(ClientTickEvent.Pre event) {
        if (!isDriven()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Chat, commands and the display-only keys stay usable; every other
        // key is released and its queued clicks are consumed.
        for (KeyMapping key : mc.options.keyMappings) {
            if (kept(mc, key)) {
                continue;
            }
            // Drains every queued press so none fires once the drive ends. Running at HIGHEST
            // priority before the tick lets queued presses be consumed before they are handled.
            while (key.consumeClick()) {
                // drain: no queued press survives the drive
            }
            key.setDown(false);
        }
        // Close any blocked screen that is still open.
        closeBlockedScreen(mc);
    }

    /** Vanilla keys that stay alive in the drive: chat, commands and display-only keys. */
    private static boolean kept(Minecraft mc, KeyMapping key) {
        Options o = mc.options;
        // Any key in the DEBUG category is kept along with the listed ones.
        return key == o.keyChat || key == o.keyCommand
                || key == o.keyPlayerList
                || key == o.keyScreenshot || key == o.keyFullscreen
                || key == o.keyTogglePerspective || key == o.keyToggleGui
                || key == o.keySmoothCamera
                || key.getCategory() == KeyMapping.Category.DEBUG;
    }

    /** The server-chosen keys replace the input's key presses and move vector. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!isDriven()) {
            return;
        }
        ClientInput input = event.getInput();
        if (input == null) {
            return;
        }
        boolean locked = CasterControlClient.inputLocked();
        // Bits: 1 forward, 2 back, 4 left, 8 right, 16 jump, 32 sprint. While the caster lock is
        // on, every bit reads as off.
        boolean forward = !locked && has(1);
        boolean back = !locked && has(2);
        boolean left = !locked && has(4);
        boolean right = !locked && has(8);
        boolean jump = !locked && has(16);
        boolean sprint = !locked && has(32);
        // The sixth flag, shift, is always false, so the drive never sneaks.
        input.keyPresses = new Input(forward, back, left, right, jump, false, sprint);
        // Left is +x and forward is +y. Forward plus left gives (1, 1), which normalizes to about
        // (0.707, 0.707), so diagonals are not faster.
        float x = (left ? 1.0F : 0.0F) - (right ? 1.0F : 0.0F);
        float y = (forward ? 1.0F : 0.0F) - (back ? 1.0F : 0.0F);
        Vec2 move = new Vec2(x, y);
        // Opposite keys cancel to (0, 0). That vector is replaced with ZERO rather than
        // normalized.
        setMoveVector(input, move.lengthSquared() > 0.0F ? move.normalized() : Vec2.ZERO);
    }

    /** Mouse clicks in the world are swallowed while driven. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        // inGame() requires that no screen is open, so clicks inside the pause menu or chat still
        // go through.
        if (isDriven() && inGame()) {
            event.setCanceled(true);
        }
    }

    /** Scrolling is swallowed too. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        if (isDriven() && inGame()) {
            event.setCanceled(true);
        }
    }

    /** Attack, use and pick are cancelled without an arm swing. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!isDriven()) {
            return;
        }
        // Without this, a cancelled attack or use would still swing the arm.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /** Blocked screens may not open while driven. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (isDriven() && blocked(event.getNewScreen())) {
            event.setCanceled(true);
        }
    }

    /**
     * Containers, this mod's own screens and the advancement screens are
     * blocked; the pause menu, chat and the death screen never are.
     */
    static boolean blocked(Screen screen) {
        // The exemptions are checked first, so the pause menu, chat and the death screen are never
        // blocked, even if they would match a rule below. A null screen is never blocked.
        return screen != null
                && !(screen instanceof PauseScreen)
                && !(screen instanceof ChatScreen)
                && !(screen instanceof DeathScreen)
                && (screen instanceof AbstractContainerScreen<?>
                || screen.getClass().getName().startsWith("net.mcreator.bleachcraft.")
                || screen.getClass().getName().startsWith(
                        "net.minecraft.client.gui.screens.advancements."));
    }

    /** Closes an already open blocked screen; containers are closed through the player. */
    private static void closeBlockedScreen(Minecraft mc) {
        Screen open = mc.gui.screen();
        if (!blocked(open)) {
            return;
        }
        // Containers close through the player so the open menu closes along with the screen.
        if (open instanceof AbstractContainerScreen<?> && mc.player != null) {
            mc.player.closeContainer();
        } else {
            mc.gui.setScreen(null);
        }
    }

    /** Ease the look toward the target and fade the vignette, once per rendered frame. */
    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        long nowMs = Util.getMillis();
        // The first frame assumes 0.05 s. Gaps are capped at 0.1 s, so a stall cannot snap the
        // look or the vignette in one step.
        double dt = lastFrameMs == 0L ? 0.05 : Mth.clamp((nowMs - lastFrameMs) / 1000.0, 0.0, 0.1);
        lastFrameMs = nowMs;
        boolean driven = isDriven();
        // 2.5 per second: the vignette fades fully in or out in 0.4 s.
        vignette = (float) Mth.clamp(vignette + (driven ? dt * 2.5 : -dt * 2.5), 0.0, 1.0);
        if (!driven) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        float alpha = (float) (1.0 - Math.exp(-LOOK_RATE * dt));
        // wrapDegrees takes the short way round: from -170 toward 170 the step is -20 degrees, not
        // +340.
        float nextYaw = player.getYRot() + Mth.wrapDegrees(yaw - player.getYRot()) * alpha;
        // Pitch is clamped to [-89, 89] so the look never reaches straight up or down.
        float nextPitch = Mth.clamp(player.getXRot() + (pitch - player.getXRot()) * alpha, -89.0F, 89.0F);
        player.setYRot(nextYaw);
        player.setXRot(nextPitch);
        // Setting the previous rotation too stops render interpolation from blending back toward
        // the player's own look.
        player.yRotO = nextYaw;
        player.xRotO = nextPitch;
        // Keep the head on the driven look.
        player.yHeadRot = nextYaw;
    }

    /** A dark red vignette at the screen edges while driven. */
    @SubscribeEvent
    public static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, LAYER, ZombieDriveClient::renderVignette);
    }

    private static void renderVignette(GuiGraphicsExtractor g, DeltaTracker delta) {
        // Nothing is drawn once the fade is below 1%.
        if (vignette <= 0.01F) {
            return;
        }
        int w = g.guiWidth();
        int h = g.guiHeight();
        // breath swings between 0.7 and 1.0, so at full strength the edge alpha pulses between 140
        // and 200.
        float breath = 0.85F + 0.15F * (float) Math.sin(Util.getMillis() / 700.0);
        int edge = Math.round(200.0F * vignette * breath); // peak alpha at the screen edge
        // A 270-pixel-high GUI gives bands 54 pixels deep, and never less than 10.
        int band = Math.max(10, Math.min(w, h) / 5);
        int rgb = 0x3A0608;
        // rgb has no alpha bits, so the band fades from alpha edge to fully transparent.
        g.fillGradient(0, 0, w, band, (edge << 24) | rgb, rgb);
        g.fillGradient(0, h - band, w, h, rgb, (edge << 24) | rgb);
        // The two side bands fade out with a quadratic ease.
        int strips = 12;
        for (int i = 0; i < strips; i++) {
            float t = 1.0F - (float) i / strips;
            // Strip 0 gets the full edge alpha; strip 11 gets edge/144, about 1 at edge 200.
            int a = Math.round(edge * t * t);
            if (a <= 0) {
                continue;
            }
            int x0 = band * i / strips;
            int x1 = band * (i + 1) / strips;
            g.fill(x0, 0, x1, h, (a << 24) | rgb);
            g.fill(w - x1, 0, w - x0, h, (a << 24) | rgb);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The vignette is zeroed here rather than left to fade, so it does not carry into the next
        // session.
        reset();
        vignette = 0.0F;
    }

    private static boolean has(int bit) {
        return (moveBits & bit) != 0;
    }

    private static boolean inGame() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.level != null && mc.gui.screen() == null;
    }

    private static void setMoveVector(ClientInput input, Vec2 value) {
        if (MOVE_VECTOR == null) {
            return;
        }
        try {
            MOVE_VECTOR.set(input, value);
        } catch (IllegalAccessException | RuntimeException ignored) {
            // The move vector is left as it was.
        }
    }

    private static Field findMoveVector() {
        try {
            // Reached by reflection; failure is logged once and the drive falls back to key
            // presses only.
            Field field = ClientInput.class.getDeclaredField("moveVector");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Zombie drive could not access ClientInput.moveVector", exception);
            return null;
        }
    }
}
