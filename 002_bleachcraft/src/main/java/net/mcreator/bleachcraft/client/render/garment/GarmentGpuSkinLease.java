/*
 * Records CPU evaluation requests for garment skinning as numbered occurrences and resolves them
 * lazily, strictly in recording order. record checks the occurrence limit and two byte budgets
 * before it changes any state. It charges each State, Binding and Prepared only the first time
 * that exact instance is admitted, and it links occurrences that share a cache key. Resolution,
 * driven by materializePending or Occurrence.materialize, takes a value from the input's host
 * cache, else from the first successful value memoized for the same binding generation and id,
 * else by calling the occurrence's reference once. oraclePrefix replays a recorded prefix through
 * a separate lease using the oracle references.
 */
package net.mcreator.bleachcraft.client.render.garment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Bounded lease of recorded CPU references with a per-binding first-success memo. */
public final class GarmentGpuSkinLease {
	public static final int ARM_SETUP_WORDS = 9;
	/**
	 * Limit on recorded occurrences; zero means no record call can succeed.
	 */
	private final int maxOccurrences;
	/**
	 * Ceiling used for both accountedInputBytes and preparationMetadataBytes, each checked against
	 * it separately.
	 */
	private final long maxAccountedInputBytes;

	public enum Kind { RIGID, SHOULDER, BOUND, HOST_CACHED }

	/** Immutable copy of a float array. */
	public static final class Words {
		private final float[] values;

		/**
		 * Clones on the way in and out, so neither the caller's array nor a returned copy can
		 * change the stored values.
		 */
		public Words(float[] values) { this.values = values.clone(); }
		public int size() { return this.values.length; }
		public float get(int index) { return this.values[index]; }
		public float[] copy() { return this.values.clone(); }
	}

	public record Collider(
		GarmentGpuTopology.Point min,
		GarmentGpuTopology.Point max,
		GarmentGpuTopology.Point pivot,
		int frame,
		boolean leg,
		boolean arm
	) {}

	/** Scalar renderer rules. */
	public record RenderRules(
		float armFrom,
		float armBlend,
		float armFollowTurn,
		float skinPushFull,
		float skinPushNone,
		float legsMoving,
		float rayPushFull,
		float rayPushNone,
		float rayGrowEpsilon,
		float rayDirectionEpsilon,
		float basisLengthSquaredEpsilon,
		float armAngleEpsilon,
		int rightArmFrame,
		int leftArmFrame
	) {
		public static final long ACCOUNTED_BYTES = 56L;
	}

	public record State(
		int columns,
		int rows,
		boolean closed,
		boolean skirt,
		boolean arms,
		float pinY,
		float armFollow,
		float lift,
		Words lattice,
		Words around,
		Words down,
		Words frames,
		Words bounds,
		Words armSetup,
		List<Collider> colliders,
		RenderRules rules
	) {
		/**
		 * Copies the collider list, so later changes to the caller's list do not reach the state;
		 * List.copyOf also rejects null elements.
		 */
		public State { colliders = List.copyOf(colliders); }
		/**
		 * Charges four bytes per float word, 64 per collider, 64 fixed and the rules' 56; for
		 * example, a 10-word lattice with every other array empty and two colliders costs 40 + 128
		 * + 64 + 56 = 288.
		 */
		public long accountedBytes() {
			return 4L * (this.lattice.size()
				+ this.around.size()
				+ this.down.size()
				+ this.frames.size()
				+ this.bounds.size()
				+ this.armSetup.size())
				+ 64L * this.colliders.size()
				+ 64L
				+ RenderRules.ACCOUNTED_BYTES;
		}
	}

	public record Binding(
		int id,
		float u,
		float v,
		float along,
		float down,
		float out,
		Words restTurn,
		List<Integer> allowed,
		Words margin,
		List<Integer> legAllowed,
		Words legMargin,
		Words placeOut,
		Words pointOut
	) {
		public Binding {
			allowed = List.copyOf(allowed);
			legAllowed = List.copyOf(legAllowed);
		}
		/**
		 * Charges four bytes per float word and per allowed-index entry, plus 32 fixed.
		 */
		public long accountedBytes() {
			return 4L * (this.restTurn.size()
				+ this.allowed.size()
				+ this.margin.size()
				+ this.legAllowed.size()
				+ this.legMargin.size()
				+ this.placeOut.size()
				+ this.pointOut.size())
				+ 32L;
		}
	}

