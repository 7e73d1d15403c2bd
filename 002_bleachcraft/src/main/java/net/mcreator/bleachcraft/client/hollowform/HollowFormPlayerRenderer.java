package net.mcreator.bleachcraft.client.hollowform;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.evolution.hollow.EvoHumanoid;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.item.ItemStack;

/**
 * Draws players in a Hollow form as their Hollow body ({@link HollowFormGeoRenderer})
 * instead of the human, and hides the human's equipment and held items while
 * they are in form. Also serves the form previews of GUI screens.
 */
public final class HollowFormPlayerRenderer {
	/** Ordinal of the form shown on the player, or -1 for none. */
	private static final net.minecraft.util.context.ContextKey<Integer> FORM = new net.minecraft.util.context.ContextKey<>(
			net.minecraft.resources.Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form"));
	/** Ordinal of a previewed form, or -1 for none. */
	private static final net.minecraft.util.context.ContextKey<Integer> PREVIEW_FORM = new net.minecraft.util.context.ContextKey<>(
			net.minecraft.resources.Identifier.fromNamespaceAndPath("bleachcraft",
					"hollow_form_preview"));
	/** The preview's whole-body ARGB tint, 0 for none. */
	private static final net.minecraft.util.context.ContextKey<Integer> PREVIEW_TINT = new net.minecraft.util.context.ContextKey<>(
			net.minecraft.resources.Identifier.fromNamespaceAndPath("bleachcraft",
					"hollow_form_preview_tint"));
	/** Draw the preview as the white mask of its texture — a form's icon. */
	private static final net.minecraft.util.context.ContextKey<Boolean> PREVIEW_SOLID = new net.minecraft.util.context.ContextKey<>(
			net.minecraft.resources.Identifier.fromNamespaceAndPath("bleachcraft",
					"hollow_form_preview_solid"));
	/** The player is drawn as nothing at all this frame. */
	private static final net.minecraft.util.context.ContextKey<Boolean> HIDDEN = new net.minecraft.util.context.ContextKey<>(
			net.minecraft.resources.Identifier.fromNamespaceAndPath("bleachcraft",
					"hollow_form_hidden"));
	/** The render states this class took over drawing. */
	private static final java.util.Map<net.minecraft.client.renderer.entity.state.AvatarRenderState, Boolean> OWNED = new java.util.WeakHashMap<>();
	/**
	 * Key is the player id times two, plus one for GUI previews. Id 7 uses 14 in the world and 15
	 * in a GUI.
	 */
	private static final Map<Integer, net.mcreator.bleachcraft.client.hollowform.HollowFormGeoRenderer> RENDERERS = new HashMap<>();
	private static net.minecraft.client.renderer.entity.EntityRendererProvider.Context context;
	/**
	 * Compared by identity with the client's current level.
	 */
	private static net.minecraft.world.level.Level cachedLevel;

	private HollowFormPlayerRenderer() {
	}

	/** Registers the listeners of the Hollow form's client side. */
	public static void register(net.neoforged.bus.api.IEventBus modBus) {
		modBus.addListener(HollowFormPlayerRenderer::onAddLayers);
		modBus.addListener(HollowFormPlayerRenderer::onRegisterRenderStateModifiers);
		// Cached renderers and animation state are dropped on logout.
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(HollowFormPlayerRenderer::onLogout);
		HollowFormInputClient.register();
		HollowFormFirstPerson.register();
		HollowNameClient.register();
		EvoHumanoid.register(modBus);
	}

	private static void onAddLayers(net.neoforged.neoforge.client.event.EntityRenderersEvent.AddLayers event) {
		context = event.getContext();
		// Renderers built with the previous context are dropped.
		RENDERERS.clear();
	}

	private static void onLogout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
		RENDERERS.clear();
		HollowFormAnimator.clear();
		net.mcreator.bleachcraft.client.hollowform.HollowFormClient.clear();
	}

