/*
 * Counts how much clip work would repeat for the same resource volume and head-corner key within
 * one sampling window, without skipping any real work. beginWindow opens a Session, callers reach
 * it through activeSession, and each quad uses a Probe: reject or expose first if needed, then
 * begin, then the counters are raised, then finish or abort. endWindow returns the session's
 * snapshot map and closes it. A resource reload clears the modeled cache and bumps the session
 * generation, so probes begun before it are reported as stale. No method synchronizes on the
 * shared static session.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.security.CodeSource;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Enabled-only, observation-only reuse study for private resource hair Cutter passes. */
public final class HairClipReuseDiagnostic {
  public static final String PROPERTY = "bleachcraft.hairClipReuseDiagnostic";
  public static final String SCHEMA = "bleachcraft-hair-clip-reuse-diagnostic-v2";
  public static final String ELIGIBILITY = "owned-resource-volume-actual-head-corners-v2";
  /**
   * Read once at class load. ENABLED is true only if the property parses as true, ignoring case.
   * When it is off, beginWindow and resourcesReloaded do nothing and endWindow returns a
   * confirmation marked "disabled".
   */
  public static final String PROPERTY_VALUE = System.getProperty(PROPERTY, "false");
  public static final boolean ENABLED = Boolean.parseBoolean(PROPERTY_VALUE);

  /**
   * SLOTS is four times the entry capacity and must stay a power of two, because every probe
   * position is masked with SLOTS - 1.
   */
  static final int ENTRIES = 1024;
  static final int SLOTS = 4096;
  /**
   * Byte model: FIXED_BYTES is charged up front, and each resident entry adds ENTRY_BYTES plus its
   * plan size. Admission evicts until the total fits under TOTAL_BYTES, and a single plan over
   * PLAN_BYTES is never admitted.
   */
  static final long TOTAL_BYTES = 16L * 1024L * 1024L;
  static final long PLAN_BYTES = 64L * 1024L;
  static final long FIXED_BYTES = 256L * 1024L;
  static final long ENTRY_BYTES = 160L;
  private static Session active;

  private HairClipReuseDiagnostic() {}

  public static void beginWindow(String window, String auditSession) {
    if (!ENABLED) return;
    // Opening a window while one is active discards the old session without a snapshot.
    if (active != null) active.close();
    active = new Session(window, auditSession);
  }

  public static Map<String, Object> endWindow(
      String window, String auditSession, boolean partial) {
    Session session = active;
    // Cleared first, so a repeated endWindow returns the no-sample confirmation instead of
    // reporting the same session twice.
    active = null;
    if (session == null) {
      Map<String, Object> result = confirmation(window, auditSession, partial);
      result.put("sampleArmed", false);
      result.put("active", false);
      result.put("confirmation", ENABLED ? "enabled_no_active_sample" : "disabled");
      return result;
    }
    Map<String, Object> result = session.snapshot(partial);
    // snapshot reports the running flag, but the session is closed right after, so the value is
    // overridden to false.
    result.put("active", false);
    session.close();
    return result;
  }

  public static void resourcesReloaded() {
    if (active != null) active.invalidate();
  }

  static Session activeSession() {
    return ENABLED ? active : null;
  }

  private static Map<String, Object> confirmation(String window, String auditSession, boolean partial) {
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("schema", SCHEMA);
    result.put("eligibility", ELIGIBILITY);
    result.put("property", PROPERTY);
    result.put("propertyValue", PROPERTY_VALUE);
    result.put("enabled", ENABLED);
    result.put("window", window);
    result.put("auditSession", auditSession);
    result.put("partial", partial);
    result.put("observationOnly", true);
    // No work is ever skipped, so the avoided-operation counts stay zero.
    result.put("actualAvoidedOperations", 0L);
    result.put("emittedOpsAvoided", 0L);
    result.put("codeSource", codeSource());
    return result;
  }

  private static String codeSource() {
    try {
      CodeSource source = HairClipReuseDiagnostic.class.getProtectionDomain().getCodeSource();
      // A missing CodeSource and a denied lookup both yield "unavailable".
      return source == null ? "unavailable" : source.getLocation().toExternalForm();
    } catch (SecurityException unavailable) {
      return "unavailable";
    }
  }

