package net.mcreator.bleachcraft.client.hollowform;

import net.mcreator.bleachcraft.client.evolution.hollow.HollowBodyWatcher;
import net.mcreator.bleachcraft.client.menu.BleachCharacterScreen;
import net.mcreator.bleachcraft.client.story.DialogueClient;
import net.mcreator.bleachcraft.hollowform.HollowNamePayloads;
import net.mcreator.bleachcraft.story.core.StoryStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client half of the Hollow naming: while the story state flags a naming as
 * pending, periodically sends a naming request to the server, and passes the
 * naming result to the open character screen.
 */
public final class HollowNameClient {
    /**
     * A request is sent at most once per 20 client ticks, and only when every check below passes.
     */
    private static final int ASK_TICKS = 20;
    private static int ticks;

    private HollowNameClient() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(HollowNameClient::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // The counter resets even when a later check returns, so a blocked attempt waits a full
        // interval before it is tried again.
        if (++ticks < ASK_TICKS) return;
        ticks = 0;
        Minecraft minecraft = Minecraft.getInstance();
        // Requests are held back while any screen is open, the world is missing, or the player is
        // dying. This keeps the naming prompt from opening over other UI.
        if (minecraft.player == null || minecraft.level == null
                || minecraft.gui.screen() != null || minecraft.player.isDeadOrDying()) return;
        // Wait while the body watcher is busy or a dialogue is open.
        if (HollowBodyWatcher.busy()) return;
        if (DialogueClient.active()) return;
        // Only ask while a naming is pending.
        if (!StoryStatePayload.clientView().flag("hollow.name_pending")) return;
        // The false/empty request only asks the server to start naming. The chosen name is not
        // sent from this tick.
        ClientPacketDistributor.sendToServer(new HollowNamePayloads.Request(false, ""), new CustomPacketPayload[0]);
    }

    /** Passes a naming result to the character screen, if it is open. */
    public static void result(boolean ok, String status) {
        // A result that arrives while any other screen is open, or none at all, is dropped.
        if (Minecraft.getInstance().gui.screen() instanceof BleachCharacterScreen screen) {
            screen.hollowNameResult(ok, status);
        }
    }
}
