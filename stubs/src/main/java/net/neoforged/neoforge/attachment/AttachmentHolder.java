// Stand-in for the host (net.neoforged.neoforge.attachment): the members the mods call; not the real library.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;

/** Keeps the attachment values of one holder in memory. */
public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, AttachmentType::createDefault);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        // A null value is stored here as given, where the loader's holder rejects null data.
        return (T) attachments.put(type, data);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    /**
     * Carries the values of one holder over to the holder that replaces it (a player's new entity
     * after respawn or return from the End): each saved type, and after a death only the types
     * copied on death.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void copyAttachments(AttachmentHolder from, AttachmentHolder to, boolean death, HolderLookup.Provider provider) {
        from.attachments.forEach((type, value) -> {
            if (type.copiesTo(death))
                to.attachments.put(type, ((AttachmentType) type).copy(value, to, provider));
        });
    }
}