	/** Prepared entry; active records carry sixteen words. */
	public static final class Prepared {
		public enum Mode { ACTIVE, EARLY, REFUSED }

		private final Kind kind;
		private final State state;
		private final Binding binding;
		private final int arm;
		private final int rawShare;
		private final int side;
		private final Mode mode;
		private final Words words;
		private final String refusal;
		/**
		 * Reading this initializes PreparedPolicy when the first Prepared is built.
		 */
		private final boolean fusedMultiplyAdd = PreparedPolicy.FMA;

		/**
		 * Fields are assigned before the checks, but any failed check throws before the object
		 * escapes: state must be non-null, only BOUND and SHOULDER are accepted, an ACTIVE entry
		 * needs exactly sixteen words, and EARLY is allowed only for SHOULDER.
		 */
		private Prepared(
			Kind kind,
			State state,
			Binding binding,
			int arm,
			int rawShare,
			int side,
			Mode mode,
			Words words,
			String refusal
		) {
			this.kind = kind;
			this.state = Objects.requireNonNull(state);
			this.binding = binding;
			this.arm = arm;
			this.rawShare = rawShare;
			this.side = side;
			this.mode = mode;
			this.words = words;
			this.refusal = refusal;
			if (kind != Kind.BOUND && kind != Kind.SHOULDER) {
				throw new IllegalArgumentException("Invalid preparation kind");
			}
			if (mode == Mode.ACTIVE && (words == null || words.size() != 16)) {
				throw new IllegalArgumentException("Prepared record must have sixteen words");
			}
			if (mode == Mode.EARLY && kind != Kind.SHOULDER) {
				throw new IllegalArgumentException("Only shoulder can return early");
			}
		}

		/**
		 * Always ACTIVE, with arm -1, zero share and side, and a non-null binding.
		 */
		public static Prepared bound(State state, Binding binding, Words words) {
			return new Prepared(
				Kind.BOUND,
				state,
				Objects.requireNonNull(binding),
				-1,
				0,
				0,
				Mode.ACTIVE,
				words,
				null
			);
		}

		public static Prepared shoulder(State state, int arm, int rawShare, int side, Words words) {
			return new Prepared(Kind.SHOULDER, state, null, arm, rawShare, side, Mode.ACTIVE, words, null);
		}

		/**
		 * An EARLY entry carries no words and adds no prepared bytes to the input accounting,
		 * though a fresh one still costs 64 metadata bytes.
		 */
		public static Prepared early(State state, int arm, int rawShare, int side) {
			return new Prepared(Kind.SHOULDER, state, null, arm, rawShare, side, Mode.EARLY, null, null);
		}

		/**
		 * A reason is required, and a kind other than BOUND or SHOULDER is still rejected by the
		 * constructor.
		 */
		public static Prepared refused(
			Kind kind,
			State state,
			Binding binding,
			int arm,
			int rawShare,
			int side,
			String reason
		) {
			return new Prepared(kind, state, binding, arm, rawShare, side, Mode.REFUSED, null, Objects.requireNonNull(reason));
		}

		public Kind kind() { return this.kind; }
		public State state() { return this.state; }
		public Binding binding() { return this.binding; }
		public int arm() { return this.arm; }
		public int rawShare() { return this.rawShare; }
		public int side() { return this.side; }
		public Mode mode() { return this.mode; }
		public Words words() { return this.words; }
		public String refusal() { return this.refusal; }
		/** Whether JOML reports Math.fma support. */
		public boolean fusedMultiplyAdd() { return this.fusedMultiplyAdd; }

		private static final class PreparedPolicy {
			static final boolean FMA;

