/*
 * Simulates player cloth with the Verlet simulation from the net.diebuddies physics library. The
 * profile's vertices, edges and faces become points, sticks and triangles or quads, and an
 * AnimatedGarmentConstraint ties them to the animated pose. Each step runs in two calls: trySubmit
 * fits a baseline, prepares the constraint and starts a simulation update. pollCompleted then
 * checks the simulation's task future, copies the points back into model space and returns a
 * validated ClothFrame with normals. Only one step can be in flight per session, and closing is
 * deferred until no worker or step is pending.
 */
package net.mcreator.bleachcraft.client.render.cloth.physics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.diebuddies.config.ConfigClient;
import net.diebuddies.physics.verlet.VerletPoint;
import net.diebuddies.physics.verlet.VerletQuad;
import net.diebuddies.physics.verlet.VerletSimulation;
import net.diebuddies.physics.verlet.VerletStick;
import net.diebuddies.physics.verlet.VerletTriangle;
import net.mcreator.bleachcraft.client.render.cloth.ClothBackend;
import net.mcreator.bleachcraft.client.render.cloth.ClothBaseline;
import net.mcreator.bleachcraft.client.render.cloth.ClothFrame;
import net.mcreator.bleachcraft.client.render.cloth.ClothPose;
import net.mcreator.bleachcraft.client.render.cloth.ClothProfile;
import net.mcreator.bleachcraft.client.render.cloth.ClothSourceGeometry;

import org.joml.Matrix4d;
import org.joml.Vector2f;
import org.joml.Vector3d;

public final class ProClothBackend implements ClothBackend {
	/**
	 * Passed to the VerletSimulation constructor together with gravity and the starting offset.
	 */
	private static final int ITERATIONS = 24;
	private static final double FRICTION = 0.98;

	@Override public boolean enabled() { return ConfigClient.capePhysics; }

	@Override
	public Session create(ClothProfile profile, ClothPose pose) {
		// Sessions can only be created while the capePhysics client setting is on.
		if (!enabled()) throw new IllegalStateException("Physics Mod player cloth is disabled");
		return new ProSession(profile, pose);
	}

	/**
	 * Owns one simulation for one profile; its vertex indices are also indices into points.
	 */
	private static final class ProSession implements Session {
		private final ClothProfile profile;
		private final ClothBaseline.Prepared prepared;
		private final VerletSimulation simulation;
		private final List<VerletPoint> points;
		private final List<EdgeBinding> edgeBindings = new ArrayList<>();
		private final AnimatedGarmentConstraint binding;
		/**
		 * closing means a close was requested, closed means storage was released, quarantined
		 * means the worker was cancelled and storage is kept, and initialized flips once the
		 * points are seeded from the first valid baseline.
		 */
		private boolean closed, closing, quarantined, initialized;
		/**
		 * pendingStep holds a submitted step until pollCompleted returns its completion; immediate
		 * holds a completion decided inside trySubmit without a worker.
		 */
		private Step pendingStep;
		private ClothFrame pendingBaseline;
		private Completion immediate;
		/**
		 * priorNodes and priorLimits snapshot the binding counters before a step, so the metrics
		 * report only that step's increase.
		 */
		private long preparationNanos, priorNodes, priorLimits;
		private String lastDiagnostic = "awaiting fitted baseline";
		private String submissionFailure;

		private ProSession(ClothProfile profile, ClothPose pose) {
			this.profile = profile;
			prepared = new ClothBaseline.Prepared(profile);
			Matrix4d offset = new Matrix4d(pose.modelToSimulation());
			Vector3d center = offset.getTranslation(new Vector3d());
			// Gravity is -9.81 along y. The simulation's constraints are cleared next, before the
			// binding is added.
			simulation = new VerletSimulation(new Vector3d(0.0, -9.81, 0.0), ITERATIONS, FRICTION, new Vector3d(center));
			simulation.getConstraints().clear();
			points = new ArrayList<>(profile.vertices().size());
			for (ClothProfile.Vertex vertex : profile.vertices()) {
				Vector3d position = AnimatedGarmentConstraint.target(vertex, pose, offset);
				// A vertex with a maxDistance of zero becomes a locked point.
				VerletPoint point = new VerletPoint(position, vertex.maxDistance() == 0.0f, -1);
				simulation.addPoint(point);
				// Only unlocked points get a restriction, at 0.6 of retention; a retention of 0.5
				// gives 0.3.
				if (!point.locked && vertex.retention() > 0.0f) point.setRestriction(vertex.retention() * 0.6);
				points.add(point);
			}
			Set<Long> seen = new HashSet<>();
			for (ClothProfile.Edge edge : profile.edges()) addEdge(edge.a(), edge.b(), seen);
			// Sticks are created with length 0, so their real rest lengths are set here from the
			// starting pose.
			updateRestLengths(pose);
			for (ClothProfile.Face face : profile.faces()) {
				// A face whose c and d indices are equal is a triangle; otherwise it is a quad.
				if (face.c() == face.d()) simulation.addTriangle(new VerletTriangle(points.get(face.a()), points.get(face.b()), points.get(face.c()), uv(face.au(), face.av()), uv(face.bu(), face.bv()), uv(face.cu(), face.cv()), false));
				else simulation.addQuad(new VerletQuad(points.get(face.a()), points.get(face.b()), points.get(face.c()), points.get(face.d()), uv(face.au(), face.av()), uv(face.bu(), face.bv()), uv(face.cu(), face.cv()), uv(face.du(), face.dv()), false));
			}
			binding = new AnimatedGarmentConstraint(profile, points, pose, center);
			simulation.addConstraint(binding);
			simulation.downloadData();
		}

