package net.mcreator.bleachcraft.client.maiden;

import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.client.menu.BleachStatSheetScreen;
import net.mcreator.bleachcraft.client.story.DialogueClient;
import net.mcreator.bleachcraft.client.tutorial.TutorialCameraClient;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.maiden.MaidenActionPayload;
import net.mcreator.bleachcraft.story.maiden.MaidenCuePayload;
import net.mcreator.bleachcraft.story.maiden.MaidenRegistry;
import net.mcreator.bleachcraft.story.maiden.MaidenShot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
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
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/** Client side of resting with a maiden. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class MaidenClient {

    /** The player's yaw, held fixed while resting. */
    private static float seatYaw;

    /** The maiden resting here. */
    private static @Nullable Maiden maiden;

    /** The token of the stat sheet she opened, or {@code -1}. */
    private static int sheetToken = -1;

    /** Whether the opened stat sheet has actually reached the screen yet. */
    private static boolean sheetOpened;

    /** Whether LEAVE has been asked — one request, then the server's answer. */
    private static boolean leaveSent;

    /**
     * Holds only static state; never instantiated.
     */
    private MaidenClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(MaidenRegistry.MAIDEN.get(), MaidenRenderer::new);
    }

    /**
     * Set by BEGIN and cleared only through reset or logout.
     */
    private static boolean resting;

    /** True while this client is resting with a maiden. */
    public static boolean resting() {
        return resting;
    }

    /** True while her stat sheet is open during a rest. */
    public static boolean converting() {
        // A requested sheet does not count until the tick has actually put it on screen.
        return resting && sheetToken >= 0 && sheetOpened;
    }

    public static void accept(MaidenCuePayload cue) {
        Minecraft minecraft = Minecraft.getInstance();
        switch (cue.kind()) {
            case BEGIN -> {
                resting = true;
                leaveSent = false;
                // The cue carries yaw in tenths of a degree; e.g. 1800 becomes 180°.
                seatYaw = cue.d() / 10f;
                // The token field doubles as the maiden ordinal on BEGIN.
                maiden = Maiden.byOrdinal(cue.token());
                // The camera's centre, on the block the cue names.
                MaidenCameraClient.fire(new Vec3(cue.a() + 0.5, cue.b(), cue.c() + 0.5));
                // The player starts facing the seat's yaw.
                if (minecraft.player != null) {
                    minecraft.player.setYRot(seatYaw);
                    // Setting the previous yaw too stops the first frame from interpolating a
                    // turn.
                    minecraft.player.yRotO = seatYaw;
                    minecraft.player.setYHeadRot(seatYaw);
                }
            }
            case CAMERA -> MaidenCameraClient.set(cue.a(), MaidenShot.byOrdinal(cue.b()));
            case STAT_SHEET -> {
                sheetToken = cue.token();
                sheetOpened = false;
            }
            case END -> {
                // Ignores an END that arrives when no rest is running.
                if (resting) reset(minecraft);
            }
            default -> {
            }
        }
    }

    /** Drops everything resting means, closing the stat sheet if it was opened for her. */
    private static void reset(Minecraft minecraft) {
        resting = false;
        // Read before clearing, so the sheet is only closed if this rest opened it.
        boolean sheet = sheetOpened;
        sheetToken = -1;
        sheetOpened = false;
        MaidenCameraClient.stop();
        Screen screen = minecraft.gui.screen();
        DialogueClient.close(minecraft);
        // The screen is captured before the dialogue closes, so only a stat sheet that was already
        // showing gets shut.
        if (sheet && screen instanceof BleachStatSheetScreen) minecraft.gui.setScreen(null);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Unlike reset, touches no screens, since the client is leaving the world.
        resting = false;
        sheetToken = -1;
        sheetOpened = false;
        MaidenCameraClient.stop();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!resting) return;
        if (minecraft.player == null || minecraft.level == null) {
            reset(minecraft);
            return;
        }
        Screen screen = minecraft.gui.screen();
        boolean talking = DialogueClient.active();
        // Open the stat sheet once nothing else is on screen; report it done once it closes.
        if (sheetToken >= 0) {
            // Waits for any dialogue or other screen to clear first, so the sheet never replaces
            // one.
            if (!sheetOpened && screen == null && !talking) {
                minecraft.gui.setScreen(BleachStatSheetScreen.bySoulweaver(null));
                sheetOpened = true;
            } else if (sheetOpened && screen == null) {
                ClientPacketDistributor.sendToServer(new MaidenActionPayload(MaidenActionPayload.Kind.STAT_SHEET_DONE, sheetToken, 0));
                sheetToken = -1;
                sheetOpened = false;
            }
        }
        // Hold the body at the seat's yaw and keep the head within 70 degrees of it.
        LocalPlayer player = minecraft.player;
        player.setYBodyRot(seatYaw);
        player.yBodyRotO = seatYaw;
        // Wrapped to -180..180 so a head just past the 360° seam reads as a small offset.
        float head = Mth.wrapDegrees(player.getYHeadRot() - seatYaw);
        if (Math.abs(head) > 70f) {
            // Clamps to the nearer edge; e.g. seat 90 and head 180 give offset 90, held at 160.
            float held = seatYaw + Math.signum(head) * 70f;
            player.setYRot(held);
            player.setYHeadRot(held);
        }
        // Sneaking asks to leave, once per rest.
        if (screen == null && !talking && sheetToken < 0 && !leaveSent && minecraft.options.keyShift.isDown()) {
            leaveSent = true;
            ClientPacketDistributor.sendToServer(new MaidenActionPayload(MaidenActionPayload.Kind.LEAVE, 0, 0));
        }
    }

    /**
     * Highest priority so later listeners already see the emptied input.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void freezeMovement(MovementInputUpdateEvent event) {
        if (!resting) return;
        event.getInput().keyPresses = Input.EMPTY;
        LichtSchildRushClient.zeroMoveVector(event.getInput());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Attack and use do nothing in the world while resting.
        if (!resting || Minecraft.getInstance().gui.screen() != null) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void freezeTurn(CalculatePlayerTurnEvent event) {
        // A sensitivity of -1/3 makes the mouse turn nothing while a scripted camera runs.
        if (MaidenCameraClient.active() || TutorialCameraClient.active() || DialogueClient.active()) {
            event.setMouseSensitivity(-1.0 / 3.0);
        }
    }

    @SubscribeEvent
    public static void hideHud(RenderGuiLayerEvent.Pre event) {
        // No HUD while her camera drives the view.
        if (resting && MaidenCameraClient.active()) event.setCanceled(true);
    }
}
