package net.mcreator.bleachcraft.client.daten.book;

import java.util.List;

/**
 * The report on a completed order: its title, kind, difficulty, sender,
 * rewards and bonus.
 */
public record DatenReport(
        String title,
        String kind,
        String difficulty,
        DatenSender from,
        List<String> rewards,
        String bonus) {

    /**
     * kind and difficulty are left as given and may be null; rewards is always an unmodifiable
     * copy.
     */
    public DatenReport {
        rewards = rewards == null ? List.of() : List.copyOf(rewards);
        from = from == null ? DatenSender.of("") : from;
        bonus = bonus == null ? "" : bonus;
        title = title == null ? "" : title;
    }
}
