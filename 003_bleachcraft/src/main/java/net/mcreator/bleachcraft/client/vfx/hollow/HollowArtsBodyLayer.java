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
 * Captures, for each rendered entity casting a tracked Hollow Arts move, the pose of
 * every drawn bone this frame, so the manifestations can rebuild the body from it.
 *
 * <p>The poses are read from GeckoLib's own render through the {@code addPerBoneRender}
 * hook. Invisible entities are not captured, and a capture that has not been refreshed
 * for {@link #FRESH_NANOS} is dropped.
 */
public final class HollowArtsBodyLayer<T extends GeoAnimatable, O, R extends GeoRenderState>
		extends GeoRenderLayer<T, O, R> {

	/** One rendered bone + its pose matrix with the pivot translation undone. */
	public record BonePose(GeoBone bone, Matrix4f matrix) {
	}

	/** A frame's harvest for one entity. Exposed live — read it only in that frame. */
	public static final class Capture {
		/**
		 * One Capture is tied to one entity id, and LIVE holds at most one per id.
		 */
		public final int entityId;
		public final List<BonePose> bones = new ArrayList<>();
		/** The baked model the bones came from. */
		public BakedGeoModel model;
		/** The texture the model was rendered with. */
		public Identifier texture;
		long nanos;

		Capture(int entityId) {
			this.entityId = entityId;
		}

		/** First harvested bone with this exact name, or null. */
		public BonePose bone(String name) {
			for (BonePose b : bones)
				if (b.bone().name().equals(name))
					return b;
			return null;
		}
	}

	private static final DataTicket<Capture> TICKET = DataTicket.create(
			"bleachcraft_hollow_arts_body", Capture.class);

	/** Moves that want a capture of their caster. */
	private static final Set<HollowArtsMath.Move> TRACKED = EnumSet.noneOf(HollowArtsMath.Move.class);

	/** Latest harvest per tracked entity. */
	private static final Map<Integer, Capture> LIVE = new HashMap<>();

	/** A capture older than this is dropped. */
	private static final long FRESH_NANOS = 100_000_000L;

	public HollowArtsBodyLayer(GeoRenderer<T, O, R> renderer) {
		super(renderer);
	}

	/** This move wants a capture of its caster from now on. */
	public static synchronized void track(HollowArtsMath.Move move) {
		TRACKED.add(move);
	}

	/** The latest harvest for one entity, or null when none is fresh. */
	public static Capture capture(int entityId) {
		Capture c = LIVE.get(entityId);
		if (c == null)
			return null;
		// Expired entries are removed only when looked up here; entities that are never queried
		// again stay in LIVE until clearAll.
		if (System.nanoTime() - c.nanos > FRESH_NANOS) {
			LIVE.remove(entityId);
			return null;
		}
		return c;
	}

	/** Whether this entity is casting any tracked move. */
	private static boolean wanted(int entityId) {
		// Skips going through the casts when no move has asked for captures.
		if (TRACKED.isEmpty())
			return false;
		for (HollowArtsClient.Cast c : HollowArtsClient.casts())
			if (c.casterId == entityId && TRACKED.contains(c.move))
				return true;
		return false;
	}

	@Override
	public void addRenderData(T animatable, O t, R renderState, float partialTick) {
		// A new Capture is made for every render, so bones from earlier frames never pile up in
		// one list.
		if (t instanceof Entity e && wanted(e.getId()))
			renderState.addGeckolibData(TICKET, new Capture(e.getId()));
	}

	@Override
	public void addPerBoneRender(RenderPassInfo<R> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
		R renderState = renderPassInfo.renderState();
		Capture capture = renderState.getGeckolibData(TICKET);
		if (capture == null)
			return;
		// Invisible entities are not captured.
		if (renderState instanceof EntityRenderState es && es.isInvisible)
			return;

		BakedGeoModel model = getDefaultBakedModel(renderState);
		capture.model = model;
		capture.texture = getTextureResource(renderState);
		capture.nanos = System.nanoTime();
		// Published before any bone is recorded, so a reader in the same frame may see a partial
		// bone list.
		LIVE.put(capture.entityId, capture);

		for (GeoBone top : model.topLevelBones())
			visit(top, capture, consumer);
	}

	/**
	 * Recursion depth follows the bone tree depth, and the whole model is walked every time this
	 * layer's per-bone hook runs for a tracked entity.
	 */
	private void visit(GeoBone bone, Capture capture, BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
		// Only bones that actually draw cubes are captured, but children are walked
		// regardless: a cube-less bone can still hold bones with cubes.
		if (bone instanceof CuboidGeoBone cuboid && cuboid.cubes.length > 0) {
			// Records the bone's pose when it is rendered; hidden bones are skipped.
			consumer.accept(bone, (renderPass, posed, tasks) -> {
				if (posed.frameSnapshot != null && posed.frameSnapshot.isHidden())
					return;
				// The pose is copied because the pose stack's matrix keeps changing after this
				// bone is drawn.
				Matrix4f m = new Matrix4f(renderPass.poseStack().last().pose());
				// Undo the pivot translation contained in the pose.
				m.translate(-posed.pivotX() / 16f, -posed.pivotY() / 16f, -posed.pivotZ() / 16f);
				capture.bones.add(new BonePose(posed, m));
				// Every recorded bone refreshes the timestamp, so the capture counts as fresh from
				// the last bone drawn.
				capture.nanos = System.nanoTime();
			});
		}
		for (GeoBone child : bone.children())
			visit(child, capture, consumer);
	}

	/** Forgets every harvested capture. */
	public static void clearAll() {
		LIVE.clear();
	}
}
