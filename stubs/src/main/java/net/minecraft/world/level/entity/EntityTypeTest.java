// Stand-in for the host (net.minecraft.world.level.entity): the members the mods call; not the real library.
package net.minecraft.world.level.entity;

/** Picks out the entities of a type (or class) from a base type. */
public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B entity) {
                return type.isInstance(entity) ? type.cast(entity) : null;
            }

            @Override
            public Class<? extends B> getBaseClass() {
                return type;
            }
        };
    }

    /** The entity as the type, or null if it is not of it. */
    T tryCast(B entity);

    Class<? extends B> getBaseClass();
}