  /**
   * Holds one window's counters and a modeled LRU cache in parallel arrays indexed by entry
   * number. keys has 12 ints per entry, costs has 7 longs per entry, and totals has 7 longs for
   * each of four groups: all scoped, eligible, nontrivial eligible, and useful hits.
   */
  static final class Session {
    private final String window;
    private final String auditSession;
    private final Object[] volumes = new Object[ENTRIES];
    private final int[] keys = new int[ENTRIES * 12];
    private final int[] hashes = new int[ENTRIES];
    /**
     * Open-addressing index from slot to entry. A value of -1 marks a never-used slot, which ends
     * a search; -2 marks a tombstone, which searches pass over.
     */
    private final int[] slots = new int[SLOTS];
    /**
     * previous and next form a doubly linked recency list, with -1 at either end. It runs from
     * head (newest admission) to tail (next to evict).
     */
    private final int[] previous = new int[ENTRIES];
    private final int[] next = new int[ENTRIES];
    private final long[] sizes = new long[ENTRIES];
    private final long[] costs = new long[ENTRIES * 7];
    private final long[] totals = new long[4 * 7];
    private final long[] rejects = new long[5];
    private int head = -1;
    private int tail = -1;
    private int entries;
    private int tombstones;
    /**
     * Bumped by invalidate and close. A Probe that began under an older value is counted as stale
     * when it finishes.
     */
    private int generation;
    private boolean running = true;
    /**
     * Set once a key may have been lost to eviction, to oversize rejection, or to a reload that
     * dropped resident entries.
     */
    private boolean censored;
    private long started;
    private long completed;
    private long aborted;
    private long overlaps;
    private long eligible;
    private long eligibleOverlap;
    private long nontrivial;
    private long hits;
    private long usefulHits;
    private long trivialHits;
    private long workMismatches;
    private long admissions;
    private long evictions;
    private long replacements;
    private long oversize;
    private long reloads;
    private long stale;
    private long exposureDisables;
    private long peakEntries;
    /**
     * Starts at the fixed reserve, not zero, so the byte cap covers metadata before any entry
     * exists.
     */
    private long bytes = FIXED_BYTES;
    private long peakBytes = FIXED_BYTES;

    Session(String window, String auditSession) {
      this.window = window;
      this.auditSession = auditSession;
      Arrays.fill(slots, -1);
      Arrays.fill(previous, -1);
      Arrays.fill(next, -1);
    }

    Probe probe() {
      return new Probe(this);
    }

    /**
     * Linear probing from the hash's home slot. A match needs an equal hash, the identical volume
     * object and all 12 key words. The search stops at the first empty slot, so removed positions
     * must stay tombstones or later entries in the same run become unreachable.
     */
    private int find(Probe probe) {
      int start = probe.hash & (SLOTS - 1);
      for (int step = 0; step < SLOTS; step++) {
        int slot = (start + step) & (SLOTS - 1);
        int entry = slots[slot];
        if (entry == -1) return -1;
        if (entry >= 0 && hashes[entry] == probe.hash
            && volumes[entry] == probe.volume && sameKey(entry, probe.key)) return entry;
      }
      return -1;
    }

    private boolean sameKey(int entry, int[] key) {
      int base = entry * 12;
      for (int i = 0; i < 12; i++) if (keys[base + i] != key[i]) return false;
      return true;
    }

    private void linkFirst(int entry) {
      previous[entry] = -1;
      next[entry] = head;
      if (head >= 0) previous[head] = entry; else tail = entry;
      head = entry;
    }

    /**
     * Handles a head, tail, middle or sole entry by updating head or tail when a neighbour is
     * missing.
     */
    private void unlink(int entry) {
      int before = previous[entry];
      int after = next[entry];
      if (before >= 0) next[before] = after; else head = after;
      if (after >= 0) previous[after] = before; else tail = before;
      previous[entry] = -1;
      next[entry] = -1;
    }

    /**
     * With no entries, bytes equals the 256 KiB reserve, and 160 bytes plus a plan of at most 64
     * KiB cannot pass 16 MiB. So admit calls this only on a non-empty list, and tail is a valid
     * entry.
     */
    private void evict() {
      int entry = tail;
      int start = hashes[entry] & (SLOTS - 1);
      for (int step = 0; step < SLOTS; step++) {
        int slot = (start + step) & (SLOTS - 1);
        if (slots[slot] == entry) {
          slots[slot] = -2;
          tombstones++;
          break;
        }
      }
      unlink(entry);
      bytes -= sizes[entry] + ENTRY_BYTES;
      volumes[entry] = null;
      entries--;
      evictions++;
      censored = true;
    }

    /**
     * Uses the first empty or tombstone slot in the entry's probe run, lowering the tombstone
     * count when it reuses one. With at most 1024 entries in 4096 slots, a negative slot is always
     * present.
     */
    private void index(int entry) {
      int start = hashes[entry] & (SLOTS - 1);
      for (int step = 0; step < SLOTS; step++) {
        int slot = (start + step) & (SLOTS - 1);
        if (slots[slot] < 0) {
          if (slots[slot] == -2) tombstones--;
          slots[slot] = entry;
          return;
        }
      }
      throw new IllegalStateException("Bounded diagnostic index exhausted");
    }

