/*
 * Checks that vertex bytes written with the IrisImmediateVertexCompat hooks active match, byte for
 * byte, the bytes from the same emission run inside IrisImmediateVertexCompat.original, over a
 * fixed list of cases, and writes a JSON report. run drives the cases and compare captures each
 * one twice. capture builds into a DirtyBuffer that fills every reservation with 0xA5, so any byte
 * left unwritten shows up in the comparison. IrisState snapshots Iris's static rendering flags and
 * current entity, block-entity and item ids by reflection; capture and vertex overwrite them while
 * running, and restore puts them back. The dispatch counters returned by endAudit then decide PASS
 * or FAIL.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.compat.IrisImmediateVertexCompat;
import net.mcreator.bleachcraft.client.render.player.FaceObjMesh;

import org.joml.Quaternionf;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class IrisImmediateVertexAudit {
	/**
	 * A case body that writes vertices into the given builder; it may throw because several bodies
	 * call through reflection.
	 */
	@FunctionalInterface private interface Emit { void emit(BufferBuilder out, IrisState iris) throws Exception; }
	/**
	 * bytes is the built mesh's vertex buffer and beforeFlush the raw reserved memory copied
	 * before buildOrThrow; vertices is bytes.length / stride and relocations comes from
	 * DirtyBuffer.
	 */
	private record Capture(byte[] bytes, byte[] beforeFlush, int vertices, int stride, int relocations) {}

	private IrisImmediateVertexAudit() {}

	/**
	 * The evidence must report supported as true, or the run fails before beginAudit. auditActive
	 * is true only between beginAudit and a successful endAudit, so the finally block ends the
	 * audit scope exactly once.
	 */
	public static Map<String, Object> run(Path root) throws Exception {
		Map<String, Object> result = new LinkedHashMap<>();
		List<Map<String, Object>> cases = new ArrayList<>();
		result.put("schema", 1);
		result.put("startedUtc", Instant.now().toString());
		result.put("phase", "prewarmup_actual_mixed_target");
		result.put("compatibility", IrisImmediateVertexCompat.evidence());
		result.put("cases", cases);
		IrisState iris = null;
		boolean auditActive = false;
		Throwable failure = null;
		try {
			iris = new IrisState();
			result.put("packInUse", iris.pack);
			if (!Boolean.TRUE.equals(IrisImmediateVertexCompat.evidence().get("supported"))) {
				throw new IllegalStateException("Unsupported transformed target: " + IrisImmediateVertexCompat.evidence());
			}
			IrisImmediateVertexCompat.beginAudit();
			auditActive = true;
			// An effectively final copy is needed because iris is reassigned and the lambdas below
			// capture it.
			IrisState irisForLambda = iris;
			// Every case runs twice, with isRenderingLevel true and then false; capture writes
			// this value only after the builder has been created.
			for (boolean level : new boolean[]{true, false}) {
				String mode = level ? "level" : "nonlevel_finalization";
				compare(cases, "full_3quads_dirty_relocated_" + mode, irisForLambda, level, false, false, (out, ir) -> vertices(out, ir, false));
				compare(cases, "mixed_chain_full_" + mode, irisForLambda, level, false, false, (out, ir) -> vertices(out, ir, true));
				compare(cases, "subclass_fallback_" + mode, irisForLambda, level, true, false, (out, ir) -> vertices(out, ir, false));
				// Six vertices in TRIANGLES topology make two triangles rather than quads.
				compare(cases, "triangle_fallback_" + mode, irisForLambda, level, false, true, (out, ir) -> { for (int i = 0; i < 6; i++) vertex(out, ir, i, false); });
				for (boolean trusted : new boolean[]{true, false}) {
					// The loop flag decides whether face() adds a negative, non-uniform scale to
					// the pose, and each setting is tried on both the draw and replay routes.
					compare(cases, "face_" + (trusted ? "trusted_" : "untrusted_") + mode, irisForLambda, level, false, false, (out, ir) -> face(out, trusted, false, false));
					compare(cases, "face_replay_" + (trusted ? "trusted_" : "untrusted_") + mode, irisForLambda, level, false, false, (out, ir) -> face(out, trusted, true, false));
				}
				compare(cases, "face_return_changing_pose_mutating_wrapper_" + mode, irisForLambda, level, false, false, (out, ir) -> face(out, false, false, true));
				// Reference quad captured on the original path, later replayed through Sodium's direct writer.
				byte[] sodiumSource = IrisImmediateVertexCompat.original(() -> uncheckedCapture(irisForLambda, level, false, false, (out, ir) -> { for (int i = 0; i < 4; i++) vertex(out, ir, i, true); })).bytes;
				// Four pushed vertices plus indices 4 to 7 give eight vertices, or two quads; the
				// next case writes the same two parts in the opposite order.
				compare(cases, "sodium_push_then_full_" + mode, irisForLambda, level, false, false, (out, ir) -> { push(out, sodiumSource); for (int i = 4; i < 8; i++) vertex(out, ir, i, false); });
				compare(cases, "full_then_sodium_push_" + mode, irisForLambda, level, false, false, (out, ir) -> { for (int i = 0; i < 4; i++) vertex(out, ir, i, false); push(out, sodiumSource); });
			}
			// The previous skipExtension value is put back in finally, so compareErrors and
			// restore see the value that was there before.
			Object previous = irisForLambda.skip.get();
			try {
				irisForLambda.skip.set(true);
				compare(cases, "unextended_entity_fallback", irisForLambda, true, false, false, (out, ir) -> vertices(out, ir, false));
			} finally { irisForLambda.skip.set(previous); }
			compareErrors(cases, irisForLambda);
			Map<String, Object> dispatch = IrisImmediateVertexCompat.endAudit();
			auditActive = false;
			result.put("dispatch", dispatch);
			// Map values are Objects, so each counter is read as a Number; a missing key makes the
			// cast chain throw and the run FAIL.
			long fast = ((Number) dispatch.get("fastVertices")).longValue();
			long face = ((Number) dispatch.get("faceVertices")).longValue();
			// With a shader pack in use, both the fast and face paths must have counted at least
			// one vertex; with no pack, neither may count any.
			if (irisForLambda.pack && (fast == 0L || face == 0L)) throw new IllegalStateException("Active Iris candidate was not exercised");
			if (!irisForLambda.pack && (fast != 0L || face != 0L)) throw new IllegalStateException("Off dispatch unexpectedly used Iris candidate");
			if (((Number) dispatch.get("unexpectedMaskTails")).longValue() != 0L) throw new IllegalStateException("Unexpected completion mask in supported target");
			result.put("status", "PASS");
		} catch (Throwable caught) {
			failure = caught;
			// Any failure disables the compatibility hooks before the report is finished.
			IrisImmediateVertexCompat.disable();
			result.put("status", "FAIL");
			result.put("failure", caught.toString());
		} finally {
			// Reached with auditActive still true only when something threw before endAudit. A
			// failure here is kept only if none came earlier, so the first cause wins.
			if (auditActive) {
				try { result.put("dispatch", IrisImmediateVertexCompat.endAudit()); }
				catch (Throwable caught) { result.put("scopeRestoreFailure", caught.toString()); if (failure == null) failure = caught; }
			}
			// Restore runs after failures too; iris stays null only when the IrisState constructor
			// itself threw.
			try { if (iris != null) iris.restore(); result.put("irisStateRestored", true); }
			catch (Throwable caught) { result.put("irisStateRestored", false); result.put("restoreFailure", caught.toString()); if (failure == null) failure = caught; }
			// A failure during cleanup turns an earlier PASS into FAIL.
			if (failure != null) { result.put("status", "FAIL"); IrisImmediateVertexCompat.disable(); }
			result.put("completedUtc", Instant.now().toString());
			// The report is written on every path, including failure; an I/O error here escapes
			// from finally and replaces any earlier exception.
			Files.createDirectories(root);
			Files.writeString(root.resolve("iris-immediate-prewarmup.json"), new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(result));
		}
		// Thrown only after the report file has been written, with the first recorded failure as
		// its cause.
		if (failure != null) throw new IllegalStateException("Iris immediate native-byte proof failed before warmup", failure);
		return result;
	}

	/**
	 * The original path runs first, then the current one, with identical arguments. On a mismatch
	 * the message gives the first differing index from Arrays.mismatch, or -1 where that pair of
	 * arrays is equal.
	 */
	private static void compare(List<Map<String, Object>> cases, String name, IrisState iris, boolean level, boolean subclass, boolean triangle, Emit emit) throws Exception {
		Capture original = IrisImmediateVertexCompat.original(() -> uncheckedCapture(iris, level, subclass, triangle, emit));
		Capture current = capture(iris, level, subclass, triangle, emit);
		if (original.vertices != current.vertices || original.stride != current.stride || !Arrays.equals(original.bytes, current.bytes) || !Arrays.equals(original.beforeFlush, current.beforeFlush)) {
			throw new IllegalStateException(name + " differs at final byte " + Arrays.mismatch(original.bytes, current.bytes) + ", preflush byte " + Arrays.mismatch(original.beforeFlush, current.beforeFlush));
		}
		// DirtyBuffer starts with 56 bytes of capacity, so a twelve-vertex case has to grow it; a
		// case with zero relocations is treated as a failure.
		if (name.startsWith("full_3quads_dirty_relocated") && current.relocations == 0) throw new IllegalStateException(name + " did not exercise actual native-pointer relocation");
		// Sodium push cases are skipped because their first four vertices are copied from another
		// capture rather than written by this path.
		if (iris.pack && original.stride == 56 && !name.contains("sodium_push")) {
			ByteBuffer verification = ByteBuffer.wrap(current.bytes).order(ByteOrder.nativeOrder());
			// Reads the short at offset 42 of each 56-byte vertex; for example, vertex 2 is read
			// at bytes 154 and 155.
			for (int i = 0; i < current.vertices; i++) if (verification.getShort(i * 56 + 42) != 0) throw new IllegalStateException(name + " fourth iris_Entity short is not zero");
		}
		Map<String, Object> row = new LinkedHashMap<>();
		// Only the current capture is recorded, because it has just been shown equal to the
		// original.
		row.put("name", name); row.put("vertices", current.vertices); row.put("stride", current.stride); row.put("comparedFinalBytes", current.bytes.length); row.put("comparedPreflushBytes", current.beforeFlush.length); row.put("candidateRelocations", current.relocations); row.put("sha256", digest(current.bytes)); row.put("equal", true);
		cases.add(row);
	}

	/**
	 * Turns checked exceptions into IllegalStateException so that capture can run inside the
	 * lambda given to original().
	 */
	private static Capture uncheckedCapture(IrisState iris, boolean level, boolean subclass, boolean triangle, Emit emit) {
		try { return capture(iris, level, subclass, triangle, emit); }
		catch (Exception failure) { throw new IllegalStateException(failure); }
	}

	private static Capture capture(IrisState iris, boolean level, boolean subclass, boolean triangle, Emit emit) throws Exception {
		// The level flag is forced true while the builder is constructed, then set to the case's
		// own value just before emission; this order holds for both runs.
		iris.level.setBoolean(null, true);
		try (DirtyBuffer memory = new DirtyBuffer()) {
			PrimitiveTopology topology = triangle ? PrimitiveTopology.TRIANGLES : PrimitiveTopology.QUADS;
			BufferBuilder out = subclass ? new DerivedBuilder(memory, topology) : new BufferBuilder(memory, topology, DefaultVertexFormat.ENTITY);
			iris.level.setBoolean(null, level);
			emit.emit(out, iris);
			// Changing the ids after emission must not alter already written vertices.
			iris.ids(900001, -900002, 900003);
			// The copy must be taken before buildOrThrow, while the reservation base is still
			// valid; unwritten bytes read as 0xA5.
			byte[] beforeFlush = memory.copy();
			try (MeshData mesh = out.buildOrThrow()) {
				ByteBuffer source = mesh.vertexBuffer();
				byte[] bytes = new byte[source.remaining()];
				source.get(bytes);
				// Stride comes from the mesh's own format, so the count is in whole vertices; for
				// example, 672 bytes at a stride of 56 gives 12.
				int stride = mesh.drawState().format().getVertexSize();
				return new Capture(bytes, beforeFlush, bytes.length / stride, stride, memory.relocations);
			}
		}
	}

	/**
	 * Has no overrides, so only its runtime class differs from BufferBuilder; the
	 * subclass_fallback cases use it.
	 */
	private static final class DerivedBuilder extends BufferBuilder { DerivedBuilder(ByteBufferBuilder memory, PrimitiveTopology topology) { super(memory, topology, DefaultVertexFormat.ENTITY); } }

	// Fills every reservation with garbage and counts how often the native base pointer moves.
	private static final class DirtyBuffer extends ByteBufferBuilder {
		/**
		 * base is the address where the whole reservation starts, reserved the total number of
		 * bytes handed out so far, and relocations how many times base has moved.
		 */
		long base; int reserved; int relocations;
		DirtyBuffer() { super(56); }
		@Override public long reserve(int size) {
			// Subtracting the bytes already reserved from the new chunk's address gives the buffer
			// start. For example, after 56 bytes a chunk at P implies base P-56, and any value
			// other than the stored base counts as a move.
			long pointer = super.reserve(size); long nextBase = pointer - reserved;
			if (reserved != 0 && nextBase != base) relocations++;
			base = nextBase; reserved += size; MemoryUtil.memSet(pointer, 0xA5, size); return pointer;
		}
		/**
		 * Reads every reserved byte from the latest base, so it is only valid while that memory is
		 * still held.
		 */
		byte[] copy() { byte[] bytes = new byte[reserved]; MemoryUtil.memByteBuffer(base, reserved).get(bytes); return bytes; }
	}

	/**
	 * Twelve vertices make three quads; with chain set, only even indices use the setter chain, so
	 * the two write styles alternate inside each quad.
	 */
	private static void vertices(BufferBuilder out, IrisState iris, boolean chain) throws Exception { for (int i = 0; i < 12; i++) vertex(out, iris, i, chain && i % 2 == 0); }

	private static void vertex(VertexConsumer out, IrisState iris, int index, boolean chain) throws Exception {
		// Ids differ for every index, so a vertex that picked up another vertex's ids would change
		// the bytes.
		iris.ids(40_000 + index, -70_000 - index, 65_530 + index);
		int local = index & 3;
		// local picks the quad corner: 0 is (-0.25,-0.5), 1 is (1.25,-0.5), 2 is (1.25,0.75) and 3
		// is (-0.25,0.75). z is the quad number, plus 0.125 at corner 2, and indices from 8 up
		// collapse x and y to signed zeros.
		float x = index >= 8 ? -0.0f : (local == 1 || local == 2 ? 1.25f : -0.25f);
		float y = index >= 8 ? 0.0f : (local >= 2 ? 0.75f : -0.5f);
		float z = (index / 4) + (local == 2 ? 0.125f : 0.0f);
		float u = local * 0.33333334f; float v = 1.0f - local * 0.125f;
		// Edge values for normals: NaN at index 6, -0.0 z at index 4, and components past unit
		// length at indices 5 and 7.
		float nx = index == 6 ? Float.NaN : (index == 7 ? 1.25f : -0.125f);
		float ny = index == 5 ? -1.25f : 0.75f;
		float nz = index == 4 ? -0.0f : 0.25f;
		// Colours scale per index, so index 0 gives 0x01020408 and index 1 gives 0x02040810;
		// overlay and light change by one per index.
		int color = 0x01020408 * (index + 1); int overlay = 0x8001FFFF - index; int light = 0x1234ABCD + index;
		// The chain path writes each attribute through its own setter; the other path uses the
		// bulk addVertex overload.
		if (chain) out.addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
		else out.addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
	}

	/**
	 * Builds a fixed pose and two faces that share three vertices, then calls FaceMeshRenderer by
	 * reflection, either through its static draw method or through a FaceDraw instance's replay.
	 */
	private static void face(BufferBuilder out, boolean trusted, boolean replay, boolean returning) throws Exception {
		PoseStack stack = new PoseStack();
		stack.translate(0.125f, -0.25f, 7.125f);
		stack.mulPose(new Quaternionf().rotationXYZ(0.34f, -0.71f, 0.19f));
		if (!trusted) stack.scale(-1.25f, 0.3125f, 2.75f);
		PoseStack.Pose pose = stack.last();
		List<FaceObjMesh.Vertex> vertices = List.of(
			new FaceObjMesh.Vertex(-0.0f, 0.125f, -0.25f, 0.01f, 0.91f, -0.125f, 0.75f, 0.25f),
			new FaceObjMesh.Vertex(0.75f, -0.25f, 0.125f, 0.99f, 0.02f, -0.125f, 0.75f, 0.25f),
			new FaceObjMesh.Vertex(0.25f, 0.5f, -0.125f, 0.77f, 0.67f, -0.125f, 0.75f, 0.25f));
		List<FaceObjMesh.Face> faces = List.of(new FaceObjMesh.Face("hair", vertices), new FaceObjMesh.Face("eyes", vertices));
		VertexConsumer consumer = returning ? new ReturningWrapper(out, pose) : out;
		// The wrapper case expects faceEligible to reject the consumer; if it accepts, the case
		// fails here.
		if (returning && IrisImmediateVertexCompat.faceEligible(consumer)) throw new IllegalStateException("Wrapper was unwrapped");
		Class<?> renderer = Class.forName("net.mcreator.bleachcraft.client.render.player.FaceMeshRenderer");
		if (replay) {
			Class<?> draw = Class.forName(renderer.getName() + "$FaceDraw");
			// Uses the first declared constructor and passes null as its first argument, so it
			// depends on the shape of FaceDraw's constructor.
			Constructor<?> constructor = draw.getDeclaredConstructors()[0]; constructor.setAccessible(true);
			Object compiled = constructor.newInstance(null, pose, faces, 0.00031f);
			Method replayMethod = draw.getDeclaredMethod("replay", VertexConsumer.class); replayMethod.setAccessible(true);
			replayMethod.invoke(compiled, consumer);
		} else {
			Method direct = renderer.getDeclaredMethod("draw", List.class, String.class, PoseStack.Pose.class, VertexConsumer.class,
				int.class, int.class, int.class, float.class, int.class, int.class);
			direct.setAccessible(true);
			direct.invoke(null, faces, "", pose, consumer, 0x12345678, 0x87654321, 0x21345678, 0.00031f, 0x1234ABCD, 0x8001FFFF);
		}
	}

	// Returns a fresh wrapper from addVertex and mutates the pose while colours are written.
	private static final class ReturningWrapper implements VertexConsumer {
		/**
		 * tail is false only on the outer wrapper; every wrapper returned from addVertex has it
		 * set to true.
		 */
		private final VertexConsumer target; private final PoseStack.Pose pose; private final boolean tail;
		ReturningWrapper(VertexConsumer target, PoseStack.Pose pose) { this(target, pose, false); }
		private ReturningWrapper(VertexConsumer target, PoseStack.Pose pose, boolean tail) { this.target = target; this.pose = pose; this.tail = tail; }
		@Override public VertexConsumer addVertex(float x, float y, float z) { target.addVertex(x, y, z); return new ReturningWrapper(target, pose, true); }
		/**
		 * Colour writes are allowed only on a wrapper returned from addVertex. Each one adds 0.003
		 * to the shared normal matrix's m00, so the pose changes partway through a draw; both runs
		 * start from a fresh PoseStack, so the drift is the same in each.
		 */
		@Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { if (!tail) throw new IllegalStateException("Lost position return receiver"); pose.normal().m00(pose.normal().m00() + 0.003f); target.setColor(red, green, blue, alpha); return this; }
		@Override public VertexConsumer setColor(int argb) { if (!tail) throw new IllegalStateException("Lost position return receiver"); pose.normal().m00(pose.normal().m00() + 0.003f); target.setColor(argb); return this; }
		@Override public VertexConsumer setUv(float u, float v) { target.setUv(u, v); return this; }
		@Override public VertexConsumer setUv1(int u, int v) { target.setUv1(u, v); return this; }
		@Override public VertexConsumer setUv2(int u, int v) { target.setUv2(u, v); return this; }
		@Override public VertexConsumer setNormal(float x, float y, float z) { target.setNormal(x, y, z); return this; }
		@Override public VertexConsumer setLineWidth(float width) { target.setLineWidth(width); return this; }
	}

	/**
	 * Gets Sodium's VertexBufferWriter for the builder by reflection and requires a non-null
	 * writer. It reads the builder's private format field so that the pushed data uses the
	 * destination format, which must span exactly four vertices.
	 */
	private static void push(BufferBuilder out, byte[] source) throws Exception {
		Class<?> writerClass = Class.forName("net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter");
		Object writer = writerClass.getMethod("tryOf", VertexConsumer.class).invoke(null, out);
		if (writer == null) throw new IllegalStateException("Expected configured Sodium direct writer");
		Field formatField = BufferBuilder.class.getDeclaredField("format"); formatField.setAccessible(true);
		VertexFormat destination = (VertexFormat) formatField.get(out);
		if (source.length != destination.getVertexSize() * 4) throw new IllegalStateException("Push fixture stride differs");
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// flip resets the position to zero, so memAddress points at the first copied byte.
			ByteBuffer buffer = stack.malloc(source.length); buffer.put(source).flip();
			Method push = writerClass.getMethod("push", MemoryStack.class, long.class, int.class, VertexFormat.class);
			push.invoke(writer, stack, MemoryUtil.memAddress(buffer), 4, destination);
		}
	}

	/**
	 * For each error case, the original path must actually throw, since NO_ERROR fails the check,
	 * and the current path must produce the same exception class and message.
	 */
	private static void compareErrors(List<Map<String, Object>> cases, IrisState iris) throws Exception {
		for (boolean afterBuild : new boolean[]{false, true}) {
			String origin = IrisImmediateVertexCompat.original(() -> errorCase(iris, afterBuild));
			String current = errorCase(iris, afterBuild);
			if (origin.equals("NO_ERROR") || !origin.equals(current)) throw new IllegalStateException("Builder error behavior differs: " + origin + " / " + current);
			cases.add(Map.of("name", afterBuild ? "closed_builder_error" : "incomplete_previous_vertex_error", "equal", true, "error", current));
		}
	}

	/**
	 * afterBuild false leaves a vertex with only its position set and then starts another;
	 * afterBuild true writes to a builder that has already been built. Any Exception is returned
	 * as "class:message".
	 */
	private static String errorCase(IrisState iris, boolean afterBuild) {
		try (DirtyBuffer memory = new DirtyBuffer()) {
			iris.level.setBoolean(null, true);
			BufferBuilder out = new BufferBuilder(memory, PrimitiveTopology.QUADS, DefaultVertexFormat.ENTITY);
			if (afterBuild) { for (int i = 0; i < 4; i++) vertex(out, iris, i, true); MeshData mesh = out.buildOrThrow(); if (mesh != null) mesh.close(); }
			else out.addVertex(0.0f, 0.0f, 0.0f);
			vertex(out, iris, 0, false);
			return "NO_ERROR";
		} catch (Exception caught) { return caught.getClass().getName() + ":" + caught.getMessage(); }
	}

	/**
	 * Lowercase hex SHA-256 of the final bytes, used as a fingerprint in each report row.
	 */
	private static String digest(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }

	/**
	 * All prior values are read once in the constructor, which then sets skipExtension to false;
	 * restore writes the snapshot back.
	 */
	private static final class IrisState {
		final Field level; final ThreadLocal<Object> skip;
		final Object captured; final Method entity; final Method block; final Method item;
		final boolean priorLevel; final boolean pack; final Object priorSkip;
		final int priorEntity; final int priorBlock; final int priorItem;
		IrisState() throws Exception {
			Class<?> immediate = Class.forName("net.irisshaders.iris.vertices.ImmediateState");
			level = immediate.getField("isRenderingLevel"); priorLevel = level.getBoolean(null);
			skip = (ThreadLocal<Object>) immediate.getField("skipExtension").get(null); priorSkip = skip.get();
			Class<?> state = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
			captured = state.getField("INSTANCE").get(null);
			entity = state.getMethod("setCurrentEntity", int.class);
			block = state.getMethod("setCurrentBlockEntity", int.class);
			item = state.getMethod("setCurrentRenderedItem", int.class);
			priorEntity = (int) state.getMethod("getCurrentRenderedEntity").invoke(captured);
			priorBlock = (int) state.getMethod("getCurrentRenderedBlockEntity").invoke(captured);
			priorItem = (int) state.getMethod("getCurrentRenderedItem").invoke(captured);
			// Read once per run; compare's offset check and run's dispatch checks rely on this
			// single value.
			pack = (boolean) Class.forName("net.irisshaders.iris.Iris").getMethod("isPackInUseQuick").invoke(null);
			skip.set(false);
		}
		void ids(int entityId, int blockId, int itemId) throws Exception { entity.invoke(captured, entityId); block.invoke(captured, blockId); item.invoke(captured, itemId); }
		/**
		 * Ids are restored first; finally makes sure the level flag and skip value are restored
		 * even if restoring an id throws.
		 */
		void restore() throws Exception { try { ids(priorEntity, priorBlock, priorItem); } finally { level.setBoolean(null, priorLevel); skip.set(priorSkip); } }
	}
}
