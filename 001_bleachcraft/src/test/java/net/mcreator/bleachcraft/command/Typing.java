package net.mcreator.bleachcraft.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.bleachcraft.ServerHost;

/** Lines typed at the started program's console as Dev, and what Dev is sent back. */
final class Typing {
	private Typing() {
	}

	static List<String> type(String line) {
		return ServerHost.chat(ServerHost.get().type(line));
	}

	/** Types the line and checks that Dev was sent each expected line (other systems may add theirs). */
	static void says(String line, String... expected) {
		List<String> chat = type(line);
		assertTrue(chat.containsAll(List.of(expected)), line + " -> " + chat);
	}
}
