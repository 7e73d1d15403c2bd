/*
 * Diverts garment bone geometry drawn into a staged vertex buffer away from CPU vertex writing, so
 * it can be captured as topology and handed to a GPU backend, with a rebuilt CPU mesh whenever
 * that route is refused. A wrapper renderer from plain() raises plainDepth while the garment
 * renders, and State.wrap hands each Draw a SwitchingConsumer. capture() acts only inside that
 * depth and through that consumer: it admits the draw, records the captured part and raises the
 * draw's counts as if the vertices had been written, while appended() records ordinary CPU meshes
 * in the same ordered list. beforeUpload() freezes each draw into a plan and asks the backend for
 * output, execute() returns that output or a late CPU fallback, and endDraw() releases everything.
 * OWNERS and BORROWED are static maps shared by every State, so per-frame cleanup in endDraw keeps
 * them from growing.
 */
package net.mcreator.bleachcraft.client.render.garment;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.irisshaders.iris.vertices.NormI8;
import net.irisshaders.iris.vertices.NormalHelper;
import net.irisshaders.iris.vertices.views.QuadView;
import net.mcreator.bleachcraft.client.render.player.HairPhysics;
import net.mcreator.bleachcraft.mixin.garment.GarmentDrawAccessor;
import net.mcreator.bleachcraft.mixin.garment.GarmentStagedAccessor;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.neoforged.fml.ModList;

import org.joml.Options;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

