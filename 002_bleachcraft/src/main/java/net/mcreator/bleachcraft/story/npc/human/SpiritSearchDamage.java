package net.mcreator.bleachcraft.story.npc.human;

/**
 * Damage numbers for the Senbonzakura search fight: the cut damage, the ability scale,
 * and the expected-loss estimate used for the fair-fight check.
 */
final class SpiritSearchDamage {

  static final float POWER = 1.5f;

  static final float OLD_POWER = 1.0f;

  /** Length of the fair fight, in ticks. */
  static final int FAIR_FIGHT_TICKS = 20 * 60;

  /**
   * Target loss share for competent play.
   */
  static final double TARGET_LOSS = 1.0 / 3.0;

  /**
   * Share of cuts that hit for a competent player.
   */
  static final double COMPETENT_CUT_HIT = 0.10;

  /**
   * Share of moves that hit for a competent player.
   */
  static final double COMPETENT_MOVE_HIT = 0.20;

  /** Fraction of the damage that passes the defense. */
  static final double DEFENSE_PASS = 0.5;

  static final double MOVE_BASE_SHARE = 0.10;

  private SpiritSearchDamage() {}

  /** A cut deals the larger of a flat amount and a share of the foe's max health. */
  static float cut(float power, float multiplier, float foeMaxHealth) {
    // With power 1 and multiplier 1 the flat 4.5 wins below 60 max health. At 100 max health the
    // share gives 7.5.
    return Math.max(3.0f * power * POWER, 0.05f * power * POWER * multiplier * foeMaxHealth);
  }

  /**
   * Ability damage scale: {@link #POWER}, raised further for foes above 100 max health.
   */
  static float abilityScale(float foeMaxHealth) {
    // Example: a foe with 250 max health gives 1.5 × 2.5 = 3.75; at 100 or below the scale stays
    // 1.5.
    return POWER * Math.max(1.0f, foeMaxHealth / 100f);
  }

  /**
   * Expected loss from the given numbers of cuts and moves at the given power, after the
   * defense pass.
   */
  static double expectedLoss(double cuts, double moves, double power) {
    double perCut = 0.05f * power;
    double perMove = COMPETENT_CUT_HIT * power;
    // Example: 100 cuts and 10 moves at power 1 give 0.5 × (100 × 0.1 × 0.05 + 10 × 0.2 × 0.1) =
    // 0.35.
    return DEFENSE_PASS * (cuts * MOVE_BASE_SHARE * perCut + moves * COMPETENT_MOVE_HIT * perMove);
  }
}
