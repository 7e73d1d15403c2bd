/*
 * Holds an immutable cloth mesh and checks all of it in its constructors, so any instance that
 * exists has passed every check. The mesh has vertices bound to bones, faces that are quads or
 * triangles with UVs, and edges. An optional SimulationData attaches a coarser solver mesh, and
 * each render vertex is embedded by barycentric weights in one coarse triangle. Optional exact
 * supports give the same weights as integers over 2^24, and validateRenderParents cross-checks
 * them against the embeddings, rebuilds rest positions bit for bit, and confirms each rendered
 * triangle stays inside one parent with the same orientation. The accessors fall back to this
 * profile or to empty lists when there is no coarse mesh.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.List;
import java.util.Objects;

public record ClothProfile(
	String id,
	List<Vertex> vertices,
	List<Face> faces,
	List<Edge> edges,
	float collisionMargin,
	SimulationData simulation
) {
	/** Denominator for exact dyadic blend support weights. */
	public static final int SUPPORT_DENOMINATOR = 1 << 24;

	/**
	 * Builds a profile with no coarse simulation mesh.
	 */
	public ClothProfile(String id, List<Vertex> vertices, List<Face> faces, List<Edge> edges, float collisionMargin) {
		this(id, vertices, faces, edges, collisionMargin, null);
	}

	/**
	 * The lists are copied before validation, so the checks run on the copies that are stored.
	 * List.copyOf also throws NullPointerException for a null list or a null element.
	 */
	public ClothProfile {
		Objects.requireNonNull(id);
		vertices = List.copyOf(vertices);
		faces = List.copyOf(faces);
		edges = List.copyOf(edges);
		// Edges may be empty, but vertices and faces may not, and the collision margin must be
		// finite and not negative.
		if (vertices.isEmpty() || faces.isEmpty() || !Float.isFinite(collisionMargin) || collisionMargin < 0F)
			throw new IllegalArgumentException("Empty or invalid cloth profile: " + id);
		// Retention and secondaryWeight must lie in [0, 1]. A secondary bone is needed only when
		// its weight is positive, so the short Vertex constructor's blank bone with weight 0
		// passes.
		for (Vertex vertex : vertices)
			if (!Float.isFinite(vertex.x) || !Float.isFinite(vertex.y) || !Float.isFinite(vertex.z)
					|| !Float.isFinite(vertex.retention) || vertex.retention < 0F
					|| vertex.retention > 1F || !Float.isFinite(vertex.maxDistance) || vertex.maxDistance < 0F
					|| vertex.bone == null || vertex.bone.isBlank()
					|| !Float.isFinite(vertex.secondaryWeight) || vertex.secondaryWeight < 0F
					|| vertex.secondaryWeight > 1F
					|| (vertex.secondaryWeight > 0F && (vertex.secondaryBone == null || vertex.secondaryBone.isBlank())))
				throw new IllegalArgumentException("Invalid cloth vertex: " + id);
		// All four corner indices must be in range, and a, b and c must be distinct. d may equal
		// c, which marks a triangle. Every UV coordinate must lie in [0, 1].
		for (Face face : faces) {
			checkIndex(face.a, vertices.size(), id);
			checkIndex(face.b, vertices.size(), id);
			checkIndex(face.c, vertices.size(), id);
			checkIndex(face.d, vertices.size(), id);
			if (face.a == face.b || face.b == face.c || face.c == face.a || face.anchor == null)
				throw new IllegalArgumentException("Degenerate cloth face: " + id);
			for (float coordinate : new float[] { face.au, face.av, face.bu, face.bv,
					face.cu, face.cv, face.du, face.dv }) {
				if (!Float.isFinite(coordinate) || coordinate < 0F || coordinate > 1F)
					throw new IllegalArgumentException("Invalid cloth UV: " + id);
			}
		}
		for (Edge edge : edges) {
			checkIndex(edge.a, vertices.size(), id);
			checkIndex(edge.b, vertices.size(), id);
			if (edge.a == edge.b) throw new IllegalArgumentException("Degenerate cloth edge: " + id);
		}
		// There must be one embedding per render vertex. The SimulationData constructor already
		// made facePanels the same size as the coarse faces, so once the face index is in range
		// the panel lookup cannot fail.
		if (simulation != null) {
			if (simulation.embeddings.size() != vertices.size())
				throw new IllegalArgumentException("Incomplete cloth embedding: " + id);
			for (Embedding embedding : simulation.embeddings) {
				checkIndex(embedding.face, simulation.profile.faces.size(), id);
				if (!embedding.panel.equals(simulation.facePanels.get(embedding.face)))
					throw new IllegalArgumentException("Cloth embedding crosses panel: " + id);
			}
			// Runs after the embedding checks because it reads embeddings by render-vertex index.
			validateRenderParents(vertices, faces, simulation);
		}
	}

	/** Coarse solver topology. */
	public ClothProfile simulationProfile() {
		// With no coarse mesh, the solver works directly on this render topology.
		return simulation == null ? this : simulation.profile;
	}

	public boolean hasSimulationMesh() {
		return simulation != null;
	}

	/**
	 * These accessors return empty lists rather than null when there is no simulation mesh.
	 */
	public List<Embedding> embeddings() {
		return simulation == null ? List.of() : simulation.embeddings;
	}

	public List<String> simulationFacePanels() {
		return simulation == null ? List.of() : simulation.facePanels;
	}

	public List<Integer> renderParentFaces() {
		return simulation == null ? List.of() : simulation.renderParentFaces;
	}

	public List<RenderSupport> renderSupports() {
		return simulation == null ? List.of() : simulation.renderSupports;
	}

	/** Exact coarse triangle embedding for every render vertex. */
	public record SimulationData(
		ClothProfile profile,
		List<String> facePanels,
		List<Embedding> embeddings,
		List<Integer> renderParentFaces,
		List<RenderSupport> renderSupports
	) {
		public SimulationData(ClothProfile profile, List<String> facePanels, List<Embedding> embeddings) {
			this(profile, facePanels, embeddings, List.of(), List.of());
		}

		/**
		 * The coarse profile may not carry its own simulation mesh, so there is no nesting. It is
		 * capped at 512 vertices, needs one nonblank panel per face, and every face must be a
		 * triangle (c == d).
		 */
		public SimulationData {
			Objects.requireNonNull(profile);
			facePanels = List.copyOf(facePanels);
			embeddings = List.copyOf(embeddings);
			renderParentFaces = List.copyOf(renderParentFaces);
			renderSupports = List.copyOf(renderSupports);
			if (profile.hasSimulationMesh() || profile.vertices.size() > 512
					|| facePanels.size() != profile.faces.size()
					|| facePanels.stream().anyMatch(panel -> panel == null || panel.isBlank())
					|| profile.faces.stream().anyMatch(face -> face.c != face.d))
				throw new IllegalArgumentException("Invalid cloth simulation domain");
			// Rejects near-degenerate coarse triangles by the squared length of the cross product.
			// For example, corners (0,0,0), (1e-5,0,0) and (0,1e-5,0) give a normal z of 1e-10,
			// squared 1e-20, which is at or below 1e-18 and is rejected.
			for (Face face : profile.faces) {
				Vertex a = profile.vertices.get(face.a), b = profile.vertices.get(face.b), c = profile.vertices.get(face.c);
				double ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z;
				double vx = c.x - a.x, vy = c.y - a.y, vz = c.z - a.z;
				double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
				if (nx * nx + ny * ny + nz * nz <= 1.0e-18D)
					throw new IllegalArgumentException("Degenerate cloth embedding frame");
			}
		}
	}

	/** One exact source weight. */
	public record SupportWeight(int vertex, int weight) {
		/**
		 * Zero weights are not allowed, so a support lists only vertices that actually contribute.
		 */
		public SupportWeight {
			if (vertex < 0 || weight <= 0 || weight > SUPPORT_DENOMINATOR)
				throw new IllegalArgumentException("Invalid exact cloth support weight");
		}
	}

	/** Exact barycentric support for a render vertex: at most three source vertices. */
	public record RenderSupport(List<SupportWeight> weights) {
		/**
		 * An empty list means the vertex has no exact support. Otherwise it holds at most three
		 * vertices in strictly increasing order whose weights sum to exactly 2^24. For example,
		 * 8388608 + 4194304 + 4194304 stands for 0.5, 0.25 and 0.25.
		 */
		public RenderSupport {
			weights = List.copyOf(weights);
			if (weights.size() > 3) throw new IllegalArgumentException("Cloth support spans more than one triangle");
			long total = 0L;
			int previous = -1;
			for (SupportWeight weight : weights) {
				if (weight.vertex() <= previous)
					throw new IllegalArgumentException("Unsorted or duplicated cloth support");
				previous = weight.vertex();
				total += weight.weight();
			}
			if (!weights.isEmpty() && total != SUPPORT_DENOMINATOR)
				throw new IllegalArgumentException("Cloth support weights do not sum exactly to one");
		}

		/**
		 * Returns 0 for any vertex not listed, which validateParentTriangle uses as that vertex's
		 * lattice coordinate.
		 */
		public int weight(int vertex) {
			for (SupportWeight weight : weights) if (weight.vertex() == vertex) return weight.weight();
			return 0;
		}

		/**
		 * Sums weight / 2^24 times one component of the packed xyz array, where offset 0, 1 or 2
		 * picks x, y or z. The sum is done in double and rounded to float once. Two weights of
		 * 2^23 on x values 1 and 2 give 1.5.
		 */
		float coordinate(float[] coarsePositions, int offset) {
			double value = 0.0D;
			for (SupportWeight weight : weights)
				value += (weight.weight() / (double)SUPPORT_DENOMINATOR)
						* coarsePositions[weight.vertex() * 3 + offset];
			return (float)value;
		}
	}

	private static void validateRenderParents(List<Vertex> renderVertices, List<Face> renderFaces,
			SimulationData source) {
		// With both lists empty there is no exact metadata to check. If either is given, both must
		// be complete.
		if (source.renderParentFaces.isEmpty() && source.renderSupports.isEmpty()) return;
		if (source.renderParentFaces.size() != renderFaces.size()
				|| source.renderSupports.size() != renderVertices.size())
			throw new IllegalArgumentException("Incomplete cloth parent/support metadata");
		// Packs the coarse rest positions as xyz triples, the layout RenderSupport.coordinate
		// reads.
		float[] restSources = new float[source.profile.vertices.size() * 3];
		for (int index = 0; index < source.profile.vertices.size(); index++) {
			Vertex vertex = source.profile.vertices.get(index);
			restSources[index * 3] = vertex.x;
			restSources[index * 3 + 1] = vertex.y;
			restSources[index * 3 + 2] = vertex.z;
		}
		for (int index = 0; index < renderVertices.size(); index++) {
			RenderSupport support = source.renderSupports.get(index);
			// A vertex with empty support is skipped here, but validateParentTriangle rejects it
			// as a corner of a face that has a parent.
			if (support.weights.isEmpty()) continue;
			Embedding embedding = source.embeddings.get(index);
			Face face = source.profile.faces.get(embedding.face);
			// An exact support only reproduces the barycentric point, so any detail offset would
			// move the rest vertex away from it.
			if (embedding.tangentOffset != 0F || embedding.bitangentOffset != 0F || embedding.normalOffset != 0F)
				throw new IllegalArgumentException("Exact cloth support has nonzero detail offsets");
			for (SupportWeight weight : support.weights) {
				checkIndex(weight.vertex, source.profile.vertices.size(), "cloth support");
				if (weight.vertex != face.a && weight.vertex != face.b && weight.vertex != face.c)
					throw new IllegalArgumentException("Cloth support differs from embedding parent");
			}
			// Every integer up to 2^24 is exact in float and 2^24 is a power of two, so support /
			// 2^24 is exact and strict equality is meaningful.
			if (embedding.aWeight != support.weight(face.a) / (float)SUPPORT_DENOMINATOR
					|| embedding.bWeight != support.weight(face.b) / (float)SUPPORT_DENOMINATOR
					|| embedding.cWeight != support.weight(face.c) / (float)SUPPORT_DENOMINATOR)
				throw new IllegalArgumentException("Cloth support differs from embedding weights");
			Vertex vertex = renderVertices.get(index);
			// Compares raw bits, so even rounding differences, or 0.0 against -0.0, are rejected.
			if (java.lang.Float.floatToIntBits(vertex.x) != java.lang.Float.floatToIntBits(
					support.coordinate(restSources, 0))
					|| java.lang.Float.floatToIntBits(vertex.y) != java.lang.Float.floatToIntBits(
							support.coordinate(restSources, 1))
					|| java.lang.Float.floatToIntBits(vertex.z) != java.lang.Float.floatToIntBits(
							support.coordinate(restSources, 2)))
				throw new IllegalArgumentException("Cloth rest vertex differs from exact parent support");
		}
		for (int index = 0; index < renderFaces.size(); index++) {
			int parent = source.renderParentFaces.get(index);
			// A parent of -1 marks a render face with no coarse parent.
			if (parent == -1) continue;
			checkIndex(parent, source.profile.faces.size(), "cloth render parent");
			Face face = renderFaces.get(index);
			validateParentTriangle(source, renderVertices, parent, face.a, face.b, face.c);
			// A quad is checked as the two triangles (a,b,c) and (a,c,d).
			if (face.c != face.d) validateParentTriangle(source, renderVertices, parent, face.a, face.c, face.d);
		}
	}

	private static void validateParentTriangle(SimulationData source, List<Vertex> renderVertices,
			int parentIndex, int a, int b, int c) {
		// Each corner's weights on parent.b and parent.c act as 2D lattice coordinates, and
		// parent.a's weight is implied. The cross product below is twice the signed area in that
		// lattice, and it is zero for collinear or repeated corners.
		Face parent = source.profile.faces.get(parentIndex);
		long[] bSupport = new long[3], cSupport = new long[3];
		int slot = 0;
		for (int vertex : new int[] {a, b, c}) {
			RenderSupport support = source.renderSupports.get(vertex);
			if (support.weights.isEmpty())
				throw new IllegalArgumentException("Certified cloth triangle has a legacy corner");
			for (SupportWeight weight : support.weights)
				if (weight.vertex != parent.a && weight.vertex != parent.b && weight.vertex != parent.c)
					throw new IllegalArgumentException("Rendered cloth triangle spans multiple parents");
			bSupport[slot] = support.weight(parent.b);
			cSupport[slot] = support.weight(parent.c);
			slot++;
		}
		// With the corners at the parent's own a, b and c, the coordinates are (0,0), (2^24,0) and
		// (0,2^24), which gives 2^48. Products reach at most 2^48, so long cannot overflow.
		long signedLatticeArea = (bSupport[1] - bSupport[0]) * (cSupport[2] - cSupport[0])
				- (cSupport[1] - cSupport[0]) * (bSupport[2] - bSupport[0]);
		if (signedLatticeArea == 0L)
			throw new IllegalArgumentException("Degenerate cloth parent subdivision");
		double[] child = normal(renderVertices.get(a), renderVertices.get(b), renderVertices.get(c));
		double[] reference = normal(source.profile.vertices.get(parent.a),
				source.profile.vertices.get(parent.b), source.profile.vertices.get(parent.c));
		double childLengthSquared = 0.0D, dot = 0.0D;
		for (int component = 0; component < 3; component++) {
			childLengthSquared += child[component] * child[component];
			dot += child[component] * reference[component];
		}
		// The float child normal must be nonzero and finite, and its dot product with the parent
		// normal must have the same sign as the lattice area. This ensures float rounding has not
		// flattened or flipped the subdivided triangle.
		if (!Double.isFinite(childLengthSquared) || childLengthSquared <= 1.0e-24D
				|| !Double.isFinite(dot) || java.lang.Math.signum(dot) != java.lang.Math.signum(signedLatticeArea))
			throw new IllegalArgumentException("Float cloth subdivision is degenerate or inverted");
	}

	/**
	 * Returns the unnormalized cross product (b-a) x (c-a), widened to double before subtracting.
	 */
	private static double[] normal(Vertex a, Vertex b, Vertex c) {
		double ux = (double)b.x - a.x, uy = (double)b.y - a.y, uz = (double)b.z - a.z;
		double vx = (double)c.x - a.x, vy = (double)c.y - a.y, vz = (double)c.z - a.z;
		return new double[] { uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx };
	}

	public record Vertex(
		float x,
		float y,
		float z,
		String bone,
		float retention,
		float maxDistance,
		String secondaryBone,
		float secondaryWeight
	) {
		/**
		 * Builds a vertex with no secondary bone, a blank name and weight 0.
		 */
		public Vertex(float x, float y, float z, String bone, float retention, float maxDistance) {
			this(x, y, z, bone, retention, maxDistance, "", 0F);
		}

		public Binding binding() {
			return new Binding(bone, secondaryBone, secondaryWeight);
		}
	}

	/** Primary bone with an optional weighted secondary bone. */
	public record Binding(String primary, String secondary, float secondaryWeight) {
	}

	/**
	 * When d equals c the face is a triangle. Each corner has its own UV pair, and anchor must not
	 * be null.
	 */
	public record Face(
		int a,
		int b,
		int c,
		int d,
		float au,
		float av,
		float bu,
		float bv,
		float cu,
		float cv,
		float du,
		float dv,
		String anchor
	) {
	}

	public record Edge(int a, int b, boolean seam) {
	}

	/** Barycentric position on a coarse face plus triangle-local offsets. */
	public record Embedding(
		int face,
		float aWeight,
		float bWeight,
		float cWeight,
		float tangentOffset,
		float bitangentOffset,
		float normalOffset,
		String panel
	) {
		/**
		 * The weights must be finite, not negative, and sum to within 2e-6 of 1. Only face < 0 is
		 * rejected here; the upper bound is checked by the ClothProfile constructor against the
		 * coarse face count.
		 */
		public Embedding {
			if (face < 0 || panel == null || panel.isBlank() || !Float.isFinite(aWeight)
					|| !Float.isFinite(bWeight) || !Float.isFinite(cWeight)
					|| aWeight < 0F || bWeight < 0F || cWeight < 0F
					|| java.lang.Math.abs(aWeight + bWeight + cWeight - 1F) > 2.0e-6F
					|| !Float.isFinite(tangentOffset) || !Float.isFinite(bitangentOffset)
					|| !Float.isFinite(normalOffset))
				throw new IllegalArgumentException("Invalid cloth surface embedding");
		}
	}

	/**
	 * The id is used only in the exception message.
	 */
	private static void checkIndex(int index, int size, String id) {
		if (index < 0 || index >= size) throw new IllegalArgumentException("Cloth index outside mesh: " + id);
	}
}
