/*
 * Finds, from the client's synced quest list, which human NPC the current objective asks the
 * player to talk to, and offers helpers that pick that NPC out by view ray or crosshair.
 * wantedNpc() caches its answer against the quest sync revision, so the quest scan reruns only
 * after a new sync arrives. register() must be given the mod bus, since the GUI layer registration
 * listens there while the input listener goes on the game bus.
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
 * The first-talk prompt for story beats where the current quest objective is to speak to a
 * specific human NPC.
 */
public final class FirstTalkPromptClient {

    /** A quest whose objective line, while current, asks the player to talk to the given NPC. */
    record FirstTalk(String quest, String objective, String npc) {}

    /**
     * Entries are checked in list order, so if two of these beats were current at once the earlier
     * entry's NPC would be returned.
     */
    static final List<FirstTalk> FIRST_TALKS = List.of(
            new FirstTalk("academy/late", "quest.bleachcraft.academy.late.gatekeeper",
                    "academy_gatekeeper"),
            new FirstTalk("quincy_trainee/through_the_shadow",
                    "quest.bleachcraft.quincy_trainee.through_the_shadow.brandt", "brandt"));

    private static final Identifier PROMPT =
            Identifier.fromNamespaceAndPath("bleachcraft", "first_talk_prompt");

    /** Look range, in blocks. */
    static final double SIGHT = 8.0;
    static final int FLASH_TICKS = 14;

    /**
     * Revision the cached wanted value belongs to; starting at -1 makes the first call scan unless
     * the sync revision itself is -1.
     */
    private static int cachedRevision = -1;
    private static @Nullable String wanted;
    private static long flashUntil = Long.MIN_VALUE;

    private FirstTalkPromptClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(FirstTalkPromptClient::registerLayers);
        // Highest priority puts this listener ahead of normal-priority listeners for use and
        // attack key presses.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, FirstTalkPromptClient::interaction);
    }

    private static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, PROMPT, FirstTalkPromptClient::draw);
    }

    /** The NPC the active first-talk beat will answer, or {@code null} outside the beat. */
    public static @Nullable String wantedNpc() {
        int revision = QuestSyncPayload.clientRevision();
        // The quest view is rescanned only when the revision changes; otherwise the previous
        // answer, including null, is reused.
        if (revision != cachedRevision) {
            cachedRevision = revision;
            wanted = wantedNpc(QuestSyncPayload.clientView().quests());
        }
        return wanted;
    }

    static @Nullable String wantedNpc(List<QuestSyncPayload.Quest> quests) {
        for (FirstTalk talk : FIRST_TALKS) {
            for (QuestSyncPayload.Quest quest : quests) {
                // A quest counts only when its id matches and its state is exactly "ACTIVE"; any
                // other state skips it.
                if (!quest.id().equals(talk.quest()) || !"ACTIVE".equals(quest.state())) continue;
                for (QuestSyncPayload.Line line : quest.lines()) {
                    // Example: quest "academy/late" is ACTIVE and its current line has the text
                    // "quest.bleachcraft.academy.late.gatekeeper", so "academy_gatekeeper" is
                    // returned; the same line when not current gives nothing.
                    if (line.current() && talk.objective().equals(line.text())) return talk.npc();
                }
            }
        }
        return null;
    }

    /**
     * The nearest living NPC with the wanted id whose slightly inflated box the view ray hits
     * within range.
     */
    private static @Nullable HumanNpcEntity looked(Minecraft minecraft, String npc, double range) {
        if (minecraft.player == null || minecraft.level == null) return null;
        Vec3 eye = minecraft.player.getEyePosition();
        Vec3 end = eye.add(minecraft.player.getViewVector(1.0F).scale(range));
        HumanNpcEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        // The search box is the player's box grown by the range on every side, and the filter
        // keeps only living NPCs whose id matches.
        for (HumanNpcEntity candidate : minecraft.level.getEntitiesOfClass(
                HumanNpcEntity.class, minecraft.player.getBoundingBox().inflate(range),
                e -> e.isAlive() && npc.equals(e.npcId()))) {
            // Growing the box by 0.3 blocks widens the target, so a ray passing just beside the
            // NPC still counts.
            AABB box = candidate.getBoundingBox().inflate(0.3);
            double distance = eye.distanceToSqr(candidate.position());
            // The contains check covers an eye already inside the grown box, where clipping from
            // inside would find no entry point.
            if (box.contains(eye) || box.clip(eye, end).isPresent()) {
                // Squared distance to the NPC's position keeps the same order as true distance, so
                // the closest hit wins without a square root.
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /** The wanted NPC under the crosshair, if it can be talked to. */
    private static @Nullable HumanNpcEntity inReach(Minecraft minecraft, String npc) {
        HitResult hit = minecraft.hitResult;
        // Only an entity hit on a matching NPC that NpcTalkInput reports as talkable is returned;
        // blocks and misses give null.
        if (hit instanceof EntityHitResult entityHit && hit.getType() == HitResult.Type.ENTITY
                && entityHit.getEntity() instanceof HumanNpcEntity candidate
                && npc.equals(candidate.npcId()) && NpcTalkInput.talkable(candidate)) {
            return candidate;
        }
        return null;
    }

    private static boolean shows(Minecraft minecraft) {
        // The prompt stays off for a dead or spectating player, while any screen is open, or when
        // the HUD is hidden.
        return minecraft.player != null && minecraft.player.isAlive() && !minecraft.player.isSpectator()
                && minecraft.gui.screen() == null && !minecraft.gui.hud.isHidden();
    }

    private static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft.getInstance();
    }

    private static void draw(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (true) return; // Prompt is currently disabled.
        Minecraft minecraft = Minecraft.getInstance();
        String npc = shows(minecraft) ? wantedNpc() : null;
        if (npc == null || minecraft.level == null) return;

        String press = Component.translatable("bleachcraft.tutorial.press").getString();
        String useKey = minecraft.options.keyUse.getTranslatedKeyMessage().getString();

        // Only the wanted NPC under the crosshair gets the "talk to {name}" hold prompt.
        HumanNpcEntity target = inReach(minecraft, npc);
        if (target != null) {
            TutorialHud.drawHold(graphics, useKey, press,
                    Component.translatable("bleachcraft.story.talk.to",
                            Component.translatable(target.definition().nameKey())).getString(), -1.0F);
        }
    }

    /** The bound key's display name for a mapping, or "?" if there is none. */
    private static String keyLabel(Minecraft minecraft, String mapping) {
        // The first mapping whose name matches supplies the label, so a duplicate name later in
        // the list is never read.
        for (KeyMapping candidate : minecraft.options.keyMappings) {
            if (mapping.equals(candidate.getName())) return candidate.getTranslatedKeyMessage().getString();
        }
        return "?";
    }
}
