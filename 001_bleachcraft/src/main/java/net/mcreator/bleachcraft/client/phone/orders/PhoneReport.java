package net.mcreator.bleachcraft.client.phone.orders;

import java.util.List;

/** The payload of a completed-order report. */
public record PhoneReport(String title, String difficulty, String squad, List<String> rewards, String bonus) {
	public PhoneReport {
		// Null rewards become an empty list; otherwise a List.copyOf is stored.
		rewards = rewards == null ? List.of() : List.copyOf(rewards);
	}
}
