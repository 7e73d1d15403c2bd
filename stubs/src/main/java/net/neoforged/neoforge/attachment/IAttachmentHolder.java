// Stand-in for the host (net.neoforged.neoforge.attachment): the members the mods call; not the real library.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

/** Something that keeps attachment values: each type's value, made from its default when first read. */
public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    <T> T getData(AttachmentType<T> type);

    /** Sets the value and returns the one it replaced, or null. */
    <T> T setData(AttachmentType<T> type, T data);

    /** Removes the value and returns it, or null. */
    <T> T removeData(AttachmentType<T> type);

    default <T> boolean hasData(Supplier<AttachmentType<T>> type) {
        return hasData(type.get());
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    default <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }
}
