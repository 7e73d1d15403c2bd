/*
 * Decides once per render state which gear dissolve applies to a player and where the model's
 * `biped` bone sits, then later queues a galaxy dissolve material for depth-tested reiatsu
 * rendering. `capture` stores a Root in the state's GeckoLib data and hooks the `biped` bone to
 * record its pose. `submit` reads that Root, resolves the centre, reach and glow, and hands off to
 * `submitFront`, which builds the material and queues the node. `begin` and `end` set and clear a
 * static state and camera, so `submitCurrent` can call `submit` without them being passed in.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.mcreator.bleachcraft.client.arrancar.ResurreccionReleaseClient;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingLook;
import net.mcreator.bleachcraft.client.deathdealing.HassheinOutfitClient;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuConsumerRole;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.zangetsu.ZangetsuBankaiOutfitClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gear dissolve: the root pose is captured once at the {@code biped} bone, and a galaxy material is
 * later submitted in the depth-tested reiatsu phase.
 */
final class HassheinGearDissolve {
	/**
	 * The ticket is per render state, and its presence makes `capture` return early, so each state
	 * is captured at most once.
	 */
	private static final DataTicket<Root> ROOT =
			DataTicket.create("bleachcraft_hasshein_gear_root", Root.class);
	private static final float BAND_GLOW = 0.75f;
	/**
	 * One descriptor is shared by every dissolve; the glow colour comes from the
	 * ReiatsuMaterialState built in `submitFront`.
	 */
	private static final ReiatsuShaderDescriptor DESCRIPTOR = new ReiatsuShaderDescriptor(
			ReiatsuShaderDescriptor.ColorSource.FIXED, ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY,
			true, false, true, 1f, 0f, 2.5f, 0f, ReiatsuShaderDescriptor.OutlineMode.INTERNAL,
			0.1f, ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY, 0xC9A8FF,
			ReiatsuConsumerRole.GENERIC);
	private static final float[] WHITE = {1f, 1f, 1f};
	/**
	 * Filled from layout data on the first `submit` and kept after that. The pixel values are
	 * scaled by 0.05859375, so the default (0, 13.5, -1.5) becomes (0, 0.791015625, -0.087890625).
	 */
	private static float[] formCentre;

	/**
	 * Only one state and camera are held at a time; `end` clears them.
	 */
	private static HumanoidPlayerGeoRenderState current;
	private static Vec3 currentCamera;

	private HassheinGearDissolve() {}

	static final class Root {
		/**
		 * Always non-negative, because `capture` builds a Root only from a form of 0 or more.
		 */
		final float form;
		/**
		 * Set only when the `biped` bone renders. It stays null if the model has no such bone, and
		 * then `submitFront` uses the state position instead.
		 */
		PoseStack.Pose pose;
		// Overrides for the Zangetsu and Resurrección dissolves; a null centre means Hasshein's
		// own constants apply.
		float[] centre;
		float reach;
		float[] glow;

		Root(float form) {
			this.form = form;
		}
	}

	private static float partial() {
		return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
	}

	/**
	 * A form of -2 forces the gear hidden, and any form of 0 or more keeps it shown. Other
	 * negative forms, and runtime failures of the lookup, fall back to `giftBallDeluxeActive`.
	 */
	static boolean hides(AbstractClientPlayer player, boolean giftBallDeluxeActive) {
		try {
			float g = HassheinOutfitClient.gearForm(player.getUUID(), partial());
			if (g == -2f) return true;
			if (g >= 0f) return false;
			return giftBallDeluxeActive;
		} catch (RuntimeException ignored) {
			return giftBallDeluxeActive;
		}
	}

	static void capture(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
	                    BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer,
	                    BakedGeoModel body) {
		HumanoidPlayerGeoRenderState state = pass.renderState();
		// This state was already captured.
		if (state.getGeckolibData(ROOT) != null)
			return;
		HumanoidPlayerRenderSnapshot snapshot = state.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
		UUID owner = snapshot == null ? null : snapshot.playerId();
		// Without an owner or an active shader no Root is stored, so `form` returns -1 and
		// `submit` returns false.
		if (owner == null || !ReiatsuShaderClient.isActive())
			return;
		float g = HassheinOutfitClient.gearForm(owner, partial());
		Root root; // the first active release wins: hasshein, then zangetsu, then resurrección
		if (g >= 0f) {
			root = new Root(g);
		} else {
			float z = ZangetsuBankaiOutfitClient.gearForm(owner, partial());
			float[] centre = ZangetsuBankaiOutfitClient.formCentre();
			// Zangetsu uses reach 1.05, and Resurrección replaces it with 1.1 along with its own
			// centre.
			float reach = 1.05f;
			if (z < 0f) {
				z = ResurreccionReleaseClient.outfitForm(owner, partial());
				centre = ResurreccionReleaseClient.formCentre();
				reach = 1.1f;
			}
			// No release is active, so no dissolve is set up.
			if (z < 0f) return;
			root = new Root(z);
			root.centre = centre;
			root.reach = reach;
			// Release dissolves glow in the owner's reiatsu colour.
			ClientLevel level = Minecraft.getInstance().level;
			root.glow = DeathdealingLook.reiatsu(
					DeathdealingLook.player(level, owner));
		}
		// The Root is stored before its pose exists. The bone callback fills the pose later,
		// during the bone pass.
		state.addGeckolibData(ROOT, root);
		// The pose is copied so it keeps the matrix as it stood at the `biped` bone, whatever the
		// stack does afterwards.
		body.getBone("biped").ifPresent(bone ->
				consumer.accept(bone, (renderPass, posed, tasks) ->
						root.pose = renderPass.poseStack().last().copy()));
	}