		/**
		 * Keeps an edge's vertex indices next to its stick, so rest lengths can be recomputed for
		 * each pose.
		 */
		private record EdgeBinding(int a, int b, VerletStick stick) {}

		private void addEdge(int a, int b, Set<Long> seen) {
			// The smaller index goes in the high half and the larger in the low 32 bits, so (3,7)
			// and (7,3) share one key and create only one stick.
			long key = ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xffff_ffffL);
			if (!seen.add(key)) return;
			VerletStick stick = new VerletStick(points.get(a), points.get(b), 0.0);
			simulation.addStick(stick);
			edgeBindings.add(new EdgeBinding(a, b, stick));
		}

		/**
		 * Recomputes stick rest lengths from the profile's source edges: edges whose ends share a binding
		 * use that binding's transform, edges across bindings use the root model-to-simulation transform.
		 */
		private void updateRestLengths(ClothPose pose) {
			Matrix4d offset = new Matrix4d(pose.modelToSimulation());
			Map<ClothProfile.Binding, Matrix4d> bindings = new HashMap<>();
			// Each binding's transform is the root model-to-simulation matrix multiplied by that
			// binding's delta.
			pose.bindingDeltas(profile).forEach((binding, delta) -> bindings.put(binding, new Matrix4d(offset).mul(new Matrix4d(delta))));
			Vector3d delta = new Vector3d();
			for (EdgeBinding edge : edgeBindings) {
				ClothProfile.Vertex source = profile.vertices().get(edge.a);
				ClothProfile.Vertex target = profile.vertices().get(edge.b);
				Matrix4d transform = source.binding().equals(target.binding()) ? bindings.get(source.binding()) : offset;
				delta.set(source.x() - target.x(), source.y() - target.y(), source.z() - target.z());
				// transformDirection ignores translation, so only rotation and scale change the
				// length; source (0,1,0) and target (0,0,0) under a uniform scale of 2 give 2.
				double length = transform.transformDirection(delta).length();
				edge.stick.length = length;
				edge.stick.halfLength = length * 0.5;
			}
		}

		@Override
		public boolean trySubmit(Step step) {
			// Returning false means the step was not taken; the caller has to poll the current
			// step first.
			if (closed || closing || pendingStep != null || simulation.task != null) return false;
			pendingStep = step;
			pendingBaseline = null;
			submissionFailure = null;
			long start = System.nanoTime();
			try {
				ClothPose pose = step.pose();
				ClothBaseline.Result fitted = prepared.evaluate(pose);
				// An unfitted baseline never reaches the simulation. Its completion is queued as
				// immediate with a status derived from the diagnostic and metrics that hold only
				// the preparation time.
				if (!fitted.valid()) {
					preparationNanos = Math.max(0L, System.nanoTime() - start);
					immediate = new Completion(step, null, rejectionStatus(fitted.diagnostic()), "baseline: " + fitted.diagnostic(), new WorkMetrics(0L, preparationNanos, 0L, 0L, 0L));
					return true;
				}
				float[] baseline = fitted.positions();
				// The baseline holds three floats per vertex in model space; its normals array is
				// zero-filled.
				pendingBaseline = new ClothFrame(baseline, new float[baseline.length]);
				Matrix4d modelToSimulation = new Matrix4d(pose.modelToSimulation());
				Vector3d origin = modelToSimulation.getTranslation(new Vector3d());
				simulation.setOffset(origin, true);
				// On the first valid baseline, position and prevPosition are set to the same
				// value, so the points start with no Verlet velocity. Positions are stored
				// relative to the origin passed to setOffset.
				if (!initialized) {
					Vector3d position = new Vector3d();
					for (int index = 0; index < points.size(); index++) {
						int offset = index * 3;
						modelToSimulation.transformPosition(position.set(baseline[offset], baseline[offset + 1], baseline[offset + 2]));
						position.sub(origin);
						points.get(index).position.set(position);
						points.get(index).prevPosition.set(position);
					}
					binding.seedBaseline(pose, baseline);
					initialized = true;
				}
				binding.prepare(pose, origin, baseline);
				// Rest lengths are refreshed on every step because binding deltas change with the
				// pose.
				updateRestLengths(pose);
				priorNodes = binding.contactNodes();
				priorLimits = binding.contactBudgetExhaustions();
				simulation.active = true;
				simulation.update(null, step.dt());
				preparationNanos = Math.max(0L, System.nanoTime() - start);
				return true;
			} catch (RuntimeException | LinkageError exception) {
				preparationNanos = Math.max(0L, System.nanoTime() - start);
				submissionFailure = exception.getClass().getSimpleName();
				if (simulation.task == null) immediate = new Completion(step, null, Status.FAULT, submissionFailure, new WorkMetrics(0L, preparationNanos, 0L, 0L, 0L));
				return true;
			}
		}

