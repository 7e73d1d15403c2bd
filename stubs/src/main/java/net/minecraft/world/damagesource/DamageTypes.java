// Stand-in for the host (net.minecraft.world.damagesource): the members the mods call; not the real library.
package net.minecraft.world.damagesource;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The keys of the game's damage types named by the code and by DamageSources. */
public final class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = create("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = create("generic_kill");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = create("out_of_world");
    public static final ResourceKey<DamageType> MAGIC = create("magic");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = create("indirect_magic");
    public static final ResourceKey<DamageType> WITHER = create("wither");
    public static final ResourceKey<DamageType> ARROW = create("arrow");
    public static final ResourceKey<DamageType> EXPLOSION = create("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = create("player_explosion");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = create("mob_projectile");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK = create("mob_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = create("mob_attack_no_aggro");

    private static final List<ResourceKey<DamageType>> ALL = List.of(GENERIC, GENERIC_KILL, FELL_OUT_OF_WORLD, MAGIC,
            INDIRECT_MAGIC, WITHER, ARROW, EXPLOSION, PLAYER_EXPLOSION, MOB_PROJECTILE, PLAYER_ATTACK, MOB_ATTACK, MOB_ATTACK_NO_AGGRO);

    private DamageTypes() {}

    /** Registers each type above that the registry doesn't hold, its message id the key's path. */
    static void registerMissing(Registry<DamageType> registry) {
        synchronized (registry) {
            for (ResourceKey<DamageType> key : ALL) {
                if (!registry.containsKey(key)) Registry.register(registry, key, new DamageType(key.identifier().getPath()));
            }
        }
    }

    private static ResourceKey<DamageType> create(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }
}
