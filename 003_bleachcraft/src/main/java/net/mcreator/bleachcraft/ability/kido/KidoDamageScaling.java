package net.mcreator.bleachcraft.ability.kido;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Damage scaling rule for Kido skills.
 *
 * <pre>final_damage = base_damage × kido × DAMAGE_PER_KIDO_POINT × config_scale</pre>
 */
public final class KidoDamageScaling {
    /**
     * Static utility holder only; never instantiated.
     */
    private KidoDamageScaling() {
    }

    /** Damage factor contributed by each point of Kido. */
    public static final double DAMAGE_PER_KIDO_POINT = 0.085;

    /** NPC fallback Kido: times {@link #DAMAGE_PER_KIDO_POINT} it yields a multiplier of about 1. */
    private static final double BASELINE_NPC_KIDO = 11.76470588235294;

    /**
     * Apply Kido scaling to a base damage value. Reads {@link #kidoValue}
     * for the caster and applies the rule. Never returns a negative value.
     */
    public static float scaleDamage(LivingEntity caster, float baseDamage) {
        // A null caster, a zero base or a negative base all deal 0. The Kido lookup is skipped for
        // them.
        if (caster == null || baseDamage <= 0.0F) return 0.0F;
        // Players get the server-configured Kido multiplier; other casters use 1.0.
        double cfgMult = (caster instanceof ServerPlayer)
                ? net.mcreator.bleachcraft.BleachServerConfig.kidoScaling() : 1.0;
        // Example: base 10 with Kido 50 and config 1.0 gives 10 × 50 × 0.085 = 42.5. A negative
        // product is clamped to 0.
        return (float) Math.max(0.0, baseDamage * kidoValue(caster) * DAMAGE_PER_KIDO_POINT * cfgMult);
    }

    /** Returns the caster's Kido value: for a ServerPlayer the gear-aware Kido
     *  power (0 if the player variables are missing). Other casters read
     *  {@link #NPC_KIDO_KEY} from persistent data, then
     *  {@link #NPC_KIDO_ALLOCATION_KEY}, else {@link #BASELINE_NPC_KIDO}. */
    public static double kidoValue(LivingEntity caster) {
        // A player with no variables yet gets Kido 0, so their Kido damage becomes 0. They do not
        // get the NPC baseline.
        if (caster instanceof ServerPlayer sp) {
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
            if (vars == null) return 0.0;
            return GearStatBonusService.getKidoPower(sp, vars);
        }
        if (caster != null) {
            CompoundTag nbt = caster.getPersistentData();
            // A missing key reads as -1, which marks it as unset. An explicit 0 is still used and
            // yields 0 damage.
            double kido = nbt.getDouble(NPC_KIDO_KEY).orElse(-1.0);
            if (kido >= 0.0) return kido;
            double alloc = nbt.getDouble(NPC_KIDO_ALLOCATION_KEY).orElse(-1.0);
            if (alloc >= 0.0) return alloc;
        }
        // Used for casters that have no stored value. 11.7647 × 0.085 ≈ 1.0, so their damage stays
        // close to the base value.
        return BASELINE_NPC_KIDO;
    }

    /** NBT key for an explicit NPC Kido value. */
    public static final String NPC_KIDO_KEY = "bc_kido";
    /** NBT key for the NPC's allocated Kido points, used when no explicit value is set. */
    public static final String NPC_KIDO_ALLOCATION_KEY = "bc_kido_allocation";
}