		@Override
		public Completion pollCompleted() {
			// Completions decided at submission are drained first, and a deferred close finishes
			// here.
			if (immediate != null) {
				Completion result = immediate;
				immediate = null;
				pendingStep = null;
				pendingBaseline = null;
				lastDiagnostic = result.diagnostic();
				if (closing) releaseStorage();
				return result;
			}
			// A quarantined session never produces another completion.
			if (pendingStep == null || quarantined) return null;
			Future<?> task = simulation.task;
			if (task == null) return fail("Physics Mod did not publish its worker", false);
			if (!task.isDone()) return null;
			if (task.isCancelled()) return fail("Physics Mod worker was externally cancelled", true);
			try {
				task.get();
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
				return null;
			} catch (CancellationException exception) {
				return fail("Physics Mod worker was externally cancelled", true);
			} catch (ExecutionException exception) {
				// The task is cleared before fail, because releaseStorage does nothing while a
				// task is set.
				simulation.task = null;
				return fail("Physics Mod worker failed: " + exception.getCause().getClass().getSimpleName(), false);
			}
			// Clearing the task lets trySubmit accept the next step.
			simulation.task = null;
			Step completed = pendingStep;
			pendingStep = null;
			long start = System.nanoTime();
			try {
				// A frame is produced only when submission raised nothing and the binding reports
				// ready; an exception raised while submitting this step turns this completion into
				// a FAULT even though the worker finished.
				ClothFrame output = submissionFailure == null && binding.ready() ? copyFrame(completed.pose()) : null;
				lastDiagnostic = submissionFailure != null ? submissionFailure : binding.diagnostic();
				if (output != null) {
					// validate returns an empty string when the frame passes; any other text
					// replaces the diagnostic and drops the frame.
					String source = ClothSourceGeometry.validate(profile, completed.pose(), output, pendingBaseline);
					if (!source.isEmpty()) { output = null; lastDiagnostic = source; }
				}
				// FAULT takes precedence, then a rejection status when there is no frame, else
				// ACCEPTED. The middle timing covers only this poll's copy and validation, and the
				// baseline is attached only to an accepted frame.
				return new Completion(completed, output, submissionFailure != null ? Status.FAULT : output == null ? rejectionStatus(lastDiagnostic) : Status.ACCEPTED, lastDiagnostic, new WorkMetrics(binding.solverNanos(), preparationNanos, Math.max(0L, System.nanoTime() - start), Math.max(0L, binding.contactNodes() - priorNodes), Math.max(0L, binding.contactBudgetExhaustions() - priorLimits)), output == null ? null : pendingBaseline);
			} finally {
				pendingBaseline = null;
				// A close requested while the step ran is completed here.
				if (closing) releaseStorage();
			}
		}

		private ClothFrame copyFrame(ClothPose pose) {
			// downloadData refreshes bufferPosition. Adding the offset back and applying the
			// inverse model-to-simulation matrix undoes the mapping done in trySubmit.
			simulation.downloadData();
			Matrix4d inverse = new Matrix4d(pose.modelToSimulation()).invert();
			Vector3d offset = simulation.getOffset();
			float[] positions = new float[points.size() * 3];
			Vector3d position = new Vector3d();
			for (int index = 0; index < points.size(); index++) {
				position.set(points.get(index).bufferPosition).add(offset);
				inverse.transformPosition(position);
				put(positions, index, position);
			}
			return new ClothFrame(positions, calculateRenderNormals(positions, profile.faces()));
		}