			static {
				// Reads the public static boolean HAS_Math_fma of org.joml.Runtime reflectively;
				// if the class or field cannot be reached, initialization fails with
				// ExceptionInInitializerError and later Prepared constructions fail too.
				try {
					var math = Class.forName("org.joml.Runtime");
					var field = math.getField("HAS_Math_fma");
					FMA = field.getBoolean(null);
				} catch (ReflectiveOperationException failure) {
					throw new ExceptionInInitializerError(failure);
				}
			}
		}
	}

	/** One recorded evaluation request. */
	public record Input(
		Kind kind,
		GarmentGpuTopology.Point point,
		int skinGeneration,
		int bindingGeneration,
		boolean cacheable,
		float shapeMotion,
		State state,
		Binding binding,
		Value hostCached,
		Prepared prepared
	) {
		/**
		 * Form with no prepared entry.
		 */
		public Input(
			Kind kind,
			GarmentGpuTopology.Point point,
			int skinGeneration,
			int bindingGeneration,
			boolean cacheable,
			float shapeMotion,
			State state,
			Binding binding,
			Value hostCached
		) {
			this(kind, point, skinGeneration, bindingGeneration, cacheable, shapeMotion, state, binding, hostCached, null);
		}

		/**
		 * Full cost of this input, ignoring what a lease has already admitted: 100 fixed, 64 for
		 * an ACTIVE prepared entry, plus the state and binding sizes; additionalAccountedBytes
		 * gives the incremental cost.
		 */
		public long accountedBytes() {
			var preparedBytes = this.prepared == null || this.prepared.mode != Prepared.Mode.ACTIVE ? 0 : 64;
			return 100
				+ preparedBytes
				+ (this.state == null ? 0L : this.state.accountedBytes())
				+ (this.binding == null ? 0L : this.binding.accountedBytes());
		}
	}

	public record Value(float x, float y, float z, float qx, float qy, float qz, float qw, boolean successful) {
		public void write(Vector3f destination, Quaternionf rotation) {
			destination.set(this.x, this.y, this.z);
			rotation.set(this.qx, this.qy, this.qz, this.qw);
		}
	}

	@FunctionalInterface
	public interface CpuReference { Value evaluate(); }
	/**
	 * Results may be shared between occurrences with equal binding generation and binding id.
	 */
	private record CacheKey(int generation, int binding) {}
	/**
	 * First and most recent ordinal recorded under one key.
	 */
	private record CacheTail(int firstOrdinal, int lastOrdinal) {}
	/**
	 * Per-occurrence link: the first ordinal with the same key, and the previous one or -1.
	 */
	public record CacheLink(int firstOrdinal, int previousOrdinal) {}

	private final List<Occurrence> occurrences = new ArrayList<>();
	/**
	 * Stores only the first successful value per key, so failed evaluations never shadow later
	 * ones.
	 */
	private final Map<CacheKey, Value> firstSuccess = new HashMap<>();
	private final Map<CacheKey, CacheTail> cacheTails = new HashMap<>();
	/**
	 * Identity maps: an equal but distinct State, Binding or Prepared instance is charged again.
	 */
	private final Map<State, Boolean> admittedStates = new IdentityHashMap<>();
	private final Map<Binding, Boolean> admittedBindings = new IdentityHashMap<>();
	private final Map<Prepared, Boolean> admittedPrepared = new IdentityHashMap<>();
	private long accountedInputBytes;
	private long preparationMetadataBytes;
	/**
	 * Number of leading occurrences already resolved.
	 */
	private int resolved;
	/**
	 * Guards resolveThrough against reentry from a reference's evaluate.
	 */
	private boolean resolving;

	public GarmentGpuSkinLease(int maxOccurrences, long maxAccountedInputBytes) {
		if (maxOccurrences < 0 || maxAccountedInputBytes < 0L) {
			throw new IllegalArgumentException("Negative lease capacity");
		}
		this.maxOccurrences = maxOccurrences;
		this.maxAccountedInputBytes = maxAccountedInputBytes;
	}