    /**
     * Rebuilds the index from live entries once tombstones exceed 1024, because piled-up
     * tombstones lengthen every failed search.
     */
    private void compactIndex() {
      if (tombstones <= ENTRIES) return;
      Arrays.fill(slots, -1);
      tombstones = 0;
      for (int i = 0; i < ENTRIES; i++) {
        if (volumes[i] != null) index(i);
      }
    }

    /**
     * A resident key is first removed, counting a work mismatch if any of its seven costs differ,
     * and then reinserted under the same entry number at the list head. This is how a repeat
     * counts as a touch, and only new keys count as admissions.
     */
    private void admit(Probe probe, long size) {
      int existing = find(probe);
      if (existing >= 0) {
        boolean changed = false;
        for (int i = 0; i < 7; i++) {
          if (costs[existing * 7 + i] != probe.cost(i)) changed = true;
        }
        if (changed) workMismatches++;
        bytes -= sizes[existing] + ENTRY_BYTES;
        unlink(existing);
        volumes[existing] = null;
        entries--;
        int start = hashes[existing] & (SLOTS - 1);
        for (int step = 0; step < SLOTS; step++) {
          int slot = (start + step) & (SLOTS - 1);
          if (slots[slot] == existing) {
            slots[slot] = -2;
            tombstones++;
            break;
          }
        }
        replacements++;
      }
      while (entries == ENTRIES || bytes + ENTRY_BYTES + size > TOTAL_BYTES) evict();
      compactIndex();
      int entry = existing;
      if (entry < 0) {
        // After the eviction loop, entries is below ENTRIES, so this scan finds a free entry
        // number.
        entry = 0;
        while (volumes[entry] != null) entry++;
        admissions++;
      }
      volumes[entry] = probe.volume;
      hashes[entry] = probe.hash;
      System.arraycopy(probe.key, 0, keys, entry * 12, 12);
      for (int i = 0; i < 7; i++) costs[entry * 7 + i] = probe.cost(i);
      sizes[entry] = size;
      index(entry);
      linkFirst(entry);
      entries++;
      bytes += ENTRY_BYTES + size;
      peakEntries = Math.max(peakEntries, entries);
      peakBytes = Math.max(peakBytes, bytes);
    }

    /**
     * Adds the probe's costs to group 0 always, to group 1 if eligible, to group 2 if it also did
     * nontrivial work, and to group 3 if that probe also hit. Example: a hit with one cell visit
     * and no bisections counts only as a trivial hit and is neither admitted nor touched.
     */
    private void complete(Probe probe, boolean overlap) {
      completed++;
      if (overlap) overlaps++;
      addCosts(0, probe);
      if (!probe.eligible) {
        rejects[probe.rejection]++;
        return;
      }
      eligible++;
      if (overlap) eligibleOverlap++;
      addCosts(1, probe);
      if (probe.hit) hits++;
      boolean expensive = probe.cellVisits > 1 || probe.bisections > 0;
      if (!expensive) {
        if (probe.hit) trivialHits++;
        return;
      }
      nontrivial++;
      addCosts(2, probe);
      if (probe.hit) {
        usefulHits++;
        addCosts(3, probe);
      }
      // Example: 3 direct and 2 emit-at ops model 16 + 5 * 12 = 76 bytes. 5460 ops model exactly
      // 65536 and fit, while 5461 ops model 65548 and count as oversize.
      long size = modeledPlanBytes(probe.directOps, probe.emitAtOps);
      if (size > PLAN_BYTES) {
        oversize++;
        censored = true;
        return;
      }
      admit(probe, size);
    }

    private void addCosts(int group, Probe probe) {
      for (int i = 0; i < 7; i++) totals[group * 7 + i] += probe.cost(i);
    }

    private void clearEntries() {
      Arrays.fill(volumes, null);
      Arrays.fill(slots, -1);
      Arrays.fill(previous, -1);
      Arrays.fill(next, -1);
      head = tail = -1;
      entries = tombstones = 0;
      bytes = FIXED_BYTES;
    }

    void invalidate() {
      // The session keeps running, so probes begun after the reload complete normally. Unique-key
      // counts are censored only if resident entries were dropped.
      generation++;
      reloads++;
      censored |= entries > 0;
      clearEntries();
    }

