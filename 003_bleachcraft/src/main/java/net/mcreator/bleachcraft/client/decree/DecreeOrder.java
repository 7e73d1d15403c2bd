package net.mcreator.bleachcraft.client.decree;

/**
 * One row of the decree board: the player-relative view of an order, as the
 * desk screen draws it.
 *
 * @param id           quest id
 * @param kind         the raw kind id
 * @param kindLabel    the kind, localized ("decree.bleachcraft.kind.*"), or the raw id
 * @param difficulty   the raw difficulty id
 * @param priority     routine / urgent / emergency
 * @param sender       the sender's short id
 * @param senderName   the sender's display name, localized
 * @param title        the localized order title
 * @param goal         the localized order goal
 * @param have         current progress toward {@code need}
 * @param need         amount asked
 * @param place        the localized biome name of the order's location
 * @param secondsLeft  seconds left before expiry
 * @param distance     2D distance from the player; -1 when the order isn't in
 *                     the player's dimension
 * @param bearing      bearing in radians from the player to the order
 *                     (0 = negative z, +pi/2 = positive x)
 * @param souls        the soul payment
 * @param standing     standing gained
 * @param state        "offered", "active", or "done" for a report
 * @param shared       how many share the order
 */
public record DecreeOrder(
        String id,
        String kind,
        String kindLabel,
        String difficulty,
        String priority,
        String sender,
        String senderName,
        String title,
        String goal,
        int have,
        int need,
        String place,
        double secondsLeft,
        int distance,
        double bearing,
        long souls,
        int standing,
        String state,
        int shared) {

    /**
     * Exact match on the state string; a report row ("done") is neither offered nor active.
     */
    public boolean offered() {
        return state.equals("offered");
    }

    public boolean active() {
        return state.equals("active");
    }
}
