// Stand-in for the host (net.neoforged.neoforge.attachment): the members the mods call; not the real library.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;

/**
 * A kind of data kept per holder (entity, level, chunk): its default, how it is saved, and how it
 * is carried over to a new holder.
 */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final IAttachmentSerializer<T> serializer;
    private final IAttachmentCopyHandler<T> copyHandler;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializer = builder.serializer;
        this.copyHandler = builder.copyHandler;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    T createDefault() {
        return defaultValue.get();
    }

    /** Whether a holder that replaces this one gets the value: saved types always, after a death only those copied on death. */
    boolean copiesTo(boolean death) {
        return serializer != null && (!death || copyOnDeath);
    }

    T copy(T value, IAttachmentHolder holder, HolderLookup.Provider provider) {
        // With no copy handler, the new holder shares the same object here, while the loader's
        // default copy writes the value through its serializer and reads it back.
        return copyHandler == null ? value : copyHandler.copy(value, holder, provider);
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private IAttachmentSerializer<T> serializer;
        private IAttachmentCopyHandler<T> copyHandler;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(IAttachmentSerializer<T> serializer) {
            this.serializer = serializer;
            return this;
        }

        public Builder<T> copyHandler(IAttachmentCopyHandler<T> copyHandler) {
            this.copyHandler = copyHandler;
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
