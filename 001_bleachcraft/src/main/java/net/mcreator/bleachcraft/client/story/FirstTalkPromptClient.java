/*
 * Draws a "press use to talk to" prompt above the hotbar when the crosshair rests on the NPC that
 * a tracked quest objective sends the player to. `wantedNpc()` picks that NPC id from the synced
 * quest view and caches it. It recomputes only when the quest sync revision changes, so the
 * per-frame `draw` layer usually does no quest scan. `draw` shows the prompt only if the HUD is
 * visible, no screen is open, and `inReach` confirms the hit entity has that id and can be talked
 * to.
 */
package net.mcreator.bleachcraft.client.story;

import java.util.List;

import net.mcreator.bleachcraft.client.menu.TutorialHud;
import net.mcreator.bleachcraft.client.npc.NpcTalkInput;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Shows a talk prompt above the hotbar while the crosshair is on the NPC that an active
 * quest's current objective sends the player to.
 */
public final class FirstTalkPromptClient {
	/**
	 * Ties a quest id and one of its objective translation keys to the NPC id the objective points
	 * at.
	 */
	record FirstTalk(String quest, String objective, String npc) {
	}

	/** Each listed quest's current objective points the player at the NPC with that id. */
	static final List<FirstTalk> FIRST_TALKS = List.of(
			new FirstTalk("academy/late", "quest.bleachcraft.academy.late.gatekeeper", "academy_gatekeeper"),
			new FirstTalk("quincy_trainee/through_the_shadow",
					"quest.bleachcraft.quincy_trainee.through_the_shadow.brandt", "brandt"));

	/**
	 * Id of the GUI layer registered above the hotbar.
	 */
	private static final Identifier PROMPT = Identifier.fromNamespaceAndPath("bleachcraft", "first_talk_prompt");
	static final double SIGHT = 8.0D;
	static final int FLASH_TICKS = 14;

	/**
	 * Starts at -1 so the first `wantedNpc()` call computes the value unless the sync revision
	 * itself is -1.
	 */
	private static int cachedRevision = -1;
	private static @Nullable String wanted;
	private static long flashUntil = Long.MIN_VALUE;

	private FirstTalkPromptClient() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(FirstTalkPromptClient::registerLayers);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, FirstTalkPromptClient::interaction);
	}

	private static void registerLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.HOTBAR, PROMPT, FirstTalkPromptClient::draw);
	}

	/** The NPC id the player is currently sent to talk to, recomputed when the quest sync revision changes. */
	public static @Nullable String wantedNpc() {
		int revision = QuestSyncPayload.clientRevision();
		if (revision != cachedRevision) {
			cachedRevision = revision;
			// Stores null when nothing matches; null is cached like any other result until the
			// revision moves.
			wanted = wantedNpc(QuestSyncPayload.clientView().quests());
		}
		return wanted;
	}

	/** The first listed NPC whose objective is the current line of its active quest. */
	static @Nullable String wantedNpc(List<QuestSyncPayload.Quest> quests) {
		// The order of FIRST_TALKS decides priority: if both listed quests are on their
		// objectives, the academy gatekeeper wins.
		for (FirstTalk first : FIRST_TALKS) {
			for (QuestSyncPayload.Quest quest : quests) {
				// The state must be exactly "ACTIVE"; completed or other quests with the same id
				// are ignored.
				if (!quest.id().equals(first.quest()) || !"ACTIVE".equals(quest.state()))
					continue;
				for (QuestSyncPayload.Line line : quest.lines()) {
					// Only the line flagged current counts. For example, quest "academy/late"
					// whose current line text is "quest.bleachcraft.academy.late.gatekeeper"
					// yields "academy_gatekeeper".
					if (line.current() && first.objective().equals(line.text()))
						return first.npc();
				}
			}
		}
		return null;
	}

	/**
	 * The nearest living {@code npc} within range whose slightly inflated box contains the eye
	 * or is crossed by the view ray.
	 */
	private static @Nullable HumanNpcEntity looked(Minecraft cl, String npc, double range) {
		if (cl.player == null || cl.level == null)
			return null;
		Vec3 eye = cl.player.getEyePosition();
		Vec3 end = eye.add(cl.player.getViewVector(1.0F).scale(range));
		HumanNpcEntity best = null;
		double bestD = Double.MAX_VALUE;
		for (HumanNpcEntity npc0 : cl.level.getEntitiesOfClass(HumanNpcEntity.class,
				cl.player.getBoundingBox().inflate(range), e -> e.isAlive() && npc.equals(e.npcId()))) {
			AABB column = npc0.getBoundingBox().inflate(0.3D);
			double d = eye.distanceToSqr(npc0.position());
			boolean through = column.contains(eye) || column.clip(eye, end).isPresent();
			if (through && d < bestD) {
				best = npc0;
				bestD = d;
			}
		}
		return best;
	}

	/** The crosshair target, if it is the wanted NPC and open for conversation. */
	private static @Nullable HumanNpcEntity inReach(Minecraft cl, String npc) {
		HitResult r = cl.hitResult;
		// The crosshair result must be an entity hit of type ENTITY, and the hit entity must be a
		// HumanNpcEntity with a matching id that NpcTalkInput reports as talkable.
		return r instanceof EntityHitResult hit && r.getType() == HitResult.Type.ENTITY
				&& hit.getEntity() instanceof HumanNpcEntity npc0 && npc.equals(npc0.npcId())
				&& NpcTalkInput.talkable(npc0) ? npc0 : null;
	}

	private static boolean shows(Minecraft cl) {
		// The prompt is suppressed for dead or spectating players, while any screen is open, and
		// while the HUD is hidden.
		return cl.player != null && cl.player.isAlive() && !cl.player.isSpectator()
				&& cl.gui.screen() == null && !cl.gui.hud.isHidden();
	}

	private static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft.getInstance();
	}

	private static void draw(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft cl = Minecraft.getInstance();
		// `wantedNpc()` is only consulted when the prompt could show, so the cache is refreshed
		// lazily from drawing.
		String npc = shows(cl) ? wantedNpc() : null;
		if (npc == null || cl.level == null)
			return;
		String action = Component.translatable("bleachcraft.tutorial.press").getString();
		HumanNpcEntity near = inReach(cl, npc);
		if (near != null) {
			// The key label comes from the use key's current binding, so rebinding the key changes
			// the prompt text.
			TutorialHud.drawHold(graphics, cl.options.keyUse.getTranslatedKeyMessage().getString(), action,
					Component.translatable("bleachcraft.story.talk.to",
							Component.translatable(near.definition().nameKey())).getString(), -1F);
		}
	}

	private static String keyLabel(Minecraft cl, String mapping) {
		for (KeyMapping key : cl.options.keyMappings) {
			if (mapping.equals(key.getName()))
				return key.getTranslatedKeyMessage().getString();
		}
		return "?";
	}
}