/** Optional GPU path for plain wardrobe garment meshes, enabled by the {@code bleachcraft.garmentGpu} system property. */
public final class GarmentGpuStaging {
	public static final String ENABLE_PROPERTY = "bleachcraft.garmentGpu";
	/**
	 * Boolean.getBoolean is read once when the class initialises, so the property must be "true"
	 * by then; setting it later has no effect.
	 */
	private static final boolean ENABLED = Boolean.getBoolean(ENABLE_PROPERTY);
	/**
	 * Per-draw vertex cap, checked after each capture and also passed to topology capture and the
	 * plan builder.
	 */
	static final int MAX_VERTICES = 262_144;
	static final int MAX_BYTES = 64 * 1024 * 1024;
	/**
	 * Occurrence cap passed both to topology capture and to lease retention.
	 */
	private static final int MAX_OCCURRENCES = 262_144;
	private static final long MAX_INPUT_BYTES = MAX_BYTES;
	/**
	 * Lets the static appended() hook find the DrawState for a bare Draw without its buffer;
	 * entries are added in State.wrap and removed in endDraw, and keys compare by reference.
	 */
	private static final Map<StagedVertexBuffer.Draw, DrawState> OWNERS = new IdentityHashMap<>();
	/**
	 * Each ExecuteInfo handed out by execute() maps to the backend output it came from, so
	 * consumed() can close that output once; endDraw drops any entries still left.
	 */
	private static final Map<StagedVertexBuffer.ExecuteInfo, GarmentGpuBackend.Output> BORROWED = new IdentityHashMap<>();
	/**
	 * Nesting depth of PlainWardrobeGeometry.render; capture() does nothing while it is zero.
	 */
	private static int plainDepth;
	/**
	 * Actor reported to GarmentGpuProof for the render currently in progress; saved and restored
	 * around each wrapped render.
	 */
	private static UUID proofActor;
	private GarmentGpuStaging() {}
	public static boolean enabled() {
		return ENABLED;
	}
	/**
	 * Passes a null actor, so proof reports from this overload carry no actor; when disabled or
	 * ineligible the original renderer is returned unchanged and nothing is wrapped.
	 */
	public static SubmitNodeCollector.CustomGeometryRenderer plain(boolean eligible, SubmitNodeCollector.CustomGeometryRenderer original) {
		if (ENABLED && eligible)
			return plain(eligible, null, original);
		return original;
	}
	public static SubmitNodeCollector.CustomGeometryRenderer plain(boolean eligible, UUID actor, SubmitNodeCollector.CustomGeometryRenderer original) {
		// The actor is kept only if proof was requested when the wrapper was built.
		return ENABLED && eligible ? new PlainWardrobeGeometry(original, GarmentGpuProof.requested() ? actor : null) : original;
	}
	/**
	 * Marks the span during which capture() may intercept geometry headed for a SwitchingConsumer.
	 */
	private record PlainWardrobeGeometry(SubmitNodeCollector.CustomGeometryRenderer original, UUID actor) implements SubmitNodeCollector.CustomGeometryRenderer {
		@Override
		public void render(PoseStack.Pose pose, VertexConsumer consumer) {
			// Increment before delegating and decrement in finally keep the depth balanced even if
			// the original throws; with two nested wrappers the depth goes 1, 2, 1, 0 and stays
			// non-zero until the outer one returns.
			plainDepth++;
			// Restoring the previous actor in finally means a nested render for a different actor
			// does not leave its actor behind for the outer one.
			UUID previous = proofActor;
			if (GarmentGpuProof.requested())
				proofActor = actor;
			try {
				original.render(pose, consumer);
			} finally {
				plainDepth--;
				if (GarmentGpuProof.requested())
					proofActor = previous;
			}
		}
	}
	/**
	 * The staged buffer is cast to this interface to reach its garment State and the raw per-draw
	 * builder that SwitchingConsumer forwards to.
	 */
	public interface Owner {
		State bleachcraft$garmentState(boolean create);
		VertexConsumer bleachcraft$rawBuilder(StagedVertexBuffer.Draw draw);
	}
	/**
	 * Per-buffer bookkeeping: one DrawState per native draw in insertion order, plus skin leases
	 * shared by all of the buffer's draws. uploaded blocks new wrapping and admission once
	 * beforeUpload has run, and replacing mutes wrap and appended while a fallback mesh is being
	 * re-appended.
	 */
	public static final class State {
		private final StagedVertexBuffer buffer;
		private final Map<StagedVertexBuffer.Draw, DrawState> draws = new IdentityHashMap<>();
		private final List<DrawState> drawOrder = new ArrayList<>();
		/**
		 * One lease per deformer per State, so several draws using the same skin share it;
		 * leaseOrder fixes the order of the domains sent to the backend.
		 */
		private final Map<HairPhysics.Deformer, LeaseLog> leases = new IdentityHashMap<>();
		private final List<LeaseLog> leaseOrder = new ArrayList<>();
		/**
		 * Captured parts summed over all draws of this buffer, capped at 2048 by segmentCapacity.
		 */
		private int gpuSegments;
		private boolean uploaded;
		private boolean replacing;
		public State(StagedVertexBuffer buffer) {
			this.buffer = buffer;
		}
		public boolean uploaded() {
			return uploaded;
		}
		/**
		 * Returns the original consumer after upload or during replacement, so those writes go
		 * straight to the buffer. Otherwise it creates the DrawState on the first call for a draw,
		 * registering it in OWNERS and drawOrder, and later calls get the same SwitchingConsumer.
		 */
		public VertexConsumer wrap(StagedVertexBuffer.Draw draw, VertexConsumer original) {
			if (replacing || uploaded)
				return original;
			DrawState state = draws.computeIfAbsent(draw, key -> {
				DrawState added = new DrawState(this, key);
				OWNERS.put(key, added);
				drawOrder.add(added);
				return added;
			});
			if (state.consumer == null)
				state.consumer = new SwitchingConsumer(state);
			return state.consumer;
		}
		/**
		 * Must run exactly once between endDraw calls; a second call throws.
		 */
		public void beforeUpload() {
			if (uploaded)
				throw new IllegalStateException("Garment staging already uploaded");
			((GarmentStagedAccessor)buffer).bleachcraft$finishBuilder();
			for (DrawState draw : drawOrder) {
				// A draw with no captured part keeps its appended data and is not touched here.
				if (!draw.hasGpu)
					continue;
				GarmentGpuQaMetrics.count(GarmentGpuQaMetrics.Event.WHOLE_DRAW_CANDIDATES);
				// Used as the refusal text when freeze left no plan or marked the draw
				// unsupported; a backend refusal replaces it.
				String backendRefusal = "complete Draw backend/admission refusal";
				draw.freeze();
				if (draw.plan != null && draw.supported) {
					ArrayList<GarmentGpuEmissionEncoding.Segment> emissions = new ArrayList<>();
					// Identity map used as a set of every lease referenced by an occurrence of
					// this draw's captured parts.
					IdentityHashMap<GarmentGpuSkinLease, Boolean> requiredLeases = new IdentityHashMap<>();
					// Only GPU ranges become emissions, each with its capture, its first vertex
					// within the draw and the Iris ids taken at capture time; CPU slices travel
					// inside the plan.
					for (GarmentGpuDrawPlan.Segment segment : draw.plan.segments()) {
						if (segment instanceof GarmentGpuDrawPlan.GpuRange range) {
							CapturedPart part = draw.captures.get((GarmentGpuTopology.Captured)range.descriptor());
							emissions.add(new GarmentGpuEmissionEncoding.Segment(part.capture, range.firstVertex(), part.ids));
							for (GarmentGpuSkinLease.Occurrence occurrence : part.capture.occurrences())
								requiredLeases.put(occurrence.lease(), Boolean.TRUE);
						}
					}
					ArrayList<GarmentGpuSkinEncoding.Domain> domains = new ArrayList<>();
					// Domains follow leaseOrder (first-capture order) but include only leases this
					// draw needs, so leases used only by other draws of the buffer are left out.
					for (LeaseLog lease : leaseOrder) {
						if (requiredLeases.containsKey(lease.lease))
							domains.add(new GarmentGpuSkinEncoding.Domain(lease.lease, lease.lease.occurrences()));
					}
					if (GarmentGpuProof.active())
						GarmentGpuProof.frozen(draw.proofCandidate, draw.plan, draw.access.bleachcraft$format(), draw.access.bleachcraft$sorting(), draw.material, draw.ordering);
					// The position offset tells the backend where position sits in each vertex;
					// the FMA flag comes from FmaPolicy, and a sort policy is passed only when
					// sorted ordering was selected at admission.
					GarmentGpuBackend.Request request = new GarmentGpuBackend.Request(draw.plan, domains, emissions, draw.format,
						draw.access.bleachcraft$format().getElement("Position").offset(), draw.projection, GarmentGpuStaging.FmaPolicy.FUSED,
						draw.sortSelection == null ? null : draw.sortSelection.policy(), draw.ordering);
					GarmentGpuQaMetrics.count(GarmentGpuQaMetrics.Event.BACKEND_ATTEMPTS);
					GarmentGpuBackend.Preparation result = GarmentGpuBackend.INSTANCE.tryPrepare(request);
					draw.output = result.output();
					if (draw.output != null)
						GarmentGpuQaMetrics.count(GarmentGpuQaMetrics.Event.ACCEPTED_SUBMISSIONS);
					if (result.refusal() != null)
						backendRefusal = result.refusal();
				}
				// Without output the whole draw is rebuilt as a CPU mesh; with output the CPU
				// vertex data is freed because the backend now supplies the draw.
				if (draw.output == null) {
					GarmentGpuQaMetrics.count(GarmentGpuQaMetrics.Event.PREPARATION_CPU_FALLBACKS);
					if (GarmentGpuProof.active())
						GarmentGpuProof.refused(draw.draw, backendRefusal);
					draw.installCpuFallback();
				} else
					draw.access.bleachcraft$freeVertexData();
				// Parts can go because a draw that later reaches execute with output also has a
				// plan, and fallbackMesh then reads captures rather than parts.
				draw.parts.clear();
			}
			uploaded = true;
		}
		/**
		 * Returns null for draws without backend output. A current output returns its ExecuteInfo
		 * and registers it as borrowed; a stale output, or one whose info throws, is closed and
		 * replaced by a private one-draw buffer holding the fallback mesh, uploaded at once and
		 * released by endDraw.
		 */
		public StagedVertexBuffer.ExecuteInfo execute(StagedVertexBuffer.Draw nativeDraw) {
			DrawState draw = draws.get(nativeDraw);
			if (draw == null || draw.output == null)
				return null;
			if (draw.output.current()) {
				try {
					StagedVertexBuffer.ExecuteInfo info = draw.output.executeInfo();
					BORROWED.put(info, draw.output);
					GarmentGpuQaMetrics.count(GarmentGpuQaMetrics.Event.EXECUTE_INFO_RETURNS);
					return info;
				} catch (RuntimeException refused) {
					if (GarmentGpuProof.active())
						GarmentGpuProof.refused(draw.draw, "native sequential index resolution refused");
				}
			}
			GarmentGpuQaMetrics.count(GarmentGpuQaMetrics.Event.LATE_CPU_FALLBACKS);
			draw.output.close();
			draw.output = null;
			draw.lateFallback = new StagedVertexBuffer(() -> "BleachCraft garment stale fallback", 4096);
			// fallbackMesh sizes itself from the draw's vertex count, which capture() raised to
			// include the captured vertices.
			StagedVertexBuffer.Draw fallbackDraw = draw.lateFallback.appendDraw(draw.access.bleachcraft$format(), PrimitiveTopology.QUADS, draw.access.bleachcraft$sorting());
			MeshData mesh = draw.fallbackMesh();
			((GarmentDrawAccessor)fallbackDraw).bleachcraft$append(mesh);
			draw.lateFallback.upload();
			return draw.lateFallback.getExecuteInfo(fallbackDraw);
		}
		/**
		 * False once a late fallback has replaced the output, as well as for unknown draws.
		 */
		public boolean ownsOutput(StagedVertexBuffer.Draw draw) {
			DrawState state = draws.get(draw);
			return state != null && state.output != null;
		}
		/**
		 * Releases each draw in order: unregisters it, closes its output, late fallback and
		 * fallback storage, and frees its vertex data, then resets the State for the next frame.
		 */
		public void endDraw() {
			for (DrawState draw : drawOrder) {
				if (GarmentGpuProof.requested())
					GarmentGpuProof.retired(draw.proofCandidate);
				OWNERS.remove(draw.draw);
				// Dropping borrowed entries that point at this output means a later consumed() for
				// that info finds nothing to close.
				BORROWED.entrySet().removeIf(entry -> entry.getValue() == draw.output);
				if (draw.output != null)
					draw.output.close();
				if (draw.lateFallback != null) {
					draw.lateFallback.endFrame();
					draw.lateFallback.close();
				}
				if (draw.fallbackStorage != null)
					draw.fallbackStorage.close();
				draw.access.bleachcraft$freeVertexData();
			}
			draws.clear();
			drawOrder.clear();
			leases.clear();
			leaseOrder.clear();
			gpuSegments = 0;
			uploaded = false;
		}
	}
	/**
	 * remove() makes this close a borrowed output at most once; an unknown info is ignored.
	 */
	public static void consumed(StagedVertexBuffer.ExecuteInfo info) {
		if (!ENABLED)
			return;
		GarmentGpuBackend.Output output = BORROWED.remove(info);
		if (output != null)
			output.close();
	}
	/**
	 * Records the prepared render type and material chosen for a draw. If a different prepared
	 * type is selected for a draw that already has one, the draw is marked unsupported; the
	 * material simply takes the latest value.
	 */
	public static void selected(StagedVertexBuffer buffer, StagedVertexBuffer.Draw draw, PreparedRenderType prepared, RenderType material) {
		if (!ENABLED)
			return;
		State state = ((Owner)buffer).bleachcraft$garmentState(false);
		DrawState entry = state == null ? null : state.draws.get(draw);
		if (entry == null)
			return;
		if (entry.prepared != null && entry.prepared != prepared)
			entry.supported = false;
		else
			entry.prepared = prepared;
		entry.material = material;
	}
	/**
	 * Records each CPU mesh in the same ordered list as captured parts, and ignores appends made
	 * while a fallback is being re-appended. A different format object, or a vertex count that is
	 * not a whole number of quads (6 gives 6 & 3 = 2), marks the draw unsupported.
	 */
	public static void appended(StagedVertexBuffer.Draw draw, MeshData mesh) {
		if (!ENABLED)
			return;
		DrawState state = OWNERS.get(draw);
		if (state == null || state.owner.replacing)
			return;
		state.parts.add(mesh);
		if (mesh.drawState().format() != state.access.bleachcraft$format() || (mesh.drawState().vertexCount() & 3) != 0)
			state.supported = false;
	}
	/**
	 * Returns null when it declined before emitting anything; otherwise returns
	 * topology.emitted(), including for empty topologies and for incomplete captures that were
	 * written on the CPU.
	 */
	public static Boolean capture(GeoBone bone, HairPhysics.Deformer skin, PoseStack pose, VertexConsumer consumer, int light, int overlay, int colour, Predicate<GeoCube> skip) {
		// Acts only inside a wrapped render, only for the consumer handed out by State.wrap, which
		// links it to a DrawState, and only for garment skins.
		if (!ENABLED || plainDepth == 0 || !(consumer instanceof SwitchingConsumer switching) || !HairPhysics.isGarmentSkin(skin))
			return null;
		GarmentGpuQaMetrics.count(GarmentGpuQaMetrics.Event.CAPTURE_ATTEMPTS);
		DrawState draw = switching.state;
		if (GarmentGpuProof.active())
			GarmentGpuProof.observed(proofActor, draw.draw);
		if (!admitCapture(draw, skin))
			return null;
		GarmentGpuTopology topology;
		try {
			topology = HairPhysics.captureGarmentTopology(bone, skin, skip, MAX_VERTICES, MAX_OCCURRENCES);
		} catch (GarmentGpuTopology.CapacityExceededException refused) {
			draw.refuse(GarmentGpuProof.AdmissionRefusal.TOPOLOGY_CAP);
			return null;
		}
		int count = topology.vertices().size();
		// Nothing to capture, so the draw is marked refused but emitted() is still returned.
		if (count == 0) {
			draw.refuse(GarmentGpuProof.AdmissionRefusal.EMPTY_TOPOLOGY);
			return topology.emitted();
		}
		((GarmentStagedAccessor)draw.owner.buffer).bleachcraft$finishBuilder();
		int next;
		try {
			// addExact catches int overflow; a draw already holding 262,000 vertices plus a
			// capture of 200 gives 262,200, over the 262,144 cap, and is refused.
			next = Math.addExact(draw.access.bleachcraft$vertexCount(), count);
		} catch (ArithmeticException refused) {
			draw.refuse(GarmentGpuProof.AdmissionRefusal.VERTEX_OVERFLOW);
			return null;
		}
		if (next > MAX_VERTICES) {
			draw.refuse(GarmentGpuProof.AdmissionRefusal.VERTEX_CAP);
			return null;
		}
		// A lease is retained only the first time a skin is seen in this State and reused after
		// that.
		LeaseLog lease = draw.owner.leases.get(skin);
		if (lease == null) {
			lease = new LeaseLog(HairPhysics.retainGarmentLease(skin, MAX_OCCURRENCES, MAX_INPUT_BYTES));
			draw.owner.leases.put(skin, lease);
			draw.owner.leaseOrder.add(lease);
		}
		GarmentGpuTopology.Captured captured = HairPhysics.captureGarment(topology, skin, lease.lease, pose, light, overlay, colour);
		// An incomplete capture is refused for the GPU route, but its geometry is still emitted
		// through the switching consumer onto the CPU builder.
		if (!captured.complete()) {
			draw.refuse(GarmentGpuProof.AdmissionRefusal.INCOMPLETE_CAPTURE);
			captured.emitCpu(switching);
			return topology.emitted();
		}
		if (GarmentGpuProof.active())
			GarmentGpuProof.oracle(draw.proofCandidate, captured, draw.access.bleachcraft$format(), draw.ids, proofActor, draw.prepared, draw.material);
		CapturedPart part = new CapturedPart(captured, draw.ids);
		draw.parts.add(part);
		draw.captures.put(captured, part);
		// hasGpu makes beforeUpload process this draw.
		draw.hasGpu = true;
		draw.owner.gpuSegments++;
		GarmentGpuQaMetrics.captured(count);
		// Counts are raised as if the vertices had been written so the draw's metadata matches the
		// plan's vertex count checked in freeze; with next = 8 that is 2 quads, 12 indices and 8 ×
		// stride bytes.
		draw.access.bleachcraft$vertexCount(next);
		draw.access.bleachcraft$indexCount(Math.multiplyExact(next / 4, 6));
		draw.access.bleachcraft$vertexBytes(Math.multiplyExact(next, draw.access.bleachcraft$format().getVertexSize()));
		return topology.emitted();
	}
	private static final class LeaseLog {
		final GarmentGpuSkinLease lease;
		LeaseLog(GarmentGpuSkinLease lease) {
			this.lease = lease;
		}
	}
	/**
	 * Pairs a capture with the Iris ids in force when it was captured.
	 */
	private record CapturedPart(GarmentGpuTopology.Captured capture, GarmentGpuEmissionEncoding.IrisIds ids) {}
	/**
	 * Abstracts the admission checks so the static admit helpers can run against a DrawState;
	 * refuse returns a boolean so callers can return its result directly, and DrawState's version
	 * always returns false.
	 */
	interface CaptureAdmission {
		boolean segmentCapacity();
		boolean leaseCapacity(HairPhysics.Deformer skin);
		boolean admit();
		boolean backendAvailable();
		boolean refuse(GarmentGpuProof.AdmissionRefusal reason);
		default boolean refuse(GarmentGpuProof.AdmissionRefusal reason, Object wrapper, Object extra) {
			return refuse(reason);
		}
	}
	/**
	 * Checks run in order: segment cap, lease cap, the draw's own admission, then backend
	 * availability. admit() reports its own refusals, so a false from it is returned without
	 * another refuse call.
	 */
	static boolean admitCapture(CaptureAdmission draw, HairPhysics.Deformer skin) {
		if (!draw.segmentCapacity())
			return draw.refuse(GarmentGpuProof.AdmissionRefusal.SEGMENT_CAP);
		if (!draw.leaseCapacity(skin))
			return draw.refuse(GarmentGpuProof.AdmissionRefusal.LEASE_CAP);
		if (!draw.admit())
			return false;
		// Short-circuit: refuse is reached only when the backend is unavailable.
		return draw.backendAvailable() || draw.refuse(GarmentGpuProof.AdmissionRefusal.BACKEND);
	}
	static boolean admitIrisFormat(VertexFormat actual, VertexFormat expected, CaptureAdmission draw) {
		return actual == expected || draw.refuse(GarmentGpuProof.AdmissionRefusal.IRIS_FORMAT);
	}
	static boolean admitIrisWrapper(Object actual, Object expected, CaptureAdmission draw) {
		return actual == expected || draw.refuse(GarmentGpuProof.AdmissionRefusal.IRIS_WRAPPER_IDENTITY, actual, expected);
	}
	/**
	 * Returns null after reporting a refusal when the pipeline has no known ordering or differs
	 * from the prepared pipeline, when the sort-on-upload flag disagrees with the ordering, or
	 * when the sorter does not fit the ordering.
	 */
	static GarmentGpuDrawOrdering admitOrdering(RenderPipeline pipeline, RenderPipeline preparedPipeline, boolean sortOnUpload,
		VertexSorting sorter, CaptureAdmission draw) {
		GarmentGpuDrawOrdering ordering = GarmentGpuDrawOrdering.pipeline(pipeline);
		if (ordering == null || preparedPipeline != pipeline) {
			draw.refuse(GarmentGpuProof.AdmissionRefusal.PIPELINE);
			return null;
		}
		if (sortOnUpload != ordering.sortOnUpload()) {
			draw.refuse(GarmentGpuProof.AdmissionRefusal.SORT_ON_UPLOAD);
			return null;
		}
		GarmentGpuSortPolicy.Selection selection = ordering == GarmentGpuDrawOrdering.SORTED ? GarmentGpuSortPolicy.select(sorter) : null;
		// SORTED needs a selectable sort policy; every other ordering must have no sorter at all.
		if (ordering == GarmentGpuDrawOrdering.SORTED ? selection == null : sorter != null) {
			draw.refuse(GarmentGpuProof.AdmissionRefusal.SORTER);
			return null;
		}
		return ordering;
	}
	/**
	 * Per-draw state that also supplies the admission checks for its draw.
	 */
	private static final class DrawState implements CaptureAdmission {
		final State owner;
		final StagedVertexBuffer.Draw draw;
		final GarmentDrawAccessor access;
		final GarmentGpuProof.Candidate proofCandidate;
		/**
		 * Holds MeshData and CapturedPart entries in append order; that interleaving becomes the
		 * vertex layout of the plan and of any fallback.
		 */
		final List<Object> parts = new ArrayList<>();
		/**
		 * Lets the backend emissions and the plan-driven fallback find the part for a capture by
		 * identity.
		 */
		final Map<GarmentGpuTopology.Captured, CapturedPart> captures = new IdentityHashMap<>();
		PreparedRenderType prepared;
		RenderType material;
		SwitchingConsumer consumer;
		GarmentGpuEmissionEncoding.Format format;
		GarmentGpuEmissionEncoding.IrisIds ids;
		GarmentGpuBackend.Projection projection;
		GarmentGpuSortPolicy.Selection sortSelection;
		GarmentGpuDrawOrdering ordering;
		GarmentGpuDrawPlan plan;
		GarmentGpuBackend.Output output;
		ByteBufferBuilder fallbackStorage;
		StagedVertexBuffer lateFallback;
		boolean hasGpu;
		boolean supported = true;
		DrawState(State owner, StagedVertexBuffer.Draw draw) {
			this.owner = owner;
			this.draw = draw;
			access = (GarmentDrawAccessor)draw;
			proofCandidate = GarmentGpuProof.beginDraw(draw);
		}
		@Override
		public boolean segmentCapacity() {
			return owner.gpuSegments < 2048;
		}
		@Override
		public boolean leaseCapacity(HairPhysics.Deformer skin) {
			// A skin that already has a lease is admitted even at the cap, since no new lease is
			// needed.
			return owner.leases.size() < 2048 || owner.leases.containsKey(skin);
		}
		@Override
		public boolean backendAvailable() {
			return GarmentGpuBackend.INSTANCE.admissionAvailable();
		}
		@Override
		public boolean refuse(GarmentGpuProof.AdmissionRefusal reason) {
			return refuse(reason, null, null);
		}
		@Override
		public boolean refuse(GarmentGpuProof.AdmissionRefusal reason, Object wrapper, Object extra) {
			GarmentGpuQaMetrics.refused(reason);
			int pass = GarmentGpuProof.claimAdmissionRefusal(proofActor, reason);
			if (pass >= 0) {
				LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
				try {
					identity(fields, "draw", draw);
					identity(fields, "prepared", prepared);
					identity(fields, "material", material);
					VertexFormat actual = access.bleachcraft$format();
					identity(fields, "format", actual);
					fields.put("stride", actual == null ? 0 : actual.getVertexSize());
					PrimitiveTopology topology = access.bleachcraft$topology();
					fields.put("topology", topology == null ? "absent" : topology.name());
					identity(fields, "sorter", access.bleachcraft$sorting());
					fields.put("supported", supported);
					fields.put("uploaded", owner.uploaded);
					fields.put("gpuSegments", owner.gpuSegments);
					fields.put("leases", owner.leases.size());
					if (reason == GarmentGpuProof.AdmissionRefusal.BACKEND) {
						String why = GarmentGpuBackend.INSTANCE.admissionRefusal();
						// The backend's reason is cut to at most 512 characters.
						fields.put("backendRefusal", why == null ? "unspecified" : why.substring(0, Math.min(512, why.length())));
					}
					if (reason == GarmentGpuProof.AdmissionRefusal.PIPELINE || reason == GarmentGpuProof.AdmissionRefusal.SORT_ON_UPLOAD
						|| reason == GarmentGpuProof.AdmissionRefusal.SORTER) {
						identity(fields, "pipeline", material.pipeline());
						fields.put("entityTranslucentPipeline", material.pipeline() == net.minecraft.client.renderer.RenderPipelines.ENTITY_TRANSLUCENT);
						fields.put("entityCutoutPipeline", material.pipeline() == net.minecraft.client.renderer.RenderPipelines.ENTITY_CUTOUT);
						fields.put("preparedPipelineMatches", prepared != null && prepared.pipeline() == material.pipeline());
						fields.put("sortOnUpload", material.sortOnUpload());
					}
					// Iris fields are gathered only when the mod is loaded.
					if (ModList.get().isLoaded("iris"))
						IrisContext.details(fields);
					identity(fields, "wrapper", wrapper);
					identity(fields, "extra", extra);
				} catch (RuntimeException failure) {
					fields.put("snapshotFailureClass", failure.getClass().getName());
				}
				GarmentGpuProof.admissionRefused(proofActor, reason, pass, fields);
			}
			return false;
		}
		/**
		 * On success it leaves ordering, sortSelection, projection, format and ids set for
		 * beforeUpload. The vanilla path needs the ENTITY format and a material whose class is
		 * exactly RenderType and is refused if an Iris pack is active; every other case needs Iris
		 * and its own admission.
		 */
		@Override
		public boolean admit() {
			if (!supported)
				return refuse(GarmentGpuProof.AdmissionRefusal.DRAW_UNSUPPORTED);
			if (owner.uploaded)
				return refuse(GarmentGpuProof.AdmissionRefusal.DRAW_UPLOADED);
			if (prepared == null)
				return refuse(GarmentGpuProof.AdmissionRefusal.PREPARED_ABSENT);
			if (material == null)
				return refuse(GarmentGpuProof.AdmissionRefusal.MATERIAL_ABSENT);
			if (!EnginePolicy.PINNED)
				return refuse(GarmentGpuProof.AdmissionRefusal.ENGINE_POLICY);
			if (!FmaPolicy.KNOWN)
				return refuse(GarmentGpuProof.AdmissionRefusal.FMA_POLICY);
			if (Options.FASTMATH)
				return refuse(GarmentGpuProof.AdmissionRefusal.FASTMATH);
			if (access.bleachcraft$topology() != PrimitiveTopology.QUADS)
				return refuse(GarmentGpuProof.AdmissionRefusal.TOPOLOGY);
			ordering = admitOrdering(material.pipeline(), prepared.pipeline(), material.sortOnUpload(), access.bleachcraft$sorting(), this);
			if (ordering == null)
				return false;
			// Projection exists only for sorted draws; for other orderings both stay null.
			sortSelection = ordering == GarmentGpuDrawOrdering.SORTED ? GarmentGpuSortPolicy.select(access.bleachcraft$sorting()) : null;
			projection = sortSelection == null ? null : sortSelection.projection();
			VertexFormat actual = access.bleachcraft$format();
			if (actual == DefaultVertexFormat.ENTITY && material.getClass() == RenderType.class) {
				if (ModList.get().isLoaded("iris") && IrisContext.activePack())
					return refuse(GarmentGpuProof.AdmissionRefusal.ACTIVE_PACK_BASE_FORMAT);
				format = GarmentGpuEmissionEncoding.Format.VANILLA_ENTITY;
				ids = GarmentGpuEmissionEncoding.IrisIds.NONE;
				return true;
			}
			if (!ModList.get().isLoaded("iris"))
				return refuse(GarmentGpuProof.AdmissionRefusal.IRIS_ABSENT);
			if (!IrisContext.admit(actual, material, prepared, this))
				return false;
			format = GarmentGpuEmissionEncoding.Format.IRIS_ENTITY;
			ids = IrisContext.ids();
			return true;
		}
		/**
		 * Rebuilds the plan from parts in order, each captured part spanning its whole capture
		 * from vertex 0. A builder rejection, an arithmetic overflow, or a plan vertex count
		 * differing from the draw's recorded count marks the draw unsupported.
		 */
		void freeze() {
			try {
				GarmentGpuDrawPlan.Builder builder = new GarmentGpuDrawPlan.Builder(draw, prepared, access.bleachcraft$format().getVertexSize(),
					MAX_VERTICES, MAX_BYTES, MAX_BYTES);
				for (Object part : parts) {
					if (part instanceof MeshData mesh)
						builder.appendCpu(draw, prepared, mesh.vertexBuffer(), mesh.drawState().vertexCount());
					else {
						CapturedPart captured = (CapturedPart)part;
						builder.appendGpu(draw, prepared, captured.capture, 0, captured.capture.topology().vertices().size());
					}
				}
				plan = builder.finish();
				if (plan.vertexCount() != access.bleachcraft$vertexCount())
					supported = false;
			} catch (IllegalArgumentException | ArithmeticException refused) {
				supported = false;
			}
		}
		/**
		 * The fallback mesh is built before the vertex data is freed, since it copies from it;
		 * counts are then zeroed and the mesh re-appended with replacing set so wrap and appended
		 * ignore it, and finally clears the flag even if the append throws.
		 */
		void installCpuFallback() {
			MeshData mesh = fallbackMesh();
			access.bleachcraft$freeVertexData();
			access.bleachcraft$vertexCount(0);
			access.bleachcraft$indexCount(0);
			access.bleachcraft$vertexBytes(0);
			owner.replacing = true;
			try {
				access.bleachcraft$append(mesh);
			} finally {
				owner.replacing = false;
			}
		}
		/**
		 * Storage is sized exactly count × stride. With a plan, segments are written in plan
		 * order; without one, parts are written in append order. Any size mismatch throws, and the
		 * mesh uses 6 indices per 4 vertices with the smallest index type for count.
		 */
		MeshData fallbackMesh() {
			int stride = access.bleachcraft$format().getVertexSize();
			int count = access.bleachcraft$vertexCount();
			fallbackStorage = ByteBufferBuilder.exactlySized(Math.multiplyExact(count, stride));
			if (plan != null) {
				writeFallback(plan, fallbackStorage, (capture, target) -> emitFallback(captures.get(capture), target));
			} else {
				for (Object part : parts) {
					if (part instanceof MeshData mesh)
						copy(mesh.vertexBuffer(), fallbackStorage);
					else
						emitFallback((CapturedPart)part, fallbackStorage);
				}
			}
			ByteBufferBuilder.Result slice = fallbackStorage.build();
			if (slice == null || slice.size() != Math.multiplyExact(count, stride))
				throw new IllegalStateException("Incomplete captured garment fallback");
			return new MeshData(slice, new MeshData.DrawState(access.bleachcraft$format(), count, Math.multiplyExact(count / 4, 6),
				PrimitiveTopology.QUADS, IndexType.least(count)));
		}
		/**
		 * Each part is emitted into temporary storage sized for its own vertices, which is closed
		 * afterwards; when Iris is loaded the emission goes through IrisContext so the extended
		 * fields can be filled.
		 */
		void emitFallback(CapturedPart part, ByteBufferBuilder destination) {
			int bytes = Math.multiplyExact(part.capture.topology().vertices().size(), access.bleachcraft$format().getVertexSize());
			try (ByteBufferBuilder storage = ByteBufferBuilder.exactlySized(bytes)) {
				if (ModList.get().isLoaded("iris"))
					IrisContext.emit(part, storage, access.bleachcraft$format(), destination, format);
				else
					appendCapturedCpu(part.capture, storage, access.bleachcraft$format(), destination);
			}
		}
	}
	@FunctionalInterface
	interface CpuFallbackEmitter {
		void emit(GarmentGpuTopology.Captured capture, ByteBufferBuilder target);
	}
	/**
	 * Records a class name and identity hash, or "absent" and 0 for null.
	 */
	private static void identity(Map<String, Object> fields, String name, Object value) {
		fields.put(name + "Class", value == null ? "absent" : value.getClass().getName());
		fields.put(name + "Identity", value == null ? 0 : System.identityHashCode(value));
	}
	/**
	 * Reserves exactly the remaining bytes and writes a duplicate, so the source buffer's position
	 * is left unchanged.
	 */
	private static void copy(ByteBuffer source, ByteBufferBuilder target) {
		long address = target.reserve(source.remaining());
		MemoryUtil.memByteBuffer(address, source.remaining()).put(source.duplicate());
	}
	/**
	 * CPU slices are copied as they are; a GPU range must be a Captured descriptor covering its
	 * whole capture from vertex 0, otherwise this throws.
	 */
	static void writeFallback(GarmentGpuDrawPlan plan, ByteBufferBuilder target, CpuFallbackEmitter emitter) {
		for (GarmentGpuDrawPlan.Segment segment : plan.segments()) {
			if (segment instanceof GarmentGpuDrawPlan.CpuSlice cpu)
				copy(cpu.bytes(), target);
			else {
				GarmentGpuDrawPlan.GpuRange range = (GarmentGpuDrawPlan.GpuRange)segment;
				if (!(range.descriptor() instanceof GarmentGpuTopology.Captured capture)
					|| range.descriptorFirstVertex() != 0
					|| range.vertexCount() != capture.topology().vertices().size())
					throw new IllegalArgumentException("Incomplete captured fallback descriptor");
				emitter.emit(capture, target);
			}
		}
	}
	/**
	 * Builds the capture as quads into the given storage and copies the finished vertex bytes to
	 * the destination, closing the mesh afterwards.
	 */
	static void appendCapturedCpu(GarmentGpuTopology.Captured capture, ByteBufferBuilder storage, VertexFormat format, ByteBufferBuilder destination) {
		BufferBuilder builder = new BufferBuilder(storage, PrimitiveTopology.QUADS, format);
		capture.emitCpu(builder);
		try (MeshData mesh = builder.buildOrThrow()) {
			copy(mesh.vertexBuffer(), destination);
		}
	}
	static void finalizeIrisFallback(ByteBuffer vertices, GarmentGpuEmissionEncoding.IrisIds ids) {
		IrisContext.finalizeIris(vertices, ids);
	}
	/**
	 * Forwards every call to the buffer's raw builder, looked up again on each call, and returns
	 * itself for chaining; capture() recognises garment draws by this type.
	 */
	private static final class SwitchingConsumer implements VertexConsumer {
		final DrawState state;
		SwitchingConsumer(DrawState state) {
			this.state = state;
		}
		VertexConsumer target() {
			return ((Owner)state.owner.buffer).bleachcraft$rawBuilder(state.draw);
		}
		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			target().addVertex(x, y, z);
			return this;
		}
		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) {
			target().setColor(r, g, b, a);
			return this;
		}
		@Override
		public VertexConsumer setColor(int rgba) {
			target().setColor(rgba);
			return this;
		}
		@Override
		public VertexConsumer setUv(float u, float v) {
			target().setUv(u, v);
			return this;
		}
		@Override
		public VertexConsumer setUv1(int u, int v) {
			target().setUv1(u, v);
			return this;
		}
		@Override
		public VertexConsumer setUv2(int u, int v) {
			target().setUv2(u, v);
			return this;
		}
		@Override
		public VertexConsumer setOverlay(int value) {
			target().setOverlay(value);
			return this;
		}
		@Override
		public VertexConsumer setLight(int value) {
			target().setLight(value);
			return this;
		}
		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			target().setNormal(x, y, z);
			return this;
		}
		@Override
		public VertexConsumer setLineWidth(float width) {
			target().setLineWidth(width);
			return this;
		}
		@Override
		public void addVertex(float x, float y, float z, int colour, float u, float v, int overlay, int light, float nx, float ny, float nz) {
			target().addVertex(x, y, z, colour, u, v, overlay, light, nx, ny, nz);
		}
	}
	/**
	 * True only when the loaded NeoForge version string equals the pinned one exactly; a missing
	 * container yields "" and so false.
	 */
	private static final class EnginePolicy {
		static final boolean PINNED = "26.2.0.76".equals(ModList.get().getModContainerById("neoforge")
			.map(mod -> mod.getModInfo().getVersion().toString()).orElse(""));
	}
	/**
	 * Reads JOML's runtime FMA flag reflectively; if the lookup fails, KNOWN stays false and
	 * admit() refuses.
	 */
	private static final class FmaPolicy {
		static final boolean KNOWN;
		static final boolean FUSED;
		static {
			boolean known = false;
			boolean fused = false;
			try {
				fused = Class.forName("org.joml.Runtime").getField("HAS_Math_fma").getBoolean(null);
				known = true;
			} catch (ReflectiveOperationException | RuntimeException ignored) {}
			KNOWN = known;
			FUSED = fused;
		}
	}
	/**
	 * Groups every direct Iris reference; each call into it is guarded by a ModList check for
	 * Iris, except activePack, which the vanilla path calls only after that check.
	 */
	private static final class IrisContext {
		static boolean activePack() {
			return net.irisshaders.iris.Iris.isPackInUseQuick();
		}
		/**
		 * Requires an active pack, level rendering, and none of the block-entity, bypass, skip,
		 * ignore or tessellation states, then the Iris vertex format, before the reflective
		 * wrapper checks.
		 */
		static boolean admit(VertexFormat format, RenderType material, PreparedRenderType prepared, DrawState draw) {
			if (!activePack())
				return draw.refuse(GarmentGpuProof.AdmissionRefusal.IRIS_PACK);
			if (!net.irisshaders.iris.vertices.ImmediateState.isRenderingLevel)
				return draw.refuse(GarmentGpuProof.AdmissionRefusal.IRIS_LEVEL);
			if (net.irisshaders.iris.vertices.ImmediateState.isRenderingBEs)
				return draw.refuse(GarmentGpuProof.AdmissionRefusal.IRIS_BLOCK_ENTITIES);
			if (net.irisshaders.iris.vertices.ImmediateState.bypass)
				return draw.refuse(GarmentGpuProof.AdmissionRefusal.IRIS_BYPASS);
			if (net.irisshaders.iris.vertices.ImmediateState.skipExtension.get())
				return draw.refuse(GarmentGpuProof.AdmissionRefusal.IRIS_SKIP);
			if (net.irisshaders.iris.vertices.ImmediateState.temporarilyIgnorePass)
				return draw.refuse(GarmentGpuProof.AdmissionRefusal.IRIS_IGNORE);
			if (net.irisshaders.iris.vertices.ImmediateState.usingTessellation)
				return draw.refuse(GarmentGpuProof.AdmissionRefusal.IRIS_TESSELLATION);
			if (!admitIrisFormat(format, net.mcreator.bleachcraft.client.compat.IrisImmediateVertexCompat.irisFormat(), draw))
				return false;
			try {
				// A base RenderType must have no wrapper; an OuterWrappedRenderType must carry
				// EntityRenderStateShard.INSTANCE as extra and a wrapper identical to that extra.
				// Any reflection or runtime failure becomes a wrapper-access refusal.
				Field wrapper = prepared.getClass().getDeclaredField("wrapper");
				wrapper.setAccessible(true);
				Object actualWrapper = wrapper.get(prepared);
				if (material.getClass() == RenderType.class)
					return actualWrapper == null || draw.refuse(GarmentGpuProof.AdmissionRefusal.IRIS_BASE_WRAPPER, actualWrapper, null);
				if (material.getClass() != net.irisshaders.iris.layer.OuterWrappedRenderType.class)
					return draw.refuse(GarmentGpuProof.AdmissionRefusal.IRIS_MATERIAL_CLASS, actualWrapper, null);
				Field extra = material.getClass().getDeclaredField("extra");
				extra.setAccessible(true);
				Object actualExtra = extra.get(material);
				if (actualExtra != net.irisshaders.iris.layer.EntityRenderStateShard.INSTANCE)
					return draw.refuse(GarmentGpuProof.AdmissionRefusal.IRIS_ENTITY_WRAPPER, actualWrapper, actualExtra);
				return admitIrisWrapper(actualWrapper, extra.get(material), draw);
			} catch (ReflectiveOperationException | RuntimeException refused) {
				return draw.refuse(GarmentGpuProof.AdmissionRefusal.IRIS_WRAPPER_ACCESS);
			}
		}
		static void details(Map<String, Object> fields) {
			fields.put("irisPack", activePack());
			fields.put("irisLevel", net.irisshaders.iris.vertices.ImmediateState.isRenderingLevel);
			fields.put("irisBlockEntities", net.irisshaders.iris.vertices.ImmediateState.isRenderingBEs);
			fields.put("irisBypass", net.irisshaders.iris.vertices.ImmediateState.bypass);
			fields.put("irisSkip", net.irisshaders.iris.vertices.ImmediateState.skipExtension.get());
			fields.put("irisIgnore", net.irisshaders.iris.vertices.ImmediateState.temporarilyIgnorePass);
			fields.put("irisTessellation", net.irisshaders.iris.vertices.ImmediateState.usingTessellation);
			fields.put("irisExtendedFormat", net.irisshaders.iris.vertices.ImmediateState.renderWithExtendedVertexFormat);
		}
		/**
		 * Snapshots the entity, block entity and item ids Iris holds at this moment.
		 */
		static GarmentGpuEmissionEncoding.IrisIds ids() {
			net.irisshaders.iris.uniforms.CapturedRenderingState state = net.irisshaders.iris.uniforms.CapturedRenderingState.INSTANCE;
			return new GarmentGpuEmissionEncoding.IrisIds(state.getCurrentRenderedEntity(), state.getCurrentRenderedBlockEntity(), state.getCurrentRenderedItem());
		}
		/**
		 * skipExtension is forced on during CPU emission and restored to its old value in finally;
		 * for IRIS_ENTITY the built vertices are finalized before being copied out.
		 */
		static void emit(CapturedPart part, ByteBufferBuilder storage, VertexFormat format, ByteBufferBuilder destination, GarmentGpuEmissionEncoding.Format encoding) {
			boolean skipped = net.irisshaders.iris.vertices.ImmediateState.skipExtension.get();
			try {
				net.irisshaders.iris.vertices.ImmediateState.skipExtension.set(true);
				BufferBuilder builder = new BufferBuilder(storage, PrimitiveTopology.QUADS, format);
				part.capture.emitCpu(builder);
				try (MeshData mesh = builder.buildOrThrow()) {
					if (encoding == GarmentGpuEmissionEncoding.Format.IRIS_ENTITY)
						finalizeIris(mesh.vertexBuffer(), part.ids);
					copy(mesh.vertexBuffer(), destination);
				}
			} finally {
				net.irisshaders.iris.vertices.ImmediateState.skipExtension.set(skipped);
			}
		}
		// Fills the extended fields (normal, ids, mid UV, tangent) of each quad of 56-byte vertices.
		static void finalizeIris(ByteBuffer vertices, GarmentGpuEmissionEncoding.IrisIds ids) {
			// Each quad is 4 × 56 = 224 bytes, and any trailing partial quad is skipped. Mid UV is
			// the average of the four corners, so u values 0, 1, 1, 0 give 0.5; the normal, ids,
			// mid UV and tangent go to offsets 32, 36 to 42, 44 and 48, and 52.
			for (int q = 0; q < vertices.remaining() / 224; q++) {
				IrisView view = new IrisView(vertices, vertices.position() + q * 4 * 56);
				Vector3f normal = new Vector3f();
				NormalHelper.computeFaceNormal(normal, view);
				int packed = NormI8.pack(normal);
				int tangent = NormalHelper.computeTangent(normal.x, normal.y, normal.z, view);
				float u = 0.0F;
				float v = 0.0F;
				for (int i = 0; i < 4; i++) {
					u += view.u(i);
					v += view.v(i);
				}
				u /= 4.0F;
				v /= 4.0F;
				for (int i = 0; i < 4; i++) {
					int p = view.base + i * 56;
					vertices.putInt(p + 32, packed)
						.putShort(p + 36, (short)ids.entity()).putShort(p + 38, (short)ids.blockEntity()).putShort(p + 40, (short)ids.item()).putShort(p + 42, (short)0)
						.putFloat(p + 44, u).putFloat(p + 48, v).putInt(p + 52, tangent);
				}
			}
		}
		/**
		 * Reads position at offsets 0, 4 and 8 and UV at 16 and 20 using absolute indexes, since
		 * base already includes the buffer position.
		 */
		private record IrisView(ByteBuffer vertices, int base) implements QuadView {
			private float at(int vertex, int offset) {
				return vertices.getFloat(base + vertex * 56 + offset);
			}
			@Override
			public float x(int i) {
				return at(i, 0);
			}
			@Override
			public float y(int i) {
				return at(i, 4);
			}
			@Override
			public float z(int i) {
				return at(i, 8);
			}
			@Override
			public float u(int i) {
				return at(i, 16);
			}
			@Override
			public float v(int i) {
				return at(i, 20);
			}
		}
	}
}
