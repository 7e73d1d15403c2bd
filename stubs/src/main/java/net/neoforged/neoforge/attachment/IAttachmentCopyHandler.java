// Stand-in for the host (net.neoforged.neoforge.attachment): the members the mods call; not the real library.
package net.neoforged.neoforge.attachment;

import net.minecraft.core.HolderLookup;

/** Makes the value a new holder gets when an attachment is carried over to it. */
@FunctionalInterface
public interface IAttachmentCopyHandler<T> {
    T copy(T attachment, IAttachmentHolder holder, HolderLookup.Provider provider);
}
