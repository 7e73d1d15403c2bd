package net.mcreator.bleachcraft.client.maiden;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.client.menu.BleachStatSheetScreen;
import net.mcreator.bleachcraft.client.menu.TutorialHud;
import net.mcreator.bleachcraft.client.story.DialogueClient;
import net.mcreator.bleachcraft.client.tutorial.TutorialCameraClient;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.maiden.MaidenActionPayload;
import net.mcreator.bleachcraft.story.maiden.MaidenCuePayload;
import net.mcreator.bleachcraft.story.maiden.MaidenRegistry;
import net.mcreator.bleachcraft.story.maiden.MaidenShot;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Client end of the Maiden seat. Receives the {@link MaidenCuePayload} stream, runs the cinematic
 * camera, seats the player (body yaw frozen, head held within ±70°; movement, jump and clicks are
 * dead), opens the stat sheet when asked, and shows the seated card. E (or use) asks the server to
 * talk again, sneak asks it to stand the player up.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class MaidenClient {

    private static final Identifier SEATED_CARD = Identifier.fromNamespaceAndPath("bleachcraft", "maiden_seated");

    private static boolean resting;
    private static float seatYaw;
    private static @Nullable Maiden maiden;
    /** The stat-sheet token, -1 when no sheet is owed/open. */
    private static int sheetToken = -1;
    private static boolean sheetOpened;
    /** True once sneak has sent LEAVE, so a held key sends it only once per seating. */
    private static boolean leaveSent;
    /** 1 = talk + stand up, 0 = stand up only, -1 = not seated. Set by the server's SEATED cue. */
    private static int seated = -1;

    private MaidenClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(MaidenRegistry.MAIDEN.get(), MaidenRenderer::new);
    }

    /** True while the seat scene owns the player. */
    public static boolean resting() {
        return resting;
    }

    /** True while the stat sheet this seat opened is on screen. */
    public static boolean converting() {
        // All three must hold. A sheet that is owed but not yet shown does not count.
        return resting && sheetToken >= 0 && sheetOpened;
    }

    public static void accept(MaidenCuePayload cue) {
        Minecraft mc = Minecraft.getInstance();
        switch (cue.kind()) {
            case BEGIN -> {
                resting = true;
                leaveSent = false;
                seated = -1; // no verbs until the SEATED cue arrives
                // The yaw comes in tenths of a degree, so d = 1805 gives 180.5°.
                seatYaw = cue.d() / 10.0f;
                maiden = Maiden.byOrdinal(cue.token());
                // The +0.5 centres the camera on the block in x and z, so a = 10 gives 10.5.
                MaidenCameraClient.fire(new Vec3(cue.a() + 0.5, cue.b(), cue.c() + 0.5));
                if (mc.player != null) {
                    // Face the seat right away; the tick handler then holds the body yaw and
                    // keeps the head within ±70°.
                    mc.player.setYRot(seatYaw);
                    // Setting the previous yaw as well stops the first frame from sweeping over
                    // from the old facing.
                    mc.player.yRotO = seatYaw;
                    mc.player.setYHeadRot(seatYaw);
                }
            }
            case CAMERA -> MaidenCameraClient.set(cue.a(), MaidenShot.byOrdinal(cue.b()));
            case STAT_SHEET -> {
                sheetToken = cue.token();
                sheetOpened = false;
            }
            // Any value other than 1 means stand-up only, so talk is offered only on an exact 1.
            case SEATED -> seated = cue.a() == 1 ? 1 : 0;
            case END -> {
                // An END for a seat not held here is ignored.
                if (resting) reset(mc);
            }
            default -> {
            }
        }
    }

    /** Return to free play: release the camera and close the dialogue, and the stat sheet only if
     *  this seat opened it. */
    private static void reset(Minecraft mc) {
        resting = false;
        seated = -1;
        // Captured before sheetOpened is cleared. Only a sheet this seat put up is closed, never
        // one the player opened.
        boolean ownSheet = sheetOpened;
        sheetToken = -1;
        sheetOpened = false;
        MaidenCameraClient.stop();
        // Read before the dialogue is closed, so the check below sees the screen that was up when
        // the seat ended.
        Screen screen = mc.gui.screen();
        DialogueClient.close(mc);
        if (ownSheet && screen instanceof BleachStatSheetScreen) mc.gui.setScreen(null);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        resting = false;
        seated = -1;
        sheetToken = -1;
        sheetOpened = false;
        MaidenCameraClient.stop();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!resting) return;
        if (mc.player == null || mc.level == null) {
            // World left without an END — hand control back cleanly.
            reset(mc);
            return;
        }
        Screen top = mc.gui.screen();
        boolean answering = DialogueClient.active();

        // Stat sheet: open once when owed; closing it reports back to the server.
        if (sheetToken >= 0) {
            // The sheet waits until no screen or dialogue is up, so it never covers a pending
            // answer.
            if (!sheetOpened && top == null && !answering) {
                mc.gui.setScreen(BleachStatSheetScreen.bySoulweaver(null));
                sheetOpened = true;
            } else if (sheetOpened && top == null) {
                ClientPacketDistributor.sendToServer(new MaidenActionPayload(MaidenActionPayload.Kind.STAT_SHEET_DONE, sheetToken, 0));
                sheetToken = -1;
                sheetOpened = false;
                DialogueClient.close(mc);
            }
        }

        // Freeze the seat — the body holds the yaw; the head may turn within ±70°.
        var player = mc.player;
        player.setYBodyRot(seatYaw);
        // Same as the previous yaw above: without it the body would sweep in from its last angle
        // each frame.
        player.yBodyRotO = seatYaw;
        // Wrapping keeps the offset in [-180, 180), so the clamp takes the short way round. Seat
        // 10°, head 350°: the raw 340 wraps to -20 and is left alone. Head 100°: the offset of 90
        // is clamped to 10 + 70 = 80°.
        float headOff = Mth.wrapDegrees(player.getYHeadRot() - seatYaw);
        if (Math.abs(headOff) > 70f) {
            float held = seatYaw + Math.signum(headOff) * 70f;
            player.setYRot(held);
            player.setYHeadRot(held);
        }

        // Stand up: sneak, only when no screen or dialogue owns the keyboard. One LEAVE per seating.
        if (top == null && !answering && sheetToken < 0 && !leaveSent
                && mc.options.keyShift.isDown()) {
            leaveSent = true;
            ClientPacketDistributor.sendToServer(new MaidenActionPayload(MaidenActionPayload.Kind.LEAVE, 0, 0));
        }
    }

    /** The seated verbs are live: seated, no screen or dialogue open, no sheet pending. Shared by
     *  the card and the key handlers. */
    private static boolean seatedIdle(Minecraft mc) {
        // After LEAVE is sent the card and the verbs go dead until the next seating.
        return resting && seated >= 0 && !leaveSent && sheetToken < 0
                && mc.gui.screen() == null && !DialogueClient.active();
    }

    /** Client-side prediction of whether talking is allowed; the server re-checks. */
    public static boolean hasInteractionFocus(Minecraft mc) {
        return seated == 1 && seatedIdle(mc);
    }

    /** Ask the server to talk again, swallowing the E press so it doesn't open the inventory. */
    private static void talkAgain(Minecraft mc) {
        // This also blocks a second TALK, since hasInteractionFocus needs seated == 1, until the
        // server sends SEATED again.
        seated = -1; // hide the card until the server re-seats us
        if (mc.options != null && mc.options.keyInventory != null) {
            // The press is already registered, so queued clicks are drained too. Otherwise the
            // inventory would open on the next tick.
            mc.options.keyInventory.setDown(false);
            while (mc.options.keyInventory.consumeClick()) {
            }
        }
        ClientPacketDistributor.sendToServer(new MaidenActionPayload(MaidenActionPayload.Kind.TALK, 0, 0));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void talkKey(InputEvent.Key event) {
        // Only the first press counts; repeats and releases do not talk again.
        if (event.getKeyEvent().key() != GLFW.GLFW_KEY_E || event.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.getInstance();
        if (hasInteractionFocus(mc)) talkAgain(mc);
    }

    @SubscribeEvent
    public static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, SEATED_CARD, MaidenClient::drawSeated);
    }

    /** The seated verb card, drawn with the tutorial card's chrome. */
    private static void drawSeated(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!seatedIdle(mc)) return;
        List<TutorialHud.Control> controls = new ArrayList<>();
        if (seated == 1)
            controls.add(new TutorialHud.Control("E", Component.translatable("bleachcraft.maiden.seated.talk").getString()));
        controls.add(new TutorialHud.Control(mc.options.keyShift.getTranslatedKeyMessage().getString(),
                Component.translatable("bleachcraft.maiden.seated.stand").getString()));
        TutorialHud.drawControls(graphics,
                Component.translatable("bleachcraft.maiden.seated.title").getString(),
                controls, 1.0f, 10f, 10f);
    }

    /** Sitting still means sitting still: strip every movement input, jump included. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void freezeMovement(MovementInputUpdateEvent event) {
        if (!resting) return;
        event.getInput().keyPresses = Input.EMPTY;
        // Key flags and the move vector are cleared separately; both are needed to stop all
        // movement.
        LichtSchildRushClient.zeroMoveVector(event.getInput());
    }

    /** Clicks are dead while seated, without a swing. While talking is allowed, use talks again. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (resting && mc.gui.screen() == null) {
            event.setSwingHand(false);
            event.setCanceled(true);
            // Attack is swallowed as well, but only use talks.
            if (event.isUseItem() && hasInteractionFocus(mc)) talkAgain(mc);
        }
    }

    /** Mouse-look is suppressed while a cinematic camera or dialogue holds the view. */
    @SubscribeEvent
    public static void freezeTurn(CalculatePlayerTurnEvent event) {
        if (MaidenCameraClient.active()
                || TutorialCameraClient.active()
                || DialogueClient.active())
            event.setMouseSensitivity(-0.3333333333333333);
    }

    /** While the seat camera runs, every HUD layer but the seated card is hidden. */
    @SubscribeEvent
    public static void hideHud(RenderGuiLayerEvent.Pre event) {
        if (!resting || !MaidenCameraClient.active()) return;
        // The seated card is the one layer let through while the seat camera runs.
        if (!SEATED_CARD.equals(event.getName()))
            event.setCanceled(true);
    }

}
