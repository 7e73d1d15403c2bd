/*
 * Fits an item's model into a GUI panel and hands it to a picture-in-picture renderer. resolve
 * builds the item's render state and looks up, or measures once, the model's bounding box.
 * submitBroadside and submitPreview turn that box into a rotation and a scale, and submit packs
 * them into a State. The registered Renderer later draws each State into a texture, with the box
 * centre at the texture centre. Keyed States compare equal by key, size and scale, which lets the
 * renderer reuse its last texture instead of redrawing.
 */
package net.mcreator.bleachcraft.client.customization;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Fits an item model into a panel: the model is measured (vanilla item bounds, or every GeckoLib
 * bone, cube and vertex for a GeckoLib item), then framed by projecting those bounds through the
 * view rotation. Measured bounds are cached per item.
 */
public final class FittedWeaponPreview {
	// Shared framing angles (radians) applied on top of the base orientation.
	private static final float TURN = 0.3f;
	private static final float TILT = 0.1f;
	// Offset applied to GeckoLib item geometry when it is measured.
	private static final Vector3f GECKO_ITEM_OFFSET = new Vector3f(0.5f, 0.51f, 0.5f);

	/**
	 * Keyed by Item alone, so stacks of one item with different components share a box. A failed
	 * measurement is stored as Optional.empty, so that item is not measured again and resolve
	 * keeps returning null for it.
	 */
	private static final Map<Item, Optional<Bounds>> BOUNDS = new HashMap<>();

	private FittedWeaponPreview() {
	}

	static void registerRenderer(RegisterPictureInPictureRenderersEvent event) {
		// Registering this factory lets the game draw each submitted State through a Renderer.
		event.register(State.class, Renderer::new);
	}

	/** The measured model box in model units. */
	record Bounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
		float centerX() {
			return (this.minX + this.maxX) / 2F;
		}

		float centerY() {
			return (this.minY + this.maxY) / 2F;
		}

		float centerZ() {
			return (this.minZ + this.maxZ) / 2F;
		}

		float extentX() {
			return this.maxX - this.minX;
		}

		float extentY() {
			return this.maxY - this.minY;
		}

		float extentZ() {
			return this.maxZ - this.minZ;
		}

		/** Whether the model is at least as wide along x as it is deep along z. */
		boolean facesX() {
			// Equal x and z extents count as facing x, so such a model gets no quarter turn.
			return this.extentZ() <= this.extentX();
		}

