// Stand-in for the host (net.minecraft.core.particles): the members the mods call; not the real library.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import java.util.Locale;

/** The game's own particle types the mods show, registered under ids made from their names. */
public final class ParticleTypes {
    /**
     * Every type here passes false for overrideLimiter, and ParticleType's constructor here drops
     * the flag anyway. In the game explosion_emitter and both campfire smokes are registered with
     * true, and each type also carries codecs for its options.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = register("BLOCK", new ParticleType<>(false));
    public static final ParticleType<ColorParticleOption> FLASH = register("FLASH", new ParticleType<>(false));
    public static final ParticleType<ColorParticleOption> TINTED_LEAVES = register("TINTED_LEAVES", new ParticleType<>(false));
    public static final ParticleType<DustParticleOptions> DUST = register("DUST", new ParticleType<>(false));
    public static final SimpleParticleType BUBBLE = register("BUBBLE", new SimpleParticleType(false));
    public static final SimpleParticleType BUBBLE_POP = register("BUBBLE_POP", new SimpleParticleType(false));
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("CAMPFIRE_COSY_SMOKE", new SimpleParticleType(false));
    public static final SimpleParticleType CAMPFIRE_SIGNAL_SMOKE = register("CAMPFIRE_SIGNAL_SMOKE", new SimpleParticleType(false));
    public static final SimpleParticleType CLOUD = register("CLOUD", new SimpleParticleType(false));
    public static final SimpleParticleType COMPOSTER = register("COMPOSTER", new SimpleParticleType(false));
    public static final SimpleParticleType CRIT = register("CRIT", new SimpleParticleType(false));
    public static final SimpleParticleType DAMAGE_INDICATOR = register("DAMAGE_INDICATOR", new SimpleParticleType(false));
    public static final SimpleParticleType ELECTRIC_SPARK = register("ELECTRIC_SPARK", new SimpleParticleType(false));
    public static final SimpleParticleType ENCHANT = register("ENCHANT", new SimpleParticleType(false));
    public static final SimpleParticleType ENCHANTED_HIT = register("ENCHANTED_HIT", new SimpleParticleType(false));
    public static final SimpleParticleType END_ROD = register("END_ROD", new SimpleParticleType(false));
    public static final SimpleParticleType EXPLOSION = register("EXPLOSION", new SimpleParticleType(false));
    public static final SimpleParticleType EXPLOSION_EMITTER = register("EXPLOSION_EMITTER", new SimpleParticleType(false));
    public static final SimpleParticleType FALLING_WATER = register("FALLING_WATER", new SimpleParticleType(false));
    public static final SimpleParticleType FLAME = register("FLAME", new SimpleParticleType(false));
    public static final SimpleParticleType GLOW = register("GLOW", new SimpleParticleType(false));
    public static final SimpleParticleType GLOW_SQUID_INK = register("GLOW_SQUID_INK", new SimpleParticleType(false));
    public static final SimpleParticleType HAPPY_VILLAGER = register("HAPPY_VILLAGER", new SimpleParticleType(false));
    public static final SimpleParticleType ITEM_SLIME = register("ITEM_SLIME", new SimpleParticleType(false));
    public static final SimpleParticleType LARGE_SMOKE = register("LARGE_SMOKE", new SimpleParticleType(false));
    public static final SimpleParticleType NOTE = register("NOTE", new SimpleParticleType(false));
    public static final SimpleParticleType POOF = register("POOF", new SimpleParticleType(false));
    public static final SimpleParticleType PORTAL = register("PORTAL", new SimpleParticleType(false));
    public static final SimpleParticleType REVERSE_PORTAL = register("REVERSE_PORTAL", new SimpleParticleType(false));
    public static final SimpleParticleType SNOWFLAKE = register("SNOWFLAKE", new SimpleParticleType(false));
    public static final SimpleParticleType SONIC_BOOM = register("SONIC_BOOM", new SimpleParticleType(false));
    public static final SimpleParticleType SPLASH = register("SPLASH", new SimpleParticleType(false));
    public static final SimpleParticleType SQUID_INK = register("SQUID_INK", new SimpleParticleType(false));
    public static final SimpleParticleType SWEEP_ATTACK = register("SWEEP_ATTACK", new SimpleParticleType(false));
    public static final SimpleParticleType WHITE_ASH = register("WHITE_ASH", new SimpleParticleType(false));
    public static final SimpleParticleType WITCH = register("WITCH", new SimpleParticleType(false));

    private ParticleTypes() {
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name.toLowerCase(Locale.ROOT), type);
    }
}
