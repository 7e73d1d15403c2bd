/*
 * Per-level saved record of shop start chunks, each packed to a long, used to tell whether a shop
 * already got its shopkeeper. get loads the record from the level's data storage or creates an
 * empty one. Callers test a chunk with placed and record one with markPlaced. Only a real addition
 * marks the data dirty, so nothing is saved when nothing changed.
 */
package net.mcreator.bleachcraft.merchant;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved per level: the start chunks of the Urahara Shops whose shopkeeper was placed, so each shop gets one
 * only once.
 */
public final class UraharaShopsSavedData extends SavedData {
	/**
	 * On disk the set is a list of longs. Loading copies the list into a HashSet, so repeated
	 * entries collapse into one. Saving lists the set in HashSet order, which carries no meaning.
	 */
	public static final Codec<UraharaShopsSavedData> CODEC = Codec.LONG.listOf()
			.xmap(UraharaShopsSavedData::new, data -> List.copyOf(data.placed));
	/**
	 * The factory gives an empty record for a level that has never saved one.
	 */
	public static final SavedDataType<UraharaShopsSavedData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "urahara_shops"),
			() -> new UraharaShopsSavedData(List.of()), CODEC);

	private final Set<Long> placed;

	private UraharaShopsSavedData(List<Long> placed) {
		this.placed = new HashSet<>(placed);
	}

	public boolean placed(ChunkPos start) {
		return placed.contains(start.toLong());
	}

	public void markPlaced(ChunkPos start) {
		// add returns false for a chunk already present, so marking it twice neither changes the
		// set nor makes a second save.
		if (placed.add(start.toLong()))
			setDirty();
	}

	public static UraharaShopsSavedData get(ServerLevel level) {
		// Loads the saved record under TYPE's id, or makes it with TYPE's factory, and keeps it in
		// the level's storage for later calls.
		return level.getDataStorage().computeIfAbsent(TYPE);
	}
}
