/*
 * Keeps each player's saved character slots and their live state in agreement. commit and
 * commitAll force a blocking save and reread the file to compare it. Only after that check do they
 * write a stamp (owner, character, slot, revision) into the player's persistent data. reconcile
 * compares that stamp with the saved slots and, on a difference, backs up the live player before
 * loading the saved character; onPlayerClone carries the stamp to the new entity.
 */
package net.mcreator.bleachcraft.characterflow;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.AbilityStateResetService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class CharacterSlotPersistence {
	public static final String STAMP_KEY = "bc_character_checkpoint";

	private CharacterSlotPersistence() {
	}

	/**
	 * The file the overworld data storage writes for the slot saved-data type: its id plus .dat in
	 * the overworld's data folder; commit rereads exactly this file.
	 */
	public static Path dataPath(MinecraftServer server) {
		return CharacterSlotsSavedData.TYPE.id()
				.withSuffix(".dat")
				.resolveAgainst(DimensionType.getStorageFolder(Level.OVERWORLD,
						server.getWorldPath(LevelResource.ROOT)).resolve("data"));
	}

	public static boolean matches(ServerPlayer player, CharacterSlotsSavedData.PlayerSlots slots) {
		return matches(player.getUUID(), player.getPersistentData().getCompoundOrEmpty(STAMP_KEY), slots);
	}

	/**
	 * Missing stamp keys read as empty text or -1, so an empty stamp or one from an older revision
	 * never matches; slots with no active character never match either.
	 */
	static boolean matches(UUID owner, CompoundTag stamp, CharacterSlotsSavedData.PlayerSlots slots) {
		return slots.activeCharacterId() != null
				&& owner.toString().equals(stamp.getStringOr("Owner", ""))
				&& slots.activeCharacterId().toString().equals(stamp.getStringOr("Character", ""))
				&& slots.activeSlot() == stamp.getIntOr("Slot", -1)
				&& slots.revision() == stamp.getLongOr("Revision", -1L);
	}

	static CompoundTag stamp(UUID owner, CharacterSlotsSavedData.PlayerSlots slots) {
		CompoundTag stamp = new CompoundTag();
		if (slots.activeCharacterId() != null) {
			stamp.putString("Owner", owner.toString());
			stamp.putString("Character", slots.activeCharacterId().toString());
			stamp.putInt("Slot", slots.activeSlot());
			stamp.putLong("Revision", slots.revision());
		}
		return stamp;
	}

	/**
	 * Saves the slot data immediately and verifies it by reading the written file back.
	 * A runtime stamp is written only after that readback succeeds.
	 */
	public static void commit(ServerPlayer player, CharacterSlotsSavedData data) {
		data.requireWritable();
		CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
		// Bumping the revision makes every older stamp stop matching until the new one is written
		// below.
		slots.advanceRevision();
		data.markChanged();
		CompoundTag expected = data.toTag();
		player.level().getServer().overworld().getDataStorage().saveAndJoin();
		try {
			CompoundTag written = NbtIo.readCompressed(dataPath(player.level().getServer()), NbtAccounter.unlimitedHeap());
			if (!expected.equals(written.getCompoundOrEmpty("data")))
				throw new IOException("Character checkpoint readback did not match");
		} catch (IOException failure) {
			// Marking the data changed again keeps it dirty so a later save retries the write; the
			// stamp is not updated, so the player still fails matches.
			data.markChanged();
			throw new IllegalStateException("Your character could not be saved. Please check the server storage.", failure);
		}
		player.getPersistentData().put(STAMP_KEY, stamp(player.getUUID(), slots));
	}

	/** Saves the slots of several players with the same full-file readback check. */
	public static void commitAll(CharacterSlotsSavedData data, Collection<ServerPlayer> players) {
		// An empty collection returns before any revision is bumped; otherwise all players share
		// one save, read back through the first player's server.
		if (players.isEmpty())
			return;
		data.requireWritable();
		for (ServerPlayer player : players)
			data.getOrCreate(player.getUUID()).advanceRevision();
		data.markChanged();
		CompoundTag expected = data.toTag();
		ServerPlayer first = players.iterator().next();
		first.level().getServer().overworld().getDataStorage().saveAndJoin();
		try {
			CompoundTag written = NbtIo.readCompressed(dataPath(first.level().getServer()), NbtAccounter.unlimitedHeap());
			if (!expected.equals(written.getCompoundOrEmpty("data")))
				throw new IOException("Character checkpoint readback did not match");
		} catch (IOException failure) {
			data.markChanged();
			throw new IllegalStateException("Your character could not be saved. Please check the server storage.", failure);
		}
		for (ServerPlayer player : players)
			player.getPersistentData().put(STAMP_KEY, stamp(player.getUUID(), data.getOrCreate(player.getUUID())));
	}

	/** Reapplies the last saved character whenever live data diverges from it. */
	public static void reconcile(ServerPlayer player) {
		CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
		data.requireWritable();
		CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
		CharacterSlotSnapshot active = slots.slot(slots.activeSlot());
		// Checked before anything is compared or changed, so an unsupported active slot stops
		// reconcile with the player left as loaded.
		if (active != null && active.hasUnsupportedFormat())
			throw new IllegalStateException("The active character uses an unsupported save format and has been preserved.");
		if (matches(player, slots))
			return;
		// No saved character: a player who had a stamp is backed up before the stamp is removed;
		// one without a stamp only has it cleared.
		if (active == null) {
			if (player.getPersistentData().contains(STAMP_KEY))
				preserveLoadedPlayer(player);
			player.getPersistentData().remove(STAMP_KEY);
			return;
		}

		// Decoding comes before the backup and before any live state is touched, so a decode
		// failure leaves the player unchanged.
		CharacterSlotSnapshot.LoadedCharacter incoming = active.decode(player);
		preserveLoadedPlayer(player);
		CharacterFlowService.settleOutgoingCharacter(player);
		CharacterFlowService.applyReconciledCharacter(player, incoming);
		WeaponDrawStateManager.remove(player.getUUID());
		AbilityStateResetService.resetAll(player, true);
		// The stamp is written last, after the character is applied and draw and ability state are
		// reset, so it appears only once the restore has run through.
		player.getPersistentData().put(STAMP_KEY, stamp(player.getUUID(), slots));
		BleachcraftMod.LOGGER.warn("Restored character checkpoint for {}; previous live data is in data/bleachcraft/character_recovery", player.getUUID());
	}

	private static void preserveLoadedPlayer(ServerPlayer player) {
		try {
			Path directory = player.level().getServer().getWorldPath(LevelResource.DATA)
					.resolve("bleachcraft/character_recovery");
			Files.createDirectories(directory);
			// A temp file prefixed with the player's UUID gives each backup a unique name, so
			// repeated recoveries keep earlier copies.
			Path backup = Files.createTempFile(directory, player.getUUID() + "-", ".dat");
			TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.registryAccess());
			player.saveWithoutId(output);
			CompoundTag expected = output.buildResult();
			NbtIo.writeCompressed(expected, backup);
			// The backup is reread and compared; any failure becomes an IllegalStateException,
			// which stops reconcile before live state changes.
			if (!expected.equals(NbtIo.readCompressed(backup, NbtAccounter.unlimitedHeap())))
				throw new IOException("Recovery player readback did not match");
		} catch (IOException failure) {
			throw new IllegalStateException("Could not preserve the loaded character before recovery.", failure);
		}
	}

	public static void onPlayerClone(PlayerEvent.Clone event) {
		// The tag is copied so the old and new entities don't share one compound; if the original
		// has no stamp, nothing is written.
		if (event.getOriginal().getPersistentData().contains(STAMP_KEY))
			event.getEntity().getPersistentData().put(STAMP_KEY,
					event.getOriginal().getPersistentData().getCompoundOrEmpty(STAMP_KEY).copy());
	}
}
