/*
 * Groups many rigid-model draws into a few instanced GPU draws, or replays their original vertex
 * data as saved quads. `reserve` checks that grouping is enabled and both hooks have been seen. It
 * resolves grouped programs at capacities 16, 32 and 64, uploads any new template meshes, and
 * leases an idle `Slot` of buffers. The returned `Lease` must be driven in order: plan with
 * `acceptPreparedDraws` and `stageResident`, or copy with `stageReplay`; then `dispatch(0..n-1)`;
 * then `close`. During each draw, the static `drawing` scope lets `selectPipeline` and
 * `afterSetup` swap in the grouped program and validate the binding. Closing fences the slot, and
 * `poll` later frees fenced slots and unreferenced retired meshes.
 */
package net.mcreator.bleachcraft.client.render.rigid;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.GlRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Consumer;

import net.irisshaders.iris.layer.RenderingWrapper;
import net.mcreator.bleachcraft.mixin.retained.RetainedGlRenderPassAccessor;
import net.mcreator.bleachcraft.mixin.retained.RetainedIrisMixinPlugin;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.neoforged.fml.ModList;

import org.lwjgl.system.MemoryUtil;

/**
 * Process-wide singleton whose mesh cache and slot pool are touched only from the render thread,
 * as `reserve` asserts.
 */
public final class RigidGroupedGpuBridge implements RigidGroupContracts.Backend {
	/**
	 * Read with `Boolean.getBoolean`, so grouping stays off unless this system property is exactly
	 * "true".
	 */
	public static final String ENABLE_PROPERTY = "bleachcraft.rigidGrouped.enabled";
	/**
	 * Upper bound on draws per lease, on distinct meshes pinned by one `Holds`, and on the table
	 * rows sized by `reserve`.
	 */
	private static final int MAX_DRAWS = 16;
	private static final int MAX_SLOTS = 4;
	/**
	 * Counts both live and retired meshes, so replaced meshes still in flight keep taking room
	 * until `poll` frees them.
	 */
	private static final int MAX_TEMPLATES = 32;
	/**
	 * Budget for the summed resident bytes of all meshes; also the largest replay byte count a
	 * preflight may ask for.
	 */
	private static final long MAX_GEOMETRY = 16L * 1024L * 1024L;
	private static final long MAX_TEMPLATE = 1024L * 1024L;
	/**
	 * Compared against `tableBytes()`, which counts each slot's table size three times.
	 */
	private static final long MAX_TABLE_STORAGE = 4L * 1024L * 1024L;
	private static final RigidGroupedGpuBridge INSTANCE = new RigidGroupedGpuBridge();
	/**
	 * Non-null only while the static `dispatch` is recording a draw; the pipeline and setup hooks
	 * read it to tell grouped draws from all others.
	 */
	private static DrawScope drawing;
	/**
	 * Set the first time `selectPipeline` or `afterSetup` runs; `reserve` refuses to group until
	 * both hooks have run at least once.
	 */
	private static boolean deviceHook;
	private static boolean setupHook;
	/**
	 * Keyed by template identity; `reserve` keeps at most one generation per resource key here by
	 * retiring older ones.
	 */
	private final Map<RigidGroupContracts.Template, Mesh> meshes = new IdentityHashMap<>();
	/**
	 * Meshes replaced by a newer generation while leases still pin them; freed by `poll` once
	 * their reference count drops to zero.
	 */
	private final List<Mesh> retired = new ArrayList<>();
	private final List<Slot> slots = new ArrayList<>();

	private RigidGroupedGpuBridge() {
	}

	public static RigidGroupedGpuBridge instance() {
		return INSTANCE;
	}

	@Override
	public boolean enabled() {
		// When Iris is not loaded only the property matters; when it is, the loaded mod versions
		// must also be accepted.
		return Boolean.getBoolean(ENABLE_PROPERTY) && (!irisLoaded() || supportedIris());
	}

	private static boolean supportedIris() {
		return RetainedIrisMixinPlugin.supports(true, version("iris"), version("sodium"),
				version("minecraft"), version("neoforge"));
	}

	/**
	 * Yields null for a mod id that is not loaded, and that null is passed on to the version
	 * check.
	 */
	private static String version(String id) {
		return ModList.get().getModContainerById(id)
				.map(c -> c.getModInfo().getVersion().toString()).orElse(null);
	}

	/**
	 * Abstracts the shader route: `Off` for the plain entity pipeline and `IrisContext` for Iris
	 * programs, so leases can re-check the same route before each draw.
	 */
	private interface Context {
		boolean current();
		GlProgram program(int capacity);
		boolean material(PreparedRenderType prepared);
		boolean iris();
		Object wrapper(PreparedRenderType prepared);
		void setup(Object wrapper);
		void clear(Object wrapper);
	}

	/**
	 * Used when Iris is not active; it accepts only materials on the `ENTITY_CUTOUT` pipeline and
	 * needs no wrapper setup.
	 */
	private static final class Off implements Context {
		public boolean current() {
			return !irisActive();
		}

		public GlProgram program(int capacity) {
			return RigidGroupedPrograms.off(capacity);
		}

		public boolean material(PreparedRenderType prepared) {
			return current() && prepared.pipeline() == RenderPipelines.ENTITY_CUTOUT;
		}

