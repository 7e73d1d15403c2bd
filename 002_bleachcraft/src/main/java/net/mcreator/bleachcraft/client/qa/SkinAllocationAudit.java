/*
 * Records, for one audit window at a time, how skin caches are published, filled, grown and
 * traversed, split by actor slot and by base versus decal kind. The static methods forward each
 * event to one shared Collector only when the system property is set and the event's window
 * generation matches the one captured by beginWindow, so beginWindow must run first and endWindow
 * builds the report and deactivates the collector. The collector keeps a chained hash table of
 * weakly held skins, a fixed-depth stack of open traversals with matching tokens, and per-bucket
 * counters and histograms. Each store removes its entry's current contribution, updates the entry,
 * then adds it back, so the totals always reflect each entry's latest observation. All recording
 * is bound to the thread that opened the window.
 */
package net.mcreator.bleachcraft.client.qa;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Windowed per-actor, per-kind skin-cache ledger.
 *
 * <p>Skins are tracked through weak references up to a fixed entry limit.
 * When a skin is collected its entry leaves the table, but its last observed
 * contribution stays in the counters and histograms.
 */
public final class SkinAllocationAudit {
   public static final String PROPERTY = "bleachcraft.skinAllocationAudit";
   /**
    * Boolean.getBoolean reads the JVM system property once at class initialisation; when it is
    * false COLLECTOR stays null, so every ENABLED check below guards a null dereference.
    */
   public static final boolean ENABLED = Boolean.getBoolean(PROPERTY);

   /**
    * With a cap of 16,384 the table gets highestOneBit(16,384) * 2 = 32,768 chains.
    */
   private static final Collector COLLECTOR = !ENABLED ? null : new Collector(true, 16_384);
   /**
    * Pass codes occupy the low two bits of a traversal token, so any value must stay within 0..3.
    */
   public static final int PASS_UNKNOWN = 0;
   public static final int NORMAL_CONTEXT = 1;
   public static final int IRIS_SHADOW = 2;

   private SkinAllocationAudit() {
   }

   /**
    * A window starts only while HumanoidWorkAudit reports an active audit; the collector adopts
    * that audit's generation, and every later event must report the same generation to be counted.
    */
   public static void beginWindow(String auditSession, String window) {
      if (ENABLED && HumanoidWorkAudit.active()) {
         COLLECTOR.begin(auditSession, window, HumanoidWorkAudit.windowGeneration());
      }
   }

   /**
    * The origin comes from HumanoidWorkAudit.skinOrigin and is decoded in publish as a generation
    * in the high half and an actor slot plus one in the low half.
    */
   public static void base(Object skin) {
      if (ENABLED && COLLECTOR.acceptGeneration(HumanoidWorkAudit.windowGeneration())) {
         COLLECTOR.publish(skin, null, HumanoidWorkAudit.skinOrigin());
      }
   }

   /**
    * Passing 0 as the origin makes publish take the actor from the base's tracked entry, so a
    * decal is attributed only if its base was published with a known origin in this window.
    */
   public static void decal(Object decal, Object base) {
      if (ENABLED && COLLECTOR.acceptGeneration(HumanoidWorkAudit.windowGeneration())) {
         COLLECTOR.publish(decal, base, 0L);
      }
   }

   /**
    * high is the slot index written, duplicate marks a write to an already occupied slot, and the
    * old and new capacity and float counts describe any reallocation made by this store.
    */
   public static void stored(Object skin, int high, boolean duplicate, int oldCapacity, int oldFloats,
         int newCapacity, int newFloats, int newLastGrowthMinimum) {
      if (ENABLED && COLLECTOR.acceptGeneration(HumanoidWorkAudit.windowGeneration())) {
         COLLECTOR.stored(skin, high, duplicate, oldCapacity, oldFloats, newCapacity, newFloats,
               newLastGrowthMinimum);
      }
   }

