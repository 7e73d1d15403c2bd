/*
 * Builds, caches and checks the GPU programs used to draw rigid parts in groups, at three actor
 * capacities (16, 32, 64). There is one shared 16-attribute vertex format and four pipeline
 * variants per capacity: vanilla or Iris, each with or without proof. off() precompiles the
 * vanilla pipeline and passes its program to admit(). admit() requires GL 3.3 with the fp64 and
 * shader5 extensions, then hands off to an admission cache that runs reflect() as its structural
 * check. reflect() asks the driver about link status, uniform blocks, member layout and attribute
 * locations, and compares them with the fixed layout the shaders must keep. When the GPU proof is
 * armed, each failed check is reported as a named admission reason.
 */
package net.mcreator.bleachcraft.client.render.rigid;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.GlRenderPipeline;
import com.mojang.blaze3d.opengl.Uniform;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.DeviceLimits;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

public final class RigidGroupedPrograms {
	public static final String ACTORS = "u_BcRigidActors";
	public static final String CUBES = "u_BcRigidCubes";
	/**
	 * Declares the two uniform buffers the shaders read. Their names are the block names reflect()
	 * looks up, so renaming either breaks admission.
	 */
	public static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
		.withUniform(ACTORS, UniformType.UNIFORM_BUFFER)
		.withUniform(CUBES, UniformType.UNIFORM_BUFFER)
		.build();
	/**
	 * Array position is the attribute location. reflect() requires the attribute called NAMES[n]
	 * to be bound at location n, and FORMATS must stay parallel to this array.
	 */
	private static final String[] NAMES = {"Position", "Color", "UV0", "UV1", "UV2", "Normal", "iris_Entity", "mc_midTexCoord", "at_tangent", "BcCorner0", "BcCorner1", "BcCorner2", "BcCorner3", "BcQuadUv01", "BcQuadUv23", "BcCubeBone"};
	/**
	 * The byte sizes add up to the stride checked in format(): 12+4+8+4+4+4+8+8+4, then 4×12 for
	 * the corners, 2×16 for the quad UVs and 4 for the bone, giving 140.
	 */
	private static final GpuFormat[] FORMATS = {GpuFormat.RGB32_FLOAT, GpuFormat.RGBA8_UNORM, GpuFormat.RG32_FLOAT, GpuFormat.RG16_SINT, GpuFormat.RG16_SINT, GpuFormat.RGBA8_SNORM, GpuFormat.RGBA16_UINT, GpuFormat.RG32_FLOAT, GpuFormat.RGBA8_SNORM, GpuFormat.RGB32_FLOAT, GpuFormat.RGB32_FLOAT, GpuFormat.RGB32_FLOAT, GpuFormat.RGB32_FLOAT, GpuFormat.RGBA32_FLOAT, GpuFormat.RGBA32_FLOAT, GpuFormat.R32_UINT};
	private static VertexFormat format;
	/**
	 * Each array holds one pipeline per capacity slot from index(). The array is chosen by the
	 * proof and Iris flags.
	 */
	private static final RenderPipeline[] OFF = new RenderPipeline[3], IRIS = new RenderPipeline[3], PROOF_OFF = new RenderPipeline[3], PROOF_IRIS = new RenderPipeline[3];
	/**
	 * Set only while off() precompiles in proof mode. On the same thread it is readable through
	 * proofLink() and proofLinkCapacity().
	 */
	private static final ThreadLocal<Integer> PROOF_LINK = new ThreadLocal<>();
	/**
	 * Diagnostics are on only when the JVM system property is true and a proof was also requested.
	 */
	private static final RigidGroupedAdmissionCache ADMISSIONS = new RigidGroupedAdmissionCache(24, Boolean.getBoolean("bleachcraft.fightPerfRigidAdmissionDiagnostics") && RigidGroupedProof.requested());
	/**
	 * Adapts reflect() to the cache's validator interface. The cast assumes the cache only passes
	 * GlProgram instances back.
	 */
	private static final RigidGroupedAdmissionCache.Validator STRUCTURAL_VALIDATOR = (program, capacity, iris, proof) -> reflect((GlProgram) program, capacity, iris, proof);
	private RigidGroupedPrograms() {
	}
	/**
	 * Builds the format once and reuses it. The check throws instead of returning a format whose
	 * count or stride differs from what the shaders and reflect() expect.
	 */
	public static VertexFormat format() {
		if (format == null) {
			VertexFormat.Builder builder = VertexFormat.builder(0);
			for (int i = 0; i < NAMES.length; i++) builder.addAttribute(NAMES[i], FORMATS[i]);
			format = builder.build();
			if (format.getElements().size() != 16 || format.getVertexSize() != 140) throw new IllegalStateException("Rigid grouped format is not 16 attributes / 140 bytes");
		}
		return format;
	}
	/**
	 * Maps the three supported capacities to cache slots. Any other value throws, so pipeline()
	 * and everything built on it reject unsupported capacities.
	 */
	private static int index(int capacity) {
		return switch (capacity) {
			case 16 -> 0;
			case 32 -> 1;
			case 64 -> 2;
			default -> throw new IllegalArgumentException("capacity");
		};
	}
	public static RenderPipeline pipeline(int capacity, boolean iris) {
		return pipeline(capacity, iris, false);
	}
	/**
	 * Picks one of the four caches and builds the pipeline on first use from the entity-cutout
	 * pipeline. For example, capacity 32, vanilla, proof yields location
	 * "pipeline/rigid_grouped_proof_off_32". Only vanilla variants swap in the custom vertex
	 * shader and the capacity define. Iris variants keep the inherited shader and get no proof
	 * define.
	 */
	public static RenderPipeline pipeline(int capacity, boolean iris, boolean proof) {
		int i = index(capacity);
		RenderPipeline[] cache = proof ? iris ? PROOF_IRIS : PROOF_OFF : iris ? IRIS : OFF;
		if (cache[i] == null) {
			RenderPipeline.Builder builder = RenderPipelines.ENTITY_CUTOUT.toBuilder()
				.withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/rigid_grouped_" + (proof ? "proof_" : "") + (iris ? "iris_" : "off_") + capacity))
				.withVertexBinding(0, format())
				.withBindGroupLayout(LAYOUT);
			if (!iris) builder.withVertexShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/rigid_grouped_entity"))
				.withShaderDefine("BC_RIGID_CAPACITY", capacity);
			if (proof && !iris) builder.withShaderDefine("BC_RIGID_PROOF");
			cache[i] = builder.build();
		}
		return cache[i];
	}
	/**
	 * Returns the admitted vanilla program for a capacity, or null at the first failed step. In
	 * proof mode, PROOF_LINK is set before precompiling so the link can be traced, and the finally
	 * block clears it even if a step throws. Ownership is recorded before admit(), and proof mode
	 * also requires RigidGroupedGpuProof.linked to pass.
	 */
	public static GlProgram off(int capacity) {
		if (!extensions()) {
			extensionDiagnostic(capacity);
			return null;
		}
		boolean proof = RigidGroupedGpuProof.armed();
		if (proof) {
			extensionDiagnostic(capacity);
			PROOF_LINK.set(capacity);
		}
		try {
			CompiledRenderPipeline compiled = RenderSystem.getDevice().precompilePipeline(pipeline(capacity, false, proof));
			if (!(compiled instanceof GlRenderPipeline gl)) {
				if (proof) RigidGroupedGpuProof.admission(capacity, "pipeline_type", Map.of("observed", compiled == null ? "null" : compiled.getClass().getName(), "required", "GlRenderPipeline"));
				return null;
			}
			if (!gl.isValid()) {
				if (proof) RigidGroupedGpuProof.admission(capacity, "pipeline_valid", Map.of("observed", false, "required", true));
				return null;
			}
			// Logs the successful validity check once per capacity, with the program id and a
			// bounded link log.
			if (proof && RigidGroupedGpuProof.admissionNeeded(capacity, "pipeline_valid_observed")) RigidGroupedGpuProof.admission(capacity, "pipeline_valid_observed", Map.of("observed", true, "required", true, "program", gl.program().getProgramId(), "linkLog", RigidGroupedGpuProof.boundedDiagnostic(GL20C.glGetProgramInfoLog(gl.program().getProgramId()))));
			ownAdmission(gl.program(), capacity, false, proof);
			if (!admit(gl.program(), capacity, false)) return null;
			if (proof && !RigidGroupedGpuProof.linked(gl.program().getProgramId(), capacity)) return null;
			if (proof && RigidGroupedGpuProof.admissionNeeded(capacity, "admitted")) RigidGroupedGpuProof.admission(capacity, "admitted", Map.of("program", gl.program().getProgramId()));
			return gl.program();
		} finally {
			if (proof) PROOF_LINK.remove();
		}
	}
	public static boolean proofLink() {
		return PROOF_LINK.get() != null;
	}
	/**
	 * Returns 0 when no proof link is in progress.
	 */
	public static int proofLinkCapacity() {
		Integer capacity = PROOF_LINK.get();
		return capacity == null ? 0 : capacity;
	}
	/**
	 * Reports extension support only the first time a capacity needs that reason.
	 */
	private static void extensionDiagnostic(int capacity) {
		if (!RigidGroupedGpuProof.admissionNeeded(capacity, "required_extensions")) return;
		GLCapabilities caps = GL.getCapabilities();
		RigidGroupedGpuProof.admission(capacity, "required_extensions", Map.of("OpenGL33", caps.OpenGL33, "GL_ARB_gpu_shader_fp64", caps.GL_ARB_gpu_shader_fp64, "GL_ARB_gpu_shader5", caps.GL_ARB_gpu_shader5, "required", true));
	}
	public static boolean extensions() {
		GLCapabilities caps = GL.getCapabilities();
		return caps.OpenGL33 && caps.GL_ARB_gpu_shader_fp64 && caps.GL_ARB_gpu_shader5;
	}

