/*
 * Turns the local player's controls into packets while riding a SubmarineEntity, and blocks
 * vanilla jump, sneak, sprint, attack and use for that time. Each client tick while riding, and
 * once on boarding, sendInput sends a numbered SubmarineInputPayload with the movement axes, look
 * angles and Shift state. A mouse press sends a numbered SubmarineActionPayload instead. Static
 * fields hold the tracked entity id, its control session and both sequence counters. syncSession
 * resets them when the ridden entity or its session changes, and clear wipes them when the player
 * stops riding or logs out. Inventory requests are redirected to the submarine screen.
 */
package net.mcreator.bleachcraft.client.mount;

import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.client.menu.BleachSubmarineScreen;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.network.SubmarineActionPayload;
import net.mcreator.bleachcraft.network.SubmarineInputPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Input;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class SubmarineInputClient {
    private static final int EXIT_TICKS = 30 * 2; // 退出前需持續按住 Shift 的刻數（3 秒）
    /**
     * -1 means no submarine is tracked; clear restores it.
     */
    private static int entityId = -1;
    /**
     * Both sequence counters are pre-incremented when sent, so the first packet of a session
     * carries 1. exitTicks counts consecutive ticks with Shift held and is capped at EXIT_TICKS.
     */
    private static int sequence, actionSequence, exitTicks;
    /**
     * Copied from submarine.controlSession(); together with entityId it tags every packet, and a
     * change in either restarts the counters.
     */
    private static long session;
    /**
     * Keeps the controls hint to one showing per session; syncSession and clear reset it.
     */
    private static boolean hintShown;
    private SubmarineInputClient() {}

    /**
     * Ignores calls for any player but the local one, and vehicles other than a submarine. Held
     * and queued attack/use presses are dropped, then an input packet goes out at once rather than
     * on the next tick.
     */
    public static void boarded(LocalPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != player || !(player.getVehicle() instanceof SubmarineEntity submarine)) return;
        releaseInteractions(mc);
        sendInput(mc, submarine);
    }

    /**
     * LOWEST priority makes this rewrite of keyPresses run after higher-priority listeners, so
     * theirs cannot undo it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void movement(MovementInputUpdateEvent event) {
        if (!(Minecraft.getInstance().player != null && Minecraft.getInstance().player.getVehicle() instanceof SubmarineEntity)) return;
        Input keys = event.getInput().keyPresses;
        // 潛艇不使用普通 Minecraft 跳躍/潛行/疾跑操作：只保留方向移動。
        event.getInput().keyPresses = new Input(keys.forward(), keys.backward(), keys.left(), keys.right(),
                false, false, false);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mouse(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // controlsEnabled must hold, so clicks made while a screen is open or the mouse is
        // released pass through untouched.
        if (!controlsEnabled(mc) || !(mc.player.getVehicle() instanceof SubmarineEntity submarine)) return;
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT && event.getButton() != GLFW.GLFW_MOUSE_BUTTON_RIGHT) return;
        // Only a press sends an action (left → 1, right → 0). Releases are still cancelled below
        // so vanilla never sees either edge.
        if (event.getAction() == GLFW.GLFW_PRESS) action(submarine, event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT ? 1 : 0);
        releaseInteractions(mc);
        event.setCanceled(true); // 搭乘潛艇期間左鍵送出夜視動作、右鍵送出另一個動作，並攔下原版攻擊/使用。
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Unlike mouse, this checks only that the player is riding, so vanilla interaction stays
        // blocked even with a screen open.
        if (mc.player == null || !(mc.player.getVehicle() instanceof SubmarineEntity)) return;
        event.setSwingHand(false); // 乘坐期間不揮手，也不執行原版互動
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void inventory(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        if (!controlsEnabled(mc) || !(mc.player.getVehicle() instanceof SubmarineEntity submarine)) return;
        // Queued inventory clicks are drained so the same press is not handled again later. Exit
        // progress restarts as the screen opens.
        if (event.getAction() == GLFW.GLFW_PRESS && mc.options.keyInventory.matches(event.getKeyEvent())) {
            while (mc.options.keyInventory.consumeClick()) {}
            exitTicks = 0;
            mc.gui.setScreen(new BleachSubmarineScreen(submarine));
        }
    }

    /**
     * LOWEST priority lets this see the screen that other listeners finally chose.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void inventoryOpening(ScreenEvent.Opening event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !(mc.player.getVehicle() instanceof SubmarineEntity submarine)) return;
        // 乘坐潛艇期間，原版/創造物品欄，以及無其他畫面時開啟的模組物品欄，都改開潛艇畫面。
        boolean originalInventory = event.getNewScreen() instanceof InventoryScreen
                || event.getNewScreen() instanceof CreativeModeInventoryScreen;
        // The mod inventory is swapped only when no screen is already open, so opening it from
        // another screen is left alone.
        boolean moduleInventory = mc.gui.screen() == null && event.getNewScreen() instanceof BleachInventoryScreen;
        if (originalInventory || moduleInventory) {
            exitTicks = 0;
            event.setNewScreen(new BleachSubmarineScreen(submarine));
        }
    }

    /**
     * Action 1 needs the night-vision upgrade; without it only a locked message shows, and neither
     * a packet nor actionSequence advances.
     */
    private static void action(SubmarineEntity submarine, int action) {
        if (action == 1 && !submarine.hasNightVisionUpgrade()) {
            Minecraft.getInstance().gui.hud.setOverlayMessage(
                    Component.translatable("message.bleachcraft.submarine.nv_locked"), false);
            return;
        }
        syncSession(submarine);
        ClientPacketDistributor.sendToServer(new SubmarineActionPayload(entityId, session, ++actionSequence, action));
    }

    /**
     * Both steps are needed: setDown clears the held state, and the consumeClick loops discard
     * clicks already counted but not yet handled.
     */
    private static void releaseInteractions(Minecraft mc) {
        mc.options.keyAttack.setDown(false);
        mc.options.keyUse.setDown(false);
        while (mc.options.keyAttack.consumeClick()) {}
        while (mc.options.keyUse.consumeClick()) {}
    }

    /**
     * sendInput repeats these checks except the level check, so input and actions stop under the
     * same conditions.
     */
    private static boolean controlsEnabled(Minecraft mc) {
        return mc.player != null && mc.level != null && mc.player.isAlive()
                && mc.gui.screen() == null && mc.mouseHandler.isMouseGrabbed();
    }

    /**
     * Ranges from 0 to 1, e.g. 30 held ticks give 30 / 60 = 0.5.
     */
    public static float exitProgress() {
        return exitTicks / (float) EXIT_TICKS;
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Any tick without a ridden submarine wipes all state, so remounting starts a fresh
        // session.
        if (mc.player == null || mc.level == null || !(mc.player.getVehicle() instanceof SubmarineEntity submarine)) { clear(); return; }
        syncSession(submarine);
        // Grows by one per tick up to 60. A single tick with Shift up, a screen open or the mouse
        // released drops it back to 0.
        exitTicks = controlsEnabled(mc) && mc.options.keyShift.isDown()
                ? Math.min(EXIT_TICKS, exitTicks + 1) : 0;
        // The hint waits until no screen is open.
        if (!hintShown && mc.gui.screen() == null) {
            mc.gui.hud.setOverlayMessage(Component.translatable("message.bleachcraft.submarine.controls",
                    mc.options.keyShift.getTranslatedKeyMessage()), false);
            hintShown = true;
        }
        // Sent every tick even with no movement, so the server keeps getting look angles and
        // Shift.
        sendInput(mc, submarine);
    }

    /**
     * A different entity or a new session resets both counters, exit progress and the hint, so
     * numbering restarts at 1.
     */
    private static void syncSession(SubmarineEntity submarine) {
        if (entityId != submarine.getId() || session != submarine.controlSession()) {
            entityId = submarine.getId();
            session = submarine.controlSession();
            sequence = 0;
            actionSequence = 0;
            exitTicks = 0;
            hintShown = false;
        }
    }

    private static void sendInput(Minecraft mc, SubmarineEntity submarine) {
        syncSession(submarine);
        // When disabled, both axes are 0 and Shift is sent as false, but the packet still carries
        // the look angles.
        boolean enabled = mc.gui.screen() == null && mc.mouseHandler.isMouseGrabbed() && mc.player.isAlive();
        float forward = enabled ? axis(mc.options.keyUp.isDown(), mc.options.keyDown.isDown()) : 0F;
        float strafe = enabled ? axis(mc.options.keyLeft.isDown(), mc.options.keyRight.isDown()) : 0F;
        ClientPacketDistributor.sendToServer(new SubmarineInputPayload(entityId, session, ++sequence, strafe, forward,
                false, false, mc.player.getYRot(), mc.player.getXRot(), enabled && mc.options.keyShift.isDown())); // Shift 狀態一併送給伺服器
    }

    /**
     * Up only gives 1, down only gives -1, and both or neither give 0; left counts as positive
     * strafe.
     */
    static float axis(boolean positive, boolean negative) { return positive == negative ? 0F : positive ? 1F : -1F; }
    private static void clear() { entityId = -1; session = 0L; sequence = 0; actionSequence = 0; exitTicks = 0; hintShown = false; }
    /**
     * Logging out drops the tracked id and session so they do not carry into the next connection.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
}