   /**
    * The returned token must be handed to endTraversal; 0 means ignored, and exit treats 0 as a
    * no-op, so calls stay paired even when nothing was recorded.
    */
   public static long beginTraversal(Object skin, boolean topologyOnly) {
      return !ENABLED || !COLLECTOR.acceptGeneration(HumanoidWorkAudit.windowGeneration())
            ? 0L
            : COLLECTOR.enter(skin, topologyOnly, PASS_UNKNOWN);
   }

   /**
    * This is not restricted to the owner thread; once set, acceptGeneration refuses every later
    * event in the window and the report is marked incomplete.
    */
   public static void invalidateLevel() {
      if (ENABLED) {
         COLLECTOR.invalidLevel = true;
      }
   }

   /**
    * Recorded only from the owner thread during an active window, and it marks the whole window's
    * diagnostic as incomplete.
    */
   public static void renderCacheReset() {
      if (ENABLED && COLLECTOR.allowed()) {
         COLLECTOR.renderCacheReset = true;
      }
   }

   public static void endTraversal(long token) {
      if (ENABLED) {
         COLLECTOR.exit(token);
      }
   }

   /**
    * Disabled runs get an empty immutable map; otherwise the collector's mutable report is
    * extended with values copied from the work map, with defaults for missing keys. A work map
    * whose "complete" value is not Boolean.TRUE forces diagnosticComplete to false, overriding the
    * collector's own verdict.
    */
   public static Map<String, Object> endWindow(boolean aborted, Map<String, Object> work) {
      if (!ENABLED) {
         return Map.of();
      }
      Map<String, Object> out = COLLECTOR.end(aborted);
      out.put("humanoidWorkAuditEnabled", HumanoidWorkAudit.enabled());
      out.put("actors", work.getOrDefault("actors", List.of()));
      out.put("levelGeneration", work.getOrDefault("levelGeneration", -1));
      out.put("completedRenderIntervals", work.getOrDefault("completedRenderIntervals", 0));
      out.put("partialRenderIntervals", work.getOrDefault("partialRenderIntervals", 0));
      if (!Boolean.TRUE.equals(work.get("complete"))) {
         out.put("diagnosticComplete", false);
      }
      return out;
   }

   /**
    * Holds all window state, and allowed() keeps recording to the owner thread; the enabled flag
    * lets a disabled instance keep every array null.
    */
   static final class Collector {
      /**
       * Slots 0..255 are real actors and slot 256 collects unknown or out-of-range origins; each
       * slot has an even bucket for base caches and an odd one for decals, giving 514 buckets.
       */
      static final int UNKNOWN = 256;
      static final int BUCKETS = (UNKNOWN + 1) * 2;
      /**
       * Enter calls beyond this nesting depth are counted as stack overflow and receive token 0.
       */
      static final int DEPTH = 16;
      /**
       * Column indices into each counts row; NAMES holds the report key for each index in the same
       * order, so the two must change together.
       */
      static final int CREATED = 0;
      static final int ZERO = 1;
      static final int UNIQUE = 2;
      static final int GAPS = 3;
      static final int FLOOR = 4;
      static final int SLACK = 5;
      static final int CAPACITY = 6;
      static final int OVERWRITES = 7;
      static final int GROWTH = 8;
      static final int NEW_BYTES = 9;
      static final int COPY_BYTES = 10;
      static final int TRAVERSALS = 11;
      static final int TOPOLOGY = 12;
      static final int AFTER_TRAVERSAL_GROWTH = 13;
      static final int COUNTERS = 14;
      static final String[] NAMES = {
            "freshCaches", "zeroStoreCaches", "occupiedSlots", "gapsBelowHighWater",
            "minimumFloorExcessSlots", "growthSlackSlots", "observedCapacitySlots",
            "overwrites", "growthEvents", "requestedNewArrayPayloadBytes",
            "copiedOldArrayPayloadBytes", "traversals", "topologyOnlyTraversals",
            "growthAfterPriorObservedTraversal"
      };

