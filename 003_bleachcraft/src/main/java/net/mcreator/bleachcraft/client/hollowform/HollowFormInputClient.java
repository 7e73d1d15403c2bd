package net.mcreator.bleachcraft.client.hollowform;

import net.mcreator.bleachcraft.combat.mode.BattleModeBlockGuard;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.network.HollowFormAttackPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/**
 * In-form input: while a player is in any Hollow form, the attack button sends
 * a strike to the server instead of punching. The swing is canceled, and the
 * strike itself is server-authoritative ({@link HollowFormAttackPayload}).
 *
 * <p>Holding the button repeats the strike every 4 ticks (~5 strikes/sec).
 */
public final class HollowFormInputClient {
	/** Ticks between held-button strikes. */
	private static final int HOLD_COOLDOWN = 4;

	/**
	 * Shared by the click and the tick path, so a click and a held repeat can't both strike within
	 * the same window.
	 */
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

	/** Outside battle mode, aiming at a block still digs it in form. */
	private static boolean digging(Minecraft mc) {
		return mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK && !BattleModeBlockGuard.inBattleMode(mc.player);
	}

	private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft mc = Minecraft.getInstance();
		// Only attack presses are intercepted; use and pick presses keep their vanilla behaviour
		// in form.
		if (!event.isAttack() || !inForm(mc)) {
			return;
		}

		// Digging a block bypasses the strike, so the vanilla swing and block break go ahead.
		if (digging(mc)) {
			return;
		}

		// Canceling alone would still swing the arm, so the swing is switched off too.
		event.setSwingHand(false);
		event.setCanceled(true);
		send();
	}

	private static void onTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Counts down every client tick, even with a screen open or out of form, so a fresh press
		// after a pause can fire at once.
		if (cooldown > 0) {
			cooldown--;
		}

		// Holding the button strikes at the hold rate; no strikes while a
		// screen is open.
		if (mc.gui.screen() != null || !mc.options.keyAttack.isDown() || !inForm(mc)) {
			return;
		}

		if (digging(mc)) {
			return;
		}

		// A click earlier in the tick already set the cooldown, so holding the button adds no
		// extra strike that tick.
		if (cooldown == 0) {
			send();
		}
	}

	private static void send() {
		// Guards the click path as well; a click inside the cooldown window sends nothing.
		if (cooldown > 0) {
			return;
		}
		cooldown = HOLD_COOLDOWN;
		ClientPacketDistributor.sendToServer(new HollowFormAttackPayload());
	}
}
