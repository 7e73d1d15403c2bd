/*
 * Shared helpers for the command tests. Each line is typed as Dev through ServerHost, and the chat
 * lines he is sent come back as a list, which reply and says search by prefix or by whole line
 * rather than by position. player reuses a logged-in player of that name, and inPlace returns Dev
 * to his starting dimension and block after a test that moves him.
 */
package net.mcreator.bleachcraft.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.bleachcraft.ServerHost;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Lines typed at the started program's console as Dev, and what Dev is sent back. */
final class Typing {
	private Typing() {
	}

	static List<String> type(String line) {
		return ServerHost.chat(ServerHost.get().type(line));
	}

	/** Another player of that race, logged in once: the commands that change a character for good act on him, not on Dev. */
	static ServerPlayer player(String name, String race) {
		ServerHost host = ServerHost.get();
		return host.player(name) != null ? host.player(name) : host.join(name, race);
	}

	/** Types the line and returns the first line sent that begins so, failing when none does (other systems may send theirs first). */
	static String reply(String line, String start) {
		List<String> chat = type(line);
		// The error shows the typed line with every line sent back, so a failed test shows what
		// came back.
		return chat.stream().filter(said -> said.startsWith(start)).findFirst().orElseThrow(() -> new AssertionError(line + " -> " + chat));
	}

	/** Types the line and checks that Dev was sent each expected line (other systems may add theirs). */
	static void says(String line, String... expected) {
		List<String> chat = type(line);
		// containsAll ignores order and extra lines, but each expected line must match in full.
		assertTrue(chat.containsAll(List.of(expected)), line + " -> " + chat);
	}

	/** Runs the typing, then puts Dev back in the level and at the place where it found him, through /bcdimension tp. */
	static void inPlace(Runnable typing) {
		ServerHost host = ServerHost.get();
		ResourceKey<Level> level = host.onServer(() -> host.dev().level().dimension());
		BlockPos at = host.onServer(() -> host.dev().blockPosition());
		try {
			typing.run();
		} finally {
			// Runs in finally, so Dev is moved back even when an assertion inside fails; only the
			// path of the dimension's id is typed.
			type("/bcdimension tp Dev " + level.identifier().getPath() + " " + at.getX() + " " + at.getY() + " " + at.getZ());
		}
	}
}
