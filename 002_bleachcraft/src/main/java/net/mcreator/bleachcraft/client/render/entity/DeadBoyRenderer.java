/*
 * Renders the Dead Boy by posing its GeckoLib model, recording the posed vertex positions instead
 * of drawing them, solving those positions into named pose matrices, and handing the matrices to a
 * shared mesh submitter. Capture stores a per-entity frame with age, pop time, caster and camera
 * distance. The task submission pass records and solves poses into the pending fields, and the
 * post pass consumes those fields once, fades the mesh in and submits it with the caster's tint.
 * The pending fields carry state from one pass to the next, so the submission pass must run before
 * the post pass for the same entity.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.zombie.ZombieKitMath;
import net.mcreator.bleachcraft.client.zombie.DdbcLocators;
import net.mcreator.bleachcraft.client.zombie.DdbcMeshes;
import net.mcreator.bleachcraft.client.zombie.ZombieClient;
import net.mcreator.bleachcraft.entity.DeadBoyEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

public final class DeadBoyRenderer extends GeoEntityRenderer<DeadBoyEntity, DeadBoyRenderer.State> {
	/**
	 * Holds what the post pass needs; age and popAge are in seconds, and popAge is -1 while the
	 * entity is not popping.
	 */
	public record Frame(int entityId, boolean flip, double age, double popAge, int casterId, double distanceSq) {}
	public static final class State extends EntityRenderState implements GeoRenderState {
		Frame frame;
		private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();
		@Override public <D> void addGeckolibData(DataTicket<D> t, D d) { data.put(t, d); }
		@Override public boolean hasGeckolibData(DataTicket<?> t) { return data.containsKey(t); }
		public Map<DataTicket<?>, Object> getDataMap() { return data; }
	}
	static final double FORM_FADE = 0.25;
	/**
	 * Game tick at which each entity id was first seen popping; shared by all renderers and only
	 * emptied in bulk.
	 */
	private static final Map<Integer, Long> POPPED = new HashMap<>();
	private DdbcLocators.Table table;
	private final Recorder recorder = new Recorder();

	public DeadBoyRenderer(EntityRendererProvider.Context context) {
		super(context, new Model());
		this.shadowRadius = 0f;
		ZombieClient.register();
	}

	@Override protected float getDeathMaxRotation(GeoRenderState state) { return 0f; }
	@Override public long getInstanceId(DeadBoyEntity e, Void r) { return e.getId(); }
	@Override public State createRenderState(DeadBoyEntity e, Void r) { return new State(); }

	@Override
	public void captureDefaultRenderState(DeadBoyEntity e, Void r, State s, float t) {
		super.captureDefaultRenderState(e, r, s, t);
		long now = e.level().getGameTime();
		double popAge = -1;
		// Phase 2 or dying counts as popping. The first sighting stores the current tick: first
		// seen at tick 1000, now 1010 with partial tick 0.5, gives 10.5 / 20 = 0.525 seconds. Past
		// 512 entries the map is cleared, which restarts the clock for any entity still popping.
		if (e.phase() == 2 || e.isDeadOrDying()) {
			if (POPPED.size() > 512) POPPED.clear();
			popAge = (now - POPPED.computeIfAbsent(e.getId(), id -> now) + t) / 20.0;
		}
		int caster = ZombieClient.deadBoyCaster(e);
		s.frame = new Frame(e.getId(), e.skullFlipped(), (e.tickCount + t) / 20.0, popAge, caster,
			s.distanceToCameraSq);
	}

	@Override public void adjustModelBonesForRender(RenderPassInfo<State> p, BoneSnapshots bones) {
		// Clears the skip flags on every bone so nothing is hidden, because the recorded vertex
		// count must match the locator table.
		for (GeoBone bone : p.model().boneLookup().get().values()) {
			BoneSnapshot s = bones.get(bone);
			if (s != null) s.skipRender(false).skipChildrenRender(false);
		}
	}

	static final int ORDER = 104;

	public void submitRenderTasks(RenderPassInfo<State> p, OrderedSubmitNodeCollector c, RenderType t) {
		// Cleared first so an early return or an exception never leaves an earlier entity's poses
		// for the post pass.
		pending = null;
		Frame f = p.renderState().frame;
		if (f == null || p.model().isMissingno()) return;
		// Once the pop clip's length, converted from ticks to seconds, has elapsed, the entity is
		// no longer drawn.
		if (f.popAge() >= ZombieKitMath.DEAD_BOY_POP.length() / 20.0) return;
		try {
			// Built lazily from the top-level bones and reused across entities for as long as the
			// vertex count still matches.
			if (table == null) table = DdbcLocators.table(p.model().topLevelBones());
			// Record the vertex positions of the posed model at full brightness.
			recorder.count = 0;
			p.renderPosed(() -> p.model().render(p, recorder, 15728880, OverlayTexture.NO_OVERLAY, -1));
			if (recorder.count != table.vertices()) {
				// Vertex count changed; rebuild the table once before giving up.
				table = DdbcLocators.table(p.model().topLevelBones());
				if (recorder.count != table.vertices()) return;
			}
			Map<String, Matrix4f> poses = new HashMap<>();
			// Passes only the first count vertices, trimming the recorder's spare capacity.
			DdbcLocators.poses(java.util.Arrays.copyOf(recorder.xyz, recorder.count * 3),
				table, poses);
			pending = poses;
			pendingFrame = f;
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.debug("Dead Boy: pose: {}", exception.toString());
		}
	}

	private Map<String, Matrix4f> pending;
	private Frame pendingFrame;

	@Override public void postRenderPass(RenderPassInfo<State> p, SubmitNodeCollector c) {
		super.postRenderPass(p, c);
		// Takes and clears both fields so each recorded pose set is submitted at most once.
		Map<String, Matrix4f> poses = pending;
		Frame f = pendingFrame;
		pending = null;
		pendingFrame = null;
		if (poses == null || f == null) return;
		// Fades in over FORM_FADE seconds along a smoothstep curve: at age 0.125 the input is 0.5,
		// and alpha is 0.5 * 0.5 * (3 - 1) = 0.5.
		float alpha = (float) Math.min(1.0, smooth(f.age() / FORM_FADE));
		if (alpha <= 0.002f) return;
		ClientLevel level = Minecraft.getInstance().level;
		ZombieClient.Tint tint = ZombieClient.ddbcTint(level, f.casterId());
		// An identity pose is passed, and parts look up their matrices by name in the solved map.
		DdbcMeshes.submit(DdbcMeshes.Creature.DEAD_BOY, IDENTITY, poses::get, f.flip(),
			tint.profile(), tint.colour(), alpha, c, ORDER, f.distanceSq());
	}

	private static final PoseStack.Pose IDENTITY = new PoseStack().last();

	/**
	 * Clamps to 0..1, then returns 3t squared minus 2t cubed, which is flat at both ends.
	 */
	private static double smooth(double x) {
		double t = Math.clamp(x, 0, 1);
		return t * t * (3 - 2 * t);
	}

	/**
	 * Vertex sink that keeps only positions, three floats per vertex; colour, UV, normal and line
	 * width calls are ignored. Capacity starts at 512 vertices and doubles whenever a vertex would
	 * overflow it. The caller resets count before each recording.
	 */
	private static final class Recorder implements VertexConsumer {
		float[] xyz = new float[1536];
		int count;
		@Override public VertexConsumer addVertex(float x, float y, float z) {
			if (count * 3 + 3 > xyz.length) xyz = java.util.Arrays.copyOf(xyz, xyz.length * 2);
			xyz[count * 3] = x; xyz[count * 3 + 1] = y; xyz[count * 3 + 2] = z;
			count++;
			return this;
		}
		@Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
		@Override public VertexConsumer setColor(int c) { return this; }
		@Override public VertexConsumer setUv(float u, float v) { return this; }
		@Override public VertexConsumer setUv1(int u, int v) { return this; }
		@Override public VertexConsumer setUv2(int u, int v) { return this; }
		@Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
		@Override public VertexConsumer setLineWidth(float w) { return this; }
	}

	/**
	 * Geometry and animation share one identifier, and the texture is the same for every state.
	 */
	static final class Model extends GeoModel<DeadBoyEntity> {
		private static final Identifier GEO = Identifier.fromNamespaceAndPath(
			"bleachcraft", "zombie/dead_boy");
		private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
			"bleachcraft", "textures/vfx/ddbc/body.png");
		@Override public Identifier getModelResource(GeoRenderState s) { return GEO; }
		public Identifier getTextureResource(GeoRenderState s) { return TEXTURE; }
		@Override public Identifier getAnimationResource(DeadBoyEntity a) { return GEO; }
	}
}