      final boolean enabled;
      final int cap;
      final ReferenceQueue<Object> queue;
      /**
       * The length is a power of two so hash & (length - 1) picks a chain.
       */
      final Entry[] table;
      /**
       * One slot per open traversal, parallel to tokens; an untracked skin leaves a null here but
       * still occupies a level.
       */
      final Entry[] stack;
      final long[][] counts;
      /**
       * Occupancy and density rows use ratioBin's six bins; capacity, high-water and first-id rows
       * use capacityBin's eight.
       */
      final long[][] occupancyBins;
      final long[][] densityBins;
      final long[][] capacityBins;
      final long[][] highWaterBins;
      final long[][] firstIdBins;
      /** Per pass (unknown, normal, Iris shadow): new slots, growth events and grown payload bytes. */
      final long[][] passCounts;
      /**
       * Token of each open traversal; exit pops a level only when given the top token.
       */
      final long[] tokens;

      /**
       * Thread id captured by begin; calls from any other thread set wrongThread and are ignored.
       */
      private long owner;
      private long generation;
      /**
       * Incremented on each successful enter; only its low 30 bits go into a token.
       */
      private long serial;
      private long publications;
      private long collected;
      private long refused;
      private long unknownEvents;
      private long unknownPublications;
      private long outsideStores;
      private long staleTokens;
      private long stackOverflow;
      /**
       * Counts traversals of tracked skins starting from 1, so an entry's firstSequence of 0 means
       * it was never traversed.
       */
      private long sequence;
      private long recurrences;
      private long unknownTraversals;
      private long unknownGrowth;
      private long unknownNewBytes;
      private long unknownCopyBytes;
      private long unknownOverwrites;
      /**
       * Number of entries in the table; publish refuses new skins once it equals cap, and drain
       * lowers it.
       */
      private int live;
      private int peak;
      private int depth;
      /**
       * Volatile because allowed() writes it from whichever thread calls in, not only the owner.
       */
      private volatile boolean wrongThread;
      private boolean active;
      private boolean saturated;
      private boolean invariantFailure;
      private boolean invalidLevel;
      private boolean generationMismatch;
      private boolean renderCacheReset;
      private String session;
      private String window;

      /**
       * The identity hash is cached because the referent may already be cleared when drain has to
       * find the chain. unique counts distinct successful stores, high is the largest stored slot
       * (-1 before any), and firstId is the first stored slot.
       */
      static final class Entry extends WeakReference<Object> {
         final int hash;
         final int bucket;
         final boolean originKnown;
         Entry next;
         int unique;
         int high = -1;
         int capacity;
         int floats;
         int lastGrowthMinimum;
         int firstId = -1;
         int lastPass = -1;
         long traversals;
         long firstSequence;
         long lastSequence;

         Entry(Object referent, ReferenceQueue<Object> queue, int hash, int bucket,
               boolean originKnown) {
            super(referent, queue);
            this.hash = hash;
            this.bucket = bucket;
            this.originKnown = originKnown;
         }
      }

      /**
       * cap must be at least 1. Since highestOneBit(cap) is at most cap and more than cap / 2, the
       * table always has more chains than entries: cap 10,000 gives 8,192 * 2 = 16,384.
       */
      Collector(boolean enabled, int cap) {
         if (cap < 1) {
            throw new IllegalArgumentException("cap");
         }
         this.enabled = enabled;
         this.cap = cap;
         queue = enabled ? new ReferenceQueue<>() : null;
         table = enabled ? new Entry[Integer.highestOneBit(cap) * 2] : null;
         stack = enabled ? new Entry[DEPTH] : null;
         tokens = enabled ? new long[DEPTH] : null;
         counts = enabled ? new long[BUCKETS][COUNTERS] : null;
         occupancyBins = enabled ? new long[BUCKETS][6] : null;
         densityBins = enabled ? new long[BUCKETS][6] : null;
         capacityBins = enabled ? new long[BUCKETS][8] : null;
         highWaterBins = enabled ? new long[BUCKETS][8] : null;
         firstIdBins = enabled ? new long[BUCKETS][8] : null;
         passCounts = enabled ? new long[BUCKETS][9] : null;
      }

