/*
 * Fits a garment's target vertex positions clear of a set of body boxes within bounded work. The
 * constructor splits faces into triangles, joins edge-sharing triangles with the same dominant
 * normal direction and anchor into panels by union-find, and builds a deduplicated vertex
 * adjacency. fit then runs passes: each triangle intersecting a box makes its panel pick one of
 * that box's six face planes once, and its corners retain that plane; shape sweeps then pull
 * vertices toward their neighbours' displacements and project them onto their retained halfspaces.
 * Face trials and projection candidates share one budget.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.joml.Vector3d;

/**
 * Finds a bounded collision-free target for the entire garment. Triangles are
 * grouped into panels; each panel intersecting a body box is assigned one face
 * of that box, whose plane is retained by the panel's vertices. Vertices are
 * then projected onto their retained planes while following their neighbours'
 * displacements.
 */
final class ClothPanelFit {
	/**
	 * Upper bound on plane-assignment passes; each pass ends with SHAPE_SWEEPS smoothing sweeps
	 * and one full validation.
	 */
	private static final int MAX_PASSES = 12;
	private static final int SHAPE_SWEEPS = 2;
	private static final double SHAPE_WEIGHT = 4.0D;

	private final ClothProfile profile;
	private final int[] triangles;
	private final int[] panels;
	private final int panelCount;
	private final int[][] neighbors;

