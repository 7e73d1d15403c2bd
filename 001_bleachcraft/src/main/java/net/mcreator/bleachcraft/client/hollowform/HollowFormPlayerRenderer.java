package net.mcreator.bleachcraft.client.hollowform;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoHumanoid;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.vfx.hollowevolve.HollowEvolveClient;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormView;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

// Bridges the render-state system to the Hollow body renderer: a modifier
// stamps each player's shown form onto the AvatarRenderState and empties the
// human equipment and cosmetics, and the submit hook renders the GeckoLib body
// when a form resolves. Any failure falls back to the vanilla body.
public final class HollowFormPlayerRenderer {
    /**
     * Render-data key carrying the owner's shown form as an ordinal, or -1 when no form resolves.
     * Set per frame by the avatar modifier.
     */
    private static final ContextKey<Integer> FORM =
            new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form"));
    /** Preview override (set by {@link HollowFormPlayerRenderer#previewForm}): renders THAT form, or -1 to defer to the state. */
    private static final ContextKey<Integer> PREVIEW_FORM =
            new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_preview"));
    /** Preview-only tint; applied only on the preview path. */
    private static final ContextKey<Integer> PREVIEW_TINT =
            new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_preview_tint"));
    /** Body suppression — NOT a form id: the human body + cosmetics hide WITHOUT swapping to a Hollow body. */
    private static final ContextKey<Boolean> HIDDEN =
            new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_hidden"));
    /**
     * Weak keys let each render state drop out once vanilla discards it. The value is only read
     * through owns(), which defaults to false.
     */
    private static final Map<AvatarRenderState, Boolean> OWNED = new WeakHashMap<>();
    /**
     * Keyed by entity id times two, plus one for the preview variant. For example, player id 7
     * maps to 14 for the live body and 15 for a preview dummy.
     */
    private static final Map<Integer, HollowFormGeoRenderer> RENDERERS = new HashMap<>();
    private static EntityRendererProvider.Context context;
    private static Level cachedLevel;