      /**
       * Clearing the table drops the previous window's entries without counting them as collected.
       * Their references may still be enqueued later, but drain will not find them in any chain,
       * so live and collected stay unchanged.
       */
      void begin(String auditSession, String auditWindow, long windowGeneration) {
         if (!enabled) {
            return;
         }
         Arrays.fill(table, null);
         Arrays.fill(stack, null);
         while (queue.poll() != null) {
         }
         for (var set : new long[][][] {
               counts, occupancyBins, densityBins, capacityBins, highWaterBins, firstIdBins,
               passCounts
         }) {
            for (long[] bins : set) {
               Arrays.fill(bins, 0L);
            }
         }
         session = auditSession;
         window = auditWindow;
         generation = windowGeneration;
         owner = Thread.currentThread().threadId();
         outsideStores = 0L;
         unknownPublications = 0L;
         unknownEvents = 0L;
         refused = 0L;
         collected = 0L;
         publications = 0L;
         unknownTraversals = 0L;
         recurrences = 0L;
         sequence = 0L;
         serial = 0L;
         stackOverflow = 0L;
         staleTokens = 0L;
         unknownOverwrites = 0L;
         unknownCopyBytes = 0L;
         unknownNewBytes = 0L;
         unknownGrowth = 0L;
         depth = 0;
         peak = 0;
         live = 0;
         renderCacheReset = false;
         generationMismatch = false;
         invalidLevel = false;
         invariantFailure = false;
         saturated = false;
         wrongThread = false;
         active = true;
      }

      /**
       * Requires an active window and the owner thread; a call from another thread is flagged
       * rather than recorded.
       */
      private boolean allowed() {
         if (!enabled || !active) {
            return false;
         }
         if (Thread.currentThread().threadId() != owner) {
            wrongThread = true;
            return false;
         }
         return true;
      }

      /**
       * A stale generation or an invalidated level both set generationMismatch, so invalidateLevel
       * also produces a mismatch on the next event.
       */
      boolean acceptGeneration(long current) {
         if (!allowed()) {
            return false;
         }
         if (current != generation || invalidLevel) {
            generationMismatch = true;
            return false;
         }
         return true;
      }

      /**
       * Saturating addition for positive amounts: MAX_VALUE - 1 plus 5 returns MAX_VALUE and sets
       * saturated. Negative amounts, which contribution passes when removing, are added without a
       * check.
       */
      private long sum(long value, long add) {
         if (add > 0L && value > Long.MAX_VALUE - add) {
            saturated = true;
            return Long.MAX_VALUE;
         }
         return value + add;
      }

      private void add(int bucket, int counter, long add) {
         counts[bucket][counter] = sum(counts[bucket][counter], add);
      }

      /**
       * Compares the cached hash before the referent, and a cleared entry returns null from get,
       * so it never matches a live skin.
       */
      private Entry find(Object skin) {
         int hash = System.identityHashCode(skin);
         for (Entry entry = table[hash & (table.length - 1)]; entry != null; entry = entry.next) {
            if (entry.hash == hash && entry.get() == skin) {
               return entry;
            }
         }
         return null;
      }

      /**
       * Unlinks each collected entry from its chain without calling contribution, so its last
       * observation stays in the counters and histograms.
       */
      void drain() {
         Entry entry;
         while ((entry = (Entry) queue.poll()) != null) {
            int index = entry.hash & (table.length - 1);
            Entry previous = null;
            for (Entry candidate = table[index]; candidate != null; candidate = candidate.next) {
               if (candidate == entry) {
                  if (previous == null) {
                     table[index] = candidate.next;
                  } else {
                     previous.next = candidate.next;
                  }
                  candidate.next = null;
                  live--;
                  collected = sum(collected, 1L);
                  break;
               }
               previous = candidate;
            }
         }
      }

