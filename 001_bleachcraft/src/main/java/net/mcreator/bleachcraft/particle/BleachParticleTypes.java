/*
 * Builds every particle type in the bleachcraft namespace as a constant and queues each one on a
 * single DeferredRegister while the fields initialize. Each constant goes through simple, which
 * builds the type with its override-limiter flag and registers a supplier that returns that same
 * instance. Code can therefore pass a field straight to spawn calls, and the registry holds the
 * identical object. Field order matters: the register field is declared first because every later
 * initializer calls into it. A static block at the end adds one type owned by
 * ImpactArrowParticleTypes to the same register.
 */
package net.mcreator.bleachcraft.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * A static holder only: loading the class runs every initializer, so the first access to any
 * field, PARTICLE_TYPES included, queues the whole set at once.
 */
public final class BleachParticleTypes {
    /**
     * Entries are only queued here; NeoForge adds them to the particle registry once this register
     * is attached to the mod event bus through its register method. Each id below becomes
     * bleachcraft:<id>, so ids must follow resource path rules and must not repeat.
     * DeferredRegister rejects a repeated name, and because that would happen inside a static
     * initializer the whole class would fail to load.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(Registries.PARTICLE_TYPE, "bleachcraft");
    /**
     * The boolean is the vanilla override-limiter flag, exposed by getOverrideLimiter(), which the
     * client reads to decide whether a spawn may bypass its normal particle limiting; every
     * FLASHSTEP constant in this class passes true.
     */
    public static final SimpleParticleType FLASHSTEP = simple("flashstep_particles", true);
    public static final SimpleParticleType FLASHSTEP_BLACK = simple("flashstep_particles_black", true);
    public static final SimpleParticleType FLASHSTEP_BLUE = simple("flashstep_particles_blue", true);
    public static final SimpleParticleType FLASHSTEP_GREEN = simple("flashstep_particles_green", true);
    public static final SimpleParticleType FLASHSTEP_LIGHT_BLUE = simple("flashstep_particles_light_blue", true);
    public static final SimpleParticleType FLASHSTEP_PINK = simple("flashstep_particles_pink", true);
    public static final SimpleParticleType FLASHSTEP_PURPLE = simple("flashstep_particles_purple", true);
    public static final SimpleParticleType FLASHSTEP_RED = simple("flashstep_particles_red", true);
    public static final SimpleParticleType FLASHSTEP_WHITE = simple("flashstep_particles_white", true);
    public static final SimpleParticleType FLASHSTEP_YELLOW = simple("flashstep_particles_yellow", true);
    /**
     * These two ids break the flashstep_particles_ naming used by the colour variants above, so
     * anything keyed by id, such as client particle descriptions, must use flashstepparticle_1 and
     * flashstepparticle_2 exactly.
     */
    public static final SimpleParticleType FLASHSTEP_1 = simple("flashstepparticle_1", true);
    public static final SimpleParticleType FLASHSTEP_2 = simple("flashstepparticle_2", true);
    public static final SimpleParticleType HIRENKYAKU_STEP = simple("hirenkyaku_step", true);
    public static final SimpleParticleType HIRENKYAKU_BURST = simple("hirenkyaku_burst", true);
    public static final SimpleParticleType HIRENKYAKU_SPARKLE = simple("hirenkyaku_sparkle", true);
    /**
     * From here the flashstep effects come in matched sets (burst, wake and fleck, then shockwave
     * and plume), each with a base id plus _sonido and _zangetsu forms of the same id.
     */
    public static final SimpleParticleType FLASHSTEP_BURST = simple("flashstep_burst", true);
    public static final SimpleParticleType FLASHSTEP_WAKE = simple("flashstep_wake", true);
    public static final SimpleParticleType FLASHSTEP_FLECK = simple("flashstep_fleck", true);
    public static final SimpleParticleType FLASHSTEP_BURST_SONIDO = simple("flashstep_burst_sonido", true);
    public static final SimpleParticleType FLASHSTEP_WAKE_SONIDO = simple("flashstep_wake_sonido", true);
    public static final SimpleParticleType FLASHSTEP_FLECK_SONIDO = simple("flashstep_fleck_sonido", true);
    public static final SimpleParticleType FLASHSTEP_BURST_ZANGETSU = simple("flashstep_burst_zangetsu", true);
    public static final SimpleParticleType FLASHSTEP_WAKE_ZANGETSU = simple("flashstep_wake_zangetsu", true);
    public static final SimpleParticleType FLASHSTEP_FLECK_ZANGETSU = simple("flashstep_fleck_zangetsu", true);
    public static final SimpleParticleType FLASHSTEP_SHOCKWAVE = simple("flashstep_shockwave", true);
    public static final SimpleParticleType FLASHSTEP_SHOCKWAVE_SONIDO = simple("flashstep_shockwave_sonido", true);
    public static final SimpleParticleType FLASHSTEP_SHOCKWAVE_ZANGETSU = simple("flashstep_shockwave_zangetsu", true);
    public static final SimpleParticleType FLASHSTEP_PLUME = simple("flashstep_plume", true);
    public static final SimpleParticleType FLASHSTEP_PLUME_SONIDO = simple("flashstep_plume_sonido", true);
    public static final SimpleParticleType FLASHSTEP_PLUME_ZANGETSU = simple("flashstep_plume_zangetsu", true);
    public static final SimpleParticleType FLASHSTEP_SHADOW_FLUID = simple("flashstep_shadow_fluid", true);
    public static final SimpleParticleType FLASHSTEP_VOID_GLOW = simple("flashstep_void_glow", true);
    public static final SimpleParticleType FLASHSTEP_GLITCH_SLICE = simple("flashstep_glitch_slice", true);
    public static final SimpleParticleType VASTO_ROAR_SLIVER = simple("vasto_roar_sliver", true);
    public static final SimpleParticleType WHITE_VASTO_SLASH = simple("white_vasto_slash", true);
    public static final SimpleParticleType BOSS_GETSUGA_BLADE = simple("boss_getsuga_blade", true);
    public static final SimpleParticleType THIRD_SEAT_ENERGY_SLASH = simple("third_seat_energy_slash", true);
    public static final SimpleParticleType HOLLOW_TENTACLE_ERUPTION = simple("hollow_tentacle_eruption", true);
    public static final SimpleParticleType HOLLOW_TENTACLE_RIFT = simple("hollow_tentacle_rift", true);
    public static final SimpleParticleType HOLLOW_SMASH_SHOCKWAVE = simple("hollow_smash_shockwave", true);
    public static final SimpleParticleType HOLLOW_SMASH_DUST = simple("hollow_smash_dust", true);
    /**
     * Registered with false, unlike the hollow and combat entries around it, so it stays under the
     * client's normal particle limiting.
     */
    public static final SimpleParticleType COMBAT_IMPACT_DUST = simple("combat_impact_dust", false);
    public static final SimpleParticleType HOLLOW_VENOM_GLOB = simple("hollow_venom_glob", true);
    public static final SimpleParticleType HOLLOW_VENOM_TRAIL = simple("hollow_venom_trail", true);
    public static final SimpleParticleType HOLLOW_BLOOD_SIPHON = simple("hollow_blood_siphon", true);
    public static final SimpleParticleType REISHI_PARTICLE = simple("reishi_particle", true);
    public static final SimpleParticleType REISHI_IMPACT = simple("reishi_impact", true);
    public static final SimpleParticleType SHADOW_PARTICLE = simple("shadow_particle", true);
    public static final SimpleParticleType HORNED_ECHO_SHADOW_CLUMP = simple("horned_echo_shadow_clump", true);
    public static final SimpleParticleType HORNED_ECHO_SHADOW_WISP = simple("horned_echo_shadow_wisp", true);
    public static final SimpleParticleType HORNED_ECHO_SHADOW_TEAR = simple("horned_echo_shadow_tear", true);
    public static final SimpleParticleType REISHI_SHARDS = simple("reishi_shards", true);
    public static final SimpleParticleType LOS_LOBOS_TRANSFORM_SMOKE = simple("los_lobos_transform_smoke", true);
    public static final SimpleParticleType YELLOWPARTICLE = simple("yellowparticle", true);
    /**
     * Passes false while the yellow particle and aura entries next to it pass true.
     */
    public static final SimpleParticleType SPIRIT_ORE_SPARKLE = simple("spirit_ore_sparkle", false);
    public static final SimpleParticleType YELLOWAURA_2 = simple("yellowaura_2", true);
    public static final SimpleParticleType YELLOWAURA_3 = simple("yellowaura_3", true);
    public static final SimpleParticleType YELLOW_ACCENT_GROUND = simple("yellow_accent_ground", true);
    public static final SimpleParticleType SAKANADE_PINK_MIST = simple("sakanade_pink_mist", true);
    public static final SimpleParticleType SAKANADE_FAINT_MIST = simple("sakanade_faint_mist", true);
    public static final SimpleParticleType ACID_RAIN = simple("acid_rain", true);
    public static final SimpleParticleType VISIONARY_MISSILE_SMOKE = simple("visionary_missile_smoke", true);
    public static final SimpleParticleType VISIONARY_MISSILE_BLAST = simple("visionary_missile_blast", true);
    public static final SimpleParticleType VISIONARY_METEOR_SMOKE = simple("visionary_meteor_smoke", true);
    public static final SimpleParticleType VISIONARY_METEOR_BLAST = simple("visionary_meteor_blast", true);
    public static final SimpleParticleType VISIONARY_LAVA_TRAIL = simple("visionary_lava_trail", true);
    public static final SimpleParticleType VISIONARY_WATER_IMPACT = simple("visionary_water_impact", true);
    public static final SimpleParticleType VISIONARY_SMOKE = simple("visionary_smoke", false);
    public static final SimpleParticleType BLOCKY_BLOOD = simple("blocky_blood", true);
    public static final SimpleParticleType SHAKKAHO_IMPACT_FLAME = simple("shakkaho_impact_flame", true);
    public static final SimpleParticleType HAIEN_PURPLE_FLAME = simple("haien_purple_flame", true);
    public static final SimpleParticleType KIDO_YELLOW_IMPACT_FLAME = simple("kido_yellow_impact_flame", true);
    public static final SimpleParticleType SENJU_IMPACT_FLAME = simple("senju_impact_flame", true);
    public static final SimpleParticleType SENJU_ORB_TRAIL = simple("senju_orb_trail", true);
    public static final SimpleParticleType TENRAN_DEBRIS = simple("tenran_debris", true);
    public static final SimpleParticleType SEKIENTON_RED_SMOKE = simple("sekienton_red_smoke", true);
    public static final SimpleParticleType BOSS_PURPLE_SMOKE = simple("boss_purple_smoke", true);
    public static final SimpleParticleType KIDO_GOLD_SMOKE = simple("kido_gold_smoke", true);
    /**
     * From here through ZANGETSU_SHARD every entry passes false.
     */
    public static final SimpleParticleType SENBONZAKURA_PETALS = simple("senbonzakura_petals", false);
    public static final SimpleParticleType SENBONZAKURA_PETALS_STATIC = simple("senbonzakura_petals_static", false);
    public static final SimpleParticleType SENBONZAKURA_BLOOD = simple("senbonzakura_blood", false);
    public static final SimpleParticleType SENKEI_SWORD = simple("senkei_sword", false);
    public static final SimpleParticleType HAKUTEIKEN_FEATHERS = simple("hakuteiken_feathers", false);
    public static final SimpleParticleType KAGEYOSHI_RIPPLE = simple("kageyoshi_ripple", false);
    public static final SimpleParticleType EXPLODE_EXPLOSION = simple("explode_explosion", false);
    public static final SimpleParticleType EXPLODE_SPARKLE = simple("explode_sparkle", false);
    public static final SimpleParticleType EXPLODE_MOTE = simple("explode_mote", false);
    public static final SimpleParticleType ZANGETSU_SHARD = simple("zangetsu_shard", false);
    /**
     * The trident and waterspout groups each define water, foam and bubble types, all with the
     * flag set to true.
     */
    public static final SimpleParticleType TIBURON_TRIDENT_WATER = simple("tiburon_trident_water", true);
    public static final SimpleParticleType TIBURON_TRIDENT_FOAM = simple("tiburon_trident_foam", true);
    public static final SimpleParticleType TIBURON_TRIDENT_BUBBLE = simple("tiburon_trident_bubble", true);
    public static final SimpleParticleType TIBURON_WATERSPOUT_WATER = simple("tiburon_waterspout_water", true);
    public static final SimpleParticleType TIBURON_WATERSPOUT_FOAM = simple("tiburon_waterspout_foam", true);
    public static final SimpleParticleType TIBURON_WATERSPOUT_BUBBLE = simple("tiburon_waterspout_bubble", true);
    /**
     * All three petal colour variants pass false.
     */
    public static final SimpleParticleType CHERRY_PETAL = simple("cherry_petal", false);
    public static final SimpleParticleType BLUE_CHERRY_PETAL = simple("blue_cherry_petal", false);
    public static final SimpleParticleType BLACK_CHERRY_PETAL = simple("black_cherry_petal", false);
    /**
     * The four ice and frost types all pass true.
     */
    public static final SimpleParticleType ICE_SHARD = simple("ice_shard", true);
    public static final SimpleParticleType ICE_MIST = simple("ice_mist", true);
    public static final SimpleParticleType ICE_CRYSTAL = simple("ice_crystal", true);
    public static final SimpleParticleType FROST_WAVE = simple("frost_wave", true);
    // ── Weather meteorological effects ─────────────────────────────────────────
    public static final SimpleParticleType WEATHER_RAIN        = simple("weather_rain", false);
    public static final SimpleParticleType WEATHER_SAND        = simple("weather_sand", false);
    public static final SimpleParticleType WEATHER_SNOW        = simple("weather_snow", false);
    public static final SimpleParticleType WEATHER_BLACK_SNOW  = simple("weather_black_snow", false);
    // ── Dangai ambience ────────────────────────────────────────────────────────
    public static final SimpleParticleType DANGAI_MOTE      = simple("dangai_mote", false);
    public static final SimpleParticleType BIOLUMINESCENT_PLANKTON = simple("bioluminescent_plankton", false);
    public static final SimpleParticleType DANGAI_ASH       = simple("dangai_ash", false);
    public static final SimpleParticleType DANGAI_WISP      = simple("dangai_wisp", false);
    public static final SimpleParticleType DANGAI_REISHI_SEAM = simple("dangai_reishi_seam", false);
    public static final SimpleParticleType DANGAI_FIREFLY   = simple("dangai_firefly", false);
    /**
     * Ten editor_ shape types close the list, each passing true.
     */
    public static final SimpleParticleType EDITOR_CIRCLE = simple("editor_circle", true);
    public static final SimpleParticleType EDITOR_DIAMOND = simple("editor_diamond", true);
    public static final SimpleParticleType EDITOR_STAR = simple("editor_star", true);
    public static final SimpleParticleType EDITOR_RING = simple("editor_ring", true);
    public static final SimpleParticleType EDITOR_SQUARE = simple("editor_square", true);
    public static final SimpleParticleType EDITOR_SLASH = simple("editor_slash", true);
    public static final SimpleParticleType EDITOR_BEAM = simple("editor_beam", true);
    public static final SimpleParticleType EDITOR_SMOKE = simple("editor_smoke", true);
    public static final SimpleParticleType EDITOR_GLOW = simple("editor_glow", true);
    public static final SimpleParticleType EDITOR_SPARK = simple("editor_spark", true);

