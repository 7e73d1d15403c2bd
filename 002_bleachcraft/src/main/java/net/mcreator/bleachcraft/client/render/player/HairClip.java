/*
 * Cuts quads away where they fall inside zones given as boxes in a head frame. Boxes are parsed
 * from JSON in sixteenths, and Clip.of or resourceClip combines them with a Style into a hair
 * volume and a shell volume, optionally widened sideways by each box's beside reach. A Cutter
 * wraps a VertexConsumer: it buffers four vertices and maps the quad into the head frame. It then
 * halves the quad recursively in its own (a, b) parameters, drops cells that lie fully inside a
 * zone, passes clear cells through and trims leaf cells by bisecting their edges. The kept pieces
 * are written on as interpolated quads. For volumes built by resourceClip, a plan cache can record
 * the output sequence of a cut and replay it in place of the geometry tests.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class HairClip {
	/**
	 * Leaf size in head units is 1/32, half of one sixteenth; a cell whose longer edge is at most
	 * this stops splitting and is clipped by bisection.
	 */
	private static final float LEAF = 0.03125F;

	/**
	 * Cap on how far shell twins widen a box sideways, 1.5 sixteenths. A box with beside 0.25 gets
	 * a shell twin widened by 0.09375 and a hair twin widened by 0.25.
	 */
	static final float SHELL_REACH = 0.09375F;

	/**
	 * Recursion limit for cell subdivision; it also sizes the per-depth frame array, which holds
	 * entries for depths 0 through 12.
	 */
	private static final int MAX_DEPTH = 12;

	/**
	 * Halvings per crossing edge; after 10 steps the crossing is located within 1/1024 of the
	 * edge's length.
	 */
	private static final int BISECTIONS = 10;

	private HairClip() {
	}

	/**
	 * Which zones cut the hair: the boxes widened by their beside reach, the boxes
	 * alone, or nothing at all.
	 */
	enum Mode {
		/**
		 * BESIDE adds each box's twin widened by its full beside reach to the hair volume; UNDER
		 * uses the parsed boxes alone; NONE makes both clip builders return null.
		 */
		BESIDE, UNDER, NONE;

		static Mode named(String name) {
			// Matching ignores case under Locale.ROOT, so "beside" and "Beside" both work; an
			// unknown name makes valueOf throw IllegalArgumentException.
			return Mode.valueOf(name.toUpperCase(Locale.ROOT));
		}
	}

	/**
	 * Clip mode plus the component names to keep or hide, read either from a plain
	 * mode string or from an object with mode, keep and hide.
	 */
	record Style(Mode mode, Set<String> keep, Set<String> hide) {
		static final Style DEFAULT = new Style(Mode.BESIDE, Set.of(), Set.of());

		static Style parse(JsonElement json) {
			// A bare string such as "under" selects only the mode, and keep and hide stay empty.
			if (json.isJsonPrimitive())
				return new Style(Mode.named(json.getAsString()), Set.of(), Set.of());
			JsonObject object = json.getAsJsonObject();
			// A missing mode key falls back to BESIDE, and missing keep or hide arrays give empty
			// sets.
			return new Style(object.has("mode") ? Mode.named(object.get("mode").getAsString()) : Mode.BESIDE,
					names(object, "keep"), names(object, "hide"));
		}

		private static Set<String> names(JsonObject object, String key) {
			Set<String> names = new HashSet<>();
			if (object.has(key))
				object.getAsJsonArray(key).forEach(name -> names.add(name.getAsString()));
			// The HashSet drops duplicate names, and Set.copyOf freezes the result so the record's
			// sets cannot change later.
			return Set.copyOf(names);
		}
	}

	/**
	 * Exclusion zone. contains answers exactly; mayOverlap must be CONSERVATIVE
	 * (never false when the cell really touches) or a cell could skip a needed cut.
	 */
	interface Shape {
		boolean contains(Vector3f point);

		boolean mayOverlap(Vector3f[] cell);
	}

	/** Cuboid between min and max in its own local frame; toLocal maps head space into it. */
	record Box(Vector3f min, Vector3f max, Matrix4f toLocal, Matrix4f fromLocal, float beside) implements Shape {
		/**
		 * Allocates a fresh scratch vector on each call; Cutter uses the private overload with its
		 * own scratch vector instead.
		 */
		@Override
		public boolean contains(Vector3f point) {
			return contains(point, new Vector3f());
		}

		private boolean contains(Vector3f point, Vector3f local) {
			// The test runs in the box's local frame, where the box is axis-aligned, so a rotated
			// box needs only six comparisons. Bounds are inclusive, so a point on a face counts as
			// inside.
			Vector3f p = toLocal.transformPosition(point, local);
			return containsLocal(p);
		}

		private boolean containsLocal(Vector3f p) {
			return p.x >= min.x && p.x <= max.x && p.y >= min.y && p.y <= max.y && p.z >= min.z && p.z <= max.z;
		}

		@Override
		public boolean mayOverlap(Vector3f[] cell) {
			return mayOverlap(cell, new Vector3f(), new Vector3f(), new Vector3f());
		}

		/**
		 * Builds the local-frame bounding box of the cell's corners and tests it against the box.
		 * Intersecting bounds may still miss the real cell, but disjoint bounds prove there is no
		 * contact, which is all Shape requires.
		 */
		private boolean mayOverlap(Vector3f[] cell, Vector3f local, Vector3f lo, Vector3f hi) {
			lo.set(Float.MAX_VALUE);
			hi.set(-Float.MAX_VALUE);
			for (Vector3f point : cell) {
				Vector3f p = toLocal.transformPosition(point, local);
				lo.min(p);
				hi.max(p);
			}
			return lo.x <= max.x && hi.x >= min.x && lo.y <= max.y && hi.y >= min.y && lo.z <= max.z && hi.z >= min.z;
		}

		/**
		 * Returns -1 when the cell's bounds miss the box, 1 when all four corners are inside, and
		 * 0 otherwise. A cell is a bilinear patch lying in the convex hull of its corners and the
		 * box is convex, so 1 means the whole cell is inside. Local corners are written into
		 * locals, so that array must hold four vectors.
		 */
		private int classify(Vector3f[] cell, Vector3f[] locals, Vector3f lo, Vector3f hi) {
			lo.set(Float.MAX_VALUE);
			hi.set(-Float.MAX_VALUE);
			for (int i = 0; i < cell.length; i++) {
				Vector3f p = toLocal.transformPosition(cell[i], locals[i]);
				lo.min(p);
				hi.max(p);
			}
			if (lo.x <= max.x && hi.x >= min.x && lo.y <= max.y && hi.y >= min.y && lo.z <= max.z && hi.z >= min.z)
				return containsLocal(locals[0]) && containsLocal(locals[1]) && containsLocal(locals[2])
						&& containsLocal(locals[3]) ? 1 : 0;
			return -1;
		}

		Box widened(float reach) {
			// Grows only x and z and leaves y alone. The twin keeps the same matrix instances and
			// gets beside 0, so it is never widened again.
			return new Box(new Vector3f(min).sub(reach, 0.0F, reach), new Vector3f(max).add(reach, 0.0F, reach),
					toLocal, fromLocal, 0.0F);
		}
	}

	/** A set of zones; a point is inside when ANY zone says so. */
	record Volume(List<Shape> shapes) {
		boolean contains(Vector3f point) {
			// Union test that stops at the first zone containing the point; an empty list contains
			// nothing.
			for (Shape shape : shapes)
				if (shape.contains(point))
					return true;
			return false;
		}
	}

	/**
	 * Hair and shell volumes of one piece, built once: the shell grows beside boxes
	 * by at most SHELL_REACH, the hair volume by their full beside reach in BESIDE
	 * mode. {@code keep} and {@code hide} name the components to keep or hide.
	 */
	record Clip(Volume hair, Volume shell, Set<String> keep, Set<String> hide) {
		Clip(Volume hair, Volume shell) {
			this(hair, shell, Set.of(), Set.of());
		}

		static Clip of(List<Shape> shapes, Mode mode) {
			return of(shapes, new Style(mode, Set.of(), Set.of()));
		}

		static Clip of(List<Shape> shapes, Style style) {
			Mode mode = style.mode();
			// null means no clipping at all; callers must check for it before building a Cutter,
			// whose constructor reads clip.hair().
			if (mode == Mode.NONE || shapes.isEmpty())
				return null;
			// Both lists start with every original shape and twins are appended, so originals stay
			// in the union alongside their widened copies.
			List<Shape> shell = new ArrayList<>(shapes);
			List<Shape> beside = new ArrayList<>(shapes);
			for (Shape shape : shapes) {
				// Only Box inputs with a positive reach get twins; other shapes, and boxes with
				// beside 0, appear unchanged in both lists.
				if (shape instanceof Box box && box.beside() > 0.0F) {
					shell.add(box.widened(Math.min(SHELL_REACH, box.beside())));
					beside.add(box.widened(box.beside()));
				}
			}
			// The shell volume always carries the capped twins, even in UNDER mode; only the hair
			// volume depends on the mode.
			return new Clip(new Volume(List.copyOf(mode == Mode.BESIDE ? beside : shapes)), new Volume(List.copyOf(shell)),
					style.keep(), style.hide());
		}
	}

	// Wrappers for copied resource boxes; every list access is backed by one owned
	// immutable List<Shape>.
	private static final class ResourceBox implements Shape {
		/**
		 * Deep-copied box owned by this wrapper; Cutter reaches it through boxGeometry to use the
		 * scratch-vector overloads.
		 */
		private final Box box;

		private ResourceBox(Box owned) {
			box = owned;
		}

		@Override
		public boolean contains(Vector3f point) {
			return box.contains(point);
		}

		@Override
		public boolean mayOverlap(Vector3f[] cell) {
			return box.mayOverlap(cell);
		}
	}

	/**
	 * Cutter.cutQuad checks for this concrete type before using the plan cache; volumes backed by
	 * any other list always take the direct cut.
	 */
	private static final class ResourceShapes extends AbstractList<Shape> {
		private final List<Shape> owned;

		private ResourceShapes(List<Shape> shapes) {
			owned = List.copyOf(shapes);
		}

		@Override
		public Shape get(int index) {
			return owned.get(index);
		}

		@Override
		public int size() {
			return owned.size();
		}

		@Override
		public Iterator<Shape> iterator() {
			return owned.iterator();
		}

		@Override
		public ListIterator<Shape> listIterator(int index) {
			return owned.listIterator(index);
		}

		@Override
		public List<Shape> subList(int from, int to) {
			return owned.subList(from, to);
		}

		/**
		 * Mutators forward to the unmodifiable copy, so each throws UnsupportedOperationException
		 * and the contents stay fixed once built.
		 */
		@Override
		public Shape set(int index, Shape shape) {
			return owned.set(index, shape);
		}

		@Override
		public void add(int index, Shape shape) {
			owned.add(index, shape);
		}

		@Override
		public Shape remove(int index) {
			return owned.remove(index);
		}

		@Override
		public boolean remove(Object shape) {
			return owned.remove(shape);
		}

		@Override
		public boolean addAll(Collection<? extends Shape> shapes) {
			return owned.addAll(shapes);
		}

		@Override
		public boolean addAll(int index, Collection<? extends Shape> shapes) {
			return owned.addAll(index, shapes);
		}

		@Override
		public boolean removeAll(Collection<?> shapes) {
			return owned.removeAll(shapes);
		}

		@Override
		public boolean retainAll(Collection<?> shapes) {
			return owned.retainAll(shapes);
		}

		@Override
		public boolean removeIf(Predicate<? super Shape> filter) {
			return owned.removeIf(filter);
		}

		@Override
		public void replaceAll(UnaryOperator<Shape> operator) {
			owned.replaceAll(operator);
		}

		@Override
		public void sort(Comparator<? super Shape> comparator) {
			owned.sort(comparator);
		}

		@Override
		public void clear() {
			owned.clear();
		}
	}

	// Copy the inputs once into the clip. Anything but plain finite boxes, or
	// generated twins that fail to cover their original, falls back to Clip.of.
	static Clip resourceClip(List<Shape> shapes, Style style) {
		if (style.mode() == Mode.NONE || shapes.isEmpty())
			return null;
		// Any wrapper, subclass or non-finite value sends the whole list to Clip.of, which works
		// on the caller's own objects.
		for (Shape shape : shapes)
			if (!(shape instanceof Box box && resourceInput(box)))
				return Clip.of(shapes, style);

		// Fresh vectors and matrices are made for every box, so later changes to the caller's
		// boxes cannot reach this clip.
		List<Shape> originals = new ArrayList<>(shapes.size());
		for (Shape shape : shapes)
			originals.add(new ResourceBox(new Box(new Vector3f(((Box) shape).min()), new Vector3f(((Box) shape).max()),
					new Matrix4f(((Box) shape).toLocal()), new Matrix4f(((Box) shape).fromLocal()),
					((Box) shape).beside())));

		List<Shape> shell = new ArrayList<>(originals);
		List<Shape> beside = new ArrayList<>(originals);
		// replaced[i] marks original i as covered by its twins. The flags index only the first
		// originals.size() entries of shell and beside, where the originals sit.
		boolean[] replaced = new boolean[originals.size()];
		for (int i = 0; i < originals.size(); i++) {
			Box box = ((ResourceBox) originals.get(i)).box;
			if (box.beside() <= 0.0F)
				continue;
			Box shellTwin = box.widened(Math.min(SHELL_REACH, box.beside()));
			Box hairTwin = box.widened(box.beside());
			// Both twins must share the original's matrices and enclose its bounds. A twin whose
			// widening overflowed to infinity fails resourceInput, and either failure abandons
			// this path for Clip.of.
			if (!generatedSuperset(box, shellTwin) || !generatedSuperset(box, hairTwin))
				return Clip.of(shapes, style);
			shell.add(new ResourceBox(shellTwin));
			beside.add(new ResourceBox(hairTwin));
			replaced[i] = true;
		}

		// A replaced original lies inside its own twin, so dropping it leaves the union unchanged
		// with fewer boxes to test. In UNDER mode the hair volume is the copied originals only,
		// while the shell still swaps in twins.
		List<Shape> hair = style.mode() == Mode.BESIDE ? withoutReplaced(beside, replaced) : List.copyOf(originals);
		return new Clip(new Volume(new ResourceShapes(hair)), new Volume(new ResourceShapes(withoutReplaced(shell, replaced))),
				Set.copyOf(style.keep()), Set.copyOf(style.hide()));
	}

	private static boolean resourceInput(Box box) {
		// The exact class checks reject subclasses of Vector3f and Matrix4f, and bounds must be
		// ordered on every axis, so an inverted box also falls back.
		return box.min() != null && box.min().getClass() == Vector3f.class && box.min().isFinite()
				&& box.max() != null && box.max().getClass() == Vector3f.class && box.max().isFinite()
				&& box.min().x <= box.max().x && box.min().y <= box.max().y && box.min().z <= box.max().z
				&& box.toLocal() != null && box.toLocal().getClass() == Matrix4f.class && box.toLocal().isFinite()
				&& box.fromLocal() != null && box.fromLocal().getClass() == Matrix4f.class && box.fromLocal().isFinite()
				&& Float.isFinite(box.beside());
	}

	private static boolean generatedSuperset(Box original, Box twin) {
		// The twin must be a valid input built on the very same matrix instances, with min no
		// larger and max no smaller on every axis, so it covers the original.
		return resourceInput(twin)
				&& twin.toLocal() == original.toLocal()
				&& twin.fromLocal() == original.fromLocal()
				&& twin.min().x <= original.min().x && twin.min().y <= original.min().y && twin.min().z <= original.min().z
				&& twin.max().x >= original.max().x && twin.max().y >= original.max().y && twin.max().z >= original.max().z;
	}

	private static List<Shape> withoutReplaced(List<Shape> shapes, boolean[] replaced) {
		List<Shape> result = new ArrayList<>(shapes.size());
		for (int i = 0; i < shapes.size(); i++)
			if (i >= replaced.length || !replaced[i])
				result.add(shapes.get(i));
		return List.copyOf(result);
	}

	private static Box boxGeometry(Shape shape) {
		// Unwraps both plain and resource-held boxes; any other Shape yields null and takes the
		// generic Shape path in Cutter.
		return shape instanceof Box box ? box : shape instanceof ResourceBox resource ? resource.box : null;
	}

	/**
	 * Parses boxes from JSON (origin, size, optional inflate, beside, pivot, rotation
	 * and bone), given in sixteenths. The optional {@code beside} key is the per-box
	 * horizontal reach by which the widened zones grow around the box.
	 */
	static List<Shape> parse(JsonArray array) {
		List<Shape> shapes = new ArrayList<>();
		for (JsonElement element : array) {
			JsonObject json = element.getAsJsonObject();
			float[] origin = floats(json.getAsJsonArray("origin"));
			float[] size = floats(json.getAsJsonArray("size"));
			float inflate = json.has("inflate") ? json.get("inflate").getAsFloat() : 0.0F;
			// beside is clamped at zero before scaling, so a negative value means no widening.
			float beside = json.has("beside") ? Math.max(0.0F, json.get("beside").getAsFloat()) / 16.0F : 0.0F;
			// X is mirrored, so min.x comes from -(origin.x + size.x). For example, origin [-4,
			// 24, -4] and size [8, 8, 8] with no inflate give min (-0.25, 1.5, -0.25) and max
			// (0.25, 2.0, 0.25).
			Vector3f min = new Vector3f(-(origin[0] + size[0]) - inflate, origin[1] - inflate, origin[2] - inflate).div(16.0F);
			Vector3f max = new Vector3f(-origin[0] + inflate, origin[1] + size[1] + inflate, origin[2] + size[2] + inflate).div(16.0F);
			// The bone's turn first, then the box's own; the product maps the local
			// box into the head frame.
			Matrix4f fromLocal = new Matrix4f();
			if (json.has("bone"))
				fromLocal.mul(turn(json.getAsJsonObject("bone")));
			fromLocal.mul(turn(json));
			// toLocal inverts a separate copy, so fromLocal itself is not inverted in place.
			shapes.add(new Box(min, max, new Matrix4f(fromLocal).invert(), fromLocal, beside));
		}
		return List.copyOf(shapes);
	}

	/** Rotation about the pivot, Z then Y then X, with X and Y negated. */
	private static Matrix4f turn(JsonObject json) {
		// A missing pivot or rotation defaults to zeros, which gives an identity turn.
		float[] pivot = json.has("pivot") ? floats(json.getAsJsonArray("pivot")) : new float[3];
		float[] rotation = json.has("rotation") ? floats(json.getAsJsonArray("rotation")) : new float[3];
		// The pivot's x is negated to match the mirrored x of the box bounds.
		Vector3f at = new Vector3f(-pivot[0], pivot[1], pivot[2]).div(16.0F);
		Quaternionf turn = new Quaternionf().rotateZ((float) Math.toRadians(rotation[2]))
				.rotateY((float) Math.toRadians(-rotation[1])).rotateX((float) Math.toRadians(-rotation[0]));
		// Moves the pivot to the origin, rotates, and moves it back, so the pivot point itself
		// stays fixed.
		return new Matrix4f().translate(at).rotate(turn).translate(new Vector3f(at).negate());
	}

	private static float[] floats(JsonArray array) {
		// Reads only the first three entries; a shorter array makes JsonArray.get throw.
		return new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
	}

	/** Whether a cuboid is large enough to count as the head shell. */
	static boolean isShell(float width, float height, float depth) {
		return width >= 7.5F && depth >= 7.5F && height >= 5.0F;
	}

	/**
	 * Wrapping consumer: maps every quad's four corners into the head frame and
	 * cuts it against the volume by recursive subdivision, until a cell is clear,
	 * fully inside or small enough; leaf cells are clipped by bisection along their
	 * edges. Position, UV and normal are interpolated bilinearly over the original
	 * quad; colour, overlay and light come from its first vertex.
	 */
    static Cutter cutter(VertexConsumer target, Matrix4f headFrame, Clip keep) {
        // The head frame is copied before inverting, so the caller's matrix is untouched; toHead
        // then maps incoming vertex positions into the frame the boxes are defined in.
        return new Cutter(target, new Matrix4f(headFrame).invert(), keep, null, null);
    }

    static Cutter plannedNpcCutter(VertexConsumer target, Matrix4f headFrame, Clip keep) {
        return plannedNpcCutter(target, headFrame, keep, HairClipPlanCache.live());
    }

    static Cutter plannedNpcCutter(VertexConsumer target, Matrix4f headFrame, Clip keep, HairClipPlanCache plans) {
        // A non-null plan cache enables recording and replay for quads whose volume is backed by
        // ResourceShapes.
        return new Cutter(target, new Matrix4f(headFrame).invert(), keep, null, plans);
    }

    // Reports to the active reuse diagnostic session, if any.
    static Cutter observingCutter(VertexConsumer target, Matrix4f headFrame, Clip keep) {
        return observingCutter(target, headFrame, keep, HairClipReuseDiagnostic.activeSession());
    }

    // Takes the session directly; a null session means no diagnostics.
    static Cutter observingCutter(VertexConsumer target, Matrix4f headFrame, Clip keep,
            HairClipReuseDiagnostic.Session session) {
        // Observing cutters get no plan cache, so planPermitted starts false and diagnostics
        // always see the direct cut.
        return new Cutter(target, new Matrix4f(headFrame).invert(), keep,
                session == null ? null : session.probe(), null);
    }

    static Cutter cutter(VertexConsumer target, Matrix4f headFrame, Volume keep) {
		// One volume serves as both hair and shell, so shell(true) changes nothing.
		return cutter(target, headFrame, new Clip(keep, keep));
	}

	/**
	 * Callers send addVertex followed by that vertex's setters, may call shell between quads, and
	 * must call flush after the last vertex so the final buffered quad is written.
	 */
	static final class Cutter implements VertexConsumer {
		private final VertexConsumer target;
		private final Matrix4f toHead;
		private final Clip clip;
		/**
		 * Current zone set, hair or shell; only shell() changes it, and it flushes first.
		 */
		private Volume volume;
		/**
		 * Attributes of up to four buffered vertices, indexed by arrival order within the current
		 * quad.
		 */
		private final float[][] position = new float[4][3];
		private final float[][] normal = new float[4][3];
		private final float[][] uv = new float[4][2];
		private final int[] colour = new int[4];
		private final int[] overlay = new int[4];
		private final int[] light = new int[4];
		/**
		 * Quad corners in the head frame, recomputed for each quad; at() interpolates between
		 * them.
		 */
		private final Vector3f[] head = new Vector3f[] {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
		private final Vector3f local = new Vector3f();
		private final Vector3f[] localCorners = new Vector3f[] {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
		private final Vector3f lo = new Vector3f();
		private final Vector3f hi = new Vector3f();
		private final Vector3f point = new Vector3f();
		private final Vector3f bottom = new Vector3f();
		/**
		 * Shapes that may touch the whole quad. It is kept as a field so the diagnostic can report
		 * afterwards whether any were found.
		 */
		private final List<Shape> near = new ArrayList<>();
		/**
		 * Per-depth scratch, so recursion allocates each frame only once. Each depth has its own
		 * touching list because the parent's list is still needed for its second child while the
		 * first child runs.
		 */
		private static final class CellFrame {
			final Vector3f[] corners = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
			final List<Shape> touching = new ArrayList<>();
		}
		private final CellFrame[] cells = new CellFrame[MAX_DEPTH + 1];
		private final float[][] ring = new float[4][2];
		/**
		 * Room for eight points: each of the four edges adds at most its start point and one
		 * crossing.
		 */
		private final float[][] kept = new float[8][2];
		/**
		 * Cleared once any non-box shape or a box with a Matrix4f subclass is met, and never set
		 * back. While it holds, leaves reuse edge-end results and quads may use the plan cache.
		 */
		private boolean leafEndpointsUnexposed = true;
		private final HairClipReuseDiagnostic.Probe diagnostic;
		/**
		 * These counters track nested writes into target, so a call back into this cutter during a
		 * write can be detected.
		 */
		private int diagnosticOutputDepth;
		private final HairClipPlanCache planCache;
		private final long planGeneration;
		private final HairClipPlanCache.Key planKey;
		private HairClipPlanCache.Recorder recording;
		private boolean planPermitted;
		private int planOutputDepth;
		private int count;

		private Cutter(VertexConsumer target, Matrix4f toHead, Clip clip, HairClipReuseDiagnostic.Probe diagnostic,
				HairClipPlanCache planCache) {
			this.target = target;
			this.toHead = toHead;
			this.clip = clip;
			volume = clip.hair();
			this.diagnostic = diagnostic;
			this.planCache = planCache;
			// The cache generation is captured once, at construction, and passed to every find and
			// admit.
			this.planGeneration = planCache == null ? -1L : planCache.generation();
			this.planKey = planCache == null ? null : new HairClipPlanCache.Key();
			planPermitted = planCache != null;
		}

		void exposeDiagnosticConsumer() {
			if (diagnostic != null)
				diagnostic.expose();
			// Turns off planning for good and cancels any recording in progress, so the quad whose
			// output was observed is not admitted.
			planPermitted = false;
			if (recording != null)
				recording.cancel();
		}

		private void diagnosticMutation() {
			// A nonzero depth means target called back into this cutter while a vertex was being
			// written; that marks the diagnostic exposed and turns planning off.
			if (diagnostic != null && diagnosticOutputDepth != 0)
				diagnostic.expose();
			if (planOutputDepth != 0)
				exposeDiagnosticConsumer();
		}

		VertexConsumer target() {
			return target;
		}

		Clip clip() {
			return clip;
		}

		void shell(boolean shell) {
			// The pending quad is flushed first, so it is cut against the volume it was added
			// under.
			diagnosticMutation();
			flush();
			volume = shell ? clip.shell() : clip.hair();
		}

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			diagnosticMutation();
			// A quad is cut only when the fifth vertex arrives or on flush, so setters called
			// after the fourth addVertex still reach that quad.
			if (count == 4) {
				cutQuad();
				count = 0;
			}
			int i = count++;
			position[i][0] = x;
			position[i][1] = y;
			position[i][2] = z;
			// Colour defaults to opaque white and overlay and light to zero. UV and normal keep
			// the slot's previous values, so they must be set for every vertex.
			colour[i] = 0xFFFFFFFF;
			overlay[i] = 0;
			light[i] = 0;
			return this;
		}

		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) {
			diagnosticMutation();
			// Packs as ARGB; for example r=255, g=128, b=0, a=255 gives 0xFFFF8000. Setters need a
			// prior addVertex, since count - 1 would otherwise be -1.
			colour[count - 1] = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
			return this;
		}

		@Override
		public VertexConsumer setColor(int color) {
			diagnosticMutation();
			colour[count - 1] = color;
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			diagnosticMutation();
			uv[count - 1][0] = u;
			uv[count - 1][1] = v;
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			diagnosticMutation();
			// u fills the low 16 bits and v the bits above.
			overlay[count - 1] = (u & 0xFFFF) | (v << 16);
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			diagnosticMutation();
			light[count - 1] = (u & 0xFFFF) | (v << 16);
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			diagnosticMutation();
			normal[count - 1][0] = x;
			normal[count - 1][1] = y;
			normal[count - 1][2] = z;
			return this;
		}

		@Override
		public VertexConsumer setLineWidth(float width) {
			diagnosticMutation();
			return this;
		}

		void flush() {
			diagnosticMutation();
			// Only a full quad is cut; one to three leftover vertices pass to target unclipped,
			// each with its own attributes.
			if (count == 4)
				cutQuad();
			else
				for (int i = 0; i < count; i++)
					emit(i);
			count = 0;
		}

		/**
		 * Resource-backed volumes replay a cached plan or record a new one; every other
		 * quad runs the direct head-space cut, observed by the diagnostic when present.
		 */
		private void cutQuad() {
			for (int i = 0; i < 4; i++)
				toHead.transformPosition(position[i][0], position[i][1], position[i][2], head[i]);
			// The plan path needs planning still permitted, no non-box or unusual-transform shape
			// seen so far, a ResourceShapes volume and a key that planKey accepts. Anything else
			// takes the direct cut.
			if (!planPermitted || !leafEndpointsUnexposed || !(volume.shapes() instanceof ResourceShapes)
					|| !planKey.set(volume, head)) {
				if (diagnostic == null) {
					cutHeadQuad();
					return;
				}
				if (!leafEndpointsUnexposed)
					diagnostic.reject(3);
				if (!(volume.shapes() instanceof ResourceShapes))
					diagnostic.reject(1);
				for (Shape shape : volume.shapes())
					if (!(shape instanceof ResourceBox)) {
						diagnostic.reject(1);
						break;
					}
				// The diagnostic sees the head-space corners before the cut. Afterwards it gets
				// either a finished result or, if the cut threw, an abort.
				diagnostic.begin(volume, head[0].x, head[0].y, head[0].z, head[1].x, head[1].y, head[1].z,
						head[2].x, head[2].y, head[2].z, head[3].x, head[3].y, head[3].z);
				boolean complete = false;
				try {
					cutHeadQuad();
					complete = true;
				} finally {
					if (complete)
						diagnostic.finish(!near.isEmpty());
					else
						diagnostic.abort();
				}
				return;
			}

			HairClipPlanCache.Plan plan = planCache.find(planKey, planGeneration);
			// A found plan is replayed straight into target using this quad's attributes, and no
			// containment tests run.
			if (plan != null) {
				// Commands are triples: 0 replays an original vertex, anything else a cut point.
				for (int i = 0; i < plan.size() * 3; i += 3)
					if (plan.command(i) == 0)
						emit(plan.command(i + 1));
					else
						emitAt(Float.intBitsToFloat(plan.command(i + 1)), Float.intBitsToFloat(plan.command(i + 2)));
				planCache.replayCompleted(plan);
				return;
			}
			if (recording == null)
				recording = new HairClipPlanCache.Recorder();
			recording.begin();
			try {
				cutHeadQuad();
				// planPermitted is checked again because a callback during the cut may have
				// cleared it, in which case nothing is admitted.
				if (planPermitted)
					planCache.admit(planKey, recording, planGeneration);
			} finally {
				// cancel runs whether the cut finished, was admitted or threw.
				recording.cancel();
			}
		}

		private void cutHeadQuad() {
			// Coarse filter against the whole quad; only shapes that may touch it are carried into
			// subdivision.
			near.clear();
			for (Shape shape : volume.shapes()) {
				if (diagnostic != null)
					diagnostic.rootOverlapCalls++;
				if (mayOverlap(shape, head))
					near.add(shape);
			}
			// An untouched quad is written as its four original vertices, with no interpolation
			// and with each vertex's attributes intact.
			if (near.isEmpty()) {
				for (int i = 0; i < 4; i++)
					emit(i);
				return;
			}
			// Parameters a and b run from 0 to 1 along edges v0 to v1 and v0 to v3 of the original
			// quad; the root cell covers all of it.
			cell(near, 0.0F, 1.0F, 0.0F, 1.0F, 0);
		}

		private void cell(List<Shape> near, float a0, float a1, float b0, float b1, int depth) {
			if (diagnostic != null)
				diagnostic.cellVisits++;
			if (recording != null)
				recording.cell();
			CellFrame frame = cells[depth];
			if (frame == null)
				cells[depth] = frame = new CellFrame();
			Vector3f[] corners = frame.corners;
			at(a0, b0, corners[0]);
			at(a1, b0, corners[1]);
			at(a1, b1, corners[2]);
			at(a0, b1, corners[3]);
			List<Shape> touching = frame.touching;
			touching.clear();
			for (Shape shape : near) {
				Box box = boxGeometry(shape);
				if (box != null) {
					beforeBox(box);
					if (diagnostic != null)
						diagnostic.classifyCalls++;
					int classification = box.classify(corners, localCorners, lo, hi);
					if (classification < 0)
						continue;
					// Any single zone holding all four corners drops the cell, and nothing is
					// written for it.
					if (classification > 0)
						return;
				} else {
					if (!mayOverlap(shape, corners))
						continue;
					if (contains(shape, corners[0]) && contains(shape, corners[1]) && contains(shape, corners[2])
							&& contains(shape, corners[3]))
						return;
				}
				touching.add(shape);
			}
			if (touching.isEmpty()) {
				// No zone touches this cell, so it is written whole as one quad.
				ring(a0, a1, b0, b1);
				emitPolygon(ring, 4);
				return;
			}
			// Edge lengths are measured in head space, so splitting follows real size rather than
			// parameter span.
			float alongA = corners[0].distance(corners[1]);
			float alongB = corners[0].distance(corners[3]);
			// For example, a quad 0.5 long on both edges is halved four times along each direction
			// before its edges reach 0.03125.
			if (depth >= MAX_DEPTH || Math.max(alongA, alongB) <= LEAF) {
				clipLeaf(touching, a0, a1, b0, b1);
				return;
			}
			// Halves along the longer head-space edge, and each child gets only the shapes that
			// touched the parent.
			if (alongA >= alongB) {
				float mid = (a0 + a1) / 2.0F;
				cell(touching, a0, mid, b0, b1, depth + 1);
				cell(touching, mid, a1, b0, b1, depth + 1);
			} else {
				float mid = (b0 + b1) / 2.0F;
				cell(touching, a0, a1, b0, mid, depth + 1);
				cell(touching, a0, a1, mid, b1, depth + 1);
			}
		}

		private void clipLeaf(List<Shape> touching, float a0, float a1, float b0, float b1) {
			ring(a0, a1, b0, b1);
			boolean reuseEndpoints = leafEndpointsUnexposed;
			// Reuse is allowed only when every touching shape is a box with a plain Matrix4f, so
			// the fast contains overload can unwrap each one without checks.
			for (int i = 0; reuseEndpoints && i < touching.size(); i++) {
				Shape shape = touching.get(i);
				Box box = boxGeometry(shape);
				if (box == null || !ordinaryTransform(box))
					reuseEndpoints = false;
			}
			boolean previousIn = false;
			int n = 0;
			for (int i = 0; i < 4; i++) {
				float[] p = ring[i];
				float[] q = ring[(i + 1) % 4];
				// With reuse, an edge's start result is the previous edge's end result, which
				// saves one test per edge after the first; the last edge ends at corner 0, which
				// is tested again.
				boolean pIn = reuseEndpoints && i > 0 ? previousIn : contains(touching, at(p[0], p[1], point), reuseEndpoints);
				boolean qIn = contains(touching, at(q[0], q[1], point), reuseEndpoints);
				if (reuseEndpoints)
					previousIn = qIn;
				// Start points outside every zone are kept, and points inside are dropped.
				if (!pIn) {
					kept[n][0] = p[0];
					kept[n++][1] = p[1];
				}
				if (pIn != qIn) {
					// inside and outside are edge fractions, 0 at p and 1 at q, with inside on the
					// zone side; each step halves the gap between them.
					float inside = pIn ? 0.0F : 1.0F;
					float outside = pIn ? 1.0F : 0.0F;
					for (int step = 0; step < BISECTIONS; step++) {
						if (diagnostic != null)
							diagnostic.bisections++;
						if (recording != null)
							recording.bisect();
						float mid = (inside + outside) / 2.0F;
						if (contains(touching, at(p[0] + (q[0] - p[0]) * mid, p[1] + (q[1] - p[1]) * mid, point),
								reuseEndpoints))
							inside = mid;
						else
							outside = mid;
					}
					// The kept crossing uses the outside fraction, so it lies on the kept side of
					// the boundary, within 1/1024 of the edge's length from it.
					kept[n][0] = p[0] + (q[0] - p[0]) * outside;
					kept[n++][1] = p[1] + (q[1] - p[1]) * outside;
				}
			}
			// Fewer than three kept points means the leaf is inside the zones, so nothing is
			// written.
			if (n >= 3)
				emitPolygon(kept, n);
		}

		private void emitPolygon(float[][] polygon, int n) {
			// Fans out from point 0 into quads (0, i, i+1, i+2); with an odd remainder the last
			// quad repeats its third point and forms a triangle. For example, five points give
			// (0,1,2,3) and (0,3,4,4), and four give one quad.
			for (int i = 1; i + 1 < n; i += 2) {
				float[] last = i + 2 < n ? polygon[i + 2] : polygon[i + 1];
				emitAt(polygon[0]);
				emitAt(polygon[i]);
				emitAt(polygon[i + 1]);
				emitAt(last);
			}
		}

		private void ring(float a0, float a1, float b0, float b1) {
			// Walks the cell boundary in the same corner order as the original quad, so the output
			// keeps its winding.
			ring[0][0] = a0;
			ring[0][1] = b0;
			ring[1][0] = a1;
			ring[1][1] = b0;
			ring[2][0] = a1;
			ring[2][1] = b1;
			ring[3][0] = a0;
			ring[3][1] = b1;
		}

		private boolean contains(Shape shape, Vector3f point) {
			if (diagnostic != null)
				diagnostic.containsCalls++;
			Box box = boxGeometry(shape);
			if (box != null) {
				beforeBox(box);
				return box.contains(point, local);
			}
			// Any non-box shape turns off endpoint reuse and plan use for the rest of this
			// cutter's life.
			leafEndpointsUnexposed = false;
			return shape.contains(point);
		}

		private boolean contains(List<Shape> shapes, Vector3f point) {
			for (Shape shape : shapes)
				if (contains(shape, point))
					return true;
			return false;
		}

		private boolean contains(List<Shape> shapes, Vector3f point, boolean ordinaryBoxes) {
			if (!ordinaryBoxes)
				return contains(shapes, point);
			for (int i = 0; i < shapes.size(); i++) {
				if (diagnostic != null)
					diagnostic.containsCalls++;
				if (boxGeometry(shapes.get(i)).contains(point, local))
					return true;
			}
			return false;
		}

		private boolean mayOverlap(Shape shape, Vector3f[] cell) {
			Box box = boxGeometry(shape);
			if (box != null) {
				beforeBox(box);
				// Same conservative test as Box.mayOverlap, but using this cutter's scratch
				// vectors, so it allocates nothing.
				return box.mayOverlap(cell, local, lo, hi);
			}
			leafEndpointsUnexposed = false;
			return shape.mayOverlap(cell);
		}

		private static boolean ordinaryTransform(Box box) {
			// Exact class match, so a Matrix4f subclass does not count as ordinary.
			return box.toLocal() != null && box.toLocal().getClass() == Matrix4f.class;
		}

		private void beforeBox(Box box) {
			if (leafEndpointsUnexposed && !ordinaryTransform(box))
				leafEndpointsUnexposed = false;
		}

		private Vector3f at(float a, float b, Vector3f result) {
			// The same bilinear blend as lerp, applied to head-space corners. transformPosition is
			// affine, so this point is where the vertex written for (a, b) lands in the head
			// frame.
			result.set(head[0]).lerp(head[1], a);
			bottom.set(head[3]).lerp(head[2], a);
			return result.lerp(bottom, b);
		}

		private void emitAt(float[] ab) {
			emitAt(ab[0], ab[1]);
		}

		private void emitAt(float a, float b) {
			// The recorder keeps only (a, b); on replay these are blended again from the replaying
			// quad's own vertices.
			if (recording != null)
				recording.at(a, b);
			if (diagnostic != null) {
				diagnostic.emitAtOps++;
				diagnosticOutputDepth++;
			}
			// planOutputDepth counts only while planning is permitted, and both depths are
			// restored in finally even if target throws.
			boolean plannedOutput = planPermitted;
			if (plannedOutput)
				planOutputDepth++;
			try {
				target.addVertex(lerp(position, 0, a, b), lerp(position, 1, a, b), lerp(position, 2, a, b), colour[0],
						lerp(uv, 0, a, b), lerp(uv, 1, a, b), overlay[0], light[0], lerp(normal, 0, a, b),
						lerp(normal, 1, a, b), lerp(normal, 2, a, b));
			} finally {
				if (plannedOutput)
					planOutputDepth--;
				if (diagnostic != null)
					diagnosticOutputDepth--;
			}
		}

		private void emit(int i) {
			if (recording != null)
				recording.direct(i);
			if (diagnostic != null) {
				diagnostic.directOps++;
				diagnosticOutputDepth++;
			}
			boolean plannedOutput = planPermitted;
			if (plannedOutput)
				planOutputDepth++;
			try {
				// The original vertex is written unchanged, with its own colour, overlay and
				// light.
				target.addVertex(position[i][0], position[i][1], position[i][2], colour[i], uv[i][0], uv[i][1],
						overlay[i], light[i], normal[i][0], normal[i][1], normal[i][2]);
			} finally {
				if (plannedOutput)
					planOutputDepth--;
				if (diagnostic != null)
					diagnosticOutputDepth--;
			}
		}

		private static float lerp(float[][] values, int k, float a, float b) {
			// For example, a=0.5, b=0 gives the midpoint of vertices 0 and 1, and a=0, b=1 gives
			// vertex 3.
			float top = values[0][k] + (values[1][k] - values[0][k]) * a;
			float bottom = values[3][k] + (values[2][k] - values[3][k]) * a;
			return top + (bottom - top) * b;
		}
	}
}
