/*
 * Decides, for each group of face geometry submits, whether to draw it from GPU-resident meshes
 * and a per-group instance slot instead of the usual path, and then draws it. A caller brackets
 * each group with RendererState.beginPrepare and endPrepare on one thread. Between them, suppress
 * checks the group, reserves a replay slot, builds or reuses cached meshes and stores a Group at
 * the reserved index, returning true only when the group was taken. Group.execute later draws each
 * node retained, or rebuilds all vertices on the CPU and draws the original material when the
 * group went stale before any output. One shared LIVE instance owns slots and meshes; poll, run on
 * client ticks and at each finish, frees unreferenced retired meshes and poisoned idle slots, and
 * publish reports byte totals to the audit.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.lwjgl.system.MemoryUtil;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class RetainedFaceCore {
	/**
	 * Cap on modeled bytes of all meshes plus all slots together, 128 MiB, checked through
	 * fitsBudget before a mesh or slot is added.
	 */
	static final long MAX_RESIDENT_BYTES = 128L * 1024L * 1024L;
	/**
	 * Cap on modeled bytes of live plus retired meshes only, 16 MiB.
	 */
	static final long MAX_MESH_BYTES = 16L * 1024L * 1024L;
	static final int MAX_SLOTS = 4;
	static final int MAX_MESHES = 32;

	private static final RetainedFaceCore LIVE = new RetainedFaceCore();
	/**
	 * Set only between beginPrepare and endPrepare on the same thread; suppress does nothing when
	 * it is unset.
	 */
	private static final ThreadLocal<RendererState> PREPARING = new ThreadLocal<>();
	/**
	 * True only while Group.replay is calling marker.render, so code reached from there can tell
	 * it is inside a CPU replay; the previous value is restored afterwards.
	 */
	private static final ThreadLocal<Boolean> CPU_REPLAY = ThreadLocal.withInitial(() -> false);
	/**
	 * Written at most once, by the first stale group seen with QA auditing on, and never reset
	 * here.
	 */
	private static Map<String, Object> firstStaleEvidence;

	private final List<RetainedFaceReplaySlot> slots = new ArrayList<>();
	private final Map<MeshKey, Mesh> meshes = new HashMap<>();
	private final List<Mesh> retired = new ArrayList<>();
	private Object resources;

	private RetainedFaceCore() {}

	public static boolean cpuReplayActive() {
		return CPU_REPLAY.get();
	}

	public static Map<String, Object> firstStaleEvidence() {
		// Outside QA mode the evidence is hidden and an empty map is returned.
		return RetainedFaceAudit.QA && firstStaleEvidence != null ? firstStaleEvidence : Map.of();
	}

	public static final class RendererState {
		/**
		 * Indexed by preparation order; an entry is null until suppress admits a group, and it is
		 * set back to null once executed.
		 */
		private final List<Group> groups = new ArrayList<>();
		/**
		 * Index of the slot opened by beginPrepare, or -1 when no preparation is open.
		 */
		private int preparing = -1;

		public void beginPrepare() {
			// Only one preparation may be open per thread, because the thread-local holds a single
			// state.
			if (PREPARING.get() != null)
				throw new IllegalStateException("Nested retained group preparation");
			this.preparing = this.groups.size();
			// A null placeholder reserves the index; suppress fills it only on admission, and
			// execute treats a null entry as "draw the usual way".
			this.groups.add(null);
			PREPARING.set(this);
		}

		public void endPrepare(boolean success) {
			PREPARING.remove();
			// On failure the placeholder, or any group stored there, is dropped. It is always the
			// last element, because beginPrepare appended it and suppress only sets entries, so
			// removing it shifts no other index.
			if (!success && this.preparing >= 0) {
				Group group = this.groups.get(this.preparing);
				if (group != null)
					group.retire(true);
				this.groups.remove(this.preparing);
			}
			this.preparing = -1;
		}

		public boolean execute(int index) {
			// Returns false for a group that was never admitted or already ran; the caller then
			// takes the usual path.
			Group group = this.groups.get(index);
			if (group == null)
				return false;
			try {
				group.execute();
			} finally {
				// Cleared in finally, so a group runs at most once even when execute throws.
				this.groups.set(index, null);
			}
			return true;
		}

		public void finish() {
			// Groups that were admitted but never executed are retired as not failed, releasing
			// their slot and mesh references before the poll.
			for (Group group : this.groups) {
				if (group != null)
					group.retire(false);
			}
			this.groups.clear();
			LIVE.poll();
		}

		public void close() {
			// Retires pending groups first, so that shutdown closes slots and meshes no group
			// still holds.
			finish();
			LIVE.shutdown();
		}
	}

	public static boolean suppress(List<CustomFeatureRenderer.Submit> submits) {
		RendererState state = PREPARING.get();
		// Outside a preparation, with auditing disabled, or with the original path forced, nothing
		// is recorded and the caller draws normally.
		if (state == null || !RetainedFaceAudit.ENABLED || RetainedFaceAudit.forceOriginal())
			return false;
		LIVE.poll();
		RetainedFaceBridge.Backend backend = RetainedFaceBridge.backend();
		if (backend == null)
			return reject("NO_BACKEND");
		RetainedFaceBridge.Schema schema = backend.schema();
		if (backend.isShadowPass())
			return reject("SHADOW");
		// The backend's retained vertex format must match the schema's vertex size byte for byte,
		// or encoded meshes would be read with the wrong stride.
		if (backend.retainedFormat().getVertexSize() != schema.vertexBytes())
			return reject("RETAINED_FORMAT");
		// Groups hold between 1 and 64 submits.
		if (submits.isEmpty() || submits.size() > 64)
			return reject("GROUP_SIZE");

		RenderType material = submits.getFirst().renderType();
		// Only quad materials that are not sorted on upload and allow merging consecutive geometry
		// can be drawn as one retained group.
		if (material.primitiveTopology() != PrimitiveTopology.QUADS || material.sortOnUpload()
				|| !material.canConsolidateConsecutiveGeometry())
			return reject("MATERIAL_ORDER");
		int maxVertices = 0;
		for (CustomFeatureRenderer.Submit submit : submits) {
			// Every submit must share the exact same RenderType instance and carry a marker
			// renderer; a single exception rejects the whole group.
			if (submit.renderType() != material
					|| !(submit.customGeometryRenderer() instanceof RetainedFaceBridge.Marker marker))
				return reject("MIXED_GROUP");
			if (!marker.resourceCurrent())
				return reject("RESOURCE_STALE");
			try {
				// Summing with addExact turns an int overflow of the total vertex count into a
				// rejection instead of a wrapped negative count.
				maxVertices = Math.addExact(maxVertices, marker.maxVertices());
			} catch (ArithmeticException overflow) {
				return reject("VERTEX_LIMIT");
			}
		}
		RetainedFaceAudit.add(RetainedFaceAudit.Counter.SUBMITTED_GROUPS, 1);
		RetainedFaceAudit.add(RetainedFaceAudit.Counter.SUBMITTED_VERTICES, maxVertices);
		RetainedFaceReplaySlot slot = LIVE.reserve(maxVertices, submits.size(), schema);
		// reserve has already recorded its own rejection reason, so none is added here.
		if (slot == null)
			return false;

		List<Node> nodes = new ArrayList<>(submits.size());
		boolean uploaded = false;
		try {
			long epoch = backend.epoch();
			RetainedFaceBridge.FrameState frame;
			// Frame state is prepared once for the group, under the first submit's captured ids.
			try (RetainedFaceBridge.Scope ignored = backend.enterReplay(
					backend.capturedIds(submits.getFirst()))) {
				frame = new RetainedFaceBridge.FrameState(material.prepare());
			}
			for (CustomFeatureRenderer.Submit submit : submits) {
				RetainedFaceBridge.Marker marker =
						(RetainedFaceBridge.Marker) submit.customGeometryRenderer();
				RetainedFaceBridge.Instance instance =
						marker.instance(submit.pose(), backend.capturedIds(submit));
				if (!backend.instanceSupported(instance))
					return reject("INSTANCE_UNSUPPORTED");
				try (RetainedFaceBridge.Scope ignored = backend.enterReplay(instance.ids())) {
					RetainedFaceBridge.Plan plan;
					VertexFormat format = backend.currentReplayFormat(material);
					// The probe builder lets the marker compute its geometry in the actual replay
					// format without emitting vertices.
					BufferBuilder probe = slot.builder(format);
					requireFormat(probe, format, backend, true);
					RetainedFaceBridge.Geometry geometry =
							marker.geometry(instance.pose(), probe);
					// build returns null when nothing was written; a non-null result means the
					// marker emitted vertices, which surfaces as PREPARATION_FAILURE through the
					// catch below.
					try (MeshData empty = probe.build()) {
						if (empty != null)
							throw new IllegalStateException("Face probe emitted vertices");
					}
					if (geometry == null || geometry.vertexCount() == 0)
						return reject("EMPTY_GEOMETRY");
					Optional<RetainedFaceBridge.Plan> prepared = backend.preparePlan(geometry, material, frame);
					if (prepared.isEmpty())
						return reject("VARIANT_UNSUPPORTED");
					plan = prepared.get();
					// Returns a cached mesh when the same geometry and schema were seen before,
					// otherwise uploads a new one within the mesh budgets.
					Mesh mesh = LIVE.mesh(geometry, schema);
					if (mesh == null)
						return reject("MESH_BUDGET");
					nodes.add(new Node(marker, geometry, instance, mesh, plan));
				}
			}
			// The backend, schema, epoch, marker resources and plans may have changed while nodes
			// were prepared; any change drops the whole group rather than admitting a mix.
			if (backend != RetainedFaceBridge.backend() || backend.schema() != schema
					|| backend.epoch() != epoch
					|| nodes.stream().anyMatch(node -> !node.marker.resourceCurrent()
							|| !backend.planCurrent(node.plan)))
				return reject("PREPARE_EPOCH");
			// Set before the instance upload, so that if the upload throws the slot is retired as
			// failed rather than released as unused.
			uploaded = true;
			slot.uploadInstances(nodes.stream().map(Node::instance).toList());
			for (Node node : nodes)
				node.mesh.references++;
			state.groups.set(state.preparing,
					new Group(backend, epoch, material, frame, List.copyOf(nodes), slot, maxVertices));
			RetainedFaceAudit.add(RetainedFaceAudit.Counter.ADMITTED_GROUPS, 1);
			LIVE.publish();
			return true;
		} catch (RuntimeException failure) {
			RetainedFaceAudit.add(RetainedFaceAudit.Counter.PREPARATION_FAILURES, 1);
			return reject("PREPARATION_FAILURE");
		} finally {
			// An empty placeholder means the group was not stored, whether by rejection, exception
			// or early return, so the reserved slot is given back here.
			if (state.groups.get(state.preparing) == null) {
				if (uploaded)
					slot.retire(() -> {}, true);
				else
					slot.releaseUnused();
				LIVE.publish();
			}
		}
	}

	/**
	 * Counts the rejection reason and one more group drawn the usual way; it always returns false
	 * so callers can return its result.
	 */
	private static boolean reject(String reason) {
		RetainedFaceAudit.reject(reason);
		RetainedFaceAudit.add(RetainedFaceAudit.Counter.ORIGINAL_GROUPS, 1);
		return false;
	}

	private static void requireFormat(BufferBuilder builder, VertexFormat expected,
			RetainedFaceBridge.Backend backend, boolean retainedAdmission) {
		// The builder must expose its format, that format must be the expected instance, and it
		// must pass formatSupported; otherwise the replay would differ from the admitted material.
		if (!(builder instanceof RetainedFaceBridge.BuilderAccess access)
				|| access.retainedFaceFormat() != expected
				|| !formatSupported(backend, expected, retainedAdmission))
			throw new IllegalStateException("Actual replay format differs from supported original material format");
	}

	static boolean formatSupported(RetainedFaceBridge.Backend backend,
			VertexFormat format, boolean retainedAdmission) {
		// Vertices wider than 56 bytes are refused; for retained admission the replay size must
		// also equal the schema's replay bytes.
		return format.getVertexSize() <= 56
				&& backend.replayFormatSupported(format)
				&& (!retainedAdmission
						|| format.getVertexSize() == backend.schema().replayBytes());
	}

	private RetainedFaceReplaySlot reserve(int vertices, int draws,
			RetainedFaceBridge.Schema schema) {
		// The vertex count must be a positive whole number of quads, and 56 bytes per vertex must
		// fit in 16 MiB; for example 299592 vertices pass and 299596 fail.
		if (vertices <= 0 || vertices % 4 != 0 || vertices * 56L > 16777216L) {
			reject("REPLAY_LIMIT");
			return null;
		}
		for (RetainedFaceReplaySlot slot : this.slots) {
			// A reusable slot must fit this group and have no lease or draw in flight.
			if (slot.fits(vertices, draws, schema) && slot.idle()) {
				slot.lease();
				RetainedFaceAudit.add(RetainedFaceAudit.Counter.SLOT_REUSES, 1);
				return slot;
			}
		}
		int alignment = Math.max(1, RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment());
		int stride = RetainedFaceReplaySlot.uniformStride(schema, alignment);
		long bytes = RetainedFaceReplaySlot.modeledBytes(vertices, stride);
		// Eviction stops as soon as there are fewer than MAX_SLOTS slots and the new slot's bytes
		// fit the resident budget.
		for (Iterator<RetainedFaceReplaySlot> iterator = this.slots.iterator();
				iterator.hasNext()
						&& (this.slots.size() >= MAX_SLOTS
							|| !fitsBudget(residentBytes(), bytes, MAX_RESIDENT_BYTES));) {
			RetainedFaceReplaySlot old = iterator.next();
			// Only idle slots that cannot serve this request, with another schema or fewer
			// vertices, are closed.
			if ((old.schema != schema || old.maxVertices < vertices) && old.idle()) {
				old.close();
				iterator.remove();
			}
		}
		if (this.slots.size() >= MAX_SLOTS
				|| !fitsBudget(residentBytes(), bytes, MAX_RESIDENT_BYTES)) {
			reject("NO_IDLE_RESERVATION");
			return null;
		}
		// A newly created slot is only handed out to later groups.
		try {
			this.slots.add(new RetainedFaceReplaySlot(vertices, schema));
			RetainedFaceAudit.add(RetainedFaceAudit.Counter.COLD_SLOTS, 1);
			publish();
		} catch (RuntimeException failure) {
			RetainedFaceAudit.add(RetainedFaceAudit.Counter.PREPARATION_FAILURES, 1);
		}
		reject("COLD_RESERVATION");
		return null;
	}

	static boolean fitsBudget(long resident, long addition, long limit) {
		// Written as addition <= limit - resident so large sums cannot overflow; for example 120
		// MiB resident plus 10 MiB against 128 MiB gives 10 <= 8, false.
		return resident >= 0 && addition >= 0 && resident <= limit && addition <= limit - resident;
	}

	/**
	 * Mesh lookups rely on the record's equals and hashCode, which compare geometry and schema
	 * through their own equals.
	 */
	record MeshKey(RetainedFaceBridge.Geometry geometry, RetainedFaceBridge.Schema schema) {}

	private Mesh mesh(RetainedFaceBridge.Geometry geometry, RetainedFaceBridge.Schema schema) {
		MeshKey key = new MeshKey(geometry, schema);
		Mesh existing = this.meshes.get(key);
		if (existing != null) {
			RetainedFaceAudit.add(RetainedFaceAudit.Counter.STATIC_REUSES, 1);
			return existing;
		}
		long bytes = Mesh.bytes(geometry, schema);
		// Retired meshes still hold GPU buffers, so they count toward both the mesh count cap and
		// the byte caps.
		if (this.meshes.size() + this.retired.size() >= MAX_MESHES
				|| !fitsBudget(meshBytes(), bytes, MAX_MESH_BYTES)
				|| !fitsBudget(residentBytes(), bytes, MAX_RESIDENT_BYTES))
			return null;
		Mesh created = new Mesh(geometry, schema);
		this.meshes.put(key, created);
		return created;
	}

	private record Node(RetainedFaceBridge.Marker marker,
			RetainedFaceBridge.Geometry geometry, RetainedFaceBridge.Instance instance,
			Mesh mesh, RetainedFaceBridge.Plan plan) {}

	/**
	 * One admitted group: the nodes, the slot holding their instance data, and the backend, epoch
	 * and frame state it was admitted against.
	 */
	private static final class Group {
		final RetainedFaceBridge.Backend backend;
		final long epoch;
		final RenderType material;
		final RetainedFaceBridge.FrameState frame;
		final List<Node> nodes;
		final RetainedFaceReplaySlot slot;
		final int maxVertices;
		boolean retired;

		Group(RetainedFaceBridge.Backend backend, long epoch, RenderType material, RetainedFaceBridge.FrameState frame,
				List<Node> nodes, RetainedFaceReplaySlot slot, int maxVertices) {
			this.backend = backend;
			this.epoch = epoch;
			this.material = material;
			this.frame = frame;
			this.nodes = nodes;
			this.slot = slot;
			this.maxVertices = maxVertices;
		}

		boolean current() {
			// The group is drawable retained only while the backend instance, schema and epoch
			// match admission, no shadow pass runs, and every marker resource and plan is still
			// current.
			boolean current = this.backend == RetainedFaceBridge.backend()
					&& this.backend.schema() == this.slot.schema
					&& this.backend.epoch() == this.epoch
					&& !this.backend.isShadowPass()
					&& this.nodes.stream().allMatch(node -> node.marker.resourceCurrent()
							&& this.backend.planCurrent(node.plan));
			if (!current)
				diagnoseStale();
			return current;
		}

		private void diagnoseStale() {
			if (!RetainedFaceAudit.QA)
				return;
			RetainedFaceBridge.Backend active = RetainedFaceBridge.backend();
			long actualEpoch = this.backend.epoch();
			boolean shadow = this.backend.isShadowPass();
			boolean resources = this.nodes.stream().allMatch(node -> node.marker.resourceCurrent());
			boolean plans = this.nodes.stream().allMatch(node -> this.backend.planCurrent(node.plan));
			// The reason names the first failing check in this order.
			String reason = this.backend != active ? "RF_STALE_GROUP_BACKEND"
					: actualEpoch != this.epoch ? "RF_STALE_GROUP_EPOCH"
					: shadow ? "RF_STALE_GROUP_SHADOW"
					: !resources ? "RF_STALE_GROUP_RESOURCE"
					: "RF_STALE_GROUP_PLAN";
			RetainedFaceAudit.reject(reason);
			if (firstStaleEvidence != null)
				return;
			firstStaleEvidence = Map.of("stage", "group_current", "reason", reason,
					"expectedBackendIdentity", System.identityHashCode(this.backend),
					"actualBackendIdentity", System.identityHashCode(active),
					"expectedEpoch", this.epoch, "actualEpoch", actualEpoch,
					"shadow", shadow, "resourcesCurrent", resources,
					"plansCurrent", plans);
		}

		void execute() {
			boolean failed = true;
			// The guard is given current, so the backend can check staleness again up to the
			// moment the first output happens.
			RetainedFaceBridge.FirstOutputGuard guard =
					new RetainedFaceBridge.FirstOutputGuard(this::current);
			try {
				// A pending invalidation or a stale group skips retained drawing entirely and
				// rebuilds on the CPU; a clean replay still counts as success.
				if (RetainedFaceAudit.consumeInvalidation() || !current()) {
					replay();
					failed = false;
					return;
				}
				for (int i = 0; i < this.nodes.size(); i++) {
					Node node = this.nodes.get(i);
					RetainedFaceBridge.DrawResult result;
					try (RetainedFaceBridge.Scope ignored = this.backend.enterReplay(node.instance.ids())) {
						result = this.backend.drawRetained(node.plan, node.mesh.buffers(),
								this.slot.instance(i), this.frame, guard);
					}
					// A stale result can fall back to replay only if nothing has been output yet;
					// replaying after partial output would draw some faces twice.
					if (result == RetainedFaceBridge.DrawResult.STALE_BEFORE_OUTPUT) {
						if (guard.outputStarted())
							throw new IllegalStateException("Cannot replay a partially drawn face group");
						replay();
						failed = false;
						return;
					}
					// A result other than stale must come with started output, otherwise backend
					// and guard disagree.
					if (!guard.outputStarted())
						throw new IllegalStateException("Retained backend reported output without native admission");
					RetainedFaceAudit.add(
							RetainedFaceAudit.Counter.RETAINED_DRAWS, 1);
					RetainedFaceAudit.add(
							RetainedFaceAudit.Counter.RETAINED_VERTICES, node.geometry.vertexCount());
					node.marker.retainedEmitted(node.geometry);
					RetainedFaceAudit.actorDraw(node.marker().qaActor(), node.instance(), "retained");
					if (RetainedFaceAudit.QA && RetainedFaceAudit.actorConfigured(node.marker().qaActor())) {
						// QA classifies the eye material from the original pipeline as emissive or
						// shaded.
						RetainedFaceOffMaterial descriptor = RetainedFaceOffMaterial.fromOriginal(
								this.frame.original().pipeline());
						if (descriptor == null)
							throw new IllegalStateException("Retained QA eye material identity is absent");
						RetainedFaceAudit.actorMaterialDraw(node.marker().qaActor(),
								descriptor == RetainedFaceOffMaterial.EMISSIVE
										? RetainedFaceAudit.EyeMaterial.EMISSIVE
										: RetainedFaceAudit.EyeMaterial.SHADED,
								node.instance(), "retained");
					}
				}
				RetainedFaceAudit.add(RetainedFaceAudit.Counter.RETAINED_GROUPS, 1);
				failed = false;
			} catch (RuntimeException failure) {
				if (guard.outputStarted())
					RetainedFaceAudit.add(RetainedFaceAudit.Counter.POST_OUTPUT_FAILURES, 1);
				throw failure;
			} finally {
				// Every path retires the group exactly once, marked failed unless drawing or
				// replay completed.
				retire(failed);
			}
		}

		void replay() {
			RetainedFaceAudit.add(RetainedFaceAudit.Counter.STALE_BEFORE_OUTPUT, 1);
			MeshData mesh = null;
			boolean wasReplay = CPU_REPLAY.get();
			try {
				RetainedFaceBridge.Backend now = RetainedFaceBridge.backend();
				// Replay uses whichever backend is active now, not the one the group was admitted
				// with.
				if (now == null || now.isShadowPass())
					throw new IllegalStateException("No supported original face replay context");
				long freshEpoch = now.epoch();
				VertexFormat format;
				BufferBuilder builder;
				try (RetainedFaceBridge.Scope ignored = now.enterReplay(this.nodes.getFirst().instance.ids())) {
					format = now.currentReplayFormat(this.material);
					builder = this.slot.builder(format);
					// Here retainedAdmission is false, so any supported replay format up to 56
					// bytes is allowed.
					requireFormat(builder, format, now, false);
				}
				CPU_REPLAY.set(true);
				for (Node node : this.nodes) {
					try (RetainedFaceBridge.Scope ignored = now.enterReplay(node.instance.ids())) {
						// Each marker writes its real vertices into one shared builder, producing
						// a single mesh for the whole group.
						node.marker.render(node.instance.pose(), builder);
					}
				}
				mesh = builder.buildOrThrow();
				if (mesh.drawState().format() != format)
					throw new IllegalStateException("Replay format changed while building");
				// Replay vertices are uploaded into the group's slot, which was sized for
				// maxVertices at admission.
				this.slot.uploadReplay(mesh, this.maxVertices);
				try (RetainedFaceBridge.Scope ignored = now.enterReplay(this.nodes.getFirst().instance.ids())) {
					PreparedRenderType fresh = now.refreshOriginal(this.material, this.frame);
					// Between capturing the format and epoch and drawing, neither may change, or
					// the uploaded bytes would not match what the original material expects.
					if (now.currentReplayFormat(this.material) != format
							|| now.epoch() != freshEpoch)
						throw new IllegalStateException("Original face replay changed before output");
					RetainedFaceBridge.FirstOutputGuard guard = new RetainedFaceBridge.FirstOutputGuard(
							() -> now == RetainedFaceBridge.backend()
									&& now.epoch() == freshEpoch
									&& !now.isShadowPass());
					// Replay counts as done only if the original draw returns DRAWN and its guard
					// saw output start.
					if (now.drawOriginal(fresh, this.slot.replayBuffers(
							mesh.drawState().vertexCount()), guard)
							!= RetainedFaceBridge.DrawResult.DRAWN
							|| !guard.outputStarted())
						throw new IllegalStateException("Original face replay rejected before output");
				}
				RetainedFaceAudit.add(RetainedFaceAudit.Counter.CPU_REPLAY_GROUPS, 1);
				RetainedFaceAudit.add(RetainedFaceAudit.Counter.CPU_REPLAY_DRAWS, this.nodes.size());
				RetainedFaceAudit.add(RetainedFaceAudit.Counter.CPU_REPLAY_VERTICES,
						mesh.drawState().vertexCount());
				RetainedFaceAudit.fallbackCompleted();
			} catch (RuntimeException failure) {
				RetainedFaceAudit.add(RetainedFaceAudit.Counter.REPLAY_FAILURES, 1);
				throw failure;
			} finally {
				// Restoring the previous flag, rather than clearing it, keeps an enclosing
				// replay's state correct.
				CPU_REPLAY.set(wasReplay);
				if (mesh != null)
					mesh.close();
			}
		}

		void retire(boolean failed) {
			// Retiring is idempotent, so endPrepare, finish and execute can all call it without
			// double-decrementing mesh references.
			if (this.retired)
				return;
			this.retired = true;
			this.slot.retire(() -> {
				for (Node node : this.nodes)
					node.mesh.references--;
			}, failed);
			LIVE.publish();
		}
	}

	private static final class Mesh implements AutoCloseable {
		final RetainedFaceBridge.Geometry geometry;
		final GpuBuffer vertices;
		final GpuBuffer indices;
		final long residentBytes;
		int references;

		static long bytes(RetainedFaceBridge.Geometry geometry, RetainedFaceBridge.Schema schema) {
			// Modeled bytes are vertexCount times (vertexBytes plus 32) plus 25 per quad; for
			// example 400 vertices, 100 quads and 40-byte vertices give 28800 + 2500 = 31300.
			return (long) geometry.vertexCount() * (schema.vertexBytes() + 32L)
					+ (long) geometry.quadCount() * 25L;
		}

		Mesh(RetainedFaceBridge.Geometry geometry, RetainedFaceBridge.Schema schema) {
			this.geometry = geometry;
			this.residentBytes = bytes(geometry, schema);
			ByteBuffer vertexData = null;
			ByteBuffer indexData = null;
			GpuBuffer localVertices = null;
			GpuBuffer localIndices = null;
			try {
				// multiplyExact throws on int overflow, and the catch below rethrows it after
				// closing any GPU buffer already created.
				vertexData = MemoryUtil.memAlloc(Math.multiplyExact(geometry.vertexCount(),
						schema.vertexBytes()))
						.order(ByteOrder.nativeOrder());
				indexData = MemoryUtil.memAlloc(Math.multiplyExact(geometry.quadCount(),
						24)).order(ByteOrder.nativeOrder());
				RetainedFaceEncoding.geometry(geometry, vertexData, schema);
				// flip limits each staging buffer to the bytes written, which is what createBuffer
				// copies and what remaining reports below.
				vertexData.flip();
				RetainedFaceEncoding.indices(geometry.quadCount(), indexData);
				indexData.flip();
				GpuDevice device = RenderSystem.getDevice();
				localVertices = device.createBuffer(
						() -> "BleachCraft immutable face vertices",
						32, vertexData);
				localIndices = device.createBuffer(
						() -> "BleachCraft immutable face indices",
						64, indexData);
				RetainedFaceAudit.add(RetainedFaceAudit.Counter.STATIC_UPLOADS, 1);
				RetainedFaceAudit.add(
						RetainedFaceAudit.Counter.STATIC_UPLOAD_BYTES, vertexData.remaining() + indexData.remaining());
			} catch (Throwable failure) {
				if (localVertices != null)
					localVertices.close();
				if (localIndices != null)
					localIndices.close();
				throw failure;
			} finally {
				// Staging memory is freed on both success and failure; only the GPU buffers
				// outlive the constructor.
				if (vertexData != null)
					MemoryUtil.memFree(vertexData);
				if (indexData != null)
					MemoryUtil.memFree(indexData);
			}
			this.vertices = localVertices;
			this.indices = localIndices;
		}

		RetainedFaceBridge.DrawBuffers buffers() {
			return new RetainedFaceBridge.DrawBuffers(this.vertices, this.indices, IndexType.INT,
					0, 0, this.geometry.quadCount() * 6);
		}

		@Override
		public void close() {
			this.vertices.close();
			this.indices.close();
			RetainedFaceAudit.add(RetainedFaceAudit.Counter.CLOSED_MESHES, 1);
		}
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (RetainedFaceAudit.ENABLED)
			LIVE.poll();
	}

	private void poll() {
		// Slots are polled before the poisoned-slot sweep below reads their lease and in-flight
		// state.
		for (RetainedFaceReplaySlot slot : this.slots)
			slot.poll();
		Object currentResources = FaceMeshResources.snapshot();
		// The snapshot is compared by identity; any new snapshot moves every live mesh to retired,
		// so later lookups build fresh meshes.
		if (this.resources != currentResources) {
			this.resources = currentResources;
			this.retired.addAll(this.meshes.values());
			this.meshes.clear();
		}
		for (Iterator<Mesh> iterator = this.retired.iterator(); iterator.hasNext();) {
			Mesh mesh = iterator.next();
			// A retired mesh is closed only when no admitted group still references it; otherwise
			// it waits for a later poll.
			if (mesh.references == 0) {
				mesh.close();
				iterator.remove();
			}
		}
		for (Iterator<RetainedFaceReplaySlot> iterator = this.slots.iterator();
				iterator.hasNext();) {
			RetainedFaceReplaySlot slot = iterator.next();
			// Poisoned slots are closed only once nothing leases them and nothing is in flight.
			if (slot.poisoned() && !slot.leased() && !slot.inflight()) {
				slot.close();
				iterator.remove();
			}
		}
		publish();
	}

	private long meshBytes() {
		return this.meshes.values().stream().mapToLong(mesh -> mesh.residentBytes).sum()
				+ this.retired.stream().mapToLong(mesh -> mesh.residentBytes).sum();
	}

	private long residentBytes() {
		return meshBytes() + this.slots.stream()
				.mapToLong(slot -> slot.residentBytes).sum();
	}

	private void publish() {
		// Reports total resident bytes, bytes of leased slots, bytes of in-flight slots, mesh
		// bytes, slot count and mesh count, including retired meshes.
		RetainedFaceAudit.resources(residentBytes(),
				this.slots.stream().filter(RetainedFaceReplaySlot::leased)
						.mapToLong(slot -> slot.residentBytes).sum(),
				this.slots.stream().filter(RetainedFaceReplaySlot::inflight)
						.mapToLong(slot -> slot.residentBytes).sum(),
				meshBytes(), this.slots.size(),
				this.meshes.size() + this.retired.size());
	}

	private void shutdown() {
		// Slots are disposed through their shutdown path, and meshes are closed regardless of
		// references, so nothing may draw after this.
		for (RetainedFaceReplaySlot slot : this.slots)
			slot.disposeAtShutdown();
		this.slots.clear();
		for (Mesh mesh : this.meshes.values())
			mesh.close();
		this.meshes.clear();
		for (Mesh mesh : this.retired)
			mesh.close();
		this.retired.clear();
		publish();
	}
}
