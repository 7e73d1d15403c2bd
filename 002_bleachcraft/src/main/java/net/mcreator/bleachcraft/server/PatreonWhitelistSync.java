package net.mcreator.bleachcraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserWhiteList;
import net.minecraft.server.players.UserWhiteListEntry;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Keeps the server whitelist equal to the Patreon member list served by the BleachCraft Whitelist Bot.
 *
 * The managed file tracks exactly who THIS mod added, so players whitelisted by hand are never
 * removed and never mistaken for subscribers. Polling is opt-in (off by default).
 */
public final class PatreonWhitelistSync {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Gson GSON = new Gson();
	/**
	 * Kept beside whitelist.json in the server directory. It lists only the players this class
	 * added, and removals are decided from it.
	 */
	private static final String MANAGED_FILE = "bleachcraft-whitelist-managed.json";
	/** Environment fallback so the key never has to be written into the config file by hand. */
	private static final String KEY_ENV = "BLEACHCRAFT_WHITELIST_KEY";

	public static final ModConfigSpec SPEC;
	private static final ModConfigSpec.BooleanValue ENABLED;
	private static final ModConfigSpec.ConfigValue<String> URL;
	private static final ModConfigSpec.ConfigValue<String> KEY;
	private static final ModConfigSpec.IntValue INTERVAL_SECONDS;

	static {
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();
		b.comment("Whitelist Patreon members from the BleachCraft Whitelist Bot. Dedicated servers only.")
				.push("patreonWhitelist");
		ENABLED = b.comment("Turn the sync on. Also run /whitelist on so the whitelist is enforced.")
				.define("enabled", false);
		URL = b.comment("The bot's sync endpoint, e.g. https://sync.example/whitelist")
				.define("url", "");
		KEY = b.comment("The bot's SYNC_KEY. Leave empty to read it from the " + KEY_ENV + " environment variable instead.")
				.define("key", "");
		INTERVAL_SECONDS = b.comment("Seconds between polls.")
				.defineInRange("intervalSeconds", 120, 30, 3600);
		b.pop();
		SPEC = b.build();
	}

	/**
	 * One client serves every poll. Connecting may take 10 s, and each request has its own 15 s
	 * limit on top of that.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.build();
	private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean();
	/** Counts down in server ticks; reset on server start so the first poll fires ~5 s later. */
	private static int ticksUntilPoll;

	private PatreonWhitelistSync() {
	}

