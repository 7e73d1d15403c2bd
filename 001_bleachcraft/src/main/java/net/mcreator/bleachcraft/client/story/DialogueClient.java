/*
 * Holds at most one pending server-driven dialogue on the client, identified by a token. accept
 * stores a conversation from a segment payload and opens a TutorialDialogueScreen for it. A CLOSE
 * segment shuts the dialogue down. When the screen finishes it calls done, which clears the state
 * and sends the player's choice to the server. Each tick records the screen's current beat. If no
 * screen is showing, the dialogue is reopened at that beat, so it comes back after being closed
 * without finishing. Logout, or a missing player or level, drops the pending dialogue.
 */
package net.mcreator.bleachcraft.client.story;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.maiden.MaidenPuppets;
import net.mcreator.bleachcraft.client.menu.TutorialDialogueScreen;
import net.mcreator.bleachcraft.client.npc.HumanNpcClient;
import net.mcreator.bleachcraft.client.render.entity.yume.YumeClient;
import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.story.core.DialogueReplyPayload;
import net.mcreator.bleachcraft.story.core.DialogueSegmentPayload;
import net.mcreator.bleachcraft.story.maiden.MaidenEntity;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class DialogueClient {
	private record Pending(DialogueConversation conversation, int token) {}

	private static @Nullable Pending pending;
	/**
	 * Last beat seen on the open dialogue screen, used when the screen is reopened.
	 */
	private static int resumeBeat;

	private DialogueClient() {}

	public static boolean active() {
		return pending != null;
	}

	public static void accept(DialogueSegmentPayload payload) {
		Minecraft minecraft = Minecraft.getInstance();
		if (payload.kind() == DialogueSegmentPayload.Kind.CLOSE) {
			Pending was = pending;
			// A CLOSE token of 0 closes whatever dialogue is pending. Any other token must match.
			if (was != null && (payload.token() == 0 || payload.token() == was.token())) {
				close(minecraft);
			}
			return;
		}
		// A new segment replaces any pending dialogue and starts at beat 0.
		pending = new Pending(DialogueConversation.of(payload), payload.token());
		resumeBeat = 0;
		open(minecraft);
	}

	public static void close(Minecraft minecraft) {
		Pending was = pending;
		pending = null;
		resumeBeat = 0;
		// State is cleared before the screen closes. The screen is closed only if it belongs to
		// this token.
		if (was != null && minecraft.gui.screen() instanceof TutorialDialogueScreen dialogue
				&& dialogue.token() == was.token()) {
			dialogue.onClose();
		}
	}

	private static void open(Minecraft minecraft) {
		Pending next = pending;
		if (next == null) {
			return;
		}
		// Avoids stacking a second screen for a dialogue that is already showing.
		if (minecraft.gui.screen() instanceof TutorialDialogueScreen screen && screen.token() == next.token()) {
			return;
		}
		BleachcraftMod.LOGGER.info("[dialogue] box {} opened at beat {} over {}",
				next.token(), resumeBeat,
				minecraft.gui.screen() == null ? "the world" : minecraft.gui.screen().getClass().getSimpleName());
		// The portrait callback is built before the screen exists, so it reads the screen through
		// this one-slot array. Each portrait follows the speaker of the current beat's line.
		TutorialDialogueScreen[] self = new TutorialDialogueScreen[1];
		DialogueConversation conversation = next.conversation();
		self[0] = new TutorialDialogueScreen(conversation, next.token(), resumeBeat, DialogueClient::done,
				(graphics, x0, y0, x1, y1) -> {
					TutorialDialogueScreen screen = self[0];
					DialogueSegmentPayload.Line line = screen == null ? null : conversation.line(screen.beat());
					return line != null && drawPortrait(graphics, line.portrait(), x0, y0, x1, y1);
				});
		minecraft.gui.setScreen(self[0]);
	}

	static boolean drawPortrait(GuiGraphicsExtractor graphics, int entityId, int x0, int y0, int x1, int y1) {
		Minecraft minecraft = Minecraft.getInstance();
		// Entity id 0 means no portrait. False is also returned for an entity that is not loaded
		// or is of another type.
		if (entityId == 0 || minecraft.level == null) {
			return false;
		}
		Entity entity = minecraft.level.getEntity(entityId);
		if (entity instanceof MaidenEntity) {
			return MaidenPuppets.drawPortrait(graphics, entityId, x0, y0, x1, y1);
		}
		if (entity instanceof HumanNpcEntity) {
			return HumanNpcClient.drawPortrait(graphics, entityId, x0, y0, x1, y1);
		}
		if (entity instanceof YumeEntity) {
			return YumeClient.drawPortrait(graphics, entityId, x0, y0, x1, y1, 0f);
		}
		return false;
	}

	private static void done(TutorialDialogueScreen screen) {
		Pending was = pending;
		// Ignores a screen whose token no longer matches the pending dialogue.
		if (was == null || was.token() != screen.token()) {
			return;
		}
		pending = null;
		resumeBeat = 0;
		ClientPacketDistributor.sendToServer(new DialogueReplyPayload(was.token(), screen.choice()));
	}

	/**
	 * Clears the pending dialogue only when the token matches, and sends nothing back.
	 */
	public static void answered(int token) {
		Pending was = pending;
		if (was != null && was.token() == token) {
			pending = null;
			resumeBeat = 0;
		}
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Pending now = pending;
		if (now == null) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// The dialogue is dropped without any reply to the server.
		if (minecraft.player == null || minecraft.level == null) {
			pending = null;
			return;
		}
		Screen screen = minecraft.gui.screen();
		// Another kind of screen is left alone. The dialogue reopens on the first tick with no
		// screen showing.
		if (screen instanceof TutorialDialogueScreen dialogue && dialogue.token() == now.token()) {
			resumeBeat = dialogue.beat();
		} else if (screen == null) {
			open(minecraft);
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		pending = null;
		resumeBeat = 0;
	}
}