      /**
       * Draining first frees room so a collected skin does not hold a slot against the cap.
       */
      void publish(Object skin, Object base, long baseOrigin) {
         if (!allowed()) {
            return;
         }
         drain();
         publications = sum(publications, 1L);
         Entry parent = base == null ? null : find(base);
         // A base origin is known only when it is nonzero and its high half equals this window's
         // generation; a decal inherits knowledge from its parent entry.
         boolean trustedOrigin = base == null ? baseOrigin != 0L
                  && baseOrigin >>> 32 == generation : parent != null && parent.originKnown;
         // The low half of a base origin holds the actor slot plus one.
         int actor = !trustedOrigin ? UNKNOWN : base == null
                  ? (int) baseOrigin - 1
                  : parent.bucket / 2;
         // A low half of 0 gives -1, and values past 256 also land here; both go to the unknown
         // slot.
         if (actor < 0 || actor >= UNKNOWN) {
            actor = UNKNOWN;
            trustedOrigin = false;
         }
         if (!trustedOrigin) {
            unknownPublications = sum(unknownPublications, 1L);
         }
         // Publications and unknown origins are counted before the cap check, and a refused skin
         // is never tracked, so its later stores count as unknown events.
         if (live == cap) {
            refused = sum(refused, 1L);
            return;
         }
         // A second publication of a skin within one window is flagged and the original entry is
         // kept unchanged.
         if (find(skin) != null) {
            invariantFailure = true;
            return;
         }
         int hash = System.identityHashCode(skin);
         // Example: a decal for actor 5 goes to bucket 5 * 2 + 1 = 11.
         int bucket = actor * 2 + (base == null ? 0 : 1);
         Entry entry = new Entry(skin, queue, hash, bucket, trustedOrigin);
         int index = hash & (table.length - 1);
         entry.next = table[index];
         table[index] = entry;
         live++;
         peak = Math.max(peak, live);
         // A new entry has capacity 0, unique 0, high -1 and firstId -1, so contribution places it
         // in bin 0 of every histogram.
         add(bucket, CREATED, 1L);
         add(bucket, ZERO, 1L);
         contribution(entry, 1);
      }

      /**
       * Returns 0 only when total is 0; a value of 0 out of a positive total falls in bin 1.
       * Example: 30 of 100 gives 3000, which is above 2500 and at most 5000, so bin 3.
       */
      private static int ratioBin(int value, int total) {
         if (total == 0) {
            return 0;
         }
         long percent = value * 100L;
         return percent <= total * 10L ? 1 : percent <= total * 25L ? 2
               : percent <= total * 50L ? 3 : percent <= total * 75L ? 4 : 5;
      }

      /**
       * Example: 1500 gives 1499 / 1024 = 1, log2 0, bin 2; 4096 gives 3 and bin 3; 4097 gives 4
       * and bin 4; anything beyond 32,768 is capped at bin 7.
       */
      private static int capacityBin(int capacity) {
         if (capacity == 0) {
            return 0;
         }
         if (capacity <= 1024) {
            return 1;
         }
         return Math.min(7, 2 + (31 - Integer.numberOfLeadingZeros((capacity - 1) / 1024)));
      }

      private void histogram(long[][] bins, int bucket, int bin, int sign) {
         bins[bucket][bin] = sum(bins[bucket][bin], sign);
      }

      /**
       * sign is +1 to add an entry's state and -1 to remove it; stored brackets each update with
       * both, so every entry is counted once. For a stored entry, capacity splits into unique +
       * gaps + floor excess + slack.
       */
      private void contribution(Entry entry, int sign) {
         int bucket = entry.bucket;
         if (entry.unique != 0) {
            // Example: unique 3, high 9, minimum 128, capacity 128 gives span 10, gaps 7, floor
            // excess 118, slack 0, summing to 128.
            int span = entry.high + 1;
            int floor = Math.max(entry.lastGrowthMinimum, span);
            add(bucket, UNIQUE, (long) sign * entry.unique);
            add(bucket, GAPS, (long) sign * (span - entry.unique));
            add(bucket, FLOOR, (long) sign * (floor - span));
            add(bucket, SLACK, (long) sign * (entry.capacity - floor));
         }
         add(bucket, CAPACITY, (long) sign * entry.capacity);
         histogram(occupancyBins, bucket, ratioBin(entry.unique, entry.capacity), sign);
         histogram(densityBins, bucket, ratioBin(entry.unique, entry.high + 1), sign);
         histogram(capacityBins, bucket, capacityBin(entry.capacity), sign);
         histogram(highWaterBins, bucket, capacityBin(entry.high + 1), sign);
         // Adding one maps the unset firstId of -1 to bin 0.
         histogram(firstIdBins, bucket, capacityBin(entry.firstId + 1), sign);
      }

