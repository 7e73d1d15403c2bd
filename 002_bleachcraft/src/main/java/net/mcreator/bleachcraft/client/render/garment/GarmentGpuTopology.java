/*
 * Holds an immutable garment mesh of deformation samples and of the vertices bound to them, and
 * replays that mesh into a VertexConsumer on the CPU. A Builder collects samples and vertices
 * under fixed capacities, and finish snapshots them. emitCpu works out each sample's offset and
 * rotation once for each run of vertices that share it, taking them from fallback values, recorded
 * occurrences or live deformation, then applies the pose and normal matrices. Captured bundles a
 * topology with those values and matrices so that it can be emitted again later without a live
 * skin.
 */
package net.mcreator.bleachcraft.client.render.garment;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.mcreator.bleachcraft.client.render.player.HairPhysics;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Garment topology of samples and vertices, replayed by the CPU emitter. */
public final class GarmentGpuTopology {
	/**
	 * Immutable copy of a vector, so later changes to the caller's Vector3f do not reach the
	 * topology.
	 */
	public record Point(float x, float y, float z) {
		public Point(Vector3f value) { this(value.x(), value.y(), value.z()); }
		public Vector3f into(Vector3f destination) { return destination.set(x, y, z); }
	}

	/** Whole-cube samples move their vertices rigidly around the sample point. */
	public record Sample(Point point, boolean wholeCube) {}

	/** Negative sample means unsimulated: position and normal are only pose-transformed. */
	public record Vertex(Point point, Point normal, float u, float v, int sample) {}

	public static final class CapacityExceededException extends RuntimeException {
		public CapacityExceededException() { super("Garment topology capacity exceeded"); }
	}

	/**
	 * Samples and vertices are added in emission order; the index returned by sample is what
	 * vertex expects as its sample argument.
	 */
	public static final class Builder {
		private final int maxVertices, maxSamples;
		private final List<Sample> samples = new ArrayList<>();
		private final List<Vertex> vertices = new ArrayList<>();
		public Builder(int maxVertices, int maxSamples) {
			if (maxVertices < 0 || maxSamples < 0) throw new IllegalArgumentException("Negative topology capacity");
			this.maxVertices = maxVertices; this.maxSamples = maxSamples;
		}
		public int sample(Vector3f point, boolean wholeCube) {
			// A full builder throws instead of growing; with a capacity of zero the first add
			// already throws.
			if (samples.size() == maxSamples) throw new CapacityExceededException();
			samples.add(new Sample(new Point(point), wholeCube));
			return samples.size() - 1;
		}
		public void vertex(Vector3f point, Vector3f normal, float u, float v, int sample) {
			if (vertices.size() == maxVertices) throw new CapacityExceededException();
			vertices.add(new Vertex(new Point(point), new Point(normal), u, v, sample));
		}
		/**
		 * The lists are copied, so adding to the builder afterwards does not change the returned
		 * topology.
		 */
		public GarmentGpuTopology finish(boolean emitted) { return new GarmentGpuTopology(samples, vertices, emitted); }
	}

	private final List<Sample> samples;
	private final List<Vertex> vertices;
	private final boolean emitted;

	private GarmentGpuTopology(List<Sample> samples, List<Vertex> vertices, boolean emitted) {
		this.samples = List.copyOf(samples);
		this.vertices = List.copyOf(vertices);
		this.emitted = emitted;
	}

	public List<Sample> samples() { return samples; }
	public List<Vertex> vertices() { return vertices; }

	public boolean emitted() { return emitted; }

	/** Emits the topology on the CPU, deforming samples with the given skin. */
	public void emitCpu(HairPhysics.Deformer skin, Matrix4fc pose, Matrix3fc normalMatrix,
			VertexConsumer consumer, int colour, int overlay, int light) {
		emitCpu(skin.prepareEmission(), List.of(), List.of(), pose, normalMatrix, consumer, colour,
				overlay, light);
	}

