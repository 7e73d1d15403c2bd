package net.mcreator.bleachcraft.client.worldboss;

import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Field;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.menu.TutorialHud;
import net.mcreator.bleachcraft.story.worldboss.WorldBossEnterPayload;
import net.mcreator.bleachcraft.story.worldboss.WorldBossPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The hold-E prompt to enter or leave the world boss arena. Holding E for
 * {@link #HOLD_TICKS} ticks sends one enter request to the server; while the
 * prompt is shown, the inventory key is suppressed.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class WorldBossEnterClient {
	private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "world_boss_enter");

	/** Distance outside the wall within which "enter" is offered. */
	static final double RANGE = 10.0;
	/** Distance inside the wall within which "leave" is offered. */
	static final double LEAVE_RANGE = 20.0;
	static final int HOLD_TICKS = 40;

	private static int held;
	private static boolean sent;
	/**
	 * A negative value means the live hold progress is drawn.
	 */
	private static float staged = -1.0F;

	private WorldBossEnterClient() {
	}

	@SubscribeEvent
	public static void register(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER, WorldBossEnterClient::render);
	}

	/** The suffix of a translation key under {@code worldboss.bleachcraft.hud.}, or null. */
	static @Nullable String prompt() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null || minecraft.gui.screen() != null
				|| !minecraft.player.isAlive() || minecraft.player.isSpectator()) return null;
		WorldBossPayload view = WorldBossHud.view();
		// Only state 2 offers a prompt.
		if (view.state() != 2) return null;
		WorldBossHud.Site site = WorldBossHud.site(view);
		if (site == null || !site.here()) return null;
		// Outside the wall offers entering, inside it offers leaving.
		if (!view.inside() && site.fromWall() >= 0.0 && site.fromWall() <= RANGE) return "enter";
		if (view.inside() && site.fromWall() < 0.0 && site.fromWall() >= -LEAVE_RANGE) return "leave";
		return null;
	}

	/** Overrides the drawn hold progress; a negative value shows the live hold. */
	public static void debugHold(float progress) {
		staged = progress;
	}

	/** True while the prompt is shown. */
	public static boolean hasInteractionFocus(Minecraft minecraft) {
		return prompt() != null;
	}

	/** Keeps an E press from opening the inventory while the prompt is shown. */
	@SubscribeEvent
	public static void onKey(InputEvent.Key event) {
		// Both press and repeat actions are caught, not only the first press.
		if (event.getKeyEvent().key() == GLFW.GLFW_KEY_E && event.getAction() != GLFW.GLFW_RELEASE
				&& prompt() != null) {
			suppressInventoryKey(Minecraft.getInstance());
		}
	}

	/** Clears the inventory key before vanilla reads it in the tick. */
	@SubscribeEvent
	public static void onPreTick(ClientTickEvent.Pre event) {
		Minecraft minecraft = Minecraft.getInstance();
		// Runs before the vanilla tick, so the inventory key is already cleared when vanilla reads
		// it.
		if (prompt() != null && down(minecraft)) suppressInventoryKey(minecraft);
	}

	@SubscribeEvent
	public static void onTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		// Releasing E or losing the prompt resets the hold, so the next hold starts at zero and
		// can send again.
		if (prompt() == null || !down(minecraft)) {
			held = 0;
			sent = false;
			return;
		}
		suppressInventoryKey(minecraft);
		// Clamped at HOLD_TICKS, which at 20 ticks per second is a two-second hold.
		held = Math.min(HOLD_TICKS, held + 1);
		// Send once per hold, when it completes.
		if (held == HOLD_TICKS && !sent) {
			sent = true;
			ClientPacketDistributor.sendToServer(WorldBossEnterPayload.INSTANCE);
		}
	}

	/** Whether the physical E key is pressed, read straight from GLFW. */
	private static boolean down(Minecraft minecraft) {
		// The physical E key is checked, not the inventory key mapping.
		return minecraft.getWindow() != null
				&& GLFW.glfwGetKey(minecraft.getWindow().handle(), GLFW.GLFW_KEY_E) == GLFW.GLFW_PRESS;
	}

	private static void suppressInventoryKey(Minecraft minecraft) {
		if (minecraft.options == null || minecraft.options.keyInventory == null) return;
		minecraft.options.keyInventory.setDown(false);
		while (minecraft.options.keyInventory.consumeClick()) {
			// Drain the vanilla click that would otherwise open the inventory.
		}
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.gui.hud.isHidden()) return;
		String which = prompt();
		if (which == null) return;
		String hold = I18n.get("worldboss.bleachcraft.hud.hold");
		String label = I18n.get("worldboss.bleachcraft.hud." + which);
		float[] at = place(minecraft, TutorialHud.holdBox("E", hold, label));
		TutorialHud.drawHoldAt(graphics, "E", hold, label,
				staged >= 0.0F ? staged : held / (float) HOLD_TICKS, at[0], at[1]);
	}

	/**
	 * Screen position of the prompt box: its default place, kept above the
	 * caption line, and moved above or beside the chat while visible chat lines
	 * would overlap it.
	 */
	private static float[] place(Minecraft minecraft, int[] box) {
		Window window = minecraft.getWindow();
		float scale = window.getGuiScale();
		float guiHeight = window.getGuiScaledHeight();
		int px = window.getWidth();
		int pyh = window.getHeight();
		// Four pixels per 540 pixels of window height, at least four: 1080 gives 8 and 1620 gives
		// 12.
		int margin = 4 * Math.max(1, Math.round(pyh / 540.0F));
		float w = box[2] - box[0];
		float h = box[3] - box[1];
		// Top of the caption area, in screen pixels.
		float baseline = (0.7F * guiHeight
				- 4.0F * Math.max(1.0F, guiHeight * 0.045F / 16.0F)) * scale;
		float left = box[0];
		float top = Math.min(box[1], baseline - margin - h);
		int[] chat = chatBox(minecraft);
		// Overlap test: the chat's right edge passes the box's left edge and the chat's top sits
		// above the box's bottom, both with a margin.
		if (chat != null && chat[2] + margin > left && chat[1] - margin < top + h + margin) {
			// Prefer above the chat, then beside it, else at the highest allowed line.
			float highest = pyh / 2.0F + 14.0F * scale;
			float above = chat[1] - 2 * margin - h;
			if (above >= highest) top = above;
			else if (chat[2] + margin + w <= px - margin) left = chat[2] + margin;
			else top = highest;
		}
		return new float[]{left, top};
	}

	/**
	 * Once reading fails, chatBox returns null for the rest of the session.
	 */
	private static boolean chatReadable = true;

	private static @Nullable Field chatLines;
	private static @Nullable Field chatScroll;

	/**
	 * Screen pixels {@code [x0, y0, x1, y1]} covered by the chat's visible recent
	 * lines, or null when none are shown or the chat cannot be read.
	 */
	private static int @Nullable [] chatBox(Minecraft minecraft) {
		if (!chatReadable) return null;
		ChatComponent chat = minecraft.gui.hud.getChat();
		try {
			if (chatLines == null) {
				// Private fields are read by name; any failure here is caught and turns chat
				// avoidance off.
				chatLines = ChatComponent.class.getDeclaredField("trimmedMessages");
				chatLines.setAccessible(true);
				chatScroll = ChatComponent.class.getDeclaredField("chatScrollbarPos");
				chatScroll.setAccessible(true);
			}
			List<?> lines = (List<?>) chatLines.get(chat);
			int scroll = chatScroll.getInt(chat);
			int ticks = minecraft.gui.hud.getGuiTicks();

			// Highest on-screen line still within the 200-tick fade.
			int shown = -1;
			// Scans the page from the top visible line downward and stops at the first line added
			// within 200 ticks.
			for (int i = Math.min(lines.size() - scroll, chat.getLinesPerPage()) - 1;
					shown < 0 && i >= 0; i--) {
				if (lines.get(i + scroll) instanceof GuiMessage.Line line
						&& ticks - line.addedTime() < 200) shown = i;
			}
			if (shown < 0) return null;

			double scale = chat.getScale();
			double factor = minecraft.getWindow().getGuiScale();
			// Line height is 9 times (spacing + 1), so spacing 0 gives 9.
			int entry = (int)(9.0 * (minecraft.options.chatLineSpacing().get() + 1.0));
			int maxWidth = Mth.ceil(ChatComponent
					.getWidth(minecraft.options.chatWidth().get().doubleValue()) / scale);
			// The chat's bottom sits 40 GUI pixels above the screen bottom, in chat-scaled units.
			int bottom = Mth.floor((minecraft.getWindow().getGuiScaledHeight() - 40) / scale);
			// Chat-scaled units times chat scale times GUI scale give screen pixels; the width
			// gets 12 units of padding.
			return new int[]{0, (int)Math.floor((bottom - (shown + 1) * entry) * scale * factor),
					(int)Math.ceil((maxWidth + 12) * scale * factor),
					(int)Math.ceil(bottom * scale * factor)};
		} catch (ReflectiveOperationException | RuntimeException exception) {
			chatReadable = false;
			BleachcraftMod.LOGGER.warn("World boss prompt: the chat's lines are unreadable, the prompt keeps its place", exception);
			return null;
		}
	}
}
