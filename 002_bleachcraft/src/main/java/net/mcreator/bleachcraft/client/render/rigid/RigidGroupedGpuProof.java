/*
 * Captures the transform-feedback output of one grouped rigid draw per member kind and checks it
 * against a CPU-side copy of that draw's finalized vertex bytes, emitting receipts and raw
 * evidence files along the way. arm preallocates MAX_PENDING slots of GL buffers, feedback objects
 * and queries, and expect stores an oracle for each owned draw token. beforeLink and linked
 * declare and verify the feedback varyings on a program. Around each native draw, beforeNative
 * validates the binding and live GL state, consumes the matching oracle and begins capture;
 * returned ends the capture and queues it behind a fence. poll later reads back finished captures,
 * preserves them to disk and compares them, and disarm releases every slot and clears the shared
 * static state.
 */
package net.mcreator.bleachcraft.client.render.rigid;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL12C.*;
import static org.lwjgl.opengl.GL13C.*;
import static org.lwjgl.opengl.GL15C.*;
import static org.lwjgl.opengl.GL20C.*;
import static org.lwjgl.opengl.GL30C.*;
import static org.lwjgl.opengl.GL31C.*;
import static org.lwjgl.opengl.GL32C.*;
import static org.lwjgl.opengl.GL33C.*;
import static org.lwjgl.opengl.GL40C.*;
import static org.lwjgl.opengl.GL43C.*;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class RigidGroupedGpuProof {
	/**
	 * Bytes per feedback record: linked requires nine varyings, each a single four-component
	 * 32-bit vector, so 9 × 16 = 144.
	 */
	public static final int RECORD_BYTES = 144;
	/**
	 * Capacity of each slot's feedback buffer in records; arm allocates 16384 × 144 = 2,359,296
	 * bytes per slot.
	 */
	public static final int MAX_RECORDS = 16384;
	/**
	 * Number of preallocated slots, and so the most captures that can await readback at once.
	 */
	private static final int MAX_PENDING = 3;
	/**
	 * Cap on oracles held at once; expect fails once this many are still unmatched.
	 */
	private static final int MAX_EXPECTED = 16;
	private static final int MAX_UNIFORM_BYTES = 71648; // Actor and cube UBO ranges plus DynamicTransforms.
	/**
	 * Five seconds in nanoseconds; poll drops a capture whose fence has not signaled this long
	 * after the capture was constructed.
	 */
	private static final long DEADLINE = 5_000_000_000L;
	/**
	 * Varying names in capture order; linked requires the program to report exactly these, in this
	 * order.
	 */
	private static final String[] VARYINGS = {
			"bc_rg_tf_position", "bc_rg_tf_uv", "bc_rg_tf_metadata", "bc_rg_tf_ids",
			"bc_rg_tf_normal", "bc_rg_tf_tangent", "bc_rg_tf_identity",
			"bc_rg_tf_decisions", "bc_rg_tf_clip"
	};
	/**
	 * Set by arm and cleared by disarm; receipt emits nothing and poll does nothing while it is
	 * null.
	 */
	private static Consumer<Map<String, Object>> sink;
	private static String session;
	private static Path evidenceBase;
	/**
	 * Counters reset in arm and reported in disarm's closure receipt.
	 */
	private static long numericMatches;
	private static long abandonedExpected;
	private static long abandonedHosts;
	private static long firstAbandonedHost;
	private static String firstAbandonmentReason = "";
	/**
	 * Oracles by owned draw token, added by expect and removed when beforeNative consumes one or
	 * retireUnused abandons it.
	 */
	private static final Map<RigidGroupContracts.OwnedDrawToken, Expected> expected = new HashMap<>();
	/**
	 * Captures whose fence has been placed and that await readback in poll.
	 */
	private static final List<Capture> pending = new ArrayList<>();
	private static final List<Storage> storage = new ArrayList<>();
	/**
	 * Programs whose attached shader sources were already hashed, so each is reported once per
	 * arming.
	 */
	private static final Set<Integer> reported = new HashSet<>();
	/**
	 * Member kinds already captured during this arming; beforeNative captures each kind at most
	 * once.
	 */
	private static final Set<Integer> capturedKinds = new HashSet<>();
	/**
	 * Dedupe keys of the form "capacity:reason" for admission receipts; null while disarmed.
	 */
	private static Set<String> admissionReceipts;

	/**
	 * Sentinel for draws that are deliberately not captured; returned() does not end it and
	 * reports its zero record count.
	 */
	private static final Capture SKIPPED = new Capture();

	/**
	 * Oracle for one draw: the vertex bytes copied at expect time plus the layout values that
	 * beforeNative matches against the native call.
	 */
	private record Expected(RigidGroupContracts.OwnedDrawToken token, PreparedRenderType prepared,
			RigidGroupContracts.Template template,
			byte[] vertices, int stride, int actors, int perActor) {
	}

	/**
	 * Objects the caller states are bound for a grouped draw; observeState compares live GL state
	 * against them.
	 */
	public record Binding(int program, GpuBufferSlice vertices, GlBuffer indices, GpuBufferSlice actors,
			GpuBufferSlice cubes, PreparedRenderType prepared, boolean iris,
			RigidGroupContracts.Template template, RigidGroupContracts.OwnedDrawToken token) {
	}

	private RigidGroupedGpuProof() {
	}

	/**
	 * Needs both a receipt sink and an active proof; the proof state can become inactive while the
	 * sink is still set.
	 */
	public static boolean armed() {
		return sink != null && RigidGroupedProof.active();
	}

	/**
	 * Throws unless the proof is active and requested, nothing is armed yet and the name is
	 * non-blank; receipts may be emitted only after sink is set.
	 */
	public static void arm(String name, Consumer<Map<String, Object>> receipts) {
		RenderSystem.assertOnRenderThread();
		if (!RigidGroupedProof.active() || !RigidGroupedProof.requested()
				|| sink != null || name == null || name.isBlank()) {
			throw new IllegalStateException("GPU proof arm outside verified owned audit");
		}
		sink = Objects.requireNonNull(receipts);
		session = name;
		// Evidence files are written under the directory named by this system property, which must
		// already exist.
		evidenceBase = Path.of(System.getProperty("bleachcraft.fightPerfAudit")).toAbsolutePath().normalize();
		if (!Files.isDirectory(evidenceBase)) {
			throw new IllegalStateException("Owned fight audit output directory absent");
		}
		numericMatches = 0L;
		firstAbandonedHost = 0L;
		abandonedHosts = 0L;
		abandonedExpected = 0L;
		firstAbandonmentReason = "";
		admissionReceipts = new HashSet<>();
		if (RigidGroupedPrograms.admissionDiagnosticsEnabled()) {
			receipt("program_admission_cache", Map.of("phase", "arm",
					"timingsExcluded", true, "snapshot", RigidGroupedPrograms.admissionSnapshot()));
		}

		// The driver receipt is emitted before the capability check, so the limits are recorded
		// even when the proof then fails.
		GLCapabilities capabilities = GL.getCapabilities();
		receipt("driver", Map.of(
				"vendor", glGetString(GL_VENDOR),
				"renderer", glGetString(GL_RENDERER),
				"version", glGetString(GL_VERSION),
				"glsl", glGetString(GL_SHADING_LANGUAGE_VERSION),
				"tfComponents", glGetInteger(GL_MAX_TRANSFORM_FEEDBACK_INTERLEAVED_COMPONENTS),
				"maxRecords", MAX_RECORDS,
				"timingsExcluded", true,
				"fullFinalFrameGate", "UNAVAILABLE",
				"capabilities", Map.of(
						"OpenGL33", capabilities.OpenGL33,
						"OpenGL40", capabilities.OpenGL40,
						"GL_ARB_transform_feedback2", capabilities.GL_ARB_transform_feedback2),
				"transformFeedback2EntryPoints", Map.of(
						"glBindTransformFeedback", capabilities.glBindTransformFeedback != 0L,
						"glDeleteTransformFeedbacks", capabilities.glDeleteTransformFeedbacks != 0L,
						"glGenTransformFeedbacks", capabilities.glGenTransformFeedbacks != 0L,
						"glIsTransformFeedback", capabilities.glIsTransformFeedback != 0L,
						"glPauseTransformFeedback", capabilities.glPauseTransformFeedback != 0L,
						"glResumeTransformFeedback", capabilities.glResumeTransformFeedback != 0L,
						"glDrawTransformFeedback", capabilities.glDrawTransformFeedback != 0L)));
		// Isolated feedback objects need GL 4.0 or the extension; returning here leaves no slots
		// allocated.
		if (!capabilities.OpenGL40 && !capabilities.GL_ARB_transform_feedback2) {
			fail("proof_requires_GL40_or_ARB_transform_feedback2_isolated_TF_state");
			return;
		}
		// Saves the copy-write binding, which the finally restores even if a GL call throws, so
		// allocation does not change the renderer's bindings.
		int prior = glGetInteger(GL_COPY_WRITE_BUFFER);
		try {
			// Each slot is added to storage before its handles are generated, so disarm also
			// closes a partly built slot.
			for (int i = 0; i < MAX_PENDING; i++) {
				Storage slot = new Storage();
				storage.add(slot);
				slot.buffer = glGenBuffers();
				slot.uniform = glGenBuffers();
				slot.tf = glGenTransformFeedbacks();
				slot.query = glGenQueries();
				glBindBuffer(GL_COPY_WRITE_BUFFER, slot.buffer);
				glBufferData(GL_COPY_WRITE_BUFFER, (long) MAX_RECORDS * RECORD_BYTES, GL_STREAM_READ);
				glBindBuffer(GL_COPY_WRITE_BUFFER, slot.uniform);
				glBufferData(GL_COPY_WRITE_BUFFER, MAX_UNIFORM_BYTES, GL_STREAM_READ);
			}
		} finally {
			glBindBuffer(GL_COPY_WRITE_BUFFER, prior);
		}
		// Any GL error present after allocation, including one left by earlier calls, fails the
		// proof.
		if (glGetError() != GL_NO_ERROR) {
			fail("proof_preallocation_GL_error");
		}
	}

	/**
	 * When not armed, still deletes captures, closes slots and clears the collections, but emits
	 * no receipts.
	 */
	public static void disarm(String reason) {
		RenderSystem.assertOnRenderThread();
		if (sink != null) {
			// The closure receipt is built before clearing, so its counts show unread captures and
			// oracles never consumed.
			receipt("capture_closure", admissionClosure(Map.of(
					"pendingUnread", pending.size(), "unusedExpected", expected.size(),
					"numericMatches", numericMatches, "abandonedExpected", abandonedExpected,
					"abandonedHosts", abandonedHosts, "firstAbandonedHost", firstAbandonedHost,
					"firstAbandonmentReason", firstAbandonmentReason)));
		}
		// Deleting a pending capture closes its slot; the storage loop below closes it again,
		// which does nothing because close zeroes each handle.
		for (Capture capture : pending) {
			capture.delete();
		}
		pending.clear();
		expected.clear();
		reported.clear();
		capturedKinds.clear();
		for (Storage slot : storage) {
			slot.close();
		}
		storage.clear();
		if (sink != null) {
			receipt("disarm", Map.of("reason", reason));
		}
		sink = null;
		session = null;
		evidenceBase = null;
		admissionReceipts = null;
	}

	/**
	 * Adds the program admission snapshot only when admission diagnostics are on; otherwise the
	 * given map is returned as is.
	 */
	private static Map<String, Object> admissionClosure(Map<String, Object> values) {
		if (!RigidGroupedPrograms.admissionDiagnosticsEnabled()) {
			return values;
		}
		LinkedHashMap<String, Object> fields = new LinkedHashMap<>(values);
		fields.put("programAdmissionCache", RigidGroupedPrograms.admissionSnapshot());
		fields.put("admissionDiagnosticTimingsExcluded", true);
		return fields;
	}

	/**
	 * True when no capture awaits readback.
	 */
	public static boolean settled() {
		return pending.isEmpty();
	}

	public static long numericMatches() {
		return numericMatches;
	}

	/**
	 * Drops the still-unmatched oracles of the given draws and records the first abandoning host and reason.
	 */
	static void retireUnused(List<RigidGroupContracts.PreparedDraw> owned, String reason) {
		// Only oracles still present count; host ends as the host group of the last removed token,
		// and only the first abandonment's host and reason are kept, with the reason cut to 256
		// characters.
		int retired = 0;
		long host = 0L;
		for (RigidGroupContracts.PreparedDraw draw : owned) {
			if (expected.remove(draw.token()) != null) {
				retired++;
				host = draw.token().hostGroup();
			}
		}
		if (retired == 0) {
			return;
		}
		abandonedExpected += retired;
		abandonedHosts += 1L;
		if (firstAbandonmentReason.isEmpty()) {
			firstAbandonedHost = host;
			firstAbandonmentReason = reason.substring(0, Math.min(reason.length(), 256));
		}
	}

	/**
	 * Emitted only while armed and a group is current.
	 */
	public static void context(String phase, RigidGroupContracts.IrisIds ids, boolean extended) {
		if (!armed() || RigidGroupedProof.group() == 0L) {
			return;
		}
		receipt("iris_context", Map.of("phase", phase,
				"group", RigidGroupedProof.group(), "entity", ids.entityId(),
				"blockEntity", ids.blockEntityId(), "item", ids.itemId(), "extended", extended));
	}

	public static void expect(RigidGroupContracts.OwnedDrawToken token, PreparedRenderType prepared,
			RigidGroupContracts.Template template, ByteBuffer bytes, int stride, int actorCount,
			int verticesPerActor) {
		if (!armed()) {
			return;
		}
		if (!token.representativeKind()) {
			// Only the representative member kind gets a numeric oracle.
			return;
		}
		// Accepted layouts: stride 36 or 56, 1 to 64 actors, vertices per actor a multiple of 4,
		// expanded index count within MAX_RECORDS, and exactly stride × actors × vertices bytes.
		// Example: stride 36, 2 actors, 24 vertices needs 1728 bytes and yields 2 × 24 × 3 / 2 =
		// 72 records.
		if ((stride != 36 && stride != 56)
				|| actorCount < 1
				|| actorCount > 64 || verticesPerActor < 4
				|| verticesPerActor % 4 != 0 || (long) actorCount * verticesPerActor * 3L / 2L > MAX_RECORDS
				|| bytes.remaining() != (long) stride * actorCount * verticesPerActor
				|| expected.size() >= MAX_EXPECTED) {
			fail("unsupported_oracle_size_or_layout");
			return;
		}
		// Reads through a duplicate so the caller's buffer position is unchanged; the copy stays
		// valid after the caller reuses its buffer.
		byte[] copy = new byte[bytes.remaining()];
		bytes.duplicate().get(copy);
		// putIfAbsent makes a second oracle for the same token throw instead of replacing the
		// first.
		if (expected.putIfAbsent(token, new Expected(token, prepared, template, copy,
				stride, actorCount, verticesPerActor)) != null) {
			throw new IllegalStateException("Duplicate actual owned draw oracle");
		}
		RigidGroupedProof.event("original_finalized_oracle", prepared, copy.length, stride);
		RigidGroupedProof.event("original_finalized_oracle_slot", template.resourceKey(),
				token.nativeIndex(), token.memberKind());
	}

	/**
	 * Must run before the program links, since the varyings passed to glTransformFeedbackVaryings
	 * apply at link time; 36 components are nine varyings × 4.
	 */
	public static void beforeLink(int program) {
		if (!armed()) {
			throw new IllegalStateException("Proof link outside owned lifecycle");
		}
		int components = glGetInteger(GL_MAX_TRANSFORM_FEEDBACK_INTERLEAVED_COMPONENTS);
		int capacity = RigidGroupedPrograms.proofLinkCapacity();
		// The admission receipt is emitted before the limit check, so the observed limit is
		// recorded even when this throws.
		admission(capacity, "proof_prelink_hook", Map.of("program", program,
				"observedComponents", components, "requiredComponents", 36));
		if (components < 36) {
			throw new IllegalStateException("Insufficient TF components");
		}
		glTransformFeedbackVaryings(program, VARYINGS, GL_INTERLEAVED_ATTRIBS);
	}

	public static boolean linked(int program) {
		return linked(program, 0);
	}

	/**
	 * capacity only keys the admission receipt. Checks run in order (link status, interleaved
	 * mode, varying count, then each varying's name, size and type) and the first failure emits
	 * one receipt and returns false.
	 */
	public static boolean linked(int program, int capacity) {
		if (!armed()) {
			return false;
		}
		int observed = glGetProgrami(program, GL_LINK_STATUS);
		if (observed == GL_FALSE) {
			admission(capacity, "TF_link_status", Map.of("program", program,
					"observed", observed, "required", GL_TRUE));
			return false;
		}
		observed = glGetProgrami(program, GL_TRANSFORM_FEEDBACK_BUFFER_MODE);
		if (observed != GL_INTERLEAVED_ATTRIBS) {
			admission(capacity, "TF_buffer_mode", Map.of("program", program,
					"observed", observed, "required", GL_INTERLEAVED_ATTRIBS));
			return false;
		}
		observed = glGetProgrami(program, GL_TRANSFORM_FEEDBACK_VARYINGS);
		if (observed != VARYINGS.length) {
			admission(capacity, "TF_varying_count", Map.of("program", program,
					"observed", observed, "required", VARYINGS.length));
			return false;
		}
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer size = stack.mallocInt(1);
			IntBuffer type = stack.mallocInt(1);
			for (int i = 0; i < VARYINGS.length; i++) {
				String name = glGetTransformFeedbackVarying(program, i, 256, size, type);
				// Varyings 2, 3 and 7 must be unsigned-int vectors, 4, 5 and 6 signed-int vectors,
				// and the rest float vectors.
				int wanted = i == 2 || i == 3 || i == 7 ? GL_UNSIGNED_INT_VEC4 : i == 4 || i == 5 || i == 6 ? GL_INT_VEC4 : GL_FLOAT_VEC4;
				if (!VARYINGS[i].equals(name) || size.get(0) != 1 || type.get(0) != wanted) {
					admission(capacity, "TF_varying_schema", Map.of("program", program,
							"index", i, "observedName", name, "requiredName", VARYINGS[i],
							"observedSize", size.get(0), "requiredSize", 1,
							"observedType", type.get(0), "requiredType", wanted));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Whether an admission receipt for this capacity and reason would still be emitted.
	 */
	public static boolean admissionNeeded(int capacity, String reason) {
		// Mirrors admission's checks without recording the key, so callers can skip building
		// values that would be dropped.
		return armed() && admissionReceipts != null && admissionReceipts.size() < 48
				&& !admissionReceipts.contains(capacity + ":" + reason);
	}

	public static void admission(int capacity, String reason, Map<String, Object> values) {
		// add() both tests and records the key, so each capacity–reason pair is reported once,
		// with at most 48 distinct receipts per arming.
		if (!armed() || admissionReceipts == null || admissionReceipts.size() >= 48
				|| !admissionReceipts.add(capacity + ":" + reason)) {
			return;
		}
		// Keeps the insertion order of the given fields.
		Map<String, Object> fields = new LinkedHashMap<>(values);
		fields.put("capacity", capacity);
		fields.put("reason", reason);
		receipt("program_admission", fields);
	}

	public static String boundedDiagnostic(String value) {
		// Cuts to 2048 characters; null yields an empty string.
		return value == null ? "" : value.substring(0, Math.min(value.length(), 2048));
	}

	public static void program(int program, String baseline, String variant) {
		if (armed()) {
			receipt("program_source_delta", Map.of("program", program,
					"baselineSha256", baseline, "variantSha256", variant,
					"instrumentedLinkerLimitation", true));
		}
	}

	/**
	 * Returns null when there is nothing to end, SKIPPED when the draw is deliberately not
	 * captured, and otherwise a begun Capture that the caller passes to returned after the draw.
	 */
	public static Capture beforeNative(int mode, int count, int type, long offset, int instances,
			int baseVertex, int firstInstance, Binding binding) {
		if (!armed() || RigidGroupedProof.group() == 0L) {
			return null;
		}
		if (binding == null) {
			// No grouped binding: only record the currently bound GL state.
			observeState(null);
			return null;
		}
		if (!binding.token().representativeKind()) {
			// Non-representative members are not captured.
			return SKIPPED;
		}
		// Only unsigned-short indexed triangles from index offset 0, with no base vertex or first
		// instance, are accepted; the index count must be a multiple of 6 and count × instances
		// must fit MAX_RECORDS.
		if (mode != GL_TRIANGLES || baseVertex != 0 || firstInstance != 0 || offset != 0L
				|| type != GL_UNSIGNED_SHORT || count < 3 || count % 6 != 0
				|| instances < 1 || (long) count * instances > MAX_RECORDS) {
			fail("unsupported_native_mapping_or_capacity");
			return null;
		}
		// Finished captures are read back first, taking them out of pending before the slot check
		// below; poll can fail the proof, hence the armed re-check.
		poll();
		if (!armed()) {
			return null;
		}
		// The oracle is removed before the checks, so a rejected draw still consumes it. It must
		// share the current group, the same prepared and template objects and the instance count,
		// with 3/2 indices per vertex, e.g. 24 vertices per actor needs 36 indices.
		Expected oracle = expected.remove(binding.token());
		if (oracle == null || oracle.token().hostGroup() != RigidGroupedProof.group()
				|| oracle.prepared() != binding.prepared() || oracle.template() != binding.template()
				|| binding.token().preparedIdentity() != System.identityHashCode(binding.prepared())
				|| oracle.actors() != instances || oracle.perActor() * 3 / 2 != count) {
			fail("missing_actual_original_oracle");
			return null;
		}
		// linked checks the feedback schema of the program actually bound; observeState checks
		// live bindings and emits the native_binding receipt.
		if (!linked(binding.program()) || !observeState(binding)) {
			fail("actual_binding_or_proof_link_mismatch");
			return null;
		}
		int kind = oracle.token().memberKind();
		if (kind != 1 && kind != 2) {
			fail("unsupported_numeric_group_kind");
			return null;
		}
		if (capturedKinds.contains(kind)) {
			// Only one capture per member kind.
			return SKIPPED;
		}
		// Refuses when every slot is pending or another feedback pass or primitives query is
		// already active.
		if (pending.size() >= MAX_PENDING || glGetBoolean(GL_TRANSFORM_FEEDBACK_BUFFER_ACTIVE)
				|| glGetQueryi(GL_TRANSFORM_FEEDBACK_PRIMITIVES_WRITTEN, GL_CURRENT_QUERY) != 0) {
			fail("TF_busy_or_slots_full");
			return null;
		}
		// An error left by earlier calls would otherwise be blamed on the capture by the error
		// checks in begin and end.
		if (glGetError() != GL_NO_ERROR) {
			fail("preexisting_GL_error");
			return null;
		}
		// The kind is marked before begin, so a failed begin also stops later captures of this
		// kind.
		capturedKinds.add(kind);
		Capture capture = new Capture(binding, oracle, count * instances);
		// If begin throws, the capture's fence and slot are released before the failure is
		// rethrown.
		try {
			capture.begin();
		} catch (RuntimeException | Error failure) {
			capture.delete();
			throw failure;
		}
		return capture;
	}

	/**
	 * Returns true only when every check passed and the proof is still armed; with a null binding
	 * nothing is compared. Unless a vertex binding index is out of range, emits a native_binding
	 * receipt and, for a non-zero program, sampler and shader receipts.
	 */
	private static boolean observeState(Binding bound) {
		int program = glGetInteger(GL_CURRENT_PROGRAM);
		int vao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
		int index = glGetInteger(GL_ELEMENT_ARRAY_BUFFER_BINDING);
		boolean valid = bound == null || (program == bound.program() && vao != 0
				&& index == bound.indices().handle());
		List<Map<String, Object>> attributes = new ArrayList<>();
		List<Map<String, Object>> blocks = new ArrayList<>();
		// Only locations 0 to 15 are inspected; a grouped binding also requires the driver to
		// expose at least 16.
		int n = glGetInteger(GL_MAX_VERTEX_ATTRIBS);
		if (bound != null) {
			valid &= n >= 16;
		}
		// Use separate vertex binding queries where the driver supports them.
		GLCapabilities caps = GL.getCapabilities();
		// With separate binding queries, buffer, stride, offset and divisor come from the
		// attribute's binding point; otherwise from per-attribute queries, with the binding equal
		// to the location and a relative offset of 0.
		boolean separate = caps.OpenGL43 || caps.GL_ARB_vertex_attrib_binding;
		int maxBindings = separate ? glGetInteger(GL_MAX_VERTEX_ATTRIB_BINDINGS) : n;
		for (int a = 0; a < Math.min(n, 16); a++) {
			int binding = separate ? glGetVertexAttribi(a, GL_VERTEX_ATTRIB_BINDING) : a;
			if (binding < 0 || binding >= maxBindings) {
				fail("invalid_vertex_binding_index");
				return false;
			}
			int buffer = separate ? glGetIntegeri(GL_VERTEX_BINDING_BUFFER, binding) : glGetVertexAttribi(a, GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING);
			int stride = separate ? glGetIntegeri(GL_VERTEX_BINDING_STRIDE, binding) : glGetVertexAttribi(a, GL_VERTEX_ATTRIB_ARRAY_STRIDE);
			long offset = separate ? glGetInteger64i(GL_VERTEX_BINDING_OFFSET, binding) : glGetVertexAttribPointer(a, GL_VERTEX_ATTRIB_ARRAY_POINTER);
			int relative = separate ? glGetVertexAttribi(a, GL_VERTEX_ATTRIB_RELATIVE_OFFSET) : 0;
			int divisor = separate ? glGetIntegeri(GL_VERTEX_BINDING_DIVISOR, binding)
					: glGetVertexAttribi(a, GL_VERTEX_ATTRIB_ARRAY_DIVISOR);
			int enabled = glGetVertexAttribi(a, GL_VERTEX_ATTRIB_ARRAY_ENABLED);
			if (bound != null) {
				// Each location must match the ATTR tables for offset, size and type, be
				// normalized only at 1, 5 and 8, and be integer only at 3, 4, 6 and 15.
				valid &= RigidGroupedVertexBinding.matches(enabled, buffer, stride, offset,
						relative, divisor, ((GlBuffer) (Object) bound.vertices().buffer()).handle(),
						bound.vertices().offset(), ATTR_OFFSET[a])
						&& glGetVertexAttribi(a, GL_VERTEX_ATTRIB_ARRAY_SIZE) == ATTR_SIZE[a]
						&& glGetVertexAttribi(a, GL_VERTEX_ATTRIB_ARRAY_TYPE) == ATTR_TYPE[a]
						&& glGetVertexAttribi(a, GL_VERTEX_ATTRIB_ARRAY_NORMALIZED) == (a == 1 || a == 5 || a == 8 ? 1 : 0)
						&& glGetVertexAttribi(a, GL_VERTEX_ATTRIB_ARRAY_INTEGER) == (a == 3 || a == 4 || a == 6 || a == 15 ? 1 : 0);
			}
			attributes.add(Map.ofEntries(
					Map.entry("location", a), Map.entry("buffer", buffer),
					Map.entry("enabled", enabled), Map.entry("stride", stride),
					Map.entry("binding", binding), Map.entry("bindingOffset", offset),
					Map.entry("relativeOffset", relative), Map.entry("divisor", divisor),
					Map.entry("separateBindingQueries", separate),
					Map.entry("type", glGetVertexAttribi(a, GL_VERTEX_ATTRIB_ARRAY_TYPE)),
					Map.entry("size", glGetVertexAttribi(a, GL_VERTEX_ATTRIB_ARRAY_SIZE)),
					Map.entry("normalized", glGetVertexAttribi(a, GL_VERTEX_ATTRIB_ARRAY_NORMALIZED)),
					Map.entry("integer", glGetVertexAttribi(a, GL_VERTEX_ATTRIB_ARRAY_INTEGER)),
					Map.entry("pointer", RigidGroupedVertexBinding.effectiveOffset(offset, relative))));
		}
		// Bit 1 marks the actor block and bit 2 the cube block; a grouped binding needs both, so
		// the value must reach 3.
		int requiredBlocks = 0;
		if (program != 0) {
			for (int block = 0; block < glGetProgrami(program, GL_ACTIVE_UNIFORM_BLOCKS); block++) {
			String name = glGetActiveUniformBlockName(program, block);
			if (name.equals("u_BcRigidActors")) {
				requiredBlocks |= 1;
			}
			if (name.equals("u_BcRigidCubes")) {
				requiredBlocks |= 2;
			}
			int slot = glGetActiveUniformBlocki(program, block, GL_UNIFORM_BLOCK_BINDING);
			int buffer = glGetIntegeri(GL_UNIFORM_BUFFER_BINDING, slot);
			long start = glGetInteger64i(GL_UNIFORM_BUFFER_START, slot);
			long length = glGetInteger64i(GL_UNIFORM_BUFFER_SIZE, slot);
			// Only the actor, cube and DynamicTransforms blocks are compared, and the buffer range
			// bound at the block's binding point must equal the expected slice exactly.
			GpuBufferSlice want = bound == null ? null
					: name.equals("u_BcRigidActors") ? bound.actors()
					: name.equals("u_BcRigidCubes") ? bound.cubes()
					: name.equals("DynamicTransforms") ? bound.prepared().dynamicTransforms() : null;
			if (want != null) {
				valid &= buffer == ((GlBuffer) (Object) want.buffer()).handle() && start == want.offset()
						&& length == want.length();
			}
			blocks.add(Map.of("name", name, "binding", slot, "buffer", buffer,
					"start", start, "length", length,
					"linkedBytes", glGetActiveUniformBlocki(program, block, GL_UNIFORM_BLOCK_DATA_SIZE)));
			}
		}
		if (bound != null) {
			valid &= requiredBlocks == 3;
		}
		int[] scissor = new int[4];
		glGetIntegerv(GL_SCISSOR_BOX, scissor);
		receipt("native_binding", Map.of(
				"program", program, "vao", vao, "indexBuffer", index,
				"attributes", attributes, "blocks", blocks,
				"drawFramebuffer", glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING), "scissor", scissor,
				"scissorEnabled", glIsEnabled(GL_SCISSOR_TEST),
				"geometryBindingsValid", valid,
				"bindingValidationScope", "program/resident vertex descriptors/index buffer/actor+cube UBO ranges; framebuffer/scissor/samplers observed only"));
		if (program != 0) {
			textureState(program);
		}
		// add() succeeds only the first time a program is seen, so its shader sources are hashed
		// once per arming.
		if (reported.add(program) && program != 0) {
			// Room for eight shader handles; number[0] receives how many were written.
			int[] shaders = new int[8];
			int[] number = new int[1];
			glGetAttachedShaders(program, number, shaders);
			List<Map<String, Object>> sources = new ArrayList<>();
			for (int i = 0; i < number[0]; i++) {
				sources.add(Map.of("shader", shaders[i],
						"sha256", hash(glGetShaderSource(shaders[i]))));
			}
			receipt("actual_attached_shader_sources", Map.of("program", program, "sources", sources));
		}
		return valid && armed();
	}

	/**
	 * Records each single sampler uniform's texture unit and that unit's bindings, temporarily
	 * switching the active unit.
	 */
	private static void textureState(int program) {
		List<Map<String, Object>> samplers = new ArrayList<>();
		int old = glGetInteger(GL_ACTIVE_TEXTURE);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer size = stack.mallocInt(1);
			IntBuffer type = stack.mallocInt(1);
			for (int u = 0; u < glGetProgrami(program, GL_ACTIVE_UNIFORMS); u++) {
				String name = glGetActiveUniform(program, u, 256, size, type);
				int t = type.get(0);
				// Uniforms of other types are skipped.
				if (t != GL_SAMPLER_2D && t != GL_SAMPLER_3D && t != GL_SAMPLER_CUBE && t != GL_SAMPLER_2D_SHADOW
						&& t != GL_SAMPLER_2D_ARRAY && t != GL_SAMPLER_2D_ARRAY_SHADOW
						&& t != 36298 && t != 36306
						&& t != 36290) {
					continue;
				}
				// A sampler array or more than 64 samplers fails; the early return skips the
				// receipt, but the finally still restores the active unit.
				if (size.get(0) != 1 || samplers.size() >= 64) {
					fail("unsupported_sampler_array_or_count");
					return;
				}
				int location = glGetUniformLocation(program, name);
				// A sampler uniform's value is its texture unit, which must be below the combined
				// unit limit.
				int unit = glGetUniformi(program, location);
				if (unit < 0 || unit >= glGetInteger(GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)) {
					fail("sampler_unit_range");
					return;
				}
				// Switching units makes the binding queries below report this unit's textures.
				glActiveTexture(GL_TEXTURE0 + unit);
				samplers.add(Map.of("name", name, "type", t, "unit", unit,
						"sampler", glGetIntegeri(GL_SAMPLER_BINDING, unit),
						"texture2D", glGetInteger(GL_TEXTURE_BINDING_2D),
						"texture3D", glGetInteger(GL_TEXTURE_BINDING_3D),
						"textureCube", glGetInteger(GL_TEXTURE_BINDING_CUBE_MAP),
						"textureArray", glGetInteger(GL_TEXTURE_BINDING_2D_ARRAY)));
			}
			receipt("actual_sampler_bindings", Map.of("program", program, "bindings", samplers));
		} finally {
			glActiveTexture(old);
		}
	}

	/**
	 * A real capture is ended, which queues or deletes it; the event reports the capture's record
	 * count, or 0 for null or SKIPPED.
	 */
	public static void returned(Capture capture, boolean successful) {
		if (capture != null && capture != SKIPPED) {
			capture.end(successful);
		}
		if (armed() && successful) {
			String route = RigidGroupedGpuBridge.proofRoute();
			RigidGroupedProof.event("native_call_returned", route, capture == null ? 0L : capture.records, 0L);
		}
	}

	public static void completed(int indices, int instances, int baseVertex, int firstInstance) {
		if (!armed()) {
			return;
		}
		String route = RigidGroupedGpuBridge.proofRoute();
		RigidGroupedProof.draw(route, indices, instances, baseVertex, firstInstance);
	}

	/**
	 * Non-blocking readback of pending captures, checked in order: deadline, fence status, query
	 * availability, primitive count, then readback and compare.
	 */
	public static void poll() {
		if (sink == null) {
			return;
		}
		Iterator<Capture> it = pending.iterator();
		while (it.hasNext()) {
			Capture capture = it.next();
			if (System.nanoTime() - capture.started > DEADLINE) {
				fail("TF_deadline");
				capture.delete();
				it.remove();
				continue;
			}
			// A zero timeout makes this a status check that never waits.
			int status = glClientWaitSync(capture.fence, 0, 0L);
			if (status == GL_WAIT_FAILED) {
				fail("TF_fence_wait_failed");
				capture.delete();
				it.remove();
				continue;
			}
			// Not signaled yet, or the query result is not available: the capture stays pending
			// for the next poll.
			if (status != GL_ALREADY_SIGNALED && status != GL_CONDITION_SATISFIED
					|| glGetQueryObjecti(capture.query, GL_QUERY_RESULT_AVAILABLE) == GL_FALSE) {
				continue;
			}
			// From here the finally deletes and removes the capture whether readback matches,
			// mismatches or throws.
			try {
				int primitives = glGetQueryObjecti(capture.query, GL_QUERY_RESULT);
				// One triangle per three records, e.g. 72 records must report 24 primitives.
				if (primitives != capture.records / 3) {
					fail("TF_primitive_count_mismatch");
					continue;
				}
				int prior = glGetInteger(GL_COPY_READ_BUFFER);
				ByteBuffer bytes = MemoryUtil.memAlloc(capture.records * RECORD_BYTES)
						.order(ByteOrder.nativeOrder());
				try {
					glBindBuffer(GL_COPY_READ_BUFFER, capture.buffer);
					glGetBufferSubData(GL_COPY_READ_BUFFER, 0L, bytes);
					// Both raw files are written before compare, so evidence exists even when the
					// numbers mismatch.
					preserve(capture, "actual-tf", bytes);
					preserve(capture, "original-finalized", ByteBuffer.wrap(capture.oracle.vertices()));
					compare(capture, bytes);
					ByteBuffer uniforms = MemoryUtil.memAlloc(capture.uniformBytes)
							.order(ByteOrder.nativeOrder());
					try {
						glBindBuffer(GL_COPY_READ_BUFFER, capture.uniformBuffer);
						glGetBufferSubData(GL_COPY_READ_BUFFER, 0L, uniforms);
						byte[] raw = new byte[uniforms.remaining()];
						uniforms.get(raw);
						// The snapshot is laid out actors, cubes, DynamicTransforms, so
						// DynamicTransforms starts after the first two lengths; e.g. 4096 + 8192
						// bytes puts it at byte 12288.
						int dynamicOffset = (int) (capture.binding.actors().length() + capture.binding.cubes().length());
						preserve(capture, "actual-uniforms", ByteBuffer.wrap(raw));
						captureReceipt(capture, "actual_uniform_bytes_fence_signaled", Map.of(
								"captureGroup", capture.group, "bytes", raw.length,
								"sha256", hash(raw),
								"dynamicTransformsHex", HexFormat.of().formatHex(raw,
										dynamicOffset, raw.length)));
					} finally {
						MemoryUtil.memFree(uniforms);
					}
				} finally {
					glBindBuffer(GL_COPY_READ_BUFFER, prior);
					MemoryUtil.memFree(bytes);
				}
			} finally {
				capture.delete();
				it.remove();
			}
		}
	}

	private static void preserve(Capture capture, String kind, ByteBuffer bytes) {
		// Names the file by group, native index and member kind; CREATE_NEW makes an existing file
		// an IOException, which fails the proof and throws.
		Path target = evidenceBase.resolve("rigid-gpu-g" + capture.group + "-d"
				+ capture.binding.token().nativeIndex() + "-k" + capture.binding.token().memberKind()
				+ "-" + kind + ".bin");
		ByteBuffer duplicate = bytes.duplicate();
		byte[] raw = new byte[duplicate.remaining()];
		duplicate.get(raw);
		try {
			Files.write(target, raw, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
			captureReceipt(capture, "raw_evidence", Map.of(
					"captureGroup", capture.group, "artifact", kind,
					"path", target.toString(), "bytes", raw.length, "sha256", hash(raw),
					"order", "native-endian; TF expanded indexed triangle vertices actor-major; original finalized quad vertices actor-major",
					"recordBytes", kind.equals("actual-tf") ? RECORD_BYTES : kind.equals("original-finalized")
							? capture.oracle.stride() : 0));
		} catch (IOException failure) {
			fail("raw_evidence_write_failed");
			throw new IllegalStateException("Cannot preserve rigid GPU evidence", failure);
		}
	}

	/**
	 * State of one capture: handles copied from a leased slot, bindings saved by begin for end to
	 * restore, and the fence that poll waits on.
	 */
	public static final class Capture {
		final Binding binding;
		final Expected oracle;
		final int records;
		final long started;
		final long group;
		int buffer, tf, query, oldTf, oldBuffer, uniformBuffer, uniformBytes;
		long fence;
		boolean begun;
		boolean queryBegun;
		Storage slot;

		/**
		 * Used only for SKIPPED: no slot, no oracle and zero records.
		 */
		Capture() {
			this.binding = null;
			this.oracle = null;
			this.records = 0;
			this.started = 0L;
			this.group = 0L;
		}

		/**
		 * Leases the first unleased slot and throws when all are leased; started drives the poll
		 * deadline.
		 */
		Capture(Binding binding, Expected oracle, int records) {
			this.binding = binding;
			this.oracle = oracle;
			this.records = records;
			started = System.nanoTime();
			group = oracle.token().hostGroup();
			slot = storage.stream().filter(s -> !s.leased).findFirst()
					.orElseThrow(() -> new IllegalStateException("No preallocated proof slot"));
			slot.leased = true;
			buffer = slot.buffer;
			tf = slot.tf;
			query = slot.query;
			uniformBuffer = slot.uniform;
		}

		/**
		 * Uniforms are snapshotted before the draw so they hold the values it reads; the query
		 * begins before feedback so it counts every primitive, and the range limits output to
		 * records × 144 bytes, e.g. 72 records → 10,368.
		 */
		void begin() {
			oldTf = glGetInteger(GL_TRANSFORM_FEEDBACK_BINDING);
			oldBuffer = glGetInteger(GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
			snapshotUniforms();
			try {
				glBindTransformFeedback(GL_TRANSFORM_FEEDBACK, tf);
				glBindBuffer(GL_TRANSFORM_FEEDBACK_BUFFER, buffer);
				glBindBufferRange(GL_TRANSFORM_FEEDBACK_BUFFER, 0, buffer,
						0L, (long) records * RECORD_BYTES);
				glBeginQuery(GL_TRANSFORM_FEEDBACK_PRIMITIVES_WRITTEN, query);
				queryBegun = true;
				glBeginTransformFeedback(GL_TRIANGLES);
				begun = true;
				// One error check covers every call above; the catch ends whatever already began
				// and releases the slot.
				if (glGetError() != GL_NO_ERROR) {
					throw new IllegalStateException("TF begin GL error");
				}
			} catch (RuntimeException | Error failure) {
				end(false);
				throw failure;
			}
		}

		/**
		 * The three ranges must total at most MAX_UNIFORM_BYTES, and DynamicTransforms alone at
		 * most 4096 bytes; copy bindings are restored afterwards.
		 */
		void snapshotUniforms() {
			GpuBufferSlice dynamic = binding.prepared().dynamicTransforms();
			// Bound the DynamicTransforms range that is copied.
			if (dynamic.length() > 4096L) {
				throw new IllegalStateException("Proof DynamicTransforms bound exceeded");
			}
			uniformBytes = Math.toIntExact(binding.actors().length()
					+ binding.cubes().length() + dynamic.length());
			int read = glGetInteger(GL_COPY_READ_BUFFER);
			int write = glGetInteger(GL_COPY_WRITE_BUFFER);
			if (uniformBytes > MAX_UNIFORM_BYTES) {
				throw new IllegalStateException("Proof uniform snapshot bound exceeded");
			}
			try {
				// Copy the actor, cube and DynamicTransforms ranges back to back into the proof-owned buffer.
				glBindBuffer(GL_COPY_WRITE_BUFFER, uniformBuffer);
				long offset = 0L;
				for (GpuBufferSlice slice : List.of(binding.actors(), binding.cubes(), dynamic)) {
					glBindBuffer(GL_COPY_READ_BUFFER, ((GlBuffer) (Object) slice.buffer()).handle());
					glCopyBufferSubData(GL_COPY_READ_BUFFER, GL_COPY_WRITE_BUFFER,
							slice.offset(), offset, slice.length());
					offset += slice.length();
				}
			} finally {
				glBindBuffer(GL_COPY_READ_BUFFER, read);
				glBindBuffer(GL_COPY_WRITE_BUFFER, write);
			}
		}

		/**
		 * Feedback ends before the query, the reverse of begin. On success any GL error or a null
		 * fence turns it into failure; successful captures join pending, others are deleted.
		 * Bindings are restored in the finally even if a call throws.
		 */
		void end(boolean success) {
			try {
				if (begun) {
					glEndTransformFeedback();
					begun = false;
				}
				if (queryBegun) {
					glEndQuery(GL_TRANSFORM_FEEDBACK_PRIMITIVES_WRITTEN);
					queryBegun = false;
				}
				if (success) {
					int error = glGetError();
					if (error != GL_NO_ERROR) {
						fail("native_or_TF_GL_error_" + error);
						success = false;
					}
				}
				if (success) {
					fence = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
					if (fence == 0L) {
						fail("TF_null_fence");
						success = false;
					}
				}
			} finally {
				glBindTransformFeedback(GL_TRANSFORM_FEEDBACK, oldTf);
				glBindBuffer(GL_TRANSFORM_FEEDBACK_BUFFER, oldBuffer);
			}
			if (success) {
				pending.add(this);
			} else {
				delete();
			}
		}

		/**
		 * Deletes the fence and closes the leased slot's GL objects, then zeroes the copied
		 * handles.
		 */
		void delete() {
			if (fence != 0L) {
				glDeleteSync(fence);
				fence = 0L;
			}
			if (slot != null) {
				slot.close();
			}
			uniformBuffer = query = tf = buffer = 0;
		}
	}

	/**
	 * One preallocated set of feedback, uniform, query and buffer handles; close zeroes each
	 * handle, so a repeated close does nothing.
	 */
	private static final class Storage {
		int buffer, uniform, tf, query;
		boolean leased;

		void close() {
			if (query != 0) {
				glDeleteQueries(query);
				query = 0;
			}
			if (tf != 0) {
				glDeleteTransformFeedbacks(tf);
				tf = 0;
			}
			if (buffer != 0) {
				glDeleteBuffers(buffer);
				buffer = 0;
			}
			if (uniform != 0) {
				glDeleteBuffers(uniform);
				uniform = 0;
			}
		}
	}

	/**
	 * RigidGroupedProofComparator compares the oracle bytes with the feedback records using the
	 * template's quads; a mismatch reports the first differing record, and a match increments
	 * numericMatches and notifies RigidGroupedProof.
	 */
	private static void compare(Capture capture, ByteBuffer actual) {
		Expected oracle = capture.oracle;
		RigidGroupedProofComparator.Result result = RigidGroupedProofComparator.compare(ByteBuffer.wrap(oracle.vertices()),
				oracle.stride(), oracle.actors(), oracle.perActor(), actual, capture.binding.template().quads());
		if (!result.matches()) {
			mismatch(capture, result.record(), result.field(), result.expectedBits(), result.actualBits());
			return;
		}
		captureReceipt(capture, "gpu_fence_signaled_numeric_comparison", Map.of(
				"captureGroup", capture.group, "records", capture.records,
				"stride", oracle.stride(),
				"positionMaxULP", 2,
				"midUVMaxULP", 1,
				"result", "MATCH_PACKED_POSITION_ORDER",
				"decisionOracle", "UNAVAILABLE_FROM_FINALIZED_BYTES",
				"fullFrozenCorpus", "NOT_EXECUTED_BY_LIVE_CAPTURE",
				"fullPixelFinalColorGate", "UNAVAILABLE",
				"normalPaddingByte", "NOT_A_NORMAL_COMPONENT"));
		numericMatches++;
		RigidGroupedProof.numericMatch(capture.binding.token());
	}

	/**
	 * Emits the receipt first, then fails the proof with a reason named after the field.
	 */
	private static void mismatch(Capture capture, int record, String field, int wanted, int got) {
		captureReceipt(capture, "numeric_mismatch", Map.of(
				"captureGroup", capture.group, "record", record, "field", field,
				"expectedBits", wanted, "actualBits", got));
		fail("numeric_mismatch_" + field);
	}

	private static void captureReceipt(Capture capture, String kind, Map<String, Object> values) {
		// Adds the owned token and template key to every capture receipt.
		Map<String, Object> fields = new LinkedHashMap<>(values);
		fields.put("ownedDraw", capture.binding.token());
		fields.put("template", capture.binding.template().resourceKey());
		receipt(kind, fields);
	}

	private static void fail(String reason) {
		RigidGroupedProof.fail(reason);
	}

	/**
	 * kind and session are put last, so they replace same-named values; nothing is emitted once
	 * disarmed.
	 */
	private static void receipt(String kind, Map<String, Object> values) {
		if (sink == null) {
			return;
		}
		Map<String, Object> all = new LinkedHashMap<>(values);
		all.put("kind", kind);
		all.put("session", session);
		sink.accept(all);
	}

	/**
	 * Every Java platform must provide SHA-256, so the checked exception becomes an
	 * AssertionError.
	 */
	private static String hash(String source) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException impossible) {
			throw new AssertionError(impossible);
		}
	}

	private static String hash(byte[] source) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(source));
		} catch (NoSuchAlgorithmException impossible) {
			throw new AssertionError(impossible);
		}
	}

	/**
	 * Per-location expectations, indexed by attribute location 0 to 15, that observeState checks
	 * for size, type and, with the slice offset, through RigidGroupedVertexBinding.matches.
	 */
	private static final int[] ATTR_SIZE = {3, 4, 2, 2, 2, 4, 4, 2, 4, 3, 3, 3, 3, 4, 4, 1};
	private static final int[] ATTR_TYPE = {GL_FLOAT, GL_UNSIGNED_BYTE, GL_FLOAT, GL_SHORT, GL_SHORT,
			GL_BYTE, GL_UNSIGNED_SHORT, GL_FLOAT, GL_BYTE, GL_FLOAT, GL_FLOAT, GL_FLOAT, GL_FLOAT, GL_FLOAT, GL_FLOAT, GL_UNSIGNED_INT};
	private static final int[] ATTR_OFFSET = {0, 12, 16, 24, 28, 32, 36, 44, 52, 56, 68, 80, 92, 104, 120, 136};
}