	/**
	 * Only one of the three sources is read for each sample: a non-empty fallback must cover every
	 * sample, and emission is used only for indices past the end of recorded.
	 */
	private void emitCpu(HairPhysics.Emission emission, List<GarmentGpuSkinLease.Occurrence> recorded,
			List<GarmentGpuSkinLease.Value> fallback, Matrix4fc pose, Matrix3fc normalMatrix,
			VertexConsumer consumer, int colour, int overlay, int light) {
		// Scratch vectors are reused across vertices, so moved and turn still hold the last
		// simulated sample's values after an unsimulated vertex.
		Vector3f point = new Vector3f(), moved = new Vector3f(), normal = new Vector3f(), centre = new Vector3f();
		// Whole-cube samples start from an identity rotation, while sliced samples reuse
		// slicedTurn as the source last left it.
		Quaternionf slicedTurn = new Quaternionf(), wholeTurn = new Quaternionf(), turn = slicedTurn;
		int previousSample = -1;
		for (Vertex vertex : vertices) {
			if (vertex.sample >= 0) {
				Sample sample = samples.get(vertex.sample);
				// The values are fetched again only when the sample changes from one vertex to the
				// next, so a sample whose vertices are not consecutive is fetched once per run.
				if (previousSample != vertex.sample) {
					sample.point.into(centre);
					turn = sample.wholeCube ? wholeTurn.identity() : slicedTurn;
					// Fallback values win, then recorded occurrences, then live deformation.
					if (!fallback.isEmpty()) fallback.get(vertex.sample).write(moved, turn);
					else if (vertex.sample < recorded.size())
						recorded.get(vertex.sample).materialize().write(moved, turn);
					else emission.deform(centre, turn, moved);
					previousSample = vertex.sample;
				}
				// Rigid move about the centre: with centre (0,1,0), vertex (0,2,0), identity turn
				// and moved (0,1.5,0), the result is (0,2.5,0); a sliced vertex collapses onto
				// moved.
				if (sample.wholeCube) vertex.point.into(point).sub(centre).rotate(turn).add(moved);
				else point.set(moved);
				vertex.normal.into(normal).rotate(turn);
			} else {
				vertex.point.into(point); vertex.normal.into(normal);
			}
			// Pose and normal matrices are applied after deformation, so sample values stay in the
			// garment's local space.
			pose.transformPosition(point); normalMatrix.transform(normal);
			consumer.addVertex(point.x, point.y, point.z, colour, vertex.u, vertex.v, overlay, light,
					normal.x, normal.y, normal.z);
		}
	}

	/** Captured topology with its sample values, pose and vertex attributes. */
	public static final class Captured {
		private final GarmentGpuTopology topology;
		private final List<GarmentGpuSkinLease.Occurrence> recorded;
		private final List<GarmentGpuSkinLease.Value> fallback;
		private final Matrix4f pose; private final Matrix3f normal;
		private final int colour, overlay, light;
		public Captured(GarmentGpuTopology topology, List<GarmentGpuSkinLease.Occurrence> recorded,
				List<GarmentGpuSkinLease.Value> fallback, Matrix4fc pose,
				Matrix3fc normal, int colour, int overlay, int light) {
			// Either recorded covers every sample or a full fallback is given, so emitCpu never
			// reaches the null emission passed by the methods below.
			if (recorded.size() > topology.samples.size()) throw new IllegalArgumentException("Too many occurrences");
			if (!fallback.isEmpty() && fallback.size() != topology.samples.size())
				throw new IllegalArgumentException("Incomplete CPU fallback");
			if (recorded.size() != topology.samples.size() && fallback.isEmpty())
				throw new IllegalArgumentException("Missing CPU fallback");
			this.topology = topology;
			this.recorded = List.copyOf(recorded);
			this.fallback = List.copyOf(fallback);
			// The matrices are copied so that later changes to the caller's pose do not alter a
			// capture.
			this.pose = new Matrix4f(pose);
			this.normal = new Matrix3f(normal); this.colour = colour; this.overlay = overlay; this.light = light;
		}

		public GarmentGpuTopology topology() { return topology; }
		public List<GarmentGpuSkinLease.Occurrence> occurrences() { return recorded; }
		/**
		 * True when recorded occurrences exist for every sample, so the fallback is not needed.
		 */
		public boolean complete() { return recorded.size() == topology.samples.size(); }
		public Matrix4f poseInto(Matrix4f destination) { return destination.set(pose); }
		public Matrix3f normalInto(Matrix3f destination) { return destination.set(normal); }
		public int colour() { return colour; }
		public int overlay() { return overlay; }
		public int light() { return light; }

		/** Emits on the CPU from the captured values. */
		public void emitCpu(VertexConsumer consumer) {
			// Any non-empty fallback takes priority over recorded occurrences for every sample.
			topology.emitCpu(null, recorded, fallback, pose, normal, consumer, colour, overlay, light);
		}

		/** Emits on the CPU from one non-null value per sample. */
		public void emitOracle(VertexConsumer consumer, List<GarmentGpuSkinLease.Value> sampleValues) {
			// Every sample needs a non-null value, since these values are passed as the fallback
			// and read once for each sample.
			if (sampleValues.size() != topology.samples.size() || sampleValues.stream().anyMatch(Objects::isNull))
				throw new IllegalArgumentException("Incomplete detached garment oracle Values");
			topology.emitCpu(null, List.of(), sampleValues, pose, normal, consumer, colour, overlay, light);
		}
	}
}