    /**
     * Later begin calls capture nothing, and probes already begun count as stale aborts when they
     * finish.
     */
    void close() {
      running = false;
      generation++;
      clearEntries();
    }

    Map<String, Object> snapshot(boolean partial) {
      Map<String, Object> result = HairClipReuseDiagnostic.confirmation(window, auditSession, partial);
      result.put("sampleArmed", true);
      result.put("active", running);
      result.put("scope", "private WORLD NPC hair Cutter; factory-owned immutable ResourceBox volume; actual dynamic/skinned head corners; generic exposure cancels observation");
      result.put("policy", "1024-entry LRU; admit/touch only cellVisits>1 OR bisections>0; cold each window");
      result.put("maxEntries", ENTRIES);
      result.put("maxModeledTotalBytes", TOTAL_BYTES);
      result.put("maxPlanBytes", PLAN_BYTES);
      result.put("fixedMetadataReserveBytes", FIXED_BYTES);
      result.put("modeledEntryBytes", ENTRY_BYTES);
      result.put("planByteFormat", "16 header + 12 per DIRECT or EMIT_AT opcode; no op payload allocated");
      // Equals the summed payload of Session's arrays at the stated sizes; for example, keys is
      // 12288 ints (49152 bytes) and costs is 7168 longs (57344 bytes).
      result.put("observerArrayPayloadBytes", 151816L);
      result.put("observerArrayPayloadAssumption", "8-byte object references; array headers/object fields covered by fixed reserve; not measured heap");
      result.put("startedScopedQuads", started);
      result.put("scopedQuads", completed);
      result.put("abortedScopedQuads", aborted);
      result.put("inFlightScopedQuads", started - completed - aborted);
      result.put("scopedRootOverlapQuads", overlaps);
      result.put("scopedRootOutsideQuads", completed - overlaps);
      result.put("eligibleQuads", eligible);
      result.put("eligibleRootOverlapQuads", eligibleOverlap);
      result.put("eligibleRootOutsideQuads", eligible - eligibleOverlap);
      result.put("nontrivialEligibleQuads", nontrivial);
      result.put("lookupHitQuads", hits);
      result.put("usefulWouldHitQuads", usefulHits);
      result.put("nowTrivialHitQuads", trivialHits);
      result.put("sameKeyObservedWorkMismatches", workMismatches);
      result.put("lookupHitDenominator", "eligibleQuads");
      result.put("usefulHitDenominator", "nontrivialEligibleQuads");
      result.put("rejects", Map.of(
          "nonresourceClip", rejects[1], "nonfiniteHead", rejects[2],
          "workspaceExposed", rejects[3], "rendererExposed", rejects[4]));
      result.put("rendererExposureDisables", exposureDisables);
      result.put("staleGenerationAborts", stale);
      result.put("reloads", reloads);
      result.put("allScopedWork", work(0));
      result.put("eligibleWork", work(1));
      result.put("nontrivialEligibleWork", work(2));
      result.put("usefulWouldHitWork", work(3));
      // Group 3 offsets: 1 is classify, 2 is contains, 3 is bisections, and 4 and 5 are the two
      // emitted op kinds.
      result.put("wouldAvoidClassify", totals[3 * 7 + 1]);
      result.put("wouldAvoidContains", totals[3 * 7 + 2]);
      result.put("wouldAvoidBisections", totals[3 * 7 + 3]);
      result.put("hitEmitOpsToReplay", totals[3 * 7 + 4] + totals[3 * 7 + 5]);
      result.put("admissions", admissions);
      result.put("replacements", replacements);
      result.put("evictions", evictions);
      result.put("oversizeRejects", oversize);
      result.put("capRejects", 0L);
      result.put("residentUniqueKeys", entries);
      // Null once censored: an evicted or reloaded key that is readmitted counts as a second
      // admission, and an oversize key is never counted.
      result.put("uniqueKeysExact", censored ? null : admissions);
      result.put("uniqueKeysAtLeast", peakEntries);
      result.put("uniqueScope", "nontrivial admission candidates only; censored on rejection, eviction or resource invalidation");
      result.put("peakEntries", peakEntries);
      result.put("modeledTotalBytes", bytes);
      result.put("peakModeledTotalBytes", peakBytes);
      result.put("confirmation", eligible == 0 ? "enabled_no_eligible_quads" : "enabled_observed_eligible_quads");
      return result;
    }

    /**
     * Keys follow Probe.cost's index order.
     */
    private Map<String, Object> work(int group) {
      int base = group * 7;
      return Map.of(
          "cellVisits", totals[base], "classifyCalls", totals[base + 1],
          "containsCalls", totals[base + 2], "bisectionIterations", totals[base + 3],
          "directOps", totals[base + 4], "emitAtOps", totals[base + 5],
          "rootOverlapCalls", totals[base + 6]);
    }
  }