      /**
       * Stores for untracked skins go only to the window-wide unknown counters.
       */
      void stored(Object skin, int high, boolean duplicate, int oldCapacity, int oldFloats,
            int newCapacity, int newFloats, int newLastGrowthMinimum) {
         if (!allowed()) {
            return;
         }
         Entry entry = find(skin);
         boolean grew = newCapacity != oldCapacity || newFloats != oldFloats;
         if (entry == null) {
            unknownEvents = sum(unknownEvents, 1L);
            if (duplicate) {
               unknownOverwrites = sum(unknownOverwrites, 1L);
            }
            if (grew) {
               unknownGrowth = sum(unknownGrowth, 1L);
               unknownNewBytes = sum(unknownNewBytes, newCapacity + 4L * newFloats);
               unknownCopyBytes = sum(unknownCopyBytes, oldCapacity + 4L * oldFloats);
            }
            return;
         }
         // The pass is read from the top token's low two bits only when this entry is the
         // innermost open traversal; otherwise the store counts as outside any observed traversal.
         int innermost = depth > 0 && stack[depth - 1] == entry
               ? (int) (tokens[depth - 1] & 3L)
               : PASS_UNKNOWN;
         if (depth == 0 || stack[depth - 1] != entry) {
            outsideStores = sum(outsideStores, 1L);
         }
         contribution(entry, -1);
         // An overwrite leaves unique, high and firstId unchanged.
         if (duplicate) {
            add(entry.bucket, OVERWRITES, 1L);
         } else {
            // The first successful store moves the entry out of the zero-store count and records
            // its first slot.
            if (entry.unique == 0) {
               add(entry.bucket, ZERO, -1L);
               entry.firstId = high;
            }
            entry.unique++;
            entry.high = Math.max(entry.high, high);
            // passCounts columns per pass: pass * 3 holds new slots, +1 growth events, +2 grown
            // payload bytes.
            passCounts[entry.bucket][innermost * 3] =
                  sum(passCounts[entry.bucket][innermost * 3], 1L);
         }
         if (grew) {
            entry.lastGrowthMinimum = newLastGrowthMinimum;
            add(entry.bucket, GROWTH, 1L);
            // Payload is capacity plus four bytes per float, for the new arrays and for the copied
            // old ones.
            add(entry.bucket, NEW_BYTES, newCapacity + 4L * newFloats);
            add(entry.bucket, COPY_BYTES, oldCapacity + 4L * oldFloats);
            // While inside this entry's own traversal that traversal is already counted, so the
            // threshold is 1: growth during the first traversal is not counted.
            if (entry.traversals > (depth > 0 && stack[depth - 1] == entry ? 1L : 0L)) {
               add(entry.bucket, AFTER_TRAVERSAL_GROWTH, 1L);
            }
            passCounts[entry.bucket][innermost * 3 + 1] =
                  sum(passCounts[entry.bucket][innermost * 3 + 1], 1L);
            passCounts[entry.bucket][innermost * 3 + 2] = sum(
                  passCounts[entry.bucket][innermost * 3 + 2], newCapacity + 4L * newFloats);
         }
         // Capacity and floats are refreshed even without growth, while lastGrowthMinimum keeps
         // its value from the latest growth.
         entry.capacity = newCapacity;
         entry.floats = newFloats;
         // Checks that the slot is non-negative, unique does not exceed the span, high is below
         // capacity, there are seven floats per slot, nothing shrinks, and a growth minimum is 128
         // or 1024 and within capacity, or 0 without growth. A breach only sets the flag; the
         // entry is still updated.
         if (high < 0 || entry.unique > entry.high + 1 || entry.high >= newCapacity
               || newFloats != 7L * newCapacity || oldCapacity > newCapacity
               || oldFloats > newFloats
               || grew && newLastGrowthMinimum != 128 && newLastGrowthMinimum != 1024
               || grew && newLastGrowthMinimum > newCapacity
               || !grew && newLastGrowthMinimum != 0) {
            invariantFailure = true;
         }
         contribution(entry, 1);
      }

