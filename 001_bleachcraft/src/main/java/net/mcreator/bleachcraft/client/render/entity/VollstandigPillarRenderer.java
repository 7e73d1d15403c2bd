package net.mcreator.bleachcraft.client.render.entity;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingLook;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingRender;
import net.mcreator.bleachcraft.client.deathdealing.HassheinPartOutline;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuReduxRouting;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmissions;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.vollstandig.VollstandigCutsceneClient;
import net.mcreator.bleachcraft.entity.VollstandigPillarEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * The Vollstandig pillar:
 *
 * <ul>
 *   <li>a cone tapering from a 7-block base to a near-point apex
 *       {@link #PILLAR_HEIGHT} blocks up, growing with the pillar progress;</li>
 *   <li>a torus ring {@link #CIRCLE_HEIGHT} blocks up, growing with the
 *       circle progress;</li>
 *   <li>two tapered bars crossing at the ring height, rolled +-45deg, growing
 *       to {@link #BAR_LENGTH} blocks with their own progress.</li>
 * </ul>
 *
 * Owners with schrift D get the galaxy look, schrift E the explosion
 * material. Once shattered the pillar is drawn as falling, fading shards.
 */
public final class VollstandigPillarRenderer
		extends EntityRenderer<VollstandigPillarEntity, VollstandigPillarRenderer.PillarRenderState> {
	private static final Identifier OPAQUE_MASK = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/white.png");
	/** Dark base color for the opaque pass under the reiatsu material */
	private static final Color BASE = Color.base(0xFF4A90D9, 0.07450981F);
	private static final int ORDER = 38;
	private static final int FULL_BRIGHT = 0x00F000F0;
	private static final int CONE_SEGMENTS = 32;
	private static final int CONE_RINGS = 20;
	private static final int TORUS_MAJOR_SEGMENTS = 32;
	private static final int TORUS_MINOR_SEGMENTS = 12;
	private static final int BAR_SEGMENTS = 12;
	private static final float PILLAR_HEIGHT = 45.0F;
	private static final float BASE_DIAMETER = 7.0F;
	private static final float APEX_DIAMETER = 0.1F;
	private static final float CIRCLE_HEIGHT = 37.0F;
	private static final float CIRCLE_DIAMETER = 8.0F;
	private static final float CIRCLE_THICKNESS = 0.6F;
	private static final float BAR_LENGTH = 22.0F;
	private static final float BAR_THICKNESS = 1.0F;
	/** A small flat edge at the bar tips instead of a point */
	private static final float BAR_APEX_WIDTH = 0.05F;
	/**
	 * This is built once at class load and shared read-only by all pillars, with no per-entity
	 * state.
	 */
	private static final Shard[] SHARDS = generateShards();

	/** Scale applied to rest positions before they are packed for the galaxy look */
	private static final float GALAXY_REST = 0.15F;

	public VollstandigPillarRenderer(EntityRendererProvider.Context context) {
		super(context);
		// No shadow is drawn for the pillar.
		this.shadowRadius = 0F;
	}

	@Override
	protected AABB getBoundingBoxForCulling(VollstandigPillarEntity entity) {
		// The cone stands up origin.y .. +45, the torus and bar stay inside a 9-block radius
		return new AABB(entity.getX() - 9.0D, entity.getY() - 2.0D, entity.getZ() - 9.0D, entity.getX() + 9.0D,
			entity.getY() + PILLAR_HEIGHT + 1.0D, entity.getZ() + 9.0D);
	}

	@Override
	public void submit(PillarRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
		if (!state.isInvisible && state.visible) {
			poseStack.pushPose();
			// Face the entity's yaw
			poseStack.mulPose(Axis.YP.rotationDegrees(180F - state.frameYaw));
			// Dark opaque base under the reiatsu material (translucent once shattered)
			if (state.material != null && ReiatsuShaderClient.isActive()) {
				submitNodeCollector.order(ORDER).submitCustomGeometry(poseStack,
					state.shattered ? RenderTypes.entityTranslucent(OPAQUE_MASK) : RenderTypes.entityCutout(OPAQUE_MASK),
					(pose, buffer) -> renderPillar(state, pose.pose(), buffer, BASE));
			}
			// The galaxy needs the shader. Without it, even schrift D owners get the plain world
			// submission.
			if (state.deathdealing && ReiatsuShaderClient.isActive()) {
				// Schrift D: galaxy look with its outline
				submitGalaxy(state, poseStack, submitNodeCollector);
			} else {
				ReiatsuSubmissions.submitWorld(submitNodeCollector, ORDER, poseStack, OPAQUE_MASK, state.material,
					state.distanceToCameraSq, "vollstandig_pillar",
					state.x, state.y, state.z,
					(pose, buffer) -> renderPillar(state, pose.pose(), buffer, Color.fromRgb(state.color)));
			}
			poseStack.popPose();
		}
		super.submit(state, poseStack, submitNodeCollector, camera);
	}

	@Override
	public PillarRenderState createRenderState() {
		return new PillarRenderState();
	}

	@Override
	public void extractRenderState(VollstandigPillarEntity entity, PillarRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
		state.color = entity.getReiatsuColor();
		state.frameYaw = entity.getYRot();
		state.pillarProgress = entity.getPillarProgress(partialTicks);
		state.circleProgress = entity.getCircleProgress(partialTicks);
		state.rightBarProgress = entity.getRightBarProgress(partialTicks);
		state.leftBarProgress = entity.getLeftBarProgress(partialTicks);
		state.shatterProgress = entity.getShatterProgress(partialTicks);
		state.shattered = entity.isShattered(partialTicks);
		// Hide once the shards have faded out
		state.visible = !state.shattered
			|| (1.0F - state.shatterProgress) * (1.0F - state.shatterProgress) * 255.0F > 3.0F;
		state.material = ReiatsuSubmissions.resolve(entity, entity.getOwnerUUID(), state.color);
		Player owner = owner(entity);
		// Schrift letters are compared upper-cased, so a stored "d" also counts.
		state.deathdealing = owner != null && "D".equals(schrift(owner));
		// Schrift E swaps the material to the explosion look
		if (owner != null && "E".equals(schrift(owner)) && state.material != null) {
			state.material = new ReiatsuMaterialState(ReiatsuReduxRouting.EXPLODE_PILLAR, state.material.profile(),
				state.material.red(), state.material.green(), state.material.blue());
		}
		state.reiatsu = state.deathdealing ? DeathdealingLook.reiatsu(owner) : null;
		state.ownerId = owner == null ? entity.getId() : owner.getId();
		// The day's tick count wraps at 24000 before partial ticks are added, then it is turned
		// into seconds. This keeps the float small, up to 1200 s, so it keeps its precision.
		state.time = (float) ((entity.level().getGameTime() % 24000L + partialTicks) / 20.0D);
	}

	private static Player owner(VollstandigPillarEntity entity) {
		UUID id = entity.getOwnerUUID();
		if (id == null) {
			return null;
		}
		Player player = entity.level().getPlayerByUUID(id);
		if (player != null) {
			return player;
		}
		// Not a player: fall back to the puppet player resolved for the owning entity
		Entity host = entity.level().getEntity(id);
		// A non-player owner is resolved to its puppet player, so NPC owners can still carry a
		// schrift.
		return host != null && HumanoidNpcPuppets.resolve(host, host.getId()) instanceof Player puppet ? puppet : null;
	}

	/** The owner's schrift letter, trimmed, unquoted and upper-cased */
	private static String schrift(Player owner) {
		// The cutscene's letter for this player takes precedence. The player variables are used
		// only when it gives null.
		String letter = net.mcreator.bleachcraft.client.vollstandig.VollstandigCutsceneClient.schriftOf(owner.getId());
		if (letter == null) {
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(owner);
			letter = variables == null ? "" : variables.CurrentSchrift;
		}
		if (letter == null) {
			return "";
		}
		String value = letter.trim();
		// Stored schrift values may carry surrounding quotes. A lone quote character has length 1,
		// so it stays unquoted.
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1).trim();
		}
		return value.toUpperCase(Locale.ROOT);
	}

	/** Submits the galaxy look and, in the world, the part outline */
	private static void submitGalaxy(PillarRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
		float[] glow = DeathdealingLook.tinted("HASSHEIN_LOOK", "outline_glow", state.reiatsu);
		DeathdealingMaterial material = DeathdealingLook.galaxy((pose, buffer) -> renderPillar(state, pose.pose(),
			buffer, Color.fromRgb(state.color), true), OPAQUE_MASK, 0, state.time, 1.0F, 1.0F, 0.0F, 0.0F,
			0.0F, 0.0F, new float[]{0.0F, 0.0F, 0.0F}, 0.75F, false, state.reiatsu,
			new float[]{1.0F, 1.0F, 1.0F}, 0.0F).bridgeDepthPrepass(!state.shattered).build();
		// A color texture override means the pillar is drawn into a GUI target
		ReiatsuRenderContext context = RenderSystem.outputColorTextureOverride != null
			? ReiatsuRenderContext.GUI : ReiatsuRenderContext.WORLD;
		collector.order(ORDER).submitSpecial(
			net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
			new ReiatsuSubmitNode(poseStack.last(), OPAQUE_MASK, DeathdealingRender.state(glow),
				context, material, state.distanceToCameraSq, "vollstandig_pillar_galaxy"));
		// The part outline is drawn only in the world, and only while the pillar is whole or in
		// the first half of the shatter.
		if (context == ReiatsuRenderContext.WORLD && (!state.shattered || state.shatterProgress < 0.5F)
				&& HassheinPartOutline.accepting()) {
			// Part outline of the pillar mesh
			HassheinPartOutline.submit(state.ownerId, "pillar", OPAQUE_MASK, poseStack.last(),
				(pose, buffer) -> renderPillar(state, pose.pose(), buffer, Color.fromRgb(state.color), false), glow,
				state.distanceToCameraSq);
		}
	}

	private static void renderPillar(PillarRenderState state, Matrix4fc pose, VertexConsumer buffer, Color color) {
		renderPillar(state, pose, buffer, color, false);
	}

	/** With galaxy set, every vertex carries its rest position in the overlay and light channels */
	private static void renderPillar(PillarRenderState state, Matrix4fc pose, VertexConsumer buffer, Color color, boolean galaxy) {
		if (state.shattered) {
			renderShatterShards(state, pose, buffer, color, galaxy);
			return;
		}
		// Progress at or below 0.01 skips a part, so no degenerate geometry is drawn at the start.
		if (state.pillarProgress > 0.01F) {
			renderCone(pose, buffer, color, state.pillarProgress, galaxy);
		}
		if (state.circleProgress > 0.01F) {
			renderTorus(pose, buffer, color, state.circleProgress, galaxy);
		}
		if (state.rightBarProgress > 0.01F) {
			renderBar(pose, buffer, color, state.rightBarProgress, true, galaxy);
		}
		if (state.leftBarProgress > 0.01F) {
			renderBar(pose, buffer, color, state.leftBarProgress, false, galaxy);
		}
	}

	/**
	 * The cone: 32-sided, 20 rings, tapering from a 7-block base at the pose
	 * origin to a 0.1-block apex at 45 blocks. The height is eased with
	 * {@code 1 - (1 - t)^3}.
	 * Shading: 0.6 at the base ring rising to 1.0 at the apex.
	 */
	private static void renderCone(Matrix4fc pose, VertexConsumer buffer, Color color, float progress, boolean galaxy) {
		float height = PILLAR_HEIGHT * smoothEase(progress);
		float baseRadius = BASE_DIAMETER * 0.5F;
		float apexRadius = APEX_DIAMETER * 0.5F;
		for (int ring = 0; ring < CONE_RINGS; ring++) {
			float t0 = ring / (float) CONE_RINGS;
			float t1 = (ring + 1) / (float) CONE_RINGS;
			float y0 = height * t0;
			float y1 = height * t1;
			// Rest heights at full size for the galaxy look
			float ry0 = PILLAR_HEIGHT * t0;
			float ry1 = PILLAR_HEIGHT * t1;
			float r0 = Mth.lerp(t0, baseRadius, apexRadius);
			float r1 = Mth.lerp(t1, baseRadius, apexRadius);
			// One shade per ring band, taken from its lower edge: 0.6 at ring 0 and 0.98 at ring
			// 19.
			int shaded = color.withShade(0.6F + 0.4F * t0, 0xFF);
			for (int seg = 0; seg < CONE_SEGMENTS; seg++) {
				float angle0 = (float) (seg * Math.PI * 2.0D / CONE_SEGMENTS);
				float angle1 = (float) ((seg + 1) * Math.PI * 2.0D / CONE_SEGMENTS);
				vertex(buffer, pose, Mth.cos(angle0) * r0, y0, Mth.sin(angle0) * r0, shaded, galaxy, Mth.cos(angle0) * r0, ry0, Mth.sin(angle0) * r0);
				vertex(buffer, pose, Mth.cos(angle0) * r1, y1, Mth.sin(angle0) * r1, shaded, galaxy, Mth.cos(angle0) * r1, ry1, Mth.sin(angle0) * r1);
				vertex(buffer, pose, Mth.cos(angle1) * r1, y1, Mth.sin(angle1) * r1, shaded, galaxy, Mth.cos(angle1) * r1, ry1, Mth.sin(angle1) * r1);
				// The rest y here equals ry0, because this corner sits on the lower ring.
				vertex(buffer, pose, Mth.cos(angle1) * r0, y0, Mth.sin(angle1) * r0, shaded, galaxy, Mth.cos(angle1) * r0, ry1 * 0 + ry0, Mth.sin(angle1) * r0);
			}
		}
	}

	/**
	 * The torus: a ring in the XY plane around {@link #CIRCLE_HEIGHT},
	 * {@link #CIRCLE_DIAMETER} blocks across and {@link #CIRCLE_THICKNESS}
	 * thick, scaled by the eased progress.
	 */
	private static void renderTorus(Matrix4fc pose, VertexConsumer buffer, Color color, float progress, boolean galaxy) {
		float scale = smoothEase(progress);
		float majorRadius = CIRCLE_DIAMETER * 0.5F * scale;
		float minorRadius = CIRCLE_THICKNESS * 0.5F * scale;
		for (int i = 0; i < TORUS_MAJOR_SEGMENTS; i++) {
			float theta0 = (float) (i * Math.PI * 2.0D / TORUS_MAJOR_SEGMENTS);
			float theta1 = (float) ((i + 1) * Math.PI * 2.0D / TORUS_MAJOR_SEGMENTS);
			for (int j = 0; j < TORUS_MINOR_SEGMENTS; j++) {
				float phi0 = (float) (j * Math.PI * 2.0D / TORUS_MINOR_SEGMENTS);
				float phi1 = (float) ((j + 1) * Math.PI * 2.0D / TORUS_MINOR_SEGMENTS);
				// Brighter toward the ring's front and back faces
				int shaded = color.withShade(0.6F + 0.4F * Math.abs(Mth.sin(phi0)), 0xFF);
				torusVertex(buffer, pose, theta0, phi0, majorRadius, minorRadius, shaded, galaxy);
				torusVertex(buffer, pose, theta0, phi1, majorRadius, minorRadius, shaded, galaxy);
				torusVertex(buffer, pose, theta1, phi1, majorRadius, minorRadius, shaded, galaxy);
				torusVertex(buffer, pose, theta1, phi0, majorRadius, minorRadius, shaded, galaxy);
			}
		}
	}

	private static void torusVertex(VertexConsumer buffer, Matrix4fc pose, float theta, float phi, float majorRadius, float minorRadius, int color, boolean galaxy) {
		float radial = majorRadius + minorRadius * Mth.cos(phi);
		// Rest tube at full size for the galaxy look
		float restMinor = CIRCLE_THICKNESS * 0.5F;
		float restRadial = CIRCLE_DIAMETER * 0.5F + restMinor * Mth.cos(phi);
		vertex(buffer, pose, Mth.cos(theta) * radial,
			CIRCLE_HEIGHT - Mth.sin(theta) * radial, minorRadius * Mth.sin(phi), color,
			galaxy, Mth.cos(theta) * restRadial, CIRCLE_HEIGHT - Mth.sin(theta) * restRadial, restMinor * Mth.sin(phi));
	}

	/**
	 * A bar: {@link #BAR_SEGMENTS} slices centred at {@link #CIRCLE_HEIGHT},
	 * rolled 45deg about Z (the left bar -45deg), growing to
	 * {@link #BAR_LENGTH}. Its half-thickness tapers from 0.5 at the centre
	 * to {@link #BAR_APEX_WIDTH} at the tips along {@code 1 - d^2}.
	 */
	private static void renderBar(Matrix4fc pose, VertexConsumer buffer, Color color, float progress, boolean right, boolean galaxy) {
		Matrix4f barPose = new Matrix4f(pose)
			.translate(0.0F, CIRCLE_HEIGHT, 0.0F)
			.rotateZ((right ? 45.0F : -45.0F) * Mth.DEG_TO_RAD);
		// Rest pose for the galaxy look; rest positions are stretched to full length
		Matrix4f barRest = galaxy ? new Matrix4f().translate(0.0F, CIRCLE_HEIGHT, 0.0F)
			.rotateZ((right ? 45.0F : -45.0F) * Mth.DEG_TO_RAD) : null;
		float barLength = BAR_LENGTH * smoothEase(progress);
		// Galaxy rest positions are stretched back to the full 22-block length, so the pattern
		// stays put while the bar grows. At progress 0.5 the eased length is 22 * 0.875 = 19.25
		// and the stretch is about 1.143. Below 0.0001 the stretch stays 1 to avoid dividing by a
		// near-zero length.
		float stretch = barLength > 0.0001F ? BAR_LENGTH / barLength : 1.0F;
		float halfLen = barLength * 0.5F;
		float halfThick = BAR_THICKNESS * 0.5F;
		for (int seg = 0; seg < BAR_SEGMENTS; seg++) {
			float y0 = -halfLen + seg * barLength / BAR_SEGMENTS;
			float y1 = -halfLen + (seg + 1) * barLength / BAR_SEGMENTS;
			float d0 = halfLen > 0.0F ? Math.abs(y0) / halfLen : 0.0F;
			float d1 = halfLen > 0.0F ? Math.abs(y1) / halfLen : 0.0F;
			float taper0 = 1.0F - d0 * d0;
			float t0 = BAR_APEX_WIDTH + (halfThick - BAR_APEX_WIDTH) * Math.max(0.0F, taper0);
			// The 1 - d^2 taper gives a half-thickness of 0.5 at the centre and 0.05 at the tips.
			// Halfway out it is 0.05 + 0.45 * 0.75 = 0.3875.
			float t1 = BAR_APEX_WIDTH + (halfThick - BAR_APEX_WIDTH) * Math.max(0.0F, 1.0F - d1 * d1);
			int frontBack = color.withShade(0.8F, 0xFF);
			// The right face shading uses the lower slice's taper, so it dims toward the tips.
			int rightFace = color.withShade(0.7F + 0.3F * taper0, 0xFF);
			int leftFace = color.withShade(0.6F, 0xFF);
			// Front and back faces (+-Z)
			quad(buffer, barPose, barRest, stretch, -t0, y0, +t0, +t0, y0, +t0, +t1, y1, +t1, -t1, y1, +t1, frontBack);
			quad(buffer, barPose, barRest, stretch, +t0, y0, -t0, -t0, y0, -t0, -t1, y1, -t1, +t1, y1, -t1, frontBack);
			// Side faces (+-X)
			quad(buffer, barPose, barRest, stretch, +t0, y0, +t0, +t0, y0, -t0, +t1, y1, -t1, +t1, y1, +t1, rightFace);
			quad(buffer, barPose, barRest, stretch, -t0, y0, -t0, -t0, y0, +t0, -t1, y1, +t1, -t1, y1, -t1, leftFace);
		}
	}

	/**
	 * Shattered pillar: the shards drift, fall and tumble over time, fading
	 * with {@code (1 - progress)^2}; nothing is drawn once alpha drops to 3
	 * or below.
	 */
	private static void renderShatterShards(PillarRenderState state, Matrix4fc pose, VertexConsumer buffer, Color color, boolean galaxy) {
		float progress = Mth.clamp(state.shatterProgress, 0.0F, 1.0F);
		// Shatter progress 0..1 maps to 0..2.5 in the shard motion units.
		float time = progress * 2.5F;
		// Quadratic fade: progress 0.5 gives round(0.25 * 255) = 64. Alpha at or below 3 draws
		// nothing.
		int alpha = Mth.clamp(Math.round((1.0F - progress) * (1.0F - progress) * 255.0F), 0, 255);
		if (alpha <= 3) {
			return;
		}
		// The fall grows with the square of time. At the end of the shatter, time is 2.5 and the
		// drop is -93.75 blocks.
		float gravity = -15.0F * time * time;
		Matrix4f shardPose = new Matrix4f();
		// Each shard's transform before it moved, for the galaxy look
		Matrix4f shardRest = new Matrix4f();
		Vector3f corner = new Vector3f();
		Vector3f rest = new Vector3f();
		for (Shard shard : SHARDS) {
			shardPose.set(pose)
				.translate(shard.x + shard.vx * time, shard.y + shard.vy * time + gravity, shard.z + shard.vz * time)
				.rotateX((shard.rx + shard.rvx * time * 100.0F) * Mth.DEG_TO_RAD)
				.rotateY((shard.ry + shard.rvy * time * 100.0F) * Mth.DEG_TO_RAD)
				.rotateZ((shard.rz + shard.rvz * time * 100.0F) * Mth.DEG_TO_RAD)
				.scale(shard.size);
			// Galaxy shards stay white, only faded by alpha
			int shardColor = galaxy ? alpha << 24 | 0xFFFFFF : color.withJitter(shard.jr, shard.jg, shard.jb, alpha);
			if (galaxy) {
				shardRest.identity().translate(shard.x, shard.y, shard.z)
					.rotateX(shard.rx * Mth.DEG_TO_RAD).rotateY(shard.ry * Mth.DEG_TO_RAD).rotateZ(shard.rz * Mth.DEG_TO_RAD)
					.scale(shard.size);
			}
			// Unit square in the XY plane
			for (int k = 0; k < 4; k++) {
				float cx = (k == 1 || k == 2) ? 0.5F : -0.5F;
				float cy = (k >= 2) ? 0.5F : -0.5F;
				// Corners go around the square as (-,-), (+,-), (+,+), (-,+) for k = 0..3.
				shardPose.transformPosition(cx, cy, 0.0F, corner);
				int overlay = OverlayTexture.NO_OVERLAY;
				int light = FULL_BRIGHT;
				if (galaxy) {
					shardRest.transformPosition(cx, cy, 0.0F, rest);
					// Rest positions are scaled by 0.15 before packing. A full 45-block height
					// packs as 6.75.
					overlay = DeathdealingRender.restOverlay(rest.x * GALAXY_REST, rest.y * GALAXY_REST);
					light = DeathdealingRender.restLight(rest.z * GALAXY_REST);
				}
				buffer.addVertex(corner.x, corner.y, corner.z).setColor(shardColor).setUv(0.0F, 0.0F)
					.setOverlay(overlay).setLight(light).setNormal(0.0F, 1.0F, 0.0F);
			}
		}
	}

	private static Shard[] generateShards() {
		// A fixed seed gives every pillar and every frame the same 200 shards. A per-call seed
		// would make the shards flicker.
		Random rand = new Random(42L);
		Shard[] shards = new Shard[200];
		for (int i = 0; i < shards.length; i++) {
			Shard s = new Shard();
			// Random point in the base disc, at a random height along the pillar
			float angle = rand.nextFloat() * (float) (Math.PI * 2.0D);
			float radius = rand.nextFloat() * BASE_DIAMETER * 0.5F;
			s.x = Mth.cos(angle) * radius;
			s.z = Mth.sin(angle) * radius;
			s.y = rand.nextFloat() * PILLAR_HEIGHT;
			// Sideways spread, always falling
			s.vx = (rand.nextFloat() - 0.5F) * 4.0F;
			s.vy = -2.0F - rand.nextFloat() * 3.0F;
			s.vz = (rand.nextFloat() - 0.5F) * 4.0F;
			s.rx = rand.nextFloat() * 360.0F;
			// Shard rest transforms store the same rotation in degrees; time * 100 turns the spin
			// rates into degrees over the 0..2.5 shatter time.
			s.ry = rand.nextFloat() * 360.0F;
			s.rz = rand.nextFloat() * 360.0F;
			s.rvx = (rand.nextFloat() - 0.5F) * 2.0F;
			s.rvy = (rand.nextFloat() - 0.5F) * 2.0F;
			s.rvz = (rand.nextFloat() - 0.5F) * 2.0F;
			s.size = 0.4F + rand.nextFloat() * 1.2F;
			// Per-shard color jitter
			s.jr = (rand.nextFloat() - 0.5F) * 0.1F;
			s.jg = (rand.nextFloat() - 0.5F) * 0.1F;
			s.jb = (rand.nextFloat() - 0.5F) * 0.1F;
			shards[i] = s;
		}
		return shards;
	}

	private static void quad(VertexConsumer buffer, Matrix4fc pose, Matrix4f rest, float stretch,
							 float ax, float ay, float az, float bx, float by, float bz,
							 float cx, float cy, float cz, float dx, float dy, float dz, int color) {
		if (rest == null) {
			quad(buffer, pose, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, color);
			return;
		}
		Vector3f r = new Vector3f();
		float[][] corners = {{ax, ay, az}, {bx, by, bz}, {cx, cy, cz}, {dx, dy, dz}};
		for (float[] c : corners) {
			// Only y is stretched, since the bar's length runs along its local Y before the roll.
			rest.transformPosition(c[0], c[1] * stretch, c[2], r);
			vertex(buffer, pose, c[0], c[1], c[2], color, true, r.x, r.y, r.z);
		}
	}

	private static void quad(VertexConsumer buffer, Matrix4fc pose,
							 float ax, float ay, float az, float bx, float by, float bz,
							 float cx, float cy, float cz, float dx, float dy, float dz, int color) {
		vertex(buffer, pose, ax, ay, az, color);
		vertex(buffer, pose, bx, by, bz, color);
		vertex(buffer, pose, cx, cy, cz, color);
		vertex(buffer, pose, dx, dy, dz, color);
	}

	/** Galaxy vertex: white, with the rest position packed into overlay and light */
	private static void vertex(VertexConsumer buffer, Matrix4fc pose, float x, float y, float z, int color,
							   boolean galaxy, float rx, float ry, float rz) {
		if (!galaxy) {
			vertex(buffer, pose, x, y, z, color);
			return;
		}
		// Galaxy vertices are always opaque white. The shader colors them from the packed rest
		// position, so the color argument is ignored.
		buffer.addVertex(pose, x, y, z).setColor(0xFFFFFFFF).setUv(0.0F, 0.0F)
			.setOverlay(DeathdealingRender.restOverlay(rx * GALAXY_REST, ry * GALAXY_REST))
			.setLight(DeathdealingRender.restLight(rz * GALAXY_REST)).setNormal(0.0F, 1.0F, 0.0F);
	}

	private static void vertex(VertexConsumer buffer, Matrix4fc pose, float x, float y, float z, int color) {
		buffer.addVertex(pose, x, y, z).setColor(color).setUv(0.0F, 0.0F)
			.setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(0.0F, 1.0F, 0.0F);
	}

	/** Cubic ease-out */
	private static float smoothEase(float value) {
		float clamped = Mth.clamp(value, 0.0F, 1.0F);
		float inverse = 1.0F - clamped;
		return 1.0F - inverse * inverse * inverse;
	}

	/** Reiatsu color as float channels; near-black colors fall back to cyan. */
	private record Color(float r, float g, float b) {
		private static Color fromRgb(int rgb) {
			float r = ((rgb >> 16) & 0xFF) / 255.0F;
			float g = ((rgb >> 8) & 0xFF) / 255.0F;
			float b = (rgb & 0xFF) / 255.0F;
			// All three channels below 0.1 count as near-black, and the color falls back to cyan
			// (0, 0.75, 1).
			if (r < 0.1F && g < 0.1F && b < 0.1F) {
				return new Color(0.0F, 0.75F, 1.0F);
			}
			return new Color(r, g, b);
		}

		private static Color base(int rgb, float factor) {
			return new Color(((rgb >> 16) & 0xFF) / 255.0F * factor,
				((rgb >> 8) & 0xFF) / 255.0F * factor, (rgb & 0xFF) / 255.0F * factor);
		}

		private int withShade(float shade, int alpha) {
			return argb(this.r * shade, this.g * shade, this.b * shade, alpha);
		}

		private int withJitter(float dr, float dg, float db, int alpha) {
			return argb(this.r + dr, this.g + dg, this.b + db, alpha);
		}

		private static int argb(float r, float g, float b, int alpha) {
			int a = Mth.clamp(alpha, 0, 255);
			int ri = Mth.clamp(Math.round(r * 255.0F), 0, 255);
			int gi = Mth.clamp(Math.round(g * 255.0F), 0, 255);
			int bi = Mth.clamp(Math.round(b * 255.0F), 0, 255);
			return a << 24 | ri << 16 | gi << 8 | bi;
		}
	}

	public static final class PillarRenderState extends EntityRenderState {
		private int color;
		private float frameYaw;
		private boolean visible;
		private float pillarProgress;
		private float circleProgress;
		private float rightBarProgress;
		private float leftBarProgress;
		private float shatterProgress;
		private boolean shattered;
		private ReiatsuMaterialState material;
		private boolean deathdealing;
		private float[] reiatsu;
		private float time;
		private int ownerId;
	}

	private static final class Shard {
		float x;
		float y;
		float z;
		float vx;
		float vy;
		float vz;
		float rx;
		float ry;
		float rz;
		float rvx;
		float rvy;
		float rvz;
		float size;
		float jr;
		float jg;
		float jb;
	}
}