	/**
	 * Holds driver limits gathered in reflect(). The first five come from GL integer queries, and
	 * the alignment and allocation size come from the device limits.
	 */
	public record Limits(int blockBytes, int vertexBlocks, int combinedBlocks, int bindings, int attributes, int alignment, long allocationBytes) {}
	/**
	 * All conditions must hold. For capacity 32, the actor block must be exactly 30720 bytes
	 * (32×960) and the cube block exactly 2016 bytes. Both must fit the block and allocation
	 * limits, and the highest binding must lie in [0, bindings).
	 */
	public static boolean fits(Limits limits, int capacity, int actorBytes, int cubeBytes, int vertexBlocks, int combinedBlocks, int maxBinding) {
		return (capacity == 16 || capacity == 32 || capacity == 64) && actorBytes == capacity * 960 && cubeBytes == 2016 && actorBytes <= limits.blockBytes && cubeBytes <= limits.blockBytes && limits.attributes >= 16 && vertexBlocks <= limits.vertexBlocks && combinedBlocks <= limits.combinedBlocks && maxBinding >= 0 && maxBinding < limits.bindings && limits.alignment > 0 && actorBytes <= limits.allocationBytes && cubeBytes <= limits.allocationBytes;
	}
	/**
	 * Must run on the render thread. Rejects missing programs and missing extensions up front.
	 * Programs implementing Tracked pass their own admission state. Otherwise the cache receives
	 * null state along with the device, capabilities, current GLFW context and both UBO uniforms.
	 */
	public static boolean admit(GlProgram program, int capacity, boolean iris) {
		RenderSystem.assertOnRenderThread();
		boolean diagnostic = RigidGroupedGpuProof.armed();
		if (!extensions()) {
			extensionDiagnostic(capacity);
			return false;
		}
		if (program == null || program == GlProgram.INVALID_PROGRAM) {
			if (diagnostic) RigidGroupedGpuProof.admission(capacity, "program_valid", Map.of("observed", program == null ? "null" : "INVALID_PROGRAM", "required", "valid program"));
			return false;
		}
		RigidGroupedAdmissionCache.State state = program instanceof RigidGroupedAdmissionCache.Tracked tracked ? tracked.bleachcraft$rigidAdmissionState() : null;
		return ADMISSIONS.admit(program, state, RenderSystem.getDevice(), GL.getCapabilities(), GLFW.glfwGetCurrentContext(), capacity, iris, diagnostic, program.getUniform(ACTORS), program.getUniform(CUBES), STRUCTURAL_VALIDATOR);
	}

