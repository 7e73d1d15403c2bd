/*
 * Turns attack presses by a katana user into KatanaCombatInputPayload messages. The interaction
 * hook swallows the vanilla attack and swing, and sends a request when input is eligible. The
 * client tick sends a request on each rising edge of the attack key. Once eligibility lapses after
 * a request, the tick sends one false payload as a release. Both paths go through request, which
 * sends at most one payload per game tick. None of this runs until register is called, and logout
 * resets the shared flags.
 */
package net.mcreator.bleachcraft.client.combat;

import net.mcreator.bleachcraft.client.DenreishinkiClient;
import net.mcreator.bleachcraft.client.KatanaCombatClient;
import net.mcreator.bleachcraft.client.daten.DatenClient;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.combat.katana.KatanaWeaponPolicy;
import net.mcreator.bleachcraft.network.KatanaCombatInputPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/** Sends katana attack press edges, and a release once attack input stops being eligible. */
public final class KatanaCombatInputClient {
	/**
	 * Attack key state at the end of the previous tick, used to spot the up-to-down edge.
	 */
	private static boolean wasDown;
	/**
	 * Set by each sent request and cleared on the first ineligible tick, so it records whether a
	 * release payload is still owed.
	 */
	private static boolean engaged;
	/**
	 * Game tick of the last sent request; starting at Long.MIN_VALUE lets the first real tick pass
	 * the per-tick check.
	 */
	private static long lastRequestTick = Long.MIN_VALUE;

	private KatanaCombatInputClient() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(KatanaCombatInputClient::onInteraction);
		NeoForge.EVENT_BUS.addListener(KatanaCombatInputClient::onTick);
		NeoForge.EVENT_BUS.addListener(KatanaCombatInputClient::onLogout);
		NeoForge.EVENT_BUS.addListener(KatanaCombatInputClient::onEntityLeave);
	}

	private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft mc = Minecraft.getInstance();
		if (!event.isAttack() || mc.player == null || !KatanaWeaponPolicy.isKatanaUser(mc.player)
				|| cachedOffhandSword(mc.player))
			return;
		// Cancelled even when eligible() is false, for example with a screen open, so a katana
		// user never gets the vanilla attack or swing here.
		event.setSwingHand(false);
		event.setCanceled(true);
		if (eligible(mc))
			request(mc);
	}

	private static void onTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		boolean eligible = eligible(mc);
		boolean down = mc.options != null && mc.options.keyAttack.isDown();
		if (!eligible) {
			// Drop a pending hold as soon as input is no longer eligible.
			if (engaged && mc.player != null && mc.level != null)
				ClientPacketDistributor.sendToServer(new KatanaCombatInputPayload(false));
			engaged = false;
		} else if (down && !wasDown) {
			request(mc);
		}
		wasDown = down;
	}

	private static void request(Minecraft mc) {
		long now = mc.level.getGameTime();
		// A click can fire both the interaction hook and a tick rising edge in the same tick (say
		// tick 100); the second call sees 100 == lastRequestTick and sends nothing.
		if (now == lastRequestTick)
			return;
		lastRequestTick = now;
		engaged = true;
		ClientPacketDistributor.sendToServer(new KatanaCombatInputPayload(true));
	}

	private static boolean eligible(Minecraft mc) {
		// Every condition must hold: a player and level exist, neither form is equipped, no screen
		// is open, the mouse is grabbed, no sword or katana is drawn in the offhand, a katana
		// weapon resolves, and the guard input does not block.
		return mc.player != null && !DenreishinkiClient.isEquipped(mc.player.getUUID())
				&& !DatenClient.isEquipped(mc.player.getUUID())
				&& mc.level != null && mc.gui.screen() == null && mc.mouseHandler.isMouseGrabbed()
				// Not while a sword or katana is drawn in the offhand.
				&& !cachedOffhandSword(mc.player)
				&& !KatanaWeaponPolicy.activeWeapon(mc.player).isEmpty()
				&& !WeaponGuardInputClient.blocksAttack(mc);
	}

	private static boolean cachedOffhandSword(Player player) {
		// Reads the client's cached weapon slot, not the real offhand, and only while a weapon is
		// drawn.
		if (!WeaponSlotClientState.isDrawn(player.getId()))
			return false;
		ItemStack offhand = WeaponSlotClientState.getOffhandWeapon(player.getId());
		return offhand.is(ItemTags.SWORDS) || KatanaWeaponPolicy.isKatana(offhand);
	}

	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		wasDown = false;
		engaged = false;
		lastRequestTick = Long.MIN_VALUE;
		KatanaCombatClient.clearAll();
	}

	private static void onEntityLeave(EntityLeaveLevelEvent event) {
		if (event.getLevel().isClientSide() && event.getEntity() instanceof Player player) {
			KatanaCombatClient.clear(player.getUUID());
		}
	}
}