	private static void onRegisterRenderStateModifiers(
			net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent event) {
		// Records the shown form and hidden flag on each player's state, and hides
		// the human's gear while either applies.
		event.registerAvatarEntityModifier(new net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier() {
			@Override
			public <T extends net.minecraft.world.entity.Avatar & net.minecraft.client.entity.ClientAvatarEntity> void accept(T avatar,
					net.minecraft.client.renderer.entity.state.AvatarRenderState state) {
				if (!(avatar instanceof net.minecraft.client.player.AbstractClientPlayer player))
					return;
				net.mcreator.bleachcraft.hollowform.HollowForm form = net.mcreator.bleachcraft.client.vfx.hollowevolve.HollowEvolveClient.shownForm(player, net.mcreator.bleachcraft.hollowform.HollowForms.resolve(player));
				boolean hidden = net.mcreator.bleachcraft.client.vfx.hollowevolve.HollowEvolveClient.hidden(player);
				// Both values are written every frame, so a player who leaves form does not keep a
				// stale form or hidden flag. -1 means no form.
				state.setRenderData(FORM, form == null ? -1 : form.ordinal());
				state.setRenderData(HIDDEN, hidden);
				// The gear is hidden both in form and while hidden.
				if (form == null && !hidden)
					return;
				hideHuman(state);
			}
		});
	}

	/** Clears the human's worn equipment, held items, head item and cape from the state. */
	private static void hideHuman(AvatarRenderState state) {
		state.headEquipment = ItemStack.EMPTY;
		state.chestEquipment = ItemStack.EMPTY;
		state.legsEquipment = ItemStack.EMPTY;
		state.feetEquipment = ItemStack.EMPTY;
		state.rightHandItemStack = ItemStack.EMPTY;
		state.leftHandItemStack = ItemStack.EMPTY;
		// The held item states are cleared as well as the stacks, since items are drawn from those
		// states.
		state.rightHandItemState.clear();
		state.leftHandItemState.clear();
		state.heldOnHead.clear();
		state.showCape = false;
	}

	/** Marks the state to be drawn as a preview of the form. State-only, so it is
	 * safe on a GUI preview. */
	public static void previewForm(
			net.minecraft.client.renderer.entity.state.AvatarRenderState state,
			net.mcreator.bleachcraft.hollowform.HollowForm form) {
		previewForm(state, form, 0);
	}

	public static void previewForm(net.minecraft.client.renderer.entity.state.AvatarRenderState state,
			net.mcreator.bleachcraft.hollowform.HollowForm form, int tint) {
		previewForm(state, form, tint, false);
	}

	public static void previewForm(net.minecraft.client.renderer.entity.state.AvatarRenderState state,
			net.mcreator.bleachcraft.hollowform.HollowForm form, int tint, boolean solid) {
		// A null form stores -1, so trySubmit falls back to the player's shown form.
		state.setRenderData(PREVIEW_FORM, form == null ? -1 : form.ordinal());
		state.setRenderData(PREVIEW_TINT, tint);
		state.setRenderData(PREVIEW_SOLID, solid);
		// A null form draws no Hollow, so the human stays.
		if (form != null)
			hideHuman(state);
	}

	static net.minecraft.client.renderer.entity.EntityRendererProvider.Context context() {
		return context;
	}

	/** Sets the bounding box height of a previewed or shown form to its extent
	 * times the preview fit, so a GUI frames the whole body. */
	public static void fitPreview(net.minecraft.client.renderer.entity.state.AvatarRenderState state) {
		// A previewed form takes priority over the shown form.
		int pv = state.getRenderDataOrDefault(PREVIEW_FORM, -1);
		net.mcreator.bleachcraft.hollowform.HollowForm form = net.mcreator.bleachcraft.hollowform.HollowForm
				.byOrdinal(pv >= 0 ? pv : state.getRenderDataOrDefault(FORM, -1));
		if (form == null)
			return;
		// Example: an extent height of 3 with a fit of 0.5 gives a box 1.5 high.
		state.boundingBoxHeight = (float) (net.mcreator.bleachcraft.hollowform.HollowFormView.extent(form).height()
				* net.mcreator.bleachcraft.hollowform.HollowFormView.previewFit(form));
	}

	/** Whether {@link #trySubmit} took over drawing this render state. */
	public static boolean owns(net.minecraft.client.renderer.entity.state.AvatarRenderState state) {
		return OWNED.getOrDefault(state, false);
	}

