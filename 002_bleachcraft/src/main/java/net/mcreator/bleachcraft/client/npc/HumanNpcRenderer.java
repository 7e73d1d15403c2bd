/*
 * Draws a story NPC by building a vanilla avatar render state from its client puppet and handing
 * it to the player renderer. extractRenderState always records the dissolve look and quest mark.
 * It then leaves the avatar unset, so nothing is drawn, for hidden NPCs, NPCs still arriving, NPCs
 * without a puppet and distance-culled NPCs. submit draws the avatar through the normal collector,
 * or through a DissolveCollector while dissolving, and then the floating quest mark. Distance
 * culling uses a static set of culled ids to apply hysteresis.
 */
package net.mcreator.bleachcraft.client.npc;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.mcreator.bleachcraft.client.deathdissolve.DeathDissolveClient;
import net.mcreator.bleachcraft.client.deathdissolve.DissolveCollector;
import net.mcreator.bleachcraft.client.deathdissolve.NpcArrivalClient;
import net.mcreator.bleachcraft.client.healthbar.HealthBarClient;
import net.mcreator.bleachcraft.client.qa.HumanoidWorkAudit;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestNpcMarkerPayload;
import net.mcreator.bleachcraft.story.quest.QuestNpcMarkers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Renders each story NPC exclusively via its one reusable client humanoid puppet. */
public final class HumanNpcRenderer extends EntityRenderer<HumanNpcEntity, HumanNpcRenderer.State> {
    /**
     * MARK_LIFT is added to the bounding-box height to place the quest mark; MARK_BOB is the
     * amplitude of its vertical bob.
     */
    private static final float MARK_LIFT = 0.55f;
    private static final float MARK_BOB = 0.06f;
    // Hysteresis (cull beyond CULL_DISTANCE, restore inside RESUME_DISTANCE) so an entity
    // parked right at the horizon cannot strobe across the boundary.
    private static final double CULL_DISTANCE = 52.0D;
    private static final double RESUME_DISTANCE = 46.0D;
    /**
     * Squared limits let checks compare against distanceToCameraSq without a square root: 52² =
     * 2704 and 46² = 2116.
     */
    private static final double CULL_SQ = CULL_DISTANCE * CULL_DISTANCE;
    private static final double RESUME_SQ = RESUME_DISTANCE * RESUME_DISTANCE;
    /**
     * Static, so it is shared by every renderer instance; it holds the ids that are currently
     * culled.
     */
    private static final IntOpenHashSet CULLED = new IntOpenHashSet();

