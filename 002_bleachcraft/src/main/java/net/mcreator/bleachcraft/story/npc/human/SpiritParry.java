package net.mcreator.bleachcraft.story.npc.human;

/**
 * The captain's parry rule. A hit more than {@link #GAP} ticks after the previous one is a
 * new swing and gets its own roll; later hits of the same swing share that result. A parry
 * opens a recovery window of {@link #RECOVERY} ticks during which no new parry happens.
 */
public final class SpiritParry {

  /**
   * Result of a hit reaching the captain.
   */
  public enum Outcome { PARRIED, BLOCKED }

  /** A new swing is parried when its roll is below this. */
  public static final double CHANCE = 0.6;

  /** Ticks since the last hit after which the next one counts as a new swing. */
  public static final int GAP = 6;

  /** Ticks the captain stays in recovery after a parry. */
  public static final int RECOVERY = 8;

  /** Tick of the last hit. Starts far back so the first hit is always a new swing. */
  private long seenAt = Long.MIN_VALUE / 2;

  /** Tick the recovery window ends. */
  private long recoveryUntil = Long.MIN_VALUE / 2;

  /** Whether the current swing was parried. */
  private boolean swingParried;

  /**
   * Judge a hit arriving at {@code now}. The first hit of a new swing is parried when
   * {@code free}, out of recovery, and {@code fresh} is below {@link #CHANCE}; a parry
   * starts the recovery window. Hits within the same swing repeat the swing's result.
   */
  public Outcome onHit(long now, double fresh, boolean free) {
    // The comparison is strict: hits 6 ticks apart belong to one swing and hits 7 apart start a
    // new one. Since every hit moves seenAt, a steady stream of close hits stays one swing
    // indefinitely.
    boolean newSwing = now - seenAt > GAP;
    seenAt = now;
    if (newSwing) {
      // fresh is only used on a new swing. During recovery a new swing is blocked whatever its
      // roll.
      swingParried = free && now >= recoveryUntil && fresh < CHANCE;
      // Example: a parry at tick 100 blocks new swings through tick 107; tick 108 may parry again.
      if (swingParried) recoveryUntil = now + RECOVERY;
      return swingParried ? Outcome.PARRIED : Outcome.BLOCKED;
    }
    // Later hits repeat the swing's result even after recovery has ended.
    return swingParried ? Outcome.PARRIED : Outcome.BLOCKED;
  }

  /** Whether the recovery window is still open. */
  public boolean recovering(long now) {
    return now < recoveryUntil;
  }

  /** The tick the recovery window ends. */
  public long recoveryUntil() {
    return recoveryUntil;
  }
}
