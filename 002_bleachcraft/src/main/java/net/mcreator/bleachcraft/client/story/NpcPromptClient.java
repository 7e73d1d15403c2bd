package net.mcreator.bleachcraft.client.story;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side prompt and E-key routing for story NPCs and interaction boxes. Two jobs:
 *
 * <ul>
 *   <li>A <em>prompt</em> above the hotbar ("E to Talk/Inspect/Konso") whenever the crosshair
 *       rests on a target.
 *   <li>Routing the E key: while a target is focused, the inventory binding is suppressed and
 *       an interact packet for the target is sent; the server decides what happens.
 * </ul>
 *
 * <p>The Konso step is read from the live quest sync, so Plus dolls are targets exactly while a
 * quest line of type {@code konso} is current.
 */
public final class NpcPromptClient {
    private static final Identifier PROMPT = Identifier.fromNamespaceAndPath(
            "bleachcraft", "npc_prompt");

    /** Interaction reach in blocks. */
    static final double REACH = 4.5;
    /**
     * Each interaction box grows by this much on every side for the ray test. It makes thin boxes
     * easier to aim at.
     */
    private static final double SLACK = 0.3;

    /**
     * Starts at -1, so the first call rescans unless the synced revision is itself -1.
     */
    private static int cachedRevision = -1;
    private static boolean cachedKonso;
    /** The entity last prompted for, and when, so a press just after the aim moves off it
     *  still reaches it. */
    private static @Nullable Entity shown;
    private static long shownAt;