    public HumanNpcRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.45f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(HumanNpcEntity npc, State state, float partialTicks) {
        long audit = HumanoidWorkAudit.active() ? HumanoidWorkAudit.enter(
                HumanoidWorkAudit.Scope.NPC_EXTRACT, npc, null) : 0L;
        try {
            super.extractRenderState(npc, state, partialTicks);
            state.entityId = npc.getId();
            // Clearing these first means any early return below leaves nothing to draw, instead of
            // an avatar left in this state from an earlier extraction.
            state.avatar = null;
            state.renderer = null;
            StoryNpcDefinition definition = npc.definition();
            // No mark is shown for generated, dead or fighting NPCs, or when the resolved
            // definition id differs from the NPC's own id.
            boolean fallback = !definition.id().equals(npc.npcId());
            state.mark = npc.generated() || !npc.isAlive() || npc.fighting() || fallback
                    ? null : QuestNpcMarkerPayload.clientMark(definition.id());
            // Sampled before the hidden/arrival checks so it is set even when they skip the avatar.
            state.dissolve = DeathDissolveClient.look(npc, partialTicks);
            if (npc.hidden(npc.level().getGameTime() + partialTicks)) {
                HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.HIDDEN);
                return;
            }
            if (NpcArrivalClient.waiting(npc)) {
                HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.ARRIVAL_WAITING);
                return;
            }
            HumanNpcPuppet puppet = HumanNpcClient.puppet(npc);
            if (puppet == null) {
                HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.MISSING_PUPPET);
                return;
            }
            HumanNpcClient.pose(puppet, npc);
            // Cull distant NPCs, except dissolving ones, quest-marked ones, hurt ones and enemies.
            if (culled(npc, state)) {
                HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.DISTANCE_CULLED);
                return;
            }
            // The player renderer is chosen for this puppet. Name tag and score text are cleared
            // so the avatar draws no label.
            AvatarRenderer<AbstractClientPlayer> renderer = entityRenderDispatcher.getPlayerRenderer(puppet);
            AvatarRenderState avatar = renderer.createRenderState(puppet, partialTicks);
            avatar.nameTag = null;
            avatar.scoreText = null;
            state.avatar = avatar;
            state.renderer = renderer;
            HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.AVATAR_CREATED);
        } finally {
            HumanoidWorkAudit.exit(audit);
        }
    }

    /**
     * Bypass cases are checked in order (dissolve, quest mark, hurt, enemy), and only the first
     * match is counted; a bypass also drops the id from the culled set. Example: an NPC at 50
     * blocks (2500 ≤ 2704) is drawn and at 53 it is culled. Walking back to 50 keeps it culled,
     * since the limit is now 2116, until it is within 46 blocks.
     */
    private static boolean culled(HumanNpcEntity npc, State state) {
        int id = npc.getId();
        HumanoidWorkAudit.Counter bypass = state.dissolve != null
                ? HumanoidWorkAudit.Counter.BYPASS_DISSOLVE
                : state.mark != null ? HumanoidWorkAudit.Counter.BYPASS_QUEST
                : npc.hurtTime > 0 ? HumanoidWorkAudit.Counter.BYPASS_HURT
                : npc.enemy() ? HumanoidWorkAudit.Counter.BYPASS_ENEMY : null;
        if (bypass != null) {
            HumanoidWorkAudit.count(bypass);
            // The isEmpty test skips the hash lookup in the common case where nothing is culled.
            if (!CULLED.isEmpty())
                CULLED.remove(id);
            return false;
        }
        boolean was = !CULLED.isEmpty() && CULLED.contains(id);
        if (state.distanceToCameraSq > (was ? RESUME_SQ : CULL_SQ)) {
            if (!was) {
                // Bound the set: ids that never come back into range are otherwise never removed.
                if (CULLED.size() > 1024)
                    CULLED.clear();
                CULLED.add(id);
            }
            return true;
        }
        if (was)
            CULLED.remove(id);
        return false;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Nothing is drawn, not even the mark, when extraction left no avatar.
        if (state.avatar == null || state.renderer == null)
            return;
        // A dissolving NPC submits through the dissolve collector; the quest mark is never
        // set for dead NPCs.
        state.renderer.submit(state.avatar, poseStack,
                state.dissolve == null ? collector
                        : new DissolveCollector(collector, state.dissolve, camera.pos), camera);
        if (state.mark != null)
            submitMark(state, poseStack, collector, camera);
    }

    private static void submitMark(State state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera) {
        // The bob is a sine of age × 0.1, a period of about 63 ticks with ±0.06 blocks amplitude.
        // It is added to a lift that HealthBarClient derives from the entity id and the
        // bounding-box height plus MARK_LIFT.
        float bob = Mth.sin(state.ageInTicks * 0.1f) * MARK_BOB;
        float lift = HealthBarClient.markLift(state.entityId,
                state.boundingBoxHeight + MARK_LIFT);
        QuestMarkRenderer.submit(state.mark, lift + bob, poseStack, collector, camera);
    }

    @Override
    protected boolean shouldShowName(HumanNpcEntity npc, double distanceToCameraSq) {
        // Names are always suppressed here, in addition to the avatar's name tag being cleared.
        return false;
    }

    @Override
    public Vec3 getRenderOffset(State state) {
        // With an avatar present, the player renderer's own offset is used so the entity and
        // avatar positions agree.
        return state.avatar == null || state.renderer == null
                ? super.getRenderOffset(state) : state.renderer.getRenderOffset(state.avatar);
    }

    @Override
    protected float getShadowRadius(State state) {
        // No shadow is cast when nothing is drawn.
        return state.avatar == null ? 0.0f : super.getShadowRadius(state);
    }

    /**
     * Per-frame data carried from extraction to submit. A null avatar or renderer means skip
     * drawing; dissolve and mark are set independently of the avatar.
     */
    public static final class State extends EntityRenderState {
        @Nullable
        AvatarRenderState avatar;
        @Nullable
        AvatarRenderer<AbstractClientPlayer> renderer;
        DeathDissolveClient.@Nullable Look dissolve;
        QuestNpcMarkers.@Nullable Mark mark;
        int entityId;
    }
}
