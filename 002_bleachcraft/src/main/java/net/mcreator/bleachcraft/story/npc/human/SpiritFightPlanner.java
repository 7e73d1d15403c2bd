package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.mcreator.bleachcraft.story.npc.human.SpiritShikaiKits.Ability;

import org.jspecify.annotations.Nullable;

/**
 * Decides the spirit's next action (melee, charge, an ability, or a flash) from a
 * {@link Sense} of the duel, and tracks the kit's per-ability cooldowns.
 *
 * <p>It has no entity or level dependency: the caller feeds it a {@link Sense} and gets a
 * {@link Decision} back. A flash fires when its cadence is due, or sooner under threat.
 * Otherwise a ready ability in range and in sight is picked by weight; failing that, the
 * spirit swings when within {@link #MELEE_FROM} and charges otherwise.
 *
 * <p>All randomness flows through the injected {@link DoubleSupplier}, and every decision
 * carries a {@code why} string.
 */
public final class SpiritFightPlanner {

  /**
   * A single action. {@code ABILITY} carries the chosen ability.
   */
  public enum Kind {
    /** A basic melee swing. */
    MELEE,
    /** Close the distance. */
    CHARGE,
    /** Reposition by flashing around the foe. */
    FLASH,
    /** An ability; see {@link Decision#ability()}. */
    ABILITY
  }

  /**
   * Which side the flash lands on.
   */
  public enum Angle {
    /** Along the line between the foe and the spirit. */
    FRONT,
    /** To the foe's side. */
    FLANK,
    /** Behind the foe. */
    BEHIND
  }

  /**
   * A read of the duel, fed in by the caller: distance to the foe, line of sight, whether
   * the spirit is threatened, and the current shikai form ({@code ""} when none).
   */
  public record Sense(double distance, boolean sight, boolean threat, String form) {
    /** Convenience for callers with no form read. */
    public Sense(double distance, boolean sight, boolean threat) {
      this(distance, sight, threat, "");
    }
  }

  /**
   * A chosen action. {@code ability} is non-null only for {@link Kind#ABILITY}; {@code land}
   * is the landing distance and {@code angle} the side for {@link Kind#FLASH}.
   */
  public record Decision(Kind kind, @Nullable Ability ability, double land, @Nullable Angle angle, String why) {
    /**
     * A plain (non-ability, non-flash) decision.
     */
    public static Decision of(Kind kind, String why) {
      return new Decision(kind, null, 0.0, null, why);
    }
  }

  /** The planner is re-asked this many ticks (plus a random spread) after each decision. */
  public static final int DECIDE_MIN = 5;
  /**
   * The decision interval is 5 to 10 ticks, because the spread adds 0 to 5 after truncation.
   */
  public static final int DECIDE_SPREAD = 6;
  /**
   * Ticks (plus a random spread) between flashes. The first flash comes after
   * {@link #OPEN_FLASH} ticks instead.
   */
  public static final int FLASH_MIN = 40;
  /**
   * The flash cadence is 40 to 70 ticks after each flash that actually fired.
   */
  public static final int FLASH_SPREAD = 31;
  public static final int OPEN_FLASH = 24;
  /** Ticks after a cast ends before another ability may start. */
  public static final int CAST_GAP = 12;
  /** Random delay before each ability first becomes ready: a minimum plus a spread. */
  public static final int OPEN_MIN = 20;
  public static final int OPEN_SPREAD = 41;
  /** After a refused cast start the ability retries after this many ticks instead of its
   * full cooldown. */
  public static final int RETRY = 20;
  /**
   * After a refused flash, the flash is retried after this many ticks.
   */
  public static final int FLASH_RETRY = RETRY / 2;

  /** How many recently started abilities are remembered for the weighting. */
  public static final int RECENT = 3;
  /**
   * Factor an ability's weight is multiplied by for each recent use, so one ability
   * does not dominate the picks.
   */
  public static final double REPEAT_PENALTY = 0.4;

