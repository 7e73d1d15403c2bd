/*
 * Handles the client side of a meditation from the state the server mirrors. Each client tick
 * reads the meditate key and sends START requests. When the state revision changes, it resets the
 * cancel latch and opens or closes the ink screen. While a session is active, movement input is
 * swallowed and the first movement press sends a single CANCEL per revision. A GUI layer above
 * chat draws the countdown, except while the ink screen is open, since that screen draws the same
 * countdown with a coverage bar.
 */
package net.mcreator.bleachcraft.client.story;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.client.BleachKeyCategory;
import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.story.arcs.inner.Meditation;
import net.mcreator.bleachcraft.story.arcs.inner.MeditationPayloads;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.ClientInput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Input;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;

/**
 * Client side of a meditation: the key, the countdown layer, the ink screen and the movement
 * freeze while the mirrored server state is active.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class MeditationClient {
	/** Starts a meditation. */
	static final KeyMapping MEDITATE = new KeyMapping("key.bleachcraft.meditate",
			InputConstants.Type.KEYSYM, InputConstants.KEY_M,
			BleachKeyCategory.MAIN);

	private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "meditation_countdown");
	/**
	 * RED is the normal digit colour and RED_HOT the blink colour for the last seconds.
	 */
	static final int RED = 0xE0342C;
	static final int RED_HOT = 0xFF6A50;
	static final int KEYLINE = 0x1A0606;

	/**
	 * Starts at -1 so the first tick in a world handles the current state unless the revision
	 * itself is -1.
	 */
	private static int seenRevision = -1;
	/**
	 * Latch so only one CANCEL is sent per state revision, however many movement updates follow.
	 */
	private static boolean cancelSent;

	private MeditationClient() {
	}

	@SubscribeEvent
	public static void onKeys(RegisterKeyMappingsEvent event) {
		event.register(MEDITATE);
	}

	@SubscribeEvent
	public static void onLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.CHAT, LAYER, MeditationClient::render);
	}

	@SubscribeEvent
	public static void onTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) {
			// Left the world mid-session: drop the mirrored state.
			if (MeditationPayloads.State.clientView().active())
				MeditationPayloads.State.clearClient();
			return;
		}
		// The key requests a start only while no screen is open.
		while (MEDITATE.consumeClick()) {
			if (mc.gui.screen() == null)
				send(MeditationPayloads.Request.Action.START);
		}
		int revision = MeditationPayloads.State.clientRevision();
		if (revision != seenRevision) {
			seenRevision = revision;
			// A new revision allows a fresh cancel, for example after the server restarts or ends
			// a session.
			cancelSent = false;
			MeditationPayloads.State state = MeditationPayloads.State.clientView();
			if (state.active() && state.variant() == Meditation.Variant.INK)
				mc.gui.setScreen(new InkMeditationScreen(state));
			else if (!state.active() && mc.gui.screen() instanceof InkMeditationScreen)
				mc.gui.setScreen(null);
		}
	}

	@SubscribeEvent
	public static void onMovement(MovementInputUpdateEvent event) {
		if (!MeditationPayloads.State.clientView().active())
			return;
		ClientInput input = event.getInput();
		Input keys = input.keyPresses;
		// Any movement input cancels once; the input itself is always swallowed.
		if (!cancelSent && (keys.forward() || keys.backward() || keys.left() || keys.right()
				|| keys.jump() || keys.shift())) {
			cancelSent = true;
			send(MeditationPayloads.Request.Action.CANCEL);
		}
		// The input is cleared on every update while active, even after CANCEL was sent, so the
		// player stays frozen until the mirrored state goes inactive.
		input.keyPresses = Input.EMPTY;
		LichtSchildRushClient.zeroMoveVector(input);
	}

	public static void sendForQa(MeditationPayloads.Request.Action action) {
		send(action);
	}

	static void send(MeditationPayloads.Request.Action action) {
		ClientPacketDistributor.sendToServer(new MeditationPayloads.Request(action));
	}

	static int secondsLeft(MeditationPayloads.State state, float partial) {
		Minecraft mc = Minecraft.getInstance();
		// Adds the partial tick so the countdown follows frame time; without a level, "now" is 0.
		double now = mc.level == null ? 0 : mc.level.getGameTime() + partial;
		// Rounds up whole seconds at 20 ticks each and never goes below 0; 41 ticks left shows 3.
		return (int) Math.max(0D, Math.ceil((state.endTick() - now) / 20.0D));
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		MeditationPayloads.State state = MeditationPayloads.State.clientView();
		Minecraft mc = Minecraft.getInstance();
		if (!state.active() || mc.player == null || mc.gui.hud.isHidden()
				|| mc.gui.screen() instanceof InkMeditationScreen)
			return; // the screen draws its own (with the coverage bar beneath)
		drawCountdown(graphics, mc.font, state, delta.getGameTimeDeltaPartialTick(false),
				mc.getWindow().getGuiScaledWidth() / 2, 10, -1F);
	}

	/** The countdown, shared with the ink screen; a non-negative {@code ink} adds a coverage bar. */
	static void drawCountdown(GuiGraphicsExtractor graphics, Font font,
			MeditationPayloads.State state, float partial, int cx, int top, float ink) {
		int left = secondsLeft(state, partial);
		// An empty line key shows "Meditate"; any other key is translated with "Meditate" as the
		// fallback.
		String word = state.line().isEmpty() ? "Meditate"
				: Component.translatableWithFallback(state.line(), "Meditate").getString();
		graphics.text(font, word, cx - font.width(word) / 2, top, 0xFFF2E6D8, true);

		String seconds = Integer.toString(left);
		// In the last 5 seconds, the digits switch between RED_HOT and RED every 250 ms of
		// wall-clock time.
		boolean blink = left <= 5 && System.currentTimeMillis() / 250L % 2L == 0L;
		int colour = 0xFF000000 | (blink ? RED_HOT : RED);
		Matrix3x2fStack pose = graphics.pose();
		float scale = 3F;
		pose.pushMatrix();
		try {
			// Centres the digits at 3× scale by scaling their unscaled width before the scale is
			// applied.
			pose.translate(cx - font.width(seconds) * scale / 2F, top + 12);
			pose.scale(scale, scale);
			// Draws the digits at the eight surrounding offsets in a dark colour to form an
			// outline, then the coloured digits on top.
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					if (dx != 0 || dy != 0)
						graphics.text(font, seconds, dx, dy, 0xFF1A0606, false);
			graphics.text(font, seconds, 0, 0, colour, false);
		} finally {
			// Popping in `finally` keeps the pose stack balanced even if a draw call throws.
			pose.popMatrix();
		}

		if (ink >= 0F) {
			int w = 96;
			int h = 6;
			int x = cx - w / 2;
			// Places the bar 4 pixels below the 3×-scaled digit row.
			int y = top + 12 + (int) (9F * scale) + 4;
			graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF1A0606);
			graphics.fill(x, y, x + w, y + h, 0xFF3A3A40);
			// Coverage above 1 is capped so the fill never overruns the 96-pixel bar.
			int fill = Math.round(w * Math.min(1F, ink));
			// The fill turns red once coverage passes 75%.
			graphics.fill(x, y, x + fill, y + h, ink > 0.75F ? 0xFFE0342C : 0xFF0C0C12);
		}
	}
}