		@Override public String diagnostic() { return lastDiagnostic; }
		@Override public long contactNodes() { return binding.contactNodes(); }
		@Override public long contactBudgetExhaustions() { return binding.contactBudgetExhaustions(); }
		/**
		 * Release is deferred while a worker runs or a step is pending; pollCompleted or fail
		 * performs it later.
		 */
		@Override public void requestClose() { closing = true; if (simulation.task == null && pendingStep == null) releaseStorage(); }
		@Override public void close() { requestClose(); }
		@Override public boolean isClosed() { return closed; }
		@Override public boolean isQuarantined() { return quarantined; }

		private void releaseStorage() {
			// A repeat call does nothing, and storage is kept while quarantined or while a task is
			// still set.
			if (closed || quarantined || simulation.task != null) return;
			closed = true;
			simulation.destroyed = true;
			simulation.active = false;
			simulation.getConstraints().clear();
			simulation.getSticks().clear();
			simulation.getQuads().clear();
			simulation.getTriangles().clear();
			simulation.getLines().clear();
			simulation.getPoints().clear();
			points.clear();
			edgeBindings.clear();
			pendingBaseline = null;
		}

		/**
		 * Setting closing blocks further submissions; only the non-quarantine path releases
		 * storage right away.
		 */
		private Completion fail(String diagnostic, boolean quarantine) {
			Completion result = new Completion(pendingStep, null, Status.FAULT, diagnostic, WorkMetrics.ZERO);
			pendingStep = null;
			pendingBaseline = null;
			closing = true;
			quarantined = quarantine;
			lastDiagnostic = diagnostic;
			if (!quarantine) releaseStorage();
			return result;
		}

		/**
		 * Matching is by substring and the contact test runs first, so "contact fit" maps to
		 * REJECTED_CONTACT, "tension exceeded" to REJECTED_FIT, and anything else to
		 * REJECTED_GEOMETRY.
		 */
		private static Status rejectionStatus(String diagnostic) {
			if (diagnostic.contains("contact") || diagnostic.contains("intersects")) return Status.REJECTED_CONTACT;
			if (diagnostic.contains("fit") || diagnostic.contains("strain") || diagnostic.contains("tension") || diagnostic.contains("allowance")) return Status.REJECTED_FIT;
			return Status.REJECTED_GEOMETRY;
		}
	}

	private static Vector2f uv(float u, float v) { return new Vector2f(u, v); }

	private static void put(float[] values, int index, Vector3d vector) {
		int offset = index * 3;
		values[offset] = (float) vector.x;
		values[offset + 1] = (float) vector.y;
		values[offset + 2] = (float) vector.z;
	}

	/**
	 * Face normals are summed without normalizing, so larger triangles weigh more. A quad adds the
	 * triangles (a,b,c) and (a,c,d), and a sum shorter than 1e-8 falls back to +Z.
	 */
	private static float[] calculateRenderNormals(float[] positions, List<ClothProfile.Face> faces) {
		float[] normals = new float[positions.length];
		Vector3d a = new Vector3d(), b = new Vector3d(), c = new Vector3d();
		for (ClothProfile.Face face : faces) {
			addTriangleNormal(positions, normals, face.a(), face.b(), face.c(), a, b, c);
			if (face.c() != face.d()) addTriangleNormal(positions, normals, face.a(), face.c(), face.d(), a, b, c);
		}
		for (int index = 0; index < normals.length; index += 3) {
			b.set(normals[index], normals[index + 1], normals[index + 2]);
			if (b.lengthSquared() < 1.0e-16) b.set(0.0, 0.0, 1.0); else b.normalize();
			// put multiplies its index by 3, so the float offset is divided by 3 first.
			put(normals, index / 3, b);
		}
		return normals;
	}

	private static void addTriangleNormal(float[] positions, float[] normals, int ai, int bi, int ci, Vector3d a, Vector3d b, Vector3d c) {
		int a3 = ai * 3, b3 = bi * 3, c3 = ci * 3;
		a.set(positions[b3] - positions[a3], positions[b3 + 1] - positions[a3 + 1], positions[b3 + 2] - positions[a3 + 2]);
		b.set(positions[c3] - positions[a3], positions[c3 + 1] - positions[a3 + 1], positions[c3 + 2] - positions[a3 + 2]);
		// c becomes (b−a)×(c−a), so the vertex winding sets the direction, and the same vector is
		// added to all three corners.
		a.cross(b, c);
		addNormal(normals, a3, c);
		addNormal(normals, b3, c);
		addNormal(normals, c3, c);
	}

	private static void addNormal(float[] normals, int offset, Vector3d normal) {
		normals[offset] += (float) normal.x;
		normals[offset + 1] += (float) normal.y;
		normals[offset + 2] += (float) normal.z;
	}
}
