package net.mcreator.bleachcraft.client.phone.orders;

import java.util.List;

/**
 * One order shown on the phone. {@code state} is {@code offered},
 * {@code active} or {@code done}.
 */
public record PhoneOrder(
		String id,
		String kind,
		String difficulty,
		String priority,
		String title,
		String place,
		String from,
		String squad,
		String goal,
		int have,
		int need,
		int secondsLeft,
		int distance,
		double bearing,
		List<String> rewards,
		String state,
		String brief,
		int shared) {

	public PhoneOrder {
		// A defensive copy makes the rewards list immutable, and null becomes an empty list.
		rewards = rewards == null ? List.of() : List.copyOf(rewards);
	}

	/**
	 * A state string outside the three known values makes offered, active and done all return
	 * false.
	 */
	public boolean offered() {
		return "offered".equals(state);
	}

	public boolean active() {
		return "active".equals(state);
	}

	public boolean done() {
		return "done".equals(state);
	}
}