	/** Throws if one more occurrence of the given accounted size would exceed capacity. */
	public void requireCapacity(long bytes) {
		// Fails when the occurrence limit is reached, on negative bytes, or when the remaining
		// budget is smaller; testing by subtraction cannot overflow while accountedInputBytes
		// stays within the maximum.
		if (this.occurrences.size() >= this.maxOccurrences
			|| bytes < 0L
			|| bytes > this.maxAccountedInputBytes - this.accountedInputBytes) {
			throw new CapacityExceededException();
		}
	}

	public void requirePreparationCapacity(boolean freshEntry) {
		// Each record costs 16 metadata bytes, plus 64 the first time a Prepared instance is seen.
		var bytes = 16L + (freshEntry ? 64L : 0L);
		if (bytes > this.maxAccountedInputBytes - this.preparationMetadataBytes) {
			throw new CapacityExceededException();
		}
		/* Also checks the occurrence count. */
		this.requireCapacity(0L);
	}

	public Occurrence record(Input input, CpuReference reference) {
		return this.record(input, reference, null);
	}

	public Occurrence record(Input input, CpuReference reference, CpuReference oracleReference) {
		// Both capacity checks run before any state changes, so a CapacityExceededException leaves
		// the lease as it was.
		var additionalBytes = this.additionalAccountedBytes(input);
		this.requireCapacity(additionalBytes);
		var freshPrepared = input.prepared != null
			&& !this.admittedPrepared.containsKey(input.prepared);
		this.requirePreparationCapacity(freshPrepared);
		var key = cacheKey(input);
		// For occurrences under one key recorded at ordinals 0, 3 and 5, the links are (0, -1),
		// (0, 0) and (0, 3).
		var previous = key == null ? null : this.cacheTails.get(key);
		var ordinal = this.occurrences.size();
		var link = key == null
			? null
			: new CacheLink(
			previous == null ? ordinal : previous.firstOrdinal,
			previous == null ? -1 : previous.lastOrdinal
		);
		var occurrence = new Occurrence(ordinal, input, link, reference, oracleReference);
		this.occurrences.add(occurrence);
		if (key != null) {
			this.cacheTails.put(key, new CacheTail(link.firstOrdinal, ordinal));
		}
		if (input.state != null) {
			this.admittedStates.put(input.state, Boolean.TRUE);
		}
		if (input.binding != null) {
			this.admittedBindings.put(input.binding, Boolean.TRUE);
		}
		if (input.prepared != null) {
			this.admittedPrepared.put(input.prepared, Boolean.TRUE);
		}
		// Charged for every record, including those without a prepared entry.
		this.preparationMetadataBytes += 16L + (freshPrepared ? 64L : 0L);
		this.accountedInputBytes += additionalBytes;
		return occurrence;
	}

	public long additionalAccountedBytes(Input input) {
		// Only an ACTIVE prepared entry not yet admitted adds 64 bytes; state and binding sizes
		// count only the first time those instances appear.
		var preparedBytes = input.prepared != null
			&& input.prepared.mode == Prepared.Mode.ACTIVE
			&& !this.admittedPrepared.containsKey(input.prepared) ? 64 : 0;
		return 100
			+ preparedBytes
			+ (input.state == null || this.admittedStates.containsKey(input.state)
			? 0L
			: input.state.accountedBytes())
			+ (input.binding == null || this.admittedBindings.containsKey(input.binding)
			? 0L
			: input.binding.accountedBytes());
	}

	private static CacheKey cacheKey(Input input) {
		// Non-cacheable inputs and inputs without a binding get no key, so they neither read nor
		// feed the memo and carry no CacheLink.
		return input.cacheable && input.binding != null
			? new CacheKey(input.bindingGeneration, input.binding.id)
			: null;
	}

	public int size() { return this.occurrences.size(); }
	/**
	 * Snapshot; occurrences recorded later do not appear in it.
	 */
	public List<Occurrence> occurrences() { return List.copyOf(this.occurrences); }
	public int resolvedCount() { return this.resolved; }
	public long accountedInputBytes() { return this.accountedInputBytes; }
	public long preparationMetadataBytes() { return this.preparationMetadataBytes; }
	public int preparedEntryCount() { return this.admittedPrepared.size(); }