      long enter(Object skin, boolean topologyOnly, int pass) {
         if (!allowed()) {
            return 0L;
         }
         // Draining first keeps collected skins from occupying chains.
         drain();
         // An overflowed enter pushes nothing and returns 0, which exit ignores.
         if (depth == DEPTH) {
            stackOverflow = sum(stackOverflow, 1L);
            return 0L;
         }
         Entry entry = find(skin);
         if (entry == null) {
            unknownTraversals = sum(unknownTraversals, 1L);
         } else {
            add(entry.bucket, topologyOnly ? TOPOLOGY : TRAVERSALS, 1L);
            sequence = sum(sequence, 1L);
            if (entry.firstSequence == 0L) {
               entry.firstSequence = sequence;
            }
            entry.lastSequence = sequence;
            // Counts a traversal whose known pass differs from the entry's previous known pass.
            if (entry.lastPass > PASS_UNKNOWN && pass > PASS_UNKNOWN
                  && pass != entry.lastPass) {
               recurrences = sum(recurrences, 1L);
            }
            entry.lastPass = pass;
            entry.traversals = sum(entry.traversals, 1L);
         }
         // Generation in the high half, a running serial above the two pass bits.
         long token = generation << 32 | ((serial += 1L) & 0x3fffffffL) << 2 | pass;
         stack[depth] = entry;
         tokens[depth++] = token;
         return token;
      }

      /**
       * Only the top token of the current generation pops a level; any other is counted as stale
       * and the stack is left unchanged, so the open traversal shows up in openTraversalsAtEnd.
       */
      void exit(long token) {
         if (token == 0L || !allowed()) {
            return;
         }
         if (depth == 0 || tokens[depth - 1] != token || token >>> 32 != generation) {
            staleTokens = sum(staleTokens, 1L);
            return;
         }
         stack[--depth] = null;
      }

