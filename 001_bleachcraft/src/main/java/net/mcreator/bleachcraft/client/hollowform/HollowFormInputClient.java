package net.mcreator.bleachcraft.client.hollowform;

import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.network.HollowFormAttackPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/**
 * While a Hollow form is resolved, this intercepts the attack input and sends the
 * attack packet, at most once every 4 ticks. Aiming at a block leaves the vanilla
 * attack untouched.
 */
public final class HollowFormInputClient {
    private static int cooldown;

    private HollowFormInputClient() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(HollowFormInputClient::onInteraction);
        NeoForge.EVENT_BUS.addListener(HollowFormInputClient::onTick);
    }

    private static boolean inForm(Minecraft mc) {
        return mc.player != null && HollowForms.resolve(mc.player) != null;
    }

    private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (!event.isAttack() || !inForm(mc)) {
            return;
        }
        // Aiming at a block keeps the vanilla attack so blocks can still be broken.
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            return;
        }
        // Cancelled without a hand swing; the server packet stands in for the vanilla attack.
        event.setSwingHand(false);
        event.setCanceled(true);
        send();
    }

    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Counts down on every tick, including ticks with a screen open or no form.
        if (cooldown > 0) {
            cooldown--;
        }
        // With a screen open, the key released, or no form, nothing is sent, though the cooldown
        // still runs out.
        if (mc.gui.screen() != null || !mc.options.keyAttack.isDown() || !inForm(mc)) {
            return;
        }
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            return;
        }
        // Holding the attack key repeats the attack each time the cooldown runs out.
        if (cooldown == 0) {
            send();
        }
    }

    private static void send() {
        // Shared guard for clicks and held-key repeats, so together they send at most one packet
        // every 4 ticks.
        if (cooldown > 0) {
            return;
        }
        cooldown = 4;
        ClientPacketDistributor.sendToServer(new HollowFormAttackPayload());
    }
}
