package net.mcreator.bleachcraft.client.story;

import net.mcreator.bleachcraft.client.menu.TutorialHud;
import net.mcreator.bleachcraft.client.npc.NpcTalkInput;
import net.mcreator.bleachcraft.network.NpcInteractPayload;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side E prompt for story NPCs and Interaction entities. Draws the "E to Talk / Inspect /
 * Konso" hint above the hotbar while a valid target is under the crosshair, and sends an
 * interact payload to the server on the E press, keeping the inventory key from also opening.
 */
public final class NpcPromptClient {
	private static final Identifier PROMPT = Identifier.fromNamespaceAndPath("bleachcraft", "npc_prompt");
	/** Interaction reach in blocks (compared squared against the player's distance). */
	static final double REACH = 4.5;

	/** Konso eligibility cache, rebuilt once per QuestSyncPayload revision. */
	private static int cachedRevision = -1;
	private static boolean cachedKonso;

	private NpcPromptClient() {}

	public static void register(IEventBus modBus) {
		modBus.addListener(NpcPromptClient::registerLayers);
		// HIGH priority lets this handler run before default-priority key listeners, so the
		// interact payload goes out as soon as E is pressed.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, NpcPromptClient::onKey);
		// The pre-tick pass covers E being held: the key-down state is cleared again every tick,
		// not only on the first press.
		NeoForge.EVENT_BUS.addListener(NpcPromptClient::onPreTick);
	}

	private static void registerLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.HOTBAR, PROMPT, NpcPromptClient::draw);
	}

	/** True when an ACTIVE quest's current line is a konso step. */
	static boolean konsoStep() {
		int revision = QuestSyncPayload.clientRevision();
		// The quest scan only reruns when the sync revision changes; any other call returns the
		// cached flag. The -1 start value forces a scan on the first call.
		if (revision != cachedRevision) {
			cachedRevision = revision;
			// Reset before scanning so a revision with no konso line clears the earlier result.
			cachedKonso = false;
			for (QuestSyncPayload.Quest quest : QuestSyncPayload.clientView().quests()) {
				if (!"ACTIVE".equals(quest.state())) continue;
				for (QuestSyncPayload.Line line : quest.lines())
					if (line.current() && "konso".equalsIgnoreCase(line.type())) cachedKonso = true;
			}
		}
		return cachedKonso;
	}

	/** A human NPC whose archetype is a plus. */
	private static boolean plus(Entity entity) {
		return entity instanceof HumanNpcEntity npc && npc.archetype() != null && npc.archetype().plus();
	}

	/**
	 * The per-frame HUD target: what E acts on right now, or null. Requires a living,
	 * non-spectating player with no screen open and a living entity within reach under the
	 * crosshair. A plus NPC only counts during a konso step; Interaction entities always count;
	 * anything else counts when NpcTalkInput considers it talkable.
	 */
	static @Nullable Entity target(Minecraft minecraft) {
		if (minecraft.player == null || minecraft.level == null
			|| !minecraft.player.isAlive() || minecraft.player.isSpectator()
			|| minecraft.gui.screen() != null) return null;
		HitResult hit = minecraft.hitResult;
		// Both the instanceof test and the ENTITY type check must pass before the entity is read.
		if (!(hit instanceof EntityHitResult entityHit) || hit.getType() != HitResult.Type.ENTITY) return null;
		Entity entity = entityHit.getEntity();
		// Squared compare avoids a square root: 4.5 blocks gives a limit of 20.25.
		if (!entity.isAlive() || minecraft.player.distanceToSqr(entity) > REACH * REACH) return null;
		// A plus NPC is handled before the Interaction and talkable checks, so outside a konso
		// step it gives no target even if it would count as talkable.
		if (plus(entity)) return konsoStep() ? entity : null;
		if (entity instanceof Interaction) return entity;
		return NpcTalkInput.talkable(entity) ? entity : null;
	}

	/** Whether any E interaction is live for the current crosshair and quest state. */
	public static boolean hasInteractionFocus(Minecraft minecraft) {
		return target(minecraft) != null;
	}

	private static void onKey(InputEvent.Key event) {
		// Only the initial press counts; repeat and release events for E are ignored.
		if (event.getKeyEvent().key() != GLFW.GLFW_KEY_E
			|| event.getAction() != GLFW.GLFW_PRESS) return;
		Minecraft minecraft = Minecraft.getInstance();
		Entity entity = target(minecraft);
		// With no target, E is left alone so the inventory opens as usual.
		if (entity == null) return;
		// Send on the press and keep the inventory key from reacting to the same E.
		suppressInventoryKey(minecraft);
		ClientPacketDistributor.sendToServer(new NpcInteractPayload(entity.getId()));
	}

	/** While E is held with a target under the crosshair, keep clearing the inventory key each tick. */
	private static void onPreTick(ClientTickEvent.Pre event) {
		Minecraft minecraft = Minecraft.getInstance();
		// The window can be absent early in startup, before the handle is read.
		if (minecraft.getWindow() == null) return;
		if (GLFW.glfwGetKey(minecraft.getWindow().handle(), GLFW.GLFW_KEY_E) == GLFW.GLFW_PRESS
			&& hasInteractionFocus(minecraft)) suppressInventoryKey(minecraft);
	}

	private static void suppressInventoryKey(Minecraft minecraft) {
		if (minecraft.options == null || minecraft.options.keyInventory == null) return;
		// Release the key and drain any pending clicks so the inventory doesn't open.
		minecraft.options.keyInventory.setDown(false);
		// consumeClick returns true once per queued click, so looping until false empties the
		// queue.
		while (minecraft.options.keyInventory.consumeClick()) { }
	}

	private static void draw(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft minecraft = Minecraft.getInstance();
		// No prompt while the HUD is hidden.
		if (minecraft.gui.hud.isHidden()) return;
		Entity entity = target(minecraft);
		if (entity == null) return;
		// Same order as target(): a plus NPC only reaches here during a konso step, so it reads
		// Konso.
		String verb = plus(entity) ? "Konso" : entity instanceof Interaction ? "Inspect" : "Talk";
		TutorialHud.drawHold(graphics, "E", "to", verb, -1f);
	}
}