    private HollowFormPlayerRenderer() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(HollowFormPlayerRenderer::onAddLayers);
        modBus.addListener(HollowFormPlayerRenderer::onRegisterRenderStateModifiers);
        NeoForge.EVENT_BUS.addListener(HollowFormPlayerRenderer::onLogout);
        HollowFormInputClient.register();
        HollowFormFirstPerson.register();
        HollowNameClient.register();
        EvoHumanoid.register(modBus);
    }

    private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        context = event.getContext();
        // A new renderer context means the cached GeckoLib renderers hold stale models. Clearing
        // them makes the next submit rebuild against this context.
        RENDERERS.clear(); // force a rebuild once the pack reloads
    }

    // Drop the cached model renderers + the per-player animation state on
    // disconnect so nothing accumulates across sessions.
    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        RENDERERS.clear();
        HollowFormAnimator.clear();
        HollowFormClient.clear();
    }

    private static void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                // Modifiers are registered for every avatar, but only client players have a form
                // to resolve. Other avatars keep their state untouched.
                if (!((Object) avatar instanceof AbstractClientPlayer player)) return;
                HollowForm form = HollowEvolveClient.shownForm(player, HollowForms.resolve(player));
                boolean hidden = HollowEvolveClient.hidden(player);
                // Both keys are written on every frame, not only when a form is shown. This keeps
                // a reused state from carrying a stale form or hidden flag.
                state.setRenderData(FORM, form == null ? -1 : form.ordinal());
                state.setRenderData(HIDDEN, hidden);
                // The human layers are scrubbed here, before submit, so they are already empty
                // whether the Hollow body draws or the player is only hidden.
                if (form != null || hidden) hideHuman(state);
            }
        });
    }

    /** Empty every equipment slot, held item and the cape the state carries. */
    private static void hideHuman(AvatarRenderState state) {
        state.headEquipment = ItemStack.EMPTY;
        state.chestEquipment = ItemStack.EMPTY;
        state.legsEquipment = ItemStack.EMPTY;
        state.feetEquipment = ItemStack.EMPTY;
        state.rightHandItemStack = ItemStack.EMPTY;
        state.leftHandItemStack = ItemStack.EMPTY;
        state.rightHandItemState.clear();
        state.leftHandItemState.clear();
        state.heldOnHead.clear();
        state.showCape = false;
    }

    /** Preview: mark a render state to draw {@code form} instead of the owner's form. */
    public static void previewForm(AvatarRenderState state, HollowForm form) {
        // A zero tint is passed to the body renderer unchanged on the preview path.
        previewForm(state, form, 0);
    }

    /** Preview: {@code tint} is passed to the body renderer on the preview path. */
    public static void previewForm(AvatarRenderState state, HollowForm form, int tint) {
        // A null form stores -1, which returns the state to the owner's form rather than leaving
        // an old preview in place.
        state.setRenderData(PREVIEW_FORM, form == null ? -1 : form.ordinal());
        state.setRenderData(PREVIEW_TINT, tint);
        if (form != null) hideHuman(state); // no human body/cosmetics on the dummy
    }

    static EntityRendererProvider.Context context() { return context; }

    /**
     * Fit a state's bounding-box height to the rendered body: the form's
     * extent height scaled by its preview fit. The preview form wins over the
     * owner's resolved form; without either the box is left alone.
     */
    public static void fitPreview(AvatarRenderState state) {
        int preview = state.getRenderDataOrDefault(PREVIEW_FORM, -1);
        // An out-of-range or -1 ordinal makes byOrdinal give null in the check below, so the box
        // height is left as it was.
        HollowForm form = HollowForm.byOrdinal(preview >= 0 ? preview : state.getRenderDataOrDefault(FORM, -1));
        if (form == null) return;
        state.boundingBoxHeight = (float) (HollowFormView.extent(form).height()
                * HollowFormView.previewFit(form));
    }

    // True when the last submit of this state drew (or suppressed) the body itself.
    public static boolean owns(AvatarRenderState state) {
        return OWNED.getOrDefault(state, false);
    }

    public static boolean trySubmit(AvatarRenderState state, PoseStack poseStack,
                                    SubmitNodeCollector collector, CameraRenderState camera) {
        // Ownership is cleared first so every early return below leaves owns() false and vanilla
        // draws the body.
        OWNED.remove(state);
        // A preview override skips the first-person check and the hidden flag;
        // otherwise resolve the owner's form.
        int preview = state.getRenderDataOrDefault(PREVIEW_FORM, -1);
        int ordinal = preview >= 0 ? preview : state.getRenderDataOrDefault(FORM, -1);
        HollowForm form = HollowForm.byOrdinal(ordinal);
        // Hidden flag: keep the human body down (the state is already scrubbed)
        // and claim ownership so the vanilla body never re-draws, without
        // swapping to a Hollow body.
        boolean hidden = preview < 0 && state.getRenderDataOrDefault(HIDDEN, false);
        // Precedence is (form == null && !hidden) || context == null. Without a renderer context
        // nothing can be drawn, even when hidden.
        if (form == null && !hidden || context == null) return false;
        // In first person the modifier has already emptied the held items, but the body itself
        // goes back to the vanilla path.
        if (preview < 0 && HumanoidPlayerRenderer.isFirstPerson(state)) return false;
        if (hidden) { OWNED.put(state, true); return true; } // suppressed: draw nothing

        // Look the entity back up by id on the client thread.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return false;
        // Entity ids repeat between worlds, so a renderer cached under an id could belong to a
        // different player once the level changes.
        if (cachedLevel != minecraft.level) { // reuse model renderers per player,
            RENDERERS.clear();                // but never across worlds
            cachedLevel = minecraft.level;
        }
        Entity entity = minecraft.level.getEntity(state.id);
        if (!(entity instanceof AbstractClientPlayer player)) return false;

        // Distinct cache key for preview so a preview dummy doesn't clobber
        // the owner's real renderer.
        HollowFormGeoRenderer renderer = RENDERERS.computeIfAbsent(
                player.getId() * 2 + (preview >= 0 ? 1 : 0),
                id -> new HollowFormGeoRenderer(context));
        try {
            // These fields only steer createRenderState and are reset right after it. The renderer
            // is shared per key, so leaving them set would leak into the next use.
            renderer.forcedForm = form;
            renderer.previewTint = preview >= 0
                    ? state.getRenderDataOrDefault(PREVIEW_TINT, 0) : 0;
            renderer.preview = preview >= 0;
            HollowFormGeoRenderer.State bodyState =
                    (HollowFormGeoRenderer.State) renderer.createRenderState(player, state.partialTick);
            renderer.forcedForm = null;
            renderer.previewTint = 0;
            renderer.preview = false;
            // Preview keeps the state's body rotation as is.
            bodyState.bodyRot = preview >= 0 ? state.bodyRot : HollowFormAnimator.bodyYaw(player, state.bodyRot);
            bodyState.yRot = state.yRot;
            bodyState.xRot = state.xRot;
            bodyState.nameTag = null; // vanilla draws the name tag
            bodyState.nameTagAttachment = null;
            // The fit is applied only in preview screens, matching the box height computed in
            // fitPreview.
            if (HumanoidPlayerRenderer.isPreview(state)) bodyState.fit = HollowFormView.previewFit(form);
            // Submit from a copy so the caller's pose stack stays untouched.
            PoseStack isolated = new PoseStack();
            // Only the top pose is copied, so pushes and pops inside the renderer cannot unbalance
            // the caller's stack.
            isolated.last().set(poseStack.last());
            renderer.submit(bodyState, isolated, collector, camera);
            OWNED.put(state, true);
            return true;
        } catch (RuntimeException e) {
            // One bad frame falls back to the vanilla body instead of an
            // invisible player — then the forced form and the cached renderer
            // reset, so a transient failure can't break the form forever.
            renderer.forcedForm = null;
            // Dropping the renderer from the cache forces a fresh one on the next frame. Preview
            // and tint fields may still be set if the failure came inside createRenderState.
            RENDERERS.values().remove(renderer);
            BleachcraftMod.LOGGER.error("Falling back from the Hollow body for {}", player.getName().getString(), e);
            return false;
        }
    }
}