	public static void register(ModContainer container) {
		// SERVER configs load with the world, so SPEC.isLoaded() stays false until then and the
		// tick handler checks it.
		container.registerConfig(ModConfig.Type.SERVER, SPEC, "bleachcraft-whitelist-server.toml");
		// Reset on every server start: 100 ticks at 20 per second is the ~5 s first delay.
		NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> ticksUntilPoll = 100);
		NeoForge.EVENT_BUS.addListener(PatreonWhitelistSync::onServerTick);
	}

	private static void onServerTick(ServerTickEvent.Post event) {
		// The counter is decremented before the test, so a reset to 100 fires on the 100th tick.
		// An untouched 0 fires on the first tick.
		if (--ticksUntilPoll > 0)
			return;
		// Set before the checks below, so a disabled or misconfigured server re-checks every 600
		// ticks rather than every tick. This also limits the missing-key warning to once per 30 s.
		ticksUntilPoll = 30 * 20; // fallback delay; a configured poll pushes this to the real interval

		MinecraftServer server = event.getServer();
		if (!server.isDedicatedServer() || !SPEC.isLoaded() || !ENABLED.get())
			return;

		String url = URL.get().trim();
		// A blank config key falls back to the environment variable. getenv gives null when it is
		// unset, and the next check covers that.
		String key = KEY.get().isBlank() ? System.getenv(KEY_ENV) : KEY.get();
		if (url.isEmpty() || key == null || key.isBlank()) {
			LOGGER.warn("Patreon whitelist sync is enabled but url or key is missing");
			return;
		}
		// The default of 120 s is 2400 ticks, and the 30-3600 range keeps this between 600 and
		// 72000. It is set before the in-flight check, so a skipped poll still waits a full
		// interval.
		ticksUntilPoll = 20 * INTERVAL_SECONDS.get();
		// At most one request is outstanding. A poll that finds one running is dropped, not
		// queued.
		if (!IN_FLIGHT.compareAndSet(false, true))
			return; // previous poll still running

		HttpRequest request;
		try {
			request = HttpRequest.newBuilder(URI.create(url))
					.timeout(Duration.ofSeconds(15))
					.header("Authorization", "Bearer " + key.trim())
					.GET()
					.build();
		} catch (IllegalArgumentException e) {
			IN_FLIGHT.set(false);
			LOGGER.warn("Patreon whitelist sync has an invalid url or key: {}", e.toString());
			return;
		}
		// This callback runs on an HTTP client thread. It only parses here and hands the whitelist
		// change to the server thread.
		HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).whenComplete((response, error) -> {
			IN_FLIGHT.set(false); // first, so no outcome below can leave it stuck
			if (error != null) {
				LOGGER.warn("Patreon whitelist sync failed: {}", error.toString());
				return;
			}
			// Any status other than 200 leaves the whitelist untouched.
			if (response.statusCode() != 200) {
				LOGGER.warn("Patreon whitelist sync got HTTP {}", response.statusCode());
				return;
			}
			Map<UUID, String> wanted;
			try {
				// An empty "players" array is a valid reply and removes every managed player. A
				// malformed reply changes nothing.
				wanted = parsePlayers(response.body());
			} catch (RuntimeException e) {
				LOGGER.warn("Patreon whitelist sync got an unreadable list: {}", e.toString());
				return;
			}
			// The whitelist is changed on the server thread.
			server.execute(() -> apply(server, wanted));
		});
	}

	/** Reads the bot's reply: a "players" array of objects with "uuid" and "name". */
	static Map<UUID, String> parsePlayers(String body) {
		// Insertion order follows the reply. A repeated UUID keeps its last name.
		Map<UUID, String> players = new LinkedHashMap<>();
		// A missing "players" or field, a wrong JSON shape or a bad UUID throws a
		// RuntimeException. The caller logs it and skips the poll.
		for (JsonElement element : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("players")) {
			JsonObject player = element.getAsJsonObject();
			players.put(UUID.fromString(player.get("uuid").getAsString()), player.get("name").getAsString());
		}
		return players;
	}

	/**
	 * Runs on the server thread. The managed file is re-read on every apply, so edits to it
	 * between polls take effect.
	 */
	private static void apply(MinecraftServer server, Map<UUID, String> wanted) {
		UserWhiteList list = server.getPlayerList().getWhiteList();
		Path managedFile = server.getServerDirectory().resolve(MANAGED_FILE);
		Map<UUID, String> managed = readManaged(managedFile);
		int added = 0;
		int removed = 0;

		// Remove only players we ourselves added and who are no longer subscribed.
		for (Iterator<Map.Entry<UUID, String>> it = managed.entrySet().iterator(); it.hasNext();) {
			Map.Entry<UUID, String> entry = it.next();
			if (wanted.containsKey(entry.getKey()))
				continue;
			if (list.remove(new NameAndId(entry.getKey(), entry.getValue())))
				removed++;
			// The entry is dropped even if the whitelist no longer held it, so a hand removal is
			// not retried.
			it.remove();
		}

		// Add missing subscribers; entries we already manage only get their name refreshed.
		for (Map.Entry<UUID, String> entry : wanted.entrySet()) {
			NameAndId user = new NameAndId(entry.getKey(), entry.getValue());
			// An already managed player is never re-added, even if removed from the whitelist by
			// hand while still subscribed.
			if (managed.containsKey(entry.getKey())) {
				// A name change alone counts as no change, so it reaches the file only with the
				// next add or remove.
				managed.put(entry.getKey(), entry.getValue()); // track name changes
				continue;
			}
			if (list.isWhiteListed(user))
				continue; // whitelisted by hand: leave it alone
			list.add(new UserWhiteListEntry(user));
			managed.put(entry.getKey(), entry.getValue());
			added++;
		}

		// Neither file is rewritten when nothing was added or removed.
		if (added == 0 && removed == 0)
			return;
		try {
			list.save();
		} catch (IOException e) {
			LOGGER.warn("Could not save whitelist.json", e);
		}
		writeManaged(managedFile, managed);
		if (removed > 0)
			server.kickUnlistedPlayers(); // boots any lapsed subscriber who is online right now
		LOGGER.info("Patreon whitelist sync: +{} -{} ({} managed)", added, removed, managed.size());
	}

	/**
	 * A missing file means nothing is managed yet. On a read or parse error, entries read before
	 * the bad one are kept. Players lost this way are never removed automatically.
	 */
	private static Map<UUID, String> readManaged(Path file) {
		Map<UUID, String> managed = new LinkedHashMap<>();
		if (!Files.exists(file))
			return managed;
		try {
			JsonArray array = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
			for (JsonElement element : array) {
				JsonObject o = element.getAsJsonObject();
				managed.put(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString());
			}
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Could not read {}; starting a fresh managed list", file, e);
		}
		return managed;
	}

	/**
	 * Rewrites the whole file. A write failure is only logged.
	 */
	private static void writeManaged(Path file, Map<UUID, String> managed) {
		JsonArray array = new JsonArray();
		managed.forEach((uuid, name) -> {
			JsonObject o = new JsonObject();
			o.addProperty("uuid", uuid.toString());
			o.addProperty("name", name);
			array.add(o);
		});
		try {
			Files.writeString(file, GSON.toJson(array));
		} catch (IOException e) {
			LOGGER.warn("Could not write {}", file, e);
		}
	}
}
