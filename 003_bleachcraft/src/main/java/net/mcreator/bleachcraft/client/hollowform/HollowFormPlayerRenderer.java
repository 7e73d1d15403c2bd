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

/**
 * Renders a player in a Hollow form as that form's GeckoLib model instead of
 * the humanoid model.
 *
 * <p>{@link #trySubmit} takes over the player's render when a form is shown,
 * a preview form is forced onto the state, or the body is hidden during the
 * evolution burst; {@link #owns} reports whether it did.
 */
public final class HollowFormPlayerRenderer {
	/**
	 * Holds the form ordinal the player shows, or -1 when none, as stamped by the render state
	 * modifier.
	 */
	private static final ContextKey<Integer> FORM = new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form"));
	/** Inventory-preview override: a form forced onto the player clone, or -1. */
	private static final ContextKey<Integer> PREVIEW_FORM = new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_preview"));
	/** Solid tint for the inventory preview - the world body keeps its detail. */
	private static final ContextKey<Integer> PREVIEW_TINT = new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_preview_tint"));
	/**
	 * Set while the evolution burst hides the body; trySubmit then takes over and draws nothing.
	 */
	private static final ContextKey<Boolean> HIDDEN = new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_hidden"));

	/**
	 * Render states whose last {@link #trySubmit} took the hollow path, so
	 * callers can ask {@link #owns} instead of re-deriving the gates. Weak so
	 * finished render states are not kept alive by it.
	 */
	private static final Map<AvatarRenderState, Boolean> OWNED = new WeakHashMap<>();

	/**
	 * GeckoLib renderers are stateful and must not render two animatables at once,
	 * so each player gets one for the world and one for GUI previews. Cleared on a
	 * level change and on logout.
	 */
	private static final Map<Integer, HollowFormGeoRenderer> RENDERERS = new HashMap<>();

	/** Kept from the {@code AddLayers} event. */
	private static EntityRendererProvider.Context context;
	private static Level cachedLevel;

