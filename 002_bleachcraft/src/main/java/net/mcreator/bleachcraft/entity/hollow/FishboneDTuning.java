package net.mcreator.bleachcraft.entity.hollow;

/** Pure Fishbone-D numerics + selection policy, kept in one leaf class so that
 *  entity tuning and spawn policy read one source of truth. */
public final class FishboneDTuning {
    public static final float SCALE = 0.38F;
    public static final double HEALTH = 50.0D;
    public static final double DAMAGE = 3.0D;
    public static final double SPEED = 0.25D;
    public static final float WIDTH = 1.14F, HEIGHT = 2.85F;
    public static final double BITE_MIN = 4.5D, BITE_MAX = 10.0D;
    public static final int BITE_WINDUP = 4, BITE_COOLDOWN = 200, BITE_HITSTUN = 8;
    public static final int BITE_SLOW = 18;
    public static final float BITE_DAMAGE_MULT = 2.5F;       // +150%

    public static final int ACQUIRE_RANGE = 32;
    public static final int FORGET_RANGE = 48;
    public static final int UNSEEN_TICKS = 200;                    // 10 s of not seeing prey
    public static final int HITSTUN_TICKS = 16;
    public static final int VICTIM_HITSTUN_TICKS = 6;
    public static final int GUARD_TICKS = 24, GUARD_COOLDOWN = 40;
    public static final int ATTACK_COOLDOWN = 12;

    public static final int OVERWORLD_WEIGHT = 20, MIN_GROUP = 1, MAX_GROUP = 2;
    public static final int HUECO_WEIGHT = 20;
    public static final int SPECIES_CAP = 4, SPECIES_RADIUS = 64;

    private FishboneDTuning() {}

    /** True when, in hunt phase 0, the roll falls in the HUECO_WEIGHT-wide window starting at 2. */
    public static boolean huecoRoll(int roll, int huntPhase) {
        // Only hunt phase 0 can pass. With HUECO_WEIGHT at 20, rolls 2 to 21 return true, and
        // rolls 0, 1 and 22 or more return false.
        return huntPhase == 0 && roll >= 2 && roll < 2 + HUECO_WEIGHT;
    }
}