		public boolean iris() {
			return false;
		}

		public Object wrapper(PreparedRenderType prepared) {
			return null;
		}

		public void setup(Object wrapper) {
		}

		public void clear(Object wrapper) {
		}
	}

	/**
	 * Captures the Iris program owner at construction. Once a different owner is current,
	 * `current()` turns false and every lease built on this context goes stale.
	 */
	private static final class IrisContext implements Context {
		final RigidGroupedIrisPrograms.Owner owner = RigidGroupedIrisPrograms.owner();

		public boolean current() {
			return owner != null && RigidGroupedIrisPrograms.owner() == owner && owner.current()
					&& RigidGroupedIrisPrograms.normal() && RigidGroupedIrisPrograms.entitySchema();
		}

		public GlProgram program(int capacity) {
			return current() ? RigidGroupedIrisPrograms.program(owner, capacity) : null;
		}

		public boolean material(PreparedRenderType prepared) {
			return current() && RigidGroupedIrisPrograms.material(owner, prepared);
		}

		public boolean iris() {
			return true;
		}

		public Object wrapper(PreparedRenderType prepared) {
			return RigidGroupedIrisPrograms.wrapper(prepared);
		}

		public void setup(Object wrapper) {
			if (wrapper != null) ((RenderingWrapper) wrapper).setup();
		}

		public void clear(Object wrapper) {
			if (wrapper != null) ((RenderingWrapper) wrapper).clear();
		}
	}

	private static boolean irisLoaded() {
		return ModList.get().isLoaded("iris");
	}

	private static boolean irisActive() {
		return irisLoaded() && RigidGroupedIrisPrograms.active();
	}

	@Override
	public RigidGroupContracts.CaptureScope openCaptureScope(CustomFeatureRenderer.Submit submit) {
		// Without Iris, the capture scope reports all-zero ids and closing it does nothing.
		return irisLoaded() ? RigidGroupedIrisPrograms.capture(submit) : new RigidGroupContracts.CaptureScope() {
			public RigidGroupContracts.IrisIds ids() {
				return new RigidGroupContracts.IrisIds(0, 0, 0);
			}
			public void close() {
			}
		};
	}

	@Override
	public RigidGroupContracts.CaptureScope openReplayScope(RigidGroupContracts.IrisIds ids) {
		// Without Iris, the replay scope simply hands back the ids it was given.
		return irisLoaded() ? RigidGroupedIrisPrograms.replay(ids) : new RigidGroupContracts.CaptureScope() {
			public RigidGroupContracts.IrisIds ids() {
				return ids;
			}
			public void close() {
			}
		};
	}

	@Override
	public VertexFormat replayFormat(RenderType material) {
		// The Off route supports only the default entity vertex layout and throws for any other
		// material format.
		VertexFormat original = material.format();
		if (irisLoaded()) return RigidGroupedIrisPrograms.replayFormat(original);
		if (!original.equals(DefaultVertexFormat.ENTITY))
			throw new IllegalArgumentException("Unsupported rigid Off replay schema");
		return original;
	}