  // ---- Tuning ----
  /**
   * Within this distance the spirit swings instead of charging.
   */
  public static final double MELEE_FROM = 3.2;

  /** Beyond this distance, with nothing ready, the flash closes in. */
  public static final double CLOSE_FROM = 7.0;
  /**
   * Landing distance for a closing flash, and the minimum for flashes toward an ability's
   * range.
   */
  public static final double CLOSE_LAND = 2.4;
  /**
   * Landing distance for a reposition flash when nothing is ready and the foe is close.
   */
  public static final double BEHIND_LAND = 2.2;

  /** After this many refused starts in a row, the ability waits out at least its full
   * cooldown and the count is reset. */
  public static final int GIVE_UP = 2;

  private final List<Ability> kit;
  private final DoubleSupplier rng;
  private final Map<String, Long> readyAt = new HashMap<>();
  /** Last-N started abilities, for the recency damping. */
  private final ArrayDeque<String> recent = new ArrayDeque<>();
  private long nextDecisionAt;
  private long flashAt;
  private long lastFlash;
  private long castGapUntil;
  /** Consecutive refused starts per ability since its last start. */
  private final Map<String, Integer> refused = new HashMap<>();

  public SpiritFightPlanner(List<Ability> kit, DoubleSupplier rng, long now) {
    // The kit is copied, so later changes to the caller's list do not alter the kit.
    this.kit = List.copyOf(kit);
    this.rng = rng;
    // Stagger the first readiness so the whole kit isn't available on the same tick.
    for (Ability a : this.kit) {
      // Each ability first becomes ready 20 to 60 ticks after construction.
      readyAt.put(a.key(), now + OPEN_MIN + (int) (rng.getAsDouble() * OPEN_SPREAD));
    }
    // The first decision is due immediately.
    this.nextDecisionAt = now;
    this.flashAt = now + OPEN_FLASH;
    // This keeps a threat-triggered flash from firing during the first 40 ticks.
    this.lastFlash = now;
  }

  public List<Ability> kit() {
    return kit;
  }

  /**
   * Whether the planner is due for a fresh decision.
   */
  public boolean due(long now) {
    return now >= nextDecisionAt;
  }

  /**
   * Pull the next decision forward to {@code now} at the latest.
   */
  public void expedite(long now) {
    nextDecisionAt = Math.min(nextDecisionAt, now);
  }

  public long nextDecisionAt() {
    return nextDecisionAt;
  }

  public long flashAt() {
    return flashAt;
  }

  /**
   * Whether {@code a} is off cooldown.
   */
  public boolean ready(Ability a, long now) {
    // A key missing from the map counts as ready from tick 0.
    return now >= readyAt.getOrDefault(a.key(), 0L);
  }

  /** Tick the ability comes off cooldown ({@code 0} when unknown). */
  public long readyAt(Ability a) {
    return readyAt.getOrDefault(a.key(), 0L);
  }

  /**
   * Whether a new ability may be started this tick (the cast gap has passed).
   */
  public boolean castable(long now) {
    return now >= castGapUntil;
  }

  /**
   * Whether a non-counter ability is ready, castable and in range while the foe is in
   * sight.
   */
  public boolean abilityWaiting(long now, double distance, boolean sight) {
    return abilityWaiting(now, distance, sight, "");
  }

  /**
   * {@link #abilityWaiting(long, double, boolean)} limited to abilities available in the
   * current shikai {@code form}.
   */
  public boolean abilityWaiting(long now, double distance, boolean sight, String form) {
    if (!sight || !castable(now)) return false;
    // The sight and cast-gap checks come first, so neither one can be outweighed by a ready
    // ability. Counter abilities never count here.
    for (Ability a : kit) if (!a.counter() && a.inForm(form) && ready(a, now) && a.fits(distance)) return true;
    return false;
  }

