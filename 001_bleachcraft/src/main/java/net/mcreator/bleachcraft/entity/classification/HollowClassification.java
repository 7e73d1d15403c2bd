/*
 * Pairs a hollow rank with a boss category and refuses null for either.
 */
package net.mcreator.bleachcraft.entity.classification;

import java.util.Objects;

public record HollowClassification(HollowRank rank, BossCategory bossCategory) {
    public HollowClassification {
        Objects.requireNonNull(rank);
        Objects.requireNonNull(bossCategory);
    }

    /**
     * Any category other than ORDINARY, GENERAL_BOSS included, counts as a boss.
     */
    public boolean isBoss() {
        return bossCategory != BossCategory.ORDINARY;
    }
}
