package net.mcreator.bleachcraft.zanpakuto;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.network.NpcReleaseCutscenePayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforgespi.language.IModFileInfo;

/**
 * Sends an NPC's release cutscene to the viewing players and remembers who is watching it.
 * Cutscene timing comes from the shipped JSON's "length".
 */
public final class NpcReleaseCutscene {
	/**
	 * Static helper only; all state lives in the static maps below, which are not synchronized.
	 */
	private NpcReleaseCutscene() {
	}

	/** How long a shown cutscene stays remembered for cancelling and watching checks. */
	static final long REMEMBER_TICKS = 400L;

	/** Shown cutscenes by NPC, pruned by {@link #prune}. */
	private static final Map<UUID, Showing> SHOWING = new HashMap<>();

	/** Player -> tick until which they're watching a release. */
	private static final Map<UUID, Long> WATCHING_UNTIL = new HashMap<>();

	/** cutscene id -> length in ticks. */
	private static final Map<String, Long> LENGTHS = new HashMap<>();

	/** Ticks a cutscene without a readable length is assumed to run. */
	static final long DEFAULT_TICKS = 100L;

	private record Showing(long tick, Set<UUID> viewers) {
	}

	public static void show(ServerLevel level, LivingEntity npc, String cutsceneId,
			Collection<ServerPlayer> viewers) {
		if (level == null || npc == null || npc.level() != level || !npc.isAlive() || viewers == null
				|| viewers.isEmpty())
			return;
		long now = level.getGameTime();
		NpcReleaseCutscenePayload payload = NpcReleaseCutscenePayload.start(cutsceneId, npc.getId(), now,
				npc.position(), npc.getYRot());
		if (payload.cutscene().isEmpty())
			return; // unknown cutscene: nothing to show

		// Prune first so an expired entry for this NPC is not merged into the new showing.
		prune(now);
		Showing previous = SHOWING.get(npc.getUUID());
		// Viewers of an earlier showing still inside the window are kept, so a later cancel also
		// reaches them. The entry's tick is reset to now.
		Set<UUID> shown = previous != null ? previous.viewers() : new HashSet<>();
		for (ServerPlayer viewer : viewers) {
			if (viewer == null || viewer.level() != level || !viewer.isAlive())
				continue;
			PacketDistributor.sendToPlayer(viewer, payload);
			shown.add(viewer.getUUID());
			// A later show overwrites the player's end tick rather than extending it.
			WATCHING_UNTIL.put(viewer.getUUID(), now + lengthTicks(cutsceneId));
		}
		// Nothing is recorded when every viewer was filtered out.
		if (!shown.isEmpty())
			SHOWING.put(npc.getUUID(), new Showing(now, shown));
	}

	/**
	 * Cancels THIS npc's cutscene for its viewers. Only while it may still be playing: a stale
	 * trigger never reaches players who aren't in a cutscene at all.
	 */
	public static void cancel(LivingEntity npc) {
		if (npc == null || SHOWING.isEmpty())
			return;
		// Removed before the age check, so a stale or non-server entry is dropped without sending
		// anything.
		Showing showing = SHOWING.remove(npc.getUUID());
		if (showing == null)
			return;
		if (!(npc.level() instanceof ServerLevel level) || level.getGameTime() - showing.tick() > REMEMBER_TICKS)
			return;
		NpcReleaseCutscenePayload payload = NpcReleaseCutscenePayload.cancel(npc.getId());
		for (UUID id : showing.viewers()) {
			// The watch is cleared even for a viewer who is offline and gets no packet.
			WATCHING_UNTIL.remove(id);
			ServerPlayer viewer = level.getServer().getPlayerList().getPlayer(id);
			if (viewer != null)
				PacketDistributor.sendToPlayer(viewer, payload);
		}
	}

	/**
	 * Whether a player is still watching an NPC release cutscene.
	 */
	public static boolean watching(ServerPlayer player, long now) {
		// Watching holds for until - REMEMBER_TICKS <= now < until. For example, until 500 means
		// watching for now 100 through 499.
		Long until = WATCHING_UNTIL.get(player.getUUID());
		// An until too far ahead of now is not trusted.
		return until != null && now < until && now >= until - REMEMBER_TICKS;
	}

	private static void prune(long now) {
		// A tick in the future means the server clock moved backwards; such entries are dropped too.
		SHOWING.values().removeIf(showing -> now - showing.tick() > REMEMBER_TICKS || now < showing.tick());
		// Same window as watching(): entries that are expired or more than REMEMBER_TICKS ahead
		// are dropped.
		WATCHING_UNTIL.values().removeIf(until -> now >= until || now < until - REMEMBER_TICKS);
	}

	/**
	 * The shipped JSON's runtime in ticks. Read from the mod file first, with a classloader lookup
	 * as the fallback.
	 */
	static long lengthTicks(String id) {
		// Results are cached per id, including DEFAULT_TICKS fallbacks, so a missing or broken
		// file is read only once.
		return LENGTHS.computeIfAbsent(id, key -> {
			String path = "assets/bleachcraft/cutscenes/" + key + ".json";
			try {
				IModFileInfo file = ModList.get().getModFileById("bleachcraft");
				if (file != null) {
					try (InputStream in = file.getFile().getContents().openFile(path)) {
						if (in != null)
							return length(in);
					}
				}
			} catch (Exception | LinkageError e) {
				// fall through to the classloader lookup
			}
			try (InputStream in = NpcReleaseCutscene.class.getResourceAsStream("/" + path)) {
				return in == null ? DEFAULT_TICKS : length(in);
			} catch (Exception e) {
				return DEFAULT_TICKS;
			}
		});
	}

	private static long length(InputStream in) {
		// A non-object root throws here. In the mod-file branch that falls through to the
		// classloader lookup; there it yields DEFAULT_TICKS.
		JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
				.getAsJsonObject();
		// "length" is in seconds and is rounded up to ticks at 20 per second. For example, 2.01
		// becomes 41.
		return json.has("length") ? (long) Math.ceil(json.get("length").getAsDouble() * 20.0) : DEFAULT_TICKS;
	}
}