  /**
   * A ready counter ability for {@code form}, or {@code null}. Counter abilities are kept
   * out of the normal pick and fired only through this.
   */
  public @Nullable Ability counterReady(long now, String form) {
    if (!castable(now)) return null;
    for (Ability a : kit) if (a.counter() && a.inForm(form) && ready(a, now)) return a;
    return null;
  }

  /**
   * Decide the next action and schedule the next decision. A due flash (its cadence, or a
   * threat once {@link #FLASH_MIN} ticks have passed since the last) comes first; then a
   * weighted ready ability in range and in sight; then melee within {@link #MELEE_FROM},
   * otherwise a charge.
   */
  public Decision decide(long now, Sense s) {
    // Every call reschedules the next decision, whichever branch returns.
    nextDecisionAt = now + DECIDE_MIN + (int) (rng.getAsDouble() * DECIDE_SPREAD);
    // During the cast gap the list is empty, so no ability is picked and a due flash takes the
    // close or reposition path.
    List<Ability> ready = castable(now) ? readyAbilities(now, s.form()) : List.of();
    // This flag does not move flashAt. The caller must report flashed or flashFailed, or a flash
    // stays due on every decision.
    boolean flashDue = now >= flashAt || (s.threat() && now >= lastFlash + FLASH_MIN);
    if (flashDue) {
      return flash(s, ready);
    }

    // Without sight no ability is chosen, even one in range.
    Ability pick = s.sight() ? weighted(inRange(ready, s.distance())) : null;
    if (pick != null) {
      return new Decision(Kind.ABILITY, pick, 0.0, null, "ability_" + pick.key());
    }
    // A distance of exactly 3.2 still swings.
    if (s.distance() <= MELEE_FROM) {
      return Decision.of(Kind.MELEE, "melee");
    }
    return Decision.of(Kind.CHARGE, "charge");
  }

  /**
   * Ready non-counter abilities for {@code form}; counter abilities are left to
   * {@link #counterReady}.
   */
  private List<Ability> readyAbilities(long now, String form) {
    List<Ability> out = new ArrayList<>(kit.size());
    for (Ability a : kit) if (!a.counter() && a.inForm(form) && ready(a, now)) out.add(a);
    return out;
  }

  private static List<Ability> inRange(List<Ability> from, double distance) {
    List<Ability> out = new ArrayList<>(from.size());
    for (Ability a : from) if (a.fits(distance)) out.add(a);
    return out;
  }

  /**
   * Flash choice. Under threat, dodge to a flank. Otherwise pick a weighted ready ability:
   * if it already fits and the foe is in sight, land inside its range to the flank or
   * behind; if not, land at 40% of its range span. With nothing ready, close in from
   * beyond {@link #CLOSE_FROM}, or else reposition at {@link #BEHIND_LAND}.
   */
  private Decision flash(Sense s, List<Ability> ready) {
    double d = s.distance();
    if (s.threat()) {
      // Dodge to a flank at a moderate distance.
      return new Decision(Kind.FLASH, null, Math.max(5.0, Math.min(d, 10.0)), Angle.FLANK, "flash_dodge");
    }
    Ability goal = weighted(ready);
    if (goal != null) {
      if (goal.fits(d) && s.sight()) {
        // Already in range and in sight: stay within the range, mostly flanking.
        double land = Math.max(goal.min() + 0.5, Math.min(d, goal.max() - 1.0));
        return new Decision(Kind.FLASH, null, Math.max(CLOSE_LAND, land),
            roll() < 0.3 ? Angle.BEHIND : Angle.FLANK, "flash_flank");
      }
      // Out of range: land at 40% of the way into the ability's range.
      double land = goal.min() + 0.4 * (goal.max() - goal.min());
      return new Decision(Kind.FLASH, null, Math.max(CLOSE_LAND, land),
          roll() < 0.4 ? Angle.FLANK : Angle.FRONT, "flash_fit_" + goal.key());
    }
    // A distance of exactly 7.0 repositions instead of closing in.
    if (d > CLOSE_FROM) {
      return new Decision(Kind.FLASH, null, CLOSE_LAND,
          roll() < 0.4 ? Angle.FLANK : Angle.FRONT, "flash_close");
    }
    // Nothing ready and already close: reposition around the foe.
    return new Decision(Kind.FLASH, null, BEHIND_LAND, roll() < 0.4 ? Angle.BEHIND : Angle.FLANK, "flash_reposition");
  }

