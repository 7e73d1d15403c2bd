/*
 * Runs after each client tick, reading jump, sneak, sprint and movement keys, applying them to
 * AirWalkHandler locally and sending an AirWalkInputPayload to the server. A packet goes out when
 * any input differs from the previous tick, and otherwise every fourth tick while jump or descend
 * stays held. The static last* fields hold the previous tick's input for edge and change
 * detection. Losing the player or level sends one release packet and resets that state.
 * handleStatePacket passes server-sent state to the local player.
 */
package net.mcreator.bleachcraft.client.movement;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.movement.AirWalkHandler;
import net.mcreator.bleachcraft.network.AirWalkInputPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

public final class AirWalkClient {
	private static boolean lastJumpDown;
	private static boolean lastDescendDown;
	private static boolean lastSprinting;
	private static float lastForward;
	private static float lastStrafe;
	private static int resendTicks;
	/**
	 * Number of ticks between repeat packets while jump or descend is held with no other change.
	 */
	private static final int HELD_RESEND_TICKS = 4;

	private AirWalkClient() {}

	public static void register(IEventBus modBus) {
		NeoForge.EVENT_BUS.addListener(AirWalkClient::onClientTick);
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		boolean connected = mc.getConnection() != null;
		if (player == null || mc.level == null || !connected) {
			// Still connected but without a player or level: if anything was active, one packet
			// reports nothing held, with the release flags copied from the last jump and descend
			// state.
			if (connected && hasLastInput())
				ClientPacketDistributor.sendToServer(
						new AirWalkInputPayload(false, false, false, lastJumpDown, false, lastDescendDown, false, 0.0F, 0.0F));
			resetInputState();
			return;
		}
		if (player.getVehicle() instanceof BawaBawaEntity || player.getVehicle() instanceof SubmarineEntity) {
			// While riding a BawaBawa or submarine, no air-walk input is sent
			// and the local input state is cleared.
			AirWalkHandler.updateClientAirWalkInput(player, false, false, 0.0F, 0.0F);
			resetInputState();
			return;
		}

		// Outside gameplay (a screen open, mouse free, dead or spectating) every input reads as
		// released, which counts as a change and sends a release packet.
		boolean gameplayInput = mc.gui.screen() == null
				&& mc.mouseHandler.isMouseGrabbed()
				&& player.isAlive()
				&& !player.isSpectator();
		boolean jumpDown = gameplayInput && mc.options.keyJump.isDown();
		boolean descendDown = gameplayInput && mc.options.keyShift.isDown();
		boolean sprinting = gameplayInput && (player.isSprinting() || mc.options.keySprint.isDown() || MovementClientSettings.isAutoRunEnabled());
		// Opposite keys cancel: holding forward and back gives 0.
		float forward = gameplayInput ? axis(mc.options.keyUp.isDown(), mc.options.keyDown.isDown()) : 0.0F;
		float strafe = gameplayInput ? axis(mc.options.keyLeft.isDown(), mc.options.keyRight.isDown()) : 0.0F;

		// Apply the input locally right away for prediction.
		AirWalkHandler.updateClientAirWalkInput(player, jumpDown, descendDown, forward, strafe);

		boolean jumpPressed = jumpDown && !lastJumpDown;
		boolean jumpHeld = jumpDown;
		boolean jumpReleased = !jumpDown && lastJumpDown;
		boolean descendPressed = descendDown && !lastDescendDown;
		boolean descendHeld = descendDown;
		boolean descendReleased = !descendDown && lastDescendDown;
		boolean inputChanged = jumpDown != lastJumpDown
				|| descendDown != lastDescendDown
				|| sprinting != lastSprinting
				|| Float.compare(forward, lastForward) != 0
				|| Float.compare(strafe, lastStrafe) != 0;
		boolean heldInput = jumpHeld || descendHeld;
		// && binds tighter than ||, so the counter only advances when nothing changed; holding
		// jump alone sends on the 4th, 8th, 12th tick and so on.
		if (inputChanged || heldInput && ++resendTicks >= HELD_RESEND_TICKS) {
			resendTicks = 0;
			ClientPacketDistributor.sendToServer(new AirWalkInputPayload(
					jumpHeld,
					descendHeld,
					jumpPressed,
					jumpReleased,
					descendPressed,
					descendReleased,
					sprinting,
					forward,
					strafe));
		} else if (!heldInput) {
			// Restarts the count so the next hold waits a full four ticks.
			resendTicks = 0;
		}
		// Saved after sending, so the next tick compares against this tick's input.
		lastJumpDown = jumpDown;
		lastDescendDown = descendDown;
		lastSprinting = sprinting;
		lastForward = forward;
		lastStrafe = strafe;
	}

	private static boolean hasLastInput() {
		return lastJumpDown || lastDescendDown || lastSprinting
				|| Float.compare(lastForward, 0.0F) != 0
				|| Float.compare(lastStrafe, 0.0F) != 0;
	}

	private static void resetInputState() {
		lastJumpDown = false;
		lastDescendDown = false;
		lastSprinting = false;
		lastForward = 0.0F;
		lastStrafe = 0.0F;
		resendTicks = 0;
	}

	/**
	 * Ignored when there is no local player.
	 */
	public static void handleStatePacket(boolean active, double lockedY, boolean jumpHeld, boolean descendHeld, int direction) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null)
			AirWalkHandler.applyClientAirWalkState(player, active, lockedY, jumpHeld, descendHeld, direction);
	}

	private static float axis(boolean positive, boolean negative) {
		if (positive == negative)
			return 0.0F;
		return positive ? 1.0F : -1.0F;
	}
}