	/**
	 * -1 means no dissolve is set up for this state.
	 */
	static float form(HumanoidPlayerGeoRenderState state) {
		Root root = state.getGeckolibData(ROOT);
		return root == null ? -1f : root.form;
	}

	/** True when a submit task was queued. */
	static boolean submit(HumanoidPlayerGeoRenderState state, OrderedSubmitNodeCollector tasks,
	                      PoseStack stack, Identifier texture,
	                      SubmitNodeCollector.CustomGeometryRenderer geometry, Vec3 camera) {
		Root root = state.getGeckolibData(ROOT);
		if (root == null) return false;
		// Nothing is submitted while a colour-texture override is active.
		if (RenderSystem.outputColorTextureOverride != null)
			return false;
		if (formCentre == null) {
			float[] px = DeathdealingLayout.nums("HASSHEIN_LOOK", "form_centre_px", 0f, 13.5f, -1.5f);
			formCentre = new float[] {px[0] * 0.058593750f, px[1] * 0.058593750f, px[2] * 0.058593750f};
		}
		HumanoidPlayerRenderSnapshot snapshot = state.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
		net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
		Player player =
				snapshot == null ? null : DeathdealingLook.player(level, snapshot.playerId());
		float[] reiatsu = DeathdealingLook.reiatsu(player);
		// Hasshein's own constants unless the root carries release overrides.
		float[] centre = root.centre != null ? root.centre : formCentre;
		float reach = root.centre != null ? root.reach
				: DeathdealingLayout.num("HASSHEIN_LOOK", "form_reach", 1.7f);
		float[] glow = root.glow != null ? root.glow
				: DeathdealingLook.tinted("HASSHEIN_LOOK", "outline_glow", reiatsu);
		// The reach is passed negated. Both release roots carry the `zangetsu_gear_dissolve`
		// label.
		submitFront(state, root.pose, tasks, stack, texture, geometry, camera, root.form,
				centre, -reach, reiatsu, glow, root.centre != null
						? "zangetsu_gear_dissolve" : "hasshein_gear_dissolve");
		return true;
	}

	/**
	 * Submits the galaxy dissolve material. The origin is taken from the given pose when present,
	 * otherwise from the state position relative to the camera.
	 */
	static void submitFront(HumanoidPlayerGeoRenderState state, PoseStack.Pose expectedPose,
	                        OrderedSubmitNodeCollector tasks, PoseStack stack, Identifier texture,
	                        SubmitNodeCollector.CustomGeometryRenderer geometry, Vec3 camera,
	                        float form, float[] centre, float signedReach, float[] reiatsu,
	                        float[] glow, String label) {
		float ox, oy, oz;
		if (expectedPose != null) {
			// The captured pose's origin is taken as the dissolve origin in render space.
			Vector3f v = expectedPose.pose().transformPosition(0f, 0f, 0f, new Vector3f());
			ox = v.x;
			oy = v.y;
			oz = v.z;
		} else {
			// Without a pose, the origin is the entity position relative to the camera.
			ox = (float) (state.x - camera.x);
			oy = (float) (state.y - camera.y);
			oz = (float) (state.z - camera.z);
		}
		net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
		// With `bodyRot` at 90 degrees, the yaw is π − π/2 = π/2.
		float yaw = (float) (Math.PI - Math.toRadians(state.bodyRot));
		// Game time is turned into seconds and wraps every 3600 s; for example, tick 72100 gives
		// 3605 s, which wraps to 5.
		float time = level == null ? 0f : (float) (level.getGameTime() / 20.0 % 3600.0);
		DeathdealingMaterial.Builder builder = DeathdealingLook.galaxy(
				geometry::render, texture, 4, time, 1f, form,
				ox, oy, oz, yaw, centre, BAND_GLOW, false, reiatsu, WHITE, 0);
		// Slot 2: dissolve sphere centre and signed reach.
		builder.set(2, centre[0], centre[1], centre[2], signedReach);
		// The glow is packed as 0xRRGGBB, so (1, 0.5, 0) gives 255, 128, 0, which is 0xFF8000.
		int rgb = (Math.round(glow[0] * 255f) << 16)
				| (Math.round(glow[1] * 255f) << 8)
				| Math.round(glow[2] * 255f);
		ReiatsuMaterialState material = new ReiatsuMaterialState(
				DESCRIPTOR, ReiatsuProfileSnapshot.parityColor(rgb),
				glow[0], glow[1], glow[2]);
		// The squared distance of the origin from the camera is worked out in double before being
		// given to the node.
		double distanceSq = (double) ox * ox + (double) oy * oy + (double) oz * oz;
		ReiatsuRenderContext context = RenderSystem.outputColorTextureOverride == null
				? ReiatsuRenderContext.WORLD : ReiatsuRenderContext.GUI;
		tasks.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
				new ReiatsuSubmitNode(stack.last(), texture, material, context, builder.build(),
						distanceSq, label));
	}

	/** Sets the state and camera that submitCurrent uses until end() is called. */
	static void begin(HumanoidPlayerGeoRenderState state, Vec3 camera) {
		current = state;
		currentCamera = camera;
	}

	static void end() {
		current = null;
		currentCamera = null;
	}

	static boolean submitCurrent(OrderedSubmitNodeCollector tasks, PoseStack stack, Identifier texture,
			SubmitNodeCollector.CustomGeometryRenderer geometry) {
		// Returns false when `begin` has not run or `end` has already cleared the state.
		return current != null && submit(current, tasks, stack, texture, geometry, currentCamera);
	}
}
