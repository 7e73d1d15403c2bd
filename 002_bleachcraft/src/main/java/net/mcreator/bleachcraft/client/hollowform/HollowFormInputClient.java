package net.mcreator.bleachcraft.client.hollowform;

import net.mcreator.bleachcraft.network.HollowFormAttackPayload;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/** In a Hollow form the attack key sends the form's attack instead of a swing, unless the click is left to digging. */
public final class HollowFormInputClient {
	private HollowFormInputClient() {}

	/** Ticks until another attack may be sent. */
	private static int cooldown;

	public static void register() {
		NeoForge.EVENT_BUS.addListener(HollowFormInputClient::onInteraction);
		NeoForge.EVENT_BUS.addListener(HollowFormInputClient::onTick);
	}

	private static boolean inForm(Minecraft mc) {
		return mc.player != null && net.mcreator.bleachcraft.hollowform.HollowForms.resolve(mc.player) != null;
	}

	/** Whether the click is left to vanilla: true when combat input is off. */
	private static boolean digging(Minecraft mc) {
		return !net.mcreator.bleachcraft.combat.mode.BattleInputPolicy.combatInput(mc.player);
	}

	private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft mc = Minecraft.getInstance();
		if (!event.isAttack() || !inForm(mc)) return;
		// Digging is checked only in form, so outside a form vanilla always handles the click.
		if (digging(mc)) return; // vanilla handles the click
		// The form's attack replaces the vanilla swing.
		event.setSwingHand(false);
		// The event is cancelled even when the cooldown stops the send, so a click during the
		// cooldown neither swings nor attacks.
		event.setCanceled(true);
		send();
	}

	private static void onTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// The cooldown keeps counting down when the player is not in form or not holding the key.
		if (cooldown > 0) cooldown--;
		// Holding the key keeps the form attacking, throttled by the cooldown.
		if (mc.gui.screen() != null || !mc.options.keyAttack.isDown() || !inForm(mc)) return;
		if (digging(mc)) return;
		// Clicks and held keys share one cooldown, so holding the key cannot add attacks on top of
		// clicks.
		if (cooldown == 0) send();
	}

	private static void send() {
		if (cooldown > 0) return;
		// Four ticks between sends: at the usual 20 ticks a second, a held key sends five attacks
		// a second.
		cooldown = 4;
		ClientPacketDistributor.sendToServer(new HollowFormAttackPayload());
	}
}
