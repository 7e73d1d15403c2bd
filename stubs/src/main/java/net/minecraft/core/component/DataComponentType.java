// Stand-in for the host (net.minecraft.core.component): the members the mods call; not the real library.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

/** A kind of data an item stack can carry; saved through its codec when it has one. */
public interface DataComponentType<T> {
    Codec<T> codec();

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** Makes a component type. */
    final class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public DataComponentType<T> build() {
            Codec<T> saved = codec;
            // The built type here has only codec(); the game's type also holds a network codec.
            return () -> saved;
        }
    }
}