  /**
   * Weighted pick among {@code from}, each catalog weight (at least 1) multiplied by
   * {@link #REPEAT_PENALTY} per recent use. {@code null} if empty.
   */
  public @Nullable Ability weighted(List<Ability> from) {
    if (from.isEmpty()) return null;
    // A single candidate is returned without drawing a random number, so the rng stream advances
    // only when there is a real choice.
    if (from.size() == 1) return from.get(0);
    double[] w = new double[from.size()];
    double total = 0.0;
    for (int i = 0; i < w.length; i++) {
      Ability a = from.get(i);
      // A weight of 0 or less counts as 1. Example: weight 5 used twice recently gives 5 × 0.16 =
      // 0.8.
      w[i] = Math.max(1, a.weight()) * Math.pow(REPEAT_PENALTY, recentCount(a.key()));
      total += w[i];
    }
    double r = rng.getAsDouble() * total;
    for (int i = 0; i < w.length; i++) {
      if ((r -= w[i]) < 0.0) return from.get(i);
    }
    // This is the fallback if rounding leaves r never below zero.
    return from.get(w.length - 1);
  }

  private int recentCount(String key) {
    int n = 0;
    for (String k : recent) if (k.equals(key)) n++;
    return n;
  }

  private double roll() {
    return rng.getAsDouble();
  }

  /**
   * Record an ability starting: puts it on cooldown, clears its refusal count and adds it
   * to the recent list.
   */
  public void started(Ability a, long now) {
    // The cooldown counts from the start of the cast, not from its end.
    readyAt.put(a.key(), now + a.cooldown());
    refused.remove(a.key());
    // Only the last RECENT starts are kept, and repeats count separately.
    recent.addLast(a.key());
    while (recent.size() > RECENT) recent.removeFirst();
  }

  /**
   * An ability start was refused. The first refusal retries after {@link #RETRY} ticks;
   * after {@link #GIVE_UP} in a row it waits at least its cooldown and the count resets.
   */
  public void startFailed(Ability a, long now) {
    // This counts consecutive refusals; a start clears the count.
    int n = refused.merge(a.key(), 1, Integer::sum);
    // Example with a cooldown of 100: the first refusal waits 20 ticks, the second waits 100 and
    // resets the count. With a cooldown of 10, the second refusal still waits 20.
    readyAt.put(a.key(), now + (n >= GIVE_UP ? Math.max(RETRY, a.cooldown()) : RETRY));
    if (n >= GIVE_UP) refused.remove(a.key());
  }

  /**
   * A cast ended: start the cast gap and pull the next decision in.
   */
  public void castEnded(long now) {
    // The gap runs from the end of the cast, so a cooldown that has already passed still waits
    // CAST_GAP.
    castGapUntil = now + CAST_GAP;
    nextDecisionAt = Math.min(nextDecisionAt, now);
  }

  /**
   * A flash actually fired — schedules the next one.
   */
  public void flashed(long now) {
    lastFlash = now;
    flashAt = now + FLASH_MIN + (int) (rng.getAsDouble() * FLASH_SPREAD);
  }

  /**
   * A flash was refused — retry soon.
   */
  public void flashFailed(long now) {
    // A refused flash leaves lastFlash unchanged, so the threat gate still measures from the last
    // real flash.
    flashAt = now + FLASH_RETRY;
  }
}
