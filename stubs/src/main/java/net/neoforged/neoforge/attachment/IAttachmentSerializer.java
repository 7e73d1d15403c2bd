// Stand-in for the host (net.neoforged.neoforge.attachment): the members the mods call; not the real library.
package net.neoforged.neoforge.attachment;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Reads and writes one attachment's value for its holder's saved data. */
public interface IAttachmentSerializer<T> {
    T read(IAttachmentHolder holder, ValueInput input);

    /** Writes the value; false when there is nothing to save. */
    boolean write(T attachment, ValueOutput output);
}