	private HollowFormPlayerRenderer() {
	}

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
		// Renderers built against the previous context are dropped.
		context = event.getContext();
		// Every cached renderer holds the old context, so all are rebuilt on demand from the new
		// one.
		RENDERERS.clear();
	}

	/** Leaving a world drops the cached renderers, the animator state and the client form snapshot. */
	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		RENDERERS.clear();
		HollowFormAnimator.clear();
		HollowFormClient.clear();
	}

	/**
	 * Stamps the player's form (or the evolve burst's hidden flag) into the
	 * avatar state, and clears the vanilla equipment when either applies.
	 */
	private static void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
		event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
			@Override
			public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
				if (!(avatar instanceof AbstractClientPlayer player)) {
					return;
				}

				// The evolve effect may show a form other than the resolved one while it plays;
				// its choice is what gets stamped.
				HollowForm form = HollowEvolveClient.shownForm(player, HollowForms.resolve(player));
				boolean hidden = HollowEvolveClient.hidden(player);
				state.setRenderData(FORM, form == null ? -1 : form.ordinal());
				state.setRenderData(HIDDEN, hidden);
				// Human layers are shed for a hidden body too, so no armor or items float where
				// the body would be.
				if (form != null || hidden) {
					hideHuman(state);
				}
			}
		});
	}

	/**
	 * Sheds the vanilla human layers: armor, held items, head items and the
	 * cape, so nothing human is drawn around the form.
	 */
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

	/**
	 * Forces a form onto an avatar state for the owned render path, as used by
	 * previews; a null form clears the override.
	 */
	public static void previewForm(AvatarRenderState state, HollowForm form) {
		previewForm(state, form, 0);
	}

	public static void previewForm(AvatarRenderState state, HollowForm form, int tint) {
		// Writing -1 for a null form clears an earlier override on a reused state, and the tint is
		// always rewritten alongside it.
		state.setRenderData(PREVIEW_FORM, form == null ? -1 : form.ordinal());
		state.setRenderData(PREVIEW_TINT, tint);
		// Forced forms get the same shed: the preview clone has no stamp.
		if (form != null) {
			hideHuman(state);
		}
	}

	/** The renderer context, or null before the {@code AddLayers} event. */
	static EntityRendererProvider.Context context() {
		return context;
	}

	/**
	 * Sizes an avatar state's box height to the form's fitted preview extent.
	 */
	public static void fitPreview(AvatarRenderState state) {
		// The preview override wins outright: a clone wearing both stamps must
		// fit the form it renders, not the one the player actually resolves.
		int preview = state.getRenderDataOrDefault(PREVIEW_FORM, -1);
		HollowForm form = HollowForm.byOrdinal(preview >= 0 ? preview : state.getRenderDataOrDefault(FORM, -1));
		if (form == null) {
			return;
		}

		// Only the box height is changed; the width keeps the avatar's own value.
		state.boundingBoxHeight = (float) (HollowFormView.extent(form).height() * HollowFormView.previewFit(form));
	}

	/** Did the last {@link #trySubmit} on this state take the hollow path? */
	public static boolean owns(AvatarRenderState state) {
		return OWNED.getOrDefault(state, false);
	}

	/**
	 * Submits the hollow body for that player in place of the humanoid one.
	 * Returns true when the player's rendering was taken over (a hidden body
	 * draws nothing) and false to let the vanilla renderer draw.
	 */
	public static boolean trySubmit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
		// Cleared first so an early false return leaves the state reported as not owned.
		OWNED.remove(state);
		// The preview override resolves independently of the player's form,
		// and HIDDEN only applies outside a preview.
		int preview = state.getRenderDataOrDefault(PREVIEW_FORM, -1);
		HollowForm form = HollowForm.byOrdinal(preview >= 0 ? preview : state.getRenderDataOrDefault(FORM, -1));
		boolean hidden = preview < 0 && state.getRenderDataOrDefault(HIDDEN, false);
		// With no context no GeckoLib renderer can be built, so vanilla draws the player instead.
		if ((form == null && !hidden) || context == null) {
			return false;
		}

		// First person outside a preview is left to the vanilla path.
		if (preview < 0 && HumanoidPlayerRenderer.isFirstPerson(state)) {
			return false;
		}

		// Hidden bodies draw nothing, but still count as owned.
		if (hidden) {
			OWNED.put(state, true);
			return true;
		}

		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			return false;
		}

		// A new level invalidates the cached renderers.
		if (cachedLevel != minecraft.level) {
			RENDERERS.clear();
			cachedLevel = minecraft.level;
		}

		// A state whose entity is gone or isn't a client player falls back to vanilla.
		Entity entity = minecraft.level.getEntity(state.id);
		if (!(entity instanceof AbstractClientPlayer player)) {
			return false;
		}

		// GUI previews get their own renderer so they don't share state with
		// the world body.
		boolean gui = preview >= 0 || HumanoidPlayerRenderer.isPreview(state);
		// The id doubles for multiplayer: one renderer per player (see RENDERERS).
		HollowFormGeoRenderer renderer = RENDERERS.computeIfAbsent(player.getId() * 2 + (gui ? 1 : 0), id -> new HollowFormGeoRenderer(context));
		try {
			// These fields are read inside createRenderState, through addRenderData, so they must
			// be set before it and reset right after, before the next player reuses the renderer.
			renderer.forcedForm = form;
			renderer.previewTint = preview >= 0 ? state.getRenderDataOrDefault(PREVIEW_TINT, 0) : 0;
			renderer.preview = gui;
			HollowFormGeoRenderer.State geoState = renderer.createRenderState(player, state.partialTick);
			renderer.forcedForm = null;
			renderer.previewTint = 0;
			renderer.preview = false;

			// The world body takes its yaw from the animator; the preview
			// keeps the state's.
			geoState.bodyRot = gui ? state.bodyRot : HollowFormAnimator.bodyYaw(player, state.bodyRot);
			geoState.yRot = state.yRot;
			geoState.xRot = state.xRot;

			// The hollow body draws no name tag.
			geoState.nameTag = null;
			geoState.nameTagAttachment = null;
			if (HumanoidPlayerRenderer.isPreview(state)) {
				// The inventory preview fits the form to its slot.
				geoState.fit = HollowFormView.previewFit(form);
			}

			// A separate PoseStack, so the caller's stack is never changed
			// by the GeckoLib submit.
			PoseStack isolated = new PoseStack();
			// Starts from the caller's current transform, so the body is placed where the humanoid
			// would have been.
			isolated.last().set(poseStack.last());
			renderer.submit(geoState, isolated, collector, cameraState);
			OWNED.put(state, true);
			return true;
		} catch (RuntimeException exception) {
			// Whatever GeckoLib rejects, the player falls back to the vanilla
			// body and the renderer is dropped.
			renderer.forcedForm = null;
			// Removing by value drops this renderer whichever key it was cached under; the next
			// frame builds a new one.
			RENDERERS.values().remove(renderer);
			BleachcraftMod.LOGGER.error("Falling back from the Hollow body for {}", player.getName().getString(), exception);
			return false;
		}
	}

	/**
	 * Forgets the cached level, so the renderer cache is rebuilt on the next
	 * submit.
	 */
	public static void forgetLevel() {
		cachedLevel = null;
	}
}
