package net.mcreator.bleachcraft.world;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Per-world defaults applied once, on the first server start of a new world. The marker is
 * stored in the overworld's data storage.
 */
public final class NewWorldDefaults extends SavedData {
	// Only the marker's presence matters; the stored flag is ignored.
	public static final Codec<NewWorldDefaults> CODEC = Codec.BOOL.fieldOf("applied")
			.xmap(applied -> new NewWorldDefaults(), data -> true).codec();
	/**
	 * Both the default factory and the codec yield an empty marker instance.
	 */
	public static final SavedDataType<NewWorldDefaults> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "new_world_defaults"),
			NewWorldDefaults::new, CODEC);

	private NewWorldDefaults() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(NewWorldDefaults::onServerStarted);
	}

	/**
	 * Runs on every server start, but only acts the first time no marker exists.
	 */
	private static void onServerStarted(ServerStartedEvent event) {
		MinecraftServer server = event.getServer();
		SavedDataStorage storage = server.overworld().getDataStorage();
		if (storage.get(TYPE) != null) {
			// Marker present: the defaults have already been handled for this world.
			return;
		}
		// Only a world with almost no game time counts as new; older saves keep their gamerules.
		boolean brandNew = server.overworld().getGameTime() < 200L;
		if (brandNew) {
			// 200 ticks is 10 seconds at 20 ticks per second.
			server.overworld().getGameRules().set(GameRules.FALL_DAMAGE, false, server);
		}
		// The marker is written for old worlds too, so the check never repeats. setDirty is needed
		// for it to be saved.
		storage.computeIfAbsent(TYPE).setDirty();
	}
}
