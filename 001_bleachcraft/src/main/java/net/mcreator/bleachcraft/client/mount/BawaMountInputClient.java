/*
 * Turns the local rider's keys into numbered input packets for the BawaBawa mount, sent once per
 * client tick while riding. An attack press becomes a one-shot headbutt flag that the next packet
 * consumes. Jump, sneak and sprint are stripped from the player's own movement, so they reach the
 * mount only through the packet. Mount id, control session and sequence reset when the mount or
 * session changes, when the player dismounts and on logout, which also clears
 * BawaMountClientState.
 */
package net.mcreator.bleachcraft.client.mount;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.network.BawaRiderInputPayload;
import net.minecraft.client.Minecraft;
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
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class BawaMountInputClient {
	private static long session;
	private static int entityId = -1;
	private static int sequence;
	private static boolean headbutt;
	private static boolean flightHintShown;

	private BawaMountInputClient() {}

	/**
	 * Sends a packet at once if the given player is the local one and already on the mount,
	 * without waiting for the next tick.
	 */
	public static void boarded(LocalPlayer player) {
		var mc = Minecraft.getInstance();
		if (mc.player == player && player.getVehicle() instanceof BawaBawaEntity mount) sendInput(mc, mount);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
		var mc = Minecraft.getInstance();
		// Only applies with no screen open. Cancelling suppresses the normal attack and hand
		// swing, so the press counts only as a headbutt.
		if (event.isAttack() && mc.player != null && mc.player.getVehicle() instanceof BawaBawaEntity
				&& mc.gui.screen() == null) {
			headbutt = true;
			event.setSwingHand(false);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void movement(MovementInputUpdateEvent event) {
		var mc = Minecraft.getInstance();
		if (mc.player == null || !(mc.player.getVehicle() instanceof BawaBawaEntity)) return;
		Input keys = event.getInput().keyPresses;
		// Runs at lowest priority so this overrides earlier handlers. The last three Input flags,
		// jump, shift and sprint, are forced false and only the four directions are kept.
		event.getInput().keyPresses = new Input(
				keys.forward(), keys.backward(), keys.left(), keys.right(),
				false, false, false);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		var mc = Minecraft.getInstance();
		// The player is not riding, so all per-ride state is reset: the next mount starts again at
		// sequence 0 and shows the flight hint again.
		if (mc.player == null || mc.level == null || !(mc.player.getVehicle() instanceof BawaBawaEntity mount)) {
			entityId = -1;
			session = 0;
			sequence = 0;
			headbutt = false;
			flightHintShown = false;
			return;
		}

		syncSession(mount);
		// The hint shows once per flight, and landing re-arms it.
		if (!mount.isMountFlying()) {
			flightHintShown = false;
		} else if (!flightHintShown && mc.gui.screen() == null) {
			mc.gui.hud.setOverlayMessage(Component.translatable(
					"message.bleachcraft.bawa_bawa.flight_controls",
					mc.options.keyJump.getTranslatedKeyMessage(),
					mc.options.keyShift.getTranslatedKeyMessage(),
					mc.options.keySprint.getTranslatedKeyMessage()), false);
			flightHintShown = true;
		}
		sendInput(mc, mount);
	}

	private static void syncSession(BawaBawaEntity mount) {
		// A different entity id or control session restarts sequence numbering and drops any
		// pending headbutt.
		if (entityId != mount.getId() || session != mount.riderControlSession()) {
			entityId = mount.getId();
			session = mount.riderControlSession();
			sequence = 0;
			headbutt = false;
			flightHintShown = false;
		}
	}

	private static void sendInput(Minecraft mc, BawaBawaEntity mount) {
		syncSession(mount);
		// Keys count only with no screen open, the mouse grabbed and the player alive. Otherwise
		// axes are 0 and buttons false, but a packet still goes out with the current look angles.
		boolean active = mc.gui.screen() == null && mc.mouseHandler.isMouseGrabbed() && mc.player.isAlive();
		float forward = active ? axis(mc.options.keyUp.isDown(), mc.options.keyDown.isDown()) : 0.0F;
		float strafe = active ? axis(mc.options.keyLeft.isDown(), mc.options.keyRight.isDown()) : 0.0F;
		ClientPacketDistributor.sendToServer(new BawaRiderInputPayload(
				entityId, session, ++sequence, strafe, forward,
				active && mc.options.keyJump.isDown(),
				active && mc.options.keyShift.isDown(),
				active && mc.options.keySprint.isDown(),
				mc.player.getYRot(), mc.player.getXRot(),
				active && headbutt));
		// Cleared after every send, so one attack press gives at most one headbutt, even when
		// inactivity masked it.
		headbutt = false;
	}

	static float axis(boolean positive, boolean negative) {
		// Both keys or neither gives 0. Forward alone gives 1.0, and back alone gives -1.0.
		return positive == negative ? 0.0F : (positive ? 1.0F : -1.0F);
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		entityId = -1;
		session = 0;
		sequence = 0;
		headbutt = false;
		flightHintShown = false;
		BawaMountClientState.clear();
	}
}
