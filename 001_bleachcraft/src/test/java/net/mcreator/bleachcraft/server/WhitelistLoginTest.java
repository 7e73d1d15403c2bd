/*
 * Starts a separate server JVM on the test classpath in a temporary game folder, with the
 * whitelist on, offline mode and an empty whitelist.json. It feeds the console two commands and
 * waits for the server to stop. The merged output goes to console.txt, where the assertions look
 * for Dev's refused login, the absence of any join, and the console's answer to a player-only
 * command.
 */
package net.mcreator.bleachcraft.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server start in a game folder of its own, with the whitelist on and an empty whitelist.json: a program of its
 * own, so the shared server's Dev stays as he is.
 */
class WhitelistLoginTest {
	@Test
	void anUnlistedDevIsRefusedAtLoginAndTheConsoleAnswersAsTheServer(@TempDir Path gameDir) throws IOException, InterruptedException {
		Files.writeString(gameDir.resolve("server.properties"), "server-ip=127.0.0.1\nonline-mode=false\nwhite-list=true\n");
		Files.writeString(gameDir.resolve("whitelist.json"), "[]");
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "net.neoforged.fml.loading.FMLLoader", "server", "--gameDir", gameDir.toString())
				.redirectErrorStream(true).redirectOutput(gameDir.resolve("console.txt").toFile()).start();
		// The console's lines run from the first tick, after the login.
		server.getOutputStream().write("/party\nstop\n".getBytes(StandardCharsets.UTF_8));
		// Closing standard input after the two lines means no more console input follows, and stop
		// then shuts the server down.
		server.getOutputStream().close();
		boolean stopped = server.waitFor(180, TimeUnit.SECONDS);
		// Kills the process if it outlived the 180-second wait. The stopped flag, asserted before
		// exitValue, reports that case.
		server.destroyForcibly();
		String printed = Files.readString(gameDir.resolve("console.txt"));
		assertTrue(stopped, "stop did not stop the server:\n" + printed);
		assertEquals(0, server.exitValue(), printed);
		assertTrue(printed.contains("Disconnecting Dev: You are not white-listed on this server!"), printed);
		assertFalse(printed.contains("Dev joined") || printed.contains("[to Dev]"), "Dev logged in:\n" + printed);
		assertTrue(printed.contains("[server] A player is required to run this command here"), printed);
	}
}
