package net.mcreator.bleachcraft.client.souls;

/**
 * Thin façade for the souls HUD; the actual state and layer live in
 * {@link SoulsHudLayer}.
 */
public final class SoulsHudClient {
    private SoulsHudClient() {
    }

    /** A fresh total arrived, with the amount just gained. */
    public static void accept(long total, long gained) {
        // Arrival is stamped with the layer's animation clock.
        SoulsHudLayer.accept(total, gained);
    }

    /** The latest known total. */
    public static long total() {
        return SoulsHudLayer.total();
    }
}