      /**
       * The fixed descriptive keys are written first, so even a not_enabled report carries them.
       * That early return leaves all state untouched; otherwise active is cleared and later events
       * are ignored until the next begin.
       */
      Map<String, Object> end(boolean aborted) {
         Map<String, Object> out = new LinkedHashMap<>();
         out.put("schema", "bleachcraft-skin-allocation-v2");
         out.put("requested", enabled);
         out.put("allocationPolicy",
               "generation_binding_count_le128_min128_else_min1024; "
                     + "leaving128_reconstructs_legacy1024_growth");
         out.put("minimumFloorSemantics",
               "minimum_applied_at_latest_growth; unchanged_on_no_growth_stores");
         out.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
         out.put("measurementValid", false);
         out.put("observedLastConsumerOnly", true);
         out.put("safeRetirementProved", false);
         if (!allowed()) {
            out.put("status", "not_enabled");
            out.put("reason", "no_active_work_audit_window");
            out.put("diagnosticComplete", false);
            return out;
         }
         drain();
         active = false;
         out.put("status", "observed");
         out.put("auditSession", session);
         out.put("window", window);
         out.put("generation", generation);
         out.put("parentBinding", "immutable_jar_and_scene_settings_in_parent_row");
         out.put("property", PROPERTY);
         out.put("simultaneousEntryLimit", cap);
         out.put("cumulativePublications", publications);
         out.put("peakTrackedEntries", peak);
         out.put("collectedLastObservations", collected);
         out.put("windowEndRightCensoredEntries", live);
         out.put("refusedPublications", refused);
         out.put("unknownOriginPublications", unknownPublications);
         out.put("originOutsideWindowOrMissedStoreEvents", unknownEvents);
         out.put("unknownOriginTraversalCalls", unknownTraversals);
         out.put("unknownGrowthEvents", unknownGrowth);
         out.put("unknownRequestedNewArrayPayloadBytes", unknownNewBytes);
         out.put("unknownCopiedOldArrayPayloadBytes", unknownCopyBytes);
         out.put("unknownOverwrites", unknownOverwrites);
         out.put("outsideObservedTraversalStores", outsideStores);
         out.put("staleTokens", staleTokens);
         out.put("openTraversalsAtEnd", depth);
         out.put("traversalStackOverflow", stackOverflow);
         out.put("wrongThread", wrongThread);
         out.put("arithmeticSaturated", saturated);
         out.put("invariantFailure", invariantFailure);
         out.put("aborted", aborted);
         out.put("invalidLevel", invalidLevel);
         out.put("generationMismatch", generationMismatch);
         out.put("renderCacheReset", renderCacheReset);
         out.put("passAttestation", "PASS_UNKNOWN; no_backend_predicate_exposed");
         out.put("observedPassRecurrences", recurrences);
         out.put("payloadSemantics",
               "logical_array_payload_excludes_headers_alignment_GC; copies_separate; not_peak_live_memory");
         out.put("occupancySemantics",
               "fresh_cache_union_of_successful_slots; last_observation_retained_after_collection; not_release_barrier");
         out.put("passSemantics", "first_publication_and_growth_attribution_only_not_unique_consumed_geometry");
         out.put("ratioBins", List.of("empty", "(0,.1]", "(.1,.25]", "(.25,.5]", "(.5,.75]", "(.75,1]"));
         out.put("capacityBins", List.of("0", "1..1024", "1025..2048", "2049..4096",
               "4097..8192", "8193..16384", "16385..32768", "32769+"));
         List<Map<String, Object>> rows = new ArrayList<>();
         for (int bucket = 0; bucket < BUCKETS; bucket++) {
            // Rows are emitted only for buckets with at least one publication.
            if (counts[bucket][CREATED] == 0L) {
               continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("actorSlot", bucket / 2);
            row.put("cacheKind", bucket % 2 == 0 ? "BASE" : "DECAL");
            for (int i = 0; i < COUNTERS; i++) {
               row.put(NAMES[i], counts[bucket][i]);
            }
            // Under the seven-floats invariant each slot holds 1 + 4 * 7 = 29 bytes, so capacity
            // 1024 reports 29,696 bytes; a product that would overflow saturates instead.
            row.put("observedCapacityPayloadBytes",
                  sum(0L, counts[bucket][CAPACITY] > Long.MAX_VALUE / 29L
                        ? saturatedPayload() : counts[bucket][CAPACITY] * 29L));
            // Cloned because the next begin zeroes these arrays in place.
            row.put("occupancyOverCapacityBins", occupancyBins[bucket].clone());
            row.put("occupancyOverHighWaterSpanBins", densityBins[bucket].clone());
            row.put("observedCapacityBins", capacityBins[bucket].clone());
            row.put("successfulHighWaterSpanBins", highWaterBins[bucket].clone());
            row.put("firstSuccessfulIdPlusOneBins", firstIdBins[bucket].clone());
            row.put("firstPublicationGrowthAndPayloadByPassUnknownNormalShadow",
                  passCounts[bucket].clone());
            rows.add(row);
         }
         out.put("actorCacheBuckets", rows);
         // collected, outsideStores and the unknown growth, byte and overwrite counters are
         // reported but do not affect completeness.
         out.put("diagnosticComplete", !(aborted || wrongThread || saturated
               || invariantFailure || invalidLevel || generationMismatch
               || renderCacheReset || refused != 0L || unknownPublications != 0L
               || unknownEvents != 0L || unknownTraversals != 0L
               || staleTokens != 0L || stackOverflow != 0L || depth != 0));
         return out;
      }

      /**
       * Marks the report saturated whenever the payload product would overflow.
       */
      private long saturatedPayload() {
         saturated = true;
         return Long.MAX_VALUE;
      }
   }
}
