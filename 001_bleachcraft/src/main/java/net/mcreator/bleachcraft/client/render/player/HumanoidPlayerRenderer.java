/*
 * Decides, for each extracted avatar render state, whether a GeckoLib humanoid body is drawn
 * instead of the vanilla player model, and keeps the per-player renderers and flags that decision
 * needs. A render-state modifier first stores look pitch, step and blitz offsets, eligibility and
 * an appearance snapshot on the state. trySubmit later reads these, picks or creates a renderer
 * keyed by a world, preview or first-person instance, builds and normalizes a GeckoLib state, and
 * then either submits it or only evaluates its pose so vanilla still draws the body. First person
 * is split in two: a prepare call stores a prepared submission on the state, and a later trySubmit
 * consumes it. Static maps hold the renderers and per-state ownership flags; they are emptied on
 * level change, layer rebuild, resource reload and logout, and trimmed per player when a player
 * entity leaves or is cloned.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.constant.DataTickets;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.hollowform.HollowFormPlayerRenderer;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.client.movement.FlashstepBlitzPresentation;
import net.mcreator.bleachcraft.client.movement.SmoothMovementClient;
import net.mcreator.bleachcraft.client.render.cloth.BleachClothClient;
import net.mcreator.bleachcraft.client.render.cloth.FemaleClothBodyBoxes;
import net.mcreator.bleachcraft.client.render.item.SpiritBowDrawAnimation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.joml.Matrix4f;

/**
 * Routes player render states through per-player GeckoLib renderers, falling
 * back to vanilla rendering when the custom body cannot be submitted.
 */