	@Override
	public RigidGroupContracts.Reservation reserve(RigidGroupContracts.Preflight preflight) {
		// `poll` runs first so slots whose fences have completed can count as idle in the search
		// below.
		RenderSystem.assertOnRenderThread();
		poll();
		// A null reservation means "draw normally". Nested draws, more than 1024 submits, and
		// replay sizes outside 1..`MAX_GEOMETRY` are all refused here.
		if (!enabled() || !deviceHook || !setupHook || drawing != null
				|| preflight.submitCount() > 1024
				|| preflight.maximumReplayBytes() < 1
				|| preflight.maximumReplayBytes() > MAX_GEOMETRY
				|| !preflight.generationsCurrent().getAsBoolean()) return null;
		Context context = irisActive() ? new IrisContext() : new Off();
		if (!context.current()) return null;
		// If proof arming changes while programs are resolved, the reservation is abandoned so
		// proof and draw route stay consistent.
		boolean proofAtReservation = RigidGroupedGpuProof.armed();
		GlProgram[] programs = new GlProgram[3];
		try {
			// Index 0, 1, 2 holds the program for 16, 32, 64 actors; a null entry means that
			// capacity is not available.
			int[] capacities = {16, 32, 64};
			for (int i = 0; i < 3; i++) {
				programs[i] = context.program(capacities[i]);
			}
		} catch (RuntimeException refused) {
			if (proofAtReservation && RigidGroupedGpuProof.armed()) {
				RigidGroupedGpuProof.admission(0, "program_resolution_exception", Map.of(
						"type", refused.getClass().getName(),
						"message", RigidGroupedGpuProof.boundedDiagnostic(refused.getMessage())));
			}
			return null;
		}
		if (proofAtReservation && !RigidGroupedGpuProof.armed()) return null;
		if (programs[0] == null && programs[1] == null && programs[2] == null) {
			if (proofAtReservation) RigidGroupedProof.fail("no_linked_proof_program_capacity");
			return null;
		}
		boolean cold = false;
		// Each template must pass the schema check and fit `MAX_TEMPLATE` before any upload is
		// tried.
		for (RigidGroupContracts.Template template : preflight.templates()) {
			if (!RigidGroupedEncoding.schema(template)
					|| RigidGroupedEncoding.residentBytes(template) > MAX_TEMPLATE) return null;
			if (meshes.containsKey(template)) continue;
			// An entry with the same resource key but a different generation is removed. It is
			// closed at once if nothing pins it, otherwise parked in `retired` until `poll` finds
			// it unreferenced.
			Iterator<Map.Entry<RigidGroupContracts.Template, Mesh>> it = meshes.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<RigidGroupContracts.Template, Mesh> entry = it.next();
				if (entry.getKey().resourceKey().equals(template.resourceKey())
						&& entry.getKey().generation() != template.generation()) {
					Mesh old = entry.getValue();
					it.remove();
					if (old.references == 0) old.close();
					else retired.add(old);
				}
			}
			long bytes = RigidGroupedEncoding.residentBytes(template);
			// The template count and byte budget both include retired meshes, so heavy generation
			// churn can refuse grouping until in-flight draws finish.
			if (meshes.size() + retired.size() >= MAX_TEMPLATES
					|| geometryBytes() + bytes > MAX_GEOMETRY) return null;
			try {
				// If upload throws, the whole reservation is refused. Templates already uploaded
				// earlier in this loop stay cached.
				meshes.put(template, new Mesh(template));
				cold = true;
			} catch (RuntimeException failure) {
				return null;
			}
		}
		// Freshly uploaded templates are only used from the next reservation on.
		if (cold) return null;
		int alignment = RenderSystem.getDevice().getDeviceInfo().limits()
				.minUniformOffsetAlignment();
		// The submit count is capped at 64 before choosing a capacity. If no capacity is returned,
		// the largest linked program is used: with only the 32 program linked, capacity becomes
		// 32.
		int capacity = RigidGroupedEncoding.smallestCapacity(Math.min(preflight.submitCount(), 64),
				programs[0] != null, programs[1] != null, programs[2] != null);
		if (capacity == 0) capacity = programs[2] != null ? 64 : programs[1] != null ? 32 : 16;
		// Table space for up to 16 draws at that capacity, each row aligned to the uniform offset
		// alignment. For example, 5 submits at capacity 16 with alignment 256 give 5 × 15360 =
		// 76800 bytes.
		int tables = Math.multiplyExact(Math.min(preflight.submitCount(), MAX_DRAWS),
				RigidGroupedEncoding.align(capacity * 960, alignment));
		// The first idle slot large enough for both replay bytes and tables is leased as is; its
		// buffers are never resized.
		for (Slot slot : slots) {
			if (slot.idle() && slot.replayBytes >= preflight.maximumReplayBytes()
					&& slot.tableBytes >= tables) {
				slot.leased = true;
				return new Lease(preflight, context, programs, slot);
			}
		}
		// Idle slots are dropped while the pool is full or a new slot would break the table
		// budget. The condition is re-checked after each removal, because size and total change.
		Iterator<Slot> it = slots.iterator();
		while (it.hasNext()) {
			Slot slot = it.next();
			if (slot.idle() && (slots.size() >= MAX_SLOTS
					|| tableBytes() + 3L * tables > MAX_TABLE_STORAGE)) {
				slot.close();
				it.remove();
			}
		}
		// The staging buffer holds replay bytes plus tables in one allocation, so their sum must
		// fit the device's largest allocation.
		long allocation = RenderSystem.getDevice().getDeviceInfo().limits().maxMemoryAllocationSize();
		if (slots.size() >= MAX_SLOTS || tableBytes() + 3L * tables > MAX_TABLE_STORAGE
				|| (long) tables + preflight.maximumReplayBytes() > allocation) return null;
		try {
			slots.add(new Slot(preflight.maximumReplayBytes(),
					tables));
		} catch (RuntimeException failure) {
			// A failed slot allocation only skips grouping for this reservation.
		}
		// Even a successfully created slot is not leased now; a later reservation picks it up
		// through the reuse loop above.
		return null;
	}

	private long geometryBytes() {
		long n = 0;
		for (Mesh m : meshes.values()) n += m.bytes;
		for (Mesh m : retired) n += m.bytes;
		return n;
	}

	private long tableBytes() {
		long n = 0;
		for (Slot s : slots) n += 3L * s.tableBytes;
		return n;
	}

	/**
	 * Non-blocking. A poisoned slot is freed only once it is unleased, has no fence, and is not
	 * between marking use and creating its fence.
	 */
	public void poll() {
		Iterator<Slot> it = slots.iterator();
		while (it.hasNext()) {
			Slot s = it.next();
			s.poll();
			if (s.poisoned && !s.leased && !s.untrackedFlight && s.fence == null) {
				s.close();
				it.remove();
			}
		}
		Iterator<Mesh> it1 = retired.iterator();
		while (it1.hasNext()) {
			Mesh m = it1.next();
			if (m.references == 0) {
				m.close();
				it1.remove();
			}
		}
	}

	/**
	 * Frees every slot and mesh without waiting on fences or checking reference counts.
	 */
	public void close() {
		for (Slot s : slots) s.close();
		slots.clear();
		for (Mesh m : meshes.values()) m.close();
		meshes.clear();
		for (Mesh m : retired) m.close();
		retired.clear();
	}

	/**
	 * GPU-resident copy of one template: vertices, 16-bit indices (drawn with `IndexType.SHORT`)
	 * and a fixed-size cube block. `references` counts leases currently pinning it.
	 */
	private static final class Mesh implements AutoCloseable {
		final RigidGroupContracts.Template template;
		final GpuBuffer vertices;
		final GpuBuffer indices;
		final GpuBuffer cubes;
		final int indexCount;
		final long bytes;
		int references;

		Mesh(RigidGroupContracts.Template t) {
			template = t;
			bytes = RigidGroupedEncoding.residentBytes(t);
			// Two triangles per quad; 10 quads give 60 indices.
			indexCount = t.quads().size() * 6;
			// Host sizes are 4 vertices × 140 bytes per quad, 12 bytes (six 2-byte indices) per
			// quad, and 2016 bytes of cube data.
			ByteBuffer v = MemoryUtil.memAlloc(
					t.quads().size() * 4 * 140).order(ByteOrder.nativeOrder());
			ByteBuffer i = MemoryUtil.memAlloc(
					t.quads().size() * 12).order(ByteOrder.nativeOrder());
			ByteBuffer c = MemoryUtil.memAlloc(2016)
					.order(ByteOrder.nativeOrder());
			GpuBuffer vb = null, ib = null, cb = null;
			try {
				RigidGroupedEncoding.geometry(t, v);
				v.flip();
				RigidGroupedEncoding.indices(t, i);
				i.flip();
				RigidGroupedEncoding.cubes(t, c);
				c.flip();
				GpuDevice d = RenderSystem.getDevice();
				vb = d.createBuffer(() -> "Rigid resident vertices", 32, v);
				ib = d.createBuffer(() -> "Rigid resident indices", 64, i);
				cb = d.createBuffer(() -> "Rigid static cubes", 128, c);
			} catch (Throwable failure) {
				if (vb != null) vb.close();
				if (ib != null) ib.close();
				if (cb != null) cb.close();
				throw failure;
			} finally {
				MemoryUtil.memFree(v);
				MemoryUtil.memFree(i);
				MemoryUtil.memFree(c);
			}
			vertices = vb;
			indices = ib;
			cubes = cb;
		}

		public void close() {
			vertices.close();
			indices.close();
			cubes.close();
		}
	}

	/**
	 * Reusable set of grouping buffers. `staging` holds replay vertices in [0, replayBytes) and
	 * tables after them; `replay` and `tables` receive copies from staging; `indices` is a shared
	 * quad index list; `cpuTables` mirrors the table bytes on the host.
	 */
	private static final class Slot implements AutoCloseable {
		final int replayBytes;
		final int tableBytes;
		final GpuBuffer staging;
		final GpuBuffer replay;
		final GpuBuffer indices;
		final GpuBuffer tables;
		final ByteBuffer cpuTables;
		GpuFence fence;
		boolean leased;
		boolean poisoned;
		boolean closed;
		/**
		 * True only in the window between retiring a used lease and its fence being created; it
		 * stays true if fence creation fails.
		 */
		boolean untrackedFlight;
		Holds<Mesh> held;

		Slot(int replayBytes, int tableBytes) {
			this.replayBytes = replayBytes;
			this.tableBytes = tableBytes;
			GpuBuffer s = null, v = null, i = null, u = null;
			ByteBuffer cpu = null, index = null;
			try {
				GpuDevice d = RenderSystem.getDevice();
				cpu = MemoryUtil.memAlloc(tableBytes).order(ByteOrder.nativeOrder());
				// Staging must cover both regions, because `stageResident` maps tables at
				// `replayBytes + offset`.
				s = d.createBuffer(() -> "Rigid group staging", 18, (long) replayBytes + tableBytes);
				v = d.createBuffer(() -> "Rigid group replay vertices", 40, replayBytes);
				u = d.createBuffer(() -> "Rigid group actor tables", 136, tableBytes);
				// The replay buffer is divided as `replayBytes / 36 / 4` quads; 14400 bytes gives
				// 100 quads and 100 × 24 bytes of int indices.
				int maxQuads = replayBytes / 36 / 4;
				index = MemoryUtil.memAlloc(maxQuads * 24)
						.order(ByteOrder.nativeOrder());
				// Two triangles per replayed quad.
				for (int q = 0; q < maxQuads; q++) {
					// Quad q uses vertices 4q..4q+3 as triangles (0,1,2) and (2,3,0); quad 1
					// yields 4,5,6,6,7,4.
					int b = q * 4;
					index.putInt(b).putInt(b + 1).putInt(b + 2)
							.putInt(b + 2).putInt(b + 3).putInt(b);
				}
				index.flip();
				i = d.createBuffer(() -> "Rigid group replay indices", 64, index);
			} catch (Throwable failure) {
				if (s != null) s.close();
				if (v != null) v.close();
				if (i != null) i.close();
				if (u != null) u.close();
				if (cpu != null) MemoryUtil.memFree(cpu);
				throw failure;
			} finally {
				if (index != null) MemoryUtil.memFree(index);
			}
			staging = s;
			replay = v;
			indices = i;
			tables = u;
			cpuTables = cpu;
		}

		/**
		 * Checks the fence with a zero timeout. When it has passed, the meshes pinned by the last
		 * lease are released so retired meshes can be freed.
		 */
		void poll() {
			if (untrackedFlight || fence == null || !fence.awaitCompletion(0L)) return;
			fence.close();
			fence = null;
			if (held != null) {
				held.close();
				held = null;
			}
		}

		/**
		 * Polls first, so a slot whose GPU work has finished becomes reusable without a separate
		 * `poll` call.
		 */
		boolean idle() {
			poll();
			return !leased && !poisoned && !closed && !untrackedFlight && fence == null;
		}

		/**
		 * An unused lease hands the slot straight back and releases its meshes. A used one keeps
		 * the meshes pinned until a fence placed after its commands completes.
		 */
		void retire(boolean used, boolean failed, Holds<Mesh> meshes) {
			if (!leased) throw new IllegalStateException("Rigid group slot retired twice");
			poisoned |= failed;
			if (!used) {
				if (meshes != null) meshes.close();
				leased = false;
				return;
			}
			untrackedFlight = true;
			held = meshes;
			try {
				// If fence creation throws, the slot is poisoned and `untrackedFlight` stays set,
				// so `idle()` never accepts it again.
				fence = Objects.requireNonNull(
						RenderSystem.getDevice().createCommandEncoder().createFence(),
						"Rigid group fence creation returned null");
				untrackedFlight = false;
			} catch (RuntimeException | Error failure) {
				poisoned = true;
				throw failure;
			} finally {
				leased = false;
			}
		}

		/**
		 * Idempotent. The fence is closed without waiting on it.
		 */
		public void close() {
			if (closed) return;
			closed = true;
			if (fence != null) {
				fence.close();
				fence = null;
			}
			if (held != null) {
				held.close();
				held = null;
			}
			staging.close();
			replay.close();
			indices.close();
			tables.close();
			MemoryUtil.memFree(cpuTables);
		}
	}

	/**
	 * One resident draw: its mesh, table capacity, byte offset into the slot tables, program,
	 * pipeline and optional Iris wrapper.
	 */
	private record Plan(RigidGroupContracts.PreparedDraw draw, Mesh mesh, int capacity, int offset,
			GlProgram program, RenderPipeline pipeline, Object wrapper) {
	}

	/**
	 * Pins each distinct value once and releases each once on `close`. If any retain throws, only
	 * the values already pinned are released.
	 */
	static final class Holds<T> implements AutoCloseable {
		final List<T> values;
		private final Consumer<T> release;
		private boolean closed;

		Holds(List<T> inputs, Consumer<T> retain, Consumer<T> release) {
			IdentityHashMap<T, Boolean> unique = new IdentityHashMap<>();
			ArrayList<T> pins = new ArrayList<>();
			for (T value : inputs) {
				// Duplicates are dropped by identity; draws on meshes A, A, B pin only A and B, so
				// counts rise by one each.
				if (unique.put(value, Boolean.TRUE) == null) pins.add(value);
			}
			if (pins.size() > MAX_DRAWS) throw new IllegalArgumentException("Rigid held-mesh bound exceeded");
			this.values = List.copyOf(pins);
			this.release = release;
			int pinned = 0;
			try {
				for (T value : values) {
					retain.accept(value);
					pinned++;
				}
			} catch (RuntimeException | Error failure) {
				for (int i = 0; i < pinned; i++) release.accept(values.get(i));
				closed = true;
				throw failure;
			}
		}

		public void close() {
			if (closed) return;
			closed = true;
			for (T value : values) release.accept(value);
		}
	}

	private record ReplayPlan(PreparedRenderType prepared, RigidGroupContracts.OwnedDrawToken token,
			int offset, int bytes, int indices, Object wrapper) {
	}

	/**
	 * One reserved grouping attempt over one slot. `acceptPreparedDraws` then `stageResident` (or
	 * `stageReplay` alone), then ordered `dispatch` calls, then `close`, which retires the slot.
	 */
	private final class Lease implements RigidGroupContracts.Reservation {
		final RigidGroupContracts.Preflight preflight;
		final Context context;
		final GlProgram[] programs;
		final Slot slot;
		/**
		 * Captured at creation; `current()` fails if proof arming changes later.
		 */
		final boolean proof = RigidGroupedGpuProof.armed();
		List<Plan> plans = List.of();
		List<ReplayPlan> replayPlans = List.of();
		Holds<Mesh> held;
		/**
		 * Set once anything has reached the output. From then on, staleness throws instead of
		 * returning `STALE_BEFORE_OUTPUT`, since the frame is already partly drawn.
		 */
		boolean output;
		boolean used;
		boolean closed;
		boolean failed;
		boolean staged;
		boolean replaying;
		/**
		 * Index of the next draw `dispatch` will accept.
		 */
		int next;

		Lease(RigidGroupContracts.Preflight preflightIn, Context contextIn, GlProgram[] programs, Slot slotIn) {
			preflight = preflightIn;
			context = contextIn;
			this.programs = programs;
			slot = slotIn;
		}

		boolean current() {
			return RigidGroupedGpuBridge.this.enabled() && proof == RigidGroupedGpuProof.armed()
					&& preflight.generationsCurrent().getAsBoolean() && context.current();
		}

		boolean beforeOutput() {
			if (!current()) {
				if (output) throw new IllegalStateException("Rigid group stale after output");
				return false;
			}
			output = true;
			return true;
		}

		@Override
		public boolean acceptPreparedDraws(List<RigidGroupContracts.PreparedDraw> draws) {
			// Plans can be accepted only once per lease and only for 1 to `MAX_DRAWS` draws; any
			// unsupported draw refuses the whole batch.
			if (closed || !plans.isEmpty() || draws.isEmpty() || draws.size() > MAX_DRAWS
					|| !current()) return false;
			ArrayList<Plan> result = new ArrayList<>();
			int offset = 0;
			int align = RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment();
			for (RigidGroupContracts.PreparedDraw d : draws) {
				if (!context.material(d.prepared()) || !preflight.templates().contains(d.template())) return false;
				for (RigidGroupContracts.Actor actor : d.actors()) {
					if (actor.bones().size() != d.template().boneCount()) return false;
				}
				// Each draw's capacity follows its own actor count. A zero capacity, or one whose
				// rows would pass the slot's table size, refuses the batch.
				int c = RigidGroupedEncoding.smallestCapacity(d.actors().size(),
						programs[0] != null, programs[1] != null, programs[2] != null);
				if (c == 0) return false;
				// 960 table bytes per capacity unit. With alignment 256, a 16-capacity draw takes
				// 15360 bytes and the next draw starts at offset 15360.
				int bytes = c * 960;
				if (offset + bytes > slot.tableBytes) return false;
				GlProgram program = programs[c == 16 ? 0 : c == 32 ? 1 : 2];
				if (!RigidGroupedPrograms.admit(program, c, context.iris())) return false;
				Mesh mesh = meshes.get(d.template());
				if (mesh == null) return false;
				result.add(new Plan(d, mesh, c, offset, program,
						RigidGroupedPrograms.pipeline(c, context.iris(), proof), context.wrapper(d.prepared())));
				offset = Math.addExact(offset, RigidGroupedEncoding.align(bytes, align));
			}
			plans = List.copyOf(result);
			// Pinning stops `reserve` from closing these meshes during a generation swap; they are
			// retired instead until the slot's fence passes.
			held = new Holds<>(
					plans.stream().map(Plan::mesh).toList(),
					mesh -> mesh.references++,
					mesh -> mesh.references--);
			return true;
		}

		@Override
		public RigidGroupContracts.DrawResult stageResident(List<RigidGroupContracts.PreparedDraw> draws) {
			// Calling out of order is a programming error and throws; losing currency is reported
			// as stale.
			if (closed || staged || output) throw new IllegalStateException("Invalid rigid resident staging");
			if (plans.size() != draws.size() || !current()) return stale();
			for (int i = 0; i < plans.size(); i++) {
				// The staged list must hold the very same draw objects, in the same order, as were
				// planned.
				if (plans.get(i).draw != draws.get(i)) return stale();
			}
			try {
				// All tables are encoded into the host mirror first; each row range is then
				// written to staging and copied to the GPU table buffer.
				for (Plan p : plans) {
					slot.cpuTables.position(p.offset);
					RigidGroupedEncoding.actors(p.draw.actors(), p.capacity, slot.cpuTables);
				}
				for (Plan p : plans) {
					int bytes = p.capacity * 960;
					ByteBuffer source = slot.cpuTables.duplicate();
					source.position(p.offset).limit(p.offset + bytes);
					// Set before mapping, so a failure after any GPU command still makes `close`
					// fence the slot before reuse.
					used = true;
					try (GpuBufferSlice.MappedView map = slot.staging.map(
							(long) slot.replayBytes + p.offset, bytes, false, true)) {
						map.data().put(source);
					}
					RenderSystem.getDevice().createCommandEncoder().copyToBuffer(
							slot.staging.slice((long) slot.replayBytes + p.offset, bytes),
							slot.tables.slice(p.offset, bytes));
				}
				// Re-checked after upload, because route or generation can change while the copies
				// are recorded.
				if (!current()) return stale();
				staged = true;
				return RigidGroupContracts.DrawResult.DRAWN;
			} catch (RuntimeException | Error failure) {
				failed = true;
				throw failure;
			}
		}

		private RigidGroupContracts.DrawResult stale() {
			if (output) throw new IllegalStateException("Rigid group cannot replay after output");
			return RigidGroupContracts.DrawResult.STALE_BEFORE_OUTPUT;
		}

		@Override
		public void stageReplay(List<RigidGroupContracts.OriginalDraw> originals) {
			// Replay staging is allowed only once, before any output, for 1 to `MAX_DRAWS`
			// originals.
			if (output || closed || next != 0 || originals.isEmpty() || originals.size() > MAX_DRAWS)
				throw new IllegalStateException("Invalid rigid original replay staging");
			int offset = 0;
			ArrayList<ReplayPlan> metadata = new ArrayList<>(originals.size());
			try {
				for (RigidGroupContracts.OriginalDraw d : originals) {
					MeshData mesh = d.mesh();
					// Originals are packed back to back. Each must be non-indexed, made of whole
					// quads and within the reserved bytes; 8 vertices become 12 indices into the
					// shared quad list.
					int bytes = mesh.vertexBuffer().remaining();
					if (mesh.indexBuffer() != null || mesh.drawState().vertexCount() % 4 != 0
							|| offset + bytes > slot.replayBytes)
						throw new IllegalStateException("Rigid replay exceeded original reservation");
					metadata.add(new ReplayPlan(d.prepared(), d.token(), offset, bytes,
							mesh.drawState().vertexCount() / 4 * 6,
							context.wrapper(d.prepared())));
					offset = Math.addExact(offset, bytes);
				}
				// Validation finishes before `used` is set, so a size error leaves the slot
				// reusable at once without a fence.
				replayPlans = List.copyOf(metadata);
				for (int i = 0; i < originals.size(); i++) {
					RigidGroupContracts.OriginalDraw d = originals.get(i);
					ReplayPlan p = replayPlans.get(i);
					used = true;
					try (GpuBufferSlice.MappedView map = slot.staging.map(p.offset, p.bytes,
							false, true)) {
						map.data().put(d.mesh().vertexBuffer().duplicate());
					}
					RenderSystem.getDevice().createCommandEncoder().copyToBuffer(
							slot.staging.slice(p.offset, p.bytes), slot.replay.slice(p.offset, p.bytes));
				}
				replaying = true;
				staged = true;
			} catch (RuntimeException | Error failure) {
				failed = true;
				throw failure;
			}
		}

		@Override
		public RigidGroupContracts.DrawResult dispatch(int index) {
			// Draws must be dispatched strictly in order 0, 1, 2, … and only after staging.
			if (closed || !staged || index != next || index >= (replaying ? replayPlans.size() : plans.size()))
				throw new IllegalStateException("Invalid rigid ordered dispatch");
			try {
				RigidGroupContracts.DrawResult result;
				if (replaying) {
					ReplayPlan p = replayPlans.get(index);
					// Replay draws keep the material's own pipeline and program, with int indices,
					// one instance and no actor tables.
					result = RigidGroupedGpuBridge.dispatch(p.prepared, p.prepared.pipeline(), null,
							p.wrapper, slot.replay.slice(p.offset, p.bytes),
							slot.indices, IndexType.INT, p.indices, 1, null, null, null, p.token, this);
				} else {
					if (!current()) return stale();
					Plan p = plans.get(index);
					// Resident draws issue one instance per actor, reading the aligned table rows
					// at this plan's offset.
					result = RigidGroupedGpuBridge.dispatch(p.draw.prepared(), p.pipeline, p.program,
							p.wrapper, p.mesh.vertices.slice(), p.mesh.indices, IndexType.SHORT,
							p.mesh.indexCount, p.draw.actors().size(),
							slot.tables.slice(p.offset, p.capacity * 960),
							p.mesh.cubes.slice(), p.draw.template(), p.draw.token(), this);
				}
				// A stale result leaves `next` unchanged and goes through `stale()`, which throws
				// if output has already happened.
				if (result == RigidGroupContracts.DrawResult.STALE_BEFORE_OUTPUT) return stale();
				next++;
				return result;
			} catch (RuntimeException | Error failure) {
				failed = true;
				throw failure;
			}
		}

		@Override
		public void hostOutput() {
			if (closed || !staged) throw new IllegalStateException("Unstaged rigid host output");
			output = true;
		}

		@Override
		public void poison() {
			failed = true;
		}

		@Override
		public void close() {
			if (closed) return;
			closed = true;
			slot.retire(used, failed, held);
		}
	}

	/**
	 * Per-draw state shared with the pipeline and setup hooks while `dispatch` records one render
	 * pass.
	 */
	private static final class DrawScope {
		final Lease lease;
		final RenderPipeline pipeline;
		final GlProgram program;
		final Object wrapper;
		final PreparedRenderType prepared;
		final boolean resident;
		boolean setupSeen;
		boolean rejected;
		RigidGroupedGpuProof.Binding proofBinding;

		DrawScope(Lease leaseIn, RenderPipeline pipelineIn, GlProgram programIn, Object wrapperIn,
				PreparedRenderType prepared, boolean resident) {
			lease = leaseIn;
			pipeline = pipelineIn;
			program = programIn;
			wrapper = wrapperIn;
			this.prepared = prepared;
			this.resident = resident;
		}
	}

	public static RigidGroupedGpuProof.Binding proofBinding() {
		return drawing == null ? null : drawing.proofBinding;
	}

	public static String proofRoute() {
		return drawing == null ? "engine_control"
				: drawing.resident ? "resident" : "saved_replay";
	}

	/**
	 * Reports the route for the current draw, or all-false flags when no grouped draw is in
	 * progress.
	 */
	public static int screenRoute() {
		DrawScope s = drawing;
		return RigidGroupedScreenMetrics.route(
				s != null,
				s != null && s.setupSeen,
				s != null && s.rejected,
				RigidGroupedProof.requested(),
				s != null && s.resident);
	}

	/**
	 * Built without a stack trace or suppression list, because it only carries a stale signal from
	 * the pipeline hook back to `dispatch`.
	 */
	private static final class Stale extends RuntimeException {
		Stale() {
			super("Rigid grouped program stale before output", null, false, false);
		}
	}

	/**
	 * Untouched unless `requested` is the pipeline of the grouped draw in progress. Resident draws
	 * get the grouped program in place of the compiled one.
	 */
	public static GlRenderPipeline selectPipeline(RenderPipeline requested, GlRenderPipeline original) {
		deviceHook = true;
		DrawScope s = drawing;
		if (s == null || requested != s.pipeline) return original;
		if (original == null || original.info() != requested) throw new Stale();
		if (!s.resident) return original;
		// Staleness always aborts. On the Off route, the compiled program must also already be the
		// grouped program.
		if (!s.lease.current() || !s.lease.context.iris() && original.program() != s.program) throw new Stale();
		return new GlRenderPipeline(requested, s.program);
	}

	/**
	 * Returning false rejects the draw, and `dispatch` then reports it as stale.
	 */
	public static boolean afterSetup(RetainedGlRenderPassAccessor pass, boolean result) {
		setupHook = true;
		DrawScope s = drawing;
		if (s == null) return result;
		s.setupSeen = true;
		if (!result) throw new IllegalStateException("Rigid grouped native setup unexpectedly skipped output");
		GlRenderPipeline actual = pass.bleachcraft$pipeline();
		// The bound pipeline must match the draw. For resident draws the program must match too,
		// and the wrapper must still be the one resolved at planning.
		boolean valid = actual != null && actual.info() == s.pipeline
				&& (!s.resident || actual.program() == s.program)
				&& s.lease.context.wrapper(s.prepared) == s.wrapper;
		if (s.resident) valid &= s.lease.current();
		if (!valid) {
			// A binding that changed after earlier output cannot be recovered, so it throws rather
			// than being rejected.
			if (s.lease.output) throw new IllegalStateException("Rigid group binding changed after output");
			s.rejected = true;
			return false;
		}
		if (s.resident) {
			if (!s.lease.beforeOutput()) {
				s.rejected = true;
				return false;
			}
		} else {
			// Replay draws use the material's own route, so reaching setup marks output at once.
			s.lease.output = true;
		}
		return true;
	}

	private static RigidGroupContracts.DrawResult dispatch(PreparedRenderType prepared,
			RenderPipeline selected, GlProgram program, Object wrapper,
			GpuBufferSlice vertices, GpuBuffer indices, IndexType type, int count,
			int instances, GpuBufferSlice actors, GpuBufferSlice cubes,
			RigidGroupContracts.Template template, RigidGroupContracts.OwnedDrawToken token,
			Lease lease) {
		// Only one grouped draw may be recorded at a time, because the hooks read the single
		// static scope.
		if (drawing != null) throw new IllegalStateException("Nested rigid grouped draw");
		// A draw is resident exactly when actor tables are supplied.
		DrawScope s = drawing = new DrawScope(lease, selected, program, wrapper, prepared, actors != null);
		if (RigidGroupedGpuProof.armed() && RigidGroupedProof.group() != 0L && actors != null) {
			s.proofBinding = new RigidGroupedGpuProof.Binding(program.getProgramId(), vertices,
					(GlBuffer) indices, actors, cubes, prepared, lease.context.iris(), template, token);
		}
		// Any enclosing token is saved and restored in the `finally` below.
		RigidGroupContracts.OwnedDrawToken previous = RigidGroupedProof.enterDraw(token);
		try {
			lease.context.setup(wrapper);
			RenderTarget target = prepared.outputTarget().getRenderTarget();
			// Output overrides on the render system take priority over the material's target;
			// depth is bound only if the target uses depth.
			GpuTextureView color = RenderSystem.outputColorTextureOverride != null
					? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
			GpuTextureView depth = target.useDepth ? RenderSystem.outputDepthTextureOverride != null
					? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView() : null;
			try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
					() -> "BleachCraft grouped rigid", color, Optional.empty(), depth, OptionalDouble.empty())) {
				pass.setPipeline(selected);
				ScissorState scissor = prepared.scissorState();
				if (scissor.enabled()) {
					pass.enableScissor(scissor.x(), scissor.y(), scissor.width(), scissor.height());
				}
				RenderSystem.bindDefaultUniforms(pass);
				pass.setUniform("DynamicTransforms", prepared.dynamicTransforms());
				if (actors != null) {
					pass.setUniform("u_BcRigidActors", actors);
					pass.setUniform("u_BcRigidCubes", cubes);
				}
				pass.setVertexBuffer(0, vertices);
				for (PreparedRenderType.Texture texture : prepared.textures()) {
					pass.bindTexture(texture.name(), texture.textureView(), texture.sampler());
				}
				pass.setIndexBuffer(indices, type);
				// For resident draws `instances` is the actor count, so one call draws every actor
				// of the template.
				pass.drawIndexed(count, instances, 0, 0, 0);
			}
			// If the setup hook never ran, the binding was never validated, so the draw cannot be
			// trusted as done.
			if (!s.setupSeen) throw new IllegalStateException("Rigid grouped final setup hook absent");
			return s.rejected ? RigidGroupContracts.DrawResult.STALE_BEFORE_OUTPUT
					: RigidGroupContracts.DrawResult.DRAWN;
		} catch (Stale stale) {
			// A `Stale` thrown by `selectPipeline` is recoverable only before any output.
			if (lease.output) throw new IllegalStateException("Rigid grouped stale after output", stale);
			return RigidGroupContracts.DrawResult.STALE_BEFORE_OUTPUT;
		} finally {
			// The scope is cleared and the previous token restored even if clearing the wrapper
			// throws, so the next draw never sees a leftover scope.
			try {
				lease.context.clear(wrapper);
			} finally {
				drawing = null;
				RigidGroupedProof.leaveDraw(previous);
			}
		}
	}
}
