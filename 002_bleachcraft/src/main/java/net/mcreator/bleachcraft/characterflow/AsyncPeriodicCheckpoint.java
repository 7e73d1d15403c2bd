/*
 * Prepares one periodic checkpoint of a player's slots. The constructor records the current slot
 * state as a base tag, then builds a candidate from the rollback copy, with the captured snapshot
 * in the active slot and the revision advanced. writer() builds a Runnable that writes the
 * candidate to the player's checkpoint file. publish installs the candidate into the live slots
 * only if they still serialize equal to the base, at most once, and returns the new ownership
 * stamp.
 */
package net.mcreator.bleachcraft.characterflow;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

final class AsyncPeriodicCheckpoint {
    private final UUID owner;
    private final Path directory;
    private final CompoundTag base;
    private final CharacterSlotsSavedData.PlayerSlots candidate;
    private boolean published;

    AsyncPeriodicCheckpoint(Path directory, UUID owner, CharacterSlotsSavedData.PlayerSlots slots,
            CharacterSlotSnapshot capture) {
        this.directory = directory;
        this.owner = owner;
        CharacterSlotsSavedData.PlayerSlots.Preimage preimage = slots.capturePreimage();
        base = preimage.exactTag();
        candidate = preimage.rollback();
        candidate.setSlot(candidate.activeSlot(), CharacterSlotSnapshot.fromTag(capture.toTag()));
        candidate.advanceRevision();
    }

    Runnable writer() {
        return writer(CharacterSlotPersistence.FILE_IO);
    }

    Runnable writer(CharacterSlotPersistence.CheckpointIo io) {
        Path target = directory;
        UUID id = owner;
        // Serialized when writer() is called, so the returned Runnable works only from this tag,
        // the path, the UUID and io. A verification IOException is rethrown unchecked so the task
        // fails.
        CompoundTag entry = candidate.toTag();
        entry.putString("PlayerId", id.toString());
        return () -> {
            try {
                CharacterSlotPersistence.writePlayerFile(target, id, entry, io);
            } catch (IOException failure) {
                throw new IllegalStateException("Periodic character checkpoint could not be verified", failure);
            }
        };
    }

    CompoundTag publish(CharacterSlotsSavedData.PlayerSlots slots) {
        // Any change to the live slots since construction makes them differ from base, so the
        // candidate cannot overwrite newer state. A second publish is refused as well.
        if (published || !base.equals(slots.toTag())) {
            throw new IllegalStateException("Periodic character checkpoint lost its exclusive owner state");
        }
        slots.restoreFrom(candidate);
        published = true;
        return CharacterSlotPersistence.stamp(owner, slots);
    }
}
