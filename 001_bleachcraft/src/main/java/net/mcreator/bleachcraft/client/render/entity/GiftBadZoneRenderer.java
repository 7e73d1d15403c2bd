package net.mcreator.bleachcraft.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.deathdealing.DeathdealingDraw;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.entity.GiftBadZoneEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Bad-Gift pool renderer.
 *
 * <p>The zone is drawn on the real floor: the exposed block tops around the
 * entity are collected into cached columns, and one quad is drawn per column
 * inside the current radius. With the deathdealing shader active the columns
 * are submitted as a poison pool material; otherwise a full-bright textured
 * oil-slick decal using {@link RenderTypes#entityTranslucent} is drawn.
 */
public final class GiftBadZoneRenderer extends EntityRenderer<GiftBadZoneEntity, GiftBadZoneRenderer.GiftBadZoneRenderState> {
	private static final Identifier OILSLICK_TEXTURE = Identifier.fromNamespaceAndPath(
			"bleachcraft", "textures/effect/gift_bad_oilslick.png"
	);

	/** Submit order for the fallback decal. */
	private static final int ORDER = 45;

	/** Lifts the decal just above the block top. */
	private static final float Y_OFFSET = 0.02F;
	/** Disc reach relative to the zone radius. */
	private static final float DISC_OVERSIZE = 1.18F;

	/** Ticks before cached columns are rebuilt. */
	private static final int REBUILD_TICKS = 40;

	/** Entity id → cached floor columns. */
	private static final java.util.Map<Integer, Columns> COLUMNS = new java.util.HashMap<>();

	/** Floor cells packed as x, y, z triples, built for a given reach and game time. */
	private static final class Columns {
		final int reach;
		final long built;
		/**
		 * Grows by doubling when full; 768 ints hold 256 cells before the first copy.
		 */
		int[] xyz = new int[768];
		int count;

		Columns(int reach, long built) {
			this.reach = reach;
			this.built = built;
		}

		void add(int x, int y, int z) {
			// Checks room for three more ints, since each cell takes one x, y, z triple.
			if (count * 3 + 3 > xyz.length) {
				xyz = Arrays.copyOf(xyz, xyz.length * 2);
			}
			xyz[count * 3] = x;
			xyz[count * 3 + 1] = y;
			xyz[count * 3 + 2] = z;
			count++;
		}
	}

	public GiftBadZoneRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.0F;
	}

	@Override
	public void submit(
			GiftBadZoneRenderState renderState,
			PoseStack poseStack,
			SubmitNodeCollector collector,
			CameraRenderState camera
	) {
		// Nothing is drawn without columns, which is the case when there is no client level or no
		// floor was found.
		if (!renderState.isInvisible && renderState.radius > 0.1F && renderState.alpha > 0.004F
				&& renderState.columns != null && renderState.columns.count > 0) {
			/* Shader path draws the animated pool; otherwise the plain
			 * textured decal is used. */
			if (DeathdealingDraw.shaderActive()) {
				submitPool(renderState, collector, camera);
			} else {
				/* Oil disc. One textured quad per floor column; lighting is
				 * always full-bright. */
				collector.order(ORDER).submitCustomGeometry(
						poseStack,
						RenderTypes.entityTranslucent(OILSLICK_TEXTURE),
						(pose, vertexConsumer) -> fallbackDecal(renderState, pose, vertexConsumer)
				);
			}
		}
		// Always called, so the base renderer's submissions happen whether or not the zone is
		// drawn.
		super.submit(renderState, poseStack, collector, camera);
	}

	/**
	 * Deathdealing pool. Uses the same floor columns as the fallback decal,
	 * limited to the oversized disc reach plus a small margin, and configures
	 * the poison material from the {@code GIFT_BAD_LOOK} settings.
	 */
	private static void submitPool(
			GiftBadZoneRenderState renderState,
			SubmitNodeCollector collector,
			CameraRenderState camera
	) {
		double cx = renderState.x - camera.pos.x;
		double cy = renderState.y - camera.pos.y;
		double cz = renderState.z - camera.pos.z;
		Columns columns = renderState.columns;
		float reach = renderState.radius * DISC_OVERSIZE;
		// Pool uses the oversized reach plus 0.75 so edge columns reach the shader's wobble; the
		// fallback decal uses the plain radius.
		double limit = reach + 0.75;
		DeathdealingDraw.Batch quads = new DeathdealingDraw.Batch(DeathdealingDraw.FLAT, columns.count);
		for (int i = 0; i < columns.count; i++) {
			int bx = columns.xyz[i * 3];
			int by = columns.xyz[i * 3 + 1];
			int bz = columns.xyz[i * 3 + 2];
			double ox = bx + 0.5 - renderState.x;
			double oz = bz + 0.5 - renderState.z;
			// Distance is measured from the cell centre, so a column is kept when its centre is
			// within the limit.
			if (ox * ox + oz * oz > limit * limit) {
				continue;
			}
			/* Centre of the cell's top face, slightly raised, relative to the camera. */
			quads.put(bx + 0.5 - camera.pos.x, by + 1 + Y_OFFSET - camera.pos.y,
					bz + 0.5 - camera.pos.z, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, -1);
		}
		float[] look = DeathdealingDraw.nums("GIFT_BAD_LOOK", "band", 0.68F, 0.97F);
		DeathdealingMaterial.Builder material = DeathdealingDraw.poison(quads, 3,
				renderState.time, renderState.alpha, 0.0F, cx, cy, cz, renderState.radius
		).set(2, 0.0F, 1.0F, 0.0F, renderState.spread)
				.rgb(4, DeathdealingDraw.rgb("GIFT_BAD_LOOK", "deep", 0x062a16), 1.0F)
				.rgb(5, DeathdealingDraw.rgb("GIFT_BAD_LOOK", "green", 0x0f5a2c), 1.0F)
				.rgb(8, DeathdealingDraw.rgb("GIFT_BAD_LOOK", "sheen", 0xe9fff2), 1.0F)
				/* Oil film: scale, speed and the two band values. */
				.set(9, DeathdealingDraw.num("GIFT_BAD_LOOK", "film_scale", 0.5F),
						DeathdealingDraw.num("GIFT_BAD_LOOK", "film_speed", 0.12F),
						look[0], look[1])
				.set(10, DeathdealingDraw.num("GIFT_BAD_LOOK", "edge_wobble", 0.12F),
						DeathdealingDraw.num("GIFT_BAD_LOOK", "alpha_centre", 0.70F),
						DeathdealingDraw.num("GIFT_BAD_LOOK", "alpha_band", 0.50F), 0.0F)
				.writesSceneDepth(true)
				.bridgeDepthPrepass(false);
		// Squared camera distance to the entity, passed with the batch as its sort distance.
		DeathdealingDraw.submit(collector, material, quads,
				cx * cx + cy * cy + cz * cz, "deathdealing_gift_bad", 0);
	}

	@Override
	public boolean shouldRender(GiftBadZoneEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
		if (!entity.shouldRender(cameraX, cameraY, cameraZ)) {
			return false;
		}
		/* Cull against the maximum disc extent, padded by one block. */
		float maxDiameter = entity.getMaxRadius() * DISC_OVERSIZE + 1.0F;
		return frustum.isVisible(
				new AABB(entity.position(), entity.position()).inflate(maxDiameter, 2.0, maxDiameter)
		);
	}

	@Override
	public GiftBadZoneRenderState createRenderState() {
		return new GiftBadZoneRenderState();
	}

	@Override
	public void extractRenderState(GiftBadZoneEntity entity, GiftBadZoneRenderState renderState, float partialTicks) {
		super.extractRenderState(entity, renderState, partialTicks);
		renderState.radius = entity.getCurrentRadius(partialTicks);
		renderState.maxRadius = entity.getMaxRadius();
		/* Fade follows the entity's own alpha. */
		renderState.alpha = entity.getFadeAlpha(partialTicks);
		/* Pool spread: ramps from 0 to 1 over the first 40 ticks, then holds. */
		renderState.spread = Math.clamp((entity.tickCount + partialTicks) / 40.0F, 0.0F, 1.0F);
		renderState.time = DeathdealingDraw.time(partialTicks);
		renderState.columns = columns(entity, renderState.radius);
	}

	/** Floor columns inside the zone's oversized reach. Cached per entity and
	 * rebuilt when the reach grows or after {@code REBUILD_TICKS} game ticks. */
	private static Columns columns(GiftBadZoneEntity entity, float radius) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return null;
		}
		// Pruning runs only once more than 64 entries exist, so stale entries up to that size stay
		// in the map.
		if (COLUMNS.size() > 64) {
			/* Drop entries whose entity no longer exists. */
			COLUMNS.keySet().removeIf(id -> level.getEntity(id) == null);
		}
		Columns columns = COLUMNS.get(entity.getId());
		// Example: radius 5 gives ceil(5 * 1.18) + 1 = ceil(5.9) + 1 = 7 blocks.
		int reach = Mth.ceil(radius * DISC_OVERSIZE) + 1;
		long now = level.getGameTime();
		// Cache is reused only while its reach covers the new reach and it is younger than
		// REBUILD_TICKS; a shrinking radius keeps the larger cached set.
		if (columns != null && columns.reach >= reach && now - columns.built < REBUILD_TICKS) {
			return columns;
		}
		columns = new Columns(reach, now);
		int x0 = Mth.floor(entity.getX());
		int y0 = Mth.floor(entity.getY());
		int z0 = Mth.floor(entity.getZ());
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int dx = -reach; dx <= reach; dx++) {
			for (int dz = -reach; dz <= reach; dz++) {
				// Keeps a circular footprint: with reach 7, cell (5, 5) is dropped because 50 >
				// 49.
				if (dx * dx + dz * dz > reach * reach) {
					continue;
				}
				int x = x0 + dx;
				int z = z0 + dz;
				int y = findSurfaceY(level, pos, x, y0, z);
				if (y == Integer.MIN_VALUE) {
					continue;
				}
				columns.add(x, y, z);
			}
		}
		COLUMNS.put(entity.getId(), columns);
		return columns;
	}

	/** Scans down up to 8 blocks from the body, then up to 4 blocks above it,
	 * for a sturdy upward face whose block above is not a solid render block. */
	private static int findSurfaceY(ClientLevel level, BlockPos.MutableBlockPos pos, int x, int bodyY, int z) {
		// Downward scan runs first and includes the body's own block, so a floor below wins over a
		// ledge above.
		for (int dy = 0; dy >= -8; dy--) {
			pos.set(x, bodyY + dy, z);
			if (isExposedTop(level, pos)) {
				return bodyY + dy;
			}
		}
		for (int dy = 1; dy <= 4; dy++) {
			pos.set(x, bodyY + dy, z);
			if (isExposedTop(level, pos)) {
				return bodyY + dy;
			}
		}
		// Sentinel for "no floor in range"; callers skip the column.
		return Integer.MIN_VALUE;
	}

	private static boolean isExposedTop(ClientLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (!state.isFaceSturdy(level, pos, Direction.UP)) {
			return false;
		}
		// A sturdy top face with a non-solid block above counts as exposed floor.
		return !level.getBlockState(pos.above()).isSolidRender();
	}

	private static void fallbackDecal(
			GiftBadZoneRenderState renderState,
			PoseStack.Pose pose,
			VertexConsumer vertexConsumer
	) {
		Columns columns = renderState.columns;
		// Floor of 0.1 keeps the UV division away from zero when maxRadius is 0.
		float max = Math.max(0.1F, renderState.maxRadius);
		// Full fade alpha 1 gives 216; the clamp holds the result in 0 to 255.
		int alpha = Mth.clamp(Math.round(216.0F * renderState.alpha), 0, 255);
		double radiusSq = renderState.radius * renderState.radius;
		for (int i = 0; i < columns.count; i++) {
			int x = columns.xyz[i * 3];
			int y = columns.xyz[i * 3 + 1];
			int z = columns.xyz[i * 3 + 2];
			double ox = x + 0.5 - renderState.x;
			double oz = z + 0.5 - renderState.z;
			if (ox * ox + oz * oz > radiusSq) {
				continue;
			}
			/* Top face of the cell, slightly raised, relative to the entity. */
			float y0 = (float) (y + 1 - renderState.y) + Y_OFFSET;
			float x0 = (float) (x - renderState.x);
			float z0 = (float) (z - renderState.z);
			/* UVs map the texture radially over the zone's maximum radius. */
			float[][] corners = {
					{x0, z0}, {x0 + 1.0F, z0}, {x0 + 1.0F, z0 + 1.0F}, {x0, z0 + 1.0F}
			};
			for (float[] corner : corners) {
				// UV 0.5 is the entity centre; a corner at distance max maps to 0 or 1, and beyond
				// that clamps to the texture edge.
				float u = Mth.clamp(0.5F + corner[0] / max * 0.5F, 0.0F, 1.0F);
				float v = Mth.clamp(0.5F + corner[1] / max * 0.5F, 0.0F, 1.0F);
				vertexConsumer.addVertex(pose, corner[0], y0, corner[1])
						.setColor(255, 255, 255, alpha)
						.setUv(u, v)
						.setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(15728880)
						.setNormal(pose, 0.0F, 1.0F, 0.0F);
			}
		}
	}

	public static final class GiftBadZoneRenderState extends EntityRenderState {
		private float radius;
		private float maxRadius;
		private float alpha;
		private float spread;
		private float time;
		private Columns columns;
	}
}