	/** Returns whether we drew. When we did not, the caller must draw the player
	 * itself. */
	public static boolean trySubmit(net.minecraft.client.renderer.entity.state.AvatarRenderState state, com.mojang.blaze3d.vertex.PoseStack poseStack,
			net.minecraft.client.renderer.SubmitNodeCollector submitNodeCollector,
			net.minecraft.client.renderer.state.level.CameraRenderState cameraRenderState) {
		// Cleared first, so a state this call does not draw is not left marked as owned.
		OWNED.remove(state);
		int pv = state.getRenderDataOrDefault(PREVIEW_FORM, -1);
		int ordinal = pv >= 0 ? pv : state.getRenderDataOrDefault(FORM, -1);
		net.mcreator.bleachcraft.hollowform.HollowForm form = net.mcreator.bleachcraft.hollowform.HollowForm.byOrdinal(ordinal);
		// Previews ignore the hidden flag.
		boolean hidden = pv < 0 && state.getRenderDataOrDefault(HIDDEN, false);
		// Before AddLayers has supplied a context, the caller draws the player.
		if ((form == null && !hidden) || context == null)
			return false;
		// In first person the world body is not drawn.
		if (pv < 0 && net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer.isFirstPerson(state))
			return false;
		// Marked as owned so the caller does not draw the human either.
		if (hidden) {
			// Nothing to draw, but the frame is still ours.
			OWNED.put(state, true);
			return true;
		}
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		if (mc.level == null)
			return false;
		// Renderers cached for another level are dropped.
		if (cachedLevel != mc.level) {
			RENDERERS.clear();
			cachedLevel = mc.level;
		}
		net.minecraft.world.entity.Entity entity = mc.level.getEntity(state.id);
		if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) {
			// A state counts as a GUI draw when it previews a form or is itself a preview.
			boolean gui = pv >= 0 || net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer.isPreview(state);
			// One renderer per player and mode, so previews animate apart from the world body.
			net.mcreator.bleachcraft.client.hollowform.HollowFormGeoRenderer hollowRenderer = RENDERERS
					.computeIfAbsent(player.getId() * 2 + (gui ? 1 : 0), id -> {
						return new net.mcreator.bleachcraft.client.hollowform.HollowFormGeoRenderer(context);
					});
			try {
				// The preview settings only apply while the render state is built.
				hollowRenderer.forcedForm = form;
				hollowRenderer.previewTint = pv >= 0 ? state.getRenderDataOrDefault(PREVIEW_TINT, 0) : 0;
				hollowRenderer.previewSolid = pv >= 0 && state.getRenderDataOrDefault(PREVIEW_SOLID, false);
				hollowRenderer.preview = gui;
				HollowFormGeoRenderer.State hollowState = (HollowFormGeoRenderer.State) hollowRenderer
						.createRenderState(player, state.partialTick);
				hollowRenderer.forcedForm = null;
				hollowRenderer.previewTint = 0;
				hollowRenderer.previewSolid = false;
				hollowRenderer.preview = false;
				// Facing copied from the player's state; the world body's yaw goes through the animator.
				hollowState.bodyRot = gui ? state.bodyRot
						: net.mcreator.bleachcraft.client.hollowform.HollowFormAnimator.bodyYaw(player, state.bodyRot);
				hollowState.yRot = state.yRot;
				hollowState.xRot = state.xRot;
				// The body draws no name tag of its own.
				hollowState.nameTag = null;
				hollowState.nameTagAttachment = null;
				// The fit depends only on isPreview, so a form preview on a state that is not a
				// preview keeps a fit of 1.
				if (net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer.isPreview(state))
					hollowState.fit = net.mcreator.bleachcraft.hollowform.HollowFormView.previewFit(form);
				// Submit into a copy of the pose, so changes made during the submit
				// do not reach the caller's stack.
				com.mojang.blaze3d.vertex.PoseStack isolated = new com.mojang.blaze3d.vertex.PoseStack();
				// Only the top pose entry is copied; the caller's stack depth is untouched.
				isolated.last().set(poseStack.last());
				hollowRenderer.submit(hollowState, isolated, submitNodeCollector, cameraRenderState);
				OWNED.put(state, true);
				return true;
			} catch (RuntimeException exception) {
				// Evict the failing renderer and let the caller draw the player.
				hollowRenderer.forcedForm = null;
				// Evicted, so the next draw for this key builds a new renderer.
				RENDERERS.values().remove(hollowRenderer);
				net.mcreator.bleachcraft.BleachcraftMod.LOGGER
						.error("Falling back from the Hollow body for {}", player.getName().getString(), exception);
				return false;
			}
		}
		return false;
	}

	/** Forgets the cached level, so the renderers are rebuilt on the next draw. */
	public static void forgetLevel() {
		// The cached renderers are cleared on the next trySubmit that reaches the level check.
		cachedLevel = null;
	}
}
