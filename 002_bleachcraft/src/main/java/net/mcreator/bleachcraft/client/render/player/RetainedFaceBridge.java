/*
 * Provides the single registration point for the retained face rendering backend and the value
 * types passed between a face marker, that backend and the QA audit. install stores the backend,
 * and backend() passes it through a replaceable selector on every read, so a selector can swap or
 * wrap it without reinstalling. Geometry holds validated quads, and Instance captures a pose copy
 * plus colours, light and Ids. FirstOutputGuard lets a draw path back out quietly until its first
 * output, but fails hard if state goes stale after output has begun.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import net.mcreator.bleachcraft.client.render.rigid.RigidPoseAccess;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

public final class RetainedFaceBridge {
	public static final int VERTEX_BYTES = 136;
	public static final int INSTANCE_BYTES = 128;
	/**
	 * Null until install is called; volatile so a write from any thread is seen by later reads.
	 */
	private static volatile Backend backend;
	private static volatile UnaryOperator<Backend> selector = UnaryOperator.identity();

	public enum Schema {
		/**
		 * IRIS_EYE_V1's vertex and instance sizes equal VERTEX_BYTES and INSTANCE_BYTES, and its
		 * replay size matches the 56-byte check in Backend.replayFormatSupported.
		 */
		IRIS_EYE_V1(136, INSTANCE_BYTES, 56), OFF_EYE_V1(36, 160, 36);

		private final int vertexBytes;
		private final int instanceBytes;
		private final int replayBytes;

		Schema(int vertexBytes, int instanceBytes, int replayBytes) {
			this.vertexBytes = vertexBytes;
			this.instanceBytes = instanceBytes;
			this.replayBytes = replayBytes;
		}

		public int vertexBytes() {
			return vertexBytes;
		}

		public int instanceBytes() {
			return instanceBytes;
		}

		public int replayBytes() {
			return replayBytes;
		}
	}

	private RetainedFaceBridge() {
	}

	public static void install(Backend installed) {
		backend = Objects.requireNonNull(installed);
	}

	public static Backend backend() {
		// The selector receives the raw field, which is null before install; the default identity
		// selector then returns null, which RetainedFaceAudit.snapshot treats as having no
		// backend.
		return selector.apply(backend);
	}

	public static void setSelector(UnaryOperator<Backend> selected) {
		selector = Objects.requireNonNull(selected);
	}

	public static boolean policyKnown() {
		return JomlPolicy.KNOWN;
	}

	public static boolean effectiveFma() {
		return JomlPolicy.FMA;
	}

	public static boolean fastMath() {
		return JomlPolicy.FAST_MATH;
	}

	/**
	 * Holder class, so the reflection runs once, on the first call to policyKnown, effectiveFma or
	 * fastMath.
	 */
	private static final class JomlPolicy {
		static final boolean KNOWN;
		static final boolean FAST_MATH;
		static final boolean FMA;

		static {
			// Defaults apply when JOML cannot be inspected: fast math assumed on, FMA off and
			// KNOWN false. If the Options lookup succeeds but the Runtime lookup fails, FAST_MATH
			// keeps the value read while KNOWN stays false.
			boolean known = false;
			boolean fast = true;
			boolean fma = false;
			try {
				fast = Class.forName("org.joml.Options").getField("FASTMATH").getBoolean(null);
				fma = Class.forName("org.joml.Runtime").getField("HAS_Math_fma").getBoolean(null);
				known = true;
			} catch (ReflectiveOperationException | RuntimeException ignored) {
			}
			KNOWN = known;
			FAST_MATH = fast;
			FMA = fma;
		}
	}

	public static final class Geometry {
		private final float[] vertices;
		private final byte[] tintKinds;
		private final boolean finite;

		public Geometry(float[] vertices, byte[] tintKinds) {
			this(vertices, tintKinds, false);
		}

		private Geometry(float[] vertices, byte[] tintKinds, boolean owned) {
			// Each quad needs 4 vertices of 8 floats, so the array must hold 32 floats per tint
			// entry, and multiplyExact throws ArithmeticException instead of wrapping. For
			// example, 3 tint kinds require exactly 96 floats.
			if (vertices.length != Math.multiplyExact(tintKinds.length, 32))
				throw new IllegalArgumentException("Incomplete retained face quads");
			// The public constructor copies both arrays so later changes by the caller can't alter
			// the geometry; owned skips the copy, so its callers must not modify the arrays
			// afterwards.
			this.vertices = owned ? vertices : vertices.clone();
			this.tintKinds = owned ? tintKinds : tintKinds.clone();
			boolean allFinite = true;
			// Finiteness is checked once here; a single NaN or infinity makes finite() false.
			for (float value : this.vertices)
				if (!Float.isFinite(value)) {
					allFinite = false;
					break;
				}
			finite = allFinite;
		}

		static Geometry owned(float[] vertices, byte[] tintKinds) {
			return new Geometry(vertices, tintKinds, true);
		}

		public int quadCount() {
			return tintKinds.length;
		}

		public int vertexCount() {
			return Math.multiplyExact(quadCount(), 4);
		}

		public float vertex(int vertex, int component) {
			// Vertex v starts at float v * 8; for example, vertex 9 component 3 reads index 75.
			// Quad q covers vertices 4q to 4q+3.
			return vertices[vertex * 8 + component];
		}

		public byte tintKind(int quad) {
			return tintKinds[quad];
		}

		public boolean finite() {
			return finite;
		}
	}

	public record Ids(int entity, int blockEntity, int item) {
	}

	public record Instance(
			PoseStack.Pose pose,
			float eyeOffset,
			int white,
			int hair,
			int eyes,
			int reiatsu,
			int light,
			int overlay,
			Ids ids,
			boolean normalPolicyKnown,
			boolean trustedNormals) {
		/**
		 * normalPolicyKnown is true whenever the pose implements RigidPoseAccess; trustedNormals
		 * also requires its accessor to return true, so a plain pose gives false for both.
		 */
		public Instance(PoseStack.Pose pose, float eyeOffset, int white, int hair, int eyes, int reiatsu, int light,
				int overlay, Ids ids) {
			// RigidPoseAccess is mixed into the pose at runtime, so the check goes through Object
			this(pose, eyeOffset, white, hair, eyes, reiatsu, light, overlay, ids,
					(Object) pose instanceof RigidPoseAccess,
					(Object) pose instanceof RigidPoseAccess access && access.bleachcraft$trustedNormals());
		}

		public Instance {
			// The pose is copied so later changes to the caller's pose stack do not affect the
			// recorded instance; a null pose throws NullPointerException here.
			pose = pose.copy();
			Objects.requireNonNull(ids);
		}
	}

	public record FrameState(PreparedRenderType original) {
		public FrameState {
			Objects.requireNonNull(original);
		}
	}

	public record DrawBuffers(
			GpuBuffer vertices,
			GpuBuffer indices,
			IndexType indexType,
			int baseVertex,
			int firstIndex,
			int indexCount) {
	}

	public interface Plan {
	}

	public interface BuilderAccess {
		VertexFormat retainedFaceFormat();
	}

	public interface Scope extends AutoCloseable {
		@Override
		void close();
	}

	public enum DrawResult {
		DRAWN,
		STALE_BEFORE_OUTPUT
	}

	public static final class FirstOutputGuard {
		private final BooleanSupplier current;
		private boolean outputStarted;
		private boolean rejected;
		private boolean failed;

		public FirstOutputGuard(BooleanSupplier current) {
			this.current = Objects.requireNonNull(current);
		}

		/**
		 * Before any output, a stale check marks the group rejected and returns false, and every
		 * later call keeps returning false even if the state recovers. Once a call has returned
		 * true, a stale check sets failed and throws, and every call after that throws too.
		 * Example: current true then false gives true, then IllegalStateException.
		 */
		public boolean beforeDraw() {
			if (failed)
				throw new IllegalStateException("Retained face group already failed after output");
			if (!current.getAsBoolean()) {
				if (outputStarted) {
					failed = true;
					throw new IllegalStateException("Retained face state changed after group output");
				}
				rejected = true;
				return false;
			}
			if (rejected)
				return false;
			outputStarted = true;
			return true;
		}

		public boolean outputStarted() {
			return outputStarted;
		}

		public boolean rejected() {
			return rejected;
		}
	}

	public interface Marker extends SubmitNodeCollector.CustomGeometryRenderer {
		int maxVertices();

		boolean resourceCurrent();

		UUID qaActor();

		Geometry geometry(PoseStack.Pose pose, VertexConsumer vc);

		Instance instance(PoseStack.Pose pose, Ids ids);

		void retainedEmitted(Geometry geometry);
	}

	public interface Backend {
		default Schema schema() {
			return Schema.IRIS_EYE_V1;
		}

		default boolean replayFormatSupported(VertexFormat format) {
			// Accepts any format whose vertex size is 56 bytes, the IRIS_EYE_V1 replay size.
			return format.getVertexSize() == 56;
		}

		default boolean instanceSupported(Instance instance) {
			return true;
		}

		default Map<String, Object> evidence() {
			return Map.of();
		}

		Optional<Plan> preparePlan(Geometry geometry, RenderType renderType, FrameState state);

		boolean planCurrent(Plan plan);

		long epoch();

		default boolean isShadowPass() {
			return false;
		}

		default Ids currentIds() {
			return new Ids(0, 0, 0);
		}

		Ids capturedIds(CustomFeatureRenderer.Submit submit);

		Scope enterReplay(Ids ids);

		VertexFormat retainedFormat();

		VertexFormat currentReplayFormat(RenderType renderType);

		PreparedRenderType refreshOriginal(RenderType renderType, FrameState state);

		DrawResult drawRetained(Plan plan, DrawBuffers buffers, GpuBufferSlice uniforms, FrameState state,
				FirstOutputGuard guard);

		DrawResult drawOriginal(PreparedRenderType original, DrawBuffers buffers, FirstOutputGuard guard);
	}

}
