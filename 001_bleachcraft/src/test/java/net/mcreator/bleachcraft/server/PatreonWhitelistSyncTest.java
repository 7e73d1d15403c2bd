/*
 * Runs the whitelist sync against a local bot on the shared server. It rewrites and reloads the
 * sync's config file, then watches standard error for the line each poll logs. Standard error is
 * teed into a per-test buffer that awaitLog reads while the server ticks; JUnit makes a new
 * instance for each test, so one test never matches the other's lines. The first test seeds the
 * whitelist, a managed file and the whitelist switch. It then checks that a rejected poll changes
 * nothing and an accepted one adds Member, removes and kicks Lapsed and rewrites the managed file.
 * Each finally block restores the error stream and the config.
 */
package net.mcreator.bleachcraft.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.Tee;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserWhiteList;
import net.minecraft.server.players.UserWhiteListEntry;

import org.junit.jupiter.api.Test;

import whitelistbot.WhitelistBot;

/** The whitelist sync on the server start, polling the whitelist bot's stand-in on this machine. */
class PatreonWhitelistSyncTest {
	private final ServerHost host = ServerHost.get();
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@Test
	void aWrongKeyChangesNothingThenTheSyncAddsAMemberAndRemovesAndKicksALapsedOne() throws IOException {
		NameAndId lapsed = new NameAndId(host.join("Lapsed", "Shinigami").getGameProfile());
		NameAndId member = new NameAndId(UUID.nameUUIDFromBytes("Member".getBytes(StandardCharsets.UTF_8)), "Member");
		UserWhiteList list = host.server().getPlayerList().getWhiteList();
		Path whitelist = host.gameDir().resolve("whitelist.json");
		Path managed = host.gameDir().resolve("bleachcraft-whitelist-managed.json");
		Path config = host.gameDir().resolve("world/serverconfig/bleachcraft-whitelist-server.toml");
		String defaults = Files.readString(config);
		List<NameAndId> listed = new ArrayList<>();
		PrintStream err = System.err;
		System.setErr(new PrintStream(new Tee(err, log), true, StandardCharsets.UTF_8));
		// Port 0 lets the bot take any free port, which bot.port() reports back for building the
		// url.
		try (WhitelistBot bot = WhitelistBot.start(0, "bot-key")) {
			bot.addMember(member.id(), member.name());
			// The players on the server are whitelisted by hand, so turning the whitelist on keeps them; an earlier poll
			// added Lapsed, whom the bot no longer lists.
			host.onServer(() -> {
				for (ServerPlayer online : host.server().getPlayerList().getPlayers())
					if (!list.isWhiteListed(new NameAndId(online.getGameProfile())))
						listed.add(new NameAndId(online.getGameProfile()));
				// The entries added here are remembered in listed, so that the finally block
				// removes only those.
				listed.forEach(user -> list.add(new UserWhiteListEntry(user)));
				save(list);
			});
			// The managed file records Lapsed as added by an earlier sync, which makes him the one
			// the bot's list no longer covers.
			Files.writeString(managed, "[{\"uuid\":\"" + lapsed.id() + "\",\"name\":\"Lapsed\"}]");
			assertTrue(ServerHost.chat(host.type("/whitelist on")).contains("Whitelist is now turned on"));
			String url = "http://localhost:" + bot.port() + WhitelistBot.PATH;

			configure(config, url, "wrong-key");
			// A rejected key is logged as HTTP 401, and it must leave whitelist.json as it was and
			// Lapsed online.
			awaitLog("Patreon whitelist sync got HTTP 401");
			// Two ticks pass before the files are read, so that whatever the server does after
			// logging the poll has run.
			host.ticks(2);
			assertTrue(Files.readString(whitelist).contains(lapsed.id().toString()));
			assertFalse(Files.readString(whitelist).contains(member.id().toString()));
			assertTrue(host.player("Lapsed") != null, "Lapsed is still on the server");

			configure(config, url, "bot-key");
			// The line +1 -1 (1 managed) means Member was added, Lapsed was removed, and one entry
			// is left in the managed file.
			awaitLog("Patreon whitelist sync: +1 -1 (1 managed)");
			host.ticks(2);
			assertFalse(Files.readString(whitelist).contains(lapsed.id().toString()));
			assertTrue(Files.readString(whitelist).contains(member.id().toString()));
			// Whitespace is stripped so that the comparison does not depend on how the file is
			// formatted.
			assertEquals("[{\"uuid\":\"" + member.id() + "\",\"name\":\"Member\"}]", Files.readString(managed).replaceAll("\\s", ""));
			assertNull(host.player("Lapsed"), "Lapsed is kicked");
		} finally {
			System.setErr(err);
			Files.writeString(config, defaults);
			host.onServer(() -> PatreonWhitelistSync.SPEC.load(config));
			host.type("/whitelist off");
			host.onServer(() -> {
				// Only the players this test whitelisted, and Member, are taken off the list
				// again.
				listed.forEach(list::remove);
				list.remove(member);
				save(list);
			});
			Files.deleteIfExists(managed);
		}
	}

	/** A url typed without its scheme is logged and the server runs on; once the url is right, the next poll reaches the bot. */
	@Test
	void aUrlWithoutItsSchemeIsLoggedAndTheNextPollStillRuns() throws IOException {
		Path config = host.gameDir().resolve("world/serverconfig/bleachcraft-whitelist-server.toml");
		String defaults = Files.readString(config);
		PrintStream err = System.err;
		System.setErr(new PrintStream(new Tee(err, log), true, StandardCharsets.UTF_8));
		try (WhitelistBot bot = WhitelistBot.start(0, "bot-key")) {
			configure(config, "localhost:" + bot.port() + WhitelistBot.PATH, "bot-key");
			// The url has no scheme, so the poll logs an invalid url or key. The next configure
			// with a full url then shows that polling goes on and reaches the bot, which answers
			// with a 401.
			awaitLog("Patreon whitelist sync has an invalid url or key");
			configure(config, "http://localhost:" + bot.port() + WhitelistBot.PATH, "wrong-key");
			awaitLog("Patreon whitelist sync got HTTP 401");
		} finally {
			System.setErr(err);
			Files.writeString(config, defaults);
			host.onServer(() -> PatreonWhitelistSync.SPEC.load(config));
		}
	}

	/** Turns the sync on as its config file says, at the shortest interval, and reloads the file. */
	private void configure(Path config, String url, String key) throws IOException {
		Files.writeString(config, "[patreonWhitelist]\nenabled = true\nurl = \"" + url + "\"\nkey = \"" + key
				+ "\"\nintervalSeconds = 30\n");
		host.onServer(() -> PatreonWhitelistSync.SPEC.load(config));
	}

	/** Waits for the line in the log: the next poll comes within its interval of 30 s. */
	private void awaitLog(String line) {
		// The 90-second deadline allows three poll intervals of 30 seconds. Each check lets 20
		// server ticks run before it looks again.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
		while (!log.toString(StandardCharsets.UTF_8).contains(line)) {
			assertTrue(System.nanoTime() < deadline, "no \"" + line + "\" in the log:\n" + log.toString(StandardCharsets.UTF_8));
			host.ticks(20);
		}
	}

	/**
	 * Rethrows a failed save unchecked, which fails the test wherever it is called.
	 */
	private static void save(UserWhiteList list) {
		try {
			list.save();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
