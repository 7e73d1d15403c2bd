package net.mcreator.bleachcraft.ability.kido;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Kido damage scaling: spell damage grows additively by
 * {@link #DAMAGE_PER_KIDO_POINT} per point of the caster's Kido value.
 */
public final class KidoDamageScaling {
    private KidoDamageScaling() {
    }

    /** Damage multiplier added per Kido point. */
    public static final double DAMAGE_PER_KIDO_POINT = 0.085;

    /** NBT keys for mob-side Kido. */
    public static final String NPC_KIDO_KEY = "bc_kido";
    public static final String NPC_KIDO_ALLOCATION_KEY = "bc_kido_allocation";

    /** Kido value used when a caster carries no Kido data. */
    private static final double BASELINE_NPC_KIDO = 11.76470588235294;

    /**
     * Apply the Kido scalar to a base per-cast spell damage. A null caster or
     * non-positive base damage yields 0.
     */
    public static float scaleDamage(LivingEntity caster, float baseDamage) {
        if (caster == null || baseDamage <= 0f) return 0f;
        double kido = kidoValue(caster);
        // Scaling is multiplicative in the Kido value: base 10 with Kido 20 gives 10 × 20 × 0.085
        // = 17. The result is never negative.
        return Math.max(0f, (float) (baseDamage * kido * DAMAGE_PER_KIDO_POINT));
    }

    public static double kidoValue(LivingEntity caster) {
        if (caster instanceof ServerPlayer sp) {
            var v = BleachcraftModVariables.get(sp);
            // A player with no variables record deals no scaled damage, unlike a mob without data,
            // which falls back to the baseline.
            if (v == null) return 0.0;
            // Trained Kido plus gear bonuses.
            return GearStatBonusService.getKidoPower(sp, v);
        }
        if (caster != null) {
            CompoundTag nbt = caster.getPersistentData();
            // A missing key reads as -1, so a stored 0 still counts; the direct Kido value wins
            // over the allocation value.
            double raw = nbt.getDouble(NPC_KIDO_KEY).orElse(-1.0);
            if (raw >= 0.0) return raw;
            double alloc = nbt.getDouble(NPC_KIDO_ALLOCATION_KEY).orElse(-1.0);
            if (alloc >= 0.0) return alloc;
        }
        // Reached for mobs with neither key stored; with the baseline, damage is roughly base ×
        // 1.0.
        return BASELINE_NPC_KIDO;
    }
}
