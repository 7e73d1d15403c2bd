package net.mcreator.bleachcraft.client.vfx.hollow;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * Captures the bone matrices of an entity's model as it renders, for casters of tracked hollow-arts
 * moves. The capture is a matrix grab layered on the normal render pass, not a second pass.
 */
public final class HollowArtsBodyLayer<T extends GeoAnimatable, O, R extends GeoRenderState>
		extends GeoRenderLayer<T, O, R> {
	/**
	 * Ticket that carries one capture from addRenderData to the per-bone pass of the same render
	 * state.
	 */
	private static final DataTicket<Capture> TICKET = DataTicket.create("bleachcraft_hollow_arts_body", Capture.class);
	/** Moves whose casters get captured; {@link #track} adds to it, {@link #wanted} reads it. */
	private static final Set<HollowArtsMath.Move> TRACKED = EnumSet.noneOf(HollowArtsMath.Move.class);
	/**
	 * Keyed by entity id; each render replaces the previous capture, and stale entries are removed
	 * only when read.
	 */
	private static final Map<Integer, Capture> LIVE = new HashMap<>();
	/** A capture older than this was not refreshed, so its entity is treated as no longer rendering. */
	private static final long FRESH_NANOS = 100_000_000L;

	/** @param bone the live bone; @param matrix the bone's render pose shifted back by its pivot (in blocks). */
	public record BonePose(GeoBone bone, Matrix4f matrix) {
	}

	/** Per-entity capture: the bone matrices last drawn for one entity. */
	public static final class Capture {
		public final int entityId;
		public final List<BonePose> bones = new ArrayList<>();
		public BakedGeoModel model;
		public Identifier texture;
		long nanos;

		Capture(int entityId) {
			this.entityId = entityId;
		}

		public BonePose bone(String name) {
			for (BonePose b : bones) if (b.bone().name().equals(name)) return b;
			return null;
		}
	}

	public HollowArtsBodyLayer(GeoRenderer<T, O, R> renderer) {
		super(renderer);
	}

	/** Ask for captures of casters of @p move. */
	public static synchronized void track(HollowArtsMath.Move move) {
		TRACKED.add(move);
	}

	/** The live capture for {@code entityId}, or null when there is none or it was not refreshed within FRESH_NANOS. */
	public static Capture capture(int entityId) {
		Capture c = LIVE.get(entityId);
		if (c == null) return null;
		// 100 ms without a refresh means the entity stopped rendering, so the entry is removed and
		// null returned.
		if (System.nanoTime() - c.nanos > FRESH_NANOS) {
			LIVE.remove(entityId);
			return null;
		}
		return c;
	}

	private static boolean wanted(int entityId) {
		if (TRACKED.isEmpty()) return false;
		for (HollowArtsClient.Cast c : HollowArtsClient.casts()) {
			if (c.casterId == entityId && TRACKED.contains(c.move)) return true;
		}
		return false;
	}

	@Override public void addRenderData(T animatable, O owner, R state, float partial) {
		// Only entities currently casting a tracked move get a capture.
		if (owner instanceof Entity e && wanted(e.getId())) {
			// A new, empty capture is made each frame, so bones never pile up across frames.
			state.addGeckolibData(TICKET, new Capture(e.getId()));
		}
	}

	@Override public void addPerBoneRender(RenderPassInfo<R> pass, BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
		R state = pass.renderState();
		Capture capture = state.getGeckolibData(TICKET);
		if (capture == null) return;
		// Invisible entities are not captured, so their earlier capture ages out.
		if (state instanceof EntityRenderState es && es.isInvisible)
			return;
		BakedGeoModel model = getDefaultBakedModel(state);
		capture.model = model;
		capture.texture = getTextureResource(state);
		capture.nanos = System.nanoTime();
		// Published before any bone is added; bones are filled in as the pass draws them.
		LIVE.put(capture.entityId, capture);
		for (GeoBone top : model.topLevelBones()) visit(top, capture, consumer);
	}

	private void visit(GeoBone bone, Capture capture, BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
		// Only bones that own cubes are recorded; bones without cubes are still walked for their
		// children.
		if (bone instanceof CuboidGeoBone cuboid && cuboid.cubes.length > 0) {
			consumer.accept(bone, (renderPass, posed, tasks) -> {
				// Hidden bones are left out, so a missing bone from bone(name) can mean it was
				// hidden this frame.
				if (posed.frameSnapshot != null && posed.frameSnapshot.isHidden()) return;
				// Shift back by the pivot so callers can apply the matrix to model-unit positions.
				Matrix4f m = new Matrix4f(renderPass.poseStack().last().pose());
				// Pivots are in model units of 1/16 block, e.g. a pivot y of 24 shifts by -1.5
				// blocks.
				m.translate(-posed.pivotX() / 16f, -posed.pivotY() / 16f, -posed.pivotZ() / 16f);
				capture.bones.add(new BonePose(posed, m));
				capture.nanos = System.nanoTime(); // a bone drawn this pass, still rendering
			});
		}
		for (GeoBone child : bone.children()) visit(child, capture, consumer);
	}
}