	ClothPanelFit(final ClothProfile profile) {
		this.profile = profile;
		final var values = new ArrayList<Integer>();
		final var anchors = new ArrayList<String>();
		for (final var face : profile.faces()) {
			values.add(face.a());
			values.add(face.b());
			values.add(face.c());
			anchors.add(face.anchor());
			// A face whose c equals d is one triangle; otherwise the quad is split along the a-c
			// diagonal, and each triangle gets the face's anchor so anchors stays indexed by
			// triangle.
			if (face.c() != face.d()) {
				values.add(face.a());
				values.add(face.c());
				values.add(face.d());
				anchors.add(face.anchor());
			}
		}
		this.triangles = values.stream().mapToInt(Integer::intValue).toArray();
		final int triangleCount = triangles.length / 3;
		final int[] parent = new int[triangleCount];
		final int[] direction = new int[triangleCount];
		for (int triangle = 0; triangle < triangleCount; triangle++) {
			parent[triangle] = triangle;
			final var a = profile.vertices().get(triangles[triangle * 3]);
			final var b = profile.vertices().get(triangles[triangle * 3 + 1]);
			final var c = profile.vertices().get(triangles[triangle * 3 + 2]);
			final double ux = b.x() - a.x();
			final double uy = b.y() - a.y();
			final double uz = b.z() - a.z();
			final double vx = c.x() - a.x();
			final double vy = c.y() - a.y();
			final double vz = c.z() - a.z();
			final double[] normal = {uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
			int axis = Math.abs(normal[0]) >= Math.abs(normal[1]) ? 0 : 1;
			axis = Math.abs(normal[2]) > Math.abs(normal[axis]) ? 2 : axis;
			// Direction code is axis*2 plus 1 for a non-negative component, giving codes 0..5;
			// e.g. normal (0.2, -0.1, -0.9) picks axis 2 with a negative sign, code 4. An x/y tie
			// goes to x, while z must be strictly larger to win.
			direction[triangle] = axis * 2 + (normal[axis] >= 0.0D ? 1 : 0);
		}
		// Join triangles sharing an edge, the same dominant normal direction
		// and the same anchor into one panel.
		final var ownerByEdge = new HashMap<Long, Integer>();
		for (int triangle = 0; triangle < triangleCount; triangle++) {
			for (int edge = 0; edge < 3; edge++) {
				final int a = triangles[triangle * 3 + edge];
				final int b = triangles[triangle * 3 + (edge + 1) % 3];
				// The key packs the smaller vertex index high and the larger low, so both windings
				// of an edge share one key. putIfAbsent keeps the first owner only, so each later
				// triangle on that edge is compared with that first triangle alone.
				final long key = ((long) Math.min(a, b) << 32) | Integer.toUnsignedLong(Math.max(a, b));
				final var previousOwner = ownerByEdge.putIfAbsent(key, triangle);
				if (previousOwner != null && direction[triangle] == direction[previousOwner]
						&& anchors.get(triangle).equals(anchors.get(previousOwner))) {
					parent[find(parent, triangle)] = find(parent, previousOwner);
				}
			}
		}
		final var roots = new HashMap<Integer, Integer>();
		this.panels = new int[triangleCount];
		for (int triangle = 0; triangle < triangleCount; triangle++) {
			final int root = find(parent, triangle);
			// Panels are numbered densely from 0 in order of each root's first appearance by
			// triangle index, so panelCount is the number of distinct roots.
			if (!roots.containsKey(root)) {
				roots.put(root, roots.size());
			}
			panels[triangle] = roots.get(root);
		}
		this.panelCount = roots.size();
		final var neighborVectors = new ArrayList<List<Integer>>();
		for (int v = 0; v < profile.vertices().size(); v++) {
			neighborVectors.add(new ArrayList<>());
		}
		for (final var edge : profile.edges()) {
			// A repeated edge, or one listed in both directions, adds a neighbour once; the
			// neighbour count feeds the pull weight in the shape sweep.
			if (!neighborVectors.get(edge.a()).contains(edge.b())) {
				neighborVectors.get(edge.a()).add(edge.b());
			}
			if (!neighborVectors.get(edge.b()).contains(edge.a())) {
				neighborVectors.get(edge.b()).add(edge.a());
			}
		}
		this.neighbors = neighborVectors.stream()
				.map(neighbor -> neighbor.stream().mapToInt(Integer::intValue).toArray())
				.toArray(int[][]::new);
	}

	record Result(boolean valid, String diagnostic, float[] positions, int candidatesVisited,
			boolean budgetExhausted) {
		/**
		 * Positions are cloned on construction and on every read, so a Result never aliases the
		 * fit's working array or a caller's array.
		 */
		Result {
			positions = positions.clone();
		}

		@Override
		public float[] positions() {
			return positions.clone();
		}
	}

	Result fit(final ClothSurface surface, final float[] target, final int candidateBudget) {
		// Identity, not equality, is required because triangle, panel and neighbour indices were
		// built from this exact profile.
		if (surface.profile != profile) {
			throw new IllegalArgumentException("Cloth fit profile mismatch");
		}
		final var initial = surface.validate(target, surface.skinned);
		if (initial.isEmpty()) {
			return new Result(true, "ready", target, 0, false);
		}
		// Only the body-intersection diagnostic can be resolved by fitting; any other validation
		// failure is returned at once with no budget spent.
		if (!initial.equals("garment intersects animated body")) {
			return failure(initial, target, 0, false);
		}
		if (candidateBudget <= 0) {
			return failure("panel fit budget exhausted", target, 0, true);
		}
		final var result = target.clone();
		final int vertexCount = profile.vertices().size();
		final int boxCount = surface.boxes.length;
		// One chosen plane index per (panel, box) pair, -1 until assigned; once set it is reused
		// for the rest of the fit.
		final var activePlane = new int[panelCount * boxCount];
		Arrays.fill(activePlane, -1);
		// Per vertex, the retained plane indices in insertion order, capped at the projector's
		// MAX_PLANES; planeCount holds how many slots are used.
		final var planes = new int[vertexCount][ClothHalfspaceProjection.MAX_PLANES];
		final var planeCount = new int[vertexCount];
		final var planeX = new double[boxCount * 6];
		final var planeY = new double[planeX.length];
		final var planeZ = new double[planeX.length];
		final var offset = new double[planeX.length];
		for (int box = 0; box < boxCount; box++) {
			for (int plane = 0; plane < 6; plane++) {
				int index = box * 6 + plane;
				planeX[index] = surface.boxes[box].planeX(plane);
				planeY[index] = surface.boxes[box].planeY(plane);
				planeZ[index] = surface.boxes[box].planeZ(plane);
				offset[index] = surface.boxes[box].planeOffset(plane);
			}
		}
		final var panelNormals = new double[panelCount * 3];
		final var p0 = new Vector3d();
		final var p1 = new Vector3d();
		final var p2 = new Vector3d();
		final var normal = new Vector3d();
		// Panel normals sum unnormalised triangle cross products from the original target, so
		// larger triangles weigh more.
		for (int t = 0; t < panels.length; t++) {
			ClothSurface.read(target, triangles[t * 3], p0);
			ClothSurface.read(target, triangles[t * 3 + 1], p1).sub(p0);
			ClothSurface.read(target, triangles[t * 3 + 2], p2).sub(p0);
			p1.cross(p2, normal);
			final int base = panels[t] * 3;
			panelNormals[base] += normal.x;
			panelNormals[base + 1] += normal.y;
			panelNormals[base + 2] += normal.z;
		}
		final var workspace = new ClothHalfspaceProjection.Workspace();
		final var projection = new ClothHalfspaceProjection.Result();
		final var localFaceX = new double[16];
		final var localFaceY = new double[localFaceX.length];
		final var localFaceZ = new double[localFaceX.length];
		final var localFaceD = new double[localFaceX.length];
		final var targetPoint = new Vector3d();
		final var originalPoint = new Vector3d();
		final var neighborPoint = new Vector3d();
		int visited = 0;
		String diagnostic = initial;
		for (int pass = 0; pass < MAX_PASSES; pass++) {
			boolean progressed = false;
			// Triangles are read from the current result, so boxes they newly intersect after
			// earlier sweeps are handled in later passes.
			for (int triangle = 0; triangle < panels.length; triangle++) {
				ClothSurface.read(result, triangles[triangle * 3], p0);
				ClothSurface.read(result, triangles[triangle * 3 + 1], p1);
				ClothSurface.read(result, triangles[triangle * 3 + 2], p2);
				for (int box = 0; box < boxCount; box++) {
					if (!surface.boxes[box].intersects(p0, p1, p2, surface.work)) {
						continue;
					}
					final int pair = panels[triangle] * boxCount + box;
					if (activePlane[pair] < 0) {
						final int base = panels[triangle] * 3;
						normal.set(panelNormals[base], panelNormals[base + 1], panelNormals[base + 2]);
						// A near-zero summed normal stays unnormalised, making each face's
						// rotation term about 1, so the choice falls to displacement cost.
						if (normal.lengthSquared() > 1.0e-24D) {
							normal.normalize();
						}
						int best = -1;
						double bestCost = Double.POSITIVE_INFINITY;
						for (int plane = box * 6; plane < box * 6 + 6; plane++) {
							// Each face trial costs one budget unit, checked before charging, and
							// the projector only gets the remainder, so visited never exceeds
							// candidateBudget.
							if (visited == candidateBudget) {
								return failure("panel fit budget exhausted", target, visited, true);
							}
							visited++;
							// rotation is 1 minus the dot of the panel normal and the face normal:
							// 0 when aligned and 2 when opposite for unit vectors, so the weighted
							// term adds at most about 0.004.
							final double rotation = 1.0D - normal.x * planeX[plane]
									- normal.y * planeY[plane] - normal.z * planeZ[plane];
							double candidateCost = 0.002D * rotation;
							boolean safe = true;
							for (int corner = 0; corner < 3 && safe; corner++) {
								final int source = triangles[triangle * 3 + corner];
								final int retained = planeCount[source];
								// With 16 planes already retained there is no slot for the trial
								// plane, so this face is unusable.
								if (retained == localFaceX.length) {
									safe = false;
									break;
								}
								for (int stored = 0; stored < retained; stored++) {
									final int storedPlane = planes[source][stored];
									localFaceX[stored] = planeX[storedPlane];
									localFaceY[stored] = planeY[storedPlane];
									localFaceZ[stored] = planeZ[storedPlane];
									localFaceD[stored] = offset[storedPlane];
								}
								localFaceX[retained] = planeX[plane];
								localFaceY[retained] = planeY[plane];
								localFaceZ[retained] = planeZ[plane];
								localFaceD[retained] = offset[plane];
								ClothSurface.read(result, source, targetPoint);
								// Each corner is projected from its current position onto its
								// retained planes plus the trial face; the face's cost sums the
								// three squared displacements, and any corner that cannot be
								// projected rules the face out unless the budget ran out.
								final boolean solved = ClothHalfspaceProjection.solve(targetPoint,
										localFaceX, localFaceY, localFaceZ, localFaceD, retained + 1,
										workspace, projection, candidateBudget - visited);
								visited += projection.candidatesVisited;
								if (!solved) {
									if (projection.budgetExhausted) {
										return failure("panel fit budget exhausted", target, visited, true);
									}
									safe = false;
									break;
								}
								candidateCost += projection.squaredDisplacement;
							}
							if (safe && candidateCost < bestCost) {
								best = plane;
								bestCost = candidateCost;
							}
						}
						// No face satisfied all three corners, so the whole fit fails.
						if (best < 0) {
							return failure("infeasible panel fit", target, visited, false);
						}
						activePlane[pair] = best;
					}
					final int plane = activePlane[pair];
					for (int corner = 0; corner < 3; corner++) {
						final int source = triangles[triangle * 3 + corner];
						boolean exists = false;
						// The scan keeps each vertex's plane list free of duplicates; only a newly
						// added plane counts as progress.
						for (int stored = 0; stored < planeCount[source]; stored++) {
							exists |= planes[source][stored] == plane;
						}
						if (!exists) {
							if (planeCount[source] == planes[source].length) {
								return failure("panel fit plane limit", target, visited, false);
							}
							planes[source][planeCount[source]++] = plane;
							progressed = true;
						}
					}
				}
			}
			// Each vertex starts from its original target plus weighted neighbour displacements
			// from their targets; result is updated in place, so later vertices in the same sweep
			// see earlier vertices' new positions.
			for (int sweep = 0; sweep < SHAPE_SWEEPS; sweep++) {
				for (int vertex = 0; vertex < vertexCount; vertex++) {
					ClothSurface.read(target, vertex, originalPoint);
					targetPoint.set(originalPoint);
					// Weight w = 4/(1+4n) for n neighbours keeps the total pull n*w below 1; e.g.
					// n = 3 gives w = 4/13, about 0.31, totalling 12/13. A vertex without
					// neighbours starts at its target.
					double neighborWeight = SHAPE_WEIGHT / (1.0D + SHAPE_WEIGHT * neighbors[vertex].length);
					for (final int neighbor : neighbors[vertex]) {
						ClothSurface.read(result, neighbor, neighborPoint).sub(ClothSurface.read(target, neighbor, p0));
						targetPoint.fma(neighborWeight, neighborPoint);
					}
					// With no retained planes the projector gets zero rows, treats the point as
					// feasible and returns it unchanged at no budget cost.
					final int retained = planeCount[vertex];
					for (int stored = 0; stored < retained; stored++) {
						final int plane = planes[vertex][stored];
						localFaceX[stored] = planeX[plane];
						localFaceY[stored] = planeY[plane];
						localFaceZ[stored] = planeZ[plane];
						localFaceD[stored] = offset[plane];
					}
					final boolean shaped = ClothHalfspaceProjection.solve(targetPoint, localFaceX, localFaceY, localFaceZ,
							localFaceD, retained, workspace, projection, candidateBudget - visited);
					visited += projection.candidatesVisited;
					if (!shaped) {
						return failure(projection.budgetExhausted ? "panel fit budget exhausted" : "infeasible panel fit",
								target, visited, projection.budgetExhausted);
					}
					// Allowed travel from the original target is 0.25 plus maxDistance; e.g.
					// maxDistance 0.5 allows 0.75, compared squared as 0.5625.
					final double allowed = 0.25D + profile.vertices().get(vertex).maxDistance();
					if (projection.position.distanceSquared(originalPoint) > allowed * allowed) {
						// If the smoothed point lands too far, the original target is projected
						// instead, dropping the neighbour pull; the 1e-12 slack absorbs rounding
						// in the squared comparison.
						final boolean fallback = ClothHalfspaceProjection.solve(originalPoint, localFaceX, localFaceY,
								localFaceZ, localFaceD, retained, workspace, projection, candidateBudget - visited);
						visited += projection.candidatesVisited;
						if (!fallback || projection.position.distanceSquared(originalPoint)
								> allowed * allowed + 1.0e-12D) {
							return failure("panel fit exceeds fitted envelope", target, visited,
									projection.budgetExhausted);
						}
					}
					ClothSurface.put(result, vertex, projection.position.x, projection.position.y,
							projection.position.z);
				}
			}
			diagnostic = surface.validate(result, surface.skinned);
			if (diagnostic.isEmpty()) {
				// On success budgetExhausted is true only when the budget was spent exactly.
				return new Result(true, "ready", result, visited, visited == candidateBudget);
			}
			if (visited == candidateBudget) {
				return failure("panel fit budget exhausted", target, visited, true);
			}
			// A pass that added no plane to any vertex ends the fit with the last validation
			// diagnostic.
			if (!progressed) {
				return failure(diagnostic, target, visited, false);
			}
		}
		return failure(diagnostic, target, visited, false);
	}

	/**
	 * Every failure carries a copy of the unmodified target, not the partial result.
	 */
	private static Result failure(final String cause, final float[] target, final int visited,
			final boolean exhausted) {
		return new Result(false, cause, target, visited, exhausted);
	}

	/**
	 * Union-find root lookup with path halving: each visited node is relinked to its grandparent,
	 * flattening the tree for later calls.
	 */
	private static int find(final int[] parent, int value) {
		while (parent[value] != value) {
			parent[value] = parent[parent[value]];
			value = parent[value];
		}
		return value;
	}
}