		/** Half the width and half the height of the box's corners after rotating them about its centre. */
		float[] projectedHalf(Quaternionf rotation) {
			float width = 0F;
			float height = 0F;
			Vector3f corner = new Vector3f();
			// Bits 0, 1 and 2 of i choose min or max on x, y and z, so i = 0..7 visits each corner
			// once; i = 5 (binary 101) gives (maxX, minY, maxZ). Corners are taken relative to the
			// centre because renderToTexture rotates about the centre.
			for (int i = 0; i < 8; i++) {
				corner.set(
						((i & 1) == 0 ? this.minX : this.maxX) - this.centerX(),
						((i & 2) == 0 ? this.minY : this.maxY) - this.centerY(),
						((i & 4) == 0 ? this.minZ : this.maxZ) - this.centerZ());
				rotation.transform(corner);
				width = Math.max(width, Math.abs(corner.x));
				height = Math.max(height, Math.abs(corner.y));
			}
			return new float[]{width, height};
		}
	}

	/**
	 * Draws the model side-on, fitted into the panel. The result is cached by item, panel size,
	 * scale and GUI scale.
	 */
	public static boolean submitBroadside(GuiGraphicsExtractor graphics, ItemStack stack, int x0, int y0, int x1, int y1) {
		var resolved = resolve(stack);
		if (resolved == null) {
			return false;
		}
		var bounds = resolved.bounds();
		boolean facesX = bounds.facesX();
		// A model taller than it is wide is laid on its side.
		boolean alongY = bounds.extentY() > (facesX ? bounds.extentX() : bounds.extentZ());
		Quaternionf rotation = new Quaternionf()
				.rotateZ(alongY ? (float) (Math.PI / 2) : 0F)
				.rotateX(TILT)
				// quarter turn when the model is deeper along z than wide along x
				.rotateY((facesX ? 0F : (float) (Math.PI / 2)) + TURN);
		float[] half = bounds.projectedHalf(rotation);
		// The 1.12 factor leaves about 11% margin. For a 100x50 panel and half (40, 10), width
		// gives 100/89.6 ≈ 1.12 and height gives 50/22.4 ≈ 2.23, so the width limits the scale. A
		// zero half-size divides to Infinity and loses the min; submit then clamps the scale.
		float scale = Math.min((x1 - x0) / (half[0] * 2F * 1.12F), (y1 - y0) / (half[1] * 2F * 1.12F));
		// The key leaves out the panel position, so a tile that only moves keeps its cached
		// texture.
		submit(graphics, resolved, x0, y0, x1, y1, scale, rotation,
				"tile|" + ItemStack.hashItemAndComponents(stack) + "|" + (x1 - x0) + "x" + (y1 - y0) + "|"
						+ scale + "|" + Minecraft.getInstance().getWindow().getGuiScale());
		return true;
	}

	public static boolean submitPreview(GuiGraphicsExtractor graphics, ItemStack stack, int x0, int y0, int x1, int y1, float yawDegrees, float pitchDegrees) {
		// Float.MAX_VALUE as the ceiling leaves only the panel to limit the scale.
		return submitPreview(graphics, stack, x0, y0, x1, y1, yawDegrees, pitchDegrees, Float.MAX_VALUE);
	}

	/**
	 * Like {@link #submitPreview}, but the scale never exceeds unitsPerBlock times the item's
	 * in-hand factor.
	 */
	public static boolean submitInHand(GuiGraphicsExtractor graphics, ItemStack stack,
			int x0, int y0, int x1, int y1, float yawDegrees, float pitchDegrees,
			float unitsPerBlock) {
		// For a glock at 64 units per block the ceiling is 64 × 0.45 = 28.8.
		return submitPreview(graphics, stack, x0, y0, x1, y1, yawDegrees, pitchDegrees,
				unitsPerBlock * inHandScale(stack));
	}

	/** Per-item size factor for the in-hand preview; 1 for items not listed. */
	static float inHandScale(ItemStack stack) {
		// Only the path is matched, so an item with one of these paths in any namespace gets the
		// factor.
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return switch (id.getPath()) {
			case "bow_spirit_default", "bow_spirit_longbow", "bow_spirit_spiderweb", "bow_spirit_x_bow" -> 0.58f;
			case "bow_spirit_askin" -> 0.93359f;
			case "gun_quincy_ak47", "gun_quincy_garand", "gun_quincy_vss" -> 0.7f;
			case "gun_quincy_glock" -> 0.45f;
			default -> 1.0f;
		};
	}

	/** yawDegrees turns the model about its vertical axis; pitch tilts it, clamped to ±70°. */
	private static boolean submitPreview(GuiGraphicsExtractor graphics, ItemStack stack, int x0, int y0, int x1, int y1,
			float yawDegrees, float pitchDegrees, float scaleCeiling) {
		var resolved = resolve(stack);
		if (resolved == null) {
			return false;
		}
		var bounds = resolved.bounds();
		// The horizontal diagonal bounds the width at any yaw.
		float reach = (float) Math.hypot(bounds.extentX(), bounds.extentZ());
		// The 0.05 floors keep a flat model from dividing by zero.
		float span = Math.max(0.05f, reach);
		float tall = Math.max(0.05f, bounds.extentY());
		float scale = Math.min(scaleCeiling,
				Math.min((y1 - y0) / (tall * 1.28f), (x1 - x0) * 0.9f / (span * 1.04f)));
		// With JOML's post-multiplying calls, the y turn is applied to the model first and the x
		// tilt after it. The model therefore spins about its own vertical axis, and then the whole
		// view is tilted.
		Quaternionf rotation = new Quaternionf()
				.rotateX(TILT + (float) Math.toRadians(Math.clamp(pitchDegrees, -70f, 70f)))
				.rotateY((bounds.facesX() ? 0F : (float) (Math.PI / 2)) + TURN + (float) Math.toRadians(yawDegrees));
		submit(graphics, resolved, x0, y0, x1, y1, scale, rotation, null);
		return true;
	}

	private static void submit(GuiGraphicsExtractor graphics, Resolved resolved, int x0, int y0, int x1, int y1,
			float scale, Quaternionf rotation, @Nullable String cacheKey) {
		var bounds = resolved.bounds();
		// Scale is clamped to 1..4000. The pose is copied and the scissor area read now because
		// the renderer runs later, when the graphics state has moved on.
		graphics.submitPictureInPictureRenderState(new State(resolved.itemState(), x0, y0, x1, y1,
				Math.max(1F, Math.min(4000F, scale)), rotation,
				bounds.centerX(), bounds.centerY(), bounds.centerZ(),
				new Matrix3x2f(graphics.pose()), graphics.peekScissorStack(), cacheKey));
	}

	private record Resolved(TrackingItemStackRenderState itemState, Bounds bounds) {
	}

	@Nullable
	private static Resolved resolve(ItemStack stack) {
		// Returns null for a null or empty stack, a failed or empty model resolution, or an item
		// whose cached bounds are empty. Only the bounds are cached; the render state is rebuilt
		// on every call.
		if (stack == null || stack.isEmpty()) {
			return null;
		}
		var minecraft = Minecraft.getInstance();
		var itemState = new TrackingItemStackRenderState();
		try {
			// Resolved with display context NONE and seed 0, using the current level and player.
			minecraft.getItemModelResolver().updateForTopItem(itemState, stack, ItemDisplayContext.NONE,
					minecraft.level, minecraft.player, 0);
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Unable to resolve a weapon preview model.", exception);
			return null;
		}
		if (itemState.isEmpty()) {
			return null;
		}
		// The lambda captures this stack, so the first stack seen for an item decides that item's
		// box for later stacks too.
		var bounds = BOUNDS.computeIfAbsent(stack.getItem(), item ->
				Optional.ofNullable(measure(stack, itemState)));
		return bounds.map(value -> new Resolved(itemState, value)).orElse(null);
	}

	/** GeckoLib geometry for a GeckoLib item, vanilla's model bounds otherwise. */
	@Nullable
	private static Bounds measure(ItemStack stack, TrackingItemStackRenderState itemState) {
		try {
			// A null GeckoLib renderer means the item is measured from the vanilla model box.
			GeoItemRenderer<?> renderer = GeoRenderProvider.of(stack.getItem()).getGeoItemRenderer();
			Bounds bounds = renderer == null ? vanillaBounds(itemState) : geckoBounds(stack, itemState, renderer);
			// A largest extent under 0.01 is rejected, because a near-zero box would give an
			// enormous fit scale; the item is then cached as unmeasurable.
			if (bounds == null || Math.max(bounds.extentX(),
					Math.max(bounds.extentY(), bounds.extentZ())) < 0.01f) {
				return null;
			}
			return bounds;
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Unable to measure a weapon preview model.", exception);
			return null;
		}
	}

	@Nullable
	private static Bounds vanillaBounds(TrackingItemStackRenderState itemState) {
		var box = itemState.getModelBoundingBox();
		return new Bounds((float) box.minX, (float) box.minY, (float) box.minZ,
				(float) box.maxX, (float) box.maxY, (float) box.maxZ);
	}

	@Nullable
	private static Bounds geckoBounds(ItemStack stack, TrackingItemStackRenderState itemState,
			GeoItemRenderer<?> renderer) {
		GeoModel model = renderer.getGeoModel();
		// A fresh state with an empty data map; GeoAnimatable items add their data so the model
		// can pick its resource from it.
		GeoRenderState state = new GeoRenderState.Impl(new HashMap<>());
		if (stack.getItem() instanceof GeoAnimatable animatable) {
			model.addAdditionalStateData(animatable, stack, state);
		}
		BakedGeoModel baked = model.getBakedModel(model.getModelResource(state));
		if (baked == null || baked.isMissingno()) {
			return null;
		}
		// Seat the geometry at the vanilla state's last extent point plus the GeckoLib item offset.
		var local = new Vector3f();
		// Only the last point visited is kept; if none is visited, local stays at the origin.
		itemState.visitExtents(extent -> local.set(extent));
		float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
				-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		Matrix4f root = new Matrix4f().translate(local).translate(GECKO_ITEM_OFFSET);
		for (GeoBone bone : baked.topLevelBones()) {
			visit(bone, root, box);
		}
		// The minimum can only exceed the maximum when no vertex was visited, for example when
		// there are no cuboid bones or every quad is null.
		if (box[0] > box[3]) {
			return null;
		}
		return new Bounds(box[0], box[1], box[2], box[3], box[4], box[5]);
	}

	// Grows box (min xyz, max xyz) by every vertex of the bone and its children, applying each
	// bone's and cube's base rotation about its pivot.
	private static void visit(GeoBone bone, Matrix4f parent, float[] box) {
		// Pivots are divided by 16, while vertex positions are used as given. Translating to the
		// pivot, rotating in Z, Y, X order and translating back keeps the pivot fixed.
		float pivotX = bone.pivotX() / 16F;
		float pivotY = bone.pivotY() / 16F;
		float pivotZ = bone.pivotZ() / 16F;
		Matrix4f matrix = new Matrix4f(parent).translate(pivotX, pivotY, pivotZ)
				.rotateZ(bone.baseRotZ()).rotateY(bone.baseRotY()).rotateX(bone.baseRotX())
				.translate(-pivotX, -pivotY, -pivotZ);
		// Cube matrices are built only for that cube's vertices. Children receive the bone matrix,
		// so bone rotations compose down the hierarchy.
		if (bone instanceof CuboidGeoBone cuboidBone) {
			var point = new Vector3f();
			for (GeoCube cube : cuboidBone.cubes) {
				float cx = (float) cube.pivot().x / 16F;
				float cy = (float) cube.pivot().y / 16F;
				float cz = (float) cube.pivot().z / 16F;
				Matrix4f cubeMatrix = new Matrix4f(matrix).translate(cx, cy, cz)
						.rotateZ((float) cube.rotation().z).rotateY((float) cube.rotation().y)
						.rotateX((float) cube.rotation().x).translate(-cx, -cy, -cz);
				for (GeoQuad quad : cube.quads()) {
					if (quad == null) {
						continue;
					}
					for (GeoVertex vertex : quad.vertices()) {
						cubeMatrix.transformPosition(vertex.posX(), vertex.posY(), vertex.posZ(), point);
						box[0] = Math.min(box[0], point.x);
						box[1] = Math.min(box[1], point.y);
						box[2] = Math.min(box[2], point.z);
						box[3] = Math.max(box[3], point.x);
						box[4] = Math.max(box[4], point.y);
						box[5] = Math.max(box[5], point.z);
					}
				}
			}
		}
		for (GeoBone child : bone.children()) {
			visit(child, matrix, box);
		}
	}

	public record State(
			TrackingItemStackRenderState stackState, int x0, int y0, int x1, int y1, float scale,
			Quaternionf rotation, float centerX, float centerY, float centerZ,
			Matrix3x2f pose, @Nullable ScreenRectangle scissorArea, @Nullable String cacheKey) implements PictureInPictureRenderState {
		@Override
		public boolean equals(Object other) {
			// Without a key, a State equals only itself, so every preview is redrawn. With a key,
			// position and rotation are ignored, and hashCode hashes the same fields that equals
			// compares.
			if (this.cacheKey == null) {
				return this == other;
			}
			return other instanceof State state
					&& this.cacheKey.equals(state.cacheKey)
					&& this.x1 - this.x0 == state.x1 - state.x0
					&& this.y1 - this.y0 == state.y1 - state.y0
					&& Float.compare(this.scale, state.scale) == 0;
		}

		@Override
		public int hashCode() {
			return this.cacheKey == null ? System.identityHashCode(this)
					: Objects.hash(this.cacheKey, this.x1 - this.x0, this.y1 - this.y0, this.scale);
		}

		@Override
		@Nullable
		public ScreenRectangle bounds() {
			return PictureInPictureRenderState.getBounds(this.x0, this.y0, this.x1, this.y1, this.scissorArea);
		}
	}

	static final class Renderer extends PictureInPictureRenderer<State> {
		@Nullable
		private String drawn;

		@Override
		public Class<State> getRenderStateClass() {
			return State.class;
		}

		@Override
		protected boolean textureIsReadyToBlit(State state) {
			// Reuse needs a key equal to the one last drawn. Only one key is remembered, so two
			// keyed tiles drawn in turn redraw each time.
			return state.cacheKey() != null && state.cacheKey().equals(this.drawn);
		}

		@Override
		protected void renderToTexture(State state, PoseStack poseStack, SubmitNodeCollector collector) {
			// Pose calls act on vertices in reverse: the box centre moves to the origin, the model
			// turns about it as projectedHalf assumed, and then y and z are flipped so model-up
			// faces screen-up.
			poseStack.scale(1.0F, -1.0F, -1.0F);
			poseStack.mulPose(state.rotation());
			poseStack.translate(-state.centerX(), -state.centerY(), -state.centerZ());
			Minecraft.getInstance().gameRenderer.lighting().setupFor(
					state.stackState().usesBlockLight() ? Lighting.Entry.ITEMS_3D : Lighting.Entry.ITEMS_FLAT);
			// 15728880 is full-bright packed light.
			state.stackState().submit(poseStack, collector, 15728880,
					OverlayTexture.NO_OVERLAY, 0);
			// Remember which cache key the texture now holds.
			this.drawn = state.cacheKey();
		}

		@Override
		protected float getTranslateY(int height, int guiScale) {
			// Half the height puts the origin, and so the box centre, in the panel's vertical
			// middle.
			return height / 2F;
		}

		@Override
		protected String getTextureLabel() {
			return "bleachcraft_creator_fitted_weapon";
		}
	}
}