	public List<Value> oraclePrefix(List<Occurrence> prefix) {
		// The prefix must be this lease's first occurrences in order, each with an oracle
		// reference; the detached lease holds exactly that many, uses the same byte ceiling and
		// has its own memo, so resolving it leaves this lease's values untouched.
		if (prefix.size() > this.occurrences.size()) {
			throw new IllegalArgumentException("Unknown oracle prefix");
		}
		/* Replays the prefix through a fresh lease using the oracle references. */
		var detached = new GarmentGpuSkinLease(prefix.size(), this.maxAccountedInputBytes);
		for (var position = 0; position < prefix.size(); position++) {
			var occurrence = prefix.get(position);
			if (occurrence.lease() != this
				|| occurrence.ordinal != position
				|| this.occurrences.get(position) != occurrence
				|| occurrence.oracleReference == null) {
				throw new IllegalArgumentException(
					"Missing pure, contiguous garment oracle history"
				);
			}
			detached.record(occurrence.input, occurrence.oracleReference);
		}
		detached.materializePending();
		var values = new ArrayList<Value>(prefix.size());
		for (var occurrence : detached.occurrences) {
			values.add(occurrence.value);
		}
		return List.copyOf(values);
	}

	public void materializePending() { this.resolveThrough(this.occurrences.size()); }

	/**
	 * If evaluate throws, resolved does not advance and the reference is kept, so the next call
	 * retries that same occurrence; the finally block clears the reentry flag either way.
	 */
	private void resolveThrough(int end) {
		if (this.resolving) {
			throw new IllegalStateException("Recursive garment epoch resolution");
		}
		this.resolving = true;
		try {
			while (this.resolved < end) {
			var occurrence = this.occurrences.get(this.resolved);
			var input = occurrence.input;
			var key = cacheKey(input);
			// A host-cached value wins over the memo and the reference, and a successful one is
			// memoized for later occurrences with the same key.
			var value = input.hostCached;
			if (value == null && key != null) {
				value = this.firstSuccess.get(key);
			}
			if (value == null) {
				/* Each reference is evaluated at most once, in ordinal order. */
				value = occurrence.reference.evaluate();
			}
			if (key != null && value.successful) {
				this.firstSuccess.putIfAbsent(key, value);
			}
			occurrence.value = value;
			// Drops the used reference so it is not evaluated again and can be released.
			occurrence.reference = null;
			this.resolved++;
			}
		} finally {
			this.resolving = false;
		}
	}

	public final class Occurrence {
		private final int ordinal;
		private final Input input;
		private final CacheLink cacheLink;
		private CpuReference reference;
		private final CpuReference oracleReference;
		/**
		 * Null until this occurrence is resolved.
		 */
		private Value value;

		private Occurrence(
			int ordinal,
			Input input,
			CacheLink cacheLink,
			CpuReference reference,
			CpuReference oracleReference
		) {
			this.ordinal = ordinal;
			this.input = input;
			this.cacheLink = cacheLink;
			this.reference = reference;
			this.oracleReference = oracleReference;
		}

		public int ordinal() { return this.ordinal; }
		public GarmentGpuSkinLease lease() { return GarmentGpuSkinLease.this; }
		public Input input() { return this.input; }
		public CpuReference oracleReference() { return this.oracleReference; }
		public CacheLink cacheLink() { return this.cacheLink; }
		public boolean materialized() { return this.value != null; }
		public Value materialize() {
			// Also resolves every earlier pending occurrence, since resolution is ordinal-ordered;
			// an already resolved occurrence returns at once.
			GarmentGpuSkinLease.this.resolveThrough(this.ordinal + 1);
			return this.value;
		}
	}

	public static final class CapacityExceededException extends RuntimeException {
		public CapacityExceededException() {
			super("Garment Skin lease capacity exceeded");
		}
	}
}
