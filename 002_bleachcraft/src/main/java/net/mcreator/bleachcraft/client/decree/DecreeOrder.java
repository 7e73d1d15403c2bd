package net.mcreator.bleachcraft.client.decree;

/** One decree for the board to show, built fresh from the board payload each paint — client-only. */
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
        int shared,
        String realm) {

    /**
     * A state other than "offered" or "active", such as "done" on a report row, makes both of
     * these checks false.
     */
    public boolean offered() {
        return state.equals("offered");
    }

    public boolean active() {
        return state.equals("active");
    }
}
