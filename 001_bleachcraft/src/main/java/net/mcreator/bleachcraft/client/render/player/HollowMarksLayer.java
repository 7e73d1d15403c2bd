package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.ArrancarHollowHoleCatalog;
import net.mcreator.bleachcraft.ArrancarMaskCatalog;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.render.sheathe.GeckoBakedModelIds;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Draws a player Arrancar's hollow hole and mask, each taken from its own GeckoLib model
 * and composited onto the player model's body or head bone.
 * <p>
 * The marks are resolved on the main thread when the avatar render state is extracted,
 * carried through {@link AvatarRenderState} render data, and copied into the GeckoLib
 * render state by {@link #transfer} so the render pass only reads plain data.
 * <p>
 * Only players that count as Arrancar ({@link CeroSkills#isArrancar}) draw marks, and
 * other renderers can claim players through {@link #drawnElsewhere}.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HollowMarksLayer extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	/** Draw-order slot for the submitted mark geometry. */
	private static final int ORDER = 33;
	/** Render-data key carrying the captured marks on the avatar render state. */
	private static final ContextKey<Marks> MARKS = new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_marks"));
	/** GeckoLib data ticket the marks are copied into for the render pass. */
	private static final DataTicket<Marks> MARKS_TICKET = DataTicket.create("bleachcraft_hollow_marks", Marks.class);

	/**
	 * One player's resolved marks: the bone paths into the hole and mask models (null when
	 * that mark is absent) and the mask texture.
	 */
	public record Marks(String @Nullable [] holePath, String @Nullable [] maskPath, Identifier maskTexture) {
	}

	static final Identifier HOLE_MODEL = Identifier.fromNamespaceAndPath("bleachcraft",
			"geo/arrancar_hollow_holes.geo.json");
	static final Identifier HOLE_TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft",
			"gear/arrancar_hollow_holes.png");
	static final Identifier MASK_MODEL = Identifier.fromNamespaceAndPath("bleachcraft", "geo/arrancar_masks.geo.json");
	static final Identifier MASK_TEXTURE_DEFAULT = Identifier.fromNamespaceAndPath("bleachcraft",
			"gear/arrancar_mask_default.png");
	static final Identifier MASK_TEXTURE_STARRK = Identifier.fromNamespaceAndPath("bleachcraft",
			"gear/arrancar_mask_starrk.png");
	static final Identifier MASK_TEXTURE_STARRK_RELEASED = Identifier.fromNamespaceAndPath("bleachcraft",
			"gear/arrancar_mask_starrkres.png");

	/** Depth scale applied to the hollow-hole geometry. */
	static final float HOLE_DEPTH = 1.2F;

	/** Players whose marks another renderer draws; this layer skips them. */
	private static final List<Predicate<AbstractClientPlayer>> DRAWN_ELSEWHERE = new CopyOnWriteArrayList<>();

	/**
	 * Package-private; constructed with the player geo renderer it draws for.
	 */
	HollowMarksLayer(HumanoidPlayerGeoRenderer renderer) {
		super(renderer);
	}

	/** Registers a test for players whose marks are drawn by another renderer. */
	public static void drawnElsewhere(Predicate<AbstractClientPlayer> which) {
		// Null tests are ignored. The copy-on-write list lets registration happen while drawsFor
		// iterates it.
		if (which != null)
			DRAWN_ELSEWHERE.add(which);
	}

	/**
	 * Whether this layer draws marks for the player: not a spectator, not claimed by another
	 * renderer, and an Arrancar.
	 */
	public static boolean drawsFor(AbstractClientPlayer player) {
		// Spectators never draw marks.
		if (player == null || player.isSpectator())
			return false;
		// Any one claiming renderer is enough to skip the player.
		for (Predicate<AbstractClientPlayer> which : DRAWN_ELSEWHERE) {
			if (which.test(player))
				return false;
		}
		var sync = BleachcraftModVariables.get(player);
		return CeroSkills.isArrancar(sync);
	}

	@SubscribeEvent
	public static void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
		// Capture the marks while the render state is extracted.
		event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
			@Override
			public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state) {
				// Non-player avatars store null, so no marks carry over for them.
				state.setRenderData(MARKS, entity instanceof AbstractClientPlayer player ? HollowMarksLayer.capture(player) : null);
			}
		});
	}

	/** Copies the captured marks from the avatar render state into the GeckoLib render state. */
	static void transfer(AvatarRenderState owner, HumanoidPlayerGeoRenderState state) {
		var marks = owner.getRenderData(MARKS);
		// With no marks the ticket is never set, and the render pass reads null and draws nothing.
		if (marks != null)
			state.addGeckolibData(MARKS_TICKET, marks);
	}

	/** Resolves one player's marks, or null when they draw none. */
	@Nullable
	private static Marks capture(AbstractClientPlayer player) {
		if (!drawsFor(player))
			return null;
		BleachcraftModVariables.PlayerVariables sync = BleachcraftModVariables.get(player);
		AppearanceVariables appearance = AppearanceVariables.get(player);
		if (sync == null || appearance == null)
			return null;
		// Compared case-insensitively; any other value uses the non-female frame.
		boolean female = "Female".equalsIgnoreCase(appearance.Gender);
		return marks(ArrancarHollowHoleCatalog.normalizeHoleId(appearance.ArrancarHollowHole),
				ArrancarMaskCatalog.normalizeMaskId(sync.ArrancarMask), female, starrkReleased(sync));
	}

	/**
	 * Builds the bone paths and mask texture for a hole and mask selection, or null when
	 * neither is drawn.
	 */
	@Nullable
	public static Marks marks(int holeId, int maskId, boolean femaleFrame, boolean starrkReleased) {
		String hole = ArrancarHollowHoleCatalog.isValidHoleId(holeId)
				? ArrancarHollowHoleCatalog.getBoneName(holeId, femaleFrame)
				: "";
		// An empty bone name means no hole is drawn.
		String[] holePath = hole.isEmpty() ? null : new String[] {"bipedBody", "holes", hole};
		String[] maskPath = null;
		Identifier maskTexture = MASK_TEXTURE_DEFAULT;
		if (ArrancarMaskCatalog.isValidMaskId(maskId)) {
			// The released variant applies only to mask 8 and only while the release is active or
			// shown.
			boolean starrk = starrkReleased && maskId == 8;
			String bone = ArrancarMaskCatalog.getBoneName(maskId, starrk);
			// Mask 8 unreleased hangs off the body bone, with no "masks" group in its path.
			if (maskId == 8 && !starrk) {
				// The unreleased Starrk mask sits on the body with its own texture.
				maskPath = new String[] {"bipedBody", bone};
				maskTexture = MASK_TEXTURE_STARRK;
			} else {
				maskPath = new String[] {"bipedHead", "masks", bone};
				maskTexture = starrk ? MASK_TEXTURE_STARRK_RELEASED : MASK_TEXTURE_DEFAULT;
			}
		}
		// Null when neither mark resolved, so capture stores nothing to draw.
		return (holePath != null || maskPath != null) ? new Marks(holePath, maskPath, maskTexture) : null;
	}

	/** Whether the Los Lobos resurrección is active or being shown. */
	private static boolean starrkReleased(BleachcraftModVariables.PlayerVariables sync) {
		// Either the active flag or the transform-visuals flag is enough to show the released
		// mask.
		return "loslobos".equals(CustomZanpakutoData.normalizeElementId(sync.CurrentResurreccion))
				&& (sync.LosLobosActive || sync.LosLobosTransformVisuals);
	}

	@Override
	public void addPerBoneRender(
			RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo,
			BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> perBoneRenderer) {
		HumanoidPlayerGeoRenderState state = renderPassInfo.renderState();
		Marks marks = state.getGeckolibData(MARKS_TICKET);
		// Invisible players draw no marks even when they have them.
		if (marks == null || state.isInvisible)
			return;
		BakedGeoModel self = getDefaultBakedModel(state);
		// The mask is hidden in first person, while the hole still draws on the body.
		boolean maskActive = marks.maskPath() != null && !state.firstPerson();
		// The body pass is registered once, covering both the hole and a body-mounted mask.
		boolean onBody = marks.holePath() != null
				|| (maskActive && "bipedBody".equals(marks.maskPath()[0]));
		boolean onHead = maskActive && "bipedHead".equals(marks.maskPath()[0]);
		if (onBody) {
			// A missing anchor bone on the player model silently drops these marks.
			self.getBone("bipedBody").ifPresent(anchor -> perBoneRenderer.accept(anchor, (pass, bone, tasks) -> {
				if (marks.holePath() != null)
					submit(pass, bone, tasks, HOLE_MODEL, HOLE_TEXTURE, marks.holePath(), HOLE_DEPTH);
				if (maskActive && "bipedBody".equals(marks.maskPath()[0]))
					submit(pass, bone, tasks, MASK_MODEL, marks.maskTexture(), marks.maskPath(), 1F);
			}));
		}
		if (onHead) {
			self.getBone("bipedHead").ifPresent(anchor -> perBoneRenderer.accept(anchor, (pass, bone, tasks) -> {
				submit(pass, bone, tasks, MASK_MODEL, marks.maskTexture(), marks.maskPath(), 1F);
			}));
		}
	}

	/**
	 * Composites one mark model onto the anchor bone: applies the bones between the root and
	 * the leaf of the path, then renders the leaf and its children.
	 */
	private static void submit(
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
			GeoBone anchor,
			SubmitNodeCollector tasks,
			Identifier model,
			Identifier texture,
			String[] path,
			float depth) {
		GeoBone[] chain = chain(model, path);
		if (chain == null)
			return;
		int packedLight = pass.packedLight();
		// The light value is read outside the callback, which renders later with the given pose.
		tasks.order(ORDER).submitCustomGeometry(pass.poseStack(), RenderTypes.entityTranslucent(texture), (pose, buffer) -> {
			PoseStack geoPose = new PoseStack();
			// A fresh stack seeded with the submitted pose, so the callback's changes do not touch
			// the pass's stack.
			geoPose.last().set(pose);
			// Start from the anchor bone's space on the player model.
			anchor.translateAwayFromPivotPoint(geoPose);
			// Depth scaling happens in anchor space before the chain, so it stretches the whole
			// mark along Z.
			if (depth != 1F)
				geoPose.scale(1F, 1F, depth);
			// chain[0] is skipped because the anchor bone already places the mark. The leaf's own
			// transform is applied inside render().
			for (int i = 1; i < chain.length - 1; i++)
				transform(chain[i], geoPose);
			render(chain[chain.length - 1], geoPose, buffer, packedLight);
		});
	}

	/**
	 * Walks the mark model along the bone path, or returns null when the model or any bone
	 * on the path is missing.
	 */
	private static GeoBone @Nullable [] chain(Identifier model, String[] path) {
		try {
			var bakedModels = GeckoLibResources.getBakedModels();
			var geometry = bakedModels.getModel(GeckoBakedModelIds.cacheKey(model));
			// A missing or placeholder model skips the mark instead of drawing placeholder
			// geometry.
			if (geometry == null || geometry.isMissingno())
				return null;
			GeoBone[] out = new GeoBone[path.length];
			// Only the first path element is looked up by name in the model; the rest are matched
			// among children.
			out[0] = geometry.getBone(path[0]).orElse(null);
			// Stops at the first unresolved step. If two children share a name, the last one wins.
			for (int i = 1; i < path.length && out[i - 1] != null; i++) {
				for (GeoBone child : out[i - 1].children()) {
					if (child.name().equals(path[i]))
						out[i] = child;
				}
			}
			// Any unresolved step rejects the whole path.
			for (GeoBone bone : out) {
				if (bone == null)
					return null;
			}
			return out;
		} catch (RuntimeException error) {
			return null;
		}
	}

	/**
	 * One bone's local transform: pivot translation, {@code baseRot} Z then Y then X, pivot back.
	 */
	private static void transform(GeoBone bone, PoseStack pose) {
		// Rotation happens about the pivot. The order Z, Y, X is kept as given; changing it
		// changes the result.
		bone.translateToPivotPoint(pose);
		// Zero angles are skipped to avoid needless matrix multiplies.
		if (bone.baseRotZ() != 0F)
			pose.mulPose(Axis.ZP.rotation(bone.baseRotZ()));
		if (bone.baseRotY() != 0F)
			pose.mulPose(Axis.YP.rotation(bone.baseRotY()));
		if (bone.baseRotX() != 0F)
			pose.mulPose(Axis.XP.rotation(bone.baseRotX()));
		bone.translateAwayFromPivotPoint(pose);
	}

	/**
	 * Renders one bone's cubes and children recursively, each under its own pushed pose so a
	 * child's transform applies only to its own subtree.
	 */
	private static void render(GeoBone bone, PoseStack pose, VertexConsumer buffer, int packedLight) {
		// The pop in finally keeps the stack balanced even if a cube render throws.
		pose.pushPose();
		try {
			transform(bone, pose);
			if (bone instanceof CuboidGeoBone cuboid) {
				for (GeoCube cube : cuboid.cubes) {
					// Each cube gets its own push/pop, so anything it changes on the pose does not
					// reach sibling cubes or children.
					pose.pushPose();
					try {
						cube.render(pose, buffer, packedLight, OverlayTexture.NO_OVERLAY, -1);
					} finally {
						pose.popPose();
					}
				}
			}
			for (GeoBone child : bone.children())
				render(child, pose, buffer, packedLight);
		} finally {
			pose.popPose();
		}
	}
}