  /**
   * Collects one quad's key and work counters. permitted and cancelled are never reset, so a Probe
   * that was rejected or exposed stays that way for every later begin.
   */
  static final class Probe {
    private final Session session;
    private final int[] key = new int[12];
    private Object volume;
    private int hash;
    private int generation;
    private int rejection;
    private boolean permitted = true;
    private boolean eligible;
    private boolean hit;
    private boolean capturing;
    private boolean cancelled;
    long cellVisits;
    long classifyCalls;
    long containsCalls;
    long bisections;
    long directOps;
    long emitAtOps;
    long rootOverlapCalls;

    Probe(Session session) {
      this.session = session;
    }

    /**
     * Only the first reason is kept.
     */
    void reject(int reason) {
      if (permitted) {
        permitted = false;
        rejection = reason;
      }
    }

    /**
     * Counts one exposure disable, abandons any capture in progress, and makes every later begin a
     * no-op.
     */
    void expose() {
      if (cancelled) return;
      session.exposureDisables++;
      abort();
      cancelled = true;
    }

    /**
     * The key uses raw float bits, so 0.0 and -0.0 give different keys. hit is decided here by a
     * lookup made before any work is counted for this quad.
     */
    void begin(
        Object volume, float x0, float y0, float z0, float x1, float y1, float z1,
        float x2, float y2, float z2, float x3, float y3, float z3) {
      capturing = !cancelled && session.running;
      if (!capturing) return;
      session.started++;
      generation = session.generation;
      this.volume = volume;
      rootOverlapCalls = directOps = emitAtOps = bisections = containsCalls = classifyCalls = cellVisits = 0L;
      key[0] = Float.floatToRawIntBits(x0); key[1] = Float.floatToRawIntBits(y0); key[2] = Float.floatToRawIntBits(z0);
      key[3] = Float.floatToRawIntBits(x1); key[4] = Float.floatToRawIntBits(y1); key[5] = Float.floatToRawIntBits(z1);
      key[6] = Float.floatToRawIntBits(x2); key[7] = Float.floatToRawIntBits(y2); key[8] = Float.floatToRawIntBits(z2);
      key[9] = Float.floatToRawIntBits(x3); key[10] = Float.floatToRawIntBits(y3); key[11] = Float.floatToRawIntBits(z3);
      eligible = permitted;
      hash = System.identityHashCode(volume);
      for (int bits : key) {
        // All exponent bits set means infinity or NaN. Such a corner makes the probe ineligible
        // with reason 2, unless an earlier reject already recorded a reason.
        if ((bits & 0x7f800000) == 0x7f800000) {
          eligible = false;
          if (permitted) rejection = 2;
        }
        // Mixes each word into the volume's identity hash with a rotate and a multiply, so the
        // same object and corner bits give the same hash.
        hash = Integer.rotateLeft(hash ^ bits, 5) * 0x9e3779b9;
      }
      hit = eligible && session.find(this) >= 0;
    }

    void finish(boolean overlap) {
      if (!capturing) return;
      capturing = false;
      // Completes only a probe begun in the current generation of a running session; anything else
      // counts as both aborted and stale. The volume reference is dropped either way.
      if (generation == session.generation && session.running) {
        session.complete(this, overlap);
      } else {
        session.aborted++;
        session.stale++;
      }
      volume = null;
    }

    void abort() {
      // Counts only a capture in progress, so a repeat call or a call after finish adds nothing.
      if (capturing) {
        session.aborted++;
        capturing = false;
      }
      volume = null;
    }

    /**
     * This index order is shared by costs, totals and the work report.
     */
    private long cost(int index) {
      return switch (index) {
        case 0 -> cellVisits;
        case 1 -> classifyCalls;
        case 2 -> containsCalls;
        case 3 -> bisections;
        case 4 -> directOps;
        case 5 -> emitAtOps;
        case 6 -> rootOverlapCalls;
        default -> throw new AssertionError(index);
      };
    }
  }

  static long modeledPlanBytes(long direct, long at) {
    // Negative counts, or a sum whose 16 + 12 * (direct + at) would pass Long.MAX_VALUE, return
    // Long.MAX_VALUE, which complete treats as oversize.
    if (direct < 0 || at < 0 || direct > (Long.MAX_VALUE - 16L) / 12L - at) {
      return Long.MAX_VALUE;
    }
    return 16L + (direct + at) * 12L;
  }
}