	/**
	 * Does nothing for programs that do not carry tracked admission state.
	 */
	static void ownAdmission(GlProgram program, int capacity, boolean iris, boolean proof) {
		if (program instanceof RigidGroupedAdmissionCache.Tracked tracked) tracked.bleachcraft$rigidAdmissionState().own(capacity, iris, proof);
	}

	public static void invalidateAdmission(Object program) {
		ADMISSIONS.invalidate(program);
	}

	public static void clearAdmissions() {
		ADMISSIONS.clear();
	}

	public static boolean admissionDiagnosticsEnabled() {
		return ADMISSIONS.diagnosticsEnabled();
	}

	public static Map<String, Object> admissionSnapshot() {
		return ADMISSIONS.diagnosticSnapshot();
	}

	/**
	 * Checks link status, block presence and types, binding uniqueness, limits, member layout,
	 * attributes and culling, in that order. Returns false at the first mismatch, after reporting
	 * it when diagnostics are on.
	 */
	private static boolean reflect(GlProgram program, int capacity, boolean iris, boolean diagnostic) {
		int programId = program.getProgramId();
		int link = GL20C.glGetProgrami(programId, GL20C.GL_LINK_STATUS);
		if (link == 0) {
			if (diagnostic) RigidGroupedGpuProof.admission(capacity, "program_link_status", Map.of("program", programId, "observed", link, "required", GL11C.GL_TRUE, "linkLog", RigidGroupedGpuProof.boundedDiagnostic(GL20C.glGetProgramInfoLog(programId))));
			return false;
		}
		if (diagnostic && RigidGroupedGpuProof.admissionNeeded(capacity, "program_link_status_observed")) RigidGroupedGpuProof.admission(capacity, "program_link_status_observed", Map.of("program", programId, "observed", link, "required", GL11C.GL_TRUE));
		DeviceLimits device = RenderSystem.getDevice().getDeviceInfo().limits();
		// Driver limits are read fresh on every call, not cached.
		Limits limits = new Limits(GL20C.glGetInteger(GL31C.GL_MAX_UNIFORM_BLOCK_SIZE), GL20C.glGetInteger(GL31C.GL_MAX_VERTEX_UNIFORM_BLOCKS), GL20C.glGetInteger(GL31C.GL_MAX_COMBINED_UNIFORM_BLOCKS), GL20C.glGetInteger(GL31C.GL_MAX_UNIFORM_BUFFER_BINDINGS), GL20C.glGetInteger(GL20C.GL_MAX_VERTEX_ATTRIBS), device.minUniformOffsetAlignment(), device.maxMemoryAllocationSize());
		int actors = GL31C.glGetUniformBlockIndex(programId, ACTORS);
		int cubes = GL31C.glGetUniformBlockIndex(programId, CUBES);
		// Both blocks must be active and must be two different blocks.
		if (actors == -1 || cubes == -1 || actors == cubes) {
			if (diagnostic) RigidGroupedGpuProof.admission(capacity, "block_indices", Map.of("actors", actors, "cubes", cubes, "required", "distinct nonnegative indices"));
			return false;
		}
		// The program's own uniform wrappers must see both blocks as UBOs, not as plain uniforms.
		if (!(program.getUniform(ACTORS) instanceof Uniform.Ubo)) {
			if (diagnostic) RigidGroupedGpuProof.admission(capacity, "actor_ubo", Map.of("required", "Uniform.Ubo", "observed", String.valueOf(program.getUniform(ACTORS))));
			return false;
		}
		if (!(program.getUniform(CUBES) instanceof Uniform.Ubo)) {
			if (diagnostic) RigidGroupedGpuProof.admission(capacity, "cube_ubo", Map.of("required", "Uniform.Ubo", "observed", String.valueOf(program.getUniform(CUBES))));
			return false;
		}
		// Every active uniform block must use its own binding point.
		int vertexCount = 0, combinedCount = 0, maxBinding = -1;
		Set<Integer> bindings = new HashSet<>();
		// GL reports each stage reference as 0 or 1. A block used by both stages therefore adds 1
		// to vertexCount and 2 to combinedCount.
		for (int blocks = GL20C.glGetProgrami(programId, GL31C.GL_ACTIVE_UNIFORM_BLOCKS), i = 0; i < blocks; i++) {
			int binding = GL31C.glGetActiveUniformBlocki(programId, i, GL31C.GL_UNIFORM_BLOCK_BINDING);
			if (!bindings.add(binding)) {
				if (diagnostic) RigidGroupedGpuProof.admission(capacity, "duplicate_block_binding", Map.of("block", i, "observed", binding, "required", "unique binding"));
				return false;
			}
			maxBinding = Math.max(maxBinding, binding);
			int vertex = GL31C.glGetActiveUniformBlocki(programId, i, GL31C.GL_UNIFORM_BLOCK_REFERENCED_BY_VERTEX_SHADER);
			int fragment = GL31C.glGetActiveUniformBlocki(programId, i, GL31C.GL_UNIFORM_BLOCK_REFERENCED_BY_FRAGMENT_SHADER);
			vertexCount += vertex;
			combinedCount += vertex + fragment;
		}
		// Sizes come from the driver's layout of each block, so they reflect the actual shader
		// declarations.
		int actorBytes = GL31C.glGetActiveUniformBlocki(programId, actors, GL31C.GL_UNIFORM_BLOCK_DATA_SIZE);
		int cubeBytes = GL31C.glGetActiveUniformBlocki(programId, cubes, GL31C.GL_UNIFORM_BLOCK_DATA_SIZE);
		if (!fits(limits, capacity, actorBytes, cubeBytes, vertexCount, combinedCount, maxBinding)) {
			if (diagnostic) RigidGroupedGpuProof.admission(capacity, "capacity_limits", Map.of("limits", limits, "actorBytes", actorBytes, "requiredActorBytes", capacity * 960, "cubeBytes", cubeBytes, "requiredCubeBytes", 2016, "vertexBlocks", vertexCount, "combinedBlocks", combinedCount, "maxBinding", maxBinding, "firstFailedPredicate", firstFitFailure(limits, capacity, actorBytes, cubeBytes, vertexCount, combinedCount, maxBinding)));
			return false;
		}
		// Pins the std140 layout the CPU writer depends on. Each actor is 960 bytes: the pose
		// array starts at 0 with 64-byte mat4 entries, normals start at 448 (room for seven
		// poses), and metadata sits at 896. Cubes are 48 bytes apart (pivot 0, quaternion 16,
		// flags 32), so 2016 bytes hold 42 cubes.
		if (!member(programId, "bc_rg_actor[0].pose[0]", 0, 64, 16, capacity, diagnostic)
			|| !optionalMember(programId, "bc_rg_actor[0].normal[0]", 448, 64, 16, iris, capacity, diagnostic)
			|| !member(programId, "bc_rg_actor[0].metadata", 896, 0, 0, capacity, diagnostic)
			|| !member(programId, "bc_rg_actor[1].pose[0]", 960, 64, 16, capacity, diagnostic)
			|| !member(programId, "bc_rg_cube[0].pivot", 0, 0, 0, capacity, diagnostic)
			|| !member(programId, "bc_rg_cube[0].quaternion", 16, 0, 0, capacity, diagnostic)
			|| !member(programId, "bc_rg_cube[0].flags", 32, 0, 0, capacity, diagnostic)
			|| !member(programId, "bc_rg_cube[1].pivot", 48, 0, 0, capacity, diagnostic)) return false;
		// Every active attribute must be a known name at its expected location. Unknown or
		// array-sized attributes fail admission.
		int active = GL20C.glGetProgrami(programId, GL20C.GL_ACTIVE_ATTRIBUTES);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer size = stack.mallocInt(1);
			IntBuffer type = stack.mallocInt(1);
			for (int i = 0; i < active; i++) {
				String name = GL20C.glGetActiveAttrib(programId, i, 256, size, type);
				// Built-in inputs must be a single int without a bound location.
				if (name.equals("gl_InstanceID") || (diagnostic && name.equals("gl_VertexID"))) {
					int location = GL20C.glGetAttribLocation(programId, name);
					if (size.get(0) != 1 || type.get(0) != GL11C.GL_INT || location != -1) {
						if (diagnostic) RigidGroupedGpuProof.admission(capacity, "builtin_attribute_contract", Map.of("name", name, "observedSize", size.get(0), "requiredSize", 1, "observedType", type.get(0), "requiredType", GL11C.GL_INT, "observedLocation", location, "requiredLocation", -1));
						return false;
					}
					continue;
				}
				// Under Iris the first six vanilla attributes carry an "iris_" prefix.
				int expected = -1;
				for (int n = 0; n < NAMES.length; n++) {
					// Under Iris, slots 0 to 5 match only the prefixed name. For example,
					// "iris_Position" must be at location 0, and a plain "Position" is rejected.
					String alias = iris && n <= 5 ? "iris_" + NAMES[n] : NAMES[n];
					if (name.equals(alias)) {
						expected = n;
						break;
					}
				}
				if (expected < 0 || size.get(0) != 1) {
					if (diagnostic) RigidGroupedGpuProof.admission(capacity, "attribute_name_or_size", Map.of("name", name, "observedSize", size.get(0), "requiredSize", 1, "requiredLocation", expected));
					return false;
				}
				int location = GL20C.glGetAttribLocation(programId, name);
				if (location != expected) {
					if (diagnostic) RigidGroupedGpuProof.admission(capacity, "attribute_location", Map.of("name", name, "observed", location, "required", expected));
					return false;
				}
			}
		}
		// Admission also fails if the matching non-proof pipeline has face culling enabled.
		boolean cull = pipeline(capacity, iris).isCull();
		if (cull && diagnostic) RigidGroupedGpuProof.admission(capacity, "cull", Map.of("observed", true, "required", false));
		return !cull;
	}
	/**
	 * Lets an inactive member pass only when mayBeInactive is true. An active member is still
	 * fully checked, so under Iris a normal array that is present must match the layout.
	 */
	private static boolean optionalMember(int programId, String name, int offset, int arrayStride, int matrixStride, boolean mayBeInactive, int capacity, boolean diagnostic) {
		return mayBeInactive && GL31C.glGetUniformIndices(programId, name) == -1 || member(programId, name, offset, arrayStride, matrixStride, capacity, diagnostic);
	}
	/**
	 * Requires the member to be active. Its offset, array stride and matrix stride must equal the
	 * given values, and it must be column-major. Zero strides mean a non-array, non-matrix member.
	 */
	private static boolean member(int programId, String name, int offset, int arrayStride, int matrixStride, int capacity, boolean diagnostic) {
		int index = GL31C.glGetUniformIndices(programId, name);
		if (index == -1) {
			if (diagnostic) RigidGroupedGpuProof.admission(capacity, "member_index", Map.of("name", name, "observed", index, "required", "active index"));
			return false;
		}
		return memberValue(programId, index, name, GL31C.GL_UNIFORM_OFFSET, offset, capacity, diagnostic) && memberValue(programId, index, name, GL31C.GL_UNIFORM_ARRAY_STRIDE, arrayStride, capacity, diagnostic) && memberValue(programId, index, name, GL31C.GL_UNIFORM_MATRIX_STRIDE, matrixStride, capacity, diagnostic) && memberValue(programId, index, name, GL31C.GL_UNIFORM_IS_ROW_MAJOR, 0, capacity, diagnostic);
	}
	/**
	 * Reads one layout property and reports the observed and required values on mismatch.
	 */
	private static boolean memberValue(int programId, int index, String name, int property, int required, int capacity, boolean diagnostic) {
		int observed = GL31C.glGetActiveUniformsi(programId, index, property);
		if (observed == required) return true;
		if (diagnostic) RigidGroupedGpuProof.admission(capacity, "member_layout", Map.of("name", name, "index", index, "property", property, "observed", observed, "required", required));
		return false;
	}
	/**
	 * Tests the conditions of fits() in the same order and names the first that fails. It is only
	 * called after fits() returned false, so if every earlier test passes, the last condition is
	 * the one that failed.
	 */
	private static String firstFitFailure(Limits limits, int capacity, int actorBytes, int cubeBytes, int vertexBlocks, int combinedBlocks, int binding) {
		if (capacity != 16 && capacity != 32 && capacity != 64) return "supported_capacity";
		if (actorBytes != capacity * 960) return "actorBytes_equal_capacity_times_960";
		if (cubeBytes != 2016) return "cubeBytes_equal_2016";
		if (actorBytes > limits.blockBytes) return "actorBytes_within_block_limit";
		if (cubeBytes > limits.blockBytes) return "cubeBytes_within_block_limit";
		if (limits.attributes < 16) return "at_least_16_attributes";
		if (vertexBlocks > limits.vertexBlocks) return "vertexBlocks_within_limit";
		if (combinedBlocks > limits.combinedBlocks) return "combinedBlocks_within_limit";
		if (binding < 0) return "nonnegative_maxBinding";
		if (binding >= limits.bindings) return "maxBinding_below_binding_limit";
		if (limits.alignment <= 0) return "positive_alignment";
		if (actorBytes > limits.allocationBytes) return "actorBytes_within_allocation_limit";
		return "cubeBytes_within_allocation_limit";
	}
}