    /**
     * Private constructor: the class has no instances and all of its state is static.
     */
    private BleachParticleTypes() {
    }

    /**
     * Returns the bare SimpleParticleType rather than the holder that register hands back, which
     * is why the fields have that type. SimpleParticleType is itself a ParticleOptions, so a field
     * can go straight into a spawn call without a registry lookup.
     */
    private static SimpleParticleType simple(String id, boolean overrideLimiter) {
        // The instance is built eagerly, during class initialization, rather than inside the
        // registry supplier, so the public field exists before the registry event runs.
        SimpleParticleType type = new SimpleParticleType(overrideLimiter);
        register(id, type);
        return type;
    }

    /**
     * Registers a supplier that returns the already-built object whenever the registry asks, so
     * the registered entry and the public field are the same instance. The static block also uses
     * this path for a type owned by another class.
     */
    private static DeferredHolder<ParticleType<?>, SimpleParticleType> register(String id, SimpleParticleType type) {
        return PARTICLE_TYPES.register(id, () -> type);
    }

    static {
        // Runs after all field initializers, so PARTICLE_TYPES is already set. Reading
        // IMPACT_ARROW loads ImpactArrowParticleTypes, and its type is queued as
        // bleachcraft:impact_arrow alongside the rest.
        register("impact_arrow", ImpactArrowParticleTypes.IMPACT_ARROW);
    }
}
