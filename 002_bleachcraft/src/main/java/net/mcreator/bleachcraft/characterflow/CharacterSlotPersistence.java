/*
 * Stores each player's character slot entry in its own compressed NBT file and links the live
 * player to it with a stamp in the player's persistent data. writePlayerFile writes a recovery
 * record holding the previous file image, or noting that there was none, then the new file,
 * verifying each by readback, and deletes the record last. recoverPlayerFile runs before every
 * read and write and uses any leftover record to roll the file back. The commit paths advance the
 * revision, write the file and stamp the player. reconcile compares that stamp with the stored
 * slots and, on a mismatch, backs up the live player and applies the stored character.
 */
package net.mcreator.bleachcraft.characterflow;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.AbilityStateResetService;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.IOUtilities;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class CharacterSlotPersistence {
    /**
     * The stamp is a compound of Owner, Character, Slot and Revision written by stamp().
     */
    public static final String STAMP_KEY = "bc_character_checkpoint";
    /**
     * Required as Version in file roots and as RecoveryVersion in recovery records; any other
     * value is rejected.
     */
    private static final int RECOVERY_VERSION = 1;

    private CharacterSlotPersistence() {}

    public static Path dataPath(MinecraftServer server) {
        return CharacterSlotsSavedData.TYPE.id().withSuffix(".dat").resolveAgainst(
                DimensionType.getStorageFolder(Level.OVERWORLD, server.getWorldPath(LevelResource.ROOT))
                        .resolve("data"));
    }

    public static boolean matches(ServerPlayer player, CharacterSlotsSavedData.PlayerSlots slots) {
        return matches(player.getUUID(), player.getPersistentData().getCompoundOrEmpty(STAMP_KEY), slots);
    }

    static boolean matches(UUID owner, CompoundTag stamp, CharacterSlotsSavedData.PlayerSlots slots) {
        // There is never a match without an active character. Missing fields read as "" or -1, so
        // an empty stamp always fails the owner check.
        return slots.activeCharacterId() != null
                && owner.toString().equals(stamp.getStringOr("Owner", ""))
                && slots.activeCharacterId().toString().equals(stamp.getStringOr("Character", ""))
                && slots.activeSlot() == stamp.getIntOr("Slot", -1)
                && slots.revision() == stamp.getLongOr("Revision", -1L);
    }

    static CompoundTag stamp(UUID owner, CharacterSlotsSavedData.PlayerSlots slots) {
        CompoundTag stamp = new CompoundTag();
        // With no active character the stamp stays empty, which matches() never accepts.
        if (slots.activeCharacterId() != null) {
            stamp.putString("Owner", owner.toString());
            stamp.putString("Character", slots.activeCharacterId().toString());
            stamp.putInt("Slot", slots.activeSlot());
            stamp.putLong("Revision", slots.revision());
        }
        return stamp;
    }

    public static Path playerDir(MinecraftServer server) {
        return dataPath(server).resolveSibling("bleachcraft_character_slots_v1_players");
    }

    static Path playerFile(Path directory, UUID playerId) {
        return directory.resolve(playerId + ".dat");
    }

    /** File operations used when reading and writing checkpoints. */
    static class CheckpointIo {
        /**
         * readAttributes tells a missing file, which gives false, apart from other I/O errors,
         * which propagate rather than being mistaken for absence.
         */
        boolean exists(Path path) throws IOException {
            try {
                Files.readAttributes(path, BasicFileAttributes.class);
                return true;
            } catch (NoSuchFileException missing) {
                return false;
            }
        }

        void createDirectories(Path directory) throws IOException { Files.createDirectories(directory); }

        CompoundTag read(Path path) throws IOException {
            return NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
        }

        void write(CompoundTag root, Path path) throws IOException { IOUtilities.writeNbtCompressed(root, path); }

        void delete(Path path) throws IOException { Files.deleteIfExists(path); }
    }

    /**
     * Default filesystem-backed operations; the class's methods are overridable, and every
     * checkpoint routine takes the instance as a parameter.
     */
    static final CheckpointIo FILE_IO = new CheckpointIo();

    static Path recoveryFile(Path directory, UUID playerId) {
        return directory.resolve(playerId + ".recovery.dat");
    }

    /**
     * Recovery runs first, so an interrupted write is rolled back before reading. Returns null
     * when no file exists and wraps any failure as IllegalStateException.
     */
    static CompoundTag readPlayerFile(Path directory, UUID playerId) {
        try {
            recoverPlayerFile(directory, playerId, FILE_IO);
            CompoundTag root = readRoot(playerFile(directory, playerId), playerId, FILE_IO);
            return root == null ? null : root.getCompoundOrEmpty("Player");
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("Character checkpoint could not be read or recovered. Original files have been preserved.", failure);
        }
    }

    private static void validateRoot(CompoundTag root, UUID playerId, Path file) throws IOException {
        // The root must carry Version 1 and a Player compound whose PlayerId equals this UUID, so
        // a file of another format or another player is refused.
        if (root == null || root.getIntOr("Version", 0) != RECOVERY_VERSION
                || !(root.get("Player") instanceof CompoundTag entry)
                || !playerId.toString().equals(entry.getStringOr("PlayerId", ""))) {
            throw new IOException("Unsupported or foreign character checkpoint preserved: " + file);
        }
    }

    private static CompoundTag readRoot(Path file, UUID playerId, CheckpointIo io) throws IOException {
        if (!io.exists(file)) return null;
        CompoundTag root = io.read(file);
        validateRoot(root, playerId, file);
        return root;
    }

    /**
     * The readback comparison catches a write whose stored content differs; the thrown IOException
     * lets the caller roll back.
     */
    private static void writeVerified(CompoundTag root, Path file, CheckpointIo io) throws IOException {
        io.write(root, file);
        if (!root.equals(io.read(file))) {
            throw new IOException("Character checkpoint readback did not match: " + file);
        }
    }

    private static void retireRecovery(Path recovery, CheckpointIo io) throws IOException {
        try {
            io.delete(recovery);
        } catch (IOException failure) {
            // A failed delete only matters if the recovery record is still there.
            if (io.exists(recovery)) throw failure;
        }
    }

    private static void recoverPlayerFile(Path directory, UUID playerId, CheckpointIo io) throws IOException {
        Path recovery = recoveryFile(directory, playerId);
        // No record means no write was left half-done, so the file is used as it is.
        if (!io.exists(recovery)) return;
        CompoundTag record = io.read(recovery);
        // HadCheckpoint must be a ByteTag, the type putBoolean stores, so a record without it is
        // rejected instead of being read as false.
        if (record == null || record.getIntOr("RecoveryVersion", 0) != RECOVERY_VERSION
                || !playerId.toString().equals(record.getStringOr("PlayerId", ""))
                || !(record.get("HadCheckpoint") instanceof ByteTag)) {
            throw new IOException("Unsupported or invalid character recovery record preserved: " + recovery);
        }
        boolean hadCheckpoint = record.getBooleanOr("HadCheckpoint", false);
        CompoundTag previous = null;
        if (hadCheckpoint) {
            if (!(record.get("Previous") instanceof CompoundTag prior)) {
                throw new IOException("Character recovery record has no prior image: " + recovery);
            }
            validateRoot(prior, playerId, recovery);
            previous = prior;
        } else if (record.contains("Previous")) {
            throw new IOException("Character recovery record has an unexpected prior image: " + recovery);
        }

        Path file = playerFile(directory, playerId);
        // The current file is validated too, so a foreign or unsupported file aborts recovery
        // rather than being overwritten.
        CompoundTag current = readRoot(file, playerId, io);
        if (hadCheckpoint) {
            // Skip the write when the file already holds the prior image.
            if (!previous.equals(current)) {
                writeVerified(previous, file, io);
            }
        } else {
            // There was no checkpoint before the interrupted write, so rolling back means the file
            // must not exist.
            io.delete(file);
            if (io.exists(file)) {
                throw new IOException("Rejected character checkpoint could not be removed: " + file);
            }
        }
        // The record is deleted only once the file is back at its prior state, so a crash before
        // this point replays recovery on the next access.
        retireRecovery(recovery, io);
    }

    static void writePlayerFile(Path directory, UUID playerId, CompoundTag entry, CheckpointIo io) throws IOException {
        CompoundTag root = new CompoundTag();
        root.putInt("Version", RECOVERY_VERSION);
        // A null entry leaves no Player compound, so validateRoot throws before anything touches
        // disk.
        if (entry != null) root.put("Player", entry);
        Path file = playerFile(directory, playerId);
        validateRoot(root, playerId, file);

        io.createDirectories(directory);
        // Settles any earlier interrupted write so that previous is the last committed image, not
        // a partial one.
        recoverPlayerFile(directory, playerId, io);
        CompoundTag previous = readRoot(file, playerId, io);
        CompoundTag record = new CompoundTag();
        record.putInt("RecoveryVersion", RECOVERY_VERSION);
        record.putString("PlayerId", playerId.toString());
        record.putBoolean("HadCheckpoint", previous != null);
        if (previous != null) record.put("Previous", previous);
        Path recovery = recoveryFile(directory, playerId);
        // Order matters: record, then file, then delete the record. For example, with the file at
        // revision 4 and revision 5 being written, a failed readback of 5 sends control to
        // recovery, which rewrites 4 and removes the record.
        try {
            writeVerified(record, recovery, io);
            writeVerified(root, file, io);
            retireRecovery(recovery, io);
        } catch (IOException | RuntimeException failure) {
            // A rollback failure is attached as suppressed so the original failure is still what
            // gets thrown.
            try {
                recoverPlayerFile(directory, playerId, io);
            } catch (IOException | RuntimeException rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
            throw failure;
        }
    }

    static CompoundTag commitPlayer(Path directory, CharacterSlotsSavedData data,
            UUID playerId, CheckpointIo io) {
        // The revision is advanced and the data marked changed before the write, so the stamp
        // carries the new value (7 becomes 8). If the write fails, the in-memory revision stays
        // advanced and no stamp is returned.
        data.requireWritable();
        CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(playerId);
        slots.advanceRevision();
        data.markChanged();
        try {
            writePlayerFile(directory, playerId, data.playerTag(playerId), io);
        } catch (IOException failure) {
            throw new IllegalStateException("Your character could not be saved. Please check the server storage.", failure);
        }
        return stamp(playerId, slots);
    }

    public static void commit(ServerPlayer player, CharacterSlotsSavedData data) {
        CharacterFlowService.requirePeriodicCheckpointSettled(player);
        CompoundTag committed = commitPlayer(playerDir(player.level().getServer()), data, player.getUUID(), FILE_IO);
        player.getPersistentData().put(STAMP_KEY, committed);
    }

    public static Map<ServerPlayer, RuntimeException> commitAll(CharacterSlotsSavedData data,
            Collection<ServerPlayer> players) {
        // The settle check runs for every player before the first commit begins.
        for (ServerPlayer player : players) CharacterFlowService.requirePeriodicCheckpointSettled(player);
        return commitEach(data, players, Entity::getUUID,
                player -> playerDir(player.level().getServer()),
                (player, committed) -> player.getPersistentData().put(STAMP_KEY, committed), FILE_IO);
    }

    static <T> Map<T, RuntimeException> commitEach(CharacterSlotsSavedData data,
            Collection<T> players, Function<T, UUID> owner,
            Function<T, Path> directory, BiConsumer<T, CompoundTag> publishStamp, CheckpointIo io) {
        // Per-player failures are collected in iteration order rather than stopping the loop, and
        // only players absent from the map were committed and stamped. An empty collection returns
        // before the writability check.
        Map<T, RuntimeException> failed = new LinkedHashMap<>();
        if (players.isEmpty()) return failed;
        data.requireWritable();
        for (T player : players) {
            try {
                CompoundTag committed = commitPlayer(directory.apply(player), data, owner.apply(player), io);
                publishStamp.accept(player, committed);
            } catch (RuntimeException failure) {
                failed.put(player, failure);
            }
        }
        return failed;
    }

    public static void reconcile(ServerPlayer player) {
        CharacterFlowService.awaitPeriodicCheckpoint(player);
        CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
        data.requireWritable();
        CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
        CharacterSlotSnapshot active = slots.slot(slots.activeSlot());
        // An unsupported active slot throws before this method changes anything.
        if (active != null && active.hasUnsupportedFormat()) {
            throw new IllegalStateException("The active character uses an unsupported save format and has been preserved.");
        }
        // The stamp already agrees with the stored slots, so the live player is current.
        if (matches(player, slots)) return;

        if (active == null) {
            // A stamped player without an active character is backed up before the stamp is cleared.
            if (player.getPersistentData().contains(STAMP_KEY)) preserveLoadedPlayer(player);
            player.getPersistentData().remove(STAMP_KEY);
            return;
        }

        // Decoding comes first, so a decode failure throws before the backup or any change this
        // method makes.
        CharacterSlotSnapshot.LoadedCharacter incoming = active.decode(player);
        // Back up the live player before the stored character replaces it.
        preserveLoadedPlayer(player);
        CharacterFlowService.settleOutgoingCharacter(player);
        CharacterFlowService.applyReconciledCharacter(player, incoming);
        WeaponDrawStateManager.remove(player.getUUID());
        AbilityStateResetService.resetAll(player, true);
        // The fresh stamp makes the next reconcile for this player return early at the match
        // check.
        player.getPersistentData().put(STAMP_KEY, stamp(player.getUUID(), slots));
        BleachcraftMod.LOGGER.warn("Restored character checkpoint for {}; previous live data is in data/bleachcraft/character_recovery", player.getUUID());
    }

    private static void preserveLoadedPlayer(ServerPlayer player) {
        try {
            Path directory = player.level().getServer().getWorldPath(LevelResource.DATA)
                    .resolve("bleachcraft/character_recovery");
            Files.createDirectories(directory);
            // createTempFile gives each backup a unique name, so repeated recoveries keep earlier
            // backups.
            Path backup = Files.createTempFile(directory, player.getUUID() + "-", ".dat");
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    player.registryAccess());
            player.saveWithoutId(output);
            CompoundTag expected = output.buildResult();
            NbtIo.writeCompressed(expected, backup);
            // The same readback check as for checkpoint files; a mismatch aborts reconcile before
            // the stored character is applied.
            if (!expected.equals(NbtIo.readCompressed(backup, NbtAccounter.unlimitedHeap()))) {
                throw new IOException("Recovery player readback did not match");
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Could not preserve the loaded character before recovery.", failure);
        }
    }

    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer originalPlayer) {
            CharacterFlowService.awaitPeriodicCheckpoint(originalPlayer);
        }
        CompoundTag original = event.getOriginal().getPersistentData();
        CompoundTag clone = event.getEntity().getPersistentData();
        // The stamp is copied so the two entities do not share one tag instance.
        if (original.contains(STAMP_KEY)) clone.put(STAMP_KEY, original.getCompoundOrEmpty(STAMP_KEY).copy());

        CompoundTag character = CharacterSlotRuntimeState.filteredCopy(original);
        // Only keys the clone lacks are copied, so values already present on the new entity win.
        for (String key : character.keySet()) {
            if (!clone.contains(key)) clone.put(key, character.get(key));
        }
    }
}