    private NpcPromptClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(NpcPromptClient::registerLayers);
        // High priority makes this run before normal-priority key listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, NpcPromptClient::onKey);
        NeoForge.EVENT_BUS.addListener(NpcPromptClient::onPreTick);
    }

    private static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, PROMPT, NpcPromptClient::draw);
    }

    /** Whether the live quest sync shows an ACTIVE quest whose CURRENT line is a Konso step. */
    static boolean konsoStep() {
        int revision = QuestSyncPayload.clientRevision();
        if (revision != cachedRevision) {
            cachedRevision = revision;
            cachedKonso = false;
            for (QuestSyncPayload.Quest quest : QuestSyncPayload.clientView().quests()) {
                if (!"ACTIVE".equals(quest.state())) {
                    continue;
                }
                for (QuestSyncPayload.Line line : quest.lines()) {
                    // Any ACTIVE quest with a current konso line is enough. The type is matched
                    // ignoring case.
                    if (line.current() && "konso".equalsIgnoreCase(line.type())) {
                        cachedKonso = true;
                    }
                }
            }
        }
        return cachedKonso;
    }

    /** Whether {@code entity} is a story Plus doll. */
    private static boolean plus(final Entity entity) {
        if (entity instanceof HumanNpcEntity npc) {
            final RaceNpcArchetype archetype = npc.archetype();
            // A null archetype counts as not a Plus doll.
            return archetype != null && archetype.plus();
        }
        return false;
    }

    /** The entity the crosshair rests on that E would interact with, or {@code null}. */
    static @Nullable Entity target(final Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null || !minecraft.player.isAlive()
                || minecraft.player.isSpectator() || minecraft.gui.screen() != null) {
            return null;
        }
        if (minecraft.hitResult instanceof EntityHitResult hit
                && hit.getType() == HitResult.Type.ENTITY) {
            Entity entity = hit.getEntity();
            if (entity.isAlive()
                    && minecraft.player.distanceToSqr(entity) <= REACH * REACH) {
                // Story Plus dolls are only targets during a Konso step.
                if (plus(entity)) {
                    // Outside a Konso step a Plus doll yields no target at all. It does not fall
                    // through to the box lookup.
                    return konsoStep() ? entity : null;
                }
                // Interaction boxes are inspected.
                if (entity instanceof net.minecraft.world.entity.Interaction) {
                    return entity;
                }
                // NPCs that can be talked to.
                if (net.mcreator.bleachcraft.client.npc.NpcTalkInput.talkable(entity)) {
                    return entity;
                }
            }
        }
        // Otherwise look for an interaction box along the view ray.
        return quest(minecraft);
    }

    /**
     * Fallback lookup: the nearest {@link Interaction} box hit by the view ray, no farther than
     * the first block in the way or the reach. The eye inside a (slightly grown) box counts as
     * distance zero.
     */
    private static @Nullable Entity quest(final Minecraft minecraft) {
        final Player player = minecraft.player;
        final Vec3 eye = player.getEyePosition();
        final Vec3 end = eye.add(player.getViewVector(1.0F).scale(REACH));
        final double reach = REACH * REACH;
        // A hit block caps the distance, so boxes behind walls are not targeted.
        final BlockHitResult block = minecraft.level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // All distances here are squared. A miss caps them at REACH squared.
        final double blockDistance = block.getType() == HitResult.Type.MISS
                ? reach : eye.distanceToSqr(block.getLocation());
        Entity best = null;
        double bestDistance = blockDistance;
        for (Interaction box : minecraft.level.getEntitiesOfClass(
                Interaction.class, player.getBoundingBox().inflate(6.5), Entity::isAlive)) {
            final AABB grown = box.getBoundingBox().inflate(SLACK);
            // A box the ray misses gets MAX_VALUE, which never beats bestDistance.
            final double distance = grown.contains(eye) ? 0.0 : grown.clip(eye, end)
                    .map(eye::distanceToSqr).orElse(Double.MAX_VALUE);
            // With <=, a box at exactly the wall distance still counts, and ties go to the later
            // box.
            if (distance <= bestDistance) {
                best = box;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** @return whether E currently has an in-world NPC interaction focus. */
    public static boolean hasInteractionFocus(final Minecraft minecraft) {
        return target(minecraft) != null;
    }

    private static void onKey(final InputEvent.Key event) {
        // Only the initial press counts. Repeats and releases are ignored.
        if (event.getKeyEvent().key() != GLFW.GLFW_KEY_E || event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        press(minecraft);
    }

    /** Game time of the last interact packet, to throttle resends. */
    private static long lastSent = -1000L;
    /** Raw GLFW state of the E key last tick, for edge detection. */
    private static boolean wasDown;

    private static void press(final Minecraft minecraft) {
        Entity entity = target(minecraft);
        // If the aim just moved off the last prompted entity, still in reach, it takes the press.
        if (entity == null && shown != null && shown.isAlive() && minecraft.level != null
                && minecraft.player != null
                && minecraft.level.getGameTime() - shownAt <= 6L
                && minecraft.gui.screen() == null
                && shown.getBoundingBox().distanceToSqr(minecraft.player.getEyePosition())
                        <= REACH * REACH) {
            entity = shown;
        }
        if (entity == null || minecraft.level == null) {
            return;
        }
        // The server decides what the interaction does; the client only keeps E from opening
        // the inventory and sends the target.
        suppressInventoryKey(minecraft);
        // Throttle repeated presses.
        final long game = minecraft.level.getGameTime();
        // At most one packet per 3 game ticks. This also merges the key event and the tick poll,
        // which both call press for the same physical press.
        if (game >= lastSent && game - lastSent < 3L) {
            return;
        }
        lastSent = game;
        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                new NpcInteractPayload(entity.getId()));
    }

    private static void onPreTick(final ClientTickEvent.Pre event) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getWindow() == null) {
            return;
        }
        // The raw key state is polled every tick, apart from the key bindings.
        final boolean down = GLFW.glfwGetKey(minecraft.getWindow().handle(), GLFW.GLFW_KEY_E) == GLFW.GLFW_PRESS;
        // Take E only while an NPC-interaction focus exists. E is vanilla's inventory key;
        // taking it globally would break the inventory everywhere.
        if (down && hasInteractionFocus(minecraft)) {
            suppressInventoryKey(minecraft);
            // Once per physical press: a hold stays ONE interaction.
            if (!wasDown) {
                press(minecraft);
            }
        }
        // Updated every tick, even without focus. A press that starts off-target does not fire
        // when the held aim reaches a target.
        wasDown = down;
    }

    private static void suppressInventoryKey(final Minecraft minecraft) {
        // options/keyInventory may not be set up yet — guard instead of crashing.
        if (minecraft.options == null || minecraft.options.keyInventory == null) {
            return;
        }
        // Clear the held state and drain queued clicks so the inventory does not open.
        minecraft.options.keyInventory.setDown(false);
        //noinspection StatementWithEmptyBody
        while (minecraft.options.keyInventory.consumeClick()) {
        }
    }

    private static void draw(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.hud.isHidden()) {
            return;
        }
        final Entity entity = target(minecraft);
        if (entity == null) {
            return;
        }
        shown = entity;
        // Without a level the timestamp is 0.
        shownAt = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        final String verb = plus(entity) ? "Konso"
                : entity instanceof net.minecraft.world.entity.Interaction ? "Inspect" : "Talk";
        net.mcreator.bleachcraft.client.menu.TutorialHud.drawHold(graphics, "E", "to", verb, -1f);
    }

}
