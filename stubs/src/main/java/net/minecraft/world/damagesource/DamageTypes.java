// Stand-in for the host (net.minecraft.world.damagesource): the members the mods call; not the real library.
package net.minecraft.world.damagesource;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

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

    /** Each type above with the damage type tags it is in. */
    private static final Map<ResourceKey<DamageType>, List<TagKey<DamageType>>> ALL = Map.ofEntries(
            Map.entry(GENERIC, List.of()),
            Map.entry(GENERIC_KILL, List.of(DamageTypeTags.BYPASSES_INVULNERABILITY)),
            Map.entry(FELL_OUT_OF_WORLD, List.of(DamageTypeTags.BYPASSES_INVULNERABILITY)),
            Map.entry(MAGIC, List.of()),
            Map.entry(INDIRECT_MAGIC, List.of()),
            Map.entry(WITHER, List.of()),
            Map.entry(ARROW, List.of(DamageTypeTags.IS_PROJECTILE)),
            Map.entry(EXPLOSION, List.of(DamageTypeTags.IS_EXPLOSION)),
            Map.entry(PLAYER_EXPLOSION, List.of(DamageTypeTags.IS_EXPLOSION)),
            Map.entry(MOB_PROJECTILE, List.of(DamageTypeTags.IS_PROJECTILE)),
            Map.entry(PLAYER_ATTACK, List.of()),
            Map.entry(MOB_ATTACK, List.of()),
            Map.entry(MOB_ATTACK_NO_AGGRO, List.of()));

    private DamageTypes() {}

    /** Registers each type above that the registry doesn't hold (its message id the key's path), in its tags. */
    static void registerMissing(Registry<DamageType> registry) {
        synchronized (registry) {
            ALL.forEach((key, tags) -> {
                if (!registry.containsKey(key)) {
                    // Every type here gets the key's path as its message id and a hunger cost of
                    // 0.1. The game gives several types other ids (out_of_world's is outOfWorld),
                    // gives some a cost of 0, and puts them in more tags than those listed above.
                    Registry.registerForHolder(registry, key, new DamageType(key.identifier().getPath())).bindTags(tags);
                }
            });
        }
    }

    private static ResourceKey<DamageType> create(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }
}
