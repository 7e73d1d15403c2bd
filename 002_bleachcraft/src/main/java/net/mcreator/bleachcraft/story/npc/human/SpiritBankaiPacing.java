package net.mcreator.bleachcraft.story.npc.human;

import java.util.Set;
import java.util.function.DoubleSupplier;

/**
 * Pacing for the bankai fight, kept as its own small state machine.
 *
 * <p>An attack opens when it starts; when it ends, a spacing window follows in which no
 * further attack is allowed. If the foe is still closer than {@link #retreatBelow()} during
 * that window, one retreat to {@link #retreatLand()} is due.
 *
 * <p>The defensive shukei is gated separately by {@link #shukeiOpen}: once, and only at or
 * below {@link #SHUKEI_GATE} of health.
 *
 * <p>The tease variant spaces only after the abilities in {@link #TEASE_AFTER} and uses a
 * shorter window and closer retreat distances.
 */
final class SpiritBankaiPacing {

  /** Health share at or below which the shukei may be cast. */
  static final double SHUKEI_GATE = 0.5;

  /** The spacing window after an attack: a minimum plus a random spread, in ticks. */
  static final int SPACE_MIN = 30;
  /**
   * The cast to int truncates, so the spread adds 0 to 30 ticks and the window runs 30 to 60 ticks
   * after the attack ends.
   */
  static final int SPACE_SPREAD = 31;

  /** Below this distance a spaced attack calls for a retreat, and this is where it lands. */
  static final double RETREAT_BELOW = 11.0;
  static final double RETREAT_LAND = 12.5;

  static final int RETREAT_PAUSE = 6;

  /** The tease variant's spacing window and retreat distances. */
  static final int TEASE_MIN = 30;
  /**
   * The tease window runs 30 to 50 ticks, because the spread adds 0 to 20 after truncation.
   */
  static final int TEASE_SPREAD = 21;
  static final double TEASE_BELOW = 9.0;
  static final double TEASE_LAND = 10.0;

  /** Abilities after which the tease variant opens its spacing window. */
  static final Set<String> TEASE_AFTER = Set.of(
      "shinso_thirteen_km",
      "shinso_korose");

  private final boolean tease;
  private boolean open;
  private boolean retreatDue;
  /**
   * Starts far in the past, so attacks are allowed and no window is running before the first
   * attack ends.
   */
  private long spacedUntil = Long.MIN_VALUE / 2;

  SpiritBankaiPacing() {
    this(false);
  }

  private SpiritBankaiPacing(boolean tease) {
    this.tease = tease;
  }

  static SpiritBankaiPacing tease() {
    return new SpiritBankaiPacing(true);
  }

  /** Whether this is the tease variant. */
  boolean teasing() {
    return tease;
  }

  /** Bankai abilities other than {@code senbonzakura_bankai_c} count as attacks. */
  static boolean isAttack(String ability) {
    return ability != null
        && ability.startsWith("senbonzakura_bankai_")
        && !ability.equals("senbonzakura_bankai_c");
  }

  /** Whether this ability opens the spacing window. */
  boolean spaces(String ability) {
    // In the tease variant a null ability never spaces; isAttack is null-safe as well.
    return tease ? ability != null && TEASE_AFTER.contains(ability) : isAttack(ability);
  }

  double retreatBelow() {
    return tease ? TEASE_BELOW : RETREAT_BELOW;
  }

  double retreatLand() {
    return tease ? TEASE_LAND : RETREAT_LAND;
  }

  /** The shukei is allowed once, when health is at or below the gate. */
  static boolean shukeiOpen(double healthShare, boolean used) {
    // A share of exactly 0.5 already qualifies.
    return !used && healthShare <= SHUKEI_GATE;
  }

  /** The attack started: it stays open until {@link #attackEnded}. */
  void attackStarted() {
    open = true;
  }

  /** The attack ended: start the spacing window and mark a retreat as due. */
  void attackEnded(long now, DoubleSupplier rng) {
    // An end with no open attack is ignored, so a repeated end neither restarts the window nor
    // re-arms the retreat.
    if (!open) return;
    open = false;
    spacedUntil = tease
        ? now + TEASE_MIN + (int) (rng.getAsDouble() * TEASE_SPREAD)
        : now + SPACE_MIN + (int) (rng.getAsDouble() * SPACE_SPREAD);
    retreatDue = true;
  }

  /** An attack is still in progress. */
  boolean attackOpen() {
    return open;
  }

  /** No attack is in progress and the spacing window has passed. */
  boolean attacksAllowed(long now) {
    return !open && now >= spacedUntil;
  }

  /** No attack is in progress but the spacing window is still running. */
  boolean inWindow(long now) {
    return !open && now < spacedUntil;
  }

  /** The tick the spacing window ends. */
  long spacedUntil() {
    return spacedUntil;
  }

  /** Whether the spacing retreat should fire now: it is due, the window is still running,
   * and the foe is closer than {@link #retreatBelow()}. Once the window passes it lapses. */
  boolean retreatDue(long now, double distance) {
    if (!retreatDue) return false;
    // A due retreat never outlives its window; only the next attackEnded can arm another one.
    if (now >= spacedUntil) {
      retreatDue = false;
      return false;
    }
    // The comparison is strict, so a foe exactly at the threshold does not trigger a retreat. If
    // the foe is farther, the retreat stays due and can still fire later in the window if the foe
    // closes in.
    return distance < retreatBelow();
  }

  /** The retreat was made. */
  void retreated() {
    retreatDue = false;
  }
}