public final class HumanoidPlayerRenderer {
	/**
	 * Vertical step smoothing offset written at extraction. visualStepOffset reads it, and
	 * submitWithoutStepOffset zeroes it for the length of one submission.
	 */
	static final ContextKey<Double> STEP_OFFSET =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "step_offset"));
	/**
	 * Holds either an NPC puppet's held look or a fresh capture, set at extraction.
	 * prepareFirstPersonWardrobe overwrites it with the snapshot it used. snapshotOf captures a
	 * new one when this is absent.
	 */
	private static final ContextKey<HumanoidPlayerRenderSnapshot> APPEARANCE_SNAPSHOT =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "humanoid_appearance_snapshot"));
	/**
	 * Copy of xRot taken at extraction, before AbilityFacingHold.apply is called.
	 * normalizeSubmittedState uses it as the look pitch for non-preview states and falls back to
	 * the current xRot when it is missing.
	 */
	private static final ContextKey<Float> LOOK_PITCH =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "humanoid_look_pitch"));
	/**
	 * Eligibility result from extraction. trySubmit prefers it and only re-evaluates eligibility
	 * on the player when the key was never written.
	 */
	private static final ContextKey<Boolean> NORMAL_HUMANOID =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "normal_humanoid"));
	/**
	 * Copy of the pose matrix as it stood when trySubmit was entered, stored before any early
	 * return.
	 */
	private static final ContextKey<Matrix4f> CLOTH_OBJECT_POSE =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "cloth_object_pose"));
	/**
	 * A value of 0 means "not a preview". markPreview maps 0 to 1, so a marked state never reads
	 * as non-preview.
	 */
	private static final ContextKey<Long> PREVIEW_INSTANCE =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "humanoid_preview_instance"));
	private static final ContextKey<Boolean> IDLE_PREVIEW =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "humanoid_idle_preview"));
	/**
	 * Clip name, phase seconds and tick count for a character-selection idle preview. All three
	 * are reset by markPreview and read only while the state is a preview.
	 */
	private static final ContextKey<String> SELECTION_CLIP =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "character_selection_clip"));
	private static final ContextKey<Double> SELECTION_SECONDS =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "character_selection_seconds"));
	private static final ContextKey<Double> SELECTION_TICKS =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "character_selection_ticks"));
	/**
	 * A value of 0 means no preview colour. setPreviewReiatsuColor always sets the alpha byte, so
	 * a colour stored through it is never 0.
	 */
	private static final ContextKey<Integer> PREVIEW_REIATSU =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "humanoid_preview_reiatsu"));
	private static final ContextKey<Boolean> PREVIEW_VOLLSTANDIG =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "humanoid_preview_vollstandig"));
	/**
	 * Bow locomotion keys are written by trySubmit after the GeckoLib state is built and are
	 * exposed through the public bow accessors, which default to "", 0.0 and a blend of 1.0.
	 */
	private static final ContextKey<String> BOW_LOCOMOTION_CLIP =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "quincy_bow_locomotion_clip"));
	private static final ContextKey<Double> BOW_LOCOMOTION_SECONDS =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "quincy_bow_locomotion_seconds"));
	private static final ContextKey<String> BOW_PREVIOUS_CLIP =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "quincy_bow_previous_clip"));
	private static final ContextKey<Double> BOW_PREVIOUS_SECONDS =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "quincy_bow_previous_seconds"));
	private static final ContextKey<Float> BOW_BLEND =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "quincy_bow_blend"));
	/**
	 * Set by markFirstPerson together with resets of the per-frame first-person flags below.
	 */
	private static final ContextKey<Boolean> FIRST_PERSON =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "humanoid_first_person"));
	private static final ContextKey<Boolean> COMPATIBILITY_LAYERS_SUBMITTED =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "humanoid_compatibility_layers_submitted"));
	private static final ContextKey<Boolean> WARDROBE_SUBMITTED =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "humanoid_wardrobe_submitted"));
	/**
	 * Full-body first-person submission stored by prepareFirstPerson and consumed by trySubmit.
	 */
	private static final ContextKey<PreparedFirstPersonSubmission> PREPARED_FIRST_PERSON =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "prepared_humanoid_first_person"));
	/**
	 * Pose-only first-person submission stored by prepareFirstPersonWardrobe. trySubmit uses it
	 * only when no full-body submission was prepared.
	 */
	private static final ContextKey<PreparedFirstPersonSubmission> PREPARED_FIRST_PERSON_POSE =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "prepared_humanoid_first_person_pose"));
	private static final ContextKey<Boolean> PREPARED_FIRST_PERSON_WARDROBE =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "prepared_humanoid_first_person_wardrobe"));
	private static final ContextKey<Boolean> FIRST_PERSON_SUBMISSION_FAILED =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "humanoid_first_person_submission_failed"));
	/**
	 * One GeckoLib renderer per render instance, reused across frames. Entries are dropped after a
	 * failed build or submit, per player, or all at once in clearCachedRenderers.
	 */
	private static final Map<HumanoidPlayerRenderInstance, HumanoidPlayerGeoRenderer> RENDERERS = new HashMap<>();
	/**
	 * Weak keys let entries disappear once a render state object is no longer referenced. The
	 * value is true only after a successful custom submission for that state.
	 */
	private static final Map<AvatarRenderState, Boolean> SUBMITTED_STATES = new WeakHashMap<>();
	/**
	 * States whose GeckoLib pose was evaluated while vanilla still draws the body.
	 */
	private static final Map<AvatarRenderState, Boolean> POSED_FALLBACK_STATES = new WeakHashMap<>();
	/**
	 * Players keyed by entity id. trySubmit consults this map when the level lookup finds no
	 * entity for the state id.
	 */
	private static final Map<Integer, AbstractClientPlayer> DETACHED = new HashMap<>();
	/**
	 * Captured in onAddLayers. Until that event has fired, trySubmit and the prepare methods
	 * return false, and getOrCreatePreviewRenderer returns null.
	 */
	private static EntityRendererProvider.Context rendererContext;
	/**
	 * When the client level differs from this value, every cache is cleared before new renderers
	 * are created.
	 */
	private static Level cachedLevel;

	private HumanoidPlayerRenderer() {
	}

	/**
	 * Mod-bus listeners handle pipelines, layers and render-state modifiers. Game-bus listeners
	 * handle logout, clone, entity removal and resource reload, each of which clears or trims the
	 * caches.
	 */
	public static void register(IEventBus modBus) {
		FaceMeshResources.register(modBus);
		modBus.addListener(LostSoulLook::registerPipelines);
		modBus.addListener(HumanoidPlayerRenderer::onAddLayers);
		modBus.addListener(HumanoidPlayerRenderer::onRegisterRenderStateModifiers);
		FirstPersonHumanoidRenderer.register();
		HumanoidFirstPersonArm.register();
		BleachClothClient.register(modBus);
		NeoForge.EVENT_BUS.addListener(HumanoidPlayerRenderer::onLogout);
		NeoForge.EVENT_BUS.addListener(HumanoidPlayerRenderer::onClone);
		NeoForge.EVENT_BUS.addListener(HumanoidPlayerRenderer::onEntityLeaveLevel);
		NeoForge.EVENT_BUS.addListener(HumanoidPlayerRenderer::onResourcesReloaded);
	}

	/**
	 * The context is kept for building renderers later. Each skin's vanilla renderer gets the
	 * wardrobe compatibility layer, and if a skin has no renderer it is skipped.
	 */
	private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
		rendererContext = event.getContext();
		for (PlayerModelType skin : event.getSkins()) {
			AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
			if (renderer != null)
				renderer.addLayer(new HumanoidPlayerWardrobeCompatibilityLayer(renderer));
		}
		// Renderers built against the previous context are discarded, so the next frame creates
		// new ones from the context stored above.
		clearCachedRenderers();
	}

	private static void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
		event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
			@Override
			public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
				// Only client players receive the custom render data. Any other avatar keeps plain
				// vanilla data, so trySubmit later finds no eligibility or snapshot for it.
				if (!(avatar instanceof AbstractClientPlayer player)) return;
				// Pitch is stored first, so it records the value before AbilityFacingHold.apply
				// receives the state.
				state.setRenderData(LOOK_PITCH, state.xRot);
				AbilityFacingHold.apply(state, player.getId(), player.level().getGameTime() + state.partialTick);
				state.setRenderData(BLITZ_OFFSET, FlashstepBlitzPresentation.offset(player, state.partialTick));
				state.setRenderData(STEP_OFFSET, SmoothMovementClient.getVisualStepYOffset(player, state.partialTick));
				KatanaModelPose.beginExtraction(state);
				state.setRenderData(NORMAL_HUMANOID, HumanoidPlayerRenderSnapshot.isEligible(player));
				// An NPC puppet's held look takes priority over a fresh capture of the player's
				// current appearance.
				HumanoidPlayerRenderSnapshot held = HumanoidNpcPuppets.heldLook(player);
				state.setRenderData(APPEARANCE_SNAPSHOT, held != null ? held : HumanoidPlayerRenderSnapshot.capture(player));
			}
		});
	}

	/** Returns false for ineligible real players so vanilla can keep ownership. */
	public static boolean trySubmit(
			AvatarRenderState state,
			PoseStack poseStack,
			SubmitNodeCollector renderTasks,
			CameraRenderState cameraState,
			PlayerModel compatibilityModel
	) {
		// JOML's copy constructor detaches the stored matrix from the caller's stack, so later
		// pushes or pops there cannot change what cloth rendering reads.
		state.setRenderData(CLOTH_OBJECT_POSE, new Matrix4f(poseStack.last().pose()));
		// Ownership is reset on every call. A state reused across frames starts unowned and
		// unposed until this call proves otherwise.
		SUBMITTED_STATES.put(state, false);
		POSED_FALLBACK_STATES.remove(state);
		// First person never builds a state here. It only uses whatever prepareFirstPerson or
		// prepareFirstPersonWardrobe stored earlier in the frame.
		if (isFirstPerson(state)) {
			PreparedFirstPersonSubmission prepared =
					state.getRenderData(PREPARED_FIRST_PERSON);
			if (prepared == null) {
				// No prepared body: only evaluate the native pose and apply the
				// wardrobe's armour suppression.
				HumanoidPlayerRenderSnapshot snapshot = appearanceSnapshot(state);
				PreparedFirstPersonSubmission pose = state.getRenderData(PREPARED_FIRST_PERSON_POSE);
				// With neither a full body nor a pose prepared there is nothing to evaluate, so
				// vanilla draws unchanged.
				if (pose == null) return false;
				pose.renderer().evaluatePoseOnly(pose.geoState(), cameraState);
				markFallbackPose(state);
				if (shouldSubmitFallbackWardrobe(false, snapshot))
					applyArmorOverlapPolicy(snapshot, state);
				// Returning false lets vanilla draw the native first-person body; SUBMITTED_STATES
				// stays false and only the fallback pose is owned.
				return false;
			}
			// Armour is hidden only after a successful submit, and the appearance is taken from
			// the prepared GeckoLib state rather than the render state.
			boolean submitted = submitPreparedFirstPerson(state, prepared, poseStack, renderTasks, cameraState);
			if (submitted)
				applyArmorOverlapPolicy(prepared.geoState().getGeckolibData(HumanoidPlayerModel.APPEARANCE), state);
			return submitted;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// Without a context or a level no renderer can be built, so vanilla draws.
		if (rendererContext == null || minecraft.level == null) return false;
		if (cachedLevel != minecraft.level) {
			clearCachedRenderers();
			cachedLevel = minecraft.level;
		}
		// The entity id may point to an NPC puppet, which resolve maps to a player. A null result
		// falls back to the detached players, and anything that is not a client player goes to
		// vanilla.
		Entity entity = HumanoidNpcPuppets.resolve(minecraft.level.getEntity(state.id), state.id);
		if (entity == null) entity = DETACHED.get(state.id);
		if (!(entity instanceof AbstractClientPlayer player)) return false;
		HumanoidPlayerRenderSnapshot snapshot = snapshotOf(state, player);
		// Armour suppression runs before the eligibility check, so a wardrobe still hides
		// overlapping vanilla armour even when vanilla ends up drawing the body.
		if (shouldSubmitFallbackWardrobe(false, snapshot))
			applyArmorOverlapPolicy(snapshot, state);
		Boolean extracted = state.getRenderData(NORMAL_HUMANOID);
		boolean customBody = extracted != null
				? extracted
				: HumanoidPlayerRenderSnapshot.isEligible(player);
		// Example: an ineligible player who is a spectator, or whose wardrobe hides everything,
		// returns false with no pose evaluated. An ineligible player who is neither continues, and
		// only its pose is evaluated further down.
		if (!customBody && !canAnimateFallback(player.isSpectator(), snapshot.wardrobePolicy().hideAll())) return false;

		// Previews get their own renderer per preview id, so a GUI preview never shares animation
		// state with the player's world renderer.
		long previewId = state.getRenderDataOrDefault(PREVIEW_INSTANCE, 0L);
		HumanoidPlayerRenderInstance renderInstance = previewId == 0L
				? HumanoidPlayerRenderInstance.world(snapshot.playerId())
				: HumanoidPlayerRenderInstance.preview(snapshot.playerId(), previewId);
		// The idle flag counts only for previews, so a world state that carries the key is still
		// treated as live.
		boolean idlePreview = previewId != 0L && state.getRenderDataOrDefault(IDLE_PREVIEW, false);
		HumanoidPlayerGeoRenderer renderer =
				RENDERERS.computeIfAbsent(renderInstance, key -> new HumanoidPlayerGeoRenderer(rendererContext, key));
		IdentifierPair bodyResources = snapshot.female()
				? new IdentifierPair(HumanoidPlayerAssetCatalog.FEMALE_MODEL, HumanoidPlayerAssetCatalog.FEMALE_TEXTURE)
				: new IdentifierPair(HumanoidPlayerAssetCatalog.MALE_MODEL, HumanoidPlayerAssetCatalog.MALE_TEXTURE);
		// If either the model or the texture resource is missing, vanilla draws. The renderer
		// created just above stays cached.
		if (minecraft.getResourceManager().getResource(bodyResources.model()).isEmpty()
				|| minecraft.getResourceManager().getResource(bodyResources.texture()).isEmpty()) return false;
		try {
			// Idle previews pass their selection clip, phase and ticks. Every other state passes
			// an empty clip and zeros.
			HumanoidPlayerGeoRenderState geoState = renderer.createPlayerRenderState(
					player,
					snapshot,
					state.partialTick,
					idlePreview,
					idlePreview ? characterSelectionClip(state) : "",
					idlePreview ? characterSelectionSeconds(state) : 0.0,
					idlePreview ? state.getRenderDataOrDefault(SELECTION_TICKS, 0.0D) : 0.0D
			);
			normalizeSubmittedState(state, geoState);
			// The bow clip is recorded only when the locomotion clip is one of the Quincy bow
			// ready clips. Otherwise the keys are reset to "" and 0.0.
			boolean variantBowLocomotion = QuincyBowReadyClips.isClip(geoState.locomotionClip);
			state.setRenderData(BOW_LOCOMOTION_CLIP, variantBowLocomotion ? geoState.locomotionClip : "");
			state.setRenderData(BOW_LOCOMOTION_SECONDS, variantBowLocomotion ? geoState.locomotionSeconds : 0.0);
			// Example: a blend of 0.4 with a non-empty previous clip stores that clip, its seconds
			// and 0.4. A blend of 1.0 or an empty previous clip stores "", 0.0 and 1.0.
			boolean blending = geoState.locomotionBlend < 1.0F && !geoState.previousLocomotionClip.isEmpty();
			state.setRenderData(BOW_PREVIOUS_CLIP, blending ? geoState.previousLocomotionClip : "");
			state.setRenderData(BOW_PREVIOUS_SECONDS, blending ? geoState.previousLocomotionSeconds : 0.0);
			state.setRenderData(BOW_BLEND, blending ? geoState.locomotionBlend : 1.0F);
			// The preview colour applies only to previews. A stored 0 leaves the colour computed
			// from the player.
			int previewReiatsu = previewId == 0L ? 0
					: state.getRenderDataOrDefault(PREVIEW_REIATSU, 0);
			if (previewReiatsu != 0)
				geoState.cosmeticReiatsuColor = previewReiatsu;
			// normalizeIdlePreviewState zeroes the game time and the TICK data. The selection clip
			// is re-applied afterwards, and its ticks are restored only when a clip is set; for
			// example, 1.5 elapsed seconds were stored as 30 ticks.
			if (idlePreview) {
				HumanoidPlayerPoseBridge.prepareIdlePreview(renderInstance, state);
				normalizeIdlePreviewState(geoState);
				geoState.characterSelectionClip = characterSelectionClip(state);
				geoState.characterSelectionSeconds = characterSelectionSeconds(state);
				if (!geoState.characterSelectionClip.isEmpty()) {
					geoState.animationGameTime = state.getRenderDataOrDefault(SELECTION_TICKS, 0.0D);
					geoState.addGeckolibData(DataTickets.TICK, geoState.animationGameTime);
				}
			} else {
				// Live states take their action pose from the compatibility model through the pose
				// bridge.
				prepareActionPose(renderInstance, compatibilityModel, state, geoState);
			}
			// Fallback path: the pose is evaluated and the state is marked, so ownsAnimationPose
			// reports true, but false is returned so vanilla draws the mesh.
			if (!customBody) {
				renderer.evaluatePoseOnly(geoState, cameraState);
				markFallbackPose(state);
				return false;
			}
			// A fresh stack that starts from the caller's current pose keeps whatever the renderer
			// pushes off the caller's stack.
			PoseStack isolatedPoseStack = new PoseStack();
			isolatedPoseStack.last().set(poseStack.last());
			renderer.submit(geoState, isolatedPoseStack, renderTasks, cameraState);
			// Suppression runs again after submission with the same snapshot. It only empties
			// fields, so repeating it leaves the state as the first pass did.
			applyArmorOverlapPolicy(snapshot, state);
			SUBMITTED_STATES.put(state, true);
			return true;
		} catch (RuntimeException exception) {
			RENDERERS.remove(renderInstance);
			HumanoidPlayerPoseBridge.remove(renderInstance);
			WeaponSheathePose.remove(renderInstance);
			BleachClothClient.clear(renderInstance);
			SUBMITTED_STATES.put(state, false);
			BleachcraftMod.LOGGER.error("Falling back to vanilla player rendering for {}", snapshot.playerId(), exception);
			return false;
		}
	}

	/**
	 * True only after a successful custom submission of this exact state object. Unknown states
	 * read false.
	 */
	public static boolean ownsPose(AvatarRenderState state) {
		return SUBMITTED_STATES.getOrDefault(state, false);
	}

	/**
	 * Chooses the same key trySubmit would use, and gives first person its own key, which
	 * trySubmit never creates itself.
	 */
	static HumanoidPlayerRenderInstance renderInstance(
			AvatarRenderState state,
			HumanoidPlayerRenderSnapshot snapshot) {
		if (isFirstPerson(state)) {
			return HumanoidPlayerRenderInstance.firstPerson(snapshot.playerId());
		}
		long preview = state.getRenderDataOrDefault(PREVIEW_INSTANCE, 0L);
		return preview == 0L
				? HumanoidPlayerRenderInstance.world(snapshot.playerId())
				: HumanoidPlayerRenderInstance.preview(snapshot.playerId(), preview);
	}

	/**
	 * Returns a copy, so callers may change it freely. The result is null when trySubmit never ran
	 * for the state.
	 */
	static Matrix4f clothObjectPose(AvatarRenderState state) {
		Matrix4f matrix = state.getRenderData(CLOTH_OBJECT_POSE);
		return matrix == null ? null : new Matrix4f(matrix);
	}

	public static boolean ownsAnimationPose(AvatarRenderState state) {
		return ownsPose(state) || POSED_FALLBACK_STATES.getOrDefault(state, false);
	}

	static void markFallbackPose(AvatarRenderState state) {
		POSED_FALLBACK_STATES.put(state, true);
	}

	/**
	 * Example: a spectator, or a player whose wardrobe policy hides everything, gets false, so no
	 * fallback pose is evaluated for it.
	 */
	static boolean canAnimateFallback(boolean spectator, boolean nonHumanoid) {
		return !spectator && !nonHumanoid;
	}

	/**
	 * The last argument is true when flight owns the pose or an enhanced movement mode other than
	 * NONE is active for the current movement state.
	 */
	private static void prepareActionPose(
			HumanoidPlayerRenderInstance instance,
			PlayerModel model,
			AvatarRenderState owner,
			HumanoidPlayerGeoRenderState animation
	) {
		HumanoidPlayerPoseBridge.prepareCurrentFrame(
				instance,
				model,
				owner,
				animation.weaponInput(),
				PlayerFlightLocomotion.ownsPose(animation) || DefaultHumanoidLocomotion
						.enhancedMovementMode(animation.locomotionInput().movementState())
						!= DefaultHumanoidLocomotion.Mode.NONE
		);
	}

	/** Prepares the first-person GeckoLib body state for a later submission. */
	static boolean prepareFirstPerson(
			AbstractClientPlayer player,
			AvatarRenderState state,
			PlayerModel compatibilityModel
	) {
		// A missing argument, or a state not marked as first person, returns false without
		// touching any cache.
		if (player == null || state == null || compatibilityModel == null || !isFirstPerson(state)) return false;
		Minecraft minecraft = Minecraft.getInstance();
		if (rendererContext == null || minecraft.level == null) return false;
		if (cachedLevel != minecraft.level) {
			clearCachedRenderers();
			cachedLevel = minecraft.level;
		}
		HumanoidPlayerRenderSnapshot snapshot = snapshotOf(state, player);
		HumanoidPlayerRenderInstance renderInstance =
				HumanoidPlayerRenderInstance.firstPerson(snapshot.playerId());
		HumanoidPlayerGeoRenderer renderer = RENDERERS.computeIfAbsent(renderInstance,
				key -> new HumanoidPlayerGeoRenderer(rendererContext, key));
		IdentifierPair bodyResources = snapshot.female()
				? new IdentifierPair(HumanoidPlayerAssetCatalog.FEMALE_MODEL, HumanoidPlayerAssetCatalog.FEMALE_TEXTURE)
				: new IdentifierPair(HumanoidPlayerAssetCatalog.MALE_MODEL, HumanoidPlayerAssetCatalog.MALE_TEXTURE);
		// Unlike the world path, missing assets also remove the renderer, so none stays cached for
		// a body that cannot be drawn.
		if (minecraft.getResourceManager().getResource(bodyResources.model()).isEmpty()
				|| minecraft.getResourceManager().getResource(bodyResources.texture()).isEmpty()) {
			RENDERERS.remove(renderInstance);
			return false;
		}
		try {
			// The short overload is used because first person never carries preview or selection
			// data.
			HumanoidPlayerGeoRenderState geoState =
					renderer.createPlayerRenderState(player, snapshot, state.partialTick);
			normalizeSubmittedState(state, geoState);
			prepareActionPose(renderInstance, compatibilityModel, state, geoState);
			// The first-person flag is set after the action pose is prepared, on the state that is
			// stored for trySubmit.
			geoState.setFirstPerson(true);
			state.setRenderData(PREPARED_FIRST_PERSON,
					new PreparedFirstPersonSubmission(
							snapshot.playerId(), renderInstance, renderer, geoState
					));
			return true;
		} catch (RuntimeException exception) {
			RENDERERS.remove(renderInstance);
			HumanoidPlayerPoseBridge.remove(renderInstance);
			BleachClothClient.clear(renderInstance);
			throw exception;
		}
	}

	/**
	 * Prepares a first-person pose for the wardrobe only, leaving the native
	 * arms to vanilla.
	 */
	static boolean prepareFirstPersonWardrobe(
			AbstractClientPlayer player,
			AvatarRenderState state,
			PlayerModel compatibilityModel
	) {
		// The level check here compares against the player's own level rather than the client's
		// current level. There is no resource check and no catch, so build failures reach the
		// caller.
		if (player == null || state == null || !isFirstPerson(state) || rendererContext == null) return false;
		if (cachedLevel != player.level()) {
			clearCachedRenderers();
			cachedLevel = player.level();
		}
		HumanoidPlayerRenderSnapshot snapshot = snapshotOf(state, player);
		// Returns false when no visible wearable draws bones in first person, leaving the stored
		// pose key untouched.
		if (!shouldSubmitFirstPersonWardrobe(snapshot)) return false;
		HumanoidPlayerRenderInstance instance =
				HumanoidPlayerRenderInstance.firstPerson(snapshot.playerId());
		HumanoidPlayerGeoRenderer renderer = RENDERERS.computeIfAbsent(instance,
				key -> new HumanoidPlayerGeoRenderer(rendererContext, key));
		HumanoidPlayerGeoRenderState animation =
				renderer.createPlayerRenderState(player, snapshot, state.partialTick);
		normalizeSubmittedState(state, animation);
		prepareActionPose(instance, compatibilityModel, state, animation);
		animation.setFirstPerson(true);
		// Stored for the later submission rather than rendered here.
		state.setRenderData(PREPARED_FIRST_PERSON_POSE,
				new PreparedFirstPersonSubmission(
						snapshot.playerId(), instance, renderer, animation));
		// The snapshot used here is stored back, so the later trySubmit fallback reads the same
		// appearance through appearanceSnapshot.
		state.setRenderData(APPEARANCE_SNAPSHOT, snapshot);
		state.setRenderData(PREPARED_FIRST_PERSON_WARDROBE, true);
		return true;
	}

	/**
	 * True once either prepare method has stored its result for this state.
	 */
	static boolean hasPreparedFirstPersonSubmission(AvatarRenderState state) {
		return state != null && (state.getRenderData(PREPARED_FIRST_PERSON) != null
				|| state.getRenderDataOrDefault(PREPARED_FIRST_PERSON_WARDROBE, false));
	}

	/**
	 * On failure the first-person caches are dropped, the state is marked unowned and false is
	 * returned, so the caller's trySubmit also returns false.
	 */
	private static boolean submitPreparedFirstPerson(
			AvatarRenderState ownerState,
			PreparedFirstPersonSubmission prepared,
			PoseStack poseStack,
			SubmitNodeCollector renderTasks,
			CameraRenderState cameraState
	) {
		try {
			PoseStack isolatedPoseStack = new PoseStack();
			isolatedPoseStack.last().set(poseStack.last());
			prepared.renderer().submit(
					prepared.geoState(),
					isolatedPoseStack,
					renderTasks,
					cameraState
			);
			SUBMITTED_STATES.put(ownerState, true);
			return true;
		} catch (RuntimeException exception) {
			RENDERERS.remove(prepared.renderInstance());
			HumanoidPlayerPoseBridge.remove(prepared.renderInstance());
			BleachClothClient.clear(prepared.renderInstance());
			SUBMITTED_STATES.put(ownerState, false);
			BleachcraftMod.LOGGER.error("Falling back to vanilla first-person rendering for {}",
					prepared.playerId(), exception);
			return false;
		}
	}

	/** Marks a renderer-neutral extracted state for an isolated GeckoLib owner. */
	public static void markPreview(AvatarRenderState state, long previewId) {
		if (state == null) return;
		// Every preview key is reset, so a state marked again carries no clip, colour or wings
		// from an earlier marking.
		state.setRenderData(PREVIEW_INSTANCE, previewId == 0L ? 1L : previewId);
		state.setRenderData(IDLE_PREVIEW, false);
		state.setRenderData(SELECTION_CLIP, "");
		state.setRenderData(SELECTION_SECONDS, 0.0D);
		state.setRenderData(SELECTION_TICKS, 0.0D);
		state.setRenderData(PREVIEW_REIATSU, 0);
		state.setRenderData(PREVIEW_VOLLSTANDIG, false);
		HollowFormPlayerRenderer.fitPreview(state);
	}

	/** Requests the Vollstandig wings on a preview. */
	public static void showVollstandigWings(AvatarRenderState state) {
		if (state != null)
			state.setRenderData(PREVIEW_VOLLSTANDIG, true);
	}

	/** Sets an opaque RGB reiatsu colour for a preview. */
	public static void setPreviewReiatsuColor(AvatarRenderState state, int rgb) {
		// Only the low 24 bits of the input are kept and full alpha is added. Example: 0x7F123456
		// becomes 0xFF123456.
		if (state != null)
			state.setRenderData(PREVIEW_REIATSU, 0xFF000000 | (rgb & 0xFFFFFF));
	}

	/** Marks a preview as idle and clears its live animation state. */
	public static void markIdlePreview(AvatarRenderState state, long previewId) {
		if (state == null) return;
		// markPreview runs first and resets the idle flag, so the flag is set again afterwards.
		markPreview(state, previewId);
		state.setRenderData(IDLE_PREVIEW, true);
		neutralizeIdlePreviewState(state);
	}

	/** Marks an idle preview that plays a character-selection clip, keeping its reiatsu colour. */
	public static void markCharacterSelectionPreview(
			AvatarRenderState state,
			long previewId,
			String clip,
			double elapsedSeconds
	) {
		// Read before markIdlePreview resets the colour to 0, then written back, so a colour set
		// earlier survives the re-mark.
		int reiatsu = state.getRenderDataOrDefault(PREVIEW_REIATSU, 0);
		markIdlePreview(state, previewId);
		state.setRenderData(PREVIEW_REIATSU, reiatsu);
		// Clips that CharacterSelectionAnimation does not know are stored as "", which turns clip
		// playback off.
		state.setRenderData(SELECTION_CLIP,
				CharacterSelectionAnimation.contains(clip) ? clip : "");
		state.setRenderData(SELECTION_SECONDS,
				CharacterSelectionAnimation.phase(elapsedSeconds));
		// Seconds become ticks at 20 per second. Example: 2.0 gives 40.0; negative values clamp to
		// 0, and NaN or infinite values give 0.
		state.setRenderData(SELECTION_TICKS, Double.isFinite(elapsedSeconds)
				? Math.max(0.0D, elapsedSeconds) * 20.0D : 0.0D);
	}

	public static String bowLocomotionClip(AvatarRenderState state) {
		return state == null ? "" : state.getRenderDataOrDefault(BOW_LOCOMOTION_CLIP, "");
	}

	public static String bowPreviousClip(AvatarRenderState state) {
		return state == null ? "" : state.getRenderDataOrDefault(BOW_PREVIOUS_CLIP, "");
	}

	public static double bowPreviousSeconds(AvatarRenderState state) {
		return state == null ? 0.0D : state.getRenderDataOrDefault(BOW_PREVIOUS_SECONDS, 0.0D);
	}

	public static float bowBlend(AvatarRenderState state) {
		return state == null ? 1.0F : state.getRenderDataOrDefault(BOW_BLEND, 1.0F);
	}

	public static double bowLocomotionSeconds(AvatarRenderState state) {
		return state == null ? 0.0D : state.getRenderDataOrDefault(BOW_LOCOMOTION_SECONDS, 0.0D);
	}

	/**
	 * Non-preview states always read "" here, even if a selection clip key was written to them.
	 */
	public static String characterSelectionClip(AvatarRenderState state) {
		return isPreview(state) ? state.getRenderDataOrDefault(SELECTION_CLIP, "") : "";
	}

	public static double characterSelectionSeconds(AvatarRenderState state) {
		return isPreview(state)
				? state.getRenderDataOrDefault(SELECTION_SECONDS, 0.0D)
				: 0.0D;
	}

	/** Turns a preview body to {@code bodyRot} with a neutral head. */
	public static void orientPreview(AvatarRenderState state, float bodyRot) {
		if (state == null) return;
		// The body turns to the given angle while head yaw and pitch are zeroed, so the head faces
		// straight along the body.
		state.bodyRot = bodyRot;
		state.yRot = 0.0F;
		state.xRot = 0.0F;
	}

	/**
	 * Only the per-frame submission flags are reset. The prepared-submission keys are left
	 * untouched.
	 */
	public static void markFirstPerson(AvatarRenderState state) {
		if (state == null) return;
		state.setRenderData(FIRST_PERSON, true);
		state.setRenderData(COMPATIBILITY_LAYERS_SUBMITTED, false);
		state.setRenderData(WARDROBE_SUBMITTED, false);
		state.setRenderData(PREPARED_FIRST_PERSON_WARDROBE, false);
		state.setRenderData(FIRST_PERSON_SUBMISSION_FAILED, false);
	}

	public static boolean isFirstPerson(AvatarRenderState state) {
		return state != null && state.getRenderDataOrDefault(FIRST_PERSON, false);
	}

	public static boolean isPreview(AvatarRenderState state) {
		return state != null
				&& state.getRenderDataOrDefault(PREVIEW_INSTANCE, 0L) != 0L;
	}

	public static double visualStepOffset(AvatarRenderState state) {
		// First-person and preview states never get the step offset, so the camera body and GUI
		// previews do not bob.
		return state == null || isFirstPerson(state) || isPreview(state)
				? 0.0D
				: state.getRenderDataOrDefault(STEP_OFFSET, 0.0D);
	}

	private static final ContextKey<net.minecraft.world.phys.Vec3> BLITZ_OFFSET =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "flashstep_blitz_offset"));

	/** Flashstep blitz offset for non-preview rendering. */
	public static net.minecraft.world.phys.Vec3 visualBlitzOffset(AvatarRenderState state) {
		// Previews always get Vec3.ZERO, whatever value is stored.
		return state == null || isPreview(state)
				? net.minecraft.world.phys.Vec3.ZERO
				: state.getRenderDataOrDefault(BLITZ_OFFSET,
						net.minecraft.world.phys.Vec3.ZERO);
	}

	/** Runs {@code submit} with the step and blitz offsets temporarily zeroed. */
	public static void submitWithoutStepOffset(AvatarRenderState state, Runnable submit) {
		// Both offsets are saved and restored in a finally block, so they come back even if the
		// submit throws.
		double offset = state.getRenderDataOrDefault(STEP_OFFSET, 0.0D);
		net.minecraft.world.phys.Vec3 blitz = state.getRenderDataOrDefault(BLITZ_OFFSET,
				net.minecraft.world.phys.Vec3.ZERO);
		state.setRenderData(BLITZ_OFFSET, net.minecraft.world.phys.Vec3.ZERO);
		state.setRenderData(STEP_OFFSET, 0.0D);
		try {
			submit.run();
		} finally {
			state.setRenderData(STEP_OFFSET, offset);
			state.setRenderData(BLITZ_OFFSET, blitz);
		}
	}

	public static void markFirstPersonSubmissionFailed(AvatarRenderState state) {
		// Only first-person states can be flagged. Other states ignore the call.
		if (state != null && isFirstPerson(state))
			state.setRenderData(FIRST_PERSON_SUBMISSION_FAILED, true);
	}

	public static boolean firstPersonSubmissionFailed(AvatarRenderState state) {
		return state != null
				&& state.getRenderDataOrDefault(FIRST_PERSON_SUBMISSION_FAILED, false);
	}

	private static HumanoidPlayerRenderSnapshot snapshotOf(
			AvatarRenderState state,
			AbstractClientPlayer player
	) {
		// A stored snapshot wins, so every step of one frame sees the same appearance. Capturing
		// is the fallback when extraction did not run.
		HumanoidPlayerRenderSnapshot stored = state.getRenderData(APPEARANCE_SNAPSHOT);
		return stored != null
				? stored
				: HumanoidPlayerRenderSnapshot.capture(player);
	}

	static HumanoidPlayerRenderSnapshot appearanceSnapshot(AvatarRenderState state) {
		return state == null ? null : state.getRenderData(APPEARANCE_SNAPSHOT);
	}

	/** True when vanilla owns this skeleton but BleachCraft must own its wardrobe. */
	static boolean shouldSubmitFallbackWardrobe(
			boolean customBodySubmitted,
			HumanoidPlayerRenderSnapshot snapshot
	) {
		// Example: after a custom body was submitted, this returns false. When vanilla owns the
		// body and the snapshot has a renderable wardrobe, it returns true.
		return !customBodySubmitted && snapshot != null && snapshot.hasRenderableWardrobe();
	}

	/** True when any visible resolved wearable has bones drawn in first person. */
	static boolean shouldSubmitFirstPersonWardrobe(HumanoidPlayerRenderSnapshot snapshot) {
		// Each visible wearable is resolved in turn, and one whose resolution throws is skipped.
		// The bone mask is taken against all visible wearables, and the first mask drawn in first
		// person returns true.
		if (snapshot == null || !snapshot.hasRenderableWardrobe()) return false;
		List<HumanoidPlayerRenderSnapshot.WearableState> visible =
				snapshot.renderableWearables();
		for (HumanoidPlayerRenderSnapshot.WearableState wearable : visible) {
			BleachWearableAssetCatalog.ResolvedAsset asset;
			try {
				asset = BleachWearableAssetCatalog.resolve(
						wearable.id(), snapshot.female(), wearable.damageStage());
			} catch (RuntimeException exception) {
				continue;
			}
			BleachWearableAssetCatalog.BoneMask mask =
					BleachWearableAssetCatalog.effectiveMask(asset, visible);
			if (asset != null && HumanoidPlayerWardrobeLayer.maskRendersInFirstPerson(mask))
				return true;
		}
		return false;
	}

	/** Whether a resolved wearable hides vanilla armour in this slot. */
	static boolean shouldSuppressArmor(
			HumanoidPlayerRenderSnapshot snapshot,
			EquipmentSlot equipmentSlot
	) {
		// A wearable suppresses armour only if its asset actually resolves, so an unresolvable
		// wearable never hides vanilla armour.
		return snapshot != null && snapshot.suppressesArmor(
				equipmentSlot, wearable -> hasResolvedAsset(snapshot, wearable));
	}

	private static boolean hasResolvedAsset(
			HumanoidPlayerRenderSnapshot snapshot,
			HumanoidPlayerRenderSnapshot.WearableState wearable
	) {
		// A resolution failure counts as no asset instead of propagating.
		try {
			return BleachWearableAssetCatalog.resolve(
					wearable.id(), snapshot.female(), wearable.damageStage()) != null;
		} catch (RuntimeException exception) {
			return false;
		}
	}

	static void markWardrobeSubmitted(AvatarRenderState state) {
		if (state != null)
			state.setRenderData(WARDROBE_SUBMITTED, true);
	}

	static boolean wardrobeSubmitted(AvatarRenderState state) {
		return state != null && state.getRenderDataOrDefault(WARDROBE_SUBMITTED, false);
	}

	/** Only marked when this renderer owns the pose or has submitted the wardrobe. */
	public static void markCompatibilityLayersSubmitted(AvatarRenderState state) {
		// Set only for first-person states that this class owns or whose wardrobe was submitted.
		// Otherwise the flag stays false.
		if (state != null && isFirstPerson(state)
				&& (ownsPose(state) || wardrobeSubmitted(state)))
			state.setRenderData(COMPATIBILITY_LAYERS_SUBMITTED, true);
	}

	public static boolean compatibilityLayersSubmitted(AvatarRenderState state) {
		return state != null && state.getRenderDataOrDefault(COMPATIBILITY_LAYERS_SUBMITTED, false);
	}

	/** Copies facing and display state from the vanilla state into the GeckoLib state. */
	static void normalizeSubmittedState(AvatarRenderState ownerState, HumanoidPlayerGeoRenderState geoState) {
		if (ownerState == null || geoState == null) return;
		// Hollow marks and resurrección outfit data move first, before the facing fields are
		// copied. The upside-down flag is dropped whenever SubmarineRiderPose.mounted reports
		// true.
		HollowMarksLayer.transfer(ownerState, geoState);
		ResurreccionOutfitLayer.transfer(ownerState, geoState);
		geoState.isUpsideDown = !SubmarineRiderPose.mounted(geoState) && ownerState.isUpsideDown;
		geoState.showRightPants = ownerState.showRightPants;
		geoState.showLeftPants = ownerState.showLeftPants;
		geoState.bedOrientation = ownerState.bedOrientation;
		geoState.vollstandigPreview = isPreview(ownerState)
				&& ownerState.getRenderDataOrDefault(PREVIEW_VOLLSTANDIG, false);
		// Previews lose all flight data. Live states share the katana yaw, and when flight owns
		// the pose the vanilla state is turned to the flight yaw, so both states agree.
		if (isPreview(ownerState)) {
			clearPreviewFlight(geoState);
		} else {
			KatanaModelPose.shareModelYaw(ownerState, geoState);
			if (PlayerFlightLocomotion.ownsPose(geoState)) {
				ownerState.bodyRot = geoState.flightInput.bodyYaw();
				ownerState.yRot = geoState.yRot;
			}
		}
		// Body yaw is copied after the flight adjustment, so the GeckoLib state sees the final
		// value.
		geoState.bodyRot = ownerState.bodyRot;
		PlayerFlightLocomotion.Input flight = geoState.flightInput;
		// Active flight input is rebuilt with the final body yaw, keeping its dx, dz and game
		// time.
		if (flight.active()) {
			geoState.flightInput = new PlayerFlightLocomotion.Input(
					true, flight.dx(), flight.dz(), ownerState.bodyRot, flight.gameTime()
			);
		}
		geoState.yRot = ownerState.yRot;
		geoState.xRot = ownerState.xRot;
		// Previews use the current pitch. Live states use the pitch recorded at extraction.
		geoState.lookPitch = isPreview(ownerState)
				? ownerState.xRot
				: ownerState.getRenderDataOrDefault(LOOK_PITCH, ownerState.xRot);
		// GeckoLib data tickets mirror the same body yaw, yaw and pitch for animation controllers.
		geoState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, ownerState.bodyRot);
		geoState.addGeckolibData(DataTickets.ENTITY_YAW, ownerState.yRot);
		geoState.addGeckolibData(DataTickets.ENTITY_PITCH, ownerState.xRot);
		geoState.outlineColor = ownerState.outlineColor;
		geoState.displayFireAnimation = ownerState.displayFireAnimation;
		// Cloth motion is rebuilt only when it already exists, using the final position, yaw and
		// scale. The last value is 2 for a female appearance and 1 otherwise.
		if (geoState.clothMotion != null) {
			HumanoidPlayerRenderSnapshot appearance =
					geoState.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
			geoState.clothMotion = new BleachClothClient.Motion(
					geoState.x, geoState.y, geoState.z,
					geoState.bodyRot, geoState.scale,
					appearance != null && appearance.female() ? 2L : 1L);
		}
	}

	static void applyArmorOverlapPolicy(
			HumanoidPlayerRenderSnapshot snapshot,
			AvatarRenderState state) {
		// A null snapshot or state leaves everything as it is. The head slot clears the worn item,
		// head-held items and skull profile as well; the other slots only empty their equipment
		// stack.
		if (snapshot == null || state == null) return;
		if (shouldSuppressArmor(snapshot, EquipmentSlot.HEAD)) {
			state.headEquipment = ItemStack.EMPTY;
			state.headItem.clear();
			state.heldOnHead.clear();
			state.wornHeadType = null;
			state.wornHeadProfile = null;
		}
		if (shouldSuppressArmor(snapshot, EquipmentSlot.CHEST))
			state.chestEquipment = ItemStack.EMPTY;
		if (shouldSuppressArmor(snapshot, EquipmentSlot.LEGS))
			state.legsEquipment = ItemStack.EMPTY;
		if (shouldSuppressArmor(snapshot, EquipmentSlot.FEET))
			state.feetEquipment = ItemStack.EMPTY;
	}

	/** Whether this state intentionally owns a timeless GUI preview pose. */
	static boolean isIdlePreview(AvatarRenderState state) {
		return state != null && state.getRenderDataOrDefault(IDLE_PREVIEW, false);
	}

	/** Removes stale gameplay state that would otherwise leak into a GUI preview. */
	static void normalizeIdlePreviewState(HumanoidPlayerGeoRenderState state) {
		if (state == null) return;
		// The vanilla-side fields are neutralized first, then the GeckoLib-only flight,
		// locomotion, weapon, bow and katana state is reset.
		neutralizeIdlePreviewState(state);
		// Flight geometry from the live player must not reach the preview body.
		clearPreviewFlight(state);
		state.setLocomotionInput(DefaultHumanoidLocomotion.Input.IDLE);
		state.setWeaponInput(HumanoidWeaponAnimations.Input.IDLE);
		state.animationGameTime = 0.0D;
		state.bowFrame = SpiritBowDrawAnimation.Frame.NONE;
		state.katanaModelPose = KatanaModelPose.NONE;
		// TICK and PARTIAL_TICK are pinned to zero, so GeckoLib animations render a timeless
		// frame.
		state.addGeckolibData(DataTickets.TICK, 0.0D);
		state.addGeckolibData(DataTickets.PARTIAL_TICK, 0.0F);
	}

	private static void clearPreviewFlight(HumanoidPlayerGeoRenderState state) {
		// A geometry scale of 1.0 is kept with the null geometry, so no leftover scale applies.
		state.flightInput = PlayerFlightLocomotion.Input.NONE;
		state.flightGeometry = null;
		state.flightGeometryScale = 1.0F;
	}

	/** Clears live AvatarRenderState animation/weapon controls before submission. */
	private static void neutralizeIdlePreviewState(AvatarRenderState state) {
		// Keep body rotation, scale, outline and player visibility untouched.
		state.walkAnimationPos = 0.0F;
		state.walkAnimationSpeed = 0.0F;
		state.speedValue = 1.0F;
		state.swimAmount = 0.0F;
		state.isCrouching = false;
		state.isPassenger = false;
		state.isFallFlying = false;
		state.isVisuallySwimming = false;
		state.isInWater = false;
		state.isAutoSpinAttack = false;
		state.fallFlyingTimeInTicks = 0.0F;
		state.shouldApplyFlyingYRot = false;
		state.flyingYRot = 0.0F;
		state.elytraRotX = 0.0F;
		state.elytraRotY = 0.0F;
		state.elytraRotZ = 0.0F;
		state.deathTime = 0.0F;
		state.attackTime = 0.0F;
		state.isUsingItem = false;
		state.ticksUsingItem = 0.0F;
		// Both arms are set to EMPTY and the pose to STANDING, so vanilla posing of the preview
		// shows no held-item or crouch pose.
		state.rightArmPose = HumanoidModel.ArmPose.EMPTY;
		state.leftArmPose = HumanoidModel.ArmPose.EMPTY;
		state.pose = Pose.STANDING;
		state.displayFireAnimation = false;
	}

	/** Removes the private GeckoLib owner for an open/closed preview screen. */
	public static void clearPreview(UUID playerId, long previewId) {
		// The preview id 0 maps to 1 here exactly as in markPreview, so clearing with 0 removes
		// the key that marking with 0 created.
		if (playerId == null) return;
		HumanoidPlayerRenderInstance renderInstance =
				HumanoidPlayerRenderInstance.preview(playerId,
						previewId == 0L ? 1L : previewId);
		RENDERERS.remove(renderInstance);
		HumanoidPlayerPoseBridge.remove(renderInstance);
		WeaponSheathePose.remove(renderInstance);
		BleachClothClient.clear(renderInstance);
	}

	/** Drops the world renderer and pose caches of an NPC puppet that is gone. */
	public static void forgetPuppet(UUID puppetId) {
		if (puppetId == null) return;
		// Only the puppet's world instance is removed. Preview and first-person instances keyed by
		// the same id are left alone.
		HumanoidPlayerRenderInstance renderInstance = HumanoidPlayerRenderInstance.world(puppetId);
		RENDERERS.remove(renderInstance);
		HumanoidPlayerPoseBridge.remove(renderInstance);
		WeaponSheathePose.remove(renderInstance);
		BleachClothClient.clear(renderInstance);
	}

	/**
	 * The first-person caches and this state's ownership flags are cleared independently, so
	 * either argument may be null.
	 */
	static void clearFirstPerson(UUID playerId, AvatarRenderState state) {
		if (playerId != null) {
			HumanoidPlayerRenderInstance renderInstance =
					HumanoidPlayerRenderInstance.firstPerson(playerId);
			RENDERERS.remove(renderInstance);
			HumanoidPlayerPoseBridge.remove(renderInstance);
			WeaponSheathePose.remove(renderInstance);
			BleachClothClient.clear(renderInstance);
		}
		if (state != null) {
			SUBMITTED_STATES.remove(state);
			POSED_FALLBACK_STATES.remove(state);
		}
	}

	/**
	 * Every cache is emptied together. It runs on level change, layer rebuild, resource reload and
	 * logout, so renderers never outlive the context or level they were built for.
	 */
	public static void clearCachedRenderers() {
		FemaleClothBodyBoxes.clearCache();
		HairPhysics.clearCache();
		GarmentPhysics.clearCache();
		KatanaModelPose.clear();
		QuincyBowItemAttachmentPose.clear();
		SpiritBowDrawAnimation.clear();
		WeaponSheathePose.clear();
		HumanoidGuardPose.clear();
		HumanoidAbilityLayer.clear();
		KendoSealPose.clear();
		BleachClothClient.clear();
		RENDERERS.clear();
		SUBMITTED_STATES.clear();
		POSED_FALLBACK_STATES.clear();
		HumanoidWeaponAnimations.clear();
		HumanoidPlayerPoseBridge.clear();
		HumanoidPlayerWardrobeCompatibilityLayer.reset();
	}

	/**
	 * Returns null before AddLayers has fired. The preview id is used as given, without mapping 0
	 * to 1.
	 */
	static HumanoidPlayerGeoRenderer getOrCreatePreviewRenderer(UUID playerId, long previewId) {
		if (rendererContext == null) return null;
		HumanoidPlayerRenderInstance key =
				HumanoidPlayerRenderInstance.preview(playerId, previewId);
		return RENDERERS.computeIfAbsent(key,
				ignored -> new HumanoidPlayerGeoRenderer(rendererContext, key));
	}

	public static void addDetached(AbstractClientPlayer player) {
		// A second add with the same entity id replaces the earlier player.
		DETACHED.put(player.getId(), player);
	}

	public static void removeDetached(AbstractClientPlayer player) {
		// Players that were never detached are ignored, so their caches stay intact.
		if (DETACHED.remove(player.getId()) == null) return;
		HumanoidWeaponAnimations.clearEntity(player.getId());
		removePlayer(player.getUUID());
	}

	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Detached players and the cached level are dropped, so the next session starts with
		// nothing carried over.
		DETACHED.clear();
		clearCachedRenderers();
		FirstPersonHumanoidRenderer.clearSubmission();
		cachedLevel = null;
	}

	private static void onClone(ClientPlayerNetworkEvent.Clone event) {
		// Both the old and the new player instance lose their weapon animations and render caches,
		// so the respawned player starts fresh.
		HumanoidWeaponAnimations.clearEntity(event.getOldPlayer().getId());
		HumanoidWeaponAnimations.clearEntity(event.getNewPlayer().getId());
		removePlayer(event.getOldPlayer().getUUID());
		removePlayer(event.getNewPlayer().getUUID());
	}

	private static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
		// Events for the server-side level are ignored, since only client players have renderers
		// here.
		if (!event.getLevel().isClientSide()) return;
		if (event.getEntity() instanceof AbstractClientPlayer player) {
			HumanoidWeaponAnimations.clearEntity(player.getId());
			removePlayer(player.getUUID());
		}
	}

	private static void onResourcesReloaded(ClientResourceLoadFinishedEvent event) {
		// Renderers and the pending first-person submission are dropped, so models are rebuilt
		// from the reloaded resources.
		clearCachedRenderers();
		FirstPersonHumanoidRenderer.clearSubmission();
	}

	private static void removePlayer(UUID playerId) {
		BleachClothClient.clearPlayer(playerId);
		// Removes every instance of this player, whether world, preview or first person, together
		// with its cloth, pose, sheathe and weapon state.
		RENDERERS.keySet().removeIf(key -> key.playerId().equals(playerId));
		HumanoidPlayerPoseBridge.removePlayer(playerId);
		WeaponSheathePose.removePlayer(playerId);
		HumanoidWeaponAnimations.removePlayer(playerId);
	}

	private record IdentifierPair(Identifier model, Identifier texture) {
	}

	/**
	 * Carries everything trySubmit needs to submit or evaluate a first-person body prepared
	 * earlier in the frame.
	 */
	private record PreparedFirstPersonSubmission(
			UUID playerId,
			HumanoidPlayerRenderInstance renderInstance,
			HumanoidPlayerGeoRenderer renderer,
			HumanoidPlayerGeoRenderState geoState
	) {
	}
}
