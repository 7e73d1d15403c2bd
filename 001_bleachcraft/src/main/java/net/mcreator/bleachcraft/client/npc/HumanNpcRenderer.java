package net.mcreator.bleachcraft.client.npc;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.mcreator.bleachcraft.client.deathdissolve.DeathDissolveClient;
import net.mcreator.bleachcraft.client.deathdissolve.DissolveCollector;
import net.mcreator.bleachcraft.client.deathdissolve.NpcArrivalClient;
import net.mcreator.bleachcraft.client.healthbar.HealthBarClient;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Renders a [HumanNpcEntity] with vanilla's own player-model renderer.
///
/// `AvatarRenderer<AbstractClientPlayer>` is fed a puppet's state instead of a player's. Extraction
/// fills this renderer's own [State] with the puppet's [AvatarRenderState] and renderer, which
/// submit then uses.
public final class HumanNpcRenderer extends EntityRenderer<HumanNpcEntity, HumanNpcRenderer.State> {
    /// How far the marker floats above the entity's bounding box.
    private static final float MARK_LIFT = 0.55F;

    /// Amplitude of the marker's bob, in blocks.
    private static final float MARK_BOB = 0.06F;

    /// Render cull: past 52 blocks the avatar is skipped; rendering resumes inside 46 blocks. The
    /// 6-block gap keeps it from flickering at the edge.
    private static final double CULL_DISTANCE = 52.0;
    /**
     * Resume distance below cull distance; an avatar between the two keeps whichever state it last
     * had.
     */
    private static final double RESUME_DISTANCE = 46.0;
    /**
     * Squared so the check compares against distanceToCameraSq without a square root.
     */
    private static final double CULL_SQ = 52.0 * 52.0;
    private static final double RESUME_SQ = 46.0 * 46.0;

    /// Entity ids currently in the culled state; cleared entirely once it grows past 1024 entries.
    private static final IntOpenHashSet CULLED = new IntOpenHashSet();

    public HumanNpcRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.45F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(HumanNpcEntity npc, State state, float partialTicks) {
        super.extractRenderState(npc, state, partialTicks);
        // State objects are reused between frames, so fields are reset first; every early return
        // then draws no avatar.
        state.avatar = null;
        state.renderer = null;
        // Generated or dead NPCs never show a quest marker.
        state.mark = npc.generated() || !npc.isAlive() ? null : QuestNpcMarkerPayload.clientMark(npc.definition().id());
        state.dissolve = DeathDissolveClient.look(npc, partialTicks);
        // A hidden NPC, or one still waiting for its arrival, renders no model.
        long now = npc.level().getGameTime();
        if (npc.hidden(now + partialTicks) || NpcArrivalClient.waiting(npc)) {
            return;
        }
        HumanNpcPuppet puppet = HumanNpcClient.puppet(npc);
        if (puppet == null) {
            return;
        }
        // Carry the real pose onto the puppet BEFORE extracting, so the avatar state reflects it.
        HumanNpcClient.pose(puppet, npc);
        if (culled(npc, state)) {
            // The puppet is still posed above even while culled.
            return;
        }
        // The puppet is a client player, so the dispatcher hands back vanilla's avatar renderer
        // for its model.
        AvatarRenderer<AbstractClientPlayer> renderer = this.entityRenderDispatcher.getPlayerRenderer(puppet);
        AvatarRenderState avatar = renderer.createRenderState(puppet, partialTicks);
        // The vanilla nameplate is replaced by the `showsName` label.
        avatar.nameTag = null;
        avatar.scoreText = null;

        state.avatar = avatar;
        state.renderer = renderer;
    }

    /// Whether the puppet's avatar should be skipped this frame. Hysteresis keyed by entity id;
    /// a dissolving, marked, hurt or enemy NPC renders regardless of distance.
    private static boolean culled(HumanNpcEntity npc, State state) {
        int id = npc.getId();
        // These cases are what the player is meant to see, so distance never hides them.
        if (state.dissolve != null || state.mark != null || npc.hurtTime > 0 || npc.enemy()) {
            // Exempt NPCs drop any earlier distance decision.
            if (!CULLED.isEmpty()) {
                CULLED.remove(id);
            }
            return false;
        }
        boolean was = !CULLED.isEmpty() && CULLED.contains(id);
        double threshold = was ? RESUME_SQ : CULL_SQ;
        if (state.distanceToCameraSq > threshold) {
            if (!was) {
                // Clearing everything at once bounds memory; at worst, culled entities beyond the
                // resume range render for a frame before being culled again.
                if (CULLED.size() > 1024) {
                    CULLED.clear();
                }
                CULLED.add(id);
            }
            return true;
        }
        if (was) {
            CULLED.remove(id);
        }
        return false;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Nothing was extracted this frame: hidden, waiting, culled or without a puppet.
        if (state.avatar == null || state.renderer == null) {
            return;
        }
        // A dissolving NPC submits its model through the dissolve collector.
        state.renderer.submit(
                state.avatar,
                poseStack,
                state.dissolve == null ? collector : new DissolveCollector(collector, state.dissolve, camera.pos),
                camera
        );
        // Submitted only after a model is drawn, so a hidden or culled NPC shows no name or
        // marker.
        submitNameDisplay(state, poseStack, collector, camera);
        if (state.mark != null) {
            submitMark(state, poseStack, collector, camera);
        }
    }

    /// Submits the quest marker above the entity, bobbing with its age.
    private static void submitMark(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Example: ageInTicks 15.7 gives sin(1.57) near 1, a 0.06-block lift; a full bob takes
        // about 63 ticks.
        float bob = Mth.sin(state.ageInTicks * 0.1F) * MARK_BOB;
        QuestMarkRenderer.submit(state.mark, state.boundingBoxHeight + MARK_LIFT + bob, poseStack, collector, camera);
    }

    @Override
    protected boolean shouldShowName(HumanNpcEntity npc, double distanceToCameraSq) {
        return showsName(npc, this.entityRenderDispatcher.crosshairPickEntity);
    }

    /// Shared gate for the NPC's name label.
    public static boolean showsName(HumanNpcEntity npc, @Nullable Entity crosshair) {
        // Only a generated NPC under the crosshair, when visible and without a screen health bar.
        return npc.generated()
                && npc == crosshair
                && !npc.hidden(npc.level().getGameTime())
                && !HealthBarClient.showsScreenBar(npc);
    }

    @Override
    public Vec3 getRenderOffset(State state) {
        // Forwarded from the avatar renderer when an avatar was extracted.
        return state.avatar != null && state.renderer != null ? state.renderer.getRenderOffset(state.avatar) : super.getRenderOffset(state);
    }

    @Override
    protected float getShadowRadius(State state) {
        // No shadow while no avatar was extracted.
        return state.avatar == null ? 0.0F : super.getShadowRadius(state);
    }

    /// Per-frame render state.
    public static final class State extends EntityRenderState {
        /// The vanilla model's extracted state. `null` when nothing should be drawn this frame.
        @Nullable AvatarRenderState avatar;

        /// The vanilla renderer that produced [#avatar].
        @Nullable AvatarRenderer<AbstractClientPlayer> renderer;

        /// The dissolve look at extract time, or `null` when not dissolving.
        DeathDissolveClient.@Nullable Look dissolve;

        /// The quest marker from [QuestNpcMarkerPayload]'s client store at extract time, or `null`.
        QuestNpcMarkers.@Nullable Mark mark;
    }
}
